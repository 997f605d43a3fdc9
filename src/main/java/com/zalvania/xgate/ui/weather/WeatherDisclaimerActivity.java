/*
 * A screen with one button: only an Accept press writes the preference and closes the activity, so
 * leaving by any other way stores nothing.
 */
package com.zalvania.xgate.ui.weather;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.zalvania.xgate.R;
import com.zalvania.xgate.ui.common.XGateActivity;

/**
 * The weather disclaimer; accepting it stores show_disclaimer false, so it does not show again.
 */
public class WeatherDisclaimerActivity extends XGateActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Weather Disclaimer");
		setContentView(R.layout.weather_disclaimer);

		findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// commit() writes the flag synchronously, before finish() runs, rather than in the
				// background as apply() would.
				PreferenceManager.getDefaultSharedPreferences(WeatherDisclaimerActivity.this).edit().putBoolean("show_disclaimer", false).commit();
				finish();
			}
		});
	}
}
