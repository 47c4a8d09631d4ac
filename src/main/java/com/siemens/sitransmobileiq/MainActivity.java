/*
 * Registers OPIPasswordSavePlugin before super.onCreate, because Capacitor builds its bridge there
 * from the plugins registered so far.
 */
package com.siemens.sitransmobileiq;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OPIPasswordSavePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
