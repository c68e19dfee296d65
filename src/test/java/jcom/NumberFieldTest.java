package jcom;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** /digits: frame f is 2 x 1 pixels of colour 0xF00f, so the screen tells which frame was drawn. */
public class NumberFieldTest {

	int frameAt(int x) {
		return GameScreen.screenBuffer[5 * 176 + x] & 0xFFF;
	}

	@Test
	public void drawsDigitsRightAlignedWithTheSignInFront() {
		Arrays.fill(GameScreen.screenBuffer, (short) 0);
		NumberField field = new NumberField("/digits", 5, 0, 3, 100, 5, 1);
		field.setValue(305);
		field.draw();
		assertEquals(1 + 3, frameAt(94));
		assertEquals(1 + 0, frameAt(97));
		assertEquals(1 + 5, frameAt(100));
		assertEquals(0, GameScreen.screenBuffer[5 * 176 + 91]);

		field.setValue(-7);
		field.draw();
		assertEquals(12, frameAt(97));
		assertEquals(1 + 7, frameAt(100));
		assertEquals(100, field.xPos);
	}
}
