/*
 * Runs a PIN-based OAuth sign-in with Twitter and reports the outcome to a SocialMediaCallback.
 * connect creates the OAuth client and fetches an authorization URL on a background thread, then
 * shows that page in a web view dialog. The dialog's Ok opens a PIN entry dialog. Its Ok trades
 * the PIN for an access token in a second background task and stores the token and secret in the
 * default shared preferences. The oauthClient field carries state between these steps, so the PIN
 * step depends on connect having run first.
 */
package com.zalvania.xgate.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvania.xgate.XGateApplication;

import java.net.URI;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.TwitterException;

public class TwitterHelper {

	/**
	 * Set in connect's background task and reused by the PIN exchange, so setAuthorizationCode and
	 * getAccessToken continue from the state left by authorizeUrl.
	 */
	protected OAuthSignpostClient oauthClient;

	// UI of dialogs
	private TwitterView webView = null;
	// Contexts and others settings
	private Context context = null;

	/**
	 * Told twitterSuccess or twitterFailed from UI-thread code only: the onPostExecute methods and
	 * the Cancel button.
	 */
	private SocialMediaCallback delegate = null;


	public TwitterHelper(Context ctx, SocialMediaCallback del) {
		this.context = ctx;
		delegate = del;
	}
	
	/**
	 * Do connection process
	 */
	public void connect(){

		new  AsyncTask<Void, Void, Void>() {
			// Written in doInBackground and read in onPostExecute, which AsyncTask runs
			// afterwards. It stays false when authorizeUrl throws, and that selects the failure
			// toast.
			boolean connected = false;
			private URI url = null;
			
			@Override
			protected Void doInBackground(Void... arg0) {

				try {
					// "oob" asks for the out-of-band flow, in which Twitter shows a PIN instead of
					// redirecting. That is why a PIN dialog follows the web page.
					oauthClient = new OAuthSignpostClient(Config.getTwitterKey(), Config.getTwitterSecret(),"oob");
					url = oauthClient.authorizeUrl();
					
					connected = true;
				} catch (TwitterException e) {
					e.printStackTrace();
				} 
				return null;
			}
			protected void onPostExecute(Void result) {
				// connected is set only after authorizeUrl has returned, so url holds that result
				// here.
				if (connected){
					// Connect success show the webview
					webViewDialog(url.toString(),0);
				}
				else{

					// Connect failed
					Toast.makeText(
							context,
							"Access to twitter failed."+
									"  Please connect to the Internet and "+
									" make sure date & time is set to automatic in your Android settings" +
									"",
									Toast.LENGTH_SHORT).show();
					delegate.twitterFailed();
				}
				super.onPostExecute(result);
			};
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			};
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * The webView dialog for connection
	 * @param authorizationURL URL to load from twitter
	 * @param type Type of connection, 0 for normal connect
	 */
	private void webViewDialog(String authorizationURL, int type){
		LinearLayout container = new LinearLayout(context);
		container.setMinimumWidth(200);
		container.setMinimumHeight(320);
		// Web view setting
		webView = new TwitterView(context);
		webView.setMinimumWidth(200);
		webView.setMinimumHeight(380);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		// Set url
		webView.loadUrl(authorizationURL);
		// Add view
		container.addView(webView);

		// Create dialogs
		AlertDialog.Builder webDialog = new AlertDialog.Builder(context);
		// Not cancelable, so the user can leave only through Ok. For type 0, Ok always moves on to
		// the PIN step.
		webDialog.setCancelable(false);
		webDialog.setView(container)
		.setTitle("Twitter Authentication")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// If the type is normal connect
				if (type == 0){
					twitterPinCodeDialog();
					dialog.dismiss();
				}
			}
		})
		.show();
	}

	/**
	 * Fill the pin code
	 */
	private void twitterPinCodeDialog(){
		// Centering
		LinearLayout pinHolder = new LinearLayout(context);
		pinHolder.setGravity(Gravity.CENTER);
		final EditText editPinCode = new EditText(context);
		editPinCode.setGravity(Gravity.CENTER);
		editPinCode.setHint("Pin Code");
		editPinCode.setWidth(300);
		// Requests the phone-style numeric keypad for the PIN.
		editPinCode.setRawInputType(Configuration.KEYBOARD_12KEY);
		pinHolder.addView(editPinCode);																																																
		AlertDialog.Builder pinBuilder = new AlertDialog.Builder(context);
		pinBuilder.setCancelable(false);
		pinBuilder.setView(pinHolder)
		.setTitle("Twitter Pin Code Entry")
		.setMessage("Please enter displayed twitter code into the field")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empty input takes the else branch, which shows a toast and opens a fresh PIN
				// dialog in place of this one.
				if (!(editPinCode.getText().toString() == null) && !(editPinCode.getText().toString().equals("")) ){

					final String text = editPinCode.getText().toString();
					// Get the access token and store it
					new AsyncTask<Void, Void, Void>() {
						boolean success = false;
						
						@Override
						protected Void doInBackground(Void... arg0) {

							try {
								oauthClient.setAuthorizationCode(text);
								// Index 0 is the token and index 1 the secret, and each is stored
								// under its own key below.
								String[] accessToken = oauthClient.getAccessToken();

								// get SharePrefs
								Context appContext = XGateApplication.CONTEXT;
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
								Editor editor = preferences.edit();
								editor.putBoolean("twitter_connect", true);
								editor.putString("twitter_oauth_token",accessToken[0]);
								editor.putString("twitter_oauth_token_secret",accessToken[1]);
								// commit writes synchronously, which is acceptable off the main
								// thread. success is set only after commit, so an exception at any
								// earlier step leaves it false.
								editor.commit();

								success = true;
							} catch (Exception e) {
								e.printStackTrace();
								success = false;
							}
							return null;
						}
						protected void onPostExecute(Void result) {
							if (success){
								delegate.twitterSuccess();
							}else{
								Toast.makeText(context, "Could not authenticate with Twitter", Toast.LENGTH_SHORT).show();
								delegate.twitterFailed();
							}

							super.onPostExecute(result);
						};
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						};
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
				else {
					Toast.makeText(context, "Pin code is required", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					// Re-prompts repeatedly until the user types something or presses Cancel.
					twitterPinCodeDialog();
				}
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancel counts as a failure for the callback.
				delegate.twitterFailed();
			}
		})
		.show();
	}


	/** Nested class to ensure virtual keyboard always works */
	private class TwitterView extends WebView {
		public TwitterView(Context context) {
			super(context);
		}

		@Override
		public boolean onCheckIsTextEditor() {
			// Returning true reports the view as a text editor, so the soft keyboard can appear
			// for the login page's fields inside the dialog.
			return true;
		}
	}

}
