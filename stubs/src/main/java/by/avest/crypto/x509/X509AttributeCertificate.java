/* Stand-in for Avest's attribute certificate type, written from this library's calls. */
package by.avest.crypto.x509;

import java.util.Date;

import sun.security.x509.SerialNumber;

public interface X509AttributeCertificate {

    SerialNumber getSerialNumber();

    Date getNotBefore();

    Date getNotAfter();

    Holder getHolder();

    Attribute[] getAllAttributes();

    /** The first value of the attribute as a string, null where the attribute is absent. */
    String getFirstAttributeValueAsString(String oid);

    byte[] getEncoded();

    interface Holder {
        IssuerSerial getBaseCertificateId();
    }

    interface IssuerSerial {
        SerialNumber getSerial();
    }
}
