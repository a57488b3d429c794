/*
 * Base class for game objects. Each actor keeps its state in two short arrays: attributes holds
 * identity, flags, status, animation, position and facing, and values holds stats such as HP, MP,
 * level and move speed. Each tick, update() advances the counters and gives the script trigger the
 * first chance to act. It then dispatches on the status in attributes[3] to the overridable hooks,
 * or to chase(), which walks toward the point that spawn() set. Combat runs through attackActor,
 * which changes the victim's HP and switches it to status 6 or 8. Frame words from SpriteSheet
 * drive event frames, frame steps and projectile spawning, and recalcStats rebuilds stats from the
 * level curve plus buffs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Actor implements FrameTable {
	/**
	 * Facing codes stored in attributes[15]. The 0-3 order also indexes the facing column of
	 * StageDataLoader.rects in runEvents.
	 */
	public static final byte ACTOR_DIRECTION_LEFT = 0;
	public static final byte ACTOR_DIRECTION_RIGHT = 1;
	public static final byte ACTOR_DIRECTION_UP = 2;
	public static final byte ACTOR_DIRECTION_DOWN = 3;

	// 角色属性常量
	public static final byte ACTOR_ATTRIBUTE_ACTOR_ID = 1;	 // id号
	public static final byte ACTOR_ATTRIBUTE_FLAG = 2;
	public static final byte ACTOR_ATTRIBUTE_STATUS = 3;
	/**
	 * The animation id selects a SpriteSheet in SpriteSheet.animations, and the animation state
	 * selects one sequence inside it through frameOffsets and frameCounts.
	 */
	public static final byte ACTOR_ATTRIBUTE_ANIMATION_ID = 6;
	public static final byte ACTOR_ATTRIBUTE_ANIMATION_STATE = 7;
	/**
	 * Pixel position. The code also indexes these slots with the literals 8 and 9.
	 */
	public static final byte ACTOR_ATTRIBUTE_X = 8;
	public static final byte ACTOR_ATTRIBUTE_Y = 9;

	// 角色属性值数组常量
	public static final byte ACTOR_ATTRIBUTE_VALUE_HP = 0;	//hp
	/**
	 * Indices into values. computeCurve returns 12 entries, so recalcStats overwrites slots 0-11,
	 * while level (12), class (13) and move speed (14) survive it.
	 */
	public static final byte ACTOR_ATTRIBUTE_VALUE_HP_MAX = 1;	//hpMax
	public static final byte ACTOR_ATTRIBUTE_VALUE_MP = 2;	//mp
	public static final byte ACTOR_ATTRIBUTE_VALUE_MP_MAX = 3;	//mpMax
	public static final byte ACTOR_ATTRIBUTE_VALUE_LEVEL= 12; //角色等级
	public static final byte ACTOR_ATTRIBUTE_VALUE_CLASS= 13; //角色职业
	public static final byte ACTOR_ATTRIBUTE_VALUE_MOVE_SPEED = 14; //移动速度属性
	// 角色属性值数组常量--------------------------------------------------

    public Unit[] buffs = null;                  // buff数组
    public byte flags = 0;

    /**
     * Position captured in bind, before onInit runs.
     */
    public short startX;
    public short startY;
    /**
     * Ticks since the last setState. setState resets it to -1, so the first update after a state
     * change reads 0. The cap stops the short from wrapping negative, which would make the
     * idleTicks > 0 test in onDeath fail.
     */
    public short idleTicks = -1;
    public short counter = 0;
    /**
     * Counts down once per update. attackActor refuses victims at 20 or more and staggers a victim
     * only at 0. extendStun can only raise it.
     */
    public short stunTimer = 0;
    public short delay = 0;
    /**
     * attackVariant multiplies the values[12] bonus in physical damage. hurtVariant receives the
     * attacker's current frame type when this actor is staggered.
     */
    public byte attackVariant;
    public byte hurtVariant;


    /**
     * Slot use seen here: 0 indexes Game.classFlags, 2 holds bit flags, 3 is the status, 4 equal
     * to 100 lets tryMove ignore collision, 5 >= 0 enables the script trigger, 10-13 are the area
     * rect, and 15 is the facing.
     */
    public short attributes[];		    	 // 属性数据
    public short values[];						//属性值数组

	//--- animation-----------------------------------------------------------------
    private byte statusFlags = 0;							  // 状态标记
	/**
	 * getAreaRect, getAttackRect and getFrameCoords all return this same array, so each call
	 * overwrites the result of the previous one.
	 */
	private short frameBuffer[] = new short[4];   // 帧矩形的临时缓存
	/**
	 * Passed to SpriteSheet.playFrame, which advances it. isFinished treats 0/0 as the end of the
	 * animation.
	 */
	public short animState[] = new short[2];      // 动画状态(当前播放帧号,下一帧持续滴答)

	/**
	 * Set to -1 every time tryStartScript runs the trigger check.
	 */
	public int targetX;
    public int targetY;

	public byte mapData[][];
	public byte mapTypes[][];
	public short stepCount;

	public short coinCount = 0;
    public byte[] scriptData;

	/**
	 * Scratch coordinates written by moveStep. chase, probeDistance, sidestepCost and tryMove
	 * overwrite them, so read them right after the call.
	 */
	public short tryX;											// 尝试移动坐标
	public short tryY;

    /**
     * Chase target set by spawn. retryLimit is the facing applied on arrival, and stuckCount
     * counts blocked steps.
     */
    private short moveX;						// 移动目标坐标
    private short moveY;
    private short retryLimit;
    private int stuckCount;					// 移动卡住次数
	/**
	 * Static and shared by all actors. spawn increments activeCount, and chase decrements it when
	 * a flag-256 move ends.
	 */
	public static short targetIndex = 0;
	public static byte activeCount;

	/**
	 * Ring buffer of MESSAGE_DEPTH slots. messages and messageTimers belong to each instance, but
	 * messageHead is static and shared by all actors.
	 */
	private byte msgCount = 0;      // 当前显示的消息条数
	private String messages[] = null;
	private short messageTimers[] = null;
	private static final byte MESSAGE_DEPTH = 4;
	private static byte messageHead = 0;
	/**
	 * A messageId below this table's length picks a table entry; any other id shows customMsg
	 * instead.
	 */
	private static String messageTable[] = {"功力不足", "原生之力不足"};

    // 脚本相关
    public int scriptId;
    /**
     * Index of the current 9-byte node in the script that scriptId selects. updateScript sets
     * scriptId to -1 on an end node.
     */
    public int scriptStep = 0;

	//--------------------------------------------------
	public final void bind(short[] attr) {
		// Keeps a reference to the caller's array rather than copying it, so later writes on
		// either side are seen by both.
		attributes = attr;
		attributes[3] = 0;
		// attributes[3] is set to 0 before registration, so a newly bound actor starts in status 0.
		ActorRegistry.register(this);
		// Start position is read after registration and before onInit, so subclass initialisation
		// already sees it.
		startX = attributes[8];

		startY = attributes[9];

		onInit();
	}

	/**
	 * Called by recalcStats after the buffs are reapplied and before HP and MP are restored, so an
	 * override can add bonuses that the final clamp will respect.
	 */
	public void onReset() {
	}

	// 设置标记
	public final void setFlag(int f) {
		// These flags live in attributes[2], so save() persists them, unlike statusFlags.
		attributes[2] |= f;
	}

	// 清除标记
    public final void clearFlag(int f) {
		attributes[2] &= ~f;
	}

	// 检查标记
    public final boolean hasFlag(int f) {
		return (attributes[2] & f) != 0;
	}

    public final void addStatus(int s) {
		statusFlags |= s;
	}

    public final void removeStatus(int s) {
		statusFlags &= ~s;
	}

    public final boolean hasStatus(int s) {
		return (statusFlags & s) != 0;
	}

	// 检查角色类型标记
	public final boolean hasClassFlag(int f) {
		// attributes[0] is the class index into the shared Game.classFlags table.
		return (Game.classFlags[attributes[0]] & f) != 0;
	}

	public final short[] getAreaRect() {
		// Copies area slots 10-13 into the shared buffer.
		frameBuffer[0] = attributes[10];
		frameBuffer[1] = attributes[11];
		frameBuffer[2] = attributes[12];
		frameBuffer[3] = attributes[13];
		return frameBuffer;
	}

    /**
     * Returns true when checkTrigger sets status 1, i.e. the actor's script has started.
     */
    public final boolean tryStartScript() {
		// Only one script runs at a time. The check is skipped while ActorRegistry.activeActor is
		// set or this actor already has status bit 1.
		if (attributes[5] >= 0 && !hasStatus(1) && ActorRegistry.activeActor == null) {
			ActorRegistry.checkTrigger(this);
			targetX = -1;
			targetY = -1;
			if (hasStatus(1)) {
				return true;
			}
		}
		return false;
    }

	public boolean update() {
		// 狀態機的幀計數器
		if (idleTicks < 32767) {
            ++idleTicks;
		}

		if (stunTimer > 0) {
            --stunTimer;
		}

		// 脚本触发检查
		if (tryStartScript()) {
			return true;
		}

		// Returns false only for an unknown status. Statuses 2 and 3 do nothing here.
		switch (attributes[ACTOR_ATTRIBUTE_STATUS]) {
            case 0 : onIdle();
				return true;
			case 1 : 	onMove();
				return true;
			case 2 :
				return true;
			case 3 :
				return true;
			case 4 : chase();
				return true;
			case 5 : onAttack();
				return true;
			case 6 : 	onHurt();
				return true;
			case 7 : 		// 动画播放完毕后恢复到状态0
                // Status 7 waits until playFrame brings the animation back to frame 0, tick 0.
                if (isFinished()) {
					setState((short)0);
				}
				return true;
			case 8 : onDeath();
				return true;
			default : return false;
		}
	}

	// 向(moveX, moveY)移动一步, 到达或卡住4次后停止
	public final void chase() {
		// Closes the X gap first, then the Y gap. Example: from (10,50) toward (30,20) it moves
		// right until x is 30, then moves up.
		short chaseDir;
		if (attributes[ACTOR_ATTRIBUTE_X] < moveX) {
			chaseDir = ACTOR_DIRECTION_RIGHT;
		} else if (attributes[ACTOR_ATTRIBUTE_X] > moveX) {
			chaseDir = ACTOR_DIRECTION_LEFT;
		} else if (attributes[ACTOR_ATTRIBUTE_Y] < moveY) {
			chaseDir = ACTOR_DIRECTION_DOWN;
		} else if (attributes[ACTOR_ATTRIBUTE_Y] > moveY) {
			chaseDir = ACTOR_DIRECTION_UP;
        } else {
			chaseDir = ACTOR_DIRECTION_RIGHT;
		}

		// setDirection runs only on a real change, because it calls onStateChanged.
		if (chaseDir != attributes[15]) {
            setDirection(chaseDir);
		}
		short dir = attributes[15];

		// 需要判断是否可通过(暂时清除自身所在位置的层数据)
		short oldX = tryX = attributes[8];
		short oldY = tryY = attributes[9];
		byte type = TileMap.getLayer1Value((byte)1, oldX, oldY);
        TileMap.setLayer1Value((byte)1, oldX, oldY, (byte)-1);
		moveStep(dir, values[ACTOR_ATTRIBUTE_VALUE_MOVE_SPEED]);

		// 不越过目标点
		switch (dir) {
			// Example of not overshooting: moving left at speed 4 from x 102 toward 100 gives 98,
			// which is clamped to 100.
			case ACTOR_DIRECTION_LEFT : if (tryX < moveX) tryX = moveX; break;
			case ACTOR_DIRECTION_RIGHT : if (tryX > moveX) tryX = moveX; break;
			case ACTOR_DIRECTION_UP : if (tryY < moveY) tryY = moveY; break;
			case ACTOR_DIRECTION_DOWN : if (tryY > moveY) tryY = moveY; break;
		}

		// 判断是否可通过(可能前面的人挡着)
		if (TileMap.getCollision(tryX, tryY) != 0) {
			// A blocked step leaves the position unchanged and counts toward the stop limit of 4.
			++stuckCount;
			tryX = attributes[8];
			tryY = attributes[9];
        } else {
            attributes[8] = tryX;
            attributes[9] = tryY;
		}

		TileMap.setLayer1Value((byte)1, oldX, oldY, type);
        // 到达目标点,或者4次碰撞后停止移动
		if (stuckCount == 4
		|| (moveX-8 < attributes[8] && attributes[8] <= moveX+8
		&& attributes[9] > moveY - 8 && attributes[9] < moveY + 8)) {
            // Arrival means x is in (moveX-8, moveX+8] and y is in (moveY-8, moveY+8). stuckCount
            // starts at 0 in spawn and rises by one per block, so it reaches exactly 4.
            setState((short)0);
            setDirection(retryLimit);

			// Flag 256 marks a move started by spawn. Clearing it undoes spawn's status bit 1 and
			// its activeCount increment.
			if (hasFlag(256)) {
                clearFlag(256);
                removeStatus(1);
				--activeCount;
			}
		}
	}

    // 绘制 - 具有帧动画数据才绘制
	public void draw(Graphics g, int camX, int camY){
		// Flag 16 is the visibility flag. runEvents and updateScript set it, and updateFlags and
		// updateScript clear it.
		if(!hasFlag(16))
			return;

		// 不应该发生这种事!
		if(attributes[ACTOR_ATTRIBUTE_ANIMATION_ID]<0){
			ErrorLog.log(new StringBuffer().append("aminationID < 0  !!! actorID=").append(attributes[ACTOR_ATTRIBUTE_ACTOR_ID]).toString());
			return;
		}

		SpriteSheet pAnimation = SpriteSheet.animations[attributes[ACTOR_ATTRIBUTE_ANIMATION_ID]];
		// 不应该发生这种事!
		if(pAnimation==null){
			ErrorLog.log(new StringBuffer().append("amination == null!!! ,actorID=").append(attributes[ACTOR_ATTRIBUTE_ACTOR_ID]).append(",\n\tanimationID=").append(attributes[ACTOR_ATTRIBUTE_ANIMATION_ID]).toString());
			return;
		}

		// The mirror argument is true only when facing right, matching how getAttackRect mirrors
		// the hit box for that facing.
		pAnimation.draw(g, attributes[ACTOR_ATTRIBUTE_ANIMATION_STATE], animState[0], camX, camY, attributes[15] == ACTOR_DIRECTION_RIGHT);

		// Buffs are drawn after the body, so they appear on top.
		drawBuffs(g);
	}

	// 受击特效(暴击时附带震屏和闪光)
	public final void playHitEffect(boolean critical) {
		short effectId;
		// A critical hit picks an effect id in 3-5 and adds screen shake and flash. A normal hit
		// picks from 0-2.
		if (critical) {
			effectId = (short)GraphicsUtil.randomInRange(3, 5);
			Game.triggerEffect(Game.FX_SHAKE, (short)5, (short)2);
			Game.triggerEffect(Game.FX_FLASH, (short)1, (short)2);
		} else {
			effectId = (short)GraphicsUtil.randomInRange(0, 2);
		}
		Game.effects.play(Game.fxId, effectId, attributes[8], attributes[9], (short)4);
	}

    // 更改HP或MP(v<0为减少)
    public void changeHp(short v){
    	// Damage clamps HP at 0 and clears status bit 64. Zero or positive v heals, capped at the
    	// HP maximum.
    	if(v<0){
    		values[ACTOR_ATTRIBUTE_VALUE_HP] += v;
			if(values[ACTOR_ATTRIBUTE_VALUE_HP]<0)
				values[ACTOR_ATTRIBUTE_VALUE_HP]=0;
    		removeStatus(64);
    		return;
    	}
		values[ACTOR_ATTRIBUTE_VALUE_HP]+=v;
		if(values[ACTOR_ATTRIBUTE_VALUE_HP]>values[ACTOR_ATTRIBUTE_VALUE_HP_MAX])
			values[ACTOR_ATTRIBUTE_VALUE_HP]=values[ACTOR_ATTRIBUTE_VALUE_HP_MAX];
    }
    public void changeMp(short v){
    	// Both clamps apply to any sign of v.
    	values[ACTOR_ATTRIBUTE_VALUE_MP]+=v;
    	if(values[ACTOR_ATTRIBUTE_VALUE_MP]<0){
    		values[ACTOR_ATTRIBUTE_VALUE_MP]=0;
    		return;
    	}
    	if(values[ACTOR_ATTRIBUTE_VALUE_MP]>values[ACTOR_ATTRIBUTE_VALUE_MP_MAX])
    		values[ACTOR_ATTRIBUTE_VALUE_MP]=values[ACTOR_ATTRIBUTE_VALUE_MP_MAX];
    }

    // 检查属性合法性
    public final void clampStats(){
		if(values[ACTOR_ATTRIBUTE_VALUE_HP]<0){
			values[ACTOR_ATTRIBUTE_VALUE_HP]=0;
		}
		else if(values[ACTOR_ATTRIBUTE_VALUE_HP]>values[ACTOR_ATTRIBUTE_VALUE_HP_MAX]){
			values[ACTOR_ATTRIBUTE_VALUE_HP] = values[ACTOR_ATTRIBUTE_VALUE_HP_MAX];
		}

    	if(values[ACTOR_ATTRIBUTE_VALUE_MP]<0){
    		values[ACTOR_ATTRIBUTE_VALUE_MP]=0;
    		return;
    	}
    	if(values[ACTOR_ATTRIBUTE_VALUE_MP]>values[ACTOR_ATTRIBUTE_VALUE_MP_MAX]){
    		values[ACTOR_ATTRIBUTE_VALUE_MP] = values[ACTOR_ATTRIBUTE_VALUE_MP_MAX];
    	}
    }

    // 刷新属性 - 根据等级曲线
	public void recalcStats(){
    	// Order matters: save HP and MP, overwrite slots 0-11 with curve stats, reapply buffs and
    	// onReset, then restore and clamp. Example: HP 80 with a new maximum of 60 ends at 60.
    	short[] stats = computeCurve(values[ACTOR_ATTRIBUTE_VALUE_LEVEL], values[ACTOR_ATTRIBUTE_VALUE_CLASS]);

    	int currHp = values[ACTOR_ATTRIBUTE_VALUE_HP];
    	int currMp = values[ACTOR_ATTRIBUTE_VALUE_MP];

    	System.arraycopy(stats, 0, values, 0, stats.length);

    	// 重新叠加buff及其他加成
    	tickBuffs();
    	onReset();

        values[ACTOR_ATTRIBUTE_VALUE_HP]= (short)currHp;
        values[ACTOR_ATTRIBUTE_VALUE_MP]= (short)currMp;

        clampStats();
    }
    //--- EVENT -----------------------------------------------------------------
    public void onInit() {}
    public void onIdle() {}
    public void onMove() {}
    public void onAttack() {}
    public void onHurt() {}
    //-----------------------------------------------------------------
    public boolean attackActor(Actor victim, byte attackType) {
    	// 已死或处于保护时间
    	if(victim.attributes[ACTOR_ATTRIBUTE_STATUS] == 8 || victim.stunTimer >= 20)
    		return false;

    	// Dead victims (status 8) and victims with stunTimer 20 or more are refused. Type 0 is a
    	// physical hit with miss, critical and stagger; type 1 uses values[6] against values[7]
    	// and never misses or crits.
    	switch(attackType) {
    		case 0 : {
	    			// 同一朝向(背后攻击)时必定命中
	    			int notDodge = victim.attributes[15] == attributes[15] ? 1 : 0;

	    			// The hit chance is the attacker's values[10] minus the victim's values[9], kept
	    			// within 30-95 percent. Example: 120 - 50 = 70 gives a 70% hit chance.
	    			short dodge = (short)(values[10] - victim.values[9]);
	    			// notDodge is 1 when both face the same way.
	    			short hitRate = dodge < 30 ? (short)30 : dodge > 95 ? (short)95 : dodge;

	    			// 未命中
	    			if(!victim.hasStatus(64)
					&& !victim.hasStatus(32)
					&& !victim.hasStatus(16)
					&& notDodge == 0 && GraphicsUtil.randomPercent() > hitRate) {
	    				// On a miss, effect 37 plays above the victim and its stun rises to at
	    				// least 3, so a follow-up hit during those ticks will not stagger it.
	    				Game.effects.play(Game.fxId, (short)37, victim.attributes[ACTOR_ATTRIBUTE_X],
								(short)(victim.attributes[ACTOR_ATTRIBUTE_Y]-30), (short)4);
	    				victim.extendStun((short)3);
	    				return false;
	    			}

	    			//命中
	    			short atk, iceAtk;
	    			if(Game.hero.attributes[ACTOR_ATTRIBUTE_STATUS] == 10) {

	    				// In hero status 10 the base attack is tripled. Damage is never less than
	    				// one eighth of the (possibly tripled) attack. Example: values[4] = 40,
	    				// victim values[5] = 60, attackVariant 0 gives atk = -20, so the result is 40 >>
	    				// 3 = 5.
	    				atk = (short)(values[4] * 3 + (attackVariant * values[12]>>1) - victim.values[5]);
	    				iceAtk = (short)(values[4] * 3>>3);
	    			}
	    			else {

	    				// >> binds looser than *, so the bonus is (attackVariant*values[12])>>1.
	    				// Example: 40 + (2*10>>1) - 25 = 25, above the floor 40>>3 = 5.
	    				atk = (short)(values[4] + (attackVariant * values[12]>>1) - victim.values[5]);
	    				iceAtk = (short)(values[4]>>3);
	    			}

	    			// Status bit 2 records a landed hit; nothing here clears it.
	    			addStatus(2);

	    			short result = (atk > iceAtk ? atk : iceAtk);

				// 暴击
	    			if (GraphicsUtil.randomPercent() < values[8]) {
		    			addStatus(4);
			    		result<<=1;

		    			victim.playHitEffect(true);

	    				Game.effects.showText(String.valueOf(result), (byte)27, victim.attributes[ACTOR_ATTRIBUTE_X],
								  (short)(victim.attributes[ACTOR_ATTRIBUTE_Y]-30));
				}
	    			else {

				 	victim.playHitEffect(false);

	    				Game.effects.showText(String.valueOf(result), (byte)17, victim.attributes[ACTOR_ATTRIBUTE_X],
								(short)(victim.attributes[ACTOR_ATTRIBUTE_Y]-30));
	    			}

		    		// 扣血
		    		victim.changeHp((short)-result);

		    		// 死亡转换
		    		if(victim.values[ACTOR_ATTRIBUTE_VALUE_HP] <= 0)
		    			victim.setState((short)8);
		    		// 硬直
		    		else if(victim.stunTimer == 0) {
		    			// Stagger only when the victim's stunTimer is 0. Status 6 runs the
		    			// victim's onHurt on its next update.
		    			victim.hurtVariant = (byte)getFrameType();

		    			// 受攻击方朝向攻击方
		    			victim.setDirection(victim.directionTo(this));

		    			victim.setState((short)6);
		    		}

	    			return true;  	//有效攻击
	    		}
    		case 1 : {
    			// Example: values[6] 50 against victim values[7] 60 gives -10, so the floor 50>>3
    			// = 6 is dealt.
    			short dodge = (short)(values[6] - victim.values[7]);
    			short iceAtk = (short)(values[6]>>3);

	    			addStatus(2);

	    			short result = (dodge > iceAtk ? dodge : iceAtk);

	    			victim.playHitEffect(false);
	    			Game.effects.showText(String.valueOf(result), (byte)17, victim.attributes[ACTOR_ATTRIBUTE_X],
						(short)(victim.attributes[ACTOR_ATTRIBUTE_Y]-30));

				// 扣血
			    	victim.changeHp((short)-result);

				// 死亡转换
				    if(victim.values[ACTOR_ATTRIBUTE_VALUE_HP] <= 0)
					victim.setState((short)8);
					else
	    			if (victim.stunTimer == 0) {
				// 硬直转换

	    				victim.hurtVariant = (byte)getFrameType();

			    			victim.setState((short)6);
		    			}

	    			return true;
    		}
    	}

    	// Any other attackType returns false without effect.
    	return false;
    }
//-------------------------------------------------------------------------------

	public final static void playScreenEffect(byte hitType, boolean hitLanded) {
		// Types 0 and 1 do nothing. Types 2 and 5 act only when the hit landed, while 3 always
		// shakes and 4 always flashes.
		switch(hitType) {
			case 0 :
			case 1 :
				break;
			case 2 : {
					if(!hitLanded)
						break;
					Game.triggerEffect(Game.FX_SHAKE, (short)5, (short)2);
				}
				break;
			case 3 :
				Game.triggerEffect(Game.FX_SHAKE, (short)5, (short)2);
				break;
			case 4 :
				Game.triggerEffect(Game.FX_FLASH, (short)1, (short)2);
				break;
			case 5 : {
					if(!hitLanded)
						break;
					Game.triggerEffect(Game.FX_SHAKE, (short)5, (short)2);
					Game.triggerEffect(Game.FX_FLASH, (short)1, (short)2);
				}
				break;
		}
	}

	// 判断对方是否位于自己的指定方向上
	public final boolean liesToward(Actor other, short dir) {
		// Comparisons are strict, so an equal coordinate returns false.
		boolean ret = false;
		int otherX = other.attributes[8];
		int otherY = other.attributes[9];
		switch (dir) {
			case ACTOR_DIRECTION_LEFT : ret = attributes[8] > otherX; break;
			case ACTOR_DIRECTION_RIGHT : ret = attributes[8] < otherX; break;
			case ACTOR_DIRECTION_UP : ret = attributes[9] > otherY; break;
			case ACTOR_DIRECTION_DOWN : ret = attributes[9] < otherY; break;
		}
		return ret;
	}

	// 探测指定方向上最近障碍的格数(最多6格)
	public final byte probeDistance(short dir) {
		// Tests 1 to 6 tiles out from the current position. It returns 6 both when the sixth tile
		// is blocked and when none is.
		for (byte i = 1; i <= 6; ++i) {
			tryX = attributes[8];
			tryY = attributes[9];
			moveStep(dir,  (short)(i * TileMap.instance.tileWidth));
			if (TileMap.getCollision(tryX, tryY) != 0) {
				return i;
			}
		}
		return 6;
	}

	// 侧移准备: 返回侧移几格后可向dir前进, 127表示不通
	public final byte sidestepCost(short dir, short sideDir) {
		// For 1 and then 2 tiles sideways: a blocked side tile gives 127, and an open tile one
		// step forward from there gives the count. Example: side 1 open but forward blocked, side
		// 2 open and forward open, gives 2.
		for (byte i = 1; i <= 2; ++i) {
			tryX = attributes[8];
			tryY = attributes[9];
			moveStep(sideDir, (short)(i * TileMap.instance.tileWidth));
			if (TileMap.getCollision(tryX, tryY) != 0) {
				return 127;
			}
			// 侧移后还需至少再判断一步是否可达
			moveStep(dir, (short)TileMap.instance.tileWidth);
			if (TileMap.getCollision(tryX, tryY) == 0) {
				return i;
			}
		}
		// 无法侧移
		return 127;
	}

    // 改变状态
	public void setState(short v) {
		// onStateChanged runs after the status is stored, so overrides see the new status.
		attributes[ACTOR_ATTRIBUTE_STATUS] = v;
        idleTicks = -1;
        onStateChanged();
        if (v == 8) {
            // Entering status 8 sets attributes[4] to 0, which turns off the type 100 free-move check in
            // tryMove.
            attributes[4] = 0;
        }
	}

    public void setDirection(short dir) {
		// The frame position is saved around onStateChanged and written back, so a facing change
		// does not restart the current animation.
		attributes[15] = dir;
    	short oldIdx = this.animState[1];
    	short oldState = this.animState[0];

        onStateChanged();    	// 保存并恢复当前帧状态
    	this.animState[1] = 0;
    	this.animState[0] = 0;
    	this.animState[1] = oldIdx;
    	this.animState[0] = oldState;
    }

    // 更改状态之后的修整
	public void onStateChanged() {
	}

    // 设置动画并从第一帧开始
	public final void setAnimation(short animID) {
		// Flag 512 freezes playAnim, so a new animation always unfreezes it.
		if(hasFlag(512))
			clearFlag(512);
		attributes[ACTOR_ATTRIBUTE_ANIMATION_STATE] = animID;
    	this.animState[1] = 0;
    	this.animState[0] = 0;
	}

    // 定位到当前动画的最后一帧
    public final void loadFrame(){
    	SpriteSheet p;
        p = getAnimation();

        // Seeks the last frame: the index is frameCounts-1, and the tick is bits 10-14 of that
        // frame's first word minus 1. Example: 5 frames with duration 3 gives frame 4, tick 2.
        byte frameIndex = (byte)p.frameCounts[attributes[ACTOR_ATTRIBUTE_ANIMATION_STATE]];
        int tick = ((p.frameData[p.frameOffsets[attributes[ACTOR_ATTRIBUTE_ANIMATION_STATE]]+ ((frameIndex-1)<<1)]>>10) & 0x1f)-1;

        animState[1] = (short)tick;
        animState[0] = (short)(frameIndex-1);
    }

		// 获取动画
	private SpriteSheet getAnimation() {
		// Any exception, such as an out-of-range id, is printed and null is returned.
		SpriteSheet p = null;
		try{
			// 不应该发生这种事!
            if(attributes[ACTOR_ATTRIBUTE_ANIMATION_ID]<0){
                ErrorLog.log(new StringBuffer().append("aminationID <0!!! actorID=").append(attributes[ACTOR_ATTRIBUTE_ACTOR_ID])
						.append("classID=").append(attributes[0]).toString());
                return null;
            }

            p=SpriteSheet.animations[attributes[ACTOR_ATTRIBUTE_ANIMATION_ID]];

            // 不应该发生这种事!
            if(p==null)
                ErrorLog.log(new StringBuffer().append("amination == null!!! actorID=").append(attributes[ACTOR_ATTRIBUTE_ACTOR_ID]).append(",\n\tclassID=").append(attributes[0])
						.append(",\n\tanimationID=").append(attributes[ACTOR_ATTRIBUTE_ANIMATION_ID]).toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return p;
	}

	// 动画是否播放结束
	public final boolean isFinished(){
		// setAnimation also leaves 0/0, so this is true until playFrame moves past frame 0.
		if(animState[0] != 0 || animState[1] != 0) {
			return false;
		}
		return true;
	}

    // 设置新位置
	public final void setPosition(short x, short y) {
		attributes[8] = x;
		attributes[9] = y;
	}

	// 播放动画 - 只驱动帧索引序列
	public final void playAnim() {
		// Flag 512 or status bit 32 freezes animation.
		if (hasFlag(512) || hasStatus(32))
			return;

		short animationID = attributes[ACTOR_ATTRIBUTE_ANIMATION_ID];
		short currentFrame =attributes[ACTOR_ATTRIBUTE_ANIMATION_STATE];
		if (animationID >= 0 && currentFrame >= 0) {
			SpriteSheet p = SpriteSheet.animations[animationID];
			p.playFrame(currentFrame, animState);
		}
	}

	// 方向判断
	public final short directionTo(Actor other) {
		// Passes the offset from this actor to the other.
		return directionOf(
			other.attributes[8] - attributes[8],
			other.attributes[9] - attributes[9]
		);
	}

	public final byte getBackDir() {
		return reverseDir(attributes[15]);
	}

	/**
	 * Rotates the facing: left gives down, right gives up, up gives left, down gives right. An
	 * unknown facing gives -1.
	 */
	public final byte getLeftDir(){
		switch(attributes[15]){
			case ACTOR_DIRECTION_LEFT :
				return ACTOR_DIRECTION_DOWN;
			case ACTOR_DIRECTION_RIGHT  :
				return ACTOR_DIRECTION_UP;
			case ACTOR_DIRECTION_UP:
				return ACTOR_DIRECTION_LEFT;
			case ACTOR_DIRECTION_DOWN:
				return ACTOR_DIRECTION_RIGHT;
		}
		return -1;
	}

	/**
	 * The opposite rotation of getLeftDir; an unknown facing gives -1.
	 */
	public final byte getRightDir(){
		switch(attributes[15]){
			case ACTOR_DIRECTION_LEFT :
				return ACTOR_DIRECTION_UP;
			case ACTOR_DIRECTION_RIGHT  :
				return ACTOR_DIRECTION_DOWN;
			case ACTOR_DIRECTION_UP:
				return ACTOR_DIRECTION_RIGHT;
			case ACTOR_DIRECTION_DOWN:
				return ACTOR_DIRECTION_LEFT;
		}
		return -1;
	}

	/**
	 * dx and dy are absolute target coordinates; this actor's position is subtracted from them.
	 */
	public final short directionTo(short dx, short dy) {
		return directionOf(dx - attributes[8], dy - attributes[9]);
	}

	// 根据 xy 增量计算出朝向(四方向)
	public static final short directionOf(int dx, int dy) {
		// Angles are in 256ths of a turn. Example: 100 falls in (96,160], so it maps to left; 240
		// falls through to right.
		int angle = GraphicsUtil.angleOf(dx, dy);
		if (32 <= angle && angle <= 96) return ACTOR_DIRECTION_DOWN;
		if (96 < angle && angle <= 160) return ACTOR_DIRECTION_LEFT;
		if (160 < angle && angle < 224) return ACTOR_DIRECTION_UP;
		return ACTOR_DIRECTION_RIGHT;
	}

	// 反方向
	public static final byte reverseDir(int dir) {
		switch (dir) {
			case ACTOR_DIRECTION_LEFT : return ACTOR_DIRECTION_RIGHT;
			case ACTOR_DIRECTION_RIGHT : return ACTOR_DIRECTION_LEFT;
			case ACTOR_DIRECTION_UP : return ACTOR_DIRECTION_DOWN;
			case ACTOR_DIRECTION_DOWN : return ACTOR_DIRECTION_UP;
		}
		return -1;
	}

	//转换成角度
	public static final short dirToAngle(int dir) {
		// The centre angle of each facing, matching the ranges in directionOf. An unknown dir
		// gives 0.
		switch (dir) {
			case ACTOR_DIRECTION_LEFT : return 128;
			case ACTOR_DIRECTION_RIGHT : return 0;
			case ACTOR_DIRECTION_UP : return 192;
			case ACTOR_DIRECTION_DOWN : return 64;
		}
		return 0;
	}

	// 返回攻击框
	public final short[] getAttackRect() {
		short animationID = attributes[ACTOR_ATTRIBUTE_ANIMATION_ID];
		short index = attributes[ACTOR_ATTRIBUTE_ANIMATION_STATE];
		short f = animState[0];
		short x = attributes[8],y = attributes[9];

	    // Frame box type 2 is the attack box, relative to the actor.
	    SpriteSheet.animations[animationID].fillFrame((byte)2, index, f, frameBuffer);

    	// Example: [-30,-10,-5,10] mirrors to [5,-10,30,10], with only the first and third entries
    	// swapped and negated.
    	if (attributes[15] == ACTOR_DIRECTION_RIGHT) {
    		// 朝右时水平镜像
	      	short l = (short)-frameBuffer[0];
	      	frameBuffer[0] = (short)-frameBuffer[2];
    		frameBuffer[2] = l;
    	}
    	GraphicsUtil.offsetRect(frameBuffer, x, y); // 返回世界区域
		return frameBuffer;
    }

	// 获取当前帧的边界矩形
	public final short[] getFrameData() {
		return getFrameCoords(attributes[8], attributes[9]);
	}

	// 获取当前帧在指定坐标处的边界矩形
	public final short[] getFrameCoords(short x, short y) {
	  	// Returns null when there is no animation. Box type 1 is the body box.
	  	if(attributes[ACTOR_ATTRIBUTE_ANIMATION_ID]<0)
	  		return null;

		SpriteSheet.animations[attributes[ACTOR_ATTRIBUTE_ANIMATION_ID]].fillFrame(
			(byte)1,
			attributes[ACTOR_ATTRIBUTE_ANIMATION_STATE],
			animState[0], frameBuffer
		);
		GraphicsUtil.offsetRect(frameBuffer, x, y);
		return frameBuffer;
	}

	// 检测事件帧
	public final boolean isEventFrame() {
		SpriteSheet p = SpriteSheet.animations[attributes[ACTOR_ATTRIBUTE_ANIMATION_ID]];
		// Each frame takes two shorts starting at frameOffsets[state]; this reads the second.
		int spec = p.frameData[p.frameOffsets[attributes[ACTOR_ATTRIBUTE_ANIMATION_STATE]]
				+ (animState[0] << 1) + 1] != 0 ? 1 : 0;
		// An event frame: the tick counter is at 0 and the current frame's second word is non-zero.
		return animState[1] == 0 && spec != 0;
	}

	/**
	 * Existing comment explains the packing; this reads the hit type nibble.
	 */
	public final int getFrameHitType() {
		SpriteSheet p = SpriteSheet.animations[attributes[ACTOR_ATTRIBUTE_ANIMATION_ID]];
		// The second frame word packs four fields: bits 12-15 are the hit type, bits 8-11 are the
		// step distance used by stepForward and stepBack, bits 4-7 add to the tick counter, and bits
		// 0-3 are the frame type.
		return (p.frameData[p.frameOffsets[attributes[ACTOR_ATTRIBUTE_ANIMATION_STATE]]
				+ (animState[0] << 1) + 1] & 0xf000) >>> 12;
	}

	public final int getFrameType() {
		SpriteSheet p = SpriteSheet.animations[attributes[ACTOR_ATTRIBUTE_ANIMATION_ID]];
		return (p.frameData[p.frameOffsets[attributes[ACTOR_ATTRIBUTE_ANIMATION_STATE]]
				+ (animState[0] << 1) + 1] & 0xf);
	}

	public final void advanceFrame() {
		SpriteSheet p = SpriteSheet.animations[attributes[ACTOR_ATTRIBUTE_ANIMATION_ID]];
		int spec =
				p.frameData[p.frameOffsets[attributes[ACTOR_ATTRIBUTE_ANIMATION_STATE]]
						+ (animState[0] << 1) + 1];
	    // Adds bits 4-7 to the tick counter, holding the frame longer.
	    int squatPixel = (spec & 0xf0) >>> 4;
		animState[1] += (squatPixel > 0) ? squatPixel : 0;
	}

	private int getFrameParam() {
		SpriteSheet p = SpriteSheet.animations[attributes[ACTOR_ATTRIBUTE_ANIMATION_ID]];
		int spec =
				p.frameData[p.frameOffsets[attributes[ACTOR_ATTRIBUTE_ANIMATION_STATE]]
						+ (animState[0] << 1) + 1];
	    return (spec & 0xf00) >>> 8;
	}

    // 执行帧事件: 类型>=3时生成弹道对象
	public final byte runEvents() {
    	// Returns 2 when the frame type is 3 or more and projectile entries were processed, 1 on a
    	// hit frame at tick 0, and 0 otherwise.
    	int type = getFrameType();

		if (type >= 3) {
			short[][] entries;

			// Type minus 3 selects the row, facing selects the column, and its first value is the
			// group index into StageDataLoader.frames.
			short group = StageDataLoader.rects[(byte)(type-3)][attributes[15]][0];

			short[] t = null;
			entries = StageDataLoader.frames[group];

			for (byte i = 0; i < entries.length; ++i) {
				t = entries[i];
				// New actor of class 12 that inherits this actor's flags and uses animation
				// t[1]/t[2] at an offset of t[9]/t[10] from this actor.
				short[] effectA = new short[16];

    				// 新建弹道动画对象
				effectA[2] = attributes[ACTOR_ATTRIBUTE_FLAG];
				effectA[0] = 12;
				effectA[5] = -1;
				effectA[6] = t[1];
				effectA[7] = t[2];
				effectA[8] = (short)(t[9] + attributes[8]);
				effectA[9] = (short)(t[10] + attributes[9]);

				Actor ejectSelf = Game.spawnActor(effectA);
				// The first failed spawn skips the remaining entries; the method still returns 2.
				if (ejectSelf == null)
					break;
				ejectSelf.onInit();

				ejectSelf.setFlag(16);
				ejectSelf.setFlag(8);

				switch(t[0]) {
					case 0 : {//弹道
						ejectSelf.values[4] = attributes[ACTOR_ATTRIBUTE_ACTOR_ID];
						ejectSelf.values[5] = group;
						ejectSelf.values[7] = t[6];
						ejectSelf.values[6] = values[6];
						ejectSelf.values[8] = t[11];//命中特效偏移x坐标
						ejectSelf.values[9] = t[12];//命中特效偏移y坐标

						// 角度转换为256等分
						short direction = (short)((t[4] << 8) / 360);
						ejectSelf.values[0] = (short)GraphicsUtil.cosScaled(t[5],direction);
						ejectSelf.values[1] = (short)-GraphicsUtil.sinScaled(t[5],direction);
						ejectSelf.values[2] = t[7];
						ejectSelf.values[3] = t[8];
						break;
					}
					case 1 : {
						// 朝英雄方向发射
						int direction = GraphicsUtil.angleOf(effectA[8] - Game.hero.attributes[8], effectA[9] - Game.hero.attributes[9]);

						ejectSelf.values[0] = (short)GraphicsUtil.cosScaled(-t[5], direction);
						ejectSelf.values[1] = (short)GraphicsUtil.sinScaled(-t[5], direction);

						ejectSelf.values[2] = t[7];
						ejectSelf.values[3] = t[7];
						ejectSelf.values[4] = attributes[ACTOR_ATTRIBUTE_ACTOR_ID];
						ejectSelf.values[5] = group;
						ejectSelf.values[7] = t[6];
						ejectSelf.values[6] = values[6];
						ejectSelf.values[8] = t[11];//命中特效偏移x坐标
						ejectSelf.values[9] = t[12];//命中特效偏移y坐标
						break;
					}
					case 5 : {
						// 出现在英雄位置
						ejectSelf.values[4] = attributes[ACTOR_ATTRIBUTE_ACTOR_ID];
						ejectSelf.values[5] = group;
						ejectSelf.values[7] = t[6];
						ejectSelf.values[6] = values[6];
						ejectSelf.values[8] = t[11];//命中特效偏移x坐标
						ejectSelf.values[9] = t[12];//命中特效偏移y坐标
						// Placed at the hero plus offset t[9]/t[10]; this case sets no velocity.
						ejectSelf.attributes[8] = (short)(t[9] + Game.hero.attributes[8]);
						ejectSelf.attributes[9] = (short)(t[10] + Game.hero.attributes[9]);
						break;
					}
				}
			}
			return 2;
		}

		if (animState[1] == 0 && getFrameHitType() != 0) {
			return 1;
		}

		return 0;
	}

    // 按帧参数向前移动
	public final void stepForward() {
		// tryMove reads the speed from values[14], so the frame's step temporarily replaces it and
		// is then restored.
		short step = (short)getFrameParam();
		if (step != 0) {
			short savedSpeed = values[14];//记录原来的移动速度
			values[14] = step;//临时以帧参数作为移动距离
			tryMove(attributes[15]);
			values[14] = savedSpeed;
		}
	}

	// 事件帧时向反方向移动
	public final void stepBack(boolean attackInAir) {
		// Moves backward only on an event frame with a non-zero step.
		if (hasStatus(32)) {
			return;
		}
		int step = getFrameParam();
		if (isEventFrame() && (step != 0)) {
			int savedSpeed = values[14];
			values[14] = (short)step;
			tryMove(reverseDir(attributes[15]));
			values[14] = (short)savedSpeed;
		}
	}

	// 开始向目标点移动, 到达后朝向retry
	public final void spawn(short spawnX, short spawnY,
					 short retry,
					 boolean sleep)
	{
        // Status 4 makes update call chase. Flag 256, status bit 1 and activeCount are undone when
        // chase stops.
        moveX = spawnX;
        moveY = spawnY;
        retryLimit = retry;
        stuckCount = 0;
        setState((short)4);
        setFlag(256);
    	addStatus(1);
    	++activeCount;
	}

	// 试图按移动速度向指定方向移动一步
	public boolean tryMove(short direction) {
		boolean move = false;

		// get the new location
		tryX = attributes[8];
		tryY = attributes[9];

		moveStep(direction, values[ACTOR_ATTRIBUTE_VALUE_MOVE_SPEED]);

		// 判断是否可通过
		int type = attributes[4];
		// Type 100 passes regardless of collision; otherwise an open tile passes. It still returns
		// true when another actor stands there, without moving.
		move = type == 100 || TileMap.getCollision(tryX, tryY) != 0 ? type == 100 : true;
		if (move) {
			Actor actorOnTile = Game.actorAt(this, tryX, tryY);
			if (actorOnTile == null) {
				setPosition(tryX, tryY);
			}
			return true;
		}
		return false;
	}

	/**
	 *
	 * 按方向修改尝试移动坐标(不越出地图)
	 *
	 */
	public final void moveStep(short direction, short adjacent) {
		// A step that would cross the map edge is dropped, not shortened. Example: tryX 3 with
		// adjacent 4 moving left stays at 3.
		switch (direction) {
			case ACTOR_DIRECTION_LEFT :
				if (tryX > adjacent) tryX -= adjacent;
				break;
			case ACTOR_DIRECTION_RIGHT :
				if (tryX < TileMap.getPixelWidth() - adjacent) tryX += adjacent;
				break;
			case ACTOR_DIRECTION_DOWN :
				if (tryY < TileMap.getPixelHeight() - adjacent) tryY += adjacent;
				break;
			case ACTOR_DIRECTION_UP :
				if (tryY > adjacent) tryY -= adjacent;
				break;
		}
	}

	public final void allocBuffs(byte count){
		// Until this array exists, addBuff, drawBuffs and clearBuffs return at once.
		buffs = new Unit[12];
	}

	public final void clearBuffs(){
		if(buffs == null)
			return;

		// 常规清空
		for(byte i = (byte)(buffs.length-1); i >= 0; --i) {
			if(buffs[i] != null) {
				buffs[i].release();
				buffs[i] = null;
			}
		}

    	buffs = null;
    	removeStatus(64);
    	removeStatus(32);
    	removeStatus(16);
	}

	// 添加buff, 已存在时刷新
	public final void addBuff(byte id, byte lv, short attrValue) {
		if(buffs==null)
			return;

		byte blankIdx = -1;
		// Scans from the end. blankIdx ends up as the highest free slot, and a match returns
		// early.
		for(byte i=(byte)(buffs.length - 1); i>=0; --i) {
			if(buffs[i]==null) {
				if(blankIdx<0)
					blankIdx = i;
				continue;
			}

			// A buff matches on id and on bits 1 and 8 of stats[4] equalling attrValue. A higher
			// level replaces the old one and recalculates, and every match refreshes the duration.
			if(buffs[i].stats[0]==id && (buffs[i].stats[4]&(1+8))==attrValue) {
				if(buffs[i].stats[1]<lv) {
					// 使用新等级替换旧等级
					buffs[i].stats[1] = (short)lv;
					recalcStats();
				}

				// 刷新
				buffs[i].stats[2] = buffs[i].getDuration();
				return;	// found
			}
		}

		if (blankIdx == -1) {
			ErrorLog.log(new StringBuffer().append("buffList已满，ACTOR_ID:").append(attributes[ACTOR_ATTRIBUTE_ACTOR_ID]).toString());
			return;
		}

		Unit buff;
		// Valid ids are 0-35 and levels 0-12.
		if (id >= 0 && id <= 35 && lv >= 0 && lv <= 12) {
			buff = new Unit();
			buff.stats = new short[6];
			buff.stats[0] = (short)id;
			buff.stats[1] = (short)lv;
			buff.stats[3] = GameData.buffStats[id][0];
			buff.stats[4] = attrValue;
			buff.stats[2] = buff.getDuration();
			// Flags 2 and 8 come from GameData.buffStats only when bit 0 of attrValue is clear.
			if ((attrValue & 1) == 0) {
				if (GameData.buffStats[id][2] == 1) {
					buff.setFlag((short)2);
				}
				if (GameData.buffStats[id][3] == -1) {
					buff.setFlag((short)8);
				}
			}
			// A frame state is allocated only when stats[3] holds an effect id of 0 or more.
			if (buff.stats[3] >= 0) {
				buff.animState = new short[2];
			}
		} else {
			buff = null;
		}
		buffs[blankIdx] = buff;
		buffs[blankIdx].world = this;
		// The spawn effect is shown only while Game.gameState is 3, and only for buffs without flag 8.
		if (Unit.codeTable[id] > 0) {
	    	if(!buffs[blankIdx].hasFlag((short)8) && Game.gameState == 3) {
				Game.effects.play(Game.fxId, (short)Unit.codeTable[id],
						attributes[8], (short)(attributes[9]-10), (short)4);
			}
		}
	}

    public final void removeBuff(Unit buff){
		if(buff==null)
			return;

		for(byte i=(byte)(buffs.length-1); i>=0; --i) {
			// Compares by identity and recalculates stats after each removal.
			if(buffs[i]==buff) {
				buffs[i].release();
				buffs[i] = null;
				recalcStats();
			}
		}
    }
	public final void removeBuffOf(byte id, byte lv, short attrValue){
		for(byte i=(byte)(buffs.length-1); i>=0; --i) {
			// Removes the first match from the end whose level is at or below lv.
			if (buffs[i]!=null && buffs[i].stats[0]==id
					&& buffs[i].hasFlag(attrValue)
					&& buffs[i].stats[1]<=lv) {
				removeBuff(buffs[i]);
				return;
			}
		}
	}

	public final void tickBuffs(){
		// Clears flag 4 on every buff and then updates them, which recalcStats uses to reapply the
		// bonuses.
		for(byte i=(byte)(buffs.length-1); i>=0; --i)
			if(buffs[i]!=null)
				buffs[i].clearFlag((short)4);

		updateBuffs();
	}

    public final void updateBuffs(){
		if(buffs==null)
			return;

		for(byte i=(byte)(buffs.length-1); i>=0; --i)
			if(buffs[i]!=null)
				buffs[i].update();
    }

	public final void applyBuffs(Actor m){
		// Skipped when the target has flag 2048 or stunTimer above 0. Each buff's onHit acts on m.
		if(buffs==null || m.hasFlag(2048) || m.stunTimer>0)
			return;

		for(byte i=(byte)(buffs.length-1); i>=0; --i){
			if(buffs[i]!=null) {
				buffs[i].onHit(m);
			}
		}
	}

	public final void drawBuffs(Graphics g) {
		if(buffs==null)
			return;

		for(byte i=(byte)(buffs.length-1); i>=0; --i) {
			// A buff is drawn unless it has flag 2 without flag 1.
			if (buffs[i] != null && (!buffs[i].hasFlag((short)2) || buffs[i].hasFlag((short)1)))
				buffs[i].draw(g);
		}
	}

	// 晕倒状态延长
	public final void extendStun(short stunTime) {
		// Never shortens an existing stun.
		if(stunTimer < stunTime)
			stunTimer = stunTime;
	}

	public void save(DataOutputStream out) throws IOException {
		// Only attributes and values are written, in this order, which load must read back. Status
		// bits, buffs, animation and timers are not saved.
		GraphicsUtil.writeShorts(out, attributes);
		GraphicsUtil.writeShorts(out, values);
	}

	public void load(DataInputStream in) throws IOException {
		// Replaces both arrays without registering or calling onInit.
		attributes = GraphicsUtil.readShorts(in);
		values = GraphicsUtil.readShorts(in);
	}

	private final static byte MESSAGE_TICKS = 20;
	public final void resetMessages() {
		// Also resets the shared static messageHead.
		msgCount = 0;
		messageHead = 0;
		if(messages==null) {
			messages = new String[MESSAGE_DEPTH];
			messageTimers = new short[MESSAGE_DEPTH];
		}
	}
	public final void addMessage(byte messageId, String customMsg) {
		// Once full, the count stays at 4 and the newest message overwrites slot head+3. Example:
		// head 0 and count 4 write index 3.
		msgCount = (byte)(msgCount<MESSAGE_DEPTH ? msgCount+1 : msgCount);
		int index = (messageHead + msgCount - 1) % MESSAGE_DEPTH;
		messages[index] = null;
		messages[index] = messageId < messageTable.length ? messageTable[messageId]: customMsg;
		messageTimers[index] = MESSAGE_TICKS;
	}
	public final void drawMessages(Graphics g, int cx, int cy) {
		for (int i = 0; i < msgCount; ++i) {
			int idx = (messageHead + i) % MESSAGE_DEPTH;
			// Keeps the text inside a 240-pixel width. cx carries over to later messages. Example:
			// 5 chars at width 12 with cx 200 gives 180.
			if (cx + messages[idx].length()*TextRenderer.wideWidth >= 240) {
				cx = 240-messages[idx].length()*TextRenderer.wideWidth;
			} else if (cx - messages[idx].length()*TextRenderer.wideWidth <= 0) {
				cx = messages[idx].length()*TextRenderer.wideWidth;
			}
			if(messageTimers[idx]>0) {
				--messageTimers[idx];
				// The y position rises as the timer counts down and stacks by halfHeight per line.
				TextRenderer.drawOutlined(g, messages[idx], cx,
					cy - 80 + (messageTimers[idx]<<1) + i * TextRenderer.halfHeight,
					Graphics.HCENTER | Graphics.TOP,
					0x52231F, 0xD5B58D);
			}
		}
		// At most one expired message, the head, is dropped per call.
		if (messageTimers[messageHead]==0 && messages[messageHead]!=null) {
			messages[messageHead] = null;
			--msgCount;
			messageHead = (byte)(++messageHead%MESSAGE_DEPTH);
		}
	}
	// 按脚本节点(每节点9字节)驱动位置、朝向和动画
	public final void updateScript(){
        // Node bytes: 0-1 the start frame, 2 the animation, 4-5 x, 6-7 y, 8 the mode bits. Mode
        // bit 1 faces right, bits 2 or 4 hide, and bit 8 ends the script.
        byte[] nodes = Game.trailerFrames[Game.trailerIndex][scriptId];
        int count = nodes.length / 9;
        int index;
        while(true){
                // Walks scriptStep backward or forward until the node matches trailerFrame or the
                // frame falls between two nodes.
                index = scriptStep * 9;
                byte mode = nodes[index + 8];
            if(Game.trailerFrame == Game.tileCoord(nodes[index], nodes[index + 1])){
                // An exact match is applied only when trailerTimer is divisible by 3, which
                // matches the frame*3 timing used for interpolation.
                if(Game.trailerTimer % 3 == 0){
                    if((mode & 2) != 2 && (mode & 4) != 4){
                        setFlag(16);
                    }
                    else{
                        clearFlag(16);
                        clearFlag(8);
                    }
                    if((mode & 1) == 1){
                        setDirection(ACTOR_DIRECTION_RIGHT);
                    }
                    else{
                        setDirection(ACTOR_DIRECTION_DOWN);
                    }
                    if((mode & 8) == 8){
                        scriptId = -1;
                        return;
                    }
                    int animationIndex = nodes[index + 2] & 0xff;
                    attributes[8] = Game.tileCoord(nodes[index + 4], nodes[index + 4 + 1]);
                    attributes[9] = Game.tileCoord(nodes[index + 6], nodes[index + 6 + 1]);
                    setAnimation((short)animationIndex);
                }
                break;
            }
            // Stops searching once past the last node or between the current node and the next.
            if(Game.trailerFrame > Game.tileCoord(nodes[(nodes.length - 9)], nodes[(nodes.length - 9) + 1])
                    || (Game.trailerFrame > Game.tileCoord(nodes[index], nodes[index + 1]) && Game.trailerFrame < Game.tileCoord(nodes[index + 9], nodes[index + 9 + 1]))){
                break;
            }
            if(Game.trailerFrame < Game.tileCoord(nodes[index], nodes[index + 1])){
                // A frame before the first node hides the actor.
                scriptStep--;
                if(scriptStep < 0) {
                    clearFlag(16);
                    scriptStep = 0;
                    return;
                }
                continue;
            }
            if(Game.trailerFrame >= Game.tileCoord(nodes[index + 9], nodes[index + 9 + 1])){
                scriptStep++;
            }
        }
        // Linear interpolation toward the next node. Example: node frames 10 and 12 give a 6-tick
        // step; timer 33 gives tick 3, so x moves from 0 halfway to 60, giving 30.
        if(scriptStep < (count - 1)){
            short sX = Game.tileCoord(nodes[(index + 4)], nodes[(index + 4) + 1]);
            short sY = Game.tileCoord(nodes[(index + 6)], nodes[(index + 6) + 1]);
            short eX = Game.tileCoord(nodes[((index + 4) + 9)], nodes[((index + 4) + 9) + 1]);
            short eY = Game.tileCoord(nodes[((index + 6) + 9)], nodes[((index + 6) + 9) + 1]);
            int step = (Game.tileCoord(nodes[(index + 9)], nodes[(index + 9) + 1]) - Game.tileCoord(nodes[index], nodes[index + 1])) * 3;
            int tick = (Game.trailerTimer - Game.tileCoord(nodes[index], nodes[index + 1]) * 3);
            attributes[8] = (short)(sX + ((eX - sX) * tick / step));
            attributes[9] = (short)(sY + ((eY - sY) * tick / step));
        }
    }

	public static short[] computeCurve(short level, short job) {
		short[] stats = new short[12];
		// Level 0 or below, or a negative job, gives all zeros.
		short x = (short)(level - 1);

		if(x < 0 || job < 0)
			return stats;

		for(int i = 0; i < stats.length; ++i) {
			short a = GameData.statCurves[job][i][0];
			short b = GameData.statCurves[job][i][1];
			short c = GameData.statCurves[job][i][2];
			short d = GameData.statCurves[job][i][3];
			// 系数保存为百分数,ax^3 + bx^2 + cx + d
			stats[i] = (short)(a*x*x*x/100+b*x*x/100+c*x/100+d/100);
		}

		// 溢出修正
		if(stats[1] < 0)
			stats[1] = 0x7fff;
		if(stats[11] < 0)
			stats[11] = 0x7fff;

		return stats;
	}

	public void updateFlags() {
		// & evaluates both sides. With a trigger, the first call hides the actor and sets flag 64,
		// and the next call clears 16, 64 and 8 and sets 128.
		if(attributes[5]>=0 & !hasFlag(64)) {
			clearFlag(16);
			setFlag(64);
			return;
		}
		clearFlag(16);
		clearFlag(64);
		setFlag(128);
		clearFlag(8);
	}

	public void onDeath() {
		// Waits at least one tick after entering status 8 and for the animation to finish.
		if (idleTicks > 0 && isFinished()) {
			updateFlags();
		}
	}
}
