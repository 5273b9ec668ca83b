/*
 * Tests filing a complaint. From an order detail of a snatched goods, a reason grid is shown with
 * the poster's name filled in. Choosing the reason at position 2 sends id 803 with the goods,
 * poster, trimmed remark and driver. The six-row layout starts with the first reason ticked and
 * refuses a submit with none ticked. The asserts show row n is sent as 80n, with several ticked
 * ids joined by commas.
 */
package com.bratavik.hyr.ndriver.truck;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.order.activity.OrderDetailActivity;
import com.bratavik.hyr.ndriver.truck.activity.ComplaintActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ComplaintTest extends AppCase {
    private static final String PHONE = "13811112222";

    @Test
    public void complaintFromTheOrderDetailReachesTheServerWithTheChosenReason() throws Exception {
        driver(PHONE);
        Backend.Goods g = post("朝阳区望京", 39.99, 116.47, "丰台区新发地", 39.82, 116.37);
        // Added to the snatchers directly so the driver can open the detail of this goods.
        g.snatchers.add(backend.user(PHONE).id);
        Activity detail = start(OrderDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("id", g.id));
        click(detail, R.id.tv_order_complaint);
        Activity cmpt = next(detail);
        // The complaint screen comes up with the poster's name already filled in.
        assertEquals("王先生", text(cmpt, R.id.et_complaint_name));
        GridView grid = (GridView) cmpt.findViewById(R.id.gv_cmpt);
        String reasons = texts(grid);
        assertTrue(reasons, reasons.contains("虚假货源") && reasons.contains("态度恶劣") && reasons.contains("其他"));

        // Grid position 2 is sent as reason 803.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // The surrounding spaces are trimmed before the remark is sent.
        type(cmpt, R.id.et_content, "  运费比说好的少一半 ");
        click(cmpt, R.id.tv_complaint_submit);
        settle(500);
        assertEquals("投诉成功", toast());
        assertTrue(cmpt.isFinishing());
        Map<String, String> c = backend.getComplaints().get(0);
        assertEquals("803", c.get("complaint_id"));
        assertEquals(g.id, c.get("goods_id"));
        // The complaint names the goods' poster as the user complained about.
        assertEquals(g.createuser, c.get("userid"));
        assertEquals("运费比说好的少一半", c.get("remark"));
        assertEquals(backend.user(PHONE).id, c.get("driver"));
    }

    @Test
    public void sixReasonRowsSendTheTickedOnesAndAComplaintWithNoneIsRefused() throws Exception {
        driver(PHONE);
        // Started directly with the complaint target's id, name and goods id instead of through
        // the detail screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComplaintActivity.class)
                .putExtra("id", "2001").putExtra("name", "王先生").putExtra("goods_id", "1005");
        Activity a = start(ComplaintActivity.class, intent);
        assertEquals("虚假货源", text(a, R.id.tv_reason_one));
        assertEquals("态度恶劣", text(a, R.id.tv_reason_four));

        click(a, R.id.ll_reason_one); // unticks the preselected reason
        click(a, R.id.tv_complaint_submit);
        settle(500);
        // contains is used because the refusal toast may carry more than this text.
        assertTrue(toast(), toast().contains("请选择投诉原因"));
        assertFalse(a.isFinishing());
        // The refused submit left the screen open and sent nothing to the server.
        assertTrue(backend.getComplaints().isEmpty());

        click(a, R.id.ll_reason_two);
        click(a, R.id.ll_reason_four);
        click(a, R.id.tv_complaint_submit);
        settle(500);
        assertEquals("投诉成功", toast());
        assertTrue(a.isFinishing());
        Map<String, String> c = backend.getComplaints().get(0);
        assertEquals(new HashSet<String>(Arrays.asList("802", "804")),
                new HashSet<String>(Arrays.asList(c.get("complaint_id").split(","))));
        assertEquals("1005", c.get("goods_id"));
    }

    @Test
    public void theLastTwoRowsSendTheirReasons() throws Exception {
        driver(PHONE);
        Activity a = start(ComplaintActivity.class, new Intent(RuntimeEnvironment.getApplication(), ComplaintActivity.class)
                .putExtra("id", "2001").putExtra("name", "王先生").putExtra("goods_id", "1005"));
        // Unticking the first row leaves only rows five and six, so 805 and 806 are sent.
        click(a, R.id.ll_reason_one);
        click(a, R.id.ll_reason_five);
        click(a, R.id.ll_reason_six);
        click(a, R.id.tv_complaint_submit);
        settle(500);
        assertEquals("投诉成功", toast());
        assertEquals(new HashSet<String>(Arrays.asList("805", "806")),
                new HashSet<String>(Arrays.asList(backend.getComplaints().get(0).get("complaint_id").split(","))));
    }
}
