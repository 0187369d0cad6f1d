/*
 * Holds app-wide constants (preference keys, broadcast and intent extra keys, request and state
 * codes), some mutable static state, and static helpers. Most helpers reopen the private
 * SharedPreferences file named by PREFS, store the handle in the shared static prefs field, and
 * then read or write one key, so a getter returns its default until the matching setter has run.
 * The other helpers query system services for network, running services or activities and location
 * providers, append text to a log file, or start slide animations on a view.
 */
package com.obdavik.library;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.obdavik.objectitem.ButtonItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Global {
	public static final String	PREFS						= "com.obdavik.Prefs";
	public static final String	LAST_CALLED_TIME			= "com.obdavik.Prefs.LASTCALLEDTIME";
	public static final String	LATITUDE					= "com.obdavik.Prefs.Latitude";
	public static final String	CURRENT_LATITUDE			= "com.obdavik.Prefs.CurrentLatitude";
	public static final String	LONGITUDE					= "com.obdavik.Prefs.Longitude";
	public static final String	CURRENT_LONGITUDE			= "com.obdavik.Prefs.CurrentLongitude";
	public static final String	RECEIVED_DATA				= "com.obdavik.Prefs.DATARECEIVED";
	public static final String	SENT_DATA					= "com.obdavik.Prefs.DATASENT";
	public static final String	AUTHORITY					= "com.obdavik.library";

	public static final Uri		CONTENT_URI					= Uri.parse("content://" + AUTHORITY);
	public static final String	SCHEME						= "content";

	public static final String	BROADCAST_ACTION			= "com.obdavik.BROADCAST";
	public static final String	EXTENDED_DATA_STATUS		= "com.obdavik.STATUS";
	public static final String	EXTENDED_REQUEST_TYPE		= "com.obdavik.RESULT";
	public static final String	EXTENDED_STATUS_LOG			= "com.obdavik.LOG";

	public static final String	BROADCAST_ACTION_II			= "com.obdavik.BROADCAST2";
	public static final String	EXTENDED_DATA_STATUS_II		= "com.obdavik.STATUS2";

	public static final String	NOTIFICATION				= "com.obdavik.Prefs.NOTIFICATION";
	public static final String	NOTIFICATION_SOUND			= "com.obdavik.Prefs.NOTIFICATIONSOUND";
	public static final String	MOREIND						= "com.obdavik.Prefs.MoreOffersIndMain";
	public static final String	MOREINDOTH					= "com.obdavik.Prefs.MoreOffersIndOthers";
	public static final String	ISSTOREPIC					= "com.obdavik.Prefs.StorePicUpdate";
	/**
	 * Unlike the other keys this one is not final, and setIsUpdateVersion and IsUpdateVersion read
	 * it on every call, so reassigning it changes which preference those two methods use.
	 */
	public static String		ISOLDVERSION				= "com.obdavik.library.OLDVERSION";
	public static final String	ACCUMULATED_POINTS			= "com.obdavik.Prefs.ACCPOINTS";
	public static final String	REDEMABLE_POINTS			= "com.obdavik.Prefs.REDPOINTS";

	public static final int		STATE_ACTION_STARTED		= 0;
	public static final int		STATE_ACTION_CONNECTING		= 1;
	public static final int		STATE_ACTION_PARSING		= 2;
	public static final int		STATE_ACTION_WRITING		= 3;
	public static final int		STATE_ACTION_COMPLETE		= 4;
	public static final int		STATE_ACTION_FAILED			= 5;
	public static final int		STATE_ACTION_KILL			= 6;

	public static final String	INTENT_SEARCH_KEY			= "com.obdavik.SEARCH_KEY";
	public static final String	INTENT_REQUEST_TYPE			= "com.obdavik.REQUEST_TYPE";
	public static final String	INTENT_REQUEST				= "com.obdavik.REQUEST";
	public static final String	INTENT_VENDOR_LIST			= "com.obdavik.VENDOR_LIST";

	public static final int		OFZONEREQUESTTYPE_MAIN		= 0;
	public static final int		OFZONEREQUESTTYPE_SEARCH	= 1;
	public static final int		OFZONEREQUESTTYPE_NEARBY	= 2;
	public static final int		OFZONEREQUESTTYPE_FOLLOWING	= 3;
	public static final int		OFZONEREQUESTTYPE_REWARD	= 4;

	public static final int		OFZONEREQUEST_MAIN			= 0;
	public static final int		OFZONEREQUEST_SEEMORE		= 1;

	public static final int		OFZONEDETAILSOURCE_LIST		= 0;
	public static final int		OFZONEDETAILSOURCE_MAP		= 1;

	/**
	 * The numeric order differs from the declaration order: CURRENT is 0, ALL is 1 and SEARCH is
	 * 2.
	 */
	public static final int		OFZONEACTIVITYSTATE_ALL		= 1;
	public static final int		OFZONEACTIVITYSTATE_CURRENT	= 0;
	public static final int		OFZONEACTIVITYSTATE_SEARCH	= 2;

	public static final int		LOGO						= 1;
	public static final int		STOREPIC					= 2;

	public static final int		VENDOR_ALL					= 0;
	public static final int		VENDOR_FILTERED				= 1;

	public static final int		TIME_LIMIT					= 3600;
	public static final int		DISTANCE_LIMIT				= 1000;

	public static final String	GET_NEXT_POINT				= "getnextpoint";
	/**
	 * Used by getLastCalledTime and setLastCalledTime; it has second resolution, so the stored
	 * time carries no milliseconds.
	 */
	public static final String	DATE_FORMAT					= "yyyy-MM-dd HH:mm:ss";

	/**
	 * getLastCalledTime declares a local variable with this same name and never assigns this
	 * field.
	 */
	public static Date			LastCalledTime				= null;
	/**
	 * Both are reassigned by the helpers below on each call; only the two last-called-time methods
	 * are synchronized.
	 */
	private static SimpleDateFormat	sdf;
	private static SharedPreferences prefs;
	public static boolean		isInit						= true;

	public static ButtonItem	SELECTEDCATBTN				= null;

	public static int			numMessages					= 0;

	public static boolean		IsSearchOpen				= false;

	public static String		toastMsg					= "";

	public static boolean		IsActive					= false;

	public static Location		UserCurrentLocation;

	/**
	 * Unlike DATE_FORMAT this pattern keeps milliseconds and uses the default locale.
	 */
	public static SimpleDateFormat msdf						= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Gives true only when an active network exists and reports itself connected; no active
	 * network gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			return activeNetwork.isConnected();
		} else {
			return false;
		}
	}

	/**
	 * Compares the fully qualified class name from getName with each running service's class name;
	 * Integer.MAX_VALUE asks for the list without a size cap.
	 */
	public static boolean isMyServiceRunning(Class<?> serviceClass,
			Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when either the GPS or the network provider is enabled. Otherwise it shows the
	 * dialog and returns false right away, without waiting for the user's choice.
	 */
	public static boolean CheckGPS(final Context context) {

		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			return true;

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("ofzone");
			builder.setMessage("To get relevant offers, please enable location services.\n\nEnabling Wi-Fi & mobile network location access is sufficient. You need not enable GPS. If location access is switched off, you will not receive any new offers.");

			builder.setPositiveButton("Enable",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Opens the system location settings screen by its action string, then
							// closes the dialog.
							Intent i = new Intent(
									"android.settings.LOCATION_SOURCE_SETTINGS");
							context.startActivity(i);
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("Dismiss",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			return false;
		}
	}

	/**
	 * Matches the canonical class name, ignoring case, against only the base activity of each
	 * task, so an activity opened on top of another one in the same task is not found.
	 */
	public static boolean isActivityRunning(Class<?> activityClass,
			Context ctx) {
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> tasks = activityManager
				.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (activityClass.getCanonicalName().equalsIgnoreCase(
					task.baseActivity.getClassName()))
				return true;
		}

		return false;
	}

	public static void appendLog(String text) {
		// The path is relative, with no leading slash. If creating the file fails, the error is
		// printed and the append below is still attempted.
		File logFile = new File("sdcard/log2.file");
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The writer opens in append mode, so each call adds one line to the end of the file.
		// true to set append to file flag
		try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
				true))) {
			buf.append(text);
			buf.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when nothing has been stored yet, or when the stored text does not parse with
	 * DATE_FORMAT under Locale.US (the parse error is printed and swallowed).
	 */
	public static synchronized Date getLastCalledTime(Context context) {
		Date LastCalledTime = null;
		sdf = new SimpleDateFormat(Global.DATE_FORMAT, Locale.US);
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		try {
			String val = prefs.getString(LAST_CALLED_TIME, null);
			if (val == null) {
				return LastCalledTime;
			}
			LastCalledTime = sdf.parse(val);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return LastCalledTime;
	}

	/**
	 * Stores the current time as text in DATE_FORMAT; commit writes synchronously, so a following
	 * getLastCalledTime sees the new value.
	 */
	public static synchronized void setLastCalledTime(Context context) {
		sdf = new SimpleDateFormat(Global.DATE_FORMAT, Locale.US);
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit()
				.putString(LAST_CALLED_TIME, sdf.format(new Date())).commit();
	}

	/**
	 * Missing keys default to 0, so with nothing saved this returns latitude 0, longitude 0, which
	 * cannot be told apart from a real saved point there. The provider name "A" is only a label on
	 * the new Location.
	 */
	public static Location GetUserLastLocation(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		float lat = prefs.getFloat(LATITUDE, 0);
		float lon = prefs.getFloat(LONGITUDE, 0);
		Location Loc = new Location("A");
		Loc.setLatitude(lat);
		Loc.setLongitude(lon);
		return Loc;
	}

	public static void setUserLastLocation(Context context, Location Loc) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The double is narrowed to float, keeping about seven significant digits, so 12.3456789
		// comes back as roughly 12.345679. Latitude and longitude are committed in two separate
		// edits, so a read between them sees the new latitude with the old longitude.
		prefs.edit().putFloat(LATITUDE, (float) Loc.getLatitude()).commit();
		prefs.edit()
				.putFloat(LONGITUDE, (float) Loc.getLongitude()).commit();
	}

	/**
	 * Uses the CURRENT_ keys, so it is stored separately from the last location and has the same
	 * 0,0 default.
	 */
	public static Location GetUserCurrentLocation(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		float lat = prefs.getFloat(CURRENT_LATITUDE, 0);
		float lon = prefs.getFloat(CURRENT_LONGITUDE, 0);
		Location Loc = new Location("A");
		Loc.setLatitude(lat);
		Loc.setLongitude(lon);
		return Loc;
	}

	public static void setUserCurrentLocation(Context context, Location Loc) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit()
				.putFloat(CURRENT_LATITUDE, (float) Loc.getLatitude())
				.commit();
		prefs.edit()
				.putFloat(CURRENT_LONGITUDE, (float) Loc.getLongitude())
				.commit();
	}

	/**
	 * Notifications count as on until a false value has been stored.
	 */
	public static boolean isNotifyActive(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs.getBoolean(NOTIFICATION, true);
	}

	public static boolean isNotifySoundActive(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs.getBoolean(NOTIFICATION_SOUND, true);
	}

	/**
	 * Count is parsed with Integer.parseInt, so "3" stores 3, while null or non-numeric text
	 * throws NumberFormatException before anything is written.
	 */
	public static void setMoreIndicator(Context context, String Count) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putInt(MOREIND, Integer.parseInt(Count)).commit();
	}

	/**
	 * True only for a stored count above zero; an unset key reads as 0 and a negative count also
	 * gives false.
	 */
	public static boolean hasMoreOffer(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int count = prefs.getInt(MOREIND, 0);
		return count > 0 ? true : false;
	}

	/**
	 * Same as setMoreIndicator but under MOREINDOTH, so the two counts are kept apart.
	 */
	public static void setMoreIndicatorOthers(Context context, String Count) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putInt(MOREINDOTH, Integer.parseInt(Count)).commit();
	}

	public static boolean hasMoreOfferOthers(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int count = prefs.getInt(MOREINDOTH, 0);
		return count > 0 ? true : false;
	}

	/**
	 * Moves the view left by its own current width over 500 ms; setFillAfter keeps it drawn at the
	 * end position. The view is set VISIBLE right after the animation starts.
	 */
	public static void slideToLeft(View view) {
		TranslateAnimation animate = new TranslateAnimation(0, -view.getWidth(), 0, 0);
		animate.setDuration(500);
		animate.setFillAfter(true);
		view.startAnimation(animate);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * yValue is the vertical offset in pixels, so a positive value moves the view down. The given
	 * visibility is applied as soon as the animation starts, not when it ends.
	 */
	public static void slideToBottom(View view, int visibility, int yValue) {
		TranslateAnimation animate = new TranslateAnimation(0, 0, 0, yValue);
		animate.setDuration(500);
		animate.setFillAfter(true);
		view.startAnimation(animate);
		view.setVisibility(visibility);
	}

	/**
	 * The body matches slideToBottom, so the direction comes only from the sign of yValue; a
	 * negative value moves the view up.
	 */
	public static void slideToTop(View view, int visibility, int yValue) {
		TranslateAnimation animate = new TranslateAnimation(0, 0, 0, yValue);
		animate.setDuration(500);
		animate.setFillAfter(true);
		view.startAnimation(animate);
		view.setVisibility(visibility);
	}

	public static void setIsStorePic(Context context, boolean flag) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(ISSTOREPIC, flag).commit();
	}

	/**
	 * Returns false until setIsStorePic has stored true.
	 */
	public static boolean IsStorePic(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs.getBoolean(ISSTOREPIC, false);
	}

	public static void setIsUpdateVersion(Context context, boolean flag) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(ISOLDVERSION, flag).commit();
	}

	/**
	 * Returns false until a value has been stored under the key currently held in ISOLDVERSION.
	 */
	public static boolean IsUpdateVersion(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs.getBoolean(ISOLDVERSION, false);
	}

	/**
	 * Both point counts are stored as plain ints, and their getters return 0 when nothing has been
	 * saved.
	 */
	public static void setAccumulatedPoints(Context context, int points) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putInt(ACCUMULATED_POINTS, points).commit();
	}

	public static void setRedemablePoints(Context context, int points) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putInt(REDEMABLE_POINTS, points).commit();
	}

	public static int getAccumulatedPoints(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs.getInt(ACCUMULATED_POINTS, 0);
	}

	public static int getRedemablePoints(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs.getInt(REDEMABLE_POINTS, 0);
	}
}
