/*
 * Sets up the Avest JCE providers, the root and personal keystores, the attribute certificate
 * store and the PKIX path parameters. It then selects a signing container, lists containers with
 * their attribute certificates, and builds Apache HTTP clients that use the AvTLS context.
 * initAvestProvider must succeed first: it fills prov, the keystores, attrCertStore, pkixbp and
 * certVerify, and the other methods read these fields. initPrivateKey then stores the chosen
 * alias, key, certificate and optional attribute certificate, which the getters and the
 * personal-certificate HTTP client use. All of this is instance state shared by every caller of
 * the bean.
 */
package by.telvavan.jce.init;

import by.avest.certstore.AttrCertStore;
import by.avest.certstore.AvCertStoreProvider;
import by.avest.certstore.X509AttrCertSelector;
import by.avest.certstore.avstore.AvCertStoreParameters;
import by.avest.crypto.cert.verify.CertVerify;
import by.avest.crypto.pkcs11.provider.AvestProvider;
import by.avest.crypto.pkcs11.provider.ProviderFactory;
import by.avest.crypto.x509.X509AttributeCertificate;
import by.avest.net.tls.AvTLSProvider;
import by.telvavan.jce.cert.AvOIDS;
import by.telvavan.jce.cert.JceCertService;
import by.telvavan.jce.condition.OSValidator;
import by.telvavan.jce.config.AppConfig;
import by.telvavan.jce.domain.AllMixCertificate;
import by.telvavan.jce.domain.FullAttributeCertificate;
import by.telvavan.jce.httpstb.BrowserLikeKeyManagerImpl;
import by.telvavan.jce.httpstb.NoOptionHostNameVerifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpHost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Service;

import sun.security.util.ObjectIdentifier;

/**
 * As an ApplicationListener for ContextClosedEvent, Spring calls onApplicationEvent when the
 * context closes, and that releases the provider.
 */
@Service
public class JceInitServiceImpl implements JceInitService, ApplicationListener<ContextClosedEvent> {

  private static final Logger log = LoggerFactory.getLogger(JceInitServiceImpl.class);

  @Autowired
  private AppConfig appConfig;
  @Autowired
  private JceCertService jceCertService;

  /**
   * Set by initAvestProvider; closeAvestProvider closes it only when it is non-null.
   */
  private AvestProvider prov;

  private CertVerify certVerify;

  private KeyStore rootKeyStore;

  private KeyStore personalKeyStore;

  /**
   * Stays null if no AvestStore.xml is found, if opening it fails, or on an OS that is neither
   * Windows nor Unix. findAttributeCertsImpl then returns empty lists.
   */
  private AttrCertStore attrCertStore;

  /**
   * Trust anchors come from rootKeyStore. The same object backs certVerify and the trust manager
   * of every HTTP client built here.
   */
  private PKIXBuilderParameters pkixbp;

  /**
   * aliasContainerName, certificate and x509AttributeCertificate change only through
   * initPrivateKey. The alias is replaced only when both key and certificate are found.
   */
  private String aliasContainerName;

  private X509Certificate certificate;

  private X509AttributeCertificate x509AttributeCertificate;

  private PrivateKey privateKey;

  /**
   * Holds the text initAvestProvider returns: a fixed success message or the message of the caught
   * exception.
   */
  private String initMessage;

  /**
   * Stops initAvestProvider from running twice. It is cleared by closeAvestProvider and by a
   * failed init, so init can then run again.
   */
  private boolean isInitAvJceProv = false;

  /**
   * File name of the UTF-8 copy that Windows setup writes beside AvestStore.xml and then opens as
   * the attribute store.
   */
  private String avestStoreCopyName = "AvestStoreCopyForDpu.xml";


  /**
   * Reports a status string instead of throwing: checked failures are logged and their message
   * returned, and the flag stays false.
   */
  @Override
  public String initAvestProvider() {
    // After a successful init, a repeat call changes nothing, so the loaded keystores and
    // parameters are kept.
    if (isInitAvJceProv) {
      log.warn("WARN! AvestProvider is done earlier!");
      return "AvestProvider is done earlier!" ;
    }
    log.debug("BEGIN initiating AvestProvider...");

    log.trace("certverifyRevocationEnabled: {}", appConfig.isCertverifyRevocationEnabled());


    try {
      // The providers are registered first because the getInstance calls below look up the AvCA,
      // AvRoot and AvPersonal types through them.
      prov = ProviderFactory.addAvUniversalProvider();
      log.info("add AvUniversalProvider: ok; ");
      Security.addProvider(new AvTLSProvider());
      Security.addProvider(new AvCertStoreProvider());
      CertStore certStoreAvCA = CertStore.getInstance("AvCA", null);
      log.info("instance certStore AvCA: ok; ");
      rootKeyStore = KeyStore.getInstance("AvRoot");
      log.info("instance rootKeyStore AvRoot: ok; ");
      // Keystores must be loaded before use; KeyStore methods such as aliases throw
      // KeyStoreException on an unloaded store.
      rootKeyStore.load(null);
      personalKeyStore = KeyStore.getInstance("AvPersonal");
      log.info("instance keystore AvPersonal: ok; ");
      personalKeyStore.load(null,null);
      log.info("personalKeyStore.load ok");
      // Any failure inside is only logged, so init still succeeds with attrCertStore left unset.
      initAttrCertStore();
      // Every trusted certificate entry in rootKeyStore becomes a trust anchor; a store with none
      // makes this throw InvalidAlgorithmParameterException.
      pkixbp = new PKIXBuilderParameters(rootKeyStore, null);
      pkixbp.setRevocationEnabled(appConfig.isCertverifyRevocationEnabled()); //вкл/откл проверку отзыва сертификата
      // Path building can then draw certificates from the AvCA store as well as from the anchors.
      pkixbp.addCertStore(certStoreAvCA);
      certVerify = new CertVerify(pkixbp,appConfig.isCertverifyRevocationEnabled());
      log.info("create PKIXBuilderParameters, CertVerify for certificate verification: ok; ");

      initMessage = "Init AvestProvider complete.";

      // Set last, so the flag is true only when every step above finished.
      isInitAvJceProv = true;
    }

    catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e ) {
      log.error("Error initAvestProvider!", e);
      initMessage = e.getMessage();
      isInitAvJceProv = false;
    }

    log.info(initMessage);
    return initMessage;
  }

  /**
   * Before initAvestProvider succeeds, personalKeyStore is null and this call fails with
   * NullPointerException.
   */
  @Override
  public Enumeration<String> getAliasContainerNames() throws KeyStoreException {
    return personalKeyStore.aliases();
  }

  @Override
  public String getAliasContainerName() {
    log.trace("aliasContainerName=" + aliasContainerName);
    return aliasContainerName;
  }

  /**
   * A null password throws NullPointerException at toCharArray. A password that cannot recover the
   * key surfaces as UnrecoverableKeyException from getKey.
   */
  @Override
  public boolean initPrivateKey(String aliasContainerName, String password, X509AttributeCertificate x509AttributeCertificate)
      throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {

    // The field is overwritten on every call, even when getKey returns null for an unknown alias
    // or a non-key entry.
    privateKey = (PrivateKey) personalKeyStore.getKey(aliasContainerName, password.toCharArray());

    if (Objects.nonNull(privateKey)) {
      // If the key exists but the certificate does not, the certificate field becomes null and
      // false is returned, while the previous alias stays.
      certificate = (X509Certificate) personalKeyStore.getCertificate(aliasContainerName);
      if (Objects.isNull(certificate)) {
        log.warn("ВНИМАНИЕ! Сертификат для работы провайдера не найден!");
        return false;
      }
      this.aliasContainerName = aliasContainerName;
      // Describing the certificates only feeds the log; a parse failure is logged and true is
      // still returned.
      try {
        log.info("Инициализирован контейнер '" + aliasContainerName + "'. Сертификат: " + jceCertService.define(certificate).toString());
        // A null argument leaves any previously stored attribute certificate in place.
        if (Objects.nonNull(x509AttributeCertificate)) {
          this.x509AttributeCertificate = x509AttributeCertificate;
          log.info("Атрибутный сертификат: " + jceCertService.parseAttributeCertificate(x509AttributeCertificate).toString());
        }
      } catch (IOException | CertificateException e) {
        log.error("Error describe certificate of container '" + aliasContainerName + "'!", e);
      }

      return true;
    } else {
      log.warn("ВНИМАНИЕ! Для контейнера '" + aliasContainerName + "' PrivateKey не найден! Подпись документов невозможна!");
    }

    return false;
  }

  @Override
  public void onApplicationEvent(ContextClosedEvent contextClosedEvent) {
    closeAvestProvider();
  }

  /**
   * Walks every alias in enumeration order; an alias with no certificate adds a null element
   * instead of failing.
   */
  @Override
  public List<X509Certificate> getListX509Certificate() throws KeyStoreException {
    List<X509Certificate> certList = new ArrayList<X509Certificate>();
    Enumeration<String> aliases = personalKeyStore.aliases();

    while(aliases.hasMoreElements()) {

        String alias = aliases.nextElement();
        X509Certificate cert = (X509Certificate)personalKeyStore.getCertificate(alias);
        certList.add(cert);

    }

    return certList;
  }

  @Override
  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  @Override
  public CertVerify getCertVerify() {
    return certVerify;
  }

  @Override
  public PKIXBuilderParameters getPKIXBuilderParameters() {
    return pkixbp;
  }

  @Override
  public KeyStore getRootKeyStore() {
    return rootKeyStore;
  }

  @Override
  public KeyStore getPersonalKeyStore() {
    return personalKeyStore;
  }

  /**
   * Throws NullPointerException with a message rather than returning null until initPrivateKey has
   * stored a certificate.
   */
  @Override
  public X509Certificate getX509Certificate() throws NullPointerException {
    if (Objects.isNull(certificate)) {
      throw new NullPointerException("X509Certificate on init jce not found!");
    }
    return certificate;
  }

  /**
   * Closes prov and removes the provider named AvUniversal. The keystores and the selected key
   * fields are left as they are, and resetting the flag lets initAvestProvider run again.
   */
  @Override
  public String closeAvestProvider() {
    if (prov != null) {
      prov.close();
    }
    Security.removeProvider("AvUniversal");
      log.info("Close sessions and cleanup resources of AvestProvider.");
      isInitAvJceProv = false;
      return "Close provider AvUniversal ok";
  }

  @Override
  public Boolean isInitAvJceProv() {
    return isInitAvJceProv;
  }


  /**
   * Unlike getListX509Certificate, a missing certificate throws here, and that ends
   * getListAllMixCertificates for the whole list.
   */
  @Override
  public X509Certificate getX509Certificate(String containerName) throws KeyStoreException, NullPointerException {
    X509Certificate cert = (X509Certificate)personalKeyStore.getCertificate(containerName);
    if (Objects.isNull(cert)) {
      throw new NullPointerException("Certificate for container '" + containerName + "' not found!");
    }

    return cert;
  }

  /**
   * Windows reads APPDATA/Avest/AvestStore.xml and Unix reads ~/.avpki/AvestStore.xml. If the file
   * is absent, attrCertStore keeps its value, and any exception is caught and logged.
   */
  private void initAttrCertStore() {
    try {
      if (OSValidator.isWindows()) {
        // If APPDATA is unset, getenv returns null and Paths.get throws NullPointerException,
        // which the catch below logs; the warning appears only when the variable points to a
        // missing path.
        String appData = System.getenv("APPDATA");
        if (!Files.exists(Paths.get(appData))) {
          log.warn("Переменная %APPDATA% не определена!");
        }
        log.trace("APPDATA: {}", appData);

        Path pathAvestStore = Paths.get(appData, "Avest", "AvestStore.xml");
        if (Files.exists(pathAvestStore)) {
          byte[] data = Files.readAllBytes(pathAvestStore);
          // The original is decoded as windows-1251 and written as UTF-8, overwriting any earlier
          // copy. The store is then opened from the copy, so it reflects the file's current
          // contents.
          FileUtils.writeStringToFile(new File(appData + File.separator + "Avest" + File.separator + avestStoreCopyName), new String(data, "windows-1251"), "UTF-8");
          log.debug("copy AvestStore.xml  to {}", avestStoreCopyName);
          attrCertStore = AttrCertStore.getInstance("AvStoreXml",
              new AvCertStoreParameters(appData + File.separator + "Avest" + File.separator + avestStoreCopyName));
        } else {
          log.warn("Not exist file AvestStore.xml! {}", pathAvestStore);
        }
      }
      if (OSValidator.isUnix()) {
         // On Unix the file is opened in place, with no re-encoding or copy.
         String pathAvestStore = System.getProperty("user.home") + "/.avpki/AvestStore.xml";
         if (Files.exists(Paths.get(pathAvestStore))) {
           attrCertStore = AttrCertStore.getInstance("AvStoreXml",
              new AvCertStoreParameters(pathAvestStore));
         } else {
           log.warn("Not exist file AvestStore.xml! Copy file 'AvestStore.xml' from Windows to {}", pathAvestStore);
         }
      }
    } catch (Exception e) {
      log.error("Error init AttrCertStore!", e);
    }
  }


  /**
   * Builds one entry per personal container: its certificate, the parsed user view, and each
   * attribute certificate found for it. A failed attribute parse drops only that entry, while a
   * failure on a container's certificate propagates and ends the call.
   */
  @Override
  public List<AllMixCertificate> getListAllMixCertificates() throws KeyStoreException, IOException, CertStoreException {
    //разбираем сертификаты для клиента, создаем структуру списка
    List<AllMixCertificate> listAllMixCertificates = new ArrayList<>();
    Enumeration<String> aliasContainerNames = getAliasContainerNames();
    log.trace("получили список aliasContainerNames");
    while (aliasContainerNames.hasMoreElements()) {
      String containerName = aliasContainerNames.nextElement();
      log.trace("обарабываем containerName {}", containerName);
      AllMixCertificate allMixCertificate = new AllMixCertificate();
      X509Certificate x509Certificate = getX509Certificate(containerName);
      log.trace("нашли сертификат для {} SubjectDN: {}", containerName, x509Certificate.getSubjectDN().toString());
      allMixCertificate.setContainerName(containerName);
      allMixCertificate.setX509Certificate(x509Certificate);
      allMixCertificate.setUserCertificate(jceCertService.define(x509Certificate));
      log.trace("конвертировали успешно x509Certificate в UserCertificate");
      // Passing false skips the validity date check, so expired attribute certificates are listed
      // too.
      List<X509AttributeCertificate> listX509AttributeCertificate = findAttributeCertsImpl(x509Certificate, getOID().getKey(), false);
      List<FullAttributeCertificate> listMixAttributeCertificate = new ArrayList<>();
      listX509AttributeCertificate.forEach(attrCert -> {
        try {
          listMixAttributeCertificate.add(new FullAttributeCertificate(jceCertService.parseAttributeCertificate(attrCert), attrCert));
        } catch (CertificateException | IOException e) {
          log.error("Error on build ListAllMixCertificates!", e);
        }
      });
      allMixCertificate.setListMixAttributeCertificate(listMixAttributeCertificate);
      listAllMixCertificates.add(allMixCertificate);
    }
    log.trace("сформировали список listAllMixCertificates. size: {}", listAllMixCertificates.size());
    return listAllMixCertificates;
  }

  /**
   * Matches attribute certificates by holder certificate and by the getOID attribute type. With
   * requireCertValidation true, only those valid at the current time match.
   */
  private List<X509AttributeCertificate> findAttributeCertsImpl(X509Certificate x509Certificate, String oid,
      boolean requireCertValidation) throws IOException, CertStoreException {
    List<X509AttributeCertificate> listX509AttributeCertificate = new ArrayList<>();
    X509AttrCertSelector attrSelector = new X509AttrCertSelector();
    attrSelector.setHolderCertificate(x509Certificate);
    if (requireCertValidation) {
      attrSelector.setAttributeCertificateValid(new Date());
    }
    attrSelector.addAttribute(ObjectIdentifier.of(getOID().getKey()));
    // With no store opened, the result is an empty list rather than an error.
    if (Objects.nonNull(attrCertStore)) {
      attrCertStore.getAttributeCertificates(attrSelector).forEach(attrCert -> listX509AttributeCertificate.add(attrCert));
    }
    return listX509AttributeCertificate;
  }

  @Override
  public X509AttributeCertificate getX509AttributeCertificate() {
    return this.x509AttributeCertificate;
  }

  /**
   * The single attribute type used for every attribute certificate lookup.
   */
  @Override
  public AvOIDS getOID() {
    return AvOIDS.FSZN_PAYER_REGISTRATION_NUMBER;
  }

  /**
   * The four public variants differ only in the proxy (null means direct) and in whether the
   * selected container's key is presented to the server.
   */
  @Override
  public CloseableHttpClient getCloseableHttpClientWithPersonalCertificate() {
    log.trace("begin getCloseableHttpClientWithPersonalCertificate");
    return getHttpClientWithCertificateImpl(null, true);
  }

  @Override
  public CloseableHttpClient getCloseableHttpClientWithPersonalCertificate(HttpHost proxy) {
    if (proxy != null) {
      log.trace("begin getCloseableHttpClientWithPersonalCertificate with proxy: " + proxy.getHostName() + ":" + proxy.getPort());
    }
    return getHttpClientWithCertificateImpl(proxy, true);
  }

  @Override
  public CloseableHttpClient getCloseableHttpClientWithROOTCertificate() {
    return getHttpClientWithCertificateImpl(null, false);
  }

  @Override
  public CloseableHttpClient getCloseableHttpClientWithROOTCertificate(HttpHost proxy) {
    return getHttpClientWithCertificateImpl(proxy, false);
  }

  /**
   * Returns null instead of throwing if any step fails, so callers must check the result. pkixbp
   * must come from initAvestProvider, and a personal client also needs initPrivateKey to have
   * chosen the container.
   */
  private CloseableHttpClient getHttpClientWithCertificateImpl(HttpHost proxy, boolean withPersonalCertificate) {
    CertPathTrustManagerParameters trustManagerParams = new CertPathTrustManagerParameters(pkixbp);
    CloseableHttpClient client = null;

    try {
      SSLContext sslContext = SSLContext.getInstance("AvTLS");
      // Initialized with the PKIX parameters, so server chains are checked against the
      // rootKeyStore anchors, the AvCA store and the configured revocation setting.
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trustManagerParams);
      TrustManager[] tm = tmf.getTrustManagers();

      // The key manager gets the personal store, the alias and the key; these are null until
      // initPrivateKey succeeds.
      if (withPersonalCertificate) {
        KeyManager[] kms = new KeyManager[] {
            new BrowserLikeKeyManagerImpl(personalKeyStore, aliasContainerName, privateKey) };
        sslContext.init(kms, tm, null);
      } else {
        // A null key manager array lets the context fall back to its provider's default key
        // material.
        sslContext.init(null, tm, null);
      }

      // Only these protocol versions are enabled on client sockets; a server that supports neither
      // fails the handshake.
      String[] protocols = new String[] {"TLSv1", "TLSv1.2"};

      // A null cipher suite list keeps the context defaults.
      SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, protocols, null,
          NoOptionHostNameVerifier.INSTANCE);
      // Each call builds its own registry and pooling manager, so clients never share a connection
      // pool; the pool takes https sockets from sslsf.
      Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
          .register("http", new PlainConnectionSocketFactory())
          .register("https", sslsf)
          .build();

      PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
          socketFactoryRegistry);

      // Because a connection manager is set, the builder takes sockets from its registry, and the
      // setSSLSocketFactory value is not what makes the connections.
      if (Objects.nonNull(proxy)) {
        client = HttpClients.custom()
            .setConnectionManager(connManager)
            .setProxy(proxy)
            .setSSLSocketFactory(sslsf)
            .build();
      } else {
        client = HttpClients.custom()
            .setConnectionManager(connManager)
            .setSSLSocketFactory(sslsf)
            .build();
      }
      log.trace("created CloseableHttpClient!");
    } catch (Exception e) {
      log.error("Error on create CloseableHttpClient with AvTLS!", e);
    }

    return client;
  }
}
