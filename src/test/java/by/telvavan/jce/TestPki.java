/*
 * Builds a small PKI in memory with BouncyCastle and, through install(), lays it out as the key
 * stores and files the provider reads. All keys are 256-bit EC, and everything is signed with
 * SHA256withECDSA. The constructor makes the self-signed root (serial 1), IVANOV (serial 2, with
 * UNP and position extensions), PETROV (serial 3, with a division extension), a root CRL revoking
 * serial 3, and an attribute certificate for IVANOV valid until a day from now. Tests also call
 * the static issue() and crl() to make foreign roots, server certificates and forged lists.
 */
package by.telvavan.jce;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Тестовая PKI на BouncyCastle: корень, два контейнера (PETROV отозван в CRL корня), атрибутный сертификат IVANOV.
 * install() раскладывает её в ~/.avpki новой временной папки user.home.
 */
public class TestPki {

    public static final String IVANOV = "ivanov";
    public static final String PETROV = "petrov";
    /**
     * UNP written into IVANOV's extension. The attribute certificate carries a different UNP, so
     * tests can tell which source was used.
     */
    public static final String UNP = "190000001";
    /**
     * FSZN number, present only in the attribute certificate.
     */
    public static final String FSZN = "123456789012";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    public static final long DAY = 86_400_000L;

    /**
     * Field initialisers run before the constructor body, so all key pairs exist when the
     * certificates are issued.
     */
    public final KeyPair rootKeys = keys();
    public final X509Certificate root;
    public final KeyPair ivanovKeys = keys();
    public final X509Certificate ivanov;
    public final KeyPair petrovKeys = keys();
    public final X509Certificate petrov;
    public final X509CRL crl;
    public final X509AttributeCertificateHolder attrCert;
    /**
     * Null until install() runs; after that, the temporary folder used as user.home.
     */
    public Path home;

    public TestPki() throws Exception {
        // The root must come first, because the other certificates, the CRL and the attribute
        // certificate take their issuer name from it.
        root = issue("CN=Test Root CA,O=Test CA Org", rootKeys, null, rootKeys.getPrivate(), 1, true);
        // Extensions are given as OID/value pairs: the UNP, and a position that differs from the
        // subject title.
        ivanov = issue("CN=Иванов Иван Иванович,SURNAME=Иванов,NAME=Иван,GIVENNAME=Иванович,O=ООО Тест,"
                        + "OU=Бухгалтерия,T=Бухгалтер,L=Минск,STREET=ул. Ленина 1", ivanovKeys, root, rootKeys.getPrivate(), 2, false,
                "1.2.112.1.2.1.1.1.1.2", UNP, "1.2.112.1.2.1.1.5.1", "Главный бухгалтер");
        petrov = issue("CN=Петров,O=ООО Тест,OU=Склад,T=Кладовщик", petrovKeys, root, rootKeys.getPrivate(), 3, false,
                "1.2.112.1.2.1.1.5.2", "Отдел снабжения");
        // Revokes PETROV's serial 3.
        crl = crl(root, rootKeys.getPrivate(), 3);
        // The validity runs from a day ago to a day from now.
        attrCert = attrCert(ivanov, new Date(System.currentTimeMillis() + DAY));
    }

    public static KeyPair keys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        return kpg.generateKeyPair();
    }

    /** Сертификат с расширениями-строками (OID, значение, ...); issuer null - самоподписанный. */
    public static X509Certificate issue(String subject, KeyPair keys, X509Certificate issuer, PrivateKey issuerKey,
                                        long serial, boolean ca, String... stringExtensions) throws Exception {
        X500Name subjectName = new X500Name(subject);
        // A null issuer gives a self-signed certificate whose issuer name equals its subject;
        // otherwise the issuer name is copied from the issuer certificate. Validity starts a day
        // back and lasts 365 days ahead.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                issuer == null ? subjectName : new JcaX509CertificateHolder(issuer).getSubject(), BigInteger.valueOf(serial),
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY),
                subjectName, keys.getPublic())
                .addExtension(Extension.subjectKeyIdentifier, false,
                        new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.getPublic()));
        // CA certificates get critical basic constraints and a key usage limited to signing
        // certificates and CRLs.
        if (ca) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        }
        // Reads the varargs as pairs, so an odd count runs past the end and throws. Each value
        // becomes a non-critical UTF8String extension.
        for (int i = 0; i < stringExtensions.length; i += 2) {
            b.addExtension(new ASN1ObjectIdentifier(stringExtensions[i]), false, new DERUTF8String(stringExtensions[i + 1]));
        }
        return new JcaX509CertificateConverter().getCertificate(b.build(signer(issuerKey)));
    }

    public static X509CRL crl(X509Certificate issuer, PrivateKey issuerKey, long... revoked) throws Exception {
        Date now = new Date();
        // thisUpdate is now, and nextUpdate is a day later.
        X509v2CRLBuilder b = new X509v2CRLBuilder(new JcaX509CertificateHolder(issuer).getSubject(), now)
                .setNextUpdate(new Date(now.getTime() + DAY));
        // Each serial becomes an entry revoked now for key compromise; with no serials the list is
        // empty.
        for (long serial : revoked) {
            b.addCRLEntry(BigInteger.valueOf(serial), now, CRLReason.keyCompromise);
        }
        return new JcaX509CRLConverter().getCRL(b.build(signer(issuerKey)));
    }

    /** Атрибутный сертификат корня для holder: УНП, номер ФСЗН, организация, должность и один неразбираемый OID. */
    public X509AttributeCertificateHolder attrCert(X509Certificate holder, Date notAfter) throws Exception {
        // Serial 100. The window ends at notAfter and starts two days earlier, so with notAfter
        // one day ahead it already covers now.
        X509v2AttributeCertificateBuilder b = new X509v2AttributeCertificateBuilder(
                new AttributeCertificateHolder(new JcaX509CertificateHolder(holder)),
                new AttributeCertificateIssuer(new JcaX509CertificateHolder(root).getSubject()),
                BigInteger.valueOf(100), new Date(notAfter.getTime() - 2 * DAY), notAfter);
        // Pairs of OID and value, added in order as UTF8String attributes.
        String[] attributes = {"1.2.112.1.2.1.1.1.1.2", "190000002", "1.2.112.1.2.1.1.1.1.3", FSZN,
                "2.5.4.10", "ООО Атрибут", "2.5.4.12", "Директор", "1.2.3.4", "прочее"};
        for (int i = 0; i < attributes.length; i += 2) {
            b.addAttribute(new ASN1ObjectIdentifier(attributes[i]), new DERUTF8String(attributes[i + 1]));
        }
        return b.build(signer(rootKeys.getPrivate()));
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
    }

    /** root.jks, personal.jks (IVANOV: пароль 1111, PETROV: 2222), AvestStore.xml, CA/crls/root.crl. */
    public TestPki install() throws Exception {
        // Each call makes a new folder and repoints user.home for the whole JVM, so anything that
        // reads it later sees this PKI.
        home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        // Creates .avpki/CA/crls in one go; two getParent calls climb back to .avpki.
        Path avpki = Files.createDirectories(home.resolve(".avpki/CA/crls")).getParent().getParent();
        KeyStore rootStore = KeyStore.getInstance("JKS");
        rootStore.load(null);
        rootStore.setCertificateEntry("root", root);
        store(rootStore, avpki.resolve("root.jks"));
        KeyStore personal = KeyStore.getInstance("JKS");
        personal.load(null);
        // Each key entry's chain is the leaf, then the root.
        personal.setKeyEntry(IVANOV, ivanovKeys.getPrivate(), "1111".toCharArray(), new Certificate[] {ivanov, root});
        personal.setKeyEntry(PETROV, petrovKeys.getPrivate(), "2222".toCharArray(), new Certificate[] {petrov, root});
        store(personal, avpki.resolve("personal.jks"));
        // A single AttributeCertificate element holding the Base64 DER of the attribute
        // certificate.
        Files.writeString(avpki.resolve("AvestStore.xml"), "<AvestStore><AttributeCertificate>"
                + Base64.getEncoder().encodeToString(attrCert.getEncoded()) + "</AttributeCertificate></AvestStore>");
        Files.write(avpki.resolve("CA/crls/root.crl"), crl.getEncoded());
        // Returns this, so construction and install chain in one expression.
        return this;
    }

    private static void store(KeyStore ks, Path file) throws Exception {
        try (OutputStream out = Files.newOutputStream(file)) {
            // Both stores are saved with the password "store"; try-with-resources closes the file.
            ks.store(out, "store".toCharArray());
        }
    }
}
