/*
 * Stored province row holding an id, an area id, a name, a short name and a sort number; the short
 * name and sort number are set after construction through their setters.
 */
package com.bratavik.hyr.ndriver.common.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 省份
 */
@Table(name = "hyr_province")
public class Province {

    private String id;

    private String aid; // 区域id

    private String name;

    private String abbreviation; // 简称

    private String xnum; // 排序号

    private Province() {
    }

    public Province(String id, String aid, String name) {
        this.id = id;
        this.aid = aid;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setXnum(String xnum) {
        this.xnum = xnum;
    }
}
