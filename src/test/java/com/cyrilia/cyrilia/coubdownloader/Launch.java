/*
 * Launches MainActivity on its own and, if the link property is set, downloads that link. It then
 * prints a text snapshot: the visible page, the link field, the button state, the card when shown,
 * each file in the downloads folder with its size, and the newest notification.
 */
package com.cyrilia.cyrilia.coubdownloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrilia.cyrilia.coubdownloader.service.DownloaderService;

import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows. Not a test
 * (plain mvn test skips it): mvn -q test -Dtest=Launch [-Dlink=LINK [-Dloops=N]]
 */
public class Launch extends AppHost {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = launch().get();
        String link = System.getProperty("link");
        if (link != null) {
            // site() is not called, so the download uses whatever addresses the app reads without
            // site() setting them. loops defaults to 1.
            download(activity, link, Integer.getInteger("loops", 1));
        }
        // A second of looper time lets delayed posts run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        String page = "download";
        if (activity.findViewById(R.id.help_page).getVisibility() == View.VISIBLE) page = "help";
        // Checked last, so "downloads" wins if both pages are visible. If neither is visible,
        // "download" is printed.
        if (activity.findViewById(R.id.down_list_page).getVisibility() == View.VISIBLE) page = "downloads";
        System.out.println("page:            " + page);
        System.out.println("link field:      " + ((EditText) activity.findViewById(R.id.urlText)).getText());
        System.out.println("download button: " + (activity.findViewById(R.id.downButton).isEnabled() ? "enabled" : "disabled"));
        if (activity.findViewById(R.id.progressCV).getVisibility() == View.VISIBLE) {
            System.out.println("card title:      " + ((TextView) activity.findViewById(R.id.downTitle)).getText());
            System.out.println("card message:    " + ((TextView) activity.findViewById(R.id.progress_msg)).getText());
        }
        File[] files = new File(DownloaderService.LOCATION).listFiles(File::isFile);
        System.out.println("downloads:       " + DownloaderService.LOCATION);
        // listFiles returns null when the folder does not exist; that case prints an empty list.
        for (File file : files == null ? new File[0] : files) {
            System.out.println("  " + file.getName() + " (" + file.length() + " bytes)");
        }
        List<Notification> notifications = shadowOf((NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (!notifications.isEmpty()) {
            // Only the last notification posted is printed.
            Notification last = notifications.get(notifications.size() - 1);
            System.out.println("notification:    " + last.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + last.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
