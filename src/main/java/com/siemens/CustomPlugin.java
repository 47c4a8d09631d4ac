/*
 * Bridges JavaScript actions to Android for four jobs: watching location-provider changes,
 * reporting whether location is on, reporting the SDK level, and writing Base64 data to a file.
 * execute routes each action to one method and stores its callback in pluginCallback, which that
 * method then answers. The location watcher does not use the callback; it fires document events
 * into the web view. startScanLocation must run before stopScanLocation, because unregistering a
 * receiver that was never registered throws. Files go either to Downloads through MediaStore or
 * into a user-granted tree URI through DocumentFile.
 */
package com.siemens;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomPlugin extends CordovaPlugin {

    /**
     * Replaced on every execute call, so each result method answers only the most recent call.
     */
    private CallbackContext pluginCallback;
    private static final String LOCATION_CHECK = "isLocationON";
    private JSONArray fileCreateArgument;
    /**
     * On each provider change it reads the current enabled state and fires 'locationON' or
     * 'locationOFF' as a document event. The event is posted to the UI thread because the web view
     * must be touched there.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                if (((LocationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled()) {
                    cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:cordova.fireDocumentEvent('locationON');"));
                } else {
                    cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:cordova.fireDocumentEvent('locationOFF');"));
                }
            }
        }
    };

    /**
     * Returns false for an unknown action, which Cordova reports back as an invalid action. The
     * scan actions never call the callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.pluginCallback = callbackContext;

        if (action.equals("startScanLocation")) {
            startScanLocation(this.cordova.getActivity().getApplicationContext());
            return true;
        }
        if (action.equals("stopScanLocation")) {
            stopScanLocation(this.cordova.getActivity().getApplicationContext());
            return true;
        }
        if (action.equals("isLocationOn")) {
            isLocationOn(this.cordova.getActivity().getApplicationContext());
            return true;
        }
        if (action.equals("writeFile")) {
            writeFile(args);
            return true;
        }
        if (action.equals("getSDKVersion")) {
            getSDKVersion();
            return true;
        }
        return false;
    }

    /**
     * Registers on the application context, so stopScanLocation must be given that same context to
     * unregister the receiver.
     */
    public void startScanLocation(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        context.registerReceiver(this.gpsReceiver, intentFilter);
    }

    /**
     * Valid only after startScanLocation, since Android throws for a receiver that is not
     * registered.
     */
    public void stopScanLocation(Context context) {
        context.unregisterReceiver(this.gpsReceiver);
    }

    private boolean getSDKVersion() {
        // The API level is sent as a string, for example "33".
        this.pluginCallback.success(String.valueOf(Build.VERSION.SDK_INT));
        return true;
    }

    /**
     * Answers with an object such as {"isLocationON": true}, built through addProperty.
     */
    public void isLocationOn(Context context) {
        if (((LocationManager) this.cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled()) {
            JSONObject result = new JSONObject();
            addProperty(result, LOCATION_CHECK, true);
            this.pluginCallback.success(result);
        } else {
            JSONObject result = new JSONObject();
            addProperty(result, LOCATION_CHECK, false);
            this.pluginCallback.success(result);
        }
    }

    /**
     * A null value is stored as JSONObject.NULL, so the key is still present. A JSONException from
     * put is dropped and leaves the object unchanged.
     */
    private void addProperty(JSONObject object, String key, Object value) {
        try {
            if (value == null) {
                object.put(key, JSONObject.NULL);
                return;
            }
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Expects args[0] to hold "filename" and Base64 "data", plus an optional "folder" tree URI and
     * an optional "subFolder" path.
     */
    public boolean writeFile(JSONArray args) {
        try {
            JSONObject options = args.getJSONObject(0);
            String fileName = options.getString("filename");
            String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1));
            if (mimeTypeFromExtension == null) {
                mimeTypeFromExtension = "*/*";
            }
            String folder = null;
            // A missing or unreadable folder leaves it null, which selects the MediaStore branch.
            try {
                if (!options.isNull("folder")) {
                    folder = options.getString("folder");
                }
            } catch (Exception ignored) {
            }
            String subFolder = "";
            try {
                if (!options.isNull("subFolder")) {
                    subFolder = options.getString("subFolder");
                }
            } catch (Exception ignored) {
            }
            Uri uri;
            if (folder == null || folder.trim().equals("")) {
                // No tree URI given: store the file under Downloads through MediaStore
                ContentResolver contentResolver = this.cordova.getContext().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeFromExtension);
                // Ensures a single separator after the Downloads directory: "reports/x" becomes
                // "Download/reports/x", and an empty subFolder becomes "Download/".
                String relativePath = subFolder;
                if (!subFolder.startsWith("/")) {
                    relativePath = "/" + subFolder;
                }
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + relativePath);
                uri = contentResolver.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), contentValues);
            } else {
                // Walks subFolder one segment at a time, reusing a child directory with the same
                // name or creating it. For example, "a/b" finds or creates a, then b inside a.
                DocumentFile directory = DocumentFile.fromTreeUri(this.cordova.getContext(), Uri.parse(folder));
                if (!subFolder.isEmpty()) {
                    for (String part : subFolder.split("/")) {
                        DocumentFile existingDirectory = null;
                        for (DocumentFile child : directory.listFiles()) {
                            if (child.isDirectory() && child.getName().equals(part)) {
                                existingDirectory = child;
                                break;
                            }
                        }
                        directory = existingDirectory != null ? existingDirectory : directory.createDirectory(part);
                    }
                }
                // Reusing a same-named file means the write replaces its content instead of adding
                // a second file.
                DocumentFile existingFile = null;
                for (DocumentFile child : directory.listFiles()) {
                    if (!child.isDirectory() && child.getName().equals(fileName)) {
                        existingFile = child;
                        break;
                    }
                }
                if (existingFile == null) {
                    uri = directory.createFile(mimeTypeFromExtension, fileName).getUri();
                } else {
                    uri = existingFile.getUri();
                }
            }
            // Mode "wt" truncates the file, so older, longer content does not survive past the new
            // bytes. The stream closes even if the write throws.
            try (OutputStream outputStream = this.cordova.getContext().getContentResolver().openOutputStream(uri, "wt")) {
                outputStream.write(Base64.decode(options.getString("data"), Base64.DEFAULT));
            }
            // The reply is the content URI of the written file.
            this.pluginCallback.success(uri.toString());
            return true;
        } catch (Exception e) {
            Log.e("Custom Plugin", e.toString());
            this.pluginCallback.error(e.toString());
            return false;
        }
    }
}
