/*
 * Abstract main activity that lists installed apps, lets the user act on each one, and backs apps
 * up to external storage. onCreate writes first-run defaults, restores the sort order, registers a
 * package broadcast receiver, binds the list adapter and starts AppList loading on a worker
 * thread. AppList reports back through the IAppListListener callbacks. The receiver and the
 * backup-all thread never change the list or views directly: they post typed messages to the
 * handler, a field created with the activity and so run on the main thread. The handler updates
 * the shared AppList, refreshes the adapter and redraws the storage bars. Subclasses supply the
 * title and icon resources, the preferences and archive screens, and the storeLoad and prepareLoad
 * hooks.
 */
package com.wellanix.libs.appmonster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellanix.lib.gf.AboutDialog;
import com.wellanix.lib.gf.UIUtils;
import com.wellanix.libs.appmonster.applist.AppList;
import com.wellanix.libs.appmonster.applist.DataApp;
import com.wellanix.libs.appmonster.applist.IAppListListener;
import com.wellanix.libs.appmonster.archivelist.DataArchive;
import com.wellanix.libs.appmonster.cache.MonsterStorage;
import com.wellanix.libs.appmonster.utils.Common;
import com.wellanix.libs.appmonster.utils.FileUtils;
import com.wellanix.libs.appmonster.utils.IPopupSearcher;
import com.wellanix.libs.appmonster.utils.Statistic;
import com.wellanix.libs.appmonster.utils.StorageOptions;
import com.wellanix.libs.appmonster.utils.UIParts;
import com.wellanix.libs.appmonster.viewholders.ViewHolderApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;

/*
 * Klasse AppMonster
 * Hauptklasse des Applikation
 */
public abstract class AppMonster extends Activity implements AdapterView.OnItemClickListener, IAppListListener, IJSONUser, IPopupSearcher {
	// String 
	public static final String LOG_TAG = "-------------------> ";

	// Request Codes
	protected static final int RQ_APP_REMOVED = 1;
	/**
	 * Request codes for startActivityForResult; onActivityResult only tests for RQ_APP_2SD, and
	 * every returning result refreshes the storage figures first.
	 */
	protected static final int RQ_APP_ADDED = 2;
	protected static final int RQ_APP_2SD = 3;

	// Handler Message Types
	private static final int MSG_APP_INSTALLED = 1;
	/**
	 * Values for Message.what, dispatched by the switch in handler; each must stay distinct, or
	 * one event would run another's branch.
	 */
	private static final int MSG_APP_REMOVED = 2;
	private static final int MSG_APPLIST_READY = 3;
	private static final int MSG_BACKUP_DONE = 4;
	private static final int MSG_SORT_APPLIST = 5;
	private static final int MSG_APPLIST_CHANGED = 6;
	private static final int MSG_APP_GENERATED = 7;
	private static final int MSG_BACKUP_PROGRESS = 8;

	// Menu Items
	private static final int MENU_ITEM_HELP = Menu.NONE + 7;
	/**
	 * Item ids passed to menu.add and looked up again with findItem in onPrepareOptionsMenu, so
	 * each id must be unique within the menu.
	 */
	private static final int MENU_ITEM_INFO = Menu.NONE + 6;
	private static final int MENU_ITEM_PREFS = Menu.NONE + 8;
	private static final int MENU_ITEM_INSTALL = Menu.NONE + 5;
	private static final int MENU_ITEM_BACKUP = Menu.NONE + 4;
	private static final int MENU_ITEM_EXPORT = Menu.NONE + 9;
	private static final int MENU_ITEM_SCAN_SD = Menu.NONE + 10;
	private static final int MENU_ITEM_MORE_APPS = Menu.NONE + 11;
	private static final int MENU_CLEAR_CACHE = Menu.NONE + 12;

	// Preferences

	private static final String ATTR_PKG_NAME = "PackageName";

	// Dialog Types
	private static final int PROGRESS_DIALOG = 0;

	/**
	 * Created lazily by onCreateDialog the first time PROGRESS_DIALOG is shown; it stays null
	 * until the first backup-all run.
	 */
	private ProgressDialog progressBackupDialog;

	/**
	 * Static, but replaced on every onCreate; backup threads and the handler reach the list view
	 * through it.
	 */
	private static AppListAdapter fAppListAdapter;

	/**
	 * Comes from AppList.getInstance, is filled on a worker thread, and is read by the adapter on
	 * the main thread.
	 */
	private AppList mAppList;

	/** Create Method **/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, which is why the title removal
		// comes right after super.onCreate.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.applist);

		// Runs before the sort-order preference is read below, so on a first launch the edition's
		// default for pref_save_sortorder already applies.
		setDefaults();

		// set title
		TextView tv_title = (TextView) findViewById(R.id.tv_bar_title);
		// The subclass decides the title; the search handling later restores this same resource
		// when a search is cleared.
		tv_title.setText(getAppNameResId());

		// load applist from AppList.class
		mAppList = AppList.getInstance(this);
		// The listener is set before the loader thread starts, so the first onAppGenerated
		// callback already reaches this activity.
		mAppList.setListener(this);

		// Preferences

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The saved sort order is restored only when saving is enabled; without a stored value
		// the date order is used.
		if (prefs.getBoolean("pref_save_sortorder", true)) {
			mAppList.setLastSortOrder(prefs.getInt("pref_sortorder", AppList.SORT_BY_DATE));
		}

		// Register Package Receiver Intents
		packageReceiver = new PackageReceiver();
		// Paired with unregisterReceiver in onDestroy; install and remove broadcasts are received
		// only while the activity exists.
		packageReceiver.registerReceiver();

		// erstellt backup folder
		try {
			// Missing backup directories are created here. Only createNewFile can throw
			// IOException; when it does, an alert is shown and onCreate still carries on.
			File bakPath = new File(StorageOptions.getBackupPath(this));
			if (!bakPath.exists()) {
				bakPath.mkdirs();
			}
			File bakPathOS = new File(StorageOptions.getOSBackupPath(this));
			if (!bakPathOS.exists()) {
				bakPathOS.mkdirs();
			}
			// ".nomedia" is appended straight to the path string, so this relies on getBackupPath
			// returning a path that ends in a separator.
			File nomedia = new File(StorageOptions.getBackupPath(this) + ".nomedia");
			if (!nomedia.exists()) {
				nomedia.createNewFile();
			}
		} catch (IOException e1) {
			showOkAlert(android.R.drawable.ic_dialog_alert, R.string.error, R.string.backup_folder_create_fails);
		}

		// The adapter must exist before bindUI, because bindUI attaches it to the ListView.
		fAppListAdapter = new AppListAdapter(this);
		bindUI();
		// The list may be a shared instance from getInstance, so it is emptied before the reload
		// starts filling it again.
		mAppList.clear();
		// Loading runs off the main thread; each app and the final ready signal come back through
		// the listener callbacks and then the handler.
		new Thread(new Runnable() {
			public void run() {
				mAppList.load();
			}
		}).start();

	}

	/*
	 * Set default preferences => depends on free/pro version
	 */
	private void setDefaults() {
		// First-run setup writes one set of defaults per edition. A counter key ("runsf" for free,
		// "runs" otherwise) at 0 means it has not run yet.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Common.weOnFree chooses the edition; the two branches write different values for the
		// same preference keys.
		if (Common.weOnFree(this)) {
			if (prefs.getInt("runsf", 0) == 0) {
				SharedPreferences.Editor e = prefs.edit();
				e.putInt("runsf", 1);
				e.putBoolean("pref_os_backup", false);
				e.putBoolean("pref_notify_app2sd", false);
				e.putBoolean("pref_notify_backup_succes", true);
				e.putBoolean("pref_save_sortorder", false);
				e.putBoolean("pref_auto_backup", false);
				e.putString("pref_max_versions", "2");
				// The free edition records version code 252; its else branch never runs the
				// version-260 migration.
				e.putInt("pref_ver_code",252);
				e.commit();

				// On a first run both backup paths are reset to their defaults, together with the
				// preferences.
				StorageOptions.setOSBackupPath(this, StorageOptions.DEFAULT_OS_BACKUP_PATH);
				StorageOptions.setBackupPath(this, StorageOptions.DEFAULT_BACKUP_PATH);
			} else { // Any patches here
				if (prefs.getInt("runsf", 0) == 0) {

				}
			}
		} else {
			// Non-free first run: auto backup on, sort order saved, five versions kept, and
			// pref_oninstall "1", which asks on uninstall.
			if (prefs.getInt("runs", 0) == 0) {
				SharedPreferences.Editor e = prefs.edit();
				e.putInt("runs", 1);
				e.putBoolean("pref_os_backup", false);
				e.putBoolean("pref_notify_app2sd", true);
				e.putBoolean("pref_notify_backup_succes", false);
				e.putBoolean("pref_save_sortorder", true);
				e.putBoolean("pref_auto_backup", true);
				e.putString("pref_max_versions", "5");
				e.putString("pref_oninstall", "1");
				// Storing 260 here means the migration below is skipped for new installs.
				e.putInt("pref_ver_code", 260);
				e.commit();
				StorageOptions.setOSBackupPath(this, StorageOptions.DEFAULT_OS_BACKUP_PATH);
				StorageOptions.setBackupPath(this, StorageOptions.DEFAULT_BACKUP_PATH);
			} else { // Any patches here
				// Migration for older installs. For example, a stored code of 252 forces
				// pref_oninstall to "1" and raises the code to 260, so the migration runs only
				// once.
				if (prefs.getInt("pref_ver_code", 0) < 260) {
					SharedPreferences.Editor e = prefs.edit();
					e.putString("pref_oninstall", "1");
					e.putInt("pref_ver_code", 260);
					e.commit();
				}

			}
		}

	}

	/** Start method **/

	@Override
	protected void onStart() {
		// unimportant statistic stuff
		super.onStart();
		// Statistic.start is paired with Statistic.end in onStop.
		Statistic.start(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Takes a snapshot of the current settings each time the activity starts. The defaults
		// used here only fill the report and are not written back.
		HashMap<String, String> stats = new HashMap<String, String>();
		stats.put("pref_notify_app2sd", String.valueOf(prefs.getBoolean("pref_notify_app2sd", false)));
		stats.put("pref_notify_backup_succes", String.valueOf(prefs.getBoolean("pref_notify_backup_succes", false)));
		stats.put("pref_auto_backup", String.valueOf(prefs.getBoolean("pref_auto_backup", false)));
		stats.put("pref_cleanup_versions", String.valueOf(prefs.getBoolean("pref_cleanup_versions", false)));
		stats.put("pref_os_backup", String.valueOf(prefs.getBoolean("pref_os_backup", false)));
		stats.put("pref_oninstall", prefs.getString("pref_oninstall", "1"));
		// The paths come from StorageOptions, not straight from the preferences, so they match
		// what the backup code uses.
		stats.put("pref_backup_path", StorageOptions.getBackupPath(this));
		stats.put("pref_max_versions", prefs.getString("pref_max_versions", ""));
		stats.put("pref_os_backup_path", StorageOptions.getOSBackupPath(this));

		Statistic.log("settings", stats);
	}

	@Override
	public void onStop() {
		// unimportant statistic stuff
		super.onStop();
		// Closes the statistics session opened in onStart.
		Statistic.end(this);
	}

	/*
	 * UI: BAR (sort, searchfield
	 */

	protected void bindUI() {
		// Wires the list, the sort button and the search toggle; it needs fAppListAdapter to be
		// set already.
		ListView app_list_view = (ListView) findViewById(R.id.app_list_view);
		app_list_view.setAdapter(fAppListAdapter); // App Anzahl

		app_list_view.setOnItemClickListener(this); // Selektion von Elementen

		ImageView sort = (ImageView) findViewById(R.id.iv_bar_sort); // Sortieren
		sort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The sort click only posts MSG_SORT_APPLIST; the handler builds the sort dialog.
				sendMessageToHandler(MSG_SORT_APPLIST);
			}
		});

		final TextView title = (TextView) findViewById(R.id.tv_bar_title); // Anzeige
		final ImageView search = (ImageView) findViewById(R.id.iv_bar_search); // Suche

		// The tag holds a Boolean telling whether a search is active. search() sets it to true,
		// and the clear branch below sets it back to false.
		search.setTag(false);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This cast works only while the tag is always a Boolean, as set here and in
				// search().
				if ((Boolean) search.getTag()) {
					search.setImageResource(R.drawable.btn_search);
					title.setText(getAppNameResId());
					search.setTag(false);
					// Passes an empty query to AppList, then refreshes the rows and the counts
					// shown under the storage bars.
					mAppList.search("");
					fAppListAdapter.notifyDataSetChanged(); // Aktualisiere
															// Suchergebnis
					calcSpace();
				} else {
					Statistic.log("app_menu", "search");
					// The popup gets this activity as its IPopupSearcher and reports the entered
					// text back through search(String).
					UIParts.showSearchPopup(AppMonster.this, R.layout.search_popup, AppMonster.this);
				}
			}
		});

	}

	/**
	 * Called back from the search popup. It swaps the search icon for a delete icon, so the next
	 * click clears the search through the branch in bindUI.
	 */
	public void search(final String value) {
		final TextView title = (TextView) findViewById(R.id.tv_bar_title);
		final ImageView search = (ImageView) findViewById(R.id.iv_bar_search);

		search.setTag(true);
		search.setImageResource(android.R.drawable.ic_delete);
		title.setText(value);
		mAppList.search(value);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The wrapper swallows any exception, so an unregister without a matching register does
		// not crash onDestroy.
		packageReceiver.unregisterReceiver();
		Log.d("outoutout", "onDestroy");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only forwards to super; no layout or list state is rebuilt here.
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Fills two usage bars as percent used, then the app counts. Example: block size 4096, 1000
	 * blocks, 250 available. Total is 4,096,000 bytes and free is 1,024,000, so progress is
	 * 100*3,072,000/4,096,000 = 75. The variables are long, so the products do not overflow int.
	 */
	protected void calcSpace() {
		int onSD = 0;
		int mSD = 0;
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long nbrOfBlocks, availableBlocks, blockSize, pb1a, pb1f, pb2a, pb2f;
		blockSize = stat.getBlockSize();
		nbrOfBlocks = stat.getBlockCount();
		availableBlocks = stat.getAvailableBlocks();
		pb1a = blockSize * nbrOfBlocks;
		pb1f = availableBlocks * blockSize;
		// A total of zero or less would divide by zero, so the bar is set to 0 instead.
		if (pb1a <= 0) {
			((ProgressBar) findViewById(R.id.pb_1)).setProgress(0);
		} else {
			((ProgressBar) findViewById(R.id.pb_1)).setProgress((int) (100 * (pb1a - pb1f) / pb1a));
		}
		((TextView) findViewById(R.id.pb_1_tv_2)).setText((FileUtils.formatSize(pb1a) + " / " + FileUtils.formatSize(pb1f)));
		// Read-only media still count for the display; unmounted storage shows an empty bar and "-
		// / -".
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			blockSize = stat.getBlockSize();
			nbrOfBlocks = stat.getBlockCount();
			availableBlocks = stat.getAvailableBlocks();
			pb2a = blockSize * nbrOfBlocks;
			pb2f = availableBlocks * blockSize;
			if (pb2a <= 0) {
				((ProgressBar) findViewById(R.id.pb_2)).setProgress(0);
			} else {
				((ProgressBar) findViewById(R.id.pb_2)).setProgress((int) (100 * (pb2a - pb2f) / pb2a));
			}
			((TextView) findViewById(R.id.pb_2_tv_2)).setText(FileUtils.formatSize(pb2a) + " / " + FileUtils.formatSize(pb2f));
		} else {
			((ProgressBar) findViewById(R.id.pb_2)).setProgress(0);
			((TextView) findViewById(R.id.pb_2_tv_2)).setText("- / -");
		}
		// The counts come from the in-memory list, so they lag until the list is refreshed after
		// installs or App2SD moves.
		onSD = mAppList.getCountOnSD();
		mSD = mAppList.getCountApp2SD();
		((TextView) findViewById(R.id.app_count)).setText(String.valueOf(mAppList.getCount()));
		((TextView) findViewById(R.id.app_count_onsd)).setText(String.valueOf(onSD));
		((TextView) findViewById(R.id.app_count_2sd)).setText(" / " + String.valueOf(mSD));

		// hide second sd bar if emualted
		if (Build.VERSION.SDK_INT >= 11) {

			// isExternalStorageEmulated exists only from API 11, which is why the version check
			// comes first. Nothing in this class makes these views visible again.
			if (Environment.isExternalStorageEmulated()) {
				((ProgressBar) findViewById(R.id.pb_2)).setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.pb_2_tv_2)).setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.pb_2_tv_1)).setVisibility(View.INVISIBLE);

			}
		}

	}

	// Listener

	public void onAppGenerated(DataApp raw) {
		// Called on the loader thread; the DataApp travels in Message.obj, and the handler adds it
		// on the main thread.
		sendMessageToHandler(MSG_APP_GENERATED, raw);
	}

	public void onReady() {
		// Forwards the loader's completion; the handler then runs the subclass's storeLoad.
		sendMessageToHandler(MSG_APPLIST_READY);
	}

	public void onDataChanged() {
		// List changes from AppList refresh both the rows and the storage numbers through
		// MSG_APPLIST_CHANGED.
		sendMessageToHandler(MSG_APPLIST_CHANGED);
	}

	private void startUninstallActivity(String packageName) {

		// Uri.parse receives the bare package name as the data.
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse(packageName));
		// Targets the system package installer's uninstall activity by explicit component rather
		// than resolving by action.
		ComponentName c = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity");

		uninstallIntent.setComponent(c);
		// The list is updated by the PACKAGE_REMOVED broadcast, not by this result;
		// onActivityResult only recalculates space for RQ_APP_REMOVED.
		startActivityForResult(uninstallIntent, RQ_APP_REMOVED);
	}

	/**
	 * Each activity registers its own receiver in onCreate and unregisters it in onDestroy.
	 */
	public PackageReceiver packageReceiver;

	/**
	 * Turns package install and removal broadcasts into handler messages that carry the package
	 * name in a Bundle under ATTR_PKG_NAME.
	 */
	class PackageReceiver extends BroadcastReceiver {

		void registerReceiver() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			// Package broadcasts carry a "package:" data URI. A filter without this scheme would
			// not match intents that have data, so nothing would arrive.
			intentFilter.addDataScheme("package");
			AppMonster.this.registerReceiver(this, intentFilter);
		}

		void unregisterReceiver() {
			try {
				// Any exception is ignored, which covers unregistering a receiver that is not
				// registered.
				AppMonster.this.unregisterReceiver(this);
			} catch (Exception e) {

			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Uri data = intent.getData();
			// For a URI like "package:com.foo", the scheme-specific part is the package name
			// "com.foo".
			String packageName = data.getEncodedSchemeSpecificPart();
			updatePackageList(action, packageName);
		}

		private void updatePackageList(String pAction, String pPackageName) {
			// Other actions are ignored; the match on the action string is case-insensitive.
			if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(pAction)) {
				Bundle b = new Bundle();
				b.putString(ATTR_PKG_NAME, pPackageName);
				sendMessageToHandler(MSG_APP_INSTALLED, b);
			} else if (Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(pAction)) {
				Bundle b = new Bundle();
				b.putString(ATTR_PKG_NAME, pPackageName);
				sendMessageToHandler(MSG_APP_REMOVED, b);
			}
		}
	}

	/** On itemClick **/

	public void onItemClick(AdapterView<?> parent, // The AdapterView where the
													// click happened.
			View view, // The view within the AdapterView that was clicked
			final int pos, // The position of the view in the adapter.
			long id // The row id of the item that was clicked.
	) {
		// App selected in list: show its context dialog
		final DataApp app = mAppList.get(pos);
		// A null result from mAppList.get means no dialog is shown.
		if (app != null) {

			int dialog_item_array = R.array.app_context_dialog_items;

			// Apps without a launchable class get the shorter array without "start". The listener
			// below shifts the index, so both arrays share the same case numbers.
			if (app.fClassName == null) {
				dialog_item_array = R.array.nostart_app_context_dialog_items;
			}

			new AlertDialog.Builder(this)
					.setTitle(app.fLabel)
					.setNegativeButton(R.string.context_menu_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setItems(dialog_item_array, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							if (app.fClassName == null) {
								// For example, "uninstall" is item 0 in the short menu; it becomes
								// 1 here and reaches the uninstall case.
								which++;
							}
							switch (which) {
							case 0: // start
								// In the free edition, launching is replaced by the upgrade
								// notice.
								if (Common.weOnFree(AppMonster.this)) {
									Common.showWeOnFree(AppMonster.this);
								} else {
									Statistic.log("app_context", "launch");
									// The app does not try to launch itself.
									if (!getApplicationContext().getPackageName().equals(app.fPackageName)) {

										Intent intent_launch = new Intent(Intent.ACTION_MAIN);

										ComponentName comp_lauch = new ComponentName(app.fPackageName, app.fClassName);
										intent_launch.setComponent(comp_lauch);
										// FLAG_ACTIVITY_NEW_TASK starts the chosen app in its own
										// task instead of on top of this one.
										intent_launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

										startActivity(intent_launch);
									}
								}
								break;

							case 1: // uninstall
								Statistic.log("app_context", "uninstall");
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppMonster.this);
								// pref_oninstall selects the behaviour: 0 uninstalls directly, 1
								// asks, 2 deletes older backup versions first, 3 deletes all
								// backups first. Other values do nothing.
								int action = Integer.valueOf(prefs.getString("pref_oninstall", "1"));
								switch (action) {
								case 0:
									startUninstallActivity(app.fPackageName);
									break;
								case 1:
									// The sub-dialog offers the same three outcomes as codes 0, 2
									// and 3, chosen per uninstall.
									new AlertDialog.Builder(AppMonster.this)
											.setTitle(app.fLabel)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {

												}
											}).setItems(R.array.onuninstall_dialog, new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface dialog, int which) {
													switch (which) {
													case 0: // uninstall
														startUninstallActivity(app.fPackageName);
														break;
													case 1: // uninstall and
															// delete Old
															// backups
														DataArchive archive = new DataArchive(app.fPackageName);
														// Backups are deleted before the uninstaller opens,
														// so they are gone even if the user then cancels the
														// uninstall.
														archive.deleteVersionBackups(AppMonster.this);
														startUninstallActivity(app.fPackageName);
														break;
													case 2: // uninstall and
															// delete All
															// Backups
														DataArchive archiveAll = new DataArchive(app.fPackageName);
														// deleteBackup removes every archived version for
														// this package, not only the older ones.
														archiveAll.deleteBackup(AppMonster.this);
														startUninstallActivity(app.fPackageName);
														break;

													default:
														break;
													}

												}
											}).show();
									break;
								case 2:
									// Same sequence as the sub-dialog's option 1, applied without
									// asking.
									DataArchive archive = new DataArchive(app.fPackageName);
									archive.deleteVersionBackups(AppMonster.this);
									startUninstallActivity(app.fPackageName);
									break;
								case 3:
									DataArchive AllBackups = new DataArchive(app.fPackageName);
									AllBackups.deleteBackup(AppMonster.this);
									startUninstallActivity(app.fPackageName);
									break;
								default:
									break;
								}

								break;

							case 2: // backup
								Statistic.log("app_context", "backup");
								// Runs on its own thread; it needs mounted external storage, or it
								// shows an alert.
								backupSingleApp(app);
								break;

							case 3: // playstore
								Statistic.log("app_context", "market");
								try {
									// Without an app that handles the market link, startActivity
									// throws ActivityNotFoundException, which is turned into a
									// toast.
									Intent intent_market = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.getMarketLinkForApp(app.fPackageName)));
									startActivity(intent_market);
								} catch (ActivityNotFoundException e) {
									UIUtils.showToastInCenter(AppMonster.this, getResources().getString(R.string.toast_no_store_client), Toast.LENGTH_LONG);
								}
								break;

							case 4: // app2sd
								if (Common.weOnFree(AppMonster.this)) {
									Common.showWeOnFree(AppMonster.this);
								} else {
									Statistic.log("app_context", "app2sd");
									// The details screen is where the app can be moved; its
									// result, RQ_APP_2SD, makes onActivityResult refresh the
									// App2SD state.
									startActivityForResult(app.getDetailsIntent(), RQ_APP_2SD);
								}
								break;

							case 5: // share
								Statistic.log("app_context", "share");
								sendSingleAppInfo(app);
								break;

							case 6: // view versions
								if (Common.weOnFree(AppMonster.this)) {
									Common.showWeOnFree(AppMonster.this);
								} else {
									Statistic.log("app_context", "view_backup_versions");
									// The version browser opens only when backups exist; otherwise
									// an error alert is shown.
									if (app.hasBackups(AppMonster.this)) {
										Intent intent_task = new Intent();
										intent_task.setClass(AppMonster.this, SingleArchiveView.class);
										// The extras are keyed with this package's name as a
										// prefix, so SingleArchiveView must read the same three
										// keys.
										intent_task.putExtra(getPackageName() + ".PATH", StorageOptions.getPathForAppBackup(AppMonster.this, app.fPackageName));
										intent_task.putExtra(getPackageName() + ".LABEL", app.fLabel);
										intent_task.putExtra(getPackageName() + ".PACKAGE_NAME", app.fPackageName);
										startActivity(intent_task);
									} else {
										UIUtils.showOkAlert(AppMonster.this,android.R.drawable.ic_dialog_alert, R.string.error, R.string.dialog_app_has_no_backups);
									}
								}
								break;
							default:
								break;
							}

						}
					}).show();
		}

	}

	/**
	 * A single backup needs writable storage: MEDIA_MOUNTED only, so read-only media are refused.
	 */
	private void backupSingleApp(final DataApp app) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			showOkAlert(android.R.drawable.ic_dialog_alert, R.string.error, R.string.sd_not_accessible);
		} else {
			Thread backupThread = new Thread(new Runnable() {
				public void run() {
					// The backup runs off the main thread; both outcomes switch back with
					// runOnUiThread before they touch the adapter or show a toast.
					boolean save_file_status = app.backup(AppMonster.this);
					if (save_file_status) // report the result on the UI thread
					{
						runOnUiThread(new Runnable() {
							public void run() {
								// Refreshing only after success lets the row show its new
								// backup-state mark.
								fAppListAdapter.notifyDataSetChanged();
								Toast t = Toast.makeText(AppMonster.this, app.fLabel + " " + getResources().getString(R.string.save_file_success), Toast.LENGTH_LONG);
								t.show();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast t = Toast.makeText(AppMonster.this, app.fLabel + " " + getResources().getString(R.string.save_file_failed), Toast.LENGTH_LONG);
								t.show();
							}
						});

					}
				}
			});
			backupThread.start();
		}
	}

	// AppListAdapter
	class AppListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public AppListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			// The adapter keeps no copy; count and items are read from mAppList on each call.
			return mAppList.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change whenever the list is sorted or
			// filtered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderApp holder;
			// A new row view and its holder are built only when no recycled view is offered;
			// otherwise the holder comes back from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_app, parent, false);
				// Creates a ViewHolder and stores references to its child views
				holder = new ViewHolderApp();

				holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.name = (TextView) convertView.findViewById(R.id.app_name);
				holder.version = (TextView) convertView.findViewById(R.id.app_version);
				holder.admob = (TextView) convertView.findViewById(R.id.app_admob);
				holder.isprotected = (TextView) convertView.findViewById(R.id.app_isprotected);
				holder.backup_state = (TextView) convertView.findViewById(R.id.app_backup_state);
				holder.date = (TextView) convertView.findViewById(R.id.app_date);
				holder.app2sd = (TextView) convertView.findViewById(R.id.app_2sd);
				holder.size = (TextView) convertView.findViewById(R.id.app_size);
				holder.has_services = (TextView) convertView.findViewById(R.id.app_hasservices);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolderApp) convertView.getTag();
			}

			// mAppList is read again at bind time, so the row reflects the list's current order.
			final DataApp app = mAppList.get(position);

			// Bind the data efficiently with the holder.

			holder.icon.setImageDrawable(app.fIcon);
			holder.name.setText(app.fLabel);
			holder.version.setText(app.fVersionName);
			holder.size.setText(app.fSizeText);

			// A blank string instead of an empty one clears a recycled row's old mark.
			if (app.fAdMob) {
				holder.admob.setText("AdMob");
			} else {
				holder.admob.setText(" ");
			}

			// Every branch sets both text and colour because row views are recycled and would
			// otherwise keep the previous app's marks: done yellow, failed red, exists green,
			// anything else blank.
			switch (app.fTmpBackupState) {
			case DataApp.BACKUP_STATE_DONE:
				holder.backup_state.setText(R.string.backup_mark_true);
				holder.backup_state.setTextColor(Color.YELLOW);
				break;
			case DataApp.BACKUP_STATE_FAILED:
				holder.backup_state.setText(R.string.backup_mark_false);
				holder.backup_state.setTextColor(Color.RED);
				break;
			case DataApp.BACKUP_STATE_EXISTS:
				holder.backup_state.setText(R.string.backup_mark_exists);
				holder.backup_state.setTextColor(Color.GREEN);
				break;
			default:
				holder.backup_state.setText(" ");
				holder.backup_state.setTextColor(Color.YELLOW);
			}

			// Text and colour are both set in each branch for the same recycling reason as the
			// backup-state switch.
			if (app.fProtected) {
				holder.isprotected.setText(R.string.protected_app);
				holder.isprotected.setTextColor(Color.RED);
			} else {
				holder.isprotected.setText(" ");
				holder.isprotected.setTextColor(Color.YELLOW);
			}

			// CAN shows "App2SD", ONSD shows "SD", any other value is blank.
			switch (app.fApp2SD) {
			case DataApp.APP2SD_CAN:
				holder.app2sd.setText("App2SD");
				break;
			case DataApp.APP2SD_ONSD:
				holder.app2sd.setText("SD");
				break;
			default:
				holder.app2sd.setText(" ");
				break;
			}

			// Only the text changes here; the colour comes from the layout.
			if (app.fHasServices) {
				holder.has_services.setText(R.string.app_flag_service);
			} else {
				holder.has_services.setText(" ");
			}
			holder.date.setText(app.fLastModDateStr);
			return convertView;
		}
	}

	/**
	 * Used for the title bar, for restoring it after a search, and in the about dialog.
	 */
	protected abstract int getAppNameResId();

	/**
	 * Supplies the icon shown in the about dialog.
	 */
	protected abstract int getAppIconResId();

	// ~ Optionsmenu
	// -------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the menu once; whether an item is enabled is decided later in
		// onPrepareOptionsMenu, which runs before each display.
		super.onCreateOptionsMenu(menu);

		// Backup Apps
		menu.add(Menu.NONE, MENU_ITEM_BACKUP, 1, getResources().getText(R.string.menu_backup_all)).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_save));
		menu.add(Menu.NONE, MENU_ITEM_INSTALL, 2, getResources().getText(R.string.menu_archive)).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_agenda));
		menu.add(Menu.NONE, MENU_ITEM_SCAN_SD, 3, getResources().getText(R.string.menu_scansd)).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_search));

		// Export
		menu.add(Menu.NONE, MENU_ITEM_EXPORT, 4, getResources().getText(R.string.menu_export)).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_share));
		// Preferences
		menu.add(Menu.NONE, MENU_ITEM_PREFS, 6, getResources().getText(R.string.menu_prefs)).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_preferences));

		// More Apps
		menu.add(Menu.NONE, MENU_ITEM_MORE_APPS, 7, getResources().getText(R.string.menu_more_apps)).setIcon(android.R.drawable.ic_menu_slideshow);

		// Info
		menu.add(Menu.NONE, MENU_ITEM_INFO, 8, getResources().getText(R.string.menu_info)).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_info_details));
		//Delete Cache
		menu.add(Menu.NONE, MENU_CLEAR_CACHE, 8, getResources().getText(R.string.menu_clear_cache)).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_revert));

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// enable entries depending on the external storage state
		storeLoad();
		// Backup-all needs writable media (MEDIA_MOUNTED); the archive view and the SD scan also
		// accept read-only media.
		menu.findItem(MENU_ITEM_BACKUP).setEnabled(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
		menu.findItem(MENU_ITEM_INSTALL).setEnabled(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY));
		menu.findItem(MENU_ITEM_SCAN_SD).setEnabled(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// fragt die jeweilige item.id ab
		switch (item.getItemId()) {
		// Each case logs a statistic before acting, except more-apps, help and clear-cache.
		case MENU_ITEM_MORE_APPS:
			Common.showMoreApps(this);
			break;
		case MENU_ITEM_INFO: // show about dialog
			Statistic.log("app_menu", "about");
			showAboutDialog();
			break;
		case MENU_ITEM_PREFS: // to programm preferences
			Statistic.log("app_menu", "settings");
			showPreferences();
			break;
		case MENU_ITEM_INSTALL: // to activity backup/restore
			Statistic.log("app_menu", "view_backups");
			startBackupList();
			break;

		case MENU_ITEM_BACKUP: // backup all apps
			Statistic.log("app_menu", "backup_all");

			backupAllApps();

			break;

		// Help is matched here but does nothing.
		case MENU_ITEM_HELP:
			break;

		case MENU_ITEM_EXPORT: // export whole app list
			Statistic.log("app_menu", "share_all");
			sendAppList();
			break;
		case MENU_ITEM_SCAN_SD: // scan memory card
			// The SD scanner is a non-free feature, so the free edition gets the upgrade notice.
			if (Common.weOnFree(this)) {
				Common.showWeOnFree(this);
			} else {
				Statistic.log("app_menu", "scan_sd");
				startActivity(new Intent().setClass(this, SDScanner.class));
			}
			break;
			//clear cache
		case MENU_CLEAR_CACHE:

			// Clear-cache empties MonsterStorage and resets the archives_cached and apps_cached
			// flags; it is the last case, so no break is needed.
			MonsterStorage db = new MonsterStorage(this);
			db.clear();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("archives_cached", false);
			e.putBoolean("apps_cached", false);
			e.commit();
			
			
		}
		// Returning false for every item lets the framework go on with its default handling.
		return false;
	}

	/**
	 * Subclass opens its own preferences screen.
	 */
	protected abstract void showPreferences();

	/**
	 * Subclass opens its own backup and restore list.
	 */
	protected abstract void startBackupList();

	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity calls onCreateDialog only the first time an id is shown and then reuses the
		// dialog, so settings made here are not renewed later.
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DIALOG:
			// The maximum set here is the count at first creation; backupAllApps overrides it on
			// every run.
			int s = mAppList.getCount();
			progressBackupDialog = new ProgressDialog(AppMonster.this);
			progressBackupDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBackupDialog.setMessage(getResources().getText(R.string.backup_process));
			// The dialog cannot be cancelled; only MSG_BACKUP_DONE dismisses it.
			progressBackupDialog.setCancelable(false);
			progressBackupDialog.setMax(s);
			dialog = progressBackupDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/*
	 * Backs up all apps in a background thread, reporting progress and the
	 * number of successful backups to the handler
	 */
	private void backupAllApps() {
		// Backup-all needs writable storage, as the menu check also requires.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			showOkAlert(android.R.drawable.ic_dialog_alert, R.string.error, R.string.sd_not_accessible);
		} else {
			// showDialog creates the dialog synchronously on first use, so progressBackupDialog is
			// set before the lines below.
			showDialog(PROGRESS_DIALOG);
			// The thread backs up the apps listed now; the dialog is reused, so its bar starts anew.
			final DataApp[] apps = mAppList.getList().toArray(new DataApp[0]);
			// The maximum is the snapshot length, so the progress messages, which count the same
			// array, end exactly at the maximum.
			progressBackupDialog.setMax(apps.length);
			progressBackupDialog.setProgress(0);

			Thread backupThread = new Thread(new Runnable() {
				public void run() {
					// ret counts the successful backups; failures are skipped, and the loop goes
					// on.
					int ret = 0;
					int appcount = apps.length;
					DataApp tmpApp;
					for (int i = 0; i < appcount; i++) {
						tmpApp = apps[i];
						if (tmpApp.backup(AppMonster.this)) {
							ret++;
						}
						// The progress is posted as i+1, so with three apps the bar reads 1, 2, 3
						// and is full after the last one.
						sendMessageToHandler(MSG_BACKUP_PROGRESS, i + 1);
					}
					// Sent once after the loop; the handler dismisses the dialog and refreshes the
					// list and the space figures.
					sendMessageToHandler(MSG_BACKUP_DONE, ret);
				}
			});
			backupThread.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Every returning activity refreshes the space figures, whatever its request code or
		// result.
		calcSpace(); // Refreshes the Space Utilization String

		if (requestCode == RQ_APP_2SD) { // record target after APP2SD converting
			new Thread(new Runnable() {
				public void run() {
					// refreshApp2SD runs on a worker thread and only on API 8 and above.
					if (Build.VERSION.SDK_INT >= 8) {
						mAppList.refreshApp2SD();
					}
				}
			}).start();

		}

	}

	/**
	 * A one-button alert whose button only closes it; it is used for storage errors in this class.
	 */
	private void showOkAlert(int icon, int title, int message) {
		new AlertDialog.Builder(this).setTitle(title).setIcon(icon).setMessage(message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
	
	private void showAboutDialog() {

		new AboutDialog(this).setAppName(getAppNameResId()).setAppIcon(getAppIconResId()).setAppVersion(R.string.version_name).setAppText(R.string.copyright_row1).setAppLink(R.string.homepage_link).hideButton().show();

	}

	// share app info
	public void sendSingleAppInfo(final DataApp app) {
		// The initial capacity is only a starting size; StringBuilder grows as the text is
		// appended.
		StringBuilder result = new StringBuilder(mAppList.getCount() * 3);
		result.append(app.fLabel);
		result.append("\n");
		result.append("Version: ");
		result.append(app.fVersionName);
		result.append(" (");
		result.append(app.fSizeText);
		result.append(")\n");
		// Every share includes the store link built by Common for this package.
		result.append(Common.getMarketLinkForApp(app.fPackageName));
		result.append("\n\n");
		result.append("\n-------------------\n");
		result.append("by AppMonster http://vendor.example");
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, app.fLabel);
		sendIntent.putExtra(Intent.EXTRA_TEXT, result.toString());
		sendIntent.setType("text/plain");
		// Wrapping the intent in a chooser lets the user pick a target app each time.
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.applist_export_chooser)));
	}

	public void sendAppList() {
		// Builds one block per app: label, version with size, and store link, each block followed
		// by a blank line.
		StringBuilder result = new StringBuilder(mAppList.getCount() * 3);

		// Export sorts by name and restores the previous order afterwards so the on-screen
		// list keeps the user's choice.
		int so = mAppList.getSortOrder();
		// The export sorts the live list by name; the sort at the end restores the previous order
		// held in so.
		mAppList.sort(AppList.SORT_BY_NAME);
		for (DataApp app : mAppList.getList()) {
			result.append(app.fLabel);
			result.append("\n");
			result.append("Version: ");
			result.append(app.fVersionName);
			result.append(" (");
			result.append(app.fSizeText);
			result.append(")\n");
			result.append(Common.getMarketLinkForApp(app.fPackageName));
			result.append("\n\n");
		}

		mAppList.sort(so);
		result.append("\n-------------------\n");
		result.append("by AppMonster http://vendor.example");
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// The subject contains the number of apps, for example "(42)" for 42 entries.
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.applist_export_subj) + " (" + mAppList.getCount() + ")");
		sendIntent.putExtra(Intent.EXTRA_TEXT, result.toString());
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.applist_export_chooser)));
	}

	public void exportAppList() {

		Writer jsonout = null;
		try {
			jsonout = new OutputStreamWriter(new FileOutputStream("PATH"));
			jsonout.write("EXPORT");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (jsonout != null) {
				try {
					jsonout.flush();
					jsonout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Subclass hook; it runs on the main thread when loading finishes and each time the options
	 * menu is prepared.
	 */
	public abstract boolean storeLoad();

	public abstract void prepareLoad();

	// Helpers posting messages to the UI thread handler

	private void sendMessageToHandler(int pWhat, Bundle pData) {
		// obtainMessage takes a message from the shared pool; the Bundle carries the package name
		// for the install and remove events.
		Message m = handler.obtainMessage(pWhat);
		m.setData(pData);
		handler.sendMessage(m);
	}

	private void sendMessageToHandler(int pWhat) {
		// Used for events that need no payload, such as ready, changed and sort.
		handler.sendEmptyMessage(pWhat);
	}

	private void sendMessageToHandler(int pWhat, int arg1) {
		Message m = handler.obtainMessage(pWhat);
		// arg1 carries an int, either the progress count or the success count.
		m.arg1 = arg1;
		handler.sendMessage(m);
	}

	private void sendMessageToHandler(int pWhat, Object pData) {
		Message m = handler.obtainMessage(pWhat);
		// obj carries the DataApp produced by the loader.
		m.obj = pData;
		handler.sendMessage(m);
	}

	/** Maps receiving handle to appropriate method **/

	public final Handler handler = new Handler() {
		// Runs on the main thread, so every change to mAppList and the adapter below happens on
		// one thread.
		@Override
		public void handleMessage(Message msg) {
			String packageName = null;
			// get additional data from message if available
			Bundle b = msg.getData();
			if (b != null) {
				packageName = b.getString(ATTR_PKG_NAME);
			}

			switch (msg.what) {
			case MSG_APP_GENERATED:
				// Adds each app as the loader produces it, so the list fills in while loading
				// runs.
				mAppList.addApp((DataApp) msg.obj);
				fAppListAdapter.notifyDataSetChanged();
				break;

			case MSG_APPLIST_READY:
				storeLoad();
				break;

			case MSG_APPLIST_CHANGED:
				fAppListAdapter.notifyDataSetChanged();
				calcSpace();
				break;

			case MSG_BACKUP_PROGRESS:
				// The dialog is null until the first backup-all run creates it.
				if (progressBackupDialog != null) {
					progressBackupDialog.setProgress(msg.arg1);
				}
				break;

			case MSG_APP_INSTALLED:
				// The entry for a newly installed package is built on the main thread from its
				// package name.
				DataApp newApp = mAppList.generateApp(packageName);
				mAppList.addApp(newApp);
				fAppListAdapter.notifyDataSetChanged();
				break;

			case MSG_APP_REMOVED:
				// Removes the entry by package name; the adapter is not refreshed in this branch.
				mAppList.remove(packageName);
				break;

			case MSG_BACKUP_DONE:
				// Not null here, because backupAllApps created the dialog before it started the
				// thread that sends this message.
				progressBackupDialog.dismiss();
				fAppListAdapter.notifyDataSetChanged();
				calcSpace();
				break;

			case MSG_SORT_APPLIST:
				int menu = R.array.menu_sort; // Sorting Menu
				// Devices below API 8 get a different array; both must list their orders in
				// AppList's numbering, because the index is passed straight to sort.
				if (Build.VERSION.SDK_INT < 8) {
					menu = R.array.menu_sort_u8; // Sorting Menu
				}

				new AlertDialog.Builder(AppMonster.this)
						.setTitle(R.string.sort_title)
						.setItems(menu, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Statistic.log("app_menu", "sort");
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppMonster.this);
								// The order is saved only when saving is enabled; onCreate reads
								// the same key back through setLastSortOrder.
								if (prefs.getBoolean("pref_save_sortorder", false)) {
									SharedPreferences.Editor e = prefs.edit();
									e.putInt("pref_sortorder", which);
									e.commit();
								}
								// which is the chosen index, used directly as the AppList sort
								// order.
								mAppList.sort(which); // set the order
							}
						}).show();
				break;
			}

		}

	};

} // End of Class
