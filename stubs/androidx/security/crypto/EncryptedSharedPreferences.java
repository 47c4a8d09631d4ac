// Stand-in for androidx.security.crypto's EncryptedSharedPreferences, on Tink: key names are
// encrypted deterministically (AES-SIV) and values with AES-256-GCM, bound to their key name.
// Robolectric has no AndroidKeyStore, so the two keysets are kept in the same prefs file, in the
// device keystore's place. Members that the app does not call throw UnsupportedOperationException.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.daead.DeterministicAeadConfig;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Set;

public final class EncryptedSharedPreferences implements SharedPreferences {

    public enum PrefKeyEncryptionScheme { AES256_SIV }

    public enum PrefValueEncryptionScheme { AES256_GCM }

    // Not Base64, so no encrypted key name can be one of these.
    private static final String KEYSET_PREFIX = "keyset.";

    private final SharedPreferences prefs;
    private final byte[] fileName;
    private final DeterministicAead keyCipher;
    private final Aead valueCipher;

    private EncryptedSharedPreferences(SharedPreferences prefs, String fileName, DeterministicAead keyCipher, Aead valueCipher) {
        this.prefs = prefs;
        this.fileName = fileName.getBytes(StandardCharsets.UTF_8);
        this.keyCipher = keyCipher;
        this.valueCipher = valueCipher;
    }

    /**
     * masterKeyAlias is ignored in this stub, so the keysets are stored unwrapped, while the
     * library encrypts them with that Android Keystore key.
     */
    public static SharedPreferences create(String fileName, String masterKeyAlias, Context context,
            PrefKeyEncryptionScheme keyScheme, PrefValueEncryptionScheme valueScheme)
            throws GeneralSecurityException, IOException {
        DeterministicAeadConfig.register();
        AeadConfig.register();
        return new EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), fileName,
                keyset(context, fileName, keyScheme.name()).getPrimitive(DeterministicAead.class),
                keyset(context, fileName, valueScheme.name()).getPrimitive(Aead.class));
    }

    private static KeysetHandle keyset(Context context, String fileName, String template)
            throws GeneralSecurityException, IOException {
        return new AndroidKeysetManager.Builder()
                .withSharedPref(context, KEYSET_PREFIX + template, fileName)
                .withKeyTemplate(KeyTemplates.get(template))
                .build()
                .getKeysetHandle();
    }

    private interface Crypto {
        byte[] run() throws GeneralSecurityException;
    }

    private static byte[] crypt(Crypto crypto) {
        try {
            return crypto.run();
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    private String encryptKey(String key) {
        byte[] name = key.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(crypt(() -> keyCipher.encryptDeterministically(name, fileName)), Base64.NO_WRAP);
    }

    @Override
    public String getString(String key, String defValue) {
        String name = encryptKey(key);
        String stored = prefs.getString(name, null);
        if (stored == null) {
            return defValue;
        }
        byte[] value = crypt(() -> valueCipher.decrypt(Base64.decode(stored, Base64.NO_WRAP), name.getBytes(StandardCharsets.UTF_8)));
        return new String(value, StandardCharsets.UTF_8);
    }

    @Override
    public SharedPreferences.Editor edit() {
        return new Editor();
    }

    @Override public Map<String, ?> getAll() { throw new UnsupportedOperationException(); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { throw new UnsupportedOperationException(); }
    @Override public int getInt(String key, int defValue) { throw new UnsupportedOperationException(); }
    @Override public long getLong(String key, long defValue) { throw new UnsupportedOperationException(); }
    @Override public float getFloat(String key, float defValue) { throw new UnsupportedOperationException(); }
    @Override public boolean getBoolean(String key, boolean defValue) { throw new UnsupportedOperationException(); }
    @Override public boolean contains(String key) { throw new UnsupportedOperationException(); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException(); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException(); }

    private final class Editor implements SharedPreferences.Editor {

        private final SharedPreferences.Editor editor = prefs.edit();

        @Override
        public Editor putString(String key, String value) {
            String name = encryptKey(key);
            if (value == null) {
                editor.remove(name);
            } else {
                // This stub seals the bare UTF-8 bytes; the library first prefixes a type tag and
                // length, so stored values differ in format.
                byte[] plain = value.getBytes(StandardCharsets.UTF_8);
                byte[] sealed = crypt(() -> valueCipher.encrypt(plain, name.getBytes(StandardCharsets.UTF_8)));
                editor.putString(name, Base64.encodeToString(sealed, Base64.NO_WRAP));
            }
            return this;
        }

        @Override
        public Editor remove(String key) {
            editor.remove(encryptKey(key));
            return this;
        }

        /** Removes every entry but the keysets. */
        @Override
        public Editor clear() {
            for (String name : prefs.getAll().keySet()) {
                if (!name.startsWith(KEYSET_PREFIX)) {
                    editor.remove(name);
                }
            }
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override public Editor putStringSet(String key, Set<String> values) { throw new UnsupportedOperationException(); }
        @Override public Editor putInt(String key, int value) { throw new UnsupportedOperationException(); }
        @Override public Editor putLong(String key, long value) { throw new UnsupportedOperationException(); }
        @Override public Editor putFloat(String key, float value) { throw new UnsupportedOperationException(); }
        @Override public Editor putBoolean(String key, boolean value) { throw new UnsupportedOperationException(); }
        @Override public void apply() { throw new UnsupportedOperationException(); }
    }
}
