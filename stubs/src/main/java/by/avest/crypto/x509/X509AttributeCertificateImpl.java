/* Stand-in for Avest's attribute certificate, on BouncyCastle's X509AttributeCertificateHolder. */
package by.avest.crypto.x509;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.cert.X509AttributeCertificateHolder;

import sun.security.x509.SerialNumber;

public class X509AttributeCertificateImpl implements X509AttributeCertificate {

    private final X509AttributeCertificateHolder holder;

    public X509AttributeCertificateImpl(byte[] der) throws IOException {
        this.holder = new X509AttributeCertificateHolder(der);
    }

    @Override
    public SerialNumber getSerialNumber() {
        return new SerialNumber(holder.getSerialNumber());
    }

    @Override
    public Date getNotBefore() {
        return holder.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return holder.getNotAfter();
    }

    @Override
    public Holder getHolder() {
        return () -> () -> new SerialNumber(holder.getHolder().getSerialNumber());
    }

    @Override
    public Attribute[] getAllAttributes() {
        return Arrays.stream(holder.getAttributes()).map(a -> new Attribute(a.getAttrType())).toArray(Attribute[]::new);
    }

    @Override
    public String getFirstAttributeValueAsString(String oid) {
        org.bouncycastle.asn1.x509.Attribute[] attributes = holder.getAttributes(new ASN1ObjectIdentifier(oid));
        if (attributes.length == 0) {
            return null;
        }
        ASN1Encodable value = attributes[0].getAttributeValues()[0];
        return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
    }

    @Override
    public byte[] getEncoded() {
        try {
            return holder.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);   // разобранный сертификат всегда кодируется
        }
    }
}
