// Stand-in for the swordfish framework's DbModel: one query row as column name -> text.
package com.bratavik.framework.swordfish.db.table;

import java.util.HashMap;
import java.util.Map;

public class DbModel {
    private final Map<String, String> values = new HashMap<String, String>();

    public void add(String column, String value) {
        values.put(column, value);
    }

    public String getString(String column) {
        return values.get(column);
    }
}
