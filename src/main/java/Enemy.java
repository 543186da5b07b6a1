/*
 * Runs one pooled enemy: setType loads a type's movement, firing and sprite numbers, spawn or
 * spawnAt activates it with fresh health and a position, and update is called each step to handle
 * contact with the ship, choose a steering mode, turn, fire and move. Positions are 16.16 fixed
 * point wrapped through GameScene, and timers count down by 67 per update. hit, destroy, knockBack
 * and displace are the entry points for shots, deaths and pushes, and draw refreshes the visible
 * flag and screen coordinates that the aiming code reads on the next update. The static tables are
 * all indexed by enemy type, except SHOT_DAMAGE, which is indexed by weapon variant.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy
{
    /**
     * Pool index handed to GameScene.removeEnemy on death; -1 until the constructor assigns it.
     */
    public int slot = -1;
    
    public short type;
    public short state;
    public short variant;
    
    /**
     * World position in 16.16 fixed point, always passed through wrapX/wrapY after it changes.
     */
    public int posX, posY;
    /**
     * Screen coordinates copied from GameScene.hitX/hitY by draw (or recomputed by displace);
     * aiming uses them only while visible is true.
     */
    public int screenX, screenY;
    
    /**
     * Set by draw from drawSprite's result and cleared on spawn, type change and death, so for one
     * update a freshly spawned enemy counts as off screen.
     */
    public boolean visible;
    
    /**
     * Raw sprite size read from column 3 of the sprite table for this type's first frame.
     */
    public int radius;
    /**
     * Half the radius in 16.16, e.g. radius 20 gives 20 << 16 >> 1 = 655360, which is 10.0.
     */
    public int radiusFixed;
    /**
     * Contact distance: ship radius plus radiusFixed, taken before the type 9 enlargement.
     */
    public int range;
    
    /**
     * Reload value for moveTimer; with 67 subtracted per update, 100 expires every 2 updates and
     * 200 every 3.
     */
    private int moveDelay;
    /**
     * A value of -1 keeps fireTimer negative, so types 3, 6 and 13 never fire through update.
     */
    private int reloadTime;
    /**
     * Floor that momentum decays back to; spawn starts momentum here.
     */
    private int minMomentum;
    /**
     * Per-update momentum decay; setType shifts it right by 8 and update multiplies it by 536.
     */
    private int drag;
    /**
     * Momentum and move-timer values applied by knockBack.
     */
    private int burstMomentum;
    private int burstTime;
    
    /**
     * First sprite index for the type; frame >> 4 is added to it when drawing.
     */
    private int spriteBase;
    private int frameCount;
    
    /**
     * Speed and timer used instead of the normal ones when stateFlags bit 4 is set and the enemy
     * starts chasing a visible ship.
     */
    private int altMomentum;
    private int altTime;
    
    /**
     * Movement direction on the 32-step scale used to index GameMath.dirX/dirY; angle is the
     * target it follows.
     */
    public int direction;
    public int moveTimer;
    /**
     * Starts at 4000 on spawn and drops by 67 only when moveTimer expires; while positive, chase
     * and objective states fall back to wandering unless stateFlags bit 16 is set.
     */
    public int turnTimer;
    /**
     * Counts down only while the enemy reacts to a visible ship or a near objective; otherwise it
     * is reset to reloadTime.
     */
    public int fireTimer;
    
    public int health;
    public int momentum;
    
    public int angle;
    /**
     * Bits as used here: 1 turns direction gradually, 2 is set by a hit and read once at the next
     * move step, 4 selects altMomentum/altTime, 8 makes hit ignore shots, 16 marks phase-driven
     * types that lose one health per hit and are not hurt by contact.
     */
    public short stateFlags;
    /**
     * Bits as used in update: 1 or 8 react to the ship only while visible, 2 or 16 react to it
     * always, 8 and 16 also choose chasing over fleeing, 64 seeks the objective when within a
     * screen width of it, 128 always seeks it, 4 or 32 start a burst after a hit (32 toward the
     * ship, 4 away).
     */
    public short behaviorFlags;
    /**
     * Animation counter with 4 fractional bits: frame >> 4 is the sprite offset, so with animStep
     * 4 each sprite shows for 4 updates.
     */
    public short frame;
    
    /**
     * 1 cycles frame through frameCount sprites, 2 derives frame from direction, any other value
     * leaves frame to the phase logic.
     */
    public short animMode;
    public short animStep;
    public short actionState;
    
    /**
     * Countdown for the alternating phases of types 9, 10 and 11; starting at 0 makes the first
     * update switch phase immediately.
     */
    public int phaseTimer;
    
    /**
     * Orbit step for type 10, advanced by one per update and reset to 0 after reaching 256.
     */
    public int angleIndex;
    public int spinTimer;
    
    // ── Static data tables ────────────────────────────────────────────────────
    
    public static final short[] TYPE_GROUPS = {
        // 0     1     2     3     4     5     6     7     8     9     10    11    12    13
        1,    4,    1,    1,     1,    2,    1,    2,    2,     0,    0,     0,    0,    1,
    };
    
    // Damage of the shots of each weapon variant, passed to GameScene.fireWeaponSlot
    public static final short[] SHOT_DAMAGE = {
        15, 15, 20, 20, 15, 20, 25, 30,
    };
    
    // Score awarded on enemy kill, indexed by enemy type
    public static final short[] KILL_SCORES = {
        250,  1000, 250,  300,  250,  400,  300,  500,
        500,  2000, 2500, 3000, 5000, 250,
    };
    
    // Score awarded on enemy hit, indexed by enemy type
    public static final short[] HIT_SCORES = {
        15, 5, 10, 20, 20, 10, 30, 40, 50, 100, 150, 200, 300, 10,
    };
    
    // Base health per enemy type
    public static final short[] HEALTH_TABLE = {
        15, 50, 20, 50, 20, 30, 30, 30, 30, 10, 15, 20, 25, 15,
    };
    
    // Damage the enemy takes when it collides with the player, per enemy type
    public static final short[] RECOIL_DAMAGE = { 
    	15, 20, 20, HEALTH_TABLE[3], 20, 30, 0, 30, 30, 0, 0, 0, 0, 15,
    }; 
    
    // Damage dealt to the player on collision, per enemy type
    public static final short[] CONTACT_DAMAGE = {
        15, 20, 20, 50, 20, 30, 30, 30, 30, 100, 100, 100, 100, 15,
    };
    
    /**
     * The enemy starts with state 0 and no type; setType must run before spawn because spawn reads
     * per-type values such as minMomentum and reloadTime.
     */
    public Enemy(int slot)
    {
        this.slot = slot;
        state = 0;
    }
    
    /**
     * Loads per-type constants and derives the collision sizes from the sprite table, leaving the
     * enemy inactive; an unmatched type keeps the previous constants but still recomputes radius,
     * range and drag.
     */
    public final void setType(short enemyType)
    {
        type = enemyType;
        variant = 0;
        altMomentum = 0;
        altTime = 0;
        
        // variant picks the weapon in fireWeapon and the index into SHOT_DAMAGE; types that do not
        // set it keep 0, a single shot of damage 15.
        switch (type)
        {
        case 0:
            moveDelay = 100;
            reloadTime = 2000;
            minMomentum = 98304;
            drag = 8192;
            burstMomentum = 196608;
            burstTime = 3000;
            spriteBase = GameScene.SPR_VALI;
            frameCount = 5;
            break;
            
        case 1:
            moveDelay = 100;
            reloadTime = 3000;
            minMomentum = 32768;
            drag = 4096;
            burstMomentum = 65536;
            burstTime = 3000;
            spriteBase = GameScene.SPR_SIF;
            frameCount = 6;
            break;
            
        case 2:
            moveDelay = 200;
            reloadTime = 3000;
            minMomentum = 131072;
            drag = 4096;
            burstMomentum = 262144;
            burstTime = 3000;
            spriteBase = GameScene.SPR_ULLR;
            frameCount = 1;
            break;
            
        case 3:
            moveDelay = 200;
            reloadTime = -1;
            minMomentum = 32768;
            drag = 512;
            burstMomentum = 65536;
            burstTime = 3000;
            spriteBase = GameScene.SPR_LOKI;
            frameCount = 1;
            altMomentum = 262144;
            altTime = 2000;
            break;
            
        case 4:
            moveDelay = 200;
            reloadTime = 3000;
            minMomentum = 131072;
            drag = 4096;
            burstMomentum = 262144;
            burstTime = 3000;
            spriteBase = GameScene.SPR_MEILI;
            frameCount = 1;
            break;
            
        case 5:
            moveDelay = 200;
            reloadTime = 1000;
            minMomentum = 32768;
            drag = 4096;
            burstMomentum = 65536;
            burstTime = 3000;
            spriteBase = GameScene.SPR_RAGNAROK;
            frameCount = 1;
            variant = 1;
            break;
            
        case 6:
            moveDelay = 200;
            reloadTime = -1;
            minMomentum = 32768;
            drag = 1024;
            burstMomentum = 65536;
            burstTime = 3000;
            spriteBase = GameScene.SPR_HOENIR;
            frameCount = 1;
            altMomentum = 393216;
            altTime = 2000;
            break;
            
        case 7:
            moveDelay = 200;
            reloadTime = 3000;
            minMomentum = 196608;
            drag = 4096;
            burstMomentum = 393216;
            burstTime = 3000;
            spriteBase = GameScene.SPR_ODIN;
            frameCount = 1;
            variant = 2;
            break;
            
        case 8:
            moveDelay = 200;
            reloadTime = 3000;
            minMomentum = 32768;
            drag = 4096;
            burstMomentum = 65536;
            burstTime = 3000;
            spriteBase = GameScene.SPR_THOR;
            frameCount = 1;
            break;
            
        case 9:
            moveDelay = 200;
            reloadTime = 3000;
            minMomentum = 65536;
            drag = 65536;
            burstMomentum = 131072;
            burstTime = 3000;
            spriteBase = GameScene.SPR_BOSS1;
            frameCount = 2;
            variant = 3;
            break;
            
        case 10:
            moveDelay = 200;
            reloadTime = 2500;
            minMomentum = 131072;
            drag = 131072;
            burstMomentum = 262144;
            burstTime = 3000;
            spriteBase = GameScene.SPR_BOSS2;
            frameCount = 2;
            variant = 4;
            break;
            
        case 11:
            moveDelay = 200;
            reloadTime = 1100;
            minMomentum = 131072;
            drag = 131072;
            burstMomentum = 262144;
            burstTime = 3000;
            spriteBase = GameScene.SPR_BOSS3;
            frameCount = 2;
            variant = 6;
            break;
            
        case 12:
            moveDelay = 200;
            reloadTime = 1100;
            minMomentum = 32768;
            drag = 4096;
            burstMomentum = 65536;
            burstTime = 3000;
            altMomentum = 393216;
            altTime = 2000;
            variant = 2;
            spriteBase = GameScene.SPR_BOSS4;
            frameCount = 1;
            variant = 7;
            break;
            
        case 13:
            moveDelay = 100;
            reloadTime = -1;
            minMomentum = 131072;
            drag = 256;
            burstMomentum = 262144;
            burstTime = 1000;
            spriteBase = GameScene.SPR_SPLIT;
            frameCount = 16;
            break;
        }
        
        // spriteBase must be set by the switch first, since the radius comes from that sprite's
        // table row.
        radius = GameScene.spriteTable[spriteBase][3];
        radiusFixed = radius << 16 >> 1;
        
        // Computed before the type 9 adjustment below, so that boss's enlarged radiusFixed does
        // not change its contact distance.
        range = GameScene.shipRadiusFixed + radiusFixed;
        
        state = 0;
        visible = false;
        
        // drag is stored shifted down so update can scale it by 536, e.g. type 0: 8192 >> 8 = 32,
        // and 32 * 536 = 17152 taken off momentum per update.
        drag >>= 8;
        
        // Type 9 gets a quarter more radiusFixed, e.g. 655360 + 163840 = 819200.
        if (type == 9)
        {
            radiusFixed += radiusFixed >> 2;
        }
    }
    
    /**
     * Activates the enemy just outside one screen edge, picked from the ship's velocity, and
     * resets health, timers, animation and the per-type flag sets.
     */
    public final void spawn()
    {
        state = 1;
        health = HEALTH_TABLE[type];
        momentum = minMomentum;
        moveTimer = moveDelay;
        turnTimer = 4000;
        fireTimer = reloadTime;
        actionState = 0;
        frame = 0;
        animMode = 1;
        animStep = 4;
        stateFlags = 0;
        behaviorFlags = 0;
        phaseTimer = 0;
        angleIndex = 0;
        spinTimer = reloadTime; // Initialize spinTimer
        
        // Types not listed (13 and any unmatched value) keep stateFlags and behaviorFlags at 0, so
        // they neither chase nor seek and only wander.
        switch (type)
        {
        case 0:
            behaviorFlags = 72;
            break;
            
        case 1:
            behaviorFlags = 1;
            break;
            
        case 2:
            behaviorFlags = 76;
            break;
            
        case 3:
            stateFlags = 4;
            behaviorFlags = 24;
            break;
            
        case 4:
            stateFlags = 1;
            behaviorFlags = 224;
            break;
            
        case 5:
            behaviorFlags = 24;
            break;
            
        case 6:
            stateFlags = 4;
            behaviorFlags = 24;
            break;
            
        case 7:
            behaviorFlags = 76;
            break;
            
        case 8:
            behaviorFlags = 224;
            animMode = 0;
            break;
            
        case 9:
            stateFlags = 16;
            behaviorFlags = 56;
            animMode = 0;
            actionState = 1;
            break;
            
        case 10:
            stateFlags = 16;
            behaviorFlags = 0;
            animMode = 0;
            break;
            
        case 11:
            stateFlags = 16;
            behaviorFlags = 24;
            animMode = 0;
            actionState = 1;
            break;
            
        case 12:
            stateFlags = 20;
            behaviorFlags = 24;
            actionState = 1;
            break;
        }
        
        // The edge follows the ship's motion: horizontal velocity picks left or right, and any
        // vertical velocity overrides it with top or bottom; with no velocity the edge is random.
        int dirIdx = -1;
        frame = 0;
        
        if (GameScene.velX < 0)
        {
            dirIdx = 0;
        }
        else if (GameScene.velX > 0)
        {
            dirIdx = 1;
        }
        
        if (GameScene.velY != 0)
        {
            if (GameScene.velY < 0)
            {
                dirIdx = 2;
            }
            else
            {
                dirIdx = 3;
            }
        }
        
        if (dirIdx == -1)
        {
            dirIdx = GameMath.random(4);
        }
        
        // Because shift binds looser than + and -, each whole pixel sum is shifted into 16.16,
        // placing the enemy half a radius beyond the edge.
        if (dirIdx == 0)
        {
            posX = GameScene.cameraX - (radius >> 1) << 16;
            // The random offset keeps the spawn within the middle half of the edge: from a quarter
            // of the screen height to three quarters.
            posY = GameScene.cameraY + (GameMath.screenHeight >> 2) + GameMath.random(GameMath.screenHeight >> 1) << 16;
            direction = 8;
        }
        else if (dirIdx == 1)
        {
            posX = GameScene.cameraX + GameMath.screenWidth + (radius >> 1) << 16;
            posY = GameScene.cameraY + (GameMath.screenHeight >> 2) + GameMath.random(GameMath.screenHeight >> 1) << 16;
            direction = 24;
        }
        else if (dirIdx == 2)
        {
            posX = GameScene.cameraX + (GameMath.screenWidth >> 2) + GameMath.random(GameMath.screenWidth >> 1) << 16;
            posY = GameScene.cameraY - (radius >> 1) << 16;
            direction = 16;
        }
        else
        {
            posX = GameScene.cameraX + (GameMath.screenWidth >> 2) + GameMath.random(GameMath.screenWidth >> 1) << 16;
            posY = GameScene.cameraY + GameMath.screenHeight + (radius >> 1) << 16;
            direction = 0;
        }
        
        // Type 10 instead starts on the same orbit around the ship that update computes each step,
        // at angleIndex 0; (radius + radius << 8) parses as (2 * radius) << 8.
        if (type == 10)
        {
            int cosVal = GameMath.cos(angleIndex << 16);
            int sinVal = GameMath.sin(angleIndex << 16);
            posX = cosVal * (radius + radius << 8) >> 8;
            posY = sinVal * (radius + radius << 8) >> 8;
            posX += GameScene.shipX;
            posY += GameScene.shipY;
        }
        
        // Wrapping is applied last, so the edge offsets and the orbit both land inside the world
        // bounds.
        posX = GameScene.wrapX(posX);
        posY = GameScene.wrapY(posY);
        
        visible = false;
    }
    
    /**
     * Activates the enemy at a given point and heading, forcing gradual turning (stateFlags 1),
     * visibility-only chasing (behaviorFlags 8) and direction-based frames (animMode 2) whatever
     * the type; setType must already have run.
     */
    public final void spawnAt(int posX, int posY, int angle)
    {
        health = HEALTH_TABLE[type];
        momentum = minMomentum;
        // moveTimer 4000 keeps the first steering decision about 60 updates away, so the enemy
        // first keeps the given heading.
        moveTimer = 4000;
        fireTimer = reloadTime;
        actionState = 0;
        animMode = 2;
        animStep = 4;
        stateFlags = 1;
        behaviorFlags = 8;
        state = 1;
        frame = 0;
        this.posX = posX;
        this.posY = posY;
        this.angle = angle;
        direction = angle;
        this.posX = GameScene.wrapX(this.posX);
        this.posY = GameScene.wrapY(this.posY);
        visible = false;
    }
    
    /**
     * One step: check contact with the ship, run the phase logic of the types flagged 16, reselect
     * the steering state when moveTimer expires, turn, fire, decay momentum, move, then advance
     * the animation.
     */
    public final void update()
    {
        // Contact only counts in level phase 2, while playerState is 0 and gameFlags bit 16 is
        // clear.
        if (GameScene.levelPhase == 2)
        {
            if (GameScene.playerState == 0 && (GameScene.gameFlags & 16) == 0)
            {
                if (this.inRange())
                {
                    if (type == 1)
                    {
                        // Type 1's contact damage grows with GameScene.mode, e.g. mode 2 gives 20
                        // + 60 = 80.
                        GameScene.takeDamage(CONTACT_DAMAGE[type] + GameScene.mode * 30);
                    }
                    else
                    {
                        GameScene.takeDamage(CONTACT_DAMAGE[type]);
                    }
                    
                    // Types with stateFlags bit 16 take no recoil and go on moving this update.
                    if ((stateFlags & 16) == 0)
                    {
                        // The recoil is applied without the kill check of destroy, so a true
                        // result is turned into a destroy here, with sound and kill score.
                        if (hit(RECOIL_DAMAGE[type], true))
                        {
                            GameScene.killedByShot = false;
                            this.destroy(true, true);
                        }
                        // Any other enemy that touched the ship skips the rest of this update even
                        // when it survives.
                        return;
                    }
                }
            }
        }
        
        // ── State selection ──────────────────────────────────────────────────
        
        int dirMode = 0; // reaction to the player: 2 while on screen, 1 always
        int targetMode = 0; // reaction to the objective: 2 when near it, 1 always
        
        // The ship-reaction bits are tested in order, so bits 1 or 8 win over bits 2 or 16 when
        // both are present.
        if ((behaviorFlags & 9) != 0)
        {
            dirMode = this.visible ? 2 : 0;
        }
        else if ((behaviorFlags & 18) != 0)
        {
            dirMode = 1;
        }
        
        if ((behaviorFlags & 64) != 0)
        {
            // Near the objective means within a full screen width (screenWidth << 16); the check
            // in action state 3 uses half that to decide when it has arrived.
            targetMode = GameScene.isNear(GameScene.targetX, GameScene.targetY, posX, posY, GameMath.screenWidth << 16) ? 2 : 0;
        }
        else if ((behaviorFlags & 128) != 0)
        {
            targetMode = 1;
        }
        
        if ((stateFlags & 16) != 0)
        {
            switch (type)
            {
            // Type 9 starts by setting bit 8 for 6000 (about 90 updates, frame 16), during which
            // hit ignores shots, then clears it for 2000 (about 30 updates, frame 0), and repeats.
            case 9:
                phaseTimer -= 67;
                if (phaseTimer <= 0)
                {
                    if ((stateFlags & 8) != 0)
                    {
                        phaseTimer = 2000;
                        frame = 0;
                    }
                    else
                    {
                        phaseTimer = 6000;
                        frame = 16;
                    }
                    // The toggle comes after the branch, so the branch tests the phase that is
                    // ending.
                    stateFlags ^= 8;
                }
                break;
            // Type 10 uses even 2000 phases and then overrides movement by orbiting the ship.
            case 10:
                phaseTimer -= 67;
                if (phaseTimer <= 0)
                {
                    if ((stateFlags & 8) != 0)
                    {
                        phaseTimer = 2000;
                        frame = 0;
                    }
                    else
                    {
                        phaseTimer = 2000;
                        frame = 16;
                    }
                    stateFlags ^= 8;
                }
                
                {
                    int idx = 0;
                    int sa = 0;
                    int sb = 0;
                    
                    // Set to 134 so the 67 subtracted below never reaches zero, keeping type 10
                    // out of the move-step selection entirely.
                    moveTimer = 134;
                    
                    if (angleIndex < 256)
                    {
                        angleIndex += 1;
                    }
                    else
                    {
                        angleIndex = 0;
                    }
                    
                    // Circle around the player
                    idx = angleIndex << 16;
                    sa = GameMath.cos(idx);
                    sb = GameMath.sin(idx);
                    posX = sa * (radius + radius << 8);
                    posX >>= 8;
                    posY = sb * (radius + radius << 8);
                    posY >>= 8;
                    posX += GameScene.shipX;
                    posY += GameScene.shipY;
                    posX = GameScene.wrapX(posX);
                    posY = GameScene.wrapY(posY);
                    
                    if (spinTimer >= 0)
                    {
                        spinTimer -= 67;
                        if (spinTimer <= 0)
                        {
                            // When spinTimer runs out the shot aims at the ship's current position
                            // and the weapon alternates between variants 4 and 5 on each volley.
                            idx = GameMath.angleTo(GameScene.relX(posX), GameScene.relY(posY), GameScene.relX(GameScene.shipX), GameScene.relY(GameScene.shipY)) << 1;
                            idx &= 31;
                            spinTimer = reloadTime;
                            
                            if (variant == 4)
                            {
                                variant = 5;
                            }
                            else
                            {
                                variant = 4;
                            }
                            
                            fireWeapon(idx);
                        }
                    }
                    else
                    {
                        spinTimer = reloadTime;
                    }
                    break;
                }
                
            // Type 11 alternates 7000-long phases: while bit 8 is set it halts (action state 4)
            // and ignores shots, and when it clears it resumes chasing the ship (action state 1).
            case 11:
                phaseTimer -= 67;
                if (phaseTimer <= 0)
                {
                    if ((stateFlags & 8) != 0)
                    {
                        phaseTimer = 7000;
                        frame = 0;
                        actionState = 1;
                    }
                    else
                    {
                        phaseTimer = 7000;
                        frame = 16;
                        actionState = 4;
                    }
                    stateFlags ^= 8;
                }
                break;
            }
        }
        
        moveTimer -= 67;
        
        // Steering is chosen only when moveTimer expires, so a chosen action persists for
        // moveDelay, burstTime or altTime.
        if (moveTimer <= 0)
        {
            moveTimer = moveDelay;
            
            // Without the bit 16 flag the state falls back to wandering unless a rule below picks
            // another; phase-driven types keep the state their phase logic set.
            if ((stateFlags & 16) == 0)
            {
                actionState = 0;
            }
            
            // A hit since the last move step is consumed here, even when no burst follows.
            if ((stateFlags & 2) != 0)
            {
                stateFlags &= ~2;
                
                // The burst clears both reaction modes, so no steering rule below overrides it and
                // the firing check later in this update is skipped; the burst lasts burstTime.
                if ((behaviorFlags & 36) != 0)
                {
                    dirMode = 0;
                    targetMode = 0;
                    actionState = (behaviorFlags & 32) != 0 ? (short) 1 : (short) 2;
                    moveTimer = burstTime;
                    
                    // Type 8 changes permanently after its first burst: it starts chasing always
                    // (behaviorFlags 24) at minMomentum 458752, which becomes its new speed floor.
                    if (type == 8)
                    {
                        behaviorFlags = 24;
                        minMomentum = 458752;
                        momentum = minMomentum;
                        frame = 16;
                    }
                }
            }
            
            // actionState: 0 wander, 1 toward player, 2 away from player, 3 toward objective, 4 halt
            if (actionState != 4)
            {
                // Rules in order of priority: a visible ship, then a near objective, then an
                // always-on ship reaction, then an always-on objective; a halted enemy (state 4)
                // is never reassigned.
                if ((dirMode + targetMode) > 0)
                {
                    // With stateFlags bit 4 the chase also switches to altMomentum for altTime,
                    // e.g. type 3 gets 262144 for 2000; the drag below then pulls momentum back
                    // toward minMomentum.
                    if (dirMode == 2)
                    {
                        actionState = (behaviorFlags & 8) != 0 ? (short) 1 : (short) 2;
                        
                        if ((stateFlags & 4) != 0)
                        {
                            momentum = altMomentum;
                            moveTimer = altTime;
                        }
                    }
                    else if (targetMode == 2)
                    {
                        actionState = 3;
                    }
                    else if (dirMode == 1)
                    {
                        actionState = (behaviorFlags & 16) != 0 ? (short) 1 : (short) 2;
                    }
                    else if (targetMode == 1)
                    {
                        actionState = 3;
                    }
                }
            }
            
            // The timer falls only on move steps, so 4000 lasts about 60 steps: 120 updates with
            // moveDelay 100, 180 with 200.
            if (turnTimer > 0)
            {
                turnTimer -= 67;
                
                if (turnTimer <= 0)
                {
                    turnTimer = 0;
                }
                else if ((actionState == 1 || actionState == 3) && (stateFlags & 16) == 0)
                {
                    actionState = 0;
                }
            }
            
            // Angles from angleTo are shifted left by one to match the 32-step direction scale;
            // wandering instead nudges the angle by a small random step and masks it to 0..31.
            switch (actionState)
            {
            case 0:
                angle += -4 + GameMath.random(10);
                angle &= 31;
                break;
                
            case 1:
                if (this.visible)
                {
                    // A visible enemy aims from its screen position toward the focus point; an
                    // off-screen one uses world positions converted with relX/relY toward the
                    // ship.
                    angle = GameMath.angleTo(screenX, screenY, GameMath.focusX, GameMath.focusY) << 1;
                }
                else
                {
                    angle = GameMath.angleTo(GameScene.relX(posX), GameScene.relY(posY), GameScene.relX(GameScene.shipX), GameScene.relY(GameScene.shipY)) << 1;
                }
                break;
                
            case 2:
                if (this.visible)
                {
                    angle = GameMath.angleTo(GameMath.focusX, GameMath.focusY, screenX, screenY) << 1;
                }
                else
                {
                    angle = GameMath.angleTo(GameScene.relX(GameScene.shipX), GameScene.relY(GameScene.shipY), GameScene.relX(posX), GameScene.relY(posY)) << 1;
                }
                break;
                
            case 3:
                // Within half a screen width of the objective the enemy stops seeking and either
                // flees a visible ship or wanders; farther away it heads toward the objective.
                if (GameScene.isNear(GameScene.targetX, GameScene.targetY, posX, posY, GameMath.screenWidth << 15))
                {
                    if (dirMode == 2)
                    {
                        actionState = 2;
                    }
                    else
                    {
                        actionState = 0;
                    }
                }
                else
                {
                    angle = GameMath.angleTo(GameScene.relX(posX), GameScene.relY(posY), GameScene.relX(GameScene.targetX), GameScene.relY(GameScene.targetY)) << 1;
                }
                break;
                
            case 4:
                angle = 0;
                break;
            }
        }
        
        // With gradual turning, direction moves one step toward angle per update; without it,
        // direction snaps to angle.
        if ((stateFlags & 1) != 0)
        {
            if (angle - direction > 16 || direction - angle > 16)
            {
                angle += 16;
                angle &= 31;
            }
            
            if (angle < direction)
            {
                direction -= 1;
            }
            else if (angle > direction)
            {
                direction += 1;
            }
            
            angle &= 31;
        }
        else
        {
            direction = angle;
        }
        
        // Firing needs a visible ship or a near objective; otherwise, and always for reloadTime
        // -1, the timer is held at its reload value.
        if (fireTimer >= 0 && (dirMode == 2 || targetMode == 2))
        {
            fireTimer -= 67;
            
            if (fireTimer <= 0)
            {
                int idx = 0;
                
                // Objective fire needs stationState 0 and a near objective; if the ship is also
                // visible it is chosen on a coin flip.
                if (GameScene.stationState == 0 && targetMode == 2 && (dirMode == 0 || GameMath.random(2) == 0))
                {
                    idx = GameMath.angleTo(GameScene.relX(posX), GameScene.relY(posY), GameScene.relX(GameScene.targetX), GameScene.relY(GameScene.targetY)) << 1;
                }
                else if (this.visible)
                {
                    idx = GameMath.angleTo(screenX, screenY, GameMath.focusX, GameMath.focusY) << 1;
                }
                else
                {
                    idx = GameMath.angleTo(GameScene.relX(posX), GameScene.relY(posY), GameMath.focusX, GameMath.focusY) << 1;
                }
                
                // Shots spread by up to one step either side of the aim before wrapping to 0..31.
                idx += -1 + GameMath.random(3);
                idx &= 31;
                
                fireTimer = reloadTime;
                
                fireWeapon(idx);
            }
        }
        else
        {
            fireTimer = reloadTime;
        }
        
        // Momentum decays every update and is clamped at minMomentum, e.g. type 0 after a
        // knockback to 196608 loses 17152 per update and reaches its floor 98304 after 6 updates.
        momentum -= drag * 536;
        
        if (momentum < minMomentum)
        {
            momentum = minMomentum;
        }
        
        int m = momentum;
        
        // While GameScene.boostTimer is positive, enemies move at half speed; momentum itself is
        // unchanged.
        if (GameScene.boostTimer > 0)
        {
            m >>= 1;
        }
        
        if (actionState != 4)
        {
            // Step size is dirX/dirY times momentum >> 8; a halted enemy keeps its position.
            posX += GameMath.dirX[direction] * (m >> 8);
            posY += GameMath.dirY[direction] * (m >> 8);
            posX = GameScene.wrapX(posX);
            posY = GameScene.wrapY(posY);
        }
        
        switch (animMode)
        {
        case 1:
            // Wraps by subtracting the cycle length, e.g. frameCount 5 wraps at 80, so with step 4
            // a frame of 80 becomes 0.
            frame += animStep;
            if (frame >> 4 >= frameCount)
            {
                frame -= frameCount << 4;
            }
            break;
            
        case 2:
            // Maps direction onto 16 frames offset by 11, e.g. frameCount 16 and direction 8 give
            // (4 + 11) % 16 = 15, frame 240; with frameCount 1 the result is always 11.
            frame = (short) ((direction / (32 / frameCount) + 11) % 16 << 4);
            break;
        }
    }
    
    /**
     * Fires the pattern chosen by variant from the enemy's position, taking a free slot per shot,
     * and plays the variant's sound only when the enemy is visible.
     */
    private void fireWeapon(int dir)
    {
        int i = 0;
        int slot = 0;
        int sound = 0;
        int damage = SHOT_DAMAGE[variant];
        
        // Variants 0, 2, 4, 5 and 7 fire one shot along dir; 1, 3 and 6 fire fixed rings that
        // ignore dir.
        switch (variant)
        {
        case 0:
            if ((i = GameScene.findFreeSlot()) != -1)
            {
                fireTimer = reloadTime;
                GameScene.fireWeaponSlot(i, 7, damage, 2, posX, posY, dir);
                
                if (this.visible)
                {
                    sound = 3;
                }
            }
            break;
            
        // Four shots at directions 4, 12, 20 and 28; any that find no free slot are dropped.
        case 1:
            for (i = 4; i < 32; i += 8)
            {
                if ((slot = GameScene.findFreeSlot()) != -1)
                {
                    GameScene.fireWeaponSlot(slot, 7, damage, 2, posX, posY, i);
                }
            }
            
            if (this.visible)
            {
                sound = 3;
            }
            break;
            
        case 2:
            if ((i = GameScene.findFreeSlot()) != -1)
            {
                fireTimer = reloadTime;
                GameScene.fireWeaponSlot(i, 8, damage, 2, posX, posY, dir);
                
                if (this.visible)
                {
                    sound = 13;
                }
            }
            break;
            
        // Eight shots, one every 4 steps around the full circle.
        case 3:
            for (i = 0; i < 32; i += 4)
            {
                if ((slot = GameScene.findFreeSlot()) != -1)
                {
                    GameScene.fireWeaponSlot(slot, 7, damage, 2, posX, posY, i);
                }
            }
            
            if (this.visible)
            {
                sound = 14;
            }
            break;
            
        case 4:
            if ((i = GameScene.findFreeSlot()) != -1)
            {
                fireTimer = reloadTime;
                GameScene.fireWeaponSlot(i, 7, damage, 2, posX, posY, dir);
                
                if (this.visible)
                {
                    sound = 3;
                }
            }
            break;
            
        case 5:
            if ((i = GameScene.findFreeSlot()) != -1)
            {
                fireTimer = reloadTime;
                GameScene.fireWeaponSlot(i, 8, damage, 2, posX, posY, dir);
                
                if (this.visible)
                {
                    sound = 13;
                }
            }
            break;
            
        // The ring spacing is 2, 4 or 6 steps, giving 16, 8 or 6 shots.
        case 6:
            int r = GameMath.random(3) << 1;
            for (i = 0; i < 32; i += 2 + r)
            {
                if ((slot = GameScene.findFreeSlot()) != -1)
                {
                    GameScene.fireWeaponSlot(slot, 7, damage, 2, posX, posY, i);
                }
            }
            
            if (this.visible)
            {
                sound = 14;
            }
            break;
            
        case 7:
            if ((i = GameScene.findFreeSlot()) != -1)
            {
                fireTimer = reloadTime;
                GameScene.fireWeaponSlot(i, 8, damage, 2, posX, posY, dir);
                
                if (this.visible)
                {
                    sound = 13;
                }
            }
            break;
        }
        
        // Sound 0 means nothing to play, as when the enemy was off screen or a single shot found
        // no slot.
        if (sound != 0)
        {
            GameMath.sound.play((byte) sound, 128, 1);
        }
    }
    
    private boolean inRange()
    {
        return GameScene.isNear(posX, posY, GameScene.shipX, GameScene.shipY, range);
    }
    
    /**
     * Applies a shot or recoil, returning true when the caller should destroy the enemy; it never
     * calls destroy itself.
     */
    public final boolean hit(int damage, boolean showScore)
    {
        // With stateFlags bit 8 set the hit is ignored: no particle, no score and no hit flag.
        if ((stateFlags & 8) != 0)
        {
            return false;
        }
        else
        {
            int slot;
            
            if ((slot = GameScene.findFreeParticle()) != -1)
            {
                GameScene.spawnParticle(slot, 0, posX, posY, 0, 0, 8);
            }
            
            // Phase-driven types lose exactly one health per hit whatever the damage, so boss
            // health is a hit count; optionFlags bit 64 kills them in one hit.
            if ((stateFlags & 16) != 0)
            {
                health--;
                
                if (health <= 0 || (GameScene.optionFlags & 64) != 0)
                {
                    return true;
                }
            }
            else
            {
                // Other types lose the full damage, clamped to 0 on death; optionFlags bit 32
                // kills in one hit.
                health -= damage;
                
                if (health <= 0 || (GameScene.optionFlags & 32) != 0)
                {
                    health = 0;
                    return true;
                }
            }
            
            // Each non-fatal hit speeds type 1's animation by 6 per update.
            if (type == 1)
            {
                animStep += 6;
            }
            
            if (showScore)
            {
                GameScene.score += HIT_SCORES[type] * GameScene.activeFactor;
            }
            
            // Bit 2 makes the next move step start a burst for enemies with behaviorFlags 4 or 32.
            stateFlags |= 2;
            GameMath.sound.play((byte) 5, 128, 1);
        }
        
        return false;
    }
    
    /**
     * Removes the enemy from the scene, optionally scoring and sounding, bursts particles, and may
     * drop a special item before asking the scene for a new wave.
     */
    public final void destroy(boolean playSound, boolean awardScore)
    {
        int slot = 0;
        int i = 0;
        
        // state 0 also marks the object as reusable; posX/posY are kept so the particles below
        // start at the death point.
        GameScene.removeEnemy(this.slot);
        
        state = 0;
        visible = false;
        
        if (awardScore)
        {
            GameScene.score += KILL_SCORES[type] * GameScene.activeFactor;
        }
        
        if (playSound)
        {
            GameMath.sound.play((byte) 4, 128, 1);
        }
        
        if ((slot = GameScene.findFreeParticle()) != -1)
        {
            GameScene.spawnParticle(slot, 0, posX, posY, 0, 0, 8);
        }
        
        // Up to 12 debris particles with velocities from -10 plus a random value, shifted into
        // 16.16; the loop ends early in effect when no particle slot is free.
        for (i = 0; i < 12; i++)
        {
            if ((slot = GameScene.findFreeParticle()) != -1)
            {
                GameScene.spawnParticle(slot, 1, posX, posY, -10 + GameMath.random(20) << 16, -10 + GameMath.random(20) << 16, 0);
            }
        }
        
        // Only enemies without stateFlags bit 16 can drop a special, with a 1-in-12 chance.
        if ((stateFlags & 16) == 0)
        {
            if (GameMath.random(12) == 0)
            {
                GameScene.spawnSpecial(posX, posY);
            }
        }
        
        // The wave request runs on every death, scored or not.
        GameScene.spawnWave();
    }
    
    /**
     * Moves the enemy by the focus offset on each axis, away from the focus on whichever side it
     * already lies, then refreshes its screen coordinates.
     */
    public final void displace()
    {
        if (GameScene.relX(posX) < GameMath.focusX)
        {
            posX -= GameMath.focusX << 16;
        }
        else
        {
            posX += GameMath.focusX << 16;
        }
        
        if (GameScene.relY(posY) < GameMath.focusY)
        {
            posY -= GameMath.focusY << 16;
        }
        else
        {
            posY += GameMath.focusY << 16;
        }
        
        screenX = GameScene.relX(posX);
        screenY = GameScene.relY(posY);
    }
    
    /**
     * Pushes the enemy straight away from the focus point with its burst speed for burstTime;
     * needs screenX/screenY from a recent draw.
     */
    public final void knockBack()
    {
        int sound = 0;
        
        direction = angle = GameMath.angleTo(GameMath.focusX, GameMath.focusY, screenX, screenY) << 1;
        momentum = burstMomentum;
        moveTimer = burstTime;
        
        sound = 15;
        
        switch (type)
        {
        case 13:
            angle = direction;
            break;
            
        default:
            // While GameScene.circling is set, other types are pushed at double speed, e.g. type 0
            // gets 393216 instead of 196608.
            if (GameScene.circling)
            {
                momentum <<= 1;
            }
            break;
        }
        
        GameMath.sound.play((byte) sound, 128, 1);
    }
    
    /**
     * Draws the current frame and records whether it appeared on screen, which the next update
     * uses for ship reactions and aiming.
     */
    public final void draw(Graphics g)
    {
    	// drawSprite leaves the on-screen coordinates in GameScene.hitX/hitY, which are copied
    	// only when the sprite was drawn.
    	visible = GameScene.drawSprite(g, spriteBase + (frame >> 4), posX, posY);
        if (visible)
        {
            screenX = GameScene.hitX;
            screenY = GameScene.hitY;
            
            // The first time a type 1 enemy is seen, unlock bit 128 is set and a popup is queued;
            // the flag prevents it from repeating.
            if (type == 1)
            {
                if ((GameState.unlockFlags & 128) == 0)
                {
                    GameState.unlockFlags |= 128;
                    GameScene.popupMessage = 86;
                    GameScene.popupType = 1;
                    GameScene.popupTimer = 300;
                }
            }
        }
    }
}
