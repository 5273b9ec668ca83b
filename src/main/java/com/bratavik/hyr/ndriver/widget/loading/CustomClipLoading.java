/*
 * Plays a looping clip animation: the constructor adds a full-size ImageView holding the
 * clip_loading ClipDrawable, and a main-thread Handler raises its level every DELAY ms while the
 * view is shown. Visibility and attach callbacks restart the loop through update(), and detaching
 * drops pending ticks.
 */
package com.bratavik.hyr.ndriver.widget.loading;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bratavik.hyr.ndriver.R;

/**
 * 加载条：可见时不断推进一个ClipDrawable的level，隐藏或移出窗口时停止
 */
public class CustomClipLoading extends FrameLayout {
    private static final int MAX_LEVEL = 10000;
    private static final int STEP = 250;
    private static final int DELAY = 30;

    private ClipDrawable mClipDrawable;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick adds 250 and wraps past 10000: from level 10000 the sum 10250 exceeds
            // MAX_LEVEL, so the level returns to 0; one sweep from 0 takes 41 ticks of 30 ms,
            // about 1.2 s.
            int level = mClipDrawable.getLevel() + STEP;
            mClipDrawable.setLevel(level > MAX_LEVEL ? 0 : level);
            if (isShown()) {
                sendEmptyMessageDelayed(0, DELAY);
            }
        }
    };

    public CustomClipLoading(Context context) {
        this(context, null);
    }

    public CustomClipLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setImageResource(R.drawable.clip_loading);
        addView(iv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mClipDrawable = (ClipDrawable) iv.getDrawable();
    }

    private void update() {
        // The View constructor reports an XML visibility before the fields here are set.
        if (mClipDrawable == null) {
            return;
        }
        // Removing queued ticks before sending one keeps at most one pending, so repeated
        // visibility or attach calls do not speed the animation up.
        mHandler.removeMessages(0);
        if (isShown()) {
            mHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        update();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeMessages(0);
    }
}
