/*
 * Plain data holder for signature-check results, with Lombok generating accessors, equals,
 * hashCode and toString; it carries validity flags, a message code and text, certificates, digests
 * and two dates.
 */
package by.telvavan.jce.domain;

import java.util.Date;

import lombok.Data;

@Data
public class SignVerifyResult {

	private Boolean validSignature;
	private Boolean validCertificate;
	private Integer messageCode;
	private String messageResult;
	private UserCertificate userCertificate;
	private AttributeCertificate attributeCertificate;
	private String digest;
	private String hashBelt;
	private Date signCheck;
	private Date signGeneration;
	private String extra;
}
