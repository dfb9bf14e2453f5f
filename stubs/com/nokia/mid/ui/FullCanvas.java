// Stand-in for the handset's Nokia UI API (served by no registry): a Canvas that takes the whole
// screen, so the soft keys reach keyPressed (-6 left, -7 right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
