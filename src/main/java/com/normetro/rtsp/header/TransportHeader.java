package com.normetro.rtsp.header;

/**
 * One transport spec: protocol/profile[/lower-transport] followed by parameters (RFC 2326 12.39).
 */
public interface TransportHeader extends Header, Parameters {
	public static final String NAME = "Transport";

	/** "TCP" or "UDP"; null when the spec names none. */
	public String getLowerTransport();

	/** The first port of client_port; -1 when absent. */
	public int getClientPortLow();
}
