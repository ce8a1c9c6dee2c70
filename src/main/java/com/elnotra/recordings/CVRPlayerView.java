/*
 * Hosts a Cordova-driven video player as a native overlay on the activity's content view,
 * combining an HLS player, a timeline fragment, a motion-event carousel and overlay controls.
 * initialize() inflates the layout, wires listeners and lays views out for the current
 * orientation, so setHeaderColors() and a callback context are needed first. Orientation changes
 * resize the root between a dp rectangle (portrait) and full screen (landscape), and
 * setControlsVisible/setViewMode fade the matching controls. A self-reposting one-second
 * AutoHideTask counts down to hide the controls. Outgoing events (time updates, jumps, analytics,
 * navigation) go to JavaScript as JSON through one static, kept-open callback.
 */
package com.elnotra.recordings;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import jp.satorufujiwara.player.VideoTextureView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVRPlayerView {

    public enum ViewMode {
        TIMELINE, CLIPVIEW
    }

    private FrameLayout rootLayout;
    private android.support.v4.app.FragmentActivity activity;
    private CVRPlugin cvrPlugin;
    /**
     * Static, so every instance and the static trackAnalytics/sendPluginResult share the most
     * recent context from initialize() or setCallbackContext().
     */
    private static CallbackContext callbackContext;

    private FrameLayout videoContainer;
    private FrameLayout topOverlaysContainer;
    private VideoTextureView videoTextureView;
    private jp.satorufujiwara.player.VideoTexturePresenter player;
    private EventTimeline motionEventList;

    private TimelineFragment clipFragment;

    private MotionEventCarouselView carouselView;
    private UpDownButtonView upDownButton;
    private Handler handler;
    private boolean destroyed = false;
    /**
     * Counted in ticks of the one-second AutoHideTask, so about five seconds.
     */
    private final int autoHideSeconds = 5;
    private final int unusedDelayMillis = 500;

    /**
     * Remaining AutoHideTask ticks before visible controls are hidden; reset to autoHideSeconds by
     * resetHideTimers().
     */
    private int hideCountdown;
    /**
     * Ticks counted while the controls are hidden; when it runs out the hide is re-applied and
     * both counters are reset.
     */
    private int pauseCountdown;
    private boolean controlsVisible = true;
    /**
     * Set while a fade runs and cleared by any animateView end action, so setControlsVisible can
     * cancel in-flight fades before starting new ones.
     */
    private boolean animating = false;
    private ViewMode viewMode;

    private CVRInfoView infoView;
    private TextView goLiveButton;
    private ImageView downloadButton;
    private RelativeLayout rangeSpinnerContainer;
    private Spinner rangeSpinner;
    private DatePickerFragment datePickerFragment;
    private DatePickerButton datePickerButton;
    private CVROverlayControlsView overlayControls;
    private View gradientTop;
    private View gradientBottomTimeline;
    private View gradientBottomClip;

    /**
     * Horizontal space beside a 16:9 video in landscape, in pixels; both insets are 0 in portrait.
     */
    private int leftInset = 0;
    private int rightInset = 0;
    private boolean portrait = true;
    /**
     * The caller's portrait rectangle in dp, kept so enterPortrait() can restore it after
     * landscape.
     */
    private int portraitTop, portraitLeft, portraitWidth, portraitHeight;
    /**
     * Set when the player reports state 5, so the next play press resyncs the timeline first.
     */
    private boolean streamEnded = false;
    public boolean goLiveRequested = false;
    /**
     * Must be supplied by setHeaderColors() before initialize(), which reads the "headerText"
     * entry.
     */
    private Map<String, Integer> colors;
    /**
     * Height of the bottom control strip in pixels; layoutForOrientation() sets it to 52dp or 90dp
     * and the tap handler uses it to tell control taps from video taps.
     */
    private int controlsHeight;

    /*
    Creates the view and positions it according
    to the provided coordinates.
     */
    public void initialize(android.support.v4.app.FragmentActivity act,
                           int top, int left, int width, int height,
                           DatePickerFragment datePicker, CVRPlugin plugin, CallbackContext cbC) {

        // top, left, width and height are in dp and are converted with the display density when
        // the root is added and again in enterPortrait().
        activity = act;
        datePickerFragment = datePicker;
        cvrPlugin = plugin;
        callbackContext = cbC;
        portraitTop = top;
        portraitLeft = left;
        portraitWidth = width;
        portraitHeight = height;
        goLiveRequested = false;
        viewMode = ViewMode.TIMELINE;

        motionEventList = new EventTimeline();
        destroyed = false;

        // Must run before any ResourceHelper.getResourceId lookup below.
        ResourceHelper.init(activity);

        // create the root layout and its child views from
        // the XML layout file
        rootLayout = (FrameLayout) activity.getLayoutInflater()
                .inflate(ResourceHelper.getResourceId("layout", "cvr_video_player"), null);
        videoContainer = (FrameLayout) rootLayout
                .findViewById(ResourceHelper.getResourceId("id", "videoTextureViewContainer"));
        videoTextureView = (VideoTextureView) rootLayout
                .findViewById(ResourceHelper.getResourceId("id", "videoTextureView"));
        // The presenter is built before the fragment because TimelineFragment.newInstance receives
        // it for seeking and playback.
        player = new jp.satorufujiwara.player.VideoTexturePresenter(videoTextureView);

        player.onCreate();

        // set up touch event listeners on the entire layout
        createTouchListener();

        android.support.v4.app.FragmentTransaction fragTransaction = act.getSupportFragmentManager().beginTransaction();

        // add clip list fragment
        clipFragment = TimelineFragment.newInstance(act, this, player, motionEventList);
        fragTransaction.add(rootLayout.getId(), clipFragment);
        fragTransaction.commit();

        // initialize the video carousel
        carouselView = (MotionEventCarouselView) rootLayout
                .findViewById(ResourceHelper.getResourceId("id", "CVRMotionEventCarouselView"));
        carouselView.setElevation(20);
        upDownButton = (UpDownButtonView) rootLayout
                .findViewById(ResourceHelper.getResourceId("id", "CVRUpDownButtonView"));
        upDownButton.bindControls(carouselView, this);


        topOverlaysContainer = (FrameLayout) rootLayout
                .findViewById(ResourceHelper.getResourceId("id", "CVRTopOverlaysContainer"));
        // initialize the info view overlay
        infoView = (CVRInfoView) rootLayout.findViewById(ResourceHelper.getResourceId("id", "CVRInfoView"));
        // Throws if setHeaderColors() was not called first or the map lacks "headerText".
        infoView.setTextColor(colors.get("headerText"));

        // initialize Go Live button
        goLiveButton = (TextView) rootLayout.findViewById(ResourceHelper.getResourceId("id", "CVRGoLiveButton"));
        goLiveButton.setText(TimeFormatter.localize("goLive"));
        goLiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goLive();
            }
        });

        /*
        Clicking this button requests a download of the
        motion event at the current playback position.
         */
        downloadButton = (ImageView) rootLayout.findViewById(ResourceHelper.getResourceId("id", "CVRDownloadButton"));
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadMotionEvent();
            }
        });

        // initialize the video controls
        overlayControls = (CVROverlayControlsView) rootLayout
                .findViewById(ResourceHelper.getResourceId("id", "CVROverlayControlsView"));
        overlayControls.setListener(this);

        // figure out default controls height
        DisplayMetrics metrics = getDisplayMetrics();
        // Portrait height of the bottom strip; at density 2.0 this is 104 px.
        controlsHeight = (int) (52 * metrics.density);


        // position clip view at the bottom of the root layout
        FrameLayout.LayoutParams clipViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                controlsHeight);
        clipViewLayoutParams.gravity = Gravity.BOTTOM;
        clipFragment.getView().setLayoutParams(clipViewLayoutParams);
        clipFragment.getView().setElevation(10);

        handler = new Handler();
        // Starts the one-second tick chain; each AutoHideTask reposts another until destroyed is
        // set.
        AutoHideTask autoHide = new AutoHideTask();
        handler.postDelayed(autoHide, 1000);

        // event listener to track playback state changes
        player.addOnStateChangedListener(new jp.satorufujiwara.player.VideoTexturePresenter.OnStateChangedListener() {
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState) {
                // Only states 1, 2, 4 and 5 are handled; state 2 shows the progress indicator and
                // state 4 restores the controls.
                if(playbackState == 1) {
                    trackAnalytics("stream-error");
                }
                else if(playbackState == 2) {
                    overlayControls.showProgress();
                    trackAnalytics("stream-requested");
                }
                else if(playbackState == 4) {
                    overlayControls.showControls();
                    trackAnalytics("stream-started-playing");
                }
                else if(playbackState == 5) {
                    // State 5 is treated as end of stream: playback pauses, the button shows
                    // "play", and hidden controls are brought back.
                    streamEnded = true;
                    overlayControls.setPlayPause(true);
                    player.pause();
                    if(!controlsVisible)
                        setControlsVisible(true);
                    trackAnalytics("stream-reached-end");
                }
            }
        });

        //
        // Timeline range dropdown
        //

        ArrayList<String> spinnerArray = new ArrayList<String>();
        // Builds one label per range, such as "1 " plus the singular word or "24 " plus the plural
        // word.
        int[] hours = TimeFormatter.rangeHours;

        // program each item in via iteration
        for(int i = 0; i < hours.length; i++) {
            String str = hours[i] + " ";
            str += TimeFormatter.localize(hours[i] == 1 ? "rangeSingular" : "rangePlural");
            spinnerArray.add(str);
        }

        // create an adapter from the string array
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                activity, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        rangeSpinnerContainer = (RelativeLayout) rootLayout
                .findViewById(ResourceHelper.getResourceId("id", "CVRRangeSpinnerContainer"));
        rangeSpinner = (Spinner) rootLayout.findViewById(ResourceHelper.getResourceId("id", "CVRTimelineRangeSpinner"));
        rangeSpinner.setAdapter(spinnerAdapter);
        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Hours become milliseconds for the timeline, so an entry of 24 gives 86,400,000.
                clipFragment.setTimelineRange(hours[i] * 3600000);
                resetHideTimers();
                trackAnalytics("range-set");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        rangeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                resetHideTimers();
                // Returning false leaves the touch unconsumed so the spinner still opens its
                // dropdown; the call only delays auto-hiding.
                return false;
            }
        });


        //
        // Date picker button
        //

        datePickerButton = (DatePickerButton) rootLayout.findViewById(
                ResourceHelper.getResourceId("id", "CVRDatePickerButton"));
        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetHideTimers();
                cvrPlugin.showDatePicker();
            }
        });
        // Lets the date picker open on the last time reported through onTimeUpdate().
        datePickerFragment.setDateButton(datePickerButton);

        // initialize the carousel view
        carouselView.initialize(this, motionEventList, upDownButton, datePickerButton);

        gradientTop = rootLayout.findViewById(ResourceHelper.getResourceId("id", "CVRGradientTop"));
        gradientBottomTimeline = rootLayout
                .findViewById(ResourceHelper.getResourceId("id", "CVRGradientBottomTimeline"));
        gradientBottomClip = rootLayout.findViewById(ResourceHelper.getResourceId("id", "CVRGradientBottomClipView"));

        // Converts the dp rectangle to pixels; at density 3.0 a width of 360 becomes 1080 px.
        FrameLayout.LayoutParams p =
                new FrameLayout.LayoutParams((int) (metrics.density * width),
                        (int) (metrics.density * height));
        p.leftMargin = (int) (metrics.density * left);
        p.topMargin = (int) (metrics.density * top);

        ((ViewGroup) activity
                .findViewById(android.R.id.content))
                .addView(rootLayout, p);

        // Applies the orientation layout at once, which also sets insets, controlsHeight and the
        // landscape-only views.
        onOrientationChanged(activity.getResources().getConfiguration().orientation);

        // send analytics
        trackAnalytics("launched");
    }

    private void createTouchListener() {
        // Taps and vertical swipes anywhere on the root land here; swipes are only acted on in
        // landscape.
        rootLayout.setOnTouchListener(new SwipeTouchListener(activity) {

            @Override
            public boolean onSingleTap(MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();

                // a tap in the top left corner goes back, other taps toggle the controls
                DisplayMetrics metrics = getDisplayMetrics();
                // A tap inside the 60dp top-left square sends GoBack and does not touch the
                // controls.
                if(x <= 60 * metrics.density && y <= 60 * metrics.density) {
                    goBack();
                    return false;
                }
                // In portrait the top 60dp band lies above the video (see controlsYOffset), so
                // taps there are ignored.
                if((portrait && y > 60 * metrics.density) || !portrait) {
                    resetHideTimers();
                }
                else {
                    return false;
                }

                // A tap over the video hides visible controls; a tap on the bottom strip while
                // visible returns false so it reaches the controls, and any tap while hidden shows
                // them.
                if(controlsVisible && y < rootLayout.getHeight() - controlsHeight) {
                    setControlsVisible(false);
                    return true;
                }
                else if(!controlsVisible) {
                    setControlsVisible(true);
                    return true;
                }

                return false;
            }

            @Override
            public void onSwipeUp(float velocity) {
                CVRPlayerView.this.onSwipeUp();
            }

            @Override
            public void onSwipeDown(float velocity) {
                CVRPlayerView.this.onSwipeDown();
            }
        });
    }

    public void onSwipeUp() {
        resetHideTimers();

        // Swiping up expands the carousel in landscape, or shows the controls when it is already
        // expanded.
        if (!portrait) {
            if(!carouselView.isExpanded()) {
                carouselView.expand(true);
                trackAnalytics("swiped-to-clipview");
            }
            else if(!controlsVisible) {
                setControlsVisible(true);
            }
        }
    }

    public void onSwipeDown() {
        resetHideTimers();

        // Collapses only a fully opaque carousel, so a swipe during a fade does nothing.
        if(!portrait && carouselView.isExpanded() && carouselView.getAlpha() == 1) {
            carouselView.collapse(true);
            trackAnalytics("swiped-to-timeline");
        }
    }

    public void destroy() {
        // Set first so an AutoHideTask that still runs returns without touching released views.
        destroyed = true;

        player.release();
        // An IllegalArgumentException from onDestroy is swallowed so the rest of the teardown
        // still runs.
        try {
            player.onDestroy();
        } catch(IllegalArgumentException e) {
        }

        // A null token removes every posted callback and message on this handler, ending the
        // AutoHideTask chain.
        handler.removeCallbacksAndMessages(null);

        // remove and destroy clip list
        if(clipFragment != null) {
            clipFragment.release();
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            activity.getSupportFragmentManager().beginTransaction()
                    .remove(clipFragment)
                    .commitAllowingStateLoss();
        }

        if (rootLayout.getParent() != null)
            ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
    }

    public void goBack() {
        JSONObject result = new JSONObject();
        try {
            result.put("function", "GoBack");
        } catch (JSONException e) {
        }
        sendPluginResult(result);
    }

    public void goLive() {
        // Public flag set on each Go Live press; this class only sets it here and clears it in
        // initialize().
        goLiveRequested = true;
        JSONObject result = new JSONObject();
        try {
            result.put("function", "GoLive");
        } catch (JSONException e) {
        }
        sendPluginResult(result);
    }

    private void downloadMotionEvent() {
        int id = motionEventList.findEventIdAt(clipFragment.currentPlaybackTime());

        // An id of -1 means no motion event covers the current time, so nothing is sent. The
        // value sent as "id" is the event's id.
        if(id != -1) {
            JSONObject result = new JSONObject();
            try {
                result.put("function", "DownloadMotionEvent");
                result.put("id", id);
            } catch (JSONException e) {
            }
            sendPluginResult(result);
        }
    }

    /**
     * Called when a timeline drag starts. Following playback already stops while the timeline is
     * touched or flinging (TimelineFragment.updateTimelinePosition), so there is nothing to switch.
     */
    public void setAutoScroll(boolean on) {
    }

    public void setCarouselTime(long time) {
        carouselView.scrollToTime(time);
    }

    public void restartHideTask() {
        // Posts an additional self-reposting AutoHideTask one second from now.
        handler.postDelayed(new AutoHideTask(), 1000);
    }

    public void loadStream(String url) {
        String userAgent = "UserAgent";
        Uri uri = Uri.parse(url);
        // Builds an HLS source with 512 buffer segments of 65,536 bytes, 32 MiB in all.
        jp.satorufujiwara.player.hls.HlsVideoSource source =
                jp.satorufujiwara.player.hls.HlsVideoSource.newBuilder(uri, userAgent)
                        .bufferSegmentSize(65536)
                        .bufferSegmentCount(512)
                        .build();

        player.setSource(source);
        player.prepare();
        player.play();
        // Playback starts at position 0 of the new source.
        player.seekTo(0L);
    }

    public void togglePlayPause() {
        resetHideTimers();

        if(player.isPlaying()) {
            player.pause();
            overlayControls.setPlayPause(true);
            trackAnalytics("pause-pressed");
        }
        else {
            // After the end of stream, the timeline selection is resynced before playing again and
            // the flag is cleared.
            if(streamEnded) {
                clipFragment.syncSelectedTime();
                streamEnded = false;
                trackAnalytics("keep-playing-pressed");
            }
            else {
                trackAnalytics("play-pressed");
            }
            player.play();
            overlayControls.setPlayPause(false);
        }
    }

    public void setControlsVisible(final boolean visible) {
        // Cancels fades still running from a previous call so the new target alpha is not
        // overwritten by their end actions.
        if(animating) {
            animating = false;
            clipFragment.getView().clearAnimation();
            upDownButton.clearAnimation();
            datePickerButton.clearAnimation();

            gradientBottomClip.clearAnimation();
            gradientBottomTimeline.clearAnimation();

            goLiveButton.clearAnimation();
            rangeSpinnerContainer.clearAnimation();
            topOverlaysContainer.clearAnimation();
        }

        animating = true;
        // Read once so the whole call treats the carousel drag state the same.
        boolean carouselIsDragging = carouselView.isDragging();

        if(visible) {
            clipFragment.getView().setVisibility(View.VISIBLE);
            gradientBottomTimeline.setVisibility(View.VISIBLE);
        }

        // The clip fragment, carousel, up/down button, date picker and clip gradient are faded
        // only in landscape; in portrait they keep their state.
        if(!portrait) {
            boolean gesture = clipFragment.isGestureActive();
            // Left alone while a timeline gesture is active, and not shown again in clip view,
            // where setViewMode keeps it hidden.
            if(!gesture && !(visible && viewMode == ViewMode.CLIPVIEW)) {
                clipFragment.getView().animate()
                        .setDuration(300)
                        .alpha(visible ? 1 : 0)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                clipFragment.getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                            }
                        });
            }

            // While the carousel is dragged its own views are not animated; during a timeline
            // gesture only the carousel itself is skipped.
            if(!carouselIsDragging) {
                if(!gesture)
                    animateView(carouselView, 300, visible);
                animateView(upDownButton, 300, visible);

                // The date picker and clip gradient belong to clip view, so showing controls in
                // timeline mode leaves them as they are.
                if(!(viewMode == ViewMode.TIMELINE && visible)) {
                    animateView(datePickerButton, 300, visible);
                    animateView(gradientBottomClip, 300, visible);
                }
            }
        }

        // The timeline gradient is not shown again in clip view.
        if(!(viewMode == ViewMode.CLIPVIEW && visible)) {
            animateView(gradientBottomTimeline, 300, visible);
        }

        // The Go Live button is only ever shown in landscape.
        animateView(goLiveButton, 300, visible && !portrait);

        // In timeline mode the range spinner is shown at full opacity at once; hiding it is left
        // to other paths.
        if(visible && viewMode == ViewMode.TIMELINE) {
            rangeSpinnerContainer.setAlpha(1);
            rangeSpinnerContainer.setVisibility(View.VISIBLE);
        }
        animateView(topOverlaysContainer, 300, visible);

        overlayControls.setVisibility(visible);

        // Recorded last, after every fade has been started.
        controlsVisible = visible;
    }

    private void animateView(final View view, int duration, final boolean show) {
        // A view being shown is made visible before its fade so the fade-in can be seen.
        if(show)
            view.setVisibility(View.VISIBLE);
        view.animate()
            .setDuration(duration)
            .alpha(show ? 1 : 0)
            .withEndAction(new Runnable() {
                @Override
                public void run() {
                    // A hidden view becomes GONE only after the fade, so it drops out of layout
                    // and touch handling once faded.
                    if (!show)
                        view.setVisibility(View.GONE);
                    animating = false;
                }
            });
    }

    public boolean areControlsVisible() {
        return controlsVisible;
    }

    /*
    Switches between the timeline and the clip view,
    fading the matching controls in or out.
     */
    public void setViewMode(ViewMode mode) {
        viewMode = mode;

        if (mode == ViewMode.TIMELINE) {

            // The timeline is only faded back in when the controls are showing; with hidden
            // controls it stays invisible until they return.
            if (controlsVisible) {
                clipFragment.getView().setVisibility(View.VISIBLE);
                clipFragment.getView().animate()
                        .setDuration(300)
                        .alpha(1)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                clipFragment.getView().setVisibility(View.VISIBLE);
                            }
                        });
                animateView(rangeSpinnerContainer, 300, true);
                animateView(gradientBottomTimeline, 300, true);
            }

            // The date picker and clip gradient belong to clip view and fade out in timeline mode
            // whatever the controls state.
            animateView(datePickerButton, 300, false);
            animateView(gradientBottomClip, 300, false);
        }
        else if(mode == ViewMode.CLIPVIEW) {
            animateView(datePickerButton, 300, true);
            animateView(gradientBottomClip, 300, true);
            clipFragment.getView().animate()
                    .setDuration(300)
                    .alpha(0)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            clipFragment.getView().setVisibility(View.INVISIBLE);
                        }
                    });
            animateView(rangeSpinnerContainer, 300, false);
            animateView(gradientBottomTimeline, 300, false);
        }
    }

    private class AutoHideTask implements Runnable {

        @Override
        public void run() {
            // Stops the chain once destroy() has run, since this task does not repost after
            // returning.
            if(destroyed)
                return;

            // While the date picker dialog is started the counters keep resetting, so the controls
            // never hide under it.
            if(datePickerFragment.isStarted()) {
                resetHideTimers();
                return;
            }
            // Counts down only while controls are visible and the timeline is not swiping; from 5
            // the hide happens on the fifth tick.
            if(!clipFragment.isTimelineSwiping() && controlsVisible) {
                --hideCountdown;
                if(hideCountdown <= 0) {
                    setControlsVisible(false);
                    resetHideTimers();
                }
            }
            if(!controlsVisible && !clipFragment.isGestureActive()) {
                // Post-decrement tests the old value, so from 5 the hide is re-applied on the
                // sixth tick while hidden.
                if(pauseCountdown-- <= 0) {
                    setControlsVisible(false);
                    resetHideTimers();
                }
            }

            // do it again
            handler.postDelayed(new AutoHideTask(), 1000);
        }
    }

    public void resetHideTimers() {
        // Both counters restart from autoHideSeconds; callers use this on any interaction to delay
        // hiding.
        hideCountdown = autoHideSeconds;
        pauseCountdown = autoHideSeconds;
    }

    /*
    Returns a DisplayMetrics object that represents the full size
    of the Android display.
     */
    private DisplayMetrics getDisplayMetrics() {
        return activity.getResources().getDisplayMetrics();
    }

    private void enterLandscape() {
        // resize the root FrameLayout
        portrait = false;
        resetHideTimers();
        // Fits a 16:9 video to the screen height minus the status bar; at 1920x1080 with a 63 px
        // bar, height 1017 gives width 1808 and insets of 56 px.
        int video16x9height = getDisplayMetrics().heightPixels - getStatusBarHeight();
        int video16x9width = (int) (video16x9height * (16d / 9d));
        leftInset = (getDisplayMetrics().widthPixels - video16x9width) / 2;
        // Clamped when the 16:9 width is wider than the screen.
        if(leftInset < 0)
            leftInset = 0;
        rightInset = leftInset;

        DisplayMetrics metrics = getDisplayMetrics();
        // Landscape fills the whole content view with no margins.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        params.leftMargin = 0;
        params.topMargin = 0;
        rootLayout.setLayoutParams(params);

        // show the go live and date picker buttons along with the controls
        infoView.useAltColors();
        goLiveButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        goLiveButton.setAlpha(controlsVisible ? 1 : 0);

        datePickerButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        datePickerButton.setAlpha(controlsVisible ? 1 : 0);

        // show video carousel and other landscape-only overlays
        carouselView.setVisibility(View.VISIBLE);
        carouselView.setAlpha(1f);
        // Landscape starts with the carousel expanded, without animation.
        carouselView.expand(false);
        upDownButton.setVisibility(View.VISIBLE);
        gradientBottomClip.setVisibility(View.VISIBLE);

        // change clipFragment height to full size
        clipFragment.setCollapsed(portrait);

        // Recomputes controlsHeight and margins using the insets computed above.
        layoutForOrientation(portrait);

        // set initial fade stuff
        if(!controlsVisible) {
            // Starting with controls hidden, the timeline must also start invisible so the later
            // fade-in begins from alpha 0.
            clipFragment.getView().setVisibility(View.INVISIBLE);
            clipFragment.getView().setAlpha(0);
        }

        trackAnalytics("orientation-landscape");
    }

    private void enterPortrait() {
        // resize the root FrameLayout to the inputted dimensions
        portrait = true;
        resetHideTimers();
        // Portrait has only the timeline mode, so clip view is dropped here.
        viewMode = ViewMode.TIMELINE;
        leftInset = 0;
        rightInset = 0;

        DisplayMetrics metrics = getDisplayMetrics();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
        // Restores the caller's dp rectangle in pixels.
        params.width = (int) (metrics.density * portraitWidth);
        params.height = (int) (metrics.density * portraitHeight);
        params.leftMargin = (int) (metrics.density * portraitLeft);
        params.topMargin = (int) (metrics.density * portraitTop);
        rootLayout.setLayoutParams(params);

        // hide the inline go live and date picker buttons
        infoView.useNormalColors();
        goLiveButton.setVisibility(View.GONE);
        // Alpha is preset to match the controls so a later fade starts from the right value.
        goLiveButton.setAlpha(controlsVisible ? 1 : 0); // prepare animations

        datePickerButton.setVisibility(View.GONE);
        datePickerButton.setAlpha(controlsVisible ? 1 : 0);

        // show range spinner
        if(controlsVisible) {
            rangeSpinnerContainer.setVisibility(View.VISIBLE);
            rangeSpinnerContainer.setAlpha(1);
        }

        // hide video carousel
        carouselView.setVisibility(View.GONE);
        upDownButton.setVisibility(View.GONE);
        gradientBottomClip.setVisibility(View.GONE);

        // change clipFragment height to collapsed size
        clipFragment.setCollapsed(portrait);

        layoutForOrientation(portrait);

        // The timeline is always shown in portrait, even when the controls are hidden.
        clipFragment.getView().setVisibility(View.VISIBLE);
        clipFragment.getView().setAlpha(1);

        trackAnalytics("orientation-portrait");
    }

    private void layoutForOrientation(boolean portrait) {
        DisplayMetrics metrics = getDisplayMetrics();

        /*
        The height of the controls at the bottom changes depending on
        orientation: 52dp in portrait and 90dp in landscape.
         */
        controlsHeight = (int) ((portrait ? 52 : 90) * metrics.density);
        // In portrait the video, controls and top overlays start 60dp down, below the band the tap
        // handler ignores.
        int controlsYOffset = portrait ? (int)(60f * metrics.density) : 0;

        // position the overlay video controls
        int videoDialogHeight = portrait ? controlsHeight : controlsHeight / 2;
        FrameLayout.LayoutParams videoControlsLayoutParams = (FrameLayout.LayoutParams) overlayControls.getLayoutParams();
        videoControlsLayoutParams.topMargin = controlsYOffset;
        // At density 2.0 portrait gives a 104 px bottom margin and landscape 376 px.
        videoControlsLayoutParams.bottomMargin = portrait
                ? videoDialogHeight
                : (int)(188f * metrics.density);
        videoControlsLayoutParams.gravity = portrait ? Gravity.CENTER : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        overlayControls.setLayoutParams(videoControlsLayoutParams);

        FrameLayout.LayoutParams videoContainerLayoutParams =
                (FrameLayout.LayoutParams) videoContainer.getLayoutParams();
        videoContainerLayoutParams.topMargin = controlsYOffset;
        videoContainerLayoutParams.bottomMargin = portrait ? videoDialogHeight : 0;
        videoContainer.setLayoutParams(videoContainerLayoutParams);

        // keep the top overlays inside the video area
        FrameLayout.LayoutParams topOverlaysLayoutParams =
                (FrameLayout.LayoutParams) topOverlaysContainer.getLayoutParams();
        topOverlaysLayoutParams.topMargin = controlsYOffset;
        // Keeps the top overlays clear of the bottom strip at its current height.
        topOverlaysLayoutParams.bottomMargin = controlsHeight;
        // In landscape the top overlays line up with the 16:9 video edges.
        topOverlaysLayoutParams.leftMargin = leftInset;
        topOverlaysLayoutParams.rightMargin = rightInset;
        topOverlaysContainer.setLayoutParams(topOverlaysLayoutParams);

        FrameLayout.LayoutParams rangeLayoutParams =
                (FrameLayout.LayoutParams) rangeSpinnerContainer.getLayoutParams();
        rangeLayoutParams.rightMargin = portrait ? 0 : (int)(10f * metrics.density);
        rangeSpinnerContainer.setLayoutParams(rangeLayoutParams);

        // move up the gradient behind the timeline
        FrameLayout.LayoutParams bottomGradParams =
                (FrameLayout.LayoutParams) gradientBottomTimeline.getLayoutParams();
        bottomGradParams.bottomMargin = controlsHeight;
        gradientBottomTimeline.setLayoutParams(bottomGradParams);

        // move up icons at bottom
        FrameLayout.LayoutParams goLiveParams =
                (FrameLayout.LayoutParams) goLiveButton.getLayoutParams();
        // Go Live and the date picker sit just right of the left inset, 10dp and 6dp in.
        goLiveParams.leftMargin = leftInset + (int)(10f * metrics.density);
        goLiveButton.setLayoutParams(goLiveParams);


        FrameLayout.LayoutParams datePickerParams =
                (FrameLayout.LayoutParams) datePickerButton.getLayoutParams();
        datePickerParams.leftMargin = leftInset + (int)(6f * metrics.density);
        datePickerButton.setLayoutParams(datePickerParams);
    }

    public void onOrientationChanged(int orientation) {
        // Any orientation other than portrait, including undefined, is laid out as landscape.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            portrait = true;
        }
        else {
            portrait = false;
        }

        // Before initialize() has set the activity only the flag changes; no layout is done.
        if(activity != null) {
            if (portrait) {
                enterPortrait();
            } else {
                enterLandscape();
            }
        }
    }

    public void jump(boolean forward) {
        // Seeks the timeline by 15 seconds, then tells JavaScript with a JumpTime event.
        clipFragment.skipBy15Seconds(forward);
        resetHideTimers();
        sendJumpEvent(forward);
        trackAnalytics(forward ? "jump-forward" : "jump-back");
    }

    /**
     * Keys are handled in order, so baseUrl is set before any seek. A JSONException or an event
     * date that does not parse on one key skips all later keys.
     */
    public void applyStreamState(JSONObject data) {
        try {
            // baseUrl is applied before currentMillis so any seek uses the new stream.
            if(data.has("baseUrl")) {
                String baseUrl = data.getString("baseUrl");
                clipFragment.setStreamUrl(baseUrl);
            }
            if(data.has("currentMillis")) {
                long currentMillis = data.getLong("currentMillis");
                // only resync when the playback position is ahead or more than 45 seconds behind
                long difference = clipFragment.currentPlaybackTime() - currentMillis;
                // Resyncs when playback is earlier than currentMillis or more than 45 s past it;
                // at 100,000 vs 40,000 the gap is 60,000 and it resyncs, while a 30,000 gap does
                // not.
                if(difference < 0 || 1000 * 45 < difference) {
                    onTimeUpdate(currentMillis);
                    infoView.update(currentMillis, true);
                }
            }
            if(data.has("motionEvents")) {
                JSONArray arr = data.getJSONArray("motionEvents");
                // Reloads the event list shared with the timeline fragment and carousel.
                motionEventList.loadFromJson(arr);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // The failure is only printed; the keys handled before it stay applied.
            e.printStackTrace();
        }
    }

    public void onTimeUpdate(long millis) {
        // Records the time for the date picker's starting day, then moves the timeline there.
        datePickerButton.setLastUpdateMillis(millis);

        clipFragment.seekTimelineTo(millis);
    }

    public void updateTime(long millis, boolean isMotionEvent) {
        // Fans one playback time out to the info view, download button, carousel and edge
        // controls, then reports it to JavaScript.
        infoView.update(millis, isMotionEvent);
        // When isMotionEvent is false, the download button is dimmed to 25%.
        downloadButton.setAlpha(isMotionEvent ? 1f : 0.25f);
        carouselView.updateTime(millis);

        overlayControls.updateEdges(millis);

        JSONObject result = new JSONObject();
        try {
            result.put("function", "UpdateTime");
            result.put("time", millis);
        } catch (JSONException e) {
        }
        sendPluginResult(result);
    }

    public void sendJumpEvent(boolean isForward) {
        JSONObject result = new JSONObject();
        try {
            result.put("function", "JumpTime");
            result.put("isForward", isForward);
        } catch (JSONException e) {
        }
        sendPluginResult(result);
    }

    public static void trackAnalytics(String name) {
        JSONObject result = new JSONObject();
        try {
            result.put("function", "Analytics");
            result.put("name", name);
        } catch (JSONException e) {
        }
        sendPluginResult(result);
    }

    public static void sendPluginResult(JSONObject result) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
        // Keeping the callback lets the same JavaScript callback receive every later event.
        pluginResult.setKeepCallback(true);
        CVRPlayerView.callbackContext.sendPluginResult(pluginResult);
    }

    public void pausePlayback() {
        // Does nothing before initialize() has created the player and controls.
        if(player != null && overlayControls != null) {
            player.pause();
            overlayControls.setPlayPause(true);
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = activity.getApplicationContext().getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        // Returns 0 when the platform has no status_bar_height dimension, so landscape then uses
        // the full display height.
        if (resourceId > 0) result = activity.getApplicationContext().getResources().getDimensionPixelSize(resourceId);

        return result;
    }

    public void setHeaderColors(Map<String, Integer> colors) {
        // Must be called before initialize(), which reads this map.
        this.colors = colors;
    }

    public static void setCallbackContext(CallbackContext cbC) {
        // Replaces the context used by all instances for later events.
        callbackContext = cbC;
    }
}
