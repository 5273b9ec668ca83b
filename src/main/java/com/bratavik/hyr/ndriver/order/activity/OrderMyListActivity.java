/*
 * Shows a paged list of orders of one kind, chosen by the order_status extra (0, 1 or 2), which
 * sets both the title and the request type. onCreate builds the views and then requests the first
 * page. mHandler expects the reply as ORDER_LIST_SUCCESS or ORDER_LIST_FAILED, with its text under
 * "response"; it parses the JSON into Order objects and passes mList to an OrderMyAdapter. The
 * footer click and the handler share two pieces of paging state: page moves forward before each
 * "load more" request and moves back when that request yields nothing, and isMore marks that such
 * a request is pending.
 */
package com.bratavik.hyr.ndriver.order.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.database.DbHelper;
import com.bratavik.hyr.ndriver.order.adapter.OrderMyAdapter;
import com.bratavik.hyr.ndriver.order.entity.Order;
import com.bratavik.hyr.ndriver.widget.loading.CustomClipLoading;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderMyListActivity extends BaseActivity {
    private PullToRefreshListView mListView = null;
    private LinearLayout footerView = null;
    private OrderMyAdapter mAdapter = null;
    /**
     * Backing list given to mAdapter through setData. A first page replaces its contents and each
     * later page is appended; item clicks look up rows in it.
     */
    private List<Order> mList = new ArrayList<Order>();
    /**
     * Read once in onCreate. 0 selects the "doing" request and title, 1 selects "finish", and 2
     * selects only the history title and sends no type.
     */
    private int orderStatus = 0;

    private static final int ORDER_LIST_SUCCESS = 0;
    private static final int ORDER_LIST_FAILED = 1;

    private TextView tvCurr;
    private LinearLayout llPre;
    private CustomClipLoading customClipLoading;
    /**
     * True from a footer click until mHandler has handled that reply. While it is true, further
     * clicks are ignored and a reply is appended as a further page rather than replacing the list.
     */
    private boolean isMore = false;// 是否上拉，默认false

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        // Clears the window background, so only the layout draws behind the list.
        getWindow().setBackgroundDrawable(null);
        orderStatus = getIntent().getIntExtra("order_status", 0);

        // mHandler is passed on before the first request goes out, because it is the handler that
        // parses the reply.
        setHandler(mHandler);

        // Must run before any request, because mHandler uses customClipLoading and mAdapter, which
        // are created in initView.
        initView();

        // Without a network only a toast is shown, and nothing is requested on this path.
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
            getDataFromNetwork();
        } else {
            showToast("请联网后再试");
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ORDER_LIST_SUCCESS) {// 成功
                customClipLoading.setVisibility(View.GONE);

                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // Only code 0 carries a list. Any other code shows the server's message and,
                    // for a pending load more, rolls page back.
                    if (code == 0) {
                        String result = jsonObject.getJSONObject("data").getString("result");

                        // The server sends an empty page as the literal "[]" (or a JSON null). A
                        // first load that comes back empty leaves the old rows in place and only
                        // shows the toast.
                        if (!"[]".equals(result) && !"null".equals(result)) {
                            @SuppressWarnings("serial")
                            List<Order> orderList = new Gson().fromJson(result,
                                    new TypeToken<List<Order>>() {
                                    }.getType());
                            if (orderList != null) {
                                // A load-more reply is appended. An empty one means there is no
                                // next page, so page goes back by one and the next click asks for
                                // the same page again. Example: page 0, a click makes page 1 and
                                // sends pageNo "2"; an empty reply returns page to 0.
                                if (isMore) {
                                    isMore = false;
                                    if (orderList.size() == 0) {
                                        showToast("没有更多");
                                        page--;
                                    }
                                } else {
                                    // A reply to a first load replaces the rows instead of
                                    // appending to them.
                                    mList.clear();
                                }
                                mList.addAll(orderList);
                                // Handing the same mList back makes the adapter redraw it.
                                mAdapter.setData(mList);

                                // Only the page just received is passed on, not the whole of
                                // mList.
                                saveOrUpdateAll(orderList);// 保存或更新到数据库
                            }
                        } else {
                            showToast("没有更多");
                            if (isMore) {
                                page--;
                                isMore = false;
                            }
                        }
                    } else {// 返回码不为0
                        showToast(jsonObject.getString("message"));
                        if (isMore) {// 加载更多失败
                            page--;
                            isMore = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (isMore) {// 加载更多失败
                        page--;
                        isMore = false;
                    }
                }
            } else if (msg.what == ORDER_LIST_FAILED) {// 失败
                customClipLoading.setVisibility(View.GONE);
                String response = msg.getData().getString("response");
                showToast(response);
                if (isMore) {
                    page--;
                    isMore = false;
                }
            }
        }

    };

    /**
     * Sets up the title, loading view, footer and list. Every view that mHandler touches is
     * created here.
     */
    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        // An orderStatus outside 0 to 2 leaves the title text as the layout sets it.
        if (orderStatus == 0) {
            tvCurr.setText(R.string.order_title_process);
        } else if (orderStatus == 1) {
            tvCurr.setText(R.string.order_title_over);
        } else if (orderStatus == 2) {
            tvCurr.setText(R.string.order_title_history);
        }

        customClipLoading = (CustomClipLoading) findViewById(R.id.progress_bar);

        footerView = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.item_more, null);
        // The footer button is the only way to load more pages, since pull gestures are switched
        // off below. Each click moves page forward before the request is made; a click while a
        // "load more" is still waiting for its reply is ignored.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMore) {
                    return;
                }
                customClipLoading.setVisibility(View.VISIBLE);
                page++;
                isMore = true;
                getDataFromNetwork();
            }
        });

        mListView = (PullToRefreshListView) findViewById(R.id.lv_order);
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Intent intent = new Intent(mContext, OrderDetailActivity.class);
                // CLEAR_TOP means that if OrderDetailActivity is already in the task, the
                // activities above it are closed instead of a second copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The list view reports positions one higher than the index in mList, so 1 is
                // subtracted before the order's id is read.
                intent.putExtra("id", mList.get(position - 1).getId());
                intent.putExtra("flag", false);
                startActivity(intent);
            }
        });
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        mListView.getRefreshableView().addFooterView(footerView);

        mAdapter = new OrderMyAdapter(this);
        mAdapter.setHandler(mHandler);
        mListView.setAdapter(mAdapter);
        mAdapter.setData(mList);
    }

    class OnRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

        }

    }

    /**
     * Requests the page after page, 20 orders at a time. The server's pageNo counts from 1 while
     * page counts from 0, so page 0 asks for pageNo "1".
     */
    private void getDataFromNetwork() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pageNo", (page + 1) + "");
        params.put("pageSize", "20");
        // For orderStatus 2 neither branch matches, so no type parameter is sent.
        if (orderStatus == 0) {
            params.put("type", "doing");
        } else if (orderStatus == 1) {
            params.put("type", "finish");
        }
        requestHttp(Urls.METHOD_SNATCH_MY_LIST, params, false, null,
                ORDER_LIST_SUCCESS, ORDER_LIST_FAILED);
    }

    /**
     * Reads the same page from the local Order table instead of the network, using page * 20 as
     * the row offset (page 2 skips 40 rows). It merges the result into mList by the same
     * first-page and load-more rules as mHandler.
     */
    @SuppressWarnings("unused")
    private void getDataFromDatabase() {
        final int offset = page * 20;
        new AsyncTask<Void, Void, List<Order>>() {

            @Override
            protected List<Order> doInBackground(Void... params) {
                List<Order> list = null;
                WhereBuilder wb = WhereBuilder.b();
                StringBuilder sb = new StringBuilder();
                if (orderStatus == 0) {
                    sb.append("status < 40 and isSnatched = 1");
                } else if (orderStatus == 1) {
                    sb.append("status >= 40 and isSnatched = 1");
                } else if (orderStatus == 2) {
                    sb.append("isSnatched = 1");
                }
                wb.expr(sb.toString());

                Selector selector = Selector.from(Order.class).where(wb)
                        .limit(20).offset(offset)
                        .orderBy("posttime", true);
                try {
                    list = DbHelper.getDbUtils((short) 1).findAll(
                            selector);
                } catch (DbException e) {
                    e.printStackTrace();
                    page--;
                    isMore = false;
                }

                return list;
            }

            @Override
            protected void onPostExecute(List<Order> result) {
                super.onPostExecute(result);
                if (result != null) {
                    if (isMore) {
                        isMore = false;
                        if (result.size() == 0) {
                            showToast("没有更多");
                            return;
                        }
                    } else {
                        mList.clear();
                    }
                    mList.addAll(result);
                    mAdapter.setData(mList);
                } else {// 加载更多，出错
                    if (isMore) {
                        isMore = false;
                        page--;
                    }
                }
            }

        }.execute();
    }
}
