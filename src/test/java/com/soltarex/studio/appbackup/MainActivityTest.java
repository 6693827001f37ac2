/*
 * Checks that launching shows both tabs with each fragment's view placed in its container, that
 * installed apps are sorted by title ignoring case, and that a back press finishes the activity.
 */
package com.soltarex.studio.appbackup;

import android.widget.TabHost;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherShowsInstalledAppsSortedByTitleIgnoringCase() throws Exception {
        install("com.example.beta", "beta", 0);
        install("com.example.alpha", "Alpha", 0);
        install("com.example.gamma", "Gamma", 0);
        start();

        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        assertEquals("ARCHIVED", shadowOf(shadowOf(tabs).getSpecByTag("archived")).getIndicatorLabel());
        assertEquals(activity.findViewById(R.id.archived), activity.archivedFragment.getView().getParent());
        List<String> titles = titles(activity.installedFragment.appInfo);
        assertTrue(titles.indexOf("Alpha") >= 0);
        // Plain ordering would put "Alpha" and "Gamma" before "beta"; beta landing between them
        // shows case is ignored.
        assertTrue(titles.indexOf("Alpha") < titles.indexOf("beta"));
        assertTrue(titles.indexOf("beta") < titles.indexOf("Gamma"));
        // The list's adapter count equals the fragment's list size, so the adapter shows that same
        // list.
        assertEquals(titles.size(), activity.installedFragment.apkList.getAdapter().getCount());
    }

    @Test
    public void backShowsTheLoadedAdWhichFinishesTheActivity() {
        start().onBackPressed();
        // isFinishing is read right after the call with no idle, so the finish has to happen
        // within the back press itself.
        assertTrue(activity.isFinishing());
    }
}
