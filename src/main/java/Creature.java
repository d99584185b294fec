/*
 * Simulates one creature: the player (team 0), an enemy (team 1) or a team-2 figure that only
 * picks a fixed frame. Positions are 16.16 fixed point, so 65536 units are one pixel and 786432
 * are one tile. tick is the per-frame entry: it counts down timers and calls update, which turns
 * held direction inputs and knockback into movement, advances the enemy attack states and sweeps
 * the move through the tile map in moveWithCollision. Enemies steer by setting a goal with
 * setGoal; planMove then presses one direction input toward a one-tile waypoint, and clampToWall
 * detects arrival and plans the next step. Contacts found by scanForTargets feed attachTo, strike
 * and receiveHit, which share knockback, cooldown and health between the player and the enemies
 * held in global game state.
 */
import javax.microedition.lcdui.Image;

public final class Creature {
   // Index into FRAME_COUNT_TABLE per creature type
   public static final int[] FRAME_INDEX_TABLE = {
      0, 0, 1, 2, 3, 4, 5, 6, 0, 1, 5, 7, 7, 7, 8, 9, 8, 10
   };
   /**
    * Frames per sprite sheet, reached through FRAME_INDEX_TABLE; the constructor divides the image
    * width by it. For example, type 14 maps to index 8 and so to 8 frames.
    */
   private static final int[] FRAME_COUNT_TABLE = {2, 2, 2, 2, 2, 2, 2, 2, 8, 1, 5};
   public static final int[] SPRITE_IMAGE_IDS = {
      -2147483635, -2147483633, -2147483628, -2147483629,
      -2147483630, -2147483631, -2147483634, -2147483632,
      -2147483643, -2147483627, -2147483638
   };
   /**
    * Milliseconds in attack state 3 before the strike, charge or first shot; it also times the
    * switch to the attack frame.
    */
   private int attackDelay;
   /**
    * True while following a slide waypoint from setTarget after a blocked move; the next planMove
    * then turns onto the other axis toward the goal.
    */
   private boolean isStepping;
   public boolean triggered;
   /**
    * Set when a direction input moved the body this update; the player only engages enemies it
    * overlaps while this is set.
    */
   private boolean movingInput;
   public boolean blocked;
   public boolean awaitingHit;
   /**
    * While positive, there is no input movement and no attack progress; tick counts it down.
    */
   public int stunTimer;
   /**
    * When replanning, 0 means chase the player in dungeon mode; any other value makes replanning
    * and the quadrant choice wander.
    */
   public int phase;
   /**
    * Fixed-point position; posY is the foot line, since the sprite is drawn frameHeight pixels
    * above it.
    */
   public int posX;
   public int posY;
   /**
    * Position at the start of the current update; the collision sweep and the waypoint-crossing
    * tests compare it with the new position.
    */
   public int prevX;
   public int prevY;
   /**
    * Half-side, in fixed point, of the square in which the player counts as reachable.
    */
   public int hitRange;
   /**
    * Half the scaled body width in fixed point; halfHeight is the same for the height.
    */
   public int radius;
   public int halfHeight;
   public int frameWidth;
   public int frameHeight;
   public int pixelX;
   public int pixelY;
   public int kind;
   /**
    * Current one-step waypoint that clampToWall watches for.
    */
   public int stepTargetX;
   public int stepTargetY;
   public int id;
   public int encounterOffset;
   /**
    * Index of the last collectible touched, or -1 for none; hitZoneIndex works the same way for
    * item zones.
    */
   public int hitObjectIndex;
   public int hitZoneIndex;
   public int health;
   public int maxHealth;
   public boolean facingRight;
   public boolean facingLeft;
   public int zoneKind;
   public int zoneType;
   public int power;
   public int shotSpeed;
   public int type;
   /**
    * Particle ids owned by this creature, at most six; configure fills it and spawnProjectiles
    * fires them one at a time.
    */
   public int[] targetIds;
   private int targetCount;
   public int linkedId;
   /**
    * Milliseconds an enemy waits before choosing a new target; configure sets it to 1000, and
    * tryRecover sets it again.
    */
   private int lockTimer;
   private int reloadInterval;
   /**
    * Counts down in state 3; a ranged enemy fires when it is zero or below, then it is reset to
    * reloadInterval.
    */
   private int reloadTimer;
   public int velX;
   public int velY;
   /**
    * Milliseconds of push left; velX and velY give the push per millisecond.
    */
   public int knockbackTimer;
   /**
    * Direction code set by pressInput: input 3 gives 0, input 0 gives 1, input 1 gives 3 and input
    * 2 gives 2. setGoal sets it to -1 until an input is pressed.
    */
   public int facing;
   /**
    * Whole tiles covered by the body width, at least 1; used when looking for runs of free tiles.
    */
   private int searchTiles;
   public int distance;
   /**
    * Fixed-point accumulator for the death sink; distance is its pixel part.
    */
   private int distanceAcc;
   /**
    * Stops one contact from engaging an enemy, or from hurting the player, more than once.
    */
   public boolean hitMarked;
   /**
    * Milliseconds of hit immunity; it counts down each update, and isCooldownActive reports
    * immunity while it is zero or more.
    */
   public int cooldown;
   public int team; // 0 = player, 1 = enemy
   /**
    * Enemy states used here: 2 moving, 3 attacking, 4 gone after the death sink.
    */
   public int state;
   public int stateTime;
   public int aimTime;
   public static final int AIM_DURATION = 300;
   public int popupValue;
   /**
    * Remaining hit-flash time; it starts at -500, so a new creature shows no flash.
    */
   public int hitFlashTime;
   public static final int HIT_FLASH_DURATION = 534;
   public boolean active;
   public Image frameImage;
   /**
    * Held direction inputs; input 0 decreases y, input 2 increases y, input 3 decreases x and
    * input 1 increases x.
    */
   private boolean[] states;
   /**
    * Goal chosen by setGoal; planMove walks toward it one tile at a time.
    */
   public int targetX;
   public int targetY;
   /**
    * Grows with moving time to alternate walk frames; while an enemy stands still it counts the
    * idle time as a negative value.
    */
   public int bobTimer;
   /**
    * Tile bounds the enemy may roam within: two tiles around its spawn tile, or the map interior
    * in dungeon mode.
    */
   private int minTileX;
   private int maxTileX;
   private int minTileY;
   private int maxTileY;
   public int speed;
   /**
    * The speed that resetForAttack restores after a charge has doubled it.
    */
   private int baseSpeed;
   /**
    * attackTimer must reach this before an enemy starts an attack; it is drawn within about 1024
    * ms of attackInterval.
    */
   private int triggerTime;
   private int attackInterval;
   private int attackTimer;
   private int fireCount;
   /**
    * True once the current attack's action is done, so the action runs only once per attack.
    */
   private boolean finished;
   public int spareCounter;
   /**
    * Set when chooseWanderTarget has picked a target this tick, so tryAttachToAlly will not pick
    * again; tick clears it.
    */
   private boolean pathPending;

   public final boolean isAlive() {
      if (this.health > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sets the pixel and fixed-point positions together; for example, pixel x 18 gives posX 18<<16
    * = 1179648.
    */
   public final void placeAtPixel(int x, int y) {
      this.pixelX = x;
      this.pixelY = y;
      this.posY = this.pixelY << 16;
      this.posX = this.pixelX << 16;
   }

   /**
    * Drops the input array, the particle ids and the image; clearStates and configure need them,
    * so the creature must not be used afterward.
    */
   public final void releaseBuffers() {
      this.states = null;
      this.targetIds = null;
      this.frameImage = null;
   }

   /**
    * The frame count is 8 for the player, 5 for team 2 and looked up by type for enemies. For
    * example, type 9 gives FRAME_INDEX_TABLE[9] = 1 and so 2 frames, and a 48-pixel image then
    * gives 24-pixel frames. The body is sized at 75 percent until configure rescales it.
    */
   public Creature(int team, int type, Image image) {
      this.team = team;
      this.speed = 19;
      this.distanceAcc = 0;
      this.distance = 0;
      this.hitFlashTime = -500;
      int frameCount = 8;
      this.frameImage = image;
      this.frameHeight = image.getHeight();
      if (this.team != 0) {
         this.type = type;
         if (this.team == 2) {
            frameCount = 5;
         } else {
            frameCount = FRAME_COUNT_TABLE[FRAME_INDEX_TABLE[this.type]];
         }
      }

      this.frameWidth = image.getWidth() / frameCount;
      this.states = new boolean[10];
      this.clearStates();
      this.hitObjectIndex = -1;
      this.hitZoneIndex = -1;
      this.triggered = false;
      this.blocked = false;
      this.applyScale(75);
      this.bobTimer = 0;
      this.stunTimer = 0;
      this.facing = 2;
      this.targetIds = new int[6];
      this.targetCount = 0;
      this.active = true;
   }

   /**
    * Computes radius = frameWidth*percent/200 pixels, which is half the scaled width, and shifts
    * it to fixed point. radius>>15 is the full scaled width in pixels, and searchTiles rounds that
    * up to whole 12-pixel tiles. For example, frameWidth 24 at 75 percent gives a radius of 9 px
    * and a width of 18 px; 18/12 is 1 with remainder 6, so searchTiles is 2.
    */
   private void applyScale(int percent) {
      this.radius = this.frameWidth * percent / 200;
      this.halfHeight = this.frameHeight * percent / 200;
      this.radius <<= 16;
      this.halfHeight <<= 16;
      int width = this.radius >> 15;
      this.searchTiles = width / 12;
      if (this.searchTiles == 0) {
         this.searchTiles = 1;
      }

      if (width % 12 != 0) {
         ++this.searchTiles;
      }
   }

   /**
    * Places the enemy at the center of tile (column, row), so column 3 becomes pixel 42, in moving
    * state 2. resetTarget then sets its roam bounds and first target.
    */
   public final void spawnOnTile(int id, int encounterOffset, int column, int row) {
      this.state = 2;
      this.stateTime = 0;
      this.aimTime = 0;
      this.finished = false;
      this.id = id;
      this.encounterOffset = encounterOffset;
      this.placeAtPixel((column * 12) + 6, (row * 12) + 6);
      this.resetTarget();
   }

   /**
    * Sets combat stats. Outside dungeon mode speed is 3, or 0 on map 19; only dungeon mode uses
    * the given speed, and only there is baseSpeed recorded. In a boss stage health becomes 1<<30.
    */
   public final void configure(int speed, int power, int health, int phase, int attackDelay, int kind, int hitRangeTiles, int shotSpeed, int attackInterval, int reloadInterval, int projectileCount, int projectileType, int scale) {
      this.speed = 3;
      if (FantasyWarrior2_Evil.mapId == 19) {
         this.speed = 0;
      }

      if (FantasyWarrior2_Evil.dungeonMode == 1) {
         this.speed = speed;
         this.baseSpeed = speed;
      }

      this.cooldown = 0;
      this.power = power;
      this.health = health;
      this.maxHealth = health;
      if (FantasyWarrior2_Evil.inBossStage()) {
         this.health = 1073741824;
         this.maxHealth = 1073741824;
      }

      this.attackDelay = attackDelay;
      this.phase = phase;
      this.kind = kind;
      this.attackInterval = attackInterval;
      // randomBits()&0x7FF minus 1024 gives -1024 to 1023, so attackInterval 3000 gives a
      // triggerTime from 1976 to 4023 ms.
      this.triggerTime = attackInterval + (FantasyWarrior2_Evil.randomBits() & 0x7FF) - 1024;
      this.reloadInterval = reloadInterval;
      this.targetCount = 0;
      // Ranged enemies (kind 2) and type 15 reserve projectileCount particles here;
      // projectileCount must not exceed six, the size of targetIds. Each particle gets this
      // creature's power.
      if (this.kind == 2 || this.type == 15) {
         int i;
         for (i = 0; i < projectileCount; ++i) {
            this.targetIds[this.targetCount++] = Particles.addParticle(projectileType);
         }

         for (i = 0; i < this.targetCount; ++i) {
            Particles.power[this.targetIds[i]] = this.power;
         }
      }

      // In phase 0 the attack timer starts at attackInterval, already near triggerTime, so the
      // first attack comes soon.
      if (this.phase == 0) {
         this.attackTimer = attackInterval;
      }

      // Each unit is 3 pixels (196608 = 3<<16), so 4 units give a 12-pixel half-side.
      this.hitRange = hitRangeTiles * 196608;
      this.shotSpeed = shotSpeed;
      this.applyScale(scale);
      this.lockTimer = 1000;
      this.clearStates();
   }

   /**
    * Sets the roam bounds to the 5-by-5 tile box around the current tile, or in dungeon mode to
    * the map minus a border (columns from 1, rows from 3). It also resets the goal to the current
    * position, so replan starts fresh.
    */
   private void resetTarget() {
      int column = toTileX(this.posX);
      int row = toTileY(this.posY);
      this.minTileX = column - 2;
      this.maxTileX = column + 2;
      this.minTileY = row - 2;
      this.maxTileY = row + 2;
      this.targetX = this.posX;
      this.targetY = this.posY;
      if (FantasyWarrior2_Evil.dungeonMode == 1) {
         this.minTileX = 1;
         this.minTileY = 3;
         this.maxTileX = FantasyWarrior2_Evil.mapWidth - 2;
         this.maxTileY = FantasyWarrior2_Evil.mapHeight - 2;
      }

      this.replan();
   }

   /**
    * Moves to a fixed-point position and makes it the goal, so planMove treats the goal as
    * reached.
    */
   public final void setPixelPos(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.targetX = this.posX;
      this.targetY = this.posY;
   }

   /**
    * Picks a random tile inside the roam bounds and walks toward it. In dungeon mode with a
    * non-zero phase, the bounds are split into quadrants around their center and the target
    * quadrant depends on the player. If the player is on the other horizontal half, the creature
    * keeps its own horizontal half and flips the vertical one; if the player is on the other
    * vertical half, it does the reverse. The tile inside the quadrant is randomBits() modulo the
    * half-size, so the bounds must span at least two tiles per axis.
    */
   private void chooseWanderTarget() {
      int width = this.maxTileX - this.minTileX;
      int height = this.maxTileY - this.minTileY;
      int column;
      int row;
      if (this.phase != 0 && FantasyWarrior2_Evil.dungeonMode != 0) {
         Creature player = FantasyWarrior2_Evil.player;
         int quadrantX = 0;
         int quadrantY = 0;
         int halfColumns = width >> 1;
         int halfRows = height >> 1;
         int playerRight = 0;
         int playerBelow = 0;
         int centerX = (this.minTileX + halfColumns) * 786432;
         int centerY = (this.minTileY + halfRows) * 786432;
         if (player.posX > centerX) {
            playerRight = 1;
         }

         if (player.posY > centerY) {
            playerBelow = 1;
         }

         int selfRight = 0;
         int selfBelow = 0;
         if (this.posX > centerX) {
            selfRight = 1;
         }

         if (this.posY > centerY) {
            selfBelow = 1;
         }

         int oppositeX = -selfRight + 1;
         int oppositeY = -selfBelow + 1;
         if (selfRight != playerRight) {
            quadrantX = selfRight;
            quadrantY = oppositeY;
         } else if (selfBelow != playerBelow) {
            quadrantY = selfBelow;
            quadrantX = oppositeX;
         } else {
            int picked = 0;
            if ((FantasyWarrior2_Evil.randomBits() & 1) == 0) {
               picked = 1;
               quadrantX = oppositeX;
            }

            if ((FantasyWarrior2_Evil.randomBits() & 1) == 0) {
               picked = 1;
               quadrantY = oppositeY;
            }

            // If neither coin toss flipped an axis, one more toss flips one of them, so the target
            // never lies in the quadrant shared with the player.
            if (picked == 0) {
               if ((FantasyWarrior2_Evil.randomBits() & 1) == 0) {
                  quadrantX = oppositeX;
               } else {
                  quadrantY = oppositeY;
               }
            }
         }

         // Offset inside the chosen half; for example, halfColumns 3, quadrantX 1 and offset 2
         // give column minTileX + 5.
         int offsetX = FantasyWarrior2_Evil.randomBits() % halfColumns;
         int offsetY = FantasyWarrior2_Evil.randomBits() % halfRows;
         column = offsetX + halfColumns * quadrantX + this.minTileX;
         row = offsetY + halfRows * quadrantY + this.minTileY;
      } else {
         column = FantasyWarrior2_Evil.randomBits() % width + this.minTileX;
         row = FantasyWarrior2_Evil.randomBits() % height + this.minTileY;
      }

      // Look left, then right, for enough free tiles to fit the body
      byte[] tiles = FantasyWarrior2_Evil.tileMap;
      int mapWidth = FantasyWarrior2_Evil.mapWidth;
      // Where the free run was found: 0 for none or for a tile off the map, 2 for a run found
      // leftward, 1 for a run found rightward.
      int side = 0;
      if (row >= 0 && column >= 0 && column < mapWidth && row < FantasyWarrior2_Evil.mapHeight) {
         int start = row * mapWidth + column;
         int found = 0;
         int free = 0;
         int index = start;
         // Counts consecutive walkable tiles (terrain 0) leftward; a blocked tile ends the scan by
         // setting x to -1. On success, column becomes the leftmost tile of a run of searchTiles
         // free tiles.
         for (int x = column; x >= 0 && found == 0; x--) {
            if (getTerrainType(tiles[index]) == 0) {
               free++;
               if (free == this.searchTiles) {
                  column = x;
                  found = 1;
                  side = 2;
               }
            } else {
               x = -1;
            }
            index--;
         }

         if (found == 0) {
            free = 0;
            index = start;
            // The same scan rightward from the original column, where column becomes the rightmost
            // tile of the run; setting x to 10000 ends the loop.
            for (int x = column; x < mapWidth && found == 0; x++) {
               if (getTerrainType(tiles[index]) == 0) {
                  free++;
                  if (free == this.searchTiles) {
                     column = x;
                     found = 1;
                     side = 1;
                  }
               } else {
                  x = 10000;
               }
               index++;
            }
         }
      }

      // Goal Y is the center of the row, since 393216 is half a tile. Goal X is the tile center
      // when no run was found; otherwise the body sits against the run's outer edge. With side 2
      // its left edge meets the run's left edge, at tileLeft + radius; with side 1 its right edge
      // meets the run's right edge. For example, column 4, radius 9 px and side 2 give 48 + 9 = 57
      // px.
      int finalTargetY = row * 786432 + 393216;
      int tileLeft = column * 786432;
      int finalTargetX;
      if (side == 0) {
         finalTargetX = tileLeft + 393216;
      } else if (side == 2) {
         finalTargetX = tileLeft + this.radius;
      } else {
         finalTargetX = tileLeft - (this.radius - 786432);
      }

      // Marks that a target was chosen this tick, so tryAttachToAlly inside planMove cannot call
      // back into chooseWanderTarget.
      this.pathPending = true;
      this.setGoal(finalTargetX, finalTargetY);
   }

   /**
    * Clears the link to an enemy and grants 2000 ms of immunity, during which attachTo does not
    * link again.
    */
   public final void resetLink() {
      this.linkedId = -1;
      this.cooldown = 2000;
   }

   public final boolean isCooldownActive() {
      if (this.cooldown >= 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Releases all held inputs, so input movement stops on the next update unless a new input is
    * pressed.
    */
   public final void clearStates() {
      for(int i = 0; i < 10; ++i) {
         this.states[i] = false;
      }

   }

   /**
    * Facing comes from all held inputs in the priority 3, 0, 1, 2, and earlier presses stay held.
    * Steering code therefore clears the states before pressing a new input.
    */
   public final void pressInput(int input) {
      this.states[input] = true;
      if (this.states[3]) {
         this.facingLeft = false;
         this.facing = 0;
      } else if (this.states[0]) {
         this.facing = 1;
      } else if (this.states[1]) {
         this.facingLeft = true;
         this.facing = 3;
      } else if (this.states[2]) {
         this.facing = 2;
      }

   }

   /**
    * Bit 256 is set for facing 3 or for facingLeft on some types. For the player and type 14 the
    * frame is facing*2, plus 1 in alternate periods while moving: bobTimer*436>>16 flips its low
    * bit every 65536/436, about 150 ms, so facing 2 shows frames 4 and 5.
    */
   public final int getSpriteFrame() {
      int frame = 0;
      if (this.team != 0 && this.type != 14) {
         if (this.team == 1) {
            if (this.type == 15) {
               frame = 0;
               if (this.facingLeft) {
                  frame = 256;
               }
            } else {
               frame = 0;
               if (this.type != 5 && this.type != 6 && this.type != 10 && this.type != 3 && this.type != 9) {
                  // Frame 1 appears once stateTime passes half of attackDelay, or all of it for
                  // types 3, 5, 6, 9 and 10; stateTime only grows in attack state 3.
                  if (this.stateTime > this.attackDelay >> 1) {
                     frame = 1;
                  }
               } else if (this.stateTime > this.attackDelay) {
                  frame = 1;
               }

               if ((this.type == 3 || this.type == 9 || this.type == 5 || this.type == 6 || this.type == 10 || this.type == 4) && this.facingLeft) {
                  frame |= 256;
               }
            }
         } else if (this.team == 2) {
            // Team 2 uses one fixed frame per type.
            if (this.type == 0) {
               frame = 0;
            } else if (this.type == 3) {
               frame = 1;
            } else if (this.type == 5) {
               frame = 3;
            } else if (this.type == 6) {
               frame = 4;
            } else {
               frame = 2;
            }
         }
      } else {
         if (this.facing == 3) {
            frame = 256;
         } else {
            frame = this.facing * 2;
         }

         if (this.hasMoved()) {
            frame += this.bobTimer * 436 >> 16 & 1;
         }
      }

      return frame;
   }

   /**
    * The sprite is drawn centered on pixelX with its bottom at pixelY, so these two methods give
    * its top-left corner.
    */
   public final int getLeftEdge() {
      return this.pixelX - (this.frameWidth >> 1);
   }

   public final int getTopEdge() {
      return this.pixelY - this.frameHeight;
   }

   // 786432 is one 12-pixel tile in 16.16 fixed point
   private static int toTileX(int value) {
      return value / 786432;
   }

   private static int toTileY(int value) {
      return value / 786432;
   }

   /**
    * Returns how many of this update's milliseconds the knockback covers: all of elapsed while
    * time remains, or just the remainder when it runs out. For example, a timer of 300 with
    * elapsed 50 returns 50 and leaves 250; a timer of 30 returns 30 and ends. When it ends, an
    * enemy whose kind is not 0 replans from its new position.
    */
   private int consumeKnockback(int elapsed) {
      int consumed = 0;
      if (this.knockbackTimer > 0) {
         consumed = this.knockbackTimer;
         this.knockbackTimer -= elapsed;
         if (this.knockbackTimer <= 0) {
            this.knockbackTimer = 0;
            if (this.team == 1 && this.kind != 0) {
               this.replan();
            }
         } else {
            consumed -= this.knockbackTimer;
         }
      }

      return consumed;
   }

   /**
    * Input moves the body on one axis at speed*192 units per millisecond. Speed 3 gives 576
    * units/ms, about 8.8 px per second; the player's default of 19 gives about 55.7 px per second.
    */
   private void update(int elapsed, byte[] tiles) {
      int overshoot = 0;
      int moveX = 0;
      int moveY = 0;
      this.hitFlashTime -= elapsed;
      this.cooldown -= elapsed;
      this.prevX = this.posX;
      this.prevY = this.posY;
      // No input movement while stunned, or for a kind-1 enemy in state 3 before attackDelay has
      // passed.
      if (this.stunTimer <= 0 && (this.state != 3 || this.kind != 1 || this.stateTime >= this.attackDelay)) {
         if (this.states[0]) {
            this.movingInput = true;
            moveY = -this.speed * 192;
         } else if (this.states[2]) {
            this.movingInput = true;
            moveY = this.speed * 192;
         } else if (this.states[3]) {
            this.movingInput = true;
            moveX = -this.speed * 192;
         } else if (this.states[1]) {
            this.movingInput = true;
            moveX = this.speed * 192;
         }

         this.posX += moveX * elapsed;
         this.posY += moveY * elapsed;
      }

      int knockback;
      // The knockback velocity is also added to moveX and moveY, so clampToWall's overshoot
      // division sees the combined speed.
      if ((knockback = this.consumeKnockback(elapsed)) > 0) {
         moveX += this.velX;
         moveY += this.velY;
         this.posX += knockback * this.velX;
         this.posY += knockback * this.velY;
      }

      // Attack states, frozen while stunned. Once attackDelay is reached, kind 0 strikes once,
      // kind 2 fires whenever reloadTimer has run out until all shots are fired, and kind 1
      // replans. Kinds 0 and 2 then recover at 1.5 times attackDelay (800 ms gives 1200 ms), and
      // kind 1 at three quarters of triggerTime.
      if (this.state == 3 && this.stunTimer <= 0) {
         this.stateTime += elapsed;
         this.reloadTimer -= elapsed;
         if (this.stateTime >= this.attackDelay) {
            if (!this.finished) {
               if (this.kind == 0) {
                  this.finished = true;
                  this.strike();
               } else if (this.kind == 2 && this.reloadTimer <= 0) {
                  this.spawnProjectiles();
                  this.reloadTimer = this.reloadInterval;
               } else if (this.kind == 1) {
                  this.finished = true;
                  this.replan();
               }
            } else if (this.kind == 1) {
               if (this.stateTime >= this.triggerTime - (this.triggerTime >> 2)) {
                  this.resetForAttack();
                  // A finished charge switches to phase 2, except for type 14, so the enemy
                  // wanders instead of chasing.
                  if (this.type != 14) {
                     this.phase = 2;
                     this.clearStates();
                     this.chooseWanderTarget();
                  }
               }
            } else if (this.stateTime >= this.attackDelay + (this.attackDelay >> 1)) {
               this.resetForAttack();
               if (this.kind == 0) {
                  this.replan();
               } else {
                  this.chooseWanderTarget();
               }
            }
         }
      }

      if (this.hasMoved()) {
         int mapWidth = FantasyWarrior2_Evil.mapWidth;
         int mapHeight = FantasyWarrior2_Evil.mapHeight;
         // Enemies snap to waypoints and are clamped to the map; the else-if chain corrects at
         // most one bound per update.
         if (this.team == 1) {
            overshoot = this.clampToWall(moveX, moveY);
            if (this.posY < 0) {
               this.posY = 0;
            } else if (this.posX < 0) {
               this.posX = 0;
            } else if (this.posY > mapHeight * 786432) {
               this.posY = mapHeight * 786432;
            } else if (this.posX > mapWidth * 786432) {
               this.posX = mapWidth * 786432;
            }
         } else if (FantasyWarrior2_Evil.dungeonMode == 1 && !this.states[2] && this.posY >= mapHeight * 786432) {
            this.posY = mapHeight * 786432 - 1;
         }

         this.bobTimer += elapsed;
         this.moveWithCollision(tiles, mapWidth, mapHeight);
         this.pixelX = this.posX >> 16;
         this.pixelY = this.posY >> 16;
         // When a waypoint is reached mid-frame, a recursive update spends the leftover
         // milliseconds with the new input. bobTimer is reduced first, because that call adds them
         // again.
         if (overshoot > 0) {
            this.bobTimer -= overshoot;
            this.update(overshoot, tiles);
         }
      } else if (this.team == 1 && this.stunTimer <= 0) {
         // An idle enemy counts standing time as negative bobTimer. After more than 1000 ms
         // standing outside an attack it replans, and it keeps checking for the player each frame.
         if (this.bobTimer > 0) {
            this.bobTimer = 0;
         }

         this.bobTimer -= elapsed;
         if (this.bobTimer < -1000 && this.state != 3) {
            this.bobTimer = 0;
            this.replan();
         }

         this.scanForTargets(this.posX, this.posY);
      }

      // Only the player collects objects and enters item zones.
      if (this.team == 0) {
         this.checkCollectibles();
         if (FantasyWarrior2_Evil.itemTable != null) {
            this.checkPickups();
         }
      }

   }

   /**
    * Ends an attack and returns to state 2. It resets the counters and finished, restores speed
    * from baseSpeed to undo a charge's doubling, and draws a new triggerTime.
    */
   public final void resetForAttack() {
      this.fireCount = 0;
      this.speed = this.baseSpeed;
      this.attackTimer = 0;
      this.state = 2;
      this.finished = false;
      this.stateTime = 0;
      this.triggerTime = this.attackInterval + (FantasyWarrior2_Evil.randomBits() & 2047) - 1024;
   }

   /**
    * Collects the first visible object on this map that the player touches. objectTable has six
    * bytes per object: column, row, kind and, at offset 5, the required story step; objectVisible
    * has ten slots per map. The box is 16 px square (1048576) centered on the tile, or 10 by 12 px
    * for kind 5 and up, so a 16 px box on column 2 starts at 24 - 2 = 22 px. Kind 3 is only taken
    * while the shield slot is below 3.
    */
   private void checkCollectibles() {
      for(int i = 0; i < FantasyWarrior2_Evil.objectCount; ++i) {
         if (FantasyWarrior2_Evil.objectVisible[FantasyWarrior2_Evil.mapId * 10 + i] == 1 && FantasyWarrior2_Evil.objectTable[i * 6 + 5] <= FantasyWarrior2_Evil.storyStep) {
            byte itemKind = FantasyWarrior2_Evil.objectTable[i * 6 + 2];
            int boxWidth = 1048576;
            int boxHeight = 1048576;
            if (itemKind >= 5) {
               boxWidth = 655360;
               boxHeight = 786432;
            }

            int boxX = FantasyWarrior2_Evil.objectTable[i * 6 + 0] * 786432 + ((786432 - boxWidth) >> 1);
            int boxY = FantasyWarrior2_Evil.objectTable[i * 6 + 1] * 786432 + ((786432 - boxHeight) >> 1);
            if (this.posX < boxX + boxWidth && this.posX > boxX && this.posY < boxY + boxHeight && this.posY > boxY && (FantasyWarrior2_Evil.objectTable[i * 6 + 2] != 3 || FantasyWarrior2_Evil.inventory[FantasyWarrior2_Evil.SLOT_SHIELD] < 3)) {
               FantasyWarrior2_Evil.objectVisible[FantasyWarrior2_Evil.mapId * 10 + i] = -1;
               this.hitObjectIndex = i;
               return;
            }
         }
      }

   }

   /**
    * Enters the first active item zone containing the player's tile. itemTable has eight bytes per
    * zone: a tile rectangle (left, top, width, height), a limit at offset 5, a flag at offset 6
    * and an active flag at offset 7. A zone applies while its limit is at least the story step, or
    * the map's stage counter when the flag is 1; entering it deactivates it.
    */
   private void checkPickups() {
      int column = this.pixelX / 12;
      int row = this.pixelY / 12;

      for(int i = 0; i < FantasyWarrior2_Evil.itemTable.length / 8; ++i) {
         if (FantasyWarrior2_Evil.itemTable[i * 8 + 7] == 1) {
            int usesStage = 1;
            if (FantasyWarrior2_Evil.itemTable[i * 8 + 6] == 1) {
               usesStage = 0;
            }

            if (usesStage != 0 && FantasyWarrior2_Evil.itemTable[i * 8 + 5] >= FantasyWarrior2_Evil.storyStep || usesStage == 0 && FantasyWarrior2_Evil.itemTable[i * 8 + 5] >= FantasyWarrior2_Evil.stageCounters[FantasyWarrior2_Evil.mapId]) {
               byte left = FantasyWarrior2_Evil.itemTable[i * 8];
               byte top = FantasyWarrior2_Evil.itemTable[i * 8 + 1];
               byte width = FantasyWarrior2_Evil.itemTable[i * 8 + 2];
               byte height = FantasyWarrior2_Evil.itemTable[i * 8 + 3];
               if (column >= left && column < left + width && row >= top && row < top + height) {
                  this.hitZoneIndex = i;
                  FantasyWarrior2_Evil.itemTable[i * 8 + 7] = 0;
                  return;
               }
            }
         }
      }

   }

   /**
    * Detects that the body crossed the x waypoint, or else the y waypoint, since the previous
    * position, and snaps to it. Returns the overshoot in milliseconds as distance past the
    * waypoint divided by the per-millisecond move; 2880 units past at 576 units/ms gives 5. The
    * enemy then either pauses or plans its next step.
    */
   private int clampToWall(int moveX, int moveY) {
      int overshoot = 0;
      if (this.prevX < this.stepTargetX && this.posX >= this.stepTargetX || this.prevX > this.stepTargetX && this.posX <= this.stepTargetX) {
         if (moveX != 0) {
            overshoot = Math.abs((this.posX - this.stepTargetX) / moveX);
         }

         this.posX = this.stepTargetX;
         if (!this.tryRecover()) {
            this.planMove();
         }
      } else if (this.prevY > this.stepTargetY && this.posY <= this.stepTargetY || this.prevY < this.stepTargetY && this.posY >= this.stepTargetY) {
         if (moveY != 0) {
            overshoot = Math.abs((this.posY - this.stepTargetY) / moveY);
         }

         this.posY = this.stepTargetY;
         if (!this.tryRecover()) {
            this.planMove();
         }
      }

      return overshoot;
   }

   /**
    * Only outside dungeon mode, and on a 50 percent coin toss, halts the enemy by clearing its
    * inputs and setting lockTimer to 1000 plus randomBits()%1000. When that expires, tick picks a
    * new wander target.
    */
   private boolean tryRecover() {
      if (FantasyWarrior2_Evil.dungeonMode == 0 && (FantasyWarrior2_Evil.randomBits() & 1) == 0) {
         this.lockTimer = 1000 + FantasyWarrior2_Evil.randomBits() % 1000;
         this.clearStates();
         return true;
      } else {
         return false;
      }
   }

   /**
    * If another enemy stands within 3 pixels on both axes, picks a new wander target so they
    * spread out. pathPending skips this check, which stops chooseWanderTarget, setGoal and
    * planMove from recursing.
    */
   private boolean tryAttachToAlly() {
      if (!this.pathPending) {
         int count = FantasyWarrior2_Evil.enemyCount;

         for(int i = 0; i < count; ++i) {
            Creature other = FantasyWarrior2_Evil.enemies[i];
            if (this.id != other.id && Math.abs(this.posX - other.posX) < 196608 && Math.abs(this.posY - other.posY) < 196608) {
               this.chooseWanderTarget();
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Replans once the goal is reached. Otherwise, in normal mode, it presses one input along the
    * axis with the larger distance (y on ties) and sets a waypoint at the next tile's center,
    * clamped to the goal on x. If that tile leaves the roam bounds, it picks a new wander target
    * instead.
    */
   private void planMove() {
      if (!this.tryAttachToAlly()) {
         if (this.posX == this.targetX && this.posY == this.targetY) {
            this.replan();
         } else {
            this.clearStates();
            if (!this.isStepping) {
               int dx = this.targetX - this.posX;
               int dy = this.targetY - this.posY;
               if (Math.abs(dx) > Math.abs(dy)) {
                  this.stepTargetX = toTileX(this.posX);
                  int column = this.stepTargetX;
                  if (dx > 0) {
                     if (column + 1 > this.maxTileX) {
                        this.chooseWanderTarget();
                        return;
                     }

                     this.pressInput(1);
                     // tile*786432 + 1179648 (1.5 tiles) is the center of the next tile; tile 4
                     // gives 66 px, the center of tile 5.
                     this.stepTargetX *= 786432;
                     this.stepTargetX += 1179648;
                     if (this.stepTargetX > this.targetX) {
                        this.stepTargetX = this.targetX;
                     }
                  } else {
                     if (column - 1 < this.minTileX) {
                        this.chooseWanderTarget();
                        return;
                     }

                     this.pressInput(3);
                     // Subtracting half a tile gives the center of the previous tile; tile 4 gives
                     // 42 px, the center of tile 3.
                     this.stepTargetX *= 786432;
                     this.stepTargetX -= 393216;
                     if (this.stepTargetX < this.targetX) {
                        this.stepTargetX = this.targetX;
                     }
                  }
               } else if (dy != 0) {
                  this.stepTargetY = toTileY(this.posY);
                  int row = this.stepTargetY;
                  if (dy > 0) {
                     if (row + 1 > this.maxTileY) {
                        this.chooseWanderTarget();
                        return;
                     }

                     this.pressInput(2);
                     this.stepTargetY *= 786432;
                     this.stepTargetY += 1179648;
                  } else {
                     if (row - 1 < this.minTileY) {
                        this.chooseWanderTarget();
                        return;
                     }

                     this.pressInput(0);
                     this.stepTargetY *= 786432;
                     this.stepTargetY -= 393216;
                  }
               }
            } else {
               // Stepping mode, after a slide: a creature last facing 0 or 3 now moves vertically
               // to the center of the goal's row. Otherwise it moves horizontally toward the
               // goal's column, clamped so it does not pass targetX.
               if (this.facing != 2 && this.facing != 1) {
                  this.stepTargetY = toTileY(this.targetY) * 786432;
                  if (this.targetY < this.posY) {
                     this.pressInput(0);
                  } else {
                     this.pressInput(2);
                  }

                  this.stepTargetY += 393216;
               } else {
                  this.stepTargetX = toTileX(this.targetX) * 786432;
                  if (this.targetX < this.posX) {
                     this.pressInput(3);
                     this.stepTargetX -= 786432 - this.radius;
                     if (this.stepTargetX < this.targetX) {
                        this.stepTargetX = this.targetX;
                     }
                  } else {
                     this.pressInput(1);
                     this.stepTargetX += this.radius << 1;
                     if (this.stepTargetX > this.targetX) {
                        this.stepTargetX = this.targetX;
                     }
                  }
               }
            }

         }
      }
   }

   /**
    * Sets a slide waypoint after a blocked move and presses one input toward it: on x when x
    * differs from posX, else on y. A waypoint beyond the roam bounds is pulled back to the center
    * of the edge tile.
    */
   private void setTarget(int x, int y) {
      this.clearStates();
      this.stepTargetX = x;
      this.stepTargetY = y;
      this.isStepping = true;
      if (x != this.posX) {
         if (x < this.posX) {
            if (this.stepTargetX < this.minTileX * 786432) {
               this.stepTargetX = this.minTileX * 786432 + 393216;
            }

            this.pressInput(3);
         } else {
            if (this.stepTargetX > (this.maxTileX + 1) * 786432) {
               this.stepTargetX = this.maxTileX * 786432 + 393216;
            }

            this.pressInput(1);
         }
      } else if (y < this.posY) {
         if (this.stepTargetY < this.minTileY * 786432) {
            this.stepTargetY = this.minTileY * 786432 + 393216;
         }

         this.pressInput(0);
      } else {
         if (this.stepTargetY > (this.maxTileY + 1) * 786432) {
            this.stepTargetY = this.maxTileY * 786432 + 393216;
         }

         this.pressInput(2);
      }

   }

   /**
    * Sets a new goal and plans the first step at once.
    */
   private void setGoal(int x, int y) {
      this.facing = -1;
      this.isStepping = false;
      this.targetX = x;
      this.targetY = y;
      this.planMove();
   }

   /**
    * In dungeon mode, heads for the center of the player's tile unless already on it. Returns
    * false otherwise, so replan can fall back.
    */
   private boolean retargetToPlayer() {
      Creature player = FantasyWarrior2_Evil.player;
      if (FantasyWarrior2_Evil.dungeonMode == 1) {
         int column = toTileX(this.posX);
         int playerColumn = toTileX(player.posX);
         int row = toTileY(this.posY);
         int playerRow = toTileY(player.posY);
         if (column != playerColumn || row != playerRow) {
            this.setGoal(playerColumn * 786432 + 393216, playerRow * 786432 + 393216);
            return true;
         }
      }

      return false;
   }

   /**
    * Phase 0 chases the player first and wanders only when at its goal; otherwise the current goal
    * and waypoint stay. Every other phase always wanders.
    */
   private void replan() {
      this.isStepping = false;
      if (this.phase == 0) {
         if (this.retargetToPlayer()) {
            return;
         }

         if (this.posX == this.targetX && this.posY == this.targetY) {
            this.chooseWanderTarget();
            return;
         }
      } else {
         this.chooseWanderTarget();
      }

   }

   /**
    * For the player, clears knockback when dead and resets movingInput before update. Enemies in
    * state 4 do nothing. Otherwise, when lockTimer expires the enemy replans (in dungeon mode,
    * outside an attack) or wanders; living enemies count up attackTimer and update, and dead ones
    * sink.
    */
   public final void tick(int elapsed, byte[] tiles) {
      this.stunTimer -= elapsed;
      if (this.team == 0) {
         if (!this.isAlive()) {
            this.knockbackTimer = 0;
         }

         this.movingInput = false;
         this.update(elapsed, tiles);
      } else if (this.team == 1) {
         if (this.state != 4) {
            if (this.lockTimer > 0) {
               this.lockTimer -= elapsed;
               if (this.lockTimer <= 0) {
                  if (FantasyWarrior2_Evil.dungeonMode == 1) {
                     if (this.state != 3) {
                        this.replan();
                     }
                  } else {
                     this.chooseWanderTarget();
                  }
               }
            }

            if (this.isAlive()) {
               this.aimTime -= elapsed;
               this.attackTimer += elapsed;
               // Lets tryAttachToAlly reroute again during this tick's update.
               this.pathPending = false;
               this.update(elapsed, tiles);
            } else {
               this.advanceDrop(elapsed);
            }

            // On map 19 outside dungeon mode, enemies always face code 2.
            if (FantasyWarrior2_Evil.dungeonMode == 0 && FantasyWarrior2_Evil.mapId == 19) {
               this.facing = 2;
            }
         }
      }

   }

   /**
    * Faces the player, then tests the player's mid-height against a point three quarters of
    * frameHeight above the feet (frameHeight*3<<14). On a hit both are knocked apart and the
    * player takes damage equal to power; on a miss awaitingHit stays set.
    */
   private void strike() {
      Creature player = FantasyWarrior2_Evil.player;
      this.aimTime = AIM_DURATION;
      this.facingLeft = true;
      if (player.posX < this.posX) {
         this.facingLeft = false;
      }

      this.facingRight = this.facingLeft;
      this.awaitingHit = true;
      int strikeY = this.posY - (this.frameHeight * 3 << 14);
      if (this.isPlayerInRange(this.posX, strikeY)) {
         this.awaitingHit = false;
         this.bounceFrom(player);
         player.receiveHit(this.power);
         FantasyWarrior2_Evil.redrawNeeded = true;
      }

   }

   /**
    * The body sinks 16*15*12 = 2880 units per millisecond, about 44 px per second. Once the
    * distance exceeds frameHeight (24 px takes about 569 ms), the enemy enters state 4 and
    * spawnGate drops once, since tick then skips it.
    */
   private void advanceDrop(int elapsed) {
      this.distanceAcc += (16 * elapsed * 15 * 12);
      this.distance = this.distanceAcc >> 16;
      if (this.distance > this.frameHeight) {
         this.state = 4;
         --FantasyWarrior2_Evil.spawnGate;
      }

   }

   /**
    * Terrain class of a tile byte; the collision and search code treats 0 as walkable and 1 as
    * solid.
    */
   private static int getTerrainType(byte tile) {
      return FantasyWarrior2_Evil.tileBits[tile];
   }

   /**
    * Box test of (x, y, width, height) against the actor's body: radius either side of posX and
    * halfHeight either side of its mid-height, posY minus frameHeight<<15. The near edges use
    * strict less-than and the far edges at-least.
    */
   public static boolean overlapsActor(int x, int y, int width, int height, Creature actor) {
      int reach = actor.radius;
      if (x < actor.posX + reach && x + width >= actor.posX - reach) {
         reach = actor.halfHeight;
         int centerY = actor.posY - (actor.frameHeight << 15);
         if (y < centerY + reach && y + height >= centerY - reach) {
            return true;
         }
      }

      return false;
   }

   /**
    * True when the player's mid-height point lies strictly within hitRange of (x, y) on both axes.
    */
   private boolean isPlayerInRange(int x, int y) {
      Creature player = FantasyWarrior2_Evil.player;
      if (Math.abs(player.posX - x) < this.hitRange && Math.abs(player.posY - (player.frameHeight << 15) - y) < this.hitRange) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the player's mid-height in fixed point, the point that projectiles are aimed at.
    */
   public static int getPlayerBaseY() {
      Creature player = FantasyWarrior2_Evil.player;
      return player.posY - (player.frameHeight << 15);
   }

   /**
    * Launches the first ready owned particle from a per-type start point toward the player's
    * mid-height. Type 2 starts at the sprite top and types 4, 13 and 15 at mid-height; other types
    * keep the particle's current position. When fireCount reaches the number of owned particles,
    * the attack is finished.
    */
   private void spawnProjectiles() {
      int projectile;
      if ((projectile = this.findReadyProjectile()) != -1) {
         if (this.type == 7) {
            Particles.setPosition(this.posX - (this.frameWidth << 16) * 9 / 20, this.posY - (this.frameHeight << 16) * 9 / 10, projectile);
         } else if (this.type == 2) {
            Particles.setPosition(this.posX, this.posY - (this.frameHeight << 16), projectile);
         } else if (this.type == 12) {
            // frameWidth<<14 is a quarter of the frame width and frameHeight<<13 an eighth of its
            // height.
            Particles.setPosition(this.posX - (this.frameWidth << 14), this.posY - (this.frameHeight << 13), projectile);
         } else if (this.type == 13) {
            Particles.setPosition(this.posX, this.posY - (this.frameHeight << 15), projectile);
         } else if (this.type == 4) {
            Particles.setPosition(this.posX, this.posY - (this.frameHeight << 15), projectile);
         } else if (this.type == 15) {
            Particles.setPosition(this.posX, this.posY - (this.frameHeight << 15), projectile);
         }

         Creature player = FantasyWarrior2_Evil.player;
         Particles.launch(player.pixelX, getPlayerBaseY() >> 16, this.shotSpeed, projectile);
         FantasyWarrior2_Evil.playSound(-1);
         ++this.fireCount;
         if (this.fireCount == this.targetCount) {
            this.finished = true;
         }
      }

   }

   /**
    * Returns the first owned particle whose finished flag is set, or -1 when every particle has
    * fired this attack or none is free.
    */
   private int findReadyProjectile() {
      if (this.fireCount < this.targetCount) {
         for(int i = 0; i < this.targetCount; ++i) {
            int id = this.targetIds[i];
            if (Particles.finished[id]) {
               return id;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Starts state 3 with stateTime 0 and anchors the goal and waypoint at the current position, so
    * clampToWall and planMove have nothing to chase during the attack.
    */
   private void enterChase() {
      this.state = 3;
      this.resetAnchor();
   }

   private void resetAnchor() {
      this.clearStates();
      this.stateTime = 0;
      this.targetX = this.posX;
      this.targetY = this.posY;
      this.stepTargetX = this.posX;
      this.stepTargetY = this.posY;
   }

   /**
    * Handles the player touching an enemy. If unlinked and not immune, the player links to the
    * enemy and copies its encounterOffset. If linked, the player takes the enemy's power in a boss
    * stage, or from a kind-1 enemy charging past attackDelay (or an unstunned type 14) while
    * silentSound is negative. Otherwise the player bounces off and deals its power: 1.5 times with
    * scroll level 2 and double with 3, so 10 becomes 15 or 20.
    */
   private void attachTo(Creature other) {
      if (this.linkedId == -1) {
         if (!this.isCooldownActive()) {
            this.encounterOffset = other.encounterOffset;
            this.linkedId = other.id;
            return;
         }
      } else {
         if (FantasyWarrior2_Evil.inBossStage() || other.kind == 1 && (other.state == 3 && other.stateTime > other.attackDelay || other.type == 14 && other.stunTimer <= 0) && FantasyWarrior2_Evil.silentSound < 0) {
            this.receiveHit(other.power);
            // With one creature on both sides, the second assignments win: 200 ms of knockback at
            // 1920 units/ms.
            this.bounceFrom(this);
            return;
         }

         this.bounceFrom(other);
         int hit = this.power;
         if (FantasyWarrior2_Evil.inventory[FantasyWarrior2_Evil.SLOT_SCROLL] == 2) {
            hit += hit >> 1;
         } else if (FantasyWarrior2_Evil.inventory[FantasyWarrior2_Evil.SLOT_SCROLL] == 3) {
            hit <<= 1;
         }

         other.receiveHit(hit);
      }

   }

   /**
    * Pushes this creature back for 300 ms at 1920 units/ms (about 8.8 px) and the other for 200 ms
    * at 4224 units/ms (about 12.9 px), along this creature's facing axis. With facing -1 the
    * timers run without any velocity. Both creatures lose their held inputs.
    */
   private void bounceFrom(Creature other) {
      this.velX = 0;
      this.velY = 0;
      this.knockbackTimer = 300;
      this.clearStates();
      other.velX = 0;
      other.velY = 0;
      other.knockbackTimer = 200;
      other.clearStates();
      if (this.facing == 0) {
         other.velX = -4224;
         this.velX = 1920;
      } else if (this.facing == 3) {
         other.velX = 4224;
         this.velX = -1920;
      } else if (this.facing == 1) {
         other.velY = -4224;
         this.velY = 1920;
      } else if (this.facing == 2) {
         other.velY = 4224;
         this.velY = -1920;
      }

   }

   /**
    * Pushes for 200 ms at 3840 units/ms, about 11.7 px: direction 0 decreases x, 3 increases x, 1
    * decreases y and 2 increases y.
    */
   public final void applyDirectionalPush(int direction) {
      this.velX = 0;
      this.velY = 0;
      this.knockbackTimer = 200;
      this.clearStates();
      if (direction == 0) {
         this.velX = -3840;
      } else if (direction == 3) {
         this.velX = 3840;
      } else if (direction == 1) {
         this.velY = -3840;
      } else if (direction == 2) {
         this.velY = 3840;
      }

   }

   /**
    * Applies damage unless dead or immune and returns whether it did. A non-zero amount is scaled
    * by (roll+192)/256, with roll 0 to 63 (75 to about 99.6 percent), rounded to the nearest whole
    * and raised to at least 1. For example, 10 with roll 32 gives 2240; 2240 - 2048 = 192 is at
    * least 128, so the result is 2304>>8 = 9. An amount of 0 skips scaling and grants no immunity.
    */
   public final boolean receiveHit(int amount) {
      if (this.isAlive() && !this.isCooldownActive()) {
         if (this.team == 0) {
            FantasyWarrior2_Evil.playSound(-1);
         } else {
            FantasyWarrior2_Evil.playSound(-1);
         }

         if (amount != 0) {
            int roll = FantasyWarrior2_Evil.randomBits() & 63;
            int scaled = amount * (roll + 192);
            int truncated = scaled >> 8 << 8;
            // Round the scaled value to the nearest multiple of 256
            if (scaled - truncated >= 128) {
               scaled = truncated + 256;
            }

            amount = scaled >> 8;
            if (this.team == 0) {
               // For the player, any hit in a boss stage is lethal, and 1500 ms of immunity
               // follows.
               if (FantasyWarrior2_Evil.inBossStage()) {
                  amount = this.maxHealth;
               }

               FantasyWarrior2_Evil.redrawNeeded = true;
               this.cooldown = 1500;
            } else {
               // An enemy hit outside an attack and not stunned has a 6-in-16 chance that
               // attackTimer jumps to 14/16 of triggerTime, bringing its next attack closer.
               if (this.state != 3 && this.stunTimer <= 0 && (FantasyWarrior2_Evil.randomBits() & 15) < 6) {
                  this.attackTimer = this.triggerTime * 14 >> 4;
               }

               this.cooldown = 750;
            }

            if (amount == 0) {
               amount = 1;
            }
         }

         this.health -= amount;
         this.popupValue = -amount;
         this.hitFlashTime = HIT_FLASH_DURATION;
         // On death, every owned particle is marked finished, the player is stunned for 2000 ms,
         // and health is pinned to 0.
         if (!this.isAlive()) {
            for(int i = 0; i < this.targetCount; ++i) {
               Particles.state[this.targetIds[i]] = Particles.PARTICLE_FINISHED;
            }

            if (this.team == 0) {
               this.stunTimer = 2000;
            } else {
               FantasyWarrior2_Evil.playSound(-1);
            }

            this.stateTime = 0;
            this.health = 0;
            return true;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Heals without capping at maxHealth and shows the amount as a positive popup.
    */
   public final void addHealth(int amount) {
      this.health += amount;
      this.popupValue = amount;
      this.hitFlashTime = HIT_FLASH_DURATION;
   }

   // Sweeps the move since the last frame in small steps and resolves tile collisions
   private void moveWithCollision(byte[] tiles, int mapWidth, int mapHeight) {
      int tileCount = mapHeight * mapWidth;
      int blockedX = 0;
      int blockedY = 0;
      int hitIndex = -1;
      int hitColumn = 0;
      int hitRow = 0;
      int deltaX = this.posX - this.prevX;
      int deltaY = this.posY - this.prevY;
      // sizeClass picks the shift; the move is split into 2^shift equal substeps, each checked on
      // the row of the feet across the columns the body width spans.
      int shift = FantasyWarrior2_Evil.sizeClass(deltaX, deltaY);
      int stepX = deltaX >> shift;
      int stepY = deltaY >> shift;
      int startX = this.prevX;
      int startY = this.prevY;
      // When moving up, the sweep starts 4 pixels (262144) higher.
      if (stepY < 0) {
         startY -= 262144;
      }

      int lastX = startX;
      int lastY = startY;
      int nextX = startX + stepX;
      int nextY = startY + stepY;
      for (int steps = 1 << shift; steps >= 1; steps--) {
         // Contacts are checked at every substep, so a long move still meets creatures along its
         // path.
         this.scanForTargets(nextX, nextY);
         int leftColumn = toTileX(nextX - this.radius);
         int rightColumn = toTileX(nextX + this.radius);
         int row = toTileY(nextY);
         int rowTop = row * 786432;
         int rowBottom = rowTop + 786432;
         int rowStart = row * mapWidth;
         if (rowStart >= 0 && rowStart < tileCount) {
            for (int column = leftColumn; column <= rightColumn; column++) {
               if (column >= 0 && column < mapWidth) {
                  int index = rowStart + column;
                  if (getTerrainType(tiles[index]) == 1) {
                     int tileLeft = column * 786432;
                     int tileRight = tileLeft + 786432;
                     // When the body crosses a solid tile's side, it is lifted onto the row above
                     // if that tile is open and the feet are in the top half of the row. If the
                     // tile below is open and the feet are in the bottom 4 px, it slips under.
                     // Otherwise it is pushed out sideways with one unit of clearance.
                     if (lastX + this.radius <= tileLeft && nextX + this.radius > tileLeft || lastX - this.radius >= tileRight && nextX - this.radius < tileRight) {
                        if (rowStart >= mapWidth && getTerrainType(tiles[index - mapWidth]) != 1 && nextY < rowTop + 393216 && nextY >= rowTop) {
                           stepY = 0;
                           this.posY = rowTop - 1;
                        } else if (rowStart < tileCount - mapWidth && getTerrainType(tiles[index + mapWidth]) != 1 && nextY > rowBottom - 262144) {
                           stepY = 0;
                           this.posY = rowBottom + 1 + 262144;
                        } else {
                           if (lastX + this.radius <= tileLeft) {
                              this.posX = tileLeft - (this.radius + 1);
                           } else {
                              this.posX = tileRight + this.radius + 1;
                           }

                           // Only the first axis to block is recorded, so the slide logic after
                           // the loop sees a single hit.
                           if (blockedY == 0) {
                              hitRow = row;
                              hitColumn = column;
                              hitIndex = index;
                              blockedX = 1;
                           }

                           stepX = 0;
                        }
                     }

                     int rightEdge = nextX + this.radius;
                     int leftEdge = nextX - this.radius;
                     // When the body crosses a solid tile's top or bottom, an open neighbor lets
                     // it slip round the corner if its edge overlaps by less than half a tile.
                     // Otherwise it stops above the row, or 4 px plus one unit below it, and a
                     // bump from below goes to checkZoneHit.
                     if (lastY <= rowTop && nextY > rowTop || lastY >= rowBottom && nextY < rowBottom) {
                        if (column > 0 && getTerrainType(tiles[index - 1]) != 1 && rightEdge < tileLeft + 393216 && rightEdge >= tileLeft) {
                           stepX = 0;
                           this.posX = tileLeft - (this.radius + 1);
                        } else if (column < mapWidth - 1 && getTerrainType(tiles[index + 1]) != 1 && leftEdge > tileRight - 393216 && leftEdge <= tileRight) {
                           stepX = 0;
                           this.posX = tileRight + this.radius + 1;
                        } else {
                           if (lastY <= rowTop) {
                              this.posY = rowTop - 1;
                           } else {
                              this.posY = rowBottom + 262145;
                              this.checkZoneHit(column, row);
                           }

                           if (blockedX == 0) {
                              hitRow = row;
                              hitColumn = column;
                              hitIndex = index;
                              blockedY = 1;
                           }

                           stepY = 0;
                        }
                     }
                  } else if (index >= mapWidth && getTerrainType(tiles[index - mapWidth]) == 1 && stepX != 0 && nextY - rowTop < 262144) {
                     if (blockedX == 0) {
                        hitRow = row;
                        hitColumn = column;
                        hitIndex = index;
                        blockedY = 1;
                     }

                     stepY = 0;
                     this.posY = rowTop + 262145;
                  }
               }
            }
         }

         lastX = nextX;
         lastY = nextY;
         nextX += stepX;
         nextY += stepY;
      }

      // In dungeon mode, and not while knocked back, a blocked enemy slides if the hit is off the
      // map border (rows above 2) and it is not already sliding. A sideways block slides
      // vertically to the nearest open row, and a vertical block slides sideways; other blocks
      // replan. Outside dungeon mode, any block picks a new wander target.
      if (this.team == 1) {
         if (FantasyWarrior2_Evil.dungeonMode == 1) {
            if (this.knockbackTimer == 0 && (blockedX != 0 || blockedY != 0)) {
               if (!this.isStepping && hitColumn != 0 && hitColumn != mapWidth - 1 && hitRow > 2 && hitRow != mapHeight - 1) {
                  if (blockedX != 0) {
                     int slideY = findFreeRowY(hitIndex, hitRow, tiles, mapWidth);
                     this.setTarget(this.posX, slideY);
                     return;
                  }

                  this.setTarget(this.findSlideTarget(hitIndex, hitColumn, tiles), this.posY);
                  return;
               }

               this.replan();
               return;
            }
         } else if (blockedX != 0 || blockedY != 0) {
            this.chooseWanderTarget();
         }
      }
   }

   // Finds the nearer free row above or below a solid column and returns its center
   private static int findFreeRowY(int index, int row, byte[] tiles, int mapWidth) {
      // Counts solid tiles downward and upward; reaching the map edge makes that side cost 1<<30,
      // so the other side wins, and ties go down. For example, with rows 5 and 6 solid and rows 4
      // and 7 open, below is 2 and above is 1, so row 4's center is returned.
      int below = 0;
      int above = 0;
      int cursor = index;
      int limit = FantasyWarrior2_Evil.mapHeight * mapWidth;

      while (getTerrainType(tiles[cursor]) == 1) {
         if ((cursor += mapWidth) >= limit) {
            below = 1073741824;
            break;
         }

         ++below;
      }

      int upCursor = index;
      while (getTerrainType(tiles[upCursor]) == 1) {
         if ((upCursor -= mapWidth) < 0) {
            above = 1073741824;
            break;
         }

         ++above;
      }

      int targetRow;
      if (below <= above) {
         targetRow = row + below;
      } else {
         targetRow = row - above;
      }

      return targetRow * 786432 + 393216;
   }

   /**
    * Scans right, then left, until searchTiles walkable tiles are counted, not necessarily
    * adjacent, counting the steps; the shorter side wins, right on ties. For example, with
    * searchTiles 1, hit column c and c+1 open, right is 2, giving the left edge of c+2 plus
    * radius. With c-1 open, left becomes 1 after the decrement, giving the left edge of c-1 minus
    * radius.
    */
   private int findSlideTarget(int index, int column, byte[] tiles) {
      int right = 0;
      int left = 0;
      int cursor = index;
      int free = 0;

      while (free < this.searchTiles) {
         if (getTerrainType(tiles[cursor]) == 0) {
            ++free;
         }

         ++cursor;
         ++right;
      }

      int backCursor = index;
      int freeLeft = 0;

      while (freeLeft < this.searchTiles) {
         if (getTerrainType(tiles[backCursor]) == 0) {
            ++freeLeft;
         }

         --backCursor;
         ++left;
      }

      int target;
      if (right <= left) {
         target = (column + right) * 786432 + this.radius;
      } else {
         --left;
         target = (column - left) * 786432 - this.radius;
      }

      return target;
   }

   /**
    * Runs when the body bumps a tile from below. spawnTable has six bytes per entry: column, row
    * and type, then kind and required story step at offsets 4 and 5. Before the required step,
    * kinds 0 and 1 set triggered and zoneType and stop; at or after it, blocked is set.
    */
   private void checkZoneHit(int column, int row) {
      int length = FantasyWarrior2_Evil.spawnCount * 6;
      byte[] zones = FantasyWarrior2_Evil.spawnTable;

      for(int i = 0; i < length; i += 6) {
         if (column == zones[i + 0] && row == zones[i + 1]) {
            this.zoneKind = zones[i + 4];
            byte requiredStage = zones[i + 5];
            if (FantasyWarrior2_Evil.storyStep < requiredStage) {
               if (this.zoneKind < 2) {
                  this.triggered = true;
                  this.zoneType = zones[i + 2];
                  return;
               }
            } else {
               this.blocked = true;
            }
         }
      }

   }

   private boolean hasMoved() {
      if (this.posX == this.prevX && this.posY == this.prevY) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * The body box spans radius and halfHeight around the mid-height at (x, y). The player engages
    * each overlapping living, active, unmarked enemy, but only while it is moving by input.
    */
   private void scanForTargets(int x, int y) {
      int centerY = y - (this.frameHeight << 15);
      int left = x - this.radius;
      int top = centerY - this.halfHeight;
      int width = this.radius << 1;
      int height = this.halfHeight << 1;
      if (this.team == 0) {
         if (this.movingInput) {
            int count = FantasyWarrior2_Evil.enemyCount;
            for(int i = 0; i < count; ++i) {
               Creature enemy = FantasyWarrior2_Evil.enemies[i];
               if (enemy.state != 4 && overlapsActor(left, top, width, height, enemy) && enemy.isAlive() && enemy.active && !enemy.hitMarked) {
                  this.attachTo(enemy);
                  enemy.hitMarked = true;
               }
            }

            return;
         }
      } else {
         Creature player = FantasyWarrior2_Evil.player;
         // Dungeon-mode enemies start attacks once attackTimer reaches triggerTime. A melee enemy
         // attacks when the player is near a point three quarters up its body. A charger (kind 1)
         // starts at once, doubling speed and switching to phase 0, then hits the player once on
         // contact. A ranged enemy attacks when the player is near its mid-height and a shot is
         // ready; zeroing reloadTimer makes the first shot leave at attackDelay.
         if (FantasyWarrior2_Evil.dungeonMode == 1) {
            if (this.attackTimer >= this.triggerTime) {
               if (this.kind == 0) {
                  if (this.state != 3 && this.isPlayerInRange(x, centerY - (this.frameHeight << 14))) {
                     this.enterChase();
                     return;
                  }
               } else if (this.kind == 1) {
                  if (this.state != 3) {
                     this.state = 3;
                     this.speed <<= 1;
                     this.phase = 0;
                     this.enterChase();
                     return;
                  }

                  if (!this.hitMarked && overlapsActor(left, top, width, height, player)) {
                     player.receiveHit(this.power);
                     this.bounceFrom(player);
                     this.hitMarked = true;
                     return;
                  }
               } else if (this.state != 3 && this.isPlayerInRange(x, centerY) && this.findReadyProjectile() != -1) {
                  this.enterChase();
                  this.reloadTimer = 0;
                  return;
               }
            }
         } else if (overlapsActor(left, top, width, height, player) && !player.isCooldownActive()) {
            player.encounterOffset = this.encounterOffset;
            player.linkedId = this.id;
         }
      }
   }
}
