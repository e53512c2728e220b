package ar.com.lorvetro.entidades;

/**
 * Estados por los que pasa un documento; todo documento empieza CARGADO.
 */
public enum EstadoDoc {
	/**
	 * WorkerSubida sends only FIRMADO documents, and a failed upload goes back to FIRMADO.
	 */
	CARGADO, DESCARGANDO, DESCARGADO, NOEXISTE, FIRMANDO, FIRMADO, INVALIDO, SUBIENDO, SUBIDO
}
