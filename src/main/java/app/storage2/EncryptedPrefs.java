/*
 * Stores one string per key in a named PrefsStore after encrypting it with Crypto's key, and reads
 * it back decrypted. Both methods are synchronized on the class and swallow every Throwable.
 */
package app.storage2;

import android.content.Context;

import common.StringUtils;
import digest.Crypto;

import java.util.HashMap;
import java.util.Map;

/**
 * Store which encrypts values before saving and decrypts them when loading
 */
public class EncryptedPrefs {

    public synchronized static void saveEncrypted(Context context, String storeName, String key, String text) {
        // An empty store name or key, or a null context, ends the call without writing.
        if (StringUtils.isEmpty(storeName) || StringUtils.isEmpty(key) || context == null) return;

        try {
            // Any failure in encrypting or writing is caught below, and nothing is reported to the
            // caller.
            String encryptedValue = Crypto.encrypt(Crypto.getKey(), text);
            Map<String, String> items = new HashMap<String, String>();
            items.put(key, encryptedValue);
            PrefsStore.putStrings(context, storeName, items);
        } catch (Throwable t) {
        }
    }

    public synchronized static String loadEncrypted(Context context, String storeName, String key) {
        if (context == null || StringUtils.isEmpty(storeName) || StringUtils.isEmpty(key)) return null;

        // if exceptions happen, just return null
        try {
            // A missing key reads as the empty default and returns null, and so does any
            // decryption failure.
            String encryptedValue = PrefsStore.getString(context, storeName, key, "");
            if (StringUtils.isEmpty(encryptedValue)) return null;


            return Crypto.decrypt(Crypto.getKey(), encryptedValue);
        } catch (Throwable t) {

        }

        return null;
    }

}
