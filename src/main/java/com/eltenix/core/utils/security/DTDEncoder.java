package com.eltenix.core.utils.security;

import java.net.URLEncoder;

/**
 * Encodes the texts of keys and values that the worker receives.
 */
public class DTDEncoder {

    public static String encode(String text, String charset) {
        try {
            return URLEncoder.encode(text, charset);
        } catch (Exception e) {
            return text;
        }
    }
}
