package com.bratavik.hyr.ndriver.login;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;

import com.bratavik.hyr.ndriver.AppCase;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VerifyTest extends AppCase {

    @Test
    public void papersUploadAndTheDriverWaitsForTheAudit() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Activity verify = next(login("13812345678"));
        type(verify, R.id.et_verify_name, "张师傅");
        type(verify, R.id.et_verify_phone, "13900000009");
        click(verify, R.id.tv_login_next);
        assertEquals("请上传照片", toast());

        click(verify, R.id.ll_verify_type);
        Intent pickType = shadowOf(verify).getNextStartedActivityForResult().intent;
        Activity select = next(verify);
        pick(select, R.id.listView, 0);
        pick(select, R.id.subListView, 1);
        shadowOf(verify).receiveResult(pickType, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("厢式,2.5米", text(verify, R.id.tv_verify_length_type));

        photo(verify, R.id.ll_verify_card);
        photo(verify, R.id.ll_verify_signboard);
        click(verify, R.id.tv_login_next);
        settle(1000);

        Backend.User u = backend.user("13812345678");
        assertEquals("张师傅", u.realname);
        assertEquals("13900000009", u.from_recommand_no);
        assertEquals("601", u.carriagetype);
        assertEquals("702", u.length);
        assertTrue(u.head_pic.length() > 0 && u.business_card.length() > 0);
        assertEquals(2, u.status);
        assertEquals(2, UserUtil.getStatus(verify));

        Activity wait = next(verify);
        assertEquals(VerifyWaitActivity.class, wait.getClass());
        click(wait, R.id.tv_login_go);
        assertEquals(MainActivity.class.getName(), shadowOf(wait).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wait.isFinishing());
    }

    private static void pick(Activity a, int list, int position) {
        settle(100);
        ListView l = (ListView) a.findViewById(list);
        l.performItemClick(l.getChildAt(position), position, position);
    }

    /** The driver takes a photo with the phone's camera. */
    private static void photo(Activity verify, int id) throws Exception {
        click(verify, id);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(verify).getNextStartedActivityForResult();
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        OutputStream out = new FileOutputStream(Media.file((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(verify).receiveResult(camera.intent, Activity.RESULT_OK, null);
        settle(500);
    }

    /** The phone's media store: a scanned file gets a content Uri. */
    public static class Media extends ContentProvider {
        private static final List<String> files = new ArrayList<String>();

        static String file(Uri uri) {
            return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            files.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + files.size()));
            return out;
        }

        @Override
        public boolean onCreate() {
            files.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
