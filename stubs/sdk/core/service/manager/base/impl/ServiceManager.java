/*
 * Stand-in for the platform SDK's service manager, which no registry serves: its one service has
 * no server to reach here, so starting it has nothing to do.
 */
package sdk.core.service.manager.base.impl;

import android.content.Context;

public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();
    private final Service service = new Service();

    public static ServiceManager getInstance(Context context) {
        return INSTANCE;
    }

    public Service getService() {
        return service;
    }

    public static class Service {
        public void start() {
        }
    }
}
