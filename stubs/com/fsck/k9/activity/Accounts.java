package com.fsck.k9.activity;

import android.app.Activity;

/**
 * Stand-in for the K-9 mail client's account screen (a whole program of its own). The app opens it
 * with com.fsck.k9.xgate.UserAccount.DEFAULT_USER_ACCOUNT set and the "compose" extra; this
 * stand-in shows nothing.
 */
public class Accounts extends Activity {
}
