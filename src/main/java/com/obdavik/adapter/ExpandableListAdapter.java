/*
 * Drives a two-level list of categories and their subcategories, where each row carries up to
 * three option checkboxes. Groups come from listHeader in order, and the children of a group are
 * the list stored in listDataChild under that header's cat_id. A category's isChkNType flags
 * decide which options it offers. Checked state lives in the model objects: a group checkbox
 * copies its state to every child, a child checkbox recomputes its group's state, and either
 * change calls notifyDataSetChanged so the list redraws from the models.
 */
package com.obdavik.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdavik.R;
import com.obdavik.objectitem.ChildDataModel;
import com.obdavik.objectitem.HeaderDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    public Context _context;
    private HashMap<String, List<ChildDataModel>> listDataChild = new HashMap<String, List<ChildDataModel>>();
    private List<HeaderDataModel> listHeader = new ArrayList<HeaderDataModel>();
     Cursor c;
    /**
     * Static, so every instance and the static GroupHolder share it, and each new adapter looks it
     * up again. It names the platform's light-theme checkbox drawable, found by name in the
     * android package; getIdentifier gives 0 when no such resource exists.
     */
    static int id;
    public ExpandableListAdapter(Context context, List<HeaderDataModel> listDataHeader,
            HashMap<String, List<ChildDataModel>> listChildData) {
        this._context = context;
        this.listHeader = listDataHeader;
        this.listDataChild = listChildData;
        id = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");

    }

    /**
     * Each header's cat_id must key a list in listDataChild. A missing key makes get return null,
     * and then this call throws, as getChildrenCount does.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
    	
        return this.listDataChild.get(listHeader.get(groupPosition).cat_id)
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

  		final ChildDataModel childText = (ChildDataModel) getChild(groupPosition, childPosition);
   		final HeaderDataModel headModel = (HeaderDataModel)getGroup(groupPosition);
   		// Child rows keep no holder, so their views are looked up again on each bind, and the
   		// checkbox drawable is reapplied every time.
   		if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item, parent, false);
         }

        final TextView txtListChild = (TextView) convertView
                .findViewById(R.id.lblListItem);
         txtListChild.setText(childText.scat_name);
       	final CheckBox chk1 = (CheckBox) convertView
				.findViewById(R.id.chkOpt1);
  		final CheckBox chk2 = (CheckBox) convertView
				.findViewById(R.id.chkOpt2);
  		final CheckBox chk3 = (CheckBox) convertView
				.findViewById(R.id.chkOpt3);
  		chk1.setButtonDrawable(id);
  		chk2.setButtonDrawable(id);
   		chk3.setButtonDrawable(id);
   		
   		final RelativeLayout RlOpt1  = (RelativeLayout) convertView.findViewById(R.id.option1);
    	final RelativeLayout RlOpt2  = (RelativeLayout) convertView.findViewById(R.id.option2);
    	final RelativeLayout RlOpt3  = (RelativeLayout) convertView.findViewById(R.id.option3);
    	
   		// Option visibility follows the group header, not the child. A hidden box keeps whatever
   		// checked state the recycled view had.
   		if(headModel.isChk1Type){
   			chk1.setChecked(childText.isChecked1);
   			RlOpt1.setVisibility(View.VISIBLE);
 		}else{
  			RlOpt1.setVisibility(View.GONE);
 		}
 		if(headModel.isChk2Type){
 			chk2.setChecked(childText.isChecked2);
     		RlOpt2.setVisibility(View.VISIBLE);
 		}else{
   			RlOpt2.setVisibility(View.GONE);
  		}
 		if(headModel.isChk3Type){
 			chk3.setChecked(childText.isChecked3);
     		RlOpt3.setVisibility(View.VISIBLE);
 		}else{
   			RlOpt3.setVisibility(View.GONE);
  		}
  		
   		
   		// Listeners are replaced on every bind, so each one captures the childText and headModel
   		// of the row now shown; a recycled view never writes to the item it showed before.
   		chk1.setOnClickListener(new View.OnClickListener() {
 			@Override
			public void onClick(View v) {
				// This is read after the click has already toggled the box, so it is the new
				// state.
				boolean isChecked = ((CheckBox) v).isChecked();
				// The child's own cat_id picks the sibling list here, so it must equal its
				// header's key.
				List<ChildDataModel> childItem = listDataChild.get(childText.cat_id);
 				childText.isChecked1 = isChecked;
   				boolean PreviousState = headModel.isChecked1;
 				if(isChecked){
   					// Recomputes the header flag: it takes each child's value in turn and stops at
   					// the first unchecked one, so it ends true only when every child is checked.
   					// Example: children true, false, true leave the header false after the second
   					// child.
   					for(ChildDataModel children : childItem){	
 						headModel.isChecked1 = children.isChecked1;
 	   					if(children. isChecked1 == false ){
 	   						break;
 	   					}
   					}
 					
   				}else{
   					// One unchecked child is enough to clear the header, so no loop is needed.
   					headModel.isChecked1 = isChecked;
   				}
  				// A redraw is needed only when the header flag changed, so that the group row's
  				// box updates; the child box already shows its own click.
  				if(PreviousState != headModel.isChecked1){
 					notifyDataSetChanged();
 				}
   			}
		});
  		 		
   		// Same recompute as chk1, for option 2 and the isChecked2 flags.
   		chk2.setOnClickListener(new View.OnClickListener() {
 			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				List<ChildDataModel> childItem = listDataChild.get(childText.cat_id);
 				childText.isChecked2 = isChecked;
   				boolean PreviousState = headModel.isChecked2;
 				if(isChecked){
   					for(ChildDataModel children : childItem){	
 						headModel.isChecked2 = children.isChecked2;
 	   					if(children.isChecked2 == false ){
 	   						break;
 	   					}
   					}
 					
   				}else{
   					headModel.isChecked2 = isChecked;
   				}
   				if(PreviousState != headModel.isChecked2){
 					notifyDataSetChanged();
 				}
   			}
		});
  		
   		// Same recompute as chk1, for option 3 and the isChecked3 flags.
   		chk3.setOnClickListener(new View.OnClickListener() {
 			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				List<ChildDataModel> childItem = listDataChild.get(childText.cat_id);
  				childText.isChecked3 = isChecked;
  				boolean PreviousState = headModel.isChecked3;
  				
  				if(isChecked){
   					for(ChildDataModel children : childItem){
 	
  						headModel.isChecked3 = children.isChecked3;
 	   					if(children. isChecked3 == false ){
 	   						break;
 	   					}
   					}
 					
   				}else{
   					
  					headModel.isChecked3 = isChecked;
  					
   				}
  				
     			if(PreviousState != headModel.isChecked3){
 					notifyDataSetChanged();
 				}
   			}
		});
   		
   		
         return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.listDataChild.get(listHeader.get(groupPosition).cat_id).size();
     }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
       final HeaderDataModel headerTitle = (HeaderDataModel) getGroup(groupPosition);
       GroupHolder holder;
        
       // Group rows keep a GroupHolder as the view's tag, so view lookups happen once per inflated
       // row and recycled rows reuse them.
       if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, parent, false);
            holder = new GroupHolder(convertView);
            convertView.setTag(holder);
         }else { 
        	
            holder = (GroupHolder) convertView.getTag(); 
           } 
        
        holder.populateFrom(headerTitle);
         // The options panel shows only while the group is expanded.
         if(isExpanded){
         	holder.opt.setVisibility(RelativeLayout.VISIBLE);
         	
        	 }
        else{
        	 holder.opt.setVisibility(RelativeLayout.GONE); 	 
         
        }
       
        // Sets option 1 on every child of the category and on the header, then redraws the whole
        // list so the child boxes follow. chk2 and chk3 below do the same for their options.
        holder.chk1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();

				List<ChildDataModel> childItem = listDataChild.get(headerTitle.cat_id);
				for(ChildDataModel children : childItem){
					
					children.isChecked1 = isChecked;
					
   				}
 			 headerTitle.isChecked1 = isChecked;
				notifyDataSetChanged();
			}
		});
        holder.chk2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();

   				List<ChildDataModel> childItem = listDataChild.get(headerTitle.cat_id);
				for(ChildDataModel children : childItem){
  					children.isChecked2 = isChecked;
    				}
 			 headerTitle.isChecked2 = isChecked;
				notifyDataSetChanged();
			}
		});
        holder.chk3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
      				List<ChildDataModel> childItem = listDataChild.get(headerTitle.cat_id);

   				for(ChildDataModel children : childItem){
  					children.isChecked3 = isChecked;
   				}
 			 headerTitle.isChecked3 = isChecked;
				notifyDataSetChanged();
			}
		});
        
 
         return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
     
    /**
     * Same id-to-drawable mapping as ButtonListAdapter's unselected icons: ids 1 to 16 give a
     * drawable, and any other id gives 0. It is static so GroupHolder can call it.
     */
    public static int getImage(int catid){
		int img=0;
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
		
		return img;
		
	}
    
	  /**
	   * A static nested class, so it reaches the outer static id and getImage but no adapter
	   * instance state.
	   */
	  static class GroupHolder{
	     
		  ImageView imgCat;
		  TextView lblListHeader,txt1,txt2,txt3;
	      CheckBox chk1, chk2,chk3;
		  RelativeLayout RlOpt1,RlOpt2,RlOpt3,opt;

		  
	      GroupHolder(View row){
	      
	      imgCat  = (ImageView) row.findViewById(R.id.imgCat);
	      
	      lblListHeader = (TextView) row
	      .findViewById(R.id.lblListHeader);
	      
	      chk1 = (CheckBox) row
					.findViewById(R.id.chkOpt1);
	      chk2 = (CheckBox) row
					.findViewById(R.id.chkOpt2);
	      chk3 = (CheckBox) row
					.findViewById(R.id.chkOpt3);
	      
	      txt1 = (TextView) row.findViewById(R.id.txtopt1);
	      txt2 = (TextView) row.findViewById(R.id.txtopt2);
	      txt3= (TextView) row.findViewById(R.id.txtopt3);
	      
	      RlOpt1 = (RelativeLayout) row.findViewById(R.id.option1);
	      RlOpt2 = (RelativeLayout) row.findViewById(R.id.option2);
	      RlOpt3 = (RelativeLayout) row.findViewById(R.id.option3);
	     
	      opt = (RelativeLayout)row.findViewById(R.id.Options);
	    	
	     // Set once when the row is inflated, since recycled group rows keep the same holder.
	     chk1.setButtonDrawable(id);
	     chk2.setButtonDrawable(id);
	     chk3.setButtonDrawable(id);

	      }
	      
	      
	 	 /**
	 	  * Rebinds a recycled group row to the given header. cat_id must be a decimal integer
	 	  * string, or parseInt throws NumberFormatException.
	 	  */
	 	 void populateFrom(HeaderDataModel headerTitle) {
	 		 
	 		 	lblListHeader.setText(headerTitle.cat_name);
	  	      imgCat.setImageResource(getImage(Integer.parseInt(headerTitle.cat_id)));
	      	
	    	      // Each option shows only if the category offers it, and label text and checked
	    	      // state are set only for the shown options.
	    	      if(headerTitle.isChk1Type){
	 	    	       	 txt1.setText(headerTitle.chk1TypeDesc);
	 	    	       	 RlOpt1.setVisibility(RelativeLayout.VISIBLE); 
	 	    	       	chk1.setChecked(headerTitle.isChecked1);
	    	         }else{
	    	        	 RlOpt1.setVisibility(RelativeLayout.GONE); 
	    	         }
	 	    	   if(headerTitle.isChk2Type){
	 	    	      	txt2.setText(headerTitle.chk2TypeDesc);
	 	    	      	RlOpt2.setVisibility(RelativeLayout.VISIBLE); 
	 	    	      	chk2.setChecked(headerTitle.isChecked2);
	 	    	   }else{
	 	    		   RlOpt2.setVisibility(RelativeLayout.GONE); 
	 	    	   }
	 	    		if(headerTitle.isChk3Type){
	    	       		 txt3.setText(headerTitle.chk3TypeDesc);
	    	       		 RlOpt3.setVisibility(RelativeLayout.VISIBLE); 
	    	       		chk3.setChecked(headerTitle.isChecked3);
	 	    	      }else{
	 	    	    	  RlOpt3.setVisibility(RelativeLayout.GONE);
	 	    	      }

	 	}
	}

}
