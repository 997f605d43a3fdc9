package com.zalvania.xgate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvania.xgate.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

import standin.XGateServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (not a test, and not run by `mvn test`): the Application from
 * the manifest, the MAIN/LAUNCHER activity resolved from the manifest and brought to resumed, then
 * what that screen shows. The XGate server stand-in is started on loopback and the local ini points
 * the app at it. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		InputStream in = XGateApplication.CONTEXT.getAssets().open(Config.getIniFileName());
		XGateServer server = new XGateServer(XGateApplication.APP_DOMAIN, in.readAllBytes());
		in.close();
		int port = server.start();
		System.out.println("XGate server stand-in listening on 127.0.0.1:" + port);
		TestSupport.resetFiles();
		TestSupport.writeIni("mail.xgate.example", "127.0.0.1", "8025", String.valueOf(port));

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		String name = found.get(0).activityInfo.name;
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("Launcher activity: " + name);
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
		System.out.println("Screen shows:");
		print(activity.getWindow().getDecorView());
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("It opened: " + next.getComponent().getClassName());
		}
		server.stop();
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
