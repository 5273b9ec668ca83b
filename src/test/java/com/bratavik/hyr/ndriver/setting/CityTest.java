/*
 * Tests choosing five often-used cities. Each of the five rows starts SelectAddressActivity for a
 * result. The test drives that picker by clicking a province and then a city, and hands its result
 * back to the city screen. Confirming saves the five city codes on the server, and a new city
 * screen shows them again. Confirming with no stored user is refused.
 */
package com.bratavik.hyr.ndriver.setting;

import android.content.Intent;
import android.widget.ListView;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.setting.activity.CityActivity;
import com.bratavik.hyr.ndriver.setting.activity.ProfileActivity;
import com.bratavik.hyr.ndriver.truck.activity.SelectAddressActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CityTest extends AppCase {

    /**
     * Parallel arrays: clicking ROWS[i] fills the text view NAMES[i].
     */
    private static final int[] ROWS = {R.id.ll_city_one, R.id.ll_city_two, R.id.ll_city_three, R.id.ll_city_four,
            R.id.ll_city_five};
    private static final int[] NAMES = {R.id.tv_city_one, R.id.tv_city_two, R.id.tv_city_three, R.id.tv_city_four,
            R.id.tv_city_five};

    @Test
    public void fiveOftenCitiesArePickedAndSaved() {
        driver("13800000031");
        ProfileActivity p = start(ProfileActivity.class);
        p.toCityActivity(null);
        CityActivity c = (CityActivity) next(p);
        // province row (全国 first), city row: 北京 北京, then 广东's 广州 深圳 佛山 东莞
        int[][] picks = {{1, 0}, {4, 0}, {4, 1}, {4, 2}, {4, 3}};
        String[] names = {"北京", "广州", "深圳", "佛山", "东莞"};
        for (int i = 0; i < 5; i++) {
            c.findViewById(ROWS[i]).performClick();
            // The request intent serves both to build the picker and to route its result back to
            // the city screen.
            Intent asked = shadowOf(c).getNextStartedActivityForResult().intent;
            SelectAddressActivity s = Robolectric.buildActivity(SelectAddressActivity.class, asked).setup().get();
            ((ListView) s.findViewById(R.id.listView)).performItemClick(null, picks[i][0], picks[i][0]);
            ((ListView) s.findViewById(R.id.subListView)).performItemClick(null, picks[i][1], picks[i][1]);
            // Picking a city ends the picker on its own.
            assertTrue(s.isFinishing());
            // Delivers the picker's result code and intent as if it had returned to the city
            // screen.
            shadowOf(c).receiveResult(asked, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
            assertEquals(names[i], text(c, NAMES[i]));
        }
        click(c, R.id.ll_title_next);
        settle(300);
        // Compared as sets, so only which five codes were saved matters, not their order.
        assertEquals(new HashSet<String>(Arrays.asList("110100", "440100", "440300", "440600", "441900")),
                new HashSet<String>(Arrays.asList(backend.user("13800000031").oftencity.split(","))));
        assertEquals("修改成功", toast());
        assertTrue(c.isFinishing());
        // opened again, the screen shows the saved cities
        c = start(CityActivity.class);
        HashSet<String> shown = new HashSet<String>();
        for (int id : NAMES) shown.add(text(c, id));
        assertEquals(new HashSet<String>(Arrays.asList(names)), shown);
    }

    @Test
    public void confirmWithoutAStoredUserAsksForLogin() {
        // No driver is registered in this test.
        CityActivity c = start(CityActivity.class);
        click(c, R.id.ll_title_next);
        assertEquals("请先注册登录", toast());
    }
}
