/*
 * Runs the in-level part of the game as one all-static scene. It loads sprite sheets and level
 * data, steps every actor once per update call and draws them in a fixed layer order in paint.
 * Positions are 16.16 fixed point inside a 416-pixel square world that wraps on both axes, so
 * distance tests, camera offsets and radar arrows all fold differences across the seam. Update
 * drives the level phases, the player ship, the orbiting station, the rescuable spacemen, the
 * pooled bullets and particles and the Enemy pool. Paint reads the same shared fields and writes
 * back visibility flags (spacemanOnScreen, stationVisible, specialVisible) that the next update
 * relies on. GameState supplies menus, unlock and medal flags and stage changes; GameMath supplies
 * keys, direction tables, random numbers and screen metrics.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The big gameplay scene: state, player ship, enemies, projectiles, particles and rendering. */
public final class GameScene {

    // ===== Image manifest =====

    private static short imageCounter = 0;
    /**
     * Every IMG_ id doubles as an index into imagePaths and images, so this order must match the
     * path array entry for entry: IMG_SHIP1 is 0 and IMG_BACKGROUND is 40.
     */
    public static final short IMG_SHIP1 = imageCounter++;
    public static final short IMG_BUBBLE = imageCounter++;
    public static final short IMG_SPACEMAN = imageCounter++;
    public static final short IMG_SHIP2 = imageCounter++;
    public static final short IMG_SHIP3 = imageCounter++;
    public static final short IMG_SHIP4 = imageCounter++;
    public static final short IMG_SHIP5 = imageCounter++;
    public static final short IMG_SHIP_ICONS = imageCounter++;
    public static final short IMG_BULLETS = imageCounter++;
    public static final short IMG_SUPER_SHOT = imageCounter++;
    public static final short IMG_SEEKER = imageCounter++;
    public static final short IMG_MISSILE = imageCounter++;
    public static final short IMG_MINES = imageCounter++;
    public static final short IMG_POWERUPS = imageCounter++;
    public static final short IMG_INVINCIBLE = imageCounter++;
    public static final short IMG_PARTICLES = imageCounter++;
    public static final short IMG_FLARE = imageCounter++;
    public static final short IMG_MEDAL = imageCounter++;
    public static final short IMG_VALI = imageCounter++;
    public static final short IMG_SIF = imageCounter++;
    public static final short IMG_SPLIT = imageCounter++;
    public static final short IMG_ULLR = imageCounter++;
    public static final short IMG_LOKI = imageCounter++;
    public static final short IMG_MEILI = imageCounter++;
    public static final short IMG_RAGNAROK = imageCounter++;
    public static final short IMG_HOENIR = imageCounter++;
    public static final short IMG_ODIN = imageCounter++;
    public static final short IMG_THOR = imageCounter++;
    public static final short IMG_BOSS1 = imageCounter++;
    public static final short IMG_BOSS2 = imageCounter++;
    public static final short IMG_BOSS3 = imageCounter++;
    public static final short IMG_BOSS4 = imageCounter++;
    public static final short IMG_BOSS_ICONS = imageCounter++;
    public static final short IMG_STATION2 = imageCounter++;
    public static final short IMG_STATION3 = imageCounter++;
    public static final short IMG_STATION4 = imageCounter++;
    public static final short IMG_STATION1 = imageCounter++;
    public static final short IMG_STATION_ICONS = imageCounter++;
    public static final short IMG_ARROWS = imageCounter++;
    public static final short IMG_ENERGY_BAR = imageCounter++;
    public static final short IMG_BACKGROUND = imageCounter++;
    // Images below this index are not part of the frame-by-frame preload
    public static final short IMG_PRELOAD_END = imageCounter;
    public static final short IMG_PLANET = imageCounter++;
    public static final short IMG_PLANET1 = imageCounter++;
    public static final short IMG_PLANET2 = imageCounter++;
    public static final short IMG_PLANET4 = imageCounter++;
    public static final short IMG_PLANET5 = imageCounter++;
    public static final short IMG_GALAXY = imageCounter++;
    public static final short IMG_BLACK_HOLE = imageCounter++;

    /**
     * Forty-eight resource names in the same order as the IMG_ ids. Loading code reads
     * imagePaths[id] directly, so adding an image means inserting its path at the matching
     * position.
     */
    private static final String[] imagePaths = new String[] { "/Ship1.png",
            "/bubble.png", "/spaceman.png", "/Ship2.png", "/Ship3.png",
            "/Ship4.png", "/Ship5.png", "/ShipIcons.png", "/Bullets.png",
            "/SuperShot.png", "/Seeker.png", "/Missile.png", "/Mines.png",
            "/Powerups.png", "/Invincible.png", "/Particles.png",
            "/Flare.png", "/medal.png", "/Vali.png", "/Sif.png",
            "/Split.png", "/Ullr.png", "/Loki.png", "/Meili.png",
            "/Ragnarok.png", "/Hoenir.png", "/Odin.png", "/Thor.png",
            "/Boss1.png", "/Boss2.png", "/Boss3.png", "/Boss4.png",
            "/BossIcons.png", "/SpaceStation2.png",
            "/SpaceStation3.png", "/SpaceStation4.png",
            "/SpaceStation1.png", "/SpaceStationIcons.png",
            "/game_arrows.png", "/energy_bar.png", "/background.png",
            "/Planet.png", "/Planet1.png", "/Planet2.png",
            "/Planet4.png", "/Planet5.png", "/Galaxy.png",
            "/BlackHole.png" };

    /**
     * Loaded sheets indexed by IMG_ id; null means not loaded. Both draw helpers skip a frame
     * whose sheet is null, so a missing image hides sprites instead of failing.
     */
    public static final Image[] images = new Image[imagePaths.length];

    // ===== Sprite frame indices into spriteTable =====

    private static short spriteCounter = 0;
    /**
     * Blank finals assigned once in the static block; each value is a row of spriteTable.
     */
    public static final short SPR_SHIP;
    public static final short SPR_SHIP_ICON;
    public static final short SPR_BULLET_SPREAD;
    public static final short SPR_BULLET_SINGLE;
    public static final short SPR_BULLET_DOUBLE;
    public static final short SPR_BULLET_ALT;
    public static final short SPR_SUPER_SHOT;
    public static final short SPR_SEEKER;
    public static final short SPR_MISSILE;
    public static final short SPR_MINE;
    public static final short SPR_MINE_ANIM;
    public static final short SPR_POWERUP;
    public static final short SPR_POWERUP_SHIELD;
    public static final short SPR_INVINCIBLE;
    public static final short SPR_EXPLOSION;
    public static final short SPR_DEBRIS;
    public static final short SPR_SMALL_DEBRIS;
    public static final short SPR_EXHAUST;
    public static final short SPR_FLARE;
    public static final short SPR_FLARE_SMALL;
    public static final short SPR_FLARE_RING;
    public static final short SPR_BUBBLE;
    public static final short SPR_BUBBLE_POP;
    public static final short SPR_SPACEMAN;
    public static final short SPR_VALI;
    public static final short SPR_SIF;
    public static final short SPR_SPLIT;
    public static final short SPR_ULLR;
    public static final short SPR_LOKI;
    public static final short SPR_MEILI;
    public static final short SPR_RAGNAROK;
    public static final short SPR_HOENIR;
    public static final short SPR_ODIN;
    public static final short SPR_THOR;
    public static final short SPR_BOSS1;
    public static final short SPR_BOSS2;
    public static final short SPR_BOSS3;
    public static final short SPR_BOSS4;
    public static final short SPR_BOSS_ICON;
    public static final short SPR_STATION;
    public static final short SPR_STATION_ICON;
    public static final short SPR_ARROW_UP;
    public static final short SPR_ARROW_DOWN;
    public static final short SPR_ARROW_LEFT;
    public static final short SPR_ARROW_RIGHT;
    public static final short SPR_ENEMY_ARROW;
    public static final short SPR_STATION_ARROW;
    public static final short SPR_SCROLL_UP;
    public static final short SPR_SCROLL_DOWN;
    public static final short SPR_ENERGY_BAR;
    public static final short SPR_MEDAL;
    public static final short SPR_PLANET;
    public static final short SPR_PLANET1;
    public static final short SPR_PLANET2;
    public static final short SPR_PLANET4;
    public static final short SPR_PLANET5;
    public static final short SPR_GALAXY;
    public static final short SPR_BLACK_HOLE;

    static {
        // Ship rows 0 to 159 (1 + 159): 32 headings for each of five ships. Ship n at heading h is
        // row (n << 5) + h.
        SPR_SHIP = spriteCounter++;
        spriteCounter += 159;
        // Five HUD icons, one per ship type, selected as SPR_SHIP_ICON + shipType.
        SPR_SHIP_ICON = spriteCounter++;
        spriteCounter += 4;
        // Each bullet look gets 16 rows, selected with bulletAngle & 0xf in drawBullet, so
        // headings 16 apart share a frame.
        SPR_BULLET_SPREAD = spriteCounter++;
        spriteCounter += 15;
        SPR_BULLET_SINGLE = spriteCounter++;
        spriteCounter += 15;
        SPR_BULLET_DOUBLE = spriteCounter++;
        spriteCounter += 15;
        SPR_BULLET_ALT = spriteCounter++;
        spriteCounter += 15;
        // Three super-shot frames, cycled by (bulletLife >> 4 & 3) % 3.
        SPR_SUPER_SHOT = spriteCounter++;
        spriteCounter += 2;
        // Four seeker frames, cycled by bulletLife >> 3 & 3.
        SPR_SEEKER = spriteCounter++;
        spriteCounter += 3;
        // Thirty-two missile frames, one per heading, so drawBullet can add the raw bulletAngle.
        SPR_MISSILE = spriteCounter++;
        spriteCounter += 31;
        // SPR_MINE is a single still frame; SPR_MINE_ANIM starts four frames stepped by bulletLife
        // >> 8 & 3.
        SPR_MINE = spriteCounter++;
        SPR_MINE_ANIM = spriteCounter++;
        spriteCounter += 3;
        // SPR_POWERUP + specialType covers types 0 to 4. Type 4 lands on SPR_POWERUP_SHIELD, the
        // same frame the status area shows while invulnTimer runs.
        SPR_POWERUP = spriteCounter++;
        spriteCounter += 3;
        SPR_POWERUP_SHIELD = spriteCounter++;
        SPR_INVINCIBLE = spriteCounter++;
        // Explosion has 5 frames, debris and small debris 4 each and exhaust 3. updateParticles
        // ends each kind after exactly that many frames.
        SPR_EXPLOSION = spriteCounter++;
        spriteCounter += 4;
        SPR_DEBRIS = spriteCounter++;
        spriteCounter += 3;
        SPR_SMALL_DEBRIS = spriteCounter++;
        spriteCounter += 3;
        SPR_EXHAUST = spriteCounter++;
        spriteCounter += 2;
        SPR_FLARE = spriteCounter++;
        SPR_FLARE_SMALL = spriteCounter++;
        SPR_FLARE_RING = spriteCounter++;
        // Seven bubble frames, indexed by health from full (0) to empty (6), then one pop frame
        // shown while a spaceman flashes.
        SPR_BUBBLE = spriteCounter++;
        spriteCounter += 6;
        SPR_BUBBLE_POP = spriteCounter++;
        // Eight spaceman frames, selected by spacemanFrame >> 3 with spacemanFrame cycling 0 to
        // 62.
        SPR_SPACEMAN = spriteCounter++;
        spriteCounter += 7;
        // Enemy art ranges: 5, 6 and 16 rows, then one row each for the next six names and two for
        // SPR_THOR.
        SPR_VALI = spriteCounter++;
        spriteCounter += 4;
        SPR_SIF = spriteCounter++;
        spriteCounter += 5;
        SPR_SPLIT = spriteCounter++;
        spriteCounter += 15;
        SPR_ULLR = spriteCounter++;
        SPR_LOKI = spriteCounter++;
        SPR_MEILI = spriteCounter++;
        SPR_RAGNAROK = spriteCounter++;
        SPR_HOENIR = spriteCounter++;
        SPR_ODIN = spriteCounter++;
        SPR_THOR = spriteCounter++;
        spriteCounter += 1;
        // The first three bosses have two rows each and the fourth has one; the four boss icons
        // follow in world order.
        SPR_BOSS1 = spriteCounter++;
        spriteCounter += 1;
        SPR_BOSS2 = spriteCounter++;
        spriteCounter += 1;
        SPR_BOSS3 = spriteCounter++;
        spriteCounter += 1;
        SPR_BOSS4 = spriteCounter++;
        SPR_BOSS_ICON = spriteCounter++;
        spriteCounter += 3;
        // Four station frames, one per world, addressed as SPR_STATION + worldIndex; the station
        // icons use the same offset.
        SPR_STATION = spriteCounter++;
        spriteCounter += 3;
        SPR_STATION_ICON = spriteCounter++;
        spriteCounter += 3;
        // Edge arrows in the order up, down, left, right. SPR_ENEMY_ARROW and SPR_STATION_ARROW
        // each start another group of four in that order, which drawRadarBlip relies on when it
        // adds 0 to 3.
        SPR_ARROW_UP = spriteCounter++;
        SPR_ARROW_DOWN = spriteCounter++;
        SPR_ARROW_LEFT = spriteCounter++;
        SPR_ARROW_RIGHT = spriteCounter++;
        SPR_ENEMY_ARROW = spriteCounter++;
        spriteCounter += 3;
        SPR_STATION_ARROW = spriteCounter++;
        spriteCounter += 3;
        SPR_SCROLL_UP = spriteCounter++;
        SPR_SCROLL_DOWN = spriteCounter++;
        SPR_ENERGY_BAR = spriteCounter++;
        SPR_MEDAL = spriteCounter++;
        // One row per scenery image, referenced by sprite id from setPositions.
        SPR_PLANET = spriteCounter++;
        SPR_PLANET1 = spriteCounter++;
        SPR_PLANET2 = spriteCounter++;
        SPR_PLANET4 = spriteCounter++;
        SPR_PLANET5 = spriteCounter++;
        SPR_GALAXY = spriteCounter++;
        SPR_BLACK_HOLE = spriteCounter++;
    }

    // Each frame: source x, source y, width, height, draw offset x, draw offset y, image index
    public static final short[][] spriteTable = new short[][] {
            {96, 46, 17, 18, -9, -12, IMG_SHIP1}, {16, 46, 16, 18, -8, -12, IMG_SHIP1},
            {103, 29, 16, 17, -8, -11, IMG_SHIP1}, {16, 29, 14, 16, -7, -10, IMG_SHIP1}, {30, 29, 15, 16, -7, -9, IMG_SHIP1},
            {107, 0, 16, 14, -7, -7, IMG_SHIP1}, {48, 14, 17, 14, -6, -7, IMG_SHIP1}, {36, 0, 17, 13, -6, -7, IMG_SHIP1},
            {0, 0, 18, 11, -6, -6, IMG_SHIP1}, {53, 0, 18, 13, -6, -7, IMG_SHIP1}, {65, 14, 17, 14, -6, -7, IMG_SHIP1},
            {0, 14, 16, 14, -6, -7, IMG_SHIP1}, {0, 29, 16, 15, -7, -7, IMG_SHIP1}, {75, 29, 14, 17, -7, -7, IMG_SHIP1},
            {32, 46, 16, 18, -8, -7, IMG_SHIP1}, {48, 46, 16, 18, -8, -7, IMG_SHIP1}, {64, 46, 16, 18, -8, -6, IMG_SHIP1},
            {113, 46, 16, 19, -8, -7, IMG_SHIP1}, {119, 29, 16, 17, -8, -7, IMG_SHIP1}, {89, 29, 14, 17, -7, -7, IMG_SHIP1},
            {116, 14, 15, 15, -8, -7, IMG_SHIP1}, {16, 14, 16, 14, -10, -7, IMG_SHIP1}, {82, 14, 17, 14, -11, -7, IMG_SHIP1},
            {71, 0, 18, 13, -12, -7, IMG_SHIP1}, {18, 0, 18, 11, -12, -6, IMG_SHIP1}, {89, 0, 18, 13, -12, -7, IMG_SHIP1},
            {99, 14, 17, 14, -11, -7, IMG_SHIP1}, {32, 14, 16, 14, -10, -7, IMG_SHIP1}, {45, 29, 15, 16, -8, -9, IMG_SHIP1},
            {60, 29, 15, 16, -8, -10, IMG_SHIP1}, {0, 46, 16, 17, -8, -11, IMG_SHIP1}, {80, 46, 16, 18, -8, -12, IMG_SHIP1},
            {38, 77, 20, 23, -10, -11, IMG_SHIP2}, {58, 77, 20, 23, -9, -11, IMG_SHIP2}, {78, 77, 20, 23, -9, -11, IMG_SHIP2},
            {37, 55, 20, 21, -8, -10, IMG_SHIP2}, {44, 34, 20, 19, -9, -10, IMG_SHIP2}, {0, 16, 21, 18, -10, -9, IMG_SHIP2},
            {63, 16, 22, 18, -11, -9, IMG_SHIP2}, {0, 0, 22, 16, -11, -7, IMG_SHIP2}, {114, 0, 24, 16, -12, -7, IMG_SHIP2},
            {22, 0, 23, 16, -11, -7, IMG_SHIP2}, {85, 16, 22, 18, -11, -7, IMG_SHIP2}, {21, 16, 21, 18, -10, -7, IMG_SHIP2},
            {84, 34, 19, 20, -9, -9, IMG_SHIP2}, {103, 34, 18, 21, -8, -10, IMG_SHIP2}, {96, 55, 20, 22, -9, -11, IMG_SHIP2},
            {0, 77, 19, 23, -9, -11, IMG_SHIP2}, {118, 77, 20, 24, -10, -12, IMG_SHIP2}, {98, 77, 20, 23, -10, -11, IMG_SHIP2},
            {77, 55, 19, 22, -10, -11, IMG_SHIP2}, {18, 55, 19, 21, -10, -10, IMG_SHIP2}, {0, 55, 18, 21, -9, -9, IMG_SHIP2},
            {42, 16, 21, 18, -10, -7, IMG_SHIP2}, {107, 16, 22, 18, -11, -7, IMG_SHIP2}, {45, 0, 23, 16, -11, -7, IMG_SHIP2},
            {68, 0, 23, 16, -11, -7, IMG_SHIP2}, {91, 0, 23, 16, -11, -7, IMG_SHIP2}, {0, 34, 22, 18, -11, -9, IMG_SHIP2},
            {22, 34, 22, 18, -11, -9, IMG_SHIP2}, {64, 34, 20, 19, -11, -10, IMG_SHIP2}, {57, 55, 20, 21, -11, -10, IMG_SHIP2},
            {116, 55, 20, 22, -11, -11, IMG_SHIP2}, {19, 77, 19, 23, -10, -11, IMG_SHIP2}, {0, 37, 18, 20, -9, -10, IMG_SHIP3},
            {0, 58, 18, 22, -9, -11, IMG_SHIP3}, {115, 58, 19, 23, -9, -12, IMG_SHIP3}, {57, 81, 20, 23, -9, -12, IMG_SHIP3},
            {36, 37, 21, 21, -10, -11, IMG_SHIP3}, {64, 18, 22, 19, -11, -10, IMG_SHIP3}, {86, 18, 22, 19, -11, -9, IMG_SHIP3},
            {106, 0, 22, 18, -11, -8, IMG_SHIP3}, {0, 0, 21, 16, -11, -7, IMG_SHIP3}, {43, 0, 21, 18, -11, -8, IMG_SHIP3},
            {22, 18, 21, 19, -11, -8, IMG_SHIP3}, {57, 37, 21, 21, -11, -9, IMG_SHIP3}, {55, 58, 21, 22, -11, -10, IMG_SHIP3},
            {0, 81, 19, 23, -9, -11, IMG_SHIP3}, {19, 81, 19, 23, -10, -11, IMG_SHIP3}, {18, 58, 18, 22, -9, -12, IMG_SHIP3},
            {18, 37, 18, 21, -9, -11, IMG_SHIP3}, {97, 58, 18, 23, -9, -12, IMG_SHIP3}, {117, 81, 19, 24, -10, -12, IMG_SHIP3},
            {38, 81, 19, 23, -10, -11, IMG_SHIP3}, {76, 58, 21, 22, -10, -10, IMG_SHIP3}, {78, 37, 21, 21, -10, -9, IMG_SHIP3},
            {43, 18, 21, 19, -10, -8, IMG_SHIP3}, {64, 0, 21, 18, -10, -8, IMG_SHIP3}, {21, 0, 22, 16, -11, -7, IMG_SHIP3},
            {85, 0, 21, 18, -11, -9, IMG_SHIP3}, {0, 18, 22, 18, -12, -9, IMG_SHIP3}, {108, 18, 22, 19, -12, -10, IMG_SHIP3},
            {99, 37, 21, 21, -11, -11, IMG_SHIP3}, {77, 81, 20, 23, -11, -12, IMG_SHIP3}, {97, 81, 20, 23, -11, -12, IMG_SHIP3},
            {36, 58, 19, 22, -10, -11, IMG_SHIP3}, {122, 57, 22, 21, -11, -10, IMG_SHIP4}, {38, 57, 21, 21, -10, -10, IMG_SHIP4},
            {44, 37, 21, 20, -9, -9, IMG_SHIP4}, {65, 37, 21, 20, -9, -9, IMG_SHIP4}, {84, 18, 22, 19, -10, -9, IMG_SHIP4},
            {106, 18, 22, 19, -11, -8, IMG_SHIP4}, {44, 0, 21, 18, -11, -7, IMG_SHIP4}, {65, 0, 21, 18, -11, -7, IMG_SHIP4},
            {0, 0, 22, 17, -12, -6, IMG_SHIP4}, {107, 0, 22, 18, -12, -6, IMG_SHIP4}, {22, 18, 20, 19, -11, -7, IMG_SHIP4},
            {0, 57, 19, 21, -11, -9, IMG_SHIP4}, {0, 78, 19, 22, -11, -10, IMG_SHIP4}, {38, 78, 20, 22, -11, -11, IMG_SHIP4},
            {59, 57, 21, 21, -11, -12, IMG_SHIP4}, {99, 78, 22, 22, -11, -12, IMG_SHIP4}, {121, 78, 22, 22, -11, -12, IMG_SHIP4},
            {78, 78, 21, 22, -10, -12, IMG_SHIP4}, {80, 57, 21, 21, -10, -12, IMG_SHIP4}, {58, 78, 20, 22, -9, -11, IMG_SHIP4},
            {19, 78, 19, 22, -8, -10, IMG_SHIP4}, {19, 57, 19, 21, -8, -9, IMG_SHIP4}, {42, 18, 21, 19, -9, -7, IMG_SHIP4},
            {0, 18, 22, 18, -10, -6, IMG_SHIP4}, {22, 0, 22, 17, -10, -6, IMG_SHIP4}, {86, 0, 21, 18, -10, -7, IMG_SHIP4},
            {63, 18, 21, 19, -10, -8, IMG_SHIP4}, {0, 37, 22, 19, -11, -8, IMG_SHIP4}, {22, 37, 22, 19, -12, -9, IMG_SHIP4},
            {86, 37, 21, 20, -12, -9, IMG_SHIP4}, {107, 37, 21, 20, -12, -9, IMG_SHIP4}, {101, 57, 21, 21, -11, -10, IMG_SHIP4},
            {0, 39, 22, 20, -11, -11, IMG_SHIP5}, {43, 19, 21, 20, -11, -11, IMG_SHIP5}, {64, 19, 21, 20, -11, -11, IMG_SHIP5},
            {22, 39, 22, 20, -11, -11, IMG_SHIP5}, {66, 39, 20, 21, -9, -11, IMG_SHIP5}, {128, 60, 21, 22, -10, -10, IMG_SHIP5},
            {106, 39, 21, 21, -10, -9, IMG_SHIP5}, {85, 19, 21, 20, -10, -9, IMG_SHIP5}, {21, 19, 22, 19, -11, -9, IMG_SHIP5},
            {0, 0, 21, 18, -11, -9, IMG_SHIP5}, {21, 0, 21, 18, -11, -9, IMG_SHIP5}, {85, 0, 20, 19, -11, -10, IMG_SHIP5},
            {125, 0, 21, 19, -12, -10, IMG_SHIP5}, {127, 39, 21, 21, -12, -11, IMG_SHIP5}, {148, 39, 21, 21, -12, -11, IMG_SHIP5},
            {149, 60, 21, 22, -11, -12, IMG_SHIP5}, {44, 39, 22, 20, -11, -11, IMG_SHIP5}, {0, 60, 21, 21, -10, -11, IMG_SHIP5},
            {21, 60, 21, 21, -9, -11, IMG_SHIP5}, {42, 60, 21, 21, -9, -11, IMG_SHIP5}, {105, 0, 20, 19, -9, -10, IMG_SHIP5},
            {146, 0, 21, 19, -10, -10, IMG_SHIP5}, {42, 0, 21, 18, -10, -9, IMG_SHIP5}, {63, 0, 22, 18, -11, -9, IMG_SHIP5},
            {0, 19, 21, 19, -11, -9, IMG_SHIP5}, {106, 19, 21, 20, -11, -9, IMG_SHIP5}, {127, 19, 21, 20, -11, -9, IMG_SHIP5},
            {63, 60, 21, 21, -11, -9, IMG_SHIP5}, {86, 39, 20, 21, -11, -11, IMG_SHIP5}, {148, 19, 21, 20, -11, -11, IMG_SHIP5},
            {84, 60, 22, 21, -11, -11, IMG_SHIP5}, {106, 60, 22, 21, -10, -11, IMG_SHIP5}, {0, 0, 10, 10, 0, 0, IMG_SHIP_ICONS},
            {10, 0, 10, 10, 0, 0, IMG_SHIP_ICONS}, {20, 0, 10, 10, 0, 0, IMG_SHIP_ICONS}, {30, 0, 10, 10, 0, 0, IMG_SHIP_ICONS},
            {40, 0, 10, 10, 0, 0, IMG_SHIP_ICONS},
            {21, 33, 4, 8, -2, -4, IMG_BULLETS}, {25, 33, 4, 8, -2, -4, IMG_BULLETS}, {0, 49, 6, 8, -3, -4, IMG_BULLETS},
            {6, 49, 6, 8, -3, -4, IMG_BULLETS}, {36, 26, 7, 7, -3, -3, IMG_BULLETS}, {16, 13, 8, 6, -4, -3, IMG_BULLETS},
            {0, 8, 8, 5, -4, -2, IMG_BULLETS}, {32, 0, 8, 4, -4, -2, IMG_BULLETS}, {0, 0, 8, 3, -4, -1, IMG_BULLETS},
            {40, 0, 8, 4, -4, -2, IMG_BULLETS}, {8, 8, 8, 5, -4, -2, IMG_BULLETS}, {24, 13, 8, 6, -4, -3, IMG_BULLETS},
            {32, 19, 6, 7, -3, -3, IMG_BULLETS}, {38, 19, 6, 7, -3, -3, IMG_BULLETS}, {24, 41, 5, 8, -2, -4, IMG_BULLETS},
            {29, 33, 4, 8, -2, -4, IMG_BULLETS}, {33, 33, 4, 8, -2, -4, IMG_BULLETS}, {37, 33, 4, 8, -2, -4, IMG_BULLETS},
            {12, 49, 6, 8, -3, -4, IMG_BULLETS}, {18, 49, 6, 8, -3, -4, IMG_BULLETS}, {0, 33, 7, 7, -3, -3, IMG_BULLETS},
            {32, 13, 8, 6, -4, -3, IMG_BULLETS}, {16, 8, 8, 5, -4, -2, IMG_BULLETS}, {0, 4, 8, 4, -4, -2, IMG_BULLETS},
            {8, 0, 8, 3, -4, -1, IMG_BULLETS}, {8, 4, 8, 4, -4, -2, IMG_BULLETS}, {24, 8, 8, 5, -4, -2, IMG_BULLETS},
            {40, 13, 8, 6, -4, -3, IMG_BULLETS}, {0, 26, 6, 7, -3, -3, IMG_BULLETS}, {6, 26, 6, 7, -3, -3, IMG_BULLETS},
            {29, 41, 5, 8, -2, -4, IMG_BULLETS}, {41, 33, 4, 8, -2, -4, IMG_BULLETS}, {0, 41, 4, 8, -2, -4, IMG_BULLETS},
            {4, 41, 4, 8, -2, -4, IMG_BULLETS}, {24, 49, 6, 8, -3, -4, IMG_BULLETS}, {30, 49, 6, 8, -3, -4, IMG_BULLETS},
            {7, 33, 7, 7, -3, -3, IMG_BULLETS}, {0, 19, 8, 6, -4, -3, IMG_BULLETS}, {32, 8, 8, 5, -4, -2, IMG_BULLETS},
            {16, 4, 8, 4, -4, -2, IMG_BULLETS}, {16, 0, 8, 3, -4, -1, IMG_BULLETS}, {24, 4, 8, 4, -4, -2, IMG_BULLETS},
            {40, 8, 8, 5, -4, -2, IMG_BULLETS}, {8, 19, 8, 6, -4, -3, IMG_BULLETS}, {12, 26, 6, 7, -3, -3, IMG_BULLETS},
            {18, 26, 6, 7, -3, -3, IMG_BULLETS}, {34, 41, 5, 8, -2, -4, IMG_BULLETS}, {8, 41, 4, 8, -2, -4, IMG_BULLETS},
            {12, 41, 4, 8, -2, -4, IMG_BULLETS}, {16, 41, 4, 8, -2, -4, IMG_BULLETS}, {36, 49, 6, 8, -3, -4, IMG_BULLETS},
            {42, 49, 6, 8, -3, -4, IMG_BULLETS}, {14, 33, 7, 7, -3, -3, IMG_BULLETS}, {16, 19, 8, 6, -4, -3, IMG_BULLETS},
            {0, 13, 8, 5, -4, -2, IMG_BULLETS}, {32, 4, 8, 4, -4, -2, IMG_BULLETS}, {24, 0, 8, 3, -4, -1, IMG_BULLETS},
            {40, 4, 8, 4, -4, -2, IMG_BULLETS}, {8, 13, 8, 5, -4, -2, IMG_BULLETS}, {24, 19, 8, 6, -4, -3, IMG_BULLETS},
            {24, 26, 6, 7, -3, -3, IMG_BULLETS}, {30, 26, 6, 7, -3, -3, IMG_BULLETS}, {39, 41, 5, 8, -2, -4, IMG_BULLETS},
            {20, 41, 4, 8, -2, -4, IMG_BULLETS},
            {0, 0, 8, 8, -4, -4, IMG_SUPER_SHOT}, {8, 0, 8, 8, -4, -4, IMG_SUPER_SHOT}, {16, 0, 8, 8, -4, -4, IMG_SUPER_SHOT},
            {0, 0, 10, 10, -5, -5, IMG_SEEKER}, {10, 0, 10, 10, -5, -5, IMG_SEEKER}, {20, 0, 10, 10, -5, -5, IMG_SEEKER},
            {30, 0, 10, 10, -5, -5, IMG_SEEKER},
            {0, 0, 8, 8, -4, -4, IMG_MISSILE}, {8, 0, 8, 8, -4, -4, IMG_MISSILE}, {16, 0, 8, 8, -4, -4, IMG_MISSILE},
            {24, 0, 8, 8, -4, -4, IMG_MISSILE}, {32, 0, 8, 8, -4, -4, IMG_MISSILE}, {40, 0, 8, 8, -4, -4, IMG_MISSILE},
            {48, 0, 8, 8, -4, -4, IMG_MISSILE}, {56, 0, 8, 8, -4, -4, IMG_MISSILE}, {64, 0, 8, 8, -4, -4, IMG_MISSILE},
            {72, 0, 8, 8, -4, -4, IMG_MISSILE}, {80, 0, 8, 8, -4, -4, IMG_MISSILE}, {88, 0, 8, 8, -4, -4, IMG_MISSILE},
            {96, 0, 8, 8, -4, -4, IMG_MISSILE}, {104, 0, 8, 8, -4, -4, IMG_MISSILE}, {112, 0, 8, 8, -4, -4, IMG_MISSILE},
            {120, 0, 8, 8, -4, -4, IMG_MISSILE}, {128, 0, 8, 8, -4, -4, IMG_MISSILE}, {136, 0, 8, 8, -4, -4, IMG_MISSILE},
            {144, 0, 8, 8, -4, -4, IMG_MISSILE}, {152, 0, 8, 8, -4, -4, IMG_MISSILE}, {160, 0, 8, 8, -4, -4, IMG_MISSILE},
            {168, 0, 8, 8, -4, -4, IMG_MISSILE}, {176, 0, 8, 8, -4, -4, IMG_MISSILE}, {184, 0, 8, 8, -4, -4, IMG_MISSILE},
            {192, 0, 8, 8, -4, -4, IMG_MISSILE}, {200, 0, 8, 8, -4, -4, IMG_MISSILE}, {208, 0, 8, 8, -4, -4, IMG_MISSILE},
            {216, 0, 8, 8, -4, -4, IMG_MISSILE}, {224, 0, 8, 8, -4, -4, IMG_MISSILE}, {232, 0, 8, 8, -4, -4, IMG_MISSILE},
            {240, 0, 8, 8, -4, -4, IMG_MISSILE}, {248, 0, 8, 8, -4, -4, IMG_MISSILE},
            {40, 0, 8, 8, -4, -4, IMG_MINES}, {0, 0, 10, 10, -5, -5, IMG_MINES}, {10, 0, 10, 10, -5, -5, IMG_MINES},
            {20, 0, 10, 10, -5, -5, IMG_MINES}, {30, 0, 10, 10, -5, -5, IMG_MINES},
            {0, 0, 10, 10, -5, -5, IMG_POWERUPS}, {10, 0, 10, 10, -5, -5, IMG_POWERUPS}, {20, 0, 10, 10, -5, -5, IMG_POWERUPS},
            {30, 0, 10, 10, -5, -5, IMG_POWERUPS}, {40, 0, 10, 10, -5, -5, IMG_POWERUPS},
            {0, 0, 28, 28, -14, -14, IMG_INVINCIBLE},
            {0, 0, 19, 15, -11, -10, IMG_PARTICLES}, {19, 0, 27, 26, -16, -12, IMG_PARTICLES},
            {46, 0, 29, 31, -17, -14, IMG_PARTICLES}, {33, 31, 42, 41, -22, -18, IMG_PARTICLES},
            {0, 37, 33, 35, -17, -14, IMG_PARTICLES}, {30, 26, 4, 5, -2, -2, IMG_PARTICLES},
            {34, 26, 4, 5, -2, -2, IMG_PARTICLES}, {29, 31, 4, 4, -2, -2, IMG_PARTICLES},
            {38, 26, 4, 5, -2, -2, IMG_PARTICLES}, {42, 26, 4, 5, -2, -2, IMG_PARTICLES},
            {24, 26, 3, 5, -2, -2, IMG_PARTICLES}, {26, 31, 3, 4, -2, -1, IMG_PARTICLES},
            {27, 26, 3, 5, -2, -2, IMG_PARTICLES}, {0, 15, 12, 13, -6, -6, IMG_PARTICLES},
            {11, 25, 10, 12, -5, -6, IMG_PARTICLES}, {0, 28, 10, 9, -5, -5, IMG_PARTICLES},
            {0, 0, 44, 45, -22, -22, IMG_FLARE}, {88, 0, 24, 23, -12, -12, IMG_FLARE}, {44, 0, 44, 44, -22, -22, IMG_FLARE},
            {0, 0, 10, 10, -5, -5, IMG_BUBBLE}, {0, 10, 10, 10, -5, -5, IMG_BUBBLE}, {0, 20, 10, 10, -5, -5, IMG_BUBBLE},
            {0, 30, 10, 10, -5, -5, IMG_BUBBLE}, {0, 40, 10, 10, -5, -5, IMG_BUBBLE}, {0, 50, 10, 10, -5, -5, IMG_BUBBLE},
            {0, 60, 10, 10, -5, -5, IMG_BUBBLE}, {0, 70, 10, 10, -5, -5, IMG_BUBBLE},
            {0, 0, 10, 10, -5, -5, IMG_SPACEMAN}, {0, 10, 10, 10, -5, -5, IMG_SPACEMAN},
            {0, 20, 10, 10, -5, -5, IMG_SPACEMAN}, {0, 30, 10, 10, -5, -5, IMG_SPACEMAN},
            {0, 40, 10, 10, -5, -5, IMG_SPACEMAN}, {0, 50, 10, 10, -5, -5, IMG_SPACEMAN},
            {0, 60, 10, 10, -5, -5, IMG_SPACEMAN}, {0, 70, 10, 10, -5, -5, IMG_SPACEMAN},
            {0, 0, 17, 16, -8, -8, IMG_VALI}, {17, 0, 17, 16, -8, -8, IMG_VALI}, {34, 0, 17, 16, -8, -8, IMG_VALI},
            {51, 0, 17, 16, -8, -8, IMG_VALI}, {68, 0, 17, 16, -8, -8, IMG_VALI},
            {0, 0, 40, 37, -20, -18, IMG_SIF}, {40, 0, 40, 37, -20, -18, IMG_SIF}, {80, 0, 40, 37, -20, -18, IMG_SIF},
            {120, 0, 40, 37, -20, -18, IMG_SIF}, {160, 0, 40, 37, -20, -18, IMG_SIF}, {200, 0, 40, 37, -20, -18, IMG_SIF},
            {0, 0, 20, 21, -10, -10, IMG_SPLIT}, {20, 0, 20, 21, -10, -10, IMG_SPLIT}, {40, 0, 20, 21, -10, -10, IMG_SPLIT},
            {60, 0, 20, 21, -10, -10, IMG_SPLIT}, {80, 0, 20, 21, -10, -10, IMG_SPLIT}, {100, 0, 20, 21, -10, -10, IMG_SPLIT},
            {120, 0, 20, 21, -10, -10, IMG_SPLIT}, {140, 0, 20, 21, -10, -10, IMG_SPLIT},
            {160, 0, 20, 21, -10, -10, IMG_SPLIT}, {180, 0, 20, 21, -10, -10, IMG_SPLIT},
            {200, 0, 20, 21, -10, -10, IMG_SPLIT}, {220, 0, 20, 21, -10, -10, IMG_SPLIT},
            {240, 0, 20, 21, -10, -10, IMG_SPLIT}, {260, 0, 20, 21, -10, -10, IMG_SPLIT},
            {280, 0, 20, 21, -10, -10, IMG_SPLIT}, {300, 0, 20, 21, -10, -10, IMG_SPLIT},
            {0, 0, 22, 22, -11, -11, IMG_ULLR}, {0, 0, 22, 22, -11, -11, IMG_LOKI}, {0, 0, 22, 22, -11, -11, IMG_MEILI},
            {0, 0, 32, 32, -16, -16, IMG_RAGNAROK}, {0, 0, 22, 22, -11, -11, IMG_HOENIR}, {0, 0, 32, 32, -16, -16, IMG_ODIN},
            {0, 0, 38, 38, -19, -19, IMG_THOR}, {38, 0, 38, 38, -19, -19, IMG_THOR},
            {0, 0, 48, 48, -24, -24, IMG_BOSS1}, {48, 0, 48, 48, -24, -24, IMG_BOSS1},
            {0, 0, 48, 32, -24, -16, IMG_BOSS2}, {48, 0, 48, 32, -24, -16, IMG_BOSS2},
            {0, 0, 48, 48, -24, -24, IMG_BOSS3}, {48, 0, 48, 48, -24, -24, IMG_BOSS3},
            {0, 0, 48, 43, -24, -21, IMG_BOSS4},
            {0, 0, 10, 10, 0, 0, IMG_BOSS_ICONS}, {10, 0, 10, 10, 0, 0, IMG_BOSS_ICONS},
            {20, 0, 10, 10, 0, 0, IMG_BOSS_ICONS}, {30, 0, 10, 10, 0, 0, IMG_BOSS_ICONS},
            {0, 0, 45, 45, -22, -22, IMG_STATION2}, {0, 0, 60, 48, -30, -24, IMG_STATION3},
            {0, 0, 59, 54, -29, -27, IMG_STATION4}, {0, 0, 55, 81, -27, -40, IMG_STATION1},
            {10, 0, 10, 10, 0, 0, IMG_STATION_ICONS}, {20, 0, 10, 10, 0, 0, IMG_STATION_ICONS},
            {30, 0, 10, 10, 0, 0, IMG_STATION_ICONS}, {0, 0, 10, 10, 0, 0, IMG_STATION_ICONS},
            {0, 0, 9, 5, 0, 0, IMG_ARROWS}, {0, 4, 9, 5, 0, 0, IMG_ARROWS}, {0, 0, 5, 9, 0, 0, IMG_ARROWS},
            {4, 0, 5, 9, 0, 0, IMG_ARROWS}, {8, 0, 9, 5, 0, 0, IMG_ARROWS}, {8, 4, 9, 5, 0, 0, IMG_ARROWS},
            {8, 0, 5, 9, 0, 0, IMG_ARROWS}, {12, 0, 5, 9, 0, 0, IMG_ARROWS}, {16, 0, 9, 5, 0, 0, IMG_ARROWS},
            {16, 4, 9, 5, 0, 0, IMG_ARROWS}, {16, 0, 5, 9, 0, 0, IMG_ARROWS}, {20, 0, 5, 9, 0, 0, IMG_ARROWS},
            {25, 0, 11, 6, 0, 0, IMG_ARROWS}, {25, 5, 11, 6, 0, 0, IMG_ARROWS},
            {0, 0, 59, 5, 0, 0, IMG_ENERGY_BAR}, {0, 0, 15, 20, -7, -10, IMG_MEDAL},
            {0, 0, 141, 135, -70, -67, IMG_PLANET}, {0, 0, 60, 60, -30, -30, IMG_PLANET1},
            {0, 0, 31, 30, -15, -15, IMG_PLANET2}, {0, 0, 132, 90, -66, -45, IMG_PLANET4},
            {0, 0, 76, 76, -38, -38, IMG_PLANET5}, {0, 0, 127, 80, -63, -40, IMG_GALAXY},
            {0, 0, 128, 64, -64, -32, IMG_BLACK_HOLE} };

    /**
     * Width of ship row 0 (17 px). resetLevelVars uses it as the collision size for every ship
     * type.
     */
    public static final short baseWidth = spriteTable[SPR_SHIP][2];

    // ===== Scene state =====

    private static GameMath canvas;

    // Loading
    public static int loadStep;

    // Mode / flags
    public static short mode = 0;
    /**
     * Bits shared with GameState. 0x01 and 0x02 hand update and paint to the menu. 0x08 flips
     * every update, and together with 0x10 (invulnerable) it makes paint skip the ship on
     * alternate updates. 0x40 marks the station hit and 0x80 the player hit in this stage. 0x100
     * marks damage taken during the current world, and 0x20 blocks setting it.
     */
    public static short gameFlags;
    /**
     * Bits tested in this scene: 0x08 stops lives being lost, 0x10 keeps the invulnerability bit
     * on, and 0x80 enables the two keys in update that clear the wave and damage the ship.
     */
    public static short optionFlags = 0;
    /**
     * Bit 0, together with GameMath.detailFlags & 4, makes paint draw string 23 in the top-right
     * corner.
     */
    public static short hudFlags;

    // Level phase: 0 intro, 1 ship appear, 2 playing, 3 end of wave, 4 game over
    public static int levelPhase;

    // Screen centre of the last sprite drawn by drawSprite
    public static int hitX = 0;
    public static int hitY = 0;

    // Sliding message queue
    private static int[] messageQueue = new int[3];
    private static int messageCount;
    /**
     * Animation step of messageQueue[0]: 0 slides in, 1 holds, 2 slides out. messageTimer counts
     * the current step down.
     */
    private static int messageStep;
    private static int messageTimer;
    /**
     * Text of messageQueue[0], rebuilt by updateMessage and emptied when the queue drains.
     */
    private static StringBuffer messageBuffer;

    // Hint popups
    public static short popupType = 0;
    /**
     * While popupType is 0, a positive value delays the popup from opening. Otherwise it times the
     * grow and shrink animations in drawPopup.
     */
    public static int popupTimer = 0;
    /**
     * Localizer index of the hint text; 79 and 82 each chain a follow-up hint when closed.
     */
    public static int popupMessage = 0;

    /**
     * Prompt blink state of the open popup. blinkPulse turns true at the first blink and is
     * required before a key can close the popup.
     */
    public static boolean blinkOn;
    public static int blinkTimer;
    public static boolean blinkPulse;
    /**
     * Number of text rows that fit in the popup, computed when its text is wrapped.
     */
    public static int popupLines;

    /**
     * Length of phase 0. With 67 taken off per update, 1000 lasts 15 updates.
     */
    public static int introTimer;
    public static int endTimer;
    public static int gameOverTimer;

    // Level data
    public static byte[] levelData;
    /**
     * Read from levelData by startLevel; the final-stage check compares worldIndex + 1 against it.
     */
    public static short worldCount;
    public static short stageCount;
    public static short worldIndex = 0;
    public static short stageIndex = 0;
    /**
     * Time spent in the current stage, advanced by 67 per update while the ship is alive.
     * levelClock / 1000 below 90 earns a medal.
     */
    public static int levelClock;

    // Background map
    public static byte[] mapData = null;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    /**
     * 26×26 tiles cut from the background sheet, indexed by column + row × columns.
     */
    public static Image[] tileImages = null;

    /**
     * Top-left of the view in world pixels, kept within 0 to 415 by wrapCamera.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Camera position at the last near-star draw. drawStars measures the scroll of both layers
     * from it.
     */
    public static int lastCamX = 0;
    public static int lastCamY = 0;
    /**
     * Random pixel jitter of ±4 added to the camera while shakeTimer runs.
     */
    public static int shakeX = 0;
    public static int shakeY = 0;
    /**
     * Scroll offset of each star layer in screen pixels, kept within the screen size.
     */
    public static int[] bgOffsetX = new int[2];
    public static int[] bgOffsetY = new int[2];
    /**
     * Fixed random star offsets: entries 0 to 23 belong to the far layer and 24 to 47 to the near
     * layer.
     */
    public static int[] starDX = new int[48];
    public static int[] starDY = new int[48];
    /**
     * World positions (16.16) of the loaded scenery images, filled by loadLevelGraphics.
     */
    private static int[] bgPosX = new int[4];
    private static int[] bgPosY = new int[4];

    /**
     * Number of scenery images of the current set that loaded; only these get positions and are
     * drawn.
     */
    private static int spriteCount;
    /**
     * Scenery set now loaded. The initial -1 forces the first loadLevelGraphics call to load.
     */
    private static int currentSet = -1;
    /**
     * Image ids per scenery set 0 to 3; startLevel picks the set by worldIndex and advance loads
     * set 3.
     */
    private static final short[][] setImageIds = new short[][] {
            { IMG_PLANET },
            { IMG_PLANET1, IMG_PLANET2, IMG_PLANET4, IMG_PLANET5 },
            { IMG_GALAXY },
            { IMG_BLACK_HOLE } };
    // Per set: sprite id, x and y in 1/256 of the world size
    private static final short[][] setPositions = new short[][] {
            { SPR_PLANET, 128, 128 },
            { SPR_PLANET1, 160, 28, SPR_PLANET2, 64, 228, SPR_PLANET4, 160, 192, SPR_PLANET5, 8, 28 },
            { SPR_GALAXY, 102, 96 },
            { SPR_BLACK_HOLE, 128, 160 } };

    // Player loadout
    public static short shipType;

    /**
     * Cost budgets per row, in the order primary, secondary, special. setWeapon picks the row with
     * its stage argument and compares summed costs against the entry.
     */
    public static final short[][] slotLimits = new short[][] {
            { 2, 3, 1 },
            { 3, 5, 1 },
            { 3, 5, 2 },
            { 3, 7, 2 },
            { 4, 9, 2 } };
    public static short spare;
    /**
     * Fitted primary ids packed from the front, with -1 after the last one; fireWeapons stops at
     * the first -1.
     */
    public static short[] primarySlots = new short[3];
    /**
     * Positional slots: index 0 is hull (ids 0 to 2), 1 regeneration (3 to 5, or -1 for none), 2
     * engine (6 to 8). The id indexes weaponPower.
     */
    public static short[] secondarySlots = new short[3];
    /**
     * Packed special ids 0 to 3. Ids 0 and 1 fire backwards with the main shot; ids 2 and 3 are
     * mines laid with the mine key.
     */
    public static short[] specialSlots = new short[2];

    /**
     * Cost of each weapon id per group, summed against slotLimits by setWeapon.
     */
    public static final short[] primaryCosts = new short[] { 1, 2, 3, 3, 2 };
    public static final short[] specialCosts = new short[] { 1, 2, 1, 2 };
    public static final short[] secondaryCosts = new short[] { 1, 2, 3, 1, 2, 3,
            1, 2, 3 };

    // Player combat stats
    public static int maxHealth;
    /**
     * Added 22 times per update, so 256 restores 5632 per update (under a tenth of a unit).
     */
    private static int regen;
    /**
     * Multiplier on velocity >> 8 when moving the ship: 256 keeps the speed unchanged and 272 adds
     * a sixteenth.
     */
    private static int thrust;

    // Hull, regeneration and engine values picked by the secondary slots
    public static final int[] weaponPower = new int[] { 6553600, 11468800,
            16384000, 256, 512, 768, 256, 272, 278 };

    /**
     * Running sum of killCount over non-boss stages; nothing in this scene resets it.
     */
    public static short bonusPool;
    /**
     * Rescue target for the stage: the initial spacemen plus six per splitting enemy. A medal is
     * given when killCount reaches it.
     */
    public static short enemyTotal;

    // Player flight / state
    public static int playerState;
    public static short lives;
    public static int score;
    /**
     * One plus the number of towed spacemen beyond the first, recomputed each update in play.
     */
    public static int activeFactor;
    public static int health;
    /**
     * Health before the last hit. It is held for healthLagTimer, then snaps to the current health.
     */
    public static int healthLag;
    public static int healthLagTimer;
    /**
     * After a hit, takeDamage ignores further hits until this drops to 0; 1000 lasts 15 updates.
     */
    public static int hitCooldown;
    /**
     * Ship position before this update's move; the chain formation uses it as its first lead
     * point.
     */
    public static int prevShipX;
    public static int prevShipY;
    public static int shipX;
    public static int shipY;
    public static int velX;
    public static int velY;
    /**
     * Magnitude of velX/velY in the same fixed-point scale, computed each update in flight.
     */
    public static int shipSpeed;
    /**
     * One of 32 directions (0 to 31), the index into GameMath.dirX/dirY and the ship frame offset.
     */
    public static int heading;
    /**
     * Set to 300 on each shot, allowing a shot at most every 5 updates.
     */
    public static int shotCooldown;
    public static int mineCooldown;
    /**
     * Set to 1000 on a hit; drawShip uses it to blink the ship.
     */
    public static int flashTimer;
    public static int flashFrame;
    public static int deathTimer;
    public static int shipSize;
    public static int shipRadiusFixed;
    public static int shipSizeFixed;
    public static int halfShipSize;

    /**
     * Player mines alive. dropMine caps it at three and destroyBullet gives the count back.
     */
    public static int mineCount;
    /**
     * Player missiles alive, capped at three by fireWeapon.
     */
    public static short missileCount;

    // Enemy pool
    public static Enemy[] enemies = new Enemy[32];
    /**
     * Permutation of 0 to 31. The first activeEnemies entries are the live enemies in update order
     * and the rest are free. Spawns take enemySlots[activeEnemies], and removeEnemy parks a
     * removed index back at the free end.
     */
    public static int[] enemySlots = new int[32];
    public static int activeEnemies;

    // Per-type level headcount
    public static int[] typeActive = new int[14];
    /**
     * Per type, the number still to be spawned by spawnWave.
     */
    public static int[] typeQuota = new int[14];
    /**
     * Per type, the tile byte from levelData; -1 when the type is absent from the stage.
     */
    public static int[] typeTile = new int[14];
    /**
     * Per type, kills still owed toward the stage target; remaining holds their sum.
     */
    public static int[] typeAlive = new int[14];
    public static int remaining = 0;
    /**
     * Enemies removed this stage; reaching 15 earns a medal.
     */
    public static int killTally = 0;
    /**
     * Set just before each destroy call so removeEnemy can tell whether a player bullet caused the
     * removal.
     */
    public static boolean killedByShot = false;
    /**
     * Length of idleSlots: spacemen not being towed, whether floating or flying to the station.
     */
    public static int idleCount = 0;
    /**
     * Length of activeSlots: towed spacemen, at most 8 because updateSpaceman refuses a ninth.
     */
    public static int activeCount = 0;
    /**
     * Spacemen delivered to the station this stage, plus those still towed when the stage ends.
     */
    public static int killCount = 0;
    /**
     * Spacemen still unaccounted for. It starts at the level's bonus byte, rises by one per
     * spaceman released in spawnSplits and falls by one per delivery or loss. The stage cannot end
     * until it reaches 0.
     */
    public static int pendingBonus = 0;
    /**
     * Packed entry numbers of idle spacemen; activeSlots packs the towed ones.
     */
    public static int[] idleSlots = new int[24];
    public static int[] activeSlots = new int[24];

    /**
     * True for the ring formation, false for the chain. It is toggled by key 0x800 and cleared
     * when the last follower leaves.
     */
    public static boolean circling;
    /**
     * Rotation of the ring as a 24-bit angle, advanced each update while circling.
     */
    public static int circleAngle;

    /**
     * -1 unused, 1 floating, 2 touched and waiting to join the tow, 3 flying to the station.
     */
    public static int[] spacemanState = new int[24];
    public static int[] spacemanX = new int[24];
    public static int[] spacemanY = new int[24];
    public static int[] spacemanAngle = new int[24];
    /**
     * Written by drawSpaceman during paint and read by the next update for pickups and collisions.
     */
    public static boolean[] spacemanOnScreen = new boolean[24];
    /**
     * Screen centre from the last paint, taken from drawSprite's hitX/hitY.
     */
    public static int[] spacemanScreenX = new int[24];
    public static int[] spacemanScreenY = new int[24];
    /**
     * Width of the bubble frame in pixels; spacemanRadiusFixed holds the same value in 16.16.
     */
    public static int[] spacemanRadius = new int[24];
    public static int[] spacemanRadiusFixed = new int[24];
    public static int[] spacemanFrame = new int[24];
    /**
     * 65536 is full health. Floating and waiting spacemen drain outside the first stage, and hits
     * cost 8192 or 2048.
     */
    public static int[] spacemanHealth = new int[24];
    /**
     * Updates left of the hit flash. While above 0 the spaceman cannot be hit again and is drawn
     * as the pop frame.
     */
    public static int[] spacemanFlash = new int[24];

    // Space station: -1 none, 0 active, 1 destroyed
    public static int stationState = -1;
    /**
     * Station centre in 16.16, recomputed each update on an orbit around the world centre.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Whether the station was drawn on screen last paint; it drives its radar arrow and
     * station-shot kills.
     */
    public static boolean stationVisible;
    public static int stationSizeFixed;
    public static int stationRadiusFixed;
    public static int stationAngle;
    /**
     * Station health in 16.16. Enemy shots drain it, deliveries refill it, and at 0 the station is
     * destroyed.
     */
    public static int energy;
    /**
     * Time until the station's next shot; the length depends on the world.
     */
    public static int fireCooldown;
    /**
     * Interval between explosions on a destroyed station.
     */
    public static int spawnCooldown;
    /**
     * Non-zero while a delivery runs, which blocks a second handover. 1500 lasts 23 updates.
     */
    public static int lockTimer = 0;
    public static int energyMax;
    private static int energyRegen;

    /**
     * Station energy per world: 60, 90, 105 and 120 whole units. Each enemy shot that reaches it
     * costs 10, so in world 0 it is destroyed on the sixth hit.
     */
    public static final int[] levelEnergy = new int[] { 3932160, 5898240,
            6881280, 7864320 };
    /**
     * Station regeneration per world, added 22 times per update; worlds 0 and 1 get none.
     */
    public static final int[] levelRegen = new int[] { 0, 0, 128, 256 };

    // Bullets
    public static int activeBullets;
    /**
     * Enemy shots in flight. The stage-clear medal checks wait for it to reach 0.
     */
    public static int enemyShotCount;
    /**
     * -1 marks a free entry. Kinds 0 to 2 and 7 are straight shots, 3 the piercing super shot, 4
     * the homing missile, 5 the still mine, 6 the seeking mine and 8 the shot that re-aims at the
     * screen focus.
     */
    public static int[] bulletKind = new int[40];
    /**
     * Owner: 0 player, 1 station, 2 enemy. Groups 0 and 1 hit enemies; group 2 hits the ship, the
     * station and towed spacemen.
     */
    public static int[] bulletGroup = new int[40];
    public static int[] bulletDamage = new int[40];
    /**
     * Multiplier applied to the velocity every update; for example, 255 keeps almost the full
     * direction step.
     */
    public static int[] bulletSpeed = new int[40];
    public static int[] bulletX = new int[40];
    public static int[] bulletY = new int[40];
    public static int[] bulletAngle = new int[40];
    public static int[] bulletVelX = new int[40];
    public static int[] bulletVelY = new int[40];
    /**
     * Time left for timed kinds. 0 means untimed; those bullets die on a hit or when drawBullet
     * finds them off screen.
     */
    public static int[] bulletLife = new int[40];
    public static int[] bulletRadius = new int[40];
    /**
     * Shared steering clock for homing kinds; see updateBullets.
     */
    public static int homingTimer = 0;

    // Power-up pickup
    public static int specialType;
    /**
     * Time left of the power-up that halves enemy shot movement.
     */
    public static int boostTimer;
    public static int shakeTimer;
    /**
     * Time left of invulnerability. It comes with gameFlags 0x10, which stops enemy shots hurting
     * the ship.
     */
    public static int invulnTimer;
    public static int specialX;
    public static int specialY;
    public static int specialHeading;
    /**
     * Time left before the floating power-up disappears.
     */
    public static int specialLife;
    public static boolean specialVisible;
    public static int specialRadiusFixed;

    // Particles
    public static int[] effectKind = new int[30];
    public static int[] effectX = new int[30];
    public static int[] effectY = new int[30];
    public static int[] effectVelX = new int[30];
    public static int[] effectVelY = new int[30];
    /**
     * Frame scaled by 16: the drawn frame is effectFrame >> 4.
     */
    public static int[] effectFrame = new int[30];
    /**
     * Frame advance per update; 0 for debris, which keeps its random frame.
     */
    public static int[] effectAccel = new int[30];
    public static int[] effectLife = new int[30];

    /**
     * Set by the first drawFlare call of a frame and read by the second, so the reflections appear
     * only when the source is on screen.
     */
    public static boolean flareVisible;
    public static int flareX;
    public static int flareY;
    /**
     * Spawn weight in use: the sum of Enemy.TYPE_GROUPS over live enemies. spawnWave fills up to
     * loadLimit and removeEnemy gives weight back.
     */
    public static int loadUsed = 0;
    public static int loadLimit = 0;

    /**
     * Headings (out of 32) for the six children made in spawnSplits; burstAnglesAlt holds the
     * headings for the six spacemen released with them.
     */
    private static final int[] burstAngles = new int[] { 0, 4, 12, 16, 20, 28 };
    private static final int[] burstAnglesAlt = new int[] { 2, 8, 14, 18, 24,
            30 };

    /**
     * Sums the costs of a group's fitted weapons, skipping -1 entries. For secondaries [0, -1, 6],
     * that is 1 + 1 = 2. Any other group leaves n at 0 and returns 0.
     */
    public static int totalCost(int group) {
        int cost = 0;
        short[] slots = null;
        short[] costs = null;
        int n = 0;
        switch (group) {
        case 0:
            slots = primarySlots;
            costs = primaryCosts;
            n = 3;
            break;
        case 1:
            slots = secondarySlots;
            costs = secondaryCosts;
            n = 3;
            break;
        case 2:
            slots = specialSlots;
            costs = specialCosts;
            n = 2;
            break;
        }
        for (int i = 0; i < n; i++) {
            if (slots[i] != -1) {
                cost += costs[slots[i]];
            }
        }
        return cost;
    }

    /**
     * Looks up the cost of one weapon id in its group's table; an unknown group gives 0.
     */
    public static int costOf(int group, int weapon) {
        switch (group) {
        case 0:
            return primaryCosts[weapon];
        case 1:
            return secondaryCosts[weapon];
        case 2:
            return specialCosts[weapon];
        }
        return 0;
    }

    /**
     * Secondaries are positional, so all three entries are compared even when one is -1. The
     * packed primary and special lists stop at the first -1. An unknown group returns false.
     */
    public static boolean hasWeapon(int group, int weapon) {
        short[] slots = null;
        int n = 0;
        switch (group) {
        case 0:
            slots = primarySlots;
            n = 3;
            break;
        case 1:
            slots = secondarySlots;
            n = 3;
            break;
        case 2:
            slots = specialSlots;
            n = 2;
            break;
        }
        for (int i = 0; i < n; i++) {
            if (group == 1 || slots[i] != -1) {
                if (slots[i] == weapon) {
                    return true;
                }
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * Returns the summed cost of the weapons fitted before `weapon` in slot order, or -1 when it
     * is not fitted. For example, primaries [0, 1, -1] give weapon 1 an offset of 1, the cost of
     * weapon 0.
     */
    public static int slotOffset(int group, int weapon) {
        short[] slots = null;
        short[] costs = null;
        int n = 0;
        switch (group) {
        case 0:
            slots = primarySlots;
            costs = primaryCosts;
            n = 3;
            break;
        case 1:
            slots = secondarySlots;
            costs = secondaryCosts;
            n = 3;
            break;
        case 2:
            slots = specialSlots;
            costs = specialCosts;
            n = 2;
            break;
        }
        int offset = 0;
        for (int i = 0; i < n; i++) {
            if (slots[i] != -1) {
                if (slots[i] == weapon) {
                    return offset;
                }
                offset += costs[slots[i]];
            } else if (group == 1) {
                continue;
            } else {
                break;
            }
        }
        return -1;
    }

    /**
     * Toggles a weapon in a group under the budget slotLimits[stage][group]. It returns true only
     * when the weapon was added; removal and a refused fit both return false.
     */
    public static boolean setWeapon(int stage, int group, int weapon) {
        int cost = 0;
        short[] slots = null;
        short[] costs = null;
        int n = 0;
        int limit = 0;
        switch (group) {
        case 0:
            slots = primarySlots;
            costs = primaryCosts;
            n = 3;
            limit = slotLimits[stage][0];
            break;
        case 1:
            slots = secondarySlots;
            costs = secondaryCosts;
            n = 3;
            limit = slotLimits[stage][1];
            break;
        case 2:
            slots = specialSlots;
            costs = specialCosts;
            n = 2;
            limit = slotLimits[stage][2];
            break;
        }
        int slot;
        if (group == 1) {
            // Secondary ids come in threes per slot, so weapon / 3 is the slot being replaced, and
            // only the other two slots count against the budget.
            slot = weapon / 3;
            for (int i = 0; i < n; i++) {
                if (i != slot && slots[i] != -1) {
                    limit -= costs[slots[i]];
                }
            }
            // Choosing the fitted secondary again resets the slot: regeneration goes back to none,
            // and hull or engine back to its cheapest tier (slot * 3).
            if (slots[slot] == weapon) {
                if (slot == 1) {
                    slots[slot] = -1;
                } else {
                    slots[slot] = (short) (slot * 3);
                }
                return false;
            }
            if (costs[weapon] > limit) {
                return false;
            }
        } else {
            // Walks the packed list, summing costs until the first empty entry, which becomes the
            // insertion point.
            for (slot = 0; slot < n; slot++) {
                if (slots[slot] == -1) {
                    break;
                }
                // Already fitted: shift the later entries left and clear the last one, so the list
                // stays packed with no gap.
                if (slots[slot] == weapon) {
                    while (slot < n - 1) {
                        slots[slot] = slots[slot + 1];
                        slot++;
                    }
                    slots[slot] = -1;
                    return false;
                }
                cost += costs[slots[slot]];
            }
            if (costs[weapon] > limit) {
                return false;
            }
            // The new weapon must fit in what the fitted ones leave. With budget 3 and weapon 0
            // fitted (cost 1), weapon 1 (cost 2) fits exactly and goes into slot 1.
            if (costs[weapon] > limit - cost) {
                return false;
            }
        }
        slots[slot] = (short) weapon;
        return true;
    }

    // ===== Construction =====

    public GameScene(GameMath gameMath) {
        // Stores the GameMath instance; everything else in the scene is static.
        canvas = gameMath;
        System.gc();
        // Star offsets are drawn from the screen size, so GameMath's screen metrics must be set
        // before this constructor runs.
        initStarSeeds();
        messageBuffer = new StringBuffer(GameMath.textCapacity);
        // Creates the 32 pooled enemies once. Levels reuse them and never allocate new ones.
        for (int i = 0; i < 32; i++) {
            enemies[i] = new Enemy(i);
        }
        gameFlags = 0;
        hudFlags = 0;
    }

    // ===== GameState callbacks =====

    /** Loads the next gameplay image one per frame, then the background
     *  tiles. Returns true once everything is in memory. */
    public static boolean advance() {
        // Until GameState reports ready, each call only lets GameState prepare and redraw, and
        // reports not done.
        if (!GameState.ready) {
            GameState.prepare();
            GameState.refresh();
            return false;
        }
        // Loads one image per call to keep each frame short. loadNextImage reports done only on
        // the call after the last preloaded id.
        boolean done = loadNextImage();
        GameState.refresh();
        if (!done) {
            return false;
        }
        GameMath.loading = true;
        // Cuts tiles from the background sheet loaded by the preload. If that fails, mapData stays
        // null and the next call tries again.
        if (mapData == null) {
            loadTiles();
            return false;
        }
        // Ends with scenery set 3 in memory; startLevel later switches to the current world's set.
        loadLevelGraphics(3);
        return true;
    }

    /** Loads one gameplay image; returns true when the whole set is done. */
    private static boolean loadNextImage() {
        boolean done = false;
        // loadStep keeps counting across calls and is not reset here, so each id is visited once
        // per scene.
        int id = loadStep++;
        System.gc();
        GameMath.loading = false;
        try {
            if (id < IMG_PRELOAD_END) {
                if (images[id] == null) {
                    // The other ship sheets and the boss sheets are skipped: resetLevelVars loads
                    // the chosen ship and startLevel loads the current world's boss when needed.
                    if (id != IMG_SHIP2 && id != IMG_SHIP3 && id != IMG_SHIP4
                            && id != IMG_SHIP5
                            && (id < IMG_BOSS1 || id > IMG_BOSS_ICONS)) {
                        images[id] = ResourceArchive.loadImage(imagePaths[id]);
                    }
                    // GameMath.loading ends up true after an id whose slot was still empty,
                    // whether or not it was skipped, and false after an id already in memory.
                    GameMath.loading = true;
                }
            } else {
                done = true;
            }
        } catch (Exception ex) {
        }
        System.gc();
        return done;
    }

    /** Loads the level data; always returns true. */
    public static boolean prepareLevel() {
        // Refreshes, reads the level data, then lets GameState finish. It always returns true.
        GameState.refresh();
        loadLevelData();
        GameState.finish();
        return true;
    }

    /**
     * Reads the whole /ALL resource into levelData, sized by GameMath.resourceLength. Any
     * exception is dropped, which can leave levelData unread.
     */
    private static void loadLevelData() {
        try {
            System.gc();
            int size = GameMath.resourceLength("/ALL");
            levelData = new byte[size];
            DataInputStream ds = ResourceArchive.open("/ALL");
            ds.readFully(levelData);
            ResourceArchive.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    // ===== Game flow =====

    /** Called when starting or continuing a wave. */
    public static void restart() {
        // Clears the invulnerability and blink bits (0x10 | 0x08) before rebuilding the stage.
        gameFlags &= ~0x18;
        startLevel();
        popupType = 0;
        // First play only: hint 79 opens after popupTimer counts down 3000 (about 45 updates) with
        // popupType still 0.
        if ((GameState.unlockFlags & 1) == 0) {
            GameState.unlockFlags |= 1;
            popupMessage = 79;
            popupTimer = 3000;
            return;
        }
        popupTimer = 0;
    }

    /**
     * Resets the ship, pools and counters for worldIndex/stageIndex, then rebuilds the stage by
     * parsing levelData from the start.
     */
    public static void startLevel() {
        if (lives <= 0) {
            GameState.gameOver();
        }
        // Switches to the current world's scenery set; this does nothing when that set is already
        // loaded.
        loadLevelGraphics(worldIndex);
        resetLevelVars();
        updateCamera();
        resetSpecial();
        levelPhase = 0;
        introTimer = 1000;
        messageCount = 0;
        // Stage 0 announces the world (string 61 + worldIndex) and, unless gameFlags 0x20 is set,
        // starts a fresh no-damage record for the world. Later stages restore bit 0x100 from
        // GameState.achievedFlags bit 8.
        if (stageIndex == 0) {
            showMessage((short) (61 + worldIndex));
            if ((gameFlags & 0x20) == 0) {
                GameState.achievedFlags &= ~8;
                gameFlags &= ~0x100;
            }
        } else if ((GameState.achievedFlags & 8) != 0) {
            gameFlags |= 0x100;
        }
        // Index 0 is rendered as the level number by updateMessage.
        showMessage((short) 0);
        activeBullets = 0;
        enemyShotCount = 0;
        for (int i = 0; i < 40; i++) {
            bulletKind[i] = -1;
        }
        for (int i = 0; i < 30; i++) {
            effectKind[i] = -1;
        }
        idleCount = 0;
        activeCount = 0;
        for (int i = 0; i < 24; i++) {
            resetSpaceman(i);
        }
        activeEnemies = 0;
        // Restores enemySlots to the identity permutation, so the whole pool is free and the next
        // spawn takes enemy 0.
        for (int i = 0; i < 32; i++) {
            enemySlots[i] = i;
        }
        for (int i = 0; i < 14; i++) {
            typeQuota[i] = 0;
            typeTile[i] = -1;
            typeActive[i] = 0;
            typeAlive[i] = 0;
        }
        killTally = 0;
        remaining = 0;
        pendingBonus = 0;
        // levelData layout: a world-count byte, then per world a stage-count byte, then per stage
        // a record-count byte and its records. A record starting with -1 holds quota and bonus for
        // spacemen (3 bytes); any other first byte is an enemy type followed by quota, alive and
        // tile (4 bytes).
        int cursor = 0;
        worldCount = levelData[cursor++];
        stageCount = 0;
        byte bonus = 0;
        byte alive = 0;
        byte tile = 0;
        int world = 0;
        // Records have variable length and there is no index, so every earlier world is parsed in
        // full just to move the cursor to the current one.
        while (world < worldCount) {
            stageCount = levelData[cursor++];
            // Boss sheets are dropped on every pass, so at most the current world's boss is in
            // memory after the boss branch.
            images[IMG_BOSS1] = null;
            images[IMG_BOSS2] = null;
            images[IMG_BOSS3] = null;
            images[IMG_BOSS4] = null;
            images[IMG_BOSS_ICONS] = null;
            System.gc();
            // The boss stage (stageIndex 8 of the current world) reads no records from levelData
            // and takes the branch below instead.
            if (worldIndex != world || stageIndex != 8) {
                int stage = 0;
                while (stage < stageCount) {
                    byte typeCount = levelData[cursor++];
                    for (int k = 0; k < typeCount; k++) {
                        byte waveType;
                        byte quota;
                        if ((waveType = levelData[cursor++]) == -1) {
                            quota = levelData[cursor++];
                            bonus = levelData[cursor++];
                        } else {
                            quota = levelData[cursor++];
                            alive = levelData[cursor++];
                            tile = levelData[cursor++];
                        }
                        // Only the selected stage's records are applied; all others are read only
                        // to advance the cursor.
                        if (worldIndex == world && stageIndex == stage) {
                            if (waveType == -1) {
                                // For the -1 record, quota is the number of floating spacemen to
                                // place and bonus seeds pendingBonus.
                                idleCount = quota;
                                pendingBonus = bonus;
                            } else {
                                typeQuota[waveType] = quota;
                                typeAlive[waveType] = alive;
                                typeTile[waveType] = tile;
                                remaining += alive;
                                if ((GameState.unlockFlags & 0x40) == 0) {
                                    GameState.unlockFlags |= 0x40;
                                    popupMessage = 85;
                                    popupType = 1;
                                    popupTimer = 300;
                                }
                            }
                        }
                    }
                    // Skips forward until the selected stage. Once it is reached the stage is set
                    // up and the stage loop exits.
                    if (worldIndex != world || stageIndex != stage) {
                        stage++;
                        continue;
                    }
                    initStation();
                    killCount = 0;
                    enemyTotal = 0;
                    // Needs idleCount from the -1 record parsed above.
                    placeSpacemen();
                    loadUsed = 0;
                    // Allows six TYPE_GROUPS weight units on the field at once.
                    loadLimit = 6;
                    spawnWave();
                    // Each splitting enemy (type 1), live or still queued, releases six spacemen,
                    // so those count toward the rescue total.
                    enemyTotal = (short) (idleCount + typeActive[1] * 6
                            + typeQuota[1] * 6);
                    gameFlags &= ~0xc0;
                    levelClock = 0;
                    break;
                }
                // Stops after the current world; earlier worlds only advance the cursor.
                if (worldIndex == world) {
                    break;
                }
                world++;
                continue;
            }
            // Boss stage
            stationState = -1;
            // No station on the boss stage. stationState -1 also switches the status bar to the
            // boss's health, and one kill ends the stage.
            remaining = 1;
            int bossType = 9 + worldIndex;
            // activeEnemies is 0 here after the reset above, so the boss is always enemies[0],
            // which drawStatus reads for its bar. Boss types are 9 to 12, one per world.
            int b = enemySlots[activeEnemies];
            activeEnemies++;
            enemies[b].setType((short) bossType);
            enemies[b].spawn();
            typeAlive[bossType]++;
            typeActive[bossType]++;
            images[IMG_BOSS1 + worldIndex] = ResourceArchive.loadImage(imagePaths[IMG_BOSS1
                    + worldIndex]);
            images[IMG_BOSS_ICONS] = ResourceArchive.loadImage(imagePaths[IMG_BOSS_ICONS]);
            System.gc();
            break;
        }
        // Displaces every spawned enemy and, when any exist, grants 3000 of invulnerability.
        scatterEnemies();
        // Hint 91 appears once, when the first special slot holds a mine (special id 2 or 3).
        if ((GameState.unlockFlags & 0x4000) == 0
                && (specialSlots[0] + 5 == 7 || specialSlots[0] + 5 == 8)) {
            GameState.unlockFlags |= 0x4000;
            popupMessage = 91;
            popupType = 1;
            popupTimer = 300;
        }
    }

    /**
     * Places idleCount spacemen at x 0, spaced 52 px apart down the y axis (52, 104, ...), each
     * with a random heading out of 32. Entry i becomes idleSlots[i].
     */
    private static void placeSpacemen() {
        int px = 0;
        for (int i = 0; i < idleCount; i++) {
            px += 3407872;
            spawnSpaceman(i, 0, px, GameMath.random(32));
            idleSlots[i] = i;
        }
    }

    /**
     * Fills the spawn budget. Starting at a random type, it walks the 14 types in a round and
     * spawns one of each type that still has quota and fits in loadLimit - loadUsed. It repeats
     * rounds until the budget is full or a whole round places nothing.
     */
    public static void spawnWave() {
        boolean played = false;
        int type = GameMath.random(14);
        while (loadUsed < loadLimit) {
            int placed = 0;
            for (int attempt = 0; attempt < 14; attempt++) {
                if (typeQuota[type] > 0
                        && loadUsed + Enemy.TYPE_GROUPS[type] <= loadLimit) {
                    placed = 1;
                    int b = enemySlots[activeEnemies];
                    activeEnemies++;
                    enemies[b].setType((short) type);
                    enemies[b].spawn();
                    typeQuota[type]--;
                    typeActive[type]++;
                    loadUsed += Enemy.TYPE_GROUPS[type];
                    if (!played) {
                        played = true;
                        // The spawn sound plays once per call, at the first enemy placed.
                        GameMath.sound.play((byte) 16, 128, 1);
                    }
                    if (loadUsed >= loadLimit) {
                        return;
                    }
                }
                if (++type >= 14) {
                    type = 0;
                }
            }
            if (placed == 0) {
                return;
            }
        }
    }

    // ===== Update / paint =====

    public static void update() {
        // A menu is up (gameFlags 0x01 or 0x02): only GameState's menu runs and gameplay is
        // frozen, though the camera is still updated at the end.
        if ((gameFlags & 3) != 0) {
            GameState.updateMenu();
            GameMath.consumeKey(16384);
        } else {
            // Flips the blink bit every update. Paint hides the ship when this bit and the
            // invulnerability bit are both set.
            gameFlags ^= 8;
            // Any popup pauses play. Only the open state (2) reads keys, for closing and
            // scrolling.
            if (popupType != 0) {
                if (popupType == 2) {
                    if ((GameMath.keys & 0x4000) != 0) {
                        GameMath.consumeKey(16384);
                        // Closing needs blinkPulse, which drawPopup sets at the first prompt
                        // blink, so the popup cannot be closed before its prompt has appeared.
                        if (blinkPulse) {
                            popupType = 3;
                            popupTimer = 200;
                        }
                    } else if ((GameMath.keys & 0x800) != 0) {
                        GameMath.consumeKey(2048);
                        // Scrolls down only while lines remain below the popupLines rows shown.
                        if (GameState.scrollOffset < GameState.popupLineCount
                                - popupLines) {
                            GameState.scrollOffset++;
                        }
                    } else if ((GameMath.keys & 0x400) != 0) {
                        GameMath.consumeKey(1024);
                        if (GameState.scrollOffset > 0) {
                            GameState.scrollOffset--;
                        }
                    }
                }
            } else {
                if ((GameMath.keys & 0x40000) != 0) {
                    GameState.triggerPower();
                }
                GameMath.consumeKey(262144);
                // Phase 0 clears all bullets each update while the intro runs; after 1000 (15
                // updates) it moves to phase 1.
                if (levelPhase == 0) {
                    clearBullets();
                    introTimer -= 67;
                    if (introTimer <= 0) {
                        levelPhase = 1;
                    }
                }
                // Phase 1 lasts a single update: it resets the ship and scatters enemies. Both
                // level start and respawn after a death pass through it.
                if (levelPhase == 1) {
                    resetLevelVars();
                    scatterEnemies();
                    levelPhase = 2;
                }
                // Counts down the delay before a queued hint. When it expires, the popup starts
                // opening with a 300 timer.
                if (popupTimer > 0) {
                    popupTimer -= 67;
                    if (popupTimer <= 0) {
                        popupType = 1;
                        popupTimer = 300;
                    }
                }
                // The station orbits the world centre (208, 208 px). Its angle advances 16384 per
                // update inside a 24-bit mask, so the orbit repeats every 1024 updates.
                if (levelPhase >= 1) {
                    stationAngle += 16384;
                    stationAngle &= 0xffffff;
                    // Recomputed from the centre every update rather than accumulated, so the
                    // orbit cannot drift.
                    targetX = 13631488;
                    targetY = 13631488;
                    targetX += GameMath.cos(stationAngle) * 104;
                    targetY += GameMath.sin(stationAngle) * 104;
                }
                // The ship still flies in phase 3, during the pause after a wave ends.
                if (levelPhase == 2 || levelPhase == 3) {
                    updatePlayerMovement();
                }
                if (levelPhase >= 2) {
                    activeFactor = 1;
                    if (activeCount > 1) {
                        activeFactor += activeCount - 1;
                    }
                    // Runs in this order: station, power-up, spacemen, bullets, then enemies, so
                    // enemy logic sees bullets already moved this update.
                    updateStation();
                    updateSpecial();
                    updateSpacemen();
                    updateBullets();
                    // Only the first activeEnemies entries of enemySlots are live; free pool
                    // entries are skipped entirely.
                    for (int i = 0; i < activeEnemies; ++i) {
                        int b = enemySlots[i];
                        if (enemies[b].state != 0) {
                            enemies[b].update();
                        }
                    }
                }
                // Particles run in every phase, so explosions finish during the intro and on game
                // over.
                updateParticles();
                switch (levelPhase) {
                case 2:
                    // While the ship is exploding, the clock, the two option keys and the
                    // end-of-stage checks all pause.
                    if (playerState != 1) {
                        levelClock += 67;
                        // With optionFlags 0x80, key 0x10000 clears the wave: every pending
                        // spaceman is counted as delivered and every live enemy is destroyed.
                        if ((optionFlags & 0x80) != 0
                                && (GameMath.keys & 0x10000) != 0) {
                            GameMath.consumeKey(65536);
                            pendingBonus += typeActive[1] * 6;
                            pendingBonus += typeQuota[1] * 6;
                            killCount += pendingBonus;
                            // Relies on destroy taking enemySlots[0] out of the live list, as
                            // removeEnemy does; otherwise activeEnemies would never fall and the
                            // loop would not end.
                            while (activeEnemies > 0) {
                                killedByShot = false;
                                int b = enemySlots[0];
                                enemies[b].destroy(false, false);
                            }
                            activeCount = 0;
                            pendingBonus = 0;
                            remaining = 0;
                        }
                        // Key 0x8000 deals maxHealth units of damage, which empties the ship's
                        // health unless hitCooldown blocks it.
                        if ((optionFlags & 0x80) != 0
                                && (GameMath.keys & 0x8000) != 0) {
                            GameMath.consumeKey(32768);
                            takeDamage(maxHealth >> 16);
                        }
                        // Medals checked once no required enemy or enemy shot remains: 0x100 for
                        // world 1 onward with the station never hit, and, from world 2 onward,
                        // 0x400 when levelClock / 1000 is below 90 and 0x800 when the ship was
                        // never hit.
                        if (remaining == 0 && enemyShotCount == 0) {
                            if (worldIndex > 0
                                    && (GameState.medalFlags & 0x100) == 0
                                    && (gameFlags & 0x40) == 0) {
                                GameState.medalFlags |= 0x100;
                                showMessage((short) 158);
                            }
                            if (worldIndex > 1) {
                                if ((GameState.medalFlags & 0x400) == 0
                                        && levelClock / 1000 < 90) {
                                    GameState.medalFlags |= 0x400;
                                    showMessage((short) 158);
                                }
                                if ((GameState.medalFlags & 0x800) == 0
                                        && (gameFlags & 0x80) == 0) {
                                    GameState.medalFlags |= 0x800;
                                    showMessage((short) 158);
                                }
                            }
                        }
                        // Medal 0x200 when every spaceman counted in enemyTotal was delivered and
                        // none is pending.
                        if (pendingBonus == 0 && worldIndex > 1
                                && (GameState.medalFlags & 0x200) == 0
                                && killCount == enemyTotal) {
                            GameState.medalFlags |= 0x200;
                            showMessage((short) 158);
                        }
                        // The stage is won when no owed enemy and no pending spaceman remain.
                        // Spacemen still towed are added to killCount, and outside the boss stage
                        // killCount is added to bonusPool.
                        if (remaining == 0 && pendingBonus == 0) {
                            levelPhase = 3;
                            endTimer = 3000;
                            killCount += activeCount;
                            if (stageIndex != 8) {
                                bonusPool += killCount;
                            }
                            if (stageIndex == 8
                                    && (GameState.medalFlags & 0x1000) == 0
                                    && (gameFlags & 0x100) == 0) {
                                GameState.medalFlags |= 0x1000;
                                showMessage((short) 158);
                            }
                            showMessage((short) 68);
                            // Clearing a world's boss stage earns that world's medal bit: 0x08,
                            // 0x20, 0x40 or 0x80.
                            if (stageIndex == 8) {
                                switch (worldIndex) {
                                case 0:
                                    if ((GameState.medalFlags & 8) == 0) {
                                        GameState.medalFlags |= 8;
                                        showMessage((short) 158);
                                    }
                                    break;
                                case 1:
                                    if ((GameState.medalFlags & 0x20) == 0) {
                                        GameState.medalFlags |= 0x20;
                                        showMessage((short) 158);
                                    }
                                    break;
                                case 2:
                                    if ((GameState.medalFlags & 0x40) == 0) {
                                        GameState.medalFlags |= 0x40;
                                        showMessage((short) 158);
                                    }
                                    break;
                                case 3:
                                    if ((GameState.medalFlags & 0x80) == 0) {
                                        GameState.medalFlags |= 0x80;
                                        showMessage((short) 158);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    // Phase 3 waits until at most one message is left in the queue, then counts
                    // endTimer down from 3000 (45 updates).
                    if (messageCount > 1 || endTimer <= 0) {
                        break;
                    }
                    endTimer -= 67;
                    if (endTimer <= 0) {
                        endTimer = 0;
                        // Station destroyed: a life is lost (unless optionFlags 0x08) and the same
                        // stage restarts, or the game-over phase begins when lives reach 0.
                        if (stationState == 1) {
                            if ((optionFlags & 8) == 0 && --lives == 0) {
                                levelPhase = 4;
                                gameOverTimer = 3000;
                                showMessage((short) 70);
                                break;
                            }
                            startLevel();
                            break;
                        }
                        // Stage 7 is followed by the boss stage 8, which is started directly here
                        // instead of through GameState.
                        if (stageIndex + 1 == 8) {
                            ++stageIndex;
                            startLevel();
                            break;
                        }
                        // The boss of the last world ends the run through levelComplete unless
                        // gameFlags 0x20 is set.
                        if ((gameFlags & 0x20) == 0 && stageIndex == 8
                                && worldIndex + 1 >= worldCount) {
                            GameState.levelComplete();
                            break;
                        }
                        // Every other stage change is left to GameState.
                        GameState.nextStage();
                    }
                    break;
                // The game-over phase shows its message for 3000 before handing over to GameState.
                case 4:
                    gameOverTimer -= 67;
                    if (gameOverTimer <= 0) {
                        GameState.gameOver();
                    }
                    break;
                }
                // Message animation: step 0 slides in over 400, step 1 holds for 1500 (3000 on
                // game over), step 2 slides out over 400. Then the queue shifts and the next
                // message starts at step 0.
                if (messageCount > 0) {
                    messageTimer -= 67;
                    if (messageTimer < 0) {
                        if (++messageStep > 2) {
                            --messageCount;
                            if (messageCount > 0) {
                                // Shifts the queue down one entry; updateMessage then rebuilds the
                                // text for the new head.
                                for (int i = 0; i < messageCount; ++i) {
                                    messageQueue[i] = messageQueue[i + 1];
                                }
                                updateMessage();
                            } else {
                                messageBuffer.setLength(0);
                            }
                        } else if (messageStep == 1) {
                            if (levelPhase == 4) {
                                messageTimer = 3000;
                            } else {
                                messageTimer = 1500;
                            }
                        } else {
                            messageTimer = 400;
                        }
                    }
                }
            }
            // The input mask changes while a popup is up.
            if (popupType != 0) {
                GameMath.setInputMask(-1, -1);
            } else {
                GameMath.setInputMask(-1, 4);
            }
        }
        // The camera is updated on every path, including the menu branch.
        updateCamera();
        GameMath.frameDone = true;
    }

    public static void paint(Graphics g) {
        // Layer order is background tiles, flare source, far stars, planets, near stars.
        // drawStars(0) must run before drawStars(1), because the near layer saves the lastCamX/Y
        // that both layers measure scroll from.
        drawBackground(g);
        drawFlare(true, g);
        drawStars(g, 0);
        drawPlanets(g);
        drawStars(g, 1);
        // The menu is drawn over the scrolling scenery, and nothing of the level is drawn beneath
        // it.
        if ((gameFlags & 3) != 0) {
            GameState.paintMenu(g);
            return;
        }
        // These draws also record visibility (stationVisible, specialVisible, spacemanOnScreen)
        // and remove off-screen straight bullets, which the next update depends on.
        drawStation(g);
        drawSpecial(g);
        drawBullets(g);
        for (int i = 0; i < 24; i++) {
            if (spacemanState[i] != -1) {
                drawSpaceman(g, i);
            }
        }
        // Enemies stay hidden during the intro phases 0 and 1.
        if (levelPhase >= 2) {
            for (int i = 0; i < activeEnemies; ++i) {
                int b = enemySlots[i];
                if (enemies[b].state != 0) {
                    enemies[b].draw(g);
                }
            }
        }
        drawParticles(g);
        // The ship is hidden on game over, and on alternate updates while the invulnerability bit
        // is set.
        if (levelPhase != 4 && ((gameFlags & 0x10) == 0 || (gameFlags & 8) == 0)) {
            drawShip(g);
        }
        drawFlare(false, g);
        drawStatus(g);
        if (popupType != 0) {
            drawPopup(g);
        } else if (messageCount > 0) {
            // Message x: step 0 starts a full screen width to the right of focusX and slides in
            // over 400; step 2 slides left by the same width. For example, with width 240 and 200
            // left in step 0 it draws at focusX + 120.
            int x = GameMath.focusX;
            if (messageStep == 0) {
                x += GameMath.screenWidth * messageTimer / 400;
            } else if (messageStep == 2) {
                x -= GameMath.screenWidth - GameMath.screenWidth
                        * messageTimer / 400;
            }
            GameMath.drawText(g, messageBuffer, x, GameMath.focusY - 32, 17,
                    16777215, 3, true);
        }
        if ((hudFlags & 1) != 0 && (GameMath.detailFlags & 4) != 0) {
            GameMath.drawText(g, Localizer.translated[23],
                    GameMath.screenWidth - 2, 2, 24, 16777215, 3, true);
        }
    }

    /**
     * The queue holds three messages and further ones are dropped. Only a message entering an
     * empty queue starts the animation; later ones wait their turn.
     */
    private static void showMessage(short textIndex) {
        if (messageCount >= 3) {
            return;
        }
        messageQueue[messageCount] = textIndex;
        ++messageCount;
        if (messageCount == 1) {
            updateMessage();
        }
    }

    /**
     * Index 0 becomes string 60 plus the level number worldIndex * 8 + stageIndex + 1 (worldIndex
     * 1 and stageIndex 2 give 11), or string 65 plus the world number on the boss stage.
     */
    private static void updateMessage() {
        if (messageQueue[0] == 0) {
            if (stageIndex == 8) {
                messageBuffer.setLength(0);
                messageBuffer.append(Localizer.translated[65]);
                messageBuffer.append(" ");
                messageBuffer.append(worldIndex + 1);
            } else {
                messageBuffer.setLength(0);
                messageBuffer.append(Localizer.translated[60]);
                messageBuffer.append(" ");
                messageBuffer.append(worldIndex * 8 + (stageIndex + 1));
            }
        } else {
            messageBuffer.setLength(0);
            messageBuffer.append(Localizer.translated[messageQueue[0]]);
        }
        // Every new head message starts its slide-in from the beginning.
        messageStep = 0;
        messageTimer = 400;
    }

    /**
     * Delivery: when the towing ship overlaps the live station and no delivery is running, one
     * towed spaceman is switched to state 3. releaseSpaceman then moves it to the idle list, where
     * updateSpaceman flies it in.
     */
    private static void updateSpacemen() {
        if (activeCount > 0 && lockTimer == 0 && playerState == 0
                && stationState == 0
                && isNear(targetX, targetY, shipX, shipY, stationRadiusFixed + shipRadiusFixed)) {
            // Hand the weakest follower over to the station
            int lowest = 65470464;
            // The minimum search starts at 999 units, above any spaceman's 65536 maximum, so the
            // follower with the lowest health is always found.
            int pick = -1;
            for (int i = 0; i < activeCount; i++) {
                int b = activeSlots[i];
                if (spacemanHealth[b] < lowest) {
                    lowest = spacemanHealth[b];
                    pick = b;
                }
            }
            lockTimer = 1500;
            spacemanState[pick] = 3;
            releaseSpaceman(pick);
        }
        // Updates each follower. A follower that died (state -1) is dropped in place, so the index
        // stays put and visits the entry shifted into it.
        int i = 0;
        while (i < activeCount) {
            int b = activeSlots[i];
            updateSpaceman(b);
            if (spacemanState[b] == -1) {
                releaseSpaceman(b);
                continue;
            }
            i++;
        }
        // In the idle list, a spaceman touched this update (state 2) joins the tow and a dead one
        // is removed. Either way the list shifts and j stays put.
        int j = 0;
        while (j < idleCount) {
            int b = idleSlots[j];
            updateSpaceman(b);
            if (spacemanState[b] == 2) {
                towSpaceman(b);
                continue;
            }
            if (spacemanState[b] == -1) {
                removeSpaceman(b);
                continue;
            }
            j++;
        }
        if (activeCount == 0) {
            return;
        }
        // Chain seeds: the first follower chases the ship's previous position, while links are
        // placed outward from its current one.
        int leadX = prevShipX;
        int leadY = prevShipY;
        int followX = shipX;
        int followY = shipY;
        if (circling) {
            // Circle the followers around the ship
            int angle = circleAngle;
            // The ring centres on the ship. Slot angles start at circleAngle and each follower
            // takes the next slot.
            int cx = followX;
            int cy = followY;
            for (int k = 0; k < activeCount; k++) {
                int b = activeSlots[k];
                int x = spacemanX[b];
                int y = spacemanY[b];
                int dx;
                // When a follower is more than 208 px (half the world) from the ship, it is
                // unwrapped onto the ship's side of the seam so the easing below takes the short
                // way.
                if (GameMath.abs(dx = cx - x) > 13631488) {
                    if (dx < 0) {
                        x -= 27262976;
                    } else {
                        x += 27262976;
                    }
                }
                int dy;
                if (GameMath.abs(dy = cy - y) > 13631488) {
                    if (dy < 0) {
                        y -= 27262976;
                    } else {
                        y += 27262976;
                    }
                }
                // Slot position: the unit sine and minus cosine of the slot angle, scaled by 4352,
                // offset from the ship.
                int s = GameMath.sin(angle) >> 8;
                int c = GameMath.cos(angle) >> 8;
                int ox = 4352 * s;
                int oy = 4352 * -c;
                int tx = ox + cx;
                int ty = oy + cy;
                int mx = tx - x;
                int my = ty - y;
                // (m >> 8) * 128 moves the follower half of the way to its slot each update.
                int nx = x + (mx >> 8) * 128;
                int ny = y + (my >> 8) * 128;
                // Spaces slots evenly: 2^28 / (n << 12) << 8 equals 2^24 / n, a full 24-bit turn
                // split n ways. For 4 followers the slots are 4194304 apart.
                angle += 268435456 / (activeCount << 12) << 8;
                spacemanX[b] = wrapX(nx);
                spacemanY[b] = wrapY(ny);
            }
            // Larger rings turn more slowly: 200 / ((n >> 2) + 1) gives 200 for up to 3 followers,
            // 100 for 4 to 7 and 66 for 8, multiplied by 5824 per update.
            circleAngle = (int) (circleAngle + 5824L * (200 / ((activeCount >> 2) + 1)));
        } else {
            // Line the followers up in a chain behind the ship
            int speed = shipSpeed >> 16;
            // Each link is placed relative to the previous one; speed, the ship's whole-unit
            // speed, sets how far ahead of each follower the next lead point goes.
            for (int k = 0; k < activeCount; k++) {
                int b = activeSlots[k];
                int d;
                // Unwraps the lead point onto the same side of the seam as the previous link.
                if (GameMath.abs(d = leadX - followX) > 13631488) {
                    if (d > 0) {
                        leadX -= 27262976;
                    } else {
                        leadX += 27262976;
                    }
                }
                if (GameMath.abs(d = leadY - followY) > 13631488) {
                    if (d > 0) {
                        leadY -= 27262976;
                    } else {
                        leadY += 27262976;
                    }
                }
                int x = spacemanX[b];
                int y = spacemanY[b];
                int dx;
                if (GameMath.abs(dx = leadX - x) > 13631488) {
                    if (dx < 0) {
                        x -= 27262976;
                    } else {
                        x += 27262976;
                    }
                    dx = leadX - x;
                }
                int dy;
                if (GameMath.abs(dy = leadY - y) > 13631488) {
                    if (dy < 0) {
                        y -= 27262976;
                    } else {
                        y += 27262976;
                    }
                    dy = leadY - y;
                }
                int len;
                int nx;
                int ny;
                // Unit direction from the follower toward the lead point, or zero when they
                // coincide, computed on coordinates shifted down by 8 bits.
                if ((len = GameMath.sqrt((dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8)) << 8) > 0) {
                    nx = GameMath.normalize(dx, len) << 8;
                    ny = GameMath.normalize(dy, len) << 8;
                } else {
                    nx = 0;
                    ny = 0;
                }
                // A point 2560 units past the follower toward the lead. The follower is then
                // placed a fixed 4352 step from the previous link in that point's direction, which
                // keeps the chain evenly spaced.
                int px = (nx >> 8) * 2560 + x;
                int py = (ny >> 8) * 2560 + y;
                int ex = px - followX;
                int ey = py - followY;
                int len2;
                int ux;
                int uy;
                if ((len2 = GameMath.sqrt((ex >> 8) * (ex >> 8) + (ey >> 8) * (ey >> 8)) << 8) > 0) {
                    ux = GameMath.normalize(ex, len2) << 8;
                    uy = GameMath.normalize(ey, len2) << 8;
                } else {
                    ux = 0;
                    uy = 0;
                }
                int sx = (ux >> 8) * 4352;
                int sy = (uy >> 8) * 4352;
                // This follower's old position, pushed forward by the ship's speed, becomes the
                // lead point for the next link.
                leadX = x + (sx >> 8) * speed;
                leadY = y + (sy >> 8) * speed;
                followX = wrapX(followX + sx);
                followY = wrapY(followY + sy);
                spacemanX[b] = followX;
                spacemanY[b] = followY;
            }
        }
        // Collisions are tested after the followers have moved this update.
        checkCollisions();
    }

    /**
     * Moves a spaceman from idleSlots to the end of activeSlots and keeps idleSlots packed. The
     * 8-follower limit is enforced earlier, in updateSpaceman's pickup test.
     */
    private static void towSpaceman(int slot) {
        int i = 0;
        while (i < idleCount) {
            if (idleSlots[i] != slot) {
                i++;
                continue;
            }
            --idleCount;
            for (; i < idleCount; i++) {
                idleSlots[i] = idleSlots[i + 1];
            }
            idleSlots[i] = -1;
            activeSlots[activeCount] = slot;
            ++activeCount;
            break;
        }
        // Hint 82 appears at the first tow while a station is present.
        if (stationState == 0 && (GameState.unlockFlags & 8) == 0) {
            GameState.unlockFlags |= 8;
            popupMessage = 82;
            popupType = 1;
            popupTimer = 300;
        }
    }

    /**
     * Removes a spaceman from the towed list. A live one returns to the idle list: state 2 reverts
     * to floating, while state 3 stays so it keeps flying to the station. An empty tow also ends
     * circling.
     */
    private static void releaseSpaceman(int slot) {
        int i = 0;
        while (i < activeCount) {
            if (activeSlots[i] != slot) {
                i++;
                continue;
            }
            --activeCount;
            for (; i < activeCount; i++) {
                activeSlots[i] = activeSlots[i + 1];
            }
            activeSlots[i] = -1;
            if (spacemanState[slot] == 2) {
                spacemanState[slot] = 1;
            }
            if (spacemanState[slot] != -1) {
                idleSlots[idleCount] = slot;
                ++idleCount;
            }
            break;
        }
        if (activeCount == 0) {
            circling = false;
        }
    }

    /**
     * Removes a spaceman from idleSlots, shifting later entries left; an entry not in the list is
     * ignored.
     */
    private static void removeSpaceman(int slot) {
        for (int i = 0; i < idleCount; ++i) {
            if (idleSlots[i] == slot) {
                --idleCount;
                while (i < idleCount) {
                    idleSlots[i] = idleSlots[i + 1];
                    ++i;
                }
                idleSlots[i] = -1;
                return;
            }
        }
    }

    /**
     * Only towed followers drawn on screen last paint and not flashing can be hit. An enemy shot
     * costs 8192 (an eighth of full health) and is used up; touching an enemy costs 2048 and
     * knocks that enemy back.
     */
    private static void checkCollisions() {
        for (int i = 0; i < activeCount; ++i) {
            int b = activeSlots[i];
            if (spacemanOnScreen[b] && spacemanFlash[b] <= 0) {
                if (enemyShotCount != 0) {
                    for (int a = 0; a < 40; ++a) {
                        // Shots are tested in world coordinates through isNear, with the wrap,
                        // against the sum of both radii in 16.16.
                        if (bulletKind[a] != -1 && bulletGroup[a] == 2
                                && isNear(spacemanX[b], spacemanY[b],
                                        bulletX[a], bulletY[a],
                                        spacemanRadiusFixed[b] + bulletRadius[a])) {
                            spacemanFlash[b] = 3;
                            spacemanHealth[b] -= 8192;
                            if (spacemanHealth[b] <= 0) {
                                explodeSpaceman(b, true);
                                releaseSpaceman(b);
                            }
                            bulletKind[a] = -1;
                            --activeBullets;
                            --enemyShotCount;
                            // Stops scanning once the last enemy shot is gone.
                            if (enemyShotCount == 0) {
                                break;
                            }
                        }
                    }
                }
                if (activeEnemies != 0) {
                    for (int a = 0; a < activeEnemies; ++a) {
                        int e = enemySlots[a];
                        // Enemy contact uses screen positions from the last paint. Since + binds
                        // tighter than >>, the range is half the sum of the two pixel radii.
                        if (enemies[e].visible
                                && isNearOnScreen(spacemanScreenX[b], spacemanScreenY[b],
                                        enemies[e].screenX, enemies[e].screenY,
                                        spacemanRadius[b] + enemies[e].radius >> 1)) {
                            spacemanFlash[b] = 3;
                            spacemanHealth[b] -= 2048;
                            if (spacemanHealth[b] <= 0) {
                                explodeSpaceman(b, true);
                                releaseSpaceman(b);
                            }
                            enemies[e].knockBack();
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops every follower back to the idle list; used when the ship is destroyed.
     */
    private static void releaseTowed() {
        while (activeCount > 0) {
            releaseSpaceman(activeSlots[0]);
        }
    }

    /**
     * Frees the entry and sets its radius from the bubble frame width (10 px).
     */
    private static void resetSpaceman(int i) {
        spacemanState[i] = -1;
        spacemanRadius[i] = spriteTable[SPR_BUBBLE][2];
        spacemanRadiusFixed[i] = spacemanRadius[i] << 16;
    }

    /**
     * Starts a floating spaceman at full health with no flash. It stays off screen until the next
     * paint draws it.
     */
    private static void spawnSpaceman(int i, int x, int y, int angle) {
        spacemanState[i] = 1;
        spacemanX[i] = wrapX(x);
        spacemanY[i] = wrapY(y);
        spacemanAngle[i] = angle;
        spacemanFrame[i] = 0;
        spacemanHealth[i] = 65536;
        spacemanFlash[i] = 0;
        spacemanOnScreen[i] = false;
    }

    /**
     * Advances one spaceman by its state; see spacemanState for the values.
     */
    private static void updateSpaceman(int i) {
        if (spacemanFlash[i] > 0) {
            --spacemanFlash[i];
        }
        if (spacemanState[i] == 1) {
            // Pickup needs the ship alive, the spaceman seen on screen last paint, and overlap
            // within half of ship size plus radius.
            if (playerState == 0 && spacemanOnScreen[i]
                    && isNear(spacemanX[i], spacemanY[i], shipX, shipY,
                            shipSizeFixed + spacemanRadiusFixed[i] >> 1)) {
                // At eight followers the spaceman is pushed away instead: repelSpaceman turns it
                // from the screen focus and starts its flash.
                if (activeCount == 8) {
                    if ((GameState.unlockFlags & 0x800) == 0) {
                        GameState.unlockFlags |= 0x800;
                        popupMessage = 88;
                        popupType = 1;
                        popupTimer = 300;
                    }
                    repelSpaceman(i);
                } else {
                    spacemanState[i] = 2;
                    spacemanHealth[i] = 65536;
                    score += 50;
                    GameMath.sound.play((byte) 6, 128, 1);
                }
            }
            // Floating drift moves dirX << 9 per update along its heading, wrapped in the world.
            spacemanX[i] += GameMath.dirX[spacemanAngle[i]] << 9;
            spacemanY[i] += GameMath.dirY[spacemanAngle[i]] << 9;
            spacemanX[i] = wrapX(spacemanX[i]);
            spacemanY[i] = wrapY(spacemanY[i]);
            // Outside world 0 stage 0, floating and waiting spacemen lose 48 of 65536 per update,
            // about 1365 updates from full to empty, and then burst.
            if (worldIndex > 0 || stageIndex > 0) {
                spacemanHealth[i] -= 48;
                if (spacemanHealth[i] < 0) {
                    spacemanHealth[i] = 0;
                    explodeSpaceman(i, spacemanOnScreen[i]);
                }
            }
        } else if (spacemanState[i] == 2 && (worldIndex > 0 || stageIndex > 0)) {
            spacemanHealth[i] -= 48;
            if (spacemanHealth[i] < 0) {
                spacemanHealth[i] = 0;
                explodeSpaceman(i, true);
            }
        }
        // The frame cycles 0 to 62, so frame >> 3 picks rows 0 to 7.
        ++spacemanFrame[i];
        spacemanFrame[i] %= 63;
        // A delivery is aborted if the station is destroyed, and the spaceman floats again.
        if (spacemanState[i] == 3) {
            if (stationState == 1) {
                lockTimer = 0;
                spacemanState[i] = 1;
                return;
            }
            // Moves a quarter of the remaining gap (64 / 256) per update toward the station.
            int dx = targetX - spacemanX[i];
            int dy = targetY - spacemanY[i];
            lockTimer -= 67;
            // Delivery completes when lockTimer runs out, whatever distance is left. The spaceman
            // vanishes, the station gains 5 units up to energyMax, and score, killCount and
            // pendingBonus update.
            if (lockTimer <= 0) {
                lockTimer = 0;
                if ((GameState.medalFlags & 1) == 0) {
                    GameState.medalFlags |= 1;
                    showMessage((short) 158);
                }
                spacemanState[i] = -1;
                energy += 327680;
                if (energy > energyMax) {
                    energy = energyMax;
                }
                killCount++;
                if (pendingBonus > 0) {
                    --pendingBonus;
                }
                score += 100;
                if ((GameState.unlockFlags & 0x20) == 0) {
                    GameState.unlockFlags |= 0x20;
                    popupMessage = 84;
                    popupType = 1;
                    popupTimer = 300;
                }
                GameMath.sound.play((byte) 7, 128, 1);
                return;
            }
            spacemanX[i] += (dx >> 8) * 64;
            spacemanY[i] += (dy >> 8) * 64;
        }
    }

    /**
     * Always lowers pendingBonus by one, so a lost spaceman still comes off the count the stage
     * waits for.
     */
    private static void explodeSpaceman(int i, boolean playSound) {
        if (playSound) {
            GameMath.sound.play((byte) 8, 128, 1);
        }
        spacemanState[i] = -1;
        int b;
        if ((b = findFreeParticle()) != -1) {
            spawnParticle(b, 0, spacemanX[i], spacemanY[i], 0, 0, 8);
        }
        --pendingBonus;
    }

    /**
     * Heading away from the ship: angleTo from the screen focus to the spaceman's screen point,
     * shifted left one bit to the heading scale of dirX/dirY.
     */
    private static void repelSpaceman(int i) {
        spacemanAngle[i] = GameMath.angleTo(GameMath.focusX, GameMath.focusY,
                spacemanScreenX[i], spacemanScreenY[i]) << 1;
        spacemanFlash[i] = 3;
    }

    /**
     * A flashing spaceman shows only the pop frame. Otherwise the bubble frame is 6 - health * 6 /
     * 65536: 0 at full health, 3 at half, 6 near empty. Below a quarter of full health the bubble
     * is drawn only when detailFlags & 2 is set.
     */
    private static void drawSpaceman(Graphics g, int i) {
        if (spacemanFlash[i] > 0) {
            spacemanOnScreen[i] = drawSprite(g, SPR_BUBBLE_POP, spacemanX[i], spacemanY[i]);
        } else {
            int bubbleFrame = 6 - spacemanHealth[i] * 6 / 65536;
            spacemanOnScreen[i] = drawSprite(g, SPR_SPACEMAN + (spacemanFrame[i] >> 3),
                    spacemanX[i], spacemanY[i]);
            if (spacemanOnScreen[i]
                    && (spacemanHealth[i] >= 16384 || (GameMath.detailFlags & 2) != 0)) {
                drawSprite(g, SPR_BUBBLE + bubbleFrame, spacemanX[i], spacemanY[i]);
            }
        }
        // Screen centre from drawSprite's hitX/hitY, used by the next update for contact tests and
        // repelling.
        if (spacemanOnScreen[i]) {
            spacemanScreenX[i] = hitX;
            spacemanScreenY[i] = hitY;
            if ((GameState.unlockFlags & 4) == 0) {
                GameState.unlockFlags |= 4;
                popupMessage = 81;
                popupType = 1;
                popupTimer = 300;
            }
        }
    }

    /**
     * Every world uses world 0's station width (45 px) as the collision size. The start angle
     * random(256) << 16 lies inside the 24-bit orbit angle.
     */
    private static void initStation() {
        stationState = 0;
        stationSizeFixed = spriteTable[SPR_STATION][2] << 16;
        stationRadiusFixed = stationSizeFixed >> 1;
        stationAngle = GameMath.random(256) << 16;
        targetX = 13631488;
        targetY = 13631488;
        targetX += GameMath.cos(stationAngle) * 104;
        targetY += GameMath.sin(stationAngle) * 104;
        // The station's first shot comes after 3000.
        fireCooldown = 3000;
        lockTimer = 0;
        energy = energyMax = levelEnergy[worldIndex];
        energyRegen = levelRegen[worldIndex];
        stationVisible = false;
    }

    /**
     * A live station regenerates and fires; a destroyed station only spawns explosions.
     */
    private static void updateStation() {
        if (stationState == -1) {
            return;
        }
        // A destroyed station spawns an explosion at a random point inside its sprite box every
        // 200.
        if (stationState == 1) {
            spawnCooldown -= 67;
            if (spawnCooldown <= 0) {
                int b;
                if ((b = findFreeParticle()) != -1) {
                    int id = SPR_STATION + worldIndex;
                    spawnParticle(b, 0, targetX
                            - (spriteTable[id][2] >> 1 << 16)
                            + (GameMath.random(spriteTable[id][2]) << 16),
                            targetY
                                    - (spriteTable[id][3] >> 1 << 16)
                                    + (GameMath.random(spriteTable[id][3]) << 16),
                            0, 0, 8);
                }
                spawnCooldown = 200;
            }
            return;
        }
        if (energyRegen > 0) {
            energy += energyRegen * 22;
            if (energy > energyMax) {
                energy = energyMax;
            }
        }
        fireCooldown -= 67;
        int a;
        // Fires at an enemy found within one screen width by findNearestTarget. World 0 has no
        // case, so its station never shoots, while the cooldown keeps running down.
        if (fireCooldown <= 0
                && (a = findNearestTarget(targetX, targetY, GameMath.screenWidth << 16)) >= 0) {
            int angle = GameMath.angleTo(relX(targetX), relY(targetY),
                    relX(enemies[a].posX), relY(enemies[a].posY)) << 1;
            int b;
            switch (worldIndex) {
            case 1:
                fireCooldown = 10000;
                if ((b = findFreeSlot()) != -1) {
                    // Group 1 marks station shots, which checkHitEnemy treats differently from the
                    // player's.
                    fireWeaponSlot(b, 0, 10, 1, targetX, targetY, angle);
                }
                break;
            case 2:
                fireCooldown = 5000;
                if ((b = findFreeSlot()) != -1) {
                    fireWeaponSlot(b, 0, 10, 1, targetX, targetY, angle);
                }
                break;
            case 3:
                fireCooldown = 7000;
                if ((b = findFreeSlot()) != -1) {
                    fireWeaponSlot(b, 4, 15, 1, targetX, targetY, angle);
                }
                break;
            }
        }
    }

    /**
     * Each enemy shot costs 10 units. At 0 the station is destroyed and phase 3 starts, which
     * update turns into a lost life and a replay of the stage.
     */
    private static void damageStation() {
        gameFlags |= 0x40;
        energy -= 655360;
        if (energy <= 0) {
            energy = 0;
            stationState = 1;
            spawnCooldown = 200;
            levelPhase = 3;
            endTimer = 3000;
            showMessage((short) 69);
            GameMath.sound.play((byte) 18, 128, 1);
            return;
        }
        // Five debris particles with random velocity of -5 to +4 px on each axis.
        for (int i = 0; i < 5; ++i) {
            int b;
            if ((b = findFreeParticle()) != -1) {
                spawnParticle(b, 1, targetX, targetY, -5 + GameMath.random(10) << 16,
                        -5 + GameMath.random(10) << 16, 0);
            }
        }
        GameMath.sound.play((byte) 5, 128, 1);
    }

    /**
     * Draws the station for the current world and records whether any of it was on screen.
     */
    private static void drawStation(Graphics g) {
        if (stationState == -1) {
            return;
        }
        stationVisible = drawSprite(g, SPR_STATION + worldIndex, targetX, targetY);
    }

    /**
     * Default loadout: primary weapon 0, cheapest hull, no regeneration, base engine, no specials.
     */
    public static void initWeapons() {
        int i = 0;
        do {
            if (i < 3) {
                primarySlots[i] = -1;
                ++i;
            } else {
                break;
            }
        } while (true);
        i = 0;
        do {
            if (i < 3) {
                secondarySlots[i] = -1;
                ++i;
            } else {
                break;
            }
        } while (true);
        i = 0;
        do {
            if (i < 2) {
                specialSlots[i] = -1;
                ++i;
            } else {
                break;
            }
        } while (true);
        primarySlots[0] = 0;
        secondarySlots[0] = 0;
        secondarySlots[1] = -1;
        secondarySlots[2] = 6;
    }

    /**
     * Called at level start and again in phase 1 after every death.
     */
    private static void resetLevelVars() {
        shipSize = baseWidth;
        shipSizeFixed = shipSize << 16;
        halfShipSize = shipSize >> 1;
        shipRadiusFixed = shipSizeFixed >> 1;
        shotCooldown = 300;
        mineCooldown = 300;
        shipSpeed = 0;
        activeFactor = 1;
        playerState = 0;
        hitCooldown = 0;
        flashTimer = 0;
        flashFrame = 0;
        heading = 0;
        velX = 0;
        velY = 0;
        // Starts the ship beside the station's box relative to the world centre: 45 << 15 is 22.5
        // px, giving (185.5, 230.5) px.
        shipX = prevShipX = 13631488 - (spriteTable[SPR_STATION][2] << 15);
        shipY = prevShipY = 13631488 + (spriteTable[SPR_STATION][3] << 15);
        circling = false;
        // Ship stats come from the secondary loadout through weaponPower.
        maxHealth = weaponPower[secondarySlots[0]];
        if (secondarySlots[1] >= 0) {
            regen = weaponPower[secondarySlots[1]];
        } else {
            regen = 0;
        }
        health = healthLag = maxHealth;
        thrust = weaponPower[secondarySlots[2]];
        boostTimer = 0;
        shakeTimer = 0;
        shakeX = 0;
        shakeY = 0;
        invulnTimer = 0;
        // The invulnerability bit survives only when optionFlags 0x10 keeps it on.
        if ((optionFlags & 0x10) == 0) {
            gameFlags &= ~0x10;
        }
        mineCount = 0;
        missileCount = 0;
        short sheet;
        switch (shipType) {
        case 0:
            sheet = IMG_SHIP1;
            break;
        case 1:
            sheet = IMG_SHIP2;
            break;
        case 2:
            sheet = IMG_SHIP3;
            break;
        case 3:
            sheet = IMG_SHIP4;
            break;
        case 4:
            sheet = IMG_SHIP5;
            break;
        default:
            sheet = IMG_SHIP1;
            break;
        }
        // Only one ship sheet is kept. If the chosen one is missing, all five are dropped and only
        // it is reloaded.
        if (images[sheet] == null) {
            images[IMG_SHIP1] = null;
            images[IMG_SHIP2] = null;
            images[IMG_SHIP3] = null;
            images[IMG_SHIP4] = null;
            images[IMG_SHIP5] = null;
            System.gc();
            images[sheet] = ResourceArchive.loadImage(imagePaths[sheet]);
            System.gc();
        }
    }

    /**
     * Flies or explodes the ship for one update, handling timers, steering, thrust, friction,
     * firing and the formation key.
     */
    private static void updatePlayerMovement() {
        prevShipX = shipX;
        prevShipY = shipY;
        // The lagging health value catches up once healthLagTimer expires.
        if (health != healthLag) {
            healthLagTimer -= 67;
            if (healthLagTimer <= 0) {
                healthLag = health;
            }
        }
        switch (playerState) {
        case 0: {
            if (regen > 0) {
                health += regen * 22;
                if (health > maxHealth) {
                    health = maxHealth;
                }
            }
            if (boostTimer > 0) {
                boostTimer -= 67;
                if (boostTimer <= 0) {
                    boostTimer = 0;
                }
            }
            if (shakeTimer > 0) {
                shakeTimer -= 67;
                if (shakeTimer <= 0) {
                    shakeTimer = 0;
                    shakeX = 0;
                    shakeY = 0;
                } else {
                    // Shake jitters the camera by -4 to +3 px on each axis while shakeTimer runs.
                    shakeX = GameMath.random(8) - 4;
                    shakeY = GameMath.random(8) - 4;
                }
            }
            if (invulnTimer > 0) {
                invulnTimer -= 67;
                if (invulnTimer <= 0) {
                    invulnTimer = 0;
                    if ((optionFlags & 0x10) == 0) {
                        gameFlags &= ~0x10;
                    }
                }
            }
            if (hitCooldown > 0) {
                hitCooldown -= 67;
            }
            if (flashTimer > 0) {
                flashTimer -= 67;
                ++flashFrame;
                flashFrame &= 3;
            }
            // Keys 0x1000 and 0x2000 turn the ship one of 32 steps per update.
            if ((GameMath.keys & 0x1000) != 0) {
                --heading;
            } else if ((GameMath.keys & 0x2000) != 0) {
                ++heading;
            }
            heading &= 0x1f;
            if ((GameMath.keys & 0x400) != 0) {
                // The thrust step is dirX * 100 (25600 >> 8). The speed cap on each axis is (step
                // >> 8) * 4096, about 16 times the step.
                int dx = GameMath.dirX[heading] * 25600 >> 8;
                int dy = GameMath.dirY[heading] * 25600 >> 8;
                int ax = (dx >> 8) * 4096;
                int ay = (dy >> 8) * 4096;
                // Thrust against the current motion on an axis is multiplied by 8, so reversing
                // brakes quickly.
                if (velX > 0) {
                    if (velX + dx < velX) {
                        dx <<= 3;
                    }
                } else if (velX + dx > velX) {
                    dx <<= 3;
                }
                if (velY >= 0) {
                    if (velY + dy < velY) {
                        dy <<= 3;
                    }
                } else if (velY + dy > velY) {
                    dy <<= 3;
                }
                // Velocity grows only while it is below the cap in the thrust direction; an axis
                // with no thrust component (cap 0) is left alone.
                if (ax > 0 && velX < ax || ax < 0 && velX > ax) {
                    velX += dx;
                }
                if (ay > 0 && velY < ay || ay < 0 && velY > ay) {
                    velY += dy;
                }
                int a;
                // Exhaust appears only when detailFlags & 2 is clear and a particle is free: a
                // type 3 puff behind the ship (heading + 16 is the opposite direction), jittered,
                // drifting at a quarter of the reversed velocity.
                if ((GameMath.detailFlags & 2) == 0
                        && (a = findFreeParticle()) != -1) {
                    // Exhaust puff behind the ship
                    int x = shipX + (GameMath.dirX[heading + 16 & 0x1f] >> 1)
                            - (halfShipSize >> 2)
                            + GameMath.random(halfShipSize >> 1);
                    int y = shipY + (GameMath.dirY[heading + 16 & 0x1f] >> 1)
                            - (halfShipSize >> 2)
                            + GameMath.random(halfShipSize >> 1);
                    int spread = shipRadiusFixed >> 1;
                    spawnParticle(a, 3, x
                            + (GameMath.random(spread) - (spread >> 1)), y
                            + (GameMath.random(spread) - (spread >> 1)),
                            -velX >> 2, -velY >> 2, 8);
                }
            }
            // Moves by velocity >> 8 times thrust, so thrust 256 applies the velocity unchanged.
            shipX += (velX >> 8) * thrust;
            shipY += (velY >> 8) * thrust;
            shipX = wrapX(shipX);
            shipY = wrapY(shipY);
            // Friction takes 2048 off each axis per update, stopping at zero instead of reversing.
            if (velX > 0) {
                velX -= 2048;
                if (velX < 0) {
                    velX = 0;
                }
            } else if (velX < 0) {
                velX += 2048;
                if (velX > 0) {
                    velX = 0;
                }
            }
            if (velY > 0) {
                velY -= 2048;
                if (velY < 0) {
                    velY = 0;
                }
            } else if (velY < 0) {
                velY += 2048;
                if (velY > 0) {
                    velY = 0;
                }
            }
            // Speed magnitude computed on values shifted down 8 bits, then shifted back.
            shipSpeed = GameMath.sqrt((velX >> 8)
                    * (velX >> 8) + (velY >> 8)
                    * (velY >> 8)) << 8;
            if (shotCooldown > 0) {
                shotCooldown -= 67;
            }
            if ((GameMath.keys & 0x4000) != 0) {
                GameMath.consumeKey(16384);
                // No shots while circling; with the cooldown at 300 at most one volley fires every
                // 5 updates.
                if (shotCooldown <= 0 && !circling) {
                    shotCooldown = 300;
                    fireWeapons();
                }
            }
            if (mineCooldown > 0) {
                mineCooldown -= 67;
            }
            // Key 0x200000 lays mines, with its own cooldown and the same circling rule.
            if ((GameMath.keys & 0x200000) != 0) {
                GameMath.consumeKey(2097152);
                if (mineCooldown <= 0 && !circling) {
                    mineCooldown = 300;
                    dropMines();
                }
            }
            // Key 0x800 with followers toggles the ring formation and returns early, skipping the
            // rest of this update.
            if ((GameMath.keys & 0x800) != 0 && activeCount > 0) {
                GameMath.consumeKey(2048);
                if (!circling) {
                    circling = true;
                    circleAngle = GameMath.distance(shipX, shipY,
                            spacemanX[activeSlots[0]], spacemanY[activeSlots[0]]);
                    circleAngle = GameMath.normalize(16777216, 411768) * circleAngle >> 8;
                    return;
                }
                circling = false;
                return;
            }
            break;
        }
        case 1: {
            deathTimer -= 67;
            if (deathTimer <= 0) {
                // Lives go down when the explosion ends. At 0 the game-over phase starts;
                // otherwise phase 1 resets the ship on the next update.
                if ((optionFlags & 8) == 0 && --lives == 0) {
                    levelPhase = 4;
                    gameOverTimer = 3000;
                    showMessage((short) 70);
                    return;
                }
                levelPhase = 1;
                showMessage((short) 67);
                return;
            }
            int b;
            // Extra explosions appear at random points in the ship's box on updates where the low
            // two bits of deathTimer are 0.
            if ((deathTimer & 3) == 0 && (b = findFreeParticle()) != -1) {
                spawnParticle(b, 0, shipX + GameMath.random(shipSizeFixed)
                        - halfShipSize, shipY
                        + GameMath.random(shipSizeFixed)
                        - halfShipSize, 0, 0, 8);
            }
            break;
        }
        }
    }

    /**
     * Frame SPR_SHIP + shipType * 32 + heading; ship 2 at heading 8 is row 72. While flashTimer
     * runs, the ship is skipped on updates where detailFlags & 2 is set.
     */
    private static void drawShip(Graphics g) {
        if (playerState == 0
                && (flashTimer <= 0 || (GameMath.detailFlags & 2) == 0)) {
            drawSprite(g, SPR_SHIP + (shipType << 5) + heading, shipX, shipY);
            if (invulnTimer > 0) {
                drawSprite(g, SPR_INVINCIBLE, shipX, shipY);
            }
        }
    }

    /**
     * i is in whole units and is shifted to 16.16. Hits are ignored while hitCooldown runs (1000,
     * 15 updates). When health reaches 0 or below, the ship explodes and drops all followers.
     */
    public static void takeDamage(int i) {
        if (hitCooldown <= 0) {
            gameFlags |= 0x80;
            if ((gameFlags & 0x20) == 0) {
                gameFlags |= 0x100;
            }
            hitCooldown = 1000;
            // Keeps the pre-hit value for the lagging health display.
            healthLag = health;
            healthLagTimer = 1000;
            health -= i << 16;
            if (health > 0) {
                GameMath.sound.play((byte) 5, 128, 1);
            } else {
                playerState = 1;
                deathTimer = 2000;
                GameMath.sound.play((byte) 2, 128, 1);
                releaseTowed();
            }
            flashTimer = 1000;
        }
    }

    /**
     * Fires every fitted primary in order, then plays one sound chosen by the highest id that
     * actually fired (none if nothing fired), then fires specials until the first empty special
     * slot.
     */
    private static void fireWeapons() {
        int i;
        short weapon;
        int wp = -1;
        i = 0;
        while (i < 3 && primarySlots[i] != -1) {
            if (fireWeapon(primarySlots[i])
                    && primarySlots[i] > wp) {
                wp = primarySlots[i];
            }
            ++i;
        }
        switch (wp) {
        case 0:
        case 2:
            GameMath.sound.play((byte) 1, 128, 1);
            break;
        case 1:
            GameMath.sound.play((byte) 1, 128, 1);
            break;
        case 3:
            GameMath.sound.play((byte) 12, 128, 1);
            break;
        case 4:
            GameMath.sound.play((byte) 10, 128, 1);
            break;
        }
        i = 0;
        // Special ids 2 and 3 (mines) match no case in fireSpecial and do nothing here; they are
        // laid through dropMines.
        while (i < 2 && (weapon = specialSlots[i++]) != -1) {
            fireSpecial(weapon);
        }
    }

    /**
     * Returns true when the first bullet of the pattern got a free slot. Extra bullets of a
     * pattern fire only while slots remain.
     */
    private static boolean fireWeapon(int weapon) {
        int b;
        int a;
        int x;
        int y;
        boolean fired = false;
        switch (weapon) {
        case 0:
            if ((b = findFreeSlot()) != -1) {
                fireWeaponSlot(b, 0, 10, 0, shipX, shipY, heading);
                fired = true;
            }
            break;
        case 1:
            b = findFreeSlot();
            // heading - 8 is a quarter turn of 32 steps, so the two bullets sit side by side,
            // offset by dirX << 11 either way.
            a = heading - 8 & 0x1f;
            x = GameMath.dirX[a] << 11;
            y = GameMath.dirY[a] << 11;
            if (b != -1) {
                fireWeaponSlot(b, 1, 10, 0, shipX + x, shipY + y, heading);
                fired = true;
            }
            if ((b = findFreeSlot()) != -1) {
                fireWeaponSlot(b, 1, 10, 0, shipX - x, shipY - y, heading);
            }
            break;
        case 2:
            if ((b = findFreeSlot()) != -1) {
                fireWeaponSlot(b, 2, 10, 0, shipX, shipY, heading);
                fired = true;
            }
            if ((b = findFreeSlot()) != -1) {
                // The spread's outer bullets are two steps (a sixteenth of a turn) either side.
                fireWeaponSlot(b, 2, 10, 0, shipX, shipY, heading - 2 & 0x1f);
            }
            if ((b = findFreeSlot()) != -1) {
                fireWeaponSlot(b, 2, 10, 0, shipX, shipY, heading + 2 & 0x1f);
            }
            break;
        case 3:
            if ((b = findFreeSlot()) != -1) {
                // The super shot deals 60 and pierces while it has damage left; see checkHitEnemy.
                fireWeaponSlot(b, 3, 60, 0, shipX, shipY, heading);
                fired = true;
            }
            break;
        case 4:
            // At most three missiles in flight; destroyBullet gives the count back.
            if ((b = findFreeSlot()) != -1 && missileCount < 3) {
                ++missileCount;
                fireWeaponSlot(b, 4, 15, 0, shipX, shipY, heading);
                fired = true;
            }
            break;
        }
        return fired;
    }

    /**
     * Rear-facing copies of primaries 0 and 1: heading + 16 turns them half round.
     */
    private static void fireSpecial(int weapon) {
        int b;
        int a;
        int back;
        int x;
        int y;
        switch (weapon + 5) {
        case 5:
            if ((b = findFreeSlot()) != -1) {
                back = heading + 16 & 0x1f;
                fireWeaponSlot(b, 0, 10, 0, shipX, shipY, back);
            }
            break;
        case 6:
            b = findFreeSlot();
            a = heading - 8 & 0x1f;
            x = GameMath.dirX[a] << 11;
            y = GameMath.dirY[a] << 11;
            back = heading + 16 & 0x1f;
            if (b != -1) {
                fireWeaponSlot(b, 1, 10, 0, shipX + x, shipY + y, back);
            }
            if ((b = findFreeSlot()) != -1) {
                fireWeaponSlot(b, 1, 10, 0, shipX - x, shipY - y, back);
            }
            break;
        }
    }

    /**
     * Lays one mine per fitted special, stopping at the first empty slot.
     */
    private static void dropMines() {
        for (int i = 0; i < 2; ++i) {
            int weapon = specialSlots[i];
            if (weapon != -1) {
                dropMine(weapon);
            } else {
                return;
            }
        }
    }

    /**
     * Special 2 lays a still mine (kind 5, damage 30) and special 3 a seeking mine (kind 6, damage
     * 20). Together they allow at most three mines at once.
     */
    private static void dropMine(int weapon) {
        int b;
        switch (weapon + 5) {
        case 7:
            if ((b = findFreeSlot()) != -1) {
                if (mineCount >= 3) {
                    return;
                }
                ++mineCount;
                fireWeaponSlot(b, 5, 30, 0, shipX, shipY, 0);
                GameMath.sound.play((byte) 11, 128, 1);
            }
            break;
        case 8:
            if ((b = findFreeSlot()) != -1) {
                if (mineCount >= 3) {
                    return;
                }
                ++mineCount;
                fireWeaponSlot(b, 6, 20, 0, shipX, shipY, 0);
                GameMath.sound.play((byte) 11, 128, 1);
            }
            break;
        }
    }

    /**
     * Returns an index into enemies (not enemySlots) of a live, visible enemy whose wrapped x and
     * y gaps are both within maxDistance, or -1. A candidate replaces the current best when its x
     * gap, or failing that its y gap, is smaller than the best gap so far, which starts at twice
     * maxDistance.
     */
    private static int findNearestTarget(int x, int y, int maxDistance) {
        int best = -1;
        int d = maxDistance << 1;
        for (int i = 0; i < activeEnemies; ++i) {
            int enemy = enemySlots[i];
            if (enemies[enemy].state != 0
                    && enemies[enemy].visible) {
                int dx = x - enemies[enemy].posX;
                int dy;
                if (dx < 0) {
                    dx = -dx;
                }
                // A gap over half the world (208 px) is measured the other way round the seam.
                if (dx > 13631488) {
                    dx = 27262976 - dx;
                }
                if (dx <= maxDistance) {
                    dy = y - enemies[enemy].posY;
                    if (dy < 0) {
                        dy = -dy;
                    }
                    if (dy > 13631488) {
                        dy = 27262976 - dy;
                    }
                    if (dy <= maxDistance) {
                        if (dx < d) {
                            d = dx;
                            best = enemy;
                        } else if (dy < d) {
                            d = dy;
                            best = enemy;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Also resets the mine and missile counts, since these bullets vanish without going through
     * destroyBullet.
     */
    private static void clearBullets() {
        for (int i = 0; i < 40; ++i) {
            bulletKind[i] = -1;
        }
        activeBullets = 0;
        enemyShotCount = 0;
        mineCount = 0;
        missileCount = 0;
    }

    /**
     * homingTimer drops once per update before the bullets run. Homing kinds steer on the update
     * it reaches 0 or below, then it resets to 200, so steering happens every third update (200 -
     * 3 × 67 = -1).
     */
    private static void updateBullets() {
        homingTimer -= 67;
        if (activeBullets != 0) {
            for (int i = 0; i < 40; ++i) {
                if (bulletKind[i] != -1) {
                    updateBullet(i);
                }
            }
        }
        if (homingTimer <= 0) {
            homingTimer = 200;
        }
    }

    private static void drawBullets(Graphics g) {
        if (activeBullets != 0) {
            for (int i = 0; i < 40; ++i) {
                if (bulletKind[i] != -1) {
                    drawBullet(g, i);
                }
            }
        }
    }

    /**
     * First free bullet entry of 40, or -1 when all are used; callers skip the shot then.
     */
    public static int findFreeSlot() {
        for (int i = 0; i < 40; ++i) {
            if (bulletKind[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The caller must pass a free index, because the counters are raised unconditionally. Enemy
     * shots start at dirX << 2 and others at dirX << 4; each update a bullet moves velocity ×
     * bulletSpeed.
     */
    public static void fireWeaponSlot(int i, int kind, int damage,
            int group, int x, int y, int angle) {
        ++activeBullets;
        bulletKind[i] = kind;
        bulletDamage[i] = damage;
        bulletGroup[i] = group;
        bulletAngle[i] = angle;
        if (group == 2) {
            ++enemyShotCount;
            bulletVelX[i] = GameMath.dirX[angle] << 2;
            bulletVelY[i] = GameMath.dirY[angle] << 2;
        } else {
            bulletVelX[i] = GameMath.dirX[angle] << 4;
            bulletVelY[i] = GameMath.dirY[angle] << 4;
        }
        bulletX[i] = wrapX(x);
        bulletY[i] = wrapY(y);
        bulletLife[i] = 0;
        switch (kind) {
        case 0:
            // Collision radii are 10 px (655360), 12 px (786432) or 8 px (524288) in 16.16.
            bulletRadius[i] = 655360;
            bulletSpeed[i] = 255;
            return;
        case 1:
            bulletRadius[i] = 655360;
            bulletSpeed[i] = 238;
            return;
        case 2:
            bulletRadius[i] = 655360;
            bulletSpeed[i] = 221;
            return;
        case 3:
            bulletRadius[i] = 786432;
            bulletSpeed[i] = 204;
            // The super shot is timed at 10000, about 150 updates, besides leaving the screen or
            // running out of damage.
            bulletLife[i] = 10000;
            return;
        case 4:
            bulletRadius[i] = 786432;
            bulletSpeed[i] = 255;
            // Missiles start at half the player-shot step and live 3000.
            bulletVelX[i] = GameMath.dirX[bulletAngle[i]] << 3;
            bulletVelY[i] = GameMath.dirY[bulletAngle[i]] << 3;
            bulletLife[i] = 3000;
            return;
        // Mines start still and live 10000; the seeking kind 6 gains speed only when it steers.
        case 5:
            bulletRadius[i] = 786432;
            bulletSpeed[i] = 255;
            bulletVelX[i] = 0;
            bulletVelY[i] = 0;
            bulletLife[i] = 10000;
            return;
        case 6:
            bulletRadius[i] = 655360;
            bulletSpeed[i] = 255;
            bulletVelX[i] = 0;
            bulletVelY[i] = 0;
            bulletLife[i] = 10000;
            return;
        case 7:
            bulletRadius[i] = 524288;
            bulletSpeed[i] = 255;
            return;
        // Kind 8 aims at the screen focus point at 1.5 times the enemy-shot step and lives 5000.
        case 8:
            bulletRadius[i] = 786432;
            bulletAngle[i] = GameMath.angleTo(
                    relX(bulletX[i]), relY(bulletY[i]),
                    GameMath.focusX, GameMath.focusY) << 1;
            bulletSpeed[i] = 224;
            bulletVelX[i] = GameMath.dirX[bulletAngle[i]] << 2;
            bulletVelY[i] = GameMath.dirY[bulletAngle[i]] << 2;
            bulletVelX[i] += bulletVelX[i] >> 1;
            bulletVelY[i] += bulletVelY[i] >> 1;
            bulletLife[i] = 5000;
            return;
        }
    }

    /**
     * Frees the entry and keeps the counters in step. Player missiles and mines give back their
     * cap count and leave an explosion; their sound plays only when their life ran out rather than
     * on a hit.
     */
    private static void destroyBullet(int i) {
        --activeBullets;
        if (bulletGroup[i] == 0) {
            int particle;
            switch (bulletKind[i]) {
            case 4:
                --missileCount;
                if ((particle = findFreeParticle()) != -1) {
                    spawnParticle(particle, 0, bulletX[i], bulletY[i], 0, 0, 8);
                }
                if (bulletLife[i] <= 0) {
                    GameMath.sound.play((byte) 4, 128, 1);
                }
                break;
            case 5:
            case 6:
                --mineCount;
                if ((particle = findFreeParticle()) != -1) {
                    spawnParticle(particle, 0, bulletX[i], bulletY[i], 0, 0, 8);
                }
                if (bulletLife[i] <= 0) {
                    GameMath.sound.play((byte) 4, 128, 1);
                }
                break;
            }
        } else if (bulletGroup[i] == 2) {
            --enemyShotCount;
        }
        bulletKind[i] = -1;
    }

    private static void updateBullet(int i) {
        // Timed bullets expire when their life reaches 0; a bullet that starts at 0 is never
        // timed.
        if (bulletLife[i] > 0) {
            bulletLife[i] -= 67;
            if (bulletLife[i] <= 0) {
                destroyBullet(i);
                return;
            }
        }
        int target;
        if (homingTimer <= 0) {
            // A missile turns one heading step per steer toward the nearest enemy within half a
            // screen width. When the two headings are more than 16 apart, the target heading is
            // shifted by 16 modulo 32 before comparing.
            if (bulletKind[i] == 4) {
                if ((target = findNearestTarget(bulletX[i],
                        bulletY[i], GameMath.screenWidth >> 1 << 16)) >= 0) {
                    int a = GameMath.angleTo(
                            relX(bulletX[i]), relY(bulletY[i]),
                            relX(enemies[target].posX),
                            relY(enemies[target].posY)) << 1;
                    if (a - bulletAngle[i] > 16 || bulletAngle[i] - a > 16) {
                        a += 16;
                        a %= 32;
                    }
                    if (a < bulletAngle[i]) {
                        --bulletAngle[i];
                    } else if (a > bulletAngle[i]) {
                        ++bulletAngle[i];
                    }
                    bulletAngle[i] %= 32;
                    bulletVelX[i] = GameMath.dirX[bulletAngle[i]] << 3;
                    bulletVelY[i] = GameMath.dirY[bulletAngle[i]] << 3;
                }
            } else if (bulletKind[i] == 6) {
                // A seeking mine moves at dirX << 1 toward an enemy within a quarter screen width
                // and stops when there is none.
                if ((target = findNearestTarget(bulletX[i],
                        bulletY[i], GameMath.screenWidth >> 2 << 16)) >= 0) {
                    bulletAngle[i] = GameMath.angleTo(
                            relX(bulletX[i]), relY(bulletY[i]),
                            relX(enemies[target].posX),
                            relY(enemies[target].posY)) << 1;
                    bulletVelX[i] = GameMath.dirX[bulletAngle[i]] << 1;
                    bulletVelY[i] = GameMath.dirY[bulletAngle[i]] << 1;
                } else {
                    bulletVelX[i] = 0;
                    bulletVelY[i] = 0;
                }
            } else if (bulletKind[i] == 8) {
                bulletAngle[i] = GameMath.angleTo(
                        relX(bulletX[i]), relY(bulletY[i]),
                        GameMath.focusX, GameMath.focusY) << 1;
                bulletVelX[i] = GameMath.dirX[bulletAngle[i]] << 2;
                bulletVelY[i] = GameMath.dirY[bulletAngle[i]] << 2;
                bulletVelX[i] += bulletVelX[i] >> 1;
                bulletVelY[i] += bulletVelY[i] >> 1;
            }
        }
        int dx = bulletVelX[i] * bulletSpeed[i];
        int dy = bulletVelY[i] * bulletSpeed[i];
        // The slow power-up halves enemy shot movement, not player or station shots.
        if (boostTimer > 0 && bulletGroup[i] == 2) {
            dx >>= 1;
            dy >>= 1;
        }
        bulletX[i] += dx;
        bulletY[i] += dy;
        bulletX[i] = wrapX(bulletX[i]);
        bulletY[i] = wrapY(bulletY[i]);
        // Enemy shots only hit during play with the ship alive. While invulnerable (gameFlags
        // 0x10) they pass through the ship and can still hit the station.
        if (bulletGroup[i] == 2) {
            if (levelPhase == 2 && playerState == 0) {
                if ((gameFlags & 0x10) == 0 && checkHitPlayer(i)) {
                    takeDamage(bulletDamage[i]);
                    destroyBullet(i);
                    return;
                }
                if (stationState == 0 && checkHitStation(i)) {
                    destroyBullet(i);
                    return;
                }
            }
        } else if (checkHitEnemy(i)) {
            destroyBullet(i);
        }
    }

    private static void drawBullet(Graphics g, int i) {
        int a = 0;
        switch (bulletKind[i]) {
        case 0:
            a = SPR_BULLET_SINGLE + (bulletAngle[i] & 0xf);
            break;
        case 1:
            a = SPR_BULLET_DOUBLE + (bulletAngle[i] & 0xf);
            break;
        case 2:
            a = SPR_BULLET_SPREAD + (bulletAngle[i] & 0xf);
            break;
        case 3:
            a = SPR_SUPER_SHOT + (bulletLife[i] >> 4 & 3) % 3;
            break;
        case 4:
            a = SPR_MISSILE + bulletAngle[i];
            break;
        case 5:
            a = SPR_MINE;
            break;
        case 6:
            a = SPR_MINE_ANIM + (bulletLife[i] >> 8 & 3);
            break;
        case 7:
            a = SPR_BULLET_ALT + (bulletAngle[i] & 0xf);
            break;
        case 8:
            // In its last 1250, kind 8 is drawn only while detailFlags & 2 is set.
            if (bulletLife[i] < 1250
                    && (GameMath.detailFlags & 2) == 0) {
                return;
            }
            a = SPR_SEEKER + (bulletLife[i] >> 3 & 3);
            break;
        }
        // Straight shots and the super shot are destroyed here once they leave the screen, so
        // their range is the visible area. Missiles, mines and kind 8 survive off screen.
        if (!drawSprite(g, a, bulletX[i], bulletY[i])
                && bulletKind[i] != 4 && bulletKind[i] != 5
                && bulletKind[i] != 6 && bulletKind[i] != 8) {
            destroyBullet(i);
        }
    }

    /**
     * Since + binds before >>, the range is half the summed radii.
     */
    private static boolean checkHitPlayer(int i) {
        if (isNear(bulletX[i], bulletY[i], shipX, shipY,
                shipRadiusFixed + bulletRadius[i] >> 1)) {
            return true;
        }
        return false;
    }

    /**
     * A hit applies station damage here; the caller only removes the bullet.
     */
    private static boolean checkHitStation(int i) {
        if (isNear(bulletX[i], bulletY[i], targetX, targetY,
                stationRadiusFixed + bulletRadius[i] >> 1)) {
            damageStation();
            return true;
        }
        return false;
    }

    /**
     * Stops at the first live enemy in range and returns true when the bullet should be removed.
     */
    private static boolean checkHitEnemy(int i) {
        int x = 0;
        while (x < activeEnemies) {
            int y = enemySlots[x];
            if (enemies[y].state == 0
                    || !isNear(bulletX[i], bulletY[i],
                            enemies[y].posX, enemies[y].posY,
                            enemies[y].radiusFixed + bulletRadius[i] >> 1)) {
                ++x;
                continue;
            }
            // The super shot still deals its full damage, then its remaining damage is cut by the
            // enemy's health value read before the hit. An enemy with stateFlags bit 0x10 stops it
            // outright.
            int power = bulletDamage[i];
            if (bulletKind[i] == 3) {
                if ((enemies[y].stateFlags & 0x10) != 0) {
                    bulletDamage[i] = 0;
                } else {
                    bulletDamage[i] -= enemies[y].health;
                }
            }
            // Station shots (group 1) pass stationVisible to destroy and leave killedByShot false.
            // Player shots set killedByShot, which removeEnemy turns into a medal.
            if (bulletGroup[i] == 1) {
                if (enemies[y].hit(power, false)) {
                    killedByShot = false;
                    enemies[y].destroy(stationVisible, false);
                }
            } else if (enemies[y].hit(power, false)) {
                killedByShot = true;
                enemies[y].destroy(true, true);
            }
            // A super shot keeps going while it has damage left
            if (bulletKind[i] == 3 && bulletDamage[i] > 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * No power-up out; the pickup radius comes from the power-up frame width.
     */
    private static void resetSpecial() {
        specialType = -1;
        specialRadiusFixed = spriteTable[SPR_POWERUP][2] << 16;
    }

    /**
     * Only one power-up exists at a time, so this returns false when one is already out.
     */
    public static boolean spawnSpecial(int x, int y) {
        if (specialType == -1) {
            // Low health makes the repair power-up more likely
            if (health >> 16 <= 10) {
                specialType = 3;
            } else if (health >> 16 <= 20) {
                int r;
                if ((r = GameMath.random(10)) >= 5) {
                    specialType = 3;
                } else {
                    specialType = r;
                }
            } else {
                specialType = GameMath.random(5);
            }
            specialX = x;
            specialY = y;
            specialHeading = GameMath.random(32);
            specialLife = 10000;
            specialVisible = false;
            if ((GameState.unlockFlags & 0x400) == 0) {
                GameState.unlockFlags |= 0x400;
                popupMessage = 87;
                popupType = 1;
                popupTimer = 300;
            }
            return true;
        }
        return false;
    }

    /**
     * Drifts dirX << 8 per update. Life 10000 drains 67 per update when the power-up was on screen
     * last paint and 134 when it was not, so an unseen one lasts about 75 updates instead of 150.
     */
    private static void updateSpecial() {
        if (specialType != -1) {
            specialX += GameMath.dirX[specialHeading] << 8;
            specialY += GameMath.dirY[specialHeading] << 8;
            specialX = wrapX(specialX);
            specialY = wrapY(specialY);
            if (specialVisible) {
                specialLife -= 67;
            } else {
                specialLife -= 134;
            }
            if (specialLife <= 0) {
                specialType = -1;
                return;
            }
            // Pickup only during play with the ship alive and the power-up seen on screen.
            if (specialVisible
                    && levelPhase == 2 && playerState == 0
                    && isNear(specialX, specialY, shipX, shipY,
                            shipSizeFixed + specialRadiusFixed >> 1)) {
                GameMath.sound.play((byte) 9, 128, 1);
                switch (specialType) {
                case 0:
                    boostTimer = 10000;
                    break;
                case 1:
                    // Warps the ship along the power-up's heading by dirX × 53248 and scatters the
                    // enemies, which also grants invulnerability.
                    shipX += GameMath.dirX[specialHeading] * 53248;
                    shipY += GameMath.dirY[specialHeading] * 53248;
                    shipX = wrapX(shipX);
                    shipY = wrapY(shipY);
                    scatterEnemies();
                    GameMath.sound.play((byte) 20, 128, 1);
                    break;
                case 2:
                    shakeTimer = 1500;
                    // Destroys every visible enemy. It relies on destroy removing the enemy from
                    // enemySlots, so the same index then holds the next one.
                    int i = 0;
                    while (i < activeEnemies) {
                        int b = enemySlots[i];
                        if (enemies[b].state != 0
                                && enemies[b].visible) {
                            killedByShot = false;
                            enemies[b].destroy(false, true);
                            continue;
                        }
                        ++i;
                    }
                    GameMath.sound.play((byte) 4, 128, 1);
                    break;
                case 3:
                    health = maxHealth;
                    break;
                case 4:
                    invulnTimer = 10000;
                    gameFlags |= 0x10;
                    break;
                }
                // Announces the pickup with string 139 + type.
                showMessage((short) (139 + specialType));
                specialType = -1;
            }
        }
    }

    /**
     * In its last 2000 the power-up is drawn only while detailFlags & 2 is set. When not drawn,
     * specialVisible keeps its previous value.
     */
    private static void drawSpecial(Graphics g) {
        if (specialType != -1
                && (specialLife > 2000 || (GameMath.detailFlags & 2) != 0)) {
            specialVisible = drawSprite(g, SPR_POWERUP + specialType, specialX, specialY);
        }
    }

    /**
     * Debris (types 1 and 2) gets life 500 + random(1000) and a random fixed frame 0 to 3 (stored
     * × 16, never advanced). Other types start at frame 0, advance by step per update and live up
     * to 1000.
     */
    public static void spawnParticle(int i, int type, int x, int y,
            int dx, int dy, int step) {
        effectKind[i] = type;
        effectX[i] = x;
        effectY[i] = y;
        effectVelX[i] = dx;
        effectVelY[i] = dy;
        switch (type) {
        case 1:
        case 2:
            effectLife[i] = 500 + GameMath.random(1000);
            effectFrame[i] = GameMath.random(4) << 4;
            effectAccel[i] = 0;
            return;
        default:
            effectLife[i] = 1000;
            effectFrame[i] = 0;
            effectAccel[i] = step;
            return;
        }
    }

    /**
     * First free particle of 30, or -1; callers skip the effect when full.
     */
    public static int findFreeParticle() {
        for (int i = 0; i < 30; ++i) {
            if (effectKind[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Explosions (type 0) end after 5 × 16 frame units, 10 updates at step 8; exhaust (type 3)
     * after 3 × 16, 6 updates. Any particle also ends once effectLife falls below 0 (1000 gives 15
     * updates).
     */
    private static void updateParticles() {
        int i = 0;
        while (i < 30) {
            if (effectKind[i] != -1) {
                effectX[i] += effectVelX[i];
                effectY[i] += effectVelY[i];
                effectX[i] = wrapX(effectX[i]);
                effectY[i] = wrapY(effectY[i]);
                effectFrame[i] += effectAccel[i];
                switch (effectKind[i]) {
                case 0:
                    if (effectFrame[i] >> 4 >= 5) {
                        effectKind[i] = -1;
                    }
                    break;
                case 3:
                    if (effectFrame[i] >> 4 >= 3) {
                        effectKind[i] = -1;
                    }
                    break;
                }
                effectLife[i] -= 67;
                if (effectLife[i] < 0) {
                    effectKind[i] = -1;
                }
            }
            ++i;
        }
    }

    /**
     * The frame row is chosen by kind from effectFrame >> 4.
     */
    private static void drawParticles(Graphics g) {
        int i = 0;
        while (i < 30) {
            if (effectKind[i] != -1) {
                int a;
                switch (effectKind[i]) {
                case 0:
                    a = SPR_EXPLOSION + (effectFrame[i] >> 4);
                    break;
                case 1:
                    a = SPR_DEBRIS + (effectFrame[i] >> 4);
                    break;
                case 2:
                    a = SPR_SMALL_DEBRIS + (effectFrame[i] >> 4);
                    break;
                case 3:
                    a = SPR_EXHAUST + (effectFrame[i] >> 4);
                    break;
                default:
                    a = 0;
                    break;
                }
                drawSprite(g, a, effectX[i], effectY[i]);
            }
            ++i;
        }
    }

    /**
     * Takes an index into enemies. A splitting enemy (type 1) first releases its children; then
     * the index is moved out of the live part of enemySlots and the counters are updated.
     */
    public static void removeEnemy(int a) {
        short type;
        if ((type = enemies[a].type) == 1) {
            if ((GameState.medalFlags & 4) == 0) {
                GameState.medalFlags |= 4;
                showMessage((short) 158);
            }
            spawnSplits(a);
        }
        int i = 0;
        while (i < activeEnemies) {
            if (enemySlots[i] != a) {
                ++i;
                continue;
            }
            --activeEnemies;
            for (; i < activeEnemies; i++) {
                enemySlots[i] = enemySlots[i + 1];
            }
            // Parks the freed index at position activeEnemies, the first free entry, so the next
            // spawn reuses it.
            enemySlots[i] = a;
            break;
        }
        typeActive[type]--;
        killTally++;
        if (killedByShot && (GameState.medalFlags & 2) == 0) {
            GameState.medalFlags |= 2;
            showMessage((short) 158);
        }
        if ((GameState.medalFlags & 0x10) == 0 && killTally >= 15) {
            GameState.medalFlags |= 0x10;
            showMessage((short) 158);
        }
        // Gives the type's spawn weight back so a later spawnWave has room.
        loadUsed -= Enemy.TYPE_GROUPS[type];
        // Only kills still owed for the type lower remaining; kills beyond typeAlive count for
        // nothing.
        if (typeAlive[type] > 0) {
            typeAlive[type]--;
            --remaining;
        }
    }

    /**
     * Places six type-13 children at 4096 × unit offsets around the parent, a sixth of a turn
     * apart (42 of 256 per step, shifted into the 24-bit angle), each with a heading from
     * burstAngles. It stops early if the 32-enemy pool is full. Children raise typeAlive and
     * remaining, so they must be killed too.
     */
    private static void spawnSplits(int b) {
        short angle = 0;
        for (int i = 0; i < 6 && activeEnemies < 32; i++) {
            int s = GameMath.sin(angle << 16) >> 8;
            int c = GameMath.cos(angle << 16) >> 8;
            int x = 4096 * s;
            int y = 4096 * -c;
            int a = enemySlots[activeEnemies];
            activeEnemies++;
            enemies[a].setType((short) 13);
            enemies[a].spawnAt(x + enemies[b].posX, y
                    + enemies[b].posY, burstAngles[i]);
            loadUsed += Enemy.TYPE_GROUPS[13];
            typeActive[13]++;
            typeAlive[13]++;
            ++remaining;
            angle += 42;
        }
        // Then releases up to six spacemen into the first free spaceman entries, closer in (2048),
        // each raising pendingBonus.
        short angle2 = 0;
        int placed = 0;
        for (int a = 0; a < 24; a++) {
            if (spacemanState[a] == -1) {
                int s = GameMath.sin(angle2 << 16) >> 8;
                int c = GameMath.cos(angle2 << 16) >> 8;
                spawnSpaceman(a, 2048 * s + enemies[b].posX, 2048 * -c
                        + enemies[b].posY, burstAnglesAlt[placed]);
                idleSlots[idleCount] = a;
                ++idleCount;
                ++pendingBonus;
                if (++placed == 6) {
                    return;
                }
                angle2 += 42;
            }
        }
    }

    /**
     * Draws and advances the hint popup. Its timers run in paint, once per drawn frame.
     */
    public static void drawPopup(Graphics g) {
        // Without displayFlags 0x20 the popup jumps straight to its finished closing state.
        if ((GameMath.displayFlags & 0x20) == 0) {
            popupType = 3;
            popupTimer = 0;
        }
        g.setClip(0, 0, GameMath.screenWidth, GameMath.screenHeight);
        // Width is the screen minus 32 but at least 114; height is the screen minus 32, reduced to
        // 120 when that exceeds 128.
        int width = GameMath.screenWidth - 32;
        int height;
        if ((height = GameMath.screenHeight - 32) > 128) {
            height = 120;
        }
        if (width < 114) {
            width = 114;
        }
        switch (popupType) {
        case 1:
            // Opening: height grows from 0 to full as popupTimer falls from 300; closing shrinks
            // over 200. A full height of 120 with 150 left while opening draws 60.
            height -= height * popupTimer / 300;
            break;
        case 3:
            height = height * popupTimer / 200;
            break;
        }
        if (height > 0) {
            int x = GameMath.screenWidth - width >> 1;
            int i = GameMath.screenHeight - height >> 1;
            // Vertical gradient from 0x220000 to 0xFF0000 with a white border.
            drawGradient(g, x, i, width, height, 2228224, 16711680);
            g.setColor(16777215);
            g.drawRect(x, i, width, height);
            if (popupType == 2) {
                blinkTimer -= 67;
                if (blinkTimer <= 0) {
                    blinkTimer = 750;
                    if (!blinkOn) {
                        blinkOn = true;
                        blinkPulse = true;
                    } else {
                        blinkOn = false;
                    }
                }
                // Text is wrapped once per popup, when GameState has no lines yet. popupLines is
                // the number of font rows that fit: a 12 px font in a 120 px box gives (120 - 22)
                // / 12 - 1 = 7.
                if (GameState.popupLineCount == 0) {
                    popupLines = (height - GameMath.fontHeights[3] - 10)
                            / GameMath.fontHeights[3] - 1;
                    GameMath.textBuffer.setLength(0);
                    GameMath.textBuffer.append(Localizer.translated[popupMessage]);
                    GameState.wrapText(GameMath.textBuffer, width - 8, 3, i
                            + (GameMath.fontHeights[3] >> 1), i
                            + (GameMath.fontHeights[3] >> 1)
                            + GameMath.fontHeights[3] * popupLines);
                }
                GameState.drawScroll(g, GameState.scrollOffset, 16777215, false, false);
                // Scroll arrows appear only when the text is longer than the box. They sit side by
                // side when both directions are possible.
                if (GameState.popupLineCount > popupLines) {
                    int s = (GameMath.screenWidth >> 1) - (spriteTable[SPR_SCROLL_UP][2] >> 1);
                    int y = i + height - GameMath.fontHeights[3] - 6;
                    if (GameState.scrollOffset > 0
                            && GameState.scrollOffset < GameState.popupLineCount
                                    - popupLines) {
                        s -= spriteTable[SPR_SCROLL_UP][2] >> 1;
                    }
                    if (GameState.scrollOffset < GameState.popupLineCount
                            - popupLines) {
                        drawSpriteClipped(g, SPR_SCROLL_DOWN, s, y, 36);
                        s += spriteTable[SPR_SCROLL_UP][2];
                    }
                    if (GameState.scrollOffset > 0) {
                        drawSpriteClipped(g, SPR_SCROLL_UP, s, y, 36);
                    }
                }
                if (blinkOn) {
                    int y = i + height - 1;
                    // With four lines or fewer, the prompt is raised 6 px.
                    if (GameState.popupLineCount <= 4) {
                        y -= 6;
                    }
                    g.setClip(0, 0, GameMath.screenWidth, GameMath.screenHeight);
                    GameMath.drawText(g, Localizer.translated[66],
                            GameMath.screenWidth >> 1, y, 33, 16777215, 3, true);
                }
            }
        }
        popupTimer -= 67;
        if (popupTimer <= 0) {
            popupTimer = 0;
            switch (popupType) {
            case 1:
                // Opened: switches to state 2 with the prompt hidden; the first blink comes 500
                // later.
                popupType = 2;
                popupTimer = 3000;
                blinkOn = false;
                blinkTimer = 500;
                blinkPulse = false;
                return;
            case 3:
                // Closing finished. Hints 79 and 82 chain follow-up hints 80 and 83, which open
                // after popupTimer counts down with popupType 0.
                popupType = 0;
                GameState.endPopup();
                if (popupMessage == 79) {
                    GameState.unlockFlags |= 2;
                    popupMessage = 80;
                    popupTimer = 1000;
                    return;
                }
                if (popupMessage == 82) {
                    GameState.unlockFlags |= 0x10;
                    popupMessage = 83;
                    popupTimer = 3000;
                }
                break;
            }
        }
    }

    /**
     * Fills height one-pixel rows, stepping each channel linearly from clStart to clEnd. Channels
     * are held in bits 16 to 23 with 16 fraction bits, so the per-row step can be fractional: red
     * 0x22 to 0xFF over 120 rows steps 120576, about 1.84 levels per row. The caller must pass
     * height above 0, since it divides by it.
     */
    public static void drawGradient(Graphics g, int cx, int cy, int width, int height,
            int clStart, int clEnd) {
        int startR = clStart & 0xFF0000;
        int startG = clStart << 8 & 0xFF0000;
        int startB = clStart << 16 & 0xFF0000;
        int endR = clEnd & 0xFF0000;
        int endG = clEnd << 8 & 0xFF0000;
        int endB = clEnd << 16 & 0xFF0000;
        int stepR = (endR - startR << 4) / (height << 12) << 8;
        int stepG = (endG - startG << 4) / (height << 12) << 8;
        int stepB = (endB - startB << 4) / (height << 12) << 8;
        for (int b = 0; b < height; b++) {
            g.setColor(startR >> 16 << 16 | startG >> 16 << 8
                    | startB >> 16);
            startR += stepR;
            startG += stepG;
            startB += stepB;
            g.fillRect(cx, cy, width, 1);
            ++cy;
        }
    }

    /**
     * Centres the view on the ship, or on the station while it burns: focusX across and half the
     * screen height down. It then adds shake and wraps into 0 to 415.
     */
    private static void updateCamera() {
        if (stationState == 1) {
            cameraX = (targetX >> 16) - GameMath.focusX;
            cameraY = (targetY >> 16) - (GameMath.screenHeight >> 1);
        } else {
            cameraX = (shipX >> 16) - GameMath.focusX;
            cameraY = (shipY >> 16) - (GameMath.screenHeight >> 1);
        }
        cameraX += shakeX;
        cameraY += shakeY;
        wrapCamera();
    }

    /**
     * Applies one correction per axis, so the input must lie within -416 to 831.
     */
    public static void wrapCamera() {
        if (cameraX < 0) {
            cameraX += 416;
        } else if (cameraX >= 416) {
            cameraX -= 416;
        }
        if (cameraY < 0) {
            cameraY += 416;
        } else if (cameraY >= 416) {
            cameraY -= 416;
        }
    }

    /**
     * Cuts the background sheet into 26×26 tile images, reads /b.map, copies each tile and then
     * drops the sheet. Errors are swallowed; if the map read failed, mapData stays null.
     */
    private static void loadTiles() {
        int tileColumns = 0;
        int tileRows = 0;
        int a;
        try {
            System.gc();
            tileColumns = images[IMG_BACKGROUND].getWidth() / 26;
            tileRows = images[IMG_BACKGROUND].getHeight() / 26;
            tileImages = new Image[tileColumns * tileRows];
            int i = 0;
            while (i < tileRows) {
                int j = 0;
                while (j < tileColumns) {
                    // j + (i * (c - 1) + i) equals j + i * c, the row-major tile index.
                    a = j + (i * (tileColumns - 1) + i);
                    tileImages[a] = Image.createImage(26, 26);
                    ++j;
                }
                ++i;
            }
            System.gc();
            DataInputStream is = ResourceArchive.open("/b.map");
            // Header: a width byte, three skipped bytes, a height byte, three skipped bytes, then
            // width × height tile ids.
            mapWidth = is.readByte();
            is.skipBytes(3);
            mapHeight = is.readByte();
            is.skipBytes(3);
            mapData = new byte[mapWidth * mapHeight];
            is.readFully(mapData, 0, mapWidth * mapHeight);
            ResourceArchive.close();
            System.gc();
        } catch (Exception ex) {
        }
        try {
            int i = 0;
            while (i < tileRows) {
                int j = 0;
                while (j < tileColumns) {
                    a = j + (i * (tileColumns - 1) + i);
                    tileImages[a].getGraphics().setClip(0, 0, 26, 26);
                    // Draws the sheet shifted so the wanted tile lands at 0,0; anchor 20 is TOP |
                    // LEFT.
                    tileImages[a].getGraphics().drawImage(
                            images[IMG_BACKGROUND], -(j * 26),
                            -(i * 26), 20);
                    ++j;
                }
                ++i;
            }
            // The sheet is released once every tile is copied.
            images[IMG_BACKGROUND] = null;
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * With displayFlags 0x08, draws the tile map scrolled at half the camera speed; otherwise
     * fills the screen black.
     */
    public static void drawBackground(Graphics g) {
        if ((GameMath.displayFlags & 8) != 0) {
            g.setClip(0, 0, GameMath.screenWidth, GameMath.screenHeight);
            int cx = cameraX >> 1;
            int cy = cameraY >> 1;
            // Map cell of the view's top-left and the negative pixel offset of the first tile.
            int a = cx / 26;
            int b = cy / 26;
            int rn = -(cx % 26);
            int i = -(cy % 26);
            int tx = cx % 26;
            int ty = cx / 26;
            int screenColumnsCount = GameMath.screenWidth / 26;
            int screenRowsCount = GameMath.screenHeight / 26;
            // Extra column and row cover a partial tile at the screen edge and the offset of the
            // first one.
            if (GameMath.screenWidth % 26 != 0) {
                ++screenColumnsCount;
            }
            if (GameMath.screenHeight % 26 != 0) {
                ++screenRowsCount;
            }
            if (rn < 0) {
                ++screenColumnsCount;
            }
            if (i < 0) {
                ++screenRowsCount;
            }
            int x = 0;
            while (x < screenRowsCount) {
                // Rows wrap at mapHeight, so the map repeats vertically.
                if (b >= mapHeight) {
                    b -= mapHeight;
                }
                int u = a + b * mapWidth;
                int y = 0;
                while (y < screenColumnsCount) {
                    // Columns wrap at mapWidth; u moves back with a so the row index stays
                    // consistent.
                    if (a + y >= mapWidth) {
                        a -= mapWidth;
                        u -= mapWidth;
                    }
                    byte id;
                    // An index outside the map draws tile 0.
                    if (u >= 0 && u < mapWidth * mapHeight) {
                        id = mapData[u];
                    } else {
                        id = 0;
                    }
                    g.drawImage(tileImages[id], rn, i, 20);
                    rn += 26;
                    ++u;
                    ++y;
                }
                // The next row restarts at the first column's pixel offset.
                rn = -tx;
                i += 26;
                a = ty;
                ++b;
                ++x;
            }
            return;
        }
        g.setColor(0);
        g.setClip(0, 0, GameMath.screenWidth, GameMath.screenHeight);
        g.fillRect(0, 0, GameMath.screenWidth, GameMath.screenHeight);
    }

    /**
     * Loads scenery set id (0 to 3) unless it is already current. All scenery images are dropped
     * first, then loaded in order; a failure stops there, so spriteCount counts only the leading
     * ones that loaded.
     */
    private static void loadLevelGraphics(int id) {
        if (currentSet == id) {
            return;
        }
        currentSet = id;
        spriteCount = 0;
        int i = IMG_PLANET;
        while (i <= IMG_BLACK_HOLE) {
            images[i] = null;
            ++i;
        }
        i = 0;
        while (i < setImageIds[currentSet].length) {
            short imageId = setImageIds[currentSet][i];
            try {
                System.gc();
                images[imageId] = ResourceArchive
                        .loadImage(imagePaths[imageId]);
                System.gc();
                ++spriteCount;
            } catch (Exception ex) {
                images[imageId] = null;
                System.gc();
                break;
            }
            ++i;
        }
        int index = 1;
        i = 0;
        while (i < spriteCount) {
            // 416 * v >> 8 turns 1/256 units into pixels (v = 128 gives 208 px, the world centre),
            // then << 16 gives the world fixed-point value.
            bgPosX[i] = 416 * setPositions[currentSet][index++]
                    >> 8;
            bgPosX[i] <<= 16;
            bgPosY[i] = 416 * setPositions[currentSet][index++]
                    >> 8;
            bgPosY[i] <<= 16;
            // Skips the next entry's sprite id.
            ++index;
            ++i;
        }
    }

    /**
     * Places each scenery image relative to the camera, wraps it by one world width so it shows
     * across the seam, and draws it only when part of it is on screen. It bypasses drawSprite, so
     * hitX/hitY stay unchanged.
     */
    public static void drawPlanets(Graphics g) {
        g.setClip(0, 0, GameMath.screenWidth, GameMath.screenHeight);
        int i = 0;
        int index = 0;
        while (i < spriteCount) {
            short id = setPositions[currentSet][index];
            int x = (bgPosX[i] >> 16) - cameraX;
            int y = (bgPosY[i] >> 16) - cameraY;
            short w = spriteTable[id][2];
            short h = spriteTable[id][3];
            int rn = x + spriteTable[id][4];
            int cy = y + spriteTable[id][5];
            // A single wrap suffices because the camera stays within 0 to 415.
            if (rn >= 416 - w) {
                rn -= 416;
            } else if (rn <= -w) {
                rn += 416;
            }
            if (cy >= 416 - h) {
                cy -= 416;
            } else if (cy < -h) {
                cy += 416;
            }
            if (rn > -w && rn < GameMath.screenWidth && cy > -h
                    && cy < GameMath.screenHeight) {
                g.drawImage(images[spriteTable[id][6]], rn, cy, 20);
            }
            ++i;
            index += 3;
        }
    }

    /**
     * Random layer offsets and per-star positions within the current screen size.
     */
    public static void initStarSeeds() {
        bgOffsetX[0] = GameMath.random(GameMath.screenWidth);
        bgOffsetY[0] = GameMath.random(GameMath.screenHeight);
        bgOffsetX[1] = GameMath.random(GameMath.screenWidth);
        bgOffsetY[1] = GameMath.random(GameMath.screenHeight);
        for (int i = 0; i < 48; ++i) {
            starDX[i] = GameMath.random(GameMath.screenWidth);
            starDY[i] = GameMath.random(GameMath.screenHeight);
        }
    }

    /**
     * Scrolls a layer of 24 one-pixel stars against the camera's motion since the last near-layer
     * draw. A jump of 208 px or more is taken as wrapping the other way round the world.
     */
    public static void drawStars(Graphics g, int layer) {
        if ((GameMath.displayFlags & 0x10) != 0) {
            g.setClip(0, 0, GameMath.screenWidth, GameMath.screenHeight);
            g.setColor(16777215);
            int sx = cameraX - lastCamX;
            if (sx >= 208) {
                sx -= 416;
            } else if (sx <= -208) {
                sx += 416;
            }
            int sy = cameraY - lastCamY;
            if (sy >= 208) {
                sy -= 416;
            } else if (sy <= -208) {
                sy += 416;
            }
            int count;
            int end;
            if (layer == 0) {
                count = 0;
                end = 24;
            } else {
                // The near layer scrolls twice as fast
                count = 24;
                // The near layer draws stars 24 to 47 and moves twice as far per camera pixel.
                end = 48;
                sx *= 2;
                sy *= 2;
                // Saved only here, so layer 0, drawn first in the same frame, still measures from
                // the old camera.
                lastCamX = cameraX;
                lastCamY = cameraY;
            }
            bgOffsetX[layer] -= sx;
            bgOffsetY[layer] -= sy;
            // Keeps the offset within the screen, so each star needs at most one subtraction
            // below.
            while (bgOffsetX[layer] < 0) {
                bgOffsetX[layer] += GameMath.screenWidth;
            }
            while (bgOffsetY[layer] < 0) {
                bgOffsetY[layer] += GameMath.screenHeight;
            }
            while (bgOffsetX[layer] >= GameMath.screenWidth) {
                bgOffsetX[layer] -= GameMath.screenWidth;
            }
            while (bgOffsetY[layer] >= GameMath.screenHeight) {
                bgOffsetY[layer] -= GameMath.screenHeight;
            }
            sx = bgOffsetX[layer];
            sy = bgOffsetY[layer];
            int i = count;
            while (i < end) {
                int x = sx + starDX[i];
                int cy = sy + starDY[i];
                if (x >= GameMath.screenWidth) {
                    x -= GameMath.screenWidth;
                }
                if (cy >= GameMath.screenHeight) {
                    cy -= GameMath.screenHeight;
                }
                g.drawLine(x, cy, x, cy);
                ++i;
            }
        }
    }

    /**
     * HUD: radar arrows, score at top left, ship icon with lives and health bar at bottom left,
     * and at bottom right the station energy or, with no station, the boss health. Bars are drawn
     * by clipping the full bar image to the filled width.
     */
    private static void drawStatus(Graphics g) {
        if (levelPhase >= 2) {
            drawRadar(g);
        }
        g.setColor(16777215);
        g.setClip(0, 0, GameMath.screenWidth, GameMath.screenHeight);
        GameMath.textBuffer.setLength(0);
        GameMath.textBuffer.append(score);
        GameMath.drawText(g, GameMath.textBuffer,
                2, 4 + GameMath.fontHeights[3],
                20, 16777215, 3, true);
        g.setClip(0, 0, GameMath.screenWidth, GameMath.screenHeight);
        int y = GameMath.screenHeight - 10
                - spriteTable[SPR_ENERGY_BAR][3]
                - GameMath.fontHeights[GameMath.fontIndex];
        int x = 2 + spriteTable[SPR_SHIP_ICON][2] + 2 + spriteTable[SPR_SHIP_ICON][2];
        short w = spriteTable[SPR_ENERGY_BAR][2];
        // Player health bar
        if (health > 0) {
            // Filled width is 59 × health / maxHealth in whole units; 50 of 100 gives 29 px.
            g.setClip(x, y, w * (health >> 16)
                    / (maxHealth >> 16), spriteTable[SPR_ENERGY_BAR][3]);
            g.drawImage(images[spriteTable[SPR_ENERGY_BAR][6]], x, y, 20);
            g.setClip(0, 0, GameMath.screenWidth, GameMath.screenHeight);
            g.setColor(16777215);
            g.drawRect(x - 1, y - 1,
                    spriteTable[SPR_ENERGY_BAR][2] + 1, spriteTable[SPR_ENERGY_BAR][3] + 1);
        }
        int icon;
        // Boss or station bar
        if (stationState == -1) {
            x = GameMath.screenWidth - spriteTable[SPR_ENERGY_BAR][2] - 2;
            g.setClip(x, y, w * enemies[0].health
                    / Enemy.HEALTH_TABLE[9 + worldIndex], 8);
            g.drawImage(images[spriteTable[SPR_ENERGY_BAR][6]], x, y, 20);
            g.setClip(0, 0, GameMath.screenWidth, GameMath.screenHeight);
            g.setColor(16777215);
            g.drawRect(x - 1, y - 1,
                    spriteTable[SPR_ENERGY_BAR][2] + 1, spriteTable[SPR_ENERGY_BAR][3] + 1);
            icon = SPR_BOSS_ICON + worldIndex;
        } else {
            x = GameMath.screenWidth - spriteTable[SPR_ENERGY_BAR][2] - 2;
            // Station bar width is 59 × energy / energyMax.
            g.setClip(x, y, w * energy / energyMax, 8);
            g.drawImage(images[spriteTable[SPR_ENERGY_BAR][6]], x, y, 20);
            g.setClip(0, 0, GameMath.screenWidth, GameMath.screenHeight);
            g.setColor(16777215);
            g.drawRect(x - 1, y - 1,
                    spriteTable[SPR_ENERGY_BAR][2] + 1, spriteTable[SPR_ENERGY_BAR][3] + 1);
            icon = SPR_STATION_ICON + worldIndex;
        }
        // The icon sits left of the right-hand bar, centred on it vertically.
        drawSpriteClipped(g, icon, x - spriteTable[SPR_STATION_ICON][2] - 4, y
                - (spriteTable[SPR_STATION_ICON][3] - spriteTable[SPR_ENERGY_BAR][3] >> 1), 20);
        drawSpriteClipped(g, SPR_SHIP_ICON + shipType, 2, y
                - (spriteTable[SPR_SHIP_ICON][3] - spriteTable[SPR_ENERGY_BAR][3] >> 1), 20);
        GameMath.textBuffer.setLength(0);
        GameMath.textBuffer.append(lives);
        GameMath.drawText(g, GameMath.textBuffer,
                2 + spriteTable[SPR_SHIP_ICON][2] + 2,
                y - (GameMath.fontHeights[3] - spriteTable[SPR_ENERGY_BAR][3] >> 1),
                20, 16777215, 3, true);
        // Power-up indicators stack upward from above the lives row. In their last 1250 they show
        // only while detailFlags & 2 is clear.
        y = GameMath.screenHeight - spriteTable[SPR_SHIP_ICON][3] - 8 - 2
                - GameMath.fontHeights[GameMath.fontIndex];
        if (invulnTimer > 0) {
            if (invulnTimer > 1250 || (GameMath.detailFlags & 2) == 0) {
                drawSpriteClipped(g, SPR_POWERUP_SHIELD, 2, y, 36);
            }
            y -= spriteTable[SPR_POWERUP_SHIELD][3] + 2;
        }
        if (boostTimer > 0
                && (boostTimer > 1250 || (GameMath.detailFlags & 2) == 0)) {
            drawSpriteClipped(g, SPR_POWERUP, 2, y, 36);
        }
    }

    /**
     * Edge arrows for the station when it is off screen, and for idle spacemen off screen.
     * Spacemen flying to the station get none, and those below a quarter health get one only while
     * detailFlags & 2 is clear. Live enemies that are not visible get arrows too.
     */
    private static void drawRadar(Graphics g) {
        if (stationState == 0 && !stationVisible) {
            drawRadarBlip(g, targetX, targetY, SPR_STATION_ARROW);
        }
        for (int a = 0; a < idleCount; ++a) {
            int b = idleSlots[a];
            if (spacemanState[b] != 3
                    && (spacemanHealth[b] >= 16384
                            || (GameMath.detailFlags & 2) == 0)
                    && !spacemanOnScreen[b]) {
                // Computes the wrapped distance both ways on each axis. The axis whose shorter
                // distance is larger picks the edge: top or bottom, otherwise left or right.
                int dx = shipX - spacemanX[b];
                if (dx < 0) {
                    dx += 27262976;
                }
                int ddx = spacemanX[b] - shipX;
                if (ddx < 0) {
                    ddx += 27262976;
                }
                int dy = shipY - spacemanY[b];
                if (dy < 0) {
                    dy += 27262976;
                }
                int ddy = spacemanY[b] - shipY;
                if (ddy < 0) {
                    ddy += 27262976;
                }
                int d = dx < ddx ? dx : ddx;
                int dd = dy < ddy ? dy : ddy;
                short arrow;
                int x;
                int y;
                if (d < dd) {
                    if (dy < ddy) {
                        arrow = SPR_ARROW_UP;
                        y = 0;
                    } else {
                        arrow = SPR_ARROW_DOWN;
                        short eh = spriteTable[arrow][3];
                        y = GameMath.screenHeight - eh;
                    }
                    short ew = spriteTable[arrow][2];
                    // The arrow's other coordinate follows the target's screen position, unwrapped
                    // to ±208 and clamped inside the screen.
                    x = (spacemanX[b] >> 16) - cameraX;
                    if (x < -208) {
                        x += 416;
                    } else if (x > 208) {
                        x -= 416;
                    }
                    if (x < 0) {
                        x = 0;
                    } else if (x > GameMath.screenWidth - ew) {
                        x = GameMath.screenWidth - ew;
                    }
                } else {
                    if (dx < ddx) {
                        arrow = SPR_ARROW_LEFT;
                        x = 0;
                    } else {
                        arrow = SPR_ARROW_RIGHT;
                        short ew = spriteTable[arrow][2];
                        x = GameMath.screenWidth - ew;
                    }
                    short eh = spriteTable[arrow][3];
                    y = (spacemanY[b] >> 16) - cameraY;
                    if (y < -208) {
                        y += 416;
                    } else if (y > 208) {
                        y -= 416;
                    }
                    if (y < 0) {
                        y = 0;
                    } else if (y > GameMath.screenHeight - eh) {
                        y = GameMath.screenHeight - eh;
                    }
                }
                drawSpriteClipped(g, arrow, x, y, 20);
            }
        }
        for (int a = 0; a < activeEnemies; ++a) {
            int b = enemySlots[a];
            if (enemies[b].state != 0
                    && !enemies[b].visible) {
                drawRadarBlip(g, enemies[b].posX, enemies[b].posY,
                        SPR_ENEMY_ARROW);
            }
        }
    }

    // Edge arrow pointing at an off-screen world position
    private static void drawRadarBlip(Graphics g, int worldX, int worldY,
            int arrowBase) {
        // Same edge logic as the spaceman arrows. arrowBase + 0 to 3 must be the up, down, left
        // and right frames, in that order.
        int b;
        int x;
        int y;
        int dx = shipX - worldX;
        if (dx < 0) {
            dx += 27262976;
        }
        int ddx = worldX - shipX;
        if (ddx < 0) {
            ddx += 27262976;
        }
        int dy = shipY - worldY;
        if (dy < 0) {
            dy += 27262976;
        }
        int ddy = worldY - shipY;
        if (ddy < 0) {
            ddy += 27262976;
        }
        int d = dx < ddx ? dx : ddx;
        int dd = dy < ddy ? dy : ddy;
        if (d < dd) {
            if (dy < ddy) {
                b = arrowBase;
                y = 0;
            } else {
                b = arrowBase + 1;
                short im = spriteTable[b][3];
                y = GameMath.screenHeight - im;
            }
            short im = spriteTable[b][2];
            x = (worldX >> 16) - cameraX;
            if (x < -208) {
                x += 416;
            } else if (x > 208) {
                x -= 416;
            }
            if (x < 0) {
                x = 0;
            } else if (x > GameMath.screenWidth - im) {
                x = GameMath.screenWidth - im;
            }
        } else {
            if (dx < ddx) {
                b = arrowBase + 2;
                x = 0;
            } else {
                b = arrowBase + 3;
                short im = spriteTable[b][2];
                x = GameMath.screenWidth - im;
            }
            short im = spriteTable[b][3];
            y = (worldY >> 16) - cameraY;
            if (y < -208) {
                y += 416;
            } else if (y > 208) {
                y -= 416;
            }
            if (y < 0) {
                y = 0;
            } else if (y > GameMath.screenHeight - im) {
                y = GameMath.screenHeight - im;
            }
        }
        drawSpriteClipped(g, b, x, y, 20);
    }

    // Lens flare: the source is drawn first, the reflections after the scene
    private static void drawFlare(boolean active, Graphics g) {
        // The source sits at world pixel (26, 130) and wraps by one world width like other
        // sprites; anchor 3 centres it.
        if (active) {
            int cx = 26 - cameraX;
            int cy = 130 - cameraY;
            short w = spriteTable[SPR_FLARE][2];
            short h = spriteTable[SPR_FLARE][3];
            if (cx >= 416 - w) {
                cx -= 416;
            } else if (cx <= -w) {
                cx += 416;
            }
            if (cy >= 416 - h) {
                cy -= 416;
            } else if (cy < -h) {
                cy += 416;
            }
            flareVisible = drawSpriteClipped(g, SPR_FLARE, cx, cy, 3);
            if (flareVisible) {
                flareX = cx;
                flareY = cy;
            }
            return;
        }
        // Reflections mirror the source through the screen focus: the ring at the mirror point and
        // the small flare three quarters of the way there. Source x 20 with focusX 120 gives ring
        // x 220 and small flare x 20 + 100 + 50 = 170.
        if (flareVisible) {
            int x = GameMath.focusX
                    + (GameMath.focusX - flareX);
            int cy = (GameMath.screenHeight >> 1)
                    + ((GameMath.screenHeight >> 1) - flareY);
            int centerX = flareX + (x - flareX >> 1)
                    + (x - flareX >> 2);
            int centerY = flareY + (cy - flareY >> 1)
                    + (cy - flareY >> 2);
            drawSpriteClipped(g, SPR_FLARE_SMALL, centerX, centerY, 3);
            drawSpriteClipped(g, SPR_FLARE_RING, x, cy, 3);
        }
    }

    /**
     * Displaces every live enemy, then grants 3000 of invulnerability (gameFlags 0x10). With no
     * active enemies it returns before granting it.
     */
    private static void scatterEnemies() {
        if (activeEnemies == 0) {
            return;
        }
        for (int i = 0; i < activeEnemies; ++i) {
            int b = enemySlots[i];
            if (enemies[b].state != 0) {
                enemies[b].displace();
            }
        }
        invulnTimer = 3000;
        gameFlags |= 0x10;
    }

    /**
     * Draws a frame at a screen position, honouring the HCENTER/RIGHT and VCENTER/BOTTOM anchor
     * bits (3 centres, 20 is top-left, 36 bottom-left) and ignoring the table's draw offsets. The
     * clip is left on the sprite rectangle, so later fills or text must reset it. Returns whether
     * it drew.
     */
    public static boolean drawSpriteClipped(Graphics g, int id, int cx, int cy,
            int anchor) {
        if (images[spriteTable[id][6]] != null) {
            short w = spriteTable[id][2];
            short h = spriteTable[id][3];
            int x = cx;
            int cyt = cy;
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= w >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= w;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                cyt -= h >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                cyt -= h;
            }
            if (x > -w && x < GameMath.screenWidth && cyt > -h
                    && cyt < GameMath.screenHeight) {
                g.setClip(x, cyt, w, h);
                g.drawImage(images[spriteTable[id][6]], x
                        - spriteTable[id][0], cyt - spriteTable[id][1],
                        20);
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a frame at a 16.16 world position. It converts to screen space with the camera,
     * applies the frame's draw offset, wraps by one world width so sprites near the seam show, and
     * draws only when part is on screen. On a draw it stores the screen centre in hitX/hitY and
     * returns true.
     */
    public static boolean drawSprite(Graphics g, int id, int cx, int cy) {
        if (images[spriteTable[id][6]] != null) {
            int x = (cx >> 16) - cameraX;
            int cyt = (cy >> 16) - cameraY;
            short w = spriteTable[id][2];
            short h = spriteTable[id][3];
            int rn = x + spriteTable[id][4];
            int top = cyt + spriteTable[id][5];
            // One wrap each way is enough because the camera stays within 0 to 415 and positions
            // within the world.
            if (rn >= 416 - w) {
                rn -= 416;
            } else if (rn <= -w) {
                rn += 416;
            }
            if (top >= 416 - h) {
                top -= 416;
            } else if (top < -h) {
                top += 416;
            }
            if (rn > -w && rn < GameMath.screenWidth && top > -h
                    && top < GameMath.screenHeight) {
                g.setClip(rn, top, w, h);
                g.drawImage(images[spriteTable[id][6]], rn
                        - spriteTable[id][0], top
                        - spriteTable[id][1], 20);
                hitX = rn + (w >> 1);
                hitY = top + (h >> 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Box test, not a circle: both wrapped axis gaps must be at most range, all in 16.16. With
     * range 10 px, gaps of 9 px on both axes count as near even though the straight distance is
     * about 12.7 px.
     */
    public static boolean isNear(int x1, int y1, int x2, int y2, int range) {
        int i;
        if ((i = x1 - x2) < 0) {
            i = -i;
        }
        // A gap over half the world (208 px) is measured the other way round the seam.
        if (i > 13631488) {
            i = 27262976 - i;
        }
        if (i > range) {
            return false;
        }
        if ((i = y1 - y2) < 0) {
            i = -i;
        }
        if (i > 13631488) {
            i = 27262976 - i;
        }
        if (i <= range) {
            return true;
        }
        return false;
    }

    /**
     * The same box test in screen pixels, without any wrap.
     */
    private static boolean isNearOnScreen(int x1, int y1, int x2, int y2, int distance) {
        int d;
        if ((d = x1 - x2) < 0) {
            d = -d;
        }
        if (d > distance) {
            return false;
        }
        if ((d = y1 - y2) < 0) {
            d = -d;
        }
        if (d <= distance) {
            return true;
        }
        return false;
    }

    /**
     * Applies one correction, so x must lie within one world width (416 px) outside the 0 to 416
     * range.
     */
    public static int wrapX(int x) {
        if (x >= 27262976) {
            x -= 27262976;
        } else if (x < 0) {
            x += 27262976;
        }
        return x;
    }

    /**
     * Same single correction as wrapX, for the vertical axis.
     */
    public static int wrapY(int y) {
        if (y >= 27262976) {
            y -= 27262976;
        } else if (y < 0) {
            y += 27262976;
        }
        return y;
    }

    /**
     * Converts a world x to screen x relative to the camera, folded into -208 to 208 so objects
     * just across the seam get a nearby coordinate; used when aiming with angleTo.
     */
    public static int relX(int x) {
        if ((x = (x >> 16) - cameraX) < -208) {
            x += 416;
        } else if (x > 208) {
            x -= 416;
        }
        return x;
    }

    /**
     * Vertical counterpart of relX, folded the same way.
     */
    public static int relY(int y) {
        if ((y = (y >> 16) - cameraY) < -208) {
            y += 416;
        } else if (y > 208) {
            y -= 416;
        }
        return y;
    }
}
