package ar.com.lorvetro.validation;

import static org.junit.jupiter.api.Assertions.*;

import ar.com.lorvetro.firma.RelativeDetachedSignature;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Prueba del validador como lo usan sus llamadores: un proceso aparte que deja en el log 0 (valida),
 * 1 (no valida) o 2 (error).
 */
class ValidationLibTest {

	@TempDir
	Path dir;

	@Test
	void elLogDiceSiLaFirmaEsValidaNoValidaOSiHuboError() throws Exception {
		Path original = Files.copy(Path.of("stubs/datos/1/factura.xml"), dir.resolve("factura.xml"));
		Path firma = dir.resolve("factura_firmado.xml");
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of("stubs/datos/1/certificados/jperez.p12"))) {
			almacen.load(in, "123456".toCharArray());
		}
		RelativeDetachedSignature firmador = new RelativeDetachedSignature();
		firmador.setToSignFilePath(original.toString());
		firmador.setSignedFilePath(firma.toString());
		firmador.setCertificate((X509Certificate) almacen.getCertificate("jperez"));
		firmador.setPrivateKey((PrivateKey) almacen.getKey("jperez", "123456".toCharArray()));
		firmador.create();

		assertEquals("0", validar(original, firma));
		// dos firmas: la primera valida y la segunda, con su referencia cambiada, no
		String una = Files.readString(firma).replaceFirst("<\\?xml[^>]*\\?>", "");
		Path dos = Files.writeString(dir.resolve("dos_firmas.xml"), "<firmas>" + una + una.replace("FechaFirma", "OtraFecha") + "</firmas>");
		assertEquals("1", validar(original, dos));
		byte[] bytes = Files.readAllBytes(original);
		bytes[bytes.length / 2] ^= 1;
		Files.write(original, bytes);
		assertEquals("1", validar(original, firma));
		assertEquals("2", validar(original, dir.resolve("sin_firma.xml")));
	}

	private String validar(Path original, Path firma) throws Exception {
		Path log = dir.resolve("log.txt");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), ValidationLib.class.getName(),
				original.toString(), firma.toString(), log.toString(), "no")
				.redirectErrorStream(true).redirectOutput(dir.resolve("salida.txt").toFile()).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("el validador no termino");
		}
		return Files.readString(log).trim();
	}
}
