/**
 * Shared flag state: two counters, an enabled table that starts null, and a mode starting at 0;
 * test returns false for every input and reset changes nothing.
 */
public final class Flags {
	public static int[] counts;
	public static boolean[] enabled;
	public static short mode;

	static {
		counts = new int[2];
		enabled = null;
		mode = 0;
	}

	public static boolean test(byte flag, int count) {
		return false;
	}

	public static final void reset(byte flag) {
	}
}
