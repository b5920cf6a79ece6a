/*
 * Robolectric starts this in place of TelepathApp: the host installs the account app stand-in
 * before the app's own onCreate binds to it, as on a device where the account app is installed.
 */
package com.obtatec.telepath.application;

import com.obtatec.telepath.Host;

public class TestTelepathApp extends TelepathApp {

    @Override
    public void onCreate() {
        Host.installAccountApp(this);
        super.onCreate();
    }
}
