package standin;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the XGate server's weather service, for XGateServer.weather. A real forecast
 * service (weather model output for any point on earth) cannot be had here, so this one makes a
 * plausible forecast from each requested location's latitude and longitude and the local time of
 * day: warmer near the equator and in the afternoon, clouds, rain, wind and pressure varying with
 * place and time, the icon chosen from them. It answers the request the app's
 * WeatherRequestActivity writes (input.JSON: version, locations with name, lat and lon, parameter
 * codes) with the output.JSON the weather screen parses: version, ref_time, interval, an Update
 * block when the request's parameter list version is older, and per location one array per
 * requested parameter it knows, one value every INTERVAL hours.
 */
public class WeatherForecaster {

	public static final double VERSION = 1.1;
	public static final int INTERVAL = 3;
	public static final int SLOTS = 40;

	// code, label, description, unit (as the app's Units spells them)
	private static final String[][] PARAMETERS = {
		{ "ICON", "Weather", "Weather icon", "number" },
		{ "TMP", "Temperature", "Air temperature 2 m above ground", "K" },
		{ "WIND_SPEED", "Wind speed", "Wind speed 10 m above ground", "M/Sec" },
		{ "GUST", "Wind gusts", "Wind gusts 10 m above ground", "M/Sec" },
		{ "WIND_DIR", "Wind direction", "Direction the wind blows from", "DegT" },
		{ "PRMSL", "Pressure", "Pressure reduced to mean sea level", "Pa" },
		{ "APCP", "Precipitation", "Precipitation in the interval", "mm" },
		{ "POP", "Chance of rain", "Probability of precipitation", "%_chance" },
		{ "TCDC", "Cloud cover", "Total cloud cover", "%" },
		{ "RH", "Humidity", "Relative humidity 2 m above ground", "%" },
		{ "VIS", "Visibility", "Surface visibility", "KM" },
		{ "HTSGW", "Wave height", "Significant height of wind waves and swell", "M" } };

	public static String forecast(String input) {
		try {
			JSONObject request = new JSONObject(input);
			DateTime now = new DateTime(DateTimeZone.UTC);
			DateTime ref = now.withTimeAtStartOfDay().plusHours(now.getHourOfDay() / INTERVAL * INTERVAL);
			JSONObject output = new JSONObject();
			output.put("version", VERSION);
			output.put("ref_time", ref.toString());
			output.put("interval", INTERVAL);
			if (request.optDouble("version", 0) < VERSION) {
				JSONObject update = new JSONObject();
				for (String[] p : PARAMETERS) {
					update.put(p[0], new JSONArray().put(p[1]).put(p[2]).put(p[3]));
				}
				output.put("Update", update);
			}
			JSONArray codes = request.getJSONArray("parameters");
			JSONArray locations = request.getJSONArray("locations");
			for (int l = 0; l < locations.length(); l++) {
				JSONObject location = locations.getJSONObject(l);
				double lat = location.optDouble("lat", 0);
				double lon = location.optDouble("lon", 0);
				JSONObject forecast = new JSONObject();
				for (int c = 0; c < codes.length(); c++) {
					String code = codes.getString(c).toUpperCase();
					if (value(code, lat, lon, ref, 0) == null) continue;
					JSONArray values = new JSONArray();
					for (int i = 0; i < SLOTS; i++) {
						values.put(Math.round(value(code, lat, lon, ref, i) * 100) / 100.0);
					}
					forecast.put(codes.getString(c), values);
				}
				output.put(location.getString("name"), forecast);
			}
			return output.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad weather request: " + e.getMessage());
		}
	}

	/** The value of a parameter at slot i, null for a code this service does not know. */
	private static Double value(String code, double lat, double lon, DateTime ref, int i) {
		double localHour = ((ref.getHourOfDay() + i * INTERVAL + lon / 15) % 24 + 24) % 24;
		double afternoon = Math.cos(2 * Math.PI * (localHour - 15) / 24);
		double temperature = 273.15 + 28 - 0.45 * Math.abs(lat) + 5 * afternoon + 2 * Math.sin(i * 0.3 + lon);
		double cloud = Math.max(0, Math.min(100, 50 + 55 * Math.sin(lat * 0.7 + lon * 0.3 + i * 0.25)));
		double rain = Math.max(0, Math.min(100, (cloud - 35) * 1.5));
		double wind = 4 + 0.12 * Math.abs(lat) + 3 * Math.sin(i * 0.4 + lat);
		switch (code) {
			case "ICON": return (double) icon(localHour >= 6 && localHour < 18, cloud, rain, wind > 10, temperature < 273.15);
			case "TMP": return temperature;
			case "WIND_SPEED": return wind;
			case "GUST": return wind * 1.4;
			case "WIND_DIR": return ((lat >= 0 ? 250 : 110) + 60 * Math.sin(i * 0.2 + lon) + 360) % 360;
			case "PRMSL": return 101325 + 1200 * Math.sin(i * 0.15 + lat * 0.1);
			case "APCP": return rain > 50 ? (rain - 50) / 10 : 0;
			case "POP": return rain;
			case "TCDC": return cloud;
			case "RH": return 55 + 0.35 * cloud;
			case "VIS": return Math.max(1, 30 - rain * 0.25);
			case "HTSGW": return 0.3 + wind * 0.18;
			default: return null;
		}
	}

	/** A weather_NN icon code, as the app's WeatherIconEnum describes them. */
	private static int icon(boolean day, double cloud, double rain, boolean windy, boolean freezing) {
		if (rain > 50 && freezing) return 10;
		if (cloud < 20) return day ? (windy ? 13 : 15) : (windy ? 17 : 16);
		if (cloud < 60) return day ? (rain > 50 ? 3 : windy ? 8 : 1) : (rain > 50 ? 18 : windy ? 20 : 19);
		return day ? (rain > 50 ? 4 : windy ? 7 : 2) : (rain > 50 ? 32 : windy ? 39 : 30);
	}
}
