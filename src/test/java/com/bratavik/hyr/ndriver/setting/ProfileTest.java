/*
 * Tests the profile screen in each login state. When logged out it routes to login. When logged
 * in, its info row routes by the server's status and stores that status locally. Detail edits are
 * covered both without a photo and with a camera photo uploaded through VerifyService, along with
 * cancelled and empty camera or crop results, and logout clears the server session, the local
 * session and push. nextName settles and then takes the next started activity.
 */
package com.bratavik.hyr.ndriver.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.baidu.android.pushservice.PushManager;
import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.constant.Constants;
import com.bratavik.hyr.ndriver.common.utility.PushUtil;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.login.LoginActivity;
import com.bratavik.hyr.ndriver.login.VerifyActivity;
import com.bratavik.hyr.ndriver.login.VerifyWaitActivity;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;
import com.bratavik.hyr.ndriver.service.VerifyService;
import com.bratavik.hyr.ndriver.setting.activity.ProfileActivity;
import com.bratavik.hyr.ndriver.setting.activity.ProfileDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppCase {

    private static final String P = "13800000021";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loggedOutProfileSendsTheDriverToLogin() {
        ProfileActivity p = start(ProfileActivity.class);
        assertEquals("点此登录", text(p, R.id.tv_profile_name));
        assertEquals("赢积分/抢生意的神器!", text(p, R.id.tv_profile_company));
        // Logged out, the login tip shows and the exit row is hidden.
        assertTrue(p.findViewById(R.id.ll_login_tip).isShown());
        assertFalse(p.findViewById(R.id.ll_profile_exit).isShown());
        click(p, R.id.ll_profile_info);
        assertEquals(LoginActivity.class.getName(), nextName(p));
        // The coin screen needs a login; the tap shows a toast and sends the driver to login.
        p.toMoneyActivity(null);
        assertEquals("请先注册登录", toast());
        assertEquals(LoginActivity.class.getName(), nextName(p));
    }

    @Test
    public void profileRowRoutesByTheServersStatus() {
        // Logged in but not yet verified, so the info row opens verification.
        login(P);
        ProfileActivity p = start(ProfileActivity.class);
        click(p, R.id.ll_profile_info);
        assertEquals(VerifyActivity.class.getName(), nextName(p));
        // The status is changed on the server only; the next click reads it and stores 2 locally.
        backend.user(P).status = 2;
        click(p, R.id.ll_profile_info);
        assertEquals(VerifyWaitActivity.class.getName(), nextName(p));
        assertEquals(2, UserUtil.getStatus(app));
        // After approval the row opens the profile detail and the stored status becomes 3.
        backend.approveDriver(P);
        click(p, R.id.ll_profile_info);
        assertEquals(ProfileDetailActivity.class.getName(), nextName(p));
        assertEquals(3, UserUtil.getStatus(app));
    }

    @Test
    public void plainEditReachesTheServerAndTheProfileShowsIt() {
        driver(P);
        backend.user(P).belong_company = "北京顺达物流";
        ProfileActivity p = start(ProfileActivity.class);
        click(p, R.id.ll_profile_info);
        Activity d = next(p);
        type(d, R.id.et_detail_name, "李师傅");
        // Saving with only a name is refused because the car number is empty.
        click(d, R.id.tv_detail_verify);
        assertEquals("车牌号不能为空", toast());
        type(d, R.id.et_detail_carnum, "京A12345");
        click(d, R.id.tv_detail_verify);
        Backend.User u = backend.user(P);
        assertEquals("李师傅", u.realname);
        assertEquals("京A12345", u.carnum);
        // A save without a photo goes straight to the main screen.
        MainActivity m = (MainActivity) next(d);
        settle(1000);
        m.toProfileActivity(null);
        p = (ProfileActivity) next(m);
        assertEquals("李师傅", text(p, R.id.tv_profile_name));
        assertEquals("北京顺达物流", text(p, R.id.tv_profile_company));
        // A new driver's 100 coins show on the profile.
        assertEquals("100", text(p, R.id.tv_profile_money_num));
        assertTrue(p.findViewById(R.id.ll_profile_exit).isShown());
    }

    @Test
    public void photoEditUploadsThroughVerifyService() throws Exception {
        driver(P);
        ProfileDetailActivity d = start(ProfileDetailActivity.class);
        click(d, R.id.ll_detail_card);
        // The first dialog item starts the camera with an EXTRA_OUTPUT file. The test writes a
        // 400x300 JPEG to that file, as a camera would.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(d).getNextStartedActivityForResult().intent;
        FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // A camera result with no intent data, as cameras writing to EXTRA_OUTPUT return.
        shadowOf(d).receiveResult(camera, Activity.RESULT_OK, null);
        settle(500);
        type(d, R.id.et_detail_name, "李师傅");
        type(d, R.id.et_detail_carnum, "京A12345");
        click(d, R.id.tv_detail_verify);
        // Robolectric records started services without running them, so the test builds
        // VerifyService from the recorded intent and runs one start command itself.
        Robolectric.buildService(VerifyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        settle(1500);
        Backend.User u = backend.user(P);
        assertEquals(2, u.status);
        assertEquals("京A12345", u.carnum);
        // The compressed copy the app wrote must be byte for byte what the server stores at
        // head_pic.
        byte[] sent = Files.readAllBytes(new File(Constants.APP_IMAGE_PATH + "comp/head_pic.jpg").toPath());
        assertArrayEquals(sent, read(u.head_pic));
        assertEquals(VerifyWaitActivity.class.getName(), nextName(d));
        assertEquals(2, UserUtil.getStatus(app));
    }

    @Test
    public void cancelledPhotoPickLeavesAPlainEdit() {
        driver(P);
        ProfileDetailActivity d = start(ProfileDetailActivity.class);
        click(d, R.id.ll_detail_card);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // With the camera cancelled, the save goes through as a plain edit and leads to the main
        // screen instead of the waiting screen.
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        type(d, R.id.et_detail_name, "李师傅");
        type(d, R.id.et_detail_carnum, "京A12345");
        click(d, R.id.tv_detail_verify);
        assertEquals("京A12345", backend.user(P).carnum);
        assertEquals(MainActivity.class.getName(), nextName(d));
    }

    @Test
    public void cropResultsWithoutDataLeaveTheScreenUp() {
        driver(P);
        ProfileDetailActivity d = start(ProfileDetailActivity.class);
        // Calls onActivityResult with request code 2 and no data. The activity answers by starting
        // a crop intent.
        ReflectionHelpers.callInstanceMethod(d, "onActivityResult", ClassParameter.from(int.class, 2),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        Intent crop = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // Two crop results follow, one with no intent and one whose intent lacks the expected
        // data; neither may close the screen.
        shadowOf(d).receiveResult(crop, Activity.RESULT_OK, null);
        shadowOf(d).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("outputX", 400));
        assertFalse(d.isFinishing());
    }

    @Test
    public void logoutTellsTheServerDropsTheSessionAndStopsPush() {
        driver(P);
        MainActivity m = start(MainActivity.class);
        // Opening the main screen registers push.
        assertTrue(PushUtil.hasRegister(app));
        // Marked online on the server so the logout call can be seen to clear it.
        backend.user(P).online = true;
        m.toProfileActivity(null);
        ProfileActivity p = (ProfileActivity) next(m);
        assertFalse(p.findViewById(R.id.tv_profile_company).isShown());
        click(p, R.id.ll_profile_exit);
        // Logout clears the server's online flag, the local session and the push registration, and
        // turns push off.
        assertFalse(backend.user(P).online);
        assertFalse(UserUtil.isLogin(app));
        assertFalse(PushUtil.hasRegister(app));
        assertFalse(PushManager.isPushEnabled(app));
        Intent login = shadowOf(p).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is started with status 1.
        assertEquals(1, login.getIntExtra("status", 0));
        p.setView(); // onResume, back from the login screen
        assertTrue(p.findViewById(R.id.tv_profile_company).isShown());
    }

    /**
     * Each call takes one recorded intent off the queue, so calls return started activities in
     * order.
     */
    private static String nextName(Activity a) {
        settle(300);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static byte[] read(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
