/*
 * Tests drive the bound MsService through the static serviceController, which each onCreate
 * replaces.
 */
package com.meta.chat.app;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part (not app code): Robolectric runs the app with this subclass of its application
 * (the "Test" prefix). Before the app binds MsService in onCreate, it hands Robolectric the
 * service's own binder, as the system would; Robolectric creates no service by itself.
 */
public class TestMsApplication extends MsApplication {

    public static ServiceController<MsService> serviceController;

    @Override
    public void onCreate() {
        serviceController = Robolectric.buildService(MsService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, MsService.class),
                serviceController.get().onBind(new Intent(this, MsService.class)));
        super.onCreate();
    }
}
