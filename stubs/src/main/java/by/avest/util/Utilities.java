/* Stand-in for Avest's utilities. */
package by.avest.util;

import org.bouncycastle.util.encoders.Hex;

public class Utilities {

    private Utilities() {
    }

    public static String array2hex(byte[] bytes) {
        return Hex.toHexString(bytes);
    }
}
