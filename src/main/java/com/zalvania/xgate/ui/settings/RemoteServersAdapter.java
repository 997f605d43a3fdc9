/*
 * Recycler adapter that shows each RemoteServer of a list as a cell with its host and username,
 * and opens RemoteServerConfigActivity for the tapped server. onBindViewHolder stores the server
 * on the holder before populate reads it, and the click listener is created again on each bind, so
 * a reused view always sends the server currently bound to it.
 */
package com.zalvania.xgate.ui.settings;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.ui.common.XGateActivity;

import java.util.List;

public class RemoteServersAdapter extends RecyclerView.Adapter<RemoteServersAdapter.MyViewHolder> {

    private List<RemoteServer> remoteServers;
    /**
     * Used both to start the config screen and as the package context for the intent's target
     * class.
     */
    private XGateActivity context;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView image = null;
        public TextView rsc_name = null;
        public TextView rsc_subname = null;
        public RemoteServer remoteServer = null;

        public MyViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            rsc_name = view.findViewById(R.id.rsc_name);
            rsc_subname = view.findViewById(R.id.rsc_subname);
        }

        /**
         * Needs remoteServer set first; it is read now for the labels and again at click time for
         * the intent extra.
         */
        public void populate() {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // The key "remote_server" must match the one RemoteServerConfigActivity reads
                    // in onCreate.
                    intent.putExtra("remote_server", remoteServer);
                    intent.setClass(context, RemoteServerConfigActivity.class);
                    context.startActivity(intent);
                }
            });

            rsc_name.setText(remoteServer.getHost());
            rsc_subname.setText(remoteServer.getUsername());
        }

    }


    public RemoteServersAdapter(List<RemoteServer> remoteServers, XGateActivity context) {
        this.remoteServers = remoteServers;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.remote_server_cell, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        RemoteServer remoteServer = remoteServers.get(position);
        holder.remoteServer = remoteServer;
        holder.populate();
    }

    @Override
    public int getItemCount() {
        // Counts the list passed in; the constructor keeps that reference, so changes to it show
        // once the adapter is notified or replaced.
        return remoteServers.size();
    }
}
