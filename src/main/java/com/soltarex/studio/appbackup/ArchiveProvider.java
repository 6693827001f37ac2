/*
 * Scans an external storage folder for APK files on a background thread, turns each one that
 * parses into an AppInfo sorted by title, marks those whose package is installed as a non-system
 * app, and hands the list to an ArchivedResult callback on the main thread. archivedAPK starts the
 * scan and rebuilds the public lists on each run. getArchivedAPK returns whatever the last scan
 * left in appInfo.
 */
package com.soltarex.studio.appbackup;

import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArchiveProvider extends ViewModel {

    public PackageManager packageManager;
    public ArrayList<AppInfo> appInfo;
    public ArrayList<PackageInfo> packageInfo;
    public ArrayList<String> installedPackage;
    public File file, listFile[];
    Context context;
    /**
     * Receives the finished list from onPostExecute.
     */
    ArchivedResult mResultCallback;

    public ArchiveProvider(Context context, ArchivedResult mResultCallback)
    {
        this.context = context;
        this.mResultCallback = mResultCallback;
    }

    /** Asynchronous Get Archived Results   */
    public void archivedAPK()
    {
        // The background step fills the shared fields, and the main-thread step reports the
        // result.
        class LongOperation extends AsyncTask<String, Void, ArrayList<AppInfo>> {

            @Override
            protected ArrayList<AppInfo> doInBackground(String... params) {

                try{

                    packageManager = context.getPackageManager();
                    // The resource string is appended directly to the storage root, so it must
                    // begin with a path separator.
                    file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + context.getResources().getString(R.string.path));
                    appInfo = new ArrayList<>();
                    installedPackage = new ArrayList<>();
                    packageInfo = new ArrayList<>();

                    if (!file.exists()) file.mkdirs();

                    if (file.isDirectory())
                    {
                        listFile = file.listFiles();
                    }

                    // Only the package names are used later, for the installed check.
                    List<PackageInfo> p = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
                    for (PackageInfo pi : p) {

                        if(!isSystemPackage(pi))
                            packageInfo.add(pi);
                    }
                    for (PackageInfo pack : packageInfo)
                    {
                        // These names drive the "Installed" mark on each archive.
                        if(pack!=null)
                            installedPackage.add(pack.packageName);
                    }

                    for (File file : listFile)
                    {
                        // The suffix test is case-sensitive, so ".APK" files are skipped.
                        if (file.getName().endsWith(".apk") && file!=null)
                        {
                            // Returns null for files the package manager cannot parse, and those
                            // are left out.
                            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(),0);
                            if(packageInfo!=null)
                            {
                                // Pointing both source paths at the archive lets loadIcon and
                                // loadLabel read resources from the file rather than an installed
                                // copy.
                                packageInfo.applicationInfo.sourceDir = file.getAbsolutePath();
                                packageInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
                                Drawable drawable = packageInfo.applicationInfo.loadIcon(packageManager);
                                String title = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                                String versionName = packageInfo.versionName;
                                String version = "v"+versionName;
                                // Bytes over 1,048,576, e.g. 5,242,880 bytes gives 5.00;
                                // String.format uses the default locale, so the decimal mark may
                                // be a comma.
                                double fileSize = (double)file.length()/(1024*1024);
                                String afterFloat = String.format("%.2f",fileSize);
                                String appSize = afterFloat + " mb";
                                String packageName = packageInfo.packageName;
                                int versionCode = packageInfo.versionCode;
                                String isArchived = "";

                                if(installedPackage.contains(packageName)) {
                                    isArchived = "Installed";
                                }

                                appInfo.add(new AppInfo(packageInfo, drawable, title, version, versionCode, appSize, packageName, isArchived));
                            }

                        }
                    }

                    // Case-insensitive, so "alpha" sorts before "Beta".
                    Collections.sort(appInfo, new Comparator<AppInfo>() {
                        @Override
                        public int compare(AppInfo lhs, AppInfo rhs) {
                            return lhs.title.compareToIgnoreCase(rhs.title);
                        }
                    });

                }catch (Exception e)
                {
                }
                // Any exception is swallowed, so the list holds whatever was added before it.
                return appInfo;
            }
            @Override
            protected void onPostExecute(ArrayList<AppInfo> result) {

                // A null or empty result leads to the shared list being cleared and passed, so the
                // callback is always called.
                if(result != null && result.size() > 0)
                    mResultCallback.getArchived(result);
                else
                {
                    appInfo.clear();
                    mResultCallback.getArchived(appInfo);
                }
            }
        }
        // Each call runs a new task that replaces the public lists.
        new LongOperation().execute();
    }


    /** Getting Archived APK */
    public ArrayList<AppInfo> getArchivedAPK()
    {
        // Null until a scan has reached its list creation, and filled only after the background
        // step finishes.
        return appInfo;
    }

    /** check if the package is a system package  */
    private boolean isSystemPackage(PackageInfo pkgInfo) {
        // Tests the FLAG_SYSTEM bit of the app's flags.
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }
}
