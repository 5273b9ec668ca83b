/*
 * Shows the driver's profile screen: the name, the company and the coin count from stored user
 * data, plus entry points to coins, city, invite, help, about and a support call. initView binds
 * the views once in onCreate. setView reloads the user from UserUtil on each resume, so the user
 * field always reflects the latest stored login. Tapping the profile block either opens login or
 * sends a status request, and tapping exit sends a logout report when a network and a location are
 * both available. Both requests are answered through mHandler, which routes by message code to the
 * verification screens or back to login.
 */
package com.bratavik.hyr.ndriver.setting.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.base.HyrApplication;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.login.LoginActivity;
import com.bratavik.hyr.ndriver.login.VerifyActivity;
import com.bratavik.hyr.ndriver.login.VerifyWaitActivity;
import com.bratavik.hyr.ndriver.main.entity.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    private LinearLayout llPre;
    private TextView tvCurr;
    private LinearLayout llLogin;
    private LinearLayout llExit;

    private TextView tvName;
    private TextView tvCompany;
    private LinearLayout llLoginTip;

    /**
     * Message codes passed to requestHttp and matched in mHandler; the two status codes answer
     * checkStatus and the two exit codes answer exit.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_FAILED = 1;
    private static final int EXIT_SUCCESS = 2;
    private static final int EXIT_FAILED = 3;

    /**
     * Set in setView on each resume; null, or a user without a token, means nobody is logged in,
     * and the click handlers check for that before using it.
     */
    private User user = null;

    /**
     * A Handler built without a Looper binds to the looper of the thread that creates it, here the
     * activity's main thread, so handleMessage can update views and start activities.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == STATUS_SUCCESS) {
                // The reply body is read from the message bundle under the key response.
                String response = msg.getData().getString("response");
                try {
                    JSONObject responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    // Only a code of 0 leads to navigation; any other code shows the server's
                    // message text instead.
                    if (code == 0) {
                        int status = responseJson.getJSONObject("data").getInt("status");
                        // user is non-null here because checkStatus is only reached from the
                        // profile click after a logged-in user was found; a changed status is
                        // written both to the object and to stored data so later reads agree.
                        if (status != user.getProduct().getStatus()) {
                            user.getProduct().setStatus(status);
                            UserUtil.setStatus(mContext, status);
                        }
                        // CLEAR_TOP reuses the target if it is already in the back stack and
                        // finishes the activities above it. For example, status 2 opens
                        // VerifyWaitActivity, 3 opens ProfileDetailActivity, and 1 or 4 open
                        // VerifyActivity.
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (status == 1) {
                            intent.setClass(mContext, VerifyActivity.class);
                        } else if (status == 2) {
                            intent.setClass(mContext, VerifyWaitActivity.class);
                        } else if (status == 3) {
                            intent.setClass(mContext, ProfileDetailActivity.class);
                        } else if (status == 4) {
                            intent.setClass(mContext, VerifyActivity.class);
                        }
                        startActivity(intent);
                    } else {
                        showToast(responseJson.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == STATUS_FAILED) {
                // On failure the response string is shown to the user as it is.
                String response = msg.getData().getString("response");
                showToast(response);
            } else if (msg.what == EXIT_SUCCESS) {
                String response = msg.getData().getString("response");
                // Every outcome of the logout report, including a body that cannot be parsed, ends
                // in exit2Login.
                try {
                    JSONObject responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    if (code == 0) {
                        exit2Login();
                    } else {
                        exit2Login();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    exit2Login();
                }
            } else if (msg.what == EXIT_FAILED) {
                // A failed logout request still leaves the app.
                exit2Login();
            } else {
                // Any other message code shows a fixed toast.
                showToast("哈哈，在下载啊。。。");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Clearing the window background removes a layer that would be drawn beneath the layout's
        // own background.
        getWindow().setBackgroundDrawable(null);

        // The handler is registered before initView wires up the clicks that lead to requestHttp.
        setHandler(mHandler);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setView runs on every resume, so coming back from login or another screen shows the
        // current user and coin count.
        setView();
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.profile_title);

        tvName = (TextView) findViewById(R.id.tv_profile_name);
        tvCompany = (TextView) findViewById(R.id.tv_profile_company);
        llLoginTip = (LinearLayout) findViewById(R.id.ll_login_tip);
        llLogin = (LinearLayout) findViewById(R.id.ll_profile_info);
        llLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing id or token counts as logged out and opens login; otherwise the server
                // is asked for the verification status.
                if (user == null || isEmpty(user.getId()) || isEmpty(user.getToken())) {
                    Intent loginIntent = new Intent(mContext, LoginActivity.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(loginIntent);
                } else {
                    checkStatus();
                }
            }
        });

        TextView money = (TextView) findViewById(R.id.tv_profile_money_num);
        // The coin count is set here and refreshed in setView on every resume.
        money.setText(UserUtil.getCoin(this));

        llExit = (LinearLayout) findViewById(R.id.ll_profile_exit);
        llExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }

    public void setView() {
        // The user loaded here is the one that the click handlers and mHandler read later.
        user = UserUtil.getUser(this);
        ((TextView) findViewById(R.id.tv_profile_money_num)).setText(UserUtil.getCoin(this));
        // The company view is made visible first because an earlier pass may have hidden it, and
        // the logged-out branch needs it shown.
        tvCompany.setVisibility(View.VISIBLE);
        // Only the token decides the logged-in layout, while the profile click also requires an
        // id.
        if (user != null && !isEmpty(user.getToken())) {
            llLoginTip.setVisibility(View.GONE);
            llExit.setVisibility(View.VISIBLE);
            tvName.setText(user.getRealname());
            if (isEmpty(user.getBelong_company())) {
                tvCompany.setVisibility(View.GONE);
            } else {
                tvCompany.setText(user.getBelong_company());
                tvCompany.setTextColor(getResColor(R.color.gray_dark));
            }
        } else {
            tvName.setText("点此登录");
            tvCompany.setText("赢积分/抢生意的神器!");
            tvCompany.setTextColor(getResColor(R.color.red));
            llLoginTip.setVisibility(View.VISIBLE);
            llExit.setVisibility(View.GONE);
        }
    }

    /**
     * 检查用户认证信息
     */
    private void checkStatus() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "");
        // The reply reaches mHandler as STATUS_SUCCESS or STATUS_FAILED.
        requestHttp(Urls.METHOD_USER_STATUS, params, false, null, STATUS_SUCCESS, STATUS_FAILED);
    }

    /**
     * 退出
     */
    private void exit() {
        // Without a network or a current location the logout report is skipped and the local
        // logout happens at once.
        BDLocation location = HyrApplication.hyrApp.getCurrLocation();
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext) && location != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("clienttype", "citydriver");
            // Coordinates are sent as decimal strings by string concatenation; for example, a
            // latitude of 31.2 becomes "31.2".
            params.put("lat", "" + location.getLatitude());
            params.put("lng", "" + location.getLongitude());
            params.put("status", "0");
            params.put("versionCode", "22");
            requestHttp(Urls.METHOD_LOGIN_REPORT, params, false, null, EXIT_SUCCESS, EXIT_FAILED);
        } else {
            exit2Login();
        }
    }

    private void exit2Login() {
        // HyrApplication.exit runs and push work is stopped before the login screen starts.
        HyrApplication.hyrApp.exit();
        PushManager.stopWork(mContext);
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // LoginActivity receives an int extra named status with the value 1.
        intent.putExtra("status", 1);
        startActivity(intent);
    }

    /**
     * 跳转到金币
     */
    public void toMoneyActivity(View v) {
        if (user == null || isEmpty(user.getToken())) {
            showToast("请先注册登录");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MoneyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * 跳转到城市
     */
    public void toCityActivity(View v) {
        // Same token check as toMoneyActivity, except that a logged-in user is sent to
        // CityActivity.
        if (user == null || isEmpty(user.getToken())) {
            showToast("请先注册登录");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, CityActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * 跳转到邀请分享
     */
    public void toShareActivity(View v) {
        // Opens without any login check.
        Intent intent = new Intent(mContext, InviteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 跳转到使用帮助
     */
    public void toHelpActivity(View v) {
        Intent intent = new Intent(mContext, HelpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // HelpActivity receives the page title and the page address as extras.
        intent.putExtra("title", "使用帮助");
        intent.putExtra("url", "http://test.portal.example/" + "" + "cityfaq.html");
        startActivity(intent);
    }

    /**
     * 跳转到关于
     */
    public void toAboutActivity(View v) {
        Intent intent = new Intent(mContext, AboutActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 联系客服
     */
    public void toCall(View v) {
        // ACTION_CALL starts the call directly instead of opening the dialer, which requires the
        // CALL_PHONE permission; the number comes from a string resource.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel://"
                + getString(R.string.profile_item_contact_phone))));
    }
}
