package com.elnotra.vpp;

/**
 * Sends the pager's events back to JS; implemented by the plugin that creates the overlay.
 */
public interface JsEventSender {
    void sendCustomEvent(String eventName, String cameraId);

    void sendAnalyticsEvent(String type, String label);

    void sendGoToTimelineEvent();
}
