/*
 * Robolectric tests of AboutActivity and CalibrationActivity, and of how MainActivity takes up
 * changed settings when it regains window focus. The About test uses
 * MainActivityTest.installAppFor to make a browser available between two starts. The settings test
 * drives focus changes through the ActivityController and compares the activity instances it
 * holds.
 */
package com.norriren.directometerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Read once when the class loads. It is the address the About button opens, and the test
     * checks it against the started intent's data.
     */
    private static final String SITE = RuntimeEnvironment.getApplication().getString(R.string.ojanenSite);

    @Test
    public void aboutShowsVersionAndOpensWebsiteWhenABrowserCan() {
        // No app handles the site's view intent yet, so the button is hidden and the address is
        // shown as text.
        AboutActivity noBrowser = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.6", ((TextView) noBrowser.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals(View.GONE, noBrowser.findViewById(R.id.btnWebsite).getVisibility());
        assertEquals(View.VISIBLE, noBrowser.findViewById(R.id.txtWebsite).getVisibility());

        MainActivityTest.installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE)));
        AboutActivity withBrowser = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, withBrowser.findViewById(R.id.txtWebsite).getVisibility());
        withBrowser.findViewById(R.id.btnWebsite).performClick();
        assertEquals(SITE, shadowOf(withBrowser).getNextStartedActivity().getDataString());
    }

    @Test
    public void calibrationOpensWithItsPicture() {
        CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        assertEquals("Calibration", activity.getTitle().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.imgCalibration)).getDrawable());
    }

    @Test
    public void returnFromSettingsAppliesChangedSettings() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        prefs.edit().putBoolean("eula", true).putInt("useGPSnew", 0).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = controller.get();
        // A first focus gain, as after start, before any return from settings is simulated.
        controller.windowFocusChanged(true);

        // nothing changed: the same screen stays
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertSame(before, controller.get());

        // Changing "keepScreenOn" and "screenOrient" makes the next focus gain recreate the
        // activity. The controller then holds a new instance with keep-screen-on cleared, and
        // value 2 maps to user landscape.
        prefs.edit().putBoolean("keepScreenOn", false).putInt("screenOrient", 2).commit();
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertNotSame(before, controller.get());
        assertFalse(MainActivityTest.keepsScreenOn(controller.get()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, controller.get().getRequestedOrientation());
    }
}
