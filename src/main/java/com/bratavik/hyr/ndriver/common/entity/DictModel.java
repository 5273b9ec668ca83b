package com.bratavik.hyr.ndriver.common.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 行业字典项, one row per setvalue of a set key (type).
 */
@Table(name = "hyr_dict")
public class DictModel {

    private String id;

    private String type; // 字典set key

    private String value; // setvalue

    private String updatetime;

    private DictModel() {
    }

    /**
     * Values are kept as given, with no checks. type groups the rows, one per setvalue of a set
     * key.
     */
    public DictModel(String id, String type, String value, String updatetime) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.updatetime = updatetime;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
