package com.plugin.datepicker;

/**
 * This class handle colum(s) of a picker in a dialog.
 */
public class PickerColumn {
	private String prefix = ""; // Prefix of the column, for units, appear before picker
	private String suffix = ""; // Suffix of the column, for units, appear after picker
	/**
	 * Stays true unless the column is formatted; a plain picker shows raw numbers.
	 */
	private boolean plain = true; // Must pickercolumn values should be formatted with "0" ? 
	/**
	 * Null for plain columns; otherwise it holds one label per value.
	 */
	private String[] displayedValues; // Custom text value of picker 
	/**
	 * When true, the picker added just before this column receives the carry when this one wraps.
	 */
	private boolean linked; // Check if this picker picker is linked to the previous pickerColumn
	/**
	 * Values run from 0 to this number inclusive.
	 */
	private int maxValue;
	
	/**
	 * Build a column with values from 0 to maxValue.
	 * @param maxValue Highest value of the column
	 * @param formatted Set if values should be formatted with "0" or not
	 * @param prefix String before the column
	 * @param suffix String after the column
	 * @param linked Check if this picker picker is linked to the previous pickerColumn
	 */
	PickerColumn(int maxValue, boolean formatted, String prefix, String suffix, boolean linked){
		this.maxValue = maxValue;
		this.prefix = prefix;
		this.suffix = suffix;
		this.linked = linked;
		if(formatted) {
			// One label per value from 0 to maxValue, hence maxValue + 1 entries.
			this.displayedValues = new String[maxValue + 1];
			for(int i = 0; i <= maxValue; ++i) {
				// Single digits get a leading zero: 5 becomes "05", while 12 stays "12".
				this.displayedValues[i] =  (i < 10 ? "0" : "") + i;
			}
			this.plain = false;
		}
	}
	
	/**
	 * Getter for prefix property.
	 * @return The prefix.
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Getter for suffix property. 
	 * @return The suffix
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * Getter for plain property.
	 * @return The plain
	 */
	public boolean isPlain() {
		return plain;
	}
	
	/**
	 * Getter for maxValue property.
	 * @return The maxValue
	 */
	public int getMaxValue() {
		return maxValue;
	}

	/**
	 * Getter for linked property.
	 * @return The linked
	 */
	public boolean isLinked() {
		return linked;
	}

	/**
	 * Getter for displayedValues property.
	 * @return The displayedValues
	 */
	public String[] getDisplayedValues() {
		return displayedValues;
	}
}
