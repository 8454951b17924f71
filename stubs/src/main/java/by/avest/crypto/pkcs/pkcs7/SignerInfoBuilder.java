/* Stand-in for Avest's builder of a CMS signer. */
package by.avest.crypto.pkcs.pkcs7;

import by.avest.crypto.x509.X509AttributeCertificate;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

public class SignerInfoBuilder {

    PrivateKey key;
    X509Certificate certificate;
    Date signingTime;
    X509AttributeCertificate attributeCertificate;

    private SignerInfoBuilder() {
    }

    public static SignerInfoBuilder newBuilder() {
        return new SignerInfoBuilder();
    }

    public SignerInfoBuilder withCredentials(PrivateKey key, X509Certificate certificate) {
        this.key = key;
        this.certificate = certificate;
        return this;
    }

    public SignerInfoBuilder withCurrentSigningTime() {
        this.signingTime = new Date();
        return this;
    }

    /** The attribute certificate goes into the message beside the signer's certificate. */
    public SignerInfoBuilder withAttributeCertificate(X509AttributeCertificate attributeCertificate) {
        this.attributeCertificate = attributeCertificate;
        return this;
    }
}
