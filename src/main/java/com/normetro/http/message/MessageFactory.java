package com.normetro.http.message;

import com.normetro.http.header.impl.StatusLine;

/**
 * Loaded by name by HttpFactory.
 */
public class MessageFactory {

    /**
     * An HTTP/1.0 response with the standard reason phrase of the code.
     */
    public Response createResponse(int statusCode, Request request) {
        Response response = new Response();
        response.setStatusLine(new StatusLine("HTTP/1.0", statusCode, getReasonPhrase(statusCode)));
        return response;
    }

    /**
     * Reason phrases of RFC 1945 and RFC 2326 for the codes these stacks answer or meet.
     */
    public static String getReasonPhrase(int statusCode) {
        switch (statusCode) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 454: return "Session Not Found";
            case 461: return "Unsupported Transport";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            default: return statusCode < 300 ? "OK" : "Error";
        }
    }
}
