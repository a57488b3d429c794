import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Script engine. s.bin holds short nVar, byte variableTypes[nVar], the ActorDef block, short
 * nStage, int off[nStage + 1] (relative to the byte after the table, the last one is the end),
 * then per stage: short nScript, nScript x {short len, byte code[len]}; short nDialog, nDialog x
 * {UTF text, short nSign, nSign x {short charIndex, type, value}}; short nSelect, nSelect x {UTF
 * title, byte nOpt, nOpt x UTF}. An actor whose record field 5 is a script index starts that
 * script: actors without graphics when the hero stands in their rect (fields 10 to 13), others
 * when FIRE is pressed while the hero's body box one tile ahead meets theirs.
 */
public final class ActorRegistry {
	public static short[] variables;
	public static byte[] variableTypes;
	public static byte[] scripts;
	public static int[] scriptOffsets;
	public static String[] dialogTexts;
	public static short[][] dialogSigns;
	public static Actor activeActor;
	public static int[] selectResults;
	public static String[] selectTitles;
	public static String[][] selectOptions;
	private static byte[] sections;
	private static int[] sectionOffsets;
	private static int pc;

	public static void init() {
		try {
			DataInputStream dis = GraphicsUtil.openResource("s.bin");
			dis.readFully(variableTypes = new byte[dis.readShort()]);
			variables = new short[variableTypes.length];
			ActorDef.load(dis);
			sectionOffsets = new int[dis.readShort() + 1];
			for (int i = 0; i < sectionOffsets.length; i++) {
				sectionOffsets[i] = dis.readInt();
			}
			// Offsets are relative to the byte after the table, so the last entry is the size of
			// all stage data together.
			dis.readFully(sections = new byte[sectionOffsets[sectionOffsets.length - 1]]);
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void reset() {
		activeActor = null;
	}

	/**
	 * Called from Actor.bind; a newly bound actor needs no script state.
	 */
	public static void register(Actor a) {
	}

	/**
	 * The trigger check, run on each update of an actor with a script while no script runs. A
	 * firing trigger marks the actor with status 1 and hands over to state 7. The hero, updated
	 * last, skips that frame and leaving state 3 clears the keys, so the FIRE that talked does not
	 * also attack.
	 */
	public static void checkTrigger(Actor a) {
		Actor h = Game.hero;
		short[] box = a.getFrameData();
		h.tryX = h.attributes[8];
		h.tryY = h.attributes[9];
		// tryX and tryY start from the hero's position, so the step is measured from there, one
		// tile width in the direction held in attributes[15].
		h.moveStep(h.attributes[15], (short) TileMap.instance.tileWidth);
		// An actor without graphics fires on position alone, with no key. Others need FIRE held
		// and their body box to meet the hero's box at the stepped point.
		if (box == null ? GraphicsUtil.rectContains(h.attributes[8], h.attributes[9],
				a.getAreaRect()) : KeyState.isPressed(16384)
				&& GraphicsUtil.rectsIntersect(box, h.getFrameCoords(h.tryX, h.tryY))) {
			a.addStatus(1);
			activeActor = a;
			// jump targets are relative to this same script start.
			pc = scriptOffsets[a.attributes[5]];
			Game.changeState((byte) 7);
		}
	}

	/**
	 * Runs ops until one hands control to another state; Game returns to state 7 when that state
	 * is done, and the next call goes on with the following op.
	 */
	public static void runScript() {
		Actor a = activeActor;
		// An op that changes state ends the loop. pc is left just past that op's arguments, so the
		// next call resumes there.
		while (Game.gameState == 7) {
			switch (scripts[pc++]) {
			case 0:
				a.removeStatus(1);
				activeActor = null;
				Game.changeState((byte) 3);
				break;
			case 1:
				Game.dialogMode = (short) read(1);
				Game.dialogActorId = (short) read(2);
				Game.dialogIndex = (short) read(2);
				Game.changeState((byte) 8);
				break;
			case 2:
				Game.selectSlot = (byte) read(1);
				Game.changeState((byte) 12);
				break;
			case 3:
				// Java evaluates operands left to right, so the bytes are read in file order:
				// select slot, expected value, then the jump target inside jump.
				jump(selectResults[read(1)] != read(1));
				break;
			case 4:
				// The index is read before the value because the array index is evaluated before
				// the right-hand side.
				variables[read(2)] = (short) read(2);
				break;
			case 5:
				jump(variables[read(2)] != read(2));
				break;
			case 6:
				Game.targetX = read(2);
				Game.targetY = read(2);
				Game.moveSpeed = read(2);
				Game.changeState((byte) 9);
				break;
			case 7:
				Game.trailerIndex = Game.findTrailer(read(2));
				Game.trailerActor = a;
				Game.changeState((byte) 6);
				break;
			case 8:
				// loadScripts clears activeActor when the new stage loads.
				Game.targetStage = (byte) read(1);
				Game.savedX = (short) read(2);
				Game.savedY = (short) read(2);
				Game.savedDir = (short) read(2);
				Game.changeState((byte) 11);
				break;
			case 9:
				ItemStore.saveSlot("ARMS_SEN", ItemStore.currentSlot);
				ItemStore.saveSlot("ARMS_ROL", ItemStore.currentSlot);
				break;
			case 10:
				((StageScreen) Game.getActor(read(2))).startPrompt();
				break;
			case 11:
				Game.hero.setSlot((byte) read(1), (byte) read(1), read(4));
				break;
			}
		}
	}

	/**
	 * Reads a signed big-endian argument of n bytes at pc.
	 */
	private static int read(int n) {
		// The first byte keeps its sign and later bytes are masked to 0-255. For example, 0xFF
		// 0x38 gives -256 | 56 = -200.
		int v = scripts[pc++];
		while (--n > 0) {
			v = v << 8 | scripts[pc++] & 255;
		}
		return v;
	}

	private static void jump(boolean taken) {
		int target = read(2);
		if (taken) {
			// The target is added to the script's start, not to the current pc.
			pc = scriptOffsets[activeActor.attributes[5]] + target;
		}
	}

	public static void paint(Graphics g) {
		Game.drawWorld(g);
	}

	/**
	 * Reads the stage's section; scripts is all section bytes and scriptOffsets the start of each
	 * script's code in it.
	 */
	public static void loadScripts(byte stage) {
		reset();
		try {
			// scripts shares the sections array, so scriptOffsets index straight into it.
			ByteArrayInputStream in = new ByteArrayInputStream(scripts = sections);
			DataInputStream dis = new DataInputStream(in);
			dis.skip(sectionOffsets[stage]);
			scriptOffsets = new int[dis.readShort()];
			for (int i = 0; i < scriptOffsets.length; i++) {
				int length = dis.readShort();
				// in reads over the whole of sections, so length minus available is the absolute
				// position just past the length short.
				scriptOffsets[i] = sections.length - in.available();
				dis.skip(length);
			}
			dialogTexts = new String[dis.readShort()];
			dialogSigns = new short[dialogTexts.length][];
			for (int i = 0; i < dialogTexts.length; i++) {
				dialogTexts[i] = dis.readUTF();
				// Each sign is three shorts.
				dialogSigns[i] = new short[dis.readShort() * 3];
				for (int j = 0; j < dialogSigns[i].length; j++) {
					dialogSigns[i][j] = dis.readShort();
				}
			}
			selectTitles = new String[dis.readShort()];
			selectOptions = new String[selectTitles.length][];
			// Select results are recreated at zero on every stage load.
			selectResults = new int[selectTitles.length];
			for (int i = 0; i < selectTitles.length; i++) {
				selectTitles[i] = dis.readUTF();
				selectOptions[i] = new String[dis.readByte()];
				for (int j = 0; j < selectOptions[i].length; j++) {
					selectOptions[i][j] = dis.readUTF();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
