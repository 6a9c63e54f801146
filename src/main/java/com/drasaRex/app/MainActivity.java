/*
 * Starts the Capacitor bridge activity with the beacon plugin registered before super.onCreate
 * builds the bridge.
 */
package com.drasaRex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import es.gallevan.beacon.BeaconRangerPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BeaconRangerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
