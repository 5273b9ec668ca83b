/*
 * Lets a user pick up to five frequent cities and submit them as part of a profile edit. initData
 * reads the stored user's comma-separated city ids, looks them up in the local database and fills
 * the five slots. Each slot opens SelectAddressActivity, and onActivityResult writes the chosen
 * City back into that same slot. cityMap, keyed "0" to "4", is the state shared by loading,
 * picking and submit; submit joins its ids and sends them with the user's other profile fields.
 * The reply arrives in mHandler, which stores the returned city string and closes the screen on
 * success.
 */
package com.bratavik.hyr.ndriver.setting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.base.HyrApplication;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.database.DbHelper;
import com.bratavik.hyr.ndriver.common.entity.City;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.main.entity.User;
import com.bratavik.hyr.ndriver.truck.activity.SelectAddressActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设置-常驻城市设置界面
 */
public class CityActivity extends BaseActivity {

    // 请求码
    private static final int REQUEST_CODE_ONE = 0;
    /**
     * Request codes double as slot indices: code 0 fills slot key "0" and code 4 fills "4". Each
     * code must stay unique and must match the key that onActivityResult writes.
     */
    private static final int REQUEST_CODE_TWO = 1;
    private static final int REQUEST_CODE_THREE = 2;
    private static final int REQUEST_CODE_FOUR = 3;
    private static final int REQUEST_CODE_FIVE = 4;
    // 消息码
    private static final int SUBMIT_SUCCESS = 6;// 提交信息成功
    /**
     * These message codes are passed to requestHttp and matched in mHandler; they are kept apart
     * from the request codes 0 to 4.
     */
    private static final int SUBMIT_FAILED = 7;// 提交信息失败

    // 布局控件
    private LinearLayout llPre;// 返回布局
    private TextView tvCurr;// 标题栏
    private LinearLayout llConfirm;// 点击提交按钮
    private ImageView ivNext;

    private LinearLayout llCityOne;
    private TextView tvCityOne;
    private LinearLayout llCityTwo;
    private TextView tvCityTwo;
    private LinearLayout llCityThree;
    private TextView tvCityThree;
    private LinearLayout llCityFour;
    private TextView tvCityFour;
    private LinearLayout llCityFive;
    private TextView tvCityFive;

    //  设置城市
    private Map<String, City> cityMap = new HashMap<String, City>();
    /**
     * cityMap holds the current choice for each slot and is what submit sends. cityList only holds
     * what was loaded from the database at start.
     */
    private List<City> cityList = new ArrayList<City>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        getWindow().setBackgroundDrawable(null);
        // mHandler is registered before any request can go out, because requestHttp is given the
        // message codes that mHandler dispatches on.
        setHandler(mHandler);
        initView();
        initData();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // 返回按钮
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        // 标题栏
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.select_city_title);

        // 提交按钮
        ivNext = (ImageView) findViewById(R.id.iv_title_next);
        ivNext.setVisibility(View.VISIBLE);
        ivNext.setImageResource(R.drawable.icon_confirm);
        llConfirm = (LinearLayout) findViewById(R.id.ll_title_next);
        llConfirm.setVisibility(View.VISIBLE);
        llConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        llCityOne = (LinearLayout) findViewById(R.id.ll_city_one);
        llCityOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SelectAddressActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP is set on each of the five slot intents; they differ
                // only in their request code.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_ONE);
            }
        });
        tvCityOne = (TextView) findViewById(R.id.tv_city_one);

        llCityTwo = (LinearLayout) findViewById(R.id.ll_city_two);
        llCityTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SelectAddressActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_TWO);
            }
        });
        tvCityTwo = (TextView) findViewById(R.id.tv_city_two);

        llCityThree = (LinearLayout) findViewById(R.id.ll_city_three);
        llCityThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SelectAddressActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_THREE);
            }
        });
        tvCityThree = (TextView) findViewById(R.id.tv_city_three);

        llCityFour = (LinearLayout) findViewById(R.id.ll_city_four);
        llCityFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SelectAddressActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_FOUR);
            }
        });
        tvCityFour = (TextView) findViewById(R.id.tv_city_four);

        llCityFive = (LinearLayout) findViewById(R.id.ll_city_five);
        llCityFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SelectAddressActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_FIVE);
            }
        });
        tvCityFive = (TextView) findViewById(R.id.tv_city_five);

    }

    /**
     * 初始化界面数据
     */
    private void initData() {
        // When no user is stored, cityList stays the empty list from its initializer, so the loop
        // below fills nothing.
        User user = UserUtil.getUser(mContext);
        if (user != null) {
            cityList = getCityList(user.getOftencity());
        }
        if (cityList != null) {
            for (int i = 0; i < cityList.size(); i++) {
                // The position in the database result decides the slot, so slots follow xnum
                // order. A sixth or later city falls through the switch and is neither shown nor
                // kept in cityMap, so a later submit leaves it out.
                switch (i) {
                    case 0:
                        tvCityOne.setText(cityList.get(i).getName());
                        cityMap.put(i + "", cityList.get(i));
                        break;
                    case 1:
                        tvCityTwo.setText(cityList.get(i).getName());
                        cityMap.put(i + "", cityList.get(i));
                        break;
                    case 2:
                        tvCityThree.setText(cityList.get(i).getName());
                        cityMap.put(i + "", cityList.get(i));
                        break;
                    case 3:
                        tvCityFour.setText(cityList.get(i).getName());
                        cityMap.put(i + "", cityList.get(i));
                        break;
                    case 4:
                        tvCityFive.setText(cityList.get(i).getName());
                        cityMap.put(i + "", cityList.get(i));
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data leaves the slot unchanged. A pick replaces the slot's
        // City under the same key, so picking one slot twice keeps only the last choice, and a
        // slot that is never picked keeps what initData loaded.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_ONE) {
                City city = data.getParcelableExtra("city");
                cityMap.put("0", city);
                tvCityOne.setText(city.getName());
            } else if (requestCode == REQUEST_CODE_TWO) {
                City city = data.getParcelableExtra("city");
                cityMap.put("1", city);
                tvCityTwo.setText(city.getName());
            } else if (requestCode == REQUEST_CODE_THREE) {
                City city = data.getParcelableExtra("city");
                cityMap.put("2", city);
                tvCityThree.setText(city.getName());
            } else if (requestCode == REQUEST_CODE_FOUR) {
                City city = data.getParcelableExtra("city");
                cityMap.put("3", city);
                tvCityFour.setText(city.getName());
            } else if (requestCode == REQUEST_CODE_FIVE) {
                City city = data.getParcelableExtra("city");
                cityMap.put("4", city);
                tvCityFive.setText(city.getName());
            }
        }
    }

    /**
     * 提交常驻城市信息
     */
    private void submit() {
        // Without a stored user, the same state initData guards against, nothing is sent.
        User user = UserUtil.getUser(mContext);
        if (user == null) {
            showToast("请先注册登录");
            return;
        }
        // required_upload is always sent as "0". The other profile fields are resent from the
        // stored user alongside the new city ids.
        Map<String, String> params = new HashMap<String, String>();
        params.put("nickname", user.getRealname());
        params.put("from_recommand_no", user.getFrom_recommand_no());
        params.put("carriagetype", user.getCarriagetype());
        params.put("length", user.getLength());
        params.put("required_upload", "0");
        params.put("oftencity", getCitySring(cityMap));
        BDLocation location = HyrApplication.hyrApp.getCurrLocation();
        // Coordinates must exceed Double.MIN_VALUE, the smallest positive double, so a zero or
        // negative latitude or longitude counts as no fix. The fix must also come from network or
        // GPS. Otherwise lat, lng and baiduCode are left out and the edit is sent without them.
        if (location != null && !(location.getLongitude() <= Double.MIN_VALUE)
                && !(location.getLatitude() <= Double.MIN_VALUE)
                && (location.getLocType() == BDLocation.TypeNetWorkLocation || location
                .getLocType() == BDLocation.TypeGpsLocation)) {
            params.put("lat", location.getLatitude() + "");
            params.put("lng", location.getLongitude() + "");
            params.put("baiduCode", location.getCityCode() + "");
        }
        // The result of the request comes back to mHandler as SUBMIT_SUCCESS or SUBMIT_FAILED.
        requestHttp(Urls.METHOD_USER_EDIT, params, false, null, SUBMIT_SUCCESS, SUBMIT_FAILED);
    }

    /**
     * 获取城市ID串
     */
    private String getCitySring(Map<String, City> map) {
        // Joins the ids of all slots with commas in HashMap iteration order, which need not follow
        // slot order. Example: slot "0" with id 12 and slot "1" with id 7 give "12,7," (or
        // "7,12,") before the trailing comma is removed. An empty map gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, City> entry : map.entrySet()) {
            sb.append(entry.getValue().getId() + ",");
        }
        // The length check stops an empty map from calling deleteCharAt(-1).
        if (sb.length() > 0) {
            sb = sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 根据ids获取cityList
     */
    private List<City> getCityList(String str) {
        List<City> cityList = new ArrayList<City>();
        // When isEmpty(str) is true, or the query throws DbException, the newly created empty list
        // is returned.
        if (!isEmpty(str)) {
            // "5,12" becomes the ids ["5", "12"]. They are matched with an id IN query and ordered
            // by xnum rather than by their order in the string.
            List<String> ids = Arrays.asList(str.split(","));
            DbUtils mDbHelper = DbHelper.getDbUtils((short) 0);
            WhereBuilder wb = WhereBuilder.b("id", "in", ids);
            try {
                cityList = mDbHelper.findAll(Selector.from(City.class).where(wb).orderBy("xnum"));
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return cityList;
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject jsonObject;
            // The success message carries the raw body under "response". Parsing errors, such as a
            // body that is not JSON or data without oftencity, are only printed, which leaves the
            // screen open with no toast.
            if (msg.what == SUBMIT_SUCCESS) {
                String response = msg.getData().getString("response");
                System.out.println(response);
                try {
                    jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // A reply counts as saved only when its code is 0 and it has a data object. In
                    // that case the toast shows, UserUtil.setOftencity replaces the stored city
                    // string with the one from the reply, and the screen closes. Any other reply
                    // only shows its message, if it has one.
                    if (code == 0) {
                        if (jsonObject.has("data")) {
                            showToast("修改成功");
                            String city = jsonObject.getJSONObject("data").getString("oftencity");
                            UserUtil.setOftencity(mContext, city);
                            finish();
                        } else if (jsonObject.has("message")) {
                            showToast(jsonObject.getString("message"));
                        }
                    } else if (jsonObject.has("message")) {
                        showToast(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == SUBMIT_FAILED) {
                String response = msg.getData().getString("response");
                showToast(response);
            }
        }
    };
}
