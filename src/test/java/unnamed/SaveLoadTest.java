/*
 * Checks that a save made from the system menu brings back gold, position, a level, an item count,
 * the first mission and the party size when it is loaded again. It tests loading both from the
 * system menu and from the title. The tests share one running game and the saved* fields, and run
 * in name order, so b and c depend on the save that a makes. toMap hands its harness to MenuTest,
 * so that MenuTest's helpers (tab, at, ints, message, backToMap) drive this same game. loadSlot0
 * and assertRestored end both load tests.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving to a slot from the system menu and loading it back, from the system menu and from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static GameHarness h;
    static Object game;
    /**
     * Static because JUnit builds a new instance for each test method; a records these values and
     * b and c compare against them.
     */
    static int savedGold, savedX, savedY, savedLevel, savedItem, savedMission, savedParty;

    @BeforeClass
    public static void toMap() {
        h = MenuTest.newGameOnMap();
        game = h.canvas();
        // MenuTest's helpers read its own static h and game, so both must point here before any
        // tab, at or ints call.
        MenuTest.h = h;
        MenuTest.game = game;
    }

    static Object player() {
        return GameHarness.get("GameCanvas", null, "player");
    }

    static int intOf(Object o, String f) {
        return ((Number) GameHarness.get("GameCanvas", o, f)).intValue();
    }

    /**
     * Party size comes from calling size on the static party object through Grid.
     */
    static void assertRestored() {
        assertEquals(savedGold, intOf(game, "gold"));
        assertEquals(savedX, intOf(player(), "x"));
        assertEquals(savedY, intOf(player(), "y"));
        assertEquals(savedLevel, MenuTest.ints("levels")[0]);
        assertEquals(savedItem, MenuTest.ints("itemCounts")[101]);
        assertEquals(savedMission, ((int[]) GameHarness.get("GameCanvas", game, "missionIds"))[0]);
        assertEquals(savedParty, ((Number) GameHarness.call("Grid", GameHarness.get("GameCanvas", null, "party"), "size")).intValue());
    }

    /**
     * The pause lets the slot list accept keys, and FIRE picks the highlighted first slot. The
     * test then allows up to 20 s to reach state 18, plus a pause for the loaded map to settle.
     */
    static void loadSlot0() {
        GameHarness.pause(800);
        h.key(GameHarness.FIRE); // slot 1
        h.await(18, 20000);
        GameHarness.pause(1500);
    }

    @Test
    public void a_saveFromSystemMenu() {
        // precondition: values that differ from a new game's
        GameHarness.set("GameCanvas", game, "gold", Integer.valueOf(4321));
        // Each value differs from a new game's, so a load that restores nothing fails the checks.
        MenuTest.ints("levels")[0] = 7;
        MenuTest.ints("itemCounts")[101] = 9;
        Object p = player();
        GameHarness.set("GameCanvas", p, "x", Integer.valueOf(160));
        GameHarness.set("GameCanvas", p, "y", Integer.valueOf(128));
        savedGold = 4321;
        savedX = 160;
        savedY = 128;
        savedLevel = 7;
        savedItem = 9;
        // Missions and party are left unchanged and recorded as they are.
        savedMission = ((int[]) GameHarness.get("GameCanvas", game, "missionIds"))[0];
        savedParty = ((Number) GameHarness.call("Grid", GameHarness.get("GameCanvas", null, "party"), "size")).intValue();
        MenuTest.tab(4);
        // One DOWN from entry 14 on tab 4 reaches the save entry.
        MenuTest.at(14);
        h.key(GameHarness.DOWN);
        h.key(GameHarness.FIRE); // 保存游戏
        GameHarness.pause(1000);
        h.key(GameHarness.FIRE); // slot 1
        // The save message is shown in state 10.
        h.await(10, 5000);
        assertEquals("游戏已保存", MenuTest.message());
        // Slot 1 is index 0 in hasSave.
        assertTrue("slot 1 holds the save", ((Boolean) GameHarness.call("GameCanvas", game, "hasSave", Integer.valueOf(0))).booleanValue());
        h.key(GameHarness.FIRE);
        MenuTest.backToMap();
    }

    @Test
    public void b_loadFromSystemMenu() {
        // These values are spoiled on purpose, so only a real load can bring back the saved ones.
        GameHarness.set("GameCanvas", game, "gold", Integer.valueOf(1));
        MenuTest.ints("levels")[0] = 1;
        MenuTest.ints("itemCounts")[101] = 0;
        MenuTest.tab(4);
        MenuTest.at(14);
        h.key(GameHarness.DOWN);
        // Two DOWNs land one entry past save, on the load entry.
        h.key(GameHarness.DOWN);
        h.key(GameHarness.FIRE); // 读取游戏
        GameHarness.pause(800);
        // the slot list names the saved place
        assertTrue(((String[]) GameHarness.get("GameCanvas", null, "saveSummaries"))[0].endsWith("  青石村"));
        loadSlot0();
        assertRestored();
    }

    @Test
    public void c_loadFromTitle() {
        MenuTest.tab(4);
        MenuTest.at(14);
        // Five DOWNs reach the return-to-title entry, and state 1 is the title.
        for (int i = 0; i < 5; i++)
            h.key(GameHarness.DOWN);
        h.key(GameHarness.FIRE); // 返回主菜单
        h.await(1, 10000);
        // Gold is spoiled only after reaching the title, so the title load must restore it.
        GameHarness.set("GameCanvas", game, "gold", Integer.valueOf(1));
        GameHarness.pause(1500);
        // FIRE on an already shown menu would select an entry, so it is pressed only when the menu
        // is hidden.
        if (!((Boolean) GameHarness.get("GameCanvas", game, "titleMenuShown")).booleanValue())
            h.key(GameHarness.FIRE); // reveals the title menu, unless it is still open
        GameHarness.pause(800);
        // Forcing index 0 makes a single RIGHT land on the load entry, index 1.
        GameHarness.set("GameCanvas", game, "index", Integer.valueOf(0));
        h.key(GameHarness.RIGHT); // 读取游戏
        GameHarness.pause(800);
        h.key(GameHarness.FIRE);
        loadSlot0();
        assertRestored();
    }
}
