package ar.com.gs.controladores;

import ar.com.gs.entidades.Certificado;
import ar.com.gs.entidades.Token;

import com.sun.jna.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import sun.security.pkcs11.SunPKCS11;

/**
 * Busca los tokens PKCS#11 conocidos y abre el almacen elegido (token, archivo .p12 o almacen de
 * Windows) para listar sus certificados.
 */
public class CertController {

	/** Sistema operativo: 1 Windows, 2 Linux, 3 Mac. */
	public static int SO = Platform.isWindows() ? 1 : Platform.isMac() ? 3 : 2;

	/**
	 * The one shared instance, created on first use under the class lock in getInstance.
	 */
	private static CertController instancia;

	private List<Token> tokens = new ArrayList<Token>();
	private List<Certificado> certificados = new ArrayList<Certificado>();
	private TokenConectadoCallback callback;
	private boolean MSCAPI = false;
	private boolean excluyenteTokenHard = false;
	/**
	 * Volatile so the worker thread sees finalizarBusquedaTokens clear it and leaves its loop.
	 */
	private volatile boolean buscandoTokens = false;

	/**
	 * Tokens conocidos segun el sistema; SoftHSM2 es el token por software que permite probar sin
	 * dispositivo.
	 */
	private CertController() {
		// Each system lists its own driver paths. A token whose driver file is missing costs only
		// a file check per pass in buscarTokens.
		if (SO == 1) {
			tokens.add(new Token("SafeNet", "eToken 5110", "C:\\Windows\\System32\\eTPKCS11.dll"));
		} else if (SO == 3) {
			tokens.add(new Token("SafeNet", "eToken 5110", "/usr/local/lib/libeTPkcs11.dylib"));
			tokens.add(new Token("SoftHSM", "2", "/usr/local/lib/softhsm/libsofthsm2.so"));
		} else {
			tokens.add(new Token("SafeNet", "eToken 5110", "/usr/lib/libeTPkcs11.so"));
			tokens.add(new Token("SoftHSM", "2", "/usr/lib/softhsm/libsofthsm2.so"));
		}
	}

	public static synchronized CertController getInstance() {
		if (instancia == null) {
			instancia = new CertController();
		}
		return instancia;
	}

	public void setCallback(TokenConectadoCallback callback) {
		this.callback = callback;
	}

	/**
	 * Busca tokens en segundo plano, cada dos segundos, hasta finalizarBusquedaTokens.
	 */
	public void executeWorkerToken() {
		buscandoTokens = true;
		// Stops within about two seconds of finalizarBusquedaTokens, or at once on interrupt. As a
		// daemon it never keeps the JVM running.
		Thread worker = new Thread() {
			@Override
			public void run() {
				while (buscandoTokens) {
					buscarTokens();
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Configurar el proveedor falla mientras no haya un token presente.
	 */
	private void buscarTokens() {
		for (Token token : tokens) {
			// A connected token is never tried again, so each token's provider is configured and
			// added only once.
			if (token.isConnected() || !new File(token.getDriver()).exists()) {
				continue;
			}
			try {
				// The "--" prefix passes the PKCS#11 settings inline instead of as a file path.
				// This throws while no device is present, and the catch below treats that as "not
				// yet".
				Provider proveedor = Security.getProvider("SunPKCS11").configure("--" + token.getPkcs11ConfigSettings());
				Security.addProvider(proveedor);
				token.setProvider((SunPKCS11) proveedor);
				token.setConnected(true);
				System.out.println("Token conectado: " + token);
				if (callback != null) {
					// Runs on the Swing event thread. The callback is read for each token found,
					// so one set later still hears later connections.
					SwingUtilities.invokeLater(callback::tokenConectado);
				}
			} catch (Exception e) {
				// sin token presente
			}
		}
	}

	public void finalizarBusquedaTokens() {
		buscandoTokens = false;
	}

	public List<Token> getTokens() {
		return tokens;
	}

	/**
	 * initKeystore uses this count to refuse software stores.
	 */
	public int tokensConectados() {
		int conectados = 0;
		for (Token token : tokens) {
			if (token.isConnected()) {
				conectados++;
			}
		}
		return conectados;
	}

	/**
	 * A partir de aqui, con un token conectado no se puede firmar con un certificado de software.
	 */
	public void esExcluyenteTokenHard() {
		excluyenteTokenHard = true;
	}

	public void setMSCAPI(boolean MSCAPI) {
		this.MSCAPI = MSCAPI;
	}

	/**
	 * Abre el almacen y reemplaza la lista de certificados con sus entradas de clave.
	 * 
	 * @param tipo "HW" para un token (rutaOProveedor es el nombre del proveedor) o "SW" para un
	 *             archivo .p12 (rutaOProveedor es su ruta) o el almacen de Windows si se pidio
	 */
	public void initKeystore(String tipo, char[] clave, String rutaOProveedor) throws Exception {
		KeyStore keyStore;
		Provider proveedor = null;
		// For a token the PIN goes as the load password, with no stream.
		if ("HW".equals(tipo)) {
			proveedor = Security.getProvider(rutaOProveedor);
			keyStore = KeyStore.getInstance("PKCS11", proveedor);
			keyStore.load(null, clave);
		} else if (excluyenteTokenHard && tokensConectados() > 0) {
			throw new Exception("Hay un token de hardware conectado: debe firmar con ese token.");
		} else if (MSCAPI) {
			keyStore = KeyStore.getInstance("Windows-MY");
			keyStore.load(null, null);
		} else {
			keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream archivo = new FileInputStream(rutaOProveedor)) {
				keyStore.load(archivo, clave);
			}
		}
		// The new list replaces the old one only at the end, so a failed load or key read keeps
		// the previous certificates.
		List<Certificado> lista = new ArrayList<Certificado>();
		for (String alias : Collections.list(keyStore.aliases())) {
			// Only entries with a private key are kept. Trusted-certificate entries are skipped.
			if (keyStore.isKeyEntry(alias)) {
				Certificado certificado = new Certificado(alias, (X509Certificate) keyStore.getCertificate(alias),
						(PrivateKey) keyStore.getKey(alias, clave), keyStore.getCertificateChain(alias));
				// Stays null for a .p12 file or the Windows store.
				certificado.setProvider(proveedor);
				lista.add(certificado);
			}
		}
		certificados = lista;
	}

	public List<Certificado> getCertificados() {
		return certificados;
	}

	/**
	 * Returns the first exact alias match, or null if there is none.
	 */
	public Certificado obtenerCertificadoPorAlias(String alias) {
		for (Certificado certificado : certificados) {
			if (certificado.getAlias().equals(alias)) {
				return certificado;
			}
		}
		return null;
	}
}
