/*
 * Each test drives the app's location and sync helpers directly and checks what reaches the
 * backend: the socket frames it collects, the user records it stores, or the dictionary entries it
 * serves. Frames are compared as raw text, so field order and separators in the KEEPR and GPSDU
 * formats are part of what is tested.
 */
package com.bratavik.hyr.ndriver.common;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.common.entity.DictModel;
import com.bratavik.hyr.ndriver.common.location.LocationHelper;
import com.bratavik.hyr.ndriver.common.utility.CitySyncHelper;
import com.bratavik.hyr.ndriver.common.utility.DeviceUtil;
import com.bratavik.hyr.ndriver.common.utility.DictSyncHelper;
import com.bratavik.hyr.ndriver.common.utility.PrefUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs HyrApplication.onCreate starts: GPS reporting, the keep-alive frame, dictionary and city sync. */
public class BackgroundTest extends AppCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartSaysOnlineAndALoggedInDriversFixReachesTheGpsServer() throws Exception {
        assertTrue(backend.waitForFrames(1, 5000).contains("~KEEPR&5&2001|2|" + DeviceUtil.getDeviceId(app) + "#"));
        login("13800000051"); // the start's own fix came before: no driver, no frame
        // With 0 ms gpsFrame still polls once, because its do-while runs the body before checking
        // the deadline.
        assertEquals(null, gpsFrame("13800000051", 0));

        Host.place(39.9200, 116.4100, "北京", "北京市东城区王府井大街1号");
        locate();
        String frame = gpsFrame("13800000051", 5000);
        // The frame carries the phone, a 14-digit timestamp, then longitude before latitude and
        // two zero fields; only the value after baiduCode is matched loosely.
        assertTrue(frame, frame.matches("~2001&GPSDU&2\\|13800000051\\|\\d{14}\\|116\\.41\\|39\\.92\\|0\\.0\\|0\\|"
                + "\\{map:baidu,loc_type:161,addr_str:北京市东城区王府井大街1号,radius:35\\.00,baiduCode:.*}#"));
        Backend.User u = backend.user("13800000051");
        assertEquals(39.92, u.lat, 1e-9);
        assertEquals(116.41, u.lng, 1e-9);
    }

    @Test
    public void withoutTheRightToReadThePhoneStateTheDeviceIdIsThePushOne() {
        String id = DeviceUtil.getDeviceId(app);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertEquals(id, DeviceUtil.getDeviceId(app));
    }

    @Test
    public void aFixThatCouldNotBeSentIsSavedAndSentAtTheNextStart() throws Exception {
        login("13800000052");
        Host.place(39.9300, 116.4200, "北京", "北京市东城区东直门内大街2号");
        int port = backend.getSocketPort();
        // The port is read before stopping so the backend can reopen on the same one, where the
        // app still expects it.
        backend.stop();
        locate();
        File saved = new File(app.getFilesDir(), "latlng.txt");
        // Polls up to 100 times at 50 ms, about 5 s, until the unsent frame appears on disk.
        for (int i = 0; i < 100 && !saved.exists(); i++) settle(50);
        String frame = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        assertTrue(frame, frame.startsWith("~2001&GPSDU&2|13800000052|") && frame.contains("|116.42|39.93|"));

        backend.start(port);
        new LocationHelper(app).clearHistory(); // as the next HyrApplication.onCreate does
        // The resent frame must match the saved text exactly, and the file must be gone
        // afterwards.
        assertEquals(frame, gpsFrame("13800000052", 5000));
        for (int i = 0; i < 100 && saved.exists(); i++) settle(50);
        assertFalse(saved.exists());
    }

    @Test
    public void firstRunSeedsFromRawAndSyncBringsChangedDictionaryEntries() throws Exception {
        // These values come from the raw seed data loaded on first run, before any sync with the
        // backend.
        assertEquals("2015-06-01 00:00:00", PrefUtil.getStringPreference(app, "hyr_driver", "key_sys_dict_city_updatetime", ""));
        assertEquals("杭州", CitySyncHelper.getCityById(CitySyncHelper.CITY_TYPE_BRATAVIK, "330100").getName());
        assertEquals("[301=厢式, 302=平板, 303=高栏, 304=冷藏]", dict("hyr_truck.carriagetype"));

        backend.putDict("hyr_truck.carriagetype", "301", "厢式货车");
        backend.putDict("hyr_truck.carriagetype", "305", "自卸");
        // The sync must replace 301's value and add 305 while leaving 302 to 304 as they were.
        DictSyncHelper.syncDictList(app);
        settle(500);
        assertEquals("[301=厢式货车, 302=平板, 303=高栏, 304=冷藏, 305=自卸]", dict("hyr_truck.carriagetype"));
    }

    /** A position fix as HyrApplication.onCreate asks for it. */
    private void locate() {
        LocationHelper helper = new LocationHelper(app);
        helper.initLocation();
        helper.startLocation();
        settle(100);
    }

    /** The first GPSDU frame of this phone that the GPS server got within ms, or null. */
    private String gpsFrame(String phone, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            // Each pass waits up to 100 ms for one frame more than the backend holds now, then
            // scans the whole list; the loop repeats until ms has passed.
            List<String> frames = backend.waitForFrames(backend.getFrames().size() + 1, 100);
            for (String f : frames) if (f.startsWith("~2001&GPSDU&2|" + phone + "|")) return f;
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Renders a dictionary type as id=value pairs in the order getDictByType returns them, so an
     * assertion checks both content and order.
     */
    private static String dict(String type) {
        List<String> set = new ArrayList<String>();
        for (DictModel d : DictSyncHelper.getDictByType(type)) set.add(d.getId() + "=" + d.getValue());
        return set.toString();
    }
}
