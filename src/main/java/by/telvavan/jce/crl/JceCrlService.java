/*
 * Contract for certificate revocation lists: list stored CRLs, download and store CRLs from URLs,
 * list revoked serial numbers, and test one serial.
 */
package by.telvavan.jce.crl;

import by.telvavan.jce.domain.X509CRLData;

import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.List;

public interface JceCrlService {

	public List<X509CRLData> checkCrl();

	public List<X509CRLData> updateCrl(List<String> urls) throws CertificateException, CRLException;

	public List<String> revokedListCrls() throws NullPointerException;

	public Boolean revokedCert(String serialNumber);

}
