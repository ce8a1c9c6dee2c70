package com.elnotra.recordings;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the collection of motion events currently loaded and is responsible for inserting "filler"
 * placeholder items between noncontiguous events to label chunks of time with no motion events
 * in them (eg. a vacation period.)
 */
public class EventTimeline {
    private ArrayList<TimelineListener> listeners = new ArrayList<>();
    private ArrayList<RecordingEvent> events = new ArrayList<>(); // events to display
    /**
     * The trailing placeholder appended after the loop is not counted.
     */
    private int placeholderCount = 0; // the number of placeholders inserted by rebuildDays

    /**
     * Adds empty placeholder events to represent empty periods where no motion events occurred,
     * and repositions them in time to align with the start of a day. The assumption is that the
     * timeline is already sorted in chronological order so that the oldest event is first
     * in the list.
     */
    private void rebuildDays() {
        final long now = System.currentTimeMillis();
        final long retention = TimeFormatter.retentionPeriod;

        // used to split an event on day boundaries and generate placeholders between
        Calendar appTime = Calendar.getInstance();
        appTime.setTimeInMillis(now - retention);
        // The zone is set before reading fields, so the truncation below finds midnight in the
        // timeline's zone, not the device's.
        appTime.setTimeZone(TimeFormatter.getTimeZone());
        // Clears hours, minutes and seconds, but leaves the millisecond field as it was.
        appTime.set(
                appTime.get(Calendar.YEAR),
                appTime.get(Calendar.MONTH),
                appTime.get(Calendar.DATE), 0, 0, 0);
        // twoMidnight always holds the start of the next day not yet covered by an event or
        // placeholder.
        long twoMidnight = appTime.getTimeInMillis(), tmpMidnight; // oldest midnight in the retention period

        final long MILLISECONDS_IN_DAY = 1000L * 60 * 60 * 24;
        int divisionIndex = 0;
        // The count is taken before any insertions. Adding divisionIndex to i skips the
        // placeholders inserted so far, so each original event is visited once.
        int count = getCount();

        for (int i = 0; i < count; i++) {
            long dateMillis = events.get(i + divisionIndex).getTimeInMillis();

            // The first event in the current day marks that day start (except at list index 0) and
            // advances one day. Later events of the same day are earlier than twoMidnight, match
            // neither branch and are left unchanged.
            if ((twoMidnight <= dateMillis) && (dateMillis < (twoMidnight + MILLISECONDS_IN_DAY))) {
                events.get(i + divisionIndex).setSelected((i == 0) ? false : true);
                twoMidnight += MILLISECONDS_IN_DAY;
            } else if ((twoMidnight + MILLISECONDS_IN_DAY) <= dateMillis) {
                events.get(i + divisionIndex).setSelected(true); // new day or at start of list

                // number of days passed since two midnight, rounded up
                tmpMidnight = twoMidnight + MILLISECONDS_IN_DAY;
                // Example: twoMidnight is day D and the event falls at D+3 days 05:00. Then
                // (D+3d5h - (D+1d)) / 1d = 2.2, which rounds up to 3. The label spans D..D+2, and
                // twoMidnight moves to D+4.
                int dayCount = (int) Math.ceil((double) (dateMillis - tmpMidnight) / MILLISECONDS_IN_DAY);

                // date range label for the placeholder
                String mergedLabel = TimeFormatter.formatRange(twoMidnight, (dayCount - 1) * MILLISECONDS_IN_DAY + twoMidnight);
                // The placeholder goes just before the event that ends the gap.
                events.add(divisionIndex + i, new RecordingEvent(mergedLabel, twoMidnight));
                divisionIndex++;

                // update the tracking midnight boundary
                twoMidnight += MILLISECONDS_IN_DAY * (dayCount + 1);
            }
        }
        if (twoMidnight < now) {
            // fill the remaining time up to now with a placeholder
            long from = twoMidnight;
            // Example: now is 30 h past twoMidnight. ceil(1.25) - 1 = 1, so the range ends on the
            // day after twoMidnight, the day containing now.
            long to = ((int) Math.ceil((double) (now - twoMidnight) / MILLISECONDS_IN_DAY) - 1) * MILLISECONDS_IN_DAY + twoMidnight;
            String mergedLabel = TimeFormatter.formatRange(from, to);
            // Appended after every event, so the list ends with the current empty stretch.
            events.add(new RecordingEvent(mergedLabel, from));
        }

        this.placeholderCount = divisionIndex;
    }

    /**
     * Loads the timeline from the array of events in a JSON server response.
     * @param events the array of events to load
     * @throws JSONException if the events could not be read from the array
     */
    public void loadFromJson(JSONArray events) throws JSONException {
        // load in reverse array order
        for (int i = events.length() - 1; i >= 0; i--) {
            // Each page is appended after the existing events in reversed order, so a newest-first
            // array ends up oldest first, as rebuildDays expects.
            JSONObject eventJson = events.getJSONObject(i);

            // A missing key throws JSONException, leaving the earlier events of this page already
            // added.
            String startTimeStr = eventJson.getString("date");
            int eventId = eventJson.getInt("id");
            String imageUrl = eventJson.getString("imageUrl");

            RecordingEvent event = new RecordingEvent(startTimeStr, eventId, imageUrl);
            this.events.add(event);
        }
        // No placeholders are built here. That only happens in copyFrom.
        notifyListeners();
    }

    /**
     * Finds an event by timestamp.
     * @param time the time to find events by
     * @return the event ID, or -1 if no event exists at the specified time
     */
    public int findEventIdAt(long time) {
        for (RecordingEvent event : events) {
            // 45000 ms is the clip length also used by EventCardView. The method returns the event
            // ID, not the list position.
            if ((event.getTimeInMillis() <= time) && (time <= event.getTimeInMillis() + 45000)) {
                return event.getEventId();
            } else if (time < event.getTimeInMillis())
                break; // events are in time order, so no later event can match
        }
        return -1;
    }

    /**
     * Gets the collection of events
     * @return the event collection
     */
    public ArrayList<RecordingEvent> getEvents() {
        return this.events;
    }

    /**
     * Gets an event specified by its index.
     * @param index - the event index
     * @return a RecordingEvent at the specified index, or null if index is out of range
     */
    public RecordingEvent getEvent(int index) {
        return ((index < 0) || (index >= events.size())) ? null : events.get(index);
    }

    /**
     * Gets the number of events to show in the carousel. This may be larger than the total number
     * of motion events due to placeholders inserted for periods with no events.
     * @return the number of events (placeholders and motion events)
     */
    public int getCount() {
        return events.size();
    }

    /**
     * Overwrites the collection of events to hold using the events from another event timeline.
     * @param rhs the timeline to copy the events from
     */
    public void copyFrom(EventTimeline rhs) {
        // Shallow copy. rhs's list is left alone, but its RecordingEvent objects are shared, and
        // rebuildDays changes their selected flags.
        this.events = new ArrayList<>(rhs.getEvents());

        rebuildDays();
    }

    /**
     * Registers a new listener with the timeline.
     * @param listener the listener to notify when the timeline is changed
     */
    public void addListener(TimelineListener listener) {
        // Registering the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Notifies all listeners that the timeline was updated. This is invoked after inserting a new
     * page of motion events.
     */
    public void notifyListeners() {
        // Listeners are iterated directly, so registering from inside a callback throws
        // ConcurrentModificationException.
        for (TimelineListener listener : this.listeners) {
            listener.onTimelineChanged(this);
        }
    }
}
