/*
 * Checks that the launcher list's last entry opens the app's store page. It uses the market-scheme
 * link when an activity can take it and the web link otherwise. tapStoreEntry builds the launcher,
 * checks for eight entries, clicks position 7 and returns the activity intent that was started.
 */
package com.mivorio.dev27966.app214596;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Path and query shared by both store links; each test puts a different scheme and host in
     * front of it.
     */
    private static final String STORE = "details?id=com.mivorio.dev27966.app214596";

    private Intent tapStoreEntry() {
        Launcher launcher = Robolectric.setupActivity(Launcher.class);
        ListView list = launcher.getListView();
        assertEquals(8, list.getCount());
        // Position 7 is the last of the eight entries; the view argument is null because only the
        // position and id are used.
        list.performItemClick(null, 7, 7);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void storeEntryOpensTheMarketLink() {
        assertEquals("market://" + STORE, tapStoreEntry().getDataString());
    }

    @Test
    public void storeEntryFallsBackToTheWebLinkWithoutAStoreApp() {
        // With activity checking on, Robolectric's startActivity fails for intents that no
        // registered activity resolves. The only activity added handles http VIEW intents, so the
        // market link cannot resolve and the launcher falls back to the web link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser.test", "browser.test.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        assertEquals("http://play.google.com/store/apps/" + STORE, tapStoreEntry().getDataString());
    }
}
