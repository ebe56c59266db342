/*
 * Keeps the set of backed-up app archives and a filtered, sorted view of it for display. load
 * either replays archives stored by MonsterStorage or, when none are cached or the archives_cached
 * preference is unset, scans each folder under the backup path. For each folder it reads app.json
 * and the icon and caches the result; each archive is handed to the listener rather than added to
 * the lists here. mTrueList holds everything passed to addArchive, while mList is the view that
 * search, sort, marking and counting work on. Changes to the view or its items end by notifying
 * the listener's onDataChanged.
 */
package com.wellanix.libs.appmonster.archivelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.preference.PreferenceManager;

import com.wellanix.libs.appmonster.IJSONUser;
import com.wellanix.libs.appmonster.cache.MonsterStorage;
import com.wellanix.libs.appmonster.utils.StorageOptions;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveList implements IJSONUser {
	/**
	 * Selection modes for setMark; each applies only to the items in the current view.
	 */
	public static final int MARK_ALL = 0;
	public static final int MARK_NOT_INSTALLED = 1;
	public static final int MARK_INSTALLED = 2;
	public static final int MARK_NONE = 3;

	/**
	 * Orders accepted by sort; any other value leaves the list as it is but is still remembered as
	 * the last order.
	 */
	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_DATE = 1;
	public static final int SORT_BY_STATE = 2;

	private String NL = System.getProperty("line.separator");

	private boolean mHideIcons;
	private Context mContext;
	/**
	 * The visible view: filtered by search and reordered by sort, and indexed by get and getCount.
	 */
	private ArrayList<DataArchive> mList;
	/**
	 * Every archive added, in insertion order; search rebuilds mList from it, so filtering does
	 * not lose items.
	 */
	private ArrayList<DataArchive> mTrueList;
	/**
	 * Reapplied by sort() after each search; defaults to 0, which is SORT_BY_NAME.
	 */
	private int mLastSortOrder;

	private Comparator<DataArchive> fNameComp;
	private Comparator<DataArchive> fDateComp;
	private Comparator<DataArchive> fStateComp;

	private IArchiveListListener mListener;

	/**
	 * Shared by all instances and reset by each scan to the backup folder.
	 */
	private static File root;
	private static final String FILENAME_ICON = "/icon.png";
	private static final String FILENAME_APPJSON = "/app.json";

	public ArchiveList(Context context, boolean hideIcons) {
		super();

		mHideIcons = hideIcons;
		mContext = context.getApplicationContext();
		mTrueList = new ArrayList<DataArchive>(100);
		mList = new ArrayList<DataArchive>(100);
	}

	public void addArchive(DataArchive item) {
		mTrueList.add(item);
		mList.add(item);
	}

	public void clear() {
		if (mList == null) {
			mList = new ArrayList<DataArchive>();
		} else {
			mList.clear();
		}
		if (mTrueList == null) {
			mTrueList = new ArrayList<DataArchive>();
		} else {
			mTrueList.clear();
		}
	}

	public void load() {
		DataArchive modelItem;
		boolean isBackupFound = false;

		MonsterStorage cache = new MonsterStorage(mContext);
		List<DataArchive> liteArchives = cache.getArchives();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// Cached rows are only used after a completed scan has set archives_cached; otherwise they
		// are dropped so the folder is scanned afresh.
		if (!prefs.getBoolean("archives_cached", false) && liteArchives.size() > 0) {
			cache.clearArchives();
			liteArchives.clear();
		}

		if (liteArchives.size() > 0) {
			// isBackupFound is only set when a listener is present, matching the final block,
			// which also needs one.
			for (DataArchive backupRoot : liteArchives) {
				if (mListener != null) {
					mListener.onArchiveGenerated(backupRoot);
					if (isBackupFound == false)
						isBackupFound = true;
				}
			}
		} else {
			// Nothing cached yet: scan the backup folder
			PackageManager packManager = mContext.getPackageManager();
			String SDPath = StorageOptions.getBackupPath(mContext);
			root = new File(SDPath);
			FileFilter fileFilter = getFileFilter();
			// listFiles returns null when the path is missing or not a directory; the filter also
			// lets apk, json and png files through, but only directories become archives.
			File list[] = root.listFiles(fileFilter);
			if (list != null) {
				DateFormat dateformater = DateFormat.getDateInstance();
				Date lastModDate = new Date();

				FileInputStream fis;
				Scanner sc = null;
				JSONObject jsApp;
				// Reused for every folder and emptied with setLength(0), so one app's JSON does
				// not carry into the next.
				StringBuilder jsonFile = new StringBuilder();

				for (int i = 0; i < list.length; i++) {
					File f = list[i];
					if (f.isDirectory()) {
						modelItem = new DataArchive();
						// Each backup folder is named after the app's package name.
						modelItem.fPackageName = f.getName();
						modelItem.fPath = f.getAbsolutePath();

						// Load icon:
						if (!mHideIcons)
							try {
								modelItem.fIconPath = f.getAbsolutePath() + FILENAME_ICON;
								modelItem.fIcon = Drawable
										.createFromPath(f.getAbsolutePath()
												+ FILENAME_ICON);
								modelItem.fIcon = new ScaleDrawable(
										modelItem.fIcon, 0, 40, 40)
										.getDrawable();
							} catch (OutOfMemoryError e) {
							}

						// Load json:
						try {
							fis = new FileInputStream(f.getAbsolutePath()
									+ FILENAME_APPJSON);
							sc = new Scanner(fis);
							jsonFile.setLength(0);
							while (sc.hasNextLine()) {
								jsonFile.append(sc.nextLine() + NL);
							}
							// PARAM_APP_LABEL, PARAM_URL and PARAM_DATE are required: a missing
							// one throws JSONException, and the folder is neither cached nor
							// reported.
							jsApp = new JSONObject(jsonFile.toString());

							modelItem.fLabel = jsApp
									.getString("PARAM_APP_LABEL");
							modelItem.fURLString = jsApp
									.getString("PARAM_URL");
							// A timestamp in milliseconds, formatted in the default locale's date
							// style for display.
							modelItem.fDate = jsApp
									.getLong("PARAM_DATE");
							lastModDate.setTime(modelItem.fDate);
							modelItem.fDateStr = dateformater
									.format(lastModDate);

							// Optional key; absent or null leaves fOnlyMarket false. It must be
							// set before calcVersions, which returns 0 for market-only apps.
							if (!jsApp.isNull("PARAM_ONLY_MARKET")) {
								modelItem.fOnlyMarket = jsApp.getBoolean("PARAM_ONLY_MARKET");
							}

							sc.close();

							// is installed?
							try {
								// getPackageInfo throws NameNotFoundException for a package that
								// is not installed, leaving fIsInstalled false.
								packManager.getPackageInfo(
										modelItem.fPackageName, 0);
								modelItem.fIsInstalled = true;
							} catch (PackageManager.NameNotFoundException e) {
								// not installed
							}
							
							modelItem.fVersions = modelItem.calcVersions(mContext);
							
							cache.cacheArchive(modelItem);

							if (mListener != null) {
								mListener.onArchiveGenerated(modelItem);
								if (isBackupFound == false)
									isBackupFound = true;
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							// can't get json
							sc.close();
							e.printStackTrace();
						}
					}
				}
				cache.close();
				// Marks the cache as complete so the next load reads it instead of scanning.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("archives_cached", true);
				edit.commit();
			}
		}

		// onArchiveNotFound comes before onReady, and onReady is sent on every path whenever a
		// listener is set.
		if (mListener != null) {
			if (!isBackupFound)
				mListener.onArchiveNotFound();

			mListener.onReady();
		}
	}

	private FileFilter getFileFilter() {
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}

				return pathname.getName().toLowerCase().endsWith(".apk")
						|| pathname.getName().toLowerCase().endsWith(".json")
						|| pathname.getName().toLowerCase().endsWith(".png");
			}
		};
		return fileFilter;
	}

	public void setListener(IArchiveListListener listener) {
		mListener = listener;
	}

	/**
	 * Removes the item from both lists so a later search cannot bring it back.
	 */
	public void remove(DataArchive item) {
		mTrueList.remove(item);
		mList.remove(item);
		
		if (mListener != null) {
			mListener.onDataChanged();
		}
	}

	public DataArchive get(int position) {
		return mList.get(position);
	}

	public void setLastSortOrder(int value) {
		mLastSortOrder = value;
	}

	public void sort() {
		sort(mLastSortOrder);

	}

	public void sort(int sortOrder) {
		mLastSortOrder = sortOrder;

		switch (sortOrder) {
		case SORT_BY_NAME:
			Collections.sort(mList, getNameComp());
			break;
		case SORT_BY_DATE:
			Collections.sort(mList, getDateComp());
			break;
		case SORT_BY_STATE:
			Collections.sort(mList, getStateComp());
			break;
		}

		if (mListener != null) {
			mListener.onDataChanged();
		}
	}

	private Comparator<DataArchive> getNameComp() {
		if (fNameComp == null) {
			fNameComp = new Comparator<DataArchive>() {

				@Override
				public int compare(DataArchive object1, DataArchive object2) {
					// Lowercasing both labels gives a case-insensitive A-to-Z order.
					return object1.fLabel.toString().toLowerCase().compareTo(
							object2.fLabel.toString().toLowerCase());
				}
			};
		}

		return fNameComp;
	}

	private Comparator<DataArchive> getDateComp() {
		if (fDateComp == null) {
			fDateComp = new Comparator<DataArchive>() {

				@Override
				public int compare(DataArchive object1, DataArchive object2) {
					// Newest first: if object2 is newer the result is 1, so object1 sorts after
					// it; dates 5 and 9 end up ordered 9, 5.
					return (object2.fDate > object1.fDate) ? 1
							: ((object2.fDate < object1.fDate) ? -1 : 0);
				}
			};
		}

		return fDateComp;
	}

	private Comparator<DataArchive> getStateComp() {
		if (fStateComp == null) {
			fStateComp = new Comparator<DataArchive>() {

				@Override
				public int compare(DataArchive object1, DataArchive object2) {
					// Boolean ordering puts false before true, so archives that are not installed
					// come first.
					return object1.fIsInstalled.compareTo(object2.fIsInstalled);
				}
			};
		}

		return fStateComp;
	}

	public void setInstalledFlag(String packageName) {
		// Updates every archive with this package name, including ones hidden by the current
		// search.
		for (DataArchive model : mTrueList) {
			if (model.fPackageName.equals(packageName)) {
				model.fIsInstalled = true;
			}
		}
		if(mListener != null){
			mListener.onDataChanged();
		}
	}

	public void search(String value) {
		// Each match is a case-insensitive substring of the label, e.g. "map" matches "Maps Go"; a
		// query with no match leaves mList empty.
		if (value != "") {
			mList.clear();
			for (DataArchive item : mTrueList)
				if (item.fLabel.toString().toLowerCase()
						.contains(value.toLowerCase()))
					mList.add(item);
		} else
			mList = (ArrayList<DataArchive>) mTrueList.clone();

		// Reapplies the last order because the rebuilt view follows mTrueList's insertion order.
		sort();

		if (mListener != null) {
			mListener.onDataChanged();
		}
	}

	public int getCount() {
		return mList.size();
	}

	/**
	 * Counts only items in the current view.
	 */
	public int getCountMarked() {
		int count = 0;
		for (DataArchive item : mList) {
			if (item.fIsMarked) {
				count++;
			}
		}
		return count;
	}

	public int getCountInstalled() {
		int count = 0;

		for (DataArchive item : mList) {
			if (item.fIsInstalled)
				count++;
		}

		return count;
	}

	public void setMark(int mark) {
		switch (mark) {
		case MARK_ALL:
			for (DataArchive item : mList) {
				item.fIsMarked = true;
			}
			break;
		case MARK_NONE:
			for (DataArchive item : mList) {
				item.fIsMarked = false;
			}
			break;
		case MARK_INSTALLED:
			for (DataArchive item : mList) {
				// Marks exactly the installed items and unmarks the rest; MARK_NOT_INSTALLED below
				// is its inverse.
				item.fIsMarked = item.fIsInstalled;
			}
			break;
		case MARK_NOT_INSTALLED:
			for (DataArchive item : mList) {
				item.fIsMarked = !item.fIsInstalled;
			}
			break;
		}

		if (mListener != null) {
			mListener.onDataChanged();
		}
	}
}
