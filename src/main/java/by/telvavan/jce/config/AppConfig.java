/*
 * Spring configuration that scans every component under by.telvavan.jce and loads jce.properties
 * from the classpath. It also holds one setting, the revocation-check flag. equals, hashCode and
 * toString depend on that flag alone.
 */
package by.telvavan.jce.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ComponentScan(basePackages = {"by.telvavan.jce"})
@PropertySource("classpath:jce.properties")
public class AppConfig {
    
	// The ":true" suffix makes revocation checking on when the property is absent from
	// jce.properties.
	@Value("${jceprov.config.certverifyRevocationEnabled:true}")
	private boolean certverifyRevocationEnabled;

	public boolean isCertverifyRevocationEnabled() {
		return certverifyRevocationEnabled;
	}

	public void setCertverifyRevocationEnabled(boolean certverifyRevocationEnabled) {
		this.certverifyRevocationEnabled = certverifyRevocationEnabled;
	}
	
	@Override
	public boolean equals(final Object o) {
	    if (o == this) return true;
	    if (!(o instanceof AppConfig)) return false;
	    final AppConfig other = (AppConfig) o;
	    // The canEqual check lets a subclass refuse equality with a plain AppConfig, so equals
	    // stays symmetric.
	    if (!other.canEqual(this)) return false;
	    if (this.isCertverifyRevocationEnabled() != other.isCertverifyRevocationEnabled()) return false;
	    return true;
	}

	protected boolean canEqual(final Object other) {
	    return other instanceof AppConfig;
	}

	@Override
	public int hashCode() {
	    final int PRIME = 59;
	    int result = 1;
	    // With result starting at 1, the hash is 1*59+79 = 138 when the flag is true and 1*59+97 =
	    // 156 when it is false.
	    result = result * PRIME + (this.isCertverifyRevocationEnabled() ? 79 : 97);
	    return result;
	}

	@Override
	public String toString() {
	    return "AppConfig(certverifyRevocationEnabled=" + this.isCertverifyRevocationEnabled() + ")";
	}
}
