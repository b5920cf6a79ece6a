/*
 * Stand-in for the account app's login screen (another program, not rebuilt here): it signs the
 * stand-in account in and returns its status in the extra "accountStatus".
 */
package com.obtatec.account.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtatec.account.AccountService;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountService.sLoggedIn = true;
        setResult(RESULT_OK, new Intent().putExtra("accountStatus", AccountService.accountStatus()));
        finish();
    }
}
