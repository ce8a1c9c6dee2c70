package com.elnotra.vpp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a page's thumbnail. When zooming is allowed, a pinch scales the thumbnail (up to 5x) and a
 * drag pans it; the pager can't be swiped while it is zoomed. The zoom is kept as a ZoomState in
 * the stream's terms (x right, y up, in pixels), so it carries over between thumbnail and stream.
 */
public class ZoomableViewGroup extends FrameLayout {
    private static final float maxScale = 5.0f;
    private VideoViewPager pager;
    private boolean canZoom;
    private ScaleGestureDetector scaleDetector;
    private float scale = 1, x, y;
    private float lastX = Float.NaN, lastY;

    public ZoomableViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale *= detector.getScaleFactor();
                applyZoom();
                return true;
            }
        });
    }

    public void setPager(VideoViewPager pager) {
        this.pager = pager;
    }

    public void setCanZoom(boolean canZoom) {
        this.canZoom = canZoom;
    }

    public void setZoomInfo(ZoomState zoomState) {
        scale = zoomState.getScale();
        x = zoomState.getX();
        y = zoomState.getY();
        applyZoom();
    }

    public ZoomState getZoomInfo() {
        return new ZoomState(x, y, scale, getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return canZoom && (scale > 1 || event.getPointerCount() > 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canZoom) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1) {
            // a pinch: the pager must not take the fingers' moves as a swipe
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            // a finger went down or up: the next move starts a new drag
            lastX = Float.NaN;
        } else if (!scaleDetector.isInProgress()) {
            if (!Float.isNaN(lastX) && scale > 1) {
                x += event.getX() - lastX;
                y -= event.getY() - lastY;
                applyZoom();
            }
            lastX = event.getX();
            lastY = event.getY();
        }
        return true;
    }

    /** Clamps the zoom (comparisons turn a NaN into a bound) and applies it to the thumbnail. */
    private void applyZoom() {
        // scales below 1.01 snap back to 1, as on the stream
        scale = scale > maxScale ? maxScale : scale >= 1.01f ? scale : 1;
        float maxX = getWidth() * (scale - 1) / 2, maxY = getHeight() * (scale - 1) / 2;
        x = x > maxX ? maxX : x >= -maxX ? x : -maxX;
        y = y > maxY ? maxY : y >= -maxY ? y : -maxY;
        View thumbnail = getChildAt(0);
        if (thumbnail != null) {
            thumbnail.setScaleX(scale);
            thumbnail.setScaleY(scale);
            thumbnail.setTranslationX(x);
            thumbnail.setTranslationY(-y);
        }
        if (pager != null) {
            pager.setSwipeable(scale == 1);
        }
    }
}
