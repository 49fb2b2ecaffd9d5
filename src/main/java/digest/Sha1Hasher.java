/*
 * Computes the SHA-1 digest of a string's UTF-8 bytes and returns it as 40 lowercase hex
 * characters, or null for null or empty input or any failure.
 */
package digest;

import android.text.TextUtils;

import java.security.MessageDigest;

/**
* SHA-1 摘要，返回小写十六进制字符串
*/
public final class Sha1Hasher {
    
   public static String hash(String text)
   {
        try
        {
            if (TextUtils.isEmpty(text)) return null;
            
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(text.getBytes("UTF-8"));

            byte[] mdbytes = md.digest();
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < mdbytes.length; i++) {
              // The %02x format pads to two digits and prints a negative byte as unsigned, so -1
              // gives ff and 10 gives 0a.
              builder.append(String.format("%02x", mdbytes[i]));
            }
            
            return builder.toString();

        } catch (Exception e) {
            return null;
        }
    }
}
