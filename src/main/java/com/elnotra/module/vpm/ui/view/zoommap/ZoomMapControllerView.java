/*
 * Hosts the zoom minimap and a zoom-level label. It inflates its layout and adds a ZoomMapView
 * sized to one fifth of the screen, then registers itself as that map's zoom listener. Zoom
 * updates arrive from the map's polling thread and are posted to the UI thread. These show the
 * label and this view only while zoomed past 1.1x. Pause, resume, refresh and ZoomMath calls are
 * forwarded to the map.
 */
package com.elnotra.module.vpm.ui.view.zoommap;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnotra.module.vpm.R;
import com.elnotra.module.vpm.utils.ZoomMath;
import com.elnotra.module.vpm.utils.gesture.ZoomPanGestureDetector;

public class ZoomMapControllerView extends RelativeLayout implements ZoomPanGestureDetector.ZoomListener {
	
	private ZoomMapView mZoomMap;
	private TextView mTxtZoomLevel;
	private float mPrevScaleValue = -1;
	
	public ZoomMapControllerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context, R.layout.view_zoommap, this);
		init();
	}
	
	public ZoomMapControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_zoommap, this);
		init();
	}

	public ZoomMapControllerView(Context context) {
		super(context);
		inflate(context, R.layout.view_zoommap, this);
		init();
	}

	private void init() {
		mTxtZoomLevel = (TextView) findViewById(R.id.txtZoomLevel);
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		mZoomMap = new ZoomMapView(getContext());
		// Integer division by SCALE_DIVISOR; for example, a 1080x1920 screen gives a 216x384 map.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(displayMetrics.widthPixels / ZoomMapView.SCALE_DIVISOR, displayMetrics.heightPixels / ZoomMapView.SCALE_DIVISOR);
		mZoomMap.setLayoutParams(params);
		mZoomMap.setZoomListener(this);
		FrameLayout cntZoomMapContainer = (FrameLayout) findViewById(R.id.cntZoomMapContainer);
		cntZoomMapContainer.addView(mZoomMap);
	}
	
	public void invalidateMap() {
		mZoomMap.refreshMap();
	}
	
	public void onPause() {
		mZoomMap.pause();
	}
	
	/**
	 * The label is hidden here, and because mPrevScaleValue is kept it reappears only when the
	 * zoom level next changes.
	 */
	public void onResume() {
		mZoomMap.resume();
		
		setTextVisibility(View.GONE);
	}
	
	@Override
	public void onZoom(final float zoomLevel) {
		// The field starts at -1, so the first reported level always posts; repeated identical
		// levels post nothing.
		if (mPrevScaleValue != zoomLevel) {
			post(new Runnable() {
				
				@Override
				public void run() {
					// Uses the same 1.1 threshold the map uses for drawing; for example, a level
					// of 1.5 shows "1.5x" (the decimal separator follows the default locale).
					if (zoomLevel >= 1.1f) {
						setVisibility(View.VISIBLE);
						setText(String.format("%.1fx", zoomLevel));
					} else {
						setVisibility(View.GONE);
						setText("");
					}
				}
			});
			
			mPrevScaleValue = zoomLevel;
		}
	}

	public void setSimpleOnSingleTapListener(ZoomPanGestureDetector.SimpleOnSingleTapListener tapListener) {
		mZoomMap.setSimpleOnSingleTapListener(tapListener);
	}

	public void setText(String text) {
		mTxtZoomLevel.setText(text);
	}

	public void setTextVisibility(int visibility) {
		mTxtZoomLevel.setVisibility(visibility);
	}

	/**
	 * Keeps the label's visibility in step with the whole view.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		setTextVisibility(visibility);
	}

	public void setZoomMath(ZoomMath zoomMath) {
		mZoomMap.setZoomMath(zoomMath);
	}
}
