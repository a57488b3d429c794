import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Answering "no" to the village head's "save?" saves nothing: Continue then finds no save. */
public class NoSaveTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	/** Fire once the dialog or choice box has opened (presses before that are not read). */
	static void answer(int keyCode) throws Exception {
		for (long end = System.currentTimeMillis() + 3000; !(Boolean) Emulator.get("Game", "dialogReady");) {
			assertTrue("the box opens", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Emulator.key(keyCode);
	}

	@Test
	public void answerNo() throws Exception {
		Emulator.waitForState(1, 30000);
		Emulator.key(-5);
		Emulator.waitForState(3, 30000);
		Emulator.hero("attributes")[8] = 140;
		Emulator.press(-4);
		Thread.sleep(1000);
		Emulator.release(-4);
		Emulator.key(-5);
		while (Emulator.getInt("Game", "gameState") != 12) {
			answer(-5);
		}
		answer(-2);
		assertEquals("the cursor is on \"no\"", 1, Emulator.getInt("Game", "selectIndex"));
		Emulator.key(-5);
		Emulator.waitForState(3, 3000); // no "saved" dialog in between
		assertFalse((Boolean) Emulator.get("ItemStore", "slotUsed"));
		Object rs = Emulator.type("javax.microedition.rms.RecordStore")
				.getMethod("openRecordStore", String.class, boolean.class).invoke(null, "ARMS_ROL", false);
		assertEquals("no saved hero", 0, rs.getClass().getMethod("getNumRecords").invoke(rs));

		Emulator.key(-22); // system menu: help, back to main menu
		Emulator.waitForState(10, 2000);
		Emulator.key(-2);
		Emulator.key(-5);
		Emulator.key(-5); // confirm
		Emulator.waitForState(1, 5000);
		assertEquals("the menu opens on New game", 0, Emulator.getInt("Game", "menuIndex"));
		Emulator.key(-2); // down: the cursor moves to Continue
		Emulator.key(-5);
		assertEquals("没有存档！", Emulator.get("Game", "popupText"));
		assertEquals(1, Emulator.getInt("Game", "gameState"));
	}
}
