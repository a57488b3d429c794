import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 0: fire hits the wanderer (damage number, hp), and its death pays its exp, levelling the hero up past values[11]. */
public class FightTest {
	@BeforeClass
	public static void newGame() throws Exception {
		Emulator.newGame();
	}

	/** The number on screen (AnimPlayer.showText: 5 shorts per digit, actions 17-26, or 27-36 critical), or -1. */
	static int shownNumber() throws Exception {
		// Returns the first anim made wholly of digit actions. A slot holding any other action
		// makes n -1 and is skipped.
		for (short[] e : (short[][]) Emulator.field(Emulator.get("Game", "effects"), "anims")) {
			int n = 0;
			for (int i = 0; e != null && i < e.length && n >= 0; i += 5) {
				// Digit = (action - 17) % 10. For example, actions 19 then 17 read 20, and
				// critical action 31 reads 4.
				n = e[i + 1] >= 17 && e[i + 1] < 37 ? n * 10 + (e[i + 1] - 17) % 10 : -1;
			}
			if (e != null && n >= 0) {
				return n;
			}
		}
		return -1;
	}

	@Test
	public void hitKillAndLevelUp() throws Exception {
		// actors[4] is stage 0's wanderer, record id 4 in MakeData.stage0.
		Object enemy = ((Object[]) Emulator.get("Game", "actors"))[4];
		short[] ea = (short[]) Emulator.field(enemy, "attributes");
		short[] ev = (short[]) Emulator.field(enemy, "values");
		short[] v = Emulator.hero("values");
		int exp = ev[11], level = v[12], maxHp = v[1];
		// One exp short of the threshold values[11], so the wanderer's exp must level the hero up.
		v[15] = (short) (v[11] - 1);
		// Loops until the wanderer's attributes[3] reads 8, taken here as dead.
		for (long end = System.currentTimeMillis() + 20000; ea[3] != 8;) {
			assertTrue("the wanderer dies", System.currentTimeMillis() < end);
			Emulator.hero("attributes")[8] = (short) (ea[8] - 24); // beside it, then face it
			Emulator.hero("attributes")[9] = ea[9];
			// Right, so the hero faces the wanderer 24 px to its right.
			Emulator.key(-4);
			int hp = ev[0];
			Emulator.key(-5);
			// Checked only on a hit from full hp, so the number shown is the first hit's.
			if (hp == ev[1] && ev[0] < hp) {
				assertTrue("the first hit shows its number", shownNumber() > 0);
			}
			Thread.sleep(200);
		}
		for (long end = System.currentTimeMillis() + 5000; v[12] == level;) {
			assertTrue("level up", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Thread.sleep(Emulator.FRAME); // addExp sets the exp left over after levelUp
		assertEquals(level + 1, v[12]);
		// (values[11] - 1) + exp, less the values[11] spent on the level, leaves exp - 1.
		assertEquals("exp left over", exp - 1, v[15]);
		assertTrue("max hp grows", v[1] > maxHp);
		assertEquals(v[1], v[0]);
	}
}
