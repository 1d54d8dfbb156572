/*
 * Robolectric tests of MainActivity, the compass screen. Each test seeds the shared "settings"
 * preferences, system features, granted permissions, shadow sensors and a last-known GPS fix, then
 * builds the activity and checks its dialogs, view texts, menus, clipboard, listener registrations
 * and stored preferences. Helpers wrap the repeated steps: firstStartAnswering walks the About and
 * GPS dialogs, startTracking builds a later start with GPS on at a fixed position, send pushes
 * sensor readings, and copyMenuIds and copy drive the long-press copy menu. The activity reads
 * that state when it starts, so it must be in place before buildActivity is called.
 */
package com.norriren.directometerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ActivityChooserModel;
import android.widget.Adapter;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Config line registers the package-manager shadow from this package for every test in the
 * class, which turns registerPackageMonitorCallback into a no-op; the share and options-menu tests
 * build a ShareActionProvider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class MainActivityTest {

    /**
     * Set again in setUp for each test, so every test reads the services of its own application.
     */
    private Application app;
    private SensorManager sensorManager;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        // Robolectric supplies a new application for each test, so preferences and shadow state
        // written in one test do not carry into the next.
        app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The tests both seed and check the activity's settings through
        // this file, so its name must match the one the activity uses.
        return app.getSharedPreferences("settings", 0);
    }

    private void setFeature(String feature) {
        shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
    }

    /**
     * Clicks a button of the newest dialog, then runs the main looper so that work the click
     * posts, such as showing the next dialog, is done before the caller looks again.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A first start: About accepted, then the GPS question answered with the given button. */
    private static MainActivity firstStartAnswering(int gpsButton) {
        // setup() runs create, start, post-create, resume and visible, so the About dialog is
        // already showing. Callers set FEATURE_LOCATION_GPS and leave "eula" unset; otherwise no
        // GPS question follows for the second answer.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(gpsButton);
        return activity;
    }

    static boolean keepsScreenOn(Activity activity) {
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Nonzero only while FLAG_KEEP_SCREEN_ON is among the window's current flags.
        return (activity.getWindow().getAttributes().flags & keepOn) != 0;
    }

    static boolean askedForLocation(Activity activity) {
        // Looks only at the most recent request the shadow recorded, so an earlier request would
        // not count.
        return Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A later start with GPS features chosen and allowed, at Helsinki. */
    private ActivityController<MainActivity> startTracking() {
        // Each step meets one start-up check: the GPS feature, the granted fine-location
        // permission, and a last-known fix that the screen shows at once. The preferences set
        // "eula" true so no About dialog appears, and "useGPSnew" 1 so GPS is already chosen.
        setFeature(PackageManager.FEATURE_LOCATION_GPS);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(60.1699, 24.9384));
        prefs().edit().putBoolean("eula", true).putInt("useGPSnew", 1).commit();
        // Returns the controller rather than the activity, so callers can pause, resume and
        // destroy it.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Installs another app that takes the intent. */
    static void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        // The chained assignment gives the activity entry and its application the same package
        // name.
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "org.example.other";
        info.activityInfo.name = "org.example.other.Main";
        // From here, package-manager queries for an intent equal to this one resolve to this
        // entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static int trueNorthAtHelsinki(int magneticHeading) {
        // Adds the declination for the Helsinki coordinates at height 0 and the current time, then
        // rounds. With a declination of 0.4, a heading of 45 gives round(45.4) = 45.
        return Math.round(magneticHeading
                + new GeomagneticField(60.1699f, 24.9384f, 0, System.currentTimeMillis()).getDeclination());
    }

    private Sensor addSensor(int type) {
        // The sensor has to be added before the activity is built, so that the activity's lookup
        // finds it and a listener is registered.
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        // Delivers one reading to every listener registered for this sensor, with the timestamp
        // fixed at 1.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Menu optionsMenu(MainActivity activity) {
        // A MenuBuilder gives the activity a real menu to fill, so item visibility and action
        // providers can be read without showing the menu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Long-presses the arrow and returns the ids that the copy menu shows. */
    private static List<Integer> copyMenuIds(MainActivity activity) {
        // Clearing first makes a null result mean that the long-press opened no menu, rather than
        // picking up an older dialog.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.imgArrow).performLongClick();
        List<Integer> ids = new ArrayList<>();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        if (menu != null) {
            // The dialog's list items are the context-menu MenuItems, so their ids come out in
            // display order.
            Adapter adapter = shadowOf(menu).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
                ids.add(((MenuItem) adapter.getItem(i)).getItemId());
        }
        return ids;
    }

    private String copy(MainActivity activity, int itemId) {
        // RoboMenuItem carries only the id; that is all the test passes to the handler.
        activity.onContextItemSelected(new RoboMenuItem(itemId));
        // Reads the clipboard's current text, which is what the handler just copied.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    @Test
    public void firstStartShowsAboutThenAsksAboutGps() {
        // Only the GPS feature is set and the preferences are empty, so this is a first start on a
        // device with GPS.
        setFeature(PackageManager.FEATURE_LOCATION_GPS);

        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The About dialog comes first and shows the version text.
        assertEquals("Version 1.6", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);

        // Accepting About stores "eula" true before the GPS question appears.
        assertTrue(prefs().getBoolean("eula", false));
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.doYouWantGPSFeatures), shadowOf(gps).getMessage().toString());
    }

    @Test
    public void gpsAnswerDecidesTracking() {
        setFeature(PackageManager.FEATURE_LOCATION_GPS);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};

        // yes, then the permission granted: tracking on the GPS provider
        MainActivity yes = firstStartAnswering(DialogInterface.BUTTON_POSITIVE);
        assertTrue(askedForLocation(yes));
        // The shadow does not answer the request itself. The test grants the permission so the
        // activity's own check agrees, then calls the result callback directly with request code
        // 1.
        shadowOf(app).grantPermissions(fine);
        yes.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, prefs().getInt("useGPSnew", -1));
        // A registered GPS listener shows that tracking really started.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // yes, then denied for good
        prefs().edit().clear().commit();
        shadowOf(app).denyPermissions(fine);
        MainActivity denied = firstStartAnswering(DialogInterface.BUTTON_POSITIVE);
        denied.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial stores 0 for "useGPSnew", the same as answering no.
        assertEquals(0, prefs().getInt("useGPSnew", -1));

        // no: no location and nothing to share
        prefs().edit().clear().commit();
        MainActivity no = firstStartAnswering(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, prefs().getInt("useGPSnew", -1));
        assertEquals(View.GONE, no.findViewById(R.id.txtLocation).getVisibility());
        // Without GPS the location line is gone and the share item is hidden.
        assertFalse(optionsMenu(no).findItem(R.id.itmShare).isVisible());
    }

    @Test
    public void laterStartTracksWithoutAskingAndNoGpsDeviceIsNotAsked() {
        MainActivity tracking = startTracking().get();
        // With "eula" set and GPS already chosen, no dialog opens at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, tracking.findViewById(R.id.txtLocation).getVisibility());

        // Dropping the GPS feature and clearing the preferences gives a first start on a device
        // without GPS. After About is accepted no newer dialog appears, so the latest dialog is
        // still About.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        prefs().edit().clear().commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(about, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void compassShowsHeadingAndFieldStrength() {
        Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        prefs().edit().putBoolean("eula", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The accelerometer gets a listener at start, once the sensor exists.
        assertTrue(shadowOf(sensorManager).hasListener(activity, accelerometer));

        // An orientation reading of 45 is shown directly as the magnetic heading and starts an
        // arrow animation.
        send(orientation, 45, 0, 0);
        assertEquals("Magnetic north: 45°", text(activity, R.id.txtDirection));
        assertNotNull(activity.findViewById(R.id.imgArrow).getAnimation());

        // field pointing along the device's x axis, lying flat: north is to its right
        send(magnetometer, 30, 0, 40);
        // The strength is the length of the field vector: sqrt(30² + 0² + 40²) = sqrt(2500) = 50
        // µT.
        assertEquals("Magnetic field: 50µT", text(activity, R.id.txtFieldStrength));
        // Gravity of 9.81 along z means the device lies flat. With the field along +x, this pair
        // of readings sets the heading to 270 in place of the orientation value of 45.
        send(accelerometer, 0, 0, 9.81f);
        assertEquals("Magnetic north: 270°", text(activity, R.id.txtDirection));
        // the arrow turns from where it was
        Animation turn = activity.findViewById(R.id.imgArrow).getAnimation();
        // mFromDegrees is a private RotateAnimation field read by reflection. The new turn starts
        // at -45, the negated previous heading of 45.
        assertEquals(-45f, (float) ReflectionHelpers.getField(turn, "mFromDegrees"), 0);
    }

    @Test
    public void trackingShowsTrueNorthAndLocation() {
        Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
        // The orientation sensor is added before startTracking, so this activity listens to it.
        MainActivity activity = startTracking().get();

        send(orientation, 45, 0, 0);
        // True north is the magnetic 45 plus the local declination, rounded.
        assertEquals("True north: " + trueNorthAtHelsinki(45) + "°", text(activity, R.id.txtDirectionTrue));

        // The Helsinki fix is shown at once in degrees, minutes and seconds. For latitude, 0.1699
        // × 60 = 10.194 gives 10', and 0.194 × 60 = 11.64 gives the seconds. For longitude, 0.9384
        // × 60 = 56.304 gives 56', and 0.304 × 60 = 18.24.
        assertEquals("Latitude: 60°10'11.64\"\nLongitude: 24°56'18.24\"", text(activity, R.id.txtLocation));
        shadowOf(locationManager).simulateLocation(location(51.5, -0.125));
        // Advancing the looper three seconds lets the simulated update reach the view.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The minus sign goes in front of the degrees even when they are 0. For -0.125, 0.125 × 60
        // = 7.5 gives 7' and 30 seconds.
        assertEquals("Latitude: 51°30'0\"\nLongitude: -0°7'30\"", text(activity, R.id.txtLocation));
        shadowOf(locationManager).simulateLocation(location(-33.5, -70.25));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Southern and western values keep their minus sign on the degrees only.
        assertEquals("Latitude: -33°30'0\"\nLongitude: -70°15'0\"", text(activity, R.id.txtLocation));

        // Switching "locFormat" to false while the activity runs gives decimal degrees once the
        // looper has run, with no restart.
        prefs().edit().putBoolean("locFormat", false).commit();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Latitude: -33.5\nLongitude: -70.25", text(activity, R.id.txtLocation));
    }

    @Test
    public void copyMenuShowsExistingReadingsAndCopiesThem() {
        Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        prefs().edit().putBoolean("eula", true).putInt("useGPSnew", 0).commit();
        MainActivity compassOnly = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no readings yet, the long-press opens no copy menu.
        assertTrue(copyMenuIds(compassOnly).isEmpty());
        send(orientation, 45, 0, 0);
        send(magnetometer, 30, 0, 40);
        // After one heading and one field reading, only those two entries appear; with "useGPSnew"
        // 0 there is no true north or location.
        assertEquals(Arrays.asList(R.id.itemMagneticNorth, R.id.itemMagneticField), copyMenuIds(compassOnly));
        // The copies hold bare numbers without units.
        assertEquals("45", copy(compassOnly, R.id.itemMagneticNorth));
        assertEquals("50", copy(compassOnly, R.id.itemMagneticField));

        // A second activity with GPS on; the orientation sensor added above still exists, so it
        // listens too.
        MainActivity tracking = startTracking().get();
        send(orientation, 45, 0, 0);
        ShadowAlertDialog.reset();
        shadowOf(tracking).clickMenuItem(R.id.itemCopy);
        // containsAll, because the order and the full set of the tracking entries are not checked
        // here.
        assertTrue(copyMenuIds(tracking).containsAll(Arrays.asList(R.id.itemTrueNorth, R.id.itemLocation)));
        // The location is copied as a geo URI in decimal degrees.
        assertEquals("geo:60.1699,24.9384", copy(tracking, R.id.itemLocation));
        assertEquals(Integer.toString(trueNorthAtHelsinki(45)), copy(tracking, R.id.itemTrueNorth));
        assertEquals("45", copy(tracking, R.id.itemMagneticNorth));
    }

    @Test
    public void shareOffersTheLocationWhenAnAppTakesText() {
        // The text/plain ACTION_SEND handler is registered before start; the share item is then
        // visible.
        installAppFor(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        MainActivity activity = startTracking().get();

        MenuItem share = optionsMenu(activity).findItem(R.id.itmShare);
        assertTrue(share.isVisible());
        assertTrue(share.getActionProvider() instanceof ShareActionProvider);
        // ShareActionProvider keeps its share intent in the ActivityChooserModel for its history
        // file, so the intent is read back from there.
        Intent intent = ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("My location", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the same geo URI as the copied location.
        assertEquals("geo:60.1699,24.9384", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuOpensScreensAndStore() {
        prefs().edit().putBoolean("eula", true).putInt("useGPSnew", 0).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No compass feature is set here, so the calibration item is hidden.
        assertFalse(optionsMenu(activity).findItem(R.id.itemCalibration).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // clickMenuItem reaches the item handler even though the item is hidden.
        shadowOf(activity).clickMenuItem(R.id.itemCalibration);
        assertEquals(CalibrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.itemBuyFull);
        // The full-app item starts a view of a market URI.
        assertEquals("market://details?id=com.norriren.directometer", shadowOf(activity).getNextStartedActivity().getDataString());

        // From here, starting an activity that nothing resolves fails. The same item then shows
        // the noBrowser toast instead.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.itemBuyFull);
        assertEquals(app.getString(R.string.noBrowser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calibrationTipCanBeTurnedOff() {
        setFeature(PackageManager.FEATURE_LOCATION_GPS);
        setFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        // Declining GPS on a first start with a compass leads to the calibration tip.
        MainActivity activity = firstStartAnswering(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(optionsMenu(activity).findItem(R.id.itemCalibration).isVisible());

        assertEquals(app.getString(R.string.calibrate), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The negative button turns the tip off, which is stored as "skipMessage" = "checked".
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("checked", prefs().getString("skipMessage", ""));

        // Reset, so that a fresh start that shows no dialog leaves the latest dialog null.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void screenStaysOnAndPauseAndDestroyReleaseSensorsAndLocation() {
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        ActivityController<MainActivity> controller = startTracking();
        MainActivity activity = controller.get();
        // The screen is kept on by default.
        assertTrue(keepsScreenOn(activity));

        // Pausing removes both the sensor and the GPS listeners; resuming adds the sensor listener
        // back.
        controller.pause();
        assertFalse(shadowOf(sensorManager).hasListener(activity, magnetometer));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        controller.resume();
        assertTrue(shadowOf(sensorManager).hasListener(activity, magnetometer));
        // Destroying also records a positive "closeTime".
        controller.pause().stop().destroy();
        assertFalse(shadowOf(sensorManager).hasListener(activity, magnetometer));
        assertTrue(prefs().getLong("closeTime", 0) > 0);

        // The preference read at start decides the flag on the next activity.
        prefs().edit().putBoolean("keepScreenOn", false).commit();
        assertFalse(keepsScreenOn(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
}
