/*
 * Serializable as one object with fixed serialVersionUID. messages and actionIds work as two
 * separate stacks: push adds at the front and pop removes from the front, so the newest entry
 * comes off first. The lists are not linked, so callers must push and pop a message and its action
 * id together to keep the pairs aligned. pushIds only grows, because nothing here removes an id.
 */
package com.eltenix.push.logic;

import android.os.Bundle;

import com.eltenix.push.data.PushMessage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Push state kept on disk: taps waiting to be handled, with their button ids; the ids of pushes
 * already opened; the host's custom icons; and a tap that a Unity game has not yet taken.
 */
public class PushStorage implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "PS";

    private LinkedList<PushMessage> messages = new LinkedList<PushMessage>();
    private LinkedList<String> actionIds = new LinkedList<String>();
    private HashSet<Integer> pushIds = new HashSet<Integer>();
    /**
     * 0 means no custom icon, as PushMessage.getIcon treats it.
     */
    private int smallIcon;
    private int largeIcon;
    private HashMap<String, Serializable> savedBundle;

    public void pushMessage(PushMessage message) {
        messages.addFirst(message);
    }

    public PushMessage popMessage() {
        // Throws NoSuchElementException when the list is empty, so check hasStoredNotifications
        // first.
        return messages.removeFirst();
    }

    public void pushActionId(String actionId) {
        actionIds.addFirst(actionId);
    }

    public String popActionId() {
        // Also throws on empty. hasStoredNotifications checks only messages, so this stays safe
        // only if actionIds has been kept in step.
        return actionIds.removeFirst();
    }

    public boolean hasStoredNotifications() {
        return !messages.isEmpty();
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    public void addPushId(int pushId) {
        pushIds.add(pushId);
    }

    public boolean isPushIdExist(int pushId) {
        return pushIds.contains(pushId);
    }

    /**
     * Keeps the bundle's serializable values.
     */
    public void setSavedBundle(Bundle bundle) {
        // Replaces any earlier saved bundle instead of merging with it. Values that are not
        // Serializable are dropped without notice.
        savedBundle = new HashMap<String, Serializable>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Serializable) {
                savedBundle.put(key, (Serializable) value);
            }
        }
    }

    /**
     * Null when none is saved.
     */
    public Bundle getSavedBundle() {
        if (savedBundle == null) {
            return null;
        }
        // Builds a new Bundle on each call, so the stored map is never handed out.
        Bundle bundle = new Bundle();
        for (String key : savedBundle.keySet()) {
            bundle.putSerializable(key, savedBundle.get(key));
        }
        return bundle;
    }

    public void clearSavedBundle() {
        savedBundle = null;
    }
}
