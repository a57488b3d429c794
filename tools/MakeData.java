/*
 * Writes every data file the game opens under /bin/ (the jar's /bin/, src/main/resources/bin) and
 * the placeholder PNGs. Run from the project root:  java tools/MakeData.java src/main/resources/bin
 * The output is committed; run it again after editing a table below.
 *
 * Every file is big-endian DataOutputStream in the exact order its loader reads it (GameData.load
 * f.bin, Game.loadHeader c.bin, StageDataLoader e.bin, Game.loadTexts n.bin, Game.loadStage l.bin,
 * TileMap.loadStage i.bin, HelpText q.bin, ActorRegistry s.bin, SpriteSheet/Sprite ani/*.bin).
 * Three layouts are the team's own; code and data both follow them:
 *
 * Sprite record (the whole of ani/<id>m.bin; also each tile-sprite record of i.bin):
 *   UTF image                                      ; /bin/<image>.png
 *   short n ; n x { short x, short y, short w, short h }   ; frame rectangles in that image
 *
 * ani/<id>a.bin (SpriteSheet.read):
 *   short nMotion ; short motionIds[nMotion]       ; ids of m.bin sprites
 *   short nFrameDef ; nFrameDef x {
 *       byte nPart ; nPart x { byte motionSlot ; short spriteFrame ; short dx ; short dy }
 *           ; part = motions[motionIds[motionSlot]] frame spriteFrame, top-left at (x+dx, y+dy)
 *           ; for art facing left; flip mirrors it about x
 *       short body[4] ; short attack[4]             ; l,t,r,b relative to the actor point, facing left
 *   }
 *   short nAction ; nAction x { short step ; short nFrames ; nFrames x { short word0 ; short word1 } }
 *   word0: bits 0-9 frame-def index, bits 10-14 ticks (>= 1). word1: bits 12-15 hit/sound type,
 *   8-11 step, 4-7 extra hold, 0-3 event type (>= 3 fires e.bin projectiles). step = stepFor(action).
 *
 * s.bin (ActorRegistry):
 *   short nVar ; byte variableTypes[nVar]          ; 0 kept in ARMS_PUB, 1 reset by a new game,
 *                                                   ; 2 also cleared on each stage entry
 *   ActorDef block (ActorDef.load)
 *   short nStage ; int off[nStage+1]               ; relative to the byte after this table
 *   section k (stage index k):
 *     short nScript ; nScript x { short len ; byte code[len] }      ; actor record [5] = script index
 *     short nDialog ; nDialog x { UTF text ; short nSign ; nSign x { short charIndex, type, value } }
 *     short nSelect ; nSelect x { UTF title ; byte nOpt ; nOpt x UTF }
 *   Script code: one byte opcode, then its arguments; jump targets are byte offsets in that script.
 *     0 END   1 DIALOG byte mode, short actorId, short dialog   2 SELECT byte slot
 *     3 IFSEL byte slot, byte value, short target (jump if selectResults[slot] != value)
 *     4 SETVAR short index, short value   5 IFVAR short index, short value, short target (jump if !=)
 *     6 PAN short x, short y, short speed   7 TRAILER short actorId
 *     8 STAGE byte stage, short x, short y, short facing   9 SAVE   10 PROMPT short actorId
 *     11 BIND byte row, byte column, int value
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeData {
	/**
	 * Output folder. main sets it before anything is written.
	 */
	static File dir;

	public static void main(String[] args) throws IOException {
		dir = new File(args.length > 0 ? args[0] : "src/main/resources/bin");
		// Built first because c.bin takes their lengths for its offset table, and l.bin is the
		// same bytes joined.
		byte[][] stages = { stage0(), stage1() };
		save("f.bin", fBin());
		save("c.bin", cBin(stages));
		save("e.bin", eBin());
		save("n.bin", nBin());
		save("l.bin", cat(stages));
		save("i.bin", iBin());
		save("q.bin", qBin());
		save("s.bin", sBin());
		animations();
		images();
	}

	// ---------------------------------------------------------------- f.bin: stats, buffs, skills, items, classes
	static final String[] STATS = { "生命", "生命上限", "功力", "功力上限", "攻击", "防御", "法攻", "法防", "暴击", "闪避", "命中", "经验" };
	// buff id = Unit kind; name; {fx action drawn while active (0 none), 0, 1 = on-hit proc, duration (ticks = d<<4|6; -1 forever)}
	static final String[] BUFFS = { "定身", "中毒", "减速", "眩晕", "冰冻", "灼烧", "破防", "虚弱", "吸血", "攻击提升", "法攻提升",
			"防御提升", "法防提升", "触发提升", "命中提升", "闪避提升", "状态16", "全属性提升", "生命上限提升", "功力上限提升", "回春",
			"状态21", "回元", "气力加成", "状态24", "经验加成", "疾行", "状态27", "状态28", "暴伤提升", "暴击提升", "攻击提升",
			"防御提升", "净化", "狂暴", "减伤" };
	/**
	 * Returns {fx action, 0, on-hit proc, duration d}. Ticks are d << 4 | 6, so 6 gives 102, 2
	 * gives 38 and 8 gives 134.
	 */
	static short[] buff(int id) {
		if (id == 1) return new short[] { 46, 0, 1, 6 };   // poison: green bubbles, chaser's on-hit proc
		if (id == 3) return new short[] { 0, 0, 1, 2 };    // stun: skill 0's on-hit proc, 38 ticks
		if (id == 9) return new short[] { 52, 0, 0, 8 };   // attack up: skill 1's buff, orange aura, 134 ticks
		// Every other id has no fx and duration 4 (70 ticks), with an on-hit proc for ids below 8.
		return new short[] { 0, 0, (short) (id < 8 ? 1 : 0), 4 };
	}
	// name, text; type (0 strike, 1 self-buff on cast), kind, variant, cast fx for skills of KIND = this row;
	// mp, energy, power, uses per level, cooldown; buff pairs (id, value)
	static final Object[][] SKILLS = {
			{ "一剑封喉", "挥剑连斩三下,伤害三倍", new int[] { 0, 4, 0, 53 }, new int[] { 10, 0, 150, 5, 30 }, new int[] { 3, 1 } },
			{ "天罗地网", "回复三成生命,攻击提升", new int[] { 1, 0, 1, 53 }, new int[] { 15, 0, 30, 5, 90 }, new int[] { 9, 0 } },
			{ "回气诀", "回复两成功力", new int[] { 1, 1, 2, 0 }, new int[] { 0, 0, 20, 5, 120 }, new int[] {} },
			{ "旋风斩", "挥剑连斩", new int[] { 0, 5, 3, 0 }, new int[] { 12, 0, 120, 5, 40 }, new int[] {} },
			{ "破甲击", "连斩并降低防御", new int[] { 0, 6, 4, 54 }, new int[] { 14, 0, 130, 5, 40 }, new int[] { 6, 1 } },
			{ "金刚护体", "防御提升", new int[] { 1, 7, 5, 54 }, new int[] { 20, 0, 100, 5, 200 }, new int[] { 11, 0 } },
			{ "疾风步", "移动加快", new int[] { 1, 4, 2, 54 }, new int[] { 10, 0, 100, 5, 200 }, new int[] { 26, 0 } },
			{ "狂怒", "暴击提升", new int[] { 1, 5, 5, 54 }, new int[] { 10, 0, 100, 5, 200 }, new int[] { 30, 0 } } };
	// consumables: name, text, hp gain, mp gain, itemEffects (buffId, value<0 = cure)
	static final Object[][] ITEMS = { { "小还丹", "生命+60", 60, 0, new int[] {} },
			{ "大还丹", "生命+150,解毒", 150, 0, new int[] { 1, -1 } }, { "回春丹", "生命+300", 300, 0, new int[] {} },
			{ "九转丹", "生命+600,解毒解晕", 600, 0, new int[] { 1, -1, 3, -1 } }, { "小回气散", "功力+40", 0, 40, new int[] {} },
			{ "大回气散", "功力+100", 0, 100, new int[] {} }, { "凝神散", "功力+200", 0, 200, new int[] {} },
			{ "九转回气散", "功力+400", 0, 400, new int[] {} } };
	// classes (record [33]): name, text, npcStats [3..10] = the hero's skills 4-7 (id, level),
	// then 12 curve rows {base, per level}: stat = base + per * (level - 1)
	static final Object[][] CLASSES = {
			{ "少侠", "主角", new int[] { 4, 1, 5, 1, 6, 1, 7, 1 },
					new int[][] { { 100, 20 }, { 100, 20 }, { 40, 10 }, { 40, 10 }, { 20, 4 }, { 5, 2 }, { 10, 3 }, { 5, 2 }, { 5, 0 }, { 5, 0 }, { 85, 1 }, { 30, 20 } } },
			{ "野狼", "游荡", new int[8],
					new int[][] { { 60, 15 }, { 60, 15 }, { 0, 0 }, { 0, 0 }, { 22, 4 }, { 4, 1 }, { 10, 2 }, { 3, 1 }, { 0, 0 }, { 3, 0 }, { 80, 1 }, { 12, 3 } } },
			{ "山贼", "凶悍", new int[8],
					new int[][] { { 80, 20 }, { 80, 20 }, { 0, 0 }, { 0, 0 }, { 40, 5 }, { 6, 2 }, { 10, 2 }, { 4, 1 }, { 5, 0 }, { 5, 0 }, { 85, 1 }, { 15, 4 } } },
			{ "妖王", "首领", new int[8],
					new int[][] { { 300, 50 }, { 300, 50 }, { 0, 0 }, { 0, 0 }, { 60, 6 }, { 10, 2 }, { 45, 5 }, { 8, 2 }, { 5, 0 }, { 0, 0 }, { 90, 1 }, { 80, 10 } } } };

	static byte[] fBin() {
		Bin f = new Bin().b(0).i(0).b(0);                 // offset table (1 entry, skipped), unused byte
		f.b(STATS.length).utf(STATS).b(0).b(0);             // slot names, kind names, title names
		f.b(BUFFS.length);
		// A buff's position in the file is its id. BUFFS order must stay in step with the ids used
		// in skill buff pairs, itemEffects and enemy [31,32].
		for (int k = 0; k < BUFFS.length; k++) f.utf(BUFFS[k]).s(buff(k));
		f.b(SKILLS.length);
		for (Object[] k : SKILLS) {
			int[] t = (int[]) k[2], links = (int[]) k[4];
			// Three strings (the last empty), then 12 shorts: type, kind, -1, variant, cast fx and
			// seven zeros.
			f.utf((String) k[0], (String) k[1], "").s(t[0], t[1], -1, t[2], t[3], 0, 0, 0, 0, 0, 0, 0);
			// Always five params, in SKILLS order. The link count is in pairs, so it is half the
			// array length.
			f.b(5).s((int[]) k[3]).b(0).b(links.length / 2).s(links);   // params, effects, links
		}
		f.b(ITEMS.length);
		for (Object[] r : ITEMS) {
			int[] cure = (int[]) r[4];
			// hp gain and mp gain are the second and third of nine shorts.
			f.utf((String) r[0], (String) r[1], "").s(0, (Integer) r[2], (Integer) r[3], 0, 0, 0, 0, 0, 0).b(0).b(cure.length).s(cure);
		}
		f.b(0).b(0);                                        // monsters, effects
		f.b(CLASSES.length);
		for (Object[] c : CLASSES) {
			int[] skills = (int[]) c[2];
			// The hero's skill pairs come first, then the count of the 12 curve rows that follow.
			f.utf((String) c[0], (String) c[1]).s(0, 0, 0).s(skills).s(0, 0, 0, 0).s(12);
			// Written per-level value first, both times 100. For example, the hero's hp row {100,
			// 20} becomes 2000, 10000.
			for (int[] row : (int[][]) c[3]) f.s(0, 0, row[1] * 100, row[0] * 100);
			f.s(0, 0, 0, 0, 0).s(0).b(0);                 // rewards, effects, drops
		}
		return f.b(0).b(0).get();                           // shops, quests
	}

	// ---------------------------------------------------------------- c.bin: stage offsets, counts, class table
	static final int ANIMS = 11, MOTIONS = 12, TILE_SPRITES = 1;
	/**
	 * Anim ids each stage loads. Every anim an actor of that stage uses in [6] is in its list, and
	 * stage 1's list also holds the fireball, 9.
	 */
	static final int[][] STAGE_ANIMS = { { 0, 1, 2, 3, 7, 8, 10 }, { 0, 1, 3, 4, 5, 6, 7, 9 } };
	// class id = record [0]: {classType, flags (1 hit by the hero, 2 solid), kinds (8 stage config, 64 drop template)}
	static final int[][] CLASS_TABLE = { { 0, 2, 0 }, { 10, 2, 0 }, { 20, 3, 0 }, { 51, 0, 0 }, { 60, 1, 0 }, { 1, 0, 8 },
			{ 1, 0, 0 }, { 101, 0, 0 }, { 120, 3, 0 }, { 1, 2, 0 }, { 51, 0, 64 }, { 8, 0, 0 }, { 9, 0, 0 } };
	/**
	 * Rows of CLASS_TABLE, stored in record [0].
	 */
	static final int HERO = 0, NPC = 1, ENEMY = 2, PICKUP = 3, CRATE = 4, CONFIG = 5, TRIGGER = 6, PROMPT = 7, BOSS = 8, SIGN = 9, DROP = 10;

	static byte[] cBin(byte[][] stages) {
		// stages.length + 1 offsets, the last being the total length.
		Bin c = new Bin().b(stages.length).i(offsets(stages));
		c.s(0, 0, 0, 0).s(ANIMS, TILE_SPRITES, MOTIONS);   // icon anim 0, fx anim 0, counts
		for (int[] list : STAGE_ANIMS) c.s(list.length).s(list);
		c.b(CLASS_TABLE.length);
		// Each row is written with its own index, so a record's [0] picks its row here.
		for (int i = 0; i < CLASS_TABLE.length; i++) c.s(i, CLASS_TABLE[i][0]).b(CLASS_TABLE[i][1], CLASS_TABLE[i][2], 0);
		return c.get();
	}

	// ---------------------------------------------------------------- e.bin: the boss's fireball (frame event type 3)
	static byte[] eBin() {
		Bin e = new Bin().s(1).s(4);                        // rects[0] = event type 3: frames group 0 for each facing
		for (int d = 0; d < 4; d++) e.s(0, 0, 0, 0);
		// kind 1 aims at the hero: anim 9 action 0, speed 4, vanish on hit, spawn 16 above, stop on walls
		e.s(1).s(1).s(1, 9, 0, 0, 0, 4, -1, 0, 0, 0, -16, 32, 0, 0);
		return e.s(0).s(0).s(0).get();
	}

	// ---------------------------------------------------------------- n.bin: stage texts (key prompt waves)
	static final String[][] TEXTS = { { "", "请按2键和8键", "28", "请按4键和6键", "46", "请按5键", "5", "考验完成!" }, { "" } };

	static byte[] nBin() {
		byte[][] secs = new byte[TEXTS.length][];
		for (int k = 0; k < secs.length; k++) secs[k] = new Bin().s(TEXTS[k].length).utf(TEXTS[k]).get();
		// Section count, then offsets(), then the sections back to back. l.bin, i.bin and s.bin
		// use the same offsets shape.
		return new Bin().s(secs.length).i(offsets(secs)).raw(cat(secs)).get();
	}

	// ---------------------------------------------------------------- l.bin: actor records and cut-scenes
	static int tx(int t) { return t * 16 + 8; }
	/**
	 * Near the tile's bottom edge, where actors stand: row 9 gives 158, and row 4 gives 78.
	 */
	static int ty(int t) { return t * 16 + 14; }

	// fields [0] class, [1] id, [2] flags, [5] script, [6] anim, [8] x, [9] y, [15] facing, then (index, value) pairs
	static short[] rec(int len, int cls, int id, int flags, int script, int anim, int x, int y, int face, int... more) {
		// len must exceed every index set, or the array store throws. Enemies take 45 for [44],
		// and the prompt takes 30 for [26].
		short[] r = new short[len];
		r[0] = (short) cls; r[1] = (short) id; r[2] = (short) flags; r[5] = (short) script; r[6] = (short) anim;
		r[8] = (short) x; r[9] = (short) y; r[15] = (short) face;
		// The pairs are applied last, so they override the fixed fields.
		for (int k = 0; k < more.length; k += 2) r[more[k]] = (short) more[k + 1];
		return r;
	}

	// enemy: [18] respawn x8, [19,20] sight width/range, [25,26] attack range/width, [27..30] variant %,
	// [31,32] innate buffs, [33] class row, [34] level, [35,36] drop on/%, [42] AI, [44] buff level
	static short[] enemy(int cls, int id, int anim, int x, int y, int ai, int row, int... more) {
		// Defaults come first so the caller's pairs override them. For example, the boss sets [15]
		// 3, [18] 0, [25,26] 120 and 160, and [34] level 2.
		int[] base = { 18, 30, 19, 256, 20, 100, 25, 30, 26, 96, 27, 100, 31, -1, 32, -1, 33, row, 34, 1, 35, 0, 36, 30, 42, ai, 44, 1 };
		int[] all = new int[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		// Enemies have no script (-1) and start facing 0 unless [15] is overridden.
		return rec(45, cls, id, 2 | 8 | 16, -1, anim, x, y, 0, all);
	}

	static final int LIVE = 2 | 8 | 16, TRIG = 2 | 4 | 8;

	static byte[] stage0() {
		// Ids run from 0 in array order. The tests index actors[4] (the wanderer) and actors[8]
		// (the messenger) by these ids.
		short[][] r = {
				rec(20, HERO, 0, LIVE, -1, 1, tx(5), ty(5), 3),
				rec(20, NPC, 1, LIVE, 0, 2, tx(10), ty(5), 3, 10, tx(10) - 16, 12, tx(10) + 16, 13, ty(5) + 8, 11, ty(5) - 32, 17, 32767),
				rec(20, PICKUP, 2, LIVE | 32, -1, 7, tx(5), ty(9), 0),               // HP potion, kept when taken (flag 32)
				rec(20, CRATE, 3, LIVE, -1, 8, tx(10), ty(9), 4, 16, 100, 18, 20),  // drops item row [15] = 4 (MP potion)
				enemy(ENEMY, 4, 3, tx(14), ty(16), 0, 1),                             // wanderer
				rec(20, CONFIG, 5, 0, -1, -1, 0, 0, 0, 16, 0, 17, -1, 18, 0),        // [15] 0 = clouds
				rec(20, DROP, 6, 8 | 16, -1, 7, 0, 0, 0, 7, 2),                      // drop template (bag)
				rec(20, TRIGGER, 7, TRIG, 1, -1, tx(5), ty(12), 0, 10, 64, 11, 192, 12, 111, 13, 223),
				rec(20, TRIGGER, 8, 2 | 4, -1, 2, 232, 206, 3),                      // messenger, hidden until the cut-scene
				rec(20, SIGN, 9, LIVE, 2, 10, tx(15), ty(9), 0),
				rec(30, PROMPT, 10, 2, -1, -1, 0, 0, 0, 16, 1, 17, 3, 18, 7, 19, 1, 20, 2, 22, 3, 23, 4, 25, 5, 26, 6),
				rec(20, TRIGGER, 11, TRIG, 3, -1, 160, 446, 0, 10, 144, 11, 432, 12, 175, 13, 463) };
		// cut-scene 0: the messenger walks in from the right, waits, walks back and hides
		Bin t = new Bin().b(1).s(100).b(1).s(8).b(4);
		// The messenger enters at x 232, reaches 120 by time 40, turns right at 60, and is back at
		// 232 and hidden by 95. Mode 8 ends the scene.
		node(t, 0, 3, 232, 206, 0);
		node(t, 40, 0, 120, 206, 0);
		node(t, 60, 3, 120, 206, 1);
		node(t, 95, 3, 232, 206, 2 | 8);
		return stage(0, r, t.get());
	}

	static byte[] stage1() {
		short[][] r = {
				rec(20, HERO, 0, LIVE, -1, 1, tx(10), ty(4), 3),
				rec(20, CONFIG, 1, 0, -1, -1, 0, 0, 1, 16, 0, 17, -1, 18, 0),        // [15] 1 = fireflies
				rec(20, DROP, 2, 8 | 16, -1, 7, 0, 0, 0, 7, 2),
				rec(20, TRIGGER, 3, TRIG, 0, -1, 160, 32, 0, 10, 144, 11, 16, 12, 175, 13, 47),
				enemy(ENEMY, 4, 3, tx(4), ty(8), 0, 1),                               // wanderer
				enemy(ENEMY, 5, 4, tx(16), ty(8), 1, 2, 31, 1),                       // chaser, poisons on hit
				enemy(ENEMY, 6, 5, tx(10), ty(22), 3, 2, 27, 40, 28, 70, 29, 90, 30, 100),   // combo
				enemy(BOSS, 7, 6, tx(10), ty(14), 1, 3, 15, 3, 18, 0, 25, 120, 26, 160, 27, 30, 28, 100, 34, 2, 36, 100) };
		// No cut-scenes, just a zero count.
		return stage(1, r, new Bin().b(0).get());
	}

	// time, action, x, y, mode (1 face right, 2 hide, 8 end)
	static void node(Bin t, int time, int action, int x, int y, int mode) {
		// Time as a short, action and 0 as bytes, position as shorts, mode as a byte: 8 bytes per
		// node.
		t.s(time).b(action, 0).s(x, y).b(mode);
	}

	static byte[] stage(int stageId, short[][] recs, byte[] trailers) {
		Bin b = new Bin().s(stageId, 0).i(0).s(0, recs.length).i(0);
		int off = 0;
		// Offsets are the running ends of the records, at 2 bytes per short. Two 20-short records
		// give 40, 80.
		for (short[] r : recs) b.i(off += r.length * 2);
		for (short[] r : recs) for (short v : r) b.s(v);
		return b.raw(trailers).get();
	}

	// ---------------------------------------------------------------- i.bin: maps (20x30, 16 px tiles), tileset, tile sprite
	static final int FLOOR = 0, WALL = 1, EXIT = 2, EVENT = 3;
	// pads {tile, x0, y0, x1, y1} in tiles
	static final int[][][] PADS = { { { EVENT, 4, 12, 6, 13 }, { EXIT, 9, 27, 10, 28 } }, { { EXIT, 9, 1, 10, 2 } } };

	static byte[] map(int[][] pads) {
		// 20 x 30 tiles of 16 px make a 320 x 480 map, as ScriptTest's camera check expects.
		int cols = 20, rows = 30;
		byte[] l0 = new byte[cols * rows], l1 = new byte[cols * rows], l2 = new byte[cols * rows];
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++) {
				// The border ring is wall on layer 0 and 1 on layer 2.
				boolean wall = x == 0 || y == 0 || x == cols - 1 || y == rows - 1;
				l0[y * cols + x] = (byte) (wall ? WALL : FLOOR);
				l1[y * cols + x] = (byte) 0xFF;
				l2[y * cols + x] = (byte) (wall ? 1 : 0);
			}
		for (int[] p : pads)
			for (int y = p[2]; y <= p[4]; y++)
				for (int x = p[1]; x <= p[3]; x++) l0[y * cols + x] = (byte) p[0];
		return new Bin().s(cols, rows).b(16, 16, 0, 0).raw(l0).raw(l1).raw(l2).get();
	}

	static byte[] iBin() {
		byte[][] maps = { map(PADS[0]), map(PADS[1]) };
		// static tileset 0: sprite 0 with 4 frames; tileSheetA (sprite, frame), tileSheetB (A index, transform)
		byte[] tileset = new Bin().b(1).s(0).s(0).b(4).b(0, 0, 0, 1, 0, 2, 0, 3).b(4).b(0, 0, 1, 0, 2, 0, 3, 0).get();
		byte[] dynamic = new Bin().b(0).b(0).b(0).get();
		byte[] tiles = tileSheet().record();
		return new Bin().b(0).i(0).b(maps.length).i(offsets(maps)).raw(cat(maps))
				.b(1).i(0, tileset.length).raw(tileset).b(1).i(0, dynamic.length).raw(dynamic)
				.i(0, tiles.length).raw(tiles).get();
	}

	// ---------------------------------------------------------------- q.bin: help and about
	static byte[] qBin() {
		String[] help = { "[C=2]操作说明[/C]|", "方向键或2、4、6、8键:移动|", "连按两下方向键:冲刺|", "5键:攻击、确定、交谈,连按可连击|",
				"7键、9键:施放技能(向村长学习)|", "*键:生命药剂 #键:功力药剂|", "左软键:角色状态|", "右软键:系统菜单|",
				"面对人物或石碑按5键交谈,走上蓝色传送点切换场景。|", "[C=2]游戏流程[/C]|", "先向村长请教,学会两招技能并可存档。|",
				"打碎木箱可得功力药剂,击败妖怪获得经验升级。|", "石碑前有按键考验,南边传送点通往妖林。" };
		String[] about = { "[C=2]关于[/C]|", "测试用的小世界,美术均为占位图。|", "版本 1.0" };
		// The line counts here are ints, not shorts.
		return new Bin().i(help.length).utf(help).i(about.length).utf(about).get();
	}

	// ---------------------------------------------------------------- s.bin: variables, ActorDef, scripts, dialogs, choices
	static byte[] sBin() {
		Bin v = new Bin().s(60);
		// Variable 0 is type 2 (cleared on each stage entry) and the other 59 are type 1. The NPC
		// script keeps its first-talk flag in variable 1.
		for (int i = 0; i < 60; i++) v.b(i == 0 ? 2 : 1);
		v.s(1).b(0, 0).utf("主角", "", "", "").b(0, 0, 0, 0);   // ActorDef: slot 0, no point blocks
		// stage 0: 0 NPC (talk once, bind skills 0/1 to keys 7/9, offer to save), 1 pan + cut-scene,
		// 2 stone tablet (key prompt), 3 exit to stage 1
		Script npc = new Script().ifvar(1, 0, "known").dialog(0, 1, 0).setvar(1, 1).label("known")
				.bind(0, 0, 0).bind(0, 1, 1).dialog(0, 1, 1).select(0).ifsel(0, 0, "end").save().dialog(1, 1, 2)
				.label("end").end();
		Script pan = new Script().dialog(3, 0, 3).pan(160, 440, 6).trailer(8).end();
		Script sign = new Script().dialog(4, 9, 4).prompt(10).end();
		Script exit0 = new Script().stage(1, tx(10), ty(4), 3).end();
		// Script index = actor record [5]: NPC 0, trigger 7 1, sign 9 2, trigger 11 3. In the NPC
		// script, IFVAR skips the first page once var 1 is set, and IFSEL jumps to end unless
		// choice 0 is 0, so SAVE and dialog 2 run only on yes. Dialog indexes are list positions.
		byte[] s0 = section(new Script[] { npc, pan, sign, exit0 },
				new String[] { "少侠你好,我是村长。|近来村外妖怪横行,你要多加小心。|按<5键>攻击,连续按下可以连击。",
						"我传你两招:<7键>一剑封喉,<9键>天罗地网。", "游戏已存档。", "远处似乎有动静……", "按键考验" },
				new String[][] { { "是否存档?", "是", "否" } });
		// Stage 1's single script, run by its trigger 3: back to stage 0 at (168, 398), facing 2.
		byte[] s1 = section(new Script[] { new Script().stage(0, tx(10), ty(24), 2).end() }, new String[0], new String[0][]);
		byte[][] secs = { s0, s1 };
		return v.s(secs.length).i(offsets(secs)).raw(cat(secs)).get();
	}

	// dialog markup: '|' line break (sign 0), '<' red (sign 2, palette 2), '>' default colour (sign 3)
	static byte[] section(Script[] scripts, String[] dialogs, String[][] selects) {
		Bin b = new Bin().s(scripts.length);
		for (Script s : scripts) {
			byte[] code = s.get();
			b.s(code.length).raw(code);
		}
		b.s(dialogs.length);
		for (String d : dialogs) {
			StringBuilder text = new StringBuilder();
			List<Integer> signs = new ArrayList<>();
			for (char c : d.toCharArray()) {
				// Markup chars are dropped, and each adds a (text position, sign, value) triple.
				// For example, "按<5键>攻击" gives the text "按5键攻击" with (1, 2, 2) and (3, 3, 0).
				int type = "|<>".indexOf(c);
				if (type < 0) text.append(c);
				else signs.addAll(List.of(text.length(), type == 0 ? 0 : type + 1, type == 1 ? 2 : 0));
			}
			// The sign count is the number of triples.
			b.utf(text.toString()).s(signs.size() / 3);
			for (int x : signs) b.s(x);
		}
		b.s(selects.length);
		for (String[] s : selects) b.utf(s[0]).b(s.length - 1).utf(java.util.Arrays.copyOfRange(s, 1, s.length));
		return b.get();
	}

	/**
	 * Jump targets are written as a 0 short and patched in get() with the label's byte offset, so
	 * a label may come after its jump. An unknown label makes indexOf return -1, and at.get then
	 * throws.
	 */
	static final class Script extends Bin {
		final List<String> labels = new ArrayList<>();
		final List<Integer> at = new ArrayList<>();
		final List<Object[]> jumps = new ArrayList<>();

		Script end() { b(0); return this; }
		Script dialog(int mode, int actor, int index) { b(1, mode).s(actor, index); return this; }
		Script select(int slot) { b(2, slot); return this; }
		Script ifsel(int slot, int value, String to) { b(3, slot, value); return jump(to); }
		Script setvar(int index, int value) { b(4).s(index, value); return this; }
		Script ifvar(int index, int value, String to) { b(5).s(index, value); return jump(to); }
		Script pan(int x, int y, int speed) { b(6).s(x, y, speed); return this; }
		Script trailer(int actor) { b(7).s(actor); return this; }
		Script stage(int stage, int x, int y, int facing) { b(8, stage).s(x, y, facing); return this; }
		Script save() { b(9); return this; }
		Script prompt(int actor) { b(10).s(actor); return this; }
		Script bind(int row, int column, int value) { b(11, row, column).i(value); return this; }
		Script label(String name) { labels.add(name); at.add(size()); return this; }
		/**
		 * Records where the 0 placeholder starts, after the opcode's other arguments.
		 */
		Script jump(String to) { jumps.add(new Object[] { size(), to }); s(0); return this; }

		byte[] get() {
			byte[] code = super.get();
			for (Object[] j : jumps) {
				int pos = (Integer) j[0], target = at.get(labels.indexOf(j[1]));
				// Big-endian like the rest of the file. For example, target 37 gives 0x00, 0x25.
				code[pos] = (byte) (target >> 8);
				code[pos + 1] = (byte) target;
			}
			return code;
		}
	}

	// ---------------------------------------------------------------- ani/<id>a.bin and ani/<id>m.bin
	static final int[] Z = { 0, 0, 0, 0 };

	static void animations() throws IOException {
		// The index is the motion id, the number in ani/<id>m.bin and in each Anim's motion list.
		Sheet[] m = new Sheet[MOTIONS];
		m[0] = fxSheet();
		m[1] = figure("hero", 0x3060E0, 16, 24);
		m[2] = figure("npc", 0x30B040, 16, 24);
		m[3] = figure("wolf", 0x907050, 16, 20);
		m[4] = figure("bandit", 0xC03030, 16, 20);
		m[5] = figure("ninja", 0x9030C0, 16, 20);
		m[6] = figure("boss", 0x801010, 32, 40);
		m[7] = new Sheet("items").add(8, 10, flat(0xFF4040)).add(8, 10, flat(0x4080FF)).add(12, 10, flat(0xE0C040));
		m[8] = new Sheet("crate").add(16, 16, figure(0xA06020)).add(16, 16, flat(0xE0A060)).add(16, 8, flat(0x804010)).add(16, 6, flat(0x603010));
		m[9] = new Sheet("fireball").add(8, 8, flat(0xFF8000)).add(8, 8, flat(0xFFE000));
		m[10] = new Sheet("slash").add(22, 12, flat(0xB0FFFFFF)).add(12, 22, flat(0xB0FFFFFF)).add(36, 30, flat(0x90FFFFE0))
				.add(34, 34, flat(0x90FFFFE0)).add(18, 8, flat(0xC0FFD0D0)).add(8, 18, flat(0xC0FFD0D0));
		m[11] = new Sheet("tablet").add(16, 24, figure(0x909090));
		for (int i = 0; i < m.length; i++) {
			save("ani/" + i + "m.bin", m[i].record());
			m[i].png();
		}
		// The index is the anim id used in record [6] and in e.bin (fireball 9). simple(7, 3, 10)
		// makes the items anim, 7.
		Anim[] a = { fx(), hero(), npc(), enemy(3, 16, 20, 1), enemy(4, 16, 20, 2), enemy(5, 16, 20, 2), boss(), simple(7, 3, 10),
				crate(), fireball(), simple(11, 1, 24) };
		for (int i = 0; i < a.length; i++) save("ani/" + i + "a.bin", a[i].get());
	}

	static final class Anim extends Bin {
		final int[] motions;
		final Bin defs = new Bin();
		int nDefs, nActs;

		Anim(int... motions) { this.motions = motions; }

		// parts as (motion slot, sprite frame, dx, dy) groups
		int def(int[] body, int[] attack, int... parts) {
			defs.b(parts.length / 4);
			for (int k = 0; k < parts.length; k += 4) defs.b(parts[k]).s(parts[k + 1], parts[k + 2], parts[k + 3]);
			defs.s(body).s(attack);
			// act() takes the returned index as its frame def.
			return nDefs++;
		}

		// frames as (frame def, ticks, word1) triples
		Anim act(int step, int... frames) {
			s(step, frames.length / 3);
			// word0 = def | ticks << 10. For example, def 3 for 4 ticks gives 3 | 4096 = 4099.
			// Defs above 1023 or ticks above 31 would run into other bits.
			for (int k = 0; k < frames.length; k += 3) s(frames[k] | frames[k + 1] << 10, frames[k + 2]);
			nActs++;
			return this;
		}

		Anim times(int n, int step, int... frames) {
			for (int k = 0; k < n; k++) act(step, frames);
			return this;
		}

		byte[] get() {
			// Layout: motion count and ids, def count and defs, then action count and actions.
			return new Bin().s(motions.length).s(motions).s(nDefs).raw(defs.get()).s(nActs).raw(super.get()).get();
		}
	}

	// hero, >= 60 actions: 0-2 idle, 3-5 walk, 6-8 dash, 9-20 attack combo 0-3 (L/R, up, down),
	// 21-38 skill variants 0-5, 39-47 charge, 48-56 hurt, 57-59 death
	static Anim hero() {
		// Slot 0 is the figure sheet, and slot 1 is the slash sheet (motion 10).
		Anim h = new Anim(1, 10);
		int[] b = { -8, -24, 8, 0 };
		int idle = h.def(b, Z, 0, 0, -8, -24), step = h.def(b, Z, 0, 0, -8, -25), wind = h.def(b, Z, 0, 0, -6, -24);
		int hurt = h.def(b, Z, 0, 1, -8, -24), cast = h.def(b, Z, 0, 3, -8, -24);
		int dead = h.def(new int[] { -8, -12, 8, 0 }, Z, 0, 2, -8, -12);
		int[] hit = { h.def(b, new int[] { -30, -22, -4, 0 }, 0, 0, -8, -24, 1, 0, -30, -20),
				h.def(b, new int[] { -10, -48, 10, -20 }, 0, 0, -8, -24, 1, 1, -6, -46),
				h.def(b, new int[] { -10, -4, 10, 24 }, 0, 0, -8, -24, 1, 1, -6, 0) };
		int[] big = { h.def(b, new int[] { -44, -30, -4, 4 }, 0, 3, -8, -24, 1, 2, -42, -28),
				h.def(b, new int[] { -20, -60, 20, -16 }, 0, 3, -8, -24, 1, 3, -17, -58),
				h.def(b, new int[] { -20, -6, 20, 36 }, 0, 3, -8, -24, 1, 3, -17, 0) };
		// 0x600 puts step 6 in bits 8-11 of word1 on the dash frames.
		h.times(3, 0, idle, 10, 0).times(3, 3, step, 4, 0, idle, 4, 0).times(3, 0, step, 2, 0x600, idle, 2, 0x600, step, 2, 0x600);
		for (int d = 0; d < 3; d++)
			for (int s = 0; s < 4; s++) h.act(0, wind, 2, 0, hit[d], 3, s == 3 ? 0x3200 : 0x2200, idle, 3, 0);
		for (int v = 0; v < 6; v++)
			for (int d = 0; d < 3; d++)
				if (v == 0 || v == 3 || v == 4) // strike variants: three hits
					h.act(0, cast, 3, 0, big[d], 2, 0x5000, cast, 2, 0, big[d], 2, 0x2000, cast, 2, 0, big[d], 2, 0x2000, idle, 3, 0);
				else
					h.act(0, cast, 4, 0, idle, 2, 0, cast, 4, 0, idle, 2, 0, cast, 4, 0);
		for (int p = 0; p < 3; p++)
			for (int d = 0; d < 3; d++)
				if (p == 2) h.act(0, hit[d], 3, 0x3000, idle, 4, 0);
				else h.act(0, p == 0 ? wind : cast, 6, 0);
		// 0x200 sets step 2 on every hurt frame.
		return h.times(9, 0, hurt, 3, 0x200, hurt, 3, 0x200).times(3, 0, hurt, 8, 0, dead, 20, 0);
	}

	// enemy, >= 33 actions: 0-2 idle, 3-5 walk, 6-17 attack variants (L/R 6-9, up 10-13, down 14-17),
	// 18-26 hurt, 27-29 state 7, 30-32 death
	static Anim enemy(int motion, int w, int hgt, int walk) {
		Anim a = new Anim(motion, 10);
		int[] b = { -w / 2, -hgt, w / 2, 0 };
		int idle = a.def(b, Z, 0, 0, -w / 2, -hgt), step = a.def(b, Z, 0, 0, -w / 2, -hgt - 1), wind = a.def(b, Z, 0, 0, 2 - w / 2, -hgt);
		int hurt = a.def(b, Z, 0, 1, -w / 2, -hgt), dead = a.def(new int[] { -w / 2, -hgt / 2, w / 2, 0 }, Z, 0, 2, -w / 2, -hgt / 2);
		int[] hit = { a.def(b, new int[] { -30, -20, -4, 0 }, 0, 0, -w / 2, -hgt, 1, 4, -26, -14),
				a.def(b, new int[] { -10, -44, 10, -14 }, 0, 0, -w / 2, -hgt, 1, 5, -4, -38),
				a.def(b, new int[] { -10, -4, 10, 24 }, 0, 0, -w / 2, -hgt, 1, 5, -4, 0) };
		a.times(3, 0, idle, 10, 0).times(3, walk, step, 5, 0, idle, 5, 0);
		for (int d = 0; d < 3; d++) a.times(4, 0, wind, 4, 0, hit[d], 3, 0x1000, idle, 4, 0);
		return a.times(9, 0, hurt, 3, 0x200, hurt, 3, 0x200).times(3, 0, idle, 6, 0).times(3, 0, hurt, 10, 0, dead, 20, 0);
	}

	// boss (HeroActor): faces down; attack variant 1 fires the fireball (word1 event type 3), the others claw
	static Anim boss() {
		Anim a = new Anim(6, 10);
		int[] b = { -16, -40, 16, 0 };
		int idle = a.def(b, Z, 0, 0, -16, -40), hurt = a.def(b, Z, 0, 1, -16, -40), cast = a.def(b, Z, 0, 3, -16, -40);
		int dead = a.def(new int[] { -16, -20, 16, 0 }, Z, 0, 2, -16, -20);
		int claw = a.def(b, new int[] { -22, -6, 22, 36 }, 0, 0, -16, -40, 1, 3, -17, 0);
		a.times(3, 0, idle, 10, 0).times(3, 1, idle, 10, 0);
		for (int d = 0; d < 3; d++)
			for (int s = 0; s < 4; s++)
				if (s == 1) a.act(0, cast, 8, 0, cast, 2, 0x1003, idle, 8, 0);
				else a.act(0, cast, 6, 0, claw, 3, 0x3000, idle, 6, 0);
		return a.times(9, 0, hurt, 3, 0, hurt, 3, 0).times(3, 0, idle, 6, 0).times(3, 0, hurt, 10, 0, dead, 24, 0);
	}

	static Anim npc() {
		Anim a = new Anim(2);
		int[] b = { -8, -24, 8, 0 };
		int idle = a.def(b, Z, 0, 0, -8, -24), step = a.def(b, Z, 0, 0, -8, -25);
		return a.times(3, 0, idle, 10, 0).times(3, 1, step, 6, 0, idle, 6, 0);
	}

	// one still action per sprite frame (pick-ups: 0 HP potion, 1 MP potion, 2 drop bag; tablet)
	static Anim simple(int motion, int n, int hgt) {
		Anim a = new Anim(motion);
		int[] w = motion == 7 ? new int[] { 8, 8, 12 } : new int[] { 16 };
		// The body is one pixel wider than the art on each side and above it.
		for (int k = 0; k < n; k++) a.def(new int[] { -w[k] / 2 - 1, -hgt - 1, w[k] / 2 + 1, 0 }, Z, 0, k, -w[k] / 2, -hgt);
		for (int k = 0; k < n; k++) a.act(0, k, 10, 0);
		return a;
	}

	// breakable: 0 idle, 1 hit, 2 break
	static Anim crate() {
		Anim a = new Anim(8);
		int[] b = { -8, -16, 8, 0 }, low = { -8, -8, 8, 0 };
		int whole = a.def(b, Z, 0, 0, -8, -16), hit = a.def(b, Z, 0, 1, -8, -16);
		int broken = a.def(low, Z, 0, 2, -8, -8), debris = a.def(low, Z, 0, 3, -8, -6);
		return a.act(0, whole, 10, 0).act(0, hit, 3, 0, whole, 3, 0, hit, 3, 0).act(0, broken, 5, 0, debris, 5, 0);
	}

	// fireball: one loop is its lifetime (36 frames); word1 != 0 on every frame so each frame tests hits
	static Anim fireball() {
		Anim a = new Anim(9);
		int[] b = { -4, -4, 4, 4 };
		a.def(b, Z, 0, 0, -4, -4);
		a.def(b, Z, 0, 1, -4, -4);
		int[] f = new int[36 * 3];
		// Defs 0 and 1 alternate each frame at one tick per frame, so the 36 frames last 36 ticks.
		for (int k = 0; k < 36; k++) { f[k * 3] = k & 1; f[k * 3 + 1] = 1; f[k * 3 + 2] = 0x1000; }
		return a.act(0, f);
	}

	// fx (anim 0), 59 actions: 0-2 hit, 3-5 crit, 8 level up, 17-26 / 27-36 damage digits (normal / crit),
	// 37 miss, 38-45 harmful buff start, 46 poison aura, 48-51 good buff start, 52 attack-up aura,
	// 53 heal cast, 54 strike cast, 57 death, 58 respawn; others blank
	static Anim fx() {
		Anim a = new Anim(0);
		int blank = a.def(Z, Z);
		// 59 slots so that index 58 exists. A null slot becomes a one-tick blank.
		int[][] acts = new int[59][];
		acts[0] = acts[1] = acts[2] = new int[] { a.def(Z, Z, 0, 0, -4, -20), 2, 0, a.def(Z, Z, 0, 0, -4, -22), 2, 0 };
		acts[3] = acts[4] = acts[5] = new int[] { a.def(Z, Z, 0, 1, -6, -22), 3, 0, a.def(Z, Z, 0, 1, -6, -24), 3, 0 };
		acts[8] = new int[] { a.def(Z, Z, 0, 23, -15, -44), 10, 0, a.def(Z, Z, 0, 23, -15, -50), 10, 0 };
		// Action 17 + d draws sprite frame 2 + d. Actions 17-26 show white 0-9 and 27-36 yellow
		// 0-9, which FightTest reads as (action - 17) % 10.
		for (int d = 0; d < 20; d++)
			acts[17 + d] = new int[] { a.def(Z, Z, 0, 2 + d, -3, -5), 8, 0, a.def(Z, Z, 0, 2 + d, -3, -11), 8, 0 };
		acts[37] = new int[] { a.def(Z, Z, 0, 22, -15, -5), 8, 0, a.def(Z, Z, 0, 22, -15, -11), 8, 0 };
		int bad = a.def(Z, Z, 0, 24, -5, -34), good = a.def(Z, Z, 0, 25, -5, -34);
		for (int k = 38; k <= 45; k++) acts[k] = new int[] { bad, 4, 0, blank, 2, 0, bad, 4, 0 };
		for (int k = 48; k <= 51; k++) acts[k] = new int[] { good, 4, 0, blank, 2, 0, good, 4, 0 };
		acts[46] = new int[] { a.def(Z, Z, 0, 26, -6, -30), 6, 0, a.def(Z, Z, 0, 26, -6, -33), 6, 0 };
		acts[52] = new int[] { a.def(Z, Z, 0, 27, -10, -2), 6, 0, a.def(Z, Z, 0, 27, -10, -3), 6, 0 };
		acts[53] = new int[] { a.def(Z, Z, 0, 28, -12, -28), 3, 0, a.def(Z, Z, 0, 28, -12, -32), 3, 0, a.def(Z, Z, 0, 28, -12, -36), 3, 0 };
		acts[54] = new int[] { a.def(Z, Z, 0, 29, -14, -30), 3, 0, blank, 2, 0, a.def(Z, Z, 0, 29, -14, -26), 3, 0 };
		acts[57] = new int[] { a.def(Z, Z, 0, 30, -8, -16), 6, 0, a.def(Z, Z, 0, 30, -8, -22), 6, 0 };
		acts[58] = new int[] { a.def(Z, Z, 0, 31, -8, -16), 6, 0, a.def(Z, Z, 0, 31, -8, -20), 6, 0 };
		for (int[] f : acts) a.act(0, f == null ? new int[] { blank, 1, 0 } : f);
		return a;
	}

	// ---------------------------------------------------------------- images
	interface Paint { void at(Graphics2D g, int x, int y, int w, int h); }

	static final class Sheet {
		final String name;
		final List<int[]> rects = new ArrayList<>();
		final List<Paint> paints = new ArrayList<>();
		int width, height;

		Sheet(String name) { this.name = name; }

		Sheet add(int w, int h, Paint p) {
			// Frames sit in one row, and x is the width so far.
			rects.add(new int[] { width, 0, w, h });
			paints.add(p);
			width += w;
			height = Math.max(height, h);
			return this;
		}

		byte[] record() {
			Bin b = new Bin().utf(name).s(rects.size());
			for (int[] r : rects) b.s(r);
			return b.get();
		}

		void png() throws IOException {
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			for (int k = 0; k < rects.size(); k++) {
				int[] r = rects.get(k);
				paints.get(k).at(g, r[0], r[1], r[2], r[3]);
			}
			write(name, img);
		}
	}

	/**
	 * Alpha counts only when the top byte is nonzero, so flat(0) paints opaque black.
	 */
	static Color c(int argb) { return new Color(argb, (argb >>> 24) != 0); }

	static Paint flat(int argb) { return (g, x, y, w, h) -> { g.setColor(c(argb)); g.fillRect(x, y, w, h); }; }

	// a flat body with a darker outline and an eye on the left (the art faces left)
	static Paint figure(int rgb) {
		return (g, x, y, w, h) -> {
			g.setColor(c(rgb).darker());
			g.fillRect(x, y, w, h);
			g.setColor(c(rgb));
			g.fillRect(x + 1, y + 1, w - 2, h - 2);
			g.setColor(Color.BLACK);
			g.fillRect(x + 2, y + 3, 2, 2);
		};
	}

	// character sprite frames: 0 normal, 1 hurt (paler), 2 dead (dark, half height), 3 casting (bluish)
	static Sheet figure(String name, int rgb, int w, int h) {
		Color base = c(rgb);
		return new Sheet(name).add(w, h, figure(rgb)).add(w, h, figure(mix(base, Color.WHITE).getRGB() & 0xFFFFFF))
				.add(w, h / 2, flat(base.darker().darker().getRGB())).add(w, h, figure(mix(base, Color.CYAN).getRGB() & 0xFFFFFF));
	}

	static Color mix(Color a, Color b) {
		return new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2, (a.getBlue() + b.getBlue()) / 2);
	}

	// 3x5 block font, one string of 15 bits per glyph (rows top to bottom)
	static final String GLYPHS = "0123456789/MISLVUPRGO";
	static final String[] FONT = { "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
			"111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111", "001001010100100",
			"101111111101101", "111010010010111", "111100111001111", "100100100100111", "101101101101010", "101101101101111",
			"111101111100100", "110101110101101", "111100101101111", "111101101101111" };

	// text with a 1-pixel dark shadow, each glyph 3x5 pixels times scale, 4 x scale apart
	static Paint text(String s, int scale, int rgb) {
		return (g, x, y, w, h) -> {
			for (int pass = 0; pass < 2; pass++) {
				g.setColor(pass == 0 ? new Color(0x201010) : c(rgb));
				for (int i = 0; i < s.length(); i++) {
					// A character outside GLYPHS gives index -1, and FONT[-1] then throws.
					String bits = FONT[GLYPHS.indexOf(s.charAt(i))];
					for (int p = 0; p < 15; p++)
						if (bits.charAt(p) == '1')
							g.fillRect(x + 1 - pass + (i * 4 + p % 3) * scale, y + 1 - pass + p / 3 * scale, scale, scale);
				}
			}
		};
	}

	static Paint oval(int argb) { return (g, x, y, w, h) -> { g.setColor(c(argb)); g.fillOval(x, y, w, h); }; }

	static Paint ring(int rgb) { return (g, x, y, w, h) -> { g.setColor(c(rgb)); g.drawOval(x, y, w - 1, h - 1); g.drawOval(x + 1, y + 1, w - 3, h - 3); }; }

	// fx frames: 0 spark, 1 crit spark, 2-11 white digits, 12-21 yellow digits, 22 MISS, 23 LVUP,
	// 24 harmful ring, 25 good ring, 26 poison, 27 attack aura, 28 heal, 29 strike flash, 30 death puff, 31 respawn
	static Sheet fxSheet() {
		Sheet s = new Sheet("fx").add(8, 8, oval(0xFFFFFFFF)).add(12, 12, oval(0xFFFFE040));
		// 7 x 11 fits one glyph at scale 2 with its shadow: 3 x 2 + 1 by 5 x 2 + 1.
		for (int d = 0; d < 20; d++) s.add(7, 11, text(String.valueOf(d % 10), 2, d < 10 ? 0xFFFFFF : 0xFFE040));
		// Four glyphs 8 px apart need 3 x 8 + 6 + 1 = 31 px.
		s.add(31, 11, text("MISS", 2, 0xC0C0C0)).add(31, 11, text("LVUP", 2, 0xFFD700));
		s.add(10, 10, ring(0xC040FF)).add(10, 10, ring(0x40FF40)).add(12, 4, oval(0xC040E040)).add(20, 4, oval(0xC0FF8000));
		return s.add(24, 24, oval(0x8040FF80)).add(28, 8, oval(0xC0FFFFA0)).add(16, 16, oval(0xA0808080)).add(16, 16, oval(0xA040FFFF));
	}

	// tile sprite frames: 0 floor, 1 wall, 2 exit pad, 3 event pad
	static Sheet tileSheet() {
		return new Sheet("tiles").add(16, 16, flat(0x5A7A4A)).add(16, 16, figure(0x4A3020)).add(16, 16, flat(0x3050C0))
				.add(16, 16, flat(0x8040A0));
	}

	static void images() throws IOException {
		tileSheet().png();
		BufferedImage num = image(66, 22);
		// The first 11 glyphs, "0123456789/", placed 6 px apart.
		for (int k = 0; k < 11; k++) text(GLYPHS.substring(k, k + 1), 1, 0xFFFFFF).at(num.createGraphics(), k * 6 + 1, 15, 6, 7);
		write("num_1", num);
		BufferedImage border = image(33, 20);
		Graphics2D g = border.createGraphics();
		figure(0xFFC790).at(g, 0, 8, 12, 12);
		flat(0xFFD700).at(g, 14, 0, 19, 20);
		g.setColor(c(0xC0FFFFBD));
		g.fillPolygon(new int[] { 0, 11, 5 }, new int[] { 1, 1, 8 }, 3);
		write("border", border);
		write("border2", paint(8, 16, oval(0x88000000)));
		BufferedImage ui = paint(240, 40, figure(0x302018));
		g = ui.createGraphics();
		flat(0).at(g, 27, 24, 80, 6);
		flat(0).at(g, 134, 24, 80, 6);
		flat(0).at(g, 34, 34, 172, 3);
		int[][] buttons = { { 38, 0x606060 }, { 68, 0x606060 }, { 152, 0xFF4040 }, { 182, 0x4080FF } };
		for (int[] btn : buttons) figure(btn[1]).at(g, btn[0], 0, 22, 22);
		text("7", 2, 0xFFFFFF).at(g, 45, 5, 8, 12);
		text("9", 2, 0xFFFFFF).at(g, 75, 5, 8, 12);
		write("uiImg", ui);
		write("uiImgHp", paint(80, 6, flat(0xE02020)));
		write("uiImgMp", paint(80, 6, flat(0x2060E0)));
		write("uiImgExp", paint(172, 3, flat(0xE0C020)));
		BufferedImage cover = paint(240, 320, flat(0x102040));
		flat(0x305080).at(cover.createGraphics(), 20, 60, 200, 120);
		text("RPG", 8, 0xFFD700).at(cover.createGraphics(), 72, 90, 96, 40);
		write("fengmian", cover);
		BufferedImage logo = paint(200, 80, flat(0xE08020));
		text("LOGO", 6, 0xFFFFFF).at(logo.createGraphics(), 55, 22, 90, 36);
		write("sp/gamelogo", logo);
		int[] logos = { 0xE04040, 0x40A040, 0x4060E0, 0xE0C040, 0xA040C0, 0x40C0C0 };
		for (int k = 0; k < 6; k++) write("sp/logo" + k, paint(40, 40, figure(logos[k])));
		write("sp/bg", paint(240, 320, flat(0xF0F0F0)));
		write("sp/logo51", paint(40, 40, figure(0x808080)));
		write("sp/logo52", paint(40, 40, figure(0x404040)));
		write("sp/moreGame", paint(120, 60, figure(0x4060A0)));
		write("cloud", paint(48, 24, oval(0xA0FFFFFF)));
		BufferedImage fly = image(24, 13);
		oval(0xFFE0FF40).at(fly.createGraphics(), 3, 3, 7, 7);
		oval(0x80C0FF40).at(fly.createGraphics(), 16, 4, 5, 5);
		write("firefly", fly);
	}

	static BufferedImage image(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

	static BufferedImage paint(int w, int h, Paint p) {
		BufferedImage img = image(w, h);
		p.at(img.createGraphics(), 0, 0, w, h);
		return img;
	}

	// ---------------------------------------------------------------- output helpers
	static class Bin extends DataOutputStream {
		interface IO { void run() throws IOException; }

		Bin() { super(new ByteArrayOutputStream()); }

		Bin io(IO r) {
			// Rethrown unchecked so the writers can chain and work inside lambdas.
			try { r.run(); } catch (IOException e) { throw new UncheckedIOException(e); }
			return this;
		}

		/**
		 * writeByte and writeShort keep the low 8 or 16 bits, so -1 becomes 0xFF or 0xFFFF.
		 */
		Bin b(int... v) { return io(() -> { for (int x : v) writeByte(x); }); }
		Bin s(int... v) { return io(() -> { for (int x : v) writeShort(x); }); }
		Bin s(short[] v) { return io(() -> { for (short x : v) writeShort(x); }); }
		Bin i(int... v) { return io(() -> { for (int x : v) writeInt(x); }); }
		/**
		 * Each string is a 2-byte length followed by modified UTF-8. A string over 65535 encoded
		 * bytes throws.
		 */
		Bin utf(String... v) { return io(() -> { for (String x : v) writeUTF(x); }); }
		Bin raw(byte[] v) { return io(() -> write(v)); }
		/**
		 * DataOutputStream does not buffer, so all the bytes are there without a flush.
		 */
		byte[] get() { return ((ByteArrayOutputStream) out).toByteArray(); }
	}

	// {0, len0, len0+len1, ...}: section offsets with the end as the last entry
	static int[] offsets(byte[][] secs) {
		int[] o = new int[secs.length + 1];
		// For example, lengths 10 and 6 give {0, 10, 16}.
		for (int k = 0; k < secs.length; k++) o[k + 1] = o[k] + secs[k].length;
		return o;
	}

	static byte[] cat(byte[][] secs) {
		Bin b = new Bin();
		for (byte[] s : secs) b.raw(s);
		return b.get();
	}

	static void save(String name, byte[] data) throws IOException {
		File f = new File(dir, name);
		// Creates ani/ and sp/ as needed.
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
	}

	static void write(String name, BufferedImage img) throws IOException {
		File f = new File(dir, name + ".png");
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
	}
}
