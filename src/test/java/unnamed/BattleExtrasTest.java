package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Training fight, dialogue inside a fight, 秒杀, drops and level ups: one running game, name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleExtrasTest extends BattleSupport {
    static final int PAY = 7;

    @BeforeClass
    public static void reachField() {
        startInField();
    }

    /** A scene-script line fed to the script runner wherever the game is (runScriptLine waits for the map). */
    static void scriptLines(String[] lines) {
        Object strs = GameHarness.get("ScriptRunner", null, "commandLines");
        GameHarness.call("SparseArray", strs, "reset");
        for (int i = 0; i < lines.length; i++) GameHarness.call("SparseArray", strs, "add", lines[i]);
        GameHarness.set("ScriptRunner", gc("scriptRunner"), "lineIndex", Integer.valueOf(0));
        GameHarness.set("ScriptRunner", null, "state", Integer.valueOf(3));
    }

    static void toMap() {
        if (h.state() == 15 && bs() != 15) BattleRulesTest.winNow();
        awaitEnd(18, 20000);
        GameHarness.pause(500);
        if (h.state() == 10) pressUntil(FIRE, 18, 10, 800);
    }

    static boolean payShown() {
        return ((Boolean) GameHarness.get("PayCanvas", null, "running")).booleanValue();
    }

    static int payScreen() {
        return ((Number) GameHarness.get("PayCanvas", null, "state")).intValue();
    }

    static void awaitPay(boolean shown) {
        for (int i = 0; i < 50 && !(payShown() == shown && (!shown || payScreen() == PAY)); i++) GameHarness.pause(100);
        assertEquals("pay screen shown", shown, payShown());
    }

    /** The first fight of the game, the training round: the help box closes and the menu takes arrows. */
    @Test
    public void a_trainingFightHelpClosesThenArrowsMoveTheMenu() {
        GameHarness.set("GameCanvas", h.canvas(), "messageCount", Integer.valueOf(5)); // precondition: five messages sent
        runScriptLine("\n");                       // training: the training ground menu
        h.await(123, 3000);
        GameHarness.pause(500);
        h.key(FIRE);                               // 进入 → /arena.s → round 1
        h.await(15, 8000);
        assertTrue(((Boolean) GameHarness.get("BattleScreen", board(), "arena")).booleanValue());
        for (int i = 0; i < 30 && bs() != 16; i++) GameHarness.pause(100);
        assertEquals("help box", 16, bs());
        for (int i = 0; i < 10 && bs() == 16; i++) h.key(FIRE);
        assertEquals("help closed: the command menu", 1, bs());
        GameHarness.pause(700);
        Object panel = GameHarness.get("BattleScreen", board(), "commandPanel");
        int at = selected(panel);
        h.key(RIGHT);
        assertEquals(at + 1, selected(panel));
        toMap();
    }

    /** Script 0x01 with a negative portrait in a fight: the box shows over the fight, then it goes on. */
    @Test
    public void b_dialogueInsideAFightShowsThenTheFightGoesOn() {
        runScriptLine(",4,-1,T,E,,3,-1,0,0,0,0,60,0");
        h.await(15, 5000);
        awaitMenu(10000);
        int g0 = gold();
        scriptLines(new String[] {"\u0001甲,战斗中的对话,0,-1", "\u00108,false,0"}); // say, then gold 8
        for (int i = 0; i < 20 && bs() != 14; i++) GameHarness.pause(100);
        assertEquals(15, h.state());
        assertEquals("dialogue in the fight", 14, bs());
        assertEquals("战斗中的对话", ((String[]) gcs("lines"))[0]);
        for (int i = 0; i < 6 && bs() == 14; i++) h.key(FIRE);
        assertEquals("the command menu again", 1, bs());
        assertNotNull(GameHarness.get("BattleScreen", board(), "commandPanel"));
        GameHarness.pause(500);
        assertEquals("the script went on to its next line", g0 + 8, gold());
        toMap();
    }

    /** 秒杀: unpaid, the pay screen refuses and the fight goes on; paid, the fight is won. */
    @Test
    public void c_instantKillCommandRefusedThenPaid() {
        GameHarness.set("SmsChannel", null, "sendResult", Integer.valueOf(1)); // the stand-in as it is: refused
        runScriptLine(",4,-1,T,E,,3,-1,0,0,0,0,60,0");
        h.await(15, 5000);
        awaitMenu(10000);
        command(RUSH);
        assertEquals("秒杀 menu", 113, h.state());
        GameHarness.pause(600);
        h.key(FIRE);                               // 获取 → pay item 9
        awaitPay(true);
        h.key(SOFT1);                              // 发送, refused
        GameHarness.pause(800);
        h.key(SOFT2);
        GameHarness.pause(800);
        h.key(SOFT2);                              // 退出
        awaitPay(false);
        assertEquals("back at the 秒杀 menu", 113, h.state());
        GameHarness.pause(500);
        h.key(DOWN);
        h.key(DOWN);
        h.key(FIRE);                               // 返回
        assertEquals(15, h.state());
        assertFalse("not won", ((Boolean) GameHarness.get("BattleScreen", board(), "victory")).booleanValue());
        awaitMenu(15000);
        assertEquals("the fight goes on", 1, bs());
        assertTrue(hp(opponents()[0]) > 0);
        // The test's own call: the stand-in answers "sent".
        GameHarness.set("SmsChannel", null, "sendResult", Integer.valueOf(0));
        command(RUSH);
        GameHarness.pause(600);
        h.key(FIRE);
        awaitPay(true);
        for (int i = 0; i < 6 && payShown(); i++) { h.key(payScreen() == PAY ? SOFT1 : 53); GameHarness.pause(800); }
        awaitPay(false);
        GameHarness.pause(500);
        assertTrue("won", ((Boolean) GameHarness.get("BattleScreen", board(), "victory")).booleanValue());
        awaitEnd(18, 30000);
    }
    static String[] lines(String field) {
        return (String[]) GameHarness.get("BattleScreen", board(), field);
    }

    /** The fixed drop of a ',' fight (item 105) and a level up that teaches the skill of the new level. */
    @Test
    public void d_victoryGivesTheFixedDropAndALevelUpWithItsSkill() {
        int[][] rules = (int[][]) gcs("upgradeRules");
        int m = -1, skill = -1;
        for (int i = 0; i < 3 && m < 0; i++)
            for (int j = 0; j < rules[i].length; j++)
                if (rules[i][j] == ints("levels")[i] + 1) { m = i; skill = j; break; }
        assertTrue("a member whose next level teaches a skill", m >= 0);
        int level = ints("levels")[m], maxHp = ints("attack")[m], drops = ints("itemCounts")[105];
        byte skills = ((byte[]) GameHarness.get("BattleScreen", board(), "lastSkillIndex"))[m];
        long need = ((long[]) gc("levelStartExp"))[m] + ((Number) GameHarness.call("GameCanvas", h.canvas(), "upgradeCost", Integer.valueOf(m))).longValue() - exp(m);
        runScriptLine(",4,105,T,E,,3,-1,0,0,0,0," + need + ",0"); // drop item 105, fixed exp: just enough
        h.await(15, 5000);
        awaitMenu(10000);
        BattleRulesTest.winNow();
        assertEquals("获得：" + ((String[]) gcs("itemNames"))[105], lines("rewardLines")[1]);
        boolean shown = false;
        for (int i = 0; i < lines("levelLines").length; i++) shown |= lines("levelLines")[i].endsWith("升级至:" + (level + 1));
        assertTrue("level up page", shown);
        awaitEnd(18, 30000);
        assertEquals(Math.min(20, drops + 1), ints("itemCounts")[105]);
        assertEquals(level + 1, ints("levels")[m]);
        assertTrue("max hp grew", ints("attack")[m] > maxHp);
        byte[] known = ((byte[][]) GameHarness.get("BattleScreen", board(), "knownSkills"))[m];
        assertEquals(skills + 1, ((byte[]) GameHarness.get("BattleScreen", board(), "lastSkillIndex"))[m]);
        assertEquals("learned the new level's skill", skill, known[skills + 1]);
        toMap();
    }

    /** Without a fixed drop, one win in five drops a weighted item from ids 101-118. */
    @Test
    public void e_randomDropComesFromTheWeightedItems() {
        for (int tries = 0; tries < 30; tries++) {
            int[] before = (int[]) ints("itemCounts").clone();
            runScriptLine(",4,-1,T,E,,3,-1,0,0,0,0,10,0");
            h.await(15, 5000);
            awaitMenu(10000);
            BattleRulesTest.winNow();
            boolean drop = lines("rewardLines")[1].startsWith("获得：");
            awaitEnd(18, 30000);
            toMap();
            if (!drop) continue;
            int[] after = ints("itemCounts");
            int got = -1;
            for (int i = 0; i < after.length; i++) if (after[i] != before[i]) got = i;
            assertTrue("dropped id " + got, got >= 101 && got <= 118);
            assertTrue("weighted", ((Number) GameHarness.call("GameCanvas", null, "getAttribute", Integer.valueOf(got), Integer.valueOf(12))).intValue() > 0);
            return;
        }
        fail("no drop in 30 wins");
    }

    /** The fight's skill list (技能) indexes the first known skill of the hero: every hero knows one. */
    @Test
    public void f_everyHeroKnowsASkillForTheSkillCommand() {
        byte[] counts = (byte[]) GameHarness.get("BattleScreen", board(), "lastSkillIndex");
        for (int i = 0; i < ((Number) GameHarness.call("SparseArray", gcs("party"), "size")).intValue(); i++)
            assertTrue("hero " + i + " knows a skill", counts[i] >= 0);
    }
}
