/* Stand-in for Avest's builder of CMS SignedData, on BouncyCastle's CMS. "Belt" hashes with SHA-256 here. */
package by.avest.crypto.pkcs.pkcs7;

import by.avest.crypto.utils.BuilderException;

import java.util.Hashtable;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class PKCS7Builder {

    private byte[] data;
    private boolean detached;
    private String[] hashAlgorithms;
    private SignerInfoBuilder signer;

    private PKCS7Builder() {
    }

    public static PKCS7Builder newBuilder() {
        return new PKCS7Builder();
    }

    public PKCS7Builder forDetachedData(byte[] data) {
        this.data = data;
        this.detached = true;
        return this;
    }

    public PKCS7Builder forAttachedData(byte[] data) {
        this.data = data;
        this.detached = false;
        return this;
    }

    public PKCS7Builder hashedWith(String[] hashAlgorithms) {
        this.hashAlgorithms = hashAlgorithms;
        return this;
    }

    public PKCS7Builder signedBy(SignerInfoBuilder signer) {
        this.signer = signer;
        return this;
    }

    /** Signs with the key's own algorithm (ECDSA for EC keys); the message carries the signer's certificates. */
    public PKCS7 build() throws BuilderException {
        try {
            String hash = "Belt".equals(hashAlgorithms[0]) ? "SHA256" : hashAlgorithms[0];
            String keyAlgorithm = signer.key.getAlgorithm();
            String algorithm = hash + "with" + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm);
            Hashtable<Object, Attribute> attributes = new Hashtable<>();
            if (signer.signingTime != null) {
                attributes.put(CMSAttributes.signingTime,
                        new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signer.signingTime))));
            }
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                    .build(new JcaContentSignerBuilder(algorithm).build(signer.key), signer.certificate));
            generator.addCertificate(new JcaX509CertificateHolder(signer.certificate));
            if (signer.attributeCertificate != null) {
                generator.addAttributeCertificate(new X509AttributeCertificateHolder(signer.attributeCertificate.getEncoded()));
            }
            return new PKCS7(generator.generate(new CMSProcessableByteArray(data), !detached).getEncoded());
        } catch (Exception e) {
            throw new BuilderException("Error build PKCS7: " + e.getMessage(), e);
        }
    }
}
