package ar.com.lorvetro.entidades;

/**
 * Usuario de la pila, tal como llega del servidor en "usuario".
 */
public class Usuario {

	private String acceso;
	private boolean cloudKeystore;

	/**
	 * Used as the .p12 file name in Metadatos.rutaCertEnServer.
	 */
	public String getAcceso() {
		return acceso;
	}

	/**
	 * @return si el usuario tiene su certificado guardado en el servidor
	 */
	public boolean hasCloudKeystore() {
		return cloudKeystore;
	}
}
