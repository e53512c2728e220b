/*
 * Entry point for receipt-loading mode. run prepares the signer state through the inherited steps
 * and then shows a file chooser. The chosen PDFs become Documento entries in the document list
 * that PrincipalBase holds, and signing is then enabled. The chooser folder is kept in
 * rutaArchivos, so the next chooser opens where the last selection was made. Each receipt's id is
 * the list size at the moment it is added, so ids run 0..n-1 in list order.
 */
package ar.com.lorvetro.controladores;

import ar.com.lorvetro.entidades.Documento;
import ar.com.lorvetro.entidades.EstadoApp;
import ar.com.lorvetro.entidades.EstadoDoc;
import ar.com.lorvetro.entidades.Filtro;
import ar.com.lorvetro.entidades.Metadatos;
import ar.com.lorvetro.entidades.ModoDeEjecucion;
import ar.com.lorvetro.entidades.TipoFirma;
import ar.com.lorvetro.entidades.TipoRecibo;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class PrincipalCargaRecibo extends PrincipalBase {

	private List<TipoRecibo> tiposDeRecibo;

	public PrincipalCargaRecibo(String[] args) {
		super(args);
	}

	public static void main(String[] args) {
		new PrincipalCargaRecibo(args).run();
	}

	@Override
	public void run() {
		iniciarCertController(this);
		descargarMetadatos();
		cargarPropiedades();
		// The state changes before the chooser opens, so the frame reflects it while the user is
		// still choosing.
		estadoApp = EstadoApp.DESCARGANDO;
		getFrame().labelProgreso.setText("Recibos seleccionados");
		lanzarFileChooser();
		getFrame().actualizarPorModoEjecucion();

		getFrame().habilitarFirmado();
	}

	/**
	 * Lanza el selector de archivos y agrega a la lista de documentos los recibos
	 * PDF seleccionados (o los PDF del directorio elegido).
	 */
	private void lanzarFileChooser() {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fc.setFileFilter(new FileNameExtensionFilter("PDF Documents", "pdf"));
		fc.setDialogTitle("Seleccione uno o mas recibos");
		fc.setMultiSelectionEnabled(true);
		// An empty rutaArchivos means no folder is stored yet, and the chooser keeps its own
		// default start folder.
		if (!rutaArchivos.equals("")) {
			fc.setCurrentDirectory(new File(rutaArchivos));
		}
		int seleccion = fc.showOpenDialog(getFrame().getContentPane());
		// Both the error and the cancel outcome end the program with status 1, because this mode
		// has nothing to sign without receipts.
		if (seleccion == JFileChooser.ERROR_OPTION) {
			JOptionPane.showMessageDialog(getFrame(), "Ocurrio un error, intente mas tarde.", "Insane error",
					JOptionPane.ERROR_MESSAGE);
			finalizar(1);
		}
		if (seleccion == JFileChooser.CANCEL_OPTION) {
			JOptionPane.showMessageDialog(getFrame(), "No se seleccionaron recibos.", "Insane error",
					JOptionPane.ERROR_MESSAGE);
			finalizar(1);
		}
		if (seleccion == JFileChooser.APPROVE_OPTION) {
			System.out.println("filechooser correcto");
			File f = new File(fc.getSelectedFile().getAbsolutePath());
			if (f.exists()) {
				// A fresh list is installed only when the selection exists, so each confirmed
				// selection replaces earlier documents instead of appending to them.
				setDocumentos(new ArrayList<Documento>());
				// For a directory, only that directory's files accepted by Filtro are loaded, and
				// the remembered folder becomes the directory's parent.
				if (fc.getSelectedFile().isDirectory()) {
					rutaArchivos = f.getParent();
					File[] ficheros = f.listFiles(new Filtro(".pdf"));
					// listFiles returns null when the directory cannot be read, and the null check
					// then ends the loop with no receipts.
					for (int x = 0; ficheros != null && x < ficheros.length; x++) {
						crearRecibo(ficheros[x]);
					}
				} else {
					File[] files = fc.getSelectedFiles();
					for (int x = 0; x < files.length; x++) {
						// The first selected file decides the remembered folder, because all files
						// in one selection share the same parent.
						if (x == 0)
							rutaArchivos = files[x].getAbsoluteFile().getParent();
						// The chooser filter only limits what is shown, so the extension is
						// checked again, ignoring case: "RECIBO.PDF" passes and "notas.txt" is
						// skipped.
						if (files[x].getName().toLowerCase().endsWith("pdf"))
							crearRecibo(files[x]);
					}
				}
			}
		}
	}

	private void crearRecibo(File file) {
		Documento docTemp = new Documento();
		docTemp.setArchivo(file);
		docTemp.obtenerNombreDesdeArchivo();
		// With two receipts already in the list, the next one gets id 2, which matches its index
		// in the list.
		docTemp.setId(getDocumentos().size());
		docTemp.setEstado(EstadoDoc.CARGADO);

		// Every document loaded here is marked with the REC signature type.
		docTemp.setTif(TipoFirma.REC);

		docTemp.setTempFilePath();
		getDocumentos().add(docTemp);
	}

	@Override
	public void setMetadatos(JsonObject metadatos) {
		this.metadatos = new Metadatos();
		this.metadatos.fromJson(metadatos);
	}

	@Override
	public ModoDeEjecucion getModoEjecucion() {
		return ModoDeEjecucion.CARGA_RECIBOS;
	}

	public List<TipoRecibo> getTiposDeRecibo() {
		return tiposDeRecibo;
	}

	/**
	 * tiposDeRecibo stays null until this setter is called.
	 */
	public void setTiposDeRecibo(List<TipoRecibo> list) {
		this.tiposDeRecibo = list;
	}
}
