/*
 * Shared setup for the Robolectric tests of the app. mountStorage runs before each test and can be
 * called again to simulate a process restart. install registers packages whose apk files makeApk
 * builds with the aapt tool. startList and waitFor drive the main looper until background work has
 * reached the UI, and column and clickRowItem read and act on rows built fresh from the adapter.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.wellanix.libs.appmonster.R;
import com.wellanix.libs.appmonster.applist.AppList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app the way Android does: a mounted external storage (one folder for the whole run, as
 * a device keeps its path) and installed packages with real apk files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static so the whole run shares one folder; each mountStorage only empties it.
     */
    private static Path sExternal;
    protected File external;

    /**
     * Runs before each test and is called again inside tests to simulate a restart; shared
     * preferences are left alone, so caches survive it.
     */
    @Before
    public void mountStorage() throws Exception {
        if (sExternal == null) {
            sExternal = Files.createTempDirectory("external");
        }
        external = sExternal.toFile();
        // Backups and files from earlier tests or starts are removed, so every start sees empty
        // storage.
        deleteContent(external);
        ShadowEnvironment.setExternalStorageDirectory(sExternal);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process starts without the app list of the last one.
        Field instance = AppList.class.getDeclaredField("sInstance");
        // setAccessible allows the write whatever the field's modifier is; the target is null
        // because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Children go first, so each folder is empty when it is deleted; dir itself stays.
     */
    private static void deleteContent(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteContent(f);
                f.delete();
            }
        }
    }

    /** Installs a non-system package whose apk is a real file; with launcher it gets a start activity. */
    protected static PackageInfo install(String packageName, String label, int versionCode, boolean launcher) throws Exception {
        // No flags, so a plain user package, with an apk named base.apk.
        return install(packageName, label, versionCode, launcher, 0, "base.apk");
    }

    protected static PackageInfo install(String packageName, String label, int versionCode, boolean launcher,
            int flags, String apkName) throws Exception {
        // A fresh temp folder per install keeps the apk paths of different packages apart.
        File apk = makeApk(new File(Files.createTempDirectory("app").toFile(), apkName), packageName, versionCode);
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.versionCode = versionCode;
        // versionName follows versionCode: 102 gives 1.2, 100 gives 1.0 and 5 gives 0.5.
        pi.versionName = versionCode / 100 + "." + versionCode % 100;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.sourceDir = apk.getPath();
        // Both source paths name the real apk, so sizes and backups read an actual file.
        pi.applicationInfo.publicSourceDir = apk.getPath();
        // Flags such as FLAG_SYSTEM decide whether generateApp accepts the package.
        pi.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        if (launcher) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        return pi;
    }

    /** Builds a real apk (a manifest only) with aapt, as a device would find it on its storage. */
    protected static File makeApk(File file, String packageName, int versionCode) throws Exception {
        file.getParentFile().mkdirs();
        // A separate folder keeps the manifest out of the apk's folder.
        File manifest = new File(Files.createTempDirectory("manifest").toFile(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode / 100
                + "." + versionCode % 100 + "\"><application android:label=\"" + packageName + "\"/></manifest>").getBytes());
        // aapt must be on the PATH and the framework resources must exist at that path, or the run
        // fails here.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", file.getPath()).inheritIO().start();
        assertTrue("aapt", aapt.waitFor() == 0);
        return file;
    }

    /** Lets the main looper run the posted work of the app's threads until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 20 seconds; between rounds a 10 ms sleep lets background threads post more
        // work.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Under Robolectric, work posted to the main looper runs only when it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met right at the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The texts of one view id in every row that the list shows. */
    protected static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a new row each time, so the text comes from
            // the adapter's current data.
            TextView tv = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
            texts.add(tv.getText().toString());
        }
        return texts;
    }

    /** Starts the app list and waits until it shows the given number of apps. */
    protected static AppManager startList(int apps) throws InterruptedException {
        // setup drives the activity through create, start and resume, so loading starts here.
        AppManager list = Robolectric.buildActivity(AppManager.class).setup().get();
        ListView rows = list.findViewById(R.id.app_list_view);
        // the scan is done when the cache is marked complete
        waitFor(() -> rows.getAdapter().getCount() == apps
                && PreferenceManager.getDefaultSharedPreferences(list).getBoolean("apps_cached", false));
        return list;
    }

    /** Clicks row pos of the list and then item which of the dialog that opens. */
    protected static void clickRowItem(ListView list, int pos, int which) {
        // pos serves as both position and id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        // Looked up after the click, so it is the dialog this row opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    protected static Intent nextStarted(Activity activity) {
        // Takes the next recorded startActivity intent off the queue; null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
