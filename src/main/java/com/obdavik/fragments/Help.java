/*
 * Shows a static help screen as a fragment: a fixed list of heading and body text pairs is shown
 * in a ListView, with a bold font for headings and a light font for bodies. onCreateView inflates
 * the layout, finds the list and sets the action bar title. onActivityCreated then loads both
 * fonts from assets, builds the item list and attaches the adapter. The adapter reads the
 * fragment's item list and font fields directly, so they must be set before rows are drawn, and
 * the order in onActivityCreated ensures that. All text is built in code and nothing changes at
 * runtime.
 */
package com.obdavik.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavik.R;

import java.util.ArrayList;

public class Help extends Fragment {

	/**
	 * Filled by prepareListView. getView indexes this field, while the adapter's row count comes
	 * from the list given to its constructor, so both must refer to the same list.
	 */
	ArrayList<helpItems> items;
	/**
	 * Set in onCreateView and used in onActivityCreated, which the fragment lifecycle calls
	 * afterwards.
	 */
	ListView lv;
	/**
	 * Both typefaces are loaded in onActivityCreated and applied to every row in getView.
	 */
	Typeface roboto_light;
	Typeface roboto_Bold;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.activity_help, container,
				false);
		// Uses the framework id android.R.id.list, so activity_help must declare its ListView with
		// that id, or lv stays null and setAdapter fails in onActivityCreated.
		lv = (ListView) rootView.findViewById(android.R.id.list);
		// Requires the host activity to have a platform action bar, since the result of
		// getActionBar is used without a check.
		getActivity().getActionBar().setTitle("Help");
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both font files must exist under assets/fonts, because createFromAsset cannot build a
		// typeface from a missing file.
		roboto_light = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Roboto-Light.ttf");
		roboto_Bold = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Roboto-Bold.ttf");

		// The list must be built before the adapter is constructed, because the adapter takes the
		// list it holds at construction time.
		prepareListView();
		HelpAdapter adp = new HelpAdapter(items);
		lv.setAdapter(adp);
	}

	/**
	 * Inner class, so it can reach getActivity, the item list and the typefaces of the enclosing
	 * fragment.
	 */
	class HelpAdapter extends ArrayAdapter<helpItems> {

		HelpAdapter(ArrayList<helpItems> items) {
			// simple_list_item_1 only satisfies the constructor; getView below inflates list_help
			// instead, so that layout is never used for rows.
			super(getActivity(), android.R.layout.simple_list_item_1, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Reuses a recycled row when the list offers one and inflates list_help only when it
			// doesn't. A recycled row still shows the text and fonts of its previous item until
			// both TextViews are set again below.
			if (row == null) {
				// Passing parent with attach set to false lets the root layout parameters of
				// list_help apply without adding the row twice.
				row = getActivity().getLayoutInflater().inflate(R.layout.list_help,parent, false);
			}

			// position indexes the fragment's list directly; for example, position 0 gives the
			// heading "Getting started:".
			String headStr = items.get(position).head;
			TextView txtHead = (TextView) row.findViewById(R.id.txtHelpHead);
			txtHead.setText(headStr);
			txtHead.setTypeface(roboto_Bold);

			String bodyStr = items.get(position).body;
			TextView txtBody = (TextView) row.findViewById(R.id.txtHelpBody);
			txtBody.setText(bodyStr);
			txtBody.setTypeface(roboto_light);

			return row;
		}
	};

	/**
	 * Builds a new list on each call and replaces the field rather than clearing the old list. The
	 * order of the add calls is the order rows appear on screen. Each entry pairs a heading with a
	 * body text.
	 */
	public void prepareListView() {

		// A fresh list replaces any earlier one. An adapter made before this call would keep the
		// old list while getView reads the new one.
		items = new ArrayList<helpItems>();

		items.add(new helpItems("Getting started:",
				"After installation, simply select categories, sub categories you are interested in. And that\u2019s it. You are live."));
		items.add(new helpItems("Getting offers:",
				"The app automatically fetches the most relevant offers based on your preference and location. If your data is on, the app keeps updating from server. If you do not keep your data on always, no worries. When you connect to internet, you will receive the updated offers. You can also manually refresh the feed (Menu -> refresh)"));
		items.add(new helpItems("Not getting offers?:",
				"If you not getting offers, there can be some probable causes for the same. Check your data connection is on, your location services are on, you have selected some categories and you are in a city where ofzone is live. Try refreshing manually (slider menu-> refresh). If in spite of this you are not getting any offers, there may be some issue getting your location or there might be no offers available in your location in the categories you have selected."));
		items.add(new helpItems("Unable to fetch location!:",
				"If you get the error, \"unable to get your location\", your location services may be disabled. From android setting, go to location access or from ofzone app, slider menu-> GPS. Switch on location access. Ofzone will work with approximate location also. You can keep the GPS off and allow Wi-Fi and mobile network location (Select battery saving mode- if available in options)"));

		items.add(new helpItems(
				"Selecting multiple categories:",
				"Although you can select multiple categories, we suggest you select categories you are interested in. Selecting more may  show you too many offers. You can anytime change your preferences and will instantaneously receive updated offers based on your new selection"));

		items.add(new helpItems("Changing category selection:",
				"You can change your category selection as often as you want. Every time you change, the app updates the content automatically."));

		items.add(new helpItems(
				"Search:",
				"You can also search for a specific category/sub category offerings using the search feature. (Menu -> Search). You should be able to search offers by store name and keywords."));

		items.add(new helpItems(
				"Nearby offers :",
				"You can see all offers near your current location. Go to Menu -> Near by. All offers in near vicinity (you can actually go walking) are displayed irrespective of your category selection. This is helpful if you are already in a locality and generally want to know all offers around. You may find some real nice deal, and may want to avail it, or just go check it out). You can then filter the offers by category and zero in on anything specific."));

		items.add(new helpItems(
				"Offer details:",
				"When you click on any offer from ofzone app home screen, the 'offer details' page opens. You can view the offer details including the store address, contact number, navigation (using maps), multiple offers (if the stores has more than one ongoing offer). You can save the offer or redeem it by clicking on the icons. You also get options like add to favorite, block, report."));

		items.add(new helpItems(
				"Multiple locations:",
				"If a store has multiple locations, and has offers ongoing at more than one store, you can check it in 'offer details' page. At the bottom of the screen, a scroll is displayed. It also shows the total number of locations the store has and you can switch between locations. Store and offer details are displayed for the selected store location."));

		items.add(new helpItems(
				"Browsing through offers:",
				"You want to browse through the offers? In the offers detail screen, slide the screen right or left to view the next or the previous offer."));

		items.add(new helpItems(
				"Map integration:",
				"In offer summary page, when you click on 'map' icon, all store locations in current offer view are displayed on map. On the map, when you click on any store location, offer details will be displayed."));

		items.add(new helpItems(
				"Navigation:",
				"The app is integrated with maps and navigation. In 'offer details page', when you click on 'map', navigation is launched. You can follow the directions on maps and reach the store."));

		items.add(new helpItems(
				"Love the app; Share it:",
				"Love the app, the features and convenience. Want to tell your friends about it. You can share the app with your friends. Go to Menu -> Tell a friend; select the medium you want to use for sharing like facebook, whatsapp etc."));

		items.add(new helpItems("Contacting the store:",
				"You can click on the \"call now\" button, next to the store contact number to contact the store."));

		// Body text may contain tab and newline escapes; the TextView shows them as an indent and
		// line breaks, so a body can span several paragraphs.
		items.add(new helpItems(
				"Saving offers:",
				"\tYou can save offers you like or plan to visit later. On the offer details page, click on the heart icon to save the offer. You can easily access all saved offers from Menu-> Saved offers.\nThis is very helpful when many offers are displayed in the list and the offer you like is difficult to search amongst numerous other offers.\nFrom the saved offer list, you can remove any offer anytime (after you have availed the offer, or the offer has expired)"));

		items.add(new helpItems(
				"Favorite store:",
				"\tIf there is a particular store you like for its offerings, you can add to favorite and see your favorite store offerings in a separate tab. To add a store to favorites; in 'offer summary page', long press on the store offer, click heart icon. You can also add to favorite in the 'offer details page', Menu-> add to favorite. You can remove stores added to favorite following the same process."));

		items.add(new helpItems(
				"Blocked:",
				"If you do not like offers from a particular store, you can block the store and stop receiving its offers. In 'offer details' page, Menu-> Block sore. Select duration for which you want to block store. You can also block the store from offer summary page. Long press on the store offer, in the pop up window, click on the block icon and select duration."));

		items.add(new helpItems(
				"Reward points:",
				"You can earn reward points when you redeem an offer and/or provide feedback. You can exchange the reward points earned for talk time, gift vouchers, freebies, exclusive offers and additional discounts."));

		items.add(new helpItems(
				"Redeem:",
				"To redeem an offer, in offer details page, click on \"offer\" -> \"redeem offer\". Ask the store manager for 'offer code', enter 'offer code' and click 'submit'."));

		// The body text states a fixed 15-day feedback window; that figure exists only in this
		// string and is not checked anywhere in the code shown.
		items.add(new helpItems(
				"Feedback:",
				"Once you redeem an offer, you can provide feedback for the store. You can provide feedback immediately after redeeming. If you do not want to provide instant feedback, you can do so till 15 days after redeeming. Go to Menu-> feedback. Pending feedbacks for last 15 days are listed here. You can provide feedback and submit or dismiss without providing feedback. After 15 days, if you haven't provided feedback, it is automatically dismissed from the list."));

		items.add(new helpItems(
				"Reward:",
				"The rewards points you earn are accumulated and you can exchange reward points for gift vouchers, talktime, freebies, exclusive offers and additional discounts. To view/exchange rewards points; go to Menu-> settings -> reward points."));

		items.add(new helpItems(
				"Report:",
				"If there is any issue with any store or offer, you can report the same. In the offer details page, Menu-> report. Select the issue like fake offer, offer not valid or store location incorrect. Click \"submit\"."));

		// Last entry, so it appears at the bottom of the scrolling list.
		items.add(new helpItems(
				"Settings :",
				"You can review your settings from Menu -> settings. You can mange your favorites, block list from settings.\nBlocked list and Favorites give you a compiled list of stores you have followed or blocked. You can remove the stores from the list."));

	}

	/**
	 * Plain holder for one row's heading and body. The fields are public and set only by the
	 * constructor; no value is checked, so whatever strings are passed go straight to setText.
	 */
	class helpItems {
		public String head;
		public String body;

		public helpItems(String head, String body) {
			this.head = head;
			this.body = body;
		}
	}

}
