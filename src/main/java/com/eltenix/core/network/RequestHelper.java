/*
 * Builds a request signature as an MD5 digest over sorted parameters, an optional body and a
 * postfix.
 */
package com.eltenix.core.network;

import com.eltenix.core.utils.security.MD5;

import java.util.Map;
import java.util.TreeMap;

public class RequestHelper {
    public static final String TAG = RequestHelper.class.getSimpleName();

    /**
     * Entries are joined as key=value with no separator, in TreeMap key order, and the body is
     * decoded with the platform default charset; for example {a=1, b=x} with no body and postfix
     * "s" hashes "a=1b=xs".
     */
    public static String getSecret(TreeMap<String, Object> params, byte[] postData,
                                   String requestPostfix) {

        StringBuilder secretBuilder = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            secretBuilder.append(param.getKey());
            secretBuilder.append("=");
            secretBuilder.append(param.getValue());
        }
        if (postData != null)
            secretBuilder.append(new String(postData));
        secretBuilder.append(requestPostfix);
        return MD5.getMD5(secretBuilder.toString());
    }
}
