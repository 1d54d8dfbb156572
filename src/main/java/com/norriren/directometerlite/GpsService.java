/*
 * Tracks the device's GPS position. Building it with a Context calls refreshLocation at once. That
 * call checks that the GPS provider is enabled, subscribes this object to GPS updates, and caches
 * the last known fix plus its latitude, longitude and altitude. Each later update comes back
 * through onLocationChanged into refreshLocation again. The getters read from the cached Location
 * when one exists, otherwise from the stored doubles (0.0 until a fix is seen). stopTracking
 * unsubscribes the listener and stops the service.
 */
package com.norriren.directometerlite;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

public class GpsService extends Service implements LocationListener{

	private final Context context;
	boolean gpsEnabled = false;
	/**
	 * Set true the first time refreshLocation finds the provider enabled; nothing here resets it,
	 * so isGpsActive keeps reporting true even after stopTracking.
	 */
	private boolean gpsActive = false;
	private Location lastLocation;
	private double latitude;
	private double longitude;
	private double altitude;
	private LocationManager locationManager;
	
	public GpsService(){
		this.context = null;
	}
	
	public GpsService(Context context) {
		this.context = context;
		refreshLocation();
	}
	
	static boolean hasGpsFeature(Context context){
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}
	
	/**
	 * Returns the cached fix, which stays at its previous value (possibly null) when the provider
	 * is disabled, the permission is missing, or no last known location exists. A
	 * SecurityException is silently ignored; any other exception is printed and swallowed.
	 */
	public Location refreshLocation() {
		try {
			locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			if (gpsEnabled) {
				gpsActive = true;
				try {
					// Requests updates at most every 3000 ms with no minimum distance, delivered
					// to this object's onLocationChanged.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
					if (locationManager != null) {
						// May be null before the first fix; the coordinate fields then keep their
						// earlier values.
						lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (lastLocation != null) {
							latitude = lastLocation.getLatitude();
							longitude = lastLocation.getLongitude();
							altitude = lastLocation.getAltitude();
						}
					}
				} catch(SecurityException e){}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastLocation;
	}
	
	public void stopTracking(){
		if(locationManager != null){
			try{
				// Without this removal the manager would keep delivering updates to this listener.
				locationManager.removeUpdates(GpsService.this);
			} catch(SecurityException ex){}
		}
		stopSelf();
	}
	
	/**
	 * Prefers the live Location object so the value matches the latest cached fix; falls back to
	 * the last stored double.
	 */
	public double getLatitude() {
		if (lastLocation != null) {
			latitude = lastLocation.getLatitude();
		}
		return latitude;
	}
	
	public double getLongitude() {
		if (lastLocation != null) {
			longitude = lastLocation.getLongitude();
		}
		return longitude;
	}
	
	public double getAltitude(){
		if(lastLocation != null){
			altitude = lastLocation.getAltitude();
		}
		return altitude;
	}
	
	public boolean isGpsActive(){
		return gpsActive;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound.
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The delivered location is ignored; the service instead re-reads getLastKnownLocation and
		// registers for updates again.
		refreshLocation();
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
}
