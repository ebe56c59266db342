/*
 * An abstract base activity for the main screen. It sets up a window with no title bar and a
 * spinner in the title area, reads the backup folder preference, and records statistics on start
 * and stop. Subclasses supply the app-name resource and start the app list. A progress dialog
 * shown through showProgressDialog is hidden when onCreateDialog builds the unlicensed or the
 * application-error dialog, and both of those dialogs close the activity on any choice. The class
 * also holds a UI-thread handler that retitles a backup dialog, and DataOldBackup, which reads
 * package details from APK files.
 */
package com.wellanix.libs.appmonster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;

import com.wellanix.libs.appmonster.utils.Common;
import com.wellanix.libs.appmonster.utils.Statistic;

import java.io.File;

public abstract class MainActivity extends Activity implements IJSONUser {
    /**
     * Assigned by showProgressDialog and dismissed from onCreateDialog.
     */
    protected ProgressDialog progressDialog;
    /**
     * Both paths are built once, when the class loads, from the external storage root.
     */
    protected final static String oldPath1 = Environment.getExternalStorageDirectory().getPath()
            + "/appmonster";
    protected final static String oldPath2 = Environment.getExternalStorageDirectory().getPath()
            + "/appmanager";

    /**
     * Filled in onCreate from pref_backup_folder, falling back to oldPath1 when that key is unset.
     */
    protected String oldPath3 = "";
    /**
     * Created in onCreate on the UI thread, so the runnables posted to it run on that thread.
     */
    protected Handler mHandler;
    private ProgressDialog progressBackupDialog;

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
        setContentView( R.layout.main );
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        oldPath3 = prefs.getString( "pref_backup_folder", oldPath1 );

        mHandler = new Handler();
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
     * Hides the progress indicators and creates the dialog for the given id
     * (0: unlicensed, 1: application error).
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog( final int id ) {
        // The hide is posted, so it runs on the UI thread after this method has returned its
        // dialog. It expects showProgressDialog to have run first, since progressDialog is only
        // assigned there.
        mHandler.post( new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility( false );
                progressDialog.dismiss();
            }
        } );
        Dialog pDialog = null;
        switch ( id ) {
            case 0:
                // Buy opens the store page for this package and closes the activity; quit and the
                // back key close the activity too.
                pDialog = new AlertDialog.Builder( this ).setTitle( R.string.unlicensed_dialog_title )
                        .setMessage( R.string.unlicensed_dialog_body )
                        .setPositiveButton( R.string.buy_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( final DialogInterface dialog, final int which ) {

                                // The store address is built from this app's own package name.
                                final Intent marketIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://market.android.com/details?id="
                                        + getPackageName() ) );
                                startActivity( marketIntent );
                                finish();
                            }
                        } ).setNegativeButton( R.string.quit_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( final DialogInterface dialog, final int which ) {
                                finish();
                            }
                        } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( final DialogInterface dialog ) {
                                finish();
                            }
                        } ).create();
                break;

            case 1:
                // The error dialog offers only a quit button, and cancelling it also closes the
                // activity.
                pDialog = new AlertDialog.Builder( this ).setTitle( R.string.application_error_dialog_title )
                        .setMessage( R.string.application_error_dialog_body )
                        .setNegativeButton( R.string.quit_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( final DialogInterface dialog, final int which ) {
                                finish();
                            }
                        } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( final DialogInterface dialog ) {
                                finish();
                            }
                        } ).create();
                break;
        }
        // Any id other than 0 or 1 returns null.
        return pDialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called only for the configuration changes the activity declares it handles; it passes them
     * to the superclass.
     */
    @Override
    public void onConfigurationChanged( final Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
    }

    /**
     * Subclasses return the string resource with the app's name.
     */
    protected abstract int getAppNameResId();

    /**
     * Subclasses start their app list screen here.
     */
    protected abstract void startAppList();

    /**
     * Shows an indeterminate dialog that cannot be cancelled, with the given text resource, and
     * replaces the previous reference each time.
     */
    protected void showProgressDialog( final int text ) {
        progressDialog = ProgressDialog.show( this,
                "",
                getResources().getText( text ),
                true,
                false );
    }

    /**
     * Bound to the thread that constructs the activity, so handleMessage runs on the UI thread.
     * MSG_APP messages carry a package name under "name", which becomes the backup dialog title
     * while that dialog exists.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage( final Message msg ) {
            switch ( msg.what ) {
                case MSG_APP:

                    final Bundle bundle = msg.getData();
                    if ( bundle != null && progressBackupDialog != null ) {
                        final String packageName = bundle.getString( "name" );
                        progressBackupDialog.setTitle( packageName );
                    }
                    break;
            }
        }
    };
    /**
     * The what-code that handleMessage acts on; senders must use this value.
     */
    private static final int MSG_APP = 1;

    /**
     * Package data read from an APK file of an old-style backup.
     */
    class DataOldBackup {

        /**
         * True only when the file parses as a package archive; otherwise the other fields keep
         * their defaults (null or 0).
         */
        boolean ok = false;// isApp
        File fFile;

        String fPackageName;
        CharSequence fLabel;
        int fVersionCode;
        Drawable fIcon;

        public DataOldBackup( final File file ) {
            super();
            fFile = file;

            final PackageManager packManager = getPackageManager();
            // Returns null when the file is not a readable APK.
            PackageInfo pi = packManager.getPackageArchiveInfo( fFile.getPath(), 0 );

            this.ok = pi != null;
            if ( this.ok ) {
                try { // sehr unschoen!
                    // Points the application info at the archive, so label and icon lookups read
                    // resources from that file rather than from an installed package.
                    pi.applicationInfo.sourceDir = fFile.getPath();
                    pi.applicationInfo.publicSourceDir = fFile.getPath();
                    // Set before the label lookup, so a failure in that lookup still leaves the
                    // version code and package name filled in.
                    fVersionCode = pi.versionCode;
                    fPackageName = pi.packageName;
                    fLabel = packManager.getApplicationLabel( pi.applicationInfo );

                } catch ( final Exception e ) {
                    // The label falls back first to the archive's own resources and then to
                    // loadLabel.
                    try {
                        final Resources res = packManager.getResourcesForApplication( pi.applicationInfo );
                        fLabel = res.getString( pi.applicationInfo.labelRes );
                    } catch ( final Exception e1 ) {
                        try {
                            fLabel = pi.applicationInfo.loadLabel( packManager );
                        } catch ( final Exception e2 ) {
                            e.printStackTrace();
                        }
                        e.printStackTrace();
                    }
                    e.printStackTrace();
                }

                // A second pass reads the label again through loadLabel and loads the icon from
                // the archive's resources.
                try { // sehr unschoen!
                    pi.applicationInfo.sourceDir = fFile.getPath();
                    pi.applicationInfo.publicSourceDir = fFile.getPath();
                    fLabel = pi.applicationInfo.loadLabel( packManager );
                    fVersionCode = pi.versionCode;
                    fPackageName = pi.packageName;
                    final Resources res = packManager.getResourcesForApplication( pi.applicationInfo );
                    fIcon = res.getDrawable( pi.applicationInfo.icon );
                } catch ( final Exception e ) {
                    try {
                        // The icon falls back first to the PackageManager icon and then to
                        // loadIcon.
                        fIcon = packManager.getApplicationIcon( pi.applicationInfo );
                    } catch ( final Exception e1 ) {
                        try {
                            fIcon = pi.applicationInfo.loadIcon( packManager );
                        } catch ( final Exception e2 ) {
                            e.printStackTrace();
                        }
                        e.printStackTrace();
                    }
                    e.printStackTrace();
                }

            }
        }

        /**
         * When the file was not a package, fPackageName is still null here.
         */
        protected String getMarketURIString() {
            return Common.getMarketLinkForApp( fPackageName );
        }

        @Override
        public String toString() {
            // Three newline-ended lines, for example "com.example.app\nExample\n42\n".
            return fPackageName + "\n" + fLabel + "\n" + fVersionCode + "\n";
        }
    }

}
