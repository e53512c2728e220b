/*
 * Unit tests of the entity classes, run without server or window. pila builds Metadatos from a
 * JSON literal with two documents, a user and an optional recibo block. recibos reads a
 * ModuloRecibos from that literal with fixed employer and conformity boxes, one certificate
 * folder, and the name pattern and disconformity box it is given. The tests check document order
 * and encodings, signed file paths, date guessing from receipt names, the state pair of each
 * application stage, the extension filter and the order of the receipt type list.
 */
package ar.com.lorvetro.entidades;

import static org.junit.jupiter.api.Assertions.*;

import ar.com.lorvetro.utils.JSONUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pruebas de las entidades: la pila que manda el servidor, las rutas de la firma, el modulo de
 * recibos y los estados que alimentan los contadores.
 */
class EntidadesTest {

	/**
	 * A null recibo leaves the key out, so the metadata carry no receipt module.
	 */
	private static Metadatos pila(String recibo) {
		Metadatos metadatos = new Metadatos();
		metadatos.fromJson(JSONUtils.parsearJson("{\"documentos\":[{\"id\":1,\"fileName\":\"nota.pdf\","
				+ "\"webResource\":\"2/nota.pdf\",\"tif\":\"PDF\"},{\"id\":2,\"fileName\":\"recibos/r 1.pdf\","
				+ "\"webResource\":\"2/recibos/r 1.pdf\",\"tif\":\"REC\"}],"
				+ "\"usuario\":{\"acceso\":\"mgomez\",\"cloudKeystore\":true}"
				+ (recibo == null ? "" : ",\"recibo\":" + recibo) + "}"));
		return metadatos;
	}

	/**
	 * Only the pattern and the disconformity box vary between calls; conformity is always 315,60
	 * to 555,120.
	 */
	private static ModuloRecibos recibos(String patron, String disconformidad) {
		return pila("{\"coordsEmpleador\":[40,60,280,120],\"coordsConformidad\":[315,60,555,120],"
				+ "\"coordsDisconformidad\":" + disconformidad + ",\"listaAlmacenesSoftware\":[\"file\"],"
				+ "\"rutaCertificados\":\"stubs/datos/2/certificados\",\"patron\":\"" + patron + "\"}")
				.getModuloRecibos();
	}

	@Test
	void laPilaDelServidorTraeDocumentosUsuarioYRecibos() {
		Metadatos metadatos = pila("{\"rutaCertificados\":\"certs\",\"patron\":\"{mm}\"}");
		List<Documento> docs = metadatos.getDocumentos();
		// Documents keep the JSON order and start CARGADO and in conformity.
		assertEquals(List.of(TipoFirma.PDF, TipoFirma.REC), docs.stream().map(Documento::getTif).toList());
		assertTrue(docs.stream().allMatch(d -> d.getEstado() == EstadoDoc.CARGADO && d.getEnConformidad()));
		// como Principal: orden descendente por tipo, los recibos primero
		docs.sort(Comparator.comparing(Documento::getTif).reversed());
		Documento recibo = docs.get(0);
		assertTrue(recibo.isRecibo());
		// The printable name drops the folder part of fileName.
		assertEquals("r 1.pdf", recibo.getPrintableFileName());
		// The web resource is form-encoded: slashes become %2F and the space becomes +.
		assertEquals("2%2Frecibos%2Fr+1.pdf", recibo.getEncodedWebResource());
		assertEquals("mgomez", metadatos.getUsuario().getAcceso());
		assertTrue(metadatos.getUsuario().hasCloudKeystore());
		// The server certificate path is rutaCertificados, the access name and .p12.
		assertEquals("certs" + File.separator + "mgomez.p12", metadatos.rutaCertEnServer());
		assertNull(pila(null).getModuloRecibos());
	}

	@Test
	void laFirmaVaJuntoAlArchivoOAUnTemporal(@TempDir Path dir) {
		Documento doc = new Documento();
		doc.setArchivo(dir.resolve("factura.v2.xml").toFile());
		// Only the last dot counts, so factura.v2.xml becomes factura.v2_firmado.xml beside the
		// original.
		assertEquals(dir.resolve("factura.v2_firmado.xml").toString(), doc.getFullSignedFilePath());
		doc.setArchivo(dir.resolve("recibo.pdf").toFile());
		// After setTempFilePath the signed path lies in java.io.tmpdir and keeps the .pdf
		// extension.
		doc.setTempFilePath();
		Path temporal = Path.of(doc.getFullSignedFilePath());
		assertEquals(Path.of(System.getProperty("java.io.tmpdir")).toAbsolutePath(), temporal.getParent());
		assertTrue(temporal.toString().endsWith(".pdf"));
	}

	@Test
	void elModuloDeRecibosLeeElPatronYLosRecuadros() {
		LocalDate hoy = LocalDate.now();
		ModuloRecibos mensual = recibos("recibo_{legajo}_{mm}-{aaaa}", "[315,130,555,190]");
		assertFalse(mensual.patronConTipoRecibo());
		assertFalse(mensual.patronConFechaCompleta());
		// Month and year come from the name; a name that doesn't match the pattern falls back to
		// today.
		assertEquals(LocalDate.of(2025, 4, 1), mensual.calcularFechaPorDefecto("recibo_1234_04-2025.pdf"));
		assertEquals(hoy, mensual.calcularFechaPorDefecto("nota_1234.pdf"));
		mensual.actualizarConfDisconf();
		// The disconformity box at 315,130 differs from conformity at 315,60, so the flag is
		// false.
		assertFalse(mensual.igualesConfDisconf);

		ModuloRecibos diario = recibos("{tipo}_{dd}{mm}{aaaa}", "[315,60,555,120]");
		assertTrue(diario.patronConTipoRecibo());
		assertTrue(diario.patronConFechaCompleta());
		// With {dd}{mm}{aaaa}, day, month and year are all read from the eight digits.
		assertEquals(LocalDate.of(2024, 12, 31), diario.calcularFechaPorDefecto("Aguinaldo_31122024.pdf"));
		diario.actualizarConfDisconf();
		// Both boxes are the same here, so the flag is true.
		assertTrue(diario.igualesConfDisconf);

		ModuloRecibos sinAnio = recibos("{legajo}_{mm}", "[315,60,555,120]");
		// Without a year in the pattern, the current year is used.
		assertEquals(LocalDate.of(hoy.getYear(), 4, 1), sinAnio.calcularFechaPorDefecto("1234_04.pdf"));
	}

	@Test
	void lasEtapasDeDocumentosDanElEstadoEnCursoYElAlcanzado() {
		// Only these three stages map to a pair of document states; any other stage must return
		// null for both.
		Map<EstadoApp, List<EstadoDoc>> esperado = Map.of(
				EstadoApp.DESCARGANDO, List.of(EstadoDoc.DESCARGANDO, EstadoDoc.DESCARGADO),
				EstadoApp.FIRMANDO, List.of(EstadoDoc.FIRMANDO, EstadoDoc.FIRMADO),
				EstadoApp.SUBIENDO, List.of(EstadoDoc.SUBIENDO, EstadoDoc.SUBIDO));
		for (EstadoApp etapa : EstadoApp.values()) {
			assertEquals(esperado.getOrDefault(etapa, Arrays.asList(null, null)),
					Arrays.asList(etapa.getEstadoPrevio(), etapa.getEstadoCompleto()), etapa.name());
		}
	}

	@Test
	void elFiltroTomaLaExtensionSinMayusculas(@TempDir Path dir) throws Exception {
		for (String nombre : List.of("a.PDF", "b.pdf", "c.xml")) {
			Files.createFile(dir.resolve(nombre));
		}
		// Filtro matches the extension regardless of case, so a.PDF passes and c.xml does not.
		String[] nombres = Arrays.stream(dir.toFile().listFiles(new Filtro(".pdf"))).map(File::getName).sorted()
				.toArray(String[]::new);
		assertArrayEquals(new String[] { "a.PDF", "b.pdf" }, nombres);
	}

	@Test
	void losTiposDeReciboSeOfrecenPorNombre() {
		List<String> nombres = TipoRecibo.ListaOrdenada().stream().map(String::valueOf).toList();
		// The list has at least two entries and is already sorted by their string form.
		assertTrue(nombres.size() >= 2);
		assertEquals(nombres.stream().sorted().toList(), nombres);
	}
}
