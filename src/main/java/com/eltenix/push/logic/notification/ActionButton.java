package com.eltenix.push.logic.notification;

import java.io.Serializable;

/**
 * A notification button: its id (sent back in the push-open metric), text, drawable name and the
 * link it opens, if any.
 */
public class ActionButton implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String text;
    private final String icon;
    private final String link;

    public ActionButton(String id, String text, String icon, String link) {
        this.id = id;
        this.text = text;
        this.icon = icon;
        this.link = link;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getIcon() {
        return icon;
    }

    public String getLink() {
        return link;
    }
}
