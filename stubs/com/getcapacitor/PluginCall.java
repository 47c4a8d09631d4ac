// Stand-in for Capacitor's PluginCall: one call from the page, answered through the bridge.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {

    private final Bridge bridge;
    private final String callbackId;
    private final JSONObject options;

    PluginCall(Bridge bridge, String callbackId, JSONObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.options = options;
    }

    public String getString(String name) {
        return options.optString(name, null);
    }

    public void resolve(JSObject data) {
        bridge.answer(callbackId, true, data);
    }
}
