package com.elnotra.recordings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;

public class ProgressBarView extends FrameLayout {
    /**
     * Given in dp here. The constructor converts it to pixels and truncates to an int: density 1.5
     * gives 3.
     */
    private int strokeWidth = 2;
    private static final int ACCENT_COLOR = Color.rgb(43, 156, 216);
    private Paint paint;
    private float progress = -1f;
    private boolean highlighted = false;

    public ProgressBarView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default, and this view draws itself.
        setWillNotDraw(false);

        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth *= density;

        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // The frame is drawn thicker and brighter only while highlighted with progress. Integer
        // math: a stroke of 6 gives 4.
        float sw = (progress != -1f && highlighted) ? strokeWidth : strokeWidth * 3 / 4;
        paint.setAlpha(((progress != -1) && highlighted) ? 200 : 100);
        paint.setStrokeWidth(sw);
        // Inset by half the stroke, so the whole stroke stays inside the view bounds.
        canvas.drawRect(sw/2, sw/2, getWidth() - sw / 2, getHeight() - sw / 2, paint);

        // draw the track
        if (progress != -1f) {
            paint.setAlpha(100);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(strokeWidth, getHeight() - strokeWidth * 2,
                    getWidth() - strokeWidth, getHeight() - strokeWidth, paint);

            paint.setColor(ACCENT_COLOR);
            paint.setAlpha(255);
            // The accent fill spans the full height of the track band and runs from the left edge
            // to width * progress.
            canvas.drawRect(0, getHeight() - strokeWidth * 2,
                    getWidth() * progress, getHeight(), paint);
        }
    }
    public void setProgress(float value) {
        this.progress = value;
        invalidate();
    }

    /**
     * Takes the specified value and returns the next seek value. To prevent accidentally
     * skipping forwards/backwards to another event, we define a 'snapping' region where
     * the event's end segment, or start segment will snap 'into' the event.
     * @param value the desired progress of the event, or -1 if not over this event
     * @return the snapped progress value
     */
    public float snapProgress(float value) {
        // Snapping to either end, or -1, clears highlighted. That turns off the lead-in and
        // lead-out window in EventCardView.updateProgress.
        highlighted = false;
        if (value == -1f) {
            return -1f;
        } else if (value > 0.98) {
            // snap to end of given event
            progress = 1f;
            return 1f;
        } else if (value == 0) {
            // snap to start of given event
            progress = -1f;
            return 0f;
        }
        highlighted = true;
        progress = value;
        return value;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
