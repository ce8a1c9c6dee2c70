/*
 * Keeps one value string, set through the parent's setValue, and reads it back through typed
 * views. Numbers are parsed from the trimmed text on each read, and strings, products and content
 * types are split or joined on demand. Nothing is cached, and each setter replaces the whole
 * value.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.AcceptHeader;
import com.normetro.rtsp.header.AuthorizationHeader;
import com.normetro.rtsp.header.CSeqHeader;
import com.normetro.rtsp.header.ConnectionHeader;
import com.normetro.rtsp.header.ContentEncodingHeader;
import com.normetro.rtsp.header.ContentLanguageHeader;
import com.normetro.rtsp.header.ContentLengthHeader;
import com.normetro.rtsp.header.ContentTypeHeader;
import com.normetro.rtsp.header.ExpiresHeader;
import com.normetro.rtsp.header.ExtensionHeader;
import com.normetro.rtsp.header.ProxyRequireHeader;
import com.normetro.rtsp.header.PublicHeader;
import com.normetro.rtsp.header.RequireHeader;
import com.normetro.rtsp.header.ServerHeader;
import com.normetro.rtsp.header.UnsupportedHeader;
import com.normetro.rtsp.header.UserAgentHeader;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * An RTSP header of a name and its value text; the typed getters and setters read and write that
 * text, so one class serves every header whose value is a single item.
 */
public class HeaderImpl extends com.normetro.http.header.impl.HeaderImpl implements ExtensionHeader,
		CSeqHeader, ContentLengthHeader, ExpiresHeader, AuthorizationHeader, ServerHeader, UserAgentHeader,
		PublicHeader, ConnectionHeader, ContentEncodingHeader, ContentLanguageHeader, RequireHeader,
		ProxyRequireHeader, UnsupportedHeader, AcceptHeader, ContentTypeHeader {

	public HeaderImpl(String name, String value) {
		super(name, value);
	}

	/**
	 * Used by the numeric getters; whitespace is trimmed first, so " 12 " reads as 12, while empty
	 * or non-numeric text throws NumberFormatException.
	 */
	private int getInt() {
		return Integer.parseInt(getValue().trim());
	}

	public int getSequenceNumber() {
		return getInt();
	}

	public void setSequenceNumber(int seq) {
		setValue(Integer.toString(seq));
	}

	public void setContentLength(int len) {
		setValue(Integer.toString(len));
	}

	public int getExpires() {
		return getInt();
	}

	public void setExpires(int expTime) {
		setValue(Integer.toString(expTime));
	}

	public String getAuthorization() {
		return getValue();
	}

	/**
	 * Joins scheme and credentials with one space, so scheme Digest with credentials username=x
	 * gives "Digest username=x"; getAuthorization returns that whole text.
	 */
	public void setAuthorization(String scheme, String credentials) {
		setValue(scheme + " " + credentials);
	}

	/** Products are separated by spaces, e.g. "iControl Applet 1.0". */
	public ListIterator<String> getProduct() {
		// Arrays.asList gives a fixed-size list, so the iterator's add and remove throw
		// UnsupportedOperationException; an empty value gives one empty product.
		return Arrays.asList(getValue().split(" ")).listIterator();
	}

	public void setProduct(List<String> product) {
		setValue(String.join(" ", product));
	}

	public String getEncoding() {
		return getValue();
	}

	public void setEncoding(String contentEncoding) {
		setValue(contentEncoding);
	}

	public String getOptionTag() {
		return getValue();
	}

	public void setOptionTag(String optionTag) {
		setValue(optionTag);
	}

	/** The type of "type/subtype[;parameters]". */
	public String getContentType() {
		// Splits only on '/', so "application/sdp;x=1" gives "application", and a value without
		// '/' gives the whole trimmed text.
		return getValue().split("/")[0].trim();
	}

	/** The subtype of "type/subtype[;parameters]"; null without '/'. */
	public String getContentSubType() {
		// Splitting on both '/' and ';' puts the subtype second: "application/sdp;x=1" becomes
		// [application, sdp, x=1] and yields "sdp".
		String[] parts = getValue().split("[/;]");
		return parts.length < 2 ? null : parts[1].trim();
	}

	public void setContentType(String contentType) {
		// Rebuilds the value from the new type and the current subtype; any ";parameters" are not
		// carried over.
		setValue(contentType + "/" + getContentSubType());
	}

	public void setContentSubType(String contentSubType) {
		// Does the same rebuild with the roles swapped, so "text/plain;x=1" with subtype html
		// becomes "text/html".
		setValue(getContentType() + "/" + contentSubType);
	}
}
