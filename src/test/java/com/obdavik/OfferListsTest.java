/*
 * Tests the search, near-by and favourite-store lists that MainActivity opens over its main list.
 * Before each test a BackendServer starts and a main screen is opened through
 * AppHost.openMainScreen. Each test opens a list from the search view or a drawer row and checks
 * the download intent it queued (REQUEST_TYPE 1, 2 or 3 and its extra). It then runs downloads
 * with pulls and reads the vendor names of the fragment in frame_container back as a set, so row
 * order does not matter. categoryTapOutlivesRebuild checks that a category filter comes back after
 * a status broadcast rebuilds the list.
 */
package com.obdavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.obdavik.fragments.FollowList;
import com.obdavik.fragments.MainList;
import com.obdavik.fragments.NearByList;
import com.obdavik.fragments.SearchList;
import com.obdavik.library.BroadcastNotifier;
import com.obdavik.library.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.BackendServer;

/** Search, near by and favourite stores' lists, opened from the main screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfferListsTest {

	private BackendServer server;
	private MainActivity main;

	@Before
	public void openMainScreen() throws Exception {
		server = AppHost.startServer();
		main = AppHost.openMainScreen(server, "9876543210").get();	// stores the nearest vendors
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void searchListsVendorsWithMatchingOffersAndCloseGoesBack() throws Exception {
		SearchView search = search("coffee");
		// peekNextStartedService leaves the intent queued for the run below.
		Intent pull = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(1, pull.getIntExtra("com.obdavik.REQUEST_TYPE", -1));
		assertEquals("coffee", pull.getStringExtra("com.obdavik.SEARCH_KEY"));
		assertEquals(1, pulls());
		assertEquals(set("Bean There Cafe"), rows(shown(SearchList.class)));
		// "off" has two pages: a tap on the loading row below the first shows the last vendor
		search("off");
		// Runs only the first page. The idle lets the loading footer appear.
		AppHost.runPull();
		AppHost.idle(1000);
		ListView lv = (ListView) shown(SearchList.class).getView().findViewById(android.R.id.list);
		assertEquals(1, lv.getFooterViewsCount());
		// A null view is passed; only the footer's position, the last, matters.
		lv.performItemClick(null, lv.getCount() - 1, 0);
		// The offer screen AppHost.next returns opens its pager on index 2.
		assertEquals(2, ((ViewPager) AppHost.next().findViewById(R.id.pager)).getCurrentItem());
		// Runs the remaining page so the list is complete before the filter check.
		pulls();
		// The source passed matches the list's REQUEST_TYPE: 1 search, 2 near by, 3 favourites.
		categoryTapOutlivesRebuild(SearchList.class, 1);

		// the close button first clears the text, then closes the search
		View close = search.findViewById(Resources.getSystem().getIdentifier("search_close_btn", "id", "android"));
		// The first click clears the query text and the second closes the search.
		close.performClick();
		close.performClick();
		AppHost.idle(1000);
		shown(MainList.class);
	}

	@Test
	public void nearByListsTheVendorsWithinReach() throws Exception {
		// Drawer row 4 opens the near-by list.
		drawer(4);
		Intent pull = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(2, pull.getIntExtra("com.obdavik.REQUEST_TYPE", -1));
		// the first page (3 vendors) leaves the list short of the screen, so it asks for the next
		assertEquals(2, pulls());
		assertEquals(set("Bean There Cafe", "Spice Route Kitchen", "Urban Threads", "StepUp Shoes", "FitFoot Sports"),
				rows(shown(NearByList.class)));
		categoryTapOutlivesRebuild(NearByList.class, 2);
		// a search closed unused keeps this screen
		search("").findViewById(Resources.getSystem().getIdentifier("search_close_btn", "id", "android")).performClick();
		AppHost.idle(1000);
		shown(NearByList.class);
	}

	@Test
	public void favouritesListsTheFollowedVendorsOffers() throws Exception {
		DBHelper helper = new DBHelper(main);
		// Follows vendors 1 and 5. The intent may list them in any order, hence the set
		// comparison.
		helper.followVendor(1);
		helper.followVendor(5);
		// Drawer row 2 opens the favourites list.
		drawer(2);
		Intent pull = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(3, pull.getIntExtra("com.obdavik.REQUEST_TYPE", -1));
		assertEquals(set("1", "5"), new HashSet<String>(Arrays.asList(pull.getStringExtra("com.obdavik.VENDOR_LIST").split(","))));
		// the loading bar stays while the first fetch runs
		assertEquals(View.VISIBLE, shown(FollowList.class).getView().findViewById(R.id.loading).getVisibility());
		assertEquals(1, pulls());
		assertEquals(set("Urban Threads", "Bean There Cafe"), rows(shown(FollowList.class)));
		categoryTapOutlivesRebuild(FollowList.class, 3);
	}

	@Test
	public void emptyListsSayWhy() throws Exception {
		drawer(2);
		// With no followed store, nothing is queued.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		assertEquals("You currently have no favorite store.\nYou can add your preferred stores to favorites",
				emptyText(shown(FollowList.class)));

		search("no such thing");
		pulls();
		// The search downloaded but found no vendor.
		assertEquals(set(), rows(shown(SearchList.class)));
		assertEquals("cannot find searched text", emptyText(shown(SearchList.class)));

		// a favourite store but no Internet
		new DBHelper(main).followVendor(1);
		// A null active network leaves the followed store unfetched.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		drawer(2);
		assertEquals("Internet not available", emptyText(shown(FollowList.class)));
	}

	/**
	 * Taps the first category; a download ends, which rebuilds the list unfiltered; the same tap
	 * then filters the same way again.
	 */
	private void categoryTapOutlivesRebuild(Class<? extends Fragment> cls, int source) {
		Set<String> all = rows(shown(cls));
		ListView bar = (ListView) shown(cls).getView().findViewById(R.id.listButtonBar);
		// Taps position 0 of the bar with a fresh row view and id 0.
		bar.performItemClick(bar.getAdapter().getView(0, null, bar), 0, 0);
		Set<String> filtered = rows(shown(cls));
		// The filtered rows must differ, or the tap did nothing testable.
		assertNotEquals(all, filtered);
		// State 4 ends successful runs, so this broadcast acts like a finished download from the
		// given source and rebuilds the list unfiltered.
		new BroadcastNotifier(main).broadcastIntentWithState(4, source);
		AppHost.idle(0);
		assertEquals(all, rows(shown(cls)));
		bar.performItemClick(bar.getAdapter().getView(0, null, bar), 0, 0);
		// The same filtered set again, whereas in categoryBarFiltersRows a second tap without a
		// rebuild clears the filter.
		assertEquals(filtered, rows(shown(cls)));
	}

	private SearchView search(String text) {
		// the action bar's search icon expands its SearchView in the bar
		View bar = main.getWindow().getDecorView();
		bar.findViewById(R.id.action_search).performClick();
		SearchView search = searchView(bar);
		// Robolectric's getCurrentFocus() only knows what the host tells it: the typed-in field
		shadowOf(main).setCurrentFocus(search.findFocus());
		// Passing true submits the query as well as setting it.
		search.setQuery(text, true);
		AppHost.idle(1000);
		return search;
	}

	private static SearchView searchView(View view) {
		// Searches the view tree depth first and returns the first SearchView found, or null.
		if (view instanceof SearchView) {
			return (SearchView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SearchView found = searchView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void drawer(int row) {
		ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
		// Uses the row index as the item id too.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		AppHost.idle(1000);
	}

	private int pulls() throws Exception {
		// Runs a single round, unlike MainScreenTest's pullAll, which loops until nothing runs.
		int count = AppHost.runPulls();
		AppHost.idle(1000);
		return count;
	}

	private Fragment shown(Class<? extends Fragment> cls) {
		Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		// Fails the test unless the fragment in frame_container has exactly this class.
		assertEquals(cls, fragment.getClass());
		return fragment;
	}

	/** The vendor names of the list's rows. */
	private static Set<String> rows(Fragment fragment) {
		ListView lv = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = lv.getAdapter();
		Set<String> names = new HashSet<String>();
		// A null adapter gives an empty set. Rows without a vendor view, such as footers, are
		// skipped.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView name = (TextView) adapter.getView(i, null, lv).findViewById(R.id.vendor);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	private static String emptyText(Fragment fragment) {
		// Reads the txtEmpty text, which explains why a list is empty.
		return ((TextView) fragment.getView().findViewById(R.id.txtEmpty)).getText().toString();
	}

	private static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}
}
