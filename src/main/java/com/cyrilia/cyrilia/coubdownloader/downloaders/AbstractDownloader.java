/*
 * Base class for downloaders that report to a Publisher and share one JSON status object, which
 * goes along with every progress, title, message and error call. downloadFile streams an HTTP
 * resource into a local file, publishing byte progress when the server sends a length. Around each
 * write it records in the default SharedPreferences whether a file is being written and at which
 * path. notifiyMedeaLibrary registers a finished video with the MediaStore, and subclasses supply
 * the entry point through download(link).
 */
package com.cyrilia.cyrilia.coubdownloader.downloaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.cyrilia.cyrilia.coubdownloader.service.Publisher;
import com.cyrilia.cyrilia.coubdownloader.util.LocalFilesDBHelper;
import com.cyrilia.cyrilia.coubdownloader.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract  class AbstractDownloader {

    protected Publisher publisher;
    protected LocalFilesDBHelper dbHelper;

    /**
     * Shared status sent with every publisher call; the constructor seeds its keys, and subclasses
     * add keys such as thumb and path or flip isDone.
     */
    protected JSONObject status;

    /**
     * Seeds status with defaults, starting max and current at -1, before any publication can read
     * it.
     */
    public AbstractDownloader(Publisher publisher) {
        this.publisher = publisher;
        this.status= new JSONObject();
        try {
            this.status.put("title","Downloading");
            this.status.put("msg","");
            this.status.put("max",-1);
            this.status.put("current",-1);
            this.status.put("toast","");
            this.status.put("isDone",false);
            this.status.put("isError",false);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(e.getMessage());
        }
        this.dbHelper = new LocalFilesDBHelper();
    }


    /**
     * Inserts a row into the external video MediaStore, then broadcasts a scan intent for the
     * returned URI. DATE_ADDED is stored in seconds, so 1700000000123 ms becomes 1700000000.
     */
    public void notifiyMedeaLibrary(String path,String id) {
        Log.i("notifing medeia library");
        ContentValues values = new ContentValues(4);
        long current = System.currentTimeMillis();
        values.put(MediaStore.Video.Media.TITLE, "video"+id);
        values.put(MediaStore.Video.Media.DATE_ADDED, (int) (current / 1000));
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, path);
        ContentResolver contentResolver = publisher.getContext().getContentResolver();
        Uri base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri newUri = contentResolver.insert(base, values);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri);
        publisher.getContext().sendBroadcast(intent);
    }

    public abstract void download(String link);

    /**
     * The boolean result of File.delete is ignored, so a missing file is silently skipped.
     */
    protected void deleteFile(String filePath) {
        File temp = new File(filePath);
        temp.delete();
    }

    /**
     * Marks the write as started and resets progress to 0 of 100 before connecting. Only a full
     * copy reaches writingFileEnded; the error paths return with the flag still as
     * writingFileStarted left it.
     */
    protected void downloadFile(String url, String filePath) {
        writingFileStarted(filePath);
        publisher.publishProgress(100,0,this.status);
        Log.i("downloading"+filePath);
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            URL downloadUrl = new URL(url);
            connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                publisher.PublishError("Download Error","Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage(),this.status);
                // Removes any file left at the target path so a failed download leaves nothing
                // behind.
                deleteFile(filePath);
                return;
            }

            // getContentLength gives -1 when the server sends no length, and then the loop
            // publishes no progress.
            int fileLength = connection.getContentLength();
            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(filePath);
            byte data[] = new byte[2048];
            long total = 0;
            int count;
            while ((count = inputStream.read(data)) != -1) {
                total += count;
                // publishing the progress....
                if (fileLength > 0) {// only if total length is known
                    // total is a long and is cast to int for the publisher, which works for files
                    // under 2 GB.
                    publisher.publishProgress(fileLength, (int) total,this.status);
                }
                outputStream.write(data, 0, count);
            }
            writingFileEnded(filePath);
        } catch (Exception e) {
            publisher.PublishError("Error:",e.getMessage(),this.status);
            deleteFile(filePath);
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * commit writes synchronously, so the flag and path are stored before the transfer begins.
     */
    protected void writingFileStarted(String path){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(publisher.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isDownloading", true);
        editor.putString("path", path);
        editor.commit();
    }

    /**
     * Clears the downloading flag but keeps the path, which then names the last file written.
     */
    protected void writingFileEnded(String path){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(publisher.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isDownloading", false);
        editor.putString("path", path);
        editor.commit();
    }
}
