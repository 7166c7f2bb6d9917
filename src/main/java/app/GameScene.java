/*
 * Runs one level of a top-down game and the ending screens after the last level. startLevel reads
 * the level's block from the "/maps" resource into map tiles, a hero, enemies, objects and
 * objectives. update advances that state once per frame according to the phase field. Key and
 * pointer handlers move the hero through moveWithCollision, which clamps movement to the play area
 * and resolves it against staticObjects, and they steer the camera through moveCamera. Each frame
 * update rebuilds a sorted draw queue and a set of off-screen enemy markers, and redraws the tile
 * back buffer, which paint then composites. Completing every objective in order wins the level,
 * and a retry after losing restarts the level without reading the stream again.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Device;
import unnamed.FrameAnimator;
import unnamed.FrameSet;
import unnamed.Point;
import unnamed.Rect;

/**
 * Gameplay - level state machine, map rendering, collision,
 * dialogs, objectives, spawning, and win/lose handling.
 */
final public class GameScene extends GameScreen {

    //sprite set indices in /240/sp1
    private static int kindCounter = 0;
    /**
     * Static initializers run in textual order, so these constants get consecutive indices 0..30
     * in declaration order. Inserting, removing or reordering a line shifts every later index, and
     * with it every sprite set those indices select.
     */
    private static final int KIND_0 = kindCounter++;
    private static final int KIND_1 = kindCounter++;
    public static final int KIND_2 = kindCounter++;
    private static final int KIND_3 = kindCounter++;
    private static final int KIND_4 = kindCounter++;
    private static final int KIND_5 = kindCounter++;
    private static final int KIND_6 = kindCounter++;
    private static final int KIND_7 = kindCounter++;
    private static final int KIND_8 = kindCounter++;
    private static final int KIND_9 = kindCounter++;
    private static final int KIND_10 = kindCounter++;
    private static final int KIND_11 = kindCounter++;
    public static final int KIND_12 = kindCounter++;
    private static final int KIND_13 = kindCounter++;
    private static final int KIND_14 = kindCounter++;
    private static final int KIND_15 = kindCounter++;
    private static final int KIND_16 = kindCounter++;
    private static final int KIND_17 = kindCounter++;
    private static final int KIND_18 = kindCounter++;
    private static final int KIND_19 = kindCounter++;
    private static final int KIND_20 = kindCounter++;
    private static final int KIND_21 = kindCounter++;
    private static final int KIND_22 = kindCounter++;
    private static final int KIND_23 = kindCounter++;
    private static final int KIND_24 = kindCounter++;
    private static final int KIND_25 = kindCounter++;
    private static final int KIND_26 = kindCounter++;
    private static final int KIND_27 = kindCounter++;
    private static final int KIND_28 = kindCounter++;
    private static final int KIND_29 = kindCounter++;
    private static final int KIND_30 = kindCounter++;

    /**
     * Indexed by the enemy-kind byte read from the map data. The five arrays below are parallel to
     * this one and use the same index, so all six must keep the same length (six entries).
     */
    private static final int[] spriteKinds = {KIND_0, KIND_1, KIND_2, KIND_3, KIND_4, KIND_5};
    private static final short[] enemyMaxHp = {30, 22, 38, 20, 20, 20};
    private static final short[] enemyPower = {11, 8, 12, 10, 10, 10};
    private static final short[] enemySpeed = {8, 9, 10, 11, 11, 12};
    private static final short[] enemyOffsetX = {-7, -2, -8, -2, -2, -10};
    private static final short[] enemyOffsetY = {-37, -54, -69, -49, -49, -58};
    /**
     * These are the sprite sets for runtime spawns. KIND_11 and KIND_12 sit at indices 3 and 4 of
     * objectSpriteKinds, matching OBJ_HEALTH_SMALL and OBJ_HEALTH_LARGE, so createObject finds
     * their sets after startLevel loads this list.
     */
    private static final int[] spawnSpriteKinds = { KIND_11, KIND_12, };
    /**
     * Indexed by an object-type byte from the level data or by the OBJ_ constants. The five byte
     * arrays that follow are parallel to this one, with twenty entries each, and createObject
     * reads all of them at the same index.
     */
    private static final int[] objectSpriteKinds = {
        KIND_10, KIND_16, KIND_17, KIND_11, KIND_12, KIND_14, KIND_18, KIND_19, KIND_20,
        KIND_21, KIND_22, KIND_23, KIND_13, KIND_15, KIND_24, KIND_25, KIND_26, KIND_27,
        KIND_28, KIND_29,
    };
    private static final byte[] objectWidths = {24, 24, 24, 25, 25, 31, 29, 47, 43, 29, 46, 35, 33, 47, 31, 28, 31, 20, 60, 41,};
    private static final byte[] objectHeights = {21, 21, 21, 21, 21, 14, 11, 26, 19, 18, 10, 15, 12, 20, 15, 9, 12, 12, 17, 21,};
    private static final byte[] objectOffsetX = {-7, -7, -7, 0, 0, 0, 0, 0, 0, -10, 0, -2, 0, -5, -13, 0, 0, 0, -50, 0,};
    private static final byte[] objectOffsetY = {0, 0, 0, 0, 0, -77, -43, -19, -28, -59, -46, -51, -12, -43, -55, -7, -12, -11, -72, -49,};
    private static final byte[] objectFrameCounts = {3, 3, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 5, 4, 4, 5, 5, 5, 4, 4,};
    /**
     * Indexed by the hero-index byte of a level. The four parallel arrays below hold that hero's
     * speed, width and drawing offsets, so all of them need four entries.
     */
    private static final int[] heroKinds = { KIND_6, KIND_7, KIND_8, KIND_9, };
    private static final short[] heroSpeeds = {10, 10, 10, 10,};
    private static final short[] heroWidths = {7, 7, 7, 7,};
    private static final short[] heroOffsetsX = {-9, -9, -9, -9,};
    private static final short[] heroOffsetsY = {-46, -45, -46, -45,};

    //progression tuning
    private static final int MAX_ACTIVE_SPAWNS = 3;              //active spawn cap
    /**
     * After a successful spawn, update sets nextSpawnTime to frameTime plus this value. Objects
     * that finish free their place under MAX_ACTIVE_SPAWNS, but the cooldown still applies.
     */
    private static final long SPAWN_COOLDOWN_MS = 10000L;        //time between spawns
    private static final int CAMERA_SPEED = 16;                  //max pixels the camera moves per tick
    /**
     * In pointerPressed the minor axis is also used when major*1000 <= minor*2414. Example: a
     * touch 100 px right and 50 px down gives 100000 <= 120700, so the move is diagonal. At 100
     * and 40 it gives 100000 <= 96560, which is false, so the move is horizontal only.
     */
    private static final int STEERING_THRESHOLD = 2414;          //ratio (x1000) above which the minor touch axis is ignored
    private static final int STEERING_SCALE = 1000;              //scale of the steering ratio
    /**
     * bonusLevel grows by one per hard-mode retry after more than 7500 ms of play, stopping at
     * this cap. On each restart every enemy gets stun(bonusLevel) before its reset.
     */
    private static final int MAX_BONUS_LEVEL = 5;                //max stun growth level
    private static final int INDICATOR_MARGIN = 3;               //enemy marker inset against frame border
    private static final int ARROW_SIZE = 5;                     //marker size
    private static final int WIN_DIALOG_Y = 50;                  //win dialog y
    private static final int WIN_DIALOG_WIDTH = 205;             //win dialog width
    private static final int WIN_DIALOG_HEIGHT = 60;             //win dialog height
    private static final int LOSE_DIALOG_X = 20;                 //win/lose dialog x
    private static final int LOSE_DIALOG_Y = 50;                 //lose dialog y
    private static final int LOSE_DIALOG_WIDTH = 200;            //lose dialog width
    private static final int LOSE_DIALOG_HEIGHT = 70;            //lose dialog height
    private static final int RESULT_TEXT_X = 125;                //win/lose text anchor x
    private static final int WIN_TITLE_Y = 60;                   //win/lose title y
    private static final int WIN_HINT_Y = 85;                    //win/lose prompt y
    private static final int WIN_CONTINUE_Y = 100;               //win/lose continue label y
    /**
     * The back buffer and the camera are 234x314, which is this frame minus INDICATOR_MARGIN on
     * each side (240-2*3 by 320-2*3). That is why paint places the buffer at (3,3) and measures
     * right and bottom markers from these sizes.
     */
    private static final int BATTLE_SCREEN_WIDTH = 240;          //battle frame width
    private static final int BATTLE_SCREEN_HEIGHT = 320;         //battle frame height
    /**
     * When the held keys resolve to no direction, keyPressed pushes MainCanvas.startTime this far
     * ahead. Held keys are then ignored until frameTime reaches startTime.
     */
    private static final int INPUT_DELAY_MS = 100;               //input pause when no direction is held
    /**
     * Winning the level with index 9 raises level to 10. Instead of another startLevel call, this
     * leads into the ending menu. The same value also caps the saved MainCanvas.levelCount.
     */
    private static final int LEVEL_LIMIT = 10;                   //number of levels

    //phase constants
    private static final byte PHASE_LOADING = 0;
    /**
     * Phase flow: LOADING lasts while startLevel reads data, then PLAYING. PLAYING ends in WIN or
     * LOSE. WIN leads to the next level, or to MENU after the last level. LOSE restarts the same
     * level. MENU leads to RESULT, whose confirm exits.
     */
    private static final byte PHASE_PLAYING = 1;
    private static final byte PHASE_WIN = 2;
    private static final byte PHASE_LOSE = 3;
    private static final byte PHASE_MENU = 4;
    private static final byte PHASE_RESULT = 5;

    //object kinds from spawning logic
    private static final int OBJ_HEALTH_SMALL = 3;
    /**
     * Object types 3 and 4 are the two choices the spawner in update picks between, with a draw on
     * the parity of Midlet.nextInt().
     */
    private static final int OBJ_HEALTH_LARGE = 4;

    //currently running phase
    private int phase;
    //visible map area
    private Rect camera;
    //outer map bounds
    private Rect mapBounds;
    //camera target position
    private Point cameraAnchor;
    //true while the camera still moves towards its target
    private boolean cameraDirty;
    //timestamp of the previous frame
    private long lastTime;
    //loading progress shown on the progress bar
    private int loadProgress;
    //shadow image
    public Image shadowImage;
    //true when the cached tile backbuffer needs rebuilding
    private boolean redrawMap;
    //offscreen image used to prerender the map
    private Image backBuffer;
    /**
     * Tiles are drawn into this only on frames where redrawMap is set, so a still camera reuses
     * the previous frame's map image.
     */
    private Graphics backGraphics;
    //current level index
    private int level;
    //shared sprite pool for the current level
    private FrameSet[] spriteSets;
    //true while the opening dialogs are shown
    private boolean showingDialog;
    //map tile grid size
    private int mapCols;
    /**
     * The map is mapCols x mapRows tiles of 60x30 pixels, stored row-major in mapTiles. mapBounds
     * is derived from these counts.
     */
    private int mapRows;
    //encoded tile data, bit 7 mirrors the tile
    private byte[] mapTiles;
    //tile source images
    private Image[] tileImages;
    //region where actors can be spawned or moved
    private Rect playArea;

    //scene actors and props
    private Hero hero;
    /**
     * enemies and indicatorData are created together with the same length, and slot i of
     * indicatorData describes enemies[i].
     */
    private Enemy[] enemies;
    //encoded off-screen enemy markers: side << 17 | edge offset | 0x10000 flag, -1 for none
    private int[] indicatorData;
    //collision objects
    private GameObject[] staticObjects;
    //template list copied into staticObjects on every restart
    private GameObject[] initialObjects;
    //objects spawned at runtime
    private GameObject[] activeObjects;
    //current active spawn count
    private int activeSpawned;
    //earliest time for the next spawn
    private long nextSpawnTime;
    //objectives run in order
    private Objective[] objectives;
    //index of the current objective
    private int objectiveIndex;
    //reusable draw-order queue for visible actors
    private Actor[] drawQueue;
    /**
     * Counts the leading entries of drawQueue filled this frame; paint draws only those.
     */
    private int drawCount;
    //dialogs shown over the game
    private Dialog[] dialogs;
    /**
     * Points at the dialog currently shown. Passing the last entry sets dialogs to null, and
     * update reads that as the end of the opening dialogs.
     */
    private int dialogIndex;
    //objective marker positioned during play
    public Rect targetRect;
    //extra stun applied under hard mode
    private int bonusLevel;
    //time spent on the current run
    private long playTime;
    //difficulty flag
    private boolean hardMode;
    //true until the first update loads the level
    private boolean firstFrame;
    //when true the hero plays its animation before the lose screen
    private boolean waitingForEnd;

    //menu cursor sprite
    private static FrameAnimator cursorSprite;
    //target marker sprite
    private static FrameAnimator targetSprite;

    //retry counter; every second retry runs the exit check
    private static int fireCounter;

    //selected ending
    private int menuIndex;
    //menu heading lines
    private static final String[] menuHeadings = {
        "Faster, Maria! ",
        "Make a wish!"
    };
    
    /**
     * Indexed by menuIndex 0..2, in parallel with endingImagePaths. The menu option at the same
     * index selects each ending.
     */
    private static final String[] endingTexts = {
        "Maria and Greg, Mike and Brad are coming back home from the Magic Country. Their dreams came true. Many thrilling adventures await.",
        "Unexpectedly, Maria abandoned her friends and married the Emperor to share his power.",
        "Maria, Greg, Mike and Brad stayed in the Magic Country after freeing it from the tyranny of the Emperor and his stooges.",
    };
    
    /**
     * Each path is loaded only when its ending is confirmed. A missing resource gives a null image
     * through loadImage.
     */
    private static final String[] endingImagePaths = {
        "/240/end1.png",
        "/240/end2.png",
        "/240/end3.png",
    };
    
    /**
     * Each option takes two lines, its label followed by a blank. That is why menuYOffsets holds
     * 0, 2 and 4, and why the touch handler divides by twice the line height.
     */
    private static final String[] menuLabels = {
        "Go Back Home",
        " ",
        "Marry the Emperor",
        " ",
        "Stay in Fairy Tale",
        " ",
    };

    //cursor line for each menu option
    private static final int[] menuYOffsets = {0, 2, 4};

    //chosen ending
    private String[] endingLines;
    /**
     * Set together with endingLines when an ending is chosen, and cleared before exitGame.
     */
    private Image endingImage;

    /**
     * Scratch reference set for each tile while the map is redrawn and cleared right after that
     * tile is drawn.
     */
    private static Image tileImage;

    /**
     * The constructor prepares only what outlives levels: the 234x314 back buffer and a camera of
     * the same size, the static Actor.scene link that actors use to reach this scene, and the
     * cursor and target animators. Level data is loaded later, on the first update, because
     * firstFrame is set here.
     */
    public GameScene(MainCanvas canvas, int level, boolean hardMode) {
        super(canvas);
        backBuffer = Image.createImage(234, 314);
        backGraphics = backBuffer.getGraphics();
        camera = new Rect(234, 314);
        mapBounds = new Rect();
        cameraAnchor = new Point();
        Actor.scene = this;
        shadowImage = loadImage("/shadow.png");
        loadImage("/curve.png");
        this.hardMode = hardMode;
        firstFrame = true;
        this.level = level;
        FrameSet[] sets = MainCanvas.loadSpriteSets("/240/sp1", null, new int[]{KIND_12, KIND_30});
        cursorSprite = new FrameAnimator(sets[KIND_12], 0, 0);
        targetSprite = new FrameAnimator(sets[KIND_30], 0, 0);
    }

    /**
     * Turns a missing or unreadable resource into a null image instead of an exception, so callers
     * must tolerate null.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Two modes. With restart false it reads the level's block from "/maps" and builds every array
     * and actor, refreshing the progress bar along the way. With restart true it resets the
     * existing hero, enemies, objects and objectives without touching the stream. Both modes end
     * by snapping the camera to the hero, requesting a map redraw, zeroing the timers and entering
     * PLAYING.
     */
    private final void startLevel(int level, boolean restart) {
        if (!restart) {
            phase = PHASE_LOADING;
            exitIfNeeded();
            loadProgress = 0;
            // paint shows the progress bar while the phase is LOADING. Each refresh during loading
            // repaints it with the current loadProgress (0, 20, 50, 70, 85, 100).
            canvas.refresh();
            this.level = level;
            bonusLevel = 0;
            DataInputStream stream = null;
            try {
                // Layout: an int level count, then one int byte size per level, then the level
                // blocks back to back. Skipping the sizes of all earlier levels positions the
                // stream at this level's block. For level 2, sizes[0] and sizes[1] are skipped.
                stream = new DataInputStream(Midlet.class.getResourceAsStream("/maps"));
                int levelCount = stream.readInt();
                int[] levelSizes = new int[levelCount];
                for (int i = 0; i < levelCount; i++) {
                    levelSizes[i] = stream.readInt();
                }
                // The loop stops at i == level, so level must be below the count read from the
                // stream.
                for (int i = 0; i != level; i++) {
                    stream.skip(levelSizes[i]);
                }

                // A count byte followed by that many bytes, handed to loadFrames with the
                // "/portret" prefix. The resulting images are indexed by the first byte of each
                // dialog and objective record.
                int portraitCount = stream.readByte();
                byte[] portraitData = new byte[portraitCount];
                stream.readFully(portraitData);
                Image[] portraits = MainCanvas.loadFrames(portraitData, "/portret");

                // Only a positive count installs dialogs and sets showingDialog. update then waits
                // for input to exhaust the dialogs before it starts the first objective.
                int dialogCount = stream.readByte();
                if (dialogCount > 0) {
                    Dialog[] loadedDialogs = new Dialog[dialogCount];
                    for (int i = 0; i < dialogCount; i++) {
                        loadedDialogs[i] = readDialog(stream, portraits);
                    }
                    setDialogs(loadedDialogs);
                    showingDialog = true;
                }

                // The tile bytes are read in the same way and loaded under "/tiles". mapTiles
                // values index into the resulting array through their low seven bits.
                int tileCount = stream.readByte();
                byte[] tileData = new byte[tileCount];
                stream.readFully(tileData);
                tileImages = MainCanvas.loadFrames(tileData, "/tiles");

                // Four shorts form the Rect that bounds actor movement in moveWithCollision and
                // random spawn positions in update.
                playArea = new Rect(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
                mapCols = stream.readByte();
                mapRows = stream.readByte();
                mapTiles = new byte[mapCols * mapRows];
                stream.readFully(mapTiles);
                // Each tile is 60x30 pixels. For example, 8 columns by 20 rows give a 480x600 map
                // for camera clamping.
                mapBounds.setSize(mapCols * 60, mapRows * 30);
                loadProgress = 20;
                canvas.refresh();

                // Hero record: a byte selecting the hero tables, then its start x and y as ints.
                byte heroIndex = stream.readByte();
                int heroX = stream.readInt();
                int heroY = stream.readInt();
                int neededSpawnKinds;
                // One extra slot is reserved for the hero's sprite kind, so enemy and hero sprite
                // sets load in one loadSpriteSets call. For example, enemy kinds {0,5} give
                // {KIND_0, KIND_5, hero kind}.
                int[] spawnKinds = new int[neededSpawnKinds = (1 + stream.readByte())];
                byte[] enemyKinds = new byte[neededSpawnKinds - 1];
                stream.readFully(enemyKinds);
                for (int i = 0; i < enemyKinds.length; i++) {
                    spawnKinds[i] = spriteKinds[enemyKinds[i]];
                }
                spawnKinds[spawnKinds.length - 1] = heroKinds[heroIndex];
                // The current pool is passed in and the returned pool replaces it. Every later
                // loadSpriteSets call in the loading sequence follows the same pattern.
                spriteSets = MainCanvas.loadSpriteSets("/240/sp1", spriteSets, spawnKinds);
                if (spriteSets == null) {
                    throw new NullPointerException("createHero()::ImageSet pool doesn't exist");
                } else if (spriteSets[heroKinds[heroIndex]] == null) {
                    throw new NullPointerException("createHero()::Hero sprite doesn't exist");
                }
                hero = new Hero(spriteSets[heroKinds[heroIndex]], heroSpeeds[heroIndex], heroWidths[heroIndex], heroOffsetsX[heroIndex], heroOffsetsY[heroIndex]);
                hero.setPosition(heroX, heroY);

                // Enemy records: a count byte, then for each enemy a kind byte followed by its x
                // and y as ints.
                int enemyCount = stream.readByte();
                enemies = new Enemy[enemyCount];
                indicatorData = new int[enemyCount];
                for (int i = 0; i < enemies.length; i++) {
                    byte enemyKind = stream.readByte();
                    if (spriteSets == null) {
                        throw new NullPointerException(new StringBuffer().append("createEnemy(").append(enemyKind).append(")::ImageSet pool doesn't exist").toString());
                    } else if (spriteSets[spriteKinds[enemyKind]] == null) {
                        throw new NullPointerException(new StringBuffer().append("createEnemy(").append(enemyKind).append(")::Enemy sprite doesn't exist").toString());
                    }

                    // Stats come from the kind tables at the same index. The last argument is true
                    // only for kind 5.
                    enemies[i] = new Enemy(
                            spriteSets[spriteKinds[enemyKind]],
                            enemyMaxHp[enemyKind],
                            enemyPower[enemyKind],
                            enemySpeed[enemyKind],
                            enemyOffsetX[enemyKind],
                            enemyOffsetY[enemyKind],
                            enemyKind == 5);
                    enemies[i].setPosition(stream.readInt(), stream.readInt());
                }
                loadProgress = 50;
                canvas.refresh();

                // The sprite sets for every object kind the level lists are loaded before any
                // object is built, because createObject throws when a needed set is absent.
                int objectKindCount = stream.readByte();
                int[] objectSpawnKinds = new int[objectKindCount];
                for (int i = 0; i < objectSpawnKinds.length; i++) {
                    objectSpawnKinds[i] = objectSpriteKinds[stream.readByte()];
                }
                spriteSets = MainCanvas.loadSpriteSets("/240/sp1", spriteSets, objectSpawnKinds);
                // These objects form the level template. setObjects copies the array into
                // staticObjects, so objects appended during play do not alter the template used on
                // restart.
                int objectCount = stream.readByte();
                initialObjects = new GameObject[objectCount];
                for (int i = 0; i < initialObjects.length; i++) {
                    initialObjects[i] = createObject(stream.readByte());
                    initialObjects[i].setPosition(stream.readInt(), stream.readInt());
                }
                setObjects(initialObjects);
                loadProgress = 70;
                canvas.refresh();

                // Runtime objects get a fixed pool of 15 slots, and addObject reports false when
                // all are taken.
                activeObjects = new GameObject[15];
                // Loading the spawn kinds here lets update call createObject with types 3 and 4
                // without a missing-set exception.
                spriteSets = MainCanvas.loadSpriteSets("/240/sp1", spriteSets, spawnSpriteKinds);
                activeSpawned = 0;

                // The queue has room for the hero, every enemy, every initial object and every
                // active-object slot.
                int queueSize = 1 + enemies.length + initialObjects.length + activeObjects.length;
                loadProgress = 85;
                canvas.refresh();
                // Objectives are read last because type 2 and 3 records load more sprite sets and
                // build their own objects through createObject.
                int objectiveCount = stream.readByte();
                objectives = new Objective[objectiveCount];
                for (int i = 0; i < objectives.length; i++) {
                    objectives[i] = readObjective(stream, portraits);
                }
                objectiveIndex = 0;
                drawQueue = new Actor[queueSize];
                stream.close();
            } catch (IOException e) {
            }
            // The stream buffers and temporary arrays are unreferenced at this point, and
            // collection is requested before play begins.
            System.gc();
            loadProgress = 100;
            canvas.refresh();
        } else {
            // The restart path skips the opening dialogs. showingDialog and dialogs are cleared,
            // and objectives[0] is started directly at the end of this branch.
            cameraDirty = false;
            showingDialog = false;
            hero.reset();

            for (int i = 0; i < enemies.length; i++) {
                // In hard mode, enemies are stunned by the accumulated bonusLevel before their
                // reset on each retry. bonusLevel 0 skips the call.
                if (hardMode && bonusLevel > 0) {
                    enemies[i].stun(bonusLevel);
                }
                enemies[i].reset();
            }
            // Runtime objects from the previous try are dropped. activeSpawned and nextSpawnTime
            // are zeroed so spawning resumes at once.
            for (int i = 0; i < activeObjects.length; i++) {
                activeObjects[i] = null;
            }

            activeSpawned = 0;
            nextSpawnTime = 0L;
            dialogs = null;
            dialogIndex = 0;
            // A fresh copy of the template discards any object that appendObject added during the
            // failed try.
            setObjects(initialObjects);

            for (int j = 0; j < objectives.length; j++) {
                objectives[j].reset();
            }
            objectiveIndex = 0;
            targetRect = null;
            objectives[0].start(this);
        }
        waitingForEnd = false;
        // instant is true, so the camera jumps to the hero with no glide.
        moveCamera(hero.getPosition(), true);
        redrawMap = true;
        // Resetting lastTime keeps the loading time out of the first frame's delta.
        lastTime = System.currentTimeMillis();
        System.gc();
        playTime = 0L;
        phase = PHASE_PLAYING;
    }

    /**
     * On resume, lastTime is reset so the paused interval is not passed to actors as one large
     * frame delta.
     */
    public final void setPaused(boolean paused) {
        if (!paused) {
            lastTime = System.currentTimeMillis();
            this.paused = false;
            return;
        }
        this.paused = true;
    }

    /**
     * Advances one frame. In PLAYING it runs dialogs, actors, spawning, objectives and the lose
     * check, then camera easing, the draw queue and markers, and the map redraw. Elapsed time is
     * frameTime minus lastTime, and lastTime is updated at the end of the PLAYING case.
     */
    public final void update() {
        if (paused) {
            return;
        }

        // The first frame only loads the level and returns, so paint has a loaded state by the
        // next frame.
        if (firstFrame) {
            firstFrame = false;
            startLevel(level, false);
            return;
        }

        long frameTime = MainCanvas.frameTime;
        switch (phase) {
            case PHASE_PLAYING:
                if (!waitingForEnd) {
                    // While the opening dialogs show, actors stay frozen. Input advances
                    // dialogIndex, and once dialogs is null the first objective starts here.
                    if (showingDialog) {
                        if (dialogs == null) {
                            showingDialog = false;
                            objectives[objectiveIndex].start(this);
                        }
                    } else {
                        // The target animation runs only while an objective has placed targetRect.
                        if (targetRect != null) {
                            targetSprite.update(frameTime);
                        }
                        //advance the running dialog
                        if (dialogs != null) {
                            // Dialogs set during play advance on elapsed time, without input. The
                            // list is cleared after its last dialog finishes.
                            dialogs[dialogIndex].update(frameTime - lastTime);
                            if (dialogs[dialogIndex].isFinished()) {
                                dialogIndex++;
                                if (dialogIndex == dialogs.length) {
                                    dialogs = null;
                                }
                            }
                        }

                        hero.update(frameTime - lastTime);
                        for (int i = 0; i < enemies.length; i++) {
                            if (!enemies[i].isDead()) {
                                enemies[i].update(frameTime - lastTime);
                            }
                        }
                        // A finished runtime object frees its slot. If it counts as a spawn,
                        // activeSpawned drops too, so the spawner may refill up to
                        // MAX_ACTIVE_SPAWNS.
                        for (int i = 0; i < activeObjects.length; i++) {
                            if (activeObjects[i] != null) {
                                activeObjects[i].update(frameTime - lastTime);
                                if (activeObjects[i].isFinished()) {
                                    if (activeObjects[i].countsAsSpawn()) {
                                        activeSpawned--;
                                    }
                                    activeObjects[i] = null;
                                }
                            }
                        }

                        //spawn a random object at a free spot when below the cap and the cooldown has passed
                        if (activeSpawned < MAX_ACTIVE_SPAWNS && frameTime > nextSpawnTime) {
                            GameObject spawned;
                            // Type 3 or type 4 is picked by the parity of Midlet.nextInt(), and
                            // its area gives the footprint to place.
                            Rect area = (spawned = (Midlet.nextInt() % 2 == 0 ? createObject(OBJ_HEALTH_SMALL) : createObject(OBJ_HEALTH_LARGE))).getArea();
                            int areaWidth = area.getWidth();
                            int areaHeight = area.getHeight();
                            // The ranges keep the footprint inside the play area. For example, a
                            // 200-px-wide area and a 25-px-wide object give rangeX 175, so x is
                            // playArea.getX() plus nextInt() % 175.
                            int rangeX = playArea.getWidth() - areaWidth;
                            int rangeY = playArea.getHeight() - areaHeight;
                            // Random positions are retried until one overlaps no static object.
                            // Runtime objects and actors are not tested.
                            while (true) {
                                boolean free = true;
                                int x = playArea.getX() + Midlet.nextInt() % rangeX;
                                int y = playArea.getY() + Midlet.nextInt() % rangeY;
                                for (int i = 0; i < staticObjects.length; i++) {
                                    if (staticObjects[i].getArea().intersects(x, y, areaWidth, areaHeight)) {
                                        free = false;
                                        break;
                                    }
                                }
                                if (free) {
                                    spawned.moveBy(x, y);
                                    // When all 15 slots are full, neither the cooldown nor the
                                    // count changes, so another spawn is attempted on the next
                                    // frame.
                                    if (addObject(spawned)) {
                                        nextSpawnTime = frameTime + SPAWN_COOLDOWN_MS;
                                        activeSpawned++;
                                    }
                                    break;
                                }
                            }
                        }

                        //advance to the next objective; the level is won after the last one
                        boolean done;
                        // Passing an objective starts the next one in the same frame. Passing the
                        // last one marks the level done.
                        if (objectives[objectiveIndex].check(this)) {
                            objectiveIndex++;
                            if (objectiveIndex == objectives.length) {
                                done = true;
                            } else {
                                objectives[objectiveIndex].start(this);
                                done = false;
                            }
                        } else {
                            done = false;
                        }
                        if (done) {
                            level++;
                            phase = PHASE_WIN;
                            // levelCount is raised only when the highest unlocked level is beaten.
                            // For example, with levelCount 4, beating index 3 makes level 4, and 4
                            // <= 4 sets levelCount to 5 and saves it.
                            if (MainCanvas.levelCount <= level) {
                                MainCanvas.levelCount = level + 1 >= LEVEL_LIMIT ? LEVEL_LIMIT : level + 1;
                                MainCanvas.saveLevels();
                            }
                            return;
                        }

                        //the hero touching a living enemy starts the animation before the lose screen
                        boolean caught;
                        // The labeled block lets break check jump past caught = false. The hero is
                        // caught only while isAttacking() holds and its area overlaps a living
                        // enemy.
                        check: {
                            if (hero.isAttacking()) {
                                Rect heroArea = hero.getArea();
                                for (int i = 0; i < enemies.length; i++) {
                                    if (!enemies[i].isDead()
                                            && heroArea.intersects(enemies[i].getArea())) {
                                        caught = true;
                                        break check;
                                    }
                                }
                            }
                            caught = false;
                        }
                        if (caught) {
                            // Normal play stops here. Later frames only update the hero until
                            // isDone(), which switches to LOSE.
                            waitingForEnd = true;
                            hero.attack();
                            return;
                        }
                    }
                } else {
                    hero.update(frameTime - lastTime);
                    if (hero.isDone()) {
                        phase = PHASE_LOSE;
                    }
                }

                // The camera moves toward cameraAnchor by at most CAMERA_SPEED per axis each
                // frame. For example, a target 40 px right and 10 px up gives steps of (16,-10),
                // then (16,0), then (8,0). Every moving frame requests a map redraw.
                if (cameraDirty) {
                    cameraDirty = false;
                    redrawMap = true;
                    int xx = cameraAnchor.getX() - camera.getX();
                    int yy = cameraAnchor.getY() - camera.getY();
                    
                    if (xx < -CAMERA_SPEED) {
                        xx = -CAMERA_SPEED;
                    } else if (xx > CAMERA_SPEED) {
                        xx = CAMERA_SPEED;
                    }
                    
                    if (yy < -CAMERA_SPEED) {
                        yy = -CAMERA_SPEED;
                    } else if (yy > CAMERA_SPEED) {
                        yy = CAMERA_SPEED;
                    }
                    camera.translate(xx, yy);

                    // cameraDirty is set again whenever Point.intersects reports that the anchor
                    // and the camera's origin still differ.
                    if (!cameraAnchor.intersects(camera.toPoint())) {
                        cameraDirty = true;
                    }
                }

                //visible actors are queued each frame
                drawCount = 0;
                drawQueue[drawCount++] = hero;
                for (int i = 0; i < activeObjects.length; i++) {
                    if ((activeObjects[i] != null) && activeObjects[i].getBounds().intersects(camera)) {
                        drawQueue[drawCount++] = activeObjects[i];
                    }
                }
                int orgX = camera.getCenter().getX();
                int orgY = camera.getCenter().getY();
                int half;
                int offset = 0;
                for (int i = 0; i < enemies.length; i++) {
                    Enemy enemy;
                    if (!(enemy = enemies[i]).isDead() && enemy.getBounds().intersects(camera)) {
                        drawQueue[drawCount++] = enemy;
                    } else if (!enemy.isDead()) {
                        //offscreen living enemies get a marker on the frame edge facing them
                        Point p;
                        // ex and ey point from the enemy to the camera centre, so a positive ex
                        // means the enemy lies left of the centre and a positive ey means it lies
                        // above.
                        int ex = orgX - (p = enemy.getPosition()).getX();
                        int ey = orgY - p.getY();

                        int position;
                        // position 0 is the left edge, 1 the top, 2 the right and 3 the bottom,
                        // matching paint. A tie where |ex| == |ey| goes to the top or bottom edge.
                        boolean horizontal = Math.abs(ex) > Math.abs(ey);
                        if (ex > 0) {
                            if (ey > 0) {
                                position = horizontal ? 0 : 1;
                            } else {
                                position = horizontal ? 0 : 3;
                            }
                        } else {
                            if (ey > 0) {
                                position = horizontal ? 2 : 1;
                            } else {
                                position = horizontal ? 2 : 3;
                            }
                        }
                        switch (position) {
                            case 0:
                            case 2:
                                // The only way to reach a zero divisor here is an enemy exactly at
                                // the camera centre. The substitution avoids dividing by zero.
                                if (ex == 0) {
                                    ex = 1;
                                }
                                half = camera.getHeight() >> 1;
                                // offset is where the line from the centre toward the enemy meets
                                // the edge, measured from that edge's start. For example, with
                                // half = 157 (camera height 314), ex = 200 and ey = 100 give 157 -
                                // 78 = 79.
                                offset = half - ey * half / ex;
                                break;
                            case 1:
                            case 3:
                                if (ey == 0) {
                                    ey = 1;
                                }
                                half = camera.getWidth() >> 1;
                                offset = half - ex * half / ey;
                                break;
                        }
                        // Packing: position sits from bit 17 up, offset in the low 16 bits, and
                        // bit 16 flags isBoss(). paint unpacks them with >> 17, & 65535 and &
                        // 0x10000.
                        indicatorData[i] = (position << 17) | offset | (enemy.isBoss() ? 65536 : 0);
                        continue;
                    }
                    // Visible and dead enemies get -1, which paint skips.
                    indicatorData[i] = -1;
                }

                for (int i = 0; i < staticObjects.length; i++) {
                    if (staticObjects[i].getBounds().intersects(camera)) {
                        drawQueue[drawCount++] = staticObjects[i];
                    }
                }

                // Stale tail entries are cleared so actors from earlier frames are not kept
                // referenced.
                for (int i = drawCount; i < drawQueue.length; i++) {
                    drawQueue[i] = null;
                }

                //simple manual sort: front actors last, others by y
                for (int i = 0; i < drawCount; i++) {
                    // Exchange sort over the filled entries. inFront actors move after all others,
                    // and the rest go in ascending order of their area's top y, so actors lower on
                    // screen are drawn later and overlap those above them.
                    for (int j = i + 1; j < drawCount; j++) {
                        if ((drawQueue[i].inFront && !drawQueue[j].inFront)
                                || (!drawQueue[i].inFront && !drawQueue[j].inFront
                                && drawQueue[i].getArea().getY() > drawQueue[j].getArea().getY())) {
                            Actor d = drawQueue[i];
                            drawQueue[i] = drawQueue[j];
                            drawQueue[j] = d;
                        }
                    }
                }

                // Only tiles overlapping the camera are drawn, at their map position minus the
                // camera origin. Anchor 20 is Graphics.TOP|LEFT.
                if (redrawMap) {
                    redrawMap = false;
                    int cameraX = camera.getX();
                    int cameraY = camera.getY();
                    for (int row = 0; row < mapRows; row++) {
                        for (int col = 0; col < mapCols; col++) {
                            int tileIndex = row * mapCols + col;
                            int tx1 = col * 60;
                            int ty1 = row * 30;
                            if (!camera.intersects(tx1, ty1, 60, 30)) {
                                continue;
                            }
                            byte b = mapTiles[tileIndex];
                            Graphics g = backGraphics;
                            int y = ty1 - cameraY;
                            int x = tx1 - cameraX;
                            // The low seven bits select the tile image and bit 7 requests a
                            // horizontal mirror. For example, byte 0x83 draws tile 3 mirrored.
                            int ii = b & 127;
                            boolean mirrored = (b & 128) != 0;
                            tileImage = tileImages[ii];
                            if (mirrored) {
                                g.drawRegion(tileImage, 0, 0, tileImage.getWidth(), tileImage.getHeight(), Sprite.TRANS_MIRROR, x, y, 20);
                            } else {
                                g.drawImage(tileImage, x, y, 20);
                            }
                            tileImage = null;
                        }
                    }
                }
                // playTime accumulates only over PLAYING frames that reach this point. The lose
                // handlers compare it with 7500 ms for the hard-mode bonus.
                playTime += frameTime - lastTime;
                lastTime = frameTime;
                return;
            case PHASE_MENU:
                // In the ending menu only the cursor animation advances.
                cursorSprite.update(frameTime);
                return;
            default:
                return;
        }
    }

    /**
     * Reads the pressed action from MainCanvas.keyAction and the held-key bitmask from
     * MainCanvas.keyMask, then acts according to phase.
     */
    public final void keyPressed() {
        int keyCode = MainCanvas.keyAction;
        int keyDown = MainCanvas.keyMask;
        switch (phase) {
            case PHASE_PLAYING:
                if (!waitingForEnd) {
                    if (showingDialog) {
                        // During the opening dialogs only keyCode 64 or 8192 advances to the next
                        // dialog. Past the last one, dialogs becomes null and update ends the
                        // dialog phase.
                        if (keyCode != 64 && keyCode != 8192) {
                            break;
                        }
                        dialogIndex++;
                        if (dialogIndex == dialogs.length) {
                            dialogs = null;
                            return;
                        }
                        break;
                    }
                    boolean facingRight = hero.facingRight();
                    // A non-zero keyDown means keys are held. Movement is processed only once
                    // frameTime reaches startTime, which INPUT_DELAY_MS can push forward.
                    if (keyDown != 0) {
                        if (MainCanvas.frameTime >= MainCanvas.startTime) {
                            int moveH = 0;
                            int moveV = 0;
                            //horizontal: left keys win over right keys
                            if ((keyDown & 8) == 0 && (keyDown & 0x1000) == 0) {
                                if ((keyDown & 2) != 0 || (keyDown & 0x4000) != 0) {
                                    moveH = 1;
                                    facingRight = true;
                                }
                            } else {
                                moveH = -1;
                                facingRight = false;
                            }
                            //vertical: up keys win over down keys
                            if ((keyDown & 1) == 0 && (keyDown & 0x400) == 0) {
                                if ((keyDown & 4) != 0 || (keyDown & 0x10000) != 0) {
                                    moveV = 1;
                                }
                            } else {
                                moveV = -1;
                            }
                            int speed;
                            // With both axes set the hero's diagonal speed is used, so each axis
                            // moves by that amount instead of the straight speed.
                            if (moveH == 0 && moveV == 0) {
                                speed = 0;
                            } else if (moveH != 0 && moveV != 0) {
                                speed = hero.getDiagonalSpeed();
                            } else {
                                speed = hero.getSpeed();
                            }

                            if (speed == 0) {
                                MainCanvas.startTime = MainCanvas.frameTime + INPUT_DELAY_MS;
                                return;
                            }
                            // Bit 0x40 of the result means the hero actually moved. Without it,
                            // neither the walking animation nor the camera target changes.
                            if ((moveWithCollision(hero, moveH * speed, moveV * speed) & 0x40) == 0) {
                                return;
                            }
                            hero.move(1, facingRight, true);
                            moveCamera(hero.getPosition(), false);
                            break;
                        }
                        break;
                    }
                    // No keys held means hero.move(0, facingRight, false) with the current facing.
                    hero.move(0, facingRight, false);
                }
                break;
            // level was already incremented when the win was detected, so confirming loads the
            // next level, or opens the ending menu after the last. releaseResources runs first so
            // the old level's data can be collected.
            case PHASE_WIN:
                if (keyCode == 64 || keyCode == 8192) {
                    releaseResources();
                    System.gc();
                    if (level < LEVEL_LIMIT) {
                        startLevel(level, false);
                        return;
                    }
                    phase = PHASE_MENU;
                    menuIndex = 0;
                    MainCanvas.altMode = true;
                    MainCanvas.saveLevels();
                    return;
                }
                break;
            case PHASE_LOSE:
                if (keyCode != 64 && keyCode != 8192) {
                    break;
                }
                // The bonus grows only in hard mode, only after more than 7500 ms of play on the
                // failed try, and never past MAX_BONUS_LEVEL.
                if (hardMode && playTime > 7500L && bonusLevel < MAX_BONUS_LEVEL) {
                    bonusLevel++;
                }
                // The static counter is post-incremented. The first retry sees 0 and only counts.
                // The second sees 1, runs exitIfNeeded and resets the counter to 0.
                if (fireCounter++ >= 1) {
                    exitIfNeeded();
                    fireCounter = 0;
                }
                startLevel(level, true);
                return;
            case PHASE_MENU:
                // keyCode 1 moves the selection up and 4 moves it down, clamped to 0..2. 64 or
                // 8192 confirms it.
                switch (keyCode) {
                    case 1:
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 0;
                            return;
                        }
                        break;
                    case 4:
                        menuIndex++;
                        if (menuIndex > 2) {
                            menuIndex = 2;
                            return;
                        }
                        break;
                    case 64:
                    case 8192:
                        phase = PHASE_RESULT;
                        // The chosen ending's text is wrapped to 230 px with font 101, and its
                        // image is loaded for paint.
                        endingLines = TextRenderer.wrapText(endingTexts[menuIndex], 230, 101);
                        endingImage = loadImage(endingImagePaths[menuIndex]);
                        break;
                    default:
                        break;
                }
                return;
            case PHASE_RESULT:
                if (keyCode != 64 && keyCode != 8192) {
                    break;
                }
                // Confirming the result screen drops the ending text and image before exitGame.
                endingLines = null;
                endingImage = null;
                exitGame();
                return;
            default:
                return;
        }
    }

    /**
     * Wall-clock milliseconds since lastTime, which startLevel, setPaused and the PLAYING update
     * refresh.
     */
    public final long elapsedTime() {
        return System.currentTimeMillis() - lastTime;
    }

    /**
     * Draws according to phase. Play phases composite the back buffer, the target, queued actors,
     * enemy markers, dialogs, the current objective and a win or lose box. Menu and result draw
     * the ending screens. Every phase except RESULT ends with the screen border.
     */
    public final void paint(Graphics graphics) {
        switch (phase) {
            case PHASE_LOADING:
                canvas.drawProgress(loadProgress);
                break;
            case PHASE_PLAYING:
            case PHASE_WIN:
            case PHASE_LOSE:
                // Shifting the origin by INDICATOR_MARGIN puts actors at world position minus
                // camera plus 3, matching the buffer drawn at (3,3).
                int originX = camera.getX() - INDICATOR_MARGIN;
                int originY = camera.getY() - INDICATOR_MARGIN;
                graphics.drawImage(backBuffer, INDICATOR_MARGIN, INDICATOR_MARGIN, 20);
                if (targetRect != null) {
                    // The target marker is drawn 30 px above targetRect's top-left corner.
                    targetSprite.paint(graphics, targetRect.getX() - originX, targetRect.getY() - originY - 30, false);
                }

                for (int i = 0; i < drawCount; i++) {
                    drawQueue[i].draw(originX, originY, graphics);
                }

                // Each packed entry becomes a 5-px filled circle on its edge. A set bit 16 selects
                // the first of the two colors.
                for (int ii = 0; ii < indicatorData.length; ii++) {
                    if (indicatorData[ii] != -1) {
                        int position = indicatorData[ii] >> 17;
                        int coord = indicatorData[ii] & 65535;
                        graphics.setColor((indicatorData[ii] & 0x10000) != 0 ? 0xff0000 : 0xffc000);
                        switch (position) {
                            case 0:
                                graphics.fillArc(INDICATOR_MARGIN, coord + INDICATOR_MARGIN, ARROW_SIZE, ARROW_SIZE, 0, 360);
                                break;
                            case 1:
                                graphics.fillArc(coord + INDICATOR_MARGIN, INDICATOR_MARGIN, ARROW_SIZE, ARROW_SIZE, 0, 360);
                                break;
                            case 2:
                                // Right-edge and bottom-edge markers are placed from the far side
                                // of the 240x320 frame. For example, coord 79 on the right edge
                                // gives y = 320 - 79 - 5 - 3 = 233.
                                graphics.fillArc(BATTLE_SCREEN_WIDTH - ARROW_SIZE - INDICATOR_MARGIN, BATTLE_SCREEN_HEIGHT - coord - ARROW_SIZE - INDICATOR_MARGIN, ARROW_SIZE, ARROW_SIZE, 0, 360);
                                break;
                            case 3:
                                graphics.fillArc(BATTLE_SCREEN_WIDTH - coord - ARROW_SIZE - INDICATOR_MARGIN, BATTLE_SCREEN_HEIGHT - ARROW_SIZE - INDICATOR_MARGIN, ARROW_SIZE, ARROW_SIZE, 0, 360);
                                break;
                        }
                    }
                }

                if (dialogs != null) {
                    dialogs[dialogIndex].draw(graphics);
                }

                if (objectiveIndex < objectives.length) {
                    objectives[objectiveIndex].draw(graphics);
                }

                // The lose or win box is drawn over the frozen scene. Both use the same text
                // positions, and only the box and title differ.
                if (phase == PHASE_LOSE) {
                    drawFrame(LOSE_DIALOG_X, LOSE_DIALOG_Y, LOSE_DIALOG_WIDTH, LOSE_DIALOG_HEIGHT, false, graphics);
                    TextRenderer.drawText(graphics, "Lose!", RESULT_TEXT_X, WIN_TITLE_Y, 3);
                    TextRenderer.drawText(graphics, "Press [5] to", RESULT_TEXT_X, WIN_HINT_Y, 3);
                    TextRenderer.drawText(graphics, "continue.", RESULT_TEXT_X, WIN_CONTINUE_Y, 3);
                    break;
                }
                if (phase == PHASE_WIN) {
                    drawFrame(LOSE_DIALOG_X, WIN_DIALOG_Y, WIN_DIALOG_WIDTH, WIN_DIALOG_HEIGHT, false, graphics);
                    TextRenderer.drawText(graphics, "Win!", RESULT_TEXT_X, WIN_TITLE_Y, 3);
                    TextRenderer.drawText(graphics, "Press [5] to", RESULT_TEXT_X, WIN_HINT_Y, 3);
                    TextRenderer.drawText(graphics, "continue.", RESULT_TEXT_X, WIN_CONTINUE_Y, 3);
                }
                break;
            case PHASE_MENU:
                // Heading lines are drawn from y 187, and option lines from y 237, one line height
                // apart.
                MainCanvas.drawBackground(graphics);
                int lineHeight = TextRenderer.lineHeight(101);
                for (int i = 0; i < menuHeadings.length; i++) {
                    TextRenderer.drawText(graphics, menuHeadings[i], 120, 182 + lineHeight * i + 5, 3);
                }
                for (int i = 0; i < menuLabels.length; i++) {
                    TextRenderer.drawText(graphics, menuLabels[i], 37, 232 + lineHeight * i + 5, 20);
                }
                // The cursor's y uses menuYOffsets, so each option sits two text lines below the
                // previous one.
                cursorSprite.paint(graphics, 7, 232 + lineHeight * menuYOffsets[menuIndex], true);
                break;
            case PHASE_RESULT:
                MainCanvas.drawBackground(graphics);
                graphics.drawImage(endingImage, 0, 0, 20);
                // The wrapped text starts one line height below the bottom of the ending image.
                int imageHeight = endingImage.getHeight();
                lineHeight = TextRenderer.lineHeight(101);
                int startY = imageHeight + lineHeight;
                for (int i = 0; i < endingLines.length; i++) {
                    TextRenderer.drawText(graphics, endingLines[i], BATTLE_SCREEN_WIDTH >> 1, startY + i * lineHeight, 3);
                }
                break;
            default:
                break;
        }

        // The border is drawn last, over everything except the result screen.
        if (phase != PHASE_RESULT) {
            drawFrame(0, 0, BATTLE_SCREEN_WIDTH, BATTLE_SCREEN_HEIGHT, true, graphics);
        }
    }

    /**
     * With plain false the box is filled first. Then three outlines are drawn, each inset one
     * pixel more. The curve image is drawn at the top-left corner and mirrored at the top-right,
     * using anchor 24 (TOP|RIGHT).
     */
    public static final void drawFrame(int x, int y, int width, int height, boolean plain, Graphics graphics) {
        if (!plain) {
            graphics.setColor(8388863);
            graphics.fillRect(x, y, width, height);
        }
        graphics.setColor(14071040);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(16766976);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(9404416);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
        graphics.drawImage(MainCanvas.curveImage, x, y, 20);
        graphics.drawRegion(MainCanvas.curveImage, 0, 0, 13, 11, Sprite.TRANS_MIRROR, x + width, y, 24);
    }

    /**
     * Resetting dialogIndex makes a newly installed list start at its first dialog.
     */
    public final void setDialogs(Dialog[] dialogs) {
        this.dialogs = dialogs;
        dialogIndex = 0;
    }

    /**
     * Stores the object in the first empty slot of the 15, and returns false when none is free.
     */
    public final boolean addObject(GameObject object) {
        for (int i = 0; i < activeObjects.length; i++) {
            if (activeObjects[i] == null) {
                activeObjects[i] = object;
                return true;
            }
        }
        return false;
    }

    /**
     * Slots are matched by identity. Only the first slot holding this exact object is cleared.
     */
    public final boolean removeObject(GameObject object) {
        for (int i = 0; i < activeObjects.length; i++) {
            if (activeObjects[i] == object) {
                activeObjects[i] = null;
                return true;
            }
        }
        return false;
    }

    public final Hero getHero() {
        return hero;
    }

    /**
     * Moves an actor, clamped to the play area and stopped or slid along the first blocking object.
     *
     * @param actor actor to move
     * @param dx requested horizontal step
     * @param dy requested vertical step
     * @return collision kind (0 none, 1-4 by side) ORed with 64 when the actor moved
     */
    public final int moveWithCollision(Actor actor, int dx, int dy) {
        // First clamps each step to the play area, then checks the moved area against static
        // objects and trims the step at the first obstacle it hits. Finally it moves the actor and
        // notifies overlapping runtime objects.
        Rect area = actor.getArea();
        int collision = 0;
        // A step that would leave the play area is shortened to reach the border exactly. For
        // example, area x 10, border 0 and dx -16 give dx -10 and collision 2. A vertical clamp
        // later overwrites this with 1.
        if (dx != 0) {
            int left = playArea.getX();
            int areaLeft;
            if ((areaLeft = area.getX()) + dx < left) {
                dx = left - areaLeft;
                collision = 2;
            } else {
                int right = playArea.getRight();
                int areaRight;
                if ((areaRight = area.getRight()) + dx > right) {
                    dx = right - areaRight;
                    collision = 2;
                }
            }
        }
        if (dy != 0) {
            int top = playArea.getY();
            int areaTop;
            if ((areaTop = area.getY()) + dy < top) {
                dy = top - areaTop;
                collision = 1;
            } else {
                int bottom = playArea.getBottom();
                int areaBottom;
                if ((areaBottom = area.getBottom()) + dy > bottom) {
                    dy = bottom - areaBottom;
                    collision = 1;
                }
            }
        }
        // Only a non-zero step is tested against obstacles, using a translated copy of the area.
        if (dx != 0 || dy != 0) {
            Rect moved = new Rect(area);
            moved.translate(dx, dy);
            int i = 0;
            while (i < staticObjects.length) {
                Rect obstacle = staticObjects[i].getArea();
                Rect overlap;
                if ((overlap = moved.intersection(obstacle)) == null) {
                    i++;
                    continue;
                }
                // The copy is probed twice. Removing dy tests the x step alone, giving blockedX.
                // Then x is undone and y restored to test the y step alone, giving blockedY.
                moved.translate(0, -dy);
                boolean blockedX = moved.intersects(obstacle);
                moved.translate(-dx, dy);
                boolean blockedY;
                // When neither step alone collides (a corner hit), the overlap's shape decides:
                // width at least twice the height counts as a vertical block, anything else as a
                // horizontal one.
                if (!(blockedY = moved.intersects(obstacle)) && !blockedX) {
                    if (overlap.getWidth() >= overlap.getHeight() << 1) {
                        blockedY = true;
                    } else {
                        blockedX = true;
                    }
                }
                int limit;
                // A vertical block cuts dy to the gap before the obstacle and shrinks dx by the
                // same proportion. For example, dx 10, dy 10 and a gap of 4 give slide 4, so dx
                // becomes 6 and dy becomes 4, with collision 3.
                if (blockedY && !blockedX) {
                    limit = dy > 0 ? obstacle.getY() - area.getBottom() : obstacle.getBottom() - area.getY();
                    int slide = Math.abs(dx * limit / dy);
                    dx = dx > 0 ? dx - slide : dx + slide;
                    dy = limit;
                    collision = 3;
                } else {
                    // A horizontal block cuts dx to the gap before the obstacle's side and shrinks
                    // dy by the proportional slide, with collision 4.
                    limit = dx > 0 ? obstacle.getX() - area.getRight() : obstacle.getRight() - area.getX();
                    int slide = Math.abs(dy * limit / dx);
                    dy = dy > 0 ? dy - slide : dy + slide;
                    dx = limit;
                    collision = 4;
                }
                // Only the first overlapping static object in array order is resolved.
                break;
            }
            if (dx != 0 || dy != 0) {
                actor.moveBy(dx, dy);
                // Runtime objects overlapping the actor's area get blockBy(actor) after the move.
                for (int j = 0; j < activeObjects.length; j++) {
                    if (activeObjects[j] != null && area.intersects(activeObjects[j].getArea())) {
                        activeObjects[j].blockBy(actor);
                    }
                }
            }
        }
        // The low bits report the last collision kind set, and 64 is added when any movement
        // remained.
        return collision | (dx == 0 && dy == 0 ? 0 : 64);
    }

    private final void setObjects(GameObject[] objects) {
        // Copies into a new array, so appendObject and later edits never touch the array passed
        // in.
        staticObjects = new GameObject[objects.length];
        System.arraycopy(objects, 0, staticObjects, 0, objects.length);
    }

    /**
     * Grows staticObjects by one on every call, with the new object placed last.
     */
    public final void appendObject(GameObject object) {
        GameObject[] objects = new GameObject[staticObjects.length + 1];
        System.arraycopy(staticObjects, 0, objects, 0, staticObjects.length);
        objects[staticObjects.length] = object;
        staticObjects = objects;
    }

    /**
     * Reads a dialog line: portrait index, text, duration and a flag.
     */
    private static Dialog readDialog(DataInputStream stream, Image[] portraits) throws IOException {
        // The read order (portrait byte, UTF text, int duration, boolean) must match the level
        // data exactly. The portrait byte must index a loaded portrait.
        int index = stream.readByte();
        String text = stream.readUTF();
        int duration = stream.readInt();
        boolean dismiss = stream.readBoolean();
        return new Dialog(text, portraits[index], duration, dismiss);
    }

    /**
     * Reads an objective: a dialog followed by type-specific data.
     */
    private final Objective readObjective(DataInputStream source, Image[] images) throws IOException {
        // Every objective starts with a dialog record. A type byte then selects how many values
        // follow. Type 0 reads one int, type 1 reads four ints into a Rect, and types 2 and 3 read
        // a sprite-kind list followed by positioned objects. Any other type throws.
        Dialog dialog = readDialog(source, images);
        byte type;
        switch (type = source.readByte()) {
            case 0:
                return new Objective(source.readInt(), dialog);
            case 1:
                return new Objective(new Rect(source.readInt(), source.readInt(), source.readInt(), source.readInt()), dialog);
            case 2:
            case 3:
                // The kinds are loaded into the pool before the objects, so createObject finds
                // their sprite sets.
                int[] kinds = new int[source.readByte()];
                for (int i = 0; i < kinds.length; i++) {
                    kinds[i] = objectSpriteKinds[source.readByte()];
                }
                spriteSets = MainCanvas.loadSpriteSets("/240/sp1", spriteSets, kinds);
                GameObject[] objects = new GameObject[source.readByte()];
                for (int i = 0; i < objects.length; i++) {
                    objects[i] = createObject(source.readByte());
                    objects[i].setPosition(source.readInt(), source.readInt());
                }
                return new Objective(type, objects, dialog);
            default:
                throw new IllegalArgumentException("objective");
        }
    }

    /**
     * Builds an object of the given type from the parallel tables. It throws when the pool or the
     * type's sprite set has not been loaded. The last argument is true only for types 0, 1 and 2.
     */
    private final GameObject createObject(final int type) {
        if (spriteSets == null) {
            throw new NullPointerException("createObject()::ImageSet pool doesn't exist");
        } else if (spriteSets[objectSpriteKinds[type]] == null) {
            throw new NullPointerException("createObject()::Object sprite doesn't exist");
        }
        return new GameObject(spriteSets[objectSpriteKinds[type]],
                objectFrameCounts[type],
                objectWidths[type],
                objectHeights[type],
                objectOffsetX[type],
                objectOffsetY[type],
                (type == 0) || (type == 1) || (type == 2));
    }

    /**
     * Drops the level's arrays and scene-object references so they can be garbage collected.
     */
    private void releaseResources() {
        // Clears the level's data so startLevel can rebuild everything. The camera keeps its
        // 234x314 size.
        spriteSets = null;
        mapTiles = null;
        tileImages = null;
        playArea = null;
        hero = null;
        enemies = null;
        indicatorData = null;
        staticObjects = null;
        initialObjects = null;
        activeObjects = null;
        objectives = null;
        dialogs = null;
        mapBounds.setSize(0, 0);
        camera.setPosition(0, 0);
        cameraAnchor.setPosition(0, 0);
        cameraDirty = false;
        redrawMap = false;
        showingDialog = false;
        drawQueue = null;
        objectiveIndex = 0;
    }

    /**
     * Releases the scene's remaining images and geometry and finishes it.
     */
    private void exitGame() {
        // Drops the scene's images and geometry, then sets GameScreen.finished before calling
        // exit.
        targetSprite = null;
        shadowImage = null;
        backBuffer = null;
        backGraphics = null;
        camera = null;
        mapBounds = null;
        cameraAnchor = null;
        GameScreen.finished = true;
        exit();
    }

    /**
     * Computes the camera top-left that centres the anchor, clamped to the map. For example, a
     * 480-px map with a 234-px camera turns anchor x 50 into 0 and anchor x 450 into 246. instant
     * snaps the camera to it; otherwise update eases it there.
     */
    private final void moveCamera(Point anchor, boolean instant) {
        int mapWidth = mapBounds.getWidth();
        int mapHeight = mapBounds.getHeight();
        int camWidth = camera.getWidth();
        int camHeight = camera.getHeight();
        
        int targetX = anchor.getX() - (camWidth >> 1);
        int targetY = anchor.getY() - (camHeight >> 1);
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX + camWidth > mapWidth) {
            targetX = mapWidth - camWidth;
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY + camHeight > mapHeight) {
            targetY = mapHeight - camHeight;
        }

        // The anchor and dirty flag change only when the target differs from the camera's current
        // position.
        if (camera.getX() != targetX || camera.getY() != targetY) {
            if (instant) {
                camera.setPosition(targetX, targetY);
                cameraDirty = false;
            } else {
                cameraDirty = true;
            }
            cameraAnchor.setPosition(targetX, targetY);
        }
    }

    /**
     * Touch counterpart of keyPressed. A kind-2 pointer event confirms in dialogs, win, lose, menu
     * and result. While the pointer is down during play, the hero is steered toward the touch
     * point.
     */
    public final void pointerPressed() {
        switch(phase) {
            case PHASE_PLAYING:
                if (!waitingForEnd) {
                    if (showingDialog) {
                        if (MainCanvas.pointer.hasEvent() && MainCanvas.pointer.getKind() == 2) {
                            dialogIndex++;
                            if (dialogIndex == dialogs.length) {
                                dialogs = null;
                                return;
                            }
                        }
                        break;
                    }
                    boolean facingRight = hero.facingRight();
                    if (MainCanvas.pointer.isDown()) {
                        int moveH = 0;
                        int moveV = 0;
                        int speed;
                        // Converts the touch to the hero's screen centre, with the INDICATOR_MARGIN
                        // inset at which paint draws the back buffer and actors.
                        int deltaX = MainCanvas.pointer.getX() - MainCanvas.offsetX - (hero.bounds.getX() + hero.bounds.getWidth() / 2 - camera.getX() + INDICATOR_MARGIN);
                        int deltaY = MainCanvas.pointer.getY() - MainCanvas.offsetY - (hero.bounds.getY() + hero.bounds.getHeight() / 2 - camera.getY() + INDICATOR_MARGIN);
                        int absDeltaX = Math.abs(deltaX);
                        int absDeltaY = Math.abs(deltaY);
                        // The larger screen offset always gives a direction. The smaller axis is
                        // added only when the ratio test with STEERING_THRESHOLD passes.
                        if (absDeltaX > absDeltaY) {
                            moveH = deltaX > 0 ? 1 : -1;
                            if (absDeltaX * STEERING_SCALE <= absDeltaY * STEERING_THRESHOLD) {
                                moveV = deltaY > 0 ? 1 : -1;
                            }
                        } else {
                            moveV = deltaY > 0 ? 1 : -1;
                            if (absDeltaY * STEERING_SCALE <= absDeltaX * STEERING_THRESHOLD) {
                                moveH = deltaX > 0 ? 1 : -1;
                            }
                        }
                        // Only a horizontal component changes facing. A purely vertical move keeps
                        // the current facing.
                        switch (moveH) {
                            case -1:
                                facingRight = false;
                                break;
                            case 1:
                                facingRight = true;
                        }

                        if (moveH == 0 && moveV == 0) {
                            speed = 0;
                        } else if (moveH != 0 && moveV != 0) {
                            speed = hero.getDiagonalSpeed();
                        } else {
                            speed = hero.getSpeed();
                        }

                        // The walking animation and camera follow run only when moveWithCollision
                        // reports movement through bit 0x40.
                        if (speed != 0 && (moveWithCollision(hero, moveH * speed, moveV * speed) & 0x40) != 0) {
                            hero.move(1, facingRight, true);
                            moveCamera(hero.getPosition(), false);
                        }
                        return;
                    }
                    // With the pointer up, the hero stops in its current facing.
                    hero.move(0, facingRight, false);
                }
                break;
            case PHASE_WIN:
                if (MainCanvas.pointer.hasEvent() && MainCanvas.pointer.getKind() == 2) {
                    releaseResources();
                    System.gc();
                    if (level < LEVEL_LIMIT) {
                        startLevel(level, false);
                        return;
                    }
                    phase = PHASE_MENU;
                    menuIndex = 0;
                    MainCanvas.altMode = true;
                    MainCanvas.saveLevels();
                    return;
                }
                break;
            case PHASE_LOSE:
                if (MainCanvas.pointer.hasEvent() && MainCanvas.pointer.getKind() == 2) {
                    if (hardMode && playTime > 7500L && bonusLevel < MAX_BONUS_LEVEL) {
                        bonusLevel++;
                    }
                    if (fireCounter++ >= 1) {
                        exitIfNeeded();
                        fireCounter = 0;
                    }
                    startLevel(level, true);
                    return;
                }
                break;
            case PHASE_MENU:
                if (MainCanvas.pointer.hasEvent() && MainCanvas.pointer.getKind() == 2) {
                    int touchX = MainCanvas.pointer.getX() - MainCanvas.offsetX;
                    int touchY = MainCanvas.pointer.getY() - MainCanvas.offsetY;
                    int menuLineHeight = TextRenderer.lineHeight(101);
                    // Touches count only between x 37 and 100 and within the label lines starting
                    // at y 237.
                    if (touchX > 37 && touchX < 100
                            && touchY > 237 && touchY < 237 + menuLabels.length * menuLineHeight) {
                        //each option takes two text lines; touching the selected one confirms it
                        if ((touchY - 232 - 5) / (menuLineHeight << 1) == menuIndex) {
                            phase = PHASE_RESULT;
                            endingLines = TextRenderer.wrapText(endingTexts[menuIndex], 230, 101);
                            endingImage = loadImage(endingImagePaths[menuIndex]);
                            break;
                        }
                        // Touching another option only selects it, and a second touch on it
                        // confirms. For example, with a line height of 15, touchY 270 gives (270 -
                        // 237) / 30 = 1.
                        menuIndex = (touchY - 232 - 5) / (menuLineHeight << 1);
                    }
                    return;
                }
                break;
            case PHASE_RESULT:
                if (MainCanvas.pointer.hasEvent() && MainCanvas.pointer.getKind() == 2) {
                    endingLines = null;
                    endingImage = null;
                    exitGame();
                    return;
                }
                break;
            default:
                return;
        }
    }
    
    /**
     * Ends the midlet only when Device.getExitMode() returns 1. Any exception raised while
     * checking or shutting down is ignored, and the game continues.
     */
    private static void exitIfNeeded() {
        try {
            if (Device.getExitMode() != 1) {
                return;
            }
            Midlet.instance.destroyApp(true);
            Midlet.instance.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /**
     * Shuts the midlet down only in exit mode 1, ignoring any exception raised along the way.
     */
    public final void exit() {
        try {
            if (Device.getExitMode() == 1) {
                Midlet.instance.destroyApp(true);
                Midlet.instance.notifyDestroyed();
            }
        } catch (Exception ex) {
        }
    }
}
