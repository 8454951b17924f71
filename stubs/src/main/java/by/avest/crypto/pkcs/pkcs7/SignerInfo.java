/* Stand-in for Avest's CMS SignerInfo, on BouncyCastle's SignerInformation. */
package by.avest.crypto.pkcs.pkcs7;

import by.avest.crypto.pkcs.pkcs9.PKCS9Attributes;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.SignerInformation;

public class SignerInfo {

    private final SignerInformation signer;

    SignerInfo(SignerInformation signer) {
        this.signer = signer;
    }

    SignerInformation getSignerInformation() {
        return signer;
    }

    public BigInteger getCertificateSerialNumber() {
        return signer.getSID().getSerialNumber();
    }

    public X500Name getIssuerName() {
        return signer.getSID().getIssuer();
    }

    public X509Certificate getCertificate(PKCS7 pkcs7) {
        return pkcs7.getCertificate(getCertificateSerialNumber(), getIssuerName());
    }

    public PKCS9Attributes getAuthenticatedAttributes() {
        return new PKCS9Attributes(signer.getSignedAttributes());
    }

    public byte[] getEncryptedDigest() {
        return signer.getSignature();
    }
}
