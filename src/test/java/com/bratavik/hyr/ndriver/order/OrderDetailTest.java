/*
 * Tests the goods detail screen, reached after a snatch or from the driver's own orders. It covers
 * the fields and map markers, the one-minute counter, the rating dialog after a call with the
 * owner, the certificate image pager and a deal push. Each test registers a driver and posts goods
 * to the fake backend with that driver among the snatchers. It can also teach the host geocoder
 * both places, so markers show whether geocoded or owner-supplied coordinates were used. Calls are
 * simulated through phone-state broadcasts and the shadow TelephonyManager's call state, and the
 * main looper is advanced with settle or idleFor so handlers and timers run.
 */
package com.bratavik.hyr.ndriver.order;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.order.activity.ImagePagerActivity;
import com.bratavik.hyr.ndriver.order.activity.OrderDetailActivity;
import com.bratavik.hyr.ndriver.order.activity.OrderMyListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import backend.Backend;
import host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the host's text lines are tall: a tall phone leaves the map some room
@Config(qualifiers = "h720dp")
public class OrderDetailTest extends AppCase {
    /**
     * PHONE is the driver using the app and OWNER the poster of the goods. The dial intent and the
     * call that triggers a rating are matched against OWNER.
     */
    private static final String PHONE = "13811112222", OWNER = "13900000001";
    private final Context app = RuntimeEnvironment.getApplication();

    /** Goods the driver snatched; when known, the geocoder places its ends 0.02 degrees north of the owner's pins. */
    private Backend.Goods snatched(boolean known) throws Exception {
        // The owner's own pins: loading at 39.99, 116.47 and unloading at 39.82, 116.37.
        Backend.Goods g = new Backend.Goods("北京", "朝阳区望京", 39.99, 116.47, "北京", "丰台区新发地", 39.82, 116.37);
        g.phone = OWNER;
        g.createuser_name = "王先生";
        g.orgname = "北京顺达物流";
        // The screen shows these codes as 厢式 and 2.5米, as the first test asserts.
        g.carriagetype = "601";
        g.length = "702";
        // Geocoded ends are 0.02 degrees north of the pins: 39.99 + 0.02 = 40.01 and 39.82 + 0.02
        // = 39.84. A marker near 40.01 therefore proves the geocoder's answer was used.
        if (known) {
            Host.Places.add(40.01, 116.47, "北京", "朝阳区望京");
            Host.Places.add(39.84, 116.37, "北京", "丰台区新发地");
        }
        // Adding the driver to the snatchers is what makes the goods appear in his own orders and
        // lets the detail load for him.
        backend.postGoods(g).snatchers.add(backend.user(PHONE).id);
        return g;
    }

    /** As OrderListActivity opens it after a snatch: the id, no flag (the order it also puts is not read). */
    private Intent afterSnatch(Backend.Goods g) {
        // Only the id is put, so the detail must fetch everything else from the backend.
        return new Intent(app, OrderDetailActivity.class).putExtra("id", g.id);
    }

    /** The marker's icon and the place its point shows on the map. */
    private static void assertMarker(Activity a, int index, int icon, double lat, double lng) {
        MapView map = (MapView) a.findViewById(R.id.bmapView);
        // Child 0 of the map is the loading marker and child 1 the unloading marker, in the order
        // they are added.
        ImageView v = (ImageView) map.getChildAt(index);
        assertEquals(icon, shadowOf(v.getDrawable()).getCreatedFromResId());
        // The icon's bottom centre is where the pin points. Mapping it back through the projection
        // gives the place the marker stands for.
        LatLng at = map.getMap().getProjection().fromScreenLocation(new Point((v.getLeft() + v.getRight()) / 2, v.getBottom()));
        // The 0.005-degree tolerance is well below the 0.02 offset, so a geocoded position cannot
        // pass for the owner's pin.
        assertEquals(lat, at.latitude, 0.005);
        assertEquals(lng, at.longitude, 0.005);
    }

    @Test
    public void showsTheGoodsAndItsOwnerTheRouteAndCountsDownAMinute() throws Exception {
        driver(PHONE);
        Backend.Goods g = snatched(true);
        OrderDetailActivity a = start(OrderDetailActivity.class, afterSnatch(g));
        settle(300);
        assertEquals("朝阳区望京", text(a, R.id.tv_order_address_begin));
        assertEquals("丰台区新发地", text(a, R.id.tv_order_address_end));
        assertEquals("2.5米", text(a, R.id.tv_order_length));
        assertEquals("厢式", text(a, R.id.tv_order_type));
        assertEquals(g.posttime.substring(5, 16), text(a, R.id.tv_order_posttime));
        assertEquals("北京顺达物流", text(a, R.id.tv_order_company));
        assertEquals("王先生", text(a, R.id.tv_order_owner));
        // One goods posted by this owner and no appraisal yet.
        assertEquals("1", text(a, R.id.tv_order_post));
        assertEquals("0", text(a, R.id.tv_order_comment));
        assertEquals("电话联系(王先生)", text(a, R.id.tv_order_contact));
        assertMarker(a, 0, R.drawable.icon_load, 40.01, 116.47);
        assertMarker(a, 1, R.drawable.icon_unload, 39.84, 116.37);

        int left = Integer.parseInt(text(a, R.id.tv_order_counter));
        // Starting and settling take some time, so the counter may already be a second or two
        // below sixty.
        assertTrue(left >= 58);
        // Exactly one second of looper time lowers the counter by one. Sixty more seconds run it
        // out, and it is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(left - 1 + "", text(a, R.id.tv_order_counter));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.GONE, a.findViewById(R.id.tv_order_counter).getVisibility());
    }

    @Test
    public void fromMyOrdersWithoutCounterAndWithTheOwnersPinsWhenThePlacesDoNotGeocode() throws Exception {
        driver(PHONE);
        Backend.Goods g = snatched(false);
        Activity list = start(OrderMyListActivity.class, new Intent(app, OrderMyListActivity.class));
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.lv_order)).getRefreshableView();
        // Position 1 is the first goods row, past the list's header view.
        lv.performItemClick(null, 1, 0);
        // peek leaves the intent queued, so next(list) can still start it.
        Intent intent = shadowOf(list).peekNextStartedActivity();
        assertEquals(g.id, intent.getStringExtra("id"));
        Activity a = next(list);
        settle(300);
        assertEquals("朝阳区望京", text(a, R.id.tv_order_address_begin));
        // Opened from the driver's own orders, no countdown is shown.
        assertEquals(View.GONE, a.findViewById(R.id.tv_order_counter).getVisibility());
        // Neither place was taught to the geocoder, so the markers fall back to the owner's
        // coordinates.
        assertMarker(a, 0, R.drawable.icon_load, 39.99, 116.47);
        assertMarker(a, 1, R.drawable.icon_unload, 39.82, 116.37);
    }

    private void phoneState(String state) {
        // Sends the broadcast the system sends on a call-state change, then lets receivers run.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        settle(100);
    }

    @Test
    public void aCallToTheOwnerAsksForARatingAndAGoodOneCountsOncePerGoods() throws Exception {
        driver(PHONE);
        Backend.Goods g = snatched(true);
        OrderDetailActivity a = start(OrderDetailActivity.class, afterSnatch(g));
        click(a, R.id.ll_order_phone);
        // The phone link starts the dialer for a result, prefilled with OWNER's number.
        Intent dial = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + OWNER, dial.getDataString());

        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // A call is simulated in the order a real outgoing one gives: new outgoing call with the
        // number, off-hook, then idle. It is sent both as broadcasts and through the shadow's call
        // state.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, OWNER));
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle(100);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog names the owner the driver just called.
        assertTrue(texts(dialog).contains("[王先生]态度还满意吧?"));
        dialog.findViewById(R.id.btn_ok).performClick();
        settle(500);
        assertEquals("评价成功", toast());
        assertEquals("1", text(a, R.id.tv_order_comment));
        // The OK button stores an appraisal of type "2" tied to this goods, and the comment count
        // on screen rises to 1.
        assertEquals("2", backend.getAppraisals().get(0).get("type"));
        assertEquals(g.id, backend.getAppraisals().get(0).get("goods_id"));

        // the owner calls back: asked again, but the server takes one appraisal per goods
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, OWNER);
        // A ringing call from OWNER followed by idle counts as a call with the owner too, so the
        // dialog comes back.
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        settle(500);
        assertEquals("您已评价过该货源", toast());
        // The count stays at 1, because the refused second appraisal adds nothing.
        assertEquals("1", text(a, R.id.tv_order_comment));
        assertEquals(1, backend.getAppraisals().size());
    }

    @Test
    public void aDetailWithoutItsOwnerAndASearchWithoutResultStillShowTheGoods() throws Exception {
        driver(PHONE);
        // Id "0" matches no posted goods, so the backend's refusal shows as a toast.
        OrderDetailActivity a = start(OrderDetailActivity.class, new Intent(app, OrderDetailActivity.class).putExtra("id", "0"));
        assertEquals("货源不存在", toast());
        // the server's detail of goods whose owner it no longer knows
        Handler h = ReflectionHelpers.getField(a, "mHandler");
        Message m = h.obtainMessage(6);
        m.getData().putString("response", "{\"code\":0,\"data\":{\"id\":\"0\",\"fromarea\":\"朝阳区望京\","
                + "\"fromlat\":39.99,\"fromlng\":116.47,\"tolat\":39.82,\"tolng\":116.37,\"status\":20,\"userInfo\":null}}");
        m.sendToTarget();
        settle(300);
        assertEquals("朝阳区望京", text(a, R.id.tv_order_address_begin));
        click(a, R.id.ll_order_phone);
        // With no owner there is no number to call, so dialing is refused.
        assertEquals("非法手机号", toast());
        MapView map = (MapView) a.findViewById(R.id.bmapView);
        int shown = map.getChildCount();
        a.onGetDrivingRouteResult(null); // the search may answer nothing: the goods' own pins
        // A null route result still adds two markers, one for loading and one for unloading.
        assertEquals(shown + 2, map.getChildCount());
    }

    @Test
    public void callsEndingWithoutALoadedOrderOrAfterTheDetailClosedAskNothing() throws Exception {
        driver(PHONE);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        ActivityController<OrderDetailActivity> none = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(app, OrderDetailActivity.class).putExtra("id", "0")).setup();
        settle(500);
        // An idle broadcast with no call before it must be ignored.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, OWNER);
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle(100);
        none.pause().stop().destroy();

        ActivityController<OrderDetailActivity> c = Robolectric.buildActivity(OrderDetailActivity.class, afterSnatch(snatched(true))).setup();
        settle(500);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        c.pause().stop().destroy();
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, OWNER);
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle(100);
        // getLatestDialog is null only when this test showed no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void certificateLinkPagesTheOwnersSignboardAndCard() throws Exception {
        driver(PHONE);
        Backend.Goods g = snatched(true);
        // The image URLs sit beside api.php under files/img. Nothing is stored there, hence the
        // failure toast at the end.
        String files = backend.getUrl().replace("api.php", "files/img/");
        backend.user(OWNER).signboard = files + "sign.jpg";
        backend.user(OWNER).business_card = files + "card.jpg";
        OrderDetailActivity a = start(OrderDetailActivity.class, afterSnatch(g));
        click(a, R.id.ll_order_verify);
        Activity pager = next(a);
        assertTrue(pager instanceof ImagePagerActivity);
        // The pager receives the signboard first and the card second.
        assertArrayEquals(new String[]{files + "sign.jpg", files + "card.jpg"},
                pager.getIntent().getStringArrayExtra("images"));
        assertEquals("查看图片 1/2", text(pager, R.id.tv_title_curr));
        settle(500);
        assertEquals("图片加载失败", toast()); // the owner never uploaded them
    }

    @Test
    public void aDealPushReopensTheDetailFromTheLocalDbWithTheDealStamp() throws Exception {
        driver(PHONE);
        Backend.Goods g = snatched(true);
        // The driver is given a push id, so the deal below can reach this phone as a notification.
        backend.user(PHONE).bdUserId = "bd-user";
        ActivityController<OrderDetailActivity> c = Robolectric.buildActivity(OrderDetailActivity.class, afterSnatch(g)).setup();
        // Enough time for the detail to load before the deal is made.
        settle(800);
        backend.deal(g.id, PHONE);
        settle(300);
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The newest notification is the one the deal produced. Its saved intent is delivered to
        // the running activity with newIntent rather than starting a new one.
        Intent push = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
        assertEquals(OrderDetailActivity.class.getName(), push.getComponent().getClassName());
        c.newIntent(push);
        settle(100);
        // The deal stamp is shown, and the counter is hidden once the goods is dealt.
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.iv_detail_deal).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.tv_order_counter).getVisibility());
    }
}
