/*
 * Drives one actor in a 3D shooting stage, from its setup through its hit and scoring logic to its
 * drawing. setupPhase must run first: it aliases the body's matrix, picks an animation from the
 * level path data, and finds the muzzle flash mesh. After that, one of three per-frame tick
 * methods (boss, scoring or civilian) advances a numeric state machine in which state 2 is the
 * active state and state 5 is finished. render advances the animation clock that the tick methods
 * compare against segmentEnd. The static fields pathIndex, spawnCount, finishedActorCount and
 * screen are shared by every actor, and spawnCount is used to wake the next slot in screen.slots.
 */
import javax.microedition.m3g.Mesh;

public final class ActorController
{

	protected static int sequenceIndex;
	/**
	 * Shared by all actors: each setupPhase reads LevelData.animationIds at this index and then
	 * advances it by one.
	 */
	protected static int pathIndex = 0;
	/**
	 * Shared counter of finished actors in the scoring and civilian paths, capped at
	 * LevelData.eventTimes.length - 1.
	 */
	protected static int finishedActorCount = 0;
	/**
	 * Per-call translation produced by computeStep and added to the body while a scripted move
	 * runs.
	 */
	private Vector3 stepVector = new Vector3();
	protected int kind;
	/**
	 * Animation time in milliseconds passed to body.node.animate; the tick methods also push it
	 * forward and compare it with fixed times and with segmentEnd.
	 */
	protected int clock;
	protected int animId;
	/**
	 * The tick methods use state 1 before the actor is active, 2 while it is active, 3 when a
	 * civilian leaves, 4 after it is shot, and 5 when it is finished.
	 */
	protected int state;
	/**
	 * Sub-step inside the current state; its meaning depends on the state and on animId.
	 */
	private int phase;
	private int turnStep;
	/**
	 * Countdown in milliseconds to the actor's next shot at the player; it is refilled from
	 * timerReset each time it drops below zero.
	 */
	private int timer;
	private int timerReset;
	private int segmentStart;
	private int segmentEnd;
	private int frames = 0;
	/**
	 * Same array object as body.matrix, so the writes in faceTarget change the body directly.
	 * Elements 3, 7 and 11 are read as the position, 2 and 10 as the facing x and z, and 0 and 8
	 * as the side vector.
	 */
	private float[] matrix;
	protected boolean bloodEffectActive = false;
	protected Sprite3D body;
	/**
	 * Set to kind + 1 in tickScoring and used to pick the score row.
	 */
	private int variant;
	/**
	 * Amount taken from stamina by each hit that does not yet knock the actor down.
	 */
	private int staminaCost = 3;
	private int stamina = 2;
	private int hitCount = 0;
		private Mesh muzzleFlash;
		/**
		 * Muzzle flash scale; it is reset to 2.1 on each shot and grows by 2 per frame until it
		 * passes 6, after which the flash is hidden.
		 */
		private float flashScale = 2.0F;
		private int damage;
		private boolean inHitBox = false;
		private boolean inHeadZone = false;
		protected boolean levelEffectActive = false;
		private boolean mirrored;
		private boolean animating;
		private boolean looping;
		/**
		 * Counts frames spent in state 4 after the clock passes the segment midpoint, not separate
		 * events.
		 */
		private int misses;
		/**
		 * Screen-space corner [x, y] from updateBounds; hitMin y is the upper bound of the tested
		 * range, so the box is only non-empty while hitMin y is at most hitMax y.
		 */
		protected int[] hitMin;
		protected int[] hitMax;
		/**
		 * Height added to the hitMin corner before projection; setupPhase sets it per case.
		 */
		private int yOffset;
		protected int leftReach;
		protected int rightReach;
		/**
		 * Screen position of a point 3 units above the body origin, refreshed by updateBounds.
		 */
		protected int screenX;
		protected int screenY;
		/**
		 * Created on the first updateBounds after setupPhase clears it, and registered with the
		 * screen.
		 */
		protected Collider shadow;
		/**
		 * Length of one step from the last computeStep call; the move branches subtract it from
		 * remainingDist.
		 */
		private float moveStep;
		private float remainingDist;
		private boolean finishFlag = false;
		/**
		 * Shared count of slots woken so far; every setupPhase resets it to 0, and the actor logic
		 * increments it before using it as a slot index.
		 */
		protected static int spawnCount;
		protected static Screen screen;

	protected ActorController()
	{
		super();
	}

	/**
	 * caseId picks the actor setup: 4 and 14 take a short path, and the other values set timers,
	 * damage and the hit box offsets.
	 */
	protected final void setupPhase(int caseId)
	{
		shadow = null;
		try
		{
			matrix = body.matrix;
			// Resetting the shared spawn counter here affects every actor in the wave, not just
			// this one.
			spawnCount = 0;
			body.resetMatrix();
			timer = 1000;
			// Stamina starts at 0 with the secondary weapon, so the first hit knocks the actor
			// down; with other weapons it starts at 3.
			if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel)
			{
				stamina = 0;
			}
			else
			{
				stamina = 3;
			}
			phase = 0;
			// Cases 4 and 14 skip the muzzle flash lookup, the timers and the damage setup, and
			// leave phase at 0.
			switch (caseId)
			{
			case 4:
			case 14:
			{
				// faces the target with the previous animation id before choosing the new one
				faceTarget();
				animId = LevelData.animationIds[pathIndex] - 1;
				setAnimation(animId, 0, false);
				pathIndex++;
				stamina = 1;
				state = 0;
				staminaCost = 10;
				if (caseId == 4)
				{
					yOffset = 5;
				}
				return;
			}
			default:
				break;
			}

			staminaCost = 2;
			state = 3;
			damage = 1;
			timer = 1000;
			timerReset = 1000;
			// Cases 2, 3 and 5 fire every 600 ms instead of every 1000 ms, and case 6 deals 6
			// damage per shot.
			switch (caseId)
			{
			case 2:
			case 3:
			case 5:
				timer = 600;
				timerReset = 600;
				break;
			case 6:
				damage = 6;
				stamina = 3;
				break;
			default:
				break;
			}
			mirrored = false;
			// M3G find looks up a descendant by user ID, so the body's scene graph must contain a
			// Mesh with user ID 2 or the cast fails.
			muzzleFlash = (Mesh) this.body.getNode().find(2);
			this.muzzleFlash.setRenderingEnable(false);
			// A positive entry becomes entry - 1 and any other entry becomes entry + 1. For
			// example, -5 gives -4, which faceTarget then turns into 4 and marks as mirrored.
			if (LevelData.animationIds[pathIndex] > 0)
			{
				animId = LevelData.animationIds[pathIndex] - 1;
			}
			else
			{
				animId = LevelData.animationIds[pathIndex] + 1;
			}
			// faceTarget must run before setAnimation because it makes a negative animId positive,
			// and setAnimation uses animId as a row index into animationTimes.
			faceTarget();
			setAnimation(animId, 0, false);
			pathIndex++;
			state = 0;
			phase = 1;
			yOffset = 5;
			leftReach = 0;
			rightReach = 0;
			// Raises the top of the hit box for some cases; the value is added to the hitMin
			// corner in updateBounds.
			switch (caseId)
			{
				case 2:
				case 3:
				case 5:
				case 12:
					yOffset = 6;
					break;
				case 6:
				case 13:
					yOffset = 7;
					break;
				default:
					break;
			}
			// For these two animations the box is made shorter and wider: leftReach and rightReach
			// extend only the body test in isInHitBox.
			if (caseId == 5 && (this.animId == 38 || this.animId == 40))
			{
				this.yOffset = 2;
				this.leftReach = 30;
				this.rightReach = 20;
			}
		}
		catch (Exception ex)
		{
			// Any exception stops the setup partway and is only printed, so fields set after the
			// failing step keep their old values.
			ex.printStackTrace();
		}
	}

	/**
	 * Returns whether the point lies in the widened box. As a side effect it refreshes both
	 * inHitBox and inHeadZone, which the state 2 and state 4 logic read later.
	 */
	protected final boolean isInHitBox(int px, int py)
	{
		this.inHitBox = false;
		// The tested box is the projected hit box widened to the left by leftReach and to the
		// right by rightReach.
		if(px <= this.hitMax[0] + this.rightReach && px >= this.hitMin[0] - this.leftReach)
		{
			if(py <= this.hitMax[1])
			{
				if(py >= this.hitMin[1])
				{
					this.inHitBox = true;
				}
			}

		}

		// also refreshes the head zone flag
		this.isInHeadZone(px, py);
		return this.inHitBox;
	}

	private boolean isInHeadZone(int px, int py)
	{
		this.inHeadZone = false;
		// Head zone is the top quarter of the hit box, using integer division. For example, with
		// hitMin y 100 and hitMax y 180 it covers y from 100 to 120, and only within the unwidened
		// x span.
		if(px <= this.hitMax[0] && px >= this.hitMin[0] && py <= this.hitMin[1] + (this.hitMax[1] - this.hitMin[1]) / 4 && py >= this.hitMin[1])
		{
			this.inHeadZone = true;
		}

		return this.inHeadZone;
	}

	/**
	 * Advances the boss and enemy logic by one frame: waits in state 1 for the entry animation,
	 * shoots at the player in state 2, plays the knockdown in state 4 and awards points, then
	 * hides in state 5.
	 */
	protected final void tickBoss()
	{
		if (this.state == 1)
		{
			// Clears the per-hit flags and the turn counter so that a new activation starts with
			// no leftover score or effect.
			this.turnStep = 0;
			this.body.setVisible(true);
			GameCanvas2.showExcellent = false;
			GameCanvas2.showGood = false;
			this.bloodEffectActive = false;
			this.levelEffectActive = false;

			// Animation 6 runs a scripted entry instead of waiting for segmentEnd: phases 1 to 4
			// each run until the clock passes a fixed time, and only then does the actor switch to
			// state 2.
			if (this.animId == 6)
			{
				if (this.phase == 0)
				{
					this.clock = 13900;
					this.phase = 1;
				}

				if (this.phase == 1)
				{
					this.clock += GameLoop.frameTimeMillis;
					if (this.clock >= 14000)
					{
						// Plans a move towards a point 1.5 units along the facing direction and 1
						// unit up, split into 5 steps.
						this.stepVector = this.computeStep(new Vector3(this.matrix[3] + 1.5F * this.matrix[2], this.matrix[7] + 1.0F, this.matrix[11] + 1.5F * this.matrix[10]), new Vector3(this.matrix[3], this.matrix[7], this.matrix[11]), 5.0F, 0);
						this.phase = 2;
					}
					return;
				}

				if (this.phase == 2)
				{
					this.clock += GameLoop.frameTimeMillis;
					if (this.clock >= 14200)
					{
						this.phase = 3;
						// Plans the second move towards a point 2 units along the facing direction
						// at height 0, split into 2 steps.
						this.stepVector = this.computeStep(new Vector3(this.matrix[3] + 2.0F * this.matrix[2], 0.0F, this.matrix[11] + 2.0F * this.matrix[10]), new Vector3(this.matrix[3], this.matrix[7], this.matrix[11]), 2.0F, 0);
					}

					// The position moves by one step per frame until no more than 0.1 of the
					// distance is left; after that the method falls through to the end of the
					// state 1 branch.
					if (this.remainingDist > 0.1F)
					{
						this.remainingDist -= this.moveStep;
						this.body.addTranslation(this.stepVector.x, this.stepVector.y, this.stepVector.z);
						return;
					}
				}
				else if (this.phase == 3)
				{
					this.clock += GameLoop.frameTimeMillis;
					if (this.clock >= 14363)
					{
						this.phase = 4;
					}

					if (this.remainingDist > 0.1F)
					{
						this.remainingDist -= this.moveStep;
						this.body.addTranslation(this.stepVector.x, this.stepVector.y, this.stepVector.z);
						return;
					}
				}
				else if (this.phase == 4)
				{
					// Here the clock advances at a quarter of the frame time.
					this.clock += GameLoop.frameTimeMillis >> 2;
					if (this.clock >= 14508)
					{
						this.phase = 0;
						this.state = 2;
						// Projects the hit box before state 2 starts, so the first active frame
						// can already test the crosshair.
						this.updateBounds(1);
						this.setAnimation(this.animId, 1, false);
					}
					return;
				}
			}
			else if (this.clock >= this.segmentEnd)
			{
				this.state = 2;
				this.setAnimation(this.animId, 1, false);
				this.muzzleFlash.setRenderingEnable(true);
				this.updateBounds(1);
				// With chainSpawn set, the next slot is woken when this actor becomes active;
				// otherwise it is woken when this actor is knocked down.
				if (screen.chainSpawn && spawnCount < screen.waveSize)
				{
					// spawnCount is incremented before it is used, so slots are indexed from 1 to
					// waveSize. The slots array needs waveSize + 1 entries.
					++spawnCount;
					screen.slots[spawnCount].state = 1;
					screen.faceSlot(spawnCount);
				}
			}
		}
		else if (this.state == 2)
		{
			screen.bossUp = true;
			// These flags come from the most recent hit test, and key code 16 together with a
			// loaded primary clip triggers the effects.
			if((this.inHitBox || this.inHeadZone) && GameScreen.pressedKeys == 16  && Screen.primaryClip > 0)
			{
				this.bloodEffectActive = true;
				this.levelEffectActive = true;
				screen.bossHit = true;
			}
			else
			{
				screen.bossHit = false;
			}

			// Publishes this actor's world position as the current target.
			GameCanvas2.targetPosition.set(this.body.matrix[3], this.body.matrix[7], this.body.matrix[11]);
			this.updateBounds(1);
			++screen.foeUpFrames;
			this.timer -= GameLoop.frameTimeMillis;
			if (this.timer < 0)
			{
				this.timer = this.timerReset;
				this.setAnimation(this.animId, 1, false);
				// Damage goes to health only while health is above 15 and energy is at or below 0;
				// otherwise energy takes it. For example, with health 40 and energy 0, 6 damage
				// leaves health at 34, and with health 15 and energy 0 it leaves energy at -6.
				if(GameCanvas2.health > 15 && GameCanvas2.energyValue <= 0)
				{
					GameCanvas2.health -= this.damage;
					GameCanvas2.hitFlashState = 0;
				}
				else
				{
					GameCanvas2.energyValue -= this.damage;
					GameCanvas2.hitFlashState = 0;
				}

				GameCanvas2.playerHit = true;

				this.muzzleFlash.setRenderingEnable(true);
				this.flashScale = 2.1f;
			}

			// Starting at 2.1, the flash is drawn at 4.1 and then 6.1, and is hidden on the third
			// frame.
			if(this.flashScale <= 6.0F)
			{
				this.flashScale += 2.0F;
				this.muzzleFlash.setScale(this.flashScale, this.flashScale, 1.0F);
			}
			else
			{
				this.muzzleFlash.setRenderingEnable(false);
			}

			// This call tests the crosshair again, which refreshes both flags for the state 4
			// scoring.
			if (GameScreen.pressedKeys == 16 && Screen.primaryClip > 0 && (this.isInHitBox(GameCanvas2.crosshairX, GameCanvas2.crosshairY) || this.isInHeadZone(GameCanvas2.crosshairX, GameCanvas2.crosshairY)))
			{
				// While stamina is above zero, a hit only costs staminaCost and plays segment 5.
				// With stamina 3 and cost 2, the first hit leaves 1, the second leaves -1, and the
				// third sends the actor to state 4. With the secondary weapon, stamina starts at 0, so
				// the first hit does it.
				if (this.stamina > 0)
				{
					this.stamina -= this.staminaCost;
					this.setAnimation(this.animId, 5, false);
				}
				else
				{
					// Animation 22 skips the fall segment and goes through phase 0, which plans
					// the knockback move; the others play segment 3 and go straight to phase 3.
					if (this.animId != 22)
					{
						this.setAnimation(this.animId, 3, false);
						this.phase = 3;
					}
					else
					{
						this.phase = 0;
					}

					this.state = 4;
					this.muzzleFlash.setRenderingEnable(false);
					if (!screen.chainSpawn && spawnCount < screen.waveSize)
					{
						++spawnCount;
						screen.slots[spawnCount].state = 1;
						screen.faceSlot(spawnCount);
					}
				}
			}
		}
		else if (this.state == 4)
		{
			screen.bossUp = false;
			// On level 3, shots that land during the knockdown still start the hit effects.
			if (GameCanvas2.currentLevel == 3)
			{
				if ((this.inHitBox || this.inHeadZone) && GameScreen.pressedKeys == 16  && Screen.primaryClip > 0)
				{
					this.bloodEffectActive = true;
					this.levelEffectActive = true;
				}
			}

			if (this.phase == 0)
			{
				// Plans a move of 2 units along the facing direction at height 0 in 40 steps, and
				// starts the clock at a fixed time.
				this.stepVector = this.computeStep(new Vector3(this.matrix[3] + 2.0F * this.matrix[2], 0.0F, this.matrix[11] + 2.0F * this.matrix[10]), new Vector3(this.matrix[3], this.matrix[7], this.matrix[11]), 40.0F, 0);
				this.phase = 1;
				this.clock = 12288;
			}
			else if (this.phase == 1)
			{
				this.clock += GameLoop.frameTimeMillis;
				if (this.clock > 13100)
				{
					this.phase = 2;
					// This fixed segmentEnd replaces the one from setAnimation, so later phases
					// compare with it.
					this.segmentEnd = 13562;
				}

				if (this.remainingDist > 0.1F)
				{
					// The distance left shrinks in proportion to the frame time in seconds, so the
					// move does not depend on the frame rate.
					this.remainingDist -= this.moveStep * GameLoop.frameTimeMillis * 0.001F;
					this.stepVector.addScaled(this.stepVector, GameLoop.frameTimeMillis * 0.001F);
					this.body.addTranslation(this.stepVector.x, this.stepVector.y, this.stepVector.z);
				}
			}
			else if (this.phase == 2)
			{
				this.clock += GameLoop.frameTimeMillis;
				if (this.clock > 13562)
				{
					// The actor finishes here when the clock passes the fixed end time from phase
					// 1.
					this.state = 5;
					++screen.finishedCount;
					// waveCleared is set once finishedCount equals waveEndCount, and
					// it is not cleared here.
					if (!screen.waveCleared && screen.finishedCount == screen.waveEndCount)
					{
						screen.waveCleared = true;
					}
					this.phase = 3;
				}
			}
			else if (this.phase == 3)
			{
				screen.bossUp = false;
				// Stops 1, 4, 7 and 15 use the else branch; stops 9 and 11 use the inner branch;
				// any other stop neither turns nor moves.
				if (LevelData.stopIndex != 1 && LevelData.stopIndex != 4 && LevelData.stopIndex != 7 && LevelData.stopIndex != 15)
				{
					if (LevelData.stopIndex == 9 || LevelData.stopIndex == 11)
					{
						// turnStep ensures the 90 degree turn happens only once. Its sign depends
						// on the stop index: stops 1, 4, 7 and 15 turn one way, and stops 9 and
						// 11 turn the other.
						if(this.turnStep == 0)
						{
							this.body.rotateY(-90.0F, 0.0F, 1.0F, 0.0F);
							++this.turnStep;
						}

						this.body.moveForward(0.3F);
					}
				}
				else
				{
					if(this.turnStep == 0)
					{
						this.body.rotateY(90.0F, 0.0F, 1.0F, 0.0F);
						++this.turnStep;
					}

					this.body.moveForward(0.3F);
				}

				if (this.clock >= this.segmentEnd)
				{
					this.state = 5;
					++screen.finishedCount;
					// A body hit outside the head zone scores 1000 and a head hit scores 1500;
					// each flag is cleared after scoring so it counts only once.
					if(this.inHitBox && !this.inHeadZone)
					{
						++this.hitCount;
						this.turnStep = 0;
						screen.points += 1000;
						GameCanvas2.showGood = true;
						this.inHitBox = false;
					}
					if(this.inHeadZone)
					{
						++this.hitCount;
						this.turnStep = 0;
						screen.points += 1500;
						GameCanvas2.showExcellent = true;
						this.inHeadZone = false;
					}

					if (!screen.waveCleared && screen.finishedCount == screen.waveEndCount)
					{
						screen.waveCleared = true;
					}
				}
			}

			// The shift binds more loosely than the subtraction, so only the segment length is
			// halved. For example, with segmentStart 1000 and segmentEnd 1400 the midpoint is 1200.
			int targetTime = this.segmentStart + (this.segmentEnd - this.segmentStart >> 1);
			// Checked on every frame in state 4, so misses grows by one per frame after the
			// midpoint.
			if (this.clock > targetTime)
			{
				++this.misses;
			}
		}
		else if (this.state == 5 && LevelData.stopIndex != 16)
		{
			this.body.setVisible(false);
		}

	}

	/**
	 * Follows the same state flow as tickBoss, with several differences: it vibrates on each shot,
	 * resets stamina after a weapon switch, checks the secondary weapon's rounds, scores by
	 * variant and counts kills.
	 */
	protected final void tickScoring()
	{
		boolean shotHit;
		if (this.state == 1)
		{
			GameCanvas2.showExcellent = false;
			GameCanvas2.showGood = false;
			// The points popup is also cleared here, because phase 3 of state 4 turns it on.
			GameCanvas2.showPoints = false;
			this.bloodEffectActive = false;
			this.levelEffectActive = false;

			if (this.animId == 6)
			{
				if (this.phase == 0)
				{
					this.clock = 13900;
					this.phase = 1;
				}

				if (this.phase == 1)
				{
					this.clock += GameLoop.frameTimeMillis;
					if (this.clock >= 14000)
					{
						this.stepVector = this.computeStep(new Vector3(this.matrix[3] + 1.5F * this.matrix[2], this.matrix[7] + 1.0F, this.matrix[11] + 1.5F * this.matrix[10]), new Vector3(this.matrix[3], this.matrix[7], this.matrix[11]), 5.0F, 0);
						this.phase = 2;
					}
					return;
				}

				if (this.phase == 2)
				{
					this.clock += GameLoop.frameTimeMillis;
					if (this.clock >= 14200)
					{
						this.phase = 3;
						this.stepVector = this.computeStep(new Vector3(this.matrix[3] + 2.0F * this.matrix[2], 0.0F, this.matrix[11] + 2.0F * this.matrix[10]), new Vector3(this.matrix[3], this.matrix[7], this.matrix[11]), 2.0F, 0);
					}

					if (this.remainingDist > 0.1F)
					{
						this.remainingDist -= this.moveStep;
						this.body.addTranslation(this.stepVector.x, this.stepVector.y, this.stepVector.z);
						return;
					}
				}
				else if (this.phase == 3)
				{
					this.clock += GameLoop.frameTimeMillis;
					if (this.clock >= 14363)
					{
						this.phase = 4;
					}

					if (this.remainingDist > 0.1F)
					{
						this.remainingDist -= this.moveStep;
						this.body.addTranslation(this.stepVector.x, this.stepVector.y, this.stepVector.z);
						return;
					}
				}
				else if (this.phase == 4)
				{
					this.clock += GameLoop.frameTimeMillis >> 2;
					if (this.clock >= 14508)
					{
						this.phase = 0;
						this.state = 2;
						this.updateBounds(1);
						this.setAnimation(this.animId, 1, false);
					}
					return;
				}
			}
			else if (this.clock >= this.segmentEnd)
			{
				this.state = 2;
				this.setAnimation(this.animId, 1, false);
				this.muzzleFlash.setRenderingEnable(true);
				this.updateBounds(1);

				// Marks a weapon switch whenever the wave has slots, so state 2 reloads stamina
				// for the current weapon.
				if(screen.waveSize > 0)
					GameCanvas2.weaponSwitched = true;
				if (screen.chainSpawn && spawnCount < screen.waveSize)
				{
					++spawnCount;
					screen.slots[spawnCount].state = 1;
					screen.faceSlot(spawnCount);
				}
			}
		}
		else if (this.state == 2)
		{
			this.updateBounds(1);
			++screen.foeUpFrames;
			this.timer -= GameLoop.frameTimeMillis;
			if (this.timer < 0)
			{
				this.timer = this.timerReset;
				this.setAnimation(this.animId, 1, false);
				if(GameCanvas2.health > 15 && GameCanvas2.energyValue <= 0)
				{
					GameCanvas2.health -= this.damage;
					GameCanvas2.hitFlashState = 0;
				}
				else
				{
					GameCanvas2.energyValue -= this.damage;
					GameCanvas2.hitFlashState = 0;
				}

				GameCanvas2.playerHit = true;

				this.muzzleFlash.setRenderingEnable(true);
				MainMIDlet.vibrate();
				this.flashScale = 2.1f;
			}

			if(this.flashScale <= 6.0F)
			{
				this.flashScale += 2.0F;
				this.muzzleFlash.setScale(this.flashScale, this.flashScale, 1.0F);
			}
			else
			{
				this.muzzleFlash.setRenderingEnable(false);
			}

			// While the flag is set, stamina is reset to the weapon's starting value on every
			// frame; the first hit clears the flag, so hits after that reduce stamina normally.
			if (GameCanvas2.weaponSwitched)
			{
				if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel)
					stamina = 0;
				else
					stamina = 3;
			}

			// With the secondary weapon selected, a shot needs secondary rounds; otherwise it
			// needs a loaded primary clip.
			if(screen.secondarySelected)
			{
				shotHit = GameScreen.pressedKeys == 16 && Screen.secondaryRounds > 0 && (this.isInHitBox(GameCanvas2.crosshairX, GameCanvas2.crosshairY) || this.isInHeadZone(GameCanvas2.crosshairX, GameCanvas2.crosshairY));
			}
			else
				shotHit = GameScreen.pressedKeys == 16 && Screen.primaryClip > 0 && (this.isInHitBox(GameCanvas2.crosshairX, GameCanvas2.crosshairY) || this.isInHeadZone(GameCanvas2.crosshairX, GameCanvas2.crosshairY));

			if (shotHit)
			{
				GameCanvas2.weaponSwitched = false;
				if (this.stamina > 0)
				{
					this.stamina -= this.staminaCost;
					this.setAnimation(this.animId, 5, false);
				}
				else
				{
					if (this.animId != 22)
					{
						this.setAnimation(this.animId, 3, false);
						this.phase = 3;
					}
					else
					{
						this.phase = 0;
					}

					this.state = 4;
					this.muzzleFlash.setRenderingEnable(false);
					if (!screen.chainSpawn && spawnCount < screen.waveSize)
					{
						++spawnCount;
						screen.slots[spawnCount].state = 1;
						screen.faceSlot(spawnCount);
					}
				}
			}
		}
		else if (this.state == 4)
		{
			// The variant selects the score row: variants 1 and 6 score lowest and variant 5
			// highest. Any other variant leaves popupPoints and points unchanged.
			this.variant = this.kind + 1;
			if (phase == 0)
			{
				// Plans the same knockback move as in tickBoss: 2 units along the facing direction
				// at height 0, in 40 steps.
				this.stepVector = this.computeStep(new Vector3(this.matrix[3] + 2.0F * this.matrix[2], 0.0F, this.matrix[11] + 2.0F * this.matrix[10]), new Vector3(this.matrix[3], this.matrix[7], this.matrix[11]), 40.0F, 0);
				phase = 1;
				clock = 12288;
			}
			else if (phase == 1)
			{
				clock += GameLoop.frameTimeMillis;
				if (clock > 13100)
				{
					phase = 2;
					segmentEnd = 13562;
				}
				if (remainingDist > 0.1F)
				{
					// This uses five times the rate of the matching branch in tickBoss.
					remainingDist -= moveStep * GameLoop.frameTimeMillis * 0.005F;
					stepVector.addScaled(stepVector, GameLoop.frameTimeMillis * 0.005F);
					body.addTranslation(stepVector.x, stepVector.y, stepVector.z);
				}
			}
			else if (phase == 2)
			{
				clock += GameLoop.frameTimeMillis;
				if (clock > 13562)
				{
					state = 5;
					// Kills are counted when the actor finishes through this phase and also when
					// it finishes through phase 3.
					screen.killCount++;
					++screen.finishedCount;
					if (!screen.waveCleared && screen.finishedCount == screen.waveEndCount)
					{
						screen.waveCleared = true;
					}
					phase = 3;
				}
			}
			else if (phase == 3)
			{
				// Each frame in phase 3 sets the popup value; the score itself is added once, when
				// the clock reaches segmentEnd. For example, a head hit on variant 3 shows 600 and
				// then adds 600.
				GameCanvas2.pointsArePenalty = false;
				GameCanvas2.showPoints = true;
				// points shown for the hit, depending on the actor variant
				if (this.inHitBox && !this.inHeadZone)
				{
					GameCanvas2.showGood = true;
					switch (this.variant)
					{
						case 1:
						case 6:
						{
							screen.popupPoints = 100;
							break;
						}
						case 2:
						case 7:
						{
							screen.popupPoints = 300;
							break;
						}
						case 3:
						case 8:
						{
							screen.popupPoints = 500;
							break;
						}
						case 5:
						{
							screen.popupPoints = 700;
							break;
						}
					}
				}
				else if (this.inHeadZone)
				{
					GameCanvas2.showExcellent = true;

					switch (this.variant)
					{
						case 1:
						case 6:
						{
							screen.popupPoints = 200;
							break;
						}
						case 2:
						case 7:
						{
							screen.popupPoints = 400;
							break;
						}
						case 3:
						case 8:
						{
							screen.popupPoints = 600;
							break;
						}
						case 5:
						{
							screen.popupPoints = 800;
							break;
						}
					}
				}

				if (clock >= segmentEnd)
				{
					state = 5;
					screen.killCount++;
					++screen.finishedCount;
					if (this.inHitBox && !this.inHeadZone)
					{
						switch (this.variant)
						{
							case 1:
							case 6:
							{
								screen.points += 100;
								break;
							}
							case 2:
							case 7:
							{
								screen.points += 300;
								break;
							}
							case 3:
							case 8:
							{
								screen.points += 500;
								break;
							}
							case 5:
							{
								screen.points += 700;
								break;
							}
						}
					}
					else if (this.inHeadZone)
					{
						switch (this.variant)
						{
							case 1:
							case 6:
							{
								screen.points += 200;
								break;
							}
							case 2:
							case 7:
							{
								screen.points += 400;
								break;
							}
							case 3:
							case 8:
							{
								screen.points += 600;
								break;
							}
							case 5:
							{
								screen.points += 800;
								break;
							}
						}
					}

					// finishedActorCount advances by one per finished actor and stays on the last stop
					// once it gets there.
					if (finishedActorCount < LevelData.eventTimes.length - 1)
					{
						++finishedActorCount;
					}
					else
					{
						finishedActorCount = LevelData.eventTimes.length - 1;
					}

					if (!screen.waveCleared && screen.finishedCount == screen.waveEndCount)
					{
						screen.waveCleared = true;
					}

					// Hides the rating popups once the score has been added, so they show only
					// while phase 3 is still waiting.
					GameCanvas2.showExcellent = false;
					GameCanvas2.showGood = false;
				}
			}
			// This is the same midpoint as in tickBoss: segmentStart plus half the segment length.
			int targetTime = this.segmentStart + (this.segmentEnd - this.segmentStart >> 1);
			if (this.clock > targetTime)
			{
				++this.misses;
			}
		}
	}

	/**
	 * Moves a civilian along a per-level path. Shooting it moves it to state 4, which shows and
	 * deducts a 500 point penalty; walking far enough, or past the x limit, finishes it without a
	 * penalty.
	 */
	protected final void tickCivilian() {
		bloodEffectActive = false;
		levelEffectActive = false;
		
		if (state == 1) {
			// The body is hidden for this frame while its turn and walk animation are set up.
			this.body.setVisible(false);
			frames++;
			// civilianCount counts actors as they enter this state, and the level together with that
			// count chooses the turn before walking.
			GameLoop.stageScreen.civilianCount = GameLoop.stageScreen.civilianCount + 1;
				// The level and the order in which civilians arrive together choose the turn, in
				// degrees about the y axis; other combinations do not turn.
				switch (GameCanvas2.currentLevel) {
				case 1:
					if(GameLoop.stageScreen.civilianCount == 1){
						this.body.rotateY(45, 0.0F, 1.0F, 0.0F);
					}else if(GameLoop.stageScreen.civilianCount == 2)
						this.body.rotateY(40, 0.0F, 1.0F, 0.0F);
					break;
				case 2:
					if(GameLoop.stageScreen.civilianCount == 2){
						this.body.rotateY(15, 0.0F, 1.0F, 0.0F);
					}else if(GameLoop.stageScreen.civilianCount == 3)
						this.body.rotateY(-45, 0.0F, 1.0F, 0.0F);
					else if(GameLoop.stageScreen.civilianCount == 4)
						this.body.rotateY(10, 0.0F, 1.0F, 0.0F);
					break;
				case 3:
					if(GameLoop.stageScreen.civilianCount == 2){
						this.body.rotateY(45, 0.0F, 1.0F, 0.0F);
					}else if(GameLoop.stageScreen.civilianCount == 3)
						this.body.rotateY(20, 0.0F, 1.0F, 0.0F);
					break;
				case 4:
					if(GameLoop.stageScreen.civilianCount == 3){
						this.body.rotateY(-50, 0.0F, 1.0F, 0.0F);
					}
					break;
				case 5:
					if(GameLoop.stageScreen.civilianCount == 3){
						this.body.rotateY(-45, 0.0F, 1.0F, 0.0F);
					}
					break;
				}
			state = 2;
			// The walk segment 0 loops, so the civilian keeps walking until it finishes.
			setAnimation(animId, 0, true);
			updateBounds(1);
			// remainingDist is reused here as a counter of the distance walked.
			remainingDist = 0.0f;
		} else if (state == 2) {
			this.body.setVisible(true);
			if (GameCanvas2.currentLevel == 3)
				GameCanvas2.npcActive = true;
			
			updateBounds(1);
			// Each level and arrival number pairs a forward step of 0.1 per frame with an x limit;
			// some combinations have no limit and finish only through the distance counter.
			switch (GameCanvas2.currentLevel) {
			case 1:
				if(GameLoop.stageScreen.civilianCount == 1){
					this.body.moveForward(0.1f);
					this.checkReachedLimit(-72, 1, 3);
				}else if(GameLoop.stageScreen.civilianCount == 2){
						this.body.moveForward(0.1f);
						this.checkReachedLimit(-15, 1, 3);
				}
				break;
			case 2:
				if(GameLoop.stageScreen.civilianCount == 2){
					this.body.moveForward(0.1f);
					this.checkReachedLimit(20, 1, 3);
				}else if(GameLoop.stageScreen.civilianCount == 3){
					this.body.moveForward(0.1f);
					this.checkReachedLimit(58, 0, 3);
				}else if(GameLoop.stageScreen.civilianCount == 4){
					this.body.moveForward(0.1f);
				}
				break;
			case 3:
				if(GameLoop.stageScreen.civilianCount == 2){
					this.body.moveForward(0.1f);
					this.checkReachedLimit(-2, 0, 3);
				}else if(GameLoop.stageScreen.civilianCount == 3){
					this.body.moveForward(0.1f);
					this.checkReachedLimit(-19, 1, 3);
				}
				break;
			case 4:
				if(GameLoop.stageScreen.civilianCount == 3){
					this.body.moveForward(0.1f);
					this.checkReachedLimit(51, 0, 3);
				}
				break;
			case 5:
				if(GameLoop.stageScreen.civilianCount == 3){
					this.body.moveForward(0.1f);
				}
				break;
			}
			GameCanvas2.targetPosition.set(this.body.matrix[3], this.body.matrix[7], this.body.matrix[11]);
			updateBounds(1);
			
			// Resets stamina once, on the first active frame after the switch flag has been
			// cleared, and then sets the flag again.
			if(!GameCanvas2.weaponSwitched ){
				if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel)
					stamina = 0;
				else
					stamina = 3;
				
				GameCanvas2.weaponSwitched = true;
			}

			boolean shotHit = false;
			if(screen.secondarySelected)
			{
				shotHit = GameScreen.pressedKeys == 16 && Screen.primaryClip > 0 && (this.isInHitBox(GameCanvas2.crosshairX, GameCanvas2.crosshairY) || this.isInHeadZone(GameCanvas2.crosshairX, GameCanvas2.crosshairY));
			}
			else
				shotHit = GameScreen.pressedKeys == 16 && Screen.primaryClip > 0 && (this.isInHitBox(GameCanvas2.crosshairX, GameCanvas2.crosshairY) || this.isInHeadZone(GameCanvas2.crosshairX, GameCanvas2.crosshairY));

			if (shotHit)//shot if in hitbox
			{
				GameCanvas2.npcActive = true;
				setAnimation(animId, 4, false);
				state = 4;
				screen.civiliansShot++;
			}

			// At 0.03 per frame, animation 14 leaves after about 67 frames (more than 2) and the
			// others after about 167 frames (more than 5).
			remainingDist += 0.03f;
			if (remainingDist > 2 && animId == 14) {
				state = 3;
				return;
			}
			if (remainingDist > 5) {
				state = 3;
				return;
			}
		} else if(state == 4) {
			// The popup is marked as a penalty, and its 500 points are taken from the score when
			// the clock reaches segmentEnd.
			GameCanvas2.pointsArePenalty = true;
			GameCanvas2.showPoints = true;
			if (this.inHitBox || this.inHeadZone) {
				screen.popupPoints = 500;
			}
			if (clock >= segmentEnd) {
				state = 5;
				++screen.finishedCount;
				if (this.inHitBox || this.inHeadZone)
					screen.points -= 500;
				if (finishedActorCount < LevelData.eventTimes.length - 1 )
					finishedActorCount++;
				else
					finishedActorCount = LevelData.eventTimes.length - 1;
					
				// Wakes the next slot whether or not chainSpawn is set.
				if (spawnCount < screen.waveSize) {
					spawnCount++;
					screen.slots[spawnCount].state = 1;
					screen.faceSlot(spawnCount);
				}
				if (!screen.waveCleared) {
					// Stores the result of the comparison, so waveCleared turns true only when
					// this finish brings the count to waveEndCount.
					screen.waveCleared = screen.finishedCount == screen.waveEndCount;
					finishFlag = false;
				}
			}
			// This counter grows on every frame the civilian spends in state 4.
			misses++;
		}
		else if (this.state == 3)
		{
			// A civilian that walked far enough finishes on the next tick without any score
			// change.
			this.body.setVisible(false);
			state = 5;
			
			++screen.finishedCount;
			
			if (spawnCount < screen.waveSize) {
				spawnCount++;
				screen.slots[spawnCount].state = 1;
				screen.faceSlot(spawnCount);
			}
			if (!screen.waveCleared && screen.finishedCount == screen.waveEndCount)
				screen.waveCleared = true;
		}
	}

	/**
	 * With direction 0 the civilian finishes once its x drops below limitX, and with direction 1
	 * once x rises above it. For example, with limit -72 and direction 1 it finishes when x
	 * reaches -71. Any other direction does nothing.
	 */
	private void checkReachedLimit(float limitX, int direction, int shift){
		if(direction == 0){
				if(this.body.matrix[3] < limitX)
				{
						this.body.setVisible(false);
						this.state = 5;
						++screen.finishedCount;

						if (spawnCount < screen.waveSize) {
							spawnCount++;
							screen.slots[spawnCount].state = 1;
							screen.faceSlot(spawnCount);
						}

						if (!screen.waveCleared && screen.finishedCount == screen.waveEndCount)
							screen.waveCleared = true;
				}
		}else if(direction == 1){
				if(this.body.matrix[3] > limitX)
				{
							this.body.setVisible(false);
							this.state = 5;


								++screen.finishedCount;

							if (spawnCount < screen.waveSize) {
								spawnCount++;
								screen.slots[spawnCount].state = 1;
								screen.faceSlot(spawnCount);
							}

							if (!screen.waveCleared && screen.finishedCount == screen.waveEndCount)
								screen.waveCleared = true;
					}
		}
	}

	/**
	 * Draws the actor according to its state; the animation clock advances only here, and only
	 * while the game is running.
	 */
	protected final void render()
	{
		if (this.state == 1)
		{
			if(Screen.gameRunning) this.advanceTime(GameLoop.frameTimeMillis);
			this.body.render();
		}

		if (this.state == 2)
		{
			if(Screen.gameRunning) this.advanceTime(GameLoop.frameTimeMillis);
			this.body.render();
			// Kind 3 never draws the muzzle flash.
			if(kind != 3) GameLoop.graphics3D.render(this.muzzleFlash, null);

			if(this.bloodEffectActive)
			{
				// The effect is placed from Sprite3D.tempTransform, which is read after this
				// actor's body has been drawn.
				GameCanvas2.bloodEffectModel.setTransform(Sprite3D.tempTransform);
				// Animations 38 to 40 place the effect lower, in line with the shorter box that
				// setupPhase gives animations 38 and 40.
				if(animId == 38 || animId == 39 || animId == 40)
					GameCanvas2.bloodEffectModel.translate(0.0F, 1.0F, 2.0F);
				else
					GameCanvas2.bloodEffectModel.translate(0.0F, 3.0f, 2.0f);
				GameCanvas2.bloodEffectModel.animFrame += GameLoop.frameTimeMillis;
				// In state 2 the blood effect plays for 300 ms and is then switched off, and its
				// frame is reset for the next hit.
				if(GameCanvas2.bloodEffectModel.animFrame >= 300)
				{
					GameCanvas2.bloodEffectModel.animFrame = 0;
					this.bloodEffectActive = false;
				}

				GameCanvas2.bloodEffectModel.node.animate(GameCanvas2.bloodEffectModel.animFrame);
				GameCanvas2.bloodEffectModel.render();



			}

			if (levelEffectActive)
			{
				GameCanvas2.levelEffectModel.setTransform(Sprite3D.tempTransform);
				GameCanvas2.levelEffectModel.setScale(0.8F, 0.8F, 0.8F);
				GameCanvas2.levelEffectModel.animFrame += GameLoop.frameTimeMillis;
				// The level effect plays for 500 ms at 0.8 scale and is then switched off.
				if (GameCanvas2.levelEffectModel.animFrame >= 500)
				{
					GameCanvas2.levelEffectModel.animFrame = 0;
					levelEffectActive = false;
				}
				GameCanvas2.levelEffectModel.node.animate(GameCanvas2.levelEffectModel.animFrame);
				GameCanvas2.levelEffectModel.render();
			}
		}
		else if (this.state == 4)
		{
			// Animation 16 keeps a frozen pose during the knockdown, because its clock is not
			// advanced.
			if (animId != 16 && Screen.gameRunning)
			{
				this.advanceTime(GameLoop.frameTimeMillis);
			}
			this.body.render();

			if (this.bloodEffectActive)//effect in attack phase
			{
				GameCanvas2.bloodEffectModel.setTransform(Sprite3D.tempTransform);
				GameCanvas2.bloodEffectModel.translate(0.0F, 3.0f, 2.0f);
				GameCanvas2.bloodEffectModel.animFrame += GameLoop.frameTimeMillis;
				// In state 4 the blood effect runs for 500 ms, longer than the 300 ms in state 2.
				if (GameCanvas2.bloodEffectModel.animFrame >= 500)
				{
					GameCanvas2.bloodEffectModel.animFrame = 0;
					this.bloodEffectActive = false;
				}

				GameCanvas2.bloodEffectModel.node.animate(GameCanvas2.bloodEffectModel.animFrame);
				GameCanvas2.bloodEffectModel.render();
			}
		} else if (this.state == 5)
		{
			// Finished actors are still drawn here; whether they appear depends on the visibility
			// set by the tick methods.
			this.body.render();
		}
	}

	// Returns the per-step movement from origin towards destination and stores the distance and step length.
	private Vector3 computeStep(Vector3 destination, Vector3 origin, float steps, int direction)
	{
		// The step points from origin towards destination and has length distance / steps, so it covers the
		// whole distance in about `steps` calls. For example, a distance of 10 with steps 5 gives a
		// step of length 2 and remainingDist 10, which the callers wind down by moveStep until it
		// is no more than 0.1.
		Vector3 step = new Vector3(destination.x - origin.x, destination.y - origin.y, destination.z - origin.z);
		// The length is taken before normalizing, so that the step can be rescaled to distance /
		// steps.
		float distance = step.length();
		step.normalize();
		float stepLength = distance / steps;
		step.scale(stepLength);
		remainingDist = distance;
		moveStep = stepLength;
		return step;
	}

	private void advanceTime(float deltaTime) {
		if (animating) {
			clock = (int) (clock + deltaTime);
			// A looping segment wraps back to segmentStart. Otherwise the clock stops at segmentEnd
			// and animating is cleared until the next setAnimation.
			if (clock > segmentEnd) {
				if (looping) {
					clock = segmentStart;
				} else {
					animating = false;
					clock = segmentEnd;
				}
			}
		}
		// animate runs on every call, even when the clock is stopped, so a finished segment keeps
		// holding its last pose.
		this.body.node.animate(clock);
	}

	private void setAnimation(int animationId, int startIndex, boolean loop) {
		animId = animationId;
		// Each row of LevelData.animationTimes holds consecutive segment times, and a segment runs from
		// entry startIndex to entry startIndex + 1. The largest start index used here is 5, so a
		// row needs at least seven entries.
		int startTime = LevelData.animationTimes[animId][startIndex];
		int endTime = LevelData.animationTimes[animId][startIndex + 1];
		this.clock = startTime;
		this.segmentStart = startTime;
		this.segmentEnd = endTime;
		this.looping = loop;
		animating = true;
	}

	/**
	 * Points the body at the camera rig. Because the direction is normalized in 3D and only x and
	 * z are kept, a camera offset of (0, 3, 4) gives a facing x of 0 and z of 0.8.
	 */
	protected final void faceTarget()
	{
		// Starting from a reset matrix means the rotation and the 1.25 scale below are written
		// fresh on each call.
		body.resetMatrix();
		Vector3 direction = new Vector3(GameLoop.cameraRig.getMatrixElement(3) - matrix[3], GameLoop.cameraRig.getMatrixElement(7) - matrix[7], GameLoop.cameraRig.getMatrixElement(11) - matrix[11]);
		direction.normalize();
		matrix[2] = direction.x;
		matrix[10] = direction.z;

		// a negative animation id marks a mirrored actor
		if (animId < 0) {
			this.animId = -animId;
			mirrored = true;
		}

		// The side vector is perpendicular to the facing direction in the x-z plane, and mirroring
		// flips its sign.
		if (mirrored) {
			matrix[0] = -direction.z;
			matrix[8] = direction.x;
		} else {
			matrix[0] = direction.z;
			matrix[8] = -direction.x;
		}

		// Level 3 actors of kind 2 and all actors of kinds 0, 4, 5 and 8 are drawn 1.25 times
		// larger.
		if (GameCanvas2.currentLevel == 3 && kind == 2)
			body.scaleBy(1.25f, 1.25f, 1.25f);

		if (kind == 0 || kind == 4 || kind == 5 || kind == 8)
			body.scaleBy(1.25f, 1.25f, 1.25f);
	}

	/**
	 * Projects two corners of the actor to screen space for the hit tests, and places the screen
	 * anchor 3 units above the body.
	 */
	private void updateBounds(int widthScale) {
		int w = widthScale;
		// A mirrored actor uses the opposite side vector, so the two projected corners trade
		// sides. yOffset and the screen's hitTopOffset are added only to the hitMin corner.
		if (mirrored) {
			w = -1;
		}

		// The corners are the position minus and plus w times the side vector. For example, with x
		// at 10, side x of 0.8 and w of 1, hitMin comes from x 9.2 and hitMax from x 10.8.
		hitMin = M3gUtils.worldToScreen(body.matrix[3] - w * body.matrix[0], body.matrix[7] + yOffset + screen.hitTopOffset, body.matrix[11] - w * body.matrix[8]);
		hitMax = M3gUtils.worldToScreen(body.matrix[3] + w * body.matrix[0], body.matrix[7] + screen.hitBottomOffset, body.matrix[11] + w * body.matrix[8]);
		int[] screenPos = M3gUtils.worldToScreen(body.matrix[3], body.matrix[7] + 3.0f, body.matrix[11]);
		// The collider is created only once per setup, because setupPhase clears it before each
		// new setup.
		if (shadow == null) {
			shadow = new Collider();
			screen.addItem(shadow);
		}

		screenX = screenPos[0];
		screenY = screenPos[1];
	}

	protected final void setPositionFromPath(int index) {
		// index is the offset of the x value, and y and z follow it, so positionData must hold index
		// + 3 entries.
		body.setTranslation(LevelData.positionData[index], LevelData.positionData[index + 1], LevelData.positionData[index + 2]);
	}
}
