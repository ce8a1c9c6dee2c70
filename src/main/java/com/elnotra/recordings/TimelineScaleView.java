/*
 * Draws a scrollable time ruler. Seven TimeMarkerView segments sit on a ring of cycleWidth pixels
 * and wrap as scrollOffset changes. onDraw paints the background, borders, motion-event icons and
 * a live marker. scrollOffset, in pixels, is the scroll state: scrollByDelta recomputes every
 * segment's left margin and timestamp from it and takes centreTime from the segment under the
 * screen centre. seekTo, setRange and setOrientation adjust scrollOffset and then call
 * scrollByDelta(0) to refresh. Flings go through SwipeHandler, which scrolls frame by frame and
 * tells the fragment to load the centre time when it ends.
 */
package com.elnotra.recordings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class TimelineScaleView extends FrameLayout {
	
	private TimelineFragment fragment;
	private EventTimeline eventSource;
	private TimelineTouchHandler gestureListener;
	
	private HashMap<String,Integer> colors;
	
	private SwipeHandler swipeHandler;
	private Context context;
	
	/**
	 * Pixels, unbounded in both directions; positiveModulo wraps it onto the segment ring.
	 */
	private float scrollOffset;
	/**
	 * Screen width / 6, so six segments span the screen and the seventh is an off-screen spare. A
	 * 1080 px screen gives 180, and cycleWidth is 1260.
	 */
	private int segmentWidth;
	/**
	 * Timestamp of segment 0 while it has not wrapped; createSegments aligns it to a local day
	 * boundary.
	 */
	private long originTime;
	
	private int cycleWidth;
	private int rowHeight;
	private final int segmentCount = 7;
	private ArrayList<TimeMarkerView> seg;
	
	private boolean portrait;
	
	public long getCentreTime() { return centreTime; }
	/**
	 * centreTime is the time under the screen centre, set by scrollByDelta. range is the visible
	 * span, 1 h by default.
	 */
	private long centreTime,
				 range = 3600000L * TimeFormatter.rangeHours[0]; // milliseconds
	
	private float density;
	private Paint paint;
	
	/**
	 * Set once neither the live point nor the recording start is visible, so the full-width clip
	 * runs only once. Any scroll, seek or orientation change clears it.
	 */
	private boolean outOfRange;
	private Drawable motionEventIcon;
	private Drawable liveIcon;
	
	/**
	 * Pixels kept free at the bottom for the seek buttons; icons and the live marker are drawn
	 * above it.
	 */
	private int bottomMargin;
	
	/**
	 * createSegments reads TimeFormatter.getTimeZone(), so TimeFormatter.configure must run before
	 * this view is inflated.
	 */
	public TimelineScaleView(Context aContext, AttributeSet attrs) {
		super(aContext, attrs);
		
		portrait = true;
		colors 		= new HashMap<String,Integer>();
		seg 		= new ArrayList<TimeMarkerView>();
		scrollOffset= 0 ;
		this.context= aContext;
		outOfRange	= false;
		bottomMargin= 0;
		
		this.swipeHandler = new SwipeHandler();
		scrollOffset 	= 0;
		density 		= this.getResources().getDisplayMetrics().density;
		paint 			= new Paint();
		
		colors.put("historyBGPortrait", Color.WHITE);
		colors.put("historyBGLandscape",Color.argb(190, 0, 0, 0));
		colors.put("liveMarker",		Color.rgb(30, 226, 201));
		
		colors.put("topBorderPortrait",			Color.rgb(164,164,164));
		colors.put("topBorderLandscape",		Color.rgb(106,106,112));
		colors.put("bottomBorderPortrait",		Color.rgb(199, 205, 210));
		colors.put("bottomBorderLandscape",		Color.TRANSPARENT);
		colors.put("motionEventContainerPortrait",Color.rgb(238, 241, 243));
		colors.put("motionEventContainerLandscape",Color.argb(125, 0, 0, 0));
		
		Resources res = this.getResources();
		liveIcon = VectorDrawableCompat.create(res, ResourceHelper.getResourceId("drawable", "ic_icon_cvr_live"), null);
		liveIcon = DrawableCompat.wrap(liveIcon);
		DrawableCompat.setTint(liveIcon, Color.rgb(30, 226, 201));
		
		try {
			// If parsing fails, motionEventIcon stays null and onDraw skips the event icons.
			motionEventIcon = Drawable.createFromXml(res, res.getXml(res.getIdentifier("ic_motion_event", "drawable", context.getPackageName())));
		} catch(XmlPullParserException e) {
		} catch(IOException e) {
		}
		
		setWillNotDraw(false);
		createSegments();
	}
	
	public void setListeners(TimelineFragment fragment, TimelineTouchHandler gestureListener, EventTimeline eventSource) {
		this.fragment 		= fragment;
		this.gestureListener= gestureListener;
		this.eventSource 	= eventSource;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		/*
		 * check if live or cvr stream is within rendered range
		 * if out of range, fill entire screen with the one remaining
		 * */
		String orientation = portrait ? "Portrait" : "Landscape";
		long live = getNowTime();
		long cvr = getCVRStartTime();

		boolean renderCVR = (centreTime - range/2 <= cvr && cvr <= centreTime - range/2 + range);
		boolean renderLive = (centreTime - range/2 <= live && live <= centreTime - range/2 + range);
		
		float liveX = 100000, cvrX = -100000;
		
		if(renderLive) {
			liveX = (float)(timeToFraction(live) * getWidth() + 1.5 * density);
			updateSegments(-100000,liveX);
			outOfRange = false;
		} else if(renderCVR) {
			cvrX = (int)(timeToFraction(cvr) * getWidth());
			updateSegments(cvrX,100000);
			outOfRange = false;
		} else if(!outOfRange) {
			outOfRange = true;
			updateSegments(-100000,100000);
		}
		
		
		paint.setColor(colors.get("historyBG" + orientation));
		canvas.drawRect(0, 0, getWidth(), getHeight() + 20 * density, paint);
		
//		Top Border
		paint.setStrokeWidth(density);
		
		paint.setColor(colors.get("topBorder" + orientation));
		canvas.drawLine(0, (int)density/2, getWidth(), (int)density/2, paint);
		
//		Bottom Border
		paint.setColor(colors.get("bottomBorder" + orientation));
		canvas.drawLine(0, getHeight() - (int)density/2, getWidth(), getHeight() - (int)density/2, paint);
		
//		Motion event container
		paint.setStrokeWidth(10 * density);
		
		paint.setColor(colors.get("motionEventContainer" + orientation));
		canvas.drawLine(renderCVR ? cvrX : 0, getHeightExMargin() - 13 * density, 
				renderLive ? liveX : getWidth(), getHeightExMargin() - 13 * density, paint);
		
		
//		Motion event icons
		long leftBound = centreTime - range/2;
		long rightBound = leftBound + range;
		
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		
		paint.setColor(colors.get("historyBGLandscape"));
		
		// The loop stops at the first event past the right edge, which assumes getEvents is sorted
		// by ascending time.
		for(RecordingEvent myEvent : eventSource.getEvents()) {
			if(myEvent.getTimeInMillis() > rightBound)
				break;
			
			if(leftBound <= myEvent.getTimeInMillis()) {
				int eventX = (int) (timeToFraction(myEvent.getTimeInMillis()) * screenWidth + 5 * density);
				
				if(motionEventIcon != null) {
					motionEventIcon.setBounds(0, 0, (int)(10 * density), (int)(10 * density));
					
					// The translate is undone right after drawing, so later drawing keeps the
					// untranslated canvas.
					canvas.translate(eventX - 10 * density, getHeightExMargin() - 18*density);
					motionEventIcon.draw(canvas);
					canvas.translate(-(eventX - 10 * density), -(getHeightExMargin() - 18*density));
				}
			}
		}
		
//		Live Marker
		paint.setStrokeWidth(3 * density);
		paint.setColor(colors.get("liveMarker"));
		
		if(renderLive) {
			canvas.drawLine(liveX, density, liveX, getHeightExMargin(), paint);
			canvas.drawLine(liveX, 23*density, liveX+4*density,19*density, paint);
			canvas.drawLine(liveX, 17*density, liveX+3*density,20*density, paint);
			
			liveIcon.setBounds(0, 0, (int)(27 * density), (int)(12 * density));
			
			canvas.translate(liveX + 6*density, 14*density);
			liveIcon.draw(canvas);
			canvas.translate(-(liveX + 6*density), -(14*density));
			
		}
	}
	
	/*
	 * clip each segment to the horizontal range between rangeStart and rangeEnd
	 * */
	private void updateSegments(float rangeStart, float rangeEnd) {
		for(TimeMarkerView view : seg) {
			float start  = 0;
			float end = 1;
			
//			outside range	
			if(view.getX() > rangeEnd) {
				start = end = 0;
//			cut off end piece
			} else if (view.getX() + view.getWidth() > rangeEnd) {
				end = (rangeEnd - view.getX()) / view.getWidth();
//			outside range (left)
			} else if(view.getX() + view.getWidth() < rangeStart) {
				start = end = 0;
//			cut off beginning piece
			} else if (view.getX() < rangeStart) {
				start = (rangeStart - view.getX()) / view.getWidth();
			}
			
			view.setRange(start, end);
		}
	}
		
		
	/*
	 * creates the initial visible segments on first load
	 * */
	public void createSegments() {
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		
		segmentWidth = screenWidth/(segmentCount - 1);
		cycleWidth = segmentWidth * segmentCount;
		
		rowHeight = (int) (20 * density);
		
		long upperHours = TimeFormatter.rangeHours[TimeFormatter.rangeHours.length - 1] * 60 * 60 * 1000L;
		
//		create and place segments
		originTime 	= getCVRStartTime();
		originTime -= 3 * upperHours;
		originTime -= (originTime + TimeFormatter.getTimeZone().getRawOffset()) % upperHours;
		
		for(int i = 0; i < segmentCount; i++) {
			float rawpos 	= scrollOffset + (i*segmentWidth);
			int pos 		= positiveModulo((int)rawpos, cycleWidth) - segmentWidth;
			long time  		= segmentTimeAt(rawpos);
			
			TimeMarkerView tmView = new TimeMarkerView(this.context, time, segmentWidth);
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(segmentWidth, rowHeight);
			params.leftMargin = pos;
			params.gravity = Gravity.TOP;
			
			tmView.setLayoutParams(params);
			
			this.addView(tmView, params);
			this.seg.add(tmView);
		}
	}
	
	/*
	 * move scale by dx pixels and return adjusted dx pixels
	 * */
	public float scrollByDelta(final float delta) {
		float dx = clampScroll(delta);
		scrollOffset += dx;
		float posX;
		long time;
		
		outOfRange = false;
		
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int widthCentre = metrics.widthPixels/2;
		int left;
		
		for(int i = 0; i < segmentCount; i++) {
			TimeMarkerView marker = seg.get(i);
			posX = scrollOffset + (i*segmentWidth);
			left = positiveModulo((int)posX, cycleWidth) - segmentWidth;
			
//			update layout
			LayoutParams myParam = (LayoutParams)marker.getLayoutParams();
			myParam.leftMargin = left;
			marker.setLayoutParams(myParam);
			
//			update timestamp
			time = timeForSegment(i, posX);
			if(time != marker.getTS())
				marker.setTimestamp(time);
			
//			update time at centre
			if(widthCentre - segmentWidth <= left && left < widthCentre) {
				centreTime = time  + (long)((float)(widthCentre - left)/segmentWidth * getSegmentDuration());
			}
		}
		return dx;
	}
	
	
	/*
	 * Prevent scrolling beyond the stream limits
	 * */
	private float clampScroll(float dx) {
		float fwdscroll = centreTime - getCVRStartTime();
		float backscroll= getNowTime() - centreTime;
		
		fwdscroll = (fwdscroll / getSegmentDuration()) * segmentWidth;
		backscroll= (backscroll/ getSegmentDuration()) * segmentWidth;
		
		
		if(dx < 0 && Math.abs(dx) > backscroll)
			dx = -backscroll;
		else if(dx > 0 && dx > fwdscroll)
			dx = fwdscroll;
		
		return dx;
	}
	
	/*
	 * 	Find the rendered time at a given view position
	 * */
	private long segmentTimeAt(float posX) {
		return (long) (originTime + (((posX) / segmentWidth) * getSegmentDuration()));
	}
	
	/*
	 * 	Works like positive modulus, if value is less than zero
	 * 	returns positive value for given modulus
	 * */
	private int positiveModulo(int val, int mod) {
		if(val < 0) {
			val = (val % mod) + mod;
		} else {
			val %= mod;
		}
		
		return val;
	}
	
//	methods returns number of milliseconds from 1970
	private long getNowTime() {
		return System.currentTimeMillis() - 60000L;
	}
	
//	method returns number of milliseconds from 1970
	private long getCVRStartTime() {

		return getNowTime() - TimeFormatter.retentionPeriod + 60000L;
	}
	
	/*
	 * 	Pair timestamp to visible segment
	 * */
	private long timeForSegment(int idx, float posX) {
		/*	Relative position (in segments) of the current segment from top of rendering
			Normalised to the closest instance of the originating segment */
		long segPos = (long) (idx - (Math.floor(posX / cycleWidth) * segmentCount));
		return originTime + (segPos * this.getSegmentDuration());
	}
	
	/*
	 * adjust scrollOffset so that given time lines up with the centre of the scale
	 * 
	 * */
	private void adjustScrollForTime(long time) {
		scrollOffset += (float)(centreTime - time) / getSegmentDuration() * segmentWidth;

	}
	
	/**
	 * Six segments span the visible range, so 1 h gives 600,000 ms each.
	 */
	private long getSegmentDuration() {
		return range / (segmentCount - 1);
	}
	
	private int getHeightExMargin() {
		return (getHeight() - bottomMargin);
	}
	
	/**
	 * A tap at three quarters of the width with a 1 h range seeks 15 minutes past the centre.
	 */
	public void seekToPixel(int viewX) {
		float width = getWidth();
		float ratio = viewX / width;
		
		int timeOffset = (int)((ratio * range) - (range/2));
		seekTo(centreTime + timeOffset);
	}
	
	public void skipBy15Seconds(boolean isForward) {
		seekTo(centreTime + (15 * 1000 * (isForward ? 1 : -1)));
	}
	
	/**
	 * Clamps the time to [recording start, live], aligns it to the centre, refreshes, and then has
	 * the fragment load it. setListeners must have run first.
	 */
	public void seekTo(long time) {
//		update dirty flag
		outOfRange = false;
		
//		ensure seek value is within stream limits
		long now = getNowTime();
		long start = getCVRStartTime();
		
		if(time > now) {
			time = now;
		} else if(time < start) {
			time = start;
		}
		
		adjustScrollForTime(time);
		scrollByDelta(0);
		
//		notify parent of position change
		fragment.onTimeSelected(time);
	}
	
	/**
	 * From 1 h to 6 h, the offset is first scaled by 1/6; r4 is then about 0.667, so 3.33 segment
	 * widths are added.
	 */
	public void setRange(long mills) {
		long oldRange = range;
		range = mills;
//		adjust scrollOffset to maintain same perspective
		scrollOffset *= (float)oldRange/range;
		
//		adjust scrollOffset to compensate for segment size changes
		float r4 = 4f * oldRange/range;
		scrollOffset -= segmentWidth * (r4-4);
//		update segment positions and times
		scrollByDelta(0);
	}
	
	public long getRange() {
		return range;
	}
	
	/**
	 * 0 at the left edge, 0.5 at the centre and 1 at the right; values outside that are
	 * off-screen.
	 */
	public float timeToFraction(long time) {
		return ((float)(time - centreTime + range/2) / range);
	}
	
	/**
	 * The segments are rebuilt because createSegments recomputes segmentWidth from the current
	 * screen width and resets originTime. scrollOffset is rescaled by the ratio of width/6 to
	 * height/6, using integer division.
	 */
	public void setOrientation(boolean isPortrait, int buttonHeightDP) {
		portrait = isPortrait;
		outOfRange = false;
		
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		
		bottomMargin = (int)(buttonHeightDP * metrics.density);
		
		for(TimeMarkerView tmv : seg) {
			this.removeView(tmv);
		}
		
		seg.clear();
		
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		
		scrollOffset *= (float)(screenWidth/6)/(screenHeight/6);
		
		createSegments();
		
		for(TimeMarkerView tmv : seg) {
			tmv.setStyle(portrait);
		}
		
		scrollByDelta(0);
	}
	
	public void release() {
		swipeHandler.stopFling();
		gestureListener = null;
		fragment.detachGesture();
	}
	
	/**
	 * Velocity is divided by 100 before it drives the fling.
	 */
	public void setSwipeProgress(float velocity) {
		swipeHandler.fling(velocity/100);
	}
	
	public boolean isSwiping() {
		return swipeHandler != null && swipeHandler.isFlinging();
	}

	/**
	 * decelerate moves the scale by the clamped distance, so a fling stops short at the stream
	 * limits. shouldStop ends the fling as soon as a new touch begins.
	 */
	private class SwipeHandler extends FlingAnimator {

		@Override
		public float decelerate(float dist) {
			return scrollByDelta(dist);
		}

		@Override
		public void onFlingEnd() {
			fragment.syncSelectedTime();
			CVRPlayerView.trackAnalytics("timeline-swiped-" + (direction == Direction.LEFT ? "left" : "right"));
		}

		@Override
		public boolean shouldStop() {
			return gestureListener.isTouching();
		}
		
	}
}
