/*
 * Runs one gateway connection session in one of four modes (control, mail, web or weather), chosen
 * by the "MODE" intent extra. onResume rebuilds the views, creates a NetworkManager and wires
 * buttons that each start a ConnectionTask. The task runs a NetworkManager operation on a
 * background thread and gets results back through NetworkManagerCallbacks, which set the shared
 * state and errorConnect fields. When a task ends, handleCompleted either schedules another mail
 * attempt on mHandler or restores the buttons and calls resetButton, which redraws the status row
 * from state. When the router protocol is "maxwell", a background thread polls router status until
 * onPause clears its flag and posts each result to the UI thread for the status bar.
 */
package com.zalvania.xgate.ui.common;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.network.NetworkManager;
import com.zalvania.xgate.network.NetworkManagerCallbacks;
import com.zalvania.xgate.network.SocketCommander;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellException;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellSoapClient;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellStatus;
import com.zalvania.xgate.ui.mail.BigMailOutgoing;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.File;

public class ConnectionActivity extends XGateActivity
{
	private static final String	TAG	= ConnectionActivity.class.getSimpleName();
	/**
	 * Mode values read from the "MODE" extra in onCreate; CONTROL_MODE is used when the extra is
	 * absent.
	 */
	public static final int	CONTROL_MODE	= 1;
	public static final int	MAIL_MODE	= 2;
	public static final int	WEB_MODE	= 3;
	public static final int	WEATHER_MODE	= 4;

	/**
	 * Stays 0 until onCreate reads the extra; onRestoreInstanceState may overwrite it before
	 * onResume reads it.
	 */
	private int		mode			= 0;
	/**
	 * Set by errorConnectToNetwork and cleared by the connect, disconnect and status callbacks;
	 * when true, resetButton shows the failure display instead of the state display.
	 */
	private boolean	errorConnect	= false;

	/**
	 * doInBackground reads these to pick the operation. In control mode NONE checks status,
	 * DISCONNECT connects and CONNECT disconnects; task callbacks move state between them.
	 */
	private static final int	CONNECT_STATE		= 1;
	private static final int	DISCONNECT_STATE	= 2;
	private static final int	NONE_STATE			= 0;

	/**
	 * Pause between Maxwell status polls, passed to Thread.sleep.
	 */
	private static final int	STATUS_BAR_REFRESH_RATE = 1500; // In milliseconds

	private int					state				= NONE_STATE;

	/**
	 * Set just before the external browser activity is launched. While it is true, a web task
	 * calls endXweb instead of startXweb and shows a modal progress dialog instead of the cancel
	 * button; the next CONNECT redraw clears it instead of launching again.
	 */
	private boolean				goneToXWeb			= false;
	/**
	 * Set by the cancel button; it stops web mode's automatic status click and the browser launch
	 * until the user starts a new run from the status or "Go to XWeb" button.
	 */
	private boolean				didCancel			= false;
	/**
	 * The current run; every start replaces it. The cancel handler, the back key, the status bar
	 * and the polling thread all read whichever task is newest.
	 */
	private ConnectionTask		task				= null;
	private NetworkManager		networkManager		= null;
	private ProgressBar			progressbar			= null;
	private Button				connect_cancel_button		= null;
	private TextView			status_button		= null;
	private ProgressBar			mailprogress		= null;
	private RelativeLayout		status_container	= null;
	private Button				send_receive_button	= null;
	private int					correctOrientation	= 0;
	/**
	 * Reset to true on each resume; the task can change it through the setLogin callback, and
	 * resetButton checks it before launching the browser.
	 */
	private boolean 			login = true;
	/**
	 * Only shown when a task starts after returning from the browser; onPostExecute dismisses it
	 * and clears the reference so the next run can show a new one.
	 */
	protected ProgressDialog 	progressDialog 		= null;



    private RelativeLayout   	mail_container   = null;
    private RelativeLayout   	maxwell_status_container   = null;
    private ImageView      		maxwell_signal_strength  = null;
    private ImageView      		maxwell_registration_status  = null;
    private TextView      		maxwell_registration_status_text  = null;

    /**
     * Loop condition for the Maxwell polling thread; set in onResume for a maxwell router and
     * cleared in onPause.
     */
    private boolean bGetMaxwellStatus = false;
    /**
     * Last polled Maxwell values; they are written only inside runnables run on the UI thread and
     * read by updateMaxwellStatusBar.
     */
    private int signalStrength = 0;
    private String registration = "";
    private int internetConnectionStatus = 0;
    /**
     * Starts as "idle"; onResume sets it to "querying status" before the first poll so the text
     * reads "Querying status" until a reply arrives.
     */
    private String callStatus = "idle";
    private String callType = "None";
    boolean wifiStatus = false;

    private TextView progress_name;

    /**
     * Retry limit for mail and weather runs, read from preferences in onCreate.
     */
    private int max_connection_attemp;

	private int wait_seconds_connection_attemp;
	private boolean persist_connection;
	/**
	 * Number of the attempt in the current run: set to 1 when the user starts one and raised by
	 * handleCompleted before each retry.
	 */
	private int connection_attempt_count = 0;
	private TextView log_text = null;

	/**
	 * Written by the polling thread and read by the runnables it posts to the UI thread.
	 */
	private MaxwellStatus maxwellStatus;
	/**
	 * Holds the delayed retry runnables; onDestroy and the cancel handler clear it so a pending
	 * attempt never starts afterwards.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.connection);

		super.onCreate(savedInstanceState);
		Log.d("@@@", "START CONNECTION LOCK ORIENTATION -->" + correctOrientation);

		Intent intent = getIntent();
		// Falls back to CONTROL_MODE when the intent has no "MODE" extra.
		mode = intent.getIntExtra("MODE", CONTROL_MODE);

		Context mContext = XGateApplication.CONTEXT;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The two counts are stored as strings, so parseInt throws if a stored value is not a
		// number; the defaults mean 20 attempts and 60 seconds between them.
		persist_connection = preferences.getBoolean("persist_connection", false);
		max_connection_attemp = Integer.parseInt(preferences.getString("max_connection_attemp", "20"));
		wait_seconds_connection_attemp = Integer.parseInt(preferences.getString("wait_seconds_connection_attemp", "60"));

	}

	/**
	 * Derives the orientation by comparing display width and height: for example, 480 by 800 gives
	 * portrait, 800 by 480 landscape, and equal sides square. Only a log line in onResume uses it.
	 */
	public int  getScreenOrientation(){
    Display getOrient = getWindowManager().getDefaultDisplay();
    int orientation = -1;

    if(getOrient.getWidth()==getOrient.getHeight()){
        orientation = Configuration.ORIENTATION_SQUARE;
    } else {
        if(getOrient.getWidth() < getOrient.getHeight()){
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
    }
    return orientation;
   }

	@Override
	public void finish()
	{
		super.finish();
	}

	/**
	 * All views, listeners and the manager are set up here rather than in onCreate. So every
	 * resume resets state to NONE and login to true, and in control and web modes it calls
	 * resetButton, which in web mode can start a connection without a tap.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("@@@", "RESUMING ZZINSTANCE  goneToXWeb-->" + goneToXWeb);
		Log.d("@@@", "RESUME CONNECTION LOCK ORIENTATION -->" + getScreenOrientation());
		progress_name = (TextView) findViewById(R.id.progress_name);
		// With state back at NONE, the next control run queries status first, and the next web run
		// starts or ends the browser session.
		state = NONE_STATE;
		login = true;
		log_text = (TextView) findViewById(R.id.log_text);

		// Makes the log scrollable; onProgressUpdate scrolls it so the newest line stays visible.
		log_text.setMovementMethod(new ScrollingMovementMethod());



		mailprogress = (ProgressBar) findViewById(R.id.progress);
		// A maximum of 100 matches onProgressUpdate, which scales the reported fraction by 100.
		mailprogress.setMax(100);

		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		Log.d("@@@", "progressbar=" + progressbar);
		progressbar.setVisibility(View.GONE);

		status_button = (TextView) findViewById(R.id.status_button);
		send_receive_button = (Button) findViewById(R.id.send_receive_button);
		connect_cancel_button = (Button) findViewById(R.id.connect_cancel_button);

		// The cancel button stays disabled and hidden until doInBackground shows it for a running
		// task.
		connect_cancel_button.setEnabled(false);
		connect_cancel_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(final View view)
			{
				// Outside mail mode, or with no manager, it cancels at once. In mail mode the
				// popup offers receive or send options depending on whether the transfer is
				// fetching or posting; any other transfer status cancels directly.
				if (mode != MAIL_MODE)
				{
					do_disconnect();
				}
				else if (networkManager == null)
				{
					do_disconnect();
				}
				else
				{

					PopupMenu popup = new PopupMenu(ConnectionActivity.this, view);
					if (networkManager.getConnectionStatus() == SocketCommander.ConnectionStatus.fetchingFromServer)
					{
						popup.getMenuInflater().inflate(R.menu.xfer_recv_cancel_popup, popup.getMenu());
					}
					else if (networkManager.getConnectionStatus() == SocketCommander.ConnectionStatus.postingToServer)
					{
						popup.getMenuInflater().inflate(R.menu.xfer_send_cancel_popup, popup.getMenu());
					}
					else
					{
						do_disconnect();
						return;
					}

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
					{

						public boolean onMenuItemClick(MenuItem item)
						{
							// Each reset item runs its manager action and then falls through to
							// the cancel below; continueNow returns early, so the transfer goes
							// on.
							switch (item.getItemId())
							{
								case R.id.resetOutboundQueue:
									networkManager.resetOutboundQueue();
									break;
								case R.id.resetServer:
									networkManager.resetServer();
									break;
								case R.id.undoBigMail:
									networkManager.undoBigMailTransfer();
									break;
								case R.id.continueNow:
									return true;
							}

							do_disconnect();
							return true;
						}
					});

					popup.show();

				}

			}

			// Cancels the run and sets the attempt count to the limit, so handleCompleted will not
			// schedule another attempt even if the task still finishes.
			private void do_disconnect()
			{
				didCancel = true;
				task.cancel(true);
				task.isActive = false;
				connection_attempt_count = max_connection_attemp;
				// A FINISHED status means the run is waiting between attempts; cancel then has no
				// effect and onCancelled never runs, so completion must be called here.
				if (task.getStatus() == AsyncTask.Status.FINISHED)
				{
					// waiting between attempts: drop the next attempt and end as a cancel does
					mHandler.removeCallbacksAndMessages(null);
					task.handleCompleted(true);
				}
			}
		});
		connect_cancel_button.setVisibility(View.GONE);

		status_container = (RelativeLayout) findViewById(R.id.status_container);
		mail_container = (RelativeLayout) findViewById(R.id.mail_container);
		RelativeLayout progress_container = (RelativeLayout) findViewById(R.id.progress_container);



		// In web mode an existing manager is kept across resumes; every other mode gets a new
		// manager on each resume. The constructor argument is true only in web mode.
		if (mode == WEB_MODE)
		{
			if (networkManager == null)
			{
				networkManager = new NetworkManager(true);
			}
		}
		else
		{
			networkManager = new NetworkManager(false);
		}

		maxwell_status_container = (RelativeLayout) findViewById(R.id.maxwell_status_container);
		maxwell_status_container.setVisibility(View.GONE);
		maxwell_signal_strength = (ImageView) findViewById(R.id.maxwell_signal_strength);
		maxwell_registration_status = (ImageView) findViewById(R.id.maxwell_registration_status);
		maxwell_registration_status_text = (TextView) findViewById(R.id.maxwell_registration_status_text);




		// Only a router whose protocol is "maxwell" gets the status bar and the polling thread,
		// and a new polling thread starts on each such resume.
		if(networkManager.getRouter().getIpproto().equals("maxwell")){

            maxwell_status_container.setVisibility(View.VISIBLE);

            bGetMaxwellStatus = true;

            XGateRouter router = networkManager.getRouter();
			String hostname = router.getIpdialno();
			// The SOAP endpoint is built from the router's dial number field, which is used as the
			// host name.
			String url = "http://" + hostname +"/sdk/sdk.php";
			final MaxwellSoapClient maxwellSoapClient = new MaxwellSoapClient(url);

			// This runs on the UI thread already, so the bar shows "Querying status" before the
			// first poll returns.
			runOnUiThread(new Runnable() {
				public void run() {

				callStatus = "querying status";
	            updateMaxwellStatusBar();
				}
			});

			// Polls the router status until the activity is paused
			Thread threadStatus = new Thread(new Runnable() {
				@Override
				public void run() {

				// The flag is checked once per loop, so after onPause the thread stops after the
				// current call and at most one sleep.
				while(bGetMaxwellStatus){
					try {
						Log.d(TAG,"------- new status call made -------");

						// Uses the device password when one is set and falls back to the router
						// password otherwise.
						maxwellStatus = maxwellSoapClient.getAllStatus(router.getUsername(),router.getDevicePassword()==null?router.getPassword():router.getDevicePassword());

		                Log.d(TAG,"Registration: " + maxwellStatus.getRegistration());
		                Log.d(TAG,"WifiStatus: " + maxwellStatus.isWifiStatus());
		                Log.d(TAG,"Signal strength: " + maxwellStatus.getSignalStrength());
		                Log.d(TAG,"Call status: " + maxwellStatus.getCallStatus());
		                Log.d(TAG,"Call type: " + maxwellStatus.getCallType());
		                Log.d(TAG,"Internet connection status: " + maxwellStatus.getInternetConnectionStatus());
		                Log.d(TAG,"Active connection task: " + (task==null?false:task.isActive));

						// The fields are copied and the views updated inside a UI-thread runnable,
						// because views may only be changed on that thread.
						runOnUiThread(new Runnable() {
							public void run() {
								signalStrength = maxwellStatus.getSignalStrength();
								wifiStatus	    = maxwellStatus.isWifiStatus();
								callType 		= maxwellStatus.getCallType();
								callStatus 		= maxwellStatus.getCallStatus();
								registration    = maxwellStatus.getRegistration();
								internetConnectionStatus = maxwellStatus.getInternetConnectionStatus();

								updateMaxwellStatusBar();
							}
						});

					// The sleep sits inside the try, so after a failed call the loop polls again
					// without the 1500 ms pause.
					Thread.sleep(STATUS_BAR_REFRESH_RATE);
					} catch (MaxwellException e) {
						// A failed poll is shown as a fresh status with wifi off; the icon then
						// shows not registered unless a task is active.
						maxwellStatus = new MaxwellStatus();
						maxwellStatus.setWifiStatus(false);

						runOnUiThread(new Runnable() {
							public void run() {
								signalStrength = maxwellStatus.getSignalStrength();
								wifiStatus	    = maxwellStatus.isWifiStatus();
								callType 		= maxwellStatus.getCallType();
								callStatus 		= maxwellStatus.getCallStatus();
								registration    = maxwellStatus.getRegistration();
								internetConnectionStatus = maxwellStatus.getInternetConnectionStatus();

								updateMaxwellStatusBar();
							}
						});

						Log.e(TAG, "" + e.getMessage());
						e.printStackTrace();
					} catch (InterruptedException e) {
						Log.e(TAG, "" + e.getMessage());
						e.printStackTrace();
					}
					}
				}


	     	});
		threadStatus.start();
         }


		// Mail mode starts in CONNECT_STATE, hides the status row and shows only the send/receive
		// controls and the progress bar.
		if (mode == MAIL_MODE)
		{
			setTitle("Mail Server Connection");
			status_container.setVisibility(View.GONE);
			mail_container.setVisibility(View.VISIBLE);
            progress_name.setContentDescription("Progress displayed below after Send/Receive Email button pressed");
			state = CONNECT_STATE;

			send_receive_button.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{

					// When the outgoing big-mail folder is empty the task starts at once;
					// otherwise BigMailOutgoing opens first, and onActivityResult starts the task
					// only when that screen returns result code 1.
					File folder = new File(Config.BIGMAIL_OUT_DIR);
					int bigMailOutCount = folder.list().length;

					if (bigMailOutCount == 0)
					{
						task = new ConnectionTask(true);
						task.execute();
						task.isActive = true;
						// Marks the first attempt; handleCompleted raises it for each retry up to
						// max_connection_attemp.
						connection_attempt_count = 1;
					}
					else
					{

						Intent intent = new Intent(ConnectionActivity.this, BigMailOutgoing.class);

						startActivityForResult(intent, 1);
					}
				}
			});
		}
		else if (mode == WEATHER_MODE){

            setTitle("Weather Server Connection");
            send_receive_button.setText("Fetch Weather");

            progress_name.setContentDescription("Progress displayed below after Fetch Weather button pressed");

            status_container.setVisibility(View.GONE);
            mail_container.setVisibility(View.VISIBLE);


            state = CONNECT_STATE;

			send_receive_button.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{

					Context mContext  = XGateApplication.getAppContext();

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

					boolean weatherOK	 = preferences.getBoolean("weather_success", false);

					// Once the weather_success preference is true, the button only writes log
					// lines and opens no connection.
					if (weatherOK == true)
					{
													 log_text.append(Util.log("Weather already downloaded. Please hit the Back button to view it"));
													 log_text.append(Util.log("Done"));

					}
					else{

						// The weather run also passes true to the task, so it gets the same retry
						// handling as mail; doInBackground tells the two apart by mode.
						task = new ConnectionTask(true);
						task.execute();
						task.isActive = true;
						connection_attempt_count = 1;
					}
				}
			});

		} else {
			// Control and web modes hide the mail progress row; resetButton then draws the status
			// row and may start a web connection by itself.
			if (mode == WEB_MODE)
			{
				status_container.setVisibility(View.GONE);
			    setTitle("XWeb Connection");
				progress_name.setContentDescription("Progress displayed below after button pressed");
			}
			else
			{
			    setTitle("Connection");
				status_container.setVisibility(View.VISIBLE);
				progress_name.setContentDescription("Progress displayed below after button pressed");
			}
			mail_container.setVisibility(View.GONE);
			progress_container.setVisibility(View.GONE);
			resetButton(true, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("CheckStartActivity", "onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 from the big-mail screen starts the mail task; any other code shows a
		// cancel toast.
		if (resultCode == 1)
		{

			task = new ConnectionTask(true);
			task.execute();
		}
		else
		{
			Toast.makeText(this, "Send/Receive Canceled", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Drops any pending retry so no new task starts after destruction, and cancels a task that
		// is still running.
		mHandler.removeCallbacksAndMessages(null);
		if ((task != null) && (task.getStatus() == AsyncTask.Status.RUNNING))
			task.cancel(true);

	}


	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("@@@", "PAUSING ZZINSTANCE  goneToXWeb-->" + goneToXWeb);
		// Stops the Maxwell polling loop; a running ConnectionTask is left alone.
		bGetMaxwellStatus = false;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These flags survive recreation, so a rebuilt activity keeps its mode and does not repeat
		// the automatic connect or browser launch.
		outState.putBoolean("goneToXWeb", goneToXWeb);
		outState.putBoolean("didCancel", didCancel);
		outState.putInt("mode", mode);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		goneToXWeb = savedInstanceState.getBoolean("goneToXWeb");

		didCancel = savedInstanceState.getBoolean("didCancel");
		mode = savedInstanceState.getInt("mode");
		Log.d("@@@", "RESTORE INSTANCE  goneToXWeb-->" + goneToXWeb);
	}

	/**
	 * Installs the status button listener, which starts a control or web task when the device is
	 * online, then draws the status row. errorConnect takes priority; otherwise the text and icon
	 * follow state.
	 */
	private void resetButton(boolean initial, boolean didConnect)
	{
		final ImageView status_icon = (ImageView) findViewById(R.id.status_icon);
		Log.d("@@@", "resetButton -->" + state);
		Log.d("@@@", "status_button=" + status_button);
		status_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Log.d("@@@", "#################### CLICK");

				// When the device is offline no task is created; the user only sees a log line and
				// a toast.
				if(Util.isOnline() == true){
					didCancel = false;
					task = new ConnectionTask(false);
					task.execute();

				}
				else{

					runOnUiThread(new Runnable() {
					    public void run() {
									 log_text.append(Util.log("Not connected to the network"));
									 Toast.makeText(ConnectionActivity.this, "Not connected to the network", Toast.LENGTH_SHORT).show();
										}

								});
									
				}
			}
		});


		if (!errorConnect)
		{
			if (state == NONE_STATE)
			{
				status_button.setText("Press here for connection state");
				status_icon.setImageResource(R.drawable.questionmark);
				// In web mode the NONE state clicks the button by itself, so opening the activity
				// starts a connection unless the user has canceled.
				if (mode == WEB_MODE)
				{
					if (!didCancel)
					{
						Log.d("@@@", "AUTOCLICK BUTTON 1");
						status_button.performClick();
					}
				}
			}
			else if (state == DISCONNECT_STATE)
			{
				Log.d("@@@", "SHOULD SET DISCONNECT");
				status_button.setText("Connection is DOWN. Tap to connect.");

				status_icon.setImageResource(R.drawable.reddot);
				if (mode == WEB_MODE)
				{
				}
			}
			else if (state == CONNECT_STATE)
			{
				Log.d("@@@", "SHOULD SET CONNECT");

				// For CONNECT in web mode, the external browser is launched only if it has not
				// already been visited, login is true and the user did not cancel; a second
				// CONNECT redraw after returning clears goneToXWeb instead.
				runOnUiThread(new Runnable() {
				  public void run() {
		                status_button.setText("Connection is UP. Tap to disconnect.");
		    			status_icon.setImageResource(R.drawable.greendot);


						if (mode == WEB_MODE)
						{
							status_container.setVisibility(View.VISIBLE);
							if (!goneToXWeb)
							{
								Log.d("@@@", "IS LOGIN -->" + isLogin());

								if (!isLogin())
								{
									Toast.makeText(ConnectionActivity.this, "Sorry, could not login to the server", Toast.LENGTH_SHORT).show();
									Log.d("@@@", "AUTOCLICK BUTTON 2");
								}
								else
								{
									if (!didCancel)
									{
										Log.d("@@@", "START XWEB");

										UserAccount userAccount = new UserAccount();
										Log.d("@@@", "XWEB getWebProxyServer -->" + userAccount.getWebProxyServer());
										Log.d("@@@", "XWEB getWebProxyPort -->" + userAccount.getWebProxyPort());
										Intent intent = new Intent();
										// The browser receives the proxy host and port from
										// UserAccount, plus the homepage; the action string joins
										// the homepage and its type with "|".
										intent.setComponent(new ComponentName("org.mozilla.fennec_xweb", "org.mozilla.gecko.ExternalStartActivity"));
										intent.putExtra("homepage", XGateApplication.XWEB_HOMEPAGE);
										intent.putExtra("hostname", userAccount.getWebProxyServer());
										intent.putExtra("port", userAccount.getWebProxyPort());
										String homepage_type;
										// The homepage type depends only on the application type:
										// "ap_init" for IRIDIUM and "xg_init" for any other type.
										if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM)
										{
											homepage_type = "ap_init";
										}
										else
										{
											homepage_type = "xg_init";
										}
										intent.putExtra("homepage_type", homepage_type);
										Log.d("@@@", "XWEB homepage_type -->" + homepage_type);
										intent.setAction(XGateApplication.XWEB_HOMEPAGE + "|" + homepage_type);
										goneToXWeb = true;

										startActivity(intent);

									}

								}

							}
							else
							{
								goneToXWeb = false;
							}
						}
				  }});


			}
		}
		else
		{
			// The failure display shows a "nocontrol" icon, writes two log lines and shows a
			// toast, whatever state holds.
			if (mode == WEB_MODE)
			{
				status_container.setVisibility(View.VISIBLE);

			}

			log_text.append(Util.log("Sorry, could not connect to network"));
			log_text.append(Util.log("Done"));

			status_icon.setImageResource(R.drawable.nocontrol);
			Toast.makeText(this, "Sorry, could not connect to network", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Signal values 0 to 5 choose a bar image, and any other value shows no signal. The icon reads
	 * registered when wifi is up, registration is "registered" and the call status is "idle", or
	 * whenever a task is active. The text takes the first check that matches: for example, wifi
	 * on, call type "None", internet status 0 and registration "not-registered-searching" give
	 * "Registering".
	 */
	private  void updateMaxwellStatusBar(){

		switch (signalStrength)
		{
		case 0:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_no_signal);
			break;
		case 1:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_1_bar);
			break;
		case 2:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_2_bar);
			break;
		case 3:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_3_bar);
			break;
		case 4:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_4_bar);
			break;
		case 5:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_5_bar);
			break;
		default:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_no_signal);
		}

			if (wifiStatus && registration.equals("registered") && callStatus.equals("idle"))
			{
				maxwell_registration_status.setImageResource(R.drawable.maxwell_iridium_registered);
			}
			else if ((task != null) && (task.isActive == true)	)
			{
				maxwell_registration_status.setImageResource(R.drawable.maxwell_iridium_registered);
			}
			else
			{
				maxwell_registration_status.setImageResource(R.drawable.maxwell_iridium_not_registered);
			}

	     if (callStatus.equals("querying status"))
			{
				maxwell_registration_status_text.setText("Querying status");
			}
		else if (!wifiStatus)
			{
			maxwell_registration_status_text.setText("No Wifi");
			}
		else if (callType.equals("voice"))
			{
				maxwell_registration_status_text.setText("Voice call");
			}

		else if (callType.equals("data"))
			{
				maxwell_registration_status_text.setText("Data call");
			}
		else if (internetConnectionStatus > 0 )
		{
				maxwell_registration_status_text.setText("Data call");
		}
		else if ( registration.equals("not-registered-searching"))
		{
				maxwell_registration_status_text.setText("Registering");
		}
		else if ( !registration.equals("registered"))
		{
				maxwell_registration_status_text.setText("Registration issue");
		}
		else if ( callStatus.equals("idle"))
		{
				maxwell_registration_status_text.setText("Idle");
		}

		else
		{
				maxwell_registration_status_text.setText("---");
		}

	}


	public boolean isLogin()
	{
		return login;
	}

	public void setLogin(boolean login)
	{
		this.login = login;
	}


	/**
	 * The back key is ignored while a task is running and not canceled; during the wait between
	 * retries the task is FINISHED, so back works.
	 */
	@Override
	public void onBackPressed()
	{
		if ( (task == null)  || task.isCancelled() || (task.getStatus() != AsyncTask.Status.RUNNING)  ){
		super.onBackPressed();
		}
	}

	/**
	 * One connection run. It registers itself with the manager as the callback receiver; callbacks
	 * from the background thread set the activity's state fields and route text through
	 * publishProgress, and the completion handlers redraw the UI. isActive is read by the status
	 * bar and the polling log.
	 */
	class ConnectionTask extends AsyncTask<Void, String, Void> implements NetworkManagerCallbacks
	{
		private boolean	didConnect	= false;
		private boolean	mailMode	= false;
		private String	error		= null;

		/**
		 * Set by the code that starts the task and cleared in handleCompleted; it keeps the
		 * Maxwell icon at registered during a run.
		 */
		private boolean isActive = false;

		ConnectionTask(boolean mailMode)
		{
			this.mailMode = mailMode;
		}

		

		@Override
		protected Void doInBackground(Void... unused)
		{
			// The task must be registered before any manager call so that the manager's callbacks
			// reach this run.
			networkManager.setTask(this);
			Log.d("@@@", "#################### MODE="+ mode+" STATE="+state);

			// UI changes are posted to the main thread. After a browser visit, a modal dialog
			// replaces the cancel button, and both start buttons are disabled until
			// handleCompleted enables them again.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					progressbar.setIndeterminate(true);
					progressbar.setVisibility(View.VISIBLE);

					if (!goneToXWeb)
					{
						connect_cancel_button.setEnabled(true);
						connect_cancel_button.setVisibility(View.VISIBLE);
					}
					else
					{

						if (progressDialog == null)
						{
							progressDialog = ProgressDialog.show(ConnectionActivity.this, "Checking modem status", "Please Wait...", true, false);
						}

					}

					status_button.setEnabled(false);
					send_receive_button.setEnabled(false);
				}
			});



			// Mail-mode tasks send and receive mail or weather depending on mode, after clearing
			// the success flag that handleCompleted checks. Other tasks act on the current state.
			if ((mailMode == true) && (mode != WEATHER_MODE))
			{

            	networkManager.setConnectionSuccess(false);
				networkManager.sendReceiveMail();
			}
			else if ((mailMode == true) && (mode == WEATHER_MODE))
			{

            	networkManager.setConnectionSuccess(false);
				networkManager.sendReceiveWeather();
			}
			else if (mode == WEB_MODE)
			{
				if (state == CONNECT_STATE)
				{

					networkManager.disconnectFromNetwork();
				}
				else if ((state == DISCONNECT_STATE) || (state == NONE_STATE))
				{

					// After a browser visit the session is ended; otherwise a new one is started.
					if (goneToXWeb)
					{
						networkManager.endXweb();
					}
					else
					{
						networkManager.startXweb();
					}

				}
			}
			else
			{
				// In control mode, the first tap queries status and later taps toggle between
				// connect and disconnect, using the state that the callbacks set.
				if (state == NONE_STATE)
				{

					networkManager.checkStatus();

				}
				else if (state == DISCONNECT_STATE)
				{
					networkManager.connectToNetwork();
				}
				else if (state == CONNECT_STATE)
				{
					networkManager.disconnectFromNetwork();
				}

			}

			Log.d("@@@", "DONE doInBackground !!!");
			return null;
		}

		@Override
		protected void onProgressUpdate(String... item)
		{
            // check for progress messages

			if ((item[0].startsWith("MAILPROGRESS") == true))
			{

				String[] tokens = item[0].split(":");
				float percentProgress = Float.parseFloat(tokens[1]);

				int ipercentProgress = (int)(percentProgress * 100);

				Log.d("@@@","PROGRESSBAR -->" + ipercentProgress);

				mailprogress.setProgress(ipercentProgress);
			}
			else
			{
				Log.d("@@@", "PROGRESS UPDATE--> " + item[0]);
				log_text.append(item[0]);

				Layout layout = log_text.getLayout();
				if (layout != null)
				{
					// The scroll distance is the bottom of the last line minus the current scroll
					// and the view height: for example, 900 minus 300 minus 500 scrolls down by
					// 100 pixels.
					int scrollDelta = layout.getLineBottom(log_text.getLineCount() - 1) - log_text.getScrollY() - log_text.getHeight();
					if (scrollDelta > 0)
					{
						log_text.scrollBy(0, scrollDelta);
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void unused)
		{
			// Dismissed here because the dialog is only shown while the task runs.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			handleCompleted(false);
		}

		/**
		 * Retries only when persist_connection is on, the run is mail or weather, the manager
		 * reports no success, the run was not canceled, and the count is below the limit. With a
		 * limit of 20 and 60 seconds, a failed first attempt raises the count to 2 and starts
		 * attempt 2 after 60000 ms; a failed attempt 20 fails the test, since 20 is not below 20,
		 * and ends the run.
		 */
		private void handleCompleted(boolean canceled)
		{
			Log.d("@@@", "DONE ASYNC" + " canceled=" + canceled);
			task.isActive = false;

			boolean connection_success = networkManager.getConnectionSuccess();

            if ( (persist_connection) && (mailMode) && (connection_attempt_count < max_connection_attemp) &&  (!connection_success) && (!canceled)){

            			connection_attempt_count = connection_attempt_count+1;

                        String message = "waiting for " +  wait_seconds_connection_attemp + " seconds before making a new connection attempt";
					    log_text.append(Util.log(message));

		                Runnable codeToRun = new Runnable()
			            {
		               	@Override
		                public void run()
		                {
		                	Log.d("@@@", "NEW CONNECTION ATTEMPT #"+connection_attempt_count + "/" + max_connection_attemp);

		                	String message = "new connection attempt #" + connection_attempt_count + "/" + max_connection_attemp;
    					    log_text.append(Util.log(message));
		                	task = new ConnectionTask(true);
							task.execute();
							task.isActive = true;

							connect_cancel_button.setEnabled(true);
							connect_cancel_button.setVisibility(View.VISIBLE);

		                }
		            	};

				    // The 1000L factor makes the delay a long value.
				    mHandler.postDelayed(codeToRun, wait_seconds_connection_attemp * 1000L);

            }

            else{
            	// Final branch: hides the progress and cancel controls and enables both buttons.
            	// In web mode the send/receive button becomes "Go to XWeb", which starts a new web
            	// task.
            	progressbar.setVisibility(View.GONE);
				connect_cancel_button.setEnabled(false);
				connect_cancel_button.setVisibility(View.GONE);

				if (mode == WEB_MODE)
				{
					mail_container.setVisibility(View.VISIBLE);
					send_receive_button.setVisibility(View.VISIBLE);
					send_receive_button.setText("Go to XWeb");
					send_receive_button.setEnabled(true);
					send_receive_button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							if(Util.isOnline() == true){
			                    didCancel = false;
								task = new ConnectionTask(false);
								task.execute();
								task.isActive = true;
							}
							else{
								runOnUiThread(new Runnable() {
									public void run() {
								       			log_text.append(Util.log("Not connected to the network"));
							                    Toast.makeText(ConnectionActivity.this, "Not connected to the network", Toast.LENGTH_SHORT).show();

									}

								});
							}
						}
					});
				}
				status_button.setEnabled(true);
				send_receive_button.setEnabled(true);

				if (canceled)
				{
					log_text.append(Util.log("Canceled operation"));
					log_text.append(Util.log("Done"));
					Toast.makeText(ConnectionActivity.this, "Canceled operation", Toast.LENGTH_SHORT).show();
				}

				// Mail mode does not redraw the status row, which stays hidden there; every other
				// mode calls resetButton.
				if (mode == MAIL_MODE)
				{
				}
				else if (mode == WEB_MODE)
				{
					resetButton(false, didConnect);
				}
				else
				{
					resetButton(false, didConnect);
				}
            }


		}

		/**
		 * Forwards the manager's login result to the activity, where resetButton checks it before
		 * launching the browser.
		 */
		@Override
		public void setLogin(boolean login)
		{
			ConnectionActivity.this.setLogin(login);
		}

		@Override
		protected void onCancelled()
		{
			// onCancelled runs on the UI thread once the task is canceled; passing true skips the
			// retry and writes the cancel messages.
			super.onCancelled();
			handleCompleted(true);
		}

		@Override
		public void appendLog(String log)
		{
			Log.d("@@@", "publishProgress");
			// Log text from the background thread goes through publishProgress, so
			// onProgressUpdate adds it on the UI thread.
			publishProgress(log);

		}

		@Override
		public void setMailProgress(float value)
		{
			// The fraction is sent as text with a prefix so that onProgressUpdate can tell it
			// apart from log lines.
			publishProgress("MAILPROGRESS:"+value);
		}

		@Override
		public void didConnectToNetwork()
		{
			// Setting CONNECT_STATE makes the next control run disconnect and makes resetButton
			// show the UP display.
			didConnect = true;
			errorConnect = false;
			state = CONNECT_STATE;
		}

		@Override
		public void didFinishSendReceiveMail()
		{
			Log.d("@@@", "didFinishSendReceiveMail");
		}

		@Override
		public void didFinishSendReceiveWeather()
		{
			Log.d("@@@", "didFinishSendReceiveWeather");
		}


		@Override
		public void errorConnectToNetwork(String error)
		{
			didConnect = false;
			// errorConnect makes resetButton show the failure display, and the message is also
			// added to the log.
			errorConnect = true;
			this.error = error;
			publishProgress(error);
		}

		@Override
		public void didDisconnectFromNetwork()
		{
			Log.d("@@@", "DID DISCONNECT");
			// Setting DISCONNECT_STATE makes the next control run connect.
			state = DISCONNECT_STATE;
			errorConnect = false;
		}

		@Override
		public void didGetStatusFromNetwork(int status)
		{
			Log.d("@@@", "DID GET STATUS -->" + status);
			// didConnect is set even when the reported status is disconnected; any status other
			// than connected or disconnected returns state to NONE, so the next run checks status
			// again.
			didConnect = true;
			errorConnect = false;
			if (status == NetworkManager.CONNECTED_STATUS)
			{
				state = CONNECT_STATE;
			}
			else if (status == NetworkManager.DISCONNECTED_STATUS)
			{
				state = DISCONNECT_STATE;
			}
			else
			{
				state = NONE_STATE;
			}
		}
	}

}
