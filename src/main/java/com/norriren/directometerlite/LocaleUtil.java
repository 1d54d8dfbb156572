/*
 * Language, night-mode and action-bar helpers shared by the activities. Language uses two paths.
 * From API 33, per-app locales go through LocaleManager (setAppLanguage, getAppLocale). Below API
 * 33, an int "lang" saved in SharedPreferences is written into the activity's Resources
 * configuration by applySavedLanguage and applyLocale. Both paths use the same codes: 0 follows
 * the system, 1 is English, 2 is Spanish, and -1 means nothing is pending.
 */
package com.norriren.directometerlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.view.ViewGroup;

import java.util.Locale;

class LocaleUtil {

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    static String getAppLocale(Context context){
        // Yields the app's locale list as comma-separated language tags, or an empty string when
        // the app follows the system; callers match substrings of it.
        return context.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags();
    }
    
    /**
     * Looks up the framework's action bar view ids and turns off touchscreenBlocksFocus on both
     * views. An id of 0 means that view does not exist on this build. Any exception, such as a
     * missing view or a failed cast, is swallowed so the screen still opens.
     */
    static void fixActionBarTouch(Activity activity){
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
    		try{
    			int actionBarContainerId = activity.getResources().getIdentifier("action_bar_container", "id", "android"); 
    			int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android"); 
    			if(actionBarContainerId != 0){
    				ViewGroup actionBarContainer = (ViewGroup) activity.findViewById(actionBarContainerId);
    				actionBarContainer.setTouchscreenBlocksFocus(false);
    			}
    			if(actionBarId != 0){
    				ViewGroup actionBar = (ViewGroup) activity.findViewById(actionBarId);
    				actionBar.setTouchscreenBlocksFocus(false);
    			}
    		}
    		catch(Exception ex){}
    	}
    }
    
	/**
	 * Must run before setContentView so inflated strings use the new language. The title is set
	 * again because it was resolved before the locale changed; pass -1 to keep the current title.
	 * Code 0 is applied once and then stored as -1, so later launches skip this method entirely
	 * and the system language stays in effect.
	 */
	static void applySavedLanguage(Activity activity, SharedPreferences prefs, int newTitleRes)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
			final int savedLang = prefs.getInt("lang", -1); 
			if (savedLang == 2){ 
				applyLocale(activity, "es"); 
				if(newTitleRes != -1) activity.setTitle(newTitleRes);
			}
			else if (savedLang == 1){ 
				applyLocale(activity, "en"); 
				if(newTitleRes != -1) activity.setTitle(newTitleRes);			
			}
			else if(savedLang == 0){
				applyLocale(activity, "");
				if(newTitleRes != -1) activity.setTitle(newTitleRes);
				prefs.edit().putInt("lang", -1).commit();
			}
		}
	}
	
	static void applyLocale(Activity activity, String locale){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
			String defLang = Locale.getDefault().getLanguage();
			android.content.res.Resources resources = activity.getResources();
			android.content.res.Configuration conf = resources.getConfiguration(); 
			// Example: locale "es" with the configuration in "en" updates to Spanish. Locale ""
			// with a default of "en" and a configuration in "es" resets to "en". When the
			// languages already match, nothing is touched.
			if((!locale.equals("") && !conf.locale.getLanguage().equals(locale)) || (locale.equals("") && !conf.locale.getLanguage().equals(defLang))){ //update only when the language differs
				Locale loc;
				if(locale.equals("")){
					loc = new Locale(defLang);
				}
				else{
					loc = new Locale(locale);
				}
				
				// setLocale exists from API 17; older versions assign the public field directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) conf.setLocale(loc);
				else conf.locale = loc;
				
				android.util.DisplayMetrics dm = resources.getDisplayMetrics();
				// Changes only this activity's Resources; strings already loaded keep their old
				// language.
				resources.updateConfiguration(conf,dm);
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.TIRAMISU)
	static void setAppLanguage(Context context, int lang){
		if(lang == 1){
			context.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("en"));
		}
		else if(lang == 2){
			context.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("es"));
		}
		else{ //lang == 0
			context.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.getEmptyLocaleList());
		}
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	static boolean isNightMode(Configuration config){
		boolean isNightMode = false;
		switch (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
		    case Configuration.UI_MODE_NIGHT_YES:
		        isNightMode = true;
		        break;
		    case Configuration.UI_MODE_NIGHT_NO:
		        break;
		}
		return isNightMode;
	}
}
