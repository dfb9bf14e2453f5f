// Stand-in for the handset's Nokia UI API (served by no registry): DirectGraphics drawn through
// MIDP 2.0 Graphics. Takes 16-bit ARGB 4444 pixels, mirrored left to right on FLIP_HORIZONTAL,
// and leaves out what falls outside the clip, as a handset does.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format)
			{
				if (format != TYPE_USHORT_4444_ARGB)
					throw new IllegalArgumentException("format " + format);
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++)
				{
					for (int col = 0; col < width; col++)
					{
						int p = pixels[offset + row * scanlength + col];
						int a = transparency ? (p >> 12) & 0xF : 0xF;
						int c = (a << 28) | ((p >> 8) & 0xF) << 20 | ((p >> 4) & 0xF) << 12 | (p & 0xF) << 4;
						int dest = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
						argb[row * width + dest] = c | (c >>> 4 & 0x0F0F0F0F);
					}
				}
				int left = Math.max(x, g.getClipX());
				int top = Math.max(y, g.getClipY());
				int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
				int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
				if (left < right && top < bottom)
					g.drawRGB(argb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, transparency);
			}
		};
	}
}
