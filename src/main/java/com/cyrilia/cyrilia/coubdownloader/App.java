/*
 * Application subclass that, when the process starts, registers the notification channel named by
 * CHANNEL_ID and then stores itself in a static field read through getContext.
 */
package com.cyrilia.cyrilia.coubdownloader;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class App extends Application {

    public static final String CHANNEL_ID = "downloadServiceChannel";
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // Assigned only in onCreate, so getContext returns null until the application has been
        // created.
        context = this;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26), so older versions skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID, "Download Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    public static Context getContext() {
        return context;
    }
}
