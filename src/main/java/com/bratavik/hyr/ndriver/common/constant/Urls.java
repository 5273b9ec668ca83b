/*
 * Holds the endpoint addresses and the remote method names that service calls send, grouped by
 * feature. Names beginning hyr.mobile and mop name server operations, while a few constants hold
 * complete page addresses instead. The only behaviour is getMopHostUrl, which returns a stored
 * request address from preferences and falls back to BASE_HYR_MOBILE_URL when none is stored.
 */
package com.bratavik.hyr.ndriver.common.constant;

import com.bratavik.hyr.ndriver.base.HyrApplication;
import com.bratavik.hyr.ndriver.common.utility.PrefUtil;

public class Urls {

    /**
     * Gateway address for the mop.* operations; getMopHostUrl does not read it.
     */
    public static final String BASE_MOP_URL    = "http://service-gateway.example/rest/service.php";
    /**
     * Default request address, returned by getMopHostUrl when the preference key_app_requesturl is
     * absent.
     */
    public static final String BASE_HYR_MOBILE_URL    = "http://test-server.example/api.php";
    // 同步城市列表
    public static final String METHOD_SYNC_CITY_LIST = "hyr.mobile.cityList";
    // 同步字典列表
    public static final String METHOD_SYNC_DICT_LIST = "hyr.mobile.sysDictList";

    // 获取车源信息
    public static final String METHOD_INDEX_DATA            = "hyr.mobile.getCityIndexData";
    /** 获取服务对接地址的方法 */
    public static final String METHOD_GET_CONFIG_BY_ID        = "mop.applicationinfo.getConfigByID";
    /**
     * 活动服务的方法名
     */
    public static final String METHOD_ACTIVITY_PIC          = "mop.activity.getActivityImg";

    //Upgrade
    // 版本升级
    public static final String METHOD_GET_UPGRADE_BY_ID = "mop.applicationinfo.getUpgradeByID";
    //log
    public static final String METHOD_ERRORLOG_UPLOAD = "mop.errorlog.uploaderrorlog";
    public static final String METHOD_LOGSTATUS = "mop.userlog.receiveLogStatus";

    //抢货
    public static final String METHOD_SNATCH            = "hyr.mobile.goodsSnatch";
    public static final String METHOD_SNATCH_LIST       = "hyr.mobile.goodsSnatchList";
    public static final String METHOD_SNATCH_DETAIL     = "hyr.mobile.getGoodsDetail";
    public static final String METHOD_SNATCH_MY_LIST    = "hyr.mobile.getMySnatched";
    public static final String METHOD_USER_APPRAISE     = "hyr.mobile.appraiseToUserByGoods";

    //登陆、注册
    public static final String METHOD_USER_VERIFY       = "hyr.mobile.userDoEditCityDriverProfile";
    public static final String METHOD_USER_CREATE       = "hyr.mobile.userCreate";
    /**
     * Same remote method string as METHOD_USER_VERIFY, so verifying and editing a profile call one
     * server operation.
     */
    public static final String METHOD_USER_EDIT         = "hyr.mobile.userDoEditCityDriverProfile";
    public static final String METHOD_USER_LOGIN        = "hyr.mobile.userLogin";
    public static final String METHOD_USER_COMPLETE     = "hyr.mobile.userHyrWizard";
    public static final String METHOD_USER_STATUS       = "hyr.mobile.checkProductStatus";
    public static final String METHOD_USER_INFO         = "hyr.mobile.getUserInfo";
    public static final String METHOD_COMPLAINT_CREATE  = "hyr.mobile.complaintSave";
    public static final String METHOD_CAPTCHA_CREATE    = "hyr.mobile.captchaCreate";

    // 引擎消息推送服务
    public static final String METHOD_PUSH_BIND         = "hyr.mobile.pushBindRegister";
    public static final String METHOD_PUSH_UNBIND       = "hyr.mobile.pushBindCancel";

    // 地理围栏通报服务
    public static final String METHOD_LOGIN_REPORT  = "hyr.mobile.userRecevieData";

    // 离你最近车源
    public static final String METHOD_NEARBY_TRUCK = "hyr.mobile.truckGetByLatLngForCityDriver";

    // 更新城市标记
    public static final String METHOD_UPDATE_CITY = "hyr.mobile.setCurrentCityTag";

    //静态页
    public static final String METHOD_PAGE_ABOUT = "http://test-server.example/citydriver_about.html";
    /**
     * Despite the METHOD_ prefix, this and the constants on either side are full page addresses,
     * not operation names like the rest.
     */
    public static final String METHOD_PAGE_HELP = "http://test-server.example/cityfaq.html";
    public static final String METHOD_PAGE_AGREEMENT = "http://www-portal.example/agreement.html";
    /**
     * Page address; METHOD_LUCKY_TABLE below differs by one letter in its name and is an operation
     * name instead.
     */
    public static final String METHOD_LUCK_TABLE = "http://test-server.example/raffle/lottery.html";
    //抽奖
    public static final String METHOD_LUCKY_TABLE = "hyr.mobile.luckyTurnTable";
    public static final String METHOD_LUCKY_LIST = "hyr.mobile.getLuckyTurnList";
    public static final String METHOD_MY_MONEY = "hyr.mobile.getRaffleList";

    public static final String METHOD_RECOMMEND_CONTACT = "hyr.mobile.userRecommendPhones";//推荐给好友

    /**
     * 获取后台服务地址
     */
    public static final String getMopHostUrl() {
        // Reads preference file hyr_driver, key key_app_requesturl, through the application
        // context from HyrApplication.getHyrApp(); the value is read on every call, so a changed
        // preference takes effect on the next call.
        return PrefUtil.getStringPreference(HyrApplication.getHyrApp().getApplicationContext(), "hyr_driver",
                                            "key_app_requesturl" , BASE_HYR_MOBILE_URL);
    }
}
