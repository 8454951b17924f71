/*
 * Checks that JceCertServiceImpl maps fields of a test certificate onto UserCertificate, whether
 * the certificate is given as PEM text or as an X509Certificate. It also checks how the fields of
 * an attribute certificate are merged in. Expected values come from the subject and the string
 * extensions that TestPki puts into the certificates, so any change there must be mirrored here.
 */
package by.telvavan.jce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.jce.cert.JceCertServiceImpl;
import by.telvavan.jce.domain.UserCertificate;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;

import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.junit.jupiter.api.Test;

class JceCertServiceTest {

    /**
     * PEM armour around the MIME Base64 of the DER encoding; the MIME encoder breaks lines at 76
     * characters.
     */
    private static String pem(X509Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    @Test
    void definesBelarusianCertificateFromPem() throws Exception {
        TestPki pki = new TestPki();
        UserCertificate u = new JceCertServiceImpl().define(pem(pki.ivanov));
        assertEquals(TestPki.UNP, u.getCwunp());
        assertEquals("Иванов Иван Иванович", u.getVfio());
        assertEquals("ООО Тест", u.getVwname());
        // The position extension wins over the subject title, which for this certificate is a
        // shorter text.
        assertEquals("Главный бухгалтер", u.getVwpos());
        assertEquals("Бухгалтерия", u.getVwsub());
        // The address is the locality and the street joined by a comma.
        assertEquals("Минск,ул. Ленина 1", u.getVadr());
        assertEquals("Test Root CA", u.getIssuerCN());
        assertEquals("Test CA Org", u.getIssuerName());
        // The thumbprint is the lowercase hex SHA-1 of the whole DER certificate.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(pki.ivanov.getEncoded())), u.getThumbprint());
        assertEquals("2", u.getSerialNumber());
        // Vid is the hex of the subject key identifier extension.
        assertEquals(HexFormat.of().formatHex(SubjectKeyIdentifier.fromExtensions(
                new JcaX509CertificateHolder(pki.ivanov).getExtensions()).getKeyIdentifier()), u.getVid());

        // без расширений должность и подразделение берутся из субъекта и из расширения подразделения
        UserCertificate petrov = new JceCertServiceImpl().define(pki.petrov);
        assertEquals("Кладовщик", petrov.getVwpos());
        assertEquals("Отдел снабжения", petrov.getVwsub());
        // No UNP extension yields an empty string, not null.
        assertEquals("", petrov.getCwunp());
    }

    @Test
    void mixesAttributeCertificateIntoUserCertificate() throws Exception {
        TestPki pki = new TestPki();
        // The attribute certificate goes in as bare Base64, without PEM armour.
        String attrCert = Base64.getMimeEncoder().encodeToString(pki.attrCert.getEncoded());
        JceCertServiceImpl service = new JceCertServiceImpl();
        UserCertificate ivanov = service.parseCertificate(pem(pki.ivanov), attrCert);
        assertTrue(ivanov.isWithAttrCert());
        assertEquals(TestPki.UNP, ivanov.getCwunp());       // УНП сертификата важнее УНП атрибутного
        // Organisation and position are taken from the attribute certificate over the subject and
        // extension values.
        assertEquals("ООО Атрибут", ivanov.getVwname());
        assertEquals("Директор", ivanov.getVwpos());
        // When the certificate has no UNP, the UNP from the attribute certificate is used.
        assertEquals("190000002", service.parseCertificate(pem(pki.petrov), attrCert).getCwunp());
    }
}
