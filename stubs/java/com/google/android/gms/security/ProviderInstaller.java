// Stand-in for Google Play services' ProviderInstaller (com.google.android.gms.security): the JVM's own security
// provider is used as it is, so there is nothing to install and the listener hears of success at once.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;

public class ProviderInstaller {

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
        listener.onProviderInstalled();
    }
}
