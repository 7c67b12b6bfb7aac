package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the in-game menus. state holds the active screen code and mode usually the code to go
 * back to. Each screen is built by a show or load method and driven by a matching key handler.
 */
public class GameCanvas extends Canvas implements Runnable {
    public boolean running = true;
    static byte mode;
    public static byte state = -1;
    public static int keyConfirm = -6;
    boolean dirty2 = false;
    int pendingAction2;
    boolean actionPending;
    /**
     * Face 0, style 0 and size 8 are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    ScrollText animationBank;
    private Thread gameThread;
    public static MusicPlayer engine;
    TextList effectList = new TextList(20);
    public static Image[] arrowImages = new Image[3];
    byte[] buttonCodes = {-1, -1, -1, -1, -1};
    byte quickSlot;
    byte itemCount = 0;
    byte mapIndex;
    byte frameDelay = 5;
    Image backgroundImage;
    Image frameImage;
    Image backgroundImage2;
    Image arrowIcon;
    Image[] avatarImages = new Image[3];
    Image cardImage;
    byte[] equipList;
    long startTime;
    final int viewHeight;
    static int instanceCount;
    static int offsetY;
    static int fadeWidth;
    int cursor;
    int cursorY2;
    int frameTick;
    int displayWidth;
    int cursorX2;
    public int[] itemIds;
    int[] coords;
    int[][] skillLevels;
    public static int activeStage;
    int charIndex;
    int scrollMax;
    int moveCount;
    int menuPosition;
    public boolean inBattle2;
    String[] labelList;
    public int messageCount;
    byte rank;
    byte strength;
    byte agility;
    byte intellect;
    byte stamina;
    byte spirit;
    byte luck;
    byte armor;
    byte evasion;
    byte critical;
    byte battleDone;
    byte arenaDone;
    byte[] itemIndexes;
    public String[] actionNames;
    static String[] saveSummaries = new String[Config.storageSlotNames.length];
    int cursorRow2;
    Image armImage;
    public static Image[] digitImages = new Image[5];
    public static Image armfImage;
    public static Image armData1Image;
    public static Image armData2Image;
    public static Image armData3Image;
    public static Image arrowImage;
    private static Image armRoleImage;
    int levelIndex;
    int pageCount;
    int equipSlot;
    public static final TextList party = new TextList(3);
    static int lastSelectedItem;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] skillNames;
    /**
     * Indexed by role typeIndex, not by party position, as the equip level checks use it.
     */
    public static int[] levels = new int[3];
    private int itemMode;
    public int selectedSlot;
    public static byte equipSlotCount = 5;
    /**
     * One row per role typeIndex, with equipSlotCount slots holding item ids and -1 for an empty
     * slot. The size is fixed at class load, so changing equipSlotCount later does not resize it.
     */
    public static byte[][] equipped = new byte[3][equipSlotCount];
    static byte[] itemTypes;
    public static int[] itemCounts;
    static int[] armLevels;
    byte filterKeyA;
    byte filterKeyB;
    private Panel hudWidget;
    Panel buyButton;
    Panel dialogBox2;
    Panel helpMenu;
    Panel infoMenu;
    Panel saveMenu;
    Panel cardButton;
    Panel itemMenu;
    Panel nextButton;
    Panel confirmMenu2;
    Panel arenaMenu;
    Panel arenaScene;
    Panel choiceMenu;
    private Panel confirmMenu3;
    private Panel equipMenu;
    Panel dialogMenu;
    public Settings dialogBox;
    BattleScreen board;

    void onSkillKey(int key) {
        // Left keys step to the previous party member, right keys to the next one
        if(key != 100002 && key != 52 && key != 49) {
            if(key == 100003 || key == 54 || key == 51) {
                this.selectedSlot++;
                // Wraps to the first member after the last. The left branch wraps the other way.
                if(this.selectedSlot >= party.size()) {
                    this.selectedSlot = 0;
                }

                board.selectSkill(this.selectedSlot, 0);
                // skillTargets is only indexed when the member knows a skill, since the selected
                // index means nothing for an empty list.
                if(board.skillPanel.unitSkillCounts > 0) {
                    board.skillId = board.skillTargets[((Skill)party.get(this.selectedSlot)).typeIndex][board.skillPanel.getSelectedIndex()];
                    this.showMessage(skillNames[board.skillId], 3);
                } else {
                    this.animationBank = null;
                    this.showMessage("还未习得任何技能", 3);
                }
            }
        } else {
            --this.selectedSlot;
            if(this.selectedSlot < 0) {
                this.selectedSlot = party.size() - 1;
            }

            board.selectSkill(this.selectedSlot, 0);
            if(board.skillPanel.unitSkillCounts > 0) {
                board.skillId = board.skillTargets[((Skill)party.get(this.selectedSlot)).typeIndex][board.skillPanel.getSelectedIndex()];
                this.showMessage(skillNames[board.skillId], 3);
            } else {
                this.animationBank = null;
                this.showMessage("还未习得任何技能", 3);
            }
        }

        // This runs after any member switch, so the key reaches whichever panel board.skillPanel
        // now holds.
        if(board.skillPanel != null) {
            board.skillPanel.handleKey(key);
            // Back keys leave the skill screen
            if(key == 100006 || key == -11) {
                // References are dropped before MemoryUtil.cleanup so the released images can be
                // reclaimed. Only then is the main menu rebuilt.
                this.releaseImages();
                this.selectedSlot = 0;
                board.skillPanel = null;
                MemoryUtil.cleanup();
                this.openMainMenu();
            }
        }

    }

    void onDialogKey(int key) {
        if(this.dialogMenu != null) {
            this.dialogMenu.handleKey(key);
        }

        // Same back keys as the skill screen. This goes straight to state 18 instead of rebuilding
        // the main menu.
        if(key == 100006 || key == -11) {
            this.releaseImages();
            this.dialogMenu = null;
            System.gc();
            state = 18;
        }

    }

    private final void onItemKey(int key) {
        if(key != 100002 && key != 52 && key != 49) {
            if(key == 100003 || key == 54 || key == 51) {
                // itemMode cycles 0, 1, 2 and wraps in both directions. 0 shows the selected
                // item's name, count and description, while 1 and 2 show the two item lists.
                ++this.itemMode;
                if(this.itemMode > 2) {
                    this.itemMode = 0;
                }

                switch(this.itemMode) {
                case 0:
                    if(this.hasItem(0)) {
                        this.prepareItemInfo();
                        this.showMessage(itemNames[itemTypes[this.itemMenu.getSelectedIndex()]] + "x" + itemCounts[itemTypes[this.itemMenu.getSelectedIndex()]] + "\n" + itemDescriptions[itemTypes[this.itemMenu.getSelectedIndex()]], 0);
                        break;
                    }
                    this.showMessage("没有任何物品", 0);
                    break;
                case 1:
                    this.showItemListFirst();
                    break;
                case 2:
                    this.showItemListSecond();
                    break;
                default:
                    break;
                }
            }
        } else {
            --this.itemMode;
            if(this.itemMode < 0) {
                this.itemMode = 2;
            }

            switch(this.itemMode) {
            case 0:
                if(this.hasItem(0)) {
                    this.prepareItemInfo();
                    this.showMessage(itemNames[itemTypes[this.itemMenu.getSelectedIndex()]] + "x" + itemCounts[itemTypes[this.itemMenu.getSelectedIndex()]] + "\n" + itemDescriptions[itemTypes[this.itemMenu.getSelectedIndex()]], 0);
                    break;
                }
                this.itemMenu = null;
                this.showMessage("没有任何物品", 0);
                break;
            case 1:
                this.showItemListFirst();
                break;
            case 2:
                this.showItemListSecond();
                break;
            default:
                break;
            }
        }

        if(this.itemMenu != null) {
            this.itemMenu.handleKey(key);
        }

        if(key == 100006 || key == -11) {
            this.releaseImages();
            // itemMenu can already be null when the inventory is empty, hence the check.
            if(this.itemMenu != null) {
                this.itemMenu.image = null;
                this.itemMenu = null;
            }

            MemoryUtil.cleanup();
            // From battle, the back key returns to state 15 rather than the main menu.
            if(this.inBattle2) {
                state = 15;
            } else {
                this.openMainMenu();
            }
        }

    }

    public boolean hasEquipableItem() {
        int slot = this.cardButton.getSelectedIndex();
        int roleType = this.getPartyMember(this.selectedSlot).typeIndex;
        int start = 0;
        // Ids 0 to 89 are equipment. The attribute picked by filterKeyA is matched against the
        // slot, and the one picked by filterKeyB against the role.
        int end = 90;
        int count = 0;
        // Counts are refreshed first so pieces worn by anyone are not counted as available.
        refreshItemCounts();

        // Attribute 9 marks equipment that fits every role
        for(int id = start; id < end; ++id) {
            if(armLevels[id] > 0 && getAttribute(id, this.filterKeyA) == slot && (getAttribute(id, this.filterKeyB) == roleType || getAttribute(id, this.filterKeyB) == 9)) {
                ++count;
            }
        }

        if(count == 0) {
            return false;
        } else {
            return true;
        }
    }

    void onEquipKey(int key) {
        // Only keys 49 and 51 (1 and 3) switch members here. Every key, these included, also
        // reaches cardButton below.
        if(key == 49) {
            --this.selectedSlot;
            if(this.selectedSlot < 0) {
                this.selectedSlot = party.size() - 1;
            }

            this.loadRoleImage();
            this.updateSelection();
        } else if(key == 51) {
            ++this.selectedSlot;
            if(this.selectedSlot >= party.size()) {
                this.selectedSlot = 0;
            }

            this.loadRoleImage();
            this.updateSelection();
        }

        if(this.cardButton != null) {
            this.cardButton.handleKey(key);
        }

        // 100005, 100004 and 53 (the 5 key) confirm the highlighted slot.
        if(key != 100005 && key != 100004 && key != 53) {
            if(key == 100006 || key == -11) {
                this.releaseImages();
                this.dialogBox2 = null;
                // cardButton is used without a null check, so this screen expects it to exist.
                // loadTitleImages creates it.
                this.cardButton.image = null;
                this.cardButton = null;
                this.selectedSlot = 0;
                MemoryUtil.cleanup();
                this.openMainMenu();
            }
        } else {
            this.equipSlot = this.cardButton.getSelectedIndex();
            int roleType = this.getPartyMember(this.selectedSlot).typeIndex;
            // -1 means the slot is empty: the picker opens if something fits, otherwise a notice
            // is shown. A filled slot gets the option menu instead.
            if(equipped[roleType][this.equipSlot] == -1) {
                if(this.hasEquipableItem()) {
                    this.showEquipPick();
                } else {
                    this.dialogBox.showText("无可用装备", 0, false);
                }
            } else {
                this.showOptionMenu();
            }
        }

    }

    /**
     * Rebuilds armLevels from scratch as the free count: owned minus worn by any of the three
     * roles. For example, itemCounts[12] = 2 with one role wearing 12 gives armLevels[12] = 1.
     * Code that reads free counts calls this first.
     */
    void refreshItemCounts() {
        int i = 0;
        int slot = 0;

        for(i = 0; i < armLevels.length; ++i) {
            armLevels[i] = itemCounts[i];
        }

        // Equipped pieces are not available in the inventory
        for(i = 0; i < 3; ++i) {
            for(slot = 0; slot < equipSlotCount; ++slot) {
                // Only ids 0 to 89 are subtracted. The -1 of an empty slot is skipped.
                if(equipped[i][slot] >= 0 && equipped[i][slot] < 90) {
                    --armLevels[equipped[i][slot]];
                }
            }
        }

    }

    /**
     * Attribute 6 is the required level. It is compared with the level stored for the member's
     * role type.
     */
    void showEquipInfo(Panel panel) {
        int index = panel.getSelectedIndex();
        int roleType = this.getPartyMember(this.selectedSlot).typeIndex;
        int requiredLevel = getAttribute(equipList[index], 6);
        String status;
        if(levels[roleType] >= requiredLevel) {
            status = "可以装备";
        } else {
            status = "无法装备";
        }

        // Refreshed right before the text so the count shown is the free count, not the owned one.
        this.refreshItemCounts();
        this.showMessage(itemNames[equipList[index]] + "x" + armLevels[equipList[index]] + "：" + "\n" + itemDescriptions[equipList[index]] + "\n" + status, 2);
    }

    void equipSelected() {
        this.equipSlot = this.cardButton.getSelectedIndex();
        int index = this.confirmMenu3.getSelectedIndex();
        int roleType = this.getPartyMember(this.selectedSlot).typeIndex;
        int requiredLevel = getAttribute(equipList[index], 6);
        byte previous = equipped[roleType][this.equipSlot];
        // The level check comes first, so a refused attempt leaves equipment and stats unchanged.
        if(levels[roleType] < requiredLevel) {
            this.dialogBox.showText("等级不足无法装备", 0, false);
        } else {
            // The old piece's effect is taken back before the slot is overwritten, and the new
            // piece's effect is added after, so stats never count both. previous is read before
            // the write for this reason.
            applyEffect(roleType, previous, this.equipSlot, -1);
            equipped[roleType][this.equipSlot] = equipList[index];
            applyEffect(roleType, equipped[roleType][this.equipSlot], this.equipSlot, 1);
            this.refreshQuickSlots(this.selectedSlot);
            this.cardButton.activate();
            state = 19;
            this.dialogBox.showText("装备成功！", 0, false);
        }
    }

    private final void openMainMenu() {
        int lastIndex = 0;
        if(this.dialogMenu != null) {
            // Keeps the highlighted tab across rebuilds, so coming back from a tab lands on it
            // again.
            lastIndex = this.dialogMenu.selectedIndex;
        }

        this.dialogMenu = new Panel(null, Config.tabNames, 0, 0, 5, 1, 100);
        this.dialogMenu.selectedIndex = lastIndex;
        this.dialogMenu.activate();
        this.dialogMenu.centerY();
        this.dialogMenu.centerX();
        mode = 18;
        state = 7;
    }

    /**
     * mapIndex selects what opens: 0 the equipment screen, 1 items, 2 skills, 3 the quest list, 4
     * the help menu.
     */
    void runPhase() {
        switch(this.mapIndex) {
        case 0:
            this.loadTitleImages();
            this.loadRoleImage();
            break;
        case 1:
            this.showItemInfo();
            break;
        case 2:
            this.loadSkillImages();
            break;
        case 3:
            this.showQuestMenu();
            break;
        case 4:
            this.showHelpMenu();
            break;
        default:
            break;
        }

    }

    /**
     * Every image is loaded only while still null, so re-entering reuses those already held.
     * Avatars are loaded only for occupied party positions.
     */
    private final void loadTitleImages() {
        for(int index = 0; index < this.avatarImages.length; ++index) {
            if(index < party.count) {
                Skill member = (Skill)party.get(index);
                if(this.avatarImages[index] == null) {
                    this.avatarImages[index] = this.loadImage2("/head_" + member.typeIndex + ".png");
                }
            }
        }

        if(armfImage == null) {
            armfImage = this.loadImage2("/armf.png");
        }

        if(armRoleImage == null) {
            armRoleImage = this.loadImage2("/armrole.png");
        }

        if(this.armImage == null) {
            this.armImage = this.loadImage2("/arm.png");
        }

        for(int index = 0; index < digitImages.length; ++index) {
            if(digitImages[index] == null) {
                digitImages[index] = this.loadImage2("/num1_" + index + ".png");
            }
        }

        if(this.cardImage == null) {
            this.cardImage = this.loadImage2("/name.png");
        }

        if(armData1Image == null) {
            armData1Image = this.loadImage2("/armdata1.png");
        }

        if(armData2Image == null) {
            armData2Image = this.loadImage2("/armdata2.png");
        }

        if(armData3Image == null) {
            armData3Image = this.loadImage2("/armdata3.png");
        }

        if(this.arrowIcon == null) {
            this.arrowIcon = this.loadImage2("/arrow13.png");
        }

        this.cardButton = new Panel(this.armImage, this.buttonCodes, 8, 15, 0, 0, 3, 2);
        this.cardButton.setOffset(this.skillLevels, this.coords);
        this.cardButton.activate();
        this.cardButton.animate = false;
        this.cardButton.gridLayout = true;
        this.refreshQuickSlots(0);
        mode = 18;
        state = 19;
    }

    public final void showItemInfo() {
        if(this.backgroundImage2 == null) {
            this.backgroundImage2 = this.loadImage2("/km.png");
        }

        if(this.backgroundImage == null) {
            // When runPhase calls this with mapIndex 1, this loads "/mt2.png".
            this.backgroundImage = this.loadImage2("/mt" + (this.mapIndex + 1) + ".png");
        }

        if(this.armImage == null) {
            this.armImage = this.loadImage2("/arm.png");
        }

        if(this.frameImage == null) {
            this.frameImage = this.loadImage2("/fg.png");
        }

        // Only digit image 1 is needed here.
        if(digitImages[1] == null) {
            digitImages[1] = this.loadImage2("/num1_1.png");
        }

        if(arrowImage == null) {
            arrowImage = this.loadImage2("/itemTitle.png");
        }

        if(this.arrowIcon == null) {
            this.arrowIcon = this.loadImage2("/arrow13.png");
        }

        this.itemMode = 0;
        if(this.hasItem(0)) {
            this.prepareItemInfo();
            this.showMessage(itemNames[itemTypes[this.itemMenu.getSelectedIndex()]] + "×" + itemCounts[itemTypes[this.itemMenu.getSelectedIndex()]] + "\n" + itemDescriptions[itemTypes[this.itemMenu.getSelectedIndex()]], 0);
        } else {
            this.showMessage("没有任何物品", 0);
        }

        state = 22;
    }

    private final void loadSkillImages() {
        for(int index = 0; index < this.avatarImages.length; ++index) {
            if(index < party.count) {
                Skill member = (Skill)party.get(index);
                if(this.avatarImages[index] == null) {
                    this.avatarImages[index] = this.loadImage2("/head_" + member.typeIndex + ".png");
                }
            }
        }

        // Only digits 0 to 3 are loaded here. The equipment screen also loads digit 4.
        for(int index = 0; index < 4; ++index) {
            if(digitImages[index] == null) {
                digitImages[index] = this.loadImage2("/num1_" + index + ".png");
            }
        }

        if(this.cardImage == null) {
            this.cardImage = this.loadImage2("/name.png");
        }

        if(armData1Image == null) {
            armData1Image = this.loadImage2("/armdata1.png");
        }

        if(armData3Image == null) {
            armData3Image = this.loadImage2("/armdata3.png");
        }

        if(this.arrowIcon == null) {
            this.arrowIcon = this.loadImage2("/arrow13.png");
        }

        mode = 18;
        board.selectSkill(0, 0);
        if(board.skillPanel.unitSkillCounts > 0) {
            board.skillId = board.skillTargets[((Skill)party.get(this.selectedSlot)).typeIndex][board.skillPanel.getSelectedIndex()];
            this.showMessage(skillNames[board.skillId], 3);
        } else {
            this.animationBank = null;
            this.showMessage("还未习得任何技能", 3);
        }

    }

    void showQuestMenu() {
        String[] entries = new String[this.itemCount];
        entries[0] = "剧情任务";
        // At most three rows are shown at once.
        this.buyButton = new Panel(null, entries, 0, offsetY + 42, entries.length >= 3 ? 3 : entries.length, 1, 98);
        this.buyButton.cellHeight = 20;
        this.buyButton.centerX();
        this.buyButton.activate();
        this.buyButton.animate = false;
        this.showMessage(this.actionNames[this.itemIds[0]], 1);
        mode = 18;
        state = 20;
    }

    void showHelpMenu() {
        this.helpMenu = new Panel(null, Config.gameMenuItems, 0, 0, 6, 1, 110);
        this.helpMenu.animate = false;
        this.helpMenu.activate();
        this.helpMenu.centerY();
        this.helpMenu.centerX();
        mode = 18;
        state = 14;
    }

    private final Panel buildItemMenu() {
        byte[] ids = this.collectItemIds();
        String[] names = this.collectItemNames(this.itemMode);
        Panel panel = new Panel(names, this.armImage, ids, 8, 15, 23 + instanceCount, 61 + offsetY, 3, 1, 130);
        panel.cellHeight = 18;
        panel.animate = false;
        return panel;
    }

    void showOptionMenu() {
        String[] options = new String[Config.equipOptions.length];

        for(int index = 0; index < Config.equipOptions.length; ++index) {
            options[index] = Config.equipOptions[index];
        }

        this.equipMenu = new Panel(null, options, 0, 40, 2, 1, 100);
        this.equipMenu.centerX();
        this.equipMenu.centerY();
        state = 121;
    }

    void showShopMenu() {
        int maxWidth = 0;
        int index = 0;
        int width = 0;

        // Each save summary is loaded before it is measured, so the panel width fits the widest
        // one.
        for(index = 0; index < Config.storageSlotNames.length; ++index) {
            this.loadSaveSlot(index);
            width = font.stringWidth(saveSummaries[index]);
            maxWidth = width > maxWidth ? width : maxWidth;
        }

        this.infoMenu = new Panel(null, saveSummaries, 0, 0, 3, 1, maxWidth);
        this.infoMenu.animate = false;
        this.infoMenu.leftAligned = true;
        this.infoMenu.centerY();
        this.infoMenu.centerX();
        this.infoMenu.activate();
        mode = 14;
        state = 34;
    }

    void restorePrevState() {
        // mode keeps the current state so it can be returned to.
        mode = state;
        state = 33;
    }

    void showSellMenu() {
        this.choiceMenu = new Panel(null, Config.sellOptions, 0, 40, 3, 1, 100);
        this.choiceMenu.centerX();
        state = 113;
    }

    public final void showSystemMenu() {
        String[] options = new String[2];
        options[0] = "即时复活";
        // The second option's label depends on whether this is a training battle.
        if(this.board.trainingMode) {
            options[1] = "退出训练";
        } else {
            options[1] = "退出游戏";
        }

        this.arenaMenu = new Panel(null, options, 0, 40, 2, 1, 100);
        this.arenaMenu.centerX();
        state = 116;
    }

    public final void showResetMenu() {
        this.arenaScene = new Panel(null, Config.enterOptions, 0, 40, 3, 1, 100);
        this.arenaScene.centerX();
        state = 123;
    }

    int countPayOptions() {
        // The first entry and the last two are always offered
        int count = 1;
        // Each isPaid result is read right after initPay for that same item. Only unpaid items add
        // an entry.
        PayCanvas.initPay((byte)0, PayManager.itemNames[1], "/pay/index2.i", PayManager.payFilePaths[1]);
        if(!PayCanvas.isPaid()) {
            ++count;
        }

        PayCanvas.initPay((byte)0, PayManager.itemNames[2], "/pay/index2.i", PayManager.payFilePaths[2]);
        if(!PayCanvas.isPaid()) {
            ++count;
        }

        PayCanvas.initPay((byte)0, PayManager.itemNames[3], "/pay/index2.i", PayManager.payFilePaths[3]);
        if(!PayCanvas.isPaid()) {
            ++count;
        }

        PayCanvas.initPay((byte)0, PayManager.itemNames[4], "/pay/index2.i", PayManager.payFilePaths[4]);
        if(!PayCanvas.isPaid()) {
            ++count;
        }

        PayCanvas.initPay((byte)0, PayManager.itemNames[5], "/pay/index2.i", PayManager.payFilePaths[5]);
        if(!PayCanvas.isPaid()) {
            ++count;
        }

        ++count;
        ++count;
        return count;
    }

    /**
     * Maps indexes 0 to 10 onto the stat fields. Any other index gives -1, and the sign survives
     * widening to int.
     */
    private int getStat(int statIndex) {
        byte value = -1;
        switch(statIndex) {
        case 0:
            value = this.strength;
            break;
        case 1:
            value = this.agility;
            break;
        case 2:
            value = this.intellect;
            break;
        case 3:
            value = this.stamina;
            break;
        case 4:
            value = this.spirit;
            break;
        case 5:
            value = this.luck;
            break;
        case 6:
            value = this.armor;
            break;
        case 7:
            value = this.evasion;
            break;
        case 8:
            value = this.critical;
            break;
        case 9:
            value = this.battleDone;
            break;
        case 10:
            value = this.arenaDone;
            break;
        default:
            break;
        }

        return value;
    }

    void buildPayOptions() {
        // countPayOptions sizes the array this method fills, so both must run the same five checks
        // in the same order, or the writes overrun or leave unused zero entries. For example, with
        // items 2 and 4 already paid the count is 1 + 3 + 2 = 6 and itemIndexes becomes {0, 1, 3,
        // 5, 6, 7}.
        int count = this.countPayOptions();
        this.itemIndexes = null;
        this.itemIndexes = new byte[count];
        int next = 0;
        this.itemIndexes[next++] = 0;
        PayCanvas.initPay((byte)0, PayManager.itemNames[1], "/pay/index2.i", PayManager.payFilePaths[1]);
        if(!PayCanvas.isPaid()) {
            this.itemIndexes[next++] = 1;
        }

        PayCanvas.initPay((byte)0, PayManager.itemNames[2], "/pay/index2.i", PayManager.payFilePaths[2]);
        if(!PayCanvas.isPaid()) {
            this.itemIndexes[next++] = 2;
        }

        PayCanvas.initPay((byte)0, PayManager.itemNames[3], "/pay/index2.i", PayManager.payFilePaths[3]);
        if(!PayCanvas.isPaid()) {
            this.itemIndexes[next++] = 3;
        }

        PayCanvas.initPay((byte)0, PayManager.itemNames[4], "/pay/index2.i", PayManager.payFilePaths[4]);
        if(!PayCanvas.isPaid()) {
            this.itemIndexes[next++] = 4;
        }

        PayCanvas.initPay((byte)0, PayManager.itemNames[5], "/pay/index2.i", PayManager.payFilePaths[5]);
        if(!PayCanvas.isPaid()) {
            this.itemIndexes[next++] = 5;
        }

        this.itemIndexes[next++] = 6;
        this.itemIndexes[next++] = 7;
    }

    void showPayMenu() {
        String[] entries = null;
        int width = 100;
        this.buildPayOptions();
        entries = new String[this.itemIndexes.length];

        for(int index = 0; index < this.itemIndexes.length; ++index) {
            entries[index] = Config.shopItems[this.itemIndexes[index]];
        }

        // Shift binds looser than subtraction, so the start x is (240 - 100) >> 1 = 70 before
        // centerX repositions it. At most five rows show at once.
        this.nextButton = new Panel(null, entries, 240 - width >> 1, 40, this.itemIndexes.length >= 5 ? 5 : this.itemIndexes.length, 1, width);
        this.nextButton.centerX();
        state = 114;
    }

    private final void showConfirmMenu() {
        String[] options = null;
        if(Config.levelCosts[this.rank] > 1) {
            options = new String[]{"获取", "返回"};
        } else {
            options = new String[]{"获取", "返回"};
        }

        this.confirmMenu2 = new Panel(null, options, 95, 40, options.length, 1, 50);
        this.confirmMenu2.centerX();
        state = 115;
    }

    void showShopListMenu() {
        int maxWidth = 0;
        int index = 0;
        int width = 0;

        for(index = 0; index < Config.storageSlotNames.length; ++index) {
            this.loadSaveSlot(index);
            width = font.stringWidth(saveSummaries[index]);
            maxWidth = width > maxWidth ? width : maxWidth;
        }

        // Adds six pixels of width beyond the widest summary.
        maxWidth += 6;
        this.saveMenu = new Panel(null, saveSummaries, 0, 0, 3, 1, maxWidth);
        this.saveMenu.animate = false;
        this.saveMenu.leftAligned = true;
        this.saveMenu.centerY();
        this.saveMenu.centerX();
        this.saveMenu.activate();
        // mode keeps the calling state so it can be returned to.
        mode = state;
        state = 35;
    }

    public final void showLabelMenu() {
        String[] labels = new String[this.scrollMax];

        // Copies the first scrollMax labels, so labelList must hold at least that many.
        for(int index = 0; index < this.scrollMax; ++index) {
            labels[index] = this.labelList[index];
        }

        this.hudWidget = new Panel(null, labels, 0, 40, this.scrollMax, 1, 130);
        this.hudWidget.centerX();
        state = 106;
    }

    /**
     * Lists free equipment for the selected slot and the current member's role, using the same
     * filter as hasEquipableItem. onEquipKey only opens the picker after that check passes.
     */
    private final byte[] collectEquipable() {
        int slot = this.cardButton.getSelectedIndex();
        int roleType = this.getPartyMember(this.selectedSlot).typeIndex;
        int start = 0;
        int end = 90;
        int count = 0;
        // Sized to the whole 0 to 89 id range, so it cannot overflow. Only the trimmed copy is
        // returned.
        byte[] found = new byte[90];
        refreshItemCounts();

        for(int id = start; id < end; ++id) {
            if(armLevels[id] > 0 && getAttribute(id, this.filterKeyA) == slot && (getAttribute(id, this.filterKeyB) == roleType || getAttribute(id, this.filterKeyB) == 9)) {
                found[count] = (byte)id;
                ++count;
            }
        }

        byte[] result;
        if(count > 0) {
            result = new byte[count];

            for(int index = 0; index < count; ++index) {
                result[index] = found[index];
            }
        } else {
            // A single -1 marks an empty list
            result = new byte[1];
            result[0] = -1;
        }

        return result;
    }

    /**
     * Free items among ids 0 to 89, or null when there are none, unlike the {-1} of
     * collectEquipable. Callers must check for null.
     */
    byte[] collectAllItems() {
        int start = 0;
        int end = 90;
        int count = 0;
        byte[] found = new byte[90];
        refreshItemCounts();

        for(int id = start; id < end; ++id) {
            if(armLevels[id] > 0) {
                found[count] = (byte)id;
                ++count;
            }
        }

        byte[] result;
        if(count > 0) {
            result = new byte[count];

            for(int index = 0; index < count; ++index) {
                result[index] = found[index];
            }
        } else {
            result = null;
        }

        found = null;
        return result;
    }

    /**
     * Free items with ids 90 through 100 inclusive, or null when there are none.
     */
    byte[] collectHighItems() {
        int start = 90;
        int end = 100;
        int count = 0;
        byte[] found = new byte[90];
        refreshItemCounts();

        for(int id = start; id <= end; ++id) {
            if(armLevels[id] > 0) {
                found[count] = (byte)id;
                ++count;
            }
        }

        byte[] result;
        if(count > 0) {
            result = new byte[count];

            for(int index = 0; index < count; ++index) {
                result[index] = found[index];
            }
        } else {
            result = null;
        }

        found = null;
        return result;
    }

    void showEquipPick() {
        this.equipList = this.collectEquipable();
        this.confirmMenu3 = new Panel(this.armImage, this.equipList, 8, 15, 41 + instanceCount, 80 + offsetY, 1, 5);
        this.confirmMenu3.cellWidth = 19;
        this.confirmMenu3.cellHeight = 19;
        this.confirmMenu3.animate = false;
        this.confirmMenu3.activate();
        // Shown right away so the text matches the first entry before any key is pressed.
        this.showEquipInfo(this.confirmMenu3);
        // mode 19 is the equipment screen this picker returns to.
        mode = 19;
        state = 120;
    }
}
