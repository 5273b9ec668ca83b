/*
 * Shows a message in a dialog styled by AlertDialogTheme and built from dialog_message, with an OK
 * button and an optional cancel button. Each constructor inflates the layout and binds the message
 * view and both buttons first, and every setter relies on those fields. Callers either pass text
 * and listeners to a full constructor, or build a bare dialog and fill it through the setters.
 */
package com.bratavik.hyr.ndriver.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;

public class MessageDialog extends Dialog {
	private TextView mTvMessage;
	private Button btnOk;
	private Button btnCancel;

	/**
	 * Only inflates the layout and binds the views. Text, listeners and the cancel button's
	 * visibility stay as the layout gives them until the setters are called.
	 */
	public MessageDialog(Context context, boolean cancelable) {
		super(context, R.style.AlertDialogTheme);
		setContentView(R.layout.dialog_message);
		mTvMessage = (TextView) findViewById(R.id.tv_message);
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
	}

	/**
	 * @param cancelable
	 *            若为false,取消按钮隐藏,cancelText和cancelListener不用设置，若为true，所有的都需要设置
	 */
	public MessageDialog(Context context, String message, boolean cancelable,String okText,
			View.OnClickListener okListener,String cancelText,
			View.OnClickListener cancelListener) {
		super(context, R.style.AlertDialogTheme);
		setContentView(R.layout.dialog_message);
		mTvMessage = (TextView) findViewById(R.id.tv_message);
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		
		// With cancelable false the cancel button is GONE and takes no space, and cancelText and
		// cancelListener are ignored. With true, both are applied exactly as passed.
		if(cancelable){
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(cancelText);
			btnCancel.setOnClickListener(cancelListener);
		}else{
			btnCancel.setVisibility(View.GONE);
		}
		
		btnOk.setText(okText);
		btnOk.setOnClickListener(okListener);

		mTvMessage.setText(message);
	}

	/**
	 * Same as the String version, except okId is taken as a string resource id.
	 */
	public MessageDialog(Context context, String message, boolean cancelable,int okId,
			View.OnClickListener okListener,String cancelText,
			View.OnClickListener cancelListener) {
		super(context, R.style.AlertDialogTheme);
		setContentView(R.layout.dialog_message);
		mTvMessage = (TextView) findViewById(R.id.tv_message);
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		
		if(cancelable){
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(cancelText);
			btnCancel.setOnClickListener(cancelListener);
		}else{
			btnCancel.setVisibility(View.GONE);
		}
		
		// okId goes to the int overload of setText, so it must name an existing string resource,
		// or the lookup throws.
		btnOk.setText(okId);
		btnOk.setOnClickListener(okListener);

		mTvMessage.setText(message);
	}

	public void setOkText(String okText) {
		btnOk.setText(okText);
	}

	public void setOkText(int okId) {
		btnOk.setText(okId);
	}
	/**
	 * Expects a View visibility constant such as View.VISIBLE, View.INVISIBLE or View.GONE.
	 */
	public void setOkVisibility(int visibility){
		btnOk.setVisibility(visibility);
	}
	public void setOkListener(View.OnClickListener listener){
		btnOk.setOnClickListener(listener);
	}

	public void setCancelText(String cancelText) {
		btnCancel.setText(cancelText);
	}

	public void setCancelText(int cancelId) {
		btnCancel.setText(cancelId);
	}
	public void setCancelListener(View.OnClickListener listener){
		btnCancel.setOnClickListener(listener);
	}
	public void setCancelVisibility(int visibility){
		btnCancel.setVisibility(visibility);
	}

	public void setMsg(String msg){
		mTvMessage.setText(msg);
	}
}
