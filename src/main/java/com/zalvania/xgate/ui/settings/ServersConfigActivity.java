/*
 * Lets the user pick a config server and a port from Config.CONFIG_HOSTS and Config.CONFIG_PORTS,
 * saving each choice to a UserAccount at once. onCreate builds both spinners and their listeners;
 * onResume then selects the account's stored server index and port. Each selection writes the
 * account and sets XGateApplication.firewallIsSet to false. The server spinner shows server names,
 * while the value stored on the account is the matching entry's IP.
 */
package com.zalvania.xgate.ui.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.ConfigServer;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.util.ArrayList;

public class ServersConfigActivity extends XGateActivity {

    /**
     * Created in onCreate; onResume reads its stored server index and port, and both listeners
     * save into it.
     */
    UserAccount userAccount = null;
    private ArrayAdapter<String> serversSpinnerAdapter = null;
    private ArrayAdapter<String> portsSpinnerAdapter = null;
    /**
     * Spinner labels; position i here matches Config.CONFIG_HOSTS entry i, which the listener
     * relies on to map a pick back to an IP.
     */
    private ArrayList<String> hosts = new ArrayList<String>();

    @Override
    protected void onResume() {
        super.onResume();
        Spinner servers_spinner = (Spinner) findViewById(R.id.servers_spinner);
        ArrayList<String> ips = new ArrayList<>();
        for(ConfigServer s : Config.CONFIG_HOSTS) {
            Log.d("@@@", "IPS ADD -->" + s.getServer_ip());
            ips.add(s.getServer_ip());
        }
        Log.d("@@@", "FIND SERVER -->" + userAccount.getServerName());
        // The stored index is applied as is, so it points to the same server only while
        // CONFIG_HOSTS keeps its order.
        servers_spinner.setSelection(userAccount.getServerIndex());
        serversSpinnerAdapter.notifyDataSetChanged();
        Spinner ports_spinner = (Spinner) findViewById(R.id.ports_spinner);
        // Ports are held as strings, so the int port is turned into text before indexOf looks it
        // up.
        ports_spinner.setSelection(Config.CONFIG_PORTS.indexOf("" + userAccount.getPort()));
        portsSpinnerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.servers_config);

        userAccount = new UserAccount();


        Spinner servers_spinner = (Spinner) findViewById(R.id.servers_spinner);

        hosts = new ArrayList<String>();
        for(ConfigServer s : Config.CONFIG_HOSTS) {
           hosts.add(s.getServer_name());
        }
        serversSpinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, hosts);
        serversSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        servers_spinner.setAdapter(serversSpinnerAdapter);

        servers_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label shows the server name, but the stored server name is the entry's IP.
                userAccount.setServerName(Config.CONFIG_HOSTS.get(position).getServer_ip());
                Log.d("@@@", "SET SERVER -->" + Config.CONFIG_HOSTS.get(position).getServer_ip());
                userAccount.setServerIndex(position);
                // Saved on every selection, including one made by onResume's setSelection.
                userAccount.save();
                XGateApplication.firewallIsSet = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner ports_spinner = (Spinner) findViewById(R.id.ports_spinner);

        portsSpinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, Config.CONFIG_PORTS);
        portsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ports_spinner.setAdapter(portsSpinnerAdapter);

        ports_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // CONFIG_PORTS entries must parse as integers, or parseInt throws here.
                userAccount.setPort(Integer.parseInt(Config.CONFIG_PORTS.get(position)));
                userAccount.save();
                XGateApplication.firewallIsSet = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }//end onCreate

}//end ServersConfigActivity
