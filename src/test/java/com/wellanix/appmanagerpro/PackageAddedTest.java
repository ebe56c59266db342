/*
 * Sends package broadcasts straight to the PackageAdded receiver and checks their effects. An
 * added package is cached, backed up and may be announced in a notification, and a removal keeps
 * or clears the installed state depending on EXTRA_REPLACING. The second test pins down when that
 * notification is posted: always after a failed backup, and after a successful one only with
 * pref_notify_backup_succes on.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.wellanix.libs.appmonster.archivelist.DataArchive;
import com.wellanix.libs.appmonster.cache.MonsterStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

public class PackageAddedTest extends AppTestBase {

    /**
     * Joins the title and the text so that one contains check covers either.
     */
    private static String texts(Notification n) {
        return shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText();
    }

    /** As the system sends it to the receivers that the manifest registers. */
    private static Intent packageIntent(String action, String pkg) {
        // The explicit class name delivers the broadcast to PackageAdded alone.
        return new Intent(action, Uri.parse("package:" + pkg)).setClassName("com.wellanix.appmanagerpro", PackageAdded.class.getName());
    }

    @Test
    public void manifestReceiverCachesBacksUpNotifiesAndForgets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_notify_backup_succes", true).commit();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        install("org.example.alpha", "Alpha", 102, false);
        // A service in the package makes the cached app report fHasServices.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName("org.example.alpha", "org.example.alpha.Sync"));

        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "org.example.alpha"));
        // The test polls until exactly one notification is posted, then checks the backup file and
        // the cache row.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertTrue(new File(external, "appmonster2/backup/org.example.alpha/rev/102.apk").isFile());
        assertTrue(texts(shadowOf(nm).getAllNotifications().get(0)).contains("The new app was backed up."));
        assertEquals("Alpha", new MonsterStorage(app).getCachedInstalledApps().get(0).fLabel.toString());
        assertTrue(new MonsterStorage(app).getCachedInstalledApps().get(0).fHasServices);

        // an update removes the old version first: the backup stays installed
        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "org.example.alpha")
                .putExtra(Intent.EXTRA_REPLACING, true));
        // Idling the main looper lets the receiver finish before the archive is read.
        shadowOf(app.getMainLooper()).idle();
        assertTrue(new MonsterStorage(app).getArchives().get(0).fIsInstalled);

        // Without EXTRA_REPLACING, the removal drops the cached app and marks its archive as not
        // installed.
        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "org.example.alpha"));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(new MonsterStorage(app).getCachedInstalledApps().isEmpty());
        List<DataArchive> archives = new MonsterStorage(app).getArchives();
        assertFalse(archives.get(0).fIsInstalled);
    }

    @Test
    public void failedAutoBackupAlwaysNotifiesAndSuccessOnlyWhenAsked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        install("org.example.alpha", "Alpha", 102, false);
        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "org.example.alpha"));
        // pref_notify_backup_succes is not set here. After app.json appears, the test sleeps 200
        // ms and idles the main looper to give any late notification time to post before asserting
        // there is none.
        waitFor(() -> new File(external, "appmonster2/backup/org.example.alpha/app.json").exists());
        Thread.sleep(200);
        shadowOf(app.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // storage that can't be written: the backup fails
        File file = new File(external, "file");
        file.createNewFile();
        // With a plain file as pref_backup_path, there is no folder to write into, so beta's
        // backup fails and is reported even without the success preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_backup_path", file.getPath()).commit();
        install("org.example.beta", "Beta", 3, false);
        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "org.example.beta"));
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertTrue(texts(shadowOf(nm).getAllNotifications().get(0)).contains("could not be backed up"));
    }
}
