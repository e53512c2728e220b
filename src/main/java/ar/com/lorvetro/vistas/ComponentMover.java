package ar.com.lorvetro.vistas;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Permite mover una ventana sin decoracion arrastrando uno de sus componentes
 * (por ejemplo la barra de titulo).
 */
public class ComponentMover extends MouseAdapter {

	private Window ventana;
	private Point inicio;

	public ComponentMover(Window ventana, Component componente) {
		this.ventana = ventana;
		componente.addMouseListener(this);
		componente.addMouseMotionListener(this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Screen coordinates, because local ones shift as the window moves during the drag.
		inicio = e.getLocationOnScreen();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// A drag with no press seen here is ignored.
		if (inicio == null) {
			return;
		}
		Point actual = e.getLocationOnScreen();
		ventana.setLocation(ventana.getX() + actual.x - inicio.x,
				ventana.getY() + actual.y - inicio.y);
		// Moves by the change since the last event, so steps do not add up twice.
		inicio = actual;
	}
}
