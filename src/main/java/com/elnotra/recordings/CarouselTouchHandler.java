/*
 * Routes touch gestures on the carousel. Every touch first resets the controller's hide timers,
 * then the base listener's gesture detector turns it into swipes, taps or drags. Horizontal
 * swipes, taps and drag deltas go to the carousel; vertical swipes and drag starts go to the
 * controller.
 */
package com.elnotra.recordings;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Custom touch event handler for the carousel of motion events.
 */
class CarouselTouchHandler extends SwipeTouchListener {

    private CVRPlayerView controller;
    private MotionEventCarouselView carousel;

    public CarouselTouchHandler(Context context,
            MotionEventCarouselView carousel, CVRPlayerView controller) {
        super(context);
        this.carousel = carousel;
        this.controller = controller;
    }

    /**
     * Refreshes the hide time for the controller, then performs
     * the default touch handler to process the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.controller.resetHideTimers();
        return super.onTouch(v, event);
    }

    @Override
    public void onSwipeLeft(float velocityX) {
        // Left and right swipes make the same call with the fling velocity unchanged.
        this.carousel.setClipProgress(velocityX);
    }

    @Override
    public void onSwipeRight(float velocityX) {
        this.carousel.setClipProgress(velocityX);
    }

    @Override
    public void onSwipeUp(float velocityY) {
        controller.onSwipeUp();
    }

    @Override
    public void onSwipeDown(float velocityY) {
        controller.onSwipeDown();
    }

    @Override
    public boolean onSingleTap(MotionEvent ev) {
        int viewX = (int)ev.getX();
        // The x coordinate is relative to the touched view, truncated to whole pixels.
        return carousel.handleTap(viewX);
    }

    @Override
    protected boolean canDrag() {
        // Drag callbacks run only while the carousel is expanded.
        return carousel.isExpanded();
    }

    @Override
    protected void onDragStart() {
        controller.setControlsVisible(false);
    }

    @Override
    protected void onDragDelta(float deltaX) {
        // deltaX is the movement since the previous drag callback.
        carousel.scrollBy(deltaX);
    }
}
