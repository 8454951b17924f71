/* Stand-in for Avest's PKCS#9 attribute, on BouncyCastle. */
package by.avest.crypto.pkcs.pkcs9;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;

import sun.security.util.DerValue;

public class PKCS9Attribute {

    public static final ASN1ObjectIdentifier SIGNING_TIME_OID = CMSAttributes.signingTime;

    private final Attribute attribute;

    PKCS9Attribute(Attribute attribute) {
        this.attribute = attribute;
    }

    /** The first value, DER encoded (for the signing time, its UTCTime). */
    public DerValue getValue() throws IOException {
        return new DerValue(attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded());
    }
}
