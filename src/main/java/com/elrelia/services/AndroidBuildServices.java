/*
 * Reports build facts for the shared BuildServices interface: never a debug build, and the version
 * number read from DeviceInformation.
 */
package com.elrelia.services;

import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.service.DeviceInformation;
import com.wellavan.services.BuildServices;

@Unsubscribe
public class AndroidBuildServices implements BuildServices {

    @Inject
    public AndroidBuildServices() {
    }

    @Override
    public boolean isDebugBuild() {
        return false;
    }

    @Override
    public String getVersionNumber() {
        // DeviceInformation is fetched from the container on each call rather than injected.
        DeviceInformation di = Container.obtain(DeviceInformation.class);
        return di.getAppVersionNumber();
    }
}
