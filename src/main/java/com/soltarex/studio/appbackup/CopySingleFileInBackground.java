/*
 * Copies the APK of the given packages, a single one when started from the long-press menu, to the
 * backup folder on external storage in the background. A progress dialog the user cannot cancel
 * stays up until the task ends. The call order matches the multi-file task: onPreExecute shows the
 * dialog, doInBackground copies and publishes 50 then 100 per file, and onPostExecute dismisses it
 * and marks rows "Archived" by package name. Failed packages are removed from the caller's
 * packInfo list, so only copied ones reach onPostExecute. This task neither reads nor clears the
 * adapter's check states.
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

public class CopySingleFileInBackground extends AsyncTask<String, Integer, String> {
    ProgressDialog progressDialog;
    ArrayList<PackageInfo> packInfo = new ArrayList<>();
    Context context;
    SharedPreferences sharedPreferences;
    ArrayList<AppInfo> appInfo;
    ApkAdapter adapter;
    int currentFile = 0;
    int totalNo;

    CopySingleFileInBackground(Context context, ArrayList<AppInfo> appInfo, ArrayList<PackageInfo> packInfo, ApkAdapter adapter) {
        this.context = context;
        this.appInfo = appInfo;
        // This is the caller's list, not a copy; doInBackground shrinks it when a copy fails.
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
        progressDialog.setMax(100);
        progressDialog.setIcon(R.drawable.backup);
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
                // This is the same folder the multi-file task uses, built from the external
                // storage root and the path resource.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + context.getResources().getString(R.string.path));
                if (!file.exists()) {
                    file.mkdirs();
                }

                // The file is named label + "_v" + versionCode, for example "Notes_v12.apk"; a
                // second backup of the same version replaces the first.
                String appName = context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo) + "_v" + packageInfo.versionCode;
                String destinationPath = file.getAbsolutePath() + "/" + appName + ".apk";
                File destination = new File(destinationPath);
                publishProgress(50);
                try {
                    FileUtils.copyFile(source, destination);
                    publishProgress(100);
                } catch (IOException e) {
                    // A failed copy is logged and leaves packInfo, so onPostExecute doesn't mark its
                    // row "Archived".
                    e.printStackTrace();
                    // The decrement keeps the loop from skipping the next package. With [A, B], if
                    // A fails, B shifts to 0, index becomes -1, and the loop's ++ brings it back
                    // to 0 so B is copied next.
                    packInfo.remove(index--);
                }
            }

        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
        // totalNo is the count taken before any removals, so the total shown does not shrink after
        // a failure.
        progressDialog.setMessage("Creating Backup " + (currentFile + 1) + "/" + totalNo);
    }

    @Override
    protected void onPostExecute(String s) {
        progressDialog.dismiss();
        // Finds each package copied without error in appInfo by packageName, so rows are matched
        // even if the list order has changed.
        if (packInfo.size() > 0) {
            for (int i = 0; i < packInfo.size(); i++) {
                for (int j = 0; j < appInfo.size(); j++) {
                    // Each remaining package is compared with every row, so all rows with that
                    // package name are marked.
                    if (packInfo.get(i).packageName.equals(appInfo.get(j).packageName)) {
                        appInfo.get(j).isArchived = "Archived";
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        super.onPostExecute(s);
    }

}
