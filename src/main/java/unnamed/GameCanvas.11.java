package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public boolean isRunning = true;
    public static byte screenCode = -1;

    public static int singleAleft = -6;
    public static int singleAright = -7;
    public static final int FONT_HEIGHT = font.getHeight();
    ScrollText comNews;

    private Thread runner;
    public static MusicPlayer mp;
    SparseArray effects = new SparseArray(20);

    byte fishStrenth = 5;
    Image queen2;

    byte[] xbName;
    long tarPoint;

    final int CANARD_MAX;

    static int suport_pointsLeft;

    int position_tag;

    public int[] file_length;
    int[][] system_level;
    public String tipmoney;
    int patchTag;
    byte[][] file_list;

    boolean isPailie;
    byte btubri;
    byte qudam;
    byte bLength1;
    byte effectCount;
    byte maxLength;
    public static byte xnjBeihin;
    public static int[][] maxLength_Array;

    public static short[][] jpn_arr;
    private byte[] pailie;
    public static final SparseArray bottle_array = new SparseArray(3);
    static int _constructing_counts;
    public static final Random error_random = new Random();
    public static String[] file_nameArr;

    public long[] preGoodsArr;

    public long[] file_use;
    public static int[] file_array = new int[3];
    public static int[] file_select = new int[3];
    public static int[] maxHp = new int[3];
    public static int[] curMp = new int[3];
    public static int[] maxMp = new int[3];
    public static int[][] bonusStats = new int[3][3];
    private static int[] suitType = new int[3];
    public int gold;

    public static byte file_size = 5;
    public static byte[][] file_dandu = new byte[3][file_size];
    static byte[] num_arr;
    public static int[] file_show;
    byte propagandaOffset;
    int particleMode;
    int particleCount;
    Image[] particleImages;
    GridMenu itemMenu;
    GridMenu reviveConfirm;
    GridMenu arenaConfirm;
    GridMenu unlockConfirm;
    GridMenu popupMenu;
    public DialogBox dialogBox;
    Party party;
    public static GameCanvas instance;

    // direction is 1 when the item is equipped and -1 when it is taken off
    void applyEffect(int memberIndex, int itemId, int slot, int direction) {
        // Negative or out-of-range item ids, and members whose file_array value is below the
        // item's attribute 6, are skipped entirely. Removal runs the same test, so it undoes
        // equipping only if file_array has not dropped below attribute 6 in between.
        if (itemId >= 0 && itemId < file_show.length && file_array[memberIndex] >= getAttribute(itemId, 6)) {
            int subTyp = getAttribute(itemId, 3);
            int iGakuType = getAttribute(itemId, 4);
            int removedAt = 0;
            int dwBonus = getAttribute(itemId, 7);
            if (dwBonus != 0) {
                // Multiplying attributes 7 to 11 by direction lets one code path both add a bonus
                // (direction 1) and take it back (direction -1).
                maxHp[memberIndex] += direction * dwBonus;
            }
            int dwave = getAttribute(itemId, 8);
            if (dwave != 0) {
                maxMp[memberIndex] += direction * dwave;
            }
            int dwBasePigeonArrive = getAttribute(itemId, 9);
            if (dwBasePigeonArrive != 0) {
                bonusStats[memberIndex][0] += direction * dwBasePigeonArrive;
            }
            int dwddd = getAttribute(itemId, 10);
            if (dwddd != 0) {
                bonusStats[memberIndex][1] += direction * dwddd;
            }
            int dwdddd = getAttribute(itemId, 11);
            if (dwdddd != 0) {
                bonusStats[memberIndex][2] += direction * dwdddd;
            }
            // file_list counts how many worn items grant skill subTyp. The skill is learned only
            // when that count goes from 0 to 1.
            if (itemId < 90 && subTyp != 99) {
                if (direction > 0) {
                    if (file_list[memberIndex][subTyp] == 0) {
                        dialogBox.learnSkill((byte) memberIndex, (byte) subTyp, false, 0);
                    }
                    file_list[memberIndex][subTyp]++;
                } else {
                    // The skill is dropped only when its last granting item comes off. Its slot is
                    // closed up by shifting the later entries left, e.g. slots {3, 7, 5} losing 7
                    // become {3, 5, 5} with skillCounts one lower.
                    if (file_list[memberIndex][subTyp] == 1) {
                        for (int i = 0; i < party.skillSlots[memberIndex].length; i++) {
                            if (party.skillSlots[memberIndex][i] == subTyp) {
                                party.skillSlots[memberIndex][i] = -1;
                                removedAt = i;
                                break;
                            }
                        }
                        for (int i = removedAt; i < party.skillSlots[memberIndex].length - 1; i++) {
                            party.skillSlots[memberIndex][i] = party.skillSlots[memberIndex][i + 1];
                        }
                        party.skillCounts[memberIndex]--;
                    }
                    file_list[memberIndex][subTyp]--;
                }
            }
            // a full set of five matching pieces grants an extra bonus
            if (itemId < 90 && iGakuType != 9) {
                if (direction > 0) {
                    // pailie counts worn pieces whose type equals the member's suitType.
                    if (iGakuType == suitType[memberIndex]) {
                        pailie[memberIndex]++;
                    }
                    if (pailie[memberIndex] == 5) {
                        isPailie = true;
                        if (iGakuType == 0) {
                            maxHp[memberIndex] += 10;
                            maxMp[memberIndex] += 50;
                            bonusStats[memberIndex][0] += 60;
                            bonusStats[memberIndex][1] += 10;
                        } else if (iGakuType == 1) {
                            maxHp[memberIndex] += 10;
                            maxMp[memberIndex] += 100;
                            bonusStats[memberIndex][1] += 20;
                            bonusStats[memberIndex][2]++;
                        } else if (iGakuType == 2) {
                            maxHp[memberIndex] += 20;
                            bonusStats[memberIndex][0] += 70;
                            bonusStats[memberIndex][1] += 5;
                            bonusStats[memberIndex][2]++;
                        }
                    }
                } else {
                    // The set bonus is subtracted before the count is lowered, while it still
                    // reads 5. Reversing these two steps would leave the bonus in place.
                    if (pailie[memberIndex] == 5) {
                        isPailie = false;
                        if (iGakuType == 0) {
                            maxHp[memberIndex] -= 10;
                            maxMp[memberIndex] -= 50;
                            bonusStats[memberIndex][0] -= 60;
                            bonusStats[memberIndex][1] -= 10;
                        } else if (iGakuType == 1) {
                            maxHp[memberIndex] -= 10;
                            maxMp[memberIndex] -= 100;
                            bonusStats[memberIndex][1] -= 20;
                            bonusStats[memberIndex][2]--;
                        } else if (iGakuType == 2) {
                            maxHp[memberIndex] -= 20;
                            bonusStats[memberIndex][0] -= 70;
                            bonusStats[memberIndex][1] -= 5;
                            bonusStats[memberIndex][2]--;
                        }
                    }
                    if (iGakuType == suitType[memberIndex]) {
                        pailie[memberIndex]--;
                    }
                }
            }
            // After a maximum drops, file_select and curMp are capped to the new maxHp and maxMp.
            // They are not raised when a maximum grows.
            if (file_select[memberIndex] > maxHp[memberIndex]) {
                file_select[memberIndex] = maxHp[memberIndex];
            }
            if (curMp[memberIndex] > maxMp[memberIndex]) {
                curMp[memberIndex] = maxMp[memberIndex];
            }
        }
    }

    /**
     * One jpn_arr row per item. An id outside the table throws ArrayIndexOutOfBoundsException.
     */
    static int getAttribute(int itemId, int attribute) {
        return jpn_arr[itemId][attribute];
    }

    public static final int getSkillCost(int skinId, int skillId) {
        return maxLength_Array[skinId][skillId];
    }

    private final void showItemMenu() {
        itemMenu = buildItemMenu();
        itemMenu.activate();
        screenCode = 22;
    }

    /**
     * Returns the ids of held items whose attribute at propagandaOffset lies in 5..19, or null
     * when there are none. num_arr is scratch space and must be at least file_show.length long.
     */
    byte[] collectAvailableIndexes() {
        int cnt = 0;
        byte[] result = null;

        for (int i = 0; i < file_show.length; i++) {
            num_arr[i] = -1;
            int att = getAttribute(i, propagandaOffset);

            if (att >= 5 && att <= 19 && file_show[i] > 0) {
                // Ids are stored as bytes, so an id above 127 would come back negative.
                num_arr[cnt++] = (byte) i;
            }
        }

        if (cnt > 0) {
            result = new byte[cnt];
            for (int i = 0; i < result.length; i++) result[i] = num_arr[i];
        }
        return result;
    }

    /**
     * Only type 0 is built; any other type returns null. Afterwards num_arr[row] gives the item id
     * behind each name, e.g. a name followed by " x 3" for three held.
     */
    String[] buildItemNames(int type) {
        String[] names = null;
        int cnt = 0;
        switch (type) {
            case 0:
                for (int i = 0; i < file_show.length; i++) {
                    num_arr[i] = -1;
                    if (getAttribute(i, propagandaOffset) >= 5 && getAttribute(i, propagandaOffset) <= 19 && file_show[i] > 0) {
                        num_arr[cnt] = (byte) i;
                        cnt++;
                    }
                }
                if (cnt > 0) {
                    names = new String[cnt];
                    for (int i = 0; i < cnt; i++) {
                        names[i] = new StringBuffer().append(file_nameArr[num_arr[i]]).append(" x ").append(file_show[num_arr[i]]).toString();
                    }
                }
                break;
            default:
                break;
        }
        return names;
    }

    public void drawPopupMenu(Graphics g) {
        popupMenu.draw(g);
    }

    /**
     * The default items are added to the inventory first. The worn slots are swapped only if the
     * member is in bottle_array.
     */
    public final void restoreDefaultEquipment(int memberIndex) {
        int count = bottle_array.size();
        for (byte slot = 0; slot < file_size; slot++) {
            dialogBox.giveItem(GameData.defaultEquipment[memberIndex][slot], 1, false, 0);
        }
        for (byte i = 0; i < count; i++) {
            if (((PartyMember) bottle_array.get(i)).index != memberIndex) {
                continue;
            }
            for (byte slot = 0; slot < file_size; slot++) {
                // The old item's effect is removed before the slot is overwritten; otherwise its
                // bonuses would stay on the member.
                applyEffect(memberIndex, file_dandu[memberIndex][slot], slot, -1);
                file_dandu[memberIndex][slot] = (byte) GameData.defaultEquipment[memberIndex][slot];
                applyEffect(memberIndex, file_dandu[memberIndex][slot], slot, 1);
            }
            break;
        }
    }

    public String levelUp(int times) {
        int count = bottle_array.size();
        for (byte n = 0; n < times; n++) {
            for (byte i = 0; i < count; i++) {
                int member = ((PartyMember) bottle_array.get(i)).index;
                // Members already at 50 or above are skipped, so a repeated call adds nothing for
                // them.
                if (file_array[member] < 50) {
                    // The new file_use is the old one plus upgradeCost, stored in preGoodsArr
                    // before upgrade runs.
                    preGoodsArr[member] = file_use[member] + upgradeCost(member);
                    file_use[member] = preGoodsArr[member];
                    upgrade(member);
                }
            }
        }
        return "\u5347\u7ea7\u6210\u529f\uff0e";
    }

    /**
     * Forwards to the single instance, which must be set before any success callback arrives.
     */
    public static final void onPurchaseSuccess(byte type) {
        instance.onPurchaseResult(true, type);
    }

    /**
     * type selects which purchase finished. Types 3, 4 and 5 restore the defaults of member 0, 1
     * and 2. Types 8 and 9 do not switch to screen 18.
     */
    public void onPurchaseResult(boolean success, byte type) {
        switch (type) {
            case 0:
                screenCode = 18;
                if (success) {
                    // Only type 0 clears isRunning on success.
                    isRunning = false;
                    dialogBox.showMessage("\u83b7\u53d6\u6210\u529f,\u8bf7\u52a1\u5fc5\u4fdd\u5b58\u8bb0\u5f55\uff01\u5f00\u542f\u4e0d\u9047\u654c\u529f\u80fd",
                            0, false);
                    break;
                }
                dialogBox.showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 1:
                screenCode = 18;
                if (success) {
                    dialogBox.showMessage("\u83b7\u53d6\u6210\u529f,\u8bf7\u52a1\u5fc5\u4fdd\u5b58\u8bb0\u5f55\uff01", 0, false);
                    break;
                }
                dialogBox.showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 2:
                screenCode = 18;
                if (success) {
                    dialogBox.showMessage("\u83b7\u53d6\u6210\u529f,\u8bf7\u52a1\u5fc5\u4fdd\u5b58\u8bb0\u5f55\uff01", 0, false);
                    break;
                }
                dialogBox.showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 3:
                screenCode = 18;
                if (success) {
                    restoreDefaultEquipment(0);
                    dialogBox.showMessage("\u83b7\u53d6\u6210\u529f,\u8bf7\u52a1\u5fc5\u4fdd\u5b58\u8bb0\u5f55\uff01", 0, false);
                    break;
                }
                dialogBox.showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 4:
                screenCode = 18;
                if (success) {
                    restoreDefaultEquipment(1);
                    dialogBox.showMessage("\u83b7\u53d6\u6210\u529f,\u8bf7\u52a1\u5fc5\u4fdd\u5b58\u8bb0\u5f55\uff01", 0, false);
                    break;
                }
                dialogBox.showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 5:
                screenCode = 18;
                if (success) {
                    restoreDefaultEquipment(2);
                    dialogBox.showMessage("\u83b7\u53d6\u6210\u529f,\u8bf7\u52a1\u5fc5\u4fdd\u5b58\u8bb0\u5f55\uff01", 0, false);
                    break;
                }
                dialogBox.showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 6:
                screenCode = 18;
                if (success) {
                    gold += GameData.goldReward;
                    dialogBox.showMessage(new StringBuffer().append("\u603b\u91d1\u5e01\u4e3a:").append(gold).toString(), 0, false);
                    btubri = 0;
                    break;
                }
                dialogBox.showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 7:
                screenCode = 18;
                if (success) {
                    String s = levelUp(2);
                    dialogBox.showMessage(s, 0, false);
                    qudam = 0;
                    break;
                }
                dialogBox.showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 8:
                if (success) {
                    levelUp(1);
                    // After the extra level, every party member is refilled to the new maxima
                    // before party.refresh.
                    for (int i = 0; i < bottle_array.size(); i++) {
                        int member = ((PartyMember) bottle_array.get(i)).index;
                        file_select[member] = maxHp[member];
                        curMp[member] = maxMp[member];
                    }
                    party.refresh();
                    bLength1 = 0;
                } else {
                    reviveConfirm = null;
                    // A failed type 8 purchase drops the confirm menu and runs the end script
                    // instead of showing the failure message.
                    dialogBox.runScript(DialogBox.endScene, "/end.s");
                }
                xnjBeihin = 0;
                break;
            case 9:
                if (success) {
                    party.grantPurchase();
                    screenCode = 15;
                    effectCount = 0;
                    break;
                }
                unlockConfirm = null;
                screenCode = 15;
                dialogBox.showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 10:
                if (success) {
                    DialogBox.setSoftKey("right", 0);
                    dialogBox.runScript(DialogBox.arenaScene, "/arena.s");
                    arenaConfirm = null;
                    screenCode = 18;
                    maxLength = 0;
                    break;
                }
                arenaConfirm = null;
                screenCode = 18;
                dialogBox.showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            default:
                break;
        }
    }

    public final void createParticleEffect() {
        ParticleEffect effect = new ParticleEffect(particleImages, particleCount, 0);
        if (particleMode == 1) {
            for (int i = 0; i < particleCount; i++) {
                // Java's % keeps the sign of the dividend, so Math.abs of nextInt() % 240 gives
                // 0..239.
                int x = Math.abs(error_random.nextInt() % 240);
                // side is 0..3. Side 0 moves x to -63..0 and side 3 moves it to 240..303; sides 1
                // and 2 keep the 0..239 value.
                int side = Math.abs(error_random.nextInt() % 4);
                if (side == 0) {
                    x = -1 * Math.abs(error_random.nextInt() % 64);
                } else if (side == 3) {
                    x = Math.abs(error_random.nextInt() % 64) + 240;
                }
                // nextInt() % 30 - 30 is not wrapped in abs, so it spans -59..-1. The next
                // argument is -1, -2 or -3.
                effect.setParticle(i, x, error_random.nextInt() % 30 - 30, -(Math.abs(error_random.nextInt() % 3) + 1), 8, 160);
            }
        } else if (particleMode == 2) {
            for (int i = 0; i < particleCount; i++) {
                // Mode 2 starts every particle at x 240, with a second value in -320..319 and a
                // third of -6 or -7. The fourth argument alternates 4, 3 by index. Modes other
                // than 1 and 2 add an effect with no particles set.
                effect.setParticle(i, 240, -320 + Math.abs(error_random.nextInt() % 640), -(Math.abs(error_random.nextInt() % 2) + 6), 4 - i % 2,
                        160);
            }
        }
        effects.add(effect);
    }

    // Picks the soft key codes of the device from the first soft key pressed
    public final int detectSoftKeys(int keyCode) {
        // The key code is returned unchanged; the only effect is updating singleAleft and
        // singleAright.
        int result = keyCode;
        int gameAction = 0;
        // Each pair is a candidate left and right soft key code.
        int[][] softKeyPairs = {{105, 106}, {21, 22}, {-1, -4}, {-6, -7}, {-21, -22}, {-202, -203}};
        for (byte i = 0; i < softKeyPairs.length; i++) {
            if (keyCode != softKeyPairs[i][0] && keyCode != softKeyPairs[i][1]) {
                continue;
            }
            try {
                // For a key code the device does not know, getGameAction can throw. The catch
                // leaves gameAction at 0, so that pair is adopted.
                gameAction = getGameAction(keyCode);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // 8 is FIRE; the others are the direction and GAME_A..GAME_D actions
            if (gameAction == 8) {
                // Keys mapped to FIRE only set the pair when they are -1 or -4.
                if (keyCode == -1 || keyCode == -4) {
                    singleAleft = softKeyPairs[i][0];
                    singleAright = softKeyPairs[i][1];
                }
            } else if (gameAction != 9 && gameAction != 1 && gameAction != 10 && gameAction != 2 && gameAction != 5 && gameAction != 11 && gameAction != 6 && gameAction != 12) {
                singleAleft = softKeyPairs[i][0];
                singleAright = softKeyPairs[i][1];
            }
            // Only the first matching pair is examined.
            break;
        }
        return result;
    }
}
