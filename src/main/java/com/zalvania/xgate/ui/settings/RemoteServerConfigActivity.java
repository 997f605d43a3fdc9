/*
 * Edits one remote mail server record passed in through the "remote_server" intent extra. onCreate
 * fills the fields from the record, wires the account-type spinner, and sets up save and delete
 * buttons that write through Config and then close the screen. onResume selects the record's
 * stored account type, and the spinner listener fills in preset port, host and SSL values for the
 * picked type, keeping the stored ones when the position matches the saved type. selectedAccount
 * is shared between that listener and the save handler, so the type saved is the last one picked.
 */
package com.zalvania.xgate.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

public class RemoteServerConfigActivity extends XGateActivity {

    /**
     * Set in onCreate from the intent extra; every method here dereferences it, so the activity
     * has to be started with that extra present.
     */
    private RemoteServer remoteServer = null;
    private ArrayAdapter<String> accountSpinnerAdapter = null;
    /**
     * Spinner position of the chosen account type; written by onResume and by the spinner
     * listener, read by the save handler.
     */
    private int selectedAccount = 0;

    @Override
    protected void onResume() {
        super.onResume();

        Spinner rs_account_spinner = (Spinner) findViewById(R.id.rs_account_spinner);
        // The stored type is selected here, after onCreate has attached the adapter, so the
        // listener can see the saved position and restore the saved port, host and SSL flag over
        // the preset ones.
        selectedAccount = remoteServer.getAccount_type();
        Log.d("@@@", "SET ACCOUNT POS -->" + selectedAccount);
        rs_account_spinner.setSelection(selectedAccount);
        accountSpinnerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_server_config);

        remoteServer = (RemoteServer) getIntent().getSerializableExtra("remote_server");
        final EditText rs_username = (EditText) findViewById(R.id.rs_username);
        final EditText rs_password = (EditText) findViewById(R.id.rs_password);
        final EditText rs_host = (EditText) findViewById(R.id.rs_host);
        final EditText rs_port = (EditText) findViewById(R.id.rs_port);
        final ToggleButton rs_usessl = (ToggleButton) findViewById(R.id.rs_ssl);
        final ToggleButton rs_enabled = (ToggleButton) findViewById(R.id.rs_enabled);

        rs_username.setText(remoteServer.getUsername());
        rs_password.setText(remoteServer.getPassword());
        rs_host.setText(remoteServer.getHost());
        // Concatenating with an empty string turns the int port into text; save parses it back
        // with Integer.parseInt.
        rs_port.setText("" + remoteServer.getPort());
        rs_usessl.setChecked(remoteServer.isSsl());
        rs_enabled.setChecked(remoteServer.isEnabled());

        final Spinner rs_account_spinner = (Spinner) findViewById(R.id.rs_account_spinner);

        // Spinner positions index Config.REMOTE_SERVER_ACCOUNT_TYPES, and that index is what gets
        // stored as the account type, so the switch in the listener depends on that array's order.
        accountSpinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, Config.REMOTE_SERVER_ACCOUNT_TYPES);
        accountSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rs_account_spinner.setAdapter(accountSpinnerAdapter);

        final Button rs_save = (Button) findViewById(R.id.rs_save);
        rs_save.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only checks for empty text; a non-numeric port passes this check, makes parseInt
                // throw below, and the catch turns that into a toast.
                if (rs_username.getText().toString().length() == 0
                        || rs_password.getText().toString().length() == 0
                        || rs_host.getText().toString().length() == 0
                        || rs_port.getText().toString().length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(RemoteServerConfigActivity.this).create();
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage("Please fill in all fields.");
                    alertDialog.show();
                } else {

                    try {
                        remoteServer.setUsername(rs_username.getText().toString());
                        remoteServer.setPassword(rs_password.getText().toString());
                        remoteServer.setHost(rs_host.getText().toString());
                        // The setters run in order, so when parseInt throws, username, password
                        // and host are already set on the in-memory record, but nothing is saved
                        // and the screen stays open.
                        remoteServer.setPort(Integer.parseInt(rs_port.getText().toString()));
                        remoteServer.setSsl(rs_usessl.isChecked());
                        Log.d("@@@", "rs_enabled.isChecked() -->" + rs_enabled.isChecked());
                        remoteServer.setEnabled(rs_enabled.isChecked());
                        remoteServer.setAccount_type(selectedAccount);

                        Log.d("@@@", "remoteServer saved -->" + remoteServer);
                        // finish runs only after saveRemoteServer returns; if it throws, the catch
                        // shows the message and the form stays up.
                        Config.saveRemoteServer(remoteServer);
                        finish();
                    } catch (Exception e) {
                        Toast.makeText(RemoteServerConfigActivity.this, "error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }

            }//end onClick
        });

        final Button rs_delete = (Button) findViewById(R.id.rs_delete);
        rs_delete.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Deletes and closes straight away, with no confirmation step.
                Config.deleteRemoteServer(remoteServer);
                finish();

            }//end onClick
        });

        rs_account_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-enables all three fields first, since a previous preset may have locked them;
                // each case then disables what its preset fixes.
                rs_port.setEnabled(true);
                rs_host.setEnabled(true);
                rs_usessl.setEnabled(true);
                // the saved type, which onResume selects, keeps the saved values
                boolean saved = position == remoteServer.getAccount_type();
                selectedAccount = position;
                // Positions 0 to 3 set only a standard POP3 or IMAP port, plain or over SSL;
                // positions 4 to 9 also fill in and lock a fixed host. Example: position 2 sets
                // port 995, checks SSL and locks the SSL toggle, while position 9 sets 993 with
                // SSL checked but leaves the toggle enabled. Any position past 9 falls to default
                // and gets the position 0 preset.
                switch (selectedAccount) {
                    default:
                    case 0: rs_port.setText("110"); rs_usessl.setChecked(false); break;
                    case 1: rs_port.setText("143"); rs_usessl.setChecked(false); break;
                    case 2: rs_port.setText("995"); rs_usessl.setChecked(true); rs_usessl.setEnabled(false); break;
                    case 3: rs_port.setText("993"); rs_usessl.setChecked(true); rs_usessl.setEnabled(false); break;
                    case 4: rs_port.setText("143"); rs_host.setText("imap.aol.com"); rs_usessl.setChecked(false); rs_port.setEnabled(false); rs_host.setEnabled(false); rs_usessl.setEnabled(false); break;
                    case 5:
                    case 6: rs_port.setText("995"); rs_host.setText("pop3.live.com"); rs_usessl.setChecked(true); rs_usessl.setEnabled(false); rs_port.setEnabled(false); rs_host.setEnabled(false); break;
                    case 7: rs_port.setText("110"); rs_host.setText("pop.mail.yahoo.com"); rs_usessl.setEnabled(false); rs_port.setEnabled(false); rs_host.setEnabled(false); break;
                    case 8: rs_port.setText("995"); rs_host.setText("ipostoffice.worldnet.att.net"); rs_usessl.setChecked(true); rs_usessl.setEnabled(false); rs_port.setEnabled(false); rs_host.setEnabled(false); break;
                    case 9: rs_port.setText("993"); rs_host.setText("imap.gmail.com"); rs_usessl.setChecked(true); rs_usessl.setEnabled(true); rs_port.setEnabled(false); rs_host.setEnabled(false); break;
                }
                // Runs after the switch so the stored values overwrite the preset, while the
                // enabled or locked state chosen by the case is kept.
                if (saved) {
                    rs_port.setText("" + remoteServer.getPort()); rs_host.setText(remoteServer.getHost()); rs_usessl.setChecked(remoteServer.isSsl());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Spoken hints are set only when accessibility is on, and only for fields whose stored
        // value is null.
        if(accessibilityManager.isEnabled()) {
            if(remoteServer.getUsername() == null) {
                rs_username.setContentDescription("User name.  Double tap to enter text");
            }
            if(remoteServer.getPassword() == null) {
                rs_password.setContentDescription("password.  Double tap to enter text");
            }
            if (remoteServer.getHost() == null) {
                rs_host.setContentDescription("server address.  Double tap to enter text");
            }
        }



    }//end onCreate

}//end RemoteServerConfigActivity
