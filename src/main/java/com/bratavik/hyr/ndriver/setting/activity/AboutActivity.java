/*
 * Shows the about screen: a visible back button, the about title, the app name followed by a fixed
 * version text, and a check-for-update row. onCreate sets the layout before initView, because
 * every findViewById lookup needs the inflated views. Tapping the row starts a version check
 * through UpgradeHelper unless ToastUtil.isFastClick() reports a rapid repeat tap.
 */
package com.bratavik.hyr.ndriver.setting.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.common.utility.ToastUtil;
import com.bratavik.hyr.ndriver.common.utility.UpgradeHelper;

/**
 * 设置-关于界面
 */
public class AboutActivity extends BaseActivity {

    // 布局控件
    private TextView tvVersion;
    private TextView tvCurr;
    private LinearLayout llPre;
    private LinearLayout llCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Clears the window background so that only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // 返回按钮
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        // 标题栏
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.profile_item_about);

        // 版本号
        tvVersion = (TextView) findViewById(R.id.tv_version);
        // The version text is joined directly after the app name, with no separator.
        tvVersion.setText(getString(R.string.app_name) + "1.0.22");

        // 检查更新
        llCheck = (LinearLayout) findViewById(R.id.ll_check);
        llCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ToastUtil.isFastClick()) {
                    new UpgradeHelper(mContext, false, null).checkVersion();
                }
            }
        });
    }


}
