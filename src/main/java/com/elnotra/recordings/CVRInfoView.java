/*
 * Builds a small info block: a row holding a tinted motion icon and a time label, followed by a
 * dimmer date label. update fills both labels from one millisecond timestamp and records whether
 * the icon is shown. useNormalColors and useAltColors repaint the text and restore that recorded
 * icon state. setTextColor only stores the normal colors, so the change appears at the next
 * useNormalColors call.
 */
package com.elnotra.recordings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CVRInfoView extends LinearLayout {
	private final int primaryTextSize = 16;
	private final int secondaryTextSize = 12;
	
	/**
	 * Formats as hour without a leading zero, minutes, seconds and an AM/PM marker.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss aa");
	
	private TextView dateText;
	private TextView timeText;
	private ImageView icon;
	private int normalTextColor = Color.WHITE;
	private int normalSubtextColor = Color.WHITE;
	private int altTextColor = Color.WHITE;
	private int altSubtextColor = Color.WHITE;
	private boolean iconVisible;
	
	public CVRInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Must run before the first update so the time label uses the same zone as TimeFormatter's
		// date text.
		timeFormat.setTimeZone(TimeFormatter.getTimeZone());
		float density = getResources().getDisplayMetrics().density;
		
		LinearLayout timeRow = new LinearLayout(context);
		timeRow.setOrientation(HORIZONTAL);
		icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.FIT_XY);
		// INVISIBLE rather than GONE keeps the icon's space, so the time text does not shift when
		// a motion event toggles the icon.
		icon.setVisibility(View.INVISIBLE);
		Resources res = getResources();
		int id = ResourceHelper.getResourceId("drawable", "ic_motion");
		Drawable motionIcon = DrawableCompat.wrap(VectorDrawableCompat.create(res, id, null));
		DrawableCompat.setTint(motionIcon, Color.rgb(253, 129, 36));
		icon.setImageDrawable(motionIcon);
		// A 14x20 dp icon is scaled by density: density 2 gives 28x40 px, bottom-aligned in the
		// row.
		LayoutParams iconLp = new LayoutParams((int)(14*density), (int)(20*density));
		iconLp.gravity = Gravity.BOTTOM;
		timeRow.addView(icon, iconLp);

		timeText = new TextView(context);
		timeText.setText("");
		timeText.setTextColor(normalTextColor);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryTextSize);
		LayoutParams timeLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		timeLp.leftMargin = (int)(16*density);
		timeLp.rightMargin = (int)(30*density);
		timeLp.gravity =  Gravity.CENTER_VERTICAL;
		timeRow.addView(timeText, timeLp);
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		addView(timeRow, lp);

		dateText = new TextView(context);
		dateText.setText("");
		dateText.setTextColor(normalSubtextColor);
		dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, secondaryTextSize);
		// Drawn at 75% opacity so it reads as secondary to the time.
		dateText.setAlpha(0.75f);
		LayoutParams dateLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dateLp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(dateText, dateLp);
	}
	
	public void useNormalColors() {
		timeText.setTextColor(normalTextColor);
		dateText.setTextColor(normalSubtextColor);
		// Re-applies the iconVisible value stored by the last update, so a color switch never
		// changes which events show the icon.
		icon.setVisibility(iconVisible ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void useAltColors() {
		timeText.setTextColor(altTextColor);
		dateText.setTextColor(altSubtextColor);
		icon.setVisibility(iconVisible ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void update(long millis, boolean isMotionEvent) {
		Date date = new Date(millis);
		// Lowercased after formatting, so 3:07:09 PM is shown as 3:07:09 pm.
		timeText.setText(timeFormat.format(date).toLowerCase());
		dateText.setText(TimeFormatter.formatWithToday(millis));
		icon.setVisibility(isMotionEvent ? View.VISIBLE : View.INVISIBLE);
		// Remembered so later color switches keep the icon in step with this timestamp.
		iconVisible = isMotionEvent;
	}
	
	/**
	 * Only the stored normal colors change; the labels are repainted on the next useNormalColors,
	 * and the alt colors stay white.
	 */
	public void setTextColor(int color) {
		this.normalTextColor = color;
		this.normalSubtextColor = color;
	}
}
