/*
 * Shows a paged list of freight orders fetched from the server near the device's location and lets
 * a logged-in, approved user try to grab one. The list and the adapter share mList, while extraMap
 * holds per-order row state (countdown in milliseconds, clickability, status code) that getView
 * reads to choose the button's look. Network replies come back as messages to MyHandler, which
 * also starts and runs a once-per-second tick that lowers every countdown and redraws the list.
 * Orders arriving through onNewIntent or the static pList are put at the front and given their own
 * extraMap entries; grab results rewrite extraMap for the order held in currOrder.
 */
package com.bratavik.hyr.ndriver.order.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.base.HyrApplication;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.database.DbHelper;
import com.bratavik.hyr.ndriver.common.utility.SpeakManager;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.login.LoginActivity;
import com.bratavik.hyr.ndriver.order.entity.Extra;
import com.bratavik.hyr.ndriver.order.entity.Order;
import com.bratavik.hyr.ndriver.widget.loading.CustomClipLoading;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity {

    /**
     * Message what codes: the list and grab codes are passed to requestHttp as its success and
     * failure codes, and MyHandler branches on them.
     */
    private static final int ORDER_LIST_SUCCESS = 0;

    private static final int ORDER_LIST_FAILED = 1;

    private static final int SNATCH_SUCCESS = 3;

    private static final int SNATCH_FAILED = 4;

    /**
     * Posted by a row's click listener so the grab request is built on the handler with the tapped
     * position.
     */
    private static final int HANDLER_SNATCH = 5;

    /**
     * Self-repeating tick: first sent from onCreate, then re-sent by its own branch every 1000 ms.
     */
    private static final int REFRESH_TIME = 6;

    /**
     * Static inbox for orders added from outside this activity; onResume moves any it holds to the
     * front of mList and then empties it. A copy-on-write list lets onResume iterate it even if
     * another thread appends meanwhile.
     */
    public static CopyOnWriteArrayList<Order> pList = new CopyOnWriteArrayList<>();

    /* 头部显示 */
    private LinearLayout llPre, llNext;

    private TextView tvCurr, tvNext;

    private ImageView ivVoice;

    private CustomClipLoading customClipLoading;

    /* 内容显示 */
    private PullToRefreshListView mListView;

    private OrderAdapter mAdapter;

    private LinearLayout footerView;

    /**
     * The same list object is handed to the adapter through setData, so changes here show after
     * notifyDataSetChanged or another setData call.
     */
    private List<Order> mList = new ArrayList<Order>();

    /**
     * Set by the HANDLER_SNATCH branch and read by the SNATCH_SUCCESS and SNATCH_FAILED branches,
     * so a grab reply always applies to the most recently tapped order.
     */
    private Order currOrder;

    private int position;

    /**
     * Row state keyed by order id; every order shown must have an entry here, since getView reads
     * its status without a null check.
     */
    private Map<String, Extra> extraMap = new HashMap<String, Extra>();

    /**
     * True while a "load more" request is in flight; success appends to mList instead of replacing
     * it, and each failure path undoes the page increment and clears it.
     */
    private boolean isMore = false;

    /* 定位相关 */
    private LocationClient mLocationClient = null;

    private Timer locTimer = new Timer();

    private TimerTask locTask = new TimerTask() {
        @Override
        public void run() {
        }
    };

    private MyHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        getWindow().setBackgroundDrawable(null);
        mHandler = new MyHandler();
        // Registers the handler so requestHttp replies are delivered to MyHandler.handleMessage.
        setHandler(mHandler);
        initView();
        // Without a network only the spinner is hidden; the tick below still starts so countdowns
        // keep running.
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
            getDataFromNetwork();
        } else {
            showToast("请联网后再试");
            customClipLoading.setVisibility(View.GONE);
        }
        // Starts the one-second countdown loop; it reschedules itself in the REFRESH_TIME branch
        // and is never stopped in this class.
        mHandler.sendEmptyMessage(REFRESH_TIME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A deal id stored elsewhere is marked with the same Extra that the "deal" intent and grab
        // flag 24 use, then the stored flag and id are reset so it is applied once.
        if (UserUtil.isDeal(mContext)) {
            extraMap.put(UserUtil.getDealId(mContext), new Extra(0, true, 40));
            UserUtil.setDeal(mContext, false);
            UserUtil.setDealId(mContext, "");
        }
        // Orders already present in extraMap are skipped, so an order delivered both here and by
        // onNewIntent appears only once.
        if (pList.size() > 0) {
            for (Order order : pList) {
                if (!extraMap.containsKey(order.getId())) {
                    Extra extra = new Extra();
                    extra.setCount(calcCount(order.getCurrenttime(), order.getLocktime()));
                    extra.setClickable(true);
                    extraMap.put(order.getId(), extra);
                    // Inserting at index 0 puts each newer arrival above older ones, so the last
                    // order in pList ends up at the top.
                    mList.add(0, order);
                }
            }
            mAdapter.setData(mList);
            // Clearing after the copy means each queued order is shown once; orders added during
            // the loop may be cleared without being copied.
            pList.clear();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is intercepted; moves and ups go through normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int[] location = { 0, 0 };
            // getLocationInWindow是获取在整个窗口内的绝对坐标
            ivVoice.getLocationInWindow(location);
            int x = location[0];
            int ex = x + ivVoice.getWidth();
            int y = location[1];
            int ey = y + ivVoice.getHeight();
            // Touches outside the voice icon's window rectangle are dispatched as usual. For an
            // icon at x=600, width 64, a press at x=630 falls inside 600..664 and toggles speech.
            if (ev.getX() < x || ev.getX() > ex || ev.getY() < y || ev.getY() > ey) {
                return super.dispatchTouchEvent(ev);
            }
            // The tag holds 1 for speech on and 0 for off; initView sets it before any touch, so
            // the Integer cast has a value to read.
            int i = ((Integer) ivVoice.getTag()).intValue();
            if (i == 1) {
                ivVoice.setTag(Integer.valueOf(0));
                SpeakManager.defaultManager().isClosed = true;
                SpeakManager.defaultManager().baiduSpeak("关闭语音播报");
                UserUtil.setSpeak(mContext, false);
                ivVoice.setImageResource(R.drawable.voice_closed);
            } else {
                ivVoice.setTag(Integer.valueOf(1));
                SpeakManager.defaultManager().isClosed = false;
                SpeakManager.defaultManager().baiduSpeak("打开语音播报");
                UserUtil.setSpeak(mContext, true);
                ivVoice.setImageResource(R.drawable.voice_open);
            }
            // Returning false without calling super keeps the press from reaching any view, so the
            // toggle does not also trigger a click underneath.
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String flag = intent.getStringExtra("flag");
        if (flag != null) {
            if ("order".equals(flag)) {// 新采集到货物，添加到显示列表，并在数据库中保存
                // An order already in extraMap is ignored, so the same order sent twice is neither
                // listed twice nor saved twice.
                final Order order = intent.getParcelableExtra("order");
                if (order != null && !extraMap.containsKey(order.getId())) {
                    Extra extra = new Extra();
                    extra.setCount(calcCount(order.getCurrenttime(), order.getLocktime()));
                    extra.setClickable(true);
                    extra.setStatus(order.getStatus());
                    extraMap.put(order.getId(), extra);
                    mList.add(0, order);
                    mAdapter.setData(mList);
                    saveOrUpdate(order);
                }
            } else if ("lock".equals(flag)) {// 重新锁定
                String id = intent.getStringExtra("id");
                if (!isEmpty(id)) {
                    // Re-lock gives a countdown of 60 * 1 * 1000 = 60000 ms; with the tick
                    // removing 1000 per second the row shows 60 down to 1 and then the grab
                    // button.
                    extraMap.put(id, new Extra(60 * 1 * 1000, true, 30));
                }
            } else if ("deal".equals(flag)) {// 进行中
                String id = intent.getStringExtra("id");
                if (!isEmpty(id)) {
                    extraMap.put(id, new Extra(0, true, 40));
                }
            } else if ("cancel".equals(flag)) {// 已取消
                String id = intent.getStringExtra("id");
                if (!isEmpty(id)) {
                    extraMap.put(id, new Extra(0, true, 60));
                }
            }
        }
    }

    /* ---------------------------初始化view--------------------------- */
    private void initView() {
        // 头部控件初始化
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.order_title);
        tvNext = (TextView) findViewById(R.id.tv_title_next);
        tvNext.setText(R.string.order_title_history);
        tvNext.setVisibility(View.VISIBLE);
        llNext = (LinearLayout) findViewById(R.id.ll_title_next);
        llNext.setVisibility(View.VISIBLE);
        llNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // CLEAR_TOP reuses an existing instance of the target activity in the task rather
                // than stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (UserUtil.isLogin(mContext)) {
                    intent.setClass(mContext, OrderMyListActivity.class);
                    intent.putExtra("order_status", 2);
                } else {
                    showToast("请先注册登录");
                    intent.setClass(mContext, LoginActivity.class);
                }
                startActivity(intent);
            }
        });
        customClipLoading = (CustomClipLoading) findViewById(R.id.progress_bar);
        ivVoice = (ImageView) findViewById(R.id.iv_voice);
        ivVoice.setVisibility(View.VISIBLE);
        // The saved speech preference decides the icon and the tag that dispatchTouchEvent reads
        // and flips.
        if (UserUtil.getSpeak(mContext)) {
            ivVoice.setTag(Integer.valueOf(1));
            ivVoice.setImageResource(R.drawable.voice_open);
        } else {
            ivVoice.setTag(Integer.valueOf(0));
            ivVoice.setImageResource(R.drawable.voice_closed);
        }
        // 下拉列表初始化
        footerView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.item_more,
                null);
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                customClipLoading.setVisibility(View.VISIBLE);
                // The click moves to the next page before the request; every failure branch later
                // decrements page again so a retry asks for the same page.
                page++;
                isMore = true;
                getDataFromNetwork();
            }
        });
        mListView = (PullToRefreshListView) findViewById(R.id.lv_order);
        // Pull-to-refresh is switched off; more pages are loaded only through the footer view.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mListView.getRefreshableView().addFooterView(footerView);
        mAdapter = new OrderAdapter(this);
        mListView.setAdapter(mAdapter);
        // Binds the adapter to the shared mList from the start, so later mutations of mList are
        // what the adapter shows.
        mAdapter.setData(mList);
    }

    /* ---------------------------定位相关--------------------------- */
    private void startLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(false);
        option.setCoorType("bd09ll");
        option.setAddrType("all");
        // Requests a fix every 1000 ms with GPS off and bd09ll coordinates; the listener stops the
        // client after the first usable fix.
        option.setScanSpan(1000);
        option.setLocationNotify(false);
        mLocationClient = new LocationClient(this);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new LocationListener());
        mLocationClient.start();
    }

    class LocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                double locationLon = location.getLongitude();
                double locationLat = location.getLatitude();
                // Double.MIN_VALUE is the smallest positive double, so this rejects a latitude or
                // longitude of zero or below and waits for the next fix.
                if (Double.MIN_VALUE >= locationLon || Double.MIN_VALUE >= locationLat) {
                    return;
                }
                int errorCode = location.getLocType();
                // Only network and GPS fix types are accepted; any other type is treated as a
                // failed fix and skipped.
                if (errorCode != BDLocation.TypeNetWorkLocation && errorCode != BDLocation.TypeGpsLocation) {// 定位失败
                    return;
                }
                HyrApplication.hyrApp.setCurrLocation(location);
                // Stopping here ends the periodic scan before getDataFromNetwork runs again with
                // the stored location.
                mLocationClient.stop();
                if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                    getDataFromNetwork();
                } else {
                    showToast("请联网后再试");
                    customClipLoading.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onReceivePoi(BDLocation bdLocation) {
        }

    }

    /* ---------------------------提供与接口通信的方法--------------------------- */
    private void getDataFromNetwork() {
        // Without a recorded location the order request waits for the location listener, which
        // calls this method again.
        if (!UserUtil.isLocated(mContext)) {
            startLocation();
        } else {
            // 从接口获取货源列表
            BDLocation location = HyrApplication.hyrApp.getCurrLocation();
            Map<String, String> requestParams = new HashMap<String, String>();
            // page is zero-based here while the server's pageNo starts at 1, so page 0 asks for
            // pageNo 1; 20 rows per page matches the footer paging.
            requestParams.put("pageNo", page + 1 + "");
            requestParams.put("pageSize", "20");
            requestParams.put("lat", location.getLatitude() + "");
            requestParams.put("lng", location.getLongitude() + "");
            requestParams.put("address", location.getAddrStr() + "");
            requestParams.put("baiduCode", location.getCityCode() + "");
            // Requests are flagged with sign = true only when no user is logged in.
            boolean sign = false;
            if (!UserUtil.isLogin(mContext)) {
                sign = true;
            }
            requestHttp(Urls.METHOD_SNATCH_LIST, requestParams, sign, null ,ORDER_LIST_SUCCESS, ORDER_LIST_FAILED);
        }
    }

    private void getDataFromDatabase() {
        // Offset uses the same 20-row page size as the network request, so page 2 reads rows 40 to
        // 59.
        final int offset = page * 20;
        new AsyncTask<Void, Void, List<Order>>() {

            @Override
            protected List<Order> doInBackground(Void... params) {
                List<Order> list = null;
                Selector selector = Selector.from(Order.class).limit(20).offset(offset)
                        .orderBy("posttime", true);
                try {
                    list = DbHelper.getDbUtils((short) 1).findAll(selector);
                } catch (DbException e) {
                    e.printStackTrace();
                    // On a database error the page increment is undone and load-more is cleared,
                    // then null is returned.
                    page--;
                    isMore = false;
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Order> result) {
                super.onPostExecute(result);
                if (result != null) {
                    // An empty result while loading more only shows "没有更多" (no more) and leaves
                    // the list as is; a first load replaces mList.
                    if (isMore) {
                        isMore = false;
                        if (result.size() == 0) {
                            showToast("没有更多");
                            return;
                        }
                    } else {
                        // Plain loads replace the list, so mList holds only this page's rows.
                        mList.clear();
                    }
                    mList.addAll(result);
                    initCount(mList);
                    mAdapter.setData(mList);
                } else {
                    if (isMore) {
                        isMore = false;
                        // A null result during load-more rolls page back so the next attempt
                        // retries the same page.
                        page--;
                    }
                }
            }
        }.execute();
    }

    /**
     * Creates a fresh Extra for every order given, overwriting any countdown or grab state already
     * stored for the same id.
     */
    private void initCount(List<Order> list) {
        if (list != null) {
            for (Order order : list) {
                Extra extra = new Extra();
                extra.setCount(calcCount(order.getCurrenttime(), order.getLocktime()));
                extra.setClickable(true);
                extra.setStatus(order.getStatus());
                extraMap.put(order.getId(), extra);
            }
        }
    }

    /**
     * Returns overTime minus currentTime in milliseconds, or 0 if either is empty or unparsable.
     * Times of 10:00:00 and 10:00:30 on the same day give 30000, which getView shows as "30" and
     * the tick lowers by 1000 each second.
     */
    private double calcCount(String currentTime, String overTime) {
        double count = 0;
        SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long begin = 0;
        try {
            if (!isEmpty(currentTime) && !isEmpty(overTime)) {
                begin = dfs.parse(currentTime).getTime();
                long end = dfs.parse(overTime).getTime();
                // A lock time before the current time yields a negative count, which getView
                // treats like zero and shows the grab button.
                count = end - begin;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return count;
    }

    /* ---------------------------内部类--------------------------- */
    public class OrderAdapter extends BaseAdapter {
        /**
         * Draws each order row and, from its extraMap entry, picks the grab button's text, size,
         * background and enabled state.
         */
        private LayoutInflater mInflater = null;
        private List<Order> orderList = null;
        private SimpleDateFormat sdf = null;
        private String today = null;

        public OrderAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            orderList = new ArrayList<Order>();
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // today is fixed as a yyyy-MM-dd string when the adapter is built and stays the
                // same for its lifetime; on a parse error it is empty so no row counts as today.
                today = sdf.format(sdf.parse(TimeUtils.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
                today = "";
            }
        }

        @Override
        public int getCount() {
            return orderList == null ? 0 : orderList.size();
        }

        @Override
        public Object getItem(int position) {
            return orderList == null ? null : orderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Stores the given list itself rather than a copy, then redraws.
         */
        public void setData(List<Order> orderList) {
            this.orderList = orderList;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each row looks up its Extra by order id; getView relies on every listed order having
            // one.
            final Order order = orderList.get(position);
            Extra extra = extraMap.get(order.getId());
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_order, null);
                holder.tvAddressBegin = (TextView) convertView
                        .findViewById(R.id.tv_order_address_begin);
                holder.tvAddressBeginDetail = (TextView) convertView
                        .findViewById(R.id.tv_order_address_begin_detail);
                holder.tvAddressEnd = (TextView) convertView
                        .findViewById(R.id.tv_order_address_end);
                holder.tvAddressEndDetail = (TextView) convertView
                        .findViewById(R.id.tv_order_address_end_detail);
                holder.tvMileage = (TextView) convertView.findViewById(R.id.tv_order_mileage);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_order_time);
                holder.tvLength = (TextView) convertView.findViewById(R.id.tv_order_length);
                holder.tvType = (TextView) convertView.findViewById(R.id.tv_order_type);
                holder.tvCompany = (TextView) convertView.findViewById(R.id.tv_order_company);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_order_status);
                holder.llStatus = (LinearLayout) convertView.findViewById(R.id.ll_order_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A final copy of the holder lets the listener re-enable the exact view it disabled.
            final ViewHolder clickHolder = holder;
            holder.llStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled at once so repeat taps do not send a second grab
                    // while the checks or the request run.
                    clickHolder.llStatus.setEnabled(false);
                    if (!UserUtil.isLogin(mContext)) {// 跳转->登录
                        showToast("请先注册登录");
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        clickHolder.llStatus.setEnabled(true);
                    } else if (UserUtil.getStatus(mContext) != 3) {// 审核未通过
                        showLong("审核未通过不能抢单");
                        clickHolder.llStatus.setEnabled(true);
                    } else if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                        // The Extra is replaced with a non-clickable one that keeps the order's
                        // status, until MyHandler rewrites it from the grab reply.
                        extraMap.put(order.getId(), new Extra(0, false, order.getStatus()));
                        Message msg = new Message();
                        msg.what = HANDLER_SNATCH;
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", position);
                        msg.setData(bundle);
                        // The request itself is built in MyHandler from the position, which reads
                        // the order back from mList.
                        mHandler.sendMessage(msg);
                    } else {
                        showToast("请联网后再试");
                        clickHolder.llStatus.setEnabled(true);
                    }
                }
            });
            holder.tvAddressBegin.setText(order.getFromcity_name());
            holder.tvAddressBeginDetail.setText(order.getFromarea());
            holder.tvAddressEnd.setText(order.getTocity_name());
            holder.tvAddressEndDetail.setText(order.getToarea());
            holder.tvLength.setText(order.getLength_name() + "米");
            holder.tvCompany.setText(order.getOrgname());
            // posttime is expected as yyyy-MM-dd HH:mm:ss; on a parse error the raw string is
            // shown.
            String time = order.getPosttime();
            if (time != null) {
                try {
                    String curr = sdf.format(sdf.parse(time));
                    if (today.equals(curr)) {
                        // Characters 11 to 15 are HH:mm, shown for today's orders; older ones use
                        // characters 5 to 15, which is MM-dd HH:mm.
                        time = time.substring(11, 16);
                    } else {
                        time = time.substring(5, 16);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            holder.tvTime.setText(time);
            holder.tvType.setText(order.getCarriagetype_name());
            holder.tvMileage.setText("总里程" + order.getDistance() + "公里");

            /* ---------------------设置状态--------------------- */
            if (order.getIsSnatched() == 1) {
                holder.llStatus.setEnabled(false);
                holder.llStatus.setBackgroundResource(R.drawable.btn_unable);
                // For snatched orders a status of 40 or more shows the deal text, below that "已抢"
                // (grabbed).
                if (order.getStatus() >= 40) {
                    holder.tvStatus.setTextSize(20);
                    holder.tvStatus.setText("已成交");
                } else {
                    holder.tvStatus.setTextSize(30);
                    holder.tvStatus.setText("已抢");
                }
            } else if (extra.getStatus() == 40) {
                holder.llStatus.setEnabled(false);
                holder.llStatus.setBackgroundResource(R.drawable.btn_unable);
                holder.tvStatus.setTextSize(20);
                holder.tvStatus.setText("已成交");
            } else if (extra.getStatus() == 50) {
                holder.llStatus.setEnabled(false);
                holder.llStatus.setBackgroundResource(R.drawable.btn_unable);
                holder.tvStatus.setTextSize(20);
                holder.tvStatus.setText("已成交");
            } else if (extra.getStatus() == 60) {
                holder.llStatus.setEnabled(false);
                holder.llStatus.setBackgroundResource(R.drawable.btn_unable);
                holder.tvStatus.setTextSize(20);
                holder.tvStatus.setText("已成交");
            } else {
                // count is in milliseconds; 45000 shows "45", and the row turns back to the grab
                // button once the tick brings it to zero or below.
                double count = extra.getCount();
                if (count > 0) {// 正在计时
                    holder.llStatus.setEnabled(false);
                    holder.llStatus.setBackgroundResource(R.drawable.btn_unable);
                    holder.tvStatus.setTextSize(40);
                    holder.tvStatus.setText((int) (count / 1000) + "");
                } else {
                    holder.llStatus.setEnabled(true);
                    holder.llStatus.setBackgroundResource(R.drawable.bg_style_blue);
                    holder.tvStatus.setTextSize(40);
                    holder.tvStatus.setText("抢");
                    // After the default grab button is set, status 20 turns it into a disabled
                    // "已抢"; 10 and 30 keep the grab button.
                    if (extra.getStatus() == 10) {
                        holder.llStatus.setEnabled(true);
                        holder.llStatus.setBackgroundResource(R.drawable.bg_style_blue);
                        holder.tvStatus.setTextSize(40);
                        holder.tvStatus.setText("抢");
                    } else if (extra.getStatus() == 20) {
                        holder.llStatus.setEnabled(false);
                        holder.llStatus.setBackgroundResource(R.drawable.btn_unable);
                        holder.tvStatus.setTextSize(30);
                        holder.tvStatus.setText("已抢");
                    } else if (extra.getStatus() == 30) {
                        holder.llStatus.setEnabled(true);
                        holder.llStatus.setBackgroundResource(R.drawable.bg_style_blue);
                        holder.tvStatus.setTextSize(40);
                        holder.tvStatus.setText("抢");
                    }
                }
            }
            return convertView;
        }

        class ViewHolder {
            TextView tvAddressBegin;
            TextView tvAddressBeginDetail;
            TextView tvAddressEnd;
            TextView tvAddressEndDetail;
            TextView tvMileage;
            TextView tvTime;
            TextView tvLength;
            TextView tvType;
            TextView tvCompany;
            TextView tvStatus;
            LinearLayout llStatus;
        }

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
     * Runs on the main thread and handles list replies, grab replies, the grab request itself and
     * the one-second tick; every reply is read from the bundle key "response".
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ORDER_LIST_SUCCESS) {
                customClipLoading.setVisibility(View.GONE);
                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // The order list is taken from data.result as JSON text; the exact string
                        // "[]" is treated as an empty page.
                        String result = jsonObject.getJSONObject("data").getString("result");
                        if (!"[]".equals(result)) {
                            Gson gson = new Gson();
                            List<Order> orderList = gson.fromJson(result,
                                    new TypeToken<List<Order>>() {
                                    }.getType());
                            if (orderList == null) {
                                return;
                            }
                            // During load-more an empty page shows "没有更多" and rolls page back;
                            // otherwise the new page is appended. A plain load first clears mList.
                            if (isMore) {
                                isMore = false;
                                if (orderList.size() == 0) {
                                    showToast("没有更多");
                                    page--;
                                }
                            } else {
                                mList.clear();
                            }
                            // Extras are set up before the rows are added and redrawn, so getView
                            // finds an entry for each new order.
                            initCount(orderList);
                            mList.addAll(orderList);
                            mAdapter.setData(mList);
                            // Each received page is also written to the local database through
                            // saveOrUpdateAll.
                            saveOrUpdateAll(orderList);
                        } else {
                            showToast("没有更多");
                            if (isMore) {
                                page--;
                                isMore = false;
                            }
                        }
                    } else {
                        // A non-zero top-level code shows the server message and undoes the page
                        // step of a load-more.
                        showToast(jsonObject.getString("message"));
                        if (isMore) {
                            page--;
                            isMore = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (isMore) {
                        page--;
                        isMore = false;
                    }
                }
            } else if (msg.what == ORDER_LIST_FAILED) {
                customClipLoading.setVisibility(View.GONE);
                String response = msg.getData().getString("response");
                showToast(response);
                // Transport failure: the response text is shown as a toast and the load-more page
                // step is undone.
                if (isMore) {
                    page--;
                    isMore = false;
                }
            } else if (msg.what == SNATCH_SUCCESS) {
                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("code")) {
                            int flag = data.getInt("code");
                            // Inner code 0 is a successful grab: the deal id is saved, the detail
                            // screen opens, and the order is stored locally as status 20 and
                            // snatched so later lists draw it as grabbed.
                            if (flag == 0) {// 抢单成功
                                showToast(data.getString("message"));
                                UserUtil.setDealId(mContext, currOrder.getId());
                                Intent intent = new Intent(mContext, OrderDetailActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("id", currOrder.getId());
                                intent.putExtra("order", currOrder);
                                startActivity(intent);
                                extraMap.put(currOrder.getId(), new Extra(0, true, 20));
                                currOrder.setStatus(20);
                                currOrder.setIsSnatched(1);
                                saveOrUpdate(currOrder);
                            } else if (flag == 21) {
                                showToast(data.getString("message"));
                                extraMap.put(currOrder.getId(), new Extra(0, true, 20));
                                currOrder.setStatus(20);
                                currOrder.setIsSnatched(1);
                                saveOrUpdate(currOrder);
                            } else if (flag == 22) {// 货源已成交，加入字段订单状态为已成交
                                showToast(data.getString("message"));
                                extraMap.put(currOrder.getId(), new Extra(0, true, 60));
                            } else if (flag == 23) {// 货源已抢过，需要开启计时
                                showToast(data.getString("message"));
                                extraMap
                                        .put(currOrder.getId(), new Extra(
                                                data.getInt("downcount"), false, 30));
                            } else if (flag == 24) {// 货源进行中
                                showToast(data.getString("message"));
                                extraMap.put(currOrder.getId(), new Extra(0, true, 40));
                            }
                        }
                    } else if (code == 2) {// token无效
                        showToast(jsonObject.getString("message"));
                        extraMap.put(currOrder.getId(), new Extra(0, true, 10));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == SNATCH_FAILED) {
                String response = msg.getData().getString("response");
                showToast(response);
                // On failure the Extra is rebuilt as clickable with the order's own status, so the
                // row returns to its look before the tap.
                extraMap.put(currOrder.getId(), new Extra(0, true, currOrder.getStatus()));
            } else if (msg.what == HANDLER_SNATCH) {
                // The position is read back at the moment the message is handled; currOrder is
                // then the row found at that index in mList.
                position = msg.getData().getInt("position");
                currOrder = mList.get(position);
                Map<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("goods_id", currOrder.getId());
                // The grab request uses sign = false, since the click listener only gets here for
                // a logged-in user.
                requestHttp(Urls.METHOD_SNATCH, requestParams, false, null , SNATCH_SUCCESS, SNATCH_FAILED);
            } else if (msg.what == REFRESH_TIME) {
                for (Map.Entry<String, Extra> entry : extraMap.entrySet()) {
                    Extra extra = entry.getValue();
                    // Each tick takes 1000 ms off every positive count; a count such as 500 goes
                    // to -500 and is set to 0 on the next tick.
                    if (extra.getCount() > 0) {
                        extra.setCount(extra.getCount() - 1000);
                    } else {
                        extra.setCount(0);
                    }
                    // Putting back an existing key does not change the HashMap's structure, so the
                    // loop over entrySet keeps going.
                    extraMap.put(entry.getKey(), extra);
                }
                mAdapter.notifyDataSetChanged();
                // Redraws every row so countdown numbers change, then schedules the next tick one
                // second later.
                mHandler.sendEmptyMessageDelayed(REFRESH_TIME, 1000);
            }
        }
    }
}
