/*
 * Holds one certificate found in a keystore, with its alias, private key and chain. It also keeps
 * the whole days left until expiry, fixed once when the object is built. The provider starts null
 * and is attached later through setProvider.
 */
package ar.com.gs.entidades;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Certificado {

	private String alias;

	private X509Certificate cert;

	private PrivateKey key;

	private Certificate[] certificateChain;

	private long diasAExpirar;
	
	private Provider provider;

	public Certificado(String alias, X509Certificate cert, PrivateKey pk, Certificate[] certificateChain) {
		this.alias=alias;
		this.cert = cert;
		this.key = pk;
		this.certificateChain = certificateChain;
		Date today = new Date();
		Date certDate =cert.getNotAfter();
		long diff = certDate.getTime() - today.getTime() ;
		// The conversion truncates toward zero: 36 hours left gives 1, 12 hours past expiry gives
		// 0, and three days past gives -3.
		this.diasAExpirar = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
	}

	public X509Certificate getCert() {
		return cert;
	}

	public PrivateKey getKey() {
		return key;
	}

	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	public String getAlias() {
		return alias;
	}

	public long getDiasAExpirar() {
		return diasAExpirar;
	}

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

}
