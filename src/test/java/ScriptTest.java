import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stage 0's scripts in a new game: the trigger rect runs the caption, camera pan and cut-scene;
 * the stone tablet's key prompt waits for its key waves. Each test places the hero itself.
 */
public class ScriptTest {
	@BeforeClass
	public static void newGame() throws Exception {
		Emulator.newGame();
	}

	static void place(int x, int y) throws Exception {
		short[] a = Emulator.hero("attributes");
		a[8] = (short) x;
		a[9] = (short) y;
	}

	/** The camera pans toward (160,440) (held inside the 320x480 map), then cut-scene 0 plays. */
	@Test
	public void triggerPansThenPlaysCutScene() throws Exception {
		// Above trigger 7's rect (x 64-111, y 192-223). Walking down enters it.
		place(88, 176);
		Emulator.press(-2);
		// State 8 is the caption dialog that the pan script opens first.
		Emulator.waitForState(8, 5000);
		Emulator.release(-2);
		Emulator.waitForState(9, 10000);
		int camX = 0, camY = 0;
		// Keeps the last camera position read while panning, which is where the pan stopped.
		while (Emulator.getInt("Game", "gameState") == 9) {
			camX = Emulator.getInt("Game", "cameraX");
			camY = Emulator.getInt("Game", "cameraY");
			Thread.sleep(5);
		}
		// cameraX + 120 is the centre of the 240-wide view. The 6 px slack matches the pan speed
		// of 6.
		assertTrue("camera centre x " + (camX + 120), Math.abs(camX + 120 - 160) <= 6);
		// A 480-tall map and a 320-tall view stop the camera at y 160, short of centring on 440.
		assertEquals("camera at the map's bottom", 480 - 320, camY);
		Emulator.waitForState(6, 2000);
		assertEquals(0, Emulator.getInt("Game", "trailerIndex"));
		// actors[8] is the messenger, record id 8.
		short[] messenger = (short[]) Emulator.field(Array.get(Emulator.get("Game", "actors"), 8), "attributes");
		int minX = messenger[8];
		while (Emulator.getInt("Game", "gameState") == 6) {
			minX = Math.min(minX, messenger[8]);
			Thread.sleep(5);
		}
		// Cut-scene node 1 walks it to x 120. The assert allows 10 px of slack.
		assertTrue("the messenger walks in to x 120, not " + minX, minX <= 130);
		Emulator.waitForState(3, 2000);
		assertEquals(-1, Emulator.getInt("Game", "trailerIndex"));
	}

	/** Fire facing the tablet from the left opens the prompt; it ends after 2 8, 4 6, 5 only. */
	@Test
	public void tabletPromptWaitsForKeyWaves() throws Exception {
		// The tablet stands at (248, 158). Twenty frames of walking right end beside it, facing
		// it.
		place(200, 158);
		Emulator.press(-4);
		Thread.sleep(20 * Emulator.FRAME);
		Emulator.release(-4);
		Emulator.key(-5);
		Emulator.waitForState(8, 3000);
		waitPrompt(true);
		// The waves want 2 and 8, then 4 and 6, then 5. Here the leading 5 and 6 are wrong, and 2
		// 8 and 4 6 pass the first two waves.
		int[] wrongThenRight = { 53, 54, 50, 56, 52, 54 };
		for (int code : wrongThenRight) {
			Emulator.key(code);
			// Ten frames for the game to act on the key before the checks.
			Thread.sleep(10 * Emulator.FRAME);
			assertNotNull("the prompt ended before key 5", Emulator.get("Game", "overlay"));
			assertNotNull("the script ended before key 5", Emulator.get("ActorRegistry", "activeActor"));
		}
		Emulator.key(53);
		waitPrompt(false);
		Emulator.waitForState(3, 2000);
		assertNull(Emulator.get("ActorRegistry", "activeActor"));
	}

	/** The prompt box is Game.overlay; the game stays in state 3 under it, the script waits. */
	static void waitPrompt(boolean shown) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; (Emulator.get("Game", "overlay") != null) != shown;) {
			assertTrue("prompt shown " + !shown, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
