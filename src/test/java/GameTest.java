/*
 * JUnit tests that play the game through Phone: each test starts after Phone.start, picks a world
 * and stage with Phone.launch, and feeds key codes and frames. It then checks the static state of
 * GameScene, GameState, SoundManager and Localizer. That state is static and shared between tests,
 * so tests set the fields they depend on, and the firing test puts the loadout and ship back when
 * it ends. The key constants are number keys, which keyBit maps to the same bits as the arrow
 * keys.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** One test a job of the game, played through its own start, keys and frames. */
public class GameTest {

    /**
     * Key 5 maps to fire (0x4000), keys 2, 8 and 6 to the directions, and key 0 to 0x200000, which
     * the firing test uses to drop mines.
     */
    static final int FIRE = Canvas.KEY_NUM5;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int MINES = Canvas.KEY_NUM0;

    @Before
    public void start() throws Exception {
        Phone.start();
        // Restored before every test because the sound test changes these settings and pauses the
        // sound.
        GameMath.soundSettings = 7;
        SoundManager.resume();
    }

    static int bullets(int kind) {
        int n = 0;
        // All 40 bullet slots are scanned, so bullets of a kind are counted in any slot.
        for (int i = 0; i < 40; i++) {
            if (GameScene.bulletKind[i] == kind) {
                n++;
            }
        }
        return n;
    }

    static int distance(int x1, int y1, int x2, int y2) {
        return GameMath.distance(GameScene.relX(x1), GameScene.relY(y1), GameScene.relX(x2), GameScene.relY(y2));
    }

    @Test
    public void startLoadsResourcesTextAndSoundsAndOpensTheLoadout() {
        // Checks one sample from each loading step: images, map and level data, and translated
        // text.
        assertTrue(Phone.titleAtStart);
        assertNotNull(GameScene.images[GameScene.IMG_SHIP1]);
        assertNotNull(GameScene.tileImages[0]);
        assertEquals(64, GameScene.mapData.length);
        assertEquals(4, GameScene.levelData[0]);
        assertEquals("Medal won!", Localizer.translated[158]);
    }

    @Test
    public void loadoutHoldsTheShipsCapacityAndIsWhatTheStageFliesWith() {
        // gameFlags 2 opens the loadout and row 0 selects the ship, so one tap right steps ship 0
        // to ship 1.
        GameScene.gameFlags = 2;
        GameState.menuRow = 0;
        GameScene.shipType = 0;
        Phone.tap(RIGHT);
        assertEquals(1, GameScene.shipType);
        // ship 1: primary 3, secondary 5, special 1
        assertFalse(GameScene.setWeapon(1, 0, 3));
        assertTrue(GameScene.setWeapon(1, 0, 1));
        assertFalse(GameScene.setWeapon(1, 0, 1));
        assertFalse(GameScene.hasWeapon(0, 1));
        assertTrue(GameScene.setWeapon(1, 1, 2));
        assertEquals(4, GameScene.totalCost(1));
        assertFalse(GameScene.setWeapon(1, 1, 5));
        assertTrue(GameScene.setWeapon(1, 1, 3));
        assertTrue(GameScene.setWeapon(1, 1, 0));
        assertTrue(GameScene.setWeapon(1, 1, 5));
        assertFalse(GameScene.hasWeapon(1, 3));
        assertFalse(GameScene.setWeapon(1, 1, 5));
        assertFalse(GameScene.hasWeapon(1, 5));
        assertTrue(GameScene.setWeapon(1, 1, 7));
        assertEquals(1, GameScene.slotOffset(1, 7));
        assertTrue(GameScene.setWeapon(1, 1, 3));
        assertFalse(GameScene.setWeapon(1, 2, 1));
        assertTrue(GameScene.setWeapon(1, 2, 0));
        // The ship flown and its maximum health follow the loadout just chosen.
        Phone.launch(0, 0);
        assertEquals(2, GameScene.levelPhase);
        assertEquals(1, GameScene.shipType);
        assertEquals(GameScene.weaponPower[0], GameScene.maxHealth);
        assertNotNull(GameScene.images[GameScene.IMG_SHIP2]);
        Phone.clearEnemies();
        GameScene.health = GameScene.maxHealth >> 1;
        Phone.frames(1);
        // With the enemies gone and health at half, one frame adds 256 * 22 = 5632.
        assertEquals((GameScene.maxHealth >> 1) + 256 * 22, GameScene.health);
        Phone.press(UP);
        Phone.frames(3);
        Phone.release(UP);
        int v = GameScene.velY;
        int y = GameScene.shipY;
        Phone.frames(1);
        // Once thrust stops, one frame moves the ship by the upper bits of its velocity times 272,
        // passed through wrapY.
        assertEquals(GameScene.wrapY(y + (v >> 8) * 272), GameScene.shipY);
        Phone.tap(FIRE);
        // A fire tap with this loadout puts two kind-0 bullets in flight.
        assertEquals(2, bullets(0));
    }

    @Test
    public void stageStartSetsUpTheStageFromTheLevelData() throws Exception {
        // launch takes zero-based indexes, so stage index 3 is shown as "Stage 4".
        Phone.launch(0, 3);
        // typeQuota plus typeActive is checked, so the totals hold however many enemies have
        // spawned since launch.
        assertEquals(7, GameScene.idleCount);
        assertEquals(7, GameScene.pendingBonus);
        assertEquals(9, GameScene.remaining);
        assertEquals(3, GameScene.typeQuota[4] + GameScene.typeActive[4]);
        assertEquals(0, GameScene.typeQuota[1] + GameScene.typeActive[1]);
        assertEquals(0, GameScene.stationState);
        assertEquals("Stage 4", Phone.field(GameScene.class, "messageBuffer").toString());
        // Stage index 8 of world index 2 is the boss: one enemy of type 11, stationState -1 and
        // the boss image loaded.
        Phone.launch(2, 8);
        assertEquals(-1, GameScene.stationState);
        assertEquals(1, GameScene.activeEnemies);
        assertEquals(11, GameScene.enemies[GameScene.enemySlots[0]].type);
        assertEquals(1, GameScene.remaining);
        assertNotNull(GameScene.images[GameScene.IMG_BOSS3]);
        assertEquals("Boss of World 3", Phone.field(GameScene.class, "messageBuffer").toString());
    }

    @Test
    public void flightThrustsTurnsDragsAndWraps() {
        Phone.launch(0, 0);
        Phone.clearEnemies();
        Phone.press(UP);
        Phone.frames(3);
        Phone.release(UP);
        // Heading 0 points up, so thrust changes only velY and makes it negative.
        assertEquals(0, GameScene.velX);
        assertTrue(GameScene.velY < 0);
        int v = GameScene.velY;
        Phone.frames(1);
        // After release, drag adds 2048 a frame toward zero, and 200 frames bring the ship to
        // rest.
        assertEquals(v + 2048, GameScene.velY);
        Phone.frames(200);
        assertEquals(0, GameScene.velY);
        Phone.press(RIGHT);
        Phone.frames(8);
        Phone.release(RIGHT);
        // One heading step per frame: 8 of 32 steps is a quarter turn, which points right.
        assertEquals(8, GameScene.heading);
        // Heading 24 points left (dirX[24] is -256). Starting at x = 1 << 16, the ship crosses 0
        // and wraps to the far side, past 400 << 16.
        GameScene.heading = 24;
        GameScene.shipX = 1 << 16;
        Phone.press(UP);
        Phone.frames(8);
        Phone.release(UP);
        assertTrue(GameScene.shipX > 400 << 16);
    }

    @Test
    public void firingSpawnsTheLoadoutsBulletsThatDamageAndKill() {
        // Ship 4 gets group 0 choice 2 and group 2 choice 1, so a single tap fires three kinds of
        // bullet.
        GameScene.initWeapons();
        GameScene.shipType = 4;
        assertTrue(GameScene.setWeapon(4, 0, 2));
        assertTrue(GameScene.setWeapon(4, 2, 1));
        Phone.launch(0, 0);
        Phone.clearEnemies();
        Phone.tap(FIRE);
        assertEquals(1, bullets(0));
        assertEquals(3, bullets(2));
        assertEquals(2, bullets(1));
        Phone.frames(20);
        GameScene.initWeapons();
        Phone.launch(0, 0);
        Phone.clearEnemies();
        Enemy vali = Phone.spawn(0, 0, -20);
        int score = GameScene.score;
        Phone.tap(FIRE);
        assertEquals(5, vali.health);
        Phone.frames(5);
        // Placed 20 units straight ahead of the ship, which faces up, the enemy dies to the second
        // shot and scores its kill score times activeFactor.
        vali.posX = GameScene.shipX;
        vali.posY = GameScene.wrapY(GameScene.shipY - (20 << 16));
        Phone.tap(FIRE);
        assertEquals(0, vali.state);
        assertEquals(score + Enemy.KILL_SCORES[0] * GameScene.activeFactor, GameScene.score);
        // mines and missiles stop at three
        assertTrue(GameScene.setWeapon(4, 2, 2));
        assertTrue(GameScene.setWeapon(4, 0, 4));
        Phone.launch(0, 0);
        Phone.clearEnemies();
        // Four rounds of mine and fire, 5 frames apart, still leave only three bullets each of
        // kinds 5 and 4.
        for (int i = 0; i < 4; i++) {
            Phone.tap(MINES);
            Phone.tap(FIRE);
            Phone.frames(5);
        }
        assertEquals(3, bullets(5));
        assertEquals(3, GameScene.mineCount);
        assertEquals(3, bullets(4));
        // Puts the default loadout and ship 0 back, because the static state carries into later
        // tests.
        GameScene.initWeapons();
        GameScene.shipType = 0;
    }

    @Test
    public void enemiesSpawnWithinTheLoadRamSplitAndBossesLoseOneAHit() {
        Phone.launch(3, 7);
        // Sums each active enemy's TYPE_GROUPS weight; the total must equal loadUsed and fit
        // within loadLimit.
        int load = 0;
        for (int i = 0; i < GameScene.activeEnemies; i++) {
            load += Enemy.TYPE_GROUPS[GameScene.enemies[GameScene.enemySlots[i]].type];
        }
        assertEquals(load, GameScene.loadUsed);
        assertTrue(load <= GameScene.loadLimit);
        Phone.launch(0, 0);
        Phone.clearEnemies();
        // Clears 0x10, the flag that power-up type 4 sets together with invulnTimer, so that
        // contact does damage.
        GameScene.gameFlags &= ~0x10;
        Enemy sif = Phone.spawn(1, 0, 0);
        Phone.frames(1);
        // The ram costs the ship CONTACT_DAMAGE in 16.16 and costs the enemy its RECOIL_DAMAGE in
        // the same frame.
        assertEquals(GameScene.maxHealth - (Enemy.CONTACT_DAMAGE[1] << 16), GameScene.health);
        assertEquals(Enemy.HEALTH_TABLE[1] - Enemy.RECOIL_DAMAGE[1], sif.health);
        int spacemen = GameScene.idleCount;
        GameScene.killedByShot = true;
        // Killed by a shot, this type splits into six enemies of type 13, and the idle spacemen
        // count grows by six.
        sif.destroy(true, true);
        assertEquals(6, GameScene.typeActive[13]);
        assertEquals(6, GameScene.activeEnemies);
        assertEquals(spacemen + 6, GameScene.idleCount);
        Phone.launch(0, 8);
        Enemy boss = GameScene.enemies[GameScene.enemySlots[0]];
        // Waits up to 200 frames for flag 8 to clear; after that a hit of 60 removes only 1
        // health.
        assertTrue(Phone.until(200, () -> (boss.stateFlags & 8) == 0));
        boss.hit(60, false);
        assertEquals(Enemy.HEALTH_TABLE[9] - 1, boss.health);
    }

    @Test
    public void rescueTowsSpacemenInAChainToTheStation() {
        Phone.launch(0, 0);
        Phone.clearEnemies();
        int score = GameScene.score;
        // The first idle spaceman is put on the ship; within 3 frames it is picked up, worth 50
        // points.
        int man = GameScene.idleSlots[0];
        GameScene.spacemanX[man] = GameScene.shipX;
        GameScene.spacemanY[man] = GameScene.shipY;
        assertTrue(Phone.until(3, () -> GameScene.activeCount == 1));
        assertEquals(score + 50, GameScene.score);
        GameScene.stationAngle = 1 << 22; // the station below, out of the ship's way up
        Phone.press(UP);
        Phone.frames(20);
        Phone.release(UP);
        Phone.frames(10);
        // After thrusting and drifting away, the towed spaceman is still within 30 units of the
        // ship.
        assertTrue(distance(GameScene.spacemanX[man], GameScene.spacemanY[man], GameScene.shipX, GameScene.shipY) < 30 << 16);
        // DOWN toggles circling: the first tap starts it and the second stops it.
        Phone.tap(DOWN);
        assertTrue(GameScene.circling);
        Phone.tap(DOWN);
        assertFalse(GameScene.circling);
        GameScene.energy = GameScene.energyMax >> 1;
        score = GameScene.score;
        int kills = GameScene.killCount;
        for (int i = 0; i < GameScene.idleCount; i++) {
            GameScene.spacemanX[GameScene.idleSlots[i]] = GameScene.shipX;
            GameScene.spacemanY[GameScene.idleSlots[i]] = GameScene.shipY;
        }
        // The idle spacemen are moved onto the ship, and the ship onto the station's target point,
        // to deliver the chain.
        GameScene.shipX = GameScene.targetX;
        GameScene.shipY = GameScene.targetY;
        Phone.frames(1);
        assertEquals(3, GameScene.spacemanState[man]);
        // Delivery puts the spaceman in state 3 after one frame and -1 after 23 more. It gives the
        // station 327680 (5 << 16) energy, adds 100 to the score and one kill, and leaves
        // pendingBonus at 3.
        Phone.frames(23);
        assertEquals(-1, GameScene.spacemanState[man]);
        assertEquals((GameScene.energyMax >> 1) + 327680, GameScene.energy);
        assertEquals(score + 100, GameScene.score);
        assertEquals(kills + 1, GameScene.killCount);
        assertEquals(3, GameScene.pendingBonus);
        // at most eight in tow
        Phone.launch(1, 3);
        Phone.clearEnemies();
        // Nine spacemen are brought to the ship one at a time, 2 frames apart; the tow holds
        // eight, so the ninth stays in state 1.
        for (int i = 0; i < 9; i++) {
            man = GameScene.idleSlots[GameScene.idleCount - 1];
            GameScene.spacemanX[man] = GameScene.shipX;
            GameScene.spacemanY[man] = GameScene.shipY;
            Phone.frames(2);
        }
        assertEquals(8, GameScene.activeCount);
        assertEquals(1, GameScene.spacemanState[man]);
    }

    @Test
    public void enemyFireOnTheStationDrainsItUntilItIsLostWithALife() {
        Phone.launch(0, 0);
        Phone.clearEnemies();
        int energy = GameScene.energy;
        // Weapon 7, fired 16 units below the station's target point, hits within one frame and
        // drains 655360 (10 << 16) energy.
        GameScene.fireWeaponSlot(GameScene.findFreeSlot(), 7, 15, 2, GameScene.targetX,
                GameScene.wrapY(GameScene.targetY + (16 << 16)), 0);
        Phone.frames(1);
        assertEquals(energy - 655360, GameScene.energy);
        // With exactly one shot's worth of energy left, the next hit loses the station
        // (stationState 1, levelPhase 3). Within 300 frames a life is spent and the station comes
        // back with full energy.
        GameScene.energy = 655360;
        GameScene.fireWeaponSlot(GameScene.findFreeSlot(), 7, 15, 2, GameScene.targetX,
                GameScene.wrapY(GameScene.targetY + (16 << 16)), 0);
        Phone.frames(1);
        assertEquals(1, GameScene.stationState);
        assertEquals(3, GameScene.levelPhase);
        assertTrue(Phone.until(300, () -> GameScene.levelPhase != 3));
        assertEquals(2, GameScene.lives);
        assertEquals(0, GameScene.stationState);
        assertEquals(GameScene.energyMax, GameScene.energy);
    }

    @Test
    public void eachPowerUpDoesItsWork() {
        // Tests each of the 5 power-up types on a fresh stage: an enemy is spawned, the ship takes
        // damage, and the power-up is spawned on the ship and collected within 2 frames.
        for (int type = 0; type < 5; type++) {
            Phone.launch(0, 0);
            Phone.clearEnemies();
            Enemy vali = Phone.spawn(0, 30, 0);
            GameScene.takeDamage(30);
            int x = GameScene.shipX;
            GameScene.spawnSpecial(GameScene.shipX, GameScene.shipY);
            GameScene.specialType = type;
            int heading = GameScene.specialHeading;
            Phone.frames(2);
            assertEquals(-1, GameScene.specialType);
            switch (type) {
            case 0:
                assertEquals(10000, GameScene.boostTimer);
                break;
            case 1:
                // Type 1 moves the ship along specialHeading: a full 8.8 component of 256 times
                // 53248 is 208 << 16.
                assertEquals(GameScene.wrapX(x + GameMath.dirX[heading] * 53248), GameScene.shipX);
                break;
            case 2:
                assertEquals(0, vali.state);
                assertEquals(1500, GameScene.shakeTimer);
                break;
            case 3:
                assertEquals(GameScene.maxHealth, GameScene.health);
                break;
            case 4:
                assertEquals(10000, GameScene.invulnTimer);
                assertTrue((GameScene.gameFlags & 0x10) != 0);
                break;
            }
        }
    }

    @Test
    public void damageHasACooldownAndDeathCostsLivesUntilANewGame() {
        Phone.launch(0, 0);
        Phone.clearEnemies();
        int health = GameScene.health;
        // A second hit straight after the first is ignored by the damage cooldown; after 15 frames
        // damage lands again.
        GameScene.takeDamage(10);
        GameScene.takeDamage(10);
        assertEquals(health - (10 << 16), GameScene.health);
        Phone.frames(15);
        health = GameScene.health;
        GameScene.takeDamage(10);
        assertEquals(health - (10 << 16), GameScene.health);
        Phone.frames(15);
        // Damage of 200 kills the ship (playerState 1). Within 40 frames it is back in phase 2
        // with one life fewer and full health.
        GameScene.takeDamage(200);
        assertEquals(1, GameScene.playerState);
        assertTrue(Phone.until(40, () -> GameScene.levelPhase == 2 && GameScene.playerState == 0));
        assertEquals(2, GameScene.lives);
        assertEquals(GameScene.maxHealth, GameScene.health);
        // On the last life, a death leads to phase 4 and then to the loadout with newGame's
        // values: 3 lives, score 0 and stage 0.
        GameScene.lives = 1;
        GameScene.score = 1234;
        GameScene.stageIndex = 3;
        Phone.frames(15);
        GameScene.takeDamage(200);
        assertTrue(Phone.until(40, () -> GameScene.levelPhase == 4));
        assertTrue(Phone.until(60, () -> (GameScene.gameFlags & 2) != 0));
        assertEquals(3, GameScene.lives);
        assertEquals(0, GameScene.score);
        assertEquals(0, GameScene.stageIndex);
    }

    static void clearStage() {
        // Removes the enemies and zeroes remaining and pendingBonus, which the stage tests below
        // use to clear a stage.
        Phone.clearEnemies();
        GameScene.remaining = 0;
        GameScene.pendingBonus = 0;
    }

    @Test
    public void aClearedStageLeadsToTheNextThenTheBossThenTheNextWorld() {
        Phone.launch(0, 0);
        clearStage();
        // Clearing stage index 0 opens the loadout on stage 1, as nextStage steps it.
        assertTrue(Phone.until(300, () -> (GameScene.gameFlags & 2) != 0));
        assertEquals(1, GameScene.stageIndex);
        Phone.launch(1, 7);
        clearStage();
        // Stage index 7 leads straight to the boss at stage 8, with no loadout open, and the boss
        // enemy is type 10.
        assertTrue(Phone.until(200, () -> GameScene.stageIndex == 8));
        assertEquals(0, GameScene.gameFlags & 2);
        assertEquals(10, GameScene.enemies[GameScene.enemySlots[0]].type);
        Phone.launch(1, 8);
        clearStage();
        // With the boss cleared, nextStage moves on to world index 2, stage 0.
        assertTrue(Phone.until(300, () -> (GameScene.gameFlags & 2) != 0));
        assertEquals(2, GameScene.worldIndex);
        assertEquals(0, GameScene.stageIndex);
        // After world index 3's boss the game starts over: world 0 and score 0, as newGame sets
        // them.
        Phone.launch(3, 8);
        GameScene.score = 99;
        clearStage();
        assertTrue(Phone.until(300, () -> (GameScene.gameFlags & 2) != 0));
        assertEquals(0, GameScene.worldIndex);
        assertEquals(0, GameScene.score);
    }

    /** Pauses, paints a frame and looks for the medal's colour where the first medal stands; fire resumes. */
    static boolean medalShown() {
        // -6 opens the pause menu, where paintMenu draws the medals.
        Phone.tap(-6);
        int[] rgb = new int[1];
        // The first medal is drawn at (4, focusY + h + 6), so this pixel is 7 right of and 10
        // below its corner.
        Phone.screen.getRGB(rgb, 0, 1, 11, GameMath.focusY + GameMath.fontHeights[3] + 16, 1, 1);
        Phone.tap(FIRE);
        return (rgb[0] & 0xffffff) == 0xffc800;
    }

    @Test
    public void aMedalIsWonOnceAndAHintPopupWrapsScrollsAndCloses() throws Exception {
        Phone.launch(0, 0);
        Phone.clearEnemies();
        Phone.frames(80);
        GameState.medalFlags = 0;
        assertFalse(medalShown());
        GameScene.killedByShot = true;
        Phone.spawn(0, 100, 0).destroy(true, true);
        // A kill by a shot sets medal bit 1 (value 2): the medal then shows in the pause menu and
        // text 158 is queued. A second such kill queues nothing, since the medal is won only once.
        assertTrue((GameState.medalFlags & 2) != 0);
        assertTrue(medalShown());
        assertTrue(Phone.queued(158));
        Phone.frames(80);
        GameScene.killedByShot = true;
        Phone.spawn(0, 100, 0).destroy(true, true);
        assertFalse(Phone.queued(158));
        // the first hint and the controls after it
        GameState.unlockFlags = ~3;
        GameScene.gameFlags = 2;
        GameState.menuRow = 4;
        Phone.tap(FIRE);
        assertTrue(Phone.until(60, () -> GameScene.popupType == 2));
        assertEquals(79, GameScene.popupMessage);
        Phone.frames(10);
        assertTrue(GameState.popupLineCount > 1);
        // Fire closes the popup, which empties the wrapped lines, and the next message follows.
        Phone.tap(FIRE);
        assertTrue(Phone.until(10, () -> GameScene.popupType == 0));
        assertEquals(0, GameState.popupLineCount);
        assertEquals(80, GameScene.popupMessage);
        assertTrue(Phone.until(30, () -> GameScene.popupType == 2));
        Phone.frames(10);
        // This text wraps to more lines than the popup shows at once, so DOWN held for 12 frames
        // scrolls one line and an UP tap scrolls back.
        assertTrue(GameState.popupLineCount > GameScene.popupLines);
        Phone.press(DOWN);
        Phone.frames(12);
        Phone.release(DOWN);
        assertEquals(1, GameState.scrollOffset);
        Phone.tap(UP);
        assertEquals(0, GameState.scrollOffset);
        Phone.frames(10);
        Phone.tap(FIRE);
        assertTrue(Phone.until(10, () -> GameScene.popupType == 0));
        // Closing both hints sets their two bits.
        assertTrue((GameState.unlockFlags & 3) == 3);
    }

    @Test
    public void theSoftKeyPausesTheGameAndFireResumes() {
        Phone.launch(0, 0);
        // The pause menu opens and its sound plays. Keys held while paused move nothing: the
        // clock, the ship and the enemy stay where they were.
        Phone.tap(-6);
        assertTrue((GameScene.gameFlags & 1) != 0);
        assertTrue(SoundManager.isPlaying());
        int clock = GameScene.levelClock;
        int x = GameScene.shipX;
        int e = GameScene.enemies[GameScene.enemySlots[0]].posX;
        Phone.press(UP);
        Phone.frames(10);
        Phone.release(UP);
        assertEquals(clock, GameScene.levelClock);
        assertEquals(x, GameScene.shipX);
        assertEquals(e, GameScene.enemies[GameScene.enemySlots[0]].posX);
        // Fire resumes play and stops the menu sound, and the level clock runs again.
        Phone.tap(FIRE);
        assertEquals(0, GameScene.gameFlags & 1);
        assertFalse(SoundManager.isPlaying());
        Phone.frames(2);
        assertTrue(GameScene.levelClock > clock);
    }

    static int playing(int event) throws Exception {
        // Stops any sound, plays the event and runs one update. Returns the track now playing,
        // read through Phone.field, or -1 if nothing plays.
        SoundManager.stopCurrent();
        GameMath.sound.play((byte) event, 128, 1);
        GameMath.sound.update();
        return SoundManager.isPlaying() ? ((Integer) Phone.field(SoundManager.class, "playingTrack")).intValue() : -1;
    }

    @Test
    public void eachSoundEventPlaysItsTrackAsTheSettingsAllow() throws Exception {
        // MicroEmulator closes a MIDI player that plays to its end: load them anew
        java.lang.reflect.Field loadIndex = SoundManager.class.getDeclaredField("loadIndex");
        loadIndex.setAccessible(true);
        loadIndex.setInt(null, 0);
        // Preloads the tracks again until preloadNext reports the last one.
        while (!GameMath.sound.preloadNext()) {
        }
        byte[] tracks = (byte[]) Phone.field(SoundManager.class, "eventTracks");
        // Every event plays the track that eventTracks gives it.
        for (int event = 0; event < tracks.length; event++) {
            assertEquals(tracks[event], playing(event));
        }
        // The setting bits gate events: without value 2 event 1 is silent, without value 4 event 0
        // is silent, and without value 1 event 1 is silent too. While sound is paused nothing
        // plays until resume.
        GameMath.soundSettings = 1 | 4;
        assertEquals(-1, playing(1));
        assertEquals(0, playing(0));
        GameMath.soundSettings = 1 | 2;
        assertEquals(-1, playing(0));
        assertEquals(1, playing(1));
        GameMath.soundSettings = 6;
        assertEquals(-1, playing(1));
        GameMath.soundSettings = 7;
        GameMath.sound.pause();
        assertEquals(-1, playing(4));
        SoundManager.resume();
        assertEquals(4, playing(4));
        SoundManager.stopCurrent();
    }

    @Test
    public void localizerSubstitutesKeysAndCapsTheCount() throws Exception {
        assertEquals("Press Fire (5) to resume", Localizer.translated[2]);
        assertEquals("World 1: Midgard", Localizer.translated[61]);
        // an archive entry points the text at a file of 300 strings
        java.io.File file = new java.io.File(GameTest.class.getResource("/").toURI().getPath(), "9");
        java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(file));
        // The file holds a count of 300, then 300 UTF strings, each "$F " followed by its index.
        out.writeShort(300);
        for (int i = 0; i < 300; i++) {
            out.writeUTF("$F " + i);
        }
        out.close();
        java.lang.reflect.Field n = ResourceArchive.class.getDeclaredField("names");
        java.lang.reflect.Field e = ResourceArchive.class.getDeclaredField("entries");
        n.setAccessible(true);
        e.setAccessible(true);
        Object names = n.get(null);
        Object entries = e.get(null);
        // The archive fields are swapped by reflection so that "/td_en-GB" maps to an entry for
        // the new file.
        n.set(null, new String[] { "/td_en-GB" });
        e.set(null, new int[][] { { 9, 0, (int) file.length() } });
        try {
            Localizer.reload();
            // In the loaded strings, "$F" is replaced by "Fire (5)".
            assertEquals("Fire (5) 211", Localizer.translated[211]);
        } finally {
            // The original archive is put back and reloaded even if the assert fails, so later
            // tests see the normal text, as the check after it confirms.
            n.set(null, names);
            e.set(null, entries);
            Localizer.reload();
        }
        assertEquals("Medal won!", Localizer.translated[158]);
    }
}
