package com.elnotra.vpp;

import com.elnotra.module.vpm.utils.VideoPlayerInterfaces;

import java.util.EnumMap;

/**
 * Error listener that retries playback on transient errors or
 * fails it on permanent ones, and reports every error to the event sender.
 */
public class ErrorHandler implements VideoPlayerInterfaces.ErrorListener {
    /*
    * Maps each error code to the label that is passed to the JsEventSender.
    * */

    private CameraVideoFragment fragment;
    private JsEventSender tracker;
    /**
     * Codes left out of this map are reported as "unknown".
     */
    private EnumMap<VideoPlayerInterfaces.ErrorCode, String> messages = new EnumMap<>(VideoPlayerInterfaces.ErrorCode.class);


    /**
     * @param errorSender     the event sender errors are reported to
     * @param parentFragment  the fragment whose playback is retried or failed
     */
    ErrorHandler(JsEventSender errorSender, CameraVideoFragment parentFragment) {
        fragment = parentFragment;
        tracker = errorSender;

        messages.put(VideoPlayerInterfaces.ErrorCode.CONNECTION_FAIL, "connection-fail");
        messages.put(VideoPlayerInterfaces.ErrorCode.ERROR_PLAYING, "error-playing");
        messages.put(VideoPlayerInterfaces.ErrorCode.USER_SESSION_TIMEOUT, "user-session-timeout");
        messages.put(VideoPlayerInterfaces.ErrorCode.INVALID_TOKEN, "invalid-token");
        messages.put(VideoPlayerInterfaces.ErrorCode.INVALID_URL, "invalid-url");
        messages.put(VideoPlayerInterfaces.ErrorCode.NO_INTERNET, "no-internet");
        messages.put(VideoPlayerInterfaces.ErrorCode.UNAUTHORIZED, "unauthorized");
        messages.put(VideoPlayerInterfaces.ErrorCode.UNSUPPORTED_FORMAT, "unsupported-format");
    }

    /**
     * @param error the code whose label will be reported as an error
     */
    @Override
    public void onError(VideoPlayerInterfaces.ErrorCode error) {
        // Transient codes call retry, which counts toward the fragment's retry limit. Permanent
        // codes call fail, which enters FAILED at once. Any code in neither group causes neither a
        // retry nor a failure, but it is still reported below.
        switch (error) {
            case CONNECTION_FAIL:
            case ERROR_PLAYING:
            case USER_SESSION_TIMEOUT:
                fragment.retry();
                break;
            case INVALID_TOKEN:
            case INVALID_URL:
            case NO_INTERNET:
            case UNAUTHORIZED:
            case UNSUPPORTED_FORMAT:
                // these errors skip the remaining retries
                fragment.fail();
                break;
        }

        // Reporting happens after the fragment has reacted, for every code.
        String errorString = messages.containsKey(error) ? messages.get(error) : "unknown";
        tracker.sendAnalyticsEvent("error", errorString);
    }
}
