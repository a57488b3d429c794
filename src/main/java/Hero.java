/*
 * Runs an actor that builds its stats from a level curve, roams near its spawn point, pursues and
 * attacks Game.hero, and pays out experience and a possible drop when it dies. onInit fills values
 * from Actor.computeCurve, after which values[0] is the amount changeHp adjusts (capped by
 * values[1]), values[11] the experience reward, values[12] the level and values[13] the type
 * index. update lets the base class run first and handles only states 9 and 10 itself. The on*
 * handlers move the actor between states through setState, with attribute 42 choosing between
 * passive and aggressive behaviour.
 */
import javax.microedition.lcdui.Graphics;

public class Hero extends Actor {
    public final void onInit()
    {
        // values is rebuilt on every init; slots 12 and 13 are seeded from attributes 34 and 33
        // because computeCurve reads them.
        this.values = new short[20];
        this.values[13] = this.attributes[33];
        this.values[12] = this.attributes[34];
        int i = this.values[12];
        // The level is shifted by Game.getLevelOffset before the curve is built: a random part that
        // grows with the hero's level, plus the stage bonus.
        i += Game.getLevelOffset();
        this.values[12] = (short)i;
        short aCur[] = Actor.computeCurve(this.values[12], this.values[13]);
        // The curve fills values from index 0 up to its own length, so any of slots 12 and 13 it
        // covers are replaced as well.
        System.arraycopy(aCur, 0, this.values, 0, aCur.length);
        // A cap of 32767, the largest short, raises attribute 43 by one, and changeHp shifts every
        // hit right by that count; with attribute 43 at 1 a hit of -10 becomes -5.
        if (this.values[1] == 32767) {
            this.attributes[43]++;
        }
        // The actor starts full, with values[0] set to the cap from the curve.
        this.values[0] = this.values[1];
        // This must follow the attribute setup because it reads attribute 6 to choose the sprite
        // sheet.
        this.initMoveSpeed();
        this.allocBuffs((byte)12);
        // Attributes 31 and 32 each name an optional starting buff, and a value outside 0 to 12,
        // such as -1, skips it.
        if ((int)this.attributes[31] >= 0 && (int)this.attributes[31] <= 12) {
            this.addBuff((byte)this.attributes[31], (byte)this.attributes[44], (short)8);
        }
        if ((int)this.attributes[32] >= 0 && (int)this.attributes[32] <= 12) {
            this.addBuff((byte)this.attributes[32], (byte)this.attributes[44], (short)8);
        }
        Actor lx = this;
        // values[13] must be a valid row index into GameData.npcDrops.
        short drops[] = GameData.npcDrops[lx.values[13]];
        // Each drop id becomes a bit in flags, a byte, so ids must stay below 8 or the bit is
        // lost.
        for (byte b = 0; b < drops.length; b++) {
            // Bits are ORed, so a duplicate id sets its bit only once; drops {1, 3} give 0b1010.
            lx.flags |= (1 << drops[b]);
        }
    }

    /**
     * Stores in values[14] the step length for the first frame of frame set 1 on the sprite sheet
     * named by attribute 6, so values must already exist.
     */
    public final void initMoveSpeed()
    {
        this.values[14] = SpriteSheet.animations[this.attributes[6]].stepFor(FrameTable.frameSets[1][0]);
    }

    /**
     * Each frame-set row holds groups of four entries, one per facing in attribute 15, and the
     * group is the attack variant in state 5, the hurt variant in state 6 and 0 otherwise; state
     * 5, variant 2, facing 1 uses entry (2 << 2) + 1 = 9.
     */
    public void onStateChanged()
    {
        byte dir = 0;
        switch (this.attributes[3]) {
            case 5:
                dir = this.attackVariant;
                break;

            case 6:
                dir = this.hurtVariant;
                break;
        }
        setAnimation(FrameTable.frameSets[this.attributes[3]][(dir << 2) + (int)this.attributes[15]]);
    }

    /**
     * Buffs tick on every call. When super.update returns true this returns true at once, and for
     * any state other than 9 or 10 it returns false.
     */
    public boolean update() {
        this.updateBuffs();
        if (super.update()) {
            return true;
        }
        switch (this.attributes[3]) {
            // With idleTicks at zero or the animation finished, state 9 only turns to face the
            // hero. Otherwise it attacks when in range, or steps forward and drops to state 10
            // when blocked, or to state 0 once the hero leaves sight.
            case 9:
                {
                    Hero lu = this;
                    if (lu.idleTicks != 0 && !lu.isFinished()) {
                        if (lu.inAttackRange(Game.hero)) {
                            lu.setDirection(lu.directionTo(Game.hero));
                            lu.attackVariant = lu.pickAttackVariant();
                            lu.setState((short)5);
                        } else if (!lu.tryMove(lu.attributes[15])) {
                            lu.setState((short)10);
                        } else if (!lu.inSightRange(Game.hero)) {
                            lu.setState((short)0);
                        }
                    } else {
                        lu.setDirection(lu.directionTo(Game.hero));
                    }
                    return true;
                }
            // When liesToward reports the hero along its facing, state 10 turns to the reverse
            // direction. Out of sight it turns left or right by the parity of idleTicks and then
            // enters state 1.
            case 10:
                {
                    Actor lx = this;
                    if (this.inSightRange(Game.hero)) {
                        if (lx.liesToward(Game.hero, lx.attributes[15])) {
                            lx.setDirection((short)Actor.reverseDir((int)lx.attributes[15]));
                        } else if (!lx.tryMove(lx.attributes[15])) {
                            lx.setState((short)0);
                        }
                    } else {
                        lx.setDirection((lx.idleTicks & 1) == 0 ? (short)lx.getLeftDir() : (short)lx.getRightDir());
                        lx.setState((short)1);
                    }
                    return true;
                }
            default:
                return false;
        }
    }

    public void onIdle() {
        // It acts only when none of statuses 16, 32 and 64 is set and at least 10 idle ticks have
        // passed.
        if (!this.hasStatus(16) && !this.hasStatus(32) && !this.hasStatus(64)) {
            if (this.idleTicks < 10) {
                return;
            }
            byte rnd = GraphicsUtil.randomPercent();
            switch (this.attributes[42]) {
                case 0:
                    // Passive actors wander toward their spawn point in about one tick in five.
                    if (rnd > 80) {
                        this.setDirection(this.directionTo(this.startX, this.startY));
                        this.setState((short)1);
                    }
                    break;
                default:
                    if (this.inSightRange(Game.hero)) {
                        this.setState((short)9);
                    } else {
                        // A roll of 60 or below keeps it idle and halves idleTicks, so it must
                        // wait before the next roll; 14 becomes 7, which is under the threshold of
                        // 10.
                        if (rnd <= 60) {
                            this.idleTicks >>= 1;
                            return;
                        }
                        short dir = this.directionTo(this.startX, this.startY);
                        // A clear run of more than 2 toward the spawn point is taken directly.
                        // Otherwise it faces the spawn point first, so the left, right and back
                        // directions below are taken from that heading.
                        if (this.probeDistance(dir) > 2) {
                            this.setDirection(dir);
                            this.setState((short)1);
                            return;
                        }
                        this.setDirection(dir);
                        short left = (short)this.getLeftDir();
                        short right = (short)this.getRightDir();
                        byte dl = this.probeDistance(left);
                        byte dr = this.probeDistance(right);
                        // When both sides are blocked it turns back; otherwise it takes the freer side.
                        if (dl < 2 && dr < 2) {
                            this.setDirection((short)this.getBackDir());
                        } else if (dl > dr) {
                            this.setDirection(left);
                        } else {
                            this.setDirection(right);
                        }
                        this.setState((short)1);
                    }
                    break;
            }
        }
    }

    public void onMove() {
        // None of these checks returns, so a later setState in the same call can replace an
        // earlier one.
        if (!this.tryMove(this.attributes[15])) {
            this.setState((short)0);
        }
        switch (this.attributes[42]) {
            case 0:
                break;
            default:
                if (this.inSightRange(Game.hero)) {
                    this.setState((short)9);
                }
                break;
        }

        // At the end of the animation a roll above 35 stops it. Otherwise it turns left on an even
        // roll and right on an odd one.
        if (this.isFinished()) {
            byte rnd = GraphicsUtil.randomPercent();
            if (rnd > 35) {
                this.setState((short)0);
                return;
            }
            this.setDirection((rnd & 1) == 0 ? (short)this.getLeftDir() : (short)this.getRightDir());
        }
    }

    /**
     * Attributes 27 to 30 act as rising thresholds on a percent roll. With 25, 50, 75 and 100, a
     * roll of 60 gives variant 2, and a roll at or above attribute 30 falls back to 0.
     */
    public final byte pickAttackVariant() {
        byte rng = GraphicsUtil.randomPercent();
        if (rng < this.attributes[27]) {
            return 0;
        }
        if (rng < this.attributes[28]) {
            return 1;
        }
        if (rng < this.attributes[29]) {
            return 2;
        }
        if (rng < this.attributes[30]) {
            return 3;
        }
        return 0;
    }

    public void onAttack()
    {
        // On the event frame, runEvents decides the follow-up. Result 1 tests for a hit, result 2
        // sets delay to 10 and any other result leaves delay alone.
        if (this.isEventFrame()) {
            this.removeStatus(4);
            this.removeStatus(2);
            this.stepForward();
            switch (this.runEvents()) {
                case 1:
                    // A miss advances the frame and clears delay. A hit sets delay to 10, which
                    // lets a chaining actor move on to its next variant below.
                    if (!this.reachesTarget()) {
                        this.advanceFrame();
                        this.delay = 0;
                        break;
                    }
                    this.delay = 10;
                    break;

                case 2:
                    this.delay = 10;
                    break;
            }
        }
        // This runs on every frame, not only on the event frame.
        Actor.playScreenEffect((byte)this.getFrameHitType(), this.hasStatus(2));
        if (this.isFinished()) {
            this.setDirection(this.directionTo(Game.hero));
            // With attribute 42 at 3 the actor chains variants up to 3 while the hero stays in
            // sight and delay is above 0. onStateChanged is called directly so the state stays 5
            // and only the animation changes. After variant 3, or with no delay, it returns to
            // state 9, and any other actor goes back to state 0.
            if (this.attributes[42] == 3 && this.inSightRange(Game.hero)) {
                if (this.delay > 0 && this.attackVariant < 3) {
                    this.attackVariant++;
                    this.onStateChanged();
                } else {
                    this.setState((short)9);
                }
            } else {
                this.setState((short)0);
            }
        }
    }

    public void onHurt()
    {
        // Hurt variants 4 to 6 fold back to 1 to 3.
        if (this.hurtVariant > 3) {
            this.hurtVariant -= 3;
        }
        // stepBack(false) runs on every hurt frame.
        this.stepBack(false);
        // When the hurt animation ends it resumes the chase in state 9, unless one of statuses 16,
        // 32 or 64 sends it to state 0.
        if (this.idleTicks > 0 && this.isFinished()) {
            if (!this.hasStatus(16) && !this.hasStatus(32) && !this.hasStatus(64)) {
                this.setState((short)9);
            } else {
                this.setState((short)0);
            }
        }
    }

    /**
     * Tests whether pActor's position lies in an arc around this actor's facing, with attributes
     * 19 and 20 as the arc arguments; inAttackRange does the same with attributes 26 and 25.
     */
    public final boolean inSightRange(Actor pActor) {
        return GraphicsUtil.hitsArc(Actor.dirToAngle(this.attributes[15]),
                this.attributes[8], this.attributes[9],
                this.attributes[19],this.attributes[20],
                pActor.attributes[8], pActor.attributes[9]);
    }

    public final boolean inAttackRange(Actor target) {
        int d = Actor.dirToAngle(this.attributes[15]);
        return GraphicsUtil.hitsArc(d, this.attributes[8], this.attributes[9], this.attributes[26],this.attributes[25], target.attributes[8], target.attributes[9]);
    }

    /**
     * Buffs pass on only when attackActor reports success, but the overlap alone makes the result
     * true.
     */
    public final boolean reachesTarget() {
        short[] rect = this.getAttackRect();
        if (GraphicsUtil.rectsIntersect(rect, Game.hero.getFrameData())) {
            if (this.attackActor(Game.hero, (byte)0)) {
                this.applyBuffs(Game.hero);
            }
            return true;
        }
        return false;
    }

    public final void onDeath() {
        // Buffs are cleared on the first death tick, and the effect plays on tick 8.
        if (this.idleTicks == 0) {
            this.clearBuffs();
        } else if (this.idleTicks == 8) {
            Game.effects.play(Game.fxId, (short)57, this.attributes[8], this.attributes[9], (short)4);
        }

        if (this.idleTicks > 0 && this.isFinished()) {
            Actor pc = Game.hero;
            Actor lx = this;
            // The full reward is paid when the hero's level is at or below this actor's. Otherwise
            // one eighth is taken off per level of gap: a reward of 80 with a gap of 3 gives 80 -
            // (240 >> 3) = 50, and a gap of 8 or more gives nothing.
            short dc = (short)(pc.values[12] - lx.values[12]);
            if (dc > 0) {
                short mask = (short)(lx.values[11] - (dc * lx.values[11] >> 3));
                if (mask > 0) {
                    Game.hero.addExp(mask);
                }
            }
            else {
                Game.hero.addExp(lx.values[11]);
            }

            // Spawns a copy of the drop template record at this position only when the roll beats
            // attribute 36.
            if (Game.dropTemplateId >= 0 && lx.attributes[35] >= 0 && GraphicsUtil.randomPercent() < lx.attributes[36]) {
                Actor copy = Game.spawnActor(Game.actorInfos[Game.dropTemplateId]);
                copy.attributes[8] = lx.attributes[8];
                copy.attributes[9] = lx.attributes[9];
                // The same random value below 7 is written to attribute 35 here and to values[0]
                // of the copy.
                short skill = (short)GraphicsUtil.randomBelow(7);
                lx.attributes[35] = skill;
                copy.values[0] = skill;
            }
            this.updateFlags();
        }
    }

    /**
     * The first call with attribute 5 non-negative only sets flag 64 and clears flag 16. Any later
     * call, or any call with attribute 5 negative, clears flags 16, 64 and 8, sets flag 128, loads
     * counter with attribute 18 times 8 when that is positive, and counts a kill for type
     * values[13].
     */
    public final void updateFlags() {
        if (((this.attributes[5] >= 0 ? 1 : 0) & (!this.hasFlag(64) ? 1 : 0)) != 0) {
            this.clearFlag(16);
            this.setFlag(64);
        } else {
            if (this.attributes[18] > 0) {
                this.counter = (short)(this.attributes[18] << 3);
            }
            this.clearFlag(16);
            this.clearFlag(64);
            this.clearFlag(8);
            this.setFlag(128);
            Game.hero.killCounts[this.values[13]]++;
        }
    }

    /**
     * Beyond the base drawing, an actor with attribute 42 at 3 writes its attribute 1 into
     * targetIndex.
     */
    public final void draw(Graphics g, int pX, int pY)
    {
        super.draw(g, pX, pY);
        if (this.attributes[42] == 3) {
            targetIndex = this.attributes[1];
        }
    }


    /**
     * Negative deltas are shifted by attribute 43, floored at 0, and clear status 64. Zero and
     * positive deltas heal up to the cap in values[1].
     */
    public final void changeHp(short delta)
    {
        if (delta < 0) {
            // The shift rounds toward minus infinity, so even a hit of -1 still costs at least 1.
            this.values[0] += delta >> this.attributes[43];
            if (this.values[0] < 0) {
                this.values[0] = 0;
            }
            this.removeStatus(64);

        }
        else
        {
            this.values[0] += delta;

            if (this.values[0] > this.values[1]) {
                this.values[0] = this.values[1];
            }
        }
    }
}
