/*
 * Static pass-throughs to VideoToken: sign computes a signature from app, login and timestamp, and
 * both verify methods hand their checks to VideoToken unchanged.
 */
package com.elnotra.module.vpm;

import com.elnotra.module.vpm.token.VideoToken;

public class SignatureUtils {
  public static String sign(String app, String login, long ts) {
    return VideoToken.computeSignature(app, login, ts);
  }

  public static boolean verifySignature(String app, String login) {
    return VideoToken.validateHeader(app, login);
  }

  public static boolean verifyWithToken(String app, String login, long ts, String signature) {
    return VideoToken.validateToken(app, login, ts, signature);
  }
}
