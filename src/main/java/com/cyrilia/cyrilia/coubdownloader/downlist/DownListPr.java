/*
 * Lists the .mp4 files in DownloaderService.LOCATION, newest first, in a RecyclerView. loadFiles()
 * scans the folder in a background task whose result returns on the main thread to loadFiles(List)
 * through a weak reference. That method hides the file still being downloaded, leaves the view
 * alone when the file count is unchanged, and otherwise installs a fresh ListAdapter. mVideoList
 * keeps the last list shown, for that count check.
 */
package com.cyrilia.cyrilia.coubdownloader.downlist;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cyrilia.cyrilia.coubdownloader.R;
import com.cyrilia.cyrilia.coubdownloader.service.DownloaderService;
import com.cyrilia.cyrilia.coubdownloader.util.LocalFilesDBHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownListPr {
    private AppCompatActivity context;
    private RecyclerView recyclerView;
    private List<File> mVideoList = null;
    private ListAdapter mAdapter;
    private LocalFilesDBHelper dbHelper;

    public DownListPr(AppCompatActivity context) {
        this.context = context;
        recyclerView = context.findViewById(R.id.down_list_page).findViewById(R.id.recycler_downlist);

    }

    public void loadFiles() {
        // A new task is made for each call, since an AsyncTask runs only once; the thread pool
        // lets it run alongside other tasks.
        new DownListPr.loadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }


    public void loadFiles(List<File> files2) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isDownloading = prefs.getBoolean("isDownloading", false);

        // Hide the file that is still being written among the newest entries
        if (isDownloading) {
            String path = prefs.getString("path", "");
            int subtract = 0;
            // Only the first three original positions are checked, and subtract keeps the index on
            // the shrinking list. For example, with [A, B, C, D] and path A, i=0 removes A, then
            // i=1 and i=2 read B and C at indexes 0 and 1.
            for (int i = 0; i < files2.size() && i < 3; i++) {
                if (files2.get(i - subtract).getAbsolutePath().equals(path)) {
                    files2.remove(i - subtract);
                    subtract++;
                }
            }
        }

        if (mVideoList != null) {
            // Only counts are compared: an equal count keeps the current adapter and list
            // unchanged.
            if (mVideoList.size() == files2.size()) {
                return;
            }
            // Prepends the new head entries in reverse so they keep their order; with 3 shown and
            // 5 loaded, i runs 1 then 0, so files2[1] and then files2[0] end up in front.
            for (int i = files2.size() - mVideoList.size() - 1; i >= 0; i--) {
                mAdapter.pushFront(files2.get(i));
            }
        }

        mAdapter = new ListAdapter(context, files2);

        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        mVideoList = files2;
    }

    public static class loadVideosTask extends AsyncTask<DownListPr, Void, List<File>> {

        /**
         * Held weakly; onPostExecute drops the result if the presenter has been collected.
         */
        WeakReference<DownListPr> downListPr;

        @Override
        protected List<File> doInBackground(DownListPr... downListPrs) {
            downListPr = new WeakReference<>(downListPrs[0]);

            File folder = new File(DownloaderService.LOCATION);
            File[] files = null;

            if (folder.exists()) {
                // listFiles returns null if the folder cannot be listed; the suffix match is
                // case-sensitive.
                files = folder.listFiles((dir, name) -> name.endsWith(".mp4"));
            }
            if (files != null) {
                if (files.length > 1) {
                    // Newest first, compared in whole seconds: files written within the same
                    // second compare equal.
                    Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified() / 1000, o1.lastModified() / 1000));
                }
                List<File> files2 = new ArrayList<>();
                // Copied into an ArrayList because loadFiles(List) removes entries and
                // Arrays.asList is fixed-size.
                files2.addAll(Arrays.asList(files));
                return files2;
            } else
                return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<File> files) {
            super.onPostExecute(files);
            DownListPr downlistPr = downListPr.get();
            if (downlistPr != null) {
                downlistPr.loadFiles(files);
            }
        }
    }
}
