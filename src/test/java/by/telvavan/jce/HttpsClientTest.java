/*
 * Checks the two HTTPS clients built by JceInitService against short-lived local TLS servers.
 * start() installs the test PKI under a fresh user.home, boots the Spring context, starts the
 * provider and opens the IVANOV container, in that order, so the personal client has a key and
 * certificate to present. Each test builds a server whose certificate chains to a chosen issuer,
 * then sends one GET through get(), which also stops the server. It then checks the status code or
 * the exception. When client authentication is on, the server handler records the client
 * certificate in clientSeen, and the test reads it after the response.
 */
package by.telvavan.jce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import by.telvavan.jce.config.AppConfig;
import by.telvavan.jce.init.JceInitService;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class HttpsClientTest {

    private static TestPki pki;
    private static AnnotationConfigApplicationContext ctx;
    private static JceInitService init;
    /**
     * Written on the server's handler thread only when client authentication is required. The test
     * reads it after the request returns, so it holds the certificate of the last such request.
     */
    private static Certificate clientSeen;

    @BeforeAll
    static void start() throws Exception {
        pki = new TestPki().install();
        ctx = new AnnotationConfigApplicationContext(AppConfig.class);
        init = ctx.getBean(JceInitService.class);
        init.initAvestProvider();
        // Opens the IVANOV container with its password and no attribute certificate; the
        // personal-certificate test expects this certificate to reach the server.
        init.initPrivateKey(TestPki.IVANOV, "1111", null);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    /** HTTPS-сервер на 127.0.0.1 с сертификатом для host от issuer, доверяющий корню тестовой PKI. */
    private static HttpsServer server(String host, X509Certificate issuer, KeyPair issuerKeys, boolean needClientAuth) throws Exception {
        KeyPair keys = TestPki.keys();
        // Leaf certificate with serial 10, valid from yesterday for a year and signed with
        // issuerKeys; the host name goes only into the CN.
        X509Certificate cert = TestPki.issue("CN=" + host, keys, issuer, issuerKeys.getPrivate(), 10, false);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null);
        // The key entry carries the chain leaf then issuer, so the client receives the issuer
        // certificate in the handshake; "pw" must match the password given to kmf.init below.
        ks.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), new Certificate[] {cert, issuer});
        ks.setCertificateEntry("root", pki.root);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "pw".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 lets the system pick a free port, which is read back through getAddress();
        // backlog 0 means the default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                // Runs for each new connection; with needClientAuth true the handshake fails if
                // the client presents no certificate.
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(p);
            }
        });
        server.createContext("/", exchange -> {
            if (needClientAuth) {
                // Element 0 of the peer chain is the client's own certificate.
                clientSeen = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            }
            // Length -1 sends status 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static int get(CloseableHttpClient client, HttpsServer server) throws Exception {
        // Closes the client in every case. The finally stops the server even when the request
        // throws, so servers built for the failing cases do not keep running.
        try (client) {
            return client.execute(new HttpGet("https://127.0.0.1:" + server.getAddress().getPort() + "/"))
                    .getStatusLine().getStatusCode();
        } finally {
            server.stop(0);
        }
    }

    @Test
    void personalClientPresentsContainerCertificate() throws Exception {
        assertEquals(200, get(init.getCloseableHttpClientWithPersonalCertificate(), server("127.0.0.1", pki.root, pki.rootKeys, true)));
        assertEquals(pki.ivanov, clientSeen);
    }

    @Test
    void rootClientTrustsOnlyTheRootForTheHost() throws Exception {
        // A server chained to the test root and reached at the name in its CN is accepted.
        assertEquals(200, get(init.getCloseableHttpClientWithROOTCertificate(), server("127.0.0.1", pki.root, pki.rootKeys, false)));
        KeyPair otherKeys = TestPki.keys();
        // A self-signed CA unrelated to the installed root; a server under it must fail the
        // handshake with an SSLException.
        X509Certificate other = TestPki.issue("CN=Other Root", otherKeys, null, otherKeys.getPrivate(), 1, true);
        HttpsServer untrusted = server("127.0.0.1", other, otherKeys, false);
        assertThrows(SSLException.class, () -> get(init.getCloseableHttpClientWithROOTCertificate(), untrusted));
        HttpsServer otherHost = server("other.example", pki.root, pki.rootKeys, false);
        assertThrows(SSLPeerUnverifiedException.class, () -> get(init.getCloseableHttpClientWithROOTCertificate(), otherHost));
    }
}
