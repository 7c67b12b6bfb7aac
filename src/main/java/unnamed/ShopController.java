/*
 * Builds and shows shop menus on GameCanvas. showMainMenu and showOptionsMenu create two-column
 * GridMenus from RenderConfig action lists and set GameCanvas.state. showItemDetail builds the
 * item list and its menu. mode picks the item id range and sellMode picks buying or selling.
 * buildItemList fills GameCanvas.armFlags and armValues as shared arrays that showItemDetail reads
 * back by menu row, so both must come from the same build.
 */
package unnamed;

public class ShopController {
    GridMenu mainMenu;
    GridMenu itemMenu;
    GridMenu optionMenu;
    /**
     * 0 lists ids 0 to 89 and 1 lists ids 101 through armData.length - 1; mode also picks the
     * title image.
     */
    public int mode;
    /**
     * 0购买,1出售
     */
    int sellMode;
    int lastIndex;
    GameCanvas game;
    /**
     * Item ids of the current list in row order; rebuilt by buildItemList and handed to itemMenu.
     */
    byte[] itemIds;
    public ShopController(GameCanvas main) {
        this.game = main;
    }

    public String[] buildItemList() {
        int matchCount = 0;
        String[] result = null;
        int i = 0;
        int end = 89;
        if (mode == 1) {
            i = 101;
            end = GameCanvas.armData.length - 1;
        }
        while (i <= end) {
            // 查询价格
            int price = GameCanvas.getAttribute(i, 5);
            // 如果是出售,取一半的价格
            if (sellMode == 1) {
                price /= 2;
            }
            // Counts are refreshed on every pass, before the stock filter reads itemCounts.
            game.refreshItemCounts();
            // 筛选条件：购买时全部列出，出售时只列出有库存的
            if (mode == 0 && (sellMode == 0 || sellMode == 1 && GameCanvas.itemCounts[i] > 0)
                    || mode == 1 && (sellMode == 0 || sellMode == 1 && GameCanvas.itemCounts[i] > 0)) {
                // 载入数据
                GameCanvas.armFlags[matchCount] = (byte) i;
                // armFlags and armValues share the index matchCount, so entry i in one matches entry
                // i in the other.
                GameCanvas.armValues[matchCount] = price;
                matchCount++;
            }
            ++i;
        }
        // With no matches, result stays null, and showItemDetail treats that as an empty shop.
        if (matchCount > 0) {
            result = new String[matchCount];
            itemIds = new byte[matchCount];
            // 生成列表
            for (i = 0; i < matchCount; ++i) {
                // 出售时显示"名字 x 数量"
                if (sellMode == 1) {
                    // A selling row reads as the name, then " x ", then the stock count, for
                    // example "Sword x 3".
                    result[i] = new StringBuffer().append(GameCanvas.itemNames[GameCanvas.armFlags[i]]).append(" x ").append(GameCanvas.itemCounts[GameCanvas.armFlags[i]])
                            .toString();
                    itemIds[i] = GameCanvas.armFlags[i];
                    continue;
                }
                // 购买时只显示名字
                result[i] = GameCanvas.itemNames[GameCanvas.armFlags[i]];
                itemIds[i] = GameCanvas.armFlags[i];
            }
        }
        return result;
    }

    /**
     * 显示物品列表
     */
    public void showItemDetail() {
        // 生成物品列表
        String[] list = this.buildItemList();
        // 没有选项
        if (list == null) {
            // An empty list drops mainMenu, switches to state 18, and shows a two-second notice
            // instead of the menu.
            mainMenu = null;
            GameCanvas.state = 18;
            game.scriptRunner.showText("没有任何物品", 2000, false);
            return;
        }
        // 初始化商店图片
        if (game.armImage == null) {
            game.armImage = GameCanvas.loadImageOrBlank("/arm.png");
        }
        if (game.menuTitleImage == null) {
            // This picks "/mt7.png" for mode 0 and "/mt6.png" for mode 1. It is loaded only while
            // menuTitleImage is null.
            game.menuTitleImage = GameCanvas.loadImageOrBlank(new StringBuffer().append("/mt").append(7 - mode).append(".png").toString());
        }
        if (game.frameImage == null) {
            game.frameImage = GameCanvas.loadImageOrBlank("/fg.png");
        }
        if (game.goldPanelImage == null) {
            game.goldPanelImage = GameCanvas.loadImageOrBlank("/km.png");
        }
        if (GameCanvas.digitImages[0] == null) {
            GameCanvas.digitImages[0] = GameCanvas.loadImageOrBlank("/num1_1.png");
        }
        // 初始化列表
        itemMenu = new GridMenu(list, game.armImage, itemIds, 8, 15, 20 + GameCanvas.areaOffsetX, 45 + GameCanvas.offsetY, 3, 1, 135);
        itemMenu.animate = false;
        itemMenu.cellHeight = 20;
        String info = null;
        // 出售时显示收购价
        if (sellMode == 1) {
            // The price shown is for the initially selected row. It indexes armValues, which is
            // filled in buildItemList.
            info = new StringBuffer().append("收购价：").append(GameCanvas.armValues[itemMenu.getSelectedIndex()]).append("金币")
                    .append("\n").toString();
        } else {
            // 购买时显示售价
            info = new StringBuffer().append("售价：").append(GameCanvas.armValues[itemMenu.getSelectedIndex()]).append("金币")
                    .append("\n").toString();
        }
        // The description is looked up through armFlags with the same selected index as the price,
        // so both describe the same row.
        game.showMessage(new StringBuffer().append(info).append(GameCanvas.itemDescriptions[GameCanvas.armFlags[itemMenu.getSelectedIndex()]]).toString(), 0);
        itemMenu.activate();
        // 切换状态
        GameCanvas.state = 112;
    }

    /**
     * 显示选项菜单
     */
    public void showOptionsMenu() {
        // 生成购买选项菜单
        if (sellMode == 0) {
            // Both branches build the same two-column layout and switch to state 111; only the
            // label source, chosen by sellMode, differs.
            String[] items = new String[RenderConfig.confirmActions.length];
            for (int i = 0; i < RenderConfig.confirmActions.length; i++) {
                items[i] = RenderConfig.confirmActions[i];
            }
            optionMenu = new GridMenu(null, items, 0, 40, 2, 1, 78);
            optionMenu.centerX();
            // 切换状态
            GameCanvas.state = 111;
            // 生成出售选项菜单
        } else {
            String[] items = new String[RenderConfig.sellActions.length];
            for (int i = 0; i < RenderConfig.sellActions.length; i++) {
                items[i] = RenderConfig.sellActions[i];
            }
            optionMenu = new GridMenu(null, items, 0, 40, 2, 1, 78);
            optionMenu.centerX();
            // 切换状态
            GameCanvas.state = 111;
        }
    }

    /**
     * 显示主菜单
     */
    public final void showMainMenu() {
        // 生成主屏幕菜单
        if (mode == 0) {
            // Both branches build the same layout and switch to state 109; mode only chooses which
            // RenderConfig labels are copied.
            String[] items = new String[RenderConfig.equipActions.length];
            for (int i = 0; i < RenderConfig.equipActions.length; i++) {
                items[i] = RenderConfig.equipActions[i];
            }
            mainMenu = new GridMenu(null, items, 0, 40, 2, 1, 78);
            mainMenu.centerX();
            // 切换状态
            GameCanvas.state = 109;
        } else {
            // 生成模式1的主屏幕菜单
            String[] items = new String[RenderConfig.itemActions.length];
            for (int i = 0; i < RenderConfig.itemActions.length; i++) {
                items[i] = RenderConfig.itemActions[i];
            }
            mainMenu = new GridMenu(null, items, 0, 40, 2, 1, 78);
            mainMenu.centerX();
            // 切换状态
            GameCanvas.state = 109;
        }
    }
}
