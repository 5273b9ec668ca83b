/*
 * Walks a new driver through the verification screen reached after login: a name and a referrer
 * number, a truck type picked on a two-list screen, and two photos from camera or gallery, then
 * checks what the backend stored and which screen follows. Other tests feed the screen empty or
 * failed photo and crop results and check that it stays usable. Photos are solid-colour JPEGs
 * registered in the media store so the app resolves them as it would real picks.
 */
package com.bratavik.hyr.ndriver.login;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VerifyTest extends AppCase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void papersUploadAndTheDriverWaitsForTheAudit() throws Exception {
        // next builds the screen the login started, which for a new phone is the verification
        // screen.
        Activity verify = next(login("13812345678"));
        type(verify, R.id.et_verify_name, "张师傅");
        type(verify, R.id.et_verify_phone, "13900000009");
        click(verify, R.id.tv_login_next);
        // A name and number without photos are refused with a toast.
        assertEquals("请上传照片", toast());

        click(verify, R.id.ll_verify_type);
        // The picker's intent is kept so its result can be delivered back to the verification
        // screen.
        Intent pickType = shadowOf(verify).getNextStartedActivityForResult().intent;
        Activity select = next(verify);
        // Row 0 of the left list and row 1 of the right list give 厢式 and 2.5米, stored as codes 601
        // and 702 below.
        pick(select, R.id.listView, 0);
        pick(select, R.id.subListView, 1);
        shadowOf(verify).receiveResult(pickType, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("厢式,2.5米", text(verify, R.id.tv_verify_length_type));

        photo(verify, R.id.ll_verify_card, false);
        photo(verify, R.id.ll_verify_signboard, true);
        ImageView thumbnail = (ImageView) verify.findViewById(R.id.iv_verify_sign);
        // The 640-pixel gallery picture appears as a 32-pixel-wide thumbnail.
        assertEquals(32, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        click(verify, R.id.tv_login_next);
        settle(1000);

        Backend.User u = backend.user("13812345678");
        assertEquals("张师傅", u.realname);
        assertEquals("13900000009", u.from_recommand_no);
        assertEquals("601", u.carriagetype);
        assertEquals("702", u.length);
        assertTrue(u.head_pic.length() > 0);
        // The business_card URL serves the gallery picture at its full 640-pixel width, not the
        // thumbnail.
        assertEquals(640, BitmapFactory.decodeStream(new URL(u.business_card).openStream()).getWidth());
        assertEquals(2, u.status);
        // Status 2 must hold both on the server record and in the app's stored user.
        assertEquals(2, UserUtil.getStatus(verify));

        Activity wait = next(verify);
        assertEquals(VerifyWaitActivity.class, wait.getClass());
        click(wait, R.id.tv_login_go);
        assertEquals(MainActivity.class.getName(), shadowOf(wait).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wait.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatNeverCameIsNotTakenAsChosen() throws Exception {
        Activity verify = next(login("13812345678"));
        type(verify, R.id.et_verify_name, "张师傅");
        click(verify, R.id.ll_verify_card); // the picker is closed without a choice
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(verify, R.id.ll_verify_signboard); // the camera says OK but left no photo
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult asked = shadowOf(verify).getNextStartedActivityForResult();
        // Deleting the file the camera was told to write leaves an OK result with no photo behind
        // it.
        new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        shadowOf(verify).receiveResult(asked.intent, Activity.RESULT_OK, null);
        settle(500);
        // After the failed result the progress bar is hidden and the card row accepts taps again.
        assertEquals(View.GONE, verify.findViewById(R.id.pb).getVisibility());
        assertTrue(verify.findViewById(R.id.ll_verify_card).isEnabled());
        click(verify, R.id.tv_login_next);
        assertEquals("请上传照片", toast());
    }

    @Test
    public void cropResultsWithoutDataLeaveTheScreenUp() {
        Activity verify = next(login("13812345678"));
        // A direct onActivityResult call with request code 2 and no data makes the screen start
        // another activity for a result, which the test takes as the crop request.
        ReflectionHelpers.callInstanceMethod(verify, "onActivityResult", ClassParameter.from(int.class, 2),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        Intent crop = shadowOf(verify).getNextStartedActivityForResult().intent;
        shadowOf(verify).receiveResult(crop, Activity.RESULT_OK, null);
        // Neither a null intent nor one holding only outputX may finish the screen.
        shadowOf(verify).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("outputX", 400));
        assertFalse(verify.isFinishing());
    }

    private static void pick(Activity a, int list, int position) {
        settle(100);
        ListView l = (ListView) a.findViewById(list);
        // settle first lets the list lay out its rows, since performItemClick takes the row view;
        // the position also serves as the id.
        l.performItemClick(l.getChildAt(position), position, position);
    }

    /** The driver takes a photo with the phone's camera (400x300), or picks one from its gallery (640x480). */
    private static void photo(Activity verify, int id, boolean gallery) throws Exception {
        click(verify, id);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(gallery ? 1 : 0);
        ShadowActivity.IntentForResult asked = shadowOf(verify).getNextStartedActivityForResult();
        // Camera shots are 400x300 blue and gallery picks 640x480 red, so later size checks show
        // which file was used.
        Bitmap shot = Bitmap.createBitmap(gallery ? 640 : 400, gallery ? 480 : 300, Bitmap.Config.ARGB_8888);
        shot.eraseColor(gallery ? Color.RED : Color.BLUE);
        // A camera shot goes to the EXTRA_OUTPUT path the app supplied; a gallery pick is written
        // to the cache directory and returned by its media URI.
        String file = gallery ? new File(verify.getCacheDir(), "gallery.jpg").getPath()
                : ((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        OutputStream out = new FileOutputStream(file);
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ContentValues picked = new ContentValues();
        picked.put(MediaStore.Images.Media.DATA, file);
        Uri uri = verify.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picked);
        // The camera result carries no intent because the file is already in place; the gallery
        // result carries the inserted URI as data.
        shadowOf(verify).receiveResult(asked.intent, Activity.RESULT_OK, gallery ? new Intent().setData(uri) : null);
        settle(500);
    }
}
