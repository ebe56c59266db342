/*
 * Holds app-wide helpers: an edition check, notice dialogs, a check of whether an installed
 * package can move to external storage, and store links for the build market. Every link getter
 * switches on the static currentMarket, which is set only by its initializer. showMoreApps and
 * gotoPro open those links with a view intent and show a toast when no app can handle them.
 * showPrefsCut stores a dismissal in the default shared preferences.
 */
package com.wellanix.libs.appmonster.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.wellanix.lib.gf.UIUtils;
import com.wellanix.libs.appmonster.R;
import com.wellanix.libs.appmonster.applist.DataApp;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Common{ 
	/**
	 * Private and never reassigned, so each market switch below takes its GOOGLE branch.
	 */
	private static BuildMarket currentMarket = BuildMarket.GOOGLE;

	/**
	 * A market without a case of its own in the link getters, such as ANDROIDPIT, takes the
	 * default branch.
	 */
	public enum BuildMarket{
		GOOGLE,
		AMAZON,
		SAMSUNG,
		ANDROIDPIT
	}
	
	/**
	 * True only when the running package name equals the fixed name compared here; every other
	 * package gets false.
	 */
	public static boolean weOnFree(Context ctx) {
		if(ctx.getPackageName().equals("de.android_telefonie.appmanager")) 
			return true;
		return false;
	}
	
	/**
	 * Informational dialog whose OK button only dismisses it.
	 */
	public static void showWeOnFree(final Context ctx) {
		new AlertDialog.Builder(ctx)
				.setTitle(R.string.dialog_free_cut_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.dialog_free_cut_message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}
	/**
	 * Shown until the user picks the negative button, which stores false under
	 * free_cut_show_prefs, so the check below skips the dialog from then on.
	 */
	public static void showPrefsCut(final Context ctx) {
			SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(ctx);
			if(prefsPrivate.getBoolean("free_cut_show_prefs", true)) {
				new AlertDialog.Builder(ctx)
					.setTitle(R.string.dialog_free_cut_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.dialog_free_cut_prefs)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setNegativeButton(R.string.dialog_dont_show_again, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(ctx);
									SharedPreferences.Editor edit = prefsPrivate.edit();
									edit.putBoolean("free_cut_show_prefs", false);
									// commit writes synchronously, so the choice is saved before
									// the click handler returns.
									edit.commit();
								}
							})
					.show();
			}
		}
	
	/**
	 * Shown while the free_cut_show preference is true or unset; the negative button opens the
	 * paid edition's store page through gotoPro.
	 */
	public static void showCut(final Context ctx) {
		SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(prefsPrivate.getBoolean("free_cut_show", true))
			new AlertDialog.Builder(ctx)
				.setTitle(R.string.dialog_free_cut_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.dialog_free_cut_buy_message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setNegativeButton(R.string.dialog_free_cut_buy,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Common.gotoPro(ctx);
							}
						}).show();
	}
	
	/**
	 * Also returns APP2SD_NONE when the package is unknown or its manifest cannot be read or parsed.
	 */
	public static int canBeMoved(Context context, String pckgName) {
	    	// The result starts as APP2SD_NONE and is raised only by the two checks below.
	    	int fCanBeMoved = DataApp.APP2SD_NONE;
	    	final PackageManager pm = context.getPackageManager();
	    	ApplicationInfo ai;
	        try {
	            ai = pm.getApplicationInfo( pckgName, 0);
	        } catch (final PackageManager.NameNotFoundException e) {
	            return DataApp.APP2SD_NONE;
	        }
	        final ApplicationInfo appInfo = ai;
	                
	        //already installed on external storage
	        if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
	            fCanBeMoved = DataApp.APP2SD_ONSD;
	        }
	        
	        //otherwise check installLocation in the manifest
	        else if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0
	                && (appInfo.flags & 0x100000) == 0) {
	        	//Get installLocation from Manifest
    			XmlResourceParser parser = null;
				// Reads the package's binary manifest and stops at the first installLocation
				// attribute on the manifest tag. Without one, fCanBeMoved stays APP2SD_NONE.
				try {
					parser = context.createPackageContext(pckgName, 0).getAssets()
					        .openXmlResourceParser("AndroidManifest.xml");
	                int eventType = parser.getEventType();
	                boolean found=false;
	                int tag=0;
	                // Runs until the document ends or the attribute is found; after a match
	                // nextToken is not called, so the loop condition ends it.
	                while (eventType != XmlPullParser.END_DOCUMENT && !found){

	                   String tagName=null;
	                   switch (eventType){
	                      case XmlPullParser.START_TAG:
	                           tagName=parser.getName();
	                           // matches takes a regex, but with no special characters it acts as
	                           // an exact match, so a tag such as "manifests" is not accepted.
	                           if (tagName.matches("manifest")) // Only check android:installLocation if we are in the "manifest" xml tag
	                           {
	                               for (int i=0; i<parser.getAttributeCount();i++)
	                               {
	                                   String attributeName=parser.getAttributeName(i);
	                                   if (attributeName.matches("installLocation"))
	                                   {
	                                       // A value that is not a plain integer throws
	                                       // NumberFormatException, which returns APP2SD_NONE.
	                                       tag = Integer.parseInt(parser.getAttributeValue(i));
	                                       found = true;
	                                       break;
	                                   }
	                               }
	                           }
	                           break;
	                      case XmlPullParser.END_TAG:
	                           break;
	                   }
	                   if (!found) {
	                       eventType = parser.nextToken();
	                   }
	                }
	                
	                if (found) {
	                	// Only auto and prefer-external make the app movable; internal-only, or any other value,
	                	// keeps APP2SD_NONE.
	                	switch(tag) {
	                	// Example: a value of 0 (auto) or 2 (prefer external) gives APP2SD_CAN.
	                	case PackageInfo.INSTALL_LOCATION_AUTO:
	                	case PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL:
	                		fCanBeMoved = DataApp.APP2SD_CAN;
	                		break;
	                	default:
	                		break;
	                	}
	                }
	                
				} catch (PackageManager.NameNotFoundException e) {
					return DataApp.APP2SD_NONE;
				} catch (IOException e) {
					return DataApp.APP2SD_NONE;
				} catch (XmlPullParserException e) {
					return DataApp.APP2SD_NONE;
				} catch (NumberFormatException e) {
					return DataApp.APP2SD_NONE;
				} catch (ArrayStoreException e) {
					return DataApp.APP2SD_NONE;
				} finally {
					// Runs on every exit, including the early returns in the catches, so an opened
					// parser is closed each time.
					if (parser != null) parser.close();
				}
	        }
	        return fCanBeMoved;
	    }

	/**
	 * Always GOOGLE, since currentMarket is never reassigned.
	 */
	public static BuildMarket getBuildMarket() {
		return Common.currentMarket;
	}
	
	/**
	 * Builds one package's store page address by appending app_pack_name to the current market's
	 * prefix; a market without its own case uses the default prefix.
	 */
	public static String getMarketLinkForApp(String app_pack_name) {
		String ret;
		
		switch(currentMarket) {
		case GOOGLE:
			ret = "http://play.google.com/store/apps/details?id=" + app_pack_name;
			break;
		case AMAZON:
			ret = "http://www.amazon.com/gp/mas/dl/android?p=" + app_pack_name;
			break;
		case SAMSUNG:
			ret = "samsungapps://ProductDetail/" + app_pack_name;
			break;
		default:
			ret = "http://play.google.com/store/apps/details?id=" + app_pack_name;
			break;
		}
		return ret;
	}
	
	/**
	 * Same market switch as getMarketLinkForApp, with the free edition's package fixed in the
	 * link.
	 */
	public static String getMarketLinkFree() {
		String ret;
		switch(currentMarket) {
		case GOOGLE:
			ret = "http://play.google.com/store/apps/details?id=de.android_telefonie.appmanager";
			break;
		case AMAZON:
			ret = "http://www.amazon.com/gp/mas/dl/android?p=de.android_telefonie.appmanager";
			break;
		case SAMSUNG:
			ret = "samsungapps://ProductDetail/de.android_telefonie.appmanager";
			break;
		default:
			ret = "http://play.google.com/store/apps/details?id=de.android_telefonie.appmanager";
			break;
		}
		return ret;
	}
	
	/**
	 * Same market switch for the paid edition's page; gotoPro opens this link.
	 */
	public static String getMarketLinkPaid() {
		String ret;
		switch(currentMarket) {
		case GOOGLE:
			ret = "http://play.google.com/store/apps/details?id=com.wellanix.appmanagerpro";
			break;
		case AMAZON:
			ret = "http://www.amazon.com/gp/mas/dl/android?p=com.wellanix.appmanagerpro";
			break;
		case SAMSUNG:
			ret = "samsungapps://ProductDetail/com.wellanix.apps.appmanagerpro";
			break;
		default:
			ret = "http://play.google.com/store/apps/details?id=com.wellanix.appmanagerpro";
			break;
		}
		return ret;
	}
	
	/**
	 * Publisher listing link, used only by showMoreApps.
	 */
	private static String getMarketLinkSeller() {
		String ret;
		switch(currentMarket) {
		case GOOGLE:
			ret = "http://play.google.com/store/search?q=pub:Example+Publisher";
			break;
		case AMAZON:
			ret = "http://www.amazon.com/gp/mas/dl/android?p=com.wellanix.appmanagerpro&showAll=1";
			break;
		case SAMSUNG:
			ret = "samsungapps://SellerDetail/YOUR_SELLER_ID";
			break;
		default:
			ret = "http://play.google.com/store/search?q=pub:Example+Publisher";
			break;
		}
		return ret;
	}
	
	/**
	 * ACTION_VIEW lets the system choose an app to open the link. If none can, startActivity
	 * throws ActivityNotFoundException and a centered long toast says there is no store client.
	 */
	public static final void showMoreApps(Context ctx) {
		try {
			Intent intent_market = new Intent(Intent.ACTION_VIEW,  Uri.parse(getMarketLinkSeller()));
			ctx.startActivity(intent_market);
		} catch (ActivityNotFoundException anfe){
			UIUtils.showToastInCenter(ctx, ctx.getResources().getString(R.string.toast_no_store_client), Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Same flow as showMoreApps, opening the paid edition's store page instead.
	 */
	public static final void gotoPro(Context ctx) {
		try {
			Intent intent_market = new Intent(Intent.ACTION_VIEW,  Uri.parse(Common.getMarketLinkPaid()));
			ctx.startActivity(intent_market);
		} catch (ActivityNotFoundException anfe){
			UIUtils.showToastInCenter(ctx, ctx.getResources().getString(R.string.toast_no_store_client), Toast.LENGTH_LONG);
		}
	}
}
