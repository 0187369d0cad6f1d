/*
 * Robolectric tests that drive the main screen's vendor list into the details pager, the
 * per-vendor offer slides, blocking, the blocked list and the report dialog, checking both the
 * views and what DBHelper finds stored. Before each test a BackendServer is started and
 * MainActivity is opened through AppHost; after each test the server is stopped. Most tests reach
 * a screen through open(), which finds a vendor's row by its item id, taps or long-presses it,
 * pauses the main screen and takes the next activity from AppHost. Other helpers lay lists out to
 * get row views and read texts and drawable resource ids. Results of background work, such as
 * image loads and server calls, are awaited with AppHost.waitFor or idle rather than asserted at
 * once.
 */
package com.obdavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obdavik.library.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import standin.BackendServer;

/** Offer details, one vendor's offers, block, blocked list and report, opened from the lists after a download. */
@RunWith(RobolectricTestRunner.class)
public class OfferScreensTest {
	/**
	 * Some tests stop the server partway through, so the screens run against a server that cannot
	 * be reached.
	 */
	private BackendServer server;
	private ActivityController<MainActivity> main;
	private DBHelper db;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		// The list this leaves on the main screen is what open() and ids() search.
		main = AppHost.openMainScreen(server, "9876501234");
		// Built on the application context, so value() reads the same database the screens write
		// to.
		db = new DBHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * This is whichever fragment list the main screen shows now; after the drawer and Settings
	 * navigation it is the blocked list.
	 */
	private ListView list() {
		return (ListView) main.get().findViewById(android.R.id.list);
	}

	/**
	 * Adapter item ids in row order; open() relies on each row's item id being its vendor id.
	 */
	private static List<Long> ids(ListView list) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(list.getAdapter().getItemId(i));
		return ids;
	}

	/** Taps (or long presses) the shown list's row of the vendor; the screen it starts. */
	private Activity open(long vendorId, boolean longPress) throws Exception {
		ListView list = list();
		int pos = ids(list).indexOf(vendorId);
		if (longPress) {
			// Calls the long-click listener directly with a null view, as no row view is needed
			// for the click.
			list.getOnItemLongClickListener().onItemLongClick(list, null, pos, vendorId);
		} else {
			list.performItemClick(null, pos, vendorId);
		}
		// The main screen is paused as it would be when the new screen comes to front;
		// AppHost.next() then gives that screen.
		main.pause();
		return AppHost.next();
	}

	private static View page(Activity a) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// Takes the fragment the pager's adapter gives for the current item and returns its view.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	/** Lays the list out; its row views. */
	private static List<View> rows(ListView list) {
		// Idling first lets posted adapter updates run; the layout then creates child views only
		// for rows that fit in 480 by 1600 pixels.
		AppHost.idle(0);
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
		return rows;
	}

	private static View offer(View page) {
		// The first laid-out row, which is the shown location's first offer.
		return rows((ListView) page.findViewById(R.id.listOfferDetails)).get(0);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int icon(View v, int id) {
		// Robolectric records the drawable resource an image came from, so icon states compare as
		// R.drawable ids.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A number stored for the offer or vendor: value("Offer", "saved", 1011). */
	private int value(String table, String column, long id) {
		// The key column is the lowercased table name plus "id". For example, value("Offer",
		// "saved", 1011) runs SELECT saved FROM Offer WHERE offerid = 1011 and returns the first
		// column of the first row.
		return (int) DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT " + column + " FROM " + table
				+ " WHERE " + table.toLowerCase(Locale.US) + "id = " + id, null);
	}

	/**
	 * Today shifted by the given number of days, in the "dd-MMM" US form that the offer period
	 * text uses; day(-2) is two days ago.
	 */
	private static String day(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days);
		return new SimpleDateFormat("dd-MMM", Locale.US).format(cal.getTime());
	}

	private static Intent started() {
		// Idling first lets clicks' posted work start their activities. Each call takes one intent
		// off the queue and gives null when none is left.
		AppHost.idle(0);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	private static String toast() {
		// The latest toast of the test, which stays until ShadowToast is reset.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void rowOpensDetailsWithNearestLocationOffersCallMapAndSwipe() throws Exception {
		// A plain tap on vendor 5 opens the details pager at that vendor.
		Activity details = open(5, false);
		View page = page(details);
		assertEquals("Bean There Cafe", text(page, R.id.vendor));
		assertNotNull(((TextView) page.findViewById(R.id.vendor)).getTypeface());	// the screen's font
		assertEquals(4.3f, ((RatingBar) page.findViewById(R.id.ConsumerRating)).getRating(), 0.25f);
		assertEquals("Cubbon Park", text(page, R.id.location_name));
		// Vendor 5 has two locations, and the first one shown is the nearer.
		assertEquals("( 1 of 2 )", text(page, R.id.location_ind));
		assertEquals("3 Kasturba Road, Bengaluru 560001", text(page, R.id.txtAddress));
		assertEquals("08041110051", text(page, R.id.txtPhoneNumber));
		View row = offer(page);
		assertEquals("1", text(row, R.id.txtSerial));
		assertEquals("Any large coffee for Rs 99", text(row, R.id.txtOfrList));
		// The offer runs from two days ago to thirty days ahead.
		assertEquals(day(-2) + " To " + day(30), text(row, R.id.txtOfrDuration));
		assertEquals("20%", text(row, R.id.txtDiscount));
		final View logo = page.findViewById(R.id.list_image), store = page.findViewById(R.id.imgStore);
		// Both images turn into BitmapDrawables only once their background loads finish.
		AppHost.waitFor(() -> ((ImageView) logo).getDrawable() instanceof BitmapDrawable
				&& ((ImageView) store).getDrawable() instanceof BitmapDrawable);
		// the shown location's offers are sent to setRead and marked read
		AppHost.waitFor(() -> value("Offer", "readflag", 1011) == 1);
		// Offer 1014 belongs to the other location, so it is not marked read yet.
		assertEquals(0, value("Offer", "readflag", 1014));

		// A tap on the address block asks for confirmation before calling.
		click(page, R.id.layout_address);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to call ?", text(ask.getWindow().getDecorView(), R.id.txtMessage));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:08041110051", call.getDataString());
		// a maps app is installed, so the map button sends the directions intent
		Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=12.976300,77.592900"));
		ResolveInfo maps = new ResolveInfo();
		maps.activityInfo = new ActivityInfo();
		maps.activityInfo.packageName = "maps";
		maps.activityInfo.name = "Maps";
		shadowOf(details.getPackageManager()).addResolveInfoForIntent(directions, maps);
		click(page, R.id.btnMap);
		// Only the data URIs are compared.
		assertEquals(directions.getData(), started().getData());

		// swiping shows the next vendor of the list
		((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(ids(list()).indexOf(4L));
		assertEquals("Spice Route Kitchen", details.getTitle());
		assertEquals("Spice Route Kitchen", text(page(details), R.id.vendor));
	}

	@Test
	public void locationsGoNearestFirstWithPrevNextOffAtTheEnds() throws Exception {
		View page = page(open(5, false));
		View prev = page.findViewById(R.id.btnPrev);
		View next = page.findViewById(R.id.btnNext);
		assertEquals(R.drawable.left_arrow_off, icon(page, R.id.btnPrev));
		assertEquals(R.drawable.right_arrow, icon(page, R.id.btnNext));
		prev.performClick();
		assertEquals("( 1 of 2 )", text(page, R.id.location_ind));

		// Malleswaram is farther; with the stand-in down, setRead marks its offer -1
		server.stop();
		// Next moves to the farther location, whose offer is sent to setRead while the server is
		// down.
		next.performClick();
		assertEquals("Malleswaram", text(page, R.id.location_name));
		assertEquals("( 2 of 2 )", text(page, R.id.location_ind));
		assertEquals("Any large coffee for Rs 99", text(offer(page), R.id.txtOfrList));
		assertEquals(R.drawable.right_arrow_off, icon(page, R.id.btnNext));
		// At the last location Next is both drawn off and made unclickable.
		assertFalse(next.isClickable());
		assertEquals(R.drawable.left_arrow, icon(page, R.id.btnPrev));
		AppHost.waitFor(() -> value("Offer", "readflag", 1014) == -1);
		prev.performClick();
		assertEquals("Cubbon Park", text(page, R.id.location_name));
		assertEquals(R.drawable.left_arrow_off, icon(page, R.id.btnPrev));
		// Back at the first location Next is clickable again and Prev is off.
		assertTrue(next.isClickable());

		// one location: Next stays off; no store picture to be had: the default one
		View single = page(open(2, false));
		assertEquals("( 1 of 1 )", text(single, R.id.location_ind));
		assertFalse(single.findViewById(R.id.btnNext).isClickable());
		assertEquals(R.drawable.right_arrow_off, icon(single, R.id.btnNext));
		// A fixed wait gives the failed picture load time to set the default image.
		Thread.sleep(300);
		assertEquals(R.drawable.no_img, icon(single, R.id.imgStore));
	}

	@Test
	public void saveTogglesAndRedeemIsOnlyForUnredeemedOffersOfNonPostVendors() throws Exception {
		Activity details = open(5, false);
		// Each tap on the save button toggles Offer.saved and shows a toast.
		offer(page(details)).findViewById(R.id.imgBtnOfrSaved).performClick();
		assertEquals("Offer Saved", toast());
		assertEquals(1, value("Offer", "saved", 1011));
		// The row is fetched anew after each change, since rows() lays the list out again.
		assertEquals(R.drawable.saved, icon(offer(page(details)), R.id.imgBtnOfrSaved));
		offer(page(details)).findViewById(R.id.imgBtnOfrSaved).performClick();
		assertEquals("Removed from save list", toast());
		assertEquals(0, value("Offer", "saved", 1011));
		View row = offer(page(details));
		assertEquals(R.drawable.save, icon(row, R.id.imgBtnOfrSaved));

		assertEquals(R.drawable.redeem_on, icon(row, R.id.imgBtnOfrRedeem));
		click(row, R.id.imgBtnOfrRedeem);
		Intent redeem = started();
		assertEquals(Redeem.class.getName(), redeem.getComponent().getClassName());
		// The extras carry the offer, location and vendor ids as strings; location 51 is the one
		// shown.
		assertEquals(Arrays.asList("1011", "51", "5"), Arrays.asList(redeem.getStringExtra("offerId"),
				redeem.getStringExtra("locId"), redeem.getStringExtra("vendorId")));

		// a redeemed offer, and any offer of a POST vendor: redeem off
		db.setRedeemFlag("1011", 1);
		row = offer(page(open(5, false)));
		assertEquals(R.drawable.redeem_off, icon(row, R.id.imgBtnOfrRedeem));
		assertFalse(row.findViewById(R.id.imgBtnOfrRedeem).isClickable());
		click(row, R.id.imgBtnOfrRedeem);
		// A redeem button that is off starts no activity.
		assertNull(started());
		// Vendor 4's first offer is not redeemed, yet its button is off as well.
		row = offer(page(open(4, false)));
		assertEquals(R.drawable.redeem_off, icon(row, R.id.imgBtnOfrRedeem));
		assertFalse(row.findViewById(R.id.imgBtnOfrRedeem).isClickable());
	}

	@Test
	public void longPressShowsTheVendorsOfferGroupsAndFavouriteToggle() throws Exception {
		// A long press opens the offer slides for vendor 1.
		FragmentActivity slides = (FragmentActivity) open(1, true);
		assertEquals("Urban Threads", slides.getTitle());
		RadioGroup dots = (RadioGroup) slides.findViewById(R.id.radioGroupOfferIndicator);
		ViewPager pager = (ViewPager) slides.findViewById(R.id.pager);
		// One dot per offer group.
		assertEquals(2, dots.getChildCount());
		assertEquals("Flat 30% off on men's shirts", text(page(slides), R.id.txtOfrList));
		pager.setCurrentItem(1);
		// The checked radio id equals the page index, so the dots' ids run 0 and 1.
		assertEquals(1, dots.getCheckedRadioButtonId());
		assertEquals("Buy 2 trousers, get 1 free", text(page(slides), R.id.txtOfrList));
		dots.getChildAt(0).performClick();
		assertEquals(0, pager.getCurrentItem());
		// another store's screen, with one group, leaves this one at its two
		open(5, true);
		assertEquals(2, pager.getAdapter().getCount());

		View fav = slides.findViewById(R.id.btnFav);
		fav.performClick();
		assertEquals("Added to favourites", toast());
		assertEquals(1, value("Vendor", "follow", 1));
		// The button is found again from the root view to read its icon after the change.
		assertEquals(R.drawable.fav_selected, icon(fav.getRootView(), R.id.btnFav));
		fav.performClick();
		assertEquals("Removed from favourites", toast());
		assertEquals(0, value("Vendor", "follow", 1));
		assertEquals(R.drawable.fav_deselected, icon(fav.getRootView(), R.id.btnFav));
		// its block and report buttons: see the block and report tests
	}

	@Test
	public void blockedStoreLeavesTheListsUntilUnblockedInBlockedList() throws Exception {
		((ListView) main.get().findViewById(R.id.list_slidermenu)).performItemClick(null, 4, 4);
		AppHost.idle(0);
		AppHost.runPulls();
		AppHost.idle(0);
		// Following and saving first shows that blocking clears both.
		db.followVendor(2);
		db.saveOffer(1004);
		Activity slides = open(2, true);
		slides.findViewById(R.id.btnBlock).performClick();
		// A positive answer to the warning opens the duration list, and its second choice is
		// tapped.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppHost.idle(0);
		assertEquals("Store blocked for 2 Week", toast());
		// The duration choice is stored in Vendor.blocked.
		assertEquals(2, value("Vendor", "blocked", 2));
		assertEquals(0, value("Vendor", "follow", 2));
		assertEquals(0, value("Offer", "saved", 1004));
		// The slides screen finishes itself after blocking.
		assertTrue(slides.isFinishing());
		// Resuming the main screen reloads its list without the blocked vendor.
		main.resume();
		AppHost.idle(0);
		assertFalse(ids(list()).contains(2L));

		// Settings, "Blocked list": the store and its duration; its close button unblocks it
		((ListView) main.get().findViewById(R.id.list_slidermenu)).performItemClick(null, 7, 7);
		AppHost.idle(0);
		list().performItemClick(null, 1, 1);
		AppHost.idle(0);
		ListView blocked = list();
		View row = rows(blocked).get(0);
		assertEquals("StepUp Shoes", text(row, R.id.txtVendorblock));
		assertEquals("Blocked for : 2 Week", text(row, R.id.txtBlockedFor));
		// Its close button unblocks the vendor and removes the row from the adapter.
		click(row, R.id.btnClose);
		assertEquals("Unblocked", toast());
		assertEquals(0, blocked.getAdapter().getCount());
		assertEquals(0, value("Vendor", "blocked", 2));
		// Two backs leave the blocked list and Settings, and the main list shows vendor 2 again.
		main.get().onBackPressed();
		main.get().onBackPressed();
		AppHost.idle(0);
		assertTrue(ids(list()).contains(2L));
	}

	@Test
	public void blockWarnsForAFollowedOrSavedStoreAndStopsAt25() throws Exception {
		View block = open(2, true).findViewById(R.id.btnBlock);
		String sure = "\n\nAre you sure you want to block this store ?";
		String[] warnings = {null, "Store is added to favorites. Blocking will remove store from favorites." + sure,
				"You have saved an offer of this store. Blocking will delete the saved offer." + sure,
				"Store is added to favorites. Blocking will remove store from favorites and saved offers." + sure};
		// Bit 0 of warning follows the vendor and bit 1 saves offer 1004. For example, warning 2
		// (binary 10) means unfollowed and saved, so the saved-offer message is expected. Warning
		// 0 has neither and goes straight to the duration list.
		for (int warning = 0; warning < 4; warning++) {
			if ((warning & 1) != 0) db.followVendor(2); else db.unfollowVendor(2);
			if ((warning & 2) != 0) db.saveOffer(1004); else db.unsaveOffer(1004);
			block.performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (warning == 0) {
				assertEquals("Block this store for...", shadowOf(dialog).getTitle().toString());
				// Dismissed without a choice, so nothing is blocked.
				dialog.dismiss();
			} else {
				assertEquals(warnings[warning], shadowOf(dialog).getMessage().toString());
				// The negative button closes the warning without opening another dialog, so the
				// latest dialog is still this one.
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				AppHost.idle(0);
				assertFalse(dialog.isShowing());
				assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
			}
		}
		assertEquals(0, value("Vendor", "blocked", 2));
		// Inserts 25 other blocked vendors. The reset then lets the null check show that no dialog
		// opens once that many are blocked.
		for (int id = 100; id < 125; id++) db.getWritableDatabase().execSQL("INSERT INTO Vendor (vendorid, blocked) VALUES (" + id + ", 1)");
		ShadowAlertDialog.reset();
		block.performClick();
		assertEquals("You cannot block more then 25 stores.", toast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Taps the report button; the report dialog once its codes have been asked for. */
	private static DialogFragment report(FragmentActivity slides) throws Exception {
		// The dialog fragment is added with the tag "new".
		slides.findViewById(R.id.btnReport).performClick();
		AppHost.idle(0);
		final DialogFragment report = (DialogFragment) slides.getSupportFragmentManager().findFragmentByTag("new");
		// Submit becomes visible only after the reasons have arrived, so callers can read the
		// rows.
		AppHost.waitFor(() -> report.getView().findViewById(R.id.btnSubmit).getVisibility() == View.VISIBLE);
		return report;
	}

	private static List<View> reasons(DialogFragment report) {
		// Rows are laid out through rows(), which also idles first.
		return rows((ListView) report.getView().findViewById(android.R.id.list));
	}

	@Test
	public void reportListsTheStandInsReasonsOneCheckedAndSubmits() throws Exception {
		FragmentActivity slides = (FragmentActivity) open(2, true);
		DialogFragment report = report(slides);
		List<String> texts = new ArrayList<String>();
		// Each reason row is itself a CheckedTextView.
		for (View row : reasons(report)) texts.add(((TextView) row).getText().toString());
		assertEquals(Arrays.asList("Offer not honoured at the store", "Wrong address or phone number",
				"Misleading offer description", "Store closed permanently"), texts);
		// The choice is single: checking row 2 unchecks row 0.
		reasons(report).get(0).performClick();
		reasons(report).get(2).performClick();
		assertFalse(((CheckedTextView) reasons(report).get(0)).isChecked());
		assertTrue(((CheckedTextView) reasons(report).get(2)).isChecked());
		report.getView().findViewById(R.id.btnSubmit).performClick();
		AppHost.waitFor(() -> "Your report request submitted successfully.".equals(toast()));
		// After a successful submit the dialog fragment is removed.
		assertNull(slides.getSupportFragmentManager().findFragmentByTag("new"));
	}

	@Test
	public void reportNeedsAReasonAndTextForTheLastOne() throws Exception {
		FragmentActivity slides = (FragmentActivity) open(2, true);
		DialogFragment report = report(slides);
		View submit = report.getView().findViewById(R.id.btnSubmit);
		// Submitting with no reason chosen only shows a toast.
		submit.performClick();
		assertEquals("Please select any reason to report", toast());
		// Choosing the last reason shows the edOther field.
		reasons(report).get(3).performClick();
		TextView other = (TextView) report.getView().findViewById(R.id.edOther);
		// Called for its idle and layout, so the visibility change has been applied.
		reasons(report);
		assertEquals(View.VISIBLE, other.getVisibility());
		submit.performClick();
		assertEquals("Please enter a reason to report", toast());
		other.setText("Closed every time I go");
		submit.performClick();
		AppHost.waitFor(() -> "Your report request submitted successfully.".equals(toast()));
		// a new report dialog starts with no reason chosen
		report = report(slides);
		report.getView().findViewById(R.id.btnSubmit).performClick();
		assertEquals("Please select any reason to report", toast());
		// The dialog is closed and the server stopped, so loading the reasons fails on the next
		// open.
		report.dismiss();
		server.stop();
		report(slides);
		assertEquals("Unable to get report options", toast());
	}
}
