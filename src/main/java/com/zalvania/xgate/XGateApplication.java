/*
 * Holds process-wide settings in public static fields and, when Android creates the application,
 * stores itself as the shared Context and then has Config load the router and remote-server lists.
 * UserAccount and IpDialBase reach preferences and the Wi-Fi service through CONTEXT, so they only
 * work once onCreate has run. Every companion-app check goes through one package-manager probe.
 * Both dialog helpers share one prompt that opens a store page for the given package.
 */
package com.zalvania.xgate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zalvania.xgate.pop.service.POPService;
import com.zalvania.xgate.util.Config;

/**
 * The application: holds the app-wide state, loads the routers and remote servers at start, and
 * checks for the companion apps (XWeb browser, PredictWind, phone).
 */
public class XGateApplication extends Application {

	public enum XGateAppType {
		XGATE, IRIDIUM, SATFI, X5GATE
	}

	/** The build variant; set before start to run as another variant. */
	public static XGateAppType APP_TYPE = XGateAppType.XGATE;
	/**
	 * Null until onCreate assigns it. Other classes read it statically instead of being handed a
	 * Context.
	 */
	public static Context CONTEXT = null;
	public static String VERSION = "1.0";
	public static String APP_DOMAIN = "xgate.example";
	public static String XWEB_HOMEPAGE = "http://www.xgate.example/";
	public static String SSID = null;
	public static boolean SHOWED_SPLASH = false;
	public static boolean firewallIsSet = false;
	public static int IridiumWiFiReconnectMode = 0;
	public static boolean IridiumWiFiRequireLogin = false;

	static final String XWEB_PACKAGE = "org.mozilla.fennec_xweb";
	static final String PREDICTWIND_PACKAGE = "com.predictwind.offshore";
	static final String PHONE_PACKAGE = "com.zalvania.xgate.phone";

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the two Config loads, so any code they run that goes through CONTEXT
		// already sees this application.
		CONTEXT = this;
		Config.loadRouters();
		Config.loadRemoteServers();
	}

	public static Context getAppContext() {
		return CONTEXT;
	}

	/**
	 * A plain startService call. If POPService is already running, Android delivers another start
	 * to it rather than creating a second instance.
	 */
	public void startPopService() {
		startService(new Intent(this, POPService.class));
	}

	/**
	 * Flags 0 ask for no extra package details. A NameNotFoundException is the only failure turned
	 * into false; any other exception reaches the caller.
	 */
	private static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * A dialog that offers to get the missing app from the store.
	 */
	private static void showInstallDialog(final Activity activity, String appName, final String packageName) {
		new AlertDialog.Builder(activity).setTitle(appName + " not installed")
				.setMessage(appName + " is needed for this. Install it now?")
				.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Builds a market:details URI from the package name and hands it to
						// whatever activity handles ACTION_VIEW for that scheme.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
					}
				}).setNegativeButton("Cancel", null).show();
	}

	public static boolean checkPhoneInstalled(Context context) {
		return isInstalled(context, PHONE_PACKAGE);
	}

	public static void startPhone(Context context) {
		// getLaunchIntentForPackage returns null when the package is absent or has no launcher
		// activity, and in that case nothing is started.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(PHONE_PACKAGE);
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	/**
	 * Only tests that the package is installed; none of its settings are inspected.
	 */
	public boolean checkPredictWindConfig(Context context) {
		return isInstalled(context, PREDICTWIND_PACKAGE);
	}

	public void getPredictWindDialog(Activity activity) {
		showInstallDialog(activity, "PredictWind Offshore", PREDICTWIND_PACKAGE);
	}

	public boolean checkXWebConfig(Context context) {
		return isInstalled(context, XWEB_PACKAGE);
	}

	public void getXWebDialog(Activity activity) {
		showInstallDialog(activity, "XWeb", XWEB_PACKAGE);
	}
}
