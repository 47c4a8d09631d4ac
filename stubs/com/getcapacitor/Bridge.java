// Stand-in for Capacitor's bridge: loads the registered plugins and the Cordova features of
// res/xml/config.xml, takes the page's calls as JSON through androidBridge.postMessage
// ({callbackId, pluginId, methodName, options} or {callbackId, service, action, actionArgs}) and
// answers each as window.Capacitor.fromNative({callbackId, success, data or error}).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Bridge implements CordovaInterface {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, CordovaPlugin> cordovaPlugins = new HashMap<>();

    public Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        try {
            for (Class<? extends Plugin> pluginClass : pluginClasses) {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            }
            XmlResourceParser config = activity.getResources().getXml(
                    activity.getResources().getIdentifier("config", "xml", activity.getPackageName()));
            String feature = null;
            for (int event = config.getEventType(); event != XmlPullParser.END_DOCUMENT; event = config.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (config.getName().equals("feature")) {
                    feature = config.getAttributeValue(null, "name");
                } else if (config.getName().equals("param") && "android-package".equals(config.getAttributeValue(null, "name"))) {
                    CordovaPlugin plugin = (CordovaPlugin) Class.forName(config.getAttributeValue(null, "value"))
                            .getDeclaredConstructor().newInstance();
                    plugin.cordova = this;
                    plugin.webView = webView::loadUrl;
                    cordovaPlugins.put(feature, plugin);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("The bridge could not load its plugins", e);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
    }

    @JavascriptInterface
    public void postMessage(String json) {
        String callbackId = null;
        try {
            JSONObject message = new JSONObject(json);
            callbackId = message.getString("callbackId");
            if (message.has("service")) {
                String action = message.getString("action");
                if (!find(cordovaPlugins, message.getString("service"))
                        .execute(action, message.getJSONArray("actionArgs"), new CallbackContext(this, callbackId))) {
                    answer(callbackId, false, "Invalid action " + action);
                }
                return;
            }
            Plugin plugin = find(plugins, message.getString("pluginId"));
            Method method = plugin.getClass().getMethod(message.getString("methodName"), PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(method.getName());
            }
            JSONObject options = message.optJSONObject("options");
            // The method runs here on the calling thread; Capacitor instead queues plugin calls
            // onto its own worker thread.
            method.invoke(plugin, new PluginCall(this, callbackId, options == null ? new JSONObject() : options));
        } catch (InvocationTargetException e) {
            answer(callbackId, false, e.getCause().toString());
        } catch (Exception e) {
            answer(callbackId, false, e.toString());
        }
    }

    private static <T> T find(Map<String, T> map, String name) {
        T found = map.get(name);
        if (found == null) {
            throw new IllegalArgumentException("No plugin " + name);
        }
        return found;
    }

    public void answer(String callbackId, boolean success, Object data) {
        JSObject result = new JSObject().put("callbackId", callbackId).put("success", success);
        if (data != null) {
            // This stub sends an error as a bare string; Capacitor sends an error object with a
            // message field.
            result.put(success ? "data" : "error", data);
        }
        String script = "window.Capacitor.fromNative(" + result + ")";
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }
}
