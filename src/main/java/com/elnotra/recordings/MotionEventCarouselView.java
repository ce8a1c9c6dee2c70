/*
 * Horizontally scrolling strip of event thumbnails that reuses a fixed pool of EventCardView
 * slots. As scrollOffset changes, each slot is repositioned modulo the strip width and rebound to
 * the event at its computed index. onTimelineChanged copies the events, marks placeholder and
 * selected ones for extra spacing, and recomputes the scroll limits. Finished thumbnail loads set
 * needsRefresh and trigger a zero scroll on the UI thread. The touch handler and fling decay call
 * scrollBy, and the slot landing at the left edge updates the date button.
 */
package com.elnotra.recordings;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class MotionEventCarouselView extends FrameLayout implements ImageLoadListener, TimelineListener {
	private int maxScroll, minScroll;
	private EventTimeline timeline;
	private int firstVisibleIndex;
	private Context context;
	private UpDownButtonView upDownButtonView;
	private CVRPlayerView controller;
	private DatePickerButton dateButton;
	private CarouselTouchHandler touchHandler;
	private ClipSwipeHandler swipeHandler;
	private final int animationDuration = 200;
	private float scrollOffset = 0f, density = 2f;
	/**
	 * visibleSlotCount is recomputed in buildSlots; totalWidth is the pixel width of all slots
	 * laid end to end, the period at which slots wrap.
	 */
	private int visibleSlotCount = 8, totalWidth;
	private boolean expanded = false;
	
	// Since images are loaded asynchronously we need to keep track of any loads
	// that have finished while the user is scrolling through the carousel
	private final Object lock = new Object();
	private boolean needsRefresh = false;
	
	// indexes of events that take extra layout spacing
	private ArrayList<Integer> markedIndexes = new ArrayList<Integer>();
	
	/**
	 * Fixed pool built once in buildSlots; it does not grow with the timeline.
	 */
	private ArrayList<EventCardView> slots = new ArrayList<EventCardView>();
	
	public MotionEventCarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		swipeHandler = new ClipSwipeHandler();
		RecordingEvent.setListener(this);
		EventCardView.initDimensions(context);
		buildSlots(context);
	}
	
	public void initialize(CVRPlayerView controller, EventTimeline timeline, UpDownButtonView upDownButton, DatePickerButton dateButton) {
		this.controller = controller;
		// The timeline passed in serves only as a change source; events live in this private copy,
		// which onTimelineChanged fills.
		this.timeline = new EventTimeline();
		this.upDownButtonView = upDownButton;
		this.dateButton = dateButton;
		
		timeline.addListener(this);
		touchHandler = new CarouselTouchHandler(context, this, controller);
		setOnTouchListener(touchHandler);
	}
	
	private void buildSlots(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((FragmentActivity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		// Enough slots to cover the longer screen side plus three spares, so wrapped slots can sit
		// off-screen in either orientation. A 1920 px side with 240 px cards gives 8 + 3 = 11.
		visibleSlotCount = (int)Math.ceil(Math.max(metrics.widthPixels, metrics.heightPixels) / EventCardView.totalWidth) + 3;
		totalWidth = visibleSlotCount * EventCardView.totalWidth;
		
		for (int i = 0; i < visibleSlotCount; i++) {
			FrameLayout.LayoutParams params = new LayoutParams(EventCardView.thumbnailWidth + (EventCardView.inset + EventCardView.strokeWidth) * 2, EventCardView.thumbnailHeight);
			int padding = EventCardView.inset;
			// markedIndexes is still empty here, so markerOffset adds nothing; scrollBy overwrites
			// these margins later.
			params.leftMargin = padding + EventCardView.totalWidth * i + markerOffset(i) - EventCardView.sideMargin;
			params.topMargin = 0;
			
	        EventCardView slot = new EventCardView(context);
			addView(slot, params);
			slots.add(slot);
		}
	}
	
	public void refresh() {
		// Binds the newest events, the last visibleSlotCount indexes; when there are fewer events,
		// slots whose event is null are hidden.
		firstVisibleIndex = timeline.getCount() - visibleSlotCount;
		for (int i = 0; i < visibleSlotCount; i++) {
			RecordingEvent event = timeline.getEvent(firstVisibleIndex + i);
			if (event == null) {
				// hide place holders off to left
				slots.get(i).setVisibility(View.GONE);
			} else {
				slots.get(i).setVisibility(View.VISIBLE);
				slots.get(i).bind(event, event == null ? -1 : firstVisibleIndex + i);
			}
		}
		
		// layout limits
		final DisplayMetrics metrics = new DisplayMetrics();
		((FragmentActivity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int maxIndex = timeline.getCount() - 1;
		int maxMarkerOffset = markerOffset(maxIndex);
		int screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
		int contentWidth = timeline.getCount() * EventCardView.totalWidth;
		// positionOf places index 0, the oldest event, near maxScroll, so larger offsets show
		// older events. minScroll is lower by the content width and marker spacing beyond one
		// screen, so it shows the newest events.
		maxScroll = (timeline.getCount() - visibleSlotCount + 2) * EventCardView.totalWidth - EventCardView.sideMargin - EventCardView.inset;
		minScroll = maxScroll + screenWidth - contentWidth - maxMarkerOffset - EventCardView.strokeWidth + EventCardView.inset;
		
		int buffer = (int)(15 * density);
		// A 15 dp cushion at each end. If the content does not exceed the screen, both limits are
		// pinned to one value and scrolling is blocked.
		if (maxScroll > minScroll) {
			minScroll -= buffer;
			maxScroll += buffer;
		} else {
			maxScroll += buffer;
			minScroll = maxScroll;
		}
		
		// Adds minScroll to the current offset; from zero this lands on the newest end, and
		// clampScroll keeps the result in range.
		scrollBy(minScroll);
		preloadNearby();
	}
	
	private void preloadNearby() {
		final int preloadCount = 32;
		
		int earliest = timeline.getCount() - 1;
		for (int slot = 0; slot < visibleSlotCount; slot++) {
			float slotOffset = slotOffset(slot);
			int index = slotIndexAt(slot, slotOffset);
			if (index < earliest) earliest = index;
		}
		
		// Walks up to 32 indexes older than the earliest visible slot; i > 0 excludes index 0.
		for (int i = earliest - 1; i > earliest - preloadCount - 1; i--) {
			if (i > 0 && !timeline.getEvent(i).hasThumbnail()) {
				timeline.getEvent(i).preloadThumbnail();
			}
		}
		
		// Then walks up to 32 indexes starting just after the visible run, bounded by the event
		// count.
		for (int i = visibleSlotCount + earliest - 1; i < visibleSlotCount + earliest + preloadCount - 1; i++) {
			if (i < timeline.getCount() && !timeline.getEvent(i).hasThumbnail()) {
				timeline.getEvent(i).preloadThumbnail();
			}
		}
	}
	
	private float slotOffset(int slot) {
		return EventCardView.inset + EventCardView.totalWidth * slot + scrollOffset;
	}
	
	private int slotIndexAt(int slot, float slotOffset) {
		// Each full wrap of totalWidth shifts a slot by visibleSlotCount events. With 11 slots, an
		// offset of 2.5 widths truncates to 2, so slot 3 maps to firstVisibleIndex + 3 - 22.
		// Truncating toward zero makes negative offsets mirror positive ones.
		return (int)(firstVisibleIndex + slot - truncateTowardZero(slotOffset / totalWidth) * visibleSlotCount);
	}
	
	private double truncateTowardZero(double value) {
		return value < 0 ? Math.ceil(value) : Math.floor(value);
	}
	
	public void expand(boolean useAnimation) {
		expanded = true;
		upDownButtonView.rotateDown();
		if (!controller.areControlsVisible()) controller.setControlsVisible(true);
		controller.setViewMode(CVRPlayerView.ViewMode.CLIPVIEW);
		// Slides up 57 dp at half the usual duration (100 ms); collapse slides back over 200 ms.
		animate()
			.translationY(-57 * density)
			.setInterpolator(new AccelerateDecelerateInterpolator())
			.setDuration(useAnimation ? animationDuration / 2 : 0);
	}
	
	public void collapse(boolean useAnimation) {
		expanded = false;
		upDownButtonView.rotateUp();
		// A running fling is given a decay of 6 as the view leaves clip mode.
		if (swipeHandler.isFlinging()) swipeHandler.setDecay(6);
		// Controls are reshown only when the carousel is fully opaque.
		if (!controller.areControlsVisible() && getAlpha() == 1.0f) controller.setControlsVisible(true);
		controller.setViewMode(CVRPlayerView.ViewMode.TIMELINE);
		animate()
			.translationY(0)
			.setInterpolator(new AccelerateDecelerateInterpolator())
			.setDuration(useAnimation ? animationDuration : 0);
	}
	
	// Applies a scroll in pixels and rebinds the slots. Returns 0 if the scroll
	//   hit an edge, otherwise the given amount
	public float scrollBy(float amount) {
		scrollOffset += amount;
		
		if (clampScroll()) amount = 0; // we've hit an edge and stopped
		
		RecordingEvent centeredEvent = null;
		float halfTotalWidth = totalWidth / 2;
		for (int i = 0; i < visibleSlotCount; i++) {
			EventCardView slot = slots.get(i);
			float slotOffset = slotOffset(i);
			// Offset plus marker spacing, wrapped into [0, totalWidth) for non-negative sums, then
			// moved two cards left so the spare slots sit off-screen. With 240 px cards and 11
			// slots (totalWidth 2640), a sum of 2800 wraps to 160 and lands at -320.
			int slotPixel = ((int)slotOffset + markerOffset(slot.getMotionEventIndex()))% totalWidth - EventCardView.totalWidth * 2;
			// The slot whose card lands in the first card width from the left edge supplies the
			// date shown on the button.
			if ( slotPixel >= 0 && slotPixel < EventCardView.totalWidth)
				centeredEvent = slot.getMotionEvent();
			((FrameLayout.LayoutParams)slot.getLayoutParams()).leftMargin = slotPixel;
			int index = slotIndexAt(i, slotOffset);
			RecordingEvent event = timeline.getEvent(index);
			
			// only update if no event exists OR the event attached differs from it
			RecordingEvent slotsEvent = slot.getMotionEvent();
			if ( (slotsEvent == null && event != null) || (slotsEvent != null && !slotsEvent.isSameEvent(event))) {
				// the event may be null, in which case the slot is hidden
				slot.setVisibility(event == null ? GONE : VISIBLE);
				slot.bind(event, event == null ? -1 : index);
				// if the slot was on left of center, preload to the left, otherwise preload to the right
				boolean leftOfCenter = slotPixel < halfTotalWidth;
				int offset = leftOfCenter ? -1 : 1;
				// Preloads the event 32 steps beyond the rebound one, toward the side of the
				// strip's middle the slot sits on.
				offset *= 32;
				RecordingEvent preloadee = timeline.getEvent(index + offset);
				if (preloadee != null) preloadee.preloadThumbnail();
			}
			
			// Set by onLoadFinished; every slot checks its thumbnail once, then the flag is
			// cleared.
			if (needsRefresh) {
				slot.ensureThumbnail();
			}
		}
		
		if (needsRefresh) needsRefresh = false;
		
		if (centeredEvent != null) dateButton.setLastUpdateMillis(centeredEvent.getTimeInMillis());
		// leftMargin was changed in place, so a layout pass is needed to apply the new positions.
		requestLayout();
		return amount;
	}
	
	/**
	 * Clamps the scrollOffset between minScroll and maxScroll
	 * @return Boolean indicating if scrollOffset had to be clamped
	 */
	private boolean clampScroll() {
		if (scrollOffset < minScroll) {
			scrollOffset = minScroll;
			return true;
		} else if (scrollOffset > maxScroll) {
			scrollOffset = maxScroll;
			return true;
		}
		return false;
	}
	
	/**
	 * Collects the indexes that need layout spacing
	 */
	private void collectMarkedIndexes() {
		markedIndexes.clear();
		// Starts at 1, so index 0 never gets extra spacing; the list stays in ascending order,
		// which the early break in markerOffset depends on.
		for (int i = 1, length = timeline.getCount(); i < length; i++) {
			RecordingEvent e = timeline.getEvent(i);
			if (e.isPlaceholder() || e.isSelected()) {
				markedIndexes.add(i);
			}
		}
	}
	
	/**
	 * Extra spacing before an index, one gap per marked index at or below it. With marked {3, 7},
	 * index 5 gets one gap and index 7 gets two.
	 */
	private int markerOffset(int index) {
		int offset = 0;
		int gap = EventCardView.inset + EventCardView.strokeWidth;
		for (Integer i : markedIndexes) {
			if (i <= index)
				offset += gap;
			else
				break;
		}
		return offset;
	}
	
	// find the RecordingEvent to focus on from the timeline and scroll to it
	public void scrollToTime(long date) {
		int index = indexForTime(date);
		final float newOffset = positionOf(index);
		final float delta = newOffset - scrollOffset;
		((FragmentActivity)context).runOnUiThread(new Runnable() { public void run() {
			scrollBy(delta);
			scrollBy(0f); // now we can make sure we're not scrolled into a blank area
		    preloadNearby();
		}});
	}
	
	private float positionOf(int index) {
		int offset = markerOffset(index);
		// Index 0 sits at maxScroll minus inset, and each later index is one card width lower,
		// minus its marker spacing.
		return maxScroll - EventCardView.totalWidth * index - offset - EventCardView.inset;
	}
	
	private int indexForTime(long date) {
		int index = timeline.getCount() - 1;
		// Scans down from the newest event and stops at the first index whose predecessor is not
		// later than date. Times 100, 200, 300 with date 250 give index 2, and dates before every
		// event give 0.
		while (index > 0 && date < timeline.getEvent(index - 1).getTimeInMillis()) {
			index--;
		}
		return index;
	}
	
	public void setClipProgress(float percent) {
		if (isExpanded()) {
			// Divides the percentage by 100 before passing it to the fling.
			swipeHandler.fling(percent / 100f);
		}
	}
	
	public boolean handleTap(final int x) {
		long date = -1;
		for (EventCardView slot : slots) {
			final FrameLayout.LayoutParams lp = (LayoutParams)slot.getLayoutParams();
			// Hit-tests x against each slot's thumbnail area, excluding the inset, and the first
			// match wins; a date of -1 means nothing was hit.
			if (lp.leftMargin + EventCardView.inset <= x && x <= (lp.leftMargin + EventCardView.inset + EventCardView.thumbnailWidth)) {
				date = slot.getEventTimeMillis();
				break;
			}
		}
		
		if (date != -1) {
			// A hit seeks the player to that event and hides the controls; returning true tells
			// the caller the tap was used.
			controller.onTimeUpdate(date);
			controller.setControlsVisible(false);
			CVRPlayerView.trackAnalytics("motion-event-clip-tapped");
			return true;
		} else {
			return false;
		}
	}
	
	public void updateTime(final long time) {
		for (final EventCardView slot : slots) {
			slot.updateProgress(time);
		}
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public boolean isDragging() {
		return touchHandler.isDragging();
	}
	
	private class ClipSwipeHandler extends FlingAnimator {

		@Override
		public float decelerate(float delta) {
			return scrollBy(delta);
		}

		@Override
		public boolean shouldStop() {
			return touchHandler.isDragging();
		}
		
		@Override
		public void onFlingEnd() {
			CVRPlayerView.trackAnalytics("clipview-swiped-" + (direction == Direction.LEFT ? "left" : "right") );
		}
		
	}
	
	@Override
	public void onLoadFinished() {
		// Can run off the UI thread: the flag is set under the lock, and the zero scroll posted to
		// the UI thread rebinds using it.
		synchronized (lock) {
			needsRefresh = true;
			((FragmentActivity)getContext()).runOnUiThread(new Runnable() { public void run() {
				scrollBy(0f);
			}});
		}
	}
	
	@Override
	public void onTimelineChanged(EventTimeline timeline) {
		// Copies into the private timeline, then recomputes the markers before refresh, because
		// the scroll limits and slot positions depend on markerOffset.
		this.timeline.copyFrom(timeline);
		collectMarkedIndexes();
		refresh();
	}
}
