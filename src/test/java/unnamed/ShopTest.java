/*
 * Buys and sells in the two map shops by pressing keys: it talks to a shopkeeper, opens a list,
 * confirms a row and reads the result message. The tests share one game and rely on name order. a
 * leaves the smith's list open in state 112, b and c work on that list, d backs out to sell and
 * then returns to the map, and e visits the doctor. Gold and stock counts are set directly as
 * preconditions, then compared after each confirm.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Shops: the smith (equipment, mode 0) and the doctor (items, mode 1) on the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static GameHarness h;
    static Object game;

    @BeforeClass
    public static void toMap() {
        h = MenuTest.newGameOnMap();
        game = h.canvas();
    }

    static int gold() {
        return ((Integer) GameHarness.get("GameCanvas", game, "gold")).intValue();
    }

    static int count(int id) {
        return ((int[]) GameHarness.get("GameCanvas", null, "itemCounts"))[id];
    }

    /** The id and price of the highlighted row of the shop list. */
    static int[] row() {
        // The selected index picks a row from the parallel armFlags (item id, a byte) and
        // armValues (price) arrays.
        Object shop = GameHarness.get("GameCanvas", game, "shopController");
        Object list = GameHarness.get("ShopController", shop, "itemMenu");
        int i = ((Integer) GameHarness.call("GridMenu", list, "getSelectedIndex")).intValue();
        return new int[] {((byte[]) GameHarness.get("GameCanvas", null, "armFlags"))[i],
                ((int[]) GameHarness.get("GameCanvas", null, "armValues"))[i]};
    }

    /** Walks into the shopkeeper standing above tile (tx, ty + 1) and talks to him. */
    static void talkTo(int tx, int ty) {
        // precondition: put the hero right below the shopkeeper instead of walking there
        Object player = GameHarness.get("GameCanvas", null, "player");
        // Tiles are 16 pixels: talkTo(12, 5) puts the hero at x 192, y 96, one tile below the
        // smith.
        GameHarness.set("GameCanvas", player, "x", Integer.valueOf(tx * 16));
        GameHarness.set("GameCanvas", player, "y", Integer.valueOf((ty + 1) * 16));
        // UP faces the shopkeeper and FIRE starts the talk, which reaches dialogue state 8.
        h.key(GameHarness.UP);
        h.key(GameHarness.FIRE);
        at(8);
        // Up to six SOFT1 presses page through the dialogue until the shop menu (109) shows;
        // at(109) fails if it never does.
        for (int i = 0; i < 6 && h.state() != 109; i++)
            h.key(GameHarness.SOFT1);
        at(109);
    }

    /** Waits for the state, then lets its menu open (menus drop keys for their first frames). */
    static void at(int state) {
        at(state, 3000);
    }

    static void at(int state, long ms) {
        h.await(state, ms);
        GameHarness.pause(800);
    }

    /** 选项 "获取"/"卖出" on the highlighted row; returns with the message shown. */
    static void confirmRow() {
        // The first FIRE opens the option box (111); the second confirms it and leads to the
        // message (10).
        h.key(GameHarness.FIRE);
        at(111);
        h.key(GameHarness.FIRE);
        at(10);
    }

    static void closeMessage() {
        h.key(GameHarness.FIRE);
        GameHarness.pause(300);
    }

    @Test
    public void a_smithSellsEquipment() {
        talkTo(12, 5);
        Object shop = GameHarness.get("GameCanvas", game, "shopController");
        // Mode 0 is the smith's equipment shop.
        assertEquals(0, GameHarness.get("ShopController", shop, "mode"));
        h.key(GameHarness.FIRE); // 获取装备
        at(112);
        int[] r = row();
        assertTrue("equipment ids 0-89", r[0] >= 0 && r[0] <= 89);
        // precondition: enough gold for the first row
        GameHarness.set("GameCanvas", game, "gold", Integer.valueOf(r[1] + 5));
        int before = count(r[0]);
        confirmRow();
        assertEquals("获取成功！", MenuTest.message());
        assertEquals(5, gold());
        assertEquals(before + 1, count(r[0]));
        closeMessage();
        at(112);
    }

    @Test
    public void b_notEnoughGoldIsRefused() {
        int[] r = row();
        // One gold short of the price, so the buy must be refused and gold left untouched.
        GameHarness.set("GameCanvas", game, "gold", Integer.valueOf(r[1] - 1)); // precondition
        int before = count(r[0]);
        confirmRow();
        assertEquals("真遗憾，金币不够！", MenuTest.message());
        assertEquals(r[1] - 1, gold());
        assertEquals(before, count(r[0]));
        closeMessage();
        at(112);
    }

    @Test
    public void c_fullStackIsRefused() {
        int[] r = row();
        GameHarness.set("GameCanvas", game, "gold", Integer.valueOf(100000)); // precondition
        ((int[]) GameHarness.get("GameCanvas", null, "itemCounts"))[r[0]] = 20; // precondition
        confirmRow();
        assertEquals("数量已满！", MenuTest.message());
        assertEquals(100000, gold());
        assertEquals(20, count(r[0]));
        ((int[]) GameHarness.get("GameCanvas", null, "itemCounts"))[r[0]] = 1;
        closeMessage();
        at(112);
    }

    @Test
    public void d_sellingPaysHalfAndLeaves() {
        // SOFT2 steps back from the list to the shop menu, and DOWN then selects the sell option.
        h.key(GameHarness.SOFT2);
        at(109);
        h.key(GameHarness.DOWN);
        h.key(GameHarness.FIRE); // 卖出装备
        at(112);
        int[] r = row();
        // The sell price is half of attribute 5 with integer division: a base of 301 sells for
        // 150.
        int base = ((Integer) GameHarness.call("GameCanvas", null, "getAttribute", Integer.valueOf(r[0]), Integer.valueOf(5))).intValue();
        assertEquals(base / 2, r[1]);
        int gold = gold(), before = count(r[0]);
        confirmRow();
        assertEquals("卖出成功！", MenuTest.message());
        assertEquals(gold + base / 2, gold());
        assertEquals(before - 1, count(r[0]));
        closeMessage();
        // At most four SOFT2 presses back out of the shop until the map (18) shows.
        for (int i = 0; i < 4 && h.state() != 18; i++)
            h.key(GameHarness.SOFT2);
        at(18);
    }

    @Test
    public void e_doctorSellsItems() {
        talkTo(15, 5);
        Object shop = GameHarness.get("GameCanvas", game, "shopController");
        assertEquals(1, GameHarness.get("ShopController", shop, "mode"));
        h.key(GameHarness.FIRE); // 获取道具
        at(112);
        int[] r = row();
        // The id is stored as a byte, so it is masked: a stored -100 reads as item 156.
        assertTrue("item ids from 101", (r[0] & 0xff) >= 101);
        // With gold exactly equal to the price, a buy leaves 0.
        GameHarness.set("GameCanvas", game, "gold", Integer.valueOf(r[1])); // precondition
        int before = count(r[0] & 0xff);
        confirmRow();
        assertEquals("获取成功！", MenuTest.message());
        assertEquals(0, gold());
        assertEquals(before + 1, count(r[0] & 0xff));
        closeMessage();
        for (int i = 0; i < 4 && h.state() != 18; i++)
            h.key(GameHarness.SOFT2);
        at(18);
    }
}
