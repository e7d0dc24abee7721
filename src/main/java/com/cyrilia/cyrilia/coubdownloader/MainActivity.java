/*
 * Home screen activity that builds its presenters in onCreate, loads the FFmpeg binary and routes
 * incoming intents: shared text becomes the link to download, and intents of the Notifier type
 * refill the status card from a JSON extra. The download button hands the link and a loop count to
 * DownloaderService as a foreground service. A Broadcaster, registered only between onResume and
 * onPause, passes each message to onMessageReceived, which refreshes the status card and reloads
 * the file list. The selected bottom tab survives recreation through the saved instance state.
 */
package com.cyrilia.cyrilia.coubdownloader;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.cyrilia.cyrilia.coubdownloader.downlist.DownListPr;
import com.cyrilia.cyrilia.coubdownloader.presenters.AdPresenter;
import com.cyrilia.cyrilia.coubdownloader.presenters.BottomNavPr;
import com.cyrilia.cyrilia.coubdownloader.presenters.DownloadCardPr;
import com.cyrilia.cyrilia.coubdownloader.presenters.DownloadStatusPr;
import com.cyrilia.cyrilia.coubdownloader.service.DownloaderService;
import com.cyrilia.cyrilia.coubdownloader.service.Notifier;
import com.cyrilia.cyrilia.coubdownloader.util.AppRater;
import com.cyrilia.cyrilia.coubdownloader.util.Broadcaster;
import com.cyrilia.cyrilia.coubdownloader.util.Log;
import com.cyrilia.cyrilia.coubdownloader.util.PermissionManager;

public class MainActivity extends AppCompatActivity {
    public static final String BRODCAST_ID = "com.example.cyrilia.coubdownloader.mainactivity";
    DownloadCardPr downloadCardPr;
    PermissionManager permissionManager;
    DownloadStatusPr downloadStatus;
    AdPresenter adPresenter;
    Broadcaster broadcaster;
    DownListPr downListPr;
    BottomNavPr bottomNavPr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("on create");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        AppRater.app_launched(this);
        downloadCardPr = new DownloadCardPr(this);
        permissionManager = new PermissionManager(this);
        downloadStatus = new DownloadStatusPr(this);
        adPresenter = new AdPresenter(this);
        // Messages arriving on this Broadcaster go to onMessageReceived; registration follows the
        // resume and pause cycle, not construction.
        broadcaster = new Broadcaster(this, this::onMessageReceived, BRODCAST_ID,
                DownloaderService.NOTIFICATION);
        downListPr = new DownListPr(this);
        // Takes the list presenter, so downListPr must already exist.
        bottomNavPr = new BottomNavPr(this, downListPr);
        loadFFmpeg();
        // Runs last because it may use downloadCardPr, bottomNavPr and downloadStatus, which must
        // all be built first.
        handelIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "page" key is written here and read back in onRestoreInstanceState to reselect the
        // same bottom tab.
        outState.putInt("page", bottomNavPr.getCurrentPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        bottomNavPr.setCurrentTab(savedInstanceState.getInt("page"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent);
        handelIntent(intent);

    }

    private void handelIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        Log.i("intent type:" + type);

        // A share action needs a non-null MIME type; its EXTRA_TEXT becomes the link, the card
        // presenter is told to skip its next paste, and tab 1 is selected.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            downloadCardPr.setLink(intent.getStringExtra(Intent.EXTRA_TEXT));
            downloadCardPr.skipNextPaste();
            bottomNavPr.setCurrentTab(1);
        }else if (type != null && type.equals(Notifier.INTINT_TYPE)){
            downloadStatus.fillDownCard(intent.getStringExtra("json"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionManager != null) {
            permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("on resume");
        // Registration comes before the empty send below within the same resume.
        broadcaster.register();
        downloadStatus.onResume();
        broadcaster.send("");
        adPresenter.onActivityResume();
        downloadCardPr.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with register in onResume, so messages are handled only while the activity is in
        // the foreground.
        broadcaster.unregister();
    }

    public void shareClick(View view) {
        downloadStatus.ShareClick();
    }

    public void openClick(View view) {
        downloadStatus.openClick();
    }

    public void downloadClick(View view) {
        String link = downloadCardPr.getLink();
        // Spinner positions 0 to 7 map to 1 to 8 loops; position 8 gives 9, which the next line
        // turns into 1000. For example, position 2 gives 3 loops.
        int loops = ((Spinner) findViewById(R.id.spinner)).getSelectedItemPosition() + 1;
        loops = loops == 9 ? 1000 : loops;
        downloadCardPr.setLink("");
        downloadStatus.fadeIn();
        adPresenter.showInterstitial();
        Intent intent = new Intent(this, DownloaderService.class);
        intent.putExtra("input", link);
        intent.putExtra("loops", loops);
        // ContextCompat calls startForegroundService on Android 8.0 and later and startService
        // before it; the service reads the link as "input" and the count as "loops".
        ContextCompat.startForegroundService(this, intent);

    }

    private void loadFFmpeg() {
        FFmpeg ffmpeg = FFmpeg.getInstance(this);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                    // Only the failure callback acts: it disables the download button and warns
                    // the user.
                    downloadCardPr.setButtonEnabled(false);
                    Toast.makeText(MainActivity.this, "device not supported!", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFinish() {
                }
            });

        } catch (FFmpegNotSupportedException e) {

            // Thrown when the library cannot run on this device; here only the toast is shown.
            Toast.makeText(this, "device not supported!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Like the "json" extra in handelIntent, the message goes to fillDownCard; the file list is
     * then reloaded in the background.
     */
    public void onMessageReceived(String msg) {
        downloadStatus.fillDownCard(msg);
        downListPr.loadFiles();
    }
}
