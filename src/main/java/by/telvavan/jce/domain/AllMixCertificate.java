/*
 * Lombok data holder grouping a container name with its X.509 certificate, a UserCertificate and
 * related attribute certificates.
 */
package by.telvavan.jce.domain;

import java.security.cert.X509Certificate;
import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString(exclude = "x509Certificate")
public class AllMixCertificate {

    private  String containerName;

    private  X509Certificate  x509Certificate;

    private  UserCertificate userCertificate;

    private  List<FullAttributeCertificate> listMixAttributeCertificate;

}
