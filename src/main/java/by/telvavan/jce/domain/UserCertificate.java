package by.telvavan.jce.domain;

import java.util.Date;

import lombok.Data;

@Data
public class UserCertificate {

	private String vid;
	private String cwunp;
	private String vwname;                        //Наименование организации
	private Date dto;
	private Date dfrom;
	private String vfio;
	private String cln;
	private String vemail;                        //E-Mail
	private String vwpos;
	private String vwsub;                        //Подразделение организации владелец сертификат в БелГИСС
	private String vadr;                        //Адрес юридического лица распространителя открытого ключа
	private String issuerDN;
	private String issuerCN; //Распространитель открытого ключа
	private String issuerName;
	private String thumbprint;
	/**
	 * Primitive, unlike the other fields, so it reads false when never set and is never null.
	 */
	private boolean withAttrCert;
	private String serialNumber;
	private String message;
}
