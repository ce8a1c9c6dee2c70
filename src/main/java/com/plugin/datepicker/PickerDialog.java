package com.plugin.datepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;

/**
 * Abstract class for creating picker dialogs, it will add a cancel/ok buttons on bottom of the dialog box.
 * A picker dialog can have one or more picker in it, pickers can be formatted or not.
 */
public abstract class PickerDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener {
	private Context context; // Context for dialog
	private LinearLayout pickerRow; // Layout row that showing pickers 
	
	/**
	 * Filled in column order by buildLayout, so subclasses read each value by its column index.
	 */
	protected ArrayList<NumberPicker> pickers = new ArrayList<NumberPicker>(); // Pickers in the dialog
	protected CallbackContext callback; // Callback context for returning picked date to dialogs caller
	
	/**
	 * Static, so the labels are shared by every dialog and read only in the constructor;
	 * setButtonLabels must be called before a dialog is created to affect it.
	 */
	private static String positiveLabel = ""; // Label for positive button
	private static String negativeLabel = ""; // Label for negative button

	/**
	 * @param context Context for dialog
	 * @param theme Theme of dialog
	 * @param callback Callback context for returning picked date to dialogs caller
	 * @param message Message showing in dialog
	 */
	public PickerDialog(Context context, int theme, CallbackContext callback, String message) {
		super(context, theme);
		
		// Add buttons to dialog
		this.context = context;
		this.callback = callback;
		// Both buttons route to this object's onClick, which dispatches to onResult or onCancel.
		this.setButton(AlertDialog.BUTTON_POSITIVE, positiveLabel, this);
		this.setButton(AlertDialog.BUTTON_NEGATIVE, negativeLabel, this);
		this.setMessage(message);
	}
	
	/**
	 * Set labels for positive and negative button of dialog.
	 * @param positive Label for positive button.
	 * @param negative Label for negative button.
	 */
	public static void setButtonLabels(String positive, String negative) {
		PickerDialog.positiveLabel = positive;
		PickerDialog.negativeLabel = negative;
	}
	
	/**
	 * Create layout, it's one row per dialog with a picker pickerColumn.
	 * @param pickerColumns Array of columns who will configure pickers.
	 */
	public void buildLayout(PickerColumn[] pickerColumns) {

		// Container for dialog items
		FrameLayout dialogContent = new FrameLayout(context);
		
		// Add a row for pickers
		pickerRow = new LinearLayout(context);
		pickerRow.setOrientation(LinearLayout.HORIZONTAL);
		
		// Create pickers and add them to a row
		for(int i = 0; i < pickerColumns.length; ++i) {
			// Columns are added in array order; a linked column uses the picker added just before
			// it, so a linked column must not come first.
			addPickerColumn(context, pickerColumns[i]);
		}
		
		// Add row to the dialog content
		FrameLayout.LayoutParams rowLayoutParams = new FrameLayout.LayoutParams
			(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		rowLayoutParams.gravity = Gravity.CENTER;
		dialogContent.addView(pickerRow, rowLayoutParams);

		// Set dialog content to the dialog
		this.setView(dialogContent);
	}
	
	/**
	 * Handle click on positive or negative button on dialog
	 */
    public void onClick(DialogInterface dialog, int which) {
        // Any other button id is ignored.
        switch (which) {
            case BUTTON_POSITIVE:
              this.onResult();
                break;
            case BUTTON_NEGATIVE:
            	this.onCancel();
                break;
            default:
                break;
        }
    }
	
	/**
	 * Add a picker pickerColumn to dialog pickerColumn.
	 * @param context Context of the dialog.
	 * @param pickerColumn Properties of the column.
	 */
	private void addPickerColumn(Context context, PickerColumn pickerColumn) {
		// Add unit before picker
		if(!pickerColumn.getPrefix().equals("")) {
			TextView unit = new TextView(context);
			unit.setText(pickerColumn.getPrefix());
			unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			// Unit labels get a 5 px side margin; the picker itself gets none.
			addRowView(unit, 5);
		}
		
		// Add picker & his listener
		final NumberPicker picker = new NumberPicker(context);
		// The range is 0 to maxValue inclusive, matching the maxValue + 1 labels a formatted
		// column builds.
		picker.setMinValue(0);
		picker.setMaxValue(pickerColumn.getMaxValue());
		if(!pickerColumn.isPlain()) {
			// Displayed values are set after the range so that the label array covers every value
			// from 0 to maxValue.
			picker.setDisplayedValues(pickerColumn.getDisplayedValues());
		}
		
		// Should linked from another picker ? 
		if(pickerColumn.isLinked()) {
			// Pickers is not painted already, we use previous view as link
			final NumberPicker linkedPicker = pickers.get(pickers.size()-1);
			
			// Wrapping around this picker carries over to the linked picker
			NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					// Only a wrap-around step carries over: max to min adds one to the linked
					// picker, and min to max subtracts one, e.g. minutes 59 to 00 raises the hours
					// by one.
					if(oldVal == picker.getMaxValue() && newVal == picker.getMinValue()) {
					    linkedPicker.setValue(linkedPicker.getValue() + 1);
					}
					else if(oldVal == picker.getMinValue() && newVal == picker.getMaxValue()) {
					    linkedPicker.setValue(linkedPicker.getValue() - 1);
					}
				}
			};
			picker.setOnValueChangedListener(listener);
		}
		// The picker is added to the row and to pickers together, so list index and position in
		// the row stay in step.
		addRowView(picker, 0);
		pickers.add(picker);
		
		// Add unit after picker
		if(!pickerColumn.getSuffix().equals("")) {
			TextView unit = new TextView(context);
			unit.setText(pickerColumn.getSuffix());
			unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			addRowView(unit, 5);
		}
	}
	
	/**
	 * Add a view to the pickers row.
	 * @param view View to add to the row.
	 * @param margin Margin around the view.
	 */
	private void addRowView(View view, int margin) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		// Margins are horizontal only, spacing units from their picker.
		lp.setMargins(margin, 0, margin, 0);
		pickerRow.addView(view, lp);
	}
	
	/**
	 * Action on positive button click.
	 */
	abstract void onResult();
	
	/**
	 * Action on negative button click.
	 */
	abstract void onCancel();
}
