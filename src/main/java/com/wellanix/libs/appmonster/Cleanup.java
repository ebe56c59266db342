/*
 * Activity that, after the user confirms, prunes old versions in each app folder of the backup
 * location and then reports completion. The work runs on a plain background thread while a
 * non-cancelable progress dialog blocks the screen. The thread posts back to the UI thread to
 * dismiss it and show the result, and the result dialog's OK closes the activity.
 */
package com.wellanix.libs.appmonster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.wellanix.libs.appmonster.utils.FileUtils;
import com.wellanix.libs.appmonster.utils.Statistic;
import com.wellanix.libs.appmonster.utils.StorageOptions;

import java.io.File;
import java.io.FileFilter;

public class Cleanup extends Activity {

	private ProgressDialog loadAppsDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);

		new AlertDialog.Builder(this)
			.setTitle(R.string.cleanup_att_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.cleanup_att_message)
			.setPositiveButton(R.string.fix_ok, new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int which) {
								   cleanup();
							   }
						   }
			)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener	() {
							   // Cancel only closes the prompt; the activity stays open on its
							   // main layout.
							   public void onClick(DialogInterface dialog, int which) { /* nothing */
							   }
						   }
			)
			.show();

	}

	private void cleanup() {
		showProgressDialog();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string, so a value that is not a whole number throws here,
		// before any thread starts.
		final int maxVer = Integer.valueOf(prefs.getString("pref_max_versions", "0"));

		new Thread(new Runnable() {
			@Override
			public void run() {
				File backupDir = new File(StorageOptions.getBackupPath(Cleanup.this));
				// Lists only directories. listFiles returns null if the path is missing or
				// unreadable, and the null check below then skips the loop.
				File[] appDirs = backupDir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.isDirectory();
					}
				});

				if(appDirs != null) {
					for(File appDir : appDirs) {
						// Each app folder's rev subfolder is passed with the same version limit.
						FileUtils.cleanUpVersions(appDir.getPath() + File.separator + "rev", maxVer);
					}
				}

				// Dialogs must be touched on the UI thread, hence the hop back.
				runOnUiThread(new Runnable() {
					public void run() {
						loadAppsDialog.dismiss();
						new AlertDialog.Builder(Cleanup.this)
							.setTitle(R.string.cleanup_rdy_title)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(R.string.cleanup_rdy_message)
							.setPositiveButton(R.string.fix_ok, new DialogInterface.OnClickListener() {
											   public void onClick(DialogInterface dialog, int which) {
												   finish();
											   }
										   }
							)
							.show();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the end call in onStop.
		Statistic.start(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Statistic.end(this);
	}

	private void showProgressDialog() {
		loadAppsDialog = ProgressDialog.show(this, "", getResources().getText(R.string.cleanup_progress), true, false);
	}

}
