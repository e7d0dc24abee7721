/*
 * Runs whole downloads end to end. Each test types a link into a fresh MainActivity, lets
 * AppHost.download run DownloaderService against the local site, and then checks the saved file
 * with ffprobe and the card's title and message. Some tests also check the cleared temp files, the
 * scan broadcast or the log posts. Expected lengths follow from the site's 1 s video and 5 s
 * audio.
 */
package com.cyrilia.cyrilia.coubdownloader;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cyrilia.cyrilia.coubdownloader.service.DownloaderService;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CoubDownloadTest extends AppHost {

    @Before
    public void startSite() throws Exception {
        // Called before every test, but only the first call in the run builds the media and starts
        // the site. Later calls return the saved address.
        site();
    }

    @Test
    public void aCoubLinkWithM4aAudioIsLoopedAndMuxed() throws Exception {
        MainActivity activity = launch().get();
        // Three loops of the 1 s video, so the saved file is expected to last about 3 s with an
        // audio track, although the m4a runs 5 s.
        download(activity, "https://coub.com/view/m4acub", 3);

        File saved = new File(DownloaderService.LOCATION, "m4acub.mp4");
        assertVideo(saved, 3, true);
        assertCard(activity, "Download completed", "Looped clip");
        // All three temp names are checked, whichever audio form the coub had.
        for (String temp : new String[]{"m4acub.mp4", "m4acub.m4a", "m4acub.mp3"}) {
            assertFalse(temp, new File(DownloaderService.TEMPLOCATION, temp).exists());
        }
        boolean scanned = false;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction());
        }
        assertTrue("media library told", scanned);
    }

    @Test
    public void anMp3OnlyCoubIsTranscodedThenMuxed() throws Exception {
        MainActivity activity = launch().get();
        download(activity, "https://coub.com/view/mp3cub", 2);

        assertVideo(new File(DownloaderService.LOCATION, "mp3cub.mp4"), 2, true);
        assertCard(activity, "Download completed", "Looped clip");
    }

    @Test
    public void aCoubWithoutAudioIsCappedAtEightLoops() throws Exception {
        MainActivity activity = launch().get();
        // 20 is outside 1 to 8, so download picks the spinner's last entry. With no audio, the
        // result is expected to be 8 loops, about 8 s.
        download(activity, "https://coub.com/view/mutecb", 20);

        assertVideo(new File(DownloaderService.LOCATION, "mutecb.mp4"), 8, false);
        assertCard(activity, "Download completed", "Looped clip");
    }

    @Test
    public void aBareCodeWithTheLastEntryLoopsForTheWholeAudio() throws Exception {
        MainActivity activity = launch().get();
        // A bare id instead of a link, with the last entry. Here the 5 s audio sets the length,
        // which is 5 loops of the 1 s video.
        download(activity, "m4acub", 1000);

        assertVideo(new File(DownloaderService.LOCATION, "m4acub.mp4"), 5, true);
    }

    @Test
    public void anUnknownCoubEndsInAnErrorCardAndBothAreLogged() throws Exception {
        MainActivity activity = launch().get();
        String link = "https://coub.com/view/nocoub";
        download(activity, link, 4);

        assertCard(activity, "Error", "invalid response from the server");
        assertFalse(new File(DownloaderService.LOCATION, "nocoub.mp4").exists());
        JSONObject started = null;
        JSONObject failed = null;
        long end = System.currentTimeMillis() + 10_000;
        // Log posts arrive from the site's own thread, so the loop polls for up to 10 s. If a post
        // never comes, its variable stays null and the asserts below fail with a
        // NullPointerException.
        while ((started == null || failed == null) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Iterating a synchronizedList needs its lock held, or an add from the site's thread
            // could throw ConcurrentModificationException.
            synchronized (logPosts) {
                for (String post : logPosts) {
                    JSONObject json = new JSONObject(post);
                    // The start post is told apart by its "download" field and the failure post by
                    // its "link" field; both hold the typed link.
                    if (link.equals(json.optString("download"))) started = json;
                    if (link.equals(json.optString("link"))) failed = json;
                }
            }
        }
        assertEquals(4, started.getInt("loops"));
        assertTrue(failed.getString("error").startsWith("invalid response from the server:"));
        assertEquals(107, failed.getInt("line"));
    }

    @Test
    public void aCoubMergedWhileFfmpegIsBusyEndsInAnErrorAndCleansUp() throws Exception {
        // ffmpeg waits on an empty pipe until the test writes to it and closes it.
        File pipe = new File(Files.createTempDirectory("busy").toFile(), "pipe");
        // mkfifo makes a named pipe. A nonzero exit stops the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        boolean[] busyEnded = {false};
        // The app's FFmpeg instance is handed this command first, so it is still running when both
        // downloads try to merge.
        FFmpeg.getInstance(RuntimeEnvironment.getApplication()).execute(new String[]{"-i", pipe.getPath(), "-f", "null", "-"},
                new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onFinish() {
                        busyEnded[0] = true;
                    }
                });
        try {
            MainActivity activity = launch().get();
            for (String id : new String[]{"m4acub", "mp3cub"}) {
                DownloaderService service = download(activity, "https://coub.com/view/" + id, 2);

                assertTrue(id, shadowOf(service).isStoppedBySelf());
                assertEquals("Error:", ((TextView) activity.findViewById(R.id.downTitle)).getText().toString());
                for (String temp : new String[]{id + ".mp4", id + ".m4a", id + ".mp3"}) {
                    assertFalse(temp, new File(DownloaderService.TEMPLOCATION, temp).exists());
                }
                // The default is true, so the assert also fails if the flag was never written.
                assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isDownloading", true));
            }
        } finally {
            // Opening the pipe for writing and closing it gives the waiting ffmpeg end of input.
            // The loop then idles until onFinish sets the flag, so the next test finds FFmpeg
            // free.
            new FileOutputStream(pipe).close();
            while (!busyEnded[0]) {
                idle();
                Thread.sleep(20);
            }
        }
    }

    static void assertCard(MainActivity activity, String title, String message) {
        assertEquals(title, ((TextView) activity.findViewById(R.id.downTitle)).getText().toString());
        assertEquals(message, ((TextView) activity.findViewById(R.id.progress_msg)).getText().toString());
    }

    /** Checks with ffprobe that video has a video stream, an audio stream or none, and its length. */
    private static void assertVideo(File video, double seconds, boolean audio) throws Exception {
        assertTrue(video + " saved", video.isFile());
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=codec_type", "-of", "default=noprint_wrappers=1", video.getPath()).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            reader.lines().forEach(lines::add);
        }
        assertTrue(lines.toString(), lines.contains("codec_type=video"));
        assertEquals(lines.toString(), audio, lines.contains("codec_type=audio"));
        // ffprobe prints the format section after the streams, so the duration is on the last
        // line. The asserted length may be off by up to 0.5 s.
        double duration = Double.parseDouble(lines.get(lines.size() - 1).substring("duration=".length()));
        assertEquals(lines.toString(), seconds, duration, 0.5);
    }
}
