/*
 * Lists the user's coin records page by page. getData asks for page+1 with 20 rows, requestHttp
 * passes the reply to mHandler, and the handler replaces or extends mList depending on isMore
 * before refreshing MoneyAdapter. Pull-down goes back to the first page; pull-up moves page
 * forward and sets isMore, and the handler moves page back when that load adds nothing, so the
 * next pull-up asks for the same page again. The total at the top is the locally saved coin string
 * and this screen does not refresh it.
 */
package com.bratavik.hyr.ndriver.setting.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.setting.entity.Sign;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的黄金：总数取自UserUtil.getCoin，下面是黄金记录，每页20条；下拉刷新，上拉加载更多
 */
public class MoneyActivity extends BaseActivity {
    private static final int MONEY_SUCCESS = 0;
    private static final int MONEY_FAILED = 1;

    private LinearLayout llPre;
    private TextView tvCurr;
    private TextView tvTotal;
    private PullToRefreshListView mListView;
    private MoneyAdapter mAdapter;
    private List<Sign> mList = new ArrayList<Sign>();
    /**
     * Set only by pull-up and reset at the end of every reply, so it always describes the request
     * in flight.
     */
    private boolean isMore = false;// 是否上拉加载

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            // Stops the refresh spinner for every reply, success or failure, before anything else.
            mListView.onRefreshComplete();
            // Records whether rows were appended; the page rollback below depends on it.
            boolean added = false;
            if (msg.what == MONEY_SUCCESS) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 0) {
                        List<Sign> signList = new Gson().fromJson(
                                jsonObject.getJSONObject("data").getString("result"),
                                new TypeToken<List<Sign>>() {
                                }.getType());
                        // A first-page reply replaces the list, so a pull-down that returns no
                        // rows also clears the old rows.
                        if (!isMore) {
                            mList.clear();
                        }
                        if (signList != null && signList.size() > 0) {
                            mList.addAll(signList);
                            added = true;
                        } else {
                            // An empty first page shows the "no records" text; an empty later page
                            // keeps the rows and shows "no more".
                            showToast(isMore ? "没有更多" : "暂无黄金记录");
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // A non-zero code leaves the list unchanged and added false.
                        showToast(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    // An unreadable reply also leaves added false, so a pull-up page is rolled
                    // back.
                    e.printStackTrace();
                }
            } else if (msg.what == MONEY_FAILED) {
                showToast(response);
            }
            // 加载更多没有得到数据时退回页码
            if (isMore && !added) {
                // For example, pull-up from page 1 sets page 2 and asks for pageNo 3; if that
                // returns nothing, page goes back to 1 and the next pull-up asks for pageNo 3
                // again.
                page--;
            }
            isMore = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);
        getWindow().setBackgroundDrawable(null);
        setHandler(mHandler);
        initView();
        getData();
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText("我的黄金");
        tvTotal = (TextView) findViewById(R.id.tv_money_total);
        // Read once when the screen is created; later coin changes show only when the screen is
        // opened again.
        tvTotal.setText(UserUtil.getCoin(mContext));

        mAdapter = new MoneyAdapter();
        mListView = (PullToRefreshListView) findViewById(R.id.lv_money);
        // BOTH enables pull-down refresh and pull-up load-more in the same list.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 0;
                isMore = false;
                getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                page++;
                isMore = true;
                getData();
            }
        });
        mListView.setAdapter(mAdapter);
    }

    private void getData() {
        Map<String, String> params = new HashMap<String, String>();
        // page从0开始，服务器从1开始
        params.put("pageNo", (page + 1) + "");
        params.put("pageSize", "20");
        requestHttp(Urls.METHOD_MY_MONEY, params, false, null, MONEY_SUCCESS, MONEY_FAILED);
    }

    class MoneyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent, so the layout params of the item's root are ignored.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_money, null);
            }
            Sign sign = mList.get(position);
            ((TextView) convertView.findViewById(R.id.tv_money_type)).setText(sign.getFromtype_text());
            ((TextView) convertView.findViewById(R.id.tv_money_coins)).setText(sign.getCoins());
            ((TextView) convertView.findViewById(R.id.tv_money_time)).setText(sign.getCreatetime());
            return convertView;
        }
    }
}
