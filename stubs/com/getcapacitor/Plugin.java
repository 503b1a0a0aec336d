// Stand-in for Capacitor's Android runtime (see README): the base of a plugin that the bridge
// creates, with its context and permissions.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    BridgeActivity bridge;

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    private String[] permissions(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }

    /**
     * Any permission not yet granted gives PROMPT in this stub, whereas Capacitor can also report
     * DENIED or PROMPT_WITH_RATIONALE.
     */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias)) {
            if (bridge.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissions(alias), call, callbackName);
    }
}
