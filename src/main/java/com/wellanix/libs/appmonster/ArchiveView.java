/*
 * Shows the app's backup archives in a list and lets the user install, inspect, delete, send, mark
 * and batch-process them. An ArchiveList fills itself on a worker thread and reports back through
 * the IArchiveListListener callbacks, which this activity turns into Handler messages so the
 * adapter and counters are updated only on the main thread. Batch install and batch delete walk
 * the list one marked archive at a time through the shared currentAppPos cursor; each install step
 * resumes from onActivityResult. A separate floating text window shows the first letter or date of
 * the top row while scrolling and hides itself after three seconds. Subclasses supply preferences,
 * the title and the prepareLoad and storeLoad hooks.
 */
package com.wellanix.libs.appmonster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellanix.lib.gf.UIUtils;
import com.wellanix.libs.appmonster.archivelist.ArchiveList;
import com.wellanix.libs.appmonster.archivelist.DataArchive;
import com.wellanix.libs.appmonster.archivelist.IArchiveListListener;
import com.wellanix.libs.appmonster.utils.Common;
import com.wellanix.libs.appmonster.utils.DirFinder;
import com.wellanix.libs.appmonster.utils.IPopupSearcher;
import com.wellanix.libs.appmonster.utils.Statistic;
import com.wellanix.libs.appmonster.utils.StorageOptions;
import com.wellanix.libs.appmonster.utils.UIParts;
import com.wellanix.libs.appmonster.viewholders.ViewHolderArchive;

import java.io.File;

/**
 * The activity is its own listener for list clicks and scrolls, for ArchiveList events and for the
 * result of the search popup.
 */
public abstract class ArchiveView extends Activity 
implements OnItemClickListener, OnScrollListener, IArchiveListListener, IPopupSearcher
{
	/**
	 * Bundle key under which PackageReceiver passes the added package name to the handler's
	 * MSG_APP_INSTALLED case.
	 */
	private static final String ATTR_PKG_NAME = "PackageName";

	/**
	 * Request code for a single install from the item dialog; onActivityResult does nothing with
	 * its result.
	 */
	private static final int ACTIVITY_APP_INSTALL = 1;

	/**
	 * Request code for batch installs; its result starts the next marked archive.
	 */
	private static final int ACTIVITY_BATCH_APP_INSTALL = 2;
	
	/**
	 * Menu item ids only; the order argument in onCreateOptionsMenu sets the display order.
	 */
	private static final int MENU_ITEM_APPLIST = Menu.FIRST;
	private static final int MENU_ITEM_MARK = Menu.FIRST + 3;
	private static final int MENU_ITEM_BATCH = Menu.FIRST + 5;
	private static final int MENU_ITEM_PREFS = Menu.FIRST + 6;
	
	/**
	 * Values for installMode that tell installNextApp how to open each marked archive; with the
	 * initial 0 it advances past a marked item but starts nothing.
	 */
	protected static final int INSTALL_FROM_MARKET = 1;
	protected static final int INSTALL_FROM_SD = 2;
	
	/**
	 * Message codes handled by the handler; they are sent from the listener callbacks and from
	 * PackageReceiver.
	 */
	private static final int MSG_DATA_CHANGED = 1;
	private static final int MSG_ARCHIVE_GENERATED = 2;
	private static final int MSG_ARCHIVE_NOT_FOUND = 3;
	private static final int MSG_APP_INSTALLED = 8;
	
	/**
	 * Static, so every instance shares one list; onCreate replaces it, and the adapter reads it on
	 * every call, so it always follows the latest one.
	 */
	protected static ArchiveList mArchiveList;
	
	public PackageReceiver packageReceiver;
	
	/**
	 * Read by the adapter when binding rows; onCreate sets it from the pref_hide_icons preference
	 * and hands the same value to the ArchiveList constructor.
	 */
	public static boolean hideIcons = false;
	
	private ArchiveListAdapter fArchiveListAdapter;

	/**
	 * Shared cursor for installNextApp and deleteNextBackup; each batch resets it to 0 before
	 * starting.
	 */
	protected int currentAppPos = 0;

	protected int installMode = 0;
	
	/**
	 * Floating position indicator added as its own window; mShowing mirrors its visibility, and
	 * lastSortOrder decides what it displays.
	 */
	private TextView mDialogText;
	private boolean mShowing;
	private WindowManager mWindowManager;
	private int lastSortOrder = 0;
	
	/**
	 * Set by DirFinderTask before the search starts and dismissed when the search finishes.
	 */
	private ProgressDialog mProgressDialog;
	
    /**
     * Created as a field while the activity is constructed on the main thread, so every message
     * below runs on the UI thread, where the adapter and views may be touched.
     */
    private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_DATA_CHANGED:
					fArchiveListAdapter.notifyDataSetChanged();
					calcSpace();
					break;
				// The new archive is inserted and the list re-sorted before redrawing, so it
				// appears in the current sort order.
				case MSG_ARCHIVE_GENERATED:
					mArchiveList.addArchive((DataArchive) msg.obj);
					mArchiveList.sort();
					fArchiveListAdapter.notifyDataSetChanged();
					calcSpace();
					break;
				// No archives were found: the empty view with the folder-search button is shown,
				// and the subclass's storeLoad hook runs.
				case MSG_ARCHIVE_NOT_FOUND:
					findViewById(R.id.empty).setVisibility(View.VISIBLE);
					storeLoad();
					break;
				case MSG_APP_INSTALLED:
					Bundle data = msg.getData();
					if (data != null)
					{
						// Only the archive's installed flag is updated here; nothing in this case
						// redraws the list or the counters.
						mArchiveList.setInstalledFlag(data.getString(ATTR_PKG_NAME));
					}
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.archive_view);
		TextView title = (TextView) findViewById(R.id.tv_bar_title);
		title.setText(getAppNameResId());
		
        // The saved sort order is restored only when pref_save_sortorder is true, which is the
        // default here; otherwise order 0 is used.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("pref_save_sortorder", true))
        {
        	lastSortOrder = prefs.getInt("pref_archive_sortorder", 0);
        }

		hideIcons = prefs.getBoolean("pref_hide_icons", false);
		// The list is built and given its listener before load() runs, so the worker thread's
		// callbacks already reach this activity.
		mArchiveList = new ArchiveList(this, hideIcons);
		mArchiveList.setLastSortOrder(lastSortOrder);

		mArchiveList.setListener(this);
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// Listens for PACKAGE_ADDED so newly installed apps get their installed flag; onDestroy
		// unregisters it.
		packageReceiver = new PackageReceiver();
		packageReceiver.registerReceiver();
		
		fArchiveListAdapter = new ArchiveListAdapter(this);
		ListView app_list_view = (ListView) findViewById(R.id.apk_list_view);
		app_list_view.setAdapter(fArchiveListAdapter);
		app_list_view.setOnScrollListener(this);
	
		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialogText = (TextView) inflate.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		// Posting defers the addView until after onCreate returns. Not focusable and not touchable
		// flags keep the overlay from taking key or touch input away from the list.
		handler.post(new Runnable() 
		{
			public void run()
			{ 
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams( 
					WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.TYPE_APPLICATION,  
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |   
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, 
					PixelFormat.TRANSLUCENT); 
				mWindowManager.addView(mDialogText, lp); 
			}
		});
        bindUI();
        
		// Item clicks and loading are enabled only when external storage is mounted, read-only
		// included; otherwise the list stays empty and ignores clicks.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				|| Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
	        app_list_view.setOnItemClickListener(this);

        	load();
		}

	}

	/**
	 * The list is cleared on the UI thread first; ArchiveList.load then runs on a new thread and
	 * reports through onArchiveGenerated, onDataChanged or onArchiveNotFound.
	 */
	private void load()
	{
		mArchiveList.clear();
		new Thread(new Runnable()
		{
			public void run()
			{
				mArchiveList.load();
			}
		}).start();
	}

	@Override
	protected void onStart()
	{
	    super.onStart();
	    Statistic.start(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	    Statistic.end(this);
	}

    protected void bindUI()
    {
        ImageView sort = (ImageView) findViewById(R.id.iv_bar_sort);
        sort.setOnClickListener(new OnClickListener()
        {
        	@Override
        	public void onClick(View v)
        	{
        		new AlertDialog.Builder(ArchiveView.this)
				.setTitle(R.string.sort_title)
				.setItems(R.array.menu_archive_sort, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Statistic.log("archive_menu", "sort");
						// The position in R.array.menu_archive_sort is the sort order; onScroll
						// shows dates for SORT_BY_DATE and no indicator for SORT_BY_STATE.
						lastSortOrder = which;
						// save in stgs
				        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ArchiveView.this);
				        if (prefs.getBoolean("pref_save_sortorder", false))
				        {
				        	Editor edit = prefs.edit();
				        	edit.putInt("pref_archive_sortorder", lastSortOrder);
				        	edit.commit();
				        }
						
						mArchiveList.sort(which);
					}
				}).show();
        	}
        });

        final TextView title = (TextView) findViewById(R.id.tv_bar_title);
        final ImageView search = (ImageView) findViewById(R.id.iv_bar_search);
        // The search icon's tag records whether a filter is active: true makes the next tap clear
        // the filter, false makes it open the search popup.
        search.setTag(Boolean.valueOf(false));
        search.setOnClickListener(new OnClickListener()
        {
        	@Override
        	public void onClick(View v)
        	{
        		if ((Boolean) search.getTag())
        		{
    				search.setImageResource(R.drawable.btn_search);
    				title.setText(getAppNameResId());
    				search.setTag(Boolean.valueOf(false));

    				// Searching for an empty string drops the filter; the title, the list and the
    				// counts are then restored here.
    				mArchiveList.search("");
    				fArchiveListAdapter.notifyDataSetChanged();
    				calcSpace();
        		}
        		else
        		{
					Statistic.log("archive_menu", "search");
					// The popup reports the entered text back through search(String), since this
					// activity is passed in as the IPopupSearcher.
					UIParts.showSearchPopup(ArchiveView.this, R.layout.search_popup, ArchiveView.this);
        		}
        	}
        });
        
        Button search_dir = (Button) findViewById(R.id.button_search);
        search_dir.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
        		// A new task is created for each click, because an AsyncTask can be executed only
        		// once.
        		DirFinderTask dft = new DirFinderTask();
        		dft.execute();
        	}
        });
    }
    
	/**
	 * Switches the icon into clear mode and shows the query as the title before filtering; unlike
	 * the clear path, no redraw or count update is made here.
	 */
	@Override
	public void search(String value)
	{
		final TextView title = (TextView) findViewById(R.id.tv_bar_title);
		final ImageView search = (ImageView) findViewById(R.id.iv_bar_search);
		
		search.setTag(Boolean.valueOf(true));
		search.setImageResource(android.R.drawable.ic_delete);
		title.setText(value);
		mArchiveList.search(value);
	}	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes the indicator window that onCreate added through the posted Runnable.
		mWindowManager.removeView(mDialogText);
		// Any exception from unregistering, such as the receiver not being registered, is ignored
		// so that destruction completes.
		try
		{
 			unregisterReceiver(packageReceiver);
		}
		catch (Exception e)
		{
		}			
	};
 
	@Override
	protected void onPause()
	{   
		super.onPause();
		// Hides the indicator while the activity is not in front; a queued mRemoveWindow may still
		// run later and is harmless, because removeWindow checks mShowing.
		removeWindow();
	}
 
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Updates the total and installed archive counters from the list.
	 */
	protected void calcSpace()
	{
		((TextView) findViewById(R.id.archive_count)).setText(String.valueOf(mArchiveList.getCount()));
		((TextView) findViewById(R.id.archive_installed_count)).setText(String.valueOf(mArchiveList.getCountInstalled()));
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		// pos indexes the list as currently sorted and filtered, the same order the adapter shows.
		final DataArchive archive = mArchiveList.get(pos);
		
		int items = R.array.archive_context_dialog_items;
		// Archives with no versions get the alternative item array.
		if (archive.fVersions <= 0)
		{
			items = R.array.archive_context_dialog_items_protected;
		}
		
		new AlertDialog.Builder(ArchiveView.this)
			.setTitle(archive.fLabel)
			.setNegativeButton(R.string.context_menu_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			})
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// With the alternative array, every choice after the first is mapped to the
					// delete case; for example, which = 1 becomes 3.
					if (archive.fVersions <= 0 && which > 0)
					{
						which = 3;
					}
					
					switch (which)
					{
						case 0:
							// When Common.weOnFree returns true, Common.showWeOnFree is called
							// instead of opening the store link.
							if (Common.weOnFree(ArchiveView.this))
							{
								Common.showWeOnFree(ArchiveView.this);
							}
							else
							{
								Statistic.log("archive_context", "install_from_market");
								Intent intent_market = new Intent(Intent.ACTION_VIEW,
										Uri.parse(Common.getMarketLinkForApp(archive.fPackageName)));
								startActivity(intent_market);
							}
						break;
						case 1:
							Statistic.log("archive_context", "install_from_sd");
							
							// getRecentFile returns null when there is no file to install; that
							// case only shows a toast.
							String filePath = archive.getRecentFile(ArchiveView.this);
							if (filePath != null)
							{
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("file://"+filePath));
								// An explicit component sends the APK straight to the system
								// package installer activity instead of letting the system choose
								// a handler.
								ComponentName c = new ComponentName("com.android.packageinstaller",
		                        		"com.android.packageinstaller.PackageInstallerActivity");
				
								intent.setComponent(c);
								startActivityForResult(intent, ACTIVITY_APP_INSTALL);
							}
							else
							{
								Toast.makeText(ArchiveView.this, R.string.install_only_from_market, Toast.LENGTH_LONG).show();
							}
							
						break;
						case 2:
							Statistic.log("archive_context", "view_backup_verions");
							Intent intent_task = new Intent();
							intent_task.setClass(ArchiveView.this, SingleArchiveView.class);
							// The path, label and package name are passed as extras whose keys are
							// prefixed with this app's package name.
							intent_task.putExtra(ArchiveView.this.getPackageName()+".PATH", StorageOptions.getPathForAppBackup(ArchiveView.this, archive));
							intent_task.putExtra(ArchiveView.this.getPackageName()+".LABEL", archive.fLabel);
							intent_task.putExtra(ArchiveView.this.getPackageName()+".PACKAGE_NAME", archive.fPackageName);
							ArchiveView.this.startActivity(intent_task);                        		
						break;
						case 3:
							Statistic.log("archive_context", "delete");
		                    new AlertDialog.Builder(ArchiveView.this)
								.setTitle(archive.fLabel)
								.setIcon(android.R.drawable.ic_dialog_alert)  
		    		            .setMessage(R.string.q_remove_archive)
		    		            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		    		            {
		    		            	public void onClick(DialogInterface dialog, int which)
		    		            	{
		    		            		// The files are deleted off the UI thread; removal from
		    		            		// the list is posted back with runOnUiThread because the
		    		            		// list backs the adapter.
		    		            		new Thread(new Runnable()
		    		            		{
		    		            			public void run()
		    		            			{
		    		            				archive.deleteBackup(ArchiveView.this);
		    		            				runOnUiThread(new Runnable() 
		    		            				{
		    		            					public void run()
		    		            					{
				    		            					mArchiveList.remove(archive);
		    		            					}
		    		            				});
		    		            			}
		    		            		}).start();
		    		            	}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which) {}
								})
								.show();
						break;
						case 4:
							Statistic.log("archive_context", "send");
							sendArchive(archive);
						break;
						default:
						break;
					}
				}
			})
			.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result code advances the batch, so cancelling the installer or the store page still
		// moves on to the next marked archive.
		switch (requestCode)
		{
			case ACTIVITY_APP_INSTALL :
			{
			
			}
			break;
			case ACTIVITY_BATCH_APP_INSTALL :
			{
				installNextApp();
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The third argument is the order, which places the items as back to the app list, mark,
		// preferences and then batch.
		menu.add(0, MENU_ITEM_MARK, 2, getResources().getText(R.string.inst_menu_mark))   
	    .setIcon(getResources().getDrawable(R.drawable.ic_menu_mark));
		menu.add(0, MENU_ITEM_BATCH, 4, getResources().getText(R.string.inst_menu_install))   
	    .setIcon(getResources().getDrawable(android.R.drawable.ic_menu_rotate));
		menu.add(0, MENU_ITEM_PREFS, 3, getResources().getText(R.string.menu_prefs))
		.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_preferences));
		menu.add(0, MENU_ITEM_APPLIST, 1, getResources().getText(R.string.inst_menu_back_to_main))
	    .setIcon(getResources().getDrawable(android.R.drawable.ic_menu_agenda));
		return true;
	}
	
	/**
	 * Scans forward from currentAppPos for the next marked archive and leaves the cursor just past
	 * it, so the next call resumes from there. Example: with marks at 1 and 4, the first call
	 * opens 1 (cursor 2), the result opens 4 (cursor 5), and the following call finds nothing,
	 * which ends the chain.
	 */
	protected void installNextApp()
	{
		int maxIdx = mArchiveList.getCount() - 1;
		if (currentAppPos <= maxIdx)
		{	
			DataArchive archive = null;
			boolean markedFound = false;
			
			while (!markedFound && currentAppPos <= maxIdx)
			{
				archive = mArchiveList.get(currentAppPos);
				markedFound = archive.fIsMarked; 
				currentAppPos++;
			}

			// If the scan reached the end without a mark, nothing is started and the batch ends.
			if (markedFound)
			{
				switch (installMode)
				{
					case INSTALL_FROM_MARKET:
						Intent intent_market = new Intent(Intent.ACTION_VIEW,
								Uri.parse(Common.getMarketLinkForApp(archive.fPackageName)));
						startActivityForResult(intent_market, ACTIVITY_BATCH_APP_INSTALL);
					break;
					case INSTALL_FROM_SD:
						// An archive without a file is skipped by calling installNextApp again
						// right away, with no activity started for it.
						if (archive.getRecentFile(this) == null)
						{
							installNextApp();
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("file://"+archive.getRecentFile(this)));
							ComponentName c = new ComponentName("com.android.packageinstaller",
	                           "com.android.packageinstaller.PackageInstallerActivity");

							intent.setComponent(c);
							startActivityForResult(intent, ACTIVITY_BATCH_APP_INSTALL);
						}
					break;
					default:
					break;
				}
			}
		}
	}	
	
	/**
	 * Deletes one marked archive at a time. break stops the scan at the first mark found; after
	 * the worker thread deletes it and the UI thread removes it, the cursor goes back to 0,
	 * because removal shifts the indices. The chain stops once the scan finds no marked archive
	 * left.
	 */
	protected void deleteNextBackup()
	{
		int maxIdx = mArchiveList.getCount() - 1;
		if (currentAppPos <= maxIdx)
		{	
			boolean markedFound = false;
			
			while (!markedFound && currentAppPos <= maxIdx)
			{
				final DataArchive archive = mArchiveList.get(currentAppPos);
				markedFound = archive.fIsMarked;
				if (markedFound)
				{
                    new Thread(new Runnable()
            		{
            			public void run()
            			{
            				archive.deleteBackup(ArchiveView.this);
            				runOnUiThread(new Runnable() 
            				{
            					public void run()
            					{
		            					mArchiveList.remove(archive);
		            					
		            					currentAppPos = 0; //going to reload list, dunno what to delete next
		    							deleteNextBackup();
            					}
            				});
            			}
            		}).start();
					break;
				}
				// Reached only for unmarked archives, because a marked one leaves the loop through
				// break.
				currentAppPos++;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_ITEM_APPLIST:
				Statistic.log("archive_menu", "apps");
				finish();
			break;
			case MENU_ITEM_MARK:
				if (Common.weOnFree(ArchiveView.this))
				{
					Common.showWeOnFree(ArchiveView.this);
				}
				else
				{
					new AlertDialog.Builder(ArchiveView.this)
						.setTitle(R.string.inst_menu_mark)
						.setItems(R.array.archive_mark_items, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The items are in the order of ArchiveList's MARK values.
								switch (which)
								{
									case 0:
										mArchiveList.setMark(ArchiveList.MARK_ALL);
									break;
									case 1:
										mArchiveList.setMark(ArchiveList.MARK_NOT_INSTALLED);
									break;
									case 2:
										mArchiveList.setMark(ArchiveList.MARK_INSTALLED);
									break;
									case 3:
										mArchiveList.setMark(ArchiveList.MARK_NONE);
									break;
									default:
									break;
								}
							}
						}).show();
				}				
			break;
			case MENU_ITEM_BATCH:
				if (Common.weOnFree(ArchiveView.this))
				{
					Common.showWeOnFree(ArchiveView.this);
				}
				else
				{
					Statistic.log("archive_menu", "batch");

					// The subclass hook runs before the marks are counted.
					prepareLoad();
					// The count is captured once so that the nested dialog titles show the number
					// of marks from the moment the menu was used.
					final int mark = mArchiveList.getCountMarked();
					if (mark == 0)
					{
		                new AlertDialog.Builder(ArchiveView.this)
				            .setTitle(R.string.inst_menu_install)
				            .setIcon(android.R.drawable.ic_dialog_alert)  
		    	            .setMessage(R.string.no_marks)
		    	            .setPositiveButton(R.string.fix_ok, new DialogInterface.OnClickListener()
		    	            {
		    	            	public void onClick(DialogInterface dialog, int which) {}
							})
							.show();
					}
					else
					{
						new AlertDialog.Builder(ArchiveView.this)
						.setTitle(getResources().getString(R.string.inst_menu_install))
						.setItems(R.array.archive_batch_dialog_items, new android.content.DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case 0:
						                    new AlertDialog.Builder(ArchiveView.this)
						                        .setTitle(getResources().getString(R.string.batch_install_title)+" "+mark)
						                        .setItems(R.array.archive_install_dialog_items, new android.content.DialogInterface.OnClickListener()
						                        {
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														switch(which)
														{
															case 0:
																Statistic.log("archive_menu_batch", "install_from_market");
																currentAppPos = 0;
																installMode = INSTALL_FROM_MARKET;
																installNextApp();
															break;
															case 1:
																Statistic.log("archive_menu_batch", "install_from_sd");
																currentAppPos = 0;
																installMode = INSTALL_FROM_SD;
																installNextApp();
															break;
														}
													}
						                        })
						                        .show();
									break;
									case 1:
										Statistic.log("archive_menu_batch", "delete");
										new AlertDialog.Builder(ArchiveView.this)
										.setTitle(getResources().getString(R.string.batch_install_title)+" "+mark)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setMessage(R.string.q_remove_selected_backups)
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												currentAppPos = 0;
												deleteNextBackup();
											}
										})
										.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which) {}
										}).show();
									break;
									default:
									break;
								}
							}
						}).show();
					}
				}
			break;
			case MENU_ITEM_PREFS:
				Statistic.log("archive_menu", "settings");
				
				prepareLoad();
				showPreferences();
			break;
		}
		// Returns false for every item, handled ones included.
		return false;
	}
	
	/**
	 * The indicator shows the first character of the top row's label, or its date string when
	 * sorted by date; nothing is shown for an empty list or for SORT_BY_STATE.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{		
		if (mArchiveList.getCount() > 0 && lastSortOrder != ArchiveList.SORT_BY_STATE)
		{
			String firstLetter = "";
			DataArchive arch = mArchiveList.get(firstVisibleItem);
			// The label must be longer than one character; a one-letter label such as "A" leaves
			// the text empty.
			if (arch != null && arch.fLabel.length() > 1)
			{
				firstLetter = String.valueOf(arch.fLabel.charAt(0));
			}
			
			if (lastSortOrder == ArchiveList.SORT_BY_DATE)
				firstLetter = mArchiveList.get(firstVisibleItem).fDateStr;
			
			if (!mShowing && firstLetter != mPrevLetter)
			{
				//Make the position indicator visible
				mDialogText.setVisibility(View.VISIBLE);
				mShowing = true;
			}
			
			mDialogText.setText(firstLetter.toUpperCase());
			
			//Call the remove view Handler
			//This handler will be called after 3 sec (3000ms)
			handler.removeCallbacks(mRemoveWindow);
			handler.postDelayed(mRemoveWindow, 3000);

			mPrevLetter = firstLetter;
		}
		
	}

	private String mPrevLetter = "";
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	
	private final class RemoveWindow implements Runnable
    {
        public void run()
        {
        	removeWindow();
        }
    }
	
	/**
	 * Only hides the indicator; the window itself stays attached until onDestroy.
	 */
	private void removeWindow()
	{
		if(mShowing)
		{
			mShowing = false;
			//Make the position indicator invisible to the user
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{}
	
	/**
	 * Every call reads the static mArchiveList, so the adapter needs no data of its own and
	 * follows whatever list is current.
	 */
	class ArchiveListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public ArchiveListAdapter(Context context)
		{
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public boolean hasStableIds()
		{
			return true;
		}

		public int getCount()
		{
			return mArchiveList.getCount();
		}

		public Object getItem(int position)
		{
			return mArchiveList.get(position);
		}

		public long getItemId(int position)
		{
			// The id is just the position, so it changes when the list is re-sorted or filtered.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			final DataArchive archive = mArchiveList.get(position);

			ViewHolderArchive holder;
			
			// A new row is inflated only when none can be recycled; its views are cached in a
			// ViewHolderArchive stored as the tag.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.list_item_archive, parent, false);
				
				holder = new ViewHolderArchive();
				holder.icon = ((ImageView) convertView.findViewById(R.id.apk_icon));
				holder.name = ((TextView) convertView.findViewById(R.id.apk_name));
				holder.date = ((TextView) convertView.findViewById(R.id.apk_date));
				holder.state = ((TextView) convertView.findViewById(R.id.apk_state));
				holder.versions = ((TextView) convertView.findViewById(R.id.version_count));
				holder.mark = ((CheckBox) convertView.findViewById(R.id.check2));
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolderArchive) convertView.getTag();
			}
			
			// A fresh listener is set on every bind because a recycled row may now show a
			// different archive; the closure captures this position's archive.
			holder.mark.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					CheckBox cb = (CheckBox) v.findViewById(R.id.check2);
					if (cb.isChecked())
					{
						// fIsMarked is what the batch operations and getCountMarked later read.
						archive.fIsMarked = true;
					}
					else if (!cb.isChecked())
					{
						archive.fIsMarked = false;
					}
				}
			});

			// The icon is set only when icons are not hidden.
			if (!hideIcons)
				holder.icon.setImageDrawable(archive.fIcon);

			holder.name.setText(archive.fLabel);
			holder.date.setText(archive.fDateStr);
			holder.versions.setText(String.valueOf(archive.fVersions));

			if (archive.fIsInstalled)
			{
				holder.state.setText(R.string.installed_app);
			}
			else
			{
				holder.state.setText("");
			}
	
			// setChecked does not fire the OnClickListener, so restoring the state here does not
			// change fIsMarked.
			holder.mark.setChecked(archive.fIsMarked);
			
			return convertView;
		}
	}

	protected abstract void showPreferences();

	public abstract void prepareLoad();

	public abstract boolean storeLoad();
	
	protected abstract int getAppNameResId();

	/** will called from packageReceiver */
	private void sendMessageToHandler(int what, Bundle _data)
	{
		// The Bundle travels in the message's data and is read back with getData in the
		// MSG_APP_INSTALLED case.
		Message msg = handler.obtainMessage(what);
		msg.setData(_data);
		handler.sendMessage(msg);
	}

	/** will called from listeners */
	private void sendMessageToHandler(int what)
	{
		// An empty message is enough for codes that carry no payload, such as MSG_DATA_CHANGED and
		// MSG_ARCHIVE_NOT_FOUND.
		handler.sendEmptyMessage(what);
	}
	
	/** will called from listeners */
	private void sendMessageToHandler(int what, Object _obj)
	{
		// The DataArchive rides in msg.obj and is cast back in the MSG_ARCHIVE_GENERATED case.
		Message msg = handler.obtainMessage(what);
		msg.obj = _obj;
		handler.sendMessage(msg);
	}
	
	class PackageReceiver extends BroadcastReceiver
	{
		void registerReceiver()
		{
			IntentFilter packageFilter = new IntentFilter();
			packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
			// PACKAGE_ADDED broadcasts carry a package: URI, so the filter must name that scheme
			// to match them.
			packageFilter.addDataScheme("package");
			
			ArchiveView.this.registerReceiver(this, packageFilter);
		}
		 
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// For a package: URI, the scheme-specific part is the package name.
			final String packageName = intent.getData().getEncodedSchemeSpecificPart();
			updatePackageList(action, packageName);
		}
		
		private void updatePackageList(final String actionStr, final String pkgName)
		{
			//package added
			if ("android.intent.action.PACKAGE_ADDED".equalsIgnoreCase(actionStr))
			{
				Bundle data = new Bundle();
				data.putString(ATTR_PKG_NAME, pkgName);
				sendMessageToHandler(MSG_APP_INSTALLED, data);
			}
		}
	}

	class DirFinderTask extends AsyncTask<Object, Void, File>
	{
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// The dialog is indeterminate and cancelable; cancelling only closes it while the
			// search keeps running, and onPostExecute still follows.
			mProgressDialog = ProgressDialog.show(ArchiveView.this,
					"", getResources().getText(R.string.backupfolder_searching), true, true, new OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
				}
			});

		}
		
		@Override
		protected File doInBackground(Object... params)
		{
			DirFinder finder = new DirFinder("appmonster2", "backup");
			// Searches from the external storage root; a null result is treated as not found.
			File storageDir = finder.find(Environment.getExternalStorageDirectory());
			return storageDir;
		}
		
	    @Override
	    protected void onPostExecute(File result)
	    {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			
			if (result != null)
			{
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ArchiveView.this);
		        Editor edit = prefs.edit();

				// The found folder becomes the backup path before the user is asked whether to
				// load from it.
				StorageOptions.setBackupPath(ArchiveView.this, result.getAbsolutePath());
				edit.commit();

                new AlertDialog.Builder(ArchiveView.this)
                .setTitle(R.string.backupfolder)
                .setIcon(android.R.drawable.ic_dialog_alert)  
                .setMessage(R.string.backupfolder_found_try_to_load)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                	public void onClick(DialogInterface dialog, int which)
                	{
	            		// The empty view is hidden and the list cleared and reloaded from the new
	            		// path.
	            		findViewById(R.id.empty).setVisibility(View.GONE);
	                	load();
                	}
				})
				.show();
			}
			else
			{ 
				UIUtils.showOkAlert(ArchiveView.this, android.R.drawable.ic_dialog_alert,
						R.string.backupfolder, R.string.backupfolder_not_found);
			}
	    };
	}

	@Override
	public void onReady()
	{
		// Acts only while the scroll indicator is showing, and runs on the UI thread; a
		// BadTokenException from Common.showCut is ignored.
		if (mShowing)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (Common.weOnFree(ArchiveView.this))
					{
						try
						{
							Common.showCut(ArchiveView.this);
						}
						catch (BadTokenException e)
						{
						}
					}
				}
			});
		}
	}	

    @Override
    public void onDataChanged()
    {
		// These listener methods may be called from the loading thread, so they only post to the
		// handler and never touch views.
		sendMessageToHandler(MSG_DATA_CHANGED);
    }

    @Override
    public void onArchiveGenerated(DataArchive archive)
    {
		sendMessageToHandler(MSG_ARCHIVE_GENERATED, archive);    	
    }

	private void sendArchive(DataArchive archive)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		//mail subject
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, archive.fLabel);
		//mail text
		sendIntent.putExtra(Intent.EXTRA_TEXT, archive.fLabel);
		// The archive's recent file is attached as a file: URI with the APK MIME type, and the
		// label serves as both the subject and the text.
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + archive.getRecentFile(this)));
		sendIntent.setType("application/vnd.android.package-archive");
		startActivity(Intent.createChooser(sendIntent, "Title:"));
	}

    @Override
    public void onArchiveNotFound()
    {
    	sendMessageToHandler(MSG_ARCHIVE_NOT_FOUND);
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {  
        // Only the first press of Back finishes the activity; key repeats and other keys go to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
        	finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
	}
}
