/*
 * Builds the settings menu as a list of seven fixed rows. Six rows each open a sub-screen by
 * replacing the contents of frame_container and pushing the change onto the back stack. The
 * seventh shows the invite code read from DBHelper and is drawn highlighted. Rows are matched by
 * their Value number, not their list position, so the click switch and the item list must agree on
 * those numbers.
 */
package com.obdavik.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavik.R;
import com.obdavik.library.DBHelper;

import java.util.ArrayList;

public class OZSettings extends Fragment {	
	ArrayList<SettingItems> items;
	Typeface roboto_light;
	ListView lv;
	
	 @Override   
	 public View onCreateView (LayoutInflater inflater, 
			  ViewGroup container,  Bundle savedInstanceState) { 		 
		 super.onCreateView(inflater, container, savedInstanceState);
		 View rootView = inflater.inflate(R.layout.settings, container, false);	
		 roboto_light = Typeface.createFromAsset(getActivity().getAssets(), 
                 "fonts/Roboto-Light.ttf");	
		 lv = (ListView) rootView.findViewById(android.R.id.list);
		 getActivity().getActionBar().setTitle("Settings");
		 return rootView;
	 }
	 
	 @Override
	   public void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	       // Declares that this fragment takes part in the options menu.
	       setHasOptionsMenu(true);
	 }
	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {			
		 super.onActivityCreated(savedInstanceState);
		 DBHelper helper = new DBHelper(getActivity());
			 items = new ArrayList<SettingItems>();		
		 
			 items.add(new SettingItems(1, "My favourites", false));						 
			 items.add(new SettingItems(2, "Blocked list", false));			 
			 items.add(new SettingItems(3, "Pending feedback", false));
			 items.add(new SettingItems(4, "Notification settings", false));
			 items.add(new SettingItems(5, "Help", false));			
			 items.add(new SettingItems(6, "About", false));
			 // The invite code is read once when the list is built. flag true marks this row for
			 // the highlighted colors in getView.
			 items.add(new SettingItems(7, "Invite code - " + helper.getRefCode(), true));
			 
			 SettingsAdapter adp = new SettingsAdapter(items);
			 lv.setAdapter(adp);
		 
		 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

             @Override
             public void onItemClick(AdapterView<?> parent, View view,            
             int position, long id) {                        
                     
	                     // Switching on Value rather than position keeps each row's target screen
	                     // when rows are reordered; Value 7 matches no case and leaves fragment
	                     // null.
	                     int ID = items.get(position).Value;
	                     
	                     Fragment fragment = null;  	                     
	                     
	                     switch (ID){
	                     case 1:
	                    	  fragment = new Favourites();                   	  							               	 
		                 break;
	                     case 2:
	                    	  fragment = new BlockedList(); 	                     
		                 break;
	                     case 3:
	                    	  fragment = new Feedback(); 	                     
		                 break;
	                     case 4:	 
	                    	 fragment = new NotificationSettings();
	                     break;
	                     case 5:	 
	                    	 fragment = new Help();
	                     break;
	                     case 6:	 
	                    	 fragment = new AboutUs();
	                     break;
	                     }
	                     
	                     // The invite code row only displays the code and opens nothing
	                     if (fragment == null)
	                    	 return;
	                     
	                     FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		                 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		                 fragmentTransaction.replace(R.id.frame_container, fragment);
		                 // Adding to the back stack lets Back return to this settings list.
		                 fragmentTransaction.addToBackStack(null);
		                 fragmentTransaction.commit();   	                                                                                 
                                     
             }
	    });		 
     }	
	
	/**
	 * The base layout given to super is not used for drawing, because getView inflates
	 * list_settings itself and reads labels from the fragment's items list.
	 */
	class SettingsAdapter extends ArrayAdapter<SettingItems>{		 	  
	 	  SettingsAdapter(ArrayList<SettingItems> items){
	 	     super(getActivity(),  android.R.layout.simple_list_item_1, items);	 	     
	 	  }
	 	  
	 	  @Override
	 	  public View getView(int position, View convertView, ViewGroup parent) {
	 	      View row = convertView;	 	      
	 	     	 	          
	 	      // Recycled rows are reused, so every branch below resets text, colors and typeface.
	 	      if (row == null) {
	 	          LayoutInflater inflater = getActivity().getLayoutInflater();	 	         
	 	          row = inflater.inflate(R.layout.list_settings, parent, false);	
	 	      }	 	      
	 	      
	 	      String label = items.get(position).Text;	 	     
	 	      
	 	      TextView lblSettingsItem = (TextView) row.findViewById(R.id.lblSettingItem);
	 	      lblSettingsItem.setText(label);	 
	 	      // Both branches set background and text color, because a recycled row may still
	 	      // carry the previous row's highlight.
	 	      if (items.get(position).flag){
	 	    	  row.setBackgroundColor(Color.parseColor("#57ACCF"));	 	    	  
	 	    	  lblSettingsItem.setTextColor(Color.WHITE);
	 	      }
	 	      else{ 	    	
	 	    	  row.setBackgroundColor(Color.WHITE);
	 	    	  lblSettingsItem.setTextColor(Color.BLACK);
	 	      }
	 	      lblSettingsItem.setTypeface(roboto_light);
	 	      	 	      
	 	      return row;
	 	  }
	}
	 
	 /**
	  * Value is the number the click handler switches on, Text the label shown, and flag selects
	  * the highlighted style.
	  */
	 class SettingItems{
		 public int Value;
		 public String Text;
		 public boolean flag;
		  
		 public SettingItems(int value, String text, boolean flag){
		 Value = value;
		 Text = text;
		 this.flag = flag;
		 }
	 }
}
