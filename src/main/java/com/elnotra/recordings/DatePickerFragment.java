/*
 * A dialog fragment that lets the user pick a calendar day, reporting its midnight in the
 * configured time zone to the plugin. onCreateDialog opens on the last picked day, else on the
 * date picker button's last update time or now, bounded by today and the retention period.
 * saveAndDismiss keeps the shown selection for the next opening, and onStart/onStop keep a started
 * flag that the player reads to hold off auto-hiding.
 */
package com.elnotra.recordings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

public class DatePickerFragment extends android.support.v4.app.DialogFragment implements DatePickerDialog.OnDateSetListener {
    private TimeZone timeZone;
    private CVRPlugin plugin;
    private DatePickerButton dateButton;
    private DatePickerDialog dialog;
    private boolean started;

    /**
     * -1 means no saved pick; saveAndDismiss fills these and onCreateDialog consumes them once.
     */
    private int pickedDay = -1, pickedMonth = -1, pickedYear = -1;

    public DatePickerFragment() {
        // Required empty public constructor
    }

    public void setPlugin(CVRPlugin p) {
        plugin = p;
    }

    public void setDateButton(DatePickerButton btn) {
        dateButton = btn;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // start from the last shown time (or now) in the configured time zone,
        // unless a date was picked before
        timeZone = TimeFormatter.getTimeZone();
        long millis = dateButton == null ? System.currentTimeMillis() : dateButton.getLastUpdateMillis();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.setTimeZone(timeZone);
        // Month is 0-based in Calendar, so 0 (January) is a valid saved value and uses >=, while
        // day and year must be positive.
        int year = pickedYear > 0 ? pickedYear: c.get(Calendar.YEAR);
        int month = pickedMonth >= 0 ? pickedMonth: c.get(Calendar.MONTH);
        int day = pickedDay > 0 ? pickedDay: c.get(Calendar.DAY_OF_MONTH);
        pickedDay = -1;
        pickedMonth = -1;
        pickedYear = -1;

        // Create a new instance of DatePickerDialog and return it
        dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // The selectable range runs from now minus the retention period up to now.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis()); // can't go past today
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - TimeFormatter.retentionPeriod);
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // Build midnight of the picked day in the configured time zone
        Calendar c = Calendar.getInstance();
        // Uses the zone read in onCreateDialog, so the dialog must have been created first.
        c.setTimeZone(timeZone);
        // Set the Date from the DatePicker
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long date =  c.getTimeInMillis();

        plugin.notifyDatePicked(date);

        saveAndDismiss();
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        // Runs on every stop, including after saveAndDismiss, so the plugin hears of each close.
        plugin.notifyDatePickerClosed();
    }

    public void saveAndDismiss() {
        pickedDay = dialog.getDatePicker().getDayOfMonth();
        pickedMonth =  dialog.getDatePicker().getMonth();
        pickedYear = dialog.getDatePicker().getYear();
        dismiss();
    }
}
