package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A new game runs /start.s to the map; walking, talking, examining and the tile scripts there. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, SOFT1 = GameHarness.SOFT1;
    static GameHarness h;

    /**
     * Title → 新游戏 → story intro → activation. The SMS stand-in answers "sent" only because this
     * test's own call sets it; the pay screen is then gone through by keys as a player would.
     * Returns in the start script's first dialogue (state 8).
     */
    static GameHarness newGame() {
        GameHarness h = GameHarness.boot(125);
        h.key(SOFT1);
        h.await(1, 20000);
        waitFor("title animation", new Check() { public boolean ok() { return Boolean.TRUE.equals(GameHarness.get("GameCanvas", null, "ready")); } }, 20000);
        h.key(FIRE);
        GameHarness.pause(600);
        h.key(FIRE);
        h.await(2, 10000);
        GameHarness.set("SmsChannel", null, "sendResult", Integer.valueOf(0));
        for (int i = 0; i < 8 && h.state() != 8; i++) {
            h.key(SOFT1);
            GameHarness.pause(1000);
        }
        h.await(8, 10000);
        return h;
    }

    /**
     * Calls a game method through a method handle: GameHarness.call goes through Method.invoke,
     * whose generated accessor (after 15 calls of one method) the MIDlet class loader refuses.
     */
    static Object call(Object target, String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    java.lang.invoke.MethodHandle mh = java.lang.invoke.MethodHandles.lookup().unreflect(m);
                    if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())) mh = mh.bindTo(target);
                    return mh.invokeWithArguments(args);
                }
            throw new NoSuchMethodException(name);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    static Object callStatic(String cls, String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : GameHarness.type(cls).getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                }
            throw new NoSuchMethodException(name);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            GameHarness.pause(40);
        }
    }

    static Object game() {
        return h.canvas();
    }

    static Object player() {
        return GameHarness.get("GameCanvas", null, "player");
    }

    static int px() {
        return ((Integer) GameHarness.get(null, player(), "x")).intValue();
    }

    static int py() {
        return ((Integer) GameHarness.get(null, player(), "y")).intValue();
    }

    static int gi(String field) {
        return ((Number) GameHarness.get("GameCanvas", game(), field)).intValue();
    }

    static int srState() {
        return ((Number) GameHarness.get("ScriptRunner", null, "state")).intValue();
    }

    static int var(String name) {
        return ((Integer) callStatic("ScriptRunner", "getVarValue", name)).intValue();
    }

    static Object party(int i) {
        return call(GameHarness.get("GameCanvas", null, "party"), "get", Integer.valueOf(i));
    }

    static int intOf(Object o, String f) {
        return ((Number) GameHarness.get(null, o, f)).intValue();
    }

    /** Holds a key down (as a player does) until the check holds, then lets it go. */
    static void holdUntil(int key, String what, Check c, long ms) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            waitFor(what, c, ms);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            GameHarness.pause(200);
        }
    }

    static void hold(int key, long ms) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        GameHarness.pause(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        GameHarness.pause(200);
    }

    /** Runs script lines through the game's own interpreter, as a scene script would. */
    static void runScript(String... lines) {
        waitFor("script idle", new Check() { public boolean ok() { return srState() == 5; } }, 10000);
        Object strs = GameHarness.get("ScriptRunner", null, "commandLines");
        call(strs, "reset");
        for (int i = 0; i < lines.length; i++) call(strs, "add", lines[i]);
        Object sr = GameHarness.get("GameCanvas", game(), "scriptRunner");
        GameHarness.set(null, sr, "lineIndex", Integer.valueOf(0));
        GameHarness.set("ScriptRunner", null, "state", Integer.valueOf(3));
    }

    /** Presses fire until the game leaves the dialogue (state 8). */
    static void closeDialogue() {
        for (int i = 0; i < 10 && h.state() == 8; i++) {
            h.key(FIRE);
            GameHarness.pause(300);
        }
        assertTrue("dialogue closed", h.state() != 8);
    }

    /** Puts the hero on a tile with the script's own "place" command (a quick precondition). */
    static void place(int col, int row) {
        runScript("\u0000" + col + "," + row);
        waitFor("placed", new Check() { public boolean ok() { return srState() == 5; } }, 5000);
    }

    @BeforeClass
    public static void start() {
        h = newGame();
    }

    @Test
    public void a_newGameLoadsTheMapThenRunsTheRestOfStartScript() {
        // /start.s stopped at its first dialogue: the map, the hero, both companions and the four
        // NPCs were built by the loading screen before the script went on.
        assertEquals(8, h.state());
        assertEquals("萧天凡", GameHarness.get("GameCanvas", game(), "caption"));
        Object map = GameHarness.get("GameCanvas", game(), "mapView");
        assertNotNull(map);
        assertEquals(20, intOf(map, "columns"));
        assertEquals("the top-right label names the place", "青石村", GameHarness.get("GameCanvas", game(), "mapName"));
        assertEquals(9 * 16, px());
        assertEquals(9 * 16, py());
        assertEquals(3, intOf(GameHarness.get("GameCanvas", null, "party"), "count"));
        assertEquals(7, intOf(GameHarness.get("GameCanvas", null, "levelItems"), "count"));
        Object elder = call(GameHarness.get("GameCanvas", game(), "scriptRunner"), "getNpcByName", "村长");
        assertEquals(5 * 16, intOf(elder, "x"));
        assertEquals("/elder.s", GameHarness.get(null, elder, "talkScript"));
        // the new-game block after "ready"
        assertEquals(500 + 200, gi("gold"));
        assertEquals(3, ((int[]) GameHarness.get("GameCanvas", null, "itemCounts"))[101]);
        closeDialogue();
        h.await(18, 5000);
        assertEquals(5, srState());
    }

    @Test
    public void b_heldArrowWalksHeroWithCameraAndFollowers() {
        int x0 = px();
        int cam0 = gi("cameraX");
        holdUntil(RIGHT, "walked right", new Check() { public boolean ok() { return px() >= 9 * 16 + 60; } }, 5000);
        assertEquals(9 * 16, py());
        assertTrue(px() > x0);
        assertTrue("camera follows", gi("cameraX") < cam0);
        // followers walk the hero's trail, the first four steps (24 px) behind
        Object f1 = party(1), f2 = party(2);
        assertEquals(px() - 24, intOf(f1, "x"));
        assertEquals(px() - 48, intOf(f2, "x"));
        assertEquals(py(), intOf(f1, "y"));
        // releasing the key stops the hero
        int x1 = px();
        GameHarness.pause(400);
        assertEquals(x1, px());
    }

    @Test
    public void c_wallsStopTheHeroAndTreesAreSlidAround() {
        place(9, 4);
        hold(UP, 2500);
        // row 0 is the fence: the hero stops below it
        int y = py();
        assertTrue("stopped at the fence, y " + y, y >= 16 && y < 32);
        hold(UP, 500);
        assertEquals(y, py());
        // the trees at (2,2),(3,2): walking up into them from column 3 slides right around them
        place(3, 4);
        holdUntil(UP, "past the tree", new Check() { public boolean ok() { return py() < 32; } }, 5000);
        assertTrue("slid right of the tree, x " + px(), px() >= 4 * 16);
    }

    @Test
    public void d_talkingToTheElderRunsHisScriptWithChoice() {
        place(5, 7);
        // as on a keypad phone: walking into him makes him the talk target and turns him to the
        // hero, and fire starts the talk. He also turns at random, so the turn is seen while the
        // hero pushes. (The harness's device has a touch screen, where the first bump starts the
        // talk at once, and a random turn in that same frame stays frozen by the dialogue.)
        GameHarness.set("GameCanvas", game(), "touchMode", Boolean.FALSE);
        final Object elder = call(GameHarness.get("GameCanvas", game(), "scriptRunner"), "getNpcByName", "村长");
        GameHarness.set(null, elder, "facing", Byte.valueOf((byte) 0));
        holdUntil(UP, "the elder turns to the hero", new Check() { public boolean ok() {
            return "村长".equals(GameHarness.get("GameCanvas", game(), "contactNpcName")) && intOf(elder, "facing") == 1; } }, 3000);
        h.key(FIRE);
        h.await(8, 3000);
        assertEquals("村长", GameHarness.get("GameCanvas", game(), "caption"));
        assertNotNull("speaker head", GameHarness.get("GameCanvas", null, "headImage"));
        // two lines of dialogue, then the choice menu with the answer going to "right"
        for (int i = 0; i < 12 && h.state() != 106; i++) {
            h.key(FIRE);
            GameHarness.pause(300);
        }
        assertEquals(106, h.state());
        String[] labels = (String[]) GameHarness.get("GameCanvas", game(), "labelList");
        assertEquals("愿意帮忙", labels[0]);
        assertEquals(2, gi("labelCount"));
        h.key(FIRE);
        GameHarness.pause(500);
        assertEquals(0, var("right"));
        closeDialogue();
        // the reward popup (state 10) closes by itself after its delay
        waitFor("reward", new Check() { public boolean ok() { return srState() == 5 && h.state() == 18; } }, 8000);
        assertEquals(5, ((int[]) GameHarness.get("GameCanvas", null, "itemCounts"))[101]);
        assertEquals(1, ((int[]) GameHarness.get("GameCanvas", game(), "missionIds"))[0]);
        GameHarness.set("GameCanvas", game(), "touchMode", Boolean.TRUE);
    }

    @Test
    public void e_fireOnAHiddenTileRunsItsHideScript() {
        place(18, 20);
        // step down onto (18,21): moving clears the last talk target
        holdUntil(DOWN, "on row 21", new Check() { public boolean ok() { return (py() + 8) / 16 == 21; } }, 3000);
        int gold = gi("gold");
        h.key(FIRE);
        waitFor("chest opened", new Check() { public boolean ok() { return srState() == 5 && h.state() == 18; } }, 10000);
        assertEquals(gold + 100, gi("gold"));
        assertEquals(1, ((int[]) GameHarness.get("GameCanvas", null, "itemCounts"))[105]);
        assertEquals(1, var("chest"));
        // a second look finds it empty: the popup (state 10) of the else branch
        h.key(FIRE);
        h.await(10, 3000);
        assertEquals(gold + 100, gi("gold"));
        waitFor("popup closed", new Check() { public boolean ok() { return h.state() == 18; } }, 5000);
    }

    @Test
    public void f_namedTilesRunTheirScriptsOnEntry() {
        place(9, 9);
        assertFalse(((Boolean) GameHarness.get("GameCanvas", game(), "hasMenu")).booleanValue());
        // through the gate: row 13 runs /field.s, whose popup is state 10
        holdUntil(DOWN, "field popup", new Check() { public boolean ok() { return h.state() == 10; } }, 6000);
        String[] text = (String[]) GameHarness.get("GameCanvas", null, "noticeLines");
        assertTrue(text[0].startsWith("青石村南边"));
        waitFor("field script done", new Check() { public boolean ok() { return srState() == 5 && h.state() == 18; } }, 5000);
        assertTrue("encounters on", ((Boolean) GameHarness.get("GameCanvas", game(), "hasMenu")).booleanValue());
        assertEquals(25, gi("spawnInterval"));
        assertEquals(1, gi("weatherType"));
        // back north: row 11 runs /village.s, encounters and rain off
        holdUntil(UP, "village", new Check() { public boolean ok() { return !((Boolean) GameHarness.get("GameCanvas", game(), "hasMenu")).booleanValue(); } }, 6000);
        waitFor("village script done", new Check() { public boolean ok() { return srState() == 5; } }, 5000);
        assertEquals(0, gi("weatherType"));
    }

    @Test
    public void g_theSmithOpensHisShop() {
        place(12, 7);
        hold(UP, 800);
        h.key(FIRE);
        h.await(8, 3000);
        closeDialogue();
        h.await(109, 3000);
        h.key(GameHarness.SOFT2);
        h.await(18, 3000);
    }

    @Test
    public void h_npcsTurnNowAndThen() {
        final Object elder = call(GameHarness.get("GameCanvas", game(), "scriptRunner"), "getNpcByName", "村长");
        final int first = intOf(elder, "facing");
        waitFor("the elder turns", new Check() { public boolean ok() { return intOf(elder, "facing") != first; } }, 40000);
    }
}
