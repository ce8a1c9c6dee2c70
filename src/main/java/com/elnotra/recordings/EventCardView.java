package com.elnotra.recordings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Event cards represent an event in the carousel. They can either be
 * EventCards (representing the bitmap and play actions the user can take)
 * or placeholder cards (i.e. the "No events" card)
 */
public class EventCardView extends FrameLayout {
    /**
     * The width/height of the event thumbnail image. This controls the physical size of
     * each event card within the carousel.
     */
    public static int thumbnailWidth = 0;
    /**
     * All of these stay 0 until initDimensions runs, and the constructor reads them, so
     * initDimensions must be called first.
     */
    public static int thumbnailHeight = 0;
    public static int strokeWidth = 0;
    public static int totalWidth = 0;
    public static int inset = 0;
    public static int sideMargin = 0;
    private static int stripHeight = 0;

    private ItemType type;
    private RecordingEvent event;
    private TextView dateRangeText;
    private TextView noEventsText;
    private TextView timeLabel;
    private ImageView thumbnailView;
    private View gradientView;
    private LinearLayout emptyPanel;
    private ImageView emptyIcon;
    private View highlightView;
    private ProgressBarView progressBar;
    private int eventIndex = -1;

    public static void initDimensions(Context context) {
        float density = context.getApplicationContext().getResources().getDisplayMetrics().density;

        final float tnHeight = 75 * density; // thumbnail height is not configurable
        // With density 2: height 150, width 266.67 (rounds to 267), stroke 4, inset 14, sideMargin
        // 16, totalWidth 281.
        final float tnWidth = 16 * tnHeight / 9; // width is 16:9 thumbnail ratio
        final float stroke = 2 * density; // stroke thickness
        final float inset = 7 * density; // amount of space around the image and strip

        EventCardView.thumbnailWidth = Math.round(tnWidth);
        EventCardView.thumbnailHeight = Math.round(tnHeight);
        EventCardView.strokeWidth = Math.round(stroke);
        EventCardView.stripHeight = Math.round(50 * density);
        EventCardView.sideMargin = Math.round(inset + (stroke / 2));
        EventCardView.inset = Math.round(inset);
        // The horizontal pitch of one card: the thumbnail plus one inset.
        EventCardView.totalWidth = Math.round(tnWidth + inset);
    }

    public static enum ItemType {
        MOTION_EVENT,
        PLACEHOLDER,
    }

    public EventCardView(Context context) {
        super(context);

        float density = context.getApplicationContext().getResources().getDisplayMetrics().density;
        LayoutParams params;

        // set up thumbnail imageView
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        thumbnailView = new ImageView(context);
        // Translucent black fills the frame until a bitmap arrives.
        thumbnailView.setBackgroundColor(Color.argb(0xb5, 000, 000, 000));
        params.leftMargin = sideMargin;
        params.rightMargin = sideMargin;
        this.addView(thumbnailView, params);

        // set up the gradient background for the bottom strip
        gradientView = new View(context);
        // Looked up by name, which requires ResourceHelper.init to have run. A missing name yields
        // 0.
        int gradientId = ResourceHelper.getResourceId("drawable", "ic_cvr_mev_gradient");
        gradientView.setBackground(
                this.getResources().getDrawable(gradientId, null));
        gradientView.setVisibility(View.INVISIBLE);
        params = new LayoutParams(thumbnailWidth, thumbnailHeight / 2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        this.addView(gradientView, params);

        // set up the strip at the bottom, containing the time label
        timeLabel = new TextView(context);
        timeLabel.setTextColor(Color.WHITE);
        timeLabel.setVisibility(View.INVISIBLE);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.topMargin = (int)(4 * density);
        params.leftMargin = (int)(9 * density) + sideMargin;
        this.addView(timeLabel, params);

        // empty type
        emptyPanel = new LinearLayout(context);
        emptyPanel.setOrientation(LinearLayout.VERTICAL);
        emptyPanel.setVisibility(View.INVISIBLE);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        this.addView(emptyPanel, params);

        // set up the clock icon
        emptyIcon = new ImageView(context);
        emptyIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        final int iconSize = (int)(26 * density);
        Drawable iconDrawable = android.support.graphics.drawable.VectorDrawableCompat.create(getResources(),
                ResourceHelper.getResourceId("drawable", "ic_icon_any_time"), null);
        iconDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(iconDrawable);
        int iconDark = Color.rgb(0xc7, 0xcd, 0xd2);
        android.support.v4.graphics.drawable.DrawableCompat.setTint(iconDrawable, iconDark);
        emptyIcon.setImageDrawable(iconDrawable);

        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        panelParams.gravity = Gravity.CENTER_HORIZONTAL;
        emptyPanel.addView(emptyIcon, panelParams);

        // set up the "No events" label
        noEventsText = new TextView(context);
        noEventsText.setTextColor(Color.rgb(0xdd, 0xe2, 0xe6));
        noEventsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        noEventsText.setText(TimeFormatter.localize("noEvents"));
        panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.CENTER_HORIZONTAL;
        emptyPanel.addView(noEventsText, panelParams);

        // set up the date range label
        dateRangeText = new TextView(context);
        dateRangeText.setTextColor(Color.rgb(0xdd, 0xe2, 0xe6));
        dateRangeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // Placeholder text, replaced with the event label in bind.
        dateRangeText.setText("Date range");
        panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.CENTER_HORIZONTAL;
        emptyPanel.addView(dateRangeText, panelParams);

        // set up the 'is current' indicator, hidden until an event is bound
        highlightView = new View(context);
        highlightView.setBackgroundColor(Color.argb(100, 255, 255, 255));
        highlightView.setVisibility(View.INVISIBLE);
        // A bar one stroke wide on the left edge, drawn for day starts.
        params = new LayoutParams(strokeWidth, stripHeight);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        this.addView(highlightView, params);

        // set up the progress bar
        progressBar = new ProgressBarView(context);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.leftMargin = sideMargin;
        params.rightMargin = sideMargin;
        // Added last, so the progress frame draws on top of the other children.
        this.addView(progressBar, params);
    }

    /**
     * Gets the playback timestamp associated with this card, or -1 if the event is a placeholder
     * or no event is bound.
     * @return the millisecond time of the current event
     */
    public long getEventTimeMillis() {
        // Example: progress 0.5 gives start + 22500 ms. getProgress turns a stored 1 into 0 as a
        // side effect.
        return ((type == ItemType.MOTION_EVENT) && (event != null)) ?
                event.getTimeInMillis() + (long)(45000f * event.getProgress()) : -1;
    }

    public void bind(RecordingEvent event, int eventIndex) {
        // disconnect the event thumbnail load callback
        if (this.event != null) {
            // Detaches the previous event's download, so it cannot paint its image into this
            // reused card.
            this.event.cancelLoad();
        }

        this.event = event;
        this.eventIndex = eventIndex;
        // A null event is typed MOTION_EVENT. The null checks below then show an empty card.
        this.type = (this.event != null) && (this.event.isPlaceholder()) ? ItemType.PLACEHOLDER : ItemType.MOTION_EVENT;

        // reset the card before showing the new event
        thumbnailView.setImageBitmap(null);
        timeLabel.setVisibility(View.INVISIBLE);
        gradientView.setVisibility(View.INVISIBLE);
        emptyPanel.setVisibility(View.INVISIBLE);
        highlightView.setVisibility(View.INVISIBLE);

        // Placeholders at list index 0 never show the indicator.
        if (((type == ItemType.PLACEHOLDER) && (eventIndex != 0)) ||
                ((type == ItemType.MOTION_EVENT) && (this.event != null) && (this.event.isSelected()))) {
            // placeholders other than the first one and selected events show the indicator
            highlightView.setVisibility(View.VISIBLE);
        }

        switch (type) {
            case PLACEHOLDER:
                emptyPanel.setVisibility(View.VISIBLE);
                // Safe from null here: PLACEHOLDER is assigned only when the event is non-null.
                dateRangeText.setText(this.event.getLabel());
                progressBar.setProgress(-1f);
                break;

            case MOTION_EVENT:
                if (this.event != null) {
                    // show the clock time of the event
                    timeLabel.setText(TimeFormatter.formatClock(this.event.getTimeInMillis()));

                    // progress indicates the video position (for updating the progress bar)
                    progressBar.setProgress(event.getRawProgress());

                    // load thumbnail (if not already loaded)
                    this.event.loadThumbnail(this);
                } else {
                    progressBar.setProgress(-1f);
                }
                break;
        }
    }

    public RecordingEvent getMotionEvent() {
        return event;
    }

    public ItemType getType() {
        return type;
    }

    public int getMotionEventIndex() {
        return eventIndex;
    }

    /**
     * Updates the card bitmap if the event is currently bound to the card.
     * Called when the bitmap download is complete for the given event.
     * @param bitmap the bitmap to set
     */
    public void setThumbnailBitmap(final Bitmap bitmap) {
        // callback is invoked in BoundedTaskRunner, not main thread. We need to make
        // the change in the main thread via a runnable.
        final RecordingEvent boundEvent = event;
        ((android.support.v4.app.FragmentActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A card rebound to another event meanwhile keeps that event's look.
                if (event != boundEvent) return;
                // The label and gradient appear even for a null bitmap from a failed download.
                thumbnailView.setImageBitmap(bitmap);
                timeLabel.setVisibility(View.VISIBLE);
                gradientView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Updates the progress bar of a bound motion event for the given playback time. Times
     * shortly before the start or after the end of the clip snap to its start or end while
     * the progress bar is highlighted.
     * @param time the time (in millis) of the played event
     */
    public void updateProgress(long time) {
        if ((type == ItemType.MOTION_EVENT) && (event != null)) {
            long start = event.getTimeInMillis();
            float progress;

            // Example: time = start + 9000 gives progress 0.2.
            if ((start <= time) && (time <= start + 45000)) {
                // event is currently playing
                progress = (float)(time - start) / 45000f;
            } else if (progressBar.isHighlighted()) {
                // The 15 s window on either side snaps to 0 or 1, but only while highlighted, that
                // is after the previous update landed mid-clip.
                if ((start - 15000 < time) && (time < start)) {
                    progress = 0f;
                } else if ((start + 45000 < time) &&
                        (time < start + 45000 + 15000)) {
                    progress = 1f;
                } else {
                    progress = -1f;
                }
            } else {
                progress = -1f;
            }
            // Snapping can turn 0 into a hidden bar, and anything above 0.98 into 1.
            progress = progressBar.snapProgress(progress);
            // A -1 is not stored, so the event keeps its last position.
            if (progress != -1f) {
                event.setProgress(progress);
            }
            progressBar.invalidate();
        }
    }

    public void ensureThumbnail() {
        // Reapplies a thumbnail that a preload stored after this card was bound.
        if ((event != null) && (thumbnailView.getDrawable() == null)) {
            Bitmap bitmap = event.getThumbnail();
            if (bitmap != null) {
                setThumbnailBitmap(bitmap);
            }
        }
    }
}
