/*
 * Maps gestures reported by SwipeTouchListener onto the timeline: horizontal swipes pass their
 * velocity to the scale view, vertical swipes go to the player view, a tap seeks the scale to the
 * touched pixel, and drags scroll it by each delta. A drag start turns off the player's
 * auto-scroll and a drag end syncs the selected time through the fragment.
 */
package com.elnotra.recordings;

import android.content.Context;
import android.view.MotionEvent;

class TimelineTouchHandler extends SwipeTouchListener {
    private CVRPlayerView controller;
    private TimelineFragment commitListener;
    private TimelineScaleView scaleView;

    TimelineTouchHandler(Context context, CVRPlayerView controller,
                         TimelineFragment commitListener, TimelineScaleView scaleView) {
        super(context);

        this.controller = controller;
        this.commitListener = commitListener;
        this.scaleView = scaleView;
    }

    @Override
    public void onSwipeRight(float velocity) {
        scaleView.setSwipeProgress(velocity);
    }

    @Override
    public void onSwipeLeft(float velocity) {
        scaleView.setSwipeProgress(velocity);
    }

    @Override
    public void onSwipeUp(float velocity) {
        controller.onSwipeUp();
    }

    @Override
    public void onSwipeDown(float velocity) {
        controller.onSwipeDown();
    }

    @Override
    protected boolean canDrag() {
        // Drags are accepted unconditionally.
        return true;
    }

    @Override
    public boolean onSingleTap(MotionEvent e) {
        // getRawX is the screen coordinate, not one relative to this view, so seekToPixel receives
        // an absolute x.
        int x = (int) e.getRawX();
        scaleView.seekToPixel(x);
        return true;
    }
    
    @Override
    protected void onDragDelta(float delta) {
      scaleView.scrollByDelta(delta);
    }

    @Override
    protected void onDragStart() {
      // A drag turns off auto-scroll on the player.
      controller.setAutoScroll(false);
    }

    @Override
    protected void onDragEnd(boolean wasDragging) {
      // The selected time is synced only when the touch that ended was a drag.
      if (wasDragging) commitListener.syncSelectedTime();
    }
}
