/*
 * Shows the URLs from the "images" extra as swipeable pages. The adapter makes a new ImageView for
 * each page, and loadImage downloads and decodes the image on a ThreadUtil worker, then posts
 * either the bitmap or an error toast back with runOnUiThread. The title shows the 1-based
 * position and is updated from the page-change listener. The extra must be present, because both
 * the title and getCount read its length.
 */
package com.bratavik.hyr.ndriver.order.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.common.utility.ThreadUtil;
import com.bratavik.hyr.ndriver.widget.gallery.HackyViewPager;

import java.io.InputStream;
import java.net.URL;

/**
 * 查看证件图片：extra "images"中的每个URL一页，图片在后台线程下载，在主线程显示
 */
public class ImagePagerActivity extends BaseActivity {
    private LinearLayout llPre;
    private TextView tvCurr;
    private HackyViewPager mPager;
    private String[] images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        // Clears the window background so only the layout is drawn.
        getWindow().setBackgroundDrawable(null);
        images = getIntent().getStringArrayExtra("images");

        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        // Set before the pager exists because onPageSelected does not fire for the first page, so
        // the title reads 1/n from the start.
        setTitleText(0);

        mPager = (HackyViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new ImagePagerAdapter());
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitleText(position);
            }
        });
    }

    private void setTitleText(int position) {
        // Position is 0-based; for example, position 0 of 3 images shows "1/3".
        tvCurr.setText("查看图片 " + (position + 1) + "/" + images.length);
    }

    private void loadImage(final ImageView imageView, final String url) {
        ThreadUtil.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // The network call runs on the worker thread, because Android throws
                    // NetworkOnMainThreadException for network I/O on the main thread.
                    InputStream is = new URL(url).openStream();
                    // decodeStream returns null for data it cannot decode instead of throwing,
                    // which is why the null check below is needed.
                    final Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    // Views may only be changed on the UI thread, so the bitmap and the toast are
                    // posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            } else {
                                showToast("图片加载失败");
                            }
                        }
                    });
                } catch (Exception e) {
                    // A bad URL or an I/O error ends in the same toast as an undecodable image.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("图片加载失败");
                        }
                    });
                }
            }
        });
    }

    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // No null guard: a missing "images" extra fails here and in setTitleText.
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page recreated after destroyItem gets a new view and downloads its image again.
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Returns at once; the page stays blank until the worker posts the bitmap.
            loadImage(imageView, images[position]);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
