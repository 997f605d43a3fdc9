/*
 * Lists the configured remote servers and lets the user add one. Each onResume builds a fresh
 * RemoteServersAdapter over Config.REMOTE_SERVERS, so coming back from RemoteServerConfigActivity
 * redraws the list from that shared list. The add button opens the same config screen with a new
 * RemoteServer built with true, and that screen saves or deletes through Config. An inner
 * BaseAdapter holds matching cell logic for list views.
 */
package com.zalvania.xgate.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.util.ArrayList;
import java.util.List;

public class RemoteServersListActivity extends XGateActivity {

    public RemoteServersAdapter recyclerAdapter = null;
    protected RecyclerView recyclerView = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_servers_list);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        final Button add_server_button = (Button) findViewById(R.id.add_server_button);
        add_server_button.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // A new record goes through the same extra, so the config screen takes the same
                // path for adding as for editing.
                intent.putExtra("remote_server", new RemoteServer(true));
                intent.setClass(RemoteServersListActivity.this, RemoteServerConfigActivity.class);
                startActivity(intent);
            }

        });

    }//end onCreate

    /**
     * Cell adapter to keep the cell specific logic out of the activity.
     */
    public class RemoteServerAdapter extends BaseAdapter {

        /**
         * The constructor calls list.getClass(), so it needs a non-null list; only getCount
         * handles null, by reporting zero.
         */
        protected List<RemoteServer> list = null;

        protected LayoutInflater inflater = null;

        public RemoteServerAdapter(Activity activity, List<RemoteServer> d) {
            list = d;

            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("@@@", "REMOTE SERVERS list -->" + list.getClass().getName());

            for(RemoteServer r : list) {
                Log.d("@@@", "REMOTE server -->" + r);
            }

        }

        @Override
        public int getCount() {
            if (list != null) {
                return list.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the server, so callers look the server up in
            // list themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup viewGroup) {
            // Declared final so the click listener below can capture the server for this position.
            final RemoteServer remoteServer = list.get(position);

            LinearLayout c = null;
            // Reuses a recycled row when one is given and inflates a cell only otherwise; the
            // click listener and labels are set again on every call, so a reused row shows and
            // opens the right server.
            if (convertView == null) {
                c = (LinearLayout) inflater.inflate(R.layout.remote_server_cell,
                        null);
            } else {
                c = (LinearLayout) convertView;
            }

            c.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("remote_server", remoteServer);
                    intent.setClass(RemoteServersListActivity.this, RemoteServerConfigActivity.class);
                    startActivity(intent);
                }

            });

            TextView rsc_name = (TextView) c.findViewById(R.id.rsc_name);
            TextView rsc_subname = (TextView) c.findViewById(R.id.rsc_subname);

            rsc_name.setText(remoteServer.getHost());
            rsc_subname.setText(remoteServer.getUsername());

            return c;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Taken by reference; the adapter reads whatever Config.REMOTE_SERVERS holds when it binds
        // rows.
        ArrayList<RemoteServer> remoteServers = Config.REMOTE_SERVERS;

        recyclerAdapter = new RemoteServersAdapter(remoteServers, this);
        // A new layout manager and adapter are set on every resume, which rebinds all rows.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(recyclerAdapter);
    }
}//end RemoteServersListActivity
