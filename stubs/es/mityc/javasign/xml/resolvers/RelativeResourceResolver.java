// Pequeño sustituto de la biblioteca externa es.mityc, que ningún repositorio publica;
// escrito a partir de sus llamadores.
package es.mityc.javasign.xml.resolvers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;

/**
 * Resuelve la referencia relativa de una firma separada con los bytes del archivo original;
 * las referencias internas ("#...") las resuelve el resolvedor por defecto.
 */
public class RelativeResourceResolver implements URIDereferencer {

	private final File original;

	public RelativeResourceResolver(File original) {
		this.original = original;
	}

	@Override
	public Data dereference(URIReference ref, XMLCryptoContext ctx) throws URIReferenceException {
		String uri = ref.getURI();
		if (uri == null || uri.isEmpty() || uri.startsWith("#")) {
			return XMLSignatureFactory.getInstance("DOM").getURIDereferencer().dereference(ref, ctx);
		}
		try {
			return new OctetStreamData(new ByteArrayInputStream(Files.readAllBytes(original.toPath())), uri, null);
		} catch (IOException e) {
			throw new URIReferenceException(e);
		}
	}

}
