package com.garvefen.hp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's side of the app's start: Android calls Application.onTerminate only in emulated processes and never on
 * a device, while Robolectric calls it after every test. The app's onTerminate releases managers that a device never
 * releases (TXJEventManager has no handler until the home screen starts it), so under the host it is skipped, as on
 * a device.
 */
@Implements(XJKApplication.class)
public class ShadowXJKApplication extends ShadowApplication {

    @Implementation
    protected void onTerminate() {
    }
}
