/*
 * Stand-in for the account app's sign-in service (another program, not rebuilt here). It holds
 * one account in memory and answers GNAccountInterface.getAccountStatus from that state; the
 * stand-in LoginActivity signs it in. The host (the start, a test) registers its binder for the
 * bind action com.obtatec.account.aidl.GNAccountInterface.
 */
package com.obtatec.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obtatec.account.aidl.GNAccountInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountService extends Service {

    public static String sTelNo = "13800138000";
    public static String sUserId = "10086";
    public static boolean sLoggedIn = true;

    public static String accountStatus() {
        try {
            JSONObject status = new JSONObject();
            if (sLoggedIn) {
                status.put("status", "login").put("tel_no", sTelNo).put("user_id", sUserId);
            } else {
                status.put("status", "unlogin");
            }
            return status.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new GNAccountInterface.Stub() {
            @Override
            public String getAccountStatus() {
                return accountStatus();
            }
        };
    }
}
