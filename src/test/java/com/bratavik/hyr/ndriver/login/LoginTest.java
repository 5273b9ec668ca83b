package com.bratavik.hyr.ndriver.login;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.HyrApplication;
import com.bratavik.hyr.ndriver.common.sms.MessageConstant;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        assertEquals("60秒后重新获取", text(a, R.id.tv_login_code));
        assertFalse(a.findViewById(R.id.tv_login_code).isEnabled());
        assertFalse(a.findViewById(R.id.et_login_phone).isEnabled());
        idle(10);
        assertEquals("50秒后重新获取", text(a, R.id.tv_login_code));
        idle(50);
        assertEquals("重新获取", text(a, R.id.tv_login_code));
        assertTrue(a.findViewById(R.id.tv_login_code).isEnabled());
        assertTrue(a.findViewById(R.id.et_login_phone).isEnabled());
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
        assertNull(started(a));
        assertNull(UserUtil.getUser(a));
    }

    @Test
    public void theCaptchaSmsFillsTheCode() {
        Robolectric.setupContentProvider(Sms.class, MessageConstant.CONTENT_URI.getAuthority());
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.et_login_phone, PHONE);
        click(a, R.id.tv_login_code);
        settle(500);
        receive("您的验证码1234【城市司机】", 1);
        assertEquals("短信格式有误，请手动输入验证码", toast());
        assertEquals("", text(a, R.id.et_login_code));
        String sms = backend.lastSms(PHONE);
        receive(sms, 2);
        assertEquals(sms.split(":")[1].substring(0, 4), text(a, R.id.et_login_code));
    }

    private static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** An SMS arrives in the inbox. */
    private static void receive(String body, long date) {
        ContentValues v = new ContentValues();
        v.put("type", 1);
        v.put("address", "10690000");
        v.put("body", body);
        v.put("date", date);
        v.put("protocol", 0);
        HyrApplication.getHyrApp().getContentResolver().insert(MessageConstant.CONTENT_URI, v);
        settle(200);
    }

    /** The phone's SMS store. */
    public static class Sms extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table sms (_id integer primary key, type int, address text, body text, date int,"
                    + " thread_id int, read int default 0, protocol int)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("sms", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("sms", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
