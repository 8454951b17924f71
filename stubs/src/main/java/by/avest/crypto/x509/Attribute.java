/* Stand-in for Avest's attribute of an attribute certificate. */
package by.avest.crypto.x509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class Attribute {

    private final ASN1ObjectIdentifier type;

    public Attribute(ASN1ObjectIdentifier type) {
        this.type = type;
    }

    /** toString() gives the dotted OID. */
    public ASN1ObjectIdentifier getType() {
        return type;
    }
}
