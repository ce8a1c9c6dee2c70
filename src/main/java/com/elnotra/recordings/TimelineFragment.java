/*
 * Hosts the timeline scale and ties it to the video player and to the owning CVRPlayerView.
 * newInstance attaches the collaborators and inflates the views up front, so onCreateView just
 * returns the prebuilt rootView. A PollingTask reposts itself every 500 ms. Each run turns player
 * position into absolute time (selectedTime plus position), scrolls the scale to it and reports
 * whether an event covers it. A tap, seek or fling end sets selectedTime and asks the listener to
 * load a stream starting at that ISO time. release stops polling and detaches gestures.
 */
package com.elnotra.recordings;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TimelineFragment extends android.support.v4.app.Fragment {
	
	private FrameLayout rootView;
	private Handler handler;
	private View markerView;
	
	private EventTimeline eventSource;
	private TimelineScaleView timelineView;
	private TimelineTouchHandler swipeListener;
	private CVRPlayerView listener;
	
	/**
	 * When set, buildStreamUrl returns defaultStreamUrl regardless of the requested time.
	 */
	private boolean testMode 	= false;
	private String defaultStreamUrl = "http://203.0.113.10/vod/smil:BigBuckBunny.smil/playlist.m3u8";
	
	/**
	 * Absolute time in milliseconds at which the loaded stream begins; -1 until a time is
	 * selected.
	 */
	private long selectedTime 	= -1;
	private long playerPosition	= 0;
	
	private String streamUrl;
	private jp.satorufujiwara.player.VideoTexturePresenter player;
	private android.support.v4.app.FragmentActivity activity;
	
	/**
	 * attach must come before inflateTimeline, because inflation passes listener and eventSource
	 * into the touch handler and the scale.
	 */
	public static TimelineFragment newInstance(android.support.v4.app.FragmentActivity activity, CVRPlayerView listener, jp.satorufujiwara.player.VideoTexturePresenter player, EventTimeline ets) {
		TimelineFragment f = new TimelineFragment();
		
		f.attach(activity, listener, player, ets);
		f.inflateTimeline();
		
		return f;
	}
	
	/**
	 * The no-argument Handler binds to the calling thread's looper. The first poll runs 500 ms
	 * later and needs timelineView, so inflation must finish by then.
	 */
	public void attach(android.support.v4.app.FragmentActivity activity, CVRPlayerView listener, jp.satorufujiwara.player.VideoTexturePresenter player, EventTimeline ets) {
		this.activity = activity;
		this.listener = listener;
		this.player   = player;
		this.eventSource = ets;
		
		this.handler = new Handler();
		
		handler.postDelayed(new PollingTask(), 500);
	}
	
	private void inflateTimeline() {
		/*	create container view and pull out sub views */
		LayoutInflater inflater = this.activity.getLayoutInflater();
		// Inflated with no parent, so rootView has no FrameLayout.LayoutParams until a FrameLayout
		// container adds it.
		rootView = (FrameLayout) inflater.inflate(ResourceHelper.getResourceId("layout", "cvr_timeline_fragment"), null);
		timelineView = (TimelineScaleView) rootView.findViewById(ResourceHelper.getResourceId("id", "CVRTimelineScaleView"));
		markerView = rootView.findViewById(ResourceHelper.getResourceId("id", "CVRTimelineMarker"));
		
		swipeListener = new TimelineTouchHandler(this.activity, listener, this, timelineView);
		rootView.setOnTouchListener(swipeListener);
		
		timelineView.setListeners(this, swipeListener, eventSource);
	}
	
	public void skipBy15Seconds(boolean isForward) {
		timelineView.skipBy15Seconds(isForward);
	}

	/**
	 * Builds the same URL as syncSelectedTime, but with no go-live check and no timer reset.
	 */
	private void loadSelectedTime() {
		String seekUrl = IsoDateUtil.formatIsoDate(selectedTime);
		seekUrl = buildStreamUrl(seekUrl);

		listener.loadStream(seekUrl);
	}

	/**
	 * After the scale changes span, re-centre it on the current playback time.
	 */
	public void setTimelineRange(long mills) {
		timelineView.setRange(mills);
		updateTimelinePosition(currentPlaybackTime());
	}

	/**
	 * Runs at the end of a fling: the time under the scale's centre becomes the new stream start.
	 * Nothing loads while the listener has a go-live request pending.
	 */
	public void syncSelectedTime() {
		
		if(!listener.goLiveRequested) {
			listener.resetHideTimers();
			selectedTime = timelineView.getCentreTime();
			
			String seekUrl = IsoDateUtil.formatIsoDate(selectedTime);
			seekUrl	= buildStreamUrl(seekUrl);
			
			listener.loadStream(seekUrl);
		}
	}
	
	/**
	 * Turns the time gap into pixels: (centre - time) / range * screen width. With a 1 h range, a
	 * 1080 px screen and the centre 30 min ahead, the scale scrolls 540 px. Skipped while a finger
	 * is down or a fling runs, so polling does not fight the gesture.
	 */
	public void updateTimelinePosition(long time) {
		if(swipeListener != null && !swipeListener.isTouching() && !timelineView.isSwiping()) {
			float delta = timelineView.getCentreTime() - time;
			delta /= timelineView.getRange();
			
			delta *= this.getDisplayMetrics().widthPixels;
			timelineView.scrollByDelta((int) delta);
		}
	}

	/**
	 * Called by the scale's seekTo after it clamps and aligns the time.
	 */
	public void onTimeSelected(long time) {
		selectedTime = time;
		updateTimelinePosition(time);
		loadSelectedTime();
	}
	
	/**
	 * The literal "TEST_MODE" switches on test mode and leaves streamUrl as it was.
	 */
	public void setStreamUrl(String url) {
		if(url.equals("TEST_MODE")) {
			testMode = true;
		} else {
			this.streamUrl = url;
		}
	}
	
	/**
	 * Height is 52 dp plus 38 dp for the seek area when expanded: 90 dp, or 270 px at density 3,
	 * against 156 px collapsed. The marker is raised by the seek area height. rootView must
	 * already hold FrameLayout.LayoutParams.
	 */
	public void setCollapsed(boolean collapsed) {
		int seekHeight = collapsed ? 0 : 38;
		int heightDp = seekHeight + 52;
		
		
		DisplayMetrics metrics = this.getDisplayMetrics();
		int height = (int)(heightDp * metrics.density);
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rootView.getLayoutParams();
		params.height = height;
		rootView.setLayoutParams(params);

		timelineView.setOrientation(collapsed, seekHeight);

		//	update timeline marker
		params = (FrameLayout.LayoutParams) markerView.getLayoutParams();
		params.bottomMargin = (int)(seekHeight * metrics.density);
		
		markerView.setLayoutParams(params);
	}
	
	
	
	/**
	 * PT45S is an ISO 8601 duration of 45 seconds. The parameters are joined with '&' onto
	 * whatever streamUrl already holds.
	 */
	public String buildStreamUrl(String timeString) {
		return testMode ? defaultStreamUrl : streamUrl + "&start=" + timeString + "&end=PT45S";
	}
	
	/*
	 * Returns timestamp in milliseconds corresponding to current player position
	 * */
	public long currentPlaybackTime() {
		// Before any selection, selectedTime is -1, so this is the player position minus 1 ms.
		return player.getCurrentPosition() + this.selectedTime;
	}
	
	public void seekTimelineTo(long time) {
		timelineView.seekTo(time);
	}
	
	public boolean isTimelineSwiping() {
		return timelineView.isSwiping();
	}
	
	/**
	 * These are whole-display metrics, so the pixel math uses the screen width, not the view
	 * width.
	 */
	private DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		return metrics;
	}
	
	public boolean isGestureActive() {
		// Returns false once detachGesture has cleared the handler.
		return this.swipeListener == null ? false : this.swipeListener.isTouching();
	}
	
	/**
	 * The inflater is unused; the view was already built by newInstance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		return rootView;
	}

	@Override
	public View getView() {
        return this.rootView;
    }
	
	private class PollingTask implements Runnable {

		@Override
		public void run() {

			// Skipped when player.getDuration() is -1; the task reposts either way.
			if(player.getDuration() != -1L) {
				playerPosition = player.getCurrentPosition();
		
				long current = currentPlaybackTime();
				
				updateTimelinePosition(current);

				// A result of -1 means no event covers the current time, which updateTime receives
				// as false.
				int eventId = eventSource.findEventIdAt(current);
				
				listener.updateTime(current, eventId != -1);
			}
			// Each run posts a fresh task; release removes all pending ones via
			// removeCallbacksAndMessages(null).
			handler.postDelayed(new PollingTask(), 500);
		}
		
	}
	
	public void release() {
		// timelineView.release also calls back detachGesture on this fragment.
		timelineView.release();
		handler.removeCallbacksAndMessages(null);
		detachGesture();
	}

	public void detachGesture() {
		rootView.setOnTouchListener(null);
		swipeListener = null;
	}
}
