/*
 * Copies the APK of the package named in an incoming broadcast into the backup folder on external
 * storage. onReceive checks the autoBackup preference, gets the PackageInfo from getPackageInfo
 * and copies publicSourceDir with FileUtils. When autoBackupNotification is on, it then posts a
 * notification that opens MainActivity. getPackageInfo also fills the packageManager field that
 * onReceive reads afterwards.
 */
package com.soltarex.studio.appbackup;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * On the triggering broadcast, backs up the package that it names when the "autoBackup"
 * preference is on. It can also post a notification when "autoBackupNotification" is on.
 */
public class AutoBackupReceiver extends BroadcastReceiver {
    /**
     * Set by getPackageInfo; onReceive reads it for the label, so getPackageInfo must run first.
     */
    PackageManager packageManager;
    SharedPreferences sharedPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isAutoBackup = sharedPreferences.getBoolean("autoBackup", false);
        if (isAutoBackup) {
            // The intent data is a package URI whose scheme-specific part is the package name,
            // e.g. package:com.example.notes gives com.example.notes.
            PackageInfo packageInfo = getPackageInfo(context, intent.getData().getSchemeSpecificPart());
            String sourcePath = packageInfo.applicationInfo.publicSourceDir;
            File source = new File(sourcePath);
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + context
                    .getResources().getString(R.string.path));
            // Creates the backup folder, with any missing parents, on first use.
            if (!file.exists()) {
                file.mkdirs();
            }
            // Names the copy label_vVERSION.apk, e.g. label Notes with versionCode 12 gives
            // Notes_v12.apk; copyFile replaces an existing file of that name.
            String destinationPath = file.getAbsolutePath() + "/" + packageManager.getApplicationLabel(packageInfo
                    .applicationInfo) + "_v" + packageInfo.versionCode + ".apk";
            File destination = new File(destinationPath);
            // A failed copy posts no success notification.
            try {
                FileUtils.copyFile(source, destination);
            } catch (IOException e) {
                return;
            }
            boolean isAutoBackupNotification = sharedPreferences.getBoolean("autoBackupNotification", false);
            if (isAutoBackupNotification) {
                NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.android)
                        .setContentTitle(packageManager.getApplicationLabel(packageInfo.applicationInfo))
                        .setContentText("Backup created successfully");
                Intent notificationIntent = new Intent(context, MainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setContentIntent(contentIntent);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context
                        .NOTIFICATION_SERVICE);
                // Always uses notification id 0, so a new backup notification replaces the
                // previous one.
                manager.notify(0, notification.build());
            }
        }
    }

    /**
     * Lists installed packages, sorts them, and swaps the entry with the given name to index 0. If
     * no name matches, index 0 keeps the first sorted entry. It also shows the chosen package name
     * in a toast.
     */
    PackageInfo getPackageInfo(Context context, String packageName) {
        packageManager = context.getPackageManager();
        List<PackageInfo> packageInfo = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
        // newest install first
        Collections.sort(packageInfo, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo lhs, PackageInfo rhs) {
                return Long.toString(rhs.firstInstallTime).compareTo(Long.toString(lhs.firstInstallTime));
            }
        });
        // The package that the broadcast names goes first; an update keeps its first install time.
        for (int i = 0; i < packageInfo.size(); i++)
            if (packageInfo.get(i).packageName.equals(packageName)) Collections.swap(packageInfo, 0, i);
        Toast.makeText(context, packageInfo.get(0).packageName, Toast.LENGTH_SHORT).show();
        return packageInfo.get(0);
    }

}
