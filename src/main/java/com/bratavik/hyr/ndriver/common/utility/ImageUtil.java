/*
 * Image helpers that downscale a photo for upload, scale a bitmap, and save a bitmap as a JPEG.
 * getCompFile decodes the file twice: first only the bounds, to pick a sample size, then the
 * pixels, which are written to the comp folder.
 */
package com.bratavik.hyr.ndriver.common.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bratavik.hyr.ndriver.common.constant.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * 压缩图片用于上传: the longer side is sampled down to about 1280 px and saved as JPEG under
     * APP_IMAGE_PATH/comp/ with the same name. An undecodable file is returned as it is.
     */
    public static File getCompFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Example: 4000x3000 gives 4000/1280 = 3, which the decoder rounds down to the power of
        // two 2, so the result is 2000x1500. Images smaller than 1280 give 0, which is raised to
        // 1.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1280);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        File file = new File(path);
        if (bitmap == null) {
            return file;
        }
        String dir = Constants.APP_IMAGE_PATH + "comp/";
        savePhotoToSDCard(bitmap, dir, file.getName());
        // The bitmap is recycled once it is written, because the caller only gets the file.
        bitmap.recycle();
        return new File(dir, file.getName());
    }

    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void savePhotoToSDCard(Bitmap bitmap, String path, String photoName) {
        new File(path).mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(path, photoName));
            // JPEG at quality 80; an existing file with the same name is overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
