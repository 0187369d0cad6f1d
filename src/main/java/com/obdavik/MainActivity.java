/*
 * Hosts the app's main screen: a navigation drawer whose rows swap fragments into one container,
 * an action-bar search box that starts a background data pull and shows a search list, and a share
 * dialog that invites friends with the user's reference code. onCreate builds the drawer, clears
 * expired offers, starts the location service if it isn't already running, dismisses notification
 * 1 and shows the main list as the root screen. Every screen change goes through setFragment,
 * which keeps the back stack to at most one entry. The static doesActionIconNeeded flag, set by
 * drawer choices and by back navigation, decides whether the map and search icons show.
 * TellAFriend must run before share, because share builds its dialog from the adapter that
 * TellAFriend stores.
 */
package com.obdavik;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.obdavik.adapter.CustomList;
import com.obdavik.adapter.SlideBarListAdapter;
import com.obdavik.fragments.CategorySettings;
import com.obdavik.fragments.FollowList;
import com.obdavik.fragments.MainList;
import com.obdavik.fragments.NearByList;
import com.obdavik.fragments.OZSettings;
import com.obdavik.fragments.RewardFragment;
import com.obdavik.fragments.SavedOffersFragment;
import com.obdavik.fragments.SearchList;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.objectitem.ShareItem;
import com.obdavik.objectitem.SlideBarItem;
import com.obdavik.service.DataPullService;
import com.obdavik.service.GPSTracker;
import com.obdavik.service.OfZoneService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends FragmentActivity {

	/**
	 * Static, so it is shared across instances. True shows the map and search icons while the
	 * drawer is closed and false hides them; each drawer screen sets it, and onBackPressed sets it
	 * back to true once the back stack is empty.
	 */
	public static boolean doesActionIconNeeded = true;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Holds the latest search request sent to DataPullService; it is rebuilt on each accepted
	 * search.
	 */
	Intent mServiceIntent;
	/**
	 * These record the fragment and child flag of the latest drawer choice.
	 */
	Fragment fragment;
	boolean isChild = false;
	DBHelper helper;
	/**
	 * Text of the drawer's last row and the share dialog's header row, built in onCreate from the
	 * stored reference code.
	 */
	String title;
	/**
	 * Share dialog rows; TellAFriend fills this and share reads it.
	 */
	CustomList adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		try {
			helper = new DBHelper(MainActivity.this);
			// Must be set before setSlideBar runs, because setSlideBar appends title as the
			// drawer's final row.
			title = "Invite code - " + helper.getRefCode();
			setSlideBar();
			
			//removing expired offers
			helper.deleteExpiredOffers();
			
			// Reset on each start; an accepted search later stores a timestamped note here.
			Global.toastMsg = "";
			// The service is started only when it is not already running, so recreating the
			// activity never starts a second copy.
			if (!Global.isMyServiceRunning(OfZoneService.class, MainActivity.this)) {
				// start OfZoneService
				Intent locationService = new Intent(getApplicationContext(),
					OfZoneService.class);
				startService(locationService);			
			}

			// removing notifications
			NotificationManager nMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Cancels the notification with id 1.
			nMgr.cancel(1);

			Fragment mainFragment = new MainList();					
			// The root screen is not added to the back stack, so pressing back from it leaves the
			// activity.
			setFragment(mainFragment, false);
			
		} catch(Exception ex) {
			// Any setup failure, such as a database error, is shown as a long toast; the activity
			// stays open with whatever was built before the failure.
			Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Pairs each drawer title with its icon by array index, then appends the reference-code row
	 * flagged true. For example, 9 titles give rows 0–8 plus the code row at 9. The position
	 * numbers in SlideMenuClickListener follow this resource order.
	 */
	public void setSlideBar() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		ArrayList<SlideBarItem> slideBarItems = new ArrayList<SlideBarItem>();
		String[] slideMenuTitles = getResources().getStringArray(
				R.array.nav_draer_items);
		// Icons
		TypedArray slideMenuIcons = getResources().obtainTypedArray(
				R.array.nav_drawer_icons);

		int limit = slideMenuTitles.length;
		for (int index = 0; index < limit; index++) {
			// getResourceId returns -1 when an index has no icon, for example when the icon array
			// is shorter than the title array.
			slideBarItems.add(new SlideBarItem(slideMenuTitles[index],
					slideMenuIcons.getResourceId(index, -1), false));
		}
		// The TypedArray is released only after the loop has read every icon id.
		slideMenuIcons.recycle();

		slideBarItems.add(new SlideBarItem(title, R.drawable.major, true));			

		SlideBarListAdapter adapter = new SlideBarListAdapter(
				getApplicationContext(), slideBarItems);
		mDrawerList.setAdapter(adapter);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// The toggle links the home button to the drawer. Each open or close invalidates the menu,
		// so onPrepareOptionsMenu recomputes which icons show.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer,
				R.string.app_name,
				R.string.app_name) {
			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Slide menu item click listener
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements
	ListView.OnItemClickListener {
		/**
		 * Maps a drawer position to a screen, its action bar title and the icon flag. Cases 5, 6
		 * and 8 leave fragment null, so setFragment does nothing and the current screen stays
		 * while the share dialog, location settings or browser opens. Any position without a case
		 * also leaves fragment null and only closes the drawer.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// display view for selected nav drawer item
			Fragment fragment = null;
			// Drawer screens always go in as children, so back returns to the main list.
			boolean isChild = true;
			switch (position) {
			case 0:
				fragment = new RewardFragment();
				getActionBar().setTitle("Reward points");
				doesActionIconNeeded = false;
				break;
			case 1:
				fragment = new CategorySettings();
				getActionBar().setTitle("Categories");
				doesActionIconNeeded = false;
				break;
			case 2:
				fragment = new FollowList();
				getActionBar().setTitle("Favourites");
				doesActionIconNeeded = true;
				break;
			case 3:
				fragment = new SavedOffersFragment();
				getActionBar().setTitle("Saved offers");
				doesActionIconNeeded = false;
				break;
			case 4:
				fragment = new NearByList();
				getActionBar().setTitle("Near by");
				doesActionIconNeeded = true;
				break;
			case 5:
				// TellAFriend fills the adapter that share then shows.
				TellAFriend();
				share();
				break;
			case 6:
				Intent iGps = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(iGps);
				break;
			case 7:
				fragment = new OZSettings();
				getActionBar().setTitle("Settings");
				doesActionIconNeeded = false;
				break;				
			case 8:
				Uri uriUrl = Uri.parse("http://www.offers-app.example/contactapp.html");
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
				break;				


			default:
				break;
			}

			setFragment(fragment, isChild);
			MainActivity.this.fragment = fragment;
			MainActivity.this.isChild = isChild;


			// close the drawer
			mDrawerLayout.closeDrawer(mDrawerList);
		}


	}

	/**
	 * A null fragment is ignored. Before the replace is committed, one back stack entry is popped
	 * if any exists, so a new child takes the place of the previous child instead of stacking on
	 * top of it. For example, main, then Reward points, then Favourites, then back, returns to
	 * main. isChild puts the transaction on the back stack; false makes the fragment a root that
	 * back cannot undo.
	 */
	public void setFragment(Fragment fragment, boolean isChild) {
		if (fragment != null) {

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.frame_container, fragment);
			if (fragmentManager.getBackStackEntryCount() > 0){
				fragmentManager.popBackStackImmediate();
			}

			if (isChild) {
				fragmentTransaction.addToBackStack(null);
			}

			fragmentTransaction.commit();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If the nav drawer is open, hide action items related to the content
		// view
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);

		// Both icons show only when the flag is true and the drawer is closed; in every other case
		// both are hidden.
		if (doesActionIconNeeded) {
			menu.findItem(R.id.action_map).setVisible(drawerOpen ? false : true);
			menu.findItem(R.id.action_search).setVisible(drawerOpen ? false : true);
		} else {
			menu.findItem(R.id.action_map).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Links the search view to this activity's searchable configuration.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {

				// Checks run in order: the Global location check, network availability, then a
				// current fix. The first failure returns false, which lets SearchView fall back to
				// its default submit handling.
				if (!Global.CheckGPS(MainActivity.this)) {
					return false;
				}

				if (!Global.isNetworkAvailable(getApplicationContext())){
					Toast.makeText(MainActivity.this.getApplicationContext(), "Not connected to Internet", Toast.LENGTH_LONG).show();	    			
					return false;
				}

				// The fix is only tested for null here; it is not put into the request.
				GPSTracker gps = new GPSTracker(getApplicationContext()); 
				Location loc = gps.getLocation();	
				if (loc == null) {
					Toast.makeText(MainActivity.this.getApplicationContext(), "Unable to get location", Toast.LENGTH_LONG).show();
					return false;
				}

				// An empty query, or a search list that is already open, skips the request. The
				// keyboard is still hidden and true is returned.
				if (query.length() > 0 && !Global.IsSearchOpen) {

					mServiceIntent = new Intent(MainActivity.this,
							DataPullService.class);

					// The same query goes both to the service extras and to SearchList's
					// arguments, under the same SEARCH_KEY name.
					mServiceIntent.putExtra("com.obdavik.REQUEST", Global.OFZONEREQUEST_MAIN);
					mServiceIntent.putExtra("com.obdavik.REQUEST_TYPE", Global.OFZONEREQUESTTYPE_SEARCH);
					mServiceIntent.putExtra("com.obdavik.SEARCH_KEY", query);

					startService(mServiceIntent);

					Fragment searchFragment = new SearchList();
					Bundle data = new Bundle();
					data.putString("com.obdavik.SEARCH_KEY", query);
					searchFragment.setArguments(data);
					// Opened as a child, so either back or closing the search view can pop it.
					setFragment(searchFragment, true);
					// Blocks further searches until onClose clears the flag.
					Global.IsSearchOpen = true;

					Global.toastMsg = "search button clicked " + new Date().toString();

				}

				InputMethodManager inputManager = (InputMethodManager) 
						getSystemService(Context.INPUT_METHOD_SERVICE); 

				inputManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS) ;


				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false means there is no live filtering while the user types.
				return false;
			}

		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				// Closing the search view pops the search list, when that is the screen shown.
				if (getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SearchList)
					getSupportFragmentManager().popBackStackImmediate();
				// Cleared so that the next submit can open a new search list. Returning false lets
				// the view collapse as usual.
				Global.IsSearchOpen = false;
				
				return false;
			}
		});

		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after state restore so the drawer indicator matches whether the drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		int id = item.getItemId();
		switch (id) {

		// The search item is handled by its action view, so the tap is consumed. The map item
		// breaks out and returns false, and every other item goes to the superclass.
		case R.id.action_search:
			return true;

		case R.id.action_map:
			break;


		default:
			return super.onOptionsItemSelected(item);
		}

		return false;
	}

	@Override
	protected void onDestroy() {
		if (helper != null) {
			helper.close();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		// Pops the child screen first. When that empties the stack, the main list is showing
		// again, so the icons come back. Only with an empty stack does back leave the activity.
		if (this.getSupportFragmentManager().getBackStackEntryCount() > 0){
			this.getSupportFragmentManager().popBackStackImmediate();
			if (this.getSupportFragmentManager().getBackStackEntryCount() == 0){
				doesActionIconNeeded = true;
			}

		}
		else{
			super.onBackPressed();
		}



	}

	/**
	 * Builds six rows with the header first. Their positions 0–5 are the which values that share's
	 * switch handles, so this order must match those cases.
	 */
	public void TellAFriend() {

		ArrayList<ShareItem> shareItems = new ArrayList<ShareItem>();

		shareItems.add(new ShareItem(title, R.drawable.major, true));
		shareItems.add(new ShareItem("Email", R.drawable.icon_mail, false));
		shareItems.add(new ShareItem("Facebook", R.drawable.icon_facebook, false));
		shareItems.add(new ShareItem("WhatsApp", R.drawable.icon_whatsapp, false));
		shareItems.add(new ShareItem("Twitter", R.drawable.icon_twitter, false));
		shareItems.add(new ShareItem("Linkedin", R.drawable.icon_linkedin, false));

		adapter = new CustomList(MainActivity.this, shareItems);
	}

	/**
	 * Shows a dialog of the adapter's rows. Each pick builds a send intent that carries the
	 * reference code and the app's store page address. Row 0 is the header and does nothing. Rows
	 * 2–5 query the activities that can take the intent and pin it to the first one whose package
	 * starts with the expected prefix; if none matches, a short toast is shown instead. Failures
	 * while building the dialog are shown as a long toast.
	 */
	public void share() {

		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Share via");
			builder.setIcon(R.drawable.tell_friend);

			builder.setAdapter(adapter,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String Url = "http://play.google.com/store/apps/details?id=" + getPackageName();
					// Points to this package's drawable named share; only the row 3 intent
					// attaches it.
					Uri screenshotUri = Uri.parse("android.resource://" + getPackageName() + "/drawable/share");

					switch (which) {
					case 0:
						break;
					case 1:
					{               final String appPackageName = getPackageName();
					// The empty recipient array leaves the address to the user, and the
					// message/rfc822 type narrows the chooser to mail clients.
					final Intent email = new Intent(Intent.ACTION_SEND);
					email.putExtra(Intent.EXTRA_EMAIL,
							new String[] {});
					email.putExtra(Intent.EXTRA_SUBJECT,
							"The Android App, ofzone has been recommended for you.");
					email.putExtra(
							Intent.EXTRA_TEXT,
							"ofzone is a great app to get the best offers near your location. I think you will love it."
									+ " Please use reference code " + helper.getRefCode() 
									+ " while registering. Check out from your Android Phone: market://details?id="
									+ appPackageName + "\n or\n" 
									+  Url + "\n\n Sent from my Android Phone.");
					email.setType("message/rfc822");
					startActivity(Intent.createChooser(email,
							"Choose an Email client :"));
					break;
					}

					case 3: {
						Intent whatsappIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						whatsappIntent
						.putExtra(
								android.content.Intent.EXTRA_TEXT,
								"ofzone is a great app to get the best offers near your location. "
										+ "I think you will love it. Please use reference code " + helper.getRefCode() 
										+ " while registering.\n " + Url);
						whatsappIntent.putExtra(Intent.EXTRA_STREAM,
								screenshotUri);
						whatsappIntent.setType("image/*");
						// Grants read access so that the receiving app can open the attached
						// resource image.
						whatsappIntent
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						boolean found = false;
						List<ResolveInfo> resInfos= getPackageManager().queryIntentActivities(whatsappIntent, 0);
						for(ResolveInfo info : resInfos) {
							// Lowercasing with Locale.US keeps the prefix test independent of the
							// device's language rules.
							if(info.activityInfo.packageName.toLowerCase(Locale.US).startsWith("com.whatsapp")){
								whatsappIntent.setPackage(info.activityInfo.packageName);
								found = true;
								break;
							}
						}

						if (found) {
							startActivity(whatsappIntent);
						} else {
							Toast.makeText(MainActivity.this, "Whatsapp app not Insatlled in your mobile",
									Toast.LENGTH_SHORT).show();
						}



						break;
					}

					case 2: {
						Intent facebookIntent = new Intent(android.content.Intent.ACTION_SEND);
						facebookIntent.setType("text/plain");

						facebookIntent
						.putExtra(
								android.content.Intent.EXTRA_TEXT,
								"ofzone is a great app to get the best offers near your location. "
										+ "I think you will love it. Please use reference code " + helper.getRefCode() 
										+ " while registering.\n " + Url);

						boolean found = false;
						List<ResolveInfo> resInfos= getPackageManager().queryIntentActivities(facebookIntent, 0);
						for(ResolveInfo info : resInfos) {
							if(info.activityInfo.packageName.toLowerCase(Locale.US).startsWith("com.facebook")){
								facebookIntent.setPackage(info.activityInfo.packageName);
								found = true;
								break;
							}
						}

						if (found) {
							// The intent is already pinned to one package, but it still goes
							// through a chooser titled with the store page address.
							startActivity(Intent.createChooser(facebookIntent, Url));
						} else {
							Toast.makeText(MainActivity.this, "Facebook app not Insatlled in your mobile", 
									Toast.LENGTH_SHORT).show();
						}

						break;
					}

					case 4: {
						Intent twitterIntent = new Intent(android.content.Intent.ACTION_SEND);
						twitterIntent.setType("text/plain");

						twitterIntent
						.putExtra(
								android.content.Intent.EXTRA_TEXT,
								"ofzone is a great app to get the best offers near your location. "
										+ "I think you will love it. Please use reference code " + helper.getRefCode() 
										+ " while registering.\n " + Url);

						boolean found = false;
						List<ResolveInfo> resInfos= getPackageManager().queryIntentActivities(twitterIntent, 0);
						for(ResolveInfo info : resInfos) {
							if(info.activityInfo.packageName.toLowerCase(Locale.US).startsWith("com.twitter")){
								twitterIntent.setPackage(info.activityInfo.packageName);
								found = true;
								break;
							}
						}

						if (found) {
							startActivity(twitterIntent);
						} else {
							Toast.makeText(MainActivity.this, "Twitter app not Insatlled in your mobile", 
									Toast.LENGTH_SHORT).show();
						}

						break;
					}

					case 5: {
						Intent linkedinIntent = new Intent(android.content.Intent.ACTION_SEND);
						linkedinIntent.setType("text/plain");

						linkedinIntent
						.putExtra(
								android.content.Intent.EXTRA_TEXT,
								"ofzone is a great app to get the best offers near your location. "
										+ "I think you will love it. Please use reference code " + helper.getRefCode() 
										+ " while registering.\n " +  Url);

						boolean found = false;
						List<ResolveInfo> resInfos= getPackageManager().queryIntentActivities(linkedinIntent, 0);
						for(ResolveInfo info : resInfos) {
							if(info.activityInfo.packageName.toLowerCase(Locale.US).startsWith("com.linkedin")){
								linkedinIntent.setPackage(info.activityInfo.packageName);
								found = true;
								break;
							}
						}

						if (found) {
							startActivity(linkedinIntent);
						} else {
							Toast.makeText(MainActivity.this, "LinkedIn app not Insatlled in your mobile", 
									Toast.LENGTH_SHORT).show();
						}
						break;
					}

					}
					// The dialog closes after any pick, including the header row.
					dialog.dismiss();
				}
			}).create().show();
		} catch(Exception ex) {
			Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

}
