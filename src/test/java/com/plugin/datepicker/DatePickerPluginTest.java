/*
 * Opens the duration picker through the host's Cordova bridge, then drives it like a user would:
 * button clicks and synthetic finger drags on its two NumberPickers. It checks the JSON the plugin
 * sends back on the callback id. dialog() returns Robolectric's most recently shown dialog, so
 * every helper acts on the dialog opened by the latest show().
 */
package com.plugin.datepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.NumberPicker;

import com.webileapps.fragments.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The duration picker opened through the host's bridge and answered as the user presses and turns it. */
@RunWith(RobolectricTestRunner.class)
public class DatePickerPluginTest {
    private Host host;

    @Before
    public void start() {
        host = new Host();
    }

    /**
     * Returns the callback id that host.await later matches replies against.
     */
    private String show(int hours, int minutes) throws Exception {
        String id = host.exec("DatePickerPlugin", "show", "[{\"mode\":\"duration\",\"hours\":" + hours
                + ",\"minutes\":" + minutes + ",\"okText\":\"OK\",\"cancelText\":\"Cancel\"}]");
        // Idling runs the main looper so the dialog exists before dialog() reads it.
        host.idle(100);
        return id;
    }

    private DurationPickerDialog dialog() {
        return (DurationPickerDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int buttonId) throws Exception {
        dialog().findViewById(buttonId).performClick();
        host.idle(100);
    }

    /** A finger turning the picker by one row: up (1) shows the next value, down (-1) the previous. */
    private void turn(NumberPicker picker, int rows) throws Exception {
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f;
        // The first move lands one pixel past the touch slop, so the picker takes it as a drag;
        // the sign of rows sets the direction.
        float slop = rows * (ViewConfiguration.get(picker.getContext()).getScaledTouchSlop() + 1);
        // One row is a third of the picker's height; for example, a 300 px picker moves 100 px per
        // row.
        float row = rows * picker.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Seven moves spread the drag over 300 ms in equal sixths of a row.
        for (int i = 0; i <= 6; i++) {
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 + 50 * i, MotionEvent.ACTION_MOVE, x, y - slop - row * i / 6, 0));
        }
        // The same point is repeated at 1000 ms before the release, so the last move adds no
        // distance.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y - slop - row, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - slop - row, 0));
        // The idle gives the picker time to settle after the release.
        host.idle(500);
    }

    @Test
    public void okSendsTheShownThenTheTurnedValues() throws Exception {
        String id = show(1, 30);
        assertEquals("OK", dialog().getButton(DurationPickerDialog.BUTTON_POSITIVE).getText().toString());
        press(android.R.id.button1);
        Host.Message m = host.await(id, "duration", 1000);
        assertEquals("{\"mode\":\"duration\",\"hours\":1,\"minutes\":30}", m.payload);
        // keep is false, so the callback gets no further results.
        assertFalse(m.keep);

        id = show(5, 20);
        // Hours go from 5 up to 6 and minutes from 20 down to 19, which is the payload asserted
        // below.
        turn(dialog().pickers.get(0), 1);
        turn(dialog().pickers.get(1), -1);
        press(android.R.id.button1);
        assertEquals("{\"mode\":\"duration\",\"hours\":6,\"minutes\":19}", host.await(id, "duration", 1000).payload);
    }

    @Test
    public void cancelClosesAndSendsNothing() throws Exception {
        String id = show(1, 30);
        press(android.R.id.button2);
        assertFalse(dialog().isShowing());
        // An empty text matches any payload, so null means nothing at all was sent for this
        // callback.
        assertNull(host.await(id, "", 500));
    }

    @Test
    public void wrappingMinutesCarriesIntoHours() throws Exception {
        show(1, 59);
        NumberPicker hours = dialog().pickers.get(0), minutes = dialog().pickers.get(1);
        // Minutes wrap from 59 to 0 and carry hours from 1 to 2; turning back restores 1:59.
        turn(minutes, 1);
        assertEquals(2, hours.getValue());
        assertEquals(0, minutes.getValue());
        turn(minutes, -1);
        assertEquals(1, hours.getValue());
        assertEquals(59, minutes.getValue());
        assertTrue(dialog().isShowing());
    }
}
