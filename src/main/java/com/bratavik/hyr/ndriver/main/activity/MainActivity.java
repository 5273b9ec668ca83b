/*
 * Home screen that shows a banner pager with dot indicators and order and coin counts fetched from
 * the server. Two timers drive background work: pushTimer retries push binding until the server
 * accepts it, and locTimer restarts location and refetches the home data. Each request goes
 * through requestHttp with a pair of message codes that MyHandler branches on, and MyHandler
 * updates stored flags and the view. LocationListener saves the first valid fix in HyrApplication
 * and stops the client. getIndexData and loginReport read that stored fix and send nothing without
 * it.
 */
package com.bratavik.hyr.ndriver.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.base.HyrApplication;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.utility.DeviceUtil;
import com.bratavik.hyr.ndriver.common.utility.PushUtil;
import com.bratavik.hyr.ndriver.common.utility.UpgradeHelper;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.login.LoginActivity;
import com.bratavik.hyr.ndriver.main.adapter.MainAdapter;
import com.bratavik.hyr.ndriver.main.entity.IndexInfo;
import com.bratavik.hyr.ndriver.order.activity.OrderListActivity;
import com.bratavik.hyr.ndriver.order.activity.OrderMyListActivity;
import com.bratavik.hyr.ndriver.setting.activity.MoneyActivity;
import com.bratavik.hyr.ndriver.setting.activity.ProfileActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Success and failure codes are passed in pairs to requestHttp; MyHandler matches msg.what
     * against them.
     */
    private static final int BIND_SUCCESS = 0;
    private static final int BIND_FAILED = 1;
    private static final int INDEX_SUCCESS = 2;
    private static final int INDEX_FAILED = 3;
    private static final int REPORT_SUCCESS = 4;
    private static final int REPORT_FAILED = 5;

    private LocationClient mLocationClient = null;
    /**
     * Holds only 0 or 1: onBackPressed raises it and a delayed runnable lowers it again after one
     * second.
     */
    private int pressed = 0;
    private MyHandler mHandler;
    // 绑定百度服务
    private Timer pushTimer = new Timer();
    /**
     * Runs locTask every 30 seconds; it is cancelled in onDestroy.
     */
    private Timer locTimer = new Timer();
    /**
     * Retries push binding every 3 seconds until a bind response with code 0 or onDestroy cancels
     * pushTimer.
     */
    private TimerTask pushTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer's own background thread, not the main thread; bindPush is
            // synchronized because onResume can call it on the main thread at the same moment.
            if (UserUtil.isLogin(mContext) && PushManager.isPushEnabled(mContext)) {
                bindPush();
            }
        }
    };
    /**
     * Restarts location, then requests home data with whatever fix is stored at that moment. The
     * fix from this start arrives asynchronously, so at the earliest a later run uses it.
     */
    private TimerTask locTask = new TimerTask() {
        @Override
        public void run() {
            startLocation();
            getIndexData();
        }
    };

    private ImageView ivLogin;
    private TextView tvCurr;
    private TextView tvTruck;
    private TextView tvGood;
    private TextView tvMoney;
    private TextView tvProcess;
    private TextView tvOver;
    private ViewGroup viewGroup;
    /**
     * viewList holds the banner pages and tipList the dot indicators; entries at the same index
     * belong together.
     */
    private List<ImageView> viewList = new ArrayList<ImageView>();
    private List<ImageView> tipList = new ArrayList<ImageView>();
    private ViewPager viewPager;
    private MainAdapter mainAdapter;

    /**
     * Last successfully parsed home data; null until the first response with code 0, and
     * refreshView reads it.
     */
    private IndexInfo indexInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Clears the window background so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);
        mHandler = new MyHandler();
        // Registered before any timer or request below is started.
        setHandler(mHandler);
        initView();

        // The bind retry timer starts only when not yet registered: first attempt after 1 s, then
        // every 3 s.
        if (!PushUtil.hasRegister(mContext)) {
            pushTimer.schedule(pushTask, 1000, 3000);
        }
        // Must run before locTimer is scheduled, because locTask calls startLocation, which
        // dereferences mLocationClient.
        initLocation();
        locTimer.schedule(locTask, 1000, 30000);
        // Checks for an app upgrade each time this screen is created.
        new UpgradeHelper(mContext, true, null).checkVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Home data is refreshed on every resume; with no stored fix, nothing is sent.
        getIndexData();
        if (UserUtil.isLogin(mContext)) {
            ivLogin.setVisibility(View.GONE);
            if (PushManager.isPushEnabled(this)) {
                bindPush();
            }
            // The report flag is reset in onDestroy, so each new instance of this screen reports
            // once after login.
            if (!UserUtil.hasReport(this)) {
                loginReport();
            }
        }

        // Same validity test as LocationListener. Double.MIN_VALUE is the smallest positive
        // double, so zero or negative coordinates fail. For example, a stored fix at 0.0, 0.0, or
        // one that is neither a network nor a GPS fix, starts a new location round.
        BDLocation loc = HyrApplication.hyrApp.getCurrLocation();
        if (loc == null || loc.getLongitude() <= Double.MIN_VALUE || loc.getLatitude() <= Double.MIN_VALUE ||
                (loc.getLocType() != BDLocation.TypeNetWorkLocation && loc.getLocType() != BDLocation.TypeGpsLocation)) {
            startLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled Timer cannot be rescheduled, but each activity instance creates its own
        // timers.
        pushTimer.cancel();
        locTimer.cancel();
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        // Resets isStartPush and clears the login-report flag so a later instance sends the report
        // again.
        isStartPush = false;
        UserUtil.setReport(this, false);
    }

    @Override
    public void onBackPressed() {
        // Press twice to exit. Presses at 0 ms and 600 ms finish the activity; presses at 0 ms and
        // 1500 ms only show the toast twice, because the counter has already dropped back to 0.
        if (pressed == 0) {
            pressed++;
            showToast("再按一次退出");
            // This Handler is bound to the main looper because onBackPressed runs on the main
            // thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pressed--;
                }
            }, 1000);
        } else if (pressed == 1) {
            finish();
        }
    }

    private void initView() {
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.main_title);
        ivLogin = (ImageView) findViewById(R.id.iv_main_login);
        tvTruck = (TextView) findViewById(R.id.tv_main_truck);
        tvGood = (TextView) findViewById(R.id.tv_good_num);
        tvMoney = (TextView) findViewById(R.id.tv_money_num);
        tvProcess = (TextView) findViewById(R.id.tv_process_num);
        tvOver = (TextView) findViewById(R.id.tv_over_num);

        viewGroup = (ViewGroup) findViewById(R.id.ll_main_scroll);
        // Builds five banner pages that all show the same drawable, each paired with a 10×10 px
        // dot. Only the first dot starts focused, and the page click listener does nothing.
        for (int i = 0; i < 5; i++) {
            ImageView iv = new ImageView(this);
            iv.setImageResource(R.drawable.banner);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            viewList.add(iv);

            ImageView tp = new ImageView(this);
            tp.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            if (i == 0) {
                tp.setBackgroundResource(R.drawable.icon_dot_focused);
            } else {
                tp.setBackgroundResource(R.drawable.icon_dot_unfocused);
            }
            tipList.add(tp);

            // Copies the dot's 10×10 size and adds 5 px on each side, so adjacent dots sit 10 px
            // apart.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tp.getLayoutParams());
            layoutParams.leftMargin = 5;
            layoutParams.rightMargin = 5;

            viewGroup.addView(tp, layoutParams);
        }

        mainAdapter = new MainAdapter(viewList);
        viewPager = (ViewPager) findViewById(R.id.vp_main);
        viewPager.setAdapter(mainAdapter);
        // A limit of 5 with only five pages keeps every page alive, so none is destroyed while
        // swiping.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Recolors every dot so only the one at the selected position appears focused.
                for (int j = 0; j < tipList.size(); j++) {
                    if (j == position) {
                        tipList.get(j).setBackgroundResource(R.drawable.icon_dot_focused);
                    } else {
                        tipList.get(j).setBackgroundResource(R.drawable.icon_dot_unfocused);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Requires indexInfo to be non-null; MyHandler calls this only after checking. Each count is
     * appended to a fixed Chinese label.
     */
    private void refreshView() {
        tvTruck.setText(indexInfo.getTotalGoods() + "");
        tvGood.setText("今日已成交" + indexInfo.getTotalDealGoods() + "单");
        tvMoney.setText("黄金" + indexInfo.getCoins_total() + "两");
        tvProcess.setText("共有" + indexInfo.getTotalDoing() + "单");
        tvOver.setText("共成交" + indexInfo.getTotalFinished() + "单");
    }

    /**
     * 绑定百度服务
     */
    private synchronized void bindPush() {
        // Returns early if already registered or if no push user id has been stored yet; the timer
        // simply tries again on its next tick.
        if (PushUtil.hasRegister(mContext)) return;
        if (isEmpty(PushUtil.getUserId(mContext))) return;

        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
            // The flag is set before the response arrives so that overlapping timer ticks or
            // onResume calls do not send a second bind. MyHandler clears it on any failure, which
            // lets the timer retry.
            PushUtil.setRegister(mContext, true);
            Map<String, String> params = new HashMap<String, String>();
            params.put("bd_user_id", PushUtil.getUserId(mContext));
            params.put("bd_channel_id", PushUtil.getChannelId(mContext));
            params.put("platform", "android");
            params.put("deviceId", DeviceUtil.getDeviceId(mContext));
            // The third argument sits where getIndexData passes its beforeLogin flag; it is false
            // here because both callers bind only for a logged-in user.
            requestHttp(Urls.METHOD_PUSH_BIND, params, false, null, BIND_SUCCESS, BIND_FAILED);
        }
    }

    /**
     * 首页数据
     */
    private void getIndexData() {
        // Without network or a stored fix, no request is made and the displayed counts stay as
        // they were.
        BDLocation loc = HyrApplication.hyrApp.getCurrLocation();
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext) && loc != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("lat", "" + loc.getLatitude());
            params.put("lng", "" + loc.getLongitude());
            params.put("baiduCode", "" + loc.getCityCode());
            // The request is flagged as made before login whenever the user is not logged in.
            boolean beforeLogin = false;
            if (!UserUtil.isLogin(mContext)) {
                beforeLogin = true;
            }
            requestHttp(Urls.METHOD_INDEX_DATA, params, beforeLogin, null, INDEX_SUCCESS, INDEX_FAILED);
        }
    }

    /**
     * 登录上报
     */
    private void loginReport() {
        // If no fix is stored yet, nothing is sent and hasReport stays false, so the next onResume
        // tries again.
        BDLocation loc = HyrApplication.hyrApp.getCurrLocation();
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext) && loc != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("clienttype", "citydriver");
            params.put("lat", "" + loc.getLatitude());
            params.put("lng", "" + loc.getLongitude());
            params.put("status", "1");
            params.put("versionCode", "22");
            requestHttp(Urls.METHOD_LOGIN_REPORT, params, false, null, REPORT_SUCCESS, REPORT_FAILED);
        }
    }

    /**
     * 定位
     */
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(false);                   //不打开gps
        option.setCoorType("bd09ll");               //设置坐标类型
        option.setAddrType("all");                  //返回的定位结果包含地址信息
        // Requests a fix every 1000 ms until LocationListener gets a valid one and stops the
        // client.
        option.setScanSpan(1000);                   //设置发起定位请求的间隔时间
        option.setLocationNotify(false);
        mLocationClient = new LocationClient(this);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new LocationListener());
    }

    /**
     * Requires initLocation to have run; calling it after the client was stopped begins a new
     * round of requests.
     */
    private void startLocation() {
        mLocationClient.start();
    }


    /**
     * to profile activity
     *
     * @param v the v
     */
    public void toProfileActivity(View v) {
        Intent intent = new Intent(this, ProfileActivity.class);
        // If ProfileActivity is already in the task, the activities above it are cleared instead
        // of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void toOfferActivity(View v) {
        Intent intent = new Intent(this, OrderListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Move to money activity.
     *
     * @param v the v
     */
    public void toMoneyActivity(View v) {
        // Logged-out users see a toast and go to the login screen instead of the target.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (UserUtil.isLogin(mContext)) {
            intent.setClass(this, MoneyActivity.class);
            intent.putExtra("order_status", 0);
        } else {
            showToast("请先注册登录");
            intent.setClass(this, LoginActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Move to my order list activity.
     *
     * @param v the v
     */
    public void toOrderProcessActivity(View v) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (UserUtil.isLogin(mContext)) {
            intent.setClass(this, OrderMyListActivity.class);
            // The in-progress and finished buttons open the same list screen, told apart by
            // order_status 0 and 1.
            intent.putExtra("order_status", 0);
        } else {
            showToast("请先注册登录");
            intent.setClass(this, LoginActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Move to my order list activity.
     *
     * @param v the v
     */
    public void toOrderOverActivity(View v) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (UserUtil.isLogin(mContext)) {
            intent.setClass(this, OrderMyListActivity.class);
            intent.putExtra("order_status", 1);
        } else {
            showToast("请先注册登录");
            intent.setClass(this, LoginActivity.class);
        }
        startActivity(intent);
    }

    /**
     * to activity of web
     *
     * @param v the v
     */
    public void toWebActivity(View v) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Receives fixes from mLocationClient on each scan while the client runs.
     */
    class LocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation loc) {
            // Only a fix with coordinates above Double.MIN_VALUE and a network or GPS type is
            // kept. Storing it app-wide and stopping the client ends this round; locTimer starts a
            // new round every 30 s.
            if (loc != null && !(loc.getLongitude() <= Double.MIN_VALUE) && !(loc.getLatitude() <= Double.MIN_VALUE) &&
                    (loc.getLocType() == BDLocation.TypeNetWorkLocation || loc.getLocType() == BDLocation.TypeGpsLocation)) {
                HyrApplication.hyrApp.setCurrLocation(loc);
                mLocationClient.stop();
            }
        }

        @Override
        public void onReceivePoi(BDLocation bdLocation) {
        }
    }

    /**
     * Handles request results on the main thread, keyed by the message codes passed to
     * requestHttp.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Bind result: code 0 confirms registration; anything else clears the flag so pushTask
            // retries.
            if (msg.what == BIND_SUCCESS) {
                String response = msg.getData().getString("response");
                try {
                    JSONObject responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    if (code == 0) {
                        // Stopping pushTimer here ends the retries; onDestroy cancelling it again
                        // has no further effect.
                        PushUtil.setRegister(mContext, true);
                        pushTimer.cancel();
                    } else {
                        // The server's message is shown to the user, and the next timer tick or
                        // resume sends the bind again.
                        PushUtil.setRegister(mContext, false);
                        showToast(responseJson.getString("message"));
                    }
                } catch (Exception e) {
                    // A response that cannot be parsed is treated as a failed bind.
                    PushUtil.setRegister(mContext, false);
                    e.printStackTrace();
                }
            } else if (msg.what == BIND_FAILED) {
                PushUtil.setRegister(mContext, false);
            } else if (msg.what == INDEX_SUCCESS) {
                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // The data object is parsed into IndexInfo with Gson. The coin total is
                        // cached through UserUtil before the view is refreshed; a non-zero code
                        // leaves the previous values on screen.
                        indexInfo = new Gson().fromJson(jsonObject.getString("data"), IndexInfo.class);
                        if (indexInfo != null) {
                            // 设置黄金
                            UserUtil.setCoin(mContext, indexInfo.getCoins_total());
                            refreshView();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == INDEX_FAILED) {
            } else if (msg.what == REPORT_SUCCESS) {
                String response = msg.getData().getString("response");
                try {
                    JSONObject responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    // Only code 0 marks the report as sent; any other code leaves the flag false
                    // so the next resume reports again.
                    if (code == 0) {
                        // 设置已经上报
                        UserUtil.setReport(mContext, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == REPORT_FAILED) {
                // On failure the raw response string is shown as the toast text.
                String response = msg.getData().getString("response");
                showToast(response);
            }
        }
    }
}
