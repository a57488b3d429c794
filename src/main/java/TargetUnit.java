/*
 * Runs a companion unit, loaded from a stream, that stays near its holder Level, wanders, and
 * strikes the leader actor. update counts down a lifetime in values[19], calling the holder's
 * dismissLeader when it runs out, then dispatches on state: 9 returns to the holder, 0 idles, 1
 * wanders and 5 attacks. Distances to the holder are compared as squared values, 100 for close and
 * 1600 for far. The skills read by load can push their type-2 effects onto the holder or take them
 * off again.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TargetUnit extends Actor {
    /**
     * This is the holder the unit follows and whose stats the skills change; only load sets it.
     */
    private Level target = null;
    /**
     * This is the actor onAttack faces and swings at, so it must be non-null before state 5 runs.
     */
    private Actor leader = null;
    /**
     * These are the skills read by load, and the passive-skill methods skip null entries.
     */
    public Animation[] frames = null;

    /**
     * Activates each type-2 skill on the holder, then calls recalcStats once after all of them.
     */
    public final void applyPassiveSkills() {
        for (byte b = 0; b < this.frames.length; b++) {
            if (this.frames[b] == null || this.frames[b].getType() != 2) {
                continue;
            }
            this.frames[b].activate(this.target);
        }
        this.target.recalcStats();
    }

    /**
     * For type-2 skills whose data[0] is 1 or 2, buffs are read in pairs and only the even entries
     * are used as buff ids; {3, x, 5, y} removes 3 and 5, using data[2]. Null or empty buff lists
     * are skipped, and no recalcStats follows.
     */
    public final void removePassiveSkills() {
        for (byte b = 0; b < this.frames.length; b++) {
            if (this.frames[b] == null || this.frames[b].getType() != 2) {
                continue;
            }
            Animation aobj = this.frames[b];
            Actor lx = this.target;
            Animation obj = aobj;
            short a[];
            if ((a = aobj.getBuffs()) == null || a.length == 0) {
                continue;
            }
            switch (obj.data[0]) {
                case 1:
                case 2:
                    for (byte b1 = 0; b1 < a.length; b1 += 2) {
                        lx.removeBuffOf((byte) a[b1], (byte) obj.data[2], (short) 0);
                    }
                    break;
            }
        }
    }

    public final void draw(Graphics graphics, int pX, int pY) {
        if (Game.gameState != 3) {
            return;
        }
        super.draw(graphics, pX, pY);
        // The first name for type values[13] is drawn 30 pixels above the draw point.
        TextRenderer.drawString(graphics, GameData.npcNames[this.values[13]][0], pX, pY - 30, 33, 0);
    }

    public final boolean update() {
        // the remaining lifetime drops by one every 1000 ticks
        if (this.counter-- <= 0) {
            this.counter = 1000;
            this.values[19]--;
            if (this.values[19] <= 0) {
                // When values[19] is at or below zero after the decrement, the holder gets
                // dismissLeader(-1).
                this.target.dismissLeader((byte) -1);
            }
        }
        // idleTicks advances on every call, before the state handlers read it.
        this.idleTicks++;
        switch (this.attributes[3]) {
            // In state 9 the unit faces the holder and steps toward it. A blocked step compares
            // sidestep costs to the left and right.
            case 9:
                TargetUnit lu = this;
                if (lu.attributes[15] != lu.directionTo(lu.target)) {
                    lu.setDirection(lu.directionTo(lu.target));
                }
                if (!lu.tryMove(lu.attributes[15])) {
                    short dl = (short) lu.getLeftDir();
                    short dr = (short) lu.getRightDir();
                    short pl = lu.sidestepCost(lu.attributes[15], dl);
                    short pr = lu.sidestepCost(lu.attributes[15], dr);
                    // 127 from both probes means neither turn helps, so it is put on the target's
                    // position.
                    if (pl == 127 && pr == 127) {
                        lu.setPosition(lu.target.attributes[8], lu.target.attributes[9]);
                    } else {
                        // The cheaper side is taken only if the holder lies that way; otherwise
                        // the unit is placed on the holder, and ties go right.
                        if (pl < pr) {
                            if (lu.liesToward(lu.target, dl)) {
                                lu.tryMove(dl);
                            } else {
                                lu.setPosition(lu.target.attributes[8], lu.target.attributes[9]);
                            }
                        } else if (lu.liesToward(lu.target, dr)) {
                            lu.tryMove(dr);
                        } else {
                            lu.setPosition(lu.target.attributes[8], lu.target.attributes[9]);
                        }
                    }
                }
                // Within a squared distance of 100, which is 10 units, it stops following, enters
                // state 1 and turns right.
                if (!lu.isTargetFar((short) 100)) {
                    lu.setState((short) 1);
                    lu.setDirection((short) lu.getRightDir());
                }
                break;
            case 0:
                this.onIdle();
                break;
            case 1:
                this.onMove();
                break;
            case 5:
                this.onAttack();
                break;
        }
        return false;
    }

    public final void onAttack() {
        Actor pTarget = this.leader;
        // A leader without flag 128 ends the attack at once in state 0.
        if (!pTarget.hasFlag(128)) {
            this.setState((short) 0);
            return;
        }
        // It re-aims at the start of the state and after each finished swing.
        if (this.idleTicks == 0 || this.isFinished()) {
            this.setDirection(this.directionTo(pTarget));
        }
        if (this.isEventFrame()) {
            this.stepForward();
            switch (this.runEvents()) {
                case 1: {
                    TargetUnit lu = this;
                    // Here only the overlap is tested. A miss advances the frame with delay 0, and
                    // a hit sets delay to 10.
                    if (!GraphicsUtil.rectsIntersect(lu.getAttackRect(),
                            pTarget.getFrameData())) {
                        lu.advanceFrame();
                        lu.delay = 0;
                    } else {
                        lu.delay = 10;
                    }
                }
                    break;
                case 2:
                    this.delay = 10;
                    break;
            }
        }
        Actor.playScreenEffect((byte) this.getFrameHitType(),
                this.hasStatus(2));
        if (this.isFinished()) {
            // After a finished swing it heads back in state 9 when the holder is more than 40
            // units away. Otherwise it swings again while the leader lies in the arc given by 270
            // and 30, with attackVariant going 0, 1, 2 and back to 0.
            if (this.isTargetFar((short) 1600)) {
                this.setState((short) 9);
                return;
            }
            Actor lx = this;
            if (GraphicsUtil.hitsArc(Actor.dirToAngle(lx.attributes[15]),
                    lx.attributes[8], lx.attributes[9], 270, 30,
                    pTarget.attributes[8], pTarget.attributes[9])) {
                this.attackVariant = (byte) (++this.attackVariant % 3);
                this.setDirection(this.directionTo(pTarget));
                this.onStateChanged();
            } else {
                this.setState((short) 0);
            }
        }
    }

    /**
     * This uses the same indexing as in Hero: a group of four entries per variant, offset by
     * facing.
     */
    public final void onStateChanged() {
        byte dir = 0;
        switch (this.attributes[3]) {
            case 5:
                dir = this.attackVariant;
                break;

            case 6:
                dir = this.hurtVariant;
                break;
        }
        this.setAnimation(FrameTable.frameSets[this.attributes[3]][(dir << 2)
                + (int) this.attributes[15]]);
    }

    /**
     * value is a squared threshold, where 100 is 10 units and 1600 is 40. dx 30 and dy 30 give
     * 1800, which counts as far for 1600.
     */
    private boolean isTargetFar(short value) {
        short dx = (short) (this.target.attributes[8] - this.attributes[8]);
        short dy = (short) (this.target.attributes[9] - this.attributes[9]);
        if (Math.abs(dx * dx + dy * dy) > value) {
            return true;
        } else {
            return false;
        }
    }

    public final void onIdle() {
        if (!this.hasStatus(16) && !this.hasStatus(32) && !this.hasStatus(64)) {
            // A far holder sets state 9 but the method carries on, so after 15 idle ticks a roll
            // above 30 can replace it with state 1, turning left on an odd roll and right on an
            // even one.
            if (this.isTargetFar((short) 1600)) {
                this.setState((short) 9);
            }
            if (this.idleTicks < 15) {
                return;
            }
            byte rnd = GraphicsUtil.randomPercent();
            if (rnd > 30) {
                if ((rnd & 1) != 0) {
                    this.setDirection((short) this.getLeftDir());
                } else {
                    this.setDirection((short) this.getRightDir());
                }
                this.setState((short) 1);
            }
        }
    }

    public final void onMove() {
        // A blocked step turns left and ends the call without a roll.
        if (!this.tryMove(this.attributes[15])) {
            this.setDirection((short) this.getLeftDir());
            return;
        }
        byte rnd = GraphicsUtil.randomPercent();
        if (this.isTargetFar((short) 1600)) {
            this.setState((short) 9);
        } else {
            TargetUnit lu = this;
            short dx = (short) (lu.target.attributes[8] - lu.attributes[8]);
            short dy = (short) (lu.target.attributes[9] - lu.attributes[9]);
            int len = Math.abs(dx * dx + dy * dy);
            // Closer than 10 units it faces away from the holder. Otherwise a roll above 85 stops
            // it, and a roll of 81 to 85 turns it right on odd and left on even.
            if (len < 100) {
                this.setDirection((short) Actor.reverseDir(this
                        .directionTo(this.target)));
            } else if (rnd > 85) {
                this.setState((short) 0);
            } else if (rnd > 80) {
                if ((rnd & 1) == 1) {
                    this.setDirection((short) this.getRightDir());
                } else {
                    this.setDirection((short) this.getLeftDir());
                }
            }
        }
    }

    /**
     * A marker byte of -1 returns null. Otherwise the attributes, the values, a count byte and
     * that many skills follow, in that order. values needs at least 20 entries because update uses
     * index 19, and a negative count makes the array allocation throw.
     */
    public static final TargetUnit load(DataInputStream pStream, Level pHolder) throws IOException {
        if (pStream.readByte() == -1) {
            return null;
        }

        TargetUnit pUnit = new TargetUnit();
        pUnit.target = pHolder;
        pUnit.attributes = GraphicsUtil.readShorts(pStream);
        pUnit.values = GraphicsUtil.readShorts(pStream);

        byte count = pStream.readByte();
        pUnit.frames = new Animation[count];
        for (int i = 0; i < count; i++) {
            pUnit.frames[i] = ItemFactory.readSkill(pStream);
        }

        return pUnit;
    }
}
