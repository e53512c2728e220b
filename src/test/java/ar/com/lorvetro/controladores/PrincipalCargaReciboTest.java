/*
 * Drives the receipt upload window end to end on the shared harness. The chosen file is a copy of
 * a sample receipt saved under another number and month, and the watcher picks it in every file
 * chooser. Test 1 signs with the token and checks where the signature lands and what JSON is
 * uploaded. Test 2 turns on developer mode and expects the still-connected token to refuse a file
 * certificate. Test 3 sets no files and expects the window to end.
 */
package ar.com.lorvetro.controladores;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.lorvetro.entidades.EstadoDoc;
import ar.com.lorvetro.entidades.TipoFirma;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Ventana de carga de recibos: elige recibos del disco, los firma con el token en el recuadro del
 * empleador y los sube con su tipo y fecha. El token se conecta una vez por proceso, asi que la
 * prueba del token va primero.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrincipalCargaReciboTest {

	private static File recibo;

	@BeforeAll
	static void preparar() throws Exception {
		Entorno.iniciar();
		// The month and year in this name must agree with the emission date asserted in test 1.
		recibo = new File(Files.createTempDirectory("recibos").toFile(), "recibo_5678_04-2026.pdf");
		Files.copy(new File("stubs/datos/2/recibos/recibo_1234_03-2026.pdf").toPath(), recibo.toPath());
		// Every file chooser gets this one file until test 3 sets null.
		Entorno.recibosAElegir = new File[] { recibo };
	}

	@Test
	@Order(1)
	void cargaFirmaConElTokenYSubeConTipoYFecha() throws Exception {
		PrincipalCargaRecibo p = Entorno.cargaRecibo(Entorno.argumentos("2"));
		p.run();
		// One receipt is loaded, of type REC and still CARGADO, since nothing has been signed yet.
		assertEquals(1, p.getCantDocumentos());
		assertEquals(TipoFirma.REC, p.getDocumentos().get(0).getTif());
		assertEquals(EstadoDoc.CARGADO, p.getDocumentos().get(0).getEstado());
		assertTrue(p.getFrame().comboTipoRecibo.isVisible());
		assertEquals("2026-04-01T00:00:00Z", p.getFrame().getFechaEmision());
		// Waits up to 100 × 200 ms, 20 seconds, for the token search to select the hardware
		// location; the loop doesn't fail by itself, the signing after it does.
		for (int i = 0; i < 100 && Entorno.buscar(p.getFrame(), JComboBox.class, c -> "Token de Hardware".equals(c.getSelectedItem())) == null; i++) {
			Thread.sleep(200);
		}

		// Null location and path keep the token selected above; only the PIN is typed.
		Entorno.firmar(p, null, null, "1234");
		assertEquals(1, Entorno.esperarSalida());
		File subido = new File(Entorno.datos, "2/recibos/recibo_5678_04-2026.pdf");
		// The employer signature must be on page 1, box 40,60 to 280,120.
		assertArrayEquals(new float[] { 1, 40, 60, 280, 120 }, Entorno.posicionUltimaFirma(subido));
		String datosDelRecibo = Files.readString(new File(subido.getPath() + ".json").toPath());
		// The .json uploaded beside the PDF must carry the receipt type selected in the combo.
		assertTrue(datosDelRecibo.contains("\"tipo\":\"" + p.getFrame().getTipoReciboSeleccionado().name() + "\""), datosDelRecibo);
		assertTrue(datosDelRecibo.contains("\"fechaEmision\":\"2026-04-01T00:00:00Z\""), datosDelRecibo);
	}

	@Test
	@Order(2)
	void modoDesarrolladorOfreceArchivoQueElTokenConectadoExcluye() throws Exception {
		PrincipalCargaRecibo p = Entorno.cargaRecibo(Entorno.argumentos("2"));
		p.run();
		JLabel parametros = Entorno.buscar(p.getFrame(), JLabel.class, l -> "\uE136".equals(l.getText()));
		SwingUtilities.invokeAndWait(() -> {
			// Five clicks dispatched in one event-thread task turn on developer mode, after which
			// the location combo shows the file option.
			for (int i = 0; i < 5; i++) {
				parametros.dispatchEvent(new MouseEvent(parametros, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			}
		});
		assertNotNull(Entorno.buscar(p.getFrame(), JComboBox.class, c -> "Archivo de certificado".equals(c.getSelectedItem())));

		Entorno.firmar(p, null, Entorno.P12_JPEREZ, "123456");
		// The token connected in test 1 is still connected in this process, so signing with the
		// file is rejected with a message.
		Entorno.esperarMensaje("debe firmar con ese token");
	}

	@Test
	@Order(3)
	void sinRecibosElegidosTermina() throws Exception {
		// Null makes the watcher cancel the file chooser.
		Entorno.recibosAElegir = null;
		// A RuntimeException from run is allowed, because finalizar here only records the status
		// and run can continue past that point.
		try {
			Entorno.cargaRecibo(Entorno.argumentos("2")).run();
		} catch (RuntimeException e) {
			// el programa real ya salio en finalizar
		}
		Entorno.esperarMensaje("No se seleccionaron recibos.");
		assertEquals(1, Entorno.esperarSalida());
	}
}
