/*
 * Checks rules several screens depend on: how the server answers signed requests and stale tokens,
 * how the often-used city ids stored as a comma list fill the city screen's four slots, and how
 * StringUtil joins map values. Request URLs are built with RequestHelper and only the JSON code of
 * the reply is compared.
 */
package com.bratavik.hyr.ndriver.common;

import android.app.Application;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.network.RequestHelper;
import com.bratavik.hyr.ndriver.common.utility.HttpUtil;
import com.bratavik.hyr.ndriver.common.utility.StringUtil;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.setting.activity.CityActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;


import static org.junit.Assert.assertEquals;

public class RulesTest extends AppCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serverTakesTheAppsSignOnlyAndTellsAStaleTokenToLogInAgain() throws Exception {
        login("13800000061");
        String url = userInfo();
        // The URL signed for getUserInfo gets code 0, but the same URL with another method name
        // swapped in gets code 1.
        assertEquals(0, code(url));
        assertEquals(1, code(url.replace("hyr.mobile.getUserInfo", "hyr.mobile.getRaffleList")));

        // a minute later the driver logs in again (as on another phone): the old token is stale
        minutePasses("13800000061");
        login("13800000061");
        // After the second login the old URL's token gets code 2, while a freshly built URL
        // carries the new token and gets 0.
        assertEquals(2, code(url));
        assertEquals(0, code(userInfo()));
    }

    @Test
    public void oftenCitiesAreLookedUpByIdInXnumOrder() {
        login("13800000062");
        UserUtil.setOftencity(app, "330300,440300,110100"); // as CityActivity keeps them
        CityActivity city = start(CityActivity.class);
        assertEquals("北京", text(city, R.id.tv_city_one));
        assertEquals("深圳", text(city, R.id.tv_city_two));
        assertEquals("温州", text(city, R.id.tv_city_three));
        // The stored order is 330300, 440300, 110100, yet the slots read 北京, 深圳, 温州; with only
        // three ids the fourth slot stays empty.
        assertEquals("", text(city, R.id.tv_city_four));
    }

    @Test
    public void mapValuesJoinWithTheSeparatorAndAnEmptyMapGivesAnEmptyText() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // An empty map gives an empty string, not null or a lone separator.
        assertEquals("", StringUtil.map2StrWithPatter(map, ","));
        map.put("a", "1");
        map.put("b", "2");
        assertEquals("1,2", StringUtil.map2StrWithPatter(map, ","));
    }

    private String userInfo() {
        return RequestHelper.buildUrl(app, Urls.getMopHostUrl(), "hyr.mobile.getUserInfo", new HashMap<String, String>(), false);
    }

    private static int code(String url) throws Exception {
        // Only the code field of the JSON reply is returned; the tests compare it with 0, 1 and 2.
        return new JSONObject(HttpUtil.get(url, false)).getInt("code");
    }
}
