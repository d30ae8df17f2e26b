/**
 * Simulates and draws one track object, which can be the player car, a rival, an enemy or a
 * pickup, with behaviour chosen by `type`. Segments are 512 units long: `position` runs 0..511
 * along the segment and `lane` is the lateral place on the road. Each frame the player car runs
 * `tick`, AI cars run `updateAi`, and pickups run `updatePickup`. Cars move through
 * `updatePhysics`, which advances `position`/`segment`/`lap` via `advance` and recomputes the edge hazard. `checkCollision`
 * and `checkTrackItems` then resolve contacts through `applyHit`, and `coastDown` winds the hit
 * timer back down. `project` must run before `draw` and `drawShadow`, because it fills
 * `screenX`, `screenY`, `drawY` and `scale`. Many fields are static and shared by every instance
 * (message queue, skid icon, trail buffer, `curveDrift`), so in effect they belong to the single player
 * car.
 */
final class Entity {
	static Layer carSprites = null;
	static Layer wheelSprites = null;
	static Layer effectSprites = null;
	static Layer skidSprites = null;
	static Layer shadowSprites = null;
	/**
	 * Durability per rival slot, indexed by `slotIndex`: entry [0] is the current value, which
	 * `damage` lowers, and entry [1] is the value `resetState` restores.
	 */
	static int[][] durability = new int[13][2];
	/**
	 * Rival slots still in the race; the rival takes the last one.
	 */
	static int racerCount;
	/**
	 * The player's last hit type, -1 for none.
	 */
	static int lastHit;
	/**
	 * Scale of the projected screen offsets of every object, 4096 = 1.
	 */
	static int scaleX;
	static int scaleY;
	/**
	 * Time to the next enemy placed ahead of the player, and how many were placed this race.
	 */
	static int spawnTimer;
	static int spawnCount;
	/**
	 * Set by pickup 4: while it lasts, any damage empties a car's durability; sparkTicks counts
	 * the drawn frames up to sparkFrames.
	 */
	static boolean sparking;
	static long sparkTicks;
	static int sparkFrames = 60;
	/** 0=player, 1=rival, 2=enemy, 4=pickup */
	int type;
	boolean active;
	int slotIndex;
	/**
	 * Twelve per-car constants. Index 6±`turnDir` gives the box side extents for the current turn
	 * pose, 9 gives the car's along-track length, 0 and 1 divide the steering rates, and 10 and 11
	 * pick the wheel overlay frame.
	 */
	short[] tuning;
	int phase;
	int grip;
	int brake;
	/**
	 * Target speeds indexed by `mode` 0..3 and 6. The AI also reads entries 1 and 2 as chase
	 * speeds, and `tick` uses entry 3 as the smoke threshold.
	 */
	int[] targets;
	/**
	 * Ascending velocity thresholds; `tick` moves the static `levelIndex` up and down through them.
	 */
	int[] levels;
	boolean airborne;
	/** -1=waiting, 0=braking, 1=normal, 2 and 3=boost, 6=launch boost */
	int mode;
	/**
	 * Current speed; km/h is velocity >> 10.
	 */
	int velocity;
	/**
	 * Target speed that velocity approaches.
	 */
	int speed;
	/**
	 * Top speed in km/h that scales the player's target speeds (200 is 1).
	 */
	int maxSpeed;
	/**
	 * Full steering angle a key applies; the return rate of the angle is scaled by it too.
	 */
	int handling;
	/**
	 * Meaning depends on the caller. The AI stores its aim delta >> 6, a collected pickup stores
	 * its depth for the fly-in, and a spawned pickup stores its source segment.
	 */
	int steer;
	/**
	 * Points of the race: slides and air time in mission type 2.
	 */
	int score;
	/**
	 * Lateral velocity: each physics step adds angle*dt>>12 to `lane` (half that while
	 * airborne).
	 */
	int angle;
	/** direction of travel: -2(hard left), -1(slight left), 0(straight), 1(slight right), 2(hard right) */
	int turnDir;
	int segment;
	int prevSegment;
	/** lateral place on the road (0=center, negative=left, positive=right) */
	int lane;
	/** subdivision within segment (0..511) */
	int position;
	int prevPosition;
	int height;
	int lap;
	int prevLap;
	int screenX;
	int screenY;
	/**
	 * Set by every `applyHit`. While set, `updatePhysics` leaves velocity and angle alone, and a
	 * ghost never collides. `coastDown` clears it when `control` runs out.
	 */
	boolean ghost;
	/**
	 * Countdown started by a hit: 1638 for a glancing or side hit, 8192 for a crash or hit type 4.
	 * `drawCarBody` picks wreck frames from the remaining value.
	 */
	int control;
	boolean crashed;

	/**
	 * Speed change from the grip approach in the last physics step. `tick` compares against it to
	 * decide when the velocity readout needs redrawing.
	 */
	private int speedDelta;
	/**
	 * Units advanced along the track in the last physics step, computed as
	 * (effSpeed*dt>>12)/80. `checkCollision` treats it as the forward motion component.
	 */
	private int forwardStep;
	private int prevTurn;
	/**
	 * 0 when not sliding, otherwise the `beginSlide` direction: 1 for left keys, 2 for right keys.
	 */
	private int slide;
	private boolean slideStarted;
	private boolean slideBlocked;
	private int prevLane;
	/**
	 * Highest `height` reached in the current jump. On landing, `tick` scales the sound level by
	 * peakHeight/300.
	 */
	private int peakHeight;
	private int drawY;
	private int scale;
	/**
	 * A collected pickup holds its lateral distance to the player here. During physics it holds
	 * `segmentDy` of the segment reached after the step.
	 */
	private int hitOffset;
	private int powerup;
	/**
	 * Scaled by 4096: each step adds (verticalSpeed>>12)*dt>>12 to `height`, and gravity removes
	 * dt*2200.
	 */
	private int verticalSpeed;
	/**
	 * True only for the physics step in which `height` fell to zero or below.
	 */
	private boolean landed;
	/** 0=on the track, 1=partly over the edge, 2=fully over the edge */
	private int hazard;
	/** 1=left edge, 2=right edge */
	private int hazardSide;
	private boolean catchingUp;
	/**
	 * Fly-in countdown for a collected pickup, starting at 1228 and ending at 0.
	 */
	private int flyInTimer;
	/**
	 * Durability of an enemy (type 2), lowered by `damage`.
	 */
	private int enemyDurability = 0;
	private int animFrame = 0;
	/**
	 * Per-pose byte triples (dx, dy, flags) used for overlays around the player car. They are
	 * indexed by turnDir+2, or by 5 while `powerup` is set: here one boost flame (flag bit 0)
	 * under the back of the car, following the pose.
	 */
	static byte[][] frames = {{-6, 10, 1}, {-3, 10, 1}, {0, 10, 1}, {3, 10, 1}, {6, 10, 1}, {0, 14, 1}};
	/**
	 * Small random vertical jitter added to the player sprite, re-rolled each time `bobTimer` runs
	 * out.
	 */
	private static int bobOffset;
	private static int bobTimer;
	static int maxSteer;
	static int flashTimer;
	private static int flashSprite;
	private static int flashSeq;
	private static int flashOffset;
	private static int overSpeed;
	static int levelIndex;
	/**
	 * One effect message at a time. `queueMessage` replaces it only when the new priority number
	 * is lower, and `tickMessage` expires it after `messageDuration`.
	 */
	private static int messageId;
	private static int messageTimer;
	private static int messageDuration;
	private static boolean messageLoop;
	private static int messagePriority;
	/**
	 * Frame of `effectSprites` drawn as the skid overlay; -1 means none.
	 */
	static int skidIcon;
	private static int markTimer;
	/**
	 * Lateral curve drift applied in the last player physics step. Collision and hit code add it
	 * to `angle` to get the car's true sideways motion.
	 */
	private static int curveDrift;
	static int smokeTimer;
	static int boostTimer;
	/**
	 * Set by `applyHit` on a slow or repeat crash. The next `updatePhysics` consumes it once,
	 * placing the car at ±700 with an angle pointing back in.
	 */
	private static boolean resetPending = false;
	static int hitCount = 0;
	private static int trackHalfWidth = 0;
	private static int shoulderWidth = 0;
	private static int lastFrame = 0; // Last animation frame drawn
	/**
	 * Five-slot ring of trail entries written by demo-mode `tick`; `trailIndex` is the next slot
	 * to overwrite and `trailCooldown` spaces the writes.
	 */
	private static int[] trailTimers = new int[5];
	private static int[] trailScale = new int[5];
	private static int[] trailX = new int[5];
	private static int[] trailY = new int[5];
	private static int trailCooldown = 0;
	private static int trailIndex = 0;

	Entity(int type) {
		// `targets` holds one speed per mode 0..3 and 6. `tuning` and `levels` stay null until
		// assigned, for example by `copyFrom`.
		this.type = (byte) type;
		this.targets = new int[7];
		this.airborne = false;
	}

	/**
	 * Copies state from another Entity instance, resetting this one first.
	 */
	final void copyFrom(Entity other) {
		// `placeAt` runs first to clear all motion state; it reads `targets[1]`, which the
		// constructor allocated. Only configuration is copied afterwards, and `other.tuning` must
		// have at least 12 entries.
		placeAt(0, 0, 0, 0);
		this.airborne = other.airborne;
		this.grip = other.grip;
		this.brake = other.brake;
		for (int idx = 0; idx < 7; idx++) {
			this.targets[idx] = other.targets[idx];
		}
		this.levels = new int[other.levels.length];
		for (int idx = 0; idx < other.levels.length; idx++) {
			this.levels[idx] = other.levels[idx];
		}
		this.tuning = new short[12];
		for (int idx = 0; idx < 12; idx++) {
			this.tuning[idx] = other.tuning[idx];
		}
		this.handling = other.handling;
		this.phase = other.phase;
	}

	/**
	 * Moves a collected pickup along with the player car until its fly-in timer runs out.
	 */
	final void updatePickup(int dt) {
		if (!this.active) {
			return;
		}
		// A collected pickup rides with the player, half a car length ahead in position, and eases
		// in from where it was hit. `hitOffset` and `steer` hold the lateral and depth gaps at
		// pickup time and are scaled by counter/1228. At 1228 the pickup sits at its old spot; at
		// 614 it sits halfway; at 0 it sits on the player.
		if (this.ghost) {
			this.lane = GameState.player.lane;
			this.position = GameState.player.position + (GameState.player.tuning[9] >> 1);
			this.segment = GameState.player.segment;
			this.lap = GameState.player.lap;
			if (this.flyInTimer > 0) {
				this.flyInTimer -= dt;
				if (this.flyInTimer < 0) {
					this.flyInTimer = 0;
				}
				this.lane -= this.hitOffset * this.flyInTimer / 1228;
				this.advance(-(this.steer * this.flyInTimer) / 1228);
				return;
			}
			this.active = false;
			this.crashed = false;
			return;
		}
		// An uncollected pickup stands still. Syncing the previous values keeps `checkCollision`'s
		// swept test from seeing motion, and the pickup deactivates once it is more than one
		// segment (512) behind the player.
		this.prevPosition = this.position;
		this.prevSegment = this.segment;
		this.prevLane = this.lane;
		this.prevLap = this.lap;
		this.angle = 0;
		if (this.depthTo(GameState.player) < -512) {
			this.active = false;
		}
	}

	/**
	 * Tests this car's box against the player car's box and resolves the contact.
	 */
	final boolean checkCollision() {
		if (this.ghost) {
			return false;
		}
		Entity player = GameState.player;
		if (GameState.demoMode) {
			return false;
		}
		// A height gap over 100 means one car passes over the other, so no contact is tested.
		if (Math.abs(this.height - player.height) > 100) {
			return false;
		}
		short myLeftSide;
		short myRightSide;
		short myLength;
		// Pickups use a fixed box. Cars take their side extents from `tuning` by turn pose, where
		// `turnDir` −2..2 maps to indices 4..8.
		if (this.type == 4) {
			myLeftSide = 150;
			myRightSide = 150;
			myLength = 100;
		} else {
			myLeftSide = this.tuning[6 + this.turnDir];
			myRightSide = this.tuning[6 - this.turnDir];
			myLength = this.tuning[9];
		}
		short otherLeftSide = player.tuning[6 + player.turnDir];
		short otherRightSide = player.tuning[6 - player.turnDir];
		short otherLength = player.tuning[9];
		// Depth is this car minus the player, now (`depthB`) and one frame earlier (`depthA`). The
		// tested span covers both positions plus this car's own length, so a fast pass cannot
		// tunnel through. Example: depthA −50, depthB 80, myLength 200 gives −50..280, which
		// overlaps the player's 0..otherLength.
		int depthB = this.depthTo(player);
		int depthA = depthBetween(this.prevLap, this.prevSegment, this.prevPosition, player.prevLap, player.prevSegment, player.prevPosition);
		int depthLow;
		int depthHigh;
		if (depthA > depthB) {
			depthLow = depthB;
			depthHigh = depthA + myLength;
		} else {
			depthLow = depthA;
			depthHigh = depthB + myLength;
		}
		if (otherLength >= depthLow && depthHigh >= 0) {
			int myLeft = this.lane - myLeftSide;
			int myRight = this.lane + myRightSide;
			int otherLeft;
			int otherRight;
			// The player's lateral extent is swept from `prevLane` to `lane`, so a
			// sideswipe within one frame still counts; this car uses only its current lane.
			if (player.lane < player.prevLane) {
				otherLeft = player.lane - otherLeftSide;
				otherRight = player.prevLane + otherRightSide;
			} else {
				otherLeft = player.prevLane - otherLeftSide;
				otherRight = player.lane + otherRightSide;
			}
			if (otherRight >= myLeft && myRight >= otherLeft) {
				// Collecting a pickup makes it a ghost, raises event 10 (bit 10 of eventFlags), and
				// grants its reward by `powerup`. Value 1 adds a quarter of the boost gauge, capped
				// at 4096, values 2 and 3 count as collected (3 also arms the bonus item that
				// doubles combo payouts), and value 4 starts sparking. It then starts the 1228 fly-in toward the player.
				if (this.type == 4) {
					this.ghost = true;
					GameState.eventFlags |= 1 << 10;
					switch (this.powerup) {
						case 1:
							if (GameState.gaugeTarget < 4096) {
								if ((GameState.gaugeTarget += 1024) > 4096) {
									GameState.gaugeTarget = 4096;
								}
							}
							break;
						case 2:
							GameState.collected++;
							break;
						case 3:
							GameState.collected++;
							GameState.bonusItem.active = true;
							break;
						case 4:
							sparking = true;
							sparkTicks = 0L;
							break;
						default:
							break;
					}
					this.flyInTimer = 1228;
					this.hitOffset = player.lane - this.lane;
					this.steer = -this.depthTo(player);
					return true;
				}
				// A car with a negative target velocity always crashes the player outright with hit
				// type 0.
				if (this.speed < 0) {
					player.applyHit(0);
					return true;
				}
				// The relative motion splits 4096 between lateral and forward shares by squared
				// components. Example: dSide 3 and dForward 4 give distSq 25, a side share of
				// 9*4096/25 = 1474, and a forward share of 16*4096/25 = 2621.
				int mySide = this.lane - this.prevLane;
				int myForward = this.forwardStep;
				int otherSide = player.lane - player.prevLane;
				int otherForward = player.forwardStep;
				int dSide = mySide - otherSide;
				int dForward = myForward - otherForward;
				int distSq;
				// Identical motion would divide by zero, so it is treated as purely forward.
				if ((distSq = dSide * dSide + dForward * dForward) == 0) {
					dForward = 1;
					distSq = 1;
				}
				int sideShare = (dSide * dSide << 12) / distSq;
				int forwardShare = (dForward * dForward << 12) / distSq;
				int sideImpulse;
				// The lateral kick is the angle difference times the side share, halved by
				// <<11>>12, with a floor of 500. Its sign follows `dSide`, and equal and opposite
				// kicks go to both cars.
				if ((sideImpulse = (Math.abs(this.angle - (player.angle + curveDrift)) * sideShare >> 12) << 11 >> 12) < 500) {
					sideImpulse = 500;
				}
				if (dSide < 0) {
					sideImpulse = -sideImpulse;
				}
				int forwardImpulse = (Math.abs(this.velocity - player.velocity) * forwardShare >> 12) << 12 >> 12;
				// When there is any forward relative motion, the forward kick is at least 11377. A
				// negative kick is clamped at −79644.
				if (dForward != 0 && forwardImpulse < 11377) {
					forwardImpulse = 11377;
				}
				if (dForward < 0) {
					forwardImpulse = -forwardImpulse;
				}
				if (forwardImpulse < -79644) {
					forwardImpulse = -79644;
				}
				this.angle -= sideImpulse;
				player.angle += sideImpulse;
				this.velocity -= forwardImpulse;
				player.velocity += forwardImpulse;
				// If this car was knocked back and the player is now faster, this car jumps to
				// 22755 above the player's velocity.
				if (forwardImpulse < 0 && player.velocity > this.velocity) {
					this.velocity = player.velocity + 22755;
				}
				int pushedAside = 0;
				// If more than a quarter of the motion was forward and the boxes still overlap
				// sideways, this car moves along the track to clear the player. A car that was
				// ahead moves to the player's front edge, and one that came from behind moves back
				// to depth 0. Otherwise it is placed beside the player on its earlier side and
				// counts as pushed aside.
				if (forwardShare > 1024) {
					if (this.lane + myRightSide > player.lane - otherLeftSide && this.lane - myLeftSide < player.lane + otherRightSide) {
						if (depthA > 0 && depthB < otherLength) {
							this.advance(otherLength - depthB);
						} else if (depthA < 0 && depthB > 0) {
							this.advance(-depthB);
						}
					}
				} else if (depthB >= 0 && depthB <= otherLength) {
					if (this.prevLane < player.prevLane) {
						this.lane = player.lane - otherLeftSide - myRightSide;
					} else {
						this.lane = player.lane + otherRightSide + myLeftSide;
					}
					pushedAside = 1;
				}
				// Boost states 2 and 3 deal 6 and 9 damage instead of 3.
				if (player.mode == 2) {
					this.damage(6);
				} else if (player.mode == 3) {
					this.damage(9);
				} else {
					this.damage(3);
				}
				int remaining = this.getDurability();
				// This car crashes (hit type 0) when its durability is spent, takes hit type 1 or
				// 2 by side when pushed aside, and otherwise takes hit type 3. The player always
				// receives the opposite side hit.
				if (this.lane < player.lane) {
					if (remaining <= 0) {
						this.applyHit(0);
					} else if (pushedAside != 0) {
						this.applyHit(2);
					} else {
						this.applyHit(3);
					}
					player.applyHit(1);
				} else {
					if (remaining <= 0) {
						this.applyHit(0);
					} else if (pushedAside != 0) {
						this.applyHit(1);
					} else {
						this.applyHit(3);
					}
					player.applyHit(2);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Handles the track items between the previous and the current segment and the track edges.
	 */
	final void checkTrackItems() {
		if (GameState.demoMode) {
			return;
		}
		if (this.crashed) {
			return;
		}
		// These are the same turn-pose box extents used in `checkCollision`.
		short leftSide = this.tuning[6 + this.turnDir];
		short rightSide = this.tuning[6 - this.turnDir];
		int left = this.lane - leftSide;
		int right = this.lane + rightSide;
		// Visits every segment entered since the last step, wrapping at `segmentCount`. Example:
		// prevSegment segmentCount−1 with segment 1 visits 0, then 1. When the segment did not
		// change, nothing is visited.
		int r = this.prevSegment;
		while (r != this.segment) {
			r = (r + 1) % GameState.segmentCount;
			short item;
			// The top four bits of an item give its kind; the low twelve bits give its size or
			// index.
			int itemKind = (item = GameState.trackSegments[r]) & 0xf000;
			// Launches the car only from the ground. Lift scales with velocity up to 227555 and is
			// the full size above that. Example: size 100 at half of 227555 gives 50<<12.
			if (itemKind == 28672 && this.height == 0) {
				int itemSize = item & 4095;
				if (this.velocity < 227555) {
					this.verticalSpeed = itemSize * this.velocity / 227555 << 12;
				} else {
					this.verticalSpeed = itemSize << 12;
				}
				this.height = 1;
			}
			// Only the player handles the remaining item kinds.
			if (this.type != 0) {
				continue;
			}
			// Segment type 208 crashes the player whenever any part of the car is past an edge.
			if ((GameState.segmentTypes[r] & 255) == 208 && this.hazard != 0) {
				this.applyHit(0);
			}
			if (itemKind == 12288) {
				short[] shape;
				// A missing shape ends the whole check, including the edge test after the loop.
				if ((shape = GameState.obstacleShapes[item & 2047]) == null) {
					return;
				}
				// Bit 2048 mirrors the shape by swapping each lateral pair and negating it.
				int mirror = item & 2048;
				int length = shape.length;
				for (int k = 0; k < length; k += 2) {
					int edgeLeft = shape[k];
					int edgeRight = shape[k + 1];
					if (mirror != 0) {
						int tmp = edgeLeft;
						edgeLeft = -edgeRight;
						edgeRight = -tmp;
					}
					int dRight = edgeRight - left;
					int dLeft = right - edgeLeft;
					// On overlap, a shallow overlap (under 100) on one side pushes the car out
					// sideways and glances it. A deeper overlap repositions it along the track and
					// crashes it.
					if (dRight > 0 && dLeft > 0) {
						if (dRight < 100) {
							this.lane = edgeRight + leftSide;
							this.prevLane = this.lane;
							this.applyHit(1);
						} else if (dLeft < 100) {
							this.lane = edgeLeft - rightSide;
							this.prevLane = this.lane;
							this.applyHit(2);
						} else {
							this.advance(-this.position + (this.segment - r << 9));
							this.applyHit(0);
						}
					}
				}
				continue;
			}
			if (itemKind == 4096) {
				int itemIndex = item & 2047;
				short itemX = GameState.itemPositions[itemIndex];
				int kind = GameState.itemKinds[itemIndex] & 255;
				int itemWidth;
				// A zero width ends the whole check, like a missing shape does.
				if ((itemWidth = GameState.kindWidths[kind]) == 0) {
					return;
				}
				int edgeLeft = itemX - (itemWidth >> 1);
				int edgeRight;
				int dRight = (edgeRight = itemX + (itemWidth >> 1)) - left;
				int dLeft = right - edgeLeft;
				if (dRight > 0 && dLeft > 0) {
					// Kinds without an effect entry act as solid blocks, handled like shapes.
					// Kinds with one start a flash in `draw`: `flashSprite` picks the sprite sheet,
					// `flashSeq` the sequence, and `flashOffset` the screen offset scaled by
					// `focalLength`/700.
					if (GameState.kindEffects[kind] == null) {
						if (dRight < 100) {
							this.lane = edgeRight + leftSide;
							this.prevLane = this.lane;
							this.applyHit(1);
						} else if (dLeft < 100) {
							this.lane = edgeLeft - rightSide;
							this.prevLane = this.lane;
							this.applyHit(2);
						} else {
							this.advance(-this.position + (this.segment - r << 9));
							this.applyHit(0);
						}
					} else {
						if (GameState.missionType == 3 || GameState.missionType == 4) {
							GameState.player.velocity = GameState.player.velocity >> 1;
							GameState.strikes++;
						}
						flashSprite = GameState.kindEffects[kind][0];
						flashSeq = GameState.kindEffects[kind][1];
						flashTimer = 1638;
						flashOffset = (itemX - this.lane) * GameState.focalLength / 700;
					}
				}
				continue;
			}
			if (itemKind == 16384) {
				int itemIndex = item & 2047;
				short itemX = GameState.itemPositions[itemIndex];
				int kind = GameState.itemKinds[itemIndex] & 255;
				// Places a pickup 20 segments ahead in the first inactive of two slots. This is
				// skipped on the final lap when that point would pass the end. Example: 100
				// segments and r 90 give segment 10 on the next lap. `turnDir` becomes the draw
				// mode kind+10.
				if (this.lap < GameState.totalLaps || r + 20 < GameState.segmentCount) {
					for (int p = 0; p < 2; p++) {
						Entity spawn;
						if (!(spawn = p == 0 ? GameState.dropA : GameState.dropB).active) {
							spawn.active = true;
							spawn.ghost = false;
							spawn.segment = r + 20;
							spawn.lap = this.lap;
							if (spawn.segment >= GameState.segmentCount) {
								spawn.segment -= GameState.segmentCount;
								spawn.lap++;
							}
							spawn.position = 0;
							spawn.lane = itemX;
							spawn.height = GameState.kindHeights[kind];
							spawn.prevSegment = spawn.segment;
							spawn.prevPosition = spawn.position;
							spawn.prevLane = spawn.lane;
							spawn.prevLap = spawn.lap;
							spawn.turnDir = kind + 10;
							spawn.powerup = GameState.kindParams[kind][1];
							spawn.steer = r;
							break;
						}
					}
				}
				continue;
			}
			// Kind 0x8000 stops a grounded player using the long hit type 4, which does not launch
			// the car.
			if (itemKind == 32768) {
				if (this.height == 0) {
					this.applyHit(4);
				}
				continue;
			}
		}
		if (this.crashed || this.hazard == 0) {
			return;
		}
		int hazardKind;
		// The low two bits of the segment flags mark walls: 1 left, 2 right, 3 both.
		int leftHit = ((hazardKind = GameState.segmentFlags[this.segment] & 3) == 3 || hazardKind == 1 ? 1 : 0);
		int rightHit = (hazardKind == 3 || hazardKind == 2 ? 1 : 0);
		if (this.type == 0) {
			// The player is pushed back inside a walled edge and glances. A right-wall hit returns
			// early.
			if (this.hazardSide == 1 && leftHit != 0) {
				this.lane = this.leftEdge() + leftSide;
				this.applyHit(1);
			}
			if (this.hazardSide == 2 && rightHit != 0) {
				this.lane = this.rightEdge() - rightSide;
				this.applyHit(2);
				return;
			}
		} else if (this.ghost && ((this.hazard == 1 && this.hazardSide == 1 && leftHit != 0) || (this.hazard == 1 && this.hazardSide == 2 && rightHit != 0) || this.hazard == 2)) {
			this.damage(this.getDurability());
			this.applyHit(0);
		}
	}

	private void applyHit(int hitType) {
		if (this.type == 0) {
			lastHit = hitType;
		}
		// Every hit makes the car a ghost, so it skips collisions and velocity changes until
		// `coastDown` clears it.
		this.ghost = true;
		if (this.type != 0 || hitCount <= 0) {
			this.crashed = false;
		}
		if (this.type == 0) {
			this.resetSlide();
		}
		// Side hits 1 and 2 force the player's total lateral motion (angle + curveDrift) to at least 50
		// pointing away from the side, then show message 4 or 5. Other cars only take a fixed turn
		// pose.
		if (hitType == 1) {
			if (this.type == 0) {
				if (this.angle + curveDrift < 50) {
					this.angle = 50 - curveDrift;
				}
				queueMessage(4, 3 * 273, false, 10);
			} else {
				this.turnDir = -1;
			}
			this.control = 1638;
		} else if (hitType == 2) {
			if (this.type == 0) {
				if (this.angle + curveDrift > -50) {
					this.angle = -50 - curveDrift;
				}
				queueMessage(5, 3 * 273, false, 10);
			} else {
				this.turnDir = 1;
			}
			this.control = 1638;
		} else if (hitType == 0) {
			// For a crash, angle = −2*lane*4096/8192 = −lane, so the wreck drifts back
			// toward the centre. Example: lane 400 gives angle −400. A grounded car also gets
			// a random upward launch.
			this.crashed = true;
			this.control = 8192;
			this.angle = (-(this.lane << 1) << 12) / this.control;
			if (this.height == 0) {
				this.verticalSpeed = Text.randomInRange(600, 1000) << 12;
				this.height = 1;
			}
			if (this.type == 0) {
				sparking = false;
				if (this.crashed) {
					hitCount++;
				}
				// Below 70<<10 (71680) a player crash is treated as a bump: the lane reset
				// runs and the car keeps driving.
				if (this.velocity >> 10 < 70) {
					resetPending = true;
					this.crashed = false;
					return;
				}
				// A second counted crash requests the lane reset; the first instead raises
				// event 4.
				if (hitCount > 1) {
					resetPending = true;
				} else {
					GameState.eventFlags |= 1 << 4;
				}
				this.mode = 1;
				GameState.cameraBlend = 6144;
				boostTimer = 0;
			}
		} else if (hitType == 4) {
			this.crashed = true;
			this.control = 8192;
		} else {
			this.control = 1638;
		}
		if (this.type != 0) {
			// A non-player car wrecked by a hit counts as a takedown in stats[2], and a stunt.
			if (hitType == 0) {
				GameState.stats[2]++;
				stunt();
			}
		}
	}

	final boolean project(int depthIndex) {
		int dist;
		// Depth, lateral and height positions come from per-depthIndex base values plus slopes
		// interpolated by `position`. A non-positive depth is behind the camera, and the method
		// returns false without changing the screen fields.
		if ((dist = (GameState.rowStepZ[depthIndex] * this.position >> 12) + GameState.rowZ[depthIndex]) <= 0) {
			return false;
		}
		int worldX = (GameState.rowStepX[depthIndex] * this.position >> 12) + this.lane + GameState.rowX[depthIndex];
		int worldY = (GameState.rowStepY[depthIndex] * this.position >> 12) + GameState.rowY[depthIndex];
		// Perspective divide with the screen centre at x = 160. `screenY` is lifted by `height`,
		// while `drawY` keeps the ground point used for the shadow.
		int sx = 160 + (worldX * GameState.focalLength / dist) * scaleX / 4096;
		int sy = GameState.horizonY - (worldY * GameState.focalLength / dist) * scaleY / 4096;
		int projectedY;
		if (this.height == 0) {
			projectedY = sy;
		} else {
			int lifted = worldY + this.height;
			projectedY = GameState.horizonY - (lifted * GameState.focalLength / dist) * scaleY / 4096;
		}
		// Scale is 4096 at depth 350, where the camera keeps the player, and inversely
		// proportional beyond it. Example: depth 700 gives 2048.
		int scaleValue = 350 * 4096 / dist;
		this.screenX = sx;
		this.screenY = projectedY;
		this.drawY = sy;
		this.scale = scaleValue;
		return true;
	}

	final void draw() {
		switch (this.type) {
			case 0: {
				int carX = this.screenX;
				int sy = this.screenY;
				// Sparking lasts `sparkFrames` drawn frames, then switches off and resets the shadow
				// mode.
				if (sparkTicks < sparkFrames && sparking) {
					sparkTicks++;
				} else {
					sparking = false;
					shadowSprites.setCurrentPalette(0);
				}
				if (flashTimer > 0) {
					// The flash started by an effect item plays through its frames as `flashTimer`
					// counts down from 1638.
					drawLayer(GameState.sprites[flashSprite], flashSeq, carX + flashOffset, sy, 1638 - flashTimer, 1638);
				}
				int carY = sy + bobOffset;
				if (this.crashed) {
					this.drawCarBody(carX, carY);
				} else {
					int frame;
					short spin;
					if (skidIcon >= 0) {
						// The skid overlay shifts sideways by 15*angle/handling, so `handling` must be
						// non-zero here.
						int iconX = carX - 15 * this.angle / this.handling;
						drawLayer(effectSprites, skidIcon, iconX, carY, markTimer & 1023, 1024);
					}
					// When airborne, the frame is 2 while braking, 6 in the air or during the
					// first 4096 of a boost, and 2+turnDir while turning. Frames 6 set `powerup`,
					// which selects overlay table 5 below.
					if (this.airborne) {
						this.powerup = 0;
						if (this.mode == 0) {
							frame = 2;
						} else if (this.height != 0) {
							frame = 6;
							this.powerup = 1;
						} else if (this.turnDir != 0) {
							frame = 2 + this.turnDir;
						} else if (20480 - boostTimer < 4096) {
							frame = 6;
							this.powerup = 1;
						} else {
							frame = 2;
						}
						int flip;
						if (this.velocity > 0) {
							flip = GameState.frameCount & 1;
						} else {
							flip = 0;
						}
						carSprites.drawEntry(GameState.graphics, frame, flip, carX, carY, 0);
						lastFrame = frame;
						if (sparking) {
							GameState.sprites[18].drawEntry(GameState.graphics, 0, (int) (sparkTicks % 2L), carX - 2, carY + 20, 0);
						}
					} else {
						if (this.turnDir != 0) {
							frame = 2 + this.turnDir;
							// While turning, odd poses take the wheel frame from `tuning[10]` and
							// even poses from `tuning[11]`; a negative value means no wheel
							// overlay.
							spin = this.tuning[(this.turnDir & 1) == 1 ? 10 : 11];
						} else {
							if (this.mode != 0) {
								frame = 2;
							} else {
								frame = 6;
							}
							spin = -1;
						}
						this.drawCarSprite(carX, carY, frame, spin);
						if (sparking) {
							GameState.sprites[18].drawEntry(GameState.graphics, 0, (int) (sparkTicks % 2L), carX - 5, carY + 34, 0);
						}
						// For the player, `slotIndex` is a counter. It resets at every 4th segment
						// (segment types with both 192 bits) or 8th segment, and frame 9 draws for
						// the next two calls only.
						if (this.turnDir == 0 && this.mode > 0) {
							if (this.segment != this.prevSegment) {
								int slot;
								if ((GameState.segmentTypes[this.segment] & 192) == 192) {
									slot = this.segment & 3;
								} else {
									slot = this.segment & 7;
								}
								if (slot == 0) {
									this.slotIndex = 0;
								}
							}
							if (this.slotIndex < 2) {
								carSprites.drawEntry(GameState.graphics, 9, this.slotIndex, carX, carY, 0);
								this.slotIndex++;
							}
						}
					}
					int flagBits;
					if (this.mode > 1) {
						flagBits = 1;
					} else {
						flagBits = 0;
					}
					byte[] table;
					if (this.powerup == 0) {
						table = frames[this.turnDir + 2];
					} else {
						table = frames[5];
					}
					// Each triple is dx, dy (plus bob) and a flags byte. Flag bit 0 draws the
					// boost sprite only while mode > 1 and only for the first matching triple.
					// When airborne, that sprite is re-anchored to the last drawn car frame.
					if (table != null) {
						int idx = 0;
						int length = table.length;
						int skip = 0;
						while (idx < length) {
							int dx = table[idx++];
							int dy = table[idx++] + bobOffset;
							byte flagsByte;
							int mirror = (((flagsByte = table[idx++]) & 128) != 0 ? 1 : 0);
							int bits;
							if (((bits = flagsByte & flagBits) & 1) != 0) {
								if (skip > 0) {
									skip++;
								} else {
									if (this.airborne) {
										skip++;
										int itemFrame = carSprites.getEntryFrame(lastFrame, 0);
										dx = carSprites.getPartX(itemFrame, 0) + 3;
										dy = carSprites.getPartY(itemFrame, 0);
									}
									int variant = 0;
									if (this.mode == 3) {
										variant++;
									}
									skidSprites.drawEntry(GameState.graphics, variant, GameState.frameCount & 1, this.screenX + dx, this.screenY + dy, 0);
								}
							}
							if ((bits & 32) != 0) {
								effectSprites.drawEntry(GameState.graphics, 21, GameState.frameCount & 1, this.screenX + dx, this.screenY + dy, mirror != 0 ? 1 : 0);
							}
						}
					}
				}

				// Messages show only while airborne or not boosting, shifted 17 pixels per turn
				// step.
				if (this.height != 0 || this.mode <= 1) {
					int markX = carX - this.turnDir * 17;
					if (messageId >= 0) {
						drawLayer(effectSprites, messageId, markX, carY, messageTimer, messageDuration);
					}
				}
				return;
			}
			case 1: {
				int rowY = this.screenY;
				int colX = this.screenX;
				int scaleValue = this.scale;
				// A wrecked rival also shows effect 19 during the first 546 of its 8192 crash
				// countdown.
				if (this.crashed) {
					this.drawCarBody(colX, rowY);
					if (this.control > 7646) {
						drawLayer(effectSprites, 19, colX, rowY, 8192 - this.control, 546);
						return;
					}
				} else {
					int part;
					int flip;
					// Below scale 4096 (farther than depth 350) the rival is drawn in its plain
					// pose; nearer, the pose follows `turnDir`.
					if (scaleValue < 4096) {
						part = 0;
						flip = 0;
					} else {
						part = this.turnDir == 0 ? 0 : 1;
						flip = this.turnDir < 0 ? 0 : 1;
					}
					GameState.drawCarPart(part, scaleValue, colX, rowY, flip);
					if (GameState.demoMode || this.slotIndex < 0) {
						return;
					}
					int depth = this.depthTo(GameState.player);
					if (this.type == 1) {
						GameState.graphics.setColor(16711680);
					} else {
						GameState.graphics.setColor(255);
					}
					// Within 500 ahead and off screen, a side arrow is drawn at the matching
					// edge. When on screen, a rank sprite (or a mode 5 marker) is drawn 32 scaled
					// pixels above. Cars more than 150 behind get an arrow at the bottom of the
					// screen instead.
					if (depth > -150) {
						boolean offscreen = false;
						if (depth < 500) {
							if (colX >= 320) {
								offscreen = true;
								GameState.graphics.fillTriangle(308, 186, 308, 174, 320, 180);
							} else if (colX <= 0) {
								offscreen = true;
								GameState.graphics.fillTriangle(12, 186, 12, 174, 0, 180);
							}
						}
						if (!offscreen && this.type == 1) {
							if (GameState.missionType == 5) {
								int marker = this.slotIndex == 0 ? 6 : 5;
								int markerY = scaleValue * -32 >> 12;
								GameState.sprites[16].drawFrame(GameState.graphics, marker, colX, rowY + markerY, 0);
								return;
							}
							int rankIdx = this.slotIndex;
							int rankY = scaleValue * -32 >> 12;
							GameState.sprites[16].drawFrame(GameState.graphics, rankIdx, colX, rowY + rankY, 0);
						}
						return;
					}
					if (scaleValue > 8192) {
						colX = (colX << 13) / scaleValue;
					}
					GameState.graphics.fillTriangle(colX, 240, colX + 6, 234, colX - 6, 234);
				}
				return;
			}
			case 2: {
				if (this.crashed) {
					this.drawCarBody(this.screenX, this.screenY);
				} else {
					GameState.drawCarPart(2, this.scale, this.screenX, this.screenY, 0);
				}
				return;
			}
			case 4: {
				GameState.drawCarPart(this.turnDir, this.scale, this.screenX, this.screenY, 0);
				return;
			}
			default:
				return;
		}
	}

	private static boolean drawLayer(Layer set, int seq, int x, int y, int value, int max) {
		boolean clipped = false;
		int count = set.getSeqCount(seq);
		int idx;
		// Maps value/max progress onto the frame list and clamps to the last frame, returning true
		// once the end is reached. Example: 8 frames, value 800, max 1600 gives frame 4.
		if ((idx = value * count / max) > count - 1) {
			idx = count - 1;
			clipped = true;
		}
		set.drawEntry(GameState.graphics, seq, idx, x, y + 10, 0);
		return clipped;
	}

	final void drawShadow() {
		if (this.type == 0) {
			if (!this.crashed) {
				int dx = carSprites.getPartX(2, 1);
				int dy = carSprites.getPartY(2, 2) - 18 + 5;
				if (this.airborne) {
					dx = 0;
					dy = 0;
				}
				// The grounded shadow uses pose 4+turnDir, offset to a body anchor; the airborne
				// shadow uses pose 0 with no offset.
				shadowSprites.drawFrame(GameState.graphics, this.airborne ? 0 : 4 + this.turnDir, this.screenX + dx, this.drawY + dy, 0);
			}
		} else if (this.type == 4) {
			GameState.drawCarPart(5, this.scale, this.screenX, this.screenY, 0);
		}
	}

	static void queueMessage(int id, int duration, boolean loop, int priority) {
		// A lower priority number wins, and an equal one does not replace the current message.
		// Example: a showing priority 10 gives way to priority 0.
		if (messageId == -1 || messagePriority > priority) {
			messageId = id;
			messageTimer = 0;
			messageDuration = duration;
			messageLoop = false;
			messagePriority = priority;
		}
	}

	static void tickMessage(int dt) {
		if (messageId >= 0 && (messageTimer += dt) > messageDuration) {
			if (messageLoop) {
				messageTimer -= messageDuration;
			} else {
				clearMessage();
			}
		}
	}

	static void clearMessage() {
		messageId = -1;
		// Priority 100 is above every value passed by this code, so any new message takes the
		// slot.
		messageTimer = 0;
		messagePriority = 100;
	}

	/**
	 * Straightens the player's sideways drift after a crash: no curve drift, no pending
	 * repositioning and no skid overlay.
	 */
	static void recenter() {
		curveDrift = 0;
		resetPending = false;
		skidIcon = -1;
		markTimer = 0;
	}

	/**
	 * Puts the camera back behind the player at once, at the values of mode 1, with the overlays
	 * of the car cleared.
	 */
	static void snap() {
		bobOffset = 0;
		flashTimer = 0;
		for (int p = 0; p < 5; p++) {
			trailTimers[p] = 0;
		}
		GameState.cameraDistance = GameState.cameraDistances[1];
		GameState.cameraHeight = GameState.cameraHeights[1];
		GameState.focalLength = GameState.focalLengths[1];
		GameState.cameraBlend = 0;
	}

	/**
	 * Clears the statics shared by the cars for a new race: message, effects, boost, skid,
	 * sparking and the trail ring.
	 */
	static void reset() {
		clearMessage();
		flashTimer = 0;
		boostTimer = 0;
		smokeTimer = 0;
		sparking = false;
		sparkTicks = 0L;
		levelIndex = 1;
		maxSteer = 0;
		recenter();
		for (int p = 0; p < 5; p++) {
			trailTimers[p] = 0;
		}
		trailCooldown = 0;
		trailIndex = 0;
	}

	/**
	 * Revs the engine during the countdown: launchSpeed rises by a quarter of dt (1024 a second)
	 * up to 2048; from 1536 the start becomes a launch boost.
	 */
	final void revEngine(int dt) {
		if ((GameState.launchSpeed += dt >> 2) > 2048) {
			GameState.launchSpeed = 2048;
		}
	}

	private void drawCarBody(int x, int y) {
		int frameSel = 1;
		int spin = -1;
		int bodyFrame;
		if (this.airborne) {
			// Frames follow the falling `control` countdown from 8192, mirrored by side of the
			// track. Between 4096 and 7168, an effect animation plays over 3072 instead of the
			// body.
			if (this.control > 6826) {
				bodyFrame = 0;
				if (this.lane > 0) {
					bodyFrame = 4;
				}
			} else if (this.control > 3413) {
				bodyFrame = 4;
				if (this.lane > 0) {
					bodyFrame = 0;
				}
			} else {
				bodyFrame = 7;
			}
		} else if (this.control > 7168) {
			spin = this.tuning[11];
			if (this.lane < 0) {
				bodyFrame = 5;
			} else {
				bodyFrame = 0;
			}
			this.animFrame++;
		} else if (this.control > 4096) {
			bodyFrame = 2;
			if (this.lane < 0) {
				bodyFrame = 0;
			}
			frameSel = 0;
			this.animFrame++;
		} else {
			spin = this.tuning[11];
			if (this.lane < 0) {
				bodyFrame = 7;
			} else {
				bodyFrame = 8;
			}
		}
		int drawY;
		if (this.type == 0) {
			drawY = y;
		} else {
			// For non-player cars, `animFrame` grows each drawn frame of the early wreck stages
			// and lifts the body; `resetState` zeroes it.
			drawY = y - this.animFrame;
		}
		if (frameSel != 0) {
			if (this.type == 0) {
				if (this.airborne) {
					carSprites.drawEntry(GameState.graphics, bodyFrame, 0, x, drawY, 0);
				} else {
					this.drawCarSprite(x, drawY, bodyFrame, spin);
				}
			} else if (this.type == 2) {
				GameState.drawCarPart(2, 5433, x, drawY, 0);
			} else {
				int mirrorBits = 0;
				if (!this.airborne) {
					if (bodyFrame == 7 || bodyFrame == 8) {
						mirrorBits = 2;
					}
					if (bodyFrame == 7 || bodyFrame == 0) {
						mirrorBits |= 1;
					}
				}
				GameState.drawCarPart(1, 4096, x, drawY, mirrorBits);
			}
		} else {
			drawLayer(effectSprites, bodyFrame, x, drawY, 7168 - this.control, 3072);
		}
	}

	final void copyPosition(Entity other, int distance) {
		// Only the along-track place is copied, then moved by `distance` position units. Lateral
		// lane and the previous values are left unchanged.
		this.segment = other.segment;
		this.position = other.position;
		this.lap = other.lap;
		this.advance(distance);
	}

	final int getDurability() {
		if (this.type == 1) {
			return durability[this.slotIndex][0];
		} else if (this.type == 2) {
			return this.enemyDurability;
		} else {
			// Player and pickups report a fixed 100, so `checkCollision` never crashes them for
			// lost durability.
			return 100;
		}
	}

	private void damage(int amount) {
		if (this.type == 1) {
			durability[this.slotIndex][0] -= amount;
			// While the player is sparking, any damage empties the durability at once.
			if (durability[this.slotIndex][0] < 0 || sparking) {
				durability[this.slotIndex][0] = 0;
			}
		} else if (this.type == 2) {
			this.enemyDurability -= amount;
			if (this.enemyDurability < 0 || sparking) {
				this.enemyDurability = 0;
			}
		}
	}

	final void resetState() {
		durability[this.slotIndex][0] = durability[this.slotIndex][1];
		this.animFrame = 0;
	}

	static void init() {
		// The race's counts start again: revs, gauge (at the level initRace gave it), statistics,
		// money tally, items collected, strikes, time penalty, objectives, combo, messages,
		// effects and the tutorial's step.
		GameState.launchSpeed = 0;
		GameState.tutorialStep = 0;
		GameState.gaugeLevel = GameState.gaugeLow = GameState.gaugeHigh = GameState.gaugeTarget;
		for (int i = 0; i < GameState.stats.length; i++) {
			GameState.stats[i] = 0;
		}
		for (int i = 0; i < GameState.moneyStats.length; i++) {
			GameState.moneyStats[i] = 0;
		}
		GameState.collected = 0;
		GameState.strikes = 0;
		GameState.bonusTime = 0;
		GameState.finishPosition = 0;
		GameState.objectiveDone[0] = -1;
		GameState.objectiveDone[1] = -1;
		GameState.comboScore = 0;
		GameState.comboTimer = 0;
		// A reward pop-up of the last race (a combo or an objective met at its finish) ends.
		GameCore.clearEffects();
		GameState.boostTimer = 0;
		GameState.bonusItem.active = false;
		GameState.opponent.active = false;
		GameState.player.score = 0;
		Entity rival = GameState.rival;
		rival.active = false;
		int mode = GameState.missionType;
		// Only modes 0, 1, 4 and 6 place the rival: 2304 position units (4.5 segments) ahead of the
		// player, centred, in the last slot. Mode 5 keeps it inactive with a fixed 130 durability.
		if (mode != 0 && mode != 1 && mode != 4 && mode != 6) {
			if (mode == 5) {
				racerCount = 1;
				rival.active = false;
				rival.slotIndex = 0;
				rival.catchingUp = false;
				durability[0][1] = 130;
				durability[0][0] = 130;
				rival.resetState();
			}
			return;
		}
		rival.placeAt(GameState.player.lap, GameState.player.segment, GameState.player.position, 2304);
		rival.slotIndex = racerCount - 1;
		rival.active = true;
		rival.lane = 0;
		rival.velocity = 0;
		rival.resetState();
	}

	private void respawn(boolean forward, boolean afterWreck) {
		if (GameState.missionType == 0 || GameState.missionType == 4 || GameState.missionType == 1) {
			// An `afterWreck` respawn follows a wreck. In mission type 1 the wrecked slot's durability row
			// moves to the end and `racerCount` drops, and the car deactivates when none remain.
			// It then respawns ahead with the next lower slot, or behind if already at slot 0.
			if (afterWreck) {
				if (GameState.missionType == 1) {
					int[] saved = durability[this.slotIndex];
					for (int idx = this.slotIndex + 1; idx < racerCount; idx++) {
						durability[idx - 1] = durability[idx];
					}
					durability[--racerCount] = saved;
					if (racerCount == 0) {
						this.active = false;
						return;
					}
				}
				if (this.slotIndex != 0) {
					forward = true;
					this.slotIndex--;
				} else {
					forward = false;
				}
			} else {
				// A normal respawn moves one slot forward and appears 4608 ahead, or one slot back
				// and appears 500 behind. Example: slot 2 moving forward becomes slot 1.
				this.slotIndex += forward ? -1 : 1;
			}
			// The respawn point is based on the player's previous-frame place. Copying the
			// player's velocity keeps the gap stable at first.
			this.placeAt(GameState.player.prevLap, GameState.player.prevSegment, GameState.player.prevPosition, forward ? 4608 : -500);
			this.lane = 0;
			this.active = true;
			this.velocity = GameState.player.velocity;
			this.resetState();
		}
	}

	final void updateAi(int dt) {
		if (!this.active) {
			return;
		}
		if (GameState.demoMode) {
			this.velocity = this.speed = GameState.player.velocity;
			this.angle = 0;
			this.updatePhysics(dt, 0, false);
			this.turnDir = 0;
			return;
		}
		if (this.crashed) {
			this.updatePhysics(dt, 0, false);
			return;
		}
		Entity player = GameState.player;
		int playerLane = player.lane;
		// Depth is measured against the player's previous-frame place, so it does not depend on
		// update order.
		int depth = depthBetween(this.lap, this.segment, this.position, player.prevLap, player.prevSegment, player.prevPosition);
		int chaseSpeed;
		int aim;
		if (this.catchingUp) {
			chaseSpeed = GameState.player.targets[2] * GameState.player.maxSpeed / 200;
		} else {
			// Lower slots chase faster: slot 0 gets 28/32 of `targets[1]` and slot 4 gets 26/32,
			// both scaled by the player's maxSpeed like the player's own targets.
			chaseSpeed = (GameState.player.targets[1] * GameState.player.maxSpeed / 200) * (0x1c - (this.slotIndex >> 1)) >> 5;
		}
		// When behind the player, the AI aims 1500 to the player's opposite side to overtake
		// instead of ramming.
		if (depth < 0) {
			aim = playerLane + (playerLane > 0 ? -500 : 500) * 3;
		} else {
			aim = playerLane;
		}
		// More than about 9.5 segments ahead, the last slot crawls at 1/16 velocity while others
		// respawn behind. More than 750 behind, slot 0 matches the player's velocity while others
		// respawn ahead.
		if (depth > 4858) {
			if (this.slotIndex == racerCount - 1) {
				chaseSpeed >>= 4;
			} else {
				this.respawn(false, false);
			}
		} else if (depth > 1024) {
			this.catchingUp = false;
		} else if (depth <= -500 && depth < -750) {
			if (this.slotIndex == 0) {
				this.speed = player.velocity;
			} else {
				this.respawn(true, false);
			}
		}
		if (this.slotIndex == 0 && depth < 0 && GameState.missionType == 5) {
			this.catchingUp = true;
		}
		if (!this.ghost) {
			// Without a hit, the car drifts toward the centre by 12/16 of its position per 4096 of
			// dt.
			this.lane += dt * (-this.lane * 12 >> 4) >> 12;
			this.speed = chaseSpeed;
		}
		// The aim is clamped so the car's side extent stays within the open track edges.
		short edge = this.tuning[6];
		int minAim = this.leftEdge() + edge;
		int maxAim = this.rightEdge() - edge;
		if (aim < minAim) {
			aim = minAim;
		} else if (aim > maxAim) {
			aim = maxAim;
		}
		int steerDelta = aim - this.lane;
		this.steer = steerDelta >> 6;
		this.updatePhysics(dt, steerDelta, false);
	}

	final void placeAt(int lapIn, int segmentIn, int offsetIn, int advance) {
		// The previous values are synced to the new spot so the swept collision sees no jump, and
		// velocity targets `targets[1]`.
		this.lane = 200;
		this.prevLane = this.lane;
		this.lap = lapIn;
		this.segment = segmentIn;
		this.position = offsetIn;
		this.advance(advance);
		this.prevLap = this.lap;
		this.prevPosition = this.position;
		this.prevSegment = this.segment;
		this.height = 0;
		this.verticalSpeed = 0;
		this.hitOffset = 0;
		this.powerup = 0;
		this.velocity = 0;
		this.speedDelta = 0;
		this.forwardStep = 0;
		this.mode = 1;
		this.speed = this.targets[this.mode];
		this.ghost = false;
		this.control = 0;
		this.crashed = false;
		this.angle = 0;
		this.turnDir = 0;
		this.prevTurn = this.turnDir;
		if (this.type == 0) {
			bobOffset = 0;
			bobTimer = 1228;
			// Setting the player's `slotIndex` to 2 keeps the road marker hidden until the next
			// marker segment.
			this.slotIndex = 2;
		}
		this.hazard = 0;
	}

	final void tick(int dt) {
		this.prevTurn = this.turnDir;
		tickMessage(dt);
		if (flashTimer > 0) {
			flashTimer -= dt;
		}
		if (GameState.demoMode) {
			this.angle = 0;
			boostTimer = 0;
			// Demo mode coasts the player down by 113777 per 4096 of dt and scripts the turn poses
			// instead of reading keys.
			this.velocity -= dt * 113777 >> 12;
			if (this.velocity < 0) {
				this.velocity = 0;
			}
			this.speed = this.velocity;
			this.updatePhysics(dt, 0, false);
			markTimer += dt;
			if (!this.crashed) {
				if (this.airborne || this.lap <= GameState.totalLaps && (GameState.missionType == 1 || GameState.missionType == 6)) {
					this.mode = 0;
					skidIcon = -1;
					this.turnDir = 0;
				} else {
					this.mode = 1;
					if (this.velocity > 68266) {
						if (this.turnDir == 0) {
							// After 1228 of straight driving, a turn starts away from the car's
							// side. Every 819 after that, the turn widens until it reaches ±2.
							if (markTimer > 1228) {
								if (this.lane > 0) {
									this.turnDir = -1;
								} else {
									this.turnDir = 1;
								}
								markTimer = 0;
							}
							skidIcon = -1;
						} else if (markTimer > 819) {
							markTimer = 0;
							if (this.turnDir < 0 && this.turnDir > -2) {
								this.turnDir--;
							} else if (this.turnDir > 0 && this.turnDir < 2) {
								this.turnDir++;
							}
							skidIcon = this.turnDir < 0 ? 11 : 13;
						}
						if (this.height == 0) {
							int skidFlag = this.turnDir != 0 || maxSteer > 2048 ? 1 : 0;
							for (int p = 0; p < 5; p++) {
								if (trailTimers[p] > 0) {
									trailTimers[p] -= dt;
								}
							}
							// While turning or steering above 2048, a trail entry is written every
							// 409 into the ring of five, and each entry counts down from 2048.
							if (skidFlag != 0) {
								if (trailCooldown > 0) {
									trailCooldown -= dt;
								}
								if (trailCooldown <= 0) {
									trailTimers[trailIndex] = 2048;
									trailScale[trailIndex] = 2048;
									trailCooldown = 409;
									trailX[trailIndex] = this.screenX + Text.randomInRange(-1, 2);
									trailY[trailIndex] = this.screenY;
									trailIndex = (trailIndex + 1) % 5;
								}
							}
						}
					} else {
						for (int p = 0; p < 5; p++) {
							trailTimers[p] = 0;
						}
						trailCooldown = 0;
						trailIndex = 0;
						skidIcon = -1;
					}
				}
			}
			// Only the downward walk of `levelIndex` is needed, since demo velocity only falls.
			while (levelIndex > 1 && this.velocity < this.levels[levelIndex - 1]) {
				levelIndex--;
			}
			return;
		}
		int onGround;
		int steerNow;
		if ((onGround = this.height == 0 ? 1 : 0) != 0) {
			steerNow = 0;
		} else {
			// In the air, keys do not steer, and the existing angle grows by 1/16 per 4096 of dt.
			steerNow = this.angle + ((this.angle >> 4) * dt >> 12);
		}
		byte keyFire = GameState.keys[15];
		byte keyUp = GameState.keys[11];
		byte keyNum5 = GameState.keys[6];
		byte keyNum2 = GameState.keys[3];
		// A key value of 1 means a fresh press; any positive value means held.
		int anyPressed = keyFire == 1 || keyUp == 1 || keyNum5 == 1 || keyNum2 == 1 ? 1 : 0;
		int anyHeld = keyFire > 0 || keyUp > 0 || keyNum5 > 0 || keyNum2 > 0 ? 1 : 0;
		// A waiting car (mode −1) or a crashed car ignores input.
		if (!this.crashed && this.mode != -1) {
			int leftTurn = 0;
			if (GameState.keys[13] > 0 || GameState.keys[5] > 0) {
				leftTurn = 1;
			}
			if (leftTurn != 0) {
				steerNow = -this.handling;
			} else {
				int rightTurn = 0;
				if (GameState.keys[14] > 0 || GameState.keys[7] > 0) {
					rightTurn = 1;
				}
				if (rightTurn != 0) {
					steerNow = this.handling;
				} else if (GameState.keys[2] > 0) {
					this.beginSlide(1);
				} else if (GameState.keys[4] > 0) {
					this.beginSlide(2);
				}
			}
			if (GameState.keys[12] > 0 || GameState.keys[9] > 0) {
				// Braking cancels a boost. If a boost timer was still running, one boost's gauge
				// is refunded.
				if (this.mode != 0 && this.slide == 0) {
					maxSteer = 3276;
					if (boostTimer > 0) {
						GameState.gaugeTarget += 1024;
						if (GameState.gaugeTarget > 4096) {
							GameState.gaugeTarget = 4096;
						}
						boostTimer = 0;
					}
					if (this.mode > 1) {
						boostTimer = 0;
					}
					this.mode = 0;
					GameState.cameraBlend = 6144;
				}
			} else if (anyHeld != 0 && GameState.gaugeTarget >= 1024) {
				if (anyPressed != 0) {
					GameState.eventFlags |= 1 << 11;
					if (this.mode < 2) {
						this.setMode(2);
					} else if (this.mode == 2) {
						this.setMode(3);
					}
				} else if (anyHeld != 0 && this.mode == 2 && boostTimer < 12288) {
					this.setMode(3);
				}
			} else if (boostTimer <= 0) {
				this.mode = 1;
			}
		}
		// The waiting mode ends at once in mission type 1, and in types 2, 3, 4 and 6 once on lap
		// 1; either way it sets `started`.
		if (this.mode == -1 && (GameState.missionType == 1 || ((GameState.missionType == 3 || GameState.missionType == 6 || GameState.missionType == 4 || GameState.missionType == 2) && this.segment >= 0 && this.lap == 1))) {
			this.mode = 1;
			GameState.started = true;
		}
		// When a boost expires while keys are still held and the gauge suffices, it renews for another
		// 20480 at the same cost; otherwise the car returns to normal.
		if (boostTimer > 0 && (boostTimer -= dt) <= 0) {
			if (anyHeld != 0 && GameState.gaugeTarget >= 1024) {
				boostTimer = 20480;
				GameState.gaugeTarget -= 1024;
			} else {
				this.mode = 1;
				GameState.cameraBlend = 6144;
			}
		}
		if (this.mode != -1) {
			if (onGround == 0) {
				this.speed = this.velocity;
			} else {
				// The player's targets are scaled by maxSpeed, 200 being 1.
				this.speed = this.targets[this.mode] * this.maxSpeed / 200;
			}
		}
		// Off the track edge, a boosting car loses a quarter of its target velocity, and other cars
		// are capped at 136533 when partly off or 56888 when fully off.
		if (this.hazard != 0 && this.mode != 0 && onGround != 0) {
			if (this.mode >= 2) {
				this.speed = this.speed * 3 >> 2;
			} else if (this.hazard == 1) {
				this.speed = 136533;
			} else {
				this.speed = 56888;
			}
		}
		if (this.mode > 0 && this.velocity == 0) {
			queueMessage(18, 4096, false, 10);
		}
		this.updatePhysics(dt, steerNow, onGround != 0 && !this.crashed);
		int grounded = this.height == 0 ? 1 : 0;
		if (this.velocity > 0 && grounded != 0) {
			if (this.hazard == 2) {
				queueMessage(17, 2048, false, 10);
			} else if (this.hazard == 1) {
				queueMessage(this.hazardSide == 1 ? 15 : 16, 2048, false, 10);
			}
		}
		if (this.mode != 0 && this.velocity != 0) {
			if (this.slide != 0) {
				// Slide points count in every race type: type 2 races for them, the objectives
				// on stat 8 and the tutorial's slide step read them too.
				GameState.player.score += dt >> 2;
				if (this.slide == 1) {
					if (!this.slideStarted && !this.slideBlocked) {
						this.turnDir = -2;
					} else {
						this.turnDir = -1;
					}
				} else if (!this.slideStarted && !this.slideBlocked) {
					this.turnDir = 2;
				} else {
					this.turnDir = 1;
				}
				if (this.slideStarted) {
					this.slideStarted = false;
				}
				if (this.slideBlocked) {
					this.resetSlide();
				}
				GameState.eventFlags |= 1 << 1;
			} else {
				int steerAngle = this.angle;
				int band1 = this.handling * 200 >> 10;
				int band2 = this.handling * 800 >> 10;
				int band3 = this.handling * 150 >> 10;
				int band4 = this.handling * 700 >> 10;
				// Turn poses follow the angle with hysteresis. Example: handling 1024 gives entry
				// thresholds of 200 and 800 and exit thresholds of 150 and 700. An angle of 750
				// enters no hard turn, but keeps one already held.
				if (steerAngle > -band2 && (steerAngle > -band4 || this.prevTurn != -2)) {
					if (steerAngle < band2 && (steerAngle < band4 || this.prevTurn != 2)) {
						if (steerAngle > -band1 && (steerAngle > -band3 || this.prevTurn != -1)) {
							if (steerAngle < band1 && (steerAngle < band3 || this.prevTurn != 1)) {
								if (this.turnDir > 0) {
									this.turnDir--;
								} else if (this.turnDir < 0) {
									this.turnDir++;
								}
							} else {
								this.turnDir = 1;
							}
						} else {
							this.turnDir = -1;
						}
					} else {
						this.turnDir = 2;
					}
				} else {
					this.turnDir = -2;
				}
			}
		} else {
			this.turnDir = 0;
		}
		if (this.landed) {
			if (this.crashed) {
				if (this.height == 0) {
					queueMessage(20, 6144, false, 0);
				} else {
					queueMessage(19, 2457, false, 1);
				}
			} else {
				int fill;
				// Landing sound pitch and level grow with jump height and reach full strength at a
				// peak of 300.
				if ((fill = (this.peakHeight << 12) / 300) > 4096) {
					fill = 4096;
				}
				queueMessage(8, 2048, false, 10);
				// A landing on the wheels counts a jump (stats[3]) and a stunt.
				GameState.stats[3]++;
				stunt();
			}
		}
		// The lane is clamped to the track plus shoulder; touching that limit during a slide
		// blocks the slide.
		if (this.lane >= GameState.halfWidth + GameState.shoulderWidth) {
			this.lane = GameState.halfWidth + GameState.shoulderWidth;
			if (this.slide != 0) {
				this.slideBlocked = true;
			}
		} else if (this.lane <= -(GameState.halfWidth + GameState.shoulderWidth)) {
			this.lane = -(GameState.halfWidth + GameState.shoulderWidth);
			if (this.slide != 0) {
				this.slideBlocked = true;
			}
		}
		while (levelIndex < this.levels.length - 1 && this.velocity > this.levels[levelIndex]) {
			levelIndex++;
		}
		while (levelIndex > 1 && this.velocity < this.levels[levelIndex - 1]) {
			levelIndex--;
		}
		if (this.velocity > 0) {
			// At or above `targets[3]`, event 0 fires once per 4096 of dt.
			if (this.velocity >= this.targets[3]) {
				smokeTimer -= dt;
				if (smokeTimer < 0) {
					smokeTimer += 4096;
					GameState.eventFlags |= 1 << 0;
				}
			}
			bobTimer -= dt;
			if (bobTimer <= 0) {
				bobOffset = Text.randomInRange(-1, 2);
				// The jitter re-rolls faster in harder turns: every 1228, 819 or 409.
				if (this.turnDir == 0) {
					bobTimer += 1228;
				} else if (Math.abs(this.turnDir) == 1) {
					bobTimer += 819;
				} else {
					bobTimer += 409;
				}
			}
		}
		if (!this.airborne) {
			if (grounded != 0) {
				if (this.prevTurn != this.turnDir || this.landed) {
					// Entering a hard turn on the ground, or landing in one, starts a slide and
					// the skid overlay. Leaving a hard turn clears the overlay.
					if (Math.abs(this.turnDir) == 2) {
						skidIcon = this.turnDir < 0 ? 11 : 13;
						markTimer = 0;
						this.beginSlide(this.turnDir < 0 ? 1 : 2);
						this.slideStarted = false;
					} else if (Math.abs(this.prevTurn) == 2) {
						skidIcon = -1;
					}
				}
			} else if (skidIcon >= 0) {
				skidIcon = -1;
			}
		}
		if (skidIcon >= 0) {
			markTimer += dt;
		}
	}

	/**
	 * Starts boost mode kind: 2 and 3 from the accelerate keys, 6 for a launch at the start.
	 */
	final void setMode(int kind) {
		this.mode = kind;
		GameState.cameraBlend = 6144;
		// Each boost costs a quarter of the gauge (1024) and lasts 20480.
		boostTimer = 20480;
		GameState.gaugeTarget -= 1024;
		// stats[0] counts the boosts started.
		GameState.stats[0]++;
	}

	/**
	 * A stunt of the player (slide, jump, takedown, overtake) joins the combo: one more in
	 * comboCount, 100 more in comboScore, and 2 s (8192) more before state 49 pays the combo out.
	 * stats[7] keeps the race's best comboCount.
	 */
	static void stunt() {
		GameState.comboScore += 100;
		GameState.comboTimer = 8192;
		if (++GameState.comboCount > GameState.stats[7]) {
			GameState.stats[7] = GameState.comboCount;
		}
	}

	/**
	 * The player passing this car (ahead of the player a frame ago, level or behind now) counts
	 * an overtake in stats[4] and a stunt; passing a wreck does not.
	 */
	final void checkOvertake() {
		Entity player = GameState.player;
		if (!this.crashed && this.depthTo(player) <= 0
				&& depthBetween(this.prevLap, this.prevSegment, this.prevPosition, player.prevLap, player.prevSegment, player.prevPosition) > 0) {
			GameState.stats[4]++;
			stunt();
		}
	}

	private void drawCarSprite(int x, int y, int frame, int wheelFrame) {
		int blink = GameState.frameCount & 1;
		if (this.velocity == 0) {
			blink = 0;
		}
		carSprites.drawEntry(GameState.graphics, frame, blink, x, y, 0);
		if (wheelFrame >= 0) {
			// The wheel overlay is attached at the drawn frame's anchor. Its flip bits come from
			// the frame flags with bit 0 toggled, and the extra offsets are added on the flipped
			// axes.
			int spriteIdx = carSprites.getEntryFrame(frame, blink);
			int flip = carSprites.getPartFlags(spriteIdx, 0) ^ 1;
			int wx = x + carSprites.getPartX(spriteIdx, 0);
			if ((flip & 1) != 0) {
				wx += carSprites.getPartWidth(spriteIdx, 0);
			}
			int wy = y + carSprites.getPartY(spriteIdx, 0);
			if ((flip & 2) != 0) {
				wy += carSprites.getPartHeight(spriteIdx, 0);
			}
			wheelSprites.drawEntry(GameState.graphics, wheelFrame, blink, wx, wy, flip);
		}
	}

	final int depthTo(Entity other) {
		return depthBetween(this.lap, this.segment, this.position, other.lap, other.segment, other.position);
	}

	private static int depthBetween(int lapA, int segmentA, int offsetA, int lapB, int segmentB, int offsetB) {
		// Distance in position units: (laps*segmentCount + segments)*512 plus the position
		// difference. Example with 100 segments: lap 2 seg 3 pos 100 against lap 1 seg 98 pos 400
		// gives 5*512 + 100 − 400 = 2260.
		return (((lapA - lapB) * GameState.segmentCount + (segmentA - segmentB)) << 9) + offsetA - offsetB;
	}

	final void advance(int delta) {
		// Normalises `position` into 0..511, carrying into `segment` and `lap` in both directions.
		// Example: position 500 plus 100 becomes 88 on the next segment. Only forward crossings by
		// the player add the segment deltas to `worldX`/`worldY`.
		this.position += delta;
		while (this.position >= 512) {
			if (this.type == 0) {
				GameState.worldX += GameState.segmentDx[this.segment];
				GameState.worldY += GameState.segmentDy[this.segment];
			}
			this.position -= 512;
			this.segment++;
			if (this.segment == GameState.segmentCount) {
				this.lap++;
				this.segment = 0;
			}
		}
		while (this.position < 0) {
			this.position += 512;
			this.segment--;
			if (this.segment < 0) {
				this.segment = GameState.segmentCount - 1;
				this.lap--;
			}
		}
	}

	private void updatePhysics(int dt, int steerIn, boolean steering) {
		this.prevLane = this.lane;
		this.prevPosition = this.position;
		this.prevSegment = this.segment;
		this.prevLap = this.lap;
		if (!this.ghost) {
			if (this.speed == 0) {
				this.speedDelta = -(this.brake * dt >> 12);
				if (this.mode == -1) {
					this.speedDelta = 0;
				}
				this.velocity += this.speedDelta;
				if (this.velocity < 0) {
					this.velocity = 0;
				}
			} else if (this.mode != -1) {
				this.speedDelta = this.velocity;
				// Speed closes a fraction of the gap to `speed`: min(dt*grip>>12,
				// 4096)/4096. Example: grip 2048 and dt 1024 close 1/8 of the gap. A further
				// dt*2000>>12 is then added.
				this.velocity += Math.min(Math.max(dt * this.grip >> 12, 0), 4096) * (this.speed - this.velocity) >> 12;
				this.speedDelta = this.velocity - this.speedDelta;
				this.velocity += dt * 2000 >> 12;
				// A slide needs velocity 102400, the same threshold `beginSlide` checks.
				if (this.slide != 0 && this.velocity < 102400) {
					this.slideBlocked = true;
				}
			}
			if (this.velocity == 0) {
				this.angle = 0;
				if (this.type == 0) {
					curveDrift = 0;
				}
			} else {
				if (this.slide != 0) {
					int prevIdx;
					if ((prevIdx = this.segment - 1) < 0) {
						prevIdx += GameState.segmentCount;
					}
					int segDx = GameState.segmentDx[this.segment];
					int prevDx = GameState.segmentDx[prevIdx];
					// A slide is blocked when the curve ends or changes direction, which is
					// detected by comparing the sign bits of the two `segmentDx` values.
					if (segDx == 0 || ((segDx ^ prevDx) & Integer.MIN_VALUE) != 0) {
						this.slideBlocked = true;
					}
				}
				if (steerIn == 0) {
					int turnStep;
					// With no steering input, the angle returns to zero at dt*handling/tuning[1] and
					// snaps to zero instead of overshooting.
					if (Math.abs(turnStep = dt * this.handling / this.tuning[1]) >= Math.abs(this.angle)) {
						this.angle = 0;
					} else if (this.angle < 0) {
						this.angle += turnStep;
					} else if (this.angle > 0) {
						this.angle -= turnStep;
					}
				} else {
					if (this.slide != 0) {
						steerIn >>= 4;
					}
					// Steering moves the angle toward the input at (input − angle)*dt/tuning[0].
					// Each step is at least one unit, doubled in the air, and the input is cut to
					// 1/16 while sliding.
					int turnStep = dt * (steerIn - this.angle) / this.tuning[0];
					if (this.angle != steerIn && turnStep == 0) {
						turnStep = steerIn > this.angle ? 1 : -1;
					}
					if (this.height != 0) {
						turnStep <<= 1;
					}
					this.angle += turnStep;
				}
			}
		}
		if (resetPending) {
			if (this.lane < 0) {
				this.lane = -700;
				this.angle = 1000;
			} else if (this.lane > 0) {
				this.lane = 700;
				this.angle = -1000;
			}
			resetPending = false;
		}
		int speedNow = this.velocity;
		if (this.type == 0) {
			// Speed above 261688 counts only half of its excess for movement. Example: 300000
			// gives overSpeed 19156.
			if (speedNow > 261688) {
				overSpeed = speedNow - 261688 - (speedNow - 261688 >> 1);
			} else {
				overSpeed = 0;
			}
		}
		int effSpeed = speedNow - overSpeed;
		if (steering && this.slide == 0) {
			// On the ground, curves push the car sideways in proportion to the segment's
			// `segmentDx` and the effective velocity. The push is stored in `curveDrift`.
			int segScale = (GameState.segmentDx[this.segment] << 12) / 91;
			int speedRatio = (effSpeed << 12) / 91022;
			int speedFactor = speedRatio * 1100 >> 12;
			int drift = speedFactor * segScale >> 12;
			this.lane += drift * dt >> 12;
			curveDrift = drift;
		}
		if (this.height == 0) {
			this.lane += this.angle * dt >> 12;
		} else {
			this.lane += (this.angle >> 1) * dt >> 12;
		}
		this.forwardStep = (effSpeed * dt >> 12) / 80;
		int segDy = GameState.segmentDy[this.segment];
		this.advance(this.forwardStep);
		this.hitOffset = GameState.segmentDy[this.segment];
		this.landed = false;
		if (this.height == 0) {
			// A drop in slope of more than 22 between segments launches a grounded car. Vertical
			// velocity comes from a table lookup at 512 − slope times the forward step, and height
			// starts past the crest.
			if (segDy - this.hitOffset > 22) {
				this.verticalSpeed = Text.sine[512 - segDy & 2047] * this.forwardStep / dt;
				this.height = (this.verticalSpeed >> 12) * dt >> 12;
				this.height -= Text.sine[512 - this.hitOffset & 2047] * this.position >> 12;
				this.peakHeight = this.height;
			}
		} else {
			this.height += (this.verticalSpeed >> 12) * dt >> 12;
			this.height -= Text.sine[512 - this.hitOffset & 2047] * this.forwardStep >> 12;
			if (this.height > this.peakHeight) {
				this.peakHeight = this.height;
			}
			this.verticalSpeed -= dt * 2200;
			if (this.height <= 0) {
				this.landed = true;
				// A hard landing (falling faster than 4915200) bounces: a moving wreck keeps a
				// quarter of its velocity, and other cars keep a third only on flat segments. Every
				// other landing settles at height 0.
				if (this.crashed && this.velocity > 0 && this.verticalSpeed < -4915200) {
					this.verticalSpeed = -this.verticalSpeed / 4;
					this.height = 1;
				} else {
					if (this.verticalSpeed < -4915200 && this.hitOffset == 0) {
						this.verticalSpeed = -(this.verticalSpeed / 3);
						this.height = 1;
					} else {
						this.verticalSpeed = 0;
						this.height = 0;
					}
				}
			}
		}
		// Hazard becomes 1 when one box side crosses an open edge and 2 when the whole box does;
		// `hazardSide` records which edge.
		this.hazard = 0;
		int leftEdgeVal = this.lane - this.tuning[6 + this.turnDir];
		int rightEdgeVal = this.lane + this.tuning[6 - this.turnDir];
		int leftLimit = this.leftEdge();
		if (leftEdgeVal < leftLimit) {
			this.hazardSide = 1;
			if (rightEdgeVal < leftLimit) {
				this.hazard = 2;
			} else {
				this.hazard = 1;
			}
		}
		int rightLimit = this.rightEdge();
		if (rightEdgeVal > rightLimit) {
			this.hazardSide = 2;
			if (leftEdgeVal > rightLimit) {
				this.hazard = 2;
			} else {
				this.hazard = 1;
			}
		}
	}

	private int leftEdge() {
		// Bits 2–3 of the segment flags count lanes closed from the left. Example: half width
		// 1000, lane 300 and a count of 2 give an edge of −400.
		int closedLanes = GameState.segmentFlags[this.segment] >> 2 & 3;
		return -GameState.halfWidth + closedLanes * GameState.laneWidth;
	}

	private int rightEdge() {
		// Bits 4–5 count lanes closed from the right, measured in from +halfWidth.
		int closedLanes = GameState.segmentFlags[this.segment] >> 4 & 3;
		return GameState.halfWidth - closedLanes * GameState.laneWidth;
	}

	private void resetSlide() {
		this.slide = 0;
		this.slideStarted = false;
		this.slideBlocked = false;
	}

	private void beginSlide(int direction) {
		// A slide needs velocity 102400, an unhit car on the ground, no slide already running and
		// lane changes allowed. It is refused toward direction 2 on a positive-dx segment and
		// toward direction 1 on a negative one.
		if (this.velocity >= 102400 && !this.ghost && this.height <= 0 && this.slide == 0) {
			if (GameState.segmentDx[this.segment] > 0 && direction == 2 || GameState.segmentDx[this.segment] < 0 && direction == 1) {
				return;
			}
			GameState.eventFlags |= 1 << 12;
			// stats[1] counts the slides, each a stunt, that updatePhysics lets go on: not on a
			// straight, nor where the bend's direction differs from the segment before.
			int prevDx = GameState.segmentDx[(this.segment == 0 ? GameState.segmentCount : this.segment) - 1];
			if (GameState.segmentDx[this.segment] != 0 && (GameState.segmentDx[this.segment] ^ prevDx) >= 0) {
				GameState.stats[1]++;
				stunt();
			}
			this.slide = direction;
			this.slideStarted = true;
			this.slideBlocked = false;
			this.angle = 0;
		}
	}

	final void coastDown(int dt) {
		if (this.crashed) {
			if (this.control > dt) {
				this.control -= dt;
			} else {
				this.control = 0;
			}
			if (this.type == 0) {
				// After a player crash, velocity and angle decay by min(1.5*dt, 4096)/4096 of their
				// value per call. Once nearly still and the timer is done, crashTimer is cleared,
				// so state 50 goes on to the respawn.
				this.velocity += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - this.velocity) >> 12;
				this.angle += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - this.angle) >> 12;
				if (this.velocity < 11377 && Math.abs(this.angle) < 50 && this.height == 0 && this.control == 0 && !GameState.demoMode) {
					GameState.crashTimer = 0;
					return;
				}
			} else {
				if (GameState.demoMode) {
					return;
				}
				int capSpeed;
				// A wrecked AI car is held below 28/32 of the player's velocity minus 5688, so the
				// player pulls away. Once it is a segment behind, it recovers, and a rival
				// respawns through `respawn`.
				if ((capSpeed = (GameState.player.velocity * 28 >> 5) - 5688) < this.velocity) {
					this.velocity = capSpeed;
				}
				if (this.velocity <= 0) {
					this.velocity = 0;
					this.angle = 0;
				}
				if (this.depthTo(GameState.player) < -512) {
					this.ghost = false;
					this.crashed = false;
					if (this.type == 1) {
						this.respawn(true, true);
					}
				}
			}
		} else if (this.control > 0) {
			// When the glance timer ends (it stops at 0, which the finish waits for), the car stops
			// being a ghost and AI cars straighten up.
			this.control -= dt;
			if (this.control <= 0) {
				this.control = 0;
				this.ghost = false;
				if (this.type != 0) {
					this.turnDir = 0;
				}
			}
		}
	}

}
