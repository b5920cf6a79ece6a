/*
 * Application subclass that, when the process starts, publishes itself, its context and the
 * default SharedPreferences through static fields, then binds to an account service over AIDL.
 * When the binding connects, the binder is wrapped into the account interface and stored in a
 * static field. Its account-status JSON is read once to fill or clear the phone number and user id
 * on the UserInfo singleton, and a disconnect nulls the stored interface again. Other code reads
 * these statics, so they stay null until onCreate has run, and the interface stays null until the
 * connection callback fires.
 */
package com.obtatec.telepath.application;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtatec.account.aidl.GNAccountInterface;
import com.obtatec.telepath.vos.UserInfo;

import org.json.JSONObject;

/**
 * 实现自有Application, 统一管理全局共享对象, 并绑定帐号服务以获取登录状态.
 */
public class TelepathApp extends Application {
    private static final String TAG = "TelepathApp";

    public static final String TYPE_DARK_THEME = "DARKTHEME";
    public static final String TYPE_LIGHT_THEME = "LIGHTTHEME";
    public static final String TYPE_DEFAULT_THEME = "DEFAULTTHEME";

    /**
     * Application context, assigned in onCreate; null before that.
     */
    public static Context sConext = null;

    private static boolean mDarkTheme = false;
    private static boolean mLightTheme = false;

    /**
     * Assigned in onCreate and replaceable through setInstance.
     */
    private static TelepathApp sInstance = null;

    /**
     * Set when the service connects and cleared when it disconnects; binding is asynchronous, so
     * readers must handle null.
     */
    public static GNAccountInterface sGNAccountInterface = null;

    /**
     * 全局SharedPreferences配置文件
     */
    public static SharedPreferences sGlobalSp = null;

    protected ServiceConnection mServiceConnection;
    public Service mService;

    /**
     * Returns the static interface as is, which is null before the service connects or after it
     * disconnects.
     */
    public GNAccountInterface getsGNAccountInterface() {
        return sGNAccountInterface;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "app onCreate");
        // The statics are assigned before binding so that code reached from the connection
        // callbacks can already use them.
        sInstance = this;
        sConext = this;
        sGlobalSp = PreferenceManager.getDefaultSharedPreferences(this);
        initInfo();

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // 获取到aidl
                TelepathApp.sGNAccountInterface = GNAccountInterface.Stub.asInterface(service);
                Log.i(TAG, "onServiceConnected");
                try {
                    // The status is JSON with a "status" field: "unlogin" clears both user fields,
                    // and "login" copies "tel_no" and "user_id". Any other value, or a null
                    // string, leaves UserInfo unchanged.
                    String info = sGNAccountInterface.getAccountStatus();
                    if (info != null) {
                        JSONObject jsonObj = new JSONObject(info);
                        String status = jsonObj.getString("status");
                        if ("unlogin".equals(status)) {
                            UserInfo.getInstance().mPhonenumber = null;
                            UserInfo.getInstance().mUserId = null;
                        } else if ("login".equals(status)) {
                            UserInfo.getInstance().mPhonenumber = jsonObj.getString("tel_no");
                            UserInfo.getInstance().mUserId = jsonObj.getString("user_id");
                        }
                    }
                } catch (Exception e) {
                    // Any remote or JSON failure is only printed. If "tel_no" is present but
                    // "user_id" is missing, the phone number is already stored while the user id
                    // keeps its old value.
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // 被意外杀掉, 所属进程不存在导致
                Log.i(TAG, "onServiceDisconnected");
                // UserInfo is not cleared here, so the last login values read on connect remain.
                TelepathApp.sGNAccountInterface = null;
            }
        };
        // Called only after mServiceConnection is assigned, because bindService passes that field
        // to the system.
        bindService();
    }

    private void initInfo() {
    }

    public void bindService() {
    	// The intent uses the interface class name as its action; BIND_AUTO_CREATE starts the
    	// service if it is not already running.
    	bindService(new Intent(GNAccountInterface.class
                .getName()), mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "bindService");
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Null until onCreate has run, unless setInstance was called first.
     */
    public static TelepathApp getInstance() {
        return sInstance;
    }

    public static void setInstance(TelepathApp sInstance) {
        TelepathApp.sInstance = sInstance;
    }
}
