/*
 * Runs one download request on an AsyncTask background thread. The constructor strips spaces from
 * the link. doInBackground first sends a JSON record of the link and loop count to the online
 * logger, then classifies the link and hands it to the Coub, Facebook or Instagram downloader, or
 * publishes an incorrect-link error. Progress and results reach the user only through the
 * Publisher passed in, since onPostExecute is empty.
 */
package com.cyrilia.cyrilia.coubdownloader.downloaders;

import android.os.AsyncTask;

import com.cyrilia.cyrilia.coubdownloader.service.Publisher;
import com.cyrilia.cyrilia.coubdownloader.util.Log;
import com.cyrilia.cyrilia.coubdownloader.util.OnlineLogger;
import com.cyrilia.cyrilia.coubdownloader.util.UrlParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this is the task class, it runs the download in the background
 * with the downloader that matches the link.
 */

public class Downloader extends AsyncTask<Void, Void, Void> {

    String link;
    private Publisher publisher;
    /**
     * Used only for logging and by the Coub downloader.
     */
    private int loops;

    public Downloader(Publisher publisher, String link, int loops) {
        this.publisher = publisher;
        this.link = link.replaceAll(" ", "");
        this.loops = loops;
    }

    /**
     * Sends the current link, an error text and a caller-supplied number to the online logger as
     * one JSON object; a JSONException is only printed.
     */
    private void reportError(String err, int line) {
        try {
            JSONObject json = new JSONObject();
            json.put("link", link);
            json.put("error", err);
            json.put("line", line);
            OnlineLogger.LogJson(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... lp) {

        //now send logs
        try {
            // Logging runs before classification, so links that turn out to be invalid are
            // recorded too.
            JSONObject json = new JSONObject();
            json.put("download", link);
            json.put("loops", loops);
            OnlineLogger.LogJson(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The parse code picks the handler: COUB, FACEBOOK or INSTAGRAM. OTHER reports a bad link,
        // and any other value ends without a message. Each download runs synchronously on
        // this background thread.
        switch (UrlParser.parse(link)) {
            case UrlParser.COUB:
                new CoubDownloader(publisher, loops).download(link);
                break;
            case UrlParser.FACEBOOK:
                new FacebookDownloader(publisher).download(link);
                break;
            case UrlParser.OTHER:
                // A fresh status object goes with the error, with -1 for max and current.
                JSONObject err = new JSONObject();
                try {
                    err.put("title", "Downloading");
                    err.put("msg", "");
                    err.put("max", -1);
                    err.put("current", -1);
                    err.put("toast", "");
                    err.put("isDone", false);
                    err.put("isError", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(e.getMessage());
                }
                publisher.PublishError("incorrect link", "download from coub.com only!", err);
                break;
            case UrlParser.INSTAGRAM:
                new InstagramDownloader(publisher).download(link);
                break;
            default:
                break;
        }
        // Void result, so null is the only value to return.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

    }
}
