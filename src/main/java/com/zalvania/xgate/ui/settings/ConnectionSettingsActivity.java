/*
 * Runs an Android screen for choosing a router from Config.ROUTERS_IN_ORDER, or from an
 * auto-detected subset, and for editing its IP, port, dial number, device password and firewall
 * choice. onCreate wires the router spinner, the buttons, and persist-connection controls that
 * write straight to the default SharedPreferences. onResume syncs the spinner with selectedRouter
 * and fills the fields through loadRouter. onActivityResult swaps in an adapter of detected names,
 * and doSave stores a cloned copy as the router's modified settings only when a field differs. The
 * router listener ignores selections until onResume sets didLoad, and didAutoDetect tells it which
 * list a spinner position indexes.
 */
package com.zalvania.xgate.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.util.ArrayList;

public class ConnectionSettingsActivity extends XGateActivity {
	/**
	 * Base router entry; saved edits hang off it as getModifiedSettings(), which loadRouter and
	 * doSave prefer when present.
	 */
	XGateRouter selectedRouter = null;
	ArrayList<String> routerNames;
	boolean didLoad = false;
	/**
	 * Position 0–3 in the firewall spinner, used directly as the saved firewall setting; set by
	 * loadRouter and FirewallItemSelectedListener, read by doSave.
	 */
	private int selectedFirewall = 0;
	private Spinner router_spinner = null;
	static final int AUTO_DETECT_REQUEST = 1;
	private ArrayAdapter<String> routeradapter = null;
	Context mContext;
	/**
	 * Names returned by AutoDetectRouterActivity; while didAutoDetect is true, router spinner
	 * positions index this list rather than ROUTERS_IN_ORDER.
	 */
	ArrayList<String> detectedRouterNames;
	boolean didAutoDetect = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_connection);
		// onResume and loadRouter dereference this value, so Config must supply a router here.
		selectedRouter = Config.getCurrentRouter();
		Log.d("@@@", "GET CURRENT ROUTER -->" + selectedRouter);

		mContext = this;
		routerNames = new ArrayList<String>();
		// Names are kept in ROUTERS_IN_ORDER order so a spinner position equals an index into that
		// list, which RouterItemSelectedListener relies on when not auto-detected.
		for (XGateRouter router : Config.ROUTERS_IN_ORDER) {
			routerNames.add(router.getName());
		}

		router_spinner = (Spinner) findViewById(R.id.router_spinner);
		routeradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routerNames.toArray(new String[routerNames.size()]));
		routeradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		router_spinner.setAdapter(routeradapter);
		router_spinner.setOnItemSelectedListener(new RouterItemSelectedListener());

		final Button autodetect_router_button = (Button) findViewById(R.id.autodetect_router_button);
		autodetect_router_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ConnectionSettingsActivity.this, AutoDetectRouterActivity.class);
				startActivityForResult(intent, AUTO_DETECT_REQUEST);
			}
		});

		final Button save_button = (Button) findViewById(R.id.save_button);
		save_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSave();
			}
		});

		final Button reset_button = (Button) findViewById(R.id.reset_button);
		reset_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reloads the fields from selectedRouter, discarding unsaved typing; previously
				// saved modified settings survive because loadRouter prefers them.
				loadRouter(selectedRouter);
			}
		});

		final Button default_button = (Button) findViewById(R.id.default_button);
		default_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the modified copy makes loadRouter fall back to the base router's
				// values, and Config is updated at once rather than on Save.
				selectedRouter.setModifiedSettings(null);
				Config.setCurrentRouter(selectedRouter);
				loadRouter(selectedRouter);
			}
		});

		final EditText dial_no_text = (EditText) findViewById(R.id.dial_no_text);
		TextView dial_no_label = (TextView) findViewById(R.id.dial_no_label);
		// Only the view is hidden for the IRIDIUM app type; doSave still reads and compares this
		// field's text.
		if(XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM){
			dial_no_text.setVisibility(View.GONE);
			dial_no_label.setVisibility(View.GONE);
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		// One editor is shared by the listeners below, and each change is committed immediately,
		// independent of the Save button.
		final SharedPreferences.Editor editor = preferences.edit();
		
		final TextView max_connection_attemp_tv = (TextView) findViewById(R.id.max_connection_attemp_tv);

		final TextView wait_seconds_connection_attemp_tv = (TextView) findViewById(R.id.wait_seconds_connection_attemp_tv);
		
		final EditText max_connection_attemp_text = (EditText) findViewById(R.id.max_connection_attemp_text);
		final EditText wait_seconds_connection_attemp_text = (EditText) findViewById(R.id.wait_seconds_connection_attemp_text);
		final CheckBox persist_connection_cb = (CheckBox) findViewById(R.id.persist_connection_cb);
		// Defaults to false when the key has never been stored.
		boolean isChecked = preferences.getBoolean("persist_connection", false);
		persist_connection_cb.setChecked(isChecked);
		// The listener is attached after setChecked above, so the initial value does not trigger
		// it or write back to preferences.
		persist_connection_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Unchecked makes both attempt fields non-editable and greys them with their
				// labels; checked restores editing and white text.
				if(isChecked == false){
					max_connection_attemp_text.setFocusable(false);
					max_connection_attemp_text.setFocusableInTouchMode(false);
					max_connection_attemp_text.setClickable(false);
					max_connection_attemp_text.setTextColor(Color.GRAY);
					max_connection_attemp_tv.setTextColor(Color.GRAY);
					wait_seconds_connection_attemp_text.setFocusable(false);
					wait_seconds_connection_attemp_text.setFocusableInTouchMode(false);
					wait_seconds_connection_attemp_text.setClickable(false);
					wait_seconds_connection_attemp_text.setTextColor(Color.GRAY);
					wait_seconds_connection_attemp_tv.setTextColor(Color.GRAY);
				}else{
					max_connection_attemp_text.setFocusable(true);
					max_connection_attemp_text.setFocusableInTouchMode(true);
					max_connection_attemp_text.setClickable(true);
					max_connection_attemp_text.setTextColor(Color.WHITE);
					max_connection_attemp_tv.setTextColor(Color.WHITE);
					wait_seconds_connection_attemp_text.setFocusable(true);
					wait_seconds_connection_attemp_text.setFocusableInTouchMode(true);
					wait_seconds_connection_attemp_text.setClickable(true);
					wait_seconds_connection_attemp_text.setTextColor(Color.WHITE);
					wait_seconds_connection_attemp_tv.setTextColor(Color.WHITE);
				}
				editor.putBoolean("persist_connection",isChecked);
				editor.commit();
			}
		});

		// Both values are kept as strings, defaulting to "20" and "60"; nothing here checks that
		// the text is numeric or non-empty.
		String maxConnection = preferences.getString("max_connection_attemp", "20");
		max_connection_attemp_text.setText(maxConnection);
		// setText above runs before this watcher is added, so loading the stored value does not
		// write it back.
		max_connection_attemp_text.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				// afterTextChanged fires on every edit, so each keystroke commits the whole
				// current text.
				editor.putString("max_connection_attemp",max_connection_attemp_text.getText().toString());
				editor.commit();
			}

		});

		String waitSeconds = preferences.getString("wait_seconds_connection_attemp", "60");
		wait_seconds_connection_attemp_text.setText(waitSeconds);
		wait_seconds_connection_attemp_text.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				editor.putString("wait_seconds_connection_attemp",wait_seconds_connection_attemp_text.getText().toString());
				editor.commit();
			}
		});	
		
		// Applies the enabled or greyed state for the initial checkbox value, because setChecked
		// ran before the listener existed and did not call it.
		if(persist_connection_cb.isChecked() == false){
			max_connection_attemp_text.setFocusable(false);
			max_connection_attemp_text.setFocusableInTouchMode(false);
			max_connection_attemp_text.setClickable(false);
			max_connection_attemp_text.setTextColor(Color.GRAY);
			max_connection_attemp_tv.setTextColor(Color.GRAY);
			wait_seconds_connection_attemp_text.setFocusable(false);
			wait_seconds_connection_attemp_text.setFocusableInTouchMode(false);
			wait_seconds_connection_attemp_text.setClickable(false);
			wait_seconds_connection_attemp_text.setTextColor(Color.GRAY);
			wait_seconds_connection_attemp_tv.setTextColor(Color.GRAY);
		}else{
			max_connection_attemp_text.setFocusable(true);
			max_connection_attemp_text.setFocusableInTouchMode(true);
			max_connection_attemp_text.setClickable(true);
			max_connection_attemp_text.setTextColor(Color.WHITE);
			max_connection_attemp_tv.setTextColor(Color.WHITE);
			wait_seconds_connection_attemp_text.setFocusable(true);
			wait_seconds_connection_attemp_text.setFocusableInTouchMode(true);
			wait_seconds_connection_attemp_text.setClickable(true);
			wait_seconds_connection_attemp_text.setTextColor(Color.WHITE);
			wait_seconds_connection_attemp_tv.setTextColor(Color.WHITE);
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// make sure spinner selection is in sync with current router
		didLoad = true;
		int count = 0;
		int currentPos = 0;
		// Finds the list entry named like selectedRouter and copies its modified settings onto it;
		// if no name matches, currentPos stays 0. Example: selectedRouter is the third entry, so
		// count reaches 2 and currentPos is 2.
		for (XGateRouter xrouter : Config.ROUTERS_IN_ORDER) {
			if (xrouter.getName().equals(selectedRouter.getName())) {
				xrouter.setModifiedSettings(selectedRouter.getModifiedSettings());
				currentPos = count;
				break;
			}
			count++;
		}
		
		Spinner router_spinner = (Spinner)findViewById(R.id.router_spinner);
		Log.d("@@@","SET CURRENT ROUTER POS -->"+currentPos);
		// currentPos is an index into ROUTERS_IN_ORDER, matching the adapter built in onCreate.
		router_spinner.setSelection(currentPos);
		
		routeradapter.notifyDataSetChanged();
		// Fills every field from the selected router, using its modified settings when present.
		loadRouter(selectedRouter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the auto-detect request is handled; any other result leaves the
		// spinner and flags unchanged.
		if (requestCode == AUTO_DETECT_REQUEST && resultCode == RESULT_OK) {
			detectedRouterNames = data.getStringArrayListExtra("routers");
			if (detectedRouterNames.size() == 0) {
				String alertMsg = "No router found...";
				new AlertDialog.Builder(this).setTitle("No router found").setMessage(alertMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				// With nothing detected, the full router list is restored and didAutoDetect
				// cleared, so spinner positions index ROUTERS_IN_ORDER again.
				routeradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routerNames);
				routeradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				router_spinner.setAdapter(routeradapter);
				didAutoDetect = false;
			} else if (detectedRouterNames.size() == 1) {
				String alertMsg = "Your router has been set to " + detectedRouterNames.get(0);
				new AlertDialog.Builder(this).setTitle("Router found").setMessage(alertMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();

				// From here the spinner lists only detected names, and RouterItemSelectedListener
				// maps a position back to a router by name.
				routeradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, detectedRouterNames);
				routeradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				router_spinner.setAdapter(routeradapter);
				didAutoDetect = true;
			} else {
				String alertMsg = "Found " + detectedRouterNames.size() + " routers, choose your router in the updated dropdown list";
				new AlertDialog.Builder(this).setTitle("Routers found").setMessage(alertMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				routeradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, detectedRouterNames);
				routeradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				router_spinner.setAdapter(routeradapter);
				didAutoDetect = true;
			}
		}
	}

	/**
	 * Treats empty field text and a null string as equal by turning both into "" before equals.
	 * Example: empty field against null gives true; "1234" against null gives false.
	 */
	private boolean compareValues(EditText text, String string) {
		String textString = null;
		if (text.getText().toString().length() > 0) {
			textString = text.getText().toString();
		}

		if (string == null) {
			string = "";
		}
		if (textString == null) {
			textString = "";
		}
		if (string == null && textString == null) {
			// both strings are null, return true
			Log.d("@@@", "true compareValues");
			return true;
		} else if (string != null && textString != null) {
			Log.d("@@@", textString.equals(string) + ": equals compareValues");
			return textString.equals(string);
		} else {
			Log.d("@@@", "false compareValues");
			return false;
		}
	}

	private void doSave() {
		EditText ip_group0 = (EditText) findViewById(R.id.ip_group0);
		EditText ip_group1 = (EditText) findViewById(R.id.ip_group1);
		EditText ip_group2 = (EditText) findViewById(R.id.ip_group2);
		EditText ip_group3 = (EditText) findViewById(R.id.ip_group3);
		EditText ip_port_text = (EditText) findViewById(R.id.ip_port_text);
		EditText dial_no_text = (EditText) findViewById(R.id.dial_no_text);
		EditText conf_password_text = (EditText) findViewById(R.id.conf_password_text);

		String newip = ip_group0.getText().toString() + "." + ip_group1.getText().toString() + "." + ip_group2.getText().toString() + "."
				+ ip_group3.getText().toString();

		// -1 stands for an empty port field; text that is not a whole number makes parseInt throw
		// NumberFormatException.
		int newport = -1;
		if (ip_port_text.getText().toString().length() > 0) {
			newport = Integer.parseInt(ip_port_text.getText().toString());
		}
		String newdialno = dial_no_text.getText().toString();
		String newpassword = conf_password_text.getText().toString();
		int newfirewall = selectedFirewall;

		// Comparing against the modified copy when present means saving the same values twice does
		// not count as a change.
		XGateRouter currentRouter = selectedRouter;
		if (selectedRouter.getModifiedSettings() != null) {
			currentRouter = selectedRouter.getModifiedSettings();
		}

		Log.d("@@@@", "newip -->" + newip + "<-->" + currentRouter.getIpdialno());
		Log.d("@@@@", "newport -->" + newport + "<-->" + currentRouter.getIpdialport());
		Log.d("@@@@", "newdialno -->" + newdialno + "<-->" + currentRouter.getDialno() + "<--");
		Log.d("@@@@", "newpassword set -->" + (newpassword.length() > 0) + "<-->" + (currentRouter.getDevicePassword() != null));
		Log.d("@@@@", "newfirewall -->" + newfirewall + "<-->" + currentRouter.getFirewallSetting());

		boolean didChange = false;
		// Any differing field marks a change; dial number and password go through compareValues so
		// an empty field matches a null value.
		if (!newip.equals(currentRouter.getIpdialno()) || !compareValues(dial_no_text, currentRouter.getDialno()) || !compareValues(conf_password_text, currentRouter.getDevicePassword())
				|| newport != currentRouter.getIpdialport() || newfirewall != currentRouter.getFirewallSetting()) {
			didChange = true;
		}

		if (didChange) {
			Log.d("@@@@", "SHOULD SAVE");
			// Clones the effective settings so the base entry is untouched; the clone replaces any
			// earlier modified copy.
			XGateRouter newRouter = currentRouter.clone();
			// The override flag is true only when the dial number differs from the effective
			// value.
			newRouter.setDialNumberOverride(!compareValues(dial_no_text, currentRouter.getDialno()));
			newRouter.setIpdialno(newip);
			newRouter.setDialno(newdialno);
			newRouter.setIpdialport(newport);
			// An empty password is stored as null, matching how compareValues treats null as
			// empty.
			if (newpassword.length() == 0) {
				newpassword = null;
			}
			newRouter.setDevicePassword(newpassword);
			newRouter.setFirewallSetting(newfirewall);
			newRouter.setEditable(true);

			selectedRouter.setModifiedSettings(newRouter);
			Log.d("@@@@", "SETTING CURRENT ROUTER -->" + newRouter);
			Config.setCurrentRouter(selectedRouter);
			
			UserAccount userAccount = new UserAccount();
			userAccount.setMd5checksum(null);
			userAccount.save();
			
			// Cleared on every saved change, even when the firewall value itself did not change.
			XGateApplication.firewallIsSet = false;
		} else {
			Log.d("@@@@", "SHOULD NOT SAVE");
		}

		// Runs whether or not anything changed, so Save always closes the screen.
		finish();
	}

	private void loadRouter(XGateRouter router) {
		// Edits live in the modified copy, so it is shown in preference to the base router values.
		XGateRouter editableRouter = router;
		if (router.getModifiedSettings() != null) {
			editableRouter = router.getModifiedSettings();
		}

		// Seeding selectedFirewall here means doSave sees an unchanged value if the user never
		// touches the firewall spinner.
		selectedFirewall = editableRouter.getFirewallSetting();
		final Spinner firewall_spinner = (Spinner) findViewById(R.id.firewall_spinner);

		TableRow firewall_row = (TableRow) findViewById(R.id.firewall_row);
		// The firewall row is shown only for the "wxa" and "ccp" protocols; getIpproto must be
		// non-null. When the row is hidden, doSave still saves selectedFirewall.
		if (editableRouter.getIpproto().equals("wxa") || editableRouter.getIpproto().equals("ccp")) {
			firewall_row.setVisibility(View.VISIBLE);
		} else {
			firewall_row.setVisibility(View.GONE);
		}

		// Item order defines the stored values: position 0 to 3 is saved as the firewall setting,
		// so reordering these strings changes what saved settings mean.
		String[] items = new String[] { "Don't modify firewall rules", "Use default firewall rules", "Block all but mail and web", "Allow all outbound traffic" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.router_textview, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		firewall_spinner.setAdapter(adapter);

		Log.d("@@@@", "IPNUM -->" + editableRouter.getIpdialno());

		EditText ip_group0 = (EditText) findViewById(R.id.ip_group0);
		EditText ip_group1 = (EditText) findViewById(R.id.ip_group1);
		EditText ip_group2 = (EditText) findViewById(R.id.ip_group2);
		EditText ip_group3 = (EditText) findViewById(R.id.ip_group3);

		if (editableRouter.getIpdialno() != null) {
			// Splits on a literal dot; any result other than four parts clears all groups. Because
			// split drops trailing empty strings, "10.0.0." yields three parts and is cleared.
			String[] components = editableRouter.getIpdialno().split("\\.");
			Log.d("@@@@", "components num -->" + components.length);
			if (components.length == 4) {
				ip_group0.setText(components[0]);
				ip_group1.setText(components[1]);
				ip_group2.setText(components[2]);
				ip_group3.setText(components[3]);
			} else {
				ip_group0.setText("");
				ip_group1.setText("");
				ip_group2.setText("");
				ip_group3.setText("");
			}
		} else {
			ip_group0.setText("");
			ip_group1.setText("");
			ip_group2.setText("");
			ip_group3.setText("");
		}
		Log.d("@@@@", "FIREWALL SETTING SHOULD BE -->" + editableRouter.getFirewallSetting());
		// The stored firewall setting is used as a spinner position, so it must be between 0 and 3
		// to match an item.
		firewall_spinner.setSelection(editableRouter.getFirewallSetting());

		firewall_spinner.setOnItemSelectedListener(new FirewallItemSelectedListener());
		adapter.notifyDataSetChanged();

		EditText ip_port_text = (EditText) findViewById(R.id.ip_port_text);
		// A port of 0 or less, including -1 saved from an empty field, is shown as an empty field,
		// so it compares equal again on the next save.
		if (editableRouter.getIpdialport() > 0) {
			ip_port_text.setText("" + editableRouter.getIpdialport());
		} else {
			ip_port_text.setText("");
		}

		EditText dial_no_text = (EditText) findViewById(R.id.dial_no_text);
		if (editableRouter.getDialno() != null) {
			dial_no_text.setText(editableRouter.getDialno());
		} else {
			dial_no_text.setText("");
		}

		EditText conf_password_text = (EditText) findViewById(R.id.conf_password_text);
		if (editableRouter.getDevicePassword() != null) {
			conf_password_text.setText(editableRouter.getDevicePassword());
		} else {
			conf_password_text.setText("");
		}
	}

	/**
	 * Records the chosen position only; it is persisted through doSave.
	 */
	public class FirewallItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			selectedFirewall = pos;
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	public class RouterItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (didLoad) {
				if (didAutoDetect) {
					// Maps the detected name back to ROUTERS_IN_ORDER by name; if none matches,
					// selectedRouter keeps its previous value and is reloaded as is.
					for (int i = 0; i < Config.ROUTERS_IN_ORDER.size(); i++) {
						if (Config.ROUTERS_IN_ORDER.get(i).getName().equals(detectedRouterNames.get(pos))) {
							selectedRouter = Config.ROUTERS_IN_ORDER.get(i);
							break;
						}
					}
					loadRouter(selectedRouter);
					Log.d("@@@","SET CURRENT ROUTER -->"+selectedRouter);
					// The chosen router is written to Config immediately, without waiting for
					// Save.
					Config.setCurrentRouter(selectedRouter);
				} else {
					// The position indexes ROUTERS_IN_ORDER directly, relying on routerNames
					// having been built in the same order.
					selectedRouter = Config.ROUTERS_IN_ORDER.get(pos);
					loadRouter(selectedRouter);
					Log.d("@@@","SET CURRENT ROUTER -->"+selectedRouter);
					Config.setCurrentRouter(selectedRouter);
				}
			} else {
				Log.d("@@@","SKIP SET CURRENT ROUTER");
			}
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

}
