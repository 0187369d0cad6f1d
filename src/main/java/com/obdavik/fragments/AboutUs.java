/*
 * Builds the About screen. It inflates the layout, puts a light Roboto typeface from the app's
 * assets on the name, version and description views, and fills them with the app name, the
 * installed version from the package manager and a fixed description. It then titles the host
 * activity's action bar.
 */
package com.obdavik.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdavik.R;

/**
 * Settings "About" screen: what the app is, its name and its version from the package manager.
 */
public class AboutUs extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.activity_about, container, false);
		Typeface roboto_light = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Roboto-Light.ttf");
		TextView txtAppName = (TextView) rootView.findViewById(R.id.txtAppName);
		TextView txtVersion = (TextView) rootView.findViewById(R.id.txtVersion);
		TextView txtAbout = (TextView) rootView.findViewById(R.id.txtAbout);
		txtAppName.setTypeface(roboto_light);
		txtVersion.setTypeface(roboto_light);
		txtAbout.setTypeface(roboto_light);

		txtAppName.setText(getString(R.string.app_name));
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			// The version name and code come from the running package; for example, versionName
			// "1.2" with versionCode 5 shows "Version 1.2 (5)".
			txtVersion.setText("Version " + pInfo.versionName + " (" + pInfo.versionCode + ")");
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package cannot be found, the version line is hidden rather than
			// left empty.
			txtVersion.setVisibility(View.GONE);
		}
		txtAbout.setText(getString(R.string.app_name) + " shows you the offers of shops near you."
				+ " Choose the categories you care about and the app brings the current offers of"
				+ " the stores around you: browse them in a list or on a map, save them, redeem them"
				+ " with the store's offer code, rate the store and earn reward points.");
		getActivity().getActionBar().setTitle("About");
		return rootView;
	}
}
