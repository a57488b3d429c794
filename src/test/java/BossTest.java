import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 1: the boss (Game.actors[7]) shoots a fireball (a MoverUnit actor) that takes hp off the hero in its sight out of claw reach, and ends at the hit. */
public class BossTest {
	@BeforeClass
	public static void toStage1() throws Exception {
		Emulator.newGame();
		// Standing at (160, 416) and pressing -2 leads to state 11. Back in state 3, stage 1 is
		// loaded.
		Emulator.hero("attributes")[8] = 160;
		Emulator.hero("attributes")[9] = 416;
		Emulator.press(-2);
		Emulator.waitForState(11, 5000);
		Emulator.release(-2);
		Emulator.waitForState(3, 30000);
	}

	static Object fireball() throws Exception {
		for (Object o : (Object[]) Emulator.get("Game", "actors")) {
			if (o != null && o.getClass().getName().equals("MoverUnit")) {
				return o;
			}
		}
		return null;
	}

	@Test
	public void fireballHitsHero() throws Exception {
		short[] a = Emulator.hero("attributes");
		a[8] = 238; // 80 px down-right of the boss at (168,238): in its sight, out of claw reach and away from the others
		a[9] = 278;
		short[] v = Emulator.hero("values");
		int hp = v[0];
		Object ball = null;
		// The fireball gets up to 15 seconds to appear.
		for (long end = System.currentTimeMillis() + 15000; ball == null; ball = fireball()) {
			assertTrue("a fireball flies", System.currentTimeMillis() < end);
			// hp must not fall before the fireball exists, so the later loss is its doing.
			assertTrue("no hit before the fireball", v[0] == hp);
			Thread.sleep(10);
		}
		for (long end = System.currentTimeMillis() + 3000; v[0] == hp;) {
			assertTrue("the fireball hits", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		// The test passes if the ball's attributes[3] is 8 or the ball is gone.
		assertTrue("it ends at the hit", ((short[]) Emulator.field(ball, "attributes"))[3] == 8 || fireball() == null);
	}
}
