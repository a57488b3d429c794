/**
 * A skill of the hero or of a follower: one row of GameData's skill tables.
 * data = {type (0 strike, 1 self-buff on cast, 2 passive), kind, level, uses, result variant,
 * cooldown}.
 */
public final class Animation {
	public short[] data;
	short id;

	public final int getType() {
		return this.data[0];
	}

	// adds each (buff id, attribute value) pair to the owner at the skill's level
	public final void activate(Level owner) {
		final short[] buffs = this.getBuffs();
		// Entries come in pairs, so the table length is even. The byte index limits it to 127
		// entries.
		for (byte i = 0; i < buffs.length; i += 2) {
			// Every buff is added at the skill's level, data[2].
			owner.addBuff((byte)buffs[i], (byte)this.data[2], buffs[i + 1]);
		}
	}

	public final short[] getBuffs() {
		return GameData.skillLinks[this.id];
	}

	// 0 mp cost, 1 energy cost, 2 power, 3 uses per level, 4 cooldown frames
	public final short getParam(byte param) {
		return GameData.skillParams[this.id][param];
	}
}
