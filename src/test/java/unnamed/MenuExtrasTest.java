package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu, the parts MenuTest leaves out: unequipping, the five-piece set
 * bonus, skills from worn items, MP and permanent items, battle-only items, the heal skill.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuExtrasTest {
    static GameHarness h;
    static Object game;

    @BeforeClass
    public static void toMap() {
        h = MenuTest.newGameOnMap();
        game = h.canvas();
        // MenuTest's helpers read MenuTest.h and MenuTest.game, and MenuTest's own @BeforeClass
        // does not run for this class. Point them at this harness before any helper is called.
        MenuTest.h = h;
        MenuTest.game = game;
    }

    static int[] ints(String name) {
        return MenuTest.ints(name);
    }

    static int selected(String menu) {
        return ((Integer) GameHarness.call("GridMenu", GameHarness.get("GameCanvas", game, menu), "getSelectedIndex")).intValue();
    }

    static byte[][] equipped() {
        return (byte[][]) GameHarness.get("GameCanvas", null, "equipped");
    }

    /** On the status screen (state 19), moves to equipment slot k. */
    static void toSlot(int k) {
        // At most five presses. If slot k is never reached, the assert below fails instead of the
        // loop equipping the wrong slot.
        for (int i = 0; i < 5 && selected("equipSlotMenu") != k; i++) {
            h.key(GameHarness.RIGHT);
            GameHarness.pause(200);
        }
        assertEquals(k, selected("equipSlotMenu"));
    }

    /** On the status screen, puts item id into slot k of the member shown, by keys. */
    static void equip(int k, int id) {
        toSlot(k);
        h.key(GameHarness.FIRE);
        GameHarness.pause(800);
        // A filled slot first opens the 121 choice. Its first entry leads on to the pick list
        // (120); an empty slot goes straight there.
        if (h.state() == 121) {
            h.key(GameHarness.FIRE); // 选择装备
        }
        MenuTest.at(120);
        // At most 20 steps through the pick list. If id is not listed, the piece under the cursor
        // is equipped and the asserts in the calling test catch it.
        for (int i = 0; i < 20; i++) {
            byte[] list = (byte[]) GameHarness.get("GameCanvas", game, "equipList");
            if (list[selected("equipPickMenu")] == id)
                break;
            h.key(GameHarness.RIGHT);
            GameHarness.pause(200);
        }
        h.key(GameHarness.FIRE);
        MenuTest.at(10);
        // The message box (state 10) has to be closed with fire before the status screen (19)
        // takes keys again.
        assertEquals("装备成功！", MenuTest.message());
        h.key(GameHarness.FIRE);
        MenuTest.at(19);
    }

    /** On the status screen, takes off the piece in slot k (state 121, 卸下装备). */
    static void unequip(int k) {
        toSlot(k);
        h.key(GameHarness.FIRE);
        MenuTest.at(121);
        h.key(GameHarness.DOWN);
        h.key(GameHarness.FIRE);
        MenuTest.at(19);
    }

    /** The hero's max HP, max MP, attack, defense and speed. */
    static int[] stats() {
        int[][] b = (int[][]) GameHarness.get("GameCanvas", null, "bonusStats");
        // The order is fixed: indexes 0-4 are the five values named above. Every expected array in
        // this class is built slot by slot against it.
        return new int[] {ints("attack")[0], ints("defense")[0], b[0][0], b[0][1], b[0][2]};
    }

    static void assertStats(int[] expected) {
        assertArrayEquals(expected, stats());
    }

    @Test
    public void a_unequipTakesOffThePieceAndItsBonus() {
        MenuTest.tab(0);
        MenuTest.at(19);
        // The baseline is taken with slot 0 empty, because the test expects -1 there after
        // unequip.
        int[] bare = stats();
        equip(0, 0); // 铁剑, attack +10
        assertEquals(0, equipped()[0][0]);
        // Only index 2 moves: a sword at 50 attack is expected at 60, and every other value is
        // unchanged.
        assertStats(new int[] {bare[0], bare[1], bare[2] + 10, bare[3], bare[4]});
        unequip(0);
        assertEquals(-1, equipped()[0][0]);
        assertStats(bare);
        MenuTest.backToMap();
    }

    @Test
    public void b_fivePieceSetBonusComesAndGoes() {
        int[] counts = ints("itemCounts");
        // Counts are written straight into the live array, so the pieces are in the bag without
        // going through a shop.
        for (int id = 20; id <= 24; id++)
            counts[id] = 1; // precondition: the hero's suit, 玄武 (ids 20-24)
        // Below level 10 the suit is refused with the level message, and equip() would fail on
        // "装备成功！".
        ints("levels")[0] = 10; // precondition: the suit's level
        MenuTest.tab(0);
        MenuTest.at(19);
        for (int k = 0; k < 4; k++)
            equip(k, 20 + k);
        // Four pieces give no set bonus, so this is the reference for both the fifth piece and its
        // removal.
        int[] four = stats();
        equip(4, 24); // 玄武佩, max MP +40, and the set: max HP +10, max MP +50, attack +60, defense +10
        // Example: max MP 100 with four pieces is expected at 100 + 40 (the piece) + 50 (the set)
        // = 190.
        assertStats(new int[] {four[0] + 10, four[1] + 40 + 50, four[2] + 60, four[3] + 10, four[4]});
        unequip(4);
        // Removing any one piece takes away the whole set bonus along with the piece's own +40.
        assertStats(four);
        // The hero is left bare, so later tests see the same equipment this class started with.
        for (int k = 0; k < 4; k++)
            unequip(k);
        MenuTest.backToMap();
    }

    @Test
    public void c_wornItemTeachesItsSkillUntilTakenOff() {
        ints("itemCounts")[4] = 1; // precondition: 铜戒, which teaches skill 6 (回春术)
        Object board = GameHarness.get("GameCanvas", game, "battleScreen");
        // Both arrays are read once. The later asserts only see a change if the game writes into
        // these same arrays.
        byte[] known = ((byte[][]) GameHarness.get("BattleScreen", board, "knownSkills"))[0];
        byte[] counts = (byte[]) GameHarness.get("BattleScreen", board, "lastSkillIndex");
        int before = counts[0];
        assertEquals(-1, indexOf(known, 6));
        MenuTest.tab(0);
        MenuTest.at(19);
        equip(4, 4);
        assertTrue(indexOf(known, 6) >= 0);
        // The count for member 0 goes up by one with the learned skill and back down when it is
        // forgotten.
        assertEquals(before + 1, counts[0]);
        unequip(4);
        assertEquals(-1, indexOf(known, 6));
        assertEquals(before, counts[0]);
        MenuTest.backToMap();
    }

    static int indexOf(byte[] a, int v) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == v)
                return i;
        return -1;
    }

    /** Opens the items tab and moves to item id; fails when it is not in the list. */
    static void toItem(int id) {
        MenuTest.tab(1);
        MenuTest.at(22);
        byte[] types = (byte[]) GameHarness.get("GameCanvas", null, "itemTypes");
        // At most ten rows down. The assert reports an id that is not in the list.
        for (int i = 0; i < 10 && types[selected("itemMenu")] != id; i++) {
            h.key(GameHarness.DOWN);
            GameHarness.pause(200);
        }
        assertEquals(id, types[selected("itemMenu")]);
    }

    /** Uses the item under the cursor on the first member. */
    static void useOnHero() {
        h.key(GameHarness.FIRE);
        MenuTest.at(21);
        // The second fire picks the first row of the target list, which is the hero.
        h.key(GameHarness.FIRE);
        GameHarness.pause(500);
    }

    @Test
    public void d_mpItemRestoresAMember() {
        int[] mp = ints("currentMp");
        mp[0] = 1; // precondition: the hero is out of MP
        int[] counts = ints("itemCounts");
        int held = counts[102];
        toItem(102); // 回气丹, MP +30
        useOnHero();
        // 1 + 30 = 31. This holds only while the hero's max MP is at least 31.
        assertEquals(31, mp[0]);
        assertEquals(held - 1, counts[102]);
        MenuTest.backToMap();
    }

    @Test
    public void e_permanentItemRaisesAStatWithItsLevelCheck() {
        int[] counts = ints("itemCounts");
        // There are two fruits, so the refused use can be shown to consume nothing and the allowed
        // one to leave exactly 1.
        counts[108] = 2; // precondition: two 力量果 (max HP +10 for good, level 1)
        int[] levels = ints("levels");
        int level = levels[0];
        int maxHp = ints("attack")[0];
        levels[0] = 0; // precondition: below the item's level
        toItem(108);
        useOnHero();
        assertEquals("等级不足，无法使用！", MenuTest.message());
        assertEquals(2, counts[108]);
        assertEquals(maxHp, ints("attack")[0]);
        // The level is restored before the second try, which must then succeed.
        levels[0] = level;
        MenuTest.backToMap();
        toItem(108);
        useOnHero();
        assertEquals(maxHp + 10, ints("attack")[0]);
        assertEquals(1, counts[108]);
        MenuTest.backToMap();
    }

    @Test
    public void f_battleOnlyItemRefusedOnTheMap() {
        int[] counts = ints("itemCounts");
        counts[103] = 1; // precondition: one 大力丸 (battle only)
        toItem(103);
        useOnHero();
        assertEquals("非战斗情况下，无法使用该物品！", MenuTest.message());
        // A refused battle-only item keeps its count.
        assertEquals(1, counts[103]);
        MenuTest.backToMap();
    }

    /** 技能 on the map: a heal skill on a hurt member, the MP refusal, then the party heal. */
    @Test
    public void g_healSkillsUsedFromTheSkillsTab() {
        // The field names are used as they stand: hp holds current HP and maxHp the cap, indexed
        // by member.
        int[] hp = ints("atkBonus"), maxHp = ints("attack"), mp = ints("currentMp");
        hp[0] = 1; // precondition: the hero is hurt
        MenuTest.tab(2);
        MenuTest.at(12);
        h.key('3');
        // Each '3' moves one member on, modulo 3, so two presses go from member 0 to member 2,
        // whose MP is mp[2].
        h.key('3'); // to 林依莲: 回春术 (skill 6), then 春风化雨 (skill 15)
        GameHarness.pause(500);
        h.key(GameHarness.FIRE);
        MenuTest.at(119);
        int before = mp[2];
        h.key(GameHarness.FIRE); // on the hero's row
        assertEquals("技能使用成功！", MenuTest.message());
        assertTrue("healed", hp[0] > 50);
        // The single heal costs 8 MP.
        assertEquals(before - 8, mp[2]);
        h.key(GameHarness.FIRE);
        MenuTest.at(119);
        hp[0] = 1;
        // With 0 MP the skill is refused and the hero's HP stays at 1.
        mp[2] = 0; // precondition: no MP left
        h.key(GameHarness.FIRE);
        assertEquals("气力不足，无法使用该技能！", MenuTest.message());
        assertEquals(1, hp[0]);
        h.key(GameHarness.FIRE);
        MenuTest.at(119);
        // 80 MP covers the party heal's 16, giving the 64 checked below.
        mp[2] = 80;
        h.key(GameHarness.SOFT2);
        MenuTest.at(12);
        // DOWN moves from the single heal to the next skill, the party heal.
        h.key(GameHarness.DOWN);
        h.key(GameHarness.FIRE);
        MenuTest.at(119);
        // A second hurt member shows that the heal reaches more than its target.
        hp[1] = 1;
        h.key(GameHarness.FIRE);
        assertEquals("技能使用成功！", MenuTest.message());
        for (int i = 0; i < 3; i++)
            assertTrue("member " + i + " healed", hp[i] > 40 || hp[i] == maxHp[i]);
        assertEquals(80 - 16, mp[2]);
        h.key(GameHarness.FIRE);
        MenuTest.backToMap();
    }
}
