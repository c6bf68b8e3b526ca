/*
 * Wraps a push's key-value strings. The constructor parses the ACTIONS JSON into ActionButtons
 * once; every other getter reads the raw map on each call. Numeric values are parsed with
 * fallbacks, and booleans compare text, so malformed fields give defaults instead of exceptions.
 * Being Serializable, the message travels in an intent extra and inside PushStorage, together with
 * its parsed buttons and its performed flag.
 */
package com.eltenix.push.data;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.utils.ResourceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A push's data, as the back end sends it; the keys are the constants below.
 */
public class PushMessage implements Serializable {
    /**
     * Kept fixed so that messages serialized earlier still read back while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every value in the map is a string; the getters below convert it.
     */
    public static final String SYSTEM_ID = "_k";
    public static final String TITLE = "title";
    public static final String BODY = "alert";
    public static final String HIDDEN = "hidden";
    public static final String SOURCE = "source";
    public static final String LINK = "link";
    /**
     * A JSON array of buttons: [{"id": "...", "text": "...", "icon": "drawable", "link": "..."}].
     */
    public static final String ACTIONS = "actions";
    public static final String ICON = "icon";
    public static final String LARGE_ICON = "largeIcon";
    public static final String BIG_PICTURE = "bigPicture";
    public static final String SOUND = "sound";
    public static final String CHANNEL = "channel";
    public static final String GROUP = "group";
    public static final String BADGE = "badge";
    public static final String BADGE_ICON_TYPE = "badgeIconType";
    public static final String VIBRATION = "vibration";
    public static final String COLOR = "color";
    public static final String PRIORITY = "priority";
    public static final String LED = "led";
    public static final String LED_ON = "ledOn";
    public static final String LED_OFF = "ledOff";

    /**
     * Held as given, not copied. getData hands out a copy, so changes made to that copy do not
     * reach the message.
     */
    private final HashMap<String, String> data;
    private final ArrayList<ActionButton> actions = new ArrayList<ActionButton>();
    /**
     * Not transient, so the flag is stored and restored with the message.
     */
    private boolean performed;

    public PushMessage(HashMap<String, String> data) {
        this.data = data;
        JSONArray buttons = null;
        try {
            // A missing key, or text that is not a JSON array, throws here and leaves actions
            // empty.
            buttons = new JSONArray(data.get(ACTIONS));
        } catch (Exception e) {
            // no buttons
        }
        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            // Entries that are not objects are skipped. For example, [1, {"id":"a"}] gives one
            // button.
            JSONObject button = buttons.optJSONObject(i);
            if (button != null) {
                // id and text become "" when absent, while icon and link become null because of
                // the explicit fallback.
                actions.add(new ActionButton(button.optString("id"), button.optString("text"),
                        button.optString("icon", null), button.optString("link", null)));
            }
        }
    }

    public int getSystemId() {
        // A missing or non-numeric "_k" gives 0.
        return getInt(SYSTEM_ID, 0);
    }

    public HashMap<String, Object> getData() {
        // A copy whose values are typed as Object, the form
        // PushListener.onPushNotificationsReceived takes.
        return new HashMap<String, Object>(data);
    }

    public boolean isHidden() {
        // Only "true", in any case, counts. "1" or "yes" give false.
        return "true".equalsIgnoreCase(data.get(HIDDEN));
    }

    public boolean isApiSource() {
        return "api".equalsIgnoreCase(data.get(SOURCE));
    }

    public void perform() {
        performed = true;
    }

    public boolean isPerformed() {
        return performed;
    }

    public ArrayList<ActionButton> getActions() {
        return actions;
    }

    public String getLink() {
        return data.get(LINK);
    }

    /**
     * The app's name when the push has no title.
     */
    public String getTitle(Context context) {
        String title = data.get(TITLE);
        return title != null ? title : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public String getBody() {
        return data.get(BODY);
    }

    /**
     * The push's drawable, else the host's custom icon, else the app's icon.
     */
    public int getIcon(Context context, int customIcon) {
        // A lookup result of 0 is treated as not found, which moves on to customIcon.
        int icon = data.get(ICON) != null ? ResourceUtils.getApplicationResourceId(context, "drawable", data.get(ICON)) : 0;
        if (icon == 0) {
            icon = customIcon;
        }
        return icon != 0 ? icon : ResourceUtils.getApplicationResourceId(context, "drawable", null);
    }

    public String getLargeIcon() {
        return data.get(LARGE_ICON);
    }

    public String getBigPicture() {
        return data.get(BIG_PICTURE);
    }

    /**
     * "default" is the device's notification sound; another name is a raw resource of the app.
     */
    public Uri getSound(Context context) {
        String sound = data.get(SOUND);
        if (sound == null) {
            return null;
        }
        if (sound.equalsIgnoreCase("default")) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
    }

    public String getChannel() {
        return data.get(CHANNEL);
    }

    public String getGroup() {
        return data.get(GROUP);
    }

    /**
     * Negative when the push sets no badge.
     */
    public int getBadgeCount() {
        // For example, no badge gives -1, while "0" gives 0, which clears the count.
        return getInt(BADGE, -1);
    }

    public int getBadgeIconType() {
        return getInt(BADGE_ICON_TYPE, 0);
    }

    public boolean isVibrationEnabled() {
        // Same rule as isHidden: only "true", in any case.
        return "true".equalsIgnoreCase(data.get(VIBRATION));
    }

    /**
     * "rrggbb".
     */
    public String getColor() {
        return data.get(COLOR);
    }

    public String getPriority() {
        return data.get(PRIORITY);
    }

    /**
     * The LED colour from "aarrggbb" or "rrggbb" hex, 0 when none.
     */
    public int getLed() {
        try {
            // Parsed as a long so that eight-digit values fit, and the cast keeps the low 32 bits.
            // For example, "ff00ff00" becomes the negative int 0xff00ff00, while "00ff00" gives
            // alpha 0. A missing key throws and returns 0.
            return (int) Long.parseLong(data.get(LED), 16);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getLedOnMs() {
        // Defaults to 1000 ms both on and off when the value is missing or not a number.
        return getInt(LED_ON, 1000);
    }

    public int getLedOffMs() {
        return getInt(LED_OFF, 1000);
    }

    private int getInt(String key, int fallback) {
        try {
            // A missing key passes null to parseInt, which throws and returns the fallback.
            return Integer.parseInt(data.get(key));
        } catch (Exception e) {
            return fallback;
        }
    }

    @Override
    public String toString() {
        // Shows only the raw map, without the parsed buttons or the performed flag.
        return data.toString();
    }
}
