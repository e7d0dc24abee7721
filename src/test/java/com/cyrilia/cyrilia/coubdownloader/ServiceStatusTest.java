package com.cyrilia.cyrilia.coubdownloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.cyrilia.cyrilia.coubdownloader.service.DownloaderService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.cyrilia.cyrilia.coubdownloader.CoubDownloadTest.assertCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceStatusTest extends AppHost {
    private String site;

    @Before
    public void startSite() throws Exception {
        site = site();
    }

    @Test
    public void theNotificationShowsTheDownloadAndItsTapOpensTheAppWithThatStatus() throws Exception {
        MainActivity activity = launch().get();
        download(activity, site + "/www.facebook.com/watch/m4acub", 1);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Looped clip", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Download completed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        int size = (int) new File(DownloaderService.LOCATION, "m4acub.mp4").length();
        assertEquals(size, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(size, notification.extras.getInt(Notification.EXTRA_PROGRESS));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notification", tap.getType());
        assertTrue(new JSONObject(tap.getStringExtra("json")).getBoolean("isDone"));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertCard(opened, "Looped clip", "Download completed");
    }

    @Test
    public void onResumeTheActivityGetsTheRunningServicesLastStatus() {
        List<Runnable> downloads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ServiceController<DownloaderService> service = null;
        for (int i = 1; i <= 2; i++) {
            ((EditText) activity.findViewById(R.id.urlText)).setText("https://example.org/videos/" + i);
            activity.findViewById(R.id.downButton).performClick();
            Intent sent = shadowOf(activity).getNextStartedService();
            service = service == null ? Robolectric.buildService(DownloaderService.class, sent).create()
                    : service.withIntent(sent);
            service.startCommand(0, i);
        }

        // The first download fails while the activity is away; the second keeps the service running.
        controller.pause();
        downloads.get(0).run();
        idle();
        assertCard(activity, "", "");
        controller.resume();
        idle();
        assertCard(activity, "incorrect link", "download from coub.com only!");

        downloads.get(1).run();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
