package com.garvefen.hp.widget;

import android.support.v4.view.ViewPager;

/**
 * A ViewPager indicator to show the state of ViewPager.
 */
public interface PageIndicatorBase extends ViewPager.OnPageChangeListener {

    void setCurrentItem(int item);

    /**
     * Takes a separate listener; the indicator itself already implements OnPageChangeListener.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);
}
