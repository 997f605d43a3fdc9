/*
 * Manages the weather locations held in WeatherDatabase, looking airports up in AirportDatabase.
 * Adding by airport searches codes and names: a single hit is stored at once, several open a
 * chooser, and none shows a message. Adding by hand checks the typed name and decimal coordinates
 * before storing them. After every change fillLocations rebuilds the whole list from the database,
 * so the rows show the stored order and state, and each row's listeners keep that row's id.
 */
package com.zalvania.xgate.ui.weather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.ui.common.XGateActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Weather locations: add by airport code or name, or by hand (name, decimal latitude and
 * longitude); activate, deactivate, move up and delete.
 */
public class LocationsActivity extends XGateActivity {

	private WeatherDatabase db;
	private AirportDatabase dba;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Weather Locations");
		setContentView(R.layout.weather_locations);
		db = new WeatherDatabase(this);
		dba = new AirportDatabase(this);

		findViewById(R.id.buttonAddAirport).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addAirport(text(R.id.editTextAirport));
			}
		});
		findViewById(R.id.buttonAddLocation).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = text(R.id.editTextLocationName);
				try {
					double lat = Double.parseDouble(text(R.id.editTextLatitude));
					double lon = Double.parseDouble(text(R.id.editTextLongitude));
					// Out-of-range or empty input reuses the parse-failure path, so one toast
					// covers all bad input; latitude 95 or an empty name fail just like "abc".
					if (name.length() == 0 || Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new NumberFormatException();
					db.addLocation(name, lat, lon);
					fillLocations();
				} catch (NumberFormatException e) {
					Toast.makeText(LocationsActivity.this, "Enter a name, a latitude (-90 to 90) and a longitude (-180 to 180)", Toast.LENGTH_LONG).show();
				}
			}
		});
		fillLocations();
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	/** One match is added at once; several are offered in a list. */
	private void addAirport(String text) {
		// Two parallel lists, so one chooser index picks both the label and its coordinates.
		final List<String> names = new ArrayList<String>();
		final List<double[]> coordinates = new ArrayList<double[]>();
		Cursor c = dba.find(text);
		// Empty text stops the loop before any row is read, because the pattern "%%" would match
		// every airport; the user then sees "No airport found".
		while (text.length() > 0 && c.moveToNext()) {
			// The label, ICAO code then name, also becomes the stored location name.
			names.add(c.getString(0) + " " + c.getString(1));
			coordinates.add(new double[] { c.getDouble(2), c.getDouble(3) });
		}
		c.close();
		if (names.size() == 0) {
			Toast.makeText(this, "No airport found", Toast.LENGTH_LONG).show();
		} else if (names.size() == 1) {
			addAirport(names.get(0), coordinates.get(0));
		} else {
			new AlertDialog.Builder(this)
			.setTitle("Choose an airport")
			.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					addAirport(names.get(which), coordinates.get(which));
				}
			})
			.show();
		}
	}

	/**
	 * coordinates holds latitude then longitude, in the cursor's column order.
	 */
	private void addAirport(String name, double[] coordinates) {
		db.addLocation(name, coordinates[0], coordinates[1]);
		fillLocations();
	}

	/** One row per location: a check box for active, then Up and Delete. */
	private void fillLocations() {
		LinearLayout list = (LinearLayout) findViewById(R.id.linearLayoutLocations);
		// Clearing first keeps rows from doubling, since every change calls this again.
		list.removeAllViews();
		Cursor c = db.getLocations();
		while (c.moveToNext()) {
			final long id = c.getLong(0);
			String name = c.getString(1);
			LinearLayout row = new LinearLayout(this);
			CheckBox checkBox = new CheckBox(this);
			// Columns are read by position: 0 id, 1 name, 2 latitude, 3 longitude, 4 active flag;
			// the coordinates show as degrees and decimal minutes, and Html.fromHtml turns the
			// entity into a degree sign.
			checkBox.setText(name + "\n" + Html.fromHtml(GeoMath.convertLatitudeDectoDegMin(c.getDouble(2)) + " , " + GeoMath.convertLongitudeDectoDegMin(c.getDouble(3))));
			// The check mark is set before the listener is attached, so filling a row writes
			// nothing back to the database.
			checkBox.setChecked(c.getInt(4) == 1);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					db.setLocationActive(id, isChecked);
				}
			});
			// Width 0 with weight 1 lets the check box take whatever space the two buttons leave.
			row.addView(checkBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			Button up = new Button(this);
			up.setText("Up");
			up.setContentDescription("Move " + name + " up");
			up.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The order changes in the database; the rebuild then shows it.
					db.moveLocationUp(id);
					fillLocations();
				}
			});
			row.addView(up);
			Button delete = new Button(this);
			delete.setText("Delete");
			delete.setContentDescription("Delete " + name);
			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					db.deleteLocation(id);
					fillLocations();
				}
			});
			row.addView(delete);
			list.addView(row);
		}
		c.close();
	}
}
