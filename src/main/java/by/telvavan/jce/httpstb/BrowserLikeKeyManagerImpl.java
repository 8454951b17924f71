/*
 * Client-side TLS X509KeyManager that ignores what the peer asks for. Every client query gets the
 * one alias fixed at construction, the chain under that alias in the key store, and the key passed
 * in. Server queries return null, so it never offers a server identity.
 */
package by.telvavan.jce.httpstb;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Как браузер с выбранным пользователем сертификатом: всегда предъявляет цепочку и ключ открытого контейнера,
 * какие бы издатели и типы ключей ни назвал сервер. Серверных ключей не предлагает.
 */
public class BrowserLikeKeyManagerImpl implements X509KeyManager {

  private static final Logger log = LoggerFactory.getLogger(BrowserLikeKeyManagerImpl.class);

  private final KeyStore keyStore;
  private final String alias;
  private final PrivateKey privateKey;

  public BrowserLikeKeyManagerImpl(KeyStore keyStore, String alias, PrivateKey privateKey) {
    this.keyStore = keyStore;
    this.alias = alias;
    this.privateKey = privateKey;
  }

  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers) {
    // Key type and issuers are ignored, so the fixed alias is offered even when the server names
    // other issuers.
    return new String[] {alias};
  }

  @Override
  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
    log.trace("chooseClientAlias: " + Arrays.toString(keyType) + " -> " + alias);
    return alias;
  }

  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return null;
  }

  @Override
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    return null;
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias) {
    try {
      // Reads under this.alias, not the parameter, and copies the result into an X509Certificate
      // array, so every stored entry must be an X.509 certificate.
      Certificate[] chain = keyStore.getCertificateChain(this.alias);
      return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    } catch (KeyStoreException e) {
      log.error("Error get certificate chain of container '" + this.alias + "'!", e);
      return null;
    }
  }

  @Override
  public PrivateKey getPrivateKey(String alias) {
    // Returns the constructor's key for any alias without consulting the key store. That key must
    // pair with the chain stored under the fixed alias.
    return privateKey;
  }
}
