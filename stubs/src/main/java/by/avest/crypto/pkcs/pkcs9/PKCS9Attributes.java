/* Stand-in for Avest's PKCS#9 attributes of a signer, on BouncyCastle's AttributeTable. */
package by.avest.crypto.pkcs.pkcs9;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;

public class PKCS9Attributes {

    private final AttributeTable table;

    public PKCS9Attributes(AttributeTable table) {
        this.table = table;
    }

    /** The attribute of that type, or null. */
    public PKCS9Attribute getAttribute(ASN1ObjectIdentifier oid) {
        Attribute attribute = table == null ? null : table.get(oid);
        return attribute == null ? null : new PKCS9Attribute(attribute);
    }
}
