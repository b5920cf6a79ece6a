/*
 * Robolectric starts this in place of TelepathApp: the host installs the account app stand-in
 * and the gallery before the app's own onCreate binds to the account service, as on a device.
 */
package com.obtatec.telepath.application;

import com.obtatec.telepath.Host;

public class TestTelepathApp extends TelepathApp {

    @Override
    public void onCreate() {
        Host.install(this);
        super.onCreate();
    }
}
