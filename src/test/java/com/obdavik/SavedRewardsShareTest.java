/*
 * Robolectric tests of three screens reached from the drawer of MainActivity: saved offers, reward
 * points and tell a friend. Before each test, a BackendServer is started and the main screen is
 * opened for a registered phone. A DBHelper over the same database lets tests save offers, rewrite
 * dates and read flags and points. drawer() clicks a drawer row, shown() checks which fragment
 * fills the frame, and row(), text() and assertRedeem() inspect adapter views built fresh. call()
 * reaches the back end the way the app does, to earn or spend points outside the screen. handler()
 * installs apps in the shadow package manager so that map and share intents resolve.
 */
package com.obdavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavik.adapter.CustomList;
import com.obdavik.fragments.RewardFragment;
import com.obdavik.fragments.SavedOffersFragment;
import com.obdavik.library.DBHelper;
import com.obdavik.objectitem.DataObject;
import com.obdavik.objectitem.ShareItem;
import com.obdavik.service.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.BackendServer;

/** Saved offers, reward points and tell a friend, opened from the drawer against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SavedRewardsShareTest {

	private BackendServer server;
	private MainActivity main;
	private DBHelper helper;

	@Before
	public void openMainScreen() throws Exception {
		server = AppHost.startServer();
		main = AppHost.openMainScreen(server, "9876543210").get();
		helper = new DBHelper(main);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void savedOfferShowsItsStoreGoesToDirectionsRedeemsAndIsRemoved() throws Exception {
		// Offers are marked saved directly in the database, so opening drawer row 3 shows exactly
		// these two.
		helper.saveOffer(1003);
		helper.saveOffer(1011);
		drawer(3);
		ListView lv = (ListView) shown(SavedOffersFragment.class).getView().findViewById(R.id.savelist);
		assertEquals(2, lv.getAdapter().getCount());
		View row = row(lv, "Bean There Cafe");
		assertEquals("Cubbon Park", text(row, R.id.location));
		assertEquals("3 Kasturba Road, Bengaluru 560001", text(row, R.id.txtAddress));
		assertEquals("08041110051", text(row, R.id.txtPhoneNumber));
		assertEquals("Any large coffee for Rs 99", text(row, R.id.offer));
		// The validity line uses the dd-MMM format built by day(): two days back "To" thirty days
		// ahead.
		assertEquals(day(-2) + " To " + day(30), text(row, R.id.validTill));

		View details = row.findViewById(R.id.layout_details);
		assertEquals(View.GONE, details.getVisibility());
		// The expand button toggles the details panel each time it is tapped, starting from
		// hidden.
		row.findViewById(R.id.imgBtnExpand).performClick();
		assertEquals(View.VISIBLE, details.getVisibility());
		row.findViewById(R.id.imgBtnExpand).performClick();
		assertEquals(View.GONE, details.getVisibility());

		// Installs an app answering http VIEW intents, so the map button's intent resolves and is
		// recorded. Its data is a maps link with the store's latitude and longitude as the
		// destination, to six decimals.
		handler("com.example.maps", Intent.ACTION_VIEW, "http");
		row.findViewById(R.id.imgBtnMap).performClick();
		assertEquals("http://maps.google.com/maps?daddr=12.976300,77.592900",
				shadowOf(main).getNextStartedActivity().getDataString());

		// redeem opens the Redeem screen for this offer; the store's code redeems it
		row.findViewById(R.id.imgBtnRedeem).performClick();
		Redeem redeem = (Redeem) AppHost.next();
		Intent ids = redeem.getIntent();
		assertEquals("1011 51 5", ids.getStringExtra("offerId") + " " + ids.getStringExtra("locId") + " " + ids.getStringExtra("vendorId"));
		((TextView) redeem.findViewById(R.id.txtCode)).setText("BTC9");
		redeem.findViewById(R.id.btnSubmit).performClick();
		// The test waits on the stored flag rather than on the screen, because the redeem reply
		// comes back asynchronously.
		AppHost.waitFor(() -> helper.getRedeemFlag(offer(1011)) == 1);
		// The row is fetched again from the adapter, so it reflects the new flag: the redeem
		// button is dimmed and no longer clickable.
		assertRedeem(row(lv, "Bean There Cafe"), R.drawable.redeem_off, false);

		row(lv, "Bean There Cafe").findViewById(R.id.imgBtnRemove).performClick();
		assertEquals("Are you sure you want to remove this offer ?", message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		// After confirming, the list drops to the one remaining offer and the removed offer's
		// saved flag is 0.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Urban Threads", text(lv.getAdapter().getView(0, null, lv), R.id.vendor));
		assertEquals(0, helper.getSavedFlag(offer(1011)));
	}

	@Test
	public void savedOfferRedeemIsOffForPostStoresAndGoneOncePastItsDate() throws Exception {
		helper.saveOffer(1006);	// Glow Salon and Spa, live
		helper.saveOffer(1009);	// Spice Route Kitchen, a POST store
		helper.saveOffer(1007);	// Glow Salon and Spa, valid till yesterday
		helper.saveOffer(1011);	// Bean There Cafe, valid till today
		// validtill is stored as an ISO date (LocalDate.toString). Yesterday counts as expired,
		// and today still counts as live.
		setValidTill(1007, LocalDate.now().minusDays(1));
		setValidTill(1011, LocalDate.now());
		drawer(3);
		ListView lv = (ListView) shown(SavedOffersFragment.class).getView().findViewById(R.id.savelist);
		// Rows are found by offer text here, because two of the offers belong to the same vendor.
		assertRedeem(row(lv, "Haircut and head massage combo at Rs 499"), R.drawable.redeem_on, true);
		assertRedeem(row(lv, "Lunch buffet 15% off"), R.drawable.redeem_off, false);
		assertRedeem(row(lv, "Any large coffee for Rs 99"), R.drawable.redeem_on, true);
		View expired = row(lv, "Full body spa 35% off on weekdays");
		// An expired row shows its indicator and hides the redeem button entirely, rather than
		// dimming it like the POST store's button.
		assertEquals(View.VISIBLE, expired.findViewById(R.id.expiredInd).getVisibility());
		assertEquals(View.GONE, expired.findViewById(R.id.imgBtnRedeem).getVisibility());
		assertEquals(View.GONE, row(lv, "Any large coffee for Rs 99").findViewById(R.id.expiredInd).getVisibility());
	}

	@Test
	public void rewardsShowPointsAndARechargeTakesThem() throws Exception {
		// 50 + 35 gives 85 points earned on the server before the rewards screen is opened.
		earn("1007", "SPA3");	// 50 points
		earn("1006", "GLW5");	// 35 points
		ListView lv = openRewards();
		assertEquals("85", text(lv.getRootView(), R.id.txtAccPoints));
		assertEquals(85, helper.getTotalPoints());
		assertEquals(85, helper.getAvailPoints());
		// Row 0 is a header, so rewards start at adapter position 1.
		assertEquals("Rs 50 mobile recharge", text(lv.getAdapter().getView(1, null, lv), R.id.txtRewardName));
		assertEquals("200", text(lv.getAdapter().getView(3, null, lv), R.id.txtPointWorth));

		Dialog recharge = tapReward(lv, 1);
		// The recharge dialog is prefilled with the registered phone.
		assertEquals("9876543210", text(recharge.getWindow().getDecorView(), R.id.txtPhone));
		recharge.findViewById(R.id.btnSubmit).performClick();
		// Reward 1 costs 50 points, so 85 − 50 leaves 35 available, while the total earned stays
		// 85. The server's redeemed-points figure agrees.
		AppHost.waitFor(() -> "35".equals(text(lv.getRootView(), R.id.txtRedPoints)));
		assertTrue(message().startsWith("We have received your recharge request."));
		assertEquals(35, helper.getAvailPoints());
		assertEquals(85, helper.getTotalPoints());
		assertEquals("35", call("getUserPointsRed", "customerId", helper.getUserId()));
	}

	@Test
	public void rewardRequestsNeedPointsATenDigitNumberAndTheServersConsent() throws Exception {
		earn("1007", "SPA3");
		earn("1006", "GLW5");
		ListView lv = openRewards();
		// Reward 2 costs 100 points, more than the 85 held, so only a message is shown.
		tapReward(lv, 2);	// 100 points
		assertTrue(message().startsWith("We are sorry, but you do not have enough points to redeem."));

		Dialog recharge = tapReward(lv, 1);
		((TextView) recharge.findViewById(R.id.txtPhone)).setText("98765");
		recharge.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast());
		assertTrue(recharge.isShowing());

		// the points went elsewhere after the screen read them: the stand-in refuses
		assertEquals("1", call("setRewardRequest", "customerId", helper.getUserId(), "offerId", "501", "phoneno", "9876500000"));
		((TextView) recharge.findViewById(R.id.txtPhone)).setText("9876543210");
		recharge.findViewById(R.id.btnSubmit).performClick();
		AppHost.waitFor(() -> "Unable to process your request".equals(ShadowToast.getTextOfLatestToast()));

		// a back-end with no rewards
		Path data = Files.createTempFile("norewards", ".txt");
		data.toFile().deleteOnExit();
		List<String> lines = Files.readAllLines(Paths.get("stubs/server/data.txt"));
		lines.removeIf(l -> l.startsWith("reward|"));
		Files.write(data, lines);
		server.stop();
		server = new BackendServer(data);
		// start(0) returns the port it bound, and that port replaces http.proxyPort so the app's
		// HTTP calls reach the new server.
		System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
		drawer(0);
		final View root = shown(RewardFragment.class).getView();
		AppHost.waitFor(() -> "Rewards coming soon. Please come back later.".equals(text(root, android.R.id.empty)));
	}

	@Test
	public void tellAFriendListsTheTargetsAndEmailsTheReferenceCode() throws Exception {
		AlertDialog dialog = shareDialog();
		// Rows 2 to 5 of this list are the social targets tested in the next test.
		assertEquals("Share via", shadowOf(dialog).getTitle().toString());
		CustomList rows = (CustomList) dialog.getListView().getAdapter();
		String[] titles = { "Invite code - OZ3210", "Email", "Facebook", "WhatsApp", "Twitter", "Linkedin" };
		assertEquals(titles.length, rows.getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((ShareItem) rows.getItem(i)).getTitle());
		}

		// The invite-code row only closes the dialog and starts no activity.
		shadowOf(dialog).clickOnItem(0);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		dialog = shareDialog();
		shadowOf(dialog).clickOnItem(1);
		// The email row starts a chooser that wraps a message/rfc822 intent carrying the reference
		// code in its text.
		Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Please use reference code OZ3210 while registering."));
	}

	@Test
	public void eachSocialTargetSendsToItsMakersAppOrSaysItIsMissing() throws Exception {
		// The names, the apps and the dialog rows correspond index by index, with the dialog rows
		// shifted by 2 past the invite and email rows. The toast wording shows the names' spelling
		// as it appears in the app.
		String[] names = { "Facebook", "Whatsapp", "Twitter", "LinkedIn" };
		String[] apps = { "com.facebook.katana", "com.whatsapp", "com.twitter.android", "com.linkedin.android" };
		for (int i = 0; i < names.length; i++) {
			// With no such app installed, each social target shows a toast and starts nothing.
			shadowOf(shareDialog()).clickOnItem(i + 2);
			assertEquals(names[i] + " app not Insatlled in your mobile", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(main).getNextStartedActivity());
		}
		// another maker's app takes the same intents first
		for (String app : new String[] { "com.example.chat", apps[0], apps[1], apps[2], apps[3] }) {
			// The other app is registered first and answers the same intents, so the check below
			// shows that the app addresses each maker's package explicitly.
			handler(app, Intent.ACTION_SEND, null, "text/plain", "image/*");
		}
		for (int i = 0; i < names.length; i++) {
			shadowOf(shareDialog()).clickOnItem(i + 2);
			Intent sent = shadowOf(main).getNextStartedActivity();
			// Facebook's intent arrives wrapped in a chooser; the others arrive directly.
			if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {	// Facebook
				sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
			}
			assertEquals(apps[i], sent.getPackage());
			assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("reference code OZ3210"));
		}
	}

	/**
	 * The clicked view comes from getView with the row as both position and id. The idle lets the
	 * fragment transaction finish. Rows used here: 0 for rewards, 3 for saved offers, 5 for
	 * sharing.
	 */
	private void drawer(int row) {
		ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		AppHost.idle(1000);
	}

	private Fragment shown(Class<? extends Fragment> cls) {
		Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		assertEquals(cls, fragment.getClass());
		return fragment;
	}

	private AlertDialog shareDialog() {
		drawer(5);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The saved-offer row whose vendor or offer text is the given one. */
	private static View row(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (text.equals(text(row, R.id.vendor)) || text.equals(text(row, R.id.offer))) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static void assertRedeem(View row, int drawable, boolean clickable) {
		ImageButton redeem = (ImageButton) row.findViewById(R.id.imgBtnRedeem);
		// Compares the resource id that the button's drawable was created from, not the image
		// itself.
		assertEquals(drawable, shadowOf(redeem.getDrawable()).getCreatedFromResId());
		assertEquals(clickable, redeem.isClickable());
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String day(int days) {
		// Locale.US keeps the month abbreviation the same whatever the machine's default locale
		// is.
		return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd-MMM", Locale.US));
	}

	private Cursor offer(long offerId) {
		Cursor c = helper.getOfferById(offerId);
		c.moveToFirst();
		return c;
	}

	private void setValidTill(long offerId, LocalDate date) {
		helper.getWritableDatabase().execSQL("UPDATE offer SET validtill = ? WHERE offerid = ?", new Object[] { date.toString(), offerId });
	}

	/** The user redeems an offer at the store: the stand-in credits its points. */
	private void earn(String offerId, String code) {
		// The redeemOffer reply must parse as a positive number; a reply that is not a number
		// throws NumberFormatException.
		assertTrue(Integer.parseInt(call("redeemOffer", "customerId", helper.getUserId(), "offerId", offerId, "code", code)) > 0);
	}

	/** Calls the back-end as the app does. */
	private static String call(String method, String... nameValues) {
		ArrayList<DataObject> args = new ArrayList<DataObject>();
		// Arguments are read as name, value pairs; an odd count would index past the end of the
		// array.
		for (int i = 0; i < nameValues.length; i += 2) {
			args.add(new DataObject(nameValues[i], nameValues[i + 1]));
		}
		return WebService.invokeOzService(args, method);
	}

	/** Opens the rewards screen and waits for its points and its three rewards (after the header). */
	private ListView openRewards() throws Exception {
		drawer(0);
		final View root = shown(RewardFragment.class).getView();
		final ListView lv = (ListView) root.findViewById(android.R.id.list);
		// A count of 4 is the header plus three rewards. The test also waits for "85" so that the
		// points have loaded, not just the list.
		AppHost.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4
				&& "85".equals(text(root, R.id.txtRedPoints)));
		return lv;
	}

	/** Taps a reward row (row 0 is the header); returns the dialog shown last. */
	private static Dialog tapReward(ListView lv, int position) {
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		AppHost.idle(100);
		return ShadowDialog.getLatestDialog();
	}

	/** Installs an app of the given package with an activity answering the given intents. */
	private static void handler(String app, String action, String scheme, String... types) throws Exception {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String type : types) {
			filter.addDataType(type);
		}
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		ComponentName activity = new ComponentName(app, app + ".Share");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
	}
}
