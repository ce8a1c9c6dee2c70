package com.normetro.rtsp.header;

/**
 * The CSeq header field serves to order responses to RTSP requests. The header
 * of the response repeats the CSeq header of the request. This allows a client
 * to correlate responses with requests.
 */
public interface CSeqHeader extends Header {

	public static final String NAME = "CSeq";

	public abstract int getSequenceNumber();

	/**
	 * A response repeats this number from its request, which makes it the key for matching them.
	 */
	public abstract void setSequenceNumber(int seq);
}
