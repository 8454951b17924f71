package by.telvavan.jce.cert;

import by.avest.crypto.x509.X509AttributeCertificate;
import by.telvavan.jce.domain.AttributeCertificate;
import by.telvavan.jce.domain.UserCertificate;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Turns client certificates into UserCertificate records, optionally merged with an attribute
 * certificate. The String overloads take encoded certificate text, while getX509Certificate takes
 * raw bytes. define(String) and parseCertificate declare NullPointerException, so callers must be
 * ready for a missing certificate to fail rather than yield an empty record.
 */
public interface JceCertService {

    /**
     * Define UserCertificate
     * @param certificate certificate Base64
     * @return UserCertificate
     */

    UserCertificate define(String certificate) throws CertificateException, NullPointerException, IOException;

    /**
     * Define UserCertificate
     * @param cert X509Certificate
     * @return UserCertificate
     */
    UserCertificate define(X509Certificate cert) throws IOException;

    /**
     * Define list UserCertificate
     * @param certs List X509Certificate
     * @return List UserCertificate
     */
    List<UserCertificate> define(List<X509Certificate> certs);

    /**
     * Parse tls and attrCert
     * @param tlsCertBase64 String tls cert
     * @param attrCertBase64 String attrCert
     * @return UserCertificate
     */
    UserCertificate parseCertificate(String tlsCertBase64, String attrCertBase64) throws UnsupportedEncodingException,
            CertificateException, NullPointerException, IOException;

    /**
     * parse attr cert String Base64
     * @param attrCertBase64 attribute certificate Base64
     * @return AttributeCertificate
     */
    AttributeCertificate parseAttributeCertificate(String attrCertBase64) throws CertificateException, IOException;

    /**
     * parse attr cert from X509AttributeCertificate
     * @param attributeCertificate X509AttributeCertificate
     * @return AttributeCertificate
     */
    AttributeCertificate parseAttributeCertificate(X509AttributeCertificate attributeCertificate) throws CertificateException, IOException;

    /**
     * parse certificate from byte
     * @param cert byte[]
     * @return X509Certificate
     */
    X509Certificate getX509Certificate(byte[] cert) throws CertificateException, IOException;
}
