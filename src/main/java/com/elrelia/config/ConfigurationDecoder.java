/*
 * Decodes a configuration value in two steps: Android Base64 decoding into text, then a 13-place
 * rotation of ASCII letters within their case.
 */
package com.elrelia.config;

import android.util.Base64;

class ConfigurationDecoder {

    String decode(String value) {
        return rot13(base64Decode(value));
    }

    private String rot13(final String plainText) {
        final char[] buf = plainText.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            final char c = buf[i];
            if (c >= 'a' && c <= 'z') {
                // Letters past m move back 13 and the rest move forward, so 'p' becomes 'c' and
                // 'c' becomes 'p'; characters other than ASCII letters stay unchanged.
                if (c > 'm') {
                    buf[i] -= 13;
                } else {
                    buf[i] += 13;
                }
            } else if (c >= 'A' && c <= 'Z') {
                if (c > 'M') {
                    buf[i] -= 13;
                } else {
                    buf[i] += 13;
                }
            }
        }
        return new String(buf);
    }


    private String base64Decode(String value) {

        byte[] data = Base64.decode(value, Base64.DEFAULT);
        String text = new String(data);

        return text;
    }
}
