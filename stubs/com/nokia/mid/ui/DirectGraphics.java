/*
 * Stand-in for the Nokia UI API DirectGraphics, with only the members the game calls. Colours are
 * drawn through the MIDP Graphics, so the alpha byte of an ARGB colour is dropped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void setARGBColor(int argb)
	{
		g.setColor(argb & 0xffffff);
	}

	/** Fills the polygon of n points (xs[xOff + i] and ys[yOff + i]) with the colour given, as triangles fanned from the first point. */
	public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb)
	{
		int saved = g.getColor();
		g.setColor(argb & 0xffffff);
		for (int i = 1; i + 1 < n; i++)
		{
			g.fillTriangle(xs[xOff], ys[yOff], xs[xOff + i], ys[yOff + i], xs[xOff + i + 1], ys[yOff + i + 1]);
		}
		g.setColor(saved);
	}
}
