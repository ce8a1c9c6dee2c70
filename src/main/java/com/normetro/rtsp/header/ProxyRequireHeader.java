/*
 * Types the RTSP Proxy-Require header, which also carries an option tag.
 */
package com.normetro.rtsp.header;

public interface ProxyRequireHeader extends Header, OptionTag {
	public static final String NAME = "Proxy-Require";
}
