/*
 * Calendar-icon label that shows the date last given to setLastUpdateMillis, formatted by
 * TimeFormatter.formatWithToday. It also keeps the raw millisecond value so callers can read it
 * back.
 */
package com.elnotra.recordings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DatePickerButton extends LinearLayout {	
	private TextView label;
	private ImageView icon;
	private long lastUpdateMillis;
	
	public DatePickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 10 dp of padding on every side, scaled by density: density 3 gives 30 px.
		int padding = (int)(10 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		setLayoutMode(LAYOUT_MODE_CLIP_BOUNDS);
		
		icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.FIT_XY);
		Resources res = getResources();
		int id = ResourceHelper.getResourceId("drawable", "ic_icon_calendar");
		Drawable d = DrawableCompat.wrap(VectorDrawableCompat.create(res, id, null));
		DrawableCompat.setTint(d, Color.WHITE);
		icon.setImageDrawable(d);
		LayoutParams iconLp = new LayoutParams((int)(20 * getResources().getDisplayMetrics().density), (int)(20 * getResources().getDisplayMetrics().density));
		iconLp.gravity = Gravity.CENTER_VERTICAL;
		// The gap to the label is half the icon width, 10 dp.
		iconLp.rightMargin = (int)(20 * getResources().getDisplayMetrics().density) / 2;
		addView(icon, iconLp);
		
		label = new TextView(context);
		label.setText("");
		label.setTextColor(Color.WHITE);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		addView(label, lp);
	}
	
	/**
	 * Stores the value and reformats the label in one step, so getLastUpdateMillis matches the
	 * shown date after each call.
	 */
	public void setLastUpdateMillis(long millis) {
		lastUpdateMillis = millis;
		label.setText(TimeFormatter.formatWithToday(millis));
	}
	
	public long getLastUpdateMillis() {
		return lastUpdateMillis;
	}
}
