/*
 * Builds and updates the single download notification. startNotifaction must run first: it creates
 * the shared builder with a MainActivity tap action and returns the notification the service makes
 * foreground. Each update method changes one part of that builder (title, text or progress), so
 * earlier changes persist. It then rebuilds the notification and returns this, so calls can chain
 * before show posts it.
 */
package com.cyrilia.cyrilia.coubdownloader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.cyrilia.cyrilia.coubdownloader.App;
import com.cyrilia.cyrilia.coubdownloader.MainActivity;
import com.cyrilia.cyrilia.coubdownloader.R;

import org.json.JSONObject;

public class Notifier {
    public final static String INTINT_TYPE = "notification";

    private final Context context;
    int notiId;

    NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;

    Notification notification;



    public Notifier(Context context,int Id) {
        this.context = context;
        notiId = Id;
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates the builder that every update method uses; calling an update method before this
     * fails on a null builder.
     */
    public Notification startNotifaction()
    {

        Intent intent = new Intent(context, MainActivity.class);
        // Brings an existing MainActivity to the top instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("json","");
        intent.setType(INTINT_TYPE);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);


        // setOnlyAlertOnce keeps later text or progress updates from sounding or vibrating again.
        mBuilder =
                new NotificationCompat.Builder(context, App.CHANNEL_ID)
                        .setContentTitle("Coub download")
                        .setContentText("")
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentIntent(pendingIntent)
                        .setOnlyAlertOnce(true);
        return mBuilder.build();
    }

    public Notifier updateTitle(String text, JSONObject obj)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Tapping opens MainActivity with the current status as the "json" extra.
        intent.putExtra("json",obj.toString());
        intent.setType(INTINT_TYPE);

        // Keeps the low 28 bits of the clock, so the int is non-negative. Each update gets its own
        // request code, and therefore its own PendingIntent.
        int request = (int) (System.currentTimeMillis() & 0xfffffff);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, request, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification =  mBuilder
                .setContentTitle(text)
                .setContentIntent(pendingIntent)
                .build();
        return this;
    }

    public Notifier updateText(String text, JSONObject obj)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("json",obj.toString());
        intent.setType(INTINT_TYPE);

        int request = (int) (System.currentTimeMillis() & 0xfffffff);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, request, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification =  mBuilder
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .build();
        return this;
    }

    public Notifier updateProgressBar(int max ,int pro, JSONObject obj)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("json",obj.toString());
        intent.setType(INTINT_TYPE);

        int request = (int) (System.currentTimeMillis() & 0xfffffff);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, request, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // false means a determinate bar, so (10, 3) shows 30%.
        notification =  mBuilder
                .setProgress(max,pro,false)
                .setContentIntent(pendingIntent)
                .build();


        return this;
    }

    public void show() {
        // Uses the same id as startForeground, so the foreground notification is replaced in
        // place.
        mNotificationManager.notify(notiId, notification);
    }

    public void autoCancel(boolean autoCancel) {
        // Only rebuilds; the change appears on the next show.
        notification =  mBuilder.setAutoCancel(autoCancel)
                .build();
    }

}
