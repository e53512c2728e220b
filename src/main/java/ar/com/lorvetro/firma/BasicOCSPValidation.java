/*
 * Asks an OCSP responder for the status of one certificate. validateOcsp builds a SHA-1
 * CertificateID from the issuer that buscarEmisor finds, POSTs the DER request to the URL given to
 * setOCSP_RESPONDER, which must be set first, and maps the matching single response to "valid",
 * "revoked" or "unknown". Network, parsing and issuer errors all leave as OCSPException.
 */
package ar.com.lorvetro.firma;

import es.mityc.firmaJava.ocsp.exception.OCSPException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Consulta OCSP del estado de un certificado: devuelve "valid", "revoked" o "unknown".
 */
public class BasicOCSPValidation {

	/**
	 * Milliseconds, used by abrir as both connect and read timeout, for the responder and for the
	 * caIssuers downloads alike.
	 */
	private static final int TIMEOUT = 15000;

	private String ocspResponder;

	public void setOCSP_RESPONDER(String url) {
		this.ocspResponder = url;
	}

	/**
	 * Consulta el estado del certificado al responder OCSP.
	 * @throws OCSPException si no hay emisor, la respuesta HTTP no es 200 o falla la consulta
	 */
	public String validateOcsp(X509Certificate cert) throws OCSPException {
		try {
			// The id hashes the issuer's name and key, so the issuer must be the certificate that
			// really signed cert; "SUN" is the provider used for the digest.
			CertificateID id = new CertificateID(CertificateID.HASH_SHA1, buscarEmisor(cert), cert.getSerialNumber(), "SUN");
			OCSPReqGenerator generador = new OCSPReqGenerator();
			generador.addRequest(id);

			HttpURLConnection con = abrir(ocspResponder);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/ocsp-request");
			con.setRequestProperty("Accept", "application/ocsp-response");
			try (OutputStream out = con.getOutputStream()) {
				out.write(generador.generate().getEncoded());
			}
			// Checked before reading, since getInputStream throws on an HTTP error status.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new OCSPException(con.getResponseCode() + " " + con.getResponseMessage());
			}
			OCSPResp resp;
			try (InputStream in = con.getInputStream()) {
				resp = new OCSPResp(in);
			}
			// The OCSP status is separate from the HTTP one: a refusal such as tryLater still
			// comes with HTTP 200.
			if (resp.getStatus() != OCSPRespStatus.SUCCESSFUL) {
				throw new OCSPException("Respuesta OCSP con estado " + resp.getStatus());
			}
			for (SingleResp r : ((BasicOCSPResp) resp.getResponseObject()).getResponses()) {
				// Responses for other ids are ignored; with no match the result is "unknown".
				if (r.getCertID().equals(id)) {
					Object estado = r.getCertStatus();
					// Anything that is neither GOOD nor a RevokedStatus, an UnknownStatus for
					// instance, gives "unknown".
					return estado == CertificateStatus.GOOD ? "valid" : estado instanceof RevokedStatus ? "revoked" : "unknown";
				}
			}
			return "unknown";
		} catch (OCSPException e) {
			// Rethrown as it is, so it is not wrapped a second time below.
			throw e;
		} catch (Exception e) {
			// Some exceptions carry no message; toString then gives at least the class name.
			throw new OCSPException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
	}

	/**
	 * Emisor tomado de la URL caIssuers (AIA) del certificado, o el mismo si es autofirmado.
	 */
	private X509Certificate buscarEmisor(X509Certificate cert) throws Exception {
		// The value comes wrapped in an OCTET STRING, which fromExtensionValue removes.
		byte[] aia = cert.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
		if (aia != null) {
			for (AccessDescription ad : AuthorityInformationAccess.getInstance(X509ExtensionUtil.fromExtensionValue(aia))
					.getAccessDescriptions()) {
				GeneralName gn = ad.getAccessLocation();
				// Only caIssuers entries with a URI are used; OCSP entries are skipped.
				if (ad.getAccessMethod().equals(AccessDescription.id_ad_caIssuers)
						&& gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
					// puede venir un certificado DER o un conjunto PKCS#7
					try (InputStream in = abrir(DERIA5String.getInstance(gn.getName()).getString()).getInputStream()) {
						// The first certificate that actually verifies cert is taken, not simply
						// the first one downloaded.
						for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
							if (firmadoPor(cert, (X509Certificate) c)) {
								return (X509Certificate) c;
							}
						}
					}
				}
			}
		}
		// Without a usable AIA, cert itself is accepted only if it verifies with its own key.
		if (firmadoPor(cert, cert)) {
			return cert;
		}
		throw new OCSPException("Error verificando cadena de issuers");
	}

	private static boolean firmadoPor(X509Certificate cert, X509Certificate emisor) {
		try {
			cert.verify(emisor.getPublicKey());
			// Both the signature and the issuer name must match.
			return cert.getIssuerX500Principal().equals(emisor.getSubjectX500Principal());
		} catch (Exception e) {
			return false;
		}
	}

	private static HttpURLConnection abrir(String url) throws Exception {
		// The connection is returned unopened, so the caller can still set the method and headers.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		return con;
	}

}
