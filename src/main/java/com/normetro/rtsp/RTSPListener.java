package com.normetro.rtsp;

import com.normetro.rtsp.message.Request;

import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * Told by the client and server sessions of their progress and of the media they receive.
 */
public interface RTSPListener {
	/** Where media arrived: interleaved on the RTSP connection, or on an audio/video UDP pair. */
	enum RTPChannel { INTERLEAVED, AUDIO, VIDEO }

	enum ProtocolChannel { RTP, RTCP }

	/** The "video_..." and "audio_..." attributes of the DESCRIBE answer. */
	void sdpAttributesParsed(Properties p);

	void rtspSessionSetupCompleted(Session s);

	void rtspSessionEnded(Session s);

	void rtspSessionStarted(Session s);

	/** A server session needs the description (setProperties) to answer DESCRIBE. */
	void rtspSessionDescriptionNeeded(Session s);

	void rtspSessionDescriptionAvailable(Session s);

	/** A server session received a request it leaves to the listener (OPTIONS, PAUSE ...). */
	void rtspSessionCommandReceived(Session s, Request r);

	void rtspData(Session s, RTPChannel c, ProtocolChannel pc, ByteBuffer data);
}
