import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds skills and items from GameData's tables, and saves and loads skills.
 */
public final class ItemFactory {
	public static final Animation createSkill(final short id) {
		final Animation skill = new Animation();
		final short[] row = GameData.skillStats[id];
		skill.id = id;
		// A new skill starts at level 1 with 0 uses and cooldown 0; row[2] is not copied.
		skill.data = new short[] { row[0], row[1], 1, 0, row[3], 0 };
		return skill;
	}

	// x is the own-stats flag (bits 16-19)
	public static final Item create(final short category, final short index, final byte x) {
		final Item item = new Item();
		// index must fit 8 bits and x 4 bits, or they spill into the neighbouring fields.
		item.id = category << 28 | index << 20 | x << 16;
		item.count = 1;
		return item;
	}

	// the id create(1, i, 0) gives: rows 0-3 are hp potions, 4-7 mp potions
	public static final int quickSlotItem(final short i) {
		// i = 5 gives 0x10500000.
		return 1 << 28 | i << 20;
	}

	public static final Animation readSkill(final DataInputStream in) throws IOException {
		final Animation skill = new Animation();
		skill.id = in.readShort();
		// The array length comes from the saved data, not from the tables.
		skill.data = GraphicsUtil.readShorts(in);
		return skill;
	}

	public static final void writeSkill(final Animation skill, final DataOutputStream out) throws IOException {
		out.writeShort(skill.id);
		GraphicsUtil.writeShorts(out, skill.data);
	}
}
