/*
 * Holds static text for the status tabs, game menu, save slots, shop, battle and training menus,
 * and SMS purchase prompts, plus a few shared mutable values such as the selected tab, an offset
 * mode and purchase states.
 */
package unnamed;

public final class RenderConfig {
    public static byte selectedTab = 0;
    public static final String[] tabNames = new String[]{"属性", "物品", "技能", "任务", "系统"};
    public static final String[] gameMenuItems = new String[]{"继续游戏", "保存游戏", "读取游戏", "游戏设置", "游戏帮助", "返回主菜单"};
    public static final String[] storageSlotNames = new String[]{"存档一:", "存档二:", "存档三:"};
    public static final String[] equipActions = new String[]{"获取装备", "卖出装备"};
    public static final String[] itemActions = new String[]{"获取道具", "卖出道具"};
    public static final String[] confirmActions = new String[]{"获取", "取消"};
    public static final String[] sellActions = new String[]{"卖出", "取消"};
    public static final String[] equipOptions = new String[]{"选择装备", "卸下装备"};
    public static byte offsetMode = 0;
    public static final String[] shopItems = new String[]{"屏蔽遇敌", "双倍金钱", "双倍经验", "昊天套装", "雪瑶套装", "剑痴套装", "兑换金币", "连升两级"};
    /**
     * Three rows of five values each.
     */
    public static final int[][] dropRates = new int[][]{{41, 5, 59, 77, 23}, {47, 11, 65, 83, 29}, {53, 17, 71, 89, 35}};
    public static String buyShieldMessage = "只需2元开启不遇敌功能，轻松执行任务，永久有效，按0键开启或关闭，发送短信秘籍2条(1元/条，不含通信费)，你确定要获取吗？";
    public static int exchangeCoins = 3000;
    public static String buyDoubleGoldMessage = "只需2元便可在游戏战斗中获得双倍的金钱，永久有效，发送短信秘籍2条(1元/条，不含通信费)，你确定要获取吗？";
    public static String buyDoubleExpMessage = "只需2元便可在游戏战斗中获得双倍的经验，永久有效，发送短信秘籍2条(1元/条，不含通信费)，你确定要获取吗？";
    public static String buyWeaponSetMessage = "只需2元即可获得萧天凡专用的神器类限量超强套装，马上装备，发送短信秘籍2条(1元/条，不含通信费)，你确定要获取吗？";
    public static String buyBlueSetMessage = "只需2元即可获得蓝裙专用的神器类限量超强套装，马上装备，发送短信秘籍2条(1元/条，不含通信费)，你确定要获取吗？";
    public static String buyForestSetMessage = "只需2元即可获得林依莲专用的神器类限量超强套装，马上装备，发送短信秘籍2条(1元/条，不含通信费)，你确定要获取吗？";
    /**
     * Built once during class initialization, after exchangeCoins is set to 3000. Later changes to
     * exchangeCoins do not update this text.
     */
    public static String exchangeMessage = new StringBuffer().append("只需2元便可兑换").append(exchangeCoins).append("金币，发送短信秘籍").append(2).append("条(").append(1).append("元/条，不含通信费)，你确定要获取吗？").toString();
    public static String teamLevelMessage = "只需2元所有参与队伍中角色的等级连升2级，发送短信秘籍2条(1元/条，不含通信费)，你确定要获取吗？";
    public static final String[] trainingMenu = new String[]{"复活", "秒杀", "训练场"};
    public static String trainingMessage = "只需2元即可进入训练场，发送短信秘籍2条(1元/条，不含通信费)，你确定要获取吗？";
    /**
     * Eight shop entries plus three training entries give 11, the same as the length of
     * levelCosts.
     */
    public static final byte itemCount = (byte)(shopItems.length + trainingMenu.length);
    /**
     * Starts null, so it must be assigned before it is indexed.
     */
    public static byte[] purchaseStates = null;
    public static final byte[] levelCosts = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    public static final String[] enterOptions = new String[]{"进入", "说明", "离开"};
    public static final String[] npcOptions = new String[]{"获取", "说明", "返回"};
    public static final String[] battleOptions = new String[]{"攻击", "技能", "自动", "物品", "逃跑"};
    /**
     * The same five entries as battleOptions, plus a sixth.
     */
    public static final String[] battleOptionsWithRush = new String[]{"攻击", "技能", "自动", "物品", "逃跑", "秒杀"};
    public static String loadingText = "载入中...";
}
