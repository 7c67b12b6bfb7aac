package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scripted fights and the rules of a fight's end. Scripted fights are started by feeding one line
 * of a scene script (the forms \u0014, ',' and \u0015 that ScriptRunner runs) to the game's script
 * runner while the hero stands in the field.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest extends BattleSupport {
    @BeforeClass
    public static void reachField() {
        // One random fight is played out once, so every test starts on the map after the first
        // fight and its help box.
        startInField();
        walkUntilBattle(200);
        skipHelp();
        // With hp 1 a single attack downs each foe.
        for (int i = 0; i < foeCount(); i++) setHp(opponents()[i], 1); // precondition: a quick win
        fightToEnd(60000);
        awaitEnd(18, 20000);
    }

    /** Back on the map before each test, whatever the last one left. */
    @Before
    public void backOnTheMap() {
        // A test that stopped mid-fight is won here; bs 15 means the result pages are already up.
        if (h.state() == 15 && bs() != 15) winNow();
        if (h.state() == 15) awaitEnd(18, 20000);
        // State 10 is a popup over the map; FIRE closes it back to 18.
        if (h.state() == 10) pressUntil(FIRE, 18, 10, 800);
    }

    /** ',' fight: leader fightSpr 4 and one 3; fixed exp 60; win script as given. */
    static void givenFight(String winScript) {
        // Opponents 4 and 3, -1 for no fixed drop, then the win script and fixed exp 60, the base
        // that the exp tests multiply.
        runScriptLine(",4,-1,T,E," + winScript + ",3,-1,0,0,0,0,60,0");
        h.await(15, 5000);
        skipHelp();
    }

    /** The encounter line of /field.s run again. */
    static void encountersOn() {
        runScriptLine("6true,25,10");
        // Poll up to 5 s for the script to turn encounters back on.
        for (int i = 0; i < 50 && !((Boolean) gc("hasMenu")).booleanValue(); i++) GameHarness.pause(100);
        assertTrue(((Boolean) gc("hasMenu")).booleanValue());
    }

    static void winNow() {
        for (int i = 0; i < foeCount(); i++) setHp(opponents()[i], 1);
        fightToEnd(60000);
        assertEquals("result pages", 15, bs());
    }

    @Test
    public void a_randomFormationFightCannotBeFled() {
        runScriptLine("\u00143,-1,T,E,,1,0,0,0,0,0,0");
        h.await(15, 5000);
        skipHelp();
        assertEquals("leader plus one of the pool", 2, foeCount());
        assertEquals(3, ((Number) GameHarness.get("Actor", opponents()[0], "index")).intValue());
        command(FLEE);
        assertEquals("无法撤退！", ((String[]) gcs("noticeLines"))[0]);
        GameHarness.pause(1500);
        assertEquals("still fighting", 15, h.state());
        awaitMenu(10000);
        winNow();
        awaitEnd(18, 20000);
    }

    @Test
    public void b_givenEnemiesFightRunsItsWinScript() {
        givenFight("/village.s");
        assertEquals(4, ((Number) GameHarness.get("Actor", opponents()[0], "index")).intValue());
        assertEquals(3, ((Number) GameHarness.get("Actor", opponents()[1], "index")).intValue());
        long e0 = exp(0);
        winNow();
        awaitEnd(18, 20000);
        assertEquals("fixed exp", e0 + 60, exp(0));
        GameHarness.pause(1000);
        assertFalse("/village.s ran: encounters off", ((Boolean) gc("hasMenu")).booleanValue());
        encountersOn();              // the field's encounters on again
    }

    @Test
    public void c_expDoubledByTheDoubleExpCounter() {
        GameHarness.set("GameCanvas", h.canvas(), "intellect", Byte.valueOf((byte) 2)); // as pay item 2 sets it
        givenFight("");
        long e0 = exp(1);
        winNow();
        awaitEnd(18, 20000);
        // Reset before the assert, so a failure does not carry double exp into later tests.
        GameHarness.set("GameCanvas", h.canvas(), "intellect", Byte.valueOf((byte) 0));
        // 60 fixed exp doubled to 120.
        assertEquals(e0 + 120, exp(1));
    }

    @Test
    public void d_expHalvedWhenAMemberIsDown() {
        runScriptLine(",4,-1,T,E,,3,-1,0,0,0,0,60,0");
        h.await(15, 5000);
        // precondition, before anyone's first turn: member 2 down
        GameHarness.set("Actor", team()[2], "knockedOut", Boolean.TRUE);
        // aliveHeroes is lowered together with knockedOut, so the fight counts member 2 as down.
        GameHarness.set("BattleScreen", board(), "aliveHeroes", Integer.valueOf(2));
        long e0 = exp(0);
        awaitMenu(10000);
        winNow();
        awaitEnd(18, 20000);
        // 60 fixed exp halved to 30 while a member is down.
        assertEquals(e0 + 30, exp(0));
    }

    @Test
    public void e_goldDoubledByTheDoubleGoldCounter() {
        GameHarness.set("GameCanvas", h.canvas(), "agility", Byte.valueOf((byte) 1)); // as pay item 1 sets it
        encounter();
        int sum = 0;
        // The rewards are summed before the win, while the foes are still in place.
        for (int i = 0; i < foeCount(); i++) sum += ((Number) GameHarness.get("Actor", opponents()[i], "goldReward")).intValue();
        int g0 = gold();
        winNow();
        awaitEnd(18, 20000);
        GameHarness.set("GameCanvas", h.canvas(), "agility", Byte.valueOf((byte) 0));
        // Doubled, so g0 + 2 × sum.
        assertEquals(g0 + 2 * sum, gold());
    }

    @Test
    public void f_fightMarkedToBeLostGoesOnWithoutGameOver() {
        givenFight("/village.s");
        BattleTest.loseFight();
        // This fight was marked to be lost, so the map (18) comes back instead of the defeat menu
        // (116).
        assertEquals("no defeat menu", 18, h.state());
        GameHarness.pause(1000);
        assertFalse("/village.s ran: encounters off", ((Boolean) gc("hasMenu")).booleanValue());
        encountersOn();
    }

    @Test
    public void g_arenaRoundLostLeavesTraining() {
        runScriptLine("\u00151");
        h.await(15, 5000);
        skipHelp();
        assertTrue(((Boolean) GameHarness.get("BattleScreen", board(), "arena")).booleanValue());
        assertEquals("one level-scaled opponent", 1, foeCount());
        int arena = ((Number) GameHarness.call("ScriptRunner", null, "getVarValue", "arena")).intValue();
        BattleTest.loseFight();
        assertEquals("defeat menu", 116, h.state());
        GameHarness.pause(800);
        h.key(DOWN);
        h.key(FIRE);                               // 退出训练
        GameHarness.pause(500);
        assertEquals(18, h.state());
        // Leaving training lowers the arena variable by one.
        assertEquals(arena - 1, ((Number) GameHarness.call("ScriptRunner", null, "getVarValue", "arena")).intValue());
    }

    /** Two opponents, members 0 and 1 down: member 2's 回春术 falls on her own row (selectNextUnit). */
    @Test(timeout = 60000)
    public void h_healWithTwoMembersDownTargetsTheCaster() {
        runScriptLine(",4,-1,T,E,,3,-1,0,0,0,0,60,0");
        h.await(15, 5000);
        // precondition, before anyone's first turn: members 0 and 1 down
        for (int i = 0; i < 2; i++) GameHarness.set("Actor", team()[i], "knockedOut", Boolean.TRUE);
        GameHarness.set("BattleScreen", board(), "aliveHeroes", Integer.valueOf(1));
        ints("currentMp")[2] = 40;
        ints("atkBonus")[2] = ints("attack")[2];
        awaitMenu(10000);
        assertEquals(2, foeCount());
        assertEquals("member 2's turn", 2, BattleTest.activeMember());
        command(SKILL);
        GameHarness.pause(800);
        h.key(FIRE);                               // 回春术, her first skill
        assertEquals(6, ((Number) GameHarness.get("BattleScreen", board(), "skillId")).intValue());
        assertEquals("target", 2, ((Number) GameHarness.get("BattleScreen", board(), "selectedIndex")).intValue());
        int[] gauge = (int[]) GameHarness.get("BattleScreen", board(), "actionGauge");
        // A full gauge reads 300; wait up to 5 s for the cast to spend it.
        for (int i = 0; i < 50 && gauge[2] == 300; i++) GameHarness.pause(100);
        assertTrue("her turn ends and the fight goes on", gauge[2] < 300);
        winNow();
        awaitEnd(18, 20000);
    }

    /** 蓝裙 out of the party, so 林依莲 (member 2) fights in slot 1: her 大力丸 bonus ends with the fight. */
    @Test
    public void i_buffOnAMemberOutOfHerSlotEndsWithTheFight() {
        runScriptLine("41,false");                 // member 1 leaves the party
        GameHarness.pause(500);
        // atk is the live array, so reads after the fight see the game's own changes.
        int[] atk = ((int[][]) gcs("bonusStats"))[2];
        int before = atk[0];
        ints("itemCounts")[103] = 1;               // precondition: one 大力丸
        // Exp 1 keeps a level up from changing the stat being checked.
        runScriptLine(",4,-1,T,E,,3,-1,0,0,0,0,1,0"); // fixed exp 1: no level up to move the stat
        h.await(15, 5000);
        awaitMenu(10000);
        command(ITEM);
        byte[] types = (byte[]) gcs("itemTypes");
        // At most 10 steps down to reach the 大力丸 entry (item 103).
        for (int i = 0; i < 10 && types[selected(gc("itemMenu"))] != 103; i++) {
            h.key(DOWN);
            GameHarness.pause(200);
        }
        h.key(FIRE);
        GameHarness.pause(500);
        h.key(DOWN);                               // the member list: slot 1
        h.key(FIRE);
        GameHarness.pause(500);
        assertTrue("the bonus is on", atk[0] > before);
        winNow();
        awaitEnd(18, 20000);
        assertEquals("the bonus is gone", before, atk[0]);
    }
}
