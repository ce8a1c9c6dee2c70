/*
 * Splits a value into a leading item, kept as the parent's value, and a NameValueList of
 * parameters; getValue joins them again. The typed getters read either the item or one parameter.
 * setValue reparses from scratch, while the parameter setters and setAcceptLanguage change one
 * part and leave the other as it is.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.AcceptLanguageHeader;
import com.normetro.rtsp.header.RTPInfoHeader;
import com.normetro.rtsp.header.SessionHeader;
import com.normetro.rtsp.header.TransportHeader;
import com.normetro.rtsp.util.NameValueList;

import java.util.Iterator;
import java.util.Locale;

/**
 * A header whose value is an item followed by ";name[=value]" parameters: Session, Transport,
 * Accept-Language and RTP-Info. A first part holding '=' is a parameter too (RTP-Info's url).
 */
public class ParametersHeaderImpl extends HeaderImpl implements SessionHeader, TransportHeader,
		AcceptLanguageHeader, RTPInfoHeader {

	private NameValueList m_parameters = new NameValueList("", ";");

	public ParametersHeaderImpl(String name, String value) {
		// Parses the value here, after the field initialisers have run, so m_parameters exists
		// when setValue fills it.
		super(name, null);
		setValue(value);
	}

	/** The item and its parameters. */
	@Override
	public String getValue() {
		String item = super.getValue();
		if (m_parameters.isEmpty()) {
			return item;
		}
		// With an empty item, as for RTP-Info, the parameters are written without a leading ';'.
		return item.length() == 0 ? m_parameters.encode() : item + ";" + m_parameters.encode();
	}

	@Override
	public void setValue(String value) {
		m_parameters = new NameValueList("", ";");
		String[] parts = value.split(";");
		int first = parts[0].contains("=") ? 0 : 1;
		super.setValue(first == 0 ? "" : parts[0].trim());
		for (int i = first; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (parts[i].trim().length() > 0) {
				setParameter(eq == -1 ? parts[i].trim() : parts[i].substring(0, eq).trim(),
						eq == -1 ? "" : parts[i].substring(eq + 1).trim());
			}
		}
	}

	/** The item alone, without parameters. */
	private String getItem() {
		return super.getValue();
	}

	public String getParameter(String parameterName) {
		return m_parameters.getValueAsString(parameterName);
	}

	public Iterator<String> getParameterNames() {
		return m_parameters.getNames();
	}

	public void removeParameter(String parameterName) {
		m_parameters.removeName(parameterName);
	}

	public void setParameter(String parameterName, String parameterValue) {
		m_parameters.setValue(parameterName, parameterValue);
	}

	private int getIntParameter(String name) {
		String value = getParameter(name);
		// An absent parameter gives -1; for a range only the low end counts, so
		// client_port=8000-8001 gives 8000.
		return value == null ? -1 : Integer.parseInt(value.split("-")[0].trim());
	}

	public String getSessionId() {
		return getItem();
	}

	public int getTimeout() {
		return getIntParameter("timeout");
	}

	public String getLowerTransport() {
		String[] parts = getItem().split("/");
		// Returns the third '/' field, upper-cased: "RTP/AVP/tcp" gives TCP, and "RTP/AVP" gives
		// null.
		return parts.length < 3 ? null : parts[2].toUpperCase(Locale.ROOT);
	}

	public int getClientPortLow() {
		return getIntParameter("client_port");
	}

	public Locale getAcceptLanguage() {
		return new Locale(getItem());
	}

	/** The q parameter; 1 when absent (RFC 2616 14.4). */
	public float getQValue() {
		String q = getParameter("q");
		return q == null ? 1f : Float.parseFloat(q);
	}

	public void setAcceptLanguage(Locale language) {
		// Goes through the parent's setter so only the item changes; this class's setValue would
		// reparse and clear the parameters.
		super.setValue(language.getLanguage());
	}

	public void setQValue(float qvalue) {
		setParameter("q", Float.toString(qvalue));
	}

	public int getRtpTime() {
		return getIntParameter("rtptime");
	}

	public int getSeq() {
		return getIntParameter("seq");
	}

	public String getURL() {
		return getParameter("url");
	}

	public void setRtpTime(int rtpTime) {
		setParameter("rtptime", Integer.toString(rtpTime));
	}

	public void setSeq(int seq) {
		setParameter("seq", Integer.toString(seq));
	}

	public void setURL(String url) {
		setParameter("url", url);
	}
}
