/*
 * Base class for the Robolectric tests: setUp makes AsyncTask work run on the calling thread, and
 * helpers install fake packages whose source file is a real APK built by the aapt tool, start
 * MainActivity through its launch intent, and drive the lists the way a user would. Tests install
 * packages and write backups before calling start, because the fragments load their lists when the
 * activity starts. idle drains the main looper so posted results land before assertions.
 * backupFolder is where the tests expect the app's copies on external storage.
 */
package com.soltarex.studio.appbackup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, with APKs that aapt builds for the apps the tests install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Context context;
    PackageManager packageManager;
    File backupFolder;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        // AsyncTask work runs inside execute(); its onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        packageManager = context.getPackageManager();
        // Tests create files here before start and look for the app's copies here afterwards.
        backupFolder = new File(Environment.getExternalStorageDirectory(), "App Backup");
    }

    /** A real APK of the given package, label and version, made by aapt. */
    static File apk(String packageName, String label, int versionCode) throws Exception {
        // A fresh temporary directory per call, so two APKs of the same package never overwrite
        // each other.
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        try (FileWriter writer = new FileWriter(manifest)) {
            // The version name is built from the code, so versionCode 2 gives "2.0", which the app
            // shows as "v2.0"; the label becomes the row title.
            writer.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                    + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode
                    + ".0\"><application android:label=\"" + label + "\"/></manifest>");
        }
        File apk = new File(dir, packageName + ".apk");
        // aapt packages the bare manifest against the platform's framework resources; inheritIO
        // sends its output to the test console, and a nonzero exit aborts the test instead of
        // returning a file that was never written.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        return apk;
    }

    /**
     * Registers the package with the shadow package manager at versionCode 1 whatever the caller
     * wants; sourceDir and publicSourceDir point at a built APK so the app can copy and read it,
     * for example install("com.example.alpha", "Alpha", 0) followed by a backup gives
     * Alpha_v1.apk.
     */
    PackageInfo install(String packageName, String label, int flags) throws Exception {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionCode = 1;
        packageInfo.versionName = "1.0";
        packageInfo.firstInstallTime = System.currentTimeMillis();
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageInfo.applicationInfo.flags = flags;
        packageInfo.applicationInfo.sourceDir = apk(packageName, label, 1).getPath();
        packageInfo.applicationInfo.publicSourceDir = packageInfo.applicationInfo.sourceDir;
        shadowOf(packageManager).installPackage(packageInfo);
        return packageInfo;
    }

    MainActivity start() {
        // Starting from the launch intent of the app's own package goes through the manifest's
        // launcher entry; setup runs create, start and resume, and idle then lets the list loads
        // post their results.
        Intent launch = packageManager.getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> titles(ArrayList<AppInfo> appInfo) {
        List<String> titles = new ArrayList<>();
        for (AppInfo info : appInfo) titles.add(info.title);
        return titles;
    }

    static AppInfo row(ArrayList<AppInfo> appInfo, String title) {
        for (AppInfo info : appInfo) if (info.title.equals(title)) return info;
        return null;
    }

    /** Ticks a row by tapping it, as a user does. */
    static void tap(ListView list, int position) {
        // Fires the list's item click listener as a tap would; the list stands in for the row view
        // and the id equals the position.
        list.performItemClick(list, position, position);
    }

    /** Long-presses the row with this title and picks the given item of its menu. */
    static void longPress(ListView list, ArrayList<AppInfo> appInfo, String title, int item) {
        // Finds the row by title in the list that the adapter shows, so the appInfo passed in must
        // be that same list.
        int position = titles(appInfo).indexOf(title);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // The latest alert dialog is the menu this long press just opened, and the item is picked
        // by its index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }
}
