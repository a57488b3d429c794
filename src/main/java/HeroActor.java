/**
 * Runs a state machine for a hero-derived actor. Idle waits out counter and then attacks if the
 * hero is in range. Attack returns to idle with a 30-call cooldown, and hurt either counterattacks
 * or goes idle. onStateChanged picks the animation for each state.
 */
public final class HeroActor extends Hero {

	public final void onMove() {
	}

	// 待机逻辑
	public final void onIdle() {
		// 计数未归零时只递减
		if (counter > 0) {
			counter--;
			return;
		}

		// 检测玩家
		if (inAttackRange(Game.hero)) {
			attackVariant = pickAttackVariant();
			setState((short) 5);
		}
	}

	// 攻击逻辑
	public final void onAttack() {
		extendStun((short) 1);
		if (isEventFrame()) {
			stepForward();
			switch (runEvents()) {
			case 1:
				if (!reachesTarget()) {
					advanceFrame();
					delay = 0;
					break;
				}
				delay = 10;
				break;
			case 2:
				delay = 10;
				break;
			}
		}
		Actor.playScreenEffect((byte)getFrameHitType(), hasStatus(2));
		if (idleTicks > 0 && isFinished()) {
			counter = 30;
			setState((short) 0); // 重置为待机状态
		}
	}

	// 受伤逻辑
	public final void onHurt() {
		if (hurtVariant > 3) {
			hurtVariant -= 3;
		}
		extendStun((short) 1);
		stepBack(false);

		if (idleTicks > 0 && isFinished()) {
			// Integer math: values[0]=30 and values[1]=100 give 5 - 150/100 = 4; values[1] must be
			// nonzero.
			ActorRegistry.variables[58] = (byte) (5 - 5 * values[0] / values[1]);
			if (inAttackRange(Game.hero)) {
				attackVariant = pickAttackVariant();
				setState((short) 5);
			} else {
				setState((short) 0);
				hurtVariant = 0;
			}
		}
	}

	public final boolean update() {
		setFlag(2048);
		return super.update();
	}

	public final void onStateChanged() {
		attributes[15] = 3;
		short state = (short) attributes[3];
		byte offset = 0;
		// 获取动画索引
		switch (state) {
		case 5:
			offset = attackVariant;
			break;
		case 6:
			offset = hurtVariant;
			break;
		}
		// Each variant spans four entries and the fourth one is used, so offset 2 reads index 11.
		setAnimation(FrameTable.frameSets[state][(offset << 2) + 3]);
	}

}
