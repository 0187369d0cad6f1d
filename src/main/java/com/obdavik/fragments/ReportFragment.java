/*
 * Shows a dialog that lets the user report a vendor by picking one reason from a server-supplied
 * list, with free text required only for the last reason. onActivityCreated wires the buttons and
 * starts an AsyncCall for "getReportCodes"; that task's onPostExecute hides the spinner and calls
 * showReportList, which parses the XML into reportItemList and attaches ReportAdapter. Row taps
 * store the chosen row in the static checkedPosition, and the submit handler reads it to send a
 * "setReportVendors" AsyncCall. A reply of "1" closes the dialog by popping the back stack.
 */
package com.obdavik.fragments;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obdavik.R;
import com.obdavik.library.DBHelper;
import com.obdavik.library.XMLParser;
import com.obdavik.objectitem.DataObject;
import com.obdavik.service.WebService;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReportFragment extends DialogFragment {

/**
 * The vendor id goes into the argument bundle under "VendorId", and onActivityCreated reads it
 * back with getArguments().
 */
public static ReportFragment newInstance(String vendorId) {
ReportFragment f = new ReportFragment();

Bundle args = new Bundle();
args.putString("VendorId", vendorId);
f.setArguments(args);

return f;
}

/**
 * Filled by showReportList in the order the XML lists the reports; the adapter, the row click
 * handler and the submit handler all index it by list position.
 */
ArrayList<ReportItem> reportItemList = new ArrayList<ReportItem>();
public String vendorId = null;
ProgressDialog progressDialog=null;
XMLParser xmlParser;
DBHelper helper;
ListView lv;
Button btnSubmit, btnCancel;
ProgressBar progressBar1;
Typeface roboto_light;
EditText edOther;

/**
 * Static, so it is shared by every instance; -1 means nothing is selected, as in each new dialog.
 */
public static int checkedPosition=-1;

/**
 * An empty public no-argument constructor lets the fragment framework recreate this fragment;
 * state comes back through the arguments set in newInstance.
 */
public ReportFragment(){

}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	super.onCreateView(inflater, container, savedInstanceState);       
      
	// The views found here are used in onActivityCreated, which runs after onCreateView, so the
	// listeners can rely on them being set.
	View rootView = inflater.inflate(R.layout.activity_report, container, false);
	edOther=(EditText)rootView.findViewById(R.id.edOther);
	lv=(ListView)rootView.findViewById(android.R.id.list);	
	btnSubmit=(Button)rootView.findViewById(R.id.btnSubmit);
	btnCancel=(Button)rootView.findViewById(R.id.btnCancel);
	progressBar1=(ProgressBar)rootView.findViewById(R.id.progressBar1);		
	getDialog().setTitle("Report");	
	
	return rootView;
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
		
	setShowsDialog(true);		
	
	roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");	
	btnSubmit.setTypeface(roboto_light);
	btnCancel.setTypeface(roboto_light);
	
	helper=new DBHelper(getActivity());
	vendorId = getArguments().getString("VendorId");
	// The field is static, so a choice left over from an earlier dialog would otherwise carry over
	// into this one.
	checkedPosition=-1;
	
	btnSubmit.setOnClickListener(new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			// A negative checkedPosition means no row is chosen, and the handler stops at a toast
			// without calling the server.
			if(checkedPosition>=0)
			{
				String edOthertxt=edOther.getText().toString();
				// The last row is the free-text reason. With 5 rows, positions 0–3 send an empty
				// comment and discard any typed text, while position 4 is blocked until the
				// trimmed text is non-empty.
				if(checkedPosition<lv.getCount()-1) edOthertxt="";
				else if(checkedPosition==lv.getCount()-1)
				{
					if(edOthertxt.trim().length()==0)
					{
						Toast.makeText(getActivity().getApplicationContext(), "Please enter a reason to report", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// The server receives the report_id parsed from the XML, not the row position.
				int value=reportItemList.get(checkedPosition).Value;
				
				// The argument order must match the params[1] to params[4] reads in
				// AsyncCall.doInBackground: user id, vendor id, report id, comment.
				new AsyncCall().execute("setReportVendors",helper.getUserId(),vendorId,String.valueOf(value),edOthertxt);
											
				// The dialog cannot be cancelled and stays up until onPostExecute dismisses it for
				// "setReportVendors".
				progressDialog=new ProgressDialog(getActivity());
				progressDialog.setMessage("Processing...");
				progressDialog.setCancelable(false);
				progressDialog.show();	
			}
			else
			{
				Toast.makeText(getActivity().getApplicationContext(), "Please select any reason to report", Toast.LENGTH_SHORT).show();
			}			
		}
	});
	
	btnCancel.setOnClickListener(new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStackImmediate();			
		}
	});
	
	// The codes load in the background, and the spinner shown by displayLoading(true) stays until
	// onPostExecute calls displayLoading(false).
	new AsyncCall().execute("getReportCodes");
	displayLoading(true);
}

/**
 * Swaps the spinner for the list and both buttons, so neither Submit nor Cancel can be pressed
 * while the codes load.
 */
public void displayLoading(boolean display){
	if (display) {	
		btnSubmit.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
		progressBar1.setVisibility(View.VISIBLE);
		lv.setVisibility(View.GONE);				
	} else {			
		btnSubmit.setVisibility(View.VISIBLE);
		progressBar1.setVisibility(View.GONE);
		lv.setVisibility(View.VISIBLE);
		btnCancel.setVisibility(View.VISIBLE);
	}
}  

public void showReportList(String results){
	
	// "NONE" is the server's failure reply; any other reply is parsed as XML containing <report>
	// elements.
	if(!results.equals("NONE")){
		xmlParser=new XMLParser();
		Document doc = xmlParser.getDomElement(results);
		NodeList nl = doc.getElementsByTagName("report");				
		// looping through all report nodes <report>
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			String reportid = xmlParser.getValue(e, "report_id");
			String reportdesc = xmlParser.getValue(e, "report_desc");
				
			// report_id must be an integer string, because Integer.parseInt throws
			// NumberFormatException otherwise.
			reportItemList.add(new ReportItem(Integer.parseInt(reportid), reportdesc));									
		}
		
		ReportAdapter adp=new ReportAdapter(reportItemList);
		lv.setAdapter(adp);
	}	
	else
	{
		Toast.makeText(getActivity().getApplicationContext(), "Unable to get report options", Toast.LENGTH_SHORT).show();				     
	}
	
}

/**
 * Single-choice list adapter; the selection lives in checkedPosition rather than in the ListView's
 * own choice mode.
 */
class ReportAdapter extends ArrayAdapter<ReportItem>{

	 ReportAdapter(ArrayList<ReportItem> items){
		super(getActivity(), android.R.layout.simple_list_item_checked, items);
	}
		
	  @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
              View row = convertView;

              if (row == null) {         
                      row = getActivity().getLayoutInflater().inflate(R.layout.list_report, parent, false);
              }           
  	        String reportText=reportItemList.get(position).Text;

              CheckedTextView chktxtReport = (CheckedTextView) row.findViewById(R.id.chkTxtReport);             
              chktxtReport.setTypeface(roboto_light);
              
              chktxtReport.setText(reportText);
                            
              // Every row is redrawn after each toggle, and the row matching checkedPosition also
              // decides whether the free-text box is shown.
              if(checkedPosition==position)
              {
           	   chktxtReport.setChecked(true);
           	   if(checkedPosition==(reportItemList.size()-1)) edOther.setVisibility(View.VISIBLE);
           	   else edOther.setVisibility(View.GONE);
              }
              else
           	   chktxtReport.setChecked(false);  
              
              chktxtReport.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
					CheckedTextView ctv=(CheckedTextView)v;					
					// Tapping the checked row clears the selection to -1, and tapping another row
					// selects it. For example, with row 1 checked, tapping row 3 sets
					// checkedPosition to 3, and notifyDataSetChanged redraws row 1 unchecked.
					if(ctv.isChecked()){
						ctv.setChecked(false);
						checkedPosition=-1;
					}
					else{
						ctv.setChecked(true);						
						checkedPosition=position;						
					}					
					notifyDataSetChanged();
				}
			});              
		
              return row;
      }    
}	

/**
 * Value is the server's report id, and Text is the label shown in the row.
 */
class ReportItem{
	public int Value;
	public String Text;
	
	public ReportItem(int value,String text){
		this.Value=value;
		this.Text=text;
	}
}

/**
 * The first parameter names the web-service operation. doInBackground stores it in callParam so
 * that onPostExecute, running on the UI thread, can tell which reply it received.
 */
class AsyncCall extends AsyncTask<String, Void, String> {
	
String callParam="";
	
	@Override
	public String doInBackground(String... params) {
		callParam=params[0];
		ArrayList<DataObject> param=new ArrayList<DataObject>();
		
		// Only "setReportVendors" sends parameters; "getReportCodes" is called with an empty list.
		if(callParam.equals("setReportVendors")){
			param.add(new DataObject("customerId", params[1]));
			param.add(new DataObject("vendorId", params[2]));
			param.add(new DataObject("reportId", params[3]));
			param.add(new DataObject("comments", params[4]));
		}
		
		return WebService.invokeOzService(param, callParam);
	}

	@Override
	public void onPreExecute() {
		
	}

	@Override
	public void onPostExecute(String results) {
		if(callParam.equals("setReportVendors")){	
			if(progressDialog.isShowing())progressDialog.dismiss();						
			// "1" is the only reply treated as success; any other reply leaves the dialog open
			// with an error toast.
			if(results.equals("1"))
			{
				Toast.makeText(getActivity().getApplicationContext(), "Your report request submitted successfully." , Toast.LENGTH_SHORT).show();
				getActivity().getSupportFragmentManager().popBackStackImmediate();
			}
			else
				Toast.makeText(getActivity().getApplicationContext(), "Sorry! Unable to submit your report request." , Toast.LENGTH_SHORT).show();			
		}
		else if(callParam.equals("getReportCodes")){
			// The loading state is hidden before the list is filled, so the empty ListView becomes
			// visible even when the reply is "NONE".
			displayLoading(false);
			showReportList(results);
		}
	}

}

}
