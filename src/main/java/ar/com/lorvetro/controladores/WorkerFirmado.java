/*
 * Runs certificate signing on a background thread. SignerLib receives this worker and reports
 * progress through publicarFirmando and publicarFirmado, and each published id triggers a table
 * refresh in process. A -1 result returns false before finFirmado is called. done shows any
 * exception in a dialog and then saves the properties in every outcome.
 */
package ar.com.lorvetro.controladores;

import ar.com.lorvetro.firma.SignerLib;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class WorkerFirmado extends SwingWorker<Boolean, Object>{

	private PrincipalBase principal;
	
	public WorkerFirmado(PrincipalBase principalBase) {		
		principal = principalBase;
	}

	@Override
	protected Boolean doInBackground() throws Exception {
		
		SignerLib signerLib = new SignerLib(this);
		//proceso el documento
		int r = signerLib.firmarConCertificado(principal.certificado);
		// -1 is SignerLib's failure result, and returning here skips finFirmado.
		if( r == -1) {
			//Hubo algun error, no firme el pdf.
			return false;
		}
		
		//se acaba el proceso
		
		principal.finFirmado();
		return true;
	}
	
	@Override
	protected void done() {
		try {
			get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(principal.getFrame(), e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
		// Properties are saved after success, a -1 failure or an exception alike, because this
		// step runs after the get check whatever its result.
		try {
			principal.guardarPropiedades();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void process(List<Object> chunks) {
		// The chunk values are ignored, and every batch triggers a full table refresh, even after
		// completion.
		principal.refrescarTabla();
	}
	
	/**
	 * Both publish methods send the same id; only the table refresh they cause matters.
	 */
	public void publicarFirmando(int dId) {
		publish(dId);		
	}
	
	public void publicarFirmado(int dId) {
		publish(dId);
	}

	public PrincipalBase getPrincipal() {
		return principal;
	}
}
