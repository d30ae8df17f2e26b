/**
 * Simulates and draws one track object, which can be the player car, a rival, an enemy or a
 * pickup, with behaviour chosen by `type`. Each frame the player car runs `tick`, AI cars run
 * `updateAi`, and pickups run `updatePickup`. Cars move through `updatePhysics`, which advances
 * `offset`/`segment`/`lap` via `advanceSegments` and recomputes the edge hazard. `checkCollision`
 * and `checkTrackItems` then resolve contacts through `applyHit`, and `coastDown` winds the hit
 * timer back down. `projectToScreen` must run before `draw` and `drawShadow`, because it fills
 * `screenX`, `screenY`, `drawY` and `scale`. Many fields are static and shared by every instance
 * (message queue, skid icon, trail buffer, `tilt`), so in effect they belong to the single player
 * car.
 */
final class RacerCar {
	static SpriteSet carSprites = null;
	static SpriteSet wheelSprites = null;
	static SpriteSet effectSprites = null;
	static SpriteSet skidSprites = null;
	static SpriteSet shadowSprites = null;
	/**
	 * Indexed by `slotIndex`: entry [0] is the current durability, which `damage` lowers, and
	 * entry [1] is the value `resetDurability` restores.
	 */
	static int[][] durability;
	/** 0=player, 1=rival, 2=enemy, 3=pickup */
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
	 * Target speeds indexed by `state` 0..3. The AI also reads entries 1 and 2 as chase speeds,
	 * and `tick` uses entry 3 as the smoke threshold.
	 */
	int[] targets;
	/**
	 * Ascending speed thresholds; `tick` moves the static `levelIndex` up and down through them.
	 */
	int[] levels;
	boolean airborne;
	/** -1=waiting, 0=braking, 1=normal, 2 and 3=boost */
	int state;
	int speed;
	int targetSpeed;
	/**
	 * Meaning depends on the caller. The player uses it as the full steering angle a key applies,
	 * the AI stores its aim delta >> 6, a collected pickup stores its depth for the fly-in, and a
	 * spawned pickup stores its source segment.
	 */
	int steer;
	/**
	 * Lateral velocity: each physics step adds angle*dt>>12 to `position` (half that while
	 * airborne).
	 */
	int angle;
	/** direction of travel: -2(hard left), -1(slight left), 0(straight), 1(slight right), 2(hard right) */
	int turnDir;
	int segment;
	int prevSegment;
	/** x-axis position in lane space (0=center, negative=left, positive=right) */
	int position;
	/** subdivision within segment (0..1023) */
	int offset;
	int prevOffset;
	int height;
	int lap;
	int prevLap;
	int screenX;
	int screenY;
	/**
	 * Set by every `applyHit`. While set, `updatePhysics` leaves speed and angle alone, and a
	 * ghost never collides. `coastDown` clears it when `boost` runs out.
	 */
	boolean ghost;
	/**
	 * Countdown started by a hit: 1638 for a glancing or side hit, 8192 for a crash or hit type 4.
	 * `drawCarBody` picks wreck frames from the remaining value.
	 */
	int boost;
	boolean stopped;

	/**
	 * Speed change from the grip approach in the last physics step. `tick` compares against it to
	 * decide when the speed readout needs redrawing.
	 */
	private int speedDelta;
	/**
	 * Offset units advanced along the track in the last physics step, computed as
	 * (effSpeed*dt>>12)/40. `checkCollision` treats it as the forward motion component.
	 */
	private int sideSpeed;
	private int prevTurn;
	/**
	 * 0 when not sliding, otherwise the `beginSlide` direction: 1 for left keys, 2 for right keys.
	 */
	private int slide;
	private boolean slideStarted;
	private boolean slideBlocked;
	private int prevPosition;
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
	private boolean altGripFlag;
	/**
	 * Fly-in countdown for a collected pickup, starting at 1228 and ending at 0.
	 */
	private int respawnCounter;
	/**
	 * Durability of an enemy (type 2), lowered by `damage`.
	 */
	private int ammo = 0;
	private int animFrame = 0;
	/**
	 * Per-pose byte triples (dx, dy, flags) used for overlays around the player car. They are
	 * indexed by turnDir+2, or by 5 while `powerup` is set.
	 */
	static byte[][] frames;
	/**
	 * Small random vertical jitter added to the player sprite, re-rolled each time `bobTimer` runs
	 * out.
	 */
	private static int bobOffset;
	private static int bobTimer;
	static int maxSteer;
	static int flashTimer;
	private static int sfxId;
	private static int sfxVolume;
	private static int sfxPan;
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
	private static int tilt;
	static int smokeTimer;
	static int boostTimer;
	/**
	 * Set by `applyHit` on a slow or repeat crash. The next `updatePhysics` consumes it once,
	 * placing the car at ±700 with an angle pointing back in.
	 */
	private static boolean resetPending = false;
	static int crashCount = 0;
	private static int trackHalfWidth = 0;
	private static int shoulderWidth = 0;
	private static int lastFrame = 0; // Last animation frame drawn
	/**
	 * Five-slot ring of trail entries written by demo-mode `tick`; `pickupIndex` is the next slot
	 * to overwrite and `pickupCooldown` spaces the writes.
	 */
	private static int[] pickupTimers = new int[5];
	private static int[] pickupScale = new int[5];
	private static int[] pickupX = new int[5];
	private static int[] pickupY = new int[5];
	private static int pickupCooldown = 0;
	private static int pickupIndex = 0;

	RacerCar(int type) {
		// `targets` holds one speed per state 0..3. `tuning` and `levels` stay null until
		// assigned, for example by `copyFrom`.
		this.type = (byte) type;
		this.targets = new int[4];
		this.airborne = false;
	}

	/**
	 * Copies state from another RacerCar instance, resetting this one first.
	 */
	final void copyFrom(RacerCar other) {
		// `reset` runs first to clear all motion state; it reads `targets[1]`, which the
		// constructor allocated. Only configuration is copied afterwards, and `other.tuning` must
		// have at least 12 entries.
		reset(0, 0, 0, 0);
		this.airborne = other.airborne;
		this.grip = other.grip;
		this.brake = other.brake;
		for (int idx = 0; idx < 4; idx++) {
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
		this.steer = other.steer;
		this.phase = other.phase;
	}

	/**
	 * Moves a collected pickup along with the player car until its fly-in timer runs out.
	 */
	final void updatePickup(int dt) {
		if (!this.active) {
			return;
		}
		// A collected pickup rides with the player, half a car length ahead in offset, and eases
		// in from where it was hit. `hitOffset` and `steer` hold the lateral and depth gaps at
		// pickup time and are scaled by counter/1228. At 1228 the pickup sits at its old spot; at
		// 614 it sits halfway; at 0 it sits on the player.
		if (this.ghost) {
			this.position = Game.player.position;
			this.offset = Game.player.offset + (Game.player.tuning[9] >> 1);
			this.segment = Game.player.segment;
			this.lap = Game.player.lap;
			if (this.respawnCounter > 0) {
				this.respawnCounter -= dt;
				if (this.respawnCounter < 0) {
					this.respawnCounter = 0;
				}
				this.position -= this.hitOffset * this.respawnCounter / 1228;
				this.advanceSegments(-(this.steer * this.respawnCounter) / 1228);
				return;
			}
			this.active = false;
			this.stopped = false;
			return;
		}
		// An uncollected pickup stands still. Syncing the previous values keeps `checkCollision`'s
		// swept test from seeing motion, and the pickup deactivates once it is more than one
		// segment (1024) behind the player.
		this.prevOffset = this.offset;
		this.prevSegment = this.segment;
		this.prevPosition = this.position;
		this.prevLap = this.lap;
		this.angle = 0;
		if (this.depthTo(Game.player) < -1024) {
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
		RacerCar player = Game.player;
		if (Game.demoMode) {
			return false;
		}
		// A height gap over 100 means one car passes over the other, so no contact is tested.
		if (Math.abs(this.height - player.height) > 100) {
			return false;
		}
		short myFront;
		short myBack;
		short myHalf;
		// Pickups use a fixed box. Cars take their side extents from `tuning` by turn pose, where
		// `turnDir` −2..2 maps to indices 4..8.
		if (this.type == 3) {
			myFront = 150;
			myBack = 150;
			myHalf = 200;
		} else {
			myFront = this.tuning[6 + this.turnDir];
			myBack = this.tuning[6 - this.turnDir];
			myHalf = this.tuning[9];
		}
		short otherFront = player.tuning[6 + player.turnDir];
		short otherBack = player.tuning[6 - player.turnDir];
		short otherHalf = player.tuning[9];
		// Depth is this car minus the player, now (`depthB`) and one frame earlier (`depthA`). The
		// tested span covers both positions plus this car's own length, so a fast pass cannot
		// tunnel through. Example: depthA −50, depthB 80, myHalf 200 gives −50..280, which
		// overlaps the player's 0..otherHalf.
		int depthB = this.depthTo(player);
		int depthA = projectedDepth(this.prevLap, this.prevSegment, this.prevOffset, player.prevLap, player.prevSegment, player.prevOffset);
		int depthLow;
		int depthHigh;
		if (depthA > depthB) {
			depthLow = depthB;
			depthHigh = depthA + myHalf;
		} else {
			depthLow = depthA;
			depthHigh = depthB + myHalf;
		}
		if (otherHalf >= depthLow && depthHigh >= 0) {
			int myLeft = this.position - myFront;
			int myRight = this.position + myBack;
			int otherLeft;
			int otherRight;
			// The player's lateral extent is swept from `prevPosition` to `position`, so a
			// sideswipe within one frame still counts; this car uses only its current position.
			if (player.position < player.prevPosition) {
				otherLeft = player.position - otherFront;
				otherRight = player.prevPosition + otherBack;
			} else {
				otherLeft = player.prevPosition - otherFront;
				otherRight = player.position + otherBack;
			}
			if (otherRight >= myLeft && myRight >= otherLeft) {
				// Collecting a pickup makes it a ghost, raises event 10, and grants its reward by
				// `powerup`. Value 1 adds nitro capped at 4096, values 2 and 3 add a bonus value,
				// and value 4 starts sparking. It then starts the 1228 fly-in toward the player.
				if (this.type == 3) {
					this.ghost = true;
					Game.eventTime = System.currentTimeMillis();
					Game.eventPending = true;
					Game.eventType = 10;
					switch (this.powerup) {
						case 1:
							if (Game.nitro < 4096) {
								if ((Game.nitro += 1024 * Game.nitroRate >> 12) > 4096) {
									Game.nitro = 4096;
								}
								Game.dirtyFlags |= 0x80000;
							}
							break;
						case 2:
							Game.bonusTotal += Game.bonusValues[5];
							Game.bonusCounts[5] += Game.bonusValues[5];
							Game.dirtyFlags |= 0x40;
							break;
						case 3:
							Game.bonusTotal += Game.bonusValues[6];
							Game.bonusCounts[5] += Game.bonusValues[6];
							Game.dirtyFlags |= 0x40;
							break;
						case 4:
							Game.sparking = true;
							Game.sparkTicks = 0L;
							break;
						default:
							break;
					}
					this.respawnCounter = 1228;
					this.hitOffset = player.position - this.position;
					this.steer = -this.depthTo(player);
					return true;
				}
				// A car with a negative target speed always crashes the player outright with hit
				// type 0.
				if (this.targetSpeed < 0) {
					player.applyHit(0);
					return true;
				}
				// The relative motion splits 4096 between lateral and forward shares by squared
				// components. Example: dSide 3 and dForward 4 give distSq 25, a side share of
				// 9*4096/25 = 1474, and a forward share of 16*4096/25 = 2621.
				int mySide = this.position - this.prevPosition;
				int myForward = this.sideSpeed;
				int otherSide = player.position - player.prevPosition;
				int otherForward = player.sideSpeed;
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
				if ((sideImpulse = (Math.abs(this.angle - (player.angle + tilt)) * sideShare >> 12) << 11 >> 12) < 500) {
					sideImpulse = 500;
				}
				if (dSide < 0) {
					sideImpulse = -sideImpulse;
				}
				int forwardImpulse = (Math.abs(this.speed - player.speed) * forwardShare >> 12) << 12 >> 12;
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
				this.speed -= forwardImpulse;
				player.speed += forwardImpulse;
				// If this car was knocked back and the player is now faster, this car jumps to
				// 22755 above the player's speed.
				if (forwardImpulse < 0 && player.speed > this.speed) {
					this.speed = player.speed + 22755;
				}
				int pushedAside = 0;
				// If more than a quarter of the motion was forward and the boxes still overlap
				// sideways, this car moves along the track to clear the player. A car that was
				// ahead moves to the player's front edge, and one that came from behind moves back
				// to depth 0. Otherwise it is placed beside the player on its earlier side and
				// counts as pushed aside.
				if (forwardShare > 1024) {
					if (this.position + myBack > player.position - otherFront && this.position - myFront < player.position + otherBack) {
						if (depthA > 0 && depthB < otherHalf) {
							this.advanceSegments(otherHalf - depthB);
						} else if (depthA < 0 && depthB > 0) {
							this.advanceSegments(-depthB);
						}
					}
				} else if (depthB >= 0 && depthB <= otherHalf) {
					if (this.prevPosition < player.prevPosition) {
						this.position = player.position - otherFront - myBack;
					} else {
						this.position = player.position + otherBack + myFront;
					}
					pushedAside = 1;
				}
				// Boost states 2 and 3 deal 6 and 9 damage instead of 3.
				if (player.state == 2) {
					this.damage(6);
				} else if (player.state == 3) {
					this.damage(9);
				} else {
					this.damage(3);
				}
				int remaining = this.getDurability();
				// This car crashes (hit type 0) when its durability is spent, takes hit type 1 or
				// 2 by side when pushed aside, and otherwise takes hit type 3. The player always
				// receives the opposite side hit.
				if (this.position < player.position) {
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
		if (Game.demoMode) {
			return;
		}
		if (this.stopped) {
			return;
		}
		// These are the same turn-pose box extents used in `checkCollision`.
		short boxFront = this.tuning[6 + this.turnDir];
		short boxBack = this.tuning[6 - this.turnDir];
		int left = this.position - boxFront;
		int right = this.position + boxBack;
		// Visits every segment entered since the last step, wrapping at `segmentCount`. Example:
		// prevSegment segmentCount−1 with segment 1 visits 0, then 1. When the segment did not
		// change, nothing is visited.
		int r = this.prevSegment;
		while (r != this.segment) {
			r = (r + 1) % Game.segmentCount;
			short item;
			// The top four bits of an item give its kind; the low twelve bits give its size or
			// index.
			int itemKind = (item = Game.segmentItems[r]) & 0xf000;
			// Launches the car only from the ground. Lift scales with speed up to 227555 and is
			// the full size above that. Example: size 100 at half of 227555 gives 50<<12.
			if (itemKind == 28672 && this.height == 0) {
				int itemSize = item & 4095;
				if (this.speed < 227555) {
					this.verticalSpeed = itemSize * this.speed / 227555 << 12;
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
			if ((Game.segmentTypes[r] & 255) == 208 && this.hazard != 0) {
				this.applyHit(0);
			}
			if (itemKind == 12288) {
				short[] shape;
				// A missing shape ends the whole check, including the edge test after the loop.
				if ((shape = Game.obstacleShapes[item & 2047]) == null) {
					return;
				}
				// Bit 2048 mirrors the shape by swapping each lateral pair and negating it.
				int mirror = item & 2048;
				int length = shape.length;
				for (int k = 0; k < length; k += 2) {
					int sx = shape[k];
					int sy = shape[k + 1];
					if (mirror != 0) {
						int tmp = sx;
						sx = -sy;
						sy = -tmp;
					}
					int dFront = sy - left;
					int dBack = right - sx;
					// On overlap, a shallow overlap (under 100) on one side pushes the car out
					// sideways and glances it. A deeper overlap repositions it along the track and
					// crashes it.
					if (dFront > 0 && dBack > 0) {
						if (dFront < 100) {
							this.position = sy + boxFront;
							this.prevPosition = this.position;
							this.applyHit(1);
						} else if (dBack < 100) {
							this.position = sx - boxBack;
							this.prevPosition = this.position;
							this.applyHit(2);
						} else {
							this.advanceSegments(-this.offset + (this.segment - r << 10));
							this.applyHit(0);
						}
					}
				}
				continue;
			}
			if (itemKind == 4096) {
				int itemIndex = item & 2047;
				short itemX = Game.itemPositions[itemIndex];
				int soundKind = Game.itemKinds[itemIndex] & 255;
				int itemWidth;
				// A zero width ends the whole check, like a missing shape does.
				if ((itemWidth = Game.kindWidths[soundKind]) == 0) {
					return;
				}
				int edgeLeft = itemX - (itemWidth >> 1);
				int edgeRight;
				int dRight = (edgeRight = itemX + (itemWidth >> 1)) - left;
				int dLeft = right - edgeLeft;
				if (dRight > 0 && dLeft > 0) {
					// Kinds without an effect entry act as solid blocks, handled like shapes.
					// Kinds with one start a flash in `draw`: `sfxId` picks the sprite sheet,
					// `sfxVolume` the frame, and `sfxPan` the screen offset scaled by
					// `cameraScale`/700.
					if (Game.kindEffects[soundKind] == null) {
						if (dRight < 100) {
							this.position = edgeRight + boxFront;
							this.prevPosition = this.position;
							this.applyHit(1);
						} else if (dLeft < 100) {
							this.position = edgeLeft - boxBack;
							this.prevPosition = this.position;
							this.applyHit(2);
						} else {
							this.advanceSegments(-this.offset + (this.segment - r << 10));
							this.applyHit(0);
						}
					} else {
						if (Game.mode == 3 || Game.mode == 4) {
							Game.player.speed = Game.player.speed >> 1;
							Game.hitCount++;
						}
						sfxId = Game.kindEffects[soundKind][0];
						sfxVolume = Game.kindEffects[soundKind][1];
						flashTimer = 1638;
						sfxPan = (itemX - this.position) * Game.cameraScale / 700;
						Game.playSound(1638, 0, 1, 2);
					}
				}
				continue;
			}
			if (itemKind == 16384) {
				int itemIndex = item & 2047;
				short itemX = Game.itemPositions[itemIndex];
				int kind = Game.itemKinds[itemIndex] & 255;
				// Places a pickup 20 segments ahead in the first inactive of two slots. This is
				// skipped on the final lap when that point would pass the end. Example: 100
				// segments and r 90 give segment 10 on the next lap. `turnDir` becomes the draw
				// mode kind+10.
				if (this.lap < Game.lapCount || r + 20 < Game.segmentCount) {
					for (int p = 0; p < 2; p++) {
						RacerCar spawn;
						if (!(spawn = Game.spawnedItems[p]).active) {
							spawn.active = true;
							spawn.ghost = false;
							spawn.segment = r + 20;
							spawn.lap = this.lap;
							if (spawn.segment >= Game.segmentCount) {
								spawn.segment -= Game.segmentCount;
								spawn.lap++;
							}
							spawn.offset = 0;
							spawn.position = itemX;
							spawn.height = Game.kindHeights[kind];
							spawn.prevSegment = spawn.segment;
							spawn.prevOffset = spawn.offset;
							spawn.prevPosition = spawn.position;
							spawn.prevLap = spawn.lap;
							spawn.turnDir = kind + 10;
							spawn.powerup = Game.kindParams[kind][1];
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
			if (itemKind == 24576 && this.lap <= Game.lapCount) {
				int unused = 0;
			}
		}
		if (this.stopped || this.hazard == 0) {
			return;
		}
		int hazardKind;
		// The low two bits of the segment flags mark walls: 1 left, 2 right, 3 both.
		int leftHit = ((hazardKind = Game.segmentFlags[this.segment] & 3) == 3 || hazardKind == 1 ? 1 : 0);
		int rightHit = (hazardKind == 3 || hazardKind == 2 ? 1 : 0);
		if (this.type == 0) {
			// The player is pushed back inside a walled edge and glances. A right-wall hit returns
			// early.
			if (this.hazardSide == 1 && leftHit != 0) {
				this.position = this.leftEdge() + boxFront;
				this.applyHit(1);
			}
			if (this.hazardSide == 2 && rightHit != 0) {
				this.position = this.rightEdge() - boxBack;
				this.applyHit(2);
				return;
			}
		} else if (this.ghost && ((this.hazard == 1 && this.hazardSide == 1 && leftHit != 0) || (this.hazard == 1 && this.hazardSide == 2 && rightHit != 0) || this.hazard == 2)) {
			this.damage(this.getDurability());
			this.applyHit(0);
		}
	}

	private void applyHit(int hitType) {
		// Every hit makes the car a ghost, so it skips collisions and speed changes until
		// `coastDown` clears it.
		this.ghost = true;
		if (this.type != 0 || crashCount <= 0) {
			this.stopped = false;
		}
		if (this.type == 0) {
			this.resetSlide();
		}
		// Side hits 1 and 2 force the player's total lateral motion (angle + tilt) to at least 50
		// pointing away from the side, then show message 4 or 5. Other cars only take a fixed turn
		// pose.
		if (hitType == 1) {
			if (this.type == 0) {
				if (this.angle + tilt < 50) {
					this.angle = 50 - tilt;
				}
				queueMessage(4, 3 * 273, false, 10);
				Game.playSound(1638, 1, 0, 2);
			} else {
				this.turnDir = -1;
			}
			this.boost = 1638;
		} else if (hitType == 2) {
			if (this.type == 0) {
				if (this.angle + tilt > -50) {
					this.angle = -50 - tilt;
				}
				queueMessage(5, 3 * 273, false, 10);
				Game.playSound(1638, 1, 0, 2);
			} else {
				this.turnDir = 1;
			}
			this.boost = 1638;
		} else if (hitType == 0) {
			// For a crash, angle = −2*position*4096/8192 = −position, so the wreck drifts back
			// toward the centre. Example: position 400 gives angle −400. A grounded car also gets
			// a random upward launch.
			this.stopped = true;
			this.boost = 8192;
			this.angle = (-(this.position << 1) << 12) / this.boost;
			if (this.height == 0) {
				this.verticalSpeed = AudioManager.randomInRange(600, 1000) << 12;
				this.height = 1;
			}
			if (this.type == 0) {
				Game.sparking = false;
				if (this.stopped) {
					crashCount++;
				}
				// Below 70<<10 (71680) a player crash is treated as a bump: the position reset
				// runs and the car keeps driving.
				if (this.speed >> 10 < 70) {
					resetPending = true;
					this.stopped = false;
					return;
				}
				// A second counted crash requests the position reset; the first instead raises
				// event 4.
				if (crashCount > 1) {
					resetPending = true;
				} else {
					Game.triggerEvent(4);
				}
				this.state = 1;
				Game.cameraPitch = 6144;
				boostTimer = 0;
				Game.playSound(1638, 0, 1, 4);
			} else {
				Game.playSound(2457, AudioManager.randomInRange(-1, 2), AudioManager.randomInRange(-1, 2), 4);
			}
		} else if (hitType == 4) {
			this.stopped = true;
			this.boost = 8192;
		} else {
			this.boost = 1638;
		}
		if (this.type != 0) {
			// Non-player cars report every hit, with its type, to `Game.onCarEvent`.
			Game.onCarEvent(this, hitType);
		}
	}

	final boolean projectToScreen(int depthIndex) {
		int dist;
		// Depth, lateral and height positions come from per-depthIndex base values plus slopes
		// interpolated by `offset`. A non-positive depth is behind the camera, and the method
		// returns false without changing the screen fields.
		if ((dist = (Game.depthScale[depthIndex] * this.offset >> 12) + Game.baseDepth[depthIndex]) <= 0) {
			return false;
		}
		int worldX = (Game.xScale[depthIndex] * this.offset >> 12) + this.position + Game.baseX[depthIndex];
		int worldY = (Game.yScale[depthIndex] * this.offset >> 12) + Game.baseY[depthIndex];
		// Perspective divide with the screen centre at x = 240. `screenY` is lifted by `height`,
		// while `drawY` keeps the ground point used for the shadow.
		int sx = 240 + worldX * Game.cameraScale / dist;
		int sy = Game.horizon - worldY * Game.cameraScale / dist;
		int projectedY;
		if (this.height == 0) {
			projectedY = sy;
		} else {
			int lifted = worldY + this.height;
			projectedY = Game.horizon - lifted * Game.cameraScale / dist;
		}
		// Scale is 4096 at depth 700 and inversely proportional beyond it. Example: depth 1400
		// gives 2048.
		int scaleValue = 700 * 4096 / dist;
		this.screenX = sx;
		this.screenY = projectedY;
		this.drawY = sy;
		this.scale = scaleValue;
		return true;
	}

	final void draw() {
		switch (this.type) {
			case 0: {
				int sx = this.screenX;
				int sy = this.screenY;
				int baseX = sx;
				RacerCar self = this;
				// Sparking lasts `maxAmmo` drawn frames, then switches off and resets the shadow
				// mode.
				if (Game.sparkTicks < Game.maxAmmo && Game.sparking) {
					Game.sparkTicks++;
				} else {
					Game.sparking = false;
					shadowSprites.setMode(0);
				}
				if (flashTimer > 0) {
					// The flash started by an effect item plays through its frames as `flashTimer`
					// counts down from 1638.
					drawLayer(Game.spriteSheets[sfxId], sfxVolume, baseX + sfxPan, sy, 1638 - flashTimer, 1638);
				}
				int labelY = sy + bobOffset;
				if (self.stopped) {
					self.drawCarBody(baseX, labelY);
				} else {
					int frame;
					short spin;
					if (skidIcon >= 0) {
						// The skid overlay shifts sideways by 15*angle/steer, so `steer` must be
						// non-zero here.
						int iconX = baseX - 15 * self.angle / self.steer;
						drawLayer(effectSprites, skidIcon, iconX, labelY, markTimer & 1023, 1024);
					}
					// When airborne, the frame is 2 while braking, 6 in the air or during the
					// first 4096 of a boost, and 2+turnDir while turning. Frames 6 set `powerup`,
					// which selects overlay table 5 below.
					if (self.airborne) {
						self.powerup = 0;
						if (self.state == 0) {
							frame = 2;
						} else if (self.height != 0) {
							frame = 6;
							self.powerup = 1;
						} else if (self.turnDir != 0) {
							frame = 2 + self.turnDir;
						} else if (20480 - boostTimer < 4096) {
							frame = 6;
							self.powerup = 1;
						} else {
							frame = 2;
						}
						int flip;
						if (self.speed > 0) {
							flip = Game.blinkPhase & 1;
						} else {
							flip = 0;
						}
						carSprites.draw(Game.gfx, frame, flip, baseX, labelY, 0);
						lastFrame = frame;
						if (Game.sparking) {
							Game.spriteSheets[18].draw(Game.gfx, 0, (int) (Game.sparkTicks % 2L), baseX - 2, labelY + 20, 0);
						}
					} else {
						if (self.turnDir != 0) {
							frame = 2 + self.turnDir;
							// While turning, odd poses take the wheel frame from `tuning[10]` and
							// even poses from `tuning[11]`; a negative value means no wheel
							// overlay.
							spin = self.tuning[(self.turnDir & 1) == 1 ? 10 : 11];
						} else {
							if (self.state != 0) {
								frame = 2;
							} else {
								frame = 6;
							}
							spin = -1;
						}
						self.drawCarSprite(baseX, labelY, frame, spin);
						if (Game.sparking) {
							Game.spriteSheets[18].draw(Game.gfx, 0, (int) (Game.sparkTicks % 2L), baseX - 5, labelY + 34, 0);
						}
						// For the player, `slotIndex` is a counter. It resets at every 4th segment
						// (segment types with both 192 bits) or 8th segment, and frame 9 draws for
						// the next two calls only.
						if (self.turnDir == 0 && self.state > 0) {
							if (self.segment != self.prevSegment) {
								int slot;
								if ((Game.segmentTypes[self.segment] & 192) == 192) {
									slot = self.segment & 3;
								} else {
									slot = self.segment & 7;
								}
								if (slot == 0) {
									self.slotIndex = 0;
								}
							}
							if (self.slotIndex < 2) {
								carSprites.draw(Game.gfx, 9, self.slotIndex, baseX, labelY, 0);
								self.slotIndex++;
							}
						}
					}
					int flag2;
					if (self.state > 1) {
						flag2 = 1;
					} else {
						flag2 = 0;
					}
					int drawAk = bobOffset;
					int flagBits = flag2;
					RacerCar selfCopy = self;
					byte[] table;
					if (self.powerup == 0) {
						table = frames[selfCopy.turnDir + 2];
					} else {
						table = frames[5];
					}
					// Each triple is dx, dy (plus bob) and a flags byte. Flag bit 0 draws the
					// boost sprite only while state > 1 and only for the first matching triple.
					// When airborne, that sprite is re-anchored to the last drawn car frame.
					if (table != null) {
						int idx = 0;
						int length = table.length;
						int skip = 0;
						while (idx < length) {
							int dx = table[idx++];
							int dy = table[idx++] + drawAk;
							byte flagsByte;
							int mirror = (((flagsByte = table[idx++]) & 128) != 0 ? 1 : 0);
							int bits;
							if (((bits = flagsByte & flagBits) & 1) != 0) {
								if (skip > 0) {
									skip++;
								} else {
									if (selfCopy.airborne) {
										skip++;
										int itemOff = carSprites.animOffsets[lastFrame] * 5;
										int itemFrame = carSprites.frameData[itemOff] & 255;
										dx = carSprites.offsetX(itemFrame, 0) + 3;
										dy = carSprites.offsetY(itemFrame, 0);
									}
									int variant = 0;
									if (selfCopy.state == 3) {
										variant++;
									}
									skidSprites.draw(Game.gfx, variant, Game.blinkPhase & 1, selfCopy.screenX + dx, selfCopy.screenY + dy, 0);
								}
							}
							if ((bits & 32) != 0) {
								effectSprites.draw(Game.gfx, 21, Game.blinkPhase & 1, selfCopy.screenX + dx, selfCopy.screenY + dy, mirror != 0 ? 1 : 0);
							}
						}
					}
				}

				// Messages show only while airborne or not boosting, shifted 17 pixels per turn
				// step.
				if (self.height != 0 || self.state <= 1) {
					int markY = labelY;
					int markX = baseX - self.turnDir * 17;
					if (messageId >= 0) {
						drawLayer(effectSprites, messageId, markX, markY, messageTimer, messageDuration);
					}
				}
				Game.drawNameTag(baseX, labelY - 30);
				return;
			}
			case 1: {
				int sy2 = this.screenY;
				int sx2 = this.screenX;
				int scaleValue = this.scale;
				int rowY = sy2;
				int colX = sx2;
				RacerCar self = this;
				// A wrecked rival also shows effect 19 during the first 546 of its 8192 crash
				// countdown.
				if (self.stopped) {
					self.drawCarBody(colX, rowY);
					if (self.boost > 7646) {
						drawLayer(effectSprites, 19, colX, rowY, 8192 - self.boost, 546);
						return;
					}
				} else {
					int modeA;
					int modeB;
					// Below scale 4096 (farther than depth 700) the rival is drawn in its plain
					// pose; nearer, the pose follows `turnDir`.
					if (scaleValue < 4096) {
						modeA = 0;
						modeB = 0;
					} else {
						modeA = self.turnDir == 0 ? 0 : 1;
						modeB = self.turnDir < 0 ? 0 : 1;
					}
					int modeC = modeB;
					Game.drawCarPart(modeA, scaleValue, colX, rowY, modeC);
					if (Game.demoMode || self.slotIndex < 0) {
						return;
					}
					int scaleCopy = scaleValue;
					int rowCopy = rowY;
					int colCopy = colX;
					RacerCar selfCopy2 = self;
					int depth = self.depthTo(Game.player);
					if (selfCopy2.type == 1) {
						Game.gfx.setColor(16711680);
					} else {
						Game.gfx.setColor(255);
					}
					// Within 1000 ahead and off screen, a side arrow is drawn at the matching
					// edge. When on screen, a rank sprite (or a mode 5 marker) is drawn 32 scaled
					// pixels above. Cars more than 300 behind get an arrow at the bottom of the
					// screen instead.
					if (depth > -300) {
						boolean offscreen = false;
						if (depth < 1000) {
							if (colCopy >= 480) {
								offscreen = true;
								Game.fillTriangle(468, 246, 468, 234, 480, 240);
							} else if (colCopy <= 0) {
								offscreen = true;
								Game.fillTriangle(12, 246, 12, 234, 0, 240);
							}
						}
						if (!offscreen && selfCopy2.type == 1) {
							if (Game.mode == 5) {
								int marker = selfCopy2.slotIndex == 0 ? 6 : 5;
								int markerY = scaleCopy * -32 >> 12;
								Game.markers.drawFrame(Game.gfx, marker, colCopy, rowCopy + markerY, 0);
								return;
							}
							int rankIdx = 0 + selfCopy2.slotIndex;
							if (Game.mode == 4) {
								if (Game.dualSlot == selfCopy2.slotIndex) {
									rankIdx++;
								}
							} else if (Game.activeSlot == selfCopy2.slotIndex) {
								rankIdx++;
							}
							int rankY = scaleCopy * -32 >> 12;
							Game.rankSprites.drawFrame(Game.gfx, rankIdx, colCopy, rowCopy + rankY, 0);
						}
						return;
					}
					if (scaleCopy > 8192) {
						colCopy = (colCopy << 13) / scaleCopy;
					}
					Game.fillTriangle(colCopy, 320, colCopy + 6, 314, colCopy - 6, 314);
				}
				return;
			}
			case 2: {
				int sy3 = this.screenY;
				int sx3 = this.screenX;
				int scaleValue2 = this.scale;
				int rowY2 = sy3;
				int colX2 = sx3;
				RacerCar self = this;
				if (self.stopped) {
					self.drawCarBody(colX2, rowY2);
				} else {
					Game.drawCarPart(2, scaleValue2, colX2, rowY2, 0);
				}
				return;
			}
			case 3: {
				int sy4 = this.screenY;
				int sx4 = this.screenX;
				int scaleValue3 = this.scale;
				int rowY3 = sy4;
				int colX3 = sx4;
				RacerCar self = this;
				Game.drawCarPart(self.turnDir, scaleValue3, colX3, rowY3, 0);
				return;
			}
			default:
				return;
		}
	}

	private static boolean drawLayer(SpriteSet set, int frame, int x, int y, int value, int max) {
		boolean clipped = false;
		int count = set.frameCount(frame);
		int idx;
		// Maps value/max progress onto the frame list and clamps to the last frame, returning true
		// once the end is reached. Example: 8 frames, value 800, max 1600 gives frame 4.
		if ((idx = value * count / max) > count - 1) {
			idx = count - 1;
			clipped = true;
		}
		set.draw(Game.gfx, frame, idx, x, y + 10, 0);
		return clipped;
	}

	final void drawShadow() {
		if (this.type == 0) {
			if (!this.stopped) {
				int dx = carSprites.offsetX(2, 1);
				int dy = carSprites.offsetY(2, 2) - 18 + 5;
				if (this.airborne) {
					dx = 0;
					dy = 0;
				}
				// The grounded shadow uses pose 4+turnDir, offset to a body anchor; the airborne
				// shadow uses pose 0 with no offset.
				shadowSprites.drawFrame(Game.gfx, this.airborne ? 0 : 4 + this.turnDir, this.screenX + dx, this.drawY + dy, 0);
			}
		} else if (this.type == 3) {
			Game.drawCarPart(5, this.scale, this.screenX, this.screenY, 0);
		}
	}

	private static void queueMessage(int id, int duration, boolean loop, int priority) {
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

	private void drawCarBody(int x, int y) {
		int frameSel = 1;
		int spin = -1;
		int bodyFrame;
		if (this.airborne) {
			int unusedFrame = 0;
			// Frames follow the falling `boost` countdown from 8192, mirrored by side of the
			// track. Between 4096 and 7168, an effect animation plays over 3072 instead of the
			// body.
			if (this.boost > 6826) {
				bodyFrame = 0;
				if (this.position > 0) {
					bodyFrame = 4;
				}
			} else if (this.boost > 3413) {
				bodyFrame = 4;
				if (this.position > 0) {
					bodyFrame = 0;
				}
			} else {
				bodyFrame = 7;
			}
		} else if (this.boost > 7168) {
			spin = this.tuning[11];
			if (this.position < 0) {
				bodyFrame = 5;
			} else {
				bodyFrame = 0;
			}
			this.animFrame++;
		} else if (this.boost > 4096) {
			bodyFrame = 2;
			if (this.position < 0) {
				bodyFrame = 0;
			}
			frameSel = 0;
			this.animFrame++;
		} else {
			spin = this.tuning[11];
			if (this.position < 0) {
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
			// and lifts the body; `resetDurability` zeroes it.
			drawY = y - this.animFrame;
		}
		if (frameSel != 0) {
			if (this.type == 0) {
				if (this.airborne) {
					carSprites.draw(Game.gfx, bodyFrame, 0, x, drawY, 0);
				} else {
					this.drawCarSprite(x, drawY, bodyFrame, spin);
				}
			} else if (this.type == 2) {
				Game.drawCarPart(2, 5433, x, drawY, 0);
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
				Game.drawCarPart(1, 4096, x, drawY, mirrorBits);
			}
		} else {
			drawLayer(effectSprites, bodyFrame, x, drawY, 7168 - this.boost, 3072);
		}
		if (Game.currentScreen == 49) {
			Game.spriteSheets[41].drawFrame(Game.gfx, 0, 0, 320, 0);
		}
	}

	final void copyPosition(RacerCar other, int dt) {
		// Only the along-track position is copied, then moved by `dt` offset units. Lateral
		// position and the previous values are left unchanged.
		this.segment = other.segment;
		this.offset = other.offset;
		this.lap = other.lap;
		this.advanceSegments(dt);
	}

	final int getDurability() {
		if (this.type == 1) {
			return durability[this.slotIndex][0];
		} else if (this.type == 2) {
			return this.ammo;
		} else {
			// Player and pickups report a fixed 100, so `checkCollision` never crashes them for
			// lost durability.
			return 100;
		}
	}

	private void damage(int amount) {
		if (this.type == 1) {
			durability[this.slotIndex][0] -= amount;
			// While the player is sparking, any damage empties durability at once.
			if (durability[this.slotIndex][0] < 0 || Game.sparking) {
				durability[this.slotIndex][0] = 0;
			}
		} else if (this.type == 2) {
			this.ammo -= amount;
			if (this.ammo < 0 || Game.sparking) {
				this.ammo = 0;
			}
		}
	}

	final void resetDurability() {
		durability[this.slotIndex][0] = durability[this.slotIndex][1];
		this.animFrame = 0;
	}

	static void initPlayer() {
		RacerCar rival = Game.rival;
		int mode = Game.mode;
		// Only modes 0, 1, 4 and 6 place the rival: 4608 offset units (4.5 segments) ahead of the
		// player, centred, in the last slot. Mode 5 keeps it inactive with a fixed 130 durability.
		if (mode != 0 && mode != 1 && mode != 4 && mode != 6) {
			if (mode == 5) {
				Game.racerCount = 1;
				rival.active = false;
				rival.slotIndex = 0;
				rival.altGripFlag = false;
				durability[0][1] = 130;
				durability[0][0] = 130;
				rival.resetDurability();
			}
			return;
		}
		rival.reset(Game.player.lap, Game.player.segment, Game.player.offset, 4608);
		rival.slotIndex = Game.racerCount - 1;
		rival.active = true;
		rival.position = 0;
		rival.speed = 0;
		rival.resetDurability();
	}

	private void changeLane(boolean forward, boolean reverse) {
		if (Game.mode == 0 || Game.mode == 4 || Game.mode == 1) {
			// A `reverse` respawn follows a wreck. In mode 1 the wrecked slot's durability row
			// moves to the end and `racerCount` drops, and the car deactivates when none remain.
			// It then respawns ahead with the next lower slot, or behind if already at slot 0.
			if (reverse) {
				if (Game.mode == 1) {
					int[] saved = durability[this.slotIndex];
					for (int idx = this.slotIndex + 1; idx < Game.racerCount; idx++) {
						durability[idx - 1] = durability[idx];
					}
					durability[--Game.racerCount] = saved;
					if (Game.racerCount == 0) {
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
				// A normal respawn moves one slot forward and appears 9216 ahead, or one slot back
				// and appears 1000 behind. Example: slot 2 moving forward becomes slot 1.
				this.slotIndex += forward ? -1 : 1;
			}
			// The respawn point is based on the player's previous-frame position. Copying the
			// player's speed keeps the gap stable at first.
			this.reset(Game.player.prevLap, Game.player.prevSegment, Game.player.prevOffset, forward ? 9216 : -1000);
			this.position = 0;
			this.active = true;
			this.speed = Game.player.speed;
			this.resetDurability();
		}
	}

	final void updateAi(int dt) {
		if (!this.active) {
			return;
		}
		if (Game.demoMode) {
			this.speed = this.targetSpeed = Game.player.speed;
			this.angle = 0;
			this.updatePhysics(dt, 0, false);
			this.turnDir = 0;
			return;
		}
		if (this.stopped) {
			this.updatePhysics(dt, 0, false);
			return;
		}
		RacerCar player = Game.player;
		int unused = 0;
		int playerPos = player.position;
		// Depth is measured against the player's previous-frame position, so it does not depend on
		// update order.
		int depth = projectedDepth(this.lap, this.segment, this.offset, player.prevLap, player.prevSegment, player.prevOffset);
		int chaseSpeed;
		int aim;
		if (this.altGripFlag) {
			chaseSpeed = Game.player.targets[2];
		} else {
			// Lower slots chase faster: slot 0 gets 28/32 of `targets[1]` and slot 4 gets 26/32.
			chaseSpeed = Game.player.targets[1] * (0x1c - (this.slotIndex >> 1)) >> 5;
		}
		// When behind the player, the AI aims 1500 to the player's opposite side to overtake
		// instead of ramming.
		if (depth < 0) {
			aim = playerPos + (playerPos > 0 ? -500 : 500) * 3;
		} else {
			aim = playerPos;
		}
		// More than about 9.5 segments ahead, the last slot crawls at 1/16 speed while others
		// respawn behind. More than 1500 behind, slot 0 matches the player's speed while others
		// respawn ahead.
		if (depth > 9716) {
			if (this.slotIndex == Game.racerCount - 1) {
				chaseSpeed >>= 4;
			} else {
				this.changeLane(false, false);
			}
		} else if (depth > 2048) {
			this.altGripFlag = false;
		} else if (depth <= -1000 && depth < -1500) {
			if (this.slotIndex == 0) {
				this.targetSpeed = player.speed;
			} else {
				this.changeLane(true, false);
			}
		}
		if (this.slotIndex == 0 && depth < 0 && Game.mode == 5) {
			this.altGripFlag = true;
		}
		if (!this.ghost) {
			// Without a hit, the car drifts toward the centre by 12/16 of its offset per 4096 of
			// dt.
			this.position += dt * (-this.position * 12 >> 4) >> 12;
			this.targetSpeed = chaseSpeed;
		}
		int clampedAim = aim;
		RacerCar self = this;
		// The aim is clamped so the car's side extent stays within the open track edges.
		short edge = self.tuning[6];
		int minAim = self.leftEdge() + edge;
		int maxAim = self.rightEdge() - edge;
		if (clampedAim < minAim) {
			clampedAim = minAim;
		} else if (clampedAim > maxAim) {
			clampedAim = maxAim;
		}
		int steerDelta = clampedAim - self.position;
		self.steer = steerDelta >> 6;
		this.updatePhysics(dt, steerDelta, false);
	}

	final void reset(int lapIn, int segmentIn, int offsetIn, int advance) {
		// The previous values are synced to the new spot so the swept collision sees no jump, and
		// speed targets `targets[1]`.
		this.position = 200;
		this.prevPosition = this.position;
		this.lap = lapIn;
		this.segment = segmentIn;
		this.offset = offsetIn;
		this.advanceSegments(advance);
		this.prevLap = this.lap;
		this.prevOffset = this.offset;
		this.prevSegment = this.segment;
		this.height = 0;
		this.verticalSpeed = 0;
		this.hitOffset = 0;
		this.powerup = 0;
		this.speed = 0;
		this.speedDelta = 0;
		this.sideSpeed = 0;
		this.state = 1;
		this.targetSpeed = this.targets[this.state];
		this.ghost = false;
		this.boost = 0;
		this.stopped = false;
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
		if (Game.demoMode) {
			this.angle = 0;
			boostTimer = 0;
			// Demo mode coasts the player down by 113777 per 4096 of dt and scripts the turn poses
			// instead of reading keys.
			this.speed -= dt * 113777 >> 12;
			if (this.speed < 0) {
				this.speed = 0;
			}
			this.targetSpeed = this.speed;
			this.updatePhysics(dt, 0, false);
			markTimer += dt;
			if (!this.stopped) {
				if (this.airborne || this.lap <= Game.lapCount && (Game.mode == 1 || Game.mode == 6)) {
					this.state = 0;
					skidIcon = -1;
					this.turnDir = 0;
				} else {
					this.state = 1;
					if (this.speed > 68266) {
						int newSkid;
						if (this.turnDir == 0) {
							// After 1228 of straight driving, a turn starts away from the car's
							// side. Every 819 after that, the turn widens until it reaches ±2.
							if (markTimer > 1228) {
								if (this.position > 0) {
									this.turnDir = -1;
								} else {
									this.turnDir = 1;
								}
								markTimer = 0;
							}
							newSkid = -1;
							skidIcon = newSkid;
						} else if (markTimer > 819) {
							markTimer = 0;
							if (this.turnDir < 0 && this.turnDir > -2) {
								this.turnDir--;
							} else if (this.turnDir > 0 && this.turnDir < 2) {
								this.turnDir++;
							}
							newSkid = this.turnDir < 0 ? 11 : 13;
							skidIcon = newSkid;
						}
						if (this.height == 0) {
							int skidFlag = this.turnDir != 0 || maxSteer > 2048 ? 1 : 0;
							int spawnFlag = 1;
							int spawnGap = 2048;
							int dt2 = dt;
							RacerCar self = this;
							for (int p = 0; p < 5; p++) {
								if (pickupTimers[p] > 0) {
									pickupTimers[p] -= dt2;
								}
							}
							// While turning or steering above 2048, a trail entry is written every
							// 409 into the ring of five, and each entry counts down from 2048.
							if (skidFlag != 0) {
								if (pickupCooldown > 0) {
									pickupCooldown -= dt2;
								}
								if (pickupCooldown <= 0) {
									pickupTimers[pickupIndex] = 2048;
									pickupScale[pickupIndex] = 2048;
									pickupCooldown = 409;
									pickupX[pickupIndex] = self.screenX + AudioManager.randomInRange(-1, 2);
									pickupY[pickupIndex] = self.screenY;
									pickupIndex = (pickupIndex + 1) % 5;
								}
							}
						}
					} else {
						for (int p = 0; p < 5; p++) {
							pickupTimers[p] = 0;
						}
						pickupCooldown = 0;
						pickupIndex = 0;
						skidIcon = -1;
					}
				}
			}
			Game.dirtyFlags |= 65536;
			// Only the downward walk of `levelIndex` is needed, since demo speed only falls.
			while (levelIndex > 1 && this.speed < this.levels[levelIndex - 1]) {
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
		byte keyUp = Game.keys[15];
		byte keyDown = Game.keys[11];
		byte keyLeft = Game.keys[6];
		byte keyRight = Game.keys[3];
		// A key value of 1 means a fresh press; any positive value means held.
		int anyDir = keyUp == 1 || keyDown == 1 || keyLeft == 1 || keyRight == 1 ? 1 : 0;
		int anyHeld = keyUp > 0 || keyDown > 0 || keyLeft > 0 || keyRight > 0 ? 1 : 0;
		// A waiting car (state −1) or a stopped car ignores input.
		if (!this.stopped && this.state != -1) {
			int leftTurn = 0;
			if (Game.keys[13] > 0 || Game.keys[5] > 0) {
				leftTurn = 1;
			}
			if (leftTurn != 0) {
				steerNow = -this.steer;
			} else {
				int rightTurn = 0;
				if (Game.keys[14] > 0 || Game.keys[7] > 0) {
					rightTurn = 1;
				}
				if (rightTurn != 0) {
					steerNow = this.steer;
				} else if (Game.keys[2] > 0) {
					this.beginSlide(1);
				} else if (Game.keys[4] > 0) {
					this.beginSlide(2);
				}
			}
			if (Game.keys[12] > 0 || Game.keys[9] > 0) {
				// Braking cancels a boost. If a boost timer was still running, one boost's nitro
				// is refunded.
				if (this.state != 0 && this.slide == 0) {
					maxSteer = 3276;
					if (boostTimer > 0) {
						Game.nitroDisplay = Game.nitro += 1024 * Game.nitroRate >> 12;
						if (Game.nitro > 4096) {
							Game.nitro = 4096;
						}
						boostTimer = 0;
					}
					if (this.state > 1) {
						boostTimer = 0;
					}
					this.state = 0;
					Game.cameraPitch = 6144;
				}
			} else if (anyHeld != 0 && Game.nitro >= 1024 * Game.nitroRate >> 12) {
				if (anyDir != 0) {
					Game.eventTime = System.currentTimeMillis();
					Game.eventPending = true;
					Game.eventType = 11;
					if (this.state < 2) {
						this.startBoost(2);
					} else if (this.state == 2) {
						this.startBoost(3);
					}
				} else if (anyHeld != 0 && this.state == 2 && boostTimer < 12288) {
					this.startBoost(3);
				}
			} else if (boostTimer <= 0) {
				this.state = 1;
			}
		}
		// The waiting state ends at once in mode 1, and in modes 2, 3, 4 and 6 once on lap 1;
		// either way it sets `wonRace`.
		if (this.state == -1 && (Game.mode == 1 || ((Game.mode == 3 || Game.mode == 6 || Game.mode == 4 || Game.mode == 2) && this.segment >= 0 && this.lap == 1))) {
			this.state = 1;
			Game.wonRace = true;
		}
		// When a boost expires while keys are still held and nitro suffices, it renews for another
		// 20480 at the same cost; otherwise the car returns to normal.
		if (boostTimer > 0 && (boostTimer -= dt) <= 0) {
			if (anyHeld != 0 && Game.nitro >= 1024 * Game.nitroRate >> 12) {
				boostTimer = 20480;
				Game.nitro -= 1024 * Game.nitroRate >> 12;
				Game.dirtyFlags |= 524288;
			} else {
				this.state = 1;
				Game.cameraPitch = 6144;
			}
		}
		if (this.state != -1) {
			if (onGround == 0) {
				this.targetSpeed = this.speed;
			} else {
				this.targetSpeed = this.targets[this.state];
			}
		}
		// Off the track edge, a boosting car loses a quarter of its target speed, and other cars
		// are capped at 136533 when partly off or 56888 when fully off.
		if (this.hazard != 0 && this.state != 0 && onGround != 0) {
			if (this.state >= 2) {
				this.targetSpeed = this.targetSpeed * 3 >> 2;
			} else if (this.hazard == 1) {
				this.targetSpeed = 136533;
			} else {
				this.targetSpeed = 56888;
			}
		}
		if (this.state > 0 && this.speed == 0) {
			queueMessage(18, 4096, false, 10);
		}
		this.updatePhysics(dt, steerNow, onGround != 0 && !this.stopped);
		if (this.prevLap != this.lap) {
			Game.dirtyFlags |= 8;
		}
		int grounded = this.height == 0 ? 1 : 0;
		if (this.speed > 0 && grounded != 0) {
			int msg;
			if (this.hazard == 2) {
				msg = 17;
				queueMessage(msg, 2048, false, 10);
			} else if (this.hazard == 1) {
				msg = this.hazardSide == 1 ? 15 : 16;
				queueMessage(msg, 2048, false, 10);
			}
		}
		if (this.state != 0 && this.speed != 0) {
			if (this.slide != 0) {
				if (Game.mode == 2) {
					Game.pointsEarned += Game.pointsPerTick;
				}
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
				Game.triggerEvent(1);
			} else {
				int steerAngle = this.angle;
				int band1 = this.steer * 200 >> 10;
				int band2 = this.steer * 800 >> 10;
				int band3 = this.steer * 150 >> 10;
				int band4 = this.steer * 700 >> 10;
				// Turn poses follow the angle with hysteresis. Example: steer 1024 gives entry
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
			if (this.stopped) {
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
				Game.playSound(819 + (1638 * fill >> 12), 0, 1, 6 * fill >> 12);
				queueMessage(8, 2048, false, 10);
			}
		}
		// The speed readout is marked dirty only when speed*2>>12 changes.
		if (this.speed << 1 >> 12 != this.speed - this.speedDelta << 1 >> 12) {
			Game.dirtyFlags |= 65536;
		}
		// The position is clamped to the track plus shoulder; touching that limit during a slide
		// blocks the slide.
		if (this.position >= Game.trackHalfWidth + Game.shoulderWidth) {
			this.position = Game.trackHalfWidth + Game.shoulderWidth;
			if (this.slide != 0) {
				this.slideBlocked = true;
			}
		} else if (this.position <= -(Game.trackHalfWidth + Game.shoulderWidth)) {
			this.position = -(Game.trackHalfWidth + Game.shoulderWidth);
			if (this.slide != 0) {
				this.slideBlocked = true;
			}
		}
		while (levelIndex < this.levels.length - 1 && this.speed > this.levels[levelIndex]) {
			levelIndex++;
		}
		while (levelIndex > 1 && this.speed < this.levels[levelIndex - 1]) {
			levelIndex--;
		}
		if (this.speed > 0) {
			// At or above `targets[3]`, event 0 fires once per 4096 of dt.
			if (this.speed >= this.targets[3]) {
				smokeTimer -= dt;
				if (smokeTimer < 0) {
					smokeTimer += 4096;
					Game.triggerEvent(0);
				}
			}
			int dtCopy = dt;
			RacerCar self = this;
			bobTimer -= dtCopy;
			if (bobTimer <= 0) {
				bobOffset = AudioManager.randomInRange(-1, 2);
				// The jitter re-rolls faster in harder turns: every 1228, 819 or 409.
				if (self.turnDir == 0) {
					bobTimer += 1228;
				} else if (Math.abs(self.turnDir) == 1) {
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

	private void startBoost(int kind) {
		this.state = kind;
		Game.cameraPitch = 6144;
		if (this.state == 2) {
			// Each boost costs 1024*nitroRate>>12 nitro and lasts 20480; state 2 sets duration 250
			// and state 3 sets 150.
			Game.boostDuration = 250;
			Game.playSound(6144, 0, 1, 2);
		} else {
			Game.boostDuration = 150;
			Game.playSound(6144, 0, 1, 3);
		}
		boostTimer = 20480;
		Game.nitro -= 1024 * Game.nitroRate >> 12;
		Game.dirtyFlags |= 524288;
	}

	private void drawCarSprite(int x, int y, int frame, int flag) {
		int blink = Game.blinkPhase & 1;
		if (this.speed == 0) {
			blink = 0;
		}
		carSprites.draw(Game.gfx, frame, blink, x, y, 0);
		if (flag >= 0) {
			// The wheel overlay is attached at the drawn frame's anchor. Its flip bits come from
			// the frame flags with bit 0 toggled, and the extra offsets are added on the flipped
			// axes.
			int spriteIdx = carSprites.frameOf(frame, blink);
			int flip = carSprites.flagsOf(spriteIdx, 0) ^ 1;
			int wx = x + carSprites.offsetX(spriteIdx, 0);
			if ((flip & 1) != 0) {
				wx += carSprites.extraX(spriteIdx, 0);
			}
			int wy = y + carSprites.offsetY(spriteIdx, 0);
			if ((flip & 2) != 0) {
				wy += carSprites.extraY(spriteIdx, 0);
			}
			wheelSprites.draw(Game.gfx, flag, blink, wx, wy, flip);
		}
	}

	final int depthTo(RacerCar other) {
		return projectedDepth(this.lap, this.segment, this.offset, other.lap, other.segment, other.offset);
	}

	private static int projectedDepth(int lapA, int segmentA, int offsetA, int lapB, int segmentB, int offsetB) {
		int lapTotal;
		int segTotal;
		// Distance in offset units: (laps*segmentCount + segments)*1024 plus the offset
		// difference. Example with 100 segments: lap 2 seg 3 off 100 against lap 1 seg 98 off 900
		// gives 5*1024 + 100 − 900 = 4320.
		return ((segTotal = (lapTotal = (lapA - lapB) * Game.segmentCount) + (segmentA - segmentB)) << 10) + offsetA - offsetB;
	}

	final void advanceSegments(int delta) {
		// Normalises `offset` into 0..1023, carrying into `segment` and `lap` in both directions.
		// Example: offset 1000 plus 100 becomes 76 on the next segment. Only forward crossings by
		// the player add the segment deltas to `worldX`/`worldY`.
		this.offset += delta;
		while (this.offset >= 1024) {
			if (this.type == 0) {
				Game.worldX += Game.segmentDx[this.segment];
				Game.worldY += Game.segmentDy[this.segment];
			}
			this.offset -= 1024;
			this.segment++;
			if (this.segment == Game.segmentCount) {
				this.lap++;
				this.segment = 0;
			}
		}
		while (this.offset < 0) {
			this.offset += 1024;
			this.segment--;
			if (this.segment < 0) {
				this.segment = Game.segmentCount - 1;
				this.lap--;
			}
		}
	}

	private void updatePhysics(int dt, int steerIn, boolean steering) {
		this.prevPosition = this.position;
		this.prevOffset = this.offset;
		this.prevSegment = this.segment;
		this.prevLap = this.lap;
		if (!this.ghost) {
			if (this.targetSpeed == 0) {
				this.speedDelta = -(this.brake * dt >> 12);
				if (this.state == -1) {
					this.speedDelta = 0;
				}
				this.speed += this.speedDelta;
				if (this.speed < 0) {
					this.speed = 0;
				}
			} else if (this.state != -1) {
				int gripVal = this.grip;
				this.speedDelta = this.speed;
				// Speed closes a fraction of the gap to `targetSpeed`: min(dt*grip>>12,
				// 4096)/4096. Example: grip 2048 and dt 1024 close 1/8 of the gap. A further
				// dt*2000>>12 is then added.
				this.speed += Math.min(Math.max(dt * gripVal >> 12, 0), 4096) * (this.targetSpeed - this.speed) >> 12;
				this.speedDelta = this.speed - this.speedDelta;
				this.speed += dt * 2000 >> 12;
				// A slide needs speed 102400, the same threshold `beginSlide` checks.
				if (this.slide != 0 && this.speed < 102400) {
					this.slideBlocked = true;
				}
			}
			if (this.speed == 0) {
				this.angle = 0;
				if (this.type == 0) {
					tilt = 0;
				}
			} else {
				if (this.slide != 0) {
					int prevIdx;
					if ((prevIdx = this.segment - 1) < 0) {
						prevIdx += Game.segmentCount;
					}
					int segDx = Game.segmentDx[this.segment];
					int prevDx = Game.segmentDx[prevIdx];
					// A slide is blocked when the curve ends or changes direction, which is
					// detected by comparing the sign bits of the two `segmentDx` values.
					if (segDx == 0 || ((segDx ^ prevDx) & Integer.MIN_VALUE) != 0) {
						this.slideBlocked = true;
					}
				}
				if (steerIn == 0) {
					int turnStep;
					// With no steering input, the angle returns to zero at dt*steer/tuning[1] and
					// snaps to zero instead of overshooting.
					if (Math.abs(turnStep = dt * this.steer / this.tuning[1]) >= Math.abs(this.angle)) {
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
						turnStep = steerIn >= 0 ? 1 : -1;
					}
					if (this.height != 0) {
						turnStep <<= 1;
					}
					this.angle += turnStep;
				}
			}
		}
		if (resetPending) {
			if (this.position < 0) {
				this.position = -700;
				this.angle = 1000;
			} else if (this.position > 0) {
				this.position = 700;
				this.angle = -1000;
			}
			resetPending = false;
		}
		int speedNow = this.speed;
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
			// `segmentDx` and the effective speed. The push is stored in `tilt`.
			int segScale = (Game.segmentDx[this.segment] << 12) / 91;
			int v1 = (effSpeed << 12) / 91022;
			int v2 = v1 * 1100 >> 12;
			int v3 = v2 * segScale >> 12;
			this.position += v3 * dt >> 12;
			tilt = v3;
		}
		if (this.height == 0) {
			this.position += this.angle * dt >> 12;
		} else {
			this.position += (this.angle >> 1) * dt >> 12;
		}
		this.sideSpeed = (effSpeed * dt >> 12) / 40;
		int segDy = Game.segmentDy[this.segment];
		this.advanceSegments(this.sideSpeed);
		this.hitOffset = Game.segmentDy[this.segment];
		this.landed = false;
		if (this.height == 0) {
			int dropRate;
			// A drop in slope of more than 22 between segments launches a grounded car. Vertical
			// speed comes from a table lookup at 512 − slope times the forward step, and height
			// starts past the crest.
			if ((dropRate = segDy - this.hitOffset) > 22) {
				this.verticalSpeed = AudioManager.sine[512 - segDy & 2047] * this.sideSpeed / dt;
				this.height = (this.verticalSpeed >> 12) * dt >> 12;
				this.height -= AudioManager.sine[512 - this.hitOffset & 2047] * this.offset >> 12;
				this.peakHeight = this.height;
			}
		} else {
			this.height += (this.verticalSpeed >> 12) * dt >> 12;
			this.height -= AudioManager.sine[512 - this.hitOffset & 2047] * this.sideSpeed >> 12;
			if (this.height > this.peakHeight) {
				this.peakHeight = this.height;
			}
			this.verticalSpeed -= dt * 2200;
			if (this.height <= 0) {
				this.landed = true;
				// A hard landing (falling faster than 4915200) bounces: a moving wreck keeps a
				// quarter of its speed, and other cars keep a third only on flat segments. Every
				// other landing settles at height 0.
				if (this.stopped && this.speed > 0 && this.verticalSpeed < -4915200) {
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
		RacerCar self = this;
		// Hazard becomes 1 when one box side crosses an open edge and 2 when the whole box does;
		// `hazardSide` records which edge.
		self.hazard = 0;
		int leftEdgeVal = self.position - self.tuning[6 + self.turnDir];
		int rightEdgeVal = self.position + self.tuning[6 - self.turnDir];
		int leftLimit = self.leftEdge();
		if (leftEdgeVal < leftLimit) {
			self.hazardSide = 1;
			if (rightEdgeVal < leftLimit) {
				self.hazard = 2;
			} else {
				self.hazard = 1;
			}
		}
		int rightLimit = self.rightEdge();
		if (rightEdgeVal > rightLimit) {
			self.hazardSide = 2;
			if (leftEdgeVal > rightLimit) {
				self.hazard = 2;
			} else {
				self.hazard = 1;
			}
		}
	}

	private int leftEdge() {
		// Bits 2–3 of the segment flags count lanes closed from the left. Example: half width
		// 1000, lane 300 and a count of 2 give an edge of −400.
		int seg = Game.segmentFlags[this.segment] >> 2 & 3;
		return -Game.trackHalfWidth + seg * Game.laneWidth;
	}

	private int rightEdge() {
		// Bits 4–5 count lanes closed from the right, measured in from +trackHalfWidth.
		int seg = Game.segmentFlags[this.segment] >> 4 & 3;
		return Game.trackHalfWidth - seg * Game.laneWidth;
	}

	private void resetSlide() {
		this.slide = 0;
		this.slideStarted = false;
		this.slideBlocked = false;
	}

	private void beginSlide(int direction) {
		// A slide needs speed 102400, an unhit car on the ground, no slide already running and
		// lane changes allowed. It is refused toward direction 2 on a positive-dx segment and
		// toward direction 1 on a negative one.
		if (this.speed >= 102400 && !this.ghost && Game.laneChangeAllowed && this.height <= 0 && this.slide == 0) {
			if (Game.segmentDx[this.segment] > 0 && direction == 2 || Game.segmentDx[this.segment] < 0 && direction == 1) {
				return;
			}
			try {
				Game.eventTime = System.currentTimeMillis();
				Game.eventPending = true;
				Game.eventType = 12;
			} catch (Exception ignored) {
			}
			this.slide = direction;
			this.slideStarted = true;
			this.slideBlocked = false;
			this.angle = 0;
		}
	}

	final void coastDown(int dt) {
		if (this.stopped) {
			if (this.boost > dt) {
				this.boost -= dt;
			} else {
				this.boost = 0;
			}
			if (this.type == 0) {
				// After a player crash, speed and angle decay by min(1.5*dt, 4096)/4096 of their
				// value per call. Once nearly still and the timer is done, a fade starts the
				// screen transition.
				this.speed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - this.speed) >> 12;
				this.angle += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - this.angle) >> 12;
				if (this.speed < 11377 && Math.abs(this.angle) < 50 && this.height == 0 && this.boost == 0 && !Game.demoMode) {
					Game.fadeLevel = 819;
					Game.startTransition(53, 49);
					return;
				}
			} else {
				if (Game.demoMode) {
					return;
				}
				int capSpeed;
				// A wrecked AI car is held below 28/32 of the player's speed minus 5688, so the
				// player pulls away. Once it is a segment behind, it recovers, and a rival
				// respawns through `changeLane`.
				if ((capSpeed = (Game.player.speed * 28 >> 5) - 5688) < this.speed) {
					this.speed = capSpeed;
				}
				if (this.speed <= 0) {
					this.speed = 0;
					this.angle = 0;
				}
				if (this.depthTo(Game.player) < -1024) {
					this.ghost = false;
					this.stopped = false;
					if (this.type == 1) {
						this.changeLane(true, true);
					}
				}
			}
		} else if (this.boost > 0) {
			// When the glance timer ends, the car stops being a ghost and AI cars straighten up.
			this.boost -= dt;
			if (this.boost <= 0) {
				this.ghost = false;
				if (this.type != 0) {
					this.turnDir = 0;
				}
			}
		}
	}

}
