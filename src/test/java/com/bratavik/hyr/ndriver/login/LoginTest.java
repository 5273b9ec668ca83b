package com.bratavik.hyr.ndriver.login;

import android.app.Activity;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppCase {

    @Test
    public void newDriverLogsInWithTheSentCodeAndIsSentToVerification() {
        LoginActivity activity = login("13812345678");
        assertTrue(UserUtil.isLogin(activity));
        assertEquals("13812345678", UserUtil.getUser(activity).getPhone());
        assertEquals(VerifyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
