/*
 * Drives the type picker and the city picker under Robolectric. Each screen shows a first list,
 * and a pick there fills a second list. A pick in the second list finishes the activity with
 * RESULT_OK and the chosen values as extras. start, settle and texts come from AppCase. rows and
 * pick call settle(100) before reading a list or after a click, so rows that load later are in
 * place before the next assertion.
 */
package com.bratavik.hyr.ndriver.truck;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ListView;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.entity.City;
import com.bratavik.hyr.ndriver.truck.activity.SelectAddressActivity;
import com.bratavik.hyr.ndriver.truck.activity.SelectTypeActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelectTest extends AppCase {

    @Test
    public void typePickerListsTypesThenTheirLengthsAndReturnsThePair() {
        SelectTypeActivity a = start(SelectTypeActivity.class);
        assertEquals("厢式\n平板\n高栏\n冷藏\n", rows(a, R.id.listView));
        // Row 1 of the first list is 平板, and picking it fills subListView with lengths.
        pick(a, R.id.listView, 1);
        assertEquals("3.3 米\n4.2 米\n5.2 米\n6.8 米\n", rows(a, R.id.subListView));
        // Row 2 is 5.2 米. The result carries the ids 602 and 705 beside the shown values, so ids
        // and labels are checked separately.
        pick(a, R.id.subListView, 2);
        Intent result = result(a);
        assertEquals("602", result.getStringExtra("typeId"));
        assertEquals("平板", result.getStringExtra("typeValue"));
        assertEquals("705", result.getStringExtra("lengthId"));
        assertEquals("5.2", result.getStringExtra("lengthValue"));
    }

    @Test
    public void cityPickerListsProvincesThenTheirCitiesAndReturnsTheCity() {
        SelectAddressActivity a = start(SelectAddressActivity.class);
        assertEquals("全国\n北京\n上海\n浙江\n广东\n", rows(a, R.id.listView));
        pick(a, R.id.listView, 3);
        assertEquals("杭州\n宁波\n温州\n", rows(a, R.id.subListView));
        pick(a, R.id.subListView, 1);
        // the result crosses to the caller as a parcel
        Parcel p = Parcel.obtain();
        result(a).writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(p);
        // Bundle extras are unparcelled lazily, so City's class loader has to be set before
        // getParcelableExtra, or the City class cannot be resolved.
        back.setExtrasClassLoader(City.class.getClassLoader());
        City city = back.getParcelableExtra("city");
        assertEquals("330200", city.getId());
        assertEquals("宁波", city.getName());
    }

    private static String rows(Activity a, int list) {
        settle(100);
        return texts(a.findViewById(list));
    }

    private static void pick(Activity a, int list, int position) {
        ListView l = (ListView) a.findViewById(list);
        // The position is also passed as the row id. getChildAt(position) gives that row's view
        // because the short list is still scrolled to its top.
        l.performItemClick(l.getChildAt(position), position, position);
        settle(100);
    }

    private static Intent result(Activity a) {
        // A result is read only from an activity that has finished itself with RESULT_OK.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }
}
