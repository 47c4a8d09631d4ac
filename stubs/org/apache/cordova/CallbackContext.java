// Stand-in for Cordova's CallbackContext: answers one call of the page through the bridge.
package org.apache.cordova;

import com.getcapacitor.Bridge;

import org.json.JSONObject;

public class CallbackContext {

    private final Bridge bridge;
    private final String callbackId;

    public CallbackContext(Bridge bridge, String callbackId) {
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    /**
     * Each call answers again here; Cordova ignores calls after the first.
     */
    public void success(String message) {
        bridge.answer(callbackId, true, message);
    }

    public void success(JSONObject message) {
        bridge.answer(callbackId, true, message);
    }

    public void error(String message) {
        bridge.answer(callbackId, false, message);
    }
}
