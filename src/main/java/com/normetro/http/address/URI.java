package com.normetro.http.address;

/**
 * A URI as it appears in a request line. HttpURL is the parsed http/https form.
 */
public interface URI {
}
