/* Stand-in for Avest's JCE provider: written from this library's calls. */
package by.avest.crypto.pkcs11.provider;

import java.security.Security;

public class ProviderFactory {

    private ProviderFactory() {
    }

    /** Makes the AvUniversal provider and adds it to java.security.Security. */
    public static AvestProvider addAvUniversalProvider() {
        AvestProvider provider = new AvestProvider();
        Security.addProvider(provider);
        return provider;
    }
}
