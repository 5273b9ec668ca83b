/*
 * Shows an upgrade prompt from the dialog_upgrade layout, with a title, a message, a progress bar
 * and two buttons. Both constructors bind the views, set the button captions and stop taps outside
 * the dialog from closing it. The full constructor also fills in the title, message and listeners,
 * and picks the captions by whether the upgrade is forced. During a download, setProgress reveals
 * and updates the bar, while dispatchKeyEvent swallows the back key, so only the buttons'
 * listeners can end the dialog.
 */
package com.bratavik.hyr.ndriver.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;

public class UpgradeDialog extends Dialog {
    private TextView mTvTitle;
    private TextView mTvMessage;
    private ProgressBar mPb;
    private Button btnOk;
    private Button btnCancel;

    /**
     * Bare form with the non-forced captions ("upgrade now" / "not now") and no listeners. Clicks
     * do nothing until setOkListener and setCancelListener are called.
     */
    public UpgradeDialog(Context context) {
        super(context, R.style.AlertDialogTheme);
        setContentView(R.layout.dialog_upgrade);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvMessage = (TextView) findViewById(R.id.tv_message);
        mPb = (ProgressBar) findViewById(R.id.pb);
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setText("立即升级");
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setText("暂不升级");
        setCanceledOnTouchOutside(false);
    }

    /**
     * @param isForce 是否是强制升级
     */
    public UpgradeDialog(Context context, String title, String message, boolean isForce, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(context, R.style.AlertDialogTheme);
        setContentView(R.layout.dialog_upgrade);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText(title);
        mTvMessage = (TextView) findViewById(R.id.tv_message);
        mTvMessage.setText(message);
        mPb = (ProgressBar) findViewById(R.id.pb);
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(okListener);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(cancelListener);

        // A forced upgrade only relabels the buttons ("force upgrade" / "exit app"). Whatever
        // quitting means is up to cancelListener, which is attached the same way in both cases.
        if (isForce) {
            btnOk.setText("强制升级");
            btnCancel.setText("退出应用");
        } else {
            btnOk.setText("立即升级");
            btnCancel.setText("暂不升级");
        }
        setCanceledOnTouchOutside(false);
    }

    /**
     * This overloads Dialog.setTitle(CharSequence) and does not override it. Only a call whose
     * argument is statically a String reaches mTvTitle; a CharSequence argument goes to the window
     * title instead.
     */
    public void setTitle(String title) {
        mTvTitle.setText(title);
    }
    /**
     * Resource-id counterpart of setTitle(String); titleId must name a string resource.
     */
    public void setmTvTitle(int titleId) {
        mTvTitle.setText(titleId);
    }

    public void setOkText(String okText) {
        btnOk.setText(okText);
    }
    public void setOkText(int okId) {
        btnOk.setText(okId);
    }
    public void setOkVisibility(int visibility) {
        btnOk.setVisibility(visibility);
    }
    public void setOkListener(View.OnClickListener listener) {
        btnOk.setOnClickListener(listener);
    }

    public void setCancelText(String cancelText) {
        btnCancel.setText(cancelText);
    }

    public void setCancelText(int cancelId) {
        btnCancel.setText(cancelId);
    }

    public void setCancelListener(View.OnClickListener listener) {
        btnCancel.setOnClickListener(listener);
    }
    public void setCancelVisibility(int visibility) {
        btnCancel.setVisibility(visibility);
    }

    public void setMsg(String msg){
        mTvMessage.setText(msg);
    }
    public void setMsg(int msgId) {
        mTvMessage.setText(msgId);
    }
    /**
     * The bar is revealed lazily. While it is hidden, isShown is false, so the first update makes
     * it VISIBLE. The value is measured against the bar's max from the layout, which this class
     * never changes.
     */
    public void setProgress(int progress) {
        if (!mPb.isShown()) {
            mPb.setVisibility(View.VISIBLE);
        }
        mPb.setProgress(progress);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        //禁用 返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

}
