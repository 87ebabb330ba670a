package com.belbelor.flowerkindergarten.chat;

import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.account.Accounts;

import stub.server.Clazz;
import stub.server.Store;
import stub.server.StubServer;

/** Parents with a child, closing a class, and a login through the app. */
final class ChatSteps {
	static final String PASSWORD = "123456";

	/** A parent with a child, made through the stand-in's calls; returns the parent's token. */
	static String parent(String mobile, String name, String child) throws Exception {
		String token = Accounts.signUp(mobile, PASSWORD, name, 2);
		Accounts.child(token, child, "2021-03-01", "妈妈");
		return token;
	}

	/** Closes (or opens again) every class, as its director would (no call opens a closed class again). */
	static void stopClass(boolean stopped) {
		Store store = StubServer.current().store();
		synchronized (store) {
			for (Clazz c : store.classes.values()) c.stopped = stopped;
		}
	}

	/** Starts the app as on a phone where nobody is logged in and the app was not running, logs in and returns the main screen. */
	static MainActivity login(String mobile) {
		return Accounts.loginInNewProcess(mobile, PASSWORD);
	}
}
