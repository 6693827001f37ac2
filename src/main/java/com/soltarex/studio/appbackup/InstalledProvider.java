/*
 * Builds a list of installed apps on an AsyncTask and hands it to an InstalledResult callback once
 * the task finishes. Each entry holds the app's icon, label, version, APK size in MB and an
 * "Archived" mark. The fields are shared state that each run resets: getInstalledList fills
 * packageInfo, getApk fills listFile, the loop fills archivedPackage, and prepareList turns these
 * into appInfo sorted by title.
 */
package com.soltarex.studio.appbackup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InstalledProvider {

    Context context;
    PackageManager packageManager;
    ArrayList<PackageInfo> packageInfo=new ArrayList<>();
    /**
     * Filled by prepareList; this same list object is what the callback receives, and the next run
     * clears it.
     */
    public ArrayList<AppInfo> appInfo=new ArrayList<>();
    InstalledResult mResultCallback;
    SharedPreferences sharedPreferences;
    File file;
    /**
     * Stays null until getApk lists the backup directory.
     */
    public File[] listFile;
    public ArrayList<String> archivedPackage=new ArrayList<>();

    public InstalledProvider(Context context, InstalledResult mResultCallback) {
        this.context=context;
        this.mResultCallback=mResultCallback;

        packageManager=context.getPackageManager();
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);


        // The string resource is appended to the external storage path with no separator added
        // between them.
        file=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+
                context.getResources().getString(R.string.path));

    }

    public void getInstalledAPK()
    {
        class LongOperation extends AsyncTask<String, Void, ArrayList<AppInfo>> {
            @Override
            protected ArrayList<AppInfo> doInBackground(String... params) {
                // Each run starts from empty lists, so repeated calls do not duplicate entries.
                packageInfo.clear();
                appInfo.clear();
                archivedPackage.clear();
                packageInfo = getInstalledList();

                // Archive names must be collected before prepareList, which checks each installed
                // package against archivedPackage.
                getApk();
                if(listFile!=null&&listFile.length>0) {
                    for (File file : listFile) {
                        if (file.getName().endsWith(".apk")) {
                            if(file!=null){
                                // Reads the package name out of the APK file; a null result means
                                // the file could not be parsed, and it is skipped.
                                PackageInfo archiveInfo =packageManager.getPackageArchiveInfo(file.getAbsolutePath(),0);
                                if(archiveInfo!=null){
                                    archivedPackage.add(archiveInfo.packageName);
                                }
                            }

                        }
                    }
                }

                try {
                    prepareList();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return appInfo;
            }
            @Override
            protected void onPostExecute(ArrayList<AppInfo> param) {
                // An empty result still reaches the callback, as an empty list.
                if(param!=null&&param.size()>0){
                    mResultCallback.getInstalled(param);
                }else{
                    appInfo.clear();
                    mResultCallback.getInstalled(appInfo);
                }

            }
        }
        new LongOperation().execute();
    }

    private ArrayList<PackageInfo> getInstalledList() {
        List<PackageInfo> packageList = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        ArrayList<PackageInfo> packageInfo=new ArrayList<>();
        if(packageList != null && packageList.size()>0){
            for (PackageInfo pi : packageList) {
                // Defaults to false, so system apps are left out unless the "systemApp" preference
                // is set.
                if(sharedPreferences.getBoolean("systemApp",false)){
                    packageInfo.add(pi);
                }else {
                    if (!isSystemPackage(pi)) {
                        packageInfo.add(pi);
                    }
                }
            }
        }
        return packageInfo;
    }

    private boolean isSystemPackage(PackageInfo pkgInfo) {
        // Tests the FLAG_SYSTEM bit of the application flags.
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    // Lists the backup directory, creating it first if missing
    private void getApk() {
        // Creates the backup directory on first use, so an empty listing is normal and leaves
        // archivedPackage empty.
        if (file != null) {
            if (!file.exists()) {
                file.mkdirs();
            }
            if (file.isDirectory()) {
                // listFiles returns null if the directory cannot be read, which the caller checks
                // for.
                listFile = file.listFiles();

            }
        }
    }


    private void prepareList() throws PackageManager.NameNotFoundException {
        if(packageInfo!=null&&packageInfo.size()>0) {
            for (PackageInfo pack : packageInfo) {
                Drawable appIcon = packageManager.getApplicationIcon(pack.applicationInfo);
                String appName = packageManager.getApplicationLabel(pack.applicationInfo).toString();
                String versionName = pack.versionName;

                // publicSourceDir is the path of the installed APK, so only that file's size is
                // counted.
                File file = new File(packageManager.getApplicationInfo(pack.packageName, 0).publicSourceDir);
                // 1MB = 1,048,576 bytes
                double bytes = file.length();
                // For example, 5,242,880 bytes / 1,048,576 = 5.0, which is formatted as "5.00" and
                // shown as "5.00 mb".
                double mb = bytes / 1048576;
                String result = String.format("%.2f", mb);

                String packageName = pack.packageName;
                int verCode = pack.versionCode;
                String isArchived="";

                // Only the package name is matched, so an archive of any version counts as
                // archived.
                if(archivedPackage.contains(packageName))
                {
                    isArchived="Archived";
                }

                appInfo.add(new AppInfo(pack, appIcon, appName, "v"+
                        versionName,verCode,result+ " mb", packageName,isArchived));
            }
        }

        Collections.sort(appInfo, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo o1, AppInfo o2) {

                // The sort ignores case, so "apple" comes before "Banana".
                return o1.title.compareToIgnoreCase(o2.title);//sort by name
            }
        });
    }
}
