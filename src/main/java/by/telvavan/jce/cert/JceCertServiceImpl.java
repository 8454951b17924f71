/*
 * Turns X.509 client certificates, given as PEM text or bytes, and optional Base64 attribute
 * certificates into UserCertificate and AttributeCertificate records. parseCertificate rebuilds
 * the X509Certificate from header text and fills a UserCertificate through
 * define(X509Certificate), which reads subject attributes and extensions. When an attribute
 * certificate is supplied, it is parsed and merged through mixerCertificates. Field lookups go
 * through two helpers, a subject attribute search and an extension reader; both return "" rather
 * than throwing when a value is absent or unreadable. The fallback chains therefore test results
 * with StringUtils.hasText. The service keeps no state beyond its logger and constants.
 */
package by.telvavan.jce.cert;

import by.avest.crypto.util.ExtensionValueParser;
import by.avest.crypto.x509.Attribute;
import by.avest.crypto.x509.X509AttributeCertificate;
import by.avest.crypto.x509.X509AttributeCertificateImpl;
import by.avest.util.Base64;
import by.avest.util.Utilities;
import by.telvavan.jce.domain.AttributeCertificate;
import by.telvavan.jce.domain.UserCertificate;
import by.telvavan.jce.utl.JceUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

@Service
public class JceCertServiceImpl implements JceCertService {

    private static final Logger log = LoggerFactory.getLogger(JceCertServiceImpl.class);
    private static final String CERT_BEGIN = "-----BEGIN CERTIFICATE-----";
    /**
     * Replaces CERT_BEGIN in parseCertificate so that a line break follows the BEGIN marker and
     * the Base64 body starts on its own line.
     */
    private static final String CERT_BEGIN_REPLACEMENT = "-----BEGIN CERTIFICATE-----\r\n";

    @Override
    public UserCertificate define(String certificate) throws CertificateException, NullPointerException, IOException {
        // Same as parseCertificate without an attribute certificate, so mixerCertificates is never
        // reached and withAttrCert is left as the new UserCertificate holds it.
        return parseCertificate(certificate, null);
    }

    @Override
    public UserCertificate parseCertificate(String tlsCertBase64, String attrCertBase64) throws CertificateException,
            NullPointerException, IOException {
        log.debug("SSL_CLIENT_CERT from header: {}", tlsCertBase64);
        // A null tlsCertBase64 fails here with the NullPointerException the signature declares,
        // before any parsing.
        X509Certificate x509Cert = getX509Certificate(tlsCertBase64.replace(CERT_BEGIN, CERT_BEGIN_REPLACEMENT));
        UserCertificate userCertificate = define(x509Cert);
        // Blank or null attrCertBase64 skips the merge entirely; otherwise a decoding or parsing
        // failure in the attribute certificate propagates and no UserCertificate is returned.
        if (StringUtils.hasText(attrCertBase64)) {
            userCertificate = mixerCertificates(userCertificate, parseAttributeCertificate(attrCertBase64));
        }
        log.info("{}", userCertificate);
        return userCertificate;
    }

    @Override
    public UserCertificate define(X509Certificate cert) throws IOException {
        UserCertificate userCert = new UserCertificate();
        userCert.setDfrom(cert.getNotBefore());
        userCert.setDto(cert.getNotAfter());
        userCert.setVid(getSubjectKeyId(cert));
        userCert.setCln(definePersonalNumber(cert));
        // Each setter below draws on helpers that yield "" for missing data, so absent fields come
        // out as empty strings, not null; vid is the exception and is null on failure.
        userCert.setCwunp(defineUNP(cert));
        userCert.setVwname(organizationName(cert));
        userCert.setVfio(fio(cert));
        userCert.setVemail(findMostSpecificAttribute(cert, AvOIDS.EMAIL.getKey()));
        userCert.setVwpos(defineVwpos(cert));
        userCert.setVwsub(defineVwsub(cert));
        userCert.setVadr(defineAddress(cert));
        userCert.setThumbprint(JceUtil.SHA1ofX509cert(cert));
        userCert.setIssuerDN(cert.getIssuerDN().getName());
        // Hex without leading zeros, for example serial 255 becomes "ff"; the same toString(16)
        // format is used for ownerSerialHex in attribute certificates, so the two can be compared
        // as strings.
        userCert.setSerialNumber(cert.getSerialNumber().toString(16));
        try {
            X500Name x500name = new JcaX509CertificateHolder(cert).getIssuer();
            // getRDNs returns an empty array when the issuer has no CN, so [0] throws and the
            // catch below handles it. If CN exists but O does not, issuerCN is already set while
            // issuerName stays unset.
            RDN rdn = x500name.getRDNs(BCStyle.CN)[0];
            userCert.setIssuerCN(IETFUtils.valueToString(rdn.getFirst().getValue()));
            rdn = x500name.getRDNs(BCStyle.O)[0];
            userCert.setIssuerName(IETFUtils.valueToString(rdn.getFirst().getValue()));
        } catch (Exception e) {
            log.warn("Error define IssuerCN or IssuerName!", e);
        }

        log.debug("{}", userCert.toString());
        return userCert;
    }

    @Override
    public X509Certificate getX509Certificate(byte[] cert) throws CertificateException, IOException {
        // The X.509 factory accepts both DER bytes and PEM text from the stream.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try (ByteArrayInputStream is = new ByteArrayInputStream(cert)) {
            return (X509Certificate) cf.generateCertificate(is);
        }
    }

    @Override
    public List<UserCertificate> define(List<X509Certificate> certs) {
        List<UserCertificate> userCertList = new ArrayList<>();
        // A certificate whose define call throws IOException is logged and left out, so the result
        // can be shorter than the input; the others keep their input order.
        certs.forEach(cert -> {
                    try {
                        UserCertificate userCert = define(cert);
                        log.debug("{}", userCert);
                        userCertList.add(userCert);
                    } catch (IOException e) {
                        log.error("Error define cert!", e);
                    }
                }
        );
        return userCertList;
    }

    @Override
    public AttributeCertificate parseAttributeCertificate(X509AttributeCertificate attributeCertificate) throws CertificateException, IOException {
        return parseAttributeCertificateImpl(attributeCertificate);
    }

    @Override
    public AttributeCertificate parseAttributeCertificate(String attrCertBase64) throws CertificateException, IOException {
        // The attribute certificate is Base64 DER with no PEM markers, unlike the TLS certificate
        // handled above.
        X509AttributeCertificate x509AttrCert = new X509AttributeCertificateImpl(Base64.decode(attrCertBase64));
        return parseAttributeCertificateImpl(x509AttrCert);
    }


    private String defineAddress(X509Certificate cert) {
        // Joins locality and street with a comma and drops blank parts, for example "City" and ""
        // gives "City", and both empty gives "".
        String val = Arrays.asList(
                findMostSpecificAttribute(cert, AvOIDS.LOCALITY_NAME.getKey()),
                findMostSpecificAttribute(cert, AvOIDS.STREET_ADDRESS.getKey())
        ).stream()
                .filter(StringUtils::hasText).collect(Collectors.joining(","));
        return val.trim();
    }

    private String fio(X509Certificate cert) throws IOException {
        // Surname, the NAME attribute and the given name are joined with single spaces. A missing
        // part is "", and trim removes only the outer spaces, so an empty middle part leaves two
        // spaces inside. ObjectIdentifier.of throws IOException for a malformed OID string, and
        // that exception propagates to define.
        String val = findMostSpecificAttribute(cert, sun.security.x509.X500Name.SURNAME_OID)
                + " "
                + findMostSpecificAttribute(cert, ObjectIdentifier.of(AvOIDS.NAME.getKey()))
                + " "
                + findMostSpecificAttribute(cert, sun.security.x509.X500Name.GIVENNAME_OID);

        return val.trim();
    }

    private String organizationName(X509Certificate cert){
        return findMostSpecificAttribute(cert, sun.security.x509.X500Name.orgName_oid);
    }

    private String defineUNP(X509Certificate cert){
        // The first extension wins when it has text; otherwise the second is returned as is, ""
        // when it is also absent.
        String unp = getExtensionValue(cert, AvOIDS.PAYER_ACCOUNT_NUMBER.getKey());
        return (StringUtils.hasText(unp) ? unp :
                getExtensionValue(cert, AvOIDS.MNS_PAYER_ACCOUNT_NUMBER.getKey()));
    }

    private String defineVwpos(X509Certificate cert) throws IOException {
        // 1. Берем должность из расширения, если не заполнено, то из атрибута субъекта
        String wpos = getExtensionValue(cert, AvOIDS.JOB_AND_POSITION.getKey());
        return StringUtils.hasText(wpos) ? wpos :
                findMostSpecificAttribute(cert, ObjectIdentifier.of(AvOIDS.POSITION.getKey()));
    }

    /**
     * @param cert X509Certificate cert
     */
    private String defineVwsub(X509Certificate cert) throws IOException {
        // 1. Берем подразделение из расширения, если не заполнено, то из атрибута субъекта
        String vwsub = getExtensionValue(cert, AvOIDS.DIVISION.getKey());
        return StringUtils.hasText(vwsub) ? vwsub :
                findMostSpecificAttribute(cert, ObjectIdentifier.of(AvOIDS.ORGANIZATIONAL_UNIT_NAME.getKey()));
    }

    /**
     * Поиск идентификационного номера
     * 1. Идентификационный номер в расширении
     * 2. Серийный номер документа плательщика для РУП «РД» в расширении
     * 3. Данные документа, удостоверяющего личность, плательщика (серийный номер) Serial number
     * @return personalNumber
     */
    private String definePersonalNumber(X509Certificate cert) {
        // Checks the three sources in priority order and returns the first with text. The last
        // source is returned unchecked, so the result is "" when none is present.
        String pn = getExtensionValue(cert, AvOIDS.IDENTITY_DOCUMENT_DATA.getKey());
        if (StringUtils.hasText(pn))
            return pn;
        pn = getExtensionValue(cert, AvOIDS.RD_IDENTITY_DOCUMENT_DATA.getKey());
        if (StringUtils.hasText(pn))
            return pn;
        pn = findMostSpecificAttribute(cert, sun.security.x509.X500Name.SERIALNUMBER_OID);
        return pn;
    }

    /**
     * Поиск свойств сертификата и поиск по OId
     * @param x509Certificate
     * @param OId
     */
    private String findMostSpecificAttribute(X509Certificate x509Certificate, String OId){
        try {
            // A malformed OID string makes ObjectIdentifier.of throw; that exception is logged and
            // turned into "", the same result as an absent attribute.
            return findMostSpecificAttribute(x509Certificate, ObjectIdentifier.of(OId));
        } catch (IOException e) {
            log.error("Error! ObjectIdentifier="+OId+" not found in x509Certificate!", e);
            return "";
        }
    }

    private String findMostSpecificAttribute(X509Certificate x509Certificate, ObjectIdentifier OId){
        String valueStr = "";
        try {
            // The cast expects the JDK's internal X500Name behind getSubjectDN; only IOException
            // is caught in this block.
            sun.security.x509.X500Name subject = (sun.security.x509.X500Name) x509Certificate.getSubjectDN();
            // Returns null when the subject lacks the OID, which leaves valueStr as "".
            DerValue derValue = subject.findMostSpecificAttribute(OId);
            if (Objects.nonNull(derValue)){
                valueStr = derValue.getAsString();
            }
        } catch (IOException e) {
            log.error("Error! ObjectIdentifier="+OId+" not found in x509Certificate!", e);
        }
        return valueStr;
    }

    /**
     * Получить значение расширения по OID из сертификата
     * @param cert X509Certificate cert
     * @param OID Object Identifier
     * @return certExtensionValue
     */
    private String getExtensionValue(X509Certificate cert, String OID) {
        String valueStr = "";
        try {
            // getExtensionValue returns the extension wrapped in a DER OCTET STRING. The outer
            // layer is unwrapped first, and the inner DER value is then read as a string, so a
            // value that is not a string type lands in the catch and gives "".
            byte[] extValue = cert.getExtensionValue(OID);
            if (Objects.nonNull(extValue)) {
                byte[] octetString = new DerInputStream(extValue).getOctetString();
                valueStr = new DerValue(octetString).getAsString();
            }
        } catch (IOException e) {
            log.error("Error extensionValue!", e);
        }
        return valueStr;
    }


    private String getSubjectKeyId(X509Certificate cert) {
        try {
            // The subject key identifier is rendered as hex; any failure, including a missing
            // extension, is logged and yields null rather than "".
            return Utilities.array2hex(ExtensionValueParser.parseSubjectKeyIdentifierExtension(cert));
        } catch (Exception e) {
            log.error("getSubjectKeyId " + e.getMessage());
            return null;
        }
    }

    private X509Certificate getX509Certificate(@NonNull String certPem) throws IOException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try (ByteArrayInputStream is = new ByteArrayInputStream(certPem.getBytes(StandardCharsets.UTF_8))) {
            return (X509Certificate) cf.generateCertificate(is);
        }
    }

    /**
     * Добавление данных из присоединенных сертификатов и заполнение attrCert поле
     * из нескольких сертификатов
     *
     * @param userCert UserCertificate
     * @param attCert  AttributeCertificate
     * @return UserCertificate
     */
    private UserCertificate mixerCertificates(UserCertificate userCert, AttributeCertificate attCert) {
        log.trace("---- begin  mixerCertificates ----");
        // A null userCert is replaced by an empty one, so the merge always returns a non-null
        // record.
        if (Objects.isNull(userCert))
            userCert = new UserCertificate();

        if (Objects.isNull(attCert)) {
            userCert.setWithAttrCert(false);
            log.trace("---- end mixerCertificates ----");
            return userCert;
        }
        log.trace("ATTRIBUTE! userCert.getCwunp=" + userCert.getCwunp() + "; attCert.getAttrUnp=" + attCert.getAttrUnp());
        // The UNP from the TLS certificate takes priority; the attribute certificate's UNP fills
        // it only when it is blank.
        if (!StringUtils.hasText(userCert.getCwunp())) {
            userCert.setCwunp(attCert.getAttrUnp());
        }
        // Organization name, position and division are overwritten unconditionally with the
        // attribute certificate's values, even when the TLS certificate already had them.
        userCert.setVwname(attCert.getAttrName());
        userCert.setVwpos(attCert.getAttrPosition());
        userCert.setVwsub(attCert.getAttrPosName());
        userCert.setWithAttrCert(true);

        log.debug("{}", userCert);
        log.trace("---- end mixerCertificates ----");
        return userCert;
    }

    private AttributeCertificate parseAttributeCertificateImpl(X509AttributeCertificate x509AttrCert) throws CertificateException, IOException {
        BigInteger serialNumber = x509AttrCert.getSerialNumber().getNumber();
        AttributeCertificate attCert = new AttributeCertificate();

        attCert.setAttrSerialNumber(serialNumber);
        attCert.setAttrSerialNumberHex(serialNumber.toString(16));
        attCert.setNotAfter(x509AttrCert.getNotAfter());
        attCert.setNotBefore(x509AttrCert.getNotBefore());
        // The holder's base certificate serial, in hex, ties this attribute certificate to the TLS
        // certificate it was issued for.
        attCert.setOwnerSerialHex(x509AttrCert.getHolder().getBaseCertificateId().getSerial().getNumber().toString(16));
        for (Attribute attribute : x509AttrCert.getAllAttributes()) {
            String oid = attribute.getType().toString();
            log.trace("OID: {} = {}", oid, x509AttrCert.getFirstAttributeValueAsString(oid));
            switch (AvOIDS.getAvOIDSByOID(oid)) {
                // Both payer account OIDs write the same attrUnp field, so when both are present
                // the one iterated last wins.
                case PAYER_ACCOUNT_NUMBER:
                    attCert.setAttrUnp(x509AttrCert.getFirstAttributeValueAsString(oid));
                    break;
                case MNS_PAYER_ACCOUNT_NUMBER:
                    attCert.setAttrUnp(x509AttrCert.getFirstAttributeValueAsString(oid));
                    break;
                case FSZN_PAYER_REGISTRATION_NUMBER:
                    attCert.setAttrUnpf(x509AttrCert.getFirstAttributeValueAsString(oid));
                    break;
                case STREET_ADDRESS:
                    attCert.setAttrAddress(x509AttrCert.getFirstAttributeValueAsString(oid));
                    break;
                case ORGANIZATION_NAME:
                    attCert.setAttrName(x509AttrCert.getFirstAttributeValueAsString(oid));
                    break;
                case ORGANIZATIONAL_UNIT_NAME:
                    attCert.setAttrPosName(x509AttrCert.getFirstAttributeValueAsString(oid));
                    break;
                case POSITION:
                    attCert.setAttrPosition(x509AttrCert.getFirstAttributeValueAsString(oid));
                    break;
                case LOCALITY_NAME:
                    attCert.setAttrCity(x509AttrCert.getFirstAttributeValueAsString(oid));
                    break;
                case STATE_OR_PROVINCE_NAME:
                    attCert.setAttrOblast(x509AttrCert.getFirstAttributeValueAsString(oid));
                    break;
                // Attributes with other OIDs are ignored, though each one is still logged at trace
                // level above.
                default:
                    //не используется
            }

        }
        log.debug("{}", attCert);
        return attCert;
    }
}
