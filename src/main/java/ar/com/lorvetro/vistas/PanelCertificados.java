package ar.com.lorvetro.vistas;

import ar.com.lorvetro.controladores.PrincipalBase;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.UIManager;

public class PanelCertificados extends JDialog {
	
	private static final long serialVersionUID = 1L;

	public PanelCertificados(List<X509Certificate> certificados) {
		// Linux uses the cross-platform look and feel and other systems use the native one;
		// failures are ignored.
		if (PrincipalBase.isLinux) {
			try {
				// Set cross-platform Java L&F (also called "Metal")
				UIManager.setLookAndFeel(UIManager
						.getCrossPlatformLookAndFeelClassName());
			} catch (Exception e) {
			}
		} else {
			try {
				// Set System L&F
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
			}
		}
		
		// The buttons go one under the other into the separate non-focusable dialog, which is
		// what is shown and packed.
		JDialog dialog = new JDialog(this, "JDialog", false);
		dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));
		
		dialog.setFocusableWindowState(false);
		dialog.setVisible(true);
		
		for(X509Certificate c : certificados) {
			JButton boton = new JButton(c.getSubjectX500Principal().getName());
			boton.setBounds(10, 10, 100, 100);
			boton.setVisible(true);
			dialog.getContentPane().add(boton);
		}
		dialog.pack();
	}
	
	public X509Certificate getCert() {
		try {
			// Blocks the calling thread for five seconds and always returns null.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

}
