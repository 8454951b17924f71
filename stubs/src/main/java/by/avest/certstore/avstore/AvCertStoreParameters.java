/* Stand-in for Avest's certificate store provider: the path of an AvestStore.xml. */
package by.avest.certstore.avstore;

import java.security.cert.CertStoreParameters;

public class AvCertStoreParameters implements CertStoreParameters {

    private final String path;

    public AvCertStoreParameters(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public Object clone() {
        return new AvCertStoreParameters(path);
    }
}
