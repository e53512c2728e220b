package ar.com.lorvetro.entidades;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Documento de la pila. Gson lo arma desde el JSON del servidor, asi que los campos del JSON son
 * los nombres de sus campos; el archivo local, la vista previa y el estado son transient.
 */
public class Documento {

	private int id;
	private String fileName;
	private String webResource;
	private TipoFirma tif;
	/**
	 * Gson uses the no-argument constructor, so a missing enConformidad stays true and estado
	 * starts CARGADO.
	 */
	private boolean enConformidad = true;
	private transient EstadoDoc estado = EstadoDoc.CARGADO;
	private transient File archivo;
	private transient String tempFilePath;
	private transient BufferedImage preview;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public TipoFirma getTif() {
		return tif;
	}

	public void setTif(TipoFirma tif) {
		this.tif = tif;
	}

	/**
	 * A document with no tif is not a receipt.
	 */
	public boolean isRecibo() {
		return TipoFirma.REC.equals(tif);
	}

	public EstadoDoc getEstado() {
		return estado;
	}

	public void setEstado(EstadoDoc estado) {
		this.estado = estado;
	}

	public boolean getEnConformidad() {
		return enConformidad;
	}

	public void setEnConformidad(boolean enConformidad) {
		this.enConformidad = enConformidad;
	}

	public String stringConformidad() {
		return enConformidad ? "En conformidad" : "En disconformidad";
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * @return el nombre del archivo sin las carpetas
	 */
	public String getPrintableFileName() {
		// Drops the folders using this platform's separator.
		return new File(fileName).getName();
	}

	/**
	 * @return la ruta del servidor codificada como un solo segmento de URL
	 */
	public String getEncodedWebResource() {
		// "/" becomes %2F and a space becomes "+", so "a/b c.pdf" gives "a%2Fb+c.pdf".
		return URLEncoder.encode(webResource, StandardCharsets.UTF_8);
	}

	public void setArchivo(File archivo) {
		this.archivo = archivo;
	}

	/**
	 * Needs setArchivo first.
	 */
	public void obtenerNombreDesdeArchivo() {
		this.fileName = archivo.getName();
	}

	public String getFilePath() {
		return archivo.getParent();
	}

	/**
	 * @return el archivo a firmar
	 */
	public String getFullFilePath() {
		return archivo.getAbsolutePath();
	}

	/**
	 * La firma va a un archivo temporal nuevo, para no tocar los recibos tomados del disco del
	 * usuario.
	 */
	public void setTempFilePath() {
		try {
			// For a non-empty name, "__" keeps the prefix at the three characters createTempFile
			// needs. "recibo.pdf" gives "recibo__<random>_firmado.pdf".
			File temp = File.createTempFile(nombreSinExtension() + "__", "_firmado" + extension());
			// The file is removed only when the JVM exits normally, so the upload must happen in
			// the same run.
			temp.deleteOnExit();
			this.tempFilePath = temp.getAbsolutePath();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return la ruta temporal, si se pidio, o la del archivo con "_firmado" antes de la extension
	 */
	public String getFullSignedFilePath() {
		if (tempFilePath != null) {
			return tempFilePath;
		}
		// "/x/recibo.pdf" gives "/x/recibo_firmado.pdf", next to the original.
		return new File(archivo.getParentFile(), nombreSinExtension() + "_firmado" + extension()).getAbsolutePath();
	}

	public void setPreview(BufferedImage preview) {
		this.preview = preview;
	}

	public void imprimirPorConsola() {
		System.out.println("Documento " + id + ": " + fileName + " [" + tif + "] " + estado + ", "
				+ stringConformidad() + ", recurso: " + webResource + ", archivo: " + archivo);
	}

	private String nombreSinExtension() {
		String nombre = archivo.getName();
		int punto = nombre.lastIndexOf('.');
		// A leading dot does not start an extension: ".datos" keeps its whole name and extension()
		// is "".
		return punto > 0 ? nombre.substring(0, punto) : nombre;
	}

	private String extension() {
		String nombre = archivo.getName();
		int punto = nombre.lastIndexOf('.');
		return punto > 0 ? nombre.substring(punto) : "";
	}
}
