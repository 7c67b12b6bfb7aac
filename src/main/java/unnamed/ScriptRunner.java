package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ScriptRunner {

    // 脚本运行状态: 3 运行中, 5 已结束
    public static int state;
    public static SparseArray commandLines;
    public static String loadedScript;

    public int lineIndex;

    public static String[] varNames;
    public static int varCount;
    public static int[] varValues;

    public static ResourcePack scenePack;
    public static ResourcePack scriptResourcePack;

    public boolean keepOpen = false;

    public boolean wasPaused;

    public int labelIndex;

    String lastScene = null;

    String currentScene;

    public int levelIndex;

    public int baseAttack;

    public int baseDefense;

    public int baseSpeed;

    public int levelGroup;

    public long baseHp;

    public static final int[] fightSpriteInfo = GameUtil.loadIntArray("/_fight_spr.i", 0);

    private GameCanvas game;

    private static int rowVarIndex = -1;
    private static int colVarIndex = -1;
    private static int roleDirVarIndex = -1;

    public static boolean pendingJump = false;

    String[] conditionKeys = new String[] {"ck_npcFrameIsEnd", "ck_npcFrameIsThis"};

    public ScriptRunner(GameCanvas game) {
        // 职责: 构造脚本执行器并绑定主游戏对象
        this.currentScene = new String("");
        this.game = game;
    }

    public final void initVariables() {
        // 职责: 初始化脚本执行环境并重建变量表
        commandLines = null;
        commandLines = new SparseArray(200);
        for (int i = 0; i < varValues.length; i++) {
            varValues[i] = 0;
        }
        state = 3;
        while (state != 5) {
            processScript();
        }
        setVarValue("screenw", GameCanvas.SCREEN_W);
        setVarValue("screenh", GameCanvas.SCREEN_H);
        // 预先取得常用变量的下标
        rowVarIndex = indexOfVar("row");
        colVarIndex = indexOfVar("col");
        roleDirVarIndex = indexOfVar("roleDir");
        setVarValue("isUp", 0);
        setVarValue("isDown", 1);
        setVarValue("isLeft", 2);
        setVarValue("isRight", 3);
        setVarValue("动画", 1);
    }

    public final void processScript() {
        // 职责: 单步执行脚本并推进行号
        if (state == 3) {
            if (lineIndex < commandLines.size()) {
                executeCommand((String) commandLines.get(lineIndex));
                lineIndex++;
            } else {
                state = 5;
                commandLines.reset();
                labelIndex = 0;
                System.gc();
            }
        }
    }

    public final boolean loadScript(ResourcePack rp, String filename) {
        // 职责: 加载脚本到执行行表
        this.labelIndex = 0;

        // 当前资源包中没有该脚本时改用公共资源包
        if (!rp.hasResource(filename)) {
            rp = scriptResourcePack;
        }
        if (rp == scriptResourcePack && !rp.hasResource(filename)) {
            System.out.println("没找到脚本：" + filename);
            return false;
        }

        state = 4;

        boolean ret = false;
        if (filename == null) return ret;

        if (filename.trim().length() <= 0) return ret;

        ret = true;
        loadedScript = filename;

        byte[] bs = rp.getEntryBytes(filename);
        ByteArrayInputStream bais = new ByteArrayInputStream(bs);
        DataInputStream dis = new DataInputStream(bais);

        commandLines.reset();
        String tempstr = "";
        lineIndex = 0;

        try {
            while (true) {
                tempstr = dis.readUTF();
                commandLines.add(tempstr);

                // 记录第一条 4 或 25 号指令之后的行号
                if ((tempstr.charAt(0) == 4 || tempstr.charAt(0) == 25)
                        && labelIndex == 0) {
                    labelIndex = commandLines.size();
                }
            }
        } catch (EOFException e) {
            // 读到末尾即结束加载
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (labelIndex == 0) labelIndex = commandLines.size();

        state = 3;
        return ret;
    }

    private final void executeCommand(String str) {
        // 职责: 解析并执行一条脚本指令，首字符为指令号
        if (str.charAt(str.length() - 1) == ':') {
            return;
        }

        System.out.println("ScriptString :: " + str);

        System.out.println("ST：" + (int) str.charAt(0) + "[" + str.substring(1) + "]");

        switch (str.charAt(0)) {

            // 传送主角到指定格子
            case '\u0000':
                moveToTile(getIntegerParam(str, 1), getIntegerParam(str, 2));
                break;

            // 对话
            case '\u0001':
                game.menuPosition = getIntegerParam(str, 3);
                GameCanvas.speakerEmote = getIntegerParam(str, 4);
                showDialogue(getStringParam(str, 1), getStringParam(str, 2), game.menuPosition, GameCanvas.speakerEmote);
                break;

            case '\u0002':
                game.setCutscene(getIntegerParam(str, 1));
                break;

            case '\u0003':
                game.setSpriteImage(getStringParam(str, 1), getStringParam(str, 2));
                break;

            // 弹出提示文字
            case '\u0004': {
                String text = getStringParam(str, 1);
                int delay = getIntegerParam(str, 2);
                keepOpen = getBoolParam(str, 3);
                showText(text, delay, keepOpen);
                break;
            }

            // 跳转到另一个脚本
            case '\u0006':
                game.sceneName = lastScene;
                state = 5;
                loadScript(scenePack, getStringParam(str, 1));
                lineIndex = -1;
                break;

            // 角色动画
            case '\u0007': {
                Sprite role = getNpcByName(getStringParam(str, 1));
                role.facing = -1;
                role.sequence = (byte) getIntegerParam(str, 2);
                role.frame = 0;
                role.triggered = false;
                break;
            }

            // 变量运算赋值: 变量=值 或 变量=值 运算符 值
            case '\b': {
                String[] operators = {"+", "-", "*", "/", "%"};
                String tempStr = str.substring(1, str.length());
                int targetVar = indexOfVar(splitParam(tempStr, 1, "=").trim());
                int equalsPos = tempStr.indexOf('=');
                int operatorPos = 0;
                int operatorIndex = -1;
                for (int i = 0; i < operators.length; i++) {
                    operatorPos = tempStr.indexOf(operators[i]);
                    if (operatorPos >= 0) {
                        operatorIndex = i;
                        break;
                    }
                }
                if (operatorIndex >= 0) {
                    String leftText = tempStr.substring(equalsPos + 1, operatorPos).trim();
                    String rightText = tempStr.substring(operatorPos + 1, tempStr.length()).trim();
                    // 变量名优先，取不到值才当作数字
                    int varValue = getVarValue(leftText);
                    if (varValue == 0) varValue = toInt(leftText);
                    int varValue2 = getVarValue(rightText);
                    if (varValue2 == 0) varValue2 = toInt(rightText);
                    int temp = 0;
                    switch (operatorIndex) {
                        // 加法
                        case 0:
                            temp = varValue + varValue2;
                            break;
                        // 减法
                        case 1:
                            temp = varValue - varValue2;
                            break;
                        // 乘法
                        case 2:
                            temp = varValue * varValue2;
                            break;
                        // 除法
                        case 3:
                            if (varValue2 != 0)
                                temp = varValue / varValue2;
                            else
                                System.out.println("cmd error!");
                            break;
                        // 余
                        case 4:
                            if (varValue2 != 0)
                                temp = varValue % varValue2;
                            else
                                System.out.println("cmd error!");
                            break;
                        default:
                            break;
                    }
                    setVarValue(varNames[targetVar], temp);
                    break;
                }
                tempStr = tempStr.substring(equalsPos + 1, tempStr.length()).trim();
                if (indexOfVar(tempStr) >= 0) {
                    setVarValue(varNames[targetVar], getVarValue(tempStr));
                    break;
                }
                setVarValue(varNames[targetVar], toInt(tempStr));
                break;
            }

            // 条件不成立时跳到标签行 "1" 或 "1<n>"
            case '\t': {
                int labelId = getIntegerParam(str, 2);
                if (!evalConditionExpr(getStringParam(str, 1))) {
                    for (int scanLine = lineIndex; scanLine < commandLines.size(); scanLine++) {
                        String s = (String) commandLines.get(scanLine);
                        if (labelId == 0 && s.compareTo(String.valueOf('1')) == 0
                                || labelId > 0 && s.compareTo(String.valueOf('1') + labelId) == 0) {
                            break;
                        }
                        lineIndex++;
                    }
                }
                break;
            }

            case '\n':
                game.showResetMenu();
                break;

            // 提前结束脚本
            case '\u000b':
                setState(5);
                lineIndex = commandLines.size();
                break;

            // 创建NPC
            case '\f': {
                String title = getStringParam(str, 1);
                int npcType = getIntegerParam(str, 2);
                int npcDir = getIntegerParam(str, 3);
                int tileX = getIntegerParam(str, 4);
                int tileY = getIntegerParam(str, 5);
                boolean npcFlag = getBoolParam(str, 6);
                boolean startsMoving = getBoolParam(str, 7);
                String scriptFile = getStringParam(str, 8);
                String wSound = getStringParam(str, 9);
                boolean ai = getBoolParam(str, 10);
                boolean active = true;
                String scope = getStringParam(str, 11);
                if (scope != null && scope.toLowerCase().compareTo("false") == 0) {
                    active = false;
                }
                createNpc(title, npcType, npcDir, tileX, tileY, npcFlag, startsMoving, ai, scriptFile, wSound, active);
                break;
            }

            case '\r':
                scrollCamera(getIntegerParam(str, 1), getIntegerParam(str, 2), getIntegerParam(str, 3));
                break;

            // 设置主角朝向，队员跟随
            case '\u000e':
                GameCanvas.player.setFacing(directionIndex(getStringParam(str, 1).toLowerCase()));
                for (int i = 1; i < GameCanvas.party.count; i++) {
                    ((Sprite) GameCanvas.party.get(i)).facing = GameCanvas.player.facing;
                }
                break;

            case '\u000f':
                unusedHook(getBoolParam(str, 1), getIntegerParam(str, 2), getBoolParam(str, 3));
                break;

            // 获得金币
            case '\u0010':
                addMoney(getIntegerParam(str, 1), getBoolParam(str, 2), getIntegerParam(str, 3));
                break;

            // 设置指定NPC的朝向
            case '\u0011':
                getNpcByName(getStringParam(str, 1)).setFacing(directionIndex(getStringParam(str, 2).toLowerCase()));
                break;

            case '\u0012':
                game.scriptArg = getIntegerParam(str, 1);
                game.askMountMode(0);
                break;

            case '\u0013':
                game.scriptArg = getIntegerParam(str, 1);
                game.openShop(0);
                break;

            // 战斗
            case '\u0014': {
                game.battleScreen.randomFoes = false;
                int battleFlag = getIntegerParam(str, 1);
                game.battleScreen.rewardIndex = getIntegerParam(str, 2);
                game.battleScreen.titleText = getStringParam(str, 3);
                game.battleScreen.enemyName = getStringParam(str, 4);
                game.battleScreen.resultScript = getStringParam(str, 5);
                game.battleScreen.presetCount = getIntegerParam(str, 6);
                game.battleScreen.healAmount = getIntegerParam(str, 7);
                game.battleScreen.healType = getIntegerParam(str, 8);
                game.battleScreen.maxHeals = getIntegerParam(str, 9);
                game.battleScreen.turnLimit = getIntegerParam(str, 10);
                game.battleScreen.fixedExp = getIntegerParam(str, 11);
                game.battleScreen.enemySkillChance = getIntegerParam(str, 12);
                if (game.battleScreen.enemySkillChance > 0) {
                    int tempCount;
                    for (tempCount = 0; getIntegerParam(str, tempCount + 13) > 0; tempCount++) {}
                    game.battleScreen.enemySkills = new int[tempCount];
                    for (int k = 0; k < tempCount; k++) {
                        game.battleScreen.enemySkills[k] = getIntegerParam(str, k + 13);
                    }
                }
                int enemyIndexA = fightSpriteInfo[2];
                int enemyIndexB = fightSpriteInfo[3];
                game.battleScreen.foePool = new int[game.battleScreen.presetCount];
                for (int e = 0; e < game.battleScreen.presetCount; e++) {
                    game.battleScreen.foePool[e] = GameUtil.randomRange(enemyIndexA, enemyIndexB);
                }
                game.battleScreen.enter(battleFlag);
                break;
            }

            // 按等级生成的战斗
            case '\u0015': {
                game.battleScreen.arena = true;
                game.battleScreen.randomFoes = false;
                this.levelIndex = getIntegerParam(str, 1);
                game.battleScreen.presetCount = 0;
                int spriteMin = fightSpriteInfo[2];
                int spriteMax = fightSpriteInfo[3];
                int spriteIndex = this.levelIndex + spriteMin;
                if (spriteIndex > spriteMax) spriteIndex = GameUtil.randomRange(spriteMin, spriteMax);
                this.baseAttack = GameCanvas.fightSprData[this.levelIndex][2] * 10;
                this.baseDefense = GameCanvas.fightSprData[this.levelIndex][6] * 10;
                this.baseSpeed = GameCanvas.fightSprData[this.levelIndex][7] * 10;
                this.baseHp = 1000L;
                this.baseAttack = this.baseAttack * 110 / 100;
                this.baseDefense = this.baseDefense * 110 / 100;
                this.baseSpeed = this.baseSpeed * 107 / 100;
                this.levelGroup = 12 + ((this.levelIndex - 1) / 5 << 1);
                game.battleScreen.healAmount = (int) this.baseHp;
                this.baseHp = this.baseHp * 109L / 100L + this.baseHp / 10L;
                game.battleScreen.enter(spriteIndex);
                break;
            }

            // 主角移动
            case '\u0016':
                this.wasPaused = game.hasMenu;
                if (this.wasPaused)
                    game.hasMenu = false;
                game.speakerName = GameCanvas.player.title;
                setNpcTarget(directionIndex(getStringParam(str, 1).toLowerCase()), getIntegerParam(str, 2));
                break;

            // 启用或禁用NPC
            case '\u0017': {
                boolean active = getBoolParam(str, 2);
                getNpcByName(getStringParam(str, 1)).active = active;
                break;
            }

            // 切换场景
            case '\u0018':
                gotoScene(getStringParam(str, 1));
                break;

            case '\u0019':
                restoreSavedState();
                if (pendingJump) {
                    state = 5;
                    lineIndex = commandLines.size();
                    pendingJump = false;
                }
                break;

            // 选项
            case '\u001b':
                game.labelCount = 2;
                game.pendingPage = getStringParam(str, 1);
                game.labelList[0] = getStringParam(str, 2);
                game.labelList[1] = getStringParam(str, 3);
                game.labelList[2] = getStringParam(str, 4);

                if ((game.labelList[2]) != null && (!game.labelList[2].equals("")))
                    game.labelCount = game.labelCount + 1;

                game.labelList[3] = getStringParam(str, 5);

                if ((game.labelList[3]) != null && (!game.labelList[3].equals("")))
                    game.labelCount = game.labelCount + 1;

                game.labelList[4] = getStringParam(str, 6);

                if ((game.labelList[4]) != null && (!game.labelList[4].equals("")))
                    game.labelCount = game.labelCount + 1;

                game.showLabelMenu();
                break;

            // 切换场景资源包
            case '\u001d':
                switchScene(getStringParam(str, 1));
                break;

            // 学会技能
            case '\u001e': {
                byte learnerId = (byte) getIntegerParam(str, 1);
                byte learnedSkill = (byte) getIntegerParam(str, 2);
                boolean announce = getBoolParam(str, 3);
                int messageID = getIntegerParam(str, 4);
                learnSkill(learnerId, learnedSkill, announce, messageID);
                break;
            }

            // 获得物品，编号越界时随机一个
            case '\u001f': {
                int id = getIntegerParam(str, 1);
                int count = getIntegerParam(str, 2);
                boolean announce = getBoolParam(str, 3);
                int messageID = getIntegerParam(str, 4);
                if ((id < 0) || (id >= GameCanvas.itemCounts.length))
                    id = GameUtil.randomRange(0, GameCanvas.itemCounts.length - 1);
                addItem(id, count, announce, messageID);
                break;
            }

            // 显示当前主线任务
            case ' ':
                if (findVarValue("event") != -1) {
                    int messageId = getIntegerParam(str, 2);
                    keepOpen = getBoolParam(str, 3);
                    showText("主线任务提示：" + game.missionNames[game.missionIds[0]],
                            messageId, keepOpen);
                }
                break;

            // 获得金币
            case '!':
                addMoney(getIntegerParam(str, 1), getBoolParam(str, 2), getIntegerParam(str, 3));
                break;

            case '"':
                game.weatherType = getIntegerParam(str, 1);
                game.createParticleEffect();
                break;

            // 队伍成员能力提升
            case '%':
                for (int countRid = 0; countRid < GameCanvas.party.size(); countRid++) {
                    int roleTypeID = ((Sprite) (GameCanvas.party.get(countRid))).typeIndex;
                    game.levelStartExp[roleTypeID] = game.totalExp[roleTypeID] =
                            game.levelStartExp[roleTypeID] + game.upgradeCost(roleTypeID);
                    if (GameCanvas.levels[roleTypeID] < 50)
                        game.upgrade(roleTypeID);
                }
                break;

            // 队伍成员的HP和MP恢复到上限
            case '&':
                for (int countRid = 0; countRid < GameCanvas.party.size(); countRid++) {
                    int roleTypeID = ((Sprite) (GameCanvas.party.get(countRid))).typeIndex;
                    GameCanvas.atkBonus[roleTypeID] = GameCanvas.attack[roleTypeID];
                    GameCanvas.currentMp[roleTypeID] = GameCanvas.defense[roleTypeID];
                }
                break;

            // 暂停（毫秒）
            case '\'': {
                int wait = getIntegerParam(str, 1);
                if (wait <= 0) wait = 1000;
                pauseFor(wait);
                break;
            }

            // 删除NPC
            case '(':
                removeNpc(getStringParam(str, 1));
                break;

            // 指定NPC移动
            case ')': {
                this.wasPaused = game.hasMenu;
                if (this.wasPaused)
                    game.hasMenu = false;
                game.speakerName = getStringParam(str, 1);
                int distance = getIntegerParam(str, 3);
                setNpcTarget(directionIndex(getStringParam(str, 2).toLowerCase()), distance);
                break;
            }

            case '*': {
                String npcName = getStringParam(str, 1);
                if (npcName == null) {
                    removeNpc(game.contactNpcName);
                    break;
                }
                if (npcName.equals(game.contactNpcName)) {
                    removeNpc(npcName);
                }
                break;
            }

            // 设置说话人
            case '+':
                this.wasPaused = game.hasMenu;
                if (this.wasPaused)
                    game.hasMenu = false;
                game.speakerName = getStringParam(str, 1);
                break;

            // 指定敌人的战斗
            case ',': {
                game.battleScreen.randomFoes = false;
                int id = getIntegerParam(str, 1);
                game.battleScreen.rewardIndex = getIntegerParam(str, 2);
                game.battleScreen.titleText = getStringParam(str, 3);
                game.battleScreen.enemyName = getStringParam(str, 4);
                game.battleScreen.resultScript = getStringParam(str, 5);
                int enemyIdA = getIntegerParam(str, 6);
                int enemyIdB = getIntegerParam(str, 7);
                game.battleScreen.healAmount = getIntegerParam(str, 8);
                game.battleScreen.healType = getIntegerParam(str, 9);
                game.battleScreen.maxHeals = getIntegerParam(str, 10);
                game.battleScreen.turnLimit = getIntegerParam(str, 11);
                game.battleScreen.fixedExp = getIntegerParam(str, 12);
                game.battleScreen.enemySkillChance = getIntegerParam(str, 13);
                if (game.battleScreen.enemySkillChance > 0) {
                    int tempCount;
                    for (tempCount = 0; getIntegerParam(str, tempCount + 14) > 0; tempCount++) {}
                    game.battleScreen.enemySkills = new int[tempCount];
                    for (int k = 0; k < tempCount; k++) {
                        game.battleScreen.enemySkills[k] = getIntegerParam(str, k + 14);
                    }
                }
                game.battleScreen.presetCount = 0;
                if (enemyIdA != -1) game.battleScreen.presetCount++;
                if (enemyIdB != -1) game.battleScreen.presetCount++;
                game.battleScreen.foePool = new int[game.battleScreen.presetCount];
                for (int e = 0; e < game.battleScreen.presetCount; e++) {
                    if (enemyIdA != -1) {
                        game.battleScreen.foePool[e] = enemyIdA;
                        enemyIdA = -1;
                    } else if (enemyIdB != -1) {
                        game.battleScreen.foePool[e] = enemyIdB;
                        enemyIdB = -1;
                    }
                }
                game.battleScreen.enter(id);
                break;
            }

            // 启用或禁用热点
            case '-':
                setNpcFlag(getStringParam(str, 1), getBoolParam(str, 2));
                break;

            case '.':
                setWaiting(getBoolParam(str, 1));
                break;

            // 相对跳行
            case '/':
                lineIndex += getIntegerParam(str, 1);
                if (lineIndex < 0) lineIndex = 0;
                break;

            // 跳到指定行
            case '0':
                lineIndex = getIntegerParam(str, 1);
                if (lineIndex < 0) lineIndex = 0;
                break;

            // 动画帧检查不成立时跳到标签行 "3" 或 "3<n>"
            case '2': {
                boolean checked = evalCheck(getStringParam(str, 1), getBoolParam(str, 2));
                int labelId = getIntegerParam(str, 3);
                if (!checked) {
                    for (int scanLine = lineIndex; scanLine < commandLines.size(); scanLine++) {
                        String s = (String) commandLines.get(scanLine);
                        if (labelId == 0 && s.compareTo(String.valueOf('3')) == 0
                                || labelId > 0 && s.compareTo(String.valueOf('3') + labelId) == 0) {
                            break;
                        }
                        lineIndex++;
                    }
                }
                System.out.println(checked);
                break;
            }

            // NPC 加入或离开队伍
            case '4':
                setNpcInPartyLevel(getIntegerParam(str, 1), getBoolParam(str, 2));
                break;

            case '5': {
                game.battleScreen.startLevel = getIntegerParam(str, 1);
                int slotCount = getIntegerParam(str, 2);
                game.battleScreen.foePool = new int[slotCount];
                for (int i = 0; i < slotCount; i++) {
                    game.battleScreen.foePool[i] = getIntegerParam(str, i + 3);
                }
                break;
            }

            case '6':
                game.hasMenu = getBoolParam(str, 1);
                game.spawnInterval = getIntegerParam(str, 2);
                game.encounterSpread = getIntegerParam(str, 3);
                break;

            case '>':
                game.mapView.wobbleLevel = getIntegerParam(str, 1);
                game.shaking = true;
                break;

            // 设置天气: 1 为雨，其余大于 0 的值为雪
            case 'A':
                if (0 == 0) {
                    game.weatherType = getIntegerParam(str, 1);
                    game.particleCount = getIntegerParam(str, 2);
                    game.weatherImages = null;
                    if (game.weatherType > 0) {
                        if (game.weatherType == 1) {
                            game.weatherImages = new Image[2];
                            game.weatherImages[0] = scriptResourcePack.getImage("/rain1.png");
                            game.weatherImages[1] = scriptResourcePack.getImage("/rain2.png");
                            break;
                        }
                        game.weatherImages = new Image[3];
                        for (int snowIndex = 0; snowIndex < 3; snowIndex++) {
                            game.weatherImages[snowIndex] = scriptResourcePack.getImage("/snow" + (snowIndex + 1) + ".png");
                        }
                    }
                }
                break;

            // 获得任务: 小于 100 为主线，放在 0 位；其余依次追加
            case 'B': {
                int id = getIntegerParam(str, 1);
                setVarValue("curMissionId", id);
                if (id < 100) {
                    game.missionIds[0] = id;
                    if (game.missionCount == 0) game.missionCount = 1;
                    break;
                }
                game.missionIds[game.missionCount] = id;
                game.missionCount++;
                break;
            }

            // 完成任务
            case 'C': {
                int id = getIntegerParam(str, 1);

                for (int countTask = 0; countTask < game.missionIds.length; countTask++) {
                    if (game.missionIds[countTask] == id) {
                        // 向前移动进行删除
                        for (int countItem = countTask; countItem < game.missionIds.length - 1; countItem++)
                            game.missionIds[countItem] = game.missionIds[countItem + 1];

                        game.missionCount--;
                        return;
                    }
                }
                return;
            }

            case 'D': {
                int offset = getIntegerParam(str, 1);
                int npcIndex = GameCanvas.party.size() - 1 + offset;
                ((Sprite) GameCanvas.levelItems.get(npcIndex)).facing =
                        (byte) directionIndex(getStringParam(str, 2).toLowerCase());
                ((Sprite) GameCanvas.levelItems.get(npcIndex)).walkSteps = getIntegerParam(str, 3);
                break;
            }

            case 'K':
                game.flashDuration = getIntegerParam(str, 1);
                game.flashFrame = 0;
                game.flashActive = true;
                break;

            case 'M':
                game.addOverlayImage(getStringParam(str, 1), getIntegerParam(str, 2), getIntegerParam(str, 3), getIntegerParam(str, 4));
                break;

            // 设置音乐，-1 为关闭
            case 'O':
                game.musicId = getIntegerParam(str, 1);
                if (game.musicId != -1) {
                    GameCanvas.sfxOn = true;
                    break;
                }
                GameCanvas.sfxOn = false;
                break;

            // 镜头移向指定NPC
            case 'P':
                centerCamera(getStringParam(str, 1), getIntegerParam(str, 2));
                break;

            // 忘记技能
            case 'Q':
                forgetSkill((byte) getIntegerParam(str, 1), (byte) getIntegerParam(str, 2), getStringParam(str, 3), getIntegerParam(str, 4));
                break;

            // 失去物品
            case 'R':
                removeItem(getIntegerParam(str, 1), getIntegerParam(str, 2));
                break;

            // NPC 按指定等级加入或离开队伍
            case 'S':
                setNpcInParty(getIntegerParam(str, 1), getBoolParam(str, 2), getIntegerParam(str, 3));
                break;

            // 设置角色等级
            case 'T': {
                int roleId = getIntegerParam(str, 1);
                GameCanvas.levels[roleId] = getIntegerParam(str, 2);
                game.refreshUnit(roleId);
                break;
            }

            case 'U':
                clearItemSlot(getIntegerParam(str, 1), getIntegerParam(str, 2));
                break;

            default:
                break;
        }
    }

    public final int directionIndex(String direction) {
        // 职责: 将脚本方向名转为朝向编号，未知时为 1
        int index = 1;

        if (direction.compareTo("u") == 0) {
            index = 0;
        } else if (direction.compareTo("r") == 0) {
            index = 3;
        } else if (direction.compareTo("l") == 0) {
            index = 2;
        } else if (direction.compareTo("d") == 0) {
            index = 1;
        } else if (direction.compareTo("4") == 0) {
            index = 4;
        } else if (direction.compareTo("5") == 0) {
            index = 5;
        } else if (direction.compareTo("6") == 0) {
            index = 6;
        } else if (direction.compareTo("7") == 0) {
            index = 7;
        } else if (direction.compareTo("8") == 0) {
            index = 8;
        }

        return index;
    }

    private final boolean evalCondition(String str) {
        // 职责: 计算单条比较表达式，左侧为变量名，右侧为变量名或数字
        String[] symbol = {"!=", ">=", "<=", "<", "=", ">"};
        int operatorIndex = 0;
        int operatorPos = 0;
        for (int i = 0; i < symbol.length; i++) {
            operatorPos = str.indexOf(symbol[i]);
            if (operatorPos >= 0) {
                operatorIndex = i;
                break;
            }
        }
        if (operatorPos < 0) {
            return false;
        }

        int value1 = getVarValue(str.substring(0, operatorPos));
        int value2 = getVarValue(str.substring(operatorPos + symbol[operatorIndex].length(), str.length()));
        if (value2 == 0)
            value2 = toInt(str.substring(operatorPos + symbol[operatorIndex].length(), str.length()));

        switch (operatorIndex) {
            case 0:
                return value1 != value2;
            case 1:
                return value1 >= value2;
            case 2:
                return value1 <= value2;
            case 3:
                return value1 < value2;
            case 4:
                return value1 == value2;
            case 5:
                return value1 > value2;
            default:
                return true;
        }
    }

    private final boolean evalConditionExpr(String str) {
        // 职责: 计算由 && 或 || 连接的两条比较表达式
        int index1 = str.indexOf("&&");
        int index2 = str.indexOf("||");
        String leftExpr = "";
        String rightExpr = "";

        if (index1 > 0) {
            leftExpr = str.substring(0, index1).trim();
            rightExpr = str.substring(index1 + 2, str.length()).trim();
        }

        if (index2 > 0) {
            leftExpr = str.substring(0, index2).trim();
            rightExpr = str.substring(index2 + 2, str.length()).trim();
        }

        if (index1 > 0) {
            return evalCondition(leftExpr) && evalCondition(rightExpr);
        }

        if (index2 > 0) {
            return evalCondition(leftExpr) || evalCondition(rightExpr);
        }

        return evalCondition(str);
    }

    private static final int indexOfVar(String vName) {
        // 职责: 根据变量名查下标（忽略大小写）
        for (int i = 0; i < varCount; i++) {
            try {
                if (varNames[i].toLowerCase().toString().compareTo(vName.toLowerCase()) == 0) {
                    return i;
                }
            } catch (Exception ex) {
                System.out.println("isHave(String vName)");
            }
        }
        return -1;
    }

    public static final int getVarValue(String vName) {
        // 职责: 根据变量名取值（不存在返回 0）
        for (int i = 0; i < varCount; i++) {
            if ((varNames[i].toLowerCase()).compareTo(vName.toLowerCase()) == 0) {
                return varValues[i];
            }
        }
        return 0;
    }

    public static final int findVarValue(String vName) {
        // 职责: 根据变量名取值（不存在返回 -1）
        for (int i = 0; i < varCount; i++) {
            if ((varNames[i].toLowerCase()).compareTo(vName.toLowerCase()) == 0) {
                return varValues[i];
            }
        }
        return -1;
    }

    private final String getStringParam(String str, int paramIndex) {
        // 职责: 从指令参数中取出以逗号分隔的第 paramIndex 项
        String tempStr;
        try {
            tempStr = str.substring(1, str.length()).trim();
            if (tempStr.length() <= 0) return null;

            tempStr = tempStr + ",";
            tempStr = splitParam(tempStr, paramIndex, ",");
            return tempStr;

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        return null;
    }

    private final String getStringParamSep(String str, int paramIndex, String paramSeparator) {
        // 职责: 从指令参数中按自定义分隔符取字符串
        String tempStr;
        try {
            tempStr = str.substring(1, str.length()).trim();

            if (tempStr.length() <= 0) return null;

            tempStr = tempStr + paramSeparator;
            tempStr = splitParam(tempStr, paramIndex, paramSeparator);
            return tempStr;

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        return null;
    }

    private final boolean getBoolParam(String str, int paramIndex) {
        // 职责: 获取布尔型脚本参数
        try {
            if (getStringParam(str, paramIndex).trim().toLowerCase().compareTo("true") == 0)
                return true;

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        return false;
    }

    private final int getIntegerParam(String str, int paramIndex) {
        // 职责: 获取整型参数，参数为变量名时取变量值
        try {
            String temp = getStringParam(str, paramIndex).trim();

            int ret = indexOfVar(temp);
            if (ret >= 0) return getVarValue(temp);

            return toInt(temp);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        return 0;
    }

    private final int getIntParamSep(String str, int paramIndex, String paramSeparator) {
        try {
            String temp = getStringParamSep(str, paramIndex, paramSeparator).trim();

            int ret = indexOfVar(temp);
            if (ret >= 0) return getVarValue(temp);

            return toInt(temp);
        } catch (Exception ex) {
            System.out.println("getIntParam(String CommandStr, int Num, String sign)");
        }

        return 0;
    }

    public static final void setVarValue(String vName, int value) {
        // 职责: 设置脚本变量的值
        try {
            varValues[indexOfVar(vName)] = value;
        } catch (Exception ex) {
            System.out.println("setValue(String vName, int vValue)");
        }
    }

    public static final void syncNpcVars(Sprite sprite) {
        // 职责: 同步角色所在行列到 row/col 变量
        if (rowVarIndex != -1 && sprite.animation != null) {
            varValues[rowVarIndex] = sprite.getTileY();
        }
        if (colVarIndex != -1 && sprite.animation != null) {
            varValues[colVarIndex] = sprite.getTileX();
        }
    }

    public static final void syncNpcDirection(Sprite sprite) {
        // 职责: 同步朝向到 roleDir 变量
        if (roleDirVarIndex != -1) {
            varValues[roleDirVarIndex] = sprite.facing;
        }
    }

    public final void initDefaultVars() {
        // 职责: 初始化默认变量集
        setVarValue("Series", 0);
        setVarValue("Screen", 1);
        setVarValue("KeyCodeType", 0);
        setVarValue("sms", 1);
    }

    public final void setState(int state) {
        ScriptRunner.state = state;
    }

    public static final String splitParam(String str, int count, String paramSeparator) {
        // 职责: 取出按 paramSeparator 分隔的第 count 段（从 1 开始）
        if (count <= 0) return null;

        int maxlen = str.length();

        int i = 0;
        int p1 = 0, p2 = -1;

        for (i = 0; i < count; i++) {
            if (i == 0) {
                p1 = 0;
                p2 = p1;
            } else {
                p1 = p2 + paramSeparator.length();
            }

            if (p1 >= maxlen) return null;

            p2 = str.indexOf(paramSeparator, p1);
        }

        if (p2 == -1) {
            return str.substring(p1);
        } else {
            return str.substring(p1, p2);
        }
    }

    public static final int toInt(String num) {
        try {
            return Integer.valueOf(num).intValue();
        } catch (Exception ex) {
            System.out.println("toInt(String Value)");
        }

        return 0;
    }

    private final boolean switchScene(String scene) {
        // 职责: 切换场景资源包，场景未变时不重新加载
        this.lastScene = scene;
        if (currentScene.compareTo(scene) == 0) return true;
        boolean ret = true;
        GameCanvas.clearScene();
        scenePack = null;
        System.gc();
        this.currentScene = scene;
        scenePack = new ResourcePack(scene);
        setState(3);
        return ret;
    }

    public final void gotoScene(String scenename) {
        // 职责: 请求切换到指定场景，由主循环处理
        GameCanvas.state = 16;
        GameCanvas.inputLocked = false;
        if (GameCanvas.player != null) {
            GameCanvas.player.extra = 1;
        }
        game.pendingMap = scenename;
        game.flashFrames = 0;
        if (GameCanvas.currentItem == null) {
        }
    }

    private final void restoreSavedState() {
        // 职责: 根据保存的位置恢复主角与队伍
        if (game.restoringSave) {
            game.restoringSave = false;
            GameCanvas.cameraX = game.loadedX;
            GameCanvas.cameraY = game.loadedY;
            game.levelIndex = game.savedLevel;
            game.pageCount = game.savedPage;
            GameCanvas.player.x = game.playerX;
            GameCanvas.player.y = game.playerY;
            GameCanvas.player.facing = game.playerFacing;
            for (int i = 1; i < GameCanvas.party.size(); i++) {
                Sprite npc = (Sprite) GameCanvas.party.get(i);
                npc.x = GameCanvas.player.x;
                npc.y = GameCanvas.player.y;
                npc.facing = GameCanvas.player.facing;
            }
            for (int i = 0; i < game.statValues.length; i++) {
                game.statValues[i][0] = GameCanvas.player.x;
                game.statValues[i][1] = GameCanvas.player.y;
                game.statValues[i][2] = GameCanvas.player.facing;
            }
        }
        if (GameCanvas.currentItem != null) {
            GameCanvas.currentItem.release();
            GameCanvas.currentItem = null;
        }
        if (getVarValue("R1") == 1) {
            setVarValue("R1", 2);
        }
        if (getVarValue("R2") == 1) {
            setVarValue("R2", 2);
        }
        GameCanvas.state = 18;
    }

    private final void moveToTile(int tileX, int tileY) {
        // 职责: 把主角和队伍放到指定格子
        GameCanvas.player.x = tileX * Grid.tileWidth;
        GameCanvas.player.y = tileY * Grid.tileHeight;
        syncNpcVars(GameCanvas.player);
        for (int i = 1; i < GameCanvas.party.size(); i++) {
            Sprite npc = (Sprite) GameCanvas.party.get(i);
            npc.x = GameCanvas.player.x;
            npc.y = GameCanvas.player.y;
            npc.facing = GameCanvas.player.facing;
        }
        for (int i = 0; i < game.statValues.length; i++) {
            game.statValues[i][0] = GameCanvas.player.x;
            game.statValues[i][1] = GameCanvas.player.y;
            game.statValues[i][2] = GameCanvas.player.facing;
        }
        game.centerCamera();
        game.mapView.needsRedraw = true;
    }

    public final void showDialogue(String speakerTitle, String dialogueText, int faceleft, int faceright) {
        GameCanvas.actionHeld = false;
        game.charIndex = 0;
        game.prevMenuIndex = 0;
        game.lineIndex = 0;
        game.firstStep = false;
        game.caption = speakerTitle;
        Sprite npc = getNpcByName(speakerTitle);
        if (npc != null && GameCanvas.headImage == null) {
            GameCanvas.headImage = GameCanvas.loadImageOrBlank("/head_" + npc.typeIndex + ".png");
        }
        // 编号 1000 起的头像直接按编号加载
        if (faceright >= 1000 && GameCanvas.headImage == null) {
            GameCanvas.headImage = GameCanvas.loadImageOrBlank("/head_" + (faceright - 1000) + ".png");
        }
        GameCanvas.lines = GameCanvas.splitText(dialogueText, GameCanvas.SCREEN_W - game.textMargin);
        if (faceright >= 0) {
            GameCanvas.state = 8;
        } else {
            GameCanvas.state = 15;
            BattleScreen.state = 14;
        }
        if (faceleft < 2) game.panelHeight = 0;
        game.closing = false;
        setState(4);
    }

    private final void pauseFor(int delay) {
        GameCanvas.mode = GameCanvas.state;
        game.idleTicks = 0;
        game.cooldownTicks = delay;
        GameCanvas.state = 10;
        setState(4);
    }

    public final void showText(String str, int delay, boolean keepopen) {
        GameCanvas.mode = GameCanvas.state;
        game.cooldownTicks = delay;
        game.idleTicks = 0;
        this.keepOpen = keepopen;
        GameCanvas.noticeLines = GameCanvas.splitText(str, GameCanvas.SCREEN_W - game.textMargin);
        game.noticeBox = new GridMenu(null, GameCanvas.noticeLines, 8, (GameCanvas.SCREEN_H - GameCanvas.noticeLines.length * 17) / 2, GameCanvas.noticeLines.length, 1, GameCanvas.SCREEN_W - game.textMargin);
        if (delay <= 0)
            game.noticeBox.showArrow = true;
        game.noticeBox.focusable = false;
        game.noticeBox.instant = true;
        game.noticeBox.activate();
        game.noticeBox.centerY();
        game.noticeBox.centerX();
        GameCanvas.state = 10;
        setState(4);
    }

    private final void centerCamera(String npcName, int divisor) {
        // 职责: 计算让指定NPC居中所需的偏移，并按 divisor 对齐后滚动镜头
        Sprite npc = getNpcByName(npcName);
        int centerX = npc.x + npc.animation.width / 2 - 120;
        int centerY = npc.y + npc.animation.height / 2 - 160;
        if (centerX > game.mapView.mapPixelWidth - GameCanvas.SCREEN_W)
            centerX = game.mapView.mapPixelWidth - GameCanvas.SCREEN_W;
        if (centerX < 0)
            centerX = 0;
        if (centerY > game.mapView.mapPixelHeight - GameCanvas.SCREEN_H)
            centerY = game.mapView.mapPixelHeight - GameCanvas.SCREEN_H;
        if (centerY < 0)
            centerY = 0;
        int tx = (centerX + GameCanvas.cameraX) / divisor;
        int ty = (centerY + GameCanvas.cameraY) / divisor;
        if (tx != 0 || ty != 0) {
            scrollCamera(tx * divisor, ty * divisor, divisor);
        }
    }

    private final void removeNpc(String npcName) {
        // 职责: 删除同名NPC；没有同类型NPC时释放其资源
        game.contactNpcType = -1;
        for (int i = 1; i < GameCanvas.levelItems.count; i++) {
            Sprite npc = (Sprite) GameCanvas.levelItems.get(i);
            if (npc.title.equals(npcName)) {
                GameCanvas.levelItems.remove(i);
                for (int n = 1; n < GameCanvas.levelItems.count; n++) {
                    Sprite npc2 = (Sprite) GameCanvas.levelItems.get(n);
                    if (npc.typeIndex == npc2.typeIndex) {
                        return;
                    }
                }
                npc.release();
            }
        }
    }

    private final void setWaiting(boolean flag) {
        GameCanvas.inputLocked = flag;
    }

    private final void scrollCamera(int dx, int dy, int step) {
        GameCanvas.actionHeld = false;
        GameCanvas.inputLocked = true;
        game.moveX = dx;
        game.moveY = dy;
        game.moveStep = step;
        GameCanvas.state = 11;
        setState(4);
    }

    private final void setNpcTarget(int direction, int distance) {
        // 职责: 让当前说话人朝 direction 方向移动 distance 格
        game.walkDirection = direction;
        game.walkStepIndex = 0;
        int speed = getNpcByName(game.speakerName).speed;
        getNpcByName(game.speakerName).facing = (byte) direction;
        game.walkStepCount = distance * Grid.tileWidth / speed;
        GameCanvas.scriptedWalk = true;
        setState(4);
    }

    public final void addMoney(int amount, boolean isShowText, int showTime) {
        game.gold += amount;
        if (isShowText) showText("获得：" + String.valueOf(amount) + "金币", showTime, false);
    }

    private final void unusedHook(boolean keepLast, int scenarioId, boolean requireChain) {
    }

    public final Sprite createNpc(String title, int npcType, int facing, int tileX, int tileY,
                                  boolean joinsParty, boolean startsMoving, boolean ai,
                                  String scriptFile, String wSound, boolean active) {
        // 职责: 创建NPC并加入NPC列表，joinsParty 为真时同时加入队伍
        setState(4);
        Sprite newSprite = new Sprite(npcType);
        if (facing < 4) {
            newSprite.facing = (byte) facing;
        } else {
            newSprite.resetSequence(facing);
            newSprite.facing = -1;
        }
        newSprite.title = title;
        newSprite.active = active;
        newSprite.inParty = joinsParty;
        newSprite.moved = startsMoving;
        newSprite.talkScript = scriptFile;
        newSprite.altText = wSound;
        newSprite.x = tileX * Grid.tileWidth;
        newSprite.y = tileY * Grid.tileHeight;
        // 恢复位置时避免与主角重叠
        if (game.restoringSave && (newSprite.contains(game.playerX, game.playerY)
                || newSprite.contains(game.playerX, game.playerY + GameCanvas.player.animation.height)
                || newSprite.contains(game.playerX + GameCanvas.player.animation.width, game.playerY + GameCanvas.player.animation.height)
                || newSprite.contains(game.playerX + GameCanvas.player.animation.width, game.playerY))) {
            newSprite.y += Grid.tileHeight;
            if (!game.canMoveTo(newSprite)) {
                newSprite.y -= Grid.tileHeight * 2;
            }
            if (!game.canMoveTo(newSprite)) {
                newSprite.x += Grid.tileWidth;
            }
            if (!game.canMoveTo(newSprite)) {
                newSprite.x -= Grid.tileWidth * 2;
            }
        }
        if (joinsParty) {
            if (npcType == 1) {
                if (getVarValue("R1") == 0) {
                    setVarValue("R1", 1);
                }
            } else if (npcType == 2 && getVarValue("R2") == 0) {
                setVarValue("R2", 1);
            }
        }

        GameCanvas.levelItems.add(newSprite);
        if (newSprite.inParty) {
            GameCanvas.party.add(newSprite);
        }

        setState(3);
        return newSprite;
    }

    private final void setNpcFlag(String title, boolean activate) {
        // 职责: 激活或禁用指定名称的角色
        game.contactNpcType = -1;
        if (GameCanvas.player.title.equals(title)) {
            GameCanvas.player.active = activate;
            return;
        }
        for (int i = 1; i < GameCanvas.party.count; i++) {
            Sprite npc = (Sprite) GameCanvas.party.get(i);
            if (npc.title.equals(title)) {
                npc.active = activate;
                return;
            }
        }

        for (int i = 1; i < GameCanvas.levelItems.count; i++) {
            Sprite npc = (Sprite) GameCanvas.levelItems.get(i);
            if (npc.title.equals(title)) {
                npc.active = activate;
            }
        }
    }

    private final boolean evalCheck(String logical, boolean exact) {
        // 职责: 解析 conditionKeys 中的动画帧检查，参数在 "~" 之后以 "/" 分隔
        for (int c = 0; c < conditionKeys.length; c++) {
            if (logical.indexOf(conditionKeys[c]) != -1) {
                logical = logical.substring(logical.indexOf("~"), logical.length() - 1);
                switch (c) {
                    case 0:// Npc帧是否到达最后一帧
                        return isNpcOnLastFrame(getStringParamSep(logical, 1, "/")) == exact;
                    case 1:// 是否到达第几帧
                        return hasNpcReachedFrame(getStringParamSep(logical, 1, "/"), getIntParamSep(logical, 2, "/")) == exact;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    private final boolean isNpcOnLastFrame(String title) {
        if (GameCanvas.player.title.equals(title)) {
            return GameCanvas.player.isLastFrame();
        }
        for (int i = 1; i < GameCanvas.party.count; i++) {
            Sprite npc = (Sprite) GameCanvas.party.get(i);
            if (npc.title.equals(title)) {
                return npc.isLastFrame();
            }
        }

        for (int i = 1; i < GameCanvas.levelItems.count; i++) {
            Sprite npc = (Sprite) GameCanvas.levelItems.get(i);
            if (npc.title.equals(title)) {
                return npc.isLastFrame();
            }
        }
        return false;
    }

    private final boolean hasNpcReachedFrame(String title, int state) {
        if (GameCanvas.player.title.equals(title)) {
            return GameCanvas.player.reachedFrame(state);
        }
        for (int i = 1; i < GameCanvas.party.count; i++) {
            Sprite npc = (Sprite) GameCanvas.party.get(i);
            if (npc.title.equals(title)) {
                return npc.reachedFrame(state);
            }
        }

        for (int i = 1; i < GameCanvas.levelItems.count; i++) {
            Sprite npc = (Sprite) GameCanvas.levelItems.get(i);
            if (npc.title.equals(title)) {
                return npc.reachedFrame(state);
            }
        }
        return false;
    }

    // 学技能
    public final void learnSkill(byte number, byte type, boolean showMsg, int messageId) {
        if (game.flags[number][type] == 0) {
            int index = game.battleScreen.lastSkillIndex[number];
            index++;
            if (index >= game.battleScreen.knownSkills[number].length) {
                return;
            }
            game.battleScreen.knownSkills[number][index] = type;
            game.battleScreen.lastSkillIndex[number]++;
            game.flags[number][type] = 1;
            if (showMsg) {
                showText(getNpcById(number).title + "掌握技能：" + GameCanvas.skillNames[type], messageId, false);
            }
            if (!game.battleRunning || GameCanvas.state == 8) {
                return;
            }
            BattleScreen.messageBuffer.add(getNpcById(number).title + "掌握技能：" + GameCanvas.skillNames[type]);
        }
    }

    // 忘技能
    private final void forgetSkill(byte number, byte type, String info, int delay) {
        int index = 0;
        int num = game.battleScreen.lastSkillIndex[number];
        for (index = 0; index <= num; index++) {
            if (game.battleScreen.knownSkills[number][index] == type) {
                game.flags[number][type] = 0;
                game.battleScreen.lastSkillIndex[number]--;
                break;
            }
        }
        for (int shiftIndex = index; shiftIndex <= num; shiftIndex++) {
            if (shiftIndex == num) {
                game.battleScreen.knownSkills[number][shiftIndex] = -1;
            } else {
                game.battleScreen.knownSkills[number][shiftIndex] = game.battleScreen.knownSkills[number][shiftIndex + 1];
            }
        }
        if (info != null && info.length() > 0) {
            showText(info, delay, false);
        }
    }

    public final void addItem(int index, int count, boolean showMsg, int showTime) {
        // 单种物品最多 20 个
        if (index >= 0 && index < GameCanvas.itemCounts.length) {
            if (GameCanvas.itemCounts[index] < 20 - count) {
                GameCanvas.itemCounts[index] += count;
            } else {
                GameCanvas.itemCounts[index] = 20;
            }
            if (showMsg) {
                showText("获得：" + GameCanvas.itemNames[index] + " x " + count, showTime, false);
            }
        }
    }

    private final void removeItem(int index, int count) {
        if (GameCanvas.itemCounts[index] < count) {
            GameCanvas.itemCounts[index] = 0;
        } else {
            GameCanvas.itemCounts[index] -= count;
        }
    }

    private final void clearItemSlot(int roleIndex, int state) {
        // 职责: state 为 0 时卸下角色全部装备栏物品，否则整体丢弃
        if (state == 0) {
            for (int i = 0; i < GameCanvas.equipSlotCount; i++) {
                byte itemID = GameCanvas.equipped[roleIndex][i];
                game.applyEffect(roleIndex, itemID, i, -1);
                GameCanvas.equipped[roleIndex][i] = -1;
                if (itemID >= 0) removeItem(itemID, 1);
            }
        } else {
            game.restoreDefaultEquipment(roleIndex);
        }
    }

    private final int findSpriteIndex(int typeIndex, int fromAllNpcs) {
        // fromAllNpcs 为 0 时在队伍列表中查找，否则在全部NPC中查找
        SparseArray npcs = GameCanvas.levelItems;
        if (fromAllNpcs == 0) {
            npcs = GameCanvas.party;
        }
        for (int i = 0; i < npcs.size(); i++) {
            if (typeIndex == ((Sprite) npcs.get(i)).typeIndex) {
                return i;
            }
        }
        return -1;
    }

    private final int findNpcIdByName(String title) {
        for (int i = 0; i < GameCanvas.levelItems.size(); i++) {
            if (title.equals(((Sprite) GameCanvas.levelItems.get(i)).title)) {
                return ((Sprite) GameCanvas.levelItems.get(i)).typeIndex;
            }
        }
        return -1;
    }

    public final Sprite getNpcById(int npcId) {
        try {
            if (npcId < 0) return null;
            for (int i = 0; i < GameCanvas.levelItems.size(); i++) {
                if (((Sprite) GameCanvas.levelItems.get(i)).typeIndex == npcId) {
                    return (Sprite) GameCanvas.levelItems.get(i);
                }
            }
            return null;
        } catch (Exception ex) {
            System.out.println("getNpc(int id)");
            return null;
        }
    }

    public final Sprite getNpcByName(String title) {
        for (int i = 0; i < GameCanvas.levelItems.size(); i++) {
            if (((Sprite) GameCanvas.levelItems.get(i)).title.equals(title)) {
                return (Sprite) GameCanvas.levelItems.get(i);
            }
        }
        return null;
    }

    private final void setNpcInParty(int id, boolean follow, int level) {
        // 职责: NPC 加入或离开队伍，并重排队员位置
        if (follow) {
            int index = findSpriteIndex(id, 1);
            if (index < 0) return;
            Sprite npc = (Sprite) GameCanvas.levelItems.get(index);
            npc.inParty = true;
            int size = GameCanvas.party.size();
            if (size > 1) {
                // 队伍按类型编号排序
                if (((Sprite) GameCanvas.party.get(size - 1)).typeIndex > npc.typeIndex) {
                    Sprite npc2 = (Sprite) GameCanvas.party.get(size - 1);
                    GameCanvas.party.remove(size - 1);
                    GameCanvas.party.add(npc);
                    GameCanvas.party.add(npc2);
                } else {
                    GameCanvas.party.add(GameCanvas.levelItems.get(index));
                }
            } else {
                GameCanvas.party.add(GameCanvas.levelItems.get(index));
            }
            GameCanvas.levels[id] = level;
            setVarValue("R" + id, 2);
            game.refreshUnit(id);
        } else {
            int index = findSpriteIndex(id, 0);
            if (index < 0) return;
            GameCanvas.party.remove(index);
            int levelItemIndex = findSpriteIndex(id, 1);
            ((Sprite) GameCanvas.levelItems.get(levelItemIndex)).inParty = false;
            ((Sprite) GameCanvas.levelItems.get(levelItemIndex)).moved = false;
            setVarValue("R" + id, 0);
        }
        for (int i = 1; i < GameCanvas.party.size(); i++) {
            Sprite npc = (Sprite) GameCanvas.party.get(i);
            npc.x = game.statValues[i * 4][0];
            npc.y = game.statValues[i * 4][1];
            npc.facing = (byte) game.statValues[i * 4][2];
        }
    }

    // NPC 按当前等级加入或离开队伍
    private final void setNpcInPartyLevel(int index, boolean follow) {
        setNpcInParty(index, follow, GameCanvas.levels[index]);
    }

}
