/*
 * Settings screen shown as a list of up to five rows whose texts mirror the "settings"
 * preferences. The orientation row appears only when both orientations are supported, and the GPS
 * row only on devices with GPS, so later rows shift position. Tapping a boolean row flips its text
 * and stored value in place. Language and orientation rows open a context menu instead, and
 * choosing an item or closing the menu restarts the activity so texts and language reload. Buttons
 * open the about screen, re-arm the warning/EULA prompts, or clear preferences to defaults.
 */
package com.norriren.directometerlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {

	/**
	 * One editor serves every write; each change is applied immediately so a restart reads the new
	 * value.
	 */
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Text view of the most recently tapped row. Toggles read the current state from its text, and
	 * the permission callback updates it later, so it must be set before any permission request.
	 */
	private TextView selectedText;
	private boolean canRotate = false;
	private boolean hasGps = false;
	/**
	 * Tells onCreateContextMenu which of the two menus to inflate, since both rows open a menu
	 * through the same call.
	 */
	private boolean orientMenuOpen = false;
	/**
	 * Keeps onContextMenuClosed from starting a second copy after onContextItemSelected has
	 * already restarted the screen.
	 */
	boolean restarting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme, saved language and orientation are set before super.onCreate and
		// setContentView so the inflated layout picks them up.
		if(!LocaleUtil.isNightMode(getResources().getConfiguration())){
			setTheme(R.style.AppThemeLight); 
		}
		final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		//apply saved lang. pref if api <33
		LocaleUtil.applySavedLanguage(this, prefs, R.string.settings); 
		setScreenOrientation(this, prefs.getInt("screenOrient", 0));

		prefsEditor.putBoolean("appLaunch", false).apply();

		final List<String> values = new ArrayList<String>();
		int lang;

		if(hasPortraitAndLandscape(this)) {canRotate = true;}
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)){hasGps = true;}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			// Matched by substring, checking "es" first; for example "es-mx" gives 2, "en-us"
			// gives 1, and an empty list gives 0 (auto).
			String appLocale = LocaleUtil.getAppLocale(this).toLowerCase();
			if (appLocale.contains("es")) {lang = 2;}
			else if (appLocale.contains("en")) {lang = 1;}
			else {lang = 0;}
		}
		else{ lang = prefs.getInt("lang", -1); if(lang == -1){lang = 0;}}
		if(lang == 0)//list item 1
			values.add(getString(R.string.appLang, getString(R.string.langAuto)));
		else if(lang == 1)
			values.add(getString(R.string.appLang, getString(R.string.en)));
		else if(lang == 2)
			values.add(getString(R.string.appLang, getString(R.string.es)));
		if(canRotate){ //list item 2
			switch(prefs.getInt("screenOrient", 0)){
			case 1: values.add(getString(R.string.screenOrientPort)); break;
			case 2: values.add(getString(R.string.screenOrientLand)); break;
			default: values.add(getString(R.string.screenOrient)); break;
			}
		}
		if(hasGps){ //list item 3
			// Shows enabled only when the stored flag is 1 (the default) and the permission is
			// actually granted.
			if(prefs.getInt("useGPSnew", 1) == 1 && hasLocationPermission()){ 
				values.add(getString(R.string.useGPS));
			} else {
				values.add(getString(R.string.useGPSNo));
			}
		}
		if(prefs.getBoolean("keepScreenOn", true)) //list item 4
			values.add(getString(R.string.screenOnYes));
		else
			values.add(getString(R.string.screenOnNo));
		if(prefs.getBoolean("locFormat", true)) //list item 5
			values.add(getString(R.string.locFormatDg));
		else
			values.add(getString(R.string.locFormatDc));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.layout_record, R.id.listRecordText, values);
		
        final ListView list = (ListView)findViewById(R.id.lstSettings);
        list.setAdapter(adapter);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
        		
				// Row positions depend on the optional rows. With both: 0 language, 1 orientation,
				// 2 GPS, 3 screen-on, 4 format. With just one optional row: 1 orientation or GPS,
				// 2 screen-on, 3 format. With neither: 1 screen-on, 2 format. The else-if order
				// settles the overlaps; for example, position 1 reaches the screen-on branch only
				// when both earlier branches were skipped.
				selectedText = (TextView) view.findViewById(R.id.listRecordText);
				//Language, Choose Language list item
				if(position == 0){
					orientMenuOpen = false;
					// Registration lasts only for this opening, so the row does not also respond
					// to long presses.
					registerForContextMenu(view);
					openContextMenu(view);
					unregisterForContextMenu(view);
				}
				//Orientation, Choose Orientation list item
				else if(position == 1 && canRotate){
					orientMenuOpen = true;
					registerForContextMenu(view);
					openContextMenu(view);
					unregisterForContextMenu(view);
				}
				//GPS (can rotate & has GPS, or doesn't rotate and has GPS)
				else if((position == 2 && canRotate && hasGps) || (position == 1 && hasGps)) {
					// Below API 23 hasLocationPermission is always true, so a permission request
					// is only made where the runtime API exists.
					boolean hasPermission = hasLocationPermission();
					// Tapping a disabled row without permission asks for permission instead of
					// toggling; onRequestPermissionsResult then enables the row if it is granted.
					if(!hasPermission && !selectedText.getText().equals(getString(R.string.useGPS))){
						requestLocationPermission();
					}
					else if(selectedText.getText().toString().equals(getString(R.string.useGPS))){
						selectedText.setText(getString(R.string.useGPSNo));
						prefsEditor.putInt("useGPSnew", 0).apply();
					}
					else{
						selectedText.setText(getString(R.string.useGPS));
						prefsEditor.putInt("useGPSnew", 1).apply();
					}
				}
				//Keep screen on
				else if((position == 3 && canRotate && hasGps) || (position == 2 && hasGps != canRotate) || position == 1){ 
					toggleSetting(R.string.screenOnYes, R.string.screenOnNo, "keepScreenOn");
				} 
				//Location Format
				else if((position == 4 && canRotate && hasGps) || (position == 3 && hasGps != canRotate) || position == 2){
					toggleSetting(R.string.locFormatDg, R.string.locFormatDc, "locFormat");
				}
				
				//tell user what's now selected
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					// Announces the row's current text after the tap so screen reader users hear
					// the new state.
					selectedText.announceForAccessibility(selectedText.getText());
				}
			}
        });
        
		findViewById(R.id.btnAbout).setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
			} 
        });
        
		findViewById(R.id.btnResetWarning).setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// Re-arms the skip-message and EULA prompts without touching any other setting.
        		prefsEditor.putString("skipMessage", "NOT checked");
        		prefsEditor.putBoolean("eula", false);
        		prefsEditor.apply();
			} 
        });
    	
		findViewById(R.id.btnDefaults).setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// Removing a key makes later reads fall back to their defaults. Language is
        		// written as 0 rather than removed so the next launch actively resets the locale.
        		prefsEditor.remove("skipMessage");
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
    				int savedLang = prefs.getInt("lang", -1); //set other than -1 lang to prefs then onCreate will have default lang (auto)
    				if(savedLang != -1){prefsEditor.putInt("lang", 0);}
                }
        		prefsEditor.remove("useGPSnew");
        		prefsEditor.remove("keepScreenOn");
        		prefsEditor.remove("screenOrient");
        		prefsEditor.remove("locFormat");
        		prefsEditor.remove("eula");
        		prefsEditor.apply();
        		// Restarting rebuilds every row from the reset preferences.
        		startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));
    			finish();
			} 
        });	
		
		LocaleUtil.fixActionBarTouch(this); //fix for touchscreenBlocksFocus
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		MenuInflater inflater = getMenuInflater();
		// Language menu unless the orientation row set the flag just before opening.
		if(!orientMenuOpen){
			menu.setHeaderTitle(R.string.selectLang);
			inflater.inflate(R.menu.context_lang, menu);
		}
		else{
			menu.setHeaderTitle(R.string.selectOrient);
			inflater.inflate(R.menu.context_orient, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Each handled item saves its choice, then falls through to the restart below. Orientation
		// is also applied right away.
		switch (item.getItemId()) {
		case R.id.itmLangAuto: {setLanguage(0); break;}
		case R.id.itmLangEn: {setLanguage(1); break;}
		case R.id.itmLangEs: {setLanguage(2); break;}
		case R.id.itmOrientAuto: {
			prefsEditor.putInt("screenOrient", 0).apply();
			setScreenOrientation(this, 0);
			break;
		}
		case R.id.itmOrientPort: {
			prefsEditor.putInt("screenOrient", 1).apply(); //has to be here too because it is checked on refresh
			setScreenOrientation(this, 1);
			break;
		}
		case R.id.itmOrientLand: {
			prefsEditor.putInt("screenOrient", 2).apply();
			setScreenOrientation(this, 2);
			break;
		}
		
		default:
			// Items not handled here return without restarting.
			return super.onContextItemSelected(item);
		}
		
		// Set before finish so the menu-closed callback that follows does not restart the screen
		// again.
		restarting = true;
		startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));
		finish();
		
		return true;
	}	
	
    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        // Dismissing the menu without a choice still restarts the screen, and the flag keeps that
        // to one restart.
        if(!restarting){
        	restarting = true;
        	startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));
    		finish();
        }
    }	
	
	@TargetApi(Build.VERSION_CODES.M) //api checked when request is made
	private void requestLocationPermission(){
		requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},1);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
    private void showPermissionSettingsDialog(){
        // Opens this app's system details page. If no activity can handle that intent, only an
        // informational dialog is shown.
        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        if (intent.resolveActivity(getPackageManager()) != null) {
    		new AlertDialog.Builder(this)
    			.setMessage(R.string.cantRequestPermissionAnyMore)
    			.setPositiveButton(R.string.gotoAppSettings, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) { 
    					startActivity(intent);
    				}
    			})
    			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) { 
    				}
    			}).show();
        } else {
    		new AlertDialog.Builder(this)
    			.setMessage(R.string.cantRequestPermissionAnyMore)
    			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) { 
    				}
    			}).show();
        }
    }	
	
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// With no results nothing changes, and the row keeps its disabled text.
		if(grantResults.length > 0) { 
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				selectedText.setText(getString(R.string.useGPS));
				prefsEditor.putInt("useGPSnew", 1).apply();
			} 
			//if permission is denied and can no longer be requested, offer the app settings instead
			else if(!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)){
				showPermissionSettingsDialog();
			}
		}
	}

	private boolean hasLocationPermission(){
		// Below API 23 permissions are granted at install time, so this counts as held.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	static boolean hasPortraitAndLandscape(Activity activity){
		// Below API 13 the screen-orientation features cannot be queried, so both orientations are
		// assumed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 || (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT)
				&& activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE));
	}
	
	private void setLanguage(int lang){
		// From API 33 the system applies the locale itself. Below that, the value is only stored
		// and takes effect in the restarted activity's onCreate.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) LocaleUtil.setAppLanguage(SettingsActivity.this, lang);
		else prefsEditor.putInt("lang", lang).apply();
	}
	
	private void toggleSetting(int stringResIfTrue, int stringResIfFalse, String pref){
		// State comes from the row text, not the preference. For example, a row showing
		// screenOnYes switches to screenOnNo and stores false.
		if(selectedText.getText().toString().equals(getString(stringResIfTrue))){
			selectedText.setText(getString(stringResIfFalse));
			prefsEditor.putBoolean(pref, false).apply();
		} else {
			selectedText.setText(getString(stringResIfTrue));
			prefsEditor.putBoolean(pref, true).apply();
		}
	}
	
	/**
	 * Values are 0 for unspecified, 1 for portrait and 2 for landscape; any other value leaves the
	 * orientation unchanged. Each case uses the user-rotatable variant from API 18, the sensor
	 * variant from API 9, and otherwise a fixed orientation.
	 */
	static void setScreenOrientation(Activity activity, int orient){
		switch(orient){
		case 0: {activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); break;}
		case 1: {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			break;
		}
		case 2: {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			 break;
		}
		}
	}
}
