package com.elnotra.module.vpm.token;

/**
 * Token http header field name and token lifetime.
 */
public class TokenConfig {

    public static final String VIDEO_TOKEN_HEADER = "X-videoToken";

     public static long TOKEN_LIFETIME_MS = 15*60*1000;// milliseconds
}
