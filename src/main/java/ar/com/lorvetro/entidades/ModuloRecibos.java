package ar.com.lorvetro.entidades;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configuracion del modulo de recibos ("recibo" en la pila): recuadros de firma de la pagina 1
 * (llx, lly, urx, ury), almacenes de software ofrecidos, carpeta de certificados del servidor y
 * patron del nombre de archivo. El patron tiene partes {tipo}, {dd}, {mm}, {aaaa} y cualquier otra
 * {nombre} de texto libre, por ejemplo "recibo_{legajo}_{mm}-{aaaa}".
 */
public class ModuloRecibos {

	/**
	 * Group 1 is the name inside the braces. An empty "{}" also counts as a part.
	 */
	private static final Pattern PARTE = Pattern.compile("\\{([^}]*)\\}");

	private int[] coordsEmpleador;
	private int[] coordsConformidad;
	private int[] coordsDisconformidad;
	private List<String> listaAlmacenesSoftware;
	private String rutaCertificados;
	private String patron;
	/**
	 * Not read from JSON. It stays false until actualizarConfDisconf runs.
	 */
	public transient boolean igualesConfDisconf;

	public int[] getCoordsEmpleador() {
		return coordsEmpleador;
	}

	public int[] getCoordsConformidad() {
		return coordsConformidad;
	}

	public int[] getCoordsDisconformidad() {
		return coordsDisconformidad;
	}

	public List<String> getListaAlmacenesSoftware() {
		return listaAlmacenesSoftware;
	}

	public String getRutaCertificados() {
		return rutaCertificados;
	}

	/**
	 * Si los recuadros de conformidad y disconformidad coinciden, la firma del empleado debe decir
	 * cual eligio.
	 */
	public void actualizarConfDisconf() {
		// Two missing boxes (both null) also count as equal.
		igualesConfDisconf = Arrays.equals(coordsConformidad, coordsDisconformidad);
	}

	public boolean patronConTipoRecibo() {
		return patron.contains("{tipo}");
	}

	public boolean patronConFechaCompleta() {
		return patron.contains("{dd}") && patron.contains("{mm}") && patron.contains("{aaaa}");
	}

	/**
	 * @return la fecha que da el nombre segun el patron; sin dia se toma el 1, sin mes o año los
	 *         de hoy, y hoy si el nombre no sigue el patron
	 */
	public LocalDate calcularFechaPorDefecto(String nombreArchivo) {
		LocalDate hoy = LocalDate.now();
		List<String> partes = new ArrayList<String>();
		StringBuilder regex = new StringBuilder();
		// The extension is cut from both the pattern and the name, so "recibo_{mm}.pdf" also
		// matches "recibo_03.PDF".
		String patronSinExtension = sinExtension(patron);
		Matcher m = PARTE.matcher(patronSinExtension);
		int fin = 0;
		while (m.find()) {
			// The literal text is quoted so dots or brackets in the pattern match themselves.
			regex.append(Pattern.quote(patronSinExtension.substring(fin, m.start())));
			partes.add(m.group(1));
			// Date parts need exactly 4 or 2 digits. Free parts are lazy, so the literal text
			// after them decides where they end.
			regex.append(m.group(1).equals("aaaa") ? "(\\d{4})"
					: m.group(1).equals("dd") || m.group(1).equals("mm") ? "(\\d{2})" : "(.+?)");
			fin = m.end();
		}
		regex.append(Pattern.quote(patronSinExtension.substring(fin)));
		// matches needs the whole name, not just a prefix.
		Matcher nombre = Pattern.compile(regex.toString()).matcher(sinExtension(nombreArchivo));
		if (!nombre.matches()) {
			return hoy;
		}
		// Pattern "recibo_{legajo}_{mm}-{aaaa}" with "recibo_123_03-2024" gives 1 March 2024.
		int dia = 1, mes = hoy.getMonthValue(), anio = hoy.getYear();
		for (int i = 0; i < partes.size(); i++) {
			String valor = nombre.group(i + 1);
			switch (partes.get(i)) {
			// If a part repeats, the last value wins.
			case "dd":
				dia = Integer.parseInt(valor);
				break;
			case "mm":
				mes = Integer.parseInt(valor);
				break;
			case "aaaa":
				anio = Integer.parseInt(valor);
				break;
			default:
			}
		}
		// Month 13, or day 31 with month 02, is rejected here and gives today.
		try {
			return LocalDate.of(anio, mes, dia);
		} catch (DateTimeException e) {
			return hoy;
		}
	}

	private static String sinExtension(String nombre) {
		// Removes the last dot and the text after it, unless that text has braces or path
		// separators. So "{mm}.{aaaa}" keeps "{aaaa}" and a dot in a folder name is left.
		return nombre.replaceFirst("\\.[^.{}/\\\\]*$", "");
	}
}
