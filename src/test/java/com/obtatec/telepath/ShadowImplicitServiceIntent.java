/*
 * Host configuration: Robolectric rejects every implicit service Intent, real Android only from
 * targetSdk 21. This keeps the real rule, so the app (targetSdk 17) binds the account service and
 * starts its own service by action.
 */
package com.obtatec.telepath;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowImplicitServiceIntent extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
            super.validateServiceIntent(service);
        }
    }
}
