/* Stand-in for Avest's utilities, written from this library's calls, on BouncyCastle. */
package by.avest.crypto.util;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class ExtensionValueParser {

    private ExtensionValueParser() {
    }

    /** The key identifier's bytes; NullPointerException where the certificate has no such extension. */
    public static byte[] parseSubjectKeyIdentifierExtension(X509Certificate cert) throws CertificateEncodingException {
        return SubjectKeyIdentifier.fromExtensions(new JcaX509CertificateHolder(cert).getExtensions()).getKeyIdentifier();
    }
}
