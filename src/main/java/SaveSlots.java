import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class SaveSlots {
    public static byte primaryFlag;
    public static byte savedFlag;
    public static Level[] slots;
    private static String[] slotLabels;
    public static boolean slotUsed;

    public static void clearSlot(int slot) {
        try {
            RecordStore rs = null;
            slotLabels[slot - 1] = "\u5b58\u6863\u5c1a\u672a\u4f7f\u7528!";
            slots[slot - 1] = null;
            rs = RecordStore.openRecordStore("ARMS_ROL", false);
            if (rs != null) {
                rs.setRecord(slot, new byte[]{'\u0000'}, 0, 1);
            }
            rs.closeRecordStore();
            rs = RecordStore.openRecordStore("ARMS_SEN", false);
            if (rs != null) {
                rs.setRecord(slot, new byte[]{'\u0000'}, 0, 1);
            }
            rs.closeRecordStore();
        } catch (Exception localException) {
        }
    }

    private static byte[] buildRecord(String store, int slot, ByteArrayOutputStream baos, DataOutputStream dos)
            throws IOException {
        byte[] result = null;
        if (store.equals("ARMS_ROL")) {
            Level world = Game.currentLevel;
            dos.writeInt(world.playTime);
            Util.writeShorts(dos, world.baseStats);
            Util.writeShorts(dos, world.levelData);
            Util.writeInts(dos, world.progress);
            int i = 0;
            while (i < 2) {
                Util.writeInts(dos, world.rewards[i]);
                i = (byte) (i + 1);
            }
            dos.writeShort(world.gold);

            Enumeration keys = world.itemMap.keys();
            dos.writeInt(world.itemMap.size());
            while (keys.hasMoreElements()) {
                Item item = (Item) world.itemMap.get(keys.nextElement());
                dos.writeInt(item.itemId);
                dos.writeShort(item.count);
                dos.writeBoolean(item.equipped);

                if ((item.maskValue(0xF0000000) == 0) && (item.maskValue(983040) > 0)) {
                    Util.writeShorts(dos, item.params);
                }
            }

            i = (byte) world.animations.length;
            dos.writeByte(i);
            for (int j = 0; j < i; j = (byte) (j + 1)) {
                ItemFactory.writeAnimation(world.animations[j], dos);
            }

            i = (byte) world.targets.length;
            dos.writeByte(i);
            for (int j = 0; j < i; j = (byte) (j + 1)) {
                TargetUnit target = world.targets[j];
                if (target == null) {
                    dos.writeByte(-1);
                } else {
                    dos.writeByte(1);
                    Util.writeShorts(dos, target.spawnPos);
                    Util.writeShorts(dos, target.spawnData);
                    dos.writeByte(target.frames.length);
                    for (byte k = 0; k < target.frames.length; k++) {
                        ItemFactory.writeAnimation(target.frames[k], dos);
                    }
                }
            }

            dos.writeByte(world.selectedIndex);
            dos.writeInt(world.seed);
            Util.writeShorts(dos, world.extras);
            Util.writeInts(dos, world.progress);
            i = (byte) world.units.length;
            dos.writeByte(i);
            for (int j2 = 0; j2 < i; j2 = (byte) (j2 + 1)) {
                Unit unit = world.units[j2];
                if (unit == null) {
                    dos.writeByte(0);
                } else {
                    dos.writeByte(1);
                    Util.writeShorts(dos, unit.stats);
                }
            }

            Util.writeShorts(dos, world.scores);
            result = baos.toByteArray();
        } else if (store.equals("ARMS_SEN")) {
            dos.writeByte(Game.slotIndex);

            dos.writeInt(ActorRegistry.values.length);
            for (int j = 0; j < ActorRegistry.values.length; j++) {
                dos.writeShort(ActorRegistry.values[j]);
            }
            dos.writeInt(ActorDef.defs.length);
            for (int j = 0; j < ActorDef.defs.length; j++) {
                if (ActorDef.defs[j] != null) {
                    dos.writeShort(ActorDef.defs[j].id);
                }
            }

            Game.applySlot(Game.slotIndex);
            dos.writeInt(Game.extraData.size());
            Enumeration keys = Game.extraData.keys();
            while (keys.hasMoreElements()) {
                String k = (String) keys.nextElement();
                dos.writeByte(Byte.parseByte(k));
                byte[] val = (byte[]) Game.extraData.get(k);
                Util.writeBytes(dos, val);
            }

            slots[slot - 1] = Game.currentLevel;
            int idx = (byte) slot - 1;
            if (slots[idx] == null) {
                slotLabels[idx] = "\u5b58\u6863\u5c1a\u672a\u4f7f\u7528!";
            } else {
                slotLabels[idx] = new StringBuffer().append("\u804c\u4e1a\uff1a\u6218\u58eb \u7b49\u7ea7:")
                        .append(slots[idx].levelData[12])
                        .append("&\u65f6\u95f4:")
                        .append(Util.timeComponent((byte) 2, slots[idx].playTime))
                        .append("\u5c0f\u65f6")
                        .append(Util.timeComponent((byte) 1, slots[idx].playTime))
                        .append("\u5206\u949f")
                        .append(Util.timeComponent((byte) 0, slots[idx].playTime)).append("\u79d2")
                        .toString();
            }

            result = baos.toByteArray();
        } else if (store.equals("ARMS_PUB")) {
            int i = 0;
            while (i < 2) {
                dos.writeInt(Flags.counts[i]);
                i = (byte) (i + 1);
            }
            for (int j = 0; j < ActorRegistry.values.length; j++) {
                if (ActorRegistry.lockFlags[j] == 0) {
                    dos.writeShort(ActorRegistry.values[j]);
                }
            }

            savedFlag = primaryFlag;
            dos.writeByte(savedFlag);
            dos.writeByte(Level.version);

            result = baos.toByteArray();
        } else if (store.equals("ARMS_CFG")) {
            result = baos.toByteArray();
        }

        return result;
    }

    private static boolean applyRecord(String store, int slot, DataInputStream dis)
            throws IOException {
        if (store.equals("ARMS_ROL")) {
            int idx = slot - 1;
            slots[idx] = null;
            Level world = new Level();
            slots[idx] = world;
            int i = 0;
            slots[idx].playTime = dis.readInt();
            slots[idx].baseStats = Util.readShorts(dis);
            slots[idx].levelData = Util.readShorts(dis);
            slots[idx].progress = Util.readInts(dis);
            slots[idx].rewards = new int[2][4];
            for (i = 0; i < 2; i = (byte) (i + 1)) {
                slots[idx].rewards[i] = Util.readInts(dis);
            }
            slots[idx].gold = dis.readShort();

            slots[idx].itemMap = new Hashtable();
            i = dis.readInt();
            Item item = null;
            for (int j = 0; j < i; j++) {
                item = new Item();
                item.itemId = dis.readInt();
                item.count = dis.readShort();
                item.equipped = dis.readBoolean();
                if (item.maskValue(0xF0000000) == 0) {

                    if (item.maskValue(983040) > 0) {
                        item.params = Util.readShorts(dis);
                    } else {
                        item.params = new short[12];
                        System.arraycopy(GameData.dEffects[item.maskValue(267386880)],
                                0, item.params, 0, 12);
                    }
                }

                slots[idx].itemMap.put(String.valueOf(item.itemId), item);

            }
            i = dis.readByte();
            slots[idx].animations = new Animation[i];
            for (int j = 0; j < i; j++) {
                slots[idx].animations[j] = ItemFactory.readAnimation(dis);
            }

            i = dis.readByte();
            slots[idx].targets = new TargetUnit[i];
            for (int j = 0; j < i; j++) {
                slots[idx].targets[j] = TargetUnit.load(dis, slots[idx]);
            }

            slots[idx].selectedIndex = (byte) dis.readByte();
            if (slots[idx].selectedIndex >= 0) {
                slots[idx].selectedTarget = slots[idx].targets[slots[idx].selectedIndex];
            }

            slots[idx].seed = dis.readInt();
            slots[idx].extras = Util.readShorts(dis);
            slots[idx].progress = Util.readInts(dis);
            i = (byte) dis.readByte();
            slots[idx].units = new Unit[i];
            for (byte b = 0; b < i; b = (byte) (b + 1)) {
                Unit unit;
                if (dis.readByte() == 0) {
                    unit = null;
                } else {
                    unit = new Unit();
                    unit.owner = slots[idx];
                    unit.stats = Util.readShorts(dis);
                    if (unit.stats[3] >= 0) {
                        unit.extraState = new short[2];
                    }
                }
                slots[idx].units[b] = unit;
            }

            slots[idx].scores = Util.readShorts(dis);
            slots[idx].rebuildUnits();
            slots[idx].refreshDerived();
        } else if (store.equals("ARMS_SEN")) {
            Game.slotIndex = dis.readByte();

            int i = dis.readInt();
            for (int j = 0; j < i; j++) {
                ActorRegistry.values[j] = dis.readShort();
            }
            i = dis.readInt();
            for (int j = 0; j < i; j++) {
                if (ActorDef.defs[j] != null) {
                    ActorDef.defs[j].id = dis.readShort();
                }
            }

            Game.extraData.clear();
            i = dis.readInt();
            Object key = null;
            for (int j = 0; j < i; j++) {
                key = String.valueOf(dis.readByte());
                Game.extraData.put(key, Util.readBytes(dis));
            }

        } else if (store.equals("ARMS_PUB")) {
            for (int i = 0; i < 2; i++) {
                Flags.counts[i] = dis.readInt();
            }
            for (int j = 0; j < ActorRegistry.values.length; j++) {
                if (ActorRegistry.lockFlags[j] == 0) {
                    ActorRegistry.values[j] = dis.readShort();
                }
            }

            savedFlag = dis.readByte();
            Level.version = dis.readByte();

        } else if (store.equals("ARMS_CFG")) {
        }

        return true;
    }

    public static boolean saveSlot(String store, int slot) {
        try {
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            byte[] data = buildRecord(store, slot, baos, dos);
            writeRecord(store, slot, data);
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean loadSlot(String store, int slot) {
        try {
            byte[] data = readRecord(store, slot);
            if ((data == null) || (data.length <= 1)) {
                return false;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            applyRecord(store, slot, dis);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean writeRecord(String store, int slot, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            if (rs == null) {
                return false;
            }
            while (rs.getNumRecords() < slot) {
                rs.addRecord(new byte[]{'\u0000'}, 0, 1);
            }
            int idx = slot;
            rs.setRecord(idx, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static byte[] readRecord(String store, int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            if ((rs != null) && (rs.getNumRecords() >= slot)) {
                int idx = slot;
                byte[] result = rs.getRecord(idx);
                rs.closeRecordStore();
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final void refreshSlots() {
        int i;
        loadSlot("ARMS_PUB", 1);
        if (slotLabels == null) {
            slotLabels = new String[2];
        }

        for (i = 0; i < 2; i++) {
            loadSlot("ARMS_ROL", i + 1);
            if (slots[i] == null) {
                slotLabels[i] = "\u5b58\u6863\u5c1a\u672a\u4f7f\u7528!";
            } else {
                slotUsed = true;
                slotLabels[i] = new StringBuffer().append("\u804c\u4e1a:\u6218\u58eb \u7b49\u7ea7:")
                        .append(slots[i].levelData[12])
                        .append("&\u65f6\u95f4:")
                        .append(Util.timeComponent((byte) 2, slots[i].playTime))
                        .append("\u5c0f\u65f6")
                        .append(Util.timeComponent((byte) 1, slots[i].playTime))
                        .append("\u5206\u949f")
                        .append(Util.timeComponent((byte) 0, slots[i].playTime)).append("\u79d2")
                        .toString();
            }
        }
    }

    static {
        primaryFlag = 1;
        savedFlag = 1;
        slots = new Level[2];
        slotLabels = null;
    }
}
