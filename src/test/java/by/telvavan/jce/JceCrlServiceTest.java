/*
 * Exercises JceCrlService in five ways: downloading revocation lists over HTTP into
 * ~/.avpki/CA/crls, listing the stored lists, checking serials against them, reading stored lists
 * at startup, and downloading through a proxy. One local HTTP server, shared by all tests, serves
 * the genuine root list and a list that names the root as issuer. Each test works in a fresh
 * user.home from TestPki.install(), so stored lists do not carry over between tests. The Spring
 * context is created only after the files are in place.
 */
package by.telvavan.jce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.jce.config.AppConfig;
import by.telvavan.jce.crl.JceCrlService;
import by.telvavan.jce.domain.X509CRLData;
import by.telvavan.jce.init.JceInitService;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class JceCrlServiceTest {

    private static TestPki pki;
    private static HttpServer server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        pki = new TestPki();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/root.crl", pki.crl.getEncoded());
        // список с именем корня, подписанный чужим ключом
        serve("/forged.crl", TestPki.crl(pki.root, TestPki.keys().getPrivate(), 2).getEncoded());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/root.crl";
    }

    private static void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // The content length is the exact body size, so the client reads exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** Новая папка user.home с корнем, но без CA/crls, и контекст с запущенным провайдером над ней. */
    private static AnnotationConfigApplicationContext context() throws Exception {
        pki.install();
        // The file must go before its folder, since Files.delete fails on a non-empty directory.
        Files.delete(pki.home.resolve(".avpki/CA/crls/root.crl"));
        Files.delete(pki.home.resolve(".avpki/CA/crls"));
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class);
        // The provider starts after the files are arranged, so it sees the tree without the crls
        // folder.
        ctx.getBean(JceInitService.class).initAvestProvider();
        return ctx;
    }

    @Test
    void downloadsListsAndChecksRevokedSerials() throws Exception {
        try (AnnotationConfigApplicationContext ctx = context()) {
            JceCrlService crls = ctx.getBean(JceCrlService.class);
            // With no crls folder, the test expects checkCrl to fail with a NullPointerException.
            assertThrows(NullPointerException.class, crls::checkCrl);
            Path dir = Files.createDirectories(Path.of(System.getProperty("user.home"), ".avpki/CA/crls"));

            // The missing path has no handler, and the forged list is signed with another key; the
            // test expects only the genuine list to come back.
            List<X509CRLData> updated = crls.updateCrl(List.of(url, url.replace("root", "missing"), url.replace("root", "forged")));
            assertEquals(1, updated.size());
            X509CRLData data = updated.get(0);
            assertEquals(url, data.getUrl());
            assertTrue(Files.exists(Path.of(data.getFile())) && Path.of(data.getFile()).getParent().equals(dir));
            // The size is the byte length of the DER list as served.
            assertEquals(pki.crl.getEncoded().length, data.getSize());
            assertEquals(pki.root.getSubjectDN().getName(), data.getIssuerDN());
            // TestPki sets nextUpdate one day after thisUpdate.
            assertTrue(data.getThisUpdate().isBefore(data.getNextUpdate()));
            assertFalse(data.getUpdated().isAfter(LocalDateTime.now()));

            List<X509CRLData> listed = crls.checkCrl();
            assertEquals(1, listed.size());
            assertEquals(data.getFile(), listed.get(0).getFile());
            assertEquals(data.getNextUpdate(), listed.get(0).getNextUpdate());

            // Serial 3 is PETROV's certificate and the only entry in the root list; serial 2 is
            // IVANOV's.
            assertEquals(List.of("3"), crls.revokedListCrls());
            assertTrue(crls.revokedCert("3"));
            assertFalse(crls.revokedCert("2"));
        }
    }

    @Test
    void readsStoredListsAtStart() throws Exception {
        // install() keeps CA/crls/root.crl and no provider is started here, so the revoked serial
        // must be known from the stored list once the context is up.
        pki.install();
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class)) {
            assertTrue(ctx.getBean(JceCrlService.class).revokedCert("3"));
        }
    }

    @Test
    void downloadsThroughConfiguredProxy() throws Exception {
        // Set before the context is created; the proxy is the local server itself, which answers
        // the proxied request by its /root.crl path.
        System.setProperty("jceprov.config.updatecrl.proxy", "true");
        System.setProperty("jceprov.config.updatecrl.proxy.host", "127.0.0.1");
        System.setProperty("jceprov.config.updatecrl.proxy.port", String.valueOf(server.getAddress().getPort()));
        try (AnnotationConfigApplicationContext ctx = context()) {
            Files.createDirectories(Path.of(System.getProperty("user.home"), ".avpki/CA/crls"));
            // адрес не разрешается: CRL приходит только через прокси
            assertEquals(1, ctx.getBean(JceCrlService.class).updateCrl(List.of("http://crl.invalid/root.crl")).size());
        } finally {
            // Cleared in finally so the switch is removed even when the assertion fails; host and
            // port are left set.
            System.clearProperty("jceprov.config.updatecrl.proxy");
        }
    }
}
