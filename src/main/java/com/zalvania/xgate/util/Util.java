package com.zalvania.xgate.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Small helpers shared by the screens and the network code.
 */
public class Util {

	/**
	 * Returns the message as a time-stamped line for a screen's log view.
	 */
	public static String log(String message) {
		Log.d("XGate", message);
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + message + "\n";
	}

	/**
	 * Drops carriage returns and line feeds; spaces stay.
	 */
	public static String removeFormattingCharacters(String text) {
		return text.replace("\r", "").replace("\n", "");
	}

	public static void dumpBytes(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x ", b));
		}
		Log.d("@@@", "BYTES -->" + hex);
	}

	public static String convertStreamToString(InputStream is) {
		Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/**
	 * The MD5 digest of the string's bytes as 32 lower-case hex digits.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when the phone has a connected network (the router's Wi-Fi).
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) XGateApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		Matrix matrix = new Matrix();
		matrix.postScale(((float) newWidth) / bm.getWidth(), ((float) newHeight) / bm.getHeight());
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
	}

	/**
	 * Queues a mail to the server's mailbot, which acts on the subject and body.
	 */
	public static void sendControlMessage(String subject, String body) {
		try {
			UserAccount userAccount = new UserAccount();
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties(), null));
			message.setFrom(new InternetAddress(userAccount.getUsername() + "@" + userAccount.getDomain()));
			message.addRecipient(Message.RecipientType.TO, new InternetAddress("mailbot@" + XGateApplication.APP_DOMAIN));
			message.setSubject(subject);
			message.setText(body);
			OutputStream out = new FileOutputStream(Config.OUTGOING_MAIL_QUEUE_DIR + UUID.randomUUID().toString() + ".eml");
			message.writeTo(out);
			out.close();
		} catch (Exception e) {
			Log.e("XGate", "control message not queued", e);
		}
	}
}
