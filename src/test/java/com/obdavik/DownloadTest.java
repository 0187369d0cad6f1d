/*
 * Drives the offer download service and the location tracking service under Robolectric against a
 * BackendServer, then checks the database rows, status broadcasts, notification, preferences and
 * alarms they leave behind. setUp starts the server, calls AppHost.register with it and registers
 * a local receiver. That receiver appends every status code the download service broadcasts to
 * states, and pull clears the list before each run. Downloads are started through MainActivity's
 * lifecycle, directly through pull, or by OfZoneService once fix feeds it a simulated GPS reading
 * after its alarm.
 */
package com.obdavik;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.service.DataPullService;
import com.obdavik.service.OfZoneService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.BackendServer;

/** Offer download (DataPullService) and background location tracking (OfZoneService) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	// the town centre: the nearest vendors are 5, 4, 1 (page 1), then 2, 6, 3 (page 2); Whitefield is too far
	private static final double LAT = 12.97, LON = 77.59;
	/**
	 * Lets tests compare the current vendors against a fixed sorted list, such as 1, 4, 5 after
	 * the first page.
	 */
	private static final String CURRENT = "SELECT vendorid FROM Vendor WHERE currentoffer = 1 ORDER BY vendorid";
	private Application app;
	private BackendServer server;
	private DBHelper helper;
	/**
	 * Codes are kept in arrival order. A broadcast without the status extra adds -1, so a missing
	 * code still shows up in the comparison.
	 */
	private final List<Integer> states = new ArrayList<Integer>();
	/**
	 * Registered in setUp and unregistered in tearDown, so it only hears broadcasts from the
	 * current test.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			states.add(intent.getIntExtra(Global.EXTENDED_DATA_STATUS, -1));
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Global.UserCurrentLocation = null;	// statics outlive a test
		// Reset together with the location so each test starts from the same static state.
		Global.IsActive = false;
		server = AppHost.startServer();
		AppHost.register(server, "9876543210");
		helper = new DBHelper(app);
		// The action and default category must match the ones on the service's broadcasts, or
		// states stays empty.
		IntentFilter filter = new IntentFilter("com.obdavik.BROADCAST");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);	// the manager outlives a test
		server.stop();
	}

	/** Starts one download as the app's screens do, runs it and gives the states broadcast. */
	private List<Integer> pull(int request, int type, String key, String value) throws Exception {
		// REQUEST 0 asks for a first page and 1 for the next one. REQUEST_TYPE picks the list: 0
		// main, 1 search, 3 favourite stores.
		Intent intent = new Intent(app, DataPullService.class).putExtra("com.obdavik.REQUEST", request)
				.putExtra("com.obdavik.REQUEST_TYPE", type);
		// A null key is used for the main download, which takes no extra.
		if (key != null) {
			intent.putExtra(key, value);
		}
		// Cleared before the start so the returned list holds only this run's codes.
		states.clear();
		// Robolectric only records the started intent. The download itself runs in
		// AppHost.runPulls, which must report exactly one run.
		app.startService(intent);
		assertEquals(1, AppHost.runPulls());
		// LocalBroadcastManager delivers through the main looper, so the looper runs before states
		// is copied.
		AppHost.idle(0);
		// Returns a copy because the next pull clears states.
		return new ArrayList<Integer>(states);
	}

	/** Type-0 downloads started since the last call; other started services are dropped. */
	private int startedPulls() {
		int count = 0;
		// getNextStartedService removes each intent it returns. The loop therefore empties the
		// queue, and a later call counts only services started after this one.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(DataPullService.class.getName())) {
				// Any download started by the tracking path must be the main kind, type 0.
				assertEquals(0, i.getIntExtra("com.obdavik.REQUEST_TYPE", -1));
				count++;
			}
		}
		return count;
	}

	private Notification notification() {
		// Notifications are checked under id 1. Robolectric returns null when none is shown there.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void mainDownloadStoresFirstPageAndNotifiesOutOfFront() throws Exception {
		AppHost.chooseAllCategories();
		AppHost.setLocation(LAT, LON);
		// the main screen asks for the first download; the user leaves with Back before it runs
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		// The activity queued one download during setup. It runs only now, after destroy, so the
		// app is out of front when it finishes.
		assertEquals(1, AppHost.runPulls());
		AppHost.idle(0);
		// Successful runs in this file broadcast 0 to 4. The failure cases in
		// noOfferNoneBrokenReplyAndNoLocationStoreNothing end in 5, and a reply with no vendors
		// skips 3.
		assertEquals(asList(0, 1, 2, 3, 4), states);
		// Only the first page's three vendors are marked current.
		assertEquals(asList("1", "4", "5"), AppHost.column(CURRENT));
		assertEquals(asList("1001", "1002", "1003", "1009", "1010", "1011", "1014"),
				AppHost.column("SELECT offerid FROM Offer WHERE mainoffer = 0 AND reqtype = 0 ORDER BY offerid"));
		assertEquals(asList("601", "602"), AppHost.column("SELECT scatid FROM offer_subcat WHERE offerid = 1010 ORDER BY scatid"));
		// Each value is locid and catid joined by a bar, so 11|1 means location 11 in category 1.
		assertEquals(asList("11|1", "51|6"), AppHost.column("SELECT locid || '|' || catid FROM location_cat WHERE locid IN (11, 51) ORDER BY locid"));
		// vendor 1: offer groups 1 (at two places) and 2, best score 4.5, valid 20 more days
		assertEquals(asList("2|4.5|" + LocalDate.now().plusDays(20)),
				AppHost.column("SELECT mainoffercount || '|' || mainscore || '|' || validtill FROM Vendor WHERE vendorid = 1"));
		// Location 11 carries both of vendor 1's offer groups, the same count as the vendor row.
		assertEquals(asList("2"), AppHost.column("SELECT mainoffercount FROM Location WHERE locid = 11"));
		// More pages remain, which nextPagesUntilMoreIsZero goes on to fetch.
		assertTrue(Global.hasMoreOffer(app));
		// Shown because the app was out of front and the notification preference was not turned
		// off.
		assertEquals("5 new offer.", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void locationFixStartsMainDownloadAndNextAlarm() throws Exception {
		AppHost.chooseAllCategories();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// no fix yet: the main screen downloads nothing but starts the tracking service; the user leaves
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The first started service must be the tracking service. startedPulls then drains the
		// rest and finds no download, since no location was set yet.
		Intent tracking = shadowOf(app).getNextStartedService();
		assertEquals(OfZoneService.class.getName(), tracking.getComponent().getClassName());
		assertEquals(0, startedPulls());
		// Robolectric does not run started services, so the test builds and starts the tracking
		// service from the recorded intent itself.
		Robolectric.buildService(OfZoneService.class, tracking).create().startCommand(0, 1);
		main.pause().stop().destroy();

		// The location is set only after the activity is gone, so the download can come only from
		// the tracking service.
		AppHost.setLocation(LAT, LON);
		AppHost.idle(0);
		assertEquals(1, AppHost.runPulls());
		assertEquals(asList("1", "4", "5"), AppHost.column(CURRENT));
		// The last-download time must have been written within the past minute.
		assertTrue(new Date().getTime() - Global.getLastCalledTime(app).getTime() < 60000);
		assertEquals(LAT, Global.GetUserLastLocation(app).getLatitude(), 1e-4);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The next alarm is 15 minutes ahead on the elapsed-realtime clock, with one second of
		// tolerance.
		assertEquals(SystemClock.elapsedRealtime() + 15 * 60 * 1000, alarm.getTriggerAtMs(), 1000);
	}

	@Test
	public void categoriesParameterSendsNewChoicesThenDropped() throws Exception {
		// create() handles no intent, so the helper field that onHandleIntent fills is set by
		// reflection before getCategories is called directly.
		DataPullService service = Robolectric.buildService(DataPullService.class).create().get();
		Field field = DataPullService.class.getDeclaredField("helper");	// set by onHandleIntent
		field.setAccessible(true);
		field.set(service, helper);
		// With no rows at all the result is the empty string, not a lone semicolon.
		assertEquals("", service.getCategories());
		// chosen and already sent (updatedon before senton): neither
		choice("603", "4", 1, "2024-01-01");
		assertEquals("", service.getCategories());
		// This row's updatedon equals its senton and it is still sent. Only an update strictly
		// before the last send is left out.
		choice("601", "4", 1, "2024-01-02");
		choice("602", "5", 1, "2024-01-03");
		assertEquals("(601,4),(602,5);", service.getCategories());
		// Flag 0 choices go after the semicolon, flag 1 choices before it.
		choice("101", "1", 0, "2024-01-01");
		assertEquals("(601,4),(602,5);(101,1)", service.getCategories());
		helper.getWritableDatabase().execSQL("DELETE FROM usercategories WHERE flag = 1");
		// With no flag 1 rows left, the part before the semicolon is empty but the semicolon
		// stays.
		assertEquals(";(101,1)", service.getCategories());
	}

	private void choice(String scat, String type, int flag, String updatedon) {
		// Every row gets the same senton, so updatedon alone decides whether a choice counts as
		// unsent.
		helper.getWritableDatabase().execSQL("INSERT INTO usercategories (scatid, typeid, flag, updatedon, senton)"
				+ " VALUES (?, ?, ?, ?, '2024-01-02')", new Object[] {scat, type, flag, updatedon});
	}

	@Test
	public void otherTypesKeepMainFlagsOfStoredRows() throws Exception {
		AppHost.chooseAllCategories();
		AppHost.setLocation(LAT, LON);
		// The main download first stores vendor 1 with its main offers.
		pull(0, 0, null, null);
		// favourite stores 1 (stored by the main download) and 2 (new)
		assertEquals(asList(0, 1, 2, 3, 4), pull(0, 3, "com.obdavik.VENDOR_LIST", "1,2"));
		// Vendor 1 keeps currentoffer 1 and mainoffercount 2 from the main download. New vendor 2
		// gets currentoffer 2 and mainoffercount 0. Both get disttype 3 and otheroffercount 2.
		assertEquals(asList("1|1|3|2|2", "2|2|3|0|2"), AppHost.column("SELECT vendorid || '|' || currentoffer || '|' || disttype || '|'"
				+ " || mainoffercount || '|' || otheroffercount FROM Vendor WHERE vendorid IN (1, 2) ORDER BY vendorid"));
		// Vendor 1's stored locations keep mainloc 0, while vendor 2's new location 21 is stored
		// with 1.
		assertEquals(asList("11|0", "12|0", "21|1"), AppHost.column("SELECT locid || '|' || mainloc FROM Location WHERE vendorid IN (1, 2) ORDER BY locid"));
		// Offers 1001 to 1003 keep mainoffer 0 from the main download, though their reqtype
		// becomes 3.
		assertEquals(asList("1001|0|3", "1002|0|3", "1003|0|3", "1004|1|3", "1005|1|3"),
				AppHost.column("SELECT offerid || '|' || mainoffer || '|' || reqtype FROM Offer WHERE vendorid IN (1, 2) ORDER BY offerid"));
		assertFalse(Global.hasMoreOfferOthers(app));
	}

	@Test
	public void notifiesOnlyMainDownloadsOutOfFrontWithNotificationsOn() throws Exception {
		AppHost.chooseAllCategories();
		AppHost.setLocation(LAT, LON);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The downloads run while the activity is resumed, so nothing is notified.
		AppHost.runPulls();	// in front
		assertNull(notification());
		main.pause().stop().destroy();
		// Out of front, but request type 3 still shows no notification.
		pull(0, 3, "com.obdavik.VENDOR_LIST", "1,2");
		assertNull(notification());
		// commit writes the preference synchronously. With it false, even an out-of-front main
		// download shows nothing.
		app.getSharedPreferences(Global.PREFS, Context.MODE_PRIVATE).edit().putBoolean(Global.NOTIFICATION, false).commit();
		pull(0, 0, null, null);
		assertNull(notification());
	}

	@Test
	public void noOfferNoneBrokenReplyAndNoLocationStoreNothing() throws Exception {
		// No location has been set yet, so the run goes from 0 straight to 5.
		assertEquals(asList(0, 5), pull(0, 1, "com.obdavik.SEARCH_KEY", "coffee"));
		AppHost.setLocation(LAT, LON);
		// A search matching nothing broadcasts 0, 1, 2, 4, skipping 3.
		assertEquals(asList(0, 1, 2, 4), pull(0, 1, "com.obdavik.SEARCH_KEY", "zzz"));
		// a page without MORE (the stand-in always sends it)
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/", ex -> {
			byte[] body = ("<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body><getVendorsJSON1Response"
					+ " xmlns=\"http://tempuri.org/\"><getVendorsJSON1Result>{\"VENDOR\":{\"VENDORCURR\":[],\"VENDORNEW\":[{\"MRC_ID\":\"1\","
					+ "\"COMPANY_NAME\":\"Urban Threads\",\"MRC_TYPE\":\"PRE\",\"RATING\":\"4.2\"}],\"LOCATION\":[],\"OFFER\":[]}}"
					+ "</getVendorsJSON1Result></getVendorsJSON1Response></Body></Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		broken.start();
		// The next download is sent to this server by swapping the http.proxyPort property for its
		// port. The old value is restored in finally.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(broken.getAddress().getPort()));
		try {
			// A reply without MORE stops after 1 and 2 with 5.
			assertEquals(asList(0, 1, 2, 5), pull(0, 1, "com.obdavik.SEARCH_KEY", "shirts"));
		} finally {
			broken.stop(0);
			System.setProperty("http.proxyPort", port);
		}
		server.stop();	// no answer: NONE
		// With no server answering, the run stops after 1.
		assertEquals(asList(0, 1, 5), pull(0, 1, "com.obdavik.SEARCH_KEY", "shirts"));
		// None of the four runs stored a vendor.
		assertEquals(asList("0"), AppHost.column("SELECT count(*) FROM Vendor"));
	}

	@Test
	public void nextPagesUntilMoreIsZero() throws Exception {
		AppHost.chooseAllCategories();
		AppHost.setLocation(LAT, LON);
		pull(0, 0, null, null);
		// REQUEST 1 fetches the second page, after which no further page is reported.
		assertEquals(asList(0, 1, 2, 3, 4), pull(1, 0, null, null));
		assertFalse(Global.hasMoreOffer(app));
		// After two pages all six vendors are current.
		assertEquals(asList("1", "2", "3", "4", "5", "6"), AppHost.column(CURRENT));
	}

	@Test
	public void newFixDownloadsOnlyAfterAnHourOrAKilometre() throws Exception {
		AppHost.setLocation(LAT, LON);
		// Started directly rather than by an alarm, with the location already set.
		Robolectric.buildService(OfZoneService.class).create().startCommand(0, 1);
		AppHost.idle(60000);	// no fix in a minute: the listeners stop till the alarm
		assertEquals(asList(), shadowOf(lm()).getLocationUpdateListeners());
		// No categories are chosen, so the reading starts no download, yet the next alarm is still
		// set.
		assertEquals(0, fix(LAT, LON));	// no categories
		// Still a single alarm after this run, and again at the end.
		assertEquals(1, alarms().getScheduledAlarms().size());
		AppHost.chooseAllCategories();
		// Backdates the last download to 30 minutes ago at the centre.
		lastDownload(30);
		assertEquals(0, fix(LAT + 0.0045, LON));	// 500 m in half an hour
		// 0.0108 degrees of latitude times about 111 km per degree gives 1.2 km, more than a
		// kilometre.
		assertEquals(1, fix(LAT + 0.0108, LON));	// 1.2 km
		// The download stores this reading as the last location, so later distances are measured
		// from here.
		assertEquals(LAT + 0.0108, Global.GetUserLastLocation(app).getLatitude(), 1e-4);
		lastDownload(61);
		// Zero distance from the reset location, but 61 minutes have passed, so a download starts
		// on time alone.
		assertEquals(1, fix(LAT, LON));
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	/** The alarm starts the tracking, a GPS fix a second later stops it; gives the downloads started. */
	private int fix(double lat, double lon) {
		// Drains earlier started services so the return counts only this reading's downloads.
		startedPulls();
		// Starts the tracking service from the intent saved in the next alarm's PendingIntent, as
		// the alarm would.
		Robolectric.buildService(OfZoneService.class, shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent()).create().startCommand(0, 1);
		// Listeners must be registered at this point for simulateLocation to reach them.
		assertFalse(shadowOf(lm()).getLocationUpdateListeners().isEmpty());
		// One second passes before the reading arrives.
		AppHost.idle(1000);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Both the wall-clock time and the elapsed-realtime time are set to now, as a live reading
		// carries.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm()).simulateLocation(location);
		AppHost.idle(0);
		// Handling the reading leaves no listener registered.
		assertEquals(asList(), shadowOf(lm()).getLocationUpdateListeners());
		return startedPulls();
	}

	private LocationManager lm() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The last download was the given minutes ago, at the town centre. */
	private void lastDownload(int minutes) {
		// Formats the backdated time with Global.DATE_FORMAT in Locale.US before storing it under
		// LAST_CALLED_TIME. minutes * 60000L is computed in long.
		String time = new SimpleDateFormat(Global.DATE_FORMAT, Locale.US).format(new Date(System.currentTimeMillis() - minutes * 60000L));
		app.getSharedPreferences(Global.PREFS, Context.MODE_PRIVATE).edit().putString(Global.LAST_CALLED_TIME, time).commit();
		Location place = new Location("A");
		place.setLatitude(LAT);
		place.setLongitude(LON);
		// Also resets the last location to the centre, so distance checks start from there.
		Global.setUserLastLocation(app, place);
	}

	@Test
	public void openingAppRemovesExpiredOffersButKeepsSaved() throws Exception {
		AppHost.chooseAllCategories();
		AppHost.setLocation(LAT, LON);
		pull(0, 0, null, null);
		// vendor 1's offers ran out yesterday; 1003 was saved
		helper.getWritableDatabase().execSQL("UPDATE Offer SET validtill = ? WHERE vendorid = 1", new Object[] {LocalDate.now().minusDays(1)});
		// Marks 1003 as saved, which should protect it from the expiry cleanup.
		helper.saveOffer(1003);
		// Opening and leaving the main screen runs the removal of expired offers.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		// Offers 1001 and 1002 are gone, 1003 stays because it is saved, and the other vendors'
		// offers are untouched.
		assertEquals(asList("1003", "1009", "1010", "1011", "1014"), AppHost.column("SELECT offerid FROM Offer ORDER BY offerid"));
		// The removed offers' subcategory links are removed with them.
		assertEquals(asList("0"), AppHost.column("SELECT count(*) FROM offer_subcat WHERE offerid IN (1001, 1002)"));
		// Vendor 1's mainoffercount falls from 2 to 1 after the removal.
		assertEquals(asList("1"), AppHost.column("SELECT mainoffercount FROM Vendor WHERE vendorid = 1"));
	}
}
