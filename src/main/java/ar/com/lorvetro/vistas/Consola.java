/*
 * Builds the undecorated Swing window of a document and receipt signing client and passes user
 * actions to a PrincipalBase controller. The constructor lays out the parts that do not depend on
 * the mode: title bar, progress area, the signing-parameters panel and a global focus listener
 * that manages placeholder text. actualizarPorModoEjecucion must be called once the controller
 * knows its execution mode. It adds the mode-specific controls, fills the store combo, builds the
 * document table and sets interfazCargada. Selecting a store runs redefinirUbicacion, which
 * switches which credential controls are visible. The controller pushes progress back through
 * refrescarTabla, refrescarIdTabla, habilitarFirmado and finalizacion, and reads the user's
 * choices through the getters.
 */
package ar.com.lorvetro.vistas;

import ar.com.gs.controladores.CertController;
import ar.com.gs.entidades.Token;
import ar.com.lorvetro.controladores.Principal;
import ar.com.lorvetro.controladores.PrincipalBase;
import ar.com.lorvetro.entidades.Documento;
import ar.com.lorvetro.entidades.ModoDeEjecucion;
import ar.com.lorvetro.entidades.TipoFirma;
import ar.com.lorvetro.entidades.TipoRecibo;

import com.github.lgooddatepicker.components.DatePicker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.TableCellRenderer;

public class Consola extends JFrame {
	/**
	 * Each constant is the index of its label in opciones, and combo entries are matched by those
	 * label strings, so the constants and the array must stay in the same order.
	 */
	private static int TOKEN_DE_HARDWARE = 0, ARCHIVO_DE_CERTIFICADO = 1,
			ALMACEN_DE_WINDOWS = 2, ALMACEN_EN_SERVIDOR = 3,
			ALMACENADO_EN_SIGNAR = 4;
	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private JPasswordField passwordField;
	private JButton botonFirmar;
	public JProgressBar progressBar;
	public JLabel labelProgreso;
	private JTable tabla;
	private JComboBox<String> comboBoxUbicacionDeCert;
	private javax.swing.table.DefaultTableModel tablaModel;
	// TODO refactorizar
	private String[] opciones = { "Token de Hardware",
			"Archivo de certificado", "Almacen de Windows",
			"Almacen en Servidor", "Almacenado en Signar" };
	/**
	 * Controller that supplies the mode, documents, tokens and metadata, and that performs the
	 * signing itself.
	 */
	private PrincipalBase principal;
	private JTextField textCert;
	private JComboBox<Token> comboRutaCert;
	public JTextArea txtAreaRazon;
	private JButton botonChooserCert;
	private JLabel lblRutaCert;
	private JLabel lblUsuario;
	public JLabel lblRazon;
	public JComboBox<TipoRecibo> comboTipoRecibo;
	private String[] columnas;
	public JComboBox<String> comboTipoPeriodo;
	private JPanel panel;
	Font font;
	Font fontBold;
	private String backgroundColor;
	private Container tabFirmador;
	private Component lblTipoRecibo;
	private DatePicker datePicker;
	private JLabel lblInserteToken;
	private JLabel lblFirmadorDeDocumentos;
	/**
	 * Set by nuevoTokenConectado; actualizarPorModoEjecucion reads it to apply token state that
	 * arrived before the mode-specific interface existed.
	 */
	private boolean existenTokensDeHardware = false;
	/**
	 * Stays false until actualizarPorModoEjecucion finishes; until then nuevoTokenConectado only
	 * records the flag instead of touching the combos.
	 */
	private boolean interfazCargada;
	/**
	 * Store keys taken from the receipts module; "file", "path", "mscapi" and "backup" each unlock
	 * one store option.
	 */
	List<String> almacenesSoftware = new ArrayList<>();
	/**
	 * modoDev and contadorModoDev count clicks on the parameters glyph in CARGA_RECIBOS: clicks
	 * one to four raise the counter to 4, the fifth calls cargarRecibosModoDev, and modoDev then
	 * stops that call from repeating.
	 */
	private boolean modoDev = false;
	private int contadorModoDev = 0;
	private JLabel lblClave;
	private JLabel labelCert;
	/**
	 * Placeholder shown in textCert while it holds no path; redefinirUbicacion and the focus logic
	 * both treat this exact text as "empty".
	 */
	private static String textCertMessage = "Seleccione un archivo de certificado";
	public static String ocspMessage = "Opcional";
	public static String razonMessage = "Opcional";

	/**
	 * Create the frame.
	 * 
	 * @throws FontFormatException
	 * @throws IOException
	 */
	public Consola(PrincipalBase principal) throws IOException,
			FontFormatException {
		// The look and feel is set before any component is created so every component picks it up;
		// if setting it fails, the default stays in place.
		if (PrincipalBase.isLinux) {
			try
            {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName ());
            }
            catch (Exception e) { }
		}
		else
		{
			try
	        {
	            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName ());
	        }
	        catch (Exception e) { }
		}

		this.principal = principal;

		backgroundColor = "#2669a0";

		KeyboardFocusManager focusManager = KeyboardFocusManager
				.getCurrentKeyboardFocusManager();
		// Runs on every change of focus owner in the application and emulates placeholder text.
		// When textCert is left empty, the placeholder comes back in grey; real text is kept dark.
		// The reason area is handled only in FIRMA_DOCUMENTOS.
		focusManager.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent e) {
				String propertyName = e.getPropertyName();
				if ("focusOwner".equals(propertyName)
						&& e.getNewValue() != null) {
					Component component = (Component) e.getNewValue();

					String name = component.getName();

					if ("txtCert".equals(name)
							&& textCertMessage.equals(textCert.getText())) {
						textCert.setText("");
						textCert.setForeground(Color.decode("#2C3E50"));
					} else if ("".equals(textCert.getText())) {
						textCert.setText(textCertMessage);
						textCert.setForeground(Color.GRAY);
					} else if (!textCertMessage.equals(textCert.getText())) {
						textCert.setForeground(Color.decode("#2C3E50"));
					}

					// txtAreaRazon is created only in the default branch of
					// actualizarPorModoEjecucion, so focus changes before then, or in receipt
					// modes, skip this block.
					if (txtAreaRazon != null
							&& principal.getModoEjecucion() != null
							&& principal.getModoEjecucion().equals(
									ModoDeEjecucion.FIRMA_DOCUMENTOS)) {
						if ("txtAreaRazon".equals(name)
								&& razonMessage.equals(txtAreaRazon.getText())) {
							txtAreaRazon.setText("");
							txtAreaRazon.setForeground(Color
									.decode("#2C3E50"));
						} else if ("".equals(txtAreaRazon.getText())) {
							txtAreaRazon.setText(razonMessage);
							txtAreaRazon.setForeground(Color.GRAY);
						}
					}
				}
			}
		});

		// The same TTF resource is opened twice because Font.createFont consumes the stream it is
		// given; each stream is closed once read. A missing resource yields a null stream, and
		// createFont then fails the whole constructor.
		InputStream inputStream = Consola.class
				.getResourceAsStream("/font/Roboto-Regular.ttf");

		font = Font.createFont(Font.TRUETYPE_FONT, inputStream);
		inputStream.close();

		// Each size is derived from the loaded 1-point face; fontSubtitle is the same face at 18pt
		// bold.
		font = font.deriveFont(Font.PLAIN, 14f);
		Font fontSubtitle = font.deriveFont(Font.BOLD, 18f);

		inputStream = Consola.class
				.getResourceAsStream("/font/Roboto-Regular.ttf");

		fontBold = Font.createFont(Font.TRUETYPE_FONT, inputStream);
		inputStream.close();
		fontBold = fontBold.deriveFont(Font.BOLD, 14f);

		inputStream = Consola.class
				.getResourceAsStream("/font/glyphicons-halflings-regular.ttf");
		// Icon font: the icons below are single private-use characters drawn in this font, not
		// images.
		Font glyph = Font.createFont(Font.TRUETYPE_FONT, inputStream);
		inputStream.close();

		glyph = glyph.deriveFont(Font.PLAIN, 24f);
		Font glyphSubtitle = glyph.deriveFont(Font.PLAIN, 14f);

		// Closing through the window system exits the JVM; the custom close label instead goes
		// through principal.finalizar(1).
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 983, 476);
		setMinimumSize(new Dimension(400, 0));
		// With no native decorations, the custom title bar, close label and minimise panel take
		// their place. This call must come before the frame becomes displayable.
		setUndecorated(true);

		getRootPane()
				.setBorder(
						BorderFactory.createMatteBorder(4, 4, 4, 4,
								Color.decode(backgroundColor)));

		contentPane = new JPanel();
		contentPane.setBackground(Color.decode("#f6f6f6"));
		contentPane.setBorder(null);
		setContentPane(contentPane);

		// Null layout: every child is placed by setBounds in absolute pixels, so nothing reflows
		// when the frame is resized.
		contentPane.setLayout(null);

		JLabel lblCerrar = new JLabel();
		lblCerrar.setVerticalAlignment(SwingConstants.TOP);
		lblCerrar.setHorizontalAlignment(SwingConstants.CENTER);
		lblCerrar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				principal.finalizar(1);
			}
		});
		lblCerrar.setForeground(Color.WHITE);
		lblCerrar.setFont(glyph);
		// The hex string is parsed as a code point and turned into a one-character string; it
		// shows as an icon only because the label uses the glyph font.
		lblCerrar.setText(new String(Character.toChars(Integer.parseInt("E014", 16))));
		lblCerrar.setBounds(941, 3, 37, 45);
		contentPane.add(lblCerrar);

		lblFirmadorDeDocumentos = new JLabel("Firmador de documentos");
		lblFirmadorDeDocumentos.setVerticalAlignment(SwingConstants.BOTTOM);
		lblFirmadorDeDocumentos.setVerticalTextPosition(SwingConstants.BOTTOM);
		lblFirmadorDeDocumentos.setFont(font.deriveFont(Font.BOLD, 18f));
		lblFirmadorDeDocumentos.setForeground(Color.decode("#ffffff"));
		lblFirmadorDeDocumentos.setBounds(106, 18, 637, 24);
		contentPane.add(lblFirmadorDeDocumentos);

		JSeparator separator = new JSeparator();

		// Transparent click target over the area where the separator is drawn; a click iconifies
		// the frame.
		JPanel panelMinimizar = new JPanel();
		panelMinimizar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				setExtendedState(ICONIFIED);
			}
		});
		panelMinimizar.setForeground(Color.WHITE);
		panelMinimizar.setOpaque(false);
		panelMinimizar.setBounds(904, 0, 35, 53);
		contentPane.add(panelMinimizar);

		// The 4-pixel white bottom border is what shows as the minimise mark inside
		// panelMinimizar's area.
		separator.setBorder(new MatteBorder(0, 0, 4, 0, new Color(255, 255,
				255)));
		separator.setBackground(Color.decode("#2C3E50"));
		separator.setForeground(Color.decode("#2C3E50"));
		separator.setBounds(909, 3, 26, 9);
		contentPane.add(separator);

		JLabel labelVersion = new JLabel("V1.6");

		labelVersion.setBounds(941, 20, 110, 45);
		labelVersion.setForeground(Color.WHITE);
		contentPane.add(labelVersion);

		lblUsuario = new JLabel("Usuario: ");
		lblUsuario.setHorizontalAlignment(SwingConstants.TRAILING);
		lblUsuario.setVerticalAlignment(SwingConstants.BOTTOM);
		lblUsuario.setForeground(Color.WHITE);

		lblUsuario.setFont(fontBold.deriveFont(Font.BOLD, 12f));
		lblUsuario.setBounds(650, 15, 240, 26);
		contentPane.add(lblUsuario);

		// Filled here but added to panel only at its later add call; the mode-specific rows are
		// added by actualizarPorModoEjecucion at y 130 and below.
		tabFirmador = new JPanel();
		tabFirmador.setBounds(15, 186, 416, 276);
		tabFirmador.setBackground(Color.decode("#ECF0F1"));
		tabFirmador.setLayout(null);

		JLabel lblUbicacionDeCertificados = new JLabel("Tipo de almacén");
		lblUbicacionDeCertificados.setFont(fontBold);
		lblUbicacionDeCertificados.setForeground(Color.decode("#2C3E50"));
		lblUbicacionDeCertificados.setBounds(15, 10, 216, 29);
		tabFirmador.add(lblUbicacionDeCertificados);

		// Starts empty and is filled by actualizarPorModoEjecucion, updateTokenStatus and
		// cargarRecibosModoDev. It is added before lblInserteToken, which sits at the same bounds,
		// so the combo paints over that warning whenever it is visible.
		comboBoxUbicacionDeCert = new JComboBox<String>();
		comboBoxUbicacionDeCert.setBackground(Color.WHITE);
		comboBoxUbicacionDeCert.setFont(fontBold);
		comboBoxUbicacionDeCert.setForeground(Color.decode("#2C3E50"));
		comboBoxUbicacionDeCert.setBorder(new MatteBorder(2, 2, 2, 2,
				new Color(220, 228, 236)));
		comboBoxUbicacionDeCert.setBounds(201, 10, 200, 29);
		tabFirmador.add(comboBoxUbicacionDeCert);

		lblClave = new JLabel("Clave acceso dispositivo");
		lblClave.setFont(fontBold);
		lblClave.setForeground(Color.decode("#2C3E50"));
		lblClave.setBounds(15, 91, 216, 29);
		tabFirmador.add(lblClave);

		// addNotify runs when the field becomes displayable, so the key field takes focus as soon
		// as the window appears.
		passwordField = new JPasswordField("") {
			private static final long serialVersionUID = 872952887924187051L;
			@Override
			public void addNotify() {
				super.addNotify();
				requestFocusInWindow();
			}
		};
		passwordField.setEditable(true);
		passwordField.setBorder(new CompoundBorder(new MatteBorder(2, 2, 2, 2,
				new Color(220, 228, 236)), new EmptyBorder(0, 5, 0, 0)));
		passwordField.setFont(font);
		passwordField.setEchoChar('*');
		passwordField.setBounds(201, 91, 200, 29);
		tabFirmador.add(passwordField);

		botonFirmar = new JButton("Firmar");
		botonFirmar.setFocusTraversalPolicyProvider(true);
		botonFirmar.setBorder(null);
		// Once principal.banderaFin is set, the button ends the program instead of signing.
		// Otherwise, after validation it disables itself so a second click cannot start another
		// run, and it calls principal.firmar on a new thread so the event thread stays free for
		// progress updates.
		botonFirmar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (principal.banderaFin) {
					principal.finalizar(1);
				} else {
					if (comprobarSiSePuedeFirmar()) {
						botonFirmar.setEnabled(false);
						new Thread() {
							@Override
							public void run() {
								principal.firmar();
							}
						}.start();
					}
				}
			}
		});
		botonFirmar.setFont(fontBold);
		botonFirmar.setForeground(Color.BLACK);
		// Only habilitarFirmado turns the button on.
		botonFirmar.setEnabled(false);
		botonFirmar.setBounds(142, 235, 134, 29);
		tabFirmador.add(botonFirmar);

		// Lists connected hardware tokens; updateTokenStatus fills it, and redefinirUbicacion
		// shows it only for the hardware token store.
		comboRutaCert = new JComboBox<Token>();
		comboRutaCert.setFont(fontBold);
		comboRutaCert.setBorder(new MatteBorder(2, 2, 2, 2, new Color(220, 228,
				236)));
		comboRutaCert.setBounds(201, 50, 200, 29);
		comboRutaCert.setVisible(false);
		tabFirmador.add(comboRutaCert);

		botonChooserCert = new JButton("+");
		botonChooserCert.setBorder(new MatteBorder(2, 0, 2, 2, new Color(220,
				228, 236)));
		botonChooserCert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cargarCertificado();
			}
		});
		botonChooserCert.setFont(fontBold);
		botonChooserCert.setEnabled(false);
		botonChooserCert.setVisible(false);
		botonChooserCert.setBounds(366, 50, 35, 29);
		tabFirmador.add(botonChooserCert);

		lblRutaCert = new JLabel("Ubicación del certificado");
		lblRutaCert.setFont(fontBold);
		lblRutaCert.setForeground(Color.decode("#2C3E50"));
		lblRutaCert.setBounds(15, 50, 190, 29);
		lblRutaCert.setVisible(false);
		tabFirmador.add(lblRutaCert);

		// Visible from the start; it is only seen while the store combo at the same bounds is
		// hidden.
		lblInserteToken = new JLabel("Inserte token de hardware");
		lblInserteToken.setFont(fontBold);
		lblInserteToken.setForeground(Color.decode("#8b0000"));
		lblInserteToken.setBounds(201, 10, 200, 29);
		lblInserteToken.setVisible(true);
		tabFirmador.add(lblInserteToken);

		// textCert, comboRutaCert and labelCert share the slot at x 201, y 50; redefinirUbicacion
		// keeps at most one of them visible for each store.
		textCert = new JTextField(textCertMessage);
		textCert.setHorizontalAlignment(SwingConstants.LEFT);
		textCert.setEditable(true);
		textCert.setFont(font);
		textCert.setName("");
		textCert.setForeground(Color.GRAY);
		textCert.setBackground(Color.WHITE);
		textCert.setBorder(new CompoundBorder(new MatteBorder(2, 2, 2, 0,
				new Color(220, 228, 236)), new EmptyBorder(0, 5, 0, 0)));
		textCert.setBounds(201, 50, 165, 29);
		textCert.setVisible(false);
		// Clears the placeholder when the field itself gets focus, so the user types into an empty
		// field.
		textCert.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {

				textCert.setForeground(Color.decode("#2C3E50"));
				if (textCertMessage.equals(textCert.getText())) {
					textCert.setText("");
					textCert.setForeground(Color.decode("#2C3E50"));
				}
			}
		});
		tabFirmador.add(textCert);

		// Reacts only to SELECTED, so the DESELECTED event for the previous item does not run
		// redefinirUbicacion a second time. addItem on an empty combo selects that item and fires
		// this listener too.
		comboBoxUbicacionDeCert.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				if (event.getStateChange() == ItemEvent.SELECTED) {
					redefinirUbicacion();
				}
			}
		});

		// Read-only identifier for the server and Signar stores, set in redefinirUbicacion.
		labelCert = new JLabel();
		labelCert.setFont(font);
		labelCert.setVisible(false);
		labelCert.setHorizontalAlignment(SwingConstants.LEFT);
		labelCert.setBounds(201, 50, 200, 29);
		labelCert.setBackground(Color.WHITE);
		tabFirmador.add(labelCert);

		JLabel imagen = new JLabel("");
		imagen.setBounds(12, 2, 100, 53);
		contentPane.add(imagen);

		// The logo resource is scaled to 90x25 pixels through the static resize helper.
		imagen.setIcon(new ImageIcon(resize(
				ImageIO.read(getClass().getResource("/img/logo-navbar_min.png")), 90,
				25)));

		BufferedImage icono = ImageIO.read(getClass().getResource(
				"/img/icon.png"));
		setIconImage(icono);

		setTitle("Complemento de firma de Signar");
		JLabel titleBar = new JLabel("");
		titleBar.setBackground(Color.decode(backgroundColor));
		titleBar.setOpaque(true);
		titleBar.setBorder(null);
		titleBar.setBounds(0, 0, 1245, 53);
		// Swing paints the first-added child on top, so the labels added earlier draw over this
		// bar and the shadow panels added later draw beneath it.
		contentPane.add(titleBar);

		JPanel SombraTitleBar = new DropShadowPanel(7);
		SombraTitleBar.setBounds(-5, 0, 1010, 60);
		contentPane.add(SombraTitleBar);

		SombraTitleBar.setLayout(null);
		new ComponentMover(Consola.this, titleBar);
		// White main area that holds the progress box, the parameters panel and, once
		// inicializarTabla runs, the table scroll pane.
		panel = new JPanel();
		panel.setBounds(12, 0, 950, 551);
		panel.setBackground(Color.WHITE);
		contentPane.add(panel);
		panel.setLayout(null);

		JLabel lblConfiguracion = new JLabel("Parametros de firmado");
		lblConfiguracion.setForeground(Color.decode("#2C3E50"));
		lblConfiguracion.setFont(fontSubtitle);
		lblConfiguracion.setBounds(38, 157, 291, 32);
		panel.add(lblConfiguracion);

		panel.add(tabFirmador);

		JLabel lblProgreso = new JLabel("Progreso");
		lblProgreso.setForeground(Color.decode("#2669a0"));
		lblProgreso.setFont(fontSubtitle);
		lblProgreso.setBounds(38, 60, 112, 24);
		panel.add(lblProgreso);

		JLabel lblDocumentosYEstados = new JLabel("Documentos y estados");
		lblDocumentosYEstados.setForeground(Color.decode("#2C3E50"));
		lblDocumentosYEstados.setFont(fontSubtitle);
		lblDocumentosYEstados.setBounds(447, 60, 328, 29);
		panel.add(lblDocumentosYEstados);

		JPanel progressHolder = new JPanel();
		progressHolder.setBackground(Color.decode("#ECF0F1"));
		progressHolder.setBounds(15, 86, 416, 67);
		panel.add(progressHolder);
		progressHolder.setLayout(null);

		progressBar = new JProgressBar();
		progressBar.setBounds(15, 30, 386, 29);
		progressBar.setBackground(Color.white);
		progressBar.setForeground(Color.decode(backgroundColor));
		progressBar.setFont(fontBold);
		progressHolder.add(progressBar);
		progressBar.setStringPainted(true);
		progressBar.setName("");

		labelProgreso = new JLabel("Autenticando");
		labelProgreso.setBounds(15, 2, 386, 29);
		progressHolder.add(labelProgreso);
		labelProgreso.setForeground(Color.decode("#2C3E50"));
		labelProgreso.setFont(fontBold);

		JLabel glyphProgreso = new JLabel("");
		glyphProgreso.setForeground(Color.decode("#2C3E50"));
		glyphProgreso.setFont(glyphSubtitle);
		glyphProgreso.setText(new String(Character.toChars(Integer.parseInt("E031", 16))));
		glyphProgreso.setBounds(20, 62, 60, 20);
		panel.add(glyphProgreso);

		JLabel glyphParametro = new JLabel("");
		glyphParametro.setForeground(Color.decode("#2C3E50"));
		glyphParametro.setFont(glyphSubtitle);
		glyphParametro.setText(new String(Character.toChars(Integer.parseInt("E136", 16))));
		glyphParametro.setBounds(20, 164, 60, 20);
		panel.add(glyphParametro);

		// The click counter only advances in CARGA_RECIBOS; see modoDev for the trace.
		glyphParametro.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// TODO activar solo por modo debug
				if(contadorModoDev == 4 && modoDev == false)
					cargarRecibosModoDev();
				else
				{
					if(principal.getModoEjecucion().equals(ModoDeEjecucion.CARGA_RECIBOS))
						contadorModoDev++;
				}
			}
		});

		// Added last, so it lies beneath every other child of contentPane.
		JPanel panelDeSombra = new DropShadowPanel(3);
		panelDeSombra.setBounds(9, 0, 956, 551);
		contentPane.add(panelDeSombra);
	}

	/**
	 * Turns on the file-certificate store in receipt loading: adds that option, selects it,
	 * reveals the combo and syncs the controls. Every call adds another entry, and the modoDev
	 * check in the click handler is what prevents a repeat call.
	 */
	private void cargarRecibosModoDev() {
		modoDev = true;
		comboBoxUbicacionDeCert.
			setEnabled(true);
		comboBoxUbicacionDeCert.
			setVisible(true);
		comboBoxUbicacionDeCert.
			addItem(opciones[ARCHIVO_DE_CERTIFICADO]);
		comboBoxUbicacionDeCert
				.setSelectedItem(opciones[ARCHIVO_DE_CERTIFICADO]);
		redefinirUbicacion();
	}

	/**
	 * Shown only when the store is not the Windows store, the key is required; the Windows store
	 * hides the key field, so it passes at once. An empty key, or a combo with no store option,
	 * shows a dialog and returns false, which leaves the button enabled.
	 */
	protected boolean comprobarSiSePuedeFirmar() {
		if(comboBoxUbicacionDeCert.getSelectedItem() != null && comboBoxUbicacionDeCert.getSelectedItem().equals(opciones[ALMACEN_DE_WINDOWS]))
		{
			return true;
		}
		if (passwordField.getPassword().length == 0) {
			mostrarMensaje("Ingrese una clave", "");
			return false;
		} else if (comboBoxUbicacionDeCert.getItemCount() == 0) {
			// TODO verificar si hay tokens de hardware
			mostrarMensaje("Conecte el token para continuar", "");
			return false;
		}
		return true;
	}

	/**
	 * Builds the controls for the controller's current mode. The default branch covers every mode
	 * other than FIRMA_RECIBOS and CARGA_RECIBOS, whatever its position in the switch. The shared
	 * steps after the switch must run last: redefinirUbicacion syncs the visible controls with the
	 * final selection, and interfazCargada then allows direct token updates.
	 */
	public void actualizarPorModoEjecucion() {

		switch (principal.getModoEjecucion()) {
			default:
				lblRazon = new JLabel("Razón de la firma");
				lblRazon.setFont(fontBold);
				lblRazon.setForeground(Color.decode("#2C3E50"));
				lblRazon.setBounds(15, 131, 190, 29);
				tabFirmador.add(lblRazon);
		
				// Each added option is also selected, so the last one added wins: with a cloud
				// keystore the Signar store ends selected, otherwise the file store.
				comboBoxUbicacionDeCert.addItem(opciones[ARCHIVO_DE_CERTIFICADO]);
				comboBoxUbicacionDeCert
						.setSelectedItem(opciones[ARCHIVO_DE_CERTIFICADO]);
				// The Windows store is offered only when CertController.SO equals 1.
				if(CertController.SO == 1)
					agregarUbicacionDeCert(opciones[ALMACEN_DE_WINDOWS]);
				if(principal.getMetadatos().getUsuario().hasCloudKeystore())
				{
					agregarUbicacionDeCert(opciones[ALMACENADO_EN_SIGNAR]);
					comboBoxUbicacionDeCert.setSelectedItem(opciones[ALMACENADO_EN_SIGNAR]);
				}
		
				// The reason area starts with the placeholder in grey; the focus listener swaps it
				// out in FIRMA_DOCUMENTOS.
				txtAreaRazon = new JTextArea(razonMessage);
				txtAreaRazon.setLineWrap(true);
				txtAreaRazon.setFont(font);
				txtAreaRazon.setName("txtAreaRazon");
				txtAreaRazon.setForeground(Color.GRAY);
				txtAreaRazon.setBorder(new EmptyBorder(0, 5, 0, 0));
				JScrollPane sp = new JScrollPane(txtAreaRazon);
				sp.setBounds(13, 155, 388, 69);
				sp.setBorder(new MatteBorder(2, 2, 2, 2, new Color(220, 228, 236)));
				tabFirmador.add(sp);
				break;
			// actualizarConfDisconf runs first, before the store list is read.
			case FIRMA_RECIBOS:
				principal.actualizarConfDisconf();
		
				// A NullPointerException anywhere along the metadata chain leaves an empty list;
				// with no options added, redefinirUbicacion keeps the combo hidden.
				try {
					almacenesSoftware = principal.getMetadatos()
							.getModuloRecibos().getListaAlmacenesSoftware();
				} catch (NullPointerException e) {
					almacenesSoftware = new ArrayList<String>();
				}
		
				// Hidden first; agregarUbicacionDeCert shows it again as soon as any option is
				// added. Options are added, and selected, in the order file, path, mscapi, backup.
				// For example, a list ["file", "mscapi"] with SO 1 adds both and leaves the
				// Windows store selected.
				comboBoxUbicacionDeCert.setEnabled(false);
				comboBoxUbicacionDeCert.setVisible(false);
		
				if (almacenesSoftware.contains("file")) {// TODO Refactorizar
					agregarUbicacionDeCert(opciones[ARCHIVO_DE_CERTIFICADO]);
				}
		
				if (almacenesSoftware.contains("path")) {// TODO Refactorizar
					// A missing server route is reported through informarProblemaIrrecuperable;
					// the code then goes on to add the server option.
					if(principal.getMetadatos().getModuloRecibos().getRutaCertificados() == null)
					{
						principal.informarProblemaIrrecuperable("No está configurada la ruta del servidor de certificados",
							"Error de configuracion de modulo de recibos");
					}
					agregarUbicacionDeCert(opciones[ALMACEN_EN_SERVIDOR]);
				}
		
				if (almacenesSoftware.contains("mscapi") && CertController.SO == 1) {
					agregarUbicacionDeCert(opciones[ALMACEN_DE_WINDOWS]);
				}
				if (almacenesSoftware.contains("backup") && principal.getMetadatos().getUsuario().hasCloudKeystore()) {
					agregarUbicacionDeCert(opciones[ALMACENADO_EN_SIGNAR]);
				}
		
				// TODO:MODO_NO_RECIBOS_TODAVIA
				lblFirmadorDeDocumentos.setText("Firma de Recibos");
				break;
			// No store options are added here; the combo is later filled by token updates or by
			// cargarRecibosModoDev.
			case CARGA_RECIBOS:
				int offset = 0;// desplaza hacia abajo los controles de la fecha de emision
				if (!principal.patronContieneTipo() ) {//TODO patron
					// When the type row is added, the date row moves 40 pixels lower: y 170
					// instead of 130.
					offset += 40;
					lblTipoRecibo = new JLabel("Tipo de recibo");
					lblTipoRecibo.setFont(fontBold);
					lblTipoRecibo.setForeground(Color.decode("#2C3E50"));
					lblTipoRecibo.setBounds(15, 130,
							190, 29);
					tabFirmador.add(lblTipoRecibo);
		
					comboTipoRecibo = new JComboBox<TipoRecibo>();
					for (TipoRecibo r : TipoRecibo.ListaOrdenada())
						comboTipoRecibo.addItem(r);
		
					comboTipoRecibo.setBackground(Color.WHITE);
					comboTipoRecibo.setFont(fontBold);
					comboTipoRecibo.setForeground(Color.decode("#2C3E50"));
					comboTipoRecibo.setBorder(new MatteBorder(2, 2, 2, 2, new Color(220,
							228, 236)));
					comboTipoRecibo.setBounds(201, 130, 200, 29);
					// Index 1 is the second entry of TipoRecibo.ListaOrdenada(), so this needs at
					// least two entries.
					comboTipoRecibo.setSelectedIndex(1);
					comboTipoRecibo.setVisible(true);
					tabFirmador.add(comboTipoRecibo);
				}
		
				if (!principal.patronContieneFechaCompleta()) {
					JLabel lblFechaEmision = new JLabel("Fecha de Emision");
					lblFechaEmision.setFont(fontBold);
					lblFechaEmision.setForeground(Color.decode("#2C3E50"));
					lblFechaEmision.setBounds(15, 130+offset, 190, 29);
					tabFirmador.add(lblFechaEmision);
		
					datePicker = new DatePicker();
		
					LocalDate fechaPorDefecto = principal.calcularFechaPorDefecto();
		
					datePicker.setDate(fechaPorDefecto);
		
					datePicker.setBounds(201, 130+offset, 200, 29);
					// Prints the same midnight-UTC string that getFechaEmision returns; this
					// requires calcularFechaPorDefecto to have given a non-null date.
					System.out.println(datePicker.getDate().atStartOfDay(ZoneOffset.UTC)
									.format(DateTimeFormatter.ISO_DATE_TIME));
					tabFirmador.add(datePicker);
				}
		
				lblFirmadorDeDocumentos.setText("Firma de Recibos");
		
				tabFirmador.repaint();
				break;
		}

		// Applies a token connection that nuevoTokenConectado recorded before the interface
		// existed.
		if (existenTokensDeHardware)
			updateTokenStatus();

		// The table's columns depend on the mode, so it is built only here, once the mode is
		// known.
		inicializarTabla();
		updateUser();
		redefinirUbicacion();
		interfazCargada = true;
	}

	/**
	 * Appends a store option, makes it the selection and reveals the combo; selecting it fires
	 * redefinirUbicacion through the item listener.
	 */
	private void agregarUbicacionDeCert(String ubicacion) {
		comboBoxUbicacionDeCert.addItem(ubicacion);
		comboBoxUbicacionDeCert.setSelectedItem(ubicacion);
		comboBoxUbicacionDeCert.setEnabled(true);
		comboBoxUbicacionDeCert.setVisible(true);
	}

	/**
	 * Builds the document table and its scroll pane inside panel. Each call adds a new scroll pane
	 * at the same bounds and replaces tabla and tablaModel, and it is called from
	 * actualizarPorModoEjecucion.
	 */
	public void inicializarTabla() {
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setOpaque(false);
		scrollPane.setBorder(new MatteBorder(2, 2, 2, 2, new Color(220, 228,
				236)));
		scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.setBounds(446, 86, 489, 375);
		scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
		panel.add(scrollPane);
		scrollPane.setAutoscrolls(true);

		tabla = new JTable() {
			private static final long serialVersionUID = -6178446841435519184L;

			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row,
					int column) {

				// Zebra striping: row 0 is white, row 1 is (250,250,250), and so on. Cells already
				// painted with the selection background keep it.
				Component returnComp = super.prepareRenderer(renderer, row,
						column);
				Color alternateColor = new Color(250, 250, 250);
				Color whiteColor = Color.WHITE;
				if (!returnComp.getBackground().equals(getSelectionBackground())) {
					Color bg = (row % 2 == 0 ? whiteColor : alternateColor);
					returnComp.setBackground(bg);
					bg = null;
				}
				return returnComp;
			}

			@Override
			public Class<?> getColumnClass(int column) {
				// Reporting Boolean for column 2 in FIRMA_RECIBOS makes the table edit that column
				// as a checkbox; CheckBoxCellRenderer draws it.
				if (principal.getModoEjecucion().equals(
						ModoDeEjecucion.FIRMA_RECIBOS) && column == 2) {
					return Boolean.class;
				}

				return String.class;
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				if (principal.getModoEjecucion().equals(
						ModoDeEjecucion.FIRMA_RECIBOS) && column == 2) {
					// Column 0 holds doc.getTif() from refrescarIdTabla, cast here to TipoFirma;
					// only rows of type REC may toggle conformity.
					TipoFirma value = (TipoFirma) this.getValueAt(row, 0);
					return value.equals(TipoFirma.REC);
				} else {
					return super.isCellEditable(row, column);
				}
			}
			@Override
			public String getToolTipText(MouseEvent e) {
			    String tip = null;
			    java.awt.Point p = e.getPoint();
			    int row = rowAtPoint(p);
			    int col = columnAtPoint(p);
			    // Row -1 (pointer below the last row), or any index outside the document list,
			    // throws inside get; the catch turns that into no tooltip.
			    if(principal.getModoEjecucion().equals(ModoDeEjecucion.FIRMA_RECIBOS)){//Estoy en modo firma de recibos
			    	try	    				    	
			    	{			    				    		
			    		if (principal.getDocumentos().get(row).isRecibo())//Atributo editable
			    			return tip;
			    		
			    		//TODO: String localizado    		
			    		if (col == 2)	
			    		{			    			
			    				return "Atributo solo configurable para recibos";
			    		}
			    	}
			    	catch(RuntimeException ex)
			    	{
			    		return tip;
			    	}
			    }
			    return tip;
			
			}
		};

		// Four columns in FIRMA_RECIBOS and three otherwise, so column 2 is conformity in one mode
		// and state in the other.
		columnas = principal.getModoEjecucion().equals(
				ModoDeEjecucion.FIRMA_RECIBOS) ? "Tipo;Documento;Conformidad;Estado"
				.split(";") : "Tipo;Documento;Estado".split(";");
		// The model starts with no rows; refrescarTabla sizes it. setTablaModel stores the model
		// and returns it, so getTablaModel returns this same instance.
		tabla.setModel(setTablaModel(new javax.swing.table.DefaultTableModel(
				null, columnas)));
		if(principal.getModoEjecucion().equals(ModoDeEjecucion.FIRMA_RECIBOS))
		{
			tabla.getColumnModel().getColumn(2)
	        .setCellRenderer(new CheckBoxCellRenderer());
			tabla.getColumnModel().getColumn(2).setHeaderRenderer(new HeaderRendererCustom(tabla.getTableHeader(), (Principal) principal));
			tabla.getColumnModel().getColumn(3).setMaxWidth(100);
			tabla.getColumnModel().getColumn(3).setPreferredWidth(90);
			tabla.getColumnModel().getColumn(3).setMinWidth(90);
		}
		tabla.getColumnModel().getColumn(0).setPreferredWidth(50);
		tabla.getColumnModel().getColumn(0).setMaxWidth(50);
		tabla.getColumnModel().getColumn(0).setMinWidth(50);
		tabla.getColumnModel().getColumn(1).setMinWidth(80);
		tabla.getColumnModel().getColumn(1).setPreferredWidth(130);
		// Column 2 is held at 90 pixels in both modes, whether it holds the checkbox or the state.
		tabla.getColumnModel().getColumn(2).setMaxWidth(90);
		tabla.getColumnModel().getColumn(2).setPreferredWidth(90);
		tabla.getColumnModel().getColumn(2).setMinWidth(90);
		
		tabla.doLayout();
		tabla.setBorder(BorderFactory.createEmptyBorder());
		tabla.setShowGrid(false);
		tabla.setBackground(Color.WHITE);
		tabla.setRowSelectionAllowed(false);
		tabla.setForeground(Color.decode("#2C3E50"));
		tabla.setFont(font);
		tabla.setIntercellSpacing(new Dimension(0, 0));
		tabla.getTableHeader().setBackground(Color.decode("#ECF0F1"));
		tabla.getTableHeader().setForeground(Color.decode("#2C3E50"));
		tabla.getTableHeader().setFont(fontBold.deriveFont(Font.BOLD, 13f));
		tabla.getTableHeader().setBorder(
				BorderFactory.createMatteBorder(1, 1, 1, 1,Color.decode("#ECF0F1")));
		tabla.setRowHeight(20);
		
		tabla.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				JTable target = (JTable) e.getSource();
				int row = target.getSelectedRow();
				int column = target.getSelectedColumn();
				System.out.println(row + " " + column);
				// Copies the checkbox value back into the document; column 2 holds one only for
				// receipts in receipt mode, and the state otherwise. The selected row index must
				// line up with principal.getDocumentos(), which holds because refrescarTabla sizes
				// the model to cantDocs in list order.
				if (column == 2 && target.getValueAt(row, column) instanceof Boolean) {
					principal.getDocumentos().get(row).setEnConformidad((Boolean) target.getValueAt(row, column));					
				}				
			}
		});

		scrollPane.setViewportView(tabla);
	}

	protected void cargarCertificado() {
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(new File(Paths.get(".").toAbsolutePath()
				.normalize().toString()));
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			System.out.println("Archivo seleccionado: "
					+ chooser.getSelectedFile().getName());
			textCert.setText(chooser.getSelectedFile().getPath());
		}
	}

	protected void redefinirUbicacion() {
		if(principal.getModoEjecucion().equals(ModoDeEjecucion.CARGA_RECIBOS) && !principal.hayTokensConectados())
		{
			comboBoxUbicacionDeCert.setEnabled(false);
			comboBoxUbicacionDeCert.setVisible(false);
		}
		if (comboBoxUbicacionDeCert.getItemCount() == 0) {
			comboBoxUbicacionDeCert.setEnabled(false);
			comboBoxUbicacionDeCert.setVisible(false);
		}
		else if (comboBoxUbicacionDeCert.getSelectedItem().equals(
				opciones[TOKEN_DE_HARDWARE])) {
			passwordField.setVisible(true);
			lblClave.setVisible(true);
			comboRutaCert.setVisible(true);
			lblRutaCert.setText(opciones[TOKEN_DE_HARDWARE]);
			lblRutaCert.setVisible(true);
			textCert.setVisible(false);
			labelCert.setVisible(false);
			botonChooserCert.setVisible(false);
			botonChooserCert.setEnabled(false);
			habilitarFirmado();
		} else if (comboBoxUbicacionDeCert.getSelectedItem().equals(
				opciones[ARCHIVO_DE_CERTIFICADO])) {
			passwordField.setVisible(true);
			lblClave.setVisible(true);
			comboRutaCert.setVisible(false);
			textCert.setVisible(true);
			textCert.setEditable(true);
			lblRutaCert.setText(opciones[ARCHIVO_DE_CERTIFICADO]);
			lblRutaCert.setVisible(true);
			labelCert.setVisible(false);
			botonChooserCert.setVisible(true);
			botonChooserCert.setEnabled(true);
			// The signing button is enabled for a file only once the placeholder has been
			// replaced.
			if(!textCertMessage.equals(textCert.getText()))
			{
				habilitarFirmado();
			}
		} else if (comboBoxUbicacionDeCert.getSelectedItem().equals(
				opciones[ALMACEN_DE_WINDOWS])) {
			passwordField.setVisible(false);
			lblClave.setVisible(false);
			comboRutaCert.setVisible(false);
			textCert.setVisible(false);
			lblRutaCert.setVisible(false);
			labelCert.setVisible(false);
			botonChooserCert.setVisible(false);
			botonChooserCert.setEnabled(false);
		} else if (comboBoxUbicacionDeCert.getSelectedItem().equals(
				opciones[ALMACEN_EN_SERVIDOR])) {
			passwordField.setVisible(true);
			lblClave.setVisible(true);
			comboRutaCert.setVisible(false);
			lblRutaCert.setText(opciones[ALMACEN_EN_SERVIDOR]);
			lblRutaCert.setVisible(true);
		 	textCert.setVisible(false);
		 	labelCert.setText(principal.getMetadatos().getUsuario().getAcceso()+".p12");
		 	labelCert.setVisible(true);
			botonChooserCert.setVisible(false);
			botonChooserCert.setEnabled(false);
		} else if (comboBoxUbicacionDeCert.getSelectedItem().equals(
				opciones[ALMACENADO_EN_SIGNAR])) {
			passwordField.setVisible(true);
			lblClave.setVisible(true);
			comboRutaCert.setVisible(false);
			lblRutaCert.setText(opciones[ALMACENADO_EN_SIGNAR]);
			lblRutaCert.setVisible(true);
		 	textCert.setVisible(false);
		 	labelCert.setText(principal.getMetadatos().getUsuario().getAcceso());
		 	labelCert.setVisible(true);
			botonChooserCert.setVisible(false);
			botonChooserCert.setEnabled(false);
		}
	}

	/**
	 * Does nothing until inicializarTabla has run. It updates the progress label, for example
	 * state name X with 3 of 10 processed gives "X documentos (3/10):". It then asks the worker to
	 * refresh, resizes the model to cantDocs rows (adding blank rows or dropping trailing ones),
	 * and rewrites every row.
	 */
	public void refrescarTabla() {
		if (this.tabla != null) {
			int docsProcesados = principal.getDocsProcesados(),
					cantDocs = principal.getCantDocumentos();

			setLabelBarra(principal.estadoApp.getNombre() + " documentos" + " "
					+ "(" + docsProcesados + "/" + cantDocs + "):");

			if(principal.getProgressWorker() != null)
				principal.getProgressWorker().refrescarSinDelay();

			((javax.swing.table.DefaultTableModel) this.tabla.getModel())
					.setRowCount(cantDocs);

			refrescarIdTabla(-1);
		}
	}

	/**
	 * Row i mirrors principal.getDocumentos().get(i), for i from 0 to getCantDocumentos() - 1. A
	 * negative id rewrites every row; any other id rewrites only the rows whose document has that
	 * id. The model must already hold that many rows, which refrescarTabla ensures.
	 */
	public void refrescarIdTabla(int id) {
		if (this.tabla != null) {
			for (int i = 0; i < principal.getCantDocumentos(); i++) {
				Documento doc = principal.getDocumentos().get(i);
				if (id < 0 || doc.getId() == id) {
					tabla.setValueAt(doc.getTif(), i, 0);
					tabla.setValueAt(doc.getPrintableFileName(), i, 1);
					if (principal.getModoEjecucion().equals(ModoDeEjecucion.FIRMA_RECIBOS)) {
						// Conformity is written only for receipts; column 2 of other rows is left
						// as it was.
						if (doc.isRecibo()){
							tabla.setValueAt(doc.getEnConformidad(), i, 2);
						}
						tabla.setValueAt(doc.getEstado(), i, 3);
					} else {
						tabla.setValueAt(doc.getEstado(), i, 2);
					}					
				}
			}
		}
	}

	/**
	 * Refreshes the table and stops the progress worker before showing the ready state. The text
	 * says "Documentos" only in FIRMA_DOCUMENTOS and "Recibos" in every other mode. The bar is set
	 * to 100 and the button is coloured and enabled.
	 */
	public void habilitarFirmado() {
		refrescarTabla();
		if(principal.getProgressWorker() != null)
		{
			principal.finalizarProgressWorker();
			principal.getProgressWorker().isDone();
		}

		String modoDeEjecucion = principal.getModoEjecucion().equals(
				ModoDeEjecucion.FIRMA_DOCUMENTOS) ? "Documentos" : "Recibos";

		labelProgreso.setText(modoDeEjecucion + " listos. Boton de firma habilitado");
		progressBar.setValue(100);

		botonFirmar.setBackground(Color.decode(backgroundColor));//TODO propiedad privada
		botonFirmar.setEnabled(true);
	}

	/**
	 * Greys out and disables the sign button; only habilitarFirmado turns it back on.
	 */
	public void deshabilitarFirmado() {
		botonFirmar.setBackground(Color.LIGHT_GRAY);
		botonFirmar.setEnabled(false);
	}

	public javax.swing.table.DefaultTableModel getTablaModel() {
		return tablaModel;
	}

	public javax.swing.table.DefaultTableModel setTablaModel(
			javax.swing.table.DefaultTableModel tablaModel) {
		this.tablaModel = tablaModel;
		return tablaModel;
	}

	/**
	 * The percent argument is not used; the result is always 45x79 pixels.
	 */
	public static BufferedImage resize(Object img, int percent) {
		BufferedImage buff = (BufferedImage) img;
		return resize(buff, 45, 79);
	}

	/**
	 * Draws the smoothly scaled image into a new ARGB buffer so the result is a BufferedImage that
	 * keeps transparency; dispose releases the graphics context.
	 */
	public static BufferedImage resize(BufferedImage img, int newW, int newH) {
		Image tmp = img.getScaledInstance(newW, newH, Image.SCALE_SMOOTH);
		BufferedImage dimg = new BufferedImage(newW, newH,
				BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2d = dimg.createGraphics();
		g2d.drawImage(tmp, 0, 0, null);
		g2d.dispose();

		return dimg;
	}

	public char[] getPassword() {
		return passwordField.getPassword();
	}

	/**
	 * txtAreaRazon exists only after the default branch of actualizarPorModoEjecucion; in receipt
	 * modes this throws.
	 */
	public String getRazonText() {
		return txtAreaRazon.getText();
	}

	/**
	 * True for any selected store other than the hardware token, false when nothing is selected.
	 */
	public boolean tokenDeSoftwareSeleccionado() {
		if (comboBoxUbicacionDeCert.getSelectedItem() != null
				&& !comboBoxUbicacionDeCert.getSelectedItem().equals(opciones[TOKEN_DE_HARDWARE]))
			return true;
		else
			return false;
	}

	/**
	 * Returns the raw field text, which is the placeholder if no path was ever entered.
	 */
	public String getPathTokenSoftware() {
		return textCert.getText();
	}

	public String getUrlImagen() {
		return "";
	}

	/**
	 * Needs a token selected in comboRutaCert; with an empty list the cast yields null and the
	 * call throws.
	 */
	public String getProviderDeTokenSeleccionado() {
		return ((Token) comboRutaCert.getSelectedItem()).getProvider()
				.getName();
	}

	/**
	 * Stops the worker, shows "El programa finalizo " followed by the given type, and fills the
	 * bar.
	 */
	public void finalizacion(String tipoDeFinalizacion) {
		principal.finalizarProgressWorker();

		labelProgreso.setText("El programa finalizo " + tipoDeFinalizacion);
		progresoCompleto();
	}

	/**
	 * Guards against a call before the label exists.
	 */
	public void setLabelBarra(String texto) {
		if (this.labelProgreso != null)
			labelProgreso.setText(texto);
	}

	public void updateUser() {
		lblUsuario.setText("Usuario: "
				+ this.principal.getMetadatos().getUsuario().getAcceso());
	}

	public String getTextCert() {
		return this.textCert.getText();
	}

	public TipoRecibo getTipoReciboSeleccionado() {
		// comboTipoRecibo exists only in CARGA_RECIBOS when the pattern lacks the type; otherwise
		// this throws.
		return (TipoRecibo) this.comboTipoRecibo.getSelectedItem();
	}

	public void setTextCert(String textCert) {
		this.textCert.setText(textCert);
	}

	/**
	 * Only the pair (0, 0) has an effect, resetting the bar to 0; any other pair leaves it
	 * unchanged.
	 */
	public void setProgress(int i, int nroDocs) {
		if (i == 0 && nroDocs == 0)
			progressBar.setValue(0);
	}

	/**
	 * Writes the text to standard output and shows a modal dialog with no owner frame; tipo does
	 * not affect the output.
	 */
	private static void mostrarMensaje(String mensaje, String tipo) {
		System.out.println(mensaje);
		JOptionPane.showMessageDialog(null, mensaje);
	}

	/**
	 * Modal error dialog owned by this frame.
	 */
	public void informarFallo(String mensaje) {
		JOptionPane.showMessageDialog(this, mensaje, "Insane error",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Al finalizar la firma, total o parcial, se coloca la barra de progreso al
	 * 100%.
	 */
	public void progresoCompleto() {
		progressBar.setValue(100);
	}

	/**
	 * The token option is added to the store combo only while comboRutaCert is empty, so repeated
	 * calls do not duplicate it once tokens are listed. The option is then selected and
	 * redefinirUbicacion runs its token branch, which enables signing. Only after that is
	 * comboRutaCert rebuilt from connected tokens alone.
	 */
	public void updateTokenStatus() {
		if (comboRutaCert.getItemCount() == 0) {
			comboBoxUbicacionDeCert.addItem(opciones[TOKEN_DE_HARDWARE]);
			comboBoxUbicacionDeCert.setVisible(true);
			comboBoxUbicacionDeCert.setEnabled(true);
		}
		
		comboBoxUbicacionDeCert.setSelectedItem(opciones[TOKEN_DE_HARDWARE]);
		redefinirUbicacion();
		
		comboRutaCert.removeAllItems();
		for (Token t : principal.getTokens()) {
			if (t.isConnected())
				comboRutaCert.addItem(t);
		}
	}

	public String getFechaEmision() {
		// The date is formatted as midnight UTC, for example 2020-03-01 becomes
		// "2020-03-01T00:00:00Z". datePicker exists only when the pattern lacks a full date.
		return datePicker.getDate().atStartOfDay(ZoneOffset.UTC)
				.format(DateTimeFormatter.ISO_DATE_TIME);
	}

	public void repaintTabFirmador() {
		tabFirmador.repaint();
	}

	/**
	 * Called when a token is connected. Before actualizarPorModoEjecucion finishes, only the flag
	 * is set and that method applies it; afterwards the combos update at once.
	 */
	public void nuevoTokenConectado() {
		existenTokensDeHardware = true;

		if (interfazCargada)
			updateTokenStatus();
	}
	
	/**
	 * This check and the next two compare the selected label string and need a non-null selection,
	 * which exists once the combo holds at least one item.
	 */
	public boolean esUbicacionCertEnServer(){
		return comboBoxUbicacionDeCert.getSelectedItem().equals(opciones[ALMACEN_EN_SERVIDOR]);
	}
	
	public boolean esUbicacionCertEnSignar(){
		return comboBoxUbicacionDeCert.getSelectedItem().equals(opciones[ALMACENADO_EN_SIGNAR]);
	}
	
	public boolean MSCAPISeleccionado(){
		return comboBoxUbicacionDeCert.getSelectedItem().equals(opciones[ALMACEN_DE_WINDOWS]);
	}
}
