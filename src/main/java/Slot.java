/**
 * A record with state, label and value; its fifteen items start at -1, and the shared slots table
 * starts null.
 */
public final class Slot {
	public static short count;
	public static Slot[] slots;
	public byte state;
	public String label;
	public short value;
	public byte[] items;

	static {
		Slot.count = 0;
		Slot.slots = null;
	}

	public Slot() {
		this.items = new byte[15];
		this.value = 0;
		for (int i = 0; i < 15; ++i) {
			this.items[i] = -1;
		}
	}
}
