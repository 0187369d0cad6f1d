package com.obdavik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.service.DataPullService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.BackendServer;

/** Plays the host's part for tests and the start command: clock, activity starts, the screen. */
public final class AppHost {

	private AppHost() {
	}

	/** Starts the back-end stand-in on a free loopback port and points the JVM's HTTP proxy at it. */
	public static BackendServer startServer() throws IOException {
		// The server's replies come from this file, resolved against the working directory.
		BackendServer server = new BackendServer(Paths.get("stubs/server/data.txt"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Port 0 takes any free port. The proxy sends the app's plain-HTTP requests to this server
		// whatever host they name.
		System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
		return server;
	}

	/** Runs the main thread's queue until the condition holds, while background work goes on. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 20 s limit in wall-clock time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The sleep lets background threads progress, and idle then runs what they posted to
			// the main thread.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Registers a user through the verification screen, typing the code the stand-in sent. */
	public static void register(final BackendServer server, final String phone) throws Exception {
		// The verification screen finds a provider under the "sms" authority.
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserVerification.class);
		intent.putExtra("CONTACT", phone);
		// Registers with no referral code.
		intent.putExtra("REFCODE", "");
		Activity verification = Robolectric.buildActivity(UserVerification.class, intent).setup().get();
		// Waits until the server has recorded a code sent to this phone.
		waitFor(() -> server.lastSms(phone) != null);
		((android.widget.TextView) verification.findViewById(R.id.txtVerificationCode)).setText(server.lastSms(phone));
		verification.findViewById(R.id.cmdSubmit).performClick();
		// Registration counts as done once the screen starts another activity.
		// getNextStartedActivity pops that intent, so next() will not see it.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
	}

	/** Chooses every sub-category with every type of its group, as CategorySettings stores them. */
	public static void chooseAllCategories() {
		DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
		// Every sub-category paired with every type in its category's group.
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT s.scatid, t.typeid FROM sub_cat s"
				+ " JOIN categories c ON c.catid = s.catid JOIN type t ON t.groupid = c.groupid", null);
		while (c.moveToNext()) {
			helper.insertUserCategories(c.getString(0), c.getString(1), true);
		}
		c.close();
	}

	/** The first column of each row the query gives, from the app's database. */
	public static java.util.List<String> column(String sql) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		Cursor c = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null);
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		return out;
	}

	/** Gives the app its location permissions and puts the device at the given place. */
	public static void setLocation(double latitude, double longitude) {
		// Granted before the fix is placed, so the app's location requests are allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(location);
	}

	/** Runs each offer download the app asked for, as Android would, until all are done; returns how many ran. */
	public static int runPulls() throws Exception {
		int count = 0;
		while (runPull()) {
			count++;
		}
		return count;
	}

	/** Runs the next offer download the app asked for, as Android would; false when there is none. */
	public static boolean runPull() throws Exception {
		Intent intent;
		do {
			// getNextStartedService pops each intent, so started services of other classes are
			// dropped here.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null) {
				return false;
			}
		} while (!DataPullService.class.getName().equals(intent.getComponent().getClassName()));
		final ServiceController<DataPullService> service = Robolectric.buildService(DataPullService.class, intent).create();
		service.startCommand(0, 1);
		// The download counts as done only when the service stops itself.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		return true;
	}

	/**
	 * A user registered with the given phone, every category chosen, opens the main screen at the
	 * town centre as Android opens it, and the main list's first downloads run.
	 */
	public static ActivityController<MainActivity> openMainScreen(BackendServer server, String phone) throws Exception {
		// Statics outlive a test in the same JVM, so they are set back to their starting values.
		MainActivity.doesActionIconNeeded = true;	// a new process: the app's statics start as declared
		Global.IsSearchOpen = false;
		register(server, phone);
		chooseAllCategories();
		setLocation(12.97, 77.59);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs every download the main screen's setup asked for.
		runPulls();
		idle(1000);
		return main;
	}

	/** Lets the main thread's clock run on, so timers and posted work fire. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the app as the launcher does and lets its splash finish. */
	public static Activity launch() throws Exception {
		Robolectric.buildActivity(LauncherActivity.class).setup();
		// Runs the main clock on one second for the splash delay.
		idle(1000);
		return next();
	}

	/** Creates and shows the activity the app asked Android to start last, or null. */
	@SuppressWarnings("unchecked")
	public static Activity next() throws Exception {
		// Posted work runs first, so any activity start it makes is seen.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		// Only explicit intents work, since the class comes from the intent's component.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The activity's name and the texts of its visible views, one a line. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// Invisible and gone views are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out. Children are listed depth-first in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
