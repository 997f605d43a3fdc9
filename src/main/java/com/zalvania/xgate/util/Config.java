/*
 * Holds the app's process-wide settings as static state. A static initializer fills in the web
 * port choices, builds and creates the storage directories under the app's private data folder,
 * and reads server settings from the bundled prefs.properties asset. loadRouters reads an INI
 * file, first copying it from the assets if it is not on disk yet, into the host, port, web-host
 * and router lists. Remote servers and the chosen router are stored as Gson JSON in the default
 * SharedPreferences. loadRouters and loadRemoteServers must run before getCurrentRouter and the
 * remote-server save and delete methods read the lists they fill.
 */
package com.zalvania.xgate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.ConfigServer;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.data.RemoteServerWrapper;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.WebPort;
import com.zalvania.xgate.data.XGateRouter;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class Config {

	/**
	 * Returned only through getTwitterKey and getTwitterSecret, which pick the Iridium pair when
	 * APP_TYPE is IRIDIUM and the plain pair for every other app type.
	 */
	private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
	private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
	private static final String TWITTER_KEY_IRIDIUM = "YOUR_TWITTER_KEY_IRIDIUM";
	private static final String TWITTER_SECRET_IRIDIUM = "YOUR_TWITTER_SECRET_IRIDIUM";
	public static final boolean DEBUG_WEATHER = false;
	
	//mail directories
	public static String TOP_MAIL_DIR = null;
	/**
	 * Each directory path below is null until the static initializer sets it, and each ends with a
	 * slash so file names can be appended directly.
	 */
	public static String OUTGOING_MAIL_QUEUE_DIR = null;
	public static String MAIL_OUTBOUND_BZ2_DIR = null;
	public static String MAIL_INBOUND_BZ2_DIR = null;
	public static String INI_FILE_DIR = null;
	public static String POP_MAIL_DIR = null;
	public static String BIGMAIL_IN_DIR = null;
	public static String BIGMAIL_OUT_DIR = null;
	public static String TMP_STORAGE_DIR = null;
	
	//weather directories
	public static String TOP_WEATHER_DIR = null;
	public static String WEATHER_OUTBOUND_DIR = null;
	public static String WEATHER_INBOUND_DIR = null;
	public static String WEATHER_OUTBOUND_BZ2_DIR = null;
	public static String WEATHER_INBOUND_BZ2_DIR = null;
	
	//icons
	public static String ICON_PARAMETER = "ICON";
	
	public static String CURRENT_LOCATION_NAME = "My Location";
	
	public static String JSON_FILE_PARSING_ERROR = "Parsing error";
	
	public static String SDCARD_OUTPUT_FILE_DIRECTORY = "/Download/";

	//Remote Servers
	public static String[] REMOTE_SERVER_ACCOUNT_TYPES = new String[] {"POP", "IMAP", "Secure POP", "Secure IMAP", "AOL", "MSN", "Hotmail", "Yahoo!", "AT&T", "GMail"};

	public static String[] SIZE_LIMITS = new String[] {"10", "25", "35", "50", "75", "100", "150", "200", "300", "500", "1000"};

	public static String[] SMS_PHONE_TYPES = new String[] {"None", "Iridium", "Globalstar", "Isatphone Pro", "Thuraya", "Pivotel"};
	/**
	 * Subset of SMS_PHONE_TYPES, kept as separate arrays so callers can test membership by app
	 * family.
	 */
	public static String[] SMS_IRIDIUM_PHONE_TYPES = new String[] {"Iridium", "Pivotel"};
	public static String[] SMS_SATFI_TYPES = new String[] {"Globalstar"};
	
	/**
	 * Keyed by the router's name, the ISPS value. If two ISPS entries have the same name, the
	 * later one replaces the earlier here but both stay in ROUTERS_IN_ORDER.
	 */
	public static HashMap<String, XGateRouter> ROUTERS = new HashMap<String, XGateRouter>( );
	/**
	 * Position in this list equals each router's index, because count only advances when a router
	 * is added; getCurrentRouter relies on this when it looks up NETWORK_CONNECTION_INDEX.
	 */
	public static ArrayList<XGateRouter> ROUTERS_IN_ORDER = new ArrayList<XGateRouter>();
	public static ArrayList<RemoteServer> REMOTE_SERVERS = null;	
	public static RemoteServerWrapper REMOTE_SERVER_WRAPPER = new RemoteServerWrapper();	

	public static ArrayList<String> CONFIG_PORTS = new ArrayList<>();
	public static ArrayList<ConfigServer> CONFIG_HOSTS = new ArrayList<>();
	public static ArrayList<ConfigServer> WEB_HOSTS = new ArrayList<>();
	/**
	 * Filled once by the static initializer and not cleared by loadRouters, so its three entries
	 * stay for the life of the process.
	 */
	public static ArrayList<WebPort> WEB_PORTS = new ArrayList<>();
	
	/**
	 * Loaded from the prefs.properties asset in the static initializer; the getters below return
	 * null for a key the file lacks.
	 */
	private static Properties properties = new Properties();

	/**
	 * Stays 0 when no ISPS entry is named "Network Connection".
	 */
	public static int NETWORK_CONNECTION_INDEX = 0;
	public static int IP_CONNECTION_TIMEOUT = 1000;

	static {
		// Runs the first time Config is touched, so XGateApplication.CONTEXT must already be set
		// by then. One try block covers all the steps, so the first exception skips the rest: a
		// missing prefs.properties asset, for example, leaves the weather directory fields null.
		try {
			InputStream inputStream;

			WebPort webPort = new WebPort();
			webPort.setPort("3119");
			webPort.setDescription("Maximum Compression");
			WEB_PORTS.add(webPort);

			webPort = new WebPort();
			webPort.setPort("3120");
			webPort.setDescription("Standard Compression");
			WEB_PORTS.add(webPort);

			webPort = new WebPort();
			webPort.setPort("3121");
			webPort.setDescription("Minimal Compression");
			WEB_PORTS.add(webPort);

			TOP_MAIL_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/xmail/";
			INI_FILE_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/ini/";
			TMP_STORAGE_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/storage/";

			//create mail directories
			OUTGOING_MAIL_QUEUE_DIR = TOP_MAIL_DIR + "outqueue/";
			File fileDir = new File(OUTGOING_MAIL_QUEUE_DIR);
			// mkdirs also creates TOP_MAIL_DIR as a parent, and it returns false without throwing
			// when the directory already exists, so this is safe on every launch.
			fileDir.mkdirs();
			MAIL_OUTBOUND_BZ2_DIR = TOP_MAIL_DIR + "outboundbz2/";
			fileDir = new File(MAIL_OUTBOUND_BZ2_DIR);
			fileDir.mkdirs();
			MAIL_INBOUND_BZ2_DIR = TOP_MAIL_DIR + "inboundbz2/";
			fileDir = new File(MAIL_INBOUND_BZ2_DIR);
			fileDir.mkdirs();
			fileDir = new File(INI_FILE_DIR);
			fileDir.mkdirs();
			fileDir = new File(TMP_STORAGE_DIR);
			fileDir.mkdirs();
			POP_MAIL_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/popmail/";
			fileDir = new File(POP_MAIL_DIR);
			fileDir.mkdirs();
			BIGMAIL_IN_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/bigmail/in/";
			fileDir = new File(BIGMAIL_IN_DIR);
			fileDir.mkdirs();
			BIGMAIL_OUT_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/bigmail/out/";
			fileDir = new File(BIGMAIL_OUT_DIR);
			fileDir.mkdirs();

			inputStream = XGateApplication.CONTEXT.getAssets().open("prefs.properties");
			properties.load(inputStream);
			inputStream.close();

			// create weather xweather directories
			TOP_WEATHER_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/xweather/";
			WEATHER_OUTBOUND_DIR = TOP_WEATHER_DIR + "outbound/";
			fileDir = new File(WEATHER_OUTBOUND_DIR);
			fileDir.mkdirs();
			
			WEATHER_OUTBOUND_BZ2_DIR = TOP_WEATHER_DIR + "outboundbz2/";
			fileDir = new File(WEATHER_OUTBOUND_BZ2_DIR);
			fileDir.mkdirs();			
			
			WEATHER_INBOUND_BZ2_DIR =  TOP_WEATHER_DIR + "inboundbz2/";
			fileDir = new File(WEATHER_INBOUND_BZ2_DIR);
			fileDir.mkdirs();						
			
			WEATHER_INBOUND_DIR =  TOP_WEATHER_DIR + "inbound/";
			fileDir = new File(WEATHER_INBOUND_DIR);
			fileDir.mkdirs();									
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public static String getServerIp() {
		return properties.getProperty("server.ipaddress");
	}
	
	public static String getServerName() {
		return properties.getProperty("server.name");
	}	

	public static int getServerPort() {
		// A missing server.port key passes null to parseInt, which throws NumberFormatException to
		// the caller.
		return Integer.parseInt(properties.getProperty("server.port"));
	}

	public static String getTwitterKey() {
		if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
			return TWITTER_KEY_IRIDIUM;
		} else {
			return TWITTER_KEY;
		}
	}

	public static String getTwitterSecret() {
		if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
			return TWITTER_SECRET_IRIDIUM;
		} else {
			return TWITTER_SECRET;
		}
	}

	public static String getIniFileName() {
		// Defaults to xgate.ini for any app type not matched below. The same name is used both as
		// the asset to copy from and as the file under INI_FILE_DIR.
		String iniName = "xgate.ini";
		if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
			iniName = "iridium.ini";
		} else if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.SATFI) {

			iniName = "globalstar.ini";
		} else if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.X5GATE) {

			iniName = "x5gate.ini";
		}

		return iniName;
	}

	public static String getIniFilePath() {
		return INI_FILE_DIR + "/" + getIniFileName();
	}	

	public static String getIniCompressedFilePath() {
		// Same path as getIniFilePath with a ".bzip2" suffix, e.g. ".../ini//iridium.ini.bzip2"
		// for the Iridium build.
		return INI_FILE_DIR + "/" + getIniFileName() + ".bzip2";
	}	
	
	public static void loadRouters() {		
		try {			
			// The lists are cleared first so a second call rebuilds them instead of appending
			// duplicates.
			ROUTERS.clear();
			CONFIG_HOSTS.clear();
			CONFIG_PORTS.clear();
			WEB_HOSTS.clear();
			ROUTERS_IN_ORDER.clear();			
			
			String fullPath = getIniFilePath();
			File file = new File(fullPath);
			// The asset is copied only when no file exists yet. After that the on-disk copy is
			// always read, so a changed asset does not reach installs that already have the file.
			if (!file.exists()) {
				InputStream myInput = XGateApplication.CONTEXT.getAssets().open(getIniFileName());
				Log.d("DB", "@@@ INI FILE NOT EXISTS-->" + fullPath);
				OutputStream myOutput = new FileOutputStream(fullPath);	 			 
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at end of stream, so the loop copies 1024-byte chunks until the
				// asset is exhausted.
				while ((length = myInput.read(buffer))>0){
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
				myOutput.close();
				myInput.close();
			} else {
				Log.d("DB", "@@@ INI FILE EXISTS-->" + fullPath);
			}

			//Load the data from the file.
			InputStream inputStream = new FileInputStream(fullPath);
			IniProperties iniProperties = new IniProperties();
			iniProperties.load(inputStream);
			inputStream.close();

			// In HOSTS and XWEB the key becomes the server name and the value the server address.
			final ArrayList<String> hosts = iniProperties.getOrderedListForSection("HOSTS");
			for (String host : hosts) {
				String item = iniProperties.getProperty("HOSTS", host);
				ConfigServer server = new ConfigServer();
				Log.d("@@", "HOSTS HOST -->" + host);
				Log.d("@@", "HOSTS ITEM -->" + item);	
				server.setServer_ip(item);
				server.setServer_name(host);
				CONFIG_HOSTS.add(server);
			}

			// In PORTS only the values are kept; the keys are dropped.
			final Iterator<String> portIterator = iniProperties.properties("PORTS");
			while (portIterator.hasNext() ) {
				String port = portIterator.next();
				String item = iniProperties.getProperty("PORTS", port);
				Log.d("@@", "PORTS ITEM -->" + item);
				CONFIG_PORTS.add(item);
			}

			
			final ArrayList<String> webhosts = iniProperties.getOrderedListForSection("XWEB");
			for (String host : webhosts) {
				String item = iniProperties.getProperty("XWEB", host);
				ConfigServer server = new ConfigServer();
				Log.d("@@", "XWEB HOST -->" + host);
				Log.d("@@", "XWEB ITEM -->" + item);	
				server.setServer_ip(item);
				server.setServer_name(host);
				WEB_HOSTS.add(server);
			}
			
			//determine an initial setting for web proxy
			UserAccount account = new UserAccount();
			// The default proxy uses the first XWEB host and the first WEB_PORTS entry, so XWEB
			// must be parsed above before this point. An empty XWEB list makes get(0) throw into
			// the outer catch, and then no routers are loaded.
			if (account.getWebProxyServer() == null) {
				account.setWebProxyServer(WEB_HOSTS.get(0).getServer_ip());
				account.setWebProxyIndex(0);
				account.setWebProxyPort(WEB_PORTS.get(0).getPort());
				account.setWebPortIndex(0);
				account.save();
			}			

			int count = 0;
			final Iterator<String> ispIterator = iniProperties.properties("ISPS");
			while (ispIterator.hasNext() ) {
				String isp = ispIterator.next();
				String item = iniProperties.getProperty("ISPS", isp);
				// Tested before the ipproto filter, so the index records how many routers have
				// been added before this entry, which is the position this router will take.
				if (item.equals("Network Connection")) {
					NETWORK_CONNECTION_INDEX = count;
				}
				Log.d("@@", "ISP -->" + isp);
				Log.d("@@", "ISP ITEM -->" + item);	

				if (item != null) {

					XGateRouter router = new XGateRouter();
					router.setIndex(count);
					router.setName(item);
					// The ISPS key must be an integer. A non-numeric key throws, ends loading in
					// the outer catch, and keeps only the routers added so far.
					router.setRouterType(Integer.parseInt(isp));
					
					// entries with an unsupported ipproto are skipped and not counted
					String ipproto = iniProperties.getProperty(item, "ipproto");
					// Example: entries A with wxa, B with no ipproto, and C with network give A
					// index 0 and C index 1, because count is not advanced for B.
					if (ipproto == null || !(ipproto.equals("wxa") || ipproto.equals("ccp") || ipproto.equals("at") 
							|| ipproto.equals("network") || ipproto.equals("maxwell"))) {
						continue;
					}
					if (ipproto != null) {
						router.setIpproto(ipproto);						
					}

					String dialno = iniProperties.getProperty(item, "dialno");
					if (dialno != null) {
						router.setDialno(dialno);
					}				

					String ipdialchat = iniProperties.getProperty(item, "ipdialchat");
					if (ipdialchat != null) {
						router.setIpdialchat(ipdialchat);
					}							

					String ipdischat = iniProperties.getProperty(item, "ipdischat");
					if (ipdischat != null) {
						router.setIpdischat(ipdischat);
					}								

					String ipdialno = iniProperties.getProperty(item, "ipdialno");
					if (ipdialno != null) {
						router.setIpdialno(ipdialno);
					}		

					// The numeric fields use parseInt, so a malformed value aborts the whole load,
					// as the ISPS key does.
					String ipdialport = iniProperties.getProperty(item, "ipdialport");
					if (ipdialport != null) {
						router.setIpdialport(Integer.parseInt(ipdialport));
					}						

					String ipconto = iniProperties.getProperty(item, "ipconto");
					if (ipconto != null) {
						router.setIpconto(Integer.parseInt(ipconto));
					}									

					String ipxferto = iniProperties.getProperty(item, "ipxferto");
					if (ipxferto != null) {
						router.setIpxferto(Integer.parseInt(ipxferto));
					}														

					String ipbufsz = iniProperties.getProperty(item, "ipbufsz");
					if (ipbufsz != null) {
						router.setIpbufsz(Integer.parseInt(ipbufsz));
					}									

					String override = iniProperties.getProperty(item, "override");
					if (override != null) {
						// Boolean.parseBoolean yields true only for "true", in any case; any other
						// text gives false.
						router.setOverride(Boolean.parseBoolean(override));
					}							

					String network = iniProperties.getProperty(item, "network");
					if (network != null) {
						router.setNetwork(Boolean.parseBoolean(network));
					}

					String username = iniProperties.getProperty(item, "username");
					if (username != null) {
						router.setUsername(username);
					}	
					
					String password = iniProperties.getProperty(item, "password");
					if (password != null) {
						router.setPassword(password);
					}							

					ROUTERS.put(item, router);
					ROUTERS_IN_ORDER.add(router);
					Log.d("@@", "ROUTER -->" + router);
				}
				// Reached only for kept entries, because continue above skips this increment.
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();		
		}
	}

	public static void loadRemoteServers() {
		//load servers from wrapper
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);

		// This key must match the one written in saveRemoteServers.
		String jsonServers = settings.getString("remote_server_wrapper", null);
		Gson gson = new Gson();
		if (jsonServers == null) {
			// On first use the default wrapper is written to preferences, so the stored key exists
			// from then on.
			saveRemoteServers();
		} else {
			REMOTE_SERVER_WRAPPER = gson.fromJson(jsonServers, RemoteServerWrapper.class);
		}
		// Must run before saveRemoteServer or deleteRemoteServer, which dereference REMOTE_SERVERS
		// and would throw while it is still null.
		REMOTE_SERVERS = REMOTE_SERVER_WRAPPER.getRemoteServers();

		Log.d("@@@", "GOT REMOTE SERVERS -->" + REMOTE_SERVERS.getClass().getName());
	}

	public static void saveRemoteServer(RemoteServer remoteServer) {
		// Removing first and then adding moves an existing server, as matched by RemoteServer's
		// equals, to the end of the list instead of duplicating it.
		if (REMOTE_SERVERS.contains(remoteServer)) {
			REMOTE_SERVERS.remove(remoteServer);
		}
		REMOTE_SERVERS.add(remoteServer);
		// Persists REMOTE_SERVER_WRAPPER, not REMOTE_SERVERS, so the change is saved through the
		// wrapper's own state.
		saveRemoteServers();
	}

	public static long roundUp(long n, long m) {
		// Ceiling division for non-negative n and positive m: n=10, m=4 gives 13/4 = 3, while n=8,
		// m=4 gives 11/4 = 2.
		return (n+m-1)/m;
	}

	public static void deleteRemoteServer(RemoteServer remoteServer) {
		if (REMOTE_SERVERS.contains(remoteServer))
			REMOTE_SERVERS.remove(remoteServer);
		saveRemoteServers();
	}

	private static void saveRemoteServers() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		Gson gson = new Gson();
		String jsonServers = gson.toJson(REMOTE_SERVER_WRAPPER);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("remote_server_wrapper", jsonServers);
		// commit writes synchronously and blocks until the preferences are on disk.
		editor.commit();
	}

	public static void setCurrentRouter(XGateRouter router) {		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		Gson gson = new Gson();
		String jsonRouter = gson.toJson(router);
		SharedPreferences.Editor editor = settings.edit();
		// Stores a JSON snapshot, so later edits to the router object are not seen until this is
		// called again.
		editor.putString("router", jsonRouter);
		editor.commit();
	}

	public static XGateRouter getCurrentRouter() {
		XGateRouter currentRouter = null;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		String jsonRouter = settings.getString("router", null);
		Gson gson = new Gson();
		if (jsonRouter == null) {
			// With nothing stored, defaults to the router found at NETWORK_CONNECTION_INDEX; this
			// needs loadRouters to have filled ROUTERS_IN_ORDER, otherwise get throws
			// IndexOutOfBoundsException. The choice is saved so later calls read it back.
			currentRouter = Config.ROUTERS_IN_ORDER.get(NETWORK_CONNECTION_INDEX);
			jsonRouter = gson.toJson(currentRouter);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("router", jsonRouter);	
			editor.commit();
		} else {
			// Gson builds a new object on each call, so the result is never the same instance held
			// in ROUTERS.
			currentRouter = gson.fromJson(jsonRouter, XGateRouter.class);
		}
		return currentRouter;
	}

	public static boolean isReachable() 
	{    
		// Returns true only when the device reports a connected active network and an HTTP request
		// to google.com answers 200. Otherwise it returns false, including on any IOException.
		ConnectivityManager conMan = (ConnectivityManager) XGateApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) 
		{
			try {
				URL url = new URL("http://www.google.com");

				// This opens a blocking network connection, so callers run it off the UI thread.
				HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
				urlc.setRequestProperty("User-Agent", "Android Application");
				urlc.setRequestProperty("Connection", "close");
				// A 10-second limit applies only to connecting; no read timeout is set, so
				// getResponseCode can wait longer.
				urlc.setConnectTimeout(1000 * 10);
				urlc.connect();

				return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);

			} catch (IOException e) {
				Log.e("Reachability", e.getMessage());         
			}     
		}
		return false;
	}
}
