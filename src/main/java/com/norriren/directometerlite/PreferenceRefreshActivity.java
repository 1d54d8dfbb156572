/*
 * Base activity that snapshots several settings in onCreate and compares them again each time its
 * window regains focus. It restarts itself when the language (below API 33), keep-screen-on or
 * location format changed. It reapplies the orientation in place when only that changed.
 */
package com.norriren.directometerlite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

public class PreferenceRefreshActivity extends Activity {

	private int savedLang;
	private int savedOrient;
	private boolean savedKeepScreenOn;
	private boolean savedLocFormat;
	
	private SharedPreferences prefs;
	
	/**
	 * Stays false through the first focus gain, so the initial display never triggers a
	 * comparison; only a return from another window does.
	 */
	private boolean focused = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("settings", MODE_PRIVATE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
			savedLang = prefs.getInt("lang", -1);
		}
		savedOrient = prefs.getInt("screenOrient", 0);
		savedKeepScreenOn = prefs.getBoolean("keepScreenOn", true);
		savedLocFormat = prefs.getBoolean("locFormat", true);
		
		focused = false;
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        if(focused && hasFocus){
        	//restart the activity when a setting that needs it has changed
	    	if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && savedLang != prefs.getInt("lang", -1)) || savedKeepScreenOn != prefs.getBoolean("keepScreenOn", true) || savedLocFormat != prefs.getBoolean("locFormat", true)) {
	        	// recreate() only exists from API 11. Older versions start a fresh copy with the
	        	// same data and action, then finish this one.
	        	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
	    			Intent currIntent = getIntent();
	    			Intent newIntent = new Intent(this, getClass());
				    newIntent.setData(currIntent.getData());
				    newIntent.setAction(currIntent.getAction());
				    startActivity(newIntent);
				    finish();
	    		}
	    		else{
	    			recreate();
	    		}
			}
	    	// Orientation needs no restart. savedOrient is not refreshed here, so every later
	    	// focus gain reapplies it while it differs.
	    	if(savedOrient != prefs.getInt("screenOrient", 0)){
	    		SettingsActivity.setScreenOrientation(this, prefs.getInt("screenOrient", 0));
	    	}
        }
        focused = true;
    }
}
