package com.eltenix.core.network;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * A request to a URL with query parameters and an optional body; a signed one also carries "s",
 * the RequestHelper signature made with the secret key.
 */
public class Request {
    private final String url;
    private final TreeMap<String, Object> parameters = new TreeMap<String, Object>();
    private boolean needSigned;
    private byte[] postData;

    public Request(String url) {
        this.url = url;
    }

    /**
     * A null value is left out.
     */
    public void addParameter(String name, Object value) {
        if (value != null) {
            parameters.put(name, value);
        }
    }

    public void setNeedSigned(boolean needSigned) {
        this.needSigned = needSigned;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public byte[] getPostData() {
        return postData;
    }

    public String getUrl(String secretKey) throws Exception {
        TreeMap<String, Object> query = new TreeMap<String, Object>(parameters);
        if (needSigned) {
            query.put("s", RequestHelper.getSecret(parameters, postData, secretKey));
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, Object> parameter : query.entrySet()) {
            builder.append(separator).append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
            separator = '&';
        }
        return builder.toString();
    }
}
