/*
 * Builds the app's two alert dialogs, both with the gn_alert icon. exitAlertDialog shows a yes/no
 * quit prompt that finishes the given activity on yes. deleteAlertDialog returns a builder that is
 * not yet shown, for the caller to complete.
 */
package com.obtatec.telepath.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obtatec.telepath.R;

/**
 * 公用对话框
 */
public class Util {

    /**
     * 询问是否退出当前界面, 确定则关闭该界面.
     */
    public static void exitAlertDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.alert);
        builder.setIcon(R.drawable.gn_alert);
        builder.setMessage(R.string.confirm_quit);
        // A null listener makes No only dismiss the dialog and leaves the activity open.
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.create().show();
    }

    /**
     * 删除确认对话框, 标题, 内容与按钮由调用者设置.
     */
    public static AlertDialog.Builder deleteAlertDialog(Context context) {
        return new AlertDialog.Builder(context).setIcon(R.drawable.gn_alert);
    }
}
