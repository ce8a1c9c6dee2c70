/*
 * Drives zoom and pan of a video surface from touch input through a shared ImageZoomMath, and
 * toggles whether the pager may swipe. Each event goes to the pinch and double-tap detectors first
 * and then to the single-pointer drag code. dragEnabled is reset to true at the start of every
 * event and cleared by onScale within that same event, so a move that scales does not also pan.
 * saveZoomState and restoreZoomState carry the zoom across a ZoomState.
 */
package com.elnotra.vpp;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.elnotra.module.vpm.utils.VideoPlayerInterfaces;

public class TouchGestureListener implements VideoPlayerInterfaces.SurfaceTouchListener {
    /**
     * Created without a looper, so it posts to the looper of the thread that first loads this
     * class.
     */
    private static Handler mainHandler = new Handler();

    private float lastX;
    private float lastY;
    /**
     * The pointer whose position drives panning; set to -1 on up and cancel.
     */
    private int activePointerId;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private ImageZoomMath zoomMath;
    private VideoViewPager pager;
    private boolean dragEnabled = true;

    TouchGestureListener(Context context, ImageZoomMath zoomMath, VideoViewPager pager) {
        this.zoomMath = zoomMath;
        this.pager = pager;
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.gestureDetector = new GestureDetector(context, new DoubleTapListener());

        // allow zooming of up to 5x
        zoomMath.setMaxScale(5.0f);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomMath.scaleAroundFocus(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            // panning by zero clamps the translation to the allowed range
            zoomMath.panX(0);
            zoomMath.panY(0);
            // Blocks the pan step for the rest of the current event, which reaches the switch only
            // after the scale detector has run.
            dragEnabled = false;
            updatePagerSwipeable();
            return true;
        }
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Returns false at scale 1 so the double tap is not consumed; the scale is reset
            // before the translations so they are clamped against the bounds for scale 1.
            if (zoomMath.getScale() > 1) {
                zoomMath.setScale(1);
                zoomMath.setTranslateX(0);
                zoomMath.setTranslateY(0);
                // re-enable ViewPager swiping after a short delay
                setPagerSwipeableDelayed(true);
                return true;
            }
            else return false;
        }
    }

    @Override
    public boolean onSurfaceTouchEvent(MotionEvent event) {
        this.dragEnabled = true;
        this.scaleDetector.onTouchEvent(event);
        this.gestureDetector.onTouchEvent(event);
        int pointerIndex;
        int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                lastX = event.getX();
                lastY = event.getY();
                activePointerId = event.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                pointerIndex = event.findPointerIndex(activePointerId);
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);

                // Only move if we are not scaling
                if (dragEnabled) {
                    // Calculate the distance moved
                    final float dx = x - lastX;
                    final float dy = y - lastY;

                    // dx is in screen pixels; panX scales it by the x factor and clamps it.
                    zoomMath.panX(dx);
                    // dy is inverted here to go from screen to relative coordinates
                    zoomMath.panY(-dy);

                }

                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
                activePointerId = -1;
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                // The index of the lifted pointer is packed into the action bits.
                pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);

                if (pointerId == activePointerId) {

                    // when the pointer goes up, there will be a new active pointer
                    // should be one of the other pointers on the screen
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastX = event.getX(newPointerIndex);
                    lastY = event.getY(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);

                }

                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                activePointerId = -1;
                break;
            }
        }
        return true;
    }

    private void updatePagerSwipeable() {
        // scales below this value snap back to 1
        float minScale = 1.01f;
        // Example: a scale of 1.005 snaps to 1 and the pager swipes again, while 1.5 keeps swiping
        // off so horizontal drags pan instead of changing page.
        if (zoomMath.getScale() < minScale) {
            zoomMath.setScale(1);
            pager.setSwipeable(true);
        }
        else {
            pager.setSwipeable(false);
        }
    }

    public void restoreZoomState(ZoomState newZoomState) {
        // scaleAroundFocus multiplies by the current scale, so the saved scale is reproduced when
        // the current scale is 1; panX then adds the saved screen-unit offset times the new
        // factor.
        zoomMath.scaleAroundFocus(newZoomState.getScale(), newZoomState.getFocusX(), newZoomState.getFocusY());
        zoomMath.panX(newZoomState.getX());
        // newZoomState.getY is inverted here to go from relative to screen coordinates
        zoomMath.panY(-newZoomState.getY());

        updatePagerSwipeable();
    }

    public ZoomState saveZoomState() {
        // The focus is always the view center, and x and y are the translation divided by the
        // factors at save time.
        float normfocusX = zoomMath.getViewWidth() / 2f;
        float normfocusY = zoomMath.getViewHeight() / 2f;

        return new ZoomState(zoomMath.getNormalizedX(), zoomMath.getNormalizedY(),
                zoomMath.getScale(), normfocusX, normfocusY);
    }

    private void setPagerSwipeableDelayed(final boolean swipeable) {
        // Delay in milliseconds before swiping is allowed again.
        final long msDelay = 150;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pager.setSwipeable(swipeable);
            }
        }, msDelay);
    }
}
