/*
 * A single process-wide holder for the user id, secret and phone number, shared by every caller of
 * getInstance; clear restores the starting values.
 */
package com.obtatec.telepath.vos;

public class UserInfo {
	public String mUserId = null;
	public String mSecret = null;
	public String mPhonenumber = "";

	private static UserInfo sInstance = new UserInfo();

	public static UserInfo getInstance() {
		return sInstance;
	}

	private UserInfo() {

	}

	public void clear() {
		mUserId = null;
		mSecret = null;
		mPhonenumber = "";
	}

}
