/*
 * JUnit tests that drive the game through Emulator to check skill 0. The one-time setup starts a
 * new game, places the hero, and presses fire until the talk ends. It then asserts that slot row
 * 0, column 0 holds 0. The helpers read skill 0's data array, wait until its entry [5] (cooldown)
 * is no longer positive, set mp in hero values[2], and scan the effect anims for an action. Each
 * test sets its own mp, because earlier casts change it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Key '7' casts skill 0 once the village head's script has bound it: mp cost, cast effect, cooldown, and no cast without mp. */
public class SkillTest {
	@BeforeClass
	public static void learnFromNpc() throws Exception {
		Emulator.newGame();
		Emulator.hero("attributes")[8] = 130;
		Emulator.press(-4);
		Thread.sleep(1000);
		Emulator.release(-4);
		// There are at most 20 fire presses, 300 ms apart, which is about 6 s. The loop stops as
		// soon as gameState is back to 3.
		for (int i = 0; i < 20; i++) {
			Emulator.key(-5);
			Thread.sleep(300);
			if (Emulator.getInt("Game", "gameState") == 3) {
				break;
			}
		}
		assertEquals(0, ((int[][]) Emulator.field(Emulator.get("Game", "hero"), "slotTable"))[0][0]);
	}

	static short[] skill0() throws Exception {
		Object[] skills = (Object[]) Emulator.field(Emulator.get("Game", "hero"), "animations");
		return (short[]) Emulator.field(skills[0], "data");
	}

	static void readyWithMp(int mp) throws Exception {
		// This gives up after 5 s and sets the mp anyway.
		for (long end = System.currentTimeMillis() + 5000; skill0()[5] > 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		Emulator.hero("values")[2] = (short) mp;
	}

	static boolean effectPlaying(int action) throws Exception {
		for (short[] e : (short[][]) Emulator.field(Emulator.get("Game", "effects"), "anims")) {
			if (e != null && e[1] == action) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void castThenCooldown() throws Exception {
		readyWithMp(40);
		Emulator.press(55);
		Thread.sleep(3 * Emulator.FRAME);
		// Starting from 40 mp, skill 0 costs 10, which leaves 30.
		assertEquals(30, Emulator.hero("values")[2]);
		assertTrue("cast effect", effectPlaying(54));
		Emulator.release(55);
		assertTrue("cooldown", skill0()[5] > 0);
		// This waits up to 3 s for hero state [3] to drop back to 0.
		for (long end = System.currentTimeMillis() + 3000; Emulator.hero("attributes")[3] != 0;) {
			assertTrue("skill still running", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		assertTrue("still cooling down", skill0()[5] > 0);
		// A press during cooldown spends no mp and does not enter state 10.
		Emulator.key(55);
		assertEquals(30, Emulator.hero("values")[2]);
		assertNotEquals(10, Emulator.hero("attributes")[3]);
	}

	@Test
	public void notEnoughMp() throws Exception {
		// Here 5 mp is below skill 0's cost of 10.
		readyWithMp(5);
		Emulator.key(55);
		assertEquals(5, Emulator.hero("values")[2]);
		assertNotEquals(10, Emulator.hero("attributes")[3]);
		String[] shown = (String[]) Emulator.field(Emulator.get("Game", "hero"), "messages");
		assertTrue(Arrays.toString(shown), Arrays.asList(shown).contains("功力不足"));
	}
}
