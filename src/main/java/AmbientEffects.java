/*
 * Draws two optional ambient layers: ten fireflies crossing the screen and two clouds drifting
 * right through the world. enable and disable switch a layer by index, where 0 is clouds and 1 is
 * fireflies. The first time render draws a layer, it loads that layer's image and sets up its
 * state; after that it draws and moves the layer each call. Firefly positions are screen
 * coordinates in fixed point, while cloud positions are world coordinates that are offset by
 * Game.cameraX and Game.cameraY when drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AmbientEffects {
	/**
	 * Index 0 is clouds and 1 is fireflies; a value above 0 means the layer is on.
	 */
	private static byte[] enabled;
	private static Image cloudImage;
	private static int[][] cloudPos;
	private static int[] cloudSpeed;
	/**
	 * These ready flags mark one-time setup as done; cloud setup clears its flag again when the
	 * image fails to load, so a later enable retries it.
	 */
	private static boolean cloudsReady;
	private static int cloudX;
	private static int cloudY;
	private static Image fireflyImage;
	private static int frame;
	private static int[][] fireflyPos;
	private static int[][] fireflyVel;
	private static int[][] fireflyPhase;
	private static boolean fireflyReady;

	static {
		enabled = new byte[2];
		AmbientEffects.cloudImage = null;
		AmbientEffects.cloudPos = new int[2][2];
		AmbientEffects.cloudSpeed = new int[2];
		AmbientEffects.cloudsReady = false;
		AmbientEffects.cloudX = 0;
		AmbientEffects.cloudY = 0;
		AmbientEffects.fireflyImage = null;
		AmbientEffects.frame = 0;
		AmbientEffects.fireflyPos = new int[10][2];
		AmbientEffects.fireflyVel = new int[10][2];
		AmbientEffects.fireflyPhase = new int[10][2];
		AmbientEffects.fireflyReady = false;
	}

	/**
	 * A negative index is ignored; an index above 1 throws ArrayIndexOutOfBoundsException. disable
	 * follows the same rule.
	 */
	public static void enable(final byte b) {
		if (b < 0) {
			return;
		}
		AmbientEffects.enabled[b] = 1;
	}

	public static void disable(final byte b) {
		if (b < 0) {
			return;
		}
		AmbientEffects.enabled[b] = 0;
	}

	/**
	 * Fireflies are drawn before clouds, so clouds appear over them.
	 */
	public static void render(final Graphics graphics) {
		if (AmbientEffects.enabled[1] > 0) {
			if (!AmbientEffects.fireflyReady) {
				AmbientEffects.fireflyReady = true;
				if (AmbientEffects.fireflyImage == null) {
					AmbientEffects.fireflyImage = GraphicsUtil.loadImage("firefly");
				}
				// Every slot is zeroed first, then resetFirefly overwrites each position and
				// velocity.
				for (int i = 0; i < 10; ++i) {
					final int[] pos = AmbientEffects.fireflyPos[i];
					final int posIndex = 0;
					AmbientEffects.fireflyPos[i][1] = 0;
					pos[posIndex] = 0;
					final int[] vel = AmbientEffects.fireflyVel[i];
					final int velIndex = 0;
					AmbientEffects.fireflyVel[i][1] = 0;
					vel[velIndex] = 0;
					final int[] phase = AmbientEffects.fireflyPhase[i];
					final int phaseIndex = 0;
					AmbientEffects.fireflyPhase[i][1] = 0;
					phase[phaseIndex] = 0;
				}
				for (int j = 0; j < 10; ++j) {
					resetFirefly(j);
				}
			}
			// Positions and velocities are fixed point with 8 fractional bits.
			for (int k = 0; k < 10; ++k) {
				// Frame parity picks one of two 12x13 cells side by side in the image: source x is
				// 0 on even frames and 12 on odd frames.
				graphics.drawRegion(AmbientEffects.fireflyImage, AmbientEffects.frame % 2 * 12, 0,
						12, 13, 0, AmbientEffects.fireflyPos[k][0] >> 8,
						AmbientEffects.fireflyPos[k][1] >> 8, 0);

				final int[] posX = AmbientEffects.fireflyPos[k];
				final int xIndex = 0;
				posX[xIndex] += AmbientEffects.fireflyVel[k][0];
				final int[] posY = AmbientEffects.fireflyPos[k];
				final int yIndex = 1;
				posY[yIndex] += AmbientEffects.fireflyVel[k][1];
				// Velocities are always negative, so each firefly eventually leaves through the
				// top or left edge and is respawned.
				if (AmbientEffects.fireflyPos[k][0] < 0 || AmbientEffects.fireflyPos[k][1] < 0) {
					resetFirefly(k);
				}
			}
			++AmbientEffects.frame;
		}
		if (AmbientEffects.enabled[0] > 0) {
			// Cloud x starts at 0 from the array's default, while y and speed come from
			// randomInRange.
			if (!AmbientEffects.cloudsReady) {
				AmbientEffects.cloudsReady = true;
				AmbientEffects.cloudImage = GraphicsUtil.loadImage("cloud");
				for (int i = 0; i < 2; ++i) {
					AmbientEffects.cloudSpeed[i] = GraphicsUtil.randomInRange(1, 3);
				}
				for (int i = 0; i < 2; ++i) {
					AmbientEffects.cloudPos[i][1] = GraphicsUtil.randomInRange(
							Game.viewRect[1], Game.viewRect[3]);
				}
				// A missing cloud image turns the layer off and clears cloudsReady, skipping
				// drawing for this call.
				if (AmbientEffects.cloudImage == null) {
					disable((byte) 0);
					AmbientEffects.cloudsReady = false;
					return;
				}
			}
			for (int i = 0; i < 2; ++i) {
				AmbientEffects.cloudX = AmbientEffects.cloudPos[i][0] - Game.cameraX;
				AmbientEffects.cloudY = AmbientEffects.cloudPos[i][1] - Game.cameraY;
				// A cloud is drawn only within a margin around the 240x320 screen (x from -24 to
				// 264, y from -36 to 356), centred on its position by anchor 0x3.
				if (AmbientEffects.cloudX >= -24 && AmbientEffects.cloudX <= 264
						&& AmbientEffects.cloudY >= -36 && AmbientEffects.cloudY <= 356) {
					graphics.drawImage(AmbientEffects.cloudImage, AmbientEffects.cloudX,
							AmbientEffects.cloudY, 0x3);
				}

				final int[] pos = AmbientEffects.cloudPos[i];
				final int xIndex = 0;
				pos[xIndex] += AmbientEffects.cloudSpeed[i];
				// Once a cloud passes 50 beyond viewRect[2], it restarts at x 0 with a new y and
				// speed.
				if (AmbientEffects.cloudPos[i][0] > Game.viewRect[2] + 50) {
					AmbientEffects.cloudPos[i][1] = GraphicsUtil.randomInRange(
							Game.viewRect[1], Game.viewRect[3]);
					AmbientEffects.cloudPos[i][0] = 0;
					AmbientEffects.cloudSpeed[i] = GraphicsUtil.randomInRange(1, 3);
				}
			}
		}
	}

	/**
	 * An even roll respawns at y 320 (81920 is 320 << 8) with a random x; otherwise it respawns at
	 * x 240 (61440 is 240 << 8) with a random y. Speeds of 512 to 2048 move 2 to 8 pixels per
	 * frame.
	 */
	private static void resetFirefly(final int n) {
		// Respawn at the bottom or the right edge, drifting up and left.
		if (GraphicsUtil.randomInRange(1, 2) % 2 == 0) {
			AmbientEffects.fireflyPos[n][0] = GraphicsUtil.randomInRange(0, 240) << 8;
			AmbientEffects.fireflyPos[n][1] = 81920;
			AmbientEffects.fireflyVel[n][0] = -GraphicsUtil.randomInRange(512, 2048);
			AmbientEffects.fireflyVel[n][1] = -GraphicsUtil.randomInRange(512, 2048);
		} else {
			AmbientEffects.fireflyPos[n][0] = 61440;
			AmbientEffects.fireflyPos[n][1] = GraphicsUtil.randomInRange(0, 320) << 8;
			AmbientEffects.fireflyVel[n][0] = -GraphicsUtil.randomInRange(512, 2048);
			AmbientEffects.fireflyVel[n][1] = -GraphicsUtil.randomInRange(512, 2048);
		}
	}
}
