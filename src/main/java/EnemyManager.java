/**
 * Runs the enemies of a level each frame. It picks the entities close enough to act, then moves
 * and paints their animated sprites and pushes the player out of their bodies. It also trades
 * damage with the player and steps each entity through a numbered state machine: idle, patrol,
 * chase, attack, recoil, search, dying and a dead state that leaves a drop. Every entity is one
 * short[] row of entityStates, and every decision reads and writes those rows along with many
 * fields of the shared GameCanvas. Effects and enemy shots live in a pool of 32 eight-int slots,
 * handed out through a ring of free indices and stepped by updateEffects, which reports shot hits
 * back through hitPending. initEffects and initSprites must run before the per-frame calls, and
 * clearActive before each updateEntities, because that method appends to the active list that
 * drawHealthBars and avoidOverlap then walk.
 */
public class EnemyManager implements LookupTables, LayoutTables {
   GameCanvas game;
   /**
    * Filled through pushPending and emptied through clearPending. Only the first pendingCount
    * entries are valid.
    */
   public int[] pendingIds;
   public int pendingCount = 0;
   /**
    * Set by updateEffects when an enemy shot reaches the player. It is cleared by the first type 3
    * entity that updateEntities handles outside state 3, or by any entity that runs the state 3
    * hit check.
    */
   boolean hitPending = false;
   /**
    * Pixel at which the last mode 0 isLineBlocked call met a solid tile. Other modes leave both
    * values unchanged.
    */
   int lastHitX = 0;
   int lastHitY = 0;
   /**
    * Index in game.actors[12] of the sprite the next effect will use. Each effect start increments
    * it, even when allocEffect finds no free slot. updateEffects sets it back to 0 only once it is
    * above 32, so index 32, and higher ones within a single frame, can be used before the wrap.
    */
   int effectCounter;
   public int damageTaken;
   public boolean paused;
   /**
    * One row per entity. Columns used here: 0 type, 1 and 2 group and index in game.actors, 3 a
    * value tested against 0 in mode 1, 4 and 5 x and y in pixels, 6 state, 7 health, 8 damage
    * dealt to the player, 10 patrol flag, 11 and 12 patrol bounds, 13 drop kind, 14 money, 15
    * facing, 16 finished flag, 17 chase counter, 18 to 20 spawn x, y and facing, 21 base damage
    * taken, 22 drop taken, 23 and 24 frame markers.
    */
   public short[][] entityStates;
   /**
    * Ring of free effect slot numbers, read at slotReadIndex and written at slotWriteIndex, each
    * masked with & 31.
    */
   byte[] freeSlots;
   /**
    * Both indices only grow. allocEffect derives the number of queued free slots from their
    * difference.
    */
   int slotReadIndex;
   int slotWriteIndex;
   /**
    * 32 slots of eight ints: type (0 free, 1 to 5 in use), direction, x, y, dx, dy, sprite index
    * in game.actors[12], and the owning entity id or -1.
    */
   int[][] effectSlots;
   /**
    * Ids of the entities that act this frame. updateEntities fills it through addActive, and
    * drawHealthBars and avoidOverlap read it.
    */
   public byte[] activeIds;
   /**
    * Stored as a byte, so counts above 127 do not fit.
    */
   public byte activeCount = 0;
   /**
    * The 91 values read by loadPalette.
    */
   public short[] palette;
   public int slotCapacity;
   /**
    * Full width in pixels of the bar currently being drawn. drawHealthBars sets it per type.
    */
   public int healthBarWidth;
   /**
    * Raised by each teleport in state 17. From 0 it climbs to 6; after that, each teleport moves
    * it between 5 and 6.
    */
   public int teleportCount;
   /**
    * While true, updateBossIntro paints its marker and waits for the player. bossIntroTimer counts
    * ticks once the sequence has been triggered.
    */
   boolean bossIntroActive;
   int bossIntroTimer;
   /**
    * While true, updateExitSequence paints its marker and waits for the player, with exitTimer
    * counting triggered ticks.
    */
   boolean exitActive;
   int exitTimer;
   /**
    * True after the player was snapped to one side of an entity's block box this frame.
    */
   boolean pushedByEntity;
   /**
    * Scratch teleport destination, used only inside state 17. targetX is set back to 0 after each
    * use.
    */
   int targetX;
   int targetY;
   /**
    * A single counter for every entity in state 16. Each such entity advances it once per frame,
    * so two of them share the count.
    */
   public int stateTimer;
   /**
    * Per-entity single rectangles filled by AnimatedSprite.collect: the attack box uses box index
    * 1, the hit box index 0, the block box index 14, and iconRects the drop icon's box 0.
    */
   Sprite[][] attackRects;
   Sprite[][] hitRects;
   Sprite[][] blockRects;
   Sprite[][] iconRects;
   /**
    * playerRect is tested against block boxes, attack boxes, drop icons and shots. targetRect is
    * tested against hit boxes during the player's attack. No method here sets their positions.
    */
   Sprite[] playerRect;
   Sprite[] targetRect;
   Sprite[] scratchRect;
   public int waveCounter;
   public int bossHitCount;
   /**
    * True until a mode 1 chase starts from an entity whose column 3 is 0. It is set back to true
    * when a type 3 entity finishes dying.
    */
   boolean firstEncounter;
   /**
    * The state an entity had before avoidOverlap and the state switch ran, rewritten for each
    * active entity in turn.
    */
   int lastState;
   /**
    * True only for the duration of the setWeaponDrawn call made when a type 3 entity finishes
    * dying.
    */
   boolean scriptLock;
   /**
    * Fixed-point pi, a shorter pi, and the radians-to-degrees factor, parsed once when the class
    * loads.
    */
   private static int PI = FixedPoint.parseFixed("3.14159265");
   private static int PI_APPROX = FixedPoint.parseFixed("3.142");
   private static int RAD_TO_DEG = FixedPoint.parseFixed("57.29577951");

   // Integer square root by testing one bit at a time.
   public static final long isqrt(long value) {
      long root = 0L;

      // bit starts at 1 << 17, so roots up to 262143 are found, and any input of 262143 squared or
      // more gives 262143. For 10, bits 17 down to 2 all fail, bit 1 gives 2 (4 <= 10) and bit 0
      // gives 3 (9 <= 10), so the result is 3.
      for(int bit = 131072; bit != 0; bit >>= 1) {
         long candidate = root | bit;
         if(candidate * candidate <= value) {
            root = candidate;
         }
      }

      return root;
   }

   /**
    * Only sets scalars and keeps the canvas. entityStates, activeIds, pendingIds and palette are
    * not created here. initEffects and initSprites allocate the pool and rectangles the per-frame
    * methods use, and a lastState of -1 means no entity has been stepped yet.
    */
   public EnemyManager(GameCanvas game) {
      this.slotReadIndex = 0;
      this.slotWriteIndex = 0;
      this.firstEncounter = true;
      this.lastHitX = 0;
      this.lastHitY = 0;
      this.waveCounter = 0;
      this.damageTaken = 0;
      this.lastState = -1;
      this.targetY = 0;
      this.game = game;
   }

   /**
    * Reads through the shared static GameCanvasBase.inputData cursor and releases the buffer
    * afterwards. Another reader of that cursor running at the same time would move inputPos.
    */
   private short[] loadShorts(int resourceId, int count) {
      GameCanvasBase.inputData = this.game.loadResource(resourceId);
      GameCanvasBase.inputPos = 0;
      short[] values = this.readShorts(count);
      GameCanvasBase.inputData = null;
      return values;
   }

   /**
    * Reads count values in order from the current GameCanvasBase.inputData and inputPos, which the
    * caller must have set. A count of 0 gives an empty array.
    */
   private short[] readShorts(int count) {
      short[] values = new short[count];

      for(int i = 0; i < count; ++i) {
         values[i] = GameCanvasBase.readShort();
      }

      return values;
   }

   /**
    * Marks the slot free with type 0, which updateEffects skips, and queues its number at the
    * write end of the ring for reuse. A slot freed twice is queued twice and can later be handed
    * to two effects.
    */
   void freeSlot(int slot) {
      this.effectSlots[slot][0] = 0;
      this.freeSlots[this.slotWriteIndex++ & 31] = (byte)slot;
   }

   /**
    * Takes the oldest queued free slot and fills its eight fields. The ring starts with all 32
    * slots queued, so the free count is slotWriteIndex + 32 - slotReadIndex. After 32 allocations
    * and no frees, read is 32, the test 32 < 0 + 32 fails, and the request is dropped silently.
    * One freeSlot then makes write 1, and the next allocation takes the entry at 32 & 31 = 0.
    */
   void allocEffect(int type, int dir, int x, int y, int dx, int dy, int spriteIndex, int owner) {
      if(this.slotReadIndex < this.slotWriteIndex + 32) {
         byte slot = this.freeSlots[this.slotReadIndex++ & 31];
         int[] effect = this.effectSlots[slot];
         effect[0] = type;
         effect[1] = dir;
         effect[2] = x;
         effect[3] = y;
         effect[4] = dx;
         effect[5] = dy;
         effect[6] = spriteIndex;
         // In the calls shown, the owner is the shooting entity's id for type 3 shots and -1 for
         // every other effect.
         effect[7] = owner;
      }

   }

   /**
    * Probes step pixels along the entity's y using mode 1 and 4 px steps, so no hit point is
    * recorded. For example, a type 2 entity facing right with step 32 tests from x + 70 to x + 102
    * for direction 1, and from x to x - 32 for direction 0.
    */
   public boolean isWalkBlocked(int id, int step, int direction) {
      int offset = 0;
      // Facing 0 is left and 1 is right, as canAttack shows. Direction 0 probes behind the entity
      // and direction 1 ahead of it. A rightward probe starts getRightProbeOffset() px right of x,
      // and a leftward one starts at x.
      if(direction == 0) {
         if(this.entityStates[id][15] == 1) {
            step = -step;
         } else {
            offset = this.getRightProbeOffset(id);
         }
      } else if(this.entityStates[id][15] == 0) {
         step = -step;
      } else {
         offset = this.getRightProbeOffset(id);
      }

      // Returns true when the horizontal probe at the entity's y hits a tile in solidMin..solidMax or
      // wallMin..wallMax.
      return this.isLineBlocked(this.entityStates[id][4] + offset, this.entityStates[id][5], this.entityStates[id][4] + offset + step, this.entityStates[id][5], 4, 1);
   }

   /**
    * All comparisons are strict, so a point on any edge counts as outside. With rx 10 and rw 6,
    * only px 11 to 15 pass.
    */
   public boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
      return px > rx && px < rx + rw && py > ry && py < ry + rh;
   }

   /**
    * Euclidean distance rounded down through isqrt: (0,0) to (3,4) gives 5. The differences are
    * widened to long before squaring, so the sum of squares does not overflow int.
    */
   public int distance(int x1, int y1, int x2, int y2) {
      long dx = x1 - x2;
      long dy = y1 - y2;
      return (int)isqrt(dx * dx + dy * dy);
   }

   /**
    * There is no bounds check, so activeIds must be large enough for every id appended since the
    * last clearActive.
    */
   public void addActive(byte id) {
      this.activeIds[this.activeCount++] = id;
   }

   // Walks the line in 8.8 fixed point and reports whether it crosses a solid tile.
   public boolean isLineBlocked(int x1, int y1, int x2, int y2, int stepSize, int mode) {
      // Shifting by 8 puts all four coordinates in 8.8 fixed point, so the step along the shorter
      // axis can carry a fraction of a pixel.
      x1 <<= 8;
      y1 <<= 8;
      x2 <<= 8;
      y2 <<= 8;
      int dy = y2 - y1;
      int dx = x2 - x1;
      int stepY;
      int stepX;
      // The axis with the larger span moves in whole steps of stepSize pixels, and the other axis
      // moves in proportion. From (100,50) to (120,50) with stepSize 4, stepX is 4 px and stepY 0.
      // From (0,0) to (40,10), stepX is 4 px and stepY is 2560 * 1024 / 10240 = 256, which is 1
      // px.
      if(Math.abs(dx) > Math.abs(dy)) {
         stepX = dx < 0?-(stepSize << 8):stepSize << 8;
         stepY = dy == 0?0:dy * stepX / dx;
      } else {
         stepY = dy < 0?-(stepSize << 8):stepSize << 8;
         stepX = dx == 0?0:dx * stepY / dy;
      }

      // Stops when the current point lies strictly inside the 6x6 box around the end point (within
      // 2 px on both axes), or lands exactly on the end along the main axis. The start point is
      // never tested: in the first example above, tiles at x 104, 108, 112, 116 and 120 are
      // checked, and at 120 the box test ends the loop. A line whose start is already within 2 px
      // of its end, including a zero-length line, returns false at once.
      while(!this.inRect(x1 >> 8, y1 >> 8, (x2 >> 8) - 3, (y2 >> 8) - 3, 6, 6) && (x1 != x2 && Math.abs(dx) > Math.abs(dy) || y1 != y2 && Math.abs(dx) <= Math.abs(dy))) {
         x1 += stepX;
         y1 += stepY;
         int tile;
         // Mode 0 also records the hit pixel in lastHitX/lastHitY. Mode 1 is the same test without
         // recording, and mode 2 tests only the solidMin..solidMax range. Any other mode never reports
         // a hit.
         if(mode == 0) {
            tile = this.game.tileAt(x1 >> 8, y1 >> 8);
            if(tile >= this.game.solidMin && tile <= this.game.solidMax || tile >= this.game.wallMin && tile <= this.game.wallMax) {
               this.lastHitX = x1 >> 8;
               this.lastHitY = y1 >> 8;
               return true;
            }
         } else if(mode == 1) {
            tile = this.game.tileAt(x1 >> 8, y1 >> 8);
            if(tile >= this.game.solidMin && tile <= this.game.solidMax || tile >= this.game.wallMin && tile <= this.game.wallMax) {
               return true;
            }
         } else if(mode == 2) {
            tile = this.game.tileAt(x1 >> 8, y1 >> 8);
            if(tile >= this.game.solidMin && tile <= this.game.solidMax) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Restarts the entity's sprite on the given sequence, with columns 1 and 2 selecting the group
    * and index in game.actors. Callers pass a base sequence plus column 15, so the left and right
    * versions of each animation sit next to each other.
    */
   public void setAnim(int id, int sequence) {
      this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].setSequence(sequence);
   }

   /**
    * X offset from column 4 of a point on the entity's body, chosen by type and facing.
    * Line-of-sight tests, shots and hit effects start from this point. For type 2 facing right,
    * the point is at x + 61. Types outside 0 to 6, or a facing other than 0 or 1, give -1.
    */
   public int getOffsetX(int id) {
      short[] state = this.entityStates[id];
      int offset = -1;
      switch(state[0]) {
      case 0:
         if(state[15] == 0) {
            offset = 15;
         } else if(state[15] == 1) {
            offset = 129;
         }
         break;
      case 1:
         if(state[15] == 0) {
            offset = 24;
         } else if(state[15] == 1) {
            offset = 46;
         }
         break;
      case 2:
         if(state[15] == 0) {
            offset = 10;
         } else if(state[15] == 1) {
            offset = 61;
         }
         break;
      case 3:
         if(state[15] == 0) {
            offset = 20;
         } else if(state[15] == 1) {
            offset = 27;
         }
         break;
      case 4:
         if(state[15] == 0) {
            offset = 9;
         } else if(state[15] == 1) {
            offset = 45;
         }
         break;
      case 5:
         if(state[15] == 0) {
            offset = 31;
         } else if(state[15] == 1) {
            offset = 11;
         }
         break;
      case 6:
         if(state[15] == 0) {
            offset = 12;
         } else if(state[15] == 1) {
            offset = 21;
         }
      }

      return offset;
   }

   /**
    * Replaces palette with 91 values read through loadShorts from the given resource.
    */
   public void loadPalette() {
      this.palette = this.loadShorts(5123, 91);
   }

   /**
    * Height above column 5 of the point paired with getOffsetX. Hit and death effects appear at y
    * minus this value, and types outside 0 to 6 give -1.
    */
   public int getOffsetY(int id) {
      short[] state = this.entityStates[id];
      int offset = -1;
      switch(state[0]) {
      case 0:
         offset = 42;
         break;
      case 1:
         offset = 51;
         break;
      case 2:
         offset = 53;
         break;
      case 3:
         offset = 74;
         break;
      case 4:
         offset = 34;
         break;
      case 5:
         offset = 63;
         break;
      case 6:
         offset = 64;
      }

      return offset;
   }

   /**
    * Builds the sprite and rectangle objects for the current level counts. The 14-group
    * game.actors array is created only when missing, so groups this method does not fill, such as
    * 11, 12 and 13 used elsewhere in this class, keep their contents.
    */
   public void initSprites() {
      if(this.game.actors == null) {
         this.game.actors = new AnimatedSprite[14][];
      }

      // Groups 10 and 9 get one sprite per pickup or enemy record. A sequence of -1 leaves the
      // entry null.
      if(this.game.pickupCount > 0) {
         // Pickup sprites use GameCanvas.stripLayer and column 4 of each pickup record as their
         // starting sequence.
         this.game.actors[10] = new AnimatedSprite[this.game.pickupCount];

         for(int i = 0; i < this.game.pickupCount; ++i) {
            if(this.game.pickupData[i][4] != -1) {
               this.game.actors[10][i] = new AnimatedSprite();
               this.game.actors[10][i].setSheet(GameCanvas.stripLayer);
               this.game.actors[10][i].setSequence(this.game.pickupData[i][4]);
            }
         }
      }

      if(this.game.enemyCount > 0) {
         // Enemy record sprites use game.cacheR and column 4 of each enemy record as their
         // starting sequence.
         this.game.actors[9] = new AnimatedSprite[this.game.enemyCount];

         for(int i = 0; i < this.game.enemyCount; ++i) {
            if(this.game.enemyData[i][4] != -1) {
               this.game.actors[9][i] = new AnimatedSprite();
               this.game.actors[9][i].setSheet(this.game.cacheR);
               this.game.actors[9][i].setSequence(this.game.enemyData[i][4]);
            }
         }
      }

      // Each entity gets a sprite in the group for its type: type 0 in group 3, 1 in 5, 2 in 2, 3
      // in 4, 4 in 6, 5 in 7 and 6 in 8. A group array is sized from that type's count on first
      // use, so column 2 must stay below that count. Type 7 gets no sprite here.
      int i;
      for(i = 0; i < this.game.entityTotal; ++i) {
         if(this.entityStates[i][0] == 5) {
            if(this.game.actors[7] == null) {
               this.game.actors[7] = new AnimatedSprite[this.game.type5Count];
            }

            this.game.actors[7][this.entityStates[i][2]] = new AnimatedSprite();
            this.game.actors[7][this.entityStates[i][2]].setSheet(this.game.type5Sheet);
         } else if(this.entityStates[i][0] == 6) {
            if(this.game.actors[8] == null) {
               this.game.actors[8] = new AnimatedSprite[this.game.type6Count];
            }

            this.game.actors[8][this.entityStates[i][2]] = new AnimatedSprite();
            this.game.actors[8][this.entityStates[i][2]].setSheet(this.game.type6Sheet);
         } else if(this.entityStates[i][0] == 0) {
            if(this.game.actors[3] == null) {
               this.game.actors[3] = new AnimatedSprite[this.game.type0Count];
            }

            this.game.actors[3][this.entityStates[i][2]] = new AnimatedSprite();
            this.game.actors[3][this.entityStates[i][2]].setSheet(this.game.type0Sheet);
         } else if(this.entityStates[i][0] == 4) {
            if(this.game.actors[6] == null) {
               this.game.actors[6] = new AnimatedSprite[this.game.type4Count];
            }

            this.game.actors[6][this.entityStates[i][2]] = new AnimatedSprite();
            this.game.actors[6][this.entityStates[i][2]].setSheet(this.game.type4Sheet);
         } else if(this.entityStates[i][0] == 1) {
            if(this.game.actors[5] == null) {
               this.game.actors[5] = new AnimatedSprite[this.game.type1Count];
            }

            this.game.actors[5][this.entityStates[i][2]] = new AnimatedSprite();
            this.game.actors[5][this.entityStates[i][2]].setSheet(this.game.type1Sheet);
         } else if(this.entityStates[i][0] == 2) {
            if(this.game.actors[2] == null) {
               this.game.actors[2] = new AnimatedSprite[this.game.type2Count];
            }

            this.game.actors[2][this.entityStates[i][2]] = new AnimatedSprite();
            this.game.actors[2][this.entityStates[i][2]].setSheet(this.game.type2Sheet);
         } else if(this.entityStates[i][0] == 3) {
            if(this.game.actors[4] == null) {
               this.game.actors[4] = new AnimatedSprite[this.game.type3Count];
            }

            this.game.actors[4][this.entityStates[i][2]] = new AnimatedSprite();
            this.game.actors[4][this.entityStates[i][2]].setSheet(this.game.type3Sheet);
         }
      }

      // Allocates one rectangle per entity for each box kind, plus one each for the player, the
      // attack target, every pickup and every enemy record. All of them are new objects, so
      // rectangles from an earlier call are dropped.
      this.attackRects = new Sprite[this.game.entityTotal][];
      this.hitRects = new Sprite[this.game.entityTotal][];
      this.blockRects = new Sprite[this.game.entityTotal][];
      this.playerRect = new Sprite[1];
      this.targetRect = new Sprite[1];
      this.playerRect[0] = new Sprite();
      this.targetRect[0] = new Sprite();
      this.game.pickupSprites = new Sprite[this.game.pickupCount][];
      this.iconRects = new Sprite[this.game.entityTotal][];

      for(i = 0; i < this.game.pickupCount; ++i) {
         this.game.pickupSprites[i] = new Sprite[1];
         this.game.pickupSprites[i][0] = new Sprite();
      }

      for(i = 0; i < this.game.entityTotal; ++i) {
         this.attackRects[i] = new Sprite[1];
         this.hitRects[i] = new Sprite[1];
         this.blockRects[i] = new Sprite[1];
         this.iconRects[i] = new Sprite[1];
      }

      for(i = 0; i < this.game.entityTotal; ++i) {
         this.attackRects[i][0] = new Sprite();
         this.hitRects[i][0] = new Sprite();
         this.blockRects[i][0] = new Sprite();
         this.iconRects[i][0] = new Sprite();
      }

      this.game.spawnSprites = new Sprite[this.game.enemyCount][];

      for(i = 0; i < this.game.enemyCount; ++i) {
         this.game.spawnSprites[i] = new Sprite[1];
         this.game.spawnSprites[i][0] = new Sprite();
      }

      this.scratchRect = new Sprite[1];
      this.scratchRect[0] = new Sprite();
   }

   /**
    * Sets each entity's sequence from its row. With canContinue true, a dead entity (state 11)
    * gets sequence 6 plus facing and jumps to a fixed frame per type: 11 for types 1, 2 and 6, 10
    * for 0, 8 for 5, 9 for 4 and 14 for 3. Its drop icon restarts unless the drop is taken or of
    * kind 2. In every other case, a patrol flag of 1 in column 10 gives sequence 2 plus facing,
    * and anything else gives 0 plus facing.
    */
   public void applyFrames() {
      for(int i = 0; i < this.game.entityTotal; ++i) {
         if(this.entityStates[i][0] == 6) {
            if(this.game.gameState.canContinue) {
               if(this.entityStates[i][6] == 11) {
                  if(this.entityStates[i][22] == 0 && this.entityStates[i][13] != 2) {
                     this.game.effectFrames[i][0].setSequence(this.entityStates[i][13]);
                  }

                  this.game.actors[8][this.entityStates[i][2]].setSequence(6 + this.entityStates[i][15]);
                  this.game.actors[8][this.entityStates[i][2]].loadFrame(11);
               } else if(this.entityStates[i][10] == 1) {
                  this.game.actors[8][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
               } else {
                  this.game.actors[8][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
               }
            } else if(this.entityStates[i][10] == 1) {
               this.game.actors[8][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
            } else {
               this.game.actors[8][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
            }
         } else if(this.entityStates[i][0] == 0) {
            if(this.game.gameState.canContinue) {
               if(this.entityStates[i][6] == 11) {
                  if(this.entityStates[i][22] == 0 && this.entityStates[i][13] != 2) {
                     this.game.effectFrames[i][0].setSequence(this.entityStates[i][13]);
                  }

                  this.game.actors[3][this.entityStates[i][2]].setSequence(6 + this.entityStates[i][15]);
                  this.game.actors[3][this.entityStates[i][2]].loadFrame(10);
               } else if(this.entityStates[i][10] == 1) {
                  this.game.actors[3][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
               } else {
                  this.game.actors[3][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
               }
            } else if(this.entityStates[i][10] == 1) {
               this.game.actors[3][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
            } else if(this.entityStates[i][3] == 0 && this.firstEncounter && this.game.mode == 1) {
               this.game.actors[3][this.entityStates[i][2]].setSequence(30);
            } else {
               this.game.actors[3][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
            }
         } else if(this.entityStates[i][0] == 5) {
            if(this.game.gameState.canContinue) {
               if(this.entityStates[i][6] == 11) {
                  if(this.entityStates[i][22] == 0 && this.entityStates[i][13] != 2) {
                     this.game.effectFrames[i][0].setSequence(this.entityStates[i][13]);
                  }

                  this.game.actors[7][this.entityStates[i][2]].setSequence(6 + this.entityStates[i][15]);
                  this.game.actors[7][this.entityStates[i][2]].loadFrame(8);
               } else if(this.entityStates[i][10] == 1) {
                  this.game.actors[7][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
               } else {
                  this.game.actors[7][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
               }
            } else if(this.entityStates[i][10] == 1) {
               this.game.actors[7][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
            } else if(this.entityStates[i][10] == 1) {
               this.game.actors[7][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
            } else {
               this.game.actors[7][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
            }
         } else if(this.entityStates[i][0] == 1) {
            if(this.game.gameState.canContinue) {
               if(this.entityStates[i][6] == 11) {
                  if(this.entityStates[i][22] == 0 && this.entityStates[i][13] != 2) {
                     this.game.effectFrames[i][0].setSequence(this.entityStates[i][13]);
                  }

                  this.game.actors[5][this.entityStates[i][2]].setSequence(6 + this.entityStates[i][15]);
                  this.game.actors[5][this.entityStates[i][2]].loadFrame(11);
               } else if(this.entityStates[i][10] == 1) {
                  this.game.actors[5][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
               } else {
                  this.game.actors[5][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
               }
            } else if(this.entityStates[i][10] == 1) {
               this.game.actors[5][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
            } else {
               this.game.actors[5][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
            }
         } else if(this.entityStates[i][0] == 4) {
            if(this.game.gameState.canContinue) {
               if(this.entityStates[i][6] == 11) {
                  if(this.entityStates[i][22] == 0 && this.entityStates[i][13] != 2) {
                     this.game.effectFrames[i][0].setSequence(this.entityStates[i][13]);
                  }

                  this.game.actors[6][this.entityStates[i][2]].setSequence(6 + this.entityStates[i][15]);
                  this.game.actors[6][this.entityStates[i][2]].loadFrame(9);
               } else if(this.entityStates[i][10] == 1) {
                  this.game.actors[6][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
               } else {
                  this.game.actors[6][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
               }
            } else if(this.entityStates[i][10] == 1) {
               this.game.actors[6][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
            } else {
               this.game.actors[6][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
            }
         } else if(this.entityStates[i][0] == 2) {
            if(this.game.gameState.canContinue) {
               if(this.entityStates[i][6] == 11) {
                  if(this.entityStates[i][22] == 0 && this.entityStates[i][13] != 2) {
                     this.game.effectFrames[i][0].setSequence(this.entityStates[i][13]);
                  }

                  this.game.actors[2][this.entityStates[i][2]].setSequence(6 + this.entityStates[i][15]);
                  this.game.actors[2][this.entityStates[i][2]].loadFrame(11);
               } else if(this.entityStates[i][10] == 1) {
                  this.game.actors[2][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
               } else {
                  this.game.actors[2][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
               }
            } else if(this.entityStates[i][10] == 1) {
               this.game.actors[2][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
            } else {
               this.game.actors[2][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
            }
         } else if(this.entityStates[i][0] != 7 && this.entityStates[i][0] == 3) {
            if(this.game.gameState.canContinue) {
               if(this.entityStates[i][6] == 11) {
                  if(this.entityStates[i][22] == 0 && this.entityStates[i][13] != 2) {
                     this.game.effectFrames[i][0].setSequence(this.entityStates[i][13]);
                  }

                  this.game.actors[4][this.entityStates[i][2]].setSequence(6 + this.entityStates[i][15]);
                  this.game.actors[4][this.entityStates[i][2]].loadFrame(14);
               } else if(this.entityStates[i][10] == 1) {
                  this.game.actors[4][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
               } else {
                  this.game.actors[4][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
               }
            } else if(this.entityStates[i][10] == 1) {
               this.game.actors[4][this.entityStates[i][2]].setSequence(2 + this.entityStates[i][15]);
            } else {
               this.game.actors[4][this.entityStates[i][2]].setSequence(0 + this.entityStates[i][15]);
            }
         }
      }

   }

   /**
    * True when two conditions hold. The line from the entity's body point to the spot 20 px right
    * of and 52 px above the player's position must meet no solid tile. The player must also be on
    * the side the entity faces. For an entity at x 300 facing left, a target x of 280 passes the
    * side test because 300 >= 280; facing right, it would fail.
    */
   public boolean canAttack(int id) {
      boolean result = false;
      short[] state = this.entityStates[id];
      int fromX = state[4] + this.getOffsetX(id);
      int fromY = state[5] - this.getOffsetY(id);
      // posX and posY are 8.8 fixed point, so >> 8 gives whole pixels.
      int toX = (this.game.posX >> 8) + 20;
      int toY = (this.game.posY >> 8) - 52;
      switch(state[15]) {
      case 0:
         if(!this.isLineBlocked(fromX, fromY, toX, toY, 4, 1) && state[4] >= toX) {
            result = true;
         }
         break;
      case 1:
         if(!this.isLineBlocked(fromX, fromY, toX, toY, 4, 1) && state[4] <= toX) {
            result = true;
         }
         break;
      default:
         break;
      }

      return result;
   }

   public void clearPending() {
      this.pendingCount = 0;
   }

   public void pushPending(int value) {
      // There is no capacity check here. clearPending() starts the list again.
      this.pendingIds[this.pendingCount++] = value;
   }

   /**
    * X offset of the drop icon and its pickup box from column 4, by type and facing. Types 3 and 7
    * share values, type 0 uses 74 for both facings, and any other type gives 0.
    */
   public int getIconOffsetX(int id) {
      int offset = 0;
      if(this.entityStates[id][0] == 0) {
         if(this.entityStates[id][15] == 0) {
            offset = 74;
         } else {
            offset = 74;
         }
      } else if(this.entityStates[id][0] == 6) {
         if(this.entityStates[id][15] == 0) {
            offset = 7;
         } else {
            offset = 42;
         }
      } else if(this.entityStates[id][0] == 5) {
         if(this.entityStates[id][15] == 0) {
            offset = 7;
         } else {
            offset = 42;
         }
      } else if(this.entityStates[id][0] == 4) {
         if(this.entityStates[id][15] == 0) {
            offset = 31;
         } else {
            offset = 23;
         }
      } else if(this.entityStates[id][0] == 1) {
         if(this.entityStates[id][15] == 0) {
            offset = 6;
         } else {
            offset = 65;
         }
      } else if(this.entityStates[id][0] == 2) {
         if(this.entityStates[id][15] == 0) {
            offset = 64;
         } else {
            offset = 11;
         }
      } else if(this.entityStates[id][0] == 7) {
         if(this.entityStates[id][15] == 0) {
            offset = 29;
         } else {
            offset = 58;
         }
      } else if(this.entityStates[id][0] == 3) {
         if(this.entityStates[id][15] == 0) {
            offset = 29;
         } else {
            offset = 58;
         }
      }

      return offset;
   }

   /**
    * Only resets the count. Old ids stay in activeIds but are not read past activeCount.
    */
   public void clearActive() {
      this.activeCount = 0;
   }

   /**
    * Draws one bar per qualifying active entity. Each drawn bar moves the next one 10 px higher,
    * so stackOffset depends on the order of activeIds.
    */
   public void drawHealthBars() {
      byte stackOffset = 0;

      for(int slot = 0; slot < this.activeCount; ++slot) {
         byte id = this.activeIds[slot];
         // Dying and dead entities get no bar and do not raise the stack.
         if(this.entityStates[id][6] != 11 && this.entityStates[id][6] != 10) {
            int scale = 100;
            int barOffsetX = 0;
            // healthBarWidth is a field, so a type not matched below keeps the width of the
            // previous bar.
            if(this.entityStates[id][0] == 0) {
               barOffsetX = 44;
               this.healthBarWidth = 56;
            }

            // Types 0, 6 and 5 use separate if statements, and types 4, 1, 2 and 3 form one chain
            // after them. Each type still matches only one block.
            if(this.entityStates[id][0] == 6) {
               barOffsetX = 10;
               this.healthBarWidth = 56;
            }

            if(this.entityStates[id][0] == 5) {
               barOffsetX = 10;
               this.healthBarWidth = 56;
            }

            if(this.entityStates[id][0] == 4) {
               barOffsetX = 9;
               this.healthBarWidth = 38;
            } else if(this.entityStates[id][0] == 1) {
               barOffsetX = 14;
               this.healthBarWidth = 44;
            } else if(this.entityStates[id][0] == 2) {
               barOffsetX = 14;
               this.healthBarWidth = 56;
            } else if(this.entityStates[id][0] == 3) {
               scale = 1000;
               barOffsetX = -5;
               this.healthBarWidth = 56;
            }

            // Width scales column 7 by healthBarWidth against 100, or against 1000 for type 3. For
            // example, 50 of 100 at 56 px gives 28 px. Any non-negative width under 5 is drawn as
            // 5.
            int barWidth = this.entityStates[id][7] * this.healthBarWidth / scale;
            // Health 0 therefore still shows a 5 px bar. applyDamage never leaves column 7 below
            // 0.
            if(barWidth >= 0 && barWidth < 5) {
               barWidth = 5;
            }

            // Bars appear only in the listed states, and type 3 also shows one in states 3 and 6.
            // Other states skip both the bar and the stack offset.
            if(this.entityStates[id][6] == 0 || this.entityStates[id][6] == 1 || this.entityStates[id][6] == 4 || this.entityStates[id][6] == 7 || this.entityStates[id][6] == 5 || this.entityStates[id][6] == 9 || this.entityStates[id][6] == 8 || this.entityStates[id][6] == 12 || this.entityStates[id][6] == 13 || this.entityStates[id][6] == 14 || this.entityStates[id][6] == 15 || this.entityStates[id][6] == 15 || this.entityStates[id][6] == 16 || this.entityStates[id][6] == 20 || this.entityStates[id][6] == 19 || this.entityStates[id][0] == 3 && (this.entityStates[id][6] == 3 || this.entityStates[id][6] == 6 || this.entityStates[id][6] == 9)) {
               this.game.graphics.setColor(65280);
               // The fill is 4 px tall. Its top sits 19 px above the getHealthBarOffsetY height,
               // minus the stack offset, in screen coordinates.
               this.game.graphics.fillRect(this.entityStates[id][4] + barOffsetX - this.game.camX, this.entityStates[id][5] - this.getHealthBarOffsetY(id) - 19 - stackOffset - this.game.camY, barWidth, 4);
               this.game.graphics.setColor(56, 167, 174);
               // The outline starts 1 px left of and above the fill and is healthBarWidth+1 wide,
               // so it frames a full bar.
               this.game.graphics.drawRect(this.entityStates[id][4] + barOffsetX - 1 - this.game.camX, this.entityStates[id][5] - this.getHealthBarOffsetY(id) - 20 - stackOffset - this.game.camY, this.healthBarWidth + 1, 5);
               stackOffset += 10;
            }
         }
      }

   }

   /**
    * Draws the drop while it is uncollected and, after pickup, until getSequenceTime() passes 1000
    * (kind 0) or 800 (kind 1). After that column 16 is set and the entity is no longer activated.
    */
   public void drawDropIcon(int id) {
      // The icon is placed getIconOffsetX right of x and 32 px above y. The animation advances
      // only while it is drawn.
      if(this.entityStates[id][22] == 0 || this.entityStates[id][22] == 1 && (this.entityStates[id][13] == 0 && this.game.effectFrames[id][0].getSequenceTime() <= 1000 || this.entityStates[id][13] == 1 && this.game.effectFrames[id][0].getSequenceTime() <= 800)) {
         this.game.effectFrames[id][0].advance(this.game.animTick);
         this.game.effectFrames[id][0].setX(this.entityStates[id][4] + this.getIconOffsetX(id) - this.game.camX);
         this.game.effectFrames[id][0].setY(this.entityStates[id][5] - this.game.camY - 32);
         this.game.effectFrames[id][0].setFlip(0);
         this.game.effectFrames[id][0].paint(this.game.graphics);
      }

      // The end test requires the pickup sequence (2 for kind 0, 3 for kind 1), so an untaken drop
      // never finishes here.
      if(this.entityStates[id][13] == 0 && this.game.effectFrames[id][0].getSequence() == 2 && this.game.effectFrames[id][0].getSequenceTime() >= 1000 || this.entityStates[id][13] == 1 && this.game.effectFrames[id][0].getSequence() == 3 && this.game.effectFrames[id][0].getSequenceTime() >= 800) {
         this.entityStates[id][16] = 1;
      }

   }

   /**
    * Distance in pixels within which the entity picks the close attack of state 6 instead of
    * another state, with facing choosing one of two values. Type 7 and unknown types give 0, so
    * they pass only at distance 0.
    */
   public int getAttackRange(int id) {
      int range = 0;
      switch(this.entityStates[id][0]) {
      case 0:
         range = this.entityStates[id][15] == 0 ? 45 : 110;
         break;
      case 1:
         range = this.entityStates[id][15] == 0 ? 50 : 75;
         break;
      case 2:
         range = this.entityStates[id][15] == 0 ? 48 : 65;
         break;
      case 3:
         range = this.entityStates[id][15] == 0 ? 60 : 50;
         break;
      case 4:
         range = this.entityStates[id][15] == 0 ? 50 : 66;
         break;
      case 5:
         range = this.entityStates[id][15] == 0 ? 50 : 66;
         break;
      case 6:
         range = this.entityStates[id][15] == 0 ? 65 : 75;
         break;
      case 7:
         break;
      default:
         break;
      }

      return range;
   }

   /**
    * Runs once per frame while bossIntroActive is set. It triggers when the player stands at or
    * left of anchorX within 100 px. Once bossIntroTimer is above 0, the sequence continues
    * wherever the player goes.
    */
   public void updateBossIntro() {
      if(this.bossIntroActive) {
         this.game.actors[13][0].setX(this.game.anchorX - this.game.camX);
         this.game.actors[13][0].setY(this.game.anchorY - this.game.camY);
         this.game.actors[13][0].setFlip(0);
         this.game.actors[13][0].paint(this.game.graphics);
         this.game.actors[13][0].advance(this.game.animTick);
         if(this.game.posX >> 8 <= this.game.anchorX && Math.abs((this.game.posX >> 8) - this.game.anchorX) <= 100 || this.bossIntroTimer > 0) {
            // Only the first triggered tick resets groundOffset, starts player action 26 and puts
            // the weapon away.
            if(this.bossIntroTimer == 0) {
               this.game.groundOffset = 0;
               this.game.playAction((byte)26, (byte)1, 1);
               this.game.weaponDrawn = false;
            }

            ++this.bossIntroTimer;
            // The 35th triggered tick ends the sequence: the flag clears, background 3 loads, and
            // screen 36 takes over with keys cleared.
            if(this.bossIntroTimer >= 35) {
               this.bossIntroTimer = 0;
               this.bossIntroActive = false;
               this.game.actionState2 = 3;
               this.game.loadBackgroundImage(3);
               this.game.gameState.SCREEN = 36;
               this.game.gameState.clearKeys();
               this.game.gameState.requestRepaint(55);
            }
         }
      }

   }

   /**
    * Height above y at which the health bar is drawn, per type. Other types give 0.
    */
   public int getHealthBarOffsetY(int id) {
      int range = 0;
      switch(this.entityStates[id][0]) {
      case 0:
         range = 51;
         break;
      case 1:
         range = 75;
         break;
      case 2:
         range = 72;
         break;
      case 3:
         range = 75;
         break;
      case 4:
         range = 55;
         break;
      case 5:
         range = 73;
         break;
      case 6:
         range = 73;
      }

      return range;
   }

   /**
    * Same flow as updateBossIntro, but with actors[11][0] drawn at savedX and savedY and ending on
    * background 2.
    */
   public void updateExitSequence() {
      if(this.exitActive) {
         this.game.actors[11][0].setX(this.game.savedX - this.game.camX);
         this.game.actors[11][0].setY(this.game.savedY - this.game.camY);
         this.game.actors[11][0].setFlip(0);
         this.game.actors[11][0].paint(this.game.graphics);
         this.game.actors[11][0].advance(this.game.animTick);
         if(this.game.posX >> 8 <= this.game.savedX && Math.abs((this.game.posX >> 8) - this.game.savedX) <= 100 || this.exitTimer > 0) {
            if(this.exitTimer == 0) {
               this.game.groundOffset = 0;
               this.game.playAction((byte)26, (byte)1, 1);
               this.game.weaponDrawn = false;
            }

            ++this.exitTimer;
            if(this.exitTimer >= 35) {
               // With demoFlag set, the end also sets hasPendingItem, stops sound, clears
               // canContinue and clears store 0 before the screen change.
               if(this.game.demoFlag) {
                  this.game.hasPendingItem = true;
                  this.game.sounds.stop();
                  this.game.gameState.canContinue = false;
                  this.game.clearStore(0);
               }

               this.exitTimer = 0;
               this.exitActive = false;
               this.game.actionState2 = 2;
               this.game.loadBackgroundImage(2);
               this.game.gameState.SCREEN = 36;
               this.game.gameState.clearKeys();
               this.game.gameState.requestRepaint(55);
            }
         }
      }

   }

   /**
    * isWalkBlocked uses this as the start offset of rightward probes.
    */
   public int getRightProbeOffset(int id) {
      int range = 0;
      switch(this.entityStates[id][0]) {
      case 0:
         range = 144;
         break;
      case 1:
         range = 72;
         break;
      case 2:
         range = 70;
         break;
      case 3:
         range = 65;
         break;
      case 4:
         range = 57;
         break;
      case 5:
         range = 55;
         break;
      case 6:
         range = 45;
      }

      return range;
   }

   /**
    * Per-frame driver. It activates nearby entities, then for each active one updates its boxes,
    * moves and draws it, resolves contact with the player, and runs one step of the state machine
    * on column 6. A state set in one frame is handled by the next frame's switch, except when
    * avoidOverlap changes it just before the switch.
    */
   public void updateEntities() {
      // Appends every qualifying id without clearing the list, so clearActive has to run first
      // each frame. An entity qualifies when column 16 is not 1 and it is within 660 px of the
      // player, or when it is type 3 while mode is 4 and floorLock is set.
      for(int i = 0; i < this.game.entityTotal; ++i) {
         if(this.entityStates[i][16] != 1 && (this.distance(this.entityStates[i][4], this.entityStates[i][5], this.game.posX >> 8, this.game.posY >> 8) <= 660 || this.game.mode == 4 && this.game.floorLock && this.entityStates[i][0] == 3)) {
            this.addActive((byte)i);
         }
      }

      for(int slot = 0; slot < this.activeCount; ++slot) {
         byte id = this.activeIds[slot];
         // The hit box (index 0) is zeroed before collect, so a frame without one leaves an empty
         // rectangle at 0,0. Only a non-empty box is moved to world coordinates.
         this.hitRects[id][0].x = 0;
         this.hitRects[id][0].y = 0;
         this.hitRects[id][0].width = 0;
         this.hitRects[id][0].height = 0;
         this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].collect(this.hitRects[id], 0);
         if(this.hitRects[id][0].width > 0 && this.hitRects[id][0].height > 0) {
            this.hitRects[id][0].x += this.entityStates[id][4];
            this.hitRects[id][0].y += this.entityStates[id][5];
         }

         // Movement comes from the animation: after advance, the frame's delta is added to x and
         // y. A type 4 entity does not move while in state 3, and the short casts keep only 16
         // bits.
         this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].advance(this.game.animTick);
         if(this.entityStates[id][0] == 4) {
            if(this.entityStates[id][6] != 3) {
               this.entityStates[id][4] = (short)(this.entityStates[id][4] + this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getDeltaX());
               this.entityStates[id][5] = (short)(this.entityStates[id][5] + this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getDeltaY());
            }
         } else {
            this.entityStates[id][4] = (short)(this.entityStates[id][4] + this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getDeltaX());
            this.entityStates[id][5] = (short)(this.entityStates[id][5] + this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getDeltaY());
         }

         // The sprite is painted at the position just updated, converted to screen coordinates.
         this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].setX(this.entityStates[id][4] - this.game.camX);
         this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].setY(this.entityStates[id][5] - this.game.camY);
         this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].setFlip(0);
         this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].paint(this.game.graphics);
         // The block box (index 14) is always shifted by the entity position, even when collect
         // leaves it empty.
         this.blockRects[id][0].x = 0;
         this.blockRects[id][0].y = 0;
         this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].collect(this.blockRects[id], 14);
         this.blockRects[id][0].x += this.entityStates[id][4];
         this.blockRects[id][0].y += this.entityStates[id][5];
         // The blocking test is skipped for dying and dead entities (states 10 and 11), during
         // player action states 4 and 7, and while hitLeft or hitUp lies in any of the three
         // listed tile ranges.
         if(this.entityStates[id][6] != 11 && this.entityStates[id][6] != 10 && this.game.actionState != 7 && this.game.actionState != 4 && this.blockRects[id][0].intersects(this.playerRect[0]) && (this.game.hitLeft < this.game.slideMin || this.game.hitLeft > this.game.slideMax) && (this.game.hitLeft < this.game.rampMin || this.game.hitLeft > this.game.rampMax) && (this.game.hitLeft < this.game.wallMin || this.game.hitLeft > this.game.wallMax) && (this.game.hitUp < this.game.slideMin || this.game.hitUp > this.game.slideMax) && (this.game.hitUp < this.game.rampMin || this.game.hitUp > this.game.rampMax) && (this.game.hitUp < this.game.wallMin || this.game.hitUp > this.game.wallMax)) {
            // Snaps the player to the side of the block box its own box sticks out of. If the
            // player's left edge is left of the box, posX becomes the box's left edge minus the
            // player width; if the player's right edge is past the box's right edge, posX becomes
            // that right edge. With a box at x 300 and a 40 px player on the left, posX becomes
            // 260 << 8. A player box that lies within both edges is not moved.
            this.pushedByEntity = false;
            if(this.playerRect[0].x < this.blockRects[id][0].x) {
               this.pushedByEntity = true;
               this.game.posX = this.blockRects[id][0].x - this.playerRect[0].width << 8;
               // moveSpeed receives the new screen x and is raised to 0 if it comes out negative.
               this.game.moveSpeed = (short)(this.blockRects[id][0].x - this.playerRect[0].width - this.game.camX);
            } else if(this.playerRect[0].x + this.playerRect[0].width > this.blockRects[id][0].x + this.blockRects[id][0].width) {
               this.pushedByEntity = true;
               this.game.posX = this.blockRects[id][0].x + this.blockRects[id][0].width << 8;
               this.game.moveSpeed = (short)(this.blockRects[id][0].x + this.blockRects[id][0].width - this.game.camX);
            }

            if(this.game.moveSpeed < 0) {
               this.game.moveSpeed = 0;
            }
         } else if(this.game.actionState != 3 && this.game.actionState != 22) {
            this.pushedByEntity = false;
         }

         // The player's attack lands when targetRect overlaps the hit box. applyDamage moves a
         // surviving entity to state 9, which this test excludes, so one attack costs health once
         // per entry into recoil.
         if(this.game.actionState == 4 && this.hitRects[id][0].intersects(this.targetRect[0]) && this.entityStates[id][6] != 9 && this.entityStates[id][6] != 10 && this.entityStates[id][6] != 11) {
            this.applyDamage(id);
         }

         // Measured before avoidOverlap and the state switch, so the tests in states 0 and 1 use
         // this value.
         int playerDistance = this.distance(this.entityStates[id][4], this.entityStates[id][5], this.game.posX >> 8, this.game.posY >> 8);
         this.lastState = this.entityStates[id][6];
         this.avoidOverlap(id);
         if(this.entityStates[id][0] == 3 && (this.entityStates[id][6] == 18 || this.entityStates[id][6] == 19) && this.game.actionState != 7 && Math.abs((this.game.posX >> 8) - this.entityStates[id][4]) >= 240) {
            if(this.game.posX >> 8 > this.entityStates[id][4]) {
               this.onTick(0);
            } else {
               this.onTick(1);
            }
         }

         // Applies damage from a type 3 shot reported by updateEffects. The first type 3 entity
         // outside state 3 consumes hitPending. The shot set columns 23 and 24 to different
         // values, so the hit counts unless the player is in action 6, 3 or 22.
         if(this.entityStates[id][0] == 3 && this.hitPending && this.entityStates[id][6] != 3) {
            this.hitPending = false;
            if(this.entityStates[id][24] != this.entityStates[id][23] && this.game.actionState != 6 && this.game.actionState != 3 && this.game.actionState != 22) {
               if(this.entityStates[id][0] == 6) {
                  if(this.entityStates[id][4] <= (this.game.posX >> 8) - 5) {
                     this.game.actionParam = 0;
                  } else {
                     this.game.actionParam = 1;
                  }
               } else if(this.entityStates[id][4] <= this.game.posX >> 8) {
                  this.game.actionParam = 0;
               } else {
                  this.game.actionParam = 1;
               }

               // Column 8 is the damage this entity deals, taken from playerHealth.
               this.game.playerHealth -= this.entityStates[id][8];
               this.game.sounds.playSound(14);
               // Type 4 sets effect sequence 5 or 6 by facing, but spawns the effect only on its
               // frame 4, 10 px higher. Other types spawn sequence 1 at 20 px right of and 44 px
               // above the player position.
               if(this.entityStates[id][0] == 4) {
                  if(this.entityStates[id][15] == 0) {
                     this.game.actors[12][0 + this.effectCounter].setSequence(5);
                  } else {
                     this.game.actors[12][0 + this.effectCounter].setSequence(6);
                  }

                  if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 4) {
                     int fxX = (this.game.posX >> 8) + 20;
                     int fxY = (this.game.posY >> 8) - 44 - 10;
                     this.allocEffect(1, 0, fxX, fxY, 0, 0, 0 + this.effectCounter++, -1);
                  }
               } else {
                  this.game.actors[12][0 + this.effectCounter].setSequence(1);
                  int fxX = (this.game.posX >> 8) + 20;
                  int fxY = (this.game.posY >> 8) - 44;
                  this.allocEffect(1, 0, fxX, fxY, 0, 0, 0 + this.effectCounter++, -1);
               }

               // On death the method returns at once, so the remaining active entities are neither
               // updated nor drawn this frame.
               if(this.game.playerHealth <= 0) {
                  this.game.playerHealth = 0;
                  this.game.playAction((byte)7, this.game.actionParam, 0);
                  return;
               }

               // A hit that leaves health above 0 starts player action 6.
               this.game.playAction((byte)6, this.game.actionParam, 5);
            }

            // Copying column 24 into 23 marks the hit as handled, so it cannot land again until
            // column 24 changes.
            this.entityStates[id][23] = this.entityStates[id][24];
         }

         switch(this.entityStates[id][6]) {
         // Idle. Leaves this state only when the player stands on the same y, the sight line from
         // the body point is clear, and the player is close enough: 150 px on a mode 1 first
         // encounter with column 3 at 0, 220 px otherwise.
         case 0: {
            int reach = 0;
            // When the entity is right of the player, the sight line aims 41 px right of the
            // player's x instead of at it.
            if(this.entityStates[id][4] > this.game.posX >> 8) {
               reach = 41;
            }

            // The long list of player actionState values excluded here recurs throughout the
            // switch. While the player is in any of them, entities do not start a chase or attack
            // from these checks.
            if(!this.isLineBlocked(this.entityStates[id][4] + this.getOffsetX(id), this.entityStates[id][5], (this.game.posX >> 8) + reach, this.game.posY >> 8, 4, 1) && this.entityStates[id][5] == this.game.posY >> 8 && (this.game.mode == 1 && this.entityStates[id][3] == 0 && playerDistance <= 150 && this.firstEncounter || this.game.mode == 1 && this.entityStates[id][3] == 0 && playerDistance <= 220 && !this.firstEncounter || this.game.mode == 1 && this.entityStates[id][3] != 0 && playerDistance <= 220 || this.game.mode != 1 && playerDistance <= 220) && this.game.actionState != 7 && this.game.actionState != 3 && this.game.actionState != 22 && this.game.actionState != 10 && this.game.actionState != 11 && this.game.actionState != 12 && this.game.actionState != 13 && this.game.actionState != 14 && this.game.actionState != 15 && this.game.actionState != 16 && this.game.actionState != 8) {
               if(this.entityStates[id][0] != 3) {
                  if(this.entityStates[id][4] <= this.game.posX >> 8) {
                     this.entityStates[id][15] = 1;
                  } else {
                     this.entityStates[id][15] = 0;
                  }

                  // In mode 1, with firstEncounter still set and column 3 at 0, the chase starts
                  // only when the animation shows frame 9. Starting it clears firstEncounter for
                  // all entities.
                  if(this.game.mode == 1) {
                     if(!this.firstEncounter || this.entityStates[id][3] != 0) {
                        this.entityStates[id][6] = 4;
                        this.setAnim(id, 14 + this.entityStates[id][15]);
                     } else if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 9) {
                        this.entityStates[id][6] = 4;
                        this.setAnim(id, 14 + this.entityStates[id][15]);
                        this.firstEncounter = false;
                     }
                  } else {
                     this.entityStates[id][6] = 4;
                     this.setAnim(id, 14 + this.entityStates[id][15]);
                  }
               } else if(this.entityStates[id][0] == 3 && playerDistance <= 170) {
                  if(this.game.roundCounter == 0) {
                     if(!this.game.gameState.introShown) {
                        this.game.actionState2 = 6;
                        this.game.loadBackgroundImage(6);
                        this.game.gameState.SCREEN = 36;
                        this.game.roundCounter = 1;
                        this.game.gameState.clearKeys();
                        this.game.gameState.requestRepaint(595);
                        this.game.playAction((byte)0, this.game.actionParam, 0);
                        this.game.gameState.introShown = true;
                     }
                  } else if(!this.game.gameState.messageVisible) {
                     this.entityStates[id][6] = 3;
                     this.setAnim(id, 10 + this.entityStates[id][15]);
                  }
               }
            }
            break;
         }
         // Patrol between column 11 (left) and column 12 (right). Reaching a bound snaps x to it
         // and turns the entity around, and the animation delta then carries it back. It starts a
         // chase on the same sight test as state 0 with the 220 px limit.
         case 1: {
            if(this.entityStates[id][4] >= this.entityStates[id][12] && this.entityStates[id][15] == 1) {
               this.entityStates[id][15] = 0;
               this.entityStates[id][4] = this.entityStates[id][12];
               this.setAnim(id, 2 + this.entityStates[id][15]);
            } else if(this.entityStates[id][4] <= this.entityStates[id][11] && this.entityStates[id][15] == 0) {
               this.entityStates[id][15] = 1;
               this.entityStates[id][4] = this.entityStates[id][11];
               this.setAnim(id, 2 + this.entityStates[id][15]);
            }

            int reach = 0;
            if(this.entityStates[id][4] > this.game.posX >> 8) {
               reach = 41;
            }

            if(!this.isLineBlocked(this.entityStates[id][4] + this.getOffsetX(id), this.entityStates[id][5], (this.game.posX >> 8) + reach, this.game.posY >> 8, 4, 1) && this.entityStates[id][5] == this.game.posY >> 8 && playerDistance <= 220 && this.game.actionState != 7 && this.game.actionState != 3 && this.game.actionState != 22 && this.game.actionState != 10 && this.game.actionState != 11 && this.game.actionState != 12 && this.game.actionState != 13 && this.game.actionState != 14 && this.game.actionState != 15 && this.game.actionState != 16 && this.game.actionState != 8) {
               if(this.entityStates[id][4] <= this.game.posX >> 8) {
                  this.entityStates[id][15] = 1;
               } else {
                  this.entityStates[id][15] = 0;
               }

               this.entityStates[id][6] = 4;
               this.setAnim(id, 14 + this.entityStates[id][15]);
            }
            break;
         }
         // Attack. Column 24 holds the current frame index every tick, and comparing it with
         // column 23 allows one hit per frame index.
         case 3: {
            this.entityStates[id][24] = (short)this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex();
            // When the delay is over, the markers reset and a next state is chosen. Types other
            // than 3 decide only while the player is in none of the listed actions, and otherwise
            // stay in state 3.
            if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getSequenceTime() >= this.getStateDelay(id)) {
               this.entityStates[id][23] = -1;
               this.entityStates[id][24] = 0;
               int currentDistance = this.distance(this.entityStates[id][4], this.entityStates[id][5], this.game.posX >> 8, this.game.posY >> 8);
               if(this.entityStates[id][0] != 3 && this.game.actionState != 7 && this.game.actionState != 3 && this.game.actionState != 22 && this.game.actionState != 10 && this.game.actionState != 11 && this.game.actionState != 12 && this.game.actionState != 13 && this.game.actionState != 14 && this.game.actionState != 15 && this.game.actionState != 16 && this.game.actionState != 8) {
                  // With the 32 px probe behind blocked, a close attack follows when within
                  // getAttackRange and the player's x exceeds 41; otherwise a chase. With it
                  // clear, an even roll allows the close attack only if isBlockedBehindPlayer is
                  // false, and every other outcome goes to state 12.
                  if(this.isWalkBlocked(id, 32, 0)) {
                     if(currentDistance <= this.getAttackRange(id) && (this.game.posX >> 8) - 41 > 0) {
                        this.entityStates[id][6] = 6;
                        this.setAnim(id, 16 + this.entityStates[id][15]);
                     } else {
                        this.entityStates[id][6] = 4;
                        this.setAnim(id, 14 + this.entityStates[id][15]);
                     }
                  } else if(this.game.randomByte(0, 10) % 2 == 0) {
                     if(!this.isBlockedBehindPlayer(id) && currentDistance <= this.getAttackRange(id) && (this.game.posX >> 8) - 41 > 0) {
                        this.entityStates[id][6] = 6;
                        this.setAnim(id, 16 + this.entityStates[id][15]);
                     } else {
                        this.entityStates[id][6] = 12;
                        this.setAnim(id, 20 + this.entityStates[id][15]);
                     }
                  } else {
                     this.entityStates[id][6] = 12;
                     this.setAnim(id, 20 + this.entityStates[id][15]);
                  }
               } else if(this.entityStates[id][0] == 3) {
                  // Type 3 picks its next state by roll: 0 faces the player and goes to 19, 1 goes
                  // to 16, and 2 goes to 17 to teleport.
                  byte roll = this.game.randomByte(0, 2);
                  if(roll == 0) {
                     if(this.entityStates[id][4] <= this.game.posX >> 8) {
                        this.entityStates[id][15] = 1;
                     } else {
                        this.entityStates[id][15] = 0;
                     }

                     this.entityStates[id][6] = 19;
                     this.setAnim(id, 33 + this.entityStates[id][15]);
                  } else if(roll == 1) {
                     this.entityStates[id][6] = 16;
                     this.setAnim(id, 33 + this.entityStates[id][15]);
                  } else if(roll == 2) {
                     this.entityStates[id][6] = 17;
                     this.setAnim(id, 29 + this.entityStates[id][15]);
                  }
               }
            }

            // The hit lands on one frame per type, when the attack box touches the player: frame 4
            // for types 1, 2 and 4, 7 for type 0, 5 for type 5 and 6 for type 6. It also lands
            // whenever hitPending is set, because operator precedence makes hitPending alone
            // enough for any type.
            if((this.entityStates[id][0] == 2 && this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 4 || this.entityStates[id][0] == 0 && this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 7 || this.entityStates[id][0] == 5 && this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 5 || this.entityStates[id][0] == 6 && this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 6 || this.entityStates[id][0] == 4 && this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 4 || this.entityStates[id][0] == 1 && this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 4) && this.touchesPlayerBody(id) || this.hitPending) {
               this.hitPending = false;
               if(this.entityStates[id][24] != this.entityStates[id][23] && this.game.actionState != 6 && this.game.actionState != 3 && this.game.actionState != 22) {
                  // This side test compares x with the player's x minus 40 for type 6 and minus 25
                  // for the other types.
                  if(this.entityStates[id][0] == 6) {
                     if(this.entityStates[id][4] <= (this.game.posX >> 8) - 40) {
                        this.game.actionParam = 0;
                     } else {
                        this.game.actionParam = 1;
                     }
                  } else if(this.entityStates[id][4] <= (this.game.posX >> 8) - 25) {
                     this.game.actionParam = 0;
                  } else {
                     this.game.actionParam = 1;
                  }

                  // Same damage, effect and death handling as the shot branch above.
                  this.game.playerHealth -= this.entityStates[id][8];
                  this.game.sounds.playSound(14);
                  if(this.entityStates[id][0] == 4) {
                     if(this.entityStates[id][15] == 0) {
                        this.game.actors[12][0 + this.effectCounter].setSequence(5);
                     } else {
                        this.game.actors[12][0 + this.effectCounter].setSequence(6);
                     }

                     if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 4) {
                        int fxX = (this.game.posX >> 8) + 20;
                        int fxY = (this.game.posY >> 8) - 44 - 10;
                        this.allocEffect(1, 0, fxX, fxY, 0, 0, 0 + this.effectCounter++, -1);
                     }
                  } else {
                     this.game.actors[12][0 + this.effectCounter].setSequence(1);
                     int fxX = (this.game.posX >> 8) + 20;
                     int fxY = (this.game.posY >> 8) - 44;
                     this.allocEffect(1, 0, fxX, fxY, 0, 0, 0 + this.effectCounter++, -1);
                  }

                  if(this.game.playerHealth <= 0) {
                     this.game.playerHealth = 0;
                     this.game.playAction((byte)7, this.game.actionParam, 0);
                     return;
                  }

                  this.game.playAction((byte)6, this.game.actionParam, 5);
               }

               this.entityStates[id][23] = this.entityStates[id][24];
            }

            // Type 3 fires on frame 4, once per frame index. It starts a type 3 effect at the body
            // point, 51 px above y, moving 8 px per frame in the facing direction and owned by
            // this entity.
            if(this.entityStates[id][0] == 3 && this.entityStates[id][24] != this.entityStates[id][23] && this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 4) {
               this.game.sounds.playSound(11);
               this.game.actors[12][0 + this.effectCounter].setSequence(9 + this.entityStates[id][15]);
               short shotDir = this.entityStates[id][15];
               int shotX = this.entityStates[id][4] + this.getOffsetX(id);
               int shotY = this.entityStates[id][5] - 51;
               int shotSpeed = this.entityStates[id][15] == 0?-8:8;
               this.allocEffect(3, shotDir, shotX, shotY, shotSpeed, 0, 0 + this.effectCounter++, id);
               this.entityStates[id][23] = this.entityStates[id][24];
            }
            break;
         }
         // Chase. Walking comes from the animation, and this case only decides when to stop. If
         // the player is in one of the listed actions, the entity faces them and goes to state 15.
         case 4: {
            int dir = -1;
            if(this.entityStates[id][15] == 1) {
               dir = 1;
            }

            int currentDistance = this.distance(this.entityStates[id][4], this.entityStates[id][5], this.game.posX >> 8, this.game.posY >> 8);
            if(this.game.actionState != 7 && this.game.actionState != 3 && this.game.actionState != 22 && this.game.actionState != 10 && this.game.actionState != 11 && this.game.actionState != 12 && this.game.actionState != 13 && this.game.actionState != 14 && this.game.actionState != 15 && this.game.actionState != 16 && this.game.actionState != 8) {
               // When the 32 px probe ahead is blocked, the entity can still attack if it is level
               // with the player, has a clear sight line and a clear 32 px line ahead of its body
               // point; if any of these fails, it goes to state 7. When the probe is clear, it
               // attacks as soon as canAttack and the reach test pass, and otherwise keeps
               // chasing.
               if(this.isWalkBlocked(id, 32, 1) && this.game.actionState != 7 && this.game.actionState != 3 && this.game.actionState != 22 && this.game.actionState != 10 && this.game.actionState != 11 && this.game.actionState != 12 && this.game.actionState != 13 && this.game.actionState != 14 && this.game.actionState != 15 && this.game.actionState != 16 && this.game.actionState != 8) {
                  int reach = 0;
                  if(this.entityStates[id][4] > this.game.posX >> 8) {
                     reach = 41;
                  }

                  if(this.entityStates[id][5] == this.game.posY >> 8 && !this.isLineBlocked(this.entityStates[id][4] + this.getOffsetX(id), this.entityStates[id][5], (this.game.posX >> 8) + reach, this.game.posY >> 8, 4, 1) && !this.isLineBlocked(this.entityStates[id][4] + this.getOffsetX(id), this.entityStates[id][5], this.entityStates[id][4] + this.getOffsetX(id) + dir * 32, this.entityStates[id][5], 4, 1)) {
                     // Type 4 attacks through state 13 and the other types through state 3.
                     if(this.canAttack(id) && this.game.posY >> 8 == this.entityStates[id][5] && currentDistance <= this.getAttackReach(id)) {
                        if(this.entityStates[id][4] <= this.game.posX >> 8) {
                           this.entityStates[id][15] = 1;
                        } else {
                           this.entityStates[id][15] = 0;
                        }

                        if(this.entityStates[id][0] == 4) {
                           this.entityStates[id][6] = 13;
                           this.setAnim(id, 22 + this.entityStates[id][15]);
                        } else {
                           this.entityStates[id][6] = 3;
                           this.setAnim(id, 10 + this.entityStates[id][15]);
                        }
                     }
                  } else {
                     this.entityStates[id][24] = 0;
                     this.entityStates[id][6] = 7;
                     this.setAnim(id, 18 + this.entityStates[id][15]);
                  }
               } else if(this.canAttack(id) && this.game.posY >> 8 == this.entityStates[id][5] && currentDistance <= this.getAttackReach(id) && this.game.actionState != 7 && this.game.actionState != 3 && this.game.actionState != 22 && this.game.actionState != 10 && this.game.actionState != 11 && this.game.actionState != 12 && this.game.actionState != 13 && this.game.actionState != 14 && this.game.actionState != 15 && this.game.actionState != 16 && this.game.actionState != 8) {
                  if(this.entityStates[id][4] <= this.game.posX >> 8) {
                     this.entityStates[id][15] = 1;
                  } else {
                     this.entityStates[id][15] = 0;
                  }

                  if(this.entityStates[id][0] == 4) {
                     this.entityStates[id][6] = 13;
                     this.setAnim(id, 22 + this.entityStates[id][15]);
                  } else {
                     this.entityStates[id][6] = 3;
                     this.setAnim(id, 10 + this.entityStates[id][15]);
                  }
               }
            } else {
               if(this.entityStates[id][4] <= this.game.posX >> 8) {
                  this.entityStates[id][15] = 1;
               } else {
                  this.entityStates[id][15] = 0;
               }

               this.entityStates[id][6] = 15;
               this.setAnim(id, 26 + this.entityStates[id][15]);
            }
            break;
         }
         // After the delay, type 5 always takes roll 0. Roll 0 returns to the chase, and type 5
         // first hops 35 px in its facing direction unless the player is in action 8, 3 or 22. Any
         // other roll sends type 6 to 15 when the player is in 3, 8 or 22, and every other case to
         // 14.
         case 5:
            if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getSequenceTime() >= this.getStateDelay(id)) {
               byte roll = this.game.randomByte(0, 1);
               if(this.entityStates[id][0] == 5) {
                  roll = 0;
               }

               if(roll == 0) {
                  if(this.entityStates[id][0] == 5 && this.game.actionState != 8 && this.game.actionState != 3 && this.game.actionState != 22) {
                     if(this.entityStates[id][15] == 0) {
                        this.entityStates[id][4] = (short)(this.entityStates[id][4] - 35);
                     } else {
                        this.entityStates[id][4] = (short)(this.entityStates[id][4] + 35);
                     }
                  }

                  this.entityStates[id][6] = 4;
                  this.setAnim(id, 14 + this.entityStates[id][15]);
               } else if(this.entityStates[id][0] == 6 && (this.game.actionState == 3 || this.game.actionState == 8 || this.game.actionState == 22)) {
                  this.entityStates[id][6] = 15;
                  this.setAnim(id, 26 + this.entityStates[id][15]);
               } else {
                  this.entityStates[id][6] = 14;
                  this.setAnim(id, 24 + this.entityStates[id][15]);
               }
            }
            break;
         // Close attack. actionParam is refreshed every tick from the side the player is on.
         case 6:
            if(this.entityStates[id][4] <= this.game.posX >> 8) {
               this.game.actionParam = 0;
            } else {
               this.game.actionParam = 1;
            }

            this.entityStates[id][24] = (short)this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex();
            // At the end of the delay, type 3 teleports through state 17. Other types clear the
            // markers and return to idle.
            if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getSequenceTime() >= this.getStateDelay(id)) {
               if(this.entityStates[id][0] == 3) {
                  this.entityStates[id][6] = 17;
                  this.setAnim(id, 29 + this.entityStates[id][15]);
               } else {
                  this.entityStates[id][23] = -1;
                  this.entityStates[id][24] = 0;
                  this.entityStates[id][6] = 0;
                  this.setAnim(id, 0 + this.entityStates[id][15]);
               }
            }

            // On the listed contact frames, each tick the attack box touches the player moves posX
            // by 10 px (2560 in 8.8) in the facing direction and moveSpeed by 10, so the push
            // repeats on every overlapping tick. The action 6 reaction and the effect come once
            // per frame index, and playerHealth is not changed in this branch.
            if((this.entityStates[id][0] == 2 && (this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 3 || this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 4) || this.entityStates[id][0] == 0 && this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 5 || this.entityStates[id][0] == 5 && this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 2 || this.entityStates[id][0] == 6 && (this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 3 || this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 4) || this.entityStates[id][0] == 1 && (this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 4 || this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 5) || this.entityStates[id][0] == 4 && (this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 4 || this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 5) || this.entityStates[id][0] == 3 && (this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 3 || this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getFrameIndex() == 4)) && this.touchesPlayer(id)) {
               // Push the player back away from the attacker.
               if(this.entityStates[id][15] == 0) {
                  this.game.posX -= 2560;
                  this.game.moveSpeed -= 10;
               } else {
                  this.game.posX += 2560;
                  this.game.moveSpeed += 10;
               }

               if(this.entityStates[id][24] != this.entityStates[id][23] && this.game.actionState != 6 && this.game.actionState != 3 && this.game.actionState != 22) {
                  if(this.entityStates[id][4] <= this.game.posX >> 8) {
                     this.game.actionParam = 0;
                  } else {
                     this.game.actionParam = 1;
                  }

                  this.game.playAction((byte)6, this.game.actionParam, 5);
                  this.game.actors[12][0 + this.effectCounter].setSequence(1);
                  int fxX = (this.game.posX >> 8) + 20;
                  int fxY = (this.game.posY >> 8) - 44;
                  this.allocEffect(1, 0, fxX, fxY, 0, 0, 0 + this.effectCounter++, -1);
               }

               this.entityStates[id][23] = this.entityStates[id][24];
            }
            break;
         // Search. With the player level, in sight and within 200 px horizontally, it attacks when
         // the 32 px line ahead is blocked and the player is within reach; otherwise it faces the
         // player and goes to 15. Without that, once the delay passes, it heads back toward column
         // 18 in state 8.
         case 7: {
            int currentDistance = this.distance(this.entityStates[id][4], this.entityStates[id][5], this.game.posX >> 8, this.game.posY >> 8);
            int dir = -1;
            if(this.entityStates[id][15] == 1) {
               dir = 1;
            }

            int reach = 0;
            if(this.entityStates[id][4] > this.game.posX >> 8) {
               reach = 41;
            }

            if(!this.isLineBlocked(this.entityStates[id][4] + this.getOffsetX(id), this.entityStates[id][5], (this.game.posX >> 8) + reach, this.game.posY >> 8, 4, 1) && this.entityStates[id][5] == this.game.posY >> 8 && Math.abs((this.game.posX >> 8) - this.entityStates[id][4]) <= 200) {
               if(!this.isLineBlocked(this.entityStates[id][4] + this.getOffsetX(id), this.entityStates[id][5], (this.game.posX >> 8) + reach, this.game.posY >> 8, 4, 1) && this.game.actionState != 7 && this.game.actionState != 3 && this.game.actionState != 22 && this.game.actionState != 8 && this.game.actionState != 10 && this.game.actionState != 11 && this.game.actionState != 12 && this.game.actionState != 13 && this.game.actionState != 14 && this.game.actionState != 15 && this.game.actionState != 16 && this.entityStates[id][5] != this.game.posY >> 8) {
                  if(this.entityStates[id][4] <= this.game.posX >> 8) {
                     this.entityStates[id][15] = 1;
                  } else {
                     this.entityStates[id][15] = 0;
                  }

                  this.entityStates[id][6] = 4;
                  this.setAnim(id, 14 + this.entityStates[id][15]);
               } else if(!this.isLineBlocked(this.entityStates[id][4] + this.getOffsetX(id), this.entityStates[id][5], (this.game.posX >> 8) + reach, this.game.posY >> 8, 4, 1) && this.isLineBlocked(this.entityStates[id][4] + this.getOffsetX(id), this.entityStates[id][5], this.entityStates[id][4] + this.getOffsetX(id) + dir * 32, this.entityStates[id][5], 4, 1) && this.game.posY >> 8 == this.entityStates[id][5] && currentDistance <= this.getAttackReach(id)) {
                  if(this.entityStates[id][4] <= this.game.posX >> 8) {
                     this.entityStates[id][15] = 1;
                  } else {
                     this.entityStates[id][15] = 0;
                  }

                  this.entityStates[id][6] = 3;
                  this.setAnim(id, 10 + this.entityStates[id][15]);
               } else {
                  if(this.entityStates[id][4] <= this.game.posX >> 8) {
                     this.entityStates[id][15] = 1;
                  } else {
                     this.entityStates[id][15] = 0;
                  }

                  this.entityStates[id][6] = 15;
                  this.setAnim(id, 26 + this.entityStates[id][15]);
               }
            } else if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getSequenceTime() >= this.getStateDelay(id)) {
               this.entityStates[id][24] = 0;
               this.entityStates[id][6] = 8;
               // Facing is set toward the spawn: left when column 18 is at or left of x.
               if(this.entityStates[id][18] <= this.entityStates[id][4]) {
                  this.entityStates[id][15] = 0;
               } else {
                  this.entityStates[id][15] = 1;
               }

               this.setAnim(id, 2 + this.entityStates[id][15]);
            }
            break;
         }
         // Return to spawn. Seeing the player level and within 200 px restarts the chase when the
         // player is in none of the listed actions. Otherwise the entity walks on until it reaches
         // or passes column 18.
         case 8: {
            int reach = 0;
            if(this.entityStates[id][4] > this.game.posX >> 8) {
               reach = 41;
            }

            if(!this.isLineBlocked(this.entityStates[id][4] + this.getOffsetX(id), this.entityStates[id][5], (this.game.posX >> 8) + reach, this.game.posY >> 8, 4, 1) && this.entityStates[id][5] == this.game.posY >> 8 && Math.abs((this.game.posX >> 8) - this.entityStates[id][4]) <= 200) {
               if(!this.isLineBlocked(this.entityStates[id][4] + this.getOffsetX(id), this.entityStates[id][5], (this.game.posX >> 8) + reach, this.game.posY >> 8, 4, 1) && this.game.actionState != 7 && this.game.actionState != 3 && this.game.actionState != 22 && this.game.actionState != 10 && this.game.actionState != 11 && this.game.actionState != 12 && this.game.actionState != 13 && this.game.actionState != 14 && this.game.actionState != 15 && this.game.actionState != 16 && this.game.actionState != 8) {
                  if(this.entityStates[id][4] <= this.game.posX >> 8) {
                     this.entityStates[id][15] = 1;
                  } else {
                     this.entityStates[id][15] = 0;
                  }

                  this.entityStates[id][6] = 4;
                  this.setAnim(id, 14 + this.entityStates[id][15]);
               }
            } else if(this.entityStates[id][15] == 0) {
               // Walking back to the spawn point.
               if(this.entityStates[id][4] <= this.entityStates[id][18]) {
                  this.entityStates[id][4] = this.entityStates[id][18];
                  this.entityStates[id][5] = this.entityStates[id][19];
                  this.entityStates[id][15] = this.entityStates[id][20];
                  // Column 10 decides whether the entity resumes idling (0) or patrolling.
                  if(this.entityStates[id][10] == 0) {
                     this.entityStates[id][6] = 0;
                     this.setAnim(id, 0 + this.entityStates[id][15]);
                  } else {
                     this.entityStates[id][6] = 1;
                     this.setAnim(id, 2 + this.entityStates[id][15]);
                  }
               }
            } else if(this.entityStates[id][15] == 1 && this.entityStates[id][4] > this.entityStates[id][18]) {
               this.entityStates[id][4] = this.entityStates[id][18];
               this.entityStates[id][5] = this.entityStates[id][19];
               this.entityStates[id][15] = this.entityStates[id][20];
               if(this.entityStates[id][10] == 0) {
                  this.entityStates[id][6] = 0;
                  this.setAnim(id, 0 + this.entityStates[id][15]);
               } else {
                  this.entityStates[id][6] = 1;
                  this.setAnim(id, 2 + this.entityStates[id][15]);
               }
            }
            break;
         }
         case 9:
            if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getSequenceTime() >= this.getStateDelay(id)) {
               // For type 3 in state 9, two non-fatal hits (bossHitCount) force a teleport and
               // reset the count. Otherwise a roll of 0 gives a close attack (state 6) when in
               // range or state 3 when not, and any other roll gives a teleport.
               if(this.entityStates[id][0] == 3) {
                  byte roll = this.game.randomByte(0, 1);
                  if(this.bossHitCount == 2) {
                     roll = 1;
                     this.bossHitCount = 0;
                  }

                  if(roll == 0) {
                     if(this.distance(this.entityStates[id][4], this.entityStates[id][5], this.game.posX >> 8, this.game.posY >> 8) <= this.getAttackRange(id) && (this.game.posX >> 8) - 41 > 0) {
                        this.entityStates[id][6] = 6;
                        this.setAnim(id, 16 + this.entityStates[id][15]);
                     } else {
                        this.entityStates[id][6] = 3;
                        this.setAnim(id, 10 + this.entityStates[id][15]);
                     }
                  } else {
                     this.entityStates[id][6] = 17;
                     this.setAnim(id, 29 + this.entityStates[id][15]);
                  }
                  break;
               }

               // For other types, a blocked 32 px probe behind gives a close attack when in range,
               // or a chase. Otherwise column 17 counts chases chosen in a row: an odd roll adds
               // one and chases, and an even roll goes to state 5. When the count is 2, or always
               // for type 4, it resets and state 5 follows.
               int currentDistance = this.distance(this.entityStates[id][4], this.entityStates[id][5], this.game.posX >> 8, this.game.posY >> 8);
               if(this.isWalkBlocked(id, 32, 0)) {
                  if(currentDistance <= this.getAttackRange(id) && (this.game.posX >> 8) - 41 > 0) {
                     this.entityStates[id][6] = 6;
                     this.setAnim(id, 16 + this.entityStates[id][15]);
                  } else {
                     this.entityStates[id][6] = 4;
                     this.setAnim(id, 14 + this.entityStates[id][15]);
                  }
                  break;
               }

               byte roll = this.game.randomByte(0, 4);
               if(this.entityStates[id][0] != 4 && this.entityStates[id][17] != 2) {
                  if(roll % 2 == 0) {
                     this.entityStates[id][6] = 5;
                     this.setAnim(id, 4 + this.entityStates[id][15]);
                  } else {
                     ++this.entityStates[id][17];
                     this.entityStates[id][6] = 4;
                     this.setAnim(id, 14 + this.entityStates[id][15]);
                  }
                  break;
               }

               this.entityStates[id][17] = 0;
               this.entityStates[id][6] = 5;
               this.setAnim(id, 4 + this.entityStates[id][15]);
            }
            break;
         case 10:
            if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getSequenceTime() >= this.getStateDelay(id)) {
               // When a type 3 finishes dying, the player is reset and playerHealth returns to 100.
               // Mode goes back to 1 with firstEncounter set, and screen 36 follows.
               if(this.entityStates[id][0] == 3) {
                  this.scriptLock = true;
                  this.game.setWeaponDrawn(0, 0);
                  this.game.weaponDrawn = false;
                  this.scriptLock = false;
                  this.game.clearStore(0);
                  this.game.hardMode = false;
                  this.game.gameState.storeRecord((byte)0, 1, 2);
                  this.game.playerHealth = 100;
                  this.game.gameState.canContinue = false;
                  this.game.respawning = true;
                  this.firstEncounter = true;
                  this.game.mode = 1;
                  this.game.sounds.stop();
                  this.game.actionState2 = 7;
                  this.game.loadBackgroundImage(7);
                  this.game.gameState.SCREEN = 36;
                  this.game.gameState.clearKeys();
                  this.game.gameState.requestRepaint(101);
               }

               // The drop icon starts on the sequence equal to column 13 as the entity enters
               // state 11.
               this.entityStates[id][6] = 11;
               this.game.effectFrames[id][0].setSequence(this.entityStates[id][13]);
            }
            break;
         case 11:
            // The icon box is cleared first, so a kind 2 drop keeps an empty box at 0,0.
            this.iconRects[id][0].x = 0;
            this.iconRects[id][0].y = 0;
            // Column 13 picks the drop: 0 and 1 can be collected, and 2 shows none. Once
            // getSequenceTime() reaches 100 (kind 0) or 80 (kind 1), the drop switches to sequence 4
            // or 5. Sequences 2 and 3 are set on pickup and are left alone.
            if(this.entityStates[id][13] == 0 && this.game.effectFrames[id][0].getSequence() != 4 && this.game.effectFrames[id][0].getSequence() != 2 && this.game.effectFrames[id][0].getSequenceTime() >= 100 || this.entityStates[id][13] == 1 && this.game.effectFrames[id][0].getSequence() != 5 && this.game.effectFrames[id][0].getSequence() != 3 && this.game.effectFrames[id][0].getSequenceTime() >= 80) {
               if(this.entityStates[id][13] == 0) {
                  this.game.effectFrames[id][0].setSequence(4);
               } else {
                  this.game.effectFrames[id][0].setSequence(5);
               }
            }

            if(this.entityStates[id][13] != 2) {
               this.drawDropIcon(id);
               this.game.effectFrames[id][0].collect(this.iconRects[id], 0);
               // The icon box is moved by the same x offset used to draw it, but not by the 32 px
               // lift.
               this.iconRects[id][0].x += this.entityStates[id][4] + this.getIconOffsetX(id);
               this.iconRects[id][0].y += this.entityStates[id][5];
               // Column 22 set to 1 marks the drop as taken. drawDropIcon later sets column 16,
               // which keeps the entity out of activation.
               if(this.entityStates[id][22] == 0 && this.iconRects[id][0].intersects(this.playerRect[0])) {
                  if(this.entityStates[id][13] == 0) {
                     // Kind 0 restores 25 only while below the cap, which is 150 with hardMode
                     // and 100 otherwise. For example, 90 becomes 115 and is cut to 100.
                     int maxHealth = this.game.hardMode ? 150 : 100;
                     if(this.game.playerHealth < maxHealth) {
                        this.game.sounds.playSound(12);
                        this.entityStates[id][22] = 1;
                        this.game.playerHealth += 25;
                        if(this.game.hardMode) {
                           if(this.game.playerHealth > 150) {
                              this.game.playerHealth = 150;
                           }
                        } else if(this.game.playerHealth >= 100) {
                           this.game.playerHealth = 100;
                        }

                        // Sequence 2 or 3 is the taken animation whose time drawDropIcon checks.
                        this.game.effectFrames[id][0].setSequence(this.entityStates[id][13] + 2);
                     }
                  } else if(this.entityStates[id][13] == 1) {
                     // A kind 1 drop is taken on any contact and adds column 14 to money.
                     this.game.sounds.playSound(12);
                     this.entityStates[id][22] = 1;
                     this.game.money += this.entityStates[id][14];
                     this.game.effectFrames[id][0].setSequence(this.entityStates[id][13] + 2);
                  }
               }
            }
            break;
         // After the delay, type 3 teleports. Other types with the player level, in sight and in
         // none of the listed actions face them, then attack within getAttackReach or chase; type
         // 5 hops 35 px before the chase. Without that, they go to search state 7.
         case 12:
         case 13:
            if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getSequenceTime() >= this.getStateDelay(id)) {
               if(this.entityStates[id][0] == 3) {
                  this.entityStates[id][6] = 17;
                  this.setAnim(id, 29 + this.entityStates[id][15]);
                  break;
               }

               int reach = 0;
               if(this.entityStates[id][4] > this.game.posX >> 8) {
                  reach = 41;
               }

               if(!this.isLineBlocked(this.entityStates[id][4] + this.getOffsetX(id), this.entityStates[id][5], (this.game.posX >> 8) + reach, this.game.posY >> 8, 4, 1) && this.entityStates[id][5] == this.game.posY >> 8 && this.game.actionState != 7 && this.game.actionState != 3 && this.game.actionState != 22 && this.game.actionState != 10 && this.game.actionState != 11 && this.game.actionState != 12 && this.game.actionState != 13 && this.game.actionState != 14 && this.game.actionState != 15 && this.game.actionState != 16 && this.game.actionState != 8) {
                  if(this.entityStates[id][4] <= this.game.posX >> 8) {
                     this.entityStates[id][15] = 1;
                  } else {
                     this.entityStates[id][15] = 0;
                  }

                  if(this.distance(this.entityStates[id][4], this.entityStates[id][5], this.game.posX >> 8, this.game.posY >> 8) <= this.getAttackReach(id)) {
                     this.entityStates[id][6] = 3;
                     this.setAnim(id, 10 + this.entityStates[id][15]);
                     break;
                  }

                  if((this.entityStates[id][0] == 5 || this.entityStates[id][0] == 6) && this.entityStates[id][0] == 5 && this.game.actionState != 3 && this.game.actionState != 8 && this.game.actionState != 22) {
                     if(this.entityStates[id][15] == 0) {
                        this.entityStates[id][4] = (short)(this.entityStates[id][4] - 35);
                     } else {
                        this.entityStates[id][4] = (short)(this.entityStates[id][4] + 35);
                     }
                  }

                  this.entityStates[id][6] = 4;
                  this.setAnim(id, 14 + this.entityStates[id][15]);
                  break;
               }

               this.entityStates[id][24] = 0;
               this.entityStates[id][6] = 7;
               if(this.entityStates[id][4] <= this.game.posX >> 8) {
                  this.entityStates[id][15] = 1;
               } else {
                  this.entityStates[id][15] = 0;
               }

               this.setAnim(id, 18 + this.entityStates[id][15]);
            }
            break;
         // Like states 12 and 13, but the sight test runs every tick before the delay. When it
         // fails, the entity moves to 13 once the delay passes.
         case 14: {
            int reach = 0;
            if(this.entityStates[id][4] > this.game.posX >> 8) {
               reach = 41;
            }

            if(!this.isLineBlocked(this.entityStates[id][4] + this.getOffsetX(id), this.entityStates[id][5], (this.game.posX >> 8) + reach, this.game.posY >> 8, 4, 1) && this.entityStates[id][5] == this.game.posY >> 8 && this.game.actionState != 7 && this.game.actionState != 3 && this.game.actionState != 22 && this.game.actionState != 10 && this.game.actionState != 11 && this.game.actionState != 12 && this.game.actionState != 13 && this.game.actionState != 14 && this.game.actionState != 15 && this.game.actionState != 16 && this.game.actionState != 8) {
               if(this.entityStates[id][4] <= this.game.posX >> 8) {
                  this.entityStates[id][15] = 1;
               } else {
                  this.entityStates[id][15] = 0;
               }

               if(this.distance(this.entityStates[id][4], this.entityStates[id][5], this.game.posX >> 8, this.game.posY >> 8) <= this.getAttackReach(id)) {
                  this.entityStates[id][6] = 3;
                  this.setAnim(id, 10 + this.entityStates[id][15]);
                  break;
               }

               if((this.entityStates[id][0] == 5 || this.entityStates[id][0] == 6) && this.entityStates[id][0] == 5 && this.game.actionState != 3 && this.game.actionState != 8 && this.game.actionState != 22) {
                  if(this.entityStates[id][15] == 0) {
                     this.entityStates[id][4] = (short)(this.entityStates[id][4] - 35);
                  } else {
                     this.entityStates[id][4] = (short)(this.entityStates[id][4] + 35);
                  }
               }

               this.entityStates[id][6] = 4;
               this.setAnim(id, 14 + this.entityStates[id][15]);
               break;
            }

            if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getSequenceTime() >= this.getStateDelay(id)) {
               this.entityStates[id][6] = 13;
               this.setAnim(id, 22 + this.entityStates[id][15]);
            }
            break;
         }
         // Waits out its delay, then goes to state 12.
         case 15:
            if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getSequenceTime() >= this.getStateDelay(id)) {
               this.entityStates[id][6] = 12;
               this.setAnim(id, 20 + this.entityStates[id][15]);
            }
            break;
         // Waits for 75 increments of the shared stateTimer, then makes a close attack when in
         // range, or goes to 19.
         case 16:
            ++this.stateTimer;
            if(this.stateTimer >= 75) {
               this.stateTimer = 0;
               if(this.distance(this.entityStates[id][4], this.entityStates[id][5], this.game.posX >> 8, this.game.posY >> 8) <= this.getAttackRange(id) && (this.game.posX >> 8) - 41 > 0) {
                  this.entityStates[id][6] = 6;
                  this.setAnim(id, 16 + this.entityStates[id][15]);
               } else {
                  this.entityStates[id][6] = 19;
                  this.setAnim(id, 33 + this.entityStates[id][15]);
               }
            }
            break;
         case 17:
            if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getSequenceTime() >= this.getStateDelay(id)) {
               // Teleport to a free spot beside the player, clamped to the level bounds.
               int jump = this.game.randomInt(200, 400);
               // The jump is tried first to the left of the player, then to the right, each only
               // if the floor line from the player is clear. With both blocked, a roll picks a
               // spot 50 px inside either bound. For example, a player at x 500 with a jump of 300
               // and a clear left side gives 200, moved to cursorX + 50 if 200 is at or left of
               // cursorX.
               if(!this.isLineBlocked(this.game.posX >> 8, this.entityStates[id][5], (this.game.posX >> 8) - jump, this.entityStates[id][5], 4, 1)) {
                  this.targetX = (this.game.posX >> 8) - jump;
                  this.targetY = this.entityStates[id][5];
                  if(this.targetX <= this.game.cursorX) {
                     this.targetX = this.game.cursorX + 50;
                  }
               } else if(!this.isLineBlocked(this.game.posX >> 8, this.entityStates[id][5], (this.game.posX >> 8) + jump, this.entityStates[id][5], 4, 1)) {
                  this.targetX = (this.game.posX >> 8) + jump;
                  this.targetY = this.entityStates[id][5];
                  if(this.targetX >= this.game.worldWidth) {
                     this.targetX = this.game.worldWidth - 50;
                  }
               } else if(this.game.randomByte(0, 1) == 0) {
                  this.targetX = this.game.cursorX + 50;
                  this.targetY = this.entityStates[id][5];
               } else {
                  this.targetX = this.game.worldWidth - 50;
                  this.targetY = this.entityStates[id][5];
               }

               this.entityStates[id][4] = (short)this.targetX;
               this.entityStates[id][5] = (short)this.targetY;
               if(this.entityStates[id][4] <= this.game.posX >> 8) {
                  this.entityStates[id][15] = 1;
               } else {
                  this.entityStates[id][15] = 0;
               }

               if(this.teleportCount > 5) {
                  this.teleportCount = 5;
               } else {
                  ++this.teleportCount;
               }

               this.entityStates[id][6] = 18;
               this.setAnim(id, 31 + this.entityStates[id][15]);
               // y is then set to the player's y, replacing targetY.
               this.entityStates[id][5] = (short)(this.game.posY >> 8);
               this.targetX = 0;
            }
            break;
         // Reappearance: after its delay, the entity faces the player and goes to 19.
         case 18:
            if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getSequenceTime() >= this.getStateDelay(id)) {
               if(this.entityStates[id][4] <= this.game.posX >> 8) {
                  this.entityStates[id][15] = 1;
               } else {
                  this.entityStates[id][15] = 0;
               }

               this.entityStates[id][6] = 19;
               this.setAnim(id, 33 + this.entityStates[id][15]);
            }
            break;
         // Stays until within 170 px of the player, then attacks through state 3.
         case 19:
            if(this.distance(this.entityStates[id][4], this.entityStates[id][5], this.game.posX >> 8, this.game.posY >> 8) <= 170) {
               this.entityStates[id][6] = 3;
               this.setAnim(id, 10 + this.entityStates[id][15]);
            }
            break;
         case 20:
            // State 20 is the pause set by avoidOverlap and lasts until getSequenceTime() reaches
            // 1000.
            if(this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].getSequenceTime() >= 1000) {
               this.entityStates[id][6] = 4;
               this.setAnim(id, 14 + this.entityStates[id][15]);
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Steps every occupied slot once per frame. Types 1, 2 and 5 paint their sprite while advance
    * reports it still running, and free the slot when it does not. Type 4 does the same, but when
    * finished it starts a type 5 effect on sequence 18 at the same spot.
    */
   public void updateEffects() {
      for(int slot = 0; slot < 32; ++slot) {
         int[] effect = this.effectSlots[slot];
         if(effect[0] != 0) {
            switch(effect[0]) {
            case 1:
               if(this.game.actors[12][effect[6]].advance(this.game.animTick)) {
                  this.game.actors[12][effect[6]].setX(effect[2] - this.game.camX);
                  this.game.actors[12][effect[6]].setY(effect[3] - this.game.camY);
                  this.game.actors[12][effect[6]].setFlip(0);
                  this.game.actors[12][effect[6]].paint(this.game.graphics);
               } else {
                  this.freeSlot(slot);
               }
               break;
            case 2:
               if(this.game.actors[12][effect[6]].advance(this.game.animTick)) {
                  this.game.actors[12][effect[6]].setX(effect[2] - this.game.camX);
                  this.game.actors[12][effect[6]].setY(effect[3] - this.game.camY);
                  this.game.actors[12][effect[6]].setFlip(0);
                  this.game.actors[12][effect[6]].paint(this.game.graphics);
               } else {
                  this.freeSlot(slot);
               }
               break;
            case 3:
               // Type 3 is a shot. It moves by dx and dy each frame, and hits when the point 52 px
               // ahead of it in its direction lies strictly inside the left half of playerRect,
               // unless the player is in action 3.
               effect[2] += effect[4];
               effect[3] += effect[5];
               if(this.inRect(effect[2] + (effect[1] == 0?-52:52), effect[3], this.playerRect[0].x, this.playerRect[0].y, this.playerRect[0].width >> 1, this.playerRect[0].height) && this.game.actionState != 3) {
                  this.hitPending = true;
                  this.freeSlot(slot);
                  // Resetting the owner's markers to 0 and -1 makes them differ, which lets the
                  // hitPending check in updateEntities count the hit.
                  this.entityStates[effect[7]][24] = 0;
                  this.entityStates[effect[7]][23] = -1;
               }

               // The sprite is still painted on the frame the slot is freed.
               this.game.actors[12][effect[6]].setX(effect[2] - this.game.camX);
               this.game.actors[12][effect[6]].setY(effect[3] - this.game.camY);
               this.game.actors[12][effect[6]].setFlip(0);
               this.game.actors[12][effect[6]].paint(this.game.graphics);
               this.game.actors[12][effect[6]].advance(this.game.animTick);
               // The shot leaves once it is off screen on the far side from its owner: screen x at
               // or below 0 when the player is at or left of the owner, at or above 640 otherwise.
               if(this.game.posX >> 8 <= this.entityStates[effect[7]][4] && effect[2] - this.game.camX <= 0 && this.game.actionState != 3 || this.game.posX >> 8 > this.entityStates[effect[7]][4] && effect[2] - this.game.camX >= 640 && this.game.actionState != 3) {
                  this.freeSlot(slot);
               }
               break;
            case 4:
               if(this.game.actors[12][effect[6]].advance(this.game.animTick)) {
                  this.game.actors[12][effect[6]].setX(effect[2] - this.game.camX);
                  this.game.actors[12][effect[6]].setY(effect[3] - this.game.camY);
                  this.game.actors[12][effect[6]].setFlip(0);
                  this.game.actors[12][effect[6]].paint(this.game.graphics);
               } else {
                  this.game.actors[12][0 + this.effectCounter].setSequence(18);
                  this.allocEffect(5, 0, effect[2], effect[3], 0, 0, 0 + this.effectCounter++, -1);
                  this.freeSlot(slot);
               }
               break;
            case 5:
               if(this.game.actors[12][effect[6]].advance(this.game.animTick)) {
                  this.game.actors[12][effect[6]].setX(effect[2] - this.game.camX);
                  this.game.actors[12][effect[6]].setY(effect[3] - this.game.camY);
                  this.game.actors[12][effect[6]].setFlip(0);
                  this.game.actors[12][effect[6]].paint(this.game.graphics);
               } else {
                  this.freeSlot(slot);
               }
            }
         }
      }

      // The wrap is checked once per frame, after all effects have run.
      if(this.effectCounter > 32) {
         this.effectCounter = 0;
      }

   }

   /**
    * Subtracts getHitDamage from column 7, clamped at 0, then starts either death or recoil. With
    * health 40 and a damage of 30, 10 remains and the entity recoils; the next such hit reaches 0
    * and starts dying. An entity already at 0 that is not dying goes to state 10 with no
    * subtraction.
    */
   public void applyDamage(int id) {
      if(this.entityStates[id][7] > 0) {
         int damage = this.getHitDamage(id);
         this.entityStates[id][7] = (short)(this.entityStates[id][7] - damage);
         if(this.entityStates[id][7] <= 0) {
            this.entityStates[id][7] = 0;
         }
      }

      if(this.entityStates[id][7] <= 0 && this.entityStates[id][6] != 10) {
         // The sound index is 4 plus the type, in both the death and the recoil case.
         this.game.sounds.playSound(4 + this.entityStates[id][0]);
         this.entityStates[id][6] = 10;
         this.setAnim(id, 6 + this.entityStates[id][15]);
         // Types 5 and 6 use effect sequence 7 and the others 3, placed at the body point.
         if(this.entityStates[id][0] != 5 && this.entityStates[id][0] != 6) {
            this.game.actors[12][0 + this.effectCounter].setSequence(3);
         } else {
            this.game.actors[12][0 + this.effectCounter].setSequence(7);
         }

         int fxX = this.entityStates[id][4] + this.getOffsetX(id);
         int fxY = this.entityStates[id][5] - this.getOffsetY(id);
         this.allocEffect(2, 0, fxX, fxY, 0, 0, 0 + this.effectCounter++, -1);
      } else if(this.entityStates[id][6] != 9 && this.entityStates[id][6] != 10 && this.entityStates[id][6] != 11) {
         if(this.entityStates[id][4] <= this.game.posX >> 8) {
            this.entityStates[id][15] = 1;
         } else {
            this.entityStates[id][15] = 0;
         }

         this.game.sounds.playSound(4 + this.entityStates[id][0]);
         this.setAnim(id, 8 + this.entityStates[id][15]);
         this.entityStates[id][6] = 9;
         // bossHitCount counts non-fatal hits on type 3. State 9 forces a teleport when it
         // reaches 2.
         if(this.entityStates[id][0] == 3) {
            ++this.bossHitCount;
         }

         this.game.actors[12][0 + this.effectCounter].setSequence(3);
         int fxX = this.entityStates[id][4] + this.getOffsetX(id);
         int fxY = this.entityStates[id][5] - this.getOffsetY(id);
         this.allocEffect(2, 0, fxX, fxY, 0, 0, 0 + this.effectCounter++, -1);
         // After the hit, the entity's y is set to the player's y.
         this.entityStates[id][5] = (short)(this.game.posY >> 8);
      }

   }

   public int getHitDamage(int id) {
      // Returns the amount applyDamage subtracts: column 21 plus a bonus for the equipped weapon.
      // A base of 10 gives 30 with weapon 1, 20 with 2, 25 with 3 and 22 with 4. Any other weapon
      // (0, or -1 for none) uses the base alone.
      int amount = this.entityStates[id][21];
      switch(this.game.gameState.equippedWeapon) {
      case -1:
      case 0:
         amount = this.entityStates[id][21];
         break;
      case 1:
         amount = this.entityStates[id][21] + 20;
         break;
      case 2:
         amount = this.entityStates[id][21] + 10;
         break;
      case 3:
         amount = this.entityStates[id][21] + 15;
         break;
      case 4:
         amount = this.entityStates[id][21] + 12;
      }

      return amount;
   }

   void initEffects() {
      // Every slot starts with type 0, free.
      this.effectSlots = new int[32][8];
      this.freeSlots = new byte[32];
      this.slotReadIndex = 0;
      this.slotWriteIndex = 0;

      // The free ring holds 0 to 31 in order, so the first allocation gets slot 0.
      for(int i = 0; i < 32; ++i) {
         this.freeSlots[i] = (byte)i;
      }

   }

   /**
    * Refills the free ring exactly as initEffects does, but keeps the current effectSlots
    * contents, including their types.
    */
   void resetEffects() {
      this.slotReadIndex = 0;
      this.slotWriteIndex = 0;

      for(int i = 0; i < 32; ++i) {
         this.freeSlots[i] = (byte)i;
      }

   }

   /**
    * Probes along the player's y from 20 px right of the player's x toward the side away from the
    * entity: 32 px left when the entity is right of the player, 73 px right otherwise. When the
    * entity is not on the player's y, the offset stays 0, the line has zero length and the result
    * is false.
    */
   public boolean isBlockedBehindPlayer(int id) {
      int offset = 0;
      if(this.entityStates[id][5] == this.game.posY >> 8) {
         if(this.entityStates[id][4] > this.game.posX >> 8) {
            offset = -32;
         } else {
            offset = 73;
         }
      }

      return this.isLineBlocked((this.game.posX >> 8) + 20, this.game.posY >> 8, (this.game.posX >> 8) + 20 + offset, this.game.posY >> 8, 4, 1);
   }

   /**
    * Compares this entity with each other live active entity, acting only when this one is at or
    * right of the other. Within 75 px, an idle or chasing entity pauses in state 20, or faces the
    * player and goes to 15 while the player is in a listed action. Farther away, it is sent to
    * chase from any state other than 4, 9, 10, 11 and 3. With A at x 200 and B at x 250, B pauses
    * and A is not changed by this pair; two entities at the same x each pause.
    */
   public void avoidOverlap(int id) {
      for(int slot = 0; slot < this.activeCount; ++slot) {
         byte other = this.activeIds[slot];
         if(other != id && this.entityStates[other][6] != 10 && this.entityStates[other][6] != 11 && this.entityStates[id][6] != 10 && this.entityStates[id][6] != 11) {
            int gap = Math.abs(this.entityStates[id][4] - this.entityStates[other][4]);
            if(this.entityStates[id][4] >= this.entityStates[other][4]) {
               if(gap <= 75) {
                  if(this.entityStates[id][6] == 4 || this.entityStates[id][6] == 0) {
                     if(this.game.actionState != 7 && this.game.actionState != 3 && this.game.actionState != 22 && this.game.actionState != 10 && this.game.actionState != 11 && this.game.actionState != 12 && this.game.actionState != 13 && this.game.actionState != 14 && this.game.actionState != 15 && this.game.actionState != 16 && this.game.actionState != 8) {
                        this.entityStates[id][6] = 20;
                        this.setAnim(id, 28 + this.entityStates[id][15]);
                     } else {
                        if(this.entityStates[id][4] <= this.game.posX >> 8) {
                           this.entityStates[id][15] = 1;
                        } else {
                           this.entityStates[id][15] = 0;
                        }

                        this.entityStates[id][6] = 15;
                        this.setAnim(id, 26 + this.entityStates[id][15]);
                     }
                  }
               } else if(this.entityStates[id][6] != 4 && this.entityStates[id][6] != 10 && this.entityStates[id][6] != 11 && this.entityStates[id][6] != 9 && this.entityStates[id][6] != 3) {
                  if(this.entityStates[id][4] <= this.game.posX >> 8) {
                     this.entityStates[id][15] = 1;
                  } else {
                     this.entityStates[id][15] = 0;
                  }

                  this.entityStates[id][6] = 4;
                  this.setAnim(id, 14 + this.entityStates[id][15]);
               }
            }
         }
      }

   }

   public void onTick(int direction) {
   }

   /**
    * Clears the attack box (index 1), fills it from the current frame, and moves it to world
    * coordinates only when it is non-empty, so an empty box stays at 0,0.
    */
   public boolean touchesPlayer(int id) {
      this.attackRects[id][0].x = 0;
      this.attackRects[id][0].y = 0;
      this.attackRects[id][0].width = 0;
      this.attackRects[id][0].height = 0;
      this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].collect(this.attackRects[id], 1);
      if(this.attackRects[id][0].width > 0 && this.attackRects[id][0].height > 0) {
         this.attackRects[id][0].x += this.entityStates[id][4];
         this.attackRects[id][0].y += this.entityStates[id][5];
      }

      return this.attackRects[id][0].intersects(this.playerRect[0]);
   }

   /**
    * Unlike touchesPlayer, width and height are not cleared, and the position shift is always
    * applied. State 3 uses this version for its hit test.
    */
   public boolean touchesPlayerBody(int id) {
      this.attackRects[id][0].x = 0;
      this.attackRects[id][0].y = 0;
      this.game.actors[this.entityStates[id][1]][this.entityStates[id][2]].collect(this.attackRects[id], 1);
      this.attackRects[id][0].x += this.entityStates[id][4];
      this.attackRects[id][0].y += this.entityStates[id][5];
      return this.attackRects[id][0].intersects(this.playerRect[0]);
   }

   /**
    * Pixel reach of the attack of state 3 (state 13 for type 4) per type and facing, compared with
    * distance(). Types 3 and 7 give 0.
    */
   public int getAttackReach(int id) {
      int range = 0;
      switch(this.entityStates[id][0]) {
      case 0:
         range = this.entityStates[id][15] == 0 ? 50 : 150;
         break;
      case 1:
         range = this.entityStates[id][15] == 0 ? 50 : 60;
         break;
      case 2:
         range = this.entityStates[id][15] == 0 ? 50 : 75;
         break;
      case 3:
         break;
      case 4:
         range = this.entityStates[id][15] == 0 ? 55 : 68;
         break;
      case 5:
         range = this.entityStates[id][15] == 0 ? 60 : 75;
         break;
      case 6:
         range = this.entityStates[id][15] == 0 ? 65 : 90;
         break;
      case 7:
         break;
      default:
         break;
      }

      return range;
   }

   /**
    * Per type and state, the getSequenceTime() value at which a timed state ends. States not listed
    * give 0.
    */
   public int getStateDelay(int id) {
      // A delay of 0 makes any check of the form getSequenceTime() >= getStateDelay(id) pass at
      // once. Type 6 has no entry for state 2, and type 3 gives 0 for states 5, 7, 13 and 15. For
      // example, type 0 in state 3 waits until 1350.
      int delay = 0;
      switch(this.entityStates[id][0]) {
      case 0:
         if(this.entityStates[id][6] == 2) {
            delay = 0;
         }

         if(this.entityStates[id][6] == 3) {
            delay = 1350;
         }

         if(this.entityStates[id][6] == 5) {
            delay = 1350;
         }

         if(this.entityStates[id][6] == 6) {
            delay = 1300;
         }

         if(this.entityStates[id][6] == 7) {
            delay = 2800;
         }

         if(this.entityStates[id][6] == 9) {
            delay = 700;
         }

         if(this.entityStates[id][6] == 10) {
            delay = 1650;
         }

         if(this.entityStates[id][6] == 12) {
            delay = 200;
         }

         if(this.entityStates[id][6] == 15) {
            delay = 600;
         }

         if(this.entityStates[id][6] == 14) {
            delay = 675;
         }

         if(this.entityStates[id][6] == 13) {
            delay = 200;
         }
         break;
      case 1:
         if(this.entityStates[id][6] == 2) {
            delay = 0;
         }

         if(this.entityStates[id][6] == 3) {
            delay = 700;
         }

         if(this.entityStates[id][6] == 5) {
            delay = 1130;
         }

         if(this.entityStates[id][6] == 6) {
            delay = 1400;
         }

         if(this.entityStates[id][6] == 7) {
            delay = 700;
         }

         if(this.entityStates[id][6] == 9) {
            delay = 550;
         }

         if(this.entityStates[id][6] == 10) {
            delay = 1400;
         }

         if(this.entityStates[id][6] == 12) {
            delay = 1200;
         }

         if(this.entityStates[id][6] == 15) {
            delay = 700;
         }

         if(this.entityStates[id][6] == 14) {
            delay = 800;
         }

         if(this.entityStates[id][6] == 13) {
            delay = 700;
         }
         break;
      case 2:
         if(this.entityStates[id][6] == 2) {
            delay = 0;
         }

         if(this.entityStates[id][6] == 3) {
            delay = 1200;
         }

         if(this.entityStates[id][6] == 5) {
            delay = 1200;
         }

         if(this.entityStates[id][6] == 6) {
            delay = 750;
         }

         if(this.entityStates[id][6] == 7) {
            delay = 1600;
         }

         if(this.entityStates[id][6] == 9) {
            delay = 500;
         }

         if(this.entityStates[id][6] == 10) {
            delay = 1140;
         }

         if(this.entityStates[id][6] == 12) {
            delay = 800;
         }

         if(this.entityStates[id][6] == 15) {
            delay = 1200;
         }

         if(this.entityStates[id][6] == 13) {
            delay = 1200;
         }
         break;
      case 3:
         if(this.entityStates[id][6] == 2) {
            delay = 0;
         }

         if(this.entityStates[id][6] == 3) {
            delay = 800;
         }

         if(this.entityStates[id][6] == 5) {
            delay = 0;
         }

         if(this.entityStates[id][6] == 6) {
            delay = 640;
         }

         if(this.entityStates[id][6] == 7) {
            delay = 0;
         }

         if(this.entityStates[id][6] == 9) {
            delay = 340;
         }

         if(this.entityStates[id][6] == 10) {
            delay = 1650;
         }

         if(this.entityStates[id][6] == 12) {
            delay = 800;
         }

         if(this.entityStates[id][6] == 15) {
            delay = 0;
         }

         if(this.entityStates[id][6] == 13) {
            delay = 0;
         }

         if(this.entityStates[id][6] == 17) {
            delay = 700;
         }

         if(this.entityStates[id][6] == 18) {
            delay = 600;
         }
         break;
      case 4:
         if(this.entityStates[id][6] == 2) {
            delay = 0;
         }

         if(this.entityStates[id][6] == 3) {
            delay = 1100;
         }

         if(this.entityStates[id][6] == 5) {
            delay = 560;
         }

         if(this.entityStates[id][6] == 6) {
            delay = 1200;
         }

         if(this.entityStates[id][6] == 7) {
            delay = 1000;
         }

         if(this.entityStates[id][6] == 9) {
            delay = 850;
         }

         if(this.entityStates[id][6] == 10) {
            delay = 1000;
         }

         if(this.entityStates[id][6] == 12) {
            delay = 600;
         }

         if(this.entityStates[id][6] == 15) {
            delay = 500;
         }

         if(this.entityStates[id][6] == 14) {
            delay = 900;
         }

         if(this.entityStates[id][6] == 13) {
            delay = 300;
         }
         break;
      case 5:
         if(this.entityStates[id][6] == 2) {
            delay = 0;
         }

         if(this.entityStates[id][6] == 3) {
            delay = 800;
         }

         if(this.entityStates[id][6] == 5) {
            delay = 1000;
         }

         if(this.entityStates[id][6] == 6) {
            delay = 900;
         }

         if(this.entityStates[id][6] == 7) {
            delay = 1600;
         }

         if(this.entityStates[id][6] == 9) {
            delay = 500;
         }

         if(this.entityStates[id][6] == 10) {
            delay = 1350;
         }

         if(this.entityStates[id][6] == 12) {
            delay = 800;
         }

         if(this.entityStates[id][6] == 15) {
            delay = 800;
         }

         if(this.entityStates[id][6] == 14) {
            delay = 800;
         }

         if(this.entityStates[id][6] == 13) {
            delay = 800;
         }
         break;
      case 6:
         if(this.entityStates[id][6] == 3) {
            delay = 700;
         }

         if(this.entityStates[id][6] == 5) {
            delay = 600;
         }

         if(this.entityStates[id][6] == 6) {
            delay = 550;
         }

         if(this.entityStates[id][6] == 7) {
            delay = 1850;
         }

         if(this.entityStates[id][6] == 9) {
            delay = 400;
         }

         if(this.entityStates[id][6] == 10) {
            delay = 1350;
         }

         if(this.entityStates[id][6] == 12) {
            delay = 800;
         }

         if(this.entityStates[id][6] == 15) {
            delay = 800;
         }

         if(this.entityStates[id][6] == 14) {
            delay = 750;
         }

         if(this.entityStates[id][6] == 13) {
            delay = 800;
         }
      }

      return delay;
   }
}
