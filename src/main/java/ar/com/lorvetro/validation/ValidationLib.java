package ar.com.lorvetro.validation;

import es.mityc.firmaJava.libreria.xades.ResultadoValidacion;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Command-line entry point; the result is written to the log file as a single code: 0 valid, 1
 * invalid, 2 processing error.
 */
public class ValidationLib {
	private static String filePathOriginal, filePathFirma, pathLogFile;
	private static final Logger LOG = Logger.getLogger(ValidationLib.class.getName());
	static FileWriter ficheroLog = null;
	static PrintWriter pw = null;
	private static String mostrarResultado;

	/**
	 * Main Method
	 * 
	 * FirmaApp_Validate.jar [fileSytemPathOriginal] [fileSystemPathFirma]
	 * [pathLogFile] [mostrarResultado (si/no)]
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		try {
			System.out.println("Iniciando validador...\n");
			// Exactly four arguments are used: original path, signature path, log path and
			// "si"/"no" to show a dialog.
			if (args.length < 4) {
				throw new Exception("Faltan par\ufffdmetros");
			} else {
				filePathOriginal = args[0];
				filePathFirma = args[1];
				pathLogFile = args[2];
				mostrarResultado = args[3];
				System.out.println("Archivo : " + filePathOriginal + "\n");
				System.out.println("Firma: " + filePathFirma + "\n");

				File f = new File(pathLogFile);
				
				if (!f.exists()) {
					boolean flag = f.createNewFile();
					if(!flag) {
						LOG.log(Level.INFO, 
								"No se pudo crear el archivo de log: " + pathLogFile);
					}
				}
				// FileWriter truncates any earlier content, so the file holds only this run's
				// code.
				ficheroLog = new FileWriter(pathLogFile);
				pw = new PrintWriter(ficheroLog);
				validar();
			}
		} catch (Exception ex) {
			Logger.getLogger(ValidationLib.class.getName()).log(Level.SEVERE,
					null, ex);
			mostrarMensaje(ex.getMessage(), "error");
			//RETURN CODE ERROR PROCESANDO EL ARCHIVO FIRMADO
			if (pw != null) {
				pw.println("2");
				ficheroLog.close();
			}
			// Exits with status 0 even on error; the outcome is reported only through the code in
			// the log file.
			System.exit(0);
		}
	}

	/**
	 * Valida una firma y, si se pidio, muestra un dialogo con el resultado
	 * 
	 * @throws IOException
	 */
	private static void validar() throws IOException {
		BasicValidation validation = new BasicValidation(filePathOriginal,
				filePathFirma);

		// obtenemos los resultados de la validacion de todas las firmas
		ArrayList<ResultadoValidacion> results = validation.validate();

		// se procesan los resultados
		ResultadoValidacion result = null;
		// With several signatures the log gets one code, written after all of them: 1 when any
		// of them is not valid.
		Iterator<ResultadoValidacion> it = results.iterator();
		String mensaje = "";
		String codigo = null;
		while (it.hasNext()) {
			result = it.next();
			boolean isValid = result.isValidate();
			if (isValid) {
				mensaje = mensaje + "La firma es v\ufffdlida.\n";
				// muestra el certificado
				String certificado = String.valueOf(((X509Certificate) result.getDatosFirma()
						.getCadenaFirma().getCertificates().get(0))
						.getSubjectDN());
				mensaje = mensaje + "Certificado:\n";
				// lo split de datos
				String[] arrayCert = certificado.split(",");
				for (String s : arrayCert) {
					mensaje = mensaje + s + ", \n";
				}

				// muestra la fecha de la firma
				SimpleDateFormat sdf = new SimpleDateFormat(
						"dd/MM/yyyy HH:mm:ss");
				Date fecha = result.getDatosFirma().getFechaFirma();
				String strFecha = sdf.format(fecha);
				mensaje = mensaje + "Fecha de la firma: " + strFecha + "\n";
				//RETURN CODE OK
				if (codigo == null) {
					codigo = "0";
				}
			} else {
				mensaje = mensaje + "La firma no es v\ufffdlida.\n";
				mensaje = mensaje + result.getLog();
				//RETURN CODE NO ES VALIDA LA FIRMA
				codigo = "1";
			}
		}
		if (codigo != null) {
			pw.println(codigo);
			ficheroLog.close();
		}

		// Only "si" in any case shows the result dialog; any other value stays silent.
		if (mostrarResultado.toLowerCase().equals("si")) {
			mostrarMensaje(mensaje, "info");
		}
	}

	/**
	 * Muestra un mensaje de dialogo
	 * 
	 * @param mensaje
	 * @param tipo
	 */
	private static void mostrarMensaje(String mensaje, String tipo) {
		if (tipo.equals("error")) {
			JOptionPane.showMessageDialog(null, mensaje, "Firma Digital",
					JOptionPane.ERROR_MESSAGE);
		} else if (tipo.equals("info")) {
			JOptionPane.showMessageDialog(null, mensaje, "Firma Digital",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
