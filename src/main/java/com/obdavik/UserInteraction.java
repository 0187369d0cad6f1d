/*
 * Collects a phone number and an optional reference code, checks both and the network connection,
 * then asks the user to confirm the number in a dialog. Confirming passes both values to
 * UserVerification as "CONTACT" and "REFCODE" extras and closes this screen. The values are kept
 * in fields because the click listener sets them and the dialog's OK handler reads them later.
 */
package com.obdavik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavik.library.Global;

public class UserInteraction extends Activity {

	EditText txtContact;
	EditText txtRefCode;
	TextView txtInvite;
	Button cmdEnter;

	String contactNo;
	String refCode;
	Typeface roboto_light;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.user_interaction);
		roboto_light = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
		txtContact = (EditText) this
				.findViewById(R.id.txtContactNo);
		txtContact.setTypeface(roboto_light);
		txtInvite = (TextView) this.findViewById(R.id.txtInvite);
		txtInvite.setTypeface(roboto_light);
		cmdEnter = (Button) this.findViewById(R.id.cmdSubmit);
		cmdEnter.setTypeface(roboto_light);
		txtRefCode = (EditText) this.findViewById(R.id.txtRefCode);
		txtRefCode.setTypeface(roboto_light);
		// This is only a warning on open; the network is checked again when the user submits.
		if (!Global.isNetworkAvailable(this)) {
			Toast.makeText(getApplicationContext(),
					"Internet not available. please connect to Internet", Toast.LENGTH_SHORT)
					.show();
		}

		cmdEnter.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				contactNo = txtContact.getText().toString();
				refCode = txtRefCode.getText().toString();
				
				// The number must be exactly 10 characters, and its content is not checked. The
				// reference code may be empty or at least 4 characters long: "" and "ABCD" pass,
				// but "AB" is rejected.
				if (contactNo.length() == 10) {
					if(refCode.length() > 0 && (refCode.length() < 4)){
						Toast.makeText(getApplicationContext(),
								"Invalid reference code", Toast.LENGTH_SHORT)
								.show();	
					}else if (Global.isNetworkAvailable(UserInteraction.this)) {
						showDialog();
					} else {
						Toast.makeText(
							getApplicationContext(),
							"Internet not available. please connect to Internet",
							Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"Please check the entered phone number",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@SuppressLint("InflateParams")
	public void showDialog() {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("ofzone");
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.mobile_confirm_layout, null);
		TextView txtPhoneNumber = (TextView) v
				.findViewById(R.id.txtPhoneNumber);
		txtPhoneNumber.setTypeface(roboto_light);
		// Shows the entered number so the user can check it before continuing.
		txtPhoneNumber.setText(contactNo);
		builder.setView(v);

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(UserInteraction.this,
								UserVerification.class);
						i.putExtra("CONTACT", contactNo);
						i.putExtra("REFCODE",refCode);
						dialog.dismiss();
						// Finishing first keeps this screen off the back stack once verification
						// starts.
						UserInteraction.this.finish();
						startActivity(i);
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only closes the dialog, so the fields keep their text for
						// editing.
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sets the window to a 32-bit RGBA pixel format once it is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
}
