package ar.com.lorvetro.entidades;

/**
 * Tipo de firma de un documento. El orden importa: la lista se ordena en forma descendente, asi que
 * los recibos quedan primero.
 */
public enum TipoFirma {
	/**
	 * Keep REC last so receipts stay first when sorted descending.
	 */
	PDF, XML, REC
}
