/*
 * Checks the help screen's Back and Index buttons against Robolectric's WebView shadow. The shadow
 * keeps no history and finishes no loads by itself, so the test pushes each URL into the history
 * and calls the client's callbacks by hand. It follows the first href in the bundled index.html,
 * then checks that Back is enabled only away from the index and that Back and Index both return
 * there.
 */
package com.zalvania.xgate.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	/**
	 * Prefix of every page the screen loads from the app's assets.
	 */
	private static final String ASSETS = "file:///android_asset/";

	private static void idle() {
		// Runs the main-looper tasks the screen posted, such as updating the Back button after a
		// load.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aLinkEnablesBackAndBackAndIndexReturn() throws Exception {
		HelpActivity screen = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WebView web = screen.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		// The screen opens on the index page, with Back disabled.
		assertEquals(ASSETS + "index.html", shadow.getLastLoadedUrl());
		assertFalse(screen.findViewById(R.id.back_button).isEnabled());

		// the shadow keeps no history of its own: each load is recorded as a WebView records it, and
		// later loads finish (onPageFinished) as a WebView's do
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
		shadow.performSuccessfulPageLoadClientCallbacks();

		// follow the index's first link, to a help page that is there
		String index;
		// Reads the index page from the assets as UTF-8, to find a real link in it.
		try (InputStream in = XGateApplication.CONTEXT.getAssets().open("index.html")) {
			index = new String(in.readAllBytes(), "UTF-8");
		}
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(index);
		assertTrue(link.find());
		String page = ASSETS + link.group(1);
		// Opening the asset throws if the page does not exist, so the link must point to a
		// packaged help page.
		XGateApplication.CONTEXT.getAssets().open(link.group(1)).close();
		// The client returns true and loads the page itself, as the last loaded URL then shows.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, page));
		assertEquals(page, shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory(page);
		idle();
		assertTrue(screen.findViewById(R.id.back_button).isEnabled());

		screen.findViewById(R.id.back_button).performClick();
		// After Back, the test reports the page as finished by hand so the screen can update the
		// button.
		shadow.getWebViewClient().onPageFinished(web, web.getUrl());
		assertEquals(ASSETS + "index.html", web.getUrl());
		assertFalse(screen.findViewById(R.id.back_button).isEnabled());

		shadow.getWebViewClient().shouldOverrideUrlLoading(web, page);
		shadow.pushEntryToHistory(page);
		idle();
		// Index is pressed from a help page. Its load is pushed into the history like the others
		// before checking that Back is disabled.
		screen.findViewById(R.id.index_button).performClick();
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
		idle();
		assertEquals(ASSETS + "index.html", web.getUrl());
		assertFalse(screen.findViewById(R.id.back_button).isEnabled());
	}
}
