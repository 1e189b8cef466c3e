/*
 * Stand-in for the Nokia UI API class of the same name, which no package registry serves. It is
 * not the maker's code: it only hands out a DirectGraphics that draws through the MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}
}
