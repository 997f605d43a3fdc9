package com.zalvania.xgate.ui.weather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.zalvania.xgate.util.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved weather locations and the weather parameters (code, label, description, unit, whether it
 * is shown and in which order). ICON is shipped first and stays first, so the icons head the
 * weather screen's table.
 */
public class WeatherDatabase extends SQLiteOpenHelper {

	// code, label, description, unit: what the screen can show before the server's first Update
	private static final String[][] PARAMETERS = {
		{ "ICON", "Weather", "Weather icon", "number" },
		{ "TMP", "Temperature", "Air temperature 2 m above ground", "K" },
		{ "WIND_SPEED", "Wind speed", "Wind speed 10 m above ground", "M/Sec" },
		{ "WIND_DIR", "Wind direction", "Direction the wind blows from", "DegT" },
		{ "PRMSL", "Pressure", "Pressure reduced to mean sea level", "Pa" },
		{ "APCP", "Precipitation", "Precipitation in the interval", "mm" },
		{ "TCDC", "Cloud cover", "Total cloud cover", "%" },
		{ "VIS", "Visibility", "Surface visibility", "KM" } };

	private Context mContext;

	public WeatherDatabase(Context context) {
		super(context, "weather.db", null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lat REAL, lon REAL, active INTEGER, sort_order INTEGER)");
		db.execSQL("CREATE TABLE parameters (code TEXT PRIMARY KEY COLLATE NOCASE, label TEXT, description TEXT, unit TEXT, selected INTEGER, display_order INTEGER)");
		for (String[] p : PARAMETERS) {
			insertParameter(db, p[0], p[1], p[2], p[3], true);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Adds a parameter not yet known, placed last and not shown until picked in the settings. */
	public void insertParameter(String code, String label, String description, String unit) {
		insertParameter(getWritableDatabase(), code, label, description, unit, false);
	}

	private void insertParameter(SQLiteDatabase db, String code, String label, String description, String unit, boolean selected) {
		if (count(db, "SELECT COUNT(*) FROM parameters WHERE code = ?", code) > 0) return;
		ContentValues values = new ContentValues();
		values.put("code", code);
		values.put("label", label);
		values.put("description", description);
		values.put("unit", unit);
		values.put("selected", selected ? 1 : 0);
		values.put("display_order", count(db, "SELECT COUNT(*) FROM parameters"));
		db.insert("parameters", null, values);
	}

	/** Selected parameter codes in display order. */
	public List<String> getWx_settingsParameterCodes() {
		return strings("SELECT code FROM parameters WHERE selected = 1 ORDER BY display_order");
	}

	public String getWx_settingsLabel(String code) {
		List<String> l = strings("SELECT label FROM parameters WHERE code = ?", code);
		return l.isEmpty() ? code : l.get(0);
	}

	public String getWx_settingsUnits(String code) {
		List<String> l = strings("SELECT unit FROM parameters WHERE code = ?", code);
		return l.isEmpty() ? "" : l.get(0);
	}

	/** code, label, selected of every parameter but ICON, in display order. */
	public Cursor getParameters() {
		return getReadableDatabase().rawQuery("SELECT code, label, selected FROM parameters WHERE code <> ? ORDER BY display_order", new String[] { Config.ICON_PARAMETER });
	}

	public void setParameterSelected(String code, boolean selected) {
		ContentValues values = new ContentValues();
		values.put("selected", selected ? 1 : 0);
		getWritableDatabase().update("parameters", values, "code = ?", new String[] { code });
	}

	/** Swaps the parameter with the one before it, never with ICON (display order 0). */
	public void moveParameterUp(String code) {
		moveUp("parameters", "code", "display_order", code);
	}

	public long addLocation(String name, double lat, double lon) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("lat", lat);
		values.put("lon", lon);
		values.put("active", 1);
		values.put("sort_order", count(db, "SELECT IFNULL(MAX(sort_order), 0) + 1 FROM locations"));
		return db.insert("locations", null, values);
	}

	/** _id, name, lat, lon, active of every saved location, in sort order. */
	public Cursor getLocations() {
		return getReadableDatabase().rawQuery("SELECT _id, name, lat, lon, active FROM locations ORDER BY sort_order", null);
	}

	public void setLocationActive(long id, boolean active) {
		ContentValues values = new ContentValues();
		values.put("active", active ? 1 : 0);
		getWritableDatabase().update("locations", values, "_id = ?", new String[] { "" + id });
	}

	public void moveLocationUp(long id) {
		moveUp("locations", "_id", "sort_order", "" + id);
	}

	public void deleteLocation(long id) {
		getWritableDatabase().delete("locations", "_id = ?", new String[] { "" + id });
	}

	public List<Integer> getActiveLocationsId() {
		List<Integer> ids = new ArrayList<Integer>();
		for (String id : strings("SELECT _id FROM locations WHERE active = 1 ORDER BY sort_order")) {
			ids.add(Integer.parseInt(id));
		}
		return ids;
	}

	public int getActiveLocationsCount() {
		return count(getReadableDatabase(), "SELECT COUNT(*) FROM locations WHERE active = 1");
	}

	/** Active saved locations of that name; the current location is not saved, so it counts 0. */
	public int getLocationCountName(String name) {
		return count(getReadableDatabase(), "SELECT COUNT(*) FROM locations WHERE active = 1 AND name = ?", name);
	}

	/** Active location names in sort order, the current location first when it is wanted. */
	public List<String> getActiveLocationsNameWithMyLocation() {
		List<String> names = strings("SELECT name FROM locations WHERE active = 1 ORDER BY sort_order");
		if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("get_current_location", true)) {
			names.add(0, Config.CURRENT_LOCATION_NAME);
		}
		return names;
	}

	/** Position among getActiveLocationsNameWithMyLocation, -1 when not active. */
	public int getActiveLocationSortOrder(String name) {
		return getActiveLocationsNameWithMyLocation().indexOf(name);
	}

	public double getLocationLat(String name) {
		return coordinate("SELECT lat FROM locations WHERE name = ?", name);
	}

	public double getLocationLon(String name) {
		return coordinate("SELECT lon FROM locations WHERE name = ?", name);
	}

	/** Read as a double: a REAL read as text keeps only six digits. */
	private double coordinate(String sql, String name) {
		Cursor c = getReadableDatabase().rawQuery(sql, new String[] { name });
		double value = c.moveToFirst() ? c.getDouble(0) : 0;
		c.close();
		return value;
	}

	/** Orders start at 1 for locations and parameters after ICON, so order 0 is never swapped. */
	private void moveUp(String table, String key, String order, String value) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.rawQuery("SELECT b." + key + ", b." + order + ", a." + order + " FROM " + table + " a, " + table + " b WHERE a." + key + " = ? AND b." + order + " < a." + order
				+ " AND b." + order + " > 0 ORDER BY b." + order + " DESC LIMIT 1", new String[] { value });
		if (c.moveToFirst()) {
			db.execSQL("UPDATE " + table + " SET " + order + " = ? WHERE " + key + " = ?", new Object[] { c.getInt(1), value });
			db.execSQL("UPDATE " + table + " SET " + order + " = ? WHERE " + key + " = ?", new Object[] { c.getInt(2), c.getString(0) });
		}
		c.close();
	}

	private List<String> strings(String sql, String... args) {
		List<String> l = new ArrayList<String>();
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		while (c.moveToNext()) {
			l.add(c.getString(0));
		}
		c.close();
		return l;
	}

	private static int count(SQLiteDatabase db, String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
