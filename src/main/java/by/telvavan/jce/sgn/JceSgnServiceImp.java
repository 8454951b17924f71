/*
 * Implements the service as a Spring bean that builds and checks PKCS#7/CMS signatures through the
 * by.avest crypto library, using the key, certificates, certificate verifier and OID that
 * JceInitService supplies. Signing goes through signImpl, which hashes with Belt, stamps the
 * current signing time and optionally embeds an attribute certificate. Verification parses the
 * message, checks the signature value, then validates the signer certificate at the current time
 * and copies the outcome, messages, signing time, Belt hash and digest into one SignVerifyResult.
 * verifySignAttr also requires either a signer-certificate extension under the configured OID or a
 * matching attribute certificate carried in the message.
 */
package by.telvavan.jce.sgn;

import by.avest.certstore.AttrCertStore;
import by.avest.certstore.X509AttrCertSelector;
import by.avest.crypto.cert.verify.CertVerify;
import by.avest.crypto.cert.verify.CertVerifyException;
import by.avest.crypto.cert.verify.CertVerifyResult;
import by.avest.crypto.pkcs.pkcs7.PKCS7;
import by.avest.crypto.pkcs.pkcs7.PKCS7Builder;
import by.avest.crypto.pkcs.pkcs7.SignerInfo;
import by.avest.crypto.pkcs.pkcs7.SignerInfoBuilder;
import by.avest.crypto.pkcs.pkcs9.PKCS9Attribute;
import by.avest.crypto.utils.BuilderException;
import by.avest.crypto.x509.X509AttributeCertificate;
import by.telvavan.jce.cert.JceCertService;
import by.telvavan.jce.config.AppConfig;
import by.telvavan.jce.domain.SignVerifyResult;
import by.telvavan.jce.domain.SignedData;
import by.telvavan.jce.init.JceInitService;
import by.telvavan.jce.utl.JceUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;

import sun.security.pkcs.ParsingException;
import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

@Service
public class JceSgnServiceImp implements JceSgnService {

  private static final Logger log = LoggerFactory.getLogger(JceSgnServiceImp.class);

  /**
   * Read only in verifySignAttr, for the revocation-checking flag passed to CertVerify.
   */
  @Autowired
  private AppConfig appConfig;
  /**
   * Source of the signing key, signer certificate, attribute certificate, certificate verifier,
   * OID and PKIX builder parameters used throughout.
   */
  @Autowired
  private JceInitService jceInitService;
  /**
   * Turns X.509 and attribute certificates into the result objects stored in SignVerifyResult.
   */
  @Autowired
  private JceCertService jceCertService;

  /**
   * Used only to print the validation moment in verifySignAttr's error text; the pattern is
   * year.month.day then 24-hour time.
   */
  private DateFormat dateTimeFormatter;

  public JceSgnServiceImp() {
    this.dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
  }

  /**
   * verify attached or detached sign without attribute certificate.
   * @param data - data to verify sign
   * @param signed - data with sign
   * @return SignVerifyResult
   */
  @Override
  public SignVerifyResult verifySignDetached(byte[] data, byte[] signed) {
    return verifyImpl(data, signed, false, null);
  }

  /**
   * verify attached or detached sign without attribute certificate.
   * @param data - data to verify sign
   * @param signed - data with sign
   * @param signedIsBase64 - flag "data with sign" is base64 encoded
   * @return SignVerifyResult
   */
  @Override
  public SignVerifyResult verifySignDetached(byte[] data, byte[] signed, boolean signedIsBase64) {
    return verifyImpl(data, signed, signedIsBase64, null);
  }

  /**
   * verify attached or detached sign without attribute certificate.
   * @param data - data to verify sign
   * @param signed - data with sign
   * @param signedIsBase64 - flag "data with sign" is base64 encoded
   * @param charset - charset
   * @return SignVerifyResult
   */
  @Override
  public SignVerifyResult verifySignDetached(byte[] data, byte[] signed, boolean signedIsBase64, String charset) {
    return verifyImpl(data, signed, signedIsBase64, charset);
  }

  /**
   * verify cms sign attached without attribute certificate.
   * @param dataAndSign - data signed
   * @return SignVerifyResult
   */
  @Override
  public SignVerifyResult verifySignAttached(byte[] dataAndSign) {
    // Passing null data makes verifyImpl take the content embedded in the message, so this path
    // needs an attached signature.
    return verifyImpl(null, dataAndSign, false, null);
  }

  /**
   * generate cms sign detached without attribute certificate
   * @param data - data to sign
   * @return byte[] - sign
   */
  @Override
  public byte[] signDetached(byte[] data) throws IOException, GeneralSecurityException, BuilderException {
    // Detached means the content is not placed in the output, so a verifier must be handed the
    // original data again.
    return signImpl(data, true, jceInitService.getPrivateKey(), jceInitService.getX509Certificate(), null);
  }

  /**
   * generate cms sign attached without attribute certificate
   * @param data - data to sign
   * @return byte[] - cms sign
   */
  @Override
  public byte[] signAttached(byte[] data) throws IOException, GeneralSecurityException, BuilderException {
    return signImpl(data, false, jceInitService.getPrivateKey(), jceInitService.getX509Certificate(), null);
  }

  /**
   * verify cms sign attached or detached without attribute certificate
   * @param data - data to verify sign
   * @param signed - data with sign
   * @param signedIsBase64 - sign is base64 encoded
   * @param charset - charset
   * @return SignVerifyResult
   */
  private SignVerifyResult verifyImpl(byte[] data, byte[] signed, boolean signedIsBase64, String charset) {
    log.trace("verify sign.  signedIsBase64: {}, charset: {}", signedIsBase64, charset);
    // A null signature fails fast with an exception instead of being reported through the result,
    // unlike parse and verification failures below.
    if (Objects.isNull(signed)) {
      throw new NullPointerException("Error! Sign data not found!");
    }
    // Commons Codec decoding skips characters outside the Base64 alphabet, so line breaks in the
    // input are tolerated here.
    if (signedIsBase64) {
      signed = Base64.decodeBase64(signed);
      log.trace("decode sign from Base64 successfully");
    }
    // The data is decoded with the platform default charset and re-encoded in the given one, so
    // signature and hash are computed over the converted bytes; an unsupported charset is only
    // logged and the original bytes are used.
    if (Objects.nonNull(charset) && !charset.isEmpty()) {
      try {
        data = new String(data).getBytes(charset);
        log.trace("decode data from charset {} successfully", charset);
      } catch (UnsupportedEncodingException uee) {
        log.error("Unsupported Encoding: " + uee.getMessage());
      }
    }
    // From here on, every failure is caught and reported through this object rather than thrown.
    SignVerifyResult signResult = new SignVerifyResult();
    try {
      PKCS7 pkcs7 = new PKCS7(signed);
      // With no external data, the content embedded in the message is verified instead, which is
      // how verifySignAttached works.
      if (Objects.isNull(data)) {
        data = pkcs7.getContentInfo().getData();
        log.trace("pkcs7.getContentInfo: {}", data);
      }
      // The certificate is judged valid or not at this moment, not at the signing time read
      // further down.
      Date certWasValid = new Date();
      // Only the first signer is examined; a message with no signers raises an index exception
      // that the catch turns into code -1.
      SignerInfo si = pkcs7.getSignerInfos()[0];
      // The library's verify call counts as success whenever it returns a non-null value.
      boolean signatureIsValid = Objects.nonNull(pkcs7.verify(si, data));
      // The signer certificate is located by the serial number and issuer recorded in the signer
      // info.
      X509Certificate x509Cert = pkcs7.getCertificate(si.getCertificateSerialNumber(), si.getIssuerName());
      log.trace("get X509Certificate from PKCS7 successfully");
      // A certificate that cannot be converted is only logged, so the rest of the result is still
      // filled.
      try {
        signResult.setUserCertificate(jceCertService.define(x509Cert));  // пользователь
      } catch (Exception e) {
        log.error("Error parse X509Certificate!", e);
      }
      // The certificate checked here is the one the signer info resolves from the message, at the
      // moment captured above.
      CertVerifyResult verify = jceInitService.getCertVerify().verify(si.getCertificate(pkcs7), certWasValid);
      signResult.setSignCheck(certWasValid);
      PKCS9Attribute attributeSigningTime = si.getAuthenticatedAttributes().getAttribute(PKCS9Attribute.SIGNING_TIME_OID);
      // The signing-time attribute value is read as a DER UTCTime; when the attribute is absent
      // the generation time stays null.
      Date signingTime = Objects.isNull(attributeSigningTime) ? null : new DerInputStream(attributeSigningTime.getValue().toByteArray()).getUTCTime();
      log.trace("signing Time: " + signingTime);
      signResult.setSignGeneration(signingTime);
      signResult.setValidSignature(signatureIsValid);
      signResult.setValidCertificate(verify.isCertValid());
      signResult.setMessageCode(verify.getResultCode());
      // For an invalid certificate the text reads, for example, "Certificate was NOT valid on
      // <date>, code: 5." followed by each reported error, exceptions contributing only their
      // message.
      if (!verify.isCertValid()) {
        StringBuilder errMsg = new StringBuilder();
        errMsg.append("Certificate was NOT valid on ").append(certWasValid);
        errMsg.append(", code: ").append(verify.getResultCode()).append(".");
        if (Objects.nonNull(verify.getErrors())) {
          for (Object e: verify.getErrors()) {
            errMsg.append(" ");
            if (e instanceof Exception) {
              errMsg.append(((Exception)e).getMessage());
              log.debug("Exception: " + ((Exception)e).getMessage());
            } else {
              errMsg.append(e.toString());
              log.debug(e.toString());
            }
          }
        }
        signResult.setMessageResult(errMsg.toString());
      } else {
        signResult.setMessageResult(verify.getResultMsg());
      }
      // Same Belt hash that hashBelt computes, so a caller can compare the two.
      signResult.setHashBelt(JceUtil.getHash(data, "Belt"));
      // The digest field is derived from the signer's encrypted digest bytes, not from the data.
      signResult.setDigest(JceUtil.digest(si.getEncryptedDigest()));
    } catch(Exception e) {
      log.error(e.getMessage(), e);
      signResult.setMessageCode(-1);
      signResult.setMessageResult(e.getMessage());
    }
    log.debug(signResult.toString());
    return signResult;
  }

  /**
   * Walks every signer but writes each one's values into the same result object, so the returned
   * one-element list holds the fields set by the last signer processed.
   */
  private List<SignVerifyResult> verifyImplMultiSign(byte[] data, byte[] signed, boolean signedIsBase64, String charset) {
    List<SignVerifyResult> list = new ArrayList<>();

    if (Objects.isNull(signed)) {
      throw new NullPointerException("Нет файла с ЭЦП!");
    }
    // Whitespace is stripped before decoding so that line-wrapped Base64 decodes with the strict
    // decoder used here.
    if (signedIsBase64) {
      String signedStr = new String(signed).replaceAll("\\s+","");
      signed = Base64Utils.decode(signedStr.getBytes());
    }
    if (Objects.nonNull(charset) && !charset.isEmpty()) {
      try {
        data = new String(data).getBytes(charset);
      } catch (UnsupportedEncodingException uee) {
        log.error("Unsupported Encoding: " + uee.getMessage());
      }
    }
    SignVerifyResult signResult = new SignVerifyResult();
    try {
      PKCS7 pkcs7 = new PKCS7(signed);
      Date certWasValid = new Date();
      int i = 0;
      // The counter only numbers signers in the trace log.
      for (SignerInfo si : pkcs7.getSignerInfos()) {
        log.trace("Checking signature... #" + (i++));
        signResult.setDigest(JceUtil.digest(si.getEncryptedDigest()));
        boolean signatureIsValid = Objects.nonNull(pkcs7.verify(si, data));
        X509Certificate x509Cert = pkcs7.getCertificate(si.getCertificateSerialNumber(), si.getIssuerName());
        try {
          signResult.setUserCertificate(jceCertService.define(x509Cert));  // пользователь
        } catch(Exception e) {
          log.error(e.getMessage());
        }

        CertVerifyResult verify = jceInitService.getCertVerify().verify(si.getCertificate(pkcs7), certWasValid);

        signResult.setSignCheck(certWasValid);
        PKCS9Attribute attributeSigningTime = si.getAuthenticatedAttributes().getAttribute(PKCS9Attribute.SIGNING_TIME_OID);
        Date signingTime = Objects.isNull(attributeSigningTime) ? null : new DerInputStream(attributeSigningTime.getValue().toByteArray()).getUTCTime();
        log.trace("signing Time: " + signingTime);
        signResult.setSignGeneration(signingTime);
        signResult.setValidSignature(signatureIsValid);
        signResult.setValidCertificate(verify.isCertValid());
        signResult.setMessageCode(verify.getResultCode());
        if (!verify.isCertValid()) {
          StringBuilder errMsg = new StringBuilder();
          errMsg.append("Certificate was NOT valid on ").append(certWasValid);
          errMsg.append(", code: ").append(verify.getResultCode()).append(".");
          if (Objects.nonNull(verify.getErrors())) {
            for (Object e: verify.getErrors()) {
              errMsg.append(" ");
              if (e instanceof Exception) {
                errMsg.append(((Exception)e).getMessage());
                log.debug("Exception: " + ((Exception)e).getMessage());
              } else {
                errMsg.append(e.toString());
                log.debug(e.toString());
              }
            }
          }
          signResult.setMessageResult(errMsg.toString());
        } else {
          signResult.setMessageResult(verify.getResultMsg());
        }
        signResult.setHashBelt(JceUtil.getHash(data, "Belt"));
      }
    } catch(Exception e) {
      log.error(e.getMessage(), e);
      signResult.setMessageCode(-1);
      signResult.setMessageResult(e.getMessage());
    }
    log.debug(signResult.toString());
    // The list gets its single element even when parsing failed, carrying code -1.
    list.add(signResult);
    return list;
  }

  @Override
  public byte[] sign(byte[] data, boolean isDetached) throws IOException, GeneralSecurityException, BuilderException {
    return signImpl(data, isDetached, jceInitService.getPrivateKey(), jceInitService.getX509Certificate(), null);
  }

  @Override
  public List<X509Certificate> defineX509CertificateFromSigned(byte[] signed) {
    // Null input throws; a message that fails to parse yields an empty list instead.
    if (Objects.isNull(signed)) {
      throw new NullPointerException("ERROR! No signed data.");
    }
    List<X509Certificate> certs = new ArrayList<>();
    try {
      for (X509Certificate x509Certificate: new PKCS7(signed).getCertificates()) {
        certs.add(x509Certificate);
      }
    } catch (ParsingException e) {
      log.error("Error parsing X509Certificate from signed!", e);
    }
    return certs;
  }

  @Override
  public String hashBelt(byte[] data) {
    // Uses the same algorithm name as the verify methods so hashes from both agree.
    return JceUtil.getHash(data, "Belt");
  }

  @Override
  public byte[] signWithAttrCert(byte[] data, boolean isDetached) throws IOException, GeneralSecurityException, BuilderException {
    // Same as sign, plus the attribute certificate from jceInitService embedded in the signer
    // info.
    return signImpl(data, isDetached, jceInitService.getPrivateKey(), jceInitService.getX509Certificate(), jceInitService.getX509AttributeCertificate());
  }

  private byte[] signImpl(byte[] data, boolean isDetached, PrivateKey key, X509Certificate certificate,
                     X509AttributeCertificate x509AttributeCertificate) throws IOException, GeneralSecurityException, BuilderException, NullPointerException {
    log.trace("make sign isDetached: {}", isDetached);
    // Steps run in order: choose detached or attached content, set the Belt hash, describe the
    // signer, then build.
    PKCS7Builder builder = PKCS7Builder.newBuilder();
    if (isDetached) {
      builder.forDetachedData(data);
    } else {
      builder.forAttachedData(data);
    }
    builder.hashedWith(new String[]{"Belt"});
    SignerInfoBuilder signerInfoBuilder = SignerInfoBuilder.newBuilder();
    // The private key and certificate must belong together, since the certificate identifies the
    // signer to verifiers.
    signerInfoBuilder.withCredentials(key, certificate);
    // The signing-time attribute added here is what the verify methods later read back as the
    // generation time.
    signerInfoBuilder.withCurrentSigningTime();
    // A null attribute certificate simply produces a plain signature, which is how sign,
    // signDetached and signAttached reuse this method.
    if (Objects.nonNull(x509AttributeCertificate)) {
      signerInfoBuilder.withAttributeCertificate(x509AttributeCertificate);
      log.trace("generate sign with attribute certificate...");
    }
    builder.signedBy(signerInfoBuilder);
    PKCS7 pkcs7 = builder.build();
    log.trace("build PKCS7 ok. Create sign successfully.");
    // The returned bytes are the encoded PKCS#7 message, ready to be stored or Base64-encoded by
    // the caller.
    return pkcs7.getEncoded();
  }

  @Override
  public SignVerifyResult verifySignAttr(byte[] data, byte[] signed, boolean signedIsBase64)
                                                        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, SignatureException, CertStoreException, CertificateException {
    log.trace("certverifyRevocationEnabled: {}", appConfig.isCertverifyRevocationEnabled());
    SignVerifyResult signVerifyResult = new SignVerifyResult();
    // No charset handling here; data is verified exactly as given and must be supplied even for
    // attached messages.
    if (signedIsBase64) {
      signed = Base64.decodeBase64(signed);
    }
    try {
      PKCS7 pkcs7 = new PKCS7(signed);
      Date certWasValid = new Date();
      int i = 0;
      // Every signer is processed into the same result, so with several signers the fields reflect
      // the last one that has a certificate.
      for (SignerInfo si : pkcs7.getSignerInfos()) {
        log.trace("Checking signature #" + i++);
        boolean validSignature = Objects.nonNull(pkcs7.verify(si, data));
        log.trace("Signature is valid? " + validSignature);
        // A signer whose certificate is not in the message is skipped, leaving the result
        // untouched for it.
        X509Certificate x509Cert = si.getCertificate(pkcs7);
        if (x509Cert == null) {
          log.warn("ERROR: no signer certificate in signed message");
          continue;
        }
        // Unlike verifyImpl, a conversion failure here is not caught and leaves the method.
        signVerifyResult.setUserCertificate(jceCertService.define(x509Cert));
        signVerifyResult.setDigest(JceUtil.digest(si.getEncryptedDigest()));
        CertVerifyResult verify = jceInitService.getCertVerify().verify(si.getCertificate(pkcs7), certWasValid);
        signVerifyResult.setSignCheck(certWasValid);
        PKCS9Attribute pkcs9AttributeSigningTime = si.getAuthenticatedAttributes().getAttribute(PKCS9Attribute.SIGNING_TIME_OID);
        Date signingTime = Objects.isNull(pkcs9AttributeSigningTime) ? null : new DerInputStream(pkcs9AttributeSigningTime.getValue().toByteArray()).getUTCTime();
        log.trace("signing Time: " + signingTime);
        signVerifyResult.setSignGeneration(signingTime);
        signVerifyResult.setValidSignature(validSignature);
        signVerifyResult.setValidCertificate(verify.isCertValid());
        signVerifyResult.setMessageCode(verify.getResultCode());
        // The message uses the formatter field and also includes the verifier's own message, with
        // errors listed in parentheses and separated by "; ".
        if (!verify.isCertValid()) {
          StringBuilder errMsg = new StringBuilder();
          errMsg.append("Сертификат недействительный на ").append(dateTimeFormatter.format(certWasValid));
          errMsg.append(". Код: ").append(verify.getResultCode());
          errMsg.append("; Сообщение: ").append(verify.getResultMsg());
          if (Objects.nonNull(verify.getErrors())) {
            errMsg.append(" (");
            for (Object e : verify.getErrors()) {
              if (e instanceof Exception) {
                errMsg.append(((Exception) e).getMessage());
              } else {
                errMsg.append(e.toString());
              }
              errMsg.append("; ");
            }
            errMsg.append(")");
          }
          log.warn(errMsg.toString());
          signVerifyResult.setMessageResult(errMsg.toString());
          // The same text is copied onto the user certificate part so the caller sees it next to
          // that certificate.
          signVerifyResult.getUserCertificate().setMessage(errMsg.toString());
        } else {
          signVerifyResult.setMessageCode(verify.getResultCode());
          signVerifyResult.setMessageResult(verify.getResultMsg());
          signVerifyResult.getUserCertificate().setMessage(verify.getResultMsg());
        }
        signVerifyResult.setHashBelt(JceUtil.getHash(data, "Belt"));
        // Extension lookup uses the OID from jceInitService; the same OID later selects the
        // attribute in attribute certificates.
        byte[] extValUnpf = x509Cert.getExtensionValue(jceInitService.getOID().getKey());
        if (extValUnpf != null) {
          // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so it is
          // unwrapped before reading the inner string.
          byte[] octetString = new DerInputStream(extValUnpf).getOctetString();
          String unp = new DerValue(octetString).getAsString();
          log.debug("Signer certificate UNP value: " + unp);
        } else {
          log.trace("Signer certificate does not contain UNP extension, looking for attribute certificates in signed message");

          // Without that extension, the signature is only accepted when the message carries an
          // attribute certificate for this signer holding that attribute.
          X509AttributeCertificate attrCert = null;
          X509AttributeCertificate[] attributeCertificates = pkcs7.getAttributeCertificates();
          // The selector matches attribute certificates whose holder is the signer certificate and
          // which contain the configured attribute.
          X509AttrCertSelector attrSelector = new X509AttrCertSelector();
          attrSelector.setHolderCertificate(x509Cert);
          attrSelector.addAttribute(ObjectIdentifier.of(jceInitService.getOID().getKey()));
          // A message with no attribute certificates skips the search and falls through to
          // rejection below.
          if(attributeCertificates != null && attributeCertificates.length > 0) {
            log.trace("Searching for attribute certificate in signed message");
            AttrCertStore attrCertStore = AttrCertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(attributeCertificates)));
            Collection<? extends X509AttributeCertificate> foundAttrCerts = attrCertStore.getAttributeCertificates(attrSelector);
            ArrayList<X509AttributeCertificate> list = new ArrayList<>();
            for (X509AttributeCertificate x509AttrCert : foundAttrCerts) {
              list.add(x509AttrCert);
            }
            if (list.isEmpty()) {
              log.trace("No matching attribute certificates found in signed message");
            } else {
              log.trace("Found attribute certificates that match to signer, certificate count: " + list.size());
              // When several match, only the first one found is used.
              attrCert = list.get(0);
              String unpf = list.get(0).getFirstAttributeValueAsString(jceInitService.getOID().getKey());
              log.debug("unpf={}", unpf);
            }
          }

          // Rejection overrides the validSignature value set earlier, even if the cryptographic
          // check succeeded.
          if (attrCert == null) {
            log.error("ERROR: No matching attribute certificate found. Signature rejected");
            signVerifyResult.setValidSignature(false);
            signVerifyResult.setMessageResult("No matching attribute certificate found. Signature rejected");
          } else {
            signVerifyResult.setAttributeCertificate(jceCertService.parseAttributeCertificate(attrCert));
            signVerifyResult.getUserCertificate().setWithAttrCert(true);
            // The shared parameters are cloned so adding the signer's certificate store affects
            // only this check.
            PKIXBuilderParameters pbpc = (PKIXBuilderParameters) jceInitService.getPKIXBuilderParameters().clone();
            // The signer certificate is made available to the verifier, which is given the
            // attribute certificate that names it as holder.
            pbpc.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singletonList(x509Cert))));

            try {
              // Revocation checking for the attribute certificate follows the application setting
              // logged at the start of the method.
              CertVerify certVerify = new CertVerify(pbpc, appConfig.isCertverifyRevocationEnabled());
              CertVerifyResult verifyAttr = certVerify.verify(attrCert, new Date());
              // An invalid attribute certificate only adds a message to its result part; the
              // signature and certificate flags stay as they are.
              if (!verifyAttr.isCertValid()) {
                StringBuilder errMsg = new StringBuilder("Атрибутный сертификат недействительный. ");
                errMsg.append("Код: ").append(verifyAttr.getResultCode());
                errMsg.append(". Сообщение: ").append(verifyAttr.getResultMsg());
                if (Objects.nonNull(verifyAttr.getErrors())) {
                  errMsg.append(" (");
                  for (Object e : verifyAttr.getErrors()) {
                    if (e instanceof Exception) {
                      errMsg.append(((Exception)e).getMessage());
                    } else {
                      errMsg.append(e.toString());
                    }
                    errMsg.append(";");
                  }
                  errMsg.append(")");
                }
                log.warn(errMsg.toString());
                signVerifyResult.getAttributeCertificate().setMessage(errMsg.toString());
              }
            } catch (CertVerifyException e) {
              log.error("Attribute certifice verify error!", e);
              signVerifyResult.getAttributeCertificate().setMessage(e.getMessage());
            }
          }
        }
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
    log.trace("{}", signVerifyResult);
    return signVerifyResult;
  }

  @Override
  public byte[] getDataFromSignAttached(byte[] dataSigned) throws IOException {
    log.trace("getDataFromSignAttached...");
    // The message must be valid PKCS#7, or the parse exception reaches the caller.
    PKCS7 pkcs7 = new PKCS7(dataSigned);
    return pkcs7.getContentInfo().getData();
  }

  @Override
  public SignedData divideSignedData(String cms) throws IOException {
    SignedData signedData = new SignedData();
    // The input is standard Base64 text of the whole message.
    PKCS7 pkcs7 = new PKCS7(Base64Utils.decodeFromString(cms));
    // Data is filled only when content is embedded; a detached message leaves it unset.
    if (Objects.nonNull(pkcs7.getContentInfo()) && Objects.nonNull(pkcs7.getContentInfo().getData())) {
      signedData.setData(Base64Utils.encodeToString(pkcs7.getContentInfo().getData()));
    }
    // The sign part is the whole re-encoded message, so for an attached signature it still
    // contains the content.
    signedData.setSign(Base64Utils.encodeToString(pkcs7.getEncoded()));
    return signedData;
  }
}
