package com.bratavik.hyr.ndriver.common.utility;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request signature: MD5 (lower-case hex) of secret + each key and value in ascending key order +
 * secret. The "sign" entry and null values are left out.
 */
public class SignGenerator {

    public static String createSign(Map<String, String> params, String secret) {
        StringBuilder sb = new StringBuilder().append(secret);
        // TreeMap orders keys by case-sensitive String order. {timestamp=t, app_key=k} signs
        // secret+"app_keyk"+"timestampt"+secret. A null key throws.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (!"sign".equals(entry.getKey()) && entry.getValue() != null) {
                sb.append(entry.getKey()).append(entry.getValue());
            }
        }
        sb.append(secret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) {
                // Two hex digits per byte give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
