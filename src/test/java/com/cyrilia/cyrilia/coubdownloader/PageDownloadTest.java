package com.cyrilia.cyrilia.coubdownloader;

import com.cyrilia.cyrilia.coubdownloader.service.DownloaderService;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import static com.cyrilia.cyrilia.coubdownloader.CoubDownloadTest.assertCard;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

public class PageDownloadTest extends AppHost {
    private String site;

    @Before
    public void startSite() throws Exception {
        site = site();
    }

    @Test
    public void aFacebookVideoIsSavedAndAHiddenOneIsPrivate() throws Exception {
        MainActivity activity = launch().get();
        download(activity, site + "/www.facebook.com/watch/m4acub", 1);
        assertSaved("m4acub");
        assertCard(activity, "Looped clip", "Download completed");

        download(activity, site + "/www.facebook.com/watch/hidden", 1);
        assertCard(activity, "This video is Private!", "this video is only visible to logged in users.");
        assertFalse(new File(DownloaderService.LOCATION, "hidden.mp4").exists());
    }

    @Test
    public void anInstagramVideoIsSavedAndAProfileIsPrivate() throws Exception {
        MainActivity activity = launch().get();
        download(activity, site + "/www.instagram.com/p/mutecb/", 1);
        assertSaved("mutecb");
        assertCard(activity, "Looped clip", "Download completed");

        download(activity, site + "/www.instagram.com/someone/", 1);
        assertCard(activity, "Private video", "This video is private.");
    }

    @Test
    public void aLinkOfNoSupportedSiteEndsInTheIncorrectLinkCard() throws Exception {
        MainActivity activity = launch().get();
        download(activity, "https://example.org/videos/1", 1);
        assertCard(activity, "incorrect link", "download from coub.com only!");
    }

    /** The saved file holds the site's video byte for byte. */
    private static void assertSaved(String id) throws Exception {
        File media = new File(DownloaderService.LOCATION, id + ".mp4");
        byte[] served = new URL(site() + "/media/" + id + ".mp4").openStream().readAllBytes();
        assertArrayEquals(served, Files.readAllBytes(media.toPath()));
    }
}
