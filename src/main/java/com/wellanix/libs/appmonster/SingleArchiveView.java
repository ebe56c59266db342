/*
 * Lists the stored versions of one app, held as .apk files in a "rev" folder under a path given by
 * intent extras, and lets the user install, delete, keep-mark or send each one. onCreate reads the
 * path, label and package name, shows the folder's icon.png and looks up the installed version
 * code. It then starts a thread that parses every file in "rev" into a DataVersion, sorts them by
 * version code with the newest first, and posts a UI step that sets ready and dismisses the
 * progress dialog. The adapter reports nothing until ready, then marks rows whose name holds ".r."
 * and the row matching the installed version code.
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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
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

import com.wellanix.libs.appmonster.objects.DataVersion;
import com.wellanix.libs.appmonster.utils.FileUtils;
import com.wellanix.libs.appmonster.utils.Statistic;
import com.wellanix.libs.appmonster.viewholders.ViewHolderVersion;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class SingleArchiveView extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Static, so it is shared by every instance; each onCreate that gets valid extras replaces it
	 * with a new list.
	 */
	protected static ArrayList<DataVersion> fVersionList;
	private VersionListAdapter fVersionListAdapter;
	private String fPath;
	/**
	 * Installed version code of the package, or -1 when it is not installed.
	 */
	private int mInstalledVersionCode;
	/**
	 * Set only on the UI thread by the loader's posted runnable. Until then the adapter reports no
	 * rows.
	 */
	private boolean ready = false;
	private String mAppLabel; 
	private ProgressDialog loadsDialog;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.single_archive_view);

		// Extra keys are this app's package name plus a suffix, for example "<package>.PATH".
		fPath = getIntent().getExtras().getString(getPackageName() + ".PATH");
		mAppLabel = getIntent().getExtras().getString(getPackageName()+ ".LABEL");  
		String packageName = getIntent().getExtras().getString(getPackageName()+ ".PACKAGE_NAME");

		// All three extras are required. Without any of them the screen shows only its layout and
		// no loader runs.
		if (fPath!=null && mAppLabel!=null && packageName!=null){
			PackageManager packManager = getPackageManager();


			// Set icon
			Drawable icon = Drawable.createFromPath(fPath+"/icon.png");
			icon = new ScaleDrawable(icon, 0, 40, 40).getDrawable();

			// When icon.png is missing or unreadable, the layout's default image stays.
			if (icon != null) {
				ImageView iconV = (ImageView) findViewById(R.id.archive_icon);
				iconV.setImageDrawable(icon);
			}

			PackageInfo packageInfo;
			try {
				// Looks up the installed package to mark the matching archive row.
				// NameNotFoundException means it is not installed.
				packageInfo = packManager.getPackageInfo(packageName, 0);
				mInstalledVersionCode = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {

				mInstalledVersionCode = -1;
			}


			TextView nameText = (TextView) findViewById(R.id.archive_name);
			nameText.setText(mAppLabel);

			fVersionList = new ArrayList<DataVersion>();
			fVersionListAdapter = new VersionListAdapter(this);
			ListView version_list_view = (ListView) findViewById(R.id.version_list_view);
			version_list_view.setAdapter(fVersionListAdapter);
			version_list_view.setOnItemClickListener(this);

			// Not cancelable; it is dismissed when the loader thread finishes or the screen goes.
			loadsDialog = ProgressDialog.show(this, "", getResources()
					.getText(R.string.load_archives), true, false);

			// Reads and parses the archives off the UI thread. Results reach the list only through
			// the posted runnable below.
			new Thread(new Runnable() {

				public void run() {					    	                			    	
					// One Date and one formatter are reused for every file by resetting the time.
					Date lastModDate = new Date();
					DateFormat dateformater = DateFormat.getDateInstance();

					// Archives are expected at "<path>/rev/". A missing folder gives null and an
					// empty list.
					File path = new File(fPath + File.separator + "rev");
					DataVersion version;
					File files[] = path.listFiles(); 
					PackageInfo pi;
					if (files!=null){
						for (int i=0;i<files.length;i++) {
							version = new DataVersion();
							version.fSizeText = FileUtils.formatSize(files[i].length());
							lastModDate.setTime(files[i].lastModified());
							version.fLastModDateStr = dateformater.format(lastModDate);
							version.fPath = files[i].getPath();
							version.fAppLabel = mAppLabel;
							// A file is keep-marked when its name contains ".r.", for example
							// "app.r.apk".
							version.fKeepMark = files[i].getName().contains(".r.");

							try {
								// A file that is not a readable package gives null, which throws
								// on the next line and is skipped without being added.
								pi = packManager.getPackageArchiveInfo(files[i].getPath(), 0);
								version.fName = pi.versionName;
								version.fCode = pi.versionCode;
								fVersionList.add(version);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						// Sorts newest first by comparing the second code to the first: codes 3,
						// 7, 5 become 7, 5, 3.
						Collections.sort(fVersionList, new Comparator<DataVersion>(){
							public int compare(DataVersion object1, DataVersion object2) {

								return object2.fCode.compareTo(object1.fCode);
							}
						})  ;	



					}
					// Sets ready, refreshes the list and dismisses the dialog on the main thread
					// once parsing is done.
					runOnUiThread(new Runnable() {
						public void run() {
							ready = true;
							fVersionListAdapter.notifyDataSetChanged();
							loadsDialog.dismiss();
						}
					});


				}
			}).start();
		} 

	}

	@Override
	protected void onStart(){
		super.onStart();

		Statistic.start(this);
	}


	public void onStop(){
		super.onStop();

		Statistic.end(this); 
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// A loader still running dismisses it again later, which then does nothing.
		if (loadsDialog != null) loadsDialog.dismiss();
	}



	/**
	 * Adapter over the static fVersionList, gated by ready.
	 */
	class VersionListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public VersionListAdapter(Context context) {

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (!ready) return null;
			ViewHolderVersion holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_version, parent,
						false);
				holder = new ViewHolderVersion();
				holder.name = (TextView) convertView.findViewById(R.id.version_name);
				holder.code = (TextView) convertView.findViewById(R.id.version_code);
				holder.date = (TextView) convertView.findViewById(R.id.version_date);
				holder.size = (TextView) convertView.findViewById(R.id.version_size);
				holder.keepMark = (TextView) convertView
						.findViewById(R.id.version_keepmark);
				holder.installedMark = (TextView) convertView
						.findViewById(R.id.version_installed);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolderVersion) convertView.getTag();
			}


			// Position matches fVersionList order, which is the sorted order.
			DataVersion version = fVersionList.get(position); 

			holder.name.setText(getResources().getString(R.string.s_version_name) + " "
					+ version.fName);
			holder.code.setText(getResources().getString(R.string.s_version_code) + " "
					+ version.fCode.toString());

			holder.date.setText(version.fLastModDateStr);
			holder.size.setText(version.fSizeText);

			if (version.fKeepMark) {
				holder.keepMark.setText(R.string.version_keepmark);
			} else {
				holder.keepMark.setText("");
			}

			// Compares the row's code with the installed code, which is -1 when nothing is
			// installed.
			if (mInstalledVersionCode == version.fCode.intValue()) {
				holder.installedMark.setText(R.string.installed_app);
			} else {
				holder.installedMark.setText("");
			}

			return convertView;
		}

		@Override
		public int getCount() {
			if (!ready) return 0;
			return fVersionList.size();
		}

		@Override
		public Object getItem(int position) {
			if (!ready) return null;
			return fVersionList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes fVersionList directly, the same list the adapter shows.
		final DataVersion version = fVersionList.get(position);

		if (version != null)
			new AlertDialog.Builder(SingleArchiveView.this).setTitle(version.fName)
			.setNegativeButton(R.string.context_menu_cancel,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
				}
			})
			.setItems(R.array.s_context_dialog_items,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// Position 0 installs, 1 deletes after confirmation, 2 toggles the keep mark
					// and 3 sends the file.
					switch (which) {
					case 0:
						Statistic.log("version_context","install");
						Intent intent = new Intent(
								"android.intent.action.VIEW",
								Uri.parse("file://"
										+ version.fPath));

						ComponentName c = new ComponentName(
								"com.android.packageinstaller",
								"com.android.packageinstaller.PackageInstallerActivity");
						intent.setComponent(c);

						startActivity(intent);
						break;

					case 1:
						Statistic.log("version_context","delete");
						// show yes no dialog 'Do You
						// Really wanna delete'
						new AlertDialog.Builder(
								SingleArchiveView.this)
								.setIcon(android.R.drawable.ic_dialog_alert)   
								.setMessage(
										R.string.really_remove)
										.setPositiveButton(
												android.R.string.yes,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

														File verFile = new File(version.fPath);
														// The row is removed only when the file is actually
														// deleted. A failed delete leaves the list as is.
														if (verFile
																.delete()) {
															fVersionList
															.remove(version);
															fVersionListAdapter
															.notifyDataSetChanged();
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

					case 2:
						Statistic.log("version_context","freeze");
						// Flips the keep flag after the freeze or unFreeze call, so the refreshed
						// row shows the new mark.
						if (version.fKeepMark) {
							version.unFreeze();
							version.fKeepMark = false;
						} else {
							version.freeze();
							version.fKeepMark = true;
						}
						fVersionListAdapter
						.notifyDataSetChanged();
						break;

					case 3:  Statistic.log("version_context","send");
					sendArchive(version);
					break;

					}

				}

			}).show();



	}

	private void sendArchive(DataVersion version) {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,  version.fAppLabel+" "+version.fName);
		sendIntent.putExtra(Intent.EXTRA_TEXT, version.fAppLabel+" "+version.fName);
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + version.fPath));
		sendIntent.setType("application/vnd.android.package-archive");

		startActivity(Intent.createChooser(sendIntent, version.fAppLabel));
	}
	private static final int	MENU_ITEM_BACK_TO_MAIN	= 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_ITEM_BACK_TO_MAIN, 3,
				getResources().getText(R.string.versions_menu_back))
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

		// Returns false even after finishing on the back item.
		return false;
	} 
}
