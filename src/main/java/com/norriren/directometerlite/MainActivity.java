package com.norriren.directometerlite;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Compass screen. It shows magnetic north, true north once a location is known, field strength in
 * µT, and optionally the current position.
 */
public class MainActivity extends PreferenceRefreshActivity implements SensorEventListener {

    /**
     * Gets display rotation
     *
     * @param context used for getting information about display
     * @return rotation in degrees
     */
    @SuppressWarnings("deprecation")
    private int getDisplayRotation(Context context) {
        // The result is added to the sensor heading, and rotateCompass wraps it back into range.
        int rotation;

        WindowManager wm = (WindowManager) context.
                getSystemService(Context.WINDOW_SERVICE);
        // getOrientation returns a Surface.ROTATION_* constant, not degrees. ROTATION_270 maps to
        // -90, which is the same angle modulo 360 and keeps the sum small.
        switch (wm.getDefaultDisplay().getOrientation()) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            default: //Surface.ROTATION_270
                rotation = -90;
        }
        return rotation;
    }

    /**
     * Checks whether GPS features are enabled or not. Also displays a dialog to user if necessary.
     */
    private void checkGpsPreference() {
        // check GPS preference and ask or GPS permission from user if necessary
        int useGps = prefs.getInt("useGPSnew", -1);
        // The prompt appears only after the EULA is accepted. It shows when no choice is stored
        // (-1) or when the About dialog was shown this launch. A stored 0 or 1 counts as answered.
        if ((useGps == -1 || aboutShown) && eulaAccepted) {
            if (GpsService.hasGpsFeature(MainActivity.this)) {
                gpsPromptShown = true;
                showGpsPrompt();
            } else {
                // device doesn't have GPS, we don't need the prompt
                gpsChoiceMade = true;
            }
        } else {
            // user has seen the prompt before, no need to show again
            gpsChoiceMade = true;

            // if GPS is enabled, turn on
            if (useGps == 1)
                startLocationUpdates();
        }
    }

    /**
     * Rotate arrow compass and display degree numbers
     *
     * @param degrees number of degrees to rotate
     */
    private void rotateCompass(float degrees) {
        compassView.setVisibility(View.VISIBLE);
        directionText.setVisibility(View.VISIBLE);

        // Casting truncates toward zero. Inputs run from about -270 to 540, so one add or subtract
        // of 360 is enough. For example, 350 + 90 = 440 gives 80, and -90 gives 270. Exactly 360
        // stays 360.
        int heading = (int) degrees;
        if (heading > 360)
            heading -= 360;
        else if (heading < 0)
            heading += 360;
        directionText.setText(getString(R.string.magnetic) + " " +
                getString(R.string.north) + ": " + Integer.toString(heading) + "°");

        // if user has disabled GPS or it's broken, hide the True direction text
        if (locationTracker != null && locationTracker.isGpsActive()
                && locationTracker.gpsEnabled) {
            trueDirectionText.setVisibility(View.VISIBLE);
            // True north is magnetic heading plus declination. For example, 10 + 5.5 = 15.5, which
            // displays as 16 after Math.round.
            trueNorth = heading + geomagneticField.getDeclination();
            if (trueNorth > 360)
                trueNorth -= 360;
            else if (trueNorth < 0)
                trueNorth += 360;
            trueDirectionText.setText(getString(R.string.trueText) + " " +
                    getString(R.string.north) + ": " +
                    Integer.toString(Math.round(trueNorth)) + "°");
        }

        // Create a rotation animation (reverse turn degree degrees)
        RotateAnimation ra = new RotateAnimation(
                magneticNorth,
                -heading,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Storing the end angle makes the next animation start where this one stopped. The value
        // stays negative, which is why the copy action uses Math.abs.
        magneticNorth = -heading;

        // How long the animation should last
        ra.setDuration(210);

        // Keep the final state after the animation ends
        ra.setFillAfter(true);

        // Start the animation
        arrowImage.startAnimation(ra);
    }

    /**
     * ShareActionProvider exists only on API 14+. On any version, the menu item is hidden when no
     * installed app accepts the intent.
     */
    private void updateShareIntent(Intent shareIntentNow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && shareProvider != null)
            shareProvider.setShareIntent(shareIntentNow);

        if (shareMenuItem != null) {
            PackageManager packageManager = getApplicationContext().getPackageManager();

            List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntentNow, PackageManager.GET_RESOLVED_FILTER);
            shareMenuItem.setVisible(!activities.isEmpty());
        }
    }

    /**
     * Intent for sharing the current location
     */
    private Intent shareIntent;

    /**
     * Share action provider
     * <p>
     * Used only in Android API versions 14 and newer
     * </p>
     */
    private ShareActionProvider shareProvider;

    /**
     * Holds reference to the options menu share button
     */
    private MenuItem shareMenuItem;

    /**
     * Number of degrees compass arrow was rotated
     */
    private float magneticNorth = -10000;

    /**
     * Magnetic field readings from sensor
     */
    float[] magnetometerValues;

    /**
     * Acceleration readings from sensor
     */
    float[] accelerometerValues;

    /**
     * Handler whose runnable updates location periodically
     */
    private final Handler handler = new Handler();

    /**
     * Current latitude
     */
    private double latitude = -10000;

    /**
     * Current longitude
     */
    private double longitude = -10000;

    /**
     * Layout containing the compass images
     */
    private RelativeLayout compassView;


    /**
     * True north as calculated from magnetic north and declination
     */
    private float trueNorth = -10000;

    /**
     * Magnetic field in microteslas read from sensor
     */
    private Double magneticFieldStrength = -10000.0;

    /**
     * Dialog for showing End User License Agreement
     */
    private Dialog eulaDialog = null;

    /**
     * Dialog for suggesting reading calibration tutorial
     */
    private Dialog calibDialog = null;

    /**
     * Holds the GpsService object used for hiding other
     * location-related views when GPS is disabled
     */
    private GpsService locationTracker = null;

    /**
     * Sensor manager for handling sensor values
     */
    private SensorManager sensorManager = null;

    /**
     * Shared preferences
     */
    private SharedPreferences prefs;

    /**
     * Compass arrow for pointing to magnetic or true north
     */
    private ImageView arrowImage;

    /**
     * Background image for the compass
     */
    private ImageView backImage;

    /**
     * TextView that shows direction in degrees
     */
    private TextView directionText;

    /**
     * TextView that shows true direction in degrees
     */
    private TextView trueDirectionText;

    /**
     * TextView displaying magnetic field strength numerically
     */
    private TextView fieldStrengthText;

    /**
     * Used to calculate true North direction
     */
    private GeomagneticField geomagneticField;

    /**
     * Did the user accept end-user license agreement (EULA)?
     */
    private boolean eulaAccepted = false;

    /**
     * Did user make a GPS / network feature preference choice?
     */
    private boolean gpsChoiceMade = false;

    /**
     * Has the About window been shown to the user?
     */
    private boolean aboutShown = false;

    /**
     * Has the GPS request prompt dialog been shown to the user?
     */
    private boolean gpsPromptShown = false;

    /**
     * true for dark theme, false for light theme
     */
    private boolean darkTheme = true;

    /**
     * Does this hardware have a compass?
     */
    private boolean hasCompass;

    /**
     * Runnable for updating location related UI
     */
    private final Runnable locationRunnable = new Runnable() {
        // The runnable reposts itself every 3 s until stopSensorsAndLocation removes it. Each
        // extra postDelayed starts another parallel chain.
        public void run() {
            // update location related UI

            refreshLocation();

            // reset
            handler.postDelayed(this, 3000);
        }
    };

    /**
     * Display a prompt for user to decide if device is able to
     * use GPS/network location providers
     */
    private void showGpsPrompt() {
        // Ask for permission to use location services
        new AlertDialog.Builder(this)
                .setMessage(R.string.doYouWantGPSFeatures)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // On Android 6.0+, the choice is saved in onRequestPermissionsResult once the
                    // system dialog answers.
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // user wants GPS features

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Ask for GPS / network permission on Android 6.0+
                            requestLocationPermission();
                        } else {
                            // On older Android versions, the permission is granted at install time

                            gpsChoiceMade = true;
                            // A stored 1 makes later launches skip the prompt and start location
                            // updates directly.
                            prefs.edit().putInt("useGPSnew", 1).apply();

                            startLocationUpdates();
                            showCalibrationTip();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // user doesn't want GPS features
                        prefs.edit().putInt("useGPSnew", 0).apply();
                        // A stored 0 suppresses the prompt on later launches unless the About
                        // dialog is shown again.
                        gpsChoiceMade = true;

                        // try to show calibration tip in case conditions met
                        showCalibrationTip();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Ask location permission for Android 6.0 (API 23) and newer Android OS devices.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermission() {
        // Only fine location is requested. onRequestPermissionsResult does not check the request
        // code 1, since this is the only request.
        String[] locPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        requestPermissions(locPermissions, 1);
    }

    /**
     * Suggest reading the calibration tutorial if the conditions are met
     */
    private void showCalibrationTip() {
        // try not to annoy user with redundant messages

        // only show once the EULA and GPS questions are answered and a compass exists
        if (!eulaAccepted || !gpsChoiceMade || !hasCompass)
            return;

        // When neither dialog was shown this launch, the tip is suppressed if the app closed
        // within the last 3600 s. For example, closed at 1000 and now 4000 gives 3000, so it is
        // skipped. The default closeTime 0 lets the tip through.
        if (!aboutShown && !gpsPromptShown &&
                (Calendar.getInstance().getTimeInMillis() / 1000 - prefs.getLong("closeTime", 0) <= 3600))
            return;

        LayoutInflater li = LayoutInflater.from(MainActivity.this);
        AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);

        // Initialize custom view layout
        adb.setView(li.inflate(R.layout.layout_dont_ask_again, null));
        adb.setTitle(getString(R.string.calibrate));
        adb.setMessage(getString(R.string.tutorial));
        // OK only dismisses, so the tip can appear again on a later launch.
        adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adb.setNegativeButton(getString(R.string.dontAsk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("skipMessage", "checked");
                editor.apply();
            }
        });
                /* The logic behind the above code is that "checked"
                   means -> "don't ask again".
                 */
        String skipMessage = prefs.getString("skipMessage", "NOT checked");

        // The dialog is kept so onDestroy can dismiss it and the window does not outlive the
        // activity.
        if (!skipMessage.equals("checked"))
            calibDialog = adb.show();
    }

    private void startLocationUpdates() {
        locationTracker = new GpsService(MainActivity.this);
        refreshLocation();
        // The location shows once immediately, then every 3 s after an initial 3 s delay.
        handler.postDelayed(locationRunnable, 3000); // every three seconds, initial delay of three seconds

        // initialize true north for current location
        geomagneticField = new GeomagneticField
                ((float) locationTracker.getLatitude(),
                        (float) locationTracker.getLongitude(),
                        (float) locationTracker.getAltitude(),
                        System.currentTimeMillis());
    }

    /**
     * Requires locationTracker to be non-null. It is called only from startLocationUpdates, the
     * runnable, and onResume after a null check.
     */
    private void refreshLocation() {
        // update location related UI
        TextView locationText = (TextView) findViewById(R.id.txtLocation);

        if (locationTracker.isGpsActive()) {
            locationTracker.refreshLocation();

            latitude = locationTracker.getLatitude();
            longitude = locationTracker.getLongitude();

            String latitudeString = "" + latitude;
            String longitudeString = "" + longitude;

            // selectable location format
            if (prefs.getBoolean("locFormat", true)) {
                // convert from floating point degrees to
                // degrees, minutes and seconds

                DecimalFormat fmt = new DecimalFormat("#.####");

                // The sign is prefixed separately because the degrees come from Math.abs of a
                // truncated value. For example, -0.5 would otherwise print as 0°30'. As another
                // example, -33.8688 gives -33°52'7.68".
                latitudeString = (latitude < 0 ? "-" : "") + Integer.toString(Math.abs((int) latitude)) +
                        '°' + Integer.toString((int) (Math.abs(latitude - (int) latitude) * 60)) + '\'';

                // Seconds are the fractional minutes times 60, with up to four decimals.
                // DecimalFormat uses the default locale, so the decimal separator may be a comma.
                latitudeString += fmt.format(((Math.abs(latitude - (int) latitude) * 60) - Math.floor(Math.abs(latitude - (int) latitude) * 60)) * 60);

                latitudeString += '"';

                longitudeString = (longitude < 0 ? "-" : "") + Integer.toString(Math.abs((int) longitude))
                        + '°' + Integer.toString((int) (Math.abs(longitude - (int) longitude) * 60)) + '\'';

                longitudeString += fmt.format(((Math.abs(longitude - (int) longitude) * 60) - Math.floor(Math.abs(longitude - (int) longitude) * 60)) * 60);

                longitudeString += '"';
            }

            if (locationTracker.gpsEnabled) {
                locationText.setVisibility(View.VISIBLE);
                locationText.setText(getString(R.string.latitude) + ": " + latitudeString + "\n" + getString(R.string.longitude) +
                        ": " + longitudeString);

                // initialize true north direction for current location
                geomagneticField = new GeomagneticField
                        ((float) locationTracker.getLatitude(),
                                (float) locationTracker.getLongitude(),
                                (float) locationTracker.getAltitude(),
                                System.currentTimeMillis());

                // set up the Share intent with the current location
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The shared geo URI always uses raw decimal degrees, whatever locFormat is set
                // to.
                String geoURI = "geo:" + Double.toString(latitude) + "," + Double.toString(longitude);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.myLocation));
                shareIntent.putExtra(Intent.EXTRA_TEXT, geoURI);

                updateShareIntent(shareIntent);
            } else {
                if (shareMenuItem != null) {
                    locationText.setVisibility(View.GONE);
                    shareMenuItem.setVisible(false);
                }
            }
        } else {
            // location tracker is inactive
            locationText.setVisibility(View.GONE);

            if (shareMenuItem != null) {
                shareMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Stop sensor readings and location updates
     */
    private void stopSensorsAndLocation() {
        // This removes every sensor registered for this listener. It runs from both onPause and
        // onDestroy.
        sensorManager.unregisterListener(this);
        if (locationTracker != null && locationTracker.isGpsActive()) {
            locationTracker.stopTracking();
            handler.removeCallbacks(locationRunnable);
        }
    }

    /**
     * Create context menu for copying data to the clipboard
     *
     * @param menu     Context menu object
     * @param v        View originating the context menu
     * @param menuInfo Extra information about the item
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        menu.setHeaderTitle(R.string.copy);
        inflater.inflate(R.menu.copy_to_clipboard, menu);

        // disable menu items for which readings are not yet initialized
        if (locationTracker == null || !locationTracker.isGpsActive()) {
            MenuItem trueNorthItem = menu.findItem(R.id.itemTrueNorth);
            MenuItem locationItem = menu.findItem(R.id.itemLocation);
            trueNorthItem.setVisible(false);
            locationItem.setVisible(false);
        }

        // -10000 means no reading yet. The Double is unboxed, so this is a numeric comparison, not
        // a reference comparison.
        if (magneticFieldStrength == -10000)
            menu.findItem(R.id.itemMagneticField).setVisible(false);

        // magneticNorth keeps its -10000 start value until the first rotateCompass call.
        if (magneticNorth == -10000)
            menu.findItem(R.id.itemMagneticNorth).setVisible(false);
    }

    /**
     * Clipboard object for copying methods
     */
    private ClipboardManager clipboard;

    /**
     * Handle context menu item selections
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemMagneticNorth:
                // copy magnetic north data to clipboard in degrees
                clipboard.setText(Integer.toString(Math.round(Math.abs(magneticNorth))));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { // Android 13+ shows its own clipboard confirmation
                    Toast.makeText(MainActivity.this, getString(R.string.copied), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.itemTrueNorth:
                // copy true north data to clipboard in degrees
                clipboard.setText(Integer.toString(Math.round(Math.abs(trueNorth))));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { // Android 13+ shows its own clipboard confirmation
                    Toast.makeText(MainActivity.this, getString(R.string.copied), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.itemMagneticField:
                // copy magnetic field data to clipboard in microteslas
                clipboard.setText(Integer.toString((int) Math.round(magneticFieldStrength)));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { // Android 13+ shows its own clipboard confirmation
                    Toast.makeText(MainActivity.this, getString(R.string.copied), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.itemLocation:
                // copy location data to clipboard in degrees
                clipboard.setText("geo:" + Double.toString(latitude) + "," + Double.toString(longitude));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { // Android 13+ shows its own clipboard confirmation
                    Toast.makeText(MainActivity.this, getString(R.string.copied), Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Accuracy changes are ignored. Only the values are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Initialize and handle app's window (activity) creation
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // use the light theme unless night mode is on
        if (LocaleUtil.isNightMode(getResources().getConfiguration()) == false) {
            // darkTheme decides below whether the compass images are color-inverted.
            darkTheme = false;
            setTheme(R.style.AppThemeLight);
        }

        prefs = getSharedPreferences("settings", MODE_PRIVATE);

        LocaleUtil.applySavedLanguage(this, prefs, R.string.app_name);

        // keep screen on or not
        boolean isScreenOn = prefs.getBoolean("keepScreenOn", true);

        // set orientation
        SettingsActivity.setScreenOrientation(this, prefs.getInt("screenOrient", 0));

        // Checked before any dialog, because it gates the calibration tip and the calibration menu
        // entry.
        hasCompass = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if (isScreenOn)
            // keep screen on, even if the device is set to have low screen timeout
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // get access to system clipboard
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        arrowImage = (ImageView) findViewById(R.id.imgArrow);
        backImage = (ImageView) findViewById(R.id.imgBack);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // hide images from screen readers
            arrowImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            backImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        // Make a color matrix filter that inverts the images for the dark theme
        if (darkTheme) {
            // Rows give R, G, B, A. Red and blue become 255 minus the input. Green is also lowered
            // by 0.4 × red, and alpha is kept. Results clamp to 0..255, so black becomes white,
            // and red (255,0,0) becomes (0,153,255).
            float[] matrix = new float[]{-1, 0, 0, 0, 255,
                    -0.4f, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0,};

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            // Apply color matrix to arrow and back images
            arrowImage.setColorFilter(filter);
            backImage.setColorFilter(filter);
        }

        // draw the arrow and back images
        arrowImage.setImageDrawable(getResources()
                .getDrawable(R.drawable.compass_arrow_1));
        // Resources.getDrawable(int) is deprecated, hence the method's @SuppressWarnings.
        backImage.setImageDrawable(getResources()
                .getDrawable(R.drawable.compass_back_1));

        // Display direction in degrees numerically
        directionText = (TextView) findViewById(R.id.txtDirection);

        // TextView for showing true direction
        trueDirectionText = (TextView) findViewById(R.id.txtDirectionTrue);

        // TextView for numeric magnetic field strength
        fieldStrengthText = (TextView) findViewById(R.id.txtFieldStrength);

        compassView = (RelativeLayout) findViewById(R.id.viewCompass);

        // obtain the system sensor manager
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // register orientation and magnetic field sensors
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
        // onResume registers sensors again by API level right after this.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);

        // Generate the About dialog [before GPS settings query]
        LayoutInflater li = LayoutInflater.from(MainActivity.this);
        AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
        // Reuses the About screen layout, so the view ids match AboutActivity.
        final View aboutLayout = li.inflate(R.layout.activity_about, null);
        adb.setView(aboutLayout);

        // set background color of About dialog on older Android versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            TextView txtWebsite = (TextView) aboutLayout.findViewById(R.id.txtWebsite);
            int color = txtWebsite.getCurrentTextColor();
            // Before Honeycomb, the background is set to the inverse of the text color for
            // contrast. For example, text (200,200,200) gets background (55,55,55).
            aboutLayout.setBackgroundColor(Color.rgb(255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color)));
        }

        adb.setTitle(getString(R.string.about));

        Button button = (Button) aboutLayout.findViewById(R.id.btnWebsite);

        /* if the user does not have a browser installed,
         * we won't like to crash
         */
        final Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ojanenSite)));

        // Check if intent can be handled at all
        if (websiteIntent.resolveActivity(getPackageManager()) == null) {
            button.setVisibility(View.GONE);
            aboutLayout.findViewById(R.id.txtWebsite).setVisibility(View.VISIBLE);
        } else {
            // Assign listener to the website icon only if an Activity is found
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Let's launch the browser here
                    startActivity(websiteIntent);
                }
            });
        }

        // Find the version TextView
        TextView textVer = (TextView) aboutLayout.findViewById(R.id.txtVersion);

        // Show the version name
        textVer.setText(getString(R.string.version, "1.6"));

        // accepting the dialog marks the EULA as read
        adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK persists the EULA. Cancel accepts it for this run only, so About shows
                // again on the next launch.
                prefs.edit().putBoolean("eula", true).apply();
                eulaAccepted = true;

                // check GPS preference and ask or GPS permission from user if necessary
                checkGpsPreference();
            }
        });

        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                eulaAccepted = true;

                // check GPS preference and ask or GPS permission from user if necessary
                checkGpsPreference();
            }
        });

        // marked on every startup of the application
        prefs.edit().putBoolean("appLaunch", true).apply();

        // if user hasn't read EULA, show dialog
        boolean eulaRead = prefs.getBoolean("eula", false);
        if (!eulaRead) {
            // aboutShown forces the GPS prompt and bypasses the one-hour limit on the calibration
            // tip.
            eulaDialog = adb.show();
            aboutShown = true;
        } else {
            // user has accepted EULA in the past, no need to display About again
            eulaAccepted = true;

            // check GPS preference and ask or GPS permission from user if necessary
            checkGpsPreference();
        }

        // show the calibration advice dialog if conditions are met
        showCalibrationTip();

        // long-click on the arrow opens the copy menu
        registerForContextMenu(arrowImage);

        LocaleUtil.fixActionBarTouch(this);
    }

    /**
     * Create menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Until the menu exists, shareMenuItem is null and refreshLocation skips menu updates.
        shareMenuItem = menu.findItem(R.id.itmShare);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Add actions to action bar automatically
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(R.id.itemCopy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(R.id.itemBuyFull).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // Don't suggest share if user hasn't turned on GPS/network location features
        if (locationTracker == null || !locationTracker.isGpsActive()) {
            shareMenuItem.setVisible(false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                shareProvider = (ShareActionProvider) shareMenuItem.getActionProvider();

            updateShareIntent(shareIntent);
        }

        // hide calibration on devices without a compass
        if (!hasCompass) {
            menu.findItem(R.id.itemCalibration).setVisible(false);
        }

        return true;
    }

    /**
     * Destroy the activity
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // close sensor and location referenced objects
        stopSensorsAndLocation();

        // remove images from the view and clear them
        arrowImage.destroyDrawingCache();
        backImage.destroyDrawingCache();
        arrowImage.setImageBitmap(null);
        backImage.setImageBitmap(null);

        // remember when app was closed (for not asking user about Calibration tutorial
        // too often)
        Calendar calendar = Calendar.getInstance();
        // Stored in seconds since the epoch, to match the 3600 s check in showCalibrationTip.
        prefs.edit().putLong("closeTime", calendar.getTimeInMillis() / 1000).apply();

        // Open dialogs are dismissed so their windows do not outlive the activity.
        if (eulaDialog != null) eulaDialog.dismiss();
        if (calibDialog != null) calibDialog.dismiss();
    }

    /**
     * Launch app settings or the compass calibration tutorial
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                return true;
            case R.id.itemCalibration:
                startActivity(new Intent(MainActivity.this, CalibrationActivity.class));
                return true;
            case R.id.itemCopy:
                openContextMenu(arrowImage);
                return true;
            case R.id.itemBuyFull:
                // launch the store page of the full version
                try {
                    // The catch covers devices with no app able to open the link.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.storeLink))));
                } catch (Exception ex) {
                    Toast.makeText(MainActivity.this, getString(R.string.noBrowser), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.itmShare:
                // If Android 4.0+, share Action Provider will handle sharing
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Before Android 4.0 there is no ShareActionProvider, so a chooser is launched
                    // directly.
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.shareTitle)));
                    return true;
                }
                // On 4.0+ the ShareActionProvider handles the click, so the item falls through to
                // super.
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stop the sensors on app pause
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();

        stopSensorsAndLocation();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An interrupted request delivers empty results, and nothing is decided then.
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED)  {
                // If a rationale can be shown, the user did not pick "never ask again", so the app
                // asks again through its own prompt.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showGpsPrompt();
                } else {
                    // user has declined and has selected never see again
                    gpsChoiceMade = true;
                    prefs.edit().putInt("useGPSnew", 0).apply();

                    // try to show calibration tip in case conditions met
                    showCalibrationTip();
                }
            } else {
                // Permission Granted

                gpsChoiceMade = true;
                prefs.edit().putInt("useGPSnew", 1).apply();

                startLocationUpdates();
                showCalibrationTip();
            }
        }
    }

    /**
     * Reconnect sensors and showing position on reactivating the app
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        // re-activate sensor readings
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            if (orientationSensor != null)
                sensorManager.registerListener(this,
                        orientationSensor,
                        SensorManager.SENSOR_DELAY_UI);
        } else {
            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometerSensor != null)
                sensorManager.registerListener(this,
                        accelerometerSensor,
                        SensorManager.SENSOR_DELAY_UI);
        }
        Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magneticSensor != null)
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI);

        // A tracker exists only if the user opted in. Resuming restarts the 3 s loop that onPause
        // removed.
        if (locationTracker != null) {
            // if there is a location tracker, refresh location

            if (locationTracker.isGpsActive() == false)
                // location tracker is not really activated, activate
                locationTracker.refreshLocation();

            if (locationTracker.isGpsActive()) {
                refreshLocation();
                handler.postDelayed(locationRunnable, 3000); // every three seconds, initial delay of three seconds
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();

        if (type == Sensor.TYPE_ORIENTATION) {
            // values[0] is the direction in degrees
            rotateCompass(Math.round(event.values[0]) + getDisplayRotation(this));
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            // Magnetic field sensor
            magnetometerValues = event.values;

            // field strength is the length of the magnetic field vector
            fieldStrengthText.setVisibility(View.VISIBLE);
            // The field strength is the vector length. For example, (30, 0, 40) gives 50 µT.
            magneticFieldStrength = Math.sqrt(magnetometerValues[0] * magnetometerValues[0] + magnetometerValues[1] * magnetometerValues[1] + magnetometerValues[2] * magnetometerValues[2]);
            fieldStrengthText.setText(getString(R.string.magnetic) + " " + getString(R.string.field) + ": " + Integer.toString(magneticFieldStrength.intValue()) + "µT");
        } else if (type == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values;
        }

        // Check if both sensor values are present
        if (accelerometerValues != null && magnetometerValues != null) {

            // get the current position into a rotation matrix
            float[] rotationMatrix = new float[9];
            float[] inclinationMatrix = new float[9];

            // Use both magnetic field and acceleration data to get a properly defined position
            boolean hasRotation = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues,
                    magnetometerValues);

            if (hasRotation) {
                float[] values = new float[3];

                SensorManager.getOrientation(rotationMatrix, values);

                // convert azimuth from radians to degrees
                rotateCompass(values[0] * 360.0f / 6.28318f + getDisplayRotation(this));
            }
        }
    }
}
