/*
 * Checks that the help page, opened from the profile, and the agreement page, opened from the
 * login link, each show their title and load their URL in the web view.
 */
package com.bratavik.hyr.ndriver.setting;

import android.app.Activity;
import android.webkit.WebView;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.login.LoginActivity;
import com.bratavik.hyr.ndriver.setting.activity.ProfileActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HelpTest extends AppCase {

    @Test
    public void helpAndAgreementShowTheirTitleAndLoadTheirPage() {
        ProfileActivity p = start(ProfileActivity.class);
        p.toHelpActivity(null);
        shows(next(p), "使用帮助", "http://test.portal.example/cityfaq.html");
        LoginActivity l = start(LoginActivity.class);
        click(l, R.id.tv_login_agreement);
        shows(next(l), "用户协议", "http://app.example/agreement.html");
    }

    private static void shows(Activity help, String title, String url) {
        assertEquals(title, text(help, R.id.tv_title_curr));
        // The WebView shadow records the last URL handed to it for loading.
        assertEquals(url, shadowOf((WebView) help.findViewById(R.id.wv)).getLastLoadedUrl());
    }
}
