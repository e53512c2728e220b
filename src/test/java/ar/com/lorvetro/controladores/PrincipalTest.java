/*
 * Drives the signing window against the harness server, mostly on a fresh copy of a sample user so
 * that files written by one test don't reach the next. Each case follows the same cycle:
 * Entorno.principal or perdiendo builds a window whose finalizar only records the status, and run
 * loads the documents. Entorno.firmar then fills the form on the event thread while the watcher
 * thread answers dialogs, and esperarSalida and esperarMensaje collect the outcome. Later checks
 * open the files under Entorno.datos to verify signatures, page counts and signature placement.
 */
package ar.com.lorvetro.controladores;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.lorvetro.entidades.Documento;
import ar.com.lorvetro.entidades.EstadoDoc;
import ar.com.lorvetro.entidades.TipoFirma;
import ar.com.lorvetro.validation.BasicValidation;

import com.google.gson.JsonObject;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Ventana de firma contra el servidor de documentos: descarga, firma con token, archivo, almacen
 * del servidor y certificado guardado en el servidor, recibos, subida y sus errores. El token se
 * conecta una vez por proceso, asi que la prueba del token va primero.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrincipalTest {

	@BeforeAll
	static void preparar() throws Exception {
		Entorno.iniciar();
	}

	@Test
	@Order(1)
	void firmaPdfYXmlConElTokenYSube() throws Exception {
		String id = Entorno.copiaDeUsuario("1");
		Principal p = Entorno.principal(Entorno.argumentos(id));
		p.run();
		// Polls up to 100 times every 200 ms for the token search to select the hardware location,
		// failing with the message below if it never does.
		JComboBox<?> ubicacion = Entorno.buscar(p.getFrame(), JComboBox.class, c -> "Token de Hardware".equals(c.getSelectedItem()));
		for (int i = 0; i < 100 && ubicacion == null; i++) {
			Thread.sleep(200);
			ubicacion = Entorno.buscar(p.getFrame(), JComboBox.class, c -> "Token de Hardware".equals(c.getSelectedItem()));
		}
		assertNotNull(ubicacion, "la busqueda de tokens no ofrecio el token");

		Entorno.firmar(p, null, null, "1234");
		assertEquals(1, Entorno.esperarSalida());
		Entorno.esperarMensaje("Se subieron correctamente todos los archivos firmados");
		File original = new File("stubs/datos/1/factura.xml");
		// The signed XML on the server is checked against the sample original; get(0) is the first
		// validation result.
		assertTrue(new BasicValidation(original.getPath(), new File(Entorno.datos, id + "/factura.xml").getPath())
				.validate().get(0).isValidate());
		// The sample contract has one page (see test 6), and signing adds a second.
		assertEquals(2, new PdfReader(new File(Entorno.datos, id + "/contrato.pdf").getPath()).getNumberOfPages());
	}

	@Test
	@Order(2)
	void firmaConArchivoDosVecesYRecuerdaElCertificado() throws Exception {
		String id = Entorno.copiaDeUsuario("1");
		Principal p = Entorno.principal(Entorno.argumentos(id));
		p.run();
		assertNotNull(Entorno.buscar(p.getFrame(), JLabel.class, l -> "Usuario: jperez".equals(l.getText())));
		for (Documento d : p.getDocumentos()) {
			// Before signing, every document is DESCARGADO and the sign button is enabled.
			assertEquals(EstadoDoc.DESCARGADO, d.getEstado());
		}
		assertTrue(Entorno.botonFirmar(p).isEnabled());

		Entorno.firmar(p, "Archivo de certificado", Entorno.P12_JPEREZ, "123456");
		assertEquals(1, Entorno.esperarSalida());
		assertTrue(new BasicValidation("stubs/datos/1/factura.xml", new File(Entorno.datos, id + "/factura.xml").getPath())
				.validate().get(0).isValidate());
		// Column index 2 of the table holds each row's state.
		JTable tabla = Entorno.buscar(p.getFrame(), JTable.class, t -> true);
		for (int i = 0; i < tabla.getRowCount(); i++) {
			assertEquals(EstadoDoc.SUBIDO, tabla.getValueAt(i, 2));
		}
		File contrato = new File(Entorno.datos, id + "/contrato.pdf");
		assertEquals(2, new PdfReader(contrato.getPath()).getNumberOfPages());
		// primera fila de la pagina agregada: 842 - 10 de margen - 25 del titulo
		assertArrayEquals(new float[] { 2, 10, 757, 585, 807 }, Entorno.posicionUltimaFirma(contrato));

		// la segunda vez el certificado sale de los ajustes guardados y la firma va a la fila siguiente
		Principal otra = Entorno.principal(Entorno.argumentos(id));
		otra.run();
		// The second window starts with the certificate path remembered from the first run.
		assertEquals(Entorno.P12_JPEREZ, otra.rutaCert);
		Entorno.firmar(otra, "Archivo de certificado", null, "123456");
		assertEquals(1, Entorno.esperarSalida());
		assertEquals(2, new PdfReader(contrato.getPath()).getNumberOfPages());
		// The next row is 53 points lower: 757 - 704 = 807 - 754 = 53, a row 50 high plus a
		// 3-point gap.
		assertArrayEquals(new float[] { 2, 10, 704, 585, 754 }, Entorno.posicionUltimaFirma(contrato));

		// ventana sin decoracion: se arrastra por la barra de titulo y se cierra con el glifo
		JLabel barra = Entorno.buscar(otra.getFrame(), JLabel.class, l -> l.getWidth() == 1245);
		Point antes = otra.getFrame().getLocationOnScreen();
		SwingUtilities.invokeAndWait(() -> {
			// Pressing at (5,5) and dragging to (45,25) moves the pointer 40 right and 20 down,
			// and the frame must move by the same offset.
			barra.dispatchEvent(new MouseEvent(barra, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, antes.x + 5, antes.y + 5, 1, false, MouseEvent.BUTTON1));
			barra.dispatchEvent(new MouseEvent(barra, MouseEvent.MOUSE_DRAGGED, 0, 0, 45, 25, antes.x + 45, antes.y + 25, 1, false, MouseEvent.BUTTON1));
		});
		// Gives the frame time to move before its position is read.
		Thread.sleep(500);
		assertEquals(new Point(antes.x + 40, antes.y + 20), otra.getFrame().getLocationOnScreen());
		// The close label is found by its glyph text, and clicking it must end the window with
		// status 1.
		JLabel cerrar = Entorno.buscar(otra.getFrame(), JLabel.class, l -> "\uE014".equals(l.getText()));
		SwingUtilities.invokeAndWait(() -> cerrar.dispatchEvent(new MouseEvent(cerrar, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		assertEquals(1, Entorno.esperarSalida());
	}

	@Test
	@Order(3)
	void firmaRecibosEnSusRecuadrosConLaConformidad() throws Exception {
		String id = Entorno.copiaDeUsuario("2");
		File recibo = new File(Entorno.datos, id + "/recibos/recibo_1234_03-2026.pdf");
		Principal p = Entorno.principal(Entorno.argumentos(id));
		p.run();
		assertEquals(TipoFirma.REC, p.getDocumentos().get(0).getTif());
		JTableHeader encabezado = Entorno.buscar(p.getFrame(), JTableHeader.class, h -> true);
		SwingUtilities.invokeAndWait(() -> {
			// Clicks the centre of header column 2, 5 px down, where the check box header's
			// listener flips every receipt's conformity from true to false.
			Point centro = new Point((int) encabezado.getHeaderRect(2).getCenterX(), 5);
			encabezado.dispatchEvent(new MouseEvent(encabezado, MouseEvent.MOUSE_CLICKED, 0, 0, centro.x, centro.y, 1, false, MouseEvent.BUTTON1));
		});
		assertFalse(p.getDocumentos().get(0).getEnConformidad());

		// primera firma: la del empleador, con el certificado de la carpeta del servidor
		Entorno.firmar(p, "Almacen en Servidor", null, "123456");
		assertEquals(1, Entorno.esperarSalida());
		// The first signature is on page 1, box 40,60 to 280,120.
		assertArrayEquals(new float[] { 1, 40, 60, 280, 120 }, Entorno.posicionUltimaFirma(recibo));
		// The receipt's .json records conformity as the string false.
		assertTrue(Files.readString(new File(recibo.getPath() + ".json").toPath()).contains("\"conformidad\":\"false\""));

		// segunda firma: la del empleado, con el certificado guardado en el servidor
		Principal otra = Entorno.principal(Entorno.argumentos(id));
		otra.run();
		// The new window starts with every receipt in conformity, so it is set to false again
		// directly on the controller.
		otra.setearConformidadDeTodosLosRecibos(false);
		Entorno.firmar(otra, "Almacenado en Signar", null, "123456");
		assertEquals(1, Entorno.esperarSalida());
		// With conformity false, the second signature goes on page 1 in box 315,130 to 555,190,
		// above and to the right of the first.
		assertArrayEquals(new float[] { 1, 315, 130, 555, 190 }, Entorno.posicionUltimaFirma(recibo));
	}

	@Test
	@Order(4)
	void faltanteClaveIncorrectaYSubidaFallida() throws Exception {
		String id = Entorno.copiaDeUsuario("1");
		File carpeta = new File(Entorno.datos, id);
		// The XML is gone before listing, anexo.pdf is added, and perdiendo then deletes
		// informe.pdf after the metadata arrive, so of contrato, informe and anexo only informe
		// fails to download.
		new File(carpeta, "factura.xml").delete();
		Files.copy(new File(carpeta, "contrato.pdf").toPath(), new File(carpeta, "anexo.pdf").toPath());
		Principal p = perdiendo(id, "informe.pdf");
		p.run();
		// The partial download asks whether to go on; the watcher answers yes, leaving 2
		// documents.
		Entorno.esperarMensaje("continuar de todas formas?");
		assertEquals(2, p.getCantDocumentos());
		assertTrue(Entorno.botonFirmar(p).isEnabled());

		// A wrong password shows a message containing "password" and must re-enable the sign
		// button within 50 × 100 ms, 5 seconds.
		Entorno.firmar(p, "Archivo de certificado", Entorno.P12_JPEREZ, "clave-mala");
		Entorno.esperarMensaje("password");
		for (int i = 0; i < 50 && !Entorno.botonFirmar(p).isEnabled(); i++) {
			Thread.sleep(100);
		}
		assertTrue(Entorno.botonFirmar(p).isEnabled());

		// Removing anexo.pdf on the server makes its upload fail after signing.
		new File(carpeta, "anexo.pdf").delete();
		// Null arguments keep the file location and path entered in the failed attempt.
		Entorno.firmar(p, null, null, "123456");
		assertEquals(1, Entorno.esperarSalida());
		Entorno.esperarMensaje("Fallo la subida de uno o mas documentos: <br/>anexo.pdf");
		// The document whose upload failed stays FIRMADO, and the other reaches SUBIDO.
		assertEquals(EstadoDoc.FIRMADO, p.getDocumentos().get(0).getEstado());
		assertEquals(EstadoDoc.SUBIDO, p.getDocumentos().get(1).getEstado());
	}

	@Test
	@Order(5)
	void argumentosYAccesoInvalidos() throws Exception {
		// With too few arguments the window reports it and exits with status 1.
		Entorno.principal("solo-uno");
		Entorno.esperarMensaje("Argumentos insuficientes.");
		assertEquals(1, Entorno.esperarSalida());

		// A wrong access token gets 401, and user 99, absent from the data, gets 403.
		Entorno.principal("token-malo", Entorno.url, "1").descargarMetadatos();
		Entorno.esperarMensaje("Error 401: No autorizado.");
		assertEquals(1, Entorno.esperarSalida());

		Entorno.principal(Entorno.argumentos("99")).descargarMetadatos();
		Entorno.esperarMensaje("Error 403: Acceso prohibido.");
		assertEquals(1, Entorno.esperarSalida());
	}

	@Test
	@Order(6)
	void unPdfDanadoDetieneLaFirmaSinMarcarloFirmado() throws Exception {
		String id = Entorno.copiaDeUsuario("1");
		Files.writeString(new File(Entorno.datos, id + "/a_roto.pdf").toPath(), "no es un pdf");
		Principal p = Entorno.principal(Entorno.argumentos(id));
		p.run();
		Entorno.firmar(p, "Archivo de certificado", Entorno.P12_JPEREZ, "123456");
		// The failure leaves document 0 in FIRMANDO and contrato.pdf with its single page, so
		// nothing after the broken file was signed.
		Entorno.esperarMensaje("PDF header signature not found");
		assertEquals(EstadoDoc.FIRMANDO, p.getDocumentos().get(0).getEstado());
		assertEquals(1, new PdfReader(new File(Entorno.datos, id + "/contrato.pdf").getPath()).getNumberOfPages());
	}

	@Test
	@Order(7)
	void conUnSoloDescargadoPreguntaYSinNingunoTermina() throws Exception {
		// Cleared so the "continuar" message from test 4 can't satisfy the wait below.
		Entorno.mensajes.clear();
		// Losing two of three files leaves one to download, which still asks whether to go on.
		Principal p = perdiendo(Entorno.copiaDeUsuario("1"), "contrato.pdf", "factura.xml");
		p.run();
		Entorno.esperarMensaje("continuar de todas formas?");
		assertEquals(1, p.getCantDocumentos());
		assertTrue(Entorno.botonFirmar(p).isEnabled());

		// Losing all three files ends with a notice and status 1.
		perdiendo(Entorno.copiaDeUsuario("1"), "contrato.pdf", "factura.xml", "informe.pdf").run();
		Entorno.esperarMensaje("No se pudo descargar ningun documento.");
		assertEquals(1, Entorno.esperarSalida());
	}

	/**
	 * @return la ventana de firma de un usuario cuyos archivos dados desaparecen del servidor entre
	 *         la pila y la descarga
	 */
	private static Principal perdiendo(String id, String... archivos) {
		return new Principal(new String[] { Entorno.argumentos(id) }) {
			@Override
			public void setMetadatos(JsonObject json) {
				// Files are deleted after the metadata are stored, so they stay listed but fail to
				// download.
				super.setMetadatos(json);
				for (String archivo : archivos) {
					new File(Entorno.datos, id + "/" + archivo).delete();
				}
			}

			@Override
			public void finalizar(int status) {
				Entorno.salidas.add(status);
			}
		};
	}
}
