/* Stand-in for Avest's utilities. */
package by.avest.crypto.util;

import org.bouncycastle.util.encoders.Hex;

public class ByteArrayUtil {

    private ByteArrayUtil() {
    }

    public static String toHexString(byte[] bytes) {
        return Hex.toHexString(bytes);
    }
}
