import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/**
 * The village head: one page per fire press, then "save?"; yes saves, and after the game moves
 * on, Continue in the main menu brings back the saved stage, place, hp/mp, potions and skills.
 */
public class TalkTest {
	/** Holds until hero state [3] is (or, with is false, leaves) the value; fails after ms. */
	static void heroState(int value, boolean is, long ms) throws Exception {
		// The loop runs while the state test disagrees with is.
		for (long end = System.currentTimeMillis() + ms; (Emulator.hero("attributes")[3] == value) != is;) {
			assertTrue("hero state " + Emulator.hero("attributes")[3], System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static String seen() throws Exception {
		short[] v = Emulator.hero("values");
		// "268435456" is 1 << 28, the key of potion row 0 (see ItemsTest.count).
		Object potion = ((Hashtable<?, ?>) Emulator.field(Emulator.get("Game", "hero"), "items")).get("268435456");
		return "stage " + Emulator.getInt("Game", "currentStage") + " hp " + v[0] + "/" + v[1] + " mp " + v[2] + "/" + v[3]
				+ " potions " + (potion == null ? 0 : Emulator.field(potion, "count"));
	}

	@Test
	public void talkSaveAndContinue() throws Exception {
		Emulator.newGame();
		short[] a = Emulator.hero("attributes");
		a[8] = 140;
		Emulator.press(-4);
		Thread.sleep(1000);
		Emulator.release(-4);
		// Where the hero stood when talking. Continue must bring back exactly this place.
		String at = a[8] + "," + a[9];
		Emulator.key(-5);
		// Each fire must change the text or its first shown index, so no page repeats.
		while (Emulator.getInt("Game", "gameState") == 8) {
			String page = Emulator.get("Game", "dialogText") + "@" + Emulator.get("Game", "dialogFirst");
			Emulator.answer(-5);
			assertNotEquals("fire turns the page", page, Emulator.get("Game", "dialogText") + "@" + Emulator.get("Game", "dialogFirst"));
		}
		// Timeout 0: the choice box must already be up when the dialog state ends.
		Emulator.waitForState(12, 0);
		// Taken before answering yes, so this is what the save must hold.
		String saved = seen();
		Emulator.answer(-5);
		Emulator.waitForState(8, 3000);
		assertEquals("游戏已存档。", Emulator.get("Game", "dialogText"));
		Emulator.answer(-5);
		Emulator.waitForState(3, 3000);

		a[8] = 88; // the HP potion lies at (88, 158)
		a[9] = 130;
		Emulator.press(-2);
		// Walks down until seen() changes, which happens once the potion count rises.
		for (long end = System.currentTimeMillis() + 3000; seen().equals(saved);) {
			assertTrue("the potion is picked up", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Emulator.release(-2);
		Emulator.toMainMenu();
		// With a save present the menu starts on Continue. Without one, NoSaveTest sees it start
		// on New game.
		assertEquals("the menu opens on Continue", 1, Emulator.getInt("Game", "menuIndex"));
		Emulator.key(-5);
		Emulator.waitForState(3, 30000);
		a = Emulator.hero("attributes");
		assertEquals(at, a[8] + "," + a[9]);
		assertEquals(saved, seen());
		// '7' and '9' run the two skills the head bound. The loaded save must keep both bindings.
		for (int key : new int[] { 55, 57 }) {
			int mp = Emulator.hero("values")[2];
			Emulator.press(key);
			heroState(10, true, 1000); // the skill's action
			Emulator.release(key);
			assertTrue("key " + (char) key + " spends mp", Emulator.hero("values")[2] < mp);
			heroState(10, false, 5000);
		}
	}
}
