package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The SMS store (商城), its pay items, the activation at a new game and the training ground, played
 * by keys. The SMS stand-in answers "failed" unless a test sets SmsChannel.sendResult itself; every
 * paid path below starts with that call and then goes through the pay screen by keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayTest {
    /**
     * These are written straight into SmsChannel.sendResult, so they must equal that class's own
     * result codes.
     */
    static final int SENT = 0, FAILED = 1;
    // PayCanvas screens
    static final int PAY = 7, FINISH = 9, ERROR = 10;

    /**
     * One harness for the class. Tests run in name order and build on each other: a, b, c2 ('2'
     * sorts before '_'), c, d … j, z.
     */
    static GameHarness h = GameHarness.boot(125);

    static Object gc(String field) {
        return GameHarness.get("GameCanvas", h.canvas(), field);
    }

    static int gcInt(String field) {
        return ((Number) gc(field)).intValue();
    }

    static int selectedPay() {
        return ((Number) GameHarness.get("PayManager", null, "selectedPay")).intValue();
    }

    static int payScreen() {
        return ((Number) GameHarness.get("PayCanvas", null, "state")).intValue();
    }

    static boolean payShown() {
        return ((Boolean) GameHarness.get("PayCanvas", null, "running")).booleanValue();
    }

    static void until(String what, long ms, Check c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            // The error names the game state to show where the flow stopped.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + h.state() + ")");
            GameHarness.pause(50);
        }
    }

    interface Check {
        boolean ok();
    }

    static void awaitPayScreen(final int screen) {
        until("pay screen " + screen, 5000, new Check() {
            public boolean ok() {
                return payShown() && payScreen() == screen;
            }
        });
    }

    static void awaitPayDone() {
        until("pay result handled", 5000, new Check() {
            public boolean ok() {
                // A selectedPay of -1 means no pay item is pending.
                return !payShown() && selectedPay() == -1;
            }
        });
        GameHarness.pause(300);
    }

    /** On the pay screen: 发送 with the stand-in as it is, refused, back, then 退出. */
    static void refuseOnPayScreen() {
        awaitPayScreen(PAY);
        // With sends failing, 发送 goes to ERROR, the first SOFT2 goes back to PAY, and the second
        // leaves with nothing paid.
        h.key(GameHarness.SOFT1);
        awaitPayScreen(ERROR);
        h.key(GameHarness.SOFT2);
        awaitPayScreen(PAY);
        h.key(GameHarness.SOFT2);
        awaitPayDone();
    }

    /** On the pay screen, with the stand-in told to answer "sent": two messages, then any key. */
    static void payOnPayScreen() {
        GameHarness.set("SmsChannel", null, "sendResult", Integer.valueOf(SENT));
        try {
            awaitPayScreen(PAY);
            // Each item takes two sends. After the first the screen stays on PAY, and only the
            // second reaches FINISH.
            h.key(GameHarness.SOFT1);
            awaitPayScreen(PAY);
            h.key(GameHarness.SOFT1);
            awaitPayScreen(FINISH);
            h.key(53);
            awaitPayDone();
        } finally {
            // Reset in finally, so a failed assert cannot leave later tests paying without their
            // own call.
            GameHarness.set("SmsChannel", null, "sendResult", Integer.valueOf(FAILED));
        }
    }

    /** Closes any message box until the game is back in the given state. */
    static void closeMessages(int state) {
        // At most 40 presses of '5', until the state is reached and the script is idle.
        for (int i = 0; i < 40 && !(h.state() == state && idle()); i++) {
            h.key(53);
            GameHarness.pause(300);
        }
        h.await(state, 2000);
    }

    /** The script runner waits for nothing (no dialogue or scene step pending). */
    static boolean idle() {
        return ((Number) GameHarness.get("ScriptRunner", null, "state")).intValue() == 5;
    }

    /** Opens 商城 from the map and moves to the entry of the given pay item. */
    static void openStoreAt(int item) {
        h.await(18, 3000);
        h.key(GameHarness.SOFT2);
        h.await(114, 2000);
        byte[] items = (byte[]) gc("itemIndexes");
        int at = -1;
        for (int i = 0; i < items.length; i++)
            if (items[i] == item) at = i;
        assertTrue("item " + item + " listed", at >= 0);
        GameHarness.pause(500); // keys are dropped while the menu box opens
        for (int i = 0; i < at; i++)
            h.key(GameHarness.DOWN);
        Object menu = gc("nextButton");
        // The store list is read from the field named nextButton.
        assertEquals(at, ((Number) GameHarness.get("GridMenu", menu, "selectedIndex")).intValue());
    }

    /** From the map: 商城 → item → 获取, leaving the game waiting on the pay screen. */
    static void buy(int item) {
        openStoreAt(item);
        h.key(GameHarness.FIRE);
        h.await(115, 2000);
        GameHarness.pause(500);
        h.key(GameHarness.FIRE);
    }

    /** MainMIDlet.instance, which gameExit clears. */
    static Class midletClass;

    static Object midlet() {
        try {
            // Loaded through the game's class loader, so the static field read is the one the game
            // clears, not one in a copy of the class.
            if (midletClass == null)
                midletClass = Class.forName("main.MainMIDlet", true, h.canvas().getClass().getClassLoader());
            return midletClass.getField("instance").get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int[] levels() {
        // A copy, so later changes to the live array do not alter it.
        return (int[]) ((int[]) GameHarness.get("GameCanvas", null, "levels")).clone();
    }

    @Test
    public void a_newGameActivationIsRefusedByTheStandInThenPaidByTheTest() {
        h.key(GameHarness.SOFT1); // music: yes
        h.await(1, 10000);
        until("story intro", 20000, new Check() {
            // Fire is pressed on each poll until the story intro (state 2) shows.
            public boolean ok() {
                if (h.state() != 2)
                    h.key(GameHarness.FIRE);
                return h.state() == 2;
            }
        });
        h.key(GameHarness.SOFT1);
        awaitPayScreen(PAY);
        assertEquals(10, selectedPay());
        assertEquals("激活", GameHarness.get("PayCanvas", null, "channel"));
        // 发送: the stand-in refuses, nothing is stored, the game waits on the pay screen
        h.key(GameHarness.SOFT1);
        awaitPayScreen(ERROR);
        // The refused send stores nothing under 激活.
        assertEquals(0, ((Number) GameHarness.call("SmsChannel", null, "readByte", "激活")).intValue());
        assertEquals(10, selectedPay());
        assertFalse(((Boolean) GameHarness.call("PayCanvas", null, "isPaid")).booleanValue());
        h.key(GameHarness.SOFT2);
        awaitPayScreen(PAY);
        // the test's own call makes the stand-in answer paid
        payOnPayScreen();
        assertNotNull(midlet());
        // Both sends of the activation are counted.
        assertEquals("each message sent is counted", 2, gcInt("messageCount"));
        closeMessages(18);
    }

    @Test
    public void b_eachStoreItemIsRefusedAndNothingIsGranted() {
        int gold = gcInt("gold");
        int[] levels = levels();
        byte[][] equipped = (byte[][]) GameHarness.get("GameCanvas", null, "equipped");
        String equippedBefore = java.util.Arrays.deepToString(equipped);
        h.key(GameHarness.SOFT2);
        h.await(114, 2000);
        byte[] items = (byte[]) gc("itemIndexes");
        // Before anything is paid, all eight store items are listed.
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 }, items);
        h.key(GameHarness.SOFT2);
        h.await(18, 2000);
        for (int item = 0; item <= 7; item++) {
            buy(item);
            awaitPayScreen(PAY);
            assertEquals(item, selectedPay());
            assertEquals(PayManager_itemName(item), GameHarness.get("PayCanvas", null, "channel"));
            refuseOnPayScreen();
            // control is back with the game, in the confirm menu
            h.await(115, 2000);
            h.key(GameHarness.SOFT2);
            h.await(114, 2000);
            h.key(GameHarness.SOFT2);
            h.await(18, 2000);
        }
        // After eight refusals nothing was granted: gold, levels and equipment are unchanged, both
        // counters are 0, and encounters are still on.
        assertEquals(gold, gcInt("gold"));
        assertArrayEquals(levels, levels());
        assertEquals(equippedBefore, java.util.Arrays.deepToString(equipped));
        assertEquals(0, gcInt("agility"));
        assertEquals(0, gcInt("intellect"));
        assertTrue(((Boolean) gc("running")).booleanValue());
        // and the store still lists every item
        h.key(GameHarness.SOFT2);
        h.await(114, 2000);
        assertEquals(8, ((byte[]) gc("itemIndexes")).length);
        h.key(GameHarness.SOFT2);
        h.await(18, 2000);
    }

    static boolean encountersOn() {
        return ((Boolean) gc("running")).booleanValue();
    }

    @Test
    public void d_paidNoEncountersThenTheZeroKeyAndTheStoreEntryToggleThem() {
        buy(0);
        payOnPayScreen();
        assertFalse(encountersOn());
        // A paid item 0 turns encounters off at once.
        assertTrue(MenuTest.message(), MenuTest.message().startsWith("获取成功"));
        closeMessages(18);
        // 48 is the key code of '0', which toggles encounters once item 0 is paid.
        h.key(48);
        assertEquals("关闭不遇敌功能", MenuTest.message());
        assertTrue(encountersOn());
        closeMessages(18);
        h.key(48);
        assertEquals("开启不遇敌功能", MenuTest.message());
        assertFalse(encountersOn());
        closeMessages(18);
        // once paid, the store entry toggles at once, without a pay screen
        openStoreAt(0);
        h.key(GameHarness.FIRE);
        GameHarness.pause(300);
        assertFalse(payShown());
        assertTrue(encountersOn());
        closeMessages(18);
    }

    @Test
    public void e_paidDoubleGoldAndDoubleExpSetTheirCountersAndLeaveTheStore() {
        buy(1);
        payOnPayScreen();
        // Each doubling item sets its counter to 2.
        assertEquals(2, gcInt("agility"));
        closeMessages(18);
        buy(2);
        payOnPayScreen();
        assertEquals(2, gcInt("intellect"));
        closeMessages(18);
        h.key(GameHarness.SOFT2);
        h.await(114, 2000);
        // Items 1 and 2 leave the list once paid; item 0 stays as the encounter toggle.
        assertArrayEquals(new byte[] { 0, 3, 4, 5, 6, 7 }, (byte[]) gc("itemIndexes"));
        h.key(GameHarness.SOFT2);
        h.await(18, 2000);
    }

    @Test
    public void f_paidSetsAreGivenAndWornByTheirMember() {
        int[][] sets = (int[][]) GameHarness.get("GameCanvas", null, "defaultEquipment");
        byte[][] equipped = (byte[][]) GameHarness.get("GameCanvas", null, "equipped");
        int[] counts = (int[]) GameHarness.get("GameCanvas", null, "itemCounts");
        for (int member = 0; member < 3; member++) {
            int before = counts[sets[member][0]];
            // Items 3, 4 and 5 are the sets of members 0, 1 and 2.
            buy(3 + member);
            payOnPayScreen();
            for (int slot = 0; slot < sets[member].length; slot++)
                assertEquals(sets[member][slot], equipped[member][slot]);
            // Besides being worn, the set's first piece is added once to the bag.
            assertEquals(before + 1, counts[sets[member][0]]);
            closeMessages(18);
        }
        h.key(GameHarness.SOFT2);
        h.await(114, 2000);
        assertArrayEquals(new byte[] { 0, 6, 7 }, (byte[]) gc("itemIndexes"));
        h.key(GameHarness.SOFT2);
        h.await(18, 2000);
    }

    @Test
    public void g_paidCoinExchangeAddsGoldAndCanBeBoughtAgain() {
        int coins = ((Number) GameHarness.get("RenderConfig", null, "exchangeCoins")).intValue();
        int gold = gcInt("gold");
        buy(6);
        payOnPayScreen();
        // Gold rises by exactly exchangeCoins.
        assertEquals(gold + coins, gcInt("gold"));
        closeMessages(18);
        // a consumable: its count is cleared after the purchase, so the next one is refused again
        assertEquals(0, ((Number) GameHarness.call("SmsChannel", null, "readByte", "兑换金币")).intValue());
        buy(6);
        refuseOnPayScreen();
        h.await(115, 2000);
        assertEquals(gold + coins, gcInt("gold"));
        h.key(GameHarness.SOFT2);
        h.await(114, 2000);
        h.key(GameHarness.SOFT2);
        h.await(18, 2000);
    }

    @Test
    public void h_paidLevelUpsRaiseThePartyTwoLevelsAndAreRefusedAtFifty() {
        int[] before = levels();
        buy(7);
        payOnPayScreen();
        int[] after = levels();
        for (int i = 0; i < 3; i++)
            assertEquals(before[i] + 2, after[i]);
        assertTrue(MenuTest.message(), MenuTest.message().startsWith("升级成功"));
        closeMessages(18);
        // precondition set directly: the hero has reached the top level
        int[] levels = (int[]) GameHarness.get("GameCanvas", null, "levels");
        // Level 50 is refused before any pay screen, so selectedPay stays -1.
        levels[0] = 50;
        buy(7);
        h.await(10, 2000);
        assertTrue(MenuTest.message(), MenuTest.message().startsWith("不能再升级了"));
        assertEquals(-1, selectedPay());
        assertFalse(payShown());
        levels[0] = after[0];
        h.key(53);
        h.await(115, 2000);
        // SOFT2 is pressed at most five times to back out to the store list (state 114).
        for (int i = 0; i < 5 && h.state() != 114; i++) {
            GameHarness.pause(300);
            h.key(GameHarness.SOFT2);
        }
        h.await(114, 2000);
        h.key(GameHarness.SOFT2);
        h.await(18, 2000);
    }

    static int var(String name) {
        return ((Number) GameHarness.call("ScriptRunner", null, "getVarValue", name)).intValue();
    }

    /** Walks up from the start into the drill master 教头 two tiles above and talks to him: his
     * /coach.s says a line, then script command 0x0A opens the training ground menu. */
    static void openTrainingGround() {
        h.await(18, 3000);
        // UP is held until the NPC is the talk target, and released in finally so it cannot stay
        // pressed.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.UP);
        try {
            until("the drill master as talk target", 5000, new Check() {
                public boolean ok() {
                    return "教头".equals(gc("contactNpcName"));
                }
            });
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameHarness.UP);
        }
        GameHarness.pause(300);
        h.key(GameHarness.FIRE);
        h.await(8, 3000);
        // Fire goes through the drill master's line (state 8) until the menu (123) opens.
        for (int i = 0; i < 10 && h.state() == 8; i++) {
            h.key(GameHarness.FIRE);
            GameHarness.pause(300);
        }
        h.await(123, 2000);
    }

    @Test
    public void c2_trainingGroundNeedsFiveMessagesElseItsNoticeLeadsBack() {
        h.await(18, 3000);
        openTrainingGround();
        GameHarness.pause(500);
        h.key(GameHarness.FIRE); // 进入, with only the activation's two messages counted
        h.await(110, 2000);
        // With too few messages, 进入 shows the notice (110) and keeps command 10 pending.
        assertEquals(10, ((Number) GameHarness.get("GameCanvas", null, "pendingCommand")).intValue());
        StringBuffer notice = new StringBuffer();
        String[] lines = (String[]) gc("wrappedLines");
        for (int i = 0; i < lines.length; i++)
            notice.append(lines[i]);
        // Only the activation's two messages are counted at this point.
        assertTrue(notice.toString(), notice.toString().endsWith("总共已发短信：2条"));
        h.key(GameHarness.SOFT1); // 确定 buys nothing: back to the training ground menu
        h.await(123, 2000);
        assertFalse(payShown());
        GameHarness.pause(500);
        h.key(GameHarness.FIRE);
        h.await(110, 2000);
        h.key(GameHarness.SOFT2); // 返回
        h.await(123, 2000);
        GameHarness.pause(500);
        h.key(GameHarness.DOWN);
        h.key(GameHarness.FIRE); // 说明
        h.await(10, 2000);
        assertEquals("通过训练，获取高额经验奖励", MenuTest.message());
        h.key(53);
        h.await(123, 2000);
        GameHarness.pause(500);
        h.key(GameHarness.DOWN);
        h.key(GameHarness.FIRE); // 离开
        h.await(18, 2000);
        // The script variable "right" reads 1 after leaving; j_ expects 0 inside the arena.
        assertEquals(1, var("right"));
    }

    @Test
    public void j_trainingGroundEntersTheArenaThenReviveAndInstantKillArePaidThere() {
        // the messages of the items paid above are counted and saved: a restart (a new canvas
        // starts at 0 and loads the settings) reads the same count back from HTMS
        int counted = gcInt("messageCount");
        // By now the activation and the items paid in d_ to h_ have been counted.
        assertTrue("five messages counted: " + counted, counted >= 5);
        GameHarness.set("GameCanvas", h.canvas(), "messageCount", Integer.valueOf(0));
        // Zeroing and reloading shows that the count comes back from storage and not from the live
        // field.
        GameHarness.call("GameCanvas", h.canvas(), "loadSettings");
        assertEquals(counted, gcInt("messageCount"));
        openTrainingGround();
        GameHarness.pause(500);
        h.key(GameHarness.FIRE); // 进入 runs /arena.s, which starts a training fight
        until("the training fight", 8000, new Check() {
            public boolean ok() {
                return ((Boolean) gc("battleRunning")).booleanValue();
            }
        });
        assertNull(gc("arenaScene"));
        assertEquals(0, var("right"));
        Object board = gc("battleScreen");
        // The messages are closed until the battle state (15) is idle.
        closeMessages(15);
        // revive: the defeat menu (opened as the fight's defeat opens it), refused, then paid
        int[] before = levels();
        // This is called directly, because the defeat menu (116) normally opens only when the
        // fight is lost.
        GameHarness.call("GameCanvas", h.canvas(), "showSystemMenu");
        h.await(116, 2000);
        GameHarness.pause(500);
        h.key(GameHarness.FIRE); // 即时复活
        awaitPayScreen(PAY);
        // Pay item 8 is the revive and item 9 the instant kill; item 10 is the activation.
        assertEquals(8, selectedPay());
        refuseOnPayScreen();
        assertEquals(116, h.state());
        assertArrayEquals(before, levels());
        GameHarness.pause(300);
        h.key(GameHarness.FIRE);
        payOnPayScreen();
        int[] after = levels();
        int[] hp = (int[]) GameHarness.get("GameCanvas", null, "atkBonus");
        int[] maxHp = (int[]) GameHarness.get("GameCanvas", null, "attack");
        for (int i = 0; i < 3; i++) {
            // Each paid revive raises every member by one level.
            assertEquals(before[i] + 1, after[i]);
            // refilled by the revive; the fight goes on, so a blow may already have landed
            assertTrue("member " + i + " stands", hp[i] > 0 && hp[i] > maxHp[i] / 2);
        }
        assertEquals(0, ((Number) GameHarness.get("GameCanvas", null, "pendingCommand")).intValue());
        // instant kill: command 秒杀 opens this menu; refused, then paid
        GameHarness.call("GameCanvas", h.canvas(), "showSellMenu");
        h.await(113, 2000);
        GameHarness.pause(500);
        h.key(GameHarness.FIRE); // 获取
        awaitPayScreen(PAY);
        assertEquals(9, selectedPay());
        refuseOnPayScreen();
        assertEquals(113, h.state());
        assertFalse(((Boolean) GameHarness.get("BattleScreen", board, "victory")).booleanValue());
        GameHarness.pause(300);
        h.key(GameHarness.FIRE);
        payOnPayScreen();
        // The paid instant kill ends the fight as a victory, back in state 15.
        assertEquals(15, h.state());
        assertTrue(((Boolean) GameHarness.get("BattleScreen", board, "victory")).booleanValue());
    }

    @Test
    public void z_cancelledActivationEndsTheGame() {
        Object game = midlet();
        assertNotNull(game);
        // the activation count is cleared, and item 10 is selected as a new game's story intro
        // selects it when the activation is not paid
        GameHarness.call("SmsChannel", null, "deleteStore", "激活");
        GameHarness.call("PayManager", null, "setSelectedPay", Integer.valueOf(10));
        awaitPayScreen(PAY);
        h.key(GameHarness.SOFT1); // 发送, refused by the stand-in
        awaitPayScreen(ERROR);
        h.key(GameHarness.SOFT2);
        awaitPayScreen(PAY);
        h.key(GameHarness.SOFT2); // 退出
        long end = System.currentTimeMillis() + 5000;
        // Poll up to 5 s for the exit to clear the instance.
        while (midlet() != null && System.currentTimeMillis() < end)
            GameHarness.pause(50);
        assertNull("the game has ended", midlet());
    }

    static String PayManager_itemName(int item) {
        return ((String[]) GameHarness.get("PayManager", null, "itemNames"))[item];
    }

    @Test
    public void c_zeroKeyRefusesTheEncounterToggleUntilItemZeroIsPaid() {
        h.await(18, 2000);
        h.key(48);
        h.await(10, 2000);
        assertTrue(MenuTest.message(), MenuTest.message().startsWith("还没开通"));
        closeMessages(18);
        // The refused toggle leaves encounters on.
        assertTrue(((Boolean) gc("running")).booleanValue());
    }
}
