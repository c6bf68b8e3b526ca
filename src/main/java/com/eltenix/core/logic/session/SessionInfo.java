/*
 * Tracks play sessions for one user: a current open session, a count of nested starts, and a list
 * of closed sessions waiting to be reported. startNewSession may resume the last closed session
 * when the gap since it ended is short, then turns each other closed session into a metric for
 * SDKClient. endCurrentSession closes the current session, but moves it to the list only once
 * every start has been matched by an end.
 */
package com.eltenix.core.logic.session;

import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionInfo implements Serializable {

    private static final long serialVersionUID = 3L;
    public static final String NAME = "com.eltenix.core.logic.session.b";

    private static final String TAG = "ElteNix";

    private SessionData currentSession;
    private CopyOnWriteArrayList<SessionData> sessions = new CopyOnWriteArrayList<>();
    private int openedSessions;
    private String userId;
    private String prevUserId;

    public SessionInfo()
    {
        clearOpenedSessions();
    }

    public void startNewSession(int level) {
        // Recreates the list if it is null, so the size checks below cannot fail.
        if (sessions == null)
            sessions = new CopyOnWriteArrayList<>();

        CoreLog.d(TAG,"Session size: " + sessions.size() + " Opened: " + openedSessions);

        if (sessions.size() > 0) {
            SessionData lastSession = sessions.get(sessions.size() - 1);
            long curTime = DeviceUtils.getCurrentUnixTime();
            long delay = curTime - lastSession.getEndTime();
            CoreLog.d(TAG,"Last session: " + lastSession.toString());

            NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
            // Without network storage the allowed gap falls back to 20, in the same units as
            // getCurrentUnixTime. For example, a session that ended at 1000 and a start at 1015
            // give a delay of 15, which is within 20, so that session is resumed and the 15 is
            // added to its delay.
            long maxDelay = networkStorage == null ? 20 : networkStorage.getSessionDelay();

            // A short pause continues the last closed session instead of starting a new one
            if (delay <= maxDelay) {
                sessions.remove(sessions.size() - 1);
                currentSession = lastSession;
                currentSession.addDelay(delay);
                CoreLog.d(TAG, "Delay after: " + currentSession.getDelay());
            }
        }

        if (currentSession == null) {
            CoreLog.d(TAG, "Start new session on user " + userId);
            currentSession = new SessionData(level);
        }
        else
            CoreLog.d(TAG, "Resume session on user " + userId);

        Iterator<SessionData> it = sessions.iterator();
        ArrayList<SessionData> toRemove = new ArrayList<>();

        // Every remaining closed session is dropped here, but only one with a positive length is
        // reported.
        while (it.hasNext()) {
            SessionData session = it.next();

            if (session.getSessionLength() > 0) {
                SDKClient.getInstance().addMetric(session.generateSessionEvent());
            }
            toRemove.add(session);
        }

        sessions.removeAll(toRemove);

        openedSessions ++;
    }

    public void endCurrentSession(int level) {
        CoreLog.d(TAG,"Current session: " + currentSession);
        if (currentSession == null)
            return;

        CoreLog.d(TAG,"Opened sessions: " + openedSessions);

        // Each end undoes one start; closeSession still stamps the end time on every call, so the
        // last end before the count reaches zero sets the stored end.
        openedSessions --;
        currentSession.closeSession(level);
        if (openedSessions == 0)
        {
            sessions.add(currentSession);
            currentSession = null;
        }
        CoreLog.d(TAG, "End session on user " + userId);
    }

    public void clearOpenedSessions() {
        openedSessions = 0;
    }

    public SessionData getCurrentSessionData() {
        return currentSession;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public boolean isOpenedSession()
    {
        return (openedSessions>0);
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    public String getUserId() {
        return userId;
    }
}
