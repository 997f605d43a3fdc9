/*
 * Lets the user pick the web proxy host and port from two fixed lists in Config. Each spinner
 * shows labels built from its list in the same order, so a selected position indexes straight back
 * into Config.WEB_HOSTS or Config.WEB_PORTS. On each selection the screen stores both the resolved
 * value (server IP or port number) and the position, then saves the shared UserAccount at once.
 * The stored position is what restores each spinner the next time the screen opens.
 */
package com.zalvania.xgate.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.ConfigServer;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.WebPort;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.util.ArrayList;

/**
 * The XWeb proxy server and port, chosen from Config.WEB_HOSTS and Config.WEB_PORTS; ConnectionActivity
 * hands the saved ones to the XWeb browser.
 */
public class WebServersConfigActivity extends XGateActivity {

    /**
     * One account object shared by both listeners, so each save also writes what the other spinner
     * set earlier.
     */
    UserAccount userAccount = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_servers_config);

        userAccount = new UserAccount();

        ArrayList<String> hosts = new ArrayList<String>();
        for (ConfigServer s : Config.WEB_HOSTS) {
            hosts.add(s.getServer_name());
        }
        Spinner web_servers_spinner = (Spinner) findViewById(R.id.web_servers_spinner);
        ArrayAdapter<String> serversSpinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, hosts);
        serversSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        web_servers_spinner.setAdapter(serversSpinnerAdapter);
        // The stored index is used as is, which relies on Config.WEB_HOSTS keeping the same order
        // between runs.
        web_servers_spinner.setSelection(userAccount.getWebProxyIndex());

        web_servers_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner shows the server name, but the IP is what gets stored; both come
                // from the same ConfigServer at this position.
                userAccount.setWebProxyServer(Config.WEB_HOSTS.get(position).getServer_ip());
                userAccount.setWebProxyIndex(position);
                userAccount.save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayList<String> ports = new ArrayList<String>();
        for (WebPort p : Config.WEB_PORTS) {
            // Each label is the port number, a space and its description; for example port 8080
            // with description "alt" reads "8080 alt".
            ports.add(p.getPort() + " " + p.getDescription());
        }
        Spinner web_ports_spinner = (Spinner) findViewById(R.id.web_ports_spinner);
        ArrayAdapter<String> portsSpinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, ports);
        portsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        web_ports_spinner.setAdapter(portsSpinnerAdapter);
        web_ports_spinner.setSelection(userAccount.getWebPortIndex());

        web_ports_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the number is stored, not the label, alongside the position that selected
                // it.
                userAccount.setWebProxyPort(Config.WEB_PORTS.get(position).getPort());
                userAccount.setWebPortIndex(position);
                userAccount.save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
