package com.cyrilia.cyrilia.coubdownloader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyrilia.cyrilia.coubdownloader.service.DownloaderService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import site.StandInSite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, for the start and the tests: one storage folder for the whole
 * run (DownloaderService.LOCATION is fixed when the class first loads) that holds the public ones, the storage permission
 * granted, a media scanner that reports back, the stand-in site, and the steps by which a download
 * goes from the activity to the service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ReportingMediaScanner.class)
public abstract class AppHost {
    private static final Path STORAGE = createTempDirectory("storage");
    private static String siteAddress;
    /** The log endpoint's posts, one JSON body each. */
    static final List<String> logPosts = Collections.synchronizedList(new ArrayList<>());
    /** The paths that the media scanner was given, in order. */
    static final List<String> scanned = new ArrayList<>();

    @Before
    public void setUpHost() {
        // On a device the public folders lie inside the external storage folder.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        scanned.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File[] old = new File(DownloaderService.LOCATION).listFiles(File::isFile);
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
    }

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Downloads link as a user would: the link in the field, loops picked in the spinner (1 to 8,
     * anything else the last entry), the button pressed; then starts the service with the intent
     * that the activity sent and idles until the service stops itself.
     */
    static DownloaderService download(MainActivity activity, String link, int loops) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.urlText)).setText(link);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(loops >= 1 && loops <= 8 ? loops - 1 : 8);
        assertTrue(activity.findViewById(R.id.downButton).performClick());
        Intent sent = shadowOf(activity).getNextStartedService();
        ServiceController<DownloaderService> service =
                Robolectric.buildService(DownloaderService.class, sent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 120_000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
        return service.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the stand-in site once for the run, with media made by ffmpeg, and points the app's
     * fixed addresses at it. Media ids: m4acub (1 s video, 5 s m4a), mp3cub (1 s video, 5 s mp3),
     * mutecb (1 s video alone); their videos are titled "Looped clip". A test class that
     * downloads calls it before its first download, since the app reads the addresses only once.
     */
    static synchronized String site() throws IOException, InterruptedException {
        if (siteAddress == null) {
            File media = createTempDirectory("media").toFile();
            ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-t", "1", "-pix_fmt", "yuv420p",
                    "-metadata", "title=Looped clip", new File(media, "m4acub.mp4").getPath());
            ffmpeg("-f", "lavfi", "-i", "sine=frequency=440", "-t", "5", "-c:a", "aac", new File(media, "m4acub.m4a").getPath());
            ffmpeg("-f", "lavfi", "-i", "sine=frequency=440", "-t", "5", new File(media, "mp3cub.mp3").getPath());
            Files.copy(new File(media, "m4acub.mp4").toPath(), new File(media, "mp3cub.mp4").toPath());
            Files.copy(new File(media, "m4acub.mp4").toPath(), new File(media, "mutecb.mp4").toPath());
            PrintStream log = new PrintStream(new OutputStream() {
                private final StringBuilder line = new StringBuilder();

                @Override
                public void write(int b) {
                    if (b == '\n') {
                        logPosts.add(line.toString());
                        line.setLength(0);
                    } else {
                        line.append((char) b);
                    }
                }
            }, true);
            int port = StandInSite.start(0, media, log).getAddress().getPort();
            siteAddress = "http://127.0.0.1:" + port;
            System.setProperty("coub.api", siteAddress + "/api/v2/coubs/");
            System.setProperty("log.url", siteAddress + "/inputs/test/tag/http/");
        }
        return siteAddress;
    }

    private static void ffmpeg(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertTrue("ffmpeg " + command, process.waitFor() == 0);
    }

    private static Path createTempDirectory(String prefix) {
        try {
            return Files.createTempDirectory(prefix);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device's media scanner: Robolectric's only records the paths, a device's reports each
     * scanned file back with its media uri.
     */
    @Implements(MediaScannerConnection.class)
    public static class ReportingMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                scanned.add(path);
                if (callback != null) {
                    callback.onScanCompleted(path, Uri.parse("content://media/external/video/media/" + scanned.size()));
                }
            }
        }
    }
}
