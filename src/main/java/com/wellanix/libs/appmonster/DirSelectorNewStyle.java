/*
 * Activity for picking the backup folder by browsing. It lists the visible subfolders of a current
 * directory: tapping one descends, Back climbs to the parent, and Set saves the current path after
 * a confirmation and closes. Search runs a background task from the external storage root and, if
 * it finds a folder, jumps the browser there. load is the single place that changes the current
 * directory; it refills the shared mDirs list that the adapter reads, and each caller then
 * notifies the adapter so the list redraws.
 */
package com.wellanix.libs.appmonster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.wellanix.lib.gf.UIUtils;
import com.wellanix.libs.appmonster.utils.DirFinder;
import com.wellanix.libs.appmonster.utils.Statistic;
import com.wellanix.libs.appmonster.utils.StorageOptions;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DirSelectorNewStyle extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Reads mDirs directly rather than holding its own copy.
     */
    private DirListAdapter fDirListAdapter;
    /**
     * Created once in onCreate and afterwards only cleared and refilled, so the adapter's
     * reference stays valid.
     */
    private List<File> mDirs;
    private File mCurrentDir;
    /**
     * Cached absolute form of mCurrentDir, used for the title, the confirm message and the saved
     * path.
     */
    private String mCurrentDirPath;
    private ProgressDialog mProgressDialog;

    /**
     * Lets inner listeners and the task refer to the activity as a Context.
     */
    private Context me = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dir_selector);

        // Must exist before load, which clears it.
        mDirs = new ArrayList<File>();
        // Created but not run, so onPause always has a non-null task to cancel.
        mDirFinderTask = new DirFinderTask();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(me);
        // Starts at the saved backup path, or at the external storage root when none is saved.
        // load sets the title view, so it needs setContentView done first.
        load(new File(prefs.getString("pref_backup_path", Environment.getExternalStorageDirectory().getAbsolutePath())));

        fDirListAdapter = new DirListAdapter(this);
        ListView dirlist_view = (ListView) findViewById(R.id.dir_list_view);
        dirlist_view.setAdapter(fDirListAdapter);
        dirlist_view.setOnItemClickListener(this);

        Button btnBack = (Button) findViewById(R.id.button_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the filesystem root getParentFile is null and the click does nothing.
                if (mCurrentDir.getParentFile() != null) {
                    load(mCurrentDir.getParentFile());
                    fDirListAdapter.notifyDataSetChanged();
                }
            }
        });
        Button btnSet = (Button) findViewById(R.id.button_set);
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = getResources().getString(R.string.dir_select_message) +  mCurrentDirPath;
                new AlertDialog.Builder(me)
                    .setTitle(R.string.dir_select_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           	/* User clicked OK so do some stuff */
                            StorageOptions.setBackupPath(me, mCurrentDirPath);
                            finish();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                /* User clicked Cancel */
                        }
                    }).show();

            }
        });

        Button btnCancel = (Button) findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button btnSearch = (Button) findViewById(R.id.button_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh task for each click, since an AsyncTask instance can be executed only
                // once.
                mDirFinderTask = new DirFinderTask();
                mDirFinderTask.execute();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling a task that never started only marks it cancelled; a running search is
        // interrupted.
        mDirFinderTask.cancel(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Statistic.start(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Statistic.end(this);
    }

    /**
     * Rows are the current subfolders, one per entry in mDirs.
     */
    private class DirListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        @Override
        public int getCount() {
            return mDirs == null ? 0 : mDirs.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the File; click handling indexes mDirs
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public DirListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (mDirs != null) {
                File dir = mDirs.get(position);
                // Recycled rows are reused as they are, and only their title and colour are reset.
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.list_item_dir, parent, false);
                    ((TextView) view.findViewById(R.id.dir_title)).setText(dir.getName());
                } else {
                    view = convertView;
                    ((TextView) view.findViewById(R.id.dir_title)).setText(dir.getName());
                }
                // Unwritable folders are shown in red and writable ones in white. Both branches
                // set the colour because rows are recycled.
                if (!dir.canWrite()) {
                    ((TextView) view.findViewById(R.id.dir_title)).setTextColor(Color.RED);
                } else {
                    ((TextView) view.findViewById(R.id.dir_title)).setTextColor(Color.WHITE);
                }
            }
            return view;
        }

    }

    /**
     * Makes dir current and lists its visible subfolders, sorted case-insensitively. If listing
     * fails (null), the list is left empty. Callers must call notifyDataSetChanged afterwards.
     */
    private void load(File dir) {
        mCurrentDir = dir;
        mCurrentDirPath = mCurrentDir.getAbsolutePath();
        File dirs[] = mCurrentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && !pathname.isHidden();
            }
        });
        mDirs.clear();
        if (dirs != null) {
            // Compares lower-cased names, so "Music" and "movies" order as movies, Music.
            Arrays.sort(dirs, new Comparator<File>() {
                @Override
                public int compare(File object1, File object2) {
                    return (object1.getName().toLowerCase()).compareTo(object2.getName().toLowerCase());
                }
            });
            for (File f : dirs) {
                mDirs.add(f);
            }
        }
        ((TextView) findViewById(R.id.current_dir_title)).setText(getResources().getString(R.string.dir_select_folder) + mCurrentDirPath);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position matches the adapter's row because both index mDirs. The tapped folder
        // becomes current even if it has no subfolders.
        load(mDirs.get(position));
        fDirListAdapter.notifyDataSetChanged();
    }

    /**
     * Replaced on every search. The progress dialog's cancel listener cancels whichever task is
     * held here.
     */
    private DirFinderTask mDirFinderTask;

    /**
     * Searches external storage with a DirFinder and returns the folder it finds, or null when
     * nothing is found.
     */
    class DirFinderTask extends AsyncTask<Object, Void, File> {
        DirFinder mDirFinder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and cancelable. Cancelling the dialog cancels the task held in
            // mDirFinderTask.
            mProgressDialog = ProgressDialog.show(me, "",
                    getResources().getText(R.string.backupfolder_searching), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mDirFinderTask.cancel(true);
                }
            });
        }

        @Override
        protected File doInBackground(Object... params) {
            // A new finder for each run, so nothing carries over from an earlier search.
            mDirFinder = new DirFinder("appmonster2", "backup");
            return mDirFinder.find(Environment.getExternalStorageDirectory());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A task that never ran is cancelled too when the screen is left, with no dialog yet.
            if (mProgressDialog != null) mProgressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            // Dismisses the dialog shared through mProgressDialog, which is the one shown last by
            // onPreExecute.
            mProgressDialog.dismiss();
            // A null result is reported with the not-found alert. Otherwise the browser jumps to
            // the found folder before the found alert is shown.
            if (result == null || isCancelled()) {
                UIUtils.showOkAlert(me, android.R.drawable.ic_dialog_alert, R.string.backupfolder,
                        R.string.backupfolder_not_found);
            } else {
                load(result);
                fDirListAdapter.notifyDataSetChanged();
                UIUtils.showOkAlert(me, android.R.drawable.ic_dialog_alert, R.string.backupfolder,
                        R.string.backupfolder_found);
            }
        }
    }
}
