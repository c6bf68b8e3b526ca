package com.eltenix.core.network;

/**
 * A response's HTTP code and body; a request that got no answer has code -1 and no body.
 */
public class Response {
    private final int responseCode;
    private final String responseMessage;

    public Response(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
