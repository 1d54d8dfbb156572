package com.norriren.directometerlite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Activity for displaying application information (About screen).
 */
public class AboutActivity extends PreferenceRefreshActivity {

	/**
	 * Theme, saved language and orientation are all set before super.onCreate and setContentView,
	 * so the layout is inflated with them already in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// use the light theme unless night mode is on
		if (LocaleUtil.isNightMode(getResources().getConfiguration()) == false)
			setTheme(R.style.AppThemeLight);

		// This is the same "settings" file the main screen writes, so language and orientation
		// stay consistent across screens.
		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		
		LocaleUtil.applySavedLanguage(this, prefs, R.string.about);

		// set orientation
		SettingsActivity.setScreenOrientation(this, prefs.getInt("screenOrient", 0));
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);

		// Find the version TextView
		TextView textVer = (TextView)findViewById(R.id.txtVersion);

		// Show the version name
		textVer.setText(getString(R.string.version, "1.6"));

		Button button = (Button)findViewById(R.id.btnWebsite);

		/* if the user does not have a browser installed,
		 * we won't like to crash
		 */
		final Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ojanenSite)));	    

		// Check if intent can be handled at all
		if (websiteIntent.resolveActivity(getPackageManager()) == null) {
			// Without an app for ACTION_VIEW, startActivity would throw, so the button is hidden
			// and the plain text link is shown instead.
			button.setVisibility(View.GONE);
			findViewById(R.id.txtWebsite).setVisibility(View.VISIBLE);
		}
		else {
			// Assign listener to the website icon only if an Activity is found
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Let's launch the browser here
					startActivity(websiteIntent);
				}
			});
		}

		LocaleUtil.fixActionBarTouch(this);
	}
}
