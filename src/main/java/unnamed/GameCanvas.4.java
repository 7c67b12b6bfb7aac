package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas.
 */
public class GameCanvas extends Canvas implements Runnable {
    public boolean running = true;
    static byte mode;
    public static byte state = -1;
    /**
     * Raw key code that keyPressed turns into virtual key 100005.
     */
    public static int keyConfirm = -6;
    /**
     * Raw key code that keyPressed turns into virtual key 100006.
     */
    public static int frameOffset = -7;
    boolean dirty2 = false;
    int pendingAction;
    private static Image armRoleImage;
    boolean actionPending;
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    /**
     * Width of one full-width character. Soft-button boxes are sized as two of these.
     */
    public static final int charWidth = font.stringWidth("是");
    ObjectList effectList = new ObjectList(20);
    byte animStep = 6;
    Image animationFrameX;
    byte[] buffer;
    final int baseValue;
    static int instanceCount;
    static int offsetY;
    static int globalIndex;
    static int pendingKey;
    int counter;
    int position;
    int stepCount;
    int[] coords;
    int[][] skillLevels;
    public String message;
    public int resultCode;
    int selection;
    byte[][] flags;
    public boolean hasMenu;
    public static boolean firstRun;
    public static Image arrowImage;
    private int imageSlotCount;
    private static Image[] frames = new Image[20];
    int levelIndex;
    int pageCount;
    public Grid mapView;
    public static Sprite player;
    public static final ObjectList party = new ObjectList(3);
    public static final ObjectList levelItems = new ObjectList(30);
    static int cameraX;
    static int cameraY;
    String playerName2;
    static boolean confirmYes;
    static boolean confirmNo;
    static boolean leftHeld;
    static boolean menuOpenD;
    static boolean inBattle;
    static boolean fireHeld;
    int okButtonX;
    int okButtonY;
    int okButtonWidth;
    int okButtonHeight;
    int arrowLeftX;
    int arrowRightX;
    int arrowLeftY;
    int arrowRightY;
    int arrowH;
    int arrowW;
    String levelName;
    int levelResult;
    public static String[] dialogTexts;
    static String[] imageNames;
    static String animationName;
    public static boolean battleActive;
    private long[] goldC;
    /**
     * The per-unit arrays have three entries, so unit indices run 0 to 2, matching the rows of
     * upgradeRules.
     */
    public static int[] levels = new int[3];
    public static int[] atkBonus = new int[3];
    public static int[] attack = new int[3];
    public static int[] currentMp = new int[3];
    public static int[] defense = new int[3];
    public static int[][] bonusStats = new int[3][3];
    private static int[] lastSkillType = new int[3];
    public int gold;
    private int itemMode;
    public int selectedSlot;
    /**
     * refreshUnit and upgrade walk five slots per unit, so equipSlotCount must be at least 5.
     */
    public static byte[][] equipped = new byte[3][GameCanvas.equipSlotCount];
    boolean firstTouchDone;
    int animFrame;
    Image[] images;
    boolean flashActive;
    int cursorX;
    int cursorY;
    public int enemyTimer;
    private GridMenu unitPanel;
    GridMenu buyButton;
    GridMenu dialogBox2;
    GridMenu listMenu;
    GridMenu helpMenu;
    GridMenu infoMenu;
    GridMenu saveMenu;
    GridMenu cardButton;
    GridMenu itemMenu;
    GridMenu nextButton;
    GridMenu confirmMenu2;
    GridMenu arenaMenu;
    GridMenu arenaScene;
    GridMenu choiceMenu;
    private GridMenu confirmMenu3;
    private GridMenu equipMenu;
    GridMenu dialogMenu;
    public ScriptRunner dialogBox;
    BattleScreen board;
    MenuSet menuGroups;
    public int screenOffsetX;
    public int screenOffsetY;
    public int rowHeight;

    /**
     * Opening with create set to true makes an empty store for an unused slot. An empty store
     * still reports no save. An exception thrown before the count is read also reports no save.
     */
    boolean hasSave(int slot) {
        boolean exists = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("HTCS" + slot, true);
            if (rs.getNumRecords() > 0) {
                exists = true;
            } else {
                exists = false;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Cubic cost from the unit's current level: level^3 + 15*level + 100. Examples: level 2 costs
     * 8+30+100 = 138; level 10 costs 1250. The arithmetic is done in int before widening to long.
     */
    public final long upgradeCost(int unit) {
        int level = levels[unit];
        return level * level * level + level * 15 + 100;
    }
    private static String[] rulesText;

    /**
     * Only the row for unit is used, so unit must be 0 to 2. A rule of -1 marks a skill no unit
     * learns. Otherwise the skill is learned once the unit's level reaches the rule.
     */
    private final void applyUpgrades(int unit) {
        for (int i = 0; i < upgradeRules.length; i++) {
            if (i == unit) {
                for (int j = 0; j < upgradeRules[i].length; j++) {
                    if (upgradeRules[i][j] != -1) {
                        if (levels[unit] >= upgradeRules[i][j]) {
                            dialogBox.learnSkill((byte) unit,
                                    (byte) j, false, 0);
                        }
                    }
                }
            }
        }
    }
    private static int[][] upgradeRules;

    /**
     * Parses rulesText once into three rows, one per unit. Example: "3/5/7" means level 3 for unit
     * 0, 5 for unit 1 and 7 for unit 2. The literal text "null" disables the skill for all three.
     * An entry with fewer than two '/' makes substring throw.
     */
    public final void loadUpgradeTable() {
        if (upgradeRules == null) {
            upgradeRules = new int[3][rulesText.length];
            for (int i = 0; i < rulesText.length; i++) {
                String entry = rulesText[i];
                if (entry.equals("null") == true) {
                    upgradeRules[0][i] = -1;
                    upgradeRules[1][i] = -1;
                    upgradeRules[2][i] = -1;
                } else {
                    // Each entry holds three required levels separated by '/'
                    int firstSlash = entry.indexOf("/");
                    int secondSlash = entry.indexOf("/", firstSlash + 1);
                    upgradeRules[0][i] = ScriptRunner.parseInt(entry.substring(0, firstSlash));
                    upgradeRules[1][i] = ScriptRunner.parseInt(entry.substring(firstSlash + 1, secondSlash));
                    upgradeRules[2][i] = ScriptRunner.parseInt(entry.substring(secondSlash + 1));
                }
            }
            // rulesText is dropped after parsing. From then on the null check on upgradeRules is
            // the only thing keeping the parse from running again.
            rulesText = null;
        }
    }

    /**
     * Rebuilds a unit's skills and stats from scratch for its current level. Order matters. Old
     * skill flags are cleared, skills are relearned, equipment is removed, base stats are scaled
     * once per level above 1, and equipment is added back. Equipment bonuses are therefore never
     * multiplied by the level scaling.
     */
    public final void refreshUnit(int unit) {
        loadUpgradeTable();
        int max = board.counts[unit];
        // counts holds the last used index, not a count, so the loop is inclusive. A value of -1
        // means no skills and the loop does not run.
        for (int k = 0; k <= max; k++) {
            if (board.skillTargets[unit][k] >= 0) {
                flags[unit][board.skillTargets[unit][k]] = 0;
            }
        }
        int count = 0;
        for (int i = 0; i < upgradeRules.length; i++) {
            if (i == unit) {
                for (int j = 0; j < upgradeRules[i].length; j++) {
                    if (upgradeRules[i][j] != -1) {
                        if (levels[unit] >= upgradeRules[i][j]) {
                            dialogBox.learnSkill((byte) unit,
                                    (byte) j, false, 0);
                            count++;
                        }
                    }
                }
            }
        }
        // Stored as last index. With zero skills learned this is -1, which the loop above treats
        // as none.
        board.counts[unit] = (byte) (count - 1);
        for (int j = 0; j < 5; j++) {
            applyEffect(unit, equipped[unit][j], j, -1);
        }
        int multipliers[] = upgradeMultipliers(unit);
        int percent = 100;
        atkBonus[unit] = baseStat(unit, 2);
        attack[unit] = baseStat(unit, 3);
        currentMp[unit] = baseStat(unit, 4);
        defense[unit] = baseStat(unit, 5);
        bonusStats[unit][0] = baseStat(unit, 6);
        bonusStats[unit][1] = baseStat(unit, 7);
        bonusStats[unit][2] = baseStat(unit, 8);
        // Scaling compounds, with integer truncation at each step. Example: base attack 100,
        // multiplier 120, level 3 gives 100 to 120 to 144. Level 1 keeps the base values.
        for (int i = 2; i <= levels[unit]; i++) {
            attack[unit] = attack[unit] * multipliers[0] / percent;
            defense[unit] = defense[unit] * multipliers[1] / percent;
            bonusStats[unit][0] = bonusStats[unit][0] * multipliers[2] / percent;
            bonusStats[unit][1] = bonusStats[unit][1] * multipliers[3] / percent;
            bonusStats[unit][2] = bonusStats[unit][2] * multipliers[4] / percent;
        }
         for (int j = 0; j < 5; j++) {
             applyEffect(unit, equipped[unit][j], j, 1);
         }
        // atkBonus and currentMp are reset to the freshly computed attack and defense.
        atkBonus[unit] = attack[unit];
        currentMp[unit] = defense[unit];
    }

    /**
     * Per-level percentages chosen by lastSkillType[unit], in the order attack, defense, then the
     * three bonusStats. Any other type leaves all five at 0, which would zero those stats on the
     * next scaling step.
     */
    private final int[] upgradeMultipliers(int unit) {
        int[] result = new int[5];
        switch (lastSkillType[unit]) {
            case 0:
                result[0] = 120;
                result[1] = 113;
                result[2] = 116;
                result[3] = 112;
                result[4] = 103;
                break;
            case 1:
                result[0] = 112;
                result[1] = 120;
                result[2] = 111;
                result[3] = 110;
                result[4] = 104;
                break;
            case 2:
                result[0] = 115;
                result[1] = 115;
                result[2] = 115;
                result[3] = 115;
                result[4] = 105;
                break;
        }
        return result;
    }

    /**
     * Applies one level of growth in place, the same single step that refreshUnit repeats per
     * level.
     */
    public final void upgrade(int unit) {
        // The cost is recorded at the old level, before the increment. Example: level 2 records
        // 138.
        goldC[unit] = upgradeCost(unit);

        // Increment first so that applyUpgrades learns skills unlocked at the new level.
        levels[unit]++;
        // Reads upgradeRules without loading it, so loadUpgradeTable must already have run.
        applyUpgrades(unit);
        for (int j = 0; j < 5; j++) {
            applyEffect(unit, equipped[unit][j], j, -1);
        }
        int[] multipliers = upgradeMultipliers(unit);
        int percent = 100;
        attack[unit] = attack[unit] * multipliers[0] / percent;
        defense[unit] = defense[unit] * multipliers[1] / percent;
        bonusStats[unit][0] = bonusStats[unit][0] * multipliers[2] / percent;
        bonusStats[unit][1] = bonusStats[unit][1] * multipliers[3] / percent;
        bonusStats[unit][2] = bonusStats[unit][2] * multipliers[4] / percent;
        for (int j = 0; j < 5; j++) {
            applyEffect(unit, equipped[unit][j], j, 1);
        }
        atkBonus[unit] = attack[unit];
        currentMp[unit] = defense[unit];
    }

    private final void loadRoleImage() {
        if (armRoleImage == null) {
            armRoleImage = loadImage2("/armrole.png");
        }
    }

    boolean startLevel(String mapPath, String levelName) {
        dialogBox.setState(4);
        cameraY = 0;
        cameraX = 0;
        pageCount = 0;
        imageSlotCount = 0;
        levelIndex = 0;
        
        board.restart = true;
        // frames is reallocated after the caches are cleared, so the new level starts with 20
        // empty slots.
        clearAllCaches();
        frames = new Image[20];
        effectList.reset();

        menuOpenD = false;
        leftHeld = false;
        confirmNo = false;
        confirmYes = false;
        fireHeld = false;
        battleActive = false;
        flashActive = false;
        hasMenu = false;

        cameraY = 0;
        cameraX = 0;
        cursorY = 0;
        cursorX = 0;
        animFrame = 0;
        enemyTimer = 0;
        actionHeld = false;

        ScriptRunner.setVarValue("level", levels[0]);
        ScriptRunner.setVarValue("money", gold);
        images = null;
        GameUtil.collectGarbage();
        playerName2 = ScriptRunner.scriptName;
        levelResult = 0;
        levelItems.add(player);
        party.add(player);
        if (mapView == null) {
            // The map is created once at 240x320 and reloaded in place on later levels.
            mapView = new Grid(ScriptRunner.scriptFile,
                    mapPath, 240, 320, true);
        } else {
            mapView.reload(ScriptRunner.scriptFile,
                    mapPath, false);
        }
        this.levelName = levelName;
        // NPCs are placed on the player's tile: pixel position divided by tile size. Example: x
        // 100 with 16-pixel tiles gives column 6.
        if (ScriptRunner.getVarValue("R1") == 2) {
            dialogBox.createNpc(dialogTexts[1], 1, 1, player.x
                    / Grid.tileWidth, player.y
                    / Grid.tileHeight, true, true, false,
                    null, null,
                    true);
        }
        if (ScriptRunner.getVarValue("R2") == 2) {
            dialogBox.createNpc(dialogTexts[2], 2, 1, player.x
                    / Grid.tileWidth, player.y
                    / Grid.tileHeight, true, true, false,
                    null, null,
                    true);
        }
        if (firstRun) {
            imageNames = new String[1];
            imageNames[0] = "/01_1.png";
            animationName = "/01_1.a";
            player.animation = loadAnimation(animationName,
                    imageNames);

            // imageNames and animationName are temporaries for this one load and are cleared
            // straight after.
            imageNames = null;
            animationName = null;
            // Starts at index 1, leaving the first party entry untouched.
            for (int index = 1; index < party.count; index++) {
                Sprite member = (Sprite) party.get(index);
                member.handleKey(member.facing);
                member.active = false;
            }
        } else {
            if (player.animation == null) {
                player.loadAnimation();
            }
        }

        // State 4 is held for the whole reset and switched to 3 only once loading is done.
        dialogBox.setState(3);
        return true;
    }

    /**
     * 53 is the number 5 key. 100004 and 100005 are the virtual fire and confirm codes produced by
     * keyPressed.
     */
    public static final boolean isCancelKey(int key) {
        if (key == 100005 || key == 53 || key == 100004) {
            return true;
        } else {
            return false;
        }
    }
    static boolean actionHeld = false;
    static boolean keyPending;

    void updateSelection() {
        if (dialogBox2 != null) {
            dialogBox2 = null;
        }
        refreshQuickSlots(selectedSlot);
        cardButton.setOffset(skillLevels, coords);
    }

    /**
     * Releasing the pointer drops every held direction and button flag. actionHeld is cleared only
     * in state 18.
     */
    protected void pointerReleased(int i, int j) {
        menuOpenD = false;
        leftHeld = false;
        confirmNo = false;
        confirmYes = false;
        fireHeld = false;
        if (state == 18) {
            actionHeld = false;
        }

    }

    /**
     * The touch is only recorded for later handling, never acted on here. It is ignored during
     * battle and while animStep is below 5, the same gate as keyPressed.
     */
    protected void pointerPressed(int i, int j) {

        if (!inBattle) {
            if (animStep < 5) {
                return;
            }
            pendingAction = i;
            pendingAction2 = j;
            actionPending = true;
        }
    }

    /**
     * Bounds are strict, so points on the border miss. Example: rx 0, rw 240 accepts x only from 1
     * to 239.
     */
    public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
        if (x > rx && x < rx + rw && y > ry && y < ry + rh) {
            return true;
        } else {
            return false;
        }
    }
    int pendingAction2;

    // Maps a touch at (i, j) to the virtual key of the current screen.
    void handleTouch(int i, int j) {
        // Soft-button hit boxes sit in the bottom corners of the 240x320 screen. Example:
        // charWidth 12 and fontHeight 14 give labelWidth 24, rightButtonX 212, buttonY 302, and a
        // 28x18 box.
        dirty2 = true;
        int labelWidth = charWidth << 1;
        int margin = 4;
        int rightButtonX = 240 - margin - labelWidth;
        int buttonY = 320 - margin - fontHeight;
        int buttonWidth = labelWidth + margin;
        int buttonHeight = fontHeight + margin;
        // Touches are shifted back by the screen offset so that hit tests use canvas coordinates.
        if (Config.offsetEnabled == 1) {
            if (screenOffsetX != 0 || screenOffsetY != 0) {
                i -= screenOffsetX;
                j -= screenOffsetY;
            }
        }
        switch (state) {
            case 1: // '\001'
                // The first touch only restarts animStep at 0. This blocks further input until
                // animStep reaches 5 again.
                if (!firstTouchDone) {
                    firstTouchDone = true;
                    animStep = 0;
                    break;
                }
                if (animStep >= 5 && inRect(i, j, okButtonX, okButtonY, okButtonWidth, okButtonHeight)) {
                    handleKey2(100004);
                    break;
                }
                if (inRect(i, j, arrowLeftX, arrowLeftY, arrowH, arrowW)) {
                    handleKey2(100002);
                    break;
                }
                if (inRect(i, j, arrowRightX, arrowRightY, arrowH, arrowW)) {
                    handleKey2(100003);
                }
                break;

            case 18: // '\022'
                if (inRect(i, j, 0, buttonY, buttonWidth, buttonHeight)) {
                    // Direction is picked by the two diagonals through the player's on-screen
                    // origin: above both is up, below both is down, otherwise left or right.
                    // Example: a touch 30 pixels right and 10 above (dx 30, dy -10) crosses
                    // neither diagonal and sends right (100003). A touch straight above or below
                    // (dx 0) falls to the left-hand branch.
                    handleKey2(100005);
                } else if (inRect(i, j, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKey2(100006);
                } else {
                    // Direction is chosen by the quadrant of the touch around the player
                    int originX = player.x + cameraX - (player.animation.frameWidth >> 1);
                    int originY = player.y + cameraY - player.animation.frameHeight + (rowHeight >> 1);
                    int dx = i - originX;
                    int dy = j - originY;
                    if (dx > 0) {
                        if (dy < -1 * dx) {
                            handleKey2(100000);
                        } else if (dy > dx) {
                            handleKey2(100001);
                        } else {
                            handleKey2(100003);
                        }
                    } else if (dy < dx) {
                        handleKey2(100000);
                    } else if (dy > -1 * dx) {
                        handleKey2(100001);
                    } else {
                        handleKey2(100002);
                    }
                }
                break;

            case 2: // '\002'
                if (inRect(i, j, 0, 0, 240, 320)) {
                    handleKey2(100005);
                }
                break;

            case 7: // '\007'
            case 14: // '\016'
            case 34: // '"'
            case 35: // '#'
            case 113: // 'q'
            case 114: // 'r'
            case 115: // 's'
            case 116: // 't'
            case 123: // '{'
                // States 7, 14, 114 and 115 map the left corner to 100004. States 34 and 35 map it
                // to 100005. The rest have only the right button.
                if (state != 114 && state != 115
                        && state != 14 && state != 7) {
                    if (state == 35 || state == 34) {
                        if (inRect(i, j, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                            handleKey2(100006);
                            break;
                        }
                        if (inRect(i, j, 0, buttonY, buttonWidth, buttonHeight)) {
                            handleKey2(100005);
                            break;
                        }
                    } else {
                        if (inRect(i, j, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                            handleKey2(100006);
                            break;
                        }
                    }
                } else {
                    if (inRect(i, j, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                        handleKey2(100006);
                        break;
                    }
                    if (inRect(i, j, 0, buttonY, buttonWidth, buttonHeight)) {
                        handleKey2(100004);
                        break;
                    }
                }

                GridMenu labelMenu = null;
                if (state == 7) {
                    labelMenu = dialogMenu;
                } else if (state == 14) {
                    labelMenu = helpMenu;
                } else if (state == 35) {
                    labelMenu = saveMenu;
                } else if (state == 34) {
                    labelMenu = infoMenu;
                } else if (state == 114) {
                    labelMenu = nextButton;
                } else if (state == 115) {
                    labelMenu = confirmMenu2;
                } else if (state == 116) {
                    labelMenu = arenaMenu;
                } else if (state == 123) {
                    labelMenu = arenaScene;
                } else if (state == 113) {
                    labelMenu = choiceMenu;
                }
                // The menu matching the current state must exist, because the touch is forwarded
                // without a null check.
                labelMenu.handlePointer(i, j, this);
                break;

            case 8: // '\b'
            case 10: // '\n'
                if (inRect(i, j, 0, 0, 240, 320)) {
                    handleKey2(100004);
                }
                break;

            case 12: // '\f'
            case 19: // '\023'
            case 22: // '\026'
                int boxLeft;
                int cardTop;
                int totalItems;

                if (inRect(i, j, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKey2(100006);
                    break;
                }
                if (state == 12) {
                    if (board.labelList != null && board.labelList.handlePointer(i, j, this)) {
                        break;
                    }
                } else if (state == 22) {
                    if (itemMenu != null && itemMenu.handlePointer(i, j, this)) {
                        break;
                    }
                }

                boxLeft = 24 + instanceCount;
                cardTop = 37 + offsetY;
                int cardMargin = 0;
                int cardPaddingTop = 0;
                int cardWidth, cardHeight;
                if (state == 22) {
                    cardWidth = 48;
                    cardHeight = 48;
                    // Card size is a third of the sheet's width and half its height. Cards sit in
                    // one row, one pixel apart, starting at boxLeft.
                    cardWidth = arrowImage.getWidth() / 3;
                    cardHeight = arrowImage.getHeight() >> 1;
                    totalItems = 3;
                } else {
                    cardWidth = 48;
                    cardHeight = 48;
                    cardWidth = animationFrameX.getWidth() / 3;
                    cardHeight = animationFrameX.getHeight() >> 1;
                    totalItems = party.size();
                }
                int cardRight = 0;
                for (cardRight = 0; cardRight < totalItems; cardRight++) {
                    int itemX = boxLeft + cardRight * (cardWidth + 1);
                    int itemY = cardTop;
                    if (inRect(i, j, itemX, itemY, cardWidth, cardHeight)) {
                        if (state == 19) {
                            selectedSlot = cardRight;
                            loadRoleImage();
                            updateSelection();
                        } else if (state == 12) {
                            // Moves the index to one step past the tapped card, then sends a
                            // single left or right key, so that one step lands on the tapped card.
                            // Example: selectedSlot 3 and card 1 tapped gives index 2, then left.
                            // Tapping the current card sends nothing.
                            if (selectedSlot > cardRight) {
                                selectedSlot = cardRight + 1;
                                handleKey2(100002);
                            } else if (selectedSlot < cardRight) {
                                selectedSlot = cardRight - 1;
                                handleKey2(100003);
                            }
                        } else if (itemMode > cardRight) {
                            itemMode = cardRight + 1;
                            handleKey2(100002);
                        } else if (itemMode < cardRight) {
                            itemMode = cardRight - 1;
                            handleKey2(100003);
                        }
                        break;
                    }
                }
                // The loop only runs to totalItems when no card was hit. The touch then goes to
                // the state's own menu.
                if (cardRight >= totalItems) {
                    if (state == 19) {
                        if (cardButton != null) {
                            cardButton.handlePointer(i, j, this);
                        }
                        break;
                    } else if (state == 12) {
                        if (board.labelList != null) {
                            board.labelList.handlePointer(i, j, this);
                        }
                        break;
                    } else if (state == 22) {
                        if (itemMenu != null) {
                            itemMenu.handlePointer(i, j, this);
                        }
                        break;
                    }
                }
                break;

            case 15: // '\017'
                if (board.active) {
                    if (inRect(i, j, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                        handleKey2(100006);
                        return;
                    }
                }

                // BattleScreen.mode picks the receiver. In modes 14 and 16, any touch acts as
                // 100004.
                if (BattleScreen.mode == 1) {
                    board.commandPanel.handlePointer(i, j, this);
                } else if (BattleScreen.mode == 6) {
                    if (inRect(i, j, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                        handleKey2(100006);
                        break;
                    }
                    board.labelList.handlePointer(i, j, this);
                } else if (BattleScreen.mode == 2) {
                    if (inRect(i, j, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                        handleKey2(100006);
                        break;
                    }
                
                    board.onTouch(i, j);
                } else if (BattleScreen.mode == 14 || BattleScreen.mode == 16) {
                handleKey2(100004);
                }

                break;
            case 20: // '\024'

                if (inRect(i, j, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKey2(100006);
                } else {
                    buyButton.handlePointer(i, j, this);
                }
                break;
            case 21:
            case 106: 
            case 109:
            case 111: 
            case 112: 
            case 120:
            case 121:
                if (inRect(i, j, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKey2(100006);
                    break;
                }

                switch (state) {
                    case 120:
                        if (inRect(i, j, 0, buttonY, buttonWidth, buttonHeight)) {
                            handleKey2(100004);
                        } else if (inRect(i, j, arrowLeftX, arrowLeftY, arrowH, arrowW)) {
                    handleKey2(100002);
                        } else if (inRect(i, j, arrowRightX, arrowRightY, arrowH, arrowW)) {
                    handleKey2(100003);
                        } else {
                            confirmMenu3.handlePointer(i, j, this);
                        }
                        break;
                    case 21:
                        listMenu.handlePointer(i, j, this);
                        break;
                    case 121:
                        equipMenu.handlePointer(i, j, this);
                        break;
                    case 106:
                        unitPanel.handlePointer(i, j, this);
                        break;
                    case 109:
                        menuGroups.mainMenu.handlePointer(i, j, this);
                        break;
                    case 111:
                        menuGroups.optionMenu.handlePointer(i, j, this);
                        break;
                    case 112:
                        menuGroups.itemMenu.handlePointer(i, j, this);
                        break;
                } 
                break;
            case 33: // '!'
            case 36: // '$'
                if (inRect(i, j, 0, buttonY, buttonWidth, buttonHeight)) {
                    handleKey2(100005);
                } else if (inRect(i, j, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKey2(100006);
                } else if (state == 36) {
                    if (inRect(i, j, arrowLeftX, arrowLeftY, arrowH, arrowW)) {
                    handleKey2(100000);
                    } else if (inRect(i, j, arrowRightX, arrowRightY, arrowH, arrowW)) {
                    handleKey2(100001);
                    }
                } else {
                    if (inRect(i, j, arrowLeftX, arrowLeftY, arrowH, arrowW)) {
                    handleKey2(100002);
                    } else if (inRect(i, j, arrowRightX, arrowRightY, arrowH, arrowW)) {
                    handleKey2(100003);
                    }
                }
                break;

            case 110: // 'n'
                if (inRect(i, j, 0, buttonY, buttonWidth, buttonHeight)) {
                    handleKey2(100004);
                } else if (inRect(i, j, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKey2(100006);
                }
                break;

            case 125: // '}'
                if (inRect(i, j, 0, buttonY, buttonWidth, buttonHeight)) {
                    handleKey2(100005);
                } else if (inRect(i, j, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKey2(100006);
                }
                break;

            default:
                break;


        }


    }

    /**
     * Raw keys become virtual codes: 100000 up, 100001 down, 100002 left, 100003 right, 100004
     * fire, 100005 for keyConfirm and 100006 for frameOffset. Only one key is held in pendingKey,
     * so a second press before it is consumed replaces the first.
     */
    public final void keyPressed(int keyCode) {

        if (!inBattle) {

            if (animStep < 5) {
                return;
            }
            // State 125 translates the key through handleKey instead of the table below.
            if (state == 125){
            pendingKey = handleKey(keyCode);
            } else {
            // Number keys and the star and pound codes (42, 35) pass through unchanged.
            if (keyCode == 48 || keyCode == 49 || keyCode == 50 || keyCode == 51
                || keyCode == 52 || keyCode == 53 || keyCode == 54 || keyCode == 55
                || keyCode == 56 || keyCode == 57 || keyCode == 42 || keyCode == 35) {
                pendingKey = keyCode;
                } else if (keyCode == keyConfirm) {
                    pendingKey = 100005;
                } else if (keyCode == frameOffset) {
                pendingKey = 100006;
            } else {
            // A key with no game action keeps its raw code.
            pendingKey = keyCode;
            switch (getGameAction(keyCode)) {
            case 1: // '\001'
                pendingKey = 100000;
                break;

            case 2: // '\002'
                pendingKey = 100002;
                break;

                case 5: // '\005'
                    pendingKey = 100003;
                break;

            case 6: // '\006'
                pendingKey = 100001;
                break;

            case 8: // '\b'
                        pendingKey = 100004;
                break;

            default:
                break;
            }
        }
            }
            keyPending = true;

        }

    }

}
