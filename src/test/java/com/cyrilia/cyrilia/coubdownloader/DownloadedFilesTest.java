/*
 * Covers the video once it is saved. A status broadcast drives the progress card and its open and
 * share buttons, and the downloads tab lists the files in DownloaderService.LOCATION. Files are
 * written straight into that folder with chosen modification times. Each open or share is checked
 * through the intent the activity starts, and sharing goes through AppHost's reporting media
 * scanner.
 */
package com.cyrilia.cyrilia.coubdownloader;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.cyrilia.cyrilia.coubdownloader.service.DownloaderService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadedFilesTest extends AppHost {
    /**
     * The content uri prefix each opened file is expected to get; the file's name is appended to
     * it.
     */
    private static final String PROVIDER = "content://com.cyrilia.cyrilia.coubdownloader.fileprovider/downloads/";

    @Test
    public void aFinishedDownloadsCardOpensAndSharesTheVideo() throws Exception {
        MainActivity activity = launch().get();
        File video = video("done01", 0);
        // The broadcast carries this JSON as a string under "msg". Here current equals max and
        // isDone is true, and the card is expected to hide its progress bar.
        JSONObject status = new JSONObject().put("toast", "coub downloaded").put("max", 100).put("current", 100)
                .put("title", "Download completed").put("msg", "Looped clip")
                .put("isDone", true).put("isError", false).put("path", video.getPath());

        activity.sendBroadcast(new Intent(DownloaderService.NOTIFICATION).putExtra("msg", status.toString()));
        // Idling the main looper lets the broadcast be handled before the card is read.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressCV).getVisibility());
        assertEquals("Download completed", ((TextView) activity.findViewById(R.id.downTitle)).getText().toString());
        assertEquals("Looped clip", ((TextView) activity.findViewById(R.id.progress_msg)).getText().toString());
        assertEquals("coub downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        assertTrue(activity.findViewById(R.id.open_b).performClick());
        assertOpens(shadowOf(activity).getNextStartedActivity(), video, "video/mp4");
        assertTrue(activity.findViewById(R.id.share_b).performClick());
        assertShares(shadowOf(activity).getNextStartedActivity(), video);
    }

    @Test
    public void theDownloadsTabListsVideosNewestFirstWithoutTheOneBeingWritten() throws Exception {
        // Ages are 30, 20 and 10 s. "writin" is newest but is the path marked as being written, so
        // the list should hold newer1 then older1.
        File older = video("older1", 30);
        File newer = video("newer1", 20);
        File writing = video("writin", 10);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isDownloading", true).putString("path", writing.getAbsolutePath()).commit();
        MainActivity activity = launch().get();

        ((AHBottomNavigation) activity.findViewById(R.id.bottom_navigation)).setCurrentItem(2);
        RecyclerView list = activity.findViewById(R.id.recycler_downlist);
        // The list may fill after the tab switch, so the loop idles for up to 10 s until it
        // reports at least two items.
        long end = System.currentTimeMillis() + 10_000;
        while ((list.getAdapter() == null || list.getAdapter().getItemCount() < 2) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(2, list.getAdapter().getItemCount());
        // Measuring and laying out the RecyclerView makes it create and bind its rows; without
        // this, getChildAt(0) has no view to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        assertTrue(list.getChildAt(0).findViewById(R.id.list_thumb).performClick());
        assertOpens(shadowOf(activity).getNextStartedActivity(), newer, "video/*");
        assertTrue(list.getChildAt(1).findViewById(R.id.list_share_b).performClick());
        assertShares(shadowOf(activity).getNextStartedActivity(), older);
    }

    /** A file in the downloads folder, last changed secondsAgo seconds ago. */
    private static File video(String name, int secondsAgo) throws IOException {
        File folder = new File(DownloaderService.LOCATION);
        folder.mkdirs();
        File file = new File(folder, name + ".mp4");
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24});
        // secondsAgo * 1000L is computed as a long before it is subtracted from the current time
        // in milliseconds.
        file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L);
        return file;
    }

    private static void assertOpens(Intent intent, File video, String type) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(PROVIDER + video.getName()), intent.getData());
        assertEquals(type, intent.getType());
        // assertEquals on the whole flag set means no flag other than read permission may be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    private static void assertShares(Intent chooser, File video) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // scanned is cleared before each test, and each test shares once, so it holds exactly this
        // path. The reporting scanner's first uri therefore ends in /1.
        assertEquals(Collections.singletonList(video.getAbsolutePath()), scanned);
        assertEquals(Uri.parse("content://media/external/video/media/1"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
