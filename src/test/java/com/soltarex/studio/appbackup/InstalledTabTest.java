/*
 * Tests the installed tab, which lists user-installed packages sorted by title, marks each one
 * that has a backup as Archived, and offers backup, share, uninstall, refresh and a long-press
 * menu. The app under test is installed too, so its own row "App Backup" appears beside the
 * packages the tests add. Packages are installed before start because the list loads when the
 * activity starts, and refresh is needed for any installed later.
 */
package com.soltarex.studio.appbackup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InstalledTabTest extends AppTest {

    @Test
    public void listsUserAppsAndMarksThoseWithABackup() throws Exception {
        PackageInfo alpha = install("com.example.alpha", "Alpha", 0);
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        backupFolder.mkdirs();
        // The copy is named renamed.apk, so the Archived mark does not depend on the file name
        // following the title_vN.apk pattern.
        FileUtils.copyFile(new File(alpha.applicationInfo.publicSourceDir), new File(backupFolder, "renamed.apk"));
        InstalledFragment installed = start().installedFragment;

        AppInfo row = row(installed.appInfo, "Alpha");
        assertEquals("v1.0", row.versionName);
        assertTrue(row.appSize.endsWith(" mb"));
        assertEquals("Archived", row.isArchived);
        // System apps stay out while the systemApp setting is off; SettingsTest turns it on.
        assertNull(row(installed.appInfo, "System"));
        // Asks the adapter for a fresh row to check that the status reaches the view, not only the
        // model.
        View shown = installed.adapter.getView(installed.appInfo.indexOf(row), null, installed.apkList);
        assertEquals("Archived", ((TextView) shown.findViewById(R.id.appStatus)).getText().toString());

        // Handing the result callback an empty list directly shows the empty-list view.
        installed.mInstalledResult.getInstalled(new ArrayList<AppInfo>());
        assertEquals(View.VISIBLE, installed.isArchived.getVisibility());
    }

    @Test
    public void backupOfSelectAllCopiesEveryAppAndMarksEveryRow() throws Exception {
        install("com.example.alpha", "Alpha", 0);
        install("com.example.beta", "Beta", 0);
        InstalledFragment installed = start().installedFragment;

        // Ticks every row, the app's own row included.
        installed.selectAll.performClick();
        click(installed.getView(), R.id.backup);

        assertTrue(new File(backupFolder, "Alpha_v1.apk").exists());
        assertTrue(new File(backupFolder, "Beta_v1.apk").exists());
        // After the backup every row reads Archived and every tick is cleared.
        for (int i = 0; i < installed.appInfo.size(); i++) {
            assertEquals("Archived", installed.appInfo.get(i).isArchived);
            assertFalse(installed.adapter.mCheckStates.get(i));
        }
        // The backup also refreshes the archived tab, which now lists both copies.
        assertTrue(titles(activity.archivedFragment.appInfo).containsAll(Arrays.asList("Alpha", "Beta")));
    }

    @Test
    public void backupWithNothingTickedCopiesNothing() throws Exception {
        install("com.example.alpha", "Alpha", 0);
        click(start().installedFragment.getView(), R.id.backup);

        assertEquals("No App selected", ShadowToast.getTextOfLatestToast());
        // The folder exists, made by start, but stays empty.
        assertEquals(0, backupFolder.list().length);
    }

    @Test
    public void shareSendsContentUrisThatCanBeRead() throws Exception {
        install("com.example.alpha", "Alpha", 0);
        InstalledFragment installed = start().installedFragment;
        tap(installed.apkList, titles(installed.appInfo).indexOf("Alpha"));
        click(installed.getView(), R.id.share);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content", files.get(0).getScheme());
        // Reading the URI through the content resolver shows the provider serves the file; an APK
        // is a zip archive, whose data starts with the byte 'P'.
        try (InputStream in = context.getContentResolver().openInputStream(files.get(0))) {
            assertEquals('P', in.read());
        }
    }

    @Test
    public void deleteDropsEachUninstalledAppWhenItsResultComesBack() throws Exception {
        PackageInfo alpha = install("com.example.alpha", "Alpha", 0);
        install("com.example.beta", "Beta", 0);
        InstalledFragment installed = start().installedFragment;
        tap(installed.apkList, titles(installed.appInfo).indexOf("Alpha"));
        tap(installed.apkList, titles(installed.appInfo).indexOf("Beta"));
        click(installed.getView(), R.id.delete);

        // The first uninstall request is for Beta, the higher position; Alpha's is started only
        // once Beta's result comes back.
        ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        assertEquals("package:com.example.beta", uninstall.intent.getDataString());
        // The package is removed before RESULT_OK arrives, as after a real uninstall, and the row
        // is dropped when the result is handled.
        shadowOf(packageManager).deletePackage("com.example.beta");
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        idle();
        assertNull(row(installed.appInfo, "Beta"));
        assertTrue(titles(installed.appInfo).contains("Alpha"));

        uninstall = shadowOf(activity).getNextStartedActivityForResult();
        // A backup of Alpha is placed before its uninstall completes, so the archived tab's
        // listing of Alpha shows that handling the result refreshed that tab too.
        FileUtils.copyFile(new File(alpha.applicationInfo.publicSourceDir), new File(backupFolder, "Alpha_v1.apk"));
        shadowOf(packageManager).deletePackage("com.example.alpha");
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        idle();
        // Only the app's own row remains.
        assertEquals(Collections.singletonList("App Backup"), titles(installed.appInfo));
        assertTrue(titles(activity.archivedFragment.appInfo).contains("Alpha"));
    }

    @Test
    public void aCopyThatFailsLeavesTheRowUnmarked() throws Exception {
        install("com.example.alpha", "Alpha", 0);
        InstalledFragment installed = start().installedFragment;
        // A file where the backup folder goes, so no copy can be written.
        backupFolder.delete();
        FileUtils.writeStringToFile(backupFolder, "in the way", StandardCharsets.UTF_8);
        tap(installed.apkList, titles(installed.appInfo).indexOf("Alpha"));
        click(installed.getView(), R.id.backup);
        // A failed copy leaves the status empty, both through the backup button and through menu
        // item 0 below.
        assertEquals("", row(installed.appInfo, "Alpha").isArchived);

        longPress(installed.apkList, installed.appInfo, "Alpha", 0);
        assertEquals("", row(installed.appInfo, "Alpha").isArchived);
    }

    @Test
    public void refreshListsANewInstallAndClearsTheTicks() throws Exception {
        InstalledFragment installed = start().installedFragment;
        // Ticks position 0 before Alpha exists; after refresh Alpha takes that position, and the
        // toast shows the tick was cleared rather than carried over.
        tap(installed.apkList, 0);
        install("com.example.alpha", "Alpha", 0);
        click(installed.getView(), R.id.refresh);

        // "Alpha" sorts before "App Backup" because 'l' comes before 'p'.
        assertEquals(Arrays.asList("Alpha", "App Backup"), titles(installed.appInfo));
        click(installed.getView(), R.id.backup);
        assertEquals("No App selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressMenuStartsWhatEachItemBuilds() throws Exception {
        install("com.example.alpha", "Alpha", 0);
        InstalledFragment installed = start().installedFragment;
        ShadowActivity shadow = shadowOf(activity);

        longPress(installed.apkList, installed.appInfo, "Alpha", 0);
        assertTrue(new File(backupFolder, "Alpha_v1.apk").exists());
        assertEquals("Archived", row(installed.appInfo, "Alpha").isArchived);
        // Item 1 launches the app; on the app's own row that is MainActivity.
        longPress(installed.apkList, installed.appInfo, "App Backup", 1);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Menu indexes here: 2 uninstall for a result, 3 app details settings, 4 a chooser
        // carrying the store link as text, 5 the store page.
        longPress(installed.apkList, installed.appInfo, "Alpha", 2);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, shadow.getNextStartedActivityForResult().intent.getAction());
        longPress(installed.apkList, installed.appInfo, "Alpha", 3);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());
        longPress(installed.apkList, installed.appInfo, "Alpha", 4);
        Intent market = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.alpha", market.getStringExtra(Intent.EXTRA_TEXT));
        longPress(installed.apkList, installed.appInfo, "Alpha", 5);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.alpha", shadow.getNextStartedActivity().getDataString());
    }
}
