/*
 * Keeps the installed-app list as one shared instance. mTrueList holds every app passed to addApp,
 * and mList holds the shown, searched and sorted subset; both lists hold the same DataApp objects.
 * load does not fill either list: it reports each app, taken from the MonsterStorage cache or from
 * a fresh PackageManager scan, to the registered IAppListListener and then calls onReady. addApp,
 * remove, search, sort and refreshApp2SD end by calling onDataChanged. The listener must be set
 * before load, or the apps it reports are lost.
 */
package com.wellanix.libs.appmonster.applist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.wellanix.libs.appmonster.cache.MonsterStorage;
import com.wellanix.libs.appmonster.utils.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppList {
	private IAppListListener mListener;
	private Context mContext;
	private ArrayList<DataApp> mList;
	/**
	 * Holds every app passed to addApp and is not narrowed by search; mList is rebuilt from it.
	 */
	private ArrayList<DataApp> mTrueList;
	private static AppList sInstance;
    private static final Object sLock = new Object();  
    
	public AppList(Context pContext) {
		super();
		this.mContext = pContext;
		this.mList = new ArrayList<DataApp>();
		this.mTrueList = new ArrayList<DataApp>();
    }
	
    /**
     * Lazy singleton guarded by sLock. It keeps the application context of the first caller rather
     * than an Activity, and context arguments on later calls are ignored.
     */
    public static AppList getInstance(Context context) { 
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new AppList(context.getApplicationContext());
            }
            return sInstance;
        }
    }
    
	/**
	 * Counts over mList, so after a search only matching apps are counted; getCountApp2SD works
	 * the same way.
	 */
	public int getCountOnSD() {
		int rvl = 0;
		for (DataApp app : this.mList) {
			switch (app.fApp2SD) {
			case DataApp.APP2SD_ONSD:
				++rvl;
				break;
			}
		}
		return rvl;
	}
	
	public int getCountApp2SD() {
		int rvl = 0;
		for (DataApp app : this.mList) {
			switch (app.fApp2SD) {
			case DataApp.APP2SD_CAN:
				++rvl;
				break;
			}
		}
		return rvl;
	}
	
	public int getCount() {
		return this.mList.size();
	}
	
	public void clear() {
		if (this.mList == null)
			this.mList = new ArrayList<DataApp>();
		else
			this.mList.clear();
		
		if (this.mTrueList == null)
			this.mTrueList = new ArrayList<DataApp>();
		else
			this.mTrueList.clear();
	}
	
	public void load() {
		MonsterStorage cache = new MonsterStorage(this.mContext);

        List<DataApp> cachedApps = cache.getCachedInstalledApps();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        // Without the apps_cached flag, any cached rows are discarded to force the package scan
        // below. The flag is set only after a scan finishes, so a scan cut off midway is redone on
        // the next load.
        if (!prefs.getBoolean("apps_cached", false)) {
        	if (cachedApps.size() > 0) {
	        	cache.clearInstalledApps();
	        	cachedApps.clear();
        	}
        }
        if (cachedApps.size() <= 0) {
            PackageManager fPackManager = this.mContext.getPackageManager();
            // GET_SERVICES is requested so DataApp can tell whether the package declares services.
            List<PackageInfo> apps = fPackManager.getInstalledPackages(PackageManager.GET_SERVICES);
            if(apps != null)
            {
            	DataApp app;
                for (int i = 0; i < apps.size(); i++) {
                    PackageInfo pack_info = apps.get(i);
                    app = this.generateApp(pack_info, fPackManager);
                    if (app != null) {
                        // Only apps that pass the filter in generateApp are cached and reported;
                        // the rest come back null.
                        cache.cacheInstalledApp(this.mContext, app);
                        if (this.mListener != null)
                        	this.mListener.onAppGenerated(app);
                    }
				}
                SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
                prefsPrivateEditor.putBoolean("apps_cached", true);
                prefsPrivateEditor.commit();
            }
        }
        else {
        	for (DataApp app : cachedApps) {
        		if (this.mListener != null)
        			this.mListener.onAppGenerated(app);
			}
        }
        cache.close();
		if (this.mListener != null)
			this.mListener.onReady();
	}
	
	public DataApp generateApp(String packageName) {
		DataApp app = null;
		PackageManager fPackManager = this.mContext.getPackageManager();
		PackageInfo pack_info;
		try {
			// An unknown package name is caught and logged, and the method returns null.
			pack_info = fPackManager.getPackageInfo(packageName, PackageManager.GET_SERVICES);
			app = this.generateApp(pack_info, fPackManager);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return app;
	}
	
	private DataApp generateApp(PackageInfo pack_info, PackageManager fPackManager) {
		 DataApp app = null;
		 int flags = pack_info.applicationInfo.flags;
		 // Java binds && tighter than ||, so an app is kept when it has none of the system,
		 // persistent, factory-test and test-only flags, or when it is an updated system app. A
		 // preinstalled app that received an update has FLAG_SYSTEM set but also
		 // FLAG_UPDATED_SYSTEM_APP, so it is kept; an untouched preinstalled app yields null.
		 if ( (((flags & ApplicationInfo.FLAG_SYSTEM) == 0) &&
				 ((flags & ApplicationInfo.FLAG_PERSISTENT) == 0)) &&
				 ((flags & ApplicationInfo.FLAG_FACTORY_TEST) == 0) &&
				 ((flags & ApplicationInfo.FLAG_TEST_ONLY) == 0)
				 ||
				 ((flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 
						 ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) {
			 app = new DataApp(pack_info, fPackManager, this.mContext);
         }
        return app;
    }
	
	
	public void addApp(DataApp app) {
		if (app != null) {
			this.mTrueList.add(app);
			this.mList.add(app);
			// Re-sorts with the last order after every add, so onDataChanged fires once per added
			// app.
			this.sort();
		}
	}

	public void setListener(IAppListListener appListListener) {
		this.mListener = appListListener;
	}

	public void remove(String packageName) {
		// Breaking right after remove stops the loop before the iterator advances again, which
		// would throw ConcurrentModificationException; only the first match in each list is
		// removed.
		for (DataApp app : this.mList) {
			if (app.fPackageName.equals(packageName)) {
				this.mList.remove(app);
				break;
			}
		}
		for (DataApp app : this.mTrueList) {
			if (app.fPackageName.equals(packageName)) {
				this.mTrueList.remove(app);
				break;
			}
		}
		if (this.mListener != null)
			this.mListener.onDataChanged();
	}
	
	public DataApp get(int position) {
		return this.mList.get(position);
	}
	
	/**
	 * Starts as newest-first by date; addApp, search and sort() all reuse the stored order.
	 */
	private int mLastSortOrder = SORT_BY_DATE;
	
	public void sort() {
		this.sort(this.mLastSortOrder);
	}
	
	public void sort(int sort_order) {
		// Valid orders are the four SORT_BY constants. The order is stored only after the sort
		// returns.
		Collections.sort(this.mList, this.getComparator(sort_order));
		this.mLastSortOrder = sort_order;
		if (this.mListener != null)
			this.mListener.onDataChanged();
	}

	public void refreshApp2SD() {
		// Only apps currently in mList are rechecked; apps hidden by a search keep their old
		// value.
		for (DataApp app : this.mList) {
			app.fApp2SD = Common.canBeMoved(mContext, app.fPackageName);
		}
		if (this.mListener != null)
			this.mListener.onDataChanged();	
	}

	public List<DataApp> getList() {
		return this.mList;
	}

	public void search(String constraint) {
		if (constraint != "") {
			this.mList.clear();
			// Case-insensitive substring test on the label, so "MAP" matches "Maps".
			for (DataApp app : this.mTrueList) {
				if (app.fLabel.toString().toLowerCase().contains(constraint.toLowerCase()))
					this.mList.add(app);
			}
		}
		else
			this.mList = (ArrayList<DataApp>) this.mTrueList.clone();
		// Both branches end sorted by the last order. The clone copies only the list, so mList
		// keeps the same DataApp objects as mTrueList.
		this.sort();
		if (this.mListener != null)
			this.mListener.onDataChanged();
	}
	
	protected Comparator<DataApp> fAppData_Name_Comp;
	protected Comparator<DataApp> fAppData_Size_Comp;
	protected Comparator<DataApp> fAppData_Date_Comp;
	protected Comparator<DataApp> fAppData_App2SD_Comp;
	
	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_SIZE = 1;
	public static final int SORT_BY_DATE = 2;
	public static final int SORT_BY_APP2SD = 3;
	
	/**
	 * Each comparator is built on first use and kept in its field for later sorts.
	 */
	private Comparator<DataApp> getComparator(int sort_order) {
		Comparator<DataApp> result = null;
		switch (sort_order) {
		case SORT_BY_NAME:
			if (this.fAppData_Name_Comp == null)
				this.fAppData_Name_Comp = new Comparator<DataApp>()
				{
					public int compare(DataApp object1, DataApp object2)
					{
						return object1.fLabel.toString().toLowerCase().compareTo(object2.fLabel.toString().toLowerCase());
					}
				};
			result = this.fAppData_Name_Comp;
			break;
		case SORT_BY_SIZE:
			if (this.fAppData_Size_Comp == null)
				this.fAppData_Size_Comp = new Comparator<DataApp>()
				{
					public int compare(DataApp object1, DataApp object2)
					{
						// Larger size first.
						return object2.fSize.compareTo(object1.fSize);
					}
				};
			result = this.fAppData_Size_Comp;
			break;
		case SORT_BY_DATE:
			if (this.fAppData_Date_Comp == null)
				this.fAppData_Date_Comp = new Comparator<DataApp>()
				{
					public int compare(DataApp object1, DataApp object2)
					{
						// Newest first: an app modified later sorts before an older one, and equal
						// dates compare as 0.
						return  object2.fLastModDate > object1.fLastModDate ? 1 : 
							(object2.fLastModDate < object1.fLastModDate ? -1 : 0);
					}
				};
			result = this.fAppData_Date_Comp;
			break;
		case SORT_BY_APP2SD:
			if (this.fAppData_App2SD_Comp == null)
				this.fAppData_App2SD_Comp = new Comparator<DataApp>()
				{
					public int compare(DataApp object1, DataApp object2)
					{
						// Descending by the APP2SD constants, so CAN (3) comes before ONSD (2),
						// which comes before NONE (1).
						return object2.fApp2SD.compareTo(object1.fApp2SD);
					}
				};
			result = this.fAppData_App2SD_Comp;
			break;
		}
		return result;
	}

	/**
	 * Only records the order; the list is not re-sorted until the next sort, addApp or search.
	 */
	public void setLastSortOrder(int last_sort_order) {
		this.mLastSortOrder = last_sort_order;
	}
	
	public int getSortOrder() {
		return this.mLastSortOrder;
	}
}
