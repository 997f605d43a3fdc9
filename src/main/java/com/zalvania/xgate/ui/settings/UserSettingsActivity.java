/*
 * Account settings screen. onCreate loads one UserAccount and fills the text fields, the two limit
 * spinners and the remote-fetch controls from it. The save button copies every control back into
 * that same object, saves it and closes the screen. The inbound limit is compared before the
 * object is overwritten, because after setLimitInbound the old value is gone. Only when that limit
 * differs is a control message sent naming the new limit. Leaving by Back stores none of the
 * edits.
 */
package com.zalvania.xgate.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

/**
 * The user's XGate account: name, user name, password, domain, reply-to, mail size limits and
 * the remote-fetch options sent with each upload. Save stores it and closes the screen.
 */
public class UserSettingsActivity extends XGateActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_settings);

        final UserAccount userAccount = new UserAccount();

        final EditText name_text = (EditText) findViewById(R.id.name_text);
        name_text.setText(userAccount.getName());
        final EditText username_text = (EditText) findViewById(R.id.username_text);
        username_text.setText(userAccount.getUsername());
        final EditText password_text = (EditText) findViewById(R.id.password_text);
        password_text.setText(userAccount.getPassword());
        final EditText domain_text = (EditText) findViewById(R.id.domain_text);
        domain_text.setText(userAccount.getDomain());
        final EditText reply_to_text = (EditText) findViewById(R.id.reply_to_text);
        reply_to_text.setText(userAccount.getReplyTo());

        // Both spinners share one adapter over Config.SIZE_LIMITS, so the stored limits are
        // positions in that array, not sizes; a stored position is used directly by setSelection
        // below.
        ArrayAdapter<String> limitsAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, Config.SIZE_LIMITS);
        limitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner limit_inbound_spinner = (Spinner) findViewById(R.id.limit_inbound_spinner);
        limit_inbound_spinner.setAdapter(limitsAdapter);
        limit_inbound_spinner.setSelection(userAccount.getLimitInbound());
        final Spinner limit_outbound_spinner = (Spinner) findViewById(R.id.limit_outbound_spinner);
        limit_outbound_spinner.setAdapter(limitsAdapter);
        limit_outbound_spinner.setSelection(userAccount.getLimitOutbound());

        final CheckBox remote_fetch_enabled = (CheckBox) findViewById(R.id.remote_fetch_enabled);
        remote_fetch_enabled.setChecked(userAccount.isRemoteFetchEnabled());
        final EditText remote_fetch_num = (EditText) findViewById(R.id.remote_fetch_num);
        // The count is shown as text, so saving must parse it back.
        remote_fetch_num.setText("" + userAccount.getRemoteFetchNum());
        final CheckBox remote_fetch_async = (CheckBox) findViewById(R.id.remote_fetch_async);
        remote_fetch_async.setChecked(userAccount.isRemoteFetchAsync());
        final CheckBox remote_fetch_debug = (CheckBox) findViewById(R.id.remote_fetch_debug);
        remote_fetch_debug.setChecked(userAccount.isRemoteFetchDebug());

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must run before setLimitInbound below: it compares the picked position with the
                // value the object still holds.
                boolean inboundChanged = limit_inbound_spinner.getSelectedItemPosition() != userAccount.getLimitInbound();
                userAccount.setName(name_text.getText().toString().trim());
                userAccount.setUsername(username_text.getText().toString().trim());
                // Name, user name, domain and reply-to are trimmed, but the password is stored
                // exactly as typed, spaces at either end included.
                userAccount.setPassword(password_text.getText().toString());
                userAccount.setDomain(domain_text.getText().toString().trim());
                userAccount.setReplyTo(reply_to_text.getText().toString().trim());
                userAccount.setLimitInbound(limit_inbound_spinner.getSelectedItemPosition());
                userAccount.setLimitOutbound(limit_outbound_spinner.getSelectedItemPosition());
                userAccount.setRemoteFetchEnabled(remote_fetch_enabled.isChecked());
                try {
                    // For example "12" stores 12, and "-3" parses too and is stored as typed.
                    userAccount.setRemoteFetchNum(Integer.parseInt(remote_fetch_num.getText().toString()));
                } catch (NumberFormatException e) {
                    // an empty or unreadable number keeps the stored one
                }
                userAccount.setRemoteFetchAsync(remote_fetch_async.isChecked());
                userAccount.setRemoteFetchDebug(remote_fetch_debug.isChecked());
                // Everything above is set on the object first, so one save writes all fields
                // together.
                userAccount.save();
                if (inboundChanged) {
                    // the server learns the inbound limit from this mailbot order
                    String move = "move " + Config.SIZE_LIMITS[userAccount.getLimitInbound()];
                    Util.sendControlMessage(move, move);
                }
                // The screen closes whether or not a message was sent.
                finish();
            }
        });
    }
}
