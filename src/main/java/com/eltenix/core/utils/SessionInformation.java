/*
 * Keeps a per-app queue of pending HTTP requests and a lost-session marker, both stored through
 * IOUtils under names prefixed with the app key. Each request is appended to the JSON array
 * savedData and persisted. sendStoredRequests picks the current user's entries, empties and saves
 * the queue, and sends each one with CoreAsyncTask, re-queuing any that fail. The entries of other
 * users are logged and are not kept once the queue is emptied. The marker holds a timestamp in
 * seconds, written on pause or crash, and is read through readLostSessionNative.
 */
package com.eltenix.core.utils;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionInformation {


    private static final String SESSION_FILE_NAME = "session";
    private static final String SESSION_DATA_FILE_NAME = "sessionData";

    private JSONArray savedData = null;
    private String sessionDataFilePath;
    private String sessionFilePath;

    public SessionInformation(String appKey, String user) {
        // For example, app key "abc" gives "abc_session" and "abc_sessionData".
        sessionFilePath = appKey + "_" + SESSION_FILE_NAME;
        sessionDataFilePath = appKey + "_" + SESSION_DATA_FILE_NAME;

        // Loading must come before the send below, which reads savedData, so building the object
        // flushes requests stored by an earlier run for this user.
        loadSessionData();
        sendStoredRequests(user);
    }

    private synchronized void loadSessionData() {
        // загрузка сохраненных запросов
        String storedRequests = IOUtils.loadStorage(UnityPlayer.currentActivity, String.class, sessionDataFilePath);
        // Starting with an empty array means a missing, empty or unparsable file still leaves a
        // usable queue.
        savedData = new JSONArray();

        try {
            if (storedRequests != null && storedRequests.length() > 0)
                savedData = new JSONArray(storedRequests);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    private synchronized void saveSessionData() {
        synchronized (savedData) {
            // Serializes the whole array and overwrites the stored file each time.
            IOUtils.saveStorage(UnityPlayer.currentActivity, savedData.toString(), sessionDataFilePath);
        }
    }

    public void sendRequest(String user, String address, String post) {
        // Saving before sending keeps the request in storage even if the process dies before the
        // send completes.
        saveRequest(user, address, post);
        sendStoredRequests(user);
    }

    private void saveRequest(String user, String address, String post) {
        try {
            synchronized (this) {
                JSONObject data = new JSONObject();
                data.put("userId", user);
                data.put("url", address);
                data.put("post", post);
                savedData.put(data);
                saveSessionData();
            }
            // Queuing a request also calls removeLostSessionNative on the marker.
            removeLostSessionNative();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public synchronized void sendStoredRequests(String user) {
        try {
            JSONArray userRequests = new JSONArray();
            // For example, with queue [A by u1, B by u2] and user u1, A is sent and B is only
            // logged.
            for (int i = 0; i < savedData.length(); i++) {
                JSONObject requestObject = savedData.getJSONObject(i);
                String requestUserId = requestObject.optString("userId");
                if (requestUserId.equals(user))
                    userRequests.put(requestObject);
                else {
                    Logger.d(
                            "Request related to user(id)='" + requestUserId + "' skipped, " +
                                    "because current user(id)='" + user + "'.\n" +
                                    "URL=" + requestObject.optString("url") + "\n" +
                                    "BODY=" + requestObject.optString("post")
                    );
                }

            }
            // The queue is emptied and saved before sending, so requests in flight are not in
            // storage; a failure adds its entry back through the callback.
            savedData = new JSONArray();
            saveSessionData();

            for (int i = 0; i < userRequests.length(); i++) {
                makeRequest(userRequests.getJSONObject(i));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    private void makeRequest(final JSONObject requestObject) {
        CoreAsyncTask asyncTask = new CoreAsyncTask(new CoreAsyncTask.OnRequestSend() {
            @Override
            public void OnSend(boolean response) {
                // Runs on the main thread after the send. Success clears the marker; failure
                // appends the original entry to whatever array savedData holds then and saves it.
                Logger.d("Response: " + response);
                if (response) {
                    removeLostSessionNative();
                } else {
                    addToSavedRequests(requestObject);
                    saveSessionData();
                }
            }
        });

        String address = requestObject.optString("url");
        String post = requestObject.optString("post");

        if (address == null || post == null) {
            addToSavedRequests(requestObject);
        } else {
            CoreAsyncTask.Request request = new CoreAsyncTask.Request(address, post);
            asyncTask.execute(request);
        }
    }

    private void addToSavedRequests(JSONObject object) {
        try {
            synchronized (this) {
                savedData.put(object);
                saveSessionData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writeLostSessionNative() {
        if (UnityPlayer.currentActivity == null)
            return;
        // The marker is the current time in whole seconds since the epoch.
        IOUtils.saveStorage(UnityPlayer.currentActivity, String.valueOf(System.currentTimeMillis() / 1000L), sessionFilePath);
    }

    public String readLostSessionNative() {
        // With no activity nothing can be read, and the empty JSON array text "[]" is returned.
        if (UnityPlayer.currentActivity == null)
            return "[]";

        String lostSession = IOUtils.loadStorage(UnityPlayer.currentActivity, String.class, sessionFilePath);
        // A non-empty value is returned after removeLostSessionNative is called; otherwise "[]" is
        // returned, the same as with no activity.
        if (lostSession != null && lostSession.length() > 0) {
            removeLostSessionNative();
            return lostSession;
        }
        return "[]";
    }

    public void removeLostSessionNative() {
        if (UnityPlayer.currentActivity == null)
            return;

        File file = new File(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + File.separator + sessionFilePath + "1");
        if (file.exists()) {
            file.delete();
        }
    }
}
