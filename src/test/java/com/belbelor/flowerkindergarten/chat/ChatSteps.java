package com.belbelor.flowerkindergarten.chat;

import static org.junit.Assert.assertEquals;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.LoginActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.tordara.yeylsb.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import stub.server.Account;
import stub.server.Clazz;
import stub.server.Store;
import stub.server.StubServer;
import stub.server.Student;

/** Accounts, a school and a class made through the stand-in's calls, and a login through the app. */
final class ChatSteps {
	static final String PASSWORD = "123456";

	/** POSTs a call to the stand-in, checks that it succeeds and returns its reply. */
	static JSONObject call(String path, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.current().baseUrl() + "/v1.2/" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(path + " " + reply, 0, reply.getInt("error"));
		return reply;
	}

	static String token(String mobile) throws Exception {
		return call("token/get", "mobile", mobile, "password", PASSWORD, "deviceId", "other-phone")
				.getJSONObject("data").getString("token");
	}

	private static String sms(String mobile) throws Exception {
		call("token/sendSMSCode", "mobile", mobile);
		return StubServer.lastSmsCode(mobile);
	}

	static void director(String mobile, String name, String school) throws Exception {
		call("school/create", "name", school, "province", "110000", "city", "110100", "county", "110101",
				"uName", name, "mobile", mobile, "smsCode", sms(mobile), "regCode", "R1", "password", PASSWORD);
	}

	static void teacher(String directorMobile, String mobile, String name) throws Exception {
		call("user/recruit", "token", token(directorMobile), "mobile", mobile, "name", name, "role", "8");
		call("user/resetPasswd", "mobile", mobile, "password", PASSWORD, "smsCode", sms(mobile));
	}

	static void parent(String mobile, String name, String child) throws Exception {
		call("user/signin", "role", "16", "mobile", mobile, "password", PASSWORD, "smsCode", sms(mobile),
				"gender", "2", "name", name);
		call("student/create", "token", token(mobile), "name", child, "birthday", "2021-03-01", "gender", "1",
				"title", "妈妈");
	}

	/** A class of the first member's school (made in the store until clasx/create lands): teachers teach it, parents' children join it. */
	static int newClass(String name, String... mobiles) {
		Store store = StubServer.current().store();
		synchronized (store) {
			Clazz c = new Clazz();
			c.cid = store.nextId("cid");
			c.name = name;
			c.cgid = 1;
			c.created = Store.now();
			for (String mobile : mobiles) {
				Account a = store.accountByMobile(mobile);
				if (a.isStaff()) {
					c.scid = a.scid;
					if (a.role == Account.TEACHER) c.teachers.add(a.uid);
				}
				for (Student s : store.childrenOf(a.uid)) s.cid = c.cid;
			}
			store.classes.put(c.cid, c);
			return c.cid;
		}
	}

	/** Closes (or opens again) every class, as its director would. */
	static void stopClass(boolean stopped) {
		Store store = StubServer.current().store();
		synchronized (store) {
			for (Clazz c : store.classes.values()) c.stopped = stopped;
		}
	}

	/** Starts the app as on a phone where nobody is logged in and the app was not running, logs in and returns the main screen. */
	static MainActivity login(String mobile) {
		MyApplication.mSharedPreferences.edit().putBoolean("remember", false).commit();
		MyApplication.currentSchool = null;
		MyApplication.currentClass = null;
		NormalActivityGroup group = AppHarness.startApp();
		LoginActivity login = AppHarness.current(group);
		AppHarness.type(login, R.id.username, mobile);
		AppHarness.type(login, R.id.password, PASSWORD);
		login.loginClick(null);
		return AppHarness.follow(MainActivity.class);
	}
}
