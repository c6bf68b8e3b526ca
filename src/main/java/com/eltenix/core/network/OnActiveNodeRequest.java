/*
 * Single-method callback interface that hands a NetworkStorage to whoever implements it.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.NetworkStorage;

public interface OnActiveNodeRequest {
    void OnRequest(NetworkStorage networkStorage);
}
