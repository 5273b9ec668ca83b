/*
 * Checks the driver's coin screen, opened from the main screen, which shows the total and the list
 * of coin records.
 */
package com.bratavik.hyr.ndriver.setting;

import android.app.Activity;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MoneyTest extends AppCase {

    @Test
    public void coinsShowTheTotalAndTheRecords() {
        driver("13800000041");
        MainActivity m = start(MainActivity.class);
        settle(1000);
        m.toMoneyActivity(null);
        Activity money = next(m);
        assertEquals("我的黄金", text(money, R.id.tv_title_curr));
        // A new driver starts with 100, matching the one registration reward record.
        assertEquals("100", text(money, R.id.tv_money_total));
        // a record: what for, when, how many
        assertTrue(texts(money.findViewById(R.id.lv_money)).matches("(?s).*注册奖励\n[-0-9: ]{19}\n100\n.*"));
    }
}
