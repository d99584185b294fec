/**
 * This class is responsible for handling particle effects.
 */

public final class Particles {
	
	//Particle states.
	public static final byte PARTICLE_SPAWNED		= 0;
	public static final byte PARTICLE_FIRED			= 1;
	public static final byte PARTICLE_FINISHED	= 2;
	
	//Particle types.
	public static final byte TYPE_PLAYER_FIRE					= 0;
	/**
	 * Types 0 to 2 each start out finished in addParticle. Every other type, such as circle fire,
	 * takes the wave path in stepParticle unless it is circle fire.
	 */
	public static final byte TYPE_ENEMY_FIRE						= 1;
	public static final byte TYPE_HOMING_SHOT							= 2;
	public static final byte TYPE_ENEMY_CIRCLE_FIRE								= 10;
	
	/**
	 * These are parallel per-slot arrays: each one is indexed by the slot number returned from
	 * addParticle.
	 */
	public static int[] type;
	public static int[] state;
	
	/**
	 * Positions are 16.16 fixed point, and pixelX and pixelY keep the integer part.
	 */
	public static int[] posX;
	public static int[] posY;
	public static int[] velX;
	public static int[] velY;
	public static int[] pixelX;
	public static int[] pixelY;
	public static int[] speed;
	public static int[] time;
	public static int[] power;
	public static int count;
	/**
	 * This flag is kept apart from state. stepParticle sets it when a shot ends, and launch clears
	 * it.
	 */
	public static boolean[] finished;
	/**
	 * These are shared by every wave-path particle. The amplitude scales the sideways swing, and
	 * the shift slows the swing by dividing time before the sine.
	 */
	public static int waveAmplitude;
	public static int waveShift;
	private static int originX[];
	private static int originY[];
	private static int pathLength[];
	private static int waveOffset[];
	private static int waveScale[];
	// Ring buffer of recent player positions (x, y pairs)
	private static int playerTrail[];
	private static int trailIndex;
	private static int homingCount;
	/**
	 * Divides the circle-fire radius term computed from sin.
	 */
	public static int unit = 1024;
	/**
	 * Only circle fire reads this, and nothing in this class changes it.
	 */
	public static int pulseTime;
	
	static {
		// There are fifteen slots, and every per-slot array has the same length.
		type = new int[15];
		state = new int[15];
		posX = new int[15];
		posY = new int[15];
		velX = new int[15];
		velY = new int[15];
		pixelX = new int[15];
		pixelY = new int[15];
		speed = new int[15];
		time = new int[15];
		power = new int[15];
		finished = new boolean[15];
		originX = new int[15];
		originY = new int[15];
		pathLength = new int[15];
		waveOffset = new int[15];
		waveScale = new int[15];
		// The trail holds 70 ints, which is 35 (x, y) pairs, matching the modulo 35 in update.
		playerTrail = new int[70];
		trailIndex = 0;
	}

	/**
	 * Slots below start are kept as they are; count drops to start, so addParticle reuses slots
	 * from start upward. finished is left unchanged.
	 */
	public static void reset(int start) {
		for(int i = start; i < 15; i++)
			Particles.state[i] = PARTICLE_FINISHED;
		Particles.count = start;
	}
	
	/**
	 * Takes the next free slot at count and leaves it spawned until launch fires it.
	 */
	public static int addParticle(int type) {
		int index = count;
		Particles.type[index] = type;
		state[index] = PARTICLE_SPAWNED;
		finished[index] = false;
		if(type == TYPE_PLAYER_FIRE || type == TYPE_ENEMY_FIRE || type == TYPE_HOMING_SHOT)
			finished[index] = true;
		count++;
		return index;
	}

	public static void setPosition(int x, int y, int index) {
		posX[index] = x;
		posY[index] = y;
		// For example, x = 0x30000 gives pixel 3.
		pixelX[index] = x >> 16;
		pixelY[index] = y >> 16;
	}

	public static void update(int timeDelta) {
        int playerX = FantasyWarrior2_Evil.player.pixelX;
        int playerY = Creature.getPlayerBaseY() >> 16;
        playerTrail[trailIndex * 2] = playerX;
        playerTrail[trailIndex * 2 + 1] = playerY;
        trailIndex++;
        // After the wrap, trailIndex points at the oldest pair, the one written 35 calls ago.
        trailIndex %= 35;
        // Reset every frame so each homing shot stepped this frame picks a different trail entry.
        homingCount = 0;
        
        for (int i = 0; i < count; i++) {
            int particleState = state[i];
            switch (particleState) {
                case PARTICLE_FIRED:
                    stepParticle(timeDelta, i);
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    private static void stepParticle(int timeDelta, int index) {
        int kind = type[index];
        int timeShift = 0;
        int speedScale = 0;
        int startX = posX[index];
        int startY = posY[index];
        int boxWidth = 0x100000;
        int boxHeight = 0x100000;
        int newPosX;
        int newPosY;
        
        if (kind == Particles.TYPE_ENEMY_CIRCLE_FIRE) {
            int offsetAmp = ((FantasyWarrior2_Evil.sin((pulseTime >> 2) - 128) + 32768) / unit);
            int offsetAmp2 = ((FantasyWarrior2_Evil.sin((pulseTime - timeDelta >> 2) - 128) + 32768) / unit);
            int angle1 = time[index] >> 5;
            // Shift binds more loosely than subtraction, so this is (time - timeDelta * speed) >>
            // 5, the angle one step back.
            int angle2 = time[index] - timeDelta * speed[index] >> 5;
            int offsetX1 = offsetAmp * FantasyWarrior2_Evil.cos(angle1);
            int offsetY1 = offsetAmp * FantasyWarrior2_Evil.sin(angle1);
            int offsetX2 = offsetAmp2 * FantasyWarrior2_Evil.cos(angle2);
            int offsetY2 = offsetAmp2 * FantasyWarrior2_Evil.sin(angle2);
            newPosX = posX[index] + offsetX1;
            newPosY = posY[index] + offsetY1;
            // Position at the previous time step is where the sweep starts
            startX = posX[index] + offsetX2;
            startY = posY[index] + offsetY2;
            time[index] += timeDelta * speed[index];
        } else if (kind == Particles.TYPE_HOMING_SHOT) {
            // The first homing shot in a frame aims at the oldest trail point, the second at the
            // point 5 entries newer, and so on modulo 35.
            int histIdx = (trailIndex + homingCount * 5) % 35;
            int targetX = playerTrail[histIdx * 2];
            int targetY = playerTrail[histIdx * 2 + 1];
            int deltaX = targetX - pixelX[index];
            int deltaY = targetY - pixelY[index];
            int distAbs = FantasyWarrior2_Evil.approxDistance(deltaX, deltaY);
            // The direction is scaled to speed << 7 and divided by the distance. The division is
            // skipped when the distance is 0, to avoid dividing by zero.
            int dirX = deltaX * (speed[index] << 7);
            int dirY = deltaY * (speed[index] << 7);

            if (distAbs != 0) {
                dirX /= distAbs;
                dirY /= distAbs;
            }

            velX[index] = dirX;
            velY[index] = dirY;
            newPosX = posX[index] + velX[index] * timeDelta;
            newPosY = posY[index] + velY[index] * timeDelta;

            // After 5000 time units the shot is ended, but it still moves and sweeps once on this
            // step.
            if (time[index] >= 5000) {
                state[index] = PARTICLE_SPAWNED;
                finished[index] = true;
            }

            // The bounds test uses the position from before this step's move.
            int posXCheck = posX[index];
            int posYCheck = posY[index];

            // Stop once the shot leaves the map plus one tile of margin
            if (posXCheck < -0x110000 || posYCheck < -0x110000
                    || posXCheck > FantasyWarrior2_Evil.mapWidth * 0x110000
                    + 0x110000 || posYCheck > FantasyWarrior2_Evil.mapHeight * 0x110000
                    + 0x110000) {
                state[index] = Particles.PARTICLE_SPAWNED;
                finished[index] = true;
            }

            time[index] += timeDelta;
            homingCount++;
        } else if (kind != Particles.TYPE_ENEMY_FIRE) {
            int targetX = posX[index] + (velY[index] * waveOffset[index] * waveScale[index] >> 4);
            int targetY = posY[index] - (velX[index] * waveOffset[index] * waveScale[index] >> 4);
            int newX = targetX + velX[index] * timeDelta;
            int newY = targetY + velY[index] * timeDelta;
            int dist = FantasyWarrior2_Evil.approxDistance((newX >> 16) - originX[index], (newY >> 16) - originY[index]);
            int amp = 0;
            int signalAmp;

            // The envelope rises from the origin, peaks at half the path and falls back to zero.
            // For example, with pathLength 100, dist 30 gives 60 and dist 80 gives 40.
            if (dist < pathLength[index] / 2) {
                signalAmp = dist * 2;
            } else {
                signalAmp = (pathLength[index] - dist) * 2;
            }

            int curve = (waveAmplitude * FantasyWarrior2_Evil.sin(time[index] >> waveShift)) >> 11;
            // The offset runs along (-velY, velX), perpendicular to the flight direction.
            newPosX = newX - (velY[index] * signalAmp * curve >> 4);
            newPosY = newY + (velX[index] * signalAmp * curve >> 4);
            waveOffset[index] = signalAmp;
            waveScale[index] = curve;
            time[index] += timeDelta;

            // Past the end of the path, the new position is reset to the start, so the sweep below
            // covers no distance.
            if (dist > pathLength[index]) {
                state[index] = PARTICLE_SPAWNED;
                finished[index] = true;
                newPosX = startX;
                newPosY = startY;
            }
        } else {
            newPosX = posX[index] + velX[index] * timeDelta;
            newPosY = posY[index] + velY[index] * timeDelta;

            int posXCheck = posX[index];
            int posYCheck = posY[index];

            // Stop once the shot leaves the map plus one tile of margin
            if (posXCheck < -0x110000 || posYCheck < -0x110000
                    || posXCheck > FantasyWarrior2_Evil.mapWidth * 0x110000
                    + 0x110000 || posYCheck > FantasyWarrior2_Evil.mapHeight * 0x110000
                    + 0x110000) {
                state[index] = Particles.PARTICLE_SPAWNED;
                finished[index] = true;
            }
        }

        // Sweep the hit box from the start to the new position in small steps
        int moveX = newPosX - startX;
        int moveY = newPosY - startY;
        // The move is split into 2^shift equal steps so a fast shot cannot jump over the player's
        // hit box between frames.
        int shift = FantasyWarrior2_Evil.sizeClass(moveX, moveY);
        int stepX = moveX >> shift;
        int stepY = moveY >> shift;
        int stepCount = 1 << shift;
        int checkX = startX;
        int checkY = startY;
        // hitW is 0x100000 - 0x40000 = 0xC0000, and hitH is 0x100000 - (0xC0000 >> 2) = 0xD0000.
        int hitW = boxWidth - (boxWidth >> 2);
        int hitH = boxHeight - (hitW >> 2);
        // x1 and y1 are the top-left corner of a box centred on the start point.
        int x1 = checkX - (hitW >> 1);
        int y1 = checkY - (hitH >> 1);
        int dir;
        boolean canHit;

        // The dominant axis picks the push direction: 0 for negative x, 3 for positive x, 1 for
        // negative y and 2 for positive y.
        if (Math.abs(stepX) > Math.abs(stepY)) {
            dir = 3;

            if (stepX < 0) {
                dir = 0;
            }
        } else {
            dir = 2;

            if (stepY < 0) {
                dir = 1;
            }
        }

        Creature player = FantasyWarrior2_Evil.player;
        canHit = true;

        // While the player's cooldown is active, the whole sweep deals no damage.
        if (player.isCooldownActive()) {
            canHit = false;
        }

        // The box is tested at the start and after each step except the last, which is stepCount
        // positions in all.
        for (int i = stepCount; i >= 1; i--) {
            // Clearing canHit after the first hit means one sweep deals damage at most once.
            if (canHit && Creature.overlapsActor(x1, y1, hitW, hitH, player)) {
                canHit = false;
                boolean kill = player.receiveHit(power[index]);

                // Player fire pushes the player only when the hit kills; every other kind always
                // pushes.
                if (((kill) && (kind == Particles.TYPE_PLAYER_FIRE)) || (kind != Particles.TYPE_PLAYER_FIRE)) {
                    player.applyDirectionalPush(dir);
                }

                // A homing shot ends on a hit, but other kinds keep flying.
                if (kind == Particles.TYPE_HOMING_SHOT) {
                    state[index] = Particles.PARTICLE_SPAWNED;
                    finished[index] = true;
                }
            }

            x1 += stepX;
            y1 += stepY;
        }

        // The box is turned back into a centre point. This is start + stepCount * step, which can
        // fall short of the new position by the bits dropped in the shifts; for example, moveX 5
        // with shift 1 moves only 4.
        setPosition(x1 + (hitW >> 1), y1 + (hitH >> 1), index);
	}
	
	/**
	 * Aims the particle from its current pixel toward pixel (x, y) at speed << 7 per time unit and
	 * marks it fired.
	 */
	public static void launch(int x, int y, int speed, int index) {
		int dx = x - pixelX[index];
		int dy = y - pixelY[index];
		int length = FantasyWarrior2_Evil.approxDistance(dx, dy);
		int type = Particles.type[index];
		// Path data and a phase offset are set only for player fire, the one type that takes the
		// wave path and the range check.
		time[index] = 0;
		if(type == TYPE_PLAYER_FIRE) {
			originX[index] = pixelX[index];
			originY[index] = pixelY[index];
			pathLength[index] = length;
			waveOffset[index] = 0;
			waveScale[index] = 0;
			// Spacing slots by 400 puts their waves out of phase.
			time[index] = index * 400;
		}
		Particles.speed[index] = speed;
		// For example, with dx 3, dy 4, speed 2 and a length of 5, the velocity is 3*256/5 = 153
		// and 4*256/5 = 204 after truncation.
		int velocityX = dx * (Particles.speed[index] << 7);
		int velocityY = dy * (Particles.speed[index] << 7);
		if(length != 0) {
			velocityX /= length;
			velocityY /= length;
		}
		velX[index] = velocityX;
		velY[index] = velocityY;
		state[index] = PARTICLE_FIRED;
		finished[index] = false;
	}
}
