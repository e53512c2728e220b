package ar.com.lorvetro.entidades;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filtra los archivos de una carpeta por extension, sin distinguir mayusculas.
 */
public class Filtro implements FilenameFilter {

	private String extension;

	public Filtro(String extension) {
		// Lowercased once here, so "PDF" also matches "a.pdf".
		this.extension = extension.toLowerCase();
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(extension);
	}
}
