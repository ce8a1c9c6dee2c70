package com.elnotra.recordings;

/**
 * Called by notifyListeners, after each page of events loads.
 */
interface TimelineListener {
    // invoked when the timeline has changed
    void onTimelineChanged(EventTimeline timeline);
}
