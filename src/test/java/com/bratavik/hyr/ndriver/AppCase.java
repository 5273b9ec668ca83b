package com.bratavik.hyr.ndriver;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.common.sms.SMSObserver;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.login.LoginActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import backend.Backend;
import host.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app runs on the host of stubs/host (backend stand-in on 127.0.0.1, a
 * position in Beijing); helpers drive it as a driver would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Host.App.class, shadows = {Host.Places.class, Host.Pictures.class})
public abstract class AppCase {

    protected Backend backend;

    @Before
    public void host() {
        backend = Host.backend;
        // Static state outlives a single test in the same process, so both fields are reset before
        // each test.
        BaseActivity.isStartPush = false;
        ReflectionHelpers.setStaticField(SMSObserver.class, "MAX_ID", 0);
    }

    protected static void settle(long ms) {
        Host.settle(ms);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Waits 500 ms through settle before handing the activity back, so each test starts from a
        // settled screen.
        settle(500);
        return activity;
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The activity that the given one started last, built and shown. */
    protected static Activity next(Activity from) {
        // This consumes the started intent, so a second call sees the one after it. If nothing was
        // started, the next line throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Each click is followed by 300 ms of settling so the work it starts can run.
        settle(300);
    }

    /** Every text shown below the view, one line each. */
    protected static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // Hidden or gone views add nothing, and neither does anything under them.
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** Logs in through the login screen with the code the stand-in sent; returns the screen. */
    protected LoginActivity login(String phone) {
        LoginActivity activity = start(LoginActivity.class);
        type(activity, R.id.et_login_phone, phone);
        click(activity, R.id.tv_login_code);
        settle(500);
        String sms = backend.lastSms(phone);
        // The code is the first four characters after the first colon of the last SMS. An SMS with
        // no colon, or fewer characters, throws here.
        type(activity, R.id.et_login_code, sms.split(":")[1].substring(0, 4));
        click(activity, R.id.tv_login_next);
        settle(500);
        return activity;
    }

    /** A driver that logged in and whose papers the owner side approved. */
    protected void driver(String phone) {
        login(phone);
        backend.approveDriver(phone);
        // Also writes status 3 into the app's stored user, next to the approval on the backend.
        UserUtil.setStatus(RuntimeEnvironment.getApplication(), 3);
    }

    /** The stand-in's minute between two captchas for the phone passes. */
    protected void minutePasses(String phone) {
        // Reads the backend's captchas map by reflection. Index 1 holds a millisecond time as
        // text; moving it back 60000 ms, e.g. 1000060000 to 1000000000, lets the minute pass.
        Map<String, String[]> captchas = ReflectionHelpers.getField(backend, "captchas");
        String[] c = captchas.get(phone);
        c[1] = "" + (Long.parseLong(c[1]) - 60 * 1000);
    }

    /** Goods posted by an owner, its places known to the phone's geocoder. */
    protected Backend.Goods post(String fromArea, double fromLat, double fromLng, String toArea, double toLat,
                                 double toLng) throws Exception {
        // Every posted goods gets the same owner fields; only the places and coordinates differ.
        Backend.Goods g = new Backend.Goods("北京", fromArea, fromLat, fromLng, "北京", toArea, toLat, toLng);
        g.phone = "13900000001";
        g.createuser_name = "王先生";
        g.orgname = "北京顺达物流";
        g.carriagetype = "601";
        g.length = "702";
        // Both coordinates are registered with the geocoder before posting, so the app turns them
        // into these area names.
        Host.Places.add(fromLat, fromLng, "北京", fromArea);
        Host.Places.add(toLat, toLng, "北京", toArea);
        return backend.postGoods(g);
    }
}
