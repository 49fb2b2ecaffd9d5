/*
 * Streams a file through MD5 in 8 KB chunks and returns the 16-byte digest as 32 lowercase hex
 * characters.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * md5 of a file, as lowercase hex.
 */
public class FileHasher {

    public static String md5(File file) throws IOException {
        MessageDigest md5;
        try {
            // The Java platform must provide MD5, so this catch is not expected to run; wrapping
            // the error leaves IOException as the only checked exception.
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // A missing file throws FileNotFoundException, an IOException, to the caller.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                // The last read may fill only part of the buffer, so only the first n bytes are
                // hashed.
                md5.update(buf, 0, n);
            }
        } finally {
            // Closes the file even when a read fails.
            in.close();
        }
        StringBuilder sb = new StringBuilder(32);
        for (byte b : md5.digest()) {
            // The mask gives an unsigned value, and %02x pads it: byte 5 becomes "05" and byte -16
            // becomes "f0".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
