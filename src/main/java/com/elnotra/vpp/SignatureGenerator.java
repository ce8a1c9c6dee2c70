/*
 * Builds a signed credential string of the form app=...;login=...;ts=...;sig=..., where sig is the
 * uppercase hex MD5 of a mix of the timestamp, the lowercased app key and login name, and three
 * slices of a fixed secret. The points where the secret is cut depend on the timestamp. Returns
 * null if the digest cannot be computed.
 */
package com.elnotra.vpp;

import java.security.MessageDigest;

public class SignatureGenerator {

    private static final String className = SignatureGenerator.class.getName();

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    private static final int MS_PER_DAY = 86400000;
    // milliseconds in a 15 minutes period.
    private static final int FIFTEEN_MINUTES = 15 * 60 * 1000;

    // signing secret mixed into the signature input; must be longer than 53 characters
    private static final String SIGNATURE_SECRET =
            "SIGNATURE_SECRET_PLACEHOLDER_SIGNATURE_SECRET_PLACEHOLDER_SIGNATURE_SECRET_P";

    private boolean logEnabled = false;
    private boolean verbose = false;

    /**
     * Each byte becomes two hex characters, high nibble first; masking drops the sign extension,
     * so byte -1 yields "FF" and 0x3A yields "3A".
     */
    private static char[] toHex(
            byte[] data) {
        final int l = data.length;
        final char[] out = new char[l << 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = HEX_DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = HEX_DIGITS[0x0F & data[i]];
        }
        return out;
    }

    public String buildSignature(String appKey, String loginName, long javascriptDateMilli) {
        long currentDateUnix;
        // -1 is the only value that selects the clock instead of the caller's timestamp.
        if (javascriptDateMilli == -1) {
            // dont use given number, use the current time plus 15 minutes
            currentDateUnix = (System.currentTimeMillis() + FIFTEEN_MINUTES);
        } else {

            // the javascript has the milliseconds so we dont need to be multiplying by a 1000
            currentDateUnix = javascriptDateMilli;
        }

        // For a non-negative timestamp both indices lie in 0..19, so the furthest cut is at 10 +
        // 19 + 5 + 19 = 53; a timestamp of 90061000 ms gives modeDay 1 and modeSeed 1.
        int modeDay = (int) ((currentDateUnix / (MS_PER_DAY)) % 20);
        int modeSeed = (int) ((currentDateUnix / 1000) % 20);
        String footprint = SIGNATURE_SECRET;
        StringBuilder sigInput = new StringBuilder();

        sigInput.append(currentDateUnix)
                .append(footprint.substring(0, 10 + modeDay))
                .append(appKey.toLowerCase())
                .append(footprint.substring(10 + modeDay, 10 + modeDay + 5 + modeSeed))
                .append(currentDateUnix)
                .append(footprint.substring(10 + modeDay + 5 + modeSeed))
                .append(loginName.toLowerCase());

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes with no argument encodes with the platform default charset, so the digest
            // depends on it for non-ASCII input.
            byte[] sigBytes = md5.digest(sigInput.toString().getBytes());
            String computedSig = new String(toHex(sigBytes));
            String sigOutput = "app=" + appKey + ";" +
                    "login=" + loginName + ";" +
                    "ts=" + currentDateUnix + ";" +
                    "sig=" + computedSig;

            return sigOutput;
        } catch (Exception any) {
            System.out.println("sig gen failed exception: " + any);
        }

        return null;
    }
}
