/*
 * Encrypts one value with Crypto's key and writes it to a named PrefsStore under the given key,
 * following the same steps as EncryptedPrefs.saveEncrypted.
 */
package app.storage2;

import android.content.Context;

import common.StringUtils;
import digest.Crypto;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes encrypted values into a store
 */
public final class PrefsWriter {


    public synchronized static void putEncrypted(Context context, String storeName, String key, String text) {
        // An empty store name or key, or a null context, returns without writing, and any failure
        // below is swallowed.
        if (StringUtils.isEmpty(storeName) || StringUtils.isEmpty(key) || context == null) return;

        try {
            String encryptedValue = Crypto.encrypt(Crypto.getKey(), text);
            Map<String, String> items = new HashMap<String, String>();
            items.put(key, encryptedValue);
            PrefsStore.putStrings(context, storeName, items);
        } catch (Throwable t) {
        }
    }

}
