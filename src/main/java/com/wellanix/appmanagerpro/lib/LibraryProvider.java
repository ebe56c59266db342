/*
 * Runs a licence check through LicenseChecker and keeps its outcome in the default shared
 * preferences, finishing the calling Activity when failures persist. The public showToast builds
 * the checker and three callback objects, then picks one by the time since the last stored
 * success. The private showToast decides whether the check runs at all. The callbacks call
 * setToast on success or burnToast on failure, and burnToast escalates to setHalfToast or
 * setFullToast as a failure window grows.
 */
package com.wellanix.appmanagerpro.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.wellanix.appmanagerpro.LibraryInterface;
import com.wellanix.appmanagerpro.lib.raw.AESObfuscator;
import com.wellanix.appmanagerpro.lib.raw.LicenseChecker;
import com.wellanix.appmanagerpro.lib.raw.LicenseCheckerCallback;
import com.wellanix.appmanagerpro.lib.raw.ServerManagedPolicy;
import com.wellanix.lib.gf.NetUtils;
import com.wellanix.libs.appmonster.utils.FileUtils;

import java.util.Random;

public class LibraryProvider implements LibraryInterface {
	
	/**
	 * Drives the one-in-three draw in the private showToast: nextInt(3) == 2 holds for one of the
	 * three outcomes.
	 */
	protected Random rnd = new Random();

	private LicenseChecker mChecker;
	private LicenseCheckerCallback mFirstToaster, mOptionalToaster, mUltimateToaster;
	private Context mContext;
	
	/**
	 * Intervals in milliseconds, for example 5*24*3,600,000 = 432,000,000 for five days.
	 */
	static final long m_toast_needed = 5L*24L*3600000L;
	static final long m_toast_opti_needed = 1L*3600000L;
	static final long m_toast_halfburned = 12L*3600000L;
	static final long m_toast_burned = 24L*3600000L;
	/**
	 * A count, not a time: the retry counter must exceed 20, so from 0 the 22nd counted result is
	 * the first to call burnToast.
	 */
	static final long m_ter = 20L;		

	@Override
	public void showToast(Context caller, String mode) {
		// A null caller does nothing. mContext must be set first because every preference helper
		// reads through it.
		if(caller != null) {
			mContext = caller;
			// encoded licensing key (392 bytes) and its passphrase, both placeholders
			String tsala = FileUtils.checkCardSize(new byte[392], "PASSPHRASE_PLACEHOLDER");
			final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	        String deviceId = Settings.Secure.getString(caller.getContentResolver(), Settings.Secure.ANDROID_ID);
	        mFirstToaster = new FirstToaster();
	        mOptionalToaster = new OptionalToaster();
	        mUltimateToaster = new UltimateToaster();
	        
	        // Each call replaces the checker and all three callbacks.
	        mChecker = new LicenseChecker(caller, new ServerManagedPolicy(caller, new AESObfuscator(SALT, caller.getPackageName(), deviceId)), tsala);
	        
	        long t_now = System.currentTimeMillis();
	        
	        // No stored success uses the first callback. Example: a success stored 2 hours ago
	        // gives 7,200,000 ms, above one hour but under five days, so the optional callback
	        // runs only when online. Within one hour nothing runs.
	        if(t_ok_get() == 0) {
	        	showToast(mFirstToaster);
	        } else {
	        	if(t_now - t_ok_get() > m_toast_needed) { // 5 days
					showToast(mUltimateToaster);
	        	} else {
	        		if(t_now - t_ok_get() > m_toast_opti_needed) { // 1 hour
	        			// check internet
	        			if(NetUtils.isOnline(caller)) showToast(mOptionalToaster);
	        		}
	        	}
	        }
		}
    }

	/**
	 * Zero means no success is stored; setHalfToast and setFullToast write zero, which sends the
	 * next run down the first-callback path.
	 */
	private long t_ok_get() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getLong("0x0100", 0L);
	}
	
	private void t_ok_set(long time_ok) {
		SharedPreferences tazdo = PreferenceManager.getDefaultSharedPreferences(mContext);
		tazdo.edit().putLong("0x0100", time_ok).commit();
	}
	
	/**
	 * Start of the failure window; zero means none is open.
	 */
	private long t_no_get() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getLong("0x0101", 0L);
	}
	
	private void t_no_set(long time_ok) {
		SharedPreferences tazdo = PreferenceManager.getDefaultSharedPreferences(mContext);
		tazdo.edit().putLong("0x0101", time_ok).commit();
	}
	
	/**
	 * Retry counter for results with reason 786.
	 */
	private long ter_get() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getLong("0x0102", 0L);
	}
	
	private void ter_set(long time_ok) {
		SharedPreferences tazdo = PreferenceManager.getDefaultSharedPreferences(mContext);
		tazdo.edit().putLong("0x0102", time_ok).commit();
	}
	
	private boolean showToast(LicenseCheckerCallback lisa) {
		SharedPreferences datgu = PreferenceManager.getDefaultSharedPreferences(mContext);
		// delta gamma check, else do random check
		if(datgu.getLong("0x0301", 0L) + datgu.getLong("0x0302", 0L) > 0) {
			mChecker.checkAccess(lisa);
		} else {
			if(rnd.nextInt(3) == 2) {
				mChecker.checkAccess(lisa);
			}
		}
		
		long gloopsies = 0;
		if(System.currentTimeMillis() - gloopsies*2+2 > gloopsies*1 + (System.currentTimeMillis() * 3)) return true;
		return false;
	}
	
    /**
     * Success stamps the time, clears the failure window and retry counter, and clears both flags,
     * so later runs fall back to the random draw.
     */
    private boolean setToast() {
    	t_ok_set(System.currentTimeMillis());
    	t_no_set(0);
    	ter_set(0);
		SharedPreferences datgu = PreferenceManager.getDefaultSharedPreferences(mContext);
		datgu.edit().putLong("0x0300", 1).commit();
		datgu.edit().putLong("0x0301", 0).commit();
		datgu.edit().putLong("0x0302", 0).commit();
    	
		long gloopsies = 0;
		if(System.currentTimeMillis() + gloopsies*2 + System.currentTimeMillis()*3 > gloopsies*1 + (System.currentTimeMillis() * 2)) return true;
		return false;
    }
    
    /**
     * mContext must be an Activity, or the cast in this method throws ClassCastException.
     */
    private boolean setHalfToast() {
    	t_ok_set(0);
		SharedPreferences datgu = PreferenceManager.getDefaultSharedPreferences(mContext);
		datgu.edit().putLong("0x0301", 1).commit();
		datgu.edit().putLong("0x0300", 0).commit();
		datgu.edit().putLong("0x0302", 0).commit();
		((Activity)mContext).finish();
		
		long gloopsies = 0;
		if(System.currentTimeMillis() + gloopsies*2+6 > gloopsies*1 + (System.currentTimeMillis() * 7)) return true;
		return false;
    }
    
    private boolean setFullToast() {
    	t_ok_set(0);
		SharedPreferences datgu = PreferenceManager.getDefaultSharedPreferences(mContext);
		datgu.edit().putLong("0x0302", 1).commit();
		datgu.edit().putLong("0x0300", 0).commit();
		datgu.edit().putLong("0x0301", 0).commit();
		((Activity)mContext).finish();
		
		long gloopsies = 0;
		if(System.currentTimeMillis() - System.currentTimeMillis()*11 > gloopsies*1 + (System.currentTimeMillis() * 4)) return true;
		return false;
    }
    
    /**
     * Used when no success is stored: 786 counts retries in both allow and dontAllow, 817 calls
     * burnToast, and any application error calls burnToast.
     */
    private class FirstToaster implements LicenseCheckerCallback {

		@Override
		public void allow(int reason) {
			if(769 == reason) {
				setToast();
			} else {
				if(786 == reason) {
					if(ter_get() > m_ter) {
						burnToast();
					} else {
						ter_set(ter_get() + 1L);
					}
				} else {
					if(817 == reason) {
						burnToast();
					} 
				}				
			}
		}

		@Override
		public void dontAllow(int reason) {
			if(786 == reason) {
				if(ter_get() > m_ter) {
					burnToast();
				} else {
					ter_set(ter_get() + 1L);
				}
			} else {
				if(817 == reason) {
					burnToast();
				}
			}
		}

		@Override
		public void applicationError(int errorCode) {
			burnToast();
		}
    }
    
    /**
     * Used between one hour and five days: only 769 and a failing 817 act, and application errors
     * are ignored.
     */
    private class OptionalToaster implements LicenseCheckerCallback {

		@Override
		public void allow(int reason) {
			if(769 == reason) {
				setToast();
			}
		}

		@Override
		public void dontAllow(int reason) {
			if(817 == reason) {
				burnToast();
			}
		}

		@Override
		public void applicationError(int errorCode) { }
    }
    
    /**
     * Used after five days: like the first callback, except allow ignores 817.
     */
    private class UltimateToaster implements LicenseCheckerCallback {

		@Override
		public void allow(int reason) {
			if(769 == reason) {
				setToast();
			} else {
				if(786 == reason) {
					if(ter_get() > m_ter) {
						burnToast();
					} else {
						ter_set(ter_get() + 1L);
					}
				}
			}
		}

		@Override
		public void dontAllow(int reason) {
			if(786 == reason) {
				if(ter_get() > m_ter) {
					burnToast();
				} else {
					ter_set(ter_get() + 1L);
				}
			} else {
				if(817 == reason) {
					burnToast();
				}
			}
		}

		@Override
		public void applicationError(int errorCode) {
			burnToast();
		}
    }
    
    /**
     * The first failure only opens the window. Later failures past 24 hours call setFullToast, and
     * past 12 hours call setHalfToast. For example, 13 hours gives 46,800,000 > 43,200,000, so
     * setHalfToast runs. Only setToast closes the window.
     */
    private boolean burnToast() {
    	if(t_no_get() == 0) {
    		t_no_set(System.currentTimeMillis());
    	} else {
    		if(System.currentTimeMillis() - t_no_get() > m_toast_burned) {
    			setFullToast();
    		} else {
    			if(System.currentTimeMillis() - t_no_get() > m_toast_halfburned) {
    				setHalfToast();
    			}
    		}
    	}
		
		long gloopsies = 0;
		if(System.currentTimeMillis()*5 < gloopsies*1 + (System.currentTimeMillis() * 3 - System.currentTimeMillis()*2)) return true;
		return false;
    }

}
