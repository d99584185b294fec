/*
 * Simulates one actor on a map of 17-pixel tiles, keeping its position in 16.16 fixed point. Each
 * actor has one of three categories. Category 0 is steered by key flags and checks triggers and
 * pickups. Category 1 runs its own steering and attack cycle. Category 2 only animates. The
 * constructor sizes the body from the sprite strip, init sets stats and claims Particles slots,
 * and spawnAt places the actor and plans its first move, so they must run in that order. Each
 * frame tick calls update, which moves by the pressed key, applies recoil and advances the attack
 * state. It then sweeps the move through collideAll, whose sub-steps call hitCheckAt, and ends
 * with updateState for subtype-specific motion. AI steering picks a target, then presses one key
 * at a time towards stepX/stepY waypoints, and resolveCollision detects when each one is crossed.
 * The player, sprite and npc lists, tile map, random source and Particles arrays are shared
 * through the game's static fields.
 */
import javax.microedition.lcdui.Image;

public class Stage {
    /**
     * Ten key flags; update and pressKey read index 0 as up, 1 as right, 2 as down and 3 as left.
     * Only one of them moves the actor per frame.
     */
    private boolean[] keys;
    /**
     * Body width in whole tiles, rounded up by scaleTo. It is the number of open cells that
     * destination, spawn and edge searches must find in a row.
     */
    private int stepTiles;
    /**
     * Counted down by tick; while positive, update ignores the keys. takeHit sets it to 2000 when
     * a category 0 actor dies, and subtype 11 sets the player's to 2080 to hold it in place.
     */
    public int respawnTimer;
    public boolean alerted;
    public boolean expired;
    /**
     * Index of the last trigger box entered, or -1. checkTriggers will not report the same index
     * again while it stays set.
     */
    public int triggerIndex;
    /**
     * spawnTable entry claimed by the last checkPickups match, or -1.
     */
    public int targetIndex;
    /**
     * Set by takeHit for subtype 6. It lets a behavior 0 actor start its hunt without range, and
     * makes tryStartAttack restart the cycle after a miss.
     */
    private boolean pendingReset;
    /**
     * Milliseconds counted down in update. isCooling is true while it is 0 or more, so a value of
     * exactly 0 still blocks takeHit. Hits set it to 1500 or 750, and resetOwner sets 2000.
     */
    public int cooldown;
    /**
     * Set whenever pickDestination runs and cleared at the start of each live category 1 tick.
     * While it is set, avoidOthers skips its check, so one tick cannot chain several re-plans.
     */
    private boolean pathDirty;
    /**
     * Shots fired this cycle. respawn starts it at slotCount, so only slots beyond the first
     * slotCount can be fired before the cycle is finished.
     */
    private int shotCount;
    /**
     * Particles indices owned by the actor, with room for six. The first slotCount hold type 10
     * particles, and any extra particles follow them.
     */
    public int[] slots;
    private int slotsUsed;
    public int slotCount;
    public int dropType;
    public int dropKind;
    public int ownerId;
    public int posX;
    public int posY;
    /**
     * Height above the ground in 16.16. getDrawY subtracts its integer part, liftTiles, from the
     * drawn top.
     */
    public int liftFixed;
    /**
     * Milliseconds into the current subtype 1/11 jump; updateState compares it with moveDuration.
     */
    private int moveElapsed;
    private int moveDuration;
    /**
     * Pixel point the jump starts from, taken from tileX/tileY in findRetreat.
     */
    private int startX;
    private int startY;
    /**
     * Pixel landing point written by findRetreat or findSpawn; the jump snaps here when it ends.
     */
    private int wanderX;
    private int wanderY;
    /**
     * Pixel distance from the start to the landing point, interpolated over the airborne part of
     * the jump.
     */
    private int moveDx;
    private int moveDy;
    /**
     * Milliseconds spent at zero health; addDeathTime finishes the death after 500.
     */
    public int deathTimer;
    public int flashTimer;
    /**
     * Position at the start of update. collideAll sweeps from here to the new position, and
     * isMoving compares against it.
     */
    public int prevX;
    public int prevY;
    private int prevLift;
    /**
     * Pixel coordinates, the integer part of posX/posY, not tile indices; the tile index is tileX
     * / 17.
     */
    public int tileX;
    public int tileY;
    /**
     * Integer part of liftFixed, in pixels.
     */
    public int liftTiles;
    private boolean walking;
    /**
     * Steering mode. With 0, resetMove follows the player or waits until it reaches its target.
     * Any other value makes pickDestination avoid the player's quadrant. With 3, pickDestination
     * also searches past walls and may jump straight to the destination.
     */
    public int mode;
    /**
     * Chooses the attack branch. 0 strikes once through tryStartAttack, 1 charges with boosted
     * speed and deals contact damage, and 2 fires projectiles from its slots.
     */
    public int behavior;
    private int baseDelay;
    /**
     * Milliseconds added each live tick. hitCheckAt starts an attack once it reaches windup, and
     * respawn resets it to zero.
     */
    private int attackTimer;
    /**
     * Starts at 1000 and is counted down by tick; on reaching zero the actor re-plans. While it
     * stays at or below zero, tick places the slot particles on the actor every frame.
     */
    private int retargetTimer;
    public int vx;
    public int vy;
    /**
     * Milliseconds of knockback left. applyDamage consumes it and tells update how many
     * milliseconds to move at vx/vy.
     */
    public int recoilTimer;
    private boolean recoiling;
    public boolean hitThisFrame;
    /**
     * Half width of the body in 16.16, set by scaleTo. halfHeight below is the half height.
     */
    public int radius;
    public int halfHeight;
    /**
     * Direction from the last key press: 0 after left, 1 after up, 2 after down, 3 after right.
     * setTarget sets it to -1.
     */
    public int facing;
    public int category;
    public int subtype;
    /**
     * Width of one animation frame in pixels: the sprite width divided by its frame count.
     */
    public int frameCols;
    public int imageHeight;
    public boolean active;
    private int animTick;
    /**
     * Tile bounds that pickDestination, chooseStep and moveTo keep destinations inside.
     */
    private int minTileX;
    private int maxTileX;
    private int minTileY;
    private int maxTileY;
    /**
     * Reach in 16.16, checked on each axis separately by isNearPlayer.
     */
    public int attackRange;
    public int projectileType;
    public Image sprite;
    /**
     * Final destination in 16.16. stepX/stepY below hold the next waypoint on the way there.
     */
    public int targetX;
    public int targetY;
    public int stepX;
    public int stepY;
    /**
     * Values passed to spawnAt. gridX tells sprites apart in avoidOthers and offsets the bob
     * phase, and both are copied onto the player as ownerId and gridY on contact.
     */
    public int gridX;
    public int gridY;
    public int speed;
    private int baseSpeed;
    public int health;
    public int maxHealth;
    public int damage;
    /**
     * Attack cycle state: 2 after spawn or respawn, 3 while attacking, 4 once death has finished,
     * after which tick does nothing.
     */
    public int state;
    /**
     * Milliseconds since the attack started. It also drives the attack frames in getFrame, and
     * updateState uses 100000 as a marker.
     */
    public int stateTimer;
    private int reloadTime;
    private int reloadCounter;
    public int aiTimer;
    /**
     * Set when pickDestination jumps a mode 3 actor straight to its destination. It stops
     * isWindingUp from repeating the jump.
     */
    private boolean arrived;
    /**
     * True once this cycle's attack action has happened. It keeps update from repeating the
     * strike, charge end or final shot.
     */
    private boolean finished;
    /**
     * Length of the attack phase in milliseconds; many thresholds use duration, duration/2 or 1.5
     * × duration.
     */
    private int duration;
    /**
     * Attack delay in milliseconds. For every subtype except 15 it is baseDelay with random jitter
     * of -1024..1023, drawn again at each respawn.
     */
    private int windup;
    public boolean hunting;
    public boolean facingLeft;
    public boolean flipX;
    public int invulnTime;
    public static final int STUN_DURATION = 200;
    /**
     * Signed size of the last health change: minus the damage in takeHit, plus the gain in
     * gainEnergy.
     */
    public int knockback;
    /**
     * Set to KNOCKBACK_DURATION on every health change and counted down in update. It starts at
     * -500.
     */
    public int hitFlashTimer;
    public static final int KNOCKBACK_DURATION = 250;
    /**
     * Pixel point stored by markSpawn. While waitTimer is positive, the player is held if it comes
     * within 30 pixels of it on both axes.
     */
    public int markX;
    public int markY;
    /**
     * markSpawn sets it to 900. For subtype 11 it drops by 5 per millisecond, so the mark lasts
     * 180 ms.
     */
    public int waitTimer;
    private int hitCount;
    /**
     * True while following a moveTo detour around a wall. chooseStep then walks straight to the
     * target tile instead of choosing the longer axis.
     */
    private boolean directTarget;
    private int scanRange;
    public static final int[] LEVEL_INDEX;
    public static final int[] FRAME_TABLE;
    public static final int[] ANIM_MAP;
    /**
     * Frame counts of the sprite strips; the constructor picks an entry through LEVEL_INDEX and
     * divides the sprite width by it.
     */
    private static final int[] FRAME_SIZES;

    /**
     * Death is shown only through health; takeHit sets it to exactly 0 when a hit kills.
     */
    public boolean isAlive() {
        return this.health > 0;
    }

    /**
     * Takes pixel coordinates despite the name, so the fractional part of the position is dropped.
     * setTile(25, 42) gives posX = 25 << 16 = 1638400.
     */
    public void setTile(int x, int y) {
        this.tileX = x;
        this.tileY = y;
        this.posY = this.tileY << 16;
        this.posX = this.tileX << 16;
    }

    /**
     * Call only once the actor is no longer ticked or drawn: keys and slots are read by nearly
     * every per-frame method.
     */
    public void release() {
        this.keys = null;
        this.slots = null;
    }

    /**
     * Frame count defaults to 23 for category 0. Category 2 uses 13 below subtype 7 and table
     * entries for 7 and 8. Other categories look up FRAME_SIZES through LEVEL_INDEX: subtype 2
     * gives LEVEL_INDEX[2] = 1 and FRAME_SIZES[1] = 6 frames. Subtypes 7 and 15 start raised by an
     * eighth or sixteenth of the image height.
     */
    public Stage(int category, int subtype, Image sprite) {
        int frameCount = 23;
        this.category = category;
        this.speed = 19;
        this.health = 1;
        this.liftTiles = 0;
        this.deathTimer = 0;
        this.waitTimer = 0;
        this.hitFlashTimer = -500;
        this.sprite = sprite;
        // Read before the category branches because the starting lift of subtypes 7 and 15 depends
        // on it.
        this.imageHeight = this.sprite.getHeight();
        if (this.category != 0) {
            this.subtype = subtype;
            if (this.category == 2) {
                if (subtype < 7) {
                    frameCount = 13;
                } else if (subtype == 7) {
                    frameCount = FRAME_SIZES[LEVEL_INDEX[18]];
                } else if (subtype == 8) {
                    frameCount = FRAME_SIZES[LEVEL_INDEX[19]];
                }
            } else {
                frameCount = FRAME_SIZES[LEVEL_INDEX[this.subtype]];
                if (this.subtype == 7) {
                    this.liftTiles = this.imageHeight >> 4;
                } else if (this.subtype == 15) {
                    this.liftTiles = this.imageHeight >> 3;
                }
            }
        }

        // The fixed-point lift is derived only after the subtype branches have set liftTiles.
        this.liftFixed = this.liftTiles << 16;
        // Integer division: a 140-pixel strip of 6 frames gives 23-pixel frames, and the leftover
        // 2 pixels are ignored.
        this.frameCols = this.sprite.getWidth() / frameCount;
        this.scanRange = 17 / this.frameCols + 1;
        this.keys = new boolean[10];
        this.clearKeys();
        this.triggerIndex = -1;
        this.targetIndex = -1;
        this.alerted = false;
        this.expired = false;
        // Gives a provisional body size; init replaces it with its own scale.
        this.scaleTo(50);
        this.animTick = 0;
        this.respawnTimer = 0;
        this.facing = 2;
        this.slots = new int[6];
        this.slotsUsed = 0;
        this.active = true;
    }

    /**
     * radius is half of percent of the frame width: 34-pixel frames at 50 percent give 34 × 50 /
     * 200 = 8 px. radius >> 15 is then the full body width in pixels. stepTiles rounds that width
     * up to whole tiles: width 40 gives 40 / 17 = 2, plus one for the remainder 6, making 3.
     */
    private void scaleTo(int percent) {
        this.radius = this.frameCols * percent / 200;
        this.halfHeight = this.imageHeight * percent / 200;
        this.radius <<= 16;
        this.halfHeight <<= 16;
        int width = this.radius >> 15;
        this.stepTiles = width / 17;
        if (this.stepTiles == 0) {
            this.stepTiles = 1;
        }

        if (width % 17 != 0) {
            ++this.stepTiles;
        }

    }

    /**
     * Places the actor at the centre of tile (col, row): col 3, row 5 becomes pixel (59, 93).
     * refreshTargets then plans the first move, using the mode, stepTiles and radius that init has
     * already set.
     */
    public void spawnAt(int gridX, int gridY, int col, int row) {
        this.state = 2;
        this.stateTimer = 0;
        this.invulnTime = 0;
        this.finished = false;
        this.aiTimer = 0;
        this.hitCount = 0;
        this.gridX = gridX;
        this.gridY = gridY;
        this.setTile(col * 17 + 8, row * 17 + 8);
        this.refreshTargets();
    }

    /**
     * Sets the combat stats and claims Particles slots. speed is 3 (0 on level 25) unless gameMode
     * is 1, where the given speed is used and kept as baseSpeed. slotCount plus any extra
     * particles must fit the six-entry slots array. The call ends by applying scale and running
     * updateState once with zero elapsed time.
     */
    public void init(int speed, int damage, int health, int mode, int duration, int behavior, int range, int projectileType, int delay, int reloadTime, int extraParticles, int slotCount, int extraParticleType, int particleSpeed, int scale) {
        this.speed = 3;
        if (FantasyWarrior2_Evil.currentLevel == 25) {
            this.speed = 0;
        }

        if (FantasyWarrior2_Evil.gameMode == 1) {
            this.speed = speed;
            this.baseSpeed = speed;
        }

        this.cooldown = 0;
        this.damage = damage;
        this.health = health;
        this.maxHealth = health;
        if (FantasyWarrior2_Evil.isInvincible()) {
            // With invincibility on, health and maxHealth are both 2^30.
            this.health = 1073741824;
            this.maxHealth = 1073741824;
        }

        this.duration = duration;
        this.mode = mode;
        this.behavior = behavior;
        this.baseDelay = delay;
        // The jitter range is -1024..1023 ms, so a delay of 3000 gives a windup between 1976 and
        // 4023.
        this.windup = delay + (FantasyWarrior2_Evil.randomColor() & 2047) - 1024;
        if (this.subtype == 15) {
            this.windup = delay;
        }

        this.reloadTime = reloadTime;
        this.slotsUsed = 0;
        this.pendingReset = false;
        this.slotCount = slotCount;
        if (slotCount > 0) {
            // Spreads the particles' start times evenly over 0..16384: with 4 slots they start at
            // 0, 4096, 8192 and 12288.
            int phaseStep = 16384 / slotCount;

            for(int i = 0; i < slotCount; ++i) {
                this.slots[this.slotsUsed] = Particles.addParticle(10);
                int particle = this.slots[this.slotsUsed];
                Particles.speed[particle] = particleSpeed;
                Particles.time[particle] = phaseStep * i;
                ++this.slotsUsed;
            }
        }

        // Extra particles are added only for behavior 2 or subtype 15. Every slot in use then gets
        // the actor's damage as its tag.
        if (this.behavior == 2 || this.subtype == 15) {
            for(int i = 0; i < extraParticles; ++i) {
                this.slots[this.slotsUsed++] = Particles.addParticle(extraParticleType);
            }

            for(int i = 0; i < this.slotsUsed; ++i) {
                Particles.power[this.slots[i]] = this.damage;
            }
        }

        // attackTimer starts at the base delay, so a mode 0 actor attacks once the positive part
        // of the jitter has passed, or at once if the jitter is negative.
        if (this.mode == 0) {
            this.attackTimer = delay;
        }

        // range × 278528 is range × (17 << 14), so range counts quarter tiles in 16.16. A range of
        // 8 reaches two tiles.
        this.attackRange = range * 278528;
        this.projectileType = projectileType;
        this.scaleTo(scale);
        this.retargetTimer = 1000;
        this.clearKeys();
        this.updateState(0);
    }

    /**
     * Confines future destinations to a 5×5 tile block around the current tile: tile (6, 4) gives
     * columns 4..8 and rows 2..6. In gameMode 1 the bounds become the whole map except its border,
     * from column 1 and row 3. Setting the target to the current position makes resetMove treat
     * the actor as arrived.
     */
    public void refreshTargets() {
        int col = tileOf(this.posX);
        int row = tileOfRow(this.posY);
        this.minTileX = col - 2;
        this.maxTileX = col + 2;
        this.minTileY = row - 2;
        this.maxTileY = row + 2;
        this.targetX = this.posX;
        this.targetY = this.posY;
        if (FantasyWarrior2_Evil.gameMode == 1) {
            this.minTileX = 1;
            this.minTileY = 3;
            this.maxTileX = FantasyWarrior2_Evil.mapWidth - 2;
            this.maxTileY = FantasyWarrior2_Evil.mapHeight - 2;
        }

        this.resetMove();
    }

    /**
     * Moves the actor and makes that point its target, so steering sees it as arrived. tileX/tileY
     * catch up on the next update.
     */
    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.targetX = this.posX;
        this.targetY = this.posY;
    }

    /**
     * Chooses a tile inside the bounds, adjusts it to a run of open cells, and steers there
     * through setTarget. When mode and gameMode are both non-zero, the bounds are split into four
     * quadrants around their middle. The chosen quadrant always differs from both the actor's own
     * and the player's: a differing axis is kept and the other flipped, or, when the two share a
     * quadrant, at least one axis is flipped at random. Otherwise any tile in the span is picked.
     */
    private void pickDestination() {
        int spanX = this.maxTileX - this.minTileX;
        int spanY = this.maxTileY - this.minTileY;
        int col;
        int row;
        if (this.mode != 0 && FantasyWarrior2_Evil.gameMode != 0) {
            Stage player = FantasyWarrior2_Evil.player;
            int quadX = 0;
            int quadY = 0;
            int halfX = spanX >> 1;
            int halfY = spanY >> 1;
            int playerRight = 0;
            int playerBelow = 0;
            // Middle of the bounds in 16.16. Bounds 4..8 give halfX 2 and midX = 6 × 17 × 65536.
            int midX = (this.minTileX + halfX) * 17 * 65536;
            int midY = (this.minTileY + halfY) * 17 * 65536;
            if (player.posX > midX) {
                playerRight = 1;
            }

            if (player.posY > midY) {
                playerBelow = 1;
            }

            int selfRight = 0;
            int selfBelow = 0;
            if (this.posX > midX) {
                selfRight = 1;
            }

            if (this.posY > midY) {
                selfBelow = 1;
            }

            int otherX = -selfRight + 1;
            int otherY = -selfBelow + 1;
            if (selfRight != playerRight) {
                quadX = selfRight;
                quadY = otherY;
            } else if (selfBelow != playerBelow) {
                quadY = selfBelow;
                quadX = otherX;
            } else {
                int picked = 0;
                if ((FantasyWarrior2_Evil.randomColor() & 1) == 0) {
                    picked = 1;
                    quadX = otherX;
                }

                if ((FantasyWarrior2_Evil.randomColor() & 1) == 0) {
                    picked = 1;
                    quadY = otherY;
                }

                if (picked == 0) {
                    if ((FantasyWarrior2_Evil.randomColor() & 1) == 0) {
                        quadX = otherX;
                    } else {
                        quadY = otherY;
                    }
                }
            }

            // The offset inside the quadrant is 0..halfX-1 for a non-negative random value, so the
            // pick stays within that half of the span.
            int offsetX = FantasyWarrior2_Evil.randomColor() % halfX;
            int offsetY = FantasyWarrior2_Evil.randomColor() % halfY;
            int cellX = offsetX + halfX * quadX;
            int cellY = offsetY + halfY * quadY;
            col = cellX + this.minTileX;
            row = cellY + this.minTileY;
        } else {
            col = FantasyWarrior2_Evil.randomColor() % spanX + this.minTileX;
            row = FantasyWarrior2_Evil.randomColor() % spanY + this.minTileY;
        }

        byte[] map = FantasyWarrior2_Evil.tileMap;
        int width = FantasyWarrior2_Evil.mapWidth;
        int side = 0;
        // Searches along the chosen row for stepTiles consecutive open cells (tile type 0), first
        // leftwards and then rightwards from the chosen column. side records where the run was
        // found: 2 when found leftwards, 1 when found rightwards, 0 when not found.
        if (row >= 0 && col >= 0 && col < width && row < FantasyWarrior2_Evil.mapHeight) {
            int start = row * width + col;
            boolean found = false;
            int run = 0;
            int index = start;

            for(int x = col; x >= 0 && !found; --x) {
                if (toTile(map[index]) == 0) {
                    ++run;
                    if (run == this.stepTiles) {
                        col = x;
                        found = true;
                        side = 2;
                    }
                } else {
                    // The first solid cell ends the leftward scan, so only a run that begins at
                    // the chosen cell counts.
                    x = -1;
                }

                --index;
            }

            if (!found) {
                run = 0;
                index = start;

                for(int x = col; x < width && !found; ++x) {
                    if (toTile(map[index]) == 0) {
                        ++run;
                        if (run == this.stepTiles) {
                            col = x;
                            found = true;
                            side = 1;
                        }
                    } else {
                        // Ends the rightward scan at the first solid cell, as on the left.
                        x = 10000;
                    }

                    ++index;
                }
            }

            // Mode 3 scans again, this time restarting the count at walls instead of stopping, so
            // a gap beyond a wall in the same row can be chosen.
            if (!found && this.mode == 3) {
                index = start;
                run = 0;

                for(int x = col; x >= 0 && !found; --x) {
                    if (toTile(map[index]) == 0) {
                        ++run;
                        if (run == this.stepTiles) {
                            col = x;
                            found = true;
                            side = 2;
                        }
                    } else {
                        run = 0;
                    }

                    --index;
                }

                if (!found) {
                    run = 0;
                    index = start;

                    for(int x = col; x < width && !found; ++x) {
                        if (toTile(map[index]) == 0) {
                            ++run;
                            if (run == this.stepTiles) {
                                col = x;
                                found = true;
                                side = 1;
                            }
                        } else {
                            run = 0;
                        }

                        ++index;
                    }
                }
            }
        }

        // The row centre: row × tile + half a tile, where 557056 is 8.5 px in 16.16.
        int destY = row * 17 * 65536 + 557056;
        int destX = col * 17 * 65536;
        // If no run was found, the X is the tile centre. A leftward find puts the body's left edge
        // on the left edge of the far cell. A rightward find puts the body's right edge on the
        // right edge of that cell, since col × tile - radius + tile.
        if (side == 0) {
            destX += 557056;
        } else if (side == 2) {
            destX += this.radius;
        } else {
            destX -= this.radius - 1114112;
        }

        this.pathDirty = true;
        // A mode 3 actor in its windup window jumps straight to the destination. arrived keeps
        // isWindingUp from firing again.
        if (this.mode == 3 && this.isWindingUp()) {
            this.posX = destX;
            this.posY = destY;
            this.arrived = true;
        }

        // setTarget also presses the first key towards the destination.
        this.setTarget(destX, destY);
    }

    /**
     * With ownerId at -1, attackOther records the next contact, but only after the 2000 ms
     * cooldown set here has run out.
     */
    public void resetOwner() {
        this.ownerId = -1;
        this.cooldown = 2000;
    }

    public boolean isCooling() {
        return this.cooldown >= 0;
    }

    public void clearKeys() {
        for(int i = 0; i < 10; ++i) {
            this.keys[i] = false;
        }

    }

    /**
     * Adds a key and derives facing from the pressed keys, checking them in the order left, up,
     * right, down. flipX is cleared only by the left key and set only by the right key. update
     * checks movement keys in a different order: up, down, left, right.
     */
    public void pressKey(int key) {
        this.keys[key] = true;
        if (this.keys[3]) {
            this.flipX = false;
            this.facing = 0;
        } else if (this.keys[0]) {
            this.facing = 1;
        } else if (this.keys[1]) {
            this.flipX = true;
            this.facing = 3;
        } else if (this.keys[2]) {
            this.facing = 2;
        }

    }

    /**
     * Returns the frame number to draw; 256 is added as a flag bit when facing 3 or flipX applies.
     * Category 0 and subtype 14 actors use poses per facing, five frames apart, and fixed frames
     * for hit stop, transitions and death. Other category 1 subtypes switch from idle to move to
     * attack frames using stateTimer measured against duration.
     */
    public int getFrame() {
        int frame = 0;
        if (this.category == 0 || this.category == 1 && this.subtype == 14) {
            if (FantasyWarrior2_Evil.hitStop > 0) {
                frame = 17;
            } else if (FantasyWarrior2_Evil.transitionTimer > 0) {
                frame = 10;
                // During a transition the actor is turned to face down. Frame 17 shows once it
                // already faces down or fewer than 1500 ms remain, otherwise frame 10.
                if (this.facing == 2 || FantasyWarrior2_Evil.transitionTimer < 1500) {
                    this.facing = 2;
                    frame = 17;
                }
            } else if (!this.isAlive()) {
                frame = 16;
                // A dead actor shows frame 15 while more than 1333 ms of respawnTimer remain, then
                // frame 16.
                if (this.respawnTimer > 1333) {
                    frame = 15;
                }
            } else if (this.recoilTimer != 0 && this.recoiling) {
                // The recoil pose is offset 3, changing to offset 4 for the last 150 ms of
                // recoilTimer.
                int offset = 3;
                if (this.recoilTimer < 150) {
                    offset = 4;
                }

                if (this.facing == 3) {
                    frame = 256 + offset;
                } else {
                    frame = this.facing * 5 + offset;
                }
            } else {
                if (this.facing == 3) {
                    frame = 256;
                } else {
                    frame = this.facing * 5;
                }

                if (this.isMoving()) {
                    // animTick × 569 >> 16 steps about every 115 ms, cycling 0..3, which adds +1,
                    // +0, +2, +0 to the frame. animTick 300 gives 170700 >> 16 = 2, so +2.
                    int step = this.animTick * 569 >> 16 & 3;
                    if (step == 0) {
                        ++frame;
                    } else if (step == 2) {
                        frame += 2;
                    }
                }
            }
        } else if (this.category == 1) {
            if (this.subtype == 7) {
                frame = 0;
                // The checks overlap, so as aiTimer counts down from 1000 the frames run 3, 4, 5,
                // 4, 3. At aiTimer 700 the first test fails and 166 < 700 ≤ 833 gives frame 4.
                if (this.aiTimer > 333 && this.aiTimer <= 666) {
                    frame = 5;
                } else if (this.aiTimer > 166 && this.aiTimer <= 833) {
                    frame = 4;
                } else if (this.aiTimer > 0 && this.aiTimer <= 1000) {
                    frame = 3;
                } else if (this.stateTimer > this.duration >> 1) {
                    frame = 2;
                } else if (this.isMoving()) {
                    // Alternates frames 0 and 1 every 256 ms of movement.
                    frame += this.animTick >> 8 & 1;
                }
            } else if (this.subtype == 4) {
                frame = 0;
                if (this.stateTimer > this.duration >> 1) {
                    frame = 2;
                } else if (this.isMoving()) {
                    frame += this.animTick >> 8 & 1;
                }
            } else if (this.subtype == 2) {
                // Idle alternates frames 0 and 1, movement frames 2 and 3. The attack shows frame
                // 4 after half the duration and frame 5 once the duration has passed.
                frame = 0 + (this.animTick >> 8 & 1);
                if (this.stateTimer > this.duration) {
                    frame = 5;
                } else if (this.stateTimer > this.duration >> 1) {
                    frame = 4;
                } else if (this.isMoving()) {
                    frame = 2 + (this.animTick >> 8 & 1);
                }
            } else if (this.subtype != 13 && this.subtype != 12) {
                if (this.subtype == 11) {
                    frame = 0;
                    if (this.stateTimer > this.duration) {
                        frame = 4;
                    } else if (this.stateTimer > this.duration >> 1) {
                        frame = 3;
                    } else if (this.stateTimer > 0) {
                        frame = 2;
                    } else if (this.isMoving()) {
                        frame += this.animTick >> 8 & 1;
                    }
                } else if (this.subtype == 15) {
                    frame = 0 + (this.animTick >> 8 & 1);
                    if (this.stateTimer > this.duration) {
                        frame = 5 + (this.animTick >> 8 & 1);
                    } else if (this.stateTimer > 0) {
                        // Cycles frames 2, 3, 4, one every 128 ms of the attack.
                        frame = 2 + (this.stateTimer >> 7) % 3;
                    }

                    if (this.flipX) {
                        frame |= 256;
                    }
                } else if (this.subtype == 3 || this.subtype == 9) {
                    frame = 0 + (this.animTick >> 8 & 1);
                    if (this.stateTimer > this.duration) {
                        frame = 5 + (this.animTick >> 7 & 1);
                    } else if (this.stateTimer > this.duration >> 1) {
                        frame = 4;
                    } else if (this.isMoving()) {
                        frame = 2 + (this.animTick >> 8 & 1);
                    }

                    if (this.flipX) {
                        frame |= 256;
                    }
                } else if (this.subtype != 5 && this.subtype != 6 && this.subtype != 10) {
                    frame = 0;
                    if (this.stateTimer > this.duration >> 1) {
                        frame = 4;
                    } else if (this.stateTimer > 0) {
                        frame = 3;
                    } else if (this.isMoving()) {
                        frame = 1 + (this.animTick >> 7 & 1);
                    }
                } else {
                    // This group steps every 400 ms when idle and every 180 ms when moving.
                    frame = 0 + (this.animTick / 400 & 1);
                    if (this.stateTimer > this.duration) {
                        frame = 5;
                    } else if (this.stateTimer > this.duration >> 1) {
                        frame = 4;
                    } else if (this.isMoving()) {
                        frame = 2 + (this.animTick / 180 & 1);
                    }

                    if (this.flipX) {
                        frame |= 256;
                    }
                }
            } else {
                frame = 0;
                if (this.stateTimer > this.duration >> 1) {
                    frame = 3;
                } else if (this.stateTimer > 0) {
                    frame = 2;
                } else if (this.isMoving()) {
                    frame += this.animTick >> 8 & 1;
                }
            }
        } else if (this.category == 2) {
            int time;
            if (this.subtype < 7) {
                frame = this.subtype;
                if (this.subtype < 6) {
                    // Subtypes 0..5 add 6 during alternate 1024 ms periods, each offset by subtype
                    // × 333 ms so they do not switch together; subtype 6 always adds 6.
                    time = FantasyWarrior2_Evil.globalTime + this.subtype * 333;
                    if ((time >> 10 & 1) == 0) {
                        frame += 6;
                    }
                } else {
                    frame += 6;
                }
            } else if (this.subtype == 7) {
                time = FantasyWarrior2_Evil.globalTime >> 7;
                // Cycles frames 0..4, one every 128 ms.
                return Math.abs(time) % 5;
            }

            if (this.subtype == 8) {
                // The phase mixes the time with the pixel position, so copies of subtype 8 animate
                // out of step. Each phase lasts 150 ms, and a cycle is 50 phases: frames 0..4,
                // then frame 5 held for 45 phases.
                time = FantasyWarrior2_Evil.globalTime + this.tileX * 333333 + this.tileY * 7777;
                int scaled = Math.abs(time / 150);
                int phase = scaled % 50;
                return phase < 5 ? phase : 5;
            }
        }

        return frame;
    }

    /**
     * Left edge of the frame, centred on the pixel X.
     */
    public int getDrawX() {
        return this.tileX - (this.frameCols >> 1);
    }

    /**
     * Top edge of the frame: the sprite's bottom sits on the pixel Y, raised by the lift. Category
     * 0 is drawn 3 pixels lower.
     */
    public int getDrawY() {
        return this.category == 0 ? this.tileY - this.imageHeight - this.liftTiles + 3 : this.tileY - this.imageHeight - this.liftTiles;
    }

    // Positions are 16.16 fixed point; a tile is 17 pixels (17 << 16 == 1114112).
    public static int tileOf(int x) {
        // Integer division truncates toward zero, so positions from just below zero up to one tile
        // all give tile 0.
        return x / 1114112;
    }

    /**
     * Same rule as tileOf, used for Y coordinates.
     */
    public static int tileOfRow(int y) {
        return y / 1114112;
    }

    /**
     * Consumes elapsed time from recoilTimer and returns how many milliseconds of recoil movement
     * to apply. With 300 ms left and 50 elapsed, it leaves 250 and returns 50. With 30 left it
     * returns 30, clears the timer, and re-plans category 1 actors whose behavior is not 0.
     */
    private int applyDamage(int elapsed) {
        int used = 0;
        if (this.recoilTimer > 0) {
            used = this.recoilTimer;
            this.recoilTimer -= elapsed;
            if (this.recoilTimer <= 0) {
                this.recoilTimer = 0;
                if (this.category == 1 && this.behavior != 0) {
                    this.resetMove();
                }
            } else {
                used -= this.recoilTimer;
            }
        }

        return used;
    }

    /**
     * Advances one frame. The order matters: save the previous position, move by key, add recoil,
     * step the attack cycle, sweep collisions, refresh the pixel coordinates, then run
     * updateState. Category 0 then checks triggers and pickups.
     */
    public void update(int elapsed, byte[] map) {
        int overshoot = 0;
        int dx = 0;
        int dy = 0;
        this.hitFlashTimer -= elapsed;
        this.cooldown -= elapsed;
        // Saved before any movement so that isMoving and collideAll see exactly this frame's
        // change.
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.prevLift = this.liftFixed;
        // Key movement is frozen while respawnTimer is positive, and while a behavior 1 actor is
        // in the first, stand-still duration of its attack.
        if (this.respawnTimer <= 0 && (this.state != 3 || this.behavior != 1 || this.stateTimer >= this.duration)) {
            if (this.keys[0]) {
                this.walking = true;
                // speed × 272 is the step per millisecond in 16.16, one axis at a time. Speed 3
                // gives 816 per ms, about 0.6 pixels over 50 ms.
                dy = -this.speed * 272;
            } else if (this.keys[2]) {
                this.walking = true;
                dy = this.speed * 272;
            } else if (this.keys[3]) {
                this.walking = true;
                dx = -this.speed * 272;
            } else if (this.keys[1]) {
                this.walking = true;
                dx = this.speed * 272;
            }

            this.posX += dx * elapsed;
            this.posY += dy * elapsed;
        }

        // Recoil velocity is also added to dx/dy, so the overshoot division in resolveCollision
        // accounts for it.
        int recoil = this.applyDamage(elapsed);
        if (recoil > 0) {
            dx += this.vx;
            dy += this.vy;
            this.posX += recoil * this.vx;
            this.posY += recoil * this.vy;
        }

        if (this.state == 3 && this.respawnTimer <= 0) {
            this.stateTimer += elapsed;
            this.reloadCounter -= elapsed;
            // Once the attack phase ends, the action happens once. Behavior 0 strikes, behavior 2
            // fires again each time reloadCounter runs out, and behavior 1 ends the charge, except
            // subtypes 1/11 whose jump is finished in updateState.
            if (this.stateTimer >= this.duration) {
                if (!this.finished) {
                    if (this.behavior == 0) {
                        this.finished = true;
                        this.tryStartAttack();
                    } else if (this.behavior == 2 && this.reloadCounter <= 0) {
                        this.fireProjectile();
                        this.reloadCounter = this.reloadTime;
                    } else if (this.behavior == 1 && this.subtype != 1 && this.subtype != 11) {
                        this.finished = true;
                        this.resetMove();
                    }
                } else if (this.subtype != 4 && this.subtype != 13) {
                    if (this.behavior == 1) {
                        if (this.subtype != 1 && this.subtype != 11) {
                            if (this.subtype == 15) {
                                // Subtype 15 rests for the full windup, other charging actors for
                                // three quarters: a windup of 2000 ends at 1500 ms. The actor then
                                // respawns into state 2, sets mode 2 and picks a new destination.
                                if (this.stateTimer >= this.windup) {
                                    this.respawn();
                                    if (this.subtype != 14) {
                                        this.mode = 2;
                                        this.clearKeys();
                                        this.pickDestination();
                                    }
                                }
                            } else if (this.stateTimer >= this.windup - (this.windup >> 2)) {
                                this.respawn();
                                if (this.subtype != 14) {
                                    this.mode = 2;
                                    this.clearKeys();
                                    this.pickDestination();
                                }
                            }
                        }
                    } else if (this.stateTimer >= this.duration + (this.duration >> 1)) {
                        this.respawn();
                        if (this.behavior == 0) {
                            this.resetMove();
                        } else if (this.mode == 3) {
                            this.pickDestination();
                            // Mode 3 sets aiTimer so that isWindingUp can trigger a jump to the
                            // new destination once aiTimer falls below 500.
                            this.aiTimer = this.windup - 1000;
                            this.arrived = false;
                        } else {
                            this.pickDestination();
                        }
                    }
                }
            }
        }

        if (this.isMoving()) {
            int width = FantasyWarrior2_Evil.mapWidth;
            int height = FantasyWarrior2_Evil.mapHeight;
            if (this.category == 1) {
                // Returns the milliseconds of movement left after crossing the waypoint; the
                // recursive update below spends them.
                overshoot = this.resolveCollision(dx, dy);
                // Only one edge is clamped per frame, checked in the order top, left, bottom,
                // right.
                if (this.posY < 0) {
                    this.posY = 0;
                } else if (this.posX < 0) {
                    this.posX = 0;
                } else {
                    int limit = height * 1114112;
                    if (this.posY > limit) {
                        this.posY = limit;
                    } else {
                        limit = width * 1114112;
                        if (this.posX > limit) {
                            this.posX = limit;
                        }
                    }
                }

                if (this.liftFixed < 0) {
                    this.liftFixed = 0;
                }
            } else if (FantasyWarrior2_Evil.gameMode == 1 && !this.keys[2]) {
                int limit = height * 1114112;
                if (this.posY >= limit) {
                    this.posY = limit - 1;
                }
            }

            this.animTick += elapsed;
            // collideAll can correct posX/posY, so the pixel coordinates and lift are refreshed
            // only after it.
            this.collideAll(map, width, height);
            this.tileX = this.posX >> 16;
            this.tileY = this.posY >> 16;
            this.liftTiles = this.liftFixed >> 16;
            // Runs the rest of the frame in the new waypoint direction within the same call. The
            // animation tick is taken back first so that time is not counted twice, and the
            // recursion stops once no overshoot remains.
            if (overshoot > 0) {
                this.animTick -= overshoot;
                this.update(overshoot, map);
            }
        } else if (this.category == 1 && this.respawnTimer <= 0) {
            // A stopped AI actor counts idle time as negative animTick. After a full second idle
            // outside an attack it re-plans, and it still checks for hits where it stands.
            if (this.animTick > 0) {
                this.animTick = 0;
            }

            this.animTick -= elapsed;
            if (this.animTick < -1000 && this.state != 3) {
                this.animTick = 0;
                this.resetMove();
            }

            this.hitCheckAt(this.posX, this.posY, this.liftFixed);
        }

        this.updateState(elapsed);
        if (this.category == 0) {
            this.checkTriggers();
            if (FantasyWarrior2_Evil.spawnTable != null) {
                this.checkPickups();
            }
        }

    }

    /**
     * Starts a new attack cycle in state 2. It does not restore health. It puts back baseSpeed,
     * undoing a charge's speed boost, starts shotCount at slotCount, re-arms subtype 15's
     * particles and draws a new windup.
     */
    public void respawn() {
        this.shotCount = this.slotCount;
        this.speed = this.baseSpeed;
        this.attackTimer = 0;
        this.state = 2;
        this.finished = false;
        this.stateTimer = 0;
        if (this.subtype == 15) {
            for(int i = 0; i < this.slotCount; ++i) {
                int particle = this.slots[i];
                Particles.state[particle] = 0;
            }
        }

        this.windup = this.baseDelay + (FantasyWarrior2_Evil.randomColor() & 2047) - 1024;
        if (this.subtype == 15) {
            this.windup = this.baseDelay;
        }

    }

    /**
     * Subtype-specific motion after the move. Subtypes 4/13 reappear where their first particle
     * ended. Subtype 7 counts down aiTimer. Subtype 15 releases its particles late in the attack,
     * and 1/11 play their jump. Subtypes 0 and 8 rise during the second half of an attack.
     */
    private void updateState(int elapsed) {
        if (this.subtype == 4 || this.subtype == 13) {
            int particle = this.slots[0];
            int particleState = Particles.state[particle];
            // After a shot, once the duration has passed and the first slot particle's state is 0,
            // the actor reappears at that particle's pixel, shifted down by half its image height.
            // stateTimer jumps to 100000 as a marker, and the cycle restarts duration/2 later: at
            // 100500 for a duration of 1000.
            if (this.stateTimer > this.duration && this.stateTimer < 100000 && particleState == 0) {
                this.setTile(Particles.pixelX[particle], Particles.pixelY[particle] + (this.imageHeight >> 1));
                this.active = true;
                this.stateTimer = 100000;
            } else if (this.stateTimer > 100000 + (this.duration >> 1)) {
                this.respawn();
                this.resetMove();
            }
        } else if (this.subtype != 0 && this.subtype != 8) {
            if (this.subtype == 7 && this.state != 3) {
                // In the last 1000 ms of aiTimer the actor stops pressing keys. Inside the windup
                // window it picks a destination, which in mode 3 is a direct jump.
                if (this.aiTimer > 0) {
                    if (this.aiTimer <= 1000) {
                        this.clearKeys();
                    }

                    if (this.isWindingUp()) {
                        this.pickDestination();
                    }

                    this.aiTimer -= elapsed;
                }
            } else if (this.subtype == 15) {
                // Past the duration, Particles.finished receives the milliseconds elapsed since
                // then, and every slot particle is set to state 1.
                if (this.state == 3 && this.stateTimer > this.duration) {
                    Particles.finished = this.stateTimer - this.duration;

                    for(int i = 0; i < this.slotCount; ++i) {
                        int particle = this.slots[i];
                        Particles.state[particle] = 1;
                    }
                }
            } else if (this.subtype == 1 || this.subtype == 11) {
                if (this.subtype == 11) {
                    this.waitTimer -= elapsed * 5;
                }

                // The actor waits at the start for duration ms, then moves linearly over the rest
                // of moveDuration. With startX 100, moveDx 60, duration 500, moveDuration 1500 and
                // moveElapsed 1000, progress is 500 and span 1000, so x = 130.
                if (this.state == 3) {
                    int x = this.startX;
                    int y = this.startY;
                    int progress = this.moveElapsed - this.duration;
                    if (progress > 0) {
                        int span = this.moveDuration - this.duration;
                        x += this.moveDx * progress / span;
                        y += this.moveDy * progress / span;
                        int hops = 1;
                        int amplitude = 1;
                        if (this.subtype == 11) {
                            amplitude = 2;
                            // Subtype 11 makes several hops, one per 50 × imageHeight ms of span,
                            // plus one. A span of 1000 with imageHeight 10 gives 3 hops, and each
                            // new hop calls markSpawn.
                            hops = span / (this.imageHeight * 50) + 1;
                            if (progress * hops / span > this.hitCount) {
                                ++this.hitCount;
                                this.markSpawn();
                            }
                        }

                        // The sine argument runs from 0 to 256 × hops over the span. Its absolute
                        // value gives one arc per hop, scaled by the image height, twice as high
                        // for subtype 11.
                        this.liftFixed = Math.abs(FantasyWarrior2_Evil.sin((progress * hops << 8) / span) * this.imageHeight * amplitude);
                        this.liftTiles = this.liftFixed >> 16;
                    }

                    this.tileX = x;
                    this.tileY = y;
                    this.posX = x << 16;
                    this.posY = y << 16;
                    this.moveElapsed += elapsed;
                    // On landing the actor snaps to the landing point, ends the attack through
                    // respawn and drops to the ground.
                    if (this.moveElapsed >= this.moveDuration) {
                        this.tileX = this.wanderX;
                        this.tileY = this.wanderY;
                        this.posX = this.wanderX << 16;
                        this.posY = this.wanderY << 16;
                        this.clearKeys();
                        this.respawn();
                        this.liftFixed = 0;
                        this.liftTiles = 0;
                        this.hitCount = 0;
                        if (this.subtype == 11) {
                            this.markSpawn();
                        }
                    }

                    if (this.subtype == 11) {
                        Stage player = FantasyWarrior2_Evil.player;
                        // While the mark is live, a living player within 30 pixels of it on both
                        // axes is held for 2080 ms with its keys cleared.
                        if (this.waitTimer > 0 && player.isAlive() && Math.abs(this.markX - player.tileX) < 31 && Math.abs(this.markY - player.tileY) < 31) {
                            player.respawnTimer = 2080;
                            player.clearKeys();
                        }
                    }
                }
            }
        } else {
            // Subtypes 0 and 8 stay on the ground until half the attack duration has passed, then
            // rise by an eighth of the image height: 4 pixels for a 32-pixel image.
            this.liftTiles = 0;
            this.liftFixed = 0;
            if (this.stateTimer > this.duration >> 1) {
                this.liftTiles = this.imageHeight >> 3;
                this.liftFixed = this.liftTiles << 16;
            }
        }

        // This bob replaces any lift set above for these subtypes.
        if (this.subtype == 7 || this.subtype == 4 || this.subtype == 15) {
            this.updateBob(1);
        }

    }

    /**
     * Bobs with the global time slowed by shift, phased by gridX × 128 so actors bob out of step.
     * amplitude << 15 adds half the amplitude, in 16.16, to the halved sine term.
     */
    void updateBob(int shift) {
        int phase = (FantasyWarrior2_Evil.globalTime >> shift) + (this.gridX << 7);
        int amplitude = this.imageHeight >> 2;
        this.liftFixed = (FantasyWarrior2_Evil.sin(phase) * amplitude >> 1) + (amplitude << 15);
        this.liftTiles = this.liftFixed >> 16;
    }

    /**
     * Looks for the first enabled trigger whose required progress (byte 5 of its 6-byte record)
     * has been reached and whose box contains the actor. The box is 22 px square, or 14×18 px when
     * the kind byte is 5 or more, centred on the trigger tile. Enable flags are read at
     * currentLevel × 10 + i.
     */
    private void checkTriggers() {
        for(int i = 0; i < FantasyWarrior2_Evil.triggerCount; ++i) {
            if (FantasyWarrior2_Evil.triggerEnabled[FantasyWarrior2_Evil.currentLevel * 10 + i] == 1 && FantasyWarrior2_Evil.triggerData[i * 6 + 5] <= FantasyWarrior2_Evil.progress) {
                byte kind = FantasyWarrior2_Evil.triggerData[i * 6 + 2];
                int boxWidth = 1441792;
                int boxHeight = 1441792;
                if (kind >= 5) {
                    boxWidth = 917504;
                    boxHeight = 1179648;
                }

                // Subtraction binds tighter than the shift, so the offset is (tile - box) / 2. A
                // 22 px box starts 2.5 px before the tile and ends 2.5 px after it.
                int left = FantasyWarrior2_Evil.triggerData[i * 6 + 0] * 1114112 + (1114112 - boxWidth >> 1);
                int top = FantasyWarrior2_Evil.triggerData[i * 6 + 1] * 1114112 + (1114112 - boxHeight >> 1);
                // The edges are strict. An already reported index is skipped, and kind 3 counts
                // only while the class level at playerIndex is below 3.
                if (this.posX < left + boxWidth && this.posX > left && this.posY < top + boxHeight && this.posY > top && this.triggerIndex != i && (FantasyWarrior2_Evil.triggerData[i * 6 + 2] != 3 || FantasyWarrior2_Evil.classLevels[FantasyWarrior2_Evil.playerIndex] < 3)) {
                    this.triggerIndex = i;
                    return;
                }
            }
        }

    }

    /**
     * Each pickup has 8 bytes: a tile rectangle in bytes 0..3, a threshold in byte 5, a flag in
     * byte 6, and an availability flag in byte 7. The flag in byte 6 makes the threshold compare
     * with the level limit instead of progress. The first available match is claimed once by
     * clearing byte 7.
     */
    private void checkPickups() {
        int col = this.tileX / 17;
        int row = this.tileY / 17;

        for(int i = 0; i < FantasyWarrior2_Evil.spawnTable.length / 8; ++i) {
            if (FantasyWarrior2_Evil.spawnTable[i * 8 + 7] == 1) {
                boolean usesProgress = true;
                if (FantasyWarrior2_Evil.spawnTable[i * 8 + 6] == 1) {
                    usesProgress = false;
                }

                if (usesProgress && FantasyWarrior2_Evil.spawnTable[i * 8 + 5] >= FantasyWarrior2_Evil.progress || !usesProgress && FantasyWarrior2_Evil.spawnTable[i * 8 + 5] >= FantasyWarrior2_Evil.levelLimits[FantasyWarrior2_Evil.currentLevel]) {
                    byte left = FantasyWarrior2_Evil.spawnTable[i * 8];
                    byte top = FantasyWarrior2_Evil.spawnTable[i * 8 + 1];
                    byte width = FantasyWarrior2_Evil.spawnTable[i * 8 + 2];
                    byte height = FantasyWarrior2_Evil.spawnTable[i * 8 + 3];
                    if (col >= left && col < left + width && row >= top && row < top + height) {
                        this.targetIndex = i;
                        FantasyWarrior2_Evil.spawnTable[i * 8 + 7] = 0;
                        return;
                    }
                }
            }
        }

    }

    private boolean isWindingUp() {
        return !this.arrived && this.aiTimer < 500 && this.aiTimer > 0;
    }

    /**
     * Detects whether this frame carried the actor across its waypoint, X first, and snaps it
     * there. overshoot is the distance past the waypoint divided by the per-millisecond step.
     * Passing stepX by 5000 at dx 816 gives 6 ms. The actor then either pauses or chooses its next
     * step.
     */
    int resolveCollision(int dx, int dy) {
        int overshoot = 0;
        if (this.prevX < this.stepX && this.posX >= this.stepX || this.prevX > this.stepX && this.posX <= this.stepX) {
            if (dx != 0) {
                overshoot = Math.abs((this.posX - this.stepX) / dx);
            }

            this.posX = this.stepX;
            boolean paused = this.randomizeDelay();
            if (!paused) {
                this.chooseStep();
            }
        } else if (this.prevY > this.stepY && this.posY <= this.stepY || this.prevY < this.stepY && this.posY >= this.stepY) {
            if (dy != 0) {
                overshoot = Math.abs((this.posY - this.stepY) / dy);
            }

            this.posY = this.stepY;
            if (!this.randomizeDelay()) {
                this.chooseStep();
            }
        }

        return overshoot;
    }

    /**
     * In gameMode 0 the actor stops half of the time at a waypoint. It releases its keys for
     * 1000..1999 ms, after which tick picks a new destination.
     */
    private boolean randomizeDelay() {
        if (FantasyWarrior2_Evil.gameMode == 0 && (FantasyWarrior2_Evil.randomColor() & 1) == 0) {
            this.retargetTimer = 1000 + FantasyWarrior2_Evil.randomColor() % 1000;
            this.clearKeys();
            return true;
        } else {
            return false;
        }
    }

    /**
     * If another sprite with a different gridX is within 278528 (4.25 px) on both axes, the actor
     * picks a new destination. The check is skipped once pickDestination has run this tick.
     */
    private boolean avoidOthers() {
        if (this.pathDirty) {
            return false;
        } else {
            int count = FantasyWarrior2_Evil.spriteCount;

            for(int i = 0; i < count; ++i) {
                Stage other = FantasyWarrior2_Evil.sprites[i];
                if (this.gridX != other.gridX && Math.abs(this.posX - other.posX) < 278528 && Math.abs(this.posY - other.posY) < 278528) {
                    this.pickDestination();
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Steps one tile at a time along the axis with the larger distance, aiming at the centre of
     * the neighbouring tile. From tile 4 going right, stepX = 4 × 17 + 25.5 = 93.5 px, the centre
     * of tile 5, clamped to targetX. Leaving the bounds makes it pick a new destination instead.
     * On a detour it moves across to the target's column, then to the centre of the target's row.
     */
    private void chooseStep() {
        if (!this.avoidOthers()) {
            if (this.posX == this.targetX && this.posY == this.targetY) {
                this.resetMove();
            } else {
                this.clearKeys();
                if (!this.directTarget) {
                    int dx = this.targetX - this.posX;
                    int dy = this.targetY - this.posY;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        this.stepX = tileOf(this.posX);
                        if (dx > 0) {
                            if (this.stepX + 1 > this.maxTileX) {
                                this.pickDestination();
                            } else {
                                this.pressKey(1);
                                this.stepX *= 1114112;
                                this.stepX += 1671168;
                                if (this.stepX > this.targetX) {
                                    this.stepX = this.targetX;
                                }
                            }
                        } else if (this.stepX - 1 < this.minTileX) {
                            this.pickDestination();
                        } else {
                            this.pressKey(3);
                            this.stepX *= 1114112;
                            this.stepX -= 557056;
                            if (this.stepX < this.targetX) {
                                this.stepX = this.targetX;
                            }
                        }
                    } else if (dy != 0) {
                        this.stepY = tileOfRow(this.posY);
                        if (dy > 0) {
                            if (this.stepY + 1 > this.maxTileY) {
                                this.pickDestination();
                            } else {
                                this.pressKey(2);
                                this.stepY *= 1114112;
                                this.stepY += 1671168;
                            }
                        } else if (this.stepY - 1 < this.minTileY) {
                            this.pickDestination();
                        } else {
                            this.pressKey(0);
                            this.stepY *= 1114112;
                            this.stepY -= 557056;
                        }
                    }
                } else if (this.facing == 2 || this.facing == 1) {
                    this.stepX = tileOf(this.targetX) * 1114112;
                    // Going left, the waypoint is radius past the left edge of the column before
                    // the target's. Going right, it is two radii into the target's column. Both
                    // are clamped so they do not pass targetX.
                    if (this.targetX < this.posX) {
                        this.pressKey(3);
                        this.stepX -= 1114112 - this.radius;
                        if (this.stepX < this.targetX) {
                            this.stepX = this.targetX;
                        }
                    } else {
                        this.pressKey(1);
                        this.stepX += this.radius << 1;
                        if (this.stepX > this.targetX) {
                            this.stepX = this.targetX;
                        }
                    }
                } else {
                    this.stepY = tileOfRow(this.targetY) * 1114112;
                    if (this.targetY < this.posY) {
                        this.pressKey(0);
                    } else {
                        this.pressKey(2);
                    }

                    this.stepY += 557056;
                }
            }

        }
    }

    /**
     * Sets a detour waypoint and presses one key, horizontal if X differs, otherwise vertical. A
     * waypoint outside the bounds is pulled in to the centre of the edge tile.
     */
    private void moveTo(int x, int y) {
        this.clearKeys();
        this.stepX = x;
        this.stepY = y;
        this.directTarget = true;
        if (x != this.posX) {
            if (x < this.posX) {
                if (this.stepX < this.minTileX * 1114112) {
                    this.stepX = this.minTileX * 1114112 + 557056;
                }

                this.pressKey(3);
            } else {
                if (this.stepX > (this.maxTileX + 1) * 1114112) {
                    this.stepX = this.maxTileX * 1114112 + 557056;
                }

                this.pressKey(1);
            }
        } else if (y < this.posY) {
            if (this.stepY < this.minTileY * 1114112) {
                this.stepY = this.minTileY * 1114112 + 557056;
            }

            this.pressKey(0);
        } else {
            if (this.stepY > (this.maxTileY + 1) * 1114112) {
                this.stepY = this.maxTileY * 1114112 + 557056;
            }

            this.pressKey(2);
        }

    }

    /**
     * Clears the facing and detour flag, then lets chooseStep press the first key towards the new
     * target.
     */
    private void setTarget(int x, int y) {
        this.facing = -1;
        this.directTarget = false;
        this.targetX = x;
        this.targetY = y;
        this.chooseStep();
    }

    /**
     * In gameMode 1, targets the centre of the player's tile unless the actor already stands on
     * it. Returns whether a new target was set.
     */
    private boolean followPlayer() {
        Stage player = FantasyWarrior2_Evil.player;
        if (FantasyWarrior2_Evil.gameMode == 1) {
            int col = tileOf(this.posX);
            int playerCol = tileOf(player.posX);
            int row = tileOfRow(this.posY);
            int playerRow = tileOfRow(player.posY);
            if (col != playerCol || row != playerRow) {
                int destX = playerCol * 1114112 + 557056;
                int destY = playerRow * 1114112 + 557056;
                this.setTarget(destX, destY);
                return true;
            }
        }

        return false;
    }

    /**
     * Mode 0 chases the player when followPlayer allows, and otherwise picks a new spot only after
     * reaching the current one. Other modes always pick a new destination.
     */
    public void resetMove() {
        this.directTarget = false;
        if (this.mode == 0) {
            if (!this.followPlayer() && this.posX == this.targetX && this.posY == this.targetY) {
                this.pickDestination();
            }
        } else {
            this.pickDestination();
        }

    }

    /**
     * Per-frame entry point; respawnTimer is counted down for every category.
     */
    public void tick(int elapsed, byte[] map) {
        this.respawnTimer -= elapsed;
        if (this.category == 0) {
            if (!this.isAlive()) {
                this.recoilTimer = 0;
            }

            this.walking = false;
            this.update(elapsed, map);
        } else if (this.category == 1) {
            // Category 1 does nothing once its death has finished (state 4) or during global hit
            // stop.
            if (this.state == 4 || FantasyWarrior2_Evil.hitStop > 0) {
                return;
            }

            if (this.retargetTimer <= 0) {
                // Particles.unit shrinks as the attack runs: 3000 at stateTimer 0, 1900 at half
                // the windup. The particles sit 3/20 of a frame width in front of the facing side,
                // half the image height plus the lift above the feet.
                Particles.unit = 3000 - this.stateTimer * 2200 / this.windup;
                int x = this.posX - (this.frameCols << 16) * 3 / 20;
                int y = this.posY - (this.imageHeight << 15) - this.liftFixed;
                if (this.flipX) {
                    x = this.posX + (this.frameCols << 16) * 3 / 20;
                }

                for(int i = 0; i < this.slotCount; ++i) {
                    Particles.setPosition(x, y, this.slots[i]);
                }
            } else {
                // Runs out once after init. In gameMode 1 it re-plans unless attacking; otherwise
                // it picks a new destination.
                this.retargetTimer -= elapsed;
                if (this.retargetTimer <= 0) {
                    if (FantasyWarrior2_Evil.gameMode == 1) {
                        if (this.state != 3) {
                            this.resetMove();
                        }
                    } else {
                        this.pickDestination();
                    }
                }
            }

            if (this.isAlive()) {
                this.invulnTime -= elapsed;
                this.attackTimer += elapsed;
                // Cleared before update so avoidOthers can act once in this tick.
                this.pathDirty = false;
                this.update(elapsed, map);
            } else {
                // After 500 ms dead the state becomes 4, which makes tick return at the top, so
                // lives drops once.
                this.addDeathTime(elapsed);
            }

            if (FantasyWarrior2_Evil.gameMode == 0 && FantasyWarrior2_Evil.currentLevel == 25) {
                this.facing = 2;
            }
        } else if (this.subtype == 1) {
            this.updateBob(2);
        }

    }

    /**
     * Turns towards the player and aims from a point three quarters of the image height above its
     * feet. If the player is in range and in sight, it clears the locked values, knocks the player
     * back and deals damage. After a miss, pendingReset restarts the cycle at stateTimer 0 so it
     * strikes again after the next duration.
     */
    private void tryStartAttack() {
        Stage player = FantasyWarrior2_Evil.player;
        int playerRadius = player.radius;
        int playerHalfHeight = player.halfHeight;
        this.invulnTime = STUN_DURATION;
        this.flipX = true;
        if (player.posX < this.posX) {
            this.flipX = false;
        }

        this.facingLeft = this.flipX;
        this.hunting = true;
        int aimY = this.posY - (this.imageHeight * 3 << 14);
        if (this.isNearPlayer(this.posX, aimY) && this.hasLineOfSight(this.posX, aimY)) {
            this.hunting = false;
            FantasyWarrior2_Evil.lockedA = -1;
            FantasyWarrior2_Evil.lockedB = -1;
            FantasyWarrior2_Evil.lockedC = -1;
            this.knockBackFrom(player);
            player.takeHit(this.damage);
        } else if (this.pendingReset) {
            this.pendingReset = false;
            this.finished = false;
            this.stateTimer = 0;
        }

    }

    /**
     * Called each tick while dead; the state change at 500 ms ends the calls.
     */
    private void addDeathTime(int elapsed) {
        this.deathTimer += elapsed;
        if (this.deathTimer >= 500) {
            this.state = 4;
            FantasyWarrior2_Evil.lives--;
        }

    }

    /**
     * Masks the byte to 0..255 before the table lookup. Collision treats type 1 as solid, and
     * searches treat type 0 as open.
     */
    public static int toTile(byte tile) {
        return FantasyWarrior2_Evil.tileTypes[tile & 255];
    }

    /**
     * Builds a body box centred half the image height above (x, y). Category 0 hits every
     * overlapping live, active sprite not yet hit this frame, and skips those whose aiTimer is
     * inside 1..1000. It then tests npc boxes only while walking. Category 1 in gameMode 1 starts
     * attacks or deals charge contact damage; in other modes it tags the player on contact.
     */
    private void hitCheckAt(int x, int y, int lift) {
        int bodyY = y - (this.imageHeight << 15);
        int boxX = x - this.radius;
        int boxY = bodyY - this.halfHeight;
        int boxWidth = this.radius << 1;
        int boxHeight = this.halfHeight << 1;
        int height = lift >> 16;
        if (this.category == 0) {
            if (this.walking) {
                int count = FantasyWarrior2_Evil.spriteCount;

                for(int i = 0; i < count; ++i) {
                    Stage other = FantasyWarrior2_Evil.sprites[i];
                    if (other.state != 4 && overlaps(boxX, boxY, boxWidth, boxHeight, other) && other.isAlive() && other.active && !other.hitThisFrame && (other.aiTimer <= 0 || other.aiTimer > 1000)) {
                        this.attackOther(other);
                        other.hitThisFrame = true;
                    }
                }

                // These arguments equal the original x and y.
                this.checkHitBoxes(boxX + this.radius, boxY + (this.halfHeight + (this.imageHeight << 15)));
                return;
            }
        } else {
            Stage player = FantasyWarrior2_Evil.player;
            if (FantasyWarrior2_Evil.gameMode == 1) {
                if (this.attackTimer >= this.windup) {
                    if (this.behavior == 0) {
                        if (this.state != 3) {
                            int aimY = bodyY - (this.imageHeight << 14);
                            // Behavior 0 starts hunting when the player is within range of a point
                            // three quarters of the image height above the feet, or pendingReset
                            // is set, and that point can see the player.
                            if ((this.isNearPlayer(x, aimY) || this.pendingReset) && this.hasLineOfSight(x, aimY)) {
                                this.startHunt();
                            }
                        }
                    } else if (this.behavior == 1) {
                        if (this.state != 3) {
                            // When a charge starts, subtypes 1/11 plan a jump; others double their
                            // speed, quadruple it for subtype 15, and switch to mode 0 to chase
                            // the player.
                            this.state = 3;
                            if (this.subtype != 1 && this.subtype != 11) {
                                if (this.subtype == 15) {
                                    this.speed <<= 2;
                                    this.mode = 0;
                                } else {
                                    this.speed <<= 1;
                                    this.mode = 0;
                                }
                            } else {
                                this.findRetreat();
                            }

                            if (this.subtype == 15) {
                                Particles.finished = 0;
                            }

                            this.startHunt();
                        } else if (!this.hitThisFrame && overlaps(boxX, boxY, boxWidth, boxHeight, player) && (this.subtype != 1 && this.subtype != 11 || height < this.imageHeight)) {
                            player.takeHit(this.damage);
                            FantasyWarrior2_Evil.lockedA = -1;
                            FantasyWarrior2_Evil.lockedB = -1;
                            FantasyWarrior2_Evil.lockedC = -1;
                            this.knockBackFrom(player);
                            this.hitThisFrame = true;
                        }
                    } else if (this.state != 3 && (this.aiTimer <= 0 || this.aiTimer > 1000) && this.isNearPlayer(x, bodyY) && this.findLoadedProjectile() != -1) {
                        this.startHunt();
                        this.reloadCounter = 0;
                    }
                }
            } else if (overlaps(boxX, boxY, boxWidth, boxHeight, player) && !player.isCooling()) {
                player.gridY = this.gridY;
                player.ownerId = this.gridX;
            }
        }

    }

    /**
     * Pushes this actor out of the other on the side it came from. Moving left (0), it is placed
     * just to the right. Moving right (3), just to the left. Moving up (1), it goes 742740 (two
     * thirds of a tile) below. Otherwise it goes above by the other's full height.
     */
    private void followTarget(Stage other) {
        if (this.facing == 0) {
            this.posX = other.posX + other.radius + this.radius;
        } else if (this.facing == 3) {
            this.posX = other.posX - other.radius - this.radius;
        } else if (this.facing == 1) {
            this.posY = other.posY + 742740;
        } else {
            this.posY = other.posY - (other.halfHeight << 1);
        }

    }

    /**
     * Tests the point (x, y), with this actor's radius, against npcs that exist at the current
     * progress. Each npc's range row holds the current entry index, then 3-byte from/to records. A
     * hit pushes this actor back through followTarget. Subtypes 7 and 8 are not tested.
     */
    private void checkHitBoxes(int x, int y) {
        int count = FantasyWarrior2_Evil.npcCount;
        int radius = this.radius;
        int halfHeight = this.halfHeight;

        for(int i = 0; i < count; ++i) {
            Stage npc = FantasyWarrior2_Evil.npcs[i];
            if (!npc.hitThisFrame && npc.subtype != 7 && npc.subtype != 8) {
                byte[] ranges = FantasyWarrior2_Evil.npcRanges[i];
                byte current = ranges[0];
                byte from = ranges[1 + current * 3 + 0];
                byte to = ranges[1 + current * 3 + 1];
                if (FantasyWarrior2_Evil.progress >= from && FantasyWarrior2_Evil.progress < to && x - radius < npc.posX + npc.radius && x + radius > npc.posX - npc.radius && y > npc.posY - (npc.halfHeight << 1) && y < npc.posY + 371370) {
                    this.followTarget(npc);
                    npc.hitThisFrame = true;
                }
            }
        }

    }

    private boolean hasLineOfSight(int x, int y) {
        Stage player = FantasyWarrior2_Evil.player;
        int dx = player.posX - x;
        int dy = player.posY - y;
        // Samples 2^shift evenly spaced points from one step past (x, y) up to the player's
        // position. Any point on a tile whose type is not 0 blocks the view.
        int shift = FantasyWarrior2_Evil.distanceBand(dx, dy);
        int incX = dx >> shift;
        int incY = dy >> shift;
        int curX = x + incX;
        int curY = y + incY;
        int width = FantasyWarrior2_Evil.mapWidth;
        byte[] map = FantasyWarrior2_Evil.tileMap;

        for(int n = 1 << shift; n >= 1; --n) {
            if (toTile(map[tileOf(curX) + tileOfRow(curY) * width]) != 0) {
                return false;
            }

            curX += incX;
            curY += incY;
        }

        return true;
    }

    /**
     * Marks a point 3 pixels above the current pixel for 900 units of waitTimer and plays the
     * sound.
     */
    private void markSpawn() {
        this.waitTimer = 900;
        this.markX = this.tileX;
        this.markY = this.tileY - 3;
        FantasyWarrior2_Evil.playSound(-1);
    }

    /**
     * With ownerId at -1, the contact only records the other's grid values once the cooldown has
     * run out. When the other is open to a hit, the listed conditions pass. Damage is then dealt
     * only while its lift is below this image height, scaled up by the weapon class level.
     * Otherwise this actor takes the other's damage and is knocked back.
     */
    public void attackOther(Stage other) {
        if (this.ownerId == -1) {
            if (!this.isCooling()) {
                this.gridY = other.gridY;
                this.ownerId = other.gridX;
            }
        } else if (!FantasyWarrior2_Evil.isInvincible() && (other.behavior != 1 || (other.state != 3 || other.stateTimer <= other.duration) && (other.subtype != 14 || other.respawnTimer > 0) || (other.subtype == 1 || other.subtype == 11) && other.liftTiles >= this.imageHeight || FantasyWarrior2_Evil.lockedC >= 0)) {
            if (other.liftTiles < this.imageHeight) {
                if (FantasyWarrior2_Evil.bounceTimer <= 0) {
                    this.knockBackFrom(other);
                }

                int hit = this.damage;
                // Class level 2 adds half and level 3 doubles: 10 damage becomes 15 or 20.
                if (FantasyWarrior2_Evil.classLevels[FantasyWarrior2_Evil.weaponIndex] == 2) {
                    hit += hit >> 1;
                } else if (FantasyWarrior2_Evil.classLevels[FantasyWarrior2_Evil.weaponIndex] == 3) {
                    hit <<= 1;
                }

                other.takeHit(hit);
            }
        } else {
            this.takeHit(other.damage);
            FantasyWarrior2_Evil.lockedA = -1;
            FantasyWarrior2_Evil.lockedB = -1;
            FantasyWarrior2_Evil.lockedC = -1;
            this.knockBackFrom(this);
        }

    }

    /**
     * Stops both actors and drives them apart along this actor's facing. The other is pushed ahead
     * at 5984 per ms for 200 ms, about 18 px. This actor backs off at 2720 per ms for 300 ms,
     * about 12 px. A category 0 other is not shown in its recoil pose. With facing -1 no velocity
     * is set, but the timers still run.
     */
    public void knockBackFrom(Stage other) {
        this.vx = 0;
        this.vy = 0;
        this.recoilTimer = 300;
        this.recoiling = true;
        if (other.category == 0) {
            other.recoiling = false;
        }

        this.clearKeys();
        other.vx = 0;
        other.vy = 0;
        other.recoilTimer = 200;
        other.clearKeys();
        if (this.facing == 0) {
            other.vx = -5984;
            this.vx = 2720;
        } else if (this.facing == 3) {
            other.vx = 5984;
            this.vx = -2720;
        } else if (this.facing == 1) {
            other.vy = -5984;
            this.vy = 2720;
        } else if (this.facing == 2) {
            other.vy = 5984;
            this.vy = -2720;
        }

    }

    /**
     * Direction codes match facing: 0 pushes left, 3 right, 1 up, 2 down. 200 ms at 5440 per ms
     * comes to just under one tile.
     */
    public void knockBackDir(int direction) {
        this.vx = 0;
        this.vy = 0;
        this.recoilTimer = 200;
        this.clearKeys();
        if (direction == 0) {
            this.vx = -5440;
        } else if (direction == 3) {
            this.vx = 5440;
        } else if (direction == 1) {
            this.vy = -5440;
        } else if (direction == 2) {
            this.vy = 5440;
        }

    }

    /**
     * Refused, returning false, while dead or cooling. A non-zero hit is scaled down at random,
     * rounded, and reduced by a quarter for category 0 when the armour byte is set. Enemies may
     * have their next attack brought forward, and the result is never below 1. Health drops and a
     * killing hit releases the slot particles. Any accepted hit returns true.
     */
    public boolean takeHit(int amount) {
        if (this.isAlive() && !this.isCooling()) {
            if (this.category == 0) {
                FantasyWarrior2_Evil.playSound(-1);
            } else {
                FantasyWarrior2_Evil.playSound(-1);
            }

            // A zero amount skips scaling and does not start the cooldown, but still triggers the
            // flash and the death check.
            if (amount != 0) {
                // Scale by a random factor of 192..255 / 256 and round to nearest.
                int scaled = amount * ((FantasyWarrior2_Evil.randomColor() & 63) + 192);
                int whole = scaled >> 8 << 8;
                // With amount 10 and random factor 192: 1920 leaves a remainder of 128, rounds up
                // to 2048 and gives 8. Armour then removes 8 >> 2, leaving 6.
                if (scaled - whole >= 128) {
                    scaled = whole + 256;
                }

                amount = scaled >> 8;
                if (this.category == 0) {
                    if (FantasyWarrior2_Evil.triggerData[FantasyWarrior2_Evil.armorIndex] != 0) {
                        amount -= amount >> 2;
                    }

                    if (FantasyWarrior2_Evil.isInvincible()) {
                        amount = this.maxHealth;
                    }

                    this.cooldown = 1500;
                } else {
                    // Subtype 6 reacts three times in four, setting attackTimer to 14/16 of windup
                    // with pendingReset. Other idle enemies react 6 times in 16, without the flag.
                    if (this.subtype == 6 && (FantasyWarrior2_Evil.randomColor() & 3) != 0) {
                        this.attackTimer = this.windup * 14 >> 4;
                        this.pendingReset = true;
                    } else if (this.state != 3 && this.respawnTimer <= 0 && (FantasyWarrior2_Evil.randomColor() & 15) < 6) {
                        this.attackTimer = this.windup * 14 >> 4;
                    }

                    this.cooldown = 750;
                }

                if (amount == 0) {
                    amount = 1;
                }
            }

            this.health -= amount;
            this.knockback = -amount;
            this.hitFlashTimer = KNOCKBACK_DURATION;
            if (!this.isAlive()) {
                for(int i = 0; i < this.slotsUsed; ++i) {
                    Particles.state[this.slots[i]] = 2;
                }

                if (this.category == 0) {
                    this.respawnTimer = 2000;
                    FantasyWarrior2_Evil.lockedA = -1;
                    FantasyWarrior2_Evil.lockedB = -1;
                } else {
                    FantasyWarrior2_Evil.playSound(-1);
                }

                this.stateTimer = 0;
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
     * energyAmount is min(amount, 6) × 300, so 4 gives 1200. Health grows by the full amount, and
     * nothing here limits it to maxHealth.
     */
    public void gainEnergy(int amount) {
        FantasyWarrior2_Evil.energyAmount = amount;
        if (amount > 6) {
            FantasyWarrior2_Evil.energyAmount = 6;
        }

        FantasyWarrior2_Evil.energyAmount *= 300;
        this.health += amount;
        this.knockback = amount;
        this.hitFlashTimer = KNOCKBACK_DURATION;
    }

    /**
     * Replays the move from the previous position in 2^shift sub-steps. Each step runs hitCheckAt
     * and tests the solid cells spanned by the body in the current row. Crossing a cell's side
     * blocks X, unless a free cell above or below is near enough to slide into. Crossing a row
     * edge blocks Y the same way, with sideways sliding within half a tile. A blocked axis stops
     * for the remaining steps.
     */
    private void collideAll(byte[] map, int width, int height) {
        int cells = height * width;
        boolean blockedX = false;
        boolean blockedY = false;
        int hitIndex = -1;
        int hitCol = 0;
        int hitRow = 0;
        int moveX = this.posX - this.prevX;
        int moveY = this.posY - this.prevY;
        int moveLift = this.liftFixed - this.prevLift;
        int shift = FantasyWarrior2_Evil.distanceBand(moveX, moveY);
        int incX = moveX >> shift;
        int incY = moveY >> shift;
        int incLift = moveLift >> shift;
        int baseX = this.prevX;
        int baseY = this.prevY;
        int baseLift = this.prevLift;
        // Moving up tests a point a third of a tile above the feet; 371370 is about 1/3 of
        // 1114112.
        if (incY < 0) {
            baseY -= 371370;
        }

        int lastX = baseX;
        int lastY = baseY;
        int curX = baseX + incX;
        int curY = baseY + incY;
        int curLift = baseLift + incLift;

        for(int n = 1 << shift; n >= 1; --n) {
            this.hitCheckAt(curX, curY, curLift);
            int leftCol = tileOf(curX - this.radius);
            int rightCol = tileOf(curX + this.radius);
            int row = tileOfRow(curY);
            int rowTop = row * 1114112;
            int rowBottom = rowTop + 1114112;
            int rowStart = row * width;
            if (rowStart >= 0 && rowStart < cells) {
                for(int col = leftCol; col <= rightCol; ++col) {
                    if (col >= 0 && col < width) {
                        int cell = rowStart + col;
                        if (toTile(map[cell]) == 1) {
                            int cellLeft = col * 1114112;
                            int cellRight = cellLeft + 1114112;
                            if (lastX + this.radius <= cellLeft && curX + this.radius > cellLeft || lastX - this.radius >= cellRight && curX - this.radius < cellRight) {
                                // Corner sliding: when X hits the top half of a solid cell with
                                // open space above, the actor is lifted onto rowTop - 1 instead of
                                // being stopped. rowStart >= width guarantees the row above
                                // exists.
                                if (rowStart >= width && toTile(map[cell - width]) != 1 && curY < rowTop + 557056 && curY >= rowTop) {
                                    incY = 0;
                                    this.posY = rowTop - 1;
                                } else if (rowStart < cells - width && toTile(map[cell + width]) != 1 && curY > rowBottom - 371370) {
                                    incY = 0;
                                    this.posY = rowBottom + 1 + 371370;
                                } else {
                                    if (lastX + this.radius <= cellLeft) {
                                        this.posX = cellLeft - (this.radius + 1);
                                    } else {
                                        this.posX = cellRight + this.radius + 1;
                                    }

                                    if (!blockedY) {
                                        hitRow = row;
                                        hitCol = col;
                                        hitIndex = cell;
                                        blockedX = true;
                                    }

                                    incX = 0;
                                }
                            }

                            int edgeRight = curX + this.radius;
                            int edgeLeft = curX - this.radius;
                            // The row boundary was crossed this step. The rowBottom + 371371
                            // result puts the feet below the cell plus the head offset, and only
                            // that upward bump calls checkTileEvent.
                            if (lastY <= rowTop && curY > rowTop || lastY >= rowBottom && curY < rowBottom) {
                                if (col > 0 && toTile(map[cell - 1]) != 1 && edgeRight < cellLeft + 557056 && edgeRight >= cellLeft) {
                                    incX = 0;
                                    this.posX = cellLeft - (this.radius + 1);
                                } else if (col < width - 1 && toTile(map[cell + 1]) != 1 && edgeLeft > cellRight - 557056 && edgeLeft <= cellRight) {
                                    incX = 0;
                                    this.posX = cellRight + this.radius + 1;
                                } else {
                                    if (lastY <= rowTop) {
                                        this.posY = rowTop - 1;
                                    } else {
                                        this.posY = rowBottom + 371371;
                                        this.checkTileEvent(col, row);
                                    }

                                    if (!blockedX) {
                                        hitRow = row;
                                        hitCol = col;
                                        hitIndex = cell;
                                        blockedY = true;
                                    }

                                    incY = 0;
                                }
                            }
                        } else if (cell >= width && toTile(map[cell - width]) == 1 && incX != 0 && curY - rowTop < 371370) {
                            if (!blockedX) {
                                hitRow = row;
                                hitCol = col;
                                hitIndex = cell;
                                blockedY = true;
                            }

                            incY = 0;
                            this.posY = rowTop + 371371;
                        }
                    }
                }
            }

            lastX = curX;
            lastY = curY;
            curX += incX;
            curY += incY;
            curLift += incLift;
        }

        // A category 1 actor that hit a wall in gameMode 1 while not recoiling detours around the
        // wall with moveTo. A wall at the map border, or an active detour, makes it re-plan. In
        // other modes any block picks a new destination.
        if (this.category == 1) {
            if (FantasyWarrior2_Evil.gameMode == 1) {
                if (this.recoilTimer == 0 && (blockedX || blockedY)) {
                    if (!this.directTarget && hitCol != 0 && hitCol != width - 1 && hitRow > 2 && hitRow != height - 1) {
                        if (blockedX) {
                            int edgeY = this.findEdgeX(hitIndex, hitRow, map, width);
                            this.moveTo(this.posX, edgeY);
                        } else {
                            this.moveTo(this.findEdgeY(hitIndex, hitCol, map), this.posY);
                        }
                    } else {
                        this.resetMove();
                    }
                }
            } else if (blockedX || blockedY) {
                this.pickDestination();
            }
        }

    }

    /**
     * Counts solid cells down and up the column from the hit cell and returns the centre Y of the
     * first open row on the shorter side; ties go down. Reaching the map bottom sets below to 2^30
     * so up is chosen, and reaching the map top sets above likewise. With solid rows 3..6 and a
     * hit at 5, below is 2 and above 3, giving row 7.
     */
    private int findEdgeX(int index, int row, byte[] map, int width) {
        int below = 0;
        int above = 0;
        int cursor = index;
        int limit = FantasyWarrior2_Evil.mapHeight * width;

        while(toTile(map[cursor]) == 1) {
            cursor += width;
            if (cursor >= limit) {
                below = 1073741824;
                break;
            }

            ++below;
        }

        cursor = index;

        while(toTile(map[cursor]) == 1) {
            cursor -= width;
            if (cursor < 0) {
                above = 1073741824;
                break;
            }

            ++above;
        }

        int edgeRow;
        if (below <= above) {
            edgeRow = row + below;
        } else {
            edgeRow = row - above;
        }

        return edgeRow * 1114112 + 557056;
    }

    /**
     * Scans the row rightwards and leftwards until stepTiles open cells have been passed, which
     * need not be consecutive, counting cells scanned. The side with fewer cells wins, with ties
     * going right. The result is pushed out by radius from that cell boundary.
     */
    private int findEdgeY(int index, int col, byte[] map) {
        int right = 0;
        int left = 0;
        int cursor = index;
        int free = 0;

        while(free < this.stepTiles) {
            if (toTile(map[cursor]) == 0) {
                ++free;
            }

            ++cursor;
            ++right;
        }

        cursor = index;
        free = 0;

        while(free < this.stepTiles) {
            if (toTile(map[cursor]) == 0) {
                ++free;
            }

            --cursor;
            ++left;
        }

        int edgeX;
        if (right <= left) {
            edgeX = (col + right) * 1114112 + this.radius;
        } else {
            --left;
            edgeX = (col - left) * 1114112 - this.radius;
        }

        return edgeX;
    }

    /**
     * Looks up the bumped cell in the 6-byte edge table: column, row, drop type, a skipped byte,
     * kind, required progress. dropKind is always recorded. Below the required progress, a kind
     * under 2 sets alerted and dropType and stops. Once the progress is reached, expired is set
     * instead.
     */
    private void checkTileEvent(int col, int row) {
        int end = FantasyWarrior2_Evil.edgeCount * 6;
        byte[] table = FantasyWarrior2_Evil.edgeTable;

        for(int i = 0; i < end; i += 6) {
            if (col == table[i + 0] && row == table[i + 1]) {
                this.dropKind = table[i + 4];
                byte required = table[i + 5];
                if (FantasyWarrior2_Evil.progress < required) {
                    if (this.dropKind < 2) {
                        this.alerted = true;
                        this.dropType = table[i + 2];
                        return;
                    }
                } else {
                    this.expired = true;
                }
            }
        }

    }

    /**
     * Lift changes count as movement, so bobbing actors advance animTick and run collision even
     * while standing.
     */
    private boolean isMoving() {
        return this.posX != this.prevX || this.posY != this.prevY || this.liftFixed != this.prevLift;
    }

    private void startHunt() {
        this.state = 3;
        this.resetAim();
    }

    /**
     * Making target and waypoint the current position leaves the actor standing for the attack.
     */
    private void resetAim() {
        this.clearKeys();
        this.stateTimer = 0;
        this.targetX = this.posX;
        this.targetY = this.posY;
        this.stepX = this.posX;
        this.stepY = this.posY;
    }

    /**
     * Returns the first slot, from index 0, whose particle is ready, but only while fewer shots
     * have been fired than slots are in use.
     */
    private int findLoadedProjectile() {
        if (this.shotCount < this.slotsUsed) {
            for(int i = 0; i < this.slotsUsed; ++i) {
                int particle = this.slots[i];
                if (Particles.ready[particle]) {
                    return particle;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Launches a ready particle from a subtype-specific point on the body towards the player's
     * pixel X and body centre. Subtypes 4 and 13 become inactive until updateState brings them
     * back. After the last shot the cycle is marked finished.
     */
    private void fireProjectile() {
        int particle = this.findLoadedProjectile();
        if (particle != -1) {
            if (this.subtype == 7) {
                Particles.setPosition(this.posX - (this.frameCols << 16) * 9 / 20, this.posY - (this.imageHeight << 16) * 9 / 10 - this.liftFixed, particle);
            } else if (this.subtype == 2) {
                Particles.setPosition(this.posX, this.posY - (this.imageHeight << 16), particle);
            } else if (this.subtype == 12) {
                Particles.setPosition(this.posX - (this.frameCols << 14), this.posY - (this.imageHeight << 13), particle);
            } else if (this.subtype == 13) {
                Particles.drag = 5;
                Particles.shiftBits = 1;
                Particles.setPosition(this.posX, this.posY - (this.imageHeight << 15), particle);
            } else if (this.subtype == 4) {
                Particles.drag = 2;
                Particles.shiftBits = 1;
                Particles.setPosition(this.posX, this.posY - (this.imageHeight << 15) - this.liftFixed, particle);
            }

            // The Y aimed at is half the player's image height above its feet.
            Particles.launch(FantasyWarrior2_Evil.player.tileX, playerFeetY() >> 16, this.projectileType, particle);
            if (this.subtype == 4 || this.subtype == 13) {
                this.active = false;
            }

            FantasyWarrior2_Evil.playSound(-1);
            ++this.shotCount;
            if (this.shotCount == this.slotsUsed) {
                this.finished = true;
            }
        }

    }

    /**
     * Tries random rows and columns, for non-negative random values from column 1 to width-2 and
     * from row 2 to height-2. It stops when stepTiles cells from the column are not solid, and
     * tries again otherwise. Column 4 with stepTiles 2 in row 6 gives landing pixel (85, 110).
     */
    private void findSpawn() {
        int free = 0;
        int width = FantasyWarrior2_Evil.mapWidth;
        byte[] map = FantasyWarrior2_Evil.tileMap;
        int col = FantasyWarrior2_Evil.randomColor() % (width - 2);
        int row = FantasyWarrior2_Evil.randomColor() % (FantasyWarrior2_Evil.mapHeight - 2 - 1);
        ++col;
        row += 2;
        int rowStart = row * width;

        for(int x = col; x < col + this.stepTiles; ++x) {
            if (toTile(map[x + rowStart]) != 1) {
                ++free;
            }
        }

        if (free >= this.stepTiles) {
            this.wanderX = col * 17 + (this.stepTiles * 17 >> 1);
            this.wanderY = rowStart / width * 17 + 8;
        } else {
            this.findSpawn();
        }

    }

    /**
     * Looks for a landing span of stepTiles non-solid cells at the player's tile. Pass 0 checks
     * the player's column, pass 1 one column either side, and passes 2 and 3 the rows above and
     * below with the same offsets. Stopping at the first fit, it falls back to findSpawn if the
     * landing point did not change, then sizes the jump.
     */
    private void findRetreat() {
        this.moveElapsed = 0;
        this.startX = this.tileX;
        this.startY = this.tileY;
        Stage player = FantasyWarrior2_Evil.player;
        int width = FantasyWarrior2_Evil.mapWidth;
        int col = tileOf(player.posX);
        int row = tileOfRow(player.posY);
        byte[] map = FantasyWarrior2_Evil.tileMap;
        int lastRow = FantasyWarrior2_Evil.mapHeight - 1;
        // The bottom row is moved up one so the below-row pass stays inside the map.
        if (row == lastRow) {
            row = lastRow - 1;
        }

        int rowStart = row * width;
        int oldWanderX = this.wanderX;
        int oldWanderY = this.wanderY;
        int rowOffset = 0;
        int low = 0;
        int high = 0;

        for(int pass = 0; pass < 4; ++pass) {
            if (pass == 1) {
                low = -1;
                high = 1;
            } else if (pass == 2) {
                rowOffset = -width;
            } else if (pass == 3) {
                rowOffset = width;
            }

            for(int offset = low; offset <= high; ++offset) {
                int free = 0;

                for(int x = col; x < col + this.stepTiles; ++x) {
                    if (toTile(map[x + rowStart + rowOffset + offset]) != 1) {
                        ++free;
                    }
                }

                if (free >= this.stepTiles) {
                    this.wanderX = (col + offset) * 17 + this.stepTiles * 8;
                    this.wanderY = (rowStart + rowOffset) / width * 17 + 8;
                    offset = high + 1;
                    pass = 4;
                }
            }
        }

        if (oldWanderX == this.wanderX && oldWanderY == this.wanderY) {
            this.findSpawn();
        }

        int dx = this.wanderX - this.tileX;
        int dy = this.wanderY - this.tileY;
        this.moveDx = dx;
        this.moveDy = dy;
        // Jump time is distanceBandOf × 16 plus 1000 ms; updateState spends the first duration ms
        // of it waiting.
        this.moveDuration = FantasyWarrior2_Evil.distanceBandOf(dx, dy) << 4;
        this.moveDuration += 1000;
    }

    /**
     * Compares the box with a body of 2 × radius by 2 × halfHeight, centred half the other's
     * image height above its feet. Each axis is strict on the box's low side and inclusive on its
     * high side.
     */
    public static boolean overlaps(int x, int y, int width, int height, Stage other) {
        int radius = other.radius;
        if (x < other.posX + radius && x + width >= other.posX - radius) {
            radius = other.halfHeight;
            int centerY = other.posY - (other.imageHeight << 15);
            if (y < centerY + radius && y + height >= centerY - radius) {
                return true;
            }
        }

        return false;
    }

    /**
     * Square range test against the player's body centre, each axis strictly below attackRange.
     */
    private boolean isNearPlayer(int x, int y) {
        return Math.abs(FantasyWarrior2_Evil.player.posX - x) < this.attackRange && Math.abs(playerFeetY() - y) < this.attackRange;
    }

    /**
     * Returns a point half the player's image height above its position, despite the name.
     */
    public static int playerFeetY() {
        Stage player = FantasyWarrior2_Evil.player;
        return player.posY - (player.imageHeight << 15);
    }

    static {
        // From index 2 on, entries are one lower than the index, so subtypes 0 and 1 share the
        // first FRAME_SIZES entry.
        LEVEL_INDEX = new int[]{0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
        FRAME_TABLE = new int[]{31, 33, 38, 37, 36, 35, 32, 31, 38, 35, 34, 41, 42, 6, 39, 6, 28, 46, 48};
        ANIM_MAP = new int[]{-1, -1, -1, -1, -1, -1, -1, 69, 70, 71, -1, -1, -1, 72, -1, -1, -1, -1, -1};
        FRAME_SIZES = new int[]{5, 6, 14, 3, 12, 12, 6, 5, 14, 12, 5, 4, 4, 23, 14, 23, 13, 5, 5};
    }
}
