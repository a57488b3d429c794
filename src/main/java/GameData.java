/*
 * Reads the packed game tables from the resource f.bin into static arrays that the rest of the
 * game indexes by row number. load reads the header and the slot, kind, title, buff and skill
 * tables itself. It then links skills into upgrade chains through each skill's next-level field,
 * and passes the same stream to the item, monster, effect, NPC, shop and quest readers in file
 * order. Each table starts with a row count, and each row is a fixed run of UTF strings and shorts
 * followed by length-prefixed short lists, so the read order must match the file byte for byte.
 * The table fields stay null until load has run.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameData {

    /**
     * Row counts of the title, slot and buff tables, set while load reads them. loadNpcs sizes its
     * curve array from slotCount, so the slot table has to be read before the NPC table.
     */
    private static int titleCount = 0;
    private static int slotCount = 0;
    private static int buffCount = 0;

    private static String[] slotNames = null;
    private static String[] kindNames = null;
    private static String[] titleNames = null;
    private static String[] buffNames = null;
    /**
     * Four shorts per buff kind. Unit.draw reads entry 0 and Unit.getDuration reads entry 3, both
     * indexed by the kind held in Unit.stats[0].
     */
    public static short[][] buffStats = null;

    public static String[][] skillNames = null;
    /**
     * Twelve shorts per skill. Entry 2 holds the index of the next-level skill, or -1 when the
     * skill has no higher level.
     */
    public static short[][] skillStats = null;
    public static short[][] skillParams = null;
    public static short[][] skillLinks = null;
    public static short[][] skillEffects = null;
    /**
     * One row per upgrade chain, listing skill indices from the root skill up through each
     * next-level link.
     */
    private static short[][] skillChains = null;

    public static String[][] itemNames = null;
    public static short[][] itemStats = null;
    public static short[][] itemSkills = null;
    public static short[][] itemEffects = null;

    public static String[][] monsterNames = null;
    public static short[][] monsterStats = null;
    public static short[][] monsterSkills = null;
    public static short[][] monsterEffects = null;

    private static String[][] effectNames = null;
    private static short[][] effectStats = null;
    private static short[][] effectPairs = null;

    public static String[][] npcNames = null;
    public static short[][] npcStats = null;
    /**
     * Indexed as [npc row][slot][coefficient] and filled in loadNpcs.
     */
    public static short[][][] statCurves = null;
    private static short[][] npcRewards = null;
    private static short[][] npcEffects = null;
    public static short[][] npcDrops = null;

    private static String[][] shopNames = null;
    private static short[][] shopStats = null;
    private static short[][] shopItems = null;
    public static short[][] shopReqs = null;
    public static short[][] shopSkills = null;

    private static String[][] questNames = null;
    public static short[][] questStats = null;
    private static short[][] questItems = null;
    private static short[][] questEffects = null;

    // 读取数据包f.bin
    public static void load() {

        DataInputStream dataInputStream = null;
        try {
            // 先读取数据偏移
            dataInputStream = GraphicsUtil.openResource("f.bin");
            // The header is a signed count byte followed by count+1 ints; reading them moves the
            // stream past the header to the tables.
            int[] offset = new int[dataInputStream.readByte() + 1];
            for (int i = 0; i < offset.length; i++) {
                offset[i] = dataInputStream.readInt();
            }

            // One byte is read and not stored before the slot count.
            dataInputStream.readByte();
            // The slot, kind and title tables are plain lists of UTF strings after a signed count
            // byte, so their counts must stay within 0 to 127.
            slotNames = new String[slotCount = dataInputStream.readByte()];
            for (int i = 0; i < slotCount; i++) {
                slotNames[i] = dataInputStream.readUTF();
            }

            kindNames = new String[dataInputStream.readByte()];
            for (int i = 0; i < kindNames.length; i++) {
                kindNames[i] = dataInputStream.readUTF();
            }

            titleNames = new String[titleCount = dataInputStream.readByte()];
            for (int i = 0; i < titleCount; i++) {
                titleNames[i] = dataInputStream.readUTF();
            }

            buffNames = new String[buffCount = dataInputStream.readByte()];
            // Each buff row is a name followed by exactly four shorts.
            buffStats = new short[buffCount][4];
            for (int i = 0; i < buffCount; i++) {
                buffNames[i] = dataInputStream.readUTF();
                buffStats[i][0] = dataInputStream.readShort();
                buffStats[i][1] = dataInputStream.readShort();
                buffStats[i][2] = dataInputStream.readShort();
                buffStats[i][3] = dataInputStream.readShort();
            }
            byte countByte;
            // Only the skill count is read as unsigned. A byte of 0xC8 reads as -56, and masking
            // with 0xFF gives 200, so up to 255 skills fit.
            int j = ((countByte = dataInputStream.readByte()) < 0 ? 0xFF & countByte : countByte);
            skillNames = new String[j][3];
            skillStats = new short[j][12];
            skillParams = new short[j][];
            skillLinks = new short[j][];
            skillEffects = new short[j][];
            // A skill row is three UTF strings and twelve shorts, then three byte-counted lists in
            // this order: params, effects, and a list of pairs for links.
            for (int k = 0; k < j; k++) {
                skillNames[k][0] = dataInputStream.readUTF();
                skillNames[k][1] = dataInputStream.readUTF();
                skillNames[k][2] = dataInputStream.readUTF();
                skillStats[k][0] = dataInputStream.readShort();
                skillStats[k][1] = dataInputStream.readShort();
                skillStats[k][2] = dataInputStream.readShort();
                skillStats[k][3] = dataInputStream.readShort();
                skillStats[k][4] = dataInputStream.readShort();
                skillStats[k][5] = dataInputStream.readShort();
                skillStats[k][6] = dataInputStream.readShort();
                skillStats[k][7] = dataInputStream.readShort();
                skillStats[k][8] = dataInputStream.readShort();
                skillStats[k][9] = dataInputStream.readShort();
                skillStats[k][10] = dataInputStream.readShort();
                skillStats[k][11] = dataInputStream.readShort();
                skillParams[k] = readShortArrayAlt(dataInputStream);
                skillEffects[k] = readShortArray(dataInputStream);
                skillLinks[k] = readPairShortArray(dataInputStream);
            }
            // 统计没有前置等级的技能，作为升级链的起点
            int rootCount = j;
            // bool[k] ends true when no other skill names k as its next level, which marks k as a
            // chain root.
            boolean[] bool = new boolean[j];
            int index = 0;
            for (index = 0; index < j; index++) {
                bool[index] = true;
            }
            // rootCount equals the number of true flags only when no skill is named as the next
            // level by two skills. Example: six skills with 0→2 and 2→5 give rootCount 6 - 2 = 4,
            // with roots 0, 1, 3 and 4.
            for (index = 0; index < j; index++) {
                short next;
                if ((next = skillStats[index][2]) != -1) {
                    rootCount--;
                    bool[next] = false;
                }
            }
            skillChains = new short[rootCount][];
            // Each root's chain follows the next-level field until it reaches -1. In the example
            // above, the chain of 0 is 0, 2, 5, and the other roots give single-entry chains.
            for (int chainIndex = 0, root = 0; root < j; root++) {
                if (bool[root]) {
                    Vector chain;
                    (chain = new Vector()).addElement(String.valueOf(root));
                    for (index = skillStats[root][2]; index != -1; index = skillStats[index][2]) {
                        // Indices are kept as strings in the Vector, so contains compares text. A
                        // repeated index means the links loop back; the message is printed and the
                        // chain is cut before the repeat. Skills that lie only on a loop with no
                        // root get no chain at all.
                        if (!chain.contains(String.valueOf(index)))
                            chain.addElement(String.valueOf(index));
                        else {
                            System.out.println(">>Error! 技能数据编辑错误，升级数据间非单一关联!请修正");
                            break;
                        }
                    }
                    skillChains[chainIndex] = new short[chain.size()];
                    for (int member = 0; member < chain.size(); member++) {
                        // The string indices are parsed back to shorts to fill the chain row.
                        skillChains[chainIndex][member] = Short.parseShort((String) chain.elementAt(member));
                    }
                    chainIndex++;
                }
            }
            // 升级后的技能沿用起点技能的名称和说明
            for (int chainNo = 0; chainNo < skillChains.length; chainNo++) {
                // Member 0 is the root, so copying starts at member 1. Element 2 of each name row
                // keeps the value read for that level.
                for (int member = 1; member < skillChains[chainNo].length; member++) {
                    skillNames[skillChains[chainNo][member]][0] = skillNames[skillChains[chainNo][0]][0];
                    skillNames[skillChains[chainNo][member]][1] = skillNames[skillChains[chainNo][0]][1];
                }
            }
            // These calls must stay in this order, because each one reads its table straight from
            // the current stream position.
            loadItems(dataInputStream);
            loadMonsters(dataInputStream);
            loadEffects(dataInputStream);
            loadNpcs(dataInputStream);
            loadShops(dataInputStream);
            loadQuests(dataInputStream);
            dataInputStream.close();

        } catch (Exception e) {
            // Any read error ends loading here and prints the stack trace. Tables read before the
            // error keep their new data; later ones keep their previous values, which are null on
            // the first load.
            e.printStackTrace();
        }

    }

    // 读取[长度]短整数数组
    private static short[] readShortArray(DataInputStream d) throws IOException {
        // The length is one signed byte, and each element is one short.
        short[] array = new short[d.readByte()];
        for (int i = 0; i < array.length; i++)
            array[i] = d.readShort();
        return array;
    }

    // 读取[长度]成对整数数组
    private static short[] readPairShortArray(DataInputStream d) throws IOException {
        // The byte counts pairs, so the array holds twice that many shorts: a count of 3 reads 6
        // shorts.
        short[] array = new short[d.readByte() << 1];
        for (int i = 0; i < array.length; i++)
            array[i] = d.readShort();
        return array;
    }

    /**
     * Same layout as readShortArray: a signed length byte and that many shorts.
     */
    private static short[] readShortArrayAlt(DataInputStream d) throws IOException {
        byte len = d.readByte();
        short[] array = new short[len];
        for (int i = 0; i < len; i++) {
            array[i] = d.readShort();
        }
        return array;
    }

    private static void loadItems(DataInputStream d) throws IOException {
        // An item row is three UTF strings, nine shorts, a byte-counted list into itemSkills and a
        // byte-counted list into itemEffects.
        itemNames = new String[d.readByte()][3];
        itemStats = new short[itemNames.length][9];
        itemSkills = new short[itemNames.length][];
        itemEffects = new short[itemNames.length][];
        for (int i = 0; i < itemNames.length; i++) {
            itemNames[i][0] = d.readUTF();
            itemNames[i][1] = d.readUTF();
            itemNames[i][2] = d.readUTF();
            itemStats[i][0] = d.readShort();
            itemStats[i][1] = d.readShort();
            itemStats[i][2] = d.readShort();
            itemStats[i][3] = d.readShort();
            itemStats[i][4] = d.readShort();
            itemStats[i][5] = d.readShort();
            itemStats[i][6] = d.readShort();
            itemStats[i][7] = d.readShort();
            itemStats[i][8] = d.readShort();
            itemSkills[i] = readShortArrayAlt(d);
            itemEffects[i] = readShortArray(d);
        }
    }

    private static void loadMonsters(DataInputStream d) throws IOException {
        // A monster row is three UTF strings, eight shorts, a byte-counted skill list, then a
        // byte-counted list of pairs.
        monsterNames = new String[d.readByte()][3];
        monsterStats = new short[monsterNames.length][8];
        monsterSkills = new short[monsterNames.length][];
        monsterEffects = new short[monsterNames.length][];
        for (int i = 0; i < monsterNames.length; i++) {
            monsterNames[i][0] = d.readUTF();
            monsterNames[i][1] = d.readUTF();
            monsterNames[i][2] = d.readUTF();
            monsterStats[i][0] = d.readShort();
            monsterStats[i][1] = d.readShort();
            monsterStats[i][2] = d.readShort();
            monsterStats[i][3] = d.readShort();
            monsterStats[i][4] = d.readShort();
            monsterStats[i][5] = d.readShort();
            monsterStats[i][6] = d.readShort();
            monsterStats[i][7] = d.readShort();
            monsterSkills[i] = readShortArray(d);
            monsterEffects[i] = readPairShortArray(d);
        }
    }

    private static void loadEffects(DataInputStream d) throws IOException {
        // Effect rows use short counts, not byte counts, for both of their lists.
        effectNames = new String[d.readByte()][2];
        effectStats = new short[effectNames.length][8];
        effectPairs = new short[effectNames.length][];
        for (int i = 0; i < effectNames.length; i++) {
            effectNames[i][0] = d.readUTF();

            int j = d.readShort();
            // The eight-element row allocated above is replaced by an array sized from the short
            // count, so a row may hold any number of stats.
            effectStats[i] = new short[j];
            for (int k = 0; k < j; k++)
                effectStats[i][k] = d.readShort();

            int k;
            // The second short counts pairs; doubled, a count of 4 reads 8 shorts into
            // effectPairs.
            j = ((k = d.readShort()) << 1);
            effectPairs[i] = new short[j];
            for (k = 0; k < j; k++)
                effectPairs[i][k] = d.readShort();
        }
    }

    private static void loadNpcs(DataInputStream d) throws IOException {

        // An NPC row is two UTF strings, fifteen shorts, a short-counted block of four-short
        // curves, five reward shorts, a short-counted pair list and a byte-counted drop list.
        npcNames = new String[d.readByte()][2];
        npcStats = new short[npcNames.length][15];
        // Every class gets slotCount stat curves of 4 coefficients each, with unfilled ones left
        // at 0. The stored curve count must not exceed slotCount.
        statCurves = new short[npcNames.length][slotCount][4];
        npcRewards = new short[npcNames.length][5];
        npcEffects = new short[npcNames.length][];
        npcDrops = new short[npcNames.length][];
        for (int i = 0; i < npcNames.length; i++) {
            npcNames[i][0] = d.readUTF();
            npcNames[i][1] = d.readUTF();
            npcStats[i][0] = d.readShort();
            npcStats[i][1] = d.readShort();
            npcStats[i][2] = d.readShort();
            npcStats[i][3] = d.readShort();
            npcStats[i][4] = d.readShort();
            npcStats[i][5] = d.readShort();
            npcStats[i][6] = d.readShort();
            npcStats[i][7] = d.readShort();
            npcStats[i][8] = d.readShort();
            npcStats[i][9] = d.readShort();
            npcStats[i][10] = d.readShort();
            npcStats[i][11] = d.readShort();
            npcStats[i][12] = d.readShort();
            npcStats[i][13] = d.readShort();
            npcStats[i][14] = d.readShort();

            // Curve m fills slot m, so the stored curves occupy the slots in order, starting at
            // slot 0.
            int k = d.readShort();
            for (int m = 0; m < k; m++) {
                statCurves[i][m][0] = d.readShort();
                statCurves[i][m][1] = d.readShort();
                statCurves[i][m][2] = d.readShort();
                statCurves[i][m][3] = d.readShort();
            }
            npcRewards[i][0] = d.readShort();
            npcRewards[i][1] = d.readShort();
            npcRewards[i][2] = d.readShort();
            npcRewards[i][3] = d.readShort();
            npcRewards[i][4] = d.readShort();

            k = d.readShort();
            // k is doubled in place so the loop bound is the number of shorts; a pair count of 2
            // reads 4 shorts.
            npcEffects[i] = new short[k <<= 1];
            for (int m = 0; m < k; m++) {
                npcEffects[i][m] = d.readShort();
            }
            npcDrops[i] = readShortArrayAlt(d);
        }
    }

    private static void loadShops(DataInputStream d) throws IOException {
        // A shop row is two UTF strings and two shorts, then three short-counted lists read into
        // shopItems, shopReqs and shopSkills, in that order.
        shopNames = new String[d.readByte()][2];
        shopStats = new short[shopNames.length][2];
        shopItems = new short[shopNames.length][];
        shopReqs = new short[shopNames.length][];
        shopSkills = new short[shopNames.length][];
        for (int i = 0; i < shopNames.length; i++) {
            shopNames[i][0] = d.readUTF();
            shopNames[i][1] = d.readUTF();
            shopStats[i][0] = d.readShort();
            shopStats[i][1] = d.readShort();

            int j = d.readShort();
            shopItems[i] = new short[j];
            for (int k = 0; k < j; k++) {
                shopItems[i][k] = d.readShort();
            }

            j = d.readShort();
            shopReqs[i] = new short[j];
            for (int k = 0; k < j; k++) {
                shopReqs[i][k] = d.readShort();
            }

            j = d.readShort();
            shopSkills[i] = new short[j];
            for (int k = 0; k < j; k++) {
                shopSkills[i][k] = d.readShort();
            }
        }
    }

    private static void loadQuests(DataInputStream d) throws IOException {
        // A quest row is two UTF strings, sixteen shorts, a byte-counted list into questItems and
        // a byte-counted list into questEffects.
        questNames = new String[d.readByte()][2];
        questStats = new short[questNames.length][16];
        questItems = new short[questNames.length][];
        questEffects = new short[questNames.length][];
        for (int i = 0; i < questNames.length; i++) {
            questNames[i][0] = d.readUTF();
            questNames[i][1] = d.readUTF();
            questStats[i][0] = d.readShort();
            questStats[i][1] = d.readShort();
            questStats[i][2] = d.readShort();
            questStats[i][3] = d.readShort();
            questStats[i][4] = d.readShort();
            questStats[i][5] = d.readShort();
            questStats[i][6] = d.readShort();
            questStats[i][7] = d.readShort();
            questStats[i][8] = d.readShort();
            questStats[i][9] = d.readShort();
            questStats[i][10] = d.readShort();
            questStats[i][11] = d.readShort();
            questStats[i][12] = d.readShort();
            questStats[i][13] = d.readShort();
            questStats[i][14] = d.readShort();
            questStats[i][15] = d.readShort();
            questItems[i] = readShortArrayAlt(d);
            questEffects[i] = readShortArray(d);
        }
    }

}
