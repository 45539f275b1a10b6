import javax.microedition.lcdui.Image;

public final class GameScene
{
  // GAME SCENE....................................................................................
   private static Backdrop background;
   private static int screenWidth, level, lives;
   private static final byte[][] frameBuffers=new byte[2][100];
   private static Image backdrop;
   private static Sprite animSprite,effectSprite,coinSprite,carLayer,effectSprite2;
   private static Image[] frames;
   private static Sprite[] sprites;
   private static byte[] spriteIndex;
   //Tile data.....
   private static int viewX,counter;				//Current ingame x map position.
   public static final byte[] tileMap=new byte[831];
   private static int[] timers=new int[15];					//All ingame timers.
   //Sprite entities.....
   private static int playerX,playerY;			//Current ingame entity coordinates.
   private static int[] enemyX,enemyY,entityFlags;
   private static final byte[] delays={0,4,4,4,2,2,2,2,4,2};
   private static final byte[] laneOffsets={0,2,4};
   //All variables and methods relating to the entity movement....
   private static int[] baseX,baseY,prevX2,prevY,speedX,delayTimer,accumX,accumY,effectId;
   private static int currentIndex,dropDelay,flashTimer;
   private static int[] blockFlags,bubbleX,bubbleY,bubbleVx,bubbleVy,bubbleColor,bubbleState,bubbleRow,bubbleCol,bubbleFlags;
   private static int bossHealth;
   private static boolean bossStunned;
   private static int bossLimitX,bossLimitY;
   private static byte activeCount;
   private static final byte[] BLINK_FRAMES={2,3,4};
   private static final byte[] DEATH_FRAMES={22,23,22,23};
   private static final byte[] FALL_FRAMES={24,25,26,27,28,29};
   private static final int[] scrollSpeeds={60000,45000,30000};
   private static final int[] scrollFactors={29334,44000,58666};
   private static int panelX,panelY,scrollAccX,scrollAccY;
   private static final int[] angleTable={-14000,-10000,-4000,-2000,-2000,0,0,0,2000,2000,4000,10000,14000};

   private static void updateCurrentEntity(){
		// Counts here run down once per tick; the run length, the chase axis and the facing are
		// all rebuilt from blockFlags on every call.
		int state=(blockFlags[currentIndex]>>8)&0x7;
		int count=(blockFlags[currentIndex]>>11)&0x1F;
		switch (state){
			case 0:
				dropDelay--;
				if (dropDelay==0){
					// Reaching exactly zero arms a run of 10 in the count field. Each later tick
					// moves 12 px, so nine moves (108 px) happen before the count hits zero.
					blockFlags[currentIndex]&=~0xF800;
					blockFlags[currentIndex]|=0xA<<11;
				}
				else if (dropDelay<0){
					if ((--count)==0){
						// The pause shrinks by 2 per run and bottoms out at 12: flashTimer 1 gives
						// 34, and 12 or more gives 12.
						dropDelay=Math.max(12,36-(2*(++flashTimer)));
						// Alternates the next run between the X and Y axis.
						blockFlags[currentIndex]^=0x400000;
					}
					else {
						blockFlags[currentIndex]&=~0xF800;
						blockFlags[currentIndex]|=count<<11;
						if ((blockFlags[currentIndex]&0x400000)>0){
							// Positions use thousandths of a pixel; 12000 is 12 px with no
							// remainder, and the sign follows the player.
							accumX[currentIndex]+=12000;
							int step=accumX[currentIndex]/1000;
							accumX[currentIndex]%=1000;
							int dir=(playerX-baseX[currentIndex])<0?-step:step;
							baseX[currentIndex]+=dir;
						}
						else {
							accumY[currentIndex]+=12000;
							int step=accumY[currentIndex]/1000;
							accumY[currentIndex]%=1000;
							int dir=(playerY-baseY[currentIndex])<0?-step:step;
							baseY[currentIndex]+=dir;
						}
					}
				}
				if ((Math.abs(playerX-baseX[currentIndex])<32)&&(Math.abs(playerY-baseY[currentIndex])<32)&&checkTimer(-1)) setSpriteState(currentIndex,5);
				blockFlags[currentIndex]&=~0x40000;
				// The facing bit is set while the player is to the left.
				blockFlags[currentIndex]|=(playerX<baseX[currentIndex])?0x40000:0;
				break;
			case 3:
				if ((--count)==0) setSpriteState(currentIndex,0);
				else {
					blockFlags[currentIndex]&=~0xF800;
					blockFlags[currentIndex]|=count<<11;
				}
				break;
			case 5:
				// Clearing bit 0 deactivates the entity once the state-5 count runs out.
				if ((--count)==0) blockFlags[currentIndex]&=~1;
				else {
					blockFlags[currentIndex]&=~0xF800;
					blockFlags[currentIndex]|=count<<11;
				}
				break;
		}
   }

   private static boolean finishTurn(int index){
		int offset=(blockFlags[index]>>4)&0xF;
		if (speedX[index]!=0){
			advanceX(index);
			int found,max;
			if ((found=collectCells(sprites[spriteIndex[offset]],baseX[index],baseY[index],0))>0){
				// A positive result is a wall position; the entity is snapped to it, and
				// handleBlocked flips its facing.
				if ((max=findWallX(sprites[spriteIndex[offset]],found,prevX2[index]))>0){
					baseX[index]=max;
					return true;
				}
			}
		}
		return false;
   }

   private static void updateMode(int index, int state, int action){
	if (state==0){
		if (!isBlockedAhead(index)){
			if ((blockFlags[index] & 0x400000)>0){
				if (playerY<=baseY[index])
					tryTurnAway(index);
			}
			else if (playerY<baseY[index]){
				if (!tryDetourUp(index)){
					tryTurnAway(index);
				}
			}
			else if (playerY==baseY[index])
				tryTurnAway(index);
		}
	}
	else if (state==1){
		if (action<angleTable.length){
			// angleTable has 13 entries symmetric about zero. The count field gets action+1, at
			// most 13, which fits its 5 bits. Past the table's end the entity goes to state 3.
			delayTimer[index]=angleTable[action];
			blockFlags[index]&=~0xF800;
			blockFlags[index]|=(action+1)<<11;
		}
		else
			setSpriteState(index,3);
	}
	handleBlocked(index,(blockFlags[index]>>8)&0x7);
    }

   private static void updateState(int index, int state, int action){
	if (state==0){
		if (!isBlockedAhead(index)){
			if ((blockFlags[index] & 0x400000)>0){
				if (Math.abs(playerY-baseY[index])<=32){
					if ((blockFlags[index]&0x200000)>0 && Math.abs(baseX[index]-playerX)>128)
						setSpriteState(index,4);
				}
				else if (playerY<=baseY[index])
					tryTurnAway(index);
			}
			else if (playerY<baseY[index]){
				if (!tryDetourUp(index)){
					tryTurnAway(index);
				}
			}
			else if (playerY==baseY[index])
				tryTurnAway(index);
		}
		// Re-read the state because the calls above may have changed it before handleBlocked uses
		// it.
		state=(blockFlags[index]>>8)&0x7;
	}
	else if (state==1){
		if (action<angleTable.length){
			delayTimer[index]=angleTable[action];
			blockFlags[index]&=~0xF800;
			blockFlags[index]|=(action+1)<<11;
		}
		else
			setSpriteState(index,3);
		state=(blockFlags[index]>>8)&0x7;
	}
	else if (state==4){
		if ((--action)>0){
			blockFlags[index]&=~0xF800;
			blockFlags[index]|=action<<11;
			// While counting down, the return skips handleBlocked for this tick.
			return;
		}
		else {
			int newX=baseX[index]+(((blockFlags[index]&0x40000)>0)?-32:32);
			int newY=baseY[index];
			int found,max,newIndex=spawnEnemy(newX,newY,index,5);
			// Clearing 0x200000 keeps state 0 from entering state 4 again.
			blockFlags[index]&=~0x200000;
			// A projectile spawned inside a wall or past the 16..464 play edges dissolves at once
			// over BLINK_FRAMES.length ticks.
			if (bubbleX[newIndex]>16 && (bubbleX[newIndex]+32)<464){
				if ((found=collectCells(effectSprite,bubbleX[newIndex],bubbleY[newIndex],0))>0){
					if ((max=findWallX(effectSprite,found,bubbleVx[newIndex]))>0)
						bubbleX[newIndex]=max;
					bubbleFlags[newIndex]|=0x2;
					bubbleFlags[newIndex]&=0xFFFFFF;
					bubbleFlags[newIndex]|=(BLINK_FRAMES.length)<<24;
				}
			}
			else {
				bubbleX[newIndex]=(bubbleColor[newIndex]<0)?0:448;
				bubbleFlags[newIndex]|=0x2;
				bubbleFlags[newIndex]&=0xFFFFFF;
				bubbleFlags[newIndex]|=(BLINK_FRAMES.length)<<24;
			}
			setSpriteState(index,0);
			return;
		}
	}
	handleBlocked(index,state);
   }

   private static boolean isBlockedAhead(int index){
			// Rounds X to the nearest 16-px column (37 becomes column 2, 45 becomes column 3). The
			// row is the one just under the 32-px body. tileMap rows are 30 tiles wide, and
			// nonzero low three bits mean solid.
			int xx=baseX[index]/16;
			xx=(baseX[index]%16)<8?xx:xx+1;
			int yy=(baseY[index]+32+1)/16;
			if ((tileMap[yy*30+xx]&7)!=0 && (tileMap[yy*30+xx+1]&7)!=0){
				baseX[index]=xx*16;
				setSpriteState(index,3);
				return true;
			}
			return false;
   }

   private static boolean tryDetourUp(int index){
			int xx=baseX[index]/16;
			xx=(baseX[index]%16)<8?xx:xx+1;
			int from=(baseY[index]/16);
			int to=from;
			// At most four rows above are scanned and row 0 never is, so the stored row yy-1 stays
			// non-negative.
			from=Math.max(from-4,1);
			boolean flag0=false;
			int speed=0,yy=0;
			//Scan up to four rows above the entity for an opening.
			for (yy=from;yy<to && !flag0;yy++){
				boolean flag1=(tileMap[yy*30+xx]&7)==0;
				boolean flag2=(tileMap[yy*30+xx+1]&7)==0;
				boolean flag3=(tileMap[(yy+1)*30+xx]&7)==0;
				boolean flag4=(tileMap[(yy+1)*30+xx+1]&7)==0;
				if ((!flag3 && !flag4) || (flag1 || flag2)){
					// With at least two rows between the gap and the current row, the divisor is
					// at least 3 and never zero. For example, to=10 and yy=8 give 3*16000/10000=4,
					// so the speed is 4000 (4 px per tick).
					if (flag3 && flag2 && !flag1)
						speed=-16000/(((to-(yy-1))*1000*16)/10000);
					else if (flag4 && flag1 && !flag2)
						speed=16000/(((to-(yy-1))*1000*16)/10000);
					else continue;
				}
				flag0=true;
			}
			// The loop increment ran once more after the match, so this steps back to the matched
			// row.
			yy=yy-1;
			if (flag0){
				prevX2[index]=baseX[index];
				baseX[index]=xx*16;
				setSpriteState(index,2);
				speedX[index]=speed;
				blockFlags[index]&=0xFFFFFF;
				// The top byte holds the row above the opening; tryMove ends the climb (state 3)
				// once the entity rises past that row times 16.
				blockFlags[index]|=(yy-1)<<24;
			}
			return flag0;
   }

	private static boolean tryTurnAway(int index){
		int xx=baseX[index]/16;
		// Here a remainder of exactly 8 still rounds down.
		xx=(baseX[index]%16)<=8?xx:xx+1;
		int yy=(baseY[index]+32+1)/16;
		int step=((blockFlags[index]&0x40000)>0)?-1:1;
		int speed=0,dir=(blockFlags[index]&0x40000)>0?xx:xx+1;
		// Walks up to three columns in the facing direction on the row below. Two consecutive
		// solid tiles are needed; a gap or the map edge resets the run.
		for (int i=0;i<3;i++){
			int offset=step*i;
			if ((dir+offset)>=0 && (dir+offset)<30 && (tileMap[yy*30+dir+offset]&7)!=0) speed++;
			else speed=0;
			if (speed==2){
				prevX2[index]=baseX[index];
				baseX[index]=xx*16;
				setSpriteState(index,1);
				return true;
			}
		}
		return false;
	}

   private static boolean tryMove(int index, int state){
    int offset=(blockFlags[index]>>4)&0xF;           //value 0-15
    int count=(blockFlags[index]>>11)&0x1F;        //Count 0-31
    if (state==2 && count>0){
        blockFlags[index]&=~0xF800;
        blockFlags[index]|=(count-1)<<11;
        // Flips facing on every odd count, so the entity turns back and forth while the count runs
        // out.
        if ((count&1)>0) blockFlags[index]^=0x40000;
    }
    else if (delayTimer[index]!=0){
        advanceY(index);
        if (state==2){
            int safeTop=((blockFlags[index]>>24)&0xFF)*16;
            // Only crossing upward past the stored row ends the climb.
            if (prevY[index]>safeTop && baseY[index]<=safeTop){
                setSpriteState(index,3);
                return false;
            }
        }
        else {
            int found,max;
            if ((found=collectCells(sprites[spriteIndex[offset]],baseX[index],baseY[index],0))>0)
                if ((max=findLandingY(sprites[spriteIndex[offset]],found,prevY[index],baseX[index]))>=0){
                   baseY[index]=max;
                   return true;
                }
        }
    }
    return false;
   }

    private static void handleBlocked(int index, int state){
		if (finishTurn(index)){
			blockFlags[index]^=0x40000;
			if (state==1)
				setSpriteState(index,3);
			else speedX[index]*=-1;
		}
		if (tryMove(index,state))
			setSpriteState(index,0);
    }

    private static void movePosition(int index, int state){
		// Previous positions are saved first because the wall and ceiling checks resolve against
		// them.
		prevX2[index]=baseX[index];
		prevY[index]=baseY[index];
		/*Horizontal movement...*/
		if (speedX[index]!=0){
			int newX,dir=((blockFlags[index]&0x40000)>0)?-1:1;
			accumX[index]+=Math.abs(speedX[index]);
			int step=accumX[index]/1000;
			accumX[index]%=1000;
			baseX[index]+=dir*step;
			/*Check horizontal collision...*/
			if ((newX=collectCells(sprites[spriteIndex[6]],baseX[index],baseY[index],1))>0)
				if ((newX=findWallX(sprites[spriteIndex[6]],newX,prevX2[index]))>0){
					baseX[index]=newX;
					blockFlags[index]^=0x40000;
				}
		}
		/*Vertical movement...*/
		int newY,dir=((blockFlags[index]&0x80000)>0)?-1:1;
		// The magnitude comes from delayTimer and the sign from 0x80000, which flips on a ceiling
		// hit.
		accumY[index]+=Math.abs(delayTimer[index]);
		int step=accumY[index]/1000;
		accumY[index]%=1000;
		baseY[index]+=dir*step;
		if ((newY=collectCells(sprites[spriteIndex[6]],baseX[index],baseY[index],1))>0)
			if ((newY=findCeilingY(sprites[spriteIndex[6]],newY,prevY[index]))>0){
				baseY[index]=newY;
				blockFlags[index]^=0x80000;
				if (state==3)
					setSpriteState(index,0);
			}
    }

	private static void updateEntities(){
		// Any exception abandons the rest of this tick's update, so entities later in the loops
		// are skipped that tick.
		try {
			int spriteOffset=0,dir=0,dx=0;
			// timers[8] indexes scrollSpeeds and scrollFactors, in thousandths of a pixel per
			// tick. Index 0 moves the panel 60 px left and 29.334 px down.
			if (timers[8]>=0){
				if (panelX>=(viewX-64) && panelY<=(counter+400+16)){
					scrollAccX+=scrollSpeeds[timers[8]];
					dx=scrollAccX/1000;
					scrollAccX%=1000;
					panelX-=dx;
					scrollAccY+=scrollFactors[timers[8]];
					dx=scrollAccY/1000;
					scrollAccY%=1000;
					panelY+=dx;
					int left,top;
					for (int i=0;i<entityFlags.length;i++){
						if ((entityFlags[i]&1)>0){
							if ((entityFlags[i]&0x10000)>0){
								left=enemyX[i]+16;
								top=enemyY[i]+16;
								// The hit test uses the entity's centre (+16) against a 64 by 114
								// px panel.
								if (left>=panelX && left<=(panelX+64) && top>=panelY && top<=(panelY+113+1)){
									activate(i,false,false,0x42);
								}
							}
						}
					}
					for (int i=0;i<blockFlags.length;i++){
						if ((blockFlags[i]&1)>0){
							if ((((blockFlags[i]>>8)&0x7)!=5)){
								left=baseX[i]+16;
								top=baseY[i]+16;
								if (left>=panelX && left<=(panelX+64) && top>=panelY && top<=(panelY+113+1)){
									setSpriteState(i,5);
									effectId[i]=0x42;
								}
							}
						}
					}
				}
				else {
					// Once the panel leaves the view, the next pass restarts at (480,-114) with
					// the next lower index. Below 0 the sweep stops.
					if ((--timers[8])>=0){
						panelX=480;panelY=-(114);
						scrollAccX=scrollAccY=0;
					}
				}
			}
			for (int i=0;i<bubbleFlags.length && spriteOffset<activeCount;i++){
				dir=(bubbleFlags[i]>>4)&0xF;
				if ((bubbleFlags[i]&1)>0){
					if (((bubbleFlags[i]>>1)&0x1)>0){
						// The top byte counts down one frame per tick, starting at the length of
						// the frame array, and the entity is released at zero.
						int step=(bubbleFlags[i]>>24)&0xFF;
						step--;
						if (step>0){
							bubbleFlags[i]&=0xFFFFFF;
							bubbleFlags[i]|=step<<24;
						}
						else {
							//Release entity...
							releaseEntity(i);
						}
					}
					else {
						if (bubbleColor[i]!=0){
							boolean complete=false;
							int accum=0,max=0,direction=0,step=1,steps=0,wall=0;
							//Calculate delta....
							bubbleRow[i]+=Math.abs(bubbleColor[i]);
							max=bubbleRow[i]/1000;
							bubbleRow[i]%=1000;
							//Move in steps of at most 16 pixels...
							steps=(max/(16));
							if ((steps*16)<max) steps++;
							// bubbleVx keeps the X from before this move for findWallX.
							bubbleVx[i]=bubbleX[i];
							for (int n=0;n<steps && !complete;n++){
								//Step 16...
								step=16;
								if ((accum+16)>max)
									step=max-accum;
								accum+=step;
								bubbleX[i]+=(bubbleColor[i]<0)?-step:step;
								switch ((dir&0xFF)){
									case 1:
										direction=(bubbleFlags[i]>>24)&0xFF;
										if (direction>0){
											bubbleFlags[i]&=0xFFFFFF;
											bubbleFlags[i]|=(direction-1)<<24;
										}
										if (((bubbleX[i]>16 && ((bubbleX[i])+32)<464)) && collectCells(effectSprite,bubbleX[i],bubbleY[i],0)<=0){
											break;
										}
										releaseEntity(i);
										complete=true;
										break;
									case 0:
										if (bubbleX[i] > 16 && ((bubbleX[i])+32)<464){
											for (int w=0;w<blockFlags.length;w++){
												if ((blockFlags[w]&1)!=0){
													if ((blockFlags[w]&0x8)==0 && ((blockFlags[w]>>4)&0xF)!=9){
														if (Math.abs(baseX[w]-bubbleX[i])<=16 && Math.abs(baseY[w]-bubbleY[i])<=16){
															setSpriteState(w,5);
															effectId[w]=0x43;
														}
													}
												}
											}
										}
										else {
											releaseEntity(i);
											complete=true;
										}
										break;
									case 2:
										if ((bubbleFlags[i]&0x8)>0){
											// Bits 8-11 hold a target block index. After the
											// bounce, the projectile is released within 32 px of
											// that target while it is active, unflagged and not in
											// state 5.
											direction=(bubbleFlags[i]>>8)&0xF;
											if (((blockFlags[direction]&1)!=0)){
												if ((blockFlags[direction]&0x8)==0 && ((blockFlags[direction]>>8)&0x7)!=5){
													if (Math.abs(baseX[direction]-bubbleX[i])<32){
														//Release entity...
														releaseEntity(i);
														complete=true;
													}
													break;
												}
											}
											if (!((bubbleX[i]<16) || ((bubbleX[i])+32)>464)){
												if ((dx=collectCells(effectSprite,bubbleX[i],bubbleY[i],0))<=0)
													break;
											}
											//Release entity...
											releaseEntity(i);
											complete=true;
											break;
										}
										// The first edge or wall reverses the projectile and sets
										// 0x8, so the next one releases it.
										if (bubbleX[i]<16 || ((bubbleX[i])+32)>464){
											bubbleX[i]=(bubbleColor[i]<0)?16:432;
											bubbleColor[i]*=-1;
											bubbleFlags[i]|=0x8;
											break;
										}
										if ((dx=collectCells(effectSprite,bubbleX[i],bubbleY[i],0))>0){
											wall=findWallX(effectSprite,dx,bubbleVx[i]);
											bubbleX[i]=(wall>0)?wall:bubbleX[i];
											bubbleColor[i]*=-1;
											bubbleFlags[i]|=0x8;
										}
										break;
									case 3:
										if (bubbleX[i]>16 && ((bubbleX[i])+32)<464){
											if (level==99){
												dx=bubbleX[i]+16;int x=bubbleY[i]+16;
												// The boss hit box is a 128 px square from
												// bossLimitX/Y, tested with the projectile's centre.
												// The last hit stuns the boss and sets timers[10] to
												// 60.
												if (dx>(bossLimitX+0) && dx<((bossLimitX+128)-(0)) && x>(bossLimitY+0) && x<((bossLimitY+128)-(0))){
													if ((--bossHealth)==0){
														bossStunned=true;
														timers[0xA]=60;
													}
													bubbleFlags[i]|=0x2;
													bubbleFlags[i]&=0xFFFFFF;
													bubbleFlags[i]|=(FALL_FRAMES.length)<<24;
													complete=true;
												}
												break;
											}
											/*Check collision near entity.. */
											for (int w=0;w<blockFlags.length;w++){
												if ((blockFlags[w]&1)!=0){
													if ((blockFlags[w]&0x8)==0 && ((blockFlags[w]>>4)&0xF)!=9){
														if (Math.abs(baseX[w]-bubbleX[i])<=16 && Math.abs(baseY[w]-bubbleY[i])<=16){
															setSpriteState(w,5);
															effectId[w]=0x42;
														}
													}
												}
											}
											break;
										}
										bubbleX[i]=(bubbleColor[i]<0)?0:448;
										bubbleFlags[i]|=0x2;
										bubbleFlags[i]&=0xFFFFFF;
										bubbleFlags[i]|=(FALL_FRAMES.length)<<24;
										complete=true;
										break;
									case 5:
										if (bubbleX[i]>16 && ((bubbleX[i])+32)<464){
											if ((dx=collectCells(effectSprite,bubbleX[i],bubbleY[i],0))<=0) break;
											wall=findWallX(effectSprite,dx,bubbleVx[i]);
											bubbleX[i]=(wall>0)?wall:bubbleX[i];
										}
										else
											bubbleX[i]=(bubbleColor[i]<0)?0:448;
										//Dissolve bubble....
										bubbleFlags[i]|=0x2;
										bubbleFlags[i]&=0xFFFFFF;
										bubbleFlags[i]|=(BLINK_FRAMES.length)<<24;
										complete=true;
										break;
								}
								// Skipped once the projectile has finished or started dissolving.
								if (!complete && ((bubbleFlags[i]&0x2)==0)){
									complete=applyEntityAction(i,dir);
								}
							}
						}
						else {
							if (bubbleState[i]>0 && dir==4){
								bubbleVy[i]=bubbleY[i];
								bubbleCol[i]+=bubbleState[i];
								max=bubbleCol[i]/1000;
								bubbleCol[i]%=1000;
								bubbleY[i]+=max;
								max=(bubbleY[i]+32);
								// The floor is at 400; a fall past it is pinned at y 384 and plays
								// DEATH_FRAMES.
								if (max>400){
									bubbleY[i]=(400-16);
									bubbleFlags[i]|=0x2;
									bubbleFlags[i]&=0xFFFFFF;
									bubbleFlags[i]|=(DEATH_FRAMES.length)<<24;
								}
								else
									applyEntityAction(i,dir);
							}
						}
					}
				}
			}
		}
		catch (Exception e){
			//Errors during the update are ignored.
		}
	}
}
