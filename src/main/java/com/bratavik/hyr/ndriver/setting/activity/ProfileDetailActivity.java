/*
 * Lets a logged-in driver edit name and plate number, attach a head photo and a card photo, and
 * submit them for verification. onCreate builds the views, then fills them either from the stored
 * user or from a saved state bundle. Photos arrive through onActivityResult: the camera branch
 * decodes and saves on a worker thread and reports back to mHandler, while the gallery branch
 * records the picked file path directly. verify() then either hands the files to VerifyService and
 * moves to the waiting screen after a second, or posts a plain edit request whose reply mHandler
 * parses to choose the next screen.
 */
package com.bratavik.hyr.ndriver.setting.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.base.HyrApplication;
import com.bratavik.hyr.ndriver.common.constant.Constants;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.utility.FileUtil;
import com.bratavik.hyr.ndriver.common.utility.ImageUtil;
import com.bratavik.hyr.ndriver.common.utility.ThreadUtil;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.login.VerifyActivity;
import com.bratavik.hyr.ndriver.login.VerifyWaitActivity;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;
import com.bratavik.hyr.ndriver.main.entity.User;
import com.bratavik.hyr.ndriver.service.VerifyService;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileDetailActivity extends BaseActivity {

    /**
     * Message codes for mHandler. VERIFY_SUCCESS and VERIFY_FAILED are handed to requestHttp as
     * its reply codes, PIC_TAKE_SUCCESS is sent by the camera worker thread, and
     * PIC_CHOOSE_SUCCESS is handled as a no-op.
     */
    private static final int INFO_SUCCESS = 0;
    private static final int INFO_FAILED = 1;
    private static final int VERIFY_SUCCESS = 2;
    private static final int VERIFY_FAILED = 3;
    private static final int PIC_TAKE_SUCCESS = 4;
    private static final int PIC_CHOOSE_SUCCESS = 5;

    private LinearLayout llPre, llHead, llCard, llNext;
    private TextView tvCurr, tvNext, tvStatus, tvVerify;
    private EditText etName, etPhone, etCarnum;
    private ImageView ivHead, ivCard;

    private ProgressBar pb;

    /**
     * 头像 0 行驶执照 1
     */
    private int indexOfCamera = -1;

    /**
     * Files to upload for each row. They are set only when a new image is taken or picked, and are
     * passed to VerifyService together with the flags below.
     */
    private String headPath = null;
    private String cardPath = null;

    /**
     * True once a new image exists for that row. If either flag is set, verify() takes the service
     * upload path; if both are false, it sends a text-only edit.
     */
    private boolean isHead = false;
    private boolean isCard = false;

    /**
     * Loaded by setView or restore; verify() reads carriagetype and length from it, so one of
     * those must have run first.
     */
    private User user = null;

    /**
     * Small preview written by the camera worker thread and read on the main thread when
     * PIC_TAKE_SUCCESS arrives; it is recycled in onDestroy.
     */
    private Bitmap sBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_detail);

        getWindow().setBackgroundDrawable(null);

        // Registers mHandler with the base class before any request can be sent, so replies have
        // somewhere to go.
        setHandler(mHandler);

        initView();

        // A recreated activity takes its state from the bundle rather than the stored user, which
        // keeps unsaved edits and chosen images.
        if (savedInstanceState != null) {
            restore(savedInstanceState);
        } else {
            initData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the row index, paths, flags and trimmed texts; restore reads them back under the
        // same keys.
        outState.putInt("indexOfCamera", indexOfCamera);
        outState.putString("headPath", headPath);
        outState.putString("cardPath", cardPath);
        outState.putBoolean("isHead", isHead);
        outState.putBoolean("isCard", isCard);
        outState.putString("name", etName.getText().toString().trim());
        outState.putString("phone", etPhone.getText().toString().trim());
        outState.putString("carnum", etCarnum.getText().toString().trim());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees the preview bitmap and clears the application-wide head and card images, so a
        // later screen does not show stale pictures.
        if (sBitmap != null) {
            sBitmap.recycle();
        }
        HyrApplication.setHead(null);
        HyrApplication.setCard(null);
    }

    private void initData() {
        // Without a logged-in user there is nothing to edit, so the screen shows a message and
        // closes.
        if (UserUtil.isLogin(mContext)) {
            setView();
        } else {
            showLong("无法获取用户信息");
            finish();
        }
    }

    private void initView() {
        // title
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.profile_detail_title);

        tvNext = (TextView) findViewById(R.id.tv_title_next);
        tvNext.setText(R.string.profile_detail_verify);
        // The title's next action is hidden; its listener calls verify() directly, without
        // validate() or the progress bar.
        tvNext.setVisibility(View.GONE);

        llNext = (LinearLayout) findViewById(R.id.ll_title_next);
        llNext.setVisibility(View.GONE);
        llNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });

        // loading
        pb = (ProgressBar) findViewById(R.id.pb);

        // content
        tvStatus = (TextView) findViewById(R.id.tv_detail_status);

        etName = (EditText) findViewById(R.id.et_detail_name);
        etPhone = (EditText) findViewById(R.id.et_detail_phone);
        // The phone number is shown but cannot be edited; it is still checked by validate().
        etPhone.setEnabled(false);
        etCarnum = (EditText) findViewById(R.id.et_detail_carnum);

        llHead = (LinearLayout) findViewById(R.id.ll_detail_card);
        llHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records which row asked for a picture before the picker opens, because
                // onActivityResult uses indexOfCamera to decide where the result goes.
                indexOfCamera = 0;

                HyrApplication.setHead(null);

                showPicturePicker(mContext, false);
            }
        });
        ivHead = (ImageView) findViewById(R.id.iv_detail_card);
        llCard = (LinearLayout) findViewById(R.id.ll_detail_sign);
        llCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                indexOfCamera = 1;

                HyrApplication.setCard(null);

                showPicturePicker(mContext, false);
            }
        });
        ivCard = (ImageView) findViewById(R.id.iv_detail_sign);
        tvVerify = (TextView) findViewById(R.id.tv_detail_verify);
        tvVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress bar is shown and the button made unclickable until a VERIFY reply
                // or failure turns it back on; the upload path instead finishes the screen.
                if (validate()) {
                    pb.setVisibility(View.VISIBLE);
                    tvVerify.setClickable(false);

                    verify();
                }
            }
        });
    }

    private void setView() {
        user = UserUtil.getUser(this);

        // Product status 3 shows the verified label; every other value shows unverified.
        if (user.getProduct().getStatus() == 3) {
            tvStatus.setText(getString(R.string.profile_detail_verify));
        } else {
            tvStatus.setText(getString(R.string.profile_detail_unverified));
        }

        etName.setText(user.getRealname());
        etName.setSelection(etName.length());

        etPhone.setText(user.getPhone());
        etPhone.setSelection(etPhone.length());

        etCarnum.setText(user.getCarnum());
        etCarnum.setSelection(etCarnum.length());

    }

    /**
     * Locks the editable fields and both picture rows while a photo is being processed;
     * PIC_TAKE_SUCCESS unlocks them.
     */
    private void setEnable(boolean flag) {
        etName.setEnabled(flag);
        etCarnum.setEnabled(flag);

        llHead.setEnabled(flag);
        llCard.setEnabled(flag);
    }
    private void restore(Bundle savedInstanceState) {

        // The user is still loaded from storage, because verify() needs its carriage type and
        // length.
        user = UserUtil.getUser(this);

        if (user.getProduct().getStatus() == 3) {
            tvStatus.setText(getString(R.string.profile_detail_verify));
        } else {
            tvStatus.setText(getString(R.string.profile_detail_unverified));
        }

        // Missing keys read as 0 or false, so a bundle without them behaves like the head row with
        // no new images.
        indexOfCamera = savedInstanceState.getInt("indexOfCamera");

        headPath = savedInstanceState.getString("headPath");
        cardPath = savedInstanceState.getString("cardPath");
        isHead = savedInstanceState.getBoolean("isHead");
        isCard = savedInstanceState.getBoolean("isCard");

        // Previews come back from the application-level bitmaps only if they are still set there.
        if (isHead) {
            Bitmap bitmap = HyrApplication.getHead();
            if (bitmap != null) {
                ivHead.setImageBitmap(bitmap);
            }
        }
        if (isCard) {
            Bitmap bitmap = HyrApplication.getCard();
            if (bitmap != null) {
                ivCard.setImageBitmap(bitmap);
            }
        }

        // Text fields take the saved bundle values, not the stored user's values, so edits typed
        // before recreation survive.
        etName.setText(savedInstanceState.getString("name"));
        etName.setSelection(etName.length());
        etPhone.setText(savedInstanceState.getString("phone"));
        etPhone.setSelection(etPhone.length());
        etCarnum.setText(savedInstanceState.getString("carnum"));
        etCarnum.setSelection(etCarnum.length());
    }

    private void verify() {
        // With at least one new image, the upload is handed to VerifyService and the screen does
        // not wait for its outcome.
        if (isHead || isCard) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isHead", isHead);
            bundle.putBoolean("isCard", isCard);
            bundle.putString("headPath", headPath);
            bundle.putString("cardPath", cardPath);
            bundle.putString("nickname", etName.getText().toString().trim());
            // Carriage type and length are not editable here, so the stored user's values are sent
            // back unchanged.
            bundle.putString("carriagetype", user.getCarriagetype());
            bundle.putString("length", user.getLength());
            bundle.putString("carnum", etCarnum.getText().toString().trim());

            toService(bundle);

            // delay
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);

                    UserUtil.setStatus(mContext, 2);

                    Intent intent = new Intent(mContext, VerifyWaitActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }, 1000);
        } else {
            // 无需认证头像和行驶证
            Map<String, String> params = new HashMap<>();
            params.put("nickname", etName.getText().toString().trim());
            params.put("carnum", etCarnum.getText().toString().trim());
            params.put("carriagetype", user.getCarriagetype());
            params.put("length", user.getLength());
            params.put("required_upload", "0");

            requestHttp(Urls.METHOD_USER_EDIT, params, false, null, VERIFY_SUCCESS, VERIFY_FAILED);
        }
    }

    /**
     * Checks name, phone and plate in that order and shows a toast for the first empty one, so
     * only one message appears; it returns true only when all three are non-empty.
     */
    private boolean validate() {
        boolean valid = false;

        if (isEmpty(etName.getText().toString().trim())) {
            showToast("姓名不能为空");
        } else if (isEmpty(etPhone.getText().toString().trim())) {
            showToast("手机号不能为空");
        } else if (isEmpty(etCarnum.getText().toString().trim())) {
            showToast("车牌号不能为空");
        } else {
            valid = true;
        }

        return valid;
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Shows the server message only when code is non-zero; a malformed response is just
            // logged.
            if (msg.what == INFO_SUCCESS) {

                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code != 0) {    // failed
                        showToast(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == INFO_FAILED) {

                String response = msg.getData().getString("response");
                showToast(response);
            } else if (msg.what == VERIFY_SUCCESS) {    // 认证

                // Parses the edit reply. On code 0 the returned user replaces the stored one, and
                // the next screen is picked as the existing comment below describes.
                pb.setVisibility(View.GONE);

                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");

                    if (code == 0) {
                        User tmp = new Gson().fromJson(jsonObject.getString("data"), User.class);
                        if (tmp != null) {
                            UserUtil.setUser(mContext, tmp);
                        }

                        // Product status picks the next screen: 1 and 4 go back to verification, 2
                        // to the waiting screen, 3 to the main screen. Without returned data the
                        // stored status stands.
                        int status = tmp != null ? tmp.getProduct().getStatus() : UserUtil.getStatus(mContext);

                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        if (status == 1) {
                            intent.setClass(mContext, VerifyActivity.class);
                        } else if (status == 2) {
                            intent.setClass(mContext, VerifyWaitActivity.class);
                        } else if (status == 3) {
                            intent.setClass(mContext, MainActivity.class);
                        } else if (status == 4) {
                            intent.setClass(mContext, VerifyActivity.class);
                        }

                        startActivity(intent);
                        finish();
                    } else {    // 认证失败
                        // A rejected edit leaves the user on this screen with the button usable
                        // again and the server's message shown.
                        tvVerify.setClickable(true);

                        showToast(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Parse errors also re-enable the button, so the user is not stuck after a bad
                    // response.
                    tvVerify.setClickable(true);
                }
            } else if (msg.what == VERIFY_FAILED) {
                // A transport failure hides the progress bar and re-enables the button without any
                // message from this handler.
                pb.setVisibility(View.GONE);
                tvVerify.setClickable(true);
            } else if (msg.what == PIC_TAKE_SUCCESS) {
                // The preview goes to the row recorded when the picker opened; any other index
                // leaves both rows unchanged.
                if (indexOfCamera == 0) {
                    ivHead.setImageBitmap(sBitmap);
                } else if (indexOfCamera == 1) {
                    ivCard.setImageBitmap(sBitmap);
                }

                pb.setVisibility(View.GONE);
                setEnable(true);
            } else if (msg.what == PIC_CHOOSE_SUCCESS) {

            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so the current paths, flags and previews stay
        // as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:

                    pb.setVisibility(View.VISIBLE);
                    setEnable(false);

                    // Only a taken photo sets the row's file and flag, so a cancelled pick uploads
                    // nothing.
                    if (indexOfCamera == 0) {
                        headPath = Constants.APP_IMAGE_PATH + "head_pic.jpg";
                        isHead = true;
                    } else {
                        cardPath = Constants.APP_IMAGE_PATH + "business_card.jpg";
                        isCard = true;
                    }

                    ThreadUtil.getInstance().addTask(new Runnable() {
                        @Override
                        public void run() {
                            // load photo to memory
                            Bitmap bitmap = BitmapFactory.decodeFile(Constants.APP_IMAGE_PATH + "image.jpg");

                            // zoom small one to memory
                            sBitmap = ImageUtil.zoomBitmap(bitmap, bitmap.getWidth() / 20, bitmap.getHeight() / 20);

                            // save photo to disk
                            String picName = indexOfCamera == 0 ? "head_pic.jpg" : "business_card.jpg";

                            // The full-size bitmap is written under the row's fixed name, matching
                            // the headPath or cardPath set just above.
                            ImageUtil.savePhotoToSDCard(bitmap, Constants.APP_IMAGE_PATH, picName);

                            // notify
                            mHandler.sendEmptyMessage(PIC_TAKE_SUCCESS);

                        }
                    });
                    break;
                case 1:
                    // Gallery pick: the image is loaded through the content resolver, and its real
                    // file path is recorded for upload.
                    ContentResolver resolver = getContentResolver();

                    Uri originalUri = data.getData(); // 获得图片的uri

                    Bitmap photo = null; // 显得到bitmap图片

                    try {
                        photo = MediaStore.Images.Media.getBitmap(resolver, originalUri);

                        if (photo != null) {
                            // The full image is shrunk to one twentieth per side and then
                            // recycled, so only the small preview stays in memory.
                            Bitmap bitmap = ImageUtil.zoomBitmap(photo, photo.getWidth() / 20, photo.getHeight() / 20);
                            photo.recycle();

                            if (indexOfCamera == 0) {
                                ivHead.setImageBitmap(bitmap);
                                // The path comes from the media store's DATA column, because the
                                // service is given a file path rather than a URI.
                                headPath = uriToRealPath(originalUri);
                                isHead = true;
                            } else {
                                ivCard.setImageBitmap(bitmap);
                                cardPath = uriToRealPath(originalUri);
                                isCard = true;
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // A missing or unreadable image only shows a toast; the flags and paths
                        // keep their earlier values.
                        showToast("图片加载失败");
                    } catch (IOException e) {
                        e.printStackTrace();
                        showToast("图片加载失败");
                    }
                    break;
                case 2:
                    // Without intent data, the file name is taken from the temp preferences and
                    // resolved under the app image directory.
                    Uri uri = null;
                    if (data != null) {
                        uri = data.getData();
                    } else {
                        // 如果没有在intent中指定数据的Uri,则我们使用一个SharedPreferences中的文件名字
                        SharedPreferences sp = getSharedPreferences("temp", MODE_PRIVATE);
                        String fileName = sp.getString("tempName", "");
                        uri = Uri.fromFile(new File(Constants.APP_IMAGE_PATH, fileName));
                    }
                    // Requests a 400 by 400 crop; the result code 3 matches the crop branch below.
                    cropImage(uri, 400, 400, 3);
                    break;
                case 3:
                    Bitmap bitmap = null;

                    // The crop result is read first as a file at the returned URI path, then as a
                    // "data" bitmap extra if that fails.
                    Uri photoUri = data == null ? null : data.getData();

                    if (photoUri != null) {
                        bitmap = BitmapFactory.decodeFile(photoUri.getPath());
                    }

                    if (bitmap == null && data != null) {
                        Bundle extra = data.getExtras();
                        if (extra != null && extra.get("data") != null) {
                            bitmap = (Bitmap) extra.get("data");
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        }
                    }

                    // Only the preview changes here; paths and flags are not updated, so a cropped
                    // image is not uploaded by verify(). A null bitmap clears the view.
                    if (indexOfCamera == 0) {
                        ivHead.setImageBitmap(bitmap);
                    } else {
                        ivCard.setImageBitmap(bitmap);
                    }

                    break;
            }
        }
    }

    /**
     * Returns the file path for a media URI by querying the DATA column and reading it from the
     * first row.
     */
    private String uriToRealPath(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};

        // Writes the URI text to uri.txt under the app root before the query runs.
        FileUtil.str2File(Constants.APP_ROOT_PATH + "uri.txt", contentUri.toString());

        // loadInBackground runs the query immediately on the calling thread, which here is the
        // main thread.
        CursorLoader loader = new CursorLoader(mContext, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    /**
     * Starts VerifyService with the upload bundle built in verify(); the service receives every
     * key under the name used there.
     */
    private void toService(Bundle bundle) {
        Intent intent = new Intent(mContext, VerifyService.class);
        intent.putExtras(bundle);
        startService(intent);
    }

}
