package com.elnotra.vpp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnotra.module.vpm.VideoPlayerModule;
import com.elnotra.module.vpm.utils.SnapshotConsumer;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * shows one camera: it hosts the shared VideoPlayerModule (from the VPM library)
 * while playing, and otherwise shows the thumbnail together with status overlays
 * (offline, rebooting, failed) and the timestamp.
 */
public class CameraVideoFragment extends android.support.v4.app.Fragment implements SnapshotConsumer {
    /**
     * Must be set before any fragment is created. updateTexts reads it during inflation, and a
     * null value throws a NullPointerException there, which is not caught.
     */
    public static JSONObject localeStrings;

    private static VideoPlayerInterfaces.SurfaceTouchListener touchListener;
    // shared by all fragments; initPlayer resets it instead of creating a new one
    private static ImageZoomMath zoomMath;
    /**
     * There is only one player module, shared by all fragments. A view can have only one parent,
     * so a fragment must leave LOADING or PLAYING through STOPPED before another fragment loads.
     */
    private static VideoPlayerModule playerModule;

    private ZoomableViewGroup thumbnailContainer;
    private LinearLayout spinner;
    private TextView retryText;
    private TextView retryButton;
    private TextView timestampText;
    private TextView rebootingText;
    private TextView timelineButton;
    private ImageView thumbnail;
    private TextView offlineText;
    private ImageView liveOverlay;
    private LinearLayout recordOverlay;
    private View gradient;
    private View rebootingOverlay;
    private ImageView offlineImage;
    private RelativeLayout infoContainer;

    public enum PlaybackState {
        STOPPED, LOADING, PLAYING, OFFLINE, REBOOTING, FAILED
    }

    /**
     * Set by readConfig and applied with transitionTo.
     */
    private PlaybackState pendingState; // the state to enter next, derived from the camera data
    private PlaybackState state = PlaybackState.STOPPED; // initially stopped & displaying a thumbnail

    private CameraVideoFragment snapshotTarget = null;

    private FrameLayout fragmentView;
    private ViewGroup playerContainer;
    private String loginName;
    private String username;
    private String password;
    private VideoPlayerInterfaces.ErrorListener errorListener;
    private VideoPlayerInterfaces.StatusListener statusListener;
    private String appKey;
    private JsEventSender analytics;
    private String streamUrl;
    private String cameraId;
    private Bitmap thumbnailBitmap;
    private boolean recording;
    private boolean hasThumbnail;
    private VideoViewPager pager;
    private FragmentActivity activity;
    private static Handler playerHandler;
    private boolean fullScreen;

    private int retryCount = 0;
    /**
     * retry fails only once retryCount goes above 5, so the sixth consecutive retry with no
     * PLAYING in between enters FAILED.
     */
    private final int maxRetries = 5;
    private final Handler handler = new Handler();

    public CameraVideoFragment() {
        // Starts in full-screen mode until collapse is called.
        fullScreen = true;
    }

    // creates, configures and inflates a fragment for one camera
    public static CameraVideoFragment create(FragmentActivity activity, JSONObject cameraData, VideoViewPager pager, String loginName, String appKey, JsEventSender eventSender) throws JSONException {
        // The order matters. setup must read the config before inflateViews, which ends with
        // transitionTo(pendingState). loadThumbnail posts the decode before applyThumbnail posts
        // its delayed display.
        CameraVideoFragment fragment = new CameraVideoFragment();
        fragment.setup(activity, cameraData, pager, loginName, appKey, eventSender);
        fragment.loadThumbnail(cameraData);
        fragment.inflateViews();

        return fragment;
    }

    // creates the shared player module only once; later calls reset the zoom
    // and create a new touch listener for the given pager
    public static void initPlayer(FragmentActivity activity, VideoViewPager pager) {
        // Must be called before any fragment loads. playerModule and playerHandler are null until
        // then.
        if (playerModule == null) {
            playerModule = (VideoPlayerModule) (activity.getLayoutInflater().inflate(ResourceHelper.getResourceId("layout", "video_player_module"), null));
            playerModule.setFragmentManager(activity.getSupportFragmentManager());
            playerHandler = new Handler();
        }

        if (zoomMath == null) {
            zoomMath = new ImageZoomMath();
        } else {
            zoomMath.resetZoom();
        }

        // A new touch listener replaces the old one for every fragment, because they all read this
        // static field when they use it.
        touchListener = new TouchGestureListener(activity.getApplicationContext(), zoomMath, pager);
    }

    /**
     * fills the fragment's configuration and its fields using previously gathered information
     * */
    private void setup(FragmentActivity activity, JSONObject cameraData, VideoViewPager pager, String loginName, String appKey, final JsEventSender analytics) throws JSONException {
        this.activity = activity;
        this.pager = pager;
        this.loginName = loginName;
        this.appKey = appKey;
        this.analytics = analytics;

        statusListener = new PlayerStatusListener(analytics, this);
        errorListener = new ErrorHandler(analytics, this);

        readConfig(cameraData);
    }

    // updates the internal state of the fragment (for use by both setup and updateConfig)
    private void readConfig(JSONObject cameraData) throws JSONException {
        // "url", "cameraID" and "camCredentials" are required and throw JSONException when
        // missing. The boolean flags default to false.
        streamUrl = cameraData.getString("url");
        cameraId = cameraData.getString("cameraID");
        recording = cameraData.has("isRecording") && cameraData.getBoolean("isRecording");
        // An empty "thumbnailImage" counts as having no thumbnail.
        hasThumbnail = cameraData.has("thumbnailImage") && cameraData.getString("thumbnailImage") != null && !cameraData.getString("thumbnailImage").isEmpty();

        // Cleared on every read, so credentials from an earlier config never carry over.
        username = "";
        password = "";

        boolean isOnline = cameraData.has("cameraOnline") && cameraData.getBoolean("cameraOnline");
        boolean isRebooting = cameraData.has("cameraRebooting") && cameraData.getBoolean("cameraRebooting");
        // These are computed from the state before this update.
        boolean previouslyFailed = state == PlaybackState.FAILED;
        boolean wasOfflineOrRebooting = state == PlaybackState.OFFLINE || state == PlaybackState.REBOOTING;

        // Rebooting takes priority over online or offline. An online camera returns to STOPPED
        // only if it was offline or rebooting, or if it failed and now has a URL. Otherwise it
        // keeps its state. For example, FAILED with an empty URL stays FAILED.
        if (isRebooting) {
            pendingState = PlaybackState.REBOOTING;
        } else if (isOnline) {
            if (wasOfflineOrRebooting || (previouslyFailed && streamUrl != null && !streamUrl.isEmpty())) {
                pendingState = PlaybackState.STOPPED; // back online or able to retry
            } else {
                pendingState = state;
            }
        } else {
            pendingState = PlaybackState.OFFLINE;
        }

        String separator = ":";
        // The string "null" means no credentials. The decoded text must split on ':' into exactly
        // two parts. For example, "a:b:c" gives three parts, so both values stay empty.
        String credentials = cameraData.getString("camCredentials");
        if (!credentials.equals("null")) {
            byte[] credentialData = Base64.decode(credentials, Base64.DEFAULT);
            String originalData = new String(credentialData);
            String[] splitCreds = originalData.split(separator);
            if (splitCreds.length == 2) {
                username = splitCreds[0];
                password = splitCreds[1];
            }
        }

    }

    private void loadThumbnail(final JSONObject cameraData) {
        // Decoding runs later on the handler's thread. When the image is "null", the previous
        // bitmap is kept.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String image = cameraData.getString("thumbnailImage");
                    if (!image.equals("null")) {
                        // strips the data URI prefix before decoding
                        String rawImage = image.substring(image.indexOf(",") + 1);
                        byte[] buffer = Base64.decode(rawImage.getBytes(), Base64.DEFAULT);
                        // This is null when the bytes aren't an image, which turns off zooming in
                        // applyThumbnail.
                        thumbnailBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * shows the decoded thumbnail shortly after the decoding was posted,
     * and allows zooming only when there is a bitmap.
     */
    private void applyThumbnail() {
        // The 100 ms delay lets the decode posted by loadThumbnail run first, because both go
        // through the same handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                thumbnail.setImageBitmap(thumbnailBitmap);
                thumbnailContainer.setCanZoom(thumbnailBitmap != null); // disables zooming when the bitmap is null
            }
        }, 100);
    }

    /**
     * instantiates any internal views contained by the fragment
     * (the thumbnail, status overlays, texts and buttons)
     * */
    private void inflateViews() {
        fragmentView = (FrameLayout) activity.getLayoutInflater().inflate(ResourceHelper.getResourceId("layout", "video_fragment"), null);

        // The player is added straight into the fragment's root view.
        playerContainer = fragmentView;

        thumbnailContainer = (ZoomableViewGroup) fragmentView.findViewById(ResourceHelper.getResourceId("id", "thumbnailContainer"));
        thumbnailContainer.setPager(pager);
        thumbnailContainer.setBackgroundColor(Color.rgb(0, 0, 0));

        thumbnail = (ImageView) thumbnailContainer.findViewById(ResourceHelper.getResourceId("id", "thumbnail"));
        applyThumbnail();

        // now pick out the views we'll be manipulating
        gradient = fragmentView.findViewById(ResourceHelper.getResourceId("id", "videoPlayerGradient"));
        rebootingOverlay = fragmentView.findViewById(ResourceHelper.getResourceId("id", "rebootingOverlay"));
        retryText = (TextView) fragmentView.findViewById(ResourceHelper.getResourceId("id", "retryText"));
        retryButton = (TextView) fragmentView.findViewById(ResourceHelper.getResourceId("id", "retryButton"));
        timestampText = (TextView) fragmentView.findViewById(ResourceHelper.getResourceId("id", "timestampText"));
        rebootingText = (TextView) fragmentView.findViewById(ResourceHelper.getResourceId("id", "rebootingText"));
        timelineButton = (TextView) fragmentView.findViewById(ResourceHelper.getResourceId("id", "timelineButton"));
        offlineText = (TextView) fragmentView.findViewById(ResourceHelper.getResourceId("id", "offlineText"));
        offlineImage = (ImageView) fragmentView.findViewById(ResourceHelper.getResourceId("id", "offlineImage"));
        liveOverlay = (ImageView) fragmentView.findViewById(ResourceHelper.getResourceId("id", "overlayLive"));
        spinner = (LinearLayout) fragmentView.findViewById(ResourceHelper.getResourceId("id", "spinner"));
        recordOverlay = (LinearLayout) fragmentView.findViewById(ResourceHelper.getResourceId("id", "overlayRecord"));
        infoContainer = (RelativeLayout) fragmentView.findViewById(ResourceHelper.getResourceId("id", "VPPInfoContainer"));

        // resets the retry count, stops and starts loading again after a second
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryCount = 0;
                stopPlaying();
                startLoadingDelayed(1000);
            }
        });

        // asks the event sender to show this camera's timeline
        timelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.sendGoToTimelineEvent();
            }
        });

        updateTexts();
        // The first transition runs from STOPPED to the state read from the config.
        transitionTo(pendingState);
    }

    /**
     * changes the fragment's current displaying state, such as "playing" or "stopped"
     * it also starts and stops the VPM instance as needed. */
    private void transitionTo(PlaybackState nextState) {
        // The cases check the previous state, because `state` is assigned only after the switch.
        switch (nextState) { // what we do when we arrive to a certain state
            case STOPPED:
                // Coming from any state other than LOADING or PLAYING, no player is attached, so
                // there is nothing to stop.
                if (state != PlaybackState.LOADING && state != PlaybackState.PLAYING) {
                    break;
                }
                if (state == PlaybackState.PLAYING) {
                    // Cancels the snapshot polling. This clears every callback on the shared
                    // playerHandler, not only this fragment's.
                    playerHandler.removeCallbacksAndMessages(null);
                    playerModule.setVisibility(View.INVISIBLE);
                }
                // keeps the stream's zoom for the thumbnail
                thumbnailContainer.setZoomInfo(((TouchGestureListener) touchListener).saveZoomState());
                // Detaching frees the shared module so another fragment can add it.
                playerContainer.removeView(playerModule);
                playerModule.stopLiveVideo();
                break;
            case PLAYING:
                // Only the step from LOADING acts, so a repeated startPlaying never posts a second
                // polling loop.
                if (state == PlaybackState.LOADING) {
                    playerModule.setVisibility(View.VISIBLE);
                    retryCount = 0; // playback works, so retries start over
                    analytics.sendCustomEvent("vpStreamPlaying", cameraId);
                    // carries the thumbnail's zoom over to the stream
                    ((TouchGestureListener) touchListener).restoreZoomState(thumbnailContainer.getZoomInfo());

                    // The first snapshot comes after 1 s, and pollSnapshot repeats every 10 s
                    // after that.
                    playerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pollSnapshot();
                        }
                    }, 1000);
                }
                break;
            case LOADING:
                if (streamUrl == null || streamUrl.isEmpty()) {
                    transitionTo(PlaybackState.FAILED);
                    // The nested call has already set state and visibility, so the rest of this
                    // method is skipped.
                    return;
                }

                // Only STOPPED attaches and starts the player. From any other state, only the
                // state and views change.
                if (state == PlaybackState.STOPPED) {
                    playerContainer.addView(playerModule);
                    playerModule.playLiveVideo(appKey, streamUrl, loginName, username, password, errorListener, statusListener);
                    // The player stays hidden behind the thumbnail until it reaches PLAYING.
                    playerModule.setVisibility(View.INVISIBLE);
                }
                break;
            case OFFLINE:
            case REBOOTING:
                if (state == PlaybackState.LOADING || state == PlaybackState.PLAYING) {
                    // The nested STOPPED transition releases the player. The target state then
                    // overwrites STOPPED below.
                    stopPlaying();
                }
                break;
            case FAILED:
                if (state == PlaybackState.LOADING || state == PlaybackState.PLAYING) {
                    stopPlaying();
                }
                // Reported every time FAILED is entered, including for an empty URL.
                analytics.sendCustomEvent("vpStreamFailed", cameraId);
                break;
        }

        state = nextState;
        updateVisibility();
    }

    /**
     * update's the various views' visibility, depending on what state the fragment is in
     * (e.g. when the fragment is "playing," timestamps or the LIVE overlay should be visible;
     * but when it's "loading," we don't want to distract the user with those)
     * */
    private void updateVisibility() {
        // shows the live overlay and the timestamp (if present)
        // only when the player is playing
        int liveVisibility = (state == PlaybackState.PLAYING) ? View.VISIBLE : View.INVISIBLE;
        timestampText.setVisibility(liveVisibility);
        liveOverlay.setVisibility(liveVisibility);
        // The thumbnail is hidden only while the stream is playing.
        thumbnailContainer.setVisibility((state == PlaybackState.PLAYING) ? View.INVISIBLE : View.VISIBLE);

        // shows the offline text and image, but only when offline
        int offlineVisibility = state == PlaybackState.OFFLINE ? View.VISIBLE : View.INVISIBLE;
        offlineText.setVisibility(offlineVisibility);
        offlineImage.setVisibility(offlineVisibility);

        // shows the recording overlay when:
        // - the camera is recording continuously
        // and
        // - the camera isn't offline
        // and
        // - either there was a thumbnail, or playback is active
        int recordVisibility = View.INVISIBLE;
        // REBOOTING counts as offline here, but not for the offline text above.
        boolean isOffline = state == PlaybackState.OFFLINE || state == PlaybackState.REBOOTING;
        if (recording && !isOffline && (state == PlaybackState.PLAYING || hasThumbnail)) {
            recordVisibility = View.VISIBLE;
        }
        recordOverlay.setVisibility(recordVisibility);
        timelineButton.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);

        // shows the rebooting overlay for cameras which are currently
        // rebooting
        int rebootOverlayVisibility = View.INVISIBLE;
        if (state == PlaybackState.REBOOTING)
            rebootOverlayVisibility = View.VISIBLE;

        if (rebootOverlayVisibility == View.VISIBLE) {
            rebootingOverlay.setVisibility(View.VISIBLE);
            rebootingText.setVisibility(View.VISIBLE);
        } else {
            rebootingOverlay.setVisibility(View.INVISIBLE);
            rebootingText.setVisibility(View.INVISIBLE);
        }

        // shows the retry text and button for cameras which have failed
        int failedVisibility = View.INVISIBLE;
        if (state == PlaybackState.FAILED)
            failedVisibility = View.VISIBLE;

        retryText.setVisibility(failedVisibility);
        retryButton.setVisibility(failedVisibility);

        // shows the loading spinner when needed
        int spinnerVisibility = View.VISIBLE;
        boolean isPlaying = state == PlaybackState.PLAYING;
        boolean isOfflineState = state == PlaybackState.OFFLINE;
        boolean isFailed = state == PlaybackState.FAILED;
        // The spinner stays visible in STOPPED, LOADING and REBOOTING.
        if (isPlaying || isOfflineState || isFailed) {
            spinnerVisibility = View.GONE;
        }
        spinner.setVisibility(spinnerVisibility);

        // keeps the rebooting overlay, its text and the spinner above the other views
        if (rebootOverlayVisibility == View.VISIBLE) {
            rebootingOverlay.bringToFront();
            rebootingText.bringToFront();
            spinner.bringToFront();
        }

        // The gradient only appears behind the live or record overlay.
        if (liveOverlay.getVisibility() != View.VISIBLE && recordOverlay.getVisibility() != View.VISIBLE) {
            gradient.setVisibility(View.INVISIBLE);
        } else {
            gradient.setVisibility(View.VISIBLE);
            gradient.bringToFront();
            infoContainer.bringToFront();
            timelineButton.bringToFront();
        }

        // adjusts the various containers depending on what the player's full screen
        // state is set as
        FrameLayout.LayoutParams infoParams = (FrameLayout.LayoutParams) infoContainer.getLayoutParams();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gradient.getLayoutParams();

        // This block must stay after the visibility rules above, because full screen overrides the
        // timeline and timestamp visibility set there.
        if (fullScreen) {
            infoParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            infoParams.width = FrameLayout.LayoutParams.MATCH_PARENT;

            // moves the gradient to the bottom and flips it upside down
            params.gravity = Gravity.BOTTOM;
            gradient.setRotation(180);

            // the timeline button and the timestamp are hidden in full screen
            timelineButton.setVisibility(View.INVISIBLE);
            timestampText.setVisibility(View.INVISIBLE);
        } else {
            // a fixed-width info bar at the top
            infoParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // 175 dp of width. For example, density 2.0 gives 350 px.
            infoParams.width = (int) (175 * activity.getResources().getDisplayMetrics().density);

            params.gravity = Gravity.TOP;
            gradient.setRotation(0);
        }

        // now apply the changes we've done to the layout parameters
        // (since they need to be passed back in for the views to recognize them)
        infoContainer.setLayoutParams(infoParams);
        gradient.setLayoutParams(params);

        // in case we're changing languages dynamically,
        // make sure the texts are always up to date
        updateTexts();
    }

    /**
     * sets the labels from the localeStrings member
     * */
    private void updateTexts() {
        try {
            timelineButton.setText(localeStrings.getString("timelineButton"));
            offlineText.setText(localeStrings.getString("offline"));
            retryButton.setText(localeStrings.getString("retryButton"));
            retryText.setText(localeStrings.getString("retryLabel"));
            rebootingText.setText(recording ? localeStrings.getString("rebootingEnabled") : localeStrings.getString("rebootingDisabled"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void pollSnapshot() {
        playerModule.requestSnapshot();
        // Reschedules itself every 10 s until a STOPPED transition clears playerHandler.
        playerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pollSnapshot();
            }
        }, 10000);
    }

    /**
     * update's the fragment's configuration, including, eventually, the stream's url.
     *
     * @param newConfig       a JSON object with the desired properties
     * @param startOnRecovery whether the player should start playing
     *                        the stream (when coming out of the
     *                        offline, rebooting or failed state only)
     */

    public void updateConfig(JSONObject newConfig, boolean startOnRecovery) throws JSONException {
        loadThumbnail(newConfig);
        // A new image is shown once decoded; "null" keeps the one on screen.
        if (!newConfig.optString("thumbnailImage", "null").equals("null"))
            applyThumbnail();
        // Decides pendingState from the new data and the current state.
        readConfig(newConfig);

        // Recovery goes through STOPPED and then LOADING, because only LOADING from STOPPED starts
        // the stream. For example, OFFLINE becomes STOPPED with no player work, then LOADING
        // starts playback.
        if (startOnRecovery && (state == PlaybackState.OFFLINE || state == PlaybackState.REBOOTING || state == PlaybackState.FAILED)) {
            if (pendingState == PlaybackState.STOPPED) { // don't show failed when ready to retry
                transitionTo(pendingState);
                pendingState = PlaybackState.LOADING;
            }
        }
        // Without startOnRecovery, a recovered camera stays STOPPED and shows its thumbnail.
        transitionTo(pendingState);
    }

    public void startLoadingDelayed(long delay) {
        Runnable delayed = new Runnable() {
            @Override
            public void run() {
                startLoading();
            }
        };

        // Posted on this fragment's handler, so onDestroy cancels it if it is still pending.
        handler.postDelayed(delayed, delay);
    }

    public void startLoading() {
        // Ignored while offline or rebooting. Only updateConfig leaves those states.
        if (state != PlaybackState.OFFLINE && state != PlaybackState.REBOOTING) {
            transitionTo(PlaybackState.LOADING);
        }
    }

    public void startPlaying() {
        if (state != PlaybackState.OFFLINE && state != PlaybackState.REBOOTING) {
            transitionTo(PlaybackState.PLAYING);
        }
    }

    public void stopPlaying() {
        if (state != PlaybackState.OFFLINE && state != PlaybackState.REBOOTING) {
            transitionTo(PlaybackState.STOPPED);
        }
    }

    /**
     * tells the fragment to retry playback. this retry
     * is only effective if we've not yet reached our
     * retry limit.
     */
    public void retry() {
        // Each call counts, whether it came from a transient error or from fail.
        retryCount++;
        if (retryCount > maxRetries) {
            transitionTo(PlaybackState.FAILED);
        } else {
            stopPlaying();
            startLoading();
        }
    }

    /**
     * uses up all remaining retries, so that the
     * fragment enters the failed state.
     */
    public void fail() {
        // Sets the counter to the limit, so the increment in retry passes it and enters FAILED.
        retryCount = maxRetries;
        retry();
    }

    public void attachPlayerListeners() {
        // These hooks go onto the shared module, so the last fragment to call this receives the
        // snapshots.
        playerModule.setZoomMath(zoomMath);
        playerModule.setSurfaceTouchListener(touchListener);
        playerModule.setSnapshotConsumer(this);
    }

    /**
     * sets another fragment to receive any new snapshots
     * taken by this one (so it can show the same image
     * as its thumbnail).
     *
     * @param target a CameraVideoFragment instance
     */
    public void setSnapshotTarget(CameraVideoFragment target) {
        snapshotTarget = target;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setTimestamp(String formattedTime) {
        timestampText.setText(formattedTime);
    }

    public void expand() {
        fullScreen = true;
        updateVisibility();
    }

    public void collapse() {
        fullScreen = false;
        updateVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view built in create. The inflater is ignored, so fragments must be made
        // through create.
        return fragmentView;
    }

    @Override
    public View getView() {
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears only this fragment's handler. The shared playerHandler is not touched.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * used as a callback by the VPM library whenever a requested snapshot is ready;
     * shows it as this fragment's thumbnail and passes it on to the snapshot target.
     */
    @Override
    public void updateSnapshot(Bitmap newSnapshot) {
        // copies the snapshot before handing it over to the UI thread
        final Bitmap spawnedBitmap = newSnapshot.copy(newSnapshot.getConfig(), newSnapshot.isMutable());
        // View updates run in the UI thread runnable. This fragment and the target share the same
        // copied bitmap.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setThumbnail(spawnedBitmap);
                if (snapshotTarget != null)
                    snapshotTarget.setThumbnail(spawnedBitmap);
            }
        });
    }

    public void setThumbnail(Bitmap bitmap) {
        // Changes only the image. thumbnailBitmap and the zoom flag are left as they are.
        thumbnail.setImageBitmap(bitmap);
    }

}
