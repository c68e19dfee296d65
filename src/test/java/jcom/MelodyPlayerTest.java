package jcom;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class MelodyPlayerTest {

	@Test
	public void aSoundIsOnlyCutByOneOfHigherPriority() throws Exception {
		Field priority = MelodyPlayer.class.getDeclaredField("currentPriority");
		priority.setAccessible(true);
		MelodyPlayer player = new MelodyPlayer();
		GameScreen.soundEnabled[0] = true;

		player.playSound(6, 255); // a soldier hit, priority 2
		assertEquals(2, priority.get(player));
		player.playSound(0, 255); // the explosion, 3, cuts it
		assertEquals(3, priority.get(player));
		player.playSound(5, 255); // a shot, also 3, does not
		assertEquals(3, priority.get(player));

		long end = System.currentTimeMillis() + 5000; // the explosion's data lasts 1.25 s
		while ((Integer) priority.get(player) != 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		player.playSound(6, 255); // once it ends, any sound plays
		assertEquals(2, priority.get(player));

		player.stopPlaying();
		GameScreen.soundEnabled[0] = false;
		player.playSound(2, 255);
		assertEquals(0, priority.get(player));
	}
}
