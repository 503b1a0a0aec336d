// Stand-in for Capacitor's Android runtime (see README): one call from the page, with its
// options, answered once through the bridge.
package com.getcapacitor;

import org.json.JSONException;

public class PluginCall {
    private final BridgeActivity bridge;
    private final String callbackId;
    private final JSObject data;

    PluginCall(BridgeActivity bridge, String callbackId, JSObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.data = data;
    }

    public String getString(String name, String defaultValue) {
        return data.opt(name) instanceof String ? data.optString(name) : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        return data.opt(name) instanceof Boolean ? (Boolean) data.opt(name) : defaultValue;
    }

    /**
     * A value under name that is present but is not an array, JSON null included, throws
     * IllegalArgumentException in this stub, whereas Capacitor's getArray returns null; getObject
     * below does the same for non-objects.
     */
    public JSArray getArray(String name) {
        try {
            return data.has(name) ? new JSArray(data.getJSONArray(name).toString()) : null;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    public JSObject getObject(String name) {
        try {
            return data.has(name) ? new JSObject(data.getJSONObject(name).toString()) : null;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        bridge.answer(callbackId, true, data);
    }

    public void reject(String message) {
        bridge.answer(callbackId, false, new JSObject().put("message", message));
    }
}
