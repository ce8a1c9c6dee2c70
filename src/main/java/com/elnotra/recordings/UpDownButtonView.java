/*
 * A toggle button that switches between the motion-event carousel and the timeline. Its icon flips
 * around the X axis to show the state. bindControls must run before any click, because the handler
 * uses the carousel and the listener. Each tap resets the listener's hide timers, then either
 * collapses the carousel and turns the icon to 0° or expands it and turns it to 180°, logging the
 * switch.
 */
package com.elnotra.recordings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class UpDownButtonView extends AppCompatImageButton {
	
	private MotionEventCarouselView carousel;
	private CVRPlayerView listener;
	
	public UpDownButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Resources res = this.getResources();
		Drawable drawable = VectorDrawableCompat.create(res, ResourceHelper.getResourceId("drawable", "ic_icon_up_down"), null);
		drawable = DrawableCompat.wrap(drawable);
		
		this.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.setImageDrawable(drawable);
		// This is the same angle rotateDown sets, which the click handler pairs with an expanded
		// carousel.
		this.setRotationX(180);
	}
	
	public void bindControls(MotionEventCarouselView carousel, CVRPlayerView listener) {

		this.carousel = carousel;
		this.listener = listener;
		
		this.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UpDownButtonView.this.listener.resetHideTimers();
				
				if(UpDownButtonView.this.carousel.isExpanded()) {
					UpDownButtonView.this.carousel.collapse(true);
					rotateUp();
					CVRPlayerView.trackAnalytics("toggled-to-timeline");
				} else {
					UpDownButtonView.this.carousel.expand(true);
					rotateDown();
					CVRPlayerView.trackAnalytics("toggled-to-clipview");
				}
			}
		});
	}
	
	/**
	 * Animates over 250 ms; a tap during an animation retargets it.
	 */
	public void rotateUp() {
		this.animate().rotationX(0).setDuration(250);
	}
	
	public void rotateDown() {
		this.animate().rotationX(180).setDuration(250);
	}
}
