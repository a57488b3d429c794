/*
 * Tracks one timed effect attached to an Actor; update runs it each tick and draw shows it. All
 * per-unit state lives in stats. Entry 0 is the kind, which selects both the effect branch and the
 * GameData.buffStats row. Entry 1 is the level fed to getPower, entry 2 a tick counter, entry 3 an
 * animation argument for draw, and entry 4 a bit set read through hasFlag. Flag 1 sends kinds 0 to
 * 7 down the first branch of update, flag 2 enables onHit, flag 4 records that a one-time change
 * was applied, and flag 8 stops the countdown.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {

    public short[] stats = null;

    public static final byte[] codeTable = {38, 39, 40, 41, 42, 43, 44, 45, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 50, 51, 48, 49, -1};
    /**
     * The Actor that owns this unit; update and draw read and change its values, attributes and
     * status bits.
     */
    public Actor world = null;

    /**
     * Animation state handed to the sprite draw call together with stats[3].
     */
    public short[] animState = null;


    /**
     * Detaches the unit by clearing the applied flag and dropping world and stats, so update, draw
     * and the flag methods must not run on it afterwards.
     */
    public final void release() {
        clearFlag((short) 4);
        world = null;
        stats = null;
    }


    public final void update() {
        if (hasFlag((short) 1)) {
            // Kind 0 holds status bit 64 on the owner. The first update adds the bit. Later
            // updates end the unit as soon as the bit is gone or, without flag 8, when the timer
            // runs out; the timer is decremented only while the bit is still set.
            if (stats[0] == 0) {
                if (!hasFlag((short) 4)) {
                    setFlag((short) 4);
                    world.addStatus(64);
                    return;
                }
                if (!world.hasStatus(64) || !hasFlag((short) 8) && stats[2]-- <= 0) {
                    world.removeStatus(64);
                    world.removeBuff(this);
                    return;
                }
                return;
            }
            if (stats[0] == 1) {
                int i = 0;
                // Damage is values[0]*power/128 whenever stats[2] is a multiple of 24. At level 2
                // power is 5, so values[0] of 640 loses 640*5>>7 = 25 HP. Nothing is shown or
                // taken when the result rounds to 0.
                if (stats[2] % 24 == 0 && (i = (world.values[0] * getPower()) >> 7) > 0) {
                    Game.effects.showText(String.valueOf(i), (byte) 17, world.attributes[8], (short) (world.attributes[9] - 30));
                    world.changeHp((short) -i);
                }
            } else if (stats[0] == 2) {
                if (!hasFlag((short) 4)) {
                    setFlag((short) 4);
                    // The cut happens once because flag 4 is set first. Level 0 gives power 20, so
                    // values[14] of 100 drops by 100*20>>7 = 15.
                    world.values[14] -= ((world.values[14] * getPower()) >> 7);
                }
            } else if (stats[0] == 3) {
                if (!hasFlag((short) 4)) {
                    setFlag((short) 4);
                    world.addStatus(16);
                    return;
                }
                if (!hasFlag((short) 8) && stats[2]-- <= 0) {
                    world.removeStatus(16);
                    world.removeBuff(this);
                    return;
                }
                return;
            } else if (stats[0] == 4) {
                if (!hasFlag((short) 4)) {
                    setFlag((short) 4);
                    world.addStatus(32);
                    return;
                }
                if (!hasFlag((short) 8) && stats[2]-- <= 0) {
                    world.removeStatus(32);
                    world.removeBuff(this);
                    return;
                }
                return;
            } else if (stats[0] == 5) {
                if (stats[2] % 12 == 0) {
                    // Every 12 ticks, damage is stats[2]/4 plus values[1]*power/256, so it shrinks
                    // as the timer falls. For example, stats[2] 48, level 0 and values[1] 512 give
                    // 12 + 2 = 14.
                    int i = (stats[2] >> 2) + ((world.values[1] * getPower()) >> 8);
                    Game.effects.showText(String.valueOf(i), (byte) 17, world.attributes[8], (short) (world.attributes[9] - 30));
                    world.changeHp((short) -i);
                    if (world.values[0] <= 0) {
                        world.setState((short) 8);
                    }
                }
            } else if (stats[0] == 6) {
                if (!hasFlag((short) 4)) {
                    setFlag((short) 4);
                    world.values[5] -= ((world.values[5] * getPower()) >> 7);
                }
            } else if (stats[0] == 7) {
                if (!hasFlag((short) 4)) {
                    setFlag((short) 4);
                    for (byte b = 4; b < 11; b++)
                        world.values[b] -= ((world.values[b] * getPower()) >> 7);
                }
            }
            // The post-decrement means the check sees the old value. Starting from 2, the unit
            // survives two updates and is removed on the third.
            if (!hasFlag((short) 8) && stats[2]-- <= 0) {
                world.removeBuff(this);
                return;
            }
            return;
        }
        // Units without flag 1 take the branches below, most of which raise one owner value once
        // by power/128 of itself. With the default power of 22 at level 0, values[4] of 256 rises
        // by 256*22>>7 = 44.
        if (stats[0] == 9 || stats[0] == 31) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                world.values[4] += ((world.values[4] * getPower()) >> 7);
            }
        } else if (stats[0] == 10) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                world.values[6] += ((world.values[6] * getPower()) >> 7);
            }
        } else if (stats[0] == 11 || stats[0] == 32) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                world.values[5] += ((world.values[5] * getPower()) >> 7);
            }
        } else if (stats[0] == 12) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                world.values[7] += ((world.values[7] * getPower()) >> 7);
            }
        } else if (stats[0] == 13) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                // Kinds 13, 23, 24, 25, 29 and 35 change the global hero's modifiers array, not
                // the owner's, whatever unit they are on.
                Game.hero.modifiers[6] += getPower();
            }
        } else if (stats[0] == 14) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                world.values[10] += ((world.values[10] * getPower()) >> 7);
            }
        } else if (stats[0] == 15) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                world.values[9] += ((world.values[9] * getPower()) >> 7);
            }
        } else if (stats[0] == 17) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                for (byte b = 4; b < 11; b++)
                    world.values[b] += ((world.values[b] * getPower()) >> 7);
            }
        } else if (stats[0] == 18) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                world.values[1] += ((world.values[1] * getPower()) >> 7);
            }
        } else if (stats[0] == 19) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                world.values[3] += ((world.values[3] * getPower()) >> 7);
            }
        } else if (stats[0] == 20) {
            if (hasFlag((short) 8))
                stats[2] = (short) ((stats[2] <= 0) ? 120 : --stats[2]);
            if (stats[2] % 24 == 0) {
                world.changeHp(getPower());
            }
        } else if (stats[0] == 21) {
            if (hasFlag((short) 8))
                stats[2] = (short) ((stats[2] <= 0) ? 120 : --stats[2]);
            if (stats[2] % 24 == 0) {
                world.addStatus(getPower());
            }
        } else if (stats[0] == 22) {
            if (hasFlag((short) 8))
                stats[2] = (short) ((stats[2] >= 120) ? 0 : ++stats[2]);
            if (stats[2] % 24 == 0) {
                Game.hero.changeEnergy(getPower());
            }
        } else if (stats[0] == 23) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                Game.hero.modifiers[7] += getPower();
            }
        } else if (stats[0] == 24) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                Game.hero.modifiers[5] += getPower();
            }
        } else if (stats[0] == 25) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                Game.hero.modifiers[4] += getPower();
            }
        } else if (stats[0] == 26) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                world.values[14] += ((world.values[14] * getPower()) >> 7);
            }
        } else if (stats[0] == 29) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                Game.hero.modifiers[3] += getPower();
            }
        } else if (stats[0] == 30) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                // Kind 30 adds the power, which equals the level, to values[8] rather than a
                // fraction of it.
                world.values[8] += getPower();
            }
        } else if (stats[0] == 33) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                // Sets the timer of each flag-1 unit on the owner to 1, so each one ends on its
                // second update after this. The owner keeps flag 2048 until this unit's own timer
                // runs out.
                for (byte b = (byte) (world.buffs.length - 1); b >= 0; b = (byte) (b - 1)) {
                    if (world.buffs[b] != null && world.buffs[b].hasFlag((short) 1))
                        world.buffs[b].stats[2] = 1;
                }
                world.setFlag(2048);

                return;
            }
            if (!hasFlag((short) 8) && stats[2]-- <= 0) {
                world.clearFlag(2048);
                world.removeBuff(this);
                return;
            }
            return;
        } else if (stats[0] == 34) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                world.addStatus(8);
                for (byte b = 4; b < 11; b++)
                    world.values[b] += ((world.values[b] * getPower()) >> 7);
                return;
            }
            // After its first update, kind 34 has no timer. Each update takes 5 from the hero's
            // values[23], and the unit and status 8 are removed once that value reaches 0 or
            // below.
            if ((Game.hero.values[23] -= 5) <= 0) {
                world.removeStatus(8);
                world.removeBuff(this);
                return;
            }
            return;
        } else if (stats[0] == 35) {
            if (!hasFlag((short) 4)) {
                setFlag((short) 4);
                Game.hero.modifiers[1] -= getPower();
            }
        }

        // Shared countdown for the kinds without flag 1 that did not return above, with the same
        // post-decrement timing.
        if (!hasFlag((short) 8) && stats[2]-- <= 0)
            world.removeBuff(this);
    }


    public final void onHit(Actor actor) {

        if (hasFlag((short) 2)) {

            // Chance is (10+level)*2 scaled by modifiers[6]/128. At level 0 with modifiers[6] 128
            // that is 20. It is compared with randomPercent() using <=.
            if (GraphicsUtil.randomPercent() <= (short) ((10 + stats[1]) << 1) * (Game.hero.modifiers[6]) >> 7) {

                // Kinds 0 to 7 put a unit of the same kind and level on the struck actor, passing
                // 1 as the third argument.
                switch (stats[0]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        actor.addBuff((byte) stats[0], (byte) stats[1], (short) 1);
                        break;
                    case 8:
                        // Kind 8 heals the owner by values[4]*power/128, doubled when the owner
                        // has status 4. Level 0 gives power 10, so values[4] of 128 heals 10, or
                        // 20 with that status.
                        if (world.hasStatus(4))
                            world.changeHp((short) ((world.values[4] * getPower()) >> 6));
                        else
                            world.changeHp((short) ((world.values[4] * getPower()) >> 7));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    public final void draw(Graphics g) {
        // Draws only while Game.gameState is 3, stats[3] is not negative and buffStats entry 0 for
        // this kind is positive, at the owner's position minus the camera offset.
        if (Game.gameState == 3) {
            if (stats[3] < 0) return;
            if (GameData.buffStats[stats[0]][0] > 0) {
                SpriteSheet.animations[Game.fxId].draw(g, stats[3], animState, world.attributes[8] - Game.cameraX, world.attributes[9] - Game.cameraY, (world.attributes[15] == 1));
            }
        }
    }

    public final short getDuration() {
        // Entry [3] shifted left 4 with low bits 6, in ticks. Entry 2 gives 38; a negative entry
        // gives -1, a buff that never runs out.
        return GameData.buffStats[stats[0]][3] < 0 ? -1 : (short) ((GameData.buffStats[stats[0]][3] << 4) | 0x06);
    }


    /**
     * Maps kind and level to a strength; kinds without a case use 22 + 2*level.
     */
    private final short getPower() {
        switch (stats[0]) {
            case 1:
                return (short) (3 + stats[1]);
            case 2:
                return (short) (20 + (stats[1] * 3));
            case 5:
                return (short) (1 + stats[1]);
            case 6:
                return (short) (20 + (stats[1] * 3));
            case 7:
                return (short) (20 + stats[1]);
            case 8:
                // Addition binds before the shift here, so this is (5 + level)*2. Level 3 gives
                // 16, while kind 13 at level 3 gives 5 + 6 = 11.
                return (short) (5 + stats[1] << 1);
            case 13:
                return (short) (5 + (stats[1] << 1));
            case 20:
                return (short) (5 + (stats[1] << 2));
            case 21:
                return (short) (2 + (stats[1] << 1));
            case 22:
                return stats[1];
            case 29:
                // Kind 29 at level 1 gives 32 + 16 = 48.
                return (short) (32 + (stats[1] << 4));
            case 30:
                return stats[1];
            case 34:
                return (short) (20 + stats[1]);
            case 35:
                return (short) (35 + (stats[1] << 2));
        }
        return (short) (22 + (stats[1] << 1));
    }


    public final void clearFlag(short flag) {
        stats[4] = (short) (stats[4] & ~4);
    }


    public final void setFlag(short flag) {
        // ORs the given bits into stats[4].
        stats[4] = (short) (stats[4] | flag);
    }


    public final boolean hasFlag(short flag) {
        // A flag of 0 always counts as set; otherwise any bit shared with stats[4] is enough.
        return (flag == 0 || (stats[4] & flag) != 0);
    }

}
