/*
 * Stores and reads encrypted string settings in two places: the preferences store reached through
 * PrefsStore, and a JSON object kept in a file through FileUtils. Each value is encrypted with the
 * key from Crypto.getKey before it is written and decrypted with that same key after it is read,
 * so readers and writers depend on the same key. The two file-backed methods lock on the class, so
 * a read cannot interleave with the read-merge-write of a store. All four methods swallow every
 * Throwable, so a failure shows up only as a null result or a missing write.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.os.Environment;

import digest.Crypto;
import app.storage2.FileUtils;
import app.storage2.PrefsStore;
import app.storage2.StorageUtils;
import string.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 定义了对配置信息的存储、读取操作。
 */
public class a_2 {


    /**
     * 读取指定文件（存储在Preferences）中、指定key的配置信息
     *
     * @param context  上下文
     * @param fileName xml文件名称
     * @param key      key
     * @return String  读取结果
     */
    public static String a(Context context, String fileName, String key) {
        // A missing context or a blank file name or key returns null without touching storage.
        if (context == null || StringUtils.isBlank(fileName)
                || StringUtils.isBlank(key)) {
            return null;
        }
        String config = null;
        try {
            // An absent key comes back as the empty default, which the blank check below turns
            // into null before any decryption is tried.
            String temp = PrefsStore.getString(context, fileName, key, "");

            if (StringUtils.isBlank(temp)) {
                return null;
            }
            String encryKey = Crypto.getKey();
            /**
             * 解密
             */
            config = Crypto.decrypt(encryKey, temp);
        } catch (Throwable e) {
        }

        // Stays null when decryption throws, because the catch leaves config unset.
        return config;
    }

    /**
     * 读取指定文件（存储在jsonValue）中、指定key的配置信息
     *
     * @param fileName 文件名称
     * @param key      key
     * @return String  读取结果
     */
    public static String a(String fileName, String key) {
        // Shares the class lock with the file writer below, so this read never runs while that
        // method is between reading and rewriting the file.
        synchronized (a_2.class) {

            if (StringUtils.isBlank(fileName) || StringUtils.isBlank(key)) {
                return null;
            }
            String value = null;
            try {
                String context = FileUtils.readFile(fileName);
                if (!StringUtils.isBlank(context)) {

                    JSONObject jObject = new JSONObject(context);
                    // getString throws when the key is absent, and the outer catch then returns
                    // null, the same result as a blank value.
                    String temp = jObject.getString(key);
                    if (StringUtils.isBlank(temp)) {
                        return null;
                    }
                    String encryKey = Crypto.getKey();
                    value = Crypto.decrypt(encryKey, temp);
                }
            } catch (Throwable e) {
            }
            // Null for blank arguments, an empty or unparseable file, a missing or blank key, or a
            // failed decryption.
            return value;
        }
    }

    /**
     * 向指定文件（存储在Preferences）写入指定key的配置信息
     *
     * @param context  上下文
     * @param fileName xml文件名称
     * @param key      key
     * @param value    待写入的value
     */
    public static void a(Context context, String fileName, String key, String value) {
        // Invalid arguments make the write a silent no-op.
        if (StringUtils.isBlank(fileName)
                || StringUtils.isBlank(key) || context == null) {
            return;
        }

        try {
            String encryKey = Crypto.getKey();
            // An exception while encrypting skips the store, which leaves any earlier value for
            // the key in place.
            String enValue = Crypto.encrypt(encryKey, value);

            Map<String, String> keyValue = new HashMap<String, String>();
            keyValue.put(key, enValue);
            // Only this one key is handed to putAll, in a single-entry map.
            PrefsStore.putAll(context, fileName, keyValue);
        } catch (Throwable e) {
        }
    }

    /**
     * 向指定文件（存储在jsonValue）写入指定key的配置信息
     *
     * @param fileName 文件名称
     * @param key      key
     * @param value    待写入的value
     */
    public static void a(String fileName, String key, String value) {
        // Holds the class lock across read, merge and write, so two concurrent stores cannot both
        // read the old file and then drop each other's key.
        synchronized (a_2.class) {

            if (StringUtils.isBlank(fileName)
                    || StringUtils.isBlank(key)) {
                return;
            }

            try {
                String json = FileUtils.readFile(fileName);
                JSONObject jsonObject = new JSONObject();
                // A missing or blank file starts from an empty object; a file that fails to parse
                // is also replaced by an empty object, so every key it held is discarded once this
                // write lands.
                if (StringUtils.isNotBlank(json)) {
                    try {
                        jsonObject = new JSONObject(json);
                    } catch (Exception e1) {
                        jsonObject  = new JSONObject();
                    }
                }
                //获取key
                String encryKey = Crypto.getKey();

                String enValue = Crypto.encrypt(encryKey, value);
                // put replaces any earlier value under the key and keeps the other keys read from
                // the file.
                jsonObject.put(key, enValue);
                FileUtils.writeFile(fileName, jsonObject.toString());

                /**
                 * 清除同名的系统属性及外部存储中的旧文件
                 */
                try {
                    // Clears the system property whose name equals the file name; any failure is
                    // ignored, so it cannot undo the file write that already happened.
                    System.clearProperty(fileName);
                } catch (Throwable ee) {
                }
                // The path is built under the external storage root; for example, file name cfg
                // gives .SystemConfig/cfg there. Only an existing regular file at that path is
                // deleted.
                if (StorageUtils.isExternalStorageAvailable()) {
                    /**
                     * 这个文件需要删除
                     */
                    String dir = ".SystemConfig" + File.separator + fileName;
                    File file;

                    try {
                        // Availability is checked again inside the try, so a change between the
                        // two checks still skips the lookup.
                        if (StorageUtils.isExternalStorageAvailable()) {
                            file = new File(Environment.getExternalStorageDirectory(), dir);
                            if (file.exists() && file.isFile()) {
                                file.delete();
                            }
                        }

                    } catch (Exception e) {
                    }
                }
            } catch (Throwable e) {
            }
        }
    }
}
