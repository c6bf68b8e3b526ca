package com.eltenix.core.network;

/**
 * Receives a request's response on the main thread.
 */
public interface OnRequestSend {
    void OnSend(Response response);
}
