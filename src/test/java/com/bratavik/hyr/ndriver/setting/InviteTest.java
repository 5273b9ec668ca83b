/*
 * Tests inviting friends by phone number: an empty field is refused with a toast before anything
 * is sent, and a list of numbers reaches the server in order, after which the field is cleared.
 */
package com.bratavik.hyr.ndriver.setting;

import android.app.Activity;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.setting.activity.ProfileActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InviteTest extends AppCase {

    @Test
    public void invitedPhonesReachTheServerAndAnEmptyFieldIsRefused() {
        driver("13800000051");
        ProfileActivity p = start(ProfileActivity.class);
        p.toShareActivity(null);
        Activity a = next(p);
        click(a, R.id.tv_invite_submit);
        assertEquals("请输入好友的手机号码", toast());
        // Nothing was recorded on the server for the refused tap.
        assertTrue(backend.user("13800000051").recommended.isEmpty());
        // The two numbers are split on a full-width comma, and the server receives them in the
        // order they were typed.
        type(a, R.id.et_invite_phone, "13800000001，13900000002");
        click(a, R.id.tv_invite_submit);
        settle(300);
        assertEquals(Arrays.asList("13800000001", "13900000002"), backend.user("13800000051").recommended);
        assertEquals("推荐成功", toast());
        // The input field is cleared once the invite succeeds.
        assertEquals("", text(a, R.id.et_invite_phone));
    }
}
