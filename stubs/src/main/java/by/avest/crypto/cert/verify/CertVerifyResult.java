/* Stand-in for Avest's result of a certificate verification. */
package by.avest.crypto.cert.verify;

import java.util.List;

public class CertVerifyResult {

    public static final int VALID = 0;
    public static final int NO_PATH = 1;          // цепочка до доверенного корня не построена
    public static final int PATH_INVALID = 2;     // цепочка не прошла проверку (срок, отзыв, ...)
    public static final int NOT_VALID_ON_DATE = 3;
    public static final int ISSUER_NOT_FOUND = 4;

    private final int resultCode;
    private final String resultMsg;
    private final List<?> errors;

    CertVerifyResult(int resultCode, String resultMsg, List<?> errors) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.errors = errors;
    }

    public boolean isCertValid() {
        return resultCode == VALID;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    /** The causes, or null. */
    public List<?> getErrors() {
        return errors;
    }
}
