/*
 * Settings screen for a social media email and password and a Twitter connect toggle, all kept in
 * default SharedPreferences. onResume rebuilds the layout and binds each field to its preference:
 * the email is stored as typed, while the password is masked by passwordHash, Base64-encoded and
 * stored on each edit. Turning the toggle on first checks reachability on a background thread,
 * then starts TwitterHelper with this activity as its callback; twitterSuccess and twitterFailed
 * set the toggle from the stored flag. Turning it off only clears the flag.
 */
package com.zalvania.xgate.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.SocialMediaCallback;
import com.zalvania.xgate.util.TwitterHelper;

import java.io.UnsupportedEncodingException;

public class SocialMediaSettingsActivity extends XGateActivity implements SocialMediaCallback {

    /**
     * Kept as a field because the Twitter callbacks update it after onResume has bound it.
     */
    private ToggleButton twitter_enabled = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are built in onResume instead, so the screen is set up again each time it comes to
        // the front.
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // fresh views on each resume: the text watchers below would otherwise stack, and the next
        // resume's setText would encode the stored key a second time
        setContentView(R.layout.settings_socialmedia);

        Log.d("@@@", "ON RESUME SOCIAL MEDIA");

        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(XGateApplication.CONTEXT);
        // One editor is shared by all listeners; commit writes synchronously after each change.
        final SharedPreferences.Editor editor = preferences.edit();

        final EditText fb_email_text = (EditText) findViewById(R.id.fb_email_text);
        fb_email_text.setText(preferences.getString("fb_email", ""));

        fb_email_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every keystroke, so the preference holds the field's latest text.
                editor.putString("fb_email", fb_email_text.getText().toString());
                editor.commit();
            }
        });

        final EditText fb_password_text = (EditText) findViewById(R.id.fb_password_text);
        fb_password_text.setText(preferences.getString("fb_password", ""));

        fb_password_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The masked text becomes UTF-8 bytes and then Base64, so any control or high
                // characters the XOR yields are stored as a plain preference string.
                String passHash = passwordHash(fb_password_text.getText().toString());
                byte[] data = new byte[0];
                try {
                    data = passHash.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String base64 = Base64.encodeToString(data, Base64.DEFAULT);
                // Base64.DEFAULT wraps lines at 76 output characters and ends with a newline;
                // stripping them keeps the stored value on one line.
                base64 = base64.replaceAll("\n", "");
                editor.putString("fb_password", base64);
                editor.commit();
            }
        });

        twitter_enabled = (ToggleButton) findViewById(R.id.twitter_enabled);
        twitter_enabled.setChecked(preferences.getBoolean("twitter_connect", false));

        twitter_enabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the stored flag rather than the toggle, since the click has already
                // flipped the toggle's own checked state.
                if(!preferences.getBoolean("twitter_connect", false)) {
                    // A one-element array lets the background task hand its result to
                    // onPostExecute; a captured local has to be final and could not be assigned.
                    final boolean[] is_reachable = {false};
                    AsyncTask<Void, Void, Void> reachabilityCheck = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // The network check runs off the main thread; onPostExecute then acts
                            // on the result back on the main thread.
                            is_reachable[0] = Config.isReachable();
                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            Log.d("@@@", "REACHABLE -->" + is_reachable[0]);
                            if(is_reachable[0]) {
                                TwitterHelper twitterHelper = new TwitterHelper(SocialMediaSettingsActivity.this, SocialMediaSettingsActivity.this);
                                twitterHelper.connect();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(SocialMediaSettingsActivity.this);
                                builder.setMessage("Sorry, you don't have an internet connection.")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {} });
                                AlertDialog alert = builder.create();
                                alert.show();
                                // Undoes the flip the click made, since no connection was
                                // attempted.
                                twitter_enabled.setChecked(false);
                            }
                            super.onPostExecute(aVoid);
                        }
                    };
                    // The thread pool executor lets this check run alongside other AsyncTasks
                    // instead of queuing behind them on the serial default executor.
                    reachabilityCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Turning off only clears the flag; no Twitter call is made.
                    editor.putBoolean("twitter_connect", false);
                    editor.commit();
                }
            }
        });

    }

    @Override
    public void twitterSuccess() {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(XGateApplication.CONTEXT);
        twitter_enabled.setChecked(preferences.getBoolean("twitter_connect", false));
    }

    @Override
    public void twitterFailed() {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(XGateApplication.CONTEXT);
        twitter_enabled.setChecked(preferences.getBoolean("twitter_connect", false));
    }

    /**
     * XORs each password char with the key char at the same index, wrapping with i % len. Example:
     * password char 0 pairs with key char 0, and char len pairs with key char 0 again. Output
     * length equals input length, an empty password gives an empty string, and applying the same
     * step to the masked text gives back the original.
     */
    private String passwordHash(String password) {
        String passHash = "";
        String hashString = "KLWEHGF)AS^*_GPYIOShakl;sjfhas0w89725l3jkhL:KHASFQ_DF_AS+_F";
        char[] arrHash = hashString.toCharArray();
        int len = arrHash.length;
        for(int i = 0; i < password.length(); i++) {
            char ch = password.toCharArray()[i];
            char hsh = arrHash[i % len];
            int res = ch ^ hsh;
            char str_res = (char) res;
            passHash = passHash.concat(Character.toString(str_res));
        }
        return passHash;
    }
    
}
