/*
 * Robolectric tests that drive the offer list, the Redeem screen with its rating dialog, and the
 * map screen against a local BackendServer that is started before each test and stopped after it.
 * The helpers build on one another. list() waits for offer rows. openRedeem() goes from the first
 * row to the Redeem screen of offer 1007. submit() and rate() tap a button and wait out any
 * ProgressDialog before reading the latest toast. redeemFlag() reads the stored result back
 * through DBHelper. Each test checks the screens, the local database and, through WebService, the
 * server's own answers.
 */
package com.obdavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.obdavik.library.DBHelper;
import com.obdavik.objectitem.ButtonItem;
import com.obdavik.objectitem.DataObject;
import com.obdavik.service.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RedeemMapTest {
	/**
	 * Started anew for every test, so points and redemptions from one test never carry into the
	 * next.
	 */
	private BackendServer server;
	private DBHelper helper;
	private Activity main;

	/**
	 * Registration, category choice and location are all put in place before MainActivity is
	 * built, so the activity starts with a stored user and a position to list offers around.
	 */
	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		AppHost.register(server, "9876543210");
		AppHost.chooseAllCategories();
		AppHost.setLocation(12.97, 77.59);
		helper = new DBHelper(RuntimeEnvironment.getApplication());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Runs the pending pulls and then blocks until the list has at least one row, because callers
	 * click row 0 straight away.
	 */
	private ListView list() throws Exception {
		final ListView lv = (ListView) main.findViewById(android.R.id.list);
		AppHost.runPulls();
		AppHost.waitFor(() -> lv.getCount() > 0);
		return lv;
	}

	/** Opens the first row's details (Glow Salon and Spa, Koramangala nearest) and taps its offer's redeem button. */
	private Redeem openRedeem() throws Exception {
		ListView lv = list();
		// The row is clicked through performItemClick with its own view and id, which is the same
		// path a real tap takes to open the details screen.
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		ViewPager pager = (ViewPager) AppHost.next().findViewById(R.id.pager);
		// Defaults to the first page, then takes any page the pager has created whose vendor text
		// matches, so the search does not depend on which page the pager shows first.
		View page = pager.getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if ("Glow Salon and Spa".equals(((TextView) pager.getChildAt(i).findViewById(R.id.vendor)).getText().toString()))
				page = pager.getChildAt(i);
		}
		ListView offers = (ListView) page.findViewById(R.id.listOfferDetails);
		// Checks that the first offer row holds the expected offer before its redeem button is
		// tapped, so later checks on offer 1007 are known to target the right row.
		assertEquals("Full body spa 35% off on weekdays", ((TextView) offers.getChildAt(0).findViewById(R.id.txtOfrList)).getText().toString());
		offers.getChildAt(0).findViewById(R.id.imgBtnOfrRedeem).performClick();
		return (Redeem) AppHost.next();
	}

	/** Types the code, taps Redeem and waits for the reply; returns the toast shown, if any. */
	private String submit(Redeem redeem, String code) throws Exception {
		// Both shadows are cleared so that the latest toast and the latest dialog can only come
		// from this submit, not from an earlier step.
		ShadowToast.reset();
		ShadowDialog.reset();
		((EditText) redeem.findViewById(R.id.txtCode)).setText(code);
		redeem.findViewById(R.id.btnSubmit).performClick();
		// If no ProgressDialog was shown, the code was refused before any call was made, and there
		// is nothing to wait for; the method then returns null when no toast was shown.
		final Dialog progress = ShadowDialog.getLatestDialog();
		if (progress instanceof ProgressDialog)
			AppHost.waitFor(() -> !progress.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	/** The stored redeem flag of offer 1007 (0 open, 1 redeemed, 2 redeemed and rated). */
	private int redeemFlag() {
		// The cursor's row is taken to exist; the result of moveToFirst is not checked.
		Cursor c = helper.getOfferById(1007);
		c.moveToFirst();
		int flag = helper.getRedeemFlag(c);
		c.close();
		return flag;
	}

	@Test
	public void rightCodeRedeemsAndRatingClosesScreen() throws Exception {
		Redeem redeem = openRedeem();
		// The Redeem screen receives the offer, location and vendor ids as string extras.
		assertEquals(Arrays.asList("1007", "32", "3"), Arrays.asList(redeem.getIntent().getStringExtra("offerId"),
				redeem.getIntent().getStringExtra("locId"), redeem.getIntent().getStringExtra("vendorId")));
		submit(redeem, "SPA3");
		// A correct four-character code opens the rating dialog and sets the flag to 1, meaning
		// redeemed but not yet rated.
		assertTrue(redeem.dialog.isShowing());
		assertEquals(1, redeemFlag());
		// The stand-in credited the offer's 50 points.
		ArrayList<DataObject> param = new ArrayList<DataObject>();
		param.add(new DataObject("customerId", helper.getUserId()));
		// The points are read through the same WebService call the app makes, so the check covers
		// the server's ledger rather than the screen.
		assertEquals("50", WebService.invokeOzService(param, "getUserPoints"));

		// A tap at 70% of the bar is the fourth star.
		tapStars(redeem, 0.7f);
		// The dialog's label follows the chosen star; a tap at 0.1 of the width reads "Very Poor"
		// in the test further down.
		assertEquals("Good", ((TextView) redeem.dialog.findViewById(R.id.txtRating)).getText().toString());
		assertEquals("Thanks for your feedback", rate(redeem));
		// Once the rating has been sent, the flag moves to 2 and the screen finishes.
		assertEquals(2, redeemFlag());
		assertTrue(redeem.isFinishing());
	}

	/** A finger down and up on the rating dialog's stars at the given fraction of the bar's width. */
	private void tapStars(Redeem redeem, float at) {
		View v = redeem.dialog.findViewById(R.id.ratingbarVendor);
		// Both events share one timestamp and hit the vertical middle of the bar, with metaState
		// 0, so only the horizontal fraction picks the star.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * at, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth() * at, v.getHeight() / 2f, 0));
	}

	/** Taps Rate and waits for the reply, if a call was made; returns the toast shown. */
	private String rate(Redeem redeem) throws Exception {
		ShadowToast.reset();
		ShadowDialog.reset();
		redeem.dialog.findViewById(R.id.btnRate).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		if (progress instanceof ProgressDialog)
			AppHost.waitFor(() -> !progress.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void codeOfOtherLengthIsRefusedUnsentAndWrongCodeByStandIn() throws Exception {
		Redeem redeem = openRedeem();
		// The correct code "SPA3" has four characters, so a code of three, five or zero characters
		// gets the same toast and shows no dialog, meaning no request is sent.
		for (String code : new String[] { "SPA", "SPA33", "" }) {
			assertEquals("Invalid offer code", submit(redeem, code));
			assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		}
		// Another offer's code: sent, refused.
		assertEquals("Invalid offer code", submit(redeem, "UT30"));
		assertFalse(ShadowDialog.getShownDialogs().isEmpty());
		assertNull(redeem.dialog);
		assertEquals(0, redeemFlag());
	}

	@Test
	public void ratingNeedsAStarAndTheStandIn() throws Exception {
		Redeem redeem = openRedeem();
		submit(redeem, "SPA3");
		// Tapping Rate with no star chosen is refused on the device, without any call.
		assertEquals("Please select a star", rate(redeem));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		tapStars(redeem, 0.1f);
		assertEquals("Very Poor", ((TextView) redeem.dialog.findViewById(R.id.txtRating)).getText().toString());
		// With the server stopped, the rating call fails. The dialog stays open, the flag stays 1
		// and the activity does not finish, so the user can try again.
		server.stop();
		assertEquals("Problem occured.", rate(redeem));
		assertTrue(redeem.dialog.isShowing());
		assertEquals(1, redeemFlag());
		assertFalse(redeem.isFinishing());
	}

	@Test
	public void mapShowsListedLocationsFiltersByCategoryAndOpensDetails() throws Exception {
		// The map refuses to open while the list is still empty; once list() has loaded rows, the
		// same menu item opens MapActivity.
		shadowOf(main).clickMenuItem(R.id.action_map);
		assertEquals("No offer in list to show in Map", ShadowToast.getTextOfLatestToast());
		list();
		shadowOf(main).clickMenuItem(R.id.action_map);
		MapActivity map = (MapActivity) AppHost.next();
		// Every location of the listed vendors within the stand-in's 10 km (not Whitefield).
		List<String> all = titles(map);
		assertEquals(Arrays.asList("Urban Threads, MG Road", "Urban Threads, Jayanagar", "StepUp Shoes, Brigade Road",
				"Glow Salon and Spa, Indiranagar", "Glow Salon and Spa, Koramangala", "Spice Route Kitchen, Church Street",
				"Bean There Cafe, Cubbon Park", "Bean There Cafe, Malleswaram", "FitFoot Sports, Majestic"), all);
		// The bar holds the categories of those locations; Beauty (4) shows only the salon's, a second tap all again.
		ListView bar = (ListView) map.findViewById(R.id.listButtonBar);
		// Collects the category id of each ButtonItem in the order the bar lists them.
		List<Integer> cats = new ArrayList<Integer>();
		for (int i = 0; i < bar.getCount(); i++)
			cats.add(((ButtonItem) bar.getItemAtPosition(i)).id);
		assertEquals(Arrays.asList(1, 2, 4, 6), cats);
		// Position 2 holds id 4. The first tap on it keeps only that category's markers, and a
		// second tap on the same button brings all of them back.
		bar.performItemClick(bar.getChildAt(2), 2, bar.getItemIdAtPosition(2));
		assertEquals(Arrays.asList("Glow Salon and Spa, Indiranagar", "Glow Salon and Spa, Koramangala"), titles(map));
		bar.performItemClick(bar.getChildAt(2), 2, bar.getItemIdAtPosition(2));
		assertEquals(all, titles(map));
		// Marker 3 is "Glow Salon and Spa, Indiranagar" in the list above. Its info window opens
		// the details screen with Source 1, vendor 3 and location 31, and that screen shows the
		// single location as "( 1 of 1 )".
		map.map.performInfoWindowClick(map.map.getMarkers().get(3));
		Activity details = AppHost.next();
		assertEquals(1, details.getIntent().getIntExtra("Source", -1));
		assertEquals(3, details.getIntent().getLongExtra("VendorId", 0));
		assertEquals(31, details.getIntent().getLongExtra("LocId", 0));
		assertTrue(AppHost.screen(details).contains("Glow Salon and Spa\n  Indiranagar\n  ( 1 of 1 )"));
	}

	/**
	 * Joins each marker's title and snippet in the map's marker order, so a comparison checks both
	 * which markers are shown and their order.
	 */
	private List<String> titles(MapActivity map) {
		List<String> out = new ArrayList<String>();
		for (Marker m : map.map.getMarkers())
			out.add(m.getTitle() + ", " + m.getSnippet());
		return out;
	}
}
