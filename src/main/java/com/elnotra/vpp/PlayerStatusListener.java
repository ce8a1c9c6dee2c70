package com.elnotra.vpp;

import com.elnotra.module.vpm.utils.VideoPlayerInterfaces;

import java.util.EnumMap;

// Status listener routing status changes of the video player to the page
// and reporting them as lowercase status names
public class PlayerStatusListener implements VideoPlayerInterfaces.StatusListener {
    private JsEventSender eventListener;
    private CameraVideoFragment page;

    private EnumMap<VideoPlayerInterfaces.StatusCode, String> statusNames =
            new EnumMap<>(VideoPlayerInterfaces.StatusCode.class);

    PlayerStatusListener(JsEventSender eventListener, CameraVideoFragment page) {
        this.eventListener = eventListener;
        this.page = page;
        this.statusNames.put(VideoPlayerInterfaces.StatusCode.PREPARED, "prepared");
        this.statusNames.put(VideoPlayerInterfaces.StatusCode.CONNECTING, "connecting");
        this.statusNames.put(VideoPlayerInterfaces.StatusCode.CONNECTED, "connected");
        this.statusNames.put(VideoPlayerInterfaces.StatusCode.BUFFERING, "buffering");
        this.statusNames.put(VideoPlayerInterfaces.StatusCode.PLAYING, "playing");
        this.statusNames.put(VideoPlayerInterfaces.StatusCode.RECONNECTING, "reconnecting");
    }

    @Override
    public void onStatusChange(VideoPlayerInterfaces.StatusCode statusCode) {
        switch (statusCode) {
            // the video player is now prepared and we can attach listeners
            case PREPARED:
                page.attachPlayerListeners();
                break;
            // the video player has started playing
            case PLAYING:
                page.startPlaying();
                break;
            // the video player is reconnecting
            case RECONNECTING:
                page.retry();
                break;
        }
        String statusName = statusNames.containsKey(statusCode) ? statusNames.get(statusCode) : "unknown";
        eventListener.sendAnalyticsEvent("status", statusName);
    }
}
