package com.normetro.rtsp.header;

import java.util.Locale;

/**
 * The Accept-Language request-header field is similar to the Accept-Encoding
 * header field, but restricts the set of natural languages that are preferred
 * as a response to the request. This header field lists those languages in
 * order of preference.
 */
public interface AcceptLanguageHeader extends Header, Parameters {

	public static final String NAME = "Accept-Language";

	/**
	 * Each instance holds one Locale with its own q-value.
	 */
	public abstract Locale getAcceptLanguage();

	public abstract float getQValue();

	public abstract void setAcceptLanguage(Locale language);

	public abstract void setQValue(float qvalue);
}
