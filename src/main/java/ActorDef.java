/*
 * Reads actor definitions from a binary stream into the shared defs table, storing each record at
 * the slot byte given in the stream. A record keeps a name and up to four optional coordinate
 * pairs. Any pair the stream leaves out keeps the constructor defaults.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ActorDef {
	/**
	 * Holds 127 entries indexed by the slot byte, so a slot outside 0..126 (including a negative
	 * byte) throws ArrayIndexOutOfBoundsException in load.
	 */
	public static ActorDef[] defs;
	public short id;
	public String name;
	public short hitX;
	public short hitY;
	public short atkX;
	public short atkY;
	public short bodyX;
	public short bodyY;
	public short boxX;
	public short boxY;

	static {
		ActorDef.defs = new ActorDef[127];
	}

	/**
	 * Short.MIN_VALUE in each X field marks that pair as absent; the Y fields default to 0.
	 */
	public ActorDef() {
		this.hitX = Short.MIN_VALUE;
		this.hitY = 0;
		this.atkX = Short.MIN_VALUE;
		this.atkY = 0;
		this.bodyX = Short.MIN_VALUE;
		this.bodyY = 0;
		this.boxX = Short.MIN_VALUE;
		this.boxY = 0;
	}

	public static void load(final DataInputStream dataInputStream) throws IOException {
		// The record count is a signed short read first; zero or a negative count reads no
		// records.
		for (short count = dataInputStream.readShort(), i = 0; i < count; ++i) {
			final byte slot = dataInputStream.readByte();

			dataInputStream.readByte();

			final ActorDef actorDef = new ActorDef();
			ActorDef.defs[slot] = actorDef;

			actorDef.name = dataInputStream.readUTF();

			// These three strings are read only to keep the stream aligned with the next field.
			dataInputStream.readUTF();
			dataInputStream.readUTF();
			dataInputStream.readUTF();

			// Each pair is preceded by a flag byte, and only the value 1 means the pair follows;
			// the first two pairs also carry one skipped byte between X and Y.
			if (dataInputStream.readByte() == 1) {
				actorDef.hitX = dataInputStream.readShort();
				dataInputStream.readByte();
				actorDef.hitY = dataInputStream.readShort();
			}
			if (dataInputStream.readByte() == 1) {
				actorDef.atkX = dataInputStream.readShort();
				dataInputStream.readByte();
				actorDef.atkY = dataInputStream.readShort();
			}
			if (dataInputStream.readByte() == 1) {
				actorDef.bodyX = dataInputStream.readShort();
				actorDef.bodyY = dataInputStream.readShort();
			}
			if (dataInputStream.readByte() == 1) {
				actorDef.boxX = dataInputStream.readShort();
				actorDef.boxY = dataInputStream.readShort();
			}
		}
	}
}
