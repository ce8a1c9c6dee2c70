/*
 * Draws a minimap of the zoomed video: a bordered content rectangle and a filled viewport
 * rectangle marking the visible area, scaled down by SCALE_DIVISOR. After resume, a low-priority
 * thread polls ZoomMath for scale and translation, reports the scale to the zoom listener and
 * requests redraws. It polls every 20 ms while zoomed to at least 1.1x, and every 100 ms
 * otherwise. Touches are turned into normalised translations written back to ZoomMath, and a
 * confirmed single tap goes to the tap listener. setZoomMath followed by refreshMap is needed to
 * build contentRect; until then nothing is drawn.
 */
package com.elnotra.module.vpm.ui.view.zoommap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elnotra.module.vpm.R;
import com.elnotra.module.vpm.utils.ZoomMath;
import com.elnotra.module.vpm.utils.gesture.ZoomPanGestureDetector;

public class ZoomMapView extends View implements Runnable {

	private static final String logTag = ZoomMapView.class.getName();
	
	public static final int SCALE_DIVISOR = 5; //Scaling is performed using ScaleDivisor
	
	private ZoomPanGestureDetector.SimpleOnSingleTapListener tapListener;
	private ZoomPanGestureDetector.ZoomListener zoomListener;
	private Thread thread = null;
	private RectF viewRect = new RectF();
	private RectF contentRect;
	private Paint viewportPaint, borderPaint;
	/**
	 * Volatile because stopThread writes it on the caller's thread while run reads it on the
	 * polling thread.
	 */
	private volatile boolean running = false;
	private float scale = 1.0f;
	private float borderWidth;
	// centerX, centerY is the center of the content rectangle
	private float centerX = 0.0f, centerY = 0.0f;	
	// halfViewWidth, halfViewHeight is half of the viewer size of the object which is being drawn
	private float halfViewWidth, halfViewHeight;
	/**
	 * Translation converted into minimap pixels by updateOffset.
	 */
	private float offsetX = 0f, offsetY = 0f;
	private ZoomMath zoomMath;

	private GestureDetector gestureDetector;
	
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (tapListener != null) {
				tapListener.onSingleTap(true);
			}
			
			return true;
		}
	};
	
	public ZoomMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    initPaints();
	}

	public ZoomMapView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    initPaints();
	}

	public ZoomMapView(Context context) {
		super(context);
		initPaints();
	}

	private void drawViewport(Canvas canvas) {
		// make the entire canvas transparent
	    canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		// The canvas is cleared before this check, so the map is transparent when unzoomed, hidden
		// or not yet laid out.
		if (canvas.getWidth() == 0 || canvas.getHeight() == 0 || scale < 1.1f || getVisibility() == View.GONE) {
			return;
		}
		
		if (contentRect != null) {
			RectF viewportRectF = new RectF();

			// left
			viewportRectF.left = centerX - halfViewWidth - offsetX;
			// Left and top are clamped to the content edge and shifted by the border, while right
			// and bottom clamp to the content width and height. For example, a 200 px wide content
			// with a 2 px border spans 2 to 202, and the viewport's right edge is capped at 200.
			viewportRectF.left = viewportRectF.left <= contentRect.left ? contentRect.left + borderWidth : viewportRectF.left + borderWidth;

			// top
			viewportRectF.top = centerY - halfViewHeight + offsetY;
			viewportRectF.top = viewportRectF.top <= contentRect.top ? contentRect.top + borderWidth : viewportRectF.top + borderWidth;

			// right
			viewportRectF.right = centerX + halfViewWidth - offsetX;
			viewportRectF.right = viewportRectF.right >= contentRect.right ? contentRect.width() : viewportRectF.right;

			// bottom
			viewportRectF.bottom = centerY + halfViewHeight + offsetY;
			viewportRectF.bottom = viewportRectF.bottom >= contentRect.bottom ? contentRect.height() : viewportRectF.bottom;			
			canvas.drawRect(viewportRectF, viewportPaint);			
			canvas.drawRect(contentRect, borderPaint);
		}
	}
	
	/**
	 * Converts screen-pixel translation into minimap pixels; for example, 300 px at scale 2 gives
	 * 300 / 5 / 2 = 30.
	 */
	private void updateOffset(Float offsetX, Float offsetY) {
		this.offsetX = offsetX / SCALE_DIVISOR / scale;
		this.offsetY = offsetY / SCALE_DIVISOR / scale;
	}
	
	private void initPaints() { 
		borderPaint = new Paint(); 
		borderPaint.setStyle(Paint.Style.STROKE); 
		borderPaint.setColor(getResources().getColor(R.color.zoommap_border_color));
		borderPaint.setStrokeWidth(1f); 
		borderPaint.setAntiAlias(true);
		
		viewportPaint = new Paint(); 
		viewportPaint.setStyle(Paint.Style.FILL_AND_STROKE); 
		viewportPaint.setStrokeWidth(1f); 
		viewportPaint.setColor(getResources().getColor(R.color.zoommap_view_port_background_color));
		viewportPaint.setAntiAlias(true);
		
		gestureDetector = new GestureDetector(getContext(), gestureListener);
	}
	
	private void startThread() {
		running = true;
		thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.setName(logTag);
		thread.start();
	}

	/**
	 * The loop retries join after each interruption until the old thread has ended; because
	 * SystemClock.sleep ignores interrupts, this can wait out a sleep of up to 100 ms.
	 */
	private void stopThread() {
	    boolean retry = thread!=null;
	    running = false;
	    while(retry) {
	    	thread.interrupt();
	    	try {
	    		// Waits for the old loop to end, or a resume right after would keep it running.
	    		thread.join();
	    		retry = false;
	    	} catch (InterruptedException e) {
	    	}
	    }
	    thread = null;
	}
	
	private void updateCenter() {
		// For example, a 216 px wide viewRect at scale 2 gives a half-width of 54, so the viewport
		// is 108 px wide.
		halfViewWidth = (viewRect.width() / scale) / 2f;
		halfViewHeight = (viewRect.height() / scale) / 2f;
	}
	
	private void updateLayoutParams() {
		if (zoomMath == null) {
			contentRect = null;
		} else {
			Resources res = getResources();
			DisplayMetrics displayMetrics = res.getDisplayMetrics();
			float screenW = displayMetrics.widthPixels / (float) SCALE_DIVISOR;
			float screenH = displayMetrics.heightPixels / (float) SCALE_DIVISOR;
			float viewWidth = zoomMath.getViewWidth() / (float) SCALE_DIVISOR;
			float viewHeight = zoomMath.getViewHeight() / (float) SCALE_DIVISOR;
			// Content width is divided by the ratio over the image width ratio, while height is
			// multiplied by the image height ratio; the border is 1 px times density (3 px at
			// density 3), and the layout adds four border widths on each axis.
			float contentWidth = viewWidth / (zoomMath.getRatio() / zoomMath.getImageWRatio());
			float contentHeight = viewHeight * zoomMath.getImageHRatio();
			float strokeWidth = borderPaint.getStrokeWidth();
			borderWidth = strokeWidth * displayMetrics.density;
			
			setLayoutParams(new FrameLayout.LayoutParams((int) (contentWidth + borderWidth * 4), (int) (contentHeight + borderWidth * 4)));
			requestLayout();
			
			viewRect = new RectF(0, 0, screenW, screenH);
			contentRect = new RectF(borderWidth, borderWidth, contentWidth + borderWidth, contentHeight + borderWidth);
			
			centerX = contentWidth / 2f;
			centerY = contentHeight / 2f;
			updateCenter();
		}
	}
	
	private void setScale(Float scale) {
		this.scale = scale;
		updateCenter();
	}
	
	public void resume() {
		stopThread();
		startThread();
	}

	public void pause() {
		stopThread();
	}
	
	/**
	 * The context must be an Activity, because the layout work is posted to its UI thread.
	 */
	public void refreshMap() {
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				updateLayoutParams();
			}
		});
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas != null) {
			synchronized (canvas) {
				drawViewport(canvas);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dispatch touch event to detector
        gestureDetector.onTouchEvent(event);
        
        // We only support "one touch"
        if ((event.getPointerCount() == 1)) {
 			// A press stops ZoomMath's rubber-band animation and a release starts it again; the
 			// second switch then maps the touch position to a translation.
 			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (zoomMath != null) {
					zoomMath.stopRubberBandAnimation();
				}
				break;
			case MotionEvent.ACTION_UP:		
				if (zoomMath != null) {
					zoomMath.startRubberBandAnimation();
				}
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				if (zoomMath != null) {
					float x = event.getX();
					float y = event.getY();
					// The touch is normalised against the content centre; for example, with
					// centerX 100, x = 150 gives 0.5 and translateX becomes -0.5, while Y keeps
					// its sign.
					float xDiff = (x - centerX) / centerX;
					float yDiff = (y - centerY) / centerY;
					zoomMath.setTranslateX(-xDiff);
					zoomMath.setTranslateY(yDiff);
				}
			}
        }
        
        // Every event is consumed so the gesture detector keeps receiving the full touch sequence.
        return true;
	}
	
	@Override
	public void run() {
		while (running) {
			try {				
				if (zoomMath != null) {
					setScale(zoomMath.getScale());
					updateOffset(zoomMath.getTranslateXInPx(), zoomMath.getTranslateYInPx());
					
					if (zoomListener != null) {
						zoomListener.onZoom(zoomMath.getScale());
					}
				}
				
				// Exceptions inside the loop are swallowed, so only clearing running ends the
				// thread.
				if (scale < 1.1f || getVisibility() == View.GONE || zoomMath == null) {
					SystemClock.sleep(100);
					continue;
				}
				
				postInvalidate();
				SystemClock.sleep(20);
			} catch (Exception e) {	
				
			}
		}
	}

	public void setSimpleOnSingleTapListener(ZoomPanGestureDetector.SimpleOnSingleTapListener tapListener) {
		this.tapListener = tapListener;
	}
	
	public void setZoomListener(ZoomPanGestureDetector.ZoomListener zoomListener) {
		this.zoomListener = zoomListener;
	}
	
	public void setZoomMath(ZoomMath zoomMath) {
		this.zoomMath = zoomMath;
	}
}
