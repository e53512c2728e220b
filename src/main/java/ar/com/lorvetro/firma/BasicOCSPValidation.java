package ar.com.lorvetro.firma;

import es.mityc.firmaJava.ocsp.exception.OCSPException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Consulta OCSP del estado de un certificado: devuelve "valid", "revoked" o "unknown".
 */
public class BasicOCSPValidation {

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
			X509Certificate emisor = buscarEmisor(cert);
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build()
					.get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(emisor), cert.getSerialNumber());
			byte[] pedido = new OCSPReqBuilder().addRequest(id).build().getEncoded();

			HttpURLConnection con = abrir(ocspResponder);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/ocsp-request");
			con.setRequestProperty("Accept", "application/ocsp-response");
			try (OutputStream out = con.getOutputStream()) {
				out.write(pedido);
			}
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new OCSPException(con.getResponseCode() + " " + con.getResponseMessage());
			}
			OCSPResp resp;
			try (InputStream in = con.getInputStream()) {
				resp = new OCSPResp(in);
			}
			if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
				throw new OCSPException("Respuesta OCSP con estado " + resp.getStatus());
			}
			BasicOCSPResp basica = (BasicOCSPResp) resp.getResponseObject();
			verificarFirma(basica, emisor);
			for (SingleResp r : basica.getResponses()) {
				if (r.getCertID().equals(id)) {
					CertificateStatus estado = r.getCertStatus();
					return estado == CertificateStatus.GOOD ? "valid"
							: estado instanceof RevokedStatus ? "revoked" : "unknown";
				}
			}
			return "unknown";
		} catch (OCSPException e) {
			throw e;
		} catch (Exception e) {
			throw new OCSPException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
	}

	/**
	 * Emisor tomado de la URL caIssuers (AIA) del certificado, o el mismo si es autofirmado.
	 */
	private X509Certificate buscarEmisor(X509Certificate cert) throws Exception {
		Extension ext = new JcaX509CertificateHolder(cert).getExtension(Extension.authorityInfoAccess);
		if (ext != null) {
			for (AccessDescription ad : AuthorityInformationAccess.getInstance(ext.getParsedValue())
					.getAccessDescriptions()) {
				GeneralName gn = ad.getAccessLocation();
				if (ad.getAccessMethod().equals(AccessDescription.id_ad_caIssuers)
						&& gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
					// puede venir un certificado DER o un conjunto PKCS#7
					try (InputStream in = abrir(ASN1IA5String.getInstance(gn.getName()).getString()).getInputStream()) {
						for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
							if (firmadoPor(cert, (X509Certificate) c)) {
								return (X509Certificate) c;
							}
						}
					}
				}
			}
		}
		if (firmadoPor(cert, cert)) {
			return cert;
		}
		throw new OCSPException("Error verificando cadena de issuers");
	}

	private static boolean firmadoPor(X509Certificate cert, X509Certificate emisor) {
		try {
			cert.verify(emisor.getPublicKey());
			return cert.getIssuerX500Principal().equals(emisor.getSubjectX500Principal());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * La respuesta debe estar firmada por el emisor o por un responder delegado por él.
	 */
	private static void verificarFirma(BasicOCSPResp basica, X509Certificate emisor) throws Exception {
		JcaContentVerifierProviderBuilder vb = new JcaContentVerifierProviderBuilder();
		if (basica.isSignatureValid(vb.build(emisor))) {
			return;
		}
		for (X509CertificateHolder h : basica.getCerts()) {
			X509Certificate r = new JcaX509CertificateConverter().getCertificate(h);
			if (firmadoPor(r, emisor) && r.getExtendedKeyUsage() != null
					&& r.getExtendedKeyUsage().contains(KeyPurposeId.id_kp_OCSPSigning.getId())
					&& basica.isSignatureValid(vb.build(r))) {
				return;
			}
		}
		throw new OCSPException("Firma de la respuesta OCSP inválida");
	}

	private static HttpURLConnection abrir(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		return con;
	}

}
