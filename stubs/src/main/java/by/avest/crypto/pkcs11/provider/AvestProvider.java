/* Stand-in for Avest's JCE provider (AvUniversal): written from this library's calls, hands on to the JDK and BouncyCastle. */
package by.avest.crypto.pkcs11.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * MessageDigest "Belt" (SHA-256 here), KeyStore "AvRoot" (~/.avpki/root.jks) and "AvPersonal" (~/.avpki/personal.jks:
 * a key entry per container, its key password being the container password).
 */
public class AvestProvider extends Provider {

    public AvestProvider() {
        super("AvUniversal", "1.0", "Stand-in for Avest AvUniversal provider");
        put("MessageDigest.Belt", "org.bouncycastle.jcajce.provider.digest.SHA256$Digest");
        putKeyStore("AvRoot", "root.jks");
        putKeyStore("AvPersonal", "personal.jks");
    }

    private void putKeyStore(String type, String file) {
        putService(new Service(this, "KeyStore", type, JksFileKeyStore.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new JksFileKeyStore(file);
            }
        });
    }

    /** Закрывает провайдер: убирает его из списка провайдеров JCA. */
    public void close() {
        Security.removeProvider(getName());
    }

    /** JKS file under ~/.avpki, read without a store password; a missing file is an empty store. */
    static class JksFileKeyStore extends KeyStoreSpi {

        private final String file;
        private KeyStoreSpi jks;

        JksFileKeyStore(String file) {
            this.file = file;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            Path path = Paths.get(System.getProperty("user.home"), ".avpki", file);
            jks = (KeyStoreSpi) Security.getProvider("SUN").getService("KeyStore", "JKS").newInstance(null);
            try (InputStream in = Files.exists(path) ? Files.newInputStream(path) : null) {
                jks.engineLoad(in, null);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            return jks.engineGetKey(alias, password);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return jks.engineGetCertificateChain(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return jks.engineGetCertificate(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return jks.engineGetCreationDate(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            jks.engineSetKeyEntry(alias, key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            jks.engineSetKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            jks.engineSetCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            jks.engineDeleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return jks.engineAliases();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return jks.engineContainsAlias(alias);
        }

        @Override
        public int engineSize() {
            return jks.engineSize();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return jks.engineIsKeyEntry(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return jks.engineIsCertificateEntry(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return jks.engineGetCertificateAlias(cert);
        }

        @Override
        public void engineStore(OutputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            jks.engineStore(stream, password);
        }
    }
}
