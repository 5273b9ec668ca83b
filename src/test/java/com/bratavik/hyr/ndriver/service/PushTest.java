/*
 * Tests push handling end to end. The main screen binds push and the push user id is sent to the
 * backend; backend events for new, locked, cancelled and dealt goods then come back as speech,
 * notifications and updates to the goods list and order detail. bindAndOpenTheList must run before
 * any push, because it sets the list field. open delivers a notification's saved intent into that
 * same list instance. Notifications are found by the hash of their type string.
 */
package com.bratavik.hyr.ndriver.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.utility.PushUtil;
import com.bratavik.hyr.ndriver.common.utility.SpeakManager;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;
import com.bratavik.hyr.ndriver.order.activity.OrderDetailActivity;
import com.bratavik.hyr.ndriver.order.activity.OrderListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tall screen lets the list lay out more rows, and row searches only laid-out child views, so a
 * goods below the fold would not be found.
 */
@Config(qualifiers = "h900dp")
public class PushTest extends AppCase {

    private static final String PHONE = "13811113333";

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Controller of the goods list opened in bindAndOpenTheList and reused by open, listView and
     * row.
     */
    private ActivityController<OrderListActivity> list;

    @Test
    public void pushedGoodsIsSpokenNotifiedAndPutOnTopOfTheOpenList() throws Exception {
        post("王府井", 39.9140, 116.4100, "北京南站", 39.8652, 116.3786);
        bindAndOpenTheList();
        // Binding push gave the app a non-empty user id, and that same id reached the server as
        // bdUserId.
        assertFalse(PushUtil.getUserId(app).isEmpty());
        assertEquals(PushUtil.getUserId(app), backend.user(PHONE).bdUserId);
        post("国贸", 39.9080, 116.4600, "首都机场", 40.0799, 116.6031);
        settle(300);
        // The spoken text names the new goods' start and end places.
        assertEquals("新货源：国贸到首都机场", spoken());
        Notification n = notification("order");
        assertEquals("新货源：国贸到首都机场", shadowOf(n).getContentText());
        // Tapping the notification reloads the open list rather than starting a new one.
        open(n);
        String rows = texts(listView());
        // 国贸 appearing before 王府井 means the pushed goods was put on top.
        assertTrue(rows.indexOf("国贸") >= 0 && rows.indexOf("国贸") < rows.indexOf("王府井"));
        // Adapter count minus header and footer views leaves exactly 2 order rows, so the push
        // added no duplicate row.
        assertEquals(2, listView().getAdapter().getCount() - listView().getHeaderViewsCount()
                - listView().getFooterViewsCount());
    }

    @Test
    public void lockCancelAndDealReachTheListAndTheDetail() throws Exception {
        Backend.Goods locked = post("王府井", 39.9140, 116.4100, "北京南站", 39.8652, 116.3786);
        Backend.Goods cancelled = post("西单", 39.9070, 116.3740, "望京", 39.9960, 116.4700);
        Backend.Goods dealt = post("国贸", 39.9080, 116.4600, "首都机场", 40.0799, 116.6031);
        bindAndOpenTheList();
        backend.lock(locked.id);
        settle(300);
        open(notification("lock"));
        // The lock status shows a number no higher than 60; the lower bound of 56 allows for the
        // seconds that pass while settling.
        int left = Integer.parseInt(status("王府井"));
        assertTrue(left > 55 && left <= 60);
        backend.cancel(cancelled.id);
        settle(300);
        open(notification("cancel"));
        // A cancelled goods keeps its row, but its status button is disabled.
        assertFalse(row("西单").isEnabled());
        backend.deal(dealt.id, PHONE);
        settle(300);
        // The deal push alone stores the deal flag and the dealt goods' id, before any screen is
        // opened.
        assertTrue(UserUtil.isDeal(app));
        assertEquals(dealt.id, UserUtil.getDealId(app));
        // The deal notification targets the order detail with the goods id, so the test starts the
        // detail with that intent directly.
        Intent tap = shadowOf(notification("deal").contentIntent).getSavedIntent();
        assertEquals(OrderDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(dealt.id, tap.getStringExtra("id"));
        Activity detail = start(OrderDetailActivity.class, tap);
        assertEquals(View.GONE, detail.findViewById(R.id.tv_order_counter).getVisibility());
        // Pausing and resuming the list reloads it. After that the dealt row is disabled and the
        // stored deal flag is cleared.
        list.pause().resume();
        settle(1000);
        assertFalse(row("国贸").isEnabled());
        assertFalse(UserUtil.isDeal(app));
    }

    /** An approved driver's home screen binds push; then the goods list is opened. */
    private void bindAndOpenTheList() {
        driver(PHONE);
        start(MainActivity.class);
        settle(500);
        list = Robolectric.buildActivity(OrderListActivity.class).setup();
        settle(500);
    }

    /**
     * Looks up a notification by id type.hashCode(), the id the app posts each push type under. A
     * later push of the same type would replace the earlier one under that id.
     */
    private Notification notification(String type) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(type.hashCode());
    }

    /** The driver taps the notification while the (singleTop) list is on top. */
    private void open(Notification n) {
        // Pause, newIntent and resume follow the lifecycle that a singleTop activity goes through
        // when a notification tap reaches it while it is on top.
        list.pause().newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
        settle(1000);
    }

    private static String spoken() {
        // Reaches the TextToSpeech inside the SpeakManager singleton through its private fields,
        // because only the shadow of that object records the last spoken text.
        Object synthesizer = ReflectionHelpers.getField(SpeakManager.defaultManager(), "speechSynthesizer");
        TextToSpeech tts = ReflectionHelpers.getField(synthesizer, "tts");
        return shadowOf(tts).getLastSpokenText();
    }

    private ListView listView() {
        return ((PullToRefreshListView) list.get().findViewById(R.id.lv_order)).getRefreshableView();
    }

    private View row(String area) {
        ListView lv = listView();
        for (int i = 0; i < lv.getChildCount(); i++) {
            // The area must sit between newlines in the row's joined texts, so a whole field has
            // to match and not just part of a longer one.
            if (texts(lv.getChildAt(i)).contains("\n" + area + "\n")) {
                return lv.getChildAt(i).findViewById(R.id.ll_order_status);
            }
        }
        // Fails when the goods is not among the laid-out rows.
        throw new AssertionError(area + " not shown");
    }

    private String status(String area) {
        return texts(row(area)).trim();
    }
}
