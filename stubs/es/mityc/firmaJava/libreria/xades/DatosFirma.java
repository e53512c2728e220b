// Pequeño sustituto de la biblioteca externa es.mityc, que ningún repositorio publica;
// escrito a partir de sus llamadores.
package es.mityc.firmaJava.libreria.xades;

import java.security.cert.CertPath;
import java.util.Date;

/**
 * Datos del firmante y fecha de una firma.
 */
public class DatosFirma {

	private final CertPath cadenaFirma;
	private final Date fechaFirma;

	public DatosFirma(CertPath cadenaFirma, Date fechaFirma) {
		this.cadenaFirma = cadenaFirma;
		this.fechaFirma = fechaFirma;
	}

	public CertPath getCadenaFirma() {
		return cadenaFirma;
	}

	/** Fecha firmada, o null si la firma no la trae */
	public Date getFechaFirma() {
		return fechaFirma;
	}

}
