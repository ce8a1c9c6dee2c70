/*
 * Draws one segment of a timeline: six vertical ticks spaced evenly across the given width, the
 * first one taller, and a clock label for the segment's timestamp pinned bottom-left. Colours come
 * from a map keyed by composed strings, picked by the portrait flag that setStyle sets. setRange
 * narrows which ticks onDraw paints and reshapes the label container so the text is clipped to the
 * visible span.
 */
package com.elnotra.recordings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TimeMarkerView extends FrameLayout {
    private float density;
    private Paint paint;
    private FrameLayout labelContainer;

    private TextView label;

    private long timestamp;
    private boolean portrait = true;

    private HashMap<String, Integer> colors = new HashMap<String, Integer>();

    private ArrayList<TimeTick> ticks = new ArrayList<TimeTick>();

    public TimeMarkerView(Context context, long timestamp, int width) {
        super(context);
        this.timestamp = timestamp;

        density = getResources().getDisplayMetrics().density;
        // labelOffset is initialised to 5 at its declaration, which runs before this body, so here
        // it becomes pixels, truncated to int; density 2.75 gives 13.
        labelOffset *= density;

        paint = new Paint();
        paint.setStrokeWidth(density);

        colors.put("smallStrokePortrait", Color.rgb(199, 205, 210));
        colors.put("smallStrokeLandscape", Color.rgb(106, 106, 112));
        colors.put("bigStrokePortrait", Color.rgb(177, 185, 191));
        colors.put("bigStrokeLandscape", Color.rgb(155, 164, 170));
        colors.put("labelPortrait", Color.rgb(155, 164, 170));
        colors.put("labelLandscape", Color.rgb(230, 234, 237));

        setWillNotDraw(false);

        for (int i = 0; i < 6; i++) {
            float tall = .4f;
            if (i == 0) tall = .75f;

            // Tick i sits at density + i*width/6 and is 20*density*tall high; for width 600 and
            // density 2 the x values are 2, 102 … 502, and the first tick is 30 px tall, the rest
            // 16.
            addTick(context, tall, (int) (1 * density + i * width / 6f));
        }

        addLabel(context, TimeFormatter.formatClock(timestamp));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int margin = (int) getResources().getDisplayMetrics().density;

        int s = ticks.size();
        for (int i = 0; i < s; i++) {
            TimeTick tick = ticks.get(i);
            // Only ticks strictly inside the range are drawn: with width 600, startFraction .5 and
            // endFraction 1 the bounds are 300 and 600, so of ticks at 2 … 502 only 302, 402 and
            // 502 show.
            if ((int) (getWidth() * startFraction) < tick.getX() && tick.getX() < (int) (getWidth() * endFraction)) {
                // Index 0 is the tall tick and takes the big stroke colour; the composed key must
                // match the names put into the map in the constructor.
                paint.setColor(colors.get((i == 0 ? "big" : "small") + "Stroke" + (portrait ? "Portrait" : "Landscape")));
                canvas.drawLine(tick.getX(), 3 * margin, tick.getX(), tick.getHeight(), paint);
            }
        }
    }

    private void addTick(Context context, float tallFactor, int paddingLeft) {
        TimeTick t = new TimeTick(paddingLeft, (int) (20 * density * tallFactor));
        ticks.add(t);
    }

    private int labelOffset = 5;
    
    private void addLabel(Context context, String text) {
        int width = getWidth() - labelOffset;
        int height = (int) (12 * density);
        
        labelContainer = new FrameLayout(context);
        LayoutParams lp = new LayoutParams(width, height);
        lp.leftMargin = labelOffset;
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        
        addView(labelContainer, lp);
        
        label = new TextView(context);
        
        label.setText(text);
        label.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);

        label.setTextColor(colors.get("labelPortrait"));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        
        LayoutParams tvl = new LayoutParams(width, height);
        labelContainer.addView(label, tvl);
    }

    public void setTimestamp(long ts) {
        timestamp = ts;
        label.setText(TimeFormatter.formatClock(ts));
    }

    public long getTS() {
        return timestamp;
    }

    public void setStyle(boolean portrait) {
        this.portrait = portrait;
        // Only the label changes colour at once; ticks read the new flag on the next onDraw.
        label.setTextColor(colors.get("label" + (portrait ? "Portrait" : "Landscape")));
    }

    private float startFraction = 0f;
    private float endFraction = 1f;
    
    public void setRange(float startFraction, float endFraction) {
        this.startFraction = startFraction;
        this.endFraction = endFraction;

        int leftMargin = (int) (getWidth() * startFraction);
        // The container's left edge follows the start of the range but never lies left of
        // labelOffset.
        if (leftMargin < labelOffset) leftMargin = labelOffset;

        LayoutParams clp = (LayoutParams) labelContainer.getLayoutParams();
        clp.width = (endFraction == 0) ? 0 : (int) (getWidth() * endFraction - labelOffset);
        if (clp.width < 0) clp.width = 0;
        clp.leftMargin = leftMargin;
        labelContainer.setLayoutParams(clp);
        
        LayoutParams blp = (LayoutParams) label.getLayoutParams();
        // This negative margin cancels the container's shift, so the text stays labelOffset from
        // the view's left edge and only the part inside the container shows; width 600, offset 10
        // and start .25 give container margin 150 and label margin -140.
        blp.leftMargin = labelOffset - leftMargin;
        label.setLayoutParams(blp);
    }
}
