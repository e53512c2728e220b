/*
 * Shared harness for the window tests. iniciar copies the sample data to a temp folder, starts the
 * document server on a free port, points user.home at a fresh temp folder, runs the token script
 * and launches a daemon thread that scans dialogs on the event thread every 200 ms. Tests then
 * build windows through the factories here and block on esperarSalida and esperarMensaje, which
 * read what finalizar and the dialog watcher collect. All state is static, so iniciar must run
 * once before anything else, and copiaDeUsuario gives each test its own user folder on the server.
 */
package ar.com.lorvetro.controladores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ar.com.lorvetro.vistas.DialogCertificados;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import servidor.ServidorDocumentos;

/**
 * Entorno de las pruebas de las ventanas: el servidor de documentos (stand-in) sobre una copia de
 * los datos de ejemplo, el token SoftHSM, una carpeta de usuario propia y un vigilante que contesta
 * los dialogos como lo haria el usuario (acepta, elige los recibos pedidos y guarda los mensajes).
 * finalizar solo se registra: lo que sigue a una salida no se prueba.
 */
class Entorno {

	static final String TOKEN = "token-de-prueba";
	static final String P12_JPEREZ = new File("stubs/datos/1/certificados/jperez.p12").getAbsolutePath();
	/**
	 * Text of each option pane the watcher closed; written on the event thread and read by test
	 * threads, hence the copy-on-write list.
	 */
	static final List<String> mensajes = new CopyOnWriteArrayList<String>();
	/**
	 * Exit statuses in the order finalizar reported them; each esperarSalida call consumes one.
	 */
	static final LinkedBlockingQueue<Integer> salidas = new LinkedBlockingQueue<Integer>();
	/**
	 * Files the watcher picks in any file chooser; null makes it cancel. Volatile because tests
	 * set it and the event thread reads it.
	 */
	static volatile File[] recibosAElegir;
	static File datos;
	/**
	 * Only ever incremented, so copies in one run get distinct suffixes: copying user 1 twice
	 * gives 1-1 and then 1-2.
	 */
	private static int copias = 0;
	static String url;

	static void iniciar() throws Exception {
		datos = Files.createTempDirectory("datos").toFile();
		copiar(Paths.get("stubs/datos"), datos.toPath());
		// Port 0 lets the server choose a free port; the URL uses the port it actually bound.
		url = "http://127.0.0.1:" + ServidorDocumentos.iniciar(datos, 0, TOKEN).getAddress().getPort();
		// A fresh temp folder per run, so anything the program reads or writes under the home
		// folder starts empty.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		// A non-zero exit of the token script fails the setup; its output goes to the log.
		assertEquals(0, new ProcessBuilder("bash", "stubs/softhsm.sh").redirectErrorStream(true)
				.redirectOutput(new File("target/softhsm.log")).start().waitFor());
		Thread vigilante = new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						// invokeAndWait runs the scan on the event thread, where Swing components
						// may be touched; an exception thrown inside it is printed and the loop
						// goes on.
						SwingUtilities.invokeAndWait(Entorno::atenderDialogos);
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Daemon, so the endless loop doesn't keep the JVM alive after the tests.
		vigilante.setDaemon(true);
		vigilante.start();
	}

	/**
	 * @return el id de un usuario nuevo del servidor, copia del dado
	 */
	static String copiaDeUsuario(String idUsuario) throws IOException {
		String nuevo = idUsuario + "-" + (++copias);
		copiar(new File(datos, idUsuario).toPath(), new File(datos, nuevo).toPath());
		return nuevo;
	}

	private static void copiar(Path origen, Path destino) throws IOException {
		// walk yields the source folder first and parents before children, so each directory
		// exists before files are copied into it; REPLACE_EXISTING lets the root copy over an
		// existing empty folder.
		try (Stream<Path> archivos = Files.walk(origen)) {
			for (Path p : (Iterable<Path>) archivos::iterator) {
				Files.copy(p, destino.resolve(origen.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * @return pagina, llx, lly, urx, ury de la ultima firma del PDF, la que cubre todo el documento
	 */
	static float[] posicionUltimaFirma(File pdf) throws IOException {
		AcroFields campos = new PdfReader(pdf.getPath()).getAcroFields();
		// Takes a signature that covers the whole document; get() fails the test if none does.
		String ultima = campos.getSignatureNames().stream().filter(campos::signatureCoversWholeDocument).findFirst().get();
		// Only the first widget position of that field is used.
		AcroFields.FieldPosition firma = campos.getFieldPositions(ultima).get(0);
		return new float[] { firma.page, firma.position.getLeft(), firma.position.getBottom(), firma.position.getRight(),
				firma.position.getTop() };
	}

	static String argumentos(String idUsuario) {
		// All three values go in one argument separated by semicolons; for user 2 the string ends
		// in ";2".
		return TOKEN + ";" + url + ";" + idUsuario;
	}

	static Principal principal(String... args) {
		return new Principal(args) {
			@Override
			public void finalizar(int status) {
				salidas.add(status);
			}
		};
	}

	static PrincipalCargaRecibo cargaRecibo(String... args) {
		return new PrincipalCargaRecibo(args) {
			@Override
			public void finalizar(int status) {
				salidas.add(status);
			}
		};
	}

	static int esperarSalida() throws InterruptedException {
		// Waits up to 90 seconds; a null poll means finalizar was never called, and the test
		// fails.
		Integer status = salidas.poll(90, TimeUnit.SECONDS);
		assertNotNull(status, "el programa no llego a su fin");
		return status;
	}

	static void esperarMensaje(String texto) throws InterruptedException {
		// Polls every 100 ms, up to 300 times or about 30 seconds; on failure the assertion
		// message lists every collected message.
		for (int i = 0; i < 300 && mensajes.stream().noneMatch(m -> m.contains(texto)); i++) {
			Thread.sleep(100);
		}
		assertNotNull(mensajes.stream().filter(m -> m.contains(texto)).findFirst().orElse(null), texto + " en " + mensajes);
	}

	/**
	 * Elige la ubicacion del certificado, escribe la clave y aprieta Firmar.
	 */
	static void firmar(PrincipalBase p, String ubicacion, String rutaCert, String clave) throws Exception {
		// All form access runs on the event thread, and the task waits there for doClick, which
		// runs the button's listeners before returning.
		SwingUtilities.invokeAndWait(() -> {
			if (ubicacion != null) {
				buscar(p.getFrame(), JComboBox.class, c -> ((JComboBox<?>) c).getItemCount() > 0
						&& ((JComboBox<?>) c).getItemAt(0) instanceof String).setSelectedItem(ubicacion);
			}
			// Null location or path leave the current combo choice and certificate path as they
			// are.
			if (rutaCert != null) {
				p.getFrame().setTextCert(rutaCert);
			}
			// Uses the first password field found.
			buscar(p.getFrame(), JPasswordField.class, c -> true).setText(clave);
			botonFirmar(p).doClick();
		});
	}

	static JButton botonFirmar(PrincipalBase p) {
		return buscar(p.getFrame(), JButton.class, b -> "Firmar".equals(b.getText()));
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T buscar(Container raiz, Class<T> clase, Predicate<T> condicion) {
		for (Component c : raiz.getComponents()) {
			if (clase.isInstance(c) && condicion.test((T) c)) {
				return (T) c;
			}
			if (c instanceof Container) {
				T encontrado = buscar((Container) c, clase, condicion);
				if (encontrado != null) {
					return encontrado;
				}
			}
		}
		return null;
	}

	/**
	 * Handles only showing JDialogs: certificate dialogs are accepted, file choosers get
	 * recibosAElegir or are cancelled, and option panes have their message recorded and are
	 * answered.
	 */
	private static void atenderDialogos() {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing()) {
				continue;
			}
			if (w instanceof DialogCertificados) {
				buscar((JDialog) w, AbstractButton.class, b -> "Aceptar".equals(b.getText())).doClick();
				continue;
			}
			JFileChooser selector = buscar((JDialog) w, JFileChooser.class, c -> true);
			if (selector != null) {
				if (recibosAElegir == null) {
					selector.cancelSelection();
				} else {
					selector.setSelectedFiles(recibosAElegir);
					selector.approveSelection();
				}
				continue;
			}
			JOptionPane panel = buscar((JDialog) w, JOptionPane.class, c -> true);
			if (panel != null) {
				mensajes.add(String.valueOf(panel.getMessage()));
				// "Si" en las preguntas, Aceptar en los avisos
				panel.setValue(panel.getOptions() != null ? panel.getOptions()[0] : Integer.valueOf(JOptionPane.OK_OPTION));
				// Hiding the dialog ends its modal wait, so the code that opened it reads the
				// value set just above.
				w.setVisible(false);
			}
		}
	}
}
