import javax.microedition.lcdui.Image;

// Part of the GameScene class: the chain-pop queue, enemy velocities, the per-frame enemy update,
// boss movement and the per-type enemy rules. Many of the helpers called here live in the other
// parts of the class.

public final class GameScene
{
    private static Backdrop stage;
    private static int screenWidth;
    private static int inputLock;
    private static int level;
    private static int lives;
    private static final byte[][] DIRECTIONS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    private static final byte[][] frameBuffers = new byte[2][100];
    private static byte lastKey2 = -1;
    private static Image backImage;
    private static Image backdrop;
    private static Sprite animSprite;
    private static Sprite bombSprite;
    private static Sprite effectSprite;
    private static Sprite coinSprite;
    private static Sprite carLayer;
    private static Sprite effectSprite2;
    private static Image[] frames;
    private static Sprite[] sprites;
    private static byte[] spriteIndex;
    private static int counter;
    private static byte attackState=0;
    private static byte hitState = 0;
    private static final byte[] spawnDelays = new byte[100];
    private static int[] timers = new int[15];
    private static int playerX;
    private static int playerY;
    private static int cameraX;
    private static int cameraY;
    private static byte maxVisible;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] entityFlags;
    private static final int[] enemyGroup0 = new int[10];
    private static final int[] enemyGroup1 = new int[10];
    private static final int[] enemyGroup2 = new int[10];
    private static final int[] enemyGroup3 = new int[10];
    private static final int[] enemyGroup4 = new int[10];
    private static final int[] enemyGroup5 = new int[10];
    
    private static void activate(int index, boolean flag, boolean override, int effect)
    {
        if(!flag){
            // When an entity that carries a block is popped without chaining, the block is
            // released too. Its y is clamped to 367 so it starts on screen.
            if((entityFlags[index] & 65536)>0){
                int i=(entityFlags[index]>>12)&15;
                blockFlags[i]&=-9;
                entityFlags[index]&=-65537;
                int y=Math.min(367, enemyY[index]);
                prevX2[i] = baseX[i]=enemyX[index];
                baseY[i] = prevY[i] =y;
                if(override){
                    setSpriteState(i, 5);
                    effectId[i]=effect;
                }else {
                    blockFlags[i]|=2;
                    setSpriteState(i, 3);
                }
            }
            
            setSpriteAnim(index, 4);
            return;
        }
        initStack(queue);
        pushStack(queue, index);
        int count=processQueue();
        // The score doubles with each carried block: 1 gives 1000, 2 gives 2000, 3 gives 4000. The
        // shift is 1<<(count-1), because minus binds tighter than <<.
        int score=(1<<count-1)*1000;
        addScore(score);
        if(count>1){
            int digits=score>9999?5:4;
            // Centres the score text on the entity. For example, 4 digits of width 20 gives an
            // offset of 40.
            int offset=digits*digitWidth[1][0]/2;
            spawnBullet(enemyX[index]-offset, enemyY[index],1, effectIds[count-2], 2, false, true);
            // levelCounts[1] keeps the largest chain seen, stored as count-2 and only for chains
            // of 3 or more.
            if(count>2&&levelCounts[1]<count-2)
                levelCounts[1]=count-2;
        }
    }
    /**
     * The queue is a fixed stack: slots 0 to 15 hold entries and the last slot holds the index of
     * the current top. An empty stack has the top at 16, so at most 16 entries fit.
     */
    private static int[] queue=new int[17];
        
    private static void initStack(int[] stack)
    {
        // This must run before each chain. Setting the top back to length-1 empties the stack
        // without clearing the slots.
        stack[stack.length - 1] = stack.length - 1;
    }
    private static int popStack(int[] stack)
    {
        if (stack[stack.length - 1] == stack.length - 1)
        {
            return -1;
        }
        // Pop takes from the top and moves the top index up, so entries come out in last-in,
        // first-out order. An empty stack gives -1.
        return stack[stack[stack.length - 1]++];
    }
    private static void pushStack(int[] stack, int i)
    {
        if (stack[stack.length - 1] > 0)
        {
            // Pushes on a full stack (top already 0) are dropped silently, so a chain never visits
            // more than 16 entities at once.
            stack[--stack[stack.length - 1]] = i;
        }
    }
    private static boolean isStackEmpty(int[] stack)
    {
        if (stack[stack.length - 1] == stack.length - 1)
        {
            return true;
        }
        return false;
    }
    private static final int[] effectIds = {71, 72, 73, 74, 75, 76, 77};
    /**
     * Pops entities one at a time and pushes every flagged neighbour within 32 pixels. Bit 20 of
     * entityFlags marks an entity as already queued, so each one is pushed once. Returns how many
     * of the popped entities carried a block (bit 16); that count picks the chain bonus.
     */
    private static int processQueue()
    {
        int i1=0,sprite, flag;
        
        while (!isStackEmpty(queue))
        {
            sprite=popStack(queue);
            // Clearing the queued bit here lets the entity be chained again in a later pop.
            entityFlags[sprite]&=-1048577;
            // Bits 12 to 15 hold the blockFlags slot of the carried block. Clearing bit 3 there
            // and bit 16 here breaks the link from both sides before the block is sent flying in
            // state 5.
            if((entityFlags[sprite]&65536)>0){
                int i2=(entityFlags[sprite]>>12)&15;
                blockFlags[i2]&=-9;
                // Each carried block gets the next effect in scoreTable, in the order the blocks
                // are popped.
                effectId[i2]=scoreTable[i1];
                entityFlags[sprite]&=-65537;
                baseX[i2]=enemyX[sprite];
                baseY[i2]=enemyY[sprite];
                setSpriteState(i2, 5);
                i1++;
            }else {
                playSound(1, 1);
            }
            
            setSpriteAnim(sprite, 4);
            switch(flag=(entityFlags[sprite]>>8)&15){
                case 0: addScore(10);break;
                case 1:
                    addScore(100);
                    playSound(1, 3);
                    break;
                case 2:
                    addScore(100);
                    playSound(1, 24);
                    break;
                case 3:
                    addScore(100);
                    playSound(1, 25);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    playSound(1, 13+(flag-4));
                    break;
            }
            try{
                int i=0;
                // Counting stops after maxVisible active entities have been seen, which ends the
                // scan early once all active entities have been counted.
                for(int i2=0;i2<entityFlags.length&&i<maxVisible;i2++){
                    if(i2==sprite||(entityFlags[i2]&1)<=0)continue;
                    i++;
                    // Already queued entities are skipped, and so are those with bits 2 and 3 both
                    // zero.
                    if((entityFlags[i2]&1048576)>0||((entityFlags[i2]>>2)&63&3)<=0)continue;
                    int i3=enemyX[sprite]-enemyX[i2];
                    int i4=enemyY[sprite]-enemyY[i2];
                    // Squared distance under 1024 means the centres are less than 32 pixels apart,
                    // one entity width.
                    if(i3*i3+i4*i4>=1024)continue;
                    pushStack(queue, i2);
                    entityFlags[i2]|=1048576;
                }
            }catch(Exception ex){}
        }
        return i1;
    }
    private static final int[] scoreTable = {17, 15, 16, 19, 63, 64, 65, 68};
    /**
     * speed picks the motion mode and angle indexes the group tables (0 to 9). Bit 2 of blockFlags
     * switches to groups 2 and 3. Bit 18 mirrors the horizontal speed and bit 19 mirrors the
     * vertical speed.
     */
    private static void setVelocity(int index, int speed, int angle)
    {
        int flag;
        switch (speed)
        {
        case 0:
            flag = (blockFlags[index] & 2) > 0 ? enemyGroup2[angle] : enemyGroup0[angle];
            speedX[index] = (blockFlags[index] & 262144) > 0 ? -flag : flag;
            flag = (blockFlags[index] & 2) > 0 ? enemyGroup3[angle] : enemyGroup1[angle];
            delayTimer[index] = (blockFlags[index] & 524288) > 0 ? -flag : flag;
            break;
        case 1:
            speedX[index] = (blockFlags[index] & 262144) > 0 ? -enemyGroup5[angle] : enemyGroup5[angle];
            delayTimer[index] = 0;
            break;
        case 2:
            speedX[index] = 0;
            delayTimer[index] = -enemyGroup4[angle];
            break;
        case 3:
            speedX[index] = 0;
            delayTimer[index] = enemyGroup4[angle];
            // Mode 3 always moves down, so the vertical mirror bit is cleared to match.
            blockFlags[index] &= -524289;
            break;
        case 4:
            speedX[index] = 0;
            delayTimer[index] = 0;
            break;
        }
    }
    
    private static void updateGame()
    {
        try
        {
            // Level 99 runs only the boss movement. No other entity is updated.
            if(level == 99)
            {
                moveBoss();
                return;
            }
            
            if((blockFlags[currentIndex] & 1) > 0)
            {
                updateCurrentEntity();
            }
            
            // Release enemies one by one over time
            timers[9]--;
            // Each time timers[9] runs out, bit 20 is set on the next slot in order, which lets
            // that entity start acting. spawnDelays[level] sets the gap between releases.
            if(hitState == 0 && timers[9] == 0)
            {
                blockFlags[aliveCount++] |= 1048576;
                if(aliveCount == blockFlags.length)
                {
                    hitState = 1;
                }
                else
                {
                    timers[9] = spawnDelays[level];
                }
            }
            
            // If spawnDelays[level] is 0, this releases every remaining entity at once.
            if(timers[9] == 0)
            {
                hitState = 1;
                for(int i1 = 0; i1 < blockFlags.length; i1++)
                {
                    blockFlags[i1] |= 1048576;
                }
            }
            
            for(int i1 = 0; i1 < blockFlags.length; i1++)
            {
                // Bits 8 to 10 hold the state and bits 4 to 7 hold the type. Type 9 and entities
                // with bit 3 set (held inside another entity) are skipped.
                int j1 = (blockFlags[i1] >> 8) & 7;
                int l3 = (blockFlags[i1] >> 4) & 15;
                
                // Only process visible entities
                if((blockFlags[i1] & 1) > 0 && l3 != 9 && (blockFlags[i1] & 8) == 0)
                {
                    Sprite sprite;
                    int x;
                    int y;
                    int width;
                    int height;
                    
                    // Set collision box based on entity type
                    if(l3 == 7 || l3 == 6)
                    {
                        sprite = sprites[spriteIndex[l3]];
                        x = 4;
                        y = 4;
                        width = 24;
                        height = 24;
                    }
                    else
                    {
                        sprite = sprites[spriteIndex[l3]];
                        x = 4;
                        y = 17;
                        width = 24;
                        height = 15;
                    }
                    // The sprite is shared by all entities of one type, so its hit box has to be
                    // set again before each use. Types 6 and 7 use the full 24x24 box; the others
                    // use only the lower 15 rows of the 32-pixel cell.
                    sprite.setHitBox(x, y, width, height);
                    
                    // Handle different states
                    if(j1 == 5)
                    {
                        int i5 = getSpriteMode(i1);
                        
                        advanceX(i1);
                        advanceY(i1);
                        
                        switch(i5)
                        {
                        case 0:
                            // Moving up
                            int i7 = (byte)((blockFlags[i1] >> 24) & 255);
                            // The top byte of blockFlags is a signed distance counter. The check
                            // runs before this frame's distance is added, so the mode changes the
                            // frame after the counter reaches 80.
                            if(i7 >= 80)
                            {
                                setSpriteMode(i1, (byte)1);
                            }
                            i7 = (byte)(((blockFlags[i1] >> 24) & 255) + Math.abs(baseY[i1] - prevY[i1]));
                            // Clear the top byte before storing the new one. For a negative byte,
                            // i7<<24 leaves the low 24 bits at zero.
                            blockFlags[i1] &= 16777215;
                            blockFlags[i1] |= i7 << 24;
                            
                            // Bounce off the side walls
                            if(baseX[i1] < 16)
                            {
                                speedX[i1] *= -1;
                                baseX[i1] = 16;
                            }
                            else if(baseX[i1] + 32 > 464)
                            {
                                speedX[i1] *= -1;
                                // 432 is 464 minus the 32-pixel width, so the entity stays between
                                // x 16 and 464.
                                baseX[i1] = 432;
                            }
                            break;
                            
                        case 1:
                            // Moving down
                            byte byte1 = (byte)((blockFlags[i1] >> 24) & 255);
                            // The counter counts the rise back down. Once it goes below 0, the
                            // block switches to falling.
                            if(byte1 < 0)
                            {
                                setSpriteMode(i1, (byte)2);
                            }
                            
                            // Speeds up by 4 pixels a frame while under 24000. The last step can
                            // overshoot by up to 3999.
                            if(delayTimer[i1] < 24000)
                            {
                                delayTimer[i1] += 4000;
                            }
                            
                            byte1 = (byte)(((blockFlags[i1] >> 24) & 255) - Math.abs(baseY[i1] - prevY[i1]));
                            blockFlags[i1] &= 16777215;
                            blockFlags[i1] |= byte1 << 24;
                            
                            // Bounce off the side walls
                            if(baseX[i1] < 16)
                            {
                                speedX[i1] *= -1;
                                baseX[i1] = 16;
                            }
                            else if(baseX[i1] + 32 > 464)
                            {
                                speedX[i1] *= -1;
                                baseX[i1] = 432;
                            }
                            break;
                            
                        case 2:
                            // Falling
                            int j5 = collectCells(sprites[spriteIndex[l3]], baseX[i1], baseY[i1], 0);
                            if(j5 > 0)
                            {
                                int stageY = findLandingY(sprites[spriteIndex[l3]], j5, prevY[i1], baseX[i1]);
                                if(stageY >= 0)
                                {
                                    blockFlags[i1] &= -2;
                                    pushValue(coinSlots, i1);
                                    // Snaps the landing y down to the 16-pixel grid, so 187
                                    // becomes 176.
                                    spawnBullet(baseX[i1], stageY / 16 * 16, 1, effectId[i1], 0, false, false);
                                }
                            }
                            break;
                            
                        case 3:
                            // Following bonus block
                            baseX[i1] = (bonusPos[2] >> 8 & 255) * 16;
                            baseY[i1] = (bonusPos[2] >> 0 & 255) * 16 - 32;
                            // The position follows bonusPos[2] whichever bonus cell was hit. The
                            // cell index is packed with x in bits 8 to 15 and y in bits 0 to 7.
                            // Past y 416 the block is freed before the wrap below can move it.
                            if(baseY[i1] > 416)
                            {
                                blockFlags[i1] &= -2;
                                pushValue(coinSlots, i1);
                                spawnBullet(spawnColumns[spawnIndex] * 16, -32, 1, 68, 3, false, false);
                                // Drops cycle through spawnColumns, giving x 128 to 320 in
                                // 32-pixel steps.
                                spawnIndex = (spawnIndex + 1) % spawnColumns.length;
                            }
                            break;
                        }
                    }
                    else
                    {
                        // Handle normal state updates
                        if(attackState == 0 && (blockFlags[i1] & 1048576) > 0)
                        {
                            // Bits 11 to 15 hold the step counter the type handlers use.
                            int k5 = blockFlags[i1] >> 11 & 31;
                            int i8 = animState[i1] >> 0 & 255;
                            // The low byte of animState counts frames and byte 1 holds the period.
                            // Bit 22 flips every period+1 frames.
                            if(i8 >= (animState[i1] >> 8 & 255))
                            {
                                blockFlags[i1] ^= 4194304;
                                animState[i1] &= -256;
                            }
                            else
                            {
                                animState[i1] &= -256;
                                animState[i1] |= i8 + 1 << 0;
                            }
                            
                            // Update sprite state
                            switch(l3)
                            {
                            case 1:
                                updateJumper(i1, j1, k5);
                                break;
                            case 2:
                                updateMovement(i1, j1, k5);
                                break;
                            case 3:
                                updateSpriteLogic(i1, j1, k5);
                                break;
                            case 4:
                                updateAnimation(i1, j1);
                                break;
                            case 5:
                                updateState(i1, j1, k5);
                                break;
                            case 6:
                            case 7:
                                movePosition(i1, j1);
                                break;
                            case 8:
                                updateMode(i1, j1, k5);
                                break;
                            }
                        }
                        
                        // Check collisions with blocks
                        if(l3 != 9 && (blockFlags[i1] & 8) <= 0)
                        {
                            int j3 = 0;
                            for(int l5 = 0; l5 < blockers.length && j3 < activeCount2; l5++)
                            {
                                if((blockers[l5] & 1) > 0)
                                {
                                    j3++;
                                    // (a-b)*(a-c) <= 0 holds when a lies between b and c
                                    // inclusive. Here it tests whether the blocker row's centre
                                    // lies within the entity's 32 rows.
                                    if((blockerY[l5] + 8 - baseY[i1]) * (blockerY[l5] + 8 - (baseY[i1] + 32)) <= 0)
                                    {
                                        int k6 = blockers[l5] >> 4 & 255;
                                        // The blocker width in 16-pixel cells comes from bits 4 to
                                        // 11 and is tested against the entity's centre x.
                                        if((baseX[i1] + 16 - blockerX[l5]) * (baseX[i1] + 16 - (blockerX[l5] + k6 * 16)) <= 0)
                                        {
                                            setSpriteState(i1, 5);
                                            effectId[i1] = 67;
                                            playSound(1, 26);
                                            break;
                                        }
                                    }
                                }
                            }
                            
                            // Check bonus block collisions
                            if(bonusActive)
                            {
                                for(int k6 = 0; k6 < bonusPos.length; k6++)
                                {
                                    int i10 = (bonusPos[k6] >> 8 & 255) * 16 + 8;
                                    int k8 = (bonusPos[k6] >> 0 & 255) * 16 + 8;
                                    // A hit means the bonus cell's centre lies inside the 32x32
                                    // entity box.
                                    if(i10 >= baseX[i1] && i10 <= baseX[i1] + 32 && k8 >= baseY[i1] && k8 <= baseY[i1] + 32)
                                    {
                                        setSpriteState(i1, 5);
                                        setSpriteMode(i1, (byte)3);
                                        playSound(1, 11);
                                        break;
                                    }
                                }
                            }
                        }
                        
                        // Check player collision
                        int i6 = playerX - baseX[i1];
                        int l8 = playerY - baseY[i1];
                        // The state is read again, not taken from j1, because the type handler may
                        // have switched it to 5 this frame.
                        if(Math.abs(i6) <= 16 && Math.abs(l8) <= 16 && (blockFlags[i1] >> 8 & 7) != 5)
                        {
                            checkTimer(i1);
                        }
                    }
                    
                    // Wrap around vertical screen bounds
                    if(baseY[i1] < -32)
                    {
                        // Leaving by the top or bottom re-enters at the other edge, just off
                        // screen.
                        baseY[i1] = 416;
                    }
                    else if(baseY[i1] > 416)
                    {
                        baseY[i1] = -32;
                    }
                }
            }
        }
        catch(Exception e1) {}
    }
    private static final byte[] delays = {0, 4, 4, 4, 2, 2, 2, 2, 4, 2};
    /**
     * Velocities are in thousandths of a pixel per frame. The remainder carries over in accumX, so
     * a speed of 2500 moves 2, 3, 2, 3 pixels per frame. Java division truncates toward zero, so
     * negative speeds keep a negative remainder and move the same way. The old position is saved
     * first for the distance and landing checks.
     */
    private static final void advanceX(int i)
    {
        prevX2[i] = baseX[i];
        accumX[i] += speedX[i];
        int j = accumX[i] / 1000;
        accumX[i] %= 1000;
        baseX[i] += j;
    }

    private static final void advanceY(int i)
    {
        prevY[i] = baseY[i];
        accumY[i] += delayTimer[i];
        int j = accumY[i] / 1000;
        accumY[i] %= 1000;
        baseY[i] += j;
    }
    
    private static int[] coinSlots;
    private static int[] baseX;
    private static int[] baseY;
    private static int[] prevX2;
    private static int[] prevY;
    private static int[] speedX;
    private static int[] delayTimer;
    private static int[] accumX;
    private static int[] accumY;
    private static int[] animState;
    private static int[] effectId;
    
    private static int currentIndex;
    private static int[] blockFlags;
    private static byte aliveCount = 0;
    private static int bossHealth;
    private static boolean bossActive;
    private static boolean bossStunned;
    private static boolean bonusMode;
    private static boolean bossVisible;
    private static int bossId;
    private static int accumX2;
    private static int accumY2;
    private static int bossLimitX;
    private static int bossLimitY;
    private static int bossDirX;
    private static int bossDirY;
    private static int spawnIndex;
    private static int[] bubbleX;
    private static int[] bubbleY;
    private static int[] bubbleVx;
    private static int[] bubbleColor;
    private static int[] bubbleFlags;
    private static boolean bonusActive;
    private static int[] bonusPos;
    private static int activeCount2;

    private static int[] blockers;
    private static int[] blockerX;
    private static int[] blockerY;
    private static int[][] digitWidth = {
        {10, 10, 12, 12, 12, 12, 12, 14, 12, 12}, 
        {20, 20, 24, 24, 24, 24, 24, 28, 24, 24}, 
        {16, 16, 16, 16, 16, 16, 16, 16, 16, 16}
    };
    private static int[] levelCounts = new int[2];
    /**
     * The entries sum to zero: 32 pixels up over the first five and 32 down over the last five, so
     * a jump ends at the height it started from.
     */
    private static final int[] angleTable = {-14000, -10000, -4000, -2000, -2000, 0, 0, 0, 2000, 2000, 4000, 10000, 14000};

    private static final int[] spawnColumns = {8, 10, 12, 14, 16, 18, 20};

    private static void moveBoss()
    {
        if(bossActive)
        {
            // After defeat the boss box moves 8 pixels a frame up and left on both axes.
            accumX2 += 8000;
            int i = accumX2 / 1000;
            accumX2 %= 1000;
            bossLimitX -= i;
    
            accumY2 += 8000;
            i = accumY2 / 1000;
            accumY2 %= 1000;
            bossLimitY -= i;
        }
        else if(bossStunned)
        {
            if(--timers[10] == 0)
            {
                // -1 keeps the countdown from reaching 0 again on later frames.
                timers[10] = -1;
                bossStunned = false;
                bossVisible = true;
                bossHealth = 50;
                // Heads toward the player's side of the box centre (x+64), starting upward.
                bossDirX = playerX < bossLimitX + 64 ? -1 : 1;
                bossDirY = -1;
            }
            else
            {
                int i = playerX + 16;
                int j = playerY + 16;
    
                // While stunned, the player's centre entering the 128x128 box defeats the boss.
                if(i > bossLimitX + 0 && i < bossLimitX + 128 - 0 && j > bossLimitY + 0 && j < bossLimitY + 128 - 0)
                {
                    bossStunned = false;
                    bossActive = true;
                    addScore(1000000);
                    
                    // Centres 7 digits of width 20 on the box: 140 wide, so shifted left by 70.
                    i = 7 * digitWidth[1][0];
                    bossId = spawnBullet(bossLimitX + 64 - i / 2, bossLimitY + 64, 1, 77, 2, false, true);
                    advanceFrame(true, -1, -1);
                }
            }
        }
        else
        {
            // 12 pixels a frame, doubled once visible. These speeds are whole pixels, so the
            // accumulators always stay at 0.
            int i = (bossVisible ? 2 : 1) * 12000;
            accumX2 += i;
            i = accumX2 / 1000;
            accumX2 %= 1000;
            bossLimitX += bossDirX * i;
            // The box is kept within x 16 to 336 (right edge 464) and y 16 to 272 (bottom edge
            // 400).
            if(bossLimitX < 16)
            {
                bossLimitX = 16;
                bossDirX = 1;
            }
            else if(bossLimitX > 336)
            {
                bossLimitX = 336;
                bossDirX = -1;
            }
    
            i = (bossVisible ? 2 : 1) * 12000;
            accumY2 += i;
            i = accumY2 / 1000;
            accumY2 %= 1000;
            bossLimitY += bossDirY * i;
            if(bossLimitY < 16)
            {
                bossLimitY = 16;
                bossDirY = 1;
            }
            else if(bossLimitY > 272)
            {
                bossLimitY = 272;
                bossDirY = -1;
            }
            int j = playerX + 16;
            int k = playerY + 16;
            if(j > bossLimitX + 0 && j < bossLimitX + 128 - 0 && k > bossLimitY + 0 && k < bossLimitY + 128 - 0 && checkTimer(-1))
            {
                bonusMode = false;
            }
        }
    }
    /**
     * In state 0 the jumper stays still only when the player is above and tryDetourUp succeeds. In
     * every other clear-path case it starts a jump.
     */
    private static void updateJumper(int index, int state, int level)
    {
        if(state == 0)
        {
            if(!isBlockedAhead(index))
            {
                if((blockFlags[index] & 4194304) > 0)
                {
                    setSpriteState(index, 1);
                }
                else if(playerY < baseY[index] && !tryDetourUp(index))
                {
                    setSpriteState(index, 1);
                }
                else if(playerY >= baseY[index])
                {
                    setSpriteState(index, 1);
                }
            }
        }
        else
        {
            if(state == 1)
            {
                if(level < angleTable.length)
                {
                    delayTimer[index] = angleTable[level];
                    // -63489 clears bits 11 to 15 before the next step index is stored. The step
                    // can reach 13, well within 5 bits.
                    blockFlags[index] &= -63489;
                    blockFlags[index] |= level + 1 << 11;
                }
                else
                {
                    setSpriteState(index, 3);
                }
                // The state is read again because setSpriteState may have changed it before
                // handleBlocked runs.
                state = blockFlags[index] >> 8 & 7;
            }
            handleBlocked(index, state);
        }
    }

    private static void updateMovement(int index, int state, int level)
    {
        if(state == 0)
        {
            // Without bit 21 this type does nothing in state 0, and handleBlocked is not called.
            if((blockFlags[index] & 2097152) <= 0)
            {
                return;
            }
            if(!isBlockedAhead(index))
            {
                if((blockFlags[index] & 4194304) > 0)
                {
                    if(Math.abs(playerY - baseY[index]) <= 32)
                    {
                        int i1 = baseX[index] - playerX;
                        if(Math.abs(i1) > 128)
                        {
                            setSpriteState(index, 4);
                        }
                    }
                    else if(playerY <= baseY[index])
                    {
                        tryTurnAway(index);
                    }
                }
                else if(playerY < baseY[index])
                {
                    if(!tryDetourUp(index))
                    {
                        tryTurnAway(index);
                    }
                }
                else if(playerY == baseY[index])
                {
                    tryTurnAway(index);
                }
            }
            state = blockFlags[index] >> 8 & 7;
        }
        else if(state == 1)
        {
            if(level < angleTable.length)
            {
                delayTimer[index] = angleTable[level];
                blockFlags[index] &= -63489;
                blockFlags[index] |= level + 1 << 11;
            }
            else
            {
                setSpriteState(index, 3);
            }
            state = blockFlags[index] >> 8 & 7;
        }
        else if(state == 4)
        {
            // State 4 counts the step field down to 1, then fires.
            if(level - 1 > 0)
            {
                blockFlags[index] &= -63489;
                blockFlags[index] |= level - 1 << 11;
            }
            else
            {
                // The shot appears 32 pixels ahead on the facing side (bit 18 means left).
                // bubbleColor holds its direction sign.
                int i2 = baseX[index] + ((blockFlags[index] & 262144) > 0 ? -32 : 32);
                int k2 = spawnEnemy(i2, baseY[index], index, 2);
                // A shot starting inside the walls but overlapping the stage is pushed back
                // against the wall. One starting outside is put at the nearest wall edge. Either
                // way it turns round.
                if(bubbleX[k2] > 16 && bubbleX[k2] + 32 < 464)
                {
                    int i3 = collectCells(effectSprite, bubbleX[k2], bubbleY[k2], 0);
                    if(i3 > 0)
                    {
                        int i4 = findWallX(effectSprite, i3, bubbleVx[k2]);
                        bubbleX[k2] = i4 > 0 ? i4 : bubbleX[k2];
                        bubbleColor[k2] *= -1;
                        bubbleFlags[k2] |= 8;
                    }
                }
                else
                {
                    bubbleX[k2] = bubbleColor[k2] < 0 ? 16 : 432;
                    bubbleColor[k2] *= -1;
                    bubbleFlags[k2] |= 8;
                }
                // Clearing bit 21 allows one shot until something sets it again.
                blockFlags[index] &= -2097153;
                setSpriteState(index, 0);
            }
            // Returning here skips handleBlocked while in state 4.
            return;
        }
        handleBlocked(index, state);
    }

    private static void updateSpriteLogic(int index, int state, int level)
    {
        if(state == 0)
        {
            if(!isBlockedAhead(index))
            {
                if((blockFlags[index] & 4194304) > 0)
                {
                    if(Math.abs(playerY - baseY[index]) <= 32)
                    {
                        int k1 = baseX[index] - playerX;
                        if((blockFlags[index] & 2097152) > 0 && Math.abs(k1) > 128)
                        {
                            int i2 = baseX[index] + ((blockFlags[index] & 262144) > 0 ? -32 : 32);
                            int k2 = spawnEnemy(i2, baseY[index], index, 1);
                            // The shot is kept only if it starts clear of walls and stage.
                            // Otherwise it is released and bit 21 stays set, so it is tried again.
                            if(bubbleX[k2] > 16 && bubbleX[k2] + 32 < 464 && collectCells(effectSprite, bubbleX[k2], bubbleY[k2], 0) <= 0)
                            {
                                blockFlags[index] &= -2097153;
                            }
                            else
                            {
                                releaseEntity(k2);
                            }
                        }
                    }
                    else if(playerY <= baseY[index])
                    {
                        tryTurnAway(index);
                    }
                }
                else if(playerY < baseY[index])
                {
                    if(!tryDetourUp(index))
                    {
                        tryTurnAway(index);
                    }
                }
                else if(playerY == baseY[index])
                {
                    tryTurnAway(index);
                }
            }
            state = blockFlags[index] >> 8 & 7;
        }
        else if(state == 1)
        {
            if(level < angleTable.length)
            {
                delayTimer[index] = angleTable[level];
                blockFlags[index] &= -63489;
                blockFlags[index] |= level + 1 << 11;
            }
            else
            {
                setSpriteState(index, 3);
            }
            state = blockFlags[index] >> 8 & 7;
        }
        handleBlocked(index, state);
    }

    private static void updateAnimation(int index, int state)
    {
        if(state == 0)
        {
            if(!isBlockedAhead(index))
            {
                if((blockFlags[index] & 4194304) <= 0)
                {
                    if((blockFlags[index] & 2097152) > 0)
                    {
                        if(playerY > baseY[index])
                        {
                            // It drops its spawn one cell below itself, only while the player is
                            // below, and only once per bit 21.
                            spawnEnemy(baseX[index], baseY[index] + 32, index, 4);
                            blockFlags[index] &= -2097153;
                        }
                    }
                }
            }
            // A finished turn flips the facing bit and the horizontal speed together, so they
            // always agree.
            if(finishTurn(index))
            {
                blockFlags[index] ^= 262144;
                speedX[index] *= -1;
            }
        }
        else if(tryMove(index, state))
        {
            setSpriteState(index, 0);
        }
    }
}
