/*
 * Drives a moving object whose per-frame work runs from draw, while update always returns true and
 * does nothing else. Objects outside Game.viewRect go to updateFlags; the others move by a
 * velocity in values[0..1] that changes by values[2..3], then test nearby actors for hits.
 * values[8] holds motion flags: 32 stops the object in state 8 when it meets a colliding tile, 2
 * lets it keep hitting after a hit, and 16 limits state 8 to onReset. Entering state 8 plays the
 * animation in values[7], or calls updateFlags when that is -1.
 */
import javax.microedition.lcdui.Graphics;

public final class MoverUnit extends Actor
{
    public final void onInit()
    {
        this.values = new short[10];
    }

    private boolean hasMotionFlag(int f)
    {
        if ((this.values[8] & f) != 0) {
            return true;
        }
        return false;
    }

    public final boolean update()
    {
        return true;
    }

    public final void onReset() {
        if (this.isFinished()) {
            this.updateFlags();
        }
    }

    public final void onMove() {
        // Position moves by the current velocity before the velocity changes; a velocity of 4 with
        // values[2] at -1 moves 4, then 3, then 2.
        int x = attributes[8] + values[0];
        int y = attributes[9] + values[1];
        attributes[8] = (short)x;
        attributes[9] = (short)y;
        values[0] += values[2];
        values[1] += values[3];

        if (hasMotionFlag(32) && TileMap.getCollision(attributes[8], attributes[9]) != 0) {
            setState((short)8);
        }
    }

    public final void onAttack() {
        // Hits are tested only on the event frame while Game.gameState is 3.
        if (isEventFrame() && Game.gameState == 3) {
            short[] rect = getFrameData();
            // searchList limits the test to a slice of drawFrontIndices found from rect entries 3
            // and 1, each widened by 32.
            int i = Game.searchList((short)(rect[3] + 32), Game.drawFrontIndices, Game.drawFrontCount);
            int l = Game.searchList((short)(rect[1] - 32), Game.drawFrontIndices, Game.drawFrontCount);
            Object obj = null;
            for (; i < l; i++) {
                Actor lx = Game.actors[Game.drawFrontIndices[i]];
                // With values[4] at 0, it hits actors that have class flag 1 and lack flag 64,
                // with buffs from Game.hero. Otherwise it hits actors whose attribute 1 is 0, with
                // buffs from the actor at index values[4].
                if (values[4] == 0) {
                    if (lx.hasClassFlag(1) != true || lx.hasFlag(64) != false || GraphicsUtil.rectsIntersect(rect, lx.getFrameData()) != true) {
                        continue;
                    }
                    Game.hero.applyBuffs(lx);
                    attackActor(lx, (byte)1);
                } else {
                    if (lx.attributes[1] != 0 || !GraphicsUtil.rectsIntersect(rect, lx.getFrameData())) {
                        continue;
                    }
                    Game.actors[values[4]].applyBuffs(lx);
                    attackActor(lx, (byte)1);
                }
                // Without motion flag 2, the first hit moves it to state 8 and ends the scan.
                if (hasMotionFlag(2) != true) {
                    setState((short)8);
                    break;
                }
            }
            return;
        }
    }

    public final void onStateChanged() {
        switch (attributes[3]) {
            case 8:
                if (values[7] != -1) {
                    super.setAnimation(values[7]);
                }
                else {
                    updateFlags();
                }
                return;

            default:
                super.setAnimation(attributes[7]);
                return;
        }
    }

    public final void draw(Graphics g, int pX, int pY)
    {
        MoverUnit ly = this;
        if (!GraphicsUtil.rectsIntersect(ly.getFrameData(), Game.viewRect)) {
            ly.updateFlags();
        } else if (!ly.hasMotionFlag(16)) {
            ly.onReset();
            ly.onMove();
            ly.onAttack();
        } else {
            switch (ly.attributes[3]) {
                case 8:
                    ly.onReset();
                    break;

                default:
                    ly.onMove();
                    ly.onAttack();
                    break;
            }
        }

        super.draw(g, pX, pY);
    }
}
