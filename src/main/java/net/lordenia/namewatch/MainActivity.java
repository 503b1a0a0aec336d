/*
 * Hosts the Capacitor web app and registers its native plugins.
 */
package net.lordenia.namewatch;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(SecureAccountPlugin.class);
        registerPlugin(PlayBillingPlugin.class);
        registerPlugin(ScanSchedulerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
