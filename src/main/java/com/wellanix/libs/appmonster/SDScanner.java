/*
 * Lists the .apk files on external storage, each with its file name, path and icon, and lets the
 * user install or delete one. onCreate calls scanForApk, which shows a progress dialog and starts
 * a worker thread on this activity's run(). run() builds a FileFinder, whose constructor walks the
 * storage tree, parses each archive and fills fApkList, and then posts UI work that attaches a
 * sorted adapter. The static ready flag keeps the adapter empty until that post runs. The volatile
 * abort flag, set from onStop or from cancelling the dialog, stops the parsing loop early.
 */
package com.wellanix.libs.appmonster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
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
import android.widget.TextView;

import com.wellanix.libs.appmonster.objects.DataApk;
import com.wellanix.libs.appmonster.utils.Statistic;
import com.wellanix.libs.appmonster.utils.StorageOptions;
import com.wellanix.libs.appmonster.viewholders.ViewHolderApk;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SDScanner extends Activity implements AdapterView.OnItemClickListener, Runnable {

	/**
	 * Filled on the worker thread and read on the UI thread. The adapter only reads it once ready
	 * is set, and ready is set in the posted UI runnable after filling has finished.
	 */
	protected ArrayList<DataApk> fApkList;
	private ApkListAdapter fApkListAdapter;


	private ProgressDialog loadAppsDialog;
	/**
	 * Gates the adapter. While it is false, getCount returns 0, getView returns null, and sort and
	 * calcSpace do nothing.
	 */
	public static boolean ready = false;
	/**
	 * Volatile because the UI thread writes it (onStop, dialog cancel) while the worker thread
	 * polls it in the FileFinder loop.
	 */
	volatile boolean  abort = false;
	/**
	 * Read from preferences in onCreate. When true, FileFinder skips icon loading and getView
	 * leaves the icon view untouched.
	 */
	public static boolean hideIcons = false;
	private static final int	MENU_ITEM_BACK_TO_MAIN	= 1;

	private static File root;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.apkinstaller);
		//hide icons ?
		hideIcons = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_hide_icons", false);

		// The 100 is only a starting capacity. The list grows past it as needed.
		fApkList = new ArrayList<DataApk>(100);
		scanForApk();
	}



	private void scanForApk(){
		ListView app_list_view = (ListView) findViewById(R.id.apk_list_view);

		// Nothing is scanned unless storage is mounted, read-write or read-only. Otherwise the
		// empty view stays visible and list taps have no listener.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED_READ_ONLY)){
			findViewById(R.id.empty).setVisibility(View.GONE);
			app_list_view.setOnItemClickListener(this);
			showProgressDialog();
			// Both flags are reset before the thread starts; ready is static, so an earlier screen
			// may have left it true.
			ready = false;
			abort = false;
			// The thread runs this activity's run(), which does the whole scan.
			new Thread(this).start();
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// ready is static, so it is cleared here to keep a later instance from starting in the
		// ready state.
		ready = false;

	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}


	@Override
	protected void onStop(){
		super.onStop();
		Statistic.end(this);
		// Makes the worker stop at its next abort check. run() still posts its UI step, so
		// whatever was found so far gets shown.
		setAbort();
	}


	@Override
	protected void onStart(){
		super.onStart();
		Statistic.start(this);
	}

	public void setAbort() {
		abort = true;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}


	protected void calcSpace() {

		// Shows the count only after loading. For example, with 12 entries the text becomes the
		// apk_count string, then a space, then "12".
		if (ready){
			TextView appCount = (TextView) findViewById(R.id.apk_count);

			appCount.setText( getResources().getText(R.string.apk_count) + " "
					+ String.valueOf(fApkList.size()));
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes fApkList directly, which matches the adapter's order because sort reorders
		// that same list.
		final DataApk app = fApkList.get(pos);

		if (app != null) {
			new AlertDialog.Builder(this).setTitle(app.fName)
					.setNegativeButton(R.string.context_menu_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setItems(R.array.installer_context_dialog_items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Position 0 opens the platform package installer on the file,
									// and position 1 asks for confirmation before deleting it.
									switch (which) {
									case 0:

										Intent intent = new Intent(
												"android.intent.action.VIEW",
												Uri.parse("file://" + app.fPath));
										ComponentName c = new ComponentName(
												"com.android.packageinstaller",
												"com.android.packageinstaller.PackageInstallerActivity");
										intent.setComponent(c);

										startActivity(intent);
										break;

									case 1:
										// show yes no dialog 'Do You Really
										// wanna delete'
										new AlertDialog.Builder(SDScanner.this)
												.setTitle(app.fName)
												.setIcon(
														android.R.drawable.ic_dialog_alert)
												.setMessage(R.string.really_remove)
												.setPositiveButton(
														android.R.string.yes,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																try {
																	// The entry leaves the list only when delete()
																	// returns true, so a failed delete keeps the row.
																	// Any exception is swallowed.
																	if (new File(
																			app.fPath)
																			.delete()) {
																		fApkList.remove(app);

																		fApkListAdapter
																				.notifyDataSetChanged();
																		// Refreshes the count shown at the top after a
																		// removal.
																		calcSpace();
																	}
																} catch (Exception e) {
																	// on error
																	// pass
																}
															}
														})
												.setNegativeButton(
														android.R.string.no,

														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
															}
														}).show();

										break;
									}
								}
							}).show();

		}

	}

	/**
	 * Adapter over the outer fApkList. It reports no rows until ready is true.
	 */
	class ApkListAdapter extends BaseAdapter {
		private Comparator<DataApk> fNameComp;

		private LayoutInflater mInflater;

		public ApkListAdapter(Context context) {

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Sorts fApkList in place by name, ignoring case. Any exception from the sort is ignored,
		 * leaving the list in whatever order it reached.
		 */
		public void sort(){
		if (ready){
			try{Collections.sort(fApkList, getNameComp());}catch(Exception e){}}
		}

		/**
		 * The comparator is created on first use and then reused.
		 */
		private Comparator<DataApk> getNameComp() {
			if (fNameComp == null) {
				fNameComp = new Comparator<DataApk>() {


					public int compare(DataApk object1, DataApk object2) {
						// Compares lower-cased names, so "b.apk" and "A.apk" sort as "a.apk" then
						// "b.apk".
						return (object1.fName.toString().toLowerCase()
								.compareTo(object2.fName.toString()
										.toLowerCase()));
					}
				};
			}
			return fNameComp;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Not reached in practice before loading, since getCount returns 0 until then.
			if (!ready){ return null;} 
			ViewHolderApk holder;

			// Inflates a row once and caches its child views in a ViewHolderApk tag. Recycled rows
			// reuse that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_apk, parent,
						false);

				holder = new ViewHolderApk();

				holder.icon = (ImageView) convertView
						.findViewById(R.id.apk_icon);
				holder.name = (TextView) convertView
						.findViewById(R.id.apk_name);
				holder.path = (TextView) convertView
						.findViewById(R.id.apk_path);
				convertView.setTag(holder);

			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolderApk) convertView.getTag();
			}

			DataApk apk = fApkList.get(position);

			if (!hideIcons){
				holder.icon.setImageDrawable(apk.fIcon);
			}
				holder.name.setText(apk.fName);
				holder.path.setText(apk.fPath);
			return convertView;

		}

		@Override
		public int getCount() {
			// Returns 0 until loading ends, which keeps the ListView from reading a list that is
			// still being filled.
			if (!ready){return 0;} return fApkList.size();
		}

		@Override
		public Object getItem(int position) {
			if (!ready){ return null;}
			else 
				if (fApkList.get(position) != null) return fApkList.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {

			// Row position doubles as the id.
			return position;
		}

	}

	/**
	 * Runs on the worker thread started by scanForApk.
	 */
	public void run(){
		if (fApkList!=null){
			// Cleared first so a repeated scan does not add duplicates.
			fApkList.clear();
		}
		// The FileFinder constructor does all the work synchronously: it walks the tree and
		// appends parsed entries to fApkList.
		new FileFinder(Environment.getExternalStorageDirectory().getAbsolutePath(), getPackageManager(), this);

		// Views must be touched on the main thread, so the adapter setup is posted there. This
		// runs whether the loop finished or was aborted.
		runOnUiThread(new Runnable() {
			public void run() {
				// Set before the adapter is attached, so getCount reports the real size from its
				// first call.
				ready = true;
				loadAppsDialog.dismiss();
				fApkListAdapter = new ApkListAdapter(SDScanner.this);
				ListView app_list_view = (ListView) findViewById(R.id.apk_list_view);
				app_list_view.setAdapter(fApkListAdapter);
				fApkListAdapter.sort();
				fApkListAdapter.notifyDataSetChanged();
				calcSpace();
			}
		});



	}

	/**
	 * Scans in two phases: treeWalk first collects matching files into fFileList, and then the
	 * constructor parses each one into a DataApk.
	 */
	class FileFinder {
		private ArrayList<File> fFileList;

		public FileFinder(String dir,PackageManager packManager, Context context) {

			// The walk starts at the directory passed in, which run() sets to the external storage
			// root.
			root = new File(dir);
			fFileList = new ArrayList<File>(100);

			// Must be set before treeWalk, because the filter compares directories against it to
			// skip the backup folder.
			mBackupPathDir = new File(StorageOptions.getBackupPath(context));
			treeWalk(root);

			
			DataApk apk;
			PackageInfo pi;
			File currentFile;
			int count = fFileList.size();
			
			// The abort check in the loop condition lets a cancel stop the walk-then-parse work
			// between files.
			for (int i=0;i<count && !abort;i++){
				currentFile = fFileList.get(i);
				apk = new DataApk();
				apk.fName = currentFile.getName();
				apk.fPath = currentFile.getPath();

				try {					

					
					// If the file is not a readable package this yields null, the next line
					// throws, and the outer catch drops the entry.
					pi = packManager.getPackageArchiveInfo(apk.fPath, 0);
					// Pointing both source dirs at the archive lets the PackageManager load
					// resources from the file rather than from an installed app.
					pi.applicationInfo.sourceDir = apk.fPath;
					pi.applicationInfo.publicSourceDir = apk.fPath;
                    if (!hideIcons)
                    try {
                    	
                    	// Tries three icon sources in turn: the archive's resources, then
                    	// getApplicationIcon, then loadIcon. If all fail, fIcon is left as it was
                    	// and the entry is still added.
                    	Resources res = packManager.getResourcesForApplication(pi.applicationInfo);
                    	apk.fIcon = res.getDrawable(pi.applicationInfo.icon);
                    	apk.fIcon = new ScaleDrawable(apk.fIcon, 0, 40, 40).getDrawable();
                    	
                    } catch (Exception ne) {
                    	try {
                    		apk.fIcon = packManager.getApplicationIcon(pi.applicationInfo);
                    	} catch (Exception ee) {
                    		try {
                    			apk.fIcon = pi.applicationInfo.loadIcon(packManager);	
                    		} catch(Exception e){
                    			ne.printStackTrace();
                    		}
                    		ne.printStackTrace();

                    	}
                    }
				} catch (Exception e) {
					apk = null;
					e.printStackTrace();

				}
				// Checked again after the slow parse, so an entry parsed while aborting is not
				// added.
				if (abort) break;
				if (apk!=null)
				fApkList.add(apk);

			}

		}


		private File mBackupPathDir;

		/**
		 * Accepts directories unless they are the backup folder (compared by canonical path) or
		 * have ".trash" anywhere in the lower-cased path. Accepts files whose name ends in ".apk",
		 * case-sensitively, so "App.APK" is skipped. A directory whose canonical path throws is
		 * rejected.
		 */
		private FileFilter filter = new FileFilter(){

			public boolean accept(File file){

				if (file.isDirectory()){
					try {
						if ((!file.getCanonicalPath().equals(mBackupPathDir.getCanonicalPath())) && (!file.getPath().toLowerCase().contains(".trash"))) return true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {

					if (file.getName().endsWith(".apk")) return true;
				}

				return false;

			}


		};

		/**
		 * Rekursive Methode um alle in root übergebenen Verzeichnisse 
		 * 
		 *  
		 */
		public final void treeWalk(File root) {

			// Depth-first walk. listFiles returns null for an unreadable directory, which is then
			// skipped. Recursion depth follows folder nesting.
			File[] files = root.listFiles(filter);
			if (files != null){
				int fileCount = files.length;
				File currentFile;
				if (files != null && fileCount >= 1){

					for (int i = 0; i < fileCount; i++){
						currentFile = files[i];
						if (currentFile.isDirectory()){
							treeWalk(currentFile);
						} else {
							fFileList.add(currentFile);
						}
					}
				}
			}
		}
	}

	private void showProgressDialog() {
		// Indeterminate and cancelable. Cancelling sets abort, so the worker stops early and posts
		// its partial list.
		loadAppsDialog = ProgressDialog.show(this, "", getResources()
				.getText(R.string.load_apks), true, true,
				new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						abort = true;
					}
				});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_ITEM_BACK_TO_MAIN, 3,
				getResources().getText(R.string.inst_menu_back_to_main))
				.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_revert));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case MENU_ITEM_BACK_TO_MAIN:
			this.finish();
			break;

		}

		// Returns false even when the back item was handled.
		return false;
	}



}
