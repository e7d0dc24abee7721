/*
 * Downloads an Instagram video by reading Open Graph meta tags from the page fetched through jsoup
 * with a mobile user agent. download uses og:type to tell a profile page or a non-video post from
 * a video whose URL is missing, and publishes an error for each case. When og:video is present it
 * publishes the title and thumbnail, and downloadVideoFile saves the file under
 * DownloaderService.LOCATION and publishes completion. All publish calls carry the status object
 * inherited from AbstractDownloader.
 */
package com.cyrilia.cyrilia.coubdownloader.downloaders;

import com.cyrilia.cyrilia.coubdownloader.service.DownloaderService;
import com.cyrilia.cyrilia.coubdownloader.service.Publisher;
import com.cyrilia.cyrilia.coubdownloader.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class InstagramDownloader extends AbstractDownloader {

    public InstagramDownloader(Publisher publisher) {
        super(publisher);
    }

    @Override
    public void download(String link) {

        Connection con;
        try {
            // The link is used exactly as given, with no host rewrite.
            con = Jsoup.connect(link)
                    .userAgent("Opera/12.02 (Android 4.1; Linux; Opera Mobi/ADR-1111101157; U; en-US) Presto/2.9.201 Version/12.02")
                    .header("Accept-Language", "en");

            Document doc = con.get();
            Elements metas = doc.getElementsByTag("meta");
            String title = metas.select("[property=og:title]").attr("content");
            String videoUrl = metas.select("[property=og:video]").attr("content");
            // Empty when the tag is missing, because attr returns "" for no match.
            String type = metas.select("[property=og:type]").attr("content");


            if (videoUrl.equals("")) {
                // A profile page is reported as a private video.
                if (type.equals("profile")) {
                    try {
                        status.put("isError", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(e.getMessage());
                    }
                    publisher.PublishError("Private video", "This video is private.", status);
                } else if (!type.equals("video")) {
                    try {
                        status.put("isError", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(e.getMessage());
                    }
                    publisher.PublishError("Not supported media type!", "Videos only", status);
                } else {
                    // The type is "video", but the page gives no video URL.
                    publisher.PublishError("", "Incorrect link!", status);
                }
                return;
            }
            String imageUrl = metas.select("[property=og:image]").attr("content");

            status.put("thumb", imageUrl);

            publisher.PublishTitle(title, status);
            downloadVideoFile(videoUrl);


        } catch (IOException e) {
            // A network or HTTP failure produces only a toast, not a PublishError.
            publisher.Toast("faild!");
            e.printStackTrace();
        } catch (JSONException e) {
            // Only IOException and JSONException are caught, so a runtime exception from
            // downloadVideoFile propagates to the caller.
            e.printStackTrace();
        }

    }



    private void downloadVideoFile(String videoUrl) {
        publisher.Toast("Download Started");

        String fileName = videoUrl.split("/")[videoUrl.split("/").length - 1];
        // Cuts at the first ".mp4" and adds it back, giving "abc.mp4"; a name without ".mp4" gets
        // it appended.
        fileName = fileName.split("\\.mp4")[0] + ".mp4";
        String outputFile = DownloaderService.LOCATION + fileName;
        downloadFile(videoUrl, outputFile);
        // Success is judged only by whether the output file exists afterwards.
        File file = new File(outputFile);
        if (!file.exists()) {
            publisher.PublishError("Unkown Error", "Faild to download video!, try again", status);
            return;
        }
        notifiyMedeaLibrary(outputFile, fileName);
        try {
            // Marked done with its path before the completion message and onFinish.
            status.put("isDone", true);
            status.put("path", outputFile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publisher.Toast("instagram video downloaded");
        publisher.PublishMessage("Download completed", status);
        publisher.onFinish(status);
    }


}
