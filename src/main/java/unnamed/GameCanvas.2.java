package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMIDlet;

public class GameCanvas extends Canvas implements Runnable {
    public boolean running = true;
    /**
     * Holds 0 once loading ends. Sprite movement switches it from 8 to 18 when the script state is
     * 5.
     */
    static byte mode;
    public static byte state = -1;
    public static int keyConfirm = -6;
    public static int frameOffset = -7;
    boolean dirty2 = false;
    int pendingAction, pendingAction2;
    boolean actionPending;
    /**
     * Face 0, style 0 and size 8 are system, plain and small.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    ScrollText animationBank;
    private Thread gameThread;
    /**
     * Holds ParticleSystem entries. Each frame, finished ones are removed and the rest are
     * updated.
     */
    SparseArray effectList = new SparseArray(20);
    public static Image[] arrowImages = new Image[3];
    byte animStep = 6;
    byte[] buttonCodes = { -1, -1, -1, -1, -1 };
    byte quickSlot;
    Image backgroundImage;
    byte[] equipList;
    final int viewHeight;
    static int instanceCount;
    static int offsetY;
    static int fadeHeight;
    static int fadeWidth;
    static int pendingKey;
    int frameTick;
    int displayWidth;
    int panelHeight;
    int cursorX2;
    int[] coords;
    public String currentUnitName;
    int index;
    static int animFrame2;
    public int score;
    public int cursorRow, cursorCol;
    int animCounter;
    int cooldownTicks;
    int idleTicks;
    public boolean inBattle2;
    boolean showingDetail;
    boolean skillSelected;
    boolean helpRequested;
    public boolean hasMenu;
    public static boolean firstRun;
    static boolean keyPending;
    public String[][] dataTable;
    public String[] actionNames;
    Actor playerGroup, enemyGroup, neutralGroup;
    int levelIndex, pageCount;
    private static short[] sprNameIds;
    public static int[][] fightSprData;
    public static short[][] armData;
    /**
     * This is the number of shorts per arm.tbd record. It sets the read layout, so it must match
     * the file.
     */
    static byte ARM_FIELDS = 13;
    private static byte SKILL_FIELDS = 9;
    /**
     * Counts load steps in state 0, serves as the nine-frame divider in state 1 and cycles 0 to
     * 100 in play states.
     */
    public static int loadProgress;
    Image hpBarImage2, blinkImage, arrowImage2;
    public Grid mapView;
    public static Sprite player;
    public static final SparseArray levelItems = new SparseArray(30);
    static int cameraX, cameraY;
    static boolean inBattle;
    int barX, barY, barWidth, barHeight;
    int arrowLeftX, arrowRightX, arrowLeftY, arrowRightY, arrowH, arrowW;
    int hoveredKind;
    boolean shaking;
    public static String[] dialogTexts, sprDescA, sprDescB, fightNames;
    public static String[] fightDescA, fightDescB, itemNames, itemDescriptions;
    public static String[] skillNames, skillDescA, skillDescB, skillDescC;
    private static String[] rulesText;
    public static boolean battleActive;
    static byte[] itemTypes;
    public static int[] itemCounts;
    static int[] armLevels;
    static byte[] armFlags;
    static int[] armValues;
    boolean dirty;
    int moveX, moveY, moveStep;
    public ScriptRunner dialogBox;
    BattleScreen board;
    public int screenOffsetX, screenOffsetY;

    /**
     * Game loop on its own thread. Any exception is printed and the inner loop restarts at once,
     * skipping that frame's sleep. Only helpRequested becoming true falls through to exit the
     * MIDlet.
     */
    public void run() {
        while (true) {
            try {
                while (!helpRequested) {
                    // Input stored by the event thread is handled here before the frame update.
                    // Only the latest key is held, and the flag clears after handleKey2 returns.
                    if (keyPending) {
                        handleKey2(pendingKey);
                        keyPending = false;
                    }

                    if (actionPending) {
                        handleTouch(pendingAction, pendingAction2);
                        actionPending = false;
                    }

                    // Until skillSelected is set, frames are not updated and the thread polls
                    // every 500 ms.
                    if (skillSelected) {
                        PayManager.startPay();

                        long sleepDiff = System.currentTimeMillis();
                        if (animationBank != null) {
                            animationBank.scroll();
                        }
                        if (GridMenu.blinkTick < 100) {
                            GridMenu.blinkTick++;
                        } else {
                            GridMenu.blinkTick = 0;
                        }
                        if (animFrame2 < 100) {
                            animFrame2++;
                        } else {
                            animFrame2 = 0;
                        }
                        // States below 7 and from 100 up only do work here for 0 and 1. Any other
                        // value just updates effects and repaints.
                        if (state < 7 || state >= 100) {
                            switch (state) {
                            case 0:
                                // Loading is spread over frames. Resources load at steps 1, 5, 8,
                                // 10, 12, 14, 16 and 18. Once the counter reaches 25, settings
                                // load, mode takes the current state 0 and state moves to 125.
                                if (loadProgress >= 25) {
                                    loadSettings();
                                    mode = state;
                                    state = 125;
                                } else {
                                    // The step counter advances before that step's work runs. If a
                                    // step throws, run's handler restarts the loop and the next
                                    // frame moves on to the following step, so the failed step's
                                    // data is never loaded.
                                    loadProgress++;

                                    if (loadProgress == 1) {
                                        // Screens larger than 240x320 centre the fixed layout by
                                        // half the excess, so a 360-pixel width gives an offset of
                                        // 60.
                                        if (getWidth() > 240) {
                                            screenOffsetX = (getWidth() - 240) >> 1;
                                            RenderConfig.menuMode = 1;
                                        }
                                        if (getHeight() > 320) {
                                            screenOffsetY = (getHeight() - 320) >> 1;
                                            RenderConfig.menuMode = 1;
                                        }

                                        // Exiting and returning here ends this thread, so nothing
                                        // below runs without the table.
                                        dataTable = GameUtil.loadKeyValueTable();
                                        if (dataTable == null) {
                                            MainMIDlet.gameExit();
                                            return;
                                        }

                                        RenderConfig.cachedBytes = new byte[RenderConfig.itemCount];
                                        for (int i = 0; i < RenderConfig.itemCount; i++) {
                                            RenderConfig.cachedBytes[i] = (byte) (i * 0);
                                        }

                                        int _y = 36;
                                        // Vertical spacing between slots
                                        int spacing = 60;
                                        int _h = 0;
                                        int _w = 0;
                                        int _xx = 0;
                                        int _ww = 0;
                                        fadeHeight = 176;
                                        fadeWidth = 208;
                                        // Centres a 176 by 208 area on the 240x320 layout, giving
                                        // instanceCount 32 and offsetY 56.
                                        instanceCount = (240 - fadeHeight) >> 1;
                                        offsetY = (320 - fadeWidth) >> 1;

                                        // Values are absolute screen pixels
                                        // Left column
                                        int slotX = 20;
                                        int slotY = 106;
                                        // Right column
                                        int unitX = 240 - _y;
                                        int unitY = slotY;

                                        // Left column positions: middle, top, bottom
                                        BattleScreen.slotPositions = new int[][]{
                                            { slotX, slotY + spacing },
                                            { slotX, slotY },
                                            { slotX, slotY + spacing * 2 },
                                        };

                                        // Right column positions: middle, top, bottom
                                        BattleScreen.unitPositions = new int[][]{
                                            { unitX, unitY + spacing },
                                            { unitX, unitY },
                                            { unitX, unitY + spacing * 2 },
                                        };

                                        // coords must already hold at least two entries. It is
                                        // shifted by the same centring offsets.
                                        coords[0] += instanceCount;
                                        coords[1] += offsetY;
                                    } else if (loadProgress == 5) {
                                        for (int i = 0; i < arrowImages.length; i++) {
                                            arrowImages[i] = loadImageOrCached("/reel" + (i + 1) + ".png");
                                        }
                                        // Both values come from the first reel image's width: a
                                        // 20-pixel reel gives 40 for each.
                                        displayWidth = arrowImages[0].getWidth() << 1;
                                        panelHeight = arrowImages[0].getWidth() << 1;
                                    } else if (loadProgress == 8) {
                                        ByteArrayInputStream bais = null;
                                        DataInputStream dis = null;

                                        try {
                                            bais = new ByteArrayInputStream(ScriptRunner.scriptFile.readResource("/variable.tbd"));
                                            dis = new DataInputStream(bais);

                                            // variable.tbd holds an int count followed by that
                                            // many UTF names. The values array starts all zero. On
                                            // a read error, the names read so far stay and the
                                            // rest are null.
                                            int count = dis.readInt();
                                            ScriptRunner.varNames = new String[count];
                                            ScriptRunner.varCount = count;
                                            ScriptRunner.varValues = new int[count];

                                            for (int i = 0; i < count; i++) {
                                                ScriptRunner.varNames[i] = dis.readUTF();
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } finally {
                                            try {
                                                if (dis != null) {
                                                    dis.close();
                                                    dis = null;
                                                }
                                                if (bais != null) {
                                                    bais.close();
                                                    bais = null;
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if (loadProgress == 10) {
                                        ByteArrayInputStream bais = null;
                                        DataInputStream dis = null;

                                        try {
                                            bais = new ByteArrayInputStream(ScriptRunner.scriptFile.readResource("/arm.tbd"));
                                            dis = new DataInputStream(bais);

                                            // arm.tbd records interleave one short, the name,
                                            // ARM_FIELDS - 1 more shorts, then the description.
                                            // The counts, levels, types, flags and values arrays
                                            // are only sized here and start at zero.
                                            int count = dis.readInt();
                                            armData = new short[count][ARM_FIELDS];
                                            itemNames = new String[count];
                                            itemDescriptions = new String[count];
                                            itemCounts = new int[count];
                                            armLevels = new int[count];
                                            itemTypes = new byte[count];
                                            armFlags = new byte[count];
                                            armValues = new int[count];

                                            for (int i = 0; i < count; i++) {
                                                armData[i][0] = dis.readShort();
                                                itemNames[i] = dis.readUTF();
                                                for (int j = 1; j < ARM_FIELDS; j++) {
                                                    armData[i][j] = dis.readShort();
                                                }
                                                itemDescriptions[i] = dis.readUTF();
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } finally {
                                            try {
                                                if (dis != null) {
                                                    dis.close();
                                                    dis = null;
                                                }
                                                if (bais != null) {
                                                    bais.close();
                                                    bais = null;
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if (loadProgress == 12) {
                                        try {
                                            ByteArrayInputStream bais = new ByteArrayInputStream(ScriptRunner.scriptFile.readResource("/spr.tbd"));
                                            DataInputStream dis = new DataInputStream(bais);

                                            // Each spr.tbd record is a short id and three UTF
                                            // strings, read in this fixed order.
                                            int count = dis.readInt();
                                            sprNameIds = new short[count];
                                            dialogTexts = new String[count];
                                            sprDescA = new String[count];
                                            sprDescB = new String[count];

                                            for (int i = 0; i < count; i++) {
                                                sprNameIds[i] = dis.readShort();
                                                dialogTexts[i] = dis.readUTF();
                                                sprDescA[i] = dis.readUTF();
                                                sprDescB[i] = dis.readUTF();
                                            }

                                            if (dis != null) {
                                                dis.close();
                                                dis = null;
                                            }
                                            if (bais != null) {
                                                bais.close();
                                                bais = null;
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (loadProgress == 14) {
                                        try {
                                            ByteArrayInputStream bais = new ByteArrayInputStream(ScriptRunner.scriptFile.readResource("/fightSpr.tbd"));
                                            DataInputStream dis = new DataInputStream(bais);

                                            // Each fightSpr.tbd record is an int, the name, eight
                                            // more ints, then two UTF descriptions, nine ints per
                                            // row.
                                            int count = dis.readInt();
                                            fightSprData = new int[count][9];
                                            fightNames = new String[count];
                                            fightDescA = new String[count];
                                            fightDescB = new String[count];

                                            for (int i = 0; i < count; i++) {
                                                fightSprData[i][0] = dis.readInt();
                                                fightNames[i] = dis.readUTF();
                                                for (int j = 1; j < 9; j++) {
                                                    fightSprData[i][j] = dis.readInt();
                                                }
                                                fightDescA[i] = dis.readUTF();
                                                fightDescB[i] = dis.readUTF();
                                            }

                                            if (dis != null) {
                                                dis.close();
                                                dis = null;
                                            }
                                            if (bais != null) {
                                                bais.close();
                                                bais = null;
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (loadProgress == 16) {
                                        try {
                                            ByteArrayInputStream bais = new ByteArrayInputStream(ScriptRunner.scriptFile.readResource("/skill.tbd"));
                                            DataInputStream dis = new DataInputStream(bais);

                                            int count = dis.readInt();
                                            BattleScreen.skillData = new short[count][SKILL_FIELDS];
                                            skillDescA = new String[count];
                                            skillNames = new String[count];
                                            skillDescB = new String[count];
                                            skillDescC = new String[count];
                                            rulesText = new String[count];

                                            // Each skill.tbd record is a short, a UTF string,
                                            // eight shorts, then four UTF strings. The arrays they
                                            // fill are not in name order, so keep this sequence as
                                            // written.
                                            for (int i = 0; i < count; i++) {
                                                BattleScreen.skillData[i][0] = dis.readShort();
                                                skillDescA[i] = dis.readUTF();
                                                for (int j = 1; j < SKILL_FIELDS; j++) {
                                                    BattleScreen.skillData[i][j] = dis.readShort();
                                                }
                                                skillNames[i] = dis.readUTF();
                                                skillDescC[i] = dis.readUTF();
                                                skillDescB[i] = dis.readUTF();
                                                rulesText[i] = dis.readUTF();
                                            }

                                            if (dis != null) {
                                                dis.close();
                                                dis = null;
                                            }
                                            if (bais != null) {
                                                bais.close();
                                                bais = null;
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (loadProgress == 18) {
                                        try {
                                            ByteArrayInputStream bais = new ByteArrayInputStream(ScriptRunner.scriptFile.readResource("/mainMission.tbd"));
                                            DataInputStream dis = new DataInputStream(bais);

                                            int count = dis.readInt();
                                            actionNames = new String[count];

                                            for (int i = 0; i < count; i++) {
                                                // The leading short of each mission record is
                                                // discarded but must be read to stay aligned with
                                                // the string after it.
                                                dis.readShort();
                                                actionNames[i] = dis.readUTF();
                                            }

                                            if (dis != null) {
                                                dis.close();
                                                dis = null;
                                            }
                                            if (bais != null) {
                                                bais.close();
                                                bais = null;
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                break;
                            case 1:
                                // State 1 calls spawnParticles once every nine frames: the counter
                                // climbs from 0 to 8 and resets on the ninth.
                                if (loadProgress < 8) {
                                    loadProgress++;
                                } else {
                                    loadProgress = 0;
                                    spawnParticles();
                                }
                                break;
                            }
                        } else {
                            // The script runs every play frame, before the state logic.
                            dialogBox.processScript();
                            // Outside loading, loadProgress is a 0 to 100 frame counter. drawScene
                            // blinks on loadProgress % 10, five frames on and five off.
                            if (loadProgress < 100) {
                                loadProgress++;
                            } else {
                                loadProgress = 0;
                            }

                            if (showingDetail) {
                                frameTick++;
                            }

                            switch (state) {
                            case 8:
                                // The post-increment makes animCounter hold 1, 2, 3, 4, 0 across
                                // frames, a cycle of five.
                                if (animCounter++ > 3) {
                                    animCounter = 0;
                                }
                                break;
                            case 10:
                                // idleTicks adds the 80 ms frame period each frame, so
                                // cooldownTicks is in milliseconds: 2000 cancels after 25 frames.
                                // A cooldownTicks of 0 never cancels.
                                idleTicks += 80;
                                if (cooldownTicks > 0 && idleTicks >= cooldownTicks) {
                                    cancelAction();
                                }
                                break;
                            case 11:
                                // Each frame moves the camera one moveStep toward the target and
                                // shifts levelIndex and pageCount by the same amount. moveX and
                                // moveY must be multiples of moveStep, or they step past zero and
                                // swing back and forth. With moveX 48 and moveStep 8, the scroll
                                // takes 6 frames.
                                if (moveX > 0) {
                                    moveX -= moveStep;
                                    levelIndex -= moveStep;
                                    cameraX -= moveStep;
                                }
                                if (moveX < 0) {
                                    moveX += moveStep;
                                    levelIndex += moveStep;
                                    cameraX += moveStep;
                                }
                                if (moveY > 0) {
                                    moveY -= moveStep;
                                    pageCount -= moveStep;
                                    cameraY -= moveStep;
                                }
                                if (moveY < 0) {
                                    moveY += moveStep;
                                    pageCount += moveStep;
                                    cameraY += moveStep;
                                }

                                // The scroll ends only when both axes reach exactly zero, and then
                                // hands over to state 18.
                                if (moveX == 0 && moveY == 0) {
                                    inBattle = false;
                                    dialogBox.setState(3);
                                    state = 18;
                                }
                                break;
                            case 15:
                                board.update();
                                break;
                            case 18:
                                int playerIndex;
                                // The moved flags are cleared each frame before any sprite moves.
                                for (playerIndex = 0; playerIndex < levelItems.size(); playerIndex++) {
                                    ((Sprite) levelItems.get(playerIndex)).moved = false;
                                }

                                // With firstRun the block below runs twice per frame (n is 0, then
                                // 1); otherwise it runs once.
                                playerIndex = 1;
                                if (firstRun) {
                                    playerIndex = 0;
                                }

                                for (int n = playerIndex; n < 2; n++) {
                                    if (battleActive) {
                                        inBattle = true;

                                        // cursorRow is compared before it is incremented. Starting
                                        // from 0 with cursorCol 3, the unit takes four steps and
                                        // the fifth check ends the move, restoring hasMenu from
                                        // the script's pause flag and clearing currentUnitName.
                                        if (cursorRow++ > cursorCol) {
                                            hasMenu = dialogBox.wasPaused;
                                            battleActive = false;
                                            inBattle = false;
                                            ScriptRunner.state = 3;
                                            currentUnitName = null;
                                        } else {
                                            // currentUnitName must be set while battleActive. A
                                            // name other than the player's must match an NPC,
                                            // because the lookup result is used directly.
                                            if (currentUnitName.equals(player.title)) {
                                                moveSelection(score);
                                            } else {
                                                // Forcing n to 1 ends the loop after this pass, so
                                                // an NPC takes at most one step per frame.
                                                n = 1;
                                                Sprite sprite = dialogBox.getNpcByName(currentUnitName);
                                                sprite.setFacing(score);

                                                if (canMoveTo(sprite)) {
                                                    sprite.move(sprite.facing);
                                                }
                                            }
                                        }
                                    } else {
                                        playMusicForScene();
                                    }

                                    ScriptRunner.syncNpcVars(player);
                                    ScriptRunner.syncNpcDirection(player);
                                }
                                if (!inBattle2) {
                                    byte playerFacing;
                                    for (int i = 0; i < levelItems.size(); i++) {
                                        Sprite _sprite = (Sprite) levelItems.get(i);

                                        if (!_sprite.flagA) {
                                            // Sprites with a tileCount move only on even
                                            // animFrame2 values, which is half the frame rate.
                                            // Because the counter wraps from 100 to 0, both of
                                            // those frames are even and move back to back.
                                            if (_sprite.tileCount > 0
                                                && animFrame2 % 2 == 0) {
                                                playerFacing = _sprite.facing;
                                                _sprite.setFacing(playerFacing);
                                                if (canMoveTo(_sprite)) {
                                                    if (_sprite.visible && _sprite.active) {
                                                        _sprite.move(_sprite.facing);
                                                    }

                                                    if (ScriptRunner.state == 5 && mode == 8) {
                                                        hoveredKind = -1;
                                                        mode = 18;
                                                    }
                                                }
                                                _sprite.setFacing(playerFacing);
                                                // spriteCount cycles through 0 to tileCount, which
                                                // is tileCount + 1 values, before resetting.
                                                _sprite.spriteCount++;
                                                if (_sprite.spriteCount > _sprite.tileCount) {
                                                    _sprite.spriteCount = 0;
                                                    _sprite.setFacing(playerFacing);
                                                }
                                            }
                                            if (_sprite.visible) {
                                                if (!_sprite.flagA) {
                                                    maybeTurn(_sprite, 30);
                                                }
                                                updateSprite(_sprite);
                                            }
                                        }

                                        if (_sprite.moved && _sprite.active) {
                                            _sprite.moveDirection(_sprite.facing);
                                        } else {
                                            _sprite.handleKey(_sprite.facing);
                                        }
                                        Object _j = null;
                                    }
                                }
                                break;
                            }
                        }

                        for (int i = 0; i < effectList.size(); i++) {
                            if (((ParticleSystem) effectList.get(i)).finished) {
                                effectList.remove(i);
                            } else {
                                ((ParticleSystem) effectList.get(i)).update();
                            }
                        }

                        // The wobble decays one level per frame, and the flag clears on the frame
                        // after it reaches zero.
                        if (shaking) {
                            if (mapView.wobbleLevel > 0) {
                                mapView.wobbleLevel--;
                            } else {
                                shaking = false;
                            }
                        }

                        flushScreen();
                        // Sleeping for the remainder holds frames at 80 ms, or 12.5 per second. A
                        // frame slower than that starts the next one at once.
                        long sleepDiff2 = System.currentTimeMillis() - sleepDiff;
                        if (sleepDiff2 < 80L) {
                            Thread.sleep(80L - sleepDiff2);
                        }
                    } else {
                        Thread.sleep(500L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            MainMIDlet.gameExit();
            return;
        }
    }

    /**
     * Draws the text four times, offset one pixel in each direction, for the outline, then once on
     * top. The outline uses anchor 20 (TOP | LEFT) and the top copy uses GameUtil.anchor, so they
     * line up only when that is also top-left.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(textColor);
        g.drawString(text, x, y, GameUtil.anchor);
    }

    /**
     * Draws one frame of art in the given state, then advances. The frame is first clamped to the
     * last one, so a finished animation holds its final frame instead of looping. With 4 frames it
     * draws 0, 1, 2, 3, 3, 3, and frame is left at 4 after each of the last draws, which drawScene
     * reads as finished. frameCount must be above zero for the modulo.
     */
    private final void drawAnimation(Graphics g, Actor art, int stateIndex) {
        if (art.frame >= art.animation.states[art.state].frameCount) {
            art.frame = (byte)(art.animation.states[art.state].frameCount - 1);
        }

        art.state = (byte)stateIndex;
        art.frame = (byte)(art.frame % art.animation.states[art.state].frameCount);
        art.draw(g, art.animation.layout, -7);
        art.frame++;
    }

    private final void drawScene(Graphics g) {
        g.setClip(0, 0, 240, 320);
        GameUtil.drawBox(g, 0, 0, 240, 320, 0, true);
        drawAnimation(g, playerGroup, 0);

        // The enemy group starts only once the player group has run to its end, and the neutral
        // group only after the enemy's. Each check reads the frame left by that group's last draw.
        if (playerGroup.frame >= playerGroup.animation.states[playerGroup.state].frameCount) {
            drawAnimation(g, enemyGroup, 1);
        }
        if (enemyGroup.frame >= enemyGroup.animation.states[enemyGroup.state].frameCount) {
            drawAnimation(g, neutralGroup, 2);
        }

        int x;
        int y;

        // Without the menu, the prompt image is centred at y 270 and shown for five frames out of
        // every ten.
        if (!dirty) {
            if (loadProgress % 10 < 5) {
                x = (240 - blinkImage.getWidth()) >> 1;
                y = 270;
                g.setClip(x, y, blinkImage.getWidth(), blinkImage.getHeight());
                g.drawImage(blinkImage, x, y, 0);
                g.setClip(0, 0, 240, 320);
            }
        } else {
            x = 84;
            // The row sits 1.5 font heights above 294, so a 16-pixel font gives y 270. index picks
            // the 26-pixel row drawn from hpBarImage2.
            y = 294 - (fontHeight + (fontHeight >> 1));
            // The arrows sit outside the 72-pixel label: with a 10-pixel arrow, leftBase is 54 and
            // rightBase 176.
            int leftBase = x - (arrowImage2.getWidth() * 3);
            int rightBase = x + 72 + (arrowImage2.getWidth() << 1);
            int shift = 3;
            arrowLeftX = leftBase - shift;
            arrowRightX = rightBase - shift;

            barX = x - arrowImages[0].getWidth();
            barY = y - (arrowImages[0].getHeight() >> 1);
            barWidth = (arrowImages[0].getWidth() << 1) + 72;
            barHeight = arrowImages[0].getHeight() + 26;

            // Grow the frame from the centre over the first frames
            if (animStep < 5) {
                animStep = (byte)(animStep + 1);
                // A barWidth of 112 at animStep 1 draws 22 pixels wide at x 109, adding one fifth
                // each frame up to 5.
                drawFrame(g, (240 - ((barWidth * animStep) / 5)) >> 1, barY, (barWidth * animStep) / 5, barHeight);
            } else {
                drawFrame(g, barX, barY, barWidth, barHeight);
            }

            GameUtil.drawClipped(g, hpBarImage2, (72 - ((72 * animStep) / 5)) >> 1, index * 26, (72 * animStep) / 5, 26, 0, (240 - ((72 * animStep) / 5)) >> 1, y);

            // Arrows swing in and out every half blink period
            int animX1;
            int animX2;
            if (loadProgress % 10 < 5) {
                animX1 = leftBase - shift;
                animX2 = rightBase + shift;
            } else {
                animX1 = leftBase + shift;
                animX2 = rightBase - shift;
            }

            arrowLeftY = arrowRightY = y + ((26 - arrowImage2.getHeight()) >> 1);
            arrowH = arrowImage2.getWidth() << 1;
            arrowW = arrowImage2.getHeight();
            GameUtil.drawClipped(g, arrowImage2, 0, 0, arrowImage2.getWidth(), arrowImage2.getHeight(), 0, animX1, arrowLeftY);
            // Transform 2 is Sprite.TRANS_MIRROR, so the right arrow is the same image flipped.
            GameUtil.drawClipped(g, arrowImage2, 0, 0, arrowImage2.getWidth(), arrowImage2.getHeight(), 2, animX2, arrowRightY);
        }
    }
}
