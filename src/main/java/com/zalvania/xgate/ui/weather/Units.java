/*
 * Formats raw weather values as display strings, converting each into the unit chosen in the app's
 * default shared preferences. A static initializer fetches the application context and its default
 * preferences once, on first use of the class, and every method then reads the relevant preference
 * key on each call, so a changed setting takes effect on the next conversion. The numeric convert
 * dispatches on a unit tag, sends lengths through ConvertDistanceHeight and, unless the direction
 * preference is "degree", angles through ConvertWindDirection. The string convert reformats
 * date-times in UTC or the device zone and returns other strings unchanged.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvania.xgate.XGateApplication;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Units {

    /**
     * Shared by all callers; set only by the static initializer below.
     */
    static Context mContext;
    static SharedPreferences mSharedPreferences;

    static {
        // Runs once when the class is first touched, so XGateApplication must be able to supply
        // its context by then or every later call fails.
        mContext = XGateApplication.getAppContext();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Unit tags are matched with case-sensitive equals, so a null tag throws. An unrecognised tag
     * falls through to Double.toString, while a recognised tag whose preference holds an unlisted
     * value returns the empty string.
     */
    public static String convert(final String mUnit, final double mValue) {
        double mConvertedValue = 0;
        String mConvertedString = "";
        if (mUnit.equals("M/Sec")) {
            String mTmpUnit = mSharedPreferences.getString("unit_windspeed", "knots");
            if (mTmpUnit.equals("knots")) {
                // Metres per second to knots: 10 m/s gives 36000 m/h, divided by 1852 gives 19.44,
                // shown as " 19 kts" because %3d pads to three characters.
                mConvertedValue = (mValue * 3600) / 1852;
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " kts";
            } else if (mTmpUnit.equals("miles per hour")) {
                mConvertedValue = (mValue * 3600) / 1609.344;
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " mph";
            } else if (mTmpUnit.equals("kilometers per hour")) {
                mConvertedValue = (mValue * 3600) / 1000;
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " km/h";
            } else if (mTmpUnit.equals("meters per second")) {
                mConvertedValue = mValue;
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " m/s";
            } else if (mTmpUnit.equals("Beaufort")) {
                // Inverts the Beaufort relation v = 0.836 * B^1.5 with an exponent of about 2/3,
                // then caps at force 12; 10 m/s gives 11.96^0.6666, about 5.23, shown as "  5
                // Bft".
                mConvertedValue = (int) Math.min(12, Math.round(Math.pow(mValue / 0.836, .6666)));
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " Bft";
            }
        } else if (mUnit.equals("Kg")) {
            mConvertedString = String.format("%3d", (int) Math.round(mValue)) + "Kg";
        } else if (mUnit.equals("K")) {
            // Temperature - change K into C or F
            String mTmpUnit = mSharedPreferences.getString("unit_temperature", "Fahrenheit");
            if (mTmpUnit.equals("Fahrenheit")) {
                // Kelvin to Fahrenheit: 293.15 K becomes 0 + 20 °C, then 20 * 1.8 + 32 = 68.
                mConvertedValue = (mValue - 273.15) * 1.8 + 32;
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " \u00b0F";
            } else if (mTmpUnit.equals("Celsius")) {
                mConvertedValue = mValue - 273.15;
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " \u00b0C";
            }
        } else if (mUnit.equals("Sec")) {
            mConvertedString = String.format("%3d", (int) Math.round(mValue)) + " s";
        } else if (mUnit.equals("Hz")) {
            mConvertedValue = mValue;
            mConvertedString = String.format("%.3f", mConvertedValue) + " Hz";
        } else if (mUnit.equals("Pa")) {
            // Pressure
            String mTmpUnit = mSharedPreferences.getString("unit_pressure", "millibar");
            if (mTmpUnit.equals("millibar")) {
                // Pascals divided by 100 give the same number for millibars and hectopascals, so
                // 101325 Pa shows as "1013 mb" here and "1013 hPa" below.
                mConvertedValue = mValue / 100;
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " mb";
            } else if (mTmpUnit.equals("hectopascal")) {
                mConvertedValue = mValue / 100;
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " hPa";
            } else if (mTmpUnit.equals("inch of mercury")) {
                // Converts to kilopascals, then divides by 3.386375 kPa per inch; 101325 Pa gives
                // 29.92, and whole-number rounding displays " 30 inHg".
                mConvertedValue = (mValue / 1000) / 3.386375;
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " inHg";
            }
        } else if (mUnit.equals("M")) {
            mConvertedValue = mValue;
            mConvertedString = ConvertDistanceHeight(mConvertedValue);
        } else if (mUnit.equals("KM")) {
            // ConvertDistanceHeight expects metres, so kilometres are scaled up first.
            mConvertedString = ConvertDistanceHeight(mValue * 1000);

        } else if (mUnit.equals("Watts/M^2")) {
            mConvertedString = String.format("%.2f", mValue) + " W/m\u00b2";
        } else if (mUnit.equals("Deg") || mUnit.equals("DegT") || mUnit.equals("DegM")) {
            // Wind Direction
            String mTmpUnit = mSharedPreferences.getString("unit_winddirection", "degree");
            // Any stored value other than "degree" selects 16-point compass labels; all three
            // degree tags share this path.
            if (mTmpUnit.equals("degree")) {
                mConvertedString = String.format("%3d", (int) Math.round(mValue)) + "\u00b0";
            } else {
                mConvertedString = ConvertWindDirection(mValue);
            }

        } else if (mUnit.equals("M^2/Sec^2")) {
            mConvertedString = String.format("%.2f", mValue) + " m\u00b2/s\u00b2";
        } else if (mUnit.equals("%_chance")) {
            mConvertedString = String.format("%3d", (int) Math.round(mValue)) + "%";
        } else if (mUnit.equals("%")) {
            mConvertedString = String.format("%3d", (int) Math.round(mValue)) + "%";
        } else if (mUnit.equals("Y/N")) {
            // Exact comparison; any value other than 1 or 0 leaves the empty string.
            if (mValue == 1) {
                mConvertedString = "Yes";
            } else if (mValue == 0) {
                mConvertedString = "No";
            }
        } else if (mUnit.equals("Pa/Sec")) {
            mConvertedString = String.format("%.2f", mValue) + " Pa/s";
        } else if (mUnit.equals("J/Kg")) {
            mConvertedString = String.format("%.2f", mValue) + " J/kg";
        } else if (mUnit.equals("M^2/Sec")) {
            mConvertedString = String.format("%.2f", mValue) + " m\u00b2/s";
        } else if (mUnit.equals("mm/hour")) {
            // Precipitation Rate
            String mTmpUnit = mSharedPreferences.getString("unit_height", "meter");
            // Precipitation follows the height preference rather than a dedicated one; any value
            // other than "meter" switches to inches.
            mConvertedValue = mValue;
            if (mTmpUnit.equals("meter")) {
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " mm/h";
            } else {
                // 25.4 mm per inch, so 5 mm/h shows as "0.20 in/h" with two decimals instead of
                // the whole-number metric form.
                mConvertedValue = mValue / 25.4;
                mConvertedString = String.format("%.2f", mConvertedValue) + " in/h";
            }
        } else if (mUnit.equals("mm")) {
            // Millimetres become metres for ConvertDistanceHeight; 2 mm becomes 0.002 m and lands
            // in its millimetre branch as "  2 mm".
            mConvertedString = ConvertDistanceHeight(mValue / 1000);
        } else if (mUnit.equals("number")) {
            mConvertedString = Double.toString(mValue);
        } else {
            mConvertedString = Double.toString(mValue);

        }
        return mConvertedString;
    }

    /**
     * Only the "datetime" tag is transformed; the UTC choice comes from the "use_gmt" preference,
     * false when unset.
     */
    public static String convert(final String mUnit, final String mString) {
        String mConvertedString;
        boolean use_gmt = mSharedPreferences.getBoolean("use_gmt", false);

        if (mUnit.equals("datetime")) {
            // convert date and time to the local time zone or UTC
            DateTimeZone localZone = DateTimeZone.getDefault();
            DateTimeZone zoneUTC = DateTimeZone.UTC;
            // Joda parses the text with its ISO parser and throws IllegalArgumentException on text
            // it cannot read.
            DateTime mDateTime = new DateTime(mString);

            if (use_gmt) {
                // KK is the 0-11 hour paired with the a AM/PM marker, and zz prints the short zone
                // name.
                mConvertedString = mDateTime.withZone(zoneUTC).toString("yyyy/MM/dd KK:mm:ssa zz");
            } else {
                mConvertedString = mDateTime.withZone(localZone).toString("YYYY/MM/dd KK:mm:ssa zz");
            }
        } else {
            mConvertedString = mString;
        }
        return mConvertedString;
    }

    /**
     * Input is in metres. In metric mode, 0.05 m gives " 50 mm", 0.5 m gives " 50 cm", up to 10000
     * m stays in metres, and 25000 m gives " 25 km". An unrecognised preference returns the empty
     * string.
     */
    public static String ConvertDistanceHeight(final double mDistance) {
        String mConvertedString = "";
        // Height or Distance
        String mTmpUnit = mSharedPreferences.getString("unit_height", "meter");
        if (mTmpUnit.equals("meter")) {
            if (mDistance <= .1) {
                mConvertedString = String.format("%3d", (int) Math.round(mDistance * 1000)) + " mm";
            } else if (mDistance <= 1) {
                mConvertedString = String.format("%3d", (int) Math.round(mDistance * 100)) + " cm";
            } else if (mDistance <= 10000) {
                mConvertedString = String.format("%3d", (int) Math.round((mDistance))) + " m";
            } else {
                mConvertedString = String.format("%3d", (int) Math.round((mDistance / 1000))) + " km";
            }
        } else if (mTmpUnit.equals("feet")) {
            // 3.2808399 feet per metre; under one foot the value is shown in inches, up to 5280
            // feet in feet.
            double mFeet = mDistance * 3.2808399;
            if (mFeet < 1) {
                mConvertedString = String.format("%3d", (int) Math.round(mFeet * 12)) + " in";
            } else if (mFeet <= 5280) {
                mConvertedString = String.format("%3d", (int) Math.round(mFeet)) + " ft";
            } else {
                // 0.00018939 miles per foot; 10000 m is 32808 ft, about 6.21 mi, shown as "  6
                // mi".
                mConvertedString = String.format("%3d", (int) Math.round(((mFeet * 0.00018939)))) + " mi";
            }
        }
        return mConvertedString;
    }

    /**
     * Splits the circle into sixteen 22.5-degree sectors centred on each compass point, each
     * excluding its lower bound and including its upper bound. North is tested first with OR so it
     * wraps across zero, which also labels negative angles and angles above 360 as "N". Only NaN
     * fails every test and yields the empty string.
     */
    public static String ConvertWindDirection(double mWindDirection) {
        String mWindCompassDirection = "";
        if (mWindDirection > 348.75 || mWindDirection <= 11.25) {
            mWindCompassDirection = "N";
        } else if (mWindDirection > 11.25 && mWindDirection <= 33.75) {
            mWindCompassDirection = "NNE";
        } else if (mWindDirection > 33.75 && mWindDirection <= 56.25) {
            mWindCompassDirection = "NE";
        } else if (mWindDirection > 56.25 && mWindDirection <= 78.75) {
            mWindCompassDirection = "ENE";
        } else if (mWindDirection > 78.75 && mWindDirection <= 101.25) {
            mWindCompassDirection = "E";
        } else if (mWindDirection > 101.25 && mWindDirection <= 123.75) {
            mWindCompassDirection = "ESE";
        } else if (mWindDirection > 123.75 && mWindDirection <= 146.25) {
            mWindCompassDirection = "SE";
        } else if (mWindDirection > 146.25 && mWindDirection <= 168.75) {
            mWindCompassDirection = "SSE";
        } else if (mWindDirection > 168.75 && mWindDirection <= 191.25) {
            mWindCompassDirection = "S";
        } else if (mWindDirection > 191.25 && mWindDirection <= 213.75) {
            mWindCompassDirection = "SSW";
        } else if (mWindDirection > 213.75 && mWindDirection <= 236.25) {
            mWindCompassDirection = "SW";
        } else if (mWindDirection > 236.25 && mWindDirection <= 258.75) {
            mWindCompassDirection = "WSW";
        } else if (mWindDirection > 258.75 && mWindDirection <= 281.25) {
            mWindCompassDirection = "W";
        } else if (mWindDirection > 281.25 && mWindDirection <= 303.75) {
            mWindCompassDirection = "WNW";
        } else if (mWindDirection > 303.75 && mWindDirection <= 326.25) {
            mWindCompassDirection = "NW";
        } else if (mWindDirection > 326.25 && mWindDirection <= 348.75) {
            mWindCompassDirection = "NNW";
        }
        return mWindCompassDirection;
    }

}
