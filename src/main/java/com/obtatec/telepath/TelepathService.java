/*
 * A background service that, for each broadcast with the FRAMEWORK_SEND_LOG action, starts a
 * worker thread that gathers and compresses system logs, builds a SystemLog report with device
 * identifiers, a signature and the broadcast's message, and sends it through RemoteInvoker.
 * onCreate sets up the environment and the invoker before registering the receiver; onDestroy
 * unregisters it. Binding is refused, since onBind returns null.
 */
package com.obtatec.telepath;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.obtatec.telepath.remote.RemoteInvoker;
import com.obtatec.telepath.remote.vo.SystemLog;
import com.obtatec.telepath.util.CommonUtil;
import com.obtatec.telepath.util.GNRSAHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TelepathService extends Service {
    /**
     * Set in onCreate and read by worker threads to get the UUID, so a broadcast handled before
     * onCreate would not find it.
     */
    private Context mContext = null;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.obtatec.telepath.action.FRAMEWORK_SEND_LOG".equals(action)) {
                Log.i("TelePath", "send system error log");
                // Final so the worker thread can capture it. If the extra is missing, msg is null
                // and msg.toString() throws inside the worker's try, so that report is not sent.
                final CharSequence msg = intent
                        .getCharSequenceExtra("msg");
                Log.i("TelePath", "error msg: " + msg);
                // onReceive runs on the main thread, so log collection and network work go to a
                // fresh thread, one per broadcast.
                Thread sendSystemLogThread = new Thread() {
                    public void run() {
                        try {
                            List<File> attachments = new ArrayList<File>();
                            CommonUtil.getSystemLogAndCompressor();
                            // The single attachment is the zip at this fixed path, read after the
                            // compress call returns.
                            File logFile = new File("/data/data/com.obtatec.telepath/zip/log.zip");
                            attachments.add(logFile);
                            String uuid = CommonUtil.getUUID(mContext);
                            String imei = CommonUtil.getImei();
                            SystemLog systemLog = new SystemLog();
                            systemLog.setType(1000);
                            systemLog.setTag(0);
                            systemLog.setUuid(uuid);
                            // Signature input joins uuid and imei with an underscore, e.g. "u1"
                            // and "123" give "u1_123", encoded with the helper's public key
                            // string.
                            systemLog.setSign(GNRSAHelper.encode(uuid + "_" + imei,
                                    GNRSAHelper.publicKeyString));
                            systemLog.setModel(CommonUtil.getModel());
                            systemLog.setImei(imei);
                            systemLog.setDescription(msg.toString());
                            systemLog.setVersion(CommonUtil.getRomVersion());
                            systemLog.setAttachments(attachments);
                            RemoteInvoker.sendSystemLog(CommonUtil.isTestEnv(), systemLog);
                        } catch (Exception e) {
                            // Any failure in collecting, signing or sending ends here and is only
                            // printed; nothing is retried.
                            e.printStackTrace();
                        }

                    };
                };
                sendSystemLogThread.start();
            }
        };
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getBaseContext();
        Log.i("TelePath", "TelepathService onCreate----------->");
        CommonUtil.initEnv();
        // Done before the receiver is registered so any log request arriving afterwards finds the
        // invoker ready.
        RemoteInvoker.initializeInvoker(CommonUtil.getImei(this), this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obtatec.telepath.action.FRAMEWORK_SEND_LOG");
        // Only senders holding SEND_LOG (the system, or apps signed like this one) reach it.
        registerReceiver(mBroadcastReceiver, filter, "com.obtatec.telepath.permission.SEND_LOG", null);

    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

}
