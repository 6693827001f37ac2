/*
 * Holds one APK file's details as built by ArchiveProvider, for listing archived apps.
 */
package com.soltarex.studio.appbackup;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

    /**
     * Fields are package-private and set only through the constructor.
     */
    public class AppInfo {

        PackageInfo packageInfo;
        Drawable icon;
        String title;
        /**
         * ArchiveProvider stores the name with a "v" prefix, e.g. "v1.2".
         */
        String versionName;
        int versionCode;
        /**
         * Megabytes to two decimals plus " mb", e.g. "5.00 mb".
         */
        String appSize;
        String packageName;
        /**
         * "Installed" when the package is on the device, otherwise empty.
         */
        String isArchived;

        AppInfo(PackageInfo packageInfo
                , Drawable icon
                , String title
                , String versionName
                , int versionCode
                , String appSize
                , String packageName
                , String isArchived)
        {
            this.packageInfo = packageInfo;
            this.icon = icon;
            this.title = title;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.appSize = appSize;
            this.packageName = packageName;
            this.isArchived = isArchived;

        }
    }
