package ar.com.lorvetro.entidades;

/**
 * Modo en que corre el programa: firma de documentos, firma de recibos (la pila tiene recibos) o
 * carga de recibos desde el disco del usuario.
 */
public enum ModoDeEjecucion {
	/**
	 * CARGA_RECIBOS posts new receipts. The other two modes PUT over an existing server file.
	 */
	FIRMA_DOCUMENTOS, FIRMA_RECIBOS, CARGA_RECIBOS
}
