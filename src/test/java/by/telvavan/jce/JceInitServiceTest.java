/*
 * Covers the lifecycle of JceInitService against the installed test PKI: starting the provider,
 * listing containers and their certificates, pairing attribute certificates with containers,
 * opening a container, and closing the provider. A second test shows that startup reports failure
 * when root.jks is absent. Each test builds its own context after install(), because install()
 * points user.home at a new folder that the provider reads from.
 */
package by.telvavan.jce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.avest.crypto.x509.X509AttributeCertificateImpl;
import by.telvavan.jce.config.AppConfig;
import by.telvavan.jce.domain.AllMixCertificate;
import by.telvavan.jce.domain.AttributeCertificate;
import by.telvavan.jce.init.JceInitService;
import by.telvavan.jce.utl.JceUtil;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class JceInitServiceTest {

    @Test
    void startsProviderAndOpensContainers() throws Exception {
        TestPki pki = new TestPki().install();
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class)) {
            JceInitService init = ctx.getBean(JceInitService.class);
            // Status is reported as a message string; a second call returns a different message
            // instead of starting again.
            assertEquals("Init AvestProvider complete.", init.initAvestProvider());
            assertTrue(init.isInitAvJceProv());
            byte[] data = "data".getBytes();
            // The test expects the "Belt" digest to equal the SHA-256 hex of the same bytes under
            // this setup.
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)), JceUtil.getHash(data, "Belt"));
            assertEquals("AvestProvider is done earlier!", init.initAvestProvider());

            // Both key entries written to personal.jks appear as container names; the sets ignore
            // order.
            assertEquals(Set.of(TestPki.IVANOV, TestPki.PETROV), Set.copyOf(Collections.list(init.getAliasContainerNames())));
            assertEquals(Set.of(pki.ivanov, pki.petrov), Set.copyOf(init.getListX509Certificate()));
            assertEquals(pki.petrov, init.getX509Certificate(TestPki.PETROV));

            // Each mix pairs a container's certificate with its parsed UserCertificate and its
            // attribute certificates. Only IVANOV has a UNP and gets the attribute certificate
            // from AvestStore.xml, whose holder is IVANOV.
            for (AllMixCertificate mix : init.getListAllMixCertificates()) {
                assertEquals(mix.getX509Certificate(), init.getX509Certificate(mix.getContainerName()));
                assertEquals(mix.getContainerName().equals(TestPki.IVANOV) ? TestPki.UNP : "", mix.getUserCertificate().getCwunp());
                if (mix.getContainerName().equals(TestPki.PETROV)) {
                    assertTrue(mix.getListMixAttributeCertificate().isEmpty());
                    continue;
                }
                AttributeCertificate ac = mix.getListMixAttributeCertificate().get(0).getAttributeCertificate();
                // The owner serial hex is IVANOV's serial 2 in hex, which reads the same as
                // decimal.
                assertEquals(List.of("190000002", TestPki.FSZN, "ООО Атрибут", "Директор", "2"),
                        List.of(ac.getAttrUnp(), ac.getAttrUnpf(), ac.getAttrName(), ac.getAttrPosition(), ac.getOwnerSerialHex()));
            }

            X509AttributeCertificateImpl attrCert = new X509AttributeCertificateImpl(pki.attrCert.getEncoded());
            // Opening a container selects the key, certificate, alias and attribute certificate
            // that the getters below return; the attribute certificate is kept as the same object.
            assertTrue(init.initPrivateKey(TestPki.IVANOV, "1111", attrCert));
            assertEquals(pki.ivanovKeys.getPrivate(), init.getPrivateKey());
            assertEquals(pki.ivanov, init.getX509Certificate());
            assertEquals(TestPki.IVANOV, init.getAliasContainerName());
            assertSame(attrCert, init.getX509AttributeCertificate());
            // PETROV's key is stored under 2222, so the wrong password fails recovery.
            assertThrows(UnrecoverableKeyException.class, () -> init.initPrivateKey(TestPki.PETROV, "1111", null));

            init.closeAvestProvider();
            assertFalse(init.isInitAvJceProv());
            // After closing, the Belt digest is no longer available and getHash returns null, as
            // it does for an unknown algorithm.
            assertNull(JceUtil.getHash(data, "Belt"));
        }
    }

    @Test
    void initFailsWithoutRootStore() throws Exception {
        TestPki pki = new TestPki().install();
        // With root.jks gone, startup must return some other message and leave the provider marked
        // as not initialised.
        Files.delete(pki.home.resolve(".avpki/root.jks"));
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class)) {
            JceInitService init = ctx.getBean(JceInitService.class);
            assertNotEquals("Init AvestProvider complete.", init.initAvestProvider());
            assertFalse(init.isInitAvJceProv());
        }
    }
}
