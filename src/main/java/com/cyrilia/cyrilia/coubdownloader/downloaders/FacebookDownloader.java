/*
 * Downloads a Facebook video by reading Open Graph meta tags from the mobile version of the page.
 * download fetches the page through jsoup. Without an og:video URL it reports a private video,
 * follows a story link, or reports an incorrect link. Otherwise it publishes the title and
 * thumbnail, and downloadVideoFile saves the file under DownloaderService.LOCATION and publishes
 * completion. Both methods fill the status object inherited from AbstractDownloader, which is
 * passed with every publish call.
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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FacebookDownloader extends AbstractDownloader {

    public FacebookDownloader(Publisher publisher) {
        super(publisher);
    }

    @Override
    public void download(String link) {
        String mobileLink = link.replaceFirst("www\\.facebook\\.com", "m.facebook.com");

        Connection con;
        try {
            // The English Accept-Language header keeps the page title in English, which the exact
            // title comparison below depends on.
            con = Jsoup.connect(mobileLink)
                    .userAgent("Opera/12.02 (Android 4.1; Linux; Opera Mobi/ADR-1111101157; U; en-US) Presto/2.9.201 Version/12.02")
                    .header("Accept-Language", "en");

            Document doc = con.get();
            Elements metas = doc.getElementsByTag("meta");
            // attr returns "" when no tag matches, so a missing tag shows up as an empty string,
            // which the equals("") checks rely on.
            String title = metas.select("[property=og:title]").attr("content");
            String videoUrl = metas.select("[property=og:video]").attr("content");
            String pageUrl= metas.select("[property=og:url]").attr("content");


            if (videoUrl.equals("")) {
                if (title.equals("Log In or Sign Up to View")) {
                    try {
                        status.put("msg", "cant download facebook private videos!");
                        status.put("isError", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(e.getMessage());
                    }
                    publisher.PublishError("This video is Private!", "this video is only visible to logged in users.", status);
                } else if(!pageUrl.equals("")){
                    // Follows the first story.php link and runs download again on that page. If
                    // there is no such anchor, storyLink is null and the catch-all reports "Not
                    // Found".
                    Element storyLink=doc.select("a[href^=/story.php]").first();
                    String urlVideo="https://m.facebook.com"+storyLink.attr("href");
                    // The recursive call reuses the same publisher and status object.
                    download(urlVideo);
                }else{
                    publisher.PublishError("", "Incorrect link!", status);
                }
                return;
            }
            String imageUrl = metas.select("[property=og:image]").attr("content");

            status.put("thumb", imageUrl);

            publisher.PublishTitle(title, status);
            downloadVideoFile(videoUrl);


        } catch (IOException e) {
            // A network or HTTP failure from con.get produces only a toast, not a PublishError.
            publisher.Toast("faild!");
            e.printStackTrace();
        } catch (JSONException e) {
            // A JSONException from putting the thumbnail is only printed, and nothing is
            // published.
            e.printStackTrace();
        }catch(Exception e){
            // Also catches runtime exceptions raised inside downloadVideoFile.
            publisher.PublishError("Not Found", "Video not found!", status);
        }
    }



    private void downloadVideoFile(String videoUrl) {
        publisher.Toast("Download Started");

        String fileName = videoUrl.split("/")[videoUrl.split("/").length - 1];
        // Cuts at the first ".mp4" and adds it back, so "abc.mp4?x=1" becomes "abc.mp4" and "abc"
        // becomes "abc.mp4".
        fileName = fileName.split("\\.mp4")[0] + ".mp4";
        String outputFile = DownloaderService.LOCATION + fileName;
        downloadFile(videoUrl, outputFile);
        // Success is judged only by whether the output file exists afterwards.
        File file = new File(outputFile);
        if (!file.exists()) {
            publisher.PublishError("Unkown Error", "Faild to download video!", status);
            return;
        }
        notifiyMedeaLibrary(outputFile, fileName);
        try {
            // isDone and path are set before the completion message and onFinish, so both see the
            // saved file.
            status.put("isDone", true);
            status.put("path", outputFile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publisher.Toast("facebook video downloaded");
        publisher.PublishMessage("Download completed", status);
        publisher.onFinish(status);
    }


}
