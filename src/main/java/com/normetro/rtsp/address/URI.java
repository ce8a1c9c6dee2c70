package com.normetro.rtsp.address;

/**
 * A URI as it appears in an RTSP request line; RtspURL is the parsed rtsp/rtsps form.
 */
public interface URI extends com.normetro.http.address.URI {
}
