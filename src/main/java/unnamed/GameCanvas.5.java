package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import main.MainMIDlet;

public class GameCanvas extends Canvas implements Runnable{

    /**
     * Switched by the '0' key on the map (state 18), and only when that pay item is paid.
     */
    public boolean encounterEnabled = true;
    static byte prevState;
    /**
     * Screen code that handleKeyEvent switches on. prevState holds the screen to return to.
     */
    public static byte state = -1;
    /**
     * Key codes compared on the sound prompt (state 125), where -6 and -7 are the defaults.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    boolean suspended = false;
    int tickCount;
    boolean repaintNeeded;
    public static final int fontHeight = font.getHeight();
    ScrollText animationBank;
    public static MusicPlayer music;
    byte menuAnimFrame = 6;
    byte mapIndex;
    byte animDelay = 5;
    Image backgroundImage;
    Image frameImage;
    Image backgroundImage2;
    final int canvasHeight;
    static int frameCounter;
    int cursor;
    int cursorY2;
    int displayWidth;
    int panelX;
    public static int activeStage;
    int charIndex;
    int prevMenuIndex;
    int index;
    static int animFrame2;
    int cooldownTicks;
    int lineIndex;
    int elapsedMinutes;
    int menuPosition;
    boolean firstStep;
    boolean closing;
    boolean helpRequested;
    boolean confirmed;
    static boolean keyPressed = false;
    static boolean ready;
    String pendingPage;
    String[] helpText;
    static String[] lines;
    public int messageCount;
    byte rank;
    byte[] itemIndexes;
    /**
     * Pay command id handed to PayManager.setSelectedPay.
     */
    public static byte pendingCommand;
    boolean showHelp;
    /**
     * Ranges from 0 to 100 in steps of 10, and 0 means the music player has been released.
     */
    static byte volume;
    Image armImage;
    public static Image[] digitImages = new Image[5];
    static Image cachedImage;
    int levelIndex;
    Image arrowImage2;
    public static Sprite player;
    public static final ObjectList party = new ObjectList(3);
    static boolean confirmYes;
    static boolean confirmNo;
    static boolean leftHeld;
    static boolean menuOpenD;
    static boolean inBattle;
    public String currentMapId;
    public static final Random random = new Random();
    public static String[] skillNames;
    /**
     * These per-character stats have 3 slots and are indexed by Sprite.typeIndex, not by party
     * position.
     */
    public static int[] levels = new int[3];
    public static int[] atkBonus = new int[3];
    public static int[] attack = new int[3];
    public static int[] currentMp = new int[3];
    public int gold;
    public int casterIndex;
    boolean dirty;
    private GridMenu hudWidget;
    GridMenu buyButton;
    GridMenu listMenu;
    GridMenu helpMenu;
    GridMenu optionMenu;
    GridMenu confirmMenu;
    GridMenu infoMenu;
    GridMenu saveMenu;
    GridMenu cardButton;
    GridMenu itemMenu;
    GridMenu buyMenu;
    GridMenu nextButton;
    GridMenu confirmMenu2;
    GridMenu arenaMenu;
    GridMenu arenaScene;
    GridMenu choiceMenu;
    private GridMenu confirmMenu3;
    private GridMenu equipMenu;
    public ScriptRunner dialogBox;
    BattleScreen board;
    ShopController menuGroups;

    synchronized void handleKeyEvent(final int keyCode) {
        // Keys are ignored entirely while inBattle is set, whatever the state.
        if (inBattle) {
            return;
        }
        // 42 is Canvas.KEY_STAR. Digit keys arrive as 48 to 57 ('0' to '9') under MIDP, alongside
        // the 100000+ codes handled in each state.
        if (keyCode == 42) {
            System.gc();
        }
        switch (state) {
            case 1: {
                // Until ready is set, keys are dropped. The first key after that only sets dirty
                // and restarts the menu animation, without moving the cursor.
                if (!this.dirty) {
                    if (GameCanvas.ready) {
                        this.dirty = true;
                        this.menuAnimFrame = 0;
                        break;
                    }
                    break;
                }
                else {
                    // title menu: entry 5 is skipped when moving through the list
                    if (keyCode == 100002 || keyCode == 52) {
                        this.prevMenuIndex = this.index;
                        // index runs 0 to 6 and wraps, and 5 is stepped over in both directions:
                        // up from 6 lands on 4, down from 4 lands on 6.
                        if (--this.index < 0) {
                            this.index = 6;
                        }
                        else if (this.index == 5) {
                            this.index = 4;
                        }
                        this.menuAnimFrame = 0;
                    }
                    else if (keyCode == 100003 || keyCode == 54) {
                        this.prevMenuIndex = this.index;
                        if (++this.index > 6) {
                            this.index = 0;
                        }
                        else if (this.index == 5) {
                            this.index = 6;
                        }
                        this.menuAnimFrame = 0;
                    }
                    switch (keyCode) {
                        case 100004:
                        case 100005:
                        case 53: {
                            switch (this.index) {
                                case 3: {
                                    restorePrevState();
                                    break;
                                }
                                case 0: {
                                    this.animationBank = null;
                                    this.startGame(false, 0);
                                    break;
                                }
                                case 1: {
                                    loadSavedGame();
                                    break;
                                }
                                case 2:
                                case 4: {
                                    if (this.index == 2) {
                                        // Entries 2 and 4 show different texts, each wrapped to
                                        // 240 - displayWidth pixels.
                                        this.helpText = splitText(" \n\u5929\u5730\u4e0d\u4ec1\uff0c\u4ee5\u4e07\u7269\u4e3a\u520d\u72d7\uff01\u5341\u516b\u5e74\u524d\u9f0e\u76db\u4e00\u65f6\u7684\u65b0\u5174\u5251\u6d3e--\u5251\u5b97\uff0c\u4e00\u591c\u4e4b\u95f4\u4ece\u6c5f\u6e56\u4e0a\u6d88\u5931\uff1b\u5251\u5b97\u5b97\u95e8\u6240\u5728\u5730\u62dc\u5251\u5c71\uff0c\u4ea6\u88ab\u5de8\u5927\u7684\u529b\u91cf\u62e6\u8170\u622a\u65ad\u3002\u5251\u5b97\u7684\u6b92\u843d\uff0c\u6210\u4e3a\u6b66\u6797\u6570\u5343\u5e74\u6765\u6700\u5927\u7684\u4e0d\u89e3\u4e4b\u8c1c\u3002\u867d\u7136\u6c5f\u6e56\u4e0a\u521d\u671f\u6709\u5404\u79cd\u731c\u6d4b\uff0c\u4f46\u5927\u9646\u4e0a\u7684\u5404\u5927\u95e8\u6d3e\uff0c\u5747\u5bf9\u6b64\u4e8b\u4fdd\u6301\u7f04\u9ed8\uff0c\u56e0\u6b64\uff0c\u6b64\u4e8b\u4e0d\u4e45\u4fbf\u88ab\u4e16\u4eba\u6240\u6de1\u5fd8\u2026\u2026\n\n\u64cd\u4f5c\u6307\u5357\n2\u952e\u6216\u4e0a: \u4e0a\u8fb9\u79fb\u52a8\n4\u952e\u6216\u5de6: \u5de6\u8fb9\u79fb\u52a8\n6\u952e\u6216\u53f3: \u53f3\u8fb9\u79fb\u52a8\n8\u952e\u6216\u4e0b: \u4e0b\u8fb9\u79fb\u52a8\n5\u952e\u6216\u4e2d\u952e: \u5bf9\u8bdd/\u786e\u5b9a\n\u5de6\u8f6f\u952e: \u83dc\u5355\n\u53f3\u8f6f\u952e: \u5546\u5e97\n\u672c\u6e38\u620f\u652f\u6301\u89e6\u6478\uff0c\u70b9\u51fb\u5c4f\u5e55\u5bf9\u5e94\u9009\u9879\u9009\u62e9\u3002\n", 240 - this.displayWidth);
                                    }
                                    else {
                                        this.helpText = splitText(" \n\u661f\u6cb3\u8f6f\u4ef6\n\u5ba2\u670d\u7535\u8bdd\uff1a000-55501234", 240 - this.displayWidth);
                                    }
                                    // The scroll position is reset before entering the text view
                                    // (state 36).
                                    this.cursorY2 = 0;
                                    this.confirmed = false;
                                    this.showHelp = true;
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
                                    this.helpRequested = true;
                                    break;
                                }
                            }
                            break;
                        }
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
                this.onDialogKey(keyCode);
                break;
            }
            case 33: {
                switch (keyCode) {
                    case 100000:
                    case 100003:
                    case 50:
                    case 54: {
                        // Stepping up cycles 0, 10, ... 100 and then back to 0. At 0 the player is
                        // released and music set to null, and every change is saved.
                        if (GameCanvas.volume < 100) {
                            // volume is a byte, and 100 is never stepped past since the check
                            // above sends 100 to the wrap branch.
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
                                GameCanvas.music.play();
                            }
                        }
                        else {
                            GameCanvas.volume = 0;
                            GameCanvas.music.release();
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
                                GameCanvas.music.release();
                                GameCanvas.music = null;
                            }
                        }
                        else {
                            // Stepping down from 0 wraps to full volume, creating the player if
                            // there is none.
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
                        // state is restored, and returning to 14 also clears arrowImage2 and
                        // reactivates helpMenu.
                        if (GameCanvas.prevState == 0) {
                            this.showConfirmMenu();
                            break;
                        }
                        if ((GameCanvas.state = GameCanvas.prevState) == 14) {
                            this.arrowImage2 = null;
                            this.helpMenu.activate();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 34: {
                this.infoMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006:
                    case -11: {
                        this.cursor = 0;
                        if (this.helpMenu != null) {
                            this.helpMenu.activate();
                        }
                        GameCanvas.state = GameCanvas.prevState;
                        break;
                    }
                }
                break;
            }
            case 35: {
                this.saveMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006:
                    case -11: {
                        this.cursor = 0;
                        if (this.helpMenu != null) {
                            this.helpMenu.activate();
                        }
                        GameCanvas.state = GameCanvas.prevState;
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
                    case 100005: {
                        this.mapIndex = 0;
                        this.openMainMenu();
                        break;
                    }
                    case 100006: {
                        this.showPayMenu();
                        // Recorded so that closing the pay menu returns to the map.
                        GameCanvas.prevState = 18;
                        break;
                    }
                    case 48: {
                        PayCanvas.initPay((byte)0, PayManager.itemNames[this.rank], "/pay/index2.i", PayManager.payFilePaths[this.rank]);
                        // The toggle checks the pay item at the current rank and refuses until
                        // isPaid reports true.
                        if (!PayCanvas.isPaid()) {
                            this.dialogBox.showText("还没开通不遇敌功能，请到商城开通.", 0, false);
                            break;
                        }
                        // The messages name the no-encounter mode, which is on when
                        // encounterEnabled is false, so each message is the inverse of the flag
                        // value set.
                        if (!this.encounterEnabled) {
                            this.encounterEnabled = true;
                            this.dialogBox.showText("关闭不遇敌功能", 1000, false);
                            break;
                        }
                        this.encounterEnabled = false;
                        this.dialogBox.showText("开启不遇敌功能", 1000, false);
                        break;
                    }
                    case 56:
                    case 100001: {
                        // Direction keys on the map only set a flag per direction, and only while
                        // ScriptRunner.state is 5. keyPressed marks that one of them is pending.
                        if (ScriptRunner.state == 5) {
                            GameCanvas.confirmNo = true;
                            GameCanvas.keyPressed = true;
                            break;
                        }
                        break;
                    }
                    case 54:
                    case 100003: {
                        if (ScriptRunner.state == 5) {
                            GameCanvas.menuOpenD = true;
                            GameCanvas.keyPressed = true;
                            break;
                        }
                        break;
                    }
                    case 100002:
                    case 52: {
                        if (ScriptRunner.state == 5) {
                            GameCanvas.leftHeld = true;
                            GameCanvas.keyPressed = true;
                            break;
                        }
                        break;
                    }
                    case 100000:
                    case 50: {
                        if (ScriptRunner.state == 5) {
                            GameCanvas.confirmYes = true;
                            GameCanvas.keyPressed = true;
                            break;
                        }
                        break;
                    }
                    case 100004:
                    case 53: {
                        if (ScriptRunner.state == 5) {
                            // These variables are set before either script runs so the script can
                            // read facing, gold and levels[0].
                            ScriptRunner.setVarValue("roleWay", GameCanvas.player.facing);
                            ScriptRunner.setVarValue("money", this.gold);
                            ScriptRunner.setVarValue("level", GameCanvas.levels[0]);
                            // An NPC found without a key still consumes the action. The hidden
                            // tile script is tried only when no NPC matches.
                            if (this.dialogBox.getNpcByName(this.currentMapId) != null) {
                                if (this.dialogBox.getNpcByName(this.currentMapId).key != null) {
                                    this.dialogBox.runScript(ScriptRunner.scriptFile, this.dialogBox.getNpcByName(this.currentMapId).key);
                                    this.dialogBox.setState(3);
                                }
                            }
                            // no NPC script: run the hidden script of the tile the player stands on
                            else if (this.dialogBox.runScript(ScriptRunner.scriptFile, "/hide" + (GameCanvas.player.x + GameCanvas.player.animation.width / 2) / GameScreen.GRID_WIDTH + "" + (GameCanvas.player.y + GameCanvas.player.animation.height / 2) / GameScreen.GRID_HEIGHT + ".s")) {
                                this.dialogBox.setState(3);
                            }
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                if (isCancelKey(keyCode)) {
                    // The first cancel press only sets firstStep, and the page advances on the
                    // second.
                    if (!this.firstStep) {
                        this.firstStep = true;
                        break;
                    }
                    // Lines are shown two per page. With 5 lines the pages start at 0, 2 and 4,
                    // and a press on the page at 4 ends the text.
                    if (this.lineIndex < GameCanvas.lines.length - 2) {
                        this.firstStep = false;
                        this.lineIndex += 2;
                        this.charIndex = 0;
                        break;
                    }
                    // menuPosition 0 and 2 close the text in place. Other values hand control back
                    // to the map (state 18) with the cached image dropped.
                    if (this.menuPosition != 0 && this.menuPosition != 2) {
                        GameCanvas.prevState = 8;
                        this.dialogBox.setState(3);
                        GameCanvas.state = 18;
                        GameCanvas.cachedImage = null;
                        System.gc();
                        break;
                    }
                    this.closing = true;
                    break;
                }
                break;
            }
            case 10: {
                // The cancel key is ignored until cooldownTicks reaches zero.
                if (isCancelKey(keyCode) && this.cooldownTicks <= 0) {
                    this.cancelAction();
                    break;
                }
                break;
            }
            case 12: {
                this.handleBattleMenuKey(keyCode);
                break;
            }
            case 14: {
                // helpMenu may be null here, and the back keys are still handled.
                if (this.helpMenu != null) {
                    this.helpMenu.handleKey(keyCode);
                }
                switch (keyCode) {
                    case 100006:
                    case -11: {
                        this.releaseImages();
                        this.helpMenu = null;
                        System.gc();
                        this.openMainMenu();
                        break;
                    }
                }
                break;
            }
            case 15: {
                this.board.handleKey(keyCode);
                break;
            }
            case 19: {
                this.handlePartyMenuKey(keyCode);
                break;
            }
            case 20: {
                if (this.buyButton != null) {
                    this.buyButton.handleKey(keyCode);
                }
                switch (keyCode) {
                    case 100006:
                    case -11: {
                        this.releaseImages();
                        this.buyButton = null;
                        System.gc();
                        this.openMainMenu();
                        break;
                    }
                }
                break;
            }
            case 21: {
                this.listMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006:
                    case -11: {
                        this.itemMenu.activate();
                        if (this.listMenu != null) {
                            this.listMenu = null;
                        }
                        GameCanvas.state = 22;
                        break;
                    }
                }
                break;
            }
            case 22: {
                this.handleItemMenuKey(keyCode);
                break;
            }
            case 106: {
                this.hudWidget.handleKey(keyCode);
                switch (keyCode) {
                    case 100004:
                    case 100005:
                    case 53: {
                        int selected = this.hudWidget.getSelectedIndex();
                        this.hudWidget = null;
                        GameCanvas.state = 18;
                        // The selection must be stored in "right" before the page runs, because
                        // the script reads it from there.
                        ScriptRunner.setVarValue("right", selected);
                        this.dialogBox.runScript(ScriptRunner.scriptFile, this.pendingPage);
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
                this.menuGroups.mainMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006: {
                        this.menuGroups.mainMenu = null;
                        GameCanvas.state = 18;
                        break;
                    }
                }
                break;
            }
            case 111: {
                this.menuGroups.optionMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006: {
                        this.menuGroups.optionMenu = null;
                        // Back from options reactivates the item menu and returns to state 112,
                        // one level up.
                        this.menuGroups.itemMenu.activate();
                        GameCanvas.state = 112;
                        break;
                    }
                }
                break;
            }
            case 112: {
                this.menuGroups.itemMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 100006: {
                        this.menuGroups.itemMenu = null;
                        // Leaving the item view frees its images, including digitImages[0], before
                        // returning to the main group menu (109).
                        this.armImage = null;
                        this.frameImage = null;
                        this.backgroundImage = null;
                        this.backgroundImage2 = null;
                        GameCanvas.digitImages[0] = null;
                        this.menuGroups.mainMenu.activate();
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
                        switch (this.choiceMenu.getSelectedIndex()) {
                            case 0: {
                                GameCanvas.pendingCommand = 9;
                                PayManager.setSelectedPay(GameCanvas.pendingCommand);
                                break;
                            }
                            case 1: {
                                this.dialogBox.showText("瞬间消灭所有敌人！", 0, false);
                                break;
                            }
                            default: {
                                this.choiceMenu = null;
                                GameCanvas.state = 15;
                                // Any other choice closes this menu and returns to the board
                                // (state 15).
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
                        // The list index is mapped through itemIndexes to the pay item id. Rank 0,
                        // the encounter toggle, skips confirmation when it is already paid.
                        this.rank = (byte)this.nextButton.getSelectedIndex();
                        this.rank = this.itemIndexes[this.rank];
                        PayCanvas.initPay((byte)0, PayManager.itemNames[this.rank], "/pay/index2.i", PayManager.payFilePaths[this.rank]);
                        if (this.rank == 0) {
                            if (PayCanvas.isPaid()) {
                                this.nextButton = null;
                                this.itemIndexes = null;
                                GameCanvas.state = 18;
                                // The state is set to 18 first so this replayed '0' key reaches
                                // the encounter toggle instead of this menu. The nested call works
                                // because a synchronized lock is reentrant for the same thread.
                                this.handleKeyEvent(48);
                                break;
                            }
                            this.showPayConfirmMenu();
                            break;
                        }
                        else {
                            this.showPayConfirmMenu();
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
                                    // n stays below count only when some member is at level 50,
                                    // and title then holds that member's name.
                                    if (n < count) {
                                        this.dialogBox.showText("不能再升级了." + title + "已达最高等级", 0, false);
                                        break;
                                    }
                                    else {
                                        GameCanvas.pendingCommand = this.rank;
                                        // The level-up purchase always selects pay command 7.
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
                                // With only two entries there is no count option, so index 1 falls
                                // through to case 2 and acts like back.
                                if (this.confirmMenu2.items.length > 2) {
                                    this.dialogBox.showText("已发送短信" + this.getStat(this.rank) + "条", 0, false);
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
                        switch (this.arenaMenu.getSelectedIndex()) {
                            case 0: {
                                GameCanvas.pendingCommand = 8;
                                PayManager.setSelectedPay(GameCanvas.pendingCommand);
                                break;
                            }
                            case 1: {
                                // dictate is consumed once: it sets "right" to 1, lowers "arena"
                                // by one and advances the board. Otherwise the end script runs.
                                // Both paths return to the map and finish the turn.
                                if (this.board.dictate) {
                                    this.board.dictate = false;
                                    ScriptRunner.setVarValue("right", 1);
                                    ScriptRunner.setVarValue("arena", ScriptRunner.getVarValue("arena") - 1);
                                    this.board.advance();
                                }
                                else {
                                    this.dialogBox.runScript(ScriptRunner.defaultScriptFile, "/end.s");
                                }
                                GameCanvas.state = 18;
                                this.board.finishTurn();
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
                // Read after handleKey so that it reflects any cursor move made by this key.
                int selected = this.buyMenu.getSelectedIndex();
                if (keyCode != 100004 && keyCode != 53 && keyCode != 100005) {
                    if (keyCode != 100006 && keyCode != -11) {
                        break;
                    }
                    this.buyMenu = null;
                    System.gc();
                    this.board.skillMenu.activate();
                    GameCanvas.state = 12;
                    break;
                }
                // last entry closes the menu, the one before it shows the skill description
                if (selected == this.buyMenu.itemCount - 1) {
                    this.buyMenu = null;
                    System.gc();
                    this.board.skillMenu.activate();
                    GameCanvas.state = 12;
                    break;
                }
                if (selected == this.buyMenu.itemCount - 2) {
                    String description = GameCanvas.skillNames[this.board.selectedSkill];
                    this.dialogBox.showText(description, 0, false);
                    break;
                }
                // Only skills 6, 12 and 15 act on confirm, and any other skill does nothing here.
                if (this.board.selectedSkill != 6 && this.board.selectedSkill != 12) {
                    if (this.board.selectedSkill == 15) {
                        // skill 15 restores the whole party
                        Sprite caster = (Sprite) GameCanvas.party.get(this.casterIndex);
                        // random.nextInt() % 5 is negative for negative draws, so the factor spans
                        // 96 to 104 percent. A power of 200 yields 192 to 208. Multiplying before
                        // dividing keeps the percentage from being truncated away.
                        this.board.skillValue = this.board.getSkillPower(this.board.selectedSkill, caster.typeIndex) * (100 + GameCanvas.random.nextInt() % 5) / 100;
                        int cost = this.board.getSkillCost(this.board.selectedSkill, caster.typeIndex);
                        if (GameCanvas.currentMp[caster.typeIndex] < cost) {
                            this.dialogBox.showText("气力不足，无法使用该技能！", 1000, false);
                            break;
                        }
                        for (int i = 0; i < GameCanvas.party.count; i++) {
                            Sprite member = (Sprite) GameCanvas.party.get(i);
                            // Each member's bonus is capped at that member's attack value.
                            GameCanvas.atkBonus[member.typeIndex] += this.board.skillValue;
                            if (GameCanvas.atkBonus[member.typeIndex] > GameCanvas.attack[member.typeIndex]) {
                                GameCanvas.atkBonus[member.typeIndex] = GameCanvas.attack[member.typeIndex];
                            }
                        }
                        GameCanvas.currentMp[caster.typeIndex] -= cost;
                        this.dialogBox.showText("技能使用成功！", 1000, false);
                    }
                    break;
                }
                // skills 6 and 12 restore the selected party member
                Sprite target = (Sprite) GameCanvas.party.get(selected);
                Sprite caster = (Sprite) GameCanvas.party.get(this.casterIndex);
                // Same 96 to 104 percent spread as the whole-party skill. The MP check below runs
                // before any bonus is applied, so a failed cast changes nothing.
                this.board.skillValue = this.board.getSkillPower(this.board.selectedSkill, caster.typeIndex) * (100 + GameCanvas.random.nextInt() % 5) / 100;
                int cost = this.board.getSkillCost(this.board.selectedSkill, caster.typeIndex);
                if (GameCanvas.currentMp[caster.typeIndex] < cost) {
                    this.dialogBox.showText("气力不足，无法使用该技能！", 1000, false);
                    break;
                }
                GameCanvas.atkBonus[target.typeIndex] += this.board.skillValue;
                if (GameCanvas.atkBonus[target.typeIndex] > GameCanvas.attack[target.typeIndex]) {
                    GameCanvas.atkBonus[target.typeIndex] = GameCanvas.attack[target.typeIndex];
                }
                GameCanvas.currentMp[caster.typeIndex] -= cost;
                this.dialogBox.showText("技能使用成功！", 1000, false);
                break;
            }
            case 120: {
                this.confirmMenu3.handleKey(keyCode);
                switch (keyCode) {
                    case 100006:
                    case -11: {
                        this.confirmMenu3 = null;
                        this.cardButton.activate();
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
                        this.cardButton.activate();
                        GameCanvas.state = 19;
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
                                // Training needs a messageCount of at least 5. Below that, the
                                // training message is shown instead.
                                if (this.messageCount >= 5) {
                                    this.startGame(true, (byte)10);
                                    break;
                                }
                                this.showMessage(10, RenderConfig.trainingMessage);
                                break;
                            }
                            case 1: {
                                this.dialogBox.showText("通过训练，获取高额经验奖励", 0, false);
                                break;
                            }
                            case 2: {
                                this.arenaScene = null;
                                // Leaving reports 1 through "right" to the script.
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
                    this.showConfirmMenu();
                    break;
                }
                if (keyCode == GameCanvas.rightSoftKey || keyCode == 100006) {
                    // Declining only zeroes volume and drops the reference, and no player is
                    // released here.
                    GameCanvas.volume = 0;
                    GameCanvas.music = null;
                    this.showConfirmMenu();
                    break;
                }
                break;
            }
        }
    }
}
