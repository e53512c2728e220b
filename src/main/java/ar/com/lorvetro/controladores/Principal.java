/*
 * Concrete entry point of the program. run loads the metadata and saved settings and picks the
 * execution mode. It then blocks on the download worker and, depending on how many documents
 * arrived, enables signing, asks whether to continue, or exits. The mode field is filled by
 * actualizarSiHayRecibos and read through getModoEjecucion.
 */
package ar.com.lorvetro.controladores;

import ar.com.lorvetro.entidades.Documento;
import ar.com.lorvetro.entidades.EstadoApp;
import ar.com.lorvetro.entidades.EstadoDoc;
import ar.com.lorvetro.entidades.ModoDeEjecucion;
import ar.com.lorvetro.vistas.ProgressWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

public class Principal extends PrincipalBase{

	public ModoDeEjecucion modoDeEjecucion;

	public Principal(String[] args) {
		super(args);
	}

	public static void main(String[] args) {
		new Principal(args).run();
	}

	/**
	 * Logica inicial. Aqui comienza todo.
	 */
	public void run() {
		
		iniciarCertController(this);
		descargarMetadatos();

		// cargarPropiedades reads the user's access name from the metadata, so it must come after
		// descargarMetadatos.
		cargarPropiedades();
		//Si no hay documentos aborta y sale.
		if(getDocumentos().isEmpty()){
			JOptionPane.showMessageDialog(getFrame(), "No se encontraron documentos para firmar \n", "Error grave", JOptionPane.ERROR_MESSAGE);
			getFrame().finalizacion("con errores");
			// finalizar ends the process with System.exit, so the rest of run never executes with
			// an empty list.
			finalizar(1);
		}

			
		actualizarSiHayRecibos();
		getFrame().actualizarPorModoEjecucion();

		estadoApp = EstadoApp.DESCARGANDO;
		finalizarProgressWorker();
		setProgressWorker(new ProgressWorker(this));
		getProgressWorker().setPBar();
		getProgressWorker().execute();
		WorkerDescarga wDescarga = new WorkerDescarga(this);
		wDescarga.execute();
		try {
			// Blocks until the download worker ends; a failure inside it is only printed, and the
			// state count below decides what happens next.
			wDescarga.get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		
		// Ahora deberia estar la descarga terminada, hay que ver los documentos que pudieron descargarse
		int finalizados=0;
		for(Documento doc: getDocumentos()) {
			if(doc.getEstado().equals(EstadoDoc.DESCARGADO)) {
				finalizados++;
			}
		}
		if(finalizados==getCantDocumentos()) {
			getFrame().habilitarFirmado();
		}
		else if(finalizados>0) { 
			// fallo la descarga de alguno y se descargo como minimo 1 documento
			informarProblemaAlternativa("Fallo la descarga de uno o mas documentos, ¿continuar de todas formas?","Problema en la descarga");
			// Reached when the user answers Si or closes the dialog; answering No exits inside
			// informarProblemaAlternativa.
			limpiarDocNoDescargados();
			getFrame().habilitarFirmado();
		}
		else {
			informarProblemaIrrecuperable("No se pudo descargar ningun documento.", "Problema en la descarga");
		}
	}


	private void limpiarDocNoDescargados() {
		List<Documento> aux = new ArrayList<Documento>();
		for(Documento doc: getDocumentos()){
			if(doc.getEstado().equals(EstadoDoc.DESCARGADO)) {
				aux.add(doc);
			}
		}
		// Installs a new list holding only DESCARGADO documents, so getCantDocumentos then matches
		// what can be signed.
		setDocumentos(aux);
		refrescarTabla();
	}

	/**
	 * Pone la misma conformidad a todos los recibos,
	 * sin importar la que tenian antes.
	 */
	public void setearConformidadDeTodosLosRecibos(boolean b) {
		for ( Documento d: getDocumentos()){
			d.setEnConformidad(b);
		}
	}

	private void actualizarSiHayRecibos() {
		modoDeEjecucion = ModoDeEjecucion.FIRMA_DOCUMENTOS;
		for(Documento d: getDocumentos()) {
			if(d.isRecibo()) {
				// Only the first receipt found switches the mode and triggers the single sort;
				// then the loop stops.
				modoDeEjecucion = ModoDeEjecucion.FIRMA_RECIBOS;
				reordenarListaDoc();
				System.out.println("Modo de ejecucion, hay recibos");
				break;
			}
		}
	}


	public ModoDeEjecucion getModoEjecucion() {
		return this.modoDeEjecucion;
	}

	private void reordenarListaDoc() {
		Collections.sort(getDocumentos(),new Comparator<Documento>() {
			@Override
			public int compare(Documento d1, Documento d2) {
				// The arguments are reversed, so the list ends up in descending order of getTif.
				return d2.getTif().compareTo(d1.getTif());
			}
		});	
	}





}
