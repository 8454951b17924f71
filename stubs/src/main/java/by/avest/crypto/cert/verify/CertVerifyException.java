/* Stand-in for Avest's certificate verification exception. */
package by.avest.crypto.cert.verify;

public class CertVerifyException extends Exception {

    public CertVerifyException(String message, Throwable cause) {
        super(message, cause);
    }
}
