package com.zalvania.xgate.ui.weather;

import java.util.Locale;

/**
 * Formats decimal coordinates for display. The results hold "&#176;" for the degree sign, since
 * the weather screen passes them through Html.fromHtml.
 */
public class GeoMath {

	public static String convertLatitudeDectoDegMin(double lat) {
		return degMin(lat, "%02d", "N", "S");
	}

	public static String convertLongitudeDectoDegMin(double lon) {
		return degMin(lon, "%03d", "E", "W");
	}

	public static String convertLatitudeDectoDegMinSec(double lat) {
		return degMinSec(lat, "%02d", "N", "S");
	}

	public static String convertLongitudeDectoDegMinSec(double lon) {
		return degMinSec(lon, "%03d", "E", "W");
	}

	public static String convertLatitudeDectoDec(double lat) {
		return String.format(Locale.US, "%.5f&#176; %s", Math.abs(lat), lat < 0 ? "S" : "N");
	}

	public static String convertLongitudeDectoDec(double lon) {
		return String.format(Locale.US, "%.5f&#176; %s", Math.abs(lon), lon < 0 ? "W" : "E");
	}

	// Rounded once to thousandths of a minute, so 59.9999' carries into the degrees.
	private static String degMin(double value, String degrees, String positive, String negative) {
		long t = Math.round(Math.abs(value) * 60000);
		return String.format(Locale.US, degrees + "&#176; %06.3f' %s", t / 60000, (t % 60000) / 1000.0, value < 0 ? negative : positive);
	}

	private static String degMinSec(double value, String degrees, String positive, String negative) {
		long t = Math.round(Math.abs(value) * 3600);
		return String.format(Locale.US, degrees + "&#176; %02d' %02d\" %s", t / 3600, t % 3600 / 60, t % 60, value < 0 ? negative : positive);
	}
}
