/*
 * Holds one battle participant or effect: its sprite, animation position and, for fight units,
 * combat stats. The first constructor chooses by index, taking a fight unit's name, sprite and
 * stat row when the index is below the fight-name count, or else a skill effect sprite; the second
 * loads a sprite by key. Sprites are reused from the shared imageCache when present. scaleToLevel
 * sets stats and rewards from a level, update steps the sprite each tick, setState restarts an
 * animation and draw paints the current frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int index;
    public Sprite2 animation;
    public String name;
    public boolean knockedOut;
    /**
     * Index into the sprite's anims; setState writes it and resets frame.
     */
    public byte state;
    /**
     * Position within the current state's frames list, not the sprite frame id itself.
     */
    public byte frame;
    /**
     * Set by update once a state 3 or 4 animation reports its end, and cleared by setState.
     */
    public boolean finished;
    public int timer;
    public int goldReward;
    public int unitKind;
    public int maxHitPoints;
    public int screenX;
    public int magicPoints;
    int maxMagicPoints;
    public int hitPoints;
    public int screenY;
    public int gaugeSpeed;
    public int expReward;
    public int attackPower;
    public int defensePower;

    public Actor(int actorIndex) {
        this.index = actorIndex;
        int totalUnitTypes = GameCanvas.fightNames.length;
        if (this.index < totalUnitTypes) {
            this.name = GameCanvas.fightNames[this.index];
            this.loadAnimation();
            // Units 0 to 2 take no stats from getUnitStat and keep zeros.
            if (this.index > 2) {
                this.unitKind = GameCanvas.getUnitStat(this.index, 1);
                this.hitPoints = GameCanvas.getUnitStat(this.index, 2);
                this.maxHitPoints = GameCanvas.getUnitStat(this.index, 3);
                this.magicPoints = GameCanvas.getUnitStat(this.index, 4);
                this.maxMagicPoints = GameCanvas.getUnitStat(this.index, 5);
                this.attackPower = GameCanvas.getUnitStat(this.index, 6);
                this.defensePower = GameCanvas.getUnitStat(this.index, 7);
                this.gaugeSpeed = GameCanvas.getUnitStat(this.index, 8);
            }
        } else {
            // Indices at or past the fight-name count select skill entries offset by that count;
            // with 10 names, index 12 reads entry 2 of skillDescB and skillDescC.
            if (GameCanvas.imageCache.containsKey(GameCanvas.skillDescC[this.index - totalUnitTypes])) {
                this.animation = (Sprite2) GameCanvas.imageCache.get(GameCanvas.skillDescC[this.index - totalUnitTypes]);
            } else {
                String params = GameCanvas.skillDescB[this.index - totalUnitTypes];
                String key = GameCanvas.skillDescC[this.index - totalUnitTypes];
                String[] fields = GameUtil.splitString(params, ';');
                this.animation = GameCanvas.loadAnimation(key, fields);
                GameCanvas.imageCache.put(key, this.animation);
                fields = null;
            }
        }
    }

    public Actor(int actorId, String params, String key) {
        // The stored index is actorId plus 100, so actorId 5 gives index 105.
        this.index = actorId + 100;
        if (GameCanvas.imageCache.containsKey(key)) {
            this.animation = (Sprite2) GameCanvas.imageCache.get(key);
        } else {
            String[] fields = GameUtil.splitString(params, ';');
            this.animation = GameCanvas.loadAnimation(key, fields);
            GameCanvas.imageCache.put(key, this.animation);
        }
    }

    private final void loadAnimation() {
        String key = GameCanvas.fightDescA[this.index];
        if (GameCanvas.imageCache.containsKey(key)) {
            this.animation = (Sprite2) GameCanvas.imageCache.get(key);
        } else {
            String[] fields = GameUtil.splitString(GameCanvas.fightDescB[this.index], ';');
            // A null split result is taken as one field holding the whole description string.
            if (fields == null) {
                fields = new String[1];
                fields[0] = GameCanvas.fightDescB[this.index];
            }

            this.animation = GameCanvas.loadAnimation(key, fields);
            fields = null;
            // only sprites inside the fight range are cached
            int minIndex = ScriptRunner.fightSpriteInfo[2];
            int maxIndex = ScriptRunner.fightSpriteInfo[3];
            if (this.index >= minIndex && this.index <= maxIndex) {
                GameCanvas.imageCache.put(key, this.animation);
            }
        }
    }

    public final void draw(Graphics g, int x, int y) {
        try {
            // frame picks an entry of the state's frame list, and that entry names the sprite
            // frame group to paint; a bad state or frame is caught and printed so drawing carries
            // on.
            int frameIndex = this.animation.anims[this.state].frames[this.frame];
            this.animation.paintGroup(g, frameIndex, x, y);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void scaleToLevel(int level) {
        // Averages the first party.size() entries of GameCanvas.levels with integer division.
        int totalLevel = 0;
        for (int i = 0; i < GameCanvas.party.size(); i++) {
            totalLevel += GameCanvas.levels[i];
        }

        int averageLevel = totalLevel / GameCanvas.party.size();
        // The level is raised to at least the party average and never lowered.
        if (level < averageLevel) {
            level = averageLevel;
        }

        // Kinds other than 0, 1 and 2 keep their stats, and only the rewards below change.
        switch (this.unitKind) {
            case 0:
                // This adds to hitPoints itself, so calling the method twice raises it
                // twice. For kind 0 at level 3, hitPoints grows by 32 and attackPower is 61.
                this.maxHitPoints = this.hitPoints += (level - 1) * 16;
                this.attackPower = 55 + (level - 1) * 3;
                this.defensePower = 25 + (level - 1) * 2;
                this.gaugeSpeed = 7 + (level - 1) / 9;
                break;
            case 1:
                // For kind 1 at level 4, hitPoints grows by 36, attackPower is 77, defensePower 28
                // and gaugeSpeed 8 + 3/6 = 8.
                this.maxHitPoints = this.hitPoints += (level - 1) * 12;
                this.attackPower = 65 + (level - 1) * 4;
                this.defensePower = 22 + (level - 1) * 2;
                this.gaugeSpeed = 8 + (level - 1) / 6;
                break;
            case 2:
                this.maxHitPoints = this.hitPoints += (level - 1) * 13;
                this.attackPower = 55 + (level - 1) * 3;
                this.defensePower = 30 + (level - 1) * 3;
                this.gaugeSpeed = 8 + (level - 1) / 7;
        }

        // This works out to 80 + 6*level - average; level 3 with average 3 gives 95.
        this.expReward = 80 + (level << 2) - (averageLevel - (level << 1));
        // nextInt() % 15 lies in -14..14, so the factor is 86..114 over 200, roughly halving the
        // value; 95 becomes 47 with a zero roll.
        this.expReward = (GameCanvas.random.nextInt() % 15 + 100) * this.expReward / 200;
        // Level 3 gives 20 + 6/3 = 22, then a factor of 91..109 percent is applied; a zero roll
        // keeps 22.
        this.goldReward = 20 + (level << 1) / 3;
        this.goldReward = (GameCanvas.random.nextInt() % 10 + 100) * this.goldReward / 100;
    }

    public final void update() {
        // A knocked-out actor holds its current frame.
        if (!this.knockedOut) {
            switch (this.state) {
                case 0:
                case 1:
                case 2:
                    // In looping states advanceFrame works on the sprite, and the new position is
                    // read back from its frameIndex.
                    this.animation.advanceFrame(this.state, this.frame);
                    this.frame = this.animation.frameIndex;
                    break;
                case 3:
                case 4:
                    // For states 3 and 4 a true result marks the end; frame then keeps its last
                    // value so the final pose holds, and finished stays true until setState.
                    this.finished = this.animation.advanceFrame(this.state, this.frame);
                    if (!this.finished) {
                        this.frame = this.animation.frameIndex;
                    }
                    break;
                case 5:
                    this.animation.advanceFrame(this.state, this.frame);
                    this.frame = this.animation.frameIndex;
            }
        }
    }

    public final void setState(int newState) {
        this.state = (byte) newState;
        // Frame and timer restart at zero because the old position may not exist in the new
        // state's frame list.
        this.frame = 0;
        this.timer = 0;
        this.finished = false;
    }

    public final void release() {
        if (this.animation != null) {
            this.animation.release();
            this.animation = null;
        }
        this.state = 0;
        this.frame = 0;
        this.timer = 0;
    }

    public final int getStepCount() {
        return this.animation.anims[this.state].stepCount;
    }
}
