/* Stand-in for the maker's shared URL codec, written from the project's callers. */
package com.melvaza.sharedutils100.codec;

import java.nio.charset.StandardCharsets;

/** Percent-encodes the UTF-8 bytes of all but ASCII letters, digits and ;/?:@=&amp;$-_.+!*'(), */
public class URLUTF8Codec {

    private static final String KEEP = ";/?:@=&$-_.+!*'(),";

    public static String encodeString(String raw) {
        if (raw == null) {
            return null;
        }
        StringBuilder buff = new StringBuilder();
        for (byte b : raw.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c < 128) && (Character.isLetterOrDigit(c) || KEEP.indexOf(c) >= 0)) {
                buff.append(c);
            } else {
                buff.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)))
                    .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return buff.toString();
    }
}
