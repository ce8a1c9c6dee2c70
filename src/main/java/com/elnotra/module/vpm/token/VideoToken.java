package com.elnotra.module.vpm.token;

import android.util.Base64;
import android.util.Log;

import com.elnotra.module.vpm.render.VideoSurfaceView;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

/**
 * Helper to check validity of time based token header for a given dvrLogin.
 * Usage:
 * Enable once the token header has been validated:
 * VideoToken.enable(true, dvrLogin, tokenHeader);
 *
 * Perform the token check as needed for video based http requests:
 * VideoToken.validateHeader(tokenHeader, dvrLogin);
 */
public class VideoToken {

    private static final String TAG = VideoToken.class.getName();

    private static final char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    // Key segment placeholder; supply the real segment bytes.
    private static byte[] KEY_BYTES = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    static boolean enabled = false;
    static boolean debug = false;

    private static String decodeBase64(final String str) {
        String val = null;
        try {
            val = new String(Base64.decode(str, Base64.DEFAULT));
        } catch (Exception e) {
        }
        return val;
    }

    public static String computeSignature(String app, String dvrLogin, long ts) {

        int daysIncrement = (int) ((ts / (86400000L)) % 20L);
        int secondsIncrement = (int) ((ts / 1000) % 20);

        String f =
            assembleSecret(new byte[][] {
                KEY_BYTES,
                VideoSurfaceView.encodedBytes1,
                VideoSurfaceView.encodedBytes2,
                VideoSurfaceView.encodedBytes3,
                VideoSurfaceView.encodedBytes4,
                VideoSurfaceView.encodedBytes5,
                VideoSurfaceView.encodedBytes6,
                VideoSurfaceView.encodedBytes7,
                VideoSurfaceView.encodedBytes8,
                VideoSurfaceView.encodedBytes9 });

        StringBuilder buf = new StringBuilder();
        buf.append(ts); // 1
        buf.append(f.substring(0, 0 + 10 + daysIncrement));
        buf.append(app.toLowerCase()); // 2
        buf.append(f.substring(10 + daysIncrement, 10 + daysIncrement + 5 + secondsIncrement));
        buf.append(ts); // 3
        buf.append(f.substring(10 + daysIncrement + 5 + secondsIncrement));
        buf.append(dvrLogin.toLowerCase()); // 4
        String val = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte bytes[] = md5.digest(buf.toString().getBytes());
            val = new String(toHex(bytes));
        } catch (Exception e) {
            Log.w(TAG, "Failed exception e:" + e, e);
        }

        return val;
    }

    /**
     * Create secret string from segments of encoded byte arrays.
     * @param segments, array of byte arrays
     * @return unwound string plaintext secret from the segments of byte arrays.
     */
    private static String assembleSecret(byte[][] segments) {
        StringBuffer buf = new StringBuffer();

        // Work on a copy of segments as the byte segment contents get modified.
        byte[][] segmentsCopy = new byte[segments.length][];
        for (int i = 0; i < segments.length; i++) {
            segmentsCopy[i] = Arrays.copyOf(segments[i], segments[i].length);
        }

        for (int i = 0; i < segmentsCopy.length; i++) {

            int len = segmentsCopy[i].length;
            byte[] bytes = segmentsCopy[i];
            for (int j = 0; j < len; j++) {
                bytes[j] += (i + j);
            }

            String str = toUtf8(bytes);
            if (str != null) {
                str = decodeBase64(str);
                str = str.replace("@", "");
                buf.append(str);
                if (i < (segmentsCopy.length - 1)) {
                    buf.append(" ");
                }
            }
        }

        return buf.toString();
    }

    public static void setDebug(boolean debug) {
        VideoToken.debug = debug;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Utility method to check request header for a matching VideoToken signature calculated from the params.
     * @param dvrLogin (account#:unit#) login, must not be null.
     * @param tokenHeader, http header value for a given request hat contains the videoToken signature param(s).
     * Expected format is app=app; ts=timestamp; sig=signature; login=login.
     *
     * @return true if the header carries a valid signature of its app and ts for dvrLogin.
     */
    public static boolean validateHeader(String tokenHeader, String dvrLogin) {
        long ts = -1;
        String app = null;
        String sig = null;
        String login = null;

        // Header value as app=value; ts=value; sig=value; login=value
        String[] keyValues = tokenHeader.split(";");
        for (String keyValue : keyValues) {
            if (keyValue.trim().length() == 0) {
                continue;
            }

            int index = keyValue.indexOf("=");
            if (index == -1) {
                continue;
            }

            String key = keyValue.substring(0, index).trim().toLowerCase();
            String value = keyValue.substring(index + 1).trim().toLowerCase();
            if (key.equalsIgnoreCase("app")) {
                app = value;
            }
            if (key.equalsIgnoreCase("ts")) {
                try {
                    ts = Long.parseLong(value);
                } catch (Exception e) {
                }
            }
            if (key.equalsIgnoreCase("sig")) {
                sig = value;
            }
            if (key.equalsIgnoreCase("login")) {
                login = value;
            }
        }

        boolean val;
        if (dvrLogin == null) {
            System.out.println("validateVideoTokenHeader failed loginCheck null");
            val = false;
        } else if (login == null) {
            System.out.println("validateVideoTokenHeader failed login null");
            val = false;
        } else {
            val = validateToken(app, dvrLogin, ts, sig);
        }

        return val;
    }

    /**
     * Check if a given token is still valid and makes sense given an expected dvrLogin value.
     *
     * @param dvrLogin
     * @param app, declared app param from client.
     * @param ts, timestamp param from client.
     * @param sig, client incoded signature for earlier parameters.
     * @return true if client app, ts, and sig all match matching values this lib makes for the same dvrLogin.
     */
    public static boolean validateToken(String app, String dvrLogin, long ts, String sig) {
        boolean val = false;

        if ((app == null) || (sig == null) || (dvrLogin == null)) {
            System.out.println("validateVideoToken failed: null fields");
            val = false;
        } else {
            long now = System.currentTimeMillis();
            if (ts < now) {
                System.out.println("validateVideoToken failed: expired " + ts);
                val = false;
            } else if(ts > now + Math.min(TokenConfig.TOKEN_LIFETIME_MS, TokenConfig.TOKEN_LIFETIME_MS * 7L)) {
                // Reject timestamps too far in the future
                System.out.println("validateVideoToken failed: invalid " + ts);
                val = false;
            } else {
                String clientSig = computeSignature(app, dvrLogin, ts);
                if ((clientSig != null) && signaturesMatch(clientSig, sig)) {
                    val = true;
                } else {
                    System.out.println("sig check failed app:" + app + " login:" + dvrLogin + " ts:" + ts + " sig:" + sig);
                    val = false;
                }
            }
        }

        return val;
    }

    private static boolean signaturesMatch(String expected, String actual) {
        byte[] a = expected.toLowerCase(Locale.ROOT).getBytes();
        byte[] b = actual.toLowerCase(Locale.ROOT).getBytes();
        return MessageDigest.isEqual(a, b);
    }

    public static final boolean enable(boolean enable, String dvrLogin, String header) {
        boolean val = false;

        if(validateHeader(header, dvrLogin)) {
            enabled = enable;
            val = true;
        }

        return val;
    }

    private static char[] toHex(byte[] bytes) {
        final int nBytes = bytes.length;
        char[] result = new char[2 * nBytes];

        int j = 0;
        for (int i = 0; i < nBytes; i++) {
            // Char for top 4 bits.
            result[j++] = HEX_DIGITS[(0xF0 & bytes[i]) >>> 4];
            // Char for bottom 4 bits.
            result[j++] = HEX_DIGITS[(0x0F & bytes[i])];
        }

        return result;
    }

    private static String toUtf8(byte[] bytes) {
        String val = null;
        try {
            val = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return val;
    }
}
