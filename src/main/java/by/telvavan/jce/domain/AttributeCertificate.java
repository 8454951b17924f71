/*
 * Lombok data holder for one attribute certificate's details: serial number, owner serial,
 * validity dates, text attributes and a message.
 */
package by.telvavan.jce.domain;

import java.math.BigInteger;
import java.util.Date;

import lombok.Data;

@Data
public class AttributeCertificate {

    /**
     * The hex text and BigInteger serial fields are set separately, and nothing here keeps them in
     * step.
     */
    private String attrSerialNumberHex;

    private BigInteger attrSerialNumber;

    private String attrUnp;

    private String attrUnpf;

    private String attrOblast;

    private String attrCity;

    private String attrAddress;

    private String attrPosName;

    private String attrPosition;

    private String attrName;

    private String ownerSerialHex;

    private Date notAfter;

    private Date notBefore;

    private String message;

}
