/**
 * Moves an actor between random points inside its area. onIdle counts values[17] down from
 * attribute 17 and, at zero, picks a target point inside getAreaRect and switches to STATE_MOVE.
 * onMove at once returns to STATE_IDLE and restarts the countdown. update gives way when
 * tryStartScript succeeds, and otherwise runs the handler for states 0, 1 and 4.
 */
public final class IdleUnit extends Actor {
    /**
     * Rows are states and columns are directions; the WALK_TO state index 4 needs the fifth row.
     */
    private static short[][] stateActions = { { 0, 0, 1, 2 }, { 3, 3, 4, 5 },
            { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 3, 3, 4, 5 } };

    public final void onInit() {
        this.values = new short[18];

        this.values[17] = this.attributes[17];
        // The step length uses the animation for the first facing of state 1.
        this.values[14] = SpriteSheet.animations[this.attributes[6]]
                .stepFor(stateActions[1][0]);
    }

    public final void onStateChanged() {
        super.setAnimation(stateActions[attributes[3]][attributes[15]]);
    }

    public final boolean update() {
        if (this.tryStartScript()) {
            return false;
        }
        switch (this.attributes[3]) {
            case IdleUnit.STATE_IDLE:
                this.onIdle();
                return true;

            case IdleUnit.STATE_MOVE:
                this.onMove();
                return true;

            case IdleUnit.STATE_WALK_TO:
                this.chase();
                return true;

            default:
                return false;
        }
    }

    public final void onIdle() {
        // While flag 0x10 is clear nothing happens, not even the countdown.
        if (!this.hasFlag(IdleUnit.FLAG_VISIBLE)) {
            return;
        }
        // With attribute 17 at 3, the calls see 3, 2, 1 and then 0, so a target is picked on the
        // fourth call, and x is drawn between rect entries 0 and 2, y between 1 and 3.
        if (this.values[17] == 0) {
            Actor lx = this;
            short[] rect = lx.getAreaRect();
            lx.values[IdleUnit.PARAM_TARGET_X] = (short) GraphicsUtil
                    .randomInRange(rect[0], rect[2]);
            lx.values[IdleUnit.PARAM_TARGET_Y] = (short) GraphicsUtil
                    .randomInRange(rect[1], rect[3]);
            this.setState((short) IdleUnit.STATE_MOVE);
        }

        if (this.values[17] > 0) {
            this.values[17]--;
        }
    }

    public final void onMove() {
        this.setState((short) IdleUnit.STATE_IDLE);
        this.values[17] = this.attributes[17];
    }

    public static final short STATE_IDLE = 0;
    public static final short STATE_MOVE = 1;
    public static final short STATE_WALK_TO = 4;

    public static final short PARAM_TARGET_X = 15;
    public static final short PARAM_TARGET_Y = 16;

    public static final short FLAG_VISIBLE = 0x10;
}
