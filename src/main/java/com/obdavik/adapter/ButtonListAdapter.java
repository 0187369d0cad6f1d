/*
 * Feeds a list of category icons. Each row is one ButtonItem from the given list, drawn as an
 * image whose drawable getImage picks from the item's category id and selected flag. The list is
 * held by reference, so changes the caller makes to it show on the next redraw.
 */
package com.obdavik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdavik.R;
import com.obdavik.objectitem.ButtonItem;

import java.util.ArrayList;

public class ButtonListAdapter extends BaseAdapter {

 	Context context;
     ArrayList<ButtonItem> icons;
  
	public ButtonListAdapter(Context c, ArrayList<ButtonItem> icons) {
               this.context = c;
         this.icons = icons;
      }
	@Override
	public int getCount() {
		return icons.size();
	}

	@Override
	public Object getItem(int position) {
		return icons.get(position);
	}

	@Override
	 public long getItemId(int position) {
		 // The position doubles as the id, so ids are not tied to items and shift if the list
		 // changes.
		 return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

          View row = convertView;
       // A fresh row is inflated only when the list supplies none to recycle. The icon is looked
       // up and set on every call, so a reused row always gets the current item's image.
       if (convertView == null) {

               LayoutInflater inflater = (LayoutInflater) context
                          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.list_button, parent, false);
           }
           ImageView imgIcon = (ImageView) row.findViewById(R.id.btnIcon);
           imgIcon.setImageResource(getImage(icons.get(position).getId(),
                   icons.get(position).getIsSelected()));

          return row;

      }
  
  	/**
  	 * Maps category ids 1 to 16 to a drawable: the variant whose name ends in 2 when isSelected,
  	 * and the plain one otherwise. Any other id falls through both switches and returns 0, which
  	 * getView then passes to setImageResource. Example: id 6 gives p_restaurant2 when selected and
  	 * p_restaurant when not.
  	 */
  	public int getImage(int catid,boolean isSelected){
		int img=0;
		if(isSelected){
			switch (catid) {
	        case 1://apparel
	        	img=R.drawable.p_cloth2;
	        	break;
	        case 2://Footwear
	        	img=R.drawable.p_shoes2;
	        	break;
	        case 3://Fashion
	        	img=R.drawable.p_fashion2;
	        	break;
	        case 4://beauty
	        	img=R.drawable.p_beauty2;
	        	break;
	        case 5://sports
	        	img=R.drawable.p_sports2;
	        	break;
	        case 6://restaurant
	        	img=R.drawable.p_restaurant2;
	        	break;
	        case 7://fitness
	        	img=R.drawable.p_fitness2;
	        	break;
	        case 8://art and entertainment
	        	img=R.drawable.p_art2;
	        	break;
	        case 9://general
	        	img=R.drawable.p_general2;
	        	break;
	        case 10://medical
	        	img=R.drawable.p_medical2;
	        	break;
	        case 11://jewellery
	        	img=R.drawable.p_jewelry2;
	        	break;
	        case 12://electronic
	        	img=R.drawable.p_electronic2;
	        	break;
	        case 13://home
	        	img=R.drawable.p_home2;
	        	break;
	        case 14://residential and business
	        	img=R.drawable.p_residential2;
	        	break;
	        case 15://travel and hotel
	        	img=R.drawable.p_travel2;
	        	break;
	        case 16://education
	        	img=R.drawable.p_education2;
	        	break;
			}
		}else{
			switch (catid) {
	        case 1://apparel
	        	img=R.drawable.p_cloth;
	        	break;
	        case 2://Footwear
	        	img=R.drawable.p_shoes;
	        	break;
	        case 3://Fashion
	        	img=R.drawable.p_fashion;
	        	break;
	        case 4://beauty
	        	img=R.drawable.p_beauty;
	        	break;
	        case 5://sports
	        	img=R.drawable.p_sports;
	        	break;
	        case 6://restaurant
	        	img=R.drawable.p_restaurant;
	        	break;
	        case 7://fitness
	        	img=R.drawable.p_fitness;
	        	break;
	        case 8://art and entertainment
	        	img=R.drawable.p_art;
	        	break;
	        case 9://general
	        	img=R.drawable.p_general;
	        	break;
	        case 10://medical
	        	img=R.drawable.p_medical;
	        	break;
	        case 11://jewellery
	        	img=R.drawable.p_jewelry;
	        	break;
	        case 12://electronic
	        	img=R.drawable.p_electronic;
	        	break;
	        case 13://home
	        	img=R.drawable.p_home;
	        	break;
	        case 14://residential and business
	        	img=R.drawable.p_residential;
	        	break;
	        case 15://travel and hotel
	        	img=R.drawable.p_travel;
	        	break;
	        case 16://education
	        	img=R.drawable.p_education;
	        	break;
			}

		}
		
		return img;
		
	}

    
}
