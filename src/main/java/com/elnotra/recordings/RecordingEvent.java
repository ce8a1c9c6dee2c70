package com.elnotra.recordings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * A recording event - either a real motion event, or a placeholder event representing a
 * chunk of time with no events.
 */
public class RecordingEvent {
    private Calendar time = null;
    private boolean placeholder = false;
    private String label = "";
    private int eventId;
    private String imageUrl;
    private boolean selected = false;
    private Bitmap thumbnail = null;
    /**
     * -1 means no progress has been set. getProgress reports it as 0, and getRawProgress returns
     * it unchanged.
     */
    private float progress = -1f;
    private ThumbnailLoadTask loadTask;

    private static Random random = new Random();
    /**
     * One runner is shared by all events, so thumbnail downloads for every event share its eight
     * threads and run newest first.
     */
    private static BoundedTaskRunner taskRunner = new BoundedTaskRunner();
    /**
     * Static, so one listener gets the completions of every preload that has no target card.
     */
    private static ImageLoadListener listener;

    /**
     * Creates a new motion event specified by its start time, ID, and image URL.
     * @param time the start time of the event, in ISO 8601 format
     * @param eventId the ID of the event
     * @param imageUrl the URL of the event thumbnail image
     */
    RecordingEvent(String time, int eventId, String imageUrl) {
        // The start time goes through parseIsoDate, so it must have the fixed-length shape that
        // method expects.
        this.time = IsoDateUtil.parseIsoDate(time);
        this.eventId = eventId;
        this.imageUrl = imageUrl;
    }

    /**
     * Creates an empty event placeholder. This is displayed in the video carousel
     * to represent a period with no motion events.
     * @param label the date label to display on the placeholder
     * @param startTime the start time of the empty period
     */
    RecordingEvent(String label, long startTime) {
        this.placeholder = true;
        this.time = GregorianCalendar.getInstance();
        this.time.setTimeInMillis(startTime);
        this.label = label;
    }

    /**
     * Sets the video playback progress for this event.
     *
     * @param progress the playback progress within the event video
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Gets the video scrubber position within the event video, or 0 if no progress has been set.
     * A progress of 1 (end of the clip) is reset to 0.
     * @return the scrubber progress within the event video, in the range 0..1
     */
    public float getProgress() {
        if (progress != -1f) {
            // Reading an end-of-clip progress consumes it. The field itself becomes 0, so
            // getRawProgress also returns 0 afterwards.
            if (progress == 1f) {
                progress = 0f;
            }
            return progress;
        } else {
            return 0f;
        }
    }

    /**
     * Gets the progress value as set by setProgress, else returns -1 if no progress has been set.
     * @return the raw progress value
     */
    public float getRawProgress() {
        return this.progress;
    }

    /**
     * Registers a listener for "Load Finished" events. The listener is notified whenever
     * a thumbnail that was loaded without a target view finishes downloading.
     * @param listener an ImageLoadListener to receive thumbnail load events
     */
    public static void setListener(ImageLoadListener listener) {
        RecordingEvent.listener = listener;
    }

    /**
     * Returns the time of the event in POSIX Epoch milliseconds.
     * @return the event time in milliseconds
     */
    public long getTimeInMillis() {
        return time.getTimeInMillis();
    }

    /**
     * Gets the event ID.
     * @return the event ID
     */
    public int getEventId() {
        return this.eventId;
    }

    /**
     * Sets the selected flag.
     * @param value true to mark the event as selected
     */
    public void setSelected(boolean value) {
        this.selected = value;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean hasThumbnail() {
        return this.thumbnail != null;
    }

    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    /**
     * Initiates the thumbnail download if it is not already available. The given EventCardView
     * gets the image data when it finishes downloading, or immediately if it is already loaded.
     * @param eventView the UI that will receive the thumbnail
     */
    public void loadThumbnail(EventCardView eventView) {
        if (!placeholder) { // placeholders have no image
            if (this.thumbnail == null) {
                // Each call replaces loadTask. An earlier task still downloads, but cancelLoad can
                // only detach the latest one.
                loadTask = new ThumbnailLoadTask(this.imageUrl, eventView);
                taskRunner.enqueue(loadTask);
            } else {
                eventView.setThumbnailBitmap(this.thumbnail);
            }
        }
    }

    /**
     * Disassociates the event from the EventCardView that originally requested its thumbnail.
     * This is invoked whenever another event is bound to the card view.
     */
    public void cancelLoad() {
        if (loadTask != null)
            loadTask.cancel();
    }

    /**
     * Initiates the thumbnail download for this event if it is not already available.
     * Afterwards, when the user swipes to this event, the thumbnail will be available for
     * immediate display.
     */
    public void preloadThumbnail() {
        if (!placeholder && (this.thumbnail == null)) {
            // A null target sends completion to the static listener instead of a card.
            loadTask = new ThumbnailLoadTask(this.imageUrl, null);
            taskRunner.enqueue(loadTask);
        }
    }

    /**
     * Gets whether this event is a placeholder or a real motion event.
     * @return true if this is a placeholder event, false otherwise
     */
    public boolean isPlaceholder() {
        return placeholder;
    }

    /**
     * If a placeholder event, gets the date range that this event represents.
     * @return the label (date range string)
     */
    public String getLabel() {
        return label;
    }

    /**
     * Determines whether this event represents the same event as another.
     * @param rhs the other event to compare this one against
     * @return true if rhs is not null and is the same event as this, else false
     */
    public boolean isSameEvent(RecordingEvent rhs) {
        // Identity is the start time alone. Event IDs are not compared, so any two items starting
        // in the same millisecond match.
        return (rhs != null) && (getTimeInMillis() == rhs.getTimeInMillis());
    }

    /** Fetches event thumbnail from the cloud and assigns it to the RecordingEvent */
    private class ThumbnailLoadTask implements Runnable {
        private String url;
        private EventCardView target;

        /**
         * Initializes a new task to fetch the specified URL. The task may become disassociated from
         * the EventCardView if the card is re-bound to another event. In this case,
         * the bitmap is still downloaded, but the thumbnailView is not updated.
         * @param url the url of the event image
         * @param target the EventCardView that becomes bound to the event
         */
        ThumbnailLoadTask(String url, EventCardView target) {
            this.target = target;
            this.url = url;
        }

        @Override
        public void run() {
            Bitmap result = null;
            try (InputStream inputStream = new URL(url).openStream()) {
                result = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                // On failure the result stays null, so thumbnail stays null and a later load or
                // preload retries the download.
                e.printStackTrace();
            }
            // Stored before notifying, so the card or listener already sees the new thumbnail
            // through getThumbnail.
            RecordingEvent.this.thumbnail = result;

            // target is read once after the download, so a cancel that happened meanwhile routes the
            // result to the listener.
            EventCardView card = target;
            if (card == null) {
                // notify listener to update visible carousel views
                RecordingEvent.listener.onLoadFinished();
            } else {
                // EventCardView is still bound
                card.setThumbnailBitmap(result);
            }
        }

        public void cancel() {
            // Later completion goes to the listener path instead of this card.
            target = null;
        }
    }
}
