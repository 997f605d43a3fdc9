/*
 * Finds the device position through the system location service and keeps it in shared preferences
 * rather than in fields. The constructor tries the GPS provider, then the network provider, for a
 * last known fix and stores the first one found. If a provider is enabled but none has a fix, it
 * asks for live updates on the main looper. onLocationChanged stores a fix as two floats and stops
 * the updates, so at most one live fix is taken. The getters only read the preferences and return
 * 0 until a fix was ever stored.
 */
package com.zalvania.xgate.ui.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Current location through Android's LocationManager. The last fix is kept in the float
 * preferences current_location_lat and current_location_lon, which the weather screens read.
 */
public class GPSTracker implements LocationListener {

	/** A provider is on but has no fix yet; the first one to come is stored. */
	public boolean waitingForLocation = false;
	/**
	 * True when either provider is enabled, even if no fix came yet; set back to false if the
	 * location permission is missing.
	 */
	private boolean canGetLocation = false;
	private Context mContext;
	private SharedPreferences sharedPreferences;
	private LocationManager locationManager;

	public GPSTracker(Context context) {
		mContext = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// GPS is tried before network, and the constructor returns at the first enabled
			// provider with a cached fix.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (locationManager.isProviderEnabled(provider)) {
					canGetLocation = true;
					Location location = locationManager.getLastKnownLocation(provider);
					if (location != null) {
						onLocationChanged(location);
						return;
					}
				}
			}
			// Reached only when no enabled provider had a cached fix.
			if (canGetLocation) {
				waitingForLocation = true;
				// Updates come from GPS whenever it is enabled, otherwise from the network
				// provider, which must then be the enabled one.
				String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
				// Time and distance of 0 ask for the next fix as soon as possible; the main looper
				// delivers callbacks even if this constructor runs on a thread without a looper.
				locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Log.e("@@@", "no permission to read the location");
			canGetLocation = false;
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		// Stored as a float, so only about seven significant digits survive; 0.0 stands both for
		// no fix yet and for a real point on the equator.
		return sharedPreferences.getFloat("current_location_lat", 0.0F);
	}

	public double getLongitude() {
		return sharedPreferences.getFloat("current_location_lon", 0.0F);
	}

	@Override
	public void onLocationChanged(Location location) {
		waitingForLocation = false;
		// Removing the listener makes one fix the end of tracking; it also runs when the
		// constructor passes in a cached fix before any request was made.
		locationManager.removeUpdates(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putFloat("current_location_lat", (float) location.getLatitude());
		editor.putFloat("current_location_lon", (float) location.getLongitude());
		editor.commit();
	}

	public void showSettingsAlert() {
		new AlertDialog.Builder(mContext)
		.setTitle("Location is off")
		.setMessage("Location service is not enabled. Do you want to open the location settings?")
		.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		})
		.setNegativeButton("Cancel", null)
		.show();
	}
}
