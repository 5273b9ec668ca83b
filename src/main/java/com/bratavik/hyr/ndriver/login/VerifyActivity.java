/*
 * Collects a driver's name, phone, vehicle type and length, and two photos (head and business
 * card), then sends them as a signed multipart upload and opens the waiting page when the server
 * answers code 0. A click on a photo picker sets indexOfCamera, which decides which view, path and
 * flag a later camera, gallery or crop result fills. Camera decoding and the upload both run on
 * ThreadUtil worker tasks and report back through mHandler, which updates the views on the thread
 * that owns it. The flags isHead and isCard must both be true before validate lets verify run.
 * Text, ids, paths and flags survive recreation through onSaveInstanceState and restore, while the
 * thumbnails come back from HyrApplication.
 */
package com.bratavik.hyr.ndriver.login;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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

import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.base.HyrApplication;
import com.bratavik.hyr.ndriver.common.constant.Constants;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.utility.FileUtil;
import com.bratavik.hyr.ndriver.common.utility.FormFile;
import com.bratavik.hyr.ndriver.common.utility.HttpUtil;
import com.bratavik.hyr.ndriver.common.utility.ImageUtil;
import com.bratavik.hyr.ndriver.common.utility.SignGenerator;
import com.bratavik.hyr.ndriver.common.utility.ThreadUtil;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;
import com.bratavik.hyr.ndriver.main.entity.User;
import com.bratavik.hyr.ndriver.truck.activity.SelectTypeActivity;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 上传信息页面 */
public class VerifyActivity extends BaseActivity {

    /** 车身长度和车辆类型选择的requestCode */
    private static final int REQUEST_CODE_TO_TYPE = 6;
    /** 拍摄后成功的消息 */
    private static final int PIC_TAKE_SUCCESS = 7;
    /** 从相册选择后成功的消息 */
    private static final int PIC_CHOOSE_SUCCESS = 8;
    /** 照相的requestCode */
    private static final int REQUEST_CODE_CAMERA = 0;
    /** 选择图片的requestCode */
    private static final int REQUEST_CODE_GALLERY = 1;
    /** 验证成功后handler的what标志 */
    private static final int VERIFY_SUCCESS = 3;
    /** 验证失败后handler的what标志 */
    private static final int VERIFY_FAILED = 4;

    /** 点击的是头像还是营业执照 */
    private int indexOfCamera = 0;

    /** 姓名输入框 */
    private EditText etName;
    /** 手机号输入框 */
    private EditText etPhone;
    /** 设置车型和车长的线性布局控件 */
    private LinearLayout llType;
    /** 设置车型和车长 */
    private TextView tvType;
    /** 拍摄头像 */
    private LinearLayout llHead;
    /** 头像 */
    private ImageView ivHead;
    /** 拍摄营业执照 */
    private LinearLayout llCard;
    /** 营业执照 */
    private ImageView ivCard;
    /** 下一步 */
    private TextView tvNext;

    /** 车型id */
    private String typeId = null;
    /** 车长id */
    private String lengthId = null;

    /** 头像图片路径 */
    private String headPath = null;
    /** 营业执照 */
    private String cardPath = null;
    /** 是否设置了头像 */
    private boolean isHead = false;
    /** 是否设置了营业执照 */
    private boolean isCard = false;
    /** 左上角返回按钮 */
    private LinearLayout llPre;
    /** 标题 */
    private TextView tvCurr;
    /** 上传处理完成后设置人员信息 */
    private android.os.Handler mHandler = new Handler() {
        // Receives the upload outcome (VERIFY_SUCCESS or VERIFY_FAILED, with text under the
        // "response" key) and the PIC_TAKE_SUCCESS message posted by the camera worker.
        @Override
        public void handleMessage(Message msg) {
            // A delivered response still needs server code 0; any other code shows the server's
            // message and makes the next button clickable again so the driver can resubmit.
            if (msg.what == VERIFY_SUCCESS) {
                pb.setVisibility(View.GONE);
                String response = msg.getData().getString("response");
                try {
                    JSONObject responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    if (code == 0) {
                        String dataJson = responseJson.getString("data");
                        // 解析返回的用户信息
                        User user = new Gson().fromJson(dataJson, User.class);
                        // Only a non-null parse is stored, together with status 2; the waiting
                        // page opens either way.
                        if (user != null) {
                            UserUtil.setUser(mContext, user);
                            UserUtil.setStatus(mContext, 2);
                        }
                        Intent intent = new Intent(mContext, VerifyWaitActivity.class);
                        startActivity(intent);
                        // finish takes this form off the back stack, so going back from the
                        // waiting page does not land here.
                        finish();
                    } else {
                        tvNext.setClickable(true);
                        showToast(responseJson.getString("message"));
                    }
                } catch (Exception e) {
                    // Malformed JSON or a missing code, data or message key lands here; the button
                    // is unlocked but no message is shown.
                    e.printStackTrace();
                    tvNext.setClickable(true);
                }
            } else if (msg.what == VERIFY_FAILED) {
                pb.setVisibility(View.GONE);
                // Failure from the upload itself: the response text is shown as-is and the button
                // is unlocked, as in the non-zero-code branch.
                tvNext.setClickable(true);
                String response = msg.getData().getString("response");
                showToast(response);
            } else if (msg.what == PIC_TAKE_SUCCESS) {
                // indexOfCamera was set by the last picker click, so the thumbnail goes to the
                // head or card view it belongs to, and the photo the camera branch saved under the
                // fixed name counts as chosen. With no readable photo sBitmap is null: nothing is set.
                if (sBitmap != null && indexOfCamera == 0) {
                    ivHead.setImageBitmap(sBitmap);
                    headPath = Constants.APP_IMAGE_PATH + "head_pic.jpg";
                    isHead = true;
                } else if (sBitmap != null && indexOfCamera == 1) {
                    ivCard.setImageBitmap(sBitmap);
                    cardPath = Constants.APP_IMAGE_PATH + "business_card.jpg";
                    isCard = true;
                }
                // Runs whether or not a thumbnail was set, undoing the progress bar and
                // setEnable(false) from the camera branch of onActivityResult.
                pb.setVisibility(View.GONE);
                setEnable(true);
            } else if (msg.what == PIC_CHOOSE_SUCCESS) {
            }
        }
    };

    /** 进度条 */
    private ProgressBar pb;

    /** 拍摄图片的缩略图 */
    private Bitmap sBitmap = null;

    /**
     * restore writes into the views, so it runs only after initView has looked them up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        getWindow().setBackgroundDrawable(null);
        setHandler(mHandler);
        initView();
        if (savedInstanceState != null) {
            restore(savedInstanceState);
        }
    }

    /**
     * indexOfCamera is saved too, so a camera or gallery result that arrives after the activity is
     * recreated still goes to the photo the driver picked.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 保存要恢复的数据
        outState.putInt("indexOfCamera", indexOfCamera);
        outState.putString("headPath", headPath);
        outState.putString("cardPath", cardPath);
        outState.putBoolean("isHead", isHead);
        outState.putBoolean("isCard", isCard);
        outState.putString("name", etName.getText().toString().trim());
        outState.putString("phone", etPhone.getText().toString().trim());
        outState.putString("type", tvType.getText().toString().trim());
        outState.putString("typeId", typeId);
        outState.putString("lengthId", lengthId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only calls through; the saved values are applied in onCreate through restore.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Frees the last camera thumbnail and clears both bitmaps held in HyrApplication when the form
     * is torn down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sBitmap != null) {
            sBitmap.recycle();
        }
        HyrApplication.setHead(null);
        HyrApplication.setCard(null);
    }

    /**
     * 初始化view
     */
    private void initView() {
        // Looks up the views and wires the type picker, the two photo pickers and the next button.
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.verify_title);
        etName = (EditText) findViewById(R.id.et_verify_name);// 加载控件
        etPhone = (EditText) findViewById(R.id.et_verify_phone);
        tvType = (TextView) findViewById(R.id.tv_verify_length_type);
        // 车型选择
        llType = (LinearLayout) findViewById(R.id.ll_verify_type);
        llType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SelectTypeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The choice comes back in onActivityResult under REQUEST_CODE_TO_TYPE with type
                // and length values and ids.
                startActivityForResult(intent, REQUEST_CODE_TO_TYPE);
            }
        });
        // 头像
        llHead = (LinearLayout) findViewById(R.id.ll_verify_card);
        llHead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Index 0 sends the coming camera, gallery or crop result to ivHead and headPath;
                // the head bitmap held in HyrApplication is cleared first.
                indexOfCamera = 0;
                HyrApplication.setHead(null);
                showPicturePicker(VerifyActivity.this, false);
            }
        });
        ivHead = (ImageView) findViewById(R.id.iv_verify_card);
        // 营业执照
        llCard = (LinearLayout) findViewById(R.id.ll_verify_signboard);
        llCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Index 1 sends the coming result to ivCard and cardPath.
                indexOfCamera = 1;
                HyrApplication.setCard(null);
                showPicturePicker(VerifyActivity.this, false);
            }
        });
        ivCard = (ImageView) findViewById(R.id.iv_verify_sign);
        // 下一步
        tvNext = (TextView) findViewById(R.id.tv_login_next);
        tvNext.setEnabled(true);
        tvNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 发起网络请求，上传资料，验证，返回提交成功页面
                if (validate()) {
                    // Clickable is dropped so repeated taps cannot start a second upload while one
                    // runs; each failure path in mHandler sets it back.
                    tvNext.setClickable(false);
                    pb.setVisibility(View.VISIBLE);
                    verify();
                }
            }
        });
        // 加载进度条
        pb = (ProgressBar) findViewById(R.id.pb);
    }

    /**
     * 设置输入控件是否可用
     * 
     * @param flag
     *            是否可用
     */
    private void setEnable(boolean flag) {
        // Locks or unlocks the inputs while a camera photo is decoded; tvNext is left as it is.
        etName.setEnabled(flag);
        etPhone.setEnabled(flag);
        llType.setEnabled(flag);
        llHead.setEnabled(flag);
        llCard.setEnabled(flag);
    }

    /**
     * 恢复数据
     * 
     * @param savedInstanceState
     */
    private void restore(Bundle savedInstanceState) {
        // Bundle getters return 0, null or false for absent keys, so a bundle without these
        // entries leaves the form blank.
        indexOfCamera = savedInstanceState.getInt("indexOfCamera");
        headPath = savedInstanceState.getString("headPath");
        cardPath = savedInstanceState.getString("cardPath");
        isHead = savedInstanceState.getBoolean("isHead");
        isCard = savedInstanceState.getBoolean("isCard");
        // 车型和车长
        typeId = savedInstanceState.getString("typeId");
        lengthId = savedInstanceState.getString("lengthId");
        // The label comes back only when both ids did, so the text never shows a selection that
        // verify would not send.
        if (!isEmpty(typeId) && !isEmpty(lengthId)) {
            tvType.setText(savedInstanceState.getString("type"));
        }
        // 姓名
        etName.setText(savedInstanceState.getString("name"));
        // Moves the cursor after the restored text.
        etName.setSelection(etName.length());
        // 电话
        etPhone.setText(savedInstanceState.getString("phone"));
        etPhone.setSelection(etPhone.length());
        // 照片
        if (isHead) {
            // 如果选了
            Bitmap bitmap = HyrApplication.getHead();
            // The flag can be true while HyrApplication holds no bitmap; the view then stays empty
            // but the saved path is still uploaded.
            if (bitmap != null) {
                ivHead.setImageBitmap(bitmap);
            }
        }
        if (isCard) {
            // 如果选了
            Bitmap bitmap = HyrApplication.getCard();
            if (bitmap != null) {
                ivCard.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * 发送请求，向服务器发送数据
     */
    private void verify() {
        // Builds the form fields and two JPEG parts, signs the request parameters with the user's
        // token, and hands the upload to a worker task whose outcome returns to mHandler.
        Map<String,String> data = new HashMap<String, String>();
        data.put("nickname", etName.getText().toString().trim());
        // The phone field is sent under the key from_recommand_no.
        data.put("from_recommand_no", etPhone.getText().toString().trim());
        data.put("carriagetype", typeId);
        data.put("length", lengthId);
        // 多文件
        List<FormFile> files=new ArrayList<FormFile>();
        // headPath and cardPath were set by the camera or gallery branch; validate has already
        // required both photo flags.
        File headFile = ImageUtil.getCompFile(headPath);
        files.add(new FormFile(headFile.getName(), headFile, "head_pic","image/jpeg"));
        File cardFile = ImageUtil.getCompFile(cardPath);
        files.add(new FormFile(cardFile.getName(), cardFile, "business_card","image/jpeg"));
        
        Map<String,String> params = new HashMap<String, String>();
        params.put("method", Urls.METHOD_USER_VERIFY);
        params.put("app_key", UserUtil.getId(mContext));
        params.put("clienttype", "citydriver");
        params.put("timestamp", TimeUtils.getTime());
        try {
            // data is URL-encoded here, before signing, so the signature is made over the encoded
            // form; if encoding throws, data is left out of params.
            params.put("data", URLEncoder.encode(new JSONObject(data).toString(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Signing runs after every other parameter is in place and before sign itself is added.
        String sign = SignGenerator.createSign(params, UserUtil.getToken(mContext));
        params.put("sign", sign);
        
        StringBuilder sb = new StringBuilder();
        sb.append(Urls.getMopHostUrl() + "?");
        sb.append("method=" + params.get("method"));
        sb.append("&app_key=" + params.get("app_key"));
        sb.append("&clienttype=" + params.get("clienttype"));
        sb.append("&timestamp=" + params.get("timestamp"));
        try {
            // The already encoded data is encoded a second time for the query string: a brace
            // becomes %7B in params and %257B in the URL.
            sb.append("&data=" + URLEncoder.encode(params.get("data"), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        sb.append("&sign=" + params.get("sign"));
        final String url = sb.toString();
        // 子任务
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The same params and files travel with the URL, and the handler gets
                // VERIFY_SUCCESS or VERIFY_FAILED.
                HttpUtil.upload(url, params, files, mHandler, VERIFY_SUCCESS,
                        VERIFY_FAILED);
            }
        };
        ThreadUtil.getInstance().addTask(runnable);
    }

    /**
     * 验证用户输入的信息是否完善
     * 
     * @return 完善则返回true,否则返回false
     */
    private boolean validate() {
        // Checks only the name and the two photo flags; phone, type and length may be empty. The
        // name comes first, so a blank name with no photos shows only the name message.
        boolean flag = false;
        if (isEmpty(etName.getText().toString().trim())) {
            showToast("请输入您的真实姓名");
        } else if (!isHead || !isCard) {
            showToast("请上传照片");
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * 回调函数
     * 
     * @param requestCode
     *            请求标志
     * @param resultCode
     *            结果标志
     * @param data
     *            其他数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled picker, is ignored and leaves the
        // form as it was.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                // from camera
                pb.setVisibility(View.VISIBLE);
                // Inputs stay locked until the worker posts PIC_TAKE_SUCCESS.
                setEnable(false);
                ThreadUtil.getInstance().addTask(new Runnable() {
                        @Override
                        public void run() {
                            // 获取bitmap
                            Bitmap bitmap = BitmapFactory.decodeFile(Constants.APP_IMAGE_PATH + "image.jpg");
                            // A missing or unreadable photo leaves sBitmap null, and the handler
                            // only unlocks the inputs.
                            sBitmap = null;
                            if (bitmap != null) {
                                // Thumbnail sides are a twentieth of the photo's, for example
                                // 4000x3000 becomes 200x150.
                                sBitmap = ImageUtil.zoomBitmap(bitmap, bitmap.getWidth() / 20, bitmap.getHeight() / 20);
                                // 保存位图到文件
                                String picName = indexOfCamera == 0 ? "head_pic.jpg" : "business_card.jpg";
                                // The full-size decoded photo, not the thumbnail, is written under
                                // the name matching indexOfCamera; that file is what headPath or
                                // cardPath points to once the handler runs.
                                ImageUtil.savePhotoToSDCard(bitmap,
                                    Constants.APP_IMAGE_PATH, picName);
                            }

                            // 通知界面显示缩略图
                            mHandler.sendEmptyMessage(PIC_TAKE_SUCCESS);
                        }
                    });
                break;
            case REQUEST_CODE_GALLERY:
                // from gallery
                ContentResolver resolver = this.getContentResolver();
                // The picker's Uri gives both the bitmap and, through uriToRealPath, the path that
                // verify uploads.
                Uri originalUri = data.getData();
                try {
                    // 获取图片
                    Bitmap bm = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                    if (bm != null) {
                        // This local hides the field sBitmap, so the field keeps whatever the
                        // camera branch left; decoding here runs on the UI thread.
                        Bitmap sBitmap = ImageUtil.zoomBitmap(bm, bm.getWidth() / 20, bm.getHeight() / 20);
                        // The full bitmap is freed once the thumbnail exists; only the thumbnail
                        // stays in the view.
                        bm.recycle();
                        if (indexOfCamera == 0) {
                            ivHead.setImageBitmap(sBitmap);
                            headPath = uriToRealPath(originalUri);
                            isHead = true;
                        } else {
                            ivCard.setImageBitmap(sBitmap);
                            cardPath = uriToRealPath(originalUri);
                            isCard = true;
                        }
                    }
                } catch (FileNotFoundException e) {
                    // If the Uri cannot be opened or read, no view, path or flag changes.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            // 裁剪图片
            case 2:
                // The Uri comes from the result or, when the result has none, from the file name
                // kept under tempName in the temp preferences, inside APP_IMAGE_PATH.
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                } else {
                    String fileName = getSharedPreferences("temp", Context.MODE_PRIVATE).getString("tempName",
                        "");
                    uri = Uri.fromFile(new File(Constants.APP_IMAGE_PATH, fileName));
                }
                cropImage(uri, 400, 400, 3);
                break;
            // 裁剪完毕后显示图片
            case 3:
                Bitmap photo = null;
                // The cropped image is first read as a file from the result Uri's path; if that
                // gives nothing, the bitmap in the data extra is used.
                Uri photoUri = data == null ? null : data.getData();
                if (photoUri != null) {
                    photo = BitmapFactory.decodeFile(photoUri.getPath());
                }
                if (photo == null && data != null) {
                    Bundle extra = data.getExtras();
                    if (extra != null && extra.get("data") != null) {
                        photo = (Bitmap) extra.get("data");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    }
                }
                // Only the view changes here; paths and flags stay as they were, and a null photo
                // clears the view.
                if (indexOfCamera == 0) {
                    ivHead.setImageBitmap(photo);
                } else {
                    ivCard.setImageBitmap(photo);
                }
                break;
            case REQUEST_CODE_TO_TYPE:
                // 车型和车长选择完毕
                if (data != null) {
                    // The label joins type and length with a comma and appends 米, for example
                    // values 厢式 and 4.2 show 厢式,4.2米; the ids are what verify sends.
                    tvType.setText(data.getStringExtra("typeValue") + ','
                            + data.getStringExtra("lengthValue") + "米");
                    typeId = data.getStringExtra("typeId");
                    lengthId = data.getStringExtra("lengthId");
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Uri to 真实路径
     * 
     * @param contentUri
     *            传入的图片Uri
     * @return 真实路径
     */
    private String uriToRealPath(Uri contentUri) {
        // Writes the Uri text to uri.txt under APP_ROOT_PATH, then reads the media store DATA
        // column of the first row; loadInBackground is called directly, so the query runs on the
        // calling thread.
        String[] proj = { MediaStore.Images.Media.DATA };
        FileUtil.str2File(Constants.APP_ROOT_PATH + "uri.txt", contentUri.toString());
        CursorLoader loader = new CursorLoader(mContext, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        @SuppressWarnings("deprecation")
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    /**
     * 左上角点击事件，跳转到主页
     * 
     * @param v
     *            View
     */
    @Override
    public void back(View v) {
        // 创建intent
        Intent intent = new Intent(mContext, MainActivity.class);
        // Clear-top returns to a running MainActivity and closes what is above it instead of
        // stacking a new one, and finish drops this form.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
