/*
 * Contract for a page indicator bound to a HackyViewPager. It receives the pager's page-change
 * callbacks, can pass them on to another listener, and is told through notifyDataSetChanged when
 * the pages change.
 */
package com.bratavik.hyr.ndriver.widget.gallery;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

  public void setViewPager(HackyViewPager view);

  public void setViewPager(HackyViewPager view, int initialPosition);
  
  public void setCurrentItem(int item);
  
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

  public void notifyDataSetChanged();

}
