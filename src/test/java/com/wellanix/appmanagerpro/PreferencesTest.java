/*
 * Drives the settings screen and checks that its entries change what the rest of the app reads.
 * The first test builds the Preferences activity, checks its titles and defaults, and taps entries
 * through the click helper. It then checks that a changed install action reaches an app list that
 * was started earlier, and that three entries open the Cleanup and folder selector screens. The
 * second test checks the defaults stored on the first start, that later starts keep values the
 * user changed, and that an old stored pref_ver_code rewrites pref_oninstall one time.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.wellanix.libs.appmonster.Cleanup;
import com.wellanix.libs.appmonster.DirSelectorNewStyle;
import com.wellanix.libs.appmonster.DirSelectorOldStyle;
import com.wellanix.libs.appmonster.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreferencesTest extends AppTestBase {

    /**
     * Finds the adapter position whose Preference key equals key and clicks that row with its real
     * view, as a tap would. The position is also passed as the row id. If no row has the key,
     * nothing is clicked, so a wrong key only shows up in later assertions.
     */
    private static void click(Preferences prefs, String key) {
        ListView list = prefs.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
    }

    @Test
    public void settingsShowEntriesChangeWhatTheCodeReadsAndOpenTheScreens() throws Exception {
        install("org.example.alpha", "Alpha", 102, false);
        AppManager list = startList(2);
        // setup() takes the activity through create, start and resume, so the preference list and
        // its adapter exist before findPreference and click are used.
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        CheckBoxPreference autoBackup = (CheckBoxPreference) prefs.findPreference("pref_auto_backup");
        assertEquals(prefs.getString(R.string.pref_auto_backup_title), autoBackup.getTitle().toString());
        assertEquals(prefs.getString(R.string.pref_auto_backup_summary), autoBackup.getSummary().toString());
        assertTrue(autoBackup.isChecked()); // the first run's default
        for (String key : new String[] {"pref_notify_app2sd", "pref_notify_backup_succes", "pref_cleanup_versions",
                "pref_os_backup", "pref_save_sortorder", "pref_hide_icons", "pref_max_versions"}) {
            assertFalse(prefs.findPreference(key).getTitle().toString().isEmpty());
        }
        // A ListPreference keeps its value as a string, so the default of five versions is
        // compared as "5".
        assertEquals("5", ((ListPreference) prefs.findPreference("pref_max_versions")).getValue());

        // The checkbox starts checked, so the click turns it off. Because getBoolean is given true
        // as its default, the assertion passes only if false was actually written.
        click(prefs, "pref_save_sortorder");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("pref_save_sortorder", true));
        ((ListPreference) prefs.findPreference("pref_oninstall")).setValue("0");
        ListView rows = list.findViewById(R.id.app_list_view);
        // Item 0 of Alpha's row, read with the install action "0" that was set after this list was
        // started, shows that the list reads the setting at click time.
        clickRowItem(rows, column(rows, R.id.app_name).indexOf("Alpha"), 0);
        assertEquals(Intent.ACTION_DELETE, nextStarted(list).getAction());

        // Each of these entries starts an activity, and nextStarted returns the intent that the
        // click started.
        click(prefs, "pref_cleanup");
        assertEquals(Cleanup.class.getName(), nextStarted(prefs).getComponent().getClassName());
        click(prefs, "pref_backup_folder");
        assertEquals(DirSelectorNewStyle.class.getName(), nextStarted(prefs).getComponent().getClassName());
        click(prefs, "pref_os_backup_folder");
        assertEquals(DirSelectorOldStyle.class.getName(), nextStarted(prefs).getComponent().getClassName());
    }

    @Test
    public void firstRunSeedsProDefaultsOnceAndLaterStartsKeepTheUsersChoices() throws Exception {
        // The default preferences are empty here, so this start counts as the first run and stores
        // the defaults checked below.
        startList(1);
        android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(1, p.getInt("runs", 0));
        assertTrue(p.getBoolean("pref_auto_backup", false));
        assertTrue(p.getBoolean("pref_notify_app2sd", false));
        assertFalse(p.getBoolean("pref_notify_backup_succes", true));
        assertFalse(p.getBoolean("pref_os_backup", true));
        assertEquals("5", p.getString("pref_max_versions", ""));
        // The default backup folder sits under the external storage root.
        assertEquals(external.getPath() + "/appmonster2/backup", p.getString("pref_backup_path", ""));

        // commit() writes before it returns, so the next start sees these values.
        p.edit().putString("pref_max_versions", "2")
                .putString("pref_backup_path", external.getPath() + "/mine").commit();
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        ((ListPreference) prefs.findPreference("pref_oninstall")).setValue("3");
        mountStorage();
        startList(1);
        // The second start reads the user's values and does not store the first-run defaults
        // again.
        assertEquals("2", p.getString("pref_max_versions", ""));
        assertEquals(external.getPath() + "/mine", p.getString("pref_backup_path", ""));
        assertEquals("3", p.getString("pref_oninstall", ""));

        // an install from before version 260 gets the patch once
        p.edit().putInt("pref_ver_code", 252).commit();
        mountStorage();
        startList(1);
        // With a stored version code of 252, below the 260 named above, the start replaces the
        // user's "3" with "1".
        assertEquals("1", p.getString("pref_oninstall", ""));
    }
}
