/* Stand-in for Avest's exception of the CMS builders. */
package by.avest.crypto.utils;

public class BuilderException extends Exception {

    public BuilderException(String message, Throwable cause) {
        super(message, cause);
    }
}
