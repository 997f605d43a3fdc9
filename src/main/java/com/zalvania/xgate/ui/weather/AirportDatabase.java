package com.zalvania.xgate.ui.weather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Airport look-up for adding weather locations. The airports ship in assets/airports.csv (ICAO
 * code, IATA code, name, latitude, longitude), loaded into SQLite when the database is created.
 */
public class AirportDatabase extends SQLiteOpenHelper {

	private Context mContext;

	public AirportDatabase(Context context) {
		super(context, "airports.db", null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE airports (icao TEXT COLLATE NOCASE, iata TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, lat REAL, lon REAL)");
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(mContext.getAssets().open("airports.csv"), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split(",");
				ContentValues values = new ContentValues();
				values.put("icao", f[0]);
				values.put("iata", f[1]);
				values.put("name", f[2]);
				values.put("lat", Double.parseDouble(f[3]));
				values.put("lon", Double.parseDouble(f[4]));
				db.insert("airports", null, values);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** icao, name, lat, lon of the airports whose code is the text or whose name holds it, by name. */
	public Cursor find(String text) {
		return getReadableDatabase().rawQuery("SELECT icao, name, lat, lon FROM airports WHERE icao = ? OR iata = ? OR name LIKE ? ORDER BY name",
				new String[] { text, text, "%" + text + "%" });
	}
}
