package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends Canvas implements Runnable {
    public static final int SCREEN_W = 240;

    public static final int SCREEN_H = 320;

    public boolean running = true;

    public static byte state = -1;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final int fontHeight = font.getHeight();

    ScrollText animationBank;
    public static Image[] arrowImages = new Image[3];
    byte itemCount = 0x00;
    int playTime;
    Image backgroundImage;
    byte[] equipList;
    long startTime;
    final int viewHeight;
    static int instanceCount;
    static int fadeWidth;
    int cursor;
    int cursorY2;
    int cursorX2;
    public int[] itemIds;
    static int animFrame;
    int elapsedMinutes;
    int[] order;
    byte[][] flags;
    boolean confirmed;
    boolean scrollPaused;
    boolean newGame;
    static boolean soundOn;
    boolean vibrateOn;
    public static boolean firstRun;
    public static boolean sfxOn;
    String gameVersion;
    String mapName;
    String[] helpText;
    public int messageCount;
    String[] wrappedLines;

    byte strength, agility, intellect, stamina, spirit, luck, armor, evasion, critical, battleDone, arenaDone;

    public static byte messageIndex;
    boolean progressFlag;
    boolean unlockFlag;
    boolean showHelp;
    static byte volume;
    public static Actor currentItem;
    static Image arrowDownImage;
    private Image backgroundImage3;
    int levelIndex;
    int pageCount;
    Image arrowImage2;
    public static Sprite player;
    static int savedX;
    static int savedY;
    String playerName2;
    static boolean confirmYes, confirmNo;
    int arrowLeftX;
    int arrowRightX;
    int arrowLeftY;
    int arrowRightY;
    int arrowH;
    int arrowW;
    String nickname;
    boolean saved;
    int loadedX;
    int loadedY;
    int playerX;
    int playerY;
    byte playerFacing;
    int savedLevel;
    int savedPage;
    public long[] goldA;
    public long[] curValues;
    private long[] goldC;
    public static int[] levels = new int[3];
    public static int[] atkBonus = new int[3];
    public static int[] attack = new int[3];
    public static int[] currentMp = new int[3];
    public static int[] defense = new int[3];
    public static int[][] bonusStats = new int[3][3];
    private static int[] lastSkillType = new int[3];
    public int gold;
    public static byte equipSlotCount = 5;
    public static byte[][] equipped = new byte[3][equipSlotCount];
    public int[][] statValues;
    static byte[] itemTypes;
    public static int[] itemCounts;
    static byte[] armFlags;
    static int[] listedItemIds;
    public ScriptRunner dialogBox;
    BattleScreen board;
    private int flashFrames;

    private final void drawIntro(Graphics g) {
        // The intro text is built once; resetToMenu clears animationBank so it is built again.
        if (this.animationBank == null) {
            showMessage("\u5929\u5730\u4e0d\u4ec1\uff0c\u4ee5\u4e07\u7269\u4e3a\u520d\u72d7\uff01\u5341\u516b\u5e74\u524d\u9f0e\u76db\u4e00\u65f6\u7684\u65b0\u5174\u5251\u6d3e--\u5251\u5b97\uff0c\u4e00\u591c\u4e4b\u95f4\u4ece\u6c5f\u6e56\u4e0a\u6d88\u5931\uff1b\u5251\u5b97\u5b97\u95e8\u6240\u5728\u5730\u62dc\u5251\u5c71\uff0c\u4ea6\u88ab\u5de8\u5927\u7684\u529b\u91cf\u62e6\u8170\u622a\u65ad\u3002\u5251\u5b97\u7684\u6b92\u843d\uff0c\u6210\u4e3a\u6b66\u6797\u6570\u5343\u5e74\u6765\u6700\u5927\u7684\u4e0d\u89e3\u4e4b\u8c1c\u3002\u867d\u7136\u6c5f\u6e56\u4e0a\u521d\u671f\u6709\u5404\u79cd\u731c\u6d4b\uff0c\u4f46\u5927\u9646\u4e0a\u7684\u5404\u5927\u95e8\u6d3e\uff0c\u5747\u5bf9\u6b64\u4e8b\u4fdd\u6301\u7f04\u9ed8\uff0c\u56e0\u6b64\uff0c\u6b64\u4e8b\u4e0d\u4e45\u4fbf\u88ab\u4e16\u4eba\u6240\u6de1\u5fd8\u2026\u2026"
                    , 5);
        }

        g.drawImage(backgroundImage3, 0, 0, 0);
        this.animationBank.paint(g, cursorX2 >> 1, fontHeight, 0, -1);
    }

    // Volume setting: a bar filled in proportion to the volume, with blinking arrows on both sides.
    private void drawStatusScreen(Graphics g) {
        drawFrame(g);
        int padding = 3;
        int barWidth = 120;
        int barHeight = fontHeight + (padding << 1);

        // Centres the bar: (240 - 120) >> 1 = 60.
        int x = (SCREEN_W - barWidth) >> 1;
        int y = (SCREEN_H - barHeight) >> 1;

        GameUtil.drawBox(g, x, y, barWidth, barHeight, 10131608, true);

        // Fill covers the inner width in proportion to volume out of 100, e.g. volume 50 gives 118
        // * 50 / 100 = 59 px.
        int fillWidth = (barWidth - 2) * volume / 100;
        if (fillWidth > 0)
            GameUtil.drawBox(g, x + 1, y + 1, fillWidth, barHeight - 2, 8486010, true);

        String temp = new StringBuffer().append("音量：").append(volume).toString();
        GameUtil.drawOutlinedString(g, temp, (SCREEN_W - font.stringWidth(temp)) >> 1, y + padding, 0, 16777215);

        // Loaded once and kept for later frames.
        if (arrowImage2 == null)
            arrowImage2 = loadImageOrCached("/arrow_l.png");
        arrowLeftY = arrowRightY = y + (barHeight >> 1) - arrowImage2.getHeight();
        arrowLeftX = x - arrowH - arrowImage2.getWidth();
        arrowRightX = x + 120 + arrowImage2.getWidth();
        arrowH = arrowImage2.getWidth() << 1;
        arrowW = arrowImage2.getHeight() << 1;
        // Arrows move 3 px toward the bar for 5 of every 10 frames, so they appear to pulse.
        int shift = animFrame % 10 < 5 ? 0 : 3;
        GameUtil.drawClipped(g, arrowImage2, 0, 0, arrowImage2.getWidth(), arrowImage2.getHeight(), 0, x - arrowH + shift, y + ((barHeight - arrowImage2.getHeight()) >> 1));
        GameUtil.drawClipped(g, arrowImage2, 0, 0, arrowImage2.getWidth(), arrowImage2.getHeight(), 2, x + 120 + (arrowH >> 1) - shift, y + ((barHeight - arrowImage2.getHeight()) >> 1));
    }

    private void drawSoundConfirm(Graphics g) {
        GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);
        GameUtil.drawOutlinedString(g, "是否开启音乐?", (SCREEN_W-font.stringWidth("是否开启音乐?"))
                                                      >> 1, (SCREEN_H - fontHeight)>>1, 16777215, 0);
        // Labels for the two soft keys, set 4 px in from the bottom corners.
        GameUtil.drawOutlinedString(g, "是", 4, SCREEN_H - fontHeight - 4, 16777215, 0);
        GameUtil.drawOutlinedString(g, "否", SCREEN_W - font.stringWidth("否") - 4,
                                    SCREEN_H - fontHeight - 4, 16777215, 0);
    }

    private void drawScrollingText(Graphics g) {
        GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);

        int xOff = arrowImages[0].getWidth();
        int yOff = arrowImages[1].getHeight();
        int yOffBottom = arrowImages[1].getHeight() << 1;

        drawBorder(g, 0, 0, SCREEN_W, SCREEN_H);
        int step = 3;
        // Scrolls by itself until the end is reached, then follows the up/down requests.
        if (!confirmed) {
            if (!scrollPaused) {
                // True while text still reaches past the bottom margin, e.g. 30 lines of 16 px
                // with cursorY2 = -100 gives 380 >= SCREEN_H - yOffBottom.
                if ((helpText.length*fontHeight)+cursorY2 >= SCREEN_H-yOffBottom)
                    cursorY2 -= step;
                else confirmed = true;
            }
        } else {
            // After the auto-scroll finishes, confirmYes scrolls up until the top and confirmNo
            // scrolls down until the end, 3 px per frame.
            if (confirmYes) {
                if (cursorY2 < 0)
                    cursorY2 += step;
            } else if (confirmNo) {
                if ((helpText.length*fontHeight)+cursorY2 >= SCREEN_H-yOffBottom)
                    cursorY2 -= step;
            }
        }

        g.setColor(0);
        // Text is drawn only between the top arrow row and the bottom margin; the clip is reset
        // afterwards so the arrows are not cut.
        g.setClip(0, yOff, SCREEN_W, SCREEN_H - yOffBottom);
        for (int i = 0; i < helpText.length; i++) {
            int y = i*fontHeight+yOff;
            g.drawString(helpText[i], xOff, y+cursorY2, 20);
        }

        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        if (confirmed) {
            int shift = animFrame % 10 < 5 ? 0 : 3;
            // An up arrow shows while the text is scrolled away from the top, a down arrow while
            // more text remains below.
            if (cursorY2 < 0) {
                arrowLeftX = 120 - arrowDownImage.getWidth();
                arrowLeftY = 10;
                arrowH = arrowDownImage.getWidth() << 1;
                arrowW = arrowDownImage.getHeight();
                GameUtil.drawClipped(g, arrowDownImage, 0, 0, arrowDownImage.getWidth(), arrowDownImage.getHeight(), 1, (SCREEN_W - arrowDownImage.getWidth())>>1, arrowLeftY + shift);
            }
            if ((helpText.length*fontHeight)+cursorY2 >= SCREEN_H-yOffBottom) {
                arrowRightX = 120 - arrowDownImage.getWidth();
                arrowRightY = 310 - arrowDownImage.getHeight();
                arrowH = arrowDownImage.getWidth() << 1;
                arrowW = arrowDownImage.getHeight();
                g.drawImage(arrowDownImage, (SCREEN_W-arrowDownImage.getWidth())>>1, arrowRightY - shift, 20);
            }
        }
    }

    void drawMessage(Graphics g) {
        GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);
        g.setColor(16777215);
        // Indenting by half of cursorX2 matches showSmsNotice, which wraps to 240 - cursorX2, so
        // both margins are equal, e.g. cursorX2 = 20 gives width 220 and indent 10.
        int x = cursorX2>>1;
        int y = fontHeight;
        // Indices past the end of shopItems continue into trainingMenu, e.g. with four shop items,
        // index 5 shows trainingMenu[1].
        if (messageIndex < RenderConfig.shopItems.length)
            g.drawString(RenderConfig.shopItems[messageIndex], (SCREEN_W-font.stringWidth(RenderConfig.shopItems[messageIndex]))>>1, y, 20);
        else
            g.drawString(RenderConfig.trainingMenu[messageIndex-RenderConfig.shopItems.length], (SCREEN_W-font.stringWidth(RenderConfig.trainingMenu[messageIndex-
                    RenderConfig.shopItems.length]))>>1, y, 20);
        y = y+(fontHeight<<1);
        for (int i = 0; i < wrappedLines.length; i++) {
            g.drawString(wrappedLines[i], x, y+i*fontHeight, 20);
        }
    }

    void drawSending(Graphics g) {
        GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);
        g.setColor(16777215);
        g.drawString("发送中...", (SCREEN_W-font.stringWidth("发送中..."))>>1, (SCREEN_H-fontHeight)>>1, 20);
    }

    void showSmsNotice(int message, String content) {
        // The title is chosen by messageIndex in drawMessage; state 110 switches to that screen.
        messageIndex = (byte)message;
        state = 110;
        // The running message count is appended to the text before it is wrapped.
        wrappedLines = splitText(new StringBuffer().append(content).append("本游戏上限5元，超过5元所有功能免费。总共已发短信：").append(messageCount).append("条").toString(), 240-cursorX2);
    }

    private void handleKey3(int keyCode)
    {
        // KEY_NUM2 and 100000 request scrolling up, KEY_NUM8 and 100001 scrolling down;
        // drawScrollingText acts on them.
        if ((keyCode == KEY_NUM2) || (keyCode == 100000))
            confirmYes = true;
        else if ((keyCode == KEY_NUM8) || (keyCode == 100001))
            confirmNo = true;
        // The exit keys return to state 1 when showHelp is set, otherwise to state 14.
        if ((keyCode == 100006) || (keyCode == -11) || (keyCode == 100005))
        {
            GameUtil.collectGarbage();
            if (showHelp)
                state = 1;
            else
                state = 14;
        }
    }

    private void resetToMenu(int keyCode)
    {
        if (keyCode == 100005)
        {
            // Starts over with the start script and drops the intro images so they are loaded
            // again.
            initGame(false, 0);
            this.animationBank = null;
            this.backgroundImage3 = null;
            if (!PayCanvas.isPaid())
                PayManager.setSelectedPay(10);
        }
    }

    // Wraps text into lines no wider than maxWidth, also breaking at '\n'.
    static String[] splitText(String text, int maxWidth) {
        // Wraps text into lines that fit maxWidth, also breaking at '\n'. Empty text gives an
        // empty array.
        int lineStart = 0;
        int lineEnd = 0;
        int lineWidth = 0;
        SparseArray lines = new SparseArray(200);
        for (int i = 0; i < text.length(); i++) {
            lineWidth += font.charWidth(text.charAt(i));
            // A line ends either when the summed char widths reach maxWidth or at a newline.
            if ((lineWidth >= maxWidth) || (text.charAt(i) == '\n')) {

                // An exact fit or a newline cuts before char i; char i begins the next line, and a
                // leading '\n' is stripped below.
                if ((text.charAt(i) == '\n') || (lineWidth == maxWidth)) {
                    lineEnd = i;
                    lines.add(new String(text.substring(lineStart, lineEnd)));
                    lineStart = i;
                    lineWidth = 0;
                } else {
                    // On overflow the line is cut at i-1, the next line starts there, and its
                    // width restarts from char i.
                    lineEnd = i-1;
                    lines.add(new String(text.substring(lineStart, lineEnd)));
                    lineStart = i-1;
                    lineWidth = font.charWidth(text.charAt(i));
                }

            }
        }
        // The remainder after the last cut becomes the final line, skipping a newline at the cut.
        if (lineEnd < text.length()) {
            if (text.charAt(lineEnd) == '\n')
                lineEnd++;
            lines.add(new String(text.substring(lineEnd, text.length())));
        }

        String[] result = new String[lines.size()];
        for (int i1 = 0; i1 < lines.size(); i1++) {
            result[i1] = (String)lines.get(i1);
            // The last line keeps a leading '\n'; all others lose it.
            if ((i1 != lines.size()-1) && (result[i1].charAt(0) == '\n'))
                result[i1] = result[i1].substring(1, result[i1].length());
        }

        return result;
    }

    void init() {}

    /**
     * Despite its name, newGameFlag true loads the saved record of saveSlot, and false resets the
     * stats and runs "/start.s".
     */
    private final void initGame(boolean newGameFlag, int saveSlot) {
        state = 16;
        if (currentItem == null) {}
        flashFrames = 0;

        this.newGame = newGameFlag;
        player = new Sprite(0);

        player.flagA = true;
        RenderConfig.selectedTab = 0;

        // The stat bytes and sound flags are cleared only on this path; on the load path the
        // record overwrites them.
        if (!newGameFlag) {
            RenderConfig.selectedTab = 1;
            firstRun = false;
            soundOn = false;
            sfxOn = false;

            strength = 0;
            agility = 0;
            intellect = 0;
            stamina = 0;
            spirit = 0;
            luck = 0;
            armor = 0;
            evasion = 0;
            critical = 0;
            battleDone = 0;
            arenaDone = 0;
        }
        for (int i = 0; i < 3; i++) {
            goldA[i] = 0L;
            curValues[i] = 0L;
            goldC[i] = 0L;
            levels[i] = 1;

            // Every actor starts at level 1 with the values getSkillCost gives for keys 1 to 8.
            lastSkillType[i] = getSkillCost(i, 1);
            atkBonus[i] = getSkillCost(i, 2);
            attack[i] = getSkillCost(i, 3);
            currentMp[i] = getSkillCost(i, 4);
            defense[i] = getSkillCost(i, 5);
            bonusStats[i][0] = getSkillCost(i, 6);
            bonusStats[i][1] = getSkillCost(i, 7);
            bonusStats[i][2] = getSkillCost(i, 8);

            order[i] = i;
        }

        for (int i = 0; i < 3; i++) {
            for (int y = 0; y < 40; y++) {
                flags[i][y] = 0;
            }
        }

        for (int i = 0; i < 3; i++) {
            for (int y = 0; y < 40; y++) {
                board.slots[i][y] = -1;
            }
            board.slotCounts[i] = -1;
        }

        // Collects, in ascending order, the indices below 90 whose attribute 4 is 0. With no
        // match, listedItemIds keeps its previous array.
        int count = 0;
        for (int i = 0; i < 90; i++) {
            if (getAttribute(i, 4) == 0) {
                armFlags[count] = (byte)i;
                count++;
            }
        }
        if (count > 0) {
            listedItemIds = new int[count];
            for (int i = 0; i < count; i++) {
                listedItemIds[i] = armFlags[i];
            }
        }
        arrowDownImage = null;
        arrowDownImage = GameUtil.loadImage("/arrow_d.png");
        savedY = 0;
        savedX = 0;
        for (int i = 0; i < 3; i++) {
            for (int y = 0; y < equipSlotCount; y++) {
                equipped[i][y] = -1;
            }
        }

        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
            itemTypes[i] = -1;
        }
        dialogBox.initVariables();

        if (newGameFlag) {
            try {
                RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("HTCS").append(saveSlot).toString(), true);
                // An empty store ends the method here, so initDefaultVars at the end is not run on
                // this path.
                if (store.getNumRecords() <= 0) {
                    ScriptRunner.state = 3;
                    store.closeRecordStore();
                    return;
                }
                ScriptRunner.state = 5;

                ScriptRunner.scriptLines.reset();
                this.dialogBox.labelIndex = 0;
                GameUtil.collectGarbage();
                this.dialogBox.currentScene = " ";
                flushScreen();

                // saveGame deletes the store before adding its record, so the single record always
                // has id 1.
                byte[] record = store.getRecord(1);
                ByteArrayInputStream temp = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(temp);
                // Field order must match saveGame.
                short varCount = input.readShort();
                for (int i = 0; i < varCount; i++)
                    ScriptRunner.varValues[i] = input.readInt();

                savedX = input.readShort();
                savedY = input.readShort();
                player.x = input.readShort();
                player.y = input.readShort();
                player.facing = input.readByte();
                itemCount = input.readByte();
                for (int i = 0; i < itemCount; i++) {
                    itemIds[i] = input.readInt();
                }
                loadedX = savedX;
                loadedY = savedY;
                // Each name is stored as a one-byte length followed by its bytes.
                byte[] data = new byte[input.readByte()];
                input.read(data);
                nickname = new String(data);
                byte[] gv = new byte[input.readByte()];
                input.read(gv);
                String name2 = new String(gv);
                gold = input.readInt();
                for (int i = 0; i < itemCounts.length; i++) {
                    itemCounts[i] = input.readInt();
                }
                // Per-actor block, three times: 5 equip bytes, 40 slot bytes, 40 flag bytes, order
                // and slot count, three longs, level, seven ints, then nine shorts.
                for (int i = 0; i < 3; i++) {
                    for (int y = 0; y < equipSlotCount; y++) {
                        equipped[i][y] = input.readByte();
                    }
                    for (int y = 0; y < 40; y++) {
                        board.slots[i][y] = input.readByte();
                    }
                    for (int y = 0; y < 40; y++) {
                        flags[i][y] = input.readByte();
                    }
                    order[i] = input.readByte();
                    board.slotCounts[i] = input.readByte();
                    goldA[i] = input.readLong();
                    curValues[i] = input.readLong();
                    goldC[i] = input.readLong();
                    levels[i] = input.readByte();
                    atkBonus[i] = input.readInt();
                    attack[i] = input.readInt();
                    currentMp[i] = input.readInt();
                    defense[i] = input.readInt();
                    bonusStats[i][0] = input.readInt();
                    bonusStats[i][1] = input.readInt();
                    bonusStats[i][2] = input.readInt();
                    for (int y = 0; y < 9; y++) {
                        // statValues is indexed [stat][actor], the reverse of the other per-actor
                        // arrays.
                        statValues[y][i] = input.readShort();
                    }
                }
                levelIndex = input.readInt();
                pageCount = input.readInt();
                sfxOn = input.readBoolean();
                firstRun = input.readBoolean();
                soundOn = input.readBoolean();
                vibrateOn = input.readBoolean();
                gameVersion = input.readUTF();
                // The saved string fills both fields; saveGame writes mapName back.
                mapName = gameVersion;
                elapsedMinutes = input.readInt();
                progressFlag = input.readBoolean();
                unlockFlag = input.readBoolean();
                playTime = input.readInt();
                board.score = input.readInt();
                this.dialogBox.moneyBase = input.readLong();
                this.dialogBox.baseAttack = input.readInt();
                this.dialogBox.baseDefense = input.readInt();
                this.dialogBox.baseSpeed = input.readInt();
                this.dialogBox.levelGroup = input.readInt();
                strength = input.readByte();
                agility = input.readByte();
                intellect = input.readByte();
                stamina = input.readByte();
                spirit = input.readByte();
                luck = input.readByte();
                armor = input.readByte();
                evasion = input.readByte();
                critical = input.readByte();
                battleDone = input.readByte();
                arenaDone = input.readByte();
                playerX = player.x;
                playerY = player.y;
                playerFacing = player.facing;
                savedLevel = levelIndex;
                savedPage = pageCount;
                this.dialogBox.lineIndex = 0;
                ScriptRunner.scriptLines.add(new StringBuffer().append('\035').append(nickname).toString());
                ScriptRunner.scriptLines.add(new StringBuffer().append('\006').append(name2).toString());

                ScriptRunner.pendingJump = true;
                input.close();
                store.closeRecordStore();
                GameUtil.collectGarbage();

                ScriptRunner.state = 3;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            init();

            this.dialogBox.loadScript(ScriptRunner.defaultScriptFile, "/start.s");
        }

        this.dialogBox.initDefaultVars();
    }

    /**
     * The slot's store is deleted and rebuilt with one record, so a save replaces the previous
     * one.
     */
    void saveGame(int saveSlot) {
        try {
            String saveName = new StringBuffer().append("HTCS").append(saveSlot).toString();
            try {
                RecordStore.deleteRecordStore(saveName);
            } catch (RecordStoreNotFoundException e) {
                // Nothing saved in this slot yet.
            }

            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(temp);
            // Any change to this sequence must be mirrored in the load path of initGame.
            output.writeShort(ScriptRunner.varCount);
            for (int i = 0; i < ScriptRunner.varCount; i++)
                output.writeInt(ScriptRunner.varValues[i]);
            output.writeShort(savedX);
            output.writeShort(savedY);
            output.writeShort(player.x);
            output.writeShort(player.y);
            output.writeByte(player.facing);
            output.writeByte(itemCount);
            for (int i = 0; i < itemCount; i++)
                output.writeInt(itemIds[i]);
            output.writeByte(nickname.length());
            output.write(nickname.getBytes());
            output.writeByte(playerName2.length());
            output.write(playerName2.getBytes());
            output.writeInt(gold);
            for (int i = 0; i < itemCounts.length; i++)
                output.writeInt(itemCounts[i]);
            for (int i = 0; i < 3; i++) {
                // Writes five bytes per actor; the loader reads equipSlotCount of them, which is
                // 5.
                for (int k = 0; k < 5; k++)
                    output.writeByte(equipped[i][k]);
                for (int k = 0; k < 40; k++)
                    output.writeByte(board.slots[i][k]);
                for (int k = 0; k < 40; k++)
                    output.writeByte(flags[i][k]);
                output.writeByte(order[i]);
                output.writeByte(board.slotCounts[i]);
                output.writeLong(goldA[i]);
                output.writeLong(curValues[i]);
                output.writeLong(goldC[i]);
                output.writeByte(levels[i]);
                output.writeInt(atkBonus[i]);
                output.writeInt(attack[i]);
                output.writeInt(currentMp[i]);
                output.writeInt(defense[i]);
                output.writeInt(bonusStats[i][0]);
                output.writeInt(bonusStats[i][1]);
                output.writeInt(bonusStats[i][2]);
                for (int k = 0; k < 9; k++)
                    output.writeShort(statValues[k][i]);
            }
            output.writeInt(levelIndex);
            output.writeInt(pageCount);
            output.writeBoolean(sfxOn);
            output.writeBoolean(firstRun);
            output.writeBoolean(soundOn);
            output.writeBoolean(vibrateOn);
            output.writeUTF(mapName);
            // Adds the minutes played since the last save.
            elapsedMinutes = (elapsedMinutes + (((int)(System.currentTimeMillis()-startTime)) / 60000));
            startTime = System.currentTimeMillis();
            output.writeInt(elapsedMinutes);
            output.writeBoolean(progressFlag);
            output.writeBoolean(unlockFlag);
            output.writeInt(playTime);
            output.writeInt(board.score);
            output.writeLong(this.dialogBox.moneyBase);
            output.writeInt(this.dialogBox.baseAttack);
            output.writeInt(this.dialogBox.baseDefense);
            output.writeInt(this.dialogBox.baseSpeed);
            output.writeInt(this.dialogBox.levelGroup);
            output.writeByte(strength);
            output.writeByte(agility);
            output.writeByte(intellect);
            output.writeByte(stamina);
            output.writeByte(spirit);
            output.writeByte(luck);
            output.writeByte(armor);
            output.writeByte(evasion);
            output.writeByte(critical);
            output.writeByte(battleDone);
            output.writeByte(arenaDone);
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("HTCS").append(saveSlot).toString(), true);
            byte[] outputArray = temp.toByteArray();
            store.addRecord(outputArray, 0, outputArray.length);
            store.closeRecordStore();
            temp.close();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.dialogBox.showText("游戏已保存", 0, false);

        saved = true;
    }
}
