/*
 * Runs connection work for an AsyncTask and relays progress and results to it through the
 * callbacks interface the task implements. Each doConnect starts a MonitorThread that polls the
 * task for cancellation and then cancels the dialer and commander; the monitor is interrupted once
 * work or status reporting ends. For the "network" protocol it checks Android connectivity and
 * runs a mail or weather exchange through a fresh SocketCommander, chosen by the mode flags. For
 * device protocols it builds a dialer matching the router's protocol and calls getStatus or logon,
 * and the dialer reports back through the synchronized notification methods.
 */
package com.zalvania.xgate.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class NetworkManager {
	
	/**
	 * Modes passed to doConnect: status mode only asks the dialer for device status, while connect
	 * mode logs on.
	 */
	private static int STATUS_MODE= 1;
	private static int CONNECT_MODE= 2;
	
	/**
	 * The task doubles as the delegate, so it must implement NetworkManagerCallbacks or the cast
	 * throws ClassCastException.
	 */
	private AsyncTask task = null;
	private NetworkManagerCallbacks delegate = null;
	private XGateRouter router = null;
	private ConnectivityManager cm = null;
	private MonitorThread monitorThread = null;
	private XwebHeartbeatThread xwebHeartbeatThread = null;
	public static final int CONNECTED_STATUS = 1;
	public static final int DISCONNECTED_STATUS = 2;
	
	
	/**
	 * Created on the first device-protocol doConnect and reused afterwards. The commander, by
	 * contrast, is replaced by each mail or weather exchange.
	 */
	private IpDialBase dialer = null;
	private SocketCommander commander = null;
	
	/**
	 * Mode flags read by didConnect to pick the exchange. checkStatus and connectToNetwork clear
	 * both, while the mail and weather entry points set only their own.
	 */
	private boolean sendReceiveMailMode = false;
	private boolean sendReceiveWeatherMode = false;
	
	/**
	 * In web mode, a finished mail or weather exchange reports connected and keeps the link
	 * instead of disconnecting.
	 */
	private boolean webMode = false;
	
	public NetworkManager(AsyncTask task) {
		this.cm = (ConnectivityManager) XGateApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.task = task;
		this.delegate = (NetworkManagerCallbacks) task;
		// Unsaved edits to the current router take precedence when present.
		this.router = Config.getCurrentRouter();
		if (this.router.getModifiedSettings() != null) {
			this.router = this.router.getModifiedSettings();
		}
	}
	
	/**
	 * Leaves task and delegate null. setTask must be called before doConnect or any callback,
	 * since these use delegate and task.
	 */
	public NetworkManager(boolean webMode) {
		this.cm = (ConnectivityManager) XGateApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.router = Config.getCurrentRouter();
		this.webMode = webMode;
		if (this.router.getModifiedSettings() != null) {
			this.router = this.router.getModifiedSettings();
		}
	}
	
	public NetworkManager() {
		this(false);
	}
	
	
	
	public XGateRouter getRouter() {
		return router;
	}

	public boolean isWebMode() {
		return webMode;
	}
	
	public boolean isSendReceiveMailMode() {
		return sendReceiveMailMode;
	}

	public boolean isSendReceiveWeatherMode() {
		return sendReceiveWeatherMode;
	}
	
	public void setWebMode(boolean webMode) {
		this.webMode = webMode;
	}

	public void setTask(AsyncTask task) {
		this.task = task;
		this.delegate = (NetworkManagerCallbacks) task;
	}
	
	public void checkStatus() {
		this.sendReceiveMailMode = false;
		this.sendReceiveWeatherMode = false;
		doConnect(STATUS_MODE);
		Log.d("@@@", "DONE checkStatus !!!");
	}
	
	public void connectToNetwork() {
		this.sendReceiveMailMode = false;
		this.sendReceiveWeatherMode = false;
		doConnect(CONNECT_MODE);
		Log.d("@@@", "DONE connectToNetwork !!!");
	}
	
	public void sendReceiveMail() {
		this.sendReceiveMailMode = true;
		doConnect(CONNECT_MODE);
	}
		
	public void sendReceiveWeather() {
		Log.d("@@@", "sendReceiveWeather");
		this.sendReceiveWeatherMode = true;
		doConnect(CONNECT_MODE);
	}
	
	/**
	 * Starts the connection in mail mode, then a heartbeat thread that pings the commander every
	 * 30 seconds while it is connected.
	 */
	public void startXweb() {
		Log.d("@@@", "START XWEB !!!");
		this.sendReceiveMailMode = true;
		doConnect(CONNECT_MODE);
		xwebHeartbeatThread = new XwebHeartbeatThread();
		xwebHeartbeatThread.start();
		Log.d("@@@", "STARTING HEARTBEAT THREAD");
	}
	
	/**
	 * Flags the dialer to shut the line down and reconnects; the Wxa dialer, for one, then sends
	 * its hangup exchange right after authenticating. The heartbeat thread is then told to stop,
	 * and it sends goodBye if the commander is still connected.
	 */
	public void endXweb() {
		Log.d("@@@", "END XWEB !!! -->" + xwebHeartbeatThread);
		this.sendReceiveMailMode = false;
		if (dialer != null) {
			dialer.shutdownConnection = true;
		}
		doConnect(CONNECT_MODE);
		if (xwebHeartbeatThread != null) {
			xwebHeartbeatThread.setShouldStop(true);
			xwebHeartbeatThread = null;
		}
	}

	/**
	 * A non-Maxwell dialer without a socket cannot hang up directly, so it logs on again with
	 * shutdownConnection set and the device hangs up after login. Otherwise the dialer disconnects
	 * itself. With no dialer only the hang-up notice is sent, logged for router index 0 only.
	 */
	public void disconnectFromNetwork() {
		Log.d("@@@", "DIALER -->" + dialer);
		if (dialer != null) {
			Log.d("@@@", "DIALER SHOULD DISCONNECT");
			if (!(dialer instanceof IpDialMaxwell) &&  dialer.socketChannel == null) {
				Log.d("@@@", "DIALER NO SOCKET, so reconnect first");
				try {
					dialer.shutdownConnection = true;
					dialer.logon();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			} else {
				dialer.doDisconnect();
			}
		} else {
			if (router.getIndex() == 0) {
				delegate.appendLog(Util.log("disconnected"));
			}
			notificationOfHangUp();
		}
	}
	
	private void doHandleSendReceiveMail() {
		Thread.dumpStack();
		delegate.appendLog(Util.log("sending/receiving mail"));
		commander = new SocketCommander(this, router, webMode);
		commander.doHandleSendReceiveMail();
	}
	
	/**
	 * Web mode reports CONNECTED_STATUS and stops the monitor instead of disconnecting; otherwise
	 * the line is dropped.
	 */
	public void didCompleteSendReceiveMail(boolean success) {
		if (webMode) {
			delegate.didGetStatusFromNetwork(NetworkManager.CONNECTED_STATUS);
			monitorThread.interrupt();
		} else {
			disconnectFromNetwork();
		}
	}

	private void doHandleSendReceiveWeather() {
		Thread.dumpStack();
		delegate.appendLog(Util.log("starting weather request"));
		commander = new SocketCommander(this, router, webMode);
		commander.doHandleSendReceiveWeather();
	}
	
	/**
	 * Before the first mail or weather exchange there is no commander, so noStatus is returned.
	 */
	public SocketCommander.ConnectionStatus getConnectionStatus() {
		if (commander == null) {
			return SocketCommander.ConnectionStatus.noStatus;
		}
		return commander.status;
	}
	
	public void resetServer() {
		if (commander != null) {
			commander.resetServer();
		}
	}
	
	public void undoBigMailTransfer() {
		if (commander != null) {
			commander.undoBigMailTransfer();
		}
	}
	
	public void resetOutboundQueue() {
		if (commander != null) {
			commander.resetOutboundQueue();
		}
	}
	
	public void didCompleteSendReceiveWeather(boolean success) {
		if (webMode) {
			delegate.didGetStatusFromNetwork(NetworkManager.CONNECTED_STATUS);
			monitorThread.interrupt();
		} else {
			disconnectFromNetwork();
		}
		// The outcome is stored as the weather_success preference; commit writes it synchronously
		// before the final "Done" log line.
		Context mContext = XGateApplication.getAppContext();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		if (success) {
			delegate.appendLog(Util.log("Successful weather download"));

			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("weather_success", true);
			editor.commit();
		} else {
			delegate.appendLog(Util.log("Failed weather download"));

			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("weather_success", false);
			editor.commit();
		}
		delegate.appendLog(Util.log("Done"));
	}
	
	/**
	 * Runs synchronously on the calling thread. The monitor started first watches for cancellation
	 * meanwhile and is interrupted at the end on every path.
	 */
	public void doConnect(int mode) {
		
		monitorThread = new MonitorThread();
		monitorThread.start();
		
		delegate.appendLog(Util.log("connecting to the internet"));
		delegate.appendLog(Util.log("connection type is: " + router.getName()));
		delegate.appendLog(Util.log("connection protocol is: " + router.getIpproto()));
		Log.d("@@@", "CONNECT TO ROUTER -->" + router);
		if (router.getIpproto().equals("network")) {
			Log.d("@@@", "SERVER -->" + Config.getServerIp());
	    	if (networkReachable(true)) {
	    		didConnect();
	    	} else {
	    		errorConnect();
	    	}
		} else {
			Log.d("@@@", "ZZZ ROUTER -->" + router);
			String wifiIP = router.getIpdialno();
			// Device protocols need the router's dial address; without one the error goes straight
			// to the delegate.
			if (wifiIP == null) {
				delegate.errorConnectToNetwork("nil wifiIP in configuration: " + router.getName());
			} else {
		    	// Called with false; an unreachable network is reported through errorConnect below.
		    	if (networkReachable(false)) {
		    		Log.d("@@@", "mode -->" + mode);
		    		delegate.appendLog(Util.log("logging on to the device"));
		    		// The dialer is chosen from the router's protocol only on first use; "ccp"
		    		// uses a shared singleton.
		    		if (dialer == null) {
			    		if (router.getIpproto().equals("at")) {
			    			dialer = new IpDialHayes(this, router);
			    		} else if (router.getIpproto().equals("wxa")) {
			    			dialer = new IpDialWxa(this, router);
			    		} else if (router.getIpproto().equals("maxwell")) {
			    			dialer = new IpDialMaxwell(this, router);
			    		} else if (router.getIpproto().equals("ccp")) {
			    			dialer = IpDialCCP.getIpDialCCPSingleton(this, router);
			    		}
		    		}
		    		
			    	// Exceptions from the dialer are only printed, so failure reporting is left to
			    	// the dialer's own callbacks.
			    	if (mode == STATUS_MODE) {
			    		try {
			    			dialer.getStatus();
			    		} catch (Exception e) {
			    			e.printStackTrace();			    			
			    		}
			    	} else if (mode == CONNECT_MODE) {
			    		try {
							dialer.logon();
							Log.d("@@@", "DONE dialer.logon !!!");
							// A "ccp" dialer is disconnected right after logon returns.
							if(router.getIpproto().equals("ccp")){
								IpDialCCP ccpRouter = (IpDialCCP)dialer;
								ccpRouter.disconnect();
							}
			    		} catch (Exception e) {
			    			e.printStackTrace();			    			
			    		}
			    	}
		    	} else {
		    		errorConnect();
		    	}
			}
		}
		monitorThread.interrupt();
		Log.d("@@@", "DONE doConnect !!!");
	}
		
	/**
	 * Returns whether Android reports an active, connected network. When the flag is set it also
	 * tells the delegate of success or failure, and clears the login state on failure.
	 */
	private boolean networkReachable(boolean needToSetInternetError) {
		boolean isReachable = false;
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			if (needToSetInternetError) {
				delegate.didConnectToNetwork();
			}
			isReachable = true;
		} else {
			if (needToSetInternetError) {
				delegate.errorConnectToNetwork(Util.log("could not connect to network"));
				delegate.setLogin(false); 
			}
		}
		return isReachable;
	}
	

	public synchronized void setMailProgress(float progress) {
    	delegate.setMailProgress(progress);
    }
    
    public synchronized void appendLog(String string) {
    	delegate.appendLog(Util.log(string));
    	Log.d("@@@", "COMMANDER CONSOLE -->" + string);
    }
    
    public synchronized void notificationOfHangUp() {
    	delegate.didDisconnectFromNetwork();
    }
    
    public synchronized void notificationOfCompletedTransfer() {
    	delegate.setLogin(false);
    }
    
    public synchronized void notificationOfLogoff() {
    	delegate.setLogin(true);
    }
    
    /**
     * Maps connectionState to delegate codes: 2 becomes CONNECTED_STATUS (1) and 0 becomes
     * DISCONNECTED_STATUS (2), while other values such as 6 pass unchanged. The monitor is then
     * stopped because a status is a final result.
     */
    public synchronized void setStatus(int connectionState, int deviceState) {
    	
    	Log.d("@@@", "COMMANDER connectionState=" + connectionState
    			+ " deviceState=" + deviceState);
    	if (connectionState == 2) {
    		delegate.didGetStatusFromNetwork(NetworkManager.CONNECTED_STATUS);
    	} else if (connectionState == 0) {
    		delegate.didGetStatusFromNetwork(NetworkManager.DISCONNECTED_STATUS);
    	} else {
    		delegate.didGetStatusFromNetwork(connectionState);
    	}
    	monitorThread.interrupt();
    }
    
    public synchronized void errorConnect() {
    	Log.d("@@@", "DO errorConnect");
		Thread.dumpStack();
    	delegate.errorConnectToNetwork(Util.log("could not connect to network"));
    	delegate.setLogin(false);
    }
    
    /**
     * Runs the chosen exchange to completion before stopping the monitor and sending the finish
     * callback, so the monitor can still cancel the commander during the exchange.
     */
    public synchronized void didConnect() {
    	Log.d("@@@", "IN DID CONNECT");
    	if (sendReceiveMailMode) {
			doHandleSendReceiveMail();
			monitorThread.interrupt();
			delegate.didFinishSendReceiveMail();
    	} else if (sendReceiveWeatherMode) {
    		doHandleSendReceiveWeather();
    		monitorThread.interrupt();
    		delegate.didFinishSendReceiveWeather();
    	} else {
			monitorThread.interrupt();
			delegate.didConnectToNetwork();
    	}
    }
    
    /**
     * Dialers poll this in their read loops; it requires a task to have been set.
     */
    public synchronized boolean isCancelled() {
    	return task.isCancelled();
    }
    
    public boolean getConnectionSuccess() {
    	if (commander != null) {
    		return commander.getConnectionSuccess();
    	}
    	return false;
    }
    
    public void setConnectionSuccess(boolean connectionSuccess) {
    	if (commander != null) {
    		commander.setConnectionSuccess(connectionSuccess);
    	}
    }
    
    /*
     * A thread used to monitor for when the task has been cancelled by the
     * user. An interrupt ends the monitoring.
     */
    private class MonitorThread extends Thread {
    	
    	/**
    	 * Sleeps before each check, so cancellation is noticed within about a second. An interrupt
    	 * during the sleep ends the thread without cancelling anything.
    	 */
    	@Override
    	public void run() {
    		try {
    			do {
					Thread.sleep(1000);
    			} while (!task.isCancelled());
				Log.d("@@@", "TASK CANCELED!!!");
				if (dialer != null) {
					dialer.cancel();
				}
				if (commander != null) {
					commander.cancel();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /*
     * A thread used to send a heartbeat every 30 seconds
     */
    private class XwebHeartbeatThread extends Thread {
    	
    	/**
    	 * Volatile because endXweb sets it from another thread; last_heartbeat is touched only by
    	 * this thread.
    	 */
    	private volatile boolean shouldStop = false;
    	private long last_heartbeat = 0L;
    	
    	
    	
    	
		public boolean isShouldStop() {
			return shouldStop;
		}

		public void setShouldStop(boolean shouldStop) {
			this.shouldStop = shouldStop;
		}

		@Override
    	public void run() {
    		try {
    			while(true) {
					Thread.sleep(1000);
					if (shouldStop) {
						break;
					}
			    	if (task.isCancelled()) {
			    		break;
			    	}
						
			    	// Zero means no heartbeat yet, so the first one goes out after the first
			    	// one-second sleep. Later ones come once 30000 ms have passed, checked once a
			    	// second, so gaps run from 30 to about 31 seconds.
			    	if (last_heartbeat == 0L || (System.currentTimeMillis() - last_heartbeat >= 30000)) {
			    		Log.d("@@@", "XwebHeartbeatThread SHOULD DO HEARTBEAT");
			    		last_heartbeat = System.currentTimeMillis();
			    		try {
			    			if (commander != null && commander.isConnected()) {
			    				commander.heartbeat();
			    			}
						} catch (Exception e) {
							e.printStackTrace();
						}
			    	}
    			}
	    		// Reached on a stop request or task cancellation; an interrupt skips the goodBye.
	    		Log.d("@@@", "XwebHeartbeatThread FINISHED!!!");
	    		try {
	    			if (commander != null && commander.isConnected()) {
	    				commander.goodBye();
	    			}
				} catch (Exception e) {
					e.printStackTrace();
				}
    		} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }








	

}
