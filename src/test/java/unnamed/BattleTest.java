package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles as a player meets them: one running game, the tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends BattleSupport {
    /**
     * The tests below share this one game, so each one starts where the previous one left off.
     */
    @BeforeClass
    public static void reachField() {
        startInField();
    }

    @Test
    public void a_randomEncounterInTheField() {
        walkUntilBattle(200);
        // State 15 is the battle, as every test here checks.
        assertEquals(15, h.state());
        // The pool of /start.s (fightSpr rows 3 and 4) fills the opponents' side.
        int n = foeCount();
        // Two or three opponents are drawn from that pool.
        assertTrue(n >= 2 && n <= 3);
        for (int i = 0; i < n; i++) {
            int id = ((Number) GameHarness.get("Actor", opponents()[i], "index")).intValue();
            assertTrue("opponent id " + id, id == 3 || id == 4);
        }
        skipHelp();
    }

    @Test
    public void b_attackHitsTheChosenTarget() {
        awaitMenu(10000);
        Object[] o = opponents();
        // The untouched opponent's hp is read first, so its later value can be compared with it.
        int before1 = hp(o[1]), before0 = hp(o[0]);
        command(ATTACK);
        assertEquals("target choice", 2, bs());
        h.key(UP);                                 // from the first living opponent to the next
        assertEquals(1, ((Number) GameHarness.get("BattleScreen", board(), "selectedIndex")).intValue());
        h.key(FIRE);
        // The attack plays out before hp is read. A lower hp or a downed opponent both count as a
        // hit.
        GameHarness.pause(3000);
        assertTrue("chosen target hit", hp(o[1]) < before1 || down(o[1]));
        assertEquals("other target untouched", before0, hp(o[0]));
    }

    /**
     * Maps the board's active slot to the actor's own index, which indexes per-member arrays such
     * as currentMp.
     */
    static int activeMember() {
        int a = ((Number) GameHarness.get("BattleScreen", board(), "activeIndex")).intValue();
        return ((Number) GameHarness.get("Actor", team()[a], "index")).intValue();
    }

    @Test
    public void c_skillChecksMpThenSpendsIt() {
        awaitMenu(15000);
        int m = activeMember();
        ints("currentMp")[m] = 0;                  // precondition: no mp left
        command(SKILL);
        assertEquals("skill list", 6, bs());
        GameHarness.pause(800);
        h.key(FIRE);
        // The exact notice text is compared, so any change to the game's wording fails this test.
        assertEquals("气力不足，无法使用该技能！", ((String[]) gcs("noticeLines"))[0]);
        GameHarness.pause(1500);
        // A refused skill keeps the battle and the skill list open.
        assertEquals(15, h.state());
        assertEquals("still in the skill list", 6, bs());
        h.key(SOFT2);                              // back to the commands
        assertEquals(1, bs());
        // 40 must cover the first skill's cost, or the mp check refuses it again.
        ints("currentMp")[m] = 40;
        command(SKILL);
        GameHarness.pause(800);                    // the list opens with a short animation
        h.key(FIRE);
        if (bs() == 2) h.key(FIRE);                // a single target among several
        GameHarness.pause(300);
        assertTrue("mp spent", ints("currentMp")[m] < 40);
    }

    @Test
    public void d_autoAttackAndRightSoftCancels() {
        awaitMenu(15000);
        command(AUTO);
        assertTrue(((Boolean) GameHarness.get("BattleScreen", board(), "autoAttackOn")).booleanValue());
        h.key(SOFT2);
        assertFalse(((Boolean) GameHarness.get("BattleScreen", board(), "autoAttackOn")).booleanValue());
    }

    @Test
    public void e_itemMenuOpensAndReturns() {
        awaitMenu(15000);
        command(ITEM);
        assertEquals("item list", 22, h.state());
        h.key(SOFT2);
        GameHarness.pause(300);
        assertEquals("back to the battle", 15, h.state());
    }

    @Test
    public void f_fleeFromARandomFight() {
        // A flee can fail and cost the turn, so it is tried up to 20 times while the battle lasts.
        for (int i = 0; i < 20 && h.state() == 15; i++) {
            awaitMenu(15000);
            // The loop stops once the fight is over or the command menu (1) is not showing.
            if (h.state() != 15 || bs() != 1) break;
            command(FLEE);                         // 20% 撤退失败！ costs the turn
            // State 10 is the failure message, which needs time to close.
            if (h.state() == 10) GameHarness.pause(1000);
        }
        // State 18 is the map.
        assertEquals("fled to the map", 18, h.state());
        assertFalse(((Boolean) gc("battleRunning")).booleanValue());
    }

    @Test
    public void g_victoryGivesGoldAndExpAndReturnsToTheMap() {
        encounter();
        int g0 = gold();
        long e0 = exp(0);
        Object[] o = opponents();
        for (int i = 0; i < foeCount(); i++) setHp(o[i], 1);   // precondition: one hit each
        fightToEnd(60000);
        // Result pages are battle screen 15.
        assertEquals("result pages", 15, bs());
        GameHarness.pause(400);                    // a page stays up for 20 frames, not one
        assertNotNull("a result page on screen", GameHarness.get("BattleScreen", board(), "messagePanel"));
        awaitEnd(18, 20000);
        assertTrue("gold", gold() > g0);
        assertTrue("exp", exp(0) > e0);
    }

    /** Lets the opponents (made unbeatable) knock out the team (left at 1 hp) on auto. */
    static void loseFight() {
        Object[] o = opponents();
        for (int i = 0; i < foeCount(); i++) setHp(o[i], 30000);
        // atkBonus is read as current hp and attack as its maximum, as in the defeat-and-revive
        // test.
        for (int i = 0; i < 3; i++) ints("atkBonus")[i] = 1;    // precondition: the team at 1 hp
        awaitMenu(15000);
        command(AUTO);
        // There is no assertion here: the callers check which state the fight ended in.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && h.state() == 15) GameHarness.pause(200);
    }

    @Test
    public void h_defeatThenReviveByPay() {
        encounter();
        loseFight();
        // 116 is the defeat menu.
        assertEquals("defeat menu", 116, h.state());
        GameHarness.pause(800);
        h.key(FIRE);                               // 即时复活 → pay item 8
        for (int i = 0; i < 6 && h.state() == 116; i++) {
            GameHarness.pause(1500);
            h.key(SOFT1);                          // 发送 (the stand-in answers "sent"), then leave
        }
        h.await(15, 10000);
        assertFalse("the team stands again", down(team()[0]));
        int[] hp = ints("atkBonus"), max = ints("attack");
        // the fight goes on at once, so an opponent's blow may already have landed
        assertTrue("team refilled", hp[0] > max[0] / 2);
    }

    @Test
    public void i_defeatThenQuitRunsTheEndScript() {
        // No encounter() call here, because this relies on the revive test leaving its fight
        // running.
        loseFight();
        assertEquals("defeat menu", 116, h.state());
        GameHarness.pause(800);
        // Quitting is the second entry.
        h.key(DOWN);
        h.key(FIRE);                               // 退出游戏 → /end.s
        GameHarness.pause(500);
        // 10 is the message popup the end script shows.
        assertEquals("the end script's message", 10, h.state());
        assertFalse(((Boolean) gc("battleRunning")).booleanValue());
    }
}
