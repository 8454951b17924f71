/* Stand-in for Avest's certificate store provider: CertStore "AvCA" over ~/.avpki/CA, written from this library's calls. */
package by.avest.certstore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public class AvCertStoreProvider extends Provider {

    public AvCertStoreProvider() {
        super("AvCertStore", "1.0", "Stand-in for Avest certificate store provider");
        putService(new Service(this, "CertStore", "AvCA", AvCAStore.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                try {
                    return new AvCAStore((CertStoreParameters) param);
                } catch (InvalidAlgorithmParameterException e) {
                    throw new NoSuchAlgorithmException(e);
                }
            }
        });
    }

    /** CA certificates from ~/.avpki/CA/*.cer and CRLs from ~/.avpki/CA/crls/*.crl, read on each request. */
    static class AvCAStore extends CertStoreSpi {

        AvCAStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
            super(params);
        }

        @Override
        public Collection<Certificate> engineGetCertificates(CertSelector selector) throws CertStoreException {
            List<Certificate> certs = new ArrayList<>();
            read("CA", "*.cer", (cf, in) -> certs.addAll(cf.generateCertificates(in)));
            certs.removeIf(Predicate.not(c -> selector == null || selector.match(c)));
            return certs;
        }

        @Override
        public Collection<CRL> engineGetCRLs(CRLSelector selector) throws CertStoreException {
            List<CRL> crls = new ArrayList<>();
            read("CA/crls", "*.crl", (cf, in) -> crls.addAll(cf.generateCRLs(in)));
            crls.removeIf(Predicate.not(c -> selector == null || selector.match(c)));
            return crls;
        }

        private interface Reader {
            void read(CertificateFactory cf, InputStream in) throws GeneralSecurityException;
        }

        private static void read(String folder, String glob, Reader reader) throws CertStoreException {
            Path dir = Paths.get(System.getProperty("user.home"), ".avpki", folder);
            if (!Files.isDirectory(dir)) {
                return;
            }
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, glob)) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                for (Path file : files) {
                    try (InputStream in = Files.newInputStream(file)) {
                        reader.read(cf, in);
                    }
                }
            } catch (IOException | GeneralSecurityException e) {
                throw new CertStoreException(e);
            }
        }
    }
}
