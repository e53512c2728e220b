package ar.com.gs.controladores;

/**
 * Aviso de la busqueda de tokens cuando se conecta uno nuevo.
 */
public interface TokenConectadoCallback {

	/**
	 * Called on the Swing event thread, once per token found.
	 */
	void tokenConectado();
}
