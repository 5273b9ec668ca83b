/*
 * Checks the truck map, the preview map, the truck list and the truck detail screen against the
 * backend that AppCase exposes. The map tests log a driver in and give the device a position
 * through Host.place, then wait until the backend marks that user located before counting markers.
 * Markers are the ImageView children of the MapView. A tap on one adds a pop-up, whose texts are
 * then read. The list test checks that a row's call button and the detail screen's 电话联系 both start
 * the same ACTION_CALL intent.
 */
package com.bratavik.hyr.ndriver.truck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.HyrApplication;
import com.bratavik.hyr.ndriver.common.location.LocationHelper;
import com.bratavik.hyr.ndriver.login.PreviewActivity;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;
import com.bratavik.hyr.ndriver.truck.activity.TruckDetailActivity;
import com.bratavik.hyr.ndriver.truck.activity.TruckListActivity;
import com.bratavik.hyr.ndriver.truck.activity.TruckMapActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TruckTest extends AppCase {

    @Test
    public void nearbyDriversAreMarkersAndATapShowsTheTruck() throws Exception {
        // as a preview (mode 0): nobody near yet, a post button instead of back
        TruckMapActivity preview = start(TruckMapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TruckMapActivity.class).putExtra("mode", 0));
        assertEquals("附近暂无可服务车辆", toast());
        assertEquals("0", text(preview, R.id.tv_truck_number));
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.ll_title_pre).getVisibility());
        click(preview, R.id.tv_preview_post);
        assertEquals(MainActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preview.isFinishing());

        // the driver of a 4.2 m box truck logs in here and the phone reports its position
        login("13800000021");
        Backend.User u = backend.user("13800000021");
        u.carnum = "京A12345";
        u.realname = "张师傅";
        // 601 and 704 are the ids that the pop-up must show as 厢式 and 4.2米.
        u.carriagetype = "601";
        u.length = "704";
        Host.place(39.9100, 116.4000, "北京", "北京市东城区东单北大街3号");
        LocationHelper gps = new LocationHelper(RuntimeEnvironment.getApplication());
        gps.initLocation();
        gps.startLocation();
        // Polls up to 100 times with settle(50) until the GPS report has reached the backend and
        // set located. The map is started only after that, so its search can find this driver.
        for (int i = 0; i < 100 && !backend.user("13800000021").located; i++) settle(50);
        TruckMapActivity map = start(TruckMapActivity.class);
        assertEquals("1", text(map, R.id.tv_truck_number));
        assertEquals(View.VISIBLE, map.findViewById(R.id.ll_title_pre).getVisibility());
        List<ImageView> markers = markers(map);
        assertEquals(1, markers.size());
        markers.get(0).performClick();
        String pop = texts(map.findViewById(R.id.bmapView));
        // Only the end is compared, because texts collects every text in the map view and the
        // pop-up's lines come last.
        assertTrue(pop, pop.endsWith("京A12345\n张师傅  厢式  4.2米\n"));
    }

    @Test
    public void withoutAFixTheMapWaitsForOneInsteadOfSearchingAroundNowhere() {
        login("13800000021");
        Backend.User u = backend.user("13800000021");
        u.located = true;
        u.lat = 39.9100;
        u.lng = 116.4000;
        // With no network fix the map has no position at start. The fix comes only from the later
        // Host.place, so a count of 1 after settle(1500) shows that the map searched once that fix
        // arrived.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        TruckMapActivity map = start(TruckMapActivity.class);
        Host.place(39.9100, 116.4000, "北京", "北京市东城区东单北大街3号");
        settle(1500);
        assertEquals("1", text(map, R.id.tv_truck_number));
    }

    @Test
    public void previewMarksTheDeviceAndGreetsOnTap() {
        PreviewActivity preview = start(PreviewActivity.class);
        assertTrue(preview.findViewById(R.id.tv_preview_post).isShown());
        assertEquals(View.GONE, preview.findViewById(R.id.pb).getVisibility());
        // 39.9087 is the latitude that Host.App places the device at on start, so the app's
        // current location comes from that fix.
        assertEquals(39.9087, HyrApplication.getHyrApp().getCurrLocation().getLatitude(), 1e-6);
        List<ImageView> markers = markers(preview);
        assertEquals(1, markers.size());
        markers.get(0).performClick();
        MapView map = (MapView) preview.findViewById(R.id.bmapView);
        // The pop-up is the last child that the tap added to the MapView.
        TextView pop = (TextView) map.getChildAt(map.getChildCount() - 1);
        assertEquals("你敢点我吗？", pop.getText().toString());
        // The tap changes the pop-up's text in place, so the same TextView is read again.
        pop.performClick();
        assertEquals("恭喜发财!", pop.getText().toString());
    }

    @Test
    public void truckRowsAndDetailCallTheTruck() {
        TruckListActivity list = start(TruckListActivity.class);
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.lv_nearby)).getRefreshableView();
        // Counts only data rows by leaving out the header and footer views that the
        // pull-to-refresh list adds.
        assertEquals(10, rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        // ViewGroup.findViewById returns the first match in depth-first order, which is the call
        // button of the first visible row.
        rows.findViewById(R.id.ll_call).performClick();
        assertCall(shadowOf(list).getNextStartedActivity());

        int first = rows.getHeaderViewsCount();
        // first is the adapter position of the first data row, after the headers. getChildAt needs
        // that position relative to the first visible child.
        rows.performItemClick(rows.getChildAt(first - rows.getFirstVisiblePosition()), first, 0);
        Activity detail = next(list);
        assertEquals(TruckDetailActivity.class, detail.getClass());
        // The detail's call button has no id used here, so it is found by its label, starting from
        // the decor view.
        find(detail.getWindow().getDecorView(), "电话联系").performClick();
        assertCall(shadowOf(detail).getNextStartedActivity());
    }

    private static void assertCall(Intent call) {
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel://10000000000", call.getDataString());
    }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text equals text, or null when none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The map's markers: its ImageView children. */
    private static List<ImageView> markers(Activity activity) {
        MapView map = (MapView) activity.findViewById(R.id.bmapView);
        List<ImageView> markers = new ArrayList<ImageView>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Other children, such as the pop-up TextView, are skipped, so the list holds markers
            // only.
            if (map.getChildAt(i) instanceof ImageView) markers.add((ImageView) map.getChildAt(i));
        }
        return markers;
    }

}
