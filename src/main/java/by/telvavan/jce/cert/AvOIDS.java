/*
 * Maps the OID strings the library reads from certificates to named constants, with UNKNOWN as the
 * catch-all for any other OID.
 */
package by.telvavan.jce.cert;

import java.util.Arrays;

/**
 * OID атрибутов и расширений сертификатов, которые разбирает библиотека.
 */
public enum AvOIDS {

    EMAIL("1.2.840.113549.1.9.1"),
    ORGANIZATION_NAME("2.5.4.10"),
    ORGANIZATIONAL_UNIT_NAME("2.5.4.11"),
    POSITION("2.5.4.12"),
    LOCALITY_NAME("2.5.4.7"),
    STATE_OR_PROVINCE_NAME("2.5.4.8"),
    STREET_ADDRESS("2.5.4.9"),
    NAME("2.5.4.41"),                                   // имя и отчество
    IDENTITY_DOCUMENT_DATA("1.2.112.1.2.1.1.1.1.1"),
    PAYER_ACCOUNT_NUMBER("1.2.112.1.2.1.1.1.1.2"),      // УНП
    FSZN_PAYER_REGISTRATION_NUMBER("1.2.112.1.2.1.1.1.1.3"),
    JOB_AND_POSITION("1.2.112.1.2.1.1.5.1"),
    DIVISION("1.2.112.1.2.1.1.5.2"),
    MNS_PAYER_ACCOUNT_NUMBER("1.3.6.1.4.1.12656.106.101"),
    RD_IDENTITY_DOCUMENT_DATA("1.3.6.1.4.1.12656.5.3"),
    UNKNOWN(null);                                      // OID, который библиотека не разбирает

    private final String key;

    AvOIDS(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static AvOIDS getAvOIDSByOID(String oid) {
        return Arrays.stream(values()).filter(v -> oid.equals(v.key)).findFirst().orElse(UNKNOWN);
    }
}
