package com.normetro.rtsp.header;

import java.util.List;
import java.util.ListIterator;

/**
 * The User-Agent request-header field contains information about the user agent
 * originating the request. This is for statistical purposes, the tracing of
 * protocol violations, and automated recognition of user agents for the sake of
 * tailoring responses to avoid particular user agent limitations. User agents
 * SHOULD include this field with requests. The field can contain multiple
 * product tokens and comments identifying the agent and any subproducts which
 * form a significant part of the user agent. By convention, the product tokens
 * are listed in order of their significance for identifying the application.
 */
public interface UserAgentHeader extends Header {

	public static final String NAME = "User-Agent";

	/**
	 * Iterates the product tokens in the order they were given, most significant first.
	 */
	public ListIterator<String> getProduct();

	/**
	 * The list order is the significance order, so callers put the main product first and
	 * subproducts after it.
	 */
	public void setProduct(List<String> product);

}
