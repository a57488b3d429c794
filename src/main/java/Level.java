/*
 * Player-controlled actor. Each tick it turns key input into a queued action, runs the attack,
 * cast, dash and charge states, resolves hits and damage, and keeps level, experience, equipment,
 * inventory and skill state. update reads input into nextAction and actionTarget, and the idle and
 * move callbacks and the state 9–11 branches act on these by calling superSetState. onStateChanged
 * then picks the animation from the new state, a per-state variant and the facing. Stats live in
 * the values array, where recalcStats rebuilds values[0..11] from level, base attributes 17–21 and
 * equipped items while keeping current HP and MP. onInit must run first, because it allocates
 * every array the other methods index.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Level extends Actor {
    /**
     * One counter per NPC stat row, sized in onInit to GameData.npcStats.length.
     */
    public short[] killCounts = null;
    /**
     * Action queued by update for this tick: -1 none, 1 walk, 2 dash, 3 attack, 4 cast, 5 charge.
     * onIdle maps these to states 1, 9, 5, 10 and 11.
     */
    private short nextAction;
    /**
     * Direction to face for nextAction, or -1 when there is none.
     */
    private short actionTarget;
    /**
     * Item ids for the seven equipment slots, with -1 for an empty slot. Slot 0 also feeds
     * refreshStatusFlags.
     */
    public int[] slotIds = null;
    /**
     * Row 0 maps each skill key index to an index into animations. A -1 entry means no skill is
     * bound, which handleInput treats as consumed input with no cast.
     */
    public int[][] slotTable = null;
    /**
     * Fixed-point multipliers where 128 means 1.0, applied as value * modifier >> 7.
     * resetModifiers restores the defaults and leaves index 2 untouched.
     */
    public short[] modifiers = null;
    /**
     * Three counters, each kept at 9999 or below by addResource.
     */
    public short[] resources = null;
    public Animation[] animations = null;
    public TargetUnit[] targets = null;
    /**
     * Inventory keyed by String.valueOf(item id).
     */
    public Hashtable items = null;
    public int playTime = 1;
    public int mode;
    private Animation currentSkill;
    public TargetUnit leader;
    /**
     * Result of the last skill key: -1 for no cast, otherwise the animation row used in state 10.
     * The value 5 marks the energy-spend path of a kind-3 skill.
     */
    private byte castVariant;
    public byte selectedIndex;
    /**
     * Charge sub-phase in state 11: 0 is the wind-up, 1 is holding, 2 is the release strike.
     */
    private byte chargePhase;
    public byte tier;
    /**
     * Next value handed to equipment entries in addItem; it only grows.
     */
    public short nextId;

    public static byte initFlag;
    
    static {
		initFlag = 0;
    }
    
    public Level() {
    	mode = 0;
    	currentSkill = null;
    	leader = null;
    	castVariant = 0;
    	selectedIndex = -1;
    	chargePhase = 0;
    	nextId = 0;
    	tier = 0;
    }
    
    /**
     * Builds a fresh level-1 character, and the order matters because later methods index these
     * arrays. values[12] starts at 0 in the new array and base attributes 17–21 start at 9. The
     * single levelUp call raises them to 1 and 10, after which HP and MP are filled to their
     * maxima.
     */
    public final void onInit() {
    	this.allocBuffs((byte)12);
    	this.resetMessages();
		this.slotTable = new int[2][4];
		for (byte i = 0; i < 2; ++i) {
		    for (byte j = 0; j < 4; ++j) {
		    	this.slotTable[i][j] = -1;
		    }
		}
		// Seven slots, matching the seven-slot loop in recalcStats.
		this.slotIds = new int[7];
		for (byte i = 0; i < this.slotIds.length; ++i) {
		    this.slotIds[i] = -1;
		}
		this.targets = new TargetUnit[4];
		this.resources = new short[3];
		this.items = new Hashtable();
		this.resetModifiers();
		this.initAnimations();
		this.values = new short[25];
		this.values[11] = 0;
		this.values[23] = 0;
		this.values[24] = 1000;
		for (byte i = 17; i <= 21; ++i) {
		    this.values[i] += 9;
		}
		this.levelUp((short)1);
		this.values[0] = this.values[1];
		this.values[2] = this.values[3];
		this.refreshStat();
		this.killCounts = new short[GameData.npcStats.length];
	}    
    
    /**
     * values[14] becomes the step length that tryMove passes to moveStep. It is taken from the
     * current sprite sheet's animation for state 1, column 0.
     */
    public final void refreshStat() {
    	// A save is read on the main menu, where no sprite sheet is loaded; the saved step stays.
    	if (SpriteSheet.animations[this.attributes[6]] != null) {
    		this.values[14] = SpriteSheet.animations[this.attributes[6]].stepFor(FrameTable.animIds[1][0]);
    	}
    }
    
    /**
     * Defaults are 128 (×1) for indices 0, 1, 4, 5, 6 and 7, and 256 (×2) for index 3, which
     * attackActor uses as the critical multiplier. The array is allocated only on the first call,
     * so later calls reset it in place.
     */
    public final void resetModifiers() {
		if (this.modifiers == null) {
		    this.modifiers = new short[8];
		}
		this.modifiers[0] = 128;
		this.modifiers[1] = 128;
		this.modifiers[4] = 128;
		this.modifiers[3] = 256;
		this.modifiers[5] = 128;
		this.modifiers[6] = 128;
		this.modifiers[7] = 128;
    }
    
    /**
     * Slots 0–3 always hold skills 0–3. When npcStats[0][3] is non-negative, slots 4–7 are filled
     * from the (skill id, level) pairs at npcStats[0][3..10]; for example, slot 5 takes its id
     * from index 5 and its level from index 6. Skills of type 2 are activated at once.
     */
    private void initAnimations() {
		Animation[] array = new Animation[GameData.npcStats[0][3] >= 0 ? 8 : 4];
		for (int i = 0; i < 4; ++i) {
		    array[i] = ItemFactory.createSkill((short)i);
		}
		for (int i = 0; i < 4; ++i) {
		    if (GameData.npcStats[0][3] >= 0) {
		    	array[i + 4] = ItemFactory.createSkill(GameData.npcStats[0][3 + (i << 1)]);
		    	array[i + 4].data[2] = GameData.npcStats[0][4 + (i << 1)];
		    }
		}
		this.animations = array;
		for (int i = 0; i < this.animations.length; ++i) {
		    if (this.animations[i].getType() == 2) {
		    	this.animations[i].activate(this);
		    }
		}
    }
    
    /**
     * Returns false only when the counter is already at 9999. Otherwise it adds and clamps, so
     * 9990 + 20 stores 9999 and returns true.
     */
    public final boolean addResource(final byte index, final short amount) {
		if (this.resources[index] >= 9999) {
		    return false;
		}
		this.resources[index] += amount;
		if (this.resources[index] > 9999) {
		    this.resources[index] = 9999;
		}
		return true;
    }
    
    /**
     * Messages and buff icons are drawn after the body so they appear on top.
     */
    public final void draw(final Graphics graphics, final int x, final int y) {
		super.draw(graphics, x, y);
		this.drawMessages(graphics, x, y);
		this.drawBuffs(graphics);
    }
    
    public final void setState(final short state) {
        super.setState(state);
    }    
    
    /**
     * The animation id is FrameTable.animIds[state][variant * 4 + facing]. The variant comes from
     * attackVariant, hurtVariant, castVariant or chargePhase for states 5, 6, 10 and 11, and is 0
     * otherwise. For example, state 5 with attackVariant 2 and facing 1 gives column 9.
     */
    public final void onStateChanged() {
		byte step = 0;
		switch (this.attributes[3]) {
		    case 5: {
		    	step = this.attackVariant;
			break;
		    }
		    case 6: {
		    	step = this.hurtVariant;
			break;
		    }
		    case 10: {
		    	step = this.castVariant;
			break;
		    }
		    case 11: {
		    	step = this.chargePhase;
			break;
		    }
		}
		super.setAnimation(FrameTable.animIds[this.attributes[3]][(step << 2) + this.attributes[15]]);
    }
    
    /**
     * Unless in state 8, each tick clears the queued action, reads keys when none of statuses 16,
     * 32 or 64 is set, and ticks the combo delay, skill cooldowns and buffs. If super.update does
     * not take the tick, states 9, 10 and 11 are driven here and true is returned; otherwise
     * false.
     */
    public final boolean update() {
		if (this.attributes[3] != 8) {
		    // Cleared every tick, so a queued action lasts only one tick.
		    this.actionTarget = (this.nextAction = -1);
		    if (!this.hasStatus(16) && !this.hasStatus(32) && !this.hasStatus(64)) {
				switch (this.attributes[3]) {
				    case 0:
				    case 1: {
						// Skill and menu keys take priority. A true return stops the other checks
						// even when nothing was cast, and a cast switches to state 10 at once.
						if (this.handleInput()) {
						    if (this.castVariant >= 0) {
						    	this.nextAction = 4;
						    	this.actionTarget = this.attributes[15];
						    	this.superSetState((short)10);
						    }
						    break;
						}
						// Checks run in this order, so fire beats dash and a double tap beats a
						// held direction.
						if (KeyState.isPressed(16384)) {
						    this.nextAction = 3;
						    this.actionTarget = this.attributes[15];
						    break;
						}
						if (KeyState.isDoubleTapped(1)) {
						    this.nextAction = 2;
						    this.actionTarget = ACTOR_DIRECTION_UP;
						    break;
						}
						if (KeyState.isDoubleTapped(2)) {
						    this.nextAction = 2;
						    this.actionTarget = ACTOR_DIRECTION_DOWN;
						    break;
						}
						if (KeyState.isDoubleTapped(4)) {
						    this.nextAction = 2;
						    this.actionTarget = ACTOR_DIRECTION_LEFT;
						    break;
						}
						if (KeyState.isDoubleTapped(8)) {
						    this.nextAction = 2;
						    this.actionTarget = ACTOR_DIRECTION_RIGHT;
						    break;
						}
						if (KeyState.isHeld(1)) {
						    this.nextAction = 1;
						    this.actionTarget = ACTOR_DIRECTION_UP;
						    break;
						}
						if (KeyState.isHeld(2)) {
						    this.nextAction = 1;
						    this.actionTarget = ACTOR_DIRECTION_DOWN;
						    break;
						}
						if (KeyState.isHeld(4)) {
						    this.nextAction = 1;
						    this.actionTarget = ACTOR_DIRECTION_LEFT;
						    break;
						}
						if (KeyState.isHeld(8)) {
						    this.nextAction = 1;
						    this.actionTarget = ACTOR_DIRECTION_RIGHT;
						    break;
						}
						break;
				    }
				    // During an attack or while hurt, only a skill cast can interrupt.
				    case 5:
				    case 6: {
						if (this.handleInput() && this.castVariant >= 0) {
						    this.nextAction = 4;
						    this.actionTarget = this.attributes[15];
						    this.superSetState((short)10);
						    break;
						}
						break;
				    }
				    // While dashing, fire queues an attack that is started below with variant 3.
				    case 9: {
						if (this.handleInput()) {
						    if (this.castVariant >= 0) {
						    	this.nextAction = 4;
						    	this.actionTarget = this.attributes[15];
						    	this.superSetState((short)10);
						    }
						    break;
						}
						if (KeyState.isPressed(16384)) {
						    this.nextAction = 3;
						    this.actionTarget = this.attributes[15];
						    break;
						}
						break;
				    }
				    // Charging continues only while fire stays held; nextAction 5 is what the
				    // charge phases test.
				    case 11: {
						if (KeyState.isHeld(16384)) {
						    this.nextAction = 5;
						    this.actionTarget = this.attributes[15];
						    break;
						}
						break;
				    }
				}
			}
	
		    // The delay does not count down during an attack (state 5), so fire presses inside the
		    // combo window keep building attackVariant.
		    if (this.delay > 0 && this.attributes[3] != 5) {
		    	--this.delay;
		    }
		    // count down the skill cooldowns
		    for (byte i = (byte)this.animations.length; i > 0; --i) {
				if (this.animations[i - 1].data[5] > 0) {
				    --this.animations[i - 1].data[5];
				}
		    }
		    this.updateBuffs();
		}
		if (super.update()) {
		    return true;
		}
		switch (this.attributes[3]) {
		    case 9: {
				switch (this.nextAction) {
				    case 3: {
						// A dash attack always uses variant 3, the last combo step.
						this.attackVariant = 3;
						this.superSetState((short)5);
						break;
				    }
				    case 4: {
						this.superSetState((short)10);
						break;
				    }
				    default: {
						if (this.isFinished()) {
						    this.superSetState((short)0);
						    break;
						}
						this.stepForward();
						break;
				    }
				}
				return true;
		    }
		    case 10: {
				this.extendStun((short)2);
				// A finished cast returns to idle. castVariant 0 and 1 also show popup pages 5 and
				// 6.
				if (this.isFinished() && this.idleTicks > 0) {
				    if (this.castVariant == 0) {
					Game.showPopup((byte)0, (byte)5);
				    }
				    else if (this.castVariant == 1) {
					Game.showPopup((byte)0, (byte)6);
				    }
				    this.currentSkill = null;
				    this.superSetState((short)0);
				}
				else {
				    // When data[0] is 0, the cast hits with the first buff of the skill whose
				    // buffStats column 2 is 1, at skill level data[2] with a 20% chance; if there
				    // is no such buff it hits without one (-2). When data[0] is 1, only the kind-3
				    // energy spend (castVariant 5) hits here.
				    switch (this.currentSkill.data[0]) {
					case 0: {
					    final short[] effectIds = this.currentSkill.getBuffs();
					    for (byte i = 0; i < effectIds.length; i += 2) {
							if (GameData.buffStats[effectIds[i]][2] == 1) {
							    this.performAction((byte)effectIds[i], (byte)this.currentSkill.data[2], (byte)20);
							    return true;
							}
					    }
					    this.performAction((byte)(-2), (byte)0, (byte)0);
					    break;
					}
					case 1: {
					    if (this.currentSkill.data[1] == 3 && this.castVariant == 5) {
						this.performAction((byte)(-2), (byte)0, (byte)0);
					    }
					    break;
					}
				    }
				}
				return true;
		    }
		    case 11: {
				// Phase 0 plays the wind-up and cancels to idle if fire is released. Phase 1 waits
				// for the release. Phase 2 strikes with buff 3 at level 5 and a 35% chance, then
				// resets to idle when the animation ends.
				switch (this.chargePhase) {
				    case 0: {
						if (this.isFinished()) {
						    ++this.chargePhase;
						    this.onStateChanged();
						    break;
						}
						if (this.nextAction != 5) {
						    this.superSetState((short)0);
						    break;
						}
						break;
				    }
				    case 1: {
						if (this.nextAction != 5) {
						    ++this.chargePhase;
						    this.onStateChanged();
						    break;
						}
						break;
				    }
				    case 2: {
						this.extendStun((short)1);
						this.performAction((byte)3, (byte)5, (byte)35);
						if (this.isFinished()) {
						    this.chargePhase = 0;
						    this.superSetState((short)0);
						    break;
						}
						break;
				    }
				}
				return true;
		    }
		}
		return false;
    }
    
    /**
     * Turns to actionTarget first, then starts the state for the queued action.
     */
    public final void onIdle() {
		if (this.actionTarget != -1 && this.attributes[15] != this.actionTarget) {
		    this.setDirection(this.actionTarget);
		}
		switch (this.nextAction) {
		    case 1: {
			this.superSetState((short)1);
			break;
		    }
		    case 2: {
			this.superSetState((short)9);
			break;
		    }
		    case 3: {
			// Pressing fire again within the delay window continues the combo.
			this.attackVariant = this.getStepValue();
			this.superSetState((short)5);
			break;
		    }
		    case 4: {
			this.superSetState((short)10);
			break;
		    }
		    case 5: {
			this.superSetState((short)11);
			// Charging always starts from the wind-up phase.
			this.chargePhase = 0;
			break;
		    }
		}
    }
    
    /**
     * While walking, no input returns to idle, while fire or a cast switches state. Movement
     * itself happens only when the state is still 1 after that.
     */
    public final void onMove() {
		switch (this.nextAction) {
		    case -1: {
			this.superSetState((short)0);
			break;
		    }
		    case 3: {
			this.attackVariant = this.getStepValue();
			this.superSetState((short)5);
			break;
		    }
		    case 4: {
			this.superSetState((short)10);
			break;
		    }
		}
		if (this.attributes[3] != 1) {
		    return;
		}
		if (this.actionTarget != -1 && this.attributes[15] != this.actionTarget) {
		    this.setDirection(this.actionTarget);
		}
		// blocked straight ahead: slide towards the side that is closer to free
		if (!this.tryMove(this.attributes[15])) {
		    final short left = (short)this.getLeftDir();
		    final short right = (short)this.getRightDir();
		    final short leftCost = this.sidestepCost(this.attributes[15], left);
		    final short rightCost = this.sidestepCost(this.attributes[15], right);
		    // A cost of 127 on both sides ends the move; ties choose the right side.
		    if (leftCost == 127 && rightCost == 127) {
				return;
		    }
		    if (leftCost < rightCost) {
				this.tryMove(left);
		    }
		    else {
				this.tryMove(right);
		    }
		}
    }
    
    /**
     * A normal attack hits with the actor's own buffs (-1) and returns to idle when the animation
     * ends.
     */
    public final void onAttack() {
		this.performAction((byte)(-1), (byte)0, (byte)0);
		if (this.isFinished()) {
		    this.superSetState((short)0);
		}
    }
    
    /**
     * Runs only on an animation event frame. Statuses 4 and 2, the crit and hit markers that
     * attackActor sets, are cleared first, so playScreenEffect sees only this frame's result.
     * buffId -1 applies the attacker's buffs and -2 applies none. Positive ids are rolled against
     * buffChance percent unless the target has flag 2048.
     */
    private void performAction(final byte buffId, final byte buffLevel, final byte buffChance) {
		if (this.isEventFrame()) {
		    this.removeStatus(4);
		    this.removeStatus(2);
		    this.stepForward();
		    switch (this.runEvents()) {
			case 1: {
			    final short[] attackPath = this.getAttackRect();
			    // Candidates come from the draw-ordered front list, between the indices searchList
			    // returns for the rect's edges offset by two tile heights.
			    final int first = Game.searchList((short)(attackPath[3] + (TileMap.instance.tileHeight << 1)), Game.drawFrontIndices, Game.drawFrontCount);
			    final int last = Game.searchList((short)(attackPath[1] - (TileMap.instance.tileHeight << 1)), Game.drawFrontIndices, Game.drawFrontCount);
			    for (int i = first; i < last; ++i) {
				Actor target;
				// A target must lack flags 64 and 128, have flag 8 and class flag 1, overlap the
				// hit box, and take the hit from attackActor.
				if ((target = Game.actors[Game.drawFrontIndices[i]]) != null && !target.hasFlag(64) && !target.hasFlag(128) && target.hasFlag(8) && target.hasClassFlag(1)
					&& GraphicsUtil.rectsIntersect(attackPath, target.getFrameData()) && this.attackActor(target, (byte)0)) {
				    Actor.targetIndex = target.attributes[1];
				    if (buffId == -1) {
					this.applyBuffs(target);
				    }
				    else if (buffId != -2 && buffId > 0 && !target.hasFlag(2048) && GraphicsUtil.randomPercent() < buffChance) {
					target.addBuff(buffId, buffLevel, (short)1);
				    }
				}
			    }
			    // With no hit, the frame is skipped ahead and the combo delay cleared, so a miss
			    // cannot chain.
			    if (!this.hasStatus(2)) {
				this.advanceFrame();
				this.delay = 0;
				break;
			    }
			}
			// an attack that keeps going falls through to the delay below
			case 2: {
			    // A delay of 10 is the window in which getStepValue continues the combo.
			    this.delay = 10;
			    break;
			}
		    }
		    Actor.playScreenEffect((byte)this.getFrameHitType(), this.hasStatus(2));
		}
    }
    
    /**
     * After the hurt animation the actor gains 10 energy and all variants reset, so the next
     * attack starts a new combo.
     */
    public final void onHurt() {
		this.extendStun((short)3);
		this.stepBack(false);
		if (this.isFinished()) {
		    this.changeEnergy((short)10);
		    this.superSetState((short)0);
		    this.hurtVariant = 0;
		    this.attackVariant = 0;
		    this.chargePhase = 0;
		}
    }
    
    /**
     * For example, delay 4 with attackVariant 1 gives 2, while delay 0 gives 0.
     */
    private byte getStepValue() {
		// Each repeated step within the delay window raises attackVariant by one, up to 3; otherwise it
		// starts again at 0.
		if (this.delay > 0 && this.attackVariant < 3) {
		    return ++this.attackVariant;
		}
		return 0;
    }
    
    /**
     * True only for states 0, 1, 3, 4 and 9.
     */
    public final boolean canAct() {
		switch (this.attributes[3]) {
		    case 0:
		    case 1:
		    case 3:
		    case 4:
		    case 9: {
				return true;
		    }
		    default: {
				return false;
		    }
		}
    }
    
    /**
     * Returns true when damage was dealt. Actors in state 8 are skipped. Class type 60 plays a
     * reaction only when attributes[7] is 0 and takes no damage.
     */
    public final boolean attackActor(final Actor actor, final byte dmgType) {
		if (actor.attributes[3] == 8) {
		    return false;
		}
		if (Game.classTypes[actor.attributes[0]] == 60) {
		    if (actor.attributes[7] == 0) {
			actor.setAnimation((short)1);
			actor.idleTicks = 0;
			actor.playHitEffect(false);
		    }
		    return false;
		}
		short damage = 0;
		short minDamage = 0;
		switch (dmgType) {
		    case 0: {
				final boolean sameFacing = actor.attributes[15] == this.attributes[15];
				// Hit chance is the attacker's values[10] minus the target's values[9], clamped to
				// 30–95%; for example, 70 − 20 = 50. A miss is possible only when the target faces
				// another way and has none of statuses 16, 32 or 64.
				short hitRate = (short)(this.values[10] - actor.values[9]);
				if (hitRate < 30) {
				    hitRate = 30;
				}
				else if (hitRate > 95) {
				    hitRate = 95;
				}
				if (!actor.hasStatus(64) && !actor.hasStatus(32) && !actor.hasStatus(16) && !sameFacing && GraphicsUtil.randomPercent() > hitRate) {
				    Game.effects.play(Game.fxId, (short)37, actor.attributes[8], (short)(actor.attributes[9] - 30), (short)4);
				    actor.extendStun((short)3);
				    return false;
				}
				switch (this.attributes[3]) {
					case 5:
					case 11: {
						// Attacks gain half of values[12] per combo step (attackVariant); e.g.
						// attack 40, level 10, step 2 gives 40+10-defence.
						damage = (short)(this.values[4] + (this.attackVariant * this.values[12] >> 1) - actor.values[5]);
					    // The floor keeps damage positive against high defence: one eighth of
					    // attack plus the combo step.
					    minDamage = (short)((this.values[4] >> 3) + this.attackVariant);
					    break;
					}
					case 10: {
					    // A cast hits for three times attack, so attack 40 against defence 30
					    // deals 90 with a floor of 5.
					    final short power = (short)(this.values[4] * 3);
					    minDamage = (short)(this.values[4] >> 3);
					    damage = (short)(power - actor.values[5]);
					    break;
					}
				}
				// Status 2 marks a landed hit for performAction.
				this.addStatus(2);
				short dealt = (short)((damage > minDamage) ? damage : minDamage);
				// Crit chance is values[8] percent. The default modifiers[3] of 256 doubles the
				// damage, so 30 becomes 60.
				if (GraphicsUtil.randomPercent() < this.values[8]) {
				    this.addStatus(4);
				    dealt = (short)(dealt * this.modifiers[3] >> 7);
				    actor.playHitEffect(true);
				    Game.effects.showText(String.valueOf(dealt), (byte)27, actor.attributes[8], (short)(actor.attributes[9] - 30));
				}
				else {
				    actor.playHitEffect(false);
				    Game.effects.showText(String.valueOf(dealt), (byte)17, actor.attributes[8], (short)(actor.attributes[9] - 30));
				}
				// Each hit adds 10 energy, before the scaling by modifiers[7].
				this.changeEnergy((short)10);
				actor.changeHp((short)(-dealt));
				if (actor.values[0] <= 0) {
				    actor.setState((short)8);
				}
				else if (actor.stunTimer == 0) {
				    actor.hurtVariant = (byte)this.getFrameType();
				    actor.setDirection(actor.directionTo(this));
				    actor.setState((short)6);
				}
				return true;
		    }
		    case 1: {
				// Magic damage is values[6] minus the target's values[7], floored at one eighth of
				// values[6]. It has no miss or crit roll and does not turn the target.
				short magicDamage = (short)(this.values[6] - actor.values[7]);
				final short minMagic = (short)(this.values[6] >> 3);
				this.addStatus(2);
				magicDamage = ((magicDamage > minMagic) ? magicDamage : minMagic);
				actor.playHitEffect(false);
				Game.effects.showText(String.valueOf(magicDamage), (byte)17, actor.attributes[8], (short)(actor.attributes[9] - 30));
				actor.changeHp((short)(-magicDamage));
				if (actor.values[0] <= 0) {
				    actor.setState((short)8);
				}
				else if (actor.stunTimer == 0) {
				    actor.hurtVariant = (byte)this.getFrameType();
				    actor.setState((short)6);
				}
				this.changeEnergy((short)10);
				return true;
		    }
		}
		return false;
    }
    
    /**
     * Gains are multiplied by modifiers[4] >> 7, so only whole multiples apply (128 gives ×1).
     * Nothing is gained in state 8 or at level 99.
     */
    public final void addExp(final short amount) {
		if (this.attributes[3] == 8) {
		    return;
		}
		if (this.values[12] >= 99) {
		    return;
		}
		this.values[15] += amount * (this.modifiers[4] >> 7);
		// Experience is read as unsigned 16 bits and spent on as many levels as it covers. For
		// example, 80 against a threshold that stays at 60 gives one level and leaves 20.
		int experience = this.values[15] & 0xFFFF;
		if (experience < this.values[11]) {
		    return;
		}
		while (experience >= this.values[11]) {
		    experience -= this.values[11];
		    this.levelUp((short)1);
		}
		this.values[15] = (short)experience;
		Game.effects.play(Game.fxId, (short)8, this.attributes[8], this.attributes[9], (short)4);
    }
    
    /**
     * Each call raises the level by exactly one, adds 1 to each base attribute 17–21 and 3 to
     * values[22], rebuilds stats, and refills HP and MP. Popup 2 shows only in game state 3, and
     * reaching 99 shows popup 3.
     */
    private void levelUp(final short levels) {
		if (this.values[12] >= 99) {
		    return;
		}
		++this.values[12];
		for (byte i = 17; i <= 21; ++i) {
		    ++this.values[i];
		}
		this.values[22] += 3;
		this.recalcStats();
		this.values[0] = this.values[1];
		this.values[2] = this.values[3];
		if (Game.gameState == 3) {
		    Game.showPopup((byte)0, (byte)2);
		}
		if (this.values[12] == 99) {
		    Game.showPopup((byte)1, (byte)3);
		}
    }
    
    /**
     * The curve for level values[12] and values[13] is copied over the start of values, and base
     * attributes add weighted shares. Equipped items then add their 12 stats, and each of
     * values[0..11] is floored at 1 and clamped. Current HP and MP are saved first and restored
     * afterwards, because the copy overwrites them.
     */
    public final void recalcStats() {
		final short hp = this.values[0];
		final short mp = this.values[2];
		final short[] expCurve = Actor.computeCurve(this.values[12], this.values[13]);
		System.arraycopy(expCurve, 0, this.values, 0, expCurve.length);
		this.refreshStat();
		this.resetModifiers();
		// each base attribute feeds derived stats as (stat index, weight / 128) pairs
		for (byte attribute = 17; attribute <= 21; ++attribute) {
		    short[] weights = null;
		    switch (attribute) {
		    case 17:
		    	weights = new short[] { 4, 100, 5, 50 };
		    	break;
		    case 18:
		    	weights = new short[] { 6, 100, 3, 1000, 7, 50 };
		    	break;
		    case 19:
		    	weights = new short[] { 9, 25, 5, 100 };
		    	break;
		    case 20:
		    	weights = new short[] { 7, 50, 1, 1000 };
		    	break;
		    case 21:
		    	weights = new short[] { 10, 50, 8, 17 };
		    	break;
		    }
		    for (byte i = 0; i < weights.length; i += 2) {
				// For example, attribute 17 at 20 adds 20·100>>7 = 15 to values[4] and 20·50>>7 =
				// 7 to values[5].
				this.values[weights[i]] += this.values[attribute] * weights[i + 1] >> 7;
		    }
		}
		for (byte slot = 0; slot < 7; ++slot) {
		    final Item item;
		    if ((item = this.getItem(this.slotIds[slot])) != null) {
				for (byte i = 0; i < 12; ++i) {
				    this.values[i] += item.stats[i];
				}
		    }
		}
		for (byte i = 0; i < 12; ++i) {
		    if (this.values[i] <= 0) {
				this.values[i] = 1;
		    }
		}
		this.clampStats();
		this.values[0] = hp;
		this.values[2] = mp;
		this.refreshStatusFlags();
    }
    
    /**
     * If there is a current leader, it is detached: flags 16 and 8 are cleared, flag 128 is set,
     * its passive skills are removed and leader becomes null. selectedIndex is reset to -1 in
     * every case.
     */
    public final void dismissLeader(final byte index) {
		final TargetUnit newLeader = null;
		if (this.leader != newLeader) {
		    if (newLeader == null) {
				this.leader.clearFlag(16);
				this.leader.clearFlag(8);
				this.leader.setFlag(128);
				this.leader.removePassiveSkills();
				this.leader = null;
		    }
		    else if (this.leader == null) {
				newLeader.setFlag(16);
				newLeader.setFlag(8);
				newLeader.setFlag(4);
				newLeader.clearFlag(128);
				newLeader.setPosition(this.attributes[8], this.attributes[9]);
				newLeader.applyPassiveSkills();
				if (newLeader.attributes[1] >= Game.actors.length || Game.actors[newLeader.attributes[1]] != newLeader) {
				    Game.addActor(newLeader);
				}
		    }
		    else {
				this.leader.clearFlag(16);
				this.leader.clearFlag(8);
				this.leader.setFlag(128);
				this.leader.removePassiveSkills();
				newLeader.setFlag(16);
				newLeader.setFlag(8);
				newLeader.setFlag(4);
				newLeader.clearFlag(128);
				newLeader.setPosition(this.attributes[8], this.attributes[9]);
				newLeader.attributes[1] = this.leader.attributes[1];
				newLeader.applyPassiveSkills();
				Game.actors[newLeader.attributes[1]] = newLeader;
		    }
		    this.leader = newLeader;
		}
		this.selectedIndex = -1;
    }
    
    /**
     * Uses an item only if its type field, read with mask -268435456, is 1 and its kind is 0.
     * Positive HP and MP bonuses go through changeHp and changeMp with a message, other positive
     * bonuses add to values directly, and one unit is consumed. Any other kind shows popup 4 and
     * returns false; an unknown id or another type returns false silently.
     */
    private boolean useItem(final int itemId) {
		final Item item = (Item)this.items.get(String.valueOf(itemId));
		if (item == null || item.getField(-268435456) != 1) {
		    return false;
		}
		if (0 == item.getKind()) {
		    for (byte stat = 0; stat < 12; ++stat) {
				if (item.getBonuses()[stat] > 0) {
				    if (stat == 0) {
					this.changeHp(item.getBonuses()[stat]);
					this.addMessage((byte)2, new StringBuffer().append("生命+").append(item.getBonuses()[stat]).toString());
				    }
				    else if (stat == 2) {
					this.changeMp(item.getBonuses()[stat]);
					this.addMessage((byte)2, new StringBuffer().append("功力+").append(item.getBonuses()[stat]).toString());
				    }
				    else {
					this.values[stat] += item.getBonuses()[stat];
				    }
				}
		    }
		    // negative entries cure the matching buff
		    final short[] buffList = GameData.itemEffects[item.getField(267386880)];
		    for (byte i = 0; i < buffList.length; i += 2) {
				if (buffList[i + 1] < 0) {
				    this.removeBuffOf((byte)buffList[i], (byte)12, (short)1);
				}
		    }
		    --item.count;
		    // The entry is dropped when the count reaches 0.
		    if (item.count <= 0) {
				this.items.remove(String.valueOf(item.id));
		    }
		    return true;
		}
		Game.showPopup((byte)1, (byte)4);
		return false;
    }
    
    /**
     * ORs in the bit 1 << id for each skill of the item in equipment slot 0. flags are cleared
     * only when that slot holds no item.
     */
    public final void refreshStatusFlags() {
		final Item item;
		if ((item = (Item)this.items.get(String.valueOf(this.slotIds[0]))) != null) {
		    final short[] skills = GameData.itemSkills[item.getField(267386880)];
		    for (byte i = 0; i < skills.length; ++i) {
			this.flags |= 1 << skills[i];
		    }
		}
		else {
		    this.flags = 0;
		}
    }
    
    /**
     * Removes every item whose type field is 1 and whose kind is 1.
     */
    public final void removeTimedItems() {
		final Enumeration keys = this.items.keys();
		while (keys.hasMoreElements()) {
		    final Item item = (Item)this.items.get(keys.nextElement());
		    if (item.getField(-268435456) == 1 && item.getKind() == 1) {
			this.items.remove(String.valueOf(item.id));
		    }
		}
    }
    
    /**
     * Reduces the first item that matches both the type and subtype fields by amount, and drops it
     * at zero or below. Returns whether any item matched; Hashtable order decides which entry
     * comes first when several match.
     */
    public final boolean consumeItem(final byte type, final short subtype, final short amount) {
		final Enumeration keys = this.items.keys();
		while (keys.hasMoreElements()) {
		    final Item item = (Item)this.items.get(keys.nextElement());
		    if (item.getField(-268435456) == type && item.getField(267386880) == subtype) {
			item.count -= amount;
			if (item.count <= 0) {
			    this.items.remove(String.valueOf(item.id));
			}
			return true;
		    }
		}
		return false;
    }
    
    /**
     * Type 0 (equipment) is stored as amount separate entries, each tagged through setField(65535,
     * nextId++). Type 1 stacks onto an existing entry with the same id, or is stored with its
     * count set to amount. Always returns true.
     */
    public final boolean addItem(final Item item, short amount) {
		switch (item.getField(-268435456)) {
		    case 0: {
				// equipment is stored one entry per piece, each with its own id
				item.setField(65535, this.nextId++);
				this.items.put(String.valueOf(item.id), item);
				// With amount 3 the loop runs twice, giving three entries.
				while (--amount > 0) {
				    Item copy;
				    if (item == null) {
					copy = null;
				    }
				    else {
					copy = new Item();
					copy.id = item.id;
					copy.count = 1;
					switch (copy.getField(-268435456)) {
					    case 0:
						// Each copy gets its own stats array, so changing one piece leaves the
						// others alone.
						copy.stats = new short[12];
						System.arraycopy(item.stats, 0, copy.stats, 0, 12);
						break;
					    default:
						break;
					}
				    }
				    copy.setField(65535, this.nextId++);
				    this.items.put(String.valueOf(copy.id), copy);
				}
			break;
		    }
		    case 1: {
				final Item existing = (Item)this.items.get(String.valueOf(item.id));
				if (existing == null) {
				    item.count = amount;
				    this.items.put(String.valueOf(item.id), item);
				    break;
				}
				existing.count += amount;
				break;
		    }
		}
		return true;
    }
    
    public final Item getItem(final int itemId) {
    	return (Item)this.items.get(String.valueOf(itemId));
    }
    
    public final void setSlot(final byte row, final byte column, final int value) {
    	this.slotTable[row][column] = value;
    }
    
    /**
     * Handles menu, quick-slot and skill keys, and castVariant ends at -1 unless a skill was cast.
     * Returns false only when neither a menu key nor a skill key was pressed, so using a quick
     * slot alone still lets movement input through.
     */
    private boolean handleInput() {
		this.castVariant = -1;
		if (KeyState.isPressed(4096)) {
		    Game.changeState((byte)10);
		    Game.menuPage = 1;
		    return true;
		}
		if (KeyState.isPressed(8192)) {
		    Game.changeState((byte)10);
		    Game.menuPage = 2;
		    return true;
		}
		// quick slots: use the first usable item of the group
		if (KeyState.isPressed(1024)) {
		    // Stops at the first slot of the group whose item useItem accepts.
		    for (byte i = 0; i < 4 && !this.useItem(ItemFactory.quickSlotItem((short)i)); ++i) {}
		}
		else if (KeyState.isPressed(2048)) {
		    for (byte i = 4; i < 8 && !this.useItem(ItemFactory.quickSlotItem((short)i)); ++i) {}
		}
		byte key = -1;
		for (byte i = 0; i < FrameTable.skillKeyMasks.length; ++i) {
		    if (KeyState.isPressed(FrameTable.skillKeyMasks[i])) {
				key = i;
				break;
		    }
		}
		if (key < 0) {
		    return false;
		}
		// An unbound key still returns true, consuming the press.
		if (this.slotTable[0][key] < 0) {
		    return true;
		}
		// Indices past the skill list are ignored and also return true with no cast.
		if (this.slotTable[0][key] < this.animations.length) {
		    final Animation skill = this.animations[this.slotTable[0][key]];
		    short result;
		    cast: {
			if (skill.data[5] > 0) {
			    result = -1;
			}
			else {
			    // Status 8 waives the MP cost.
			    final short mpCost = this.hasStatus(8) ? (short)0 : skill.getParam((byte)0);
			    final short energyCost = skill.getParam((byte)1);
			    // Kind 3 needs the energy meter full, read before any cost is spent.
			    final boolean full = this.values[23] == this.values[24];
			    if (this.values[2] < mpCost) {
				this.addMessage((byte)0, null);
				result = -1;
			    }
			    else if (skill.data[1] == 3 && !this.hasStatus(8) && !full) {
				this.addMessage((byte)1, null);
				result = -1;
			    }
			    else {
				this.changeMp((short)(-mpCost));
				this.changeEnergy((short)(-energyCost));
				// The cooldown starts from param 4. Each cast adds a use to data[3], and when that
				// reaches param 3 the skill level data[2] rises by one, up to 12.
				skill.data[5] = skill.getParam((byte)4);
				if (skill.data[2] < 12) {
				    ++skill.data[3];
				    if (skill.data[3] >= skill.getParam((byte)3)) {
					skill.data[3] = 0;
					++skill.data[2];
				    }
				}
				switch (skill.data[1]) {
				    case 0: {
					// Kind 0 heals param 2 percent of max HP, so a max of 500 with param 20 heals
					// 100.
					this.changeHp((short)(this.values[1] * skill.getParam((byte)2) / 100));
					break;
				    }
				    case 1: {
					this.changeMp((short)(this.values[3] * skill.getParam((byte)2) / 100));
					break;
				    }
				    case 4:
				    case 5:
				    case 6:
				    case 7: {
					// Kinds 4–7 store param 2 in modifiers[2].
					this.modifiers[2] = skill.getParam((byte)2);
					break;
				    }
				    case 3: {
					if (this.hasStatus(8)) {
					    skill.activate(this);
					    // With status 8 the value scales by current energy: param 200 with 500 of
					    // 1000 energy gives −100. Energy then empties and status 8 ends.
					    this.modifiers[2] = (short)(-skill.getParam((byte)2) * this.values[23] / this.values[24]);
					    this.values[23] = 0;
					    this.removeStatus(8);
					    result = 5;
					    break cast;
					}
					// The skill fires only with the energy meter full before the costs were spent;
					// otherwise a message is shown and nothing is cast.
					if (full) {
					    if (GameData.skillStats[skill.data[1]][4] > 0) {
						Game.effects.play(Game.fxId, GameData.skillStats[skill.data[1]][4], this.attributes[8], this.attributes[9], (short)4);
					    }
					    skill.activate(this);
					    result = 4;
					    break cast;
					}
					this.addMessage((byte)1, null);
					result = -1;
					break cast;
				    }
				    default: {
					break;
				    }
				}
				if (skill.data[0] == 1) {
				    skill.activate(this);
				}
				if (GameData.skillStats[skill.data[1]][4] > 0) {
				    Game.effects.play(Game.fxId, GameData.skillStats[skill.data[1]][4], this.attributes[8], this.attributes[9], (short)4);
				}
				// data[4] becomes castVariant, the animation row for state 10.
				result = skill.data[4];
			    }
			}
		    }
		    this.castVariant = (byte)result;
		    // currentSkill is set only on a successful cast; update's state-10 branch reads it.
		    if (this.castVariant >= 0) {
		    	this.currentSkill = this.animations[this.slotTable[0][key]];
		    }
		}
		return true;
    }
    
    /**
     * Tries one step of length values[14], and attributes[4] equal to 100 ignores collision.
     * Returns true when the step is free, even when another actor stands there and no move
     * happens.
     */
    public final boolean tryMove(final short direction) {
		this.tryX = this.attributes[8];
		this.tryY = this.attributes[9];
		this.moveStep(direction, this.values[14]);
		final boolean free = this.attributes[4] == 100 || TileMap.getCollision(this.tryX, this.tryY) == 0;
		if (free) {
		    if (Game.actorAt(this, this.tryX, this.tryY) == null) {
				this.setPosition(this.tryX, this.tryY);
		    }
		    return true;
		}
		// blocked: snap to the edge of the current 16-pixel tile
		switch (direction) {
		    // From x 37 moving left, the actor snaps to 32. Moving right, a blocked tryX of 50
		    // snaps to 47, just before the blocking tile.
		    case ACTOR_DIRECTION_LEFT: {
		    	this.tryX = (short)(this.attributes[8] >> 4 << 4);
		    	break;
		    }
		    case ACTOR_DIRECTION_RIGHT: {
		    	this.tryX = (short)(this.tryX >> 4 << 4);
		    	--this.tryX;
		    	break;
		    }
		    case ACTOR_DIRECTION_UP: {
		    	this.tryY = (short)(this.attributes[9] >> 4 << 4);
		    	break;
		    }
		    case ACTOR_DIRECTION_DOWN: {
		    	this.tryY = (short)(this.tryY >> 4 << 4);
		    	--this.tryY;
		    	break;
		    }
		}
		// Returns false only when the actor already stands at that edge.
		final boolean moved = this.tryX != this.attributes[8] || this.tryY != this.attributes[9];
		if (moved) {
		    this.setPosition(this.tryX, this.tryY);
		    return true;
		}
		return false;
    }
    
    public final void addTurns(final int amount) {
    	this.playTime += amount;
    }
    
    /**
     * Healing is capped at max HP (values[1]). Damage is scaled by modifiers[1]/128, floored at 0
     * and clears status 64; with the default 128, −20 stays −20.
     */
    public final void changeHp(final short amount) {
		if (amount > 0) {
		    this.values[0] += amount;
		    if (this.values[0] > this.values[1]) {
			this.values[0] = this.values[1];
		    }
		}
		else {
		    this.removeStatus(64);
		    this.values[0] += amount * this.modifiers[1] >> 7;
		    if (this.values[0] < 0) {
			this.values[0] = 0;
		    }
		}
    }
    
    /**
     * Count of the item bound to the quick slot, or 0 when it is not held.
     */
    public final short getItemCount(final byte slot) {
		final Item item = (Item)this.items.get(String.valueOf(ItemFactory.quickSlotItem((short)slot)));
		if (item == null) {
		    return 0;
		}
		return item.count;
    }
    
    /**
     * No scaling is applied; MP stays between 0 and values[3].
     */
    public final void changeMp(final short amount) {
		if (amount > 0) {
		    this.values[2] += amount;
		    if (this.values[2] > this.values[3]) {
			this.values[2] = this.values[3];
		    }
		}
		else {
		    this.values[2] += amount;
		    if (this.values[2] < 0) {
			this.values[2] = 0;
		    }
		}
    }
    
    /**
     * Gains are scaled by modifiers[7]/128 and capped at values[24], while spending is unscaled
     * and floored at 0.
     */
    public final void changeEnergy(final short amount) {
		if (amount > 0) {
		    this.values[23] += amount * this.modifiers[7] >> 7;
		    if (this.values[23] > this.values[24]) {
			this.values[23] = this.values[24];
		    }
		}
		else {
		    this.values[23] += amount;
		    if (this.values[23] < 0) {
			this.values[23] = 0;
		    }
		}
    }
    
    /**
     * On the first tick (idleTicks 0) flag 64 is set. Once the animation ends, flags 16, 64 and 8
     * are cleared and the game switches to state 4.
     */
    public final void onDeath() {
		if (this.idleTicks == 0) {
		    this.setFlag(64);
		}
		else if (this.idleTicks > 0 && this.isFinished()) {
		    this.clearFlag(16);
		    this.clearFlag(64);
		    this.clearFlag(8);
		    Game.changeState((byte)4);
		}
    }
    
    /**
     * Clears the buffs, then drops the buffs, targets, skills, leader, slot table and inventory.
     */
    public final void release() {
		this.clearBuffs();
		this.buffs = null;
		this.targets = null;
		this.animations = null;
		this.leader = null;
		this.slotTable = null;
		this.items = null;
    }

    /**
     * Private entry to the base setState, used throughout this class for state changes.
     */
    private void superSetState(final short state) {
		super.setState(state);
    }
    
}
