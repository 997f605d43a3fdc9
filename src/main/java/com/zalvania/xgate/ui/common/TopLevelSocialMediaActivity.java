/*
 * Shows the social media menu and routes each tap. The Facebook and Twitter rows first check the
 * default shared preferences for a sign that the service was set up. If it is set up, they open
 * SocialMediaEntryActivity with a MODE extra naming the service; if not, they show a toast. The
 * settings row always opens SocialMediaSettingsActivity. The preferences are read at tap time, not
 * in onCreate, so a change made in settings counts as soon as the user comes back to this screen.
 */
package com.zalvania.xgate.ui.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.settings.SocialMediaSettingsActivity;

/**
 * Social media hub: a Facebook status, a tweet (each once configured) and the social media settings.
 */
public class TopLevelSocialMediaActivity extends XGateActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_level_social_media);

        findViewById(R.id.facebook_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
                // Facebook counts as configured once any fb_email string is stored, even an empty
                // one; only an absent key shows the toast.
                if (sharedPrefs.getString("fb_email", null) == null) {
                    Toast.makeText(TopLevelSocialMediaActivity.this, "Please configure Facebook in Settings.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    // One entry screen serves both services, and this extra alone tells it which
                    // one to post to.
                    intent.putExtra("MODE", SocialMediaEntryActivity.FACEBOOK_MODE);
                    intent.setClass(TopLevelSocialMediaActivity.this, SocialMediaEntryActivity.class);
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.twitter_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
                // Twitter is checked by a different marker: the twitter_connect flag, which reads
                // as false when it was never stored.
                if (!sharedPrefs.getBoolean("twitter_connect", false)) {
                    Toast.makeText(TopLevelSocialMediaActivity.this, "Please configure Twitter in Settings.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("MODE", SocialMediaEntryActivity.TWITTER_MODE);
                    intent.setClass(TopLevelSocialMediaActivity.this, SocialMediaEntryActivity.class);
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.social_settings_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TopLevelSocialMediaActivity.this, SocialMediaSettingsActivity.class));
            }
        });
    }
}
