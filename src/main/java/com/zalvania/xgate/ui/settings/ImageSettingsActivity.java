/*
 * Settings screen for photo preparation that binds three widgets to the default shared
 * preferences: a check box, a spinner of fixed widths and a quality seek bar. Each widget is first
 * set from the stored value and only then given its listener. Each listener writes its value back
 * with commit as soon as it changes, so there is no save button and leaving the screen loses
 * nothing.
 */
package com.zalvania.xgate.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;

import java.util.Arrays;
import java.util.List;

/**
 * How photos are prepared before sending (read by SocialMediaEntryActivity): resample_images,
 * image_pixels (the width, as a string) and image_quality (JPEG quality). Each change is saved.
 */
public class ImageSettingsActivity extends XGateActivity {

    /**
     * Spinner positions map one to one onto this list; the chosen string, not its position, is
     * what gets stored.
     */
    private static final List<String> PIXELS = Arrays.asList("150", "320", "640", "800", "1024");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_settings);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);

        CheckBox resample_images = (CheckBox) findViewById(R.id.resample_images);
        // Resampling counts as on when the key was never stored.
        resample_images.setChecked(preferences.getBoolean("resample_images", true));
        resample_images.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("resample_images", isChecked).commit();
            }
        });

        Spinner image_pixels_spinner = (Spinner) findViewById(R.id.image_pixels_spinner);
        ArrayAdapter<String> pixelsAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, PIXELS);
        pixelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        image_pixels_spinner.setAdapter(pixelsAdapter);
        // A stored width missing from the list gives indexOf -1, which Math.max turns into 0; for
        // example a stored "480" selects "150".
        image_pixels_spinner.setSelection(Math.max(0, PIXELS.indexOf(preferences.getString("image_pixels", "150"))));
        image_pixels_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                preferences.edit().putString("image_pixels", PIXELS.get(position)).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final TextView image_quality_text = (TextView) findViewById(R.id.image_quality_text);
        SeekBar image_quality = (SeekBar) findViewById(R.id.image_quality);
        // Quality defaults to 60 when nothing is stored; the label is then built from the bar, so
        // it shows the value the bar actually took.
        image_quality.setProgress(preferences.getInt("image_quality", 60));
        image_quality_text.setText("Quality " + image_quality.getProgress() + "%");
        image_quality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                image_quality_text.setText("Quality " + progress + "%");
                // Every step of a drag commits, and so do changes made from code, since fromUser
                // is not checked.
                preferences.edit().putInt("image_quality", progress).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
