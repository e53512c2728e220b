package ar.com.lorvetro.firma;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Firma XML separada (detached) de un archivo: la referencia apunta al nombre del archivo
 * original (URI relativa) y la fecha de firma va en un ds:Object firmado con Id "FechaFirma".
 */
public class RelativeDetachedSignature {

	// Espacio de nombres del elemento con la fecha de firma
	private static final String NS_FIRMA = "urn:ar:com:lorvetro:firma";

	private String toSignFilePath;
	private String signedFilePath;
	private X509Certificate certificate;
	private PrivateKey privateKey;
	private Provider provider;

	public void setToSignFilePath(String toSignFilePath) {
		this.toSignFilePath = toSignFilePath;
	}

	public void setSignedFilePath(String signedFilePath) {
		this.signedFilePath = signedFilePath;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	/**
	 * Firma el archivo original y guarda la firma en el path de salida.
	 * @throws java.io.FileNotFoundException si no se puede escribir la salida
	 */
	public void create() throws Exception {
		// Absolute, so getParentFile below is not null for a bare file name.
		File original = new File(toSignFilePath).getAbsoluteFile();
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);

		// URI relativa: solo el nombre del archivo, ya codificado como URI
		String uri = original.toURI().getRawPath();
		// The raw path keeps percent-encoding, so "mi recibo.pdf" becomes "mi%20recibo.pdf".
		uri = uri.substring(uri.lastIndexOf('/') + 1);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();

		// Fecha de firma, cubierta por la segunda referencia
		Element fecha = doc.createElementNS(NS_FIRMA, "FechaFirma");
		// Declares the namespace explicitly so the written element carries it.
		fecha.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", NS_FIRMA);
		// UTC in ISO-8601, cut to whole seconds.
		fecha.setTextContent(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
		// This Id is the target of "#FechaFirma" below, so both must change together.
		XMLObject objeto = fac.newXMLObject(List.of(new DOMStructure(fecha)), "FechaFirma", null, null);

		// References the file by relative URI and the date object, both SHA-256. The file itself
		// is not embedded. The key must be RSA.
		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
				List.of(fac.newReference(uri, sha256), fac.newReference("#FechaFirma", sha256)));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo ki = kif.newKeyInfo(List.of(kif.newX509Data(List.of(certificate))));
		// The object goes inside the Signature so the same-document reference resolves.
		XMLSignature firma = fac.newXMLSignature(si, ki, List.of(objeto), null, null);

		// The Signature becomes the root of the empty document. An existing folder's URI ends in
		// "/", so the file name resolves inside it.
		DOMSignContext dsc = new DOMSignContext(privateKey, doc);
		dsc.putNamespacePrefix(XMLSignature.XMLNS, "ds");
		// la referencia relativa se resuelve contra la carpeta del original
		dsc.setBaseURI(original.getParentFile().toURI().toString());
		if (provider != null) {
			// la clave puede estar en un token PKCS#11
			dsc.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", provider);
		}
		// Reads the original to digest it, so the file must exist and be readable here.
		firma.sign(dsc);

		// Replaces any existing file at signedFilePath.
		try (OutputStream out = new FileOutputStream(signedFilePath)) {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		}
	}

}
