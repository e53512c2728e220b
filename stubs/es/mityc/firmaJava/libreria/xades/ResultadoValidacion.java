// Pequeño sustituto de la biblioteca externa es.mityc, que ningún repositorio publica;
// escrito a partir de sus llamadores.
package es.mityc.firmaJava.libreria.xades;

/**
 * Resultado de validar una firma.
 */
public class ResultadoValidacion {

	private final boolean validate;
	private final String log;
	private final DatosFirma datosFirma;

	public ResultadoValidacion(boolean validate, String log, DatosFirma datosFirma) {
		this.validate = validate;
		this.log = log;
		this.datosFirma = datosFirma;
	}

	public boolean isValidate() {
		return validate;
	}

	public DatosFirma getDatosFirma() {
		return datosFirma;
	}

	/** Motivo del fallo, vacío si la firma es válida */
	public String getLog() {
		return log;
	}

}
