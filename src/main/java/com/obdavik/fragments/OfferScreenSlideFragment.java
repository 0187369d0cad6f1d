/*
 * Shows one vendor's offers, one store location at a time, as a page of a pager. onCreateView
 * inflates the layout, loads the two typefaces and binds the controls and listeners through
 * findControls. onActivityCreated then reads the vendor id from the fragment arguments and the
 * request type and source from the activity intent. It fills Locs, either with every vendor
 * location sorted by distance from the device or with the single location passed in, and shows the
 * vendor header and the current location. The prev/next buttons move currentLoc through Locs, and
 * each move calls showSingleLocation, which swaps the offer list cursor. The model cursor and
 * helper are shared with the row listeners and closed in onDestroy.
 */
package com.obdavik.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavik.R;
import com.obdavik.Redeem;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.library.ImageLoader;
import com.obdavik.objectitem.DataObject;
import com.obdavik.service.GPSTracker;
import com.obdavik.service.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OfferScreenSlideFragment extends Fragment {
  DBHelper helper;
  GPSTracker gps;
  Typeface roboto_light;
  Typeface roboto_Bold;
  /**
   * Request type read from the activity intent; it filters both the vendor's locations and the
   * offers listed for a location.
   */
  int req;
  /**
   * Tells onActivityCreated whether to load all vendor locations (list source) or the single
   * location id in the intent (map source).
   */
  int source;
  ImageLoader imageLoader;
  //Vendor Section
  TextView txtVendor;
  TextView txtAddress;
  TextView txtPhone;
  ImageButton btnMap;
  TextView txtLocationName;
  TextView txtLocation_ind;
  ListView ofrDetailsList;
  ImageView vLogo;
  RatingBar ratingBar;
  ImageButton imgPrev;
  ImageButton imgNext;
  ViewPager viewPager;
  PagerAdapter pageAdapter;

  Cursor model = null;
  Cursor c = null;
  /**
   * After any navigation, LocId equals Locs.get(currentLoc).loc_id; showSingleLocation,
   * displayOffers and the map button all read LocId, so the two must change together.
   */
  Location loc;
  long vid;
  long LocId = 0;
  /**
   * Locations of the vendor, nearest first when loaded from the list source; currentLoc indexes
   * into it and starts at the first entry.
   */
  List<State> Locs = new ArrayList<>();
  int currentLoc = 0;

  ImageView imgStore = null;
  /**
   * Phone number of the location on screen, set by showSingleLocation and read later by the call
   * dialog when the address row is tapped.
   */
  String contactNo = null;

  public static final String ARG_PAGE = "page";
  public static final String ARG_VENDORID = "vendorId";
  public static final String ARG_LOCID = "locId";
  private int pageNumber=0;

  /**
   * Defaults to "POST" until showVendor replaces it with the vendor's type; it decides whether the
   * rewards footer is added and whether redeem buttons are enabled.
   */
  private String mrcType = "POST";

  /**
   * Packs the page number and vendor id into the arguments bundle so that they are restored along
   * with the fragment; ARG_LOCID is not written here.
   */
  public static OfferScreenSlideFragment create(int PageNumber, long vendorId) {
    OfferScreenSlideFragment fragment = new OfferScreenSlideFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_PAGE, PageNumber);
    args.putLong(ARG_VENDORID, vendorId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    try {
      pageNumber = getArguments().getInt(ARG_PAGE);
      vid = getArguments().getLong(ARG_VENDORID);
      helper = new DBHelper(getActivity());
      gps = new GPSTracker(getActivity());

      // Both values come from the hosting activity's intent extras, so a missing extras bundle
      // throws and ends in the toast below.
      req = getActivity().getIntent().getExtras().getInt("RequestType");
      source = getActivity().getIntent().getExtras().getInt("Source");
      imageLoader = new ImageLoader(getActivity().getApplicationContext());

      // Any other source value leaves Locs empty, so neither the vendor nor a location is shown
      // and the indicator reads "( 1 of 0 )".
      if (source == Global.OFZONEDETAILSOURCE_LIST) populateLocation();
      else if (source == Global.OFZONEDETAILSOURCE_MAP) {
        LocId = getActivity().getIntent().getExtras().getLong("LocId");
        Cursor Lc = helper.getLocationsById(LocId);
        Lc.moveToFirst();
        // The map source shows exactly one location, stored with distance 0 because nothing is
        // sorted in this path.
        Locs.add(new State(helper.getLocationID(Lc), helper.getLocationName(Lc), 0));
        Lc.close();
        showVendor();
        showSingleLocation();
      }
      // With zero or one location, next stays disabled; prev was already disabled in findControls,
      // so both arrows are inert.
      if (Locs.size() <= 1) {
        imgNext.setClickable(false);
      } else imgNext.setImageResource(R.drawable.right_arrow);

      // For three locations with currentLoc 0 this reads "( 1 of 3 )"; the same text is rebuilt
      // after every prev/next move.
      txtLocation_ind.setText("( " + String.valueOf(currentLoc + 1) + " of " + Locs.size() + " )");
    } catch (Exception ex) {
      Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Must run after the typefaces are loaded, because it applies them here; onCreateView keeps that
   * order. Every listener registered here reads fragment state (contactNo, LocId, Locs,
   * currentLoc) at click time, not at registration.
   */
  public void findControls(ViewGroup rootView) {
    //Find Vendor Controls

    try {
      txtVendor = (TextView) rootView.findViewById(R.id.vendor);

      vLogo = (ImageView) rootView.findViewById(R.id.list_image);
      ratingBar = (RatingBar) rootView.findViewById(R.id.ConsumerRating);

      txtLocationName = (TextView) rootView.findViewById(R.id.location_name);
      txtLocation_ind = (TextView) rootView.findViewById(R.id.location_ind);

      txtAddress = (TextView) rootView.findViewById(R.id.txtAddress);

      txtPhone = (TextView) rootView.findViewById(R.id.txtPhoneNumber);
      imgStore = (ImageView) rootView.findViewById(R.id.imgStore);
      ofrDetailsList = (ListView) rootView.findViewById(R.id.listOfferDetails);

      // Typeface Set
      txtVendor.setTypeface(roboto_light);
      txtPhone.setTypeface(roboto_light);
      txtAddress.setTypeface(roboto_light);
      txtLocationName.setTypeface(roboto_light);
      txtLocation_ind.setTypeface(roboto_light);

      RelativeLayout layoutAddress = (RelativeLayout) rootView.findViewById(R.id.layout_address);
      // Tapping the address row asks for confirmation and, on Yes, dials contactNo with
      // ACTION_CALL; Android requires the CALL_PHONE permission for that action.
      layoutAddress.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("ofzone");
            //Set Custom Layout
            View mv = getActivity().getLayoutInflater().inflate(R.layout.mobile_confirm_layout, null);
            TextView txtMessage = (TextView) mv.findViewById(R.id.txtMessage);
            txtMessage.setTypeface(roboto_light);
            txtMessage.setText("Do you want to call ?");
            TextView txtPhoneNumber = (TextView) mv.findViewById(R.id.txtPhoneNumber);
            txtPhoneNumber.setTypeface(roboto_light);
            txtPhoneNumber.setText(contactNo);

            builder.setView(mv);

            builder.setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + contactNo));
                startActivity(callIntent);
                dialog.dismiss();
              }
            });
            builder.setNegativeButton("No", new android.content.DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                //User has press cancel button
                dialog.dismiss();
              }
            });
            AlertDialog ad = builder.create();
            ad.show();
          } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
          }

        }
      });

      btnMap = (ImageButton) rootView.findViewById(R.id.btnMap);
      btnMap.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            // LocId is 0 until a location is chosen, so the button does nothing before then. The
            // coordinates are formatted with Locale.ENGLISH so the decimal separator stays a dot,
            // e.g. 12.5 becomes "12.500000" under any device locale.
            if (LocId > 0) {
              Cursor lc = helper.getLocationsById(LocId);
              lc.moveToFirst();
              double latitude = helper.getLatitude(lc);
              double longitude = helper.getLongitude(lc);
              lc.close();
              String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f", latitude, longitude);
              Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
              // The intent is started only when some installed app can handle it, so a device
              // without a maps or browser app does not crash here.
              if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
              }
            }
          } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
          }
        }
      });

      ofrDetailsList = (ListView) rootView.findViewById(R.id.listOfferDetails);
      // Stops the scrolling parent from taking the gesture so the offer list can scroll by itself;
      // returning false leaves the event for the list's own handling.
      ofrDetailsList.setOnTouchListener(new View.OnTouchListener() {
        // Handle touches of the list inside its scrolling parent
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Disallow the touch request for parent scroll on touch of child view
          v.getParent().requestDisallowInterceptTouchEvent(true);
          v.performClick();
          return false;

        }
      });

      imgPrev = (ImageButton) rootView.findViewById(R.id.btnPrev);
      // currentLoc starts at 0, so there is nothing before it; prev becomes clickable only after a
      // move forward.
      imgPrev.setClickable(false);

      imgNext = (ImageButton) rootView.findViewById(R.id.btnNext);

      // Moves back one location and re-enables next; reaching index 0 disables prev and swaps in
      // its grey arrow.
      imgPrev.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            if (currentLoc > 0) {
              currentLoc--;
              LocId = Locs.get(currentLoc).loc_id;
              showSingleLocation();
              imgNext.setClickable(true);
              imgNext.setImageResource(R.drawable.right_arrow);
              txtLocation_ind.setText("( " + String.valueOf(currentLoc + 1) + " of " + Locs.size() + " )");
              if (currentLoc == 0) {
                imgPrev.setClickable(false);
                imgPrev.setImageResource(R.drawable.left_arrow_off);
              }
            }
          } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
          }
        }
      });


      // Moves forward one location and re-enables prev. With three locations, moving from index 1
      // to 2 hits size - 1, so next is disabled and greyed.
      imgNext.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            if (currentLoc < Locs.size()) {
              currentLoc++;
              LocId = Locs.get(currentLoc).loc_id;
              showSingleLocation();
              imgPrev.setClickable(true);
              imgPrev.setImageResource(R.drawable.left_arrow);
              txtLocation_ind.setText("( " + String.valueOf(currentLoc + 1) + " of " + Locs.size() + " )");
              if (currentLoc == (Locs.size() - 1)) {
                imgNext.setClickable(false);
                imgNext.setImageResource(R.drawable.right_arrow_off);
              }
            }
          } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
          }
        }
      });

    } catch (Exception ex) {
      Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout
    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_offer_details, container, false);
    // Loaded before findControls, which applies roboto_light to the controls it finds; roboto_Bold
    // is used later by each offer row's discount text.
    roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
    roboto_Bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");
    findControls(rootView);
    return rootView;
  }

  /**
   * Fills the address, phone and name for LocId, then reports this location's unread offers as
   * read to the web service, and finally rebuilds the offer list. Any failure is shown as a toast,
   * and the finally block closes whichever cursor C holds.
   */
  public void showSingleLocation() {
    Cursor C = null;
    try {
      C = helper.getAddressAndContant(LocId);
      txtAddress.setText(helper.getAddress(C));
      txtPhone.setText(helper.getContact(C));
      txtLocationName.setText(Locs.get(currentLoc).loc_name);
      contactNo = helper.getContact(C);
      // The address cursor is closed before C is reassigned; the unread-offers cursor is closed in
      // finally.
      C.close();
      C = helper.getUnReadOffers(String.valueOf(LocId));
      int ofcount = C.getCount();
      // The do/while reads the first row before checking moveToNext, so it must only run when the
      // cursor has at least one row.
      if (ofcount > 0) {
        ArrayList<String> ofridlist = new ArrayList<>();
        C.moveToFirst();
        do {
          long offerid = helper.getOfferID(C);
          ofridlist.add(String.valueOf(offerid));
        } while (C.moveToNext());
        // Turns the list text into a comma list without spaces, e.g. ids 4, 7 and 9 give "[4, 7,
        // 9]" and then "4,7,9", the form sent as the offerId parameter.
        String offerList = ofridlist.toString().replace("[", "").replace("]", "").replace(", ", ",");
        new AsyncCall().execute("setRead", offerList);
      }
      displayOffers();
    } catch (Exception ex) {
      Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
    } finally {
      if (C != null) C.close();
    }
  }

  /**
   * Loads the vendor row for vid and fills the name, store picture, logo and rating. Both images
   * are requested with the vendor id, and the placeholder drawable is given for when no image is
   * available. It must run before offer rows are bound, because it sets mrcType, which decides the
   * redeem button state.
   */
  public void showVendor() {
    Cursor vc = null;
    try {
      // Search Vendor By Id
      vc = helper.getVendorById(vid);
      vc.moveToFirst();
      txtVendor.setText(helper.getVendorName(vc));
      imageLoader.DisplayImage("http://www.sample-vendor.example/Handler.ashx?requestfor=1&vendorid=", imgStore, R.drawable.no_img, helper.getVendorID(vc), Global.STOREPIC);
      imageLoader.DisplayImage("http://www.sample-vendor.example/Handler.ashx?requestfor=0&vendorid=", vLogo, R.drawable.no_logo, helper.getVendorID(vc), Global.LOGO);
      ratingBar.setRating(helper.getRating(vc));
      mrcType = helper.getVendorType(vc);
      setFooterView();
    } catch (Exception ex) {
      Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
    } finally {
      if (vc != null) vc.close();
    }
  }

  //Show Footer View For Non-POST Vendors Only
  private void setFooterView() {
    // Adds the rewards footer only for vendors whose type is not "POST"; each call adds one
    // footer.
    if (!mrcType.equals("POST")) {
      View v = getActivity().getLayoutInflater().inflate(R.layout.footer_rewards, null);
      TextView txtDiscount = (TextView) v.findViewById(R.id.txtDiscount);
      txtDiscount.setTypeface(roboto_light);
      ofrDetailsList.addFooterView(v);
    }
  }

  /**
   * Loads the vendor's locations for vid and req; when there are none, the vendor header and
   * offers stay empty. Otherwise it shows the vendor, measures each location's distance from the
   * device and sorts nearest first.
   */
  public void populateLocation() {
    Cursor Lc = null;
    try {
      Lc = helper.getLocationOfVendor(String.valueOf(vid), req);
      if (Lc.getCount() > 0) {
        // Search Vendor By Id
        showVendor();
        Lc.moveToFirst();
        Location loc = new Location("A");
        gps = new GPSTracker(getActivity());
        Location currloc = gps.getLocation();
        float distance = 0;
        do {
          // If the device location or coordinates cannot be read, the exception is swallowed and
          // distance keeps the previous row's value, or 0 for the first row.
          try {
            loc.setLatitude(helper.getLatitude(Lc));
            loc.setLongitude(helper.getLongitude(Lc));
            // Location.distanceTo returns metres along the earth's surface.
            distance = currloc.distanceTo(loc);
          } catch (Exception ex) {
          }
          Locs.add(new State(helper.getLocationID(Lc), helper.getLocationName(Lc), distance));
        } while (Lc.moveToNext());
        // Sorts with State.compareTo, ascending by distance, so index 0 is the nearest location;
        // it becomes both currentLoc and LocId.
        Collections.sort(Locs);
        LocId = Locs.get(0).loc_id;
        showSingleLocation();
      }
    } catch (Exception ex) {
      Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
    } finally {
      if (Lc != null) Lc.close();
    }
  }

  public void displayOffers() {
    // The cursor stays open while the adapter uses it and is closed in onDestroy; an earlier model
    // is closed once the new adapter is set.
    Cursor oldModel = model;
    // Offers are filtered by the current LocId and the request type req.
    model = helper.getOfferForALocation(LocId, req);
    OfferAdapter adapter = new OfferAdapter(model);
    ofrDetailsList.setAdapter(adapter);
    // Closing only after setAdapter means the list is never left bound to a closed cursor.
    if (oldModel != null) oldModel.close();
  }

  // View Holder classes

  class OfferAdapter extends CursorAdapter {
    /**
     * The content-observer flag makes the adapter watch the cursor for changes in its data.
     */
    OfferAdapter(Cursor c) {

      super(getActivity(), c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public void bindView(View row, Context ctxt, Cursor c) {
      // newView attaches an OfferHolder as the row's tag, so rebinding a recycled row reuses its
      // cached views instead of searching for them again.
      OfferHolder holder = (OfferHolder) row.getTag();
      holder.populateFrom(c, helper);
    }

    @Override
    public View newView(Context ctxt, Cursor c, ViewGroup parent) {
      View row = getActivity().getLayoutInflater().inflate(R.layout.ofrdetails_row, parent, false);
      OfferHolder holder = new OfferHolder(row);
      row.setTag(holder);
      return (row);
    }
  }

  /**
   * Caches one offer row's views and fills them from the current cursor row in populateFrom.
   */
  class OfferHolder {
    private TextView txtSerial = null;
    private TextView txtOfrDetails = null;
    private TextView txtOfrDuration = null;
    private ImageButton imgSavedFlag = null;
    private ImageButton imgBtnOfrRedeem = null;
    private TextView txtDiscount = null;

    OfferHolder(View row) {
      txtOfrDetails = (TextView) row.findViewById(R.id.txtOfrList);
      txtSerial = (TextView) row.findViewById(R.id.txtSerial);
      imgSavedFlag = (ImageButton) row.findViewById(R.id.imgBtnOfrSaved);
      txtOfrDuration = (TextView) row.findViewById(R.id.txtOfrDuration);
      imgBtnOfrRedeem = (ImageButton) row.findViewById(R.id.imgBtnOfrRedeem);
      txtDiscount = (TextView) row.findViewById(R.id.txtDiscount);

      txtOfrDetails.setTypeface(roboto_light);
      txtSerial.setTypeface(roboto_light);
      txtOfrDuration.setTypeface(roboto_light);
      txtDiscount.setTypeface(roboto_Bold);
    }

    /**
     * Fills one row from the cursor's current position; the serial is position + 1, so the first
     * offer shows 1. A parse error in the dates only prints a stack trace, and the rest of the row
     * is still filled.
     */
    void populateFrom(Cursor c, DBHelper helper) {
      try {
        txtOfrDetails.setText(helper.getOfferDescription(c));
        txtSerial.setText(String.valueOf(c.getPosition() + 1));
        // Dates are stored as year-month-day and shown as day plus short month name; Locale.US
        // keeps the month names English.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat ssdf = new SimpleDateFormat("dd-MMM", Locale.US);
        try {
          Date sDate = sdf.parse(helper.getStartDate(c));
          Date eDate = sdf.parse(helper.getValidDate(c));
          txtOfrDuration.setText(new StringBuilder().append(ssdf.format(sDate)).append(" To ").append(ssdf.format(eDate)).toString());
        } catch (ParseException e) {
          e.printStackTrace();
        }

        // The listeners below capture the offer id, not the cursor position, because the adapter's
        // cursor moves as other rows bind; each click re-reads the offer from the database.
        final long offerid = helper.getOfferID(c);
        imgSavedFlag.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Cursor cur = helper.getOfferById(offerid);
            cur.moveToFirst();
            // Toggles the saved state, then requeries model so the list rebinds and shows the new
            // save icon.
            if (helper.getSavedFlag(cur) > 0) {
              helper.unsaveOffer(helper.getOfferID(cur));
              Toast.makeText(getActivity(), "Removed from save list", Toast.LENGTH_SHORT).show();
              model.requery();
            } else {
              helper.saveOffer(helper.getOfferID(cur));
              Toast.makeText(getActivity(), "Offer Saved", Toast.LENGTH_SHORT).show();
              model.requery();
            }
            cur.close();
          }
        });
        imgBtnOfrRedeem.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Cursor cur = helper.getOfferById(offerid);
            // Opens Redeem only when the offer's redeem flag is still 0; all three ids are passed
            // as strings.
            if (cur.moveToFirst()) {
              int rdFlag = helper.getRedeemFlag(cur);
              if (rdFlag == 0) {
                Intent iRedeem = new Intent(getActivity(), Redeem.class);
                iRedeem.putExtra("offerId", String.valueOf(helper.getOfferID(cur)));
                iRedeem.putExtra("locId", String.valueOf(helper.getLocationID(cur)));
                iRedeem.putExtra("vendorId", String.valueOf(helper.getVendorID(cur)));
                startActivity(iRedeem);
              }
            }
            cur.close();
          }
        });

         /*Redeem is disabled for POST vendors and for offers already redeemed. Otherwise it is enabled.*/


        if (mrcType.equals("POST") || helper.getRedeemFlag(c) > 0) {
          // Redeem is shown off and made unclickable for POST vendors or offers whose redeem flag
          // is already above 0.
          imgBtnOfrRedeem.setImageResource(R.drawable.redeem_off);
          imgBtnOfrRedeem.setClickable(false);
        } else {
          imgBtnOfrRedeem.setImageResource(R.drawable.redeem_on);
          imgBtnOfrRedeem.setClickable(true);
        }
        // Code For Save Button
        if (helper.getSavedFlag(c) > 0) {
          imgSavedFlag.setImageResource(R.drawable.saved);
        } else {
          imgSavedFlag.setImageResource(R.drawable.save);
        }

        //Setting Discount Value
        int disc = helper.getDiscount(c);
        // A discount is shown only when positive, e.g. 15 gives "15%"; 0 or less hides the view so
        // it takes no space.
        if (disc > 0) {
          txtDiscount.setVisibility(View.VISIBLE);
          txtDiscount.setText(String.valueOf(disc) + "%");
        } else txtDiscount.setVisibility(View.GONE);
      } catch (Exception ex) {
        Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * One vendor location: its id, its display name and its distance from the device in metres.
   */
  class State implements Comparable<State> {
    public long loc_id = 0;
    public String loc_name = "";
    public float distance = 0;

    public State(long loc_id, String loc_name, float distance) {
      this.loc_id = loc_id;
      this.loc_name = loc_name;
      this.distance = distance;
    }

    @Override
    public String toString() {
      return loc_name;
    }

    /**
     * Orders by distance ascending; equal distances compare as 0, and Collections.sort is stable,
     * so ties keep the cursor's order.
     */
    @Override
    public int compareTo(State another) {
      return this.distance > another.distance ? 1 : this.distance < another.distance ? -1 : 0;
    }
  }

  /**
   * Calls a web service method named by params[0] on a background thread, then updates the local
   * read flags on the UI thread.
   */
  class AsyncCall extends AsyncTask<String, Void, String> {

    /**
     * Keeps the comma list of offer ids from doInBackground, so onPostExecute marks the same
     * offers.
     */
    String offers = "";

    @Override
    protected String doInBackground(String... params) {
      ArrayList<DataObject> wparam = new ArrayList<DataObject>();
      // Only the "setRead" method adds a parameter: the comma-separated offer ids.
      if (params[0].equals("setRead")) {
        wparam.add(new DataObject("offerId", params[1]));
        offers = params[1];
      }
      return WebService.invokeOzService(wparam, params[0]);
    }

    @Override
    protected void onPostExecute(String value) {
      // A reply of "1" sets the read flag of those offers to 1; any other reply sets it to -1.
      if (value.equals("1")) {
        helper.updateOfferReadFlag(offers, 1);
      } else {
        helper.updateOfferReadFlag(offers, -1);
      }
    }
  }


  @Override
  public void onDestroy() {
    // Closes the adapter's cursor and the database helper when the fragment is destroyed.
    if (model != null) model.close();
    if (helper != null) helper.close();
    super.onDestroy();
  }
}
