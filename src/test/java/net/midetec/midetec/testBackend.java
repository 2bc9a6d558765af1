package net.midetec.midetec;

import backend.BackendServer;
import portal.PortalServer;

/** The backend stand-in (with the portal stand-in on its hosts), started once in the test JVM on the ports the app's URLs name (80 and 443). */
public final class testBackend {

    private static BackendServer server;

    private testBackend() {
    }

    public static synchronized BackendServer get() {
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
}
