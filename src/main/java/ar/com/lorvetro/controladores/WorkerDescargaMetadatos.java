/*
 * Fetches the user's document metadata on a background thread. It requests
 * "/v1/usuario/<idUsuario>/pila-documentos" with opt=usuario,recibo and the bearer token, then
 * hands the JSON body to principal.setMetadatos. Status 403, 401 and every other non-200 status
 * each produce a distinct unrecoverable-problem message. A network or other exception shows a
 * dialog and calls finalizar(1).
 */
package ar.com.lorvetro.controladores;

import ar.com.lorvetro.utils.JSONUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import kong.unirest.GetRequest;
import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.Unirest;

public class WorkerDescargaMetadatos  extends SwingWorker<Boolean, Integer> {
	private final PrincipalBase principal;

	public WorkerDescargaMetadatos(PrincipalBase principalBase) {
		this.principal = principalBase;
	}

	@Override
	protected Boolean doInBackground() {
		
		try {
			
			String url = principal.getUrlDocumentos() + "/v1/usuario/" + principal.getIdUsuario() + "/pila-documentos";
			GetRequest request = Unirest.get(url)	
					.header("Authorization", "Bearer " + principal.getToken())
					.header("User-Agent", "Firmador Lorvetro Desktop 1.0")
					.queryString("opt","usuario,recibo");
			
			System.out.println("preparing 'GET' request to URL : " + request.getUrl());
			
			HttpResponse<JsonNode> response = request	.asJson();
			
			System.out.println(response.getBody());
			if (response.getStatus() == 200) {
				try {
					// The body is turned back into text and reparsed with JSONUtils. A parse or
					// setMetadatos failure is only printed, so metadatos stays unset and the run
					// continues.
					principal.setMetadatos(JSONUtils.parsearJson(response.getBody().toString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else if (response.getStatus() == 403) {
				principal.informarProblemaIrrecuperable("Error 403: Acceso prohibido." , "Error al cargar usuario");
			} else if (response.getStatus() == 401) {
				principal.informarProblemaIrrecuperable("Error 401: No autorizado." , "Error al cargar usuario");
			} else {
				principal.informarProblemaIrrecuperable("Ocurrió un error al cargar metadatos, por favor comuniquese con el responsable." , "Error al cargar usuario");
			}

			// The testing delay applies after every status, including the error ones.
			if(principal.tiempoDeSleepsDeTesting != 0) {
				Thread.sleep(principal.tiempoDeSleepsDeTesting);
			}
			
			System.out.println("Sent 'GET' request to URL. " + response.getStatus());
			
		} catch (Exception e) {
			e.printStackTrace();
			String message = "Hubo un problema intentando conectar al servidor.";
			JOptionPane.showMessageDialog(this.principal.getFrame(), message , "Error de red", JOptionPane.ERROR_MESSAGE);
			
			this.principal.finalizar(1);
		}

		return true;
	}

	@Override
	protected void done() {

		try {
			get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void process(List<Integer> chunks) {
		// doInBackground never publishes here, so this refresh does not run for this worker.
		if (!isDone()) {
			principal.refrescarTabla();
		}
	}

}
