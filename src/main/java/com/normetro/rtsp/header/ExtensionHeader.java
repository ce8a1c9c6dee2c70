package com.normetro.rtsp.header;

/**
 * This interface represents a header extension for other unknown and unmodeled
 * headers.
 */
public interface ExtensionHeader extends Header {
	/**
	 * The value is kept as raw text because the header has no modeled structure.
	 */
	public abstract void setValue(String value);

	public abstract String getValue();
}
