/*
 * Robolectric tests that drive the category preferences, the Settings list and the screens it
 * opens inside MainActivity's frame_container. They check the views, and they check the app's
 * tables through AppHost.column queries. Each test starts a BackendServer and opens the main
 * screen. drawer() picks a drawer row and setting() picks a Settings row, and both idle so that
 * the fragment change is applied before shown() asserts the fragment's class. rows() turns the
 * category screen into strings, each a name plus one + or - per visible type column, so a whole
 * screen state is one list comparison. Results that finish later, such as progress dialogs,
 * toasts, logo loads and server replies, are awaited with AppHost.waitFor.
 */
package com.obdavik;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavik.fragments.AboutUs;
import com.obdavik.fragments.CategorySettings;
import com.obdavik.fragments.Favourites;
import com.obdavik.fragments.Feedback;
import com.obdavik.fragments.Help;
import com.obdavik.fragments.MainList;
import com.obdavik.fragments.NotificationSettings;
import com.obdavik.fragments.OZSettings;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.objectitem.DataObject;
import com.obdavik.service.DataPullService;
import com.obdavik.service.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;

/** Category preferences and the settings screens, opened from the main screen's drawer against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesSettingsTest {
	/**
	 * COLUMN, CHECK and TYPE are parallel by type column 0 to 2: the column's container, its check
	 * box and its type label.
	 */
	private static final int[] COLUMN = {R.id.option1, R.id.option2, R.id.option3};
	private static final int[] CHECK = {R.id.chkOpt1, R.id.chkOpt2, R.id.chkOpt3};
	private static final int[] TYPE = {R.id.txtopt1, R.id.txtopt2, R.id.txtopt3};
	/**
	 * Stored choices with flag 0, the deselected ones, as "scatid,typeid", for example "101,3".
	 */
	private static final String OFF = "SELECT scatid || ',' || typeid FROM usercategories WHERE flag = 0 ORDER BY scatid, typeid";
	/**
	 * Offers with flag 0, the ones still shown.
	 */
	private static final String SHOWN = "SELECT offerid FROM Offer WHERE flag = 0 ORDER BY offerid";
	/**
	 * Each vendor as "vendorid|mainoffercount", for example "4|2".
	 */
	private static final String COUNTS = "SELECT vendorid || '|' || mainoffercount FROM Vendor ORDER BY vendorid";
	private BackendServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private DBHelper helper;

	@Before
	public void openMainScreen() throws Exception {
		server = AppHost.startServer();
		controller = AppHost.openMainScreen(server, "9876543210");	// stores vendors 1-6 and their offers
		main = controller.get();
		// Uses the same database as the screens.
		helper = new DBHelper(main);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void categoriesDoneStoresChoicesHidesOtherOffersAndDownloads() throws Exception {
		drawer(1);
		// Each group row lists its type labels with a mark each; rows(3) gives the restaurant
		// group's sub-categories.
		assertEquals(asList("Apparel Men+Women+Kids+", "Footwear Men+Women+Kids+", "Beauty Men+Women+",
				"Restaurant Dine-in+Take-away+Delivery+"), rows(-1));
		assertEquals(asList("Cafe +++", "Fast food +++", "Fine dining +++"), rows(3));
		press(R.id.btnClearall);
		assertEquals("All your preferences have been deselected", ShadowToast.getTextOfLatestToast());
		assertEquals("Restaurant Dine-in-Take-away-Delivery-", rows(-1).get(3));
		// The group's box for column 0 sets that column on every child, so each restaurant
		// sub-category reads "+--".
		box(3, -1, 0);
		assertEquals("Restaurant Dine-in+Take-away-Delivery-", rows(-1).get(3));
		assertEquals(asList("Cafe +--", "Fast food +--", "Fine dining +--"), rows(3));
		new DBHelper(RuntimeEnvironment.getApplication()).offerTurnOff("1014");	// as a download's TOFFER does

		// Done stores the choices, shows the main list and starts a download.
		press(R.id.btnDone);
		shown(MainList.class);
		assertEquals(asList("601,4", "602,4", "603,4"), AppHost.column("SELECT scatid || ',' || typeid FROM usercategories WHERE flag = 1 ORDER BY scatid"));
		// Only offers of the chosen sub-categories stay shown, and 1014 was turned off just
		// before.
		assertEquals(asList("1009", "1010", "1011"), AppHost.column(SHOWN));
		// Main offer counts are recounted from the shown offers: vendor 4 has two and vendor 5
		// one.
		assertEquals(asList("1|0", "2|0", "3|0", "4|2", "5|1", "6|0"), AppHost.column(COUNTS));
		Intent pull = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(DataPullService.class.getName(), pull.getComponent().getClassName());
		assertEquals(0, pull.getIntExtra("com.obdavik.REQUEST_TYPE", -1));
		// it sends the choice and the deselections: the stand-in now keeps restaurants only
		AppHost.runPulls();
		// After the pull only vendors 4 and 5 have a current offer.
		assertEquals(asList("4", "5"), AppHost.column("SELECT vendorid FROM Vendor WHERE currentoffer = 1 ORDER BY vendorid"));
		assertEquals(3, AppHost.column("SELECT scatid FROM usercategories").size());	// sent deselections are dropped
	}

	@Test
	public void boxRulesStoredRowsAndHiddenOffers() throws Exception {
		drawer(1);
		box(0, 1, 0);	// Apparel / Shirts / Men off: the group's Men box clears
		assertEquals("Apparel Men-Women+Kids+", rows(-1).get(0));
		box(0, 1, 0);	// on again: every child has it, so the group's box is checked
		assertEquals("Apparel Men+Women+Kids+", rows(-1).get(0));
		// The group's column 2 box clears that column for all three children.
		box(0, -1, 2);
		assertEquals(asList("Ethnic wear ++-", "Shirts ++-", "Trousers ++-"), rows(0));
		// Shirts' Men box is cleared again before Done.
		box(0, 1, 0);
		press(R.id.btnDone);
		// rows already sent stay with flag 0 to be sent as deselected; the chosen ones, sent already, are not due again
		assertEquals(asList("101,1", "101,3", "102,3", "103,3"), AppHost.column(OFF));
		assertEquals(0, AppHost.column("SELECT scatid FROM usercategories WHERE flag = 1 AND senton = '2015-01-01 12:00:00'").size());
		// Queued service starts are discarded, so a later peekNextStartedService check sees only
		// new ones.
		drainServices();

		drawer(1);
		// Reopening the screen shows the stored choices.
		assertEquals("Apparel Men-Women+Kids-", rows(-1).get(0));
		assertEquals("Shirts -+-", rows(0).get(1));
		box(0, 1, 0);
		box(3, 0, 0);	// Cafe / Dine-in, sent already: kept with flag 0
		press(R.id.btnDone);
		// 101,1 has left the deselected rows, and Cafe's first type has joined them.
		assertEquals(asList("101,3", "102,3", "103,3", "603,4"), AppHost.column(OFF));
		assertEquals(33, AppHost.column("SELECT scatid FROM usercategories").size());
		drainServices();

		// Clear all keeps every row with flag 0, hides every offer, stays and downloads nothing
		drawer(1);
		press(R.id.btnClearall);
		shown(CategorySettings.class);
		// After Clear all, each of the 33 stored rows has flag 0.
		assertEquals(33, AppHost.column(OFF).size());
		assertEquals(asList(), AppHost.column(SHOWN));
		assertEquals(asList("0"), AppHost.column("SELECT DISTINCT mainoffercount FROM Vendor"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		// an offer shows by any of its sub-categories: 1010 is fine dining and fast food
		box(3, 1, 1);
		press(R.id.btnDone);
		assertEquals(asList("1010"), AppHost.column(SHOWN));
		// Vendor 4 now counts one offer, and so does its location 41.
		assertEquals(asList("1|0", "2|0", "3|0", "4|1", "5|0", "6|0"), AppHost.column(COUNTS));
		assertEquals(asList("1"), AppHost.column("SELECT mainoffercount FROM Location WHERE locid = 41"));
	}

	@Test
	public void settingsRowsOpenTheirScreens() throws Exception {
		drawer(7);
		ListView lv = list(shown(OZSettings.class));
		assertEquals(asList("My favourites", "Blocked list", "Pending feedback", "Notification settings", "Help", "About",
				"Invite code - OZ3210"), names(lv, R.id.lblSettingItem));
		View invite = lv.getChildAt(6);
		// Only the invite row has the coloured background and white text; the others have a white
		// background.
		assertEquals(Color.parseColor("#57ACCF"), ((ColorDrawable) invite.getBackground()).getColor());
		assertEquals(Color.WHITE, ((TextView) invite.findViewById(R.id.lblSettingItem)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((ColorDrawable) lv.getChildAt(0).getBackground()).getColor());
		// Tapping the invite row leaves Settings shown.
		setting(6);
		shown(OZSettings.class);

		setting(4);
		ListView topics = list(shown(Help.class));
		// The help list has 24 rows, with headings at both ends.
		assertEquals(24, topics.getCount());
		assertEquals("Getting started:", text(topics.getAdapter().getView(0, null, topics), R.id.txtHelpHead));
		assertEquals("Settings :", text(topics.getAdapter().getView(23, null, topics), R.id.txtHelpHead));
		// Back pops to the Settings list before the next row is opened.
		main.onBackPressed();
		setting(5);
		View about = shown(AboutUs.class).getView();
		assertEquals("OfZone", text(about, R.id.txtAppName));
		assertEquals("Version 1.0 (10)", text(about, R.id.txtVersion));
		main.onBackPressed();
		setting(3);
		View notify = shown(NotificationSettings.class).getView();
		// never stored: both on, as the download service takes them
		assertTrue(checked(notify, R.id.ChkNotify) && checked(notify, R.id.ChkNotifySound));
	}

	@Test
	public void favouritesShowLogosAndCloseUnfollows() throws Exception {
		// Followed directly in the database, so the favourites list has two rows.
		helper.followVendor(1);
		helper.followVendor(5);
		drawer(7);
		setting(0);
		final ListView lv = list(shown(Favourites.class));
		assertEquals(asList("Urban Threads", "Bean There Cafe"), names(lv, R.id.txtVendor));
		// Logos load in the background.
		AppHost.waitFor(() -> logo(lv, 0) && logo(lv, 1));
		lv.getChildAt(0).findViewById(R.id.imgClose).performClick();
		assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
		// Idling lets the removal reach the list.
		AppHost.idle(1000);
		assertEquals(asList("Bean There Cafe"), names(lv, R.id.txtVendor));
		assertEquals(asList("0"), AppHost.column("SELECT follow FROM Vendor WHERE vendorid = 1"));
	}

	@Test
	public void pendingFeedbackListsRedeemedOffersToRateOrDismiss() throws Exception {
		// Three offers are redeemed at the server and marked locally.
		redeem("1011", "51", "5", "BTC9");
		redeem("1001", "11", "1", "UT30");
		redeem("1009", "41", "4", "SRK1");
		drawer(7);
		setting(2);
		ListView lv = list(shown(Feedback.class));
		View cafe = row(lv, "Bean There Cafe");
		assertEquals("Any large coffee for Rs 99", text(cafe, R.id.txtOffer));
		// Rebuilds the shown date from redeemdate: characters 9 and 10, then 6 and 7, then 1 to 4,
		// joined as dd-mm-yyyy.
		assertEquals(AppHost.column("SELECT substr(redeemdate, 9, 2) || '-' || substr(redeemdate, 6, 2) || '-' || substr(redeemdate, 1, 4)"
				+ " FROM Offer WHERE offerid = 1011").get(0), text(cafe, R.id.redeemDate));
		assertEquals("Flat 30% off on men's shirts", text(row(lv, "Urban Threads"), R.id.txtOffer));

		// a tap on the row opens the rating; without a star nothing is sent
		ShadowDialog.reset();
		int at = names(lv, R.id.txtVendor).indexOf("Bean There Cafe");
		lv.performItemClick(cafe, at, lv.getItemIdAtPosition(at));
		AppHost.idle(1000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Please select a star", rate(dialog));
		assertTrue(dialog.isShowing());
		// With no star chosen, the offer's redeem value stays 1.
		assertEquals(asList("1"), AppHost.column("SELECT redeem FROM Offer WHERE offerid = 1011"));
		fourStars(dialog);
		assertEquals("Good", ((TextView) dialog.findViewById(R.id.txtRating)).getText().toString());
		assertEquals("Thanks for your feedback", rate(dialog));
		// A sent rating stores redeem 2.
		assertEquals(asList("2"), AppHost.column("SELECT redeem FROM Offer WHERE offerid = 1011"));
		// the next offer's dialog starts with no star
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		AppHost.idle(1000);
		assertEquals("Please select a star", rate(ShadowDialog.getLatestDialog()));
		row(lv, "Urban Threads").findViewById(R.id.imgClose).performClick();
		AppHost.idle(1000);
		// Dismissing with the close button stores redeem 3 and drops the row.
		assertEquals(asList("3"), AppHost.column("SELECT redeem FROM Offer WHERE offerid = 1001"));
		assertEquals(asList("Spice Route Kitchen"), names(lv, R.id.txtVendor));
		// rated, and the screen left before the reply: the rating is stored all the same
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		AppHost.idle(1000);
		dialog = ShadowDialog.getLatestDialog();
		fourStars(dialog);
		dialog.findViewById(R.id.btnRate).performClick();
		// The screen is left before the reply arrives.
		main.getSupportFragmentManager().popBackStackImmediate();
		AppHost.waitFor(() -> AppHost.column("SELECT redeem FROM Offer WHERE offerid = 1009").equals(asList("2")));
		// Lets any remaining reply work finish.
		AppHost.idle(1000);
	}

	/** A tap at 70% of the rating dialog's bar: four stars. */
	private static void fourStars(Dialog dialog) {
		View stars = dialog.findViewById(R.id.ratingbarVendor);
		long t = SystemClock.uptimeMillis();
		// Down and up events share one time and are placed at 70% of the bar's width and a y of 1.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			stars.dispatchTouchEvent(MotionEvent.obtain(t, t, action, stars.getWidth() * 0.7f, 1, 0));
	}

	@Test
	public void notificationSwitchesAreStoredAndFollowedByTheDownload() throws Exception {
		drawer(7);
		setting(3);
		View screen = shown(NotificationSettings.class).getView();
		// The sound switch is stored through Global as soon as it is tapped.
		screen.findViewById(R.id.ChkNotifySound).performClick();
		assertFalse(checked(screen, R.id.ChkNotifySound) || Global.isNotifySoundActive(main));
		controller.pause().stop();	// out of front a main download notifies
		// With sound off the notification has a null sound.
		assertNull(pullMain().sound);
		screen.findViewById(R.id.ChkNotifySound).performClick();
		assertTrue(checked(screen, R.id.ChkNotifySound) && Global.isNotifySoundActive(main));
		assertNotNull(pullMain().sound);
		screen.findViewById(R.id.ChkNotify).performClick();
		assertFalse(checked(screen, R.id.ChkNotify) || Global.isNotifyActive(main));
		// With notifications off, a download leaves no notification.
		assertNull(pullMain());
	}

	/** Runs a main download; gives the notification it left. */
	private Notification pullMain() throws Exception {
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first means notification 1 can come only from this download.
		nm.cancelAll();
		main.startService(new Intent(main, DataPullService.class).putExtra("com.obdavik.REQUEST", 0)
				.putExtra("com.obdavik.REQUEST_TYPE", 0));
		AppHost.runPulls();
		return shadowOf(nm).getNotification(1);
	}

	/** Redeems an offer at the stand-in and marks it, as Redeem does. */
	private void redeem(String offerId, String locId, String vendorId, String code) {
		ArrayList<DataObject> param = new ArrayList<DataObject>();
		param.add(new DataObject("customerId", helper.getUserId()));
		param.add(new DataObject("offerId", offerId));
		param.add(new DataObject("locId", locId));
		param.add(new DataObject("vendorId", vendorId));
		param.add(new DataObject("code", code));
		// The server's reply must parse as a positive number.
		assertTrue(Integer.parseInt(WebService.invokeOzService(param, "redeemOffer")) > 0);
		helper.setRedeemFlag(offerId, 1);
	}

	/** Taps Rate, waits for a toast (the stand-in's answer if one was asked) and gives it. */
	private String rate(Dialog dialog) throws Exception {
		// The reset lets waitFor see a fresh toast.
		ShadowToast.reset();
		dialog.findViewById(R.id.btnRate).performClick();
		AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		AppHost.idle(1000);
		return ShadowToast.getTextOfLatestToast();
	}

	private void drawer(int row) {
		ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
		// Passes a newly made row view, then idles so the fragment change is applied.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		AppHost.idle(1000);
	}

	private void setting(int row) {
		ListView lv = list(shown(OZSettings.class));
		// Uses the laid-out row of the shown Settings list.
		lv.performItemClick(lv.getChildAt(row), row, row);
		AppHost.idle(1000);
	}

	private Fragment shown(Class<? extends Fragment> cls) {
		Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		assertEquals(cls, fragment.getClass());
		return fragment;
	}

	/** Taps a button of the categories screen and waits until its work is applied. */
	private void press(int button) throws Exception {
		// The reset makes the latest dialog the progress dialog the button shows; waiting for it
		// to close means the work is applied.
		ShadowDialog.reset();
		shown(CategorySettings.class).getView().findViewById(button).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		AppHost.waitFor(() -> !progress.isShowing());
		AppHost.idle(1000);
	}

	private void drainServices() {
		// Each call removes one started service until none is left.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
	}

	/** Groups (g < 0) or group g's sub-categories: name, then each type column shown: its name (groups), + or -. */
	private List<String> rows(int g) {
		ExpandableListAdapter a = categories().getExpandableListAdapter();
		List<String> out = new ArrayList<String>();
		// Counts groups when g is negative, otherwise group g's children.
		for (int i = 0; i < (g < 0 ? a.getGroupCount() : a.getChildrenCount(g)); i++) {
			View row = g < 0 ? view(i, -1) : view(g, i);
			// A group reads like "Apparel Men+Women+Kids+" with its type labels, and a
			// sub-category like "Cafe +--" with marks only.
			String s = text(row, g < 0 ? R.id.lblListHeader : R.id.lblListItem) + " ";
			for (int k = 0; k < 3; k++) {
				// Hidden columns are skipped, so a group with two types gets two marks, as "Beauty
				// Men+Women+" does.
				if (row.findViewById(COLUMN[k]).getVisibility() == View.VISIBLE)
					s += (g < 0 ? text(row, TYPE[k]) : "") + (checked(row, CHECK[k]) ? "+" : "-");
			}
			out.add(s);
		}
		return out;
	}

	/** Taps the type column's box of group g (c < 0) or of its sub-category c. */
	private void box(int g, int c, int column) {
		view(g, c).findViewById(CHECK[column]).performClick();
	}

	/** Group g's row (c < 0) or its sub-category c's, as the list gets them. */
	private View view(int g, int c) {
		ExpandableListView elv = categories();
		ExpandableListAdapter a = elv.getExpandableListAdapter();
		// Builds new row views from the adapter with no view to reuse, so the clicks go through
		// the adapter's own listeners; groups are drawn as expanded.
		return c < 0 ? a.getGroupView(g, true, null, elv) : a.getChildView(g, c, false, null, elv);
	}

	private ExpandableListView categories() {
		return (ExpandableListView) shown(CategorySettings.class).getView().findViewById(R.id.lvExp);
	}

	private static ListView list(Fragment fragment) {
		return (ListView) fragment.getView().findViewById(android.R.id.list);
	}

	private static List<String> names(ListView lv, int id) {
		List<String> out = new ArrayList<String>();
		// Only rows that are laid out are read.
		for (int i = 0; i < lv.getChildCount(); i++) {
			out.add(text(lv.getChildAt(i), id));
		}
		return out;
	}

	private static View row(ListView lv, String vendor) {
		return lv.getChildAt(names(lv, R.id.txtVendor).indexOf(vendor));
	}

	/** Whether the row's logo is the one the stand-in served, not the default. */
	private static boolean logo(ListView lv, int row) {
		ImageView logo = (ImageView) lv.getChildAt(row).findViewById(R.id.followlist_image);
		return shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.no_logo;
	}

	private static boolean checked(View parent, int id) {
		return ((Checkable) parent.findViewById(id)).isChecked();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

}
