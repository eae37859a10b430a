// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client;

import android.content.Context;

public final class HealthServices {
    private static Context application;
    private static HealthServicesClient client;

    private HealthServices() {
    }

    /**
     * The same client for the whole process; a new application is a new process with a new watch.
     */
    public static synchronized HealthServicesClient getClient(Context context) {
        Context app = context.getApplicationContext();
        if (client == null || app != application) {
            application = app;
            client = new HealthServicesClient();
        }
        return client;
    }
}
