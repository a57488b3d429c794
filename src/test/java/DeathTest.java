import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hero dies when the wanderer's counter-blows take his last hp: game over (state 4, "主角已死亡"), right soft key to the main menu. */
public class DeathTest {
	@BeforeClass
	public static void newGame() throws Exception {
		Emulator.newGame();
	}

	@Test
	public void gameOverThenMenu() throws Exception {
		Object enemy = ((Object[]) Emulator.get("Game", "actors"))[4];
		short[] ea = (short[]) Emulator.field(enemy, "attributes");
		((short[]) Emulator.field(enemy, "values"))[0] = 10000; // it outlasts the hero
		short[] a = Emulator.hero("attributes");
		// 20 hp lets a few counter-blows end the hero.
		Emulator.hero("values")[0] = 20;
		for (long end = System.currentTimeMillis() + 20000; Emulator.getInt("Game", "gameState") == 3;) {
			assertTrue("the hero dies", System.currentTimeMillis() < end);
			// The hero is put back beside it every round, because blows can move either of them.
			a[8] = (short) (ea[8] - 24); // beside it, then face it and hit: it hits back
			a[9] = ea[9];
			Emulator.key(-4);
			Emulator.key(-5);
			Thread.sleep(300);
		}
		assertEquals(4, Emulator.getInt("Game", "gameState"));
		// The hero's hp ends at exactly 0, not below.
		assertEquals(0, Emulator.hero("values")[0]);
		// -22 is the right soft key; it takes the game-over box to the menu, state 1.
		Emulator.answer(-22); // once the game-over box is open
		Emulator.waitForState(1, 5000);
	}
}
