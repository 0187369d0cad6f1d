/*
 * Binds two checkable rows to the notification and notification-sound flags in the
 * "com.obdavik.Prefs" preferences. The rows are filled from the stored values once the activity
 * exists, and each tap flips the flag: it commits the new value, then mirrors it on the row.
 */
package com.obdavik.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.obdavik.R;

public class NotificationSettings extends Fragment{
	CheckedTextView chkNotifySound, chkNotification;
	Typeface roboto_light;
	SharedPreferences prefs;
	
	 @Override   
	 public View onCreateView (LayoutInflater inflater, 
			  ViewGroup container,  Bundle savedInstanceState) { 		 
		 super.onCreateView(inflater, container, savedInstanceState);
		 View rootView = inflater.inflate(R.layout.activity_notification_settings, container, false);
		 	 		 
		 // Views are looked up here, but the preferences are read only in onActivityCreated.
		 chkNotifySound = (CheckedTextView) rootView.findViewById(R.id.ChkNotifySound);
		 chkNotification = (CheckedTextView) rootView.findViewById(R.id.ChkNotify);
		 getActivity().getActionBar().setTitle("Notification settings");				
		 return rootView;
	 }
	 
	 @Override
     public void onActivityCreated(Bundle savedInstanceState) {			
             super.onActivityCreated(savedInstanceState);             
             // The same preferences file and key names must match wherever else these flags are
             // read.
             prefs = getActivity().getSharedPreferences("com.obdavik.Prefs", Context.MODE_PRIVATE);
             roboto_light = Typeface.createFromAsset(getActivity().getAssets(), 
		         "fonts/Roboto-Light.ttf");
        	// Both flags default to on when they have never been saved, as Global reads them.
        	chkNotifySound.setChecked(prefs.getBoolean("com.obdavik.Prefs.NOTIFICATIONSOUND", true));
        	chkNotification.setChecked(prefs.getBoolean("com.obdavik.Prefs.NOTIFICATION", true));
        	chkNotification.setTypeface(roboto_light);
        	chkNotifySound.setTypeface(roboto_light);

     		 
             chkNotifySound.setOnClickListener(new View.OnClickListener()
		        {
                   @Override
                   public void onClick(View v)
                    {
                           // The new value comes from the row's current checked state, not from
                           // the preferences, so row and stored flag stay in step only because
                           // each branch writes both. commit() writes synchronously before the row
                           // is updated.
                           CheckedTextView cv = (CheckedTextView) v;
                           if(cv.isChecked())
                          {
                        	  prefs.edit().putBoolean("com.obdavik.Prefs.NOTIFICATIONSOUND", false).commit();
                        	  cv.setChecked(false);
                          }
                          else
                          {
                        	  prefs.edit().putBoolean("com.obdavik.Prefs.NOTIFICATIONSOUND", true).commit();
                              cv.setChecked(true);
                          }
                    }
             });
             
             
             chkNotification.setOnClickListener(new View.OnClickListener()
		        {
                      @Override
                      public void onClick(View v)
                      {
                             // Same toggle as the sound row, applied to the notification flag.
                             CheckedTextView cv = (CheckedTextView) v;
                             if(cv.isChecked())
                             {
                            	 prefs.edit().putBoolean("com.obdavik.Prefs.NOTIFICATION", false).commit();
                                 cv.setChecked(false);
                             }
                             else
                              {
                            	  prefs.edit().putBoolean("com.obdavik.Prefs.NOTIFICATION", true).commit();
                                  cv.setChecked(true);
                              }
                      }
             });
     }
}
