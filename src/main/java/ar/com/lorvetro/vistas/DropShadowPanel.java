package ar.com.lorvetro.vistas;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Panel transparente que dibuja una sombra suave dentro de sus propios limites.
 * Se ubica detras de otro componente, con limites algo mas grandes que este.
 */
public class DropShadowPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private int tamaño;

	public DropShadowPanel(int tamaño) {
		this.tamaño = tamaño;
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// A copy keeps the hint and colours from reaching later painting. It is disposed at the
		// end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// Un rectangulo por pixel de sombra: el de afuera es el mas transparente
		for (int i = 0; i < tamaño; i++) {
			// Alpha grows inward up to 60: tamaño 4 gives 15, 30, 45, 60. With tamaño 0 the loop
			// never runs, so there is no division by zero.
			int alfa = 60 * (i + 1) / tamaño;
			g2.setColor(new Color(0, 0, 0, alfa));
			g2.drawRoundRect(i, i, getWidth() - 2 * i - 1,
					getHeight() - 2 * i - 1, tamaño * 2, tamaño * 2);
		}
		g2.dispose();
	}
}
