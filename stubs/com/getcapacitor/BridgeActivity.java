// Stand-in for Capacitor's Android runtime (see README): shows the page in a WebView and routes
// its calls, {pluginId, methodName, options, callbackId} sent to androidBridge.postMessage, to the
// registered plugins; each answer goes back through window.Capacitor.fromNative.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private Runnable permissionCallback;
    private WebView webView;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
        // No page is loaded into this WebView in the stub, unlike Capacitor, which loads the app's
        // bundled web assets, so calls arrive only when something invokes postMessage directly.
        setContentView(webView);
    }

    @JavascriptInterface
    public void postMessage(String json) {
        // Plugin methods run on the main thread in this stub, unlike Capacitor, which dispatches
        // them to a separate background thread for plugins.
        runOnUiThread(() -> {
            PluginCall call = null;
            try {
                JSONObject message = new JSONObject(json);
                JSONObject options = message.optJSONObject("options");
                call = new PluginCall(this, message.getString("callbackId"),
                        new JSObject(options == null ? "{}" : options.toString()));
                Plugin plugin = plugins.get(message.getString("pluginId"));
                Method method = plugin == null ? null : plugin.getClass().getMethod(message.getString("methodName"), PluginCall.class);
                if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                    throw new NoSuchMethodException(message.getString("pluginId") + "." + message.getString("methodName"));
                }
                method.invoke(plugin, call);
            } catch (Exception error) {
                Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
                if (call != null) call.reject(String.valueOf(cause.getMessage()));
            }
        });
    }

    void answer(String callbackId, boolean success, JSObject data) {
        JSObject result = new JSObject().put("callbackId", callbackId).put("success", success)
                .put(success ? "data" : "error", data);
        runOnUiThread(() -> webView.evaluateJavascript("window.Capacitor.fromNative(" + result + ")", null));
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        permissionCallback = () -> {
            try {
                Method callback = plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class);
                if (!callback.isAnnotationPresent(PermissionCallback.class)) throw new NoSuchMethodException(callbackName);
                callback.setAccessible(true);
                callback.invoke(plugin, call);
            } catch (ReflectiveOperationException error) {
                call.reject(String.valueOf(error.getMessage()));
            }
        };
        requestPermissions(permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Runnable callback = permissionCallback;
        permissionCallback = null;
        if (callback != null) callback.run();
    }
}
