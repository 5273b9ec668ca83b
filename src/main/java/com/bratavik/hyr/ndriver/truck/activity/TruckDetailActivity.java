/*
 * Shows a truck detail screen with a back button and title, and places a phone call to a fixed
 * number through toCall.
 */
package com.bratavik.hyr.ndriver.truck.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;

public class TruckDetailActivity extends BaseActivity {
    private TextView tvCurr;
    private LinearLayout llPre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truck_detail);

        getWindow().setBackgroundDrawable(null);
        initView();
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.truck_detail_title);
    }

    /**
     * The public void (View) signature fits a layout android:onClick handler. ACTION_CALL dials at
     * once instead of opening the dialer, and Android requires the CALL_PHONE permission for it.
     */
    public void toCall(View v) {
        startActivity(new Intent(Intent.ACTION_CALL,
                Uri.parse("tel://10000000000")));
    }
}
