/*
 * Shows the page reached after a successful submission, reusing the verify title and offering a
 * button that leads to the main screen.
 */
package com.bratavik.hyr.ndriver.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;

/** 提交信息后的等待页面 */
public class VerifyWaitActivity extends BaseActivity {

    /** 左上角返回按钮 */
    private LinearLayout llPre;
    /** 当前标题 */
    private TextView tvCurr;
    /** 跳转主页按钮 */
    private TextView tvGo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_wait);
        getWindow().setBackgroundDrawable(null);
        initView();
    }

    /**
     * 初始化view
     */
    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        // Makes the title bar's back arrow visible on this page.
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.verify_title);
        tvGo = (TextView) findViewById(R.id.tv_login_go);
        tvGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear-top returns to a running MainActivity and closes what sits above it, and
                // finish removes this page as well.
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

}
