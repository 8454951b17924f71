/*
 * Pairs the extracted AttributeCertificate values with the library's X509AttributeCertificate
 * object, with Lombok constructors taking no fields or both fields.
 */
package by.telvavan.jce.domain;

import by.avest.crypto.x509.X509AttributeCertificate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString(exclude = "x509AttributeCertificate")
public class FullAttributeCertificate {

    private AttributeCertificate attributeCertificate;
    private X509AttributeCertificate x509AttributeCertificate;

}
