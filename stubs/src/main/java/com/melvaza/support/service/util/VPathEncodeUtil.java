/* Stand-in for the maker's support utilities, written from the project's callers. */
package com.melvaza.support.service.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Vpaths carried as ids are Base64 (URL-safe or plain) of their UTF-8 text; other text is a vpath already. */
public final class VPathEncodeUtil {

    private VPathEncodeUtil() {
    }

    public static String encode(String vpath) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(vpath.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String id) {
        if (id == null || id.startsWith("/")) {
            return id;
        }
        try {
            return new String(Base64.getUrlDecoder().decode(id.replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return id;
        }
    }
}
