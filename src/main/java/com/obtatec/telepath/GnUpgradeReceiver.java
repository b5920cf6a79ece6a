/*
 * Reacts to system broadcasts for the self-update driven by GnUpgrade, sharing its preferences
 * file. When a download completes, its id matches the stored update id and the UI is not marked
 * active, it installs the APK through a preferences-only GnUpgrade. When the package is replaced
 * while the background-install flag is cleared, as installNow leaves it, it restores the flag and
 * opens FeedbackManagerActivity.
 */
package com.obtatec.telepath;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class GnUpgradeReceiver extends BroadcastReceiver {
    private static final String TAG = "GnUpgradeReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "GnUpgradeReceiver action is " + action);
        SharedPreferences mPrefs = context.getSharedPreferences(GnUpgrade.UPGRADE_PREFERENCES, Context.MODE_PRIVATE);
        Log.d(TAG,"SharedPreferences prefs =  "+mPrefs);
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            long selfdownloadId = mPrefs.getLong(GnUpgrade.UPGRADE_DL_ID, -1);

            Boolean browserIsActive = mPrefs.getBoolean(GnUpgrade.UPGRADE_BROWSER_IS_ACTIVE, false);
            if (downloadId == selfdownloadId && !browserIsActive) {
                // The one-argument constructor is enough here, because install uses only
                // preferences, the PackageManager and startActivity.
                GnUpgrade mGnUpgrade  = new GnUpgrade(context);
                mGnUpgrade.install();
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            Boolean mUpgradeNeedInstall = mPrefs.getBoolean(GnUpgrade.UPGRADE_NEED_INSTALL_BACKGROUND, true);
            Log.d(TAG, "GnUpgradeReceiver UPGRADE_NEED_INSTALL_BACKGROUND is " + mUpgradeNeedInstall);

                if (!mUpgradeNeedInstall) {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean(GnUpgrade.UPGRADE_NEED_INSTALL_BACKGROUND, true);
                    editor.commit();
                    Intent in = new Intent(context, FeedbackManagerActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(in);
                }
        }
    }
}
