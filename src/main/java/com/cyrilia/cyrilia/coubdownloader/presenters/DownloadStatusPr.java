/*
 * Shows download progress on a card inside the download page, driven by JSON status strings passed
 * to fillDownCard. Each message sets the title, message and progress, may show a toast, and
 * switches between the progress bar and the share/open buttons according to isDone. It also loads
 * the thumbnail when its path changes. openClick and ShareClick hand the path from the last
 * finished message to ShareMedia as video/mp4. onResume hides the card while a download is
 * ongoing, and the next status message fades it back in.
 */
package com.cyrilia.cyrilia.coubdownloader.presenters;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cyrilia.cyrilia.coubdownloader.R;
import com.cyrilia.cyrilia.coubdownloader.util.Log;
import com.cyrilia.cyrilia.coubdownloader.util.ShareMedia;

import org.json.JSONObject;

public class DownloadStatusPr {
    private AppCompatActivity context;
    /**
     * Whether the card has been faded in; onResume resets it so that fillDownCard fades the card
     * in again.
     */
    private boolean isVisible=false;
    private boolean isOngoing=false;
    ProgressBar progressBar;
    TextView progressMsg;
    TextView progressTitle;
    CardView cardView;
    Button shareB;
    Button openB;
    ImageView thumb;
    Button downB;
    /**
     * Path of the last thumbnail loaded, kept so the same image is not reloaded on every update.
     */
    private String imagePath = "";
    /**
     * Stays empty until a message with isDone true arrives.
     */
    private String downloadedFilePath="";

    public DownloadStatusPr(AppCompatActivity activity){
        this.context=activity;
        View v=activity.findViewById(R.id.download_page);
        cardView =v.findViewById(R.id.progressCV);
        progressBar = v.findViewById(R.id.progressBar);
        progressTitle =v.findViewById(R.id.downTitle);
        progressMsg =v.findViewById(R.id.progress_msg);
        shareB = v.findViewById(R.id.share_b);
        openB = v.findViewById(R.id.open_b);
        thumb = v.findViewById(R.id.thumb_iv);
    }
    public void fadeIn(){
        cardView.setAlpha(0f);
        cardView.setVisibility(View.VISIBLE);
        cardView.animate().alpha(1f).setDuration(300);
        isVisible=true;
    }

    public void openClick(){
        ShareMedia.share(context,downloadedFilePath,"video/mp4", ShareMedia.Operation.OPEN);
    }
    public void ShareClick(){
        ShareMedia.share(context,downloadedFilePath,"video/mp4", ShareMedia.Operation.SHARE);
    }
    public void fillDownCard(String b){
        // Null or empty strings are ignored and do not make the card visible.
        if(b!=null && !b.equals("")){
            if(!isVisible){
                fadeIn();
            }
            // toast, max, title, msg and isDone are required keys, and isError is required for any
            // message that gets past them. A missing key throws, the exception is logged, and any
            // updates made before it stay applied.
            try {
                JSONObject j = new JSONObject(b);

                if(!j.getString("toast").equals("")){
                    Toast.makeText(context, j.getString("toast"), Toast.LENGTH_LONG).show();
                }

                // A max of -1 leaves the bar as it was, so an indeterminate bar stays
                // indeterminate. Otherwise, for example, max 100 with current 40 fills the bar to
                // 40 percent.
                if(j.getInt("max")!=-1){
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(j.getInt("max"));
                    progressBar.setProgress(j.getInt("current"));
                }
                progressTitle.setText(j.getString("title"));
                progressMsg.setText(j.getString("msg"));
                if(j.getBoolean("isDone")){
                    isOngoing=false;
                    shareB.setVisibility(View.VISIBLE);
                    openB.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    downloadedFilePath=j.getString("path");
                }else{
                    isOngoing=true;
                    shareB.setVisibility(View.GONE);
                    openB.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
                // This check runs after isDone, so an error hides the bar even when the branch
                // above has just shown it.
                if(j.getBoolean("isError")){
                    progressBar.setVisibility(View.GONE);
                }
                if(j.has("thumb")) {
                    String thumbPath = j.getString("thumb");
                    if(!thumbPath.equals(imagePath)){
                        Glide.with(context).load(thumbPath).into(thumb);
                        imagePath = thumbPath;
                    }
                }
            } catch (Exception e) {
                Log.e(e.getMessage());
            }
        }
    }
    public void onResume(){
        // A finished card stays visible across a resume; only an ongoing one is hidden until its
        // next update.
        if(isOngoing){
            cardView.setVisibility(View.GONE);
            isVisible=false;
        }
    }
}
