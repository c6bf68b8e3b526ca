/*
 * Reads the current Facebook access token through reflection, when that SDK is on the classpath,
 * and asks the Graph API for the token owner's profile. The JSON reply reaches the caller's
 * OnGetFacebookInfo from a CoreAsyncTask. Any failure before the request is sent ends the call
 * silently, and the callback never runs.
 */
package com.eltenix.core.utils.extensions;

import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.log.CoreLog;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class FacebookCollector {

    /**
     * Lazily created shared instance returned by getInstanse.
     */
    private static FacebookCollector instanse = null;

    public static FacebookCollector getInstanse() {
        if (instanse == null) {
            instanse = new FacebookCollector();
        }
        return instanse;
    }

    public void tryToCollectInfo(final OnGetFacebookInfo facebookInfo) {
        try {
            String userId = null;
            String token = null;

            Class<?> classAccessToken = Class.forName("com.facebook.AccessToken");
            Method currentAccessToken = classAccessToken.getMethod("getCurrentAccessToken");
            Object accessToken = null;

            // If there is no current token, invoke returns null and getClass throws, so the method
            // returns without sending a request.
            try{
                accessToken = currentAccessToken.invoke(null);
                Method getUserId = accessToken.getClass().getMethod("getUserId");
                userId = (String)getUserId.invoke(accessToken);
                Method getToken = accessToken.getClass().getMethod("getToken");
                token = (String)getToken.invoke(accessToken);
            } catch (Exception e) {
                return;
            }

            // The user id and token are concatenated into the path without URL encoding.
            String path = "https://graph.facebook.com/v2.7/" + userId + "/?access_token=" + token;
            Request request = new Request(path);

            OnRequestSend onSend = new OnRequestSend() {
                @Override
                public void OnSend(Response response) {
                    // A reply that does not parse as a JSON object is logged, and the callback is
                    // not invoked.
                    try {
                        facebookInfo.onGetInfo(new JSONObject(response.getResponseMessage()));
                    } catch (Exception e) {
                            CoreLog.e("ElteNix", e.toString());
                        return;
                    }
                }
            };
            CoreAsyncTask task = new CoreAsyncTask(onSend);
            task.execute(request);
        } catch (Exception ignore) {
            return;
        }
    }
}
