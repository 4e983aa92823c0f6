import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends GameCanvasBase implements LookupTables, LayoutTables{

	public static AnimatedSprite[] hudSprites;
	public static AnimatedSprite[] arrowSprites;
	public static AnimatedSprite[] buttonSprites;
	public static AnimatedSprite[] cursorSprites;

	public AnimatedSprite[][] actors;
	public ResourceLoader gameData;
	GameState gameState;
	EnemyManager world;
	InputController hud;
	public Image backgroundImage;
	Frame[] frames;
	FrameSet frameSet;
	Frame[] extraFrames;
	java.lang.String billingProperty;
	byte[] keyMap;
	int hudLeft;
	int hudRight;
	boolean hardMode;
	public javax.microedition.lcdui.Graphics graphics;

	public TileLayer mapLayer;
	public TileLayer overlayLayer;

	public AnimatedSprite[][] spriteGrid;
	short bonusCount;
	public int cursorX;
	public boolean floorLock;

	int money = 100;
	boolean billingEnabled = false;
	int bonusLimit;
	public int prevScreen;
	public int lastMenuId;
	int loadCounter;
	int idleCount;

	// tiles hit by the player's collision probes
	int hitLeft;
	int hitMid;
	int hitUp;

	boolean roundEnded;
	byte command;
	boolean deathPending;
	int lastAction;

	// player position in 8.8 fixed point
	public int posX;
	public int posY;

	public byte facing;
	public byte actionParam;
	public byte actionState;
	public byte attackFrame;
	public boolean respawning;
	int jumpTimer;
	int fallTimer;
	int groundOffset;
	int glideTimer;
	public int comboCount;
	public byte mode;
	public int levelHeight;
	public int camX;
	public int camY;
	public boolean paused;
	public int moveSpeed;
	public int moveAccel;
	public int currentX;
	public int currentY;

	// tile id ranges used for collision checks
	public int leftLimit;
	public int modeB;
	short boundA;
	short boundB;
	short boundL;
	short boundK;
	short blockTile;
	short boundI;
	short boundH;
	short hazardMinB;
	short hazardMaxB;
	short edgeTile;
	short boundE;
	short extraMode;
	short boundF;

	int layerMode;
	int bossId;
	int[][] bonusData;
	java.lang.String language;
	public int jumpRequest;
	public int exitX;

	public void resetStrings() {
		if (billingEnabled) {
			// Each call with billing on writes slot 1 and takes 50 from money, which starts at
			// 100.
			gameState.setSlot((byte) 1,3,7);
			money = money - 50;
		}
		gameState.setSlot((byte) 0,3,7);
		actionState = 0;
		playAction((byte) 0, actionParam, 102);

		if(hardMode==true)
			bonusLimit=150;
		else
			bonusLimit=100;

		hud.stop();
		respawning = false;
		// Saved before SCREEN is overwritten with 11, so lastMenuId holds the screen shown before
		// this reset.
		lastMenuId = gameState.SCREEN;
		gameState.SCREEN = 11;

		gameState.dirty = false;
		gameState.clearSlot((byte) 0,1,7);
		resetPosition();

		gameState.redraw();

		gameState.switchTo(7);
	}

	public void loadResources() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 640, 360);
		// Every call clears the 640x360 screen. The loading block runs only on the call where the
		// counter was 3.
		int step = loadCounter;
		loadCounter = step + 1;
		// resources are loaded on the fourth call
		if (step == 3) {
			keyMap = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 8, 23, 25, 17, 10, 3, 16, 19};
			language = "en";
			gameData = new ResourceLoader();
			gameState = new GameState(this);
			world = new EnemyManager(this);
			gameState.redraw();
			((GameCanvasBase) this).setFrameDelay(40);
			((GameCanvasBase) this).setTickDelay(40);
			gameState.menuFrames = Resources.loadFrames(1025);
			gameState.menuFrameSet = Resources.loadFrameSet(1024);
			gameState.menuFrameSet.setFrames(gameState.menuFrames);
			gameState.menuSprites = new AnimatedSprite[2];
			for (int i = 0; i < 2; i++) {
				gameState.menuSprites[i] = new AnimatedSprite();
				gameState.menuSprites[i].setFrameSet(gameState.menuFrameSet);
			}
			gameState.menuSprites[0].setAnimation(0);
			gameState.menuSprites[1].setAnimation(1);
			backgroundImage = Resources.getImage(63490);
			frames = Resources.loadFrames(5121);
			frameSet = Resources.loadFrameSet(5120);
			frameSet.setFrames(frames);
			extraFrames = Resources.loadFrames(2048);
			gameState.logoImage = Resources.getImage(63488);
			gameState.panelImage = Resources.getImage(29699);
			try {
				// getAppProperty returns null when the attribute is absent. The resulting
				// NullPointerException is swallowed, and billingEnabled keeps its current value,
				// which is false unless set earlier.
				billingProperty = super.midlet.getAppProperty("InAppBilling");
				if (billingProperty.equals("Yes")) {
					billingEnabled = true;
				} else {
					billingEnabled = false;
				}
			} catch (Exception ex) {}
			gameState.loadSlot((byte) 1, 0, 6);
			gameState.loadSettings((byte) 1, 4);
			gameState.prepareLevel();
			prepareGame();
			gameState.SCREEN = 1;
			prevScreen = gameState.SCREEN;
			hudSprites = new AnimatedSprite[4];
			for (int i = 0; i < 4; i++) {
				hudSprites[i] = new AnimatedSprite();
				hudSprites[i].setFrameSet(frameSet);
			}
			arrowSprites = new AnimatedSprite[2];
			for (int i = 0; i < 2; i++) {
				arrowSprites[i] = new AnimatedSprite();
				arrowSprites[i].setFrameSet(frameSet);
			}
			cursorSprites = new AnimatedSprite[1];
			cursorSprites[0] = new AnimatedSprite();
			cursorSprites[0].setFrameSet(frameSet);
			cursorSprites[0].setAnimation(7);
			arrowSprites[0].setFrameSet(frameSet);
			arrowSprites[0].setAnimation(3);
			buttonSprites = new AnimatedSprite[2];
			for (int i = 0; i < 2; i++) {
				buttonSprites[i] = new AnimatedSprite();
				buttonSprites[i].setFrameSet(frameSet);
			}
			buttonSprites[0].setFrameSet(frameSet);
			buttonSprites[0].setAnimation(2);
			gameState.redraw();
			gameState.clearSlot((byte) 1, 1, 6);
		}
	}

	public void resetPosition() {
		facing = 1;
		// Row 1 (facing), columns 4 and 5, gives the easing targets. currentX and currentY start
		// equal to them, so easeTowardTarget has nothing to move.
		moveSpeed = LayoutTables.primaryTable[facing][4];
		moveAccel = LayoutTables.primaryTable[facing][5];
		currentX = moveSpeed;
		currentY = moveAccel;
	}

	public void updatePlayer() {
		if (!paused) {
			gameState.switchTo(101);
		}
		command = -1;
		command = readInput();
		// Input is dropped during the exit countdown, during the boss intro, or in mode 4 while
		// key 174 is held.
		if (world.exitTimer > 0 || world.bossIntroTimer > 0 || (mode==4
				&& gameState.keyCode == 174 && gameState.keyHeld )
				)	{
			command = -1;

		}
		if (posX < 0) {
			posX = 0;
		}
		// Keeps posX + 41 pixels within levelHeight: with levelHeight 400, posX is capped at pixel
		// 359.
		if (((posX) >> 8) + 41 > levelHeight) {
			posX = (levelHeight - 41) << 8;
		}
		switch (actionState) {
		case 0:
			if (command != -1) {
				switch (command) {
				case 0:
				case 1:
					if (((hitLeft >= leftLimit && hitLeft <= modeB) || (hitLeft >= boundA && hitLeft <= boundB))|| ((hitLeft) == blockTile)) {
						// Only the pixel remainder modulo 16 is subtracted, so the 8 fraction bits
						// survive: pixel 37 with fraction 100 becomes pixel 32 with fraction 100.
						posY -= (((posY) >> 8) % 16) << 8;
					}
					if ((((hitLeft  >= leftLimit && hitLeft  <= modeB) || (hitLeft  >= boundA && hitLeft  <= boundB)|| hitLeft == blockTile ||(hitLeft  == boundI)|| (hitLeft  == boundH ))
					|| (hitLeft  >= hazardMinB && hitLeft  <= hazardMaxB)
					|| (hitLeft  >= boundE && hitLeft  <= boundF)
					|| (bossId == 0 ))
					&& (!(hitLeft  >= boundL && hitLeft  <= boundK))
					&& (!((hitMid) >= boundL && (hitMid) <= boundK)))
					{
						if (hitLeft  == hazardMinB&&bossId==-1) {
							if ((posX >> 8) % 16 == 8) {
								// 2048 is 8 pixels in 8.8 fixed point.
								posX -= 2048;
							}
							playAction((byte) 21, (byte) 1, 101);

						} else {
							if(deathPending == true && command != actionParam){
								playAction((byte) 0, command, 1);

								actionParam = command;

							}else{
								playAction((byte) 1, command, 1);
							}
						}
					} else if (hitLeft >= hazardMinB  && hitLeft <= hazardMaxB&&bossId==-1) {
						playAction((byte) 21, (byte) 1, 101);
					}
					break;
				case 2:
					if ((hitLeft >= hazardMinB  && hitLeft <= hazardMaxB)&&bossId!=0)
					{
						playAction((byte) 21, (byte) 1, 101);

					} else {
						playAction((byte) 2, actionParam, 5);
					}
					break;
				case 3:
					fallTimer = 0;
					if (hitLeft >= hazardMinB  && hitLeft <= hazardMaxB&&bossId!=0) {
						playAction((byte) 21, (byte) 1, 101);

					}
					else if (hitLeft == blockTile  && ((hitMid) < leftLimit || (hitMid) > modeB) && actionParam == 1) {
						playAction((byte) 19, (byte) 1, 15);

					}
					else if (hitLeft >= hazardMinB  && hitLeft <= hazardMaxB&&bossId!=0) {
						break;
					}
					else {
						playAction((byte) 3, actionParam, 7);

					}
					break;
				case 4:
					if(deathPending == false){
						playAction((byte) 27, actionParam, 88);
					}else if(deathPending == true){
						playAction((byte) 4, actionParam, 89);
					}
					break;
				default:
					break;
				}

				attackFrame = 0;
				facing = command;
				// This break leaves the switch, so the ground check below only runs on ticks with
				// no command.
				break;
			}
			if (((hitLeft >= leftLimit && hitLeft <= modeB) || (hitLeft >= boundA && hitLeft <= boundB) || hitLeft == blockTile
					|| hitLeft == boundI || hitLeft == boundH
					|| (hitLeft >= hazardMinB && hitLeft <= hazardMaxB)
					|| (hitLeft >= boundE && hitLeft <= boundF)
					|| bossId == 0
					|| (hitLeft >= boundL && hitLeft <= boundK)
					|| (hitMid >= boundL && hitMid <= boundK))) {
				if (hitLeft >= hazardMinB && hitLeft <= hazardMaxB && bossId == -1) {
					playAction((byte) 21, (byte) 1, 101);
				}
				break;
			}
			// nothing underfoot: step forward and start falling
			posX += (LayoutTables.primaryTable[actionParam][0] * 2) << 8;
			playAction((byte) 8, actionParam, 206);
			break;
		case 1:
			if (command != actionParam) {
				playAction((byte) 0, actionParam, 207);

			}
			if (hitMid >= boundL && hitMid <= boundK && (hitUp  >= hazardMinB && hitUp  <= hazardMaxB || (hitUp  >= boundE && hitUp  <= boundF))) {
				// (actionParam * 2 - 1) maps direction 0 to -1 and 1 to +1, so this moves 8 pixels
				// back or forward. It relies on actionParam being 0 or 1.
				posX += (((actionParam * 2) - 1) * 8) << 8;
				posY -= 2048;
				break;
			}

			if (((((hitLeft >= leftLimit && hitLeft  <= modeB) || hitLeft  == boundI || (hitLeft  == boundH)

					|| (hitLeft  >= boundA&& hitLeft  <= boundB) || hitLeft  == blockTile)

			|| (hitLeft  >= hazardMinB && hitLeft  <= hazardMaxB)
			|| (hitLeft  >= boundE && hitLeft  <= boundF))
			&& (!(hitLeft  >= boundL && hitLeft  <= boundK))
			&& (!((hitMid) >= boundL && (hitMid) <= boundK)))
			|| (bossId == 0 ))

					{

				if (hitLeft  >= hazardMinB && hitLeft  <= hazardMaxB&&bossId == -1) {

					posX += (((actionParam * 2) - 1) * 8) << 8;
					posY += (((actionParam * 2) - 1) * 8) << 8;
					if (actionParam == 1) {
						playAction((byte) 21, actionParam, 101);
					}
				} else {
					if (hitLeft  >= boundE && hitLeft  <= boundF&&bossId == -1)
					{

						posX += (((actionParam * 2) - 1) * 8) << 8;
						posY -= ((actionParam * 2) - 1) * 8<< 8;

					}
					else {
						posX += LayoutTables.primaryTable[actionParam][0]<< 8;
						if (hitLeft  == boundH) {
							posY += LayoutTables.primaryTable[actionParam][0]<< 8;
						} else if (hitLeft  == boundI) {
							posY -= LayoutTables.primaryTable[actionParam][0]<< 8;
						}
						if (bossId == -1) {
							// snap to the 16 pixel tile grid
							posY -= (((posY) >> 8) % 16) << 8;
						}
					}


				}
					}
				else {
					if ((!((hitLeft >= boundL && hitLeft  <= boundK) || (hitMid >= boundL && hitMid <= boundK)))&&!((hitLeft  >= hazardMinB && hitLeft  <= hazardMaxB))&&!(hitLeft  >= boundE && hitLeft  <= boundF))
					{
					posX += (((actionParam * 2) - 1) * 32) << 8;
					playAction((byte) 8, actionParam, 208);
					}
				}

			if (posX < 0) {
				posX = 0;
			}
			if (((posX) >> 8) + 41 > levelHeight) {
				posX = (levelHeight - 41) << 8;
			}
			if (command == -1) {
				playAction((byte) 0, actionParam, 209);
			}
			break;
		case 2:
			if (command != 2) {
				playAction((byte) 0, actionParam, 11);
			}
			break;

		case 3:
		case 22:

			if (actors[1][0].getFrameIndex() > 3

								&& (!((hitMid) >= boundL && (hitMid) <= boundK))
								&&(!((hitMid) >= leftLimit && (hitMid) <= modeB))
					    		&&(!((hitLeft) >= boundL && (hitLeft) <= boundK))
								&&(!((hitLeft) >= leftLimit && (hitLeft) <= modeB))
								&& (!((hitMid) >= boundL && (hitMid) <= boundK))
								&& !world.onMovingPlatform
								&&!(mode==3&&hitLeft==edgeTile)
					) {

				if(command==0||(command==6&&actionState==22))
				{
					jumpTimer = -1;
					posX -= 2048;

				}else if(command==1||(command==7&&actionState==22))
				{
					jumpTimer = -1;
					posX += 2048;

				}
			}
			if (posX < 0) {
				posX = 0;
			}
			if (((posX) >> 8) + 41 > levelHeight) {
				posX = (levelHeight - 41) << 8;
			}

			if (actors[1][0].getFrameIndex() > 3) {
				groundOffset = -(actors[1][0].getImageFrame().getHeight(0) + actors[1][0].getImageFrame().getY(0));
			}
			if (actors[1][0].getFrameIndex() > 10) {
				int frame = actors[1][0].getFrameIndex();
				int nextOffset = 0;
				if (frame != lastAction) {
					// peek at the next frame's offset, then restore the current one
					actors[1][0].loadFrame(frame + 1);
					if (gameState.entityCursor >= 0) {
						for (int i2 = 0; i2 < gameState.entityCount; i2++) {
							if (gameState.entityTypes[gameState.entityOrder[i2]][0] == 2) {
								int x = gameState.entityOrder[i2];
								spriteGrid[x][0].loadFrame(frame + 1);
							}
						}
					}
					nextOffset = -(actors[1][0].getImageFrame().getHeight(0) + actors[1][0].getImageFrame().getY(0));
					actors[1][0].loadFrame(frame);
					if (gameState.entityCursor >= 0) {
						for (int i2 = 0; i2 < gameState.entityCount; i2++) {
							if (gameState.entityTypes[gameState.entityOrder[i2]][0] == 2) {
								int x = gameState.entityOrder[i2];
								spriteGrid[x][0].loadFrame(frame);
							}
						}
					}

					lastAction = frame;
				}
				if (nextOffset != 0) {

					// Scans from the current offset down to the next frame's offset in 8 pixel
					// steps. The first solid tile lands the player, and the return skips the floor
					// lock, applyMoveParams and easing for this tick.
					for (int offset = groundOffset; offset >= nextOffset; offset -= 8) {
						int tile = tileAt((posX >> 8) + LayoutTables.countTable[actionParam][0], (posY >> 8) - offset);
						if (((tile >= leftLimit && tile <= modeB) || tile >= boundA && tile <= boundB) || (tile == blockTile) || (tile >= hazardMinB && tile <= hazardMaxB)  || (tile >= boundE && tile <= boundF) || (bossId == 0
								)) {
							posY -= offset << 8;
							posY -= ((posY >> 8) % 16) << 8;
							groundOffset = 0;
							currentX = (short) ((posX >> 8) - camX);
							currentY = (short) ((posY >> 8) - camY);
							playAction((byte) 8, actionParam, 0);

							return;
						}
					}

				}

				// This is an exact match on 900; if getRemainder steps past that value, the action
				// does not change here.
				if (actors[1][0].getRemainder() == 900 ) {
					playAction((byte) 8, actionParam, 0);

				}
			}
			// mid-air direction change while jumping
			if ((actionState == 3
					)
					&& command != -1 && command != actionParam && command < 2 && groundOffset > 0
					&& facing != 6 && facing != 7 && 0 < 2) {
				if (command < 2)
					actionParam = command;
				else
					actionParam = (byte) (command - 6);

					int frame = actors[1][0].getFrameIndex();

					playAction((byte) 3, actionParam, 17);


					if (gameState.entityCursor >= 0) {
						for (int i2 = 0; i2 < gameState.entityCount; i2++) {
							if (gameState.entityTypes[gameState.entityOrder[i2]][0] == 2) {
								int j = gameState.entityOrder[i2];

								spriteGrid[j][0].loadFrame(frame + 1);
							}
						}
					}

					actors[1][0].loadFrame(frame + 1);
			}
			break;

		case 4:
			if (gameState.menuSelection >= -1 && gameState.menuSelection <= 4) {
				if (actors[1][0].getRemainder() >= 640) {
					playAction((byte) 0, actionParam, 12);
				}
			}

			gameState.switchTo(7);
			break;

		case 6:
			if (posX < 0) {
				posX = 0;
			}
			if (((posX) >> 8) + 41 > levelHeight) {
				posX = (levelHeight - 41) << 8;
			}
			if (actors[1][0].getRemainder() >= 600) {
				playAction((byte) 0, actionParam, 11);

			}
			break;
		case 7:
			roundEnded=false;

			bossId = -1;
			if (actors[1][0].getRemainder() >= 1700) {
				hud.stop();
				hud.updateChannel(15);
				gameState.SCREEN=26;
				gameState.redraw();
				gameState.switchTo(7);
			}
			break;

		case 8:
			// In case 8, while groundOffset is positive the player still rises by 8 per tick. Once
			// it reaches 0, each tick without ground drops posY by 8 pixels and counts in
			// idleCount.
			hitLeft = tileAt((posX >> 8) + LayoutTables.countTable[actionParam][0], (posY >> 8) - groundOffset);
			if ((hitLeft == boundH || hitLeft  == boundI) || ((hitLeft  >= leftLimit && hitLeft  <= modeB) || (hitLeft  >= boundA && hitLeft  <= boundB) || hitLeft  == blockTile || (hitLeft  >= hazardMinB && hitLeft  <= hazardMaxB)||(bossId == 0)|| (hitLeft  >= boundE && hitLeft  <= boundF)))
			{
				// landed
				System.out.println("is here 0000");
				if (groundOffset != 0) {
					posY -= (groundOffset) << 8;
				}
				groundOffset = 0;

					// On landing, hazardMinB (and hazardMinB + 1 in mode 3) pushes the player back
					// 8 pixels. A tile from boundE to boundE + extraMode pushes forward 8 pixels.
					if (hitLeft  == hazardMinB||(mode==3 && hitLeft  == (hazardMinB+1))) {
					posX -= 2048;
				}
					if (hitLeft  >= boundE && hitLeft  <= (boundE+extraMode)) {
						posX += 2048;
					}
				playAction((byte) 0, actionParam, 181);

			}
			else if (groundOffset <= 0) {
				idleCount++;
				posY += 2048;

			}
			if (groundOffset > 0) {
				groundOffset -= 8;
			}
			int row;
			// Looks at 10 tiles, 16 pixels apart, below the probe. A blockTile anywhere there
			// pushes the player 8 pixels back.
			for (row = 0; row < 10; row++) {
				if (tileAt((posX >> 8) + LayoutTables.countTable[actionParam][0], (posY >> 8) - groundOffset + row * 16) == blockTile
				){
					posX -= 2048;
					break;
				}
			}

			// roundEnded is set on an earlier tick, so action 7 starts one tick after idleCount
			// passes 30.
			if(roundEnded == true ){

				bonusLimit = 0;
				roundEnded = false;

				playAction((byte) 7, actionParam, 19);

				System.out.println("is here 2222");
				groundOffset = 0;
			}

			// falling for too long ends the round
			if(idleCount > 30){
			roundEnded = true;
			}

			break;

		case 9:
			if (posX < 0) {
				posX = 0;
			}
			if (((posX) >> 8) + 41 > levelHeight) {
				posX = (levelHeight - 41) << 8;
			}
			if (actors[1][0].getRemainder() >= 100) {
				playAction((byte) 0, actionParam, 14);
			}


			break;
		case 15:
			currentX = (short) ((posX >> 8) - camX);
			// f * (9 - f) lifts the drawn position in an arc over frames 0 to 9: 0 at frame 0, 20
			// at frame 4 or 5, and back to 0 at frame 9.
			currentY = (short) ((posY >> 8) + actors[1][0].getFrameIndex() * (9 - actors[1][0].getFrameIndex()) - camY);
			if (actors[1][0].getRemainder() == 900
					) {

				glideTimer = 0;
				posX += (((actionParam * 2) - 1) * 32) << 8;
				posY += (actors[1][0].getImageFrame().getY(0) + actors[1][0].getImageFrame().getHeight(0)) << 8;
				posY -= (((posY >> 8)) % 16) << 8;

				currentX = (short) ((posX >> 8) - camX);
				currentY = (short) ((posY >> 8) - camY);

				playAction((byte) 27, actionParam, 1);

				break;

			}

			break;
		case 19:
			if (command == 2)
			{
				glideTimer = 0;
				posX -= 2048;
				playAction((byte) 20, actionParam, 5);
			}
			else if (command == 3)
			{
				glideTimer = -25;
				playAction((byte) 15, actionParam, 7);
			}
		break;

		case 20:

			if (actors[1][0].getRemainder() >= 1000) {
				playAction((byte) 27, actionParam, 1);
			}
			break;
		case 21:
			if (hitLeft  >= hazardMinB && hitLeft  <= hazardMaxB) {
				posX += (((actionParam * 2) - 1) * 8) << 8;
				posY += (((actionParam * 2) - 1) * 8) << 8;
				// Snaps to an 8 pixel grid here, not 16.
				posY -= ((posY >> 8) % 8) << 8;
			} else if (hitLeft  >= leftLimit && hitLeft  <= modeB) {
				playAction((byte) 0, actionParam, 182);

			} else if (hitLeft  == -1) {
				playAction((byte) 7, actionParam, 103);
			}
			if (command == 3 && ((posX >> 8) > exitX)) {
				playAction((byte) 22, actionParam, 108);
			}
			break;
			case 24:
				roundEnded=false;

				if (actors[1][0].getRemainder() >= 660) {
					hud.stop();
					hud.updateChannel(15);
					gameState.SCREEN=26;
					gameState.redraw();
					gameState.switchTo(7);
				}

				// A jumpTimer of -1 allows one re-jump. The increment to 0 blocks further ones
				// until it is set back to -1.
				if (command == 3 && actors[1][0].getFrameIndex() < 2&&jumpTimer==-1) {
					jumpTimer++;
					playAction((byte) 3, actionParam, 108);
				}
				break;
				case 25:
					roundEnded=false;

					if (actors[1][0].getRemainder() == 600) {
						hud.stop();
						hud.updateChannel(15);
						gameState.SCREEN=26;
						gameState.redraw();
						gameState.switchTo(7);
					}

					if (actors[1][0].getFrameIndex() < 3
							&& command == 3 )
							{
						playAction((byte) 3, actionParam, 101);
					}
					break;
			case 26:
				deathPending = false;
				if (actors[1][0].getRemainder() == 1050) {
					// At comboCount 19 this plays action 19 and resets the count to -1.
					if(comboCount==19)
					{
						playAction((byte) 19, actionParam, 108);
					comboCount=-1;
					}else{
					playAction((byte) 1, actionParam, 108);
					}
				}
				break;

			case 27:
				deathPending = true;

				if(actors[1][0].getRemainder() == 1050){
					playAction((byte) 0, actionParam, 90);
				}
				break;

			default:
				break;
			}


		// keep the player from walking back past the cursor
		if ((mode == 4)&&(floorLock)) {
			if ((posX>> 8) < cursorX) {
				{
					posX = (cursorX << 8);

				}
			}
		}

		// Idle players (actionState 0) skip applyMoveParams.
		if(actionState!=0){
			applyMoveParams(0);
		}


		easeTowardTarget();
	}

	public byte readInput() {
		boolean atk = gameState.isAttackPressed();
		boolean left = gameState.isLeftPressed();
		boolean right = gameState.isRightPressed();
		boolean special = gameState.isSpecialPressed();
		boolean jump = gameState.isJumpPressed();
		int dir = -1;
		hudLeft = 0;
		hudRight = 5;


		// Priority is attack (3), special (2), jump (4), left (0), right (1), and -1 means none.
		// Jump yields a command only while jumpRequest is -1; otherwise -1 is returned.
		if (atk
		) {
			hudLeft = 1;
			dir = 3;
		} else if (special
		) {
			hudLeft = 3;
			dir = 2;
		} else if (jump || gameState.isJumpPressed()
		) {
			if(jumpRequest == -1){
				hudLeft = 0;
				hudRight = 6;
				dir = 4;
			}

		} else if (left
		) {
			hudLeft = 4;
			dir = 0;
		} else if (right
		) {
			hudLeft = 2;
			dir = 1;
		}
		return (byte) dir;
	}

	/** Ease currentX/Y toward moveSpeed/moveAccel, then update the view. */
	public final void easeTowardTarget() {
		// Ease currentX toward moveSpeed
		if (currentX != moveSpeed) {
			if (currentX < moveSpeed) {
				// Steps of 16 are clamped at the target, so 0 toward 40 goes 16, 32, 40 without
				// overshoot.
				currentX += 16;
				if (currentX > moveSpeed) currentX = moveSpeed;
			} else if (currentX > moveSpeed) {
				currentX -= 16;
				if (currentX < moveSpeed) currentX = moveSpeed;
			}
		}
		// Ease currentY toward moveAccel at half speed
		if (currentY != moveAccel) {
			if (currentY < moveAccel) {
				currentY += 8;
				if (currentY > moveAccel) currentY = moveAccel;
			} else if (currentY > moveAccel) {
				currentY -= 8;
				if (currentY < moveAccel) currentY = moveAccel;
			}
		}
		updateCamera();
	}

	/**
	 * Writes row bonusCount and then advances it. bonusCount must stay below bonusData.length, or
	 * the write throws ArrayIndexOutOfBoundsException.
	 */
	public void addPoint(int a, int b, int c) {
		bonusData[bonusCount][2] = c;
		bonusData[bonusCount][0] = a;
		bonusData[bonusCount][1] = b;
		bonusCount++;
	}

	@Override
	public void onTileChanged(int x, int y, int val) {
		// Any layerMode other than 0 or 1 drops the change.
		if (layerMode == 0)
			overlayLayer.setTile(x, y, val);
		else if (layerMode == 1)
			mapLayer.setTile(x, y, val);
	}
}
