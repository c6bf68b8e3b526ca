/*
 * Holds one play session: its start and end times and levels, the pauses folded into it, and its
 * start and end events. It is built open, closed by closeSession, and only then can produce a
 * GameSessionMetric, whose length leaves out the added delay.
 */
package com.eltenix.core.logic.session;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.simple.GameSessionMetric;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

public class SessionData implements Serializable {

    private static final long serialVersionUID = 1;

    private long startTime;
    private long endTime;
    private int startLevel;
    private int endLevel;
    /**
     * Sum of the pauses between closing and resuming this session, in the same units as the clock
     * times.
     */
    private long delay;

    private StartSessionEvent startSessionEvent;
    private EndSessionEvent endSessionEvent;

    public SessionData(int level)
    {
        startTime = DeviceUtils.getCurrentUnixTime();
        startLevel = level;
        startSessionEvent = StartSessionEvent.New;
        delay = 0;
    }

    public void closeSession(int endLevel)
    {
        endTime = DeviceUtils.getCurrentUnixTime();
        this.endLevel = endLevel;
        endSessionEvent = EndSessionEvent.Closed;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getStartLevel() {
        return startLevel;
    }

    public int getEndLevel() {
        return endLevel;
    }

    public void addDelay(long delay) {
        this.delay += delay;
    }

    public GameSessionMetric generateSessionEvent(){
        // Only a closed session yields a metric; before closeSession the end event is unset and
        // the result is null.
        if (endSessionEvent == null)
            return null;
        return new GameSessionMetric(startTime,
                startSessionEvent,
                endTime,
                endSessionEvent,
                delay);
    }

    @Override
    public String toString() {
        return "SessionData{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", startLevel=" + startLevel +
                ", endLevel=" + endLevel +
                ", delay=" + delay +
                ", startSessionEvent=" + startSessionEvent +
                ", endSessionEvent=" + endSessionEvent +
                '}';
    }

    public long getDelay() {
        return delay;
    }

    public long getSessionLength() {
        // Pauses are subtracted from the wall-clock span: start 100, end 400 and delay 50 give
        // 250. Before closing, endTime is still 0, so the result is negative.
        return endTime - startTime - delay;
    }
}
