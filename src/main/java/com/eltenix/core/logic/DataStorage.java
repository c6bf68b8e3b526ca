/*
 * Holds one user's saved state, kept per user id by UsersStorages and serialized with it. The
 * constructor gives its SessionInfo the same user id, and getSessionId reads the open session's
 * start time from that SessionInfo, so a session's start time also serves as its id.
 */
package com.eltenix.core.logic;

import com.eltenix.core.logic.people.PlayerPreferences;
import com.eltenix.core.logic.session.SessionData;
import com.eltenix.core.logic.session.SessionInfo;

import java.io.Serializable;

/**
 * One user's state: id, level, sessions and profile. NAME is the file of the older single-user
 * storage.
 */
public class DataStorage implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "DataStorage";

    private String userId;
    private int level;
    private String savedAdvertisingId;
    private String savedUdids;
    private SessionInfo sessionInfo = new SessionInfo();
    private PlayerPreferences playerPreferences = new PlayerPreferences();

    public DataStorage() {
        this("");
    }

    public DataStorage(String userId) {
        this.userId = userId;
        // Keeps the session info's user id matched to this storage's from creation, since both
        // constructors end here.
        sessionInfo.setUserId(userId);
    }

    public String getUserId() {
        return userId;
    }

    public int getLevel() {
        return level;
    }

    public String getSavedAdvertisingId() {
        return savedAdvertisingId;
    }

    public String getSavedUdids() {
        return savedUdids;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public PlayerPreferences getPlayerPreferences() {
        return playerPreferences;
    }

    /**
     * The current session's start time, 0 while no session is open.
     */
    public long getSessionId() {
        SessionData session = sessionInfo.getCurrentSessionData();
        // With no open session the current session data is null and the id is 0; a session started
        // at Unix second 5000 gives 5000.
        return session == null ? 0 : session.getStartTime();
    }
}
