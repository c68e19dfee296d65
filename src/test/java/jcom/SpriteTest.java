/*
 * Draws a small test sprite into the static screenBuffer, 176 pixels wide, and reads pixels back.
 * blankScreen zeroes the buffer before each test, so any pixel that is not zero came from the draw
 * under test. drawn builds the sprite, sets its position and transform and renders one frame with
 * no walls.
 */
package jcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** /sprite: 4 x 2 pixels a frame, two frames, each frame's left half white and right half dark. */
public class SpriteTest {

	static final short WHITE = (short) 0xFFFF, DARK = (short) 0xF333;
	short[] screen = GameScreen.screenBuffer;

	@Before
	public void blankScreen() {
		Arrays.fill(screen, (short) 0);
	}

	short at(int x, int y) {
		// Row by row, the same layout that the game's screen uses.
		return screen[y * 176 + x];
	}

	Sprite drawn(int x, int y, int transform) {
		Sprite s = new Sprite("/sprite", 1);
		s.setPosition((short) x, (short) y);
		s.transform = transform;
		s.renderFrame(false);
		return s;
	}

	@Test
	public void loadsItsHeaderAndPackedPixels() {
		Sprite s = drawn(10, 10, 0);
		assertEquals(4, s.width);
		assertEquals(2, s.height);
		assertEquals(8, s.bufferWidth);
		assertEquals(2, s.frameCount);
		assertEquals(WHITE, at(10, 11));
		assertEquals(WHITE, at(11, 11));
		assertEquals(DARK, at(12, 11));
		assertEquals(DARK, at(13, 11));
		// Zero just past the frame's width and height shows that nothing is drawn beyond the 4 x 2
		// frame.
		assertEquals(0, at(14, 11));
		assertEquals(0, at(10, 12));
	}

	@Test
	public void clipsAtEveryEdgeOfTheView() {
		// At (-2, -1) only the right half of the lower row falls in view, at x 0 and 1; nothing
		// wraps to x 174 or onto row 1.
		drawn(-2, -1, 0);
		assertEquals(DARK, at(0, 0));
		assertEquals(DARK, at(1, 0));
		assertEquals(0, at(174, 0));
		assertEquals(0, at(0, 1));
		drawn(174, 143, 0);
		assertEquals(WHITE, at(174, 143));
		assertEquals(WHITE, at(175, 143));
		// Wholly outside on the right, so nothing may appear, not even wrapped onto the next row.
		drawn(176, 20, 0);
		assertEquals(0, at(0, 21));
		// Wholly below the view; the test only needs the draw to return without an index error.
		drawn(20, 144, 0);
	}

	@Test
	public void mirrorsHorizontally() {
		// 8192 is the mirror transform: the dark half moves to the left.
		drawn(10, 10, 8192);
		assertEquals(DARK, at(10, 10));
		assertEquals(WHITE, at(13, 10));
	}

	@Test
	public void aTurnedSpriteClipsByItsTurnedSize() {
		// turned by 90 degrees a frame stands 2 wide and 4 high, white above dark
		drawn(174, 10, 90);
		assertEquals(WHITE, at(175, 11));
		assertEquals(DARK, at(174, 13));
		drawn(10, 142, 90);
		assertEquals(WHITE, at(11, 143));
	}

	@Test
	public void brightnessBecomesAlphaSoDarkPixelsVanish() {
		Sprite s = new Sprite("/sprite", 1, 1);
		s.setPosition((short) 10, (short) 10);
		s.renderFrame(false);
		assertEquals(WHITE, at(10, 10));
		assertEquals(0, at(12, 10));
	}

	@Test
	public void wallsHideWhatStandsBehindThem() {
		GameScreen.stage = 1;
		GameScreen.tileMap = new TileMap();
		GameScreen.tileMap.loadMap("/Test");
		// the hidden block of stage 1 starts at x 128, y 120 and blocks every pixel
		Sprite s = new Sprite("/sprite", 1);
		// The sprite reaches x 129, past the block's edge at 128, so it collides, and drawing with
		// walls keeps only x 126 and 127.
		s.setPosition((short) 126, (short) 121);
		assertTrue(s.checkCollision(0));
		s.renderFrame(true);
		assertEquals(WHITE, at(126, 121));
		assertEquals(WHITE, at(127, 122));
		assertEquals(0, at(128, 121));
		assertEquals(0, at(129, 122));
		s.setPosition((short) 60, (short) 60);
		assertFalse(s.checkCollision(0));
	}
}
