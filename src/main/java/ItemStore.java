import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class ItemStore {
    public static byte currentSlot;
    public static byte savedSlot;
    public static Level[] slots;
    private static String[] slotLabels;
    public static boolean slotUsed;

    public static void deleteSave(int slot) {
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
            Level world = Game.hero;
            dos.writeInt(world.playTime);
            GraphicsUtil.writeShorts(dos, world.attributes);
            GraphicsUtil.writeShorts(dos, world.values);
            GraphicsUtil.writeInts(dos, world.slotIds);
            int i = 0;
            while (i < 2) {
                GraphicsUtil.writeInts(dos, world.slotTable[i]);
                i = (byte) (i + 1);
            }
            dos.writeShort(world.nextId);

            Enumeration keys = world.items.keys();
            dos.writeInt(world.items.size());
            while (keys.hasMoreElements()) {
                Item item = (Item) world.items.get(keys.nextElement());
                dos.writeInt(item.id);
                dos.writeShort(item.count);
                dos.writeBoolean(item.equipped);

                if ((item.getField(0xF0000000) == 0) && (item.getField(983040) > 0)) {
                    GraphicsUtil.writeShorts(dos, item.stats);
                }
            }

            i = (byte) world.animations.length;
            dos.writeByte(i);
            for (int j = 0; j < i; j = (byte) (j + 1)) {
                ItemFactory.writeSkill(world.animations[j], dos);
            }

            i = (byte) world.targets.length;
            dos.writeByte(i);
            for (int j = 0; j < i; j = (byte) (j + 1)) {
                TargetUnit target = world.targets[j];
                if (target == null) {
                    dos.writeByte(-1);
                } else {
                    dos.writeByte(1);
                    GraphicsUtil.writeShorts(dos, target.attributes);
                    GraphicsUtil.writeShorts(dos, target.values);
                    dos.writeByte(target.frames.length);
                    for (byte k = 0; k < target.frames.length; k++) {
                        ItemFactory.writeSkill(target.frames[k], dos);
                    }
                }
            }

            dos.writeByte(world.selectedIndex);
            dos.writeInt(world.mode);
            GraphicsUtil.writeShorts(dos, world.resources);
            GraphicsUtil.writeInts(dos, world.slotIds);
            i = (byte) world.buffs.length;
            dos.writeByte(i);
            for (int j2 = 0; j2 < i; j2 = (byte) (j2 + 1)) {
                Unit unit = world.buffs[j2];
                if (unit == null) {
                    dos.writeByte(0);
                } else {
                    dos.writeByte(1);
                    GraphicsUtil.writeShorts(dos, unit.stats);
                }
            }

            GraphicsUtil.writeShorts(dos, world.killCounts);
            result = baos.toByteArray();
        } else if (store.equals("ARMS_SEN")) {
            dos.writeByte(Game.currentStage);

            dos.writeInt(ActorRegistry.variables.length);
            for (int j = 0; j < ActorRegistry.variables.length; j++) {
                dos.writeShort(ActorRegistry.variables[j]);
            }
            dos.writeInt(ActorDef.defs.length);
            for (int j = 0; j < ActorDef.defs.length; j++) {
                if (ActorDef.defs[j] != null) {
                    dos.writeShort(ActorDef.defs[j].id);
                }
            }

            Game.saveActors(Game.currentStage);
            dos.writeInt(Game.extraData.size());
            Enumeration keys = Game.extraData.keys();
            while (keys.hasMoreElements()) {
                String k = (String) keys.nextElement();
                dos.writeByte(Byte.parseByte(k));
                byte[] val = (byte[]) Game.extraData.get(k);
                GraphicsUtil.writeBytes(dos, val);
            }

            slots[slot - 1] = Game.hero;
            slotUsed = true;
            int idx = (byte) slot - 1;
            if (slots[idx] == null) {
                slotLabels[idx] = "\u5b58\u6863\u5c1a\u672a\u4f7f\u7528!";
            } else {
                slotLabels[idx] = new StringBuffer().append("\u804c\u4e1a\uff1a\u6218\u58eb \u7b49\u7ea7:")
                        .append(slots[idx].values[12])
                        .append("&\u65f6\u95f4:")
                        .append(GraphicsUtil.timeComponent((byte) 2, slots[idx].playTime))
                        .append("\u5c0f\u65f6")
                        .append(GraphicsUtil.timeComponent((byte) 1, slots[idx].playTime))
                        .append("\u5206\u949f")
                        .append(GraphicsUtil.timeComponent((byte) 0, slots[idx].playTime)).append("\u79d2")
                        .toString();
            }

            result = baos.toByteArray();
        } else if (store.equals("ARMS_PUB")) {
            int i = 0;
            while (i < 2) {
                dos.writeInt(Flags.counts[i]);
                i = (byte) (i + 1);
            }
            for (int j = 0; j < ActorRegistry.variables.length; j++) {
                if (ActorRegistry.variableTypes[j] == 0) {
                    dos.writeShort(ActorRegistry.variables[j]);
                }
            }

            savedSlot = currentSlot;
            dos.writeByte(savedSlot);
            dos.writeByte(Level.initFlag);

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
            slots[idx].attributes = GraphicsUtil.readShorts(dis);
            slots[idx].values = GraphicsUtil.readShorts(dis);
            slots[idx].slotIds = GraphicsUtil.readInts(dis);
            slots[idx].slotTable = new int[2][4];
            for (i = 0; i < 2; i = (byte) (i + 1)) {
                slots[idx].slotTable[i] = GraphicsUtil.readInts(dis);
            }
            slots[idx].nextId = dis.readShort();

            slots[idx].items = new Hashtable();
            i = dis.readInt();
            Item item = null;
            for (int j = 0; j < i; j++) {
                item = new Item();
                item.id = dis.readInt();
                item.count = dis.readShort();
                item.equipped = dis.readBoolean();
                if (item.getField(0xF0000000) == 0) {

                    if (item.getField(983040) > 0) {
                        item.stats = GraphicsUtil.readShorts(dis);
                    } else {
                        item.stats = new short[12];
                        System.arraycopy(GameData.questStats[item.getField(267386880)],
                                0, item.stats, 0, 12);
                    }
                }

                slots[idx].items.put(String.valueOf(item.id), item);

            }
            i = dis.readByte();
            slots[idx].animations = new Animation[i];
            for (int j = 0; j < i; j++) {
                slots[idx].animations[j] = ItemFactory.readSkill(dis);
            }

            i = dis.readByte();
            slots[idx].targets = new TargetUnit[i];
            for (int j = 0; j < i; j++) {
                slots[idx].targets[j] = TargetUnit.load(dis, slots[idx]);
            }

            slots[idx].selectedIndex = (byte) dis.readByte();
            if (slots[idx].selectedIndex >= 0) {
                slots[idx].leader = slots[idx].targets[slots[idx].selectedIndex];
            }

            slots[idx].mode = dis.readInt();
            slots[idx].resources = GraphicsUtil.readShorts(dis);
            slots[idx].slotIds = GraphicsUtil.readInts(dis);
            i = (byte) dis.readByte();
            slots[idx].buffs = new Unit[i];
            for (byte b = 0; b < i; b = (byte) (b + 1)) {
                Unit unit;
                if (dis.readByte() == 0) {
                    unit = null;
                } else {
                    unit = new Unit();
                    unit.world = slots[idx];
                    unit.stats = GraphicsUtil.readShorts(dis);
                    if (unit.stats[3] >= 0) {
                        unit.animState = new short[2];
                    }
                }
                slots[idx].buffs[b] = unit;
            }

            slots[idx].killCounts = GraphicsUtil.readShorts(dis);
            slots[idx].tickBuffs();
            slots[idx].recalcStats();
        } else if (store.equals("ARMS_SEN")) {
            Game.currentStage = dis.readByte();

            int i = dis.readInt();
            for (int j = 0; j < i; j++) {
                ActorRegistry.variables[j] = dis.readShort();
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
                Game.extraData.put(key, GraphicsUtil.readBytes(dis));
            }

        } else if (store.equals("ARMS_PUB")) {
            for (int i = 0; i < 2; i++) {
                Flags.counts[i] = dis.readInt();
            }
            for (int j = 0; j < ActorRegistry.variables.length; j++) {
                if (ActorRegistry.variableTypes[j] == 0) {
                    ActorRegistry.variables[j] = dis.readShort();
                }
            }

            savedSlot = dis.readByte();
            Level.initFlag = dis.readByte();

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
            if (!writeRecord(store, slot, data)) {
                return false;
            }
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
            rs.closeRecordStore();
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
                        .append(slots[i].values[12])
                        .append("&\u65f6\u95f4:")
                        .append(GraphicsUtil.timeComponent((byte) 2, slots[i].playTime))
                        .append("\u5c0f\u65f6")
                        .append(GraphicsUtil.timeComponent((byte) 1, slots[i].playTime))
                        .append("\u5206\u949f")
                        .append(GraphicsUtil.timeComponent((byte) 0, slots[i].playTime)).append("\u79d2")
                        .toString();
            }
        }
    }

    static {
        currentSlot = 1;
        savedSlot = 1;
        slots = new Level[2];
        slotLabels = null;
    }
}
