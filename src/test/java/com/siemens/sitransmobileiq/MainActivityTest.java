/*
 * Boots MainActivity under Robolectric and plays the page's side of the bridge: Capacitor calls go
 * to OPIPasswordSavePlugin and Cordova actions to CustomPlugin. Every call goes through send,
 * which tags it with a fresh callback id, runs the main looper and reads the answer back from the
 * last evaluated script. Device state is set through Robolectric shadows before each call. Results
 * are checked in the answers and also in files, MediaStore rows, loaded URLs and the raw
 * preferences file.
 */
package com.siemens.sitransmobileiq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Starts the app as its launcher does and plays its web layer through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tree URI in the form a folder picker hands out. Its document id primary:Picked names the
     * folder Picked at the root of primary external storage, which picked() creates.
     */
    private static final String PICKED = "content://com.android.externalstorage.documents/tree/primary%3APicked";

    private final Application app = RuntimeEnvironment.getApplication();
    private WebView webView;
    /**
     * Counter behind the callback ids; JUnit makes a new instance for each test, so ids restart at
     * 1 in every test.
     */
    private int calls;

    @Before
    public void startApp() {
        // setup() runs onCreate through onResume, so the plugin is registered and the bridge
        // exists before any test body runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Posts one call as the page does; returns its answer, or null while none has come. */
    private JSONObject send(JSONObject message) throws Exception {
        // Gives each call a fresh id, then hands the message to the object registered as
        // androidBridge, as the page's script would.
        String callbackId = String.valueOf(++calls);
        ((Bridge) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.put("callbackId", callbackId).toString());
        // Runs the work queued on the main thread, so answers posted there have been evaluated
        // before the last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // No script at all means nothing has answered yet. A call that answers nothing after an
        // earlier call leaves the earlier script in place, and the id check below rejects it.
        if (script == null) {
            return null;
        }
        // Keeps the JSON between the first '(' and the last ')';
        // window.Capacitor.fromNative({"callbackId":"3","success":true}) gives
        // {"callbackId":"3","success":true}.
        JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        assertEquals(callbackId, answer.getString("callbackId"));
        return answer;
    }

    /**
     * Options are written as lenient JSON (unquoted names, single quotes), which org.json accepts.
     */
    private JSONObject capacitor(String method, String options) throws Exception {
        return send(new JSONObject().put("pluginId", "OPIPasswordSavePlugin").put("methodName", method)
                .put("options", new JSONObject(options)));
    }

    /**
     * Returns only the data object, so a failed call, which carries error instead, or a missing
     * answer throws here instead of passing.
     */
    private JSONObject data(String method, String options) throws Exception {
        return capacitor(method, options).getJSONObject("data");
    }

    /**
     * The options go in as the single element of actionArgs.
     */
    private JSONObject cordova(String action, String options) throws Exception {
        return send(new JSONObject().put("service", "CustomPlugin").put("action", action)
                .put("actionArgs", new JSONArray().put(new JSONObject(options))));
    }

    private void secure(boolean secure) {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }

    /**
     * Switches both the location setting and the GPS provider, then idles the main looper so that
     * anything the change queued there has run before the test checks.
     */
    private void location(boolean on) {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * mkdirs returns false if the folder already exists or cannot be made, and either case fails
     * the test.
     */
    private static File picked() {
        File picked = new File(Environment.getExternalStorageDirectory(), "Picked");
        assertTrue(picked.mkdirs());
        return picked;
    }

    /**
     * writeFile takes its data as Base64; NO_WRAP keeps it on one line inside the quoted option.
     */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /**
     * A success from each shows that the Capacitor plugin was registered and that the Cordova
     * feature was found and loaded.
     */
    @Test
    public void startLoadsBothPlugins() throws Exception {
        assertTrue(cordova("getSDKVersion", "{}").getBoolean("success"));
        assertTrue(capacitor("isDeviceSecure", "{}").getBoolean("success"));
    }

    /**
     * After stopScanLocation the last URL stays locationON even though location is switched off,
     * so the stopped watch fires no further events.
     */
    @Test
    public void locationWatchFiresEventsUntilStopped() throws Exception {
        cordova("startScanLocation", "{}");
        location(false);
        assertEquals("javascript:cordova.fireDocumentEvent('locationOFF');", shadowOf(webView).getLastLoadedUrl());
        location(true);
        assertEquals("javascript:cordova.fireDocumentEvent('locationON');", shadowOf(webView).getLastLoadedUrl());
        cordova("stopScanLocation", "{}");
        location(false);
        assertEquals("javascript:cordova.fireDocumentEvent('locationON');", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void isLocationOnFollowsLocationState() throws Exception {
        // The test expects location to be on before any change. Data comes back as a JSON string,
        // not an object, so it is compared as text.
        assertEquals("{\"isLocationON\":true}", cordova("isLocationOn", "{}").getString("data"));
        location(false);
        assertEquals("{\"isLocationON\":false}", cordova("isLocationOn", "{}").getString("data"));
    }

    @Test
    public void writeFileToDownloads() throws Exception {
        String data = cordova("writeFile", "{filename: 'report.csv', data: '" + base64("a,b") + "', subFolder: 'reports'}").getString("data");
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(data))) {
            assertEquals("a,b", new String(in.readAllBytes()));
        }
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(data), new String[] {"relative_path"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The stored relative path may end in a slash, as in Download/reports/, so one
            // trailing slash is dropped before comparing.
            assertEquals("Download/reports", cursor.getString(0).replaceAll("/$", ""));
        }
    }

    @Test
    public void writeFileToPickedFolderReusesFoldersAndTruncates() throws Exception {
        File picked = picked();
        String options = "{filename: 'log.txt', folder: '" + PICKED + "', subFolder: 'a/b', data: '";
        cordova("writeFile", options + base64("a long first text") + "'}");
        File file = new File(picked, "a/b/log.txt");
        // The second write answers the file URI of the same file.
        assertEquals(Uri.fromFile(file).toString(), cordova("writeFile", options + base64("short") + "'}").getString("data"));
        // Only the shorter text remains, so the file was cut to the new length instead of being
        // overwritten in place.
        assertEquals("short", Files.readString(file.toPath()));
        // A single entry shows the existing file was reused, not joined by a second one.
        assertArrayEquals(new String[] {"log.txt"}, file.getParentFile().list());

        cordova("writeFile", "{filename: 'top.txt', folder: '" + PICKED + "', data: '" + base64("top") + "'}");
        assertEquals("top", Files.readString(new File(picked, "top.txt").toPath()));
    }

    @Test
    public void writeFileWithoutFilenameAnswersError() throws Exception {
        File picked = picked();
        // A missing filename fails the call, and the still-empty folder shows nothing was created
        // first.
        assertFalse(cordova("writeFile", "{folder: '" + PICKED + "', data: '" + base64("x") + "'}").getBoolean("success"));
        assertEquals(0, picked.list().length);
    }

    @Test
    public void getSDKVersionAnswersTheRunningSdk() throws Exception {
        // Expects the API level Robolectric runs these tests at, answered as a string.
        assertEquals("35", cordova("getSDKVersion", "{}").getString("data"));
    }

    @Test
    public void unknownActionAnswersError() throws Exception {
        assertFalse(cordova("noSuchAction", "{}").getBoolean("success"));
    }

    @Test
    public void defaultPinIsStoredAtLoadAndWipedOnAnInsecureDevice() throws Exception {
        // No save comes first, so the PIN is already in the store once the plugin has loaded.
        // After the device turns insecure, the same load reports it unavailable.
        secure(true);
        assertEquals("Sitrans AW050!", data("loadAW050DefaultPin", "{key: 'AW050_DEFAULT_PIN'}").getString("AW050_DEFAULT_PIN"));
        secure(false);
        assertEquals("{\"error\":\"secret not available\"}", data("loadAW050DefaultPin", "{key: 'AW050_DEFAULT_PIN'}").toString());
    }

    @Test
    public void saveSecretOnlyOnASecureDevice() throws Exception {
        secure(true);
        assertEquals("{\"key\":\"user\",\"secret\":\"one\"}", data("encryptAndSaveSecretWithKey", "{key: 'user', secret: 'one'}").toString());
        secure(false);
        assertFalse(capacitor("encryptAndSaveSecretWithKey", "{key: 'other', secret: 'x'}").has("data"));
        secure(true);
        // The secret saved for user while the device was secure is gone, so the insecure call
        // cleared the store.
        assertTrue(data("loadEncryptedSecretWithKey", "{key: 'user'}").has("error"));
    }

    @Test
    public void loadSecretByKey() throws Exception {
        secure(true);
        data("encryptAndSaveSecretWithKey", "{key: 'user', secret: 'one'}");
        data("encryptAndSaveSecretWithKey", "{key: 'admin', secret: 'two'}");
        assertEquals("one", data("loadEncryptedSecretWithKey", "{key: 'user'}").getString("secret"));
        assertEquals("two", data("loadEncryptedSecretWithKey", "{key: 'admin'}").getString("secret"));
        // An unknown key still succeeds, answering the key together with an error.
        assertEquals("{\"key\":\"nobody\",\"error\":\"secret not available\"}", data("loadEncryptedSecretWithKey", "{key: 'nobody'}").toString());
    }

    @Test
    public void removeSecret() throws Exception {
        secure(true);
        data("encryptAndSaveSecretWithKey", "{key: 'user', secret: 'one'}");
        assertEquals("{\"key\":\"user\"}", data("removeSecretWithKey", "{key: 'user'}").toString());
        assertTrue(data("loadEncryptedSecretWithKey", "{key: 'user'}").has("error"));
    }

    @Test
    public void isDeviceSecureAndAnInsecureDeviceWipesTheStore() throws Exception {
        secure(true);
        data("encryptAndSaveSecretWithKey", "{key: 'user', secret: 'one'}");
        assertTrue(data("isDeviceSecure", "{}").getBoolean("isDeviceSecure"));
        secure(false);
        // Asking while the device is insecure also clears the store, as the failed load after
        // security returns shows.
        assertFalse(data("isDeviceSecure", "{}").getBoolean("isDeviceSecure"));
        secure(true);
        assertTrue(data("loadEncryptedSecretWithKey", "{key: 'user'}").has("error"));
    }

    @Test
    public void checkLocationPermission() throws Exception {
        // Only fine location is granted, so coarse location must read as missing.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        assertTrue(permission("android.permission.ACCESS_FINE_LOCATION"));
        assertFalse(permission("android.permission.ACCESS_COARSE_LOCATION"));
        // Overlay permission follows Settings.canDrawOverlays, not a granted permission.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(permission("android.permission.SYSTEM_ALERT_WINDOW"));
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(permission("android.permission.SYSTEM_ALERT_WINDOW"));
    }

    private boolean permission(String name) throws Exception {
        return data("checkLocationPermission", "{permission: '" + name + "'}").getBoolean("hasPermission");
    }

    @Test
    public void secretsAreStoredEncrypted() throws Exception {
        secure(true);
        data("encryptAndSaveSecretWithKey", "{key: 'userName', secret: 'plainSecret'}");
        // Reads the raw preferences file behind the store. Neither the key name nor the secret may
        // appear in it as plain text.
        String stored = app.getSharedPreferences("opi_encrypted_preferences", 0).getAll().toString();
        assertFalse(stored.contains("userName"));
        assertFalse(stored.contains("plainSecret"));
    }
}
