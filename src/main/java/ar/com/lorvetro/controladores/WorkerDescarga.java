/*
 * Downloads every document in the principal's list on a background thread. For each document it
 * sets DESCARGANDO, publishes the id, and requests base URL + "/v1/archivo/" + the encoded
 * resource with the bearer token. A 200 response is written to a temporary file, which becomes the
 * document's archivo, and the document is marked DESCARGADO. Any other status marks it NOEXISTE.
 * Published ids only trigger a table refresh through process, and done refreshes once more at the
 * end. An exception stops the loop for all remaining documents, shows a dialog and calls
 * finalizar(1).
 */
package ar.com.lorvetro.controladores;

import ar.com.lorvetro.entidades.Documento;
import ar.com.lorvetro.entidades.EstadoDoc;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import kong.unirest.GetRequest;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

public class WorkerDescarga extends SwingWorker<Boolean, Integer> {
	
	private final PrincipalBase principal;

	public WorkerDescarga(PrincipalBase principalBase) {
		this.principal = principalBase;
	}

	@Override
	protected Boolean doInBackground() {
		
		try {
			for (Documento doc : principal.getDocumentos()) {
				// The state is set before publishing, so the refreshed table already shows this
				// document as downloading.
				doc.setEstado(EstadoDoc.DESCARGANDO);
				publish(doc.getId());
				GetRequest request = Unirest.get(principal.getUrlDocumentos() + "/v1/archivo/" + doc.getEncodedWebResource() )
						.header("Authorization", "Bearer " + principal.getToken())
						.header("User-Agent", "Firmador Lorvetro Desktop 1.0");
				
				System.out.println("preparing 'GET' request to URL : " + request.getUrl());
				
				HttpResponse<byte []> response = request	.asBytes();
				
				System.out.println(response.getStatus());
				
				if (response.getStatus() == 200) {
					// The split is at the last dot only: "recibo.v2.pdf" gives "recibo.v2" and
					// "pdf". A name without a dot yields one element, so the next line throws, and
					// the outer catch handles it.
					String [] splittedFilename = doc.getPrintableFileName().split("\\.(?=[^\\.]+$)");
					// Appending "__" keeps the prefix at the three characters createTempFile
					// requires even for a one-letter base name. "a.pdf" gives prefix "a__" and
					// suffix ".pdf".
					File temp = File.createTempFile(splittedFilename[0] + "__", "." + splittedFilename[1]);
				    System.out.println(temp.getAbsolutePath());
					
				    ReadableByteChannel rbc = Channels.newChannel(new ByteArrayInputStream(response.getBody())); 
				    System.out.println(temp.getAbsolutePath());
				    FileOutputStream fos = new FileOutputStream(temp);
				    // transferFrom copies from position 0 at most 1 << 24 = 16,777,216 bytes of
				    // the body into the file.
				    fos.getChannel().transferFrom(rbc, 0, 1 << 24);
				    fos.close();
				    
					BufferedReader in = new BufferedReader(new InputStreamReader(
							        new ByteArrayInputStream(response.getBody())));
					String inputLine;
					StringBuffer responseFile = new StringBuffer();
					while ((inputLine = in.readLine()) != null) {
						responseFile.append(inputLine);
					}
					in.close();
					// The temporary copy is removed when the JVM exits, so the document's archivo
					// is valid only for this run.
					temp.deleteOnExit();
					doc.setArchivo(temp);
					
					doc.setPreview(generarPreview(temp));
					if (response.getStatus() == 200) {
						doc.setEstado(EstadoDoc.DESCARGADO);
					}
	
					// A nonzero testing delay slows each download so the progress states stay
					// visible in the table.
					if(principal.tiempoDeSleepsDeTesting != 0) {
						Thread.sleep(principal.tiempoDeSleepsDeTesting);
					}
					System.out.println("Sent 'GET' request to URL. " + response.getStatus());
					publish(doc.getId());
					System.out.println(doc.getFilePath());
				} else {
					// A 401 and every other non-200 status both end as NOEXISTE for this document,
					// and the loop moves on to the next one.
					if (response.getStatus() == 401) {
						doc.setEstado(EstadoDoc.NOEXISTE);
						publish(doc.getId());
						System.out.println(doc.getPrintableFileName() + " no existe");
					} else {
						doc.setEstado(EstadoDoc.NOEXISTE);
						publish(doc.getId());
						System.out.println(doc.getPrintableFileName() + " no existe");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			String message = "Hubo un problema intentando conectar al servidor.";
			JOptionPane.showMessageDialog(this.principal.getFrame(), message , "Error de red", JOptionPane.ERROR_MESSAGE);
			
			this.principal.finalizar(1);
		}

		return true;
	}
	
	
	// La vista previa no esta implementada; siempre devuelve null.
	private BufferedImage generarPreview(File temp) {
		return null;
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
		// Chunks that arrive after completion are skipped because done already performs the final
		// refresh.
		if (!isDone()) {
			principal.refrescarTabla();
		}
	}

}
