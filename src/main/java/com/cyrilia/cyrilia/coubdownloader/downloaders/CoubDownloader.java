/*
 * Downloads a Coub post and muxes it into a looped video. download reduces the link to an ID and
 * fetches JSON metadata from the API. getFilesLinks picks video and audio URLs, and the overridden
 * downloadFile saves them under TEMPLOCATION. merge then builds an FFmpeg concat list that repeats
 * the video, converting mp3 audio to m4a first. mergeM4aWithMp4 writes the result to LOCATION and,
 * once FFmpeg finishes, clears temp files, resets the preference flag and calls
 * publisher.onFinish. coubId, coubTitle and totalDur are set in download and read later by the
 * FFmpeg callbacks.
 */
package com.cyrilia.cyrilia.coubdownloader.downloaders;

import android.media.MediaMetadataRetriever;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.cyrilia.cyrilia.coubdownloader.DownloadException;
import com.cyrilia.cyrilia.coubdownloader.service.DownloaderService;
import com.cyrilia.cyrilia.coubdownloader.service.Publisher;
import com.cyrilia.cyrilia.coubdownloader.util.Log;
import com.cyrilia.cyrilia.coubdownloader.util.OnlineLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoubDownloader extends AbstractDownloader {

    String coubId;
    String coubTitle;
    String fullLink;
    /**
     * Duration in seconds from the API, used as the denominator for merge progress; 0 turns that
     * progress off.
     */
    float totalDur = 0;

    /**
     * How many copies of the video go into the concat list.
     */
    int loops;

    /**
     * The post ID is appended to this base; the system property coub.api can replace it.
     */
    private static final String apiUrl = System.getProperty("coub.api", "https://coub.com/api/v2/coubs/");

    public CoubDownloader(Publisher publisher,int loop) {
        super(publisher);
        this.loops=loop;
    }

    /**
     * Each failure is reported both to the online log and to the publisher, then returns.
     */
    @Override
    public  void download(String link) {
        this.fullLink = link;

        if (link.contains("coub.com/embed")) {
            link = link.replaceAll(".*coub.com/embed/([a-zA-Z0-9]+).*", "$1");
        }

        // The last path segment is the ID, e.g. ".../view/ab12" gives "ab12". A link such as "/"
        // splits to zero tokens and is rejected below.
        String[] linkToks = link.split("/");

        if (linkToks.length<1){
            reportError("incorrect link!",72);
            publisher.PublishError("Error", "incorrect link!", this.status);
            return;
        }

        String url = apiUrl+linkToks[linkToks.length-1];
        if (linkToks.length>=2 && linkToks[linkToks.length-1].equals("") ){
            url = apiUrl+linkToks[linkToks.length-2];
        }

        publisher.PublishTitle("downloading...", this.status);
        publisher.PublishMessage("getting the coub data...", this.status);
        JSONObject coubjsonData;
        String res;
        try {
            // Only MalformedURLException is caught here, so an unparseable link stops before any
            // JSON work.
            res = (new CoubMetadataFetcher()).fetch(url);
        } catch (MalformedURLException e) {
            reportError("incorrect link!",83);
            publisher.PublishError("Error", "incorrect link!", this.status);
            return;
        }
        try {
            coubjsonData = new JSONObject(res);
            if (coubjsonData.has("error")) {
                reportError("invalid response from the server:"+coubjsonData.getString("error"),93);
                publisher.PublishError("Error", "invalid response from the server"+coubjsonData.getString("error"), this.status);
                return;
            }
            // Each of these keys is required; a missing one throws JSONException and ends the
            // download below.
            this.coubId = coubjsonData.getString("permalink");
            this.totalDur = (float)coubjsonData.getDouble("duration");
            this.coubTitle = coubjsonData.getString("title");
            this.status.put("thumb",coubjsonData.getString("small_picture"));
        } catch (JSONException e) {
            reportError("invalid response from the server:"+e.getMessage(),107);
            // A link of only letters and digits that yields no valid data gets a message pointing
            // the user to coub.com links.
            if ( this.fullLink.matches("^[a-zA-Z0-9]+$")){
                publisher.PublishError("incorrect link", "this app downloads from coub.com only!", this.status);
            }else {
                publisher.PublishError("Error", "invalid response from the server", this.status);
            }
            return;
        }

        // Slot 0 holds the video URL, slot 1 the html5 audio (saved as .mp3) and slot 2 the mobile
        // m4a audio.
        String fileLinks[] = {null, null, null};
        try {
            fileLinks = getFilesLinks(coubjsonData);
        } catch (JSONException e) {
            reportError("invalid response format:"+e.getMessage(),93);
            publisher.PublishError("Error", "invalid response format", this.status);
            return;
        } catch (DownloadException e) {
            reportError("invalid response format:"+e.getMessage(),122);
            publisher.PublishError("Error", e.getMessage(), this.status);
            return;
        }

        publisher.Toast("Download Started");
        publisher.PublishTitle(coubTitle, this.status);
        publisher.PublishMessage("Downloading Video...", this.status);
        // downloadFile reports its failures through the publisher but returns nothing, so these
        // steps and the merge go ahead regardless.
        downloadFile(fileLinks[0], DownloaderService.TEMPLOCATION + this.coubId + ".mp4");
        String audioExtension = ".mp3";
        publisher.PublishMessage("Downloading Audio...", this.status);
        // m4a is preferred because it can be muxed without conversion; with neither audio link the
        // extension stays empty and merge copies video only.
        if (fileLinks[2] != null) {
            audioExtension = ".m4a";
            downloadFile(fileLinks[2], DownloaderService.TEMPLOCATION + this.coubId + audioExtension);
        } else if (fileLinks[1] != null) {
            audioExtension = ".mp3";
            downloadFile(fileLinks[1], DownloaderService.TEMPLOCATION + this.coubId + audioExtension);
        } else {
            audioExtension = "";
        }
        publisher.PublishMessage("Merging...", this.status);
        //convert then merge the audio file with the video
        merge(this.coubId, audioExtension, loops);

    }

    /**
     * Sends the link, message and caller-supplied number as one JSON string to OnlineLogger; a
     * JSON failure is only printed.
     */
    private void reportError(String error, int line){
        try {
            JSONObject errorJson = new JSONObject();
            errorJson.put("link",this.fullLink);
            errorJson.put("error",error);
            errorJson.put("line",line);
            OnlineLogger.LogJson(errorJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Within html5, high quality is taken over med for both video and audio. An html5 block
     * without a video object throws JSONException.
     */
    private String[] getFilesLinks(JSONObject response) throws JSONException, DownloadException {
        String fileLinks[] = {null, null, null};
        JSONObject fileVersions = response.getJSONObject("file_versions");

        if (fileVersions.has("html5")) {
            JSONObject html5 = fileVersions.getJSONObject("html5");
            if (html5.getJSONObject("video").has("high")) {
                fileLinks[0] = html5.getJSONObject("video").getJSONObject("high").getString("url");
            } else if (html5.getJSONObject("video").has("med")) {
                fileLinks[0] = html5.getJSONObject("video").getJSONObject("med").getString("url");
            }
            if (html5.has("audio") && html5.getJSONObject("audio").has("high")) {
                fileLinks[1] = html5.getJSONObject("audio").getJSONObject("high").getString("url");
            } else if (html5.has("audio") && html5.getJSONObject("audio").has("med")) {
                fileLinks[1] = html5.getJSONObject("audio").getJSONObject("med").getString("url");
            }

        }
        if (fileVersions.has("mobile")) {
            JSONObject mobile = fileVersions.getJSONObject("mobile");
            if (mobile.has("audio")) {
                // Every entry is checked, so the last URL ending in m4a wins.
                JSONArray audios = mobile.getJSONArray("audio");
                for (int i = 0; i < audios.length(); i++) {
                    if (audios.getString(i).endsWith("m4a")) {
                        fileLinks[2] = audios.getString(i);
                    }
                }
            }
        }

        // Audio is optional, but without a video URL the post cannot be handled.
        if (fileLinks[0] == null) {
            throw new DownloadException("not supported file type.");
        } else{
            return fileLinks;
        }
    }

    /**
     * Unlike the base version this does not touch the preference flag, since merge owns it for the
     * whole job, and it also logs failures online.
     */
    @Override
    protected void downloadFile(String url, String filePath) {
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
                deleteFile(filePath);
                publisher.PublishError("Error","Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage(),this.status);
                return;
            }
            int fileLength = connection.getContentLength();
            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(filePath);
            byte data[] = new byte[2048];
            long total = 0;
            int count;
            boolean isfirst = true;
            // isfirst makes the byte change below apply only to the first chunk read.
            while ((count = inputStream.read(data)) != -1) {
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publisher.publishProgress(fileLength, (int) total,this.status);
                // zero the first two bytes of the downloaded stream
                if (isfirst) {
                    data[0] = 0;
                    data[1] = 0;
                    isfirst = false;
                }
                outputStream.write(data, 0, count);
            }
        } catch (Exception e) {
            deleteFile(filePath);
            reportError("download error:"+e.getMessage(),265);
            publisher.PublishError("Download error: try again!", e.getMessage(),this.status);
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
     * Deletes any old output and list, then writes the concat list. With loopsToUse 3 the list
     * holds three identical lines naming the temp mp4, so FFmpeg plays the clip three times.
     */
    private void merge(final String id, final String extension,final int loop) {
        publisher.publishProgress(100,0,this.status);
        final String outputPath = DownloaderService.LOCATION + id + ".mp4";
        final String listPath = DownloaderService.TEMPLOCATION + "list.txt";
        writingFileStarted(outputPath);
        new File(outputPath).delete();
        File listFile = new File(listPath);
        listFile.delete();
        int loopsToUse = loop;
        if (extension=="" && loop>8){// cap the loop count when there is no audio track
            loopsToUse = 8;
        }
        // A failed list write is only printed, and FFmpeg then runs with an incomplete list.
        try (FileWriter fw = new FileWriter(listFile)) {
            for (int i = 0; i < loopsToUse; i++) {
                fw.append("file '" + DownloaderService.TEMPLOCATION + id + ".mp4" + "'\n");
            }
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FFmpeg ffmpeg = FFmpeg.getInstance(publisher.getContext());

        // cmd1 concatenates the looped video and stream-copies it with the m4a; -shortest ends the
        // output with the shorter input. -safe 0 lets the list hold absolute paths.
        final String[] cmd1 = new String[]{"-f", "concat","-safe","0","-i", listPath, "-i", DownloaderService.TEMPLOCATION + id + ".m4a", "-vcodec", "copy", "-acodec", "copy","-shortest", outputPath};
        // cmdCopy concatenates the video alone, for posts without audio.
        final String[] cmdCopy = new String[]{"-f", "concat","-safe","0","-i", listPath, "-vcodec", "copy", outputPath};
        // cmd2 re-encodes the mp3 to 128k AAC under the .m4a name that cmd1 reads.
        final String [] cmd2 = new String[]{"-i", DownloaderService.TEMPLOCATION + id + ".mp3","-c:a", "aac", "-b:a", "128k",DownloaderService.TEMPLOCATION + id + ".m4a",};

        // mp3 needs conversion first; the retriever gives milliseconds, e.g. "12500" becomes 12
        // seconds, for scaling conversion progress.
        if (extension.equals(".mp3")) {
            int duration = 0;
            try {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(DownloaderService.TEMPLOCATION + id + extension);
                String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mmr.release();
                duration = (int) (Long.parseLong(durationStr) / 1000);
            } catch (Exception e) {
                duration = (int)this.totalDur*10;// fallback when the metadata cannot be read
            }
            final int audioDuration = duration;
            try {
                ffmpeg.execute(cmd2, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(String message) {
                        // FFmpeg reports "time=00:00:06.50"; 0*3600 + 0*60 + 6.5 = 6.5, and over a
                        // 13 s track that is 0.5, published as 50.
                        Pattern pattern = Pattern.compile("(?<=time=)[\\d:.]+");
                        String match = new Scanner(message).findWithinHorizon(pattern, 0);
                        if (match != null) {
                            String dur[] = match.split(":");
                            if (audioDuration != 0) {
                                float curdur = Integer.parseInt(dur[0]) * 3600 + Integer.parseInt(dur[1]) * 60 + Float.parseFloat(dur[2]);
                                curdur /= audioDuration;
                                publisher.publishProgress(100, (int) (curdur * 100),status);
                                Log.d("" + curdur);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String s) {
                        reportError("ffmpeg error:"+s,488);
                        publisher.PublishError("Error:",s,status);
                        clearTempFiles(id);
                        writingFileEnded(outputPath);
                        publisher.onFinish(status);
                    }

                    @Override
                    public void onSuccess(String s) {
                        // Chains the mux only after conversion succeeds, because cmd1 reads the
                        // m4a file that cmd2 writes.
                        mergeM4aWithMp4(id, cmd1);
                    }

                    @Override
                    public void onFinish() {
                        publisher.publishProgress(0,0,status);
                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                reportError("ffmpeg error:"+e.getMessage(),488);
                publisher.PublishError("Error:",e.getMessage(),status);
                clearTempFiles(id);
                writingFileEnded(outputPath);
            }
        } else {
            if (extension==""){
                mergeM4aWithMp4(id, cmdCopy);
            }else{
                mergeM4aWithMp4(id, cmd1);
            }
        }

    }

    /**
     * Runs the given mux command and reports progress against totalDur from the API.
     */
    private void mergeM4aWithMp4(final String id, final String[] comm) {
        final String outputPath = DownloaderService.LOCATION + id + ".mp4";
        final String listPath = DownloaderService.TEMPLOCATION + "list.txt";
        FFmpeg ffmpeg = FFmpeg.getInstance(publisher.getContext());
        try {
            ffmpeg.execute(comm, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(String message) {
                    Pattern pattern = Pattern.compile("(?<=time=)[\\d:.]+");
                    String match = new Scanner(message).findWithinHorizon(pattern, 0);
                    if (match != null) {
                        String dur[] = match.split(":");
                        // Same time= parsing as the conversion step, e.g. 4.5 s of a 9 s post
                        // publishes 50.
                        float curdur = Integer.parseInt(dur[0]) * 3600 + Integer.parseInt(dur[1]) * 60 + Float.parseFloat(dur[2]);
                        if (totalDur != 0) {
                            curdur /= totalDur;
                            publisher.publishProgress(100, (int)(curdur * 100),status);
                            Log.d("" + curdur);
                        }
                    }
                }

                @Override
                public void onFailure(String s) {
                    reportError("ffmpeg error:"+s,488);
                    publisher.PublishError("Error:",s,status);
                }

                // Registers the output with the media library and stores isDone and path in
                // status, so later publications carry them.
                @Override
                public void onSuccess(String s) {
                    notifiyMedeaLibrary(outputPath,coubId);
                    try {
                        status.put("isDone",true);
                        status.put("path",outputPath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    publisher.Toast("coub downloaded");
                    publisher.PublishTitle("Download completed", status);
                    publisher.PublishMessage(coubTitle, status);
                }

                @Override
                public void onFinish() {
                    publisher.publishProgress(0,0,status);
                    clearTempFiles(id);
                    writingFileEnded(outputPath);
                    publisher.onFinish(status);

                }

            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            reportError("ffmpeg error:"+e.getMessage(),488);
            publisher.PublishError("Error:",e.getMessage(),status);
            clearTempFiles(id);
            writingFileEnded(outputPath);
        }
    }

    /**
     * All three temp names are deleted whichever ones were created, since deleting a missing file
     * does nothing.
     */
    public void clearTempFiles(String id){
        File vidTemp = new File(DownloaderService.TEMPLOCATION + id + ".mp4");
        vidTemp.delete();
        File aud1 = new File(DownloaderService.TEMPLOCATION + id + ".mp3");
        aud1.delete();
        File aud2 = new File(DownloaderService.TEMPLOCATION + id + ".m4a");
        aud2.delete();
    }

    private boolean androidMerge(String filePath) {
        return true;
    }

}
