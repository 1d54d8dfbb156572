/*
 * Shows the calibration tutorial screen, applying the saved theme, language and screen orientation
 * before the layout is inflated.
 */
package com.norriren.directometerlite;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

public class CalibrationActivity extends PreferenceRefreshActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// use the light theme unless night mode is on
		if (LocaleUtil.isNightMode(getResources().getConfiguration()) == false)
			setTheme(R.style.AppThemeLight);

		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		
		LocaleUtil.applySavedLanguage(this, prefs, R.string.title_activity_calibration);

		// set orientation
		SettingsActivity.setScreenOrientation(this, prefs.getInt("screenOrient", 0));

		// setTheme above only affects views inflated after it, so it must run before
		// super.onCreate and setContentView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration);

		// The accessibility setter exists only from Jelly Bean (API 16), so older devices leave
		// the image visible to screen readers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			findViewById(R.id.imgCalibration).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

		LocaleUtil.fixActionBarTouch(this);
	}
}
