package com.elnotra.vpp;

import android.support.v4.view.ViewPager;

/**
 * Wraps the pager around: when it settles on a sentinel page (0 or the last one) it jumps to the
 * real page that the sentinel copies, and it then tells the adapter which page to play.
 */
public class LoopPageChangeListener implements ViewPager.OnPageChangeListener {
    private VideoViewPager pager;
    private VideoPagerAdapter adapter;

    public LoopPageChangeListener(VideoViewPager pager, VideoPagerAdapter adapter) {
        this.pager = pager;
        this.adapter = adapter;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = adapter.getCount();
        // A single camera has no sentinels and nothing to switch to.
        if (state != ViewPager.SCROLL_STATE_IDLE || count <= 1) {
            return;
        }
        int page = pager.getCurrentItem();
        if (page == 0) {
            page = count - 2;
        } else if (page == count - 1) {
            page = 1;
        }
        if (page != pager.getCurrentItem()) {
            pager.setCurrentItem(page, false);
        }
        adapter.selectPage(page);
    }
}
