/*
 * Tests the update check on the About screen against the backend's upgrade offer. With no offer
 * the check only shows a toast; with an offer a dialog shows the version and notes. Accepting it
 * downloads the APK with progress to APP_DOWNLOAD_PATH as hyr_driver_<versionCode>.apk and then
 * starts an install intent. Other cases cover failed or whole-file range answers, cancelling
 * mid-download, a cut .history record and a forced upgrade. Every test goes through check, and the
 * download tests use distinct version codes so their files do not clash.
 */
package com.bratavik.hyr.ndriver.setting;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.constant.Constants;
import com.bratavik.hyr.ndriver.setting.activity.AboutActivity;
import com.bratavik.hyr.ndriver.setting.activity.ProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutTest extends AppCase {

    @Test
    public void checkWithoutAnUpdateSaysSo() {
        AboutActivity a = check();
        assertEquals("已是最新版本", toast());
        // No dialog was ever shown when the server offers nothing newer.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void newerVersionIsDownloadedWithProgressAndInstalled() throws Exception {
        // 300 KB of random bytes means a missing, repeated or misplaced range would change the
        // saved file and fail the byte-by-byte compare.
        byte[] apk = new byte[300 * 1024];
        new Random().nextBytes(apk);
        // The arguments are the version code, the version name, the notes, whether the upgrade is
        // forced, and the APK bytes.
        backend.setUpgrade(23, "1.0.23", "修复已知问题", false, apk);
        AboutActivity a = check();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("发现新版本 1.0.23", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("修复已知问题", ((TextView) d.findViewById(R.id.tv_message)).getText().toString());
        d.findViewById(R.id.btn_ok).performClick();
        // After the download the progress bar is visible with progress above zero, and the dialog
        // has been dismissed.
        settle(2000);
        ProgressBar pb = (ProgressBar) d.findViewById(R.id.pb);
        assertEquals(View.VISIBLE, pb.getVisibility());
        assertTrue(pb.getProgress() > 0);
        assertFalse(d.isShowing());
        File file = new File(Constants.APP_DOWNLOAD_PATH, "hyr_driver_23.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The install request is an ACTION_VIEW intent on the saved file's URI with the APK MIME
        // type.
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aRangeWhoseRequestFailedIsFetchedAgainIntoTheFile() throws Exception {
        // Whatever the backend's range answers are set to here, the saved file must still equal
        // the offered bytes.
        backend.setRangeAnswers(2, false);
        assertDownloadedAndInstalled(24);
    }

    @Test
    public void aServerThatSendsTheWholeFileForEachRangeStillGivesTheRightFile() throws Exception {
        backend.setRangeAnswers(0, true);
        assertDownloadedAndInstalled(25);
    }

    @Test
    public void cancellingTheDownloadInstallsNothing() throws Exception {
        // The content is never compared in this test, so zero bytes will do.
        backend.setUpgrade(26, "1.0.26", "修复已知问题", false, new byte[300 * 1024]);
        AboutActivity a = check();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_ok).performClick();
        // Cancel is tapped 200 ms into the download, before it can finish, and no install may
        // follow.
        settle(200);
        d.findViewById(R.id.btn_cancel).performClick();
        settle(1500);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aCutDownloadRecordIsShownAsAFailedDownloadAndNothingIsInstalled() throws Exception {
        backend.setUpgrade(27, "1.0.27", "修复已知问题", false, new byte[1024]);
        new File(Constants.APP_DOWNLOAD_PATH).mkdirs();
        // A four-byte record is written next to where the APK would be saved; the download reads
        // it as a cut record, shows the failure toast and installs nothing.
        Files.write(new File(Constants.APP_DOWNLOAD_PATH, "hyr_driver_27.apk.history").toPath(), new byte[]{0, 0, 0, 5});
        AboutActivity a = check();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        settle(1500);
        assertEquals("下载失败，请检查网络后重试", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void cancellingAForcedUpgradeClosesTheApp() throws Exception {
        backend.setUpgrade(23, "1.0.23", "必须升级", true, new byte[1024]);
        AboutActivity a = check();
        Dialog d = ShadowDialog.getLatestDialog();
        // For a forced upgrade the cancel button reads as exit app, and tapping it both closes the
        // dialog and finishes the activity.
        assertEquals("退出应用", ((TextView) d.findViewById(R.id.btn_cancel)).getText().toString());
        d.findViewById(R.id.btn_cancel).performClick();
        assertFalse(d.isShowing());
        assertTrue(a.isFinishing());
    }

    /** Offers versionCode, downloads it and checks that the whole APK was saved and its install opened. */
    private void assertDownloadedAndInstalled(int versionCode) throws Exception {
        // Each call gets fresh random bytes and its own version code, so a file left by another
        // test cannot pass the compare.
        byte[] apk = new byte[300 * 1024];
        new Random().nextBytes(apk);
        backend.setUpgrade(versionCode, "1.0." + versionCode, "修复已知问题", false, apk);
        AboutActivity a = check();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        settle(2000);
        File file = new File(Constants.APP_DOWNLOAD_PATH, "hyr_driver_" + versionCode + ".apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Only the install intent's data URI is checked here; its action and type are covered by
        // the first download test.
        assertEquals(Uri.fromFile(file), shadowOf(a).getNextStartedActivity().getData());
    }

    /** Opens About from the profile and taps "check for updates" (taps within a second are dropped). */
    private static AboutActivity check() {
        ProfileActivity p = start(ProfileActivity.class);
        p.toAboutActivity(null);
        AboutActivity a = (AboutActivity) next(p);
        settle(1000);
        click(a, R.id.ll_check);
        // Gives the check request time to be answered before callers look for a toast or dialog.
        settle(300);
        return a;
    }
}
