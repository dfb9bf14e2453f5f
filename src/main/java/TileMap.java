import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds one bitmap as 16-bit pixels. Tile-map loads rebuild the current frame from 8x8 tiles, the
 * paletted constructors unpack a whole row of frames at once, and the image constructor draws from
 * an Image instead.
 */
public class TileMap
{
    private int spare;
    
    private short paletteTable[][];

    private byte[] indexData;

	private short[] pixels;
	private byte[] pixelData;
	private short[] palette;

	private byte[] mapData;

	public byte[] paletteIndices;

	public int bitsPerPixel = 1;

	public int frame;

	public int frameCount;

	public int frameWidth;

	public int height;

	public int rowPixels; // pixels per row in the source data

	public int drawOffset;

	public int visible = 1;

	public int drawX;

	public int drawY;

	Image image;

	public boolean useImage;

	public int manipulation;

	public boolean loaded;

	public int mapRows;

	public int mapCols;

	int packing;

	byte tileHeight;

	byte tileWidth;

	int blockRow;
	
	int mapColumn, mapRow, tileX;

	int stride;
	
    /**
     * Shared by every instance, so two loads must not run at the same time. readByte, readShort
     * and readUnsignedShort only decode what the last read left here.
     */
    private static byte[] wordBuffer = new byte[2];
    private static byte[] byteBuffer = new byte[1];
    public static boolean initialized=false;
    

	/**
	 * Draws one 8x8 tile into pixels. mapRow, mapColumn, blockRow and tileX must be set first, as
	 * setFrame does. The flip loops and the eight-wide unpack fix the tile at 8x8 whatever
	 * tileWidth and tileHeight hold.
	 */
	public void drawTile()
	{
		int[][] tileBuffer = new int[tileHeight][tileWidth];
        int[][] flippedTile = new int[tileHeight][tileWidth];
        int quad[] = new int[packing];
        
		// Index of the tile's top-left pixel in the frame. Example: stride 64, blockRow 2 and
		// tileX 3 give 2*8*64+3*8 = 1048.
		int ip = (blockRow*tileHeight)*stride+(tileX*tileWidth);
		

		// Each map cell is two bytes. The low byte and bit 0 of the high byte form a tile number
		// from 0 to 511; the rest of the high byte is the flip mode. Example: bytes 0x05, 0x03
		// give tile 261 with flip mode 1.
		int mp2 = (mapRow*mapCols+mapColumn)*2;
		int flipFlags = toUnsigned(mapData[mp2+1])>>1;
		int tileNum = toUnsigned(mapData[mp2])+(mapData[mp2+1]&1)*256;
		byte pal = paletteIndices[tileNum];
		// Each tile takes 16 bytes of pixelData with packing 2 and 32 bytes with packing 4.
		int ind = tileNum<<(packing == 2 ? 4 : 5);	

		for (int y=0; y<tileHeight; y++)
		{
			// With packing 2, each row is two bytes of four 2-bit indices, leftmost pixel in the
			// high bits. Otherwise each row is four bytes of two 4-bit indices.
			if (packing == 2)
			{
				quad[0] = toUnsigned(pixelData[ind]);
				quad[1] = toUnsigned(pixelData[ind+1]);
				ind = ind+2;
				for(int i=0; i<4; i++)
				{
					tileBuffer[y][i] = quad[0]>>(6-i*2)&0x03;
					tileBuffer[y][i+4] = quad[1]>>(6-i*2)&0x03;
				}
			}
			else
			{
				for(int i=0; i<4; i++) 
				{
					quad[i] = toUnsigned(pixelData[ind+i]);
				}
				ind = ind+4;
				for(int i=0; i<2; i++) 
				{
					tileBuffer[y][i] = quad[0]>>(4-i*4)&0x0F;
					tileBuffer[y][i+2] = quad[1]>>(4-i*4)&0x0F;
					tileBuffer[y][i+4] = quad[2]>>(4-i*4)&0x0F;
					tileBuffer[y][i+6] = quad[3]>>(4-i*4)&0x0F;
				}
			}
		};

		//
		//The buffer now contains an unpacked 8x8 bitmap
		//
		switch (flipFlags)
		{

			// Mode 1 mirrors left to right, 2 flips top to bottom and 3 does both. Modes 4 to 7
			// also swap rows with columns. A mode above 7 leaves flippedTile all zero, so the tile
			// draws in palette colour 0.
			case 1:
				for (int y=0; y < 8; y++)
				{
					for(int x=0; x < 8; x++)
					{
						flippedTile[y][7-x] = tileBuffer[y][x];
					};
				}
				break;

			case 2:
				for (int y=0; y < 8; y++)
				{
					for(int x=0; x < 8; x++)
					{
						flippedTile[7-y][x] = tileBuffer[y][x];
					};
				}
				break;

			case 3:
				for (int y=0; y < 8; y++)
				{
					for(int x=0; x < 8; x++)
					{
						flippedTile[7-y][7-x] = tileBuffer[y][x];
					};
				}
				break;

			case 4:
				for (int y=0; y < 8; y++)
				{
					for(int x=0; x < 8; x++)
					{
						flippedTile[x][7-y] = tileBuffer[y][x];
					};
				}
				break;

			case 5:
				for (int y=0; y < 8; y++)
				{
					for(int x=0; x < 8; x++)
					{
						flippedTile[x][y] = tileBuffer[y][x];
					};
				}
				break;

			case 6:
				for (int y=0; y < 8; y++)
				{
					for(int x=0; x < 8; x++)
					{
						flippedTile[7-x][7-y] = tileBuffer[y][x];
					};
				}
				break;

			case 7:
				for (int y=0; y < 8; y++)
				{
					for(int x=0; x < 8; x++)
					{
						flippedTile[7-x][y] = tileBuffer[y][x];
					};
				}
				break;
				default: 
					break;
		};
		//
		//Now write the plain or flipped bitmap into the pixel buffer
		//
		for (int y=0; y < 8; y++)
		{
			for(int x=0; x < 8; x++)
			{
				// Mode 0 reads the unflipped buffer. pal picks the tile's own row in paletteTable.
				if (flipFlags == 0)
				{
					pixels[ip+x] = paletteTable[pal][tileBuffer[y][x]];
				}
				else
				{
					pixels[ip+x] = paletteTable[pal][flippedTile[y][x]];
				};
			};
			// Steps down one row of the whole frame, not of the tile.
			ip = ip+stride;
		};
	}
    


	/**
	 * Loads a tile map and cuts its width into numFrames equal frames.
	 */
	public TileMap(String resourceName, byte numFrames)
	{	
		loadTiles(resourceName,numFrames);
	}

	public TileMap(String resourceName, byte numFrames, int position)
	{	
		loadTilesAt(resourceName,numFrames,position);
	}


	/**
	 * File layout, multi-byte values little-endian: colour count byte, palette count byte, tile
	 * count u16, tile width byte, tile height byte, map columns u16, map rows u16. Then come the
	 * palettes as 2-byte colours, the tile pixels, one palette number per tile, and two bytes per
	 * map cell. A read error closes the file and ends the load, with loaded still false.
	 */
	public void loadTiles(String resourceName, byte numFrames)
	{
        //
        // Read the first pass of the tile file to prepare the data, then
        // later on in the next try/catch set create the frames.
        //
		DataInputStream input = null;
		try {

            // Open
            input = new DataInputStream(getClass().getResourceAsStream(resourceName));

            // Get the number of colours in a palette
            input.read(byteBuffer);
            // This holds the colour count, not a bit depth. It is replaced by 1 once packing has
            // been derived from it.
            bitsPerPixel = readByte();

            // Get the number of palettes
            input.read(byteBuffer);
            // Read as a signed byte, so more than 127 palettes gives a negative size and ends the
            // load.
            byte numPalettes = readByte();

            //
            // Get the number of tiles
            //
            input.readFully(wordBuffer);
            int tilesLength = readUnsignedShort();

            //
            // Read the tile settings
            //
            input.read(byteBuffer);
            tileWidth = readByte();

            input.read(byteBuffer);
            tileHeight = readByte();

            input.readFully(wordBuffer);
            mapCols = readUnsignedShort();

            input.readFully(wordBuffer);
            mapRows = readUnsignedShort();
            
            //
            // Prepare data arrays with appropriate sizes.
            //
            paletteTable = new short [numPalettes][bitsPerPixel];
            
            for (int loop = 0; loop < numPalettes; loop++) {
                for (int loop2 = 0; loop2 < bitsPerPixel; loop2++) {
                    input.readFully(wordBuffer);
                   
                    paletteTable[loop][loop2] = readShort();
                }
            }

            // 16 bytes per tile with 4 colours, 32 bytes with 16 colours
            pixelData = new byte [tilesLength << (bitsPerPixel == 4 ? 4 : 5)];
          
            input.readFully(pixelData);

            paletteIndices = new byte [tilesLength];
          
            input.readFully(paletteIndices);
            
            // Load up the tile map data bytes.
            mapData = new byte [mapCols*mapRows*2];
          
            input.readFully(mapData);            
            input.close();
        } catch (Exception e) {
            try { input.close(); } catch (Exception e2) { }
            return;
        }

        //
        // Finish preparing - Calculate internal values
        //
        try {
            // Calculate additional stuff
            packing = bitsPerPixel == 4 ? 2 : 4; // Number of bytes per tile row
            // Rows of tiles are taken as 8 pixels high.
            height = mapRows << 3; // Height of all blocks in pixels
            frameCount = numFrames;
            // Frame width in pixels; the map is cut into equal vertical strips. Example: 40
            // columns of 8-pixel tiles over 5 frames gives 64. Zero frames throws here and leaves
            // loaded false.
            frameWidth = (mapCols * tileWidth) / frameCount;
			// Holds one frame only. setFrame redraws it on each frame change, so drawOffset stays
			// 0.
			pixels = new short [frameWidth*height];
            stride = frameWidth;

            rowPixels = frameWidth;

            // Finish off
            drawOffset = 0;
            // From here bitsPerPixel only picks how drawOffset steps, so packing must be set
            // before this line.
            bitsPerPixel = 1;
            // Must be true before seekFrame so that it takes the redraw path.
            loaded = true;
            seekFrame(0);
            visible = 1;
        } catch (Exception e) {
            
        }

        // Tidy up
        System.gc();
    }

	
	/**
	 * Same as loadTiles, but the file starts with a table of 8-byte entries of two little-endian
	 * ints.
	 */
	public void loadTilesAt(String resourceName, byte numFrames, int theme)
	{
        //
        // Read the first pass of the tile file to prepare the data, then
        // later on in the next try/catch set create the frames.
        //
		DataInputStream input = null;
		try {

            // Open
            input = new DataInputStream(getClass().getResourceAsStream(resourceName));
			int off=0; int finish=0;
			// After reading theme entries, the first int of the last one is the absolute offset of
			// the wanted map. The skip starts at off because the table bytes already count.
			// Example: theme 2 reads 16 bytes, and a first int of 300 skips 284 more. Theme 0
			// skips nothing.
			for(int i=0;i<theme;i++)
			{
				finish=readLittleEndianInt(input);
				readLittleEndianInt(input); // skip the entry length
				off+=8;
			}
			// If finish is not past off, nothing is skipped.
			for(int i=off;i<finish;i++)
			{
				input.read();
			}

            // Get the number of colours in a palette
            input.read(byteBuffer);
            bitsPerPixel = readByte();

            // Get the number of palettes
            input.read(byteBuffer);
            byte numPalettes = readByte();

            //
            // Get the number of tiles
            //
            input.readFully(wordBuffer);
            int tilesLength = readUnsignedShort();

            //
            // Read the tile settings
            //
            input.read(byteBuffer);
            tileWidth = readByte();

            input.read(byteBuffer);
            tileHeight = readByte();

            input.readFully(wordBuffer);
            mapCols = readUnsignedShort();

            input.readFully(wordBuffer);
            mapRows = readUnsignedShort();
            
            //
            // Prepare data arrays with appropriate sizes.
            //
            paletteTable = new short [numPalettes][bitsPerPixel];
            
            for (int loop = 0; loop < numPalettes; loop++) {
                for (int loop2 = 0; loop2 < bitsPerPixel; loop2++) {
                    input.readFully(wordBuffer);
                   
                    paletteTable[loop][loop2] = readShort();
                }
            }

            // 16 bytes per tile with 4 colours, 32 bytes with 16 colours
            pixelData = new byte [tilesLength << (bitsPerPixel == 4 ? 4 : 5)];
          
            input.readFully(pixelData);

            paletteIndices = new byte [tilesLength];
          
            input.readFully(paletteIndices);
            
            // Load up the tile map data bytes.
            mapData = new byte [mapCols*mapRows*2];
          
            input.readFully(mapData);            
            input.close();
        } catch (Exception e) {
            try { input.close(); } catch (Exception e2) { }
            return;
        }

        //
        // Finish preparing - Calculate internal values
        //
        try {
            // Calculate additional stuff
            packing = bitsPerPixel == 4 ? 2 : 4; // Number of bytes per tile row
            height = mapRows << 3; // Height of all blocks in pixels
            frameCount = numFrames;
            frameWidth = (mapCols * tileWidth) / frameCount;
			pixels = new short [frameWidth*height];
            stride = frameWidth;

            rowPixels = frameWidth;

            // Finish off
            drawOffset = 0;
            bitsPerPixel = 1;
            loaded = true;
            seekFrame(0);
            visible = 1;
        } catch (Exception e) {
            
        }

        // Tidy up
        System.gc();
    }
    
	
	
    /**
     * Constructor for a paletted bitmap file.
     *
     * This constructor loads the external file specified in <tt>fileName</tt>
     * and unpacks its pixels.
     * @param fileName the name of the file to load.
     */
    public TileMap(String fileName) {
        // Open the data file for reading
        DataInputStream is = null;
        try {
           

            // Load the file.
            
            System.gc(); // Get a good block of memory before we begin
           
            // Layout: colour count byte, palette size byte, 2-byte colours, frame width byte,
            // height byte, row length u16, frame count byte, data length u16, then the packed
            // indices.
            is = new DataInputStream(getClass().getResourceAsStream(fileName));
            
            // Get these once all set
            int bpp;
           
            is.read(byteBuffer);
            // A colour count: 2 means 1 bit, 4 means 2 bits and 16 means 4 bits per pixel. Any
            // other value leaves pixels all zero.
            bpp = readByte();

            // Number of palette entries
           
            is.read(byteBuffer);
            byte pc = readByte();
            // Signed byte, so at most 127 entries. The palette needs as many entries as the colour
            // count, or unpacking stops at the first index past its end.
            palette = new short [pc];
          
            for (byte i = 0; i < pc; i++) {
               
                is.readFully(wordBuffer);
                palette[i] = readShort();
            }

            // Now we have the palette calculate the array size
           
            is.read(byteBuffer);
            frameWidth = toUnsigned(readByte()); // Width of frame in pixels
           
            is.read(byteBuffer);
            height = toUnsigned(readByte()); // Height of frame in pixels
           
            is.readFully(wordBuffer);
            rowPixels = readUnsignedShort(); // Number of pixels per row in the source data
           
            is.read(byteBuffer);
            frameCount = toUnsigned(readByte()); // Number of frames in the animation

            is.readFully(wordBuffer);

            // Load it in
            int pdl = readUnsignedShort(); // Length of pixel data in bytes
            try {
                indexData = new byte [pdl];
            } catch (Exception e) {
               
            }
           
            is.readFully(indexData);
            is.close();

            // Calculate the number of bytes in a row of data.
            int bpr = pdl/height;
            // Now create the image
            pixels = new short[rowPixels*height];
           
            
            // bpr = pdl/height lets source rows carry padding past rowPixels. Example: 20 pixels
            // at 4 colours use 5 bytes, and pdl 96 over 16 rows gives bpr 6. Pixels left over when
            // rowPixels does not fill whole bytes stay 0. A height of 0 throws before pixels is
            // made.
            for (int y = 0; y < height; y++) 
            {
                if (bpp == 2) 
                {
                	
                    // 1 bit per pixel
                    for (int b = 0; b < (rowPixels >> 3); b++) 
                    {
                        int zz = toUnsigned(indexData[(y*bpr)+b]);

                        for (int p = 0; p < 8; p++) 
                        {
                            // The leftmost pixel comes from the highest bits.
                            pixels[((y*rowPixels)+(b <<3)+p)] = palette[((zz >> (7-p)) & 1)];
                        }
                    }
                   
                } 
                else if (bpp == 4) 
                {
                	
                    // 2 bits per pixel
                    for (int b = 0; b < (rowPixels >> 2); b++) 
                    {
                        int zz = toUnsigned(indexData[(y*bpr)+b]);
                        for (int p = 0; p < 4; p++) 
                        {
                            pixels[((y*rowPixels)+(b <<2)+p)] = palette[((zz >> (6-2*p)) & 3)];
                        }
                    }
                    
                } 
                else if (bpp == 16) 
                {
                	
                    // 4 bits per pixel
                    for (int b = 0; b < (rowPixels >> 1); b++) 
                    {
                        int zz = toUnsigned(indexData[(y*bpr)+b]);
                        for (int p = 0; p < 2; p++) 
                        {
                            pixels[((y*rowPixels)+(b <<1)+p)] = palette[(zz >> (4-4*p)) & 0xf];
                        }
                    }
                	
                    
                }
            }

           
            // The packed copy is dropped once it is unpacked.
            indexData = null;
           
           
            paletteTable = null;
        } catch (Exception e) { 
            try { is.close(); } catch (Exception e2) { }
        }

        // Set up some default values
        drawOffset = 0;

        bitsPerPixel = 1;
        // loaded is false, so this sets drawOffset to 0. Later frames step it along the row by
        // frameWidth. These defaults also run after a failed load.
        seekFrame(0);
        visible = 1;

        System.gc();
    }

    /**
     * Reads four bytes, lowest first. Example: 2C 01 00 00 gives 300. It returns 0 on an
     * exception, the end of the file among them.
     */
    int readLittleEndianInt(DataInputStream theStream)
    {
    int theInt =0;
     try{
    	byte[] buffer= new byte[4];
    	int[] result=new int[4];
    	
    	theStream.readFully(buffer);
    	for (int mInt=0;mInt<4;mInt++)
    	 {
    	    if (buffer[mInt] < 0)
    	    	result[mInt]=(buffer[mInt]&0x7F)+0x80;
    	    else
    	    	result[mInt]=buffer[mInt];
    	  }
    	
    	int mByteInt = (result[3]);
    	mByteInt = (mByteInt << 8)|(result[2]);
    	mByteInt = (mByteInt << 8)|(result[1]);
    	mByteInt = (mByteInt << 8)|(result[0]);
    	
    	theInt = mByteInt;
    	
    } catch (Exception e){}

    return theInt;
   }
    
    
    /**
     * Constructor for files with more than one bitmap in them.
     *
     * This constructor loads the file named in <tt>fileName</tt>
     * and reads the bitmap stored at entry <tt>position</tt>.
     * When <tt>position</tt> is zero this constructor works in the same
     * way as the <tt>TileMap(String fileName)</tt> constructor.
     * @param fileName the name of the file to load.
     * @param position the zero-based number of the entry required.
     */
    public TileMap(String fileName, int position) {
        // Open the data file for reading
        DataInputStream is = null;
        try {
           

            // Load the file.
            
            System.gc(); // Get a good block of memory before we begin
           
            is = new DataInputStream(getClass().getResourceAsStream(fileName));
            
            // Get these once all set
            int bpp;
			int off=0; int finish=0;
            // Same entry table as loadTilesAt: the first int of entry position-1 is the absolute
            // offset of the bitmap.
            for(int i=0;i<position;i++)
			{
				finish=readLittleEndianInt(is);
				readLittleEndianInt(is); // skip the entry length
				off+=8;
			}
			for(int i=off;i<finish;i++)
			{
				is.read();
			}		
			
            is.read(byteBuffer);
            bpp = readByte();

            // Number of palette entries
           
            is.read(byteBuffer);
            byte pc = readByte();
            palette = new short [pc];
          
            for (byte i = 0; i < pc; i++) {
               
                is.readFully(wordBuffer);
                palette[i] = readShort();
            }

            // Now we have the palette calculate the array size
           
            is.read(byteBuffer);
            frameWidth = toUnsigned(readByte()); // Width of frame in pixels
           
            is.read(byteBuffer);
            height = toUnsigned(readByte()); // Height of frame in pixels
           
            is.readFully(wordBuffer);
            rowPixels = readUnsignedShort(); // Number of pixels per row in the source data
           
            is.read(byteBuffer);
            frameCount = toUnsigned(readByte()); // Number of frames in the animation

            is.readFully(wordBuffer);

            // Load it in
            int pdl = readUnsignedShort(); // Length of pixel data in bytes
            try {
                indexData = new byte [pdl];
            } catch (Exception e) {
               
            }
           
            is.readFully(indexData);
            is.close();

            // Calculate the number of bytes in a row of data.
            int bpr = pdl/height;

            // Now create the image
            pixels = new short[rowPixels*height];
           
            
            for (int y = 0; y < height; y++) 
            {
                if (bpp == 2) 
                {
                	
                    // 1 bit per pixel
                    for (int b = 0; b < (rowPixels >> 3); b++) 
                    {
                        int zz = toUnsigned(indexData[(y*bpr)+b]);

                        for (int p = 0; p < 8; p++) 
                        {
                            pixels[((y*rowPixels)+(b <<3)+p)] = palette[((zz >> (7-p)) & 1)];
                        }
                    }
                   
                } 
                else if (bpp == 4) 
                {
                	
                    // 2 bits per pixel
                    for (int b = 0; b < (rowPixels >> 2); b++) 
                    {
                        int zz = toUnsigned(indexData[(y*bpr)+b]);
                        for (int p = 0; p < 4; p++) 
                        {
                            pixels[((y*rowPixels)+(b <<2)+p)] = palette[((zz >> (6-2*p)) & 3)];
                        }
                    }
                    
                } 
                else if (bpp == 16) 
                {
                	
                    // 4 bits per pixel
                    for (int b = 0; b < (rowPixels >> 1); b++) 
                    {
                        int zz = toUnsigned(indexData[(y*bpr)+b]);
                        for (int p = 0; p < 2; p++) 
                        {
                            pixels[((y*rowPixels)+(b <<1)+p)] = palette[(zz >> (4-4*p)) & 0xf];
                        }
                    }
                	
                    
                }
            }

           
            indexData = null;
           
           
            paletteTable = null;
        } catch (Exception e) { 
            try { is.close(); } catch (Exception e2) { }
        }

        // Set up some default values
        drawOffset = 0;

        bitsPerPixel = 1;
        seekFrame(0);
        visible = 1;

        System.gc();
    }



    /**
     * Set the current frame of a tile map and redraw its pixels from the map.
     * @param frameNumber the number of the frame. Frames beyond the last reset to frame 0.
     */
    public void setFrame(int frameNumber){
        int theColumn;
        frame = frameNumber;
        drawOffset = 0;
        // Only frames past the end reset. A negative number gives a negative map column and throws
        // from drawTile.
        if (frameNumber >= frameCount)
        {
            frame = 0;

        }

		// First map column of the frame. Example: frameWidth 64, tileWidth 8 and frame 2 give column
		// 16.
		theColumn = (frameWidth * frame) / tileWidth;
		
		tileX=0;
		
		mapColumn = theColumn;
		
		blockRow = 0;
		
		mapRow=0;

		// Walks the frame's block of cells from the top-left. The fields changed here are
		// drawTile's inputs.
		for(int y=0; y< height/tileHeight; y++)
		{
			for(int x=0; x < frameWidth/tileWidth; x++)
			{
					drawTile(); 
					mapColumn++;
					tileX++;
			};
			blockRow++;
			mapRow++;
			mapColumn = theColumn;
			tileX=0;
		};
    }



    /**
     * Set the current frame of the animation. Tile maps redraw the frame,
     * other sprites move the draw offset. A frame number beyond the last
     * resets to frame 0.
     * @param frameNumber the number of the frame to show.
     */
    public void seekFrame(int frameNumber) {
        // Only the tile-map loads set loaded. Other sprites just move drawOffset through the pixel
        // data.
        if (loaded)
        {
        	setFrame(frameNumber);
        }
        else
        {
		    if (frameNumber >= frameCount) {
		        // Reset to the first frame
		        frame = 0;
		        drawOffset = 0;
        	} else {
        		frame = frameNumber;
		        
        	    // 0 steps by a whole frame of pixels; any other value steps across the row. Every
        	    // constructor here leaves it at 1.
        	    if (bitsPerPixel == 0)
        		{
        	        drawOffset = (frameWidth * height) * frame;
        		} else {
        	        drawOffset = frameWidth * frame;
        		}
        	}
        }
    }

    /**
     * Increase the frame count by the specified number.
     * @param frameOffset the number of frames to increase by. A negative
     *  number will decrease the count (but from the current frame, not
     *  from frame zero). Does not check the bounds of the current frame.
     * @return the incremented frame number.
     */
    public int advanceFrame(int frameOffset) {
        // Increase the frame count by the specified number
        frame = frame+frameOffset;

        // No wrap or bound check. A tile map holds one frame, so it is redrawn instead, and there
        // a frame past the end redraws frame 0.
        if (loaded)
        {
        	setFrame(frame);
        }
        else if (bitsPerPixel == 0)
        {
        	drawOffset = (frameWidth * height) * frame;
        } 
        else
        {
	        drawOffset = frameWidth * frame;
        }
        return frame;
    }

    /**
     * Increase the frame count by one.
     * @return true if the frame counter is now within bounds and false
     *  otherwise. If the frame count has fallen off the end of the frame
     *  sequence then the frame count is set to zero.
     */
    public boolean nextFrame() {
        // Increase the frame number
        frame++;

        // Check to see if we've run off the end of the animation
        if (frame >= frameCount) {
            // Back to frame 0
            frame = 0;
            drawOffset = 0;
            if (loaded) {
                setFrame(0);
            }
            return false;
        }
        if (loaded) {
            setFrame(frame);
        } else if (bitsPerPixel == 0){
            drawOffset = (frameWidth * height) * frame;
        } else {
            drawOffset = frameWidth * frame;
        }
        return true;
    }

    /**
     * Decrease the frame count by one.
     * @return the new frame number.
     */
    public int previousFrame() {
        // Decrease the frame number
        return advanceFrame(-1);
    }

    /**
     * Set the starting offset used to draw the frame.
     *
     * Drawing a new frame occurs at the currently set offset.
     */
    public void setDrawOffset(int offset) {
        // Reset to a different offset
        drawOffset = offset;
    }

    /**
     * Retrieve the currently set offset from which a frame is drawn.
     * @return the currently set draw offset.
     */
    public int getDrawOffset() {
        // Return the offset
        return drawOffset;
    }

    /**
     * Set the screen position at which the sprite is drawn.
     */
    public void setDrawPosition(int x1, int y1) {
        drawX = x1;
        drawY = y1;
    }



    /**
     * Loads an image strip from the resource root, with frames side by side and w pixels wide.
     * Example: an 80-pixel-wide image with w 16 gives 5 frames.
     */
    public TileMap (String resourceName,int w,int frameNum,boolean fromImage)
    {
    	try {
			image = Image.createImage("/"+resourceName);
	    } catch (Exception e) {
	    }
		useImage = true;
	    
	    frameWidth = w;
	    height = image.getHeight();
	    // frameNum is stored as the visibility flag, so 0 hides the sprite.
	    visible = frameNum;
		frameCount = image.getWidth()/w;
		seekFrame(0);
    }

    /**
     * Render the sprite at the current draw offset.
     *
     * Using the various <b>set</b> methods to position the graphic on
     * the display.
     */
    public void draw() {

    	if (visible != 0 ) {
			if (!useImage)
			{
				// Sends 16-bit pixels in format 4444 with transparency on. rowPixels is the scan
				// length. Example: frameWidth 16 at frame 3 starts at offset 48.
				GameScreen.directGraphics.drawPixels(pixels,
					true,
					drawOffset,
					rowPixels,
					drawX,
					drawY,
					frameWidth,
					height, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
			else
			{
				// The translation puts the image origin frame*frameWidth left of drawX. The clip,
				// in translated coordinates, then shows just that frame's strip. Example: drawX
				// 50, frame 2 and width 16 draw the image at 18 and show 50 to 65.
				GameScreen.screenGraphics.translate(drawX-GameScreen.screenGraphics.getTranslateX()-frame*frameWidth, drawY-GameScreen.screenGraphics.getTranslateY());
				GameScreen.screenGraphics.setClip(frame*frameWidth, 0, frameWidth, height);
				GameScreen.screenGraphics.drawImage(image,0,0, 0);
				// Afterwards the clip is the whole screen and the translation is 0,0, whatever
				// they were before. translate is relative, so the current values are subtracted.
				GameScreen.screenGraphics.translate(-GameScreen.screenGraphics.getTranslateX(), -GameScreen.screenGraphics.getTranslateY());
				GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			}
		}
    }



    /**
     * Set the visibility of the sprite.
     *
     * If visibility is enabled, calling the <tt>draw()</tt> method
     * will cause the sprite to be rendered on the display.
     * @param isVisible if true the sprite will be drawn when
     * <tt>draw()</tt> is called and if false when <tt>draw()</tt>
     * is called nothing will be drawn.
     */
    public void setVisible(boolean isVisible) {
        visible = isVisible ? 1 : 0;
    }



    /**
     * Set the manipulation (flip/rotation) passed to drawPixels.
     *
     * @param flags the manipulation value.
     */
    public void setManipulation(int flags) {
        manipulation = flags;
    }



    /**
     * Determine the current visibility state of the sprite.
     * @return <tt>true</tt> if the sprite will be drawn.
     */
    public boolean isVisible() {
        return visible != 0;
    }

    /**
     * Update a sprite. Does nothing.
     */
    public void update() {
    }

	/**
	 * Returns the byte left by the last read into byteBuffer.
	 */
	private byte readByte(){ return byteBuffer[0]; }

	private short readShort() {
		short s1;
		// Little-endian, with the low byte taken as 0 to 255. Example: 34 12 gives 0x1234. A high
		// byte of 0x80 or more gives a negative short.
		if(wordBuffer[0] < 0) s1 = (short)(128 + (wordBuffer[0] & 0x7f)); else
			s1 = wordBuffer[0];
		s1 |= (short)(wordBuffer[1] << 8);
		return s1;
	}

	/**
	 * Same order, but both bytes are unsigned, so the result is 0 to 65535.
	 */
	private int readUnsignedShort() {
		int i = wordBuffer[0] >= 0 ?
						wordBuffer[0] :
						(128 + (wordBuffer[0] & 0x7f));
		i |= wordBuffer[1] >= 0 ?
						wordBuffer[1] << 8 :
						(wordBuffer[1] & 0xff) << 8;
		return i;
	}

    /**
     * Maps -128 to -1 onto 128 to 255.
     */
    private int toUnsigned(byte b) {
       int result=0;
       if (b < 0)
       		result=0x80+(b&0x7F);
      else
      		result=b;
          return result;
    }


}
