/*
 * Abstract base activity that shows or hides a signal-strength icon and status text when
 * SignalStatusEvent messages arrive on the EventBus, and that keeps the process bound to a Wifi
 * network while the activity is resumed. A connectivity broadcast receiver registered in onResume
 * stores the SSID in XGateApplication.SSID and calls routeNetworkRequestsThroughWifi. That method
 * replaces any earlier NetworkCallback with one that binds the process to Wifi in onAvailable and
 * unbinds it in onLost. onPause unregisters both the receiver and the callback, so routing lasts
 * only from resume to pause. The options menu opens the system Wifi settings.
 */
package com.zalvania.xgate.ui.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.event.SignalStatusEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class XGateActivity extends AppCompatActivity {

    /**
     * findViewById may leave these null, so onCreate checks both before hiding them and setSignal
     * returns early when signal_status is null.
     */
    private ImageView callQuality;
    private TextView signal_status;


    // Records the current SSID and re-routes network requests over Wifi on connectivity changes
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("@@@","NETWORK CHANGED");
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, and then nothing is
            // recorded or routed.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String ssid = wifiInfo.getSSID();
                Log.d("@@@", "NETWORK CONNECTED ssid -->"+ssid);
                XGateApplication.SSID = ssid;
                routeNetworkRequestsThroughWifi();
            }
        }
    };
    /**
     * The current Wifi callback, or null when none is registered; routeNetworkRequestsThroughWifi
     * replaces it and unregisterNetworkCallback sets it back to null.
     */
    ConnectivityManager.NetworkCallback mNetworkCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        signal_status = (TextView) findViewById(R.id.signal_status);
        callQuality = (ImageView)findViewById(R.id.call_quality);

        if (android.os.Build.VERSION.SDK_INT > 9) {
          // Allow network IO on the UI thread
          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
          StrictMode.setThreadPolicy(policy);
        }
        // Registration lets onMessageEvent receive SignalStatusEvent posts, and it lasts until
        // onDestroy, so it spans pause and resume.
        EventBus.getDefault().register(this);

        // Turn off the signal indicators -
        Log.d("@@@@@", "signal_status -->"+signal_status);
        if (signal_status != null) {
            signal_status.setVisibility(View.GONE);
        }
        if (callQuality != null) {
            callQuality.setVisibility(View.GONE);
        }
    }
    /**
     * ThreadMode.MAIN delivers the event on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SignalStatusEvent event) {
        setSignal(event.signal, event.status);
    }

    private void setSignal(int signal, String status) {
        if (signal_status == null) {
            return;
        }
        Log.d("@@@@@","setSignal signal -->"+signal);
        Log.d("@@@@@","setSignal status-->"+status);
        // The task does no background work; onPostExecute runs later on the main thread, so the
        // view updates happen after this handler returns.
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {

                // Both views are made visible first so that case 1000 can hide them again. A value
                // not listed keeps the previous image but still shows both views: signal 3 shows
                // bars_3, 1000 ends with both hidden, and 7 leaves the old image visible.
                callQuality.setVisibility(View.VISIBLE);
                signal_status.setVisibility(View.VISIBLE);
                // Pick the bar image for the signal strength; 1000 hides the indicators
                switch (signal) {
                    case 0:
                        callQuality.setImageResource(R.drawable.no_signal);
                        break;
                    case 1:
                        callQuality.setImageResource(R.drawable.bars_1);
                        break;
                    case 2:
                        callQuality.setImageResource(R.drawable.bars_2);
                        break;
                    case 3:
                        callQuality.setImageResource(R.drawable.bars_3);
                        break;
                    case 4:
                        callQuality.setImageResource(R.drawable.bars_4);
                        break;
                    case 5:
                        callQuality.setImageResource(R.drawable.bars_5);
                        break;
                    case 1000:
                        callQuality.setVisibility(View.GONE);
                        signal_status.setVisibility(View.GONE);
                        break;
                    case -1:
                        callQuality.setImageResource(R.drawable.no_bars);
                        break;
                }
                // The status text is set for every signal value, including 1000, where the text
                // view is already hidden.
                synchronized (this) {
                    signal_status.setText(status);
                }
                super.onPostExecute(v);
            }
        };
        async.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the bus stops delivering events to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register a receiver to route on network changed events
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        // We use network routing while the app is resumed so cleanup the network stuff in onPause
        unregisterReceiver(networkStateReceiver);
        // unregisterNetworkCallback clears the field, so routing starts again only when the
        // receiver next calls routeNetworkRequestsThroughWifi.
        unregisterNetworkCallback(mNetworkCallback);
        super.onPause();
    }

    /**
     * Settings menu - the only option changes the network,
     * so it opens the Wifi Settings screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.xgate_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menu_id = item.getItemId();
        // Other items go straight to the superclass handler, and the Wifi item also returns the
        // superclass result rather than true.
        if (menu_id == R.id.menu_setting) {
            Intent wifi = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            startActivity(wifi);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Each connectivity broadcast calls this again, so dropping the previous callback before
     * registering a new one keeps this activity at one registered request instead of adding one
     * per change.
     */
    protected void routeNetworkRequestsThroughWifi() {

            ConnectivityManager mConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            unregisterNetworkCallback(mNetworkCallback);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // The request matches only Wifi-transport networks, so onAvailable fires for Wifi even
            // when another network is the system default.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            // Release any old callback first and bind the process to the Wifi network when it becomes
            // available, unbinding it when that network is lost
            mNetworkCallback = new ConnectivityManager.NetworkCallback(){
                @Override
                public void onAvailable(Network network){
                    createNetworkRoute(network);
                }

                @Override
                public void onLost(Network network){
                    releaseNetworkRoute();
                }
            };
            // registerNetworkCallback only listens for matching networks; unlike requestNetwork,
            // it does not ask the system to bring one up.
            mConnectivityManager.registerNetworkCallback(builder.build(), mNetworkCallback);
    }

    /**
     * When the argument is non-null, the finally block clears mNetworkCallback even if
     * unregistering throws; a null argument leaves everything unchanged.
     */
    protected void unregisterNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkCallback != null) {
            try {
                mConnectivityManager.unregisterNetworkCallback(networkCallback);
            } finally {
                mNetworkCallback = null;
            }
        }
    }

    /**
     * Binds the whole process to the given network so its sockets and DNS lookups use it, and
     * returns the bind result. API 23 (M) and later use bindProcessToNetwork, and older releases
     * use the static setProcessDefaultNetwork.
     */
    protected boolean createNetworkRoute(Network network) {
        Log.d("@@@","CREATE ROUTE -->"+network);
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean bound = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bound = connectivityManager.bindProcessToNetwork(network);
        } else {
            bound = ConnectivityManager.setProcessDefaultNetwork(network);
        }
        return bound;
    }

    /**
     * Passing null clears the process binding so traffic returns to the system default network;
     * the returned flag is the call's success result.
     */
    protected boolean releaseNetworkRoute() {
        boolean bound;
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bound = connectivityManager.bindProcessToNetwork(null);
        } else {
            bound = ConnectivityManager.setProcessDefaultNetwork(null);
        }
        return bound;
    }
}
