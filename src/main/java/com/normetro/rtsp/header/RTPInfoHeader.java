package com.normetro.rtsp.header;

/**
 * The RTP-Info header is used to ensure the degree of reliability and
 * synchronization for the particular application needed and to address
 * robustness against packet loss.
 * 
 */
public interface RTPInfoHeader extends Header, Parameters {

	public static final String NAME = "RTP-Info";

	/**
	 * RTP timestamp and sequence number are ints, matching HeaderFactory.createRTPInfoHeader.
	 */
	public abstract int getRtpTime();

	public abstract int getSeq();

	public abstract String getURL();

	public abstract void setRtpTime(int rtpTime);

	public abstract void setSeq(int seq);

	public abstract void setURL(String url);
}
