/* Stand-in for Avest's store of attribute certificates, written from this library's calls. */
package by.avest.certstore;

import by.avest.certstore.avstore.AvCertStoreParameters;
import by.avest.crypto.x509.X509AttributeCertificate;
import by.avest.crypto.x509.X509AttributeCertificateImpl;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class AttrCertStore {

    private final List<X509AttributeCertificate> certificates = new ArrayList<>();

    private AttrCertStore() {
    }

    /**
     * "Collection": the attribute certificates among CollectionCertStoreParameters;
     * "AvStoreXml": those of an AvestStore.xml, {@code <AvestStore><AttributeCertificate>base64</AttributeCertificate>}.
     */
    public static AttrCertStore getInstance(String type, CertStoreParameters params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        AttrCertStore store = new AttrCertStore();
        if ("Collection".equals(type)) {
            for (Object o : ((CollectionCertStoreParameters) params).getCollection()) {
                if (o instanceof X509AttributeCertificate) {
                    store.certificates.add((X509AttributeCertificate) o);
                }
            }
        } else if ("AvStoreXml".equals(type)) {
            try {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new File(((AvCertStoreParameters) params).getPath()))
                        .getElementsByTagName("AttributeCertificate");
                for (int i = 0; i < nodes.getLength(); i++) {
                    store.certificates.add(new X509AttributeCertificateImpl(
                            Base64.getMimeDecoder().decode(nodes.item(i).getTextContent().trim())));
                }
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException("Error read " + params, e);
            }
        } else {
            throw new NoSuchAlgorithmException(type + " AttrCertStore not available");
        }
        return store;
    }

    public Collection<X509AttributeCertificate> getAttributeCertificates(X509AttrCertSelector selector) {
        return certificates.stream().filter(selector::match).collect(Collectors.toList());
    }
}
