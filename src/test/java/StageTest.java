import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The exit rects move the hero from stage 0 to stage 1 at (168,78) and back to stage 0 at (168,398). */
public class StageTest {
	@BeforeClass
	public static void newGame() throws Exception {
		Emulator.newGame();
	}

	/** Walks into the exit with the arrow key held until the stage change (state 11) starts. */
	static void walkOut(int key) throws Exception {
		Emulator.press(key);
		Emulator.waitForState(11, 5000);
		Emulator.release(key);
		Emulator.waitForState(3, 30000);
	}

	@Test
	public void exitToStage1AndBack() throws Exception {
		short[] a = Emulator.hero("attributes");
		// Just above stage 0's exit pad (x 144-175, y 432-463). Down walks onto it.
		a[8] = 160;
		a[9] = 416;
		walkOut(-2);
		a = Emulator.hero("attributes");
		assertEquals(1, Emulator.getInt("Game", "currentStage"));
		// Stage 0's exit script places the hero at tx(10), ty(4) = (168, 78).
		assertEquals("x", 168, a[8]);
		assertEquals("y", 78, a[9]);
		// Stage 1's exit rect is y 16-47, so walking up from 78 enters it. Its script returns the
		// hero to tx(10), ty(24) = (168, 398).
		walkOut(-1);
		a = Emulator.hero("attributes");
		assertEquals(0, Emulator.getInt("Game", "currentStage"));
		assertEquals("x", 168, a[8]);
		assertEquals("y", 398, a[9]);
	}
}
