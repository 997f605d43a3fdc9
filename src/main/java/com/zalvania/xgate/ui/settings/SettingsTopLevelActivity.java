/*
 * Top-level settings screen where each row opens its own settings activity through an explicit
 * Intent, and the weather row appears only for the IRIDIUM and XGATE app types. The web-server row
 * first asks the application whether XWeb is configured and otherwise shows the application's XWeb
 * dialog. onResume creates a new UserAccount every time the screen returns and copies its name and
 * diagnostics flag into the views. The diagnostics toggle writes its state back through save().
 */
package com.zalvania.xgate.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.ui.weather.WeatherSettingsActivity;
import com.google.android.gms.common.api.GoogleApiClient;

public class SettingsTopLevelActivity extends XGateActivity {

    /**
     * Kept as a field because onResume sets its content description from the user name.
     */
    RelativeLayout user_container;

    private GoogleApiClient client;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout, so it has to be set first.
        setContentView(R.layout.settings_top_level);

        user_container = (RelativeLayout)findViewById(R.id.user_container);
        user_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.setClass(SettingsTopLevelActivity.this, UserSettingsActivity.class);
                startActivity(mIntent);
            }
        });

        RelativeLayout internet_container = (RelativeLayout)findViewById(R.id.connection_container);
        internet_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.setClass(SettingsTopLevelActivity.this, ConnectionSettingsActivity.class);
                startActivity(mIntent);
            }
        });

        RelativeLayout weather_container = (RelativeLayout)findViewById(R.id.weather_container);
        // For any other APP_TYPE the weather row is hidden and gets no click listener.
        if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM ||
                XGateApplication.APP_TYPE == XGateApplication.XGateAppType.XGATE) {
            weather_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent();
                    mIntent.setClass(SettingsTopLevelActivity.this, WeatherSettingsActivity.class);
                    startActivity(mIntent);
                }
            });
        } else {
            weather_container.setVisibility(View.GONE);
        }

        RelativeLayout image_container = (RelativeLayout)findViewById(R.id.image_container);
        image_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.setClass(SettingsTopLevelActivity.this, ImageSettingsActivity.class);
                startActivity(mIntent);
            }
        });

        RelativeLayout server_container = (RelativeLayout)findViewById(R.id.server_container);
        server_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.setClass(SettingsTopLevelActivity.this, ServersConfigActivity.class);
                startActivity(mIntent);
            }
        });


        RelativeLayout web_server_container = (RelativeLayout)findViewById(R.id.web_server_container);
        web_server_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires XGateApplication.CONTEXT to hold the XGateApplication
                // instance, and checkXWebConfig's result picks between opening the config screen
                // and showing the dialog.
                boolean xwebInstalled = ((XGateApplication) XGateApplication.CONTEXT).checkXWebConfig(SettingsTopLevelActivity.this);
                if (xwebInstalled) {
                    Intent mIntent = new Intent();
                    mIntent.setClass(SettingsTopLevelActivity.this, WebServersConfigActivity.class);
                    startActivity(mIntent);
                } else {
                    ((XGateApplication) XGateApplication.CONTEXT).getXWebDialog(SettingsTopLevelActivity.this);
                }
            }
        });

        // Same pattern as the rows above, written as a lambda in which this is the activity.
        findViewById(R.id.social_media_container).setOnClickListener(v -> startActivity(new Intent(this, SocialMediaSettingsActivity.class)));

        TextView version_txt = (TextView)findViewById(R.id.version_txt);
        // Set once in onCreate, unlike the user fields that onResume refreshes on every return.
        version_txt.setText("Version "+ XGateApplication.VERSION);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new UserAccount is built on each resume and captured by the listener below, so each
        // resume replaces the listener with one bound to the newest instance.
        UserAccount userAccount = new UserAccount();

        TextView user_name_text = (TextView)findViewById(R.id.user_name_text);
        // When getName returns null, the text view keeps its layout default and the content
        // description is left unchanged.
        if (userAccount.getName() != null) {
            user_name_text.setText(userAccount.getName());
            // A name N gives the description "N user settings" for accessibility services.
            user_container.setContentDescription(userAccount.getName() + " user settings");
        }

        final ToggleButton diagnostics_enabled = (ToggleButton) findViewById(R.id.diagnostics_enabled);
        diagnostics_enabled.setChecked(userAccount.isShowDiagnosticMessages());
        diagnostics_enabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle has already flipped when the click listener runs, so isChecked gives
                // the new state and the saved flag matches what the user sees.
                userAccount.setShowDiagnosticMessages(diagnostics_enabled.isChecked());
                userAccount.save();
            }
        });
    }

}
