package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public boolean running = true;
    static byte mode;
    public static byte state = -1;
    public static int rightSoftKey = -7;
    int frameTick;
    boolean actionPending;
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    ScrollText animationBank;
    public static MusicPlayer engine;
    SparseArray effectList = new SparseArray(20);
    public static Image[] iconImages = new Image[3];
    byte[] buttonCodes = {-1, -1, -1, -1, -1};
    byte frameDelay = 5;
    Image backgroundImage;
    Image frameImage;
    Image backgroundImage2;
    Image armData3Image;
    Image[] avatarImages = new Image[3];
    Image arrowIcon;
    long startTime;
    final int viewHeight;
    static int instanceCount;
    static int offsetY;
    static int fadeWidth;
    int filterKeyB;
    int menuIndex;
    int menuTop;
    int menuCount;
    int panelHeight;
    int selectIndex;
    public static int activeStage;
    static int animFrame2;
    public int score;
    public int cursorRow;
    int animCounter;
    int eventId;
    public boolean inBattle2;
    boolean itemUsable;
    public static boolean firstRun;
    String mapName;
    String caption;
    String[] labelList;
    static String[] menuNames;
    static byte volume;
    static String musicFile;
    Image armImage;
    Image titleImage;
    public static Image[] digitImages = new Image[5];
    static Image hpBarImage;
    public static Image armfImage;
    public static Image armData2Image;
    public static Image armData1Image;
    public static Image arrowImage;
    public static Image cardImage;
    private static Image armRoleImage;
    private int imageSlotCount;
    private static Image[] frames = new Image[20];
    private static int[] overlayX = new int[20];
    private static int[] overlayY = new int[20];
    private static int[] overlayBlend = new int[20];
    int levelIndex;
    int pageCount;
    int pageIndex;
    public static int loadProgress;
    public Grid mapView;
    private static boolean blankBackground = false;
    public static Sprite player;
    public static final SparseArray party = new SparseArray(3);
    public static final SparseArray levelItems = new SparseArray(30);
    static int cameraX;
    static int cameraY;
    static boolean confirmYes;
    static boolean confirmNo;
    static boolean leftHeld;
    static boolean menuOpenD;
    static String[] imageNames;
    static String animationName;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static int[] levels = new int[3];
    public static int[] atkBonus = new int[3];
    public static int[] attack = new int[3];
    public static int[] currentMp = new int[3];
    public static int[] defense = new int[3];
    public static int[][] bonusStats = new int[3][3];
    public int[][] statValues;
    public static int[] itemCounts;
    static int[] armLevels;
    byte filterKeyA;
    public boolean fadeActive;
    public int fadeColor;
    int animFrame;
    int flashDuration;
    int flashFrame;
    boolean flashActive;
    int cursorX;
    int cursorY;
    private GridMenu hudWidget;
    GridMenu listMenu;
    GridMenu helpMenu;
    GridMenu currentMenu;
    GridMenu optionMenu;
    GridMenu confirmMenu;
    GridMenu infoMenu;
    GridMenu saveMenu;
    GridMenu cardButton;
    GridMenu itemMenu;
    GridMenu nextButton;
    GridMenu confirmMenu2;
    GridMenu arenaMenu;
    GridMenu arenaScene;
    GridMenu choiceMenu;
    private GridMenu slotMenu;
    private GridMenu equipMenu;
    public ScriptRunner dialogBox;
    BattleScreen board;
    ShopController menuGroups;
    public static final Hashtable resourceCache = new Hashtable<>();
    public int screenOffsetX;
    public int screenOffsetY;


    private final void showItemListFirst() {

        byte[] ids = collectAllItems();
        GridMenu emptyMenu = (GridMenu) null;
        if (ids != null) {
            String[] lines = new String[ids.length];
            // Called before the labels are built, so the " x n" suffix reads armLevels after the
            // refresh.
            refreshItemCounts();

            for (int index = 0; index < ids.length; ++index) {
                lines[index] = itemNames[ids[index]] + " x " + armLevels[ids[index]];
            }

            // The menu position follows the instanceCount and offsetY offsets.
            this.itemMenu = new GridMenu(lines, armImage, ids, 8, 15, 23 + instanceCount, 61 + offsetY, 3, 1, 130);
            this.itemMenu.animate = false;
            this.itemMenu.cellHeight = 18;
            // Describes ids[0], so a non-null id list is taken to hold at least one entry. A null
            // list leaves itemMenu null.
            showMessage(itemNames[ids[0]] + "\n" + itemDescriptions[ids[0]], 1);
        } else {
            this.itemMenu = (GridMenu) null;
            showMessage("没有任何物品", 0);
        }
    }

    private final void showItemListSecond() {

        // Same as showItemListFirst except for the id source.
        byte[] ids = collectOtherItems();
        GridMenu emptyMenu = (GridMenu) null;
        if (ids != null) {
            String[] lines = new String[ids.length];
            refreshItemCounts();

            for (int index = 0; index < ids.length; ++index) {
                lines[index] = itemNames[ids[index]] + " x " + armLevels[ids[index]];
            }

            this.itemMenu = new GridMenu(lines, armImage, ids, 8, 15, 23 + instanceCount, 61 + offsetY, 3, 1, 130);
            this.itemMenu.animate = false;
            this.itemMenu.cellHeight = 18;
            showMessage(itemNames[ids[0]] + "\n" + itemDescriptions[ids[0]], 1);
        } else {
            this.itemMenu = (GridMenu) null;
            showMessage("没有任何物品", 0);
        }
    }

    void releaseImages() {
        for (int index = 0; index < digitImages.length; ++index) {
            digitImages[index] = null;
        }

        armImage = null;
        // Static images are cleared too, so they must be reloaded before the next screen that
        // draws them. titleImage, hpBarImage and iconImages are kept.
        armfImage = null;
        armRoleImage = null;
        backgroundImage = null;
        frameImage = null;
        backgroundImage2 = null;
        arrowIcon = null;
        arrowImage = null;
        armData1Image = null;
        armData2Image = null;
        armData3Image = null;
        cardImage = null;

        for (int index = 0; index < avatarImages.length; ++index) {
            avatarImages[index] = null;
        }

        // Called after all references are dropped so the images can actually be reclaimed.
        GameUtil.collectGarbage();
    }

    void useItemOnPlayer(int slot, int itemId) {
        if (inBattle2) {
            // In battle the slot indexes BattleScreen.actors and actor.index picks the stat row.
            // Outside battle the slot indexes party and typeIndex picks it.
            Actor actor = BattleScreen.actors[slot];
            if (!actor.paused) {
                int actorIndex = actor.index;
                // The bonus is capped at attack. For example, with attack 100, atkBonus 90 and an
                // item giving 30, the result is 100. The cap only limits the upper end.
                atkBonus[actorIndex] += getAttribute(itemId, 7);
                if (atkBonus[actorIndex] > attack[actorIndex]) {
                    atkBonus[actorIndex] = attack[actorIndex];
                }
            } else {
                String msg = "无法对" + actor.name + "" + "使用该物品！";
                // itemUsable is cleared so the caller can tell the item was refused. The actor's
                // stats are left unchanged.
                this.itemUsable = false;
                this.dialogBox.showText(msg, 1000, false);
            }
        } else {
            int typeIdx = ((Sprite) party.get(slot)).typeIndex;
            atkBonus[typeIdx] += getAttribute(itemId, 7);
            if (atkBonus[typeIdx] > attack[typeIdx]) {
                atkBonus[typeIdx] = attack[typeIdx];
            }

        }
    }

    void useItemOnPet(int slot, int itemId) {
        if (inBattle2) {
            Actor actor = BattleScreen.actors[slot];
            if (!actor.paused) {
                int typeIndex = actor.index;
                // Same rule as useItemOnPlayer, but currentMp is capped at defense.
                currentMp[typeIndex] += getAttribute(itemId, 8);
                if (currentMp[typeIndex] > defense[typeIndex]) {
                    currentMp[typeIndex] = defense[typeIndex];
                }
            } else {
                String msg = "无法对" + actor.name + "" + "使用该物品！";
                this.itemUsable = false;
                this.dialogBox.showText(msg, 1000, false);
            }
        } else {
            int petIndex = ((Sprite) party.get(slot)).typeIndex;
            currentMp[petIndex] += getAttribute(itemId, 8);
            if (currentMp[petIndex] > defense[petIndex]) {
                currentMp[petIndex] = defense[petIndex];
            }
        }
    }

    void applyItemBonus(int slot, int itemId, int bonusType) {
        if (inBattle2) {
            // These bonuses are refused in battle. Outside battle, attribute 6 is the minimum
            // level.
            this.itemUsable = false;
            this.dialogBox.showText("无法使用该物品！", 1000, false);
        } else {
            int petIndex = ((Sprite) party.get(slot)).typeIndex;
            if (levels[petIndex] >= getAttribute(itemId, 6)) {
                // bonusType 1..5 adds attribute 7..11 to attack, defense or bonusStats[0..2], with
                // no cap. Any other bonusType changes nothing and leaves itemUsable as it was.
                if (bonusType == 1) {
                    int oldValue = attack[petIndex];
                    attack[petIndex] = oldValue + getAttribute(itemId, 7);
                } else if (bonusType == 2) {
                    int oldValue = defense[petIndex];
                    defense[petIndex] = oldValue + getAttribute(itemId, 8);
                } else if (bonusType == 3) {
                    int oldValue = bonusStats[petIndex][0];
                    bonusStats[petIndex][0] = oldValue + getAttribute(itemId, 9);
                } else if (bonusType == 4) {
                    int oldValue = bonusStats[petIndex][1];
                    bonusStats[petIndex][1] = oldValue + getAttribute(itemId, 10);
                } else if (bonusType == 5) {
                    int oldValue = bonusStats[petIndex][2];
                    bonusStats[petIndex][2] = oldValue + getAttribute(itemId, 11);
                }
            } else {
                this.itemUsable = false;
                this.dialogBox.showText("等级不足，无法使用！", 1000, false);
            }

        }
    }

    public final void addMenuEntry(String path, int x, int y, int layer) {
        // Parallel arrays with 20 slots. imageSlotCount only grows here, so at most 20 entries fit
        // before the index runs past the arrays. layer is later passed as the transform argument
        // to drawClipped.
        overlayBlend[imageSlotCount] = layer;
        frames[imageSlotCount] = loadImage2(path);
        overlayX[imageSlotCount] = x;
        overlayY[imageSlotCount] = y;
        ++imageSlotCount;
    }

    // Each party member follows the leader's trail, four steps behind the one before.
    void shiftHistoryRows() {
        // Rows are copied from the end backwards so each row is read before it is overwritten. Row
        // 0 then gets the player's current x, y and facing, so row k holds the player's state from
        // k calls ago.
        for (int index = statValues.length - 1; index > 0; --index) {
            statValues[index][0] = statValues[index - 1][0];
            statValues[index][1] = statValues[index - 1][1];
            statValues[index][2] = statValues[index - 1][2];
        }

        statValues[0][0] = player.x;
        statValues[0][1] = player.y;
        statValues[0][2] = player.facing;

        // Member i reads row i * 4, so statValues needs at least 4 * (party.size() - 1) + 1 rows.
        // With three members that is row 8, so 9 rows. Index 0 is left out; its position comes
        // from player.
        for (int index = 1; index < party.size(); ++index) {
            Sprite sprite = (Sprite) party.get(index);
            sprite.x = statValues[index * 4][0];
            sprite.y = statValues[index * 4][1];
            sprite.facing = (byte) statValues[index * 4][2];
            sprite.moved = true;
        }
    }


    boolean hasItemInRange(int mask) {
        boolean found = false;

        for (int index = 0; index < itemCounts.length; ++index) {
            // mask 0 accepts attribute values 5..19, mask 1 values above 19, and mask 2 values
            // below 5. Any other mask matches nothing and returns false. Only items with a
            // positive count qualify. The attribute index is filterKeyA.
            if ((mask == 0 && getAttribute(index, filterKeyA) >= 5 && getAttribute(index, filterKeyA) <= 19 || mask == 1 && getAttribute(index, filterKeyA) > 19 || mask == 2 && getAttribute(index, filterKeyA) < 5) && itemCounts[index] > 0) {
                found = true;
                break;
            }
        }

        return found;
    }

    void updateSprite(Sprite sprite) {
        if (isOnScreen(sprite)) {
            if (hasArrived(sprite)) {
                if (sprite.active) {
                    sprite.setFacing(sprite.facing);
                }
            } else {
                moveSprite(sprite, 1);
            }
        }
    }

    public final void startMusic(int mode) {
        if (mode == 0) {
            if (!firstRun) {
                // firstRun guards the swap so the player's animation is replaced only once.
                // Followers are hidden while it is set.
                firstRun = true;
                player.release();
                imageNames = new String[1];
                imageNames[0] = "/01_1.png";
                animationName = "/01_1.a";
                player.animation = loadAnimation(animationName, imageNames);
                imageNames = null;
                animationName = null;

                for (int index = 1; index < party.count; ++index) {
                    ((Sprite) party.get(index)).active = false;
                }
            }
        }

        confirmMenu = null;
        state = 18;
    }

    void stopMusic(int mode) {
        // Undoes startMusic only when firstRun was set: it restores the player's own animation and
        // shows the followers again.
        if (mode == 0 && firstRun) {
            firstRun = false;
            player.release();
            player.loadAnimation();

            for (int index = 1; index < party.count; ++index) {
                ((Sprite) party.get(index)).active = true;
            }
        }

        optionMenu = null;
        // State 16 is kept so this call does not leave that screen.
        if (state != 16) {
            state = 18;
        }
    }

    static void drawImageAt(Graphics graphics, Image image, int x, int y, int transform) {
        // Draws the whole image, from its origin to its full width and height.
        GameUtil.drawClipped(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y);
    }

    public synchronized void flushScreen() {
        repaint();
        // serviceRepaints blocks until the pending paint has run, so the frame is on screen when
        // this returns.
        serviceRepaints();
    }

    void playBackgroundMusic() {
        if (volume > 0 && engine == null) {
            musicFile = "/main.mid";
            engine = new MusicPlayer(musicFile, -1);
            engine.setVolume(volume);
            engine.play();
        }

    }

    void checkMusicVolume() {
        if (volume > 0) {
            ;
        }

    }

    public static final Image loadImage2(String path) {
        try {
            // On any failure a 2x2 image is returned instead of null, so callers can always read
            // width and height.
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("loadImage(String path)");
            return Image.createImage(2, 2);
        }
    }

    public static Image loadImageOrCached(String name) {
        Image image;
        // A resource in the script file takes precedence over the plain resource path.
        if (ScriptRunner.scriptFile != null && ScriptRunner.scriptFile.hasResource(name)) {
            image = ScriptRunner.scriptFile.getImage(name);
        } else {
            image = loadImage2(name);
        }

        return image;
    }

    public static final Sprite2 loadAnimation(String name, String[] sprites) {
        Sprite2 sprite;
        if (ScriptRunner.defaultScriptFile != null && ScriptRunner.defaultScriptFile.hasResource(name)) {
            sprite = ScriptRunner.defaultScriptFile.getAnimation(name, sprites);
        } else {
            System.out.println("fileName :: " + name);
            // This path reads sprites[0], so the array must hold at least one name.
            System.out.println("imgs :: " + sprites.length + " :: " + sprites[0]);
            sprite = Sprite2.loadResource(name, sprites);
        }

        return sprite;
    }

    static void clearScene() {
        // Each sprite is released before the lists are cleared. Clearing first would lose the
        // references needed for release.
        for (int index = 0; index < party.size(); ++index) {
            ((Sprite) party.get(index)).release();
        }

        party.clear();

        for (int index = 0; index < levelItems.size(); ++index) {
            ((Sprite) levelItems.get(index)).release();
        }

        levelItems.clear();

        // BattleScreen.units has three slots. Empty slots are skipped and released ones are
        // nulled.
        for (int index = 0; index < 3; ++index) {
            if (BattleScreen.units[index] != null) {
                BattleScreen.units[index].release();
                BattleScreen.units[index] = null;
            }
        }

        resourceCache.clear();
        GameUtil.collectGarbage();
    }

    private final void playMusicForScene() {
        // Only one direction is applied per call, in the order confirmYes, menuOpenD, leftHeld,
        // confirmNo.
        if (confirmYes) {
            moveSelection(0);
        } else if (menuOpenD) {
            moveSelection(3);
        } else if (leftHeld) {
            moveSelection(2);
        } else if (confirmNo) {
            moveSelection(1);
        }

    }

    void drawSoftKeyLabels(Graphics g) {
        String leftLabel = null;
        String rightLabel = null;
        switch (this.state) {
            case 2:
                leftLabel = "确定";
                break;
            case 7:
            case 33:
            case 34:
            case 35:
            case 36:
            case 110:
            case 114:
            case 115:
            case 120:
                leftLabel = "确定";
                rightLabel = "返回";
                break;
            case 12:
            case 14:
            case 19:
            case 20:
            case 21:
            case 22:
            case 106:
            case 109:
            case 111:
            case 112:
            case 121:
                rightLabel = "返回";
                break;
            case 15:
                if (BattleScreen.mode != 6 && BattleScreen.mode != 2) {
                    if (this.board.showCancel) {
                        rightLabel = "取消";
                    }
                } else {
                    rightLabel = "返回";
                }
                break;
            case 18:
                leftLabel = "菜单";
                rightLabel = "商城";
        }

        int sftLabelY = 320 - fontHeight;
        if (this.inBattle2) {
            sftLabelY = 320 - fontHeight;
        }

        // Each label is drawn twice: first black, one pixel up and left, then white. This gives a
        // drop shadow. Anchor 20 is TOP | LEFT.
        g.setColor(0);
        if (leftLabel != null) {
            g.drawString(leftLabel, 2, sftLabelY - 2, 20);
        }

        if (rightLabel != null) {
            // Right-aligned to the 240-pixel-wide screen with a 2-pixel margin.
            g.drawString(rightLabel, 240 - font.stringWidth(rightLabel) - 2, sftLabelY - 2, 20);
        }

        g.setColor(16777215);
        if (leftLabel != null) {
            g.drawString(leftLabel, 3, sftLabelY - 1, 20);
        }

        if (rightLabel != null) {
            g.drawString(rightLabel, 240 - font.stringWidth(rightLabel) - 1, sftLabelY - 1, 20);
        }

    }

    // Draws the level's sprites sorted by their base line, top to bottom.
    private final void drawSortedSprites(Graphics g) {
        int[] sortCoords = new int[levelItems.size()];
        int[] sortIndices = new int[levelItems.size()];

        for (int index = 0; index < sortCoords.length; ++index) {
            sortCoords[index] = ((Sprite) levelItems.get(index)).y + ((Sprite) levelItems.get(index)).animation.originX;
            sortIndices[index] = index;
        }

        // Selection sort on the base line (y + animation.originX), ascending, so sprites lower on
        // screen are drawn later and overlap those above. Sorting is quadratic in
        // levelItems.size(), and equal keys may swap order between frames.
        for (int pass = 0; pass < levelItems.size() - 1; ++pass) {
            int minCoord = sortCoords[pass];
            int minIndex = sortIndices[pass];
            int minPos = pass;

            for (int scan = pass + 1; scan < levelItems.size(); ++scan) {
                if (sortCoords[scan] < minCoord) {
                    minCoord = sortCoords[scan];
                    minIndex = sortIndices[scan];
                    minPos = scan;
                }
            }

            // Both parallel arrays are swapped together so sortIndices[k] still names the sprite
            // whose key is sortCoords[k].
            sortCoords[minPos] = sortCoords[pass];
            sortCoords[pass] = minCoord;
            sortIndices[minPos] = sortIndices[pass];
            sortIndices[pass] = minIndex;
        }

        for (int order = 0; order < sortIndices.length; ++order) {
            Sprite sprite = (Sprite) levelItems.get(sortIndices[order]);
            // Inactive and off-screen sprites are still sorted but not drawn.
            if (!sprite.active) {
                continue;
            }

            if (isOnScreen(sprite)) {
                sprite.draw(g, sprite.x + cameraX, sprite.y + cameraY);
            }
        }

    }

    public void paint(Graphics g) {
        paintScene(g);
    }

    private final void paintScene(Graphics g) {
        // With menuMode 1 and a non-zero offset, the whole canvas is blacked out first. Everything
        // after the translate is drawn shifted, including the later setClip to 240x320.
        if (RenderConfig.menuMode == 1 && (screenOffsetX != 0 || screenOffsetY != 0)) {
            GameUtil.drawBox(g, 0, 0, getWidth(), getHeight(), 0, true);
            g.translate(screenOffsetX, screenOffsetY);
        }

        g.setFont(font);
        if (mapView != null) {
            // The map takes the negated camera, while sprites add cameraX/cameraY to their own
            // position. Both describe the same scroll.
            mapView.setViewPosition(-cameraX, -cameraY);
        }

        switch (state) {
            case 1:
                drawScene(g);
                break;
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 33:
            case 106:
            case 107:
            case 108:
            case 109:
            case 111:
            case 112:
            case 114:
            case 115:
            case 116:
            case 119:
            case 120:
            case 121:
            case 123:
            case 125:
                if (!this.inBattle2 && (state != 33 || mode != 1)) {
                    // Particles spawn only on every eighth tick of animFrame2, and only while
                    // animFrame is positive.
                    if (this.animFrame > 0 && animFrame2 % 8 == 0) {
                        this.spawnParticles();
                    }

                    GameUtil.drawBox(g, 0, 0, 240, 320, 0, true);

                    int overlayLeft;
                    if (mapView != null) {
                        mapView.draw(g, 0, 0);
                    }

                    for (int slot = 0; slot < this.imageSlotCount; ++slot) {
                        if (frames[slot] != null) {
                            overlayLeft = overlayX[slot] + this.levelIndex;
                            int overlayTop = overlayY[slot] + this.pageCount;
                            GameUtil.drawClipped(g, frames[slot], 0, 0, frames[slot].getWidth(), frames[slot].getHeight(), overlayBlend[slot], overlayLeft, overlayTop);
                        }
                    }

                    overlayLeft = 0;
                    if (RenderConfig.menuMode == 1) {
                        g.setClip(0, 0, 240, 320);
                    }

                    drawSortedSprites(g);
                    if (mapView != null) {
                        mapView.drawOverlay(g, 0, 0);
                    }

                    if (this.fadeActive) {
                        GameUtil.drawBox(g, 0, 0, 240, 320, this.fadeColor, true);
                    }

                    // White is drawn on odd ticks only, so the screen blinks. flashFrame advances
                    // once per painted frame, so flashDuration counts paints.
                    if (this.flashActive && this.flashFrame < this.flashDuration) {
                        if (animFrame2 % 2 == 1) {
                            GameUtil.drawBox(g, 0, 0, 240, 320, 16777215, true);
                        }

                        ++this.flashFrame;
                    }

                    int shownX;
                    if (this.cursorY != 0) {
                        if (animFrame2 % 2 == 0) {
                            // cursorX moves 2 pixels toward cursorY on even ticks.
                            if (this.cursorX < this.cursorY) {
                                this.cursorX += 2;
                            } else if (this.cursorX > this.cursorY) {
                                this.cursorX -= 2;
                            }
                        }

                        shownX = this.cursorX;
                        if (this.cursorX < this.cursorY && shownX > 120) {
                            shownX = 120;
                        } else if (this.cursorX > this.cursorY && shownX < 0) {
                            shownX = 0;
                        }
                    }

                    if (this.mapName != null) {
                        drawOutlinedText(g, this.mapName, 240 - font.stringWidth(this.mapName) - 3, 2, 0, 16776960);
                    }
                }
                break;
            case 105:
                GameUtil.drawBox(g, 0, 0, 240, 320, 0, true);
                String[] lines = splitText("游戏暂停\n按左软键返回\n\n如果您在打电话，请在挂断电话后返回游戏！\n", 240);

                for (int i = 0; i < lines.length; ++i) {
                    // Lines are spaced 22 pixels apart and the block is centered vertically.
                    drawOutlinedText(g, lines[i], (240 - font.stringWidth(lines[i])) / 2, (320 - lines.length * 22) / 2 + i * 22, 16776960, 0);
                }
        }

        // Effects are drawn after the map scene and before the battle board and menus, so they
        // appear under those.
        for (int effect = 0; effect < this.effectList.size(); ++effect) {
            ((ParticleSystem) this.effectList.get(effect)).render(g);
        }

        if (this.inBattle2 && state != 105) {
            if (blankBackground) {
                GameUtil.drawBox(g, 0, 0, 240, 320, 0, true);
            } else {
                this.mapView.draw(g, 0, 0);
            }

            this.board.draw(g);
        }

        // This second pass draws over the scene, effects and battle board, so menus end up on top.
        switch (state) {
            case 0:
                GameUtil.drawBox(g, 0, 0, 240, 320, 16777215, true);
                if (titleImage != null) {
                    g.drawImage(titleImage, (240 - titleImage.getWidth()) / 2, (320 - titleImage.getHeight()) / 2, 20);
                    int barWidth = 180;
                    int barHeight = 8;
                    // Shift binds looser than minus, so barX = (240 - 180) >> 1 = 30. barY = 307.
                    int barX = 240 - barWidth >> 1;
                    int barY = 320 - barHeight - 5;
                    GameUtil.drawBox(g, barX, barY, barWidth, barHeight, 10131608, false);
                    // loadProgress runs from 0 to 25. For example, 10 gives (180 - 3) * 10 / 25 =
                    // 70 px, and 25 fills 177 px.
                    GameUtil.drawBox(g, barX + 2, barY + 2, (barWidth - 3) * loadProgress / 25, barHeight - 3, 8486010, true);
                }
                break;
            case 2:
                this.drawCaption(g);
                break;
            case 7:
                this.drawMessage(g);
                break;
            case 8:
                if (state == 8) {
                    for (int itemIndex = 0; itemIndex < levelItems.count; ++itemIndex) {
                        Sprite entity = (Sprite) levelItems.get(itemIndex);
                        if (entity.title.equals(caption) && activeStage > 0) {
                            // hpBarImage is split into 7 equal cells, and activeStage 1..7 picks
                            // cell activeStage - 1. For example, a 70 px image gives 10 px cells,
                            // and stage 3 starts at x 20.
                            int iconWidth = hpBarImage.getWidth() / 7;
                            int height = hpBarImage.getHeight();
                            // The cell is centered on the sprite's layout width and placed just
                            // above its first frame.
                            GameUtil.drawClipped(g, hpBarImage, (activeStage - 1) * iconWidth, 0, iconWidth, height, 0, cameraX + entity.x + (entity.animation.layout - iconWidth >> 1) + 1, cameraY + entity.y - entity.animation.frame[0].state.layout - height);
                        }
                    }
                }

                // The panel's vertical positions are derived from fontHeight so they scale with
                // the font.
                drawSlidingBox(g, 10, 320 - (34 + 2 * fontHeight) - fontHeight, 8, 320 - (32 + (fontHeight + 1) * 2), this.panelHeight >> 1, 320 - (17 + 2 * fontHeight), 225, 305 + animCounter);
                break;
            case 10:
            case 12:
            case 19:
            case 21:
            case 119:
            case 120:
            case 121:
                if (this.cardButton != null) {
                    this.drawPartyScreen(g);
                }

                if (this.slotMenu != null) {
                    this.drawItemSlots(g);
                }

                if (this.equipMenu != null) {
                    this.equipMenu.paint(g);
                }

                if (this.itemMenu != null) {
                    this.drawCounterPanel(g);
                }

                if (this.listMenu != null) {
                    this.listMenu.paint(g);
                }

                if (this.board.activeMenu != null && !this.inBattle2) {
                    this.drawItemMenu(g);
                }

                if (this.currentMenu != null) {
                    // keepOpen blacks out the scene before the menu is drawn.
                    if (this.dialogBox.keepOpen) {
                        GameUtil.drawBox(g, 0, 0, 240, 320, 0, true);
                    }

                    // The menu is drawn only when there are names to show.
                    if (menuNames.length > 0) {
                        this.currentMenu.paint(g);
                    }
                }
                break;
            case 14:
                this.drawFrame(g);
                this.helpMenu.paint(g);
                break;
            case 16:
                this.drawLoadingText(g);
                break;
            case 20:
                this.drawFrame(g);
                this.drawWidgetPanel(g);
                break;
            case 22:
                this.drawFrame(g);
                this.drawCounterPanel(g);
                break;
            case 33:
                this.drawStatusScreen(g);
                break;
            case 34:
                this.drawFrame(g);
                this.infoMenu.paint(g);
                break;
            case 35:
                this.drawFrame(g);
                this.saveMenu.paint(g);
                break;
            case 36:
                this.drawScrollingText(g);
                break;
            case 106:
                if (this.hudWidget != null) {
                    this.hudWidget.paint(g);
                }
                break;
            case 107:
                if (confirmMenu != null) {
                    confirmMenu.paint(g);
                }
                break;
            case 108:
                if (optionMenu != null) {
                    this.optionMenu.paint(g);
                }
                break;
            case 109:
                menuGroups.mainMenu.paint(g);
                break;
            case 110:
                this.drawDialogScreen(g);
                break;
            case 111:
            case 112:
                this.drawFrame(g);
                this.drawMenuPanel(g);
                break;
            case 113:
                if (this.choiceMenu != null) {
                    this.choiceMenu.paint(g);
                }
                break;
            case 114:
                if (this.nextButton != null) {
                    this.nextButton.paint(g);
                }
                break;
            case 115:
                if (this.confirmMenu2 != null) {
                    this.confirmMenu2.paint(g);
                }
                break;
            case 116:
                if (this.arenaMenu != null) {
                    this.arenaMenu.paint(g);
                }
                break;
            case 123:
                if (this.arenaScene != null) {
                    this.arenaScene.paint(g);
                }
                break;
            case 124:
                this.drawSending(g);
                break;
            case 125:
                this.drawSoundConfirm(g);
        }

        // Drawn last so the soft-key labels sit above every screen.
        this.drawSoftKeyLabels(g);
    }

}
