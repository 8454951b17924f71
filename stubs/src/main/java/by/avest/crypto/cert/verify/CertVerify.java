/* Stand-in for Avest's certificate verification, on the JDK's PKIX and BouncyCastle. */
package by.avest.crypto.cert.verify;

import by.avest.crypto.x509.X509AttributeCertificate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class CertVerify {

    private final PKIXBuilderParameters params;
    private final boolean revocationEnabled;

    public CertVerify(PKIXBuilderParameters params, boolean revocationEnabled) {
        this.params = params;
        this.revocationEnabled = revocationEnabled;
    }

    /**
     * Builds the certificate's path at the date over the trust anchors and stores, then validates it,
     * with the CRLs of the stores when revocation is on. An invalid certificate is a result.
     */
    public CertVerifyResult verify(X509Certificate cert, Date date) {
        CertPath path;
        PKIXBuilderParameters p = (PKIXBuilderParameters) params.clone();
        try {
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            p.setTargetCertConstraints(target);
            p.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(List.of(cert))));
            p.setDate(date);
            p.setRevocationEnabled(false);
            path = CertPathBuilder.getInstance("PKIX").build(p).getCertPath();
        } catch (GeneralSecurityException e) {
            return new CertVerifyResult(CertVerifyResult.NO_PATH, e.getMessage(), List.of(e));
        }
        try {
            // путь строим без отзыва, а проверяем с ним: так причина (например, отзыв) видна в ошибке
            p.setRevocationEnabled(revocationEnabled);
            CertPathValidator.getInstance("PKIX").validate(path, p);
            return new CertVerifyResult(CertVerifyResult.VALID, "Certificate is valid", null);
        } catch (CertPathValidatorException e) {
            return new CertVerifyResult(CertVerifyResult.PATH_INVALID, e.getMessage(), List.of(e));
        } catch (GeneralSecurityException e) {
            return new CertVerifyResult(CertVerifyResult.NO_PATH, e.getMessage(), List.of(e));
        }
    }

    /**
     * The attribute certificate is valid at the date, signed by an issuer among the trust anchors or the stores,
     * and that issuer is valid in turn.
     */
    public CertVerifyResult verify(X509AttributeCertificate attrCert, Date date) throws CertVerifyException {
        try {
            X509AttributeCertificateHolder ac = new X509AttributeCertificateHolder(attrCert.getEncoded());
            if (!ac.isValidOn(date)) {
                return new CertVerifyResult(CertVerifyResult.NOT_VALID_ON_DATE, "Attribute certificate is not valid on "
                        + date + " (" + ac.getNotBefore() + " - " + ac.getNotAfter() + ")", null);
            }
            List<X509Certificate> anchors = new ArrayList<>();
            for (TrustAnchor anchor : params.getTrustAnchors()) {
                anchors.add(anchor.getTrustedCert());
            }
            List<X509Certificate> candidates = new ArrayList<>(anchors);
            for (CertStore store : params.getCertStores()) {
                store.getCertificates(null).forEach(c -> candidates.add((X509Certificate) c));
            }
            for (X509Certificate issuer : candidates) {
                if (ac.getIssuer().match(new JcaX509CertificateHolder(issuer))
                        && ac.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer))) {
                    if (!anchors.contains(issuer)) {
                        return verify(issuer, date);
                    }
                    issuer.checkValidity(date);
                    return new CertVerifyResult(CertVerifyResult.VALID, "Attribute certificate is valid", null);
                }
            }
            return new CertVerifyResult(CertVerifyResult.ISSUER_NOT_FOUND, "Issuer of attribute certificate not found", null);
        } catch (IOException | GeneralSecurityException | CertException | OperatorCreationException e) {
            throw new CertVerifyException(e.getMessage(), e);
        }
    }
}
