/*
 * Robolectric tests of SettingsActivity's list of settings rows and its buttons. The rows depend
 * on device features: fullDevice adds portrait, landscape and GPS, which brings the list from
 * three rows to five, so the same setting sits at different positions in the two cases. Tests
 * click rows through the ListView shadow, pick entries from the dialog a row opens and feed
 * permission results by hand. They then check the stored "settings" preferences and the next
 * activity started.
 */
package com.norriren.directometerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.LocaleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tall screen lets all five rows be laid out. click needs this because it reads the row view
 * through getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // all five rows in view
public class SettingsActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("settings", 0);
    }

    /** A device that can rotate and has GPS: five rows. */
    private void fullDevice() {
        PackageManager packageManager = app.getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
    }

    private static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static List<String> rows(SettingsActivity activity) {
        ListView list = activity.findViewById(R.id.lstSettings);
        List<String> rows = new ArrayList<>();
        // The adapter items are the row strings, so each test compares whole row texts.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    /** Clicks a row and returns its text afterwards. */
    private static String click(SettingsActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lstSettings);
        // performItemClick goes through the list's item-click listener, as a tap would.
        shadowOf(list).performItemClick(position);
        // getChildAt counts from the first visible row. It equals the position here only because
        // the list is unscrolled and fully laid out.
        return ((TextView) list.getChildAt(position).findViewById(R.id.listRecordText)).getText().toString();
    }

    private static void chooseFromContextMenu(int index) {
        // Picks an entry in the list dialog a row opened, then runs the looper so the choice is
        // applied.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static String nextStarted(SettingsActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void rowsFollowTheDevice() {
        // Without the orientation or GPS features, only three rows remain.
        assertEquals(Arrays.asList("Language: Auto", "Keep the screen on: yes",
                "Location format: degrees, minutes, seconds"), rows(start()));

        fullDevice();
        assertEquals(Arrays.asList("Language: Auto", "Screen orientation: auto", "GPS features: off",
                "Keep the screen on: yes", "Location format: degrees, minutes, seconds"), rows(start()));
    }

    @Test
    public void togglesStoreTheirSetting() {
        SettingsActivity plain = start();
        // On the plain device, row 1 is keep-screen-on and row 2 is the location format. Each
        // click flips the value and rewrites the row.
        assertEquals("Keep the screen on: no", click(plain, 1));
        assertFalse(prefs().getBoolean("keepScreenOn", true));
        assertEquals("Location format: decimal degrees", click(plain, 2));
        assertFalse(prefs().getBoolean("locFormat", true));

        fullDevice();
        SettingsActivity full = start();
        // Preferences persist within a test, so these rows now start from no and decimal, and the
        // clicks flip them back. On the full device they are rows 3 and 4.
        assertEquals("Keep the screen on: yes", click(full, 3));
        assertTrue(prefs().getBoolean("keepScreenOn", false));
        assertEquals("Location format: degrees, minutes, seconds", click(full, 4));
        assertTrue(prefs().getBoolean("locFormat", false));
    }

    @Test
    public void gpsRowAsksForThePermissionThenToggles() {
        fullDevice();
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        SettingsActivity activity = start();
        // With GPS off and no permission yet, the first click requests fine location instead of
        // toggling.
        click(activity, 2);
        assertTrue(MainActivityTest.askedForLocation(activity));
        shadowOf(app).grantPermissions(fine);
        // The result is fed by hand; the grant makes "useGPSnew" 1.
        activity.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, prefs().getInt("useGPSnew", -1));

        // With the permission held, further clicks toggle between 0 and 1.
        assertEquals("GPS features: off", click(activity, 2));
        assertEquals(0, prefs().getInt("useGPSnew", -1));
        assertEquals("GPS features: on", click(activity, 2));
        assertEquals(1, prefs().getInt("useGPSnew", -1));
    }

    @Test
    public void permissionDeniedForGoodOffersAppSettings() {
        // A handler for this app's details-settings intent is installed before start.
        MainActivityTest.installAppFor(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null)));
        SettingsActivity activity = start();

        // Calling the callback with a denial, without any row click first, brings up the
        // cantRequestPermissionAnyMore message.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cantRequestPermissionAnyMore), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data is a package URI built from this app's own package name.
        assertEquals("package:com.norriren.directometerlite", started.getDataString());
    }

    @Test
    public void languageAndOrientationMenusApplyTheChoiceAndRestart() {
        fullDevice();
        SettingsActivity activity = start();
        click(activity, 0);
        // Entry 2 of the language menu sets the application locale to "es". The activity then
        // finishes and starts itself again.
        chooseFromContextMenu(2);
        LocaleManager localeManager = app.getSystemService(LocaleManager.class);
        assertEquals("es", localeManager.getApplicationLocales().toLanguageTags());
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(), nextStarted(activity));

        // Android restarts the app in the chosen language
        RuntimeEnvironment.setQualifiers("+" + localeManager.getApplicationLocales().toLanguageTags());
        // With the "es" qualifier applied, the new start shows every row in Spanish.
        SettingsActivity spanish = start();
        assertEquals(Arrays.asList("Idioma: Español", "Orientación de la pantalla: automática",
                "Funciones GPS: desactivadas", "Mantener la pantalla encendida: sí",
                "Formato de ubicación: grados, minutos, segundos"), rows(spanish));

        click(spanish, 1);
        // Orientation entry 1 stores 1, requests user portrait and restarts the screen.
        chooseFromContextMenu(1);
        assertEquals(1, prefs().getInt("screenOrient", 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, spanish.getRequestedOrientation());
        assertEquals(SettingsActivity.class.getName(), nextStarted(spanish));
    }

    @Test
    public void buttonsOpenAboutResetWarningsAndRestoreDefaults() {
        prefs().edit().putBoolean("eula", true).putString("skipMessage", "checked")
                .putBoolean("keepScreenOn", false).putInt("useGPSnew", 1).commit();
        // The seeded values give each button something to change.
        SettingsActivity activity = start();

        activity.findViewById(R.id.btnAbout).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted(activity));

        activity.findViewById(R.id.btnResetWarning).performClick();
        // Resetting warnings marks the calibration tip as not skipped and clears "eula".
        assertEquals("NOT checked", prefs().getString("skipMessage", ""));
        assertFalse(prefs().getBoolean("eula", true));

        activity.findViewById(R.id.btnDefaults).performClick();
        // Defaults removes the keys outright rather than writing default values, then restarts the
        // settings screen.
        assertFalse(prefs().contains("skipMessage"));
        assertFalse(prefs().contains("keepScreenOn"));
        assertFalse(prefs().contains("useGPSnew"));
        assertEquals(SettingsActivity.class.getName(), nextStarted(activity));
    }
}
