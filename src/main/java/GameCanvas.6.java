import java.util.Random;

public class GameCanvas extends GameCanvasBase implements LookupTables, LayoutTables {

	/**
	 * Grows by one letter, L or R, for each soft-key tap.
	 */
	public static String menuLog = "";
	public static boolean leftPressed = false;
	public static boolean rightPressed = false;
	public static boolean exitRequested = false;
	public static boolean exitFlag = false;

	GameState gameState;
	EnemyManager world;
	public ResourceReader localeReader;
	Random random;
	public int stepSize;
	PartLibrary enemyLayerH;
	public int savedX;
	public int savedY;
	public int anchorX;
	public int anchorY;
	int[][] pathTable;
	int homeX;
	int homeY;
	byte command;
	/**
	 * Fixed-point position with 8 fractional bits. See codes 40 and 41 in onFill.
	 */
	public int posX;
	public int posY;
	public byte facing;
	public byte actionParam;
	public byte actionState;
	public byte mode;
	public int entryCount;
	public short[][] itemTable;
	int SCENE;
	String demoMessage;
	String demoUrl;
	int textIndex;
	String language;
	public int exitX;
	public int counterA;
	public int counterB;
	public int counterC;
	public int counterD;
	public int counterE;
	public int counterF;
	public int counterG;

	int pathRow;

	public int currentX;

	public int currentY;

	// Checks the soft-key hit areas for a tap at the given pointer position.
	public void handleClick(int pointerX, int pointerY) {
		// On screens 12 and 29 only the right soft key is live, and its hit area moves to the
		// top-right corner. On other screens both keys are 48x48 squares in the bottom corners.
		if (this.gameState.SCREEN != 12 && this.gameState.SCREEN != 29) {
			if (this.gameState.leftSoftKey != -1 && intersects(pointerX, pointerY, 1, 1, 0, 312, 48, 48)) {
				menuLog = new StringBuffer(String.valueOf(menuLog)).append("L").toString();
				leftPressed = true;
			} else if (this.gameState.rightSoftKey != -1 && intersects(pointerX, pointerY, 1, 1, 592, 312, 48, 48)) {
				menuLog = new StringBuffer(String.valueOf(menuLog)).append("R").toString();
				rightPressed = true;
			}
		} else if (this.gameState.rightSoftKey != -1 && intersects(pointerX, pointerY, 1, 1, 592, 0, 48, 48)) {
			menuLog = new StringBuffer(String.valueOf(menuLog)).append("R").toString();
			rightPressed = true;
		}
		// On screens 3 and 29 any tap sets both exit flags, whether or not it hit a soft key.
		if (this.gameState.SCREEN == 3 || this.gameState.SCREEN == 29) {
			exitFlag = true;
			exitRequested = true;
		}
	}

	public int busyState = 0;
	public int cursorX;
	public int cursorY;

	int negativeResult;
	int downKeyCode;
	int sampleCount;

	int previousPos;
	int sampleLimit;
	int currentPos;
	boolean sampleReady;
	boolean moveTriggered;

	// Once more than sampleLimit samples have been taken, returns a key code for the
	// direction the position moved in, or 0.
	public int trackMovement(int pos, int otherPos) {
		previousPos = this.currentPos;
		this.currentPos = pos;

		sampleCount++;

		// With sampleLimit 3, the fourth call after a reset is the first that can report.
		if (sampleCount > sampleLimit) {
			sampleReady = true;
		}

		// While busyState is nonzero the ready flag stays set and sampleCount keeps rising, so the
		// first call after busyState clears reports a direction. previousPos is the position from
		// the last call, not from the last report.
		if (sampleReady && busyState == 0) {
			sampleReady = false;

			if (sampleCount > sampleLimit) {
				// The count resets and moveTriggered is set even when the position did not change,
				// which then returns 0.
				moveTriggered = true;
				sampleCount = 0;

				if (this.currentPos - previousPos > 0) {
					return downKeyCode;
				} else if (this.currentPos - previousPos < 0) {
					return negativeResult;
				}
			}
		}

		return 0;
	}

	PartLibrary cacheS;

	int pathColumn;

	public void setLocale(String languageCode) {
		this.language = languageCode;
		// The old reader is dropped and resources released before the new strings load, so the two
		// sets are not held together.
		this.localeReader = null;
		this.releaseResources();
		if (this.language.equals("bp")) {
			this.loadStrings(35847);
			this.localeReader = ResourceLoader.openReader(35847);
		} else if (this.language.equals("en")) {
			this.loadStrings(37895);
			this.localeReader = ResourceLoader.openReader(37895);
		} else if (this.language.equals("es")) {
			this.loadStrings(44039);
			this.localeReader = ResourceLoader.openReader(44039);
		} else if (this.language.equals("ru")) {
			this.loadStrings(45063);
			this.localeReader = ResourceLoader.openReader(45063);
		} else {
			this.loadStrings(37895);
			this.localeReader = ResourceLoader.openReader(37895);
		}

		// The text position restarts because it indexed the previous language's strings.
		this.textIndex = 0;
		System.gc();
	}

	@Override
	public void onFill(int code, int xc, int yc) {
		if (this.SCENE == 0) {
			switch (code) {
				case 6:
					this.paintSideScene(this.cacheS.getLayer(11), xc, yc, 0);
					break;
				case 7:
					this.paintSideScene(this.cacheS.getLayer(12), xc, yc, 0);
					break;
				case 8:
					this.paintSideScene(this.cacheS.getLayer(13), xc, yc, 0);
					break;
				case 9:
					this.paintSideScene(this.cacheS.getLayer(14), xc, yc, 0);
					break;
				case 18:
					this.paintSideScene(this.cacheS.getLayer(3), xc, yc, 0);
					break;
				case 19:
					this.paintSideScene(this.cacheS.getLayer(2), xc, yc, 0);
					break;
				case 51:
					this.paintSideScene(this.enemyLayerH.getLayer(0), xc, yc, 0);
					break;
				case 52:
					this.paintSideScene(this.enemyLayerH.getLayer(1), xc, yc, 0);
					break;
				case 53:
					this.paintSideScene(this.enemyLayerH.getLayer(2), xc, yc, 0);
					break;
				case 64:
					this.paintSideScene(this.cacheS.getLayer(32), xc, yc, 0);
					break;
				case 65:
					this.paintSideScene(this.cacheS.getLayer(38), xc, yc, 0);
					break;
				case 66:
					this.paintSideScene(this.cacheS.getLayer(35), xc, yc, 0);
					break;
				case 67:
					this.paintSideScene(this.cacheS.getLayer(33), xc, yc, 0);
					break;
				case 68:
					this.paintSideScene(this.cacheS.getLayer(34), xc, yc, 0);
					break;
				case 69:
					this.paintSideScene(this.cacheS.getLayer(39), xc, yc, 0);
					break;
				case 106:
					this.paintSideScene(this.cacheS.getLayer(15), xc, yc, 0);
					break;
				case 107:
					this.paintSideScene(this.cacheS.getLayer(16), xc, yc, 0);
					break;
				case 108:
					this.paintSideScene(this.cacheS.getLayer(17), xc, yc, 0);
					break;
			}
		}

		if (this.SCENE == 1) {
			switch (code) {
				case 0:
					this.paintMainScene(this.cacheS.getLayer(0), xc, yc, 0);
					break;
				case 1:
					this.paintMainScene(this.cacheS.getLayer(1), xc, yc, 0);
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 49:
				case 50:
				case 95:
				case 96:
				case 97:
				case 98:
				case 119:
				case 120:
				case 122:
				case 123:
					// Entity codes come in pairs of one type. The first code of each pair puts 0
					// in slot 15 and the second puts 1, and slot 20 keeps a copy of that starting
					// value. Slot 2 takes the type's own counter, so it numbers entities of that
					// type in load order. entryCount must stay below the length of entityStates.
					this.world.entityStates[this.entryCount] = new short[25];
					if (code == 122 || code == 123) {
						this.world.entityStates[this.entryCount][1] = 8;
						this.world.entityStates[this.entryCount][2] = (short) this.counterG;
						++this.counterG;
						this.world.entityStates[this.entryCount][0] = 6;
					}

					if (code == 119 || code == 120) {
						this.world.entityStates[this.entryCount][1] = 7;
						this.world.entityStates[this.entryCount][2] = (short) this.counterF;
						++this.counterF;
						this.world.entityStates[this.entryCount][0] = 5;
					}

					if (code == 2 || code == 3) {
						this.world.entityStates[this.entryCount][1] = 2;
						this.world.entityStates[this.entryCount][2] = (short) this.counterA;
						++this.counterA;
						this.world.entityStates[this.entryCount][0] = 2;
					}

					if (code == 4 || code == 5) {
						this.world.entityStates[this.entryCount][1] = 3;
						this.world.entityStates[this.entryCount][2] = (short) this.counterB;
						++this.counterB;
						this.world.entityStates[this.entryCount][0] = 0;
					}

					if (code == 49 || code == 50) {
						this.world.entityStates[this.entryCount][1] = 4;
						this.world.entityStates[this.entryCount][2] = (short) this.counterC;
						++this.counterC;
						this.world.entityStates[this.entryCount][0] = 3;
					}

					if (code == 95 || code == 96) {
						this.world.entityStates[this.entryCount][1] = 5;
						this.world.entityStates[this.entryCount][2] = (short) this.counterD;
						++this.counterD;
						this.world.entityStates[this.entryCount][0] = 1;
					}

					if (code == 97 || code == 98) {
						this.world.entityStates[this.entryCount][1] = 6;
						this.world.entityStates[this.entryCount][2] = (short) this.counterE;
						++this.counterE;
						this.world.entityStates[this.entryCount][0] = 4;
					}

					this.world.entityStates[this.entryCount][4] = (short) xc;
					this.world.entityStates[this.entryCount][5] = (short) yc;
					// These twelve readBits calls must stay in this order, because each one takes
					// the next value from the level data. The slot indices they fill are not in
					// ascending order, so sorting these lines by index would shift every later
					// field and every code that follows.
					this.world.entityStates[this.entryCount][7] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][13] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][14] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][10] = (short) this.readBits(16);
					// Both branches read two more values, so the data stream stays aligned
					// whichever way the flag goes. With a flag of 1 the values are step counts
					// around the spawn x. For example, xc 100, stepSize 8 and reads of 3 and 5
					// give bounds of 76 and 140.
					if (this.world.entityStates[this.entryCount][10] == 1) {
						this.world.entityStates[this.entryCount][11] = (short) (xc - this.readBits(16) * this.stepSize);
						this.world.entityStates[this.entryCount][12] = (short) (xc + this.readBits(16) * this.stepSize);
						this.world.entityStates[this.entryCount][6] = 1;
					} else {
						this.world.entityStates[this.entryCount][11] = (short) this.readBits(16);
						this.world.entityStates[this.entryCount][12] = (short) this.readBits(16);
						this.world.entityStates[this.entryCount][6] = 0;
					}

					// Only the listed codes set slot 15 here. Every code that reaches this branch
					// is in one of the two lists, so slot 15 never keeps its default.
					if (code != 2 && code != 4 && code != 49 && code != 95 && code != 97 && code != 119 && code != 122) {
						if (code == 3 || code == 5 || code == 50 || code == 96 || code == 98 || code == 120 || code == 123) {
							this.world.entityStates[this.entryCount][15] = 1;
						}
					} else {
						this.world.entityStates[this.entryCount][15] = 0;
					}

					this.world.entityStates[this.entryCount][16] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][3] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][8] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][9] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][18] = (short) xc;
					this.world.entityStates[this.entryCount][19] = (short) yc;
					this.world.entityStates[this.entryCount][20] = this.world.entityStates[this.entryCount][15];
					this.world.entityStates[this.entryCount][22] = 0;
					this.world.entityStates[this.entryCount][21] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][17] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][23] = -1;
					this.world.entityStates[this.entryCount][24] = 0;
					++this.entryCount;
					break;
				case 10:
					this.paintMainScene(this.cacheS.getLayer(4), xc, yc, 0);
					break;
				case 11:
					this.paintMainScene(this.cacheS.getLayer(5), xc, yc, 0);
					break;
				case 12:
					this.paintMainScene(this.cacheS.getLayer(8), xc, yc, 0);
					break;
				case 13:
					this.paintMainScene(this.cacheS.getLayer(9), xc, yc, 0);
					break;
				case 14:
					this.paintMainScene(this.cacheS.getLayer(6), xc, yc, 0);
					break;
				case 15:
					this.paintMainScene(this.cacheS.getLayer(7), xc, yc, 0);
					break;
				case 16:
					this.paintMainScene(this.cacheS.getLayer(10), xc, yc, 0);
					break;
				case 20:
					this.paintMainScene(this.cacheS.getLayer(11), xc, yc, 0);
					break;
				case 21:
					this.paintMainScene(this.cacheS.getLayer(12), xc, yc, 0);
					break;
				case 22:
					this.paintMainScene(this.cacheS.getLayer(3), xc, yc, 0);
					break;
				case 23:
					this.paintMainScene(this.cacheS.getLayer(4), xc, yc, 0);
					break;
				case 24:
					this.paintMainScene(this.cacheS.getLayer(5), xc, yc, 0);
					break;
				case 25:
					this.paintMainScene(this.cacheS.getLayer(6), xc, yc, 0);
					break;
				case 26:
					this.paintMainScene(this.cacheS.getLayer(7), xc, yc, 0);
					break;
				case 27:
					this.paintMainScene(this.cacheS.getLayer(8), xc, yc, 0);
					break;
				case 28:
					this.paintMainScene(this.cacheS.getLayer(9), xc, yc, 0);
					break;
				case 29:
					this.paintMainScene(this.cacheS.getLayer(10), xc, yc, 0);
					break;
				case 31:
					this.addRecord(xc, yc, 0, 6, 6, 1, 7, 1, 0, this.readBits(16));
					break;
				case 33:
					this.paintMainScene(this.cacheS.getLayer(22), xc, yc, 0);
					break;
				case 34:
					this.paintMainScene(this.cacheS.getLayer(23), xc, yc, 0);
					break;
				case 35:
					this.addEntry(xc, yc, (byte) 0, (short) 1, (short) 4, (byte) 1, (short) 2, (byte) 1, (byte) 0, (byte) this.readBits(16));
					break;
				case 36:
					this.paintMainScene(this.cacheS.getLayer(13), xc, yc, 0);
					break;
				case 37:
					this.paintMainScene(this.cacheS.getLayer(14), xc, yc, 0);
					break;
				case 38:
					this.paintMainScene(this.cacheS.getLayer(15), xc, yc, 0);
					break;
				case 39:
					this.cursorX = xc;
					this.cursorY = yc;
					break;
				case 40:
					// Positions are stored with 8 fractional bits, so tile coordinate 10 becomes
					// 2560.
					this.posX = xc << 8;
					this.posY = yc << 8;
					this.facing = 0;
					this.actionParam = this.facing;
					this.currentX = (short) LayoutTables.primaryTable[this.actionParam][4];
					this.currentY = (short) LayoutTables.primaryTable[this.actionParam][5];
					this.actionState = 0;
					break;
				case 41:
					this.posX = xc << 8;
					this.posY = yc << 8;
					this.facing = 1;
					this.actionParam = this.facing;
					this.currentX = (short) LayoutTables.primaryTable[this.actionParam][4];
					this.currentY = (short) LayoutTables.primaryTable[this.actionParam][5];
					this.actionState = 0;
					break;
				case 42:
					this.paintMainScene(this.cacheS.getLayer(18), xc, yc, 0);
					break;
				case 43:
					this.addPoint(xc, yc, 0);
					break;
				case 44:
					this.addPoint(xc, yc, 1);
					break;
				case 45:
					this.addPoint(xc, yc, 2);
					break;
				case 46:
					this.paintMainScene(this.cacheS.getLayer(0), xc, yc, 0);
					break;
				case 47:
					this.paintMainScene(this.cacheS.getLayer(1), xc, yc, 0);
					break;
				case 48:
					this.homeX = xc;
					this.homeY = yc;
					break;
				case 51:
					this.paintMainScene(this.enemyLayerH.getLayer(0), xc, yc, 0);
					break;
				case 52:
					this.paintMainScene(this.enemyLayerH.getLayer(1), xc, yc, 0);
					break;
				case 53:
					this.paintMainScene(this.enemyLayerH.getLayer(2), xc, yc, 0);
					break;
				case 54:
					this.addPoint(xc, yc, 4);
					break;
				case 55:
					this.addPoint(xc, yc, 4);
					break;
				case 56:
					this.world.spawnCount = xc;
					this.world.killCount = yc;
					break;
				case 59:
					this.paintMainScene(this.cacheS.getLayer(24), xc, yc, 0);
					break;
				case 60:
					this.addRecord(xc, yc, 0, 3, 5, 1, 3, 1, 0, this.readBits(16));
					break;
				case 61:
					this.exitX = xc;
					break;
				case 62:
					this.addEntry(xc, yc, (byte) 0, (short) 2, (short) 5, (byte) 1, (short) 3, (byte) 1, (byte) 0, (byte) this.readBits(16));
					break;
				case 63:
					// The size is read before the id, matching the data order. id must index a row
					// of itemTable.
					int sizeX = this.readBits(16);
					int id = this.readBits(16);
					this.itemTable[id][0] = (short) xc;
					this.itemTable[id][1] = (short) yc;
					this.itemTable[id][2] = (short) sizeX;
					break;
				case 64:
					this.paintMainScene(this.cacheS.getLayer(32), xc, yc, 0);
					break;
				case 65:
					// In mode 1 these codes draw from enemyLayerH instead of cacheS. Codes 115 and
					// 117 do the same.
					if (this.mode == 1) {
						this.paintMainScene(this.enemyLayerH.getLayer(5), xc, yc, 0);
					} else {
						this.paintMainScene(this.cacheS.getLayer(38), xc, yc, 0);
					}
					break;
				case 67:
					this.paintMainScene(this.cacheS.getLayer(33), xc, yc, 0);
					break;
				case 68:
					this.paintMainScene(this.cacheS.getLayer(34), xc, yc, 0);
					break;
				case 70:
					this.addEntry(xc, yc, (byte) 0, (short) 0, (short) 6, (byte) 1, (short) -1, (byte) 1, (byte) 0, (byte) -1);
					break;
				case 72:
					this.paintMainScene(this.cacheS.getLayer(0), xc, yc, 0);
					break;
				case 73:
					this.paintMainScene(this.cacheS.getLayer(1), xc, yc, 0);
					break;
				case 74:
					this.paintMainScene(this.cacheS.getLayer(2), xc, yc, 0);
					break;
				case 75:
					this.paintMainScene(this.cacheS.getLayer(25), xc, yc, 0);
					break;
				case 76:
					this.paintMainScene(this.cacheS.getLayer(26), xc, yc, 0);
					break;
				case 77:
					this.paintMainScene(this.cacheS.getLayer(27), xc, yc, 0);
					break;
				case 78:
					this.paintMainScene(this.enemyLayerH.getLayer(1), xc, yc, 0);
					break;
				case 79:
					this.paintMainScene(this.enemyLayerH.getLayer(2), xc, yc, 0);
					break;
				case 80:
					this.paintMainScene(this.enemyLayerH.getLayer(3), xc, yc, 0);
					break;
				case 81:
					this.paintMainScene(this.enemyLayerH.getLayer(4), xc, yc, 0);
					break;
				case 82:
					this.anchorX = xc;
					this.anchorY = yc;
					break;
				case 84:
					this.savedX = xc;
					this.savedY = yc;
					break;
				case 88:
					this.paintMainScene(this.cacheS.getLayer(36), xc, yc, 0);
					break;
				case 89:
					this.paintMainScene(this.cacheS.getLayer(37), xc, yc, 0);
					break;
				case 91:
					this.paintMainScene(this.enemyLayerH.getLayer(5), xc, yc, 0);
					break;
				case 92:
					this.paintMainScene(this.enemyLayerH.getLayer(6), xc, yc, 0);
					break;
				case 93:
					this.paintMainScene(this.enemyLayerH.getLayer(7), xc, yc, 0);
					break;
				case 94:
					this.paintMainScene(this.enemyLayerH.getLayer(8), xc, yc, 0);
					break;
				case 99:
					this.paintMainScene(this.cacheS.getLayer(2), xc, yc, 0);
					break;
				case 100:
					this.paintMainScene(this.cacheS.getLayer(3), xc, yc, 0);
					break;
				case 101:
					this.paintMainScene(this.cacheS.getLayer(4), xc, yc, 0);
					break;
				case 102:
					this.paintMainScene(this.cacheS.getLayer(5), xc, yc, 0);
					break;
				case 103:
					this.paintMainScene(this.cacheS.getLayer(6), xc, yc, 0);
					break;
				case 104:
					this.paintMainScene(this.cacheS.getLayer(7), xc, yc, 0);
					break;
				case 105:
					this.paintMainScene(this.cacheS.getLayer(8), xc, yc, 0);
					break;
				case 109:
					this.addEntry(xc, yc, (byte) 1, (short) 3, (short) 8, (byte) 1, (short) -1, (byte) 1, (byte) 0, (byte) -1);
					break;
				case 110:
					this.paintMainScene(this.enemyLayerH.getLayer(0), xc, yc, 0);
					break;
				case 111:
					this.paintMainScene(this.cacheS.getLayer(21), xc, yc, 0);
					break;
				case 113:
					this.paintMainScene(this.cacheS.getLayer(19), xc, yc, 0);
					break;
				case 115:
					if (this.mode == 1) {
						this.paintMainScene(this.enemyLayerH.getLayer(3), xc, yc, 0);
					} else {
						this.paintMainScene(this.cacheS.getLayer(28), xc, yc, 0);
					}
					break;
				case 116:
					this.paintMainScene(this.cacheS.getLayer(29), xc, yc, 0);
					break;
				case 117:
					if (this.mode == 1) {
						this.paintMainScene(this.enemyLayerH.getLayer(4), xc, yc, 0);
					} else {
						this.paintMainScene(this.cacheS.getLayer(30), xc, yc, 0);
					}
					break;
				case 118:
					this.paintMainScene(this.cacheS.getLayer(31), xc, yc, 0);
					break;
				case 124:
					// Each path code fills the next row of pathTable, so rows follow the order the
					// codes appear in the level data.
					this.pathTable[this.pathRow][0] = xc;
					this.pathTable[this.pathRow][this.pathColumn] = yc;
					++this.pathRow;
					break;
				case 125:
					// Reads mode, logic and operand in that order. The local mode hides the field
					// this.mode inside this case.
					int mode = this.readBits(16);
					int logic = this.readBits(16);
					int operand = this.readBits(16);
					if (logic == 1) {
						this.addRecord(xc, yc, logic, 0, 0, 1, 2, mode, 0, operand);
					} else {
						this.addRecord(xc, yc, logic, 0, 2, 1, 1, mode, 0, operand);
					}
					break;
			}
		}

	}

	public void loadDemoInfo(String id) {
		this.demoMessage = null;
		this.demoUrl = null;

		// Any failure leaves demoMessage or demoUrl null.
		try {
			new StringBuffer("demoMsg__").append(id).toString();
			String urlKey = new StringBuffer("demoURL__").append(id).toString();
			this.demoMessage = this.lookupText(98);
			if (super.midlet.getAppProperty(urlKey) != null) {
				this.demoUrl = super.midlet.getAppProperty(urlKey);
				// Keeps the text after the first '|'. If there is none, indexOf gives -1 and the
				// whole value is kept.
				this.demoUrl = this.demoUrl.substring(this.demoUrl.indexOf('|') + 1, this.demoUrl.length());
			}
		} catch (Exception ignored) {
		}

	}

	public byte randomByte(int i, int limite) {
		// Returns a value in [i, limite] inclusive. For example, (2, 5): the remainder by 4 lies
		// in -3..3, its absolute value in 0..3, and adding 2 gives 2..5. Passing limite == i - 1
		// divides by zero.
		return (byte) (Math.abs(this.random.nextInt() % (limite + 1 - i)) + i);
	}

	public void setDefaultFacing(int modo, int direcao) {
		// Direction values other than 0 and 1 play no action.
		switch (direcao) {
			case 0:
				this.playAction((byte) 26, this.command, 1);
				break;
			case 1:
				this.playAction((byte) 27, (byte) 1, 1);
		}

	}

	public int randomInt(int i, int limite) {
		// Same range rule as randomByte, [i, limite] inclusive, but without the byte cast, so
		// results above 127 are not wrapped.
		return Math.abs(this.random.nextInt() % (limite + 1 - i)) + i;
	}

	public void loadButtons(String name) {
		this.gameState.buttonFrames[0] = null;
		this.gameState.buttonFrames[1] = null;
		this.gameState.buttonFrames[2] = null;
		// Reads the language set by setLocale, which must have run first. Unknown languages fall
		// back to the "en" frames.
		if (this.language.equals("bp")) {
			this.gameState.buttonFrames[0] = ResourceLoader.loadFrames(35840);
			this.gameState.buttonFrames[1] = ResourceLoader.loadFrames(35841);
			this.gameState.buttonFrames[2] = ResourceLoader.loadFrames(35842);
		} else if (this.language.equals("en")) {
			this.gameState.buttonFrames[0] = ResourceLoader.loadFrames(37888);
			this.gameState.buttonFrames[1] = ResourceLoader.loadFrames(37889);
			this.gameState.buttonFrames[2] = ResourceLoader.loadFrames(37890);
		} else if (this.language.equals("es")) {
			this.gameState.buttonFrames[0] = ResourceLoader.loadFrames(44032);
			this.gameState.buttonFrames[1] = ResourceLoader.loadFrames(44033);
			this.gameState.buttonFrames[2] = ResourceLoader.loadFrames(44034);
		} else if (this.language.equals("ru")) {
			this.gameState.buttonFrames[0] = ResourceLoader.loadFrames(45056);
			this.gameState.buttonFrames[1] = ResourceLoader.loadFrames(45057);
			this.gameState.buttonFrames[2] = ResourceLoader.loadFrames(45058);
		} else {
			this.gameState.buttonFrames[0] = ResourceLoader.loadFrames(37888);
			this.gameState.buttonFrames[1] = ResourceLoader.loadFrames(37889);
			this.gameState.buttonFrames[2] = ResourceLoader.loadFrames(37890);
		}

	}

}
