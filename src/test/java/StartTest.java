import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/** The game starts in its host: the publisher splash (state 15), then the main menu (state 1). */
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void splashThenMainMenu() throws Exception {
		Emulator.waitForState(15, 5000);
		Emulator.waitForState(1, 30000);
	}

	/** The device file gives the soft keys the codes the game reads. */
	@Test
	public void softKeyCodes() {
		String codes = "";
		for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
			codes += ((J2SEButton) b).getName() + "=" + ((J2SEButton) b).getKeyCode() + " ";
		}
		assertTrue(codes, codes.contains("SOFT1=-21 SOFT2=-22 "));
	}
}
