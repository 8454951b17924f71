/* Stand-in for Avest's utilities: Base64 that passes over line breaks. */
package by.avest.util;

public class Base64 {

    private Base64() {
    }

    public static byte[] decode(String base64) {
        return java.util.Base64.getMimeDecoder().decode(base64);
    }
}
