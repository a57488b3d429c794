/*
 * Reads the binary resource e.bin as a run of tables. Each table is prefixed by its group count
 * and each group by its entry count. The first two tables are kept in the static rects and frames
 * arrays. The other three are parsed only to walk past their bytes and are then dropped. Any
 * exception is printed and swallowed, so callers must cope with rects or frames being left unset.
 */
import java.io.DataInputStream;

public final class StageDataLoader {
    /**
     * Indexed [group][entry][field]: rects entries hold 4 shorts and frames entries hold 14.
     */
    static short[][][]	rects, frames;

    public static void loadData() {
	try {
	    DataInputStream dataInputStream = GraphicsUtil.openResource("e.bin");
	    short[][][] rectData = new short[dataInputStream.readShort()][][];
	    int i = -1;
	    // The pre-increment loops start at -1, so the first pass handles index 0.
	    while (++i < (int) rectData.length) {
		short[][] group = new short[dataInputStream.readShort()][];
		int j = -1;
		while (++j < group.length) {
		    short[] rect = new short[4];
		    rect[0] = dataInputStream.readShort();
		    rect[1] = dataInputStream.readShort();
		    rect[2] = dataInputStream.readShort();
		    rect[3] = dataInputStream.readShort();
		    group[j] = rect;
		}
		rectData[i] = group;
	    }
	    // Assigned before frames is read, so a failure later in the file can leave rects new and
	    // frames unchanged.
	    rects = rectData;
	    short[][][] frameData = new short[dataInputStream.readShort()][][];
	    i = -1;
	    while (++i < (int) frameData.length) {
		short[][] group = new short[dataInputStream.readShort()][];
		int j = -1;
		while (++j < group.length) {
		    short[] frame = new short[14];
		    frame[0] = dataInputStream.readShort();
		    frame[1] = dataInputStream.readShort();
		    frame[2] = dataInputStream.readShort();
		    frame[3] = dataInputStream.readShort();
		    frame[4] = dataInputStream.readShort();
		    // Negative values are shifted up once by 360, so -90 is stored as 270.
		    if (frame[4] < 0) frame[4] += 360;
		    frame[5] = dataInputStream.readShort();
		    frame[6] = dataInputStream.readShort();
		    frame[7] = dataInputStream.readShort();
		    frame[8] = dataInputStream.readShort();
		    frame[9] = dataInputStream.readShort();
		    frame[10] = dataInputStream.readShort();
		    frame[11] = dataInputStream.readShort();
		    frame[12] = dataInputStream.readShort();
		    frame[13] = dataInputStream.readShort();
		    group[j] = frame;
		}
		frameData[i] = group;
	    }
	    frames = frameData;
	    // 以下三张表只读取，不保留
	    short[][][] fiveShortData = new short[dataInputStream.readShort()][][];
	    i = -1;
	    while (++i < fiveShortData.length) {
		short[][] group = new short[dataInputStream.readShort()][];
		int j = -1;
		while (++j < group.length) {
		    short[] entry = new short[5];
		    entry[0] = dataInputStream.readShort();
		    entry[1] = dataInputStream.readShort();
		    entry[2] = dataInputStream.readShort();
		    entry[3] = dataInputStream.readShort();
		    entry[4] = dataInputStream.readShort();
		    group[j] = entry;
		}
		fiveShortData[i] = group;
	    }
	    short[][] byteData = new short[dataInputStream.readShort()][];
	    i = -1;
	    while (++i < byteData.length) {
		// The count is doubled: a group count of 3 reads 6 signed bytes, each widened to short.
		short[] group = new short[dataInputStream.readShort() << 1];
		int j = -1;
		while (++j < group.length) {
		    group[j] = (short)dataInputStream.readByte();
		    byteData[i] = group;
		}
	    }
	    short[][][] threeShortData = new short[dataInputStream.readShort()][][];
	    i = -1;
	    while (++i < threeShortData.length) {
		short[][] group = new short[dataInputStream.readShort()][];
		int j = -1;
		while (++j < group.length) {
		    System.out.println("");
		    short[] triple = new short[3];
		    triple[0] = dataInputStream.readShort();
		    triple[1] = dataInputStream.readShort();
		    triple[2] = dataInputStream.readShort();
		    group[j] = triple;
		}
		threeShortData[i] = group;
	    }
	    dataInputStream.close();
	} catch (Exception exception) {
	    exception.printStackTrace();
	}
    }
}
