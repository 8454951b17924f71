/*
 * Lombok data holder, with no-arg and all-args constructors, for one CRL record: source URL, file,
 * size, update times and issuer DN.
 */
package by.telvavan.jce.domain;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class X509CRLData {

	private String url;
	private String file;
	private Long size;
	private LocalDateTime thisUpdate;
	private LocalDateTime nextUpdate;
	private LocalDateTime updated;
	private String issuerDN;
}
