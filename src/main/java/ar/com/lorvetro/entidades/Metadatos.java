package ar.com.lorvetro.entidades;

import ar.com.lorvetro.utils.JSONUtils;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Respuesta del servidor a la pila de documentos: {"documentos":[...], "usuario":{...},
 * "recibo":{...}}; "recibo" puede faltar.
 */
public class Metadatos {

	private List<Documento> documentos = new ArrayList<Documento>();
	private Usuario usuario;
	private ModuloRecibos moduloRecibos;

	public void fromJson(JsonObject json) {
		// Without "documentos" the current list is kept (empty on a new object).
		if (json.has("documentos")) {
			documentos = new ArrayList<Documento>(
					Arrays.asList(JSONUtils.parsearJsonDocumento(json.get("documentos"), Documento[].class)));
		}
		usuario = (Usuario) JSONUtils.parsearJson(json.getAsJsonObject("usuario"), Usuario.class);
		if (json.has("recibo")) {
			// Without "recibo" moduloRecibos stays null, so rutaCertEnServer needs that section.
			moduloRecibos = (ModuloRecibos) JSONUtils.parsearJson(json.getAsJsonObject("recibo"), ModuloRecibos.class);
		}
	}

	public List<Documento> getDocumentos() {
		return documentos;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public ModuloRecibos getModuloRecibos() {
		return moduloRecibos;
	}

	/**
	 * @return el certificado del usuario en la carpeta de certificados del servidor
	 */
	public String rutaCertEnServer() {
		// A folder "certs" and acceso "u01" give "certs/u01.p12" on Linux.
		return moduloRecibos.getRutaCertificados() + File.separator + usuario.getAcceso() + ".p12";
	}
}
