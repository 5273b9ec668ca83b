/*
 * Tests the raffle web page's JavaScript bridge against the fake backend. Each test opens
 * WebActivity as MainActivity does and calls the "control" object the page would call. settle lets
 * the queued work run. The test then reads back what the activity handed to the page by parsing
 * the last "javascript:fn(...)" URL loaded into the WebView. Coins are checked on the backend
 * user, in UserUtil's stored value and on screen, so all three must agree after a raffle.
 */
package com.bratavik.hyr.ndriver.main;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.utility.SpeakManager;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.login.LoginActivity;
import com.bratavik.hyr.ndriver.main.activity.WebActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebTest extends AppCase {

    @Test
    public void raffleCostsTenCoinsAndThePageGetsPrizeCoinsAndWinners() throws Exception {
        // The expected balance below starts from 100 coins. With a prize of 20, one raffle leaves
        // 100 - 10 + 20 = 110.
        login("13800000041");
        WebActivity web = open();
        WebActivity.JsInteration page = bridge(web);
        page.toRaffle();
        settle(500);
        JSONObject prize = told(web, "show").getJSONObject("data");
        Backend.User u = backend.user("13800000041");
        int won = prize.getInt("prize_coins");
        assertEquals(100 - 10 + won, u.coins);
        assertEquals("" + u.coins, prize.getString("coins_total"));
        assertEquals("" + u.coins, UserUtil.getCoin(web));
        // With a win, another record comes first and the -10 cost sits at index 1. Without a win,
        // the cost is at index 0.
        assertEquals("-10", u.coinRecords.get(won > 0 ? 1 : 0).getString("coins"));

        page.refreshCoin(prize.getString("coins_total"));
        settle(500);
        assertEquals("" + u.coins, text(web, R.id.tv_title_next));
        // The winners list carries this user's masked number only when the raffle won something.
        assertEquals(won > 0, told(web, "showList").getJSONObject("data").toString().contains("138****0041"));

        // Five coins is below the 10-coin price, so the next raffle is refused with a toast
        // instead of being charged.
        u.coins = 5;
        page.toRaffle();
        settle(500);
        assertEquals("黄金不足，每次抽奖需要10两", toast());
    }

    @Test
    public void loadedPageListsWinnersLoggedOutButRaffleLeadsToLogin() throws Exception {
        WebActivity web = open();
        WebView wv = (WebView) web.findViewById(R.id.wv);
        assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("https://"));
        // The WebView shadow loads no real page, so onPageFinished is called by hand. That is what
        // hides the progress bar and sends the winners list checked below.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        settle(500);
        assertEquals(View.GONE, web.findViewById(R.id.pb).getVisibility());
        assertTrue(told(web, "showList").getJSONObject("data").has("result"));
        // Logged out, the bridge's raffle call starts LoginActivity instead of charging anyone.
        bridge(web).toRaffle();
        assertEquals(LoginActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageSpeaks() throws Exception {
        // isClosed is static and shared across tests, so speech is switched back on before the
        // page speaks.
        SpeakManager.isClosed = false;
        SpeakManager.defaultManager().speakNext(); // a speech left by an earlier test ends
        WebActivity web = open();
        bridge(web).baiduSpeak("恭喜您抽中20两黄金");
        // The spoken text is reached through two private fields, down to the TextToSpeech whose
        // shadow records the last utterance.
        Object synthesizer = field(SpeakManager.defaultManager(), "speechSynthesizer");
        assertEquals("恭喜您抽中20两黄金", shadowOf((TextToSpeech) field(synthesizer, "tts")).getLastSpokenText());
    }

    /** As MainActivity.toWebActivity starts it. */
    private static WebActivity open() {
        // The intent carries only the flag and no extras, so the activity must build its page from
        // nothing else.
        return start(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** The object the page's JavaScript calls as "control". */
    private static WebActivity.JsInteration bridge(WebActivity web) {
        // The bridge is taken from the shadow's table of added JavaScript interfaces, so the test
        // calls the very Java object the page would.
        return (WebActivity.JsInteration) shadowOf((WebView) web.findViewById(R.id.wv)).getJavascriptInterface("control");
    }

    /** The reply handed to the page's JavaScript function fn by the last loadUrl. */
    private static JSONObject told(WebActivity web, String fn) throws Exception {
        // Only the last loaded URL is read, so asking for any function other than the one called
        // last fails the startsWith check.
        String url = shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl();
        String prefix = "javascript:" + fn + "(";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(")"));
        // The argument is a quoted JSON string literal. JSONTokener first reads it as a String
        // value, and that text is then parsed into the reply object, as in
        // show("{\"code\":0,...}").
        JSONObject reply = new JSONObject((String) new JSONTokener(url.substring(prefix.length(), url.length() - 1)).nextValue());
        // Every reply accepted here must carry code 0.
        assertEquals(0, reply.getInt("code"));
        return reply;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones, and throws NoSuchFieldException for any other name.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
