/*
 * Inflates the About layout and fills its version field with "V" plus the versionName that the
 * package manager reports for this app.
 */
package com.ixnerex.osshare;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen: the app's name and its version, read from the package info.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView version = findViewById(R.id.aboutVersion);
		try {
			version.setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the field keeps its layout text and only a stack trace is
			// printed.
			e.printStackTrace();
		}
	}
}
