/*
 * Hashes a file's content with MD5 in 8192-byte reads, so a large file is never held in memory
 * whole.
 */
package cube.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * The file's MD5 in 32 lower-case hex digits, or null when it can't be read.
     */
    public static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[8192];
            int len;
            while ((len = in.read(bytes)) != -1) {
                digest.update(bytes, 0, len);
            }
            // Signum 1 keeps the value non-negative, and %032x restores leading zeros: a digest
            // starting with byte 0x0f would otherwise print only 31 digits.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
