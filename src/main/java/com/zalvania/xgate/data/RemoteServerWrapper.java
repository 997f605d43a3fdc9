package com.zalvania.xgate.data;

import java.util.ArrayList;

/**
 * Holds the remote mail accounts, so Gson stores and reads them as one object.
 */
public class RemoteServerWrapper {
	private ArrayList<RemoteServer> remoteServers = new ArrayList<RemoteServer>();

	public ArrayList<RemoteServer> getRemoteServers() {
		return remoteServers;
	}
}
