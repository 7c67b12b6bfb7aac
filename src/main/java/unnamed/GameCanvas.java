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

/**
 * Full-screen canvas that runs on its own thread through Runnable. The constructor publishes each
 * new instance through the static instance field.
 */
public class GameCanvas extends Canvas implements Runnable {
    public boolean running;
    static byte mode;
    public static byte state = -1;
    public static int keyConfirm = -6;
    public static int frameOffset = -7;
    boolean linear = false;
    int counter;
    int delay;
    boolean paused;
    /**
     * Face 0, style 0 and size 8 are the MIDP constants for the system face, plain style and small
     * size.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    /**
     * Measured on one CJK ideograph, so this is the width of a full-width glyph rather than a
     * narrow Latin one.
     */
    public static final int charWidth = font.stringWidth("\u662f");
    ScrollText animationBank;
    private Thread gameThread;
    public static MusicPlayer engine;
    ObjectList eventQueue = new ObjectList(20);
    public static Image[] arrowImages = new Image[3];
    byte animStep;
    byte[] buttonCodes;
    byte quickSlot;
    byte itemCount;
    byte mapIndex;
    byte frameDelay;
    int playTime;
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
    static int frameCount;
    static int stepCount;
    static int sceneIndex;
    static int sceneTimer;
    int menuIndex;
    int cursorY2;
    int cursorY;
    int displayWidth;
    int panelHeight;
    int cursorX2;
    public int[] itemIds;
    int[] coords;
    int[][] skillLevels;
    public static int stageNumber;
    public String message;
    int scrollX;
    int scrollY;
    int randomDelay;
    int offsetX;
    int index;
    static int animFrame2;
    public int score;
    public int cursorRow;
    public int cursorCol;
    int pageIndex;
    int pageCount;
    int lineCount;
    int lineIndex;
    public int selection;
    int optionCount;
    int[] order;
    int targetIndex;
    int targetCount;
    byte[][] flags;
    public boolean loaded;
    boolean itemUsable;
    boolean showMenu;
    boolean showDialog;
    boolean showHelp;
    boolean skillSelected;
    boolean keyLocked;
    boolean blinkOn;
    boolean confirmed;
    boolean scrollPaused;
    boolean fading;
    public boolean victory;
    static boolean soundOn;
    boolean hasMenu;
    public static boolean musicEnabled;
    public static boolean soundEnabled;
    static boolean musicPlaying = false;
    static boolean vibrationEnabled;
    static boolean keyPressed;
    String playerName;
    String titleText;
    String hintText;
    String promptText;
    String[] menuItems;
    String[] labelList;
    String[] dialogLines;
    String statusText;
    static String[] helpLines;
    static String[] aboutLines;
    public int messageCount;
    public String[][] dataTable;
    String[] optionLabels;
    byte menuState;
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
    public static byte messageIndex;
    boolean ready;
    boolean wasFading;
    boolean fadingIn;
    public String[] itemNames;
    static byte volume;
    /**
     * Sized by TextBank.entries, so TextBank is initialised while this class sets up its statics.
     */
    static String[] sceneNames = new String[TextBank.entries.length];
    int fadeLevel;
    static String musicFile;
    Image shadowImage;
    Image titleImage;
    Image introImage;
    Actor playerGroup;
    Actor enemyGroup;
    Actor neutralGroup;
    Image[] introImages;
    int[] introOffsets;
    Image introBg;
    public static Image[] iconImages = new Image[5];
    public static Actor currentItem;
    static Image cachedImage;
    static Image cursorImage;
    static Image hpBarImage;
    static Image arrowDownImage;
    private Image backgroundImage3;
    public static Image panelImage;
    public static Image numberImage;
    public static Image barImage;
    public static Image frameCornerImage;
    public static Image selectImage;
    private static Image loadingImage;
    private int loadStep;
    private static Image[] imageCache = new Image[20];
    /**
     * cacheKeys, cacheWidths and cacheHeights run in parallel with imageCache. One index describes
     * one cached entry, so all four arrays must keep the same length of 20.
     */
    private static int[] cacheKeys = new int[20];
    private static int[] cacheWidths = new int[20];
    private static int[] cacheHeights = new int[20];
    int shakeX;
    int shakeY;
    int equipSlot;
    private static short[] tileData;
    public static int[][] mapData;
    public static short[][] layerData;
    static byte tileRows = 13;
    private static byte tileColumns = 9;
    public static int loadProgress;
    Image hpBarImage2;
    Image blinkImage;
    Image arrowImage2;
    private byte[] slotBytes;
    public Scene scene;
    private static boolean initialized = false;
    public static Controller controller;
    public static final ObjectList pendingEffects = new ObjectList(3);
    public static final ObjectList activeEffects = new ObjectList(30);
    static int effectTimer;
    static int effectIndex;
    static int[] costTable;
    static int[] xpTable;
    String saveName;
    static boolean needsRepaint;
    static boolean menuOpen;
    static boolean dialogOpen;
    static boolean shopOpen;
    static boolean inBattle;
    static boolean loading;
    int listTop;
    int listCursor;
    int listSize;
    int popupX;
    int popupY;
    int popupWidth;
    int popupHeight;
    int effectX;
    int effectY;
    int effectFrame;
    int effectDuration;
    public String currentMessage;
    int messageTimer;
    boolean showMessage;
    boolean showCursor;
    int inputValue;
    String inputText;
    String resultText;
    int resultTimer;
    boolean saved;
    int dragStartX;
    int dragStartY;
    int dragX;
    int dragY;
    byte direction;
    int pointerX;
    int pointerY;
    public static final Random random = new Random();
    public static String[] heroNames;
    public static String[] enemyNames;
    public static String[] skillNames;
    public static String[] skillDescriptions;
    public static String[] itemDescriptions;
    public static String[] equipNames;
    static String[] stageNames;
    static String versionText;
    public static String[] equipDescriptions;
    public static String[] shopNames;
    public static String[] shopDescriptions;
    public static String[] questNames;
    public static String[] questDescriptions;
    public static String[] tipTexts;
    private static String[] creditLines;
    private static int[][] growthTable;
    public static boolean trialMode;
    public long[] goldA;
    public long[] curValues;
    private long[] goldC;
    public static int[] levels = new int[3];
    public static int[] atkBonus = new int[3];
    public static int[] attack = new int[3];
    public static int[] currentMp = new int[3];
    public static int[] defense = new int[3];
    public static int[][] equipTable = new int[3][3];
    private static int[] tempStats = new int[3];
    private final int panelWidth;
    private final int rowSpacing;
    private final int[] equipSlots;
    private final long[] skillExp;
    public int gold;
    private int itemMode;
    public int selectedSlot;
    public static byte maxSkills = 5;
    /**
     * Sized from maxSkills during class initialisation, so maxSkills must stay declared above this
     * line. Changing maxSkills later does not resize these rows.
     */
    public static byte[][] skillSlots = new byte[3][maxSkills];
    public int[][] statValues;
    static byte[] shopStock;
    public static int[] prices;
    static int[] sellPrices;
    static byte[] itemTypes;
    static int[] itemValues;
    static int[] itemEffects;
    byte filterKeyA;
    byte filterKeyB;
    boolean filterActive;
    public boolean autoMode;
    public int pageOffset;
    int animFrame;
    int particleCount;
    Image[] images;
    int rainX;
    int rainY;
    boolean raining;
    int windX;
    int windY;
    public int cameraX;
    public int cameraY;
    public int cameraTarget;
    int scrollSpeed;
    int scrollTarget;
    int scrollTimer;
    private Panel activePanel;
    Panel mainPanel;
    Panel statusPanel;
    Panel itemPanel;
    Panel equipPanel;
    Panel skillPanel;
    Panel shopPanel;
    Panel systemPanel;
    Panel savePanel;
    Panel loadPanel;
    Panel confirmPanel;
    Panel messagePanel;
    Panel helpPanel;
    Panel optionPanel;
    Panel targetPanel;
    Panel battlePanel;
    Panel resultPanel;
    Panel questPanel;
    private Panel popupPanel;
    private Panel tipPanel;
    Panel namePanel;
    public ScriptRunner dialogBox;
    BattleScreen board;
    ShopController menuGroups;
    public static final Hashtable resourceCache = new Hashtable<>();
    public int screenOffsetX;
    public int screenOffsetY;
    public int cellSpacing;
    public int rowHeight;
    public static GameCanvas instance;
    private int bobTimer;
    private byte[] bobOffsets;
    private int bobIndex;
    boolean anyKeyHeld;
    int heldKey;
    boolean keyRepeat;

    public GameCanvas() {
        super();
        this.running = true;
        this.viewHeight = 2;
        this.animStep = 6;
        this.buttonCodes = new byte[]{-1, -1, -1, -1, -1};
        this.itemCount = 0;
        this.frameDelay = 5;
        this.cursorY2 = 0;
        this.displayWidth = 60;
        this.panelHeight = 60;
        this.cursorX2 = 0;
        this.itemIds = new int[50];
        this.coords = new int[]{20, 122};
        this.skillLevels = new int[][]{{33, 1}, {8, 26}, {33, 26}, {8, 51}, {33, 51}};
        this.randomDelay = 0;
        this.lineIndex = 0;
        this.order = new int[3];
        this.flags = new byte[3][40];
        this.itemUsable = true;
        this.skillSelected = true;
        this.playerName = "";
        this.labelList = new String[5];
        this.statusText = "";
        this.messageCount = 0;
        this.dataTable = (String[][]) null;
        this.strength = (byte) 0;
        this.agility = (byte) 0;
        this.intellect = (byte) 0;
        this.stamina = (byte) 0;
        this.spirit = (byte) 0;
        this.luck = (byte) 0;
        this.armor = (byte) 0;
        this.evasion = (byte) 0;
        this.critical = (byte) 0;
        this.battleDone = (byte) 0;
        this.arenaDone = (byte) 0;
        this.itemIndexes = null;
        this.ready = false;
        this.wasFading = false;
        this.equipSlot = 0;
        this.slotBytes = new byte[3];
        this.goldA = new long[3];
        this.curValues = new long[3];
        this.goldC = new long[3];
        this.panelWidth = 72;
        this.rowSpacing = 26;
        this.equipSlots = new int[3];
        this.skillExp = new long[3];
        this.gold = 500;
        this.itemMode = 0;
        this.selectedSlot = 0;
        this.statValues = new int[9][3];
        this.filterKeyA = (byte) 1;
        this.filterKeyB = (byte) 2;
        this.screenOffsetX = 0;
        this.screenOffsetY = 0;
        this.cellSpacing = 30;
        this.rowHeight = 40;
        // One bob cycle of ten steps sums to zero (0+0+1+2+2+0-2-2-1+0), so the offset is back
        // where it started at the end of each cycle.
        this.bobOffsets = new byte[]{(byte) 0, (byte) 0, (byte) 1, (byte) 2, (byte) 2, (byte) 0, (byte) -2, (byte) -2, (byte) -1, (byte) 0};
        this.bobIndex = 0;
        this.anyKeyHeld = false;
        setFullScreenMode(true);
        this.dialogBox = new ScriptRunner(this);
        this.board = new BattleScreen(this);
        this.menuGroups = new ShopController(this);
        instance = this;
        this.linear = hasPointerEvents();
        this.gameThread = new Thread(this);
        // The thread starts before loadStartResources runs, so its loop can briefly see state
        // still at -1 and titleImage still null.
        this.gameThread.start();
        this.startTime = System.currentTimeMillis();
        loadStartResources();
    }

    // Reads the stored volume and message count; defaults the volume when nothing is saved yet.
    private final void loadSettings() {
        try {
            RecordStore r = RecordStore.openRecordStore("HTMS", true);
            if (r.getNumRecords() > 0) {
                // Record 1 holds a byte volume followed by an int message count. This read order
                // must match the write order in saveSettings exactly.
                ByteArrayInputStream bais = new ByteArrayInputStream(r.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                volume = dis.readByte();
                this.messageCount = dis.readInt();
            } else {
                // With no saved record, only the volume gets its default of 50 and the message
                // count is left as it is. On an exception neither value changes.
                volume = (byte) 50;
            }
            r.closeRecordStore();
        } catch (Exception e) {
            GameUtil.printError(e);
        }
    }

    private final void saveSettings() {
        try {
            RecordStore r = RecordStore.openRecordStore("HTMS", true);
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(boas);
            dos.writeByte(volume);
            dos.writeInt(this.messageCount);
            byte[] record = boas.toByteArray();
            if (r.getNumRecords() > 0) {
                // Only record 1 is ever rewritten. In a store with no records, addRecord issues ID
                // 1, so loadSettings keeps reading the same record.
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

    public void tick() {
        // A volume of zero skips every music call, whether or not the game is loaded.
        if (volume != 0) {
            if (this.loaded) {
                checkMusicVolume();
            } else {
                playBackgroundMusic();
            }
        }
        // Reset on every tick, whatever the volume branch did.
        this.skillSelected = true;
    }

    private final void loadStartResources() {
        this.titleImage = loadImageOrCached("/logo.png");
        ScriptRunner.scriptFile = new ResourcePack("/ma.pak");
        musicFile = "/main.mid";
        loadProgress = 0;
        // State 0 marks the start phase. loadIntroResources later moves it to 1.
        state = 0;
    }

    private final void loadIntroResources() {
        this.titleImage = null;
        // The old pack is dropped before the new one is built, so the two are never referenced at
        // the same time.
        ScriptRunner.scriptFile = null;
        ScriptRunner.scriptFile = new ResourcePack("/ma.pak");
        // One semicolon-separated list of eight image paths. All three actors below load the same
        // list with the same animation file.
        String frames = new StringBuffer()
                .append("/intro/intro_1.png;/intro/intro_2.png;/intro/intro_3.png;/intro/intro_4.png;/intro/intro_5.png;/intro/intro_6.png;")
                .append("/intro/effect.png;/intro/intro_bg.png").toString();
        this.playerGroup = new Actor(0, frames, "/intro/intro.a");
        this.enemyGroup = new Actor(0, frames, "/intro/intro.a");
        this.neutralGroup = new Actor(0, frames, "/intro/intro.a");
        if (this.hpBarImage2 == null) {
            this.hpBarImage2 = loadImageOrCached("/option.png");
        }
        if (this.blinkImage == null) {
            this.blinkImage = loadImageOrCached("/firestart.png");
        }
        if (this.arrowImage2 == null) {
            this.arrowImage2 = loadImageOrCached("/arrow_l.png");
        }
        if (arrowDownImage == null) {
            arrowDownImage = loadImageOrCached("/arrow_d.png");
        }
        if (this.backgroundImage3 == null) {
            this.backgroundImage3 = loadImageOrCached("/intro_back.png");
        }
        ScriptRunner.defaultScriptFile = new ResourcePack("/co.pak");
        // The rain frames, animFrame and particleCount are set up only on the first call. Later
        // calls keep whatever values they hold by then.
        if (this.images == null) {
            this.animFrame = 1;
            this.particleCount = 10;
            this.images = new Image[2];
            this.images[0] = ScriptRunner.defaultScriptFile.getImage("/rain1.png");
            this.images[1] = ScriptRunner.defaultScriptFile.getImage("/rain2.png");
        }
        musicFile = "/main.mid";
        // Music starts here only when mode is nonzero.
        if (mode != 0) {
            playBackgroundMusic();
        }
        loadProgress = 0;
        // saved is true when any of the three save slots holds data.
        if (hasSave(0) || hasSave(1) || hasSave(2)) {
            this.saved = true;
        } else {
            this.saved = false;
        }
        this.scrollPaused = false;
        this.index = 0;
        // State 1 is set last, after every intro resource is in place.
        state = 1;
    }

    // Frees the intro resources, then either continues from a save or starts a new game.
    private final void enterStage(boolean fromSave, int slot) {
        // For the whole transition inBattle stays true and state stays -1. inBattle is cleared
        // only at the end, after either branch has run.
        inBattle = true;
        this.scrollPaused = false;
        state = -1;
        this.introImage = null;
        this.introImages = null;
        this.introOffsets = null;
        if (this.playerGroup != null) {
            this.playerGroup.release();
            this.playerGroup = null;
        }
        if (this.enemyGroup != null) {
            this.enemyGroup.release();
            this.enemyGroup = null;
        }
        this.introBg = null;
        this.hpBarImage2 = null;
        this.blinkImage = null;
        this.arrowImage2 = null;
        if (hpBarImage == null) {
            // Reads from the pack opened in loadIntroResources, so that method must have run
            // before this one.
            hpBarImage = ScriptRunner.defaultScriptFile.getImage("/face.png");
        }
        // Runs after the intro references are cleared, so their images can be reclaimed before the
        // stage loads.
        GameUtil.collectGarbage();
        if (fromSave) {
            initGame(fromSave, slot);
        } else {
            // A new game gets a fresh script line list with room for 200 entries. It then enters
            // state 2 with the load progress and frame counter reset to 0.
            ScriptRunner.scriptLines = new ObjectList(200);
            this.dialogBox.setState(3);
            this.cursorY2 = 0;
            this.confirmed = false;
            state = 2;
            loadProgress = 0;
            animFrame2 = 0;
        }
        inBattle = false;
    }

}
