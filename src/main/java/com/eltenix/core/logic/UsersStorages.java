package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEvent;
import com.eltenix.core.logic.people.PlayerPreferences;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.OnGetIDs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per user id, the user's DataStorage and MetricsStorage; the active user; the device ids; and
 * the storages whose upload failed, which go first at the next send. Saved as "UsersStorages".
 */
public class UsersStorages implements Serializable {
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<String, DataStorage> dataStorages = new LinkedHashMap<String, DataStorage>();
    private LinkedHashMap<String, MetricsStorage> metricsStorages = new LinkedHashMap<String, MetricsStorage>();
    private ArrayList<MetricsStorage> failedStorages = new ArrayList<MetricsStorage>();
    private String activeUserId;
    private boolean newInstall;
    private boolean trackingAvailable = true;
    private String savedAdvertisingId;
    private String savedUdids;

    public DataStorage getDataStorage() {
        return dataStorages.get(activeUserId);
    }

    public MetricsStorage getMetricsStorage() {
        return metricsStorages.get(activeUserId);
    }

    public String getActiveUserId() {
        return activeUserId;
    }

    /**
     * Makes the user active, with new storages when the user has none.
     */
    public void setActiveUserId(String userId) {
        activeUserId = userId;
        if (!dataStorages.containsKey(userId)) {
            dataStorages.put(userId, new DataStorage(userId));
        }
        if (!metricsStorages.containsKey(userId)) {
            MetricsStorage metricsStorage = new MetricsStorage();
            metricsStorage.setUserId(userId);
            metricsStorages.put(userId, metricsStorage);
        }
    }

    public int getUsersCount() {
        return dataStorages.size();
    }

    /**
     * Keeps the active user, or the first one stored, and gives it the storages it lacks.
     */
    public void getInfoIfNotExist() {
        setActiveUserId(activeUserId != null ? activeUserId : dataStorages.keySet().iterator().next());
    }

    public void clearNotClosedProgression() {
        for (MetricsStorage metricsStorage : metricsStorages.values()) {
            ProgressionEvent progressionEvent = metricsStorage.getProgressionEvent();
            if (progressionEvent != null) {
                progressionEvent.clearOpened();
            }
        }
    }

    /**
     * Looks the device id up again, so that a changed one is sent with the old one as previous.
     */
    public void checkForChangeIds() {
        DeviceUtils.getDeviceIDs(SDKClient.getInstance().getContext(), new OnGetIDs() {
            @Override
            public void onGetIDs(String uid, String prevuid) {
            }
        });
    }

    public void setNewInstall(boolean newInstall) {
        this.newInstall = newInstall;
    }

    public void setTrackingAvailable(boolean trackingAvailable) {
        this.trackingAvailable = trackingAvailable;
    }

    public boolean isTrackingAvailable() {
        return trackingAvailable;
    }

    public void putDataStorage(String userId, DataStorage dataStorage) {
        dataStorages.put(userId, dataStorage);
    }

    public void putMetricsStorage(String userId, MetricsStorage metricsStorage) {
        metricsStorages.put(userId, metricsStorage);
    }

    /**
     * The device id; when it differs from the stored one, the stored one becomes the previous id.
     */
    public void setSavedAdvertisingId(String deviceId) {
        if (savedAdvertisingId != null && !savedAdvertisingId.equals(deviceId)) {
            savedUdids = savedAdvertisingId;
        }
        savedAdvertisingId = deviceId;
    }

    /**
     * The previous device id.
     */
    public void setSavedUdids(String previousDeviceId) {
        savedUdids = previousDeviceId;
    }

    public String getSavedUdids() {
        return savedUdids;
    }

    public void storeFailedStorages(ArrayList<MetricsStorage> storages) {
        failedStorages.addAll(storages);
    }

    /**
     * Sends the failed storages first, then each user's ready metrics with the changed profile.
     */
    public void sendMetrics(Context context, NetworkStorage networkStorage) {
        ArrayList<MetricsStorage> toSend = new ArrayList<MetricsStorage>(failedStorages);
        failedStorages.clear();
        for (Map.Entry<String, MetricsStorage> entry : metricsStorages.entrySet()) {
            PlayerPreferences preferences = dataStorages.get(entry.getKey()).getPlayerPreferences();
            if (preferences.wasChanged()) {
                entry.getValue().addMetric(preferences.generatePeopleMetric());
            }
            MetricsStorage ready = entry.getValue().takeReadyMetrics();
            if (ready.size() > 0) {
                toSend.add(ready);
            }
        }
        if (toSend.size() > 0) {
            SDKRequests.sendMetrics(context, networkStorage, toSend);
        }
    }

    /**
     * The stored users for the game: the active user id and each user's id and level.
     */
    public JSONObject GetJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("activeUserId", activeUserId);
            JSONObject users = new JSONObject();
            for (DataStorage dataStorage : dataStorages.values()) {
                users.put(dataStorage.getUserId(), new JSONObject().put("level", dataStorage.getLevel()));
            }
            json.put("users", users);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
