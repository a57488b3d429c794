import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Answering "no" to the village head's "save?" saves nothing: Continue then finds no save. */
public class NoSaveTest {
	@Test
	public void answerNo() throws Exception {
		Emulator.newGame();
		// Left of the village head at (168, 94). A second of walking right ends against it, facing
		// it.
		Emulator.hero("attributes")[8] = 140;
		Emulator.press(-4);
		Thread.sleep(1000);
		Emulator.release(-4);
		Emulator.key(-5);
		// Fire pages through the dialog until the save choice (state 12) opens.
		while (Emulator.getInt("Game", "gameState") != 12) {
			Emulator.answer(-5);
		}
		// Down moves the cursor from yes to no.
		Emulator.answer(-2);
		assertEquals("the cursor is on \"no\"", 1, Emulator.getInt("Game", "selectIndex"));
		Emulator.key(-5);
		Emulator.waitForState(3, 3000); // no "saved" dialog in between
		assertFalse((Boolean) Emulator.get("ItemStore", "slotUsed"));
		// Loaded through the MIDlet's loader so the call opens the emulator's in-memory store the
		// game writes. false means the store is not created.
		Object rs = Emulator.type("javax.microedition.rms.RecordStore")
				.getMethod("openRecordStore", String.class, boolean.class).invoke(null, "ARMS_ROL", false);
		assertEquals("no saved hero", 0, rs.getClass().getMethod("getNumRecords").invoke(rs));

		Emulator.toMainMenu();
		assertEquals("the menu opens on New game", 0, Emulator.getInt("Game", "menuIndex"));
		Emulator.key(-2); // down: the cursor moves to Continue
		Emulator.key(-5);
		assertEquals("没有存档！", Emulator.get("Game", "popupText"));
		assertEquals(1, Emulator.getInt("Game", "gameState"));
	}
}
