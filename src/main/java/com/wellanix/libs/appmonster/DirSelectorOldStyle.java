/*
 * An activity that lets the user browse folders and pick one as the old-style backup location. It
 * opens at the path stored under pref_os_backup_path, or at the external storage root when that is
 * unset. load() replaces the shared mDirs list and the title text, and every navigation step (a
 * row tap, the back button or a search result) calls load() and then notifies the adapter, which
 * reads mDirs directly. The set button asks for confirmation, stores the path through
 * StorageOptions and closes the screen. The search button runs a DirFinderTask in the background
 * behind a cancellable progress dialog, and pausing the screen cancels that task.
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

public class DirSelectorOldStyle extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Always set together in load(); the path string is what the title shows and what the set
     * button saves.
     */
    private File mCurrentDir;
    private String mCurrentDirPath;
    private DirListAdapter fDirListAdapter;
    /**
     * Holds the activity as a Context so the anonymous listeners below can use it, since inside
     * them this refers to the listener.
     */
    private Context me = this;
    /**
     * Shared with DirListAdapter, which reads it directly. It must exist before the first load(),
     * because load() clears it.
     */
    private List<File> mDirs;
    /**
     * Created here even if search is never pressed, because onPause cancels whatever task this
     * field holds.
     */
    private DirFinderTask mDirFinderTask;
    /**
     * Shared by the task callbacks; it stays null until the first search starts.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.dir_selector );

        mDirs = new ArrayList<File>();
        mDirFinderTask = new DirFinderTask();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( me );
        // load() runs after setContentView because it writes into the title view.
        load( new File( prefs.getString( "pref_os_backup_path", Environment
                .getExternalStorageDirectory().getAbsolutePath() ) ) );

        fDirListAdapter = new DirListAdapter( this );

        final ListView dirlist_view = (ListView)findViewById( R.id.dir_list_view );
        dirlist_view.setAdapter( fDirListAdapter );
        dirlist_view.setOnItemClickListener( this );

        final Button backButton = (Button)findViewById( R.id.button_back );
        backButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                // At the filesystem root getParentFile() returns null, so the button does nothing
                // there.
                if ( mCurrentDir.getParentFile() != null ) {
                    load( mCurrentDir.getParentFile() );
                    fDirListAdapter.notifyDataSetChanged();
                }
            }
        } );

        final Button okButton = (Button)findViewById( R.id.button_set );
        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                final String msg = getResources().getString( R.string.dir_select_message )
                        + mCurrentDirPath;
                new AlertDialog.Builder( me ).setTitle( R.string.dir_select_title )
                        .setIcon( android.R.drawable.ic_dialog_alert ).setMessage( msg )
                        .setPositiveButton( android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick( final DialogInterface dialog,
                                            final int which ) {
                                        // Only the positive answer saves the path and closes the
                                        // screen; the negative answer just dismisses the dialog.
                                        StorageOptions.setOSBackupPath( me, mCurrentDirPath );
                                        finish();
                                    }
                                } )
                        .setNegativeButton( android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick( final DialogInterface dialog,
                                            final int which ) {
                                    }
                                } ).show();

            }
        } );
        final Button cancelButton = (Button)findViewById( R.id.button_cancel );
        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                finish();
            }
        } );

        final Button searchButton = (Button)findViewById( R.id.button_search );
        searchButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                // An AsyncTask instance can execute only once, so each press needs a fresh task,
                // and the field then points at the newest one.
                mDirFinderTask = new DirFinderTask();
                mDirFinderTask.execute();
            }
        } );

    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel(true) interrupts the worker thread if the task is running; on a task that never
        // ran it only marks it cancelled.
        mDirFinderTask.cancel( true );
    }

    @Override
    protected void onStart() {
        super.onStart();
        Statistic.start( this );
    }

    @Override
    public void onStop() {
        super.onStop();
        Statistic.end( this );
    }

    /**
     * Makes dir current, fills mDirs with its subfolders that are not hidden, sorted by name
     * without regard to case, and updates the title. Callers must call notifyDataSetChanged()
     * afterwards. listFiles returns null when the folder cannot be listed, and the list is then
     * left empty.
     */
    private void load( final File dir ) {
        mCurrentDir = dir;
        mCurrentDirPath = mCurrentDir.getAbsolutePath();
        final File[] dirs = mCurrentDir.listFiles( new FileFilter() {
            @Override
            public boolean accept( final File pathname ) {
                return pathname.isDirectory() && !pathname.isHidden();
            }
        } );

        mDirs.clear();
        if ( dirs != null ) {
            Arrays.sort( dirs, new Comparator<File>() {

                @Override
                public int compare( final File object1, final File object2 ) {
                    // Names are compared in lower case, so "Music", "alarms" and "DCIM" sort as
                    // alarms, DCIM, Music.
                    return object1.getName().toLowerCase()
                            .compareTo( object2.getName().toLowerCase() );
                }
            } );

            for ( final File f : dirs ) {
                mDirs.add( f );
            }
        }

        final TextView folder_name_view = (TextView)findViewById( R.id.current_dir_title );
        folder_name_view.setText( getResources().getString( R.string.dir_select_folder )
                + mCurrentDirPath );

    }

    @Override
    public void onItemClick( final AdapterView<?> parent, final View view, final int position,
            final long id ) {
        // Row positions match mDirs indexes because the adapter draws mDirs in order.
        load( mDirs.get( position ) );
        fDirListAdapter.notifyDataSetChanged();
    }

    /**
     * Draws the outer mDirs list without copying it, so it shows only what load() last put there.
     */
    private class DirListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DirListAdapter( final Context context ) {
            super();
            mInflater = (LayoutInflater)context.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
        }

        @Override
        public int getCount() {
            return mDirs == null ? 0 : mDirs.size();
        }

        @Override
        public Object getItem( final int position ) {
            // The item is the position itself, not the File; the click handler looks the folder up
            // in mDirs instead.
            return position;
        }

        @Override
        public long getItemId( final int position ) {
            return position;
        }

        @Override
        public View getView( final int position, View convertView, final ViewGroup parent ) {

            if ( mDirs == null ) {
                return null;
            }

            final File dir = mDirs.get( position );
            // A recycled row keeps its old text and colour, so both are set again for every
            // position.
            if ( convertView == null ) {
                convertView = mInflater.inflate( R.layout.list_item_dir, parent, false );
                ( (TextView)convertView.findViewById( R.id.dir_title ) ).setText( dir.getName() );
            } else {
                ( ( (TextView)convertView.findViewById( R.id.dir_title ) ) ).setText( dir.getName() );
            }

            // non-writable folders are shown in red
            if ( !dir.canWrite() ) {
                ( ( (TextView)convertView.findViewById( R.id.dir_title ) ) )
                        .setTextColor( Color.RED );
            } else {
                ( ( (TextView)convertView.findViewById( R.id.dir_title ) ) )
                        .setTextColor( Color.WHITE );
            }

            return convertView;
        }

    }

    /**
     * onPreExecute, onPostExecute and onCancelled run on the UI thread; doInBackground runs on a
     * worker thread.
     */
    class DirFinderTask extends AsyncTask<Object, Void, File> {
        DirFinder mDirFinder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cancellable, and cancelling it cancels this task.
            mProgressDialog = ProgressDialog.show( me, "",
                    getResources().getText( R.string.backupfolder_searching ), true, true,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel( final DialogInterface dialog ) {
                            DirFinderTask.this.cancel( true );

                        }
                    } );

        }

        @Override
        protected File doInBackground( final Object... params ) {
            // Searches from the external storage root; a null result is reported to the user as
            // not found.
            mDirFinder = new DirFinder( "appmonster2", "old_style_backup" );
            return mDirFinder.find( Environment.getExternalStorageDirectory() );
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A task that never ran is cancelled too when the screen is left, with no dialog yet.
            if ( mProgressDialog != null ) mProgressDialog.dismiss();
        }

        @Override
        protected void onPostExecute( final File result ) {
            super.onPostExecute( result );
            mProgressDialog.dismiss();
            // A found folder becomes the current one and a success alert is shown; otherwise the
            // not-found alert is shown.
            if ( ( result != null ) && !this.isCancelled() ) {
                load( result );
                fDirListAdapter.notifyDataSetChanged();
                UIUtils.showOkAlert( me, android.R.drawable.ic_dialog_alert, R.string.backupfolder,
                        R.string.backupfolder_found );
            } else {
                UIUtils.showOkAlert( me, android.R.drawable.ic_dialog_alert, R.string.backupfolder,
                        R.string.backupfolder_not_found );
            }
        }

    }
}
