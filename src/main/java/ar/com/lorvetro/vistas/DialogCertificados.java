package ar.com.lorvetro.vistas;

import ar.com.gs.entidades.Certificado;
import ar.com.lorvetro.controladores.PrincipalBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Panel;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

/**
 * Undecorated dialog listing the available signing certificates as mutually exclusive radio
 * buttons.
 */
public class DialogCertificados extends JDialog {

	private static final long serialVersionUID = 1L;
	private PrincipalBase principal;
	ButtonGroup buttonGroup;

	/**
	 * Create the dialog.
	 */


	public DialogCertificados(PrincipalBase p) {
		//Cambiar el color de fondo del borde
		String backgroundColor = "#2669a0";
		this.getRootPane().setBorder(BorderFactory.createMatteBorder(4,4,4,4, Color.decode(backgroundColor)));

		principal = p;
		List<Certificado> certs = p.getCertController().getCertificados();
		
		final Container contentPane = this.getContentPane();
		// Fails with IndexOutOfBoundsException if there are no certificates; the first one is
		// preselected to match the default radio selection.
		p.certificado = certs.get(0); //deja seleccionado el primero por defecto

		//Borde del JDIalog	
		setUndecorated(true);
		setLocationRelativeTo(p.getFrame());

		
		
		//SCROLL VIEW DE CERTIFICADOS COMPLETO
		JPanel listPane = new JPanel();
		////con esto llevo todas las componentes al inicio del jdialog
		listPane.setLayout(new BoxLayout(listPane, BoxLayout.Y_AXIS));
		
		//Titlebar
		JPanel titleBar = new JPanel();
		titleBar.setBackground(Color.decode(backgroundColor));
		titleBar.setOpaque(true);
		titleBar.setBorder(null);
		titleBar.setLayout(new BoxLayout(titleBar,BoxLayout.X_AXIS));
		JLabel titulo = new JLabel("Seleccione el certificado de firma");
		titulo.setForeground(Color.WHITE);
		titulo.setFont(p.getFrame().fontBold);
		titleBar.add(Box.createRigidArea(new Dimension(5,0)));
		titleBar.add(titulo);
		titleBar.add(Box.createHorizontalGlue());
		//Para que se pueda mover las ventanas
		new ComponentMover(this, titleBar);

		listPane.add(titleBar);

		listPane.add(Box.createRigidArea(new Dimension(0,5)));
		//Espacio arriba
		
		JPanel buttonPane;
		{
			{
				buttonPane = new JPanel();
				buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
				buttonPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
				buttonPane.add(Box.createHorizontalGlue());
				buttonPane.setBackground(Color.decode("#ecf0f1"));
				buttonPane.setPreferredSize(new Dimension(0,32));
				buttonPane.setOpaque(false);


				JButton cancelButton = new JButton("Cancelar");
				cancelButton.setBorder(null);
				cancelButton.setFont(p.getFrame().fontBold);
				cancelButton.addActionListener(new BtnAction(p,this));
				cancelButton.setPreferredSize(new Dimension(100,32));
				buttonPane.add(cancelButton);

				buttonPane.add(Box.createRigidArea(new Dimension(10,0)));
				//Espacio entre cada boton
				
				JButton okButton = new JButton("Aceptar");
				buttonPane.add(okButton);
				okButton.setBorder(null);
				okButton.setFont(p.getFrame().fontBold);
				okButton.setPreferredSize(new Dimension(100,32));
				// Enter triggers Aceptar.
				getRootPane().setDefaultButton(okButton);
				okButton.addActionListener(new BtnAction(p,this));
		
				
				//SCROLL DE CERTIFICADOS
				{
					JScrollPane scrollPane = new JScrollPane();
					scrollPane.setOpaque(false);
					listPane.add(scrollPane);
					
					Container cont = new Container();
					scrollPane.setViewportView(cont);
					scrollPane.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
					scrollPane.getViewport().setBackground(Color.WHITE);
					scrollPane.getVerticalScrollBar().setBackground(Color.white);
					
					//con esto llevo todas las componentes al inicio del jdialog
					cont.setLayout(new BoxLayout(cont, BoxLayout.Y_AXIS));
					
					//BUTTON GROUP PARA LOS CERTIFICADOS, PARA QUE SEAN MUTUAMENTE EXCLUYENTES
					buttonGroup = new ButtonGroup();
					
					//DESDE AHORA INSTANCIA LOS BOTONES
					for(Certificado cert : certs) {
						Panel panel = new Panel();
						cont.add(panel);
						panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

						//ParsearDeLaListaDeEntidades
						String s = cert.getCert().getSubjectX500Principal().getName();
						// parsear returns null if there is no CN, and capitalizeString would then
						// throw a NullPointerException.
						s = parsear(s, "CN");
						s = capitalizeString(s);
						JRadioButton radioCertificado 
						= new JRadioButton(s);
						// The alias is carried as the action command so BtnAction can look the
						// certificate up by it.
						radioCertificado.setActionCommand(cert.getAlias());
						radioCertificado.setOpaque(false);
						radioCertificado.setFont(p.getFrame().font);
						panel.add(radioCertificado);
						
						//Agregar para que sea mutuamente excluyente
						buttonGroup.add(radioCertificado);
						// Selects only the first button, keeping the UI consistent with the
						// default certificate set above.
						if( buttonGroup.getSelection() == null ) {
							buttonGroup.setSelected(radioCertificado.getModel(), true); 
						}
						
						
						//Formatar el emisor
						s = cert.getCert().getIssuerX500Principal().getName();
						System.out.println(s);
						// A missing field appears as the text "null".
						s = parsear(s, "CN") + ", " + parsear(s, "O");
						// Truncates to 47 characters plus "...", so a 60-character issuer is shown
						// as 47 characters followed by "...".
						s = s.length() > 47 ? s.substring(0, 47) + "..." : s;
						JLabel lblEmisor = new JLabel("Emisor: "+s);
						panel.add(lblEmisor);
						//Nro serie
						JLabel lblNroSerie = new JLabel("Nro Serie: "+cert.getCert().getSerialNumber());
						panel.add(lblNroSerie);
						
						//recordatorio de dias a expirar, si es menor o igual a 30

						if(cert.getDiasAExpirar() <= 30) {
							JLabel lblDiasAExpirar = new JLabel("Dias a expirar: "+cert.getDiasAExpirar());
							lblDiasAExpirar.setForeground(Color.RED);
							lblDiasAExpirar.setText("ADVERTENCIA - " + lblDiasAExpirar.getText());
							panel.add(lblDiasAExpirar);
						}
						
						JSeparator separator = new JSeparator();
						cont.add(separator);
						
					}
					
					
				
				}
			}
			
		}

	contentPane.add(listPane, BorderLayout.CENTER);
	contentPane.add(buttonPane, BorderLayout.PAGE_END);
	pack();
	setLocationByPlatform(true);
		
		
	}
	
	//parsear el nombre del certificado: lo divide por "," y devuelve el valor del campo "pre=", o null si no esta
	private String parsear(String name, String pre) {
		// A plain comma split breaks on escaped commas inside values, and contains also matches
		// keys that end in pre, for example "OU=" when looking for "O=".
		String[] campos = name.split(",");	 
		for(int i=0; i<campos.length ;i++) {	 
			if( campos[i].contains(pre+"=") ) {
				return campos[i].replace(pre+"=", "");
			}
		}
		return null;
	}
	
	
    //METODO STATIC PARA "CAPITALIZAR" UN STRING
    public static String capitalizeString(String string) {
      // Uppercases the first letter after the start, whitespace, a period or an apostrophe; "JUAN
      // PEREZ" becomes "Juan Perez".
      char[] chars = string.toLowerCase().toCharArray();
      boolean found = false;
      for (int i = 0; i < chars.length; i++) {
        if (!found && Character.isLetter(chars[i])) {
          chars[i] = Character.toUpperCase(chars[i]);
          found = true;
        } else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\'') { // You can add other chars here
          found = false;
        }
      }
      return String.valueOf(chars);
    }
		


}
