/*
 * Command-line run of the signing path: builds a Spring context from AppConfig, starts the Avest
 * provider, lists container names, loads the named container's key with the given password, signs
 * the file's bytes as a detached signature and prints whether that signature verifies.
 */
import by.telvavan.jce.config.AppConfig;
import by.telvavan.jce.init.JceInitService;
import by.telvavan.jce.sgn.JceSgnService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.UnrecoverableKeyException;
import java.util.Collections;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Пример из README: подписать файл ключом контейнера (открепленная подпись), проверить подпись.
 * Запуск: java ... example/SignExample.java <контейнер> <пароль> <файл>
 */
public class SignExample {

    public static void main(String[] args) throws Exception {
        // Exactly three arguments are required: container, password and file path. Any other count
        // ends the run with exit status 2.
        if (args.length != 3) {
            System.err.println("Usage: SignExample <container> <password> <file>");
            System.exit(2);
        }
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class)) {
            JceInitService init = ctx.getBean(JceInitService.class);
            JceSgnService sgn = ctx.getBean(JceSgnService.class);
            System.out.println(init.initAvestProvider());
            System.out.println("Containers: " + Collections.list(init.getAliasContainerNames()));
            try {
                if (!init.initPrivateKey(args[0], args[1], null)) {
                    System.out.println("Error: no key in container '" + args[0] + "'");
                    return;
                }
                byte[] data = Files.readAllBytes(Path.of(args[2]));
                System.out.println(sgn.verifySignDetached(data, sgn.signDetached(data)));
            } catch (UnrecoverableKeyException e) {
                // An UnrecoverableKeyException from the try block is reported as a wrong password.
                // A missing key instead shows up as false from initPrivateKey.
                System.out.println("Error: wrong password of container '" + args[0] + "': " + e.getMessage());
            } finally {
                // This also runs after the early return for a missing key, so the provider is
                // closed on every path through the inner try.
                System.out.println(init.closeAvestProvider());
            }
        }
    }
}
