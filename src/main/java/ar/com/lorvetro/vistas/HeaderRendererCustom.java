/*
 * Draws a table column header as a centred check box and turns a click on that header into a
 * toggle of the conformity flag of every receipt. The mouse listener flips the box, passes the new
 * state to the Principal controller, asks it to refresh the table and repaints the header. One
 * JCheckBox instance is returned for every paint, so its selected state is what both the listener
 * and the drawing read.
 */
package ar.com.lorvetro.vistas;

import ar.com.lorvetro.controladores.Principal;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Encabezado con check box: al hacer click cambia la conformidad de todos los
 * recibos. Empieza marcado porque todos los documentos arrancan en conformidad.
 */
public class HeaderRendererCustom implements TableCellRenderer {

	/**
	 * Shared by the listener and the renderer; its selected state lives only here, between clicks.
	 */
	private JCheckBox checkBox = new JCheckBox();

	public HeaderRendererCustom(JTableHeader header, Principal principal) {
		checkBox.setSelected(true);
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		checkBox.setBorderPainted(true);
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// columnAtPoint gives -1 outside any column, and the identity check keeps clicks
				// on headers with other renderers from toggling anything.
				int columna = header.columnAtPoint(e.getPoint());
				// Solo responde a la columna que usa este renderer
				if (columna < 0 || header.getColumnModel().getColumn(columna)
						.getHeaderRenderer() != HeaderRendererCustom.this) {
					return;
				}
				// The state is flipped before it is passed on, so the controller receives the
				// value the box now shows.
				boolean estado = !checkBox.isSelected();
				checkBox.setSelected(estado);
				principal.setearConformidadDeTodosLosRecibos(estado);
				principal.refrescarTabla();
				// Repaint so the header redraws the box with its new state.
				header.repaint();
			}
		});
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// Called on each header paint; a null header value gives an empty label, and copying font
		// and colours from the header makes the box match the other header cells.
		checkBox.setText(value == null ? "" : value.toString());
		if (table != null && table.getTableHeader() != null) {
			JTableHeader header = table.getTableHeader();
			checkBox.setFont(header.getFont());
			checkBox.setForeground(header.getForeground());
			checkBox.setBackground(header.getBackground());
		}
		return checkBox;
	}
}
