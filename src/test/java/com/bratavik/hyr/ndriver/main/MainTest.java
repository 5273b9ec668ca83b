/*
 * Checks the home and entry screens against goods and users the backend holds: the figures shown
 * for goods near the device's position, the logged-in and logged-out variants, the banner's dot
 * indicator, push binding with a single login report, and that closing the home screen cancels its
 * timers. Goods are posted in Beijing or Shanghai, and each post registers its places with the
 * geocoder.
 */
package com.bratavik.hyr.ndriver.main;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.utility.PushUtil;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.main.activity.EntryActivity;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppCase {

    private static final String P = "13800000011";

    @Test
    public void homeShowsTheIndexFiguresForTheDevicesPosition() throws Exception {
        driver(P);
        String me = backend.user(P).id;
        // Three posts start in Beijing and one in Shanghai; the driver snatches two of them, and
        // one of those is dealt to this phone.
        post("东城区王府井大街1号", 39.915, 116.404, "朝阳区建国路1号", 39.908, 116.46);
        post("西城区西单北大街1号", 39.91, 116.374, "海淀区中关村大街1号", 39.98, 116.31).snatchers.add(me);
        Backend.Goods dealt = post("丰台区丰台路1号", 39.86, 116.29, "通州区新华大街1号", 39.9, 116.65);
        dealt.snatchers.add(me);
        backend.deal(dealt.id, P);
        post("上海市浦东新区世纪大道1号", 31.23, 121.5, "上海市徐汇区漕溪路1号", 31.18, 121.43);
        MainActivity a = start(MainActivity.class);
        settle(1500);
        // Two posts are counted near the device, and the snatched and dealt goods drive the deal,
        // process and finished figures.
        assertEquals("2", text(a, R.id.tv_main_truck));
        assertEquals("今日已成交1单", text(a, R.id.tv_good_num));
        assertEquals("黄金100两", text(a, R.id.tv_money_num));
        assertEquals("共有1单", text(a, R.id.tv_process_num));
        assertEquals("共成交1单", text(a, R.id.tv_over_num));
        assertEquals(View.GONE, a.findViewById(R.id.iv_main_login).getVisibility());
        // the version check at start is silent without an update
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(toast());
    }

    @Test
    public void loggedOutHomeShowsTheGoodsNearWithThePublicKey() throws Exception {
        post("东城区王府井大街1号", 39.915, 116.404, "朝阳区建国路1号", 39.908, 116.46);
        MainActivity a = start(MainActivity.class);
        settle(1500);
        // Logged out, the single post is counted, the money figure shows 0 and the login icon is
        // visible.
        assertEquals("1", text(a, R.id.tv_main_truck));
        assertEquals("黄金0两", text(a, R.id.tv_money_num));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_main_login).getVisibility());
    }

    @Test
    public void selectingABannerPageFocusesItsDot() {
        MainActivity a = start(MainActivity.class);
        ViewGroup dots = (ViewGroup) a.findViewById(R.id.ll_main_scroll);
        assertEquals(5, dots.getChildCount());
        assertEquals(R.drawable.icon_dot_focused, dot(dots, 0));
        ((ViewPager) a.findViewById(R.id.vp_main)).setCurrentItem(3);
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 3 ? R.drawable.icon_dot_focused : R.drawable.icon_dot_unfocused, dot(dots, i));
        }
    }

    @Test
    public void entryScreenShowsTheAppAndOneSpinner() {
        EntryActivity a = start(EntryActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pb).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar_two).getVisibility());
        // texts gathers only visible text, so the app name alone means no other visible view shows
        // text.
        assertEquals(a.getString(R.string.app_name) + "\n", texts(a.findViewById(android.R.id.content)));
    }

    @Test
    public void loggedInHomeBindsPushAndReportsTheLoginOnce() {
        Application app = RuntimeEnvironment.getApplication();
        driver(P);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        settle(500);
        Backend.User u = backend.user(P);
        // The push ids saved in the baidu_push preferences must equal those the backend received.
        assertEquals(app.getSharedPreferences("baidu_push", 0).getString("user_id", null), u.bdUserId);
        assertEquals(app.getSharedPreferences("baidu_push", 0).getString("channel_id", null), u.bdChannelId);
        assertTrue(PushUtil.hasRegister(app));
        // back on the home screen once located, the login report goes out with the position
        home.pause().resume();
        settle(500);
        u = backend.user(P);
        assertTrue(u.online);
        assertEquals(39.9087, u.lat, 1e-6);
        assertEquals(116.3975, u.lng, 1e-6);
        assertTrue(UserUtil.hasReport(app));
        // With online and the push id cleared on the server, a later resume must send neither the
        // report nor the binding again.
        u.online = false;
        u.bdUserId = null;
        home.pause().resume();
        settle(500);
        assertFalse(backend.user(P).online);
        assertNull(backend.user(P).bdUserId);
    }

    @Test
    public void closedHomeStopsItsTimers() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.pause().stop().destroy();
        // A cancelled java.util.Timer rejects schedule with IllegalStateException, so a schedule
        // that succeeds means that timer was never cancelled.
        for (String name : new String[]{"pushTimer", "locTimer"}) {
            try {
                ((Timer) ReflectionHelpers.getField(home.get(), name)).schedule(new TimerTask() {
                    public void run() {
                    }
                }, 60000);
                fail(name + " still runs");
            } catch (IllegalStateException cancelled) {
                // a cancelled timer takes no task
            }
        }
    }

    private static int dot(ViewGroup dots, int i) {
        // Reads back the drawable resource id the dot's background was created from.
        return shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId();
    }
}
