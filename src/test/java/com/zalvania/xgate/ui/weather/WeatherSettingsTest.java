/*
 * Walks the weather settings and locations screens as a user would, then reopens them to check
 * what was stored. Spinner choices, the GMT check box and parameter rows are set on
 * WeatherSettingsActivity; locations are added on LocationsActivity, reached through its Locations
 * button. Preferences and the WeatherDatabase parameter list are then read directly, and a second
 * instance of each screen must show the same choices. The helpers find rows by the text of their
 * leading check box.
 */
package com.zalvania.xgate.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsTest {

	@Before
	public void setUp() {
		TestSupport.resetFiles();
	}

	/** Units, GMT, parameters and locations chosen on the screens are saved and shown back. */
	@Test
	public void settingsAndLocationsAreSavedAndShownBack() {
		WeatherSettingsActivity settings = Robolectric.setupActivity(WeatherSettingsActivity.class);
		// Each choice is saved to a unit_ preference once the selection listener has run, which
		// select waits for by idling the looper.
		select(settings, R.id.spinnerWindSpeed, "knots");
		select(settings, R.id.spinnerTemperature, "Celsius");
		select(settings, R.id.spinnerPressure, "hectopascal");
		select(settings, R.id.spinnerHeight, "feet");
		select(settings, R.id.spinnerCoordinates, "decimal degrees");
		((CheckBox) settings.findViewById(R.id.checkBoxUseGmt)).performClick();
		// Clicking Cloud cover's check box deselects it, and child 1 of the Visibility row moves
		// that row above Cloud cover.
		row(settings, R.id.linearLayoutParameters, "Cloud cover").getChildAt(0).performClick();
		row(settings, R.id.linearLayoutParameters, "Visibility").getChildAt(1).performClick();

		settings.findViewById(R.id.buttonLocations).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(LocationsActivity.class.getName(), intent.getComponent().getClassName());
		LocationsActivity locations = Robolectric.buildActivity(LocationsActivity.class, intent).setup().get();
		// A lowercase airport code resolves to KBOS Boston Logan, and a place name to EGLL London
		// Heathrow.
		type(locations, R.id.editTextAirport, "kbos");
		locations.findViewById(R.id.buttonAddAirport).performClick();
		type(locations, R.id.editTextAirport, "Heathrow");
		locations.findViewById(R.id.buttonAddAirport).performClick();
		// A named point from typed latitude and longitude.
		type(locations, R.id.editTextLocationName, "Mid Atlantic");
		type(locations, R.id.editTextLatitude, "35.5");
		type(locations, R.id.editTextLongitude, "-50.25");
		locations.findViewById(R.id.buttonAddLocation).performClick();
		// Unchecks the London Heathrow row, which is later shown with a minus.
		row(locations, R.id.linearLayoutLocations, "EGLL London Heathrow").getChildAt(0).performClick();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals("knots", prefs.getString("unit_windspeed", ""));
		assertEquals("Celsius", prefs.getString("unit_temperature", ""));
		assertEquals("hectopascal", prefs.getString("unit_pressure", ""));
		assertEquals("feet", prefs.getString("unit_height", ""));

		// A new instance must load every choice back from storage.
		settings = Robolectric.setupActivity(WeatherSettingsActivity.class);
		assertEquals("Celsius", ((Spinner) settings.findViewById(R.id.spinnerTemperature)).getSelectedItem());
		assertEquals("decimal degrees", ((Spinner) settings.findViewById(R.id.spinnerCoordinates)).getSelectedItem());
		assertEquals(true, ((CheckBox) settings.findViewById(R.id.checkBoxUseGmt)).isChecked());
		// The deselected Cloud cover stays listed, unchecked and last, with Visibility above it.
		assertEquals("Temperature+ Wind speed+ Wind direction+ Pressure+ Precipitation+ Visibility+ Cloud cover- ",
				rows(settings, R.id.linearLayoutParameters));
		// Only checked parameters are requested, so TCDC is absent; ICON leads though it has no
		// row.
		assertEquals("[ICON, TMP, WIND_SPEED, WIND_DIR, PRMSL, APCP, VIS]", new WeatherDatabase(settings).getWx_settingsParameterCodes().toString());

		locations = Robolectric.setupActivity(LocationsActivity.class);
		// Rows keep the order they were added, each with name and degree-minute position; 35.5
		// gives 35° 30.000'.
		assertEquals("KBOS Boston Logan\n42° 21.936' N , 071° 00.576' W+ EGLL London Heathrow\n51° 28.200' N , 000° 27.258' W- "
				+ "Mid Atlantic\n35° 30.000' N , 050° 15.000' W+ ", rows(locations, R.id.linearLayoutLocations));
	}

	/**
	 * Selects the item equal to value; with no match the spinner keeps its selection. Idling lets
	 * the posted selection listener store the choice.
	 */
	private static void select(Activity activity, int id, String value) {
		Spinner spinner = (Spinner) activity.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(value)) spinner.setSelection(i);
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Uses startsWith because location rows continue after the name with a newline and
	 * coordinates; the first matching row is returned.
	 */
	private static LinearLayout row(Activity activity, int listId, String label) {
		LinearLayout list = (LinearLayout) activity.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) list.getChildAt(i);
			if (((CheckBox) row.getChildAt(0)).getText().toString().startsWith(label)) return row;
		}
		throw new AssertionError("no row " + label);
	}

	/** Each row as its check box text and + (checked) or - . */
	private static String rows(Activity activity, int listId) {
		LinearLayout list = (LinearLayout) activity.findViewById(listId);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			CheckBox box = (CheckBox) ((LinearLayout) list.getChildAt(i)).getChildAt(0);
			s.append(box.getText()).append(box.isChecked() ? "+ " : "- ");
		}
		return s.toString();
	}
}
