/**
 * Constant tables shared by implementing classes. frameSets and animIds are rows of short ids in
 * groups of four, and each group repeats its first id. skillKeyMasks holds 256 and 512, the masks
 * KeyState.toKeyMask gives for key codes 55 and 57.
 */
public interface FrameTable {
	public static final short[][] frameSets = { { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 },
			{ 0, 0, 1, 2 }, { 3, 3, 4, 5 },
			{ 6, 6, 10, 14, 7, 7, 11, 15, 8, 8, 12, 16, 9, 9, 13, 17 }, { 18, 18, 21, 24, 19, 19,
					22, 25, 20, 20, 23, 26 }, { 27, 27, 28, 29 }, { 30, 30, 31, 32 },
			{ 3, 3, 4, 5 }, { 3, 3, 4, 5 }, };
	/**
	 * The key masks of the two skill keys, 7 and 9.
	 */
	public static final int[] skillKeyMasks = { 256, 512 };
	public static final short[][] animIds = {
			{ 0, 0, 1, 2 },
			{ 3, 3, 4, 5 },
			{ 0, 0, 1, 2 },
			{ 0, 0, 1, 2 },
			{ 3, 3, 4, 5 },
			{ 9, 9, 13, 17, 10, 10, 14, 18, 11, 11, 15, 19, 12, 12, 16, 20 },
			{ 48, 48, 49, 50, 51, 51, 52, 53, 54, 54, 55, 56 },
			{ 0, 0, 1, 2 },
			{ 57, 57, 58, 59 },
			{ 6, 6, 7, 8 },
			{ 21, 21, 22, 23, 24, 24, 25, 26, 27, 27, 28, 29, 30, 30, 31, 32, 33, 33, 34, 35, 36,
					36, 37, 38 },
			{ 39, 39, 40, 41, 42, 42, 43, 44, 45, 45, 46, 47 }, };
	/**
	 * Always true: CLDC interfaces hold no method bodies.
	 */
	public static final boolean ready = true;
}
