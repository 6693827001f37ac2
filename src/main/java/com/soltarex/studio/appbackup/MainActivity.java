/*
 * Hosts two TabHost tabs, each showing the container of one fragment, and relays refresh requests
 * between the lists through the Communicator methods, each of which calls update on its fragment.
 * onCreate adds the fragments only when the fragment manager has none; after a restart it looks
 * them up by container id. Back shows an interstitial ad when one is loaded and otherwise leaves
 * normally. The options menu holds a single item, which opens DialogActivity.
 */
package com.soltarex.studio.appbackup;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.google.android.gms.ads.InterstitialAd;

import admob.ads.FullscreenAds;

/**
 * Shows the installed and the archived apps as two tabs and lets each list ask the other to
 * refresh.
 */
public class MainActivity extends AppCompatActivity implements Communicator {
    InstalledFragment installedFragment;
    ArchivedFragment archivedFragment;
    InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TabHost tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup();
        // Each tab's content is a container view by id; the fragments are added into those same
        // containers below, so a tab shows its fragment's view.
        tabHost.addTab(tabHost.newTabSpec("installed").setIndicator("INSTALLED").setContent(R.id.installed));
        tabHost.addTab(tabHost.newTabSpec("archived").setIndicator("ARCHIVED").setContent(R.id.archived));

        // After a restart the fragment manager brings the fragments back itself.
        FragmentManager fragmentManager = getFragmentManager();
        installedFragment = (InstalledFragment) fragmentManager.findFragmentById(R.id.installed);
        archivedFragment = (ArchivedFragment) fragmentManager.findFragmentById(R.id.archived);
        // Both fragments are added in one transaction, so a null installedFragment is taken to
        // mean neither exists yet.
        if (installedFragment == null) {
            installedFragment = InstalledFragment.newInstance(0);
            archivedFragment = ArchivedFragment.newInstance(1);
            fragmentManager.beginTransaction()
                    .add(R.id.installed, installedFragment)
                    .add(R.id.archived, archivedFragment)
                    .commit();
        }
        // Built on every onCreate; onBackPressed reads it, so it has to be set before any back
        // press.
        interstitial = new FullscreenAds().create(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Settings");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item opens the settings screen, since "Settings" is the only item added.
        startActivity(new Intent(this, DialogActivity.class));
        return true;
    }

    // The full screen ad's onAdClosed finishes the activity.
    @Override
    public void onBackPressed() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void updateInstalled() {
        // Called by a fragment when its action changes what the other tab shows, such as a backup
        // making an installed app read Archived.
        installedFragment.update();
    }

    @Override
    public void updateArchive() {
        archivedFragment.update();
    }
}
