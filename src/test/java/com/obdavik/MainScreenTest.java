/*
 * Tests MainActivity's main list, drawer, category bar and empty states under Robolectric against
 * a BackendServer, which setUp starts and calls AppHost.register with and tearDown stops. Most
 * tests open the screen through open, which chooses every category and sets the location before
 * setup. They then run the queued downloads with pullAll, which keeps running rounds and idling so
 * a list that lays out short can ask for its next page. Rows are read back as text by rows and
 * names, and compared with CENTRE_ROWS or with vendor name lists.
 */
package com.obdavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obdavik.fragments.CategorySettings;
import com.obdavik.fragments.FollowList;
import com.obdavik.fragments.NearByList;
import com.obdavik.fragments.OZSettings;
import com.obdavik.fragments.RewardFragment;
import com.obdavik.fragments.SavedOffersFragment;
import com.obdavik.library.DBHelper;
import com.obdavik.service.NetworkReceiver;
import com.obdavik.service.OfZoneService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	// the six vendors the stand-in has within 10 km of the town centre, as the list orders them
	private static final String CENTRE_ROWS = "Glow Salon and Spa|4.5|Haircut and head massage combo at Rs 499|25%|2 OFFERS|new\n"
			+ "Urban Threads|4.0|Flat 30% off on men's shirts|30%|2 OFFERS|new\n"
			+ "Bean There Cafe|4.5|Any large coffee for Rs 99|20%|1 OFFER|new\n"
			+ "Spice Route Kitchen|4.0|Lunch buffet 15% off|15%|2 OFFERS|new\n"
			+ "StepUp Shoes|4.0|20% off on running shoes|20%|2 OFFERS|new\n"
			+ "FitFoot Sports|3.5|Sports shoes and track pants combo 25% off|25%|1 OFFER|new\n";
	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		AppHost.register(server, "9876543210");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the main screen as Android does, at the given place, with every category chosen. */
	private ActivityController<MainActivity> open(double lat, double lon) {
		// Categories and location are set before setup so the screen's first resume already sees
		// them.
		AppHost.chooseAllCategories();
		AppHost.setLocation(lat, lon);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Runs the downloads the app starts, letting the list lay out (and page) between them. */
	private static int pullAll() throws Exception {
		int count = 0, n;
		// Repeats until a round runs nothing. The 100 ms idle lets the list lay out and ask for
		// another page, which the next round then runs.
		while ((n = AppHost.runPulls()) > 0) {
			count += n;
			AppHost.idle(100);
		}
		return count;
	}

	private static ListView list(FragmentActivity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** Each list row as "vendor|rating|offer|discount|count|new"; footers by their text or kind. */
	private static String rows(ListView lv) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++) {
			// A null convertView inflates a fresh row each time, so the text does not depend on
			// recycled views.
			View row = lv.getAdapter().getView(i, null, lv);
			// A row with no vendor field is a footer. A ViewGroup footer is written as the text of
			// its second child, and any other as its class name, for example ImageButton.
			if (row.findViewById(R.id.vendor) == null) {
				out.append(row instanceof ViewGroup ? ((TextView) ((ViewGroup) row).getChildAt(1)).getText() : row.getClass().getSimpleName()).append('\n');
				continue;
			}
			// The discount counts only when visible. A hidden one leaves the field empty.
			boolean disc = row.findViewById(R.id.discPercentage).getVisibility() == View.VISIBLE;
			// The rating is a float, so it prints as 4.5 or 4.0, as in CENTRE_ROWS.
			out.append(text(row, R.id.vendor)).append('|').append(((RatingBar) row.findViewById(R.id.ConsumerRating)).getRating())
					.append('|').append(text(row, R.id.offer)).append('|').append(disc ? text(row, R.id.discPercentage) : "")
					.append('|').append(text(row, R.id.txtOfferCount))
					.append(row.findViewById(R.id.flag_new).getVisibility() == View.VISIBLE ? "|new" : "").append('\n');
		}
		return out.toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void click(ListView lv, int position) {
		// Goes through the list's item click listener with a freshly made row. The idle then runs
		// whatever the click posted.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
		AppHost.idle(0);
	}

	@Test
	public void drawerRowsOpenTheirScreens() throws Exception {
		DBHelper helper = new DBHelper(app);
		// One day back in yyyy-MM-dd, so both inserted offers are already expired.
		String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 86400000L));
		for (int id = 1; id <= 2; id++) {
			ContentValues offer = new ContentValues();
			offer.put("offerid", id);
			offer.put("vendorid", 1);
			offer.put("validtill", yesterday);
			// Offer 1 gets saved 0 and offer 2 gets saved 1.
			offer.put("saved", id - 1);
			helper.getWritableDatabase().insert("Offer", null, offer);
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the screen must cancel this notification under id 1.
		nm.notify(1, new Notification());

		FragmentActivity main = open(12.97, 77.59).get();
		// the expired offer that is not saved is gone, the notification too, the service started once
		Cursor left = helper.getReadableDatabase().rawQuery("SELECT offerid FROM Offer", null);
		assertTrue(left.moveToFirst());
		assertEquals(1, left.getCount());
		assertEquals(2, left.getInt(0));
		assertNull(shadowOf(nm).getNotification(1));
		int services = 0;
		// Drains every started service intent, counting the tracking ones, of which exactly one is
		// expected.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			services += OfZoneService.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
		}
		assertEquals(1, services);

		ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
		String invite = "Invite code - " + helper.getRefCode();
		// Nine labelled rows plus the invite row at position 9.
		assertEquals(10, drawer.getCount());
		assertEquals(invite, text(drawer.getAdapter().getView(9, null, drawer), R.id.title));
		String[] labels = {"Reward points", "Categories", "Favourites", "Saved offers", "Near by", "Tell a friend",
				"Location settings", "Settings", "Contact us"};
		Class<?>[] screens = {RewardFragment.class, CategorySettings.class, FollowList.class, SavedOffersFragment.class,
				NearByList.class, null, null, OZSettings.class, null};
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], text(drawer.getAdapter().getView(i, null, drawer), R.id.title));
			if (screens[i] != null) {
				click(drawer, i);
				assertEquals(screens[i], main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getClass());
			}
		}
		// Row 5 opens a share chooser whose first row repeats the invite code.
		click(drawer, 5);
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share via", shadowOf(share).getTitle().toString());
		assertEquals(invite, text(share.getListView().getAdapter().getView(0, null, share.getListView()), R.id.title));
		share.dismiss();
		// Row 6 opens the system location settings.
		click(drawer, 6);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		// Row 8 opens the contact page with ACTION_VIEW.
		click(drawer, 8);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.offers-app.example/contactapp.html", browser.getDataString());
		// back on the main list, rebuilt at each screen change, its network receiver is there once
		main.getSupportFragmentManager().popBackStackImmediate();
		int receivers = 0;
		// Exactly one NetworkReceiver registration means the rebuilds did not pile receivers up.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			receivers += w.getBroadcastReceiver() instanceof NetworkReceiver ? 1 : 0;
		}
		assertEquals(1, receivers);
	}

	@Test
	public void refreshDownloadsAndListsOffers() throws Exception {
		// far from every store: the download at once finds nothing and offers Refresh
		FragmentActivity main = open(13.5, 78.5).get();
		// One download runs and finds nothing.
		assertEquals(1, pullAll());
		assertEquals("No offers available near you present location.", text(main.getWindow().getDecorView(), R.id.txtEmpty));
		View refresh = main.findViewById(R.id.ImgBtnRefresh);
		assertEquals(View.VISIBLE, refresh.getVisibility());

		AppHost.setLocation(12.97, 77.59);
		refresh.performClick();
		// Refresh queues a download whose full first page then asks for the second, so two run.
		assertEquals(2, pullAll());
		assertEquals(CENTRE_ROWS, rows(list(main)));
	}

	@Test
	public void scrollingPagesUntilNoMoreOffers() throws Exception {
		FragmentActivity main = open(12.97, 77.59).get();
		// three vendors a page: the first page fills the screen's end, which asks for the second
		assertEquals(2, pullAll());
		ListView lv = list(main);
		assertEquals(CENTRE_ROWS, rows(lv));
		// No loading footer is left once the last page is in.
		assertEquals(0, lv.getFooterViewsCount());
		lv.setSelection(lv.getCount() - 1);
		// Selecting the last row asks for nothing more.
		assertEquals(0, pullAll());
		assertEquals(0, lv.getFooterViewsCount());
	}

	@Test
	public void categoryBarFiltersRows() throws Exception {
		ActivityController<MainActivity> controller = open(12.97, 77.59);
		FragmentActivity main = controller.get();
		pullAll();
		ListView bar = (ListView) main.findViewById(R.id.listButtonBar);
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonBar).getVisibility());
		// The bar's left edge meets the list's right edge, so the rows sit beside the bar rather
		// than under it.
		assertEquals(main.findViewById(R.id.buttonBar).getLeft(), list(main).getRight());	// rows beside the bar
		assertEquals(4, bar.getCount());
		// Category position 3 leaves two vendors.
		click(bar, 3);
		assertEquals("Bean There Cafe|Spice Route Kitchen|", names(list(main)));
		// back from an offer the list is rebuilt unfiltered, and the same tap filters again
		controller.pause().resume();
		click(bar, 3);
		assertEquals("Bean There Cafe|Spice Route Kitchen|", names(list(main)));
		// A second tap on the same category, with no rebuild in between, clears the filter and
		// brings back all six rows.
		click(bar, 3);
		assertEquals(CENTRE_ROWS, rows(list(main)));
	}

	@Test
	public void showAllListsEarlierVendors() throws Exception {
		ActivityController<MainActivity> controller = open(12.97, 77.59);
		pullAll();
		// the user leaves, moves to Whitefield and comes back: only one store there
		controller.pause().stop();
		// A point east of the centre where only one stored vendor is in reach.
		AppHost.setLocation(12.9698, 77.75);
		controller.restart().start().resume();
		// Coming back runs one download for the new place.
		assertEquals(1, pullAll());
		ListView lv = list(controller.get());
		// One vendor row followed by an ImageButton footer.
		assertEquals("Bean There Cafe|ImageButton|", names(lv));
		// The footer's click adds the vendors stored earlier after the nearby one.
		lv.getAdapter().getView(1, null, lv).performClick();
		AppHost.idle(0);
		assertEquals("Bean There Cafe|Glow Salon and Spa|Urban Threads|Spice Route Kitchen|StepUp Shoes|FitFoot Sports|", names(lv));
	}

	@Test
	public void withoutCategoriesOrNetworkNothingIsDownloaded() throws Exception {
		AppHost.setLocation(12.97, 77.59);
		// With no category chosen, the screen shows an empty text and an alert and queues nothing.
		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("No category selected", text(main.getWindow().getDecorView(), R.id.txtEmpty));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please select categories of your interest to get relevant offers.", shadowOf(alert).getMessage().toString());
		assertEquals(0, pullAll());
		// The positive button opens CategorySettings.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertEquals(CategorySettings.class, main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getClass());

		AppHost.chooseAllCategories();
		// A null active network makes the next screen show the no-connection toast and queue
		// nothing, even with categories chosen.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Not Connected to Internet", ShadowToast.getTextOfLatestToast());
		assertEquals(0, pullAll());
	}

	/** The vendor names of the rows, footers by their kind. */
	private static String names(ListView lv) {
		// Keeps the first field of each row text. Footers already appear as their text or class
		// name, so they keep their place, and each entry ends with a bar.
		StringBuilder out = new StringBuilder();
		for (String row : rows(lv).split("\n")) {
			out.append(row.split("\\|")[0]).append('|');
		}
		return out.toString();
	}
}
