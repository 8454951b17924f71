/*
 * Signs and verifies CMS messages with JceSgnService, using containers from the test PKI. The
 * tests cover detached and attached signatures, Base64 input, data extraction, revoked signers,
 * altered data, non-CMS input, attribute certificates and signatures without a signing time. All
 * tests share one context and provider. The container chosen by initPrivateKey is shared state
 * too, so each test that signs through the service opens its container first instead of relying on
 * test order. The last test builds its signature with BouncyCastle directly and needs no open
 * container.
 */
package by.telvavan.jce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.avest.crypto.x509.X509AttributeCertificateImpl;
import by.telvavan.jce.config.AppConfig;
import by.telvavan.jce.domain.SignVerifyResult;
import by.telvavan.jce.domain.SignedData;
import by.telvavan.jce.init.JceInitService;
import by.telvavan.jce.sgn.JceSgnService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class JceSgnServiceTest {

    /**
     * Cyrillic text encoded as UTF-8, so the signed bytes do not depend on the platform charset.
     */
    private static final byte[] DATA = "Документ".getBytes(StandardCharsets.UTF_8);
    private static TestPki pki;
    private static AnnotationConfigApplicationContext ctx;
    private static JceInitService init;
    private static JceSgnService sgn;

    @BeforeAll
    static void start() throws Exception {
        pki = new TestPki().install();
        ctx = new AnnotationConfigApplicationContext(AppConfig.class);
        init = ctx.getBean(JceInitService.class);
        sgn = ctx.getBean(JceSgnService.class);
        init.initAvestProvider();
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    /**
     * Passes the service's message as the failure text, so a failed check shows why the signature
     * or certificate was rejected.
     */
    private static void assertValid(SignVerifyResult r) {
        assertTrue(r.getValidSignature(), r.getMessageResult());
        assertTrue(r.getValidCertificate(), r.getMessageResult());
    }

    @Test
    void signsAndVerifiesDetachedAndAttached() throws Exception {
        init.initPrivateKey(TestPki.IVANOV, "1111", null);
        byte[] detached = sgn.signDetached(DATA);
        SignVerifyResult r = sgn.verifySignDetached(DATA, detached);
        assertValid(r);
        assertEquals(TestPki.UNP, r.getUserCertificate().getCwunp());
        // The signing time from the signed attributes must be within a minute of now.
        assertTrue(new Date().getTime() - r.getSignGeneration().getTime() < 60_000);
        assertEquals(sgn.hashBelt(DATA), r.getHashBelt());
        // The same signature as Base64 text, with the flag telling the service to decode it first.
        assertValid(sgn.verifySignDetached(DATA, Base64.getEncoder().encode(detached), true));
        assertValid(sgn.verifySignDetached(DATA, sgn.sign(DATA, true), false, "UTF-8"));
        // A detached signature carries no content, so nothing can be extracted.
        assertNull(sgn.getDataFromSignAttached(detached));

        byte[] attached = sgn.signAttached(DATA);
        assertValid(sgn.verifySignAttached(attached));
        assertArrayEquals(DATA, sgn.getDataFromSignAttached(attached));
        // The attached CMS is split into Base64 of its content and Base64 of the CMS itself, which
        // equals the attached bytes in full.
        SignedData divided = sgn.divideSignedData(Base64.getEncoder().encodeToString(attached));
        assertEquals(Base64.getEncoder().encodeToString(DATA), divided.getData());
        assertArrayEquals(attached, Base64.getDecoder().decode(divided.getSign()));
        // The signer certificate is taken from the certificates embedded in the message.
        assertEquals(List.of(pki.ivanov), sgn.defineX509CertificateFromSigned(attached));
    }

    @Test
    void reportsChangedDataRevokedSignerAndNoCms() throws Exception {
        // PETROV's serial 3 is in the root CRL that install() placed under user.home.
        init.initPrivateKey(TestPki.PETROV, "2222", null);
        byte[] sign = sgn.signDetached(DATA);
        SignVerifyResult revoked = sgn.verifySignDetached(DATA, sign);
        assertTrue(revoked.getValidSignature());
        // The signature check passes while the certificate check fails on revocation.
        assertFalse(revoked.getValidCertificate());
        assertTrue(revoked.getMessageResult().contains("revoked"), revoked.getMessageResult());

        assertFalse(sgn.verifySignDetached("другой".getBytes(StandardCharsets.UTF_8), sign).getValidSignature());
        // Plain data in place of a signature is not CMS and yields message code -1.
        assertEquals(-1, sgn.verifySignDetached(DATA, DATA).getMessageCode());
    }

    @Test
    void signsAndVerifiesWithAttributeCertificate() throws Exception {
        init.initPrivateKey(TestPki.IVANOV, "1111", new X509AttributeCertificateImpl(pki.attrCert.getEncoded()));
        // The signature carries the attribute certificate given to initPrivateKey.
        byte[] sign = sgn.signWithAttrCert(DATA, true);
        SignVerifyResult r = sgn.verifySignAttr(DATA, sign, false);
        assertValid(r);
        assertTrue(r.getUserCertificate().isWithAttrCert());
        assertEquals(TestPki.FSZN, r.getAttributeCertificate().getAttrUnpf());
        // No message is set when the attribute certificate is valid.
        assertNull(r.getAttributeCertificate().getMessage());
        assertValid(sgn.verifySignAttr(DATA, Base64.getEncoder().encode(sign), true));

        // One day back, in milliseconds.
        Date yesterday = new Date(System.currentTimeMillis() - TestPki.DAY);
        // With notAfter set to yesterday, the attribute certificate covers three days ago to
        // yesterday, so it is expired now. Signing still succeeds, and only the verification
        // message reports the problem.
        init.initPrivateKey(TestPki.IVANOV, "1111", new X509AttributeCertificateImpl(pki.attrCert(pki.ivanov, yesterday).getEncoded()));
        r = sgn.verifySignAttr(DATA, sgn.signWithAttrCert(DATA, true), false);
        assertTrue(r.getAttributeCertificate().getMessage().contains("not valid"), r.getAttributeCertificate().getMessage());

        // ни номера ФСЗН в сертификате, ни атрибутного сертификата в сообщении: подпись отвергнута
        assertFalse(sgn.verifySignAttr(DATA, sgn.signDetached(DATA), false).getValidSignature());
    }

    @Test
    void verifiesSignatureWithoutSigningTime() throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // Uses the default signed attributes minus signingTime, so the signer info carries no
        // signing time.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(params -> new DefaultSignedAttributeTableGenerator().getAttributes(params)
                        .remove(CMSAttributes.signingTime))
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pki.ivanovKeys.getPrivate()), pki.ivanov));
        // The signer certificate is embedded so the verifier can find it in the message.
        generator.addCertificate(new JcaX509CertificateHolder(pki.ivanov));
        // false leaves the content out, giving a detached signature.
        byte[] sign = generator.generate(new CMSProcessableByteArray(DATA), false).getEncoded();
        SignVerifyResult r = sgn.verifySignDetached(DATA, sign);
        assertValid(r);
        // Without the attribute, the signing time is reported as null instead of failing
        // verification.
        assertNull(r.getSignGeneration());
        // verifySignAttr still accepts the certificate here, though this message has no attribute
        // certificate.
        assertTrue(sgn.verifySignAttr(DATA, sign, false).getValidCertificate());
    }
}
