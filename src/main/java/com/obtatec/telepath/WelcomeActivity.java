/*
 * Entry screen that routes the user either into feedback management or to an external account
 * app's login. onCreate sets up the environment and RemoteInvoker, asks TelepathApp to bind the
 * account service and starts the background service. On every resume the account status is read
 * through TelepathApp's account interface, waiting briefly on a worker thread if it is not yet
 * bound: a logged-in user's phone number and id go into UserInfo and FeedbackManagerActivity
 * opens, otherwise the login activity is started for a result. Result code 101 tells this
 * activity's caller that the user left without logging in.
 */
package com.obtatec.telepath;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import com.obtatec.telepath.application.TelepathApp;
import com.obtatec.telepath.remote.RemoteInvoker;
import com.obtatec.telepath.util.CommonUtil;
import com.obtatec.telepath.vos.UserInfo;

import org.json.JSONObject;

public class WelcomeActivity extends Activity {

    private static final String TAG = "WelcomeActivity";
    /**
     * Request codes compared in onActivityResult; only LOGIN_SEND_REQUEST is used to start an
     * activity here.
     */
    private static int SEND_REQUEST = 1;
    private static int LOGIN_SEND_REQUEST = 2;

    TelepathApp mTelepathApp = null;

    Button mLoginButton = null;

    String mImei = "";

    private static final int MESSAGE_NOT_INSTALL_GNACCOUNT = 1;

    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImei = CommonUtil.getImei(WelcomeActivity.this);
        CommonUtil.initEnv();
        RemoteInvoker.initializeInvoker(mImei, this);

        mTelepathApp = (TelepathApp) getApplicationContext();
        // Starts the binding that onResume then polls for through getsGNAccountInterface.
        mTelepathApp.bindService();

        setContentView(R.layout.welcome);

        mLoginButton = (Button) findViewById(R.id.login_button);

        mLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CommonUtil.isInstalledGNAccountApk()) {
                    gotoUserLoginActivity();
                } else {
                    // mHandler is assigned later in onCreate, but clicks are only delivered after
                    // onCreate returns, so it is set by then.
                    mHandler.sendEmptyMessage(MESSAGE_NOT_INSTALL_GNACCOUNT);
                }
            }
        });

        // Created on the main thread, so handleMessage and the dialog it builds run on the UI
        // thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MESSAGE_NOT_INSTALL_GNACCOUNT:
                    AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
                    builder.setTitle(R.string.alert); // set alert title
                    builder.setIcon(R.drawable.gn_alert); // set title icon
                    // Not cancelable, so the user must choose: "no" ends the process at once,
                    // "yes" starts the account app install and then ends the process.
                    builder.setCancelable(false);
                    builder.setMessage(R.string.msg_not_install_gn_account_apk); // set
                                                                                 // alert
                                                                                 // message
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);

                        }
                    });
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtil.installGNAccountAPK();
                            System.exit(0);

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    break;
                }
            }

        };
        // start the service
        Intent intentservice = new Intent("com.obtatec.telepath.action.START_SERVICE");
        // Starts the service through an action string instead of a class name.
        startService(intentservice);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so returning from login or from another screen checks the status
        // again.
        if (TelepathApp.getInstance().getsGNAccountInterface() == null) {
            new Thread(new Runnable() {

                int count = 0;

                @Override
                public void run() {
                    // Wait briefly for the account interface to be bound.
                    while (TelepathApp.getInstance().getsGNAccountInterface() == null) {
                        // count is raised before the check, so the loop sleeps at most 41 times of
                        // 5 ms, about 205 ms, then calls checkUserLogin even if the interface is
                        // still null; that call then throws inside checkUserLogin's try and
                        // nothing happens.
                        count++;
                        SystemClock.sleep(5);
                        if (count > 40) {
                            break;
                        }
                    }
                    checkUserLogin();
                }

            }).start();
        } else {
            checkUserLogin();
        }
        super.onResume();
    }

    private void gotoUserLoginActivity() {
        Intent intent = new Intent();
        // Clears this launched activity from the task when the task is reset from the launcher.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setClassName("com.obtatec.account",
                "com.obtatec.account.activity.LoginActivity");
        startActivityForResult(intent, LOGIN_SEND_REQUEST);
    }

    public void checkUserLogin() {
        String status = "";
        try {
            // Expects JSON with "status"; for "login" it also needs "tel_no" and "user_id". A
            // missing key makes getString throw JSONException, caught below without navigating; a
            // null status string leaves the screen as is.
            String strJson = TelepathApp.getInstance().getsGNAccountInterface().getAccountStatus();
            if (strJson != null) {
                JSONObject jsonObj = new JSONObject(strJson);
                status = jsonObj.getString("status");
                if ("login".equals(status)) {
                    UserInfo.getInstance().mPhonenumber = jsonObj.getString("tel_no");
                    UserInfo.getInstance().mUserId = jsonObj.getString("user_id");
                    gotoFeedbackInfoActivity();
                } else {
                    gotoUserLoginActivity();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void gotoFeedbackInfoActivity() {
        Intent intent = new Intent();
        intent.setClassName("com.obtatec.telepath",
                "com.obtatec.telepath.FeedbackManagerActivity");
        // finish() after the start keeps back-navigation from returning to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SEND_REQUEST) {
            // 101 from a child means the user quit, so this screen closes too.
            if (resultCode == 101) {
                finish();
            }
        }
        if (requestCode == LOGIN_SEND_REQUEST) {
            // No result data means login was abandoned, so 101 is passed to this activity's
            // caller. Data without an accountStatus extra leaves the user on this screen.
            if (data == null) {
                setResult(101);
                finish();
            } else {
                String accountStatus = data.getStringExtra("accountStatus");
                if (accountStatus != null) {
                    gotoFeedbackInfoActivity();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports 101 to the caller, the same code used when login is abandoned.
        setResult(101);
        finish();
    }
}
