/*
 * Holds the send settings from the balancer's answer, which SDKClient puts into its config once
 * the balancer replies. MetricsStorage asks it which metric codes to drop, and getSessionDelay
 * limits how long a pause may still continue a session. The JSON constructor reads every field;
 * the no-argument form keeps all field defaults.
 */
package com.eltenix.core.logic;

import java.io.Serializable;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The balancer's config: the worker's address, when to send, the session delay and what is
 * excluded from sending.
 */
public class NetworkStorage implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "NetworkStorage";

    private String activeNode = "";
    private String configVersion;
    private int sendTime;
    /**
     * Field initializers run before the JSON constructor body, so this 10 is the fallback when the
     * answer has no countForRequest.
     */
    private int sendCount = 10;
    private int customEventParamsCount;
    private boolean isUseCUID;
    /**
     * Seconds; a pause up to this long continues the last session.
     */
    private long sessionDelay = 20;
    private HashSet<String> excludeMetrics = new HashSet<String>();
    private HashSet<String> excludeProfileKeys = new HashSet<String>();

    public NetworkStorage() {
    }

    /**
     * A whole config from the balancer's answer.
     */
    public NetworkStorage(JSONObject json) {
        // A missing worker key gives optString's empty result, and setActiveNode also replaces
        // null, so getActiveNodeUrl never returns null.
        setActiveNode(json.optString("worker"));
        // A null fallback means a missing key leaves no version, the same state clearConfigVersion
        // restores.
        configVersion = json.optString("configVersion", null);
        // timeForRequest and eventParamsCount fall back to 0, while countForRequest and
        // sessionDelay keep their field defaults; for example, an answer without sessionDelay
        // leaves it at 20 seconds.
        sendTime = json.optInt("timeForRequest");
        sendCount = json.optInt("countForRequest", sendCount);
        customEventParamsCount = json.optInt("eventParamsCount");
        isUseCUID = json.optBoolean("useCustomUDID", false);
        sessionDelay = json.optLong("sessionDelay", sessionDelay);
        // readSet adds to the sets the field initializers created, and a missing array leaves a
        // set empty.
        readSet(json.optJSONArray("excludeMetrics"), excludeMetrics);
        readSet(json.optJSONArray("excludeProfileKeys"), excludeProfileKeys);
    }

    private static void readSet(JSONArray array, HashSet<String> set) {
        // The null check sits in the loop condition, so a null array runs zero times; each element
        // is read with optString, so it is stored as a string.
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(array.optString(i));
        }
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void clearConfigVersion() {
        configVersion = null;
    }

    /**
     * Only metric exclusions have a clear method; profile key exclusions have none.
     */
    public void clearExcludeMetrics() {
        excludeMetrics.clear();
    }

    public void setActiveNode(String activeNode) {
        this.activeNode = activeNode == null ? "" : activeNode;
    }

    public String getActiveNodeUrl() {
        return activeNode;
    }

    public void setSendTime(int sendTime) {
        this.sendTime = sendTime;
    }

    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    public int getSendCount() {
        return sendCount;
    }

    public void setCustomEventParamsCount(int customEventParamsCount) {
        this.customEventParamsCount = customEventParamsCount;
    }

    public void setIsUseCUID(boolean isUseCUID) {
        this.isUseCUID = isUseCUID;
    }

    public boolean isUseCUID() {
        return isUseCUID;
    }

    public long getSessionDelay() {
        return sessionDelay;
    }

    /**
     * MetricsStorage.addMetric checks this before storing, so a metric with an excluded code is
     * dropped instead of queued.
     */
    public boolean isMetricExcluded(String code) {
        return excludeMetrics.contains(code);
    }

    public boolean isProfileKeyExcluded(String key) {
        return excludeProfileKeys.contains(key);
    }
}
