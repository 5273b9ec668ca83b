/*
 * Tests the open-goods list: its order and paging, snatching and the server's refusals, the voice
 * switch, and the row adapter on its own. Goods are posted to the fake backend at known
 * coordinates. Helpers find a row by its from-area among the laid-out children, read the adapter
 * behind the list's header wrapper, tap the "load more" footer and click a row's status button.
 * Each action is followed by settle so replies and timers run.
 */
package com.bratavik.hyr.ndriver.order;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.utility.SpeakManager;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.login.LoginActivity;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;
import com.bratavik.hyr.ndriver.order.activity.OrderDetailActivity;
import com.bratavik.hyr.ndriver.order.activity.OrderListActivity;
import com.bratavik.hyr.ndriver.order.adapter.OrderAdapter;
import com.bratavik.hyr.ndriver.order.entity.Order;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rows are searched only among laid-out children, so a tall screen lays out more of them to
 * search.
 */
@Config(qualifiers = "h900dp")
public class OrderListTest extends AppCase {

    private static final String PHONE = "13811112222";

    @Test
    public void homeOpensTheOpenGoodsNearbyNearestFirstAndTheFooterAsksTheNextPage() throws Exception {
        // Of 23 posted goods, the dealt 西单 and the far 天津站 never appear. That leaves 21: a first
        // page of 20 and a second page holding only 远处18.
        post("国贸", 39.9080, 116.4600, "首都机场", 40.0799, 116.6031);
        Backend.Goods near = post("王府井", 39.9140, 116.4100, "北京南站", 39.8652, 116.3786);
        backend.deal(post("西单", 39.9070, 116.3740, "望京", 39.9960, 116.4700).id, "13900000001");
        post("天津站", 39.1360, 117.2100, "塘沽", 39.0200, 117.6500);
        fill(19);
        MainActivity main = start(MainActivity.class);
        main.toOfferActivity(null);
        OrderListActivity a = (OrderListActivity) next(main);
        // texts joins the row's visible strings with newlines. Distance and hour:minute come from
        // the posted goods.
        assertEquals("从 \n北京\n王府井\n到 \n北京\n北京南站\n2.5米\n厢式\n总里程" + near.distance + "公里\n北京顺达物流\n"
                + near.posttime.substring(11, 16) + "\n抢\n", texts(row(a, "王府井")));
        List<String> areas = areas(a);
        assertEquals(20, areas.size());
        // Nearest first: 王府井, then 国贸, then the fill goods in order of distance.
        assertEquals(Arrays.asList("王府井", "国贸", "远处0"), areas.subList(0, 3));
        assertFalse(areas.contains("西单") || areas.contains("天津站"));
        more(a);
        // The next page is appended to the rows already loaded.
        assertEquals(21, areas(a).size());
        assertEquals("远处18", areas(a).get(20));
    }

    @Test
    public void aFailedOrEmptyNextPageRollsBackSoTheNextTapAsksItAgain() throws Exception {
        driver(PHONE);
        // Twenty goods fill exactly one page, so any further page starts empty.
        fill(20);
        OrderListActivity a = start(OrderListActivity.class);
        // The token is kept so it can be restored after the failed request.
        String token = backend.user(PHONE).token;
        loginElsewhere();
        more(a);
        assertEquals("登录已失效，请重新登录", toast());
        backend.user(PHONE).token = token;
        // With a valid token again, the same page is retried and comes back empty.
        more(a);
        assertEquals("没有更多", toast());
        post("远处20", 40.1500, 116.6000, "通州", 39.9000, 116.6500);
        // The page was not advanced on either the failed or the empty reply, so this tap asks for
        // it again and now gets the new goods.
        more(a);
        assertEquals(21, areas(a).size());
        assertEquals("远处20", areas(a).get(20));
    }

    @Test
    public void snatchingOpensTheGoodsDetailAndMarksTheRowTaken() throws Exception {
        driver(PHONE);
        Backend.Goods g = post("王府井", 39.9140, 116.4100, "北京南站", 39.8652, 116.3786);
        OrderListActivity a = start(OrderListActivity.class);
        snatch(a, "王府井");
        // The backend records the snatch at once. The detail for that goods id opens after a
        // second, and the row is marked taken.
        assertEquals("抢单成功，请尽快联系货主", toast());
        assertTrue(g.snatchers.contains(backend.user(PHONE).id));
        settle(1000);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(g.id, detail.getStringExtra("id"));
        assertEquals("已抢", status(a, "王府井"));
    }

    @Test
    public void refusedSnatchesShowTheServersReasonAndTheRowsState() throws Exception {
        driver(PHONE);
        Backend.Goods taken = post("王府井", 39.9140, 116.4100, "北京南站", 39.8652, 116.3786);
        Backend.Goods dealt = post("西单", 39.9070, 116.3740, "望京", 39.9960, 116.4700);
        Backend.Goods locked = post("国贸", 39.9080, 116.4600, "首都机场", 40.0799, 116.6031);
        Backend.Goods busy = post("中关村", 39.9830, 116.3150, "通州", 39.9000, 116.6500);
        OrderListActivity a = start(OrderListActivity.class);
        taken.snatchers.add(backend.user(PHONE).id); // on another phone
        snatch(a, "王府井");
        assertEquals("您已抢过该货源", toast());
        backend.deal(dealt.id, "13900000001");
        snatch(a, "西单");
        assertEquals("货源已成交", toast());
        // A snatch count with another driver in the list means the goods is under negotiation with
        // someone else.
        busy.snatched_count = 1;
        busy.snatchers.add("another driver");
        snatch(a, "中关村");
        assertEquals("货源正在与其他司机洽谈", toast());
        backend.lock(locked.id);
        snatch(a, "国贸");
        assertEquals("货源已锁定，请稍后再抢", toast());
        settle(1000);
        // After the refusals, each row shows the state the server gave: taken by this driver,
        // dealt, or dealt for the busy one.
        assertEquals("已抢", status(a, "王府井"));
        assertEquals("已成交", status(a, "西单"));
        assertEquals("已成交", status(a, "中关村"));
        // The locked row counts down seconds: above 50 after the settles so far, and lower a
        // second later.
        int left = Integer.parseInt(status(a, "国贸"));
        assertTrue(left > 50 && left <= 60);
        settle(1000);
        assertTrue(Integer.parseInt(status(a, "国贸")) < left);
    }

    @Test
    public void guestsUnapprovedDriversAndStaleTokensCannotSnatch() throws Exception {
        Backend.Goods g = post("王府井", 39.9140, 116.4100, "北京南站", 39.8652, 116.3786);
        OrderListActivity a = start(OrderListActivity.class);
        snatch(a, "王府井");
        // A guest is sent to log in.
        assertEquals("请先注册登录", toast());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        login(PHONE);
        snatch(a, "王府井");
        // A logged-in but unapproved driver is refused.
        assertEquals("审核未通过不能抢单", toast());
        backend.approveDriver(PHONE);
        // The stored status is set to 3 along with the backend approval, so the next refusal comes
        // only from the stale token.
        UserUtil.setStatus(a, 3);
        loginElsewhere();
        snatch(a, "王府井");
        assertEquals("登录已失效，请重新登录", toast());
        settle(1000);
        // After every refusal, the row still offers the snatch and the backend has no snatcher.
        assertEquals("抢", status(a, "王府井"));
        assertTrue(row(a, "王府井").findViewById(R.id.ll_order_status).isEnabled());
        assertTrue(g.snatchers.isEmpty());
    }

    @Test
    public void theVoiceIconSwitchesSpeakingOffAndOn() {
        OrderListActivity a = start(OrderListActivity.class);
        ImageView voice = (ImageView) a.findViewById(R.id.iv_voice);
        // The switch reacts to a touch dispatched through the activity, and each tap flips both
        // the saved setting and SpeakManager.isClosed.
        tap(a, voice);
        assertFalse(UserUtil.getSpeak(a));
        assertTrue(SpeakManager.isClosed);
        assertEquals(R.drawable.voice_closed, shadowOf(voice.getDrawable()).getCreatedFromResId());
        tap(a, voice);
        assertTrue(UserUtil.getSpeak(a));
        assertFalse(SpeakManager.isClosed);
        assertEquals(R.drawable.voice_open, shadowOf(voice.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theGrabAdapterMarksNoOrderOfANewListAndShowsACancelledOneAsCancelled() {
        OrderAdapter adapter = new OrderAdapter(RuntimeEnvironment.getApplication());
        adapter.setData(Arrays.asList(order(10), order(10)));
        // Marks row 0 as clicked, so it shows 已抢.
        adapter.setFlag(0, "click");
        View row = adapter.getView(0, null, null);
        assertEquals("已抢", status(row));
        // A new list drops the old flag, so row 0 shows 抢 and is enabled again. Status 70 shows
        // 已取消 and is disabled.
        adapter.setData(Arrays.asList(order(10), order(70)));
        // The same row view is passed back in to be reused, so stale flag or state would show if
        // setData did not reset it.
        row = adapter.getView(0, row, null);
        assertEquals("抢", status(row));
        assertTrue(row.findViewById(R.id.ll_order_status).isEnabled());
        row = adapter.getView(1, row, null);
        assertEquals("已取消", status(row));
        assertFalse(row.findViewById(R.id.ll_order_status).isEnabled());
    }

    private static Order order(int status) {
        Order o = new Order();
        o.setStatus(status);
        return o;
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.tv_order_status)).getText().toString();
    }

    /** Goods at growing distances (10 to 40 km), named 远处0.. */
    private void fill(int n) throws Exception {
        // Latitude grows 0.01 degrees per item, about 1.1 km. For example, 远处3 sits at 40.03, so a
        // larger index is always farther away.
        for (int i = 0; i < n; i++) post("远处" + i, 40.0 + i * 0.01, 116.3975, "通州", 39.9000, 116.6500);
    }

    /** The driver logs in on another phone: the token this phone holds goes stale. */
    private void loginElsewhere() {
        Backend.User u = backend.user(PHONE);
        // oldTokens is private. Putting the current token there and replacing it makes the backend
        // treat this phone's token as one that was superseded.
        Set<String> old = ReflectionHelpers.getField(u, "oldTokens");
        old.add(u.token);
        u.token = "another phone";
    }

    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.lv_order)).getRefreshableView();
    }

    private static List<String> areas(Activity a) {
        // The header wrapper is unwrapped, so only goods rows are counted, never header or footer.
        ListAdapter rows = ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
        List<String> areas = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) areas.add(((Order) rows.getItem(i)).getFromarea());
        return areas;
    }

    private static View row(Activity a, String area) {
        ListView lv = list(a);
        for (int i = 0; i < lv.getChildCount(); i++) {
            // The area is matched between newlines, so "\n远处1\n" finds 远处1 but not 远处10.
            if (texts(lv.getChildAt(i)).contains("\n" + area + "\n")) return lv.getChildAt(i);
        }
        throw new AssertionError(area + " not shown");
    }

    private static String status(Activity a, String area) {
        return ((TextView) row(a, area).findViewById(R.id.tv_order_status)).getText().toString();
    }

    private static void snatch(Activity a, String area) {
        // The status area is the snatch button.
        row(a, area).findViewById(R.id.ll_order_status).performClick();
        settle(500);
    }

    /** Taps the list's "load more" footer. */
    private static void more(Activity a) {
        ListView lv = list(a);
        ListAdapter rows = lv.getAdapter();
        // Footers occupy the last positions of the adapter. For footers,
        // HeaderViewListAdapter.getView returns the footer view itself, so it is found and clicked
        // even when off screen.
        for (int i = rows.getCount() - lv.getFooterViewsCount(); i < rows.getCount(); i++) {
            View v = rows.getView(i, null, lv);
            if (texts(v).contains("加载更多")) {
                v.performClick();
                settle(500);
                return;
            }
        }
        throw new AssertionError("no footer");
    }

    /** A press on the view's place in the window, dispatched to the activity as the screen would. */
    private static void tap(Activity a, View v) {
        // The press lands at the middle of the view's window position, so only a view actually
        // drawn there receives it.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + v.getWidth() / 2f,
                at[1] + v.getHeight() / 2f, 0);
        a.dispatchTouchEvent(down);
        settle(200);
    }
}
