package com.zalvania.xgate.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.util.Config;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes the weather request, Config.WEATHER_OUTBOUND_DIR/input.JSON, and its bzip2 copy
 * input.JSON.bz2 that the link uploads, then opens the connection screen in weather mode.
 * The request holds the stored parameter list version, the active locations (the current
 * location first, with the stored fix, when it is wanted and known) and the selected parameters.
 */
public class WeatherRequestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WeatherDatabase db = new WeatherDatabase(this);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			JSONArray locations = new JSONArray();
			for (String name : db.getActiveLocationsNameWithMyLocation()) {
				JSONObject location = new JSONObject().put("name", name);
				if (name.equals(Config.CURRENT_LOCATION_NAME)) {
					if (!sharedPreferences.contains("current_location_lat")) continue;
					location.put("lat", sharedPreferences.getFloat("current_location_lat", 0.0F));
					location.put("lon", sharedPreferences.getFloat("current_location_lon", 0.0F));
				} else {
					location.put("lat", db.getLocationLat(name));
					location.put("lon", db.getLocationLon(name));
				}
				locations.put(location);
			}
			JSONObject input = new JSONObject();
			input.put("version", sharedPreferences.getFloat("version", 0.0F));
			input.put("locations", locations);
			input.put("parameters", new JSONArray(db.getWx_settingsParameterCodes()));
			byte[] request = input.toString().getBytes("UTF-8");

			OutputStream out = new FileOutputStream(Config.WEATHER_OUTBOUND_DIR + "input.JSON");
			out.write(request);
			out.close();
			out = new BZip2CompressorOutputStream(new FileOutputStream(Config.WEATHER_OUTBOUND_DIR + "input.JSON.bz2"));
			out.write(request);
			out.close();

			Intent intent = new Intent(this, ConnectionActivity.class);
			intent.putExtra("MODE", ConnectionActivity.WEATHER_MODE);
			startActivity(intent);
		} catch (Exception e) {
			Log.e("@@@", "weather request not written", e);
			Toast.makeText(this, "No weather request made", Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
