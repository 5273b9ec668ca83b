package com.bratavik.hyr.ndriver.common.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 车型, with the ids of the carriage lengths it offers.
 */
@Table(name = "hyr_type")
public class TypeModel {

    private String id;

    private String type; // 字典set key

    private String value; // setvalue

    /**
     * For example "3,5,7" names three carriage lengths; split on commas to read them.
     */
    private String nodeids; // 车长id, comma separated

    private String updatetime;

    private TypeModel() {
    }

    public TypeModel(String id, String type, String value, String nodeids, String updatetime) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.nodeids = nodeids;
        this.updatetime = updatetime;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getNodeids() {
        return nodeids;
    }
}
