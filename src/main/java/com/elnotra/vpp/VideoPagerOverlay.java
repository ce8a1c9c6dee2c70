/*
 * builds a pager of camera pages inside an inflated container, adds it to the activity's content
 * view and sizes it by orientation: a fixed box from the dp values top, left, width and height in
 * portrait, or the whole screen in landscape. pagerAdapter is told to pause all pages when the box
 * layout is applied and to resume them on the full-screen layout. setShown and the fade methods
 * control showing and removal, while setData hands new camera JSON to the adapter.
 */
package com.elnotra.vpp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class VideoPagerOverlay {
    private FragmentActivity activity;

    private FrameLayout container;
    private VideoViewPager pager;
    private LoopPageChangeListener pageListener;
    private VideoPagerAdapter pagerAdapter;

    /**
     * fade length in milliseconds, shared by fadeIn and fadeOut.
     */
    private static int fadeDuration = 1000;
    /**
     * given in dp and converted to pixels only in createSizedParams, so a density change is picked
     * up on each resize.
     */
    private int top, left, width, height;

    VideoPagerOverlay(FragmentActivity activity, JSONArray cameraData, String userId, String appKey, int top, int left, int width, int height, JsEventSender eventSender, boolean shown) throws JSONException {
        this.activity = activity;
        // must run before any ResourceHelper.getResourceId call below, since those lookups use the
        // resources and package name it stores.
        ResourceHelper.init(activity);
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;

        LayoutInflater inflater = activity.getLayoutInflater();
        container = (FrameLayout) inflater.inflate(ResourceHelper.getResourceId("layout", "video_view_pager"), null);
        pager = (VideoViewPager) container.findViewById(ResourceHelper.getResourceId("id", "videoViewPager"));
        pagerAdapter = new VideoPagerAdapter(activity, cameraData, userId, appKey, pager, eventSender);
        pager.setAdapter(pagerAdapter);

        // opens on page 1 without scrolling
        pager.setCurrentItem(1, false);

        pageListener = new LoopPageChangeListener(pager, pagerAdapter);
        pager.addOnPageChangeListener(pageListener);

        FrameLayout.LayoutParams params;

        // orientations other than portrait (landscape or undefined) start full screen.
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            params = createSizedParams();
        } else {
            params = createFullScreenParams();
        }

        ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        contentView.addView(container, params);

        pagerAdapter.startPage(pager.getCurrentItem());

        // in landscape this applies the full-screen layout again after startPage, so
        // pagerAdapter.resumeAll runs once the first page has been started.
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
            onOrientationChanged(currentOrientation);

        if (shown) {
            fadeIn();
        }
    }

    private void fadeIn() {
        container.setAlpha(0.0f);
        container.setVisibility(View.VISIBLE);
        // the listener is cleared because a view's animator keeps its last listener, and a
        // leftover one from fadeOut would release the overlay when this fade ends.
        container.animate()
                .alpha(1.0f)
                .setDuration(fadeDuration)
                .setListener(null);
    }

    private void fadeOut() {
        container.animate()
                .alpha(0.0f)
                .setDuration(fadeDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // runs once the fade reaches alpha 0, so the pages are released only after
                        // the overlay has become invisible.
                        setShown(false);
                    }
                });
    }


    public void setData(JSONArray cameraData) {
        try {
            // a JSONException is only printed and not rethrown, so the caller gets no sign that
            // the update failed.
            pagerAdapter.updateCameras(cameraData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * Screen resizing
     * */

    private FrameLayout.LayoutParams createSizedParams() {
        FrameLayout.LayoutParams params;
        DisplayMetrics metrics = getDisplayMetrics();
        // dp are scaled to pixels; for example, with a density of 2.0, a width of 320 and a left
        // of 10 give 640 px wide with a 20 px margin.
        params = new FrameLayout.LayoutParams((int) (metrics.density * width), (int) (metrics.density * height));
        params.leftMargin = (int) (metrics.density * left);
        params.topMargin = (int) (metrics.density * top);
        return params;
    }

    private void applySizedLayout() {
        FrameLayout.LayoutParams params;
        params = createSizedParams();
        container.setLayoutParams(params);
        pagerAdapter.pauseAll();
    }

    private FrameLayout.LayoutParams createFullScreenParams() {
        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        return params;
    }

    private void applyFullScreenLayout() {
        FrameLayout.LayoutParams params;
        params = createFullScreenParams();
        container.setLayoutParams(params);
        pagerAdapter.resumeAll();
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics;
    }

    /*
     * Lifecycle
     * */

    public void onOrientationChanged(int newOrientation) {
        // other orientation values leave the layout and playback unchanged.
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyFullScreenLayout();
        } else if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
            applySizedLayout();
        }
    }

    public void setShown(boolean shown) {
        // true fades the overlay out and then calls this method with false; false tears down at
        // once by releasing the pages, detaching the listener and adapter, and removing the
        // container if it still has a parent.
        if (shown) {
            fadeOut();
        } else {
            pagerAdapter.releaseAll();
            pager.removeOnPageChangeListener(pageListener);
            pager.setAdapter(null);
            ViewGroup parent = (ViewGroup) container.getParent();
            if (parent != null)
                parent.removeView(container);
        }
    }
}
