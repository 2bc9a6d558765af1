package net.midetec.midetec;

import backend.BackendServer;
import portal.PortalServer;

/** The backend stand-in (with the portal stand-in on its hosts), started once in the test JVM on the ports the app's URLs name (80 and 443). */
public final class testBackend {

    private static BackendServer server;

    private testBackend() {
    }

    public static synchronized BackendServer get() {
        forgetLibraryStatics();
        if (server == null) {
            try {
                server = BackendServer.start(80, 443);
                PortalServer.register(server);
            } catch (Exception e) {
                throw new IllegalStateException("the backend stand-in could not start on 80/443 (is stubs/run.sh running?)", e);
            }
        }
        return server;
    }

    /**
     * Each test has a new app, but three libraries keep the first test's in statics: FileProvider its folders
     * (emptied here, so getUriForFile finds the files of this test, a new install as on a device) and
     * LocalBroadcastManager and Material's SnackbarManager their instances bound to that test's main looper (dropped, so
     * broadcasts reach this test's screens and a Snackbar left showing by an earlier test does not hold this test's back).
     */
    private static void forgetLibraryStatics() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
            java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            java.lang.reflect.Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
