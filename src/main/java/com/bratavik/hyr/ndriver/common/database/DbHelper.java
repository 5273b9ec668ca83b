package com.bratavik.hyr.ndriver.common.database;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.hyr.ndriver.base.HyrApplication;

/**
 * The app's two databases: 0 holds dictionaries and cities, 1 orders and users.
 */
public class DbHelper {

    private static final String[] DB_NAMES = {"hyr_dict.db", "hyr_driver.db"};

    /**
     * index must be 0 or 1, the length of DB_NAMES; anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    private static DbUtils[] dbUtils = new DbUtils[DB_NAMES.length];

    private static HyrApplication app;

    /**
     * synchronized, so two threads cannot open the same database twice.
     */
    public static synchronized DbUtils getDbUtils(short index) {
        // Opened again for a new application instance (a host that restarts the app in-process).
        if (app != HyrApplication.getHyrApp()) {
            app = HyrApplication.getHyrApp();
            // This gives a fresh array; each database opens again on first use.
            dbUtils = new DbUtils[DB_NAMES.length];
        }
        if (dbUtils[index] == null) {
            dbUtils[index] = DbUtils.create(app, DB_NAMES[index]);
        }
        return dbUtils[index];
    }
}
