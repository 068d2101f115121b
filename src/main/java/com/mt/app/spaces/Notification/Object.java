/*
 * Holds one notification's content and posts it to the system on send(). The constructor only
 * stores values; the chainable setters turn on expanded text and a large icon before sending. Each
 * send wraps a main-activity intent, carrying the id and an optional URL, in a PendingIntent. Its
 * request code comes from a static counter shared by all instances, so pending intents from
 * different notifications stay distinct. Jelly Bean and later use the platform builder, and older
 * versions use the compat one.
 */
package com.mt.app.spaces.Notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.mt.app.spaces.MainActivity;
import com.mt.app.spaces.R;

public class Object {

    /**
     * Cycles from 10000 to 10999 and is shared by every instance, so each send gets the next code.
     */
    static Integer notificationNumber = LIMIT.MIN_NOTIFICATION_CODE;

    CharSequence message;
    CharSequence title;
    String ticker;
    String tag;
    String redirectURL;
    int id;

    boolean isBigText;
    Bitmap notificationBigIcon;

    Context context;

    public Object(Context context, String tag, int id, CharSequence title, CharSequence message, String ticker, String redirectURL) {
        this.context = context;
        this.tag = tag;
        this.message = message;
        this.title = title;
        this.ticker = ticker;
        this.redirectURL = redirectURL;
        this.id = id;
    }

    public Object setIsBigText() {
        isBigText = true;
        return this;
    }

    public Object setBigIcon(Bitmap bm) {
        notificationBigIcon = bm;
        return this;
    }

    public void send() {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP reuses the main activity when it is already on top instead of starting
        // another copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (redirectURL != null) {
            notificationIntent.putExtra("url", redirectURL);
        }
        notificationIntent.putExtra("id", id);
        // A distinct request code per send keeps FLAG_UPDATE_CURRENT from writing this intent's
        // extras into an earlier notification's pending intent, since extras alone do not make
        // pending intents differ.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                notificationNumber, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationNumber += 1;
        // After code 10999 the counter reaches 11000 and resets to 10000, so codes repeat only
        // after 1000 sends.
        if (notificationNumber.intValue() == LIMIT.MAX_NOTIFICATION_CODE) {
            notificationNumber = LIMIT.MIN_NOTIFICATION_CODE;
        }

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder nb = new Notification.Builder(context)
                    .setTicker(ticker)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setVibrate(new long[]{100, 100, 100, 100, 100, 100, 100, 100})
                    .setWhen(System.currentTimeMillis())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true);

            // The large icon is applied only together with big text, so setBigIcon without
            // setIsBigText has no effect.
            if (isBigText) {
                nb.setStyle(new Notification.BigTextStyle().bigText(message));
                if (notificationBigIcon != null) {
                    nb.setLargeIcon(notificationBigIcon);
                }
            }
            notification = nb.build();
        } else {
            NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                    .setTicker(ticker)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setVibrate(new long[]{100, 100, 100, 100, 100, 100, 100, 100})
                    .setWhen(System.currentTimeMillis())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true);

            if (isBigText) {
                nb.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                if (notificationBigIcon != null) {
                    nb.setLargeIcon(notificationBigIcon);
                }
            }
            notification = nb.getNotification();
        }

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with a tag and id already on screen replaces that notification instead of adding
        // another.
        mNotificationManager.notify(tag, id, notification);
    }

    /**
     * MIN is the first request code; MAX is exclusive and never used.
     */
    static class LIMIT {
        final static Integer MIN_NOTIFICATION_CODE = 10000;
        final static Integer MAX_NOTIFICATION_CODE = 11000;
    }
}
