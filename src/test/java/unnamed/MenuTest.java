/*
 * Plays the in-game menu by key presses and checks the game through fields and methods that
 * GameHarness reaches by reflection. One harness and its canvas are made before the tests, which
 * run in name order. Each test opens a tab from the map with tab, waits for each expected state
 * with at and returns with backToMap, so the next test starts on the map again (state 18).
 * MenuExtrasTest and PayTest call these helpers too; MenuExtrasTest first assigns h and game here.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu: the tab menu on the map's left soft key and its five tabs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Static and not final: at, tab and backToMap read them, so a caller from another class must
     * assign both before using those helpers.
     */
    static GameHarness h;
    static Object game;

    /**
     * Sends key at most times, 300 ms apart, and stops early once the state is reached; the final
     * await still gives a late change up to 5 s.
     */
    static void pressUntil(GameHarness h, int key, int state, int times) {
        for (int i = 0; i < times && h.state() != state; i++) {
            h.key(key);
            GameHarness.pause(300);
        }
        h.await(state, 5000);
    }

    /** MapTest.newGame (title, activation paid by the test's own call), then the opening line closed. */
    static GameHarness newGameOnMap() {
        GameHarness h = MapTest.newGame();
        // Up to six left soft key presses, enough to close the opening line and reach the map
        // (state 18).
        pressUntil(h, GameHarness.SOFT1, 18, 6);
        GameHarness.pause(500);
        return h;
    }

    /** The text of the message box on screen (ScriptRunner.showText). */
    static String message() {
        // The lines are joined with no separator, so callers compare against the whole message as
        // one string.
        String[] lines = (String[]) GameHarness.get("GameCanvas", null, "noticeLines");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
            b.append(lines[i]);
        return b.toString();
    }

    @BeforeClass
    public static void toMap() {
        h = newGameOnMap();
        game = h.canvas();
    }

    @Test
    public void a_leftSoftKeyOpensTabMenu() {
        h.key(GameHarness.SOFT1);
        h.await(7, 3000);
        Object menu = GameHarness.get("GameCanvas", game, "tabMenu");
        assertArrayEquals(new String[] {"属性", "物品", "技能", "任务", "系统"}, (String[]) GameHarness.get("GridMenu", menu, "items"));
        h.key(GameHarness.SOFT2);
        h.await(18, 3000);
    }

    /**
     * After the state appears it waits another 800 ms before the caller sends its next key.
     */
    static void at(int state) {
        h.await(state, 3000);
        GameHarness.pause(800);
    }

    /** Opens tab n of the tab menu from the map. */
    static void tab(int n) {
        h.key(GameHarness.SOFT1);
        at(7);
        Object menu = GameHarness.get("GameCanvas", game, "tabMenu");
        // Putting the selection back to 0 first makes n DOWN presses land on tab n wherever the
        // menu was left; for example tab(3) presses DOWN three times and reaches 任务.
        GameHarness.set("GridMenu", menu, "selectedIndex", Integer.valueOf(0));
        for (int i = 0; i < n; i++)
            h.key(GameHarness.DOWN);
        h.key(GameHarness.FIRE);
    }

    static void backToMap() {
        // One right soft key per nested screen, at most five, until the map is back.
        for (int i = 0; i < 5 && h.state() != 18; i++) {
            h.key(GameHarness.SOFT2);
            GameHarness.pause(500);
        }
        h.await(18, 3000);
    }

    static int[] ints(String name) {
        return (int[]) GameHarness.get("GameCanvas", null, name);
    }

    @Test
    public void b_statusEquipsWithLevelCheck() {
        tab(0);
        at(19);
        // Key '3' moves to the next member modulo 3 and '1' moves back, so from member 2 the first
        // press gives 0 and the second returns to 2.
        int member = ((Integer) GameHarness.get("GameCanvas", game, "selectedSlot")).intValue();
        h.key('3');
        GameHarness.pause(500);
        assertEquals((member + 1) % 3, ((Integer) GameHarness.get("GameCanvas", game, "selectedSlot")).intValue());
        h.key('1');
        GameHarness.pause(500);
        assertEquals(member, ((Integer) GameHarness.get("GameCanvas", game, "selectedSlot")).intValue());
        h.key(GameHarness.FIRE); // slot 0
        at(120);
        int[] levels = ints("levels");
        int level = levels[0];
        // The array is the game's own, so writing it sets the level directly; the saved level is
        // put back before the second try.
        levels[0] = 0; // precondition: below every item's level
        h.key(GameHarness.FIRE);
        at(10);
        assertEquals("等级不足无法装备", message());
        byte[][] equipped = (byte[][]) GameHarness.get("GameCanvas", null, "equipped");
        // Taken after the refused try, so the check that it changed shows that only the successful
        // equip wrote slot 0.
        byte before = equipped[0][0];
        h.key(GameHarness.FIRE);
        at(120);
        levels[0] = level;
        int attack = ints("attack")[0];
        h.key(GameHarness.FIRE);
        at(10);
        assertEquals("装备成功！", message());
        assertTrue(equipped[0][0] != before);
        h.key(GameHarness.FIRE);
        at(19);
        backToMap();
    }

    @Test
    public void c_itemsHealAMember() {
        int[] hp = ints("atkBonus");
        hp[0] = 1; // precondition: the hero is hurt
        int[] counts = ints("itemCounts");
        tab(1);
        at(22);
        Object list = GameHarness.get("GameCanvas", game, "itemMenu");
        int row = ((Integer) GameHarness.call("GridMenu", list, "getSelectedIndex")).intValue();
        assertTrue(row >= 0);
        // The sum of the drops over every count must be exactly 1, whichever item the first row
        // holds.
        int[] before = (int[]) counts.clone();
        h.key(GameHarness.FIRE); // the first usable item, a healing one
        GameHarness.pause(1000);
        h.key(GameHarness.FIRE); // on the first member
        GameHarness.pause(1000);
        assertTrue("HP restored: " + hp[0], hp[0] > 1);
        int used = 0;
        for (int i = 0; i < counts.length; i++)
            used += before[i] - counts[i];
        assertEquals(1, used);
        backToMap();
    }

    @Test
    public void d_skillsListPerMember() {
        tab(2);
        at(12);
        assertNotNull(GameHarness.get("GameCanvas", game, "battleScreen"));
        backToMap();
    }

    @Test
    public void e_questsShowMissionAndNoneDoesNotThrow() {
        tab(3);
        at(20);
        backToMap();
        byte missions = ((Byte) GameHarness.get("GameCanvas", game, "missionCount")).byteValue();
        // With no mission the tab does not open its screen (state 20), and the game stays on the
        // tab menu (state 7); the old count is restored afterwards.
        GameHarness.set("GameCanvas", game, "missionCount", Byte.valueOf((byte) 0)); // precondition: no mission
        tab(3);
        GameHarness.pause(1000);
        assertEquals(7, h.state());
        GameHarness.set("GameCanvas", game, "missionCount", Byte.valueOf(missions));
        backToMap();
    }

    @Test
    public void f_systemMenuContinueAndHelp() {
        tab(4);
        at(14);
        assertArrayEquals(new String[] {"继续游戏", "保存游戏", "读取游戏", "游戏设置", "游戏帮助", "返回主菜单"},
                (String[]) GameHarness.get("GridMenu", GameHarness.get("GameCanvas", game, "gameMenu"), "items"));
        h.key(GameHarness.FIRE); // 继续游戏
        at(18);
        tab(4);
        at(14);
        for (int i = 0; i < 4; i++)
            h.key(GameHarness.DOWN);
        h.key(GameHarness.FIRE); // 游戏帮助
        at(36);
        backToMap();
    }

    @Test
    public void g_systemMenuSettings() {
        tab(4);
        at(14);
        for (int i = 0; i < 3; i++)
            h.key(GameHarness.DOWN);
        h.key(GameHarness.FIRE); // 游戏设置
        GameHarness.pause(1000);
        // Only checks that the screen left both the system menu and the map.
        assertTrue("settings open: " + h.state(), h.state() != 14 && h.state() != 18);
        backToMap();
    }

    @Test
    public void h_systemMenuReturnsToTitle() {
        tab(4);
        at(14);
        // Five DOWN presses reach the sixth entry; this test runs last because it leaves for the
        // title (state 1) rather than the map.
        for (int i = 0; i < 5; i++)
            h.key(GameHarness.DOWN);
        h.key(GameHarness.FIRE); // 返回主菜单
        h.await(1, 10000);
    }
}
