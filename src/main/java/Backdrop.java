/*
 * Decodes a palettized resource into a 256 by 208 offscreen image once, in load, and draw then
 * blits that image with the origin at offsetX, offsetY and the clip cut to the decoded width and
 * height. Header fields are read through the shared static buffers, with two-byte values low byte
 * first. Each pixel data byte packs two 4-bit palette indices.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Backdrop
{
	Image image = Image.createImage(256, 208);
	
	static byte[] byteBuf = new byte[1];
	static byte[] shortBuf = new byte[2];
	
	int width;
	int height;
	int offsetX;
	int offsetY;
	int rowWidth;


	void setActive(boolean b)
	{
		
	}
	
	public void load(String imageFilename)
	{
		DataInputStream resource = null;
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
			width = toUnsigned(readByte());
			resource.read(byteBuf);
			height = toUnsigned(readByte());
			resource.readFully(shortBuf);
			rowWidth = readUnsignedShort();
			resource.read(byteBuf);
			int numFrames		= toUnsigned(readByte());
			resource.readFully(shortBuf);
			int pixelDataSize	= readUnsignedShort();	
			
			byte[] pixelData	= new byte[pixelDataSize];
			
			resource.readFully(pixelData);
			
			resource.close();
			resource = null;
			Runtime.getRuntime().gc();
			
			// Convert to full pixels
			final int stride = pixelDataSize / height;
			
			Graphics g = image.getGraphics();
			// Packed rows are stride bytes apart, but only rowWidth / 2 bytes of each row are
			// read. For example, pixelDataSize 26624 over height 208 gives stride 128, and those
			// 128 bytes yield 256 pixels per row.
			for (int i = 0; i < height; i++)
			{
				for (int j =0; j < (rowWidth >> 1); j++)
				{
					int palIndex = toUnsigned(pixelData[(i * stride ) + j]);
					for (int k = 0; k < 2; k++)
					{
						// k = 0 takes the high nibble and k = 1 the low one. Each palette entry
						// holds 4-bit red, green and blue, and each is widened by a left shift of
						// 4, so 0xF becomes 240.
						int pixel =  paletteData[(palIndex >> (4 - (k * 4))) & 0xf];
						g.setColor(((pixel >> 8)	 & 0xF) << 4,
								((pixel >> 4) & 0xF) << 4,
								(pixel & 0xF) << 4);
						
						g.drawLine((j << 1) + k, i , (j << 1) + k, i);
					}
				}
			}
			g = null;
			Runtime.getRuntime().gc();
	
		}
		catch (Exception e)
		{
			System.out.println("error sprite load " + e);
		}
		Runtime.getRuntime().gc();	

		offsetX = 0; offsetY = 0;
	}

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
		// Low byte first: bytes 0x34 then 0x12 give 0x1234.
		return (short) (s | ((short) (shortBuf[1] << 8)));
	}

	private int readUnsignedShort()
	{
		int s = (shortBuf[0] < 0) ? 128 + (shortBuf[0] & 0x7F): shortBuf[0];
		s |= ((shortBuf[1] < 0) ? ((shortBuf[1] & 0xFF )<< 8) : (shortBuf[1] << 8));
		return s;
	}
	
	public void draw(Graphics g)
	{
		// Move to the offset and clip to the image size
		g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
		g.setClip(0, 0, width, height);
	
		g.drawImage(image, 0, 0, 0);
		g.translate (-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		
	}
	void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}
	void reset()
	{
		
	}

}
