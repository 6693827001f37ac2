/*
 * Tests the settings screen and the auto-backup receiver, which both rest on the default shared
 * preferences: systemApp lets the installed tab list system apps, autoBackup makes an install
 * broadcast trigger a backup copy, and autoBackupNotification posts a notification once that copy
 * succeeds. Preferences are written with commit before addPackage so the receiver sees them when
 * it runs.
 */
package com.soltarex.studio.appbackup;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void settingsFromTheMenuStoreATickThatListsSystemApps() throws Exception {
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        start();
        // Item 0 is the single Settings entry that onCreateOptionsMenu adds.
        MenuItem settings = shadowOf(activity).getOptionsMenu().getItem(0);
        assertEquals("Settings", settings.getTitle());
        activity.onOptionsItemSelected(settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());

        // Robolectric records started activities without launching them, so the settings activity
        // is built from the recorded intent.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, started).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) dialog.getFragmentManager().findFragmentById(R.id.settings);
        ListView boxes = fragment.getView().findViewById(android.R.id.list);
        // Three preference rows; the first one is systemApp.
        assertEquals(3, boxes.getCount());
        // With true as the fallback, a false result can only come from a stored value.
        assertFalse(preferences().getBoolean("systemApp", true));
        // Tapping the first row toggles systemApp, and the change is stored at once.
        boxes.performItemClick(null, 0, 0);
        assertTrue(preferences().getBoolean("systemApp", false));

        // Refresh makes the installed list read the setting again and include the system app.
        click(activity.installedFragment.getView(), R.id.refresh);
        assertTrue(titles(activity.installedFragment.appInfo).contains("System"));
    }

    @Test
    public void theAddedPackageIsBackedUpAndNotifiedWhenTurnedOn() throws Exception {
        preferences().edit().putBoolean("autoBackup", true).putBoolean("autoBackupNotification", true).commit();
        install("com.example.alpha", "Alpha", 0);
        install("com.example.beta", "Beta", 0);
        addPackage("com.example.alpha");

        assertTrue(new File(backupFolder, "Alpha_v1.apk").exists());
        // Only the package named in the broadcast is copied, even though Beta is installed too.
        assertFalse(new File(backupFolder, "Beta_v1.apk").exists());
        Notification notification = notifications().getNotification(0);
        assertEquals("Alpha", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Backup created successfully", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens MainActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void nothingIsPostedWhenAutoBackupIsOffOrTheCopyFails() throws Exception {
        // The notification setting alone is on, so neither a copy nor a notification may appear.
        preferences().edit().putBoolean("autoBackupNotification", true).commit();
        install("com.example.alpha", "Alpha", 0);
        addPackage("com.example.alpha");

        assertFalse(new File(backupFolder, "Alpha_v1.apk").exists());
        assertEquals(0, notifications().size());

        preferences().edit().putBoolean("autoBackup", true).commit();
        // A file where the backup folder goes, so no copy can be written.
        FileUtils.writeStringToFile(backupFolder, "in the way", StandardCharsets.UTF_8);
        addPackage("com.example.alpha");
        assertEquals(0, notifications().size());
    }

    /**
     * The broadcast that the system sends after an install, with the package: data that the
     * manifest's filter asks for. Robolectric registers manifest receivers by action alone, so such
     * an intent doesn't reach them there: the test hands it to the receiver that the package manager
     * resolves.
     */
    void addPackage(String packageName) {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        // Checks that the package manager resolves this intent to AutoBackupReceiver before
        // calling the receiver directly, so a change to the manifest's filter still fails the
        // test.
        assertEquals(AutoBackupReceiver.class.getName(), packageManager.queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
        new AutoBackupReceiver().onReceive(context, added);
        idle();
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
