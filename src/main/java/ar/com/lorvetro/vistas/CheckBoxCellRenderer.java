package ar.com.lorvetro.vistas;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Muestra un valor Boolean como un check box centrado. Las filas sin valor
 * (documentos que no son recibos) quedan vacias.
 */
public class CheckBoxCellRenderer implements TableCellRenderer {

	/**
	 * One check box and one label serve every cell. Each call resets their state.
	 */
	private JCheckBox checkBox = new JCheckBox();
	private JLabel vacio = new JLabel();

	public CheckBoxCellRenderer() {
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		// Opaque so the background set on each call is painted.
		checkBox.setOpaque(true);
		vacio.setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// Toma los colores de la tabla (Consola luego alterna el fondo por fila)
		Component c = value instanceof Boolean ? checkBox : vacio;
		c.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		// A null or non-Boolean value leaves it unchecked.
		checkBox.setSelected(Boolean.TRUE.equals(value));
		return c;
	}
}
