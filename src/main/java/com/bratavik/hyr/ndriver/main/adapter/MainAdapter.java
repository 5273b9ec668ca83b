/*
 * Pages a fixed list of ImageViews that the caller builds in a ViewPager. Each page adds the
 * existing view to the container and removes it again when destroyed, so views are reused and
 * never recreated.
 */
package com.bratavik.hyr.ndriver.main.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * 首页广告页：每页是一个事先建好的ImageView
 */
public class MainAdapter extends PagerAdapter {
    private List<ImageView> viewList;

    public MainAdapter(List<ImageView> viewList) {
        this.viewList = viewList;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages instead of throwing.
        return viewList == null ? 0 : viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so comparing by identity is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView iv = viewList.get(position);
        // The view must have no parent here; ViewPager removes it through destroyItem before it is
        // added again.
        container.addView(iv);
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
