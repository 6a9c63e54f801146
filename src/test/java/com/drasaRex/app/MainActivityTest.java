/*
 * Checks under Robolectric that launching the app loads the beacon plugin into the bridge and
 * leaves its scanner service running in the foreground with a notification.
 */
package com.drasaRex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import es.gallevan.beacon.BeaconRangerPlugin;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startOpensTheBridgeWithThePluginAndStartsTheScannerInTheForeground() {
        Host host = new Host().start();

        // The plugin is looked up by the same id that Host.call posts messages to.
        assertEquals(BeaconRangerPlugin.class,
            host.activity.getBridge().getPlugin("BeaconRangerPlugin").getInstance().getClass());
        assertNotNull("load() asked Android to start BeaconScannerService", host.service);
        // If the service never called startForeground, this is null and the next line throws
        // instead of failing the assertion.
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("Beacon Monitoring", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
