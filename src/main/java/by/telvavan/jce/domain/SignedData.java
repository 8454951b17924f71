package by.telvavan.jce.domain;

import lombok.Data;

@Data
public class SignedData {

	private String data;     // подписанные данные, Base64
	private String sign;     // CMS, Base64
}
