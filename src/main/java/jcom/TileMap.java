/*
 * Builds and scrolls a tile-map background held as one 16-bit pixel buffer. loadMap, or
 * loadMapFromPath for a fixed 22-column picture, reads a header, palettes, packed tile graphics
 * and the map, then prerenders rows of tiles into pixels. renderTile decodes one map cell, applies
 * its mirror or rotation and tags the pixels of flagged tiles by setting their top nibble.
 * advanceScroll moves the view up one pixel row per call while rendering the next map row a few
 * tiles at a time into a ring of tile rows, which drawWindow or drawLayers show as two stacked
 * regions A and B. getTileAt, revealArea and isBlocked map screen points back into the map or the
 * buffer.
 */
package jcom;

import java.io.InputStream;

public class TileMap {
    /**
     * Set once scrollY reaches 0; advanceScroll then returns at once.
     */
    boolean finished = false;
    /**
     * Static, so every TileMap shares one horizontal offset; it is added to source indexes when
     * drawing and to screen x in the hit tests.
     */
    public static short offsetX;      //current X position on screen 
    /**
     * Counts down by one per advanceScroll from mapHeight*blockRows-144; getTileAt and revealArea
     * add it to a screen y to get a map y.
     */
    public int scrollY;          //Y position of the scrolling window 
    /**
     * Grows by one per scroll step as region A slides down the screen, and returns to 0 when the
     * ring wraps.
     */
    int viewYA;          //Y position of screenA
    int viewYB;        //Y position of screenB
    public int pitch;        //mapWidth*blockCols
    public int rowCount;
    private int stride;        //mapWidth*blockCols, row length of the pixel buffer
    /**
     * Zero makes drawLayers copy nothing.
     */
    public int drawEnabled = 1;
    public int clearColor = 0;
    
    byte blockRows;
    byte blockCols;
    int subBlocks;          //number of sub-blocks
    int dstIndex;
    byte bitDepth;
    /**
     * Tiles numbered below this read per-row flag bytes from flagBits; loadMapFromPath sets -1, so
     * no tile qualifies.
     */
    short threshold;
    int mapRow;
    /**
     * Ring tile row that the next rendered tile goes to; it counts down and wraps from 0 to 19, a
     * ring of 20 tile rows.
     */
    int tileRowPhase;
    public int mapHeight;
    public int mapWidth;           //map width
    public byte mapCol;
    public int pendingCount;
    private short[][] paletteTable = null; //palettes
    private byte[] tileData = null;
    private byte[] flagBits = new byte[2040];
    private byte[] tileIndex = null;
    /**
     * Rendered rows in 12-bit colour; a set top bit (the 0xf000 tag) marks blocked pixels for
     * isBlocked.
     */
    public short[] pixels = new short[36608];
    /**
     * Two bytes per map cell: the low byte plus bit 0 of the high byte give the tile number (bits
     * 0-1 in renderTileSimple), bits 1-3 the transform, bits 4-6 the value getTileAt returns, and
     * bit 7 marks cells that revealArea clears.
     */
    private byte[] mapData = new byte[4224];
    private byte[] shortBuf = null;
    private byte[] byteBuf = null;

    public void loadMap(String path) {
        clearBuffers();
        finished = false;
        offsetX = 0;
        try {
            // Header fields are little-endian; each is read into byteBuf or shortBuf before the
            // matching reader decodes it, so each read must stay right before its decode.
            InputStream res = this.getClass().getResourceAsStream("/p");
            res.read(byteBuf);//0
            bitDepth = readByte();
            res.read(byteBuf);//1
            byte paletteCount = readByte();
            res.read(shortBuf);//2
            int tileCount = readUShort();
            res.read(byteBuf);//4
            blockCols = readByte(); 
            res.read(byteBuf);//5
            blockRows = readByte(); 
            res.read(shortBuf);//6
            mapWidth = readUShort();  
            res.read(shortBuf);//8
            mapHeight = readUShort(); 

            // bitDepth is also the number of colours per palette: 4 colours mean 2 bits per pixel
            // and 16 bytes per tile (shift 4), otherwise 4 bits per pixel and 32 bytes per tile
            // (shift 5).
            paletteTable = new short[paletteCount][bitDepth];
            for (int i = 0; i < paletteCount; i++) {
                for (int j = 0; j < bitDepth; j++) {
                    res.read(shortBuf);
                    paletteTable[i][j]=readShort();
                }
            }      
            System.gc();
            tileData = new byte[(tileCount)<<(bitDepth==4?4:5)];
            // InputStream.read may return fewer bytes than asked, so these loops repeat until the
            // array is full or the stream ends.
            for (int n = 0, r; n < tileData.length && (r = res.read(tileData, n, tileData.length - n)) > 0; n += r);
            this.tileIndex = new byte[tileCount];
            for (int n = 0, r; n < tileCount && (r = res.read(tileIndex, n, tileCount - n)) > 0; n += r);
            res.close(); 
            res=null;
            System.gc();
            // The map resource is chosen by stage number: stage 2 reads resource 12.
            res = this.getClass().getResourceAsStream("/"+(10+GameScreen.stage));
            for (int n = 0, r; n < mapData.length && (r = res.read(mapData, n, mapData.length - n)) > 0; n += r);
            res.close(); 
            res=null;
            System.gc();
            res = this.getClass().getResourceAsStream("/s");
            res.read(byteBuf);
            // The first byte of the flag resource is the tile-number threshold, read as unsigned.
            threshold = (short)toUnsigned(readByte());  
            for (int n = 0, r; n < flagBits.length && (r = res.read(flagBits, n, flagBits.length - n)) > 0; n += r);
            res.close(); 
            res=null;
            System.gc();
            
        } catch ( Exception e) {}  

        stride=mapWidth*blockCols; 
        // Bytes per pixel row of a tile: 2 at 2 bits per pixel, 4 at 4 bits.
        subBlocks=(bitDepth==4?2:4); 
        
        // Rendering starts at the bottom map row, and scrollY places the 144-row window over the
        // bottom of the map: 96 map rows of 8-pixel tiles give 768-144 = 624.
        mapRow=mapHeight -1;
        scrollY=mapHeight*blockRows -144;
        tileRowPhase=17;
        mapCol     = 0;
        viewYA=0;
        viewYB=0;     
        // Prerenders 19 map rows into ring rows 17 down to 0 and then 19, which leaves
        // tileRowPhase at 18 for advanceScroll to continue from.
        for (int i = 0; i < 19; i++) {
            for (int j = 0; j <mapWidth; j++) {
                renderTile();
            }
        }
        pitch=mapWidth*blockCols;    
        rowCount=blockRows;
        srcStartA=0;
        // Region A shows the ring from row 0 at screen row viewYA; region B starts empty at ring
        // tile row 20, just past the ring, and grows upward as advanceScroll moves srcStartB back.
        heightA=144;
        this.heightB = 0;
        srcStartB = stride * blockRows*20;
        System.gc();
    }  
    
    public void loadMapFromPath(String path) {
        finished = false;
        try {        
            clearBuffers();

            InputStream res = this.getClass().getResourceAsStream(path);
            
            res.read(byteBuf);//0
            bitDepth = readByte();
            res.read(byteBuf);//1
            int paletteCount = toUnsigned(readByte());
            res.read(shortBuf);//2
            int tileCount = readUShort();
            res.read(byteBuf);//4
            blockCols = readByte(); 
            res.read(byteBuf);//5
            blockRows = readByte(); 
            res.read(shortBuf);//6
            mapWidth = readUShort();  
            res.read(shortBuf);//8
            mapHeight = readUShort();
            paletteTable = new short[paletteCount][bitDepth];
            for (int i = 0; i < paletteCount; i++) {
                for (int j = 0; j < bitDepth; j++) {
                    res.read(shortBuf);
                    paletteTable[i][j]=readShort();
                }
            }      
            tileData = new byte[(tileCount)<<(bitDepth==4?4:5)];
            for (int n = 0, r; n < tileCount<<5 && (r = res.read(tileData, n, (tileCount<<5) - n)) > 0; n += r);
            tileIndex = new byte[tileCount];
            for (int n = 0, r; n < tileCount && (r = res.read(tileIndex, n, tileCount - n)) > 0; n += r);
            res.close();
            res = null;
            System.gc();
            // fill the map with consecutive tile numbers
            for (int i  = 0; i < 572; i++) { 
                mapData[i*2+1] = (byte)((i>>8)&3);
                mapData[i*2]	= (byte)(i&0xFF);
            }    
        
            threshold=-1;
            
        } catch ( Exception e) {} 
        // The buffer row is 22 tiles wide whatever mapWidth is.
        stride=22*blockCols; 
        subBlocks=(bitDepth==4?2:4); 
        
        mapRow=mapHeight -1;
        tileRowPhase=25;
        mapCol     = 0;
        viewYA=0;
        viewYB=0; 
        System.gc();
        // 26 rows land in ring rows 25 down to 0; with 8x8 tiles that fills the 176x208 area
        // drawAll shows.
        for (int i = 0; i < 26; i++) {
            for (int j = 0; j < 22; j++) {
                renderTileSimple();
            }
        }
        pitch=mapWidth*blockCols;    
        rowCount=blockRows;
        srcStartA=0;
        heightA=176;
        this.heightB = 0;
        srcStartB = stride * blockRows * 22;
        
        // Palettes and tile graphics are dropped here, so renderTile, renderTileSimple and
        // revealArea need another load before use.
        clearBuffers();
    }  
    
    /**
     * The one- and two-byte buffers feed readByte, readShort and readUShort, and they must exist
     * before either load method runs.
     */
    public TileMap() {
        byteBuf = new byte[1];
        shortBuf = new byte[2];
    }
    
    
    /**
     * Drops the palettes, tile graphics and tile-to-palette table; mapData, flagBits and pixels
     * stay allocated.
     */
    public void clearBuffers() {
        paletteTable = null;
        tileData = null;
        tileIndex = null;
        System.gc();
    }
    
    /**
     * Decodes the map cell at (mapRow, mapCol) into ring tile row tileRowPhase, then moves one
     * column right; at the end of a row it moves up one map row (stopping at row 0) and one ring
     * row (wrapping from 0 to 19).
     */
    public void renderTile() {
        int[][] tilePixels = new int[blockRows][blockCols];
        int[][] turnedPixels = new int[blockRows][blockCols];
        int[] rowBytes = new int[subBlocks];
        byte[][] blocked = new byte[blockRows][blockCols];
        byte[][] turnedBlocked = new byte[blockRows][blockCols];
        dstIndex=tileRowPhase*blockRows*stride+mapCol*blockCols;
        int mapByte1 = (mapRow*mapWidth+mapCol)*2;
		// The tile number (0..511) picks both the palette, through tileIndex, and the graphics at
		// tileNo*16 or tileNo*32 bytes.
		int paletteNo=tileIndex[toUnsigned(mapData[mapByte1])+((toUnsigned(mapData[mapByte1+1])&1)<<8)];
		int transform=(mapData[mapByte1+1]&0x0F)>>1;
		int tileNo=toUnsigned(mapData[mapByte1])+((toUnsigned(mapData[mapByte1+1])&1)<<8);
		// Only tiles below threshold carry flag bytes: one byte per pixel row starting at
		// tileNo*8, with bit 7 for the leftmost pixel.
		int hasFlags=((tileNo<threshold)?1:0);
		int flagIndex = tileNo*8;
		int indexT = (toUnsigned(mapData[mapByte1])+((toUnsigned(mapData[mapByte1+1])&1)<<8))<<(bitDepth==4?4:5);
        for(int row=0;row<blockRows;row++)
		{
            // At 2 bits per pixel each row is two bytes of four pixels, high bits first: byte 0xE4
            // gives 3,2,1,0.
            if(subBlocks==2)
			{
				rowBytes[0] = toUnsigned(tileData[indexT]);
				rowBytes[1] = toUnsigned(tileData[indexT+1]);
				indexT+=2;
                for (int col = 0; col < 4; col++) {
                    tilePixels[row][col]=(rowBytes[0]>>(6-(col<<1)))&0x03;
                    tilePixels[row][col+4]=(rowBytes[1]>>(6-(col<<1)))&0x03;
                }     
			}
			else
			{
				// At 4 bits per pixel each row is four bytes of two pixels, high nibble first;
				// flag bits are read only on this path.
				for(int col=0;col<subBlocks;col++)
				{
                    rowBytes[col] = toUnsigned(tileData[indexT+col]);
				}
				indexT+=4;
				if(hasFlags!=0)
				{
					byte flags = flagBits[flagIndex];
					for(int col=0;col<blockCols;col++)
					{
						blocked[row][col] = (byte)((flags&0x80)>>7); 
						flags<<=1;
					}
					flagIndex ++;
				}
				for(byte col=0;col<2;col++) 
				{
					tilePixels[row][col]=(rowBytes[0]>>(4-(col<<2)))&0x0F; 
					tilePixels[row][col+2]=(rowBytes[1]>>(4-(col<<2)))&0x0F;
					tilePixels[row][col+4]=(rowBytes[2]>>(4-(col<<2)))&0x0F;
					tilePixels[row][col+6]=(rowBytes[3]>>(4-(col<<2)))&0x0F;
				}

			}
		}
		// Transform 1 mirrors left-right, 2 flips top-bottom, 3 does both, 4 turns a quarter
		// clockwise, 5 swaps rows and columns, 6 swaps across the other diagonal and 7 turns a
		// quarter anticlockwise; these loops assume 8x8 tiles.
		switch(transform)
		{
			case 0:
				break;
			case 1:
				for(int row=0;row<8;row++)
					for(int col=0;col<8;col++)
					{
						turnedPixels[row][7-col]=tilePixels[row][col];
						turnedBlocked[row][7-col]=blocked[row][col];
					}
				break;
			case 2:
				for(int row=0;row<8;row++)
					for(int col=0;col<8;col++)
					{
						turnedPixels[7-row][col]=tilePixels[row][col];
						turnedBlocked[7-row][col]=blocked[row][col];
					}
				break;
			case 3:
				for(int row=0;row<8;row++)
					for(int col=0;col<8;col++)
					{
						turnedPixels[7-row][7-col]=tilePixels[row][col];
						turnedBlocked[7-row][7-col]=blocked[row][col];
					}
				break;
			case 4:
				for(int row=0;row<8;row++)
					for(int col=0;col<8;col++)
					{
						turnedPixels[col][7-row]=tilePixels[row][col];
						turnedBlocked[col][7-row]=blocked[row][col];
					}
				break;
			case 5:
				for(int row=0;row<8;row++)
					for(int col=0;col<8;col++)
					{
						turnedPixels[col][row]=tilePixels[row][col];
						turnedBlocked[col][row]=blocked[row][col];
					}
				break;
			case 6:
				for(int row=0;row<8;row++)
					for(int col=0;col<8;col++)
					{
						turnedPixels[7-col][7-row]=tilePixels[row][col];
						turnedBlocked[7-col][7-row]=blocked[row][col];
					}
				break;
			case 7:
				for(int row=0;row<8;row++)
					for(int col=0;col<8;col++)
					{
						turnedPixels[7-col][row]=tilePixels[row][col];
						turnedBlocked[7-col][row]=blocked[row][col];
					}
				break;
		}
		// Blocked pixels get the top nibble set, which makes the short negative for isBlocked and
		// leaves the low 12 colour bits as they were.
		if(hasFlags != 0)
		{
            for(int row=0;row<8;row++)
            {
                for(int col=0;col<8;col++)
                {
                    if(transform == 0)
                    {
                        pixels[dstIndex+col]=paletteTable[paletteNo][tilePixels[row][col]];
                        if(blocked[row][col] != 0) pixels[dstIndex+col] |= 0xf000;
                    }
                    else
                    {
                        pixels[dstIndex+col]=paletteTable[paletteNo][turnedPixels[row][col]];
                        if(turnedBlocked[row][col] != 0) pixels[dstIndex+col] |= 0xf000;
                    }
                }
                dstIndex += stride;
            }
        }
		else
			for(int row=0;row<8;row++)
            {
                for(int col=0;col<8;col++)
                {
                    if(transform == 0)
                    {
                        pixels[dstIndex+col]=paletteTable[paletteNo][tilePixels[row][col]];
                    }
                    else
                    {
                        pixels[dstIndex+col]=paletteTable[paletteNo][turnedPixels[row][col]];
                    }
                }
    			dstIndex += stride;
            }
        mapCol++;
        if( mapCol==mapWidth)
        {
            mapCol=0;
            mapRow--;
            if(mapRow<0) {
                mapRow=0;
            }
            tileRowPhase--;
            if(tileRowPhase<0) {
                tileRowPhase=19;
            }
        }   
    } 
    
    /**
     * Places tiles in the ring and steps columns as renderTile does, but always decodes 4 bits per
     * pixel, reads tile numbers 0..1023 from the low byte plus two high bits, and applies no
     * transform or flags.
     */
    public void renderTileSimple() {
        int[][] tilePixels = new int[blockRows][blockCols];
        int[] rowBytes = new int[subBlocks];
        dstIndex=tileRowPhase*blockRows*stride+mapCol*blockCols;
        int mapByte1 = (mapRow*mapWidth+mapCol)*2;
        
        int paletteNo=toUnsigned(tileIndex[toUnsigned(mapData[mapByte1])+((toUnsigned(mapData[mapByte1+1])&3)<<8)]);
	int indexT = (toUnsigned(mapData[mapByte1])+((toUnsigned(mapData[mapByte1+1])&3)<<8))<<(bitDepth==4?4:5);
        
        for(int row=0;row<blockRows;row++) {
                for(int col=0;col<4;col++) {
                    rowBytes[col] = toUnsigned(tileData[indexT+col]);
                }
                indexT+=4;
                for(int col=0;col<2;col++) {
                    tilePixels[row][col]=(rowBytes[0]>>(4-(col<<2)))&0x0F; 
                    tilePixels[row][col+2]=(rowBytes[1]>>(4-(col<<2)))&0x0F;
                    tilePixels[row][col+4]=(rowBytes[2]>>(4-(col<<2)))&0x0F;
                    tilePixels[row][col+6]=(rowBytes[3]>>(4-(col<<2)))&0x0F;
                }
	}

        for(int row=0;row<8;row++)
        {
            for(int col=0;col<8;col++)
            {
                    pixels[dstIndex+col]=paletteTable[paletteNo][tilePixels[row][col]];
            }
            dstIndex += stride;
        }
        mapCol++;
        if( mapCol==mapWidth)
        {
            mapCol=0;
            mapRow--;
            if(mapRow<0) {
                mapRow=0;
            }
            tileRowPhase--;
            if(tileRowPhase<0) {
                tileRowPhase=19;
            }
        }   
        
    } 
    
    /**
     * Same as t & 0xFF: -1 gives 127 + 128 = 255.
     */
    private int toUnsigned(byte t) {
        int value = t;
        if(value < 0) {
            value = (value & 127) + 128;
        }
        return value;
    }
    
    private byte readByte() {
        return byteBuf[0];
    } 

    /**
     * Decodes a little-endian signed 16-bit value from shortBuf: bytes 0xFF,0xFF give -1.
     */
    private short readShort() {
        short lowByte = (shortBuf[0]<0?(short)((shortBuf[0] & 127) + 128):shortBuf[0]);
        int highByte = shortBuf[1] << 8;
        return (short)(lowByte|highByte);
    } 

    /**
     * Decodes a little-endian unsigned value 0..65535: bytes 0x10,0x02 give 0x0210 = 528.
     */
    private int readUShort() {
        int lowByte = (shortBuf[0]<0?(shortBuf[0]&127)+128:shortBuf[0]);
        int highByte = (shortBuf[1]<0?(shortBuf[1]&255)<<8:shortBuf[1]<<8);
        return lowByte | highByte;
    }
    
    /**
     * Source start and height of the two strips that drawWindow and drawLayers show: A from the
     * top of the ring, B from srcStartB toward the end of the ring.
     */
    private int srcStartA;
    private int heightA;
    private int srcStartB;
    private int heightB;
    
    public void onShow() {
    }
    
    public void onHide() {
    }
    
    public void advanceScroll()
    {
        if(finished) {
            return;
        }
        GameScreen.scrollStepY++;
        // Renders one tile at the start of a row, then three per call: with a map 22 tiles wide, 1
        // + 7*3 = 22, so a whole row is done every 8 calls, one 8-pixel tile row per 8 one-pixel
        // steps.
        if(mapCol != 0 ) {
            renderTile();
            renderTile();
            renderTile();
        } else {
            renderTile();
        }
        scrollY--;
        if(scrollY == 0) {
            finished = true;
        }
        // viewYA and heightB rise together from 0, so B fills screen rows 0..heightB-1 and A
        // starts right below it, one buffer row earlier each step.
        viewYA++;
        heightA--;
        heightB++;
        srcStartB-=stride;
        // After 20 tile rows of steps srcStartB reaches the start of the ring, so the split resets
        // to A covering the whole window.
        if(srcStartB == 0) {
            viewYA=0;
            heightA=144;
            heightB=0;
            srcStartB=stride*blockRows*20;  
        }

    }

    /**
     * Shifts each of 176 columns down by a random 0..6 rows and fills the gap with jitterVal. For
     * example, step 0 gives (128>>3)<<8 = 0x1000.
     */
    public void jitter(int step) {
        // A later step lowers the fill: step 64 gives (64>>3)<<8 = 0x800.
        short jitterVal = (short)(((128 - step) >> 3) << 8);
        int shift = 3;
        int baseShift = 3;
        for (int x = 0; x < 176; x++) {
            shift = shift + Level.randomInt(4) - 1;
            if (shift < 0) { 
                shift = 0;
            }
            if (shift > 6) {
                shift = 6;
            }
            // Copies bottom up so each source row is read before it is overwritten; a pixel below
            // jitterVal keeps its low byte under jitterVal's high bits, so 0x0345 with 0x800
            // becomes 0x0845, and negative, flagged pixels count as below and lose their tag.
            for(int y = 207; y >= shift; y--) {
                pixels[x+y*stride] = pixels[x+(y - shift)*stride];
                if(pixels[x+y*stride] < jitterVal) {
                    pixels[x+y*stride] = (short)(jitterVal | (pixels[x+y*stride] & 255));
                }
            }
            for(int y = shift - 1; y > -1; y--) {
                pixels[x+y*stride] = jitterVal;
            }
        }
    }

    /**
     * On every eighth step raises each of the three low nibbles of every pixel by one, up to 15,
     * so colours move toward white and reach it after at most 15 such steps; the top nibble is
     * kept, and 0x0A3F becomes 0x0B4F.
     */
    public void fadeStep(int step) {
        if((step % 8) == 0) {
            for(int y = 0; y < 208; y++) {
                int rowStart = y*stride;
                for(int x = 0; x < 176; x++) {
                    short channel = (short)(pixels[x+rowStart] & 15);
                    if(channel < 15) {
                           // Masks 0xFFF0, 0xFF0F and 0xF0FF keep every bit except the nibble
                           // being raised.
                           pixels[x+rowStart] = (short)((short)(channel+1) | (pixels[x+rowStart] & 65520));
                    }
                    channel = (short)(pixels[x+rowStart] >> 4 & 15);
                    if(channel < 15) {
                           pixels[x+rowStart] = (short)((short)((short)(channel+1) << 4) | (pixels[x+rowStart] & 65295));
                    }
                    channel = (short)(pixels[x+rowStart] >> 8 & 15);
                    if(channel < 15) {
                           pixels[x+rowStart] = (short)((short)((short)(channel+1) << 8) | (pixels[x+rowStart] & 61695));
                    }
                }
            }
        }
    }  
    
    
    /**
     * Shows the whole 176x208 buffer at the screen origin in 444 format, with a scan length of
     * 176, the stride that loadMapFromPath sets.
     */
    public void drawAll ()
    {
        GameScreen.directGraphics.drawPixels(pixels, false,0, 176, 0, 0, 176, 208, 0, 444);
    }
    
    /**
     * Draws two 128-wide strips shifted by offsetX: A from ring row 0 at screen row viewYA, and B
     * from srcStartB at screen row viewYB; a strip with no rows is skipped.
     */
    public void drawWindow ()
    {
        if (heightA > 0) {
            GameScreen.directGraphics.drawPixels(pixels, false,srcStartA+offsetX, stride, 0, viewYA, 128,heightA, clearColor, 444);
        }
        if ( heightB > 0) {
            GameScreen.directGraphics.drawPixels(pixels, false,srcStartB+offsetX, stride, 0, viewYB, 128, heightB, clearColor, 444);
        }
    }

    /**
     * Copies region A into the 176-wide screenBuffer, clipped to 176 columns and 144 rows.
     */
    private void drawLayerA() {
        if (drawEnabled!=0) {
            int srcIdx = this.srcStartA;
            int width = 176;
            int height = this.heightA;
            short posX = offsetX;
            int posY = this.viewYA;
            // A negative offsetX drops columns on the left: -10 leaves 166 columns, taken 10
            // pixels into the source and placed at screen x 0; a positive offsetX moves the copy
            // right and trims the overhang.
            if (offsetX < 0) {
                width += offsetX;
                if (width < 0) return;
                srcIdx -= offsetX;
                posX = 0;
            } else {
                if (offsetX > 176) return;
                if (offsetX + width >= 176) {
                        width -= (( offsetX + width) - 176);
                }
            }
            // viewYA 100 with height 60 would end at row 160, so the height is cut to 44 rows to
            // stop at row 144.
            if (posY < 0) {
                height += posY;
                if (height < 0) return;
                srcIdx -= posY * pitch;
                posY = 0;
            } else {
                if (posY > 144) return;
                if (posY + height >= 144) {
                        height -= ((posY + height) - 144);
                }
            }
            int dstIdx = posY * 176 + posX;
            for (int row = 0; row < height; row++) {
                System.arraycopy(pixels, srcIdx, GameScreen.screenBuffer, dstIdx, width);
                dstIdx += 176;
                srcIdx += stride;
            }
        }
    }

    /**
     * Clips and copies like drawLayerA, but for region B, starting at srcStartB and screen row
     * viewYB.
     */
    private void drawLayerB() {
        if (drawEnabled!=0) {
            int srcIdx = this.srcStartB;
            int width = 176;
            int height = this.heightB;
            short posX = offsetX;
            int posY = this.viewYB;
            if (offsetX < 0) {
                width += offsetX;
                if (width < 0) return;
                srcIdx -= offsetX;
                posX = 0;
            } else {
                if (offsetX > 176) return;
                if (offsetX + width >= 176) {
                    width -= (( offsetX + width) - 176);
                }
            }
            if (posY < 0) {
                height += posY;
                if (height < 0) return;
                srcIdx -= posY * pitch;
                posY = 0;
            } else {
                if (posY > 144) return;
                if (posY + height >= 144) {
                        height -= ((posY + height) - 144);
                }
            }
            int dstIdx = posY * 176 + posX;
            for (int row = 0; row < height; row++) {
                System.arraycopy(pixels, srcIdx, GameScreen.screenBuffer, dstIdx, width);
                dstIdx += 176;
                srcIdx += stride;
            }
        }
    }
    
    public void drawLayers() {
        drawLayerA();
        drawLayerB();
    }

    /**
     * Returns bits 4-6 of the high byte of the cell under a screen point, found by adding offsetX
     * and scrollY and dividing by 8; points outside 176x144 give 0. With offsetX 0 and scrollY
     * 600, point (20,10) reads map row 76, column 2.
     */
    public byte getTileAt(short posX, short posY) {
        int realX = posX + offsetX;
        if (realX > 175 || realX < 0 || posY < 0 || posY > 143) {
            return 0;
        }
        int mapIndex = ((posY + scrollY)>>3)*mapWidth + (realX>>3);
        return (byte)((mapData[(mapIndex<<1)+1]>>4)&0x07);
    }
    
    /**
     * Flood-fills from a screen point: a cell with bit 7 of its high byte set is cleared to 0, its
     * four neighbours 8 pixels away are tried, and its pixels in the ring are redrawn from tile
     * 258. Clearing before recursing stops a cell from being visited twice.
     */
    public void revealArea(short posX, short posY) {
        int realX = posX + offsetX;
        int realY = posY + scrollY;
        // 767 is the last pixel row of the 96 map rows that the 4224 bytes of mapData hold at 22
        // cells per row.
        if (realX > 175 || realX < 0 || realY < 0 || realY > 767) {
            return;
        }
        int mapIndex = (realY>>3)*mapWidth + (realX>>3);
        int mapByte1 = (mapIndex<<1);
		if(mapData[mapByte1 + 1] < 0)
		{
			mapData[mapByte1] = 0;
            mapData[mapByte1 + 1]=0;
			revealArea((short)(posX+8), posY);
			revealArea((short)(posX-8), posY);
			revealArea(posX, (short)(posY+8));
			revealArea(posX, (short)(posY-8));
            // Snaps to the tile's top-left corner on screen: realX 37 is 5 pixels into its tile,
            // so startX is posX - 5.
            short realTileX = (short)(((short)(realX))&7);
            short realTileY = (short)(((short)(scrollY+posY))&7);
            short startX = (short)(posX - realTileX);
            short startY = (short)(posY - realTileY);
            int rowBytes[] = new int[4];
            byte ti = tileIndex[258];
            // 8256 is 258 << 5, the 32 bytes of 4-bit graphics for tile 258, drawn with that
            // tile's palette.
            int indexT = 8256;         
            short[] last = new short[8];
            // Rows above viewYA are shown by region B, so the write goes to srcStartB offset by
            // the screen row; other rows go to region A, offset by their distance below viewYA.
            if (startY < viewYA) {
                for (int row = 0; row < 8; row++) {

                    for (int col = 0; col < 4; col++) {
                        rowBytes[col] = toUnsigned(tileData[indexT + col]);
                    }
                    indexT += 4;
                    for (int col = 0; col < 2; col++) {
                        last[col] = paletteTable[ti][(rowBytes[0] >> (4 - (col << 2))) & 15];
                        last[col + 2] = paletteTable[ti][(rowBytes[1] >> (4 - (col << 2))) & 15];
                        last[col + 4] = paletteTable[ti][(rowBytes[2] >> (4 - (col << 2))) & 15];
                        last[col + 6] = paletteTable[ti][(rowBytes[3] >> (4 - (col << 2))) & 15];
                    }
                    for (int col = 0; col < 8; col++) {
                        pixels[srcStartB+(startY + row) * stride + startX + offsetX + col] = last[col];
                    }
                }
            } else {
                for (int row = 0; row < 8; row++) {

                    for (int col = 0; col < 4; col++) {
                        rowBytes[col] = toUnsigned(tileData[indexT + col]);
                    }
                    indexT += 4;
                    for (int col = 0; col < 2; col++) {
                        last[col] = paletteTable[ti][(rowBytes[0] >> (4 - (col << 2))) & 15];
                        last[col + 2] = paletteTable[ti][(rowBytes[1] >> (4 - (col << 2))) & 15];
                        last[col + 4] = paletteTable[ti][(rowBytes[2] >> (4 - (col << 2))) & 15];
                        last[col + 6] = paletteTable[ti][(rowBytes[3] >> (4 - (col << 2))) & 15];
                    }
                    for (int col = 0; col < 8; col++) {
                        pixels[srcStartA+(startY + row - viewYA) * stride + startX+col + offsetX] = last[col];
                    }
                }
            }
            last = null;
		}

    }
    
    /**
     * Finds the buffer pixel behind a screen point the same way revealArea does and reports true
     * when it is negative, that is when it carries the top-bit tag that renderTile sets; indexes
     * past 36607, the last pixel, give false.
     */
    public boolean isBlocked(short posX, short posY) {
        if (posY >= viewYA) {
            if (srcStartA+((posY-viewYA)*stride) + posX + offsetX > 36607) 
                return false;
            if (pixels[srcStartA+((posY-viewYA)*stride) + posX + offsetX] < 0)
                return true;
        } else {
            if (srcStartB+((posY)*stride) + posX + offsetX > 36607) 
                return false;        
            if (pixels[srcStartB+((posY)*stride) + posX + offsetX] < 0)
                return true;
        }
        return false;
    }
    
    
    
}
