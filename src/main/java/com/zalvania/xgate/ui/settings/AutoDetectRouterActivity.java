/*
 * Probes each router in Config.ROUTERS_IN_ORDER with a plain TCP connect to see which ones answer,
 * then hands the names of the responsive ones back to the calling activity. onCreate reads the
 * diagnostics setting and starts an AsyncTask. Its background thread walks the list and publishes
 * (index, code) pairs, which the UI thread turns into log lines, progress and an accessibility
 * hint. The found names go into a result Intent under the "routers" extra, with a count, or -1
 * when cancelled, deciding the result code. When diagnostics are on, a normal finish leaves the
 * screen open showing the log instead of returning.
 */
package com.zalvania.xgate.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

public class AutoDetectRouterActivity extends XGateActivity
{

    /**
     * Scrollable log that receives one line per probe outcome.
     */
    private TextView log_text = null;
    /**
     * Indeterminate spinner, hidden only when a scan finishes with diagnostics on.
     */
    private ProgressBar progressbar = null;
    /**
     * Determinate bar on a 0–100 scale, advanced before each probe.
     */
    private ProgressBar autodetectprogress = null;

    private Button autodetect_cancel_button = null;

    private boolean didCancel = false;

    /**
     * Written by the background thread on every loop pass.
     */
    private XGateRouter selectedRouter = null;

    private XGateRouter routerToDisplay = null;

    private ArrayAdapter<String> routeradapter = null;

    /**
     * Created at the start of doInBackground and filled there, then delivered as the "routers"
     * extra.
     */
    private ArrayList<String> detectedRouterNames;

    private int mCounter = 0;

    private UserAccount userAccount = null;

    private boolean showDiagnostics;

    /**
     * Count of found routers, or -1 after cancellation; it stays 0 until onPostExecute or
     * onCancelled assigns it.
     */
    private int mDetectedRouters = 0;

    private Context mContext;

    private AsyncTask<String, Integer, Integer> task;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_detect_router);

        setTitle("Autodetect Router");

        mContext = this;

        log_text = (TextView) findViewById(R.id.log_text);
        log_text.setMovementMethod(new ScrollingMovementMethod());

        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        progressbar.setVisibility(View.VISIBLE);

        autodetectprogress = (ProgressBar) findViewById(R.id.progress);
        autodetectprogress.setMax(100);

        userAccount = new UserAccount();

        showDiagnostics = userAccount.isShowDiagnosticMessages();

        // The empty string argument is never read by doInBackground.
        task = new AutoDetectRouter().execute("");

    }



    private class AutoDetectRouter extends AsyncTask<String, Integer, Integer>
    {

        @Override
        protected Integer doInBackground(String... params)
        {
            // Code 2 asks the UI thread for the accessibility toast; the index 0 is ignored for
            // that code.
            publishProgress(0, 2);

            detectedRouterNames = new ArrayList<String>();

            for (int x = 0; x < Config.ROUTERS_IN_ORDER.size(); x++)
            {
                selectedRouter = Config.ROUTERS_IN_ORDER.get(x);
                // Each pass makes the router being tried the current one in Config, so after the
                // loop Config holds the last router probed, not necessarily a reachable one.
                Config.setCurrentRouter(selectedRouter);

                String ip_address = selectedRouter.getIpdialno();
                int port = selectedRouter.getIpdialport();

                // Code 0 moves the bar; with 4 routers, index 2 gives 2 * 100.0 / 4 = 50, so the
                // bar never reaches 100 inside the loop.
                publishProgress(x, 0);

                Log.d("@@@", "TRYING ROUTER -->" + selectedRouter.getName());

                if (isReachableByTcp(ip_address, port, Config.IP_CONNECTION_TIMEOUT))
                {
                    publishProgress(x, 1);
                    Log.d("@@@", "ROUTER " + selectedRouter.getName() + " at ip "+ip_address+" IS REACHABLE ON PORT "+port);
                    detectedRouterNames.add(selectedRouter.getName());
                } else
                {
                    publishProgress(x, -1);
                    Log.d("@@@", "CANNOT REACH ROUTER " + selectedRouter.getName() + " at ip "+ip_address+" ON PORT "+port);
                }

                // Cancellation is checked only after a probe, so a connect already under way runs
                // until it succeeds or times out.
                if (isCancelled()) break;
            }


            Log.d("@@@", "<-- POTENTIALLY DETECTED " + detectedRouterNames.size() + " ROUTER(S)");

            if (isCancelled())
            {

                // -1 marks cancellation; every result handler maps a negative count to
                // RESULT_CANCELED.
                return -1;
            }

            return detectedRouterNames.size();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            Log.d("@@@", "<-- AUTO DETTECTING ROUTER -->");
            log_text.append(Util.log("auto detecting routers"));

            // The button calls cancel(true), after which AsyncTask delivers onCancelled instead of
            // onPostExecute.
            autodetect_cancel_button = (Button) findViewById(R.id.connect_cancel_button);
            autodetect_cancel_button.setEnabled(true);
            autodetect_cancel_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    cancel(true);
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);

            // values[0] is the router index, values[1] the kind of update
            switch (values[1])
            {
                case 1:
                    routerToDisplay = Config.ROUTERS_IN_ORDER.get(values[0]);

                    log_text.append(Util.log("We may have found " + routerToDisplay.getName()));
                    break;
                case 0:
                    autodetectprogress.setProgress((int) (values[0] * 100.0 / Config.ROUTERS_IN_ORDER.size()));
                    break;

                case -1:
                    routerToDisplay = Config.ROUTERS_IN_ORDER.get(values[0]);
                    log_text.append(Util.log("Did not find " + routerToDisplay.getName()));

                    break;
                case 2:

                    // Shown only while an accessibility service is on, telling its users to double
                    // tap Cancel.
                    AccessibilityManager am = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
                    if (am.isEnabled())
                    {
                        Toast.makeText(mContext, "in-Progress. Double tap Cancel button below to stop.",
                        Toast.LENGTH_SHORT).show();
                    }


                    break;
            }

        }



        @Override
        protected void onPostExecute(Integer result)
        {
            mDetectedRouters = result;
            log_text.append(Util.log("Done with Autodetect Router,  " + mDetectedRouters + " potential routers found"));
            // With diagnostics the activity stays open so the user can read the log, and only here
            // is the bar forced to 100 and the spinner hidden.
            if(showDiagnostics)
            {
                autodetectprogress.setProgress(100);
                progressbar.setVisibility(View.GONE);
            }else{

                Intent data = new Intent();
                data.putStringArrayListExtra("routers",detectedRouterNames);

                // doInBackground returns -1 only when cancelled, and a cancelled task goes to
                // onCancelled, so this branch normally sets RESULT_OK.
                if(mDetectedRouters>=0)
                    setResult(Activity.RESULT_OK,data);
                else
                    setResult(Activity.RESULT_CANCELED,data);


                finish();
            }



        }

        @Override
        protected void onCancelled(Integer result)
        {

            // result is what doInBackground returned, which is -1 once the loop has seen the
            // cancellation.
            mDetectedRouters = result;
            Intent data = new Intent();
            data.putStringArrayListExtra("routers",detectedRouterNames);

            if(mDetectedRouters>=0)
                setResult(Activity.RESULT_OK,data);
            else
                setResult(Activity.RESULT_CANCELED,data);
            finish();
        }


    }

    /**
     * Returns true only when a connect completes within timeout milliseconds; a refused
     * connection, a timeout or an unresolvable host all surface as IOException and give false.
     */
    private static boolean isReachableByTcp(String host, int port, int timeout)
    {
        // Without a host, probe a public DNS server instead
        if (host == null)
        {
            host = "8.8.8.8";
            port = 53;
        }

        try
        {
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(host, port);

            socket.connect(socketAddress, timeout);
            socket.close();

            return true;
        } catch (IOException e)
        {
            return false;

        }
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }


    @Override
    public void onBackPressed()
    {
        // mDetectedRouters is still 0 during a scan, so a back press mid-scan returns RESULT_OK
        // with whatever names were found so far.
        task.cancel(true);
        Intent data = new Intent();
        data.putStringArrayListExtra("routers",detectedRouterNames);

        if(mDetectedRouters>=0)
            setResult(Activity.RESULT_OK,data);
        else
            setResult(Activity.RESULT_CANCELED,data);
        finish();
    }

}
