/*
 * Stores string secrets for the JavaScript layer in an encrypted preferences file, keyed by names
 * the caller picks, and reports lock-screen and permission state. load builds the encrypted store
 * with a keystore master key and seeds a default PIN entry; every other method reads or writes
 * that store, so load must run first. Saving and reading first check for a secure lock screen, and
 * when there is none that check wipes the whole store, so saves are refused and reads find
 * nothing. Each method answers by resolving its call.
 */
package com.siemens.sitransmobileiq;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.security.GeneralSecurityException;

@CapacitorPlugin(name = "OPIPasswordSavePlugin")
public class OPIPasswordSavePlugin extends Plugin {

    /**
     * Created once in load and shared by every plugin method; stays null if creating the store
     * threw.
     */
    private SharedPreferences encryptedSharedPrefs;
    private Context context;

    @Override
    public void load() {
        this.context = this.getContext();

        String mainKeyAlias = null;
        try {
            mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            encryptedSharedPrefs = EncryptedSharedPreferences
                    .create(
                            "opi_encrypted_preferences",
                            mainKeyAlias,
                            context,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );
            // Writes the default PIN entry on every load, so it reappears after an earlier wipe of
            // the store.
            SharedPreferences.Editor editor = encryptedSharedPrefs.edit();
            editor.putString("AW050_DEFAULT_PIN", "Sitrans AW050!");
            editor.commit();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @PluginMethod
    public void encryptAndSaveSecretWithKey(PluginCall call) {
        // Resolves with null instead of rejecting, and nothing is written.
        if (!isDeviceSecureInternal()) {
            call.resolve(null);
            return;
        }

        String secret = call.getString("secret");
        String key = call.getString("key");

        SharedPreferences.Editor sharedPreferencesEditor = encryptedSharedPrefs.edit();
        sharedPreferencesEditor.putString(key, secret);
        // commit writes synchronously, so the value is on disk before the caller's promise
        // resolves.
        sharedPreferencesEditor.commit();

        JSObject response = new JSObject();
        response.put("key", key);
        response.put("secret", secret);
        call.resolve(response);
    }

    @PluginMethod
    public void removeSecretWithKey(PluginCall call) {
        String key = call.getString("key");

        SharedPreferences.Editor sharedPreferencesEditor = encryptedSharedPrefs.edit();
        // Removing a key that was never stored is a no-op; the call still resolves with that key.
        sharedPreferencesEditor.remove(key);
        sharedPreferencesEditor.commit();

        JSObject response = new JSObject();
        response.put("key", key);
        call.resolve(response);
    }

    @PluginMethod
    public void loadAW050DefaultPin(PluginCall call) {
        // The result is ignored but the side effect matters: on an unsecured device the store is
        // cleared first, so the lookup below returns null and the error is reported.
        isDeviceSecureInternal();
        String key = call.getString("key");

        String secretString = encryptedSharedPrefs.getString(key, null);

        JSObject response = new JSObject();
        if (secretString != null) {
            // The value is returned under the requested key name itself, so a request for
            // AW050_DEFAULT_PIN yields an object with that one property, unlike the key and secret
            // fields used by loadEncryptedSecretWithKey.
            response.put(key, secretString);
        } else {
            response.put("error", "secret not available");
        }
        call.resolve(response);
    }

    @PluginMethod
    public void loadEncryptedSecretWithKey(PluginCall call) {
        // Same wipe-before-read side effect as in loadAW050DefaultPin.
        isDeviceSecureInternal();
        String key = call.getString("key");

        String secretString = encryptedSharedPrefs.getString(key, null);

        JSObject response = new JSObject();
        response.put("key", key);
        if (secretString != null) {
            response.put("secret", secretString);
        } else {
            response.put("error", "secret not available");
        }
        call.resolve(response);
    }

    @PluginMethod
    public void isDeviceSecure(PluginCall call) {
        JSObject response = new JSObject();
        response.put("isDeviceSecure", isDeviceSecureInternal());
        call.resolve(response);
    }

    @PluginMethod
    public void checkLocationPermission(PluginCall call) {
        String permission = call.getString("permission");

        // M is API level 23, where runtime permission requests began.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //in versions below android 6 all permission are allowed at install time,
            //so we just return true
            JSObject ret = new JSObject();
            ret.put("hasPermission", true);
            call.resolve(ret);
        } else {
            //in versions 6 and greater checks only for the permission we are interested

            JSObject ret = new JSObject();
            // Overlay permission is granted through a system settings screen rather than a runtime
            // prompt, so it is checked through Settings instead of the plugin's permission check.
            if ("android.permission.SYSTEM_ALERT_WINDOW".equals(permission)) {
                // SYSTEM_ALERT_WINDOW have a special process

                boolean hasPermission = Settings.canDrawOverlays(getActivity().getApplicationContext());
                ret.put("hasPermission", hasPermission);
            } else {
                ret.put("hasPermission", hasPermission(permission));
            }

            call.resolve(ret);
        }
    }

    // Clears all stored secrets when the device has no secure lock screen
    private boolean isDeviceSecureInternal() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean deviceSecure = keyguardManager.isDeviceSecure();

        if (!deviceSecure) {
            // Clears every entry, including the seeded default PIN, until the next load writes it
            // again.
            encryptedSharedPrefs.edit().clear().commit();
        }

        return deviceSecure;
    }
}
