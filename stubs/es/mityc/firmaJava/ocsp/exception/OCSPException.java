// Pequeño sustituto de la biblioteca externa es.mityc, que ningún repositorio publica;
// escrito a partir de sus llamadores.
package es.mityc.firmaJava.ocsp.exception;

/**
 * Error en la consulta OCSP.
 */
public class OCSPException extends Exception {

	private static final long serialVersionUID = 1L;

	public OCSPException(String mensaje) {
		super(mensaje);
	}

	public OCSPException(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}

}
