/*
 * Logs the TLS session's cipher suite, protocol, host name and peer host at trace level, then lets
 * HttpClient's default host name verifier decide. The result always matches that verifier. One
 * shared INSTANCE is handed to the SSL socket factory.
 */
package by.telvavan.jce.httpstb;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class NoOptionHostNameVerifier implements HostnameVerifier {

  private static final Logger log = LoggerFactory.getLogger(NoOptionHostNameVerifier.class);

  public static final NoOptionHostNameVerifier INSTANCE = new NoOptionHostNameVerifier();

  private static final HostnameVerifier DEFAULT = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

  @Override
  public boolean verify(String hostname, SSLSession session) {
    log.trace("CipherSuite: " + session.getCipherSuite()  + "; Protocol: " + session.getProtocol() + "; hostname: " + hostname + "; PeerHost: " + session.getPeerHost());
    // Logging is all this class adds; every accept or reject decision is made by DEFAULT.
    return DEFAULT.verify(hostname, session);
  }

  @Override
  public String toString() {
    return "NO_OP";
  }
}
