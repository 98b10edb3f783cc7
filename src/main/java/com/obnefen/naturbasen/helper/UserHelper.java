/*
 * Keeps login state in its own private SharedPreferences file, reached through a single lazily
 * created instance. login clears any previous session through logoff, stores the auth header and
 * user id, and subscribes to a Firebase Messaging topic named after the user. logoff deletes the
 * locally stored observations, removes the keys and unsubscribes from that topic. The in-memory
 * isLoggedIn flag starts false and is set by login, by logoff, or by checkLoginState, which
 * derives it from whether a stored header exists.
 */
package com.obnefen.naturbasen.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obnefen.naturbasen.base.Constants;
import com.obnefen.naturbasen.base.NaturApplication;

import java.nio.charset.Charset;

public class UserHelper {

	private static final String TAG = UserHelper.class.getName();

	private static final String USER_PREF = "naturbasen.user";
	private static final String USER_LOGIN = "USER_LOGIN";
	private static final String LAST_LOGIN_CHECK = "LAST_LOGIN_CHECK";
	private static final String USER_ID = "user_name";

	private SharedPreferences sharedpreferences;
	private boolean isLoggedIn = false;
	private static UserHelper instance;

	private UserHelper(){
		sharedpreferences = NaturApplication.getInstance().getSharedPreferences(
				USER_PREF, Context.MODE_PRIVATE);
	}

	public static UserHelper getInstance() {
		if(instance == null){
			instance = new UserHelper();
		}
		return instance;
	}


	/**
	 * Encodes each part as UTF-8 Base64 without line breaks and joins them with a semicolon, so
	 * username "ab" and password "cd" give "YWI=;Y2Q="; any exception, such as from a null
	 * argument, returns null.
	 */
	public String buildAuthHeader(String username, String password){
		try {
			String usernameEncoded = Base64.encodeToString(username.getBytes(Charset.forName("utf-8")), Base64.NO_WRAP);
			String passwordEncoded = Base64.encodeToString(password.getBytes(Charset.forName("utf-8")), Base64.NO_WRAP);
			return usernameEncoded + ";" + passwordEncoded;
		}
		catch (Exception ignore) { }
		return null;
	}


	public boolean isLoggedIn() {
		return isLoggedIn;
	}

	/**
	 * The flag is not stored, so this must run before isLoggedIn() reflects a session saved in an
	 * earlier run.
	 */
	public void checkLoginState(){
		isLoggedIn = getUserLogin().length() > 0;
	}

	public void login(String authHeader, String username){
		// Clears the earlier session, including the local observation tables, before storing the
		// new one.
		logoff();

		// With a null header, USER_LOGIN stays removed, so isLoggedIn is true only until
		// checkLoginState next runs.
		if (authHeader != null) {
			setString(USER_LOGIN, authHeader);
		}
		isLoggedIn = true;
		setString(USER_ID, username);

		FirebaseMessaging.getInstance().subscribeToTopic(username);
	}

	public void logoff(){
		NaturApplication.getInstance().getDbHelper().deleteAllFromMyObservations();
		NaturApplication.getInstance().getDbHelper().deleteAllFromUntaggedObservations();

		setString(USER_LOGIN, "");
		removeKey(USER_LOGIN);
		removeKey(LAST_LOGIN_CHECK);
		isLoggedIn = false;

		// Read before removeKey(USER_ID) below, because the topic to leave is named after the
		// stored user id.
		String user = getString(USER_ID);
		if (user != null && !user.isEmpty()){
			FirebaseMessaging.getInstance().unsubscribeFromTopic(user);
		}

		removeKey(USER_ID);
	}

	public String getUserLogin(){
		return getString(USER_LOGIN);
	}

	public String getUserId(){
		return getString(USER_ID);
	}

	// ******************** General ***************************
	private void removeKey(String tag) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.remove(tag);
		editor.apply();
	}

	// ********************** LoginChecks ***********************
	public void setLastLoginCheck() {
		setLong(LAST_LOGIN_CHECK, System.currentTimeMillis());
	}

	// A login check is due when the last one is older than two minutes (120000 ms)
	public boolean shouldPerformLoginCheck() {
		// A check time never stored reads as 0, so the first call returns true.
		long currentTime = System.currentTimeMillis();
		long lastCheckTime = getLong(LAST_LOGIN_CHECK);
		return currentTime - lastCheckTime > Constants.VALIDATE_USER_DELAY_TIME;
	}


	// ****************** String *******************************
	private void setString(String tag, String value) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(tag, value);
		editor.apply();
	}

	private String getString(String tag) {
		return sharedpreferences.getString(tag, "");
	}

	// ****************** long *******************************
	private void setLong(String tag, long value) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putLong(tag, value);
		editor.apply();
	}

	private long getLong(String tag) {
		// A missing key returns 0.
		return sharedpreferences.getLong(tag, 0);
	}

}
