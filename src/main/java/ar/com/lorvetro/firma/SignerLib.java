/*
 * Signs a batch of documents with one certificate after an optional OCSP revocation check,
 * producing a PDF signature or a detached XML signature for each document. The entry point loads
 * the run's settings from the worker's principal, validates the certificate, and then walks the
 * document list in order. For each document it publishes the FIRMANDO and FIRMADO states through
 * the worker. The first failure stops the batch. The reason text, the receipt box coordinates, the
 * image path and the certificate are kept in fields that each call to firmarConCertificado
 * overwrites before the signing loop reads them.
 */
package ar.com.lorvetro.firma;

import ar.com.gs.entidades.Certificado;
import ar.com.lorvetro.controladores.PrincipalBase;
import ar.com.lorvetro.controladores.WorkerFirmado;
import ar.com.lorvetro.entidades.Documento;
import ar.com.lorvetro.entidades.EstadoDoc;
import ar.com.lorvetro.entidades.ModoDeEjecucion;
import ar.com.lorvetro.entidades.TipoFirma;
import ar.com.lorvetro.vistas.Consola;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.exceptions.InvalidPdfException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import es.mityc.firmaJava.ocsp.exception.OCSPException;

import java.awt.EventQueue;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class SignerLib {

	// URL del responder OCSP
	private String urlOcsp;
	/**
	 * Filled from the principal by cargarDatosGenerales, so it is null until firmarConCertificado
	 * has run.
	 */
	private List<Documento> documentos;
	/**
	 * Reason used by the next signature; firmar resets it for each document before that document
	 * is signed.
	 */
	private String razon;
	/**
	 * Layout of the signature boxes on the added signatures page, in PDF points; with one box per
	 * row every signature takes a full-width row of ROW_HEIGHT.
	 */
	private int NUMBER_ALLOWED_SIGNATURES_FOR_ROW = 1;
	private float PADDING_X = 3;
	private float PADDING_Y = 3;
	private float MARGIN = 10;
	private float ROW_HEIGHT = 50;
	private float TITLE_HEIGHT = 25;
	/**
	 * Certificate of the current batch, assigned in firmarConCertificado after the general data is
	 * loaded and read by every signing method.
	 */
	public Certificado cert;
	// Logger para errores y trazas.
	private final Logger LOG = Logger.getLogger(SignerLib.class.getName());
	private FileWriter fichero = null;
	private PrintWriter pw = null;
	private PrincipalBase principal;
	private String urlImagen;
	private String razonGeneral;
	private WorkerFirmado wFirmado;
	/**
	 * Each coordinate array holds lower-left x, lower-left y, upper-right x and upper-right y of a
	 * receipt signature box, read as indexes 0 to 3.
	 */
	private int[] coordsEmpleador;
	private int[] coordsEmpleadoDisconf;
	private int[] coordsEmpleadoConf;

	public SignerLib(WorkerFirmado wFirmado) {

		this.wFirmado = wFirmado;
		// The principal supplies the execution mode, the frame fields, the metadata and the
		// documents, so the worker must already have one.
		this.principal = this.wFirmado.getPrincipal();

	}

	/**
	 * Returns 0 once every document is signed, -1 as soon as one of them fails, or -1 after showing
	 * the error to the user when anything throws.
	 */
	public int firmarConCertificado(Certificado certificado) throws Exception {
		int r = 0;
		try {

			// Loads the data before validation, so a failing OCSP check still leaves the fields
			// refreshed.
			cargarDatosGenerales();
			cert = certificado;

			// chequearOCSP either returns true or throws, so firmar runs whenever validation
			// passes and every other outcome arrives here as an exception.
			if (chequearOCSP()) {
				r = firmar();

			}

			return r;

		} catch (Exception ex) {

			// Any exception from loading, validation or signing ends up here; the progress worker
			// is closed before the message is shown.
			principal.finalizarProgressWorker();
			mostrarMensaje(ex.getMessage(), "error");
			return -1;

		}

	}

	private void cargarDatosGenerales() throws Exception {

		if (principal.getModoEjecucion().equals(ModoDeEjecucion.FIRMA_DOCUMENTOS)) {
			// Text that still equals the console's placeholder counts as no reason, so the
			// signature carries an empty reason instead of the hint text.
			razon = Consola.razonMessage.equals(principal.getFrame().getRazonText()) ? ""
					: principal.getFrame().getRazonText();
			razonGeneral = razon;
		} else {
			// Receipt mode needs no typed reason, because firmar takes it from each document, but
			// it does need the three boxes that drawSignatureRecibo places.
			coordsEmpleadoConf = principal.getMetadatos().getModuloRecibos().getCoordsConformidad();
			coordsEmpleadoDisconf = principal.getMetadatos().getModuloRecibos().getCoordsDisconformidad();
			coordsEmpleador = principal.getMetadatos().getModuloRecibos().getCoordsEmpleador();

		}

		this.urlImagen = this.principal.getFrame().getUrlImagen();
		this.documentos = principal.getDocumentos();

	}

	private boolean chequearOCSP() throws Exception {

		String resultado = null;
		// No responder configured means no revocation check, and the certificate is accepted as
		// is.
		if (this.urlOcsp == null || this.urlOcsp.equals("")) {
			return true;

		}

		if (!this.urlOcsp.contains("http://") && !this.urlOcsp.contains("https://")) {

			this.urlOcsp = "http://" + this.urlOcsp;

		}

		BasicOCSPValidation basicOCSPValidation = new BasicOCSPValidation();
		basicOCSPValidation.setOCSP_RESPONDER(this.urlOcsp);

		try {

			resultado = basicOCSPValidation.validateOcsp(cert.getCert());

		} catch (OCSPException e) {

			if (e.getMessage().contains("301 Moved Permanently") && this.urlOcsp.contains("http://")) {

				this.urlOcsp = this.urlOcsp.replace("http", "https");
				return this.chequearOCSP();

			}

			// Other OCSP errors become user-facing messages that separate an issuer chain mismatch
			// from any other failure.
			if (e.getMessage().contains("Error verificando cadena de issuers")) {

				throw new Exception(" El certificado no pertenece a la Autoridad Certificante.");

			} else {

				throw new Exception("Revise la URL y que el certificado pertenezca a tal AC.");

			}

		}

		// Only the literal "valid" lets signing go on; "revoked", "unknown", any other text and
		// null each throw with their own message.
		if (resultado != null) {

			if (resultado.equals("revoked")) {

				throw new Exception("Certificado revocado.");

			} else {

				if (resultado.equals("valid")) {

					return true;

				} else {

					if (resultado.equals("unknown")) {

						throw new Exception("Se desconoce el estado del certificado");

					} else {

						throw new Exception("Ocurrió un error chequeando OCSP.");

					}

				}

			}

		} else {

			throw new Exception("Ocurrió un error chequeando OCSP.");

		}

	}

	/**
	 * Signs the documents in list order and returns 0 when all succeed or the list is empty, and
	 * -1 from the first failing document.
	 */
	private int firmar() throws Exception {

		int r = 0;
		String texto = "";
		int cantidad = 0;

		for (Documento doc : documentos) {

			doc.setEstado(EstadoDoc.FIRMANDO);
			wFirmado.publicarFirmando(doc.getId());

			// In receipt mode each document supplies its own conformity text; otherwise every
			// document shares the reason typed once.
			razon = this.principal.getModoEjecucion().equals(ModoDeEjecucion.FIRMA_RECIBOS)
					? doc.stringConformidad()
					: razonGeneral;

			// The document's signature type picks the path: XML gets a detached signature file and
			// every other type is signed as a PDF.
			if (doc.getTif().equals(TipoFirma.XML)) {

				r = signFile(doc);

			} else {

				r = signPdf(doc);

			}
			// A document that could not be signed stops the signing: it is not marked or counted.
			if (r == -1) {
				return r;
			}
			cantidad++;
			texto += doc.getFullSignedFilePath() + "\n";

			// A non-zero testing delay slows each document down before it is marked signed.
			if (this.principal.tiempoDeSleepsDeTesting != 0) {

				Thread.sleep(this.wFirmado.getPrincipal().tiempoDeSleepsDeTesting);

			}

			doc.setEstado(EstadoDoc.FIRMADO);
			doc.imprimirPorConsola();
			wFirmado.publicarFirmado(doc.getId());

		}

		// The summary counts only the documents signed in this call, with one signed path per
		// line.
		texto = "Se firmaron " + cantidad + " archivos:\n" + texto;

		System.out.println(texto);

		return r;

	}

	/**
	 * Returns 0 on success and -1 when the PDF cannot be read or any signing step throws, after
	 * showing the error. A bad password is logged and reported through documentoInvalido, and the
	 * method then still returns 0.
	 */
	private int signPdf(Documento doc) throws Exception {

		try {

			// iText is set to open PDFs protected by an owner password. The flag is static, so it
			// applies to every reader created afterwards.
			PdfReader.unethicalreading = true;

			// Leer PDF con iText
			PdfReader reader = new PdfReader(doc.getFullFilePath());

			int pages = reader.getNumberOfPages();

			// Crear fichero de salida
			FileOutputStream fout = new FileOutputStream(doc.getFullSignedFilePath());
			// createSignature in append mode writes an incremental update, so signatures already
			// in the file stay intact and can be counted by the drawing methods.
			try {
				// Objeto PdfStamper para añadir un campo de firma
				PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', null, true);

				// Objeto PdfSignatureAppearance necesario para personalizar
				// la apariencia de la firma
				PdfSignatureAppearance sap = stp.getSignatureAppearance();

				// Añadir los datos del firmante
				if (cert.getKey() != null) {

					// The crypto set here uses the self-signed filter; the dictionary built after
					// the drawing call replaces it with a detached PKCS#7 one.
					sap.setCrypto(this.cert.getKey(), cert.getCertificateChain(), null,
							PdfSignatureAppearance.SELF_SIGNED);

				}
				System.out.println(doc.isRecibo());
				// Receipts get a fixed box on page 1, while other PDFs get a box on an appended
				// signatures page.
				if (doc.isRecibo()) {

					drawSignatureRecibo(stp, sap, doc, reader, cert.getCertificateChain());

				} else {

					drawSignature(stp, sap, pages, cert.getCertificateChain());
				}

				// The drawing method has to run first, because the reason, contact and date copied
				// into the dictionary come from what it set on sap.
				PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("adbe.pkcs7.detached"));
				dic.setReason(sap.getReason());
				dic.setContact(sap.getContact());
				dic.setDate(new PdfDate(sap.getSignDate()));
				sap.setCryptoDictionary(dic);

				sap.setAcro6Layers(true);
				Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
				sap.setSignDate(calendar);

				// Reservar espacio para que quepa la firma
				int contentEstimated = 15000;
				Map<String, String> moreInfo = new HashMap<>();
				moreInfo.put("SigningToolName", "PlataformaSignar");
				moreInfo.put("SigningToolVersion", "1.0");
				stp.setMoreInfo(moreInfo);
				HashMap<PdfName, Integer> exc = new HashMap<>();
				exc.put(PdfName.CONTENTS, contentEstimated * 2 + 2);
				// preClose writes the document with the placeholder in place, so getRangeStream
				// can hand back every byte except the Contents value, which is what gets hashed.
				sap.preClose(exc);

				// Obtener el digest del PDF
				InputStream data = sap.getRangeStream();
				MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
				byte buf[] = new byte[8192];
				int n;
				while ((n = data.read(buf)) > 0) {
					messageDigest.update(buf, 0, n);
				}
				byte hash[] = messageDigest.digest();

				// Hora de la firma
				Calendar cal = Calendar.getInstance();

				// The PKCS#7 object is built with the same SHA-256 name as the digest, so the
				// algorithm in the signature matches the hash just computed.
				PdfPKCS7 sgn = new PdfPKCS7(cert.getKey(), cert.getCertificateChain(), null,
						messageDigest.getAlgorithm(), null, false);

				// With authenticated attributes the private key signs the attribute bytes that
				// embed the document hash, not the hash itself, so sh is what update feeds to the
				// signer.
				byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, null);

				sgn.update(sh, 0, sh.length);

				// Sellar el PDF
				byte[] encodedSig = sgn.getEncodedPKCS7(hash, cal, null, null);

				if (contentEstimated + 2 < encodedSig.length) {
					throw new DocumentException("Not enough space.");
				}

				// The signature is copied to the start of a zero-filled buffer of exactly the
				// reserved size, so the hex string fills the whole placeholder.
				byte[] paddedSig = new byte[contentEstimated];

				// Insertar la firma en el PDF de salida
				System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

				PdfDictionary dic2 = new PdfDictionary();

				dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
				// sap.close writes the signature into the reserved gap and finishes the output
				// file; the stamper is not closed separately.
				sap.close(dic2);
				LOG.log(Level.INFO, "Firma guardada en: " + doc.getFullSignedFilePath());
				return 0;

			} catch (BadPasswordException ex) {

				// Error de password incorrecto
				LOG.log(Level.SEVERE, ex.getMessage(), ex);

				LOG.log(Level.INFO, "Ocurrió un error firmando el archivo. BadPass");

				// EL ARCHIVO ES INVALIDO, DEBEMOS NOTIFICAR
				principal.documentoInvalido(doc);
			} finally {
				// After a failure too; when signing succeeds sap.close has already closed them.
				fout.close();
				reader.close();
			}

		} catch (InvalidPdfException e) {

			e.printStackTrace();
			// Parse errors and every other failure during signing are shown to the user and
			// reported as -1, which stops the batch in firmar.
			mostrarMensaje(e.getMessage(), "error");

			return -1;

		} catch (Exception ex) {

			ex.printStackTrace();
			mostrarMensaje(ex.getMessage(), "error");

			return -1;
		}

		return 0;
	}

	/**
	 * The dialog is queued on the Swing event thread and the call returns without waiting for it;
	 * the tipo argument plays no part in what is shown.
	 */
	private void mostrarMensaje(String mensaje, String tipo) {

		System.out.println(mensaje);

		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {

				JOptionPane.showMessageDialog(null, mensaje);

			}
		});

	}

	/**
	 * Places the visible signature of a receipt on page 1, choosing the box from the number of
	 * signatures the file already holds.
	 */
	private void drawSignatureRecibo(PdfStamper stp, PdfSignatureAppearance sap, Documento doc, PdfReader reader,
			Certificate[] certChain) throws Exception {

		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		sap.setSignDate(calendar);
		sap.setAcro6Layers(true);
		sap.setContact("Ejemplo TI - https://firmas.example");

		PdfPKCS7.X509Name certData = PdfPKCS7.getSubjectFields((X509Certificate) certChain[0]);

		// The date is written with Spanish month names in the form "dd de <mes> de yyyy" and goes
		// only into the visible text, not the reason.
		SimpleDateFormat formateador = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", new Locale("ES"));
		String fecha = formateador.format(new Date());

		AcroFields fields = stp.getAcroFields();
		int number_signs = fields.getSignatureNames().size();
		Rectangle rectangle = null;
		String row = null;

		// A file with no signatures yet gets the coordsEmpleador box. A file that already has one
		// or more signatures gets a conformity or disconformity box.
		if (number_signs == 0) {

			row = "Firmado digitalmente por " + certData.getField("CN");

			rectangle = new Rectangle(coordsEmpleador[0], coordsEmpleador[1], coordsEmpleador[2], coordsEmpleador[3]);

		} else {

			// When the conformity and disconformity boxes are marked as equal, the single
			// conformity box is used and the text states the choice; otherwise the box itself
			// shows which choice was made.
			if (this.principal.getMetadatos().getModuloRecibos().igualesConfDisconf) {

				row = "Firmado digitalmente por " + certData.getField("CN") + " "
						+ doc.stringConformidad().toLowerCase();

				rectangle = new Rectangle(coordsEmpleadoConf[0], coordsEmpleadoConf[1], coordsEmpleadoConf[2],
						coordsEmpleadoConf[3]);

			} else {

				row = "Firmado digitalmente por " + certData.getField("CN");

				if (doc.getEnConformidad()) {

					rectangle = new Rectangle(coordsEmpleadoConf[0], coordsEmpleadoConf[1], coordsEmpleadoConf[2],
							coordsEmpleadoConf[3]);

				} else {

					rectangle = new Rectangle(coordsEmpleadoDisconf[0], coordsEmpleadoDisconf[1],
							coordsEmpleadoDisconf[2], coordsEmpleadoDisconf[3]);

				}

			}

		}

		sap.setReason(row);

		row += ", " + fecha;

		sap.setLayer2Text(row);
		sap.setVisibleSignature(rectangle, 1, null);

	}

	/**
	 * For a non-receipt PDF, computes the next free box on the signatures page from the number of
	 * existing signatures and builds the text shown inside it.
	 */
	private void drawSignature(PdfStamper stp, PdfSignatureAppearance sap, int pages, Certificate[] certChain)
			throws Exception {
		try {

			// Obtenemos información sobre las firmas existentes antes de añadir
			// la presente
			AcroFields fields = stp.getAcroFields();
			int number_signs = fields.getSignatureNames().size();

			float page_height = PageSize.A4.getHeight();

			// With the A4 width of 595 points, one box per row is (595 - 20 - 0) / 1 = 575 points
			// wide, and the top of the first row is 842 - 10 - 25 = 807.
			float size_width = (PageSize.A4.getWidth() - MARGIN * 2 - PADDING_X * (NUMBER_ALLOWED_SIGNATURES_FOR_ROW - 1))
					/ NUMBER_ALLOWED_SIGNATURES_FOR_ROW;
			float const_height = page_height - MARGIN - TITLE_HEIGHT;
			// Calculamos la posición y el tamaño del recuadro de firma,
			int rows = number_signs / NUMBER_ALLOWED_SIGNATURES_FOR_ROW;
			int column = number_signs % NUMBER_ALLOWED_SIGNATURES_FOR_ROW;

			Rectangle rec_sign = new Rectangle(MARGIN + column * PADDING_X + size_width * column,
					const_height - PADDING_Y * rows - ROW_HEIGHT * rows,
					MARGIN + column * PADDING_X + size_width * column + size_width,
					const_height - PADDING_Y * rows - ROW_HEIGHT * (rows + 1));
			rec_sign.setBorder(Rectangle.BOX);
			rec_sign.setBorderWidth(2);
			rec_sign.setBorderColor(BaseColor.BLUE);
			rec_sign.setBackgroundColor(BaseColor.YELLOW);

			// Definimos las propiedades de la nueva firma
			sap.setAcro6Layers(true);

			sap.setReason(razon);
			sap.setLocation("Santa Fe - Argentina");

			sap.setContact("Ejemplo - Consultoría TI");

			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			sap.setSignDate(calendar);

			// Definimos el texto que aparecerá en la firma, incluyendo los
			// datos del firmante
			PdfPKCS7.X509Name certData = PdfPKCS7.getSubjectFields((X509Certificate) certChain[0]);

			String identidad = (certData.getField("CN") != null ? certData.getField("CN") : "");
			String cargo = (certData.getField("T") != null ? certData.getField("T") : "");
			String politica = (certData.getField("O") != null ? certData.getField("O") : "");
			String email = (certData.getField("E") != null ? certData.getField("E") : "");

			// Escribimos la información del campo de firma:
			// Información del firmante
			String row;
			// The number shown is the count of signatures already present, so the first signature
			// is labelled "Firma - 0".
			row = "Firma - " + String.valueOf(fields.getSignatureNames().size()) + " - " + identidad;
			row += "   " + cargo + "\n";

			if (razon != null && !razon.equals("")) {

				row += razon + "\n";

			}

			@SuppressWarnings("unchecked")
			ArrayList<String> arrayList = (ArrayList<String>) certData.getFieldArray("OU");
			if (arrayList == null) {
				row += "";
			}
			if (arrayList != null) {

				// Every organizational unit of the subject goes on its own indented line.
				for (Iterator<String> it = arrayList.iterator(); it.hasNext();) {
					String ou = it.next();
					row += "   " + ou + "\n";
				}
			}

			row += "   " + politica + "\n";
			row += "   " + email + "\n";

			sap.setLayer2Text(row);

			// An empty image path leaves the box with text only; otherwise the image is fitted
			// within 10 by 10 points and then scaled by 0.3 inside the box.
			if (!urlImagen.isEmpty()) {

				Image image = Image.getInstance(urlImagen);
				image.scaleToFit(10, 10);
				sap.setImage(image);
				sap.setImageScale(0.3f);

			}

			Font font;
			PdfContentByte over;

			// The first signature appends a blank A4 page after the last page, writes the "Firmas
			// del Documento" header band at its top, and moves pages to it so that the box lands
			// there.
			if (number_signs == 0) {

				stp.insertPage(pages + 1, PageSize.A4);
				// obtenemos el objeto para poder escribir sobre la pagina
				over = stp.getOverContent(1);
				BaseFont bf = BaseFont.createFont("Helvetica", "Cp1252", true);
				font = new Font(bf);
				font.setColor(BaseColor.WHITE);
				over = stp.getOverContent(pages + 1);
				PdfPTable table = new PdfPTable(1);
				table.setWidthPercentage(100.0f);
				table.setTotalWidth(PageSize.A4.getWidth() - 20);
				table.setHeaderRows(1);
				table.getDefaultCell().setBorder(Rectangle.BOX);
				table.getDefaultCell().setBorderWidth(2);
				table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
				PdfPCell cell_header = new PdfPCell();
				cell_header.setBackgroundColor(new BaseColor(180, 200, 255));
				cell_header.setBorder(Rectangle.NO_BORDER);
				cell_header.setFixedHeight(TITLE_HEIGHT);
				cell_header.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell_header.setHorizontalAlignment(Element.ALIGN_CENTER);
				Paragraph paragraph = new Paragraph();
				paragraph.add("Firmas del Documento");
				paragraph.setAlignment(Element.ALIGN_CENTER);
				cell_header.addElement(paragraph);
				table.addCell(cell_header);
				table.writeSelectedRows(0, -1, MARGIN, page_height - MARGIN, over);
				pages++;
			}

			// Later signatures reuse the last page, which is the signatures page added by the
			// first signing, because pages is the reader's page count.
			sap.setVisibleSignature(rec_sign, pages, null);

		} catch (Exception ex) {

			LOG.log(Level.SEVERE, null, ex);

			LOG.log(Level.INFO, "Ocurrió un error firmando el archivo.");
			throw new Exception("Ocurrió un error firmando el archivo.");

		}

	}

	/**
	 * XML documents get a detached signature written to the signed path using the provider of the
	 * chosen certificate; any failure is shown to the user and reported as -1.
	 */
	private int signFile(Documento doc) throws Exception {

		try {

			// The signer object receives the input and output paths and the certificate's
			// certificate, key and provider before create is called.
			RelativeDetachedSignature signature = new RelativeDetachedSignature();

			signature.setToSignFilePath(doc.getFullFilePath());
			signature.setSignedFilePath(doc.getFullSignedFilePath());
			signature.setCertificate(cert.getCert());
			signature.setPrivateKey(cert.getKey());
			signature.setProvider(cert.getProvider());

			signature.create();

		} catch (FileNotFoundException e) {
			e.getMessage();
			if (pw != null) {
				pw.println("5");
			}
			if (this.fichero != null) {
				this.fichero.close();
			}

			mostrarMensaje("Ocurrió un error guardando el archivo de firma. Detalles: " + e.getMessage(), "error");
			return -1;

		} catch (Exception ex) {

			LOG.log(Level.SEVERE, ex.getMessage());

			LOG.log(Level.INFO, "Ocurrió un error firmando el archivo.");
			mostrarMensaje("Ocurrió un error firmando el archivo. Detalles: " + ex.getMessage(), "error");
			return -1;
		}

		return 0;

	}

}
