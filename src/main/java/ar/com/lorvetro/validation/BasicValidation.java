/*
 * Checks an XML signature file against an original file: both paths must exist, the signature is
 * parsed into a namespace-aware DOM with external entities and external DTD loading switched off,
 * and the document goes to ValidarFirmaXML with a resolver built from the original file. When
 * parsing or validation fails, code "2" is written to ValidationLib's shared PrintWriter and its
 * FileWriter is closed, so ValidationLib.pw and ficheroLog must be open before validate is called.
 * validate returns the validator's list of results, or null after any such failure.
 */
package ar.com.lorvetro.validation;

import es.mityc.firmaJava.libreria.xades.ResultadoValidacion;
import es.mityc.firmaJava.libreria.xades.ValidarFirmaXML;
import es.mityc.javasign.xml.resolvers.RelativeResourceResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class BasicValidation {
	private String pathArchivoOriginal, pathArchivoFirma;

	/**
	 * Constructor
	 * @param pathArchivoOriginal
	 * @param pathArchivoFirma
	 */
	public BasicValidation(String pathArchivoOriginal, String pathArchivoFirma) {
		this.pathArchivoOriginal = pathArchivoOriginal;
		this.pathArchivoFirma = pathArchivoFirma;
	}

	/**
	 * Valida una firma
	 * @return ArrayList<ResultadoValidacion>, o null si hubo un error
	 * @throws IOException
	 */
	public ArrayList<ResultadoValidacion> validate() throws IOException {
		// Declared outside the try so the finally block can close the stream on every path,
		// including the early return for a null document.
		InputStream fichero = null;
		// Stays null unless vXml.validar completes, and null is what the caller gets on every
		// failure path.
		ArrayList<ResultadoValidacion> result = null;
		try{
			File file = new File(pathArchivoFirma);
			if(!file.exists()){
				// This plain Exception is caught by the general catch below, which logs it and
				// writes "2"; FileNotFoundException can still come from FileInputStream when the
				// file exists but cannot be opened.
				throw new Exception("Archivo de firma inexistente");
			}
			fichero = new FileInputStream(file);
			System.out.println();
			
			Document doc = parseaDoc(fichero);
			
			// A null document ends the validation here, with its "2" written once.
			if (doc == null) {
				System.out.println("Error de validaci\ufffdn. No se pudo parsear la firma.");
				ValidationLib.pw.println("2");
				ValidationLib.ficheroLog.close();
				return result;
			}

			// Failures from here on are handled by this inner catch, so result stays null and
			// control still reaches the finally that closes the signature stream.
			try {
				ValidarFirmaXML vXml = new ValidarFirmaXML();
				File fileIn = new File(pathArchivoOriginal);
				if(!fileIn.exists()){
					throw new Exception("Archivo original inexistente");
				}
				
				RelativeResourceResolver resolver = new RelativeResourceResolver(
						fileIn);
				// The resolver must be registered before validar is called so it is in place while
				// the signature is checked.
				vXml.addResolver(resolver);
				result = vXml.validar(doc, "./", null);
			} catch (Exception e) {
				e.printStackTrace();
				ValidationLib.pw.println("2");
				ValidationLib.ficheroLog.close();
			}
		}catch (FileNotFoundException ex) {
			Logger.getLogger( BasicValidation.class.getName() ).log( Level.SEVERE, null, ex );
			ValidationLib.pw.println("2");
			ValidationLib.ficheroLog.close();
		} catch(Exception e){
			Logger.getLogger( BasicValidation.class.getName() ).log( Level.SEVERE, null, e );
			ValidationLib.pw.println("2");
			ValidationLib.ficheroLog.close();
		} finally {
			try {
				if (fichero != null)
					fichero.close();
			} catch (IOException ex) {
				Logger.getLogger( BasicValidation.class.getName() ).log( Level.SEVERE, null, ex );
			}
		}
		return result;
	}

	/**
	 * Hace el "parsing" XML a Document
	 * 
	 * @param fichero
	 *            : Flujo de datos XML
	 * @return Document
	 * @throws IOException
	 */
	private Document parseaDoc(InputStream fichero) throws IOException {
		// Se parsea el documento.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// XML signature elements are matched by namespace, so a parser that is not namespace-aware
		// would not find them.
		dbf.setNamespaceAware(true);
		DocumentBuilder db = null;
		try {
			// sin resolucion de entidades externas
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// If the underlying parser does not recognise any of these feature names, setFeature
			// throws ParserConfigurationException and parsing ends with a null document.
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			System.out.println("Error interno al parsear la firma");
			ex.printStackTrace();
			ValidationLib.pw.println("2");
			ValidationLib.ficheroLog.close();
			return null;
		}

		try {
			return db.parse(fichero);
		} catch (SAXException ex) {
			ValidationLib.pw.println("2");
			ValidationLib.ficheroLog.close();
			return null;
		} catch (IOException ex) {
			System.out.println("Error interno al validar firma");
			ex.printStackTrace();
			ValidationLib.pw.println("2");
			ValidationLib.ficheroLog.close();
			return null;
		} finally {
			dbf = null;
			db = null;
		}
	}
	
}
