/*
 * Shared controller for the signing flow. The constructor waits on a latch until the Swing console
 * exists, then parses the launch arguments and configures the HTTP proxy. Subclasses drive the
 * download, signing through firmar and the certificate dialog, and upload through finFirmado. The
 * document list, the application state and the progress worker are shared fields that the workers
 * and the console read and replace. Each fatal path shown ends in finalizar, which stops the
 * process. Settings are kept per user access name in a properties file under the user's home
 * directory.
 */
package ar.com.lorvetro.controladores;

import ar.com.gs.controladores.CertController;
import ar.com.gs.controladores.TokenConectadoCallback;
import ar.com.gs.entidades.Certificado;
import ar.com.gs.entidades.Token;
import ar.com.lorvetro.entidades.Documento;
import ar.com.lorvetro.entidades.EstadoApp;
import ar.com.lorvetro.entidades.EstadoDoc;
import ar.com.lorvetro.entidades.Metadatos;
import ar.com.lorvetro.entidades.ModoDeEjecucion;
import ar.com.lorvetro.vistas.Consola;
import ar.com.lorvetro.vistas.DialogCertificados;
import ar.com.lorvetro.vistas.ProgressWorker;

import com.google.gson.JsonObject;
import com.sun.jna.Platform;

import java.awt.FontFormatException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import kong.unirest.Unirest;

public abstract class PrincipalBase implements TokenConectadoCallback {

	private Consola frame;
	private String token;
	String urlBase;
	/**
	 * The list is replaced as a whole rather than edited in place by setMetadatos, setDocumentos
	 * and documentoInvalido, so code holding an older reference keeps the old list.
	 */
	private List<Documento> documentos = new ArrayList<Documento>();
	private String idUsuario;

	public boolean banderaFin;
	public Properties propiedades;
	public String rutaCert; // key en la cfg es: acceso.rutacert
	public EstadoApp estadoApp = EstadoApp.EN_ESPERA;
	/**
	 * Holds the documents removed by documentoInvalido; finFirmado shows their names to the user.
	 */
	private List<Documento> documentosInvalidos;
	private ProgressWorker progressWorker = null;
	/**
	 * Shown inside the HTML failure dialog of finFirmado.
	 */
	public String mensajeErrorSubida = "";

	protected CertController certController;
	public Certificado certificado;
	protected Metadatos metadatos;
	private WorkerFirmado wFirmado;
	public String rutaArchivos = "";
	public boolean subidaDesactivada = false;
	public int tiempoDeSleepsDeTesting = 0;

	String rutaCertNube; // ruta del certificado bajado de la nube
	public CountDownLatch frameSignal;
	/**
	 * Computed once when the class loads, by looking for "nux" in the lower-cased os.name
	 * property.
	 */
	public static boolean isLinux = (System.getProperty("os.name").toLowerCase().indexOf("nux") >= 0);
	
	/**
	 * Creacion del contenedor que muestra en pantalla el avance; espera a que
	 * este listo antes de seguir.
	 * 
	 * @param args
	 */
	public PrincipalBase(String[] args) {

		System.out.println("V1.6");
		// Released by invocarConsola on the Swing thread once the frame exists; if Consola fails
		// to build, the error is shown and the process ends.
		this.frameSignal = new CountDownLatch(1);
		// Must exist before invocarConsola runs, because the Swing runnable calls setPBar and
		// execute on it.
		setProgressWorker(new ProgressWorker(this));
		invocarConsola();
		try {
			// An interruption is only printed, after which the constructor carries on.
			this.frameSignal.await();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		inicializarVariables();
		// guarda los argumentos y los asigna en variables de clase
		System.out.println("cargando los argumentos");
		try {
			cargarArgumentos(args);
		} catch (Exception e) {
			e.getStackTrace();
			getFrame().informarFallo("Problema al cargar argumentos");
			finalizar(1);
		}
		inicializarProxy();

	}


	protected void inicializarProxy() {
	
		// Only Windows gets a proxy lookup; on other systems Unirest keeps its default
		// configuration.
		if(Platform.isWindows()) {
			Proxy proxy = Proxy.NO_PROXY;

			List<Proxy> proxies = null;

			if (ProxySelector.getDefault() != null) {
				try {
					// Asks the default selector about a fixed HTTPS address. A malformed URI
					// leaves proxies null, and the loop is then skipped.
					proxies = ProxySelector.getDefault().select(new URI("https://firma.example"));
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}

			// un proxy HTTP corta la busqueda; uno directo se toma pero se sigue buscando
			if (proxies != null)
				for (Proxy p : proxies) {
					// For [DIRECT, HTTP host:8080] the HTTP entry wins, and for [DIRECT] alone the
					// DIRECT entry is kept. Other types, such as SOCKS, are skipped.
					switch (p.type()) {
					case DIRECT:
						proxy = p;
						System.out.println("DIRECT PROXY");
						continue;
					case HTTP:
						proxy = p;
						System.out.println("HTTP PROXY");
						break;
					default:
						continue;
					}
					// Reached only from the HTTP case, whose break left just the switch; this
					// break leaves the for loop.
					break;
				}
				
			System.out.println("1. "+proxy);
			System.out.println("2. "+proxy.address());
			System.out.println("3. "+proxy.type());
			// DIRECT and NO_PROXY carry no address, so Unirest gets a host and port only when an
			// HTTP proxy was chosen.
			if(proxy.address()!=null) {
				System.out.println(((InetSocketAddress) proxy.address()).getPort());
				System.out.println(((InetSocketAddress) proxy.address()).getHostName());	
				Unirest.config().proxy(((InetSocketAddress) proxy.address()).getHostName(), ((InetSocketAddress) proxy.address()).getPort());
			}
		}
	}


	/**
	 * Leaves propiedades null; cargarPropiedades or guardarPropiedades create it later.
	 */
	private void inicializarVariables() {
		this.estadoApp = EstadoApp.EN_ESPERA;
		this.banderaFin = false;
		this.propiedades = null;
		documentosInvalidos = new ArrayList<Documento>();
		documentos = new ArrayList<Documento>();
	}

	/**
	 * Crea y muestra la consola
	 */
	private void invocarConsola() {
		PrincipalBase p = this;
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				try {
					frame = new Consola(p);
					frame.setVisible(true);
					getProgressWorker().setPBar();
					getProgressWorker().execute();
					// frame is assigned on the Swing thread before the count drops, so the
					// constructor sees it once await returns.
					p.frameSignal.countDown();
				} catch (IOException | FontFormatException e) {
					e.printStackTrace();
					informarProblemaIrrecuperable(e.getMessage(), "Error grave");
				}
			}
		});
	}

	void guardarPropiedades() throws IOException {

		System.out.println(this.rutaCert);
		System.out.println(getFrame().getTextCert());
		// si es nulo o si son distintos
		if ((rutaCert == null || !rutaCert.equals(getFrame().getTextCert()))) {
			String dirName = System.getProperty("user.home") + File.separator + ".lorvetro";

			File theDir = new File(dirName);
			// if the directory does not exist, create it
			if (!theDir.exists()) {
				System.out.println("creating directory: " + dirName);
				boolean result = false;

				try {
					theDir.mkdir();
					result = true;
				} catch (SecurityException se) {
					se.printStackTrace();
				}
				if (result) {
					System.out.println("DIR created");
				}
			}

			if (propiedades == null) {
				propiedades = new Properties();
			}

			// The whole propiedades object is written back, including entries loaded at startup,
			// and replaces the file's previous contents.
			try (OutputStream output = new FileOutputStream(dirName + File.separator + "config.properties")) {
				// An empty rutaArchivos writes no key, so a folder already stored for this user
				// keeps its loaded value.
				if (!rutaArchivos.equals("")) {
					propiedades.setProperty(getMetadatos().getUsuario().getAcceso() + ".rutaArchivos", rutaArchivos);
				}
				propiedades.setProperty(getMetadatos().getUsuario().getAcceso() + ".rutacert", getFrame().getTextCert());
				propiedades.store(output, null);
			}
		}
	}

	protected void cargarPropiedades() {
		// Fills rutaCert and rutaArchivos from keys prefixed with the user's access name.
		// metadatos must already be set, because getUsuario is read from them.
		String dir = System.getProperty("user.home");
		Properties props = new Properties();

		InputStream is = null;
		String filename = "";
		File f;
		// Abre el archivo de configuracion del usuario
		try {
		     filename = dir+"/.lorvetro/config.properties";
		     f = new File(filename);
		     is = new FileInputStream( f );
		}
		// Si no existe, no se carga nada
		catch ( FileNotFoundException e ) {
		// A missing file returns at once, leaving rutaCert null, rutaArchivos as it was and
		// propiedades unchanged.
		return;
		} catch ( Exception e ) { e.printStackTrace(); is = null; }

		// Si no se pudo abrir, se usa el que esta dentro del jar
		try {
			if ( is == null ) {
				is = this.getClass().getResourceAsStream("config.properties");
			}
			props.load(is);
			is.close();
		}
		catch ( Exception e ) { e.printStackTrace(); }

		propiedades = props;
		System.out.println(props);
		System.out.println(getMetadatos().getUsuario().getAcceso());
		rutaCert = props.getProperty(getMetadatos().getUsuario().getAcceso() + ".rutacert", null);

		// aqui busco la ruta de los documentos para empezar!
		
		rutaArchivos = props.getProperty(getMetadatos().getUsuario().getAcceso() + ".rutaArchivos", "");

		// Shows the loaded path in the console so that guardarPropiedades can later compare it
		// with what the user typed.
		getFrame().setTextCert(rutaCert);
		System.out.println(rutaCert);
	}


	/**
	 * Almaceno el token, la urlBase y el id del usuario
	 * 
	 * @param args
	 * @throws Exception
	 */
	public void cargarArgumentos(String[] args) throws Exception {
		System.out.println(args.length);
		// Accepts either three separate arguments or one argument joined by semicolons: "t;u;7"
		// becomes token t, urlBase u and idUsuario 7. Any other count reports the failure and
		// exits.
		if (args.length == 1) {
			System.out.println(args[0]);
			args = args[0].split(";");
		}
		if (args.length == 3) {
			this.token = args[0];
			this.urlBase = args[1];
			this.idUsuario = args[2];
		} else {
			getFrame().informarFallo("Argumentos insuficientes.");
			finalizar(1);
		}
	}

	public void finalizar(int status) {
		// Unirest is shut down before System.exit; this method never returns.
		Unirest.shutDown();
		System.exit(status);	
	}

	public void certificadoSeleccionado() {
		// A new WorkerFirmado is built on each call and started without waiting for it.
		wFirmado = new WorkerFirmado(this);
		wFirmado.execute();
	}

	/**
	 * Desde la consola, al darle firmar, inicializo certController para que elija alguno de lo que se encontro disponible.
	 * Si tengo otra UI uso este mismo codigo
	 */
	public void firmar() {
		estadoApp = EstadoApp.FIRMANDO;
		// Token polling stops before any keystore is opened.
		certController.finalizarBusquedaTokens();
		try {
			String pathCert=null;
			// A software token chooses its keystore by the console's option. MSCAPI passes no
			// path, server location takes the path from metadata, and the cloud option downloads
			// first and waits; otherwise the user's chosen file is used. A hardware token passes
			// the selected token's provider.
			if(getFrame().tokenDeSoftwareSeleccionado()) {
				if (getFrame().MSCAPISeleccionado()) {
					certController.setMSCAPI(true);
				} else {
					if(getFrame().esUbicacionCertEnServer()) {
						pathCert=getMetadatos().rutaCertEnServer();
					}else {
						if(getFrame().esUbicacionCertEnSignar()) {
							WorkerDescargaCert w = new WorkerDescargaCert(this);
							w.execute();
							// Waits for the download so that rutaCertNube is read only after the
							// worker has ended.
							w.get();
							pathCert = rutaCertNube;
							
						}else {
							pathCert = getFrame().getPathTokenSoftware();
						}
					}
				}
				certController.initKeystore("SW",frame.getPassword(), pathCert);
			}
			else {
				certController.initKeystore("HW",frame.getPassword(), getFrame().getProviderDeTokenSeleccionado());	
			}
			
		} catch (Exception e1) {
			JOptionPane.showMessageDialog(getFrame(), e1.getMessage(),"Error Grave", JOptionPane.ERROR_MESSAGE);
			e1.printStackTrace();
			frame.habilitarFirmado();
			// On any failure, signing is enabled again and the certificate dialog is not opened,
			// so the user can retry.
			return;
		}

		PrincipalBase   p = this;
		// Opened on the Swing thread only after the keystore was initialised.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new DialogCertificados(p).setVisible(true);
			}
		});
	}

	public void finFirmado() {

		try {
			int finalizados = 0;
			for (Documento doc : getDocumentos()) {
				System.out.println(doc.getPrintableFileName()+" "+ doc.getEstado());
				if (doc.getEstado().equals(EstadoDoc.FIRMADO)) {
					finalizados++;
				}
			}
			System.out.println("finalizados: " + finalizados);

			// Names collected by documentoInvalido are reported here once, before the upload
			// starts.
			if (documentosInvalidos.size() > 0) {
				String mensajeDocsInvalidos = "Los siguientes archivos fueron quitados de la lista por estar protegidos contra escritura:\n";
				for (Documento doc : documentosInvalidos) {
					mensajeDocsInvalidos += doc.getPrintableFileName() + "\n";
				}
				getFrame().informarFallo(mensajeDocsInvalidos);
			}

			// With no FIRMADO document left, the process exits before any upload.
			if (finalizados == 0) {
				getFrame().informarFallo("No quedan documentos firmados por subir, compruebe el error y/o reintente mas tarde.");
				finalizar(1);
			}

			// thread para la subida
			estadoApp = EstadoApp.SUBIENDO;
			getFrame().refrescarTabla();
			if (!subidaDesactivada) {

				WorkerSubida wSubida = new WorkerSubida(this);
				// Replaces the running progress worker so the bar restarts for the upload phase.
				finalizarProgressWorker();
				getFrame().progresoCompleto();
				setProgressWorker(new ProgressWorker(this));
				getProgressWorker().setPBar();
				getProgressWorker().execute();
				wSubida.execute();
				// Blocks until the upload ends; settings are saved only when the upload branch
				// runs.
				wSubida.get();
				guardarPropiedades();
			}
			finalizados = 0;
			// hay que ver los que quedaron, para chequear si hubo errores o si termino ok
			for (Documento doc : getDocumentos()) {
				if (doc.getEstado().equals(EstadoDoc.SUBIDO)) {
					finalizados++;
				}
			}
			// Success needs every remaining document in SUBIDO. For example, 3 of 4 uploaded shows
			// the error dialog with mensajeErrorSubida. Both branches exit with status 1.
			if (finalizados == getCantDocumentos()) {
				getFrame().finalizacion("correctamente");
				String mensaje = "Se subieron correctamente todos los archivos firmados. Recuerde refrescar la web o presionar Continuar para ver los cambios";
				JOptionPane.showMessageDialog(null, mensaje, "Firma Digital", JOptionPane.INFORMATION_MESSAGE);
				finalizar(1);
			}

			else {
				JOptionPane.showMessageDialog(getFrame(),
						"<html>Fallo la subida de uno o mas documentos: <br/>" + this.mensajeErrorSubida + "</html>",
						"error", JOptionPane.ERROR_MESSAGE);
				getFrame().finalizacion("con errores");
				finalizar(1);
			}
		} catch (Exception e) {
			// An exception only shows its message, and the process keeps running.
			e.printStackTrace();
			System.out.println("mensaje " + e.getMessage());
			JOptionPane.showMessageDialog(getFrame(), e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}

	}
	
	public void informarProblemaIrrecuperable(String desc, String titulo) {
		JOptionPane.showMessageDialog(getFrame(), desc, titulo, JOptionPane.ERROR_MESSAGE);
		finalizar(1);
	}

	public void informarProblemaAlternativa(String desc, String titulo) {
		String[] buttons = { "Si", "No" };
		int returnValue = JOptionPane.showOptionDialog(null, desc, titulo,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, buttons, buttons[0]);
		// With the buttons {"Si","No"}, No returns 1 and exits. Si returns 0 and closing the
		// dialog returns -1, and both let the caller continue.
		if (returnValue > 0) {
			finalizar(1);
		}
		
	}



	public abstract void run();

	public void refrescarTabla() {
		if (getFrame() != null) {
			getFrame().refrescarTabla();
		}
	}



	public int getDocsProcesados() {
		// Counts the documents that are in either the previous or the completed document state
		// tied to the current estadoApp.
		return getCantDocEnEstados(estadoApp.getEstadoPrevio(), estadoApp.getEstadoCompleto());
	}

	/**
	 * Saca de la lista principal un documento que resulto invalido para firmar por problemas de acceso
	 * @param doc
	 */
	public void documentoInvalido(Documento doc) {
		doc.setEstado(EstadoDoc.INVALIDO);
		// The marked document is dropped from a new list by id and kept in documentosInvalidos for
		// finFirmado's report. The console then refreshes that row by id.
		ArrayList<Documento> docsAux = new ArrayList<Documento>();
		for (Documento documento : documentos) {
			if (documento.getId() != doc.getId()) {
				docsAux.add(documento);
			}
		}
		this.documentos = docsAux;
		this.documentosInvalidos.add(doc);
		getFrame().refrescarIdTabla(doc.getId());
	}

	public int getCantDocEnEstados(EstadoDoc estado, EstadoDoc estado2) {
		int cantidad = 0;
		for (Documento doc : documentos) {
			if (doc.getEstado().equals(estado) || doc.getEstado().equals(estado2)) {
				cantidad++;
			}
		}
		return cantidad;
	}

	public Consola getFrame() {
		return frame;
	}

	public String getUrlDocumentos() {
		return urlBase;
	}

	public List<Documento> getDocumentos() {
		return documentos;
	}

	void setDocumentos(List<Documento> documentos) {
		this.documentos = documentos;
	}


	public int getCantDocumentos() {
		return documentos.size();
	}

	public List<Token> getTokens() {
		return this.certController.getTokens();
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public abstract ModoDeEjecucion getModoEjecucion();

	public void setLabelBarra(String string) {
		if (getFrame() != null) {
			getFrame().setLabelBarra(string);
		}
	}

	public ProgressWorker getProgressWorker() {
		return progressWorker;
	}

	public void setProgressWorker(ProgressWorker progressWorker) {
		this.progressWorker = progressWorker;
	}

	public void finalizarProgressWorker() {
		if (progressWorker != null) {
			// cancel(true) may interrupt the running worker; a null worker is skipped.
			progressWorker.cancel(true);
			progressWorker.isDone();
		}
	}

	public String getIdUsuario() {
		return this.idUsuario;
	}

	public CertController getCertController() {
		return this.certController;
	}

	public void setMetadatos(JsonObject jsonObject) {
		this.metadatos = new Metadatos();
		this.metadatos.fromJson(jsonObject);
		// The document list now comes from the metadata and replaces whatever was there before.
		this.documentos = metadatos.getDocumentos();
	}


	public Metadatos getMetadatos() {
		return this.metadatos;
	}

	protected void descargarMetadatos() {
		this.estadoApp = EstadoApp.DESCARGA_METADATOS;
		WorkerDescargaMetadatos wMetadatos = new WorkerDescargaMetadatos(this);
		wMetadatos.execute();
		try {
			// Blocks until the metadata arrive; errors are only printed and the caller continues.
			wMetadatos.get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inicia el controlador de certificados y la busqueda de tokens.
	 */
	protected void iniciarCertController(PrincipalBase unPrincipal) {
		this.certController = CertController.getInstance();
		// Registers this object as the controller's callback.
		this.certController.setCallback(this);

		boolean firmaConTokenHardExcluyente = false;
		// Exclusive hardware-token mode is enabled only for CARGA_RECIBOS. A null mode, as before
		// a subclass sets one, leaves it off.
		if (getModoEjecucion() != null && getModoEjecucion().equals(ModoDeEjecucion.CARGA_RECIBOS)) {
			firmaConTokenHardExcluyente = true; 
		}
		if(firmaConTokenHardExcluyente) {
			certController.esExcluyenteTokenHard();
		}
		
		certController.executeWorkerToken();

	}

	public LocalDate calcularFechaPorDefecto() {
		// Needs at least one document, because the date is derived from the first document's file
		// name.
		return this.metadatos.getModuloRecibos().calcularFechaPorDefecto(this.documentos.get(0).getFileName());
	}

	public boolean patronContieneTipo() {
		return this.metadatos.getModuloRecibos().patronConTipoRecibo();
	}

	public boolean patronContieneFechaCompleta() {
		return this.metadatos.getModuloRecibos().patronConFechaCompleta();
	}

	public Certificado obtenerCertificadoPorAlias(String alias) {
		return this.certController.obtenerCertificadoPorAlias(alias);
	}

	public void actualizarConfDisconf() {
		this.metadatos.getModuloRecibos().actualizarConfDisconf();
	}



	public boolean hayTokensConectados() {
		if (this.certController.tokensConectados() > 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public void tokenConectado() {
		getFrame().nuevoTokenConectado();		
	}

}
