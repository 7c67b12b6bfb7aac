/*
 * Runs the whole game on one Canvas. A thread started by the constructor loops with an 80 ms frame
 * target: it first handles the latest key or touch stored by the event thread, then advances the
 * screen chosen by the static state number, then repaints through flushScreen. Loading, title,
 * intro text, map walking, dialogs, menus, shop, pay prompts and battle are all numbered states,
 * and run, paintScene, handleKeyEvent and handleTouch each switch on that number; mode holds the
 * screen to go back to. Game tables are read from the scene pack during loading state 0. Progress
 * is written to and read from record stores by saveGame, initGame and loadSaveSlot in one shared
 * field order, and many statics (party, levelItems, camera, per-member stats) are shared with
 * ScriptRunner, BattleScreen and ShopController.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import main.MainMIDlet;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Runnable so that this canvas is also the body of its own game thread, with run holding the loop.
 * instance points to the canvas constructed last, which static entry points such as
 * onPurchaseSuccess use to reach it.
 */
public class GameCanvas extends Canvas implements Runnable {
    String statusText;
    Image introImage;
    Image[] introImages;
    int[] introOffsets;
    Image introBg;
    private final int panelWidth;
    private final int rowSpacing;
    public int cellSpacing;

    /**
     * Field defaults are set before anything runs. The helpers ScriptRunner, BattleScreen and
     * ShopController each receive this canvas, instance is published, and the game thread starts
     * before loadStartResources. Until loadStartResources sets state 0 at its end, state is still
     * -1, a value no switch in run or paintScene handles, so those early frames only repaint an
     * empty screen.
     */
    public GameCanvas() {
        super();
        this.running = true;
        this.viewHeight = 2;
        this.animStep = 6;
        // Five entries, one per equipment slot, all -1 for empty. refreshEquipSlots fills it for
        // the selected member, and equipSlotMenu shows the same array.
        this.wornItemIds = new byte[]{-1, -1, -1, -1, -1};
        this.missionCount = 0;
        this.frameDelay = 5;
        this.helpScrollY = 0;
        this.displayWidth = 60;
        this.panelHeight = 60;
        this.textMargin = 0;
        this.missionIds = new int[50];
        // Position of the equipment panel inside the 176 by 208 content area. The loader adds the
        // centring offsets once, so on the 240 by 320 layout it becomes (52, 178), where
        // drawPartyScreen draws armRoleImage.
        this.equipPanelOrigin = new int[]{20, 122};
        // Offsets of the five equipment cells, passed with equipPanelOrigin to
        // equipSlotMenu.setOffset: columns at x 8 and 33, rows at y 1, 26 and 51.
        this.equipSlotOffsets = new int[][]{{33, 1}, {8, 26}, {33, 26}, {8, 51}, {33, 51}};
        this.encounterJitter = 0;
        this.lineIndex = 0;
        this.order = new int[3];
        // flags[member][skill] counts worn items that grant that skill, 40 skills per member.
        // applyEffect and refreshUnit change it, and saveGame and initGame write and read it.
        this.flags = new byte[3][40];
        this.itemUsable = true;
        this.appActive = true;
        this.savedMapName = "";
        this.labelList = new String[5];
        this.statusText = "";
        this.messageCount = 0;
        this.dataTable = null;
        this.strength = 0;
        this.agility = 0;
        this.intellect = 0;
        this.stamina = 0;
        this.spirit = 0;
        this.luck = 0;
        this.armor = 0;
        this.evasion = 0;
        this.critical = 0;
        this.battleDone = 0;
        this.arenaDone = 0;
        this.itemIndexes = null;
        this.progressFlag = false;
        this.unlockFlag = false;
        this.equipSlot = 0;
        // For each member, the number of worn pieces whose suit type equals that member's
        // lastSkillType. applyEffect adds the set bonus when it reaches five.
        this.suitPieceCounts = new byte[3];
        // totalExp, levelStartExp and lastLevelCost are per member (index 0 to 2). levelUp keeps
        // levelStartExp at the experience where the current level began, and drawPartyScreen shows
        // totalExp - levelStartExp against upgradeCost.
        this.totalExp = new long[3];
        this.levelStartExp = new long[3];
        this.lastLevelCost = new long[3];
        this.panelWidth = 72;
        this.rowSpacing = 26;
        // slotLevels and slotExp receive the three members' levels and experience from a save
        // summary read by loadSaveSlot, without touching the live arrays.
        this.slotLevels = new int[3];
        this.slotExp = new long[3];
        // Starting gold for a game not loaded from a save; loading a save overwrites it.
        this.gold = 500;
        this.itemMode = 0;
        this.selectedSlot = 0;
        // A trail of the leader's recent positions: nine rows of x, y and facing. shiftHistoryRows
        // pushes a row on every successful step and the followers copy rows 4 and 8. Saves store
        // it as shorts.
        this.statValues = new int[9][3];
        // Column numbers into armData: kindColumn holds an item's kind or equipment slot, and
        // roleColumn the member it fits, 9 meaning any member.
        this.kindColumn = 1;
        this.roleColumn = 2;
        this.screenOffsetX = 0;
        this.screenOffsetY = 0;
        this.cellSpacing = 30;
        this.rowHeight = 40;
        // Ten pixel offsets stepped once per drawn frame by the party, skill and item screens, so
        // their side arrows bob out by up to 2 px and back.
        this.bobOffsets = new byte[]{0, 0, 1, 2, 2, 0, -2, -2, -1, 0};
        this.bobIndex = 0;
        this.slideChosen = false;
        setFullScreenMode(true);
        // The helpers receive this canvas in their constructors, so they exist before the thread
        // that calls into them starts.
        this.scriptRunner = new ScriptRunner(this);
        this.battleScreen = new BattleScreen(this);
        this.shopController = new ShopController(this);
        instance = this;
        // touchMode starts as the device's pointer support and handleTouch forces it true;
        // canMoveTo starts an NPC's talk script on contact only while it is true.
        this.touchMode = hasPointerEvents();
        this.gameThread = new Thread(this);
        this.gameThread.start();
        // Base time for the minutes-played count; saveGame adds the minutes since then to
        // elapsedMinutes and resets it.
        this.startTime = System.currentTimeMillis();
        loadStartResources();
    }

    // Reads the stored volume and message count; defaults the volume when nothing is saved yet.
    private final void loadSettings() {
        // Record 1 of the store HTMS holds a volume byte followed by an int message count, the
        // order saveSettings writes. With an empty store only volume gets a default of 50;
        // messageCount keeps whatever it holds. Any failure is printed and the current values
        // stay.
        try {
            RecordStore r = RecordStore.openRecordStore("HTMS", true);
            if (r.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(r.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                volume = dis.readByte();
                this.messageCount = dis.readInt();
            } else {
                volume = 50;
            }
            r.closeRecordStore();
        } catch (Exception e) {
            GameUtil.printError(e);
        }
    }

    /**
     * Rewrites record 1 when the store already has a record and adds one otherwise, so every save
     * after the first replaces the same record. Called after each volume change on the settings
     * screen.
     */
    final void saveSettings() {
        try {
            RecordStore r = RecordStore.openRecordStore("HTMS", true);
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(boas);
            dos.writeByte(volume);
            dos.writeInt(this.messageCount);
            byte[] record = boas.toByteArray();
            if (r.getNumRecords() > 0) {
                r.setRecord(1, record, 0, record.length);
            } else {
                r.addRecord(record, 0, record.length);
            }
            r.closeRecordStore();
            boas.close();
            dos.close();
        } catch (Exception e) {
            GameUtil.printError(e);
        }
    }

    /**
     * Resumes after a pause: with a non-zero volume, outside battle playBackgroundMusic starts a
     * player only when none exists, and in battle checkMusicVolume is called instead. Setting
     * appActive lets run leave its 500 ms polling and update frames again.
     */
    public void tick() {
        if (volume != 0) {
            if (this.battleRunning) {
                checkMusicVolume();
            } else {
                playBackgroundMusic();
            }
        }
        this.appActive = true;
    }

    /**
     * First loading step: shows the logo, opens the scene pack from which the state-0 loader reads
     * its .tbd tables, and sets state 0 with loadProgress 0 so run starts counting toward 25.
     */
    private final void loadStartResources() {
        this.titleImage = loadImageOrCached("/logo.png");
        ScriptRunner.scenePack = new ResourcePack("/ma.pak");
        musicFile = "/main.mid";
        loadProgress = 0;
        state = 0;
    }

    /**
     * Prepares the title screen, state 1: drops the logo, reopens the scene pack, creates three
     * actors that share one frame list and /intro/intro.a, and loads each title image only when it
     * is not already held. It opens the script pack, sets saved when any of slots 0 to 2 holds
     * data, and resets the menu index. Called from the sound prompt, from the settings screen when
     * mode is 0, and from resetState(0).
     */
    private final void loadIntroResources() {
        this.titleImage = null;
        ScriptRunner.scenePack = null;
        ScriptRunner.scenePack = new ResourcePack("/ma.pak");
        // Eight image paths joined by ';' and passed as one string to every Actor; the three
        // actors differ only in the animation state drawTitle gives them, 0, 1 and 2.
        String framePaths = new StringBuffer()
                .append("/intro/intro_1.png;/intro/intro_2.png;/intro/intro_3.png;/intro/intro_4.png;/intro/intro_5.png;/intro/intro_6.png;")
                .append("/intro/effect.png;/intro/intro_bg.png").toString();
        this.introStart = new Actor(0, framePaths, "/intro/intro.a");
        this.introMiddle = new Actor(0, framePaths, "/intro/intro.a");
        this.introEnd = new Actor(0, framePaths, "/intro/intro.a");
        if (this.titleOptionsImage == null) {
            this.titleOptionsImage = loadImageOrCached("/option.png");
        }
        if (this.blinkImage == null) {
            this.blinkImage = loadImageOrCached("/firestart.png");
        }
        if (this.arrowLeftImage == null) {
            this.arrowLeftImage = loadImageOrCached("/arrow_l.png");
        }
        if (arrowDownImage == null) {
            arrowDownImage = loadImageOrCached("/arrow_d.png");
        }
        if (this.introBackImage == null) {
            this.introBackImage = loadImageOrCached("/intro_back.png");
        }
        // The script pack must be open before the rain frames below are read and before enterStage
        // loads /face.png from it.
        ScriptRunner.scriptResourcePack = new ResourcePack("/co.pak");
        // The rain frames, weatherType and particleCount are set up only on the first call. Later
        // calls keep whatever values they hold by then.
        if (this.weatherImages == null) {
            this.weatherType = 1;
            this.particleCount = 10;
            this.weatherImages = new Image[2];
            this.weatherImages[0] = ScriptRunner.scriptResourcePack.getImage("/rain1.png");
            this.weatherImages[1] = ScriptRunner.scriptResourcePack.getImage("/rain2.png");
        }
        musicFile = "/main.mid";
        // mode is still 0 when arriving from the loader, so this call leaves music as the sound
        // prompt set it. On later visits, such as returning from the game menu through
        // resetState(0) with mode 18, music is started when the volume allows.
        if (mode != 0) {
            playBackgroundMusic();
        }
        loadProgress = 0;
        // Each hasSave call opens a record store, so up to three are opened here; saved becomes
        // true if any slot holds a record.
        if (hasSave(0) || hasSave(1) || hasSave(2)) {
            this.saved = true;
        } else {
            this.saved = false;
        }
        this.scrollPaused = false;
        this.index = 0;
        state = 1;
    }

    // Frees the intro resources, then either continues from a save or starts a new game.
    private final void enterStage(boolean fromSave, int slot) {
        // For the whole transition inputLocked stays true and state stays -1. inputLocked is cleared
        // only at the end, after either branch has run.
        inputLocked = true;
        this.scrollPaused = false;
        state = -1;
        this.introImage = null;
        this.introImages = null;
        this.introOffsets = null;
        if (this.introStart != null) {
            this.introStart.release();
            this.introStart = null;
        }
        if (this.introMiddle != null) {
            this.introMiddle.release();
            this.introMiddle = null;
        }
        if (this.introEnd != null) {
            this.introEnd.release();
            this.introEnd = null;
        }
        this.introBg = null;
        this.titleOptionsImage = null;
        this.blinkImage = null;
        this.arrowLeftImage = null;
        // faceImage stays loaded across the intro and is used by the speech-bubble icon in state
        // 8; resetState clears it.
        if (faceImage == null) {
            faceImage = ScriptRunner.scriptResourcePack.getImage("/face.png");
        }
        GameUtil.collectGarbage();
        // A saved game goes straight to initGame, which sets state 16 and queues the saved scene.
        // A new game first shows the intro text in state 2, and initGame(false, 0) runs only when
        // that screen receives the left soft key in resetToMenu.
        if (fromSave) {
            initGame(fromSave, slot);
        } else {
            // A new command list of capacity 200 replaces whatever the runner held, and
            // setState(3) leaves the runner idle while the intro text is shown.
            ScriptRunner.commandLines = new SparseArray(200);
            this.scriptRunner.setState(3);
            this.helpScrollY = 0;
            this.helpScrollDone = false;
            state = 2;
            loadProgress = 0;
            frameCounter = 0;
        }
        inputLocked = false;
    }

    /**
     * Random-encounter switch: walkPlayer can start a battle only while it is true. Key 0 on the
     * map toggles it once pay item 0 is paid, and pay result 0 sets it false.
     */
    public boolean running = true;
    /**
     * Screen to return to. openSettings, showLoadMenu, showSaveMenu, the menu openers and the
     * dialog close set it before switching state, and the back handlers, cancelAction and the
     * settings screen restore state from it. It starts as 0, which the settings and title code
     * read as having come from the loader.
     */
    static byte mode;
    /**
     * Current screen number. run, paintScene, handleKeyEvent and handleTouch each switch on it, so
     * a new screen needs a case in each of them. -1 marks a transition in which none of them acts.
     */
    public static byte state = -1;
    /**
     * Key codes of the left and right soft keys. keyPressed maps them to 100005 and 100006, and
     * detectSoftKeys may replace both defaults with the first key pressed on the sound prompt.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    boolean touchMode = false;
    /**
     * Latest touch, handed from pointerPressed on the event thread to run on the game thread.
     * touchPending is cleared before handleTouch runs, and only the newest touch is kept.
     */
    int touchX, touchY;
    boolean touchPending;
    /**
     * FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL. paintScene sets it each frame and all text measuring
     * in this class uses it.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    /**
     * Measured on one CJK ideograph, so this is the width of a full-width glyph rather than a
     * narrow Latin one.
     * Soft-button boxes are sized as two of these.
     */
    public static final int charWidth = font.stringWidth("\u662f");
    /**
     * Text area currently shown by the info panels. showMessage replaces it, screens set it to
     * null to force a new one, and run calls scroll on it once per active frame.
     */
    ScrollText scrollText;
    private Thread gameThread;
    /**
     * Running particle effects. run updates them and removes finished ones, and paintScene draws
     * them above the map screens but below the state-specific panels drawn after them.
     */
    SparseArray effectList = new SparseArray(20);
    /**
     * Frame pieces loaded at loading step 5 from /reel1.png to /reel3.png: index 0 is the corner,
     * 1 the top and bottom edge, 2 the side edge, as drawFrame uses them. Several layouts also
     * size themselves from these widths.
     */
    public static Image[] arrowImages = new Image[3];
    /**
     * Opening-animation step, 0 to 5. Below 5 a box or menu is still growing, and keyPressed and
     * pointerPressed drop all input; the drawing code counts it up.
     */
    byte animStep = 6;
    byte[] wornItemIds = { -1, -1, -1, -1, -1 };
    byte quickSlot;
    Image menuTitleImage;
    byte[] equipList;
    final int viewHeight;
    /**
     * areaOffsetX, offsetY, areaWidth and areaHeight describe the 176 by 208 content area centred
     * on the 240 by 320 layout; most menu and panel positions are written relative to areaOffsetX
     * and offsetY.
     */
    static int areaOffsetX;
    static int offsetY;
    static int areaWidth;
    static int areaHeight;
    /**
     * Only the newest key is held; a second press before run consumes the first replaces it.
     */
    static int pendingKey;
    int frameTick;
    int displayWidth;
    int panelHeight;
    int textMargin;
    int[] equipPanelOrigin;
    public String speakerName;
    int index;
    /**
     * Frame count cycling 0 to 100. Blinking arrows, half-rate NPC walking, flashes and particle
     * spawns test it with % 2, % 8 and % 10.
     */
    static int frameCounter;
    /**
     * Scripted walk: walkDirection is the facing to move in, and walkStepIndex counts up past
     * walkStepCount in run's state-18 update.
     */
    public int walkDirection;
    public int walkStepIndex, walkStepCount;
    /**
     * animCounter bobs the more-text arrow in dialogs; cooldownTicks and idleTicks time the notice
     * shown in state 10.
     */
    int animCounter;
    int cooldownTicks;
    int idleTicks;
    /**
     * True during a battle; item use, the map layer and several menus branch on it.
     */
    public boolean battleRunning;
    /**
     * While showingDetail is set run counts frameTick up each frame, and drawPartyScreen drops
     * equipSlotMenu when frameTick reaches 20.
     */
    boolean showingDetail;
    /**
     * While false, run neither updates nor repaints and only sleeps 500 ms per pass; tick sets it
     * back to true.
     */
    boolean appActive;
    /**
     * Set by the title menu's exit entry; run then leaves its inner loop and calls
     * MainMIDlet.gameExit.
     */
    boolean exitRequested;
    /**
     * Must be true for random encounters on the map. startLevel clears it, saves store it, and the
     * end of a scripted walk restores it from the runner's wasPaused.
     */
    public boolean hasMenu;
    /**
     * While set, the player uses the /01_1 animation, other party members are inactive, encounters
     * do not count up, and run moves the player twice per frame. onMountChoice sets it,
     * onDismountChoice clears it, and saves store it.
     */
    public static boolean firstRun;
    /**
     * Set by keyPressed on the event thread and cleared by run just before the key is handled.
     */
    static boolean keyPending;
    /**
     * Key-value table loaded by GameUtil.loadKeyValueTable at loading step 1; when it is null the
     * game exits.
     */
    public String[][] dataTable;
    /**
     * Mission names from /mainMission.tbd, indexed by the ids held in missionIds.
     */
    public String[] missionNames;
    Actor introStart, introMiddle, introEnd;
    /**
     * Offsets added to every overlay image position in paintScene. The state-11 camera pan moves
     * them together with cameraX and cameraY, and saves keep them.
     */
    int levelIndex, pageCount;
    private static short[] sprNameIds;
    /**
     * Rows of /fightSpr.tbd, nine ints each; getUnitStat reads them by member id, so rows 0 to 2
     * describe the three party members.
     */
    public static int[][] fightSprData;
    /**
     * Rows of /arm.tbd, ARM_FIELDS shorts each; getAttribute reads them by item id.
     */
    public static short[][] armData;
    static byte ARM_FIELDS = 13;
    private static byte SKILL_FIELDS = 9;
    /**
     * Loading step 0 to 25 during state 0, a 0 to 8 counter on the title screen, and a 0 to 100
     * frame counter in states 7 to 99.
     */
    public static int loadProgress;
    Image titleOptionsImage, blinkImage, arrowLeftImage;
    public Grid mapView;
    public static Sprite player;
    /**
     * All sprites of the current level. startLevel adds the player first, and canMoveTo treats
     * index 0 as the player.
     */
    public static final SparseArray levelItems = new SparseArray(30);
    /**
     * Camera offsets, zero or negative: a sprite at map x is drawn at x + cameraX. centerCamera
     * sets them and the state-11 pan moves them.
     */
    static int cameraX, cameraY;
    /**
     * While true, keyPressed and pointerPressed store nothing and handleKeyEvent returns at once.
     * Set during stage changes, scripted walks and the camera pan.
     */
    static boolean inputLocked;
    /**
     * Title option bar rectangle, written by drawTitle each frame and tested by handleTouch, where
     * a tap inside acts as fire.
     */
    int barX, barY, barWidth, barHeight;
    /**
     * Arrow hit rectangles written by whichever screen last drew its arrows (title, volume, help,
     * equipment pick) and read by handleTouch for that same screen.
     */
    int arrowLeftX, arrowRightX, arrowLeftY, arrowRightY, arrowHitW, arrowHitH;
    /**
     * Type of the NPC last touched, -1 for none. contactNpcName holds its title, which fire on the
     * map uses to find the talk script.
     */
    int contactNpcType;
    /**
     * While set, run lowers mapView.wobbleLevel by 1 per frame and clears the flag once it reaches
     * 0.
     */
    boolean shaking;
    public static String[] spriteTitles, spriteAnimFiles, spriteImageNames, fightNames;
    public static String[] fightDescA, fightDescB, itemNames, itemDescriptions;
    public static String[] skillNames, skillDescA, skillDescB, skillDescC;
    private static String[] rulesText;
    /**
     * While true, run's state-18 update steps the named speaker instead of reading held keys.
     */
    public static boolean scriptedWalk;
    /**
     * Scratch list rebuilt by collectAvailableIndexes and buildItemNames: entry n is the item id
     * shown in menu row n, -1 for unused. The item screens map the selected row through it.
     */
    static byte[] itemTypes;
    /**
     * Owned count per item id. Its length is the /arm.tbd row count, and saves store every entry.
     */
    public static int[] itemCounts;
    /**
     * Spare count per item id, owned minus worn, rebuilt by refreshItemCounts before each
     * equipment list.
     */
    static int[] armLevels;
    /**
     * Shop list: the ids below 90 whose attribute 4 is 0, in id order, collected by initGame. The
     * shop maps its row index through it.
     */
    static byte[] armFlags;
    /**
     * Price per shop row, read with the same row index as armFlags.
     */
    static int[] armValues;
    boolean titleMenuShown;
    /**
     * Remaining camera pan in pixels on each axis and the step per frame, used by state 11.
     */
    int moveX, moveY, moveStep;
    public ScriptRunner scriptRunner;
    BattleScreen battleScreen;
    /**
     * Offset that centres the 240 by 320 layout on a larger display; paintScene translates by it
     * and handleTouch subtracts it.
     */
    public int screenOffsetX, screenOffsetY;

    /**
     * Game loop on its own thread. Any exception is printed and the inner loop restarts at once,
     * skipping that frame's sleep. Only exitRequested becoming true falls through to exit the
     * MIDlet.
     */
    public void run() {
        while (true) {
            try {
                while (!exitRequested) {
                    // Input stored by the event thread is handled here before the frame update.
                    // Only the latest key is held; the flag clears before the key is handled, so a
                    // key stored meanwhile waits for the next frame.
                    if (keyPending) {
                        keyPending = false;
                        handleKeyEvent(pendingKey);
                    }

                    if (touchPending) {
                        touchPending = false;
                        handleTouch(touchX, touchY);
                    }

                    // Until appActive is set, frames are not updated and the thread polls
                    // every 500 ms.
                    if (appActive) {
                        PayManager.startPay();

                        long frameStart = System.currentTimeMillis();
                        if (scrollText != null) {
                            scrollText.scroll();
                        }
                        // blinkTick and frameCounter both count 0 to 100 and wrap to 0, so each
                        // cycle lasts 101 frames.
                        if (GridMenu.blinkTick < 100) {
                            GridMenu.blinkTick++;
                        } else {
                            GridMenu.blinkTick = 0;
                        }
                        if (frameCounter < 100) {
                            frameCounter++;
                        } else {
                            frameCounter = 0;
                        }
                        // States below 7 and from 100 up are loading, title, intro and overlay
                        // screens without a map update; every state from 7 to 99 runs the script
                        // and the map or battle update below. States from 100 up reach the first
                        // switch and find no case there.
                        if (state < 7 || state >= 100) {
                            switch (state) {
                            case 0:
                                // Loading is spread over 25 frames so the progress bar in
                                // paintScene moves between the slow reads; each table has its own
                                // step (1, 5, 8, 10, 12, 14, 16, 18). Once step 25 is reached,
                                // settings are read, mode becomes 0, and the sound prompt (125)
                                // opens.
                                if (loadProgress >= 25) {
                                    loadSettings();
                                    mode = state;
                                    state = 125;
                                } else {
                                    loadProgress++;

                                    if (loadProgress == 1) {
                                        // On a display larger than 240 by 320 the scene is
                                        // centred: 360 by 640, for example, gives screenOffsetX 60
                                        // and screenOffsetY 160.
                                        if (getWidth() > SCREEN_W) {
                                            screenOffsetX = (getWidth() - SCREEN_W) >> 1;
                                            RenderConfig.offsetMode = 1;
                                        }
                                        if (getHeight() > SCREEN_H) {
                                            screenOffsetY = (getHeight() - SCREEN_H) >> 1;
                                            RenderConfig.offsetMode = 1;
                                        }

                                        dataTable = GameUtil.loadKeyValueTable();
                                        // Without the table the game exits, and returning ends run
                                        // so no further frame is processed.
                                        if (dataTable == null) {
                                            MainMIDlet.gameExit();
                                            return;
                                        }

                                        RenderConfig.purchaseStates = new byte[RenderConfig.itemCount];
                                        for (int i = 0; i < RenderConfig.itemCount; i++) {
                                            RenderConfig.purchaseStates[i] = (byte) (i * 0);
                                        }

                                        int rightColumnInset = 36;
                                        // Vertical spacing between slots
                                        int spacing = 60;
                                        areaWidth = 176;
                                        areaHeight = 208;
                                        // Centres a 176 by 208 area on the 240x320 layout, giving
                                        // areaOffsetX 32 and offsetY 56.
                                        areaOffsetX = (SCREEN_W - areaWidth) >> 1;
                                        offsetY = (SCREEN_H - areaHeight) >> 1;

                                        // Values are absolute screen pixels
                                        // Left column
                                        int slotX = 20;
                                        int slotY = 106;
                                        // Right column
                                        int unitX = SCREEN_W - rightColumnInset;
                                        int unitY = slotY;

                                        // Left column positions: middle, top, bottom
                                        BattleScreen.foePositions = new int[][]{
                                            { slotX, slotY + spacing },
                                            { slotX, slotY },
                                            { slotX, slotY + spacing * 2 },
                                        };

                                        // Right column positions: middle, top, bottom
                                        BattleScreen.heroPositions = new int[][]{
                                            { unitX, unitY + spacing },
                                            { unitX, unitY },
                                            { unitX, unitY + spacing * 2 },
                                        };

                                        // equipPanelOrigin must already hold at least two entries. It is
                                        // shifted by the same centring offsets.
                                        equipPanelOrigin[0] += areaOffsetX;
                                        equipPanelOrigin[1] += offsetY;
                                    } else if (loadProgress == 5) {
                                        // The three frame pieces must be loaded before any
                                        // drawFrame call; drawTitle is the first screen that uses
                                        // them.
                                        for (int i = 0; i < arrowImages.length; i++) {
                                            arrowImages[i] = loadImageOrCached("/reel" + (i + 1) + ".png");
                                        }
                                        // Both become twice the corner width. displayWidth narrows
                                        // the help text to SCREEN_W - displayWidth, so a 12 px
                                        // corner gives a 216 px wrap width.
                                        displayWidth = arrowImages[0].getWidth() << 1;
                                        panelHeight = arrowImages[0].getWidth() << 1;
                                    } else if (loadProgress == 8) {
                                        ByteArrayInputStream bais = null;
                                        DataInputStream dis = null;

                                        try {
                                            // variable.tbd holds an int count and then that many
                                            // UTF names. varValues is sized to match and starts at
                                            // zero, and saves store one int per variable in this
                                            // order.
                                            bais = new ByteArrayInputStream(ScriptRunner.scenePack.getEntryBytes("/variable.tbd"));
                                            dis = new DataInputStream(bais);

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
                                            // arm.tbd holds an int count, then per item a short
                                            // for column 0, the UTF name, shorts for columns 1 to
                                            // 12, and the UTF description. Every per-item array is
                                            // sized by this count, so an item id is a row number
                                            // here.
                                            bais = new ByteArrayInputStream(ScriptRunner.scenePack.getEntryBytes("/arm.tbd"));
                                            dis = new DataInputStream(bais);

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
                                            // spr.tbd holds, per sprite, a short id and three UTF
                                            // strings: title, animation file and image name.
                                            ByteArrayInputStream bais = new ByteArrayInputStream(ScriptRunner.scenePack.getEntryBytes("/spr.tbd"));
                                            DataInputStream dis = new DataInputStream(bais);

                                            int count = dis.readInt();
                                            sprNameIds = new short[count];
                                            spriteTitles = new String[count];
                                            spriteAnimFiles = new String[count];
                                            spriteImageNames = new String[count];

                                            for (int i = 0; i < count; i++) {
                                                sprNameIds[i] = dis.readShort();
                                                spriteTitles[i] = dis.readUTF();
                                                spriteAnimFiles[i] = dis.readUTF();
                                                spriteImageNames[i] = dis.readUTF();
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
                                            // fightSpr.tbd holds, per unit, an int for column 0,
                                            // the UTF name, ints for columns 1 to 8, and two UTF
                                            // descriptions.
                                            ByteArrayInputStream bais = new ByteArrayInputStream(ScriptRunner.scenePack.getEntryBytes("/fightSpr.tbd"));
                                            DataInputStream dis = new DataInputStream(bais);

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
                                            // skill.tbd holds, per skill, a short for column 0, a
                                            // UTF string, shorts for columns 1 to 8, then four UTF
                                            // strings, the last being the rule text that
                                            // loadUpgradeTable parses.
                                            ByteArrayInputStream bais = new ByteArrayInputStream(ScriptRunner.scenePack.getEntryBytes("/skill.tbd"));
                                            DataInputStream dis = new DataInputStream(bais);

                                            int count = dis.readInt();
                                            BattleScreen.skillStats = new short[count][SKILL_FIELDS];
                                            skillDescA = new String[count];
                                            skillNames = new String[count];
                                            skillDescB = new String[count];
                                            skillDescC = new String[count];
                                            rulesText = new String[count];

                                            for (int i = 0; i < count; i++) {
                                                BattleScreen.skillStats[i][0] = dis.readShort();
                                                skillDescA[i] = dis.readUTF();
                                                for (int j = 1; j < SKILL_FIELDS; j++) {
                                                    BattleScreen.skillStats[i][j] = dis.readShort();
                                                }
                                                skillNames[i] = dis.readUTF();
                                                skillDescC[i] = dis.readUTF();
                                                skillDescB[i] = dis.readUTF();
                                                rulesText[i] = dis.readUTF();
                                            }
                                            // Must run while rulesText is still set: it parses
                                            // every entry into upgradeRules and then clears
                                            // rulesText.
                                            loadUpgradeTable();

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
                                            // mainMission.tbd holds, per mission, a short that is
                                            // skipped and the UTF name.
                                            ByteArrayInputStream bais = new ByteArrayInputStream(ScriptRunner.scenePack.getEntryBytes("/mainMission.tbd"));
                                            DataInputStream dis = new DataInputStream(bais);

                                            int count = dis.readInt();
                                            missionNames = new String[count];

                                            for (int i = 0; i < count; i++) {
                                                dis.readShort();
                                                missionNames[i] = dis.readUTF();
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
                                // On the title screen loadProgress runs 0 to 8 and restarts, so
                                // drawTitle's loadProgress % 10 < 5 shows the prompt for 5 frames
                                // and hides it for 4, and a new rain effect starts every 9 frames.
                                if (loadProgress < 8) {
                                    loadProgress++;
                                } else {
                                    loadProgress = 0;
                                    createParticleEffect();
                                }
                                break;
                            }
                        } else {
                            // The loading screen builds the map the script asked for before
                            // its next line runs; the map and the scene pack are kept for the save.
                            if (state == 16 && pendingMap != null) {
                                mapName = pendingMap;
                                startLevel(pendingMap, scriptRunner.currentScene);
                                pendingMap = null;
                            }
                            // The script advances once per frame in every state from 7 to 99,
                            // menus and battle included, after any pending map has been built.
                            scriptRunner.processScript();
                            // Outside loading, loadProgress is a 0 to 100 frame counter. drawTitle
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
                                // The post-increment comparison lets animCounter reach 4 before it
                                // resets, so it cycles 0 to 4 and the dialog arrow moves over five
                                // pixels.
                                if (animCounter++ > 3) {
                                    animCounter = 0;
                                }
                                break;
                            case 10:
                                // idleTicks grows by 80 per frame, the frame target in
                                // milliseconds. With cooldownTicks 1000 the notice closes after 13
                                // frames, since 12 frames give only 960.
                                idleTicks += 80;
                                if (cooldownTicks > 0 && idleTicks >= cooldownTicks) {
                                    cancelAction();
                                }
                                break;
                            case 11:
                                // The pan ends only when moveX and moveY are both exactly 0, so
                                // each must be a multiple of moveStep.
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

                                // With the pan done, input is unlocked, the runner resumes through
                                // setState(3) and the map screen returns.
                                if (moveX == 0 && moveY == 0) {
                                    inputLocked = false;
                                    scriptRunner.setState(3);
                                    state = 18;
                                }
                                break;
                            case 15:
                                battleScreen.update();
                                break;
                            case 18:
                                int playerIndex;
                                // moved is cleared first so that only sprites that move during
                                // this frame play their walk animation at the end of the update.
                                for (playerIndex = 0; playerIndex < levelItems.size(); playerIndex++) {
                                    ((Sprite) levelItems.get(playerIndex)).moved = false;
                                }

                                playerIndex = 1;
                                if (firstRun) {
                                    playerIndex = 0;
                                }

                                // With firstRun the loop runs for n 0 and 1, so the player takes
                                // two steps per frame; otherwise it runs once with n 1.
                                for (int n = playerIndex; n < 2; n++) {
                                    if (scriptedWalk) {
                                        inputLocked = true;

                                        // walkStepIndex is compared before it is incremented. Starting
                                        // from 0 with walkStepCount 3, the unit takes four steps and
                                        // the fifth check ends the move, restoring hasMenu from
                                        // the script's pause flag and clearing speakerName.
                                        if (walkStepIndex++ > walkStepCount) {
                                            hasMenu = scriptRunner.wasPaused;
                                            scriptedWalk = false;
                                            inputLocked = false;
                                            ScriptRunner.state = 3;
                                            speakerName = null;
                                        } else {
                                            // speakerName must be set while scriptedWalk. A
                                            // name other than the player's must match an NPC,
                                            // because the lookup result is used directly.
                                            if (speakerName.equals(player.title)) {
                                                walkPlayer(walkDirection);
                                            } else {
                                                // Setting n to 1 ends the loop after this pass, so a
                                                // scripted NPC steps once per frame even while
                                                // firstRun is set.
                                                n = 1;
                                                Sprite sprite = scriptRunner.getNpcByName(speakerName);
                                                sprite.setFacing(walkDirection);

                                                if (canMoveTo(sprite)) {
                                                    sprite.move(sprite.facing);
                                                }
                                            }
                                        }
                                    } else {
                                        walkByHeldKey();
                                    }

                                    ScriptRunner.syncNpcVars(player);
                                    ScriptRunner.syncNpcDirection(player);
                                }
                                // Outside battle every sprite not in the party patrols, may turn
                                // at random and glides toward tile alignment; then every sprite,
                                // party included, gets a walk frame if it moved this frame and an
                                // idle frame otherwise.
                                if (!battleRunning) {
                                    byte npcFacing;
                                    for (int i = 0; i < levelItems.size(); i++) {
                                        Sprite levelSprite = (Sprite) levelItems.get(i);

                                        if (!levelSprite.inParty) {
                                            // Sprites with walkSteps move only on even
                                            // frameCounter values, which is half the frame rate.
                                            // Because the counter wraps from 100 to 0, both of
                                            // those frames are even and move back to back.
                                            if (levelSprite.walkSteps > 0
                                                && frameCounter % 2 == 0) {
                                                npcFacing = levelSprite.facing;
                                                levelSprite.setFacing(npcFacing);
                                                if (canMoveTo(levelSprite)) {
                                                    if (levelSprite.visible && levelSprite.active) {
                                                        levelSprite.move(levelSprite.facing);
                                                    }

                                                    // When a patrolling NPC moves while the runner waits
                                                    // (state 5) and mode is 8, the contact is cleared
                                                    // and mode becomes 18.
                                                    if (ScriptRunner.state == 5 && mode == 8) {
                                                        contactNpcType = -1;
                                                        mode = 18;
                                                    }
                                                }
                                                levelSprite.setFacing(npcFacing);
                                                // walkCounter cycles through 0 to walkSteps, which
                                                // is walkSteps + 1 values, before resetting.
                                                levelSprite.walkCounter++;
                                                if (levelSprite.walkCounter > levelSprite.walkSteps) {
                                                    levelSprite.walkCounter = 0;
                                                    levelSprite.setFacing(npcFacing);
                                                }
                                            }
                                            if (levelSprite.visible) {
                                                if (!levelSprite.inParty) {
                                                    // maybeTurn with 30 turns the sprite on about one
                                                    // call in 30.
                                                    maybeTurn(levelSprite, 30);
                                                }
                                                updateSprite(levelSprite);
                                            }
                                        }

                                        if (levelSprite.moved && levelSprite.active) {
                                            levelSprite.animateWalk(levelSprite.facing);
                                        } else {
                                            levelSprite.animateIdle(levelSprite.facing);
                                        }
                                    }
                                }
                                break;
                            }
                        }

                        // remove(i--) keeps the index on the element that slid into slot i, so no
                        // effect is skipped.
                        for (int i = 0; i < effectList.size(); i++) {
                            if (((ParticleSystem) effectList.get(i)).finished) {
                                effectList.remove(i--);
                            } else {
                                ((ParticleSystem) effectList.get(i)).update();
                            }
                        }

                        if (shaking) {
                            if (mapView.wobbleLevel > 0) {
                                mapView.wobbleLevel--;
                            } else {
                                shaking = false;
                            }
                        }

                        // flushScreen paints synchronously; the frame then sleeps for whatever
                        // remains of 80 ms, and a frame that took longer is not made up.
                        flushScreen();
                        long frameTime = System.currentTimeMillis() - frameStart;
                        if (frameTime < 80L) {
                            Thread.sleep(80L - frameTime);
                        }
                    } else {
                        Thread.sleep(500L);
                    }
                }
            } catch (Exception e) {
                // Printing and continuing restarts the inner loop at once, so one failing frame
                // does not stop the game.
                e.printStackTrace();
                continue;
            }
            MainMIDlet.gameExit();
            return;
        }
    }

    /**
     * Draws text four times in outlineColor shifted one pixel left, right, up and down, then once
     * in textColor on top. The outline passes use anchor 20 (TOP | LEFT) and the last pass
     * GameUtil.anchor, so the fill sits inside the outline when that anchor is also top-left.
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
     * draws 0, 1, 2, 3, 3, 3, and frame is left at 4 after each of the last draws, which drawTitle
     * reads as finished. frameCount must be above zero for the modulo.
     */
    private final void drawAnimation(Graphics g, Actor art, int stateIndex) {
        if (art.frame >= art.animation.states[art.state].frameCount) {
            art.frame = (byte)(art.animation.states[art.state].frameCount - 1);
        }

        // The clamp above uses the state the actor had before; the state is switched here and the
        // modulo then fits the frame into the new state's frame count.
        art.state = (byte)stateIndex;
        art.frame = (byte)(art.frame % art.animation.states[art.state].frameCount);
        art.draw(g, art.animation.layout, -7);
        art.frame++;
    }

    /**
     * Title screen, state 1. The three intro actors play in order, each drawn only after the one
     * before has run past its last frame, and ready is set once the third finishes. Below them
     * either the blinking prompt or the option bar with its arrows is drawn, depending on
     * titleMenuShown.
     */
    private final void drawTitle(Graphics g) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);
        drawAnimation(g, introStart, 0);

        if (introStart.frame >= introStart.animation.states[introStart.state].frameCount) {
            drawAnimation(g, introMiddle, 1);
        }
        if (introMiddle.frame >= introMiddle.animation.states[introMiddle.state].frameCount) {
            drawAnimation(g, introEnd, 2);
            // Keys open the menu once the last group has run to its end.
            ready |= introEnd.frame >= introEnd.animation.states[introEnd.state].frameCount;
        }

        int x;
        int y;

        if (!titleMenuShown) {
            if (loadProgress % 10 < 5) {
                // The prompt is centred horizontally at y 270 and clipped to its own size before
                // the full clip is restored.
                x = (SCREEN_W - blinkImage.getWidth()) >> 1;
                y = 270;
                g.setClip(x, y, blinkImage.getWidth(), blinkImage.getHeight());
                g.drawImage(blinkImage, x, y, 0);
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
            }
        } else {
            x = 84;
            // The row sits 1.5 font heights above 294, so a 16-pixel font gives y 270. index picks
            // the 26-pixel row drawn from titleOptionsImage.
            y = 294 - (fontHeight + (fontHeight >> 1));
            int leftBase = x - (arrowLeftImage.getWidth() * 3);
            int rightBase = x + 72 + (arrowLeftImage.getWidth() << 1);
            int shift = 3;
            // The stored hit positions use the inward-shifted x for both arrows, while the drawn
            // positions below swing between the two offsets.
            arrowLeftX = leftBase - shift;
            arrowRightX = rightBase - shift;

            barX = x - arrowImages[0].getWidth();
            // The bar reaches one corner width past the 72 px option image on each side and half a
            // corner above the row; a 12 px corner gives barX 72 and barWidth 96.
            barY = y - (arrowImages[0].getHeight() >> 1);
            barWidth = (arrowImages[0].getWidth() << 1) + 72;
            barHeight = arrowImages[0].getHeight() + 26;

            // Grow the frame from the centre over the first frames
            if (animStep < 5) {
                animStep = (byte)(animStep + 1);
                // At step 2 of 5 with barWidth 96 the frame is 38 px wide and starts at x 101,
                // centred on the screen.
                drawFrame(g, (SCREEN_W - ((barWidth * animStep) / 5)) >> 1, barY, (barWidth * animStep) / 5, barHeight);
            } else {
                drawFrame(g, barX, barY, barWidth, barHeight);
            }

            // titleOptionsImage holds one 72 by 26 row per menu index. The source x crops the row
            // symmetrically, so the option text also grows from its centre and reaches full width
            // at step 5.
            GameUtil.drawClipped(g, titleOptionsImage, (72 - ((72 * animStep) / 5)) >> 1, index * 26, (72 * animStep) / 5, 26, 0, (SCREEN_W - ((72 * animStep) / 5)) >> 1, y);

            // Arrows swing in and out every half blink period
            int leftArrowX;
            int rightArrowX;
            if (loadProgress % 10 < 5) {
                leftArrowX = leftBase - shift;
                rightArrowX = rightBase + shift;
            } else {
                leftArrowX = leftBase + shift;
                rightArrowX = rightBase - shift;
            }

            // The arrows are centred vertically in the 26 px row, and their touch target is twice
            // the arrow width.
            arrowLeftY = arrowRightY = y + ((26 - arrowLeftImage.getHeight()) >> 1);
            arrowHitW = arrowLeftImage.getWidth() << 1;
            arrowHitH = arrowLeftImage.getHeight();
            GameUtil.drawClipped(g, arrowLeftImage, 0, 0, arrowLeftImage.getWidth(), arrowLeftImage.getHeight(), 0, leftArrowX, arrowLeftY);
            GameUtil.drawClipped(g, arrowLeftImage, 0, 0, arrowLeftImage.getWidth(), arrowLeftImage.getHeight(), 2, rightArrowX, arrowRightY);
        }
    }
    /**
     * Logical layout size. All drawing and hit testing uses these values; a larger display is
     * centred through screenOffsetX and screenOffsetY.
     */
    public static final int SCREEN_W = 240;

    public static final int SCREEN_H = 320;

    /**
     * Number of entries used in missionIds; saved as one byte followed by that many ints.
     */
    byte missionCount = 0x00;
    int playTime;
    long startTime;
    int cursor;
    /**
     * Vertical offset of the help text, 0 at the top and negative while scrolled down.
     */
    int helpScrollY;
    public int[] missionIds;
    /**
     * Minutes played, carried through saves; saveGame adds the time since startTime.
     */
    int elapsedMinutes;
    /**
     * Party order written to saves; the save menu handler rebuilds it from the party size before
     * each save.
     */
    int[] order;
    byte[][] flags;
    boolean helpScrollDone;
    boolean scrollPaused;
    /**
     * True while initGame is restoring a save rather than starting a new game.
     */
    boolean restoringSave;
    /**
     * soundOn, sfxOn and firstRun are saved with the game and cleared for a new one; choice 0 of
     * confirmMenu sets soundOn.
     */
    static boolean soundOn;
    public static boolean sfxOn;
    String mapName;
    String[] helpText;
    public int messageCount;
    String[] wrappedLines;

    /**
     * Per-item counters read by getStat with indexes 0 to 10 and shown in the pay confirm menu;
     * some purchase results set or clear them. They are saved with the game and zeroed for a new
     * one.
     */
    byte strength, agility, intellect, stamina, spirit, luck, armor, evasion, critical, battleDone, arenaDone;

    /**
     * Both are saved and restored with the game.
     */
    boolean progressFlag;
    boolean unlockFlag;
    /**
     * True when the help text was opened from the title, so its back keys return to state 1; false
     * returns to the game menu, state 14.
     */
    boolean helpFromTitle;
    /**
     * Music volume, 0 to 100 in steps of 10, kept in the HTMS record store; at 0 no player is
     * kept.
     */
    static byte volume;
    public static Actor currentItem;
    static Image arrowDownImage;
    private Image introBackImage;
    String scriptName;
    /**
     * Held-key flags set by handleKeyEvent and the help screen and cleared by keyReleased and
     * pointerReleased.
     */
    static boolean upHeld, downHeld;
    String sceneName;
    /** Map path the script's scene change (0x18) waits on; state 16 loads it. */
    String pendingMap;
    /**
     * True when any save slot holds data or after a successful save.
     */
    boolean saved;
    /**
     * Position, facing, level and page values copied from a loaded save.
     */
    int loadedX;
    int loadedY;
    int playerX;
    int playerY;
    byte playerFacing;
    int savedLevel;
    int savedPage;
    public long[] totalExp;
    public long[] levelStartExp;
    private long[] lastLevelCost;
    /**
     * Per-member arrays indexed by the member id, typeIndex 0 to 2. atkBonus is a current value
     * capped at attack and currentMp one capped at defense; bonusStats holds three further stats
     * per member.
     */
    public static int[] levels = new int[3];
    public static int[] atkBonus = new int[3];
    public static int[] attack = new int[3];
    public static int[] currentMp = new int[3];
    public static int[] defense = new int[3];
    public static int[][] bonusStats = new int[3][3];
    /**
     * Member type taken from unit column 1. It chooses the growth table in upgradeMultipliers and
     * which suit pieces count toward the set bonus.
     */
    private static int[] lastSkillType = new int[3];
    public int gold;
    /**
     * Five equipment slots per member; equipped[member][slot] is an item id, or -1 for empty.
     */
    public static byte equipSlotCount = 5;
    public static byte[][] equipped = new byte[3][equipSlotCount];
    public int[][] statValues;
    /**
     * Copy of the shop ids collected by initGame.
     */
    static int[] listedItemIds;
    /**
     * Number of loading-text characters shown by drawLoadingText, restarting at 1.
     */
    int flashFrames;

    /**
     * Intro text over a background, shown in state 2 before a new game starts; the text is a
     * bottom band built with showMessage layout 5.
     */
    private final void drawIntro(Graphics g) {
        // The intro text is built once; resetToMenu clears scrollText so it is built again.
        if (this.scrollText == null) {
            showMessage("\u5929\u5730\u4e0d\u4ec1\uff0c\u4ee5\u4e07\u7269\u4e3a\u520d\u72d7\uff01\u5341\u516b\u5e74\u524d\u9f0e\u76db\u4e00\u65f6\u7684\u65b0\u5174\u5251\u6d3e--\u5251\u5b97\uff0c\u4e00\u591c\u4e4b\u95f4\u4ece\u6c5f\u6e56\u4e0a\u6d88\u5931\uff1b\u5251\u5b97\u5b97\u95e8\u6240\u5728\u5730\u62dc\u5251\u5c71\uff0c\u4ea6\u88ab\u5de8\u5927\u7684\u529b\u91cf\u62e6\u8170\u622a\u65ad\u3002\u5251\u5b97\u7684\u6b92\u843d\uff0c\u6210\u4e3a\u6b66\u6797\u6570\u5343\u5e74\u6765\u6700\u5927\u7684\u4e0d\u89e3\u4e4b\u8c1c\u3002\u867d\u7136\u6c5f\u6e56\u4e0a\u521d\u671f\u6709\u5404\u79cd\u731c\u6d4b\uff0c\u4f46\u5927\u9646\u4e0a\u7684\u5404\u5927\u95e8\u6d3e\uff0c\u5747\u5bf9\u6b64\u4e8b\u4fdd\u6301\u7f04\u9ed8\uff0c\u56e0\u6b64\uff0c\u6b64\u4e8b\u4e0d\u4e45\u4fbf\u88ab\u4e16\u4eba\u6240\u6de1\u5fd8\u2026\u2026"
                    , 5);
        }

        g.drawImage(introBackImage, 0, 0, 0);
        // The text starts half of textMargin from the left and one font height from the top.
        this.scrollText.paint(g, textMargin >> 1, fontHeight, 0, -1);
    }

    // Volume setting: a bar filled in proportion to the volume, with blinking arrows on both sides.
    private void drawVolumeScreen(Graphics g) {
        drawFrame(g);
        int padding = 3;
        int barWidth = 120;
        int barHeight = fontHeight + (padding << 1);

        int x = (SCREEN_W - barWidth) >> 1;
        int y = (SCREEN_H - barHeight) >> 1;

        GameUtil.drawBox(g, x, y, barWidth, barHeight, 10131608, true);

        // The fill scales the 118 inner pixels by volume / 100, so volume 50 fills 59 px and 0
        // draws no fill.
        int fillWidth = (barWidth - 2) * volume / 100;
        if (fillWidth > 0)
            GameUtil.drawBox(g, x + 1, y + 1, fillWidth, barHeight - 2, 8486010, true);

        String volumeText = new StringBuffer().append("音量：").append(volume).toString();
        GameUtil.drawOutlinedString(g, volumeText, (SCREEN_W - font.stringWidth(volumeText)) >> 1, y + padding, 0, 16777215);

        if (arrowLeftImage == null)
            arrowLeftImage = loadImageOrCached("/arrow_l.png");
        arrowLeftY = arrowRightY = y + (barHeight >> 1) - arrowLeftImage.getHeight();
        arrowLeftX = x - arrowHitW - arrowLeftImage.getWidth();
        arrowRightX = x + 120 + arrowLeftImage.getWidth();
        arrowHitW = arrowLeftImage.getWidth() << 1;
        arrowHitH = arrowLeftImage.getHeight() << 1;
        // Every 5 frames the arrows move 3 px inward and back.
        int shift = frameCounter % 10 < 5 ? 0 : 3;
        GameUtil.drawClipped(g, arrowLeftImage, 0, 0, arrowLeftImage.getWidth(), arrowLeftImage.getHeight(), 0, x - arrowHitW + shift, y + ((barHeight - arrowLeftImage.getHeight()) >> 1));
        GameUtil.drawClipped(g, arrowLeftImage, 0, 0, arrowLeftImage.getWidth(), arrowLeftImage.getHeight(), 2, x + 120 + (arrowHitW >> 1) - shift, y + ((barHeight - arrowLeftImage.getHeight()) >> 1));
    }

    /**
     * Sound prompt, state 125: a question centred on black, with the two answers in the bottom
     * corners above the soft keys that handleKeyEvent's state-125 case reads.
     */
    private void drawSoundConfirm(Graphics g) {
        GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);
        GameUtil.drawOutlinedString(g, "是否开启音乐?", (SCREEN_W-font.stringWidth("是否开启音乐?"))
                                                      >> 1, (SCREEN_H - fontHeight)>>1, 16777215, 0);
        GameUtil.drawOutlinedString(g, "是", 4, SCREEN_H - fontHeight - 4, 16777215, 0);
        GameUtil.drawOutlinedString(g, "否", SCREEN_W - font.stringWidth("否") - 4,
                                    SCREEN_H - fontHeight - 4, 16777215, 0);
    }

    /**
     * Help screen, state 36. The text first scrolls up by itself, 3 px per frame, until its end is
     * visible, then moves only while up or down is held. Drawing is clipped between one edge
     * height from the top and twice that from the bottom.
     */
    private void drawScrollingText(Graphics g) {
        GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);

        // The text is indented by the corner width and starts one edge height down.
        int xOff = arrowImages[0].getWidth();
        int yOff = arrowImages[1].getHeight();
        int yOffBottom = arrowImages[1].getHeight() << 1;

        drawFrame(g, 0, 0, SCREEN_W, SCREEN_H);
        int step = 3;
        // Scrolls by itself until the end is reached, then follows the up/down requests.
        if (!helpScrollDone) {
            if (!scrollPaused) {
                // True while text still reaches past the bottom margin, e.g. 30 lines of 16 px
                // with helpScrollY = -100 gives 380 >= SCREEN_H - yOffBottom.
                if ((helpText.length*fontHeight)+helpScrollY >= SCREEN_H-yOffBottom)
                    helpScrollY -= step;
                else helpScrollDone = true;
            }
        } else {
            // After the auto-scroll finishes, upHeld scrolls up until the top and downHeld
            // scrolls down until the end, 3 px per frame.
            if (upHeld) {
                if (helpScrollY < 0)
                    helpScrollY += step;
            } else if (downHeld) {
                if ((helpText.length*fontHeight)+helpScrollY >= SCREEN_H-yOffBottom)
                    helpScrollY -= step;
            }
        }

        g.setColor(0);
        g.setClip(0, yOff, SCREEN_W, SCREEN_H - yOffBottom);
        for (int i = 0; i < helpText.length; i++) {
            int y = i*fontHeight+yOff;
            g.drawString(helpText[i], xOff, y+helpScrollY, 20);
        }

        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        // Once scrolling is manual, an arrow appears only for a direction that can still scroll,
        // and its hit rectangle is stored for handleTouch.
        if (helpScrollDone) {
            int shift = frameCounter % 10 < 5 ? 0 : 3;
            if (helpScrollY < 0) {
                arrowLeftX = 120 - arrowDownImage.getWidth();
                arrowLeftY = 10;
                arrowHitW = arrowDownImage.getWidth() << 1;
                arrowHitH = arrowDownImage.getHeight();
                GameUtil.drawClipped(g, arrowDownImage, 0, 0, arrowDownImage.getWidth(), arrowDownImage.getHeight(), 1, (SCREEN_W - arrowDownImage.getWidth())>>1, arrowLeftY + shift);
            }
            if ((helpText.length*fontHeight)+helpScrollY >= SCREEN_H-yOffBottom) {
                arrowRightX = 120 - arrowDownImage.getWidth();
                arrowRightY = 310 - arrowDownImage.getHeight();
                arrowHitW = arrowDownImage.getWidth() << 1;
                arrowHitH = arrowDownImage.getHeight();
                g.drawImage(arrowDownImage, (SCREEN_W-arrowDownImage.getWidth())>>1, arrowRightY - shift, 20);
            }
        }
    }

    /**
     * Notice screen, state 110: a title centred at the top, then the lines wrapped by
     * showSmsNotice, starting two font heights lower.
     */
    void drawMessage(Graphics g) {
        GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);
        g.setColor(16777215);
        // Indenting by half of textMargin matches showSmsNotice, which wraps to 240 - textMargin, so
        // both margins are equal, e.g. textMargin = 20 gives width 220 and indent 10.
        int x = textMargin>>1;
        int y = fontHeight;
        // Commands past the end of shopItems are read from trainingMenu; with 8 shop items,
        // command 10 takes trainingMenu[2].
        if (pendingCommand < RenderConfig.shopItems.length)
            g.drawString(RenderConfig.shopItems[pendingCommand], (SCREEN_W-font.stringWidth(RenderConfig.shopItems[pendingCommand]))>>1, y, 20);
        else
            g.drawString(RenderConfig.trainingMenu[pendingCommand-RenderConfig.shopItems.length], (SCREEN_W-font.stringWidth(RenderConfig.trainingMenu[pendingCommand-
                    RenderConfig.shopItems.length]))>>1, y, 20);
        y = y+(fontHeight<<1);
        for (int i = 0; i < wrappedLines.length; i++) {
            g.drawString(wrappedLines[i], x, y+i*fontHeight, 20);
        }
    }

    /**
     * Waiting screen, state 124: one centred line on black.
     */
    void drawSending(Graphics g) {
        GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);
        g.setColor(16777215);
        g.drawString("发送中...", (SCREEN_W-font.stringWidth("发送中..."))>>1, (SCREEN_H-fontHeight)>>1, 20);
    }

    /**
     * Stores the command, switches to state 110, and wraps the given text plus a fixed note and
     * the running messageCount to 240 - textMargin pixels.
     */
    void showSmsNotice(int message, String content) {
        pendingCommand = (byte)message;
        state = 110;
        wrappedLines = splitText(new StringBuffer().append(content).append("本游戏上限5元，超过5元所有功能免费。总共已发短信：").append(messageCount).append("条").toString(), 240-textMargin);
    }

    /**
     * Up (2 or 100000) sets upHeld and down (8 or 100001) sets downHeld; keyReleased clears them,
     * so the text scrolls only while a key is held.
     */
    private void handleHelpKey(int keyCode)
    {
        if ((keyCode == KEY_NUM2) || (keyCode == 100000))
            upHeld = true;
        else if ((keyCode == KEY_NUM8) || (keyCode == 100001))
            downHeld = true;
        // The exit keys return to state 1 when helpFromTitle is set, otherwise to state 14.
        if ((keyCode == 100006) || (keyCode == -11) || (keyCode == 100005))
        {
            GameUtil.collectGarbage();
            if (helpFromTitle)
                state = 1;
            else
                state = 14;
        }
    }

    /**
     * Only the left soft key leaves the intro text. It starts a new game with initGame(false, 0),
     * drops the text and its background so the intro is rebuilt next time, and selects pay item 10
     * while PayCanvas.isPaid() is false.
     */
    private void resetToMenu(int keyCode)
    {
        if (keyCode == 100005)
        {
            initGame(false, 0);
            this.scrollText = null;
            this.introBackImage = null;
            if (!PayCanvas.isPaid())
                PayManager.setSelectedPay(10);
        }
    }

    // Wraps text into lines no wider than maxWidth, also breaking at '\n'.
    static String[] splitText(String text, int maxWidth) {
        int lineStart = 0;
        int lineEnd = 0;
        int lineWidth = 0;
        SparseArray lines = new SparseArray(200);
        // Widths add up character by character until the line reaches maxWidth or a newline
        // appears.
        for (int i = 0; i < text.length(); i++) {
            lineWidth += font.charWidth(text.charAt(i));
            if ((lineWidth >= maxWidth) || (text.charAt(i) == '\n')) {

                // An exact fit or a newline ends the line before character i, and character i
                // starts the next line. A newline adds no width and is stripped later, so ab, a
                // newline and cd with a wide limit give the lines ab and cd.
                if ((text.charAt(i) == '\n') || (lineWidth == maxWidth)) {
                    lineEnd = i;
                    lines.add(new String(text.substring(lineStart, lineEnd)));
                    lineStart = i;
                    lineWidth = text.charAt(i) == '\n' ? 0 : font.charWidth(text.charAt(i));
                } else {
                    // On overflow the line is cut at i-1, the next line starts there, and its
                    // width restarts from chars i-1 and i.
                    lineEnd = i-1;
                    lines.add(new String(text.substring(lineStart, lineEnd)));
                    lineStart = i-1;
                    lineWidth = font.charWidth(text.charAt(i-1)) + font.charWidth(text.charAt(i));
                }

            }
        }
        // The text after the last break becomes the final line; a newline that ended the previous
        // line is skipped here.
        if (lineEnd < text.length()) {
            if (text.charAt(lineEnd) == '\n')
                lineEnd++;
            lines.add(new String(text.substring(lineEnd, text.length())));
        }

        String[] result = new String[lines.size()];
        for (int lineNumber = 0; lineNumber < lines.size(); lineNumber++) {
            result[lineNumber] = (String)lines.get(lineNumber);
            // Every earlier line that begins with a newline loses that character.
            if ((lineNumber != lines.size()-1) && (result[lineNumber].charAt(0) == '\n'))
                result[lineNumber] = result[lineNumber].substring(1, result[lineNumber].length());
        }

        return result;
    }

    void init() {}

    /**
     * loadSaved true loads the saved record of saveSlot, and false resets the
     * stats and runs "/start.s".
     */
    private final void initGame(boolean loadSaved, int saveSlot) {
        // State 16 shows the loading text while the runner processes what is queued below.
        state = 16;
        if (currentItem == null) {}
        flashFrames = 0;

        this.restoringSave = loadSaved;
        // A new player sprite of type 0; startLevel rebuilds the party and level lists around it.
        player = new Sprite(0);

        player.inParty = true;
        RenderConfig.selectedTab = 0;

        // For a new game selectedTab becomes 1, the mount and sound flags are cleared and the
        // per-item counters are zeroed; a load reads them from the save instead.
        if (!loadSaved) {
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
        // Every member starts at level 1 with no experience, and order is 0, 1, 2.
        for (int i = 0; i < 3; i++) {
            totalExp[i] = 0L;
            levelStartExp[i] = 0L;
            lastLevelCost[i] = 0L;
            levels[i] = 1;

            // Every actor starts at level 1 with the values getUnitStat gives for keys 1 to 8.
            lastSkillType[i] = getUnitStat(i, 1);
            atkBonus[i] = getUnitStat(i, 2);
            attack[i] = getUnitStat(i, 3);
            currentMp[i] = getUnitStat(i, 4);
            defense[i] = getUnitStat(i, 5);
            bonusStats[i][0] = getUnitStat(i, 6);
            bonusStats[i][1] = getUnitStat(i, 7);
            bonusStats[i][2] = getUnitStat(i, 8);

            order[i] = i;
        }

        // No skill flags, no known skills, and lastSkillIndex -1, which marks an empty skill list.
        for (int i = 0; i < 3; i++) {
            for (int y = 0; y < 40; y++) {
                flags[i][y] = 0;
            }
        }

        for (int i = 0; i < 3; i++) {
            for (int y = 0; y < 40; y++) {
                battleScreen.knownSkills[i][y] = -1;
            }
            battleScreen.lastSkillIndex[i] = -1;
        }

        // armFlags collects, in id order, ids below 90 whose attribute 4 is 0, so it needs room
        // for all of them. listedItemIds receives a copy only when at least one is found.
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
        cameraY = 0;
        cameraX = 0;
        for (int i = 0; i < 3; i++) {
            for (int y = 0; y < equipSlotCount; y++) {
                equipped[i][y] = -1;
            }
        }

        // The inventory is emptied and every itemTypes entry marked unused.
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
            itemTypes[i] = -1;
        }
        // Script variables are reset before a save overwrites them or /start.s sets them.
        scriptRunner.initVariables();

        if (loadSaved) {
            try {
                // Slot n is the record store named HTCS followed by n, holding one record.
                RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("HTCS").append(saveSlot).toString(), true);
                // An empty slot leaves the runner idle and returns before initDefaultVars runs.
                if (store.getNumRecords() <= 0) {
                    ScriptRunner.state = 3;
                    store.closeRecordStore();
                    return;
                }
                ScriptRunner.state = 5;

                // The command list is emptied and the label index reset before the saved scene is
                // queued.
                ScriptRunner.commandLines.reset();
                this.scriptRunner.labelIndex = 0;
                GameUtil.collectGarbage();
                this.scriptRunner.currentScene = " ";
                // flushScreen paints the loading text before the slower reads below.
                flushScreen();

                byte[] record = store.getRecord(1);
                ByteArrayInputStream recordBytes = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(recordBytes);
                // Field order must match saveGame.
                short varCount = input.readShort();
                // varValues, sized from variable.tbd, must hold at least the varCount stored in
                // the save.
                for (int i = 0; i < varCount; i++)
                    ScriptRunner.varValues[i] = input.readInt();

                cameraX = input.readShort();
                cameraY = input.readShort();
                player.x = input.readShort();
                player.y = input.readShort();
                player.facing = input.readByte();
                missionCount = input.readByte();
                for (int i = 0; i < missionCount; i++) {
                    missionIds[i] = input.readInt();
                }
                loadedX = cameraX;
                loadedY = cameraY;
                // Names are stored as a length byte and the platform-encoded bytes, so each must
                // stay under 128 bytes; a longer one reads back as a negative length.
                byte[] sceneNameBytes = new byte[input.readByte()];
                input.read(sceneNameBytes);
                sceneName = new String(sceneNameBytes);
                byte[] scriptNameBytes = new byte[input.readByte()];
                input.read(scriptNameBytes);
                String savedScriptName = new String(scriptNameBytes);
                gold = input.readInt();
                // itemCounts has the length of the current arm.tbd, which must match the table in
                // use when the save was written.
                for (int i = 0; i < itemCounts.length; i++) {
                    itemCounts[i] = input.readInt();
                }
                for (int i = 0; i < 3; i++) {
                    for (int y = 0; y < equipSlotCount; y++) {
                        equipped[i][y] = input.readByte();
                    }
                    for (int y = 0; y < 40; y++) {
                        battleScreen.knownSkills[i][y] = input.readByte();
                    }
                    for (int y = 0; y < 40; y++) {
                        flags[i][y] = input.readByte();
                    }
                    order[i] = input.readByte();
                    battleScreen.lastSkillIndex[i] = input.readByte();
                    totalExp[i] = input.readLong();
                    levelStartExp[i] = input.readLong();
                    lastLevelCost[i] = input.readLong();
                    levels[i] = input.readByte();
                    atkBonus[i] = input.readInt();
                    attack[i] = input.readInt();
                    currentMp[i] = input.readInt();
                    defense[i] = input.readInt();
                    bonusStats[i][0] = input.readInt();
                    bonusStats[i][1] = input.readInt();
                    bonusStats[i][2] = input.readInt();
                    // Nine trail rows, stored per member column.
                    for (int y = 0; y < 9; y++) {
                        statValues[y][i] = input.readShort();
                    }
                }
                levelIndex = input.readInt();
                pageCount = input.readInt();
                sfxOn = input.readBoolean();
                firstRun = input.readBoolean();
                soundOn = input.readBoolean();
                hasMenu = input.readBoolean();
                savedMapName = input.readUTF();
                mapName = savedMapName;
                elapsedMinutes = input.readInt();
                progressFlag = input.readBoolean();
                unlockFlag = input.readBoolean();
                playTime = input.readInt();
                battleScreen.leaderGold = input.readInt();
                this.scriptRunner.baseHp = input.readLong();
                this.scriptRunner.baseAttack = input.readInt();
                this.scriptRunner.baseDefense = input.readInt();
                this.scriptRunner.baseSpeed = input.readInt();
                this.scriptRunner.levelGroup = input.readInt();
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
                // Copies of the restored position for code that reads them after the map is built.
                playerX = player.x;
                playerY = player.y;
                playerFacing = player.facing;
                savedLevel = levelIndex;
                savedPage = pageCount;
                this.scriptRunner.lineIndex = 0;
                // The saved scene and script reach the runner as two queued command lines, code
                // 0x1D with the scene name and code 0x06 with the script name; pendingJump makes
                // the runner execute them from the start.
                ScriptRunner.commandLines.add(new StringBuffer().append('\035').append(sceneName).toString());
                ScriptRunner.commandLines.add(new StringBuffer().append('\006').append(savedScriptName).toString());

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

            // A new game runs /start.s from the script pack.
            this.scriptRunner.loadScript(ScriptRunner.scriptResourcePack, "/start.s");
        }

        this.scriptRunner.initDefaultVars();
    }

    /**
     * Writes slot saveSlot as a new single-record store, in the order initGame and loadSaveSlot
     * read. The old store is deleted first, so if writing fails afterwards the slot is left
     * without a save. A text reports the outcome either way, and saved becomes true only on
     * success.
     */
    void saveGame(int saveSlot) {
        try {
            String saveName = new StringBuffer().append("HTCS").append(saveSlot).toString();
            try {
                // deleteRecordStore throws RecordStoreNotFoundException for a slot never written,
                // which needs no handling.
                RecordStore.deleteRecordStore(saveName);
            } catch (RecordStoreNotFoundException e) {
                // Nothing saved in this slot yet.
            }

            ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(recordBytes);
            output.writeShort(ScriptRunner.varCount);
            for (int i = 0; i < ScriptRunner.varCount; i++)
                output.writeInt(ScriptRunner.varValues[i]);
            // Positions are written as shorts, so map coordinates must stay within -32768 to
            // 32767.
            output.writeShort(cameraX);
            output.writeShort(cameraY);
            output.writeShort(player.x);
            output.writeShort(player.y);
            output.writeByte(player.facing);
            output.writeByte(missionCount);
            for (int i = 0; i < missionCount; i++)
                output.writeInt(missionIds[i]);
            // sceneName and scriptName must be set, since both are encoded here.
            output.writeByte(sceneName.getBytes().length);
            output.write(sceneName.getBytes());
            output.writeByte(scriptName.getBytes().length);
            output.write(scriptName.getBytes());
            output.writeInt(gold);
            for (int i = 0; i < itemCounts.length; i++)
                output.writeInt(itemCounts[i]);
            for (int i = 0; i < 3; i++) {
                // 5 equals equipSlotCount, the count initGame reads back.
                for (int k = 0; k < 5; k++)
                    output.writeByte(equipped[i][k]);
                for (int k = 0; k < 40; k++)
                    output.writeByte(battleScreen.knownSkills[i][k]);
                for (int k = 0; k < 40; k++)
                    output.writeByte(flags[i][k]);
                output.writeByte(order[i]);
                output.writeByte(battleScreen.lastSkillIndex[i]);
                output.writeLong(totalExp[i]);
                output.writeLong(levelStartExp[i]);
                output.writeLong(lastLevelCost[i]);
                // Levels are stored in one byte.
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
            output.writeBoolean(hasMenu);
            output.writeUTF(mapName);
            // Adds the minutes played since the last save.
            elapsedMinutes = (elapsedMinutes + (((int)(System.currentTimeMillis()-startTime)) / 60000));
            startTime = System.currentTimeMillis();
            output.writeInt(elapsedMinutes);
            output.writeBoolean(progressFlag);
            output.writeBoolean(unlockFlag);
            output.writeInt(playTime);
            output.writeInt(battleScreen.leaderGold);
            output.writeLong(this.scriptRunner.baseHp);
            output.writeInt(this.scriptRunner.baseAttack);
            output.writeInt(this.scriptRunner.baseDefense);
            output.writeInt(this.scriptRunner.baseSpeed);
            output.writeInt(this.scriptRunner.levelGroup);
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
            // The store is created again only after every field has been written to memory.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("HTCS").append(saveSlot).toString(), true);
            byte[] outputArray = recordBytes.toByteArray();
            store.addRecord(outputArray, 0, outputArray.length);
            store.closeRecordStore();
            recordBytes.close();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            this.scriptRunner.showText("保存失败", 0, false);
            return;
        }
        this.scriptRunner.showText("游戏已保存", 0, false);

        saved = true;
    }
    private static Image armRoleImage;
    int[][] equipSlotOffsets;
    public String message;
    public static Image arrowImage;
    /**
     * Number of overlay slots in use in frames, overlayX, overlayY and overlayTransform.
     */
    private int imageSlotCount;
    private static Image[] frames = new Image[20];
    /**
     * Held direction flags for the map, set while the runner waits and cleared on key or touch
     * release.
     */
    static boolean leftHeld;
    static boolean rightHeld;
    static boolean fireHeld;
    int levelResult;
    /**
     * Scratch inputs for loadAnimation, set right before the call and cleared after it.
     */
    static String[] imageNames;
    static String animationName;
    /**
     * Item screen tab: 0 usable items, 1 equipment, 2 other items.
     */
    private int itemMode;
    /**
     * Party index of the member shown on the equipment and skill screens, also the caster when a
     * skill is used from the menu.
     */
    public int selectedSlot;
    /**
     * 0 for none; 1 and 2 pick the two particle patterns of createParticleEffect.
     */
    int weatherType;
    Image[] weatherImages;
    boolean flashActive;
    int cursorX;
    int cursorY;
    /**
     * Steps counted toward the next random encounter; startLevel and each battle start reset it.
     */
    public int enemyTimer;
    /**
     * Most handlers set a menu field to null when its screen closes, and several state switches
     * test for null before using it.
     */
    GridMenu questMenu;
    GridMenu dialogBox2;
    GridMenu memberListMenu;
    GridMenu gameMenu;
    GridMenu saveSlotMenu;
    GridMenu loadSlotMenu;
    GridMenu equipSlotMenu;
    GridMenu itemMenu;
    GridMenu nextButton;
    GridMenu confirmMenu2;
    GridMenu arenaMenu;
    GridMenu arenaScene;
    GridMenu choiceMenu;
    private GridMenu equipPickMenu;
    private GridMenu equipMenu;
    GridMenu tabMenu;
    /**
     * Half of it is added to the player's base y when handleTouch turns a tap into a direction.
     */
    public int rowHeight;

    /**
     * True when the slot's store holds at least one record. Opening with create set leaves an
     * empty store behind for a slot never used, and any error counts as no save.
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
     * Experience needed to finish the current level: level cubed plus 15 per level plus 100, so
     * level 1 needs 116, level 10 needs 1250 and level 50 needs 125850.
     */
    public final long upgradeCost(int unit) {
        int level = levels[unit];
        return level * level * level + level * 15 + 100;
    }

    /**
     * Learns every skill whose required level for this member is at or below the member's level;
     * only the row upgradeRules[unit] is read, because the outer loop matches i == unit.
     */
    private final void applyUpgrades(int unit) {
        for (int i = 0; i < upgradeRules.length; i++) {
            if (i == unit) {
                for (int j = 0; j < upgradeRules[i].length; j++) {
                    if (upgradeRules[i][j] != -1) {
                        if (levels[unit] >= upgradeRules[i][j]) {
                            scriptRunner.learnSkill((byte) unit,
                                    (byte) j, false, 0);
                        }
                    }
                }
            }
        }
    }
    /**
     * upgradeRules[member][skill] is the level at which that member learns the skill, or -1 for
     * never.
     */
    private static int[][] upgradeRules;

    /**
     * Parses only once: after the first call rulesText is null and upgradeRules is kept. Each
     * entry holds three numbers separated by '/', for members 0, 1 and 2, so 3/5/8 gives levels 3,
     * 5 and 8, and the text null gives -1 for all three.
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
                    upgradeRules[0][i] = ScriptRunner.toInt(entry.substring(0, firstSlash));
                    upgradeRules[1][i] = ScriptRunner.toInt(entry.substring(firstSlash + 1, secondSlash));
                    upgradeRules[2][i] = ScriptRunner.toInt(entry.substring(secondSlash + 1));
                }
            }
            rulesText = null;
        }
    }

    /**
     * Rebuilds a member from scratch: resets the flags of known skills, relearns every skill the
     * level allows and recomputes lastSkillIndex. Stats restart from the level-1 table and grow
     * once per level above 1, equipment effects are removed before and added after, and the
     * current values are refilled to the new maxima.
     */
    public final void refreshUnit(int unit) {
        loadUpgradeTable();
        int max = battleScreen.lastSkillIndex[unit];
        // lastSkillIndex holds the last used index, not a count, so the loop is inclusive. A value of -1
        // means no skills and the loop does not run.
        for (int k = 0; k <= max; k++) {
            if (battleScreen.knownSkills[unit][k] >= 0) {
                flags[unit][battleScreen.knownSkills[unit][k]] = 0;
            }
        }
        int count = 0;
        for (int i = 0; i < upgradeRules.length; i++) {
            if (i == unit) {
                for (int j = 0; j < upgradeRules[i].length; j++) {
                    if (upgradeRules[i][j] != -1) {
                        if (levels[unit] >= upgradeRules[i][j]) {
                            scriptRunner.learnSkill((byte) unit,
                                    (byte) j, false, 0);
                            count++;
                        }
                    }
                }
            }
        }
        // count - 1 is the last index used: 4 skills learned gives 3, none gives -1.
        battleScreen.lastSkillIndex[unit] = (byte) (count - 1);
        for (int j = 0; j < 5; j++) {
            applyEffect(unit, equipped[unit][j], j, -1);
        }
        int multipliers[] = upgradeMultipliers(unit);
        int percent = 100;
        atkBonus[unit] = getUnitStat(unit, 2);
        attack[unit] = getUnitStat(unit, 3);
        currentMp[unit] = getUnitStat(unit, 4);
        defense[unit] = getUnitStat(unit, 5);
        bonusStats[unit][0] = getUnitStat(unit, 6);
        bonusStats[unit][1] = getUnitStat(unit, 7);
        bonusStats[unit][2] = getUnitStat(unit, 8);
        // Growth compounds: at level 3 with 120% an attack of 100 becomes 120, then 144, each step
        // truncated by integer division.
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
        atkBonus[unit] = attack[unit];
        currentMp[unit] = defense[unit];
    }

    /**
     * Growth percentages by lastSkillType, in the order attack, defense and the three bonus stats.
     * A type outside 0 to 2 leaves all five at 0.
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
     * One level up: lastLevelCost takes the cost of the level being left, new skills are learned
     * and the stats grow by the multipliers, so attack 200 at 120% becomes 240. Equipment is
     * removed before the growth and added after, so its bonuses are not scaled, and the current
     * values are then refilled to the new maxima.
     */
    public final void upgrade(int unit) {
        lastLevelCost[unit] = upgradeCost(unit);

        levels[unit]++;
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

    /**
     * Loads the equipment panel background on first use; releaseImages clears it again.
     */
    private final void loadRoleImage() {
        if (armRoleImage == null) {
            armRoleImage = loadImageOrBlank("/armrole.png");
        }
    }

    /**
     * Builds a level from mapPath. The runner is held in state 4 while camera, overlays, input
     * flags and effects are reset, every sprite is released, and the player becomes the first
     * entry of both levelItems and party. The map is created once and reloaded afterwards,
     * followers are spawned at the player's tile when R1 or R2 equals 2, and the player's
     * animation follows firstRun. It returns true in every case.
     */
    boolean startLevel(String mapPath, String levelName) {
        scriptRunner.setState(4);
        cameraY = 0;
        cameraX = 0;
        pageCount = 0;
        imageSlotCount = 0;
        levelIndex = 0;
        
        battleScreen.randomFoes = true;
        clearScene();
        frames = new Image[20];
        effectList.reset();

        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        fireHeld = false;
        scriptedWalk = false;
        flashActive = false;
        hasMenu = false;

        cameraY = 0;
        cameraX = 0;
        cursorY = 0;
        cursorX = 0;
        weatherType = 0;
        enemyTimer = 0;
        actionHeld = false;

        // The script variables level and money mirror member 0's level and the gold.
        ScriptRunner.setVarValue("level", levels[0]);
        ScriptRunner.setVarValue("money", gold);
        weatherImages = null;
        GameUtil.collectGarbage();
        // The script now loaded is remembered as scriptName, which saveGame writes.
        scriptName = ScriptRunner.loadedScript;
        levelResult = 0;
        // The player must come first: canMoveTo and the NPC contact code treat index 0 as the
        // player, and shiftHistoryRows moves party entries from index 1.
        levelItems.add(player);
        party.add(player);
        if (mapView == null) {
            mapView = new Grid(ScriptRunner.scenePack,
                    mapPath, SCREEN_W, SCREEN_H, true);
        } else {
            mapView.reload(ScriptRunner.scenePack,
                    mapPath, false);
        }
        this.sceneName = levelName;
        if (ScriptRunner.getVarValue("R1") == 2) {
            // createNpc takes tile coordinates, so the player's pixel position is divided by the
            // tile size.
            scriptRunner.createNpc(spriteTitles[1], 1, 1, player.x
                    / Grid.tileWidth, player.y
                    / Grid.tileHeight, true, true, false,
                    null, null,
                    true);
        }
        if (ScriptRunner.getVarValue("R2") == 2) {
            scriptRunner.createNpc(spriteTitles[2], 2, 1, player.x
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

            imageNames = null;
            animationName = null;
            for (int index = 1; index < party.count; index++) {
                Sprite member = (Sprite) party.get(index);
                member.animateIdle(member.facing);
                member.active = false;
            }
        } else {
            if (player.animation == null) {
                player.loadAnimation();
            }
        }

        scriptRunner.setState(3);
        return true;
    }

    /**
     * Fire (100004), the left soft key (100005) or the 5 key (53).
     */
    public static final boolean isConfirmKey(int key) {
        if (key == 100005 || key == 53 || key == 100004) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Set by direction keys on the map while the runner waits. walkPlayer counts toward a random
     * encounter only while it is set, and clears it when the player is blocked with nowhere to
     * slide.
     */
    static boolean actionHeld = false;

    /**
     * Called after the selected member changes on the equipment screen: drops the info box,
     * reloads the member's worn-item ids and reapplies the slot offsets.
     */
    void updateSelection() {
        if (dialogBox2 != null) {
            dialogBox2 = null;
        }
        refreshEquipSlots(selectedSlot);
        equipSlotMenu.setOffset(equipSlotOffsets, equipPanelOrigin);
    }

    /**
     * Any touch release stops every held direction, as keyReleased does; on the map it also stops
     * the encounter counting.
     */
    protected void pointerReleased(int pointerX, int pointerY) {
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        fireHeld = false;
        if (state == 18) {
            actionHeld = false;
        }

    }

    /**
     * Only records the touch for the game thread; it is dropped while input is locked or a box is
     * still opening.
     */
    protected void pointerPressed(int pointerX, int pointerY) {

        if (!inputLocked) {
            if (animStep < 5) {
                return;
            }
            touchX = pointerX;
            touchY = pointerY;
            touchPending = true;
        }
    }

    /**
     * Strict comparisons: a point on the border is outside, so x equal to rx does not count.
     */
    public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
        if (x > rx && x < rx + rw && y > ry && y < ry + rh) {
            return true;
        } else {
            return false;
        }
    }

    // Maps a touch at (pointerX, pointerY) to the virtual key of the current screen.
    void handleTouch(int pointerX, int pointerY) {
        // Any touch marks the canvas as touch-driven, after which canMoveTo starts talk scripts on
        // contact.
        touchMode = true;
        // The soft-button zones are the bottom corners: a 12 px glyph and a 16 px font give
        // labelWidth 24 and buttons 28 by 20 at y 300, the right one at x 212.
        int labelWidth = charWidth << 1;
        int margin = 4;
        int rightButtonX = SCREEN_W - margin - labelWidth;
        int buttonY = SCREEN_H - margin - fontHeight;
        int buttonWidth = labelWidth + margin;
        int buttonHeight = fontHeight + margin;
        if (RenderConfig.offsetMode == 1) {
            if (screenOffsetX != 0 || screenOffsetY != 0) {
                pointerX -= screenOffsetX;
                pointerY -= screenOffsetY;
            }
        }
        switch (state) {
            // Unlike the key path, a tap opens the title menu without waiting for ready;
            // afterwards the bar acts as fire and the arrows as left and right.
            case 1: // '\001'
                if (!titleMenuShown) {
                    titleMenuShown = true;
                    animStep = 0;
                    break;
                }
                if (animStep >= 5 && inRect(pointerX, pointerY, barX, barY, barWidth, barHeight)) {
                    handleKeyEvent(100004);
                    break;
                }
                if (inRect(pointerX, pointerY, arrowLeftX, arrowLeftY, arrowHitW, arrowHitH)) {
                    handleKeyEvent(100002);
                    break;
                }
                if (inRect(pointerX, pointerY, arrowRightX, arrowRightY, arrowHitW, arrowHitH)) {
                    handleKeyEvent(100003);
                }
                break;

            case 18: // '\022'
                if (inRect(pointerX, pointerY, 0, buttonY, buttonWidth, buttonHeight)) {
                    handleKeyEvent(100005);
                } else if (inRect(pointerX, pointerY, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKeyEvent(100006);
                } else {
                    // Direction is chosen by the quadrant of the touch around the player
                    int originX = player.x + cameraX - (player.animation.frameWidth >> 1);
                    int originY = player.y + cameraY - player.animation.frameHeight + (rowHeight >> 1);
                    int dx = pointerX - originX;
                    int dy = pointerY - originY;
                    // The two diagonals through the origin split the plane: dx 10 and dy -20 give
                    // up, dx 10 and dy 5 give right, dx -10 and dy 3 give left.
                    if (dx > 0) {
                        if (dy < -1 * dx) {
                            handleKeyEvent(100000);
                        } else if (dy > dx) {
                            handleKeyEvent(100001);
                        } else {
                            handleKeyEvent(100003);
                        }
                    } else if (dy < dx) {
                        handleKeyEvent(100000);
                    } else if (dy > -1 * dx) {
                        handleKeyEvent(100001);
                    } else {
                        handleKeyEvent(100002);
                    }
                }
                break;

            case 2: // '\002'
                // Any tap on the intro text acts as the left soft key and starts the game.
                if (inRect(pointerX, pointerY, 0, 0, SCREEN_W, SCREEN_H)) {
                    handleKeyEvent(100005);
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
                // States 34 and 35 map both soft buttons; 113, 116 and 123 map only the right one;
                // 7, 14, 114 and 115 map the left button to fire. A tap elsewhere goes to the
                // state's menu.
                if (state != 114 && state != 115
                        && state != 14 && state != 7) {
                    if (state == 35 || state == 34) {
                        if (inRect(pointerX, pointerY, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                            handleKeyEvent(100006);
                            break;
                        }
                        if (inRect(pointerX, pointerY, 0, buttonY, buttonWidth, buttonHeight)) {
                            handleKeyEvent(100005);
                            break;
                        }
                    } else {
                        if (inRect(pointerX, pointerY, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                            handleKeyEvent(100006);
                            break;
                        }
                    }
                } else {
                    if (inRect(pointerX, pointerY, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                        handleKeyEvent(100006);
                        break;
                    }
                    if (inRect(pointerX, pointerY, 0, buttonY, buttonWidth, buttonHeight)) {
                        handleKeyEvent(100004);
                        break;
                    }
                }

                GridMenu labelMenu = null;
                if (state == 7) {
                    labelMenu = tabMenu;
                } else if (state == 14) {
                    labelMenu = gameMenu;
                } else if (state == 35) {
                    labelMenu = loadSlotMenu;
                } else if (state == 34) {
                    labelMenu = saveSlotMenu;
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
                labelMenu.handlePointer(pointerX, pointerY, this);
                break;

            case 8: // '\b'
            case 10: // '\n'
                // Any tap pages a dialog or closes a notice as fire does.
                if (inRect(pointerX, pointerY, 0, 0, SCREEN_W, SCREEN_H)) {
                    handleKeyEvent(100004);
                }
                break;

            case 12: // '\f'
            case 19: // '\023'
            case 22: // '\026'
                int boxLeft;
                int cardTop;
                int totalItems;

                if (inRect(pointerX, pointerY, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKeyEvent(100006);
                    break;
                }
                if (state == 12) {
                    if (battleScreen.skillPanel != null && battleScreen.skillPanel.handlePointer(pointerX, pointerY, this)) {
                        break;
                    }
                } else if (state == 22) {
                    if (itemMenu != null && itemMenu.handlePointer(pointerX, pointerY, this)) {
                        break;
                    }
                }

                // Cards start at (24 + areaOffsetX, 37 + offsetY), one pixel apart, each a third
                // of its image wide and half its height. State 22 uses the three tabs of
                // arrowImage, the other states one card per party member.
                boxLeft = 24 + areaOffsetX;
                cardTop = 37 + offsetY;
                int cardMargin = 0;
                int cardPaddingTop = 0;
                int cardWidth, cardHeight;
                if (state == 22) {
                    cardWidth = 48;
                    cardHeight = 48;
                    cardWidth = arrowImage.getWidth() / 3;
                    cardHeight = arrowImage.getHeight() >> 1;
                    totalItems = 3;
                } else {
                    cardWidth = 48;
                    cardHeight = 48;
                    cardWidth = cardImage.getWidth() / 3;
                    cardHeight = cardImage.getHeight() >> 1;
                    totalItems = party.size();
                }
                int cardRight = 0;
                for (cardRight = 0; cardRight < totalItems; cardRight++) {
                    int itemX = boxLeft + cardRight * (cardWidth + 1);
                    int itemY = cardTop;
                    if (inRect(pointerX, pointerY, itemX, itemY, cardWidth, cardHeight)) {
                        // In states 12 and 22 a tap on another card emulates a left or right key:
                        // the index is set one step past the target so the key handler's step
                        // lands on it, e.g. selectedSlot 2 and card 0 set 1 and send left. State
                        // 19 selects the card directly.
                        if (state == 19) {
                            selectedSlot = cardRight;
                            loadRoleImage();
                            updateSelection();
                        } else if (state == 12) {
                            if (selectedSlot > cardRight) {
                                selectedSlot = cardRight + 1;
                                handleKeyEvent(100002);
                            } else if (selectedSlot < cardRight) {
                                selectedSlot = cardRight - 1;
                                handleKeyEvent(100003);
                            }
                        } else if (itemMode > cardRight) {
                            itemMode = cardRight + 1;
                            handleKeyEvent(100002);
                        } else if (itemMode < cardRight) {
                            itemMode = cardRight - 1;
                            handleKeyEvent(100003);
                        }
                        break;
                    }
                }
                // A tap beside the cards goes to the screen's own menu.
                if (cardRight >= totalItems) {
                    if (state == 19) {
                        if (equipSlotMenu != null) {
                            equipSlotMenu.handlePointer(pointerX, pointerY, this);
                        }
                        break;
                    } else if (state == 12) {
                        if (battleScreen.skillPanel != null) {
                            battleScreen.skillPanel.handlePointer(pointerX, pointerY, this);
                        }
                        break;
                    } else if (state == 22) {
                        if (itemMenu != null) {
                            itemMenu.handlePointer(pointerX, pointerY, this);
                        }
                        break;
                    }
                }
                break;

            case 15: // '\017'
                // While auto attack is on, the right button cancels it before any other handling.
                if (battleScreen.autoAttackOn) {
                    if (inRect(pointerX, pointerY, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                        handleKeyEvent(100006);
                        return;
                    }
                }

                // BattleScreen.state picks the receiver. In modes 14 and 16, any touch acts as
                // 100004.
                if (BattleScreen.state == 1) {
                    battleScreen.commandPanel.handlePointer(pointerX, pointerY, this);
                } else if (BattleScreen.state == 6) {
                    if (inRect(pointerX, pointerY, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                        handleKeyEvent(100006);
                        break;
                    }
                    battleScreen.skillPanel.handlePointer(pointerX, pointerY, this);
                } else if (BattleScreen.state == 2) {
                    if (inRect(pointerX, pointerY, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                        handleKeyEvent(100006);
                        break;
                    }
                
                    battleScreen.handlePointer(pointerX, pointerY);
                } else if (BattleScreen.state == 14 || BattleScreen.state == 16) {
                handleKeyEvent(100004);
                }

                break;
            case 20: // '\024'

                if (inRect(pointerX, pointerY, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKeyEvent(100006);
                } else {
                    questMenu.handlePointer(pointerX, pointerY, this);
                }
                break;
            case 21:
            case 106: 
            case 109:
            case 111: 
            case 112: 
            case 120:
            case 121:
                if (inRect(pointerX, pointerY, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKeyEvent(100006);
                    break;
                }

                // The remaining tap goes to the state's menu; state 120 first checks its left
                // button and its two arrows.
                switch (state) {
                    case 120:
                        if (inRect(pointerX, pointerY, 0, buttonY, buttonWidth, buttonHeight)) {
                            handleKeyEvent(100004);
                        } else if (inRect(pointerX, pointerY, arrowLeftX, arrowLeftY, arrowHitW, arrowHitH)) {
                    handleKeyEvent(100002);
                        } else if (inRect(pointerX, pointerY, arrowRightX, arrowRightY, arrowHitW, arrowHitH)) {
                    handleKeyEvent(100003);
                        } else {
                            equipPickMenu.handlePointer(pointerX, pointerY, this);
                        }
                        break;
                    case 21:
                        memberListMenu.handlePointer(pointerX, pointerY, this);
                        break;
                    case 121:
                        equipMenu.handlePointer(pointerX, pointerY, this);
                        break;
                    case 106:
                        hudWidget.handlePointer(pointerX, pointerY, this);
                        break;
                    case 109:
                        shopController.mainMenu.handlePointer(pointerX, pointerY, this);
                        break;
                    case 111:
                        shopController.optionMenu.handlePointer(pointerX, pointerY, this);
                        break;
                    case 112:
                        shopController.itemMenu.handlePointer(pointerX, pointerY, this);
                        break;
                } 
                break;
            case 33: // '!'
            case 36: // '$'
                // Settings (33) and help (36): the corner buttons act as soft keys, and the arrows
                // act as left and right on the settings screen but as up and down on the help
                // screen.
                if (inRect(pointerX, pointerY, 0, buttonY, buttonWidth, buttonHeight)) {
                    handleKeyEvent(100005);
                } else if (inRect(pointerX, pointerY, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKeyEvent(100006);
                } else if (state == 36) {
                    if (inRect(pointerX, pointerY, arrowLeftX, arrowLeftY, arrowHitW, arrowHitH)) {
                    handleKeyEvent(100000);
                    } else if (inRect(pointerX, pointerY, arrowRightX, arrowRightY, arrowHitW, arrowHitH)) {
                    handleKeyEvent(100001);
                    }
                } else {
                    if (inRect(pointerX, pointerY, arrowLeftX, arrowLeftY, arrowHitW, arrowHitH)) {
                    handleKeyEvent(100002);
                    } else if (inRect(pointerX, pointerY, arrowRightX, arrowRightY, arrowHitW, arrowHitH)) {
                    handleKeyEvent(100003);
                    }
                }
                break;

            case 110: // 'n'
                // On the notice screen the left button confirms and the right one goes back;
                // handleKeyEvent sends both to state 123.
                if (inRect(pointerX, pointerY, 0, buttonY, buttonWidth, buttonHeight)) {
                    handleKeyEvent(100004);
                } else if (inRect(pointerX, pointerY, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKeyEvent(100006);
                }
                break;

            case 105:
            case 125: // '}'
                // The pause screen (105) and the sound prompt (125) take only the two soft
                // buttons.
                if (inRect(pointerX, pointerY, 0, buttonY, buttonWidth, buttonHeight)) {
                    handleKeyEvent(100005);
                } else if (inRect(pointerX, pointerY, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
                    handleKeyEvent(100006);
                }
                break;

            default:
                break;

        }

    }

    /**
     * Raw keys become virtual codes: 100000 up, 100001 down, 100002 left, 100003 right, 100004
     * fire, 100005 for leftSoftKey and 100006 for rightSoftKey. Only one key is held in pendingKey,
     * so a second press before it is consumed replaces the first.
     */
    public final void keyPressed(int keyCode) {

        if (!inputLocked) {

            if (animStep < 5) {
                return;
            }
            // On the sound prompt the raw code goes through detectSoftKeys, which may learn this
            // device's soft-key codes before handleKeyEvent compares against them.
            if (state == 125){
            pendingKey = detectSoftKeys(keyCode);
            } else {
            // Digits 0 to 9, * and # keep their raw codes, so handlers test 48 to 57, 42 and 35
            // directly.
            if (keyCode == 48 || keyCode == 49 || keyCode == 50 || keyCode == 51
                || keyCode == 52 || keyCode == 53 || keyCode == 54 || keyCode == 55
                || keyCode == 56 || keyCode == 57 || keyCode == 42 || keyCode == 35) {
                pendingKey = keyCode;
                } else if (keyCode == leftSoftKey) {
                    pendingKey = 100005;
                } else if (keyCode == rightSoftKey) {
                pendingKey = 100006;
            } else {
            // Other keys are mapped through getGameAction: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
            // Any other action keeps the raw code.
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


    /**
     * The one music player; null when the volume is 0 or the player was closed.
     */
    public static MusicPlayer music;
    /**
     * Position chosen in the tab menu; openSelectedTab switches on it, and the menu title image is
     * /mt followed by it plus 1.
     */
    byte gameMenuIndex;
    Image frameImage;
    Image goldPanelImage;
    /**
     * 1 to 7 picks a cell of faceImage drawn above the speaking sprite in state 8; 0 draws none.
     */
    public static int speakerEmote;
    /**
     * Dialog paging: lineIndex is the first of the two lines on screen, charIndex the characters
     * typed so far, firstStep whether the page is fully shown, and closing whether the box is
     * shrinking.
     */
    int charIndex;
    int prevMenuIndex;
    int lineIndex;
    /**
     * Chooses how a dialog ends: 0 or 2 shrink the box away, any other value returns to the map at
     * once.
     */
    int menuPosition;
    boolean firstStep;
    boolean closing;
    /**
     * Set once the third title actor finishes; keys open the title menu only after that.
     */
    static boolean ready;
    /**
     * Script run after a label menu choice, with the chosen index in the variable right.
     */
    String pendingPage;
    /**
     * Dialog text lines, paged two at a time.
     */
    static String[] lines;
    /**
     * Pay item chosen in the pay menu.
     */
    byte rank;
    /**
     * Pay item behind each row of the pay menu, built by buildPayOptions.
     */
    byte[] itemIndexes;
    /**
     * Command or pay item waiting for confirmation; drawMessage takes the notice title from it.
     */
    public static byte pendingCommand;
    Image armImage;
    /**
     * Images /num1_0 to /num1_4: 1 and 0 are strips of ten digits, 2 and 4 the separators drawn
     * between value and maximum, and 3 the glyph drawn for a number too long to show.
     */
    public static Image[] digitImages = new Image[5];
    static Image headImage;
    public String contactNpcName;
    /**
     * Shared random source. nextInt() % n ranges from -(n - 1) to n - 1, which several callers
     * wrap in Math.abs.
     */
    public static final Random random = new Random();
    private GridMenu hudWidget;
    GridMenu optionMenu;
    GridMenu confirmMenu;
    GridMenu buyMenu;
    ShopController shopController;

    /**
     * Runs on the game thread for queued keys and for taps that handleTouch translates. It is
     * synchronized like flushScreen, so the two never overlap.
     */
    synchronized void handleKeyEvent(final int keyCode) {
        // Keys are ignored entirely while inputLocked is set, whatever the state.
        if (inputLocked) {
            return;
        }
        // * requests garbage collection in every state and is then handled like any other key.
        if (keyCode == 42) {
            System.gc();
        }
        switch (state) {
            case 105:
                // Only the left soft key leaves the pause screen, back to the state saved by
                // hideNotify.
                if (keyCode == 100005) {
                    state = pausedState;
                }
                break;
            case 1: {
                // Until ready is set, keys are dropped. The first key after that only sets titleMenuShown
                // and restarts the menu animation, without moving the cursor.
                if (!this.titleMenuShown) {
                    if (GameCanvas.ready) {
                        this.titleMenuShown = true;
                        this.animStep = 0;
                        break;
                    }
                    break;
                }
                else {
                    // title menu: entry 5 is skipped when moving through the list
                    if (keyCode == 100002 || keyCode == 52) {
                        this.prevMenuIndex = this.index;
                        // From 0 left wraps to 6 and from 6 right wraps to 0; landing on 5 jumps
                        // over it, so 6 left gives 4 and 4 right gives 6.
                        if (--this.index < 0) {
                            this.index = 6;
                        }
                        else if (this.index == 5) {
                            this.index = 4;
                        }
                        this.animStep = 0;
                    }
                    else if (keyCode == 100003 || keyCode == 54) {
                        this.prevMenuIndex = this.index;
                        if (++this.index > 6) {
                            this.index = 0;
                        }
                        else if (this.index == 5) {
                            this.index = 6;
                        }
                        this.animStep = 0;
                    }
                    switch (keyCode) {
                        case 100004:
                        case 100005:
                        case 53: {
                            // Entry 0 starts a new game, 1 opens the load menu, 2 and 4 show
                            // scrolling texts, 3 opens settings and 6 exits.
                            switch (this.index) {
                                case 3: {
                                    openSettings();
                                    break;
                                }
                                case 0: {
                                    this.scrollText = null;
                                    this.enterStage(false, 0);
                                    break;
                                }
                                case 1: {
                                    showLoadMenu();
                                    break;
                                }
                                case 2:
                                case 4: {
                                    if (this.index == 2) {
                                        this.helpText = splitText(" \n\u5929\u5730\u4e0d\u4ec1\uff0c\u4ee5\u4e07\u7269\u4e3a\u520d\u72d7\uff01\u5341\u516b\u5e74\u524d\u9f0e\u76db\u4e00\u65f6\u7684\u65b0\u5174\u5251\u6d3e--\u5251\u5b97\uff0c\u4e00\u591c\u4e4b\u95f4\u4ece\u6c5f\u6e56\u4e0a\u6d88\u5931\uff1b\u5251\u5b97\u5b97\u95e8\u6240\u5728\u5730\u62dc\u5251\u5c71\uff0c\u4ea6\u88ab\u5de8\u5927\u7684\u529b\u91cf\u62e6\u8170\u622a\u65ad\u3002\u5251\u5b97\u7684\u6b92\u843d\uff0c\u6210\u4e3a\u6b66\u6797\u6570\u5343\u5e74\u6765\u6700\u5927\u7684\u4e0d\u89e3\u4e4b\u8c1c\u3002\u867d\u7136\u6c5f\u6e56\u4e0a\u521d\u671f\u6709\u5404\u79cd\u731c\u6d4b\uff0c\u4f46\u5927\u9646\u4e0a\u7684\u5404\u5927\u95e8\u6d3e\uff0c\u5747\u5bf9\u6b64\u4e8b\u4fdd\u6301\u7f04\u9ed8\uff0c\u56e0\u6b64\uff0c\u6b64\u4e8b\u4e0d\u4e45\u4fbf\u88ab\u4e16\u4eba\u6240\u6de1\u5fd8\u2026\u2026\n\n\u64cd\u4f5c\u6307\u5357\n2\u952e\u6216\u4e0a: \u4e0a\u8fb9\u79fb\u52a8\n4\u952e\u6216\u5de6: \u5de6\u8fb9\u79fb\u52a8\n6\u952e\u6216\u53f3: \u53f3\u8fb9\u79fb\u52a8\n8\u952e\u6216\u4e0b: \u4e0b\u8fb9\u79fb\u52a8\n5\u952e\u6216\u4e2d\u952e: \u5bf9\u8bdd/\u786e\u5b9a\n\u5de6\u8f6f\u952e: \u83dc\u5355\n\u53f3\u8f6f\u952e: \u5546\u5e97\n\u672c\u6e38\u620f\u652f\u6301\u89e6\u6478\uff0c\u70b9\u51fb\u5c4f\u5e55\u5bf9\u5e94\u9009\u9879\u9009\u62e9\u3002\n", SCREEN_W - this.displayWidth);
                                    }
                                    else {
                                        this.helpText = splitText(" \n\u661f\u6cb3\u8f6f\u4ef6\n\u5ba2\u670d\u7535\u8bdd\uff1a000-55501234", SCREEN_W - this.displayWidth);
                                    }
                                    // The text starts at the top and first scrolls by itself.
                                    this.helpScrollY = 0;
                                    this.helpScrollDone = false;
                                    this.helpFromTitle = true;
                                    GameCanvas.state = 36;
                                    break;
                                }
                                case 5: {
                                    try {
                                        MainMIDlet.instance.platformRequest("more_game_url.flag");
                                    }
                                    catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                    break;
                                }
                                case 6: {
                                    this.exitRequested = true;
                                    break;
                                }
                            }
                            break;
                        }
                        // The right soft key keeps the title screen.
                        case 100006: {
                            GameCanvas.state = 1;
                            break;
                        }
                    }
                    break;
                }
            }
            case 2: {
                this.resetToMenu(keyCode);
                break;
            }
            case 7: {
                this.onTabMenuKey(keyCode);
                break;
            }
            case 33: {
                // Up, right, 2 and 6 raise the volume by 10 up to 100, and pressing again at 100
                // wraps it to 0 and closes the player. Down, left, 4 and 8 lower it, closing the
                // player at 0, and lowering from 0 wraps to 100. Each change is saved at once.
                switch (keyCode) {
                    case 100000:
                    case 100003:
                    case 50:
                    case 54: {
                        if (GameCanvas.volume < 100) {
                            GameCanvas.volume += 10;
                            if (GameCanvas.volume > 100) {
                                GameCanvas.volume = 100;
                            }
                            if (GameCanvas.volume > 0) {
                                if (GameCanvas.music == null) {
                                    this.playBackgroundMusic();
                                }
                                GameCanvas.music.setVolume(GameCanvas.volume);
                            }
                            else {
                                GameCanvas.music.stop();
                                GameCanvas.music.setVolume(GameCanvas.volume);
                                GameCanvas.music.start();
                            }
                        }
                        else {
                            GameCanvas.volume = 0;
                            GameCanvas.music.close();
                            GameCanvas.music = null;
                        }
                        this.saveSettings();
                        break;
                    }
                    case 100001:
                    case 100002:
                    case 52:
                    case 56: {
                        if (GameCanvas.volume > 0) {
                            GameCanvas.volume -= 10;
                            if (GameCanvas.volume < 0) {
                                GameCanvas.volume = 0;
                            }
                            if (GameCanvas.volume > 0) {
                                if (GameCanvas.music == null) {
                                    this.playBackgroundMusic();
                                }
                                GameCanvas.music.setVolume(GameCanvas.volume);
                            }
                            else {
                                GameCanvas.music.close();
                                GameCanvas.music = null;
                            }
                        }
                        else {
                            GameCanvas.volume = 100;
                            if (GameCanvas.music == null) {
                                this.playBackgroundMusic();
                            }
                            GameCanvas.music.setVolume(GameCanvas.volume);
                        }
                        this.saveSettings();
                        break;
                    }
                    case 100005:
                    case 100006:
                    case -11: {
                        // With prevState 0, leaving shows the confirm menu. Otherwise the previous
                        // state is restored, and returning to 14 also clears arrowLeftImage and
                        // reactivates gameMenu.
                        if (GameCanvas.mode == 0) {
                            this.loadIntroResources();
                            break;
                        }
                        if ((GameCanvas.state = GameCanvas.mode) == 14) {
                            this.arrowLeftImage = null;
                            this.gameMenu.activate();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 34: {
                this.saveSlotMenu.handleKey(keyCode);
                // Back keys leave the save list for the state in mode and reactivate the game
                // menu.
                switch (keyCode) {
                    case 100006:
                    case -11: {
                        this.cursor = 0;
                        if (this.gameMenu != null) {
                            this.gameMenu.activate();
                        }
                        GameCanvas.state = GameCanvas.mode;
                        break;
                    }
                }
                break;
            }
            case 35: {
                this.loadSlotMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006:
                    case -11: {
                        this.cursor = 0;
                        if (this.gameMenu != null) {
                            this.gameMenu.activate();
                        }
                        GameCanvas.state = GameCanvas.mode;
                        break;
                    }
                }
                break;
            }
            case 36: {
                this.handleHelpKey(keyCode);
                break;
            }
            case 18: {
                switch (keyCode) {
                    // Left soft opens the tab menu; right soft opens the pay menu with mode 18 to
                    // come back to.
                    case 100005: {
                        this.gameMenuIndex = 0;
                        this.openMainMenu();
                        break;
                    }
                    case 100006: {
                        this.showPayMenu();
                        GameCanvas.mode = 18;
                        break;
                    }
                    case 48: {
                        PayCanvas.initPay((byte)0, PayManager.itemNames[0], "/pay/index2.i", PayManager.payFilePaths[0]);
                        // The toggle checks pay item 0 and refuses until isPaid reports true.
                        if (!PayCanvas.isPaid()) {
                            this.scriptRunner.showText("还没开通不遇敌功能，请到商城开通.", 0, false);
                            break;
                        }
                        // Once item 0 is paid, the key toggles running, the random-encounter
                        // switch, and shows a short message.
                        if (!this.running) {
                            this.running = true;
                            this.scriptRunner.showText("关闭不遇敌功能", 1000, false);
                            break;
                        }
                        this.running = false;
                        this.scriptRunner.showText("开启不遇敌功能", 1000, false);
                        break;
                    }
                    case 56:
                    case 100001: {
                        // Directions take effect only while the runner waits (state 5). They set
                        // the held flag and actionHeld, and run's walkByHeldKey does the moving.
                        if (ScriptRunner.state == 5) {
                            GameCanvas.downHeld = true;
                            GameCanvas.actionHeld = true;
                            break;
                        }
                        break;
                    }
                    case 54:
                    case 100003: {
                        if (ScriptRunner.state == 5) {
                            GameCanvas.rightHeld = true;
                            GameCanvas.actionHeld = true;
                            break;
                        }
                        break;
                    }
                    case 100002:
                    case 52: {
                        if (ScriptRunner.state == 5) {
                            GameCanvas.leftHeld = true;
                            GameCanvas.actionHeld = true;
                            break;
                        }
                        break;
                    }
                    case 100000:
                    case 50: {
                        if (ScriptRunner.state == 5) {
                            GameCanvas.upHeld = true;
                            GameCanvas.actionHeld = true;
                            break;
                        }
                        break;
                    }
                    case 100004:
                    case 53: {
                        // Fire sets the script variables for facing, money and level, then runs
                        // the talk script of the NPC last bumped. With no such NPC it tries /hide
                        // followed by the column and row of the player's centre tile, e.g. column
                        // 3 and row 12 give /hide312.s.
                        if (ScriptRunner.state == 5) {
                            ScriptRunner.setVarValue("roleWay", GameCanvas.player.facing);
                            ScriptRunner.setVarValue("money", this.gold);
                            ScriptRunner.setVarValue("level", GameCanvas.levels[0]);
                            if (this.scriptRunner.getNpcByName(this.contactNpcName) != null) {
                                if (this.scriptRunner.getNpcByName(this.contactNpcName).talkScript != null) {
                                    this.scriptRunner.loadScript(ScriptRunner.scenePack, this.scriptRunner.getNpcByName(this.contactNpcName).talkScript);
                                    this.scriptRunner.setState(3);
                                }
                            }
                            // no NPC script: run the hidden script of the tile the player stands on
                            else if (this.scriptRunner.loadScript(ScriptRunner.scenePack, "/hide" + (GameCanvas.player.x + GameCanvas.player.animation.width / 2) / Grid.tileWidth + "" + (GameCanvas.player.y + GameCanvas.player.animation.height / 2) / Grid.tileHeight + ".s")) {
                                this.scriptRunner.setState(3);
                            }
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                if (isConfirmKey(keyCode)) {
                    // The first confirm only finishes the typing. Later ones page two lines at a
                    // time: with 5 lines lineIndex goes 0, 2, 4, and at 4 the dialog ends.
                    if (!this.firstStep) {
                        this.firstStep = true;
                        break;
                    }
                    if (this.lineIndex < GameCanvas.lines.length - 2) {
                        this.firstStep = false;
                        this.lineIndex += 2;
                        this.charIndex = 0;
                        break;
                    }
                    // A menuPosition other than 0 or 2 closes at once; with 0 or 2 closing is set,
                    // and drawAnimatedBox shrinks the box and then returns to the map.
                    if (this.menuPosition != 0 && this.menuPosition != 2) {
                        GameCanvas.mode = 8;
                        this.scriptRunner.setState(3);
                        GameCanvas.state = 18;
                        GameCanvas.headImage = null;
                        System.gc();
                        break;
                    }
                    this.closing = true;
                    break;
                }
                break;
            }
            case 10: {
                // A notice with a running cooldown ignores confirm; run closes it when the
                // cooldown ends.
                if (isConfirmKey(keyCode) && this.cooldownTicks <= 0) {
                    this.cancelAction();
                    break;
                }
                break;
            }
            case 12: {
                this.onSkillKey(keyCode);
                break;
            }
            case 14: {
                // gameMenu may be null here, and the back keys are still handled.
                if (this.gameMenu != null) {
                    this.gameMenu.handleKey(keyCode);
                }
                switch (keyCode) {
                    case 100006:
                    case -11: {
                        this.releaseImages();
                        this.gameMenu = null;
                        System.gc();
                        this.openMainMenu();
                        break;
                    }
                }
                break;
            }
            case 15: {
                this.battleScreen.handleKey(keyCode);
                break;
            }
            case 19: {
                this.onEquipKey(keyCode);
                break;
            }
            case 20: {
                if (this.questMenu != null) {
                    this.questMenu.handleKey(keyCode);
                }
                switch (keyCode) {
                    case 100006:
                    case -11: {
                        this.releaseImages();
                        this.questMenu = null;
                        System.gc();
                        this.openMainMenu();
                        break;
                    }
                }
                break;
            }
            case 21: {
                // Back from the member list returns to the item list.
                this.memberListMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006:
                    case -11: {
                        this.itemMenu.activate();
                        if (this.memberListMenu != null) {
                            this.memberListMenu = null;
                        }
                        GameCanvas.state = 22;
                        break;
                    }
                }
                break;
            }
            case 22: {
                this.onItemKey(keyCode);
                break;
            }
            case 106: {
                this.hudWidget.handleKey(keyCode);
                // The chosen label index goes to the variable right and pendingPage runs; back
                // only returns to the map.
                switch (keyCode) {
                    case 100004:
                    case 100005:
                    case 53: {
                        int selected = this.hudWidget.getSelectedIndex();
                        this.hudWidget = null;
                        GameCanvas.state = 18;
                        ScriptRunner.setVarValue("right", selected);
                        this.scriptRunner.loadScript(ScriptRunner.scenePack, this.pendingPage);
                        break;
                    }
                    case 100006: {
                        this.hudWidget = null;
                        GameCanvas.state = 18;
                        break;
                    }
                }
                break;
            }
            case 107: {
                this.confirmMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006: {
                        this.confirmMenu = null;
                        GameCanvas.state = 18;
                        break;
                    }
                }
                break;
            }
            case 108: {
                this.optionMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006: {
                        this.optionMenu = null;
                        GameCanvas.state = 18;
                        break;
                    }
                }
                break;
            }
            case 109: {
                this.shopController.mainMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006: {
                        this.shopController.mainMenu = null;
                        GameCanvas.state = 18;
                        break;
                    }
                }
                break;
            }
            case 111: {
                this.shopController.optionMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006: {
                        this.shopController.optionMenu = null;
                        this.shopController.itemMenu.activate();
                        GameCanvas.state = 112;
                        break;
                    }
                }
                break;
            }
            case 112: {
                this.shopController.itemMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006: {
                        this.shopController.itemMenu = null;
                        this.armImage = null;
                        this.frameImage = null;
                        this.menuTitleImage = null;
                        this.goldPanelImage = null;
                        GameCanvas.digitImages[0] = null;
                        // Leaving the shop item list frees its images and returns to the shop's
                        // first menu.
                        this.shopController.mainMenu.activate();
                        GameCanvas.state = 109;
                        break;
                    }
                }
                break;
            }
            case 113: {
                this.choiceMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100004:
                    case 100005:
                    case 53: {
                        // Choice 0 selects pay item 9, choice 1 shows a message, any other choice
                        // returns to the battle.
                        switch (this.choiceMenu.getSelectedIndex()) {
                            case 0: {
                                GameCanvas.pendingCommand = 9;
                                PayManager.setSelectedPay(GameCanvas.pendingCommand);
                                break;
                            }
                            case 1: {
                                this.scriptRunner.showText("瞬间消灭所有敌人！", 0, false);
                                break;
                            }
                            default: {
                                this.choiceMenu = null;
                                GameCanvas.state = 15;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 114: {
                this.nextButton.handleKey(keyCode);
                switch (keyCode) {
                    case 100004:
                    case 100005:
                    case 53: {
                        // The row is mapped through itemIndexes to the pay item. Item 0, when
                        // already paid, closes the menu and replays key 48 to toggle encounters;
                        // every other case opens the confirm menu.
                        this.rank = (byte)this.nextButton.getSelectedIndex();
                        this.rank = this.itemIndexes[this.rank];
                        PayCanvas.initPay((byte)0, PayManager.itemNames[this.rank], "/pay/index2.i", PayManager.payFilePaths[this.rank]);
                        if (this.rank == 0) {
                            if (PayCanvas.isPaid()) {
                                this.nextButton = null;
                                this.itemIndexes = null;
                                GameCanvas.state = 18;
                                this.handleKeyEvent(48);
                                break;
                            }
                            this.showConfirmMenu();
                            break;
                        }
                        else {
                            this.showConfirmMenu();
                            break;
                        }
                    }
                    case 100006: {
                        this.nextButton = null;
                        this.itemIndexes = null;
                        GameCanvas.state = 18;
                        break;
                    }
                }
                break;
            }
            case 115: {
                this.confirmMenu2.handleKey(keyCode);
                switch (keyCode) {
                    case 100004:
                    case 100005:
                    case 53: {
                        switch (this.confirmMenu2.getSelectedIndex()) {
                            case 0: {
                                // For pay item 7 the whole party is checked first, and the
                                // purchase is refused with a message naming the first member at
                                // level 50 or above.
                                if (this.rank == 7) {
                                    final int count = GameCanvas.party.size();
                                    int n = 0;
                                    String title = null;
                                    // level-up purchase is refused once any party member reached level 50
                                    for (n = 0; n < count; ++n) {
                                        final Sprite sprite = (Sprite) GameCanvas.party.get(n);
                                        int typeIndex = sprite.typeIndex;
                                        if (GameCanvas.levels[typeIndex] >= 50) {
                                            title = sprite.title;
                                            break;
                                        }
                                    }
                                    if (n < count) {
                                        this.scriptRunner.showText("不能再升级了." + title + "已达最高等级", 0, false);
                                        break;
                                    }
                                    else {
                                        GameCanvas.pendingCommand = this.rank;
                                        PayManager.setSelectedPay(7);
                                        break;
                                    }
                                }
                                else {
                                    GameCanvas.pendingCommand = this.rank;
                                    PayManager.setSelectedPay(GameCanvas.pendingCommand);
                                    break;
                                }
                            }
                            case 1: {
                                // showConfirmMenu builds two options, so choice 1 falls through to
                                // case 2 and returns to the pay list.
                                if (this.confirmMenu2.items.length > 2) {
                                    this.scriptRunner.showText("已发送短信" + this.getStat(this.rank) + "条", 0, false);
                                    break;
                                }
                            }
                            case 2: {
                                this.confirmMenu2 = null;
                                this.nextButton.activate();
                                GameCanvas.state = 114;
                                break;
                            }
                        }
                        break;
                    }
                    case 100006: {
                        this.confirmMenu2 = null;
                        this.nextButton.activate();
                        GameCanvas.state = 114;
                        break;
                    }
                }
                break;
            }
            case 116: {
                this.arenaMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100004:
                    case 100005:
                    case 53: {
                        // Choice 0 selects pay item 8. Choice 1 in the arena restores stats and
                        // lowers the arena variable, and outside it /end.s runs; either way the
                        // battle is cleaned up and the map returns.
                        switch (this.arenaMenu.getSelectedIndex()) {
                            case 0: {
                                GameCanvas.pendingCommand = 8;
                                PayManager.setSelectedPay(GameCanvas.pendingCommand);
                                break;
                            }
                            case 1: {
                                if (this.battleScreen.arena) {
                                    this.battleScreen.arena = false;
                                    ScriptRunner.setVarValue("right", 1);
                                    ScriptRunner.setVarValue("arena", ScriptRunner.getVarValue("arena") - 1);
                                    this.battleScreen.restoreStats();
                                }
                                else {
                                    this.scriptRunner.loadScript(ScriptRunner.scriptResourcePack, "/end.s");
                                }
                                GameCanvas.state = 18;
                                this.battleScreen.cleanup();
                                this.arenaMenu = null;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 119: {
                this.buyMenu.handleKey(keyCode);
                int selected = this.buyMenu.getSelectedIndex();
                // Back keys close the member list; other keys that do not confirm only move the
                // selection.
                if (keyCode != 100004 && keyCode != 53 && keyCode != 100005) {
                    if (keyCode != 100006 && keyCode != -11) {
                        break;
                    }
                    this.buyMenu = null;
                    System.gc();
                    this.battleScreen.skillPanel.activate();
                    GameCanvas.state = 12;
                    break;
                }
                // last entry closes the menu, the one before it shows the skill description
                if (selected == this.buyMenu.itemCount - 1) {
                    this.buyMenu = null;
                    System.gc();
                    this.battleScreen.skillPanel.activate();
                    GameCanvas.state = 12;
                    break;
                }
                if (selected == this.buyMenu.itemCount - 2) {
                    String description = GameCanvas.skillNames[this.battleScreen.skillId];
                    this.scriptRunner.showText(description, 0, false);
                    break;
                }
                if (this.battleScreen.skillId != 6 && this.battleScreen.skillId != 12) {
                    if (this.battleScreen.skillId == 15) {
                        // skill 15 restores the whole party
                        Sprite caster = (Sprite) GameCanvas.party.get(this.selectedSlot);
                        // nextInt() % 5 ranges -4 to 4, so the amount is scaled to 96 through 104
                        // percent; 200 becomes 192 to 208.
                        this.battleScreen.pendingDamage = this.battleScreen.calcDamage(this.battleScreen.skillId, caster.typeIndex) * (100 + GameCanvas.random.nextInt() % 5) / 100;
                        int cost = this.battleScreen.skillCost(this.battleScreen.skillId, caster.typeIndex);
                        if (GameCanvas.currentMp[caster.typeIndex] < cost) {
                            this.scriptRunner.showText("气力不足，无法使用该技能！", 1000, false);
                            break;
                        }
                        for (int i = 0; i < GameCanvas.party.count; i++) {
                            Sprite member = (Sprite) GameCanvas.party.get(i);
                            GameCanvas.atkBonus[member.typeIndex] += this.battleScreen.pendingDamage;
                            if (GameCanvas.atkBonus[member.typeIndex] > GameCanvas.attack[member.typeIndex]) {
                                GameCanvas.atkBonus[member.typeIndex] = GameCanvas.attack[member.typeIndex];
                            }
                        }
                        GameCanvas.currentMp[caster.typeIndex] -= cost;
                        this.scriptRunner.showText("技能使用成功！", 1000, false);
                    }
                    break;
                }
                // skills 6 and 12 restore the selected party member
                Sprite target = (Sprite) GameCanvas.party.get(selected);
                Sprite caster = (Sprite) GameCanvas.party.get(this.selectedSlot);
                this.battleScreen.pendingDamage = this.battleScreen.calcDamage(this.battleScreen.skillId, caster.typeIndex) * (100 + GameCanvas.random.nextInt() % 5) / 100;
                int cost = this.battleScreen.skillCost(this.battleScreen.skillId, caster.typeIndex);
                if (GameCanvas.currentMp[caster.typeIndex] < cost) {
                    this.scriptRunner.showText("气力不足，无法使用该技能！", 1000, false);
                    break;
                }
                GameCanvas.atkBonus[target.typeIndex] += this.battleScreen.pendingDamage;
                if (GameCanvas.atkBonus[target.typeIndex] > GameCanvas.attack[target.typeIndex]) {
                    GameCanvas.atkBonus[target.typeIndex] = GameCanvas.attack[target.typeIndex];
                }
                GameCanvas.currentMp[caster.typeIndex] -= cost;
                this.scriptRunner.showText("技能使用成功！", 1000, false);
                break;
            }
            case 120: {
                this.equipPickMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006:
                    case -11: {
                        this.equipPickMenu = null;
                        this.equipSlotMenu.activate();
                        GameCanvas.state = 19;
                        break;
                    }
                }
                break;
            }
            case 121: {
                this.equipMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006:
                    case -11: {
                        this.equipMenu = null;
                        this.equipSlotMenu.activate();
                        GameCanvas.state = 19;
                        break;
                    }
                }
                break;
            }
            case 110: {
                // Any confirm or back key leaves the notice for the arena menu.
                switch (keyCode) {
                    case 100004:
                    case 100005:
                    case 53:
                    case 100006:
                    case -11: {
                        this.arenaScene.activate();
                        GameCanvas.state = 123;
                        break;
                    }
                }
                break;
            }
            case 123: {
                this.arenaScene.handleKey(keyCode);
                switch (keyCode) {
                    case 100004:
                    case 100005:
                    case 53: {
                        switch (this.arenaScene.getSelectedIndex()) {
                            case 0: {
                                // With 5 or more messages counted, command 10 succeeds at once;
                                // otherwise its notice is shown.
                                if (this.messageCount >= 5) {
                                    this.onPurchaseResult(true, (byte)10);
                                    break;
                                }
                                this.showSmsNotice(10, RenderConfig.trainingMessage);
                                break;
                            }
                            case 1: {
                                this.scriptRunner.showText("通过训练，获取高额经验奖励", 0, false);
                                break;
                            }
                            case 2: {
                                this.arenaScene = null;
                                ScriptRunner.setVarValue("right", 1);
                                GameCanvas.state = 18;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 125: {
                // sound prompt: left soft key turns music on, right soft key leaves it off
                if (keyCode == GameCanvas.leftSoftKey || keyCode == 100005) {
                    this.playBackgroundMusic();
                    this.loadIntroResources();
                    break;
                }
                if (keyCode == GameCanvas.rightSoftKey || keyCode == 100006) {
                    GameCanvas.volume = 0;
                    GameCanvas.music = null;
                    this.loadIntroResources();
                    break;
                }
                break;
            }
        }
    }

    byte frameDelay = 5;

    /**
     * Number of entries of labelList that showLabelMenu shows.
     */
    int labelCount;

    boolean itemUsable;

    String savedMapName; // place name (mapName) read from a save

    String[] memberMenuRows;

    /**
     * Minutes played read from a save summary by loadSaveSlot.
     */
    int slotMinutes;
    /**
     * Slot chosen in equipSlotMenu, set before picking or removing a piece.
     */
    int equipSlot;

    /**
     * Party sprites, leader first; each is also an entry of levelItems.
     */
    public static final SparseArray party = new SparseArray(3);

    private final int[] slotLevels;
    private final long[] slotExp;

    /**
     * Latches the slide direction chosen while the player is blocked; keyReleased and a successful
     * move clear it.
     */
    boolean slideChosen;

    // A centred, active list of the party's titles followed by the given rows.
    private final GridMenu memberMenu(String[] rows) {
        // Party titles come first so a row index equals a party index; the given rows follow.
        memberMenuRows = new String[party.size() + rows.length];
        for (int i = 0; i < party.size(); i++) {
            Sprite partyMember = (Sprite) party.get(i);
            memberMenuRows[i] = partyMember.title;
        }
        System.arraycopy(rows, 0, memberMenuRows, party.size(), rows.length);
        // One column 63 px wide, centred and activated before it is returned.
        GridMenu menu = new GridMenu(null, memberMenuRows, 0, 0, memberMenuRows.length, 1, 63);
        menu.cellHeight = 20;
        menu.cellWidth = 63;
        menu.centerX();
        menu.reset();
        menu.centerY();
        menu.activate();
        return menu;
    }

    /**
     * 处理游戏中的各种事件，如按钮点击、菜单选择等。
     *
     * @param source 触发事件的对象
     * @param event  事件类型
     * @param data   事件数据
     */
    public final void handleEvent(Object source, int event, int data) {
        switch (event) {
            // Event 0 is handled as a confirmed choice and event 1 as a focus change that only
            // refreshes the description text; source names the menu by reference.
            case 0:
                // 处理选项菜单事件
                if (source == confirmMenu) {
                    // Choice 0 also turns sound on, and onMountChoice runs for every choice.
                    if (data == 0) {
                        GameCanvas.soundOn = true;
                    }
                    onMountChoice(data);
                    break;
                }
                if (source == optionMenu) {
                    onDismountChoice(data);
                    break;
                }
                if (source == shopController.mainMenu) {
                    // The shop's first menu sets sellMode to the chosen row and opens the item
                    // list.
                    shopController.sellMode = data;
                    shopController.showItemDetail();
                    break;
                }
                if (source == shopController.itemMenu) {
                    shopController.lastIndex = shopController.itemMenu.getSelectedIndex();
                    shopController.showOptionsMenu();
                    break;
                }
                if (source == shopController.optionMenu) {
                    switch (data) {
                        case 0:
                            shopController.optionMenu = null;
                            GameCanvas.state = 112;
                            // sellMode 0 is the buying path. Any other value sells, crediting the
                            // same armValues price and taking one from the count.
                            if (shopController.sellMode == 0) {
                                // Buying needs gold at least the price. Counts are capped: in shop
                                // mode 0 items whose attribute 2 is 9 stop at 3 and others at 20;
                                // in mode 1 every item stops at 20.
                                if (gold - armValues[shopController.lastIndex] < 0) {
                                    scriptRunner.showText("真遗憾，金币不够！", 0, false);
                                    break;
                                }
                                int attribute = getAttribute(armFlags[shopController.lastIndex], 2);
                                if (shopController.mode == 0
                                        && (attribute == 9 && itemCounts[armFlags[shopController.lastIndex]] > 2
                                        || attribute != 9 && itemCounts[armFlags[shopController.lastIndex]] > 19)
                                        || shopController.mode == 1 && itemCounts[armFlags[shopController.lastIndex]] > 19) {
                                    scriptRunner.showText("数量已满！", 0, false);
                                    break;
                                }
                                gold -= armValues[shopController.lastIndex];
                                scriptRunner.addItem(armFlags[shopController.lastIndex], 1, false, 0);
                                scriptRunner.showText("获取成功！", 0, false);
                            } else {
                                gold += armValues[shopController.lastIndex];
                                itemCounts[armFlags[shopController.lastIndex]]--;
                                scriptRunner.showText("卖出成功！", 0, false);
                            }
                                break;
                        case 1:
                            shopController.optionMenu = null;
                            shopController.itemMenu.activate();
                            GameCanvas.state = 112;
                            break;
                    }
                    break;
                }
                if (source == loadSlotMenu) {
                    // An empty slot is ignored; a saved one releases the menu images and loads
                    // through enterStage.
                    if (hasSave(data)) {
                        releaseImages();
                        loadSlotMenu = null;
                        gameMenu = null;
                        enterStage(true, data);
                        cursor = 0;
                    }
                    break;
                }
                if (source == saveSlotMenu) {
                    // One member gives order 0, -1, -1 and three give 0, 1, 2. With two, order[1]
                    // takes the typeIndex of the last of the first two level sprites marked
                    // inParty.
                    if (party.size() == 1) {
                        order[0] = 0;
                        order[2] = order[1] = -1;
                    } else if (party.size() == 2) {
                        order[0] = 0;
                        order[2] = -1;
                        for (int i = 0; i < 2; i++) {
                            final Sprite partyMember = (Sprite) GameCanvas.levelItems.get(i);
                            if (partyMember.inParty) {
                                order[1] = partyMember.typeIndex;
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
                if (source == gameMenu) {
                    // 0 resumes the map, 1 and 2 open save and load, 3 settings, 4 the help text,
                    // and 5 returns to the title through resetState(0).
                    switch (data) {
                        case 0:
                            GameCanvas.state = 18;
                            gameMenu = null;
                            releaseImages();
                            break;
                        case 1:
                            showSaveMenu();
                            break;
                        case 2:
                            showLoadMenu();
                            break;
                        case 3:
                            openSettings();
                            break;
                        case 4:
                            // 故事背景与操作说明
                            helpText = splitText(" \n\n天地不仁，以万物为刍狗！十八年前鼎盛一时的新兴剑派--剑宗，"
                                    + "一夜之间从江湖上消失；剑宗宗门所在地拜剑山，亦被巨大的力量拦腰截断。"
                                    + "剑宗的殒落，成为武林数千年来最大的不解之谜。虽然江湖上初期有各种猜测，"
                                    + "但大陆上的各大门派，均对此事保持缄默，因此，此事不久便被世人所淡忘……"
                                    + "\n\n操作指南\n2键或上: 上边移动\n4键或左: 左边移动\n6键或右: 右边移动"
                                    + "\n8键或下: 下边移动\n5键或中键: 对话/确定\n左软键: 菜单\n右软键: 商店"
                                    + "\n本游戏支持触摸，点击屏幕对应选项选择。\n", SCREEN_W - displayWidth);
                            helpScrollY = 0;
                            helpScrollDone = false;
                            GameCanvas.state = 36;
                            helpFromTitle = false;
                            break;
                        case 5:
                            GameCanvas.state = -1;
                            GameUtil.collectGarbage();
                            resetState(0);
                            break;
                    }
                    break;
                }
                if (source == battleScreen.commandPanel) {
                    battleScreen.handleMenu(data);
                    break;
                }
                // A skill out of battle: the party's rows, then 说明 and 返回, as state 119 reads them.
                if (source == battleScreen.skillPanel && state == 12 && battleScreen.skillPanel.itemCount > 0) {
                    buyMenu = memberMenu(new String[]{RenderConfig.npcOptions[1], RenderConfig.npcOptions[2]});
                    state = 119;
                    break;
                }
                if (source == equipMenu) {
                    switch (data) {
                        case 0: {
                            if (hasEquipableItem()) {
                                equipMenu = null;
                                showEquipPick();
                            } else {
                                scriptRunner.showText("无其他可用装备", 0, false);
                            }
                            break;
                        }
                        case 1: {
                            // Removing a piece subtracts its effect before the slot is cleared,
                            // since applyEffect needs the item id.
                            equipSlot = equipSlotMenu.getSelectedIndex();
                            int memberId = getPartyMember(selectedSlot).typeIndex;
                            applyEffect(memberId, GameCanvas.equipped[memberId][equipSlot], equipSlot, -1);
                            equipped[memberId][equipSlot] = -1;
                            equipMenu = null;
                            refreshEquipSlots(selectedSlot);
                            equipSlotMenu.activate();
                            GameCanvas.state = 19;
                        }
                        break;
                    }
                    break;
                }
                if (source == itemMenu) {
                    // Only the first tab, itemMode 0, uses items from this list.
                    if (itemMode != 0) return;

                    int selectedItem = itemTypes[this.itemMenu.getSelectedIndex()];
                    if (selectedItem < 0 || GameCanvas.itemCounts[selectedItem] <= 0) {
                        break;
                    }
                    // Attributes above 17 apply without choosing a party member. Lower ones first
                    // open a member list (state 21) and are applied in the memberListMenu handler.
                    if (getAttribute(selectedItem, 1) > 17) {
                        itemUsable = true;
                        byte itemId = itemTypes[itemMenu.getSelectedIndex()];
                        // 战斗中不可使用
                        if (getAttribute(itemId, 1) == 18) {
                            if (battleRunning) {
                                itemUsable = false;
                                scriptRunner.showText("战斗中，无法使用该物品！", 1000, false);
                            }
                        }
                        // 非战斗状态不可使用
                        else if (getAttribute(itemId, 1) == 19) {
                            if (!battleRunning) {
                                itemUsable = false;
                                scriptRunner.showText("非战斗情况下，无法使用该物品！", 1000, false);
                            } else {
                                BattleScreen.showBars = true;
                            }
                        }

                        if (itemUsable) {
                            // At zero the count is clamped, and the slot is marked -1 in both
                            // itemTypes and cellTypes, so later selections treat it as empty.
                            if (--GameCanvas.itemCounts[itemId] <= 0) {
                                GameCanvas.itemCounts[itemId] = 0;
                                GameCanvas.itemTypes[itemMenu.getSelectedIndex()] = -1;
                                itemMenu.indexMap = GameCanvas.itemCounts;
                                itemMenu.cellTypes[itemMenu.getSelectedIndex()] = -1;
                                scrollText = null;
                                showMessage("没有任何物品", 0);
                            } else {
                                showMessage(itemNames[itemTypes[itemMenu.getSelectedIndex()]] + "x"
                                        + GameCanvas.itemCounts[itemTypes[itemMenu.getSelectedIndex()]]
                                        + "\n" + itemDescriptions[GameCanvas.itemTypes[itemMenu.getSelectedIndex()]], 0);
                            }

                            if (memberListMenu != null) {
                                memberListMenu = null;
                                GameUtil.collectGarbage();
                            }

                            itemMenu.activate();
                            state = 22;
                        }
                    } else {
                        memberListMenu = memberMenu(new String[0]);
                        state = 21;
                    }
                    break;
                }
                if (source == memberListMenu) {
                    byte itemId = itemTypes[itemMenu.getSelectedIndex()];
                   int characterIndex = memberListMenu.getSelectedIndex();

                    itemUsable = true;
                    // Attribute 1 selects the effect: 5 calls restoreHpWithItem, 6
                    // restoreMpWithItem, 7 both; 8 to 10 work only in battle; 11 to 15 add
                    // permanent bonuses outside battle; 16 and 17 revive in battle.
                    if (itemId >= 0 && getAttribute(itemId, 1) >= 5 && getAttribute(itemId, 1) <= 19) {
                        if (getAttribute(itemId, 1) == 5) {
                            restoreHpWithItem(characterIndex, itemId);
                        }  else if (getAttribute(itemId, 1) == 6) {
                            restoreMpWithItem(characterIndex, itemId);
                        } else if (getAttribute(itemId, 1) == 7) {
                            restoreHpWithItem(characterIndex, itemId);
                            restoreMpWithItem(characterIndex, itemId);
                        } else if (getAttribute(itemId, 1) <= 10) {
                            if (!battleRunning) {
                                itemUsable = false;
                                scriptRunner.showText("非战斗情况下，无法使用该物品！", 1000, false);
                            } else {
                                battleScreen.applyItem(characterIndex, itemId, getAttribute(itemId, 1) + 1);
                            }
                        } else if (getAttribute(itemId, 1) <= 15) {
                            if (!battleRunning) {
                                applyItemBonus(characterIndex, itemId, getAttribute(itemId, 1) - 10);
                            }else {
                                itemUsable = false;
                                scriptRunner.showText("战斗中，无法使用该物品！", 1000, false);
                            }
                        } else if (getAttribute(itemId, 1) <= 17) {
                            if (battleRunning) {
                                battleScreen.reviveUnit(characterIndex, getAttribute(itemId, 1) - 15);
                            }
                            else {
                                itemUsable = false;
                                scriptRunner.showText("非战斗情况下，无法使用该物品！", 1000, false);
                            }
                        }

                        if (itemUsable) {
                            itemCounts[itemId]--;
                            if (itemCounts[itemId] <= 0) {
                                itemCounts[itemId] = 0;
                                itemTypes[itemMenu.getSelectedIndex()] = -1;
                                itemMenu.indexMap = itemCounts;
                                itemMenu.cellTypes[itemMenu.getSelectedIndex()] = -1;
                                itemMenu.items[itemMenu.getSelectedIndex()] = "";
                                scrollText = null;
                                if (hasItemInRange(0)) {
                                    showItemMenu();
                                    showMessage(itemNames[itemTypes[itemMenu.getSelectedIndex()]] + "x"
                                            + itemCounts[itemTypes[itemMenu.getSelectedIndex()]]
                                            + "\n" + itemDescriptions[itemTypes[itemMenu.getSelectedIndex()]] , 0);
                                } else {
                                    itemMenu.visible = false;
                                    showMessage("没有任何物品", 0);
                                }
                            } else {
                                itemMenu.items[itemMenu.getSelectedIndex()] = itemNames[itemTypes[itemMenu.getSelectedIndex()]]
                                        + " x " + itemCounts[itemTypes[itemMenu.getSelectedIndex()]];
                                showMessage(itemNames[itemTypes[itemMenu.getSelectedIndex()]] + "x"
                                        + itemCounts[itemTypes[itemMenu.getSelectedIndex()]]
                                        + "\n" + itemDescriptions[itemTypes[itemMenu.getSelectedIndex()]], 0);
                            }
                        }
                    }
                    // In battle, using an item ends the active unit's turn: buffs tick, its action
                    // gauge is set to 150, the panels close and the battle continues in state 15.
                    if (itemUsable) {
                        if (battleRunning) {
                            battleScreen.tickBuffs(battleScreen.activeIndex);
                            battleScreen.actionGauge[battleScreen.activeIndex] = 300 >> 1;
                            battleScreen.clearPanels();
                            GameCanvas.state = 15;
                        } else {
                            if (memberListMenu != null) {
                                memberListMenu = null;
                                GameUtil.collectGarbage();
                            }
                            itemMenu.activate();
                            state = 22;

                        }
                    }
                    break;
                }
                if (source == equipPickMenu) {
                    equipSelected();
                    break;
                }
                if (source == tabMenu) {
                    // gameMenuIndex is the position chosen in the dialog menu.
                    gameMenuIndex = (byte) tabMenu.getSelectedIndex();
                    if (frameImage == null) {
                        frameImage = loadImageOrBlank("/fg.png");
                    }
                    if (menuTitleImage == null) {
                        menuTitleImage = loadImageOrBlank("/mt" + (gameMenuIndex + 1) + ".png");
                    }
                    openSelectedTab();
                }
                break;
            case 1:
                // Focus changes only refresh the description: equipment picks show the piece and
                // the level check, quests their names, items their descriptions.
                if (source == equipPickMenu) {
                    showEquipInfo(equipPickMenu);
                    break;
                }else if (source == questMenu) {
                    switch (data) {
                        case 0:
                            // Both branches show the mission behind the focused row.
                            showMessage(missionNames[missionIds[0]], 1);
                            break;
                        default:
                            showMessage(missionNames[missionIds[data]], 1);
                            break;
                    }
                    break;
                } else if (source == itemMenu) {
                    if (itemMenu.cellTypes[itemMenu.getSelectedIndex()] >= 0) {
                        switch (itemMode) {
                            case 0:
                                // Mode 0 maps the selection through itemTypes. Mode 1 uses cellTypes
                                // directly as the item id.
                                if (itemTypes[itemMenu.getSelectedIndex()] >= 0) {
                                    showMessage(itemNames[itemTypes[itemMenu.getSelectedIndex()]]
                                            + "\n" + itemDescriptions[itemTypes[itemMenu.getSelectedIndex()]], 0);
                                }
                                break;
                            case 1:
                                showMessage(itemNames[itemMenu.cellTypes[itemMenu.getSelectedIndex()]]
                                        + "\n" + itemDescriptions[itemMenu.cellTypes[itemMenu.getSelectedIndex()]], 0);
                                break;
                        }
                    } else {
                        scrollText = null;
                        showMessage("没有任何物品", 0);
                    }

                } // 处理技能菜单事件
                else if (source == battleScreen.skillPanel && state == 12) {
                    if (battleScreen.skillPanel.itemCount > 0) {
                        // The skill id comes from knownSkills, indexed by the member id and the list
                        // position.
                        battleScreen.skillId = battleScreen.knownSkills[((Sprite) party.get(selectedSlot)).typeIndex][battleScreen.skillPanel.getSelectedIndex()];
                        showMessage(skillNames[battleScreen.skillId], 3);
                    } else {
                        scrollText = null;
                        showMessage("还未习得任何技能", 3);
                    }
                } else if (source == shopController.itemMenu) {
                    // The price label depends on sellMode. The price and description use the same
                    // list index as the option handler.
                    String priceText = "";
                    if (shopController.sellMode == 1) {
                        String priceLine = priceText + "收购价：" + armValues[shopController.itemMenu.getSelectedIndex()] + "金币";
                        priceText = priceLine + "\n";
                    } else {
                        String priceLine = priceText + "售价：" + armValues[shopController.itemMenu.getSelectedIndex()] + "金币";
                        priceText = priceLine + "\n";
                    }
                    String message = priceText + itemDescriptions[armFlags[shopController.itemMenu.getSelectedIndex()]];
                    showMessage(message, 0);
                }

                break;
        }
    }

    /**
     * Closes a notice or message box. Focus returns to the first open panel among skills, member
     * list, items and battle commands, the notice is dropped and, outside battle, the runner
     * resumes. The state then goes back to mode, with the shop item list (112) and the save menu
     * (34) handled apart.
     */
    void cancelAction() {
        if (battleScreen.skillPanel != null) {
            battleScreen.skillPanel.activate();
            battleScreen.skillPanel.focusable = true;
        } else if (memberListMenu != null) {
            memberListMenu.activate();
        } else if (itemMenu != null) {
            itemMenu.activate();
        } else if (battleScreen.commandPanel != null) {
            battleScreen.commandPanel.activate();
        }

        noticeBox = null;
        idleTicks = 0;
        if (!battleRunning) {
            scriptRunner.setState(3);
        }
        GameUtil.collectGarbage();
        if (GameCanvas.mode == 112) {
            // After buying the item list stays; after selling the list is rebuilt from the shop's
            // first menu.
            if (shopController.sellMode == 0) {
                GameCanvas.state = 112;
                shopController.itemMenu.activate();
            } else {
                shopController.itemMenu = null;
                GameCanvas.state = 109;
                shopController.showItemDetail();
            }
        } else if (GameCanvas.mode == 34) {
            gameMenu = null;
            saveSlotMenu = null;
            GameCanvas.state = 18;
        } else {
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
                shopController.optionMenu.activate();
            }
            if (GameCanvas.mode == 120) {
                equipPickMenu.activate();
            }
            // Mode 19 also drops equipPickMenu before returning focus to the card buttons.
            if (GameCanvas.mode == 19) {
                equipPickMenu = null;
                equipSlotMenu.activate();
            }
            if (GameCanvas.mode == 121) {
                equipMenu.activate();
            }
        }

    }

    private void loadSaveSlot(int slot) {
        try {
            final RecordStore rs = RecordStore.openRecordStore("HTCS" + slot, true);
            if (rs.getNumRecords() <= 0) {
                saveSummaries[slot] = RenderConfig.storageSlotNames[slot] + "  " + "没有存档";
                rs.closeRecordStore();
                return;
            }
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bs = new ByteArrayInputStream(data);
            DataInputStream is = new DataInputStream(bs);
            // The reads below must follow the save layout field for field. Values that are read
            // and dropped still advance the stream, so removing or reordering any of them shifts
            // every later field. Only order, slotExp, slotLevels, savedMapName and slotMinutes are
            // kept.
            short entryCount = is.readShort();
            for (int n = 0; n < entryCount; n++) {
                is.readInt();
            }
            is.readShort();
            is.readShort();
            is.readShort();
            is.readShort();
            is.readByte();
            entryCount = is.readByte();
            for (int n = 0; n < entryCount; n++) {
                is.readInt();
            }
            is.read(new byte[is.readByte()]);
            is.read(new byte[is.readByte()]);
            is.readInt();
            for (int n = 0; n < GameCanvas.itemCounts.length; n++) {
                is.readInt();
            }
            // There are three party blocks, each with 5 + 40 + 40 bytes before the order byte.
            // order, slotExp and slotLevels need at least three entries.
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
                slotExp[n] = is.readLong();
                is.readLong();
                is.readLong();
                slotLevels[n] = is.readByte();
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
            savedMapName = is.readUTF();
            saveSummaries[slot] = RenderConfig.storageSlotNames[slot] + "  " + savedMapName;
            slotMinutes = is.readInt();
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
            GameUtil.collectGarbage();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public void keyReleased(int keyCode) {
        // 重置按下状态标志
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        fireHeld = false;
        slideChosen = false;

        if (GameCanvas.state == 18) {
            GameCanvas.actionHeld = false;
        }
    }

    // ScriptRunner 0x12 / 0x13 (script parameter, read by askMountMode / openShop)
    int scriptArg;
    // ScriptRunner 'O' (music id of the script; only /main.mid exists)
    int musicId;

    // ScriptRunner 0x13: opens the shop, scriptArg 0 = equipment, 1 = items
    public final void openShop(int index) {
        shopController.mode = scriptArg;
        shopController.showMainMenu();
    }

    // ScriptRunner 0x12: scriptArg 0 asks to enter the mount mode (state 107), any other value asks to leave it (state 108)
    public final void askMountMode(int index) {
        String[] options = new String[]{"是", "否"};
        if (scriptArg == 0) {
            this.confirmMenu = new GridMenu(null, options, 0, 40, 2, 1, 100);
            this.confirmMenu.centerX();
            state = 107;
        } else {
            this.optionMenu = new GridMenu(null, options, 0, 40, 2, 1, 100);
            this.optionMenu.centerX();
            state = 108;
        }
    }

    // ScriptRunner 0x02: a value above 0 covers the map scene with fadeColor, 0 removes it
    public final void setCutscene(int mode) {
        fadeActive = mode > 0;
    }

    // ScriptRunner 0x03: replaces the animation of the sprite titled name with <path>.a / <path>.png
    public final void setSpriteImage(String name, String path) {
        Sprite sprite = scriptRunner.getNpcByName(name);
        sprite.release();
        sprite.animation = loadAnimation(path + ".a", new String[]{path + ".png"});
    }

    // BattleScreen.enter/cleanup: map position of each party sprite, saved on entry and put back after the battle.
    static int[] savedPosX, savedPosY;

    // BattleScreen.handleResultKey: lines on the battle result page being shown (2, 1, 0 when the page turns).
    int pageLines;

    // BattleScreen.cleanup: battle background, dropped after the battle.
    Image background;

    // BattleScreen.resetBattle: battle data dropped when a lost battle is retried.
    Object battleCache;

    // BattleScreen.clearPanels: items of the sub-menu opened from the battle command menu.
    String[] subMenuItems;

    // BattleScreen.handleSkillKey: text lines of the skill tip, dropped with the tip.
    String[] tipLines;

    // BattleScreen.handlePointer: size of the tap box on a battle unit (centred on the sprite, bottom at its base).
    int hitWidth = 40;
    int hitHeight = 50;

    /** Screen to go back to when the pause screen (105) is left with the left soft key. */
    static byte pausedState;

    /**
     * Hidden by the platform (a call, say), outside a purchase and while keys are not locked (the
     * lock would also hold back the key that leaves 105): the game waits on state 105.
     */
    protected void hideNotify() {
        if (state != 105 && PayManager.selectedPay == -1 && !inputLocked) {
            pausedState = state;
            state = 105;
        }
    }

    Sprite getPartyMember(int index) {
        return (Sprite) party.get(index);
    }

    private void refreshEquipSlots(int partyIndex) {
        int memberId = getPartyMember(partyIndex).typeIndex;
        for (int slot = 0; slot < 5; slot++) {
            // Ids outside 0 to itemCounts.length - 1 show as -1. equipSlotMenu.cellTypes and
            // wornItemIds always receive the same value.
            if (GameCanvas.equipped[memberId][slot] >= 0
                    && GameCanvas.equipped[memberId][slot] < itemCounts.length) {
                equipSlotMenu.cellTypes[slot] = wornItemIds[slot]
                        = GameCanvas.equipped[memberId][slot];
            } else {
                equipSlotMenu.cellTypes[slot] = wornItemIds[slot] = -1;
            }
        }
    }

    Image arrowIcon;
    Image[] avatarImages = new Image[3];
    Image cardImage;
    int moveCount;
    String[] labelList;
    static String[] saveSummaries = new String[RenderConfig.storageSlotNames.length];
    public static Image cellCursorImage;
    public static Image barLabelsImage;
    public static Image bonusLabelsImage;
    public static Image levelLabelImage;
    byte kindColumn;
    byte roleColumn;

    void onSkillKey(int key) {
        // Left keys step to the previous party member, right keys to the next one
        if(key != 100002 && key != 52 && key != 49) {
            if(key == 100003 || key == 54 || key == 51) {
                this.selectedSlot++;
                if(this.selectedSlot >= party.size()) {
                    this.selectedSlot = 0;
                }

                battleScreen.openSkillMenu(this.selectedSlot, 0);
                // knownSkills is only indexed when the member knows a skill, since the selected
                // index means nothing for an empty list.
                if(battleScreen.skillPanel.itemCount > 0) {
                    battleScreen.skillId = battleScreen.knownSkills[((Sprite)party.get(this.selectedSlot)).typeIndex][battleScreen.skillPanel.getSelectedIndex()];
                    this.showMessage(skillNames[battleScreen.skillId], 3);
                } else {
                    this.scrollText = null;
                    this.showMessage("还未习得任何技能", 3);
                }
            }
        } else {
            --this.selectedSlot;
            if(this.selectedSlot < 0) {
                this.selectedSlot = party.size() - 1;
            }

            battleScreen.openSkillMenu(this.selectedSlot, 0);
            if(battleScreen.skillPanel.itemCount > 0) {
                battleScreen.skillId = battleScreen.knownSkills[((Sprite)party.get(this.selectedSlot)).typeIndex][battleScreen.skillPanel.getSelectedIndex()];
                this.showMessage(skillNames[battleScreen.skillId], 3);
            } else {
                this.scrollText = null;
                this.showMessage("还未习得任何技能", 3);
            }
        }

        // This runs after any member switch, so the key reaches whichever panel battleScreen.skillPanel
        // now holds.
        if(battleScreen.skillPanel != null) {
            battleScreen.skillPanel.handleKey(key);
            // Back keys leave the skill screen
            if(key == 100006 || key == -11) {
                // References are dropped before GameUtil.collectGarbage so the released images can be
                // reclaimed. Only then is the main menu rebuilt.
                this.releaseImages();
                this.selectedSlot = 0;
                battleScreen.skillPanel = null;
                GameUtil.collectGarbage();
                this.openMainMenu();
            }
        }

    }

    void onTabMenuKey(int key) {
        if(this.tabMenu != null) {
            this.tabMenu.handleKey(key);
        }

        if(key == 100006 || key == -11) {
            this.releaseImages();
            this.tabMenu = null;
            System.gc();
            state = 18;
        }

    }

    private final void onItemKey(int key) {
        if(key != 100002 && key != 52 && key != 49) {
            if(key == 100003 || key == 54 || key == 51) {
                ++this.itemMode;
                if(this.itemMode > 2) {
                    this.itemMode = 0;
                }

                switch(this.itemMode) {
                case 0:
                    if(this.hasItemInRange(0)) {
                        this.showItemMenu();
                        this.showMessage(itemNames[itemTypes[this.itemMenu.getSelectedIndex()]] + "x" + itemCounts[itemTypes[this.itemMenu.getSelectedIndex()]] + "\n" + itemDescriptions[itemTypes[this.itemMenu.getSelectedIndex()]], 0);
                        break;
                    }
                    this.showMessage("没有任何物品", 0);
                    break;
                case 1:
                    this.showEquipmentTab();
                    break;
                case 2:
                    this.showMiscItemsTab();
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
                if(this.hasItemInRange(0)) {
                    this.showItemMenu();
                    this.showMessage(itemNames[itemTypes[this.itemMenu.getSelectedIndex()]] + "x" + itemCounts[itemTypes[this.itemMenu.getSelectedIndex()]] + "\n" + itemDescriptions[itemTypes[this.itemMenu.getSelectedIndex()]], 0);
                    break;
                }
                this.itemMenu = null;
                this.showMessage("没有任何物品", 0);
                break;
            case 1:
                this.showEquipmentTab();
                break;
            case 2:
                this.showMiscItemsTab();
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
            if(this.itemMenu != null) {
                this.itemMenu.image = null;
                this.itemMenu = null;
            }

            GameUtil.collectGarbage();
            if(this.battleRunning) {
                state = 15;
            } else {
                this.openMainMenu();
            }
        }

    }

    public boolean hasEquipableItem() {
        int slot = this.equipSlotMenu.getSelectedIndex();
        int roleType = this.getPartyMember(this.selectedSlot).typeIndex;
        int start = 0;
        // Ids 0 to 89 are equipment. The attribute picked by kindColumn is matched against the
        // slot, and the one picked by roleColumn against the role.
        int end = 90;
        int count = 0;
        refreshItemCounts();

        // Attribute 9 marks equipment that fits every role
        for(int id = start; id < end; ++id) {
            if(armLevels[id] > 0 && getAttribute(id, this.kindColumn) == slot && (getAttribute(id, this.roleColumn) == roleType || getAttribute(id, this.roleColumn) == 9)) {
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
        // reaches equipSlotMenu below.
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

        if(this.equipSlotMenu != null) {
            this.equipSlotMenu.handleKey(key);
        }

        if(key != 100005 && key != 100004 && key != 53) {
            if(key == 100006 || key == -11) {
                this.releaseImages();
                this.dialogBox2 = null;
                // equipSlotMenu is used without a null check, so this screen expects it to exist.
                // openEquipScreen creates it.
                this.equipSlotMenu.image = null;
                this.equipSlotMenu = null;
                this.selectedSlot = 0;
                GameUtil.collectGarbage();
                this.openMainMenu();
            }
        } else {
            this.equipSlot = this.equipSlotMenu.getSelectedIndex();
            int roleType = this.getPartyMember(this.selectedSlot).typeIndex;
            if(equipped[roleType][this.equipSlot] == -1) {
                if(this.hasEquipableItem()) {
                    this.showEquipPick();
                } else {
                    this.scriptRunner.showText("无可用装备", 0, false);
                }
            } else {
                this.showEquipOptions();
            }
        }

    }

    void refreshItemCounts() {
        int i = 0;
        int slot = 0;

        for(i = 0; i < armLevels.length; ++i) {
            armLevels[i] = itemCounts[i];
        }

        // Equipped pieces are not available in the inventory
        for(i = 0; i < 3; ++i) {
            for(slot = 0; slot < equipSlotCount; ++slot) {
                if(equipped[i][slot] >= 0 && equipped[i][slot] < 90) {
                    --armLevels[equipped[i][slot]];
                }
            }
        }

    }

    void showEquipInfo(GridMenu panel) {
        int index = panel.getSelectedIndex();
        int roleType = this.getPartyMember(this.selectedSlot).typeIndex;
        int requiredLevel = getAttribute(equipList[index], 6);
        String status;
        if(levels[roleType] >= requiredLevel) {
            status = "可以装备";
        } else {
            status = "无法装备";
        }

        this.refreshItemCounts();
        this.showMessage(itemNames[equipList[index]] + "x" + armLevels[equipList[index]] + "：" + "\n" + itemDescriptions[equipList[index]] + "\n" + status, 2);
    }

    void equipSelected() {
        this.equipSlot = this.equipSlotMenu.getSelectedIndex();
        int index = this.equipPickMenu.getSelectedIndex();
        int roleType = this.getPartyMember(this.selectedSlot).typeIndex;
        int requiredLevel = getAttribute(equipList[index], 6);
        byte previous = equipped[roleType][this.equipSlot];
        if(levels[roleType] < requiredLevel) {
            this.scriptRunner.showText("等级不足无法装备", 0, false);
        } else {
            applyEffect(roleType, previous, this.equipSlot, -1);
            equipped[roleType][this.equipSlot] = equipList[index];
            applyEffect(roleType, equipped[roleType][this.equipSlot], this.equipSlot, 1);
            this.refreshEquipSlots(this.selectedSlot);
            this.equipSlotMenu.activate();
            state = 19;
            this.scriptRunner.showText("装备成功！", 0, false);
        }
    }

    private final void openMainMenu() {
        int lastIndex = 0;
        if(this.tabMenu != null) {
            lastIndex = this.tabMenu.selectedIndex;
        }

        this.tabMenu = new GridMenu(null, RenderConfig.tabNames, 0, 0, 5, 1, 100);
        this.tabMenu.selectedIndex = lastIndex;
        this.tabMenu.activate();
        this.tabMenu.centerY();
        this.tabMenu.centerX();
        mode = 18;
        state = 7;
    }

    /**
     * gameMenuIndex selects what opens: 0 the equipment screen, 1 items, 2 skills, 3 the quest list, 4
     * the help menu.
     */
    void openSelectedTab() {
        switch(this.gameMenuIndex) {
        case 0:
            this.openEquipScreen();
            this.loadRoleImage();
            break;
        case 1:
            this.openItemScreen();
            break;
        case 2:
            this.openSkillScreen();
            break;
        case 3:
            this.showQuestMenu();
            break;
        case 4:
            this.showGameMenu();
            break;
        default:
            break;
        }

    }

    private final void openEquipScreen() {
        for(int index = 0; index < this.avatarImages.length; ++index) {
            if(index < party.count) {
                Sprite member = (Sprite)party.get(index);
                if(this.avatarImages[index] == null) {
                    this.avatarImages[index] = this.loadImageOrBlank("/head_" + member.typeIndex + ".png");
                }
            }
        }

        if(cellCursorImage == null) {
            cellCursorImage = this.loadImageOrBlank("/armf.png");
        }

        if(armRoleImage == null) {
            armRoleImage = this.loadImageOrBlank("/armrole.png");
        }

        if(this.armImage == null) {
            this.armImage = this.loadImageOrBlank("/arm.png");
        }

        for(int index = 0; index < digitImages.length; ++index) {
            if(digitImages[index] == null) {
                digitImages[index] = this.loadImageOrBlank("/num1_" + index + ".png");
            }
        }

        if(this.cardImage == null) {
            this.cardImage = this.loadImageOrBlank("/name.png");
        }

        if(barLabelsImage == null) {
            barLabelsImage = this.loadImageOrBlank("/armdata1.png");
        }

        if(bonusLabelsImage == null) {
            bonusLabelsImage = this.loadImageOrBlank("/armdata2.png");
        }

        if(levelLabelImage == null) {
            levelLabelImage = this.loadImageOrBlank("/armdata3.png");
        }

        if(this.arrowIcon == null) {
            this.arrowIcon = this.loadImageOrBlank("/arrow13.png");
        }

        this.equipSlotMenu = new GridMenu(this.armImage, this.wornItemIds, 8, 15, 0, 0, 3, 2);
        this.equipSlotMenu.setOffset(this.equipSlotOffsets, this.equipPanelOrigin);
        this.equipSlotMenu.activate();
        this.equipSlotMenu.animate = false;
        this.equipSlotMenu.gridLayout = true;
        this.refreshEquipSlots(0);
        mode = 18;
        state = 19;
    }

    public final void openItemScreen() {
        if(this.goldPanelImage == null) {
            this.goldPanelImage = this.loadImageOrBlank("/km.png");
        }

        if(this.menuTitleImage == null) {
            // When openSelectedTab calls this with gameMenuIndex 1, this loads "/mt2.png".
            this.menuTitleImage = this.loadImageOrBlank("/mt" + (this.gameMenuIndex + 1) + ".png");
        }

        if(this.armImage == null) {
            this.armImage = this.loadImageOrBlank("/arm.png");
        }

        if(this.frameImage == null) {
            this.frameImage = this.loadImageOrBlank("/fg.png");
        }

        if(digitImages[1] == null) {
            digitImages[1] = this.loadImageOrBlank("/num1_1.png");
        }

        if(arrowImage == null) {
            arrowImage = this.loadImageOrBlank("/itemTitle.png");
        }

        if(this.arrowIcon == null) {
            this.arrowIcon = this.loadImageOrBlank("/arrow13.png");
        }

        this.itemMode = 0;
        if(this.hasItemInRange(0)) {
            this.showItemMenu();
            this.showMessage(itemNames[itemTypes[this.itemMenu.getSelectedIndex()]] + "×" + itemCounts[itemTypes[this.itemMenu.getSelectedIndex()]] + "\n" + itemDescriptions[itemTypes[this.itemMenu.getSelectedIndex()]], 0);
        } else {
            this.showMessage("没有任何物品", 0);
        }

        state = 22;
    }

    private final void openSkillScreen() {
        for(int index = 0; index < this.avatarImages.length; ++index) {
            if(index < party.count) {
                Sprite member = (Sprite)party.get(index);
                if(this.avatarImages[index] == null) {
                    this.avatarImages[index] = this.loadImageOrBlank("/head_" + member.typeIndex + ".png");
                }
            }
        }

        for(int index = 0; index < 4; ++index) {
            if(digitImages[index] == null) {
                digitImages[index] = this.loadImageOrBlank("/num1_" + index + ".png");
            }
        }

        if(this.cardImage == null) {
            this.cardImage = this.loadImageOrBlank("/name.png");
        }

        if(barLabelsImage == null) {
            barLabelsImage = this.loadImageOrBlank("/armdata1.png");
        }

        if(levelLabelImage == null) {
            levelLabelImage = this.loadImageOrBlank("/armdata3.png");
        }

        if(this.arrowIcon == null) {
            this.arrowIcon = this.loadImageOrBlank("/arrow13.png");
        }

        mode = 18;
        battleScreen.openSkillMenu(0, 0);
        if(battleScreen.skillPanel.itemCount > 0) {
            battleScreen.skillId = battleScreen.knownSkills[((Sprite)party.get(this.selectedSlot)).typeIndex][battleScreen.skillPanel.getSelectedIndex()];
            this.showMessage(skillNames[battleScreen.skillId], 3);
        } else {
            this.scrollText = null;
            this.showMessage("还未习得任何技能", 3);
        }

    }

    void showQuestMenu() {
        if (this.missionCount == 0) return;
        String[] entries = new String[this.missionCount];
        entries[0] = "剧情任务";
        this.questMenu = new GridMenu(null, entries, 0, offsetY + 42, entries.length >= 3 ? 3 : entries.length, 1, 98);
        this.questMenu.cellHeight = 20;
        this.questMenu.centerX();
        this.questMenu.activate();
        this.questMenu.animate = false;
        this.showMessage(this.missionNames[this.missionIds[0]], 1);
        mode = 18;
        state = 20;
    }

    void showGameMenu() {
        this.gameMenu = new GridMenu(null, RenderConfig.gameMenuItems, 0, 0, 6, 1, 110);
        this.gameMenu.animate = false;
        this.gameMenu.activate();
        this.gameMenu.centerY();
        this.gameMenu.centerX();
        mode = 18;
        state = 14;
    }

    private final GridMenu buildItemMenu() {
        byte[] ids = this.collectAvailableIndexes();
        String[] names = this.buildItemNames(this.itemMode);
        GridMenu panel = new GridMenu(names, this.armImage, ids, 8, 15, 23 + areaOffsetX, 61 + offsetY, 3, 1, 130);
        panel.cellHeight = 18;
        panel.animate = false;
        return panel;
    }

    void showEquipOptions() {
        String[] options = new String[RenderConfig.equipOptions.length];

        for(int index = 0; index < RenderConfig.equipOptions.length; ++index) {
            options[index] = RenderConfig.equipOptions[index];
        }

        this.equipMenu = new GridMenu(null, options, 0, 40, 2, 1, 100);
        this.equipMenu.centerX();
        this.equipMenu.centerY();
        state = 121;
    }

    void showSaveMenu() {
        int maxWidth = 0;
        int index = 0;
        int width = 0;

        for(index = 0; index < RenderConfig.storageSlotNames.length; ++index) {
            this.loadSaveSlot(index);
            width = font.stringWidth(saveSummaries[index]);
            maxWidth = width > maxWidth ? width : maxWidth;
        }

        this.saveSlotMenu = new GridMenu(null, saveSummaries, 0, 0, 3, 1, maxWidth);
        this.saveSlotMenu.animate = false;
        this.saveSlotMenu.leftAligned = true;
        this.saveSlotMenu.centerY();
        this.saveSlotMenu.centerX();
        this.saveSlotMenu.activate();
        mode = 14;
        state = 34;
    }

    void openSettings() {
        mode = state;
        state = 33;
    }

    void showSellMenu() {
        this.choiceMenu = new GridMenu(null, RenderConfig.npcOptions, 0, 40, 3, 1, 100);
        this.choiceMenu.centerX();
        state = 113;
    }

    public final void showSystemMenu() {
        String[] options = new String[2];
        options[0] = "即时复活";
        if(this.battleScreen.arena) {
            options[1] = "退出训练";
        } else {
            options[1] = "退出游戏";
        }

        this.arenaMenu = new GridMenu(null, options, 0, 40, 2, 1, 100);
        this.arenaMenu.centerX();
        state = 116;
    }

    public final void showResetMenu() {
        this.arenaScene = new GridMenu(null, RenderConfig.enterOptions, 0, 40, 3, 1, 100);
        this.arenaScene.centerX();
        state = 123;
    }

    int countPayOptions() {
        // The first entry and the last two are always offered
        int count = 1;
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
            entries[index] = RenderConfig.shopItems[this.itemIndexes[index]];
        }

        this.nextButton = new GridMenu(null, entries, 240 - width >> 1, 40, this.itemIndexes.length >= 5 ? 5 : this.itemIndexes.length, 1, width);
        this.nextButton.centerX();
        state = 114;
    }

    private final void showConfirmMenu() {
        String[] options = null;
        if(RenderConfig.levelCosts[this.rank] > 1) {
            options = new String[]{"获取", "返回"};
        } else {
            options = new String[]{"获取", "返回"};
        }

        this.confirmMenu2 = new GridMenu(null, options, 95, 40, options.length, 1, 50);
        this.confirmMenu2.centerX();
        state = 115;
    }

    void showLoadMenu() {
        int maxWidth = 0;
        int index = 0;
        int width = 0;

        for(index = 0; index < RenderConfig.storageSlotNames.length; ++index) {
            this.loadSaveSlot(index);
            width = font.stringWidth(saveSummaries[index]);
            maxWidth = width > maxWidth ? width : maxWidth;
        }

        maxWidth += 6;
        this.loadSlotMenu = new GridMenu(null, saveSummaries, 0, 0, 3, 1, maxWidth);
        this.loadSlotMenu.animate = false;
        this.loadSlotMenu.leftAligned = true;
        this.loadSlotMenu.centerY();
        this.loadSlotMenu.centerX();
        this.loadSlotMenu.activate();
        mode = state;
        state = 35;
    }

    public final void showLabelMenu() {
        String[] labels = new String[this.labelCount];

        // Copies the first labelCount labels, so labelList must hold at least that many.
        for(int index = 0; index < this.labelCount; ++index) {
            labels[index] = this.labelList[index];
        }

        this.hudWidget = new GridMenu(null, labels, 0, 40, this.labelCount, 1, 130);
        this.hudWidget.centerX();
        state = 106;
    }

    private final byte[] collectEquipable() {
        int slot = this.equipSlotMenu.getSelectedIndex();
        int roleType = this.getPartyMember(this.selectedSlot).typeIndex;
        int start = 0;
        int end = 90;
        int count = 0;
        byte[] found = new byte[90];
        refreshItemCounts();

        for(int id = start; id < end; ++id) {
            if(armLevels[id] > 0 && getAttribute(id, this.kindColumn) == slot && (getAttribute(id, this.roleColumn) == roleType || getAttribute(id, this.roleColumn) == 9)) {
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

    byte[] collectAllEquipment() {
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

    byte[] collectMiscItems() {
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
        this.equipPickMenu = new GridMenu(this.armImage, this.equipList, 8, 15, 41 + areaOffsetX, 80 + offsetY, 1, 5);
        this.equipPickMenu.cellWidth = 19;
        this.equipPickMenu.cellHeight = 19;
        this.equipPickMenu.animate = false;
        this.equipPickMenu.activate();
        this.showEquipInfo(this.equipPickMenu);
        mode = 19;
        state = 120;
    }
    String caption;
    static String[] noticeLines;
    static String musicFile;
    Image titleImage;
    static Image faceImage;
    private static int[] overlayX = new int[20];
    private static int[] overlayY = new int[20];
    private static int[] overlayTransform = new int[20];
    static boolean blankBackground = false;
    public boolean fadeActive;
    public int fadeColor;
    int flashDuration;
    int flashFrame;
    GridMenu noticeBox;

    private final void showEquipmentTab() {

        byte[] ids = collectAllEquipment();
        if (ids != null) {
            String[] lines = new String[ids.length];
            refreshItemCounts();

            for (int index = 0; index < ids.length; ++index) {
                lines[index] = itemNames[ids[index]] + " x " + armLevels[ids[index]];
            }

            // The menu position follows the areaOffsetX and offsetY offsets.
            this.itemMenu = new GridMenu(lines, armImage, ids, 8, 15, 23 + areaOffsetX, 61 + offsetY, 3, 1, 130);
            this.itemMenu.animate = false;
            this.itemMenu.cellHeight = 18;
            showMessage(itemNames[ids[0]] + "\n" + itemDescriptions[ids[0]], 1);
        } else {
            this.itemMenu = null;
            showMessage("没有任何物品", 0);
        }
    }

    private final void showMiscItemsTab() {

        // Same as showEquipmentTab except for the id source.
        byte[] ids = collectMiscItems();
        if (ids != null) {
            String[] lines = new String[ids.length];
            refreshItemCounts();

            for (int index = 0; index < ids.length; ++index) {
                lines[index] = itemNames[ids[index]] + " x " + armLevels[ids[index]];
            }

            this.itemMenu = new GridMenu(lines, armImage, ids, 8, 15, 23 + areaOffsetX, 61 + offsetY, 3, 1, 130);
            this.itemMenu.animate = false;
            this.itemMenu.cellHeight = 18;
            showMessage(itemNames[ids[0]] + "\n" + itemDescriptions[ids[0]], 1);
        } else {
            this.itemMenu = null;
            showMessage("没有任何物品", 0);
        }
    }

    void releaseImages() {
        for (int index = 0; index < digitImages.length; ++index) {
            digitImages[index] = null;
        }

        armImage = null;
        // Static images are cleared too, so they must be reloaded before the next screen that
        // draws them. titleImage, faceImage and iconImages are kept.
        cellCursorImage = null;
        armRoleImage = null;
        menuTitleImage = null;
        frameImage = null;
        goldPanelImage = null;
        arrowIcon = null;
        arrowImage = null;
        barLabelsImage = null;
        bonusLabelsImage = null;
        levelLabelImage = null;
        cardImage = null;

        for (int index = 0; index < avatarImages.length; ++index) {
            avatarImages[index] = null;
        }

        GameUtil.collectGarbage();
    }

    void restoreHpWithItem(int slot, int itemId) {
        if (battleRunning) {
            // In battle the slot indexes BattleScreen.heroUnits and actor.index picks the stat row.
            // Outside battle the slot indexes party and typeIndex picks it.
            Actor actor = BattleScreen.heroUnits[slot];
            if (!actor.knockedOut) {
                int actorIndex = actor.index;
                atkBonus[actorIndex] += getAttribute(itemId, 7);
                if (atkBonus[actorIndex] > attack[actorIndex]) {
                    atkBonus[actorIndex] = attack[actorIndex];
                }
            } else {
                String msg = "无法对" + actor.name + "" + "使用该物品！";
                this.itemUsable = false;
                this.scriptRunner.showText(msg, 1000, false);
            }
        } else {
            int typeIdx = ((Sprite) party.get(slot)).typeIndex;
            atkBonus[typeIdx] += getAttribute(itemId, 7);
            if (atkBonus[typeIdx] > attack[typeIdx]) {
                atkBonus[typeIdx] = attack[typeIdx];
            }

        }
    }

    void restoreMpWithItem(int slot, int itemId) {
        if (battleRunning) {
            Actor actor = BattleScreen.heroUnits[slot];
            if (!actor.knockedOut) {
                int typeIndex = actor.index;
                // Same rule as restoreHpWithItem, but currentMp is capped at defense.
                currentMp[typeIndex] += getAttribute(itemId, 8);
                if (currentMp[typeIndex] > defense[typeIndex]) {
                    currentMp[typeIndex] = defense[typeIndex];
                }
            } else {
                String msg = "无法对" + actor.name + "" + "使用该物品！";
                this.itemUsable = false;
                this.scriptRunner.showText(msg, 1000, false);
            }
        } else {
            int memberTypeIndex = ((Sprite) party.get(slot)).typeIndex;
            currentMp[memberTypeIndex] += getAttribute(itemId, 8);
            if (currentMp[memberTypeIndex] > defense[memberTypeIndex]) {
                currentMp[memberTypeIndex] = defense[memberTypeIndex];
            }
        }
    }

    void applyItemBonus(int slot, int itemId, int bonusType) {
        if (battleRunning) {
            this.itemUsable = false;
            this.scriptRunner.showText("无法使用该物品！", 1000, false);
        } else {
            int memberTypeIndex = ((Sprite) party.get(slot)).typeIndex;
            if (levels[memberTypeIndex] >= getAttribute(itemId, 6)) {
                if (bonusType == 1) {
                    int oldValue = attack[memberTypeIndex];
                    attack[memberTypeIndex] = oldValue + getAttribute(itemId, 7);
                } else if (bonusType == 2) {
                    int oldValue = defense[memberTypeIndex];
                    defense[memberTypeIndex] = oldValue + getAttribute(itemId, 8);
                } else if (bonusType == 3) {
                    int oldValue = bonusStats[memberTypeIndex][0];
                    bonusStats[memberTypeIndex][0] = oldValue + getAttribute(itemId, 9);
                } else if (bonusType == 4) {
                    int oldValue = bonusStats[memberTypeIndex][1];
                    bonusStats[memberTypeIndex][1] = oldValue + getAttribute(itemId, 10);
                } else if (bonusType == 5) {
                    int oldValue = bonusStats[memberTypeIndex][2];
                    bonusStats[memberTypeIndex][2] = oldValue + getAttribute(itemId, 11);
                }
            } else {
                this.itemUsable = false;
                this.scriptRunner.showText("等级不足，无法使用！", 1000, false);
            }

        }
    }

    public final void addOverlayImage(String path, int x, int y, int layer) {
        overlayTransform[imageSlotCount] = layer;
        frames[imageSlotCount] = loadImageOrBlank(path);
        overlayX[imageSlotCount] = x;
        overlayY[imageSlotCount] = y;
        ++imageSlotCount;
    }

    // Each party member follows the leader's trail, four steps behind the one before.
    void shiftHistoryRows() {
        for (int index = statValues.length - 1; index > 0; --index) {
            statValues[index][0] = statValues[index - 1][0];
            statValues[index][1] = statValues[index - 1][1];
            statValues[index][2] = statValues[index - 1][2];
        }

        statValues[0][0] = player.x;
        statValues[0][1] = player.y;
        statValues[0][2] = player.facing;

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
            // positive count qualify. The attribute index is kindColumn.
            if ((mask == 0 && getAttribute(index, kindColumn) >= 5 && getAttribute(index, kindColumn) <= 19 || mask == 1 && getAttribute(index, kindColumn) > 19 || mask == 2 && getAttribute(index, kindColumn) < 5) && itemCounts[index] > 0) {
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

    boolean hasArrived(Sprite sprite) {
        return sprite.x % Grid.tileWidth == 0 && sprite.y % Grid.tileHeight == 0;
    }

    void moveSprite(Sprite sprite, int distance) {
        if (canMoveTo(sprite)) {
            switch (sprite.facing) {
                case 0:
                    sprite.y -= distance;
                    break;
                case 1:
                    sprite.y += distance;
                    break;
                case 2:
                    sprite.x -= distance;
                    break;
                case 3:
                    sprite.x += distance;
                    break;
            }
        }
    }

    public final void onMountChoice(int mode) {
        if (mode == 0) {
            if (!firstRun) {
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

    void onDismountChoice(int mode) {
        // Undoes onMountChoice only when firstRun was set: it restores the player's own animation and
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
        if (state != 16) {
            state = 18;
        }
    }

    static void drawImageAt(Graphics graphics, Image image, int x, int y, int transform) {
        GameUtil.drawClipped(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y);
    }

    public synchronized void flushScreen() {
        repaint();
        serviceRepaints();
    }

    void playBackgroundMusic() {
        if (volume > 0 && music == null) {
            musicFile = "/main.mid";
            music = new MusicPlayer(musicFile, -1);
            music.setVolume(volume);
            music.start();
        }

    }

    void checkMusicVolume() {
        if (volume > 0) {
            ;
        }

    }

    public static final Image loadImageOrBlank(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("loadImage(String path)");
            return Image.createImage(2, 2);
        }
    }

    public static Image loadImageOrCached(String name) {
        Image image;
        if (ScriptRunner.scenePack != null && ScriptRunner.scenePack.hasResource(name)) {
            image = ScriptRunner.scenePack.getImage(name);
        } else {
            image = loadImageOrBlank(name);
        }

        return image;
    }

    public static final Sprite2 loadAnimation(String name, String[] sprites) {
        Sprite2 sprite;
        if (ScriptRunner.scriptResourcePack != null && ScriptRunner.scriptResourcePack.hasResource(name)) {
            sprite = ScriptRunner.scriptResourcePack.getAnimation(name, sprites);
        } else {
            System.out.println("fileName :: " + name);
            System.out.println("imgs :: " + sprites.length + " :: " + sprites[0]);
            sprite = Sprite2.loadResource(name, sprites);
        }

        return sprite;
    }

    static void clearScene() {
        for (int index = 0; index < party.size(); ++index) {
            ((Sprite) party.get(index)).release();
        }

        party.clear();

        for (int index = 0; index < levelItems.size(); ++index) {
            ((Sprite) levelItems.get(index)).release();
        }

        levelItems.clear();

        // BattleScreen.foeUnits has three slots. Empty slots are skipped and released ones are
        // nulled.
        for (int index = 0; index < 3; ++index) {
            if (BattleScreen.foeUnits[index] != null) {
                BattleScreen.foeUnits[index].release();
                BattleScreen.foeUnits[index] = null;
            }
        }

        imageCache.clear();
        GameUtil.collectGarbage();
    }

    private final void walkByHeldKey() {
        // Only one direction is applied per call, in the order upHeld, rightHeld, leftHeld,
        // downHeld.
        if (upHeld) {
            walkPlayer(0);
        } else if (rightHeld) {
            walkPlayer(3);
        } else if (leftHeld) {
            walkPlayer(2);
        } else if (downHeld) {
            walkPlayer(1);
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
                if (BattleScreen.state != 6 && BattleScreen.state != 2) {
                    if (this.battleScreen.autoAttackOn) {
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

        int sftLabelY = SCREEN_H - fontHeight;
        if (this.battleRunning) {
            sftLabelY = SCREEN_H - fontHeight;
        }

        g.setColor(0);
        if (leftLabel != null) {
            g.drawString(leftLabel, 2, sftLabelY - 2, 20);
        }

        if (rightLabel != null) {
            g.drawString(rightLabel, SCREEN_W - font.stringWidth(rightLabel) - 2, sftLabelY - 2, 20);
        }

        g.setColor(16777215);
        if (leftLabel != null) {
            g.drawString(leftLabel, 3, sftLabelY - 1, 20);
        }

        if (rightLabel != null) {
            g.drawString(rightLabel, SCREEN_W - font.stringWidth(rightLabel) - 1, sftLabelY - 1, 20);
        }

    }

    // Draws the level's sprites sorted by their base line, top to bottom.
    private final void drawSortedSprites(Graphics g) {
        int[] sortCoords = new int[levelItems.size()];
        int[] sortIndices = new int[levelItems.size()];

        for (int index = 0; index < sortCoords.length; ++index) {
            sortCoords[index] = ((Sprite) levelItems.get(index)).y + ((Sprite) levelItems.get(index)).animation.baseLine;
            sortIndices[index] = index;
        }

        // Selection sort on the base line (y + animation.baseLine), ascending, so sprites lower on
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

            sortCoords[minPos] = sortCoords[pass];
            sortCoords[pass] = minCoord;
            sortIndices[minPos] = sortIndices[pass];
            sortIndices[pass] = minIndex;
        }

        for (int order = 0; order < sortIndices.length; ++order) {
            Sprite sprite = (Sprite) levelItems.get(sortIndices[order]);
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
        if (RenderConfig.offsetMode == 1 && (screenOffsetX != 0 || screenOffsetY != 0)) {
            GameUtil.drawBox(g, 0, 0, getWidth(), getHeight(), 0, true);
            g.translate(screenOffsetX, screenOffsetY);
        }

        g.setFont(font);
        if (mapView != null) {
            mapView.setViewPosition(-cameraX, -cameraY);
        }

        switch (state) {
            case 1:
                drawTitle(g);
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
                if (!this.battleRunning && (state != 33 || mode != 1)) {
                    // Particles spawn only on every eighth tick of frameCounter, and only while
                    // weatherType is positive.
                    if (this.weatherType > 0 && frameCounter % 8 == 0) {
                        this.createParticleEffect();
                    }

                    GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);

                    int overlayLeft;
                    if (mapView != null) {
                        mapView.draw(g, 0, 0);
                    }

                    for (int slot = 0; slot < this.imageSlotCount; ++slot) {
                        if (frames[slot] != null) {
                            overlayLeft = overlayX[slot] + this.levelIndex;
                            int overlayTop = overlayY[slot] + this.pageCount;
                            GameUtil.drawClipped(g, frames[slot], 0, 0, frames[slot].getWidth(), frames[slot].getHeight(), overlayTransform[slot], overlayLeft, overlayTop);
                        }
                    }

                    overlayLeft = 0;
                    if (RenderConfig.offsetMode == 1) {
                        g.setClip(0, 0, SCREEN_W, SCREEN_H);
                    }

                    drawSortedSprites(g);
                    if (mapView != null) {
                        mapView.drawOverlay(g, 0, 0);
                    }

                    if (this.fadeActive) {
                        GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, this.fadeColor, true);
                    }

                    if (this.flashActive && this.flashFrame < this.flashDuration) {
                        if (frameCounter % 2 == 1) {
                            GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 16777215, true);
                        }

                        ++this.flashFrame;
                    }

                    int shownX;
                    if (this.cursorY != 0) {
                        if (frameCounter % 2 == 0) {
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
                        drawOutlinedText(g, this.mapName, SCREEN_W - font.stringWidth(this.mapName) - 3, 2, 0, 16776960);
                    }
                }
                break;
            case 105:
                GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);
                String[] lines = splitText("游戏暂停\n按左软键返回\n\n如果您在打电话，请在挂断电话后返回游戏！\n", SCREEN_W);

                for (int i = 0; i < lines.length; ++i) {
                    drawOutlinedText(g, lines[i], (SCREEN_W - font.stringWidth(lines[i])) / 2, (SCREEN_H - lines.length * 22) / 2 + i * 22, 16776960, 0);
                }
        }

        for (int effect = 0; effect < this.effectList.size(); ++effect) {
            ((ParticleSystem) this.effectList.get(effect)).render(g);
        }

        if (this.battleRunning && state != 105) {
            if (blankBackground) {
                GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);
            } else {
                this.mapView.draw(g, 0, 0);
            }

            this.battleScreen.paint(g);
        }

        switch (state) {
            case 0:
                GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 16777215, true);
                if (titleImage != null) {
                    g.drawImage(titleImage, (SCREEN_W - titleImage.getWidth()) / 2, (SCREEN_H - titleImage.getHeight()) / 2, 20);
                    int barWidth = 180;
                    int barHeight = 8;
                    int barX = SCREEN_W - barWidth >> 1;
                    int barY = SCREEN_H - barHeight - 5;
                    GameUtil.drawBox(g, barX, barY, barWidth, barHeight, 10131608, false);
                    GameUtil.drawBox(g, barX + 2, barY + 2, (barWidth - 3) * loadProgress / 25, barHeight - 3, 8486010, true);
                }
                break;
            case 2:
                this.drawIntro(g);
                break;
            case 7:
                this.drawPopupMenu(g);
                break;
            case 8:
                if (state == 8) {
                    for (int itemIndex = 0; itemIndex < levelItems.count; ++itemIndex) {
                        Sprite entity = (Sprite) levelItems.get(itemIndex);
                        if (entity.title.equals(caption) && speakerEmote > 0) {
                            // faceImage is split into 7 equal cells, and speakerEmote 1..7 picks
                            // cell speakerEmote - 1. For example, a 70 px image gives 10 px cells,
                            // and stage 3 starts at x 20.
                            int iconWidth = faceImage.getWidth() / 7;
                            int height = faceImage.getHeight();
                            GameUtil.drawClipped(g, faceImage, (speakerEmote - 1) * iconWidth, 0, iconWidth, height, 0, cameraX + entity.x + (entity.animation.height - iconWidth >> 1) + 1, cameraY + entity.y - entity.animation.frame[0].pieceBounds.height - height);
                        }
                    }
                }

                drawAnimatedBox(g, 10, SCREEN_H - (34 + 2 * fontHeight) - fontHeight, 8, SCREEN_H - (32 + (fontHeight + 1) * 2), this.panelHeight >> 1, SCREEN_H - (17 + 2 * fontHeight), 225, 305 + animCounter);
                break;
            case 10:
            case 12:
            case 19:
            case 21:
            case 119:
            case 120:
            case 121:
                if (this.equipSlotMenu != null) {
                    this.drawPartyScreen(g);
                }

                if (this.equipPickMenu != null) {
                    this.drawItemSlots(g);
                }

                if (this.equipMenu != null) {
                    this.equipMenu.paint(g);
                }

                if (this.itemMenu != null) {
                    this.drawItemScreen(g);
                }

                if (this.memberListMenu != null) {
                    this.memberListMenu.paint(g);
                }

                if (this.battleScreen.skillPanel != null && !this.battleRunning) {
                    this.drawSkillScreen(g);
                }

                if (this.noticeBox != null) {
                    if (this.scriptRunner.keepOpen) {
                        GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);
                    }

                    if (noticeLines.length > 0) {
                        this.noticeBox.paint(g);
                    }
                }
                break;
            case 14:
                this.drawFrame(g);
                this.gameMenu.paint(g);
                break;
            case 16:
                this.drawLoadingText(g);
                break;
            case 20:
                this.drawFrame(g);
                this.drawQuestPanel(g);
                break;
            case 22:
                this.drawFrame(g);
                this.drawItemScreen(g);
                break;
            case 33:
                this.drawVolumeScreen(g);
                break;
            case 34:
                this.drawFrame(g);
                this.saveSlotMenu.paint(g);
                break;
            case 35:
                this.drawFrame(g);
                this.loadSlotMenu.paint(g);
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
                shopController.mainMenu.paint(g);
                break;
            case 110:
                this.drawMessage(g);
                break;
            case 111:
            case 112:
                this.drawFrame(g);
                this.drawShopPanel(g);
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

        this.drawSoftKeyLabels(g);
    }


    private byte[] bobOffsets;
    private int bobIndex;

    private final void drawLoadingText(final Graphics g) {
        GameUtil.drawBox(g, 0, 0, SCREEN_W, SCREEN_H, 0, true);

        ++flashFrames;

        final int x = SCREEN_W - font.stringWidth(RenderConfig.loadingText) >> 1,
                y = SCREEN_H - fontHeight >> 1;

        if (flashFrames >= RenderConfig.loadingText.length()) flashFrames = 1;

        g.setColor(16777215);
        g.drawString(RenderConfig.loadingText.substring(0, flashFrames), x, y, GameUtil.anchor);
    }

    public static final void drawFrame(final Graphics g, final int x, final int y, int w, int h) {
        // Clip and fill the center.

        g.setColor(15397094);

        g.setClip(x + arrowImages[0].getWidth(), y + arrowImages[0].getHeight() - 1,
                w - (arrowImages[0].getWidth() << 1), h - ((arrowImages[0].getHeight() - 1) << 1));

        g.fillRect(x + arrowImages[0].getWidth(), y + arrowImages[0].getHeight() - 1,
                w - (arrowImages[0].getWidth() << 1), h - ((arrowImages[0].getHeight() - 1) << 1));

        g.setClip(0, 0, SCREEN_W, SCREEN_H);

        int i;
        for (i = 0; i < (w - (arrowImages[0].getWidth() << 1)) / arrowImages[1].getWidth() + 1; ++i) {
            if (i == (w - (arrowImages[0].getWidth() << 1)) / arrowImages[1].getWidth()) {
                // Last, partial segment.
                int partWidth = w - (arrowImages[0].getWidth() << 1) - i * arrowImages[1].getWidth();

                if (partWidth <= 0) partWidth = 1;

                // Draw the top dash
                GameUtil.drawClipped(g, arrowImages[1], 0, 0, partWidth, arrowImages[1].getHeight(), 0,
                        x + arrowImages[0].getWidth() + i * arrowImages[1].getWidth(), y);

                // Draw the bottom
                GameUtil.drawClipped(g, arrowImages[1], 0, 0, partWidth, arrowImages[1].getHeight(), 3,
                        x + arrowImages[0].getWidth() + i * arrowImages[1].getWidth(),
                        y + h - arrowImages[1].getHeight());
            } else {
                // Top side
                GameUtil.drawClipped(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(),
                        arrowImages[1].getHeight(), 0, x + arrowImages[0].getWidth() + i * arrowImages[1].getWidth(),
                        y);

                // Bottom
                GameUtil.drawClipped(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(),
                        arrowImages[1].getHeight(), 3, x + arrowImages[0].getWidth() + i * arrowImages[1].getWidth(),
                        y + h - arrowImages[1].getHeight());
            }
        }

        // Iterate vertically (from top to bottom)
        for (i = 0; i < (h - (arrowImages[0].getHeight() << 1)) / arrowImages[2].getHeight() + 1; ++i) {
            if (i == (h - (arrowImages[0].getHeight() << 1)) / arrowImages[2].getHeight()) {
                int partHeight = h - (arrowImages[0].getHeight() << 1) - i * arrowImages[2].getHeight();

                // Left
                GameUtil.drawClipped(g, arrowImages[2], 0, 0, arrowImages[2].getWidth(), partHeight, 0, x,
                        y + arrowImages[0].getHeight() + i * arrowImages[2].getHeight());

                // Right
                GameUtil.drawClipped(g, arrowImages[2], 0, 0, arrowImages[2].getWidth(), partHeight, 2,
                        x + w - arrowImages[2].getWidth(),
                        y + arrowImages[0].getHeight() + i * arrowImages[2].getHeight());
            } else {
                drawImageAt(g, arrowImages[2], x,
                        y + arrowImages[0].getHeight() + i * arrowImages[2].getHeight(), 0);

                GameUtil.drawClipped(g, arrowImages[2], 0, 0, arrowImages[2].getWidth(),
                        arrowImages[2].getHeight(), 2, x + w - arrowImages[2].getWidth(),
                        y + arrowImages[0].getHeight() + i * arrowImages[2].getHeight());
            }
        }

        // 4 corners
        drawImageAt(g, arrowImages[0], x, y, 0);
        GameUtil.drawClipped(g, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 1, x, y + h - arrowImages[0].getHeight());
        GameUtil.drawClipped(g, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 2, x + w - arrowImages[0].getWidth(), y);
        GameUtil.drawClipped(g, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 3, x + w - arrowImages[0].getWidth(), y + h - arrowImages[0].getHeight());
    }

    // Dialog box at the bottom of the screen: grows open, types out its text,
    // and shrinks away once closed.
    public final void drawAnimatedBox(Graphics g, int captionX, int captionY, int headX, int headY, int textLeft, int textTop, int x4, int y4) {
        if (!closing) {
            if (animStep < 5) {
                animStep++;

                int boxWidth = (SCREEN_W * animStep / 5);
                int boxX = (SCREEN_W - boxWidth) >> 1;
                int height = 32 + ((fontHeight + 1) << 1);
                int yPos = SCREEN_H - height;

                drawFrame(g, boxX, yPos, boxWidth, height);
            } else {

                int height = 32 + ((fontHeight + 1) << 1);
                int yPos = SCREEN_H - height;

                drawFrame(g, 0, yPos, SCREEN_W, height);

                if (headImage == null)
                    drawOutlinedText(g, caption, captionX, captionY, 16777215, 0);
                else
                    drawOutlinedText(g, caption, captionX + headImage.getWidth(), captionY, 16777215, 0);

                if (headImage != null) {
                    g.drawImage(headImage, headX, headY - headImage.getHeight(), 0);
                }

                if (firstStep) {
                    g.drawImage(arrowDownImage, 215, 300 + animCounter, 20);
                }

                int chars = lines[lineIndex].length();
                if (charIndex < 3 && charIndex < chars - 1) {
                    ++charIndex;

                    g.drawString(lines[lineIndex].substring(0, charIndex), textLeft, textTop + (lineIndex - lineIndex) * fontHeight, 20);
                } else {
                    firstStep = true;
                    int lineStart = 0;
                    int lineCount;

                    if (lines.length - lineIndex < 2) lineCount = 1;
                    else lineCount = 2;

                    for (int line = 0; line < lineCount; ++line) {
                        g.drawString(lines[lineIndex + line], textLeft, textTop + (lineIndex + line - lineIndex) * fontHeight, 20);
                    }
                }
            }
        } else if (menuPosition == 0 || menuPosition == 2) {
            if (animStep > 0) {

                int boxWidth = (SCREEN_W * animStep / 5);
                int boxX = (SCREEN_W - boxWidth) >> 1;
                int height = 32 + ((fontHeight + 1) << 1);
                int yPos = SCREEN_H - height;

                drawFrame(g, boxX, yPos, boxWidth, height);

                animStep--;
            } else {
                animStep = 5;
                mode = 8;
                scriptRunner.setState(3);
                state = 18;

                headImage = null;
                GameUtil.collectGarbage();
            }
        }
    }

    void drawSlidingBox(Graphics g, int captionX, int captionY, int headX, int headY, int textLeft, int textTop, int x4, int y4) {
        int boxY = 0;
        final int boxHeight = 32 + ((fontHeight + 1) << 1);

        if (!closing) {
            if (animStep < 5) {
                ++animStep;
                drawFrame(g, (SCREEN_W - SCREEN_W * animStep / 5) >> 1, boxY, SCREEN_W * animStep / 5, boxHeight);
            } else {
                drawFrame(g, 0, boxY, SCREEN_W, boxHeight);

                if (headImage == null) {
                    drawOutlinedText(g, caption, captionX, captionY, 16777215, 0);
                } else {
                    drawOutlinedText(g, caption, captionX + headImage.getWidth(), captionY, 16777215, 0);
                }

                if (firstStep) {
                    g.drawImage(arrowDownImage, 215, boxHeight - 20 + animCounter, 20);
                }

                int chars = lines[lineIndex].length();

                if (charIndex < 3 && charIndex < chars - 1) {
                    ++charIndex;
                    g.drawString(lines[lineIndex].substring(0, charIndex), textLeft, textTop + (lineIndex - lineIndex) * fontHeight, 20);
                } else {
                    firstStep = true;
                    int lineCount = 0;

                    if (lines.length - lineIndex < 2) {
                        lineCount = 1;
                    } else {
                        lineCount = 2;
                    }

                    for (int line = 0; line < lineCount; ++line) {
                        g.drawString(lines[lineIndex + line], textLeft, textTop + (lineIndex + line - lineIndex) * fontHeight, 20);
                    }
                }
            }
        } else if (menuPosition == 0 || menuPosition == 2) {
            if (animStep > 0) {
                drawFrame(g, (SCREEN_W - SCREEN_W * animStep / 5) >> 1, boxY, SCREEN_W * animStep / 5, boxHeight);
                --animStep;
            } else {
                animStep = 5;
                mode = 8;
                scriptRunner.setState(3);
                state = 18;
                headImage = null;
                GameUtil.collectGarbage();
            }
        }

    }

    void drawItemSlots(Graphics g) {
        drawFrame(g);

        drawFrame(g, 5 + areaOffsetX, offsetY + 60, areaWidth - 10, areaHeight / 2 + 15);

        final int slotX = 41 + areaOffsetX;
        final int slotY = 80 + offsetY;
        final int gap = 3;
        final int slotH = 16;
        final int slotW = 16;

        int i;
        for (i = 0; i < 5; i++) {
            int x = slotX + i * (slotW + gap);
            int y = slotY;

            GameUtil.drawBox(g, x, y, slotW, slotH, 10131608, true);
            GameUtil.drawBox(g, x, y, slotW - 1, slotH - 1, 4745494, true);
        }

        final int yPadding = slotY + (slotH - arrowDownImage.getWidth() >> 1);
        arrowLeftY = yPadding;
        arrowRightY = yPadding;

        arrowLeftX = slotX - (arrowDownImage.getHeight() << 1);
        arrowRightX = slotX + (slotW + gap) * 5 + 3;

        arrowHitW = arrowDownImage.getHeight() << 1;
        arrowHitH = arrowDownImage.getWidth() << 1;

        // Every 5 frames of frameCounter both arrows move 3 px outward and back.
        int bobAmount = frameCounter % 10 < 5 ? 0 : 3;

        GameUtil.drawClipped(g, arrowDownImage, 0, 0, arrowDownImage.getWidth(), arrowDownImage.getHeight(), 5, slotX - arrowDownImage.getHeight() - 3 - bobAmount, arrowLeftY);
        GameUtil.drawClipped(g, arrowDownImage, 0, 0, arrowDownImage.getWidth(), arrowDownImage.getHeight(), 6, arrowRightX + bobAmount, arrowRightY);

        GameUtil.drawBox(g, 38 + areaOffsetX, 100 + offsetY, 98, 60, 10131608, true);

        int x = 28 + areaOffsetX;
        int y = 87 + offsetY;

        if (scrollText != null) scrollText.paint(g, x + 13, y + 16, 0, 16777215);

        if (equipPickMenu != null) equipPickMenu.paint(g);
    }

    private final void drawPartyScreen(Graphics g) {
        drawFrame(g);

        if (animStep < 5) return;

        final int left = 24 + areaOffsetX;
        final int top = 37 + offsetY;

        int cardX = left;
        int cardY = top + 44;
        int cardWidth = 55;
        int cardGap = 5;
        int barOffsetX = 0;
        int columns = 3;

        int type = ((Sprite) party.get(selectedSlot)).typeIndex;

        // Cards of the party members, the selected one highlighted.
        for (int slot = 0; slot < party.count; ++slot) {
            GameUtil.drawClipped(g, cardImage, ((Sprite) party.get(slot)).typeIndex * cardImage.getWidth() / 3,
                    slot == selectedSlot ? cardImage.getHeight() / 2 : 0, cardImage.getWidth() / 3,
                    cardImage.getHeight() >> 1, 0, left + slot * (cardImage.getWidth() / 3 + 1), top);
        }

        // Bobbing side arrows when there is more than one member to switch to.
        if (party.count > 1) {
            if (bobIndex < bobOffsets.length - 1)
                ++bobIndex;
            else {
                bobIndex = 0;
            }

            int x = areaOffsetX + 12;
            int y = offsetY + 42;

            GameUtil.drawClipped(g, arrowIcon, 0, 0, arrowIcon.getWidth() >> 1,
                    arrowIcon.getHeight(), 0, x - bobOffsets[bobIndex], y);

            int rightX = areaOffsetX + 152;

            GameUtil.drawClipped(g, arrowIcon, arrowIcon.getWidth() >> 1, 0,
                    arrowIcon.getWidth() >> 1, arrowIcon.getHeight(), 0, rightX + bobOffsets[bobIndex], y);
        }

        drawImageAt(g, avatarImages[selectedSlot],
                19 + areaOffsetX + (40 - avatarImages[selectedSlot].getWidth() >> 1),
                55 + offsetY + (40 - avatarImages[selectedSlot].getHeight()), 0);
        drawImageAt(g, levelLabelImage, 17 + areaOffsetX, 97 + offsetY, 0);
        drawDigits(g, digitImages[1], levels[type] + "", 48 + areaOffsetX, 102 + offsetY,
                digitCount(levels[type]), 2);

        int statX = areaOffsetX + 64;
        int statY = offsetY + 55;
        int barGap = 16;
        int barWidth = 94;
        int barHeight = 4;

        // barLabelsImage holds three stacked labels, one third of its height each, for the three
        // bars below.
        GameUtil.drawClipped(g, barLabelsImage, 0, 0, barLabelsImage.getWidth(), barLabelsImage.getHeight() / 3, 0,
                statX, statY);
        drawStatBar(g, statX + barOffsetX, statY + barGap, barWidth, barHeight, atkBonus[type], attack[type],
                8459846, 16516871, 4, 0);
        GameUtil.drawClipped(g, barLabelsImage, 0, barLabelsImage.getHeight() / 3, barLabelsImage.getWidth(),
                barLabelsImage.getHeight() / 3, 0, statX, statY + 20);
        drawStatBar(g, statX + barOffsetX, statY + 34, barWidth, barHeight, currentMp[type], defense[type],
                3030177, 232447, 4, 0);

        int progressY = offsetY + 94;
        GameUtil.drawClipped(g, barLabelsImage, 0, 2 * barLabelsImage.getHeight() / 3, barLabelsImage.getWidth(),
                barLabelsImage.getHeight() / 3, 0, statX, progressY);
        drawStatBar(g, statX + barOffsetX, progressY + 14, barWidth, barHeight,
                totalExp[type] - levelStartExp[type], upgradeCost(type), 688738, 261903, 5, 0);

        int bonusX = 90 + areaOffsetX;
        int bonusY = 124 + offsetY;
        drawImageAt(g, bonusLabelsImage, bonusX, bonusY, 0);

        int digitsOffset = 36;
        drawDigits(g, digitImages[1], bonusStats[type][0] + "", bonusX + digitsOffset, bonusY + 13,
                digitCount(bonusStats[type][0]), 4);
        drawDigits(g, digitImages[1], bonusStats[type][1] + "", bonusX + digitsOffset, bonusY + 31,
                digitCount(bonusStats[type][1]), 4);
        drawDigits(g, digitImages[1], bonusStats[type][2] + "", bonusX + digitsOffset, bonusY + 49,
                digitCount(bonusStats[type][2]), 4);

        drawImageAt(g, armRoleImage, equipPanelOrigin[0], equipPanelOrigin[1], 0);

        if (dialogBox2 != null && state != 120 && state != 10) {
            dialogBox2.paint(g);
        }

        if (equipSlotMenu != null) {
            equipSlotMenu.paint(g);
        }

        if (frameTick == 20) {
            if (equipSlotMenu != null) {
                equipSlotMenu = null;
                GameUtil.collectGarbage();
            }
            showingDetail = false;
        }
    }

    int digitCount(long value) {
        int digits = 0;
        while (value > 9L) {
            value /= 10L;
            ++digits;
        }
        return digits + 1;
    }

    // barMode 0: value and maximum in a row above the bar
    // barMode 1: bar sized by the value, value only
    // barMode 2: value above maximum, split by a line
    // barMode 3: bar only, no numbers
    // barMode 4: value and maximum with the other digit set
    public final void drawStatBar(Graphics g, int x, int y, int width, int height, long barValue, long barMax, int backColor,
                                  int barColor, int maxDigits, int barMode) {
        g.setClip(x, y, width, height);
        if (digitImages[1] == null) {
            for (int i = 0; i < digitImages.length; ++i) {
                if (digitImages[i] == null) {
                    digitImages[i] = loadImageOrBlank("/num1_" + i + ".png");
                }
            }
        }

        int fillW = 0, valueDigits = 0, maxValueDigits = 0;
        if (barMode == 0) {
            valueDigits = digitCount(barValue);
            maxValueDigits = digitCount(barMax);
            // width - 1 because the fill starts one pixel in. The long product avoids overflow;
            // barMax must not be 0 or the division throws. 50 of 200 over width 94 fills 93 * 50 /
            // 200 = 23 px.
            fillW = (int) ((width - 1) * barValue / barMax);
            if (valueDigits > maxDigits) valueDigits = maxDigits;
            if (maxValueDigits > maxDigits) maxValueDigits = maxDigits;

            GameUtil.drawBox(g, x, y + 1, width, height, 0, true);
            GameUtil.drawBox(g, x + 1, y + 2, width - 1, height - 1, backColor, true);
            GameUtil.drawBox(g, x + 1, y + 2, (fillW != 0 || barValue == 0L) ? fillW
                    : 1, height - 1, barColor, true);
            drawDigits(g, digitImages[1], barValue + "", x + width - (valueDigits + maxValueDigits)
                            * (digitImages[1].getWidth() / 10) - digitImages[2].getWidth() - 4,
                    y - digitImages[1].getHeight(), valueDigits, maxDigits);
            g.drawImage(digitImages[2], x + width
                            - maxValueDigits * (digitImages[1].getWidth() / 10) + 2 - digitImages[2].getWidth() - 4, y
                    - digitImages[1].getHeight(), 20);
            drawDigits(g, digitImages[1], barMax + "", x + width - maxValueDigits
                            * (digitImages[1].getWidth() / 10), y - digitImages[1].getHeight(), maxValueDigits,
                    maxDigits);
        } else if (barMode == 1) {
            fillW = (int) (width * barValue / barMax);
            valueDigits = digitCount(barValue);

            if (fillW < 15) fillW = 15;
            else if (fillW > width) fillW = width;

            GameUtil.drawBox(g, x, y, fillW, height, 0, true);
            GameUtil.drawBox(g, x + 1, y + 1, fillW - 1, height - 1, backColor, true);
            drawDigits(g, digitImages[1], barValue + "", x + fillW - valueDigits
                            * digitImages[2].getWidth() + 1, y - digitImages[1].getHeight() + 2, valueDigits,
                    maxDigits);
        } else if (barMode == 2) {
            valueDigits = digitCount(barValue);
            maxValueDigits = digitCount(barMax);
            fillW = (int) ((width - 1) * barValue / barMax);
            if (valueDigits > maxDigits) valueDigits = maxDigits;
            if (maxValueDigits > maxDigits) maxValueDigits = maxDigits;

            GameUtil.drawBox(g, x, y, width, height, 0, true);
            GameUtil.drawBox(g, x + 1, y + 1, width - 1, height - 1, backColor, true);
            GameUtil.drawBox(g, x + 1, y + 1, (fillW != 0 || barValue == 0L) ? fillW
                    : 1, height - 1, barColor, true);
            drawDigits(g, digitImages[1], barValue + "", x + width - valueDigits
                            * digitImages[2].getWidth() + 1, y - (digitImages[1].getHeight() << 1) - 3,
                    valueDigits, maxDigits);
            g.setColor(0);
            g.drawLine(x + width - maxValueDigits * digitImages[2].getWidth() + 1, y - digitImages[1].getHeight() - 2, x
                    + width, y - digitImages[1].getHeight() - 2);
            drawDigits(g, digitImages[1], barMax + "", x + width - maxValueDigits
                            * digitImages[2].getWidth() + 1, y - digitImages[1].getHeight(), maxValueDigits,
                    maxDigits);
        } else if (barMode == 3) {
            fillW = (int) ((width - 1) * barValue / barMax);

            GameUtil.drawBox(g, x, y, width, height, 0, true);
            GameUtil.drawBox(g, x + 1, y + 1, width - 1, height - 1, backColor, true);
            GameUtil.drawBox(g, x + 1, y + 1, (fillW != 0 || barValue == 0L) ? fillW
                    : 1, height - 1, barColor, true);
        } else if (barMode == 4) {
            valueDigits = digitCount(barValue);
            maxValueDigits = digitCount(barMax);
            fillW = (int) ((width - 1) * barValue / barMax);
            if (valueDigits > maxDigits) valueDigits = maxDigits;
            if (maxValueDigits > maxDigits) maxValueDigits = maxDigits;

            GameUtil.drawBox(g, x, y, width, height, 0, true);
            GameUtil.drawBox(g, x + 1, y + 1, width - 1, height - 1, backColor, true);
            GameUtil.drawBox(g, x + 1, y + 1, (fillW != 0 || barValue == 0L) ? fillW
                    : 1, height - 1, barColor, true);
            drawDigits(g, digitImages[0], barValue + "", x + width - (valueDigits + maxValueDigits + 1)
                            * digitImages[4].getWidth(), y - digitImages[0].getHeight(), valueDigits, maxDigits);
            g.drawImage(digitImages[4], x + width
                            - (maxValueDigits + 1) * digitImages[4].getWidth(), y - digitImages[0].getHeight(),
                    20);
            drawDigits(g, digitImages[0], barMax + "", x + width - maxValueDigits
                            * digitImages[4].getWidth(), y - digitImages[0].getHeight(), maxValueDigits, maxDigits);
        }

        g.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    // Draws a number from a strip of ten digit glyphs, right-aligned in the given
    // number of slots; a number too long for maxDigits is drawn with placeholder glyphs.
    static void drawDigits(Graphics g, Image image, String text, int x, int y, int slots, int maxDigits) {
        int count = text.length() < maxDigits ? text.length() : maxDigits;

        for (int index = 0; index < count; ++index) {
            String digit = text.substring(index, index + 1);
            int digitX = index * (image.getWidth() / 10) + x + (slots - count) * (image.getWidth() / 10);
            int digitY = y;
            int value = Integer.parseInt(digit);

            if (text.length() > maxDigits) {
                drawImageAt(g, digitImages[3], digitX, digitY, 0);
            } else {
                g.setClip(digitX, digitY, image.getWidth() / 10, image.getHeight());
                g.drawImage(image, digitX - value * (image.getWidth() / 10), digitY, 20);
            }
        }

        g.setClip(0, 0, SCREEN_W, SCREEN_H);
    }


   int encounterJitter;
   static Image panelImage;
   int lastTile;
   boolean blocked;
   int currentTile;
   public int spawnInterval;
   public int encounterSpread;
   public static final Hashtable imageCache = new Hashtable();
   int slideDirection;
   boolean collided;

   private final void drawSkillScreen(Graphics graphics) {
      this.drawFrame(graphics);
      if(this.animStep < 5) {
         return;
      }

      int cardX = 24 + areaOffsetX;
      int cardY = 37 + offsetY;

      for(int slot = 0; slot < party.count; ++slot) {
         GameUtil.drawClipped(graphics, cardImage, ((Sprite)party.get(slot)).typeIndex * cardImage.getWidth() / 3, slot == this.selectedSlot?cardImage.getHeight() / 2:0, cardImage.getWidth() / 3, cardImage.getHeight() >> 1, 0, cardX + slot * (cardImage.getWidth() / 3 + 1), cardY);
      }

      if(party.count > 1) {
         if(this.bobIndex < this.bobOffsets.length - 1) {
            ++this.bobIndex;
         } else {
            this.bobIndex = 0;
         }

         int leftX = areaOffsetX + 12;
         int arrowY = offsetY + 42;
         GameUtil.drawClipped(graphics, arrowIcon, 0, 0, arrowIcon.getWidth() >> 1, arrowIcon.getHeight(), 0, leftX - this.bobOffsets[this.bobIndex], arrowY);
         int rightX = areaOffsetX + 152;
         GameUtil.drawClipped(graphics, arrowIcon, arrowIcon.getWidth() >> 1, 0, arrowIcon.getWidth() >> 1, arrowIcon.getHeight(), 0, rightX + this.bobOffsets[this.bobIndex], arrowY);
      }

      drawImageAt(graphics, this.avatarImages[this.selectedSlot], 19 + areaOffsetX + (40 - this.avatarImages[this.selectedSlot].getWidth() >> 1), 55 + offsetY + (40 - this.avatarImages[this.selectedSlot].getHeight()), 0);
      int type = ((Sprite)party.get(this.selectedSlot)).typeIndex;
      drawImageAt(graphics, levelLabelImage, 22 + areaOffsetX, 97 + offsetY, 0);
      drawDigits(graphics, digitImages[1], levels[type] + "", 31 + areaOffsetX, 118 + offsetY, digitCount(levels[type]), 2);
      int rowGap = 5;
      int indent = 0;
      if(this.armImage != null) {
         indent += this.armImage.getWidth() / battleScreen.skillPanel.tilesPerRow + 5 + 6;
      }

      for(int row = 0; row < 3; ++row) {
         int rowX = battleScreen.skillPanel.originX;
         int rowY = battleScreen.skillPanel.originY + (battleScreen.skillPanel.cellHeight + rowGap) * row;
         GameUtil.drawBox(graphics, rowX - 1 + indent, rowY - 1, battleScreen.skillPanel.cellWidth + 1 - indent, battleScreen.skillPanel.cellHeight + 1, 10131608, false);
         GameUtil.drawBox(graphics, rowX + indent, rowY, battleScreen.skillPanel.cellWidth - indent, battleScreen.skillPanel.cellHeight, 10131608, true);
      }

      int boxX = areaOffsetX + 19;
      int boxY = offsetY + 131;
      int boxWidth = 138;
      int boxHeight = 60;
      int textX = boxX + 4;
      int textY = boxY + 3;
      GameUtil.drawBox(graphics, boxX, boxY, boxWidth, boxHeight, 10131608, true);
      if(this.scrollText != null) {
         this.scrollText.paint(graphics, textX, textY, 0, 16777215);
      }

      battleScreen.skillPanel.paint(graphics);
      if(this.buyMenu != null) {
         this.buyMenu.paint(graphics);
      }

   }

   void drawQuestPanel(Graphics graphics) {
      if(this.animStep < 5) {
         return;
      }

      int indent = 0;

      for(int row = 0; row < 3; ++row) {
         int rowX = this.questMenu.originX;
         int rowY = this.questMenu.originY + (this.questMenu.cellHeight + this.questMenu.gap) * row;
         GameUtil.drawBox(graphics, rowX - 1 + indent, rowY - 1, this.questMenu.cellWidth + 1 - indent, this.questMenu.cellHeight + 1, 10131608, false);
         GameUtil.drawBox(graphics, rowX + indent, rowY, this.questMenu.cellWidth - indent, this.questMenu.cellHeight, 10131608, true);
      }

      if(this.questMenu != null) {
         this.questMenu.paint(graphics);
      }

      int textX = areaOffsetX + 22;
      int textY = offsetY + 130;
      GameUtil.drawBox(graphics, areaOffsetX + 20, offsetY + 128, 135, 55, 10131608, true);
      if(this.scrollText != null) {
         this.scrollText.paint(graphics, textX, textY, 0, 16777215);
      }

   }

   private final void drawItemScreen(Graphics graphics) {
      this.drawFrame(graphics);
      int counterX = areaOffsetX + 144;
      int counterY = offsetY + 183;
      GameUtil.drawImage(graphics, goldPanelImage, counterX, counterY, 0);
      int digits = digitCount(gold);
      drawDigits(graphics, digitImages[1], gold + "", counterX - digits * digitImages[1].getWidth() / 10 - 2, counterY + 3, digits, 7);
      int tabX = 24 + areaOffsetX;
      int tabY = 37 + offsetY;

      for(int tab = 0; tab < 3; ++tab) {
         GameUtil.drawClipped(graphics, arrowImage, tab * arrowImage.getWidth() / 3, tab == this.itemMode?arrowImage.getHeight() / 2:0, arrowImage.getWidth() / 3, arrowImage.getHeight() >> 1, 0, tabX + tab * (arrowImage.getWidth() / 3 + 1), tabY);
      }

      if(party.count > 1) {
         if(this.bobIndex < this.bobOffsets.length - 1) {
            ++this.bobIndex;
         } else {
            this.bobIndex = 0;
         }

         int leftX = areaOffsetX + 12;
         int arrowY = offsetY + 42;
         GameUtil.drawClipped(graphics, arrowIcon, 0, 0, arrowIcon.getWidth() >> 1, arrowIcon.getHeight(), 0, leftX - this.bobOffsets[this.bobIndex], arrowY);
         int rightX = areaOffsetX + 152;
         GameUtil.drawClipped(graphics, arrowIcon, arrowIcon.getWidth() >> 1, 0, arrowIcon.getWidth() >> 1, arrowIcon.getHeight(), 0, rightX + this.bobOffsets[this.bobIndex], arrowY);
      }

      int textX = areaOffsetX + 22;
      int textY = offsetY + 130;
      GameUtil.drawBox(graphics, areaOffsetX + 20, offsetY + 128, 135, 55, 10131608, true);
      if(this.scrollText != null) {
         this.scrollText.paint(graphics, textX, textY, 0, 16777215);
      }

      if(this.itemMenu != null) {
         this.itemMenu.paint(graphics);
      }

   }

   private final void drawShopPanel(Graphics graphics) {
      int counterX = areaOffsetX + 144;
      int counterY = offsetY + 183;
      GameUtil.drawImage(graphics, goldPanelImage, counterX, counterY, 0);
      int digits = digitCount(gold);
      drawDigits(graphics, digitImages[0], gold + "", counterX - digits * digitImages[0].getWidth() / 10 - 2, counterY + 3, digits, 7);
      int textX = areaOffsetX + 22;
      int textY = offsetY + 130;
      GameUtil.drawBox(graphics, areaOffsetX + 20, offsetY + 128, 135, 55, 10131608, true);
      if(this.scrollText != null) {
         this.scrollText.paint(graphics, textX, textY, 0, 16777215);
      }

      // Unlike optionMenu, shopController.itemMenu must be set whenever this panel is drawn.
      this.shopController.itemMenu.paint(graphics);
      if(this.shopController.optionMenu != null) {
         this.shopController.optionMenu.paint(graphics);
      }

   }

   void drawFrame(Graphics graphics) {
      int frameX = areaOffsetX;
      int frameY = offsetY;
      int frameWidth = areaWidth;
      int frameHeight = areaHeight;
      if(this.animStep < 5) {
         // opening animation: the frame grows vertically from its centre
         drawFrame(graphics, frameX, frameY + (frameHeight - frameHeight * this.animStep / 5) / 2, frameWidth, frameHeight * this.animStep / 5);
         ++this.animStep;
         return;
      }

      drawFrame(graphics, frameX, frameY, frameWidth, frameHeight);
      switch(state) {
      case 33:
      case 34:
      case 35:
         drawFrame(graphics, 0, 0, SCREEN_W, SCREEN_H);
         return;
      default:
         int titleX = frameX + (frameWidth >> 1);
         int titleY = frameY + 8;
         int frameTop = 31;
         if(this.menuTitleImage != null) {
            graphics.drawImage(this.menuTitleImage, titleX, titleY, 17);
         }

         graphics.drawImage(this.frameImage, frameX + 17, frameY + frameTop, 20);
         if(this.gameMenu != null) {
            this.gameMenu.paint(graphics);
         }
         return;
      }
   }

   // Probes the tiles beside a blocked player and returns the direction (0-3) to slide around the obstacle, or -1.
   int findSlideDirection() {
      int stepUp = 0;
      int stepDown = 0;
      int stepLeft = 0;
      int stepRight = 0;
      int stepUpLeft = 0;
      int stepUpRight = 0;
      int stepDownLeft = 0;
      int stepDownRight = 0;
      int reach = 32;
      if(player.facing != 0 && player.facing != 1) {
         if(player.facing != 2 && player.facing != 3) {
            return -1;
         }

         boolean aheadUpFar = mapView.isWalkableAt(player.x + player.animation.width / 2 + (player.facing == 3?reach / 2:-reach / 2), player.y + player.animation.height / 2 - reach);
         boolean aheadUpNear = mapView.isWalkableAt(player.x + player.animation.width / 2 + (player.facing == 3?reach / 2:-reach / 2), player.y + player.animation.height / 2 - reach / 2);
         boolean aheadDownFar = mapView.isWalkableAt(player.x + player.animation.width / 2 + (player.facing == 3?reach / 2:-reach / 2), player.y + player.animation.height / 2 + reach);
         boolean aheadDownNear = mapView.isWalkableAt(player.x + player.animation.width / 2 + (player.facing == 3?reach / 2:-reach / 2), player.y + player.animation.height / 2 + reach / 2);
         boolean upFar = mapView.isWalkableAt(player.x + player.animation.width / 2, player.y + player.animation.height / 2 - reach);
         boolean upNear = mapView.isWalkableAt(player.x + player.animation.width / 2, player.y + player.animation.height / 2 - reach / 2);
         boolean downFar = mapView.isWalkableAt(player.x + player.animation.width / 2, player.y + player.animation.height / 2 + reach);
         boolean downNear = mapView.isWalkableAt(player.x + player.animation.width / 2, player.y + player.animation.height / 2 + reach / 2);
         if(aheadUpFar && upFar && aheadUpNear && upNear) {
            return 0;
         }

         if(aheadDownFar && downFar && aheadDownNear && downNear) {
            return 1;
         }

         return -1;
      }

      boolean aheadLeftFar = mapView.isWalkableAt(player.x + player.animation.width / 2 - reach, player.y + player.animation.height / 2 - (player.facing == 0?reach / 2:-reach / 2));
      boolean aheadLeftNear = mapView.isWalkableAt(player.x + player.animation.width / 2 - reach / 2, player.y + player.animation.height / 2 - (player.facing == 0?reach / 2:-reach / 2));
      boolean aheadRightFar = mapView.isWalkableAt(player.x + player.animation.width / 2 + reach, player.y + player.animation.height / 2 - (player.facing == 0?reach / 2:-reach / 2));
      boolean aheadRightNear = mapView.isWalkableAt(player.x + player.animation.width / 2 + reach / 2, player.y + player.animation.height / 2 - (player.facing == 0?reach / 2:-reach / 2));
      boolean leftFar = mapView.isWalkableAt(player.x + player.animation.width / 2 - reach, player.y + player.animation.height / 2);
      boolean leftNear = mapView.isWalkableAt(player.x + player.animation.width / 2 - reach / 2, player.y + player.animation.height / 2);
      boolean rightFar = mapView.isWalkableAt(player.x + player.animation.width / 2 + reach, player.y + player.animation.height / 2);
      boolean rightNear = mapView.isWalkableAt(player.x + player.animation.width / 2 + reach / 2, player.y + player.animation.height / 2);
      if(aheadLeftFar && leftFar && aheadLeftNear && leftNear) {
         return 2;
      }

      if(aheadRightFar && rightFar && aheadRightNear && rightNear) {
         return 3;
      }

      return -1;
   }

   private final void walkPlayer(int direction) {
      player.setFacing(direction);
      int tile = this.tileIndexAt(player.x + player.animation.width / 2, player.y + player.animation.height / 2);
      String tileName = this.mapView.getTileName(tile);
      if(this.currentTile != tile && ScriptRunner.state == 5 && tileName != null) {
         this.scriptRunner.loadScript(ScriptRunner.scenePack, "/" + tileName);
         this.scriptRunner.setState(3);
      }

      this.collided = false;
      this.currentTile = tile;
      player.wantedFacing = direction;
      this.moveCount = 0;
      byte movedFacing = -1;
      if(this.canMoveTo(player)) {
         this.slideChosen = false;
         movedFacing = player.facing;
         ++this.moveCount;
         this.contactNpcType = -1;
         this.contactNpcName = null;
         player.setFacing(player.wantedFacing);
      } else {
         // The slide direction is computed only for wall blocks on unnamed tiles. It is computed
         // once per blocked stretch: slideChosen latches it until a successful move clears the
         // latch.
         if(tileName == null && !this.collided) {
            if(!this.slideChosen) {
               this.slideDirection = this.findSlideDirection();
               this.slideChosen = true;
            }
         } else {
            this.slideDirection = -1;
         }

         if(this.slideDirection == -1) {
            actionHeld = false;
            player.setFacing(player.wantedFacing);
         } else {
            player.setFacing(this.slideDirection);
            if(this.canMoveTo(player)) {
               movedFacing = player.facing;
            }
         }
      }

      if(!firstRun && actionHeld && tileName == null && this.hasMenu && this.running) {
         ++this.enemyTimer;
         // encounterSpread must be non-zero. The remainder of nextInt can be negative, so the
         // threshold ranges from spawnInterval - (encounterSpread - 1) to spawnInterval + (encounterSpread
         // - 1).
         this.encounterJitter = random.nextInt() % this.encounterSpread;
         if(this.enemyTimer > this.spawnInterval + this.encounterJitter) {
            this.enemyTimer = 0;
            this.battleScreen.enter(0);
            return;
         }
      }

      if(movedFacing != -1) {
         this.stepPlayer(movedFacing);
         this.shiftHistoryRows();
      }

   }

   public final void pauseAndRefresh() {
      try {
         this.scriptRunner.gotoScene(this.mapName);
         this.flashFrames = 6;
         this.repaint();
         Thread.sleep(100L);
         this.repaint();
         Thread.sleep(100L);
         this.repaint();
         Thread.sleep(100L);
         this.repaint();
         Thread.sleep(100L);
         this.repaint();
      } catch (InterruptedException ex) {
         ex.printStackTrace();
      }

   }

   public final boolean canMoveTo(Sprite sprite) {
      if(sprite.typeIndex == 0) {
         this.lastTile = -1;
      }

      this.blocked = false;
      int blockedCount = 0;
      int nextX = sprite.x;
      int nextY = sprite.y;
      switch(sprite.facing) {
      case 0:
         nextY -= sprite.speed;
         break;
      case 1:
         nextY += sprite.speed;
         break;
      case 2:
         nextX -= sprite.speed;
         break;
      case 3:
         nextX += sprite.speed;
         break;
      default:
         break;
      }

      int width = sprite.animation.width;
      int height = sprite.animation.height;
      if(nextX > 0 && nextY > 0 && nextX + width < this.mapView.mapPixelWidth && nextY + height < this.mapView.mapPixelHeight) {
         int topTile = this.tileIndexAt(nextX + sprite.animation.width / 2, nextY);
         if(sprite.typeIndex == 0) {
            this.lastTile = topTile;
         }

         if(!this.isWalkable(topTile)) {
            this.blocked = true;
            return false;
         }

         int bottomTile = this.tileIndexAt(nextX + sprite.animation.width / 2, nextY + sprite.animation.height);
         if(sprite.typeIndex == 0) {
            this.lastTile = bottomTile;
         }

         if(!this.isWalkable(bottomTile)) {
            this.blocked = true;
            return false;
         }

         int leftTile = this.tileIndexAt(nextX, nextY + sprite.animation.height / 2);
         if(sprite.typeIndex == 0) {
            this.lastTile = leftTile;
         }

         if(!this.isWalkable(leftTile)) {
            this.blocked = true;
            return false;
         }

         int rightTile = this.tileIndexAt(nextX + sprite.animation.width, nextY + sprite.animation.height / 2);
         if(sprite.typeIndex == 0) {
            this.lastTile = rightTile;
         }

         if(!this.isWalkable(rightTile)) {
            this.blocked = true;
            return false;
         }

         int topLeftTile = this.tileIndexAt(nextX, nextY);
         if(sprite.typeIndex == 0) {
            this.lastTile = topLeftTile;
         }

         if(!this.isWalkable(topLeftTile)) {
            this.blocked = true;
            return false;
         }

         int topRightTile = this.tileIndexAt(nextX + sprite.animation.width, nextY);
         if(sprite.typeIndex == 0) {
            this.lastTile = topRightTile;
         }

         if(!this.isWalkable(topRightTile)) {
            this.blocked = true;
            return false;
         }

         int bottomRightTile = this.tileIndexAt(nextX + sprite.animation.width, nextY + sprite.animation.height);
         if(sprite.typeIndex == 0) {
            this.lastTile = bottomRightTile;
         }

         if(!this.isWalkable(bottomRightTile)) {
            this.blocked = true;
            return false;
         }

         int bottomLeftTile = this.tileIndexAt(nextX, nextY + sprite.animation.height);
         if(sprite.typeIndex == 0) {
            this.lastTile = bottomLeftTile;
         }

         if(!this.isWalkable(bottomLeftTile)) {
            this.blocked = true;
            return false;
         }

         int centerTile = this.tileIndexAt(nextX + sprite.animation.width / 2, nextY + sprite.animation.height / 2);
         if(sprite.typeIndex == 0) {
            this.lastTile = centerTile;
         }

         if(!this.isWalkable(centerTile)) {
            this.blocked = true;
            return false;
         }

         int clearFlag = 1;

         for(int index = 0; index < levelItems.size(); ++index) {
            Sprite other = (Sprite)levelItems.get(index);
            if(!other.inParty || index <= 0) {
               if(!other.equals(sprite) && this.isOnScreen((Sprite)levelItems.get(index)) && GameUtil.rectsOverlap(other.x, other.y, other.animation.width, other.animation.height, nextX, nextY, sprite.animation.width, sprite.animation.height)) {
                  if(!sprite.inParty && index == 0 && ScriptRunner.state == 5) {
                     this.contactNpcType = sprite.typeIndex;
                     this.contactNpcName = sprite.title;
                     this.scriptRunner.loadScript(ScriptRunner.scenePack, sprite.talkScript);
                     this.scriptRunner.setState(3);
                  }

                  // When the player bumps into another sprite, that sprite becomes the hovered
                  // target. Characters below kind 30 turn to face the player's facing, and the
                  // script starts only when touchMode is set.
                  if(sprite.equals(player)) {
                     this.contactNpcType = other.typeIndex;
                     this.contactNpcName = other.title;
                     Sprite npc = this.scriptRunner.getNpcByName(this.contactNpcName);
                     if(npc != null && npc.talkScript != null && ScriptRunner.state == 5) {
                        if(this.contactNpcType < 30) {
                           npc.setDirection(player.facing);
                        }

                        if(this.touchMode) {
                           this.scriptRunner.loadScript(ScriptRunner.scenePack, npc.talkScript);
                           this.scriptRunner.setState(3);
                        }
                     }
                  }

                  other = null;
                  this.collided = true;
                  return false;
               }

               other = null;
            }
         }

         return true;
      }

      if(sprite.typeIndex == 0) {
         this.contactNpcType = -1;
      }

      return false;
   }

   void maybeTurn(Sprite sprite, int chance) {
      int turn = 0;
      if(random.nextInt() % chance == 0) {
         turn = Math.abs(random.nextInt() % 4) + 5;
      }

      switch(turn - 5) {
      case 0:
         sprite.setFacing(0);
         break;
      case 1:
         sprite.setFacing(1);
         break;
      case 2:
         sprite.setFacing(2);
         break;
      case 3:
         sprite.setFacing(3);
         break;
      default:
         break;
      }

   }

   boolean isWalkable(int tile) {
      return this.mapView.isCellIndexOpen(tile);
   }

   private final int tileIndexAt(int x, int y) {
      return y / Grid.tileHeight * this.mapView.columns + x / Grid.tileWidth;
   }

   boolean isOnScreen(Sprite sprite) {
      if(sprite.x + sprite.animation.width > Math.abs(cameraX) && sprite.y + sprite.animation.height > Math.abs(cameraY) && sprite.x < Math.abs(cameraX) + SCREEN_W && sprite.y < Math.abs(cameraY) + SCREEN_H) {
         return true;
      }

      return false;
   }

   void centerCamera() {
      int left = player.x + player.animation.width / 2 - 120;
      int top = player.y + player.animation.height / 2 - 160;
      if(left > this.mapView.mapPixelWidth - SCREEN_W) {
         left = this.mapView.mapPixelWidth - SCREEN_W;
      }

      if(left < 0) {
         left = 0;
      }

      if(top > this.mapView.mapPixelHeight - SCREEN_H) {
         top = this.mapView.mapPixelHeight - SCREEN_H;
      }

      if(top < 0) {
         top = 0;
      }

      cameraX = -left;
      cameraY = -top;
   }

   void stepPlayer(int direction) {
      player.move(direction);
      this.centerCamera();
   }

   public final void showMessage(String text, int layout) {
      if(layout < 2) {
         this.scrollText = new ScrollText(text, 130, 50, fontHeight, 1, font);
      } else if(layout == 2) {
         this.scrollText = new ScrollText(text, 95, 55, fontHeight, 1, font);
      } else if(layout == 3) {
         this.scrollText = new ScrollText(text, 130, 55, fontHeight, 1, font);
      } else if(layout == 4) {
         this.scrollText = new ScrollText(text, 130, 36, fontHeight, 1, font);
      } else if(layout == 5) {
         // Layout 5 is a two-line band along the bottom of the screen, narrowed by textMargin.
         this.scrollText = new ScrollText(text, SCREEN_W - this.textMargin, SCREEN_H - fontHeight * 2, fontHeight, 2, font, 1);
      }

   }

   void resetState(int mode) {
      if(mode != 0 && mode != 1) {
         this.battleScreen.cleanup();
      } else {
         this.hudWidget = null;
         this.questMenu = null;
         this.shopController.mainMenu = null;
         this.shopController.itemMenu = null;
         this.shopController.optionMenu = null;
         this.armImage = null;
         this.gameMenu = null;
         this.mapName = null;
         faceImage = null;
         panelImage = null;
         this.optionMenu = null;
         this.confirmMenu = null;
         frames = null;
         this.mapView = null;
         GameUtil.collectGarbage();
         if(mode == 0) {
            if(music != null) {
            }

            this.loadIntroResources();
         }

         this.releaseImages();
         clearScene();
         ScriptRunner.commandLines.clear();
         this.scriptRunner.lineIndex = 0;
         this.scriptRunner.currentScene = " ";
         imageCache.clear();
      }

   }


    boolean fullSuitWorn;

    private byte[] suitPieceCounts;

    int particleCount;
    public static GameCanvas instance;

    // direction is 1 when the item is equipped and -1 when it is taken off
    void applyEffect(int memberIndex, int itemId, int slot, int direction) {
        // Negative or out-of-range item ids, and members whose levels value is below the
        // item's attribute 6, are skipped entirely. Removal runs the same test, so it undoes
        // equipping only if levels has not dropped below attribute 6 in between.
        if (itemId >= 0 && itemId < itemCounts.length && levels[memberIndex] >= getAttribute(itemId, 6)) {
            int grantedSkill = getAttribute(itemId, 3);
            int itemSuitType = getAttribute(itemId, 4);
            int removedAt = 0;
            int maxHpBonus = getAttribute(itemId, 7);
            if (maxHpBonus != 0) {
                attack[memberIndex] += direction * maxHpBonus;
            }
            int maxMpBonus = getAttribute(itemId, 8);
            if (maxMpBonus != 0) {
                defense[memberIndex] += direction * maxMpBonus;
            }
            int attackBonus = getAttribute(itemId, 9);
            if (attackBonus != 0) {
                bonusStats[memberIndex][0] += direction * attackBonus;
            }
            int defenseBonus = getAttribute(itemId, 10);
            if (defenseBonus != 0) {
                bonusStats[memberIndex][1] += direction * defenseBonus;
            }
            int speedBonus = getAttribute(itemId, 11);
            if (speedBonus != 0) {
                bonusStats[memberIndex][2] += direction * speedBonus;
            }
            // flags counts how many worn items grant skill grantedSkill. The skill is learned only
            // when that count goes from 0 to 1.
            if (itemId < 90 && grantedSkill != 99) {
                if (direction > 0) {
                    if (flags[memberIndex][grantedSkill] == 0) {
                        scriptRunner.learnSkill((byte) memberIndex, (byte) grantedSkill, false, 0);
                    } else {
                    flags[memberIndex][grantedSkill]++;
                    }
                } else {
                    if (flags[memberIndex][grantedSkill] == 1) {
                        for (int i = 0; i < battleScreen.knownSkills[memberIndex].length; i++) {
                            if (battleScreen.knownSkills[memberIndex][i] == grantedSkill) {
                                battleScreen.knownSkills[memberIndex][i] = -1;
                                removedAt = i;
                                break;
                            }
                        }
                        for (int i = removedAt; i < battleScreen.knownSkills[memberIndex].length - 1; i++) {
                            battleScreen.knownSkills[memberIndex][i] = battleScreen.knownSkills[memberIndex][i + 1];
                        }
                        battleScreen.lastSkillIndex[memberIndex]--;
                    }
                    flags[memberIndex][grantedSkill]--;
                }
            }
            // a full set of five matching pieces grants an extra bonus
            if (itemId < 90 && itemSuitType != 9) {
                if (direction > 0) {
                    // suitPieceCounts counts worn pieces whose type equals the member's suitType.
                    if (itemSuitType == lastSkillType[memberIndex]) {
                        suitPieceCounts[memberIndex]++;
                    }
                    if (suitPieceCounts[memberIndex] == 5) {
                        fullSuitWorn = true;
                        if (itemSuitType == 0) {
                            attack[memberIndex] += 10;
                            defense[memberIndex] += 50;
                            bonusStats[memberIndex][0] += 60;
                            bonusStats[memberIndex][1] += 10;
                        } else if (itemSuitType == 1) {
                            attack[memberIndex] += 10;
                            defense[memberIndex] += 100;
                            bonusStats[memberIndex][1] += 20;
                            bonusStats[memberIndex][2]++;
                        } else if (itemSuitType == 2) {
                            attack[memberIndex] += 20;
                            bonusStats[memberIndex][0] += 70;
                            bonusStats[memberIndex][1] += 5;
                            bonusStats[memberIndex][2]++;
                        }
                    }
                } else {
                    if (suitPieceCounts[memberIndex] == 5) {
                        fullSuitWorn = false;
                        if (itemSuitType == 0) {
                            attack[memberIndex] -= 10;
                            defense[memberIndex] -= 50;
                            bonusStats[memberIndex][0] -= 60;
                            bonusStats[memberIndex][1] -= 10;
                        } else if (itemSuitType == 1) {
                            attack[memberIndex] -= 10;
                            defense[memberIndex] -= 100;
                            bonusStats[memberIndex][1] -= 20;
                            bonusStats[memberIndex][2]--;
                        } else if (itemSuitType == 2) {
                            attack[memberIndex] -= 20;
                            bonusStats[memberIndex][0] -= 70;
                            bonusStats[memberIndex][1] -= 5;
                            bonusStats[memberIndex][2]--;
                        }
                    }
                    if (itemSuitType == lastSkillType[memberIndex]) {
                        suitPieceCounts[memberIndex]--;
                    }
                }
            }
            // After a maximum drops, atkBonus and currentMp are capped to the new attack and defense.
            // They are not raised when a maximum grows.
            if (atkBonus[memberIndex] > attack[memberIndex]) {
                atkBonus[memberIndex] = attack[memberIndex];
            }
            if (currentMp[memberIndex] > defense[memberIndex]) {
                currentMp[memberIndex] = defense[memberIndex];
            }
        }
    }

    /**
     * One armData row per item. An id outside the table throws ArrayIndexOutOfBoundsException.
     */
    static int getAttribute(int itemId, int attribute) {
        return armData[itemId][attribute];
    }

    public static final int getUnitStat(int unitId, int column) {
        return fightSprData[unitId][column];
    }

    final void showItemMenu() {
        itemMenu = buildItemMenu();
        itemMenu.activate();
        state = 22;
    }

    /**
     * Returns the ids of held items whose attribute at kindColumn lies in 5..19, or null
     * when there are none. itemTypes is scratch space and must be at least itemCounts.length long.
     */
    byte[] collectAvailableIndexes() {
        int cnt = 0;
        byte[] result = null;

        for (int i = 0; i < itemCounts.length; i++) {
            itemTypes[i] = -1;
            int itemKind = getAttribute(i, kindColumn);

            if (itemKind >= 5 && itemKind <= 19 && itemCounts[i] > 0) {
                itemTypes[cnt++] = (byte) i;
            }
        }

        if (cnt > 0) {
            result = new byte[cnt];
            for (int i = 0; i < result.length; i++) result[i] = itemTypes[i];
        }
        return result;
    }

    /**
     * Only type 0 is built; any other type returns null. Afterwards itemTypes[row] gives the item id
     * behind each name, e.g. a name followed by " x 3" for three held.
     */
    String[] buildItemNames(int type) {
        String[] names = null;
        int cnt = 0;
        switch (type) {
            case 0:
                for (int i = 0; i < itemCounts.length; i++) {
                    itemTypes[i] = -1;
                    if (getAttribute(i, kindColumn) >= 5 && getAttribute(i, kindColumn) <= 19 && itemCounts[i] > 0) {
                        itemTypes[cnt] = (byte) i;
                        cnt++;
                    }
                }
                if (cnt > 0) {
                    names = new String[cnt];
                    for (int i = 0; i < cnt; i++) {
                        names[i] = new StringBuffer().append(itemNames[itemTypes[i]]).append(" x ").append(itemCounts[itemTypes[i]]).toString();
                    }
                }
                break;
            default:
                break;
        }
        return names;
    }

    public void drawPopupMenu(Graphics g) {
        tabMenu.paint(g);
    }

    /**
     * The default items are added to the inventory first. The worn slots are swapped only if the
     * member is in party.
     */
    /** Each member's five-piece set, by slot 0 to 4: the item ids of the suits in /arm.tbd. */
    static final int[][] defaultEquipment = {{20, 21, 22, 23, 24}, {25, 26, 27, 28, 29}, {30, 31, 32, 33, 34}};

    public final void restoreDefaultEquipment(int memberIndex) {
        int count = party.size();
        for (byte slot = 0; slot < equipSlotCount; slot++) {
            scriptRunner.addItem(GameCanvas.defaultEquipment[memberIndex][slot], 1, false, 0);
        }
        for (byte i = 0; i < count; i++) {
            if (((Sprite) party.get(i)).typeIndex != memberIndex) {
                continue;
            }
            for (byte slot = 0; slot < equipSlotCount; slot++) {
                applyEffect(memberIndex, equipped[memberIndex][slot], slot, -1);
                equipped[memberIndex][slot] = (byte) GameCanvas.defaultEquipment[memberIndex][slot];
                applyEffect(memberIndex, equipped[memberIndex][slot], slot, 1);
            }
            break;
        }
    }

    public String levelUp(int times) {
        int count = party.size();
        for (byte n = 0; n < times; n++) {
            for (byte i = 0; i < count; i++) {
                int member = ((Sprite) party.get(i)).typeIndex;
                if (levels[member] < 50) {
                    // totalExp becomes levelStartExp plus upgradeCost, also stored in levelStartExp
                    // before upgrade runs.
                    totalExp[member] = levelStartExp[member] + upgradeCost(member);
                    levelStartExp[member] = totalExp[member];
                    upgrade(member);
                }
            }
        }
        return "\u5347\u7ea7\u6210\u529f\uff0e";
    }

    public static final void onPurchaseSuccess(byte type) {
        instance.onPurchaseResult(true, type);
    }

    public void onPurchaseResult(boolean success, byte type) {
        switch (type) {
            case 0:
                state = 18;
                if (success) {
                    running = false;
                    scriptRunner.showText("\u83b7\u53d6\u6210\u529f,\u8bf7\u52a1\u5fc5\u4fdd\u5b58\u8bb0\u5f55\uff01\u5f00\u542f\u4e0d\u9047\u654c\u529f\u80fd",
                            0, false);
                    break;
                }
                scriptRunner.showText("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 1:
                state = 18;
                if (success) {
                    agility = RenderConfig.levelCosts[1];
                    scriptRunner.showText("\u83b7\u53d6\u6210\u529f,\u8bf7\u52a1\u5fc5\u4fdd\u5b58\u8bb0\u5f55\uff01", 0, false);
                    break;
                }
                scriptRunner.showText("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 2:
                state = 18;
                if (success) {
                    intellect = RenderConfig.levelCosts[2];
                    scriptRunner.showText("\u83b7\u53d6\u6210\u529f,\u8bf7\u52a1\u5fc5\u4fdd\u5b58\u8bb0\u5f55\uff01", 0, false);
                    break;
                }
                scriptRunner.showText("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 3:
                state = 18;
                if (success) {
                    restoreDefaultEquipment(0);
                    scriptRunner.showText("\u83b7\u53d6\u6210\u529f,\u8bf7\u52a1\u5fc5\u4fdd\u5b58\u8bb0\u5f55\uff01", 0, false);
                    break;
                }
                scriptRunner.showText("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 4:
                state = 18;
                if (success) {
                    restoreDefaultEquipment(1);
                    scriptRunner.showText("\u83b7\u53d6\u6210\u529f,\u8bf7\u52a1\u5fc5\u4fdd\u5b58\u8bb0\u5f55\uff01", 0, false);
                    break;
                }
                scriptRunner.showText("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 5:
                state = 18;
                if (success) {
                    restoreDefaultEquipment(2);
                    scriptRunner.showText("\u83b7\u53d6\u6210\u529f,\u8bf7\u52a1\u5fc5\u4fdd\u5b58\u8bb0\u5f55\uff01", 0, false);
                    break;
                }
                scriptRunner.showText("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 6:
                state = 18;
                if (success) {
                    gold += RenderConfig.exchangeCoins;
                    scriptRunner.showText(new StringBuffer().append("\u603b\u91d1\u5e01\u4e3a:").append(gold).toString(), 0, false);
                    armor = 0;
                    break;
                }
                scriptRunner.showText("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 7:
                state = 18;
                if (success) {
                    String s = levelUp(2);
                    scriptRunner.showText(s, 0, false);
                    evasion = 0;
                    break;
                }
                scriptRunner.showText("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 8:
                if (success) {
                    levelUp(1);
                    for (int i = 0; i < party.size(); i++) {
                        int member = ((Sprite) party.get(i)).typeIndex;
                        atkBonus[member] = attack[member];
                        currentMp[member] = defense[member];
                    }
                    battleScreen.resetBattle();
                    critical = 0;
                } else {
                    arenaMenu = null;
                    scriptRunner.loadScript(ScriptRunner.scriptResourcePack, "/end.s");
                }
                pendingCommand = 0;
                break;
            case 9:
                if (success) {
                    battleScreen.winBattle();
                    state = 15;
                    battleDone = 0;
                    break;
                }
                choiceMenu = null;
                state = 15;
                scriptRunner.showText("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            case 10:
                if (success) {
                    ScriptRunner.setVarValue("right", 0);
                    scriptRunner.loadScript(ScriptRunner.scriptResourcePack, "/arena.s");
                    arenaScene = null;
                    state = 18;
                    arenaDone = 0;
                    break;
                }
                arenaScene = null;
                state = 18;
                scriptRunner.showText("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, false);
                break;
            default:
                break;
        }
    }

    public final void createParticleEffect() {
        ParticleSystem effect = new ParticleSystem(weatherImages, particleCount, 0);
        if (weatherType == 1) {
            for (int i = 0; i < particleCount; i++) {
                int x = Math.abs(random.nextInt() % SCREEN_W);
                int side = Math.abs(random.nextInt() % 4);
                if (side == 0) {
                    x = -1 * Math.abs(random.nextInt() % 64);
                } else if (side == 3) {
                    x = Math.abs(random.nextInt() % 64) + SCREEN_W;
                }
                effect.spawn(i, x, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, 160);
            }
        } else if (weatherType == 2) {
            for (int i = 0; i < particleCount; i++) {
                effect.spawn(i, SCREEN_W, -320 + Math.abs(random.nextInt() % 640), -(Math.abs(random.nextInt() % 2) + 6), 4 - i % 2,
                        160);
            }
        }
        effectList.add(effect);
    }

    // Picks the soft key codes of the device from the first soft key pressed
    public final int detectSoftKeys(int keyCode) {
        int gameAction = 0;
        int[][] softKeyPairs = {{105, 106}, {21, 22}, {-1, -4}, {-6, -7}, {-21, -22}, {-202, -203}};
        for (byte i = 0; i < softKeyPairs.length; i++) {
            if (keyCode != softKeyPairs[i][0] && keyCode != softKeyPairs[i][1]) {
                continue;
            }
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // 8 is FIRE; the others are the direction and GAME_A..GAME_D actions
            if (gameAction == 8) {
                if (keyCode == -1 || keyCode == -4) {
                    leftSoftKey = softKeyPairs[i][0];
                    rightSoftKey = softKeyPairs[i][1];
                }
            } else if (gameAction != 9 && gameAction != 1 && gameAction != 10 && gameAction != 2 && gameAction != 5 && gameAction != 11 && gameAction != 6 && gameAction != 12) {
                leftSoftKey = softKeyPairs[i][0];
                rightSoftKey = softKeyPairs[i][1];
            }
            break;
        }
        return keyCode;
    }
}
