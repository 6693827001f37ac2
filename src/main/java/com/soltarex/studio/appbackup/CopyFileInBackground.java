/*
 * Copies the APK of each selected package into a backup folder on external storage in the
 * background, then marks the matching list rows "Archived". onPreExecute shows a progress dialog
 * that the user cannot cancel. doInBackground copies the files and calls publishProgress, and
 * onProgressUpdate rewrites the dialog on the UI thread. onPostExecute dismisses the dialog and
 * updates rows using the adapter's check states. packInfo is the caller's own list and is changed
 * in place: each failed package becomes a null entry.
 */
package com.soltarex.studio.appbackup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class CopyFileInBackground extends AsyncTask<String, Integer, String> {
    ProgressDialog progressDialog;
    ArrayList<PackageInfo> packInfo = new ArrayList<>();
    Context context;
    SharedPreferences sharedPreferences;
    ArrayList<AppInfo> appInfo;
    ApkAdapter adapter;
    /**
     * currentFile is written by the background loop and read by onProgressUpdate for the "n/total"
     * text; totalNo is the package count taken before copying starts.
     */
    int currentFile = 0;
    int totalNo;

    CopyFileInBackground(Context context, ArrayList<AppInfo> appInfo, ArrayList<PackageInfo> packInfo, ApkAdapter adapter) {
        this.context = context;
        this.appInfo = appInfo;
        this.packInfo = packInfo;
        this.adapter = adapter;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Progress...");
        progressDialog.setMessage("Creating Backup");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        // A maximum of 100 lets the values 50 and 100 from doInBackground show as a half and a
        // full bar for each file.
        progressDialog.setMax(100);
        progressDialog.setIcon(R.drawable.backup);
        // The dialog cannot be dismissed by the user and stays up until onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        if (packInfo.size() > 0) {
            totalNo = packInfo.size();
            for (int index = 0; index < packInfo.size(); index++) {
                currentFile = index;
                PackageInfo packageInfo = packInfo.get(index);
                String sourcePath = packageInfo.applicationInfo.publicSourceDir;
                File source = new File(sourcePath);
                // The folder is the external storage root followed by the path string resource;
                // mkdirs creates it the first time it is missing.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + context.getResources().getString(R.string.path));
                if (!file.exists()) {
                    file.mkdirs();
                }

                // Example: label "Notes" with versionCode 12 gives "Notes_v12.apk".
                // FileUtils.copyFile overwrites an earlier backup with the same label and version.
                String appName = context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo) + "_v" + packageInfo.versionCode;
                String destinationPath = file.getAbsolutePath() + "/" + appName + ".apk";
                File destination = new File(destinationPath);
                // The bar drops to half for each file and fills once the copy is done; with 3
                // packages, the second file shows "Creating Backup 2/3".
                publishProgress(50);
                try {
                    FileUtils.copyFile(source, destination);
                    publishProgress(100);
                } catch (IOException e) {
                    // A failed copy is logged and its package left out of packInfo, so its row is
                    // not marked archived; the loop continues with the next package.
                    e.printStackTrace();
                    packInfo.set(index, null);
                }
            }

        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
        progressDialog.setMessage("Creating Backup " + (currentFile + 1) + "/" + totalNo);
    }

    @Override
    protected void onPostExecute(String s) {
        progressDialog.dismiss();
        // Marks every checked row whose copy succeeded as archived and unchecks it, relying on
        // check positions still matching appInfo indices from when the task started.
        if (packInfo.size() > 0) {
            for (int j = 0; j < adapter.getCount(); j++) {
                // The task's list holds the same PackageInfo objects that the fragment took from
                // appInfo, so contains finds them. Null entries left by failed copies match no
                // row.
                if (adapter.mCheckStates.get(j) && packInfo.contains(appInfo.get(j).packageInfo)) {
                    appInfo.get(j).isArchived = "Archived";
                    adapter.mCheckStates.put(j, false);
                    adapter.notifyDataSetChanged();
                }

            }
        }
        super.onPostExecute(s);
    }

}
