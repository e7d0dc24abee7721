/*
 * Runs downloads as a foreground service and passes their progress to the UI. Each start intent
 * carries a link ("input") and a loop count ("loops"), and starts one Downloader that reports back
 * through this service as its Publisher. A synchronized counter tracks how many downloads are
 * running. Each Publisher call merges its data into a JSON status, which is broadcast under
 * NOTIFICATION and also shown in the notification. When the counter returns to zero, the receiver
 * is unregistered and the service stops itself.
 */
package com.cyrilia.cyrilia.coubdownloader.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import com.cyrilia.cyrilia.coubdownloader.MainActivity;
import com.cyrilia.cyrilia.coubdownloader.downloaders.Downloader;
import com.cyrilia.cyrilia.coubdownloader.util.Broadcaster;
import com.cyrilia.cyrilia.coubdownloader.util.LocalFilesDBHelper;
import com.cyrilia.cyrilia.coubdownloader.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderService extends Service implements Publisher {
    public static final String NOTIFICATION = "com.cyrilia.cyrilia.coubdownloader.service.DownloaderService";
    /**
     * Output folder "coubdownload" under the shared Movies directory. TEMPLOCATION is the hidden
     * ".tempcoub" folder inside it. Both end with a separator, so file names can be appended
     * directly.
     */
    public static final String LOCATION = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)+File.separator+"coubdownload"+File.separator;
    public static final String TEMPLOCATION = LOCATION+".tempcoub"+File.separator;


    Notifier notifier;
    Broadcaster broadcaster;

    /**
     * Time of the last progress publish, from elapsedRealtime. It is seeded at construction, so
     * progress is throttled from the start.
     */
    long ts;

    int NOTID = 1;

    LocalFilesDBHelper dbHelper;

    /**
     * Downloads started and not yet ended by onFinish or PublishError. Only queueUp and queueDown
     * change it, and both are synchronized.
     */
    int queue = 0;

    /**
     * Last published status. onMessageReceived replays it, and Toast adds to it.
     */
    JSONObject status = new JSONObject();


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public DownloaderService() {
        super();
        ts = SystemClock.elapsedRealtime();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("calling start forground");
        notifier = new Notifier(this,NOTID);
        // Sends under NOTIFICATION and listens for MainActivity.BRODCAST_ID. It is registered only
        // while downloads are running.
        broadcaster = new Broadcaster(this,this::onMessageReceived,NOTIFICATION,MainActivity.BRODCAST_ID);
        dbHelper =  new LocalFilesDBHelper();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("service started");
        // Counting up before the download starts makes the service foreground before any publish
        // call arrives.
        queueUp();

        makeDir();


        String link = intent.getStringExtra("input");
        int loop = intent.getIntExtra("loops",1);

        Log.i("creating download");

        Downloader download = new Downloader(this,link,loop);
        download.execute();
        return Service.START_NOT_STICKY;
    }

    synchronized private void queueUp(){
        // Only the first concurrent download promotes the service and registers the receiver;
        // later downloads just raise the count.
        if (queue == 0) {
            startForeground(NOTID, notifier.startNotifaction());
            broadcaster.register();
        }
        queue++;

    }

    synchronized private void queueDown(){
        --queue;

        // Reaching zero undoes what happened when the count left zero, so register and unregister
        // stay paired.
        if(queue == 0) {
            broadcaster.unregister();
            stopSelf();
        }
    }

    private void makeDir()
    {
        File file = new File(LOCATION);

        if(!file.exists()) file.mkdirs();

        file = new File(TEMPLOCATION);

        if(!file.exists()) file.mkdirs();
    }

    private void publishResults(String json)
    {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("msg", json);
        sendBroadcast(intent);
    }


    @Override
    public void PublishTitle(String msg,JSONObject obj) {
        try {
            obj.put("title",msg);
            status = obj;
            publishResults(obj.toString());
        } catch (JSONException ignored) {
        }
        notifier.updateTitle(msg,obj).show();
    }

    @Override
    public void PublishMessage(String msg,JSONObject obj) {
        try {
            obj.put("msg",msg);
            status = obj;
            publishResults(obj.toString());
        } catch (JSONException ignored) {

        }
        notifier.updateText(msg,obj).show();
    }

    @Override
    public void PublishError(String title, String msg,JSONObject obj) {
        try {
            obj.put("title",title);
            obj.put("msg",msg);
            obj.put("isError",true);
            obj.put("max", -1);
            status = obj;
            publishResults(obj.toString());
        } catch (JSONException ignored) {

        }
        notifier.updateTitle("Error",obj).updateText(msg,obj).show();
        // An error ends this download for counting purposes, the same way onFinish does.
        queueDown();
    }



    @Override
    public void publishProgress(int max,int current,JSONObject obj) {
        // Publishes only when more than 1000 ms have passed since the last publish, or at the
        // start or end. Example: after a publish at 5000 ms, a call at 5800 with 3 of 10 is
        // dropped, a call at 6001 goes out, and 10 of 10 always goes out.
        if( (ts + 1000 < SystemClock.elapsedRealtime()) || max == current || current == 0) {
            try {
                obj.put("current",current);
                obj.put("max",max);
                status = obj;
                publishResults(obj.toString());

            } catch (JSONException ignored) {

            }
            notifier.updateProgressBar(max,current,obj).show();
            ts = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void Toast(String msg) {
        try {
            status.put("toast",msg);
            publishResults(status.toString());
            // Cleared right after sending, so later replays of status do not repeat the toast.
            status.put("toast","");
        } catch (JSONException ignored) {

        }
    }

    @Override
    public void onFinish(JSONObject obj) {
        queueDown();
    }

    public void onMessageReceived(String msg) {
        // The message content is ignored; any message just asks for the current status.
        publishResults(status.toString());
    }

    @Override
    public Context getContext() {
        return this;
    }


}
