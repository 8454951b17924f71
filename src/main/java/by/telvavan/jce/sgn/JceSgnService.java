/*
 * Declares the signature operations: verifying CMS/PKCS#7 signatures given in several input forms,
 * producing detached or attached signatures with or without an attribute certificate, pulling
 * certificates or embedded content out of a signed message, and computing a Belt hash.
 * Verification methods report their outcome in a SignVerifyResult; most signing methods return the
 * encoded message bytes.
 */
package by.telvavan.jce.sgn;

import by.avest.crypto.utils.BuilderException;
import by.telvavan.jce.domain.SignVerifyResult;
import by.telvavan.jce.domain.SignedData;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public interface JceSgnService {

  /**
   * When charset is set, data is re-encoded into it before verifying; when signedIsBase64 is true,
   * signed is decoded from Base64 first.
   */
  SignVerifyResult verifySignDetached(byte[] data,  byte[] signed, boolean signedIsBase64, String charset);

  SignVerifyResult verifySignDetached(byte[] data,  byte[] signed, boolean signedIsBase64);

  SignVerifyResult verifySignDetached(byte[] data,  byte[] signed);

  SignVerifyResult verifySignAttached(byte[] dataAndSign);

  /**
   * Unlike the other verify methods, this one also demands either a certificate extension or a
   * matching attribute certificate in the message, and lets checked exceptions escape.
   */
  SignVerifyResult verifySignAttr(byte[] data, byte[] signed, boolean signedIsBase64) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, SignatureException, CertStoreException, CertificateException;

  byte[] sign(byte[] data, boolean isDetached) throws IOException, GeneralSecurityException, BuilderException;

  byte[] signDetached(byte[] data) throws IOException, GeneralSecurityException, BuilderException;

  byte[] signAttached(byte[] data) throws IOException, GeneralSecurityException, BuilderException;

  byte[] signWithAttrCert(byte[] data, boolean isDetached) throws IOException, GeneralSecurityException, BuilderException;

  List<X509Certificate> defineX509CertificateFromSigned(byte[] signed);

  String hashBelt(byte[] data);

  byte[] getDataFromSignAttached(byte[] dataSigned) throws IOException;

  /**
   * Takes the whole message as a Base64 string and returns its parts Base64-encoded.
   */
  SignedData divideSignedData(String cms) throws IOException;
}
