package com.obdavik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.obdavik.library.DBHelper;

public class LauncherActivity extends Activity {
	DBHelper helper;
	CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_launcher);
		
		// delete existing DB if previous version
		try {
			// Installs with a versionCode below 10 have "ofzonedb.db" removed before DBHelper
			// opens it, so the helper builds a fresh database. Any failure reading package info is
			// swallowed and the old database stays.
			PackageInfo pInfo = LauncherActivity.this.getBaseContext().getPackageManager().getPackageInfo(LauncherActivity.this.getBaseContext().getPackageName(), 0);
			int verCode = pInfo.versionCode;
			if (verCode <10) {
					deleteDatabase("ofzonedb.db");
			}
		} catch (Exception ex){}

		helper = new DBHelper(LauncherActivity.this);

		// Wait a second, then open the main screen or the setup screen and close this splash screen.
		timer = new CountDownTimer(1000,1000 ) {

			public void onTick(long millisUntilFinished) {
			}

			// finish() runs before startActivity so this splash screen is never left on the back
			// stack. If CheckUserVerification throws, only a toast appears and this screen stays
			// open.
			public void onFinish() {
				try {
					if (helper.CheckUserVerification()) {
						Intent iMain = new Intent(LauncherActivity.this, MainActivity.class);
						LauncherActivity.this.finish();
						startActivity(iMain);
					} else {
						Intent iSetup = new Intent(LauncherActivity.this, UserInteraction.class);
						LauncherActivity.this.finish();
						startActivity(iSetup);
					}
				} catch(Exception ex) {
					Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
				}

			}
		}.start();


	}

	@Override
	protected void onDestroy() {
		// helper and timer are always assigned in onCreate, so no null check is needed here.
		timer.cancel();
		helper.close();
		super.onDestroy();
	}

}
