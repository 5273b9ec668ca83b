/*
 * Drives the login screen as a driver would: typing a phone, asking for a captcha, entering the
 * code the backend sent, and following the screen the app starts next. Tests cover the 60-second
 * countdown, phone validation, a wrong code, routing by audit status, frozen accounts, missing
 * basic info, and captcha autofill from an inserted SMS. A repeat login for the same phone calls
 * minutePasses first, because the backend spaces captchas for one phone a minute apart.
 */
package com.bratavik.hyr.ndriver.login;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.HyrApplication;
import com.bratavik.hyr.ndriver.common.sms.MessageConstant;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppCase {

    private static final String PHONE = "13812345678";

    @Test
    public void newDriverLogsInWithTheSentCodeAndIsSentToVerification() {
        LoginActivity activity = login(PHONE);
        assertTrue(UserUtil.isLogin(activity));
        assertEquals(PHONE, UserUtil.getUser(activity).getPhone());
        assertEquals(VerifyActivity.class.getName(), started(activity));
    }

    @Test
    public void countdownTicksAndGivesTheButtonBackAfterAMinute() {
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.et_login_phone, PHONE);
        click(a, R.id.tv_login_code);
        // The countdown starts at 60 seconds and disables both the button and the phone field
        // until it ends.
        assertEquals("60秒后重新获取", text(a, R.id.tv_login_code));
        assertFalse(a.findViewById(R.id.tv_login_code).isEnabled());
        assertFalse(a.findViewById(R.id.et_login_phone).isEnabled());
        // idle advances the main looper's clock, so after 10 seconds the label reads 50, and after
        // 50 more the minute is over.
        idle(10);
        assertEquals("50秒后重新获取", text(a, R.id.tv_login_code));
        idle(50);
        assertEquals("重新获取", text(a, R.id.tv_login_code));
        assertTrue(a.findViewById(R.id.tv_login_code).isEnabled());
        assertTrue(a.findViewById(R.id.et_login_phone).isEnabled());
        // Once the minute is over the voice-code option is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_login_voice).getVisibility());
        settle(500);
        assertTrue(backend.lastSms(PHONE).contains("【城市司机】"));
    }

    @Test
    public void anInvalidNumberGetsNoCaptcha() {
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.et_login_phone, "12812345678");
        click(a, R.id.tv_login_code);
        settle(300);
        assertEquals("请输入正确的手机号", toast());
        assertTrue(a.findViewById(R.id.tv_login_code).isEnabled());
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndUnlocksTheInputs() {
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.et_login_phone, PHONE);
        click(a, R.id.tv_login_code);
        settle(500);
        String code = backend.lastSms(PHONE).split(":")[1].substring(0, 4);
        // Adds one to the real four-digit code modulo 10000 and pads to four digits, so 9999
        // becomes 0000 and the entered code never matches.
        type(a, R.id.et_login_code, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        click(a, R.id.tv_login_next);
        settle(500);
        assertEquals("验证码错误或已失效", toast());
        assertEquals("获取验证码", text(a, R.id.tv_login_code));
        assertTrue(a.findViewById(R.id.tv_login_code).isEnabled());
        assertTrue(a.findViewById(R.id.et_login_phone).isEnabled());
        assertFalse(UserUtil.isLogin(a));
    }

    @Test
    public void loginRoutesByTheAuditStatus() throws Exception {
        login(PHONE);
        // Status 2 routes the login to the waiting screen; after approval the same login routes to
        // the main screen.
        backend.user(PHONE).status = 2;
        minutePasses(PHONE);
        assertEquals(VerifyWaitActivity.class.getName(), started(login(PHONE)));
        backend.approveDriver(PHONE);
        minutePasses(PHONE);
        assertEquals(MainActivity.class.getName(), started(login(PHONE)));
    }

    @Test
    public void aFrozenDriverIsToldAndKeptOut() throws Exception {
        login(PHONE);
        HyrApplication.getHyrApp().exit();
        backend.freezeDriver(PHONE);
        minutePasses(PHONE);
        LoginActivity a = login(PHONE);
        assertEquals("您的账户已被冻结，请联系客服", toast());
        // A frozen driver still sees VerifyActivity started, but no user is stored after the
        // toast.
        assertEquals(VerifyActivity.class.getName(), started(a));
        assertNull(UserUtil.getUser(a));
    }

    @Test
    public void aDriverWithoutBasicInfoIsSentToFillItIn() throws Exception {
        login(PHONE);
        HyrApplication.getHyrApp().exit();
        backend.user(PHONE).noBasicInfo = true;
        minutePasses(PHONE);
        LoginActivity a = login(PHONE);
        assertEquals(VerifyActivity.class.getName(), started(a));
        // The login screen is finishing, so it is not left behind VerifyActivity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void theCaptchaSmsFillsTheCode() {
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.et_login_phone, PHONE);
        click(a, R.id.tv_login_code);
        settle(500);
        assertEquals(backend.lastSms(PHONE).split(":")[1].substring(0, 4), text(a, R.id.et_login_code));
        type(a, R.id.et_login_code, "");
        receive(2, "好的"); // the driver sends an SMS: the captcha is not filled in again
        assertEquals("", text(a, R.id.et_login_code));
        // Unlike the backend's texts, this body has no colon before the code, and the app answers
        // with the format-error toast.
        receive(1, "您的验证码1234【城市司机】");
        assertEquals("短信格式有误，请手动输入验证码", toast());
    }

    private static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Returns null when the next started intent names no component; each call consumes the
        // intent it reads from the shadow's queue.
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private static void idle(int seconds) {
        // Runs main-looper tasks due within the given seconds, which steps the countdown without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** An SMS arrives in the phone's inbox (type 1), or the phone sends one (type 2). */
    private static void receive(int type, String body) {
        // The row goes into the SMS content URI the app watches; settle then gives the observer
        // time to react.
        ContentValues v = new ContentValues();
        v.put("type", type);
        v.put("address", "10690000");
        v.put("body", body);
        v.put("date", System.currentTimeMillis());
        HyrApplication.getHyrApp().getContentResolver().insert(MessageConstant.CONTENT_URI, v);
        settle(200);
    }
}
