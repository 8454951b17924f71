/* Stand-in for Avest's CMS (PKCS#7) SignedData, on BouncyCastle's CMS. */
package by.avest.crypto.pkcs.pkcs7;

import by.avest.crypto.x509.X509AttributeCertificate;
import by.avest.crypto.x509.X509AttributeCertificateImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.ParsingException;

public class PKCS7 {

    private final CMSSignedData cms;
    private final List<X509Certificate> certificates = new ArrayList<>();
    private final List<X509AttributeCertificate> attributeCertificates = new ArrayList<>();

    public PKCS7(byte[] der) throws ParsingException {
        try {
            cms = new CMSSignedData(der);
            // сертификаты - объекты JDK: JceCertServiceImpl приводит getSubjectDN() к sun.security.x509.X500Name
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (X509CertificateHolder h : cms.getCertificates().getMatches(null)) {
                certificates.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(h.getEncoded())));
            }
            for (X509AttributeCertificateHolder h : cms.getAttributeCertificates().getMatches(null)) {
                attributeCertificates.add(new X509AttributeCertificateImpl(h.getEncoded()));
            }
        } catch (Exception e) {
            throw new ParsingException("Not a CMS SignedData: " + e.getMessage());
        }
    }

    /** The signed content; getData() is null when it is detached. */
    public ContentInfo getContentInfo() {
        Object content = cms.getSignedContent() == null ? null : cms.getSignedContent().getContent();
        return content == null ? new ContentInfo(ContentInfo.DATA_OID, null) : new ContentInfo((byte[]) content);
    }

    public SignerInfo[] getSignerInfos() {
        return cms.getSignerInfos().getSigners().stream().map(SignerInfo::new).toArray(SignerInfo[]::new);
    }

    /** The SignerInfo when its signature holds over the data (the message's own content where data is null), else null. */
    public SignerInfo verify(SignerInfo info, byte[] data) throws NoSuchAlgorithmException, SignatureException {
        X509Certificate cert = info.getCertificate(this);
        if (cert == null) {
            throw new SignatureException("No certificate of the signer in the message");
        }
        try {
            CMSSignedData signed = data == null ? cms : new CMSSignedData(new CMSProcessableByteArray(data), cms.getEncoded());
            SignerInformation signer = signed.getSignerInfos().get(info.getSignerInformation().getSID());
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)) ? info : null;
        } catch (CMSSignerDigestMismatchException e) {
            return null;
        } catch (CMSException | IOException | OperatorCreationException e) {
            throw new SignatureException(e);
        }
    }

    public X509Certificate getCertificate(BigInteger serial, X500Name issuer) {
        return certificates.stream()
                .filter(c -> c.getSerialNumber().equals(serial)
                        && X500Name.getInstance(c.getIssuerX500Principal().getEncoded()).equals(issuer))
                .findFirst().orElse(null);
    }

    public X509Certificate[] getCertificates() {
        return certificates.toArray(new X509Certificate[0]);
    }

    public X509AttributeCertificate[] getAttributeCertificates() {
        return attributeCertificates.toArray(new X509AttributeCertificate[0]);
    }

    public byte[] getEncoded() throws IOException {
        return cms.getEncoded();
    }
}
