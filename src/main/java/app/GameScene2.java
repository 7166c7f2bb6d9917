/*
 * Runs a 6-by-6 board game scene on a MIDP canvas as a state machine held in a static state field:
 * 1 loads images and sprite sets, 5 waits for freshly spawned occupants to settle, 2 lets the
 * player mark a straight or diagonal path with keys or taps, 3 walks the hero along that path and
 * resolves what it lands on, 4 waits for the wheel run before spawning the next round, 6 clears
 * the board in a spiral and shows the score, and 7 is paused. update advances the decorative
 * animations and the current state once per frame, and paint draws from the same fields.
 * keyPressed and pointerPressed only act in states 2 and 6. A board cell's first index is its row
 * and its second its column, drawn as a 36-pixel square whose top-left corner is at x 12 + 36 *
 * column, y 92 + 36 * row.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Device;
import unnamed.FrameAnimator;
import unnamed.FrameSet;

public final class GameScene2 extends GameScreen {
    /**
     * Static, so it is shared by every instance: 1 loading, 2 choosing a path, 3 hero moving or
     * blast spreading, 4 waiting to start the next round, 5 waiting for spawns to settle, 6 end
     * sweep and score panel, 7 paused.
     */
    private static int state;
    /**
     * State that setPaused(false) returns to; the other assignments are overwritten by the next
     * pause, which stores the live state here first.
     */
    private static int previousState;
    private FrameAnimator headerSprite;
    private int wheelX;
    private int wheelState;
    private int wheelIndex;
    /**
     * Three animators used in turn through wheelIndex; only the current one is updated and drawn.
     */
    private FrameAnimator[] wheels;
    /**
     * lastWheelTime plus wheelDelay is the time after which the idle wheel may play another loop.
     */
    private long lastWheelTime;
    private int wheelDelay;
    /**
     * Falling sprite position in pixels; fallY rests at 5 once fallVelocity has been driven to
     * zero.
     */
    private int fallX;
    private int fallY;
    private int fallSpeed;
    private int fallVelocity;
    private FrameAnimator fallingSprite;
    /**
     * lastFallTime plus fallDelay gates the falling sprite; both start at zero, so it moves from
     * the first animated frame.
     */
    private long lastFallTime;
    private int fallDelay;
    /**
     * Static, so one loaded set of frames is shared by all instances and replaced on each load.
     */
    public static Image[] images;
    /**
     * Indices passed to loadFrames: images[0] is drawn at the origin, images[1] beside the board,
     * images[2] below it and images[3] tiled over it.
     */
    private static byte[] frameOrder = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
    public FrameSet[] sprites;
    /**
     * Sets used below: 6 hero, 7 to 9 wheels, 31 header, 32 falling sprite, 33 cleared-cell
     * effect, 34 target animation.
     */
    private static int[] spriteIndexes = new int[] { 6, 7, 8, 9, 31, 32, 33, 34 };
    /**
     * Square board: several loops use cells.length for both dimensions, so the row and column
     * counts must stay equal.
     */
    private Cell[][] cells;
    private Hero2 hero;
    public int score;
    /**
     * Starts as the number of occupants just spawned, then gains each occupied cell's countBlocks
     * result every tick in state 5; the turn only begins when it is exactly zero.
     */
    private int pendingCount = 0;
    /**
     * Occupants spawned at the start of each later round; the first round spawns 10.
     */
    private int spawnCount = 3;
    /**
     * Step in force before the latest key, kept so a rejected key can restore it and a reversed
     * key can be detected.
     */
    private int[] lastDirection;
    /**
     * Current step as {row delta, column delta}, each -1, 0 or 1; (0, 0) means no direction
     * chosen.
     */
    private int[] direction;
    /**
     * Path cells the keys may still highlight this turn, reset to 3 plus hero.range when a turn
     * starts or the path turns.
     */
    private int movesRemaining = 0;
    /**
     * True once at least one path cell is highlighted, which is what lets the confirm key or a
     * repeated tap start the move.
     */
    private boolean moving;
    /**
     * Two uses: in state 3 a nonzero value is the current blast distance, and in state 6 it counts
     * cells the sweep still has to visit, with zero bringing up the score panel.
     */
    public int pendingBlocks;
    public int roundCount;
    /**
     * Gates the once-a-second target animation handoff in update.
     */
    private long lastSpawnTime;
    /**
     * One animator shared by every occupant it is given to, so restarting its sequence restarts it
     * on all of them.
     */
    private FrameAnimator targetSprite;
    /**
     * Spiral sweep cursor: sweepX is passed as the row and sweepY as the column of clearCell;
     * sweepStep counts steps on the current side, sweepLength is that side's length and
     * sweepDirection picks which coordinate moves and which way.
     */
    private int sweepX;
    private int sweepY;
    private int sweepStep;
    private int sweepLength;
    private int sweepDirection;
    public static int loadProgress;
    /**
     * Cell of the last tap that drew a path; a second tap on it confirms the move.
     */
    private int lastTouchColumn;
    private int lastTouchRow;

    /**
     * Builds the board and places the hero before any resource exists, so the scene starts in
     * state 1, where the first update loads images and sprites; until then paint only shows the
     * progress bar.
     */
    public GameScene2(MainCanvas mainCanvas) {
        super(mainCanvas);
        this.finished = false;
        this.paused = false;
        this.roundCount = 0;
        // Static, so it points at the most recently constructed scene.
        Cell.owner = this;
        state = 1;
        this.cells = new Cell[6][6];

        int row;
        int col;
        for (row = 0; row < this.cells.length; ++row) {
            for (col = 0; col < this.cells[row].length; ++col) {
                this.cells[row][col] = new Cell(row, col);
            }
        }

        this.hero = new Hero2(0, 0);
        // The hero starts in the top-left cell.
        this.cells[0][0].place(this.hero);
        // Falling sprite starts above the screen at y -60 and drops into view once its timer
        // passes.
        this.fallX = 80;
        this.fallY = -60;
        this.fallSpeed = 4;
        this.fallVelocity = 8;
        this.lastDirection = new int[2];
        this.direction = new int[2];
        this.score = 0;
        // Wheel rests at x 150 and travels right to 240 and back.
        this.wheelX = 150;
        this.wheelState = 0;
        this.wheelIndex = 0;
        loadProgress = 0;
    }

    public final void update() {
        int index;
        // Decorative animations, the board tick and the target handoff are skipped while loading
        // (1) and paused (7); in state 1 the animators they use do not exist yet.
        if (state != 1 && state != 7) {
            // Falling sprite animation
            if (this.lastFallTime + this.fallDelay < canvas.frameTime) {
                // Move sprite to the right
                this.fallX += this.fallSpeed;
                // Once its timer has elapsed the sprite moves every tick; only leaving the screen
                // at x 240 starts a new wait, so at speed 4 a pass from x 80 takes 40 ticks.
                if (this.fallX >= 240) {
                    // Reset to spawn position
                    this.fallX = 80;
                    this.fallY = -60;
                    // Drop speed is 8 plus a random remainder of 4
                    this.fallVelocity = 8 + Midlet.nextInt() % 4;
                    // Restarting the timer here is what pauses the sprite between passes.
                    this.lastFallTime = canvas.frameTime;
                    // Next fall delay: 3.0s to 6.0s
                    this.fallDelay = 3000 + Midlet.nextInt() % 3000;
                }

                // Slide down with decreasing speed until resting at y = 5
                if (this.fallVelocity != 0) {
                    // Each tick the drop slows by one until it is 1 pixel per tick: from y -60 at
                    // velocity 8 it goes to -52, -45, -39, -34, -30, -27, -25 and then creeps down
                    // one pixel a tick to the clamp.
                    this.fallY += this.fallVelocity;
                    if (this.fallVelocity > 1) {
                        --this.fallVelocity;
                    }

                    if (this.fallY >= 5) {
                        // Cap bottom position
                        this.fallY = 5;
                        this.fallVelocity = 0;
                    }
                }
            }

            // The animators advance every tick, even while the sprite waits between passes.
            this.fallingSprite.update(canvas.frameTime);

            // Header animation
            this.headerSprite.update(canvas.frameTime);

            // Background wheel motion
            switch (this.wheelState) {
                // Wheel state 1 plays sequence 3 until it completes one loop, then starts sequence
                // 1 and begins moving right.
                case 1:
                    // Waiting for wheel start
                    if (this.wheels[this.wheelIndex].getLoopCount() > 0) {
                        this.wheelState = 2;
                        this.wheels[this.wheelIndex].setSequence(1, true);
                    }
                    break;
                case 2:
                    // Moving wheel right
                    this.wheelX += 5;
                    // Reaching x 240 swaps to the next of the three wheels, wrapping to the first,
                    // and that wheel rides back left.
                    if (this.wheelX >= 240) {
                        this.wheelState = 3;

                        // Select next wheel and restart animation
                        ++this.wheelIndex;
                        if (this.wheelIndex >= this.wheels.length) {
                            this.wheelIndex = 0;
                        }

                        this.wheels[this.wheelIndex].setSequence(1, true);
                    }
                    break;
                case 3:
                    // Moving wheel left
                    if (this.wheelX - 5 <= 150) {
                        // Reset to start position
                        this.wheelX = 150;
                        // Back at rest the wheel returns to state 0, which state 4 waits for
                        // before starting the next round.
                        this.wheelState = 0;
                        this.wheels[this.wheelIndex].setSequence(0, true);
                        this.lastWheelTime = canvas.frameTime;
                        // Next movement delay: 3.0s to 6.0s
                        this.wheelDelay = 3000 + Midlet.nextInt() % 3000;
                    } else {
                        this.wheelX -= 5;
                    }
                    break;
                default:
                    break;
            }

            // Idle wheel: after the delay it plays sequence 0 until one loop finishes, then
            // restarts the timer, so one idle loop plays per delay; while travelling it updates
            // every tick.
            if (this.wheelState == 0) {
                if (this.lastWheelTime + this.wheelDelay < canvas.frameTime) {
                    if (this.wheels[this.wheelIndex].getLoopCount() > 0) {
                        this.lastWheelTime = canvas.frameTime;
                        // Next wheel action delay: 3.0s to 6.0s
                        this.wheelDelay = 3000 + Midlet.nextInt() % 3000;
                        // Restart wheel animation
                        this.wheels[this.wheelIndex].setSequence(0, true);
                    } else {
                        // Update wheel animation frame
                        this.wheels[this.wheelIndex].update(canvas.frameTime);
                    }
                }
            } else {
                // Update wheel animation frame
                this.wheels[this.wheelIndex].update(canvas.frameTime);
            }

            // Cell grid maintenance
            for (int row = 0; row < this.cells.length; ++row) {
                // Inner bound uses cells.length, relying on the square board.
                for (index = 0; index < this.cells.length; ++index) {
                    // Update cell state
                    this.cells[row][index].tick();
                }
            }

            // Put the target animation on a random occupant every 1.0s
            if (canvas.frameTime - this.lastSpawnTime >= 1000L) {
                // Eligible means the kind reported by getKind(0) is neither 3 nor -1; the second
                // pass walks the cells in the same row-major order as this count.
                int eligible = 0;

                for (int row = 0; row < this.cells.length; ++row) {
                    for (int col = 0; col < this.cells.length; ++col) {
                        if (this.cells[row][col].getKind(0) != 3 && this.cells[row][col].getKind(0) != -1) {
                            // Count eligible cells
                            ++eligible;
                        }
                    }
                }

                if (eligible != 0) {
                    // pick selects the n-th eligible cell: with eligible 5 and pick 2, the third
                    // eligible cell found gets the animation.
                    int pick = Midlet.nextInt() % eligible;

                    search:
                    for (int row = 0; row < this.cells.length; ++row) {
                        for (int col = 0; col < this.cells.length; ++col) {
                            if (this.cells[row][col].getKind(0) != 3 && this.cells[row][col].getKind(0) != -1) {
                                if (pick == 0) {
                                    // Give this occupant the target animation
                                    this.cells[row][col].occupant.sprite = this.targetSprite;
                                    this.cells[row][col].occupant.sprite.setSequence(0, true);
                                    // The timer only restarts on a successful handoff, so with no
                                    // eligible cell the check repeats every tick.
                                    this.lastSpawnTime = canvas.frameTime;
                                    break search;
                                }

                                --pick;
                            }
                        }
                    }
                }
            }
        }

        switch (state) {
            case 1:
                // Intro state: load resources
                images = canvas.loadFrames(frameOrder, "/240/1");
                // sprites is indexed by set number, so only the entries named in spriteIndexes are
                // used below.
                this.sprites = canvas.loadSpriteSets("/240/sp1", null, spriteIndexes);

                // Create sprite animations
                this.headerSprite = new FrameAnimator(this.sprites[31], 0, 0);
                this.fallingSprite = new FrameAnimator(this.sprites[32], 0, 0);

                // Wheel animation setup
                this.wheels = new FrameAnimator[3];

                // Build wheel animations from sprite set
                for (index = 0; index < this.wheels.length; ++index) {
                    // Wheels use sprite sets 7, 8 and 9.
                    this.wheels[index] = new FrameAnimator(this.sprites[index + 7], 0, 0);
                }

                // Init wheel timing
                this.lastWheelTime = canvas.frameTime;
                // Initial wheel action delay: 3.0s to 6.0s
                this.wheelDelay = 3000 + Midlet.nextInt() % 3000;
                // Assign hero sprite
                this.hero.sprite = new FrameAnimator(this.sprites[6], 0, 0);
                this.targetSprite = new FrameAnimator(this.sprites[34], 0, 0);
                this.lastSpawnTime = canvas.frameTime;
                previousState = state;
                // Start wheel animation
                this.wheelIndex = 0;
                this.wheelState = 1;
                // Starting the wheel run with sequence 3 in wheel state 1 matches what state 4
                // does for later rounds.
                this.wheels[this.wheelIndex].setSequence(3, true);
                this.pendingCount = 10;
                // Initial spawn after intro
                this.spawnEnemies(this.pendingCount, true);
                state = 5;
                return;
            case 3:
                // Hero animation and move resolution
                if (this.pendingBlocks == 0) {
                    Hero2 movingHero = this.hero;
                    int[] step = this.direction;
                    int arrived;
                    // pos[0] must reach 92 + 36 * row and pos[1] must reach 12 + 36 * column.
                    if (movingHero.pos[0] != 92 + 36 * movingHero.cellPos[0] || movingHero.pos[1] != 12 + 36 * movingHero.cellPos[1]) {
                        // When the remaining distance is smaller than a full step the hero snaps
                        // to the target and never overshoots; a 36-pixel cell takes nine 4-pixel
                        // steps exactly.
                        if (Midlet.abs(movingHero.pos[0] - (92 + 36 * movingHero.cellPos[0])) < Midlet.abs(4 * step[0])) {
                            movingHero.pos[0] = 92 + 36 * movingHero.cellPos[0];
                        } else {
                            movingHero.pos[0] += 4 * step[0];
                        }

                        if (Midlet.abs(movingHero.pos[1] - (12 + 36 * movingHero.cellPos[1])) < Midlet.abs(4 * step[1])) {
                            movingHero.pos[1] = 12 + 36 * movingHero.cellPos[1];
                        } else {
                            movingHero.pos[1] += 4 * step[1];
                        }

                        if (movingHero.pos[0] == 92 + 36 * movingHero.cellPos[0] && movingHero.pos[1] == 12 + 36 * movingHero.cellPos[1]) {
                            // -1 marks arrival; the same value is used when the hero was already
                            // in place.
                            arrived = -1;
                        } else {
                            arrived = 0;
                        }
                    } else {
                        arrived = -1;
                    }

                    if (arrived == -1) {
                        // Commit move and handle the occupant of the reached cell
                        this.cells[this.hero.prevPos[0]][this.hero.prevPos[1]].occupant = null;

                        // hero.occupant, when set, is resolved once here: the cell gets the sprite
                        // 33 effect, the points are added, and the field is cleared so a later
                        // arrival check does not score it again.
                        if (this.hero.occupant != null) {
                            this.cells[this.hero.cellPos[0]][this.hero.cellPos[1]].sprite = new FrameAnimator(this.sprites[33], 0, 0);
                            switch (this.hero.occupant.getKind(0)) {
                                case 0:
                                    // Scores go through the static Hero2.owner, so they land on
                                    // whichever scene that field refers to.
                                    Hero2.owner.score += this.hero.occupant.points();
                                    break;
                                case 1:
                                    // Starts the blast around the hero
                                    Hero2.owner.score += this.hero.occupant.points();
                                    this.hero.setState(0);
                                    // Setting 1 hands the next ticks to the blast branch below,
                                    // which pauses the walk until it finishes.
                                    Hero2.owner.pendingBlocks = 1;
                                    break;
                                case 2:
                                    // Extends the hero's range
                                    Hero2.owner.score += this.hero.occupant.points();
                                    this.hero.bonusTimer = 5;
                                    // Range 2 gives 5 moves per later turn, since movesRemaining
                                    // starts at 3 plus range.
                                    this.hero.range = 2;
                                    break;
                                default:
                                    break;
                            }

                            this.hero.occupant = null;
                        }

                        // After a blast starts pendingBlocks is not zero, so the path only
                        // continues once the blast has ended and the arrival check runs again.
                        if (this.pendingBlocks == 0) {
                            if (this.hero.cellPos[0] + this.direction[0] >= 0 && this.hero.cellPos[0] + this.direction[0] < this.cells.length && this.hero.cellPos[1] + this.direction[1] >= 0 && this.hero.cellPos[1] + this.direction[1] < this.cells.length) {
                                // The walk continues only onto the next highlighted cell in the
                                // same direction; unhighlighting it as the hero enters keeps the
                                // walk from reaching it twice.
                                if (this.cells[this.hero.cellPos[0] + this.direction[0]][this.hero.cellPos[1] + this.direction[1]].highlighted) {
                                    this.hero.prevPos[0] = this.hero.cellPos[0];
                                    this.hero.prevPos[1] = this.hero.cellPos[1];
                                    this.cells[this.hero.cellPos[0] + this.direction[0]][this.hero.cellPos[1] + this.direction[1]].highlighted = false;
                                    this.cells[this.hero.cellPos[0] + this.direction[0]][this.hero.cellPos[1] + this.direction[1]].place(this.hero);
                                    // Returning keeps state 3, so the next ticks animate toward
                                    // the new cell.
                                    return;
                                }

                                // End of turn: clear the chosen direction, give the hero a new
                                // idle timer and let state 4 start the next round; the
                                // out-of-board branch below does the same.
                                previousState = state;
                                this.direction[0] = this.direction[1] = 0;
                                this.lastDirection[0] = this.lastDirection[1] = 0;
                                this.moving = false;
                                this.hero.lastMoveTime = canvas.frameTime;
                                this.hero.moveDelay = 3000 + Midlet.nextInt() % 3000;
                                this.hero.setState(0);
                                state = 4;
                            } else {
                                previousState = state;
                                this.direction[0] = this.direction[1] = 0;
                                this.lastDirection[0] = this.lastDirection[1] = 0;
                                this.moving = false;
                                this.hero.lastMoveTime = canvas.frameTime;
                                this.hero.moveDelay = 3000 + Midlet.nextInt() % 3000;
                                this.hero.setState(0);
                                state = 4;
                            }
                        }
                    }
                } else {
                    // Blast spreads one cell per tick along the hero's row and column
                    if (this.hero.cellPos[0] + this.pendingBlocks < this.cells.length) {
                        this.cells[this.hero.cellPos[0] + this.pendingBlocks][this.hero.cellPos[1]].occupant = null;
                        this.cells[this.hero.cellPos[0] + this.pendingBlocks][this.hero.cellPos[1]].sprite = new FrameAnimator(this.sprites[33], 0, 0);
                    }

                    if (this.hero.cellPos[0] - this.pendingBlocks >= 0) {
                        this.cells[this.hero.cellPos[0] - this.pendingBlocks][this.hero.cellPos[1]].occupant = null;
                        this.cells[this.hero.cellPos[0] - this.pendingBlocks][this.hero.cellPos[1]].sprite = new FrameAnimator(this.sprites[33], 0, 0);
                    }

                    if (this.hero.cellPos[1] + this.pendingBlocks < this.cells.length) {
                        this.cells[this.hero.cellPos[0]][this.hero.cellPos[1] + this.pendingBlocks].occupant = null;
                        this.cells[this.hero.cellPos[0]][this.hero.cellPos[1] + this.pendingBlocks].sprite = new FrameAnimator(this.sprites[33], 0, 0);
                    }

                    if (this.hero.cellPos[1] - this.pendingBlocks >= 0) {
                        this.cells[this.hero.cellPos[0]][this.hero.cellPos[1] - this.pendingBlocks].occupant = null;
                        this.cells[this.hero.cellPos[0]][this.hero.cellPos[1] - this.pendingBlocks].sprite = new FrameAnimator(this.sprites[33], 0, 0);
                    }

                    ++this.pendingBlocks;
                    // Stops once the distance is past every edge: for a hero at row 1, column 4
                    // the distance reaches 5 after distances 1 to 4 are cleared, then the hero
                    // resumes and the arrival check ends or continues the walk.
                    if (this.hero.cellPos[0] + this.pendingBlocks >= this.cells.length && this.hero.cellPos[0] - this.pendingBlocks < 0 && this.hero.cellPos[1] + this.pendingBlocks >= this.cells.length && this.hero.cellPos[1] - this.pendingBlocks < 0) {
                        // Blast reached every edge
                        this.hero.setState(1);
                        this.pendingBlocks = 0;
                    }
                }

                return;
            case 4:
                // Transition state
                if (this.wheelState == 0) {
                    previousState = state;

                    // Reset cell tiles
                    for (int row = 0; row < this.cells.length; ++row) {
                        for (int col = 0; col < this.cells[row].length; ++col) {
                            // Reset visual state
                            this.cells[row][col].clear();
                        }
                    }

                    ++this.roundCount;
                    this.wheelState = 1;
                    this.wheels[this.wheelIndex].setSequence(3, true);
                    // Later rounds spawn spawnCount occupants, and pendingCount starts from that
                    // number for state 5.
                    this.pendingCount = this.spawnCount;
                    // Spawn occupants for next round
                    this.spawnEnemies(this.pendingCount, false);
                    state = 5;
                }

                return;
            case 5:
                // Spawn state
                for (index = 0; index < this.cells.length; ++index) {
                    for (int col = 0; col < this.cells[index].length; ++col) {
                        if (this.cells[index][col].occupant != null) {
                            this.pendingCount += this.cells[index][col].countBlocks();
                        }
                    }
                }

                if (this.pendingCount == 0) {
                    previousState = state;
                    // index is reused here to count occupied cells.
                    index = 0;

                    for (int row = 0; row < this.cells.length; ++row) {
                        for (int col = 0; col < this.cells[row].length; ++col) {
                            if (this.cells[row][col].occupant != null) {
                                ++index;
                            }
                        }
                    }

                    // Board nearly full: game over, start the spiral sweep
                    if (index >= 29) {
                        // The sweep starts at the centre cell (3, 3) with side length 1 and must
                        // visit all 36 cells before the panel appears.
                        this.sweepX = this.cells.length / 2;
                        this.sweepY = this.cells.length / 2;
                        this.sweepStep = 0;
                        this.sweepLength = 1;
                        this.sweepDirection = 0;
                        this.pendingBlocks = 36;
                        state = 6;
                        // Insertion by carry: scores {50, 30, 10} with a score of 40 become {50,
                        // 40, 30}; each smaller entry is displaced and carried down, and the last
                        // carried value drops out.
                        int carried = this.score;

                        // Insert the score into the high score table
                        for (int rank = 0; rank < canvas.scores.length; ++rank) {
                            if (carried > canvas.scores[rank]) {
                                int displaced = canvas.scores[rank];
                                canvas.scores[rank] = carried;
                                carried = displaced;
                            }
                        }

                        canvas.saveScores();
                    } else {
                        this.moving = false;
                        // Moves per turn: 3 plus the hero's range bonus
                        this.movesRemaining = 3 + this.hero.range;
                        // State 2 now accepts path input with a fresh move budget.
                        state = 2;
                    }
                }

                return;
            case 6:
                // Sweep state
                if (this.pendingBlocks != 0) {
                    switch (this.sweepDirection) {
                        case 0:
                            if (this.sweepStep < this.sweepLength) {
                                // A step that falls off the board still counts toward sweepStep
                                // but neither moves the cursor nor reduces pendingBlocks.
                                if (this.sweepX >= 0 && this.sweepY < this.cells.length) {
                                    this.clearCell(this.sweepX, this.sweepY);
                                    --this.pendingBlocks;
                                    --this.sweepX;
                                }

                                ++this.sweepStep;
                            } else {
                                this.sweepDirection = 1;
                                this.sweepStep = 0;
                            }
                            break;
                        case 1:
                            if (this.sweepStep < this.sweepLength) {
                                if (this.sweepY >= 0 && this.sweepX >= 0) {
                                    // Clear spiral path cell
                                    this.clearCell(this.sweepX, this.sweepY);
                                    --this.pendingBlocks;
                                    --this.sweepY;
                                }

                                ++this.sweepStep;
                            } else {
                                this.sweepDirection = 2;
                                this.sweepStep = 0;
                                ++this.sweepLength;
                            }
                            break;
                        case 2:
                            if (this.sweepStep < this.sweepLength) {
                                if (this.sweepX < this.cells.length && this.sweepY >= 0) {
                                    this.clearCell(this.sweepX, this.sweepY);
                                    --this.pendingBlocks;
                                    ++this.sweepX;
                                }

                                ++this.sweepStep;
                            } else {
                                this.sweepDirection = 3;
                                this.sweepStep = 0;
                            }
                            break;
                        case 3:
                            if (this.sweepStep < this.sweepLength) {
                                if (this.sweepY >= 0 && this.sweepX >= 0) {
                                    this.clearCell(this.sweepX, this.sweepY);
                                    --this.pendingBlocks;
                                    ++this.sweepY;
                                }

                                ++this.sweepStep;
                            } else {
                                this.sweepDirection = 0;
                                this.sweepStep = 0;
                                ++this.sweepLength;
                            }
                            break;
                        default:
                            break;
                    }
                }

                return;
            default:
                break;
        }
    }

    private void spawnEnemies(int count, boolean initial) {
        // Places count new occupants on random free cells by skipping a random number of free
        // cells in a row-major scan that wraps around; nothing is placed when fewer than count
        // cells are free.
        int freeCells = 0;
        int skip = 0;

        for (int row = 0; row < this.cells.length; ++row) {
            for (int col = 0; col < this.cells[row].length; ++col) {
                if (this.cells[row][col].occupant == null) {
                    // Count free cells
                    ++freeCells;
                }
            }
        }

        if (freeCells >= count) {
            // Number of free cells to pass before placing
            skip = Midlet.nextInt() % freeCells;
            // cursor walks the 36 cells in order, with column = cursor % 6 and row = cursor / 6,
            // restarting at 0 after the last cell.
            int cursor = 0;

            while (count > 0) {
                int col = cursor % this.cells.length;
                int row = cursor / this.cells.length;
                // The short-circuit means skip-- only runs on free cells, so skip counts free
                // cells: with skip 2 the third free cell reached gets the occupant.
                if (this.cells[row][col].occupant == null && skip-- == 0) {
                    // One in five is a special type (1 or 2), the rest are type 0
                    int roll = Midlet.nextInt() % 5;
                    int type;
                    if (roll == 0) {
                        // A special pick becomes type 1 when a second roll modulo 10 is below 5,
                        // otherwise type 2.
                        type = Midlet.nextInt() % 10 < 5 ? 1 : 2;
                    } else {
                        type = 0;
                    }

                    this.cells[row][col].place(new Enemy2(row, col, type, initial));
                    --count;
                    --freeCells;
                    // After each placement a new skip is drawn over the cells still free, and the
                    // scan continues from the current cursor.
                    skip = Midlet.nextInt() % freeCells;
                }

                ++cursor;
                if (cursor >= this.cells.length * this.cells.length) {
                    cursor = 0;
                }
            }
        }

    }

    // Clears a cell during the end sweep, sparing the hero's cell
    private void clearCell(int row, int col) {
        // Only the occupant and sprite are replaced; the sweep still counts the hero's cell toward
        // its total of 36.
        if (row != this.hero.cellPos[0] || col != this.hero.cellPos[1]) {
            this.cells[row][col].occupant = null;
            this.cells[row][col].sprite = new FrameAnimator(this.sprites[33], 0, 0);
        }
    }

    public final void paint(Graphics graphics) {
        int row;
        int col;
        // State 1 shows only the loading bar; states 2 to 6 draw the full scene, and pause (7)
        // draws nothing here.
        switch (state) {
            case 1:
                this.canvas.drawProgress(loadProgress);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so every position given below is a
                // top-left corner.
                graphics.drawImage(images[0], 0, 0, 20);
                graphics.drawImage(images[1], 0, 92, 20);
                // images[1] and images[2] are each drawn once as is and once mirrored on the
                // opposite side.
                graphics.drawRegion(images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), Sprite.TRANS_MIRROR, 228, 92, 20);
                graphics.drawImage(images[2], 12, 308, 20);
                graphics.drawRegion(images[2], 0, 0, images[2].getWidth(), images[2].getHeight(), Sprite.TRANS_MIRROR, 120, 308, 20);
                this.fallingSprite.paint(graphics, this.fallX, this.fallY, false);
                this.headerSprite.paint(graphics, 7, 0, false);
                // The wheel animator is given true only while it travels right.
                if (this.wheelState == 2) {
                    this.wheels[this.wheelIndex].paintWithOffset(graphics, this.wheelX, 90, true, 36);
                } else {
                    this.wheels[this.wheelIndex].paintWithOffset(graphics, this.wheelX, 90, false, 36);
                }

                // images[3] is tiled 3 by 3 at 72-pixel steps, each tile covering 2 by 2 board
                // cells, 216 pixels in all from x 12 and y 92.
                for (row = 0; row < 3; ++row) {
                    for (col = 0; col < 3; ++col) {
                        graphics.drawImage(images[3], 12 + col * 72, 92 + row * 72, 20);
                    }
                }

                for (row = 0; row < this.cells.length; ++row) {
                    for (col = 0; col < this.cells[row].length; ++col) {
                        // Cells are drawn in row-major order.
                        this.cells[row][col].draw(graphics);
                    }
                }

                this.canvas.drawText(graphics, Integer.toString(this.score), 5, 5, 20);
                // The score panel appears only once the sweep has visited all 36 cells.
                if (state == 6 && this.pendingBlocks == 0) {
                    GameScene.drawFrame(20, 50, 200, 80, false, graphics);
                    TextRenderer.drawText(graphics, "Points:", 125, 70, 3);
                    TextRenderer.drawText(graphics, this.score + ".", 125, 85, 3);
                    TextRenderer.drawText(graphics, "Press [5] to", 125, 100, 3);
                    TextRenderer.drawText(graphics, "enter Menu.", 125, 115, 3);
                }
                break;
            default:
                break;
        }

    }

    public final void keyPressed() {
        // Only state 2, path choice, and state 6, the score panel, react to keys; each keyAction
        // value handled below maps to a row and column step or to confirm.
        switch (state) {
            case 2:
                if (this.canvas.keyAction != 0) {
                    // Input axis
                    this.lastDirection[0] = this.direction[0];
                    this.lastDirection[1] = this.direction[1];
                    switch (this.canvas.keyAction) {
                        // Codes 1 and 1024 step up a row, 2 and 16384 right a column, 4 and 65536
                        // down a row, 8 and 4096 left a column, and 512, 2048, 32768 and 131072
                        // the four diagonals.
                        case 1:
                        case 1024:
                            this.direction[0] = -1;
                            this.direction[1] = 0;
                            break;
                        case 2:
                        case 16384:
                            this.direction[0] = 0;
                            this.direction[1] = 1;
                            break;
                        case 4:
                        case 65536:
                            this.direction[0] = 1;
                            this.direction[1] = 0;
                            break;
                        case 8:
                        case 4096:
                            this.direction[0] = 0;
                            this.direction[1] = -1;
                            break;
                        case 64:
                        case 8192:
                            // Confirm only starts a move when a path exists; the hero is placed on
                            // the first cell along direction and state 3 walks the remaining
                            // highlighted cells.
                            if (this.moving) {
                                previousState = state;
                                this.hero.prevPos[0] = this.hero.cellPos[0];
                                this.hero.prevPos[1] = this.hero.cellPos[1];
                                this.cells[this.hero.cellPos[0] + this.direction[0]][this.hero.cellPos[1] + this.direction[1]].highlighted = false;
                                this.cells[this.hero.cellPos[0] + this.direction[0]][this.hero.cellPos[1] + this.direction[1]].place(this.hero);
                                this.hero.setState(1);
                                state = 3;
                            }

                            // Returning skips the flip update, since direction did not change.
                            return;
                        case 512:
                            this.direction[0] = -1;
                            this.direction[1] = -1;
                            break;
                        case 2048:
                            this.direction[0] = -1;
                            this.direction[1] = 1;
                            break;
                        case 32768:
                            this.direction[0] = 1;
                            this.direction[1] = -1;
                            break;
                        case 131072:
                            this.direction[0] = 1;
                            this.direction[1] = 1;
                            break;
                        default:
                            break;
                    }

                    // Accepts the new step when its first cell is on the board, or when a
                    // component cancels the previous step, which includes a full reversal near an
                    // edge.
                    if (this.hero.cellPos[0] + this.direction[0] >= 0 && this.hero.cellPos[0] + this.direction[0] < this.cells.length && this.hero.cellPos[1] + this.direction[1] >= 0 && this.hero.cellPos[1] + this.direction[1] < this.cells.length || this.direction[0] + this.lastDirection[0] == 0 || this.direction[1] + this.lastDirection[1] == 0) {
                        int reach = 1;
                        // A full reversal unmarks the farthest highlighted cell: with range 0 and
                        // two cells marked, movesRemaining is 1, so the cell at distance 3 + 0 - 1
                        // = 2 along lastDirection is unmarked and movesRemaining becomes 2.
                        if (this.direction[0] + this.lastDirection[0] == 0 && this.direction[1] + this.lastDirection[1] == 0) {
                            // Reversed direction: take back the last highlighted step
                            this.cells[this.hero.cellPos[0] + (3 + this.hero.range - this.movesRemaining) * this.lastDirection[0]][this.hero.cellPos[1] + (3 + this.hero.range - this.movesRemaining) * this.lastDirection[1]].highlighted = false;
                            ++this.movesRemaining;
                            // With every move returned the path is empty, so direction and
                            // lastDirection both end as (0, 0).
                            if (this.movesRemaining == 3 + this.hero.range) {
                                this.lastDirection[0] = this.lastDirection[1] = 0;
                                this.moving = false;
                            }

                            // Otherwise direction goes back to the path's step, so the next key is
                            // compared against it.
                            this.direction[0] = this.lastDirection[0];
                            this.direction[1] = this.lastDirection[1];
                        } else if (this.hero.cellPos[0] + this.direction[0] >= 0 && this.hero.cellPos[0] + this.direction[0] < this.cells.length && this.hero.cellPos[1] + this.direction[1] >= 0 && this.hero.cellPos[1] + this.direction[1] < this.cells.length) {
                            // Turning onto a fresh passable cell discards the old path and
                            // restores the full move budget, so the highlighted path stays a
                            // single straight line.
                            if (this.moving && !this.cells[this.hero.cellPos[0] + this.direction[0]][this.hero.cellPos[1] + this.direction[1]].highlighted && this.cells[this.hero.cellPos[0] + this.direction[0]][this.hero.cellPos[1] + this.direction[1]].isPassable()) {
                                for (int row = 0; row < this.cells.length; ++row) {
                                    for (int col = 0; col < this.cells[row].length; ++col) {
                                        this.cells[row][col].highlighted = false;
                                    }
                                }

                                this.movesRemaining = 3 + this.hero.range;
                            }

                            // Each press marks one cell: highlighted cells are passed over and the
                            // first unmarked passable one is marked, so pressing the same key
                            // three times with range 0 marks distances 1, 2 and 3 and leaves
                            // movesRemaining at 0.
                            while (this.movesRemaining != 0 && this.hero.cellPos[0] + reach * this.direction[0] >= 0 && this.hero.cellPos[0] + reach * this.direction[0] < this.cells.length && this.hero.cellPos[1] + reach * this.direction[1] >= 0 && this.hero.cellPos[1] + reach * this.direction[1] < this.cells.length) {
                                if (!this.cells[this.hero.cellPos[0] + reach * this.direction[0]][this.hero.cellPos[1] + reach * this.direction[1]].isPassable()) {
                                    // A blocked first cell rejects the new direction; a block
                                    // further out just ends the path there.
                                    if (reach == 1) {
                                        this.direction[0] = this.lastDirection[0];
                                        this.direction[1] = this.lastDirection[1];
                                    }
                                    break;
                                }

                                if (!this.cells[this.hero.cellPos[0] + reach * this.direction[0]][this.hero.cellPos[1] + reach * this.direction[1]].highlighted) {
                                    this.cells[this.hero.cellPos[0] + reach * this.direction[0]][this.hero.cellPos[1] + reach * this.direction[1]].highlighted = true;
                                    if (!this.moving) {
                                        this.moving = true;
                                    }

                                    --this.movesRemaining;
                                    break;
                                }

                                ++reach;
                            }
                        } else {
                            // Off-board steps are rejected by restoring the previous step.
                            this.direction[0] = this.lastDirection[0];
                            this.direction[1] = this.lastDirection[1];
                        }
                    } else {
                        this.direction[0] = this.lastDirection[0];
                        this.direction[1] = this.lastDirection[1];
                    }

                    // flipped follows the last horizontal direction; vertical steps leave it as it
                    // was.
                    if (this.direction[1] == 1) {
                        this.hero.flipped = true;
                    } else if (this.direction[1] == -1) {
                        this.hero.flipped = false;
                    }
                }
                break;
            case 6:
                // Leave the game-over screen
                if (this.pendingBlocks == 0 && (this.canvas.keyAction == 64 || this.canvas.keyAction == 8192)) {
                    this.finished = true;
                    this.exit();
                }
                break;
            default:
                break;
        }

    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
        // Pausing parks the live state in previousState and switches to 7, which freezes update
        // and blanks paint; resuming restores it and leaves 7 in previousState.
        if (paused) {
            previousState = state;
            state = 7;
        } else {
            state = previousState;
            previousState = 7;
        }

    }

    public final void pointerPressed() {
        try {
            // Touch coordinates are made relative to the canvas offset so they match the drawing
            // coordinates used by paint.
            int touchX = this.canvas.pointer.getX() - this.canvas.offsetX;
            int touchY = this.canvas.pointer.getY() - this.canvas.offsetY;
            switch (state) {
                case 2:
                    // Tap selects a path; tapping the same cell again confirms the move
                    if (this.canvas.pointer.hasEvent() && this.canvas.pointer.getKind() == 2 && touchX > 12 && touchX < 228 && touchY > 92 && touchY < 308) {
                        int column = (touchX - 12) / 36;
                        int row = (touchY - 92) / 36;
                        // A repeated tap on the same cell confirms exactly as the confirm key
                        // does, placing the hero on the first path cell.
                        if (this.lastTouchColumn == column && this.lastTouchRow == row && this.moving) {
                            previousState = state;
                            this.hero.prevPos[0] = this.hero.cellPos[0];
                            this.hero.prevPos[1] = this.hero.cellPos[1];
                            this.cells[this.hero.cellPos[0] + this.direction[0]][this.hero.cellPos[1] + this.direction[1]].highlighted = false;
                            this.cells[this.hero.cellPos[0] + this.direction[0]][this.hero.cellPos[1] + this.direction[1]].place(this.hero);
                            this.hero.setState(1);
                            state = 3;
                        } else {
                            // Any other tap rebuilds the path from scratch.
                            for (int i = 0; i < this.cells.length; ++i) {
                                for (int j = 0; j < this.cells[i].length; ++j) {
                                    this.cells[i][j].highlighted = false;
                                }
                            }

                            this.moving = false;
                            int deltaColumn = column - this.hero.cellPos[1];
                            int deltaRow = row - this.hero.cellPos[0];
                            if (deltaColumn == 0 && deltaRow == 0) {
                                this.direction[1] = this.direction[0] = 0;
                            } else if (Midlet.abs(deltaColumn) == Midlet.abs(deltaRow) && Midlet.abs(deltaRow) <= 3 + this.hero.range) {
                                this.direction[1] = deltaColumn / Midlet.abs(deltaColumn);
                                this.direction[0] = deltaRow / Midlet.abs(deltaRow);
                            } else if (deltaColumn == 0 && Midlet.abs(deltaRow) <= 3 + this.hero.range) {
                                this.direction[0] = deltaRow / Midlet.abs(deltaRow);
                                this.direction[1] = 0;
                            } else if (deltaRow == 0 && Midlet.abs(deltaColumn) <= 3 + this.hero.range) {
                                this.direction[1] = deltaColumn / Midlet.abs(deltaColumn);
                                this.direction[0] = 0;
                            } else {
                                this.direction[1] = this.direction[0] = 0;
                            }

                            if (this.direction[1] == 1) {
                                this.hero.flipped = true;
                            } else if (this.direction[1] == -1) {
                                this.hero.flipped = false;
                            }

                            int reach = 1;

                            // Marks cells from distance 1 up to the tapped one and stops at the
                            // first impassable cell, leaving moving false when even the first is
                            // blocked; taps never change movesRemaining.
                            while (reach <= Midlet.abs(deltaColumn) || reach <= Midlet.abs(deltaRow)) {
                                if (this.cells[this.hero.cellPos[0] + reach * this.direction[0]][this.hero.cellPos[1] + reach * this.direction[1]].isPassable()) {
                                    this.cells[this.hero.cellPos[0] + reach * this.direction[0]][this.hero.cellPos[1] + reach * this.direction[1]].highlighted = true;
                                    if (!this.moving) {
                                        this.moving = true;
                                    }

                                    ++reach;
                                } else {
                                    if (reach == 1) {
                                        this.moving = false;
                                    }
                                    break;
                                }
                            }

                            // Stored so a second tap on this cell confirms.
                            this.lastTouchColumn = column;
                            this.lastTouchRow = row;
                        }
                    }
                    break;
                case 6:
                    // Tap leaves the game-over screen
                    if (this.canvas.pointer.hasEvent() && this.canvas.pointer.getKind() == 2 && this.pendingBlocks == 0) {
                        this.finished = true;
                    }
                    break;
                default:
                    break;
            }

            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Quits the MIDlet when the device check returns 1
    public final void exit() {
        // Exceptions from the check or the shutdown calls are swallowed, so exit returns normally
        // either way; with any other check result the MIDlet keeps running.
        try {
            if (Device.checkLicense() == 1) {
                // The MIDlet's destroyApp is called unconditionally before notifyDestroyed reports
                // to the platform that it has ended.
                Midlet.instance.destroyApp(true);
                Midlet.instance.notifyDestroyed();
            }

        } catch (Exception e) {
        }
    }
}
