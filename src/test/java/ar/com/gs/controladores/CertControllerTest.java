/*
 * Exercises the single certificate controller, first with a PKCS#12 file and then with a software
 * token set up by a shell script before all tests. Because the controller is a singleton, test 2
 * starts with whatever keystore test 1 left loaded. Test 2 checks that the file loads while no
 * token is connected, then starts the token worker and waits on a latch for the connection. After
 * that it checks that the file is refused and that signing keys come from the token's provider.
 */
package ar.com.gs.controladores;

import static org.junit.jupiter.api.Assertions.*;

import ar.com.gs.entidades.Certificado;
import ar.com.gs.entidades.Token;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Pruebas del controlador de certificados con el .p12 de jperez y con SoftHSM2 en lugar del token.
 * El controlador es unico, asi que el orden importa: primero el archivo, despues el token.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CertControllerTest {

	private static final String P12 = "stubs/datos/1/certificados/jperez.p12";
	private static final char[] CLAVE = "123456".toCharArray();
	private static final CertController CONTROLADOR = CertController.getInstance();

	/**
	 * Runs the token setup script with its output written to a log; a run longer than 60 seconds
	 * or a non-zero exit fails all tests, with the log text in the failure message.
	 */
	@BeforeAll
	static void prepararToken() throws Exception {
		File log = new File("target/softhsm.log");
		Process p = new ProcessBuilder("bash", "stubs/softhsm.sh").redirectErrorStream(true).redirectOutput(log).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), () -> "softhsm.sh fallo:\n" + new String(readLog(log)));
	}

	/**
	 * Returns an empty array when the log can't be read, so building the failure message never
	 * throws.
	 */
	private static byte[] readLog(File log) {
		try {
			return Files.readAllBytes(log.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}

	@Test
	@Order(1)
	void unArchivoP12ListaSuCertificado() throws Exception {
		CONTROLADOR.initKeystore("SW", CLAVE, P12);
		Certificado certificado = CONTROLADOR.obtenerCertificadoPorAlias("jperez");
		assertNotNull(certificado.getKey());
		assertTrue(certificado.getCertificateChain().length > 0);
		// A wrong password must make initKeystore throw with a message.
		Exception error = assertThrows(Exception.class, () -> CONTROLADOR.initKeystore("SW", "mala".toCharArray(), P12));
		assertNotNull(error.getMessage());
	}

	@Test
	@Order(2)
	void conUnTokenConectadoSoloSeFirmaConElToken() throws Exception {
		CONTROLADOR.esExcluyenteTokenHard();
		assertDoesNotThrow(() -> CONTROLADOR.initKeystore("SW", CLAVE, P12), "sin token el archivo sirve");
		CountDownLatch conectado = new CountDownLatch(1);
		// The callback counts the latch down when the worker reports a connection, so the test can
		// wait up to 20 seconds instead of polling.
		CONTROLADOR.setCallback(conectado::countDown);
		CONTROLADOR.executeWorkerToken();
		try {
			assertTrue(conectado.await(20, TimeUnit.SECONDS), "no se conecto el token");
			assertEquals(1, CONTROLADOR.tokensConectados());
			// Once a token is connected, loading the file keystore is refused.
			Exception rechazo = assertThrows(Exception.class, () -> CONTROLADOR.initKeystore("SW", CLAVE, P12));
			assertNotNull(rechazo.getMessage());

			// get() fails the test with NoSuchElementException if no connected token is found.
			Token token = CONTROLADOR.getTokens().stream().filter(Token::isConnected).findFirst().get();
			String proveedor = token.getProvider().getName();
			// el PIN erroneo va primero: con la sesion ya abierta no se vuelve a pedir
			assertThrows(Exception.class, () -> CONTROLADOR.initKeystore("HW", "0000".toCharArray(), proveedor));
			CONTROLADOR.initKeystore("HW", "1234".toCharArray(), proveedor);
			Certificado certificado = CONTROLADOR.obtenerCertificadoPorAlias("jperez");
			assertNotNull(certificado.getKey());
			// The key's provider must be the token's own provider object, so signing goes through
			// the token.
			assertSame(token.getProvider(), certificado.getProvider());
		} finally {
			// Stopping the token search in finally ends the worker even when an assertion fails.
			CONTROLADOR.finalizarBusquedaTokens();
		}
	}
}
