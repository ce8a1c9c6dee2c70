/*
 * Exercises the recordings plugin through the host's exec bridge. Actions are called by name with
 * a JSON array of arguments, and a local HTTP server on a free port answers and logs the requests.
 * Messages sent back are awaited by callback id and text. Settings actions run before launch, and
 * the callback id launch returns, kept in events, carries later screen messages such as stream,
 * orientation and swipe events. Tests then drive the views with synthetic touches, clicks, spinner
 * choices, rotations and lifecycle calls. They check the views' state, the server's request log
 * and the messages that come back.
 */
package com.elnotra.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.webileapps.fragments.Host;

import java.net.ServerSocket;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** CVRPlugin through the host's bridge, against the player and recordings-server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CVRPluginTest {
    /**
     * A new server on a free port for each test; its requests list is the log the window checks
     * read.
     */
    private RecordingsServer server;
    private Host host;
    /**
     * Callback id returned by launch (or initDatePicker), which assertSent listens on.
     */
    private String events;
    /**
     * Rounded down to a whole second, for example 12 345 ms becomes 12 000, so event dates are
     * formatted without fractional seconds, which the plugin skips.
     */
    private long now;

    @Before
    public void start() throws Exception {
        server = new RecordingsServer(0);
        host = new Host();
        now = System.currentTimeMillis() / 1000 * 1000;
    }

    @After
    public void stop() {
        server.stop();
    }

    private String exec(String action, String arg) throws Exception {
        // Wraps the argument into the JSON array the bridge expects; an empty arg gives "[]".
        return host.exec("CVRPlugin", action, "[" + arg + "]");
    }

    /** The call order the app's page uses; launch's callback carries the screen's messages. */
    private void launch(String dateOptions, String colour) throws Exception {
        exec("setDateOptions", dateOptions);
        exec("setBrandColors", "{\"headerText\":\"" + colour + "\"}");
        exec("setLocales", "{\"goLive\":\"Go live\",\"rangeSingular\":\"hour\",\"rangePlural\":\"hours\","
                + "\"noEvents\":\"No events\",\"noon\":\"noon\",\"today\":\"Today\"}");
        exec("setCVRDayLimit", "3");
        // The four numbers are the top margin, left margin, width and height in dp, as the launch
        // test checks.
        events = exec("launch", "10,20,300,240");
        assertSent("\"launched\"");
        // Lets the launched screen finish its posted layout work.
        host.idle(100);
    }

    private void launch() throws Exception {
        // timeZone is in minutes: -300 is UTC-5, the offset the date tests use.
        launch("{\"timeZone\":-300,\"dateFormat\":\"EE, M/d\",\"dateRangeFormat\":\"M/d\"}", "#112233");
    }

    /**
     * Three motion events (1 h, 2 h and 26 h ago, newest first; the second in a +02:00 zone), the stream
     * base and the time to show.
     */
    private void addMotionEvents(long current) throws Exception {
        StringBuilder list = new StringBuilder();
        // Ids 11, 12 and 13 pick 1, 2 and 26 hours back by index id - 11. Id 12 is written with a
        // +02:00 offset, and the others in UTC with a literal Z.
        for (int id = 11; id <= 13; id++) {
            OffsetDateTime date = Instant.ofEpochMilli(now - new long[] {1, 2, 26}[id - 11] * 3600000)
                    .atOffset(ZoneOffset.ofHours(id == 12 ? 2 : 0));
            list.append(id > 11 ? "," : "").append(new JSONObject().put("id", id)
                    .put("date", date.format(DateTimeFormatter.ofPattern(id == 12 ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd'T'HH:mm:ss'Z'")))
                    .put("imageUrl", server.url() + "/thumb/" + id + ".jpg"));
        }
        // currentMillis is the time the screen should show; baseUrl is the stream path the windows
        // are requested from.
        exec("addMotionEvents", "{\"baseUrl\":\"" + server.url() + "/cam?id=1\",\"currentMillis\":" + current
                + ",\"motionEvents\":[" + list + "]}");
    }

    private Host.Message assertSent(String text) throws Exception {
        // Returns null when no message on the events callback contains text within 5000 ms.
        Host.Message m = host.await(events, text, 5000);
        assertNotNull(text, m);
        return m;
    }

    /** Waits for the stand-in server to get the 45-s window starting at time. */
    private void assertWindowLoaded(long time) throws Exception {
        // The server logs the path and User-Agent on one line, so the exact window start and its
        // PT45S length must match.
        String line = "/cam?id=1&start=" + IsoDateUtil.formatIsoDate(time) + "&end=PT45S User-Agent: UserAgent";
        // Checks every 20 ms of host time, for up to 3 s.
        for (int t = 0; t < 3000 && !server.requests.contains(line); t += 20) {
            host.idle(20);
        }
        assertTrue(line + " in " + server.requests, server.requests.contains(line));
    }

    /** The launched screen with the motion events, showing current: its time scale. */
    private TimelineScaleView timelineAt(long current) throws Exception {
        launch();
        addMotionEvents(current);
        assertWindowLoaded(current);
        return view("CVRTimelineScaleView");
    }

    private long updateTime() throws Exception {
        return new JSONObject(assertSent("UpdateTime").payload).getLong("time");
    }

    private <T extends View> T view(String id) {
        // Views are looked up by resource name at run time in the activity's package.
        return host.activity.findViewById(host.activity.getResources().getIdentifier(id, "id", host.activity.getPackageName()));
    }

    /**
     * Depth-first, each parent before its children, appending every match to found.
     */
    private static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            find(((ViewGroup) v).getChildAt(i), type, found);
        }
        return found;
    }

    /** A finger on view v from (x1, y1) to (x2, y2) in its px, moving in steps of ms (event times), through the window. */
    private void finger(View v, float x1, float y1, float x2, float y2, int steps, int ms) throws Exception {
        finger(v, x1, y1, x2, y2, steps, ms, MotionEvent.ACTION_UP);
    }

    /** The same, ending with the action end (ACTION_CANCEL: the system takes the gesture away). */
    private void finger(View v, float x1, float y1, float x2, float y2, int steps, int ms, int end) throws Exception {
        int[] at = new int[2];
        // Converts the view's px into window coordinates, since events are sent to the decor view
        // so the whole dispatch path runs.
        v.getLocationInWindow(at);
        View window = host.activity.getWindow().getDecorView();
        // All events share this down time, and each step adds ms. Speed is distance over steps*ms:
        // 200 px in 4 steps of 10 ms is a fast fling, and 60 px in 10 steps of 100 ms a slow drag.
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x1, at[1] + y1, 0));
        for (int i = 1; i <= steps; i++) {
            // Step i lies i/steps of the way from the start point to the end point.
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + i * ms, MotionEvent.ACTION_MOVE,
                    at[0] + x1 + (x2 - x1) * i / steps, at[1] + y1 + (y2 - y1) * i / steps, 0));
        }
        // The last event repeats the end point at the last step's time, so it adds no distance of
        // its own.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * ms, end, at[0] + x2, at[1] + y2, 0));
        // Lets the work posted by the gesture run.
        host.idle(40);
    }

    private void tap(View v, float x, float y) throws Exception {
        // With zero steps there is no move: a down and an up at the same point and time.
        finger(v, x, y, x, y, 0, 0);
    }

    private void rotate(String qualifier) throws Exception {
        // The "+" adds the qualifier to the current ones; configurationChange then applies it to
        // the activity.
        RuntimeEnvironment.setQualifiers("+" + qualifier);
        host.controller.configurationChange();
        host.idle(400);
    }

    @Test
    public void launchShowsTheScreenInItsBoxWithTextsAndBrandColour() throws Exception {
        launch();
        assertSent("orientation-portrait");
        View root = view("CVRVideoPlayerRoot");
        // The player root is added straight into the activity's content frame.
        assertEquals(android.R.id.content, ((View) root.getParent()).getId());
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) root.getLayoutParams();
        // The dp values are converted to px by density and truncated to int.
        float d = host.activity.getResources().getDisplayMetrics().density;
        // launch's first two numbers are the top and left margins
        assertEquals((int) (10 * d), box.topMargin);
        assertEquals((int) (20 * d), box.leftMargin);
        assertEquals((int) (300 * d), box.width);
        assertEquals((int) (240 * d), box.height);
        assertEquals("Go live", ((TextView) view("CVRGoLiveButton")).getText().toString());
        Spinner range = view("CVRTimelineRangeSpinner");
        // Items are built from the locale texts: "hour" for 1 and "hours" for more.
        assertEquals("1 hour", range.getAdapter().getItem(0));
        assertEquals("24 hours", range.getAdapter().getItem(3));
        for (TextView text : find(view("CVRInfoView"), TextView.class, new ArrayList<TextView>())) {
            // "#112233" is applied as the opaque 0xff112233 to every TextView under the info view.
            assertEquals(0xff112233, text.getCurrentTextColor());
        }
    }

    @Test
    public void addMotionEventsLoadsTheWindowAndShowsTheEventCards() throws Exception {
        launch();
        // Ten seconds after event 11, which is why download later asks for id 11.
        long current = now - 3600000 + 10000;
        addMotionEvents(current);
        assertWindowLoaded(current);
        assertSent("stream-started-playing");
        long time = updateTime();
        // The reported time must lie inside the 45-s window that starts at current.
        assertTrue(time + " near " + current, current <= time && time < current + 45000);

        // a time under 45 s behind what plays is no reason to reload
        exec("addMotionEvents", "{\"currentMillis\":" + (time - 20000) + "}");
        host.idle(200);
        // Only the first window was requested from /cam.
        assertEquals(server.requests.toString(), 1, server.requests.stream().filter(r -> r.startsWith("/cam")).count());

        List<Long> shown = new ArrayList<>();
        // Polls for up to 3 s until three cards show real events with their thumbnails.
        for (int t = 0; t < 3000 && shown.size() < 3; t += 100) {
            host.idle(100);
            shown.clear();
            for (EventCardView card : find(view("CVRMotionEventCarouselView"), EventCardView.class, new ArrayList<EventCardView>())) {
                RecordingEvent e = card.getMotionEvent();
                if (e != null && !e.isPlaceholder() && ((ImageView) card.getChildAt(0)).getDrawable() != null) {
                    // Encodes the id and the age in hours, for example event 12 from 2 h back
                    // gives 1202. The +02:00 date must therefore parse to the same instant as a
                    // UTC one.
                    shown.add(e.getEventId() * 100 + (now - e.getTimeInMillis()) / 3600000);
                }
            }
        }
        assertTrue(shown + "", shown.containsAll(Arrays.asList(1101L, 1202L, 1326L)));
        // The 26-h-old event's thumbnail is fetched too.
        assertTrue(server.requests.toString(), server.requests.toString().contains("/thumb/13.jpg"));

        // a card rebound to a placeholder after its download finished, before the UI thread shows it, stays a placeholder
        RecordingEvent loading = new RecordingEvent(IsoDateUtil.formatIsoDate(now - 7200000), 14, server.url() + "/thumb/14.jpg");
        EventCardView card = new EventCardView(host.activity);
        card.bind(loading, 0);
        // Waits, for up to 3 s, until the thumbnail has downloaded and the main looper holds the
        // work that would show it.
        for (int t = 0; t < 3000 && (!loading.hasThumbnail() || shadowOf(Looper.getMainLooper()).isIdle()); t += 5) {
            Thread.sleep(5);
        }
        // Rebinds the card to a placeholder before that pending work runs.
        card.bind(new RecordingEvent("1/1", now), 1);
        host.idle(100);
        // The placeholder keeps an empty image, and child 2 stays hidden.
        assertNull(((BitmapDrawable) ((ImageView) card.getChildAt(0)).getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, card.getChildAt(2).getVisibility());

        // the shown time lies in event 11: download asks for that event's id
        view("CVRDownloadButton").performClick();
        // The payload's id names the event the shown time falls in.
        assertEquals(11, new JSONObject(assertSent("DownloadMotionEvent").payload).getInt("id"));
    }

    @Test
    public void playSegmentPlaysToTheEndAndAnUnreachableUrlIsAnError() throws Exception {
        launch();
        // A clip 2 s long, starting 10 minutes back.
        exec("playSegment", "\"" + server.url() + "/clip?start=" + IsoDateUtil.formatIsoDate(now - 600000) + "&end=PT2S\"");
        assertSent("stream-requested");
        assertSent("stream-started-playing");
        long started = SystemClock.uptimeMillis();
        assertSent("stream-reached-end");
        // the 2-s playlist plays for 2 s of the clock
        assertTrue(SystemClock.uptimeMillis() - started >= 1980);
        // The clip's own URL is the first thing the server was asked for.
        assertTrue(server.requests.toString(), server.requests.get(0).endsWith("&end=PT2S User-Agent: UserAgent"));

        int closed;
        // Opening and closing a socket yields a port where nothing listens.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        exec("playSegment", "\"http://127.0.0.1:" + closed + "/cam?start=x\"");
        assertSent("stream-error");
    }

    @Test
    public void overlayTapsPlayPauseJumpGoBackAndTheButtonsSendTheirEvents() throws Exception {
        launch();
        addMotionEvents(now - 7200000);
        assertSent("stream-started-playing");
        TimelineScaleView scale = view("CVRTimelineScaleView");
        View controls = view("CVROverlayControlsView");
        // A tap in the middle of the overlay toggles pause, and the next tap play.
        tap(controls, controls.getWidth() / 2, controls.getHeight() / 2);
        assertSent("pause-pressed");
        tap(controls, controls.getWidth() / 2, controls.getHeight() / 2);
        assertSent("play-pressed");
        // The centre before the jump; the window checked below shows a jump back of 15 s.
        long centre = scale.getCentreTime();
        // A tap near the left edge jumps back; one near the right edge jumps forward.
        tap(controls, 5, controls.getHeight() / 2);
        assertEquals(false, new JSONObject(assertSent("JumpTime").payload).getBoolean("isForward"));
        assertSent("jump-back");
        assertWindowLoaded(centre - 15000);
        tap(controls, controls.getWidth() - 5, controls.getHeight() / 2);
        assertEquals(true, new JSONObject(assertSent("JumpTime").payload).getBoolean("isForward"));

        // A tap at the root's corner, outside the overlay, sends GoBack.
        tap(view("CVRVideoPlayerRoot"), 5, 5);
        assertSent("GoBack");
        view("CVRGoLiveButton").performClick();
        assertSent("GoLive");
        // Polls and clears what has been received, so the assertSent below matches only messages
        // sent after this point.
        host.poll();
        host.received.clear();
        ((Spinner) view("CVRTimelineRangeSpinner")).setSelection(2);
        host.idle(100);
        assertSent("range-set");
        // Item 2 is 12 hours, and the range is in ms: 12 * 3 600 000.
        assertEquals(12 * 3600000L, ((TimelineScaleView) view("CVRTimelineScaleView")).getRange());
    }

    @Test
    public void draggingAndFlingingTheTimelineLoadNewWindows() throws Exception {
        long current = now - 7200000;
        TimelineScaleView scale = timelineAt(current);
        // a slow drag to the right goes back in time and loads the window at the new centre
        finger(scale, 100, 20, 160, 20, 10, 100);
        long centre = scale.getCentreTime();
        // A 60 px drag over 1 s must move the centre back by more than a minute.
        assertTrue(centre + " < " + current, centre < current - 60000);
        assertWindowLoaded(centre);

        // a quick one to the left flings on to later times
        finger(scale, 250, 20, 50, 20, 4, 10);
        assertSent("timeline-swiped-left");
        assertTrue(scale.getCentreTime() > centre);
        assertWindowLoaded(scale.getCentreTime());

        // a drag the system cancels ends too: the window at the new centre loads
        centre = scale.getCentreTime();
        // A slow drag ending in ACTION_CANCEL still moves the centre and loads the window there.
        finger(scale, 100, 20, 160, 20, 10, 100, MotionEvent.ACTION_CANCEL);
        assertTrue(scale.getCentreTime() < centre - 60000);
        assertWindowLoaded(scale.getCentreTime());

        // a fling while one runs takes its place: one fling ends
        host.poll();
        host.received.clear();
        finger(scale, 50, 20, 250, 20, 4, 10);
        finger(scale, 50, 20, 250, 20, 4, 10);
        assertSent("timeline-swiped-right");
        // No second swiped-right message may come within 1 s.
        assertNull(host.await(events, "timeline-swiped-right", 1000));

        // the range set while a fling runs: the scale keeps its time, so the fling ends near it, not days back
        finger(scale, 250, 20, 50, 20, 4, 10);
        ((Spinner) view("CVRTimelineRangeSpinner")).setSelection(1);
        assertSent("timeline-swiped-left");
        // The centre stays within the last day.
        assertTrue(scale.getCentreTime() > now - 86400000);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aFingerThatMovesUnderTheTouchSlopTapsTheTimeline() throws Exception {
        // xhdpi gives a scaled touch slop larger than the unscaled one.
        TimelineScaleView scale = timelineAt(now - 7200000);
        long centre = scale.getCentreTime();
        // a move of 3/4 of the screen's touch slop (in px: unscaled it would pass for a drag) is a tap: right of the
        // middle it seeks minutes on
        int move = ViewConfiguration.get(host.activity).getScaledTouchSlop() * 3 / 4;
        // The finger moves that small distance in four steps of 10 ms.
        finger(scale, scale.getWidth() / 2, 20, scale.getWidth() / 2 + move, 20, 4, 10);
        assertTrue(scale.getCentreTime() > centre + 60000);
    }

    @Test
    public void landscapeShowsTheCarouselWhoseCardsAndToggleWork() throws Exception {
        launch();
        addMotionEvents(now - 7200000);
        assertSent("stream-started-playing");
        rotate("land");
        assertSent("orientation-landscape");
        View root = view("CVRVideoPlayerRoot");
        // In landscape the root fills the width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().width);
        MotionEventCarouselView carousel = view("CVRMotionEventCarouselView");
        assertEquals(View.VISIBLE, carousel.getVisibility());

        View toggle = view("CVRUpDownButtonView");
        toggle.performClick();
        assertSent("toggled-to-timeline");
        toggle.performClick();
        assertSent("toggled-to-clipview");

        host.idle(400);
        EventCardView card = null;
        // Takes a card with a real event whose left margin lies in the carousel's left half; the
        // last one found wins.
        for (EventCardView c : find(carousel, EventCardView.class, new ArrayList<EventCardView>())) {
            int left = ((FrameLayout.LayoutParams) c.getLayoutParams()).leftMargin;
            if (c.getMotionEvent() != null && !c.getMotionEvent().isPlaceholder() && left >= 0 && left < carousel.getWidth() / 2) {
                card = c;
            }
        }
        assertNotNull(card);
        int left = ((FrameLayout.LayoutParams) card.getLayoutParams()).leftMargin;
        // Taps the centre of the card's thumbnail in carousel px: the card's left margin plus the
        // inset plus half the thumbnail's width, and half its height.
        tap(carousel, left + EventCardView.inset + EventCardView.thumbnailWidth / 2, EventCardView.thumbnailHeight / 2);
        assertSent("motion-event-clip-tapped");
        // Tapping the card loads the window that starts at the event's time.
        assertWindowLoaded(card.getMotionEvent().getTimeInMillis());
        // the clip plays: its card's progress bar is drawn anew
        card.draw(new Canvas(Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888)));
        host.poll();
        host.received.clear();
        updateTime();
        // Child 5 is the progress bar, invalidated by the time update.
        assertTrue(card.getChildAt(5).isDirty());

        rotate("port");
        assertSent("orientation-portrait");
        // Back in portrait the root regains its 300 dp width, and the carousel is hidden.
        assertEquals((int) (300 * host.activity.getResources().getDisplayMetrics().density), root.getLayoutParams().width);
        assertEquals(View.GONE, carousel.getVisibility());
    }

    @Test
    public void onPauseStopsPlaybackAndRemoveTakesTheScreenAway() throws Exception {
        launch();
        addMotionEvents(now - 7200000);
        assertSent("stream-started-playing");
        // Two successive times rise while playback runs.
        assertTrue(updateTime() < updateTime());
        host.controller.pause();
        host.received.clear();
        long paused = updateTime();
        // After pause the reported time stands still.
        assertEquals(paused, updateTime());

        View root = view("CVRVideoPlayerRoot");
        exec("remove", "");
        // Gives the removal 1 s to finish.
        host.idle(1000);
        assertNull(root.getParent());
        // No message may arrive on the launch callback once the screen is removed.
        for (Host.Message m : host.poll()) {
            assertFalse(m.toString(), m.callbackId.equals(events));
        }
    }

    @Test
    public void datePickerSendsLocalMidnightAndReopensOnRotation() throws Exception {
        // The date picker works without launch; only the date options and the day limit are set.
        exec("setDateOptions", "{\"timeZone\":-300,\"dateFormat\":\"EE, M/d\",\"dateRangeFormat\":\"M/d\"}");
        exec("setCVRDayLimit", "3");
        events = exec("initDatePicker", "");
        exec("showDatePicker", "");
        assertSent("DatePickerOpened");
        host.idle(100);
        // Yesterday in UTC-5, the zone that -300 sets.
        LocalDate day = LocalDate.now(ZoneOffset.ofHours(-5)).minusDays(1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());

        // Rotation must reopen the picker with the chosen date kept.
        rotate("land");
        assertSent("DatePickerOpened");
        DatePickerDialog reopened = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(reopened.isShowing());
        assertEquals(day.getDayOfMonth(), reopened.getDatePicker().getDayOfMonth());
        host.received.clear();
        reopened.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(100);
        // The picked day's midnight in UTC-5, in epoch ms.
        long midnight = day.atStartOfDay(ZoneOffset.ofHours(-5)).toInstant().toEpochMilli();
        assertEquals(midnight, new JSONObject(assertSent("DatePicked").payload).getLong("date"));
        assertSent("date-picked");
        assertSent("DatePickerClosed");
    }

    @Test
    public void wrongInputKeepsDefaults() throws Exception {
        // no dateFormat: both formats keep their defaults, the zone is taken
        launch("{\"timeZone\":-300}", "#80112233");
        // Two days back is outside "Today", so it is formatted with the default "EE, M/d" pattern.
        long twoDaysAgo = now - 2 * 86400000L;
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("EE, M/d");
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT-05:00"));
        assertEquals(format.format(twoDaysAgo), TimeFormatter.formatWithToday(twoDaysAgo));
        // a colour that is not #RRGGBB is white
        for (TextView text : find(view("CVRInfoView"), TextView.class, new ArrayList<TextView>())) {
            assertEquals(Color.WHITE, text.getCurrentTextColor());
        }
        // an event date with fractional seconds is skipped, with what follows it in the call: nothing escapes
        String id = exec("addMotionEvents", "{\"motionEvents\":[{\"date\":\"2026-01-02T03:04:05.678Z\",\"id\":1,\"imageUrl\":\"x\"}]}");
        // Nothing at all is sent back on that call's id within 100 ms.
        assertNull(host.await(id, "", 100));
        id = exec("nothing", "");
        // An unknown action gets a reply that is not ok.
        assertFalse(host.await(id, "", 100).ok);
    }
}
