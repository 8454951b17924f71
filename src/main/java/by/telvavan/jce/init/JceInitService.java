package by.telvavan.jce.init;

import by.avest.crypto.cert.verify.CertVerify;
import by.avest.crypto.x509.X509AttributeCertificate;
import by.telvavan.jce.cert.AvOIDS;
import by.telvavan.jce.domain.AllMixCertificate;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * initAvestProvider must succeed before the key store getters work. initPrivateKey must run before
 * getPrivateKey, getX509Certificate() and the personal-certificate HTTP clients.
 */
public interface JceInitService {


  /**
   * Returns a status message instead of throwing. Use isInitAvJceProv to learn whether
   * initialisation succeeded.
   */
  String initAvestProvider();

  /**
   * метод возвращает Enumeration<String> aliasContainerNames, для использования в boolean initPrivateKey(String,String,X509AttributeCertificate);
   * @return Enumeration<String> все возможные контейнеры из keystore AvPersonal.
   * @throws KeyStoreException возникает если не инициализирован personalKeyStore (не вызван метод initAvestProvider())
   */
  Enumeration<String> getAliasContainerNames() throws KeyStoreException;


  String getAliasContainerName();
  /**
   * метод проверяет контейнер по паролю и пытается получить PrivateKey. Если PrivateKey не может быть получен, рекомендуется выводить пользователю сообщение
   * о том, что подпись документов не возможна.
   * Если PrivateKey получен, инициализируются X509Certificate certificate, aliasContainerName и, если передан, X509AttributeCertificate.
   * @param aliasContainerName выбранный пользователем контейнер для подписи документов.
   * @param password пароль доступа к контейнеру.
   * @param x509AttributeCertificate атрибутный сертификат для контейнера (может быть null)
   * @return true - если PrivateKey и сертификат контейнера найдены;
   * false - если PrivateKey или сертификат не найден.
   * @throws UnrecoverableKeyException возникает при выборе пользователем неверного пароля, при получении PrivateKey
   * @throws KeyStoreException проблемы с получением PrivateKey персональноо сертификата пользователя (aliasContainerName). Что-то не так с AvPersonal хранилищем контейнеров
   * @throws NoSuchAlgorithmException не найден алгоритм для восстановления PrivateKey контейнера
   */
  boolean initPrivateKey(String aliasContainerName, String password, X509AttributeCertificate x509AttributeCertificate) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException;

  String closeAvestProvider();


  List<X509Certificate> getListX509Certificate() throws KeyStoreException;


  PrivateKey getPrivateKey();


  CertVerify getCertVerify();


  PKIXBuilderParameters getPKIXBuilderParameters();


  KeyStore getRootKeyStore();


  KeyStore getPersonalKeyStore();


  /**
   * Throws NullPointerException until initPrivateKey has found a certificate.
   */
  X509Certificate getX509Certificate() throws NullPointerException;


  X509AttributeCertificate getX509AttributeCertificate();

  /**
   * Throws NullPointerException when the personal store holds no certificate under that name.
   */
  X509Certificate getX509Certificate(String containerName) throws KeyStoreException, NullPointerException;


  List<AllMixCertificate> getListAllMixCertificates() throws KeyStoreException, IOException, CertStoreException;
  Boolean isInitAvJceProv();

  AvOIDS getOID();
  /**
   * These clients present the container chosen in initPrivateKey as the TLS client key. The ROOT
   * variants only verify the server and present no client certificate.
   */
  CloseableHttpClient getCloseableHttpClientWithPersonalCertificate();
  CloseableHttpClient getCloseableHttpClientWithPersonalCertificate(HttpHost proxy);
  CloseableHttpClient getCloseableHttpClientWithROOTCertificate();
  CloseableHttpClient getCloseableHttpClientWithROOTCertificate(HttpHost proxy);

}
