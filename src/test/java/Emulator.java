import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Enumeration;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the packaged MIDlet suite (system property "suite") in MicroEmulator with no window, on
 * the project's device file game/device.xml (under the folder in the system property "device"),
 * with an in-memory record store. The MIDlet's classes come from MicroEmulator's MIDlet class
 * loader, so the game is read through reflection on that loader: call {@link #start()} first.
 * Key events go through the emulator's display, which calls the Canvas's own
 * handlers on the emulator's event thread.
 */
public class Emulator {
	/** One frame of the game is 60 ms. */
	public static final int FRAME = 60;

	/**
	 * Null until start() has seen the MIDlet's first screen. type() and every field read below
	 * load classes through it.
	 */
	private static ClassLoader loader;

	/** Starts the suite once per JVM (each test class gets its own JVM) and waits for its Canvas. */
	public static synchronized void start() throws Exception {
		// Later calls in the same JVM return at once, so all tests of one class share one running
		// game.
		if (loader != null) {
			return;
		}
		// Passed as a file: URI so MicroEmulator can add the folder to its classpath and find
		// game/device.xml there.
		String deviceDir = new File(System.getProperty("device")).toURI().toString();
		Headless.main(new String[] { "--classpath", deviceDir, "--device", "game/device.xml",
				System.getProperty("suite") });
		// Polls every 20 ms for up to 20 s. fail() throws, which ends the loop.
		for (long end = System.currentTimeMillis() + 20000; current() == null;) {
			if (System.currentTimeMillis() > end) {
				fail("the MIDlet shows no screen");
			}
			Thread.sleep(20);
		}
		// Read once a screen shows, when the MIDlet instance exists. Its loader is the one holding
		// Game and the other MIDlet classes.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Starts the suite and a new game from the main menu's first entry: stage 0, play (state 3). */
	public static void newGame() throws Exception {
		start();
		waitForState(1, 30000);
		// Fire on the first menu entry, New game.
		key(-5);
		waitForState(3, 30000);
	}

	/** Presses the key once the dialog or choice box has opened (presses before that are not read). */
	public static void answer(int keyCode) throws Exception {
		// Polls Game.dialogReady every 20 ms for at most 3 s before pressing.
		for (long end = System.currentTimeMillis() + 3000; !(Boolean) get("Game", "dialogReady");) {
			if (System.currentTimeMillis() > end) {
				fail("the box does not open");
			}
			Thread.sleep(20);
		}
		key(keyCode);
	}

	/** From play: the right soft key's system menu, its second entry "返回主菜单", confirmed: the main menu. */
	public static void toMainMenu() throws Exception {
		// The system menu (state 10) must be open before the cursor keys are read.
		key(-22);
		waitForState(10, 2000);
		// Down to the second entry, fire to pick it, then fire again to confirm.
		key(-2);
		key(-5);
		key(-5);
		waitForState(1, 5000);
	}

	private static DisplayAccess display() {
		// Null while no MIDlet runs. press() and release() assume start() has run.
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The Displayable the MIDlet shows (the Game canvas), or null before it shows one. */
	public static Displayable current() {
		return display() == null ? null : display().getCurrent();
	}

	/** A class of the MIDlet, as its class loader loaded it. */
	public static Class<?> type(String name) throws ClassNotFoundException {
		// Before start() the loader is null, and forName then searches the bootstrap loader, where
		// MIDlet classes are not found. true runs the class's static initializer if it has not run
		// yet.
		return Class.forName(name, true, loader);
	}

	/** Reads a static field of a MIDlet class, private ones too. */
	public static Object get(String className, String field) throws Exception {
		Field f = type(className).getDeclaredField(field);
		// Lets private fields be read. get(null) works for static fields.
		f.setAccessible(true);
		return f.get(null);
	}

	/** Reads a field of a MIDlet object, declared in its class or a superclass. */
	public static Object field(Object obj, String name) throws Exception {
		// Walks up from the runtime class. It ends by returning the value or, past the last
		// superclass, by rethrowing.
		for (Class<?> c = obj.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(obj);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** Game.hero's short[] field of that name (attributes: [8] x, [9] y, [15] facing; values: [0] hp, [2] mp). */
	public static short[] hero(String field) throws Exception {
		// Field.get returns the array itself, so writing into it changes the hero. The tests place
		// the hero this way.
		return (short[]) field(get("Game", "hero"), field);
	}

	/** Reads a numeric static field of a MIDlet class as an int. */
	public static int getInt(String className, String field) throws Exception {
		return ((Number) get(className, field)).intValue();
	}

	/** Waits until the numeric static field equals value; fails with the last value seen. */
	public static void waitFor(String className, String field, int value, long timeoutMs) throws Exception {
		for (long end = System.currentTimeMillis() + timeoutMs; getInt(className, field) != value;) {
			if (System.currentTimeMillis() > end) {
				fail(className + "." + field + " is " + getInt(className, field) + ", not " + value
						+ " after " + timeoutMs + " ms");
			}
			Thread.sleep(10);
		}
	}

	public static void waitForState(int gameState, long timeoutMs) throws Exception {
		waitFor("Game", "gameState", gameState, timeoutMs);
	}

	public static void press(int keyCode) {
		// Goes straight to the Canvas handlers with the raw code, bypassing the device file's
		// button mapping (see button()).
		display().keyPressed(keyCode);
	}

	public static void release(int keyCode) {
		display().keyReleased(keyCode);
	}

	/** Presses a key for two frames, then releases it and waits two frames. */
	public static void key(int keyCode) throws InterruptedException {
		// Each wait is two 60 ms frames, so the game sees the key down and then up before the next
		// key.
		press(keyCode);
		Thread.sleep(2 * FRAME);
		release(keyCode);
		Thread.sleep(2 * FRAME);
	}

	/**
	 * Presses and releases a button of the device file by name ("SOFT1", "SOFT2", "UP", "5",
	 * "ASTERISK"...), as a keyboard key does in the emulator window: the Canvas gets the key
	 * code the device gives that button.
	 */
	public static void button(String name) throws InterruptedException {
		// Unlike press(), the key code here comes from the device file's mapping for the named
		// button.
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton b = (J2SEButton) e.nextElement();
			if (b.getName().equals(name)) {
				// No character goes with the press.
				input.buttonPressed(b, '\0');
				Thread.sleep(2 * FRAME);
				input.buttonReleased(b, '\0');
				Thread.sleep(2 * FRAME);
				return;
			}
		}
		fail("no button " + name);
	}
}
