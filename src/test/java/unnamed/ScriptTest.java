package unnamed;

import static org.junit.Assert.*;
import static unnamed.MapTest.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Script commands run by the game's own interpreter on the map of a new game (lines fed to it the
 * way a scene script would feed them; the opcode is the first character).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    @BeforeClass
    public static void start() {
        MapTest.h = newGame();
        closeDialogue();
        h.await(18, 5000);
    }

    static void runAndWait(String... lines) {
        runScript(lines);
        waitFor("script done", new Check() { public boolean ok() { return srState() == 5 && h.state() == 18; } }, 10000);
    }

    static int[] ints(String cls, Object target, String f) {
        return (int[]) GameHarness.get(cls, target, f);
    }

    static boolean flag(String f) {
        return ((Boolean) GameHarness.get("GameCanvas", game(), f)).booleanValue();
    }

    static Object npc(String name) {
        return call(GameHarness.get("GameCanvas", game(), "scriptRunner"), "getNpcByName", name);
    }

    @Test
    public void a_variablesArithmeticAndConditions() {
        // only the variables named in /variable.tbd exist; these are free on the map
        runAndWait("\bsms=0", "\bSeries=5", "\bScreen=Series+3", "\bKeyCodeType=Series*2", "\tSeries=4,0", "\bsms=1", "1",
                "\tSeries=5,1", "\bevent=7", "11");
        assertEquals(8, var("Screen"));
        assertEquals(10, var("KeyCodeType"));
        assertEquals("false condition skips to its label", 0, var("sms"));
        assertEquals(7, var("event"));
    }

    @Test
    public void b_goldItemsSkillsAndMissions() {
        int gold = gi("gold");
        int[] items = ints("GameCanvas", null, "itemCounts");
        int before = items[104];
        runAndWait("\u001050,false,0", "!-20,false,0", "\u001f104,2,false,0", "R104,1", "\u001e0,5,false,0", "B120");
        assertEquals(gold + 30, gi("gold"));
        assertEquals(before + 1, items[104]);
        byte[][] skills = (byte[][]) GameHarness.get("GameCanvas", game(), "flags");
        assertEquals(1, skills[0][5]);
        int[] missions = ints("GameCanvas", game(), "missionIds");
        int count = gi("missionCount");
        assertEquals(120, missions[count - 1]);
        runAndWait("Q0,5,,0", "C120");
        assertEquals(0, skills[0][5]);
        assertEquals(count - 1, gi("missionCount"));
        // a shown gain is a popup (state 10) that closes after its delay
        runScript("\u001f104,1,true,500");
        h.await(10, 3000);
        waitFor("popup closed", new Check() { public boolean ok() { return h.state() == 18; } }, 3000);
        assertEquals(before + 2, items[104]);
    }

    @Test
    public void c_npcCreateMoveAndRemove() {
        int n = intOf(GameHarness.get("GameCanvas", null, "levelItems"), "count");
        runAndWait("\f甲,3,1,3,4,false,false,/elder.s,,false,true");
        assertEquals(n + 1, intOf(GameHarness.get("GameCanvas", null, "levelItems"), "count"));
        Object a = npc("甲");
        assertEquals(3 * 16, intOf(a, "x"));
        final Object a1 = a;
        runAndWait(")甲,d,2");
        // 2 tiles at speed 6 end off the grid (y 100); the NPC then creeps back onto a tile edge,
        // unless a random turn (maybeTurn) sends it sideways first
        assertTrue(intOf(a, "y") > 4 * 16 + 16);
        waitFor("on the grid", new Check() { public boolean ok() { return intOf(a1, "y") % 16 == 0 || intOf(a1, "facing") >= 2; } }, 3000);
        runAndWait("(甲");
        assertNull(npc("甲"));
        assertEquals(n, intOf(GameHarness.get("GameCanvas", null, "levelItems"), "count"));
        // NPCs are switched off and on by name
        runAndWait("\u0017村长,false");
        assertFalse(((Boolean) GameHarness.get(null, npc("村长"), "active")).booleanValue());
        runAndWait("\u0017村长,true");
        assertTrue(((Boolean) GameHarness.get(null, npc("村长"), "active")).booleanValue());
        // the hero walks by script too
        place(9, 9);
        runAndWait("\u0016r,2");
        // 2 tiles at speed 6: 32 / 6 + 1 = 6 steps
        assertEquals(9 * 16 + 36, px());
    }

    @Test
    public void d_cameraPans() {
        place(9, 9);
        int cam = gi("cameraX");
        runScript("\r48,0,8");
        h.await(11, 2000);
        waitFor("pan done", new Check() { public boolean ok() { return srState() == 5 && h.state() == 18; } }, 5000);
        assertEquals(cam - 48, gi("cameraX"));
        // pan onto the doctor at (15,5): the camera stops at the map's right edge (320 - 240)
        runAndWait("P药师,8");
        assertEquals(-80, gi("cameraX"));
    }

    @Test
    public void e_partyLevelsHealsAndBoosts() {
        int[] levels = ints("GameCanvas", null, "levels");
        runAndWait("T1,5");
        assertEquals(5, levels[1]);
        int[] hp = ints("GameCanvas", null, "atkBonus");
        int[] maxHp = ints("GameCanvas", null, "attack");
        hp[0] = 1;
        runAndWait("&");
        assertEquals(maxHp[0], hp[0]);
        int l0 = levels[0];
        runAndWait("%");
        assertEquals(l0 + 1, levels[0]);
        Object party = GameHarness.get("GameCanvas", null, "party");
        runAndWait("S2,false,0");
        assertEquals(2, intOf(party, "count"));
        runAndWait("42,true");
        assertEquals(3, intOf(party, "count"));
    }

    @Test
    public void f_weatherShakeFlashOverlayMusicAndWaits() {
        runAndWait("A2,3");
        assertEquals(2, gi("weatherType"));
        assertEquals(3, ((Object[]) GameHarness.get("GameCanvas", game(), "weatherImages")).length);
        runAndWait("A0,0");
        assertNull(GameHarness.get("GameCanvas", game(), "weatherImages"));
        runAndWait(">5");
        Object map = GameHarness.get("GameCanvas", game(), "mapView");
        waitFor("shake over", new Check() { public boolean ok() { return !flag("shaking"); } }, 3000);
        assertEquals(0, intOf(map, "wobbleLevel"));
        runAndWait("K3");
        assertTrue(flag("flashActive"));
        int slots = gi("imageSlotCount");
        runAndWait("M/head_0.png,10,10,0");
        assertEquals(slots + 1, gi("imageSlotCount"));
        runAndWait("O-1");
        assertFalse(((Boolean) GameHarness.get("GameCanvas", null, "sfxOn")).booleanValue());
        runAndWait("O1");
        assertTrue(((Boolean) GameHarness.get("GameCanvas", null, "sfxOn")).booleanValue());
        long t = System.currentTimeMillis();
        runScript("'600");
        h.await(10, 2000);
        waitFor("wait over", new Check() { public boolean ok() { return h.state() == 18 && srState() == 5; } }, 3000);
        assertTrue(System.currentTimeMillis() - t >= 500);
    }

    @Test
    public void g_cutsceneSpriteImageAndScreenEffect() {
        runAndWait("\u00021");
        assertTrue(flag("fadeActive"));
        runAndWait("\u00020");
        assertFalse(flag("fadeActive"));
        Object old = GameHarness.get(null, npc("村长"), "animation");
        runAndWait("\u0003村长,/01_1");
        assertNotSame(old, GameHarness.get(null, npc("村长"), "animation"));
        assertNotNull(GameHarness.get(null, npc("村长"), "animation"));
        runAndWait("A1,4", "\"1");
        Object effects = GameHarness.get("GameCanvas", game(), "effectList");
        assertTrue(((Integer) call(effects, "size")).intValue() > 0);
        runAndWait("A0,0");
    }

    @Test
    public void h_mountModeOpensAndCloses() {
        runScript("\u00120");
        h.await(107, 3000);
        GameHarness.pause(800);
        h.key(FIRE);
        h.await(18, 3000);
        assertTrue(((Boolean) GameHarness.get("GameCanvas", null, "firstRun")).booleanValue());
        assertFalse(((Boolean) GameHarness.get(null, party(1), "active")).booleanValue());
        // double speed: two steps a frame
        place(3, 9);
        long t = System.currentTimeMillis();
        holdUntil(RIGHT, "rode right", new Check() { public boolean ok() { return px() >= 15 * 16; } }, 3000);
        long fast = System.currentTimeMillis() - t;
        runScript("\u00121");
        h.await(108, 3000);
        GameHarness.pause(800);
        h.key(FIRE);
        h.await(18, 3000);
        assertFalse(((Boolean) GameHarness.get("GameCanvas", null, "firstRun")).booleanValue());
        assertTrue(((Boolean) GameHarness.get(null, party(1), "active")).booleanValue());
        place(3, 9);
        t = System.currentTimeMillis();
        holdUntil(RIGHT, "walked right", new Check() { public boolean ok() { return px() >= 15 * 16; } }, 5000);
        assertTrue("riding " + fast + " ms is faster than walking " + (System.currentTimeMillis() - t) + " ms",
                fast * 3 < (System.currentTimeMillis() - t) * 2);
    }

    @Test
    public void i_shopAndTrainingMenusOpen() {
        runScript("\u00131");
        h.await(109, 3000);
        h.key(GameHarness.SOFT2);
        h.await(18, 3000);
        runScript("\n");
        h.await(123, 3000);
        GameHarness.pause(800);
        h.key(DOWN);
        GameHarness.pause(300);
        h.key(DOWN);
        GameHarness.pause(300);
        h.key(FIRE);
        h.await(18, 3000);
    }

    @Test
    public void j_spacedNumbersAndRemainderByZero() {
        int[] items = ints("GameCanvas", null, "itemCounts");
        int before = items[104];
        // a space after a comma, before a number
        runAndWait("\u001f104, 2, false, 0");
        assertEquals(before + 2, items[104]);
        // a remainder by zero gives 0, as a division by zero does, and the script goes on
        runAndWait("\bSeries=7", "\bScreen=5", "\bScreen=Series%0", "\bKeyCodeType=Series%4");
        assertEquals(0, var("Screen"));
        assertEquals(3, var("KeyCodeType"));
    }

    @Test
    public void k_npcSwitchedByNameAndEmptySlotsCleared() {
        // 乙 has the elder's spr row (type 3); switching 乙 off leaves the elder on
        runAndWait("\f乙,3,1,3,4,false,false,/elder.s,,false,true", "\u0017乙,false");
        assertFalse("乙 off", ((Boolean) GameHarness.get(null, npc("乙"), "active")).booleanValue());
        assertTrue("村长 still on", ((Boolean) GameHarness.get(null, npc("村长"), "active")).booleanValue());
        runAndWait("(乙");
        // the hero puts on his set and takes it all off (the worn pieces go), then again with
        // every slot empty
        byte[][] worn = (byte[][]) GameHarness.get("GameCanvas", null, "equipped");
        int[] items = ints("GameCanvas", null, "itemCounts");
        runAndWait("U0,1");
        assertEquals(20, worn[0][0]);
        int suits = items[20];
        runAndWait("U0,0");
        assertEquals(suits - 1, items[20]);
        runAndWait("U0,0");
        for (int slot = 0; slot < worn[0].length; slot++) assertEquals(-1, worn[0][slot]);
        assertEquals(suits - 1, items[20]);
    }
}
