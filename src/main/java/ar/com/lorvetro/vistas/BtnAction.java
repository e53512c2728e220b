/*
 * Handles the dialog's two buttons by their action command: Aceptar closes the dialog, stores on
 * PrincipalBase the certificate whose alias is the selected radio button's command, then calls
 * certificadoSeleccionado; Cancelar re-enables signing and closes.
 */
package ar.com.lorvetro.vistas;

import ar.com.lorvetro.controladores.PrincipalBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BtnAction implements ActionListener {

	private PrincipalBase p;
	private DialogCertificados parent;
	
	public BtnAction(PrincipalBase p, DialogCertificados parent) {
		this.p = p;
		this.parent = parent;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String s = e.getActionCommand();
		
		if( s.equals("Aceptar")) {
			this.parent.dispose();
			p.certificado = p.obtenerCertificadoPorAlias(this.parent.buttonGroup.getSelection().getActionCommand());
			p.certificadoSeleccionado();
		}
		if( s.equals("Cancelar"))  {
			p.getFrame().habilitarFirmado();
			this.parent.dispose();
		}
	}
    
	
}
