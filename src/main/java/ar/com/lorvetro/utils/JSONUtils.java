package ar.com.lorvetro.utils;

import ar.com.lorvetro.entidades.Documento;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers over one shared Gson instance; Gson is thread-safe, so the single instance may be
 * used from any thread.
 */
public final class JSONUtils {

	private static final Gson gson = new Gson();

	private JSONUtils() {
	}

	///////////////////////////////////////////
	/////////////////PARSEAR///////////////////
	///////////////////////////////////////////
	
	/**
	 * Metodo para validar si una cadena es un json valido o no.
	 * 
	 * @param jsonInString
	 * @return true si el string ingresado es un json.
	 */
	public static boolean isJSONValid(String jsonInString) {
		try {
			// Only JsonSyntaxException is caught, so any other runtime exception from Gson
			// propagates to the caller instead of returning false.
			gson.fromJson(jsonInString, Object.class);
			return true;
		} catch (JsonSyntaxException ex) {
			return false;
		}
	}

	/**
	 * @param un archivo json
	 * @return un {@link JsonObject} correspondiente a los datos cargados
	 * del archivo.
	 */
	public static JsonObject parsearJson(File jsonFile) {
		// If reading fails the trace is printed and fileString stays null; Gson returns null for
		// null input, so callers get null rather than an exception.
		String fileString = null;
		try {
			fileString = new String(
					Files.readAllBytes(Paths.get(jsonFile.getAbsolutePath())),
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Throws JsonSyntaxException if the content is valid JSON but not an object, for example a
		// top-level array.
		return gson.fromJson(fileString, JsonObject.class);
	}

	/**
	 * @param texto con formato json
	 * @return un {@link JsonObject} correspondiente a los datos cargados
	 * del una cadena en formato JSON.
	 */
	public static JsonObject parsearJson(String texto) {
		return gson.fromJson(texto, JsonObject.class);
	}

	/**
	 * @param un {@link JsonObject}
	 * @param la clase del objeto a mapear desde el json
	 * @return un Object, previo mapeo a la clase espesificada.
	 */
	public static Object parsearJson(JsonObject json, Class<?> clase) {
		return gson.fromJson(json, clase);
	}

	/**
	 * @param un string json
	 * @param la clase del objeto a mapear desde el json
	 * @return un Object, previo mapeo a la clase espesificada.
	 */
	public static Object parsearJson(String texto, Class<?> clase) {
		return gson.fromJson(texto, clase);
	}

	/**
	 * Mapea documentos a partir de un {@link JsonElement}
	 * 
	 * @param json
	 * @param clase
	 * @return arreglo de {@link Documento}
	 */
	public static Documento[] parsearJsonDocumento(JsonElement json,
			Class<Documento[]> clase) {
		return gson.fromJson(json, clase);
	}

	public static ArrayList<String> asArrayList(JsonArray fileList) {
		// The anonymous TypeToken subclass keeps the generic List<String> type at runtime; Gson
		// builds an ArrayList for it, which is what the return type relies on.
		Type listType = new TypeToken<List<String>>() {
		}.getType();
		return gson.fromJson(fileList, listType);
	}

	public static HashMap<String, String> asHashMap(JsonObject jsonObject) {
		// Values that are not strings in the JSON are coerced or rejected by Gson, so this suits
		// flat string-to-string objects.
		Type type = new TypeToken<HashMap<String, String>>() {
		}.getType();
		return gson.fromJson(jsonObject, type);
	}
	
	///////////////////////////////////////////
	////////////////CONVERTIR////////////////////
	///////////////////////////////////////////

	/**
	 * Metodo para convertir un jsonobject a string mediante la serializacion de Gson
	 * (en vez de un acceso directo al toString()).
	 * 
	 * @return una cadena sin truncar correspondiente a los datos del {@link JsonObject}
	 */
	public static String toFullString(JsonObject jsonObject) {
		// Uses Gson serialization so the whole object is written without any truncation.
		return gson.toJson(jsonObject);
	}

	///////////////////////////////////////////
	////////////////JSONARRAY//////////////////
	///////////////////////////////////////////

	/**
	 * parsea y divide un array en un {@link JsonObject}[] para un mejor tratamiento.
	 * @return un array de {@link JsonObject}.
	 */
	public static JsonObject[] parsearJsonArray(JsonArray jsonArray) {
		// Each element must be a JSON object; a primitive element makes Gson throw.
		return gson.fromJson(jsonArray, JsonObject[].class);
	}

}
