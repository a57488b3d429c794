/*
 * Runs two kinds of non-hero actor, chosen by Game.classTypes[attributes[0]]. Type 51 gives the
 * hero an item and shows its value on contact. Type 60 plays an animation sequence and may spawn a
 * drop actor when it ends. onInit gives both types the two-slot values array that update reads,
 * and updateFlags moves through two flag steps for update and onDeath.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemyActor extends Actor {
    public final boolean update() {
    	if (tryStartScript()) return true;
    	switch (Game.classTypes[attributes[0]]) {
    	case 51:
    	    if (GraphicsUtil.rectsIntersect(getFrameData(), Game.hero.getFrameData())) {
    		// Values of 100 or more give nothing, but updateFlags below still runs on contact.
    		if (values[0] < 100) {
    		    Item item = ItemFactory.create((short) 1, values[0], (byte) 0);
    		    Game.hero.addItem(item, (short) 1);
    		    Game.pushMessage(String.valueOf(values[0]), (byte) 4);
    		}
    		updateFlags();
    	    }
    	    break;
    	case 60:
    	    idleTicks++;
    	    switch (attributes[7]) {
    	    case 1:
    		if (idleTicks > 0 && isFinished()) {
    		    setAnimation((short) 2);
    		    idleTicks = 0;
    		}
    		break;
    	    case 2:
    		if (idleTicks > 0 && isFinished()) {
    		    updateFlags();
    		    // Stored in eighths: an attributes[18] of 5 gives a counter of 40.
    		    counter = (short) (attributes[18] << 3);
    		    if (Game.dropTemplateId >= 0 && attributes[15] >= 0 && GraphicsUtil.randomPercent() < attributes[16]) {
    			Actor actor = Game.spawnActor(Game.actorInfos[Game.dropTemplateId]);
    			actor.attributes[8] = attributes[8];
    			actor.attributes[9] = attributes[9];
    			actor.values[0] = attributes[15];
    			if (attributes[17] > 0) actor.values[1] = attributes[17];
    		    }
    		}
    		break;
    	    }
    	}
    	return true;
        }

    public final void onDeath() {
    	if (idleTicks > 0 && isFinished()) updateFlags();
        }

    public final void updateFlags() {
    	// The first call with attributes[5] >= 0 sets flag 64. The next call, or any call with a
    	// negative attributes[5], ends with flag 128 set and flags 8, 16 and 64 cleared.
    	if (attributes[5] >= 0 & !hasFlag(64)) {
    	    clearFlag(16);
    	    setFlag(64);
    	} else {
    	    clearFlag(16);
    	    clearFlag(64);
    	    setFlag(128);
    	    clearFlag(8);
    	}
        }

    public final void setDirection(short dir) {
        }

    public final void draw(Graphics g, int posX, int posY) {
    	short paletteId = attributes[6];
    	SpriteSheet sheet = SpriteSheet.animations[paletteId];
    	sheet.draw(g, attributes[7], animState[0], posX, posY, hasFlag(1));
        }

    public final void onInit() {
    	switch (Game.classTypes[attributes[0]]) {
    	case 51:
    	    values = new short[2];
    	    break;
    	case 60:
    	    values = new short[2];
    	    break;
    	}
        }
}
