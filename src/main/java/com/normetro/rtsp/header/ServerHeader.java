package com.normetro.rtsp.header;

import java.util.List;
import java.util.ListIterator;

/**
 * The Server response-header field contains information about the software used
 * by the origin server to handle the request. The field can contain multiple
 * product tokens to identify the server and any significant subproducts. The
 * product tokens are listed in order of their significance for identifying the
 * application.
 */
public interface ServerHeader extends Header {

	public static final String NAME = "Server";

	/**
	 * Returns an iterator over the product tokens in significance order, not the list itself.
	 */
	public ListIterator<String> getProduct();

	public void setProduct(List<String> product);
}
