package com.elnotra.recordings;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

	protected final GestureDetector gestureDetector;
	protected boolean scrolling = false;
	private float lastDragX = 0;
	private boolean touching = false;

	/**
	 * New touch listener adapter
	 *
	 * @param context the context used to create the gesture detector
	 */
	public SwipeTouchListener(Context context) {
		this.gestureDetector = new GestureDetector(context, new SwipeGestureAdapter());
	}

	/**
	 * Touch listener for carousel touch events
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			this.touching = false;
			// The scrolling flag is passed before it is cleared, so subclasses learn whether this
			// touch was a drag.
			this.onDragEnd(scrolling);

			if (this.scrolling)
				this.scrolling = false;
		} else {
			this.touching = true;
		}

		// The detector receives every event, including ACTION_UP, so taps and flings are still
		// recognized.
		return gestureDetector.onTouchEvent(event);
	}

	public boolean isTouching() {
		return this.touching;
	}

	public boolean isDragging() {
		return this.scrolling;
	}

	/**
	 * Touch Swipe Right
	 */
	public void onSwipeRight(float velocity) {
	}

	/**
	 * Touch Swipe Left
	 */
	public void onSwipeLeft(float velocity) {
	}

	/**
	 * Touch Swipe Top
	 */
	public void onSwipeUp(float velocity) {
	}

	/**
	 * Touch Swipe Down
	 */
	public void onSwipeDown(float velocity) {
	}

	/**
	 * Touch single tap
	 */
	public boolean onSingleTap(MotionEvent ev) {
		return false;
	}

	/**
	 * Drag event
	 *
	 * @param e1        The first down motion event that started the fling.
	 * @param e2        The move motion event that triggered the current onScroll.
	 * @param distanceX The distance along the X axis that has been scrolled since the last
	 *                  call to onScroll. This is NOT the distance between {@code e1}
	 *                  and {@code e2}.
	 * @param distanceY The distance along the Y axis that has been scrolled since the last
	 *                  call to onScroll. This is NOT the distance between {@code e1}
	 *                  and {@code e2}.
	 * @return always true
	 */
	public boolean onDrag(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (canDrag()) {
			if (!this.scrolling) {
				this.onDragStart();
				this.scrolling = true;
				// The first drag event sets the baseline to the current offset, so its delta is 0
				// and the touch slop already travelled is not applied.
				lastDragX = e2.getRawX() - e1.getRawX();
			}
			// Uses raw screen X relative to the down point rather than distanceX, so moving the
			// view under the finger does not skew the deltas. Offsets 10, 25, 22 give deltas 0,
			// 15, -3.
			final float dragX = e2.getRawX() - e1.getRawX();
			this.onDragDelta(dragX - lastDragX);
			lastDragX = dragX;
		}
		// Scroll events are consumed even when dragging is disallowed.
		return true;
	}

	/**
	 * Whether horizontal dragging is currently allowed.
	 *
	 * @return true if drag events should be processed
	 */
	protected boolean canDrag() {
		return false;
	}

	/**
	 * Invoked when a drag begins.
	 */
	protected void onDragStart() {
	}

	/**
	 * Invoked when the user's touch has ended.
	 *
	 * @param wasDragging true if the user was dragging
	 */
	protected void onDragEnd(boolean wasDragging) {
	}

	/**
	 * A 'smooth' scroll has started and passed a delta value. This is
	 * the delta between this event and the previous event.
	 *
	 * @param delta the relative x-axis delta
	 */
	protected void onDragDelta(float delta) {
	}

	/**
	 * Touch gesture adapter
	 */
	private final class SwipeGestureAdapter extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Both are raw pixel values and are not scaled by density: pixels, and pixels per second.
		 */
		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown is needed, or GestureDetector ignores the rest of the
			// gesture.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return onDrag(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return onSingleTap(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			// Any exception from the swipe callbacks is printed, and the fling is reported
			// unhandled.
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The dominant axis decides the swipe. Equal magnitudes take the vertical branch.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {
							onSwipeRight(velocityX);
						} else {
							onSwipeLeft(velocityX);
						}
						result = true;
					}
				} else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffY > 0) {
						onSwipeDown(velocityY);
					} else {
						onSwipeUp(velocityY);
					}
					result = true;
				}

			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return result;
		}
	}
}
