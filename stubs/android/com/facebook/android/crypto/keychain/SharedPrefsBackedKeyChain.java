// Stand-in for Conceal's key chain (the served library works on Android devices only): an AES key
// made once and kept in the app's shared preferences.
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

public class SharedPrefsBackedKeyChain {

    private static final String PREFS_NAME = "crypto";
    private static final String KEY_CIPHER_KEY = "cipher_key";
    private static final Object LOCK = new Object();

    private final SharedPreferences mPrefs;

    public SharedPrefsBackedKeyChain(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // The stored key; the first call makes and stores it.
    public byte[] getCipherKey() throws NoSuchAlgorithmException {
        synchronized (LOCK) {
            String stored = mPrefs.getString(KEY_CIPHER_KEY, null);
            if (stored != null) {
                return Base64.decode(stored, Base64.NO_WRAP);
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            byte[] key = generator.generateKey().getEncoded();
            mPrefs.edit().putString(KEY_CIPHER_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
            return key;
        }
    }
}
