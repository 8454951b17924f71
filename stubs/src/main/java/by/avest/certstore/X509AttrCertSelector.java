/* Stand-in for Avest's selector of attribute certificates, written from this library's calls, on BouncyCastle. */
package by.avest.certstore;

import by.avest.crypto.x509.X509AttributeCertificate;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

import sun.security.util.ObjectIdentifier;

public class X509AttrCertSelector {

    private X509Certificate holderCertificate;
    private Date validDate;
    private final List<ObjectIdentifier> attributes = new ArrayList<>();

    /** The attribute certificate's holder names this certificate's issuer and serial number. */
    public void setHolderCertificate(X509Certificate holderCertificate) {
        this.holderCertificate = holderCertificate;
    }

    public void setAttributeCertificateValid(Date validDate) {
        this.validDate = validDate;
    }

    public void addAttribute(ObjectIdentifier type) {
        attributes.add(type);
    }

    public boolean match(X509AttributeCertificate attrCert) {
        try {
            X509AttributeCertificateHolder ac = new X509AttributeCertificateHolder(attrCert.getEncoded());
            return (holderCertificate == null || ac.getHolder().match(new JcaX509CertificateHolder(holderCertificate)))
                    && (validDate == null || ac.isValidOn(validDate))
                    && attributes.stream().allMatch(t -> ac.getAttributes(new ASN1ObjectIdentifier(t.toString())).length > 0);
        } catch (IOException | CertificateEncodingException e) {
            return false;
        }
    }
}
