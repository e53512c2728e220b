// Pequeño sustituto de la biblioteca externa es.mityc, que ningún repositorio publica;
// escrito a partir de sus llamadores.
package es.mityc.firmaJava.libreria.xades;

import es.mityc.javasign.xml.resolvers.RelativeResourceResolver;

import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Valida las firmas XML (ds:Signature) de un documento con la API XML Digital Signature del JDK.
 */
public class ValidarFirmaXML {

	// Toma la clave pública del primer certificado del KeyInfo
	private static final KeySelector SELECTOR = new KeySelector() {
		@Override
		public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c)
				throws KeySelectorException {
			List<X509Certificate> certs = certificados(ki);
			if (certs.isEmpty()) {
				throw new KeySelectorException("La firma no trae certificado");
			}
			return () -> certs.get(0).getPublicKey();
		}
	};

	private RelativeResourceResolver resolver;

	public void addResolver(RelativeResourceResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * Valida cada ds:Signature del documento.
	 * @param baseUri URI base de las referencias relativas
	 * @param opciones sin uso
	 * @return un resultado por firma
	 * @throws Exception si el documento no tiene firmas
	 */
	public ArrayList<ResultadoValidacion> validar(Document doc, String baseUri, Map<String, Object> opciones)
			throws Exception {
		NodeList firmas = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (firmas.getLength() == 0) {
			throw new Exception("El documento no contiene firmas");
		}
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		ArrayList<ResultadoValidacion> resultados = new ArrayList<>();
		for (int i = 0; i < firmas.getLength(); i++) {
			DOMValidateContext ctx = new DOMValidateContext(SELECTOR, firmas.item(i));
			if (resolver != null) {
				ctx.setURIDereferencer(resolver);
			}
			try {
				ctx.setBaseURI(baseUri);
				XMLSignature firma = fac.unmarshalXMLSignature(ctx);
				boolean valida = firma.validate(ctx);
				CertPath cadena = CertificateFactory.getInstance("X.509")
						.generateCertPath(certificados(firma.getKeyInfo()));
				resultados.add(new ResultadoValidacion(valida, valida ? "" : detalle(firma, ctx),
						new DatosFirma(cadena, valida ? fecha(firma) : null)));
			} catch (Exception e) {
				resultados.add(new ResultadoValidacion(false, String.valueOf(e.getMessage()), null));
			}
		}
		return resultados;
	}

	private static List<X509Certificate> certificados(KeyInfo ki) {
		List<X509Certificate> certs = new ArrayList<>();
		if (ki != null) {
			for (XMLStructure o : ki.getContent()) {
				if (o instanceof X509Data) {
					for (Object c : ((X509Data) o).getContent()) {
						if (c instanceof X509Certificate) {
							certs.add((X509Certificate) c);
						}
					}
				}
			}
		}
		return certs;
	}

	// Indica qué parte de la firma no verificó
	private static String detalle(XMLSignature firma, DOMValidateContext ctx) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (!firma.getSignatureValue().validate(ctx)) {
			sb.append("Valor de firma inválido\n");
		}
		for (Reference r : firma.getSignedInfo().getReferences()) {
			if (!r.validate(ctx)) {
				sb.append("Referencia inválida: ").append(r.getURI()).append("\n");
			}
		}
		return sb.toString();
	}

	// Fecha del elemento FechaFirma de un ds:Object cubierto por una referencia "#Id"
	private static Date fecha(XMLSignature firma) {
		for (XMLObject obj : firma.getObjects()) {
			boolean firmado = obj.getId() != null && firma.getSignedInfo().getReferences().stream()
					.anyMatch(r -> ("#" + obj.getId()).equals(r.getURI()));
			for (XMLStructure c : obj.getContent()) {
				Node n = c instanceof DOMStructure ? ((DOMStructure) c).getNode() : null;
				if (firmado && n != null && "FechaFirma".equals(n.getLocalName())) {
					return Date.from(Instant.parse(n.getTextContent().trim()));
				}
			}
		}
		return null;
	}

}
