/*
 * Starts share or open activities for a downloaded file. Sharing first has the media scanner index
 * the file, then offers the content URI it reports through a chooser. Opening wraps the file in a
 * FileProvider URI and grants the viewer read access.
 */
package com.cyrilia.cyrilia.coubdownloader.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.cyrilia.cyrilia.coubdownloader.App;
import com.cyrilia.cyrilia.coubdownloader.R;

import java.io.File;

public class ShareMedia {
    public static final String shareTitle = "";


    public static void share(Context context, String file,String type,Operation operation) {
        if(operation == Operation.SHARE){
            // The stream URI comes from the scan result, so the shared item is the indexed media
            // entry.
            MediaScannerConnection.scanFile(App.getContext(), new String[]{ file }, null,
                    (path, uri) -> {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("video/*");
                        intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                        intent.putExtra(Intent.EXTRA_TITLE, shareTitle);
                        intent.putExtra(Intent.EXTRA_STREAM,uri);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        context.startActivity(Intent.createChooser(intent,"Share video"));
                    });
            return;
        }


        Intent intent;

        if(operation == Operation.SHARE) intent = new Intent(Intent.ACTION_SEND);
        else intent = new Intent(Intent.ACTION_VIEW);

        File newFile = new File(file);

        Uri fileUri;
        intent.setType(type).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // If the file is missing, nothing happens and no error is shown.
        if (newFile.exists()) {
            fileUri = FileProvider.getUriForFile(context,context.getString(R.string.file_provider_authority),newFile);

            if(operation == Operation.OPEN) {
                // setFlags replaces all flags with the read grant, which lets the viewer read
                // through the provider.
                intent.setDataAndType(fileUri,type).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }
            else if (operation == Operation.SHARE)
            {
                intent.putExtra(Intent.EXTRA_STREAM,fileUri);
                context.startActivity(Intent.createChooser(intent,"Send file"));
            }
        }
    }

    public enum Operation{ SHARE, OPEN }
}
