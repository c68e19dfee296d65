/*
 * Loads the stage 1 map and checks tile lookups in view coordinates, with 8-pixel cells offset by
 * scrollY. A point outside the map or below the view reads 0. The tests show that only the block's
 * pixels are blocked, and that scrolling moves the block down the view, 1 pixel a step. A blast
 * anywhere in the block clears all of its cells.
 */
package jcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Stage 1 opens with a hidden 3 x 2 block at x 128..151, y 120..135, on open ground. */
public class TileMapTest {

	TileMap map;

	@Before
	public void loadStageOne() {
		GameScreen.stage = 1;
		map = new TileMap();
		map.loadMap("/Test");
	}

	@Test
	public void groundTypesAndBlockedPixels() {
		// A new map starts at scroll 616.
		assertEquals(616, map.scrollY);
		assertEquals(4, map.getTileAt((short) 128, (short) 120));
		assertEquals(4, map.getTileAt((short) 151, (short) 135));
		assertEquals(0, map.getTileAt((short) 127, (short) 120));
		assertEquals(0, map.getTileAt((short) 128, (short) 136));
		assertEquals(0, map.getTileAt((short) 130, (short) -1));
		assertEquals(0, map.getTileAt((short) 176, (short) 120));
		assertTrue(map.isBlocked((short) 128, (short) 120));
		assertTrue(map.isBlocked((short) 151, (short) 135));
		assertFalse(map.isBlocked((short) 127, (short) 120));
	}

	@Test
	public void scrollingMovesTheViewUpTheMap() {
		// 16 steps take the scroll from 616 to 600, so the block's top edge moves from y 120 down
		// to 136.
		for (int i = 0; i < 16; i++)
			map.advanceScroll();
		assertEquals(600, map.scrollY);
		assertEquals(4, map.getTileAt((short) 128, (short) 136));
		// y 144 is the first row past the 144-pixel view, so it reads 0.
		assertEquals(0, map.getTileAt((short) 128, (short) 144)); // the row below the view
		assertTrue(map.isBlocked((short) 128, (short) 136));
		assertFalse(map.isBlocked((short) 128, (short) 135));
	}

	@Test
	public void aBlastClearsTheWholeHiddenBlock() {
		// One point inside the block clears all six of its cells, not only the cell that was hit.
		map.revealArea((short) 130, (short) 125);
		for (int x = 128; x < 152; x += 8)
			for (int y = 120; y < 136; y += 8) {
				assertEquals(0, map.getTileAt((short) x, (short) y));
				assertFalse(map.isBlocked((short) x, (short) y));
			}
		// Must return without an error at the edge of the map.
		map.revealArea((short) 20, (short) 152); // the pixel row below the map's last
	}
}
