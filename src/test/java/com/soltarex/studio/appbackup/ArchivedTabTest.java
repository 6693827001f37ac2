/*
 * Tests the archived tab, which lists the APK backups in backupFolder and offers restore, delete,
 * share, select all, refresh and a long-press menu. Most tests begin with startWithBackups, which
 * puts a copy of the installed alpha and an APK of Beta, which is not installed, in the folder
 * before starting, so alpha is at position 0 and Beta at 1. Assertions check the files on disk,
 * the status text of rows, toasts, dialog messages and the intents the activity starts.
 */
package com.soltarex.studio.appbackup;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArchivedTabTest extends AppTest {
    /**
     * Set by startWithBackups; tests read it to check that the file is gone after a delete.
     */
    File alphaBackup;

    /** Backs up the installed app alpha and the app Beta, which is not installed. */
    ArchivedFragment startWithBackups() throws Exception {
        PackageInfo alpha = install("com.example.alpha", "alpha", 0);
        backupFolder.mkdirs();
        // Named in the title_vVersionCode.apk pattern that InstalledTabTest expects the app to
        // write.
        alphaBackup = new File(backupFolder, "alpha_v1.apk");
        FileUtils.copyFile(new File(alpha.applicationInfo.publicSourceDir), alphaBackup);
        // Beta is built at version 2 and never installed, so its row carries no installed status.
        FileUtils.copyFile(apk("com.example.beta", "Beta", 2), new File(backupFolder, "Beta_v2.apk"));
        return start().archivedFragment;
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listsTheBackupsThatParseSortedAndMarksTheInstalledOnes() throws Exception {
        backupFolder.mkdirs();
        // An .apk file whose content is not a package, and a text file; neither must become a row.
        FileUtils.writeStringToFile(new File(backupFolder, "broken.apk"), "not an apk", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(backupFolder, "notes.txt"), "notes", StandardCharsets.UTF_8);
        ArchivedFragment archived = startWithBackups();

        // Only the two real backups appear, ordered by title ignoring case: plain ordering would
        // put "Beta" before "alpha".
        assertEquals(Arrays.asList("alpha", "Beta"), titles(archived.appInfo));
        // alpha's package is installed, so its status reads Installed while Beta's stays empty.
        assertEquals("Installed", archived.appInfo.get(0).isArchived);
        assertEquals("", archived.appInfo.get(1).isArchived);
        assertEquals("v2.0", archived.appInfo.get(1).versionName);
        assertTrue(archived.appInfo.get(1).appSize.endsWith(" mb"));
    }

    @Test
    public void makesTheMissingFolderAndShowsNoApps() {
        // No backup folder exists before start here, so this checks that starting creates it and
        // shows isArchived for an empty list.
        ArchivedFragment archived = start().archivedFragment;

        assertTrue(backupFolder.isDirectory());
        assertEquals(View.VISIBLE, archived.isArchived.getVisibility());
    }

    @Test
    public void restoreStartsAnInstallAndMarksTheAppOnceInstalled() throws Exception {
        ArchivedFragment archived = startWithBackups();
        // In this tab the backup button restores; with no tick it only shows a toast.
        click(archived.getView(), R.id.backup);
        assertEquals("No App selected", ShadowToast.getTextOfLatestToast());

        // Position 1 is Beta, the backup whose app is not installed.
        tap(archived.apkList, 1);
        click(archived.getView(), R.id.backup);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK goes to the installer as a content URI under the app's provider authority, with
        // read permission granted to the receiving app.
        assertEquals("com.soltarex.studio.appbackup.my.package.name.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Stands in for the installer finishing: the package appears, the activity is paused and
        // resumed, and then Beta reads Installed and the installed tab lists it.
        install("com.example.beta", "Beta", 0);
        controller.pause().resume();
        idle();

        assertEquals("Installed", archived.appInfo.get(1).isArchived);
        assertTrue(titles(activity.installedFragment.appInfo).contains("Beta"));
    }

    @Test
    public void deleteAsksThenRemovesTheTickedBackupsAndClearsTheTicks() throws Exception {
        backupFolder.mkdirs();
        // gamma is a third backup that is never ticked, showing that delete touches only ticked
        // rows.
        FileUtils.copyFile(apk("com.example.gamma", "gamma", 3), new File(backupFolder, "gamma_v3.apk"));
        ArchivedFragment archived = startWithBackups();
        click(archived.getView(), R.id.delete);
        assertEquals("No app selected", ShadowToast.getTextOfLatestToast());

        tap(archived.apkList, 0);
        tap(archived.apkList, 1);
        click(archived.getView(), R.id.delete);
        assertEquals("Do you want to delete all selected archived?", shadowOf(latestDialog()).getMessage());
        // Cancelling leaves every file in place.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(alphaBackup.exists());
        // Beta's file is removed outside the app, so its delete fails and its row stays.
        new File(backupFolder, "Beta_v2.apk").delete();
        click(archived.getView(), R.id.delete);
        // After confirming, alpha's file is deleted, Beta's failed delete keeps its row, and the
        // unticked gamma stays, leaving Beta then gamma.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(alphaBackup.exists());
        assertEquals(Arrays.asList("Beta", "gamma"), titles(archived.appInfo));
        // Deleting alpha's backup also refreshes the installed tab, so alpha's row there loses its
        // Archived status.
        assertEquals("", row(activity.installedFragment.appInfo, "alpha").isArchived);
        // Ticks are cleared after a delete, Beta's included, so share finds nothing ticked and
        // starts no activity.
        click(archived.getView(), R.id.share);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void selectAllThenShareSendsEveryBackupAndUntickingSendsNone() throws Exception {
        ArchivedFragment archived = startWithBackups();
        // A first click ticks both rows; the second click below unticks them all, which the toast
        // after the second share shows.
        archived.selectAll.performClick();
        click(archived.getView(), R.id.share);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One URI per backup, two here.
        assertEquals(2, files.size());
        assertEquals("content", files.get(0).getScheme());

        archived.selectAll.performClick();
        click(archived.getView(), R.id.share);
        assertEquals("No app selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshFindsANewBackupAndClearsTheTicks() throws Exception {
        ArchivedFragment archived = start().archivedFragment;
        // The folder was made by start; only refresh, not a restart, makes this new file appear.
        FileUtils.copyFile(apk("com.example.beta", "Beta", 2), new File(backupFolder, "Beta_v2.apk"));
        click(archived.getView(), R.id.refresh);

        assertEquals(Collections.singletonList("Beta"), titles(archived.appInfo));
        assertEquals(View.GONE, archived.isArchived.getVisibility());
        // Ticks Beta at position 0; after the next refresh alpha takes position 0, and the toast
        // shows the refresh cleared the tick rather than leaving it on alpha.
        tap(archived.apkList, 0);
        FileUtils.copyFile(apk("com.example.alpha", "alpha", 1), new File(backupFolder, "alpha_v1.apk"));
        click(archived.getView(), R.id.refresh);
        assertEquals(Arrays.asList("alpha", "Beta"), titles(archived.appInfo));
        click(archived.getView(), R.id.share);
        assertEquals("No app selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressMenuDoesWhatEachItemBuilds() throws Exception {
        ArchivedFragment archived = startWithBackups();
        ShadowActivity shadow = shadowOf(activity);

        // Menu indexes here: 0 install, 1 store page, 2 file properties dialog, 3 delete, 4 share
        // the file, 5 a chooser whose inner intent carries the store link as text.
        longPress(archived.apkList, archived.appInfo, "Beta", 0);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadow.getNextStartedActivity().getAction());
        longPress(archived.apkList, archived.appInfo, "Beta", 1);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.beta", shadow.getNextStartedActivity().getDataString());
        longPress(archived.apkList, archived.appInfo, "alpha", 2);
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("Path: " + alphaBackup.getAbsolutePath() + "\n\nFile Size: "));
        longPress(archived.apkList, archived.appInfo, "Beta", 4);
        ArrayList<Uri> files = shadow.getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(files.get(0).getPath().endsWith("Beta_v2.apk"));
        longPress(archived.apkList, archived.appInfo, "Beta", 5);
        Intent market = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.beta", market.getStringExtra(Intent.EXTRA_TEXT));

        // Ticks Beta at position 1 before alpha is deleted from the menu, to show that the tick
        // follows Beta to position 0.
        tap(archived.apkList, 1);
        longPress(archived.apkList, archived.appInfo, "alpha", 3);
        assertEquals("Do you want to delete selected archived?", shadowOf(latestDialog()).getMessage());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(alphaBackup.exists());
        assertEquals(Collections.singletonList("Beta"), titles(archived.appInfo));
        // Beta's tick moves up with its row.
        click(archived.getView(), R.id.share);
        files = shadow.getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(files.get(0).getPath().endsWith("Beta_v2.apk"));
    }
}
