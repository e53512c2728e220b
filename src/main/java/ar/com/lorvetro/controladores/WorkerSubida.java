/*
 * Uploads, on a background thread and one request at a time, every document of principal's list
 * that is FIRMADO, then marks it SUBIDO on success or puts it back to FIRMADO with the reason
 * added to principal.mensajeErrorSubida. Each document is published twice, once when it turns
 * SUBIENDO and once with its result, so process can refresh the table from the Swing thread. done
 * refreshes once more after the loop.
 */
package ar.com.lorvetro.controladores;

import ar.com.lorvetro.entidades.Documento;
import ar.com.lorvetro.entidades.EstadoDoc;
import ar.com.lorvetro.entidades.ModoDeEjecucion;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

/**
 * Sube los documentos firmados, uno tras otro. Un documento que falla queda FIRMADO y se agrega a
 * principal.mensajeErrorSubida.
 */
public class WorkerSubida extends SwingWorker<Boolean, Integer> {

	private final PrincipalBase principal;

	public WorkerSubida(PrincipalBase principalBase) {
		this.principal = principalBase;
	}

	@Override
	protected Boolean doInBackground() {
		for (Documento doc : principal.getDocumentos()) {
			// Other states are skipped, SUBIDO from an earlier run among them, so running the
			// worker again only retries the documents that failed.
			if (!doc.getEstado().equals(EstadoDoc.FIRMADO)) {
				continue;
			}
			doc.setEstado(EstadoDoc.SUBIENDO);
			publish(doc.getId());
			try {
				HttpRequestWithBody request;
				// Loading receipts creates a new receipt with POST under the user. The other modes
				// replace the server file named by the encoded web resource with PUT.
				if (principal.getModoEjecucion().equals(ModoDeEjecucion.CARGA_RECIBOS)) {
					// Recibo nuevo: el tipo y la fecha van cuando el nombre del archivo no los trae
					request = Unirest.post(principal.getUrlDocumentos() + "/v1/usuario/" + principal.getIdUsuario() + "/recibos")
							.queryString("nombre", doc.getPrintableFileName());
					if (!principal.patronContieneTipo()) {
						request.queryString("tipo", principal.getFrame().getTipoReciboSeleccionado().name());
					}
					if (!principal.patronContieneFechaCompleta()) {
						request.queryString("fechaEmision", principal.getFrame().getFechaEmision());
					}
				} else {
					request = Unirest.put(principal.getUrlDocumentos() + "/v1/archivo/" + doc.getEncodedWebResource());
					// Conformity is sent only for receipts, and only while signing receipts.
					if (principal.getModoEjecucion().equals(ModoDeEjecucion.FIRMA_RECIBOS) && doc.isRecibo()) {
						request.queryString("conformidad", doc.getEnConformidad());
					}
				}
				HttpResponse<String> response = request
						.header("Authorization", "Bearer " + principal.getToken())
						.header("User-Agent", "Firmador Lorvetro Desktop 1.0")
						.header("Content-Type", "application/octet-stream")
						.body(Files.readAllBytes(Paths.get(doc.getFullSignedFilePath())))
						.asString();
				System.out.println("Subida " + request.getUrl() + ": " + response.getStatus());
				// Unirest counts any 2xx status as success.
				if (response.isSuccess()) {
					doc.setEstado(EstadoDoc.SUBIDO);
				} else {
					fallo(doc, "status " + response.getStatus());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, such as a signed file that can't be read, takes the same path as
				// a rejected status.
				fallo(doc, e.getMessage());
			}
			publish(doc.getId());
		}
		// Always true; failures are reported only through mensajeErrorSubida.
		return true;
	}

	private void fallo(Documento doc, String motivo) {
		// Going back to FIRMADO leaves the document pending for the next run. The message is an
		// HTML fragment with one line per file.
		doc.setEstado(EstadoDoc.FIRMADO);
		principal.mensajeErrorSubida += doc.getPrintableFileName() + " (" + motivo + ")<br/>";
	}

	@Override
	protected void done() {
		// The last publish can arrive after the worker is done, when process skips it.
		principal.refrescarTabla();
		try {
			get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void process(List<Integer> chunks) {
		if (!isDone()) {
			principal.refrescarTabla();
		}
	}
}
