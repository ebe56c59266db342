/*
 * Tests the start of the app and the check in the app list. The first test resolves the launcher
 * activity from the package manager and checks that it forwards to AppManager and finishes. It
 * sends a title message to its handler while no dialog is up, then opens the list and checks the
 * installed apps and the folders made on the first run. The second test stores a time under the
 * 0x0101 key and calls storeLoad repeatedly, expecting the list to close only when that time is
 * more than twelve hours old.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.wellanix.libs.appmonster.MainActivity;
import com.wellanix.libs.appmonster.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensAppListWithInstalledApps() throws Exception {
        install("org.example.alpha", "Alpha", 102, true);
        install("org.example.beta", "Beta", 305, false);

        // the launcher activity that the manifest names
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.wellanix.appmanagerpro");
        Activity launcher = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
        // The launcher starts AppManager and finishes. The AppManager list below is then built
        // from that same intent.
        Intent next = nextStarted(launcher);
        assertEquals(AppManager.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // a package name for the backup dialog's title while no such dialog is up
        Message title = ((MainActivity) launcher).handler.obtainMessage(1);
        title.getData().putString("name", "org.example.alpha");
        title.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();

        AppManager list = Robolectric.buildActivity(AppManager.class, next).setup().get();
        ListView rows = list.findViewById(R.id.app_list_view);
        waitFor(() -> column(rows, R.id.app_name).containsAll(Arrays.asList("Alpha", "Beta")));
        List<String> names = column(rows, R.id.app_name);
        assertEquals("1.2", column(rows, R.id.app_version).get(names.indexOf("Alpha")));
        assertEquals("3.5", column(rows, R.id.app_version).get(names.indexOf("Beta")));
        for (int i = 0; i < names.size(); i++) {
            // Prints every row to the test output. These lines are not asserted.
            System.out.println("APP LIST ROW: " + names.get(i) + " | " + column(rows, R.id.app_version).get(i)
                    + " | " + column(rows, R.id.app_size).get(i) + " | " + column(rows, R.id.app_date).get(i));
        }
        // first run: backup folders and .nomedia
        assertTrue(new File(external, "appmonster2/backup/.nomedia").exists());
        // The first run also creates the old-style backup folder.
        assertTrue(new File(external, "appmonster2/old_style_backup").isDirectory());
    }

    @Test
    public void aRefusalOlderThanTwelveHoursClosesTheListAndARecentOneDoesNot() throws Exception {
        AppManager list = startList(1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list);
        // the check runs one time in three: enough hook calls that it runs
        prefs.edit().putLong("0x0101", System.currentTimeMillis() - 3600000L).commit();
        // One hour ago is under twelve hours, so the list stays open no matter how many of the 60
        // calls run the check.
        for (int i = 0; i < 60; i++) {
            list.storeLoad();
        }
        assertFalse(list.isFinishing());
        prefs.edit().putLong("0x0101", System.currentTimeMillis() - 13 * 3600000L).commit();
        // Thirteen hours ago is past the limit. The loop stops at the first call that finishes the
        // list, and 60 calls give the one-in-three check many chances to run.
        for (int i = 0; i < 60 && !list.isFinishing(); i++) {
            list.storeLoad();
        }
        assertTrue(list.isFinishing());
    }
}
