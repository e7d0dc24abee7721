/*
 * Makes sure the app can write to external storage before downloads are allowed. On Android 6.0
 * and later, if the permission is missing, the constructor disables the download button and
 * requests it. The activity must forward its permission result to onRequestPermissionsResult,
 * which either re-enables the button or closes the app.
 */
package com.cyrilia.cyrilia.coubdownloader.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.Toast;

import com.cyrilia.cyrilia.coubdownloader.R;

public class PermissionManager {
    private static final int PERMISSION_REQUEST_CODE = 1;
    Button downB;
    private AppCompatActivity context;

    public PermissionManager(AppCompatActivity context)
    {
        this.context = context;

        downB = context.findViewById(R.id.downButton);


        // Below API 23 the permission is granted at install time, so the button stays enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!checkPermission())
            {
                downB.setEnabled(false);
                requestPermission();
            }
        }

    }

    private boolean checkPermission()
    {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {

        // When Android says a rationale is due, a toast explains it first; both branches then send
        // the same request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            Toast.makeText(context, "Write External Storage permission allows us to do store videos. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE);
        }
        else
        {
            ActivityCompat.requestPermissions(context,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }


    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE:
                // An empty result means the request was interrupted, and it is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.e("Permission Granted, Now you can use local drive .");
                    downB.setEnabled(true);
                }
                else
                {
                    Log.e("Permission Denied, You cannot use local drive .");
                    Toast.makeText(context, "This app cannot work without write permission!", Toast.LENGTH_LONG).show();
                    // Closes this activity and those below it in the same task.
                    context.finishAffinity();
                }
                break;
        }
    }

}
