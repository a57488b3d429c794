import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game starts in its host: the publisher splash (state 15), then the main menu (state 1), whose Help pages. */
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void splashThenMainMenu() throws Exception {
		// Both tests share one JVM and one game, so helpPages also waits for the menu, whatever
		// order the tests run in.
		Emulator.waitForState(15, 5000);
		Emulator.waitForState(1, 30000);
	}

	/** Help (fourth entry) opens on page 1 of its two; right turns the page, left turns back, the right soft key leaves. */
	@Test
	public void helpPages() throws Exception {
		Emulator.waitForState(1, 30000);
		Thread.sleep(1000); // changeState(1) resets the keys after gameState reads 1
		// Three presses move from the first entry to the fourth, Help.
		for (int i = 0; i < 3; i++) {
			Emulator.key(-4);
		}
		Emulator.key(-5);
		assertEquals(6, Emulator.getInt("Game", "subState"));
		assertEquals(0, Emulator.getInt("GraphicsUtil", "pageIndex"));
		Emulator.key(-4);
		assertEquals(1, Emulator.getInt("GraphicsUtil", "pageIndex"));
		Emulator.key(-4);
		assertEquals("no page past the last", 1, Emulator.getInt("GraphicsUtil", "pageIndex"));
		Emulator.key(-3);
		assertEquals(0, Emulator.getInt("GraphicsUtil", "pageIndex"));
		// Sent as the device file's SOFT2 button, so the Canvas gets the code the device maps to
		// it.
		Emulator.button("SOFT2");
		assertEquals(-1, Emulator.getInt("Game", "subState"));
	}
}
