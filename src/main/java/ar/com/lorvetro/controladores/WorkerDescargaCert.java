/*
 * Downloads the user's keystore on a background thread from base URL +
 * "/v1/usuario/<idUsuario>/keystore", using the bearer token. On a 200 response the body goes to a
 * temporary file named after the Content-Disposition file name, the file is removed at JVM exit,
 * and its absolute path is stored in principal.rutaCertNube. A non-200 status only shows a dialog,
 * while an exception shows a dialog and calls finalizar(1). No progress is published, so process
 * never receives chunks, and done only calls get, printing any failure.
 */
package ar.com.lorvetro.controladores;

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

public class WorkerDescargaCert extends SwingWorker<Boolean, String> {
	private final PrincipalBase principal;

	public WorkerDescargaCert(PrincipalBase principal) {
		this.principal = principal;
	}

	@Override
	protected Boolean doInBackground() {
		try {
			System.out.println("-----Inicia descarga certificado-----");
			System.out.println("Tambien se elimina al finalizar la ejecución.");
			
			GetRequest request = Unirest.get(principal.getUrlDocumentos() + "/v1/usuario/" 
					+ principal.getIdUsuario() +"/keystore")	
					.header("Authorization", "Bearer " + principal.getToken());
			
			System.out.println("Preparando un get a: " + request.getUrl());
			
			HttpResponse<byte []> response = request	.asBytes();
			
			System.out.println("Status:" + response.getStatus());
			if (response.getStatus() == 200) {
				String fileName;
				try {
					// Extracts the quoted or unquoted filename from Content-Disposition, e.g.
					// attachment; filename="firma.p12" gives firma.p12.
					fileName = response.getHeaders().getFirst("Content-Disposition").replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
				} catch (Exception e) {
					fileName = "certificado.p12";
				}
				// A missing header, or one without a file name with an extension, takes the
				// default name too.
				if (!fileName.contains(".")) {
					fileName = "certificado.p12";
				}

				// Same last-dot split as the document download.
				String [] splittedFilename = fileName.split("\\.(?=[^\\.]+$)");
				// "firma.p12" gives prefix "firma__" and suffix ".p12", so the temporary file
				// keeps the keystore's extension.
				File temp = File.createTempFile(splittedFilename[0] + "__", "." + splittedFilename[1]);
			    System.out.println(temp.getAbsolutePath());
				
			    ReadableByteChannel rbc = Channels.newChannel(new ByteArrayInputStream(response.getBody())); 
			    System.out.println(temp.getAbsolutePath());
			    FileOutputStream fos = new FileOutputStream(temp);
			    // At most 1 << 24 = 16,777,216 bytes of the body are copied into the file.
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
				temp.deleteOnExit();
				// rutaCertNube is assigned only on a 200 response, so after a failed download it
				// keeps whatever value it had before.
				principal.rutaCertNube = temp.getAbsolutePath();
				System.out.println("Descargado el certificado:" + fileName);
			} else {
				String message = "Hubo un problema con la descarga de certificado, status:" + response.getStatus();
				JOptionPane.showMessageDialog(this.principal.getFrame(), message , "Error de red", JOptionPane.ERROR_MESSAGE);
			}
				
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
	protected void process(List<String> chunks) {
	}
}
