/*
 * Shows a head and a body message taken from the "HeadMsg" and "BodyMsg" intent extras, in Roboto
 * Light. OK closes this screen and opens MainActivity.
 */
package com.obdavik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class StartupActivity extends Activity {
	String HeadMsg="";
	String xml_holder="";
	String BodyMsg="";
	String Title  = "";
	Typeface roboto_light;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_msg_customdialog);	
		roboto_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		TextView txtHeadMsg = (TextView) findViewById(R.id.txtHeadMsg);
		TextView txtBodyMsg = (TextView) findViewById(R.id.txtBodyMsg);
		txtHeadMsg.setTypeface(roboto_light);
		txtBodyMsg.setTypeface(roboto_light);
		HeadMsg  = getIntent().getStringExtra("HeadMsg");
		BodyMsg = getIntent().getStringExtra("BodyMsg");
		txtHeadMsg.setText(HeadMsg);
		txtBodyMsg.setText(BodyMsg);
		
		Button okButton = (Button) findViewById(R.id.btnOkStartupDialog);
		okButton.setTypeface(roboto_light);
		okButton.setOnClickListener(new OnClickListener() {
		 public void onClick(View v){
			    Intent i = new Intent(StartupActivity.this,MainActivity.class);
			    // Finishing before starting MainActivity removes this screen from the back stack,
			    // so Back from MainActivity does not return here.
			    finish();
				startActivity(i);
			}
		});				
	}
}
