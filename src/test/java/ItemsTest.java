/*
 * Runs on a new stage 0 game through reflection: each test places the hero by writing x and y,
 * walks him until a potion row's count turns 1, then uses it with key code 42 or 35 and reads hp,
 * mp and the count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The inventory on stage 0: potions are picked up (HUD count, message) and used with '*' and '#'. */
public class ItemsTest {
	@BeforeClass
	public static void newGame() throws Exception {
		Emulator.newGame();
	}

	/** The HUD's count of potion row i: the hero's stack of item id 1 << 28 | i << 20 (Level.getItemCount). */
	static int count(int i) throws Exception {
		// The items table is keyed by the decimal id string; row 0 gives 1 << 28 = "268435456".
		Object item = ((Hashtable<?, ?>) Emulator.field(Emulator.get("Game", "hero"), "items")).get(String.valueOf(1 << 28 | i << 20));
		return item == null ? 0 : ((Number) Emulator.field(item, "count")).intValue();
	}

	static void place(int x, int y) throws Exception {
		Emulator.hero("attributes")[8] = (short) x;
		Emulator.hero("attributes")[9] = (short) y;
	}

	static void walkUntil(int key, int row) throws Exception {
		Emulator.press(key);
		// Stops at pickup or after 5 s; the assert after the release reports the timeout.
		for (long end = System.currentTimeMillis() + 5000; count(row) == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		Emulator.release(key);
		assertEquals("picked up", 1, count(row));
	}

	@Test
	public void hpPotion() throws Exception {
		place(88, 110);
		walkUntil(-2, 0);
		assertTrue("pickup message", Arrays.asList((String[]) Emulator.get("Game", "messageTexts")).contains("0"));
		short[] v = Emulator.hero("values");
		// With hp 10, reading 70 shows a gain of 60; the second use, with none left, changes
		// nothing.
		v[0] = 10;
		Emulator.key(42);
		assertEquals(70, v[0]);
		assertEquals(0, count(0));
		Emulator.key(42);
		assertEquals(70, v[0]);
	}

	@Test
	public void crateDropsMpPotion() throws Exception {
		place(130, 158);
		Emulator.key(-4);
		for (int i = 0; i < 4; i++) {
			Emulator.key(-5);
			Thread.sleep(300);
		}
		walkUntil(-4, 4);
		short[] v = Emulator.hero("values");
		// From mp 0, reading 40 is exactly the potion's gain.
		v[2] = 0;
		Emulator.key(35);
		assertEquals(40, v[2]);
		assertEquals(0, count(4));
	}
}
