/*
 * Callback receiving the profile JSON that FacebookCollector fetches from the Graph API.
 */
package com.eltenix.core.utils.extensions;

import org.json.JSONObject;

public interface OnGetFacebookInfo {
    void onGetInfo(JSONObject facebookInfo);
}
