/*
 * Checks the rules behind the weather screens: Units conversions under default and changed unit
 * preferences, GeoMath coordinate formatting, and WeatherDatabase ordering and counting of
 * locations and parameters. Each test gets cleared files and a preference store bound to Units in
 * setUp.
 */
package com.zalvania.xgate.ui.weather;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvania.xgate.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestSupport.resetFiles();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Units keeps the preferences of the first application it saw; each test has its own
		Units.mSharedPreferences = prefs;
	}

	@Test
	public void unitsFollowTheChosenSettings() {
		// Defaults: 10 m/s × 1.944 = 19.4 kts, 300 K is 80.3 °F, 12.5 km rounds up to 13, and 0.3
		// m is 30 cm; numbers are right-aligned in three characters.
		assertEquals(" 19 kts", Units.convert("M/Sec", 10));
		assertEquals(" 80 °F", Units.convert("K", 300));
		assertEquals(" 13 km", Units.convert("KM", 12.5));
		assertEquals(" 50 mm", Units.convert("mm", 50));
		assertEquals(" 30 cm", Units.convert("M", 0.3));
		assertEquals("200°", Units.convert("DegT", 200));
		prefs.edit().putString("unit_windspeed", "Beaufort").putString("unit_temperature", "Celsius").putString("unit_pressure", "inch of mercury")
				.putString("unit_height", "feet").putString("unit_winddirection", "compass points").commit();
		// After the change, 10 m/s is Beaufort 5, 300 − 273.15 = 26.85 gives 27 °C, 101325 Pa is
		// 29.92 inHg, 10 km is 6.2 mi, 10 mm/h is 0.39 in/h, and 200° falls in SSW.
		assertEquals("  5 Bft", Units.convert("M/Sec", 10));
		assertEquals(" 27 °C", Units.convert("K", 300));
		assertEquals(" 30 inHg", Units.convert("Pa", 101325));
		assertEquals("  6 mi", Units.convert("KM", 10));
		assertEquals("0.39 in/h", Units.convert("mm/hour", 10));
		assertEquals("SSW", Units.convert("DegT", 200));
	}

	@Test
	public void geoMathFormatsEachStyle() {
		// 10.9999999 gives 59.99999 minutes, which rounds to 60 and carries into 11° 00.000'.
		assertEquals("42&#176; 21.936' N", GeoMath.convertLatitudeDectoDegMin(42.3656));
		assertEquals("071&#176; 00.576' W", GeoMath.convertLongitudeDectoDegMin(-71.0096));
		assertEquals("11&#176; 00.000' N", GeoMath.convertLatitudeDectoDegMin(10.9999999));
		// 0.9399 × 60 = 56.394', and 0.394 × 60 = 23.6" rounds to 24"; a negative latitude is
		// south.
		assertEquals("33&#176; 56' 24\" S", GeoMath.convertLatitudeDectoDegMinSec(-33.9399));
		assertEquals("151&#176; 10' 31\" E", GeoMath.convertLongitudeDectoDegMinSec(151.1753));
		assertEquals("0.00000&#176; N", GeoMath.convertLatitudeDectoDec(0));
		assertEquals("149.60670&#176; W", GeoMath.convertLongitudeDectoDec(-149.6067));
	}

	@Test
	public void databaseOrdersAndCountsActiveLocationsAndParameters() {
		WeatherDatabase db = new WeatherDatabase(RuntimeEnvironment.getApplication());
		long a = db.addLocation("A", 1, 2);
		long b = db.addLocation("B", 3, 4);
		long c = db.addLocation("C", 5, 6);
		// B is made inactive and C is moved up twice, past B and A.
		db.setLocationActive(b, false);
		db.moveLocationUp(c);
		db.moveLocationUp(c);
		// My Location leads while get_current_location is unset, so A's sort order is 2 and
		// inactive B gets -1.
		assertEquals("[My Location, C, A]", db.getActiveLocationsNameWithMyLocation().toString());
		assertEquals(2, db.getActiveLocationSortOrder("A"));
		assertEquals(-1, db.getActiveLocationSortOrder("B"));
		assertEquals(2, db.getActiveLocationsCount());
		assertEquals(2, db.getActiveLocationsId().size());
		// My Location and inactive B both count 0; only C's stored active row counts.
		assertEquals(0, db.getLocationCountName("My Location"));
		assertEquals(0, db.getLocationCountName("B"));
		assertEquals(1, db.getLocationCountName("C"));
		assertEquals(5.0, db.getLocationLat("C"), 0);
		prefs.edit().putBoolean("get_current_location", false).commit();
		// With get_current_location false, My Location drops out and A moves to 1.
		assertEquals(-1, db.getActiveLocationSortOrder("My Location"));
		assertEquals(1, db.getActiveLocationSortOrder("A"));
		db.deleteLocation(a);
		assertEquals("[C]", db.getActiveLocationsNameWithMyLocation().toString());

		db.insertParameter("GUST", "Gusts", "Wind gusts", "M/Sec");
		// Inserting a lowercase tmp leaves TMP as it was: units stay K and the label lookup
		// ignores case.
		db.insertParameter("tmp", "Other", "Other", "Pa");
		assertEquals("K", db.getWx_settingsUnits("tmp"));
		assertEquals("Temperature", db.getWx_settingsLabel("Tmp"));
		db.setParameterSelected("GUST", true);
		db.moveParameterUp("GUST");
		db.moveParameterUp("TMP");
		// GUST is appended after VIS and moved up once; TMP, moved up, stays behind ICON.
		assertEquals("[ICON, TMP, WIND_SPEED, WIND_DIR, PRMSL, APCP, TCDC, GUST, VIS]", db.getWx_settingsParameterCodes().toString());
		db.close();
	}
}
