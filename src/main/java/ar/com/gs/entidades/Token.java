package ar.com.gs.entidades;

import sun.security.pkcs11.SunPKCS11;

/**
 * A PKCS#11 token as shown in the UI; only the three-argument constructor builds the provider
 * configuration.
 */
public class Token {
	private String mar;
	private String mod;
	private String driver;

	private boolean connected=false;

	private SunPKCS11 provider;
	private String pkcs11ConfigSettings;

	public SunPKCS11 getProvider() {
		return provider;
	}


	/**
	 * Crea el token solo con el nombre que mostrara, sin modelo ni driver.
	 * @param marca
	 */
	public Token(String marca) {
		// Model is set to empty so toString never prints "null"; driver and config stay null.
		this.mar = marca;
		this.mod = "";
	}

	public String getMar() {
		return mar;
	}
	public void setMar(String mar) {
		this.mar = mar;
	}
	public String getMod() {
		return mod;
	}
	public void setMod(String mod) {
		this.mod = mod;
	}

	public String toString() {
		String marcaRecortada=this.mar;
		// Brands longer than 8 characters are cut: "ABCDEFGHIJ" shows as "ABCDEFGH.".
		if(mar.length()>8) {
			marcaRecortada=mar.substring(0, 8)+".";
		}
		return marcaRecortada+" "+this.mod;
	}

	public void setProvider(SunPKCS11 prov) {
		this.provider=prov;
	}


	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Arma la configuracion PKCS#11 a partir de la marca, el modelo y el driver.
	 * @param marca
	 * @param modelo
	 * @param driver
	 */
	public Token(String marca, String modelo,String driver) {
		this.connected=false;
		this.mar = marca;
		this.mod = modelo;
		this.driver = driver;
		// Spaces become underscores in the name line, e.g. brand "Safe Net", model "5110" gives
		// "name=Safe_Net_5110"; the library line takes the driver path as is.
		this.pkcs11ConfigSettings = "name=" + mar.replace(" ", "_") + "_"
				+ mod.replace(" ", "_") + "\n" + "library=" + driver;
	}

	public String getPkcs11ConfigSettings() {
		return pkcs11ConfigSettings;
	}


}
