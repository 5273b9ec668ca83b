/*
 * Holds a user profile as parsed by Gson. With the default Gson used in UserUtil, each field name
 * is also its JSON key. Only oftencity and Product.status have setters, which UserUtil uses to
 * change the stored copy in place.
 */
package com.bratavik.hyr.ndriver.main.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 用户信息 (the driver, or a goods owner as contact). product and organ are not stored in the
 * table.
 */
@Table(name = "hyr_user")
public class User {

    /**
     * UserUtil.setUser also copies id and token to their own preference keys, and isLogin reads
     * those keys.
     */
    private String id;

    private String token;

    private String realname; // 姓名

    private String phone;

    private String belong_company; // 所属公司

    private String carnum; // 车牌号

    private String carriagetype; // 车型id

    private String length; // 车长id

    private String oftencity; // 常驻城市id, 逗号分隔

    private String from_recommand_no; // 推荐人手机号

    private String business_card; // 行驶证图片

    /**
     * A primitive, so it reads 0 when the JSON leaves it out.
     */
    private int appraise_good_total; // 好评总数

    /**
     * null when the JSON has no product object; UserUtil.getStatus then reports 0 and setStatus
     * does nothing.
     */
    private Product product;

    private Organ organ;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getRealname() {
        return realname;
    }

    public String getPhone() {
        return phone;
    }

    public String getBelong_company() {
        return belong_company;
    }

    public String getCarnum() {
        return carnum;
    }

    public String getCarriagetype() {
        return carriagetype;
    }

    public String getLength() {
        return length;
    }

    public String getOftencity() {
        return oftencity;
    }

    public void setOftencity(String oftencity) {
        this.oftencity = oftencity;
    }

    public String getFrom_recommand_no() {
        return from_recommand_no;
    }

    public String getBusiness_card() {
        return business_card;
    }

    public int getAppraise_good_total() {
        return appraise_good_total;
    }

    public Product getProduct() {
        return product;
    }

    public Organ getOrgan() {
        return organ;
    }

    /**
     * 产品开通信息; status is the audit state (1待填写 2待审核 3通过 4失败).
     */
    public static class Product {
        /**
         * Left at 0 when absent, which is the same value UserUtil.getStatus uses for "no user".
         */
        private int status;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    /**
     * 所属机构
     */
    public static class Organ {
        private String signboard; // 门头照片

        /**
         * Left at 0 when the JSON leaves it out.
         */
        private int published_goods_count; // 发布货源数

        public String getSignboard() {
            return signboard;
        }

        public int getPublished_goods_count() {
            return published_goods_count;
        }
    }
}
