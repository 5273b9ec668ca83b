/*
 * Keeps the local province and city tables in step with a nested area, province and city tree
 * taken from three sources: a server sync, the bundled raw resource and an XML asset. The two JSON
 * paths walk the same result layout, build Province and City lists in memory, pass both to
 * storeCities, and then store the tree's updatetime in the hyr_driver preferences. syncCityDict
 * sends that stored value with its request, so the server gets only the empty default until
 * initLocalData or an earlier sync has stored one. All database writes and lookups go through the
 * handle DbHelper gives for key 0.
 */
package com.bratavik.hyr.ndriver.common.utility;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.database.DbHelper;
import com.bratavik.hyr.ndriver.common.entity.City;
import com.bratavik.hyr.ndriver.common.entity.Province;
import com.bratavik.hyr.ndriver.common.network.RequestHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class CitySyncHelper {

    /**
     * Type tags stored on City rows; every path in this class writes CITY_TYPE_BRATAVIK, and
     * CITY_TYPE_STANDARD is never written here.
     */
    public static final String CITY_TYPE_STANDARD = "1";
    public static final String CITY_TYPE_BRATAVIK = "2";

    /**
     * Starts an incremental city sync; it returns as soon as the request is queued, and the result
     * is handled later by listener or errorListener.
     */
    public static void syncCityDict(Context context) {

        // Copied into a final local so the anonymous listener can reach it.
        final Context _context = context;
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String str) {
                try {
                    JSONObject response = new JSONObject(str);
                    int code = response.getInt("code");
                    // Any other code ends the callback with nothing stored and the saved
                    // updatetime unchanged.
                    if (code == 0) {
                        String dataStr = response.getString("data");
                        // An empty, "[]" or "null" data field also returns before the preference
                        // is written, so the next sync sends the same updatetime again.
                        if (TextUtils.isEmpty(dataStr) || "[]".equals(dataStr) || "null".equals(dataStr))
                            return;

                        InputStream inputStream = _context.getResources().openRawResource(R.raw.city);
                        byte[] buffer = new byte[inputStream.available()];
                        inputStream.read(buffer);
                        inputStream.close();
                        String cityStr = new String(buffer, "UTF-8");
                        JSONObject cityposition = new JSONObject(cityStr);
                        cityposition.getString("updatetime");

                        JSONObject data = response.getJSONObject("data");
                        // Read before the tree is walked, so a response without updatetime fails
                        // into the catch before anything is built.
                        String updatetime = data.getString("updatetime");

                        List<Province> provinceList = new ArrayList<Province>();
                        List<City> cityList = new ArrayList<City>();

                        String resultStr = data.getString("result");
                        // With no result the tables are left alone, but the new updatetime below
                        // is still saved.
                        if (!TextUtils.isEmpty(resultStr) && !"[]".equals(resultStr) && !"null".equals(resultStr)) {
                            JSONObject result = data.getJSONObject("result");
                            // Layout is result → areaId → provinceId → province object (name,
                            // abbreviation, xnum, cityList) → cityId → city object (name, xnum).
                            // For example, result {"1":{"11":{…,"cityList":{"1101":{…}}}}} gives
                            // Province("11","1",…) and City("1101", type "2", …) linked to it.
                            Iterator<String> areaIds = result.keys();
                            while (areaIds.hasNext()) {
                                String areaId = areaIds.next();
                                JSONObject area = result.getJSONObject(areaId);
                                Iterator<String> provinceIds = area.keys();
                                while (provinceIds.hasNext()) {
                                    String provinceId = provinceIds.next();
                                    JSONObject province = area.getJSONObject(provinceId);

                                    Province p = new Province(provinceId, areaId, province.getString("name"));

                                    p.setAbbreviation(province.getString("abbreviation"));
                                    p.setXnum(province.getString("xnum"));

                                    provinceList.add(p);

                                    JSONObject citysJson = province.getJSONObject("cityList");
                                    Iterator<String> cityids = citysJson.keys();
                                    while (cityids.hasNext()) {
                                        String cityId = cityids.next();
                                        JSONObject city = citysJson.getJSONObject(cityId);

                                        // Each City keeps a reference to the Province object built
                                        // just above, which ties it to its parent.
                                        City c = new City(cityId, CITY_TYPE_BRATAVIK, city.getString("name"), city.getString("xnum"), p);
                                        cityList.add(c);
                                    }
                                }
                            }

                            // Runs only after the whole tree is read, so one bad province or city
                            // leaves both tables untouched.
                            storeCities(_context, provinceList, cityList);
                        }
                        // Saved only once the changes are stored, so a failed parse or save is
                        // asked for again by the next sync.
                        PrefUtil.saveStringPreferences(_context, "hyr_driver", "key_sys_dict_city_updatetime", updatetime);
                    }
                } catch (Exception e) {
                    // A missing key, a bad JSON value or a DbException from storeCities all end
                    // here and are only logged.
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are logged only; nothing here retries.
                error.printStackTrace();
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        String updatetime;
        // Empty string when no updatetime has been saved yet.
        updatetime = PrefUtil.getStringPreference(context, "hyr_driver", "key_sys_dict_city_updatetime", "");
        params.put("updatetime", updatetime);
        // The stored updatetime is the only parameter this request sends.
        RequestHelper.createRequest(context, Urls.getMopHostUrl(), Urls.METHOD_SYNC_CITY_LIST, true,
                params, true, null, listener, errorListener);

    }

    /**
     * Seeds the database from the bundled raw resource, which has the same area, province and city
     * layout as the server's data field. Once they are stored, it sets the updatetime that later
     * syncs send.
     */
    public static void initLocalData(Context context) {
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.city);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String cityStr = new String(buffer, "UTF-8");
            JSONObject data = new JSONObject(cityStr);
            // Taken from the top level of the file, beside result, the same way syncCityDict reads
            // it from the response's data object.
            String updatetime = data.getString("updatetime");

            List<Province> provinceList = new ArrayList<Province>();
            List<City> cityList = new ArrayList<City>();

            String resultStr = data.getString("result");
            // Same empty, "[]" and "null" guard as the server path; when it fails, nothing is
            // stored but updatetime is still saved below.
            if (!TextUtils.isEmpty(resultStr) && !"[]".equals(resultStr) && !"null".equals(resultStr)) {
                JSONObject result = data.getJSONObject("result");
                Iterator<String> areaIds = result.keys();
                while (areaIds.hasNext()) {
                    String areaId = areaIds.next();
                    JSONObject area = result.getJSONObject(areaId);
                    Iterator<String> provinceIds = area.keys();
                    while (provinceIds.hasNext()) {
                        String provinceId = provinceIds.next();
                        JSONObject province = area.getJSONObject(provinceId);

                        Province p = new Province(provinceId, areaId, province.getString("name"));

                        p.setAbbreviation(province.getString("abbreviation"));
                        p.setXnum(province.getString("xnum"));

                        provinceList.add(p);

                        JSONObject citysJson = province.getJSONObject("cityList");
                        Iterator<String> cityids = citysJson.keys();
                        while (cityids.hasNext()) {
                            String cityId = cityids.next();
                            JSONObject city = citysJson.getJSONObject(cityId);

                            City c = new City(cityId, CITY_TYPE_BRATAVIK, city.getString("name"), city.getString("xnum"), p);
                            cityList.add(c);
                        }
                    }
                }

                storeCities(context, provinceList, cityList);
            }
            // Reached only if parsing and storing did not throw, so a failed seed leaves the
            // earlier updatetime in place.
            PrefUtil.saveStringPreferences(context, "hyr_driver", "key_sys_dict_city_updatetime", updatetime);

        } catch (Exception e) {
            // A missing resource key or a DbException is logged and the seed is skipped.
            e.printStackTrace();
        }
    }

    /**
     * Builds the same lists from an XML asset shaped like area, province, city. Attributes are
     * read by position, not by name: area takes its id from the first attribute, province its id
     * and name from the first two, and city its id from the first and its name from its text. For
     * example, <area a="1"><province b="11" c="N"><city d="1101">C</city></province></area> yields
     * Province("11","1","N") and City("1101","2","C").
     */
    public void parse(Context context, String fileName) throws Exception {

        List<Province> provinceList = new ArrayList<Province>();
        Province province = null;

        List<City> cityList = new ArrayList<City>();
        City city = null;

        // Carried across provinces, so each province gets the id of the most recent area start
        // tag.
        int areaId = 0;

        InputStream inputStream = context.getAssets().open(fileName);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, "UTF-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    provinceList = new ArrayList<Province>();
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("area")) {
                        // parseInt throws NumberFormatException on a non-numeric id, which leaves
                        // the method since it declares Exception.
                        areaId = Integer.parseInt(parser.getAttributeValue(0));
                    } else if (parser.getName().equals("province")) {
                        int id = Integer.parseInt(parser.getAttributeValue(0));
                        String name = parser.getAttributeValue(1);
                        province = new Province(id + "", areaId + "", name);
                    } else if (parser.getName().equals("city")) {
                        int id = Integer.parseInt(parser.getAttributeValue(0));
                        // nextText returns the city's text and leaves the parser on the city's end
                        // tag.
                        String name = parser.nextText();
                        city = new City(id + "", CITY_TYPE_BRATAVIK, name);
                        city.province = province;
                        cityList.add(city);
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("city")) {
                        cityList.add(city);
                        city = null;
                    } else if (parser.getName().equals("province")) {
                        // Provinces join the list at their closing tag, in closing order.
                        provinceList.add(province);
                        province = null;
                    }
                    break;
            }
            eventType = parser.next();
        }

        // Nothing is stored when parsing throws before this line.
        storeCities(context, provinceList, cityList);
    }

    /**
     * Writes both lists in one pass; callers build the lists fully first, so a parse failure never
     * reaches here.
     */
    private static void storeCities(Context context, List<Province> provinceList, List<City> cityList)
            throws DbException {

        DbUtils dbHelper = DbHelper.getDbUtils((short) 0);

        //Add all for province.
        Province all = new Province("0", "0", "全国");
        // Adds a catch-all province with id, area id and xnum all "0" to the caller's list on
        // every call, so the row is written again each time.
        all.setXnum("0");
        provinceList.add(all);

        // Store data.
        dbHelper.configAllowTransaction(true);
        // Provinces are saved before cities, whose rows refer to them.
        dbHelper.saveOrUpdateAll(provinceList);
        dbHelper.saveOrUpdateAll(cityList);
    }

    /**
     * Looks a city up by its id alone; the result stays null when the lookup throws DbException.
     */
    public static City getCityById(String type, String cityCode) {
        City city = null;
        try {
            DbUtils db = DbHelper.getDbUtils((short) 0);
            city = db.findById(City.class, cityCode);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return city;
    }
}
