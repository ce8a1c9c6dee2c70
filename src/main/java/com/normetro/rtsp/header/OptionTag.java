/*
 * A single option tag string that can be read and replaced.
 */
package com.normetro.rtsp.header;

public interface OptionTag {

	public abstract String getOptionTag();

	public abstract void setOptionTag(String optionTag);

}
