/*
 * Hosts a lottery page in a WebView and links it to native code in both directions. The page calls
 * methods on the object registered as "control", and native code replies by loading javascript:
 * URLs that call the page's show and showList functions. Each finished page load requests the
 * lucky list. A raffle call from the page checks login and sends a request; on success it stores
 * coins_total and passes the raw response to the page. HTTP results and coin refreshes arrive as
 * Handler messages keyed by the five what constants, and the title bar shows the stored coin
 * count.
 */
package com.bratavik.hyr.ndriver.main.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.login.LoginActivity;
import com.bratavik.hyr.ndriver.setting.activity.MoneyActivity;
import com.bratavik.hyr.ndriver.setting.activity.ProfileActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebActivity extends BaseActivity {
    private WebView webView;

    private ProgressBar pb;

    private LinearLayout llPre;

    private LinearLayout llNext;

    private TextView tvCurr;

    private TextView tvNext;

    /**
     * Message what codes: the two success/failure pairs are handed to requestHttp, and
     * REFRESH_COIN is posted by the JS bridge. handleMessage tests them in one if/else chain, so
     * the values must stay distinct.
     */
    private static final int LUCK_TABLE_SUCCESS = 0;

    private static final int LUCK_TABLE_FAILED = 1;

    private static final int LUCK_LIST_SUCCESS = 2;

    private static final int LUCK_LIST_FAILED = 3;

    private static final int REFRESH_COIN = 4;

    private static final String LOTTERY_URL = "https://raffle-test.example/raffle/lottery.html";

    /**
     * Each branch reads its payload from the "response" string in the message Bundle. For the
     * success codes the body must be JSON with an integer code: 0 means success, and any other
     * value toasts the message field. Malformed JSON or missing keys are only printed, so the user
     * sees nothing.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == LUCK_TABLE_SUCCESS) {
                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // Stores the new total before handing the response to the page; the title
                        // text itself is only refreshed on REFRESH_COIN.
                        UserUtil.setCoin(mContext, data.getString("coins_total"));
                        show(response);
                    } else {
                        showToast(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == LUCK_TABLE_FAILED) {
                String response = msg.getData().getString("response");
                showToast(response);
            } else if (msg.what == LUCK_LIST_SUCCESS) {
                String response = msg.getData().getString("response");
                try {
                    JSONObject responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    if (code == 0) {
                        showList(response);
                    } else {
                        showToast(responseJson.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (msg.what == LUCK_LIST_FAILED) {
                String response = msg.getData().getString("response");
                showToast(response);
            } else if (msg.what == REFRESH_COIN) {
                tvNext.setText(UserUtil.getCoin(mContext));
                getLuckyList();
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Removes the window background so only the layout paints behind the content.
        getWindow().setBackgroundDrawable(null);
        // Registers mHandler with the base class before initView starts the page load and its
        // requests.
        setHandler(mHandler);
        initView();
    }

    private void initView() {
        llPre = (LinearLayout)findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView)findViewById(R.id.tv_title_curr);
        tvCurr.setText("幸运大转盘");
        tvNext = (TextView)findViewById(R.id.tv_title_next);
        tvNext.setText(UserUtil.getCoin(mContext));
        Drawable drawable = getResources().getDrawable(R.drawable.icon_coin);
        // setCompoundDrawables draws with the drawable's own bounds, so without this the coin icon
        // would have zero size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tvNext.setCompoundDrawablePadding(5);
        tvNext.setCompoundDrawables(drawable, null, null, null);
        tvNext.setVisibility(View.VISIBLE);
        llNext = (LinearLayout)findViewById(R.id.ll_title_next);
        llNext.setVisibility(View.VISIBLE);
        // Logged-in users open MoneyActivity; others get a toast and LoginActivity. CLEAR_TOP
        // reuses an instance already in the task and removes the activities above it.
        llNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (UserUtil.isLogin(mContext)) {
                    Intent intent = new Intent(mContext, MoneyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    showToast("请先注册登录");
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
        pb = (ProgressBar)findViewById(R.id.pb);
        webView = (WebView)findViewById(R.id.wv);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The page is always fetched from the network, never from cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript must be enabled both for the page and for this bridge; page script reaches
        // JsInteration under the name control.
        webView.addJavascriptInterface(new JsInteration(), "control");
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setDownloadListener(new MyDownloadListener());
        // onPageFinished then triggers the first list request.
        webView.loadUrl(LOTTERY_URL);
    }

    /**
     * Called from page script. WebView runs these methods on a background thread, not the UI
     * thread, which is why refreshCoin posts to mHandler instead of touching views.
     */
    public class JsInteration {

        @JavascriptInterface
        public void toRaffle() {
            raffle();
        }

        @JavascriptInterface
        public void toCheck() {
            Intent intent = new Intent(mContext, ProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        @JavascriptInterface
        public void baiduSpeak(String message) {
            speak(message);
        }

        @JavascriptInterface
        public void refreshCoin(String num) {
            UserUtil.setCoin(mContext, num);
            mHandler.sendEmptyMessage(REFRESH_COIN);
        }
    }

    /**
     * Logged-out users are sent to login and no request is made. Otherwise a timestamped request
     * goes out, and its reply comes back as LUCK_TABLE_SUCCESS or LUCK_TABLE_FAILED.
     */
    private void raffle() {
        if (!UserUtil.isLogin(mContext)) {
            Intent intent = new Intent(WebActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Map<String,String> params =  new HashMap<String, String>();
            params.put("requestTime", TimeUtils.getTime());
            requestHttp(Urls.METHOD_LUCKY_TABLE, params, false, null, LUCK_TABLE_SUCCESS, LUCK_TABLE_FAILED);
        }
    }

    private void show(String response) {
        // pass the response as a properly escaped JS string literal
        String call = "javascript:show(" + JSONObject.quote(response) + ")";
        webView.loadUrl(call);
    }

    private void getLuckyList() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("requestTime", TimeUtils.getTime());
        // The third requestHttp argument is true only while logged out, so the list is fetched in
        // either state.
        boolean beforeLogin = false;
        if (!UserUtil.isLogin(mContext)) {
            beforeLogin = true;
        }
        requestHttp(Urls.METHOD_LUCKY_LIST, params, beforeLogin, null, LUCK_LIST_SUCCESS, LUCK_LIST_FAILED);
    }

    private void showList(String response) {
        // As in show, quote wraps the body in double quotes and escapes quotes and newlines, so
        // the page gets the whole response as one string argument.
        String call = "javascript:showList(" + JSONObject.quote(response) + ")";
        webView.loadUrl(call);
    }

    class MyWebViewClient extends WebViewClient {

        /**
         * Always returns true, so WebView never follows a link by itself. https links on the
         * lottery host are reloaded here, and anything else goes to an external app via
         * ACTION_VIEW. If no app handles the link, the exception is printed and the tap does
         * nothing.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isLotteryHost(url)) {
                view.loadUrl(url);
                return true;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Compares the host only, ignoring case and path, and requires https. For example, the
         * same host over http returns false and leaves the app; a null URL or one without a host
         * also returns false.
         */
        private boolean isLotteryHost(String url) {
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String scheme = uri.getScheme();
            Uri base = Uri.parse(LOTTERY_URL);
            return host != null && host.equalsIgnoreCase(base.getHost())
                && "https".equalsIgnoreCase(scheme);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished load, so each navigation within the site fetches the list
            // again.
            pb.setVisibility(View.GONE);
            getLuckyList();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // An error only hides the progress bar; no list request follows.
            pb.setVisibility(View.GONE);
        }
    }

    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

    class MyDownloadListener implements DownloadListener {

        /**
         * Empty body: downloads started from the page are ignored.
         */
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        }
    }
    
    /**
     * Back steps through the WebView history first and is consumed; with no history, the default
     * key handling runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isExit = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();// goBack()表示返回WebView的上一页面  
            isExit = true;
        }
        else{
            isExit = super.onKeyDown(keyCode, event);
        }
        return isExit;
    }
}
