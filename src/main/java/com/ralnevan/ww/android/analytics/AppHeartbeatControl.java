/*
 * Implements the heartbeat switch on top of an Application, forwarding each start or stop to the
 * heartbeat service's static helpers, which deliver it to the service through that application
 * context.
 */
package com.ralnevan.ww.android.analytics;

import android.app.Application;

public final class AppHeartbeatControl
implements HeartbeatControl {
    private final Application application;

    public AppHeartbeatControl(Application app) {
        application = app;
    }

    public final void start() {
        HeartbeatService.start(application);
    }

    public final void stop() {
        HeartbeatService.stop(application);
    }
}
