/*
 * Checks AppList rules without its screen: which installed packages generateApp accepts, and how
 * sorting, case-insensitive search and removal reorder the list and change its counts. Packages
 * come from the shadow package manager through install, and list entries from the app helper. Each
 * step in sortOrdersAndSearch starts from the state the previous one left.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.pm.ApplicationInfo;

import com.wellanix.libs.appmonster.applist.AppList;
import com.wellanix.libs.appmonster.applist.DataApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class AppListRulesTest extends AppTestBase {

    /**
     * The package name is org.example plus the lower-cased label, which the remove call relies on.
     */
    private static DataApp app(String label, long size, long date, int app2sd) {
        DataApp app = new DataApp();
        app.fLabel = label;
        app.fPackageName = "org.example." + label.toLowerCase();
        app.fSize = size;
        app.fLastModDate = date;
        app.fApp2SD = app2sd;
        return app;
    }

    private static List<String> labels(AppList list) {
        List<String> labels = new ArrayList<String>();
        for (DataApp app : list.getList()) {
            labels.add(app.fLabel.toString());
        }
        return labels;
    }

    @Test
    public void systemAppsAreLeftOutButUpdatedSystemAppsKept() throws Exception {
        AppList list = new AppList(RuntimeEnvironment.getApplication());
        // Plain system and test-only packages must be rejected, while a system app with an update
        // must be kept.
        install("org.example.system", "System", 1, false, ApplicationInfo.FLAG_SYSTEM, "base.apk");
        install("org.example.updated", "Updated", 1, false,
                ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, "base.apk");
        install("org.example.test", "Test", 1, false, ApplicationInfo.FLAG_TEST_ONLY, "base.apk");
        assertNull(list.generateApp("org.example.system"));
        assertNull(list.generateApp("org.example.test"));
        assertNotNull(list.generateApp("org.example.updated"));
        assertEquals("User", list.generateApp(install("org.example.user", "User", 1, false).packageName).fLabel);
        assertNull(list.generateApp("org.example.missing"));
    }

    @Test
    public void sortOrdersAndSearch() {
        AppList list = new AppList(RuntimeEnvironment.getApplication());
        list.addApp(app("beta", 10, 3000000000000L, DataApp.APP2SD_NONE));
        list.addApp(app("Alpha", 30, 1000, DataApp.APP2SD_CAN));
        list.addApp(app("Gamma", 20, 2000000000000L, DataApp.APP2SD_ONSD));
        // A null is ignored, so the count stays 3.
        list.addApp(null);
        assertEquals(3, list.getCount());
        list.sort(AppList.SORT_BY_NAME);
        // Name order ignores case; plain string order would put lowercase beta last.
        assertEquals(List.of("Alpha", "beta", "Gamma"), labels(list));
        list.sort(AppList.SORT_BY_SIZE);
        // Sizes 30, 20, 10: largest first.
        assertEquals(List.of("Alpha", "Gamma", "beta"), labels(list));
        list.sort(AppList.SORT_BY_DATE);
        // Dates 3e12, 2e12, 1000: newest first.
        assertEquals(List.of("beta", "Gamma", "Alpha"), labels(list));
        list.sort(AppList.SORT_BY_APP2SD);
        assertEquals(List.of("Alpha", "Gamma", "beta"), labels(list));
        // Gamma is on SD and Alpha can move there, so each count is 1.
        assertEquals(1, list.getCountOnSD());
        assertEquals(1, list.getCountApp2SD());

        // Every label contains an a in some case, and the sort order is kept.
        list.search("A");
        assertEquals(List.of("Alpha", "Gamma", "beta"), labels(list));
        list.search("mM");
        assertEquals(List.of("Gamma"), labels(list));
        // Counts follow the filtered list: Alpha is hidden, so no app can move to SD.
        assertEquals(0, list.getCountApp2SD());
        list.search("");
        assertEquals(3, list.getCount());
        list.remove("org.example.gamma");
        assertEquals(List.of("Alpha", "beta"), labels(list));
    }
}
