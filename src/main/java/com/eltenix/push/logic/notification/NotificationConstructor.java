/*
 * Fills an Android Notification.Builder from a PushMessage and the stored PushStorage defaults.
 * fillNotification stores the builder, message and storage in fields, then runs a fixed sequence
 * of pass steps; each step reads those fields and sets one aspect, such as icons, text, sound,
 * style, LED, buttons, priority, color, vibration, badge or group. Features missing on older
 * platform levels are skipped by SDK checks. Images given as http or https URLs are downloaded
 * synchronously, so the caller's thread blocks on the download.
 */
package com.eltenix.push.logic.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushClient;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

public class NotificationConstructor {

    /**
     * Per-call state, overwritten by each fillNotification call, so one instance serves one
     * notification at a time.
     */
    private Context context;
    private Notification.Builder builder;
    private PushStorage pushStorage;
    private PushMessage message;

    public NotificationConstructor(Context context) {
        this.context = context;
    }

    /**
     * Must run before any pass step, since they all read the fields set here; the builder is
     * changed in place and nothing is returned.
     */
    public void fillNotification(Notification.Builder builder, PushMessage message, PushStorage pushStorage) {
        this.message = message;
        this.builder = builder;
        this.pushStorage = pushStorage;

        this.builder.setAutoCancel(true);

        passSmallIcon();
        passLargeIcon();
        passAutoCancel(true);
        passContentTitle();
        passContentText();
        passSound();
        passStyle();
        passLed();
        passButtons();
        passPriority();
        passColor();
        passVibration();
        passBadges();
        passGroup();
    }

    private void passGroup(){
        String group = message.getGroup();
        // Grouping needs API 20 or later; older devices get the notification ungrouped.
        if(group != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
           builder.setGroup(group);
    }

    private void passBadges(){
        int count = message.getBadgeCount();
        // A negative count means no badge: neither the number nor the icon type is set.
        if(count >= 0){
           builder.setNumber(count);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                builder.setBadgeIconType(message.getBadgeIconType());
            }
        }
    }
    private void passVibration() {
        if(message.isVibrationEnabled()){
            // The pattern alternates off and on durations in ms: no delay, a 100 ms buzz, no gap,
            // another 100 ms buzz.
            builder.setVibrate(new long[]{0, 100, 0,100});
        } else {
            // A single zero delay with no on-segment, so the notification does not vibrate.
            builder.setVibrate(new long[]{0});
        }
    }

    private void passColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            String rgbColor = message.getColor();
            if (rgbColor != null){
                // Example: "ff8800" parses to 0xff8800 and becomes 0xffff8800; a string that is
                // not hex throws, the catch drops it and no color is set.
                try{
                    // RGB hex string made fully opaque
                    int color = 0xff000000 | Integer.parseInt(rgbColor, 16);
                    builder.setColor(color);
                } catch (Exception e){

                }
            }
        }
    }

    private void passPriority() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String priority = message.getPriority();
            // Only "high", in any letter case, raises the priority; null or any other value gives
            // the default priority.
            if (priority != null && priority.equalsIgnoreCase("high")){
                builder.setPriority(Notification.PRIORITY_HIGH);
            } else {
                builder.setPriority(Notification.PRIORITY_DEFAULT);
            }
        }
    }

    private void passButtons(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            List<ActionButton> buttons = message.getActions();
            int buttonIndex = 0;
            // One random base per message, offset by the button index, gives each button a
            // distinct request code so their PendingIntents are not merged; FLAG_ONE_SHOT lets
            // each be fired once.
            int requestCode = new Random().nextInt();
            for (ActionButton button : buttons) {
                //Prepare intent which is triggered if the
                //notification is selected
                Intent intent = new Intent();
                intent.setPackage(context.getPackageName());
                intent.setAction("com.eltenix.android.push.CLICKED");
                //Set your data
                intent.putExtra(PushClient.MESSAGE_BUNDLE, message);
                // Each intent carries the whole message plus this button's id, the only extra that
                // differs between buttons.
                intent.putExtra(PushClient.BUTTON_ID_BUNDLE, button.getId());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode + buttonIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                // The icon is looked up by drawable name; a null name falls back to the
                // application icon via ResourceUtils, and an unknown name yields 0.
                int icon = ResourceUtils.getApplicationResourceId(context,"drawable", button.getIcon());
                String text = button.getText();
                // Below API 23 the int-icon addAction overload is used; from 23 on, the action is
                // built with Notification.Action.Builder.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        builder.addAction(icon, text, pendingIntent);
                    }
                } else {
                    Notification.Action action = new Notification.Action.Builder(icon, text, pendingIntent).build();
                    builder.addAction(action);
                }
                buttonIndex++;
            }
        }
    }

    private void passLed() {
        int ledColor = message.getLed();
        // A zero LED color means no lights are configured.
        if (ledColor != 0){
           builder.setLights(ledColor, message.getLedOnMs(), message.getLedOffMs());
        }
    }

    private void passSmallIcon(){
        builder.setSmallIcon(message.getIcon( context, pushStorage.getSmallIcon()));
    }

    private void passLargeIcon(){
        Bitmap largeIcon = null;
        String largeIconString = message.getLargeIcon();
        // Without a name in the message, the large icon comes from the stored resource id, and
        // none is set if that id is 0.
        if (largeIconString == null){
            if(pushStorage.getLargeIcon() != 0){
                int id = pushStorage.getLargeIcon();
                largeIcon = BitmapFactory.decodeResource(context.getResources(), id);
                builder.setLargeIcon(largeIcon);
            }
        } else {
            // Any string containing an http or https scheme is downloaded; anything else is
            // treated as a drawable name.
            if (largeIconString.contains("http://") || largeIconString.contains("https://")){
                largeIcon = loadBitmap(largeIconString);
            } else {
                largeIcon = loadIconFromResources(largeIconString);
            }
            // A failed download or an unknown name falls back to the application icon, because a
            // null drawable name resolves to it.
            if (largeIcon == null){
                largeIcon = loadIconFromResources(null);
            }
            builder.setLargeIcon(largeIcon);
        }
    }

    private void passAutoCancel(boolean isAutoCancel){
        builder.setAutoCancel(isAutoCancel);
    }

    private void passSound(){
        Uri uri = message.getSound(context);
        if(uri != null)
            builder.setSound(uri);
    }

    private void passContentText(){
        builder.setContentText(message.getBody());
    }

    private void passContentTitle(){
        builder.setContentTitle(message.getTitle(context));
    }

    private void passStyle(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String bigPicturePath = message.getBigPicture();
            // A big-picture path switches to BigPictureStyle with the body as summary; otherwise
            // the body is shown as expandable big text.
            if (bigPicturePath != null) {
                Bitmap bitmap = loadBitmap(bigPicturePath);

                builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(message.getBody()));
            } else {

                builder.setStyle(new Notification.BigTextStyle().bigText(message.getBody()));
            }
        }
    }

    /**
     * Resolves a drawable by name, with null meaning the application icon, and decodes it.
     */
    private Bitmap loadIconFromResources(String drawableName){
        int id = ResourceUtils.getApplicationResourceId(context, "drawable", drawableName);
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * Downloads and decodes an image on the calling thread; an IOException is printed and null is
     * returned.
     */
    private Bitmap loadBitmap(String urlString) {
        Bitmap bitmap = null;
        CoreLog.d("ElteNix", "Try to load '" + urlString +"'");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream input = conn.getInputStream();

            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream and the connection, on the error paths too.
            if (conn != null)
                conn.disconnect();
        }
        return bitmap;
    }
}
