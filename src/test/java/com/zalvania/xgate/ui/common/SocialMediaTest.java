/*
 * Exercises the social-media screens. It composes Facebook and Twitter posts that are written as
 * .eml files into the outgoing or big-mail queue, and checks the image-size setting that scales an
 * attached photo. It also checks the hub, which opens an entry only once that service's
 * preferences are set. setUp resets files and saves an account for alice, so the From addresses
 * carry that name. attachPhoto plays the camera: it picks the dialog's first item, writes a JPEG
 * where the screen expects it, returns a result, and gives back the width of the bitmap shown.
 */
package com.zalvania.xgate.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.settings.ImageSettingsActivity;
import com.zalvania.xgate.ui.settings.SocialMediaSettingsActivity;
import com.zalvania.xgate.util.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialMediaTest {
	/**
	 * The default shared preferences, which the tests fill to configure each service.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestSupport.resetFiles();
		prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		// Saved before each test, so every screen finds a user with a name and password.
		UserAccount account = new UserAccount();
		account.setUsername("alice");
		account.setPassword("secret");
		account.save();
	}

	private static SocialMediaEntryActivity open(int mode) {
		// The MODE extra picks Facebook or Twitter.
		return Robolectric.buildActivity(SocialMediaEntryActivity.class, new Intent().putExtra("MODE", mode)).setup().get();
	}

	/** Takes a photo with the camera the screen asks for: a JPEG in the file the screen names. */
	private static int attachPhoto(SocialMediaEntryActivity screen) throws Exception {
		screen.findViewById(R.id.photo_button).performClick();
		// The first item of the photo dialog leads to the camera intent read on the next line.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The photo file goes under external storage, in a folder named after the package, as
		// image.tmp.
		File dir = new File(Environment.getExternalStorageDirectory(), screen.getPackageName());
		// A 64 by 48 black JPEG is written as the captured photo.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "image.tmp"));
		// The result carries no data, so the photo reaches the screen only through the file.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		// Returns the width of the bitmap on screen, after any scaling by the image settings.
		return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.socmed_photo)).getDrawable()).getBitmap().getWidth();
	}

	private static File[] queued(String dir) {
		// Only .eml files count. listFiles returns null if the folder is missing.
		return new File(dir).listFiles((d, name) -> name.endsWith(".eml"));
	}

	private static MimeMessage read(File f) throws Exception {
		try (InputStream in = new FileInputStream(f)) {
			// Parses the queued file as a MIME message with a session built from the system
			// properties.
			return new MimeMessage(Session.getInstance(System.getProperties()), in);
		}
	}

	@Test
	public void aStatusWithAPhotoIsQueuedForTheMailbot() throws Exception {
		prefs.edit().putString("fb_email", "alice@fb.example").commit();
		SocialMediaEntryActivity screen = open(SocialMediaEntryActivity.FACEBOOK_MODE);
		attachPhoto(screen);
		((EditText) screen.findViewById(R.id.usertext)).setText("Crossing the line");
		screen.findViewById(R.id.socmed_ok_button).performClick();

		assertTrue(screen.isFinishing());
		File[] files = queued(Config.OUTGOING_MAIL_QUEUE_DIR);
		assertEquals(1, files.length);
		MimeMessage message = read(files[0]);
		// The post goes to the mailbot at the app domain, from the user's own address there.
		assertEquals("mailbot@" + XGateApplication.APP_DOMAIN, message.getAllRecipients()[0].toString());
		assertEquals("alice@" + XGateApplication.APP_DOMAIN, message.getFrom()[0].toString());
		Multipart parts = (Multipart) message.getContent();
		// Two parts: the text with the configured email and the caption, then the photo, renamed
		// image.jpg.
		assertEquals(2, parts.getCount());
		String text = (String) parts.getBodyPart(0).getContent();
		assertTrue(text, text.contains("Email: alice@fb.example") && text.contains("Caption: Crossing the line"));
		assertEquals("image.jpg", parts.getBodyPart(1).getFileName());
	}

	@Test
	public void aStatusOverTheOutboundLimitGoesToBigMailAndAnEmptyOneIsRefused() throws Exception {
		UserAccount account = new UserAccount();
		// An outbound limit of 0 makes any post count as over the limit. The 1024 setting is
		// chosen for the image size.
		account.setLimitOutbound(0);
		account.save();
		prefs.edit().putString("image_pixels", "1024").commit();
		SocialMediaEntryActivity screen = open(SocialMediaEntryActivity.FACEBOOK_MODE);
		attachPhoto(screen);

		screen.findViewById(R.id.socmed_ok_button).performClick();
		// With no text, the screen refuses with a toast, stays open, and writes nothing.
		assertEquals("Please enter some text to send.", ShadowToast.getTextOfLatestToast());
		assertTrue(!screen.isFinishing() && queued(Config.OUTGOING_MAIL_QUEUE_DIR).length == 0);

		((EditText) screen.findViewById(R.id.usertext)).setText("Big picture");
		screen.findViewById(R.id.socmed_ok_button).performClick();
		// Once it has text, the post skips the normal queue and lands in the big-mail folder.
		assertEquals(0, queued(Config.OUTGOING_MAIL_QUEUE_DIR).length);
		File[] big = queued(Config.BIGMAIL_OUT_DIR);
		assertEquals(1, big.length);
		// The file's size must exceed the first SIZE_LIMITS entry times 1024 bytes.
		assertTrue(big[0].length() > Integer.parseInt(Config.SIZE_LIMITS[0]) * 1024);
	}

	@Test
	public void thePhotoIsSizedByTheImageSettings() throws Exception {
		ImageSettingsActivity settings = Robolectric.buildActivity(ImageSettingsActivity.class).setup().get();
		((Spinner) settings.findViewById(R.id.image_pixels_spinner)).setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// The 64-pixel-wide photo comes out 320 wide, so the setting fixes the displayed width.
		assertEquals(320, attachPhoto(open(SocialMediaEntryActivity.FACEBOOK_MODE)));
	}

	@Test
	public void aTweetIsQueuedAsAControlMessageWithTheStoredToken() throws Exception {
		// Stores the token pair, which the post must carry in its body.
		prefs.edit().putString("twitter_oauth_token", "tok-1").putString("twitter_oauth_token_secret", "sec-1").commit();
		SocialMediaEntryActivity screen = open(SocialMediaEntryActivity.TWITTER_MODE);
		((EditText) screen.findViewById(R.id.usertext)).setText("Hello from the sea");
		screen.findViewById(R.id.socmed_ok_button).performClick();

		File[] files = queued(Config.OUTGOING_MAIL_QUEUE_DIR);
		assertEquals(1, files.length);
		MimeMessage message = read(files[0]);
		assertEquals("Twitter", message.getSubject());
		assertEquals("mailbot@" + XGateApplication.APP_DOMAIN, message.getAllRecipients()[0].toString());
		// The body is the token line, the secret line, "post:", then the text, each ending in a
		// newline.
		assertEquals("token: tok-1\nsecret: sec-1\npost:\nHello from the sea\n", message.getContent());
	}

	@Test
	public void theHubOpensEachEntryOnceConfiguredAndTheSettings() {
		TopLevelSocialMediaActivity hub = Robolectric.buildActivity(TopLevelSocialMediaActivity.class).setup().get();

		// With nothing configured, each tap only shows a toast, and no screen is started.
		hub.findViewById(R.id.facebook_container).performClick();
		assertEquals("Please configure Facebook in Settings.", ShadowToast.getTextOfLatestToast());
		hub.findViewById(R.id.twitter_container).performClick();
		assertEquals("Please configure Twitter in Settings.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(hub).getNextStartedActivity());

		// An email for Facebook and the twitter_connect flag are enough to open both entries.
		prefs.edit().putString("fb_email", "alice@fb.example").putBoolean("twitter_connect", true).commit();
		hub.findViewById(R.id.facebook_container).performClick();
		Intent started = shadowOf(hub).getNextStartedActivity();
		assertEquals(SocialMediaEntryActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(SocialMediaEntryActivity.FACEBOOK_MODE, started.getIntExtra("MODE", 0));
		hub.findViewById(R.id.twitter_container).performClick();
		assertEquals(SocialMediaEntryActivity.TWITTER_MODE, shadowOf(hub).getNextStartedActivity().getIntExtra("MODE", 0));
		hub.findViewById(R.id.social_settings_container).performClick();
		assertEquals(SocialMediaSettingsActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
	}
}
