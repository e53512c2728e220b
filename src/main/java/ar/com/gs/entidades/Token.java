package ar.com.gs.entidades;

import sun.security.pkcs11.SunPKCS11;

/**
 * A PKCS#11 token as shown in the UI; only the three-argument constructor builds the provider
 * configuration.
 */
public class Token {
	private String marca;
	private String modelo;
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
		this.marca = marca;
		this.modelo = "";
	}

	public String getMarca() {
		return marca;
	}
	public void setMarca(String marca) {
		this.marca = marca;
	}
	public String getModelo() {
		return modelo;
	}
	public void setModelo(String modelo) {
		this.modelo = modelo;
	}

	public String toString() {
		String marcaRecortada=this.marca;
		// Brands longer than 8 characters are cut: "ABCDEFGHIJ" shows as "ABCDEFGH.".
		if(marca.length()>8) {
			marcaRecortada=marca.substring(0, 8)+".";
		}
		return marcaRecortada+" "+this.modelo;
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
		this.marca = marca;
		this.modelo = modelo;
		this.driver = driver;
		// Spaces become underscores in the name line, e.g. brand "Safe Net", model "5110" gives
		// "name=Safe_Net_5110"; the library line takes the driver path as is.
		this.pkcs11ConfigSettings = "name=" + marca.replace(" ", "_") + "_"
				+ modelo.replace(" ", "_") + "\n" + "library=" + driver;
	}

	public String getPkcs11ConfigSettings() {
		return pkcs11ConfigSettings;
	}


}
