/*
 * Sends the phone numbers the user typed to the recommend-contact endpoint. The inherited
 * requestHttp runs the call and delivers the result to mHandler as INVITE_SUCCESS or
 * INVITE_FAILED. The handler shows the server's message or the error text as a toast. The input is
 * cleared only when the server returns code 0.
 */
package com.bratavik.hyr.ndriver.setting.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.common.constant.Urls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 推荐给好友：把输入的手机号码（逗号分隔）发给服务器
 */
public class InviteActivity extends BaseActivity {
    /**
     * These what codes are passed to requestHttp and matched again in handleMessage.
     */
    private static final int INVITE_SUCCESS = 0;
    private static final int INVITE_FAILED = 1;

    private LinearLayout llPre;
    private TextView tvCurr;
    private EditText etPhones;
    private TextView tvSubmit;

    /**
     * Created on the main thread, so results are handled there and can change views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both outcomes put their text under "response"; on failure it is shown as it is.
            String response = msg.getData().getString("response");
            if (msg.what == INVITE_SUCCESS) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only code 0 clears the input; the server message is shown in either case.
                    if (jsonObject.getInt("code") == 0) {
                        etPhones.setText("");
                    }
                    showToast(jsonObject.getString("message"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == INVITE_FAILED) {
                showToast(response);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        getWindow().setBackgroundDrawable(null);
        // Registered before initView, so the handler is in place before the submit button can send
        // a request.
        setHandler(mHandler);
        initView();
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText("推荐给好友");

        etPhones = (EditText) findViewById(R.id.et_invite_phone);
        tvSubmit = (TextView) findViewById(R.id.tv_invite_submit);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invite();
            }
        });
    }

    private void invite() {
        // 中文逗号、空格、换行都当作分隔符
        String phones = etPhones.getText().toString().trim().replaceAll("[，,\\s]+", ",");
        // Only an empty result is rejected here; what is sent is the normalized string.
        if (isEmpty(phones)) {
            showToast("请输入好友的手机号码");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("phones", phones);
        requestHttp(Urls.METHOD_RECOMMEND_CONTACT, params, false, null, INVITE_SUCCESS, INVITE_FAILED);
    }
}
