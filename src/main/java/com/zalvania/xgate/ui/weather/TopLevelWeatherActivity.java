/*
 * Shows a multi-day weather forecast from a JSON file, one location at a time, and lets the user
 * change the day with buttons and the location with swipes. onCreate wires the buttons, the swipe
 * area and the dot view, and raises setup dialogs from shared preferences. onResume reads the
 * file, turns it into the nested WxWeatherOutput tree through populateWxWeatherOutput, chooses the
 * location and day, and calls fillWeatherScreen to build the two tables. Day taps and swipes then
 * change only selectedButton, mLocationId and mSelectedLocation and call updateWeatherScreen,
 * which rewrites the rows fillWeatherScreen made, so it depends on that row layout.
 * wxWeatherOutput is null until a file parses, and the day buttons, the swipes and the dots check
 * it before reading it.
 */
package com.zalvania.xgate.ui.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All work here runs on the main thread, through lifecycle callbacks, click and touch listeners
 * and onDraw, so the fields below are shared between these handlers without locking.
 */
public class TopLevelWeatherActivity extends XGateActivity {

	/**
	 * Raw ref_time text from the JSON and the same instant parsed in UTC. On a failed parse,
	 * ref_time holds Config.JSON_FILE_PARSING_ERROR instead, which onResume tests. Several readers
	 * reparse the string rather than use ref_time_utc.
	 */
	public class RefTime {
        String ref_time;
        DateTime ref_time_utc;
    }

    /**
     * Forecast step in hours, and for each slot index i (the instant ref_time plus i times
     * interval) the day of year in UTC and in the default zone. Both lists have one entry per
     * slot, up to the largest array length seen while parsing. The day scans turn runs of equal
     * days into day-button ranges.
     */
    public class Interval{
        int interval;
        List<Integer> dayOfYearUTC = new ArrayList<Integer>();
        List<Integer> dayOfYearLocal = new ArrayList<Integer>();
    }
    
    /**
     * One entry of the JSON Update object: the key, plus the first three strings of its array
     * taken as label, description and unit. A malformed entry keeps the fields read before the
     * failure and null for the rest.
     */
    public class ParamDesc {
    	public String parameter;
    	public String label;
    	public String description;
    	public String unit;
    }

    /**
     * Every ParamDesc read from the Update object, in key order. It stays empty when that object
     * is missing.
     */
    public class Update{
    	List<ParamDesc> paramDesc = new ArrayList<ParamDesc>();
    }
    
    /**
     * One forecast series: the JSON key and its numbers, where value i belongs to slot i of
     * Interval. Series with no values are never stored.
     */
    public class ParamForecast {
        public String param;
        public List<Double> forecastValue = new ArrayList<Double>();
    }

    /**
     * paramForecastTimesCount is not this location's own length. It receives the running maximum
     * array length over all locations parsed before it and its own arrays. sortOrder comes from
     * WeatherDatabase and serves as the starting dot index; onResume treats -1 specially for the
     * current location.
     */
    public class Location {
        public String name;
        public int paramForecastTimesCount;
        public List<ParamForecast> paramForecast = new ArrayList<ParamForecast>();
        public int sortOrder;
    }

    public class Locations{
        public List<Location> location = new ArrayList<Location>();
    }

    /**
     * Root of one parsed file. A failed parse is marked only through reftime.ref_time, and update,
     * locations or interval may then be null.
     */
    public class WxWeatherOutput {
        public double version;
    	public RefTime reftime;
        public Update update;
        public Locations locations;
        public Interval interval;
    }

    /**
     * Spoken descriptions for the icon drawables. Lookups use valueOf with the same "weather_NN"
     * string that names the drawable, so a constant's name has to match its drawable's name
     * exactly. The text becomes the ImageView's content description for TalkBack.
     */
    enum WeatherIconEnum {
		weather_01("daytime and partly cloudy"),
		weather_02("mostly cloudy"),
		weather_03("daytime and partly cloudy with a chance of rain"),
		weather_04("mostly cloudy with a chance of rain"),
		weather_05("a chance of thunderstorms"),
		weather_06("a chance of thunderstorms with high winds"),
		weather_07("Mostly cloudy with high winds"),
		weather_08("daytime and partly cloudy with  high winds"),
		weather_09("Mostly cloudy with a chance of frozen precipitation"),
		weather_10("snowy"),
		weather_11("Mostly cloudy with high winds"),
		weather_12("snowing, mostly cloudy with high winds"),
		weather_13("daytime and windy"),
		weather_14("partly cloudy with a chance of snow"),
		weather_15("sunny"),
		weather_16("clear Night"),
		weather_17("clear Night with high winds"),
		weather_18("nighttime partly cloudy with chance of rain"),
		weather_19("nighttime partly cloudy"),
		weather_20("nightitme partly cloudy with high winds"),
		weather_21("nighttime partly cloudy with chance of snow"),
		weather_22("mostly cloudy with high winds and frozen precipitation"),
		weather_23("daytime , partly cloudy, with high winds and a chance of snow"),
		weather_24("daytime, partly cloudy, with high winds and a chance of rain"),
		weather_25("nighttime, partly cloudy, with high winds and a chance of rain"),
		weather_26("daytime, partly cloudy, with high winds and a chance of frozen precipitation"),
		weather_27("nighttime, partly cloudy, with high winds and a chance of frozen precipitation"),
		weather_28("mostly cloudy, A chance of thunderstorms with high winds and hail."),
		weather_29("partly cloudy"),
		weather_30("mostly cloudy"),
		weather_31("Partly cloudy with a chance of rain"),
		weather_32("mostly cloudy with a chance of rain"),
		weather_33("chance of thunderstorms"),
		weather_34("chance of thunderstorms with high winds"),
		weather_35("chance of rain with high winds"),
		weather_36("partly cloudy with high winds"),
		weather_37("Mostly cloudy with a chance of frozen precipitation"),
		weather_38("Mostly cloudy with a chance of snow"),
		weather_39("mostly cloudy with high winds"),
		weather_40("mostly cloudy with high winds and a chance of snow"),
		weather_41("clear sky with high winds"),
		weather_42(""),
		weather_43("clear sky"),
		weather_44(""),
		weather_45(""),
		weather_46(""),
		weather_47(""),
		weather_48(""),
		weather_49(""),
		weather_50("mostly cloudy with high winds and a chance of frozen precipitation"),
		weather_51("partly cloudy with high winds and a chance of snow"),
		weather_52("partly cloudy with a high winds and a chance of rain"),
		weather_53(""),
		weather_54("partly cloudy with high winds and a chance of frozen precipitation"),
		weather_55(""),
		weather_56("A chance of thunderstorms with high winds and hail"),
		weather_57("daytime, partly cloudy with scattered thunderstorms"),
		weather_58("daytime, partly cloudy with high winds and a chance of frozen precipitation"),
		weather_59("daytime, partly cloudy with high winds and a chance of thunderstorms with hail"),
		weather_60("nighttime, partly cloudy with high winds and a chance of thunderstorms"),
		weather_61("nighttime, partly cloudy with high winds and a chance of thunderstorms with hail"),
		weather_62("nighttime, partly cloudy with scattered thunderstorms");

		/**
		 * Holds the description text, whatever the field name says; the constants with empty text
		 * give an empty content description.
		 */
		private String WeatherIcon;

		WeatherIconEnum(String WeatherIcon)
		{
			this.WeatherIcon = WeatherIcon;
		}

		public String getWeatherIcon()
		{
			return WeatherIcon;
		}
	}
    
	/**
	 * Activity reference for the anonymous listeners, where this refers to the listener.
	 */
	private Context mContext;
    /**
     * Inclusive range of slot indices for the selected day, set by the day scans in
     * fillWeatherScreen and updateWeatherScreen. Each scan first resets them to -1 and 0.
     */
    private int maxForecastValueId;
    private int minForecastValueId;
	private ImageButton buttonRefresh;
	private ImageButton buttonSettings;
	/**
	 * Looked up only inside fillWeatherScreen, when it labels the selected day. The day-button
	 * listeners write to it, so they rely on fillWeatherScreen having reached that point first.
	 */
	private TextView textViewMyForecastDate;

    private WeatherDatabase db;
    private AirportDatabase dba;
	private SharedPreferences sharedPreferences;
	
	// Painting object
    private BottomCirclesView bottomCirclesView; 

    /**
     * Parsed forecast read by the tables, the day buttons, the swipes and the dots. onResume sets
     * it, and resets it to null when the file fails to parse or has no locations.
     */
    private WxWeatherOutput wxWeatherOutput;
    private long ref_time_milli;

    /**
     * Index into wxWeatherOutput.locations.location of the location on screen.
     */
    private int mLocationId;
	/**
	 * 1-based index of the highlighted day button. Day number n covers the nth run of equal days
	 * in the Interval lists.
	 */
	private int selectedButton;
	/**
	 * Rank of the selected location among the dots. It starts from that location's sortOrder and
	 * moves by one per swipe.
	 */
	private int mSelectedLocation;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private Button button6;
	private Button button7;
	private Button button8;

	/**
	 * Builds the screen and its listeners before any data exists, then chooses among three dialogs
	 * from the preferences first_run and get_current_location. No forecast is read here; onResume,
	 * which follows onCreate, loads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("Weather");
		setContentView(R.layout.weather_toplevel);
		
		mContext = this;

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		boolean show_disclaimer = sharedPreferences.getBoolean("show_disclaimer", true);
		
		// The disclaimer opens on top of this activity only for the IRIDIUM app type and only
		// while show_disclaimer is true. onCreate carries on without waiting for it.
		if(XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM && show_disclaimer){
			Intent intent = new Intent();
			intent.setClass(this, WeatherDisclaimerActivity.class);
			startActivity(intent);
		}
				
		db = new WeatherDatabase(this);
		dba = new AirportDatabase(this);
			
		// The listeners are set here, before onResume, because the out-of-date dialog raised there
		// can call buttonRefresh.performClick.
		initDayButtons();
		initRefreshButton();
		initSettingsButton();
		initSwypeDetection();
		
		// add the 'selected location' drawing object
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.ml);
		// Added as the last child of the root RelativeLayout, so it is drawn over the views before
		// it. It reads wxWeatherOutput when drawn and paints nothing while that is null.
		bottomCirclesView = new BottomCirclesView(this);
		rl.addView(bottomCirclesView);
		bottomCirclesView.invalidate();

		// with no locations tracked and no current location, treat as first run
		
		int mLocations = db.getActiveLocationsId().size();
		
		// With get_current_location true, which is also its default, the count is forced to 1.
		// first_run is therefore set here only when no active locations exist and the current
		// location is off. Only the OK button of the dialog below sets it back to false.
		if(sharedPreferences.getBoolean("get_current_location", true)) mLocations = 1;
		
		if(mLocations == 0){
			Editor editor = sharedPreferences.edit();
			editor.putBoolean("first_run", true);
			editor.commit();		
		}

		// Read after the write above. An absent key counts as true, so a fresh install takes the
		// first-run path.
		boolean first_run = sharedPreferences.getBoolean("first_run", true);

		if(first_run)
		{
			// OK clears first_run and opens settings. If the dialog is dismissed another way, the
			// flag stays true and the dialog returns on the next create.
			CharSequence csFirstTime = "Weather is not configured. After you configure locations and parameters, go back to the main screen";
		    new AlertDialog.Builder(this)
			.setTitle("Weather is not configured")
			.setMessage(csFirstTime)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Editor editor = sharedPreferences.edit();
					editor.putBoolean("first_run", false);
					editor.commit();
					startActivity(new Intent(mContext, WeatherSettingsActivity.class));
				}
			})
			.show();
		}

		boolean get_current_location = sharedPreferences.getBoolean("get_current_location", true);
		// One tracker is built for the two checks below. canGetLocation and waitingForLocation are
		// read once here, so later changes are not seen until the activity is created again.
		GPSTracker gps = new GPSTracker(this);

		// Asks for location access on first run, or when the current location is wanted but the
		// tracker cannot get one. On first run this dialog and the configuration dialog are both
		// shown.
		if(first_run || (get_current_location && !gps.canGetLocation())){
			CharSequence csAllowCurrentLocation = "Allow application to access your current location?";
			new AlertDialog.Builder(this)
			.setTitle("Allow Current Location")
			.setMessage(csAllowCurrentLocation)
			.setPositiveButton("Allow", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Allow stores get_current_location as true and builds a fresh tracker. If
					// that tracker cannot get a location, its settings alert is shown; the
					// coordinates read otherwise are not stored here.
					Editor editor = sharedPreferences.edit();
					editor.putBoolean("get_current_location", true);
					editor.commit();
					GPSTracker gps = new GPSTracker(TopLevelWeatherActivity.this);
					if (gps.canGetLocation()) {
						gps.getLatitude();
						gps.getLongitude();
					}
					else
						gps.showSettingsAlert();
				}
			})
			.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Turning the current location off also means the refresh button asks for a
					// saved location when none is active.
					Editor editor = sharedPreferences.edit();
					editor.putBoolean("get_current_location", false);
					editor.commit();		
				}
			})
			.show();
		}
		
		
		// Only a notice: no state changes, and its OK button does nothing.
		if(!first_run && 
				get_current_location && 
				gps.canGetLocation() &&
				gps.waitingForLocation)
		{
			CharSequence csLocationNotAvailable = "Location service is turned ON but no location is available yet. Wait a moment before making the weather request";
		    new AlertDialog.Builder(this)
			.setTitle("Current Location not available yet")
			.setMessage(csLocationNotAvailable)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			})
			.show();

		}
	}		
	
	/**
	 * Rereads the forecast file each time the activity comes to the front, so a file that changed
	 * while another activity was in front is shown on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		String mOutputFileName = Config.WEATHER_INBOUND_DIR + "output.JSON";

		// An empty string means no file or a read error. The length test below then skips parsing,
		// and wxWeatherOutput keeps whatever it held before.
		String jsonOutputString = readWeatherOutput(mOutputFileName);

		// The last-update label is set before the data check, so it shows even with no file. A
		// missing preference falls back to a fixed default timestamp.
		boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
		String strLastUpdateTimeUTC = sharedPreferences.getString("last_update_time_utc", "2014-01-01T00:00:00.000Z");
		DateTimeZone dtLocalTimeZone =  DateTimeZone.getDefault();
		DateTimeZone dtUTC =  DateTimeZone.UTC;
		DateTime jdtLastUpdated = new DateTime(strLastUpdateTimeUTC);
		TextView textViewLastUpdatedDate = (TextView) findViewById(R.id.textViewLastUpdatedDate);
		TextView textViewLastUpdatedTime = (TextView) findViewById(R.id.textViewLastUpdatedTime);
		if(use_gmt){
			textViewLastUpdatedDate.setText(jdtLastUpdated.withZone(dtUTC).toString("E dd MMM y"));
			textViewLastUpdatedTime.setText(jdtLastUpdated.withZone(dtUTC).toString("KK:mm:ssa zz"));
		} else {
			textViewLastUpdatedDate.setText(jdtLastUpdated.withZone(dtLocalTimeZone).toString("E dd MMM y"));
			textViewLastUpdatedTime.setText(jdtLastUpdated.withZone(dtLocalTimeZone).toString("KK:mm:ssa zz"));
		}
		
		// Parsing waits until setup is done: while first_run is still true, the file is ignored
		// even if present.
		if(!sharedPreferences.getBoolean("first_run", true) && jsonOutputString.length() > 0){
			wxWeatherOutput = populateWxWeatherOutput(jsonOutputString);
			
			// populateWxWeatherOutput reports failure through this sentinel rather than by
			// throwing. A file without locations fails too. A failed file is not kept, so the
			// day buttons, swipes and dots see no data.
			if(wxWeatherOutput.reftime.ref_time.equals(Config.JSON_FILE_PARSING_ERROR) || wxWeatherOutput.locations.location.isEmpty()){
				wxWeatherOutput = null;
				CharSequence csJasonOutputParsingError = "Error reading the weather data, please try to refresh them.";
				new AlertDialog.Builder(this)
				.setTitle("Parsing error")
				.setMessage(csJasonOutputParsingError)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				})
				.show();
			} else {
				// compare stored version with value obtained with last request.
				float storedVersionHash = sharedPreferences.getFloat("version", 0.0F);

				if(storedVersionHash < (float) wxWeatherOutput.version)
				{
					Editor editor = sharedPreferences.edit();
					editor.putFloat("version", (float) wxWeatherOutput.version);
					Log.v("@@@", "Updated version number to " + (float) wxWeatherOutput.version);
					editor.putInt("update", 1);
					Log.v("@@@", "Update flag set to 1");
					editor.commit();
				} else {
					Editor editor = sharedPreferences.edit();
					editor.putInt("update", 0);
					Log.v("@@@", "Update flag set to 0");
					editor.commit();
				}

				// Picks the location to show: the first parsed location by default, replaced by
				// the one whose name equals the saved selected_location_name. mSelectedLocation
				// takes that location's sortOrder.
				String mSelectedLocationName = sharedPreferences.getString("selected_location_name", "");
				Log.v("@@@", "onResume mSelectedLocationName " + mSelectedLocationName);

				mLocationId = 0;
				mSelectedLocation = wxWeatherOutput.locations.location.get(0).sortOrder;
				for (int i = 0; i < wxWeatherOutput.locations.location.size(); i++) {
					if(wxWeatherOutput.locations.location.get(i).name.equals(mSelectedLocationName)){
						mLocationId = i;
						Log.v("@@@", "onResume mLocationId " + mLocationId);
						mSelectedLocation = wxWeatherOutput.locations.location.get(i).sortOrder;
						Log.v("@@@", "onResume mSelectedLocation " + mSelectedLocation);
					}
				}
				
				// current location disabled ?
				if( mSelectedLocation == -1 && 
						mSelectedLocationName.equals(Config.CURRENT_LOCATION_NAME) && 
						wxWeatherOutput.locations.location.size() > 0){
					mLocationId = 1;
					if(wxWeatherOutput.locations.location.size() == 1) mLocationId = 0;
					mSelectedLocation = wxWeatherOutput.locations.location.get(mLocationId).sortOrder;
					Log.v("@@@", "onResume My Location disabled set myLocationId to " + mLocationId + " and mSelectedLocation to " + mSelectedLocation);
				}

				// The age is measured from the saved last_update_time_utc, not from the file's
				// ref_time, with both ends in UTC.
				DateTime mNowUTC = (new DateTime()).withZone(DateTimeZone.UTC);
				Log.v("@@@", "Now: " + mNowUTC.toString());
				
				String mLastUpdateTimeUTCStr = sharedPreferences.getString("last_update_time_utc", "2014-01-01T00:00:00.000Z");
				DateTime mLastUpdateTimeUTC = new DateTime(mLastUpdateTimeUTCStr).withZone(DateTimeZone.UTC);
				Log.v("@@@", "mLastUpdateTimeUTC: " + mLastUpdateTimeUTC.toString());
			
				Hours mAgeHours = Hours.hoursBetween(mLastUpdateTimeUTC, mNowUTC);
				Days mAgeDays = Days.daysBetween(mLastUpdateTimeUTC, mNowUTC);

				Log.v("@@@", "mAgeHours: " + mAgeHours.getHours() + " hours");
				Log.v("@@@", "mAgeDays: " + mAgeDays.getDays() + " days");

				DateTime ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, DateTimeZone.UTC);
				Log.v("@@@", "ref_time_utc: " + ref_time_utc.toString());

				int mForecastTimesCount = wxWeatherOutput.locations.location.get(0).paramForecastTimesCount;
				Log.v("@@@", "mForecastTimesCount: " + mForecastTimesCount);
				int mForecastInterval = wxWeatherOutput.interval.interval;
				Log.v("@@@", "mForecastInterval: " + mForecastInterval);
				
				// End of the forecast, using location 0's slot count. Example: ref_time 00:00 UTC,
				// interval 3 and 16 slots end 48 hours later.
				DateTime mLastForecastTime  = ref_time_utc.plusHours(mForecastInterval * mForecastTimesCount);
				Log.v("@@@", "mLastForecastTime: " + mLastForecastTime.toString());

				// The default day is button 1. While the forecast still runs past now, the day is
				// how many UTC calendar days have passed since the last update: 0 to 6 days give
				// buttons 1 to 7, and anything else leaves 1. Example: updated 22:00 UTC yesterday
				// and now 08:00 UTC: i = 1 matches, so button 2.
				selectedButton = 1;
				if(mLastForecastTime.isAfter(mNowUTC)){
					// selected button = day
					for (int i = 0; i < 7; i++) {
						if( mNowUTC.toDateMidnight().isEqual(mLastUpdateTimeUTC.plusDays(i).toDateMidnight())){
							selectedButton = i + 1;
							Log.v("@@@", "selectedButton: " + selectedButton);
							break;
						}
					}
					// A forecast still valid but fetched over 24 hours ago gets the question
					// wording. One that has already ended passes 0 and gets the plain wording.
					if(mAgeHours.getHours() > 24){
						WeatherOutOfDate(mAgeHours.getHours());
					}
				} else {
					WeatherOutOfDate(0);
				}

				// setDayButtonsBackroundColor repaints every day button, so the highlight put on
				// button1 just before stays only when selectedButton is 1.
				button1 = (Button) findViewById(R.id.button1);
				button1.setBackgroundResource(android.R.color.holo_blue_bright);
				setDayButtonsBackroundColor(selectedButton);

				// paint weather data on screen
				fillWeatherScreen();
				bottomCirclesView.invalidate();
			}
		}
	}

	/**
	 * A positive mHours selects the question wording, and 0 the imperative one. Refresh calls
	 * performClick on buttonRefresh, so it goes through the same location check as a tap.
	 */
	private void WeatherOutOfDate(int mHours) {
		Log.v("@@@", "Weather out of date ");

		CharSequence csDialog = "Your weather is out of date. Please Refresh";
		if(mHours > 0 )
			csDialog = "Your weather is out of date. Would you like to Refresh?";

		new AlertDialog.Builder(this)
		.setTitle("Weather out of date")
		.setMessage(csDialog)
		.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Log.v("@@@", "Refresh ");
				buttonRefresh.performClick();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// do nothing
			}
		})
		.show();
	}

	/**
	 * Joins the lines as UTF-8 text with no separator, which JSON tolerates because a line break
	 * can only fall between tokens. On IOException the trace is printed and whatever was read so
	 * far is returned, so a missing file gives an empty string.
	 */
	private String readWeatherOutput(String outputFileName) {
		StringBuilder builder = new StringBuilder();
		Environment.getExternalStorageDirectory().getAbsolutePath();
		try {
			InputStream fstream = new FileInputStream(outputFileName);
			BufferedReader in = new BufferedReader(new InputStreamReader(fstream, "UTF-8"));

            String line;
            while((line = in.readLine()) != null) {
                builder.append(line);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

		return builder.toString();
	}

	/**
	 * Builds the tree in three stages. A failure in the first (bad JSON, or a missing or
	 * unparsable ref_time) returns at once with only reftime set to the sentinel. A failure in the
	 * Update stage is logged and skipped. A failure in the locations-and-interval stage sets the
	 * sentinel and returns, possibly with locations already filled but interval null.
	 */
	private WxWeatherOutput populateWxWeatherOutput(String jsonOutputString) {
		JSONObject jsonOutput;
		DateTime ref_time_utc;
		Update update;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		WxWeatherOutput wxWeatherOutput = new WxWeatherOutput();

		try {
			jsonOutput = new JSONObject(jsonOutputString);

			//get version and store into object
			try {
				// Falls back to the stored preference when version is absent or not a number. A
				// file without one therefore never raises the update flag in onResume.
				double version = sharedPreferences.getFloat("version", 0.0F);
				version = Double.parseDouble(jsonOutput.getString("version"));
				Log.d("@@@","version: " + version );
				wxWeatherOutput.version = version;
			} catch (Exception e) {
				Log.e("@@@", "no version hash key in json output file");
				wxWeatherOutput.version = sharedPreferences.getFloat("version", 0.0F);
			}
			
			RefTime reftime = new RefTime();

			reftime.ref_time = jsonOutput.getString("ref_time");

			DateTimeZone dtzUTC = DateTimeZone.UTC;

			// Parsed as ISO text in UTC. A bad format throws, lands in the catch below and marks
			// the whole file failed.
			ref_time_utc = new DateTime(reftime.ref_time, dtzUTC);
			reftime.ref_time_utc = ref_time_utc;

			wxWeatherOutput.reftime = reftime;
			
			Log.d("@@@","ref_time_utc: " + ref_time_utc.toString("MM/dd/yyyy HH:mm ZZ"));

			update = new Update();
		} catch (Exception e) {
			Log.d("@@@", "Unable to parse the JSON output file");
			// reftime is still null when the failure came before it was assigned, for example from
			// the JSONObject constructor or a missing ref_time.
			if (wxWeatherOutput.reftime == null) wxWeatherOutput.reftime = new RefTime();
			wxWeatherOutput.reftime.ref_time = Config.JSON_FILE_PARSING_ERROR;
			return wxWeatherOutput;
		}

		try {
			// Each key of Update names a parameter whose array holds label, description and unit
			// at positions 0 to 2. A bad entry is still added with the fields it got, and the full
			// list then goes to WxParameters.insertNewParametersIntoDatabase. Without an Update
			// key, nothing is inserted and update stays empty.
			JSONObject jsonupdate = jsonOutput.getJSONObject("Update");
			JSONArray updateParameters = jsonupdate.names();
			
			for (int i = 0; i < updateParameters.length(); i++) {
				ParamDesc paramDesc = new ParamDesc();
				try {
					paramDesc.parameter = updateParameters.getString(i);

					JSONArray arrayParamDesc = jsonupdate.getJSONArray(paramDesc.parameter);

					paramDesc.label = arrayParamDesc.getString(0);
					paramDesc.description = arrayParamDesc.getString(1);
					paramDesc.unit = arrayParamDesc.getString(2);
				} catch (JSONException e) {
					Log.e("@@@", e.toString());
				}
				update.paramDesc.add(paramDesc);
			}
			Log.d("@@@", "update parameterCount: " + update.paramDesc.size() );
			WxParameters.insertNewParametersIntoDatabase(update);

		} catch (Exception e) {
			Log.e("@@@", "no update hash key in json output file");
		}

		try {
			wxWeatherOutput.update = update;
			Locations locations = new Locations();
			// Every top-level key other than the four reserved ones below is taken as a location
			// name, in the order names() returns them. That order fixes the location indices and
			// the default choice of index 0.
			JSONArray jsonarray = jsonOutput.names();
			
			for( int i = 0;  i < jsonarray.length(); i++)
			{
				String mLocationName = jsonarray.getString(i);
				if(!mLocationName.equals("Update") && 
						!mLocationName.equals("version") && 
						!mLocationName.equals("interval") && 
						!mLocationName.equals("ref_time"))
				{
					Location location = new Location();
					location.name = mLocationName;
					location.sortOrder = db.getActiveLocationSortOrder(location.name );
					locations.location.add(location);
					Log.d("@@@","Added location " + location.name + " with locationId of " + (locations.location.size() - 1) + " and sorting order of " + location.sortOrder);
				}
			}
			
			Log.d("@@@","Locations Count: " + locations.location.size() );
			
			// for locations in list
			int paramForecastTimesCount = 0;
			for (int i = 0; i < locations.location.size(); i++) {
				Location location = locations.location.get(i);
				JSONObject locationRoot = jsonOutput.getJSONObject(location.name);
				JSONArray paramArray = locationRoot.names();
				
				for (int j = 0; j < paramArray.length(); j++) {
					ParamForecast paramForecast = new ParamForecast();
					// A value that is not an array, or an element that is not a number, throws
					// JSONException. Values read before the bad element are kept, and the running
					// maximum was already raised to the full array length.
					try{
						paramForecast.param = paramArray.getString(j);
						JSONArray forecastArray = locationRoot.getJSONArray(paramForecast.param);
						if(forecastArray.length() > paramForecastTimesCount) paramForecastTimesCount = forecastArray.length();
						
						for (int k = 0 ; k < forecastArray.length(); k++) {
							paramForecast.forecastValue.add(forecastArray.getDouble(k));
						}
					} catch (JSONException e) {
						// no forecast for this parameter
					}
					// Series with no values are dropped, so paramForecast positions need not match
					// JSON key positions, and readers match series by name.
					if(paramForecast.forecastValue.size() > 0){
						location.paramForecast.add(paramForecast);
						location.paramForecastTimesCount = paramForecastTimesCount;
					} else {
						Log.d("@@@","Parameter " + paramArray.getString(j) + " has no data");						
					}
				}
			}
			wxWeatherOutput.locations = locations;

			Interval interval = new Interval();
			// A missing or non-integer interval throws and marks the file failed, even though
			// locations were already assigned.
			interval.interval = jsonOutput.getInt("interval");
			Log.d("@@@","interval: " + interval.interval );
			
			DateTimeZone dtLocalTimeZone = DateTimeZone.getDefault();
			Log.d("@@@","localZone: " + dtLocalTimeZone.toString() );

			// Example: ref_time 22:00 UTC on day 100, interval 3, zone UTC+2. Slot 0 is day 100 in
			// UTC but day 101 locally, and slot 1 (01:00 UTC) is day 101 in both. At year end the
			// day of year restarts at 1, which the scans still see as a change of day.
			for (int i = 0; i < paramForecastTimesCount; i++) {
				interval.dayOfYearLocal.add(ref_time_utc.withZone(dtLocalTimeZone).plusHours(i * interval.interval).getDayOfYear());
				interval.dayOfYearUTC.add(ref_time_utc.plusHours(i * interval.interval).getDayOfYear());
			}
			
			wxWeatherOutput.interval = interval;

		} catch (Exception e) {
			Log.d("@@@", "Unable to parse the JSON output file");
			wxWeatherOutput.reftime.ref_time = Config.JSON_FILE_PARSING_ERROR;
			return wxWeatherOutput;
		}

		return wxWeatherOutput;
	}
	
	/**
	 * Rebuilds the screen from scratch for mLocationId and selectedButton: header, day buttons,
	 * then the two tables. The tables' rows must line up one to one: tl holds the hours and
	 * values, and fc holds the fixed label column. Any exception inside the try shows a Data error
	 * dialog and leaves the tables as far as they were built.
	 */
	private void fillWeatherScreen() {
		// Deleting the file makes the next onResume read an empty string and skip parsing.
		if(wxWeatherOutput.locations == null)
		{
			String mOutputFileName = Config.WEATHER_INBOUND_DIR + "output.JSON";
			File file = new File(mOutputFileName);
			file.delete();
			CharSequence csCorruptFile = "Weather file is probably corrupt.\nPlease get a new one.";
			new AlertDialog.Builder(this)
			.setTitle("Weather file corrupt")
			.setMessage(csCorruptFile)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			})
			.show();
		}

		try{
			TextView textViewMyLocation = (TextView) findViewById(R.id.textViewMyLocation);
			TextView textViewMyLocationCoordinates = (TextView) findViewById(R.id.textViewMyLocationCoordinates);
			textViewMyLocation.setText(wxWeatherOutput.locations.location.get(mLocationId).name);
			double mLat = db.getLocationLat(wxWeatherOutput.locations.location.get(mLocationId).name);
			double mLon = db.getLocationLon(wxWeatherOutput.locations.location.get(mLocationId).name);
			// The current location's coordinates come from preferences, defaulting to 0, instead
			// of from the database.
			if(wxWeatherOutput.locations.location.get(mLocationId).name.equals(Config.CURRENT_LOCATION_NAME)) {
				mLat = sharedPreferences.getFloat("current_location_lat", 0.0F);
				mLon = sharedPreferences.getFloat("current_location_lon", 0.0F);
			}
			String mUnitCoordinates = PreferenceManager.getDefaultSharedPreferences(mContext).getString("unit_coordinates", "degrees decimal minutes");
			String strLat = "";
			String strLon = "";
			// An unknown unit_coordinates value matches no branch and leaves both strings empty,
			// so the text is only the separator.
			if(mUnitCoordinates.equals("degrees decimal minutes")){
				strLat = GeoMath.convertLatitudeDectoDegMin(mLat);
				strLon = GeoMath.convertLongitudeDectoDegMin(mLon);
			} else if(mUnitCoordinates.equals("degrees minutes seconds")){
				strLat = GeoMath.convertLatitudeDectoDegMinSec(mLat);
				strLon = GeoMath.convertLongitudeDectoDegMinSec(mLon);
			} else if(mUnitCoordinates.equals("decimal degrees")){
				strLat = GeoMath.convertLatitudeDectoDec(mLat);
				strLon = GeoMath.convertLongitudeDectoDec(mLon);
			}
			// toString drops any markup from fromHtml here. updateMyLocation passes the styled
			// result instead.
			textViewMyLocationCoordinates.setText(Html.fromHtml(strLat + " , " + strLon).toString());

			boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
			DateTimeZone dtLocalTimeZone = DateTimeZone.getDefault();
			DateTimeZone dtzUTC = DateTimeZone.UTC;

			int forecast_days = 1;

			// Counts the calendar days touched by the forecast's slots, in the display zone. Example:
			// ref_time 21:00 UTC, interval 3 and 16 slots put the last slot at 18:00 UTC two days
			// later. That is 2 days between midnights, plus 1, so 3 buttons.
			if(use_gmt){
				// number of calendar days covered by the forecast
				forecast_days = Days.daysBetween(wxWeatherOutput.reftime.ref_time_utc.toLocalDate().toDateTimeAtStartOfDay(dtzUTC),
						(wxWeatherOutput.reftime.ref_time_utc.plusHours(wxWeatherOutput.interval.interval * (wxWeatherOutput.locations.location.get(mLocationId).paramForecastTimesCount - 1))).toLocalDate().toDateTimeAtStartOfDay(dtzUTC)).getDays() + 1;
			} else {
				// Same count in the default zone. Slots that cross local midnight differently from
				// UTC midnight can change the number of buttons.
				forecast_days = Days.daysBetween(wxWeatherOutput.reftime.ref_time_utc.withZone(dtLocalTimeZone).toLocalDate().toDateTimeAtStartOfDay(dtLocalTimeZone),
						(wxWeatherOutput.reftime.ref_time_utc.withZone(dtLocalTimeZone).plusHours(wxWeatherOutput.interval.interval * (wxWeatherOutput.locations.location.get(mLocationId).paramForecastTimesCount - 1))).toLocalDate().toDateTimeAtStartOfDay(dtLocalTimeZone)).getDays() + 1;
			}

			LinearLayout linearLayoutButtonsDay = (LinearLayout)findViewById(R.id.linearLayoutButtonsDay);

			// Shows the first forecast_days buttons and hides the rest. When forecast_days exceeds
			// the button count, all buttons are shown and the second loop does nothing.
			for (int i = 0; i < Math.min(forecast_days, linearLayoutButtonsDay.getChildCount()); i++) {
				View child = linearLayoutButtonsDay.getChildAt(i);
				child.setVisibility(LinearLayout.VISIBLE);
			}

			for (int i = forecast_days; i < linearLayoutButtonsDay.getChildCount(); i++) {
				View child = linearLayoutButtonsDay.getChildAt(i);
				child.setVisibility(LinearLayout.GONE);
			}
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			} else {
			}
			// Reparsed from the string; it is the same instant as reftime.ref_time_utc.
			DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, dtzUTC);

			if(use_gmt){
				// Button i is labelled with the weekday of ref_time plus i days, with a spoken
				// form for TalkBack. The selected button also sets the date line.
				for (int i = 0; i < forecast_days; i++) {
					String mStrDay = jdt_ref_time_utc.plusDays(i).dayOfWeek().getAsShortText();
					String mStrDayTalkBack = jdt_ref_time_utc.plusDays(i).dayOfWeek().getAsText() + " forecast";

					Button nextButton = (Button)linearLayoutButtonsDay.getChildAt(i);
					nextButton.setText(mStrDay);
					nextButton.setContentDescription(mStrDayTalkBack);
					if(i==(selectedButton-1)){
						//set date
						textViewMyForecastDate = (TextView)findViewById(R.id.TextViewMyForecastDate);
						textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(i).toString("E dd MMM y"));
					}
				}
			} else {
				for (int i = 0; i < forecast_days; i++) {
					String mStrDay = jdt_ref_time_utc.withZone(dtLocalTimeZone).plusDays(i).dayOfWeek().getAsShortText();
					String mStrDayTalkBack = jdt_ref_time_utc.withZone(dtLocalTimeZone).plusDays(i).dayOfWeek().getAsText() + " forecast";

					Button nextButton = (Button)linearLayoutButtonsDay.getChildAt(i);
					nextButton.setText(mStrDay);
					nextButton.setContentDescription(mStrDayTalkBack);
					if(i==(selectedButton-1)){
						//set date
						textViewMyForecastDate = (TextView)findViewById(R.id.TextViewMyForecastDate);
						textViewMyForecastDate.setText(jdt_ref_time_utc.withZone(dtLocalTimeZone).plusDays(i).toString("E dd MMM y"));
					}
				}
			}

			// Both tables are emptied and rebuilt, so any rows updateWeatherScreen adjusted
			// earlier are replaced.
			TableLayout tl = (TableLayout) findViewById(R.id.tableLayoutWeather);
			TableLayout fc = (TableLayout) findViewById(R.id.fixed_column);
			tl.setBackgroundResource(android.R.color.transparent);
			fc.setBackgroundResource(android.R.color.transparent);

			tl.removeAllViews();
			fc.removeAllViews();

			// Scans the per-slot days: each change of day starts the next day number, and the
			// slots of day number selectedButton give the range. Example: days
			// [101,101,102,102,102] with selectedButton 2 give slots 2 to 4. dd starts at 0, which
			// no day of year equals, so slot 0 always opens day 1. If selectedButton is past the
			// last day, the range stays -1 to 0.
			minForecastValueId = -1;
			maxForecastValueId = 0;
			if(use_gmt){
				int dd = 0 ;
				int dayId = 0;
				for (int i = 0; i < wxWeatherOutput.interval.dayOfYearUTC.size(); i++) {
					if(wxWeatherOutput.interval.dayOfYearUTC.get(i) != dd){
						dayId++;
						dd = wxWeatherOutput.interval.dayOfYearUTC.get(i);
						if(dayId == selectedButton){
							minForecastValueId = i;
							maxForecastValueId = i;
						}
					} else {
						if(dayId == selectedButton) maxForecastValueId = i;
					}
				}
			} else {
				int dd = 0 ;
				int dayId = 0;
				for (int i = 0; i < wxWeatherOutput.interval.dayOfYearLocal.size(); i++) {
					if(wxWeatherOutput.interval.dayOfYearLocal.get(i) != dd){
						dayId++;
						dd = wxWeatherOutput.interval.dayOfYearLocal.get(i);
						if(dayId == selectedButton){
							minForecastValueId = i;
							maxForecastValueId = i;
						}
					} else {
						if(dayId == selectedButton) maxForecastValueId = i;
					}
				}
			}

			// for parameters in list
			List<String> parameterCodes = db.getWx_settingsParameterCodes();

			int wx_settingsParamCount = parameterCodes.size();

			for(int p = 0; p < wx_settingsParamCount; p++){
				String mWx_settingsParam = parameterCodes.get(p);
				int mParamIndex = -1;
				int paramCount = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.size();
				for (int j = 0; j < paramCount; j++) {
					String mParamCode = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(j).param;
					if(mWx_settingsParam.equalsIgnoreCase(mParamCode)){
						mParamIndex = j;
						break;
					}
				}
				if(mParamIndex != -1){
					String mParamCode = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).param;
					String mParamDesc = db.getWx_settingsLabel(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).param);
					String mParamUnits = db.getWx_settingsUnits(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).param);

					List<Double> wxForecastValue = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).forecastValue;

					// This test always passes for parsed data, since empty series are dropped
					// during parsing.
					if(wxForecastValue.size() != 0){ 
						/** special case for weather icons **/
						if (mParamCode.equals(Config.ICON_PARAMETER)) {
							ImageView iv;
			
							TableRow row = new TableRow(this);
							TextView tv = new TextView(this);
							tv.setText("");
							tv.setGravity(Gravity.CENTER);
							row.addView(tv);
							fc.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
			
							row = new TableRow(this);
							//param description
							iv = new ImageView(this);
							iv.setImageResource(R.drawable.weather_empty);
							iv.setPadding(10, 0, 10, 0);
							row.addView(iv);
							fc.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
			
			
							row = new TableRow(this);
							row.setBackgroundColor(Color.LTGRAY);
							// get hour of forecast
							for (int j = minForecastValueId; j <= maxForecastValueId; j++) {
								String strHour = "";
								if(use_gmt){
									strHour = jdt_ref_time_utc.plusHours(wxWeatherOutput.interval.interval * j).toString("ha");
								} else {
									strHour = jdt_ref_time_utc.withZone(dtLocalTimeZone).plusHours(wxWeatherOutput.interval.interval * j).toString("ha");
								}
								tv = new TextView(this);
								tv.setText(strHour);
								tv.setGravity(Gravity.CENTER);
								row.addView(tv);
							}
							tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
			
			
							row = new TableRow(this);
							// get forecast
							for (int j = minForecastValueId; j <= maxForecastValueId; j++) {
								// A slot past the end of this location's icons takes code 0.
								int paramValue = j < wxForecastValue.size() ? wxForecastValue.get(j).intValue() : 0;
								iv = new ImageView(this);
								// Icon code to drawable name is zero-padded: 5 becomes
								// "weather_05". getIdentifier returns 0 when no such drawable
								// exists (as for code 0), and the empty image is used instead.
								String mWeatherIcon = "weather_" + String.format("%02d", paramValue);
								int resID = getResources().getIdentifier(mWeatherIcon, "drawable", this.getPackageName());
								if (resID != 0) {
									iv.setImageResource(resID);
									iv.setContentDescription(WeatherIconEnum.valueOf(mWeatherIcon).getWeatherIcon());
								} else {
									iv.setImageResource(R.drawable.weather_empty);
									iv.setContentDescription("unknown weather icon");
								}
								iv.setPadding(10, 0, 10, 0);
								row.addView(iv);
							}
							tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

						} else {
							// not ICON_PARAMETER
							TableRow row0 = new TableRow(this);
							TextView tv0 = new TextView(this);
							TableRow row1 = new TableRow(this);
							TextView tv1 = new TextView(this);

							tv0.setText("");
							// Same 20sp size as the label row beside it in fc.
							tv0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
							tv0.setGravity(Gravity.LEFT);
							row0.addView(tv0);
							tl.addView(row0, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

							// hours
							row1 = new TableRow(this);
							row1.setBackgroundColor(Color.LTGRAY);
							// get hour of forecast
							for (int j = minForecastValueId; j <= maxForecastValueId; j++) {
								String strHour = "";
								if(use_gmt){
									strHour = jdt_ref_time_utc.plusHours(wxWeatherOutput.interval.interval * j).toString("ha");
								} else {
									strHour = jdt_ref_time_utc.withZone(dtLocalTimeZone).plusHours(wxWeatherOutput.interval.interval * j).toString("ha");
								}
								tv1 = new TextView(this);
								tv1.setText(strHour);
								tv1.setGravity(Gravity.CENTER);
								row1.addView(tv1);
							}
							tl.addView(row1, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

							// data
							row1 = new TableRow(this);
							row1.setBackgroundColor(Color.LTGRAY);
							// get forecast
							for (int j = minForecastValueId; j <= maxForecastValueId; j++) {
								String strValue = "";
								// As in updateWeatherScreen, cells past this location's array
								// show "No data".
								if(j<wxForecastValue.size()){
									Double paramValue = wxForecastValue.get(j);
									// Units.convert formats the value with the units stored in
									// settings for this parameter.
									strValue = Units.convert(mParamUnits, paramValue);
								} else {
									strValue = "No data";
								}

								tv1 = new TextView(this);
								tv1.setText(strValue);
								tv1.setPadding(10, 0, 10, 0);
								tv1.setGravity(Gravity.CENTER);
								row1.addView(tv1);
							}
							tl.addView(row1, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

							// desc
							row1 = new TableRow(this);
							tv1 = new TextView(this);
							tv1.setText(mParamDesc);
							tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
							tv1.setGravity(Gravity.LEFT);
							row1.addView(tv1);
							fc.addView(row1, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));


							// hour
							row1 = new TableRow(this);
							tv1 = new TextView(this);
							tv1.setText("");
							tv1.setGravity(Gravity.CENTER);
							row1.addView(tv1);
							fc.addView(row1, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

							// hour
							row1 = new TableRow(this);
							tv1 = new TextView(this);
							tv1.setText("");
							tv1.setGravity(Gravity.CENTER);
							row1.addView(tv1);
							fc.addView(row1, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
						}
					}
				}
			}
			// A stored value of "No data" splits those words over the date and time labels.
			// Otherwise the timestamp is shown in UTC or in the default zone.
			String mLastUpdateTimeUTC = sharedPreferences.getString("last_update_time_utc", "2014-01-01T00:00:00.000Z");

			TextView textViewLastUpdatedDate = (TextView) findViewById(R.id.textViewLastUpdatedDate);
			TextView textViewLastUpdatedTime = (TextView) findViewById(R.id.textViewLastUpdatedTime);
			
			if(mLastUpdateTimeUTC.equals("No data")){
				textViewLastUpdatedDate.setGravity(Gravity.CENTER_HORIZONTAL);
				textViewLastUpdatedTime.setGravity(Gravity.CENTER_HORIZONTAL);
				textViewLastUpdatedDate.setText(" No ");
				textViewLastUpdatedTime.setText("data");
			} else {
				DateTime jdt_mLastUpdateTimeUTC = new DateTime(mLastUpdateTimeUTC);
				if(use_gmt){
					textViewLastUpdatedDate.setText(jdt_mLastUpdateTimeUTC.withZone(dtzUTC).toString("E dd MMM y"));
					textViewLastUpdatedTime.setText(jdt_mLastUpdateTimeUTC.withZone(dtzUTC).toString("KK:mm:ssa z"));
				} else {
					textViewLastUpdatedDate.setText(jdt_mLastUpdateTimeUTC.withZone(dtLocalTimeZone).toString("E dd MMM y"));
					textViewLastUpdatedTime.setText(jdt_mLastUpdateTimeUTC.withZone(dtLocalTimeZone).toString("KK:mm:ssa z"));
				}
			}
		} catch (Exception e) {
			// Any failure above, including a bad index or cast, ends here. Rows already added stay
			// on screen.
			e.printStackTrace();
			
			CharSequence csJasonOutputParsingError = "Error reading the weather data, please try to refresh them.";
			new AlertDialog.Builder(this)
			.setTitle("Data error")
			.setMessage(csJasonOutputParsingError)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			})
			.show();
		}
	}

	/**
	 * Updates the tables in place for a new day or location, without clearing them. It walks the
	 * settings parameters as fillWeatherScreen did and uses mParamRow to find each parameter's
	 * rows. This assumes the current location has the same parameters present as when the tables
	 * were built. Cells are reused, added or trimmed to the new slot count, and exceptions are
	 * only printed.
	 */
	private void updateWeatherScreen() {
		try{
			TableLayout tl = (TableLayout) findViewById(R.id.tableLayoutWeather);
			TableLayout fc = (TableLayout) findViewById(R.id.fixed_column);
			tl.setBackgroundResource(android.R.color.transparent);
			fc.setBackgroundResource(android.R.color.transparent);

			DateTimeZone dtLocalTimeZone = DateTimeZone.getDefault();
			DateTimeZone dtzUTC = DateTimeZone.UTC;

			DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, dtzUTC);

			// Same day scan as in fillWeatherScreen. The range is recomputed because
			// selectedButton or use_gmt may have changed since.
			minForecastValueId = -1;
			maxForecastValueId = 0;
			boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
			if(use_gmt){
				int dd = 0 ;
				int dayId = 0;
				for (int i = 0; i < wxWeatherOutput.interval.dayOfYearUTC.size(); i++) {
					if(wxWeatherOutput.interval.dayOfYearUTC.get(i) != dd){
						dayId++;
						dd = wxWeatherOutput.interval.dayOfYearUTC.get(i);
						if(dayId == selectedButton){
							minForecastValueId = i;
							maxForecastValueId = i;
						}
					} else {
						if(dayId == selectedButton) maxForecastValueId = i;
					}
				}
			} else {
				int dd = 0 ;
				int dayId = 0;
				for (int i = 0; i < wxWeatherOutput.interval.dayOfYearLocal.size(); i++) {
					if(wxWeatherOutput.interval.dayOfYearLocal.get(i) != dd){
						dayId++;
						dd = wxWeatherOutput.interval.dayOfYearLocal.get(i);
						if(dayId == selectedButton){
							minForecastValueId = i;
							maxForecastValueId = i;
						}
					} else {
						if(dayId == selectedButton) maxForecastValueId = i;
					}
				}
			}

			// for parameters in list
			int mParamIndex = -1;
			// First row, in tl and fc alike, of the next settings parameter found in this
			// location's data: fillWeatherScreen gives the icon parameter 2 rows and every other
			// parameter 3, in settings order.
			int mParamRow = 0;
			List<String> parameterCodes = db.getWx_settingsParameterCodes();

			int wx_settingsParamCount = parameterCodes.size();

			for(int p = 0; p < wx_settingsParamCount; p++){
				String mWx_settingsParam = parameterCodes.get(p);
				mParamIndex = -1;
				int paramCount = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.size();
				for (int j = 0; j < paramCount; j++) {
					String mParamCode = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(j).param;
					if(mWx_settingsParam.equalsIgnoreCase(mParamCode)){
						mParamIndex = j;
						break;
					}
				}
				if(mParamIndex != -1){
					String mParamCode = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).param;
					String mParamDesc = db.getWx_settingsLabel(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).param);
					String mParamUnits = db.getWx_settingsUnits(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).param);

					TextView tv1;
					List<Double> wxForecastValue = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).forecastValue;
					
					if(wxForecastValue.size() != 0){ 
						/** special case for weather icons **/
						if (mParamCode.equals(Config.ICON_PARAMETER)) {
							ImageView iv;

							// The icon parameter owns tl rows mParamRow (hours) and mParamRow + 1 (icons).
							TableRow row = (TableRow) tl.getChildAt(mParamRow);
								
							// hours
							tv1 = (TextView) row.getChildAt(0);
							// get hour of forecast
							int j = minForecastValueId;
							int k = 0;
							for (j = minForecastValueId; j <= maxForecastValueId; j++) {
								String strHour = "";
								if(use_gmt){
									strHour = jdt_ref_time_utc.plusHours(wxWeatherOutput.interval.interval * j).toString("ha");
								} else {
									strHour = jdt_ref_time_utc.withZone(dtLocalTimeZone).plusHours(wxWeatherOutput.interval.interval * j).toString("ha");
								}
								// Reuses cell k when it exists and appends a new centred cell
								// otherwise, so a day with more slots grows the row.
								tv1 = (TextView) row.getChildAt(k);

								if(tv1 != null){
									tv1.setText(strHour);
								} else {
									// child not found
									tv1 = new TextView(this);
									tv1.setText(strHour);
									tv1.setGravity(Gravity.CENTER);
									row.addView(tv1);
								}
								k++;
							}
							// if more child than data, remove children.
							int mChildCount = row.getChildCount();
							for (int l = mChildCount - 1; l > k - 1; l--) {
								row.removeViewAt(l);
							}
							
							row = (TableRow) tl.getChildAt(mParamRow + 1);
								
							// get forecast
							k = 0;
							for (j = minForecastValueId; j <= maxForecastValueId; j++) {
								int paramValue = j < wxForecastValue.size() ? wxForecastValue.get(j).intValue() : 0;

								// The cast relies on mParamRow + 1 pointing at the icon row, whose
								// cells are all ImageViews.
								iv = (ImageView) row.getChildAt(k);
								if(iv != null){
									String mWeatherIcon =  "weather_" + String.format("%02d", paramValue);
									int resID = getResources().getIdentifier(mWeatherIcon, "drawable", this.getPackageName());
									// A code with no drawable shows the empty image, as in
									// fillWeatherScreen.
									iv.setImageResource(resID != 0 ? resID : R.drawable.weather_empty);
									iv.setContentDescription(resID != 0 ? WeatherIconEnum.valueOf(mWeatherIcon).getWeatherIcon() : "unknown weather icon");
								} else {
									// child not found
									iv = new ImageView(this);
									String mWeatherIcon =  "weather_" + String.format("%02d", paramValue);
									int resID = getResources().getIdentifier(mWeatherIcon, "drawable", this.getPackageName());
									iv.setImageResource(resID != 0 ? resID : R.drawable.weather_empty);
									iv.setContentDescription(resID != 0 ? WeatherIconEnum.valueOf(mWeatherIcon).getWeatherIcon() : "unknown weather icon");
									iv.setPadding(10, 0, 10, 0);
									row.addView(iv);
								}
								k++;
							}
							// if more child than data, remove children.
							mChildCount = row.getChildCount();
							for (int l = mChildCount - 1; l > k - 1; l--) {
								row.removeViewAt(l);
							}
							// The icon parameter took two rows in each table.
							mParamRow += 2;
						} else {
							// In fc, row mParamRow holds the label. In tl, rows mParamRow + 1 and
							// mParamRow + 2 hold the hours and the values. Example: after the icon
							// and one other parameter, mParamRow is 5, so the label is in fc row 5,
							// hours in tl row 6 and values in tl row 7.
							// not ICON_PARAMETER
							// desc
							TableRow row1 = (TableRow) fc.getChildAt(mParamRow);

							tv1 = (TextView) row1.getChildAt(0);
							tv1.setText(mParamDesc);

							// hours
							row1 = (TableRow) tl.getChildAt(mParamRow + 1);

							// get hour of forecast
							int j = minForecastValueId;
							int k = 0;
							for (j = minForecastValueId; j <= maxForecastValueId; j++) {
								String strHour = "";
								if(use_gmt){
									strHour = jdt_ref_time_utc.plusHours(wxWeatherOutput.interval.interval * j).toString("ha");
								} else {
									strHour = jdt_ref_time_utc.withZone(dtLocalTimeZone).plusHours(wxWeatherOutput.interval.interval * j).toString("ha");
								}

								tv1 = (TextView) row1.getChildAt(k);

								if(tv1 != null){
									tv1.setText(strHour);
								} else {
									// child not found
									tv1 = new TextView(this);
									tv1.setText(strHour);
									tv1.setGravity(Gravity.CENTER);
									row1.addView(tv1);
								}
								k++;
							}
							// if more child than data, remove children.
							int mChildCount = row1.getChildCount();
							for (int l = mChildCount - 1; l > k - 1; l--) {
								row1.removeViewAt(l);
							}
		

							// data
							row1 = (TableRow) tl.getChildAt(mParamRow + 2);

							// get forecast
							k = 0;
							for (j = minForecastValueId; j <= maxForecastValueId; j++) {
								String strValue = "";
								if(j<wxForecastValue.size()){
									Double paramValue = wxForecastValue.get(j);
									strValue = Units.convert(mParamUnits, paramValue);
								} else {
									strValue = "No data";
								}

								tv1 = (TextView) row1.getChildAt(k);
								if(tv1 != null){
									tv1.setText(strValue);
								} else {
									// child not found
									tv1 = new TextView(this);
									tv1.setText(strValue);
									tv1.setPadding(10, 0, 10, 0);
									tv1.setGravity(Gravity.CENTER);
									row1.addView(tv1);
								}
								k++;
							}
							// if more child than data, remove children.
							mChildCount = row1.getChildCount();
							for (int l = mChildCount - 1; l > k - 1; l--) {
								row1.removeViewAt(l);
							}
							// Three rows used, matching the non-icon layout in fillWeatherScreen.
							mParamRow += 3;
						}
					}
				}// end if(mParamIndex != -1)
			}
		} catch (IndexOutOfBoundsException e) {
			// Both catches only print the trace, so the screen stays as far as it was updated.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the name and coordinates for mLocationId in the same way as the header part of
	 * fillWeatherScreen. It passes the Spanned from fromHtml to the TextView, so any markup stays.
	 */
	private void updateMyLocation() {
		TextView textViewMyLocation = (TextView) findViewById(R.id.textViewMyLocation);
		TextView textViewMyLocationCoordinates = (TextView) findViewById(R.id.textViewMyLocationCoordinates);
		textViewMyLocation.setText(wxWeatherOutput.locations.location.get(mLocationId).name);
		double mLat = db.getLocationLat(wxWeatherOutput.locations.location.get(mLocationId).name);
		double mLon = db.getLocationLon(wxWeatherOutput.locations.location.get(mLocationId).name);

		if(wxWeatherOutput.locations.location.get(mLocationId).name.equals(Config.CURRENT_LOCATION_NAME)) {
			mLat = sharedPreferences.getFloat("current_location_lat", 0.0F);
			mLon = sharedPreferences.getFloat("current_location_lon", 0.0F);
		}
		String mUnitCoordinates = sharedPreferences.getString("unit_coordinates", "degrees decimal minutes");
		String strLat = "";
		String strLon = "";
		if(mUnitCoordinates.equals("degrees decimal minutes")){
			strLat = GeoMath.convertLatitudeDectoDegMin(mLat);
			strLon = GeoMath.convertLongitudeDectoDegMin(mLon);
		} else if(mUnitCoordinates.equals("degrees minutes seconds")){
			strLat = GeoMath.convertLatitudeDectoDegMinSec(mLat);
			strLon = GeoMath.convertLongitudeDectoDegMinSec(mLon);
		} else if(mUnitCoordinates.equals("decimal degrees")){
			strLat = GeoMath.convertLatitudeDectoDec(mLat);
			strLon = GeoMath.convertLongitudeDectoDec(mLon);
		}
		textViewMyLocationCoordinates.setText(Html.fromHtml(strLat + " , " + strLon));
	}

	/**
	 * Gives each of the eight day buttons a listener that differs only in its number n. The
	 * listener returns at once without parsed data, highlights button n, sets selectedButton to n,
	 * writes the date of ref_time plus n - 1 days and calls updateWeatherScreen. fillWeatherScreen
	 * hides the buttons past forecast_days, so those cannot be tapped.
	 */
	private void initDayButtons() {
		View.OnClickListener mButton1Listener = new View.OnClickListener() {

			public void onClick(View v) {
				if(wxWeatherOutput == null) return;
				button1 = (Button) findViewById(R.id.button1);
				setDayButtonsBackroundColor(1);

				selectedButton = 1;
				
				boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
				DateTimeZone dtLocalTimeZone = DateTimeZone.getDefault();
				DateTimeZone dtzUTC = DateTimeZone.UTC;
				// The date advances from ref_time by whole days in the display zone. Example:
				// ref_time 22:00 UTC with zone UTC+2 makes button 1 the local day after ref_time's
				// UTC date, and button 2 the day after that.
				DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, dtzUTC);

				if(use_gmt){
					textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y"));
				} else {
					textViewMyForecastDate.setText(jdt_ref_time_utc.withZone(dtLocalTimeZone).plusDays(selectedButton - 1).toString("E dd MMM y"));
				}

				updateWeatherScreen();
			}
		};
		button1 = (Button) findViewById(R.id.button1);
		button1.setOnClickListener(mButton1Listener);
		registerForContextMenu(button1);

		View.OnClickListener mButton2Listener = new View.OnClickListener() {

			public void onClick(View v) {
				if(wxWeatherOutput == null) return;
				button2 = (Button) findViewById(R.id.button2);
				setDayButtonsBackroundColor(2);

				selectedButton = 2;

				boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
				DateTimeZone dtLocalTimeZone = DateTimeZone.getDefault();
				DateTimeZone dtzUTC = DateTimeZone.UTC;
				DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, dtzUTC);

				if(use_gmt){
					textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y"));
				} else {
					textViewMyForecastDate.setText(jdt_ref_time_utc.withZone(dtLocalTimeZone).plusDays(selectedButton - 1).toString("E dd MMM y"));
				}

				updateWeatherScreen();
			}
		};
		button2 = (Button) findViewById(R.id.button2);
		button2.setOnClickListener(mButton2Listener);
		registerForContextMenu(button2);

		View.OnClickListener mButton3Listener = new View.OnClickListener() {

			public void onClick(View v) {
				if(wxWeatherOutput == null) return;
				button3 = (Button) findViewById(R.id.button3);
				setDayButtonsBackroundColor(3);

				selectedButton = 3;

				boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
				DateTimeZone dtLocalTimeZone = DateTimeZone.getDefault();
				DateTimeZone dtzUTC = DateTimeZone.UTC;
				DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, dtzUTC);

				if(use_gmt){
					textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y"));
				} else {
					textViewMyForecastDate.setText(jdt_ref_time_utc.withZone(dtLocalTimeZone).plusDays(selectedButton - 1).toString("E dd MMM y"));
				}
				
				updateWeatherScreen();
			}
		};
		button3 = (Button) findViewById(R.id.button3);
		button3.setOnClickListener(mButton3Listener);
		registerForContextMenu(button3);

		View.OnClickListener mButton4Listener = new View.OnClickListener() {

			public void onClick(View v) {
				if(wxWeatherOutput == null) return;
				button4 = (Button) findViewById(R.id.button4);
				setDayButtonsBackroundColor(4);

				selectedButton = 4;

				boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
				DateTimeZone dtLocalTimeZone = DateTimeZone.getDefault();
				DateTimeZone dtzUTC = DateTimeZone.UTC;
				DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, dtzUTC);

				if(use_gmt){
					textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y"));
				} else {
					textViewMyForecastDate.setText(jdt_ref_time_utc.withZone(dtLocalTimeZone).plusDays(selectedButton - 1).toString("E dd MMM y"));
				}

				updateWeatherScreen();
			}
		};
		button4 = (Button) findViewById(R.id.button4);
		button4.setOnClickListener(mButton4Listener);
		registerForContextMenu(button4);

		View.OnClickListener mButton5Listener = new View.OnClickListener() {

			public void onClick(View v) {
				if(wxWeatherOutput == null) return;
				button5 = (Button) findViewById(R.id.button5);
				setDayButtonsBackroundColor(5);

				selectedButton = 5;

				boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
				DateTimeZone dtLocalTimeZone = DateTimeZone.getDefault();
				DateTimeZone dtzUTC = DateTimeZone.UTC;
				DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, dtzUTC);

				if(use_gmt){
					textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y"));
				} else {
					textViewMyForecastDate.setText(jdt_ref_time_utc.withZone(dtLocalTimeZone).plusDays(selectedButton - 1).toString("E dd MMM y"));
				}

				updateWeatherScreen();
			}
		};
		button5 = (Button) findViewById(R.id.button5);
		button5.setOnClickListener(mButton5Listener);
		registerForContextMenu(button5);

		View.OnClickListener mButton6Listener = new View.OnClickListener() {

			public void onClick(View v) {
				if(wxWeatherOutput == null) return;
				button6 = (Button) findViewById(R.id.button6);
				setDayButtonsBackroundColor(6);

				selectedButton = 6;

				boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
				DateTimeZone dtLocalTimeZone = DateTimeZone.getDefault();
				DateTimeZone dtzUTC = DateTimeZone.UTC;
				DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, dtzUTC);

				if(use_gmt){
					textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y"));
				} else {
					textViewMyForecastDate.setText(jdt_ref_time_utc.withZone(dtLocalTimeZone).plusDays(selectedButton - 1).toString("E dd MMM y"));
				}
				updateWeatherScreen();
			}
		};
		button6 = (Button) findViewById(R.id.button6);
		button6.setOnClickListener(mButton6Listener);
		registerForContextMenu(button6);

		View.OnClickListener mButton7Listener = new View.OnClickListener() {

			public void onClick(View v) {
				if(wxWeatherOutput == null) return;
				button7 = (Button) findViewById(R.id.button7);
				setDayButtonsBackroundColor(7);

				selectedButton = 7;

				boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
				DateTimeZone dtLocalTimeZone = DateTimeZone.getDefault();
				DateTimeZone dtzUTC = DateTimeZone.UTC;
				DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, dtzUTC);

				if(use_gmt){
					textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y"));
				} else {
					textViewMyForecastDate.setText(jdt_ref_time_utc.withZone(dtLocalTimeZone).plusDays(selectedButton - 1).toString("E dd MMM y"));
				}
				updateWeatherScreen();
			}
		};
		button7 = (Button) findViewById(R.id.button7);
		button7.setOnClickListener(mButton7Listener);
		registerForContextMenu(button7);

		View.OnClickListener mButton8Listener = new View.OnClickListener() {

			public void onClick(View v) {
				if(wxWeatherOutput == null) return;
				button8 = (Button) findViewById(R.id.button8);
				setDayButtonsBackroundColor(8);

				selectedButton = 8;

				boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
				DateTimeZone dtLocalTimeZone = DateTimeZone.getDefault();
				DateTimeZone dtzUTC = DateTimeZone.UTC;
				DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, dtzUTC);

				if(use_gmt){
					textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y"));
				} else {
					textViewMyForecastDate.setText(jdt_ref_time_utc.withZone(dtLocalTimeZone).plusDays(selectedButton - 1).toString("E dd MMM y"));
				}
				updateWeatherScreen();
			}
		};
		button8 = (Button) findViewById(R.id.button8);
		button8.setOnClickListener(mButton8Listener);
		registerForContextMenu(button8);

	}
	
	
	/**
	 * Opens WeatherSettingsActivity. The tables follow the settings parameter list again when
	 * onResume rebuilds them with valid data.
	 */
	private void initSettingsButton() {
		View.OnClickListener mSettingsListener = new View.OnClickListener() {
			public void onClick(View v) {
				buttonSettings = (ImageButton) findViewById(R.id.buttonSettings);
				startActivity(new Intent(mContext, WeatherSettingsActivity.class));
			}
		};
		buttonSettings = (ImageButton) findViewById(R.id.buttonSettings);
		buttonSettings.setOnClickListener(mSettingsListener);
		registerForContextMenu(buttonSettings);
	}

	
	/**
	 * With no active saved location and the current location off, no request is made and the
	 * locations screen is offered instead. Otherwise weather_success is cleared and
	 * WeatherRequestActivity starts, and onResume reads any new file on return.
	 */
	private void initRefreshButton() {
		View.OnClickListener mRefreshListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				buttonRefresh = (ImageButton) findViewById(R.id.buttonRefresh);
				boolean get_current_location = sharedPreferences.getBoolean("get_current_location", true);
				
				if(db.getActiveLocationsCount() <= 0 && !get_current_location){
					CharSequence csDialogNoLocation = "Do you want to add a new weather location now?";
					new AlertDialog.Builder(mContext)
					.setTitle("No weather location found")
					.setMessage(csDialogNoLocation)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							startActivity(new Intent(mContext, LocationsActivity.class));
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Toast toast = Toast.makeText(mContext, "No weather request made", Toast.LENGTH_LONG);
							toast.show();
						}
					})
					.show();
				} else {
					Editor editor = sharedPreferences.edit();
					editor.putBoolean("weather_success", false);
					editor.commit();
					Intent intent = new Intent(TopLevelWeatherActivity.this, WeatherRequestActivity.class);
					startActivity(intent);
				}
			}
		};
		buttonRefresh = (ImageButton) findViewById(R.id.buttonRefresh);
		buttonRefresh.setOnClickListener(mRefreshListener);
		registerForContextMenu(buttonRefresh);
	}
	
	/**
	 * A left swipe moves mSelectedLocation one place forward, and a right swipe one place back,
	 * clamped to the active locations. Each handler then maps the rank to a name and saves it as
	 * selected_location_name, so onResume restores it. It then redraws the dots, the header and
	 * the tables, in that order.
	 */
	private void initSwypeDetection() {
		TextView textViewSwype = (TextView) findViewById(R.id.textViewSwype);
		textViewSwype.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeLeft() {
				if(wxWeatherOutput == null) return;
				// Counts the active locations: one for the current location while
				// get_current_location is on, plus db.getLocationCountName for every parsed name.
				// onDraw uses the same count for the dots.
				int mActiveLocationsCount = 0; 
				for (int i = 0; i < wxWeatherOutput.locations.location.size(); i++) {
					String mName = wxWeatherOutput.locations.location.get(i).name; 
					if (mName.equals(Config.CURRENT_LOCATION_NAME) && sharedPreferences.getBoolean("get_current_location", true) ) mActiveLocationsCount++;
					mActiveLocationsCount += db.getLocationCountName(wxWeatherOutput.locations.location.get(i).name);
				}
				Log.d("@@@", "onSwipeLeft mActiveLocationsCount: " + mActiveLocationsCount);
				// Clamped to the last rank. Example: with 3 active locations, rank 2 stays at 2.
				mSelectedLocation =  Math.min((mSelectedLocation +1), mActiveLocationsCount  - 1);
				Log.d("@@@", "onSwipeLeft mSelectedLocation: " + mSelectedLocation);
				
				int mLocationRank =	0;
				String mSelectedLocationName = "";
				// Walks the database's active names, current location included, in order, counting
				// only those present in the parsed file, and takes the name at rank
				// mSelectedLocation. Example: names X, Y, Z with only X and Z parsed: rank 1 gives
				// Z. No match leaves the name empty, so mLocationId falls back to 0 and an empty
				// name is saved.
				List<String> locationsName = db.getActiveLocationsNameWithMyLocation();
				search:
				for (int i = 0; i < locationsName.size(); i++) {
					for (int j = 0; j < wxWeatherOutput.locations.location.size(); j++) {
						if (wxWeatherOutput.locations.location.get(j).name.equals(locationsName.get(i))){
							if(mLocationRank == mSelectedLocation) {
								mSelectedLocationName = locationsName.get(i);
								break search;
							}
							mLocationRank++;
						}
					}
				}
				Log.d("@@@", "onSwipeLeft mSelectedLocationName: " + mSelectedLocationName);
				
				// The last match wins, but parsed names come from distinct JSON keys, so at most
				// one matches.
				mLocationId = 0;
				for (int i = 0; i < wxWeatherOutput.locations.location.size(); i++) {
					if(wxWeatherOutput.locations.location.get(i).name.equals(mSelectedLocationName)){
						mLocationId = i;
					}
				}
				
				Log.d("@@@", "onSwipeLeft mLocationId: " + mLocationId);

				Editor editor = sharedPreferences.edit();
				editor.putString("selected_location_name", mSelectedLocationName);
				editor.commit();

				AccessibilityManager am =  (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
			    // The toast appears only while accessibility is on, to announce the new location.
			    if (am.isEnabled()) {
			    	Toast toast = Toast.makeText(mContext,"swipe left, " + mSelectedLocationName + " selected", Toast.LENGTH_SHORT);
					toast.show();
				}
	
				bottomCirclesView.invalidate();
				updateMyLocation();
				updateWeatherScreen();
			}
	
			@Override
			public void onSwipeRight() {
				if(wxWeatherOutput == null) return;
				int mActiveLocationsCount = 0; 
				for (int i = 0; i < wxWeatherOutput.locations.location.size(); i++) {
					String mName = wxWeatherOutput.locations.location.get(i).name; 
					if (mName.equals(Config.CURRENT_LOCATION_NAME) && sharedPreferences.getBoolean("get_current_location", true) ) mActiveLocationsCount++;
					mActiveLocationsCount += db.getLocationCountName(wxWeatherOutput.locations.location.get(i).name);
				}
				// Clamped at the first rank, 0.
				mSelectedLocation =  Math.max((mSelectedLocation -1), 0);
				Log.d("@@@", "onSwipeRight mSelectedLocation: " + mSelectedLocation);
				
				int mLocationRank =	0;
				String mSelectedLocationName = "";
				List<String> locationsName = db.getActiveLocationsNameWithMyLocation();
				search:
				for (int i = 0; i < locationsName.size(); i++) {
					for (int j = 0; j < wxWeatherOutput.locations.location.size(); j++) {
						if (wxWeatherOutput.locations.location.get(j).name.equals(locationsName.get(i))){
							if(mLocationRank == mSelectedLocation) {
								mSelectedLocationName = locationsName.get(i);
								break search;
							}
							mLocationRank++;
						}
					}
				}
				Log.d("@@@", "onSwipeRight mSelectedLocationName: " + mSelectedLocationName);
				
				mLocationId = 0;
				for (int i = 0; i < wxWeatherOutput.locations.location.size(); i++) {
					if(wxWeatherOutput.locations.location.get(i).name.equals(mSelectedLocationName)){
						mLocationId = i;
					}
				}
				
				Log.d("@@@", "onSwipeRight mLocationId: " + mLocationId);

				Editor editor = sharedPreferences.edit();
				editor.putString("selected_location_name", mSelectedLocationName);
				editor.commit();

				AccessibilityManager am =  (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
			    if (am.isEnabled()) {
			    	Toast toast = Toast.makeText(mContext,"swipe right, " + mSelectedLocationName + " selected", Toast.LENGTH_SHORT);
					toast.show();
				}
	
				bottomCirclesView.invalidate();
				updateMyLocation();
				updateWeatherScreen();
			}
		});
	}

	/**
	 * Highlights the button at 1-based position i and clears every other one. Every child of the
	 * day layout must be a Button for the cast. Below Honeycomb the highlight is dark gray, and
	 * from it on holo blue.
	 */
	private void setDayButtonsBackroundColor(int i) {

		LinearLayout linearLayoutButtonsDay = (LinearLayout)findViewById(R.id.linearLayoutButtonsDay);

		for (int j = 0; j < linearLayoutButtonsDay.getChildCount(); j++) {
			Button nextButton = (Button)linearLayoutButtonsDay.getChildAt(j);
			if(j == i-1){
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					nextButton.setBackgroundResource(android.R.color.darker_gray);
				} else {
					nextButton.setBackgroundResource(android.R.color.holo_blue_bright);
				}
			} else {
				nextButton.setBackgroundResource(android.R.color.transparent);
			}
		}

	}

	/**
	 * Draws one dot per active location in a row near the bottom: hollow for rank
	 * mSelectedLocation and filled for the rest. Beyond its paint it keeps no state and reads the
	 * activity's fields on each draw, so callers invalidate it after changing them.
	 */
	private class BottomCirclesView extends View {

		private Paint p = new Paint();
		private float density;

		public BottomCirclesView(Context context) {
			super(context);
			p.setTextSize(30);
			p.setStyle(Paint.Style.FILL);
			p.setStrokeWidth(2f);
			p.setAntiAlias(true);
			// fill color 
			p.setColor(Color.rgb(26, 26, 26));
			// Screen density, used to turn the dp sizes in onDraw into pixels.
			density = getResources().getDisplayMetrics().density;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			int cHeight = this.getMeasuredHeight();
			int cWidth = this.getMeasuredWidth();

			if(wxWeatherOutput != null)
			{
				int mActiveLocationsCount = 0; 
				for (int i = 0; i < wxWeatherOutput.locations.location.size(); i++) {
					String mName = wxWeatherOutput.locations.location.get(i).name; 
					if (mName.equals(Config.CURRENT_LOCATION_NAME) && sharedPreferences.getBoolean("get_current_location", true) ) mActiveLocationsCount++;
					mActiveLocationsCount += db.getLocationCountName(wxWeatherOutput.locations.location.get(i).name);
				}
				
				// circle radius
				int r = (int) (7.0f * density);
				// bottom margin
				int mB = (int) (10.0f * density);
				/** draw circles **/
				int halfActiveLocationCount = mActiveLocationsCount / 2;
				for (int i = 0; i < mActiveLocationsCount; i++) {
					int mHCoord = (i - halfActiveLocationCount) * 2 * ( r / 2 + r);
					// The style is set for each dot, so the hollow style of the selected dot does
					// not carry over to the next one.
					if( i == mSelectedLocation) {
						p.setStyle(Paint.Style.STROKE);
					} else {
						p.setStyle(Paint.Style.FILL);
					}
					canvas.drawCircle( (cWidth / 2) + mHCoord, cHeight - r - mB, r, p);
				}
			}
		}
	}

}
