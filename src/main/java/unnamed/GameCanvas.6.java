package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    public boolean running = true;

    // 游戏状态
    static byte mode;
    public static byte state = -1;
    boolean actionPending;
    public static final int fontHeight = ((GameCanvas) null).font.getHeight();

    ScrollText animationBank;
    private Thread gameThread;
    SparseArray effectList = new SparseArray(20);
    /**
     * There are five quick slot codes, with -1 meaning empty. refreshQuickSlots keeps them equal
     * to cardButton.slotIds.
     */
    byte[] buttonCodes = {-1, -1, -1, -1, -1};

    byte mapIndex;
    byte frameDelay = 5;

    // 图片资源
    Image backgroundImage;
    Image frameImage;
    long startTime;

    final int viewHeight;
    static int instanceCount;
    static int fadeWidth;

    int cursor;
    int cursorY2;
    int frameTick;
    int displayWidth;
    int cursorX2;

    public int[] itemIds;

    public static int activeStage;

    int scrollMax;
    int idleTicks;
    int[] order;

    public boolean inBattle2; // 是否在战斗中
    boolean itemUsable;
    boolean skillSelected;
    boolean confirmed;
    static boolean soundOn;

    static boolean actionHeld = false;
    String playerName; // 玩家名字

    String[] shopNames;
    String[] helpText;
    boolean showHelp;
    public String[] actionNames;

    // 存档栏位的摘要文字
    static String[] saveSummaries = new String[Texts.slotLabels.length];

    int cursorRow2;
    int equipSlot;

    public static final SparseArray party = new SparseArray(3);
    public static final SparseArray levelItems = new SparseArray(30);
    static int pendingCount;
    static boolean confirmYes;
    static boolean confirmNo;
    static boolean leftHeld;
    static boolean menuOpenD;
    static boolean fireHeld;

    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] skillNames;

    private final int[] equipSlots;
    private final long[] skillExp;
    public int gold;
    private int itemMode;
    public int selectedSlot;

    public static byte[][] equipped = new byte[3][((GameCanvas) null).equipSlotCount];

    static byte[] itemTypes;
    public static int[] itemCounts;
    static byte[] armFlags;
    static int[] armValues;

    Panel buyButton;
    Panel listMenu;
    Panel helpMenu;
    Panel currentMenu;
    Panel optionMenu;
    Panel confirmMenu;
    Panel infoMenu;
    Panel saveMenu;
    Panel cardButton;
    Panel itemMenu;
    Panel buyMenu;
    Panel confirmMenu2;
    Panel arenaScene;
    Panel choiceMenu;
    private Panel confirmMenu3;
    private Panel equipMenu;
    Panel dialogMenu;
    public ScriptRunner dialogBox;
    BattleScreen board;
    ShopController menuGroups;
    boolean anyKeyHeld;


    /**
     * 处理游戏中的各种事件，如按钮点击、菜单选择等。
     *
     * @param source 触发事件的对象
     * @param event  事件类型
     * @param data   事件数据
     */
    public final void handleEvent(Object source, int event, int data) {
        switch (event) {
            case 0:
                // 处理选项菜单事件
                if ((Panel) source == confirmMenu) {
                    // Choice 0 also turns sound on, and startMusic runs for every choice.
                    if (data == 0) {
                        GameCanvas.soundOn = true;
                    }
                    startMusic(data);
                    break;
                }
                if ((Panel) source == optionMenu) {
                    stopMusic(data);
                    break;
                }
                if ((Panel) source == menuGroups.mainMenu) {
                    menuGroups.isBuy = data;
                    menuGroups.showItemDetail();
                    break;
                }
                if ((Panel) source == menuGroups.itemMenu) {
                    // lastIndex keeps the chosen item for the option handler below.
                    menuGroups.lastIndex = menuGroups.itemMenu.getSelectedIndex();
                    menuGroups.showOptionsMenu();
                    break;
                }
                if ((Panel) source == menuGroups.optionMenu) {
                    switch (data) {
                        case 0:
                            menuGroups.optionMenu = null;
                            GameCanvas.state = 112;
                            // isBuy 0 is the buying path. Any other value sells, crediting the
                            // same armValues price and taking one from the count.
                            if (menuGroups.isBuy == 0) {
                                // The purchase is refused only if gold would drop below zero, so
                                // spending the exact balance is allowed. With 100 gold, a 100-gold
                                // item can be bought and leaves 0.
                                if (gold - armValues[menuGroups.lastIndex] < 0) {
                                    dialogBox.showText("真遗憾，金币不够！", 0, false);
                                    break;
                                }
                                int attribute = getAttribute(armFlags[menuGroups.lastIndex], 2);
                                // In mode 0, an item with attribute 9 is capped at 3, so a count
                                // of 3 refuses the purchase; any other item is capped at 20. In
                                // mode 1 every item is capped at 20.
                                if (menuGroups.mode == 0
                                        && (attribute == 9 && itemCounts[armFlags[menuGroups.lastIndex]] > 2
                                        || attribute != 9 && itemCounts[armFlags[menuGroups.lastIndex]] > 19)
                                        || menuGroups.mode == 1 && itemCounts[armFlags[menuGroups.lastIndex]] > 19) {
                                    dialogBox.showText("数量已满！", 0, false);
                                    break;
                                }
                                gold -= armValues[menuGroups.lastIndex];
                                dialogBox.addItem(armFlags[menuGroups.lastIndex], 1, false, 0);
                                dialogBox.showText("获取成功！", 0, false);
                            } else {
                                gold += armValues[menuGroups.lastIndex];
                                itemCounts[armFlags[menuGroups.lastIndex]]--;
                                dialogBox.showText("卖出成功！", 0, false);
                            }
                                break;
                        case 1:
                            menuGroups.optionMenu = null;
                            menuGroups.itemMenu.activate();
                            GameCanvas.state = 112;
                            break;
                    }
                    break;
                }
                if ((Panel) source == saveMenu) {
                    // Choosing an empty slot does nothing, and the menu stays open.
                    if (hasSave(data)) {
                        releaseImages();
                        saveMenu = null;
                        helpMenu = null;
                        enterStage(true, data);
                        cursor = 0;
                    }
                    break;
                }
                if ((Panel) source == infoMenu) {
                    // order lists the party members to be saved, and unused positions hold -1.
                    // With two members, the second entry is the id of the selected entry among the
                    // first two levelItems. It is filled before saveGame writes it.
                    if (party.size() == 1) {
                        order[0] = 0;
                        order[2] = order[1] = -1;
                    } else if (party.size() == 2) {
                        order[0] = 0;
                        order[2] = -1;
                        for (int i = 0; i < 2; i++) {
                            final Skill skill = (Skill) GameCanvas.levelItems.get(i);
                            if (skill.selected) {
                                order[1] = skill.id;
                            }
                        }
                    } else if (party.size() == 3) {
                        for (int i = 0; i < 3; i++) {
                            order[i] = i;
                        }
                    }
                    saveGame(data);
                    releaseImages();
                    cursor = 0;
                    break;
                }
                if ((Panel) source == helpMenu) {
                    switch (data) {
                        case 0:
                            GameCanvas.state = 18;
                            helpMenu = null;
                            releaseImages();
                            break;
                        case 1:
                            openSaveMenu();
                            break;
                        case 2:
                            openLoadMenu();
                            break;
                        case 3:
                            openSettingsMenu();
                            break;
                        case 4:
                            // 故事背景与操作说明
                            helpText = wrapText(" \n\n天地不仁，以万物为刍狗！十八年前鼎盛一时的新兴剑派--剑宗，"
                                    + "一夜之间从江湖上消失；剑宗宗门所在地拜剑山，亦被巨大的力量拦腰截断。"
                                    + "剑宗的殒落，成为武林数千年来最大的不解之谜。虽然江湖上初期有各种猜测，"
                                    + "但大陆上的各大门派，均对此事保持缄默，因此，此事不久便被世人所淡忘……"
                                    + "\n\n操作指南\n2键或上: 上边移动\n4键或左: 左边移动\n6键或右: 右边移动"
                                    + "\n8键或下: 下边移动\n5键或中键: 对话/确定\n左软键: 菜单\n右软键: 商店"
                                    + "\n本游戏支持触摸，点击屏幕对应选项选择。\n", 240 - displayWidth);
                            cursorY2 = 0;
                            confirmed = false;
                            GameCanvas.state = 36;
                            showHelp = false;
                            break;
                        case 5:
                            // This returns state to -1, its initial value, before clearing drawing
                            // and switching to screen 0.
                            GameCanvas.state = -1;
                            Painter.clear();
                            switchScreen(0);
                            break;
                    }
                    break;
                }
                if ((Panel) source == board.targetMenu) {
                    board.chooseTarget(data);
                    break;
                }
                if ((Panel) source == equipMenu) {
                    switch (data) {
                        case 0: {
                            if (hasEquipableItem()) {
                                equipMenu = null;
                                showEquipPick();
                            } else {
                                dialogBox.showText("无其他可用装备", 0, false);
                            }
                            break;
                        }
                        case 1: {
                            equipSlot = cardButton.getSelectedIndex();
                            int memberId = getPartyMember(selectedSlot).id;
                            // The item id is passed to applyEffect with -1 before the slot is
                            // cleared. Clearing first would hand it -1 as the item.
                            applyEffect(memberId, GameCanvas.equipped[memberId][equipSlot], equipSlot, -1);
                            equipped[memberId][equipSlot] = -1;
                            equipMenu = null;
                            // This keeps the quick slot buttons in step with the emptied equipment
                            // slot.
                            refreshQuickSlots(selectedSlot);
                            cardButton.activate();
                            GameCanvas.state = 19;
                        }
                        break;
                    }
                    break;
                }
                if ((Panel) source == itemMenu) {
                    // Items are used from this menu only when itemMode is 0; otherwise the event
                    // is ignored.
                    if (itemMode != 0) return;

                    int effect17 = itemTypes[this.itemMenu.getSelectedIndex()];
                    if (effect17 < 0 || GameCanvas.itemCounts[effect17] <= 0) {
                        break;
                    }
                    // Attributes above 17 apply without choosing a party member. Lower ones first
                    // open a member list (state 21) and are applied in the listMenu handler.
                    if (getAttribute(effect17, 1) > 17) {
                        itemUsable = true;
                        byte itemId = itemTypes[itemMenu.getSelectedIndex()];
                        // 战斗中不可使用
                        if (getAttribute(itemId, 1) == 18) {
                            if (inBattle2) {
                                itemUsable = false;
                                dialogBox.showText("战斗中，无法使用该物品！", 1000, false);
                            }
                        }
                        // 非战斗状态不可使用
                        else if (getAttribute(itemId, 1) == 19) {
                            if (!inBattle2) {
                                itemUsable = false;
                                dialogBox.showText("非战斗情况下，无法使用该物品！", 1000, false);
                            } else {
                                BattleScreen.battleFlag = true;
                            }
                        }

                        if (itemUsable) {
                            // At zero the count is clamped, and the slot is marked -1 in both
                            // itemTypes and slotIds, so later selections treat it as empty.
                            if (--GameCanvas.itemCounts[itemId] <= 0) {
                                GameCanvas.itemCounts[itemId] = 0;
                                GameCanvas.itemTypes[itemMenu.getSelectedIndex()] = -1;
                                itemMenu.values = GameCanvas.itemCounts;
                                itemMenu.slotIds[itemMenu.getSelectedIndex()] = -1;
                                animationBank = null;
                                showMessage("没有任何物品", 0);
                            } else {
                                showMessage(itemNames[itemTypes[itemMenu.getSelectedIndex()]] + "x"
                                        + GameCanvas.itemCounts[itemTypes[itemMenu.getSelectedIndex()]]
                                        + "\n" + itemDescriptions[GameCanvas.itemTypes[itemMenu.getSelectedIndex()]], 0);
                            }

                            if (listMenu != null) {
                                listMenu = null;
                                Painter.clear();
                            }

                            itemMenu.activate();
                            state = 22;
                        }
                    } else {
                        shopNames = new String[party.size()];
                        for (int i = 0; i < party.size(); i++) {
                            Skill skill = (Skill) party.get(i);
                            shopNames[i] = skill.name;
                        }
                        listMenu = new Panel(null, shopNames, 0, 0, party.size(), 1, 63);
                        listMenu.itemHeight = 20;
                        listMenu.flagMask = 63;
                        listMenu.layout();
                        listMenu.refresh();
                        listMenu.open();
                        listMenu.activate();
                        state = 21;
                    }
                    break;
                }
                if ((Panel) source == listMenu) {
                    byte itemId = itemTypes[itemMenu.getSelectedIndex()];
                   int characterIndex = listMenu.getSelectedIndex();


                    // This is set before the checks, and each branch that refuses the item clears
                    // it. A refused item is not consumed and no menu changes below.
                    itemUsable = true;
                    // Attribute 1 picks the effect. 5 restores HP, 6 restores MP and 7 restores
                    // both. 8 to 10 work only in battle and are passed on as attribute + 1 (8
                    // gives 9). 11 to 15 work only outside battle, with bonus index attribute - 10
                    // (11 gives 1, 15 gives 5). 16 and 17 work only in battle, passed as attribute
                    // - 15 (16 gives 1).
                    if (itemId >= 0 && getAttribute(itemId, 1) >= 5 && getAttribute(itemId, 1) <= 19) {
                        if (getAttribute(itemId, 1) == 5) {
                            restoreHp(characterIndex, itemId);
                        }  else if (getAttribute(itemId, 1) == 6) {
                            restoreMp(characterIndex, itemId);
                        } else if (getAttribute(itemId, 1) == 7) {
                            restoreHp(characterIndex, itemId);
                            restoreMp(characterIndex, itemId);
                        } else if (getAttribute(itemId, 1) <= 10) {
                            if (!inBattle2) {
                                itemUsable = false;
                                dialogBox.showText("非战斗情况下，无法使用该物品！", 1000, false);
                            } else {
                                board.useSkill(characterIndex, itemId, getAttribute(itemId, 1) + 1);
                            }
                        } else if (getAttribute(itemId, 1) <= 15) {
                            if (!inBattle2) {
                                applyItemBonus(characterIndex, itemId, getAttribute(itemId, 1) - 10);
                            }else {
                                itemUsable = false;
                                dialogBox.showText("战斗中，无法使用该物品！", 1000, false);
                            }
                        } else if (getAttribute(itemId, 1) <= 17) {
                            if (inBattle2) {
                                board.useSkillAlt(characterIndex, getAttribute(itemId, 1) - 15);
                            }
                            else {
                                itemUsable = false;
                                dialogBox.showText("非战斗情况下，无法使用该物品！", 1000, false);
                            }
                        }


                        if (itemUsable) {
                            itemCounts[itemId]--;
                            if (itemCounts[itemId] <= 0) {
                                itemCounts[itemId] = 0;
                                itemTypes[itemMenu.getSelectedIndex()] = -1;
                                itemMenu.values = itemCounts;
                                itemMenu.slotIds[itemMenu.getSelectedIndex()] = -1;
                                itemMenu.labels[itemMenu.getSelectedIndex()] = "";
                                animationBank = null;
                                // The selected slot's type was just set to -1. resetCursor runs
                                // before the message reads the type at the selection again.
                                if (hasAnyOfType(0)) {
                                    resetCursor();
                                    showMessage(itemNames[itemTypes[itemMenu.getSelectedIndex()]] + "x"
                                            + itemCounts[itemTypes[itemMenu.getSelectedIndex()]]
                                            + "\n" + itemDescriptions[itemTypes[itemMenu.getSelectedIndex()]] , 0);
                                } else {
                                    itemMenu.visible = false;
                                    showMessage("没有任何物品", 0);
                                }
                            } else {
                                // The label shows the remaining count, e.g. "name x 2".
                                itemMenu.labels[itemMenu.getSelectedIndex()] = itemNames[itemTypes[itemMenu.getSelectedIndex()]]
                                        + " x " + itemCounts[itemTypes[itemMenu.getSelectedIndex()]];
                                showMessage(itemNames[itemTypes[itemMenu.getSelectedIndex()]] + "x"
                                        + itemCounts[itemTypes[itemMenu.getSelectedIndex()]]
                                        + "\n" + itemDescriptions[itemTypes[itemMenu.getSelectedIndex()]], 0);
                            }
                        }
                    }
                    if (itemUsable) {
                        if (inBattle2) {
                            board.selectTarget(board.targetIndex);
                            // 300 >> 1 is 150.
                            board.targetIndexes[board.targetIndex] = 300 >> 1;
                            board.refreshTargets();
                            GameCanvas.state = 15;
                        } else {
                            if (listMenu != null) {
                                listMenu = null;
                                Painter.clear();
                            }
                            itemMenu.activate();
                            state = 22;

                        }
                    }
                    break;
                }
                if ((Panel) source == confirmMenu3) {
                    equipSelected();
                    break;
                }
                if ((Panel) source == dialogMenu) {
                    // mapIndex is the position chosen in the dialog menu.
                    mapIndex = (byte) dialogMenu.getSelectedIndex();
                    // Images are loaded only when not already held. Map index 0 loads "/mt1.png".
                    if (frameImage == null) {
                        frameImage = loadImage("/fg.png");
                    }
                    if (backgroundImage == null) {
                        backgroundImage = loadImage("/mt" + (mapIndex + 1) + ".png");
                    }
                    enterMap();
                }
                break;
            case 1:
                if ((Panel) source == confirmMenu3) {
                    showEquipInfo(confirmMenu3);
                    break;
                }else if ((Panel) source == buyButton) {
                    switch (data) {
                        case 0:
                            showMessage(actionNames[itemIds[0]], 1);
                            break;
                        default:
                            showMessage(actionNames[itemIds[data]], 1);
                            break;
                    }
                    break;
                } else if ((Panel) source == itemMenu) {
                    // A negative slot id marks an empty slot.
                    if (itemMenu.slotIds[itemMenu.getSelectedIndex()] >= 0) {
                        switch (itemMode) {
                            case 0:
                                // Mode 0 maps the selection through itemTypes. Mode 1 uses slotIds
                                // directly as the item id.
                                if (itemTypes[itemMenu.getSelectedIndex()] >= 0) {
                                    showMessage(itemNames[itemTypes[itemMenu.getSelectedIndex()]]
                                            + "\n" + itemDescriptions[itemTypes[itemMenu.getSelectedIndex()]], 0);
                                }
                                break;
                            case 1:
                                showMessage(itemNames[itemMenu.slotIds[itemMenu.getSelectedIndex()]]
                                        + "\n" + itemDescriptions[itemMenu.slotIds[itemMenu.getSelectedIndex()]], 0);
                                break;
                        }
                    } else {
                        animationBank = null;
                        showMessage("没有任何物品", 0);
                    }


                } // 处理技能菜单事件
                else if ((Panel) source == board.skillList && state == 12) {
                    if (board.skillList.itemCount > 0) {
                        // The skill id comes from skillIds, indexed by the member id and the list
                        // position.
                        board.selectedSkill = board.skillIds[((Skill) party.get(selectedSlot)).id][board.skillList.getSelectedIndex()];
                        showMessage(skillNames[board.selectedSkill], 3);
                    } else {
                        animationBank = null;
                        showMessage("还未习得任何技能", 3);
                    }
                } else if ((Panel) source == menuGroups.itemMenu) {
                    // The price label depends on isBuy. The price and description use the same
                    // list index as the option handler.
                    String profit = "";
                    if (menuGroups.isBuy == 1) {
                        String s1 = profit + "收购价：" + armValues[menuGroups.itemMenu.getSelectedIndex()] + "金币";
                        profit = s1 + "\n";
                    } else {
                        String s1 = profit + "售价：" + armValues[menuGroups.itemMenu.getSelectedIndex()] + "金币";
                        profit = s1 + "\n";
                    }
                    String message = profit + itemDescriptions[armFlags[menuGroups.itemMenu.getSelectedIndex()]];
                    showMessage(message, 0);
                }

                break;
        }
    }

    void cancelAction() {
        // Focus returns to the first of these menus still open, in this order.
        if (board.skillList != null) {
            board.skillList.activate();
            board.skillList.dirty = true;
        } else if (listMenu != null) {
            listMenu.activate();
        } else if (itemMenu != null) {
            itemMenu.activate();
        } else if (board.targetMenu != null) {
            board.targetMenu.activate();
        }

        currentMenu = null;
        idleTicks = 0;
        if (!inBattle2) {
            dialogBox.setState(3);
        }
        Painter.clear();
        // Return to the screen recorded in mode. In shop mode 112, buying goes back to the same
        // item list, while selling clears it and rebuilds it through showItemDetail in state 109.
        if (GameCanvas.mode == 112) {
            if (menuGroups.isBuy == 0) {
                GameCanvas.state = 112;
                menuGroups.itemMenu.activate();
            } else {
                menuGroups.itemMenu = null;
                GameCanvas.state = 109;
                menuGroups.showItemDetail();
            }
        } else if (GameCanvas.mode == 34) {
            helpMenu = null;
            infoMenu = null;
            GameCanvas.state = 18;
        } else {
            // Other modes restore state from mode and reactivate the panel that mode uses.
            GameCanvas.state = mode;
            if (GameCanvas.mode == 113) {
                choiceMenu.activate();
            }
            if (GameCanvas.mode == 123) {
                arenaScene.activate();
            }
            if (GameCanvas.mode == 115) {
                confirmMenu2.activate();
            }
            if (GameCanvas.mode == 119) {
                buyMenu.activate();
            } else if (GameCanvas.mode == 111) {
                menuGroups.optionMenu.activate();
            }
            if (GameCanvas.mode == 120) {
                confirmMenu3.activate();
            }
            // Mode 19 also drops confirmMenu3 before returning focus to the card buttons.
            if (GameCanvas.mode == 19) {
                confirmMenu3 = null;
                cardButton.activate();
            }
            if (GameCanvas.mode == 121) {
                equipMenu.activate();
            }
        }

    }

    private void loadSaveSlot(int slot) {
        try {
            // Each slot has its own record store, created when missing. A slot whose store has no
            // records is shown as having no save.
            final RecordStore rs = RecordStore.openRecordStore("HTCS" + slot, true);
            if (rs.getNumRecords() <= 0) {
                saveSummaries[slot] = Texts.slotLabels[slot] + "  " + "没有存档";
                rs.closeRecordStore();
                return;
            }
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bs = new ByteArrayInputStream(data);
            DataInputStream is = new DataInputStream(bs);
            // The reads below must follow the save layout field for field. Values that are read
            // and dropped still advance the stream, so removing or reordering any of them shifts
            // every later field. Only order, skillExp, equipSlots, playerName and cursorRow2 are
            // kept.
            short i = is.readShort();
            for (int n = 0; n < i; n++) {
                is.readInt();
            }
            is.readShort();
            is.readShort();
            is.readShort();
            is.readShort();
            is.readByte();
            i = is.readByte();
            for (int n = 0; n < i; n++) {
                is.readInt();
            }
            // Each of these blocks is a length byte followed by that many bytes, all skipped.
            is.read(new byte[is.readByte()]);
            is.read(new byte[is.readByte()]);
            is.readInt();
            // One int is stored per entry of itemCounts, so itemCounts must have the same length
            // as when the slot was written.
            for (int n = 0; n < GameCanvas.itemCounts.length; n++) {
                is.readInt();
            }
            // There are three party blocks, each with 5 + 40 + 40 bytes before the order byte.
            // order, skillExp and equipSlots need at least three entries.
            for (int n = 0; n < 3; n++) {
                for (int o = 0; o < 5; o++) {
                    is.readByte();
                }
                for (int o = 0; o < 40; o++) {
                    is.readByte();
                }
                for (int m = 0; m < 40; m++) {
                    is.readByte();
                }
                order[n] = is.readByte();
                is.readByte();
                skillExp[n] = is.readLong();
                is.readLong();
                is.readLong();
                equipSlots[n] = is.readByte();
                is.readInt();
                is.readInt();
                is.readInt();
                is.readInt();
                is.readInt();
                is.readInt();
                is.readInt();
                for (int l = 0; l < 9; l++) {
                    is.readShort();
                }
            }
            is.readInt();
            is.readInt();
            is.readBoolean();
            is.readBoolean();
            is.readBoolean();
            is.readBoolean();
            playerName = is.readUTF();
            // The summary is replaced only once the name has been read. If reading fails earlier,
            // the exception is printed and the slot keeps its previous summary.
            saveSummaries[slot] = Texts.slotLabels[slot] + "  " + playerName;
            cursorRow2 = is.readInt();
            is.readBoolean();
            is.readBoolean();
            is.readInt();
            is.readInt();
            is.readLong();
            is.readInt();
            is.readInt();
            is.readInt();
            is.readInt();
            is.readInt();
            is.readInt();
            is.close();
            rs.closeRecordStore();
            bs.close();
            is.close();
            Painter.clear();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Any key release clears every held flag, not just the one for that key. actionHeld is cleared
     * only in state 18.
     */
    public void keyReleased(int keyCode) {
        // 重置按下状态标志
        menuOpenD = false;
        leftHeld = false;
        confirmNo = false;
        confirmYes = false;
        fireHeld = false;
        anyKeyHeld = false;

        if (GameCanvas.state == 18) {
            GameCanvas.actionHeld = false;
        }
    }

    Skill getPartyMember(int index) {
        return (Skill) party.get(index);
    }

    private void refreshQuickSlots(int partyIndex) {
        int memberId = getPartyMember(partyIndex).id;
        for (int slot = 0; slot < 5; slot++) {
            // Ids outside 0 to itemCounts.length - 1 show as -1. cardButton.slotIds and
            // buttonCodes always receive the same value.
            if (GameCanvas.equipped[memberId][slot] >= 0
                    && GameCanvas.equipped[memberId][slot] < itemCounts.length) {
                cardButton.slotIds[slot] = buttonCodes[slot]
                        = GameCanvas.equipped[memberId][slot];
            } else {
                cardButton.slotIds[slot] = buttonCodes[slot] = -1;
            }
        }
    }

}
