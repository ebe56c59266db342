/*
 * An abstract broadcast receiver that reacts to package installs and removals. handleApp reads the
 * installed package, caches it in MonsterStorage, can back it up on a separate thread and report
 * the result, and can suggest moving the app to the SD card. handleRemovedApp deletes the cached
 * entry and marks its archive as uninstalled. Subclasses must set the static mContext, and also
 * mIntent and mIcon, before these methods run.
 */
package com.wellanix.libs.appmonster;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.wellanix.libs.appmonster.applist.DataApp;
import com.wellanix.libs.appmonster.cache.MonsterStorage;

public abstract class PackageAddedReceiver extends BroadcastReceiver implements IJSONUser {
    /**
     * Increased for each notification so that each PendingIntent is distinct. It is static, so all
     * instances share it.
     */
    private static int mReqCode = 1;
    private static int NOTIFY_ID = 1245;
    /**
     * Static, so it is shared by every instance; all handlers read the context from here.
     */
    protected static Context mContext;

    /**
     * The activity class opened by backup notifications.
     */
    protected Class<?> mIntent;
    protected int mIcon;

    protected void handleRemovedApp( final String packageName ) {
        // Storage is opened for each call and closed once both updates are done.
        final MonsterStorage fStorage = new MonsterStorage( mContext );
        fStorage.deleteApp( packageName );
        fStorage.setUninstalledArchive( packageName );
        fStorage.close();

    }

    protected void handleApp( final String packageName ) {
        try {
            // Throws when the package is not installed; the catch below then skips caching and all
            // notifications.
            final PackageInfo pi = mContext.getPackageManager().getPackageInfo( packageName, PackageManager.GET_SERVICES );
            final DataApp da = new DataApp( pi, mContext.getPackageManager(), mContext );

            final MonsterStorage fStorage = new MonsterStorage( mContext );
            fStorage.cacheInstalledApp( mContext, da );
            fStorage.close();
            // backup!

            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences( mContext );

            // Auto backup is on by default. A success notice is shown only if
            // pref_notify_backup_succes is enabled, while a failure is always reported.
            if ( prefs.getBoolean( "pref_auto_backup", true ) ) {
                // The backup runs on a new thread, so this method returns without waiting for it.
                final Thread t = new Thread( new Runnable() {

                    @Override
                    public void run() {

                        if ( da.backup( mContext ) ) {
                            if ( prefs.getBoolean( "pref_notify_backup_succes", false ) ) {
                                PackageAddedReceiver.this.notify( da, R.string.not_autoback_text_posi, false );
                            }
                        } else {
                            PackageAddedReceiver.this.notify( da, R.string.not_autoback_text_nega, false );
                        }
                    }
                } );
                t.start();
            }

            // Notifies only on API level 8 or higher, when the app can move to SD and the user has
            // enabled pref_notify_app2sd.
            if ( ( Build.VERSION.SDK_INT >= 8 )
                    && ( da.fApp2SD.intValue() == DataApp.APP2SD_CAN )
                    && ( da.fApp2SD.intValue() != DataApp.APP2SD_ONSD )
                    && prefs.getBoolean( "pref_notify_app2sd", false ) ) {
                notify( da, R.string.not_autoback_text_can2sd, true );
            }

        } catch ( final Exception e ) {

            e.printStackTrace();

        }
    }

    protected void notify( final DataApp da, final int content, final boolean intent ) {
        // get the Notification Manager class by using
        // getSystemService() method
        final NotificationManager nm = (NotificationManager)mContext
                .getSystemService( Context.NOTIFICATION_SERVICE );

        final long when = System.currentTimeMillis();

        // configure the intent
        Intent intent_launch;
        // true opens the app's details screen; false opens mIntent as a new task, which is needed
        // when starting an activity from a non-activity context.
        if ( intent ) {
            intent_launch = da.getDetailsIntent();
        } else {
            intent_launch = new Intent();
            intent_launch.setClass( mContext, mIntent );
            intent_launch.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        }
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        final PendingIntent contentIntent = PendingIntent.getActivity( mContext, mReqCode++,
                intent_launch, PendingIntent.FLAG_ONE_SHOT );

        // configure the notification
        final Notification n = new Notification( mIcon,
                mContext.getResources().getText( R.string.not_autoback_ticker ) +
                        " \"" + da.fLabel + "\"",
                when );

        n.setLatestEventInfo( mContext, mContext.getResources()
                .getText( R.string.not_autoback_title ) +
                " \"" + da.fLabel + "\"",
                mContext.getResources().getText( content ), contentIntent );

        // The notification is removed when the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // intValue keeps the low 32 bits of the millisecond clock, so the id can be negative.
        // Notifications made in different milliseconds get different ids and do not replace each
        // other.
        final int id = NOTIFY_ID + Long.valueOf( System.currentTimeMillis() ).intValue();
        // pass the Notification object to the system
        nm.notify( id, n );
    }

}
