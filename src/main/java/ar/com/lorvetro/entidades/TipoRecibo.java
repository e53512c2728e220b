package ar.com.lorvetro.entidades;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Tipos de recibo que se ofrecen al cargar recibos cuando el patron del nombre no trae el tipo.
 */
public enum TipoRecibo {
	MENSUAL("Mensual"), AGUINALDO("Aguinaldo"), VACACIONES("Vacaciones"), LIQUIDACION_FINAL("Liquidación final");

	private final String nombre;

	TipoRecibo(String nombre) {
		this.nombre = nombre;
	}

	@Override
	public String toString() {
		// Only the display text. The server gets name() as "tipo", so renaming a constant changes
		// the request.
		return nombre;
	}

	/**
	 * @return los tipos ordenados por el nombre que se muestra
	 */
	public static List<TipoRecibo> ListaOrdenada() {
		List<TipoRecibo> lista = new ArrayList<TipoRecibo>(Arrays.asList(values()));
		// Sorting is by character code, not locale, so accented letters come after plain ones.
		lista.sort(Comparator.comparing(TipoRecibo::toString));
		return lista;
	}
}
