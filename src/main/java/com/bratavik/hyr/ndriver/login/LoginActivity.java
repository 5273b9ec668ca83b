/*
 * Runs the phone-number and SMS-code sign-in screen. Asking for a code checks the agreement toggle
 * and the number format, then locks the phone field, delete icon and agreement toggle, starts a
 * 60-second countdown and registers an SMS content observer before sending the request. The
 * observer posts CAPTCHA_MSG to MyHandler, which copies four characters of the SMS into the code
 * field. Login and code responses come back to MyHandler under the four result codes. Those
 * handlers cache the user and choose the next screen, or call resetCount to unlock the inputs. The
 * countdown and the observer are shared state, ended by TimeCount.onFinish or onDestroy.
 */
package com.bratavik.hyr.ndriver.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.sms.MessageConstant;
import com.bratavik.hyr.ndriver.common.sms.MessageItem;
import com.bratavik.hyr.ndriver.common.sms.SMSObserver;
import com.bratavik.hyr.ndriver.common.utility.PrefUtil;
import com.bratavik.hyr.ndriver.common.utility.PushUtil;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;
import com.bratavik.hyr.ndriver.main.entity.User;
import com.bratavik.hyr.ndriver.setting.activity.HelpActivity;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	/**
	 * Message codes given to requestHttp for each call and switched on in MyHandler, so each value
	 * must stay distinct from the others and from CAPTCHA_MSG.
	 */
	private final static int CAPTCHA_SUCCESS = 0;
	private final static int CAPTCHA_FAILED = 1;
	private final static int LOGIN_SUCCESS = 2;
	private final static int LOGIN_FAILED = 3;

	/**
	 * Posted by SMSObserver with the captcha SMS; the handler fills the code field from its body.
	 */
	private final static int CAPTCHA_MSG = 5;

	private Context mContext;
	private LinearLayout llPre;// 回退
	private TextView tvCurr;// 标题

	private ImageView ivAgreement;// 同意协议
	private TextView tvAgreement;// 用户协议内容

	private EditText etPhone;// 手机号码
	private ImageView ivDel;// 输入框删除
	private EditText etCode;// 验证码
	private TextView tvCode;// 获取验证码
	private TextView tvVoice;// 语音验证
	private TextView tvNext;// 下一步

	/**
	 * Replaced by each startCount call and null until the first code request, which is why both
	 * onDestroy and resetCount check it.
	 */
	private TimeCount mTimeCount = null;
	private MyHandler mHandler = new MyHandler();
	/**
	 * Non-null only while registered. Every unregister sets it back to null so that the next
	 * startCount registers a fresh observer.
	 */
	private SMSObserver mSmsObserver;
	/**
	 * Starts true. Both the code button and the login button refuse to act while it is false.
	 */
	private boolean isAgree = true;

	/**
	 * 登录过程
	 * 
	 * 获取手机号，然后点击“获取验证码”按钮获取验证码，暂定60秒刷新，验证码固定4位数字； 获取验证码成功后，手机号框和“获取验证码”按钮失效，60秒后恢复；
	 * 点击“注册/登录”按钮，完成注册和登录。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getWindow().setBackgroundDrawable(null);

		mContext = this;
		// Set before initView, so the handler is already in place when any listener can start a
		// request.
		setHandler(mHandler);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A countdown still running when the screen closes stops here, with the SMS watch it
		// would have ended.
		if (mTimeCount != null) {
			mTimeCount.cancel();
		}
		if (mSmsObserver != null) {
			getContentResolver().unregisterContentObserver(mSmsObserver);
			mSmsObserver = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch anywhere, including taps on the input fields, calls hideInputSoft before the
		// event is dispatched as usual.
		hideInputSoft();
		return super.dispatchTouchEvent(ev);
	}

	private void initView() {
		llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
		llPre.setVisibility(View.VISIBLE);
		llPre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "status" extra defaults to 0. Only a value of 1 reopens MainActivity with
				// CLEAR_TOP before this screen closes.
				if (getIntent().getIntExtra("status", 0) == 1) {
					Intent intent = new Intent(mContext, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				finish();
			}
		});

		tvCurr = (TextView) findViewById(R.id.tv_title_curr);
		tvCurr.setText(R.string.login_title);

		ivAgreement = (ImageView) findViewById(R.id.iv_login_agreement);
		ivAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips isAgree and switches the checkbox image and the agreement text
				// background to match.
				if (isAgree) {
					isAgree = false;
					ivAgreement.setImageResource(R.drawable.checkbox_normal);
					tvAgreement.setBackgroundColor(getResColor(R.color.gray_light));
				} else {
					isAgree = true;
					ivAgreement.setImageResource(R.drawable.checkbox_select);
					tvAgreement.setBackgroundColor(getResColor(R.color.green));
				}
			}
		});
		// Assigned after the toggle's listener is created. That works because the listener reads
		// tvAgreement only on a click, after initView has finished.
		tvAgreement = (TextView) findViewById(R.id.tv_login_agreement);
		tvAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, HelpActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("title", "用户协议");
				intent.putExtra("url", "http://app.example/agreement.html");
				startActivity(intent);
			}
		});

		etPhone = (EditText) findViewById(R.id.et_login_phone);// 手机号
		etPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The login button is enabled only while both fields hold text, so each watcher
				// checks the other field. The watcher reads etCode and tvNext, which are assigned
				// later in initView, but it runs only on text changes, after setup.
				if (s.length() > 0) {
					ivDel.setVisibility(View.VISIBLE);
					if (!isEmpty(etCode.getText().toString())) {
						tvNext.setEnabled(true);
					}
				} else {
					ivDel.setVisibility(View.GONE);
					tvNext.setEnabled(false);
				}

			}
		});
		ivDel = (ImageView) findViewById(R.id.iv_login_del);// 清除手机码
		ivDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text triggers the watcher above, which hides this icon and disables
				// the login button.
				etPhone.setText("");
			}
		});
		etCode = (EditText) findViewById(R.id.et_login_code);// 验证码编辑框
		etCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					if (!isEmpty(etPhone.getText().toString())) {
						tvNext.setEnabled(true);
					}
				} else {
					tvNext.setEnabled(false);
				}
			}
		});

		tvCode = (TextView) findViewById(R.id.tv_login_code);// 验证码
		tvCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isAgree) {
					showLong("请先同意用户协议");
					return;
				}
				String phoneNumber = etPhone.getText().toString().trim();
				// The format is checked before the network, so an invalid number shows its own tip
				// even when offline.
				if (phoneNumValid(phoneNumber)) {// 判断手机号
					if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {// 判断网络
						captchaCreate(phoneNumber);
					} else {
						showToast(R.string.tip_no_net);
					}
				} else {
					showToast(R.string.login_phone_number_invalid_tip);
				}
			}
		});
		tvVoice = (TextView) findViewById(R.id.tv_login_voice);// 语音验证
		tvVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToast("功能完善中，敬请期待！");
			}
		});
		tvNext = (TextView) findViewById(R.id.tv_login_next);// 下一步
		tvNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isAgree) {
					showLong("请先同意用户协议");
					return;
				}
				String phoneNumber = etPhone.getText().toString().trim();
				String authCode = etCode.getText().toString().trim();
				if (isEmpty(phoneNumber) || isEmpty(authCode)) {
					showToast(R.string.login_info_empty);
				} else {
					if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {// 判断网络
						// Login is by phone and code only. Username and password go as empty
						// strings, with mode "3".
						userLogin("", "", phoneNumber, authCode, "3");
					} else {
						showToast(R.string.tip_no_net);
					}
				}
			}
		});
	}

	/**
	 * 验证码创建接口<br/>
	 * 长度为4位<br/>
	 * 校验入参:手机号(phone),验证码长度(length)
	 */
	private void captchaCreate(String phone) {
		// The inputs lock and the countdown starts before the request is sent. A failure or a
		// non-zero response code undoes this through resetCount in MyHandler.
		startCount();
		Map<String, String> params = new HashMap<>();
		params.put("phone", phone);
		// Asks for four characters, the same count that fillCode cuts from the SMS.
		params.put("length", "4");
		requestHttp(Urls.METHOD_CAPTCHA_CREATE, params, true, null, CAPTCHA_SUCCESS, CAPTCHA_FAILED);
	}

	/**
	 * 用户登录
	 * 
	 * @param phone
	 * @param captcha
	 */
	private void userLogin(String username, String password, String phone, String captcha, String mode) {
		Map<String, String> params = new HashMap<>();
		params.put("username", username);
		params.put("password", password);
		params.put("phone", phone);
		params.put("captcha", captcha);
		params.put("mode", mode);
		params.put("versionCode","22");
		requestHttp(Urls.METHOD_USER_LOGIN, params, true, null, LOGIN_SUCCESS, LOGIN_FAILED);
	}

	/**
	 * 抓住验证码
	 */
	private void fillCode(String body) {
		// An SMS that lacks either marker string is ignored without any message.
		if (body.contains(getString(R.string.sms_body_contain_authcode))
				&& body.contains(getString(R.string.sms_body_contain_company))) {
			try {
				// The code is the text between the first and second colons, cut to four
				// characters. For example, "…:4821, valid for…" gives "4821". A body with no
				// colon, or fewer than four characters after it, throws, and the format-error
				// toast is shown instead.
				String code = body.split(":")[1].substring(0, 4);// 取出验证码 前四位
				etCode.setText(code);// 赋值到输入框中
			} catch (Exception e) {
				e.printStackTrace();
				showToast(R.string.sms_body_format_error);
			}
		}
	}

	/**
	 * 开始计时
	 */
	private void startCount() {
		tvCode.setEnabled(false);// 灰色
		etPhone.setEnabled(false);
		ivDel.setEnabled(false);
		ivAgreement.setEnabled(false);

		// 60,000 ms total with a tick every 1,000 ms. onTick shows the seconds left, and onFinish
		// unlocks the inputs.
		mTimeCount = new TimeCount(60 * 1000, 1000);
		mTimeCount.start();
		// The observer is registered once and reused by repeated requests, and it also watches
		// descendant URIs (notifyForDescendants is true).
		if (mSmsObserver == null) {
			mSmsObserver = new SMSObserver(mContext, getContentResolver(), mHandler);
			getContentResolver().registerContentObserver(MessageConstant.CONTENT_URI, true, mSmsObserver);
		}
	}

	/**
	 * 重置计时
	 */
	private void resetCount() {
		// Unlocks the inputs and restores the first-time label. It leaves the SMS observer
		// registered and does not change the voice option's visibility.
		if (mTimeCount != null) {
			mTimeCount.cancel();
		}

		ivDel.setEnabled(true);
		ivAgreement.setEnabled(true);
		etPhone.setEnabled(true);
		tvCode.setEnabled(true);
		tvCode.setText(R.string.login_get_auth_code);
	}

	/**
	 * 判断手机号合法性<br/>
	 * ^1[34578]{1}[0-9]{9}$
	 * 
	 * @param number
	 * @return
	 */
	private boolean phoneNumValid(String number) {
		boolean isValid = false;
		if (!TextUtils.isEmpty(number)) {
			// Requires exactly 11 digits, starting with 1 and then one of 3, 4, 5, 7 or 8. For
			// example, "13800000000" passes, while "12800000000" and the 12-digit "138000000001"
			// fail.
			String pattern = "^1[34578]{1}[0-9]{9}$";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(number);
			isValid = m.matches();
		}
		return isValid;
	}

	/**
	 * 判断是不是当日第一次登录<br/>
	 * 1.获得当前日期和最后登录日期<br/>
	 * 2.对比得出是否是当日第一次登录<br/>
	 * 3.记录本次登录时间
	 */
	private void isFirstLogin() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String lastLogin = UserUtil.getLoginTime(this);
			// Parsing with "yyyy-MM-dd" and formatting again keeps only the leading date, so two
			// times on the same day give equal strings.
			String currLogin = sdf.format(sdf.parse(TimeUtils.getTime()));
			if (!isEmpty(lastLogin)) {
				@SuppressWarnings("unused")
				boolean isFirst = !currLogin.equals(sdf.format(sdf.parse(lastLogin)));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			// The login time is recorded in finally, so it is saved even when a date fails to
			// parse.
			UserUtil.setLoginTime(this);
		}
	}

	/**
	 * 设置一个倒计时
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Stops the SMS watch, then unlocks every input that startCount disabled and labels the
		 * button for a second request.
		 */
		@Override
		public void onFinish() {
			// 及时注销ContentObserver
			if (mSmsObserver != null) {
				getContentResolver().unregisterContentObserver(mSmsObserver);
				mSmsObserver = null;
			}
			// 还原已经进行了的操作
			tvCode.setText(getString(R.string.login_again_get_auth_code));
			tvCode.setEnabled(true);
			etPhone.setEnabled(true);
			ivDel.setEnabled(true);
			ivAgreement.setEnabled(true);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder, so 59,999 ms remaining shows as 59.
			tvCode.setText(String.format(getString(R.string.login_auth_code_second),
					millisUntilFinished / 1000));
			
			// 剩余30秒时显示语音验证
			if (millisUntilFinished / 1000 == 30) {
				tvVoice.setVisibility(View.VISIBLE);
			}

		}
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// A response code of 0 changes nothing and leaves the countdown running. A parse error
			// is only logged, so the inputs stay locked until the countdown ends.
			if (msg.what == CAPTCHA_SUCCESS) {
				String response = msg.getData().getString("response");
				try {
					JSONObject responseJson = new JSONObject(response);
					int code = responseJson.getInt("code");
					if (code != 0) {
						resetCount();
						showToast(responseJson.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == CAPTCHA_FAILED) {
				resetCount();
				showToast(R.string.tip_no_net);
			} else if (msg.what == LOGIN_SUCCESS) {
				String response = msg.getData().getString("response");
				try {
					JSONObject responseJson = new JSONObject(response);
					int code = responseJson.getInt("code");
					// Success needs a top-level code of 0 and a "data" object without its own
					// "code". When that inner code is present, it selects the account cases in the
					// else branch below.
					if (code == 0) {
						String dataJsons = responseJson.getString("data");
						JSONObject data = new JSONObject(dataJsons);
						if (!data.has("code")) {

							// 登录成功 缓存数据
							TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
							PrefUtil.saveStringPreferences(mContext, "hyr_driver",
									"phone_number", etPhone.getText().toString().trim());
							PrefUtil.saveStringPreferences(mContext, "hyr_driver",
									"sim_serial_number", tm.getSimSerialNumber());
							// Records this login's time, which is kept in UserUtil.
							isFirstLogin();// 判断是否当日首次登录

							PushUtil.setRegister(mContext, false);// 百度推送注册
							PushManager.resumeWork(mContext);

							/*** 缓存User对象 ***/
							String dataJson = responseJson.getString("data");
							User user = new Gson().fromJson(dataJson, User.class);
							UserUtil.setUser(mContext, user);
							PrefUtil.saveStringPreferences(mContext, "hyr_driver",
									"key_user_json", dataJson);

							/*****************************************************************************************************
							 * 状态与app页面流转
							 * 1.资质填写 ---VerifyActivity
							 * 2.审核中 ---VerifyWaitActivity
							 * 3.审核通过---MainActivity
							 * 4：审核失败 ---VerifyActivity
							 *******************************************************************************************************/
							int status = user.getProduct().getStatus();// 审核状态
							// If status is outside 1 to 4, the intent has no target class, and
							// startActivity will throw. The exception is caught below, which
							// unlocks the inputs and says the login failed.
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							if (status == 1) {// 待填写资质
								intent.setClass(mContext, VerifyActivity.class);

							} else if (status == 2) {// 待审核
								intent.setClass(mContext, VerifyWaitActivity.class);

							} else if (status == 3) {// 审核通过
								intent.setClass(mContext, MainActivity.class);
							} else if (status == 4) {// 审核失败，重新提交

								intent.setClass(mContext, VerifyActivity.class);
							}
							startActivity(intent);
							finish();
						} else {
							// The inputs unlock first. Inner codes other than 901 and 903 then
							// leave the user on this screen with no message.
							resetCount();
							int codenum = data.getInt("code");
							if (codenum == 901)// 账户冻结
							{
								showToast(data.getString("codeMsg"));// 账户冻结
								String id = data.getString("id");// 账户号
								String token = data.getString("token");// 令牌

								UserUtil.setId(mContext, id);
								UserUtil.setToken(mContext, token);

								// The stored id and token are what VerifyActivity signs its upload
								// with.
								Intent intent = new Intent(mContext, VerifyActivity.class);
								intent.putExtra("modetype", "901");
								intent.putExtra("id", id);
								intent.putExtra("token", token);
								startActivity(intent);
								finish();

							} else if (codenum == 903) {// 司机未提交基本信息
								// Unlike 901, this path stores no id or token and passes only the
								// mode type.
								Intent intent = new Intent(mContext, VerifyActivity.class);
								intent.putExtra("modetype", "903");
								startActivity(intent);
								finish();
							}
						}

					} else {
						resetCount();
						showToast(responseJson.getString("message"));
					}
				} catch (Exception e) {
					// Any exception on the success path, including a status with no target screen,
					// lands here. Preferences already written before the failure stay written.
					e.printStackTrace();
					resetCount();
					showToast("登录失败，请重试");
				}
			} else if (msg.what == LOGIN_FAILED) {
				resetCount();
				String response = msg.getData().getString("response");
				// The "response" string itself is shown as the toast text.
				showToast(response);
			} else if (msg.what == CAPTCHA_MSG) {
				// msg.obj carries the MessageItem posted by SMSObserver.
				fillCode(((MessageItem) msg.obj).getBody());
			}
		}
	}

}
