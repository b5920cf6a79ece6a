/*
 * Binds to the account service named by GNAccountInterface. Once connected, it reads the account
 * status as JSON and opens the account app's login screen when the status is "unlogin". The bound
 * interface is kept in the static sGNAccountInterface, which is null until onServiceConnected runs
 * and becomes null again after the service disconnects. onCreate also inserts a saleman_info row
 * through the content provider unless that account already has one. onResume logs the status seen
 * through TelepathApp's interface, and onDestroy releases the binding made in onCreate.
 */
package com.obtatec.telepath;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.obtatec.account.aidl.GNAccountInterface;
import com.obtatec.telepath.application.TelepathApp;
import com.obtatec.telepath.util.CommonUtil;

import org.json.JSONObject;

public class TelepathActivity extends Activity {
    private static final String TAG = "lyblyb";
    public static GNAccountInterface sGNAccountInterface = null;
    
    protected ServiceConnection mServiceConnection;
    TelepathApp mTelepathApp = null;
    
    /**
     * 主线程等待子线程的最大时间
     */
    public static final long THREAD_MAX_WAIT_TIME = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "activity onCreate");
        // Android delivers these callbacks on the main thread after bindService returns, so the
        // status check runs later than the rest of onCreate.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                sGNAccountInterface = GNAccountInterface.Stub.asInterface(service);
                try {
                    String info = sGNAccountInterface.getAccountStatus();
                    Log.i(TAG, "login info:" + info);
                    JSONObject jobj = new JSONObject(info);
                    String status = jobj.getString("status");
                    if ("unlogin".equals(status)) {
                        gotoUserLoginActivity();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.i(TAG, "onServiceDisconnected");
                sGNAccountInterface = null;
            }
        };
        // The intent action is the interface's fully qualified class name; BIND_AUTO_CREATE starts
        // the service if it is not already running.
        bindService(new Intent(GNAccountInterface.class.getName()), 
                mServiceConnection,
                Context.BIND_AUTO_CREATE);

        setContentView(R.layout.activity_telepath);
        // Runs on every onCreate, but inserts the saleman_info row with these fixed values only
        // while this account has none; province, city and district are stored as integer codes.
        ContentValues values = new ContentValues();
        values.put(TelepathDatabaseHelper.DataColumns.ACCOUNT_ID, "13000000000");
        values.put(TelepathDatabaseHelper.DataColumns.NAME, "13000000000");
        values.put(TelepathDatabaseHelper.DataColumns.SEX, 1);
        values.put(TelepathDatabaseHelper.DataColumns.PROVINCE, 2);
        values.put(TelepathDatabaseHelper.DataColumns.CITY, 2);
        values.put(TelepathDatabaseHelper.DataColumns.DISTRICT, 3);
        values.put(TelepathDatabaseHelper.DataColumns.STORE_NAME, "示例门店");
        if (CommonUtil.getLocalData(this, "13000000000").isEmpty()) {
            getContentResolver().insert(Telepath.SALEMAN_INFO_CONTENT_URI,values); 
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "activity onResume");
        // Errors from reaching TelepathApp's interface or from the remote call are only printed,
        // so resuming never fails because of the account service.
        try {
            GNAccountInterface inrf = TelepathApp.getInstance().getsGNAccountInterface();
            String info = inrf.getAccountStatus();
            Log.i(TAG, "onResume info: " + info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        super.onResume();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_telepath, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed with no action, and every other item goes to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate, using the same ServiceConnection object.
        unbindService(mServiceConnection);
    }
    
    private void gotoUserLoginActivity() {
        Intent intent = new Intent();
        // Targets the login activity of the com.obtatec.account package by explicit class name,
        // with request code 1; CLEAR_TOP removes activities above an existing instance in its
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClassName("com.obtatec.account", "com.obtatec.account.activity.LoginActivity");
        startActivityForResult(intent, 1);
    }
    
}
