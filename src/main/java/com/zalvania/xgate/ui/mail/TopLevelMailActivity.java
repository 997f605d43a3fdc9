/*
 * Mail menu that sends each tap to another screen. Send/Receive starts ConnectionActivity in
 * MAIL_MODE, and the remote servers row opens RemoteServersListActivity. Reading and composing
 * both go through openMailClient. That method copies the XGate account into the mail client's own
 * account class and publishes it, with the app domain, in static fields of that class. Only then
 * does it start the client's Accounts screen, so those fields are already set when that screen
 * starts.
 */
package com.zalvania.xgate.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.fsck.k9.activity.Accounts;
import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.ui.settings.RemoteServersListActivity;

/**
 * The main screen's Mail row: Send/Receive, reading and writing mail in the mail client, and the
 * remote accounts the server fetches for the user.
 */
public class TopLevelMailActivity extends XGateActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_level_mail);

        findViewById(R.id.send_receive_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("MODE", ConnectionActivity.MAIL_MODE);
                intent.setClass(TopLevelMailActivity.this, ConnectionActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.read_mail_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // false opens the client for reading; composing takes the same path with true.
                openMailClient(false);
            }
        });
        findViewById(R.id.compose_mail_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMailClient(true);
            }
        });
        findViewById(R.id.remote_servers_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(TopLevelMailActivity.this, RemoteServersListActivity.class);
                startActivity(intent);
            }
        });
    }

    //hands the XGate account to the mail client, as the main screen's photo row does
    private void openMailClient(boolean compose) {
        // The mail client has its own account type, so each field is copied by hand from a newly
        // created XGate UserAccount; a field not copied here stays at whatever the client's class
        // starts with.
        com.fsck.k9.xgate.UserAccount account = new com.fsck.k9.xgate.UserAccount();
        UserAccount xgateAccount = new UserAccount();
        account.setDomain(xgateAccount.getDomain());
        account.setName(xgateAccount.getName());
        account.setPassword(xgateAccount.getPassword());
        account.setServerIp(xgateAccount.getServerIp());
        account.setServerName(xgateAccount.getServerName());
        account.setUsername(xgateAccount.getUsername());
        account.setReplyTo(xgateAccount.getReplyTo());
        // The account goes over through these static fields, not through the intent, which carries
        // only the compose flag, so they must be set before startActivity.
        com.fsck.k9.xgate.UserAccount.DEFAULT_USER_ACCOUNT = account;
        com.fsck.k9.xgate.UserAccount.APP_DOMAIN = XGateApplication.APP_DOMAIN;

        Intent intent = new Intent();
        intent.putExtra("compose", compose);
        intent.setClass(this, Accounts.class);
        startActivity(intent);
    }
}
