/*
 * Serves as the app's home screen. On creation it reads and clears a one-shot splash-suppression
 * preference, starts UdpReceiverService and, on API 23 and later, asks for any of its seven
 * runtime permissions that are not yet granted. Each onResume then either launches SplashActivity
 * once per process or builds the menu. When building the menu it redirects to UserSettingsActivity
 * if the account is not configured and starts the POP service if it is. The menu has two layouts
 * chosen by XGateApplication.APP_TYPE: a scrolling list of rows for every type except IRIDIUM, and
 * an icon grid for IRIDIUM whose labels are sized from the screen width in dp.
 */
package com.zalvania.xgate.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fsck.k9.activity.Accounts;
import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.XGateApplication.XGateAppType;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.service.UdpReceiverService;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.common.HelpActivity;
import com.zalvania.xgate.ui.common.SocialMediaEntryActivity;
import com.zalvania.xgate.ui.common.TopLevelSocialMediaActivity;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.ui.mail.TopLevelMailActivity;
import com.zalvania.xgate.ui.settings.SettingsTopLevelActivity;
import com.zalvania.xgate.ui.settings.UserSettingsActivity;
import com.zalvania.xgate.ui.weather.TopLevelWeatherActivity;
import com.zalvania.xgate.util.Config;

/**
 * Click handlers are attached in onResume, so they are rebuilt each time the screen returns to the
 * foreground. setOnClickListener replaces the previous handler rather than adding a second one, so
 * repeated resumes do not stack handlers.
 */
public class TopLevelActivity extends XGateActivity {

    /**
     * Whether this instance may show the splash. The initializer is always overwritten in onCreate
     * from the NO_SPLASH preference before onResume reads it.
     */
    boolean showSplash = true;

    /**
     * Request code sent with the permission request so the result callback can be matched to this
     * batch.
     */
    private static final int PERMISSIONS_REQUEST = 12345;
    /**
     * Checked and requested as one batch: if any single permission is missing, the whole array is
     * requested again.
     */
    private String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS};

    /**
     * Window features must be requested before the content view is set, so requestWindowFeature
     * comes first; the platform throws if it is called after setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.top_level);

        // The NO_SPLASH flag only suppresses the splash for this one start
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
        // The editor is created before the read, but the read still sees the stored value because
        // nothing is applied until commit().
        SharedPreferences.Editor editor = prefs.edit();
        // Negated because a stored true means skip. An absent key gives false, so showSplash
        // becomes true.
        showSplash = !prefs.getBoolean("NO_SPLASH", false);
        editor.putBoolean("NO_SPLASH", false);
        // commit() writes synchronously, so the reset to false is stored before onResume runs.
        // Example: NO_SPLASH true gives showSplash false here, and false is stored for the next
        // creation.
        editor.commit();

        // Started on every creation. startService on an already running service does not create a
        // second instance; it delivers another start command to the existing one.
        Intent serviceIntent = new Intent(this, UdpReceiverService.class);
        startService(serviceIntent);

        // Runtime permission prompts exist only from API 23 (M). Below that, nothing is requested
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissionsGranted(permissions)) {
                shouldShowRequestPermissionRationale(permissions);
                // The answer arrives in onRequestPermissionsResult tagged with
                // PERMISSIONS_REQUEST.
                this.requestPermissions(permissions, PERMISSIONS_REQUEST);
            }
        }
    }

    /**
     * Returns true as soon as any permission in the array should show a rationale, and false for
     * an empty array or when none does. The inner call passes a single String, so it resolves to
     * the framework's Activity method rather than recursing into this array overload.
     */
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            // The version check inside the loop guards the platform method, which exists only from
            // API 23. On older devices the loop finishes and false is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.shouldShowRequestPermissionRationale(permission))
                    return true;
            }
        }
        return false;
    }

    /**
     * Short-circuits on the first permission that is not granted; an empty array yields true.
     * ActivityCompat makes the check callable on every API level.
     */
    private boolean hasPermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on every return to the foreground, not only after creation, so the splash check, the
     * account check and all view wiring repeat each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Read once here and captured by the two social-media grid handlers. They query it at
        // click time, so values saved later in Settings are still seen.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);

        // SHOWED_SPLASH is static, so the splash appears at most once per process even if this
        // activity is recreated. When the splash is started, the rest of this method is skipped
        // and the menu is built on the next onResume.
        if (XGateApplication.SHOWED_SPLASH == false && showSplash) {
            XGateApplication.SHOWED_SPLASH = true;

            Intent intent = new Intent();
            intent.setClass(this, SplashActivity.class);
            this.startActivity(intent);
        } else {            
            // A fresh UserAccount is built on every resume. The predict_wind handlers below
            // capture this instance, while the photo handlers build their own at click time.
            final UserAccount userAccount = new UserAccount();
            // If the account is not configured the user is sent to UserSettingsActivity. The menu
            // below is still wired, so it is ready when the user comes back.
            if (!userAccount.isConfigured()) {
                Intent intent = new Intent();
                intent.setClass(this, UserSettingsActivity.class);
                
                this.startActivity(intent);
            } else {
                final TextView account_name_text = (TextView) findViewById(R.id.account_name_text);
                account_name_text.setText(userAccount.getUsername());

                // The POP service is started only when an account is configured. CONTEXT is cast
                // to XGateApplication, so it must hold the application object.
                XGateApplication app = (XGateApplication) XGateApplication.CONTEXT;
                app.startPopService();
            }
            
            // Each branch hides the other container, so exactly one of list_container and
            // iridium_grid is visible after this block.
            if (XGateApplication.APP_TYPE != XGateAppType.IRIDIUM) {
                final ScrollView list_container = (ScrollView) findViewById(R.id.list_container);
                list_container.setVisibility(View.VISIBLE);

                final LinearLayout iridium_grid = (LinearLayout) findViewById(R.id.iridium_grid);
                iridium_grid.setVisibility(View.GONE);

                final RelativeLayout phone_container = (RelativeLayout) findViewById(R.id.phone_container);
                // The install check runs on a pool thread via THREAD_POOL_EXECUTOR, so it does not
                // queue behind other AsyncTasks on the default serial executor. onPostExecute then
                // runs on the UI thread, where the phone row is shown with a handler or hidden.
                new AsyncTask<Void, Void, Void>() {

                    // Written in doInBackground and read in onPostExecute. AsyncTask makes the
                    // background write visible to the UI-thread read.
                    boolean installed = false;

                    protected Void doInBackground(Void... params) {
                        try {
                            installed = XGateApplication.checkPhoneInstalled(TopLevelActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    protected void onPostExecute(Void result) {

                        if (installed) {
                            phone_container.setVisibility(View.VISIBLE);
                            phone_container.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    XGateApplication.startPhone(TopLevelActivity.this);
                                }
                            });
                        } else {
                            phone_container.setVisibility(View.GONE);
                        }

                        super.onPostExecute(result);
                    }

                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                final RelativeLayout social_media_container = (RelativeLayout) findViewById(R.id.social_media_container);
                // The social-media row is hidden for every type reaching this branch. Its handler
                // opens TopLevelSocialMediaActivity if the row is ever shown.
                social_media_container.setVisibility(View.GONE);
                social_media_container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(TopLevelActivity.this, TopLevelSocialMediaActivity.class);
                        TopLevelActivity.this.startActivity(intent);
                    }
                });

                final RelativeLayout weather_container = (RelativeLayout) findViewById(R.id.weather_container);
                // Inside this branch APP_TYPE is never IRIDIUM, so XGATE is the only type that
                // keeps the weather row clickable; every other type hides it.
                if (XGateApplication.APP_TYPE == XGateAppType.IRIDIUM ||
                        XGateApplication.APP_TYPE == XGateAppType.XGATE)
                {
                    weather_container.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(TopLevelActivity.this, TopLevelWeatherActivity.class);
                            TopLevelActivity.this.startActivity(intent);
                        }
                    });
                } else {
                    weather_container.setVisibility(View.GONE);
                }

                final RelativeLayout predict_wind_container = (RelativeLayout) findViewById(R.id.predict_wind_container);
                // The external app's configuration is checked at click time. If
                // checkPredictWindConfig passes, an explicit ComponentName starts the external
                // activity with the account's credentials; otherwise the application shows its own
                // dialog.
                predict_wind_container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final XGateApplication app = (XGateApplication) XGateApplication.CONTEXT;
                        boolean installed = app.checkPredictWindConfig(TopLevelActivity.this);

                        if (installed) {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.predictwind.offshore", "com.predictwind.offshore.external.MailCredentials"));
                            String username = userAccount.getUsername();
                            String domain = userAccount.getDomain();
                            intent.putExtra("username", username + "@" + domain);
                            intent.putExtra("password", userAccount.getPassword());
                            TopLevelActivity.this.startActivity(intent);
                        } else {
                            app.getPredictWindDialog(TopLevelActivity.this);
                        }
                    }
                });

                final RelativeLayout send_image_container = (RelativeLayout) findViewById(R.id.send_image_container);
                // Copies each field of the app's UserAccount into a com.fsck.k9.xgate.UserAccount
                // built at click time. That account and APP_DOMAIN are assigned to static fields
                // before startActivity, so they hold the current account when Accounts starts.
                send_image_container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.fsck.k9.xgate.UserAccount account = new com.fsck.k9.xgate.UserAccount();
                        UserAccount xgateAccount = new UserAccount();
                        account.setDomain(xgateAccount.getDomain());
                        account.setName(xgateAccount.getName());
                        account.setPassword((xgateAccount.getPassword()));
                        account.setServerIp(xgateAccount.getServerIp());
                        account.setServerName(xgateAccount.getServerName());
                        account.setUsername(xgateAccount.getUsername());
                        account.setReplyTo(xgateAccount.getReplyTo());
                        com.fsck.k9.xgate.UserAccount.DEFAULT_USER_ACCOUNT = account;
                        com.fsck.k9.xgate.UserAccount.APP_DOMAIN = XGateApplication.APP_DOMAIN;

                        Intent intent = new Intent();
                        // Accounts is started with compose set to true in its extras; the log
                        // lines only echo that value.
                        intent.putExtra("compose", true);
                        boolean compose = intent.getBooleanExtra("compose", false);
                        Log.d("@@@@", "Accounts.EXTRA_COMPOSE -->compose");
                        Log.d("@@@@", "SET compose -->" + compose);
                        
                        intent.setClass(TopLevelActivity.this, Accounts.class);
                        TopLevelActivity.this.startActivity(intent);
                    }
                });

                final RelativeLayout settings_container = (RelativeLayout) findViewById(R.id.settings_container);
                settings_container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(TopLevelActivity.this, SettingsTopLevelActivity.class);
                        TopLevelActivity.this.startActivity(intent);
                    }
                });

                final RelativeLayout connection_control_container = (RelativeLayout) findViewById(R.id.connection_control_container);
                connection_control_container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // The MODE extra selects CONTROL_MODE here, while the web row passes
                        // WEB_MODE to the same ConnectionActivity.
                        intent.putExtra("MODE", ConnectionActivity.CONTROL_MODE);
                        intent.setClass(TopLevelActivity.this, ConnectionActivity.class);
                        TopLevelActivity.this.startActivity(intent);
                    }
                });
                // Router type 0 hides the connection control row and any other type shows it.
                // Config.getCurrentRouter() is read on each resume, so a router change takes
                // effect when the screen returns.
                if (Config.getCurrentRouter().getRouterType() == 0) {
                    connection_control_container.setVisibility(View.GONE);
                } else {
                    connection_control_container.setVisibility(View.VISIBLE);
                }

                final RelativeLayout mail_container = (RelativeLayout) findViewById(R.id.mail_container);
                mail_container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(TopLevelActivity.this, TopLevelMailActivity.class);
                        TopLevelActivity.this.startActivity(intent);
                    }
                });

                final TextView version_txt = (TextView) findViewById(R.id.version_txt);
                // Rebuilt from XGateApplication.VERSION on every resume.
                version_txt.setText("Version " + XGateApplication.VERSION);

                final TextView help_view = (TextView) findViewById(R.id.help_view);
                // IRIDIUM never reaches this branch, so SATFI is the only type whose help label
                // changes here. Other types keep the label from the layout.
                if (XGateApplication.APP_TYPE == XGateAppType.IRIDIUM) {
                    help_view.setText("Iridium Mail & Web Help");
                } else if (XGateApplication.APP_TYPE == XGateAppType.SATFI) {
                    help_view.setText("Sat-Fi Help");
                }

                final RelativeLayout web_container = (RelativeLayout) findViewById(R.id.web_container);
                // Opens ConnectionActivity in WEB_MODE only when checkXWebConfig passes; otherwise
                // the application's dialog is shown instead.
                web_container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final XGateApplication app = (XGateApplication) XGateApplication.CONTEXT;
                        boolean installed = app.checkXWebConfig(TopLevelActivity.this);

                        if (installed) {
                            Intent intent = new Intent();
                            intent.putExtra("MODE", ConnectionActivity.WEB_MODE);
                            intent.setClass(TopLevelActivity.this, ConnectionActivity.class);
                            TopLevelActivity.this.startActivity(intent);
                        } else {
                            app.getXWebDialog(TopLevelActivity.this);
                        }
                    }
                });

                final RelativeLayout help_container = (RelativeLayout) findViewById(R.id.help_container);
                help_container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(TopLevelActivity.this, HelpActivity.class);
                        TopLevelActivity.this.startActivity(intent);
                    }
                });
            } else {
                
                // Grid layout for IRIDIUM. Its icons start the same activities as the list rows,
                // with two social-media icons in place of the single list row.
                final LinearLayout iridium_grid = (LinearLayout) findViewById(R.id.iridium_grid);
                iridium_grid.setVisibility(View.VISIBLE);

                final ScrollView list_container = (ScrollView) findViewById(R.id.list_container);
                list_container.setVisibility(View.GONE);

                // Locks the grid to portrait, following the sensor so either portrait orientation
                // is allowed.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                final ImageButton imageButtonSettings = (ImageButton) findViewById(R.id.imageButtonSettings);
                imageButtonSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(TopLevelActivity.this, SettingsTopLevelActivity.class);
                        TopLevelActivity.this.startActivity(intent);
                    }
                });

                final ImageButton imageButtonWeather = (ImageButton) findViewById(R.id.imageButtonWeather);
                imageButtonWeather.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(TopLevelActivity.this, TopLevelWeatherActivity.class);
                        TopLevelActivity.this.startActivity(intent);
                    }
                });

                final ImageButton imageButtonMail = (ImageButton) findViewById(R.id.imageButtonMail);
                imageButtonMail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(TopLevelActivity.this, TopLevelMailActivity.class);
                        TopLevelActivity.this.startActivity(intent);
                    }
                });

                final ImageButton imageButtonHelp = (ImageButton) findViewById(R.id.imageButtonHelp);
                imageButtonHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(TopLevelActivity.this, HelpActivity.class);
                        TopLevelActivity.this.startActivity(intent);
                    }
                });

                final ImageButton imageButtonFacebook = (ImageButton) findViewById(R.id.imageButtonFacebook);
                imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the entry screen in FACEBOOK_MODE only when an fb_email preference
                        // exists; a missing key shows a toast pointing to Settings.
                        if (sharedPrefs.getString("fb_email", null) == null) {
                            Toast.makeText(TopLevelActivity.this, "Please configure Facebook in Settings.", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("MODE", SocialMediaEntryActivity.FACEBOOK_MODE);
                            intent.setClass(TopLevelActivity.this, SocialMediaEntryActivity.class);
                            TopLevelActivity.this.startActivity(intent);
                        }
                    }
                });

                final ImageButton imageButtonWeb = (ImageButton) findViewById(R.id.imageButtonWeb);
                imageButtonWeb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final XGateApplication app = (XGateApplication) XGateApplication.CONTEXT;
                        // Same check and fallback as the web row in the list layout.
                        boolean installed = app.checkXWebConfig(TopLevelActivity.this);

                        if (installed) {
                            Intent intent = new Intent();
                            intent.putExtra("MODE", ConnectionActivity.WEB_MODE);
                            intent.setClass(TopLevelActivity.this, ConnectionActivity.class);
                            TopLevelActivity.this.startActivity(intent);
                        } else {
                            app.getXWebDialog(TopLevelActivity.this);
                        }
                    }
                });

                final ImageButton predictWindButton = (ImageButton) findViewById(R.id.imageButtonPredictWind);
                predictWindButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final XGateApplication app = (XGateApplication) XGateApplication.CONTEXT;
                        // Same flow as the list's predict_wind row, using the account captured at
                        // this resume.
                        boolean installed = app.checkPredictWindConfig(TopLevelActivity.this);

                        if (installed) {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.predictwind.offshore", "com.predictwind.offshore.external.MailCredentials"));
                            String username = userAccount.getUsername();
                            String domain = userAccount.getDomain();
                            intent.putExtra("username", username + "@" + domain);
                            intent.putExtra("password", userAccount.getPassword());
                            TopLevelActivity.this.startActivity(intent);
                        } else {
                            app.getPredictWindDialog(TopLevelActivity.this);
                        }
                    }
                });

                final ImageButton imageButtonConnection = (ImageButton) findViewById(R.id.imageButtonConnection);
                imageButtonConnection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Same CONTROL_MODE start as the list's connection row. The grid always
                        // keeps this icon, whatever the router type.
                        intent.putExtra("MODE", ConnectionActivity.CONTROL_MODE);
                        intent.setClass(TopLevelActivity.this, ConnectionActivity.class);
                        TopLevelActivity.this.startActivity(intent);
                    }
                });

                final ImageButton imageButtonTwitter = (ImageButton) findViewById(R.id.imageButtonTwitter);
                imageButtonTwitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Gated on the boolean twitter_connect preference, which defaults to false
                        // when absent, so an unset key shows the toast.
                        boolean connected = sharedPrefs.getBoolean("twitter_connect", false);
                        if (!connected) {
                            Toast.makeText(TopLevelActivity.this, "Please configure Twitter in Settings.", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("MODE", SocialMediaEntryActivity.TWITTER_MODE);
                            intent.setClass(TopLevelActivity.this, SocialMediaEntryActivity.class);
                            TopLevelActivity.this.startActivity(intent);
                        }
                    }
                });

                final ImageButton imageButtonPhotos = (ImageButton) findViewById(R.id.imageButtonPhotos);
                imageButtonPhotos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same account copy as the list's send_image row: the statics are filled
                        // before Accounts starts with compose set to true.
                        com.fsck.k9.xgate.UserAccount account = new com.fsck.k9.xgate.UserAccount();
                        UserAccount xgateAccount = new UserAccount();
                        account.setDomain(xgateAccount.getDomain());
                        account.setName(xgateAccount.getName());
                        account.setPassword((xgateAccount.getPassword()));
                        account.setServerIp(xgateAccount.getServerIp());
                        account.setServerName(xgateAccount.getServerName());
                        account.setUsername(xgateAccount.getUsername());
                        account.setReplyTo(xgateAccount.getReplyTo());
                        com.fsck.k9.xgate.UserAccount.DEFAULT_USER_ACCOUNT = account;
                        com.fsck.k9.xgate.UserAccount.APP_DOMAIN = XGateApplication.APP_DOMAIN;

                        Intent intent = new Intent();
                        intent.putExtra("compose", true);
                        boolean compose = intent.getBooleanExtra("compose", false);
                        Log.d("@@@@", "Accounts.EXTRA_COMPOSE -->compose");
                        Log.d("@@@@", "SET compose -->" + compose);
                        
                        intent.setClass(TopLevelActivity.this, Accounts.class);
                        TopLevelActivity.this.startActivity(intent);
                    }
                });

                // Scale the grid labels to the screen width in dp
                Display display = getWindowManager().getDefaultDisplay();
                // getWidth returns pixels; dividing by density below converts the width to dp.
                int width = display.getWidth();
                Log.d("@@@@", "Screen width -->" + width);

                final float scale = getResources().getDisplayMetrics().density;
                Log.d("@@@@", "Screen density -->" + scale);
                
                // Example: 1080 px at density 3.0 gives 360 dp and picks 11; 1440 px at 2.0 gives
                // 720 dp and picks 17.
                float scaled_width = width / scale;
                Log.d("@@@@", "Screen scaled_width -->" + scaled_width);
                
                // The bands are half-open: 320 up to below 480 gives 11, 480 up to below 720 gives
                // 13, 720 and up gives 17, and anything under 320 dp keeps 8.
                int mTextSize = 8;
                if (scaled_width >= 320 && scaled_width < 480) {
                    mTextSize = 11;
                } else if (scaled_width >= 480 && scaled_width < 720) {
                    mTextSize = 13;
                } else if (scaled_width >= 720) {
                    mTextSize = 17;
                }
                
                Log.d("@@@@", "Screen text size (dp) -->" + mTextSize);
                
                // Sizes are applied in sp, so the user's font scale still multiplies the value
                // chosen from the dp width.
                TextView mTextView = (TextView)findViewById(R.id.textViewSettings);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
                
                mTextView = (TextView)findViewById(R.id.textViewWeather);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
                
                mTextView = (TextView)findViewById(R.id.textViewMail);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
                
                mTextView = (TextView)findViewById(R.id.textViewHelp);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
                
                mTextView = (TextView)findViewById(R.id.textViewFacebook);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
                
                mTextView = (TextView)findViewById(R.id.textViewWeb);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
                
                mTextView = (TextView)findViewById(R.id.textViewConnection);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
                
                mTextView = (TextView)findViewById(R.id.textViewTwitter);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
                
                mTextView = (TextView)findViewById(R.id.textViewPhotos);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
                
                // The ten sized labels match the ten grid icons one for one, so a new icon needs
                // its label added to this list.
                mTextView = (TextView)findViewById(R.id.textViewPredictWind);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
                
            }
        }
    }
}
