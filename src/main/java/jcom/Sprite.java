package jcom;

import java.io.InputStream;

public class Sprite {

	private int counter;

	/** Array holding the graphics for this sprite */
	private short pixels[] = null;

	/** Copy of the sprite with the parts hidden by walls cleared */
	private short cachedPixels[] = null;
	private byte columnLimits[] = null;
	/** 0: frames stored one below the other, otherwise side by side */
	public int pixelMode = 1;
	/** Current frame to animate */
	public int frame;

	/** Frames of animation available */
	public int frameCount;
	/** X Position of this Sprite */
	public short xPos = 0, yPos = 0;
	/** Width of the sprite */
	public short width, height;
	/** Width of the complete source Pixelbuffer */
	public int bufferWidth;
	/** The visual offset of the Sprite uses the Sourcepixels */
	public int offset;
	/** Visibility of the sprite */
	public int visible = 1;
	public int transform = 0;
	private int remainder;

	private static byte[] twoByteBuf = new byte[2];
	private static byte[] oneByteBuf = new byte[1];
	public static boolean flag;

	/**
	 * Clamps alpha to 1..15 and changes only pixels whose 4444 alpha nibble is non-zero, so
	 * transparent pixels stay transparent.
	 */
	public void setAlphaLevel(byte alpha) {
		if (alpha < 1)
			alpha = 1;
		if (alpha > 15)
			alpha = 15;
		for (int i = 0; i < this.bufferWidth * this.height; i++) {
			if ((byte) (pixels[i] >> 12) != 0) {
				pixels[i] = (short) (pixels[i] & 0xFFF);
				pixels[i] = (short) (pixels[i] | (alpha << 12));
			}
		}
	}
	/**
	 * Loads the image; with alphaMode 1 the brightness of every
	 * non-transparent pixel is turned into its alpha value
	 */
	public Sprite(String filename, int visible, int alphaMode) {
		this(filename, visible);
		if (alphaMode == 1) {
			int alpha, gradient, red, green, blue;
			for (int i = 0; i < this.bufferWidth * this.height; i++) {
				if ((byte) (pixels[i] >> 12) != 0) {
					// The weights 31/58/11 add up to 100, so gradient stays within 0..15. White
					// (15,15,15) gives 15, then 17, clamped to 15. Grey 8 gives 8, then 10. Grey 5
					// gives 5, then 3.
					red = 31 * (byte) (pixels[i] >> 8 & 15);
					green = 58 * (byte) (pixels[i] >> 4 & 15);
					blue = 11 * (byte) (pixels[i] & 15);
					gradient = (byte) ((red + green + blue) / 100);
					if (gradient > 7)
						alpha = gradient + 2;
					else
						alpha = gradient - 2;
					if (alpha > 15)
						alpha = 15;
					if (alpha < 0)
						alpha = 0;
					pixels[i] = (short) (pixels[i] & 0xFFF);
					pixels[i] = (short) (pixels[i] | (alpha << 12));
				}
			}
		}
	}

	/**
	 * Konstruktor - Lädt Bilddaten aus dem Jar file, und besorgt sich die
	 * Farbtabelle
	 */
	public Sprite(String filename, int visible) {
		try {
			InputStream input = this.getClass().getResourceAsStream(filename);
			// Every field is read into a shared static buffer and then decoded from it. The order
			// is bpp, colour count, colour table (2 bytes each), width, height, buffer width (2
			// bytes), frame count, data length (2 bytes), packed pixels. The shared buffers make
			// loading non-reentrant.
			input.read(oneByteBuf);
			byte bpp = readByte();
			input.read(oneByteBuf);
			byte colors = readByte();
			short[] colorTab = new short[colors];
			for (int i = 0; i < colors; i++) {
				input.read(twoByteBuf);
				colorTab[i] = readShort();
			}
			input.read(oneByteBuf);
			this.width = (short)(toUnsigned(readByte()));
			input.read(oneByteBuf);
			this.height = (short)(toUnsigned(readByte()));
			input.read(twoByteBuf);
			this.bufferWidth = readUShort();

			input.read(oneByteBuf);
			this.frameCount = toUnsigned(readByte());
			input.read(twoByteBuf);
			int bufferLength = readUShort();
			byte[] imageData = new byte[bufferLength];
			for (int n = 0, r; n < bufferLength && (r = input.read(imageData, n, bufferLength - n)) > 0; n += r);

			// Bytes per packed row. For example, 64 pixels at 2 per byte over 16 rows gives 512 /
			// 16 = 32.
			int bufferWidthBytes = bufferLength / height;
			pixels = new short[bufferWidth * height];
			cachedPixels = new short[width * height];

			int packed, colorIndex;

			// One limit per 8-pixel tile column, with extra room because the sprite may start
			// mid-tile and so span one more column.
			columnLimits = new byte[(width / 8) + 2];
			remainder = height / 8;
			remainder *= 8;
			remainder = height - remainder;
			// bpp is the palette size: 2, 4 or 16 colors give 8, 4 or 2 pixels per byte
			for (int y = 0; y < height; y++) {

				if (bpp == 2) {

					for (int i = 0; i < bufferWidth >> 3; i++) {
						packed = toUnsigned(imageData[i + y * bufferWidthBytes]);

						for (int j = 0; j < 8; j++) {
							// The leftmost pixel sits in the most significant bits of each byte.
							colorIndex = packed >> 7 - j & 1;
							pixels[(8 * i) + j + y * bufferWidth] = colorTab[colorIndex];
						}

					}
				} else if (bpp == 4) {
					for (int i = 0; i < bufferWidth >> 2; i++) {
						packed = toUnsigned(imageData[i + y * bufferWidthBytes]);
						for (int j = 0; j < 4; j++) {
							colorIndex = packed >> 6 - (2 * j) & 3;
							pixels[(4 * i) + j + y * bufferWidth] = colorTab[colorIndex];
						}
					}
				} else if (bpp == 16) {
					for (int i = 0; i < bufferWidth >> 1; i++) {
						packed = toUnsigned(imageData[i + y * bufferWidthBytes]);
						for (int j = 0; j < 2; j++) {
							colorIndex = packed >> 4 - (4 * j) & 15;
							pixels[(2 * i) + j + y * bufferWidth] = colorTab[colorIndex];
						}

					}
				}
			}
			input.close();
			input = null;
		} catch (Exception e) {
			// The Sprite will be empty
		}
		// Runs even when loading failed, so a broken sprite still has frame 0 and the requested
		// visibility.
		this.offset = 0;
		this.pixelMode = 1;
		this.setFrame(0);
		this.visible = visible;
		System.gc();
	}

	/* Setzt das Frame */
	public void setFrame(int frame) {
		this.frame = frame;
		if (this.pixelMode == 0) {
			// Mode 0 stacks whole frames: width 16, height 16, frame 2 gives 512. Otherwise frames
			// sit side by side: 16 * 2 = 32.
			this.offset = this.width * this.height * this.frame;
		} else {
			this.offset = this.width * this.frame;
		}
	}

	/* Setzt Frame-Aenderung, da dies schneller geht als setFrame(frame) */
	public int advanceFrame(int add) {
		// The frame is not clamped, so stepping past frameCount or below 0 gives an offset outside
		// the frames.
		this.frame += add;
		if (this.pixelMode == 0) {
			this.offset = this.width * this.height * this.frame;
		} else {
			this.offset = this.width * this.frame;
		}
		return this.frame;
	}

	public int nextFrame() {
		return this.advanceFrame(1);
	}

	public int previousFrame() {
		return this.advanceFrame(-1);
	}

	/* Setzt Source Offset */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/* Get source offset */
	public int getOffset() {
		return this.offset;
	}

	/* Position */
	/** Setzt x Pos und y Pos dieser Sprite */
	public void setPosition(short x, short y) {
		this.xPos = x;
		this.yPos = y;
	}
	/** Zeichnet die Komplette Sprite im Puffer */

	public void draw() {
		if (this.visible != 0) {
			GameScreen.directGraphics.drawPixels(pixels, true, this.offset, this.bufferWidth, this.xPos, this.yPos,
					this.width, this.height, this.transform, 4444);
		}
	}

	public void drawMask() {
		if (this.visible != 0) {
			GameScreen.directGraphics.drawPixels(cachedPixels, true, 0, this.width, this.xPos, this.yPos, this.width,
					this.height, 0, 4444);
		}
	}

	private byte readByte() {
		return oneByteBuf[0];
	}
	private short readShort() {
		short b1;
		// Low byte first, with the first byte taken unsigned. This is also used for the colour
		// table entries.
		if (twoByteBuf[0] < 0) {
			b1 = (short) ((twoByteBuf[0] & 0x7f) + 128);
		} else {
			b1 = (short) twoByteBuf[0];
		}
		b1 = (short) (b1 | (short) twoByteBuf[1] << 8);
		return b1;
	}
	private int readUShort() {
		int b1;
		// Unsigned 16-bit value, low byte first: 0x40, 0x01 give 320.
		if (twoByteBuf[0] < 0) {
			b1 = (twoByteBuf[0] & 0x7f) + 128;
		} else {
			b1 = twoByteBuf[0];
		}
		if (twoByteBuf[1] < 0) {
			b1 = b1 | ((twoByteBuf[1] & 0xff) << 8);
		} else {
			b1 = b1 | (twoByteBuf[1] << 8);
		}
		return b1;
	}

	/**
	 * Equivalent to b & 0xFF: -1 gives 255.
	 */
	private int toUnsigned(byte b) {
		int val;
		if (b < 0) {
			val = (b & 0x7f) + 128;
		} else {
			val = (int) b;
		}
		return val;
	}
	/**
	 * Checks the sprite, moved by dy rows, against the obstacles of the tile
	 * map. On a collision the cached pixels are filled with the sprite, with
	 * the parts hidden by walls cleared.
	 */
	public boolean checkCollision(int dy) {
		int top;
		int colcounter = 0;
		top = this.yPos + dy; // the sprite will be moved by the given offset

		// check if there's collision at bottom border of the sprite
		boolean collided = false;

		short endRow = (short) (top + this.height - 1);
		// Pixel offset of the sprite's left edge inside its 8-pixel tile. The column loop starts
		// this far left so that every step lands on a tile boundary.
		short xInTile = (short) ((this.xPos + TileMap.offsetX) & 7);
		short yInTile = (short) ((this.yPos + GameScreen.tileMap.scrollY + this.height - 1) & 7);
		for (short counterL = (short) -xInTile; counterL < this.width; counterL += 8) {
			byte collType;
			if ((collType = GameScreen.tileMap.getTileAt((short) (counterL + this.xPos), endRow)) != 0) {
				collided = true;

				// Tile types above 4 only partly block, so the tile's pixel column at the middle
				// (+4) is scanned below the bottom row.
				if (collType > 4) {
					boolean wall = false;

					for (short counterM = 0; counterM < 8 - yInTile; counterM++) {
						if (GameScreen.tileMap.isBlocked((short) (counterL + this.xPos + 4), (short) (counterM + endRow))) {
							wall = true;
							// -1 marks a column whose hiding start is still to be found. 127 means
							// the column is never hidden, since no row reaches it.
							this.columnLimits[colcounter] = -1;
							break;
						}
					}
					if (!wall) {
						this.columnLimits[colcounter] = 127;
					}
				} else {

					this.columnLimits[colcounter] = -1;
				}
			} else {
				this.columnLimits[colcounter] = 127;
			}
			colcounter++;
		}
		if (collided) {
			colcounter = 0;

			// Steps upward one tile at a time to find the lowest row still inside the sprite whose
			// tile is not type 1. Hiding then starts at that row.
			short counter = (short) (height - yInTile - 2);
			for (short columnL = (short) -xInTile; columnL < this.width; columnL += 8) {
				if (this.columnLimits[colcounter] == -1) {
					// find the first upper border of a closed tile
					for (int columnM = counter; columnM >= 0; columnM -= 8) {
						if (GameScreen.tileMap.getTileAt((short) (columnL + this.xPos), (short) (columnM + this.yPos)) != 1) {
							this.columnLimits[colcounter] = (byte) columnM;
							break;
						}
					}
				}
				colcounter++;
			}
			// applying the limits..

			// only the rows that are on the screen
			int startRow = this.height - 1;
			// Only rows inside the 144-pixel-high screen are copied. Rows off-screen keep old
			// cache contents.
			int stopRow = -1;
			if (this.yPos < 0) {
				stopRow -= this.yPos;
			}
			if (this.yPos + this.height > 144) {
				startRow -= this.height + this.yPos - 144;
			}
			colcounter = 0;
			int destStart = startRow * this.width;
			int srcStart = this.offset + startRow * this.bufferWidth;
			// The cache is built already mirrored and the transform is cleared. From then on
			// draw() and renderFrame also use the unmirrored setting.
			if (this.transform == 8192) {
				// horizontally mirrored: the cache takes the mirror image
				this.transform = 0;
				for (int srcCol = this.width - 1; srcCol >= 0; srcCol--) {
					int dest = destStart;
					int src = srcStart;
					int destCol = this.width - srcCol - 1;
					int row = startRow;
					while (row > stopRow) {
						// Rows at or below the column's limit are compared against walls pixel by
						// pixel. Above it, the rest of the column is copied unchanged.
						if (row >= this.columnLimits[colcounter]) {
							if (GameScreen.tileMap.isBlocked((short) (this.xPos + destCol), (short) (this.yPos + row))) {
								this.cachedPixels[dest + destCol] = 0;
							} else {
								this.cachedPixels[dest + destCol] = this.pixels[src + srcCol];
							}
							dest -= this.width;
							src -= this.bufferWidth;
							row--;
							continue;
						}
						// above the limit nothing is hidden
						for (int rest = row; rest > stopRow; rest--) {
							this.cachedPixels[dest + destCol] = this.pixels[src + srcCol];
							dest -= this.width;
							src -= this.bufferWidth;
						}
						break;
					}
					// xInTile now counts pixels inside the current tile, moving to the next column
					// limit every 8 pixels.
					xInTile++;
					if (xInTile > 7) {
						xInTile = 0;
						colcounter++;
					}
				}
			} else {
				for (int col = 0; col < this.width; col++) {
					int dest = destStart;
					int src = srcStart;
					int row = startRow;
					while (row > stopRow) {
						if (row >= this.columnLimits[colcounter]) {
							if (GameScreen.tileMap.isBlocked((short) (this.xPos + col), (short) (this.yPos + row))) {
								this.cachedPixels[dest + col] = 0;
							} else {
								this.cachedPixels[dest + col] = this.pixels[src + col];
							}
							dest -= this.width;
							src -= this.bufferWidth;
							row--;
							continue;
						}
						// above the limit nothing is hidden
						for (int rest = row; rest > stopRow; rest--) {
							this.cachedPixels[dest + col] = this.pixels[src + col];
							dest -= this.width;
							src -= this.bufferWidth;
						}
						break;
					}
					xInTile++;
					if (xInTile > 7) {
						xInTile = 0;
						colcounter++;
					}
				}
			}
		}

		return collided;
	}

	/** Plots the visible part of the sprite, rotated or mirrored by transform, into the screen buffer */
	public void renderFrame(boolean useCache) {

		if (this.visible != 0) {
			// get the visible areas
			int left = 0, top = 0;
			int visibleWidth = this.width, visibleHeight = this.height;
			// Masks off the mirror bit. A 90 or 270 degree turn swaps the visible width and
			// height.
			if ((transform & 8191) == 90 || (transform & 8191) == 270) {
				visibleWidth = this.height;
				visibleHeight = this.width;
			}
			short xPaint = this.xPos;
			short yPaint = this.yPos;
			if (this.xPos < 0) {// to left

				visibleWidth += this.xPos;
				if (visibleWidth <= 0) {
					return;
				}
				left = -this.xPos;
				xPaint = 0;
			} else if (this.xPos >= 176) {
				return;
			} else if (this.xPos + visibleWidth >= 176) {
				visibleWidth -= (this.xPos + visibleWidth) - 176;
			}

			if (this.yPos < 0) {// to top

				visibleHeight += this.yPos;
				if (visibleHeight <= 0) {
					return;
				}
				top = -this.yPos;
				yPaint = 0;
			} else if (this.yPos >= 144) {// to bottom
				return;
			} else if (this.yPos + visibleHeight >= 144) {
				visibleHeight -= (this.yPos + visibleHeight) - 144;
			}

			// setup the two source arrays, one to insert the sprite gfx, the
			// other as whole buffer
			short[][] placeSpritePixels = new short[this.height][this.width];
			short[][] spritePixels;
			if (!useCache) {
				int copyPos = this.offset;
				for (int iy = 0; iy < this.height; iy++, copyPos += this.bufferWidth) {
					System.arraycopy(this.pixels, copyPos, placeSpritePixels[iy], 0, this.width);
				}
			} else {
				int copyPos = 0;
				for (int iy = 0; iy < this.height; iy++, copyPos += this.width) {
					System.arraycopy(this.cachedPixels, copyPos, placeSpritePixels[iy], 0, this.width);
				}
			}
			// determine the size of the tempbuffer
			short transformedBufferSize = (short) ((this.width > this.height) ? this.width : this.height);
			spritePixels = new short[transformedBufferSize][transformedBufferSize];

			// rotation/mirroring magic
			int x, y;
			switch (this.transform) {
				case 90:
				case 24846:
					// rotate by 90 degrees
					for (y = 0; y < this.height; y++) {
						for (x = 0; x < this.width; x++) {
							spritePixels[x][this.height - 1 - y] = placeSpritePixels[y][x];
						}
					}
					break;
				case 180:
				case 24576:
					// rotate by 180 degrees
					for (y = 0; y < this.height; y++) {
						for (x = 0; x < this.width; x++) {
							spritePixels[y][x] = placeSpritePixels[this.height - 1 - y][this.width - 1 - x];
						}
					}
					break;
				case 270:
				case 24666:
					// rotate by 270 degrees
					for (y = 0; y < this.height; y++) {
						for (x = 0; x < this.width; x++) {
							spritePixels[this.width - 1 - x][y] = placeSpritePixels[y][x];
						}
					}
					break;
				case 8192:
				case 16564:
					// mirror horizontally
					for (y = 0; y < this.height; y++) {
						for (x = 0; x < this.width; x++) {
							spritePixels[y][x] = placeSpritePixels[y][this.width - 1 - x];
						}
					}
					break;
				case 8282:
				case 16654:
					// mirror at the main diagonal
					for (y = 0; y < this.height; y++) {
						for (x = 0; x < this.width; x++) {
							spritePixels[x][y] = placeSpritePixels[y][x];
						}
					}
					break;
				case 8372:
				case 16384:
					// mirror vertically
					for (y = 0; y < this.height; y++) {
						System.arraycopy(placeSpritePixels[this.height - 1 - y], 0, spritePixels[y], 0, this.width);
					}
					break;
				case 8462:
				case 16474:
					// mirror at the other diagonal
					for (y = 0; y < this.height; y++) {
						for (x = 0; x < this.width; x++) {
							spritePixels[this.width - 1 - x][this.height - 1 - y] = placeSpritePixels[y][x];
						}
					}
					break;
				default:
					for (y = 0; y < this.height; y++) {
						System.arraycopy(placeSpritePixels[y], 0, spritePixels[y], 0, this.width);
					}
			}
			int dest = (yPaint * 176) + xPaint; // Y position
			int src = 0; // 0

			for (y = 0; y < visibleHeight; y++) {
				for (x = 0; x < visibleWidth; x++) {
					// only pixels with an alpha value of 8 or more are drawn
					if (spritePixels[y + top][x + left] < 0) {
						GameScreen.screenBuffer[dest] = spritePixels[y + top][x + left];
					}
					dest++;
				}
				// Skips the rest of the 176-pixel screen row to reach the next line.
				dest += (176 - visibleWidth);
			}

			spritePixels = null;
			placeSpritePixels = null;
		}
	}
}
