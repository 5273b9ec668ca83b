/*
 * Tests the driver's own order lists against the in-process backend. Goods the driver snatched
 * show as doing, dealt goods show as finished, and both appear in the history list; goods posted
 * but never snatched show in none of them. The tests also drive the load-more footer, which adds
 * pages of 20 rows as the counts show, and check how the row adapter reuses a view for a cancelled
 * order. Each test registers the driver first and seeds goods through snatched. It then opens a
 * list either from the main or goods screen or directly with an order_status extra.
 */
package com.bratavik.hyr.ndriver.order;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;
import com.bratavik.hyr.ndriver.order.activity.OrderListActivity;
import com.bratavik.hyr.ndriver.order.activity.OrderMyListActivity;
import com.bratavik.hyr.ndriver.order.entity.Order;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OrderMyListTest extends AppCase {
    private static final String PHONE = "13811112222";

    /**
     * Posts goods between two fixed points and adds the driver's user id to its snatchers, so the
     * backend counts it as snatched by PHONE without going through the app's snatch flow. The
     * returned goods gives callers its id to deal or cancel.
     */
    private Backend.Goods snatched(String from, String to) throws Exception {
        Backend.Goods g = post(from, 39.95, 116.30, to, 39.85, 116.45);
        g.snatchers.add(backend.user(PHONE).id);
        return g;
    }

    /**
     * The pull-to-refresh widget wraps a plain ListView whose adapter is a HeaderViewListAdapter
     * because of its header and footer views. Its wrapped adapter counts only order rows, while
     * position getHeadersCount() + rows reaches the first footer.
     */
    private static HeaderViewListAdapter rows(Activity list) {
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.lv_order)).getRefreshableView();
        return (HeaderViewListAdapter) lv.getAdapter();
    }

    @Test
    public void doingFinishedAndAllListTheDriversSnatchedGoodsWithTheirStates() throws Exception {
        driver(PHONE);
        snatched("朝阳区望京", "丰台区新发地");
        Backend.Goods dealt = snatched("海淀区中关村", "通州区马驹桥");
        // Dealing the second goods moves it out of the doing list and into the finished one.
        backend.deal(dealt.id, PHONE);
        // Posted but not snatched, so every list below must leave it out.
        post("大兴区黄村", 39.73, 116.33, "顺义区后沙峪", 40.1, 116.5);

        MainActivity main = start(MainActivity.class);
        main.toOrderProcessActivity(null);
        // next returns the activity that main started, which is the doing list.
        Activity doing = next(main);
        assertEquals("进行中的订单", text(doing, R.id.tv_title_curr));
        String shown = texts(doing.findViewById(R.id.lv_order));
        assertTrue(shown, shown.contains("朝阳区望京") && shown.contains("已抢"));
        assertFalse(shown, shown.contains("海淀区中关村") || shown.contains("大兴区黄村"));

        main.toOrderOverActivity(null);
        Activity over = next(main);
        assertEquals("已成交的订单", text(over, R.id.tv_title_curr));
        shown = texts(over.findViewById(R.id.lv_order));
        assertTrue(shown, shown.contains("海淀区中关村") && shown.contains("已成交"));
        assertFalse(shown, shown.contains("朝阳区望京") || shown.contains("大兴区黄村"));

        // The history list is reached from the goods list's title button, not from the main
        // screen.
        OrderListActivity goods = start(OrderListActivity.class);
        click(goods, R.id.ll_title_next);
        Activity all = next(goods);
        assertEquals("历史订单", text(all, R.id.tv_title_curr));
        shown = texts(all.findViewById(R.id.lv_order));
        assertTrue(shown, shown.contains("朝阳区望京") && shown.contains("海淀区中关村"));
        assertFalse(shown, shown.contains("大兴区黄村"));
    }

    @Test
    public void loadMoreAppendsTheNextPageAndAsksForItAgainAfterAnEmptyOne() throws Exception {
        driver(PHONE);
        // Twenty snatched goods fill exactly the first page, so the footer sits right after row
        // 20.
        for (int i = 0; i < 20; i++) snatched("朝阳区" + i + "号", "丰台区" + i + "号");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderMyListActivity.class);
        Activity list = start(OrderMyListActivity.class, intent.putExtra("order_status", 0));
        HeaderViewListAdapter rows = rows(list);
        assertEquals(20, rows.getWrappedAdapter().getCount());
        // Headers plus 20 is the first position past the order rows, which is the load-more
        // footer.
        View more = rows.getView(rows.getHeadersCount() + 20, null, null);

        // Page 2 is empty here, so the tap shows the no-more toast and leaves the 20 rows as they
        // were.
        more.performClick();
        settle(800);
        assertEquals("没有更多", toast());
        assertEquals(20, rows.getWrappedAdapter().getCount());

        // newest first: one more goods pushes the oldest onto page 2, which is asked for again
        snatched("朝阳区新", "丰台区新");
        more.performClick();
        settle(800);
        // The count grows from 20 to 21 rather than staying put, which shows the empty answer did
        // not advance the page. The tap asked for page 2 again; with 21 goods newest first, that
        // page holds only the oldest goods, 朝阳区0号, appended at index 20.
        assertEquals(21, rows.getWrappedAdapter().getCount());
        assertEquals("朝阳区0号", ((Order) rows.getItem(rows.getHeadersCount() + 20)).getFromarea());
    }

    @Test
    public void aSecondTapWhileTheNextPageLoadsKeepsTheRowsAndThePage() throws Exception {
        driver(PHONE);
        // 45 goods make pages of 20, 20 and 5.
        for (int i = 0; i < 45; i++) snatched("朝阳区" + i + "号", "丰台区" + i + "号");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderMyListActivity.class);
        HeaderViewListAdapter rows = rows(start(OrderMyListActivity.class, intent.putExtra("order_status", 0)));
        View more = rows.getView(rows.getHeadersCount() + 20, null, null);
        more.performClick();
        // The second tap comes while page 2 is still loading. The count of 40 after settling shows
        // that only one page was appended and the page number moved only once.
        more.performClick();
        settle(800);
        assertEquals(40, rows.getWrappedAdapter().getCount());
        // The next tap then fetches page 3 with the last 5 goods, giving 20 + 20 + 5 = 45.
        more.performClick();
        settle(800);
        assertEquals(45, rows.getWrappedAdapter().getCount());
    }

    @Test
    public void aCancelledOrderShowsAsCancelledInAReusedRow() throws Exception {
        driver(PHONE);
        // This goods is cancelled before the second one is posted, so it is older and lists
        // second.
        backend.cancel(snatched("朝阳区望京", "丰台区新发地").id);
        snatched("海淀区中关村", "通州区马驹桥"); // newest first: above the cancelled one
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderMyListActivity.class);
        // Under order_status 2 both the snatched and the cancelled goods are listed.
        ListAdapter rows = rows(start(OrderMyListActivity.class, intent.putExtra("order_status", 2))).getWrappedAdapter();
        // A null convertView builds a fresh row for the newest goods, which is still snatched.
        View row = rows.getView(0, null, null);
        assertTrue(texts(row).contains("已抢"));
        // Passing the first row back as convertView makes the adapter rebind a reused view. The
        // asserts check that the cancelled text and the disabled status button replace the
        // snatched row's state.
        row = rows.getView(1, row, null);
        assertTrue(texts(row), texts(row).contains("朝阳区望京") && texts(row).contains("已取消"));
        assertFalse(row.findViewById(R.id.ll_order_status).isEnabled());
    }
}
