/**
 * An inventory entry. id packs category (bits 28-31: 0 equipment, 1 consumable), table row
 * (20-27), own-stats flag (16-19) and, for equipment, a serial (0-15).
 */
public final class Item {
	public int id;
	public short count;
	public boolean equipped;
	public short[] stats;

	public final int getField(int mask) {
		int value = this.id & mask;
		// Shifts down to the mask's lowest set bit. A zero mask never ends the loop. With mask
		// 0x0FF00000, row 5 comes back as 5.
		for (; (mask & 1) == 0; mask >>>= 1) {
			value >>>= 1;
		}
		return value;
	}

	public final void setField(final int mask, int value) {
		// The value is shifted up to the mask's position, and bits outside the mask are dropped.
		for (int m = mask; (m & 1) == 0; m >>>= 1) {
			value <<= 1;
		}
		this.id = this.id & ~mask | value & mask;
	}

	// consumables only: 0 used at once, 1 timed (dropped by removeTimedItems)
	public final int getKind() {
		return GameData.itemStats[this.getField(0x0FF00000)][0];
	}

	// the 12 stat bonuses; a consumable's are its hp gain [0] and mp gain [2]
	public final short[] getBonuses() {
		if (this.stats == null) {
			final short[] row = GameData.itemStats[this.getField(0x0FF00000)];
			// Only hp [0] and mp [2] are filled; the other ten stay zero. The array is cached in
			// stats.
			this.stats = new short[12];
			this.stats[0] = row[1];
			this.stats[2] = row[2];
		}
		return this.stats;
	}
}
