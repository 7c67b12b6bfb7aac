/*
 * Full-screen canvas that runs an SMS payment flow. initPay loads the price and channel settings
 * from resources and a config file, then shows a paged text screen describing the cost. Pressing
 * confirm on the last page checks the decoded port and command and sets pendingCheck. The run loop
 * polls every 100 ms, sends through SmsChannel, and moves to the finish, error or cancelled
 * screen. All state is static, and paint, keyPressed and run all switch on the same state byte.
 * exitGame hands a result code back to ShuttleLauncher.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PayCanvas extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;

    // 付费阶段状态
    private static final byte STATE_CONNECTING   = 2;
    private static final byte STATE_SCREEN_PAY   = 7;
    private static final byte STATE_SCREEN_SEND  = 8;
    private static final byte STATE_SCREEN_FINISH = 9;
    private static final byte STATE_SCREEN_ERROR = 10;
    private static final byte STATE_SCREEN_BACK  = 11;
    private static final byte STATE_SCREEN_EXIT  = 12;

    /**
     * setState is the only writer of this field, and it rewraps pageLines for the text screens
     * before storing the new value.
     */
    private static byte state = STATE_SCREEN_PAY;
    private static byte sendCount = 0;       // 需发送条数
    private static byte payResult = 0;       // 已发送成功条数
    private static byte eachCost = 0;        // 单价
    /**
     * Derived in applyPayInfo as sendCount * eachCost; for example, 3 messages at 2 each give 6.
     */
    private static int totalCost = 0;        // 总价

    private static String payText = null;    // 支付信息文本
    private static String[] pageLines = null;// 当前分页文本行
    /**
     * isPaid sets this when the stored count is short, so the next drawPayScreen rebuilds the text
     * with the fresh payResult. It starts true, so the first paint builds the text.
     */
    private static boolean needRefresh = true;
    /**
     * Store name passed to SmsChannel.readByte, saveByte and deleteStore; initPay replaces this
     * default.
     */
    private static String channel = "OnePay";

    /** 付费类型：为1时付费完成后清除发送记录 */
    private static byte payType = -1;
    /**
     * applyPayInfo compares this with the incoming port resource name using != and skips
     * re-reading the port file when they are the same reference.
     */
    private static String lastPort = "";

    /**
     * Set by the constructor. repaintScreen dereferences it, so a canvas must have been
     * constructed before that method is called.
     */
    private static PayCanvas instance = null;

    // 字体定义
    private static final Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int bigFontHeight = bigFont.getHeight();
    private static final int smallFontHeight = smallFont.getHeight();
    /**
     * Each row height adds 2 pixels of spacing to its font height.
     */
    private static final int bigRowHeight = bigFontHeight + 2;
    private static final int smallRowHeight = smallFontHeight + 2;

    /**
     * Soft key codes read by keyAction and pointerPressed. They are public and non-final, so other
     * code may reassign them.
     */
    public static int keyLeft = -6;
    public static int keyRight = -7;

    private static String gameId = "";
    private static String webId = "";
    /**
     * These defaults stay in effect unless readConfig reads /w.w and replaces them.
     */
    private static String dictate = "X47";
    private static long port = 10667766L;

    /**
     * drawList recomputes this on every paint, and keyAction moves pageOffset by this amount.
     */
    private static int pageSize = 0;
    private static int pageOffset = 0;
    private static boolean hasNextPage = false;
    private static boolean hasPrevPage = false;

    private static int animFrame = 0;

    /**
     * run loops while this is true, and exitGame clears it to end the loop.
     */
    public static boolean running = false;
    /**
     * checkPassword sets this from a key press, and run clears it before performing the send
     * itself.
     */
    private static boolean pendingCheck = false;

    public PayCanvas() {
        setFullScreenMode(true);
        instance = this;
        // The size is captured once here, and all layout uses these statics rather than calling
        // getWidth again.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * 配置初始化：读取配置文件并配置短信通道
     */
    private static void startPayment() {
        // readConfig returns null when /w.w is missing or a read fails before the id string is
        // built. Both ids are then set to a marker value.
        String temp = readConfig();
        if (temp != null) {
            webId = temp;
        } else {
            gameId = "NOFILE";
            webId = "NOFILE";
        }
        String port = new StringBuffer().append("").append(PayCanvas.port).toString();
        String dict = PayCanvas.dictate;
        System.out.println(new StringBuffer().append("port = ").append(port).append(", dic = ").append(dict).toString());
        // A game id of "0" sends the command alone. Otherwise the concatenated id string is
        // appended to the command.
        String config = gameId.equals("0") ? PayCanvas.dictate : new StringBuffer().append(PayCanvas.dictate).append(webId).toString();
        // In initPay this runs after applyPayInfo, so the port and command set here replace the
        // ones applyPayInfo just configured.
        SmsChannel.setConfig(port, config);
    }

    /**
     * 读取配置文件 /w.w
     * 格式：游戏ID(int) 网页ID(int) 网页ID2(long) 指令(String) 端口(long)
     * @return 游戏ID+网页ID+网页ID2 的拼接字符串
     */
    private static String readConfig() {
        String gameIdStr = null;
        InputStream is = "".getClass().getResourceAsStream("/w.w");
        DataInputStream dis = new DataInputStream(is);
        if (is != null) {
            try {
                // gameId is assigned before the remaining reads, so it keeps this value even if a
                // later read throws and the method returns null.
                gameId = String.valueOf(dis.readInt());
                // 拼接游戏ID和网页ID
                gameIdStr = gameId + dis.readInt() + dis.readLong();
                dictate = dis.readUTF();
                port = dis.readLong();
                System.out.println(new StringBuffer().append("strGameID = ").append(gameId).toString());
                System.out.println(new StringBuffer().append("strWebID = ").append(gameIdStr).toString());
                System.out.println(new StringBuffer().append("DICTATE_2 = ").append(dictate).toString());
                System.out.println(new StringBuffer().append("PORT_1066 = ").append(port).toString());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    dis.close();
                    is = null;
                    dis = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null when the resource is absent or a read throws before this assignment.
        return gameIdStr;
    }

    /**
     * 应用支付信息
     * @param portInfo 端口信息资源ID
     * @param msgInfo  消息信息资源ID
     */
    private static final void applyPayInfo(String portInfo, String msgInfo) {
        if (lastPort != portInfo) {
            lastPort = portInfo;
            String info = TextUtil.readResourceText(portInfo);
            String[] lines = TextUtil.cutMoreLines(info, 1000, Font.getDefaultFont());
            // Expects at least four wrapped lines: encoded port, command, message count and unit
            // price, in that order.
            String port = unpackString(lines[0]);
            String dict = unpackString(lines[1]);
            System.out.println(new StringBuffer().append("PORT = ").append(port).append(" DICTATE = ").append(dict).toString());
            // Both counts are cast to byte. If decoding fails, the failure text reaches parseInt,
            // which throws, and nothing here catches it.
            sendCount = (byte) Integer.parseInt(unpackString(lines[2]));
            eachCost  = (byte) Integer.parseInt(unpackString(lines[3]));
            System.out.println(new StringBuffer().append("needSendCount = ").append(sendCount).append(" eachCost = ").append(eachCost).toString());
            SmsChannel.setConfig(port, dict);
            totalCost = sendCount * eachCost;
        }
        // The message text is reread on every call, even when the port resource was skipped.
        payText = TextUtil.readResourceText(msgInfo);
    }

    /**
     * 切换付费状态，同时自动分页
     * @param newState 目标状态
     */
    private static final void setState(byte newState) {
        // Only the text screens rewrap pageLines and reset paging. SEND, FINISH and CONNECTING
        // keep whatever lines were there before.
        switch (newState) {
            case STATE_SCREEN_PAY:
                // Lines wrap at screenWidth - 10, which leaves room for the 5-pixel left margin
                // drawList uses.
                pageLines = TextUtil.cutMoreLines(buildText(payText), screenWidth - 10, smallFont);
                resetPage();
                break;
            case STATE_SCREEN_ERROR:
                pageLines = TextUtil.cutMoreLines("导致发送失败的原因有可能是:手机卡过期,非移动的手机卡,或余额不足订购费用,您可以联系客服咨询.", screenWidth - 10, smallFont);
                resetPage();
                break;
            case STATE_SCREEN_BACK:
                pageLines = TextUtil.cutMoreLines("由于您取消了发送短信,与目标端口失去连接,可能需要重新启动一次程序,才能恢复付费功能!", screenWidth - 10, smallFont);
                resetPage();
                break;
            case STATE_SCREEN_EXIT:
                pageLines = TextUtil.cutMoreLines("指令及端口被恶意修改,导致无法正常付费!", screenWidth - 10, smallFont);
                resetPage();
                break;
            default:
                break;
        }
        // State is stored only after the new lines are ready, so a paint for the new state never
        // draws the previous screen's lines.
        state = newState;
    }

    /**
     * 初始化付费：读取配置信息并设置状态
     * @param type    付费类型
     * @param chan    通道名
     * @param portInfo 端口信息
     * @param msgInfo  消息信息
     */
    public static final void initPay(byte type, String chan, String portInfo, String msgInfo) {
        // The order matters here. applyPayInfo sets the counts and a first SMS config,
        // startPayment then overrides that config from /w.w, and setState builds the first page
        // from payText.
        payType = type;
        channel = chan;
        applyPayInfo(portInfo, msgInfo);
        startPayment();
        setState(STATE_SCREEN_PAY);
    }

    /**
     * 检查是否已付费
     * @return 已发送条数 >= 需发送条数 时返回 true
     */
    public static final boolean isPaid() {
        // The launcher's unlocked flag skips the stored count entirely.
        if (ShuttleLauncher.unlocked) {
            return true;
        }
        byte count = SmsChannel.readByte(channel);
        // A stored count of 0 never counts as paid. For example, count 2 with sendCount 2 returns
        // true, while count 1 stores 1 in payResult and flags a redraw.
        if (count >= sendCount && count != 0) {
            System.out.println(new StringBuffer().append(count).append(",").append(sendCount).toString());
            return true;
        } else {
            payResult = count;
            needRefresh = true;
            return false;
        }
    }

    /**
     * 构建支付信息文本
     * @param text 原始模板文本（如含 EC=单价, NSC=需发送数, StC=已发送数, TC=总价, N=剩余数 等占位符）
     * @return 替换占位符后的完整文本
     */
    private static final String buildText(String text) {
        // Strips a leading byte-order mark. An empty text throws on charAt(0).
        if (text.charAt(0) == '\ufeff') {
            text = text.substring(1, text.length());
        }
        int idx = 0;
        // Each placeholder is replaced only at its first occurrence, in the order shown. EC and TC
        // cover two characters, NSC and StC three.
        if ((idx = text.indexOf("EC")) != -1) {
            text = new StringBuffer().append(text.substring(0, idx)).append(eachCost)
                    .append(text.substring(idx + 2, text.length())).toString();
        }
        if ((idx = text.indexOf("NSC")) != -1) {
            text = new StringBuffer().append(text.substring(0, idx)).append(sendCount)
                    .append(text.substring(idx + 3, text.length())).toString();
        }
        if ((idx = text.indexOf("StC")) != -1) {
            text = new StringBuffer().append(text.substring(0, idx)).append(payResult)
                    .append(text.substring(idx + 3, text.length())).toString();
        }
        if ((idx = text.indexOf("TC")) != -1) {
            text = new StringBuffer().append(text.substring(0, idx)).append(totalCost)
                    .append(text.substring(idx + 2, text.length())).toString();
        }
        // Runs last, after NSC has already been replaced, and inserts the remaining count; for
        // example, sendCount 3 and payResult 1 insert 2.
        if ((idx = text.indexOf("N")) != -1) {
            text = new StringBuffer().append(text.substring(0, idx)).append(sendCount - payResult)
                    .append(text.substring(idx + 1, text.length())).toString();
        }
        TextUtil.printDebug(text);
        return text;
    }

    /**
     * 渲染循环：根据当前状态调用对应的绘制函数
     * @param g 图形上下文
     */
    protected final void paint(Graphics g) {
        // The sending and connecting screens draw a dialog that requests another repaint, so they
        // keep animating while shown.
        switch (state) {
            case STATE_CONNECTING:   drawConnecting(g); break;
            case STATE_SCREEN_PAY:   drawPayScreen(g);  break;
            case STATE_SCREEN_SEND:  drawSending(g);    break;
            case STATE_SCREEN_ERROR: drawSendFailed(g); break;
            case STATE_SCREEN_BACK:  drawCancelled(g);  break;
            case STATE_SCREEN_EXIT:  drawError(g);      break;
            case STATE_SCREEN_FINISH: drawFinish(g);    break;
            default: break;
        }
    }

    /**
     * 请求重绘
     */
    public static final void repaintScreen() {
        // Throws if no canvas has been constructed yet.
        instance.repaint();
    }

    /**
     * 按键事件：根据当前状态分发到对应的按键处理函数
     * @param c 按键码
     */
    protected final void keyPressed(int c) {
        // Keys are ignored while connecting or sending. The finish screen exits on any key.
        switch (state) {
            case STATE_SCREEN_PAY:   handleKey(c);  break;
            case STATE_SCREEN_ERROR: onKeyOk(c);    break;
            case STATE_SCREEN_BACK:  onKeyBack(c);  break;
            case STATE_SCREEN_EXIT:  onKeyRetry(c); break;
            case STATE_SCREEN_FINISH:onKeyQuit(c);  break;
            default: break;
        }
    }

    /**
     * 触屏事件：左下角/右下角分别按左右软键处理
     * @param x 点击x坐标
     * @param y 点击y坐标
     */
    protected final void pointerPressed(int x, int y) {
        int key = 0;
        // Taps in the bottom 25 pixels within 50 pixels of either edge act as the left or right
        // soft key. Any other tap sends '0', which keyAction maps to -1, although the finish
        // screen still exits on it.
        if (x <= 50 && y >= screenHeight - 25) {
            key = keyLeft;
        } else if (x >= screenWidth - 50 && y >= screenHeight - 25) {
            key = keyRight;
        } else {
            key = '0';
        }
        keyPressed(key);
    }

    /**
     * Called whenever pageLines is replaced so paging restarts at the first line; drawList fills
     * in pageSize on the next paint.
     */
    private static final void resetPage() {
        pageOffset = 0;
        pageSize = 0;
        hasNextPage = false;
        hasPrevPage = false;
    }

    private static final void drawPayScreen(Graphics g) {
        // Rebuilding here picks up payResult changes made by isPaid, and it also returns the view
        // to the first page.
        if (needRefresh) {
            pageLines = TextUtil.cutMoreLines(buildText(payText), screenWidth - 10, smallFont);
            resetPage();
            needRefresh = false;
        }
        drawList(g, "支付信息", pageLines, "发送", "退出");
    }

    private static final void drawSending(Graphics g) {
        drawDialog(g, "正在发送信息...", true);
        repaintScreen();
    }

    private static final void drawConnecting(Graphics g) {
        drawDialog(g, "正在连接网络...", true);
        repaintScreen();
    }

    private static final void drawProgressBar(Graphics g, int fillWidth, int x, int y, int totalWidth, int thickness, int bgColor, int borderColor, int fillColor) {
        // The position restarts at 0 once it passes the bar width, so the fill cycles from empty
        // to full. For example, width 100 and frame 101 give 0, which is then stored back into
        // animFrame.
        int pos = fillWidth > totalWidth ? 0 : fillWidth;
        animFrame = pos;
        // 填充白色
        g.setColor(0xFFFFF0);
        g.fillRect(x, y, totalWidth, 4);
        // 填充背景
        g.setColor(bgColor);
        g.fillRect(x, y, totalWidth, 4);
        // 绘制边框
        g.setColor(borderColor);
        g.drawRect(x, y, totalWidth, 4);
        // 填充进度
        g.setColor(fillColor);
        // The fill is inset 2 pixels and is 1 pixel tall. A pos below 3 gives a zero or negative
        // width, which draws nothing.
        g.fillRect(x + 2, y + 2, pos - 3, 1);
    }

    private static final void drawDialog(Graphics g, String title, boolean progress) {
        // The margin is one sixteenth of the width; for example, a 240-pixel screen gives 15-pixel
        // margins and a 210-pixel box, 80 pixels high.
        int padding = screenWidth >> 4;
        int width = screenWidth - padding * 2;
        int height = 80;
        int left = padding;
        // Shift binds looser than minus, so this is (screenHeight - 80) / 2; for example, a
        // 320-pixel screen gives top 120.
        int top = screenHeight - height >> 1;
        // 绘制阴影
        g.setColor(0x999999);
        g.fillRect(left + 3, top + 3, width, height);
        // 绘制白色填充
        g.setColor(0xFFFFFF);
        g.fillRect(left, top, width, height);
        // 绘制边框
        g.setColor(0xF77B01);
        g.drawRect(left, top, width, height);
        // 绘制标题
        g.setFont(bigFont);
        // The title y is (screenHeight - bigRowHeight) / 2, which centers it on the screen rather
        // than within the box.
        g.drawString(title, screenWidth >> 1, screenHeight - bigRowHeight >> 1, Graphics.HCENTER|Graphics.TOP);
        if (progress) {
            // 绘制进度条
            drawProgressBar(g, animFrame, screenWidth - (width - 10 * 2) >> 1, top + height - 10, width - 10 * 2, 5, 0xFFFFFF, 0xF28DF5, 0xFF0000);
            // The bar advances by one each time the dialog is painted with progress enabled.
            animFrame++;
        }
    }

    private static final void drawSendFailed(Graphics g) {
        drawList(g, "发送失败", pageLines, null, "返回");
    }

    private static final void drawCancelled(Graphics g) {
        drawList(g, "用户取消发送", pageLines, null, "返回");
    }

    private static final void drawList(Graphics g, String title, String[] lines, String leftSoft, String rightSoft) {
        // Counts the rows that fit below the header and above the footer, minus one. For example,
        // a 320-pixel screen with 14-pixel big rows and a 12-pixel small font gives (320 - 42) /
        // 12 - 1 = 22.
        pageSize = (screenHeight - (bigRowHeight + bigRowHeight + 14)) / smallFontHeight - 1;
        int x = 0;
        int y = 0;
        // 填充背景
        g.setColor(0xEEEEEE);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // 绘制标题栏
        g.setColor(0xEE1111);
        g.fillRect(x - 2, y, screenWidth + 4, bigRowHeight + 12);
        // 填充标题栏内部
        g.setColor(0xF75805);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(x, y + 5, screenWidth, bigRowHeight + 2);
        // 绘制标题
        g.setColor(0xFFFFFF);
        g.setFont(bigFont);
        // Centers the title at (screenWidth - text width) / 2; the shift again applies after the
        // subtraction.
        g.drawString(title, screenWidth - bigFont.stringWidth(title) >> 1, y + 5 + 2, 0);
        y += bigRowHeight + 14;
        // 绘制内容文本
        g.setFont(smallFont);
        g.setColor(0x333333);
        // Draws up to pageSize lines starting at pageOffset. The idx check stops at the end of the
        // array on the last page.
        for (int i = 0; i < pageSize && i < lines.length; i++) {
            int idx = i + pageOffset;
            if (idx < lines.length) {
                g.drawString(lines[idx], 5, y + i * smallRowHeight, 0);
            }
        }
        // 填充底部导航栏
        g.setColor(0xF75805);
        g.fillRect(0, screenHeight - bigRowHeight, screenWidth, bigRowHeight);
        // 绘制边框
        g.setColor(0xFFFFFF);
        g.drawRect(0, screenHeight - bigRowHeight, screenWidth - 1, bigRowHeight);
        g.setColor(0xFFFFFF);
        g.setFont(bigFont);
        // A next page exists only when lines remain beyond pageOffset + pageSize.
        if (lines.length > pageSize && lines.length > pageOffset + pageSize) {
            hasNextPage = true;
        } else {
            hasNextPage = false;
        }
        if (!hasNextPage) {
            int k = lines.length % pageSize;
            g.setColor(0xFF0000);
            g.drawString("", 5, y + k * smallRowHeight, 0);
        }
        hasPrevPage = pageOffset > 0;
        // On the last page the left key shows the screen's confirm label; otherwise it shows the
        // page-down label. keyAction reads the same hasNextPage flag, so the label matches what
        // the key does.
        if (!hasNextPage) {
            if (leftSoft != null) {
                TextUtil.drawOutlinedText(g, leftSoft, 3, screenHeight - bigFontHeight, 0x333333, 0xFFFFFF, 0);
            }
        } else {
            TextUtil.drawOutlinedText(g, "下翻", 3, screenHeight - bigFontHeight, 0x333333, 0xFFFFFF, 0);
        }
        // On the first page the right key shows the back label; otherwise it shows the page-up
        // label. This also mirrors keyAction.
        if (!hasPrevPage) {
            if (rightSoft != null) {
                TextUtil.drawOutlinedText(g, rightSoft, screenWidth - 3 - bigFont.stringWidth(rightSoft), screenHeight - bigFontHeight, 0x333333, 0xFFFFFF, 0);
            }
        } else {
            TextUtil.drawOutlinedText(g, "上翻", screenWidth - 3 - bigFont.stringWidth("上翻"), screenHeight - bigFontHeight, 0x333333, 0xFFFFFF, 0);
        }
    }

    private static final void drawFinish(Graphics g) {
        // Paints the pay screen as a backdrop and overlays a dialog without a progress bar. The
        // footer is then covered by a prompt that shows for 10 of every 20 paints.
        drawPayScreen(g);
        drawDialog(g, "paysite.example激活分享！", false);
        g.setColor(0xF75805);
        g.fillRect(0, screenHeight - bigRowHeight, screenWidth, bigRowHeight);
        g.setColor(0xFFFFFF);
        if (animFrame % 20 < 10) {
            g.setFont(bigFont);
            g.drawString("按任意键返回游戏!", screenWidth >> 1, screenHeight - bigRowHeight + 1, Graphics.HCENTER|Graphics.TOP);
        }
        animFrame++;
    }

    private static final void drawError(Graphics g) {
        drawList(g, "指令或端口错误", pageLines, null, "返回");
    }

    private static final void checkPassword() {
        // 检查端口是否解密失败
        if (SmsChannel.matchesPort("密文不对,请更正")) {
            setState(STATE_SCREEN_EXIT);
            return;
        }
        // 检查指令是否解密失败
        if (SmsChannel.matchesCommand("密文不对,请更正")) {
            setState(STATE_SCREEN_EXIT);
            return;
        }
        // Otherwise the send is left to run, which picks up this flag on its next pass.
        pendingCheck = true;
    }

    private static final void handleResult() {
        // Per the branch comments, 0 means sent, 1 failed and 2 cancelled. Any other value leaves
        // the sending screen in place.
        switch (SmsChannel.sendCommand()) {
            case 0: // 发送成功
                // The count is raised in memory, saved for the channel, and then read back, so
                // completion is judged from the stored value.
                byte count = ++payResult;
                SmsChannel.saveByte(channel, count);
                // The game keeps its own tally of sent messages and saves it straight away.
                GameCanvas.instance.messageCount++;
                GameCanvas.instance.saveSettings();
                count = SmsChannel.readByte(channel);
                // Completion requires equality. For example, with sendCount 2, the first success
                // returns to the pay screen showing 1 sent, and the second reaches the finish
                // screen.
                if (count == sendCount) {
                    // Passing through the pay state first rewraps the text with the new count,
                    // which drawFinish then paints behind its dialog.
                    setState(STATE_SCREEN_PAY);
                    setState(STATE_SCREEN_FINISH);
                    // Type 1 erases the stored count once the payment is complete.
                    if (payType == 1) {
                        SmsChannel.deleteStore(channel);
                    }
                } else {
                    setState(STATE_SCREEN_PAY);
                }
                break;
            case 1: // 发送失败
                setState(STATE_SCREEN_ERROR);
                break;
            case 2: // 用户取消
                setState(STATE_SCREEN_BACK);
                break;
            default:
                break;
        }
    }

    public final void run() {
        while (running) {
            // Acts only when the flag was raised on the pay screen. It switches to the sending
            // screen before the send, and handleResult then chooses the next screen from the
            // result.
            if (pendingCheck) {
                pendingCheck = false;
                switch (state) {
                    case STATE_SCREEN_PAY:
                        setState(STATE_SCREEN_SEND);
                        handleResult();
                        break;
                    default:
                        break;
                }
            }
            try {
                // Each pass sleeps 100 ms and then forces a repaint, which advances the dialog and
                // blink animations.
                Thread.sleep(100L);
                serviceRepaints();
                repaint();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理支付界面的按键事件
     * @param key 按键码
     */
    private static final void handleKey(int key) {
        // 0 comes from confirm on the last page, 1 from back on the first page, and -1 from paging
        // or other keys. Back exits with code 10.
        byte action = keyAction(key);
        if (action == 0) {
            checkPassword();
        } else if (action == 1) {
            exitGame(10);
        }
    }

    /** 发送失败界面：返回支付界面 */
    private static final void onKeyOk(int key) {
        // Only the back action leaves this screen; confirm does nothing here, and paging keys just
        // scroll.
        if (keyAction(key) == 1) {
            setState(STATE_SCREEN_PAY);
        }
    }
    /** 用户取消界面：返回支付界面 */
    private static final void onKeyBack(int key) {
        if (keyAction(key) == 1) {
            setState(STATE_SCREEN_PAY);
        }
    }

    /**
     * 处理结果完成界面的按键
     * @param key 按键码
     */
    private static final void onKeyQuit(int key) {
        // Any key on the finish screen exits with code 9.
        exitGame(9);
    }
    /**
     * 指令错误界面：返回支付界面
     */
    private static final void onKeyRetry(int key) {
        if (keyAction(key) == 1) {
            setState(STATE_SCREEN_PAY);
        }
    }

    /**
     * 退出付费界面，返回游戏
     * @param result 退出结果码
     */
    private static final void exitGame(int result) {
        // Clearing running ends run's loop after its current pass. The launcher then receives the
        // code, gets its display back, and wakes its waiter.
        running = false;
        ShuttleLauncher.setResult(result);
        ShuttleLauncher.restoreDisplay();
        ShuttleLauncher.wakeWaiter();
    }

    /**
     * 按键映射：判断按键是下翻还是上翻
     * @param c 按键码
     * @return 0=确认（无下一页时按左键）, 1=返回（无上一页时按右键）, -1=已翻页或无需处理
     */
    private static final byte keyAction(int c) {
        // 53 and 42 are the MIDP key codes for '5' and '*'.
        if (c == keyLeft || c == 53 || c == 42) {
            // 左软键 / 数字5 / 星号键 = 下翻
            if (!hasNextPage) {
                return 0;
            }
            // Paging changes only pageOffset. drawList recomputes both page flags on the next
            // paint.
            pageOffset += pageSize;
        } else if (c == keyRight || c == '#') {
            // 右软键 / #键 = 上翻
            if (!hasPrevPage) {
                return 1;
            }
            pageOffset -= pageSize;
        }
        return -1;
    }

    /**
     * 解码密文：将 ASCII 编码密文转换为原文
     * @param encoded ASCII 编码的密文字符串
     * @return 解码后的明文，解码失败返回 "密文不对,请更正"
     */
    public static final String unpackString(String encoded) {
        // Empty input is returned as empty.
        if (encoded.equals("")) {
            return "";
        }
        byte[] bytes = null;
        try {
            int value;
            StringBuffer pairs = new StringBuffer();
            for (int i = 0; i < encoded.length(); i++) {
                // Each character becomes its offset from '!' written in decimal, so one character
                // can add one or more digits to the digit string.
                value = encoded.charAt(i) - '!';
                pairs.append(value);
            }
            String pairStr = pairs.toString();
            value = pairStr.length();
            // The last five digits give the length of the length section just before them.
            // Everything before that section is data digits.
            int dataLen = Integer.parseInt(pairStr.substring(value - 5, value));
            String lenPart = pairStr.substring(value - 5 - dataLen, value - 5);
            String dataPart = pairStr.substring(0, value - 5 - dataLen);
            bytes = new byte[lenPart.length() >> 1];
            int reverse = 0;
            int pos = 0;
            // Length digits are read in pairs: a sign digit (0 means negative) and then how many
            // data digits form the next byte. For example, the pair "03" with data "120" gives
            // byte -120.
            for (int i = 0; i < lenPart.length(); i++) {
                int len;
                if (Integer.parseInt(String.valueOf(lenPart.charAt(i))) == 0) {
                    len = Integer.parseInt(String.valueOf(lenPart.charAt(++i)));
                    value = Integer.parseInt(dataPart.substring(pos, pos + len));
                    pos += len;
                    bytes[reverse++] = (byte) (-value);
                } else {
                    len = Integer.parseInt(String.valueOf(lenPart.charAt(++i)));
                    value = Integer.parseInt(dataPart.substring(pos, pos + len));
                    pos += len;
                    bytes[reverse++] = (byte) value;
                }
            }
        } catch (Exception e) {
            // Any parse or index failure returns the fixed failure text that checkPassword looks
            // for.
            return "密文不对,请更正";
        }
        // The bytes are turned into text with the platform's default encoding.
        return new String(bytes);
    }
}
