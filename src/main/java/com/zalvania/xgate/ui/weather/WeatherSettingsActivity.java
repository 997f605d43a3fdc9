/*
 * Builds the settings screen from two parallel tables: each UNITS row drives the spinner at the
 * same index of SPINNERS, and every change is committed to the default shared preferences at once.
 * The parameter rows come from WeatherDatabase.getParameters, which leaves ICON out, so only the
 * other parameters can be hidden or moved. Each Up press reorders the rows in the database and
 * then rebuilds the whole list from it.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.ui.common.XGateActivity;

import java.util.Arrays;

/**
 * Weather settings: the unit preferences Units reads (values spelled as Units compares them, the
 * first one its default), use_gmt, get_current_location, which parameters show and in what order
 * (ICON always shows first), and the way to the locations list.
 */
public class WeatherSettingsActivity extends XGateActivity {

	/**
	 * Each row holds the preference key, then its choices. Row i must match SPINNERS[i], so adding
	 * a unit means adding to both tables.
	 */
	private static final String[][] UNITS = {
		{ "unit_windspeed", "knots", "miles per hour", "kilometers per hour", "meters per second", "Beaufort" },
		{ "unit_temperature", "Fahrenheit", "Celsius" },
		{ "unit_pressure", "millibar", "hectopascal", "inch of mercury" },
		{ "unit_height", "meter", "feet" },
		{ "unit_winddirection", "degree", "compass points" },
		{ "unit_coordinates", "degrees decimal minutes", "degrees minutes seconds", "decimal degrees" } };
	/**
	 * Same order as UNITS; onCreate pairs the two tables by index.
	 */
	private static final int[] SPINNERS = { R.id.spinnerWindSpeed, R.id.spinnerTemperature, R.id.spinnerPressure, R.id.spinnerHeight,
		R.id.spinnerWindDirection, R.id.spinnerCoordinates };

	private SharedPreferences sharedPreferences;
	private WeatherDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Weather Settings");
		setContentView(R.layout.weather_settings);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		db = new WeatherDatabase(this);

		for (int i = 0; i < UNITS.length; i++) {
			final String key = UNITS[i][0];
			// Drops the key so the spinner offers only the choices; for example, the unit_height
			// row gives [meter, feet].
			final String[] values = Arrays.copyOfRange(UNITS[i], 1, UNITS[i].length);
			Spinner spinner = (Spinner) findViewById(SPINNERS[i]);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// A stored value that is not in the list gives indexOf -1, which Math.max turns into
			// position 0, the first choice.
			spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(sharedPreferences.getString(key, values[0]))));
			// Android also calls onItemSelected for the initial selection, so opening the screen
			// writes the shown value, even the default, to the preference.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					sharedPreferences.edit().putString(key, values[position]).commit();
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		// get_current_location defaults to true here, as it does in
		// WeatherDatabase.getActiveLocationsNameWithMyLocation, so the box shows what the request
		// will do.
		initCheckBox(R.id.checkBoxUseGmt, "use_gmt", false);
		initCheckBox(R.id.checkBoxCurrentLocation, "get_current_location", true);

		findViewById(R.id.buttonLocations).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(WeatherSettingsActivity.this, LocationsActivity.class));
			}
		});
		fillParameters();
	}

	private void initCheckBox(int id, final String key, boolean defaultValue) {
		CheckBox checkBox = (CheckBox) findViewById(id);
		// The listener is attached after setChecked, so loading the stored state does not write it
		// back.
		checkBox.setChecked(sharedPreferences.getBoolean(key, defaultValue));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sharedPreferences.edit().putBoolean(key, isChecked).commit();
			}
		});
	}

	/** One row per parameter: a check box to show it and an Up button to move it before the one above. */
	private void fillParameters() {
		LinearLayout list = (LinearLayout) findViewById(R.id.linearLayoutParameters);
		// Cleared first because fillParameters runs again after each Up press.
		list.removeAllViews();
		// The query leaves ICON out, so ICON gets no row and can be neither hidden nor moved.
		Cursor c = db.getParameters();
		while (c.moveToNext()) {
			final String code = c.getString(0);
			LinearLayout row = new LinearLayout(this);
			CheckBox checkBox = new CheckBox(this);
			checkBox.setText(c.getString(1));
			checkBox.setChecked(c.getInt(2) == 1);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					db.setParameterSelected(code, isChecked);
				}
			});
			// Width 0 with weight 1 lets the check box take all the space left beside the Up
			// button.
			row.addView(checkBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			Button up = new Button(this);
			up.setText("Up");
			up.setContentDescription("Move " + c.getString(1) + " up");
			up.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The move only changes display_order in the database, and the rebuild reads
					// the new order back. On the first row nothing changes, since moveUp never
					// swaps with order 0.
					db.moveParameterUp(code);
					fillParameters();
				}
			});
			row.addView(up);
			list.addView(row);
		}
		c.close();
	}
}
