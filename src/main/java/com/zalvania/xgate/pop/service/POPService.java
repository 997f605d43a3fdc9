/*
 * Runs an embedded POP server on a background thread while this Android service is alive.
 * onStartCommand calls startServer, which creates the thread only if none is running. The thread
 * builds a login list holding the single account read from UserAccount, points a maildrop
 * repository at Config.POP_MAIL_DIR and starts the PopServer. onDestroy calls stopServer, which
 * clears the thread reference and interrupts the thread.
 */
package com.zalvania.xgate.pop.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;

import java.io.File;

import mireka.login.GlobalUser;
import mireka.login.GlobalUsers;
import mireka.login.GlobalUsersLoginSpecification;
import mireka.login.GlobalUsersPrincipalMaildropTable;
import mireka.login.Username;
import mireka.pop.PopServer;
import mireka.pop.store.MaildropRepository;

public class POPService extends Service {

	private PopServer popServer = null;
	private Thread serverThread;

	private Runnable serverTask = new Runnable() {
		// The synchronized modifier locks this Runnable, not the service, so it does not contend
		// with startServer or stopServer.
		public synchronized void run() {
			Log.d("Tcp Example @@@", "STARTING POP SERVICE");

			GlobalUsers users = new GlobalUsers();
			GlobalUser user = new GlobalUser();
			UserAccount userAccount = new UserAccount();

			user.setUsername(new Username(userAccount.getUsername()));
			user.setPassword(userAccount.getPassword());

			users.addUser(user);

			File directory = new File(Config.POP_MAIL_DIR);
			MaildropRepository maildropRepository = new MaildropRepository();
			maildropRepository.setDir(directory);

			GlobalUsersLoginSpecification loginSpecification = new GlobalUsersLoginSpecification();
			loginSpecification.setUsers(users);
			GlobalUsersPrincipalMaildropTable principalMaildropTable = new GlobalUsersPrincipalMaildropTable();

			popServer = new PopServer();
			popServer.setMaildropRepository(maildropRepository);
			popServer.setLoginSpecification(loginSpecification);
			popServer.setPrincipalMaildropTable(principalMaildropTable);
			popServer.start();

			Log.d("Tcp Example @@@", "ENDING POP SERVICE");
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service only runs through start
		// commands.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	private synchronized void startServer() {
		// The null check lets repeated start commands reuse the running thread instead of
		// launching a second server.
		if (serverThread == null) {
			serverThread = new Thread(serverTask);
			serverThread.start();
		}
	}

	private synchronized void stopServer() {
		if (serverThread != null) {
			// The field is cleared inside the lock before the interrupt, so the next startServer
			// sees null and starts a fresh thread.
			Thread moribund = serverThread;
			serverThread = null;
			moribund.interrupt();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startServer();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopServer();
		super.onDestroy();
	}

	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
