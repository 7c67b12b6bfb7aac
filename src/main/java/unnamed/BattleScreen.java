/*
 * Runs a turn-based battle between the party and two or three foe units, or a fixed group, as a
 * numbered state machine kept in the static byte state. enter() builds one Actor per party member
 * and per foe and starts state 0, where update() fills every action gauge each frame until one
 * passes 300 minus its speed. A ready hero gets the command panel or auto attack, and a ready foe
 * runs enemyTurn. Plain attacks walk the actor over and back (states 3 to 5 for heroes, 10 to 12
 * for foes), skills play effect actors (states 7 and 13), and then applyResult or applyFoeAction
 * changes hit points and returns to state 0. paint() draws units, overlays, floating numbers and
 * the gauge panel from the same state, while handleKey and handlePointer move between menus and
 * targets. Once battleOver is set, finishBattle fills the result pages for state 15, showResults
 * pages through them by counting animTick down, and exitBattle and cleanup put the map and party
 * back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Much of the battle state is static (state, the unit arrays, the position tables), so one battle
 * runs at a time, and the caller must fill the position tables before enter().
 */
public final class BattleScreen {

    /**
     * Set to 1 to multiply the victory experience by five in finishBattle; any other value leaves
     * it unchanged.
     */
    int expBonus = 0;
    /**
     * Set to 1 to double the victory gold in finishBattle, after the agility doubling and before
     * the arena zeroing.
     */
    int goldBonus = 0;

    /**
     * Current battle sub-state, which update, paint and handleKey each switch on. setState is the
     * usual way to change it because it also saves prevState and resets animTick; enter,
     * resetBattle and the help dialog assign it directly and skip those side effects.
     */
    public static byte state;
    /**
     * Read only by selectOrMove: 1 means target choice began from the command panel (plain attack)
     * and 6 means it began from the skill panel.
     */
    private static byte prevState;
    /**
     * One {x, y} row per foe slot, used as the home spot and as the anchor for effects, arrows and
     * numbers.
     */
    static int[][] foePositions = null;

    public static int[][] heroPositions = null;
    final int maxTicks = 300;
    /**
     * Skill ids known by each member type, read up to lastSkillIndex[type] inclusive; a negative
     * last index means no skills, and getSkillNames then returns null.
     */
    byte[][] knownSkills = new byte[3][40];

    byte[] lastSkillIndex = new byte[3];
    /**
     * Target kind of the pending action: 1 for plain attacks, otherwise skill column 1. Kind 0
     * raises the team's hp and kind 4 revives downed members; paint, applyResult and the target
     * keys all branch on it.
     */
    byte actionType;
    int skillId;
    int shakeY;
    int turn = 0;

    boolean attackResolved = false;
    boolean battleEnded = false;

    boolean canAct = true;
    boolean[] hitFlags = new boolean[3];
    public boolean randomFoes = true;
    boolean victory;
    public boolean arena = false;
    private boolean critical;
    static boolean showBars;
    private boolean healMode;
    boolean battleOver;
    boolean autoAttackOn;
    /**
     * While positive, enemyTurn aims at hero slot 0; it drops by one each time member type 0 takes
     * a turn.
     */
    int tauntTurns;
    int introTick;
    /**
     * Slot of the unit whose turn it is. It indexes heroUnits in hero states and foeUnits in
     * states 10 to 13, so its meaning follows state.
     */
    public int activeIndex;
    /**
     * Target slot. Multi-target loops in paint, applyResult and applyFoeAction overwrite it with
     * each slot they visit, so after such an action it holds the last living slot.
     */
    private int selectedIndex;
    int speedScale = 1;
    /**
     * These four tables are indexed [member type][stat slot 0 to 2]. A value is added to
     * GameCanvas.bonusStats when applied and subtracted again when its turn count reaches zero in
     * tickBuffs, or by resetBattle and cleanup.
     */
    int[][] buffTurns;
    int[][] buffValues;
    int[][] debuffTurns;
    int[][] debuffValues;
    /**
     * Hero action gauges, one per party slot, filling toward 300; foeGauge does the same for foe
     * slots.
     */
    public int[] actionGauge;
    public int[] foeGauge;
    int aliveHeroes;
    int aliveFoes;
    public int[] enemySkills;
    int randomSkillIndex;
    /**
     * Number of extra foe units beside the leader in a fixed group, so foeCount becomes
     * presetCount + 1.
     */
    public int presetCount;
    public int prevSelected = -1;
    public int prevTarget = -1;
    int foeCount;
    int rewardIndex;
    int leaderGold;
    private int healCount;
    /**
     * Percent chance, 0 to 100, that the leader uses one of enemySkills on a turn when it does not
     * heal.
     */
    int enemySkillChance;
    /**
     * Heal threshold as a percent of max hp; enter sets 25 for fixed groups and cleanup resets it
     * to 0.
     */
    int lowHpPercent;
    /**
     * healAmount is the heal size shown over foes, healType chooses 1 for a self heal or 2 for the
     * group, and maxHeals caps heals per battle as counted in healCount.
     */
    int healAmount;
    int healType;
    int maxHeals;
    /**
     * When positive, the battle ends once the leader has taken this many turns; applyFoeAction
     * compares turnCount against it.
     */
    int turnLimit;
    private int turnCount;
    /**
     * When positive, replaces the summed expReward of all foe units as the victory experience.
     */
    int fixedExp;
    /**
     * Actor index of the foe leader. Only a foe with this index runs the heal and skill choices in
     * enemyTurn; 0 means a battle with no leader.
     */
    int leaderId;
    /**
     * Damage or heal amount, worked out when an action starts and applied when its animation ends;
     * paint also draws it as the floating number.
     */
    int pendingDamage;
    /**
     * Frames spent in the current state. setState resets it and update adds one outside state 15;
     * advanceEffects overwrites it with the effect frame, and in state 15 it is the countdown that
     * pages the results.
     */
    private int animTick;
    /**
     * Length of the current skill effect from skill column 8; states 7 and 13 end once animTick
     * passes it.
     */
    private int actionTicks;
    /**
     * True when an action hits every living unit on its side instead of only selectedIndex.
     */
    private boolean multiTarget;
    /**
     * These two flags make paint draw floating numbers: showPlayerNums for the team's actions and
     * showEnemyNums for the foes'.
     */
    private boolean showPlayerNums;
    private boolean showEnemyNums;

    /**
     * Rows are skills, with columns read as follows: 1 target kind, 2 base cost, 3 base damage, 4
     * target count, 5 duration, 6 percent growth per level, 7 amount per level, 8 effect length.
     */
    public static short[][] skillStats;
    static Image[] effectFrames;
    static Image nameFrame;
    int[] foePool;
    int[] slotCounts = new int[5];
    int startLevel;
    int numberRise;
    /**
     * Lines gathered for an extra results page; finishBattle copies them into skillLines and then
     * empties the buffer.
     */
    static SparseArray messageBuffer;
    private String[] skillLines;
    private String[] rewardLines;
    private String[] levelLines;
    String titleText;
    String enemyName;
    String resultScript;
    /**
     * Passed to showDialog when a foe falls.
     */
    String[] effectPaths;
    Image upArrow;
    GridMenu commandPanel;
    GridMenu skillPanel;
    GridMenu messagePanel;

    public static Actor foeUnits[];
    public static Actor heroUnits[];
    Actor singleEffect;
    Actor effectUnits[];
    public byte cursorState;
    private GameCanvas game;
    /**
     * Top edge of the bottom gauge panel, recomputed by each drawMenuGauges call and read by paint
     * and handlePointer.
     */
    int menuTop;
    /**
     * Toggles between 0 and 1 on each update in state 2, so the target arrow shows every other
     * frame.
     */
    byte blinkPhase;
    private final byte initialMode;
    /**
     * Unit kind of foe slot 0. On a loss, exitBattle reads it to choose between the system menu
     * and going back to the map.
     */
    public static int firstFoeKind = -1;

    static {
        // foeUnits is allocated once with three slots and reused by every battle; only the first
        // foeCount entries are live.
        messageBuffer = new SparseArray(3);
        foeUnits = new Actor[3];
    }

    /**
     * leaderGold starts at 100 and grows by 20% with each leader win in finishBattle: 100, then
     * 120, then 144.
     */
    public BattleScreen(GameCanvas ownerCanvas) {
        effectPaths = new String[] {
            "/h1.png", "/h2.png"
        };
        cursorState = 0;
        menuTop = 0;
        blinkPhase = 0;
        initialMode = 1;
        game = ownerCanvas;
        leaderGold = 100;
    }

    /**
     * Must be called with heroPositions, foePositions and foePool already set, and for a fixed
     * group with randomFoes, presetCount, arena and startLevel chosen. It saves each party
     * sprite's map position for cleanup, builds one Actor per party member and per foe, fills
     * every gauge to half (150 of 300), and switches the canvas into battle in state 0.
     */
    public final void enter(int leaderFoeId) {
        game.releaseImages();
        game.keyReleased(0);
        introTick = 0;
        battleEnded = false;
        if (nameFrame == null) {
            nameFrame = GameCanvas.loadImageOrBlank("/name.png");
        }
        if (upArrow == null) {
            upArrow = GameCanvas.loadImageOrBlank("/up.png");
        }
        // Digit images are loaded only into empty slots, so images kept from an earlier battle are
        // reused; cleanup clears them all.
        for (int j = 0; j < GameCanvas.digitImages.length; j++) {
            if (GameCanvas.digitImages[j] == null) {
                GameCanvas.digitImages[j] = GameCanvas.loadImageOrBlank((new StringBuffer()).append("/num1_").append(j).append(".png").toString());
            }
        }

        showBars = true;
        GameCanvas.blankBackground = false;
        game.scriptRunner.setState(4);
        game.effectList.reset();

        // Buff tables are always 3 by 3 and indexed by member type, so member types must be 0 to
        // 2.
        buffTurns = new int[3][3];
        buffValues = new int[3][3];
        debuffTurns = new int[3][3];
        debuffValues = new int[3][3];
        int heroCount = GameCanvas.party.size();
        // savedPosX and savedPosY are static and read back by cleanup, so they must survive until
        // the battle ends.
        GameCanvas.savedPosX = new int[heroCount];
        GameCanvas.savedPosY = new int[heroCount];
        actionGauge = new int[heroCount];
        aliveHeroes = heroCount;
        heroUnits = new Actor[heroCount];
        // heroUnits slots follow GameCanvas.party order, which tickBuffs, restoreStats and cleanup
        // rely on when they look members up by slot.
        for (int heroSlot = 0; heroSlot < heroCount; heroSlot++) {
            Sprite sprite = (Sprite) GameCanvas.party.get(heroSlot);
            GameCanvas.savedPosX[heroSlot] = sprite.x;
            GameCanvas.savedPosY[heroSlot] = sprite.y;
            // Each sprite's map animation is released for the battle and reloaded by cleanup.
            sprite.release();
            heroUnits[heroSlot] = new Actor(sprite.typeIndex);
            // heroPositions and foePositions must be filled in before entry; each needs at least
            // as many rows as units placed, or this indexing throws.
            heroUnits[heroSlot].screenX = heroPositions[heroSlot][0];
            heroUnits[heroSlot].screenY = heroPositions[heroSlot][1];
            actionGauge[heroSlot] = 150;
        }

        // A leaderFoeId of 0 means no leader and no fixed reward item. Otherwise rewardIndex keeps
        // whatever the caller set, except that arena battles never give it.
        if (leaderFoeId == 0) {
            rewardIndex = -1;
            leaderId = 0;
        } else {
            leaderId = leaderFoeId;
            if (arena) {
                rewardIndex = -1;
            }
        }
        // A fixed group puts the leader in slot 0 and fills the other presetCount slots from
        // foePool.
        if (!randomFoes) {
            foeCount = presetCount + 1;
            lowHpPercent = 25;
        } else {
            // nextInt() % 3 can be negative, so abs gives 0 to 2 and this yields 1 to 3; a roll of
            // 1 is forced up to 3, so a random foe group is 2 or 3 units, with 3 twice as likely.
            foeCount = Math.abs(GameCanvas.random.nextInt() % 3) + 1;
            if (foeCount == 1) {
                foeCount = 3;
            }
        }
        for (int foeSlot = 0; foeSlot < foeCount; foeSlot++) {
            if (foeSlot == 0 && !randomFoes) {
                foeUnits[0] = new Actor(leaderId);
                if (arena) {
                    applyArenaStats(foeUnits[0]);
                    titleText = "";
                    enemyName = "";
                    resultScript = "";
                }
            } else {
                // foePool must be non-empty; members wrap around it, so a pool of 2 gives ids
                // pool[1], pool[0]… by slot index.
                int poolIndex = Math.abs(foeSlot % foePool.length);
                foeUnits[foeSlot] = new Actor(foePool[poolIndex]);
            }
            // Only unit kinds below 3 are scaled to startLevel; other kinds keep the stats they
            // were built with.
            if (foeUnits[foeSlot].unitKind < 3) {
                foeUnits[foeSlot].scaleToLevel(startLevel);
            }
            firstFoeKind = foeUnits[0].unitKind;
            foeUnits[foeSlot].screenX = foePositions[foeSlot][0];
            foeUnits[foeSlot].screenY = foePositions[foeSlot][1];
        }

        foeGauge = new int[foeCount];
        aliveFoes = foeCount;
        for (int foeSlot = 0; foeSlot < foeCount; foeSlot++) {
            foeGauge[foeSlot] = 150;
        }
        game.mapView.tintCache(0x88000000);
        game.checkMusicVolume();
        // The canvas state and battleRunning are set last, so the battle starts only after all
        // units exist; reviveUnit refuses to act while battleRunning is false.
        GameCanvas.state = 15;
        state = 0;
        game.battleRunning = true;
    }

    /**
     * Copies the arena foe's hp, attack, defense and gauge speed from the script runner's base
     * values, replacing the stats the Actor was built with.
     */
    private void applyArenaStats(Actor actor) {
        // Sets the given actor's hp but slot 0's maxHp; these agree only because the caller passes
        // foeUnits[0].
        actor.hitPoints = foeUnits[0].maxHitPoints = (int) game.scriptRunner.baseHp;
        actor.attackPower = game.scriptRunner.baseAttack;
        actor.defensePower = game.scriptRunner.baseDefense;
        actor.gaugeSpeed = game.scriptRunner.baseSpeed;
    }

    /**
     * Builds the battle command panel as one column holding every entry of battleOptionsWithRush,
     * centered and enabled; handleMenu receives the chosen entry index.
     */
    void createCommandPanel() {
        commandPanel = new GridMenu(RenderConfig.battleOptionsWithRush, 52, 130, 1, RenderConfig.battleOptionsWithRush.length, 30);
        commandPanel.centerX();
        commandPanel.centerY();
        commandPanel.reset();
        commandPanel.enabled = true;
    }

    /**
     * Skips foes at 0 hp or below and walks slots from last to first, so slot 0 is drawn last and
     * overlaps the others.
     */
    private final void drawFoeUnits(Graphics g) {
        g.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
        for (int i = foeCount - 1; i >= 0; i--) {
            if (foeUnits[i].hitPoints > 0) {
                foeUnits[i].draw(g, foeUnits[i].screenX, foeUnits[i].screenY);

                // Bars are hidden in states 10 to 12, while a foe unit attacks or walks back.
                if (state != 10 && state != 11 && state != 12 && showBars) {
                    // The bar sits 10 pixels below the unit's anchor, 50 wide and 3 high, filled
                    // by hitPoints over maxHitPoints.
                    game.drawStatBar(g, foeUnits[i].screenX, foeUnits[i].screenY + 10, 50, 3,
                           foeUnits[i].hitPoints, foeUnits[i].maxHitPoints, 0x811646,
                           0xfc0707, 4, 4);
                }

            }
        }

    }

    /**
     * Every hero is drawn, downed ones included; their down pose comes from the state that paint
     * sets.
     */
    private final void drawHeroUnits(Graphics g) {
        g.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
        for (int i = 0; i < heroUnits.length; i++) {
            if (heroUnits[i] != null) {
                heroUnits[i].draw(g, heroUnits[i].screenX, heroUnits[i].screenY);

            }
        }

    }

    /**
     * Draws one frame from state: units, a per-state overlay, particle effects, the bottom gauge
     * panel, the auto-attack hint, then floating numbers. It also changes unit poses, putting the
     * struck unit into hit pose 5 while numbers show and back to 0 afterwards, so it must run each
     * frame for poses to settle.
     */
    public final void paint(Graphics g) {
        Actor[] numberedUnits = null;
        g.setFont(GameCanvas.font);

        // Draw order picks which side overlaps: in state 11 the attacking foe unit sits beside
        // the hero and is drawn on top.
        if (state != 11) {
            drawFoeUnits(g);
            drawHeroUnits(g);
        } else {
            drawHeroUnits(g);
            drawFoeUnits(g);
        }

        switch (state) {
        case 1:
            commandPanel.paint(g);
            if (RenderConfig.selectedTab == 1) {
                game.scriptRunner.showDialogue("",
                                "界面说明:\n绿色槽:槽满时则轮到角色操作;红色槽:角色的生命值;蓝色槽:角色的气力值。\n选择'攻击'则普通攻击;'技能'则使用技能攻击,需扣一定气力值;'自动'则自动攻击,选择后右键可取消;'物品'可使用回复类道具。",
                                0, -1);
                // State 16 shows the help dialog over the menu; handleResultKey clears selectedTab
                // and returns to state 1 when the text ends.
                state = 16;

            }
            break;

        case 2:
            // The arrow is centered over the target's sprite at x = position + (sprite width −
            // arrow width) / 2. Hero targets get it two arrow heights above the first frame's top,
            // foe targets one and a quarter.
            if (blinkPhase % 2 == 0) {
                if (actionType != 1) {
                    GameCanvas.drawImageAt(g, GameCanvas.arrowDownImage, heroPositions[selectedIndex][0] + (heroUnits[selectedIndex].animation.width - GameCanvas.arrowDownImage.getWidth() >> 1), (heroPositions[selectedIndex][1] - heroUnits[selectedIndex].animation.frames[0].bounds.height) - (GameCanvas.arrowDownImage.getHeight() << 1), 0);

                } else {
                    GameCanvas.drawImageAt(g, GameCanvas.arrowDownImage, foePositions[selectedIndex][0] + (foeUnits[selectedIndex].animation.width - GameCanvas.arrowDownImage.getWidth() >> 1), (foePositions[selectedIndex][1] - foeUnits[selectedIndex].animation.frames[0].bounds.height) - (GameCanvas.arrowDownImage.getHeight() + (GameCanvas.arrowDownImage.getHeight() >> 2)), 0);

                }
            }
            break;

        case 4:
            // The white flash covers the screen on ticks below 5 where animTick % 3 == 1, so a
            // critical hit flashes on ticks 1 and 4.
            if (critical && animTick < 5 && animTick % 3 == 1) {
                GameUtil.drawBox(g, 0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H, 0xffffff, true);

            }
            break;

        case 6:
            skillPanel.paint(g);
            // The skill description text sits 36 pixels below the skill list.
            if (game.scrollText != null) {
                game.scrollText.paint(g, 55, skillPanel.originY + skillPanel.getContentHeight() + 36, 0, 0xffffff);

            }
            break;

        case 7: // '\007'
        case 13: // '\r'

            // Only hero skills show their name; foe skills in state 13 play without it.
            if (state == 7) {
                GameCanvas.drawOutlinedText(g, GameCanvas.skillNames[skillId], 5, 5, 0,
                                0xff0000);

            }

            paintEffects(g, state);
            break;

        case 14: // '\016'
            game.drawAnimatedBox(g, 18, (GameCanvas.SCREEN_H - (34 + (GameCanvas.fontHeight << 1))) - (GameCanvas.fontHeight >> 1), 14, GameCanvas.SCREEN_H - (18 + (GameCanvas.fontHeight << 1)), game.panelHeight >> 1, GameCanvas.SCREEN_H - (17 + (GameCanvas.fontHeight << 1)), 225, 305 + game.animCounter);

            break;

        case 15: // '\017'
            if (messagePanel != null) {
                messagePanel.paint(g);
            }
            break;

        case 16:
            commandPanel.paint(g);
            game.drawSlidingBox(g, 18, 0, 14, GameCanvas.SCREEN_H - (18 + (GameCanvas.fontHeight << 1)), game.panelHeight >> 1, 17, 225, 305 + game.animCounter);

            break;
        }

        // Particle effects from game.effectList draw over units and overlays but under the gauge
        // panel and the numbers.
        for (int j = 0; j < game.effectList.size(); j++) {
            ((ParticleSystem) game.effectList.get(j)).render(g);
        }

        if (state != 15 || state == 15) {
            drawMenuGauges(g);
        }

        // Blinks on a ten-frame cycle: shown while animTick % 10 is 0 to 4 and hidden for 5 to 9,
        // centered at the top of the gauge panel.
        if (autoAttackOn && state != 15 && animTick % 10 < 5) {
            GameCanvas.drawOutlinedText(g, "右键取消自动攻击", GameCanvas.SCREEN_W - GameCanvas.font.stringWidth("右键取消自动攻击") >> 1, menuTop, -1, 0xff0000);

        }

        // 角色受到伤害并且动画效果快结束时
        if (showPlayerNums) {
            // actionType 4 is a revive, which shows no number.
            if (actionType != 4) {
                // The number defaults to a red minus placed over foe slots.
                String numText = (new StringBuffer()).append("-").append(pendingDamage).toString();

                // Foe units are copied so that only the first foeCount slots are scanned, since
                // the static array always has 3 slots.
                numberedUnits = new Actor[foeCount];
                for (int l = 0; l < foeCount; l++) {
                    numberedUnits[l] = foeUnits[l];
                }
                int numColor = 0xff0000;

                // actionType 0 is a heal on own side: shown with "+" in green over the heroUnits
                // array, which holds the team.
                if (actionType == 0) {
                    numText = (new StringBuffer()).append("+").append(pendingDamage).toString();
                    numberedUnits = heroUnits;
                    int i2 = heroPositions[selectedIndex][0] + 5;
                    int j2 = GameCanvas.font.stringWidth(numText);
                    if (i2 + j2 > GameCanvas.SCREEN_W) {
                        i2 = GameCanvas.SCREEN_W - j2;
                    }
                    int k2 = heroPositions[selectedIndex][1]
                                         - 10;
                    numColor = 65280;

                }

                // Only living units are visited. A single-target action stops at the first living
                // unit but draws at selectedIndex; a multi-target one moves selectedIndex to each
                // living slot in turn.
                for (int targetSlot = 0; targetSlot < numberedUnits.length; targetSlot++) {
                    if (numberedUnits[targetSlot].knockedOut) {
                        continue;
                    }
                    if (multiTarget) {
                        selectedIndex = targetSlot;
                    }
                    int numX;
                    int numY;
                    if (actionType == 0) {
                        numX = heroPositions[selectedIndex][0] + 5;
                        int numW = GameCanvas.font.stringWidth(numText);
                        if (numX + numW > GameCanvas.SCREEN_W) {
                            numX = GameCanvas.SCREEN_W - numW;
                        }
                        numY = heroPositions[selectedIndex][1] - 10;
                    } else {
                        numX = foePositions[selectedIndex][0] + 5;
                        numY = foePositions[selectedIndex][1] - 10;
                    }
                    // actionType 2 walks the same loop and sets the hit pose but draws no number.
                    if (actionType != 2) {
                        // 画血量增加伤害减少的文字
                        GameCanvas.drawOutlinedText(g, numText, numX + 5, (numY - 15) - numberRise, -1, numColor);
                    }

                    // Hit pose 5 is set once and cleared below when its animation finishes.
                    if (actionType == 1
                            && foeUnits[selectedIndex].state != 5) {
                        foeUnits[selectedIndex].setState(5);
                    }

                    if (!multiTarget) {
                        break;
                    }
                }

                if (actionType == 1 && foeUnits[selectedIndex].finished) {
                    foeUnits[selectedIndex].setState(0);
                }
            }
        } else {
            // With no team numbers showing, any foe left in hit pose goes back to pose 0.
            for (int i1 = 0; i1 < foeCount; i1++) {
                if (foeUnits[i1].knockedOut) {
                    continue;
                }
                if (foeUnits[i1].state == 5) {
                    foeUnits[i1].setState(0);
                }
            }
        }

        // 画敌人受到伤害的数值
        if (showEnemyNums) {
            String foeNumText = (new StringBuffer()).append("-").append(pendingDamage).toString();

            numberedUnits = heroUnits;
            int numColor = 0xff0000;
            // healMode is the foe side's heal, so the number is placed over foe slots and
            // shows healAmount, not pendingDamage.
            if (healMode) {
                foeNumText = (new StringBuffer()).append("+").append(healAmount).toString();

                numberedUnits = new Actor[foeCount];
                for (int l1 = 0; l1 < foeCount; l1++) {
                    numberedUnits[l1] = foeUnits[l1];
                }
                numColor = 0xff0000;
            }
            // Same scan as for the team: a single-target action draws at selectedIndex and stops,
            // a multi-target one visits each living slot.
            for (int i = 0; i < numberedUnits.length; i++) {
                if (numberedUnits[i].knockedOut) {
                    continue;
                }
                if (multiTarget) {
                    selectedIndex = i;
                }
                int x, y;
                if (healMode) {
                    x = foePositions[selectedIndex][0];
                    y = foePositions[selectedIndex][1];
                } else {
                    x = heroPositions[selectedIndex][0];
                    y = heroPositions[selectedIndex][1];
                }
                // Foe-side numbers sit 8 pixels left of and 20 above the slot position and rise
                // with numberRise.
                GameCanvas.drawOutlinedText(g, foeNumText, x - 8, (y - 20) - numberRise, -1, numColor);

                if (!healMode
                        && heroUnits[selectedIndex].state != 5) {
                    heroUnits[selectedIndex].setState(5);
                }
                if (!multiTarget) {
                    break;
                }
            }

            if (!healMode
                    && heroUnits[selectedIndex].finished) {
                heroUnits[selectedIndex].setState(0);
            }

        } else {
            // Standing heroes still in hit pose return to pose 0 once the numbers stop.
            for (int i2 = 0; i2 < heroUnits.length; i2++) {
                if (heroUnits[i2].knockedOut) {
                    // Defeated hero-side units are held in the down pose (state 6) on each frame
                    // when no numbers are shown.
                    heroUnits[i2].setState(6);

                } else if (heroUnits[i2].state == 5) {
                    heroUnits[i2].setState(0);
                }
            }

        }
    }

    /**
     * Steps skill effect animations one half-frame per update: each effect's timer alternates
     * between 0 and 1, and the frame rises on every second call, so an effect of n frames takes
     * about 2n updates. animTick is overwritten with the frame just reached and update then adds
     * one, so states 7 and 13 end when the effect nears actionTicks. Kinds other than 0, 1, 2 and
     * 4 play no effect, and animTick just counts frames.
     */
    private void advanceEffects() {
        // Column 1 of the skill table is the target kind; kinds 0, 2 and 4 aim at heroUnits and 1
        // at foeUnits, swapped in state 13.
        int targetKind = skillStat(skillId, 1);
        Actor targetUnits[] = null;
        switch (targetKind) {
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        default:
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 4: // '\004'
            if (singleEffect != null) {
                // A single effect stops at frame actionTicks and then holds.
                if (singleEffect.frame < actionTicks) {
                    if (singleEffect.timer < 1) {
                        singleEffect.timer++;
                    } else {
                        singleEffect.timer = 0;
                        singleEffect.frame++;
                        animTick = singleEffect.frame;
                    }
                }
            } else {
                if (state == 13) {
                    if (targetKind != 0 && targetKind != 2) {
                        targetUnits = heroUnits;
                    } else {
                        targetUnits = foeUnits;
                    }
                } else if (targetKind == 0 || targetKind == 2) {
                    targetUnits = heroUnits;
                } else if (targetKind == 4) {
                    targetUnits = heroUnits;
                } else if (targetKind == 1) {
                    targetUnits = foeUnits;
                }
                // effectUnits[j] belongs to slot j of the array chosen the same way in
                // startAction. If no target qualifies, no frame advances and animTick is left to
                // update's counting, so the state still ends.
                for (int j = 0; j < effectUnits.length; j++) {
                    // Kind 4 animates only over units that are down (knockedOut); every other kind
                    // animates only over units still standing.
                    if (targetKind == 4) {
                        if (targetUnits[j].knockedOut) {
                            if (effectUnits[j].timer < 1) {
                                effectUnits[j].timer++;
                            } else {
                                effectUnits[j].timer = 0;
                                effectUnits[j].frame++;
                                animTick = effectUnits[j].frame;
                            }
                        }
                    } else if (!targetUnits[j].knockedOut) {
                        if (effectUnits[j].timer < 1) {
                            effectUnits[j].timer++;
                        } else {
                            effectUnits[j].timer = 0;
                            effectUnits[j].frame++;
                            animTick = effectUnits[j].frame;
                        }
                    }
                }

                targetUnits = null;
            }
            break;
        }
    }

    /**
     * Draws what advanceEffects steps, choosing the target array the same way; a single effect is
     * drawn at its own position whoever is standing.
     */
    private void paintEffects(Graphics g, int battleState) {
        int targetKind = skillStat(skillId, 1);
        Actor targetUnits[] = null;
        switch (targetKind) {
        default:
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 4: // '\004'
            if (singleEffect != null) {
                singleEffect.draw(g, singleEffect.screenX, singleEffect.screenY);
                break;
            }
            if (state == 13) {
                if (targetKind != 0 && targetKind != 2) {
                    targetUnits = heroUnits;
                } else {
                    targetUnits = foeUnits;
                }
            } else if (targetKind == 0 || targetKind == 2) {
                targetUnits = heroUnits;
            } else if (targetKind == 4) {
                targetUnits = heroUnits;
            } else if (targetKind == 1) {
                targetUnits = foeUnits;
            }
            for (int k = 0; k < effectUnits.length; k++) {
                if (targetKind == 4) {
                    if (targetUnits[k].knockedOut) {
                        effectUnits[k].draw(g, effectUnits[k].screenX, effectUnits[k].screenY);
                    }
                } else if (!targetUnits[k].knockedOut) {
                    effectUnits[k].draw(g, effectUnits[k].screenX, effectUnits[k].screenY);
                }
            }

            targetUnits = null;
            break;
        }
    }

    /**
     * Draws the bottom panel as three 80-pixel columns, one per hero slot, each with a name frame,
     * hp, mp and action bars, plus stat arrows for active buffs or debuffs. It also stores the
     * panel top in menuTop for paint and handlePointer. The layout depends on the sizes of
     * nameFrame, upArrow and the digit images, so those must be loaded first, which enter does.
     */
    private final void drawMenuGauges(Graphics g) {

        // Digit images are reloaded here if they were cleared, with slot 1 checked as the sign.
        if (GameCanvas.digitImages[1] == null) {
            for (int i1 = 0; i1 < GameCanvas.digitImages.length; i1++) {
                if (GameCanvas.digitImages[i1] == null) {
                    GameCanvas.digitImages[i1] = GameCanvas.loadImageOrBlank((new StringBuffer()).append("/num1_").append(i1).append(".png").toString());
                }
            }

        }
        int rowPad = 4;
        int barWidths[] = {
            60, 60, 60
        };

        int spacing = 80;
        // nameFrame is a sheet of three columns by two rows: the column follows member type and
        // row 1 marks the active hero. nameX centers one cell in an 80-pixel column: (80 −
        // width/3) / 2.
        int nameX = spacing - nameFrame.getWidth() / 3 >> 1;
        // Example: a 40-high nameFrame, 10-high digits and an 8-high upArrow give 20 + 20 + 12 +
        // 16 = 68 pixels.
        int rowHeight = (nameFrame.getHeight() >> 1) + (GameCanvas.digitImages[1].getHeight() << 1) + rowPad * 3 + (upArrow.getHeight() << 1);

        int menuY = GameCanvas.SCREEN_H - rowHeight;
        int hpRowY = menuY + (nameFrame.getHeight() >> 1) + GameCanvas.digitImages[1].getHeight() + rowPad;
        menuTop = menuY;
        // Bar rows in order: hp at hpRowY, mp one digit plus gap below, gauge one digit plus gap
        // above.
        int barRows[] = {
            hpRowY, hpRowY + GameCanvas.digitImages[1].getHeight() + rowPad, hpRowY - GameCanvas.digitImages[1].getHeight() - rowPad
        };

        int buffArrowW = upArrow.getWidth() / 3;
        // Arrows bob between offsets 4 and 2, switching every three frames of animTick.
        int arrowBob = animTick % 6 < 3 ? 4 : 2;
        // The frame behind the panel also covers one arrow-image height above the rows.
        GameCanvas.drawFrame(g, 0, GameCanvas.SCREEN_H - (rowHeight + GameCanvas.arrowImages[0].getHeight()), GameCanvas.SCREEN_W, rowHeight + GameCanvas.arrowImages[0].getHeight());

        int dividerH = rowHeight - GameCanvas.arrowImages[0].getHeight();
        g.setColor(0);
        // Dividers at x = 80 and 160 split the panel into three columns.
        g.fillRect(spacing, menuY, 2, dividerH);
        g.fillRect(spacing << 1, menuY, 2, dividerH);
        for (int heroSlot = 0; heroSlot < heroUnits.length; heroSlot++) {
            if (heroUnits[heroSlot] == null) {
                continue;
            }
            int heroType = heroUnits[heroSlot].index;
            // Example: an upArrow 30 wide gives 10-pixel frames, so column 1's middle arrow starts
            // at (80 − 10) / 2 + 80 = 115.
            int arrowX = ((spacing - buffArrowW) >> 1) + heroSlot * spacing;
            for (int statSlot = 0; statSlot < 3; statSlot++) {
                // Arrow frame statSlot is the stat slot; slot 0 is shifted left and slot 2 right of the
                // centred slot 1 so the three do not overlap.
                if (debuffTurns[heroUnits[heroSlot].index][statSlot] > 0 || buffTurns[heroUnits[heroSlot].index][statSlot] > 0) {
                    int x = arrowX;
                    if (statSlot == 0) {
                        x -= buffArrowW + 2;
                    }
                    if (statSlot == 2) {
                        x += buffArrowW + 2;
                    }
                    GameUtil.drawClipped(g, upArrow, buffArrowW * statSlot, 0, buffArrowW, upArrow.getHeight(), 0, x, (menuY - upArrow.getHeight()) + arrowBob);
                }
            }

            // 0表示框 1表示选中后的框
            GameUtil.drawClipped(g, nameFrame, (heroType * nameFrame.getWidth()) / 3, activeIndex == heroSlot ? nameFrame.getHeight() / 2 : 0, nameFrame.getWidth() / 3, nameFrame.getHeight() >> 1, 0, nameX + heroSlot * spacing, menuY);

            // Bars are 60 wide with 10 pixels of margin in each column, so slot 1's bars start at
            // x = 90. The hp bar is atkBonus over attack, the mp bar is currentMp over defense,
            // and the action bar is the gauge over 300.
            game.drawStatBar(g, ((spacing - barWidths[heroSlot]) >> 1) + heroSlot * spacing, barRows[0], barWidths[heroSlot], rowPad - 1, GameCanvas.atkBonus[heroType], GameCanvas.attack[heroType], 0, 0xfc0707, 4, 0);

            game.drawStatBar(g, ((spacing - barWidths[heroSlot]) >> 1) + heroSlot * spacing, barRows[1], barWidths[heroSlot], rowPad - 1, GameCanvas.currentMp[heroType], GameCanvas.defense[heroType], 0, 0x038bff, 4, 0);

            game.drawStatBar(g, ((spacing - barWidths[heroSlot]) >> 1) + heroSlot * spacing, barRows[2], barWidths[heroSlot], rowPad - 1, actionGauge[heroSlot], 300L, 0, 0x03ff0f, 4, 3);

        }

    }

    /**
     * Sets pendingDamage for one hit. With byFoe 1 a foe hits a hero: foe attack (or skill column
     * 3 in state 13) minus the hero's bonusStats slot 1, plus 0 to 19, so attack 60 against 40
     * gives 20 to 39. A hero skill in state 7 uses calcDamage plus 0 to 19. A plain hero attack is
     * bonusStats slot 0 minus foe defense, raised by four fifths on a critical. In the foe and
     * plain-attack paths, a result of 0 or less becomes 5 to 14.
     */
    private final void computeDamage(int byFoe) {
        if (byFoe == 1) {
            int k = GameCanvas.bonusStats[heroUnits[selectedIndex].index][1];
            if (activeIndex == selectedIndex) {
                k += k / 4;
            }
            if (state == 13) {
                if (healMode) {
                    // In state 13 with healMode set, the foe's heal replaces damage; the random 0
                    // to 19 below is still added, so the heal applied is healAmount plus up to 19.
                    pendingDamage = healAmount;
                } else {
                    pendingDamage = skillStat(skillId, 3) - k;
                }
            } else {
                pendingDamage = foeUnits[activeIndex].attackPower - k;

            }

            // Shifting right unsigned first keeps the value non-negative, so the modulo gives 0 to
            // 19.
            pendingDamage += (GameCanvas.random.nextInt() >>> 1) % 20;

            if (pendingDamage <= 0) {
                pendingDamage = (GameCanvas.random.nextInt() >>> 1) % 10 + 5;

            }
        } else if (state == 7) {
            pendingDamage = calcDamage(skillId, heroUnits[activeIndex].index);
            pendingDamage += (GameCanvas.random.nextInt() >>> 1) % 20;
        } else {
            rollCritical();

            pendingDamage = GameCanvas.bonusStats[heroUnits[activeIndex].index][0] - foeUnits[selectedIndex].defensePower;

            if (pendingDamage <= 0) {
                pendingDamage = (GameCanvas.random.nextInt() >>> 1) % 10 + 5;

            }
            // Example: a base of 50 becomes 50 + 200 / 5 = 90 on a critical. The 5-to-14 floor is
            // applied first, so a floored hit still grows.
            if (critical) {
                pendingDamage += (pendingDamage * 4) / 5;

            }
        }
    }

    /**
     * Prepares a skill or foe action before its animation: works out pendingDamage, drops the
     * previous effect actors and cached skill images, then creates new effect actors at the
     * targets. Kind 0 uses calcDamage within ±4%, kind 1 goes through computeDamage, and other
     * kinds leave pendingDamage as it was.
     */
    private final void startAction(int id, byte targetKind) {
        shakeY = -16;
        // The three lines clear all three flags.
        hitFlags[2] = false;
        hitFlags[1] = false;
        hitFlags[0] = false;

        canAct = true;

        if (targetKind == 0) {
            // 计算技能造成的伤害
            pendingDamage = calcDamage(id, heroUnits[activeIndex].index);
            // nextInt() % 5 is −4 to 4, so 200 becomes 192 to 208 after the divide by 100.
            pendingDamage *= 100 + GameCanvas.random.nextInt() % 5;
            pendingDamage /= 100;

        } else if (targetKind == 1) {
            int byFoe = 0;
            if (state == 13) {
                byFoe = 1;
            }
            computeDamage(byFoe);
        }
        effectFrames = null;

        for (int i = 0; i < GameCanvas.skillDescC.length; i++) {
            GameCanvas.imageCache.remove(GameCanvas.skillDescC[i]);

        }

        if (singleEffect != null) {
            singleEffect.release();
            singleEffect = null;
        }
        if (effectUnits != null) {
            for (int j = 0; j < effectUnits.length; j++) {
                effectUnits[j].release();
            }

            effectUnits = null;
        }

        // Effect animations are indexed after the fight entries, so the effect for skill id is
        // fightNames.length + id.
        int effectBase = GameCanvas.fightNames.length;

        actionTicks = skillStat(id, 8);

        int unitCount;
        int unitSpots[][];

        // In state 13 the sides swap: a foe's kind 1 aims at heroes and kinds 0 and 2 aim at foes.
        if (state == 13) {
            if (targetKind != 0 && targetKind != 2) {
                unitCount = heroUnits.length;
                unitSpots = heroPositions;
            } else {
                unitCount = foeCount;
                unitSpots = foePositions;
            }
        } else if (targetKind == 0 || targetKind == 2 || targetKind == 4) {
            unitCount = heroUnits.length;
            unitSpots = heroPositions;
        } else {
            unitCount = foeCount;
            unitSpots = foePositions;
        }

        // a single-target skill shows one effect on the target, otherwise one effect per unit
        if (skillStat(id, 4) == 1) {
            singleEffect = new Actor(effectBase + id);
            singleEffect.state = 0;
            Actor hitTarget = null;

            if (state == 13) {
                if (targetKind != 0 && targetKind != 2) {
                    // 释放效果时敌的坐标
                    hitTarget = heroUnits[selectedIndex];
                } else {
                    // 释放效果时友的坐标
                    hitTarget = foeUnits[selectedIndex];
                }
            } else if (targetKind == 0 || targetKind == 2 || targetKind == 4) {
                hitTarget = heroUnits[selectedIndex];
            } else {
                hitTarget = foeUnits[selectedIndex];
            }
            // The single effect is centered on the target at x = spot + (target width − effect
            // width) / 2, so widths 48 and 32 give +8.
            int spotX = unitSpots[selectedIndex][0];
            int spotY = unitSpots[selectedIndex][1];
            singleEffect.screenX = spotX + ((hitTarget.animation.width - singleEffect.animation.width) >> 1);
            singleEffect.screenY = spotY + ((hitTarget.animation.height - singleEffect.animation.height) >> 1);
            hitTarget = null;
        } else {
            Actor[] targetUnits = null;

            if (state == 13) {
                if (targetKind != 0 && targetKind != 2) {
                    targetUnits = heroUnits;
                } else {
                    targetUnits = foeUnits;
                }
            } else if (targetKind == 0 || targetKind == 2 || targetKind == 4) {
                targetUnits = heroUnits;
            } else {
                targetUnits = foeUnits;
            }
            // One effect per slot, centered across and aligned to the bottom of each target's
            // sprite. Effects are made for every slot, and advanceEffects and paintEffects skip
            // those that don't fit the kind.
            effectUnits = new Actor[unitCount];
            for (int unitSlot = 0; unitSlot < unitCount; unitSlot++) {
                effectUnits[unitSlot] = new Actor(effectBase + id);
                effectUnits[unitSlot].state = 0;
                effectUnits[unitSlot].screenX = unitSpots[unitSlot][0] + ((targetUnits[unitSlot].animation.width - effectUnits[unitSlot].animation.width) >> 1);
                effectUnits[unitSlot].screenY = unitSpots[unitSlot][1] + (targetUnits[unitSlot].animation.height - effectUnits[unitSlot].animation.height);
            }

            targetUnits = null;
        }

        // Skill 8 raises each standing hero's bonusStats slot 1 by column 7 × (level − 1) plus a
        // tenth of the current value, so column 7 of 3 gives 3 × 4 + 40 / 10 = 16 at level 5 with
        // a value of 40. It is kept in the debuff tables so tickBuffs, resetBattle and cleanup
        // take it back; using it again while active only renews the turns to column 5.
        switch (id) {

        case 8: // '\b'
            for (int heroSlot = 0; heroSlot < heroUnits.length; heroSlot++) {
                if (!heroUnits[heroSlot].knockedOut) {
                    if (debuffTurns[heroUnits[heroSlot].index][1] < 1) {
                        debuffValues[heroUnits[heroSlot].index][1] = skillStat(id, 7) * (GameCanvas.levels[heroUnits[heroSlot].index] - 1) + GameCanvas.bonusStats[heroUnits[heroSlot].index][1] / 10;
                        GameCanvas.bonusStats[heroUnits[heroSlot].index][1] += debuffValues[heroUnits[heroSlot].index][1];

                    }
                    debuffTurns[heroUnits[heroSlot].index][1] = skillStat(id, 5);

                }
            }

            break;
        default:
            break;
        }

    }

    /**
     * Reads one column of the skill table; skillStats must be loaded before any battle action.
     */
    private static final int skillStat(int skillIndex, int statColumn) {
        return skillStats[skillIndex][statColumn];
    }

    /**
     * Flat column 2 when column 6 is 0; otherwise column 2 plus half of column 7 × the member's
     * level, so 10 + (3 × 6) / 2 = 19 at level 6.
     */
    public final int skillCost(int skillIndex, int memberType) {
        if (skillStat(skillIndex, 6) == 0) {
            return skillStat(skillIndex, 2);
        }

        return skillStat(skillIndex, 2) + ((skillStat(skillIndex, 7) * GameCanvas.levels[memberType]) >> 1);
    }

    /**
     * Grows column 3 by column 6 percent per level, compounding with truncation at each step, then
     * adds column 7 × (level − 1). Example: a base of 50 at 10% with 2 per level, at level 3,
     * gives 55, 60, 66, plus 4 for 70. A long holds the running product so high levels don't
     * overflow before the divide. A column 6 of 0 or a level of 0 returns the base.
     */
    public final int calcDamage(int skillIndex, int memberType) {
        int memberLevel = GameCanvas.levels[memberType];
        if (skillStat(skillIndex, 6) == 0 || memberLevel == 0) {
            return skillStat(skillIndex, 3);
        }
        long scaledDamage = skillStat(skillIndex, 3);
        for (int i1 = 0; i1 < memberLevel; i1++) {
            scaledDamage *= 100 + skillStat(skillIndex, 6);
            scaledDamage /= 100L;

        }

        return (int) (scaledDamage + skillStat(skillIndex, 7) * (memberLevel - 1));
    }

    /**
     * Applies a timed stat item to one hero. Columns 9 and 10 give a percent of the current bonus
     * stat (25% of 40 is 10), and column 11 gives a flat amount. Using it on a downed member shows
     * a message and sets itemUsable to false.
     */
    void applyItem(int heroSlot, int usedItem, int itemColumn) {
        Actor actor = heroUnits[heroSlot];
        if (actor.knockedOut) {
            game.itemUsable = false;
            game.scriptRunner.showText((new StringBuffer()).append("无法对").append(actor.name).append("").append("使用该物品！").toString(), 1000, false);

        } else {
            int memberType = actor.index;
            // itemColumn names an item stat column 9 to 11, mapping to stat slot itemColumn − 9; the
            // extra turn covers the tick spent on the user's own turn.
            buffTurns[memberType][itemColumn - 9] = GameCanvas.getAttribute(usedItem, 2) + 1;
            if (itemColumn < 11) {
                buffValues[memberType][itemColumn - 9] = (GameCanvas.bonusStats[memberType][itemColumn - 9] * GameCanvas.getAttribute(usedItem, itemColumn)) / 100;
            } else {
                buffValues[memberType][itemColumn - 9] = GameCanvas.getAttribute(usedItem, itemColumn);
            }

            GameCanvas.bonusStats[memberType][itemColumn - 9] += buffValues[memberType][itemColumn - 9];
        }

    }

    /**
     * Runs once per hero turn, from update when the gauge fills. The slot is a party slot, turned
     * into a member type. Each active buff or debuff loses a turn, and on reaching zero its stored
     * value comes back off bonusStats. An item with duration 2 stores 3 turns, so it holds through
     * the next two of the user's turns.
     */
    void tickBuffs(int heroSlot) {
        int memberType = ((Sprite) GameCanvas.party.get(heroSlot)).typeIndex;
        if (tauntTurns > 0 && memberType == 0) {
            tauntTurns--;
        }
        for (int statSlot = 0; statSlot < 3; statSlot++) {
            if (buffTurns[memberType][statSlot] > 0) {
                buffTurns[memberType][statSlot]--;
                if (buffTurns[memberType][statSlot] == 0) {
                    GameCanvas.bonusStats[memberType][statSlot] -= buffValues[memberType][statSlot];
                    buffValues[memberType][statSlot] = 0;
                }
            }
            if (debuffTurns[memberType][statSlot] > 0) {
                debuffTurns[memberType][statSlot]--;
                if (debuffTurns[memberType][statSlot] == 0) {
                    GameCanvas.bonusStats[memberType][statSlot] -= debuffValues[memberType][statSlot];
                    debuffValues[memberType][statSlot] = 0;
                }
            }

        }

    }

    /**
     * Drops the battle menus and item menus so they can be collected; showResults keeps its
     * current page across this call.
     */
    public final void clearPanels() {
        messagePanel = null;
        game.itemMenu = null;
        game.subMenuItems = null;
        commandPanel = null;
        System.gc();
    }

    /**
     * Picks the lowest-numbered standing unit as the default target, scanning foes only up to
     * foeCount.
     */
    private final void selectNextUnit(boolean foeSide) {
        boolean searching = true;
        int probe = 0;
        Actor sideUnits[] = null;

        if (foeSide) {
            sideUnits = foeUnits;
        } else {
            sideUnits = heroUnits;
        }
        // Loops forever if every unit in the array is down.
        while (searching) {
            if (!sideUnits[probe].knockedOut) {
                selectedIndex = probe;
                searching = false;
                continue;
            }
            probe++;
            if (probe > (foeSide ? foeCount : sideUnits.length) - 1) {
                probe = 0;
            }
        }
    }

    /**
     * Routes a key by state. Either of the two cancel codes also turns auto attack off in any
     * state, which update honours the next time a hero's gauge fills.
     */
    void handleKey(int pressedKey) {
        if (autoAttackOn && (pressedKey == 100006 || pressedKey == -11)) {
            autoAttackOn = false;
        }
        switch (state) {
        case 1: // '\001'
            if (commandPanel != null && commandPanel.enabled) {
                commandPanel.handleKey(pressedKey);
            }
            break;
        case 2: // '\002'
            if (actionType == 1) {
                selectOrMove(foeUnits, pressedKey);

            } else {
                selectOrMove(heroUnits, pressedKey);

            }
            break;
        case 6: // '\006'
            handleSkillKey(pressedKey);
            break;
        case 14: // '\016'
        case 16: // '\020'
            handleResultKey(pressedKey);
            break;
        // In state 15 a key jumps animTick to the start of the next results page: 55 becomes 40,
        // 30 becomes 20, 10 becomes 0, and 0 ends the battle on the next update.
        case 15: // '\017'
            if (animTick > 40) {
                animTick = 40;
            } else if (animTick > 20) {
                animTick = 20;
            } else if (animTick > 0) {
                animTick = 0;
            }
            break;
        }
    }

    /**
     * Rolls 0 to 99 and scores a critical when the roll is no greater than the hero's bonusStats
     * slot 2, the same value that fills the action gauge; a value of 0 still crits on a roll of 0.
     */
    private final void rollCritical() {
        critical = false;
        if (Math.abs(GameCanvas.random.nextInt() % 100) <= GameCanvas.bonusStats[heroUnits[activeIndex].index][2]) {
            critical = true;
        }
    }

    /**
     * Picks a random living foe and starts the walk to it in state 3, skipping the command panel.
     */
    private final void startAutoAttack() {
        actionType = 1;
        selectedIndex = Math.abs(GameCanvas.random.nextInt() % foeCount);
        // Needs at least one living foe unit, or this loop never ends.
        while (foeUnits[selectedIndex].knockedOut) {
            selectedIndex = Math.abs(GameCanvas.random.nextInt() % foeCount);
        }

        setState(3);
        heroUnits[activeIndex].setState(1);
    }

    /**
     * Handles the chosen command panel entry: 0 attack, 1 skill list, 2 auto attack, 3 items, 4
     * retreat, 5 the sell menu.
     */
    public final void handleMenu(int menuEntry) {
        switch (menuEntry) {
        case 0: // '\0'
            commandPanel.focusable = false;
            actionType = 1;
            commandPanel.enabled = false;
            commandPanel.reset();
            selectNextUnit(true);

            // With more than one foe standing the player picks a target; with one left,
            // selectNextUnit has already chosen it and the walk starts.
            if (aliveFoes > 1) {
                setState(2);
            } else {
                commandPanel = null;
                setState(3);
                heroUnits[activeIndex].setState(1);
            }
            break;

        case 1: // '\001'
            openSkillMenu(activeIndex, 1);

            break;

        case 2: // '\002'
            // Auto attack stays on across turns until a cancel key in handleKey turns it off.
            autoAttackOn = true;
            startAutoAttack();
            clearPanels();
            break;

        case 3: // '\003'
            // The gauge is left at 300, so on return to state 0 the same hero is ready again and
            // tickBuffs runs once more.
            game.openItemScreen();
            setState(0);
            break;

        case 4: // '\004'
            // The roll is made before the retreat check, but a fixed foe group never gets to use it.
            int fleeRoll = Math.abs(GameCanvas.random.nextInt() % 100);
            if (!randomFoes) {
                game.scriptRunner.showText("无法撤退！", 500, false);
                break;
            }
            // A roll of 0 to 19 out of 0 to 99 fails, about one time in five, and costs the turn
            // by emptying the gauge.
            if (fleeRoll < 20) {
                game.scriptRunner.showText("撤退失败！", 500, false);
                clearPanels();
                setState(0);
                actionGauge[activeIndex] = 0;
                break;
            }
            // A successful retreat leaves without rewards: downed members come back at a fifth of
            // max hp and the battle is torn down.
            GameCanvas.state = 18;
            restoreStats();
            cleanup();
            System.gc();
            break;
        case 5: // '\005'
            game.showSellMenu();
            setState(0);
            break;
        default:
            break;
        }
    }

    /**
     * Moves the target cursor or confirms. Down and up cycle 0, 1, 2 and wrap to 0 past the side's
     * last slot (foeCount for foes), stepping on until a slot fits: a downed unit for revives
     * (kind 4), a standing one otherwise. With two foes and the cursor on slot 1, next gives 2,
     * which is past the end, so 0.
     */
    void selectOrMove(Actor sideUnits[], int pressedKey) {
        int targetKind = actionType;
        switch (pressedKey) {
        case 50: // '2'
        case 100000:
            boolean searchingNext = true;
            while (searchingNext) {
                if (selectedIndex == 0) {
                    selectedIndex = 1;
                } else if (selectedIndex == 1) {
                    selectedIndex = 2;
                } else if (selectedIndex == 2) {
                    selectedIndex = 0;
                }
                // Foe slots are limited by foeCount because foeUnits always has three entries.
                if (sideUnits == foeUnits) {
                    if (selectedIndex > foeCount - 1) {
                        selectedIndex = 0;
                    }
                } else if (selectedIndex > sideUnits.length - 1) {
                    selectedIndex = 0;
                }
                if (targetKind == 4) {
                    if (sideUnits[selectedIndex].knockedOut) {
                        searchingNext = false;
                    }
                } else if (!sideUnits[selectedIndex].knockedOut) {
                    searchingNext = false;
                }
            }
            break;

        case 56: // '8'
        case 100001:
            boolean searchingPrev = true;
            while (searchingPrev) {
                if (selectedIndex == 0) {
                    selectedIndex = 2;
                } else if (selectedIndex == 1) {
                    selectedIndex = 0;
                } else if (selectedIndex == 2) {
                    selectedIndex = 1;
                }
                if (sideUnits == foeUnits) {
                    if (selectedIndex > foeCount - 1) {
                        selectedIndex = 0;
                    }
                } else if (selectedIndex > sideUnits.length - 1) {
                    selectedIndex = 0;
                }
                if (targetKind == 4) {
                    if (sideUnits[selectedIndex].knockedOut) {
                        searchingPrev = false;
                    }
                } else if (!sideUnits[selectedIndex].knockedOut) {
                    searchingPrev = false;
                }
            }
            break;

        case 53: // '5'
        case 100004:
        case 100005:

            // Confirm continues from where selection began: from the command panel the hero walks
            // to the target, and from the skill panel the skill plays.
            if (prevState == 1) {
                commandPanel = null;
                setState(3);
                heroUnits[activeIndex].setState(1);
            } else if (prevState == 6) {
                setState(7);
                heroUnits[activeIndex].setState(4);
                finishAction();
            }
            break;

        // Cancel returns to the panel that target choice came from and re-enables it.
        case -11:
        case 100006:
            if (prevState == 6) {
                skillPanel.focusable = true;
                commandPanel.focusable = true;
                skillPanel.enabled = true;
                skillPanel.reset();
                setState(6);
            } else if (prevState == 1) {
                commandPanel.focusable = true;
                commandPanel.reset();
                commandPanel.enabled = true;
                setState(1);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Key handling for the battle skill list. The panel handles the key first, so the selected
     * index already reflects a move when the description is rebuilt. Confirming checks mp against
     * skillCost and then branches on the skill's target kind: multi-target plays at once, and a
     * single foe or own-side target goes to state 2 only when more than one candidate exists.
     */
    private final void handleSkillKey(int pressedKey) {
        skillPanel.handleKey(pressedKey);
        if (pressedKey == 100006 || pressedKey == -11) {
            if (game.scrollText != null) {
                game.scrollText = null;
            }
            game.tipLines = null;
            commandPanel.focusable = true;
            skillPanel = null;
            commandPanel.reset();
            setState(1);
        } else if (pressedKey == 50 || pressedKey == 100000 || pressedKey == 56 || pressedKey == 100001) {
            // These are the same move keys selectOrMove uses; the description and cost are rebuilt
            // for the newly selected skill.
            skillId = knownSkills[heroUnits[activeIndex].index][skillPanel.getSelectedIndex()];
            game.scrollText = null;
            game.showMessage((new StringBuffer()).append(GameCanvas.skillDescA[knownSkills[heroUnits[activeIndex].index][skillPanel.getSelectedIndex()]]).append("消耗气力: ").append(skillCost(skillId, heroUnits[activeIndex].index)).toString(), 4);
        } else if (GameCanvas.isConfirmKey(pressedKey)) {
            skillId = knownSkills[heroUnits[activeIndex].index][skillPanel.getSelectedIndex()];
            skillPanel.focusable = false;
            commandPanel.focusable = false;
            // With too little mp the list is left disabled but focusable, and a message shows.
            if (GameCanvas.currentMp[heroUnits[activeIndex].index] < skillCost(skillId, heroUnits[activeIndex].index)) {
                skillPanel.enabled = false;
                skillPanel.focusable = true;
                commandPanel.focusable = true;
                game.scriptRunner.showText("气力不足，无法使用该技能！", 500, false);
                return;
            } else {
                skillPanel.enabled = false;
                skillPanel.reset();

            }
            actionType = (byte) skillStat(skillId, 1);
            multiTarget = skillStat(skillId, 4) != 1;
            if (multiTarget) {
                setState(7);
                heroUnits[activeIndex].setState(4);
                finishAction();
            } else if (actionType == 1) {
                selectNextUnit(true);
                if (aliveFoes > 1) {
                    setState(2);
                } else {
                    setState(7);
                    heroUnits[activeIndex].setState(4);
                    finishAction();
                }
            } else if (actionType == 4) {
                // A revive needs a downed member; with everyone standing it shows a refusal and
                // returns.
                if (aliveHeroes == heroUnits.length) {
                    game.scriptRunner.showText("条件不满足，无法使用该技能！", 500, false);
                    return;
                }
                // Preselects the last downed slot; with only one downed member the skill plays on
                // it directly.
                for (byte byte0 = 0; byte0 < heroUnits.length; byte0++) {
                    if (heroUnits[byte0].knockedOut) {
                        selectedIndex = byte0;
                    }
                }

                if (heroUnits.length - aliveHeroes > 1) {
                    setState(2);
                } else {
                    setState(7);
                    heroUnits[activeIndex].setState(4);
                    finishAction();
                }
            } else {
                selectNextUnit(false);
                if (aliveHeroes > 1) {
                    setState(2);
                } else {
                    setState(7);
                    heroUnits[activeIndex].setState(4);
                    finishAction();
                }
            }
        }
    }

    /**
     * Pages dialogue text two lines at a time: the first confirm shows the page (two lines, or one
     * if only one remains) and the second moves lineIndex on by two. Once past the end, state 16
     * returns to the command menu; otherwise the dialogue ends in state 13 if battleEnded is set,
     * or with a fresh command panel in state 1.
     */
    void handleResultKey(int pressedKey) {
        if (GameCanvas.isConfirmKey(pressedKey)) {
            if (!game.firstStep) {
                game.firstStep = true;
                if (GameCanvas.lines.length - game.lineIndex >= 2) {
                    game.pageLines = 2;
                } else {
                    game.pageLines = 1;
                }
            } else {
                game.firstStep = false;
                game.lineIndex += 2;
                game.pageLines = 0;
                game.charIndex = 0;
                if (game.lineIndex >= GameCanvas.lines.length) {
                    // State 16 is the help text opened from the command panel.
                    if (state == 16) {
                        RenderConfig.selectedTab = 0;
                        state = 1;
                    } else {
                        GameCanvas.mode = 15;
                        game.scriptRunner.setState(3);
                        setState(1);
                        GameCanvas.headImage = null;
                        if (battleEnded) {
                            setState(13);
                        } else {
                            createCommandPanel();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the chosen skill and takes its cost off the acting hero's mp, which handleSkillKey
     * has already checked; both panels are then dropped.
     */
    private final void finishAction() {
        attackResolved = true;
        startAction(skillId, actionType);

        GameCanvas.currentMp[heroUnits[activeIndex].index] -= skillCost(skillId, heroUnits[activeIndex].index);
        skillPanel = null;
        commandPanel = null;
    }

    /**
     * Brings a downed hero back while a battle runs. Kind 1 adds 15% of max hp (attack 200 gives
     * 30), kind 2 fills it, and other kinds leave hp as it is; the gauge restarts at 150.
     * Otherwise it reports failure and clears itemUsable.
     */
    void reviveUnit(int reviveSlot, int reviveKind) {
        if (game.battleRunning && heroUnits[reviveSlot].knockedOut) {
            int memberType = heroUnits[reviveSlot].index;
            heroUnits[reviveSlot].knockedOut = false;
            aliveHeroes++;

            if (reviveKind == 1) {
                GameCanvas.atkBonus[memberType] += (GameCanvas.attack[memberType] * 3) / 20;

            } else if (reviveKind == 2) {
                GameCanvas.atkBonus[memberType] = GameCanvas.attack[memberType];

            }
            actionGauge[reviveSlot] = 150;
        } else {
            game.itemUsable = false;
            game.scriptRunner.showText("无法使用该物品！", 1000, false);
        }
    }

    /**
     * Decides a foe's action. The target is hero slot 0 during a taunt, or a random slot re-rolled
     * while it lands on a downed hero, so a taunt with slot 0 down falls back to random. Only the
     * leader may heal or use skills: a heal sends skill 12 for itself or 15 for the group into
     * state 13, a skill roll does the same with a random entry of enemySkills, and otherwise the
     * foe walks in via state 10.
     */
    private void enemyTurn() {
        if (tauntTurns > 0) {
            selectedIndex = 0;
        } else {
            selectedIndex = Math.abs(GameCanvas.random.nextInt() % heroUnits.length);
        }
        while (heroUnits[selectedIndex].knockedOut) {
            selectedIndex = Math.abs(GameCanvas.random.nextInt() % heroUnits.length);
        }

        // Only the foe leader matching leaderId can use counters, heals or skills; others
        // only make plain attacks.
        if (foeUnits[activeIndex].index == leaderId) {
            turnCount++;

            // healCount counts heals across the whole battle; cleanup resets it.
            if (healAmount > 0 && healCount < maxHeals) {
                if (healType == 1) {
                    // A heal fires below lowHpPercent of max: 25% of 400 is 100, so at most
                    // maxHeals times per battle.
                    if (foeUnits[activeIndex].hitPoints < (foeUnits[activeIndex].maxHitPoints * lowHpPercent) / 100) {
                        skillId = 12;
                        attackResolved = true;
                        healMode = true;
                        healCount++;
                    }
                } else if (healType == 2) {
                    // The group heal fires when any standing foe is below the threshold.
                    for (int j = 0; j < foeCount; j++) {
                        if (!foeUnits[j].knockedOut) {
                            if (foeUnits[j].hitPoints < (foeUnits[j].maxHitPoints * lowHpPercent) / 100) {
                                skillId = 15;
                                attackResolved = true;
                                healMode = true;
                                multiTarget = true;
                                healCount++;
                                break;
                            }
                        }
                    }

                }
            }
            if (!healMode) {
                // skillRoll is 1 to 100, so a chance of 30 fires on 30 of the 100 values.
                int skillRoll = Math.abs(GameCanvas.random.nextInt() % 100) + 1;
                if (enemySkillChance > 0 && skillRoll <= enemySkillChance) {
                    randomSkillIndex = Math.abs(GameCanvas.random.nextInt() % enemySkills.length);

                    skillId = enemySkills[randomSkillIndex];
                    attackResolved = true;
                    // Column 4 equal to 2 makes a foe skill hit every standing hero.
                    if (skillStat(skillId, 4) == 2) {
                        multiTarget = true;
                    }

                    setState(13);
                    // startAction with kind 1 in state 13 works out the foe's damage or heal
                    // through computeDamage(1).
                    startAction(skillId, (byte) 1);
                    foeUnits[activeIndex].setState(4);

                } else {
                    setState(10);
                    foeUnits[activeIndex].setState(1);
                }
            } else {
                setState(13);
                startAction(skillId, (byte) 1);
                foeUnits[activeIndex].setState(4);

            }
        } else {
            setState(10);
            foeUnits[activeIndex].setState(1);

        }
    }

    /**
     * Saves the old state in prevState, restarts animTick and sets the number flags. State 5
     * starts the team's numbers as the hero walks back and 12 starts the foe's; 11 and 0 stop the
     * team's, and 0 and 4 stop the foe's.
     */
    final void setState(int nextState) {
        prevState = state;
        state = (byte) nextState;
        animTick = 0;
        switch (nextState) {
        case 7: // '\007'
        case 13: // '\r'
        default:
            break;
        case 5: // '\005'
            showPlayerNums = true;

            break;
        case 11: // '\013'
            showPlayerNums = false;
            break;
        case 12: // '\f'
            showEnemyNums = true;
            break;

        case 0: // '\0'
            showPlayerNums = false;

            showEnemyNums = false;
            break;

        case 4: // '\004'
            showEnemyNums = false;
            break;

        }

    }

    /**
     * Applies an action once its animation ends: 4 and 7 through applyResult, 11 and 13 through
     * applyFoeAction. For walk attacks the state has already moved on to 5 or 12, so those methods
     * skip their skill-only tail, and the walk back resets the gauge.
     */
    private final void afterAnim(int endedState) {
        animTick = 0;
        switch (endedState) {
        case 4: // '\004'
        case 7: // '\007'
            applyResult();
            break;

        case 11: // '\013'
        case 13: // '\r'
            applyFoeAction();
            break;

        case 5: // '\005'
        case 6: // '\006'
        case 8: // '\b'
        case 10: // '\n'
        case 12: // '\f'
        default:
            break;
        }
    }

    void onLeave() {
    }

    void showDialog(String[] as, int i, int j, int k, int l, int i1,
                    int j1, boolean flag) {
    }

    /**
     * Applies pendingDamage for the team's action. Kind 0 heals up to attack, kind 4 revives at
     * full through reviveUnit, and kind 1 takes hp off foes and marks those at 0 or below as
     * downed; other kinds change nothing here.
     */
    void applyResult() {
        if (actionType == 0) {
            for (int i = 0; i < heroUnits.length; i++) {
                if (!heroUnits[i].knockedOut) {
                    if (multiTarget) {
                        selectedIndex = i;
                    }
                    // Heals land on selectedIndex; in the single-target case the loop only finds a
                    // standing member before acting.
                    GameCanvas.atkBonus[heroUnits[selectedIndex].index] += pendingDamage;

                    if (GameCanvas.atkBonus[heroUnits[selectedIndex].index] > GameCanvas.attack[heroUnits[selectedIndex].index]) {
                        GameCanvas.atkBonus[heroUnits[selectedIndex].index] = GameCanvas.attack[heroUnits[selectedIndex].index];
                    }

                    if (!multiTarget) {
                        break;
                    }
                }
            }

        } else if (actionType == 4) {
            for (int j = 0; j < heroUnits.length; j++) {
                if (heroUnits[j].knockedOut) {
                    if (multiTarget) {
                        selectedIndex = j;
                    }
                    reviveUnit(selectedIndex, 2);
                    if (!multiTarget) {
                        break;
                    }
                }
            }

        } else if (actionType == 1) {
            for (int k = 0; k < foeCount; k++) {
                if (!foeUnits[k].knockedOut) {
                    if (multiTarget) {
                        selectedIndex = k;
                    }
                    foeUnits[selectedIndex].hitPoints -= pendingDamage;

                    // The last foe unit falling marks the battle won, then tops up the team: low
                    // hp rises by 15% capped at half max, low mp by 16% capped at 40% max; units
                    // at 1 hp or less are set to 10.
                    if (foeUnits[selectedIndex].hitPoints <= 0) {
                        foeUnits[selectedIndex].knockedOut = true;
                        aliveFoes--;
                        if (aliveFoes <= 0) {
                            showDialog(effectPaths, foePositions[selectedIndex][0] + (foeUnits[selectedIndex].animation.width >> 1), foePositions[selectedIndex][1] + (foeUnits[selectedIndex].animation.height >> 1), 40, 20, 1, 0, true);
                            victory = true;
                            battleOver = true;

                            for (int l = 0; l < 3; l++) {
                                if (GameCanvas.atkBonus[l] > 1) {
                                    if (GameCanvas.atkBonus[l] < GameCanvas.attack[l] >> 1) {
                                        GameCanvas.atkBonus[l] += (GameCanvas.attack[l] * 3) / 20;
                                        if (GameCanvas.atkBonus[l] >= GameCanvas.attack[l] >> 1) {
                                            GameCanvas.atkBonus[l] = GameCanvas.attack[l] >> 1;
                                        }
                                    }
                                    if (GameCanvas.currentMp[l] < (GameCanvas.defense[l] << 1) / 5) {
                                        GameCanvas.currentMp[l] += (GameCanvas.defense[l] * 16) / 100;
                                        if (GameCanvas.currentMp[l] >= (GameCanvas.defense[l] << 1) / 5) {
                                            GameCanvas.currentMp[l] = (GameCanvas.defense[l] << 1) / 5;
                                        }
                                    }
                                } else {
                                    GameCanvas.currentMp[l] = 10;
                                    GameCanvas.atkBonus[l] = 10;

                                }
                            }

                            // Leaving the loop once the last foe falls stops a multi-target skill
                            // from going on.
                            break;
                        }

                        showDialog(effectPaths, foePositions[selectedIndex][0] + (foeUnits[selectedIndex].animation.width >> 1), foePositions[selectedIndex][1] + (foeUnits[selectedIndex].animation.height >> 1), 40, 20, 1, 0, true);

                    } else {
                        foeUnits[selectedIndex].setState(5);

                    }
                    if (!multiTarget) {
                        break;
                    }
                }
            }

        }
        // After a skill in state 7, the gauge restarts at 0 for multi-target or 75 for
        // single-target, against 150 after a walk attack.
        if (state == 7) {
            if (multiTarget) {
                actionGauge[activeIndex] = 0;
            } else {
                actionGauge[activeIndex] = 75;
            }
            setState(0);
            heroUnits[activeIndex].setState(0);
            if (actionType == 1) {
                foeUnits[selectedIndex].setState(0);
            }
            effectFrames = null;
        }
    }

    /**
     * Puts the same units back into a fresh fight: every hero stands again in pose 0, all buffs
     * and debuffs are taken off bonusStats and cleared, and state returns to 0. Foe units and
     * their hp are not touched.
     */
    void resetBattle() {
        GameCanvas.state = 15;
        state = 0;
        battleOver = false;
        autoAttackOn = false;
        messagePanel = null;
        aliveHeroes = heroUnits.length;

        tauntTurns = 0;
        for (int i = 0; i < heroUnits.length; i++) {
            heroUnits[i].knockedOut = false;
            heroUnits[i].setState(0);

            int j = heroUnits[i].index;
            for (int k = 0; k < 3; k++) {
                // Subtracting before zeroing returns bonusStats to the values it had before these
                // effects were applied.
                GameCanvas.bonusStats[j][k] -= debuffValues[j][k];
                GameCanvas.bonusStats[j][k] -= buffValues[j][k];
                debuffValues[j][k] = 0;
                buffValues[j][k] = 0;
                debuffTurns[j][k] = 0;
                buffTurns[j][k] = 0;

            }

        }

        game.battleCache = null;
    }

    /**
     * Applies a foe action. A heal adds pendingDamage, capped at max hp, to every standing foe or
     * to the acting one. Otherwise hp comes off the target hero, or off each standing hero for
     * multi-target, and a hero at 0 is downed in pose 6, with the last one down ending the battle.
     * The leader's turn limit can also end it.
     */
    void applyFoeAction() {
        if (foeUnits[activeIndex].magicPoints < 0) {
            foeUnits[activeIndex].magicPoints = 0;
        }
        if (healMode) {
            if (multiTarget) {
                for (int i = 0; i < foeCount; i++) {
                    if (!foeUnits[i].knockedOut) {
                        foeUnits[i].hitPoints += pendingDamage;

                        if (foeUnits[i].hitPoints > foeUnits[i].maxHitPoints) {
                            foeUnits[i].hitPoints = foeUnits[i].maxHitPoints;
                        }

                    }
                }

            } else {
                foeUnits[activeIndex].hitPoints += pendingDamage;
                if (foeUnits[activeIndex].hitPoints > foeUnits[activeIndex].maxHitPoints) {
                    foeUnits[activeIndex].hitPoints = foeUnits[activeIndex].maxHitPoints;
                }

            }
        } else {
            for (int j = 0; j < heroUnits.length; j++) {
                if (!heroUnits[j].knockedOut) {
                    if (multiTarget) {
                        selectedIndex = j;

                    }
                    GameCanvas.atkBonus[heroUnits[selectedIndex].index] -= pendingDamage;

                    if (GameCanvas.atkBonus[heroUnits[selectedIndex].index] <= 0) {
                        GameCanvas.atkBonus[heroUnits[selectedIndex].index] = 0;
                        heroUnits[selectedIndex].knockedOut = true;
                        heroUnits[selectedIndex].setState(6);
                        aliveHeroes--;
                        // The break stops a multi-target hit once the whole team is down.
                        if (aliveHeroes <= 0) {
                            aliveHeroes = 0;
                            battleOver = true;
                            break;
                        }
                    } else {
                        heroUnits[selectedIndex].setState(5);

                    }
                    if (!multiTarget) {
                        break;
                    }
                }
            }

        }
        // turnCount rises only on the leader's turns, so turnLimit counts those.
        if (turnCount >= turnLimit && turnLimit > 0) {
            battleOver = true;
        }
        // Foe skills restart the gauge at 0 or 75; a walk attack gets 75 in update's state 12.
        if (state == 13) {
            if (multiTarget) {
                foeGauge[activeIndex] = 0;
            } else {
                foeGauge[activeIndex] = 75;

            }
            setState(0);
            foeUnits[activeIndex].setState(0);
            if (!healMode) {
                heroUnits[selectedIndex].setState(0);
            }

            effectFrames = null;

        }
    }

    /**
     * Called two ticks before a skill effect ends, so the number appears near the end of the
     * effect: 7 for the team, 13 for foes.
     */
    void setFlagForState(int effectState) {
        switch (effectState) {
        case 7: // '\007'
            showPlayerNums = true;
            break;

        case 13: // '\r'
            showEnemyNums = true;
            break;
        }
    }

    /**
     * Weighted pick among items 101 to 118 by attribute 12. Each item with a non-zero weight gets
     * the range [start, start + weight), and a roll below the total picks the range it falls in.
     * Weights 5, 0 and 15 give [0, 5) and [5, 20), so a roll of 7 picks the third item.
     */
    private int pickRandomItemId() {
        int pickedItem = 0;
        int weightedCount = 0;
        int weightTotal = 0;
        for (int candidateItem = 101; candidateItem <= 118; candidateItem++) {
            if (GameCanvas.getAttribute(candidateItem, 12) != 0) {
                weightedCount++;
            }
        }

        int weightRanges[][] = new int[weightedCount][3];
        int rangeCount = 0;
        for (int candidateItem = 101; candidateItem <= 118; candidateItem++) {
            if (GameCanvas.getAttribute(candidateItem, 12) != 0) {
                weightRanges[rangeCount][0] = candidateItem;
                weightRanges[rangeCount][1] = weightTotal;
                weightRanges[rangeCount][2] = weightTotal + GameCanvas.getAttribute(candidateItem, 12);
                rangeCount++;
                weightTotal += GameCanvas.getAttribute(candidateItem, 12);
            }
        }

        int weightRoll = Math.abs(GameCanvas.random.nextInt()) % weightTotal;
        for (int i2 = 0; i2 < rangeCount; i2++) {
            if (weightRoll >= weightRanges[i2][1] && weightRoll < weightRanges[i2][2]) {
                pickedItem = weightRanges[i2][0];
                break;
            }
        }

        return pickedItem;
    }

    /**
     * Stands every hero up and gives those at 0 hp a fifth of max hp, 40 of 200, before leaving a
     * battle.
     */
    public final void restoreStats() {
        for (int i = 0; i < heroUnits.length; i++) {
            heroUnits[i].knockedOut = false;
            int memberType = ((Sprite) GameCanvas.party.get(i)).typeIndex;
            if (GameCanvas.atkBonus[memberType] <= 0) {
                GameCanvas.atkBonus[memberType] = GameCanvas.attack[memberType] / 5;

            }
        }

    }

    /**
     * Switches to the results state and, on a win, works out experience and gold, grants items and
     * level-ups, and fills up to three result pages. animTick is set to 20 per page: 20 for one
     * page, 40 when level-up lines exist, 60 when messageBuffer had lines.
     */
    void finishBattle() {
        setState(15);
        int expGain = 0;
        if (victory) {
            expGain = 0;
            if (fixedExp > 0) {
                expGain = fixedExp;
            } else {
                for (int k1 = 0; k1 < foeCount; k1++) {
                    expGain += foeUnits[k1].expReward;

                }

            }
            // Example: foes worth 30, 30 and 40 give 100; intellect 2 doubles it to 200, a downed
            // hero halves it once to 100, and expBonus 1 makes it 500.
            if (game.intellect >= 2) {
                expGain <<= 1;
            }
            for (int l1 = 0; l1 < heroUnits.length; l1++) {
                if (heroUnits[l1].knockedOut) {
                    expGain /= 2;
                    break;
                }
            }

            if (expBonus == 1) {
                expGain *= 5;
            }
            int goldGain = 0;
            // A leader battle outside the arena raises the leader's gold by 20% with each win, and
            // leaderGold carries that to the next fight.
            if (leaderId == foeUnits[0].index && !arena) {
                foeUnits[0].goldReward = (leaderGold * 120) / 100;
                leaderGold = foeUnits[0].goldReward;
            }

            for (int j2 = 0; j2 < foeCount; j2++) {
                goldGain += foeUnits[j2].goldReward;

            }

            if (game.agility >= 1) {
                goldGain <<= 1;
            }
            if (goldBonus == 1) {
                goldGain *= 2;
            }

            // Arena wins give no gold, applied after all the doublings.
            if (arena) {
                goldGain = 0;
            }
            game.scriptRunner.addMoney(goldGain, false, 0);

            int lineNo = 0;
            if (rewardIndex >= 0) {
                rewardLines = new String[GameCanvas.party.size() + 2];
                // Stacks are capped at 20; at the cap the reward line still shows, but nothing is
                // added.
                if (GameCanvas.itemCounts[rewardIndex] < 20) {
                    GameCanvas.itemCounts[rewardIndex]++;

                }

                rewardLines[lineNo++] = (new StringBuffer()).append("得到金币：").append(goldGain).toString();

                rewardLines[lineNo++] = (new StringBuffer()).append("获得：").append(GameCanvas.itemNames[rewardIndex]).toString();

            } else if (arena) {
                if (game.scriptRunner.levelIndex == 29) {
                    rewardLines = new String[GameCanvas.party.size() + 3];
                    GameCanvas.itemCounts[24]++;
                    GameCanvas.itemCounts[29]++;
                    GameCanvas.itemCounts[34]++;
                    rewardLines[lineNo++] = (new StringBuffer()).append("获得：").append(GameCanvas.itemNames[24]).toString();

                    rewardLines[lineNo++] = (new StringBuffer()).append("获得：").append(GameCanvas.itemNames[29]).toString();

                    rewardLines[lineNo++] = (new StringBuffer()).append("获得：").append(GameCanvas.itemNames[34]).toString();
                } else {

                    // Arena rounds other than 29 list only experience, one line per member.
                    rewardLines = new String[GameCanvas.party.size()];

                }
            } else if (Math.abs(GameCanvas.random.nextInt()) % 100 < 20) {
                // Otherwise a 20% roll gives a weighted random item along with the gold line.
                rewardLines = new String[GameCanvas.party.size() + 2];

                rewardLines[lineNo++] = (new StringBuffer()).append("得到金币：").append(goldGain).toString();
                int dropId = pickRandomItemId();
                if (GameCanvas.itemCounts[dropId] < 20) {
                    GameCanvas.itemCounts[dropId]++;
                }
                rewardLines[lineNo++] = (new StringBuffer()).append("获得：").append(GameCanvas.itemNames[dropId]).toString();
            } else {

                rewardLines = new String[GameCanvas.party.size() + 1];
                rewardLines[lineNo++] = (new StringBuffer()).append("得到金币：").append(goldGain).toString();

            }

            // Lines after the gold and item lines list experience: one plain line for a lone
            // member, else a named line per member, or a max-level note at level 50.
            if (heroUnits.length == 1) {
                rewardLines[lineNo++] = (new StringBuffer()).append("经验：+").append(expGain).toString();

            } else {
                for (int l3 = 0; l3 < heroUnits.length; l3++) {
                    if (GameCanvas.levels[heroUnits[l3].index] < 50) {
                        rewardLines[l3 + lineNo] = (new StringBuffer()).append(heroUnits[l3].name).append(" ").append("经验：").append("+").append(expGain).toString();
                    } else {
                        rewardLines[l3 + lineNo] = (new StringBuffer()).append(heroUnits[l3].name).append(" ").append("已达最高等级").toString();

                    }
                }

            }
            SparseArray levelUps = new SparseArray(4);
            for (int i4 = 0; i4 < heroUnits.length; i4++) {
                int memberType = heroUnits[i4].index;
                if (GameCanvas.levels[memberType] < 50) {
                    int oldLevel = GameCanvas.levels[memberType];
                    // experience is added in steps of 500 so each level-up is checked
                    for (int expStep = 0; expStep <= expGain / 500; expStep++) {
                        if (expStep == expGain / 500) {
                            game.totalExp[memberType] += expGain % 500;
                        } else {
                            game.totalExp[memberType] += 500L;

                        }
                        // Example: 1200 experience is added as 500, 500 and 200, with the
                        // threshold checked after each, so up to three levels can be gained;
                        // upgradeCost is read again after each level.
                        if (game.totalExp[memberType] >= game.levelStartExp[memberType] + game.upgradeCost(memberType)) {
                            game.levelStartExp[memberType] += game.upgradeCost(memberType);
                            game.upgrade(memberType);

                        }
                    }

                    String namePrefix = "";
                    // A name prefix is only needed when several members share the page.
                    if (oldLevel < GameCanvas.levels[memberType]) {
                        if (heroUnits.length > 1) {
                            namePrefix = (new StringBuffer()).append(heroUnits[i4].name).append(" ").toString();

                        }
                        levelUps.add((new StringBuffer()).append(namePrefix).append(" 升级至:").append(GameCanvas.levels[memberType]).toString());

                    }
                }
            }

            animTick = 20;
            if (levelUps.size() > 0) {
                levelLines = new String[levelUps.size()];
                for (int k5 = 0; k5 < levelUps.size(); k5++) {
                    levelLines[k5] = (String) levelUps.get(k5);
                }

                animTick = 40;
            }
            // Extra lines make the third page, and messageBuffer is emptied so the next battle
            // starts without them.
            if (messageBuffer.size() > 0) {
                skillLines = new String[messageBuffer.size()];
                for (int j4 = 0; j4 < messageBuffer.size(); j4++) {
                    skillLines[j4] = (String) messageBuffer.get(j4);
                }

                animTick = 60;
                messageBuffer.reset();
            }
        } else {

            animTick = 20;

        }
    }

    /**
     * Runs each frame of state 15: animTick counts down by one, and when it hits 60, 40 or 20 the
     * matching page replaces the panel, so each page stays up for 20 frames. Pages run rewards
     * first, then level-ups, then extra lines, or a single win or loss line. At 0, exitBattle
     * leaves the battle.
     */
    private final void showResults() {
        // The page on screen stays until the next one replaces it.
        GridMenu page = messagePanel;
        clearPanels();
        messagePanel = page;
        if (victory) {
            if (skillLines != null) {
                // Pages appear only at these exact tick values, which is why handleKey's jumps
                // land on 40, 20 or 0.
                if (animTick == 60) {
                    messagePanel = makeTextPanel(rewardLines);
                } else if (animTick == 40) {
                    messagePanel = makeTextPanel(levelLines);
                } else if (animTick == 20) {
                    messagePanel = makeTextPanel(skillLines);
                }
            } else if (levelLines != null) {
                if (animTick == 40) {
                    messagePanel = makeTextPanel(rewardLines);
                } else if (animTick == 20) {
                    messagePanel = makeTextPanel(levelLines);
                }
            } else if (rewardLines != null) {
                if (animTick == 20) {
                    messagePanel = makeTextPanel(rewardLines);
                }
            } else if (animTick == 20) {
                String wonLines[] = new String[1];
                wonLines[0] = "战斗胜利";
                messagePanel = makeTextPanel(wonLines);

            }
        } else if (animTick == 20) {
            String lostLines[] = new String[1];

            lostLines[0] = "战斗失败";
            messagePanel = makeTextPanel(lostLines);

        }
        if (animTick > 0) {
            animTick--;
        } else {
            animTick = 0;
            exitBattle();
        }
    }

    /**
     * On a win, runs resultScript for leader battles, handles the arena's last round and returns
     * to the map with canvas state 18. On a loss, a non-arena resultScript plays; otherwise a
     * first foe of a kind other than 4 opens the system menu, and kind 4 returns to the map.
     */
    private final void exitBattle() {
        if (victory) {
            // A leaderId above 0 is a leader battle; only those run resultScript on a win.
            if (leaderId > 0 && resultScript != null && resultScript.length() != 0) {
                game.scriptRunner.loadScript(ScriptRunner.scenePack, resultScript);

            }
            GameCanvas.state = 18;

            // Arena round 29 ends the arena run: the arena variable is set to −1 and right is set
            // to 1.
            if (arena && ScriptRunner.getVarValue("arena") == 29) {
                arena = false;
                ScriptRunner.setVarValue("arena", -1);
                ScriptRunner.setVarValue("right", 1);
            }
            restoreStats();
            cleanup();
        } else if (!arena && resultScript != null && resultScript.length() != 0) {
            game.scriptRunner.loadScript(ScriptRunner.scenePack, resultScript);
            restoreStats();
            cleanup();
            GameCanvas.state = 18;
        } else if (firstFoeKind != 4) {
            game.showSystemMenu();
        } else if (firstFoeKind == 4) {

            restoreStats();
            cleanup();
            GameCanvas.state = 18;
        } else {
            if (arena) {
                arena = false;
                ScriptRunner.setVarValue("right", 1);
                ScriptRunner.setVarValue("arena", ScriptRunner.getVarValue("arena") - 1);
                restoreStats();
                GameCanvas.state = 18;
            } else {
                game.scriptRunner.loadScript(ScriptRunner.scriptResourcePack, "/end.s");

            }
            cleanup();
        }
    }

    /**
     * Tears the battle down: releases effect and unit actors, removes cached skill and foe images,
     * takes buffs and debuffs off bonusStats, puts party sprites back at the map positions enter
     * saved, and returns the script runner and music to the map. Buff values are subtracted before
     * their arrays are nulled, and heroUnits is read before it is cleared, so these steps must
     * keep their order.
     */
    public final void cleanup() {
        if (singleEffect != null) {
            singleEffect.release();
            singleEffect = null;
        }
        if (effectUnits != null) {
            for (int j = 0; j < effectUnits.length; j++) {
                effectUnits[j].release();
            }

            effectUnits = null;
        }
        for (int k = 0; k < GameCanvas.skillDescC.length; k++) {
            GameCanvas.imageCache.remove(GameCanvas.skillDescC[k]);
        }

        upArrow = null;
        GameCanvas.headImage = null;
        game.background = null;
        nameFrame = null;
        messagePanel = null;
        commandPanel = null;
        skillPanel = null;
        skillLines = null;
        levelLines = null;
        rewardLines = null;
        titleText = null;
        enemyName = null;
        resultScript = null;
        buffTurns = null;
        debuffTurns = null;
        victory = false;
        showPlayerNums = false;
        showEnemyNums = false;
        autoAttackOn = false;
        battleOver = false;
        actionGauge = null;
        foeGauge = null;
        enemySkills = null;
        for (int l = 0; l < GameCanvas.digitImages.length; l++) {
            GameCanvas.digitImages[l] = null;
        }

        enemySkillChance = 0;
        healCount = 0;
        fixedExp = 0;
        turnCount = 0;
        game.enemyTimer = 0;
        healAmount = 0;
        maxHeals = 0;
        healCount = 0;
        lowHpPercent = 0;
        healType = 0;
        turnLimit = 0;
        aliveHeroes = 0;
        aliveFoes = 0;
        game.battleRunning = false;
        for (int i1 = 0; i1 < heroUnits.length; i1++) {
            int j2 = heroUnits[i1].index;
            for (int l1 = 0; l1 < 3; l1++) {
                GameCanvas.bonusStats[j2][l1] -= debuffValues[j2][l1];
                GameCanvas.bonusStats[j2][l1] -= buffValues[j2][l1];

            }
        }

        debuffValues = null;
        buffValues = null;
        for (int j1 = 0; j1 < heroUnits.length; j1++) {
            heroUnits[j1].release();
        }
        heroUnits = null;
        // Only the first foeCount foe slots are released and emptied.
        for (int k1 = 0; k1 < foeCount; k1++) {
            foeUnits[k1].release();
            GameCanvas.imageCache.remove(GameCanvas.fightDescA[foeUnits[k1].index]);
            // Fixed-foe and arena flags go back to defaults, so each battle must set them again
            // before enter().
            randomFoes = true;
            arena = false;
            foeUnits[k1] = null;
        }

        // savedPosX and savedPosY come from enter, so party order must not change during the
        // battle.
        for (int i2 = 0; i2 < GameCanvas.party.size(); i2++) {
            Sprite sprite = (Sprite) GameCanvas.party.get(i2);
            sprite.loadAnimation();
            sprite.x = GameCanvas.savedPosX[i2];
            sprite.y = GameCanvas.savedPosY[i2];
            sprite.setDirection(sprite.facing);

        }

        game.effectList.reset();
        game.mapView.needsRedraw = true;
        game.scriptRunner.setState(3);
        game.playBackgroundMusic();
        System.gc();
    }

    /**
     * Tears the battle down, then sets ScriptRunner.state to 5 and the canvas state to 18.
     */
    public final void leaveBattle() {
        cleanup();
        ScriptRunner.state = 5;
        GameCanvas.state = 18;
    }

    /**
     * battleMenu 0 reads the member type from the party for the map menu; otherwise it reads it
     * from heroUnits. Returns entries 0 to lastSkillIndex, or null when that index is negative.
     */
    String[] getSkillNames(int memberSlot, int battleMenu) {
        int memberType = 0;
        if (battleMenu == 0) {
            memberType = ((Sprite) GameCanvas.party.get(memberSlot)).typeIndex;
        } else {
            memberType = heroUnits[memberSlot].index;
        }
        byte lastSkill = lastSkillIndex[memberType];
        String skillNameList[] = null;
        if (lastSkill >= 0) {
            skillNameList = new String[lastSkill + 1];
            for (int l = 0; l < lastSkill + 1; l++) {
                skillNameList[l] = GameCanvas.skillNames[knownSkills[memberType][l]];
            }

        }
        return skillNameList;
    }

    /**
     * battleMenu 0 opens the list in the map menu (canvas state 12); otherwise it opens the battle
     * list in state 6 and shows the first skill's description with its cost.
     */
    public final void openSkillMenu(int memberSlot, int battleMenu) {
        String skillNameList[] = getSkillNames(memberSlot, battleMenu);
        if (battleMenu == 0) {
            skillPanel = new GridMenu(null, skillNameList, GameCanvas.areaOffsetX + 62, GameCanvas.offsetY + 62, 3, 1, 90);
            skillPanel.animate = false;
            game.selectedSlot = memberSlot;
            GameCanvas.state = 12;
        } else {
            skillPanel = new GridMenu(null, skillNameList, 20, 115, 3, 1, 100);
            GameCanvas.state = 15;
            setState(6);
            skillPanel.centerX();
            game.scrollText = null;
            game.showMessage((new StringBuffer()).append(GameCanvas.skillDescA[knownSkills[heroUnits[activeIndex].index][skillPanel.getSelectedIndex()]]).append("消耗气力: ").append(skillCost(knownSkills[heroUnits[activeIndex].index][skillPanel.getSelectedIndex()], heroUnits[activeIndex].index)).toString(), 4);

        }
        skillPanel.reset();
        skillPanel.enabled = true;
    }

    /**
     * Splits any line wider than the screen less textMargin into several with splitText, keeping
     * the order.
     */
    String[] wrapLines(String textLines[]) {
        SparseArray splitLines = new SparseArray(10);
        for (int i = 0; i < textLines.length; i++) {
            if (GameCanvas.font.stringWidth(textLines[i]) > GameCanvas.SCREEN_W - game.textMargin) {
                String lineParts[] = GameCanvas.splitText(textLines[i], GameCanvas.SCREEN_W - game.textMargin);
                for (int j = 0; j < lineParts.length; j++) {
                    splitLines.add(lineParts[j]);
                }

            } else {
                splitLines.add(textLines[i]);
            }
        }

        // count is the number of lines added, which sizes the result.
        String outLines[] = new String[splitLines.count];
        for (int k = 0; k < splitLines.count; k++) {
            outLines[k] = (String) splitLines.get(k);
        }

        return outLines;
    }

    /**
     * Builds a centered, non-interactive results page with one row per wrapped line, shown
     * instantly.
     */
    GridMenu makeTextPanel(String textLines[]) {
        String wrappedText[] = wrapLines(textLines);
        GridMenu textPanel = new GridMenu(null, wrappedText, 20, 20, wrappedText.length, 1, 140);
        textPanel.centerY();
        textPanel.centerX();
        textPanel.instant = true;
        textPanel.enabled = false;
        return textPanel;
    }

    /**
     * Advances the battle one frame. State 0 fills gauges; states 3 to 5 and 10 to 12 wait for
     * walk and attack animations to reach their last step before moving on; 7 and 13 run effects
     * for actionTicks; 15 pages the results. Afterwards animTick and every unit's animation
     * advance, except in state 15.
     */
    public final void update() {

        switch (state) {
        case 0: // '\0'
            if (battleOver) {
                finishBattle();
            } else {
                // Heroes are checked before foes, and the method returns on the first ready hero,
                // so heroes win ties and foe gauges don't move that frame.
                for (int i = 0; i < heroUnits.length; i++) {
                    Actor heroActor = heroUnits[i];
                    if (!heroActor.knockedOut) {
                        heroActor.state = 0;
                        // 如果满足了速度
                        if (actionGauge[i] > 300 - GameCanvas.bonusStats[heroUnits[i].index][2]) {
                            // Example: with a speed of 20, a gauge of 281 or more is ready; it is
                            // set to 300 before the turn starts.
                            actionGauge[i] = 300;
                            activeIndex = i;
                            tickBuffs(activeIndex);
                            multiTarget = false;

                            if (!autoAttackOn) {
                                createCommandPanel();
                                setState(1);
                            } else {
                                startAutoAttack();

                            }
                            return;
                        }
                        // 速度没满足时增加速度
                        actionGauge[i] += GameCanvas.bonusStats[heroUnits[i].index][2];

                    }
                }

                for (int j = 0; j < foeCount; j++) {
                    Actor foeActor = foeUnits[j];
                    if (!foeActor.knockedOut) {
                        foeActor.state = 0;
                        // Foes use their own gaugeSpeed; the first ready foe acts and the scan
                        // stops, leaving later foes' gauges unchanged this frame.
                        if (foeGauge[j] > 300 - foeActor.gaugeSpeed) {
                            foeGauge[j] = 300;
                            activeIndex = j;
                            healMode = false;
                            multiTarget = false;

                            enemyTurn();

                            break;
                        }
                        foeGauge[j] += foeActor.gaugeSpeed;

                    }
                }

            }
            break;

        case 2: // '\002'
            blinkPhase++;
            if (blinkPhase > 1) {
                blinkPhase = 0;
            }
            break;

        case 3: // '\003'
        {
            // Only member types 0 to 2 move. On the last walk step the hero is placed at the foe's
            // right edge and the attack pose starts, with damage already worked out.
            switch (heroUnits[activeIndex].index) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
                if (heroUnits[activeIndex].frame >= heroUnits[activeIndex].getStepCount() - 1) {
                    heroUnits[activeIndex].screenX = foeUnits[selectedIndex].screenX + foeUnits[selectedIndex].animation.width;

                    heroUnits[activeIndex].screenY = foeUnits[selectedIndex].screenY;

                    computeDamage(0);
                    setState(4);
                    heroUnits[activeIndex].setState(3);

                }
                break;
            default:
                break;
            }
        }
            break;

        case 4: // '\004'
            if (heroUnits[activeIndex].finished) {
                setState(5);
                heroUnits[activeIndex].setState(2);
                afterAnim(4);
            }
            break;

        case 5: // '\005'
        {
            switch (heroUnits[activeIndex].index) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
                if (heroUnits[activeIndex].frame >= heroUnits[activeIndex].getStepCount() - 1) {
                    heroUnits[activeIndex].screenX = heroPositions[activeIndex][0];

                    heroUnits[activeIndex].screenY = heroPositions[activeIndex][1];

                    setState(0);
                    // A walk attack restarts the hero gauge at 150, half full.
                    actionGauge[activeIndex] = 150;
                    heroUnits[activeIndex].setState(0);
                }
                break;
            default:
                break;
            }
            break;
        }

        case 10: // '\n'
        {
            if (foeUnits[activeIndex].frame >= foeUnits[activeIndex].getStepCount() - 1) {
                // The foe stops one sprite width to the left of its target.
                foeUnits[activeIndex].screenX = heroUnits[selectedIndex].screenX - foeUnits[activeIndex].animation.width;

                foeUnits[activeIndex].screenY = heroUnits[selectedIndex].screenY;

                computeDamage(1);
                setState(11);
                foeUnits[activeIndex].setState(3);
            }

            break;
        }

        case 11: // '\013'
            if (foeUnits[activeIndex].finished) {
                setState(12);
                foeUnits[activeIndex].setState(2);
                afterAnim(11);
            }
            break;

        case 12: // '\f'
        {
            if (foeUnits[activeIndex].frame >= foeUnits[activeIndex].getStepCount() - 1) {
                foeUnits[activeIndex].screenX = foePositions[activeIndex][0];

                foeUnits[activeIndex].screenY = foePositions[activeIndex][1];

                setState(0);
                // Foe walk attacks restart at 75, against 150 for heroes.
                foeGauge[activeIndex] = 75;
                foeUnits[activeIndex].setState(0);
            }

            break;
        }
        case 7: // '\007'
        case 13: // '\r'
            // Once animTick passes actionTicks, the effect ends and is applied.
            if (animTick <= actionTicks) {
                advanceEffects();
                if (animTick == actionTicks - 2) {
                    setFlagForState(state);

                }
            } else {
                afterAnim(state);
            }
            break;
        case 6: // '\006'
        case 8: // '\b'
        case 9: // '\t'
        default:
            break;

        case 14: // '\016'
            if (game.animCounter++ > 3) {
                game.animCounter = 0;
            }
            break;
        case 15: // '\017'
            showResults();
            break;
        case 16:
            if (game.animCounter++ > 3) {
                game.animCounter = 0;
            }
            break;
        case 1: // '\001'
            break;
        }
        // In state 15 animTick is the page countdown, and units stand still.
        if (state != 15) {
            animTick++;
            int k = 0;
            for (; k < heroUnits.length; k++) {
                heroUnits[k].update();
            }

            for (k = 0; k < foeCount; k++) {
                foeUnits[k].update();
            }

        }
        if (showPlayerNums || showEnemyNums) {
            numberRise += 2;
        } else {
            numberRise = 0;
        }

    }

    /**
     * Ends the fight at once as a win: every foe is set to 0 hp and downed, selectedIndex ends on
     * the last foe that stood, and the party gets the same top-up as a normal win, here looped
     * over party slots.
     */
    public void winBattle() {

        int j1 = 0;
        for (int k2 = 0; k2 < foeCount; k2++) {
            foeUnits[k2].hitPoints = 0;
            if (!foeUnits[k2].knockedOut) {
                selectedIndex = k2;
            }

            foeUnits[k2].knockedOut = true;
            aliveFoes = 0;
        }

        showDialog(effectPaths, foePositions[selectedIndex][0] + (foeUnits[selectedIndex].animation.width >> 1), foePositions[selectedIndex][1] + (foeUnits[selectedIndex].animation.height >> 1), 40, 20, 1, 0, true);

        victory = true;
        battleOver = true;
        for (int l2 = 0; l2 < GameCanvas.party.size(); l2++) {
            if (GameCanvas.atkBonus[l2] > 1) {
                if (GameCanvas.atkBonus[l2] < GameCanvas.attack[l2] >> 1) {
                    GameCanvas.atkBonus[l2] += (GameCanvas.attack[l2] * 3) / 20;
                    if (GameCanvas.atkBonus[l2] >= GameCanvas.attack[l2] >> 1) {
                        GameCanvas.atkBonus[l2] = GameCanvas.attack[l2] >> 1;
                    }
                }

                if (GameCanvas.currentMp[l2] < (GameCanvas.defense[l2] << 1) / 5) {
                    GameCanvas.currentMp[l2] += (GameCanvas.defense[l2] * 16) / 100;
                    if (GameCanvas.currentMp[l2] >= (GameCanvas.defense[l2] << 1) / 5) {
                        GameCanvas.currentMp[l2] = (GameCanvas.defense[l2] << 1) / 5;
                    }
                }
            } else {
                int[] hpValues = GameCanvas.atkBonus;

                GameCanvas.currentMp[l2] = 10;
                hpValues[l2] = 10;

            }
        }

    }

    /**
     * Strict bounds leave the edges outside, so x 10 with width 20 accepts 11 to 29.
     */
    public static boolean contains(int mouseX, int mouseY, int x, int y,
                                   int width, int height) {
        if (mouseX > x && mouseX < x + width && mouseY > y
            && mouseY < y + height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Touch target choice. For own-side targets, a tap in a gauge-panel column picks that member;
     * for foe targets, a hitWidth by hitHeight box centered at the foot of each sprite is tested.
     * Tapping the slot already chosen sends 100004, which selectOrMove treats as confirm, and a
     * tap on a slot that doesn't fit the action is ignored.
     */
    public void handlePointer(int mouseX, int mouseY) {
        byte i = 0, selected = -1;
        int[][] units;
        int objCount;
        Actor[] actors;
        if (actionType != 1) {
            units = heroPositions;
            objCount = GameCanvas.party.size();
            actors = heroUnits;
            // Columns are a third of the screen width less two arrow widths, starting one arrow
            // width from the left.
            int width = (GameCanvas.SCREEN_W - 2 * GameCanvas.arrowImages[0].getWidth()) / 3;
            int height = GameCanvas.SCREEN_H - menuTop;
            // a tap on the gauge panel selects the unit of that column
            for (i = 0; i < objCount; i++) {
                if (contains(mouseX, mouseY, GameCanvas.arrowImages[0].getWidth()
                                             + i * width, menuTop, width, height)) {
                    selected = i;
                    break;
                }
            }
        } else {
            units = foePositions;
            objCount = foeCount;
            actors = foeUnits;
        }

        if (selected != -1) {
            if (actionType == 1) {
                if (actors[i].knockedOut) {
                    return;
                }
            } else if (actionType == 4) {
                if (!actors[i].knockedOut) {
                    return;
                }
            } else {
                if (actors[i].knockedOut) {
                    return;
                }
            }
            if (selectedIndex == i) {
                game.handleKeyEvent(100004);
            } else {
                selectedIndex = i;
            }
            return;
        }

        // A fitting box moves selectedIndex to it, and a second tap on the same box confirms.
        for (byte j = 0; j < objCount; j++) {
            if (contains(mouseX, mouseY, units[j][0] + (actors[j].animation.width >> 1)
                                         - (game.hitWidth >> 1), units[j][1] + actors[j].animation.height
                                                                 - game.hitHeight, game.hitWidth, game.hitHeight)) {
                if (actionType == 1) {
                    if (actors[j].knockedOut) {
                        break;
                    }
                } else if (actionType == 4) {
                    if (!actors[j].knockedOut) {
                        break;
                    }
                } else {
                    if (actors[j].knockedOut) {
                        break;
                    }
                }
                if (selectedIndex == j) {
                    game.handleKeyEvent(100004);
                    break;
                }
                selectedIndex = j;
            }
        }
    }
}
