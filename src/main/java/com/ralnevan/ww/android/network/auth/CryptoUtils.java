/*
 * Static hashing helpers. sha1 returns a SHA-1 digest as 40 lowercase hex characters, and hmacSha1
 * returns an HMAC-SHA1 signature as Base64 text without line breaks. Both read string bytes in the
 * platform default charset. Both swallow failures, returning null and an empty string
 * respectively.
 */
package com.ralnevan.ww.android.network.auth;

import android.util.Base64;

import com.ralnevan.global.android.util.DebugLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

  public static String sha1(String message) {
    String sha = null;
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      digest.reset();
      digest.update(message.getBytes());
      byte[] byteArray = digest.digest();
      // %040x restores the leading zeros that BigInteger drops, so a digest whose first byte is
      // 0x0a still gives 40 characters.
      sha = String.format("%040x", new BigInteger(1, byteArray));
      DebugLog.logVerbose("Crypt", "sha-1 format  :" + sha);
      DebugLog.logVerbose("Crypt", "sha-1 conv hex:" + CryptoUtils.toHex(byteArray));
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return sha;
  }

  public static String hmacSha1(String key, String text) {
    String signature = "";
    try {
      SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(),
          "HmacSHA1");
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(signingKey);

      // calculate the hash
      byte[] rawHmac = Base64.encode(mac.doFinal(text.getBytes()), Base64.NO_WRAP);
      signature = new String(rawHmac).trim();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return signature;
  }

  /**
   * Converts each byte to two hex digits, one per half-byte. It is used only to cross-check sha1's
   * output in the verbose log.
   */
  private static String toHex(byte[] bytes) {
    StringBuffer result = new StringBuffer();
    for (int i = 0, len = bytes.length; i < len; ++i) {
      result.append(Integer.toHexString((bytes[i] >> 4) & 0xf));
      result.append(Integer.toHexString(bytes[i] & 0xf));
    }
    return result.toString();
  }
}
