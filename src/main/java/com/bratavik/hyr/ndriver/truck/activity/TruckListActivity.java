/*
 * Shows a pull-to-refresh list of trucks and opens the truck detail screen when any row is tapped.
 * The rows come from getData, which builds ten Truck objects that all share one sample address and
 * phone. The adapter is attached before the data is set, and pulls do not change the rows.
 */
package com.bratavik.hyr.ndriver.truck.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.truck.adapter.TruckAdapter;
import com.bratavik.hyr.ndriver.truck.entity.Truck;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class TruckListActivity extends BaseActivity {
    private TextView tvCurr;
    private LinearLayout llPre;
    private LinearLayout llNext;
    private ImageView ivNext;

    private PullToRefreshListView mListView;
    private TruckAdapter mAdapter;

    private List<Truck> mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truck_list);

        getWindow().setBackgroundDrawable(null);
        initView();
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.nearby_title);

        llNext = (LinearLayout) findViewById(R.id.ll_title_next);
        llNext.setVisibility(View.VISIBLE);
        llNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        ivNext = (ImageView) findViewById(R.id.iv_title_next);
        ivNext.setImageResource(R.drawable.icon_select);

        // The adapter is created here, attached to the list after the listeners are registered,
        // and given data last.
        mAdapter = new TruckAdapter(this);

        mListView = (PullToRefreshListView) findViewById(R.id.lv_nearby);
        // BOTH allows pull-down and pull-up gestures. The rows are fixed, so a pull loads nothing
        // and the listener only closes the loading header again.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                mListView.onRefreshComplete();
            }
        });
        // position is not read, so every row opens TruckDetailActivity with no extras.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TruckListActivity.this, TruckDetailActivity.class);
                startActivity(intent);
            }
        });
        mListView.setAdapter(mAdapter);

        // mList holds the same list object handed to the adapter.
        mList = getData();
        mAdapter.setData(mList);
    }

    /**
     * Builds a new list on each call; the loop runs for i = 0 to 9, giving ten entries. Only
     * address and phone are set; the other Truck fields keep their defaults.
     */
    public List<Truck> getData() {
        List<Truck> mList = new ArrayList<>();

        for (int i = 0; i < 10; i++) {
            Truck truck = new Truck();
            truck.setAddress("示例路1号");
            truck.setPhone("10000000000");
            mList.add(truck);
        }
        return mList;
    }
}
