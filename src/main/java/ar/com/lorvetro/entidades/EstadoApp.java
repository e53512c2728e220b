package ar.com.lorvetro.entidades;

/**
 * Etapa de la aplicacion. Las tres etapas sobre documentos conocen el estado del documento en curso
 * y el alcanzado, que alimentan el contador "(n/m)" y la barra de progreso.
 */
public enum EstadoApp {
	/**
	 * These two stages have no document states, so both getters return null and callers must check
	 * before counting.
	 */
	EN_ESPERA("Esperando", null, null),
	DESCARGA_METADATOS("Buscando", null, null),
	DESCARGANDO("Descargando", EstadoDoc.DESCARGANDO, EstadoDoc.DESCARGADO),
	FIRMANDO("Firmando", EstadoDoc.FIRMANDO, EstadoDoc.FIRMADO),
	SUBIENDO("Subiendo", EstadoDoc.SUBIENDO, EstadoDoc.SUBIDO);

	private final String nombre;
	private final EstadoDoc estadoPrevio;
	private final EstadoDoc estadoCompleto;

	EstadoApp(String nombre, EstadoDoc estadoPrevio, EstadoDoc estadoCompleto) {
		this.nombre = nombre;
		this.estadoPrevio = estadoPrevio;
		this.estadoCompleto = estadoCompleto;
	}

	public String getNombre() {
		return nombre;
	}

	public EstadoDoc getEstadoPrevio() {
		return estadoPrevio;
	}

	public EstadoDoc getEstadoCompleto() {
		return estadoCompleto;
	}
}
