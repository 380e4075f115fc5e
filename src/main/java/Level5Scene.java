/*
 * Runs a scripted shooting level. The constructor loads the level set, pickup, camera, foe models
 * and the hero's fire mesh, then calls reset. Each frame, updateLevel plays the camera animation
 * forward until LevelData.elapsed reaches the next eventTimes stop. At that stop spawnWave places
 * foes from LevelData, and speed 0 holds the camera until the wave is cleared. handleKeys spends
 * rounds, triggers the health pickup and restarts, from a byte snapshot if one exists. Progress is
 * shared through static fields of LevelData, ActorController, GameCanvas2 and Screen, so reset
 * must run before the first update.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

/**
 * Scripted level: camera animation driven by eventTimes segments, waves from LevelData, a health
 * pickup, and a boss fight from level 16.
 */
public final class Level5Scene extends  Screen
{
	 /**
	  * Created once per pickup appearance in healthPhase 1 and registered with addItem. spawnWave,
	  * reset and releaseModels clear it.
	  */
	 private Collider pickupMarker;
	 private Camera camera;
	 /**
	  * Step passed to applyHealthEffect when a pickup spawns. Steps 0 and 1 place the model at
	  * fixed points.
	  */
	 private int healthSpawnCount;
	 private int healthPhase;
	 /**
	  * Step applied when the pickup is collected. The first collection runs case 11, which saves
	  * the snapshot and adds health. Steps 12 to 14 only add health, and higher steps match no
	  * case.
	  */
	 private int healthIndex=11;
	 /**
	  * Holds a true result of isMovingStop until a wave has been spawned with it.
	  */
	 private boolean canAdvance;
	 /**
	  * Frames left before the camera pose is re-sampled after a hit. It counts down from 12 and
	  * fires at 1, so that takes 11 frames.
	  */
	 private int cameraRefreshTimer = 12;
	 private  int knockdownState=0;
	 private  float rollAngle;
	 private boolean bossStunned=false;
	 private boolean bossVulnerable=false;
	 private int introFrames=0;
	 private int bossHitCount=0;
	 /**
	  * Boss bar length in units of 3 pixels. The starting 21 gives 63 px, the width of the bar's
	  * outline.
	  */
	 private int healthBarWidth = 21;
	 private int chaseTicks=0;
	 /**
	  * Radians. The boss orbit ends once this passes 7.7, which is more than one full turn.
	  */
	 private float orbitAngle=0.0f;
	 private float orbitX;
	 private float orbitZ;
	 private float pulseScale;
	 private boolean orbiting=true;
	 private Sprite3D levelSet=null;
	 private Sprite3D healthModel=null;
	 private int[] leftAnchor;
	 private int[] rightAnchor;
	 /**
	  * Only entries 0 to 13 are written.
	  */
	 private byte[] savedState = new byte[20];
	
	Level5Scene ()
	{
		
			// If any load here fails, the trace is printed and construction still goes on to
			// reset. Models loaded after the failure stay null.
			try {
				banner = Image.createImage("/congra.png");

				this.levelSet=new Sprite3D(M3gUtils.loadSceneNode("/Level5/Level5_set.m3g"));
				this.healthModel=new Sprite3D( M3gUtils.loadSceneNode("/common/Health.m3g") );
				this.camera=M3gUtils.loadActiveCamera("/Level5/Level5_Cam.m3g");
 
				// Slots 1, 3, 6 and 7 are emptied. This level uses only 0, 2, 4 and 5, and the
				// boss is in 5.
				GameCanvas2.enemyModels[1]=null;
				GameCanvas2.enemyModels[3]=null;
				GameCanvas2.enemyModels[6]=null;
				GameCanvas2.enemyModels[7]=null;
				
				GameCanvas2.enemyModels[0]= new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_A.m3g"));
				GameCanvas2.enemyModels[2]= new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_C.m3g"));
				GameCanvas2.enemyModels[4]= new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_D.m3g"));
				GameCanvas2.enemyModels[5]= new Sprite3D(M3gUtils.loadSceneNode("/common/Boss.m3g"));
				
				M3gUtils.applyTexture(GameCanvas2.enemyModels[0].node,"/common/Foe_A_Txt.png");
				M3gUtils.applyTexture(GameCanvas2.enemyModels[2].node,"/common/Foe_C_Txt2.png");
				
				Screen.showFlashMesh(GameCanvas2.enemyModels[5], GameCanvas2.muzzleFlashAppearance);
				Screen.showFlashMesh(GameCanvas2.enemyModels[4], GameCanvas2.muzzleFlashAppearance);
				Screen.showFlashMesh(GameCanvas2.enemyModels[2], GameCanvas2.muzzleFlashAppearance);
				Screen.showFlashMesh(GameCanvas2.enemyModels[0], GameCanvas2.muzzleFlashAppearance);

			
				// A failure while setting up the fire texture is only printed, so the foe models
				// above remain loaded.
				try
				{									
					Texture2D fireTexture = new Texture2D(
						new Image2D(
							Image2D.RGBA, 
							Image.createImage("/FireEff.png")));
				
					// FUNC_REPLACE shows the texel colour unlit. The ALPHA compositing mode below
					// lets the image's alpha cut out its shape.
					fireTexture.setBlending(Texture2D.FUNC_REPLACE);
					
					((Mesh)GameCanvas2.heroModel.node.find(2)).setRenderingEnable(false);		
					((Mesh)GameCanvas2.heroModel.node.find(2)).setScale(3.0f,3.0f,3.0f);		
					
					// find(2) looks up the object with user ID 2 in the hero's node. It starts
					// hidden at 3x scale, and updateLevel pulses it while the boss is vulnerable.
					Appearance fireAppearance = ((Mesh)GameCanvas2.heroModel.node.find(2)).getAppearance(0);
					CompositingMode mode = new CompositingMode();
					mode.setBlending(CompositingMode.ALPHA);
					fireAppearance.setCompositingMode(mode);
					fireAppearance.setTexture(0,fireTexture);
				}
				catch(Exception e)
					{System.out.println("FireImage" + "\t" + e);}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		this.reset();
		
		
	}

	
	
	private void spawnWave()
	{
		this.pickupMarker=null;
		this.foeDown=false;

		int behind=0;
		// If the previous wave left waveEndCount above finishedCount, finishedCount moves up to the
		// new waveEndCount once it is computed. With finishedCount 0, waveEndCount 4 and count 3,
		// waveEndCount becomes 3 and finishedCount becomes 3.
		if(this.finishedCount<this.waveEndCount)
			 behind=1;
		
		
		// A count of -1 ends the wave list. The only changes are then the cleared pickupMarker and
		// foeDown.
		if(LevelData.groupSizes[this.waveIndex]==-1)
			 return;
			
		// waveEndCount is one past the last actor index of this wave. With finishedCount 6 and a
		// group of 4, it is 10.
		this.waveEndCount=LevelData.groupSizes[this.waveIndex] + this.finishedCount;
		this.waveSize=LevelData.groupSizes[this.waveIndex];
		// True for every waveIndex from 0 to 14 except 9.
		this.chainSpawn = this.waveIndex==0 || this.waveIndex==1 || this.waveIndex==2 || this.waveIndex==3 || this.waveIndex==4 || this.waveIndex==5 || this.waveIndex==6 || this.waveIndex==7 || this.waveIndex==8 || this.waveIndex==10 || this.waveIndex==11 || this.waveIndex==12 || this.waveIndex==13 || this.waveIndex==14;																							

		
		if(behind!=0)
			this.finishedCount=this.waveEndCount;
		
		for(int i=0;i<this.waveSize;i++)
		{
			// Absolute actor index, used for the path position.
			int pos=i + this.finishedCount;
			
			// LevelData kinds are 1-based. Only 0, 2, 4 and 5 hold models here, and
			// body.resetMatrix() is called on whatever the index selects.
			int kindIndex=(LevelData.enemyTypes[ActorController.sequenceIndex]) -1;
			
			this.slots[i].kind=kindIndex;
			// The slot gets the shared model object for its kind. Two slots of the same kind move
			// one Sprite3D.
			this.slots[i].body=GameCanvas2.enemyModels[kindIndex];
			
			this.slots[i].body.resetMatrix();
			
			// Path positions are set only for pos below 50; pos 10 gives position 30.
			if(pos<50)
				this.slots[i].setPositionFromPath(pos * 3);
			
			// Phase chosen by kind: 0 gets -1, 4 gets 5, and 2 gets 3. Kind 5 gets 6 only before
			// stop 15.
			if(kindIndex==0)
				this.slots[i].setupPhase(-1); 
			else if(kindIndex==5)
			{
				if(LevelData.stopIndex<15)
				this.slots[i].setupPhase(6);
			}
			else if(kindIndex==4)
				this.slots[i].setupPhase(5);
			else if(kindIndex==2)
				this.slots[i].setupPhase(3);
	

				// This runs on every pass, whatever the kind. It sets the target to slot 0's
				// translation entries.
				GameCanvas2.targetPosition.set(slots[0].body.matrix[3],slots[0].body.matrix[7],slots[0].body.matrix[11]);
			
			// Advances once per spawned actor, so the next wave reads its kinds starting after
			// this one.
			ActorController.sequenceIndex++;
		}

		// Stops 16 and 30 bring the health pickup. It is placed by step healthSpawnCount and
		// enters phase 1.
		if(LevelData.stopIndex==16 || LevelData.stopIndex==30)
		{
			applyHealthEffect(this.healthSpawnCount);
			this.healthSpawnCount++;
			this.healthPhase=1;
			this.healthPickupShown=true;
		}
		else
			this.healthPickupShown=false;
	}
	

	
	/**
	 * Turns a slot toward its target. This happens only for a loaded body and before stop 15.
	 */
	public final void faceSlot(int slot)
	{
		if(this.slots[slot].body!=null)
		{
			if(LevelData.stopIndex<15)
			this.slots[slot].faceTarget();
		}
	}
	
		
	/**
	 * speed selects the mode: 1 plays the camera forward, 2 rewinds, and 0 holds while a wave is
	 * fought. Nothing runs unless gameRunning is set.
	 */
	final void updateLevel()
	{
		if(Screen.gameRunning)
		{
		// After the first stop the transition and intro flags are cleared each frame, unless the
		// mission has failed.
		if(LevelData.stopIndex>=1)
		{
			if(this.missionOutcome!=2)
			{
				GameCanvas2.isTransitioning= false;
				GameCanvas2.introPlaying=false;
			}
		}
		try
		{
			
		if(this.speed==1)
		{
			// Forward play continues until elapsed reaches the time of the current stop.
			if(LevelData.elapsed<LevelData.eventTimes[LevelData.stopIndex])
			{
				if(this.waveSpawned)
					this.faceSlot(0);
		
				LevelData.elapsed+=GameLoop.frameTimeMillis;
				
				// Clamped so the camera lands exactly on the stop. With a stop at 1000, elapsed
				// 990 and a 33 ms frame, 1023 becomes 1000.
				if(LevelData.elapsed>LevelData.eventTimes[LevelData.stopIndex])
					LevelData.elapsed=LevelData.eventTimes[LevelData.stopIndex];
				
				GameLoop.cameraRig.updateAnimated(this.camera,LevelData.elapsed);
				
			}
			else if(LevelData.elapsed<LevelData.eventTimes[LevelData.eventTimes.length-1])
			{	
				if(LevelData.stopIndex==LevelData.eventTimes.length)
					LevelData.stopIndex=0;
				
				if(!this.canAdvance)
					this.canAdvance=this.isMovingStop();
					
				// At a moving stop the wave spawns and the camera keeps playing at speed 1.
				// Otherwise the wave spawns once and speed 0 holds until it is cleared.
				if(this.canAdvance)
				{
					this.spawnWave();
					this.slots[0].state= 1;
					this.speed=1;
					this.foesActive=1;
					this.waveSpawned= true;
					this.canAdvance=false;	
				} 
				else
				{
					if(!this.waveSpawned)
					{
						this.spawnWave();
						this.slots[0].state= 1;
						this.waveSpawned= true;	
					}
					this.foesActive=1;	
					this.speed=0;	
				}
				this.faceSlot(0);	
				// Each stop is handled once. The next frame compares elapsed against the following
				// stop's time.
				++LevelData.stopIndex;
						
			}
			else
			{					
				// Elapsed has reached the last event time, so the level is complete. The score
				// goes into slot 5, and the stage screen scrolls to the unlocked building. With
				// width 240 and building 2, scrollX is -480.
				GameCanvas2.isTransitioning= true;
				this.missionOutcome=1;
				GameLoop.stageScreen.mode=1;
				HighScoreStore.levelScores[5]=this.points;
				Screen.sumScores();
				
				GameLoop.stageScreen.selectedBuilding=Globals.unlockedBuilding;
				GameLoop.stageScreen.scrollX=-Globals.screenWidth*Globals.unlockedBuilding;

				
			}
			// The weapon is drawn at a fixed offset in camera space during forward play.
			GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
			GameCanvas2.activeWeaponModel.translate(1.1f,-2.f,-4.70f);

		}
		else if(this.speed==2)
		{
			// Rewind mode. The zero check runs before the subtraction, so the last rewind frame
			// still steps elapsed back once more.
			if(LevelData.elapsed<=0)
				this.speed=1;
			LevelData.elapsed-=GameLoop.frameTimeMillis;
			
			GameLoop.cameraRig.updateAnimated(this.camera,LevelData.elapsed);
		}
			// Foes, pickup and hit logic run only while foesActive is 1. A knockdown sets it to 0.
			if(this.foesActive==1)	 
			{
				try {
					super.updateLevel();
					if(!this.scriptRunning)
					{
						// A cleared wave moves waveIndex to the next LevelData entry and resumes
						// forward play.
						if(this.waveCleared)
						{
							this.waveSpawned= false;
							this.waveCleared=false; 
							++this.waveIndex;
							this.speed=1;
						}
						for(int cnt=0;cnt<this.waveSize;cnt++)
						{
							// While the camera holds, a slot in state 4 moves the popup right of
							// and above the centre. On 240x320 that is (145, 95).
							if(this.slots[cnt].state==4 && this.speed==0)
							{
								this.popupX=(Globals.screenWidth>>1)+25;
								this.popupY=(Globals.screenHeight>>1)+15-(Globals.screenHeight>>2);
							}
							// Ordinary foes score through tickScoring. The boss model runs
							// tickBoss before stop 16 and a clock script at stop 16.
							if(this.slots[cnt].body!=GameCanvas2.enemyModels[5])
							{
								this.slots[cnt].tickScoring();
							}
							else if(this.slots[cnt].body==GameCanvas2.enemyModels[5])
							{
								if(LevelData.stopIndex<16)
									this.slots[cnt].tickBoss();
								else if(LevelData.stopIndex==16)
								{
									// Before a stun, with under 4 hits, the clock is pinned at
									// 6901, which marks the boss vulnerable.
									if(LevelData.stopIndex==16 && !this.bossStunned && this.bossHitCount<4)
									{
										this.slots[cnt].clock=6901;
									}
									if(this.slots[cnt].clock==6901)
									{
										this.bossVulnerable=true;
									}
									// While stunned, the clock climbs 15 per frame. From 6901 it
									// passes 7000 after 7 frames (7006), then snaps back, and the
									// boss is vulnerable again.
									if(this.bossStunned && this.bossHitCount<3)
									{
										this.slots[cnt].clock+=15;						
									}

				
									if(this.slots[cnt].clock>=7000)
									{
										this.slots[cnt].clock= 6901;
										if(this.slots[cnt].clock==6901)
										{
											this.bossVulnerable=true;
											this.bossStunned=false;
										}
									}
				
				
									// After the third hit the camera circles at radius 25 and
									// height hero + 7. The boss is fixed at x -3, z 7, so the
									// centre is the midpoint between the hero and the boss.
									if(this.bossHitCount==3 && this.orbiting)
									{
										// circle the camera around the midpoint between hero and boss
										this.chaseTicks+=2;
										this.orbitX=(GameCanvas2.heroModel.matrix[3]+-3.0f)/2.0f;
										this.orbitZ=(GameCanvas2.heroModel.matrix[11]+7.0f)/2.0f;
										GameLoop.cameraRig.setPosition((this.orbitX+25f * -(float)Math.sin(this.orbitAngle)), GameCanvas2.heroModel.matrix[7]+7.f,this.orbitZ + 25f * -(float)Math.cos(this.orbitAngle));
										GameLoop.cameraRig.lookAt(this.orbitX,GameCanvas2.heroModel.matrix[7],this.orbitZ);
										this.orbitAngle+=GameLoop.frameTimeMillis * 0.001f;
										if(this.slots[cnt].clock<6100)
											this.slots[cnt].clock+=GameLoop.frameTimeMillis*0.045f;
				
										// The orbit ends and forward play resumes from elapsed
										// 32736.
										if(this.orbitAngle>7.7f)
										{
											this.speed=1;						
											this.orbiting=false;
											LevelData.elapsed=32736; 
										}
									}
			
								}
						
							}
							// The crosshair box is widened left and right by each slot's reach.
							// Fire key 16 with rounds in the primary clip sets both effect flags.
							if(slots[cnt]!=null && slots[cnt].hitMin!=null && slots[cnt].hitMax!=null)
							{
								if(GameCanvas2.crosshairX<=slots[cnt].hitMax[0]+slots[cnt].rightReach && GameCanvas2.crosshairX>=slots[cnt].hitMin[0]-slots[cnt].leftReach && GameCanvas2.crosshairY<=slots[cnt].hitMax[1] && GameCanvas2.crosshairY>=slots[cnt].hitMin[1]) 
								{
									if(GameScreen.pressedKeys==16 && Screen.primaryClip>0)
									{
										slots[cnt].bloodEffectActive=true;
										slots[cnt].levelEffectActive=true;
									}
								}
							}
							// Of these four counts only 24 changes the offsets, to -4 and -1. For
							// 10, 23 and 34 the offsets keep their previous values.
							this.specialHitBox=this.finishedCount==10 || this.finishedCount==23 || this.finishedCount==24 ||this.finishedCount==34;
				
							if(this.specialHitBox)
							{
								switch(this.finishedCount)
								{
									case 24: this.hitTopOffset=-4;this.hitBottomOffset=-1;break;
								}
		
							}
							else
							{
								this.hitTopOffset=0;this.hitBottomOffset=0;
							}
						}
					} 
					
					  
					// Pickup phases: 1 places it and computes its anchors, 2 waits for input in
					// handleKeys, 3 flies it to the camera, and 4 means collected.
					if(this.healthPhase==1)
					{
						// Phase 1 lasts a single frame. The anchors take matrix entries 0 and 8 as
						// the half-extent along the model's x axis, and the left anchor is raised
						// 3 units while the right is lowered 2.
						this.healthPhase=2;

						leftAnchor=M3gUtils.worldToScreen(healthModel.matrix[3]-healthModel.matrix[0],healthModel.matrix[7]+3.0f,healthModel.matrix[11]-healthModel.matrix[8]);
						rightAnchor=M3gUtils.worldToScreen(healthModel.matrix[3]+healthModel.matrix[0],healthModel.matrix[7]-2.0f,healthModel.matrix[11]+healthModel.matrix[8]);
						M3gUtils.worldToScreen(healthModel.matrix[3],healthModel.matrix[7],healthModel.matrix[11]);
			
						// The marker is created only once per pickup, because spawnWave nulls it.
						if(this.pickupMarker==null)
						{
							pickupMarker= new Collider();
							this.addItem(pickupMarker);
						}
			
					}
					else if(this.healthPhase==3)
					{
						float t;
								
						// Vector from the pickup's centre, 3 units above its origin, to the
						// camera.
						Vector3 toCamera=(new Vector3(GameLoop.cameraRig.matrix[3]- healthModel.matrix[3],GameLoop.cameraRig.matrix[7]-(healthModel.matrix[7]+3.0f),GameLoop.cameraRig.matrix[11]- healthModel.matrix[11]));
				
						// The distance is read before normalize, which shrinks the vector to unit
						// length.
						t=toCamera.length();
			
						toCamera.normalize();			
					
						// Collecting within 2 units applies healthIndex, which starts at 11 and so takes
						// the snapshot first.
						if(t<2.0f)
						{
							this.healthPhase=4;
							this.healthPickupShown=false;
					
							this.applyHealthEffect(this.healthIndex);
							this.healthIndex++;
					
						}
				
						// The pickup moves 0.1 units per millisecond, so 4 units on a 40 ms frame.
						// It still moves on the frame it is collected.
						t=(0.1f)*GameLoop.frameTimeMillis;
				
						healthModel.addTranslation(toCamera.x*t,toCamera.y*t,toCamera.z*t);
					}

					// After a hit the camera is re-sampled at the current elapsed time once the
					// timer runs out.
					if(GameCanvas2.playerHit)
					{
						cameraRefreshTimer--;
						if(cameraRefreshTimer<=1)
						{
							cameraRefreshTimer=12;
							GameCanvas2.playerHit=false;
	
							GameLoop.cameraRig.updateAnimated(this.camera,LevelData.elapsed);	
						
						}
					}
				}
				catch(Exception e)
				{
					System.out.println("Gamelevel.." + "\t" + e);
					e.printStackTrace();
				}

				// While holding, the weapon follows the camera here, because the forward-play
				// branch that also places it is skipped.
				if(this.speed==0)
				{
					GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
					GameCanvas2.activeWeaponModel.translate(1.1f,-2.f,-4.70f);
				
				}
			}
		

			Vector3 aim=(new Vector3(GameLoop.cameraRig.getMatrixElement(2), GameLoop.cameraRig.getMatrixElement(6), GameLoop.cameraRig.getMatrixElement(10)));
			aim.scale(-4.0f);
			Vector3 offset=(new Vector3(GameLoop.cameraRig.getMatrixElement(0), GameLoop.cameraRig.getMatrixElement(4), GameLoop.cameraRig.getMatrixElement(8)));
			offset.scale(-1.5f);
			aim.add(offset);
			aim.add(GameLoop.cameraRig.getMatrixElement(3), GameLoop.cameraRig.getMatrixElement(7), GameLoop.cameraRig.getMatrixElement(11));
				
			// Health at or below 20 starts a knockdown only once. Movement and foes stop, and
			// knockDownCount rises.
			if(GameCanvas2.health<=20 && this.knockdownState==0)
			{
				this.speed=0;
				this.foesActive=0;
				this.knockdownState=1;
				this.rollAngle=0.0f;
				this.knockDownCount++;
				this.foesActive=0;
				this.lockOnShown=false;

			}
			
			// Once more than three revivals have been used, low health sets missionOutcome 2, which
			// lets key 256 in handleKeys restart.
			if(this.continuesUsed>3 && GameCanvas2.health<=20)
				this.missionOutcome=2;
			
			// The view rolls 0.09 degrees per millisecond until it reaches 135. On 30 ms frames
			// that is about 50 frames.
			if(this.knockdownState==1 && this.continuesUsed<4)
			{
				if(this.rollAngle<135.0f)
				{
					this.rollAngle+=GameLoop.frameTimeMillis*0.09f;
					GameLoop.cameraRig.rotateView(GameLoop.frameTimeMillis*0.09f,0.0f,0.0f,1.0f);
					this.lockOnShown=false;		
				}
				else
				{
					this.knockedDown=true;
					// A revival needs fire while countdownX is between 1 and 252. It undoes the
					// roll, restores 100 health and counts one continue.
					if(GameScreen.pressedKeys==16 && this.countdownX<=252 && this.countdownX>0)
					{
						GameLoop.cameraRig.rotateView(-this.rollAngle,0.0f,0.0f,1.0f);
						this.rollAngle=0.0f;
						this.foesActive=1;
						GameCanvas2.health=100;
						this.knockdownState=0;
						this.knockedDown=false;
						this.lockOnShown=false;
						this.countdownX=251;
						
						++this.continuesUsed;	
					
					}
			
				}
				
		
			}
			// Stop 15 pins the hero's frame at 11380 and its position at (4, 0, 7) every frame.
			if(LevelData.stopIndex==15)
			{
				GameCanvas2.heroModel.frame =11380;
				GameCanvas2.heroModel.setTranslation(4.0f,0f,7f);
					
			}

			// Past stop 15 the boss cutscene runs. The weapon is hidden and the boss is fixed at
			// (-3, 0, 7).
			if(LevelData.stopIndex>15)
			{
			
				GameCanvas2.isTransitioning=true;
				GameCanvas2.introPlaying=true;
				GameCanvas2.activeWeaponModel.setVisible(false);

			
				GameCanvas2.enemyModels[5].setTranslation(-3f, 0f, 7f);
				// The turn and the 1.25 scale apply only on the first intro frame, because
				// introFrames grows every frame.
				if(this.introFrames==0)
				{
			    	GameCanvas2.heroModel.rotateY(90f,0f,1f,0f);
			   		GameCanvas2.enemyModels[5].rotateY(90f,0f,1f,0f);
			   		GameCanvas2.enemyModels[5].scaleBy(1.25f,1.25f,1.25f);
				}
				this.introFrames++;
			}	
			if(this.bossVulnerable && this.bossHitCount<3)
			{
				((Mesh)GameCanvas2.heroModel.node.find(2)).setRenderingEnable(true);		
	
				// The fire mesh grows 0.5 per frame up to 4.5, then hides and restarts from 0.
				if(this.pulseScale<=4f)
				{
					this.pulseScale+=0.5f;
					((Mesh)GameCanvas2.heroModel.node.find(2)).setScale(this.pulseScale,this.pulseScale,this.pulseScale);		

				}
				else
				{
					((Mesh)GameCanvas2.heroModel.node.find(2)).setRenderingEnable(false);		
					this.pulseScale=0f;
				}
			
				// The hero frame steps by 10, so from 11380 it reaches 11600 exactly after 22
				// frames. Each full loop counts one boss hit and stuns the boss.
				GameCanvas2.heroModel.frame += 10;
			
				if(GameCanvas2.heroModel.frame==11600)
				{
					GameCanvas2.heroModel.frame =11380;
				
					if(GameCanvas2.heroModel.frame==11380)
					{
						this.bossHitCount++;
						this.bossStunned=true;
					
						// The third hit rewinds the boss clock to 5600, and the orbit then
						// advances it toward 6100.
						if(this.bossHitCount==3)
							this.slots[0].clock=5600;
					
						this.bossVulnerable=false;
					}	
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		}
	}
	
	final void drawHud()							
	{
		// The boss bar is drawn only while the camera holds. Each boss hit in handleKeys shortens
		// the fill by 3 px, and the outline stays 63 px wide.
		Screen.drawNumber(30,Globals.screenWidth-38,5);
		if( this.bossUp)
		{
			GameLoop.graphics.setColor(255,0,0);

			for(int i=0;i<this.waveSize;i++)
			{
				if(this.slots[i].body==GameCanvas2.enemyModels[5] && this.speed==0)
				{
					GameLoop.graphics.fillRoundRect((this.slots[i].screenX-25),(this.slots[i].screenY-80), 3*this.healthBarWidth, 8,3,8);
					GameLoop.graphics.setColor(0xFFFFFF);
					GameLoop.graphics.drawRoundRect(this.slots[i].screenX-25,this.slots[i].screenY-80, 63, 8,3,8);
				}
			}
		}
	}

	private void applyHealthEffect(int stepIndex)
	{
		switch(stepIndex)
		{
			// Steps 0 and 1 place the pickup model at fixed points in the level. They leave health
			// unchanged.
			case 0:		healthModel.setTranslation(65f,3f,-70f);						break;
			case 1:		healthModel.setTranslation(63f,1f,-83f);						break;

			// checkpointCount counts snapshots; handleKeys restores from one only when it is above zero.
			case 11:
				this.checkpointCount++;
				// Each value is narrowed to a byte, so it must stay within -128..127 or it comes
				// back wrapped when handleKeys restores it. Only entries 0 to 13 are used.
				savedState[0]=(byte) this.foeUpFrames; savedState[1]=(byte) this.primaryShots; savedState[2]=(byte) this.killCount; savedState[3]=(byte) this.finishedCount;  savedState[4]=(byte) this.waveEndCount; savedState[5]=(byte) ActorController.sequenceIndex; savedState[6]=(byte) ActorController.pathIndex; savedState[7]=(byte) ActorController.spawnCount; savedState[8]=(byte) this.healthSpawnCount; savedState[9]=(byte) this.stage; savedState[10]=(byte) this.healthIndex; savedState[11]=(byte) LevelData.stopIndex;  savedState[12]=(byte) this.scriptedProps; savedState[13]=(byte) this.waveIndex;
				// falls through to the health bonus
			case 12:	
			case 13:	
			case 14:	

				// Health rises by 50 and is capped at 90. So 60 becomes 110 and is then set to 90.
				GameCanvas2.health+=50;
				
				if(GameCanvas2.health>=90)
					GameCanvas2.health=90;
				break;
		}
	}
	

	
	final void handleKeys()												
	{
		
		// The key is read before the 2048 refill clears pressedKeys.
		int keyState=GameScreen.pressedKeys;
		
		// Key 2048 refills primaryClip to 8 and is consumed so it does not repeat.
		if(GameScreen.pressedKeys==2048)
		{
			Screen.primaryClip=8;
			GameScreen.pressedKeys=0;
		}
		if(keyState==16 && !GameCanvas2.isTransitioning)
		{
			// Round counts from before this shot. The pickup check below uses them.
			int rounds=Screen.primaryClip, bonusRounds=Screen.secondaryRounds;
			if(Screen.primaryClip>0 && !this.secondarySelected)
			{
				Screen.primaryClip--;
				this.primaryShots++;
				
				if(this.bossUp && this.bossHit)
					this.healthBarWidth--;
			}
			if(Screen.secondaryRounds>0 && this.secondarySelected)
			{
				Screen.secondaryRounds--;
				Screen.secondaryClip--;
				
				if(this.bossUp && this.bossHit)
					this.healthBarWidth--;
				
			}
			// The pickup is taken only if the active weapon held a round before this shot.
			if(this.healthPhase==2)
			{
				if(GameCanvas2.activeWeaponModel==GameCanvas2.primaryWeaponModel && rounds>0)
					this.healthPhase=3;
				else if(GameCanvas2.activeWeaponModel==GameCanvas2.secondaryWeaponModel && bonusRounds>0)
					this.healthPhase=3;	

			}
				
							
		}

		// Restart is allowed only after the mission has failed.
		if (GameScreen.pressedKeys==256 && this.missionOutcome == 2)
		{					
			GameCanvas2.heroModel.initPending =true;						
			
			this.speed=1;	
			GameCanvas2.health=100;
			GameCanvas2.energyValue=0;
			this.waveIndex=0;		
			
			LevelData.stopIndex=0;
			LevelData.elapsed=0;
			Screen.secondaryRounds=0;
			this.knockdownState=0;
	
			Screen.secondaryClip=5;
			
			
			// Restoring sign-extends each byte back to an int.
			if(this.checkpointCount>0)
			{
				this.foeUpFrames=savedState[0];
				this.primaryShots=savedState[1];
				this.killCount=savedState[2];
				this.finishedCount=savedState[3];
				this.waveEndCount=savedState[4];
				ActorController.sequenceIndex=savedState[5];
				ActorController.pathIndex=savedState[6];
				ActorController.spawnCount=savedState[7];
				this.healthSpawnCount=savedState[8];
				this.stage=savedState[9];
				this.healthIndex=savedState[10];
				LevelData.stopIndex=savedState[11];
				this.scriptedProps=savedState[12]; 
				this.waveIndex=savedState[13];
				this.healthPhase=0;
				// This restore indexes eventTimes with stopIndex - 1, so the saved stopIndex
				// must be at least 1.
				LevelData.elapsed=LevelData.eventTimes[LevelData.stopIndex-1];
				// The sequence and path indices rewind to finishedCount, the first actor index of the
				// saved wave.
				ActorController.sequenceIndex=this.finishedCount;
				ActorController.pathIndex=this.finishedCount;
				
			}
			else
			{
				// Without a snapshot the restart is a full reset.
				this.reset();
			}
		}
	}
	
	final void renderScene()
	{
		
		// The level set is drawn first, and the other models render after it.
		levelSet.render();
		// The hero is drawn only at levels 0 and 1, or when finishedCount is 36.
		if(LevelData.stopIndex<2 || this.finishedCount==36)
		GameCanvas2.heroModel.animateAndRender();
		// Only at stop 16 is the boss model shown and drawn.
		if(LevelData.stopIndex==16)
		{
			GameCanvas2.enemyModels[5].setVisible(true);
			GameCanvas2.enemyModels[5].render();
		}
		// Wave slots are drawn only while no script is running.
		if(!this.scriptRunning)
		for(int i=0;i<this.waveSize;i++)
			
		{
		this.slots[i].render();
		}

		if(this.healthPickupShown)
		{
			healthModel.render();
			// While shown, the pickup turns 20 degrees per frame.
			healthModel.rotateY(20f,0f,1f,0f);

		}
	}


	
	private void reset()
	{
		
		// continuesUsed is cleared only after it has reached 3.
		if(this.continuesUsed>=3)
			this.continuesUsed=0;
		
		Screen.gameRunning=true;
		GameCanvas2.isTransitioning=true;
		GameCanvas2.introPlaying=true;
		// The crosshair is centred, for example at (120, 160) on a 240x320 screen.
		GameCanvas2.crosshairX=(Globals.screenWidth>>1);
		GameCanvas2.crosshairY=((Globals.screenHeight>>1));
		GameCanvas2.hitFlashState=1;
		
		GameCanvas2.heroModel.resetMatrix();
		GameCanvas2.heroModel.setPosition(1.29f,1.29f,1.29f);
		GameCanvas2.heroModel.setTranslation(-30f,0f,45f);
		GameCanvas2.heroModel.rotateY(90f,0f,1f,0f);
		// The hero's animation restarts at frame 4600.
		GameCanvas2.heroModel.frame = 4600;

		this.chaseTicks=0;
		this.orbitAngle=0.0f;
		this.orbiting=true;
		this.healthBarWidth = 21;
		this.levelSet.setTranslation(0f,0f,0f);
		this.scriptedProps=0;		
		this.healthPhase=0;		
		this.healthSpawnCount=0;
		this.healthPhase=0;
		this.crosshairVisible=true;
		this.pickupMarker=null;
		this.weaponVisible=false;
		this.bossStunned=false;
		this.bossVulnerable=false;
		this.introFrames=0;
		this.bossHitCount=0;
		this.weaponPickupShown=false;
		this.healthPickupShown=false;
		this.missionOutcome=0;
		this.countdownX=252;
		this.points=0;
		this.foeUpFrames=0;
		this.primaryShots=0;
		this.civiliansShot=0;
		this.killCount=0;
		
		this.finishedCount=0;
		this.waveEndCount=0;
		this.speed=1;
		LevelData.stopIndex=0;
		LevelData.elapsed=0;
		this.waveSpawned= false;
		GameLoop.stageScreen.civilianCount=0;
		ActorController.sequenceIndex=0; 
		ActorController.pathIndex=0;
		ActorController.spawnCount=0;
		ActorController.finishedActorCount=0;
		
		// Shadows are cleared for the slots of the last wave. This must happen before waveSize
		// drops to 0, or the loop would not run.
		for(int i=0;i<this.waveSize;i++) 
		{
			this.slots[i].shadow=null;

		}	
		this.waveSize=0;

		// The primary weapon is selected with a full clip of 8.
		GameCanvas2.activeWeaponModel=GameCanvas2.primaryWeaponModel;
		Screen.primaryClip=8;				}


	 /**
	  * Drops this level's model references. Every entry of the shared enemyModels array becomes
	  * null.
	  */
	 final void releaseModels()					
	{
		this.levelSet=null;
		this.healthModel=null;
		this.pickupMarker=null;
		this.camera=null;
		
		for(int i=0;i<GameCanvas2.enemyModels.length;i++)
			GameCanvas2.enemyModels[i]=null;
	}}
