/*
 * Runs the real AppManager activity under Robolectric against packages installed in the shadow
 * package manager. Each test installs apps, starts the list through startList, which waits for the
 * scan to finish, and reads rows through column. A restart is simulated with mountStorage followed
 * by another startList, which keeps preferences but drops the in-memory list, so cached data and
 * the stored sort order can be observed. Row counts include the app's own entry.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellanix.lib.gf.FileUtils;
import com.wellanix.libs.appmonster.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;

public class AppListTest extends AppTestBase {

    @Test
    public void listShowsAppsWithMarksCountsAndBars() throws Exception {
        // registerStats takes total, free and available blocks: 25 of 100 and 50 of 200 free both
        // mean 75 percent used, the value each bar must show.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 25, 25);
        ShadowStatFs.registerStats(external, 200, 50, 50);
        String apk = install("org.example.alpha", "Alpha", 102, true).applicationInfo.sourceDir;
        // Two rows: Alpha and the app under test itself.
        AppManager list = startList(2);
        ListView rows = list.findViewById(R.id.app_list_view);
        // The count label is filled after the scan, so it is polled.
        waitFor(() -> "2".equals(((TextView) list.findViewById(R.id.app_count)).getText().toString()));
        int alpha = column(rows, R.id.app_name).indexOf("Alpha");
        // versionCode 102 becomes version name 1.2 in install.
        assertEquals("1.2", column(rows, R.id.app_version).get(alpha));
        // The size column must show the real apk length in the library's size format.
        assertEquals(FileUtils.formatSize(new File(apk).length()), column(rows, R.id.app_size).get(alpha));
        assertFalse(column(rows, R.id.app_date).get(alpha).isEmpty());
        // never backed up: no backup mark
        assertEquals(" ", column(rows, R.id.app_backup_state).get(alpha));
        assertEquals(75, ((ProgressBar) list.findViewById(R.id.pb_1)).getProgress());
        assertEquals(75, ((ProgressBar) list.findViewById(R.id.pb_2)).getProgress());
    }

    @Test
    public void secondStartReadsTheCacheAndClearCacheRescans() throws Exception {
        install("org.example.alpha", "Alpha", 102, false);
        startList(2);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("apps_cached", false));
        // removed without a broadcast: only a rescan can notice
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("org.example.alpha");
        // Empties the storage and drops the in-memory list but keeps preferences, so the next
        // start behaves like a new process that has the cache.
        mountStorage();
        // Still two rows although Alpha is gone, so this start read the cache instead of scanning.
        AppManager list = startList(2);
        shadowOf(list).clickMenuItem(12); // clear cache
        mountStorage();
        // After the cache is cleared, the rescan finds only the app itself.
        startList(1);
    }

    @Test
    public void sortOrderIsKeptForTheNextStart() throws Exception {
        install("org.example.beta", "beta", 100, true);
        install("org.example.alpha", "Alpha", 100, true);
        AppManager list = startList(3);
        ListView rows = list.findViewById(R.id.app_list_view);
        list.findViewById(R.id.iv_bar_sort).performClick();
        // Runs the posted work so the sort dialog exists before it is fetched.
        shadowOf(list.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // name
        // Name order ignores case, so the app's own label sits between Alpha and beta.
        waitFor(() -> column(rows, R.id.app_name).equals(Arrays.asList("Alpha", "AppManager Pro", "beta")));

        mountStorage();
        // No sort is chosen on this start, so name order shows that the choice was stored.
        AppManager again = startList(3);
        ListView rows2 = again.findViewById(R.id.app_list_view);
        waitFor(() -> column(rows2, R.id.app_name).equals(Arrays.asList("Alpha", "AppManager Pro", "beta")));
    }

    @Test
    public void searchFiltersByLabelAndTheIconClearsIt() throws Exception {
        install("org.example.alpha", "Alpha", 100, true);
        install("org.example.beta", "Beta", 100, true);
        AppManager list = startList(3);
        ListView rows = list.findViewById(R.id.app_list_view);
        list.findViewById(R.id.iv_bar_search).performClick();
        // Kept now because later dialogs replace the one getLatestDialog returns.
        ShadowDialog popup = shadowOf(ShadowDialog.getLatestDialog());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_search)).setText("ALP");
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_search).performClick();
        waitFor(() -> column(rows, R.id.app_name).equals(Arrays.asList("Alpha")));
        // While filtered, the title bar shows the search text.
        assertEquals("ALP", ((TextView) list.findViewById(R.id.tv_bar_title)).getText().toString());
        assertTrue(popup.hasBeenDismissed());

        // A second tap on the icon clears the filter instead of opening the popup.
        list.findViewById(R.id.iv_bar_search).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 3);
        assertEquals("AppManager Pro", ((TextView) list.findViewById(R.id.tv_bar_title)).getText().toString());
    }

    @Test
    public void packageInstalledOrRemovedWhileOpenUpdatesTheList() throws Exception {
        AppManager list = startList(1);
        ListView rows = list.findViewById(R.id.app_list_view);
        install("org.example.gamma", "Gamma", 100, false);
        // The service makes the row show the services flag.
        shadowOf(list.getPackageManager()).addServiceIfNotPresent(new ComponentName("org.example.gamma", "org.example.gamma.Sync"));
        list.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.gamma")));
        waitFor(() -> column(rows, R.id.app_name).contains("Gamma"));
        assertEquals(list.getString(R.string.app_flag_service),
                column(rows, R.id.app_hasservices).get(column(rows, R.id.app_name).indexOf("Gamma")));
        // The package is gone from the package manager before its removal broadcast, as on a
        // device.
        shadowOf(list.getPackageManager()).removePackage("org.example.gamma");
        list.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.gamma")));
        waitFor(() -> !column(rows, R.id.app_name).contains("Gamma"));
    }
}
