/*
 * Holds one horizontal strip of equally wide frames and draws the current frame at x, y.
 * loadFrames reads a PNG that draw shows through a clip. loadSprite instead decodes a palettized
 * resource, two 4-bit indices per byte, into 16-bit pixels drawn with the DirectGraphics 4444 ARGB
 * call, mirrored when flipMode is nonzero. setFrame turns the frame number into pixelOffset, used
 * both as the image shift and as the start index within the pixel rows.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{	
	static boolean initialized = false;

	static byte[] byteBuf = new byte[1];
	static byte[] shortBuf = new byte[2];

	/**
	 * True after loadFrames and false after loadSprite; draw branches on it.
	 */
	boolean useImageDraw = false;
	public Image image = null;
	public short[] pixels;
	public int frame;
	public int frameCount;

	public int x = 0;
	public int y = 0;

	public int frameWidth;
	public int frameHeight;

	public int pixelOffset;
	public int visible = 1;
	public int flipMode = 0;
	boolean flipped;
	int spare;
	int rowWidth;
	
	public static boolean verbose;
	//======================================================================================	
	//
	// Constructor(s)
	//

	public Sprite()
	{
	}
	
	public Sprite(String filename, int numFrames)
	{
		loadFrames(filename, numFrames);
	}
	
	//======================================================================================	

	private int toUnsigned(byte b)
	{
		int i = b;
		if (b < 0)
			i = 128 + (b & 0x7F);
		return i;
	}

	private byte readByte()
	{
		return byteBuf[0];
	}
	
	private short readShort()
	{
		short s = (shortBuf[0] < 0) ? (short) (128 + (shortBuf[0] & 0x7F)) : shortBuf[0];
		return (short) (s | ((short) (shortBuf[1] << 8)));
	}

	private int readUnsignedShort()
	{
		int s = (shortBuf[0] < 0) ? 128 + (shortBuf[0] & 0x7F): shortBuf[0];
		s |= ((shortBuf[1] < 0) ? ((shortBuf[1] & 0xFF )<< 8) : (shortBuf[1] << 8));
		return s;
	}
	
	//======================================================================================	
	
	public void setFrame(int newframe)
	{
		// A frame at or past frameCount falls back to frame 0. Otherwise, for example, frameWidth
		// 16 and frame 3 give pixelOffset 48.
		if (newframe >= frameCount )
		{ 
			frame=0;
			pixelOffset=0;
			return;
		}
		frame=newframe;
		pixelOffset=frameWidth * frame;
	}

	public void setPosition(int pox, int poy )
	{
		x = pox;
		y = poy;
	}
	
	//======================================================================================	
	// Load a sprite file
	//
	public void loadSprite(String imageFilename)
	{
		DataInputStream resource = null;
		this.useImageDraw = false;
		try
		{	
			Runtime.getRuntime().gc();	
			
			// Load pixels and palette
			resource = new DataInputStream(getClass().getResourceAsStream("/" + imageFilename));
			resource.read(byteBuf);			// Signature
			byte signature		= readByte();
			resource.read(byteBuf);			// Palette size
			byte paletteSize	= readByte();
			
			short[] paletteData	= new short[paletteSize];
			
			for (int i = 0; i < paletteSize; i++)
			{
				resource.readFully(shortBuf);
				paletteData[i] = readShort();
			}
			
			resource.read(byteBuf);
			this.frameWidth = toUnsigned(readByte());
			resource.read(byteBuf);
			this.frameHeight = toUnsigned(readByte());
			resource.readFully(shortBuf);
			rowWidth = readUnsignedShort();
			resource.read(byteBuf);
			frameCount		= toUnsigned(readByte());
			resource.readFully(shortBuf);
			int pixelDataSize	= readUnsignedShort();	
			
			byte[] pixelData	= new byte[pixelDataSize];
			// One short per pixel over the full strip width: rowWidth columns by frameHeight rows.
			pixels = new short[ rowWidth * frameHeight];
			resource.readFully(pixelData);
			
			resource.close();
			resource = null;
			Runtime.getRuntime().gc();
			
			// Convert to full pixels
			final int stride = pixelDataSize / frameHeight;
			
			for (int i = 0; i < frameHeight; i++)
			{
				for (int j =0; j < (rowWidth >> 1); j++)
				{
					// Row i starts stride = pixelDataSize / frameHeight bytes in, and only
					// rowWidth / 2 bytes of it are used.
					int palIndex = toUnsigned(pixelData[(i * stride ) + j]);
					for (int k = 0; k < 2; k++)
					{
						// The high nibble fills the even column and the low nibble the odd one;
						// e.g. byte 0x3A sets columns 2j and 2j + 1 from palette entries 3 and 10.
						pixels[(i * rowWidth ) + (j << 1) + k] =  paletteData[(palIndex >> (4 - (k * 4))) & 0xf];
					}
				}
			}
		
			Runtime.getRuntime().gc();
			
		}
		catch (Exception e)
		{
			System.out.println("error sprite load " + e);
		}
		Runtime.getRuntime().gc();	
	
	}

	//======================================================================================
	// Sprite drawing
	
	public void draw(Graphics g)
	{
		try
		{
		if (this.visible != 0)
		{ 
			
			if (this.useImageDraw)
			{
				// Move to the sprite position and clip to one frame
				g.translate(x - g.getTranslateX(), y - g.getTranslateY());
				g.setClip(0, 0, frameWidth, frameHeight);

				g.drawImage(image, -pixelOffset, 0, 0);
				g.translate (-g.getTranslateX(), -g.getTranslateY());
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			}
			else if (this.flipMode == 0)
			{
				// rowWidth is the scan length, so pixelOffset starts the frame inside the first
				// row, and each later row begins rowWidth shorts further on.
				GameScreen.directGraphics.drawPixels(pixels, true, pixelOffset, rowWidth, x, y,
		                frameWidth, frameHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
			else
			{
				// The same call, mirrored horizontally, for any nonzero flipMode.
				GameScreen.directGraphics.drawPixels(pixels, true, pixelOffset, rowWidth, x, y,
		                frameWidth, frameHeight, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
			
		}
		}
		catch (Exception e)
		{
			System.out.println("SPR DRAW ERROR " + e);
		}
	}
	
	//======================================================================================

	public void release()
	{
		// Clears both representations, whichever load filled them.
		this.image = null;
		Runtime.getRuntime().gc();	
		this.pixels = null;
		Runtime.getRuntime().gc();	
	}
	
	//======================================================================================
	
	public void loadFrames(String filename, int frames)
	{
		this.useImageDraw = true;
		Runtime.getRuntime().gc();	

		
		visible = 1;
		try
		{
			image = null;
			Runtime.getRuntime().gc();	

			image = Image.createImage("/" + filename);
			Runtime.getRuntime().gc();	

			Thread.yield();
		}
		catch (Exception e)
		{
			System.out.println("error on png load " + filename);
		}
		
		// Frames are equal slices of the image width; e.g. a 110-pixel-wide image with 11 frames
		// gives 10-pixel frames. setFrame(0) then resets pixelOffset.
		frameHeight  = image.getHeight();
		frameCount   = frames;
		frameWidth   = image.getWidth() / frameCount;
				
	
		setFrame(0);
	}
	void setVisible(boolean b)
	{
		visible = b?1:0;
	}
	
	boolean isVisible()
	{
		return visible != 0;
	}
	
	void setFlipMode(int mode)
	{
		flipMode = mode;
	}
	

}
