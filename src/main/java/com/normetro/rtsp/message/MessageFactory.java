package com.normetro.rtsp.message;

import com.normetro.rtsp.header.CSeqHeader;
import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.Version;
import com.normetro.rtsp.header.impl.StatusLine;

/**
 * Loaded by name by RtspFactory.
 */
public class MessageFactory {

	/**
	 * An RTSP/1.0 response with the standard reason phrase, answering the request's CSeq.
	 */
	public Response createResponse(int statusCode, Request request) {
		Response response = new Response();
		response.setStatusLine(new StatusLine(Version.RTSP_VERSION_STRING, statusCode,
				com.normetro.http.message.MessageFactory.getReasonPhrase(statusCode)));
		Header cseq = request.getHeader(CSeqHeader.NAME);
		if (cseq != null) {
			response.addHeader(cseq);
		}
		return response;
	}
}
