package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.FrameAnimator;
import unnamed.FrameSet;

public final class MainCanvas extends Canvas implements Runnable {
    private static MainCanvas instance;

    public static long frameTime;
    public static long startTime;

    private static boolean hidden;
    private static boolean firstFrame;
    private static boolean painting;
    private static boolean quitting;

    public static boolean soundOn;
    public static boolean inMenu;

    public static int keyAction;
    public static int keyMask;

    private static Graphics currentGraphics;

    public static int offsetX;
    public static int offsetY;

    private static Image splashImage;    // "/240/l"
    private static Image splashOverlay;  // "/240/a"
    private static Image introImage;     // "/240/o"
    private static Image backdrop;       // "/240/m"

    private static Image progressBar;    // "/240/load"
    public static Image curveImage;      // "/curve.png"

    private static FrameAnimator selector;
    private static FrameAnimator gauge;
    private static FrameSet[] spriteSets;

    private static int menuState;
    private int gaugeLevel = 235;
    private int intervalBase = 3000;

    private long lastToggleTime;
    private int nextToggleTime;
    private boolean toggleState;

    private static String[] menuItems;
    private static int menuIndex;

    public static GameScreen currentScreen;

    public static boolean altMode;
    public static int levelCount;
    public static int[] scores = new int[] { 0, 0, 0, 0, 0, 0 };

    public static PointerInput pointer;

    /**
     * Content is laid out for 240x320 and centered, so a 480x640 screen gives offsets 120 and 160.
     * An axis more than 4 px short is pinned to 0. Up to 4 px short it stays centered with a
     * negative offset, so width 236 gives -2.
     */
    public MainCanvas() {
        setFullScreenMode(true);
        menuState = 0;
        int width = super.getWidth();
        int height = super.getHeight();
        offsetX = width / 2 - 120;
        offsetY = height / 2 - 160;
        if (width + 4 < 240) {
            offsetX = 0;
        }
        if (height + 4 < 320) {
            offsetY = 0;
        }
        pointer = new PointerInput();
        instance = this;
    }

    @Override
    public final void run() {
        Thread.yield();
        int recordCount = 0;
        try {
            RecordStore store;
            recordCount = (store = RecordStore.openRecordStore("NMSETTINGS", true)).getNumRecords();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        // A missing or empty store, or one with more than one record, gets defaults written;
        // otherwise the single record is loaded. If opening throws here, recordCount stays 0,
        // which also resets.
        if (recordCount != 1) {
            resetSettings();
        } else {
            loadSettings();
        }
        try {
            RecordStore store;
            recordCount = (store = RecordStore.openRecordStore("NMTYPE1", true)).getNumRecords();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        if (recordCount != 1) {
            resetLevels();
        } else {
            loadLevels();
        }
        try {
            RecordStore store;
            recordCount = (store = RecordStore.openRecordStore("NMTYPE2", true)).getNumRecords();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        if (recordCount != 1) {
            resetScores();
        } else {
            loadScores();
        }
        Midlet.Init();
        TextRenderer.init();
        firstFrame = true;
        inMenu = true;
        try {
            loadImages();
        } catch (Exception ex) {
        }
        refresh();
        long waitStart = System.currentTimeMillis();
        // Busy-waits one second while yielding. The second test ends the wait early if the clock
        // goes backwards, so a clock change cannot stall startup.
        while (System.currentTimeMillis() - waitStart < 1000L && System.currentTimeMillis() >= waitStart) {
            Thread.yield();
        }
        // After one second the splash images are dropped. drawScreen checks splashImage before
        // introImage, so the next refresh shows the intro image.
        if (splashImage != null) {
            splashImage = null;
            splashOverlay = null;
            System.gc();
        }
        refresh();
        long waitStart1 = System.currentTimeMillis();
        while (System.currentTimeMillis() - waitStart1 < 1000L && System.currentTimeMillis() >= waitStart1) {
            Thread.yield();
        }
        introImage = null;
        System.gc();
        Midlet.ReplayMusic();
        showMainMenu();
        firstFrame = true;
        refresh();
        long frameStart = System.currentTimeMillis();
        while (!quitting) {
            // frameTime is the frame's start time, shared by every animation update in that frame.
            frameTime = frameStart;
            l1:
            {
                l2:
                {
                    if (!inMenu) {
                        if (currentScreen != null) {
                            // While GameScreen.paused is set, the canvas drives the pause menu
                            // itself and the screen is not updated. paint draws the menu in the
                            // same case.
                            if (GameScreen.paused) {
                                if (keyAction != 0) {
                                    switch (keyAction) {
                                        case 1:
                                            // Length is added before the modulo so moving up from
                                            // item 0 wraps to the last item instead of going
                                            // negative. For example, index 0 with 7 items gives 6.
                                            menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
                                            break;
                                        case 4:
                                            menuIndex = (menuIndex + 1) % menuItems.length;
                                            break;
                                        case 64:
                                        case 8192:
                                            if (menuState == 1) {
                                                // Entries are matched by reference against the
                                                // Midlet arrays because menuItems is that same
                                                // array. The sound entry is matched by text because
                                                // updateSoundLabels swaps that string.
                                                if (menuItems[menuIndex] == Midlet.GameMenu[0]) {
                                                    currentScreen.setPaused(false);
                                                    Midlet.ReplayMusic();
                                                } else if (menuItems[menuIndex].equals("Sound On")) {
                                                    disableSound();
                                                    updateSoundLabels();
                                                } else if (menuItems[menuIndex].equals("Sound Off")) {
                                                    enableSound();
                                                    updateSoundLabels();
                                                } else if (menuItems[menuIndex] == Midlet.GameMenu[2]) {
                                                    menuState = 7;
                                                } else if (menuItems[menuIndex] == Midlet.GameMenu[3]) {
                                                    GameScreen.finished = true;
                                                }
                                            } else if (menuState == 7) {
                                                menuState++;
                                            } else if (menuState == 8) {
                                                showGameMenu();
                                                menuIndex = 0;
                                            }
                                            break;
                                    }
                                }
                                if (pointer.hasEvent() && pointer.getKind() == 2 && menuState != 0) {
                                    switch (menuState) {
                                        case 1:
                                            handlePointer(pointer.getX() - offsetX, pointer.getY() - offsetY);
                                            break;
                                        case 7:
                                            menuState++;
                                            break;
                                        case 8:
                                            showGameMenu();
                                            menuIndex = 0;
                                            break;
                                    }
                                }
                            } else {
                                // Keys 128 (left soft key) and 32 ('#') pause the running screen
                                // and bring up the game menu. break l2 skips this frame's screen
                                // updates and the finished check.
                                if (keyAction == 128 || keyAction == 32) {
                                    currentScreen.setPaused(true);
                                    currentScreen.exit();
                                    Midlet.ReplayMusic();
                                    showGameMenu();
                                    break l2;
                                }
                                currentScreen.update();
                                currentScreen.keyPressed();
                                currentScreen.pointerPressed();
                            }
                            // A finished screen is dropped and the main menu is shown. The game
                            // menu's last entry reaches this by setting finished.
                            if (GameScreen.finished) {
                                inMenu = true;
                                Midlet.ReplayMusic();
                                currentScreen = null;
                                showMainMenu();
                                menuIndex = 0;
                            }
                        }
                    } else {
                        if (keyAction != 0) {
                            switch (keyAction) {
                                case 1:
                                    menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
                                    break;
                                case 4:
                                    menuIndex = (menuIndex + 1) % menuItems.length;
                                    break;
                                case 64:
                                case 8192:
                                    if (menuState == 1) {
                                        if (menuItems[menuIndex] == Midlet.MenuMain[0]) {
                                            showLevelMenu();
                                        } else if (menuItems[menuIndex] == Midlet.MenuMain[1]) {
                                            openScreen(1, 0);
                                        } else if (menuItems[menuIndex].equals("Sound On")) {
                                            disableSound();
                                            updateSoundLabels();
                                        } else if (menuItems[menuIndex].equals("Sound Off")) {
                                            enableSound();
                                            updateSoundLabels();
                                        } else if (menuItems[menuIndex] == Midlet.MenuMain[3]) {
                                            menuState = 7;
                                        }
                                        if (menuItems[menuIndex] == Midlet.MenuMain[4]) {
                                            menuState = 9;
                                            // Reloads the scores from storage before the scores
                                            // page shows them.
                                            loadScores();
                                        }
                                        if (menuItems[menuIndex] == Midlet.MenuMain[5]) {
                                            menuState = 3;
                                        }
                                        if (menuItems[menuIndex] == Midlet.MenuMain[6]) {
                                            Midlet.StopMusic();
                                            Midlet.quitApp();
                                        }
                                    } else if (menuState == 2) {
                                        if (menuIndex == menuItems.length - 1) {
                                            showMainMenu();
                                            menuIndex = 0;
                                        } else {
                                            openScreen(0, menuIndex);
                                        }
                                    } else if (menuState != 6 && menuState != 8 && menuState != 9) {
                                        // States 3 to 5 step through the info pages up to 6, and
                                        // state 7 steps to 8. States 6, 8 and 9 return to the main
                                        // menu.
                                        if (menuState >= 3 && menuState < 6 || menuState == 7) {
                                            menuState++;
                                        }
                                    } else {
                                        showMainMenu();
                                        menuIndex = 0;
                                    }
                                    break;
                            }
                        }
                        // State 2 is the value pointerReleased passes, so menu taps act on
                        // release.
                        if (pointer.hasEvent() && pointer.getKind() == 2) {
                            if (menuState == 0) {
                                // A release during the splash jumps past the labelled block. It
                                // skips clearing keyAction and the menu animation updates for this
                                // frame.
                                break l1;
                            }
                            switch (menuState) {
                                case 1:
                                case 2:
                                    handlePointer(pointer.getX() - offsetX, pointer.getY() - offsetY);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 7:
                                    menuState++;
                                    break;
                                case 6:
                                case 8:
                                case 9:
                                    showMainMenu();
                                    menuIndex = 0;
                                    break;
                                case 10:
                                    if (menuIndex != menuItems.length - 1) {
                                        openScreen(0, menuIndex);
                                    } else {
                                        showMainMenu();
                                        menuIndex = 0;
                                    }
                                    break;
                            }
                        }
                        selector.update(frameTime);
                        // Sequence 0 waits until nextToggleTime ms have passed since
                        // lastToggleTime. It then plays until its loop count becomes non-zero,
                        // flips direction and switches to sequence 1 or 2. Those move gaugeLevel
                        // one step per frame between 235 and 185, then set a new wait.
                        switch (gauge.getSequence()) {
                            case 0:
                                if (lastToggleTime + nextToggleTime < frameTime) {
                                    if (gauge.getLoopCount() == 0) {
                                        gauge.update(frameTime);
                                    } else {
                                        toggleState = !toggleState;
                                        // For a non-negative nextInt this picks sequence 1 or 2.
                                        gauge.setSequence(1 + Midlet.nextInt() % 2, true);
                                    }
                                }
                                break;
                            case 1:
                            case 2:
                                if (toggleState) {
                                    if (gaugeLevel > 185) {
                                        gaugeLevel--;
                                        gauge.update(frameTime);
                                    } else {
                                        gaugeLevel = 185;
                                        lastToggleTime = frameTime;
                                        // With intervalBase 3000 and nextInt 4500 this gives 3000
                                        // + 1500 = 4500 ms. Any non-negative nextInt keeps the
                                        // wait between 3000 and 5999 ms.
                                        nextToggleTime = intervalBase + Midlet.nextInt() % intervalBase;
                                        gauge.setSequence(0, true);
                                        gauge.update(frameTime);
                                    }
                                } else if (gaugeLevel < 235) {
                                    gaugeLevel++;
                                    gauge.update(frameTime);
                                } else {
                                    gaugeLevel = 235;
                                    lastToggleTime = frameTime;
                                    nextToggleTime = intervalBase + Midlet.nextInt() % intervalBase;
                                    gauge.setSequence(0, true);
                                    gauge.update(frameTime);
                                }
                                break;
                        }
                    }
                }
                keyAction = 0;
            }
            refresh();
            // Paces frames to at least 80 ms each, about 12 per second. The clock test ends the
            // wait if time goes backwards.
            while (System.currentTimeMillis() - frameStart < 80L && System.currentTimeMillis() >= frameStart) {
                Thread.yield();
            }
            frameStart = System.currentTimeMillis();
        }
        if (quitting) {
            Midlet.instance.notifyDestroyed();
        } else {
            quitting = true;
        }
    }

    private static void setMenu(String[] items) {
        menuItems = items;
        menuIndex = 0;
    }

    private void showMainMenu() {
        System.gc();
        menuState = 1;
        setMenu(Midlet.MenuMain);
        gaugeLevel = 235;
        gauge.setSequence(1, true);
    }

    private static void showGameMenu() {
        System.gc();
        menuState = 1;
        setMenu(Midlet.GameMenu);
    }

    private static void enableSound() {
        soundOn = true;
        Midlet.ReplayMusic();
        saveSettings();
    }

    private static void disableSound() {
        Midlet.StopMusic();
        soundOn = false;
        saveSettings();
    }

    /**
     * Writes into the shared menu arrays, so the open menu shows the new label at once. Only the
     * sound slot changes, so reference checks on other entries still match.
     */
    private static void updateSoundLabels() {
        if (soundOn) {
            Midlet.MenuMain[2] = "Sound On";
            Midlet.GameMenu[1] = "Sound On";
        } else {
            Midlet.MenuMain[2] = "Sound Off";
            Midlet.GameMenu[1] = "Sound Off";
        }
    }

    private void showLevelMenu() {
        menuState = 2;
        // Builds one entry per level plus "Back" at the end, so levelCount 3 gives Level 1 to
        // Level 3 and Back. The last index is always treated as Back.
        String[] levels = new String[levelCount + 1];
        for (int index = 0; index < levels.length - 1; index++) {
            levels[index] = new StringBuffer().append("Level ").append(index + 1).toString();
        }
        levels[levels.length - 1] = "Back";
        setMenu(levels);
        refresh();
    }

    private void openScreen(int kind, int arg) {
        inMenu = false;
        Midlet.ReplayMusic();
        menuState = 10;
        if (kind == 0) {
            currentScreen = new GameScene(this, arg, !altMode);
        } else {
            currentScreen = new GameScene2(this);
        }
    }

    private static void clearScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 240, 380);
        graphics.translate(0, 0);
        graphics.fillRect(0, 0, 240, 380);
    }

    /**
     * Returns at once when a paint is already running or the canvas is hidden. painting is cleared
     * on both paths so later paints still run.
     */
    protected final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        if (hidden) {
            painting = false;
            return;
        }
        currentGraphics = graphics;
        // The first frame clears the whole 240x380 area to white before the clip and translate
        // below, so it covers the margins too.
        if (firstFrame) {
            clearScreen(graphics, 16777215);
            firstFrame = false;
        }
        // Clips and translates to the centered 240x320 area so all drawing below uses layout
        // coordinates.
        graphics.setClip(offsetX, offsetY, 240, 320);
        graphics.translate(offsetX, offsetY);
        if (inMenu) {
            drawScreen(graphics);
        } else if (currentScreen != null) {
            if (GameScreen.paused) {
                drawScreen(graphics);
            } else {
                currentScreen.paint(graphics);
            }
        }
        currentGraphics = null;
        painting = false;
    }

    public static void drawBackground(Graphics graphics) {
        graphics.drawImage(backdrop, 120, 160, 3);
        GameScene.drawFrame(0, 0, 240, 320, true, graphics);
    }

    private void drawScreen(Graphics graphics) {
        int y;
        switch (menuState) {
            case 0:
                if (splashImage == null) {
                    if (introImage != null) {
                        clearScreen(graphics, 16777215);
                        graphics.drawImage(introImage, 120, 160, 3);
                    }
                } else {
                    clearScreen(graphics, 16777215);
                    // Anchor 17 is HCENTER|TOP and 33 is HCENTER|BOTTOM. The splash therefore
                    // hangs below the center line and the overlay sits above it.
                    graphics.drawImage(splashImage, 120, 160, 17);
                    graphics.drawImage(splashOverlay, 120, 160, 33);
                }
                return;
            case 1:
            case 2:
                drawBackground(graphics);
                gauge.paintWithOffset(graphics, gaugeLevel, 315, !toggleState, 40);
                // Shows at most seven rows, three on either side of the selection, shifted at the
                // ends. With 10 items, index 1 shows rows 0 to 6 and index 9 shows rows 3 to 9.
                int first = menuIndex - 3;
                int last = menuIndex + 3;
                if (first < 0) {
                    last -= first;
                    first = 0;
                }
                if (last > menuItems.length - 1) {
                    if ((first = menuItems.length - 1 - 6) < 0) {
                        first = 0;
                    }
                    last = menuItems.length - 1;
                }
                for (int k = first; k <= last; k++) {
                    if (k == menuIndex) {
                        selector.paintWithOffset(graphics, 47, 114 + (k - first) * 24 + TextRenderer.lineHeight(101) / 2, true, 10);
                    }
                    drawText(graphics, menuItems[k], 50, 114 + (k - first) * 24 - 1, 20);
                }
                return;
            case 3:
            case 4:
            case 5:
            case 6:
                drawBackground(graphics);
                // Centers the page vertically on y 180; the extra -24 cancels the increment done
                // before each line. For example, 3 lines with line height 20 put the first line at
                // 180 - 34 = 146.
                y = 180 - (TextRenderer.lineHeight(101) + (Midlet.Info[menuState - 3].length - 1) * 24) / 2 - 24;
                for (int k = 0; k < Midlet.Info[menuState - 3].length; k++) {
                    y += 24;
                    drawText(graphics, Midlet.Info[menuState - 3][k], 120, y, 3);
                }
                break;
            case 7:
                drawBackground(graphics);
                TextRenderer.drawString(graphics, "Mishap:", 120, 90, 165, 3, 101);
                TextRenderer.drawString(graphics, "4/6 - move to the right/left", 120, 138, 165, 3, 101);
                TextRenderer.drawString(graphics, "2/8 - move up/down", 120, 186, 165, 3, 101);
                return;
            case 8:
                drawBackground(graphics);
                TextRenderer.drawString(graphics, "Adventure:", 120, 90, 165, 3, 101);
                TextRenderer.drawString(graphics, "4/6 - move to the right/left ", 120, 138, 165, 3, 101);
                TextRenderer.drawString(graphics, "2/8 - move up/down ", 120, 186, 165, 3, 101);
                TextRenderer.drawString(graphics, "1,3,7,9 - move diagonally", 120, 234, 165, 3, 101);
                return;
            case 9:
                drawBackground(graphics);
                TextRenderer.drawString(graphics, "Adventure:", 120, 90, 165, 3, 101);
                for (int k = 0; k < scores.length; k++) {
                    drawText(graphics, String.valueOf(scores[k]), 120, 138 + k * 24 - 1, 3);
                }
                return;
        }
    }

    /**
     * Only valid inside paint, since currentGraphics is null outside it. The fill width is
     * percent*133/100, so 50 gives 66 px. The inner stripes start 1 px in and are 2 px narrower.
     */
    public final void drawProgress(int percent) {
        drawBackground(currentGraphics);
        currentGraphics.drawImage(progressBar, 120, 280, 3);
        currentGraphics.setColor(7482263);
        currentGraphics.fillRect(54, 275, percent * 133 / 100, 11);
        currentGraphics.setColor(13513983);
        currentGraphics.fillRect(55, 276, percent * 133 / 100 - 2, 9);
        currentGraphics.setColor(16727807);
        currentGraphics.fillRect(55, 277, percent * 133 / 100 - 2, 7);
        currentGraphics.setColor(16756223);
        currentGraphics.fillRect(55, 279, percent * 133 / 100 - 2, 2);
        currentGraphics.setColor(16738559);
        currentGraphics.fillRect(55, 281, percent * 133 / 100 - 2, 2);
    }

    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        TextRenderer.drawString(graphics, text, x, y, 230, anchor, 101);
    }

    private static void loadImages() {
        try {
            // The overlay loads first: a paint that sees the splash must find its overlay too.
            splashOverlay = Image.createImage("/240/a");
            splashImage = Image.createImage("/240/l");
            introImage = Image.createImage("/240/o");
            backdrop = Image.createImage("/240/m");
            curveImage = Image.createImage("/curve.png");
            progressBar = Image.createImage("/240/load");
            spriteSets = loadSpriteSets("/240/sp1", null, new int[] { GameScene.KIND_2, GameScene.KIND_12 });
            selector = new FrameAnimator(spriteSets[GameScene.KIND_12], 0, 0);
            gauge = new FrameAnimator(spriteSets[GameScene.KIND_2], 0, 0);
        } catch (Exception ex) {
        }
    }

    /**
     * The resource starts with an int entry count, then one int byte length per entry, then the
     * entries back to back. Only entries listed in indices are decoded and the rest are skipped by
     * length, so the stream is read once, front to back. Entries not requested stay null.
     */
    public static final Image[] loadFrames(byte[] indices, String path) {
        try {
            DataInputStream stream = new DataInputStream(Midlet.class.getResourceAsStream(path));
            int count = stream.readInt();
            int[] sizes = new int[count];
            Image[] images = new Image[count];
            boolean[] wanted = new boolean[count];
            for (int i = 0; i < indices.length; i++) {
                wanted[indices[i]] = true;
            }
            for (int i = 0; i < count; i++) {
                sizes[i] = stream.readInt();
            }
            for (int i = 0; i < count; i++) {
                if (!wanted[i]) {
                    stream.skip(sizes[i]);
                } else {
                    byte[] data = new byte[sizes[i]];
                    stream.readFully(data);
                    images[i] = Image.createImage(data, 0, data.length);
                    // Frame loading fills the first half of the progress range. For example, entry
                    // 4 with 4 requested indices gives 4*100/4/2 = 50.
                    GameScene2.loadProgress = i * 100 / indices.length / 2;
                    instance.refresh();
                }
            }
            stream.close();
            System.gc();
            return images;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Uses the same layout as loadFrames, but the entries are sprite sets. A passed-in array is
     * filled in place, so ids already loaded and duplicate ids in wanted are read once. When
     * nothing is missing, the offset table is not read at all.
     */
    public static final FrameSet[] loadSpriteSets(String path, FrameSet[] sets, int[] wanted) {
        int loaded = 0;
        try {
            DataInputStream stream = new DataInputStream(Midlet.class.getResourceAsStream(path));
            int count = stream.readInt();
            if (sets == null) {
                sets = new FrameSet[count];
            }
            boolean[] wantedFlags = new boolean[count];
            boolean allPresent = true;
            for (int i = 0; i < wanted.length; i++) {
                int id = wanted[i];
                if (!wantedFlags[id] && sets[id] == null) {
                    wantedFlags[id] = true;
                    allPresent = false;
                }
            }
            if (!allPresent) {
                int[] offsets = new int[count];
                for (int i = 0; i < count; i++) {
                    offsets[i] = stream.readInt();
                }
                for (int i = 0; i < count; i++) {
                    if (!wantedFlags[i]) {
                        stream.skip(offsets[i]);
                    } else {
                        loaded++;
                        sets[i] = readSpriteSet(stream);
                        // Sprite loading fills the second half of the progress range. One of two
                        // wanted sets gives 50 + 100/2/2 = 75, and two of two give 100.
                        GameScene2.loadProgress = 50 + loaded * 100 / wanted.length / 2;
                        instance.refresh();
                    }
                }
            }
            stream.close();
        } catch (IOException ex) {
        }
        return sets;
    }

    /**
     * Reads one sprite set in this order: a short frame width, a short frame height and a byte
     * sequence count. Then one int per sequence for addSequence, and per sequence a byte length
     * followed by that many frame indices. Last come an int byte count and the encoded strip
     * image. A failed read throws to the caller.
     */
    private static FrameSet readSpriteSet(DataInputStream stream) throws IOException {
        short frameWidth = stream.readShort();
        short frameHeight = stream.readShort();
        byte sequenceCount = stream.readByte();
        FrameSet frameSet = new FrameSet(sequenceCount);
        int[] speeds = new int[sequenceCount];
        for (int i = 0; i < sequenceCount; i++) {
            speeds[i] = stream.readInt();
        }
        byte[][] sequences = new byte[sequenceCount][];
        for (int i = 0; i < sequenceCount; i++) {
            byte length = stream.readByte();
            sequences[i] = new byte[length];
            for (int j = 0; j < length; j++) {
                sequences[i][j] = stream.readByte();
            }
        }
        byte[] data = new byte[stream.readInt()];
        stream.readFully(data);
        Image strip = Image.createImage(data, 0, data.length);
        // The strip is cut into frames of the first short's width, and a leftover narrower
        // than a frame is dropped. For example, a 100 px strip at width 24 gives 4 frames.
        int frameCount = strip.getWidth() / frameWidth;
        Image[] frames = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
            Image frame = Image.createImage(frameWidth, frameHeight);
            frame.getGraphics().drawImage(strip, -(i * frameWidth), 0, 20);
            int[] pixels = new int[frameWidth * frameHeight];
            frame.getRGB(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            // The top-left pixel's color is the key color. Every pixel matching it becomes
            // fully transparent before the frame is rebuilt with alpha.
            int keyColor = pixels[0];
            for (int j = 0; j < pixels.length; j++) {
                if (pixels[j] == keyColor) {
                    pixels[j] = 0;
                }
            }
            frames[i] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
            System.gc();
        }
        for (int i = 0; i < sequenceCount; i++) {
            Image[] sequence = new Image[sequences[i].length];
            for (int j = 0; j < sequence.length; j++) {
                // Sequences hold references into the shared frame array, so a frame used by
                // several sequences is decoded once.
                sequence[j] = frames[sequences[i][j]];
            }
            frameSet.addSequence(sequence, speeds[i]);
        }
        return frameSet;
    }

    public final void showNotify() {
        hidden = false;
    }

    public final void hideNotify() {
        hidden = true;
    }

    @Override
    public final void keyPressed(int keyCode) {
        // keyAction keeps only the latest press and is cleared after each frame. keyMask keeps
        // every held key until it is released.
        keyAction = keyToAction(keyCode);
        keyMask |= keyAction;
    }

    @Override
    public final void keyReleased(int keyCode) {
        keyMask &= ~keyToAction(keyCode);
    }

    // Maps a key code to the game's action bit flag.
    private int keyToAction(int keyCode) {
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
        // Game actions UP, LEFT, RIGHT, DOWN and FIRE are checked first. A number key that the
        // device maps to a game action therefore returns that action's bit, not its digit bit.
        switch (gameAction) {
            case 1:
                return 1;
            case 2:
                return 8;
            case 5:
                return 2;
            case 6:
                return 4;
            case 8:
                return 64;
        }
        // Otherwise the raw code decides. -6/-7 and 21/22 are the soft keys, 35 is '#', 42 is '*',
        // and 48 to 57 are the digits 0 to 9, each with its own bit.
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
                return 256;
            case -21:
            case -6:
            case 21:
                return 128;
            case 35:
                return 32;
            case 42:
                return 16;
            case 48:
                return 262144;
            case 49:
                return 512;
            case 50:
                return 1024;
            case 51:
                return 2048;
            case 52:
                return 4096;
            case 53:
                return 8192;
            case 54:
                return 16384;
            case 55:
                return 32768;
            case 56:
                return 65536;
            case 57:
                return 131072;
            default:
                return 0;
        }
    }

    @Override
    protected final void pointerPressed(int x, int y) {
        pointer.onEvent(x, y, (byte) 1);
    }

    @Override
    protected final void pointerDragged(int x, int y) {
        pointer.onEvent(x, y, (byte) 3);
    }

    @Override
    protected final void pointerReleased(int x, int y) {
        pointer.onEvent(x, y, (byte) 2);
    }

    private void handlePointer(int x, int y) {
        // The hit area is x 50 to 100, with one 24 px row per item starting at y 114. The first
        // tap on a row selects it, and a tap on the already selected row activates it.
        if (x >= 50 && x <= 100 && y >= 114 && y < 114 + menuItems.length * 24) {
            if (menuIndex == (y - 114) / 24) {
                if (menuState == 1) {
                    if (currentScreen != null) {
                        if (menuItems[menuIndex] == Midlet.GameMenu[0]) {
                            currentScreen.setPaused(false);
                            Midlet.ReplayMusic();
                        } else if (menuItems[menuIndex] == Midlet.GameMenu[2]) {
                            menuState = 7;
                        } else if (menuItems[menuIndex] == Midlet.GameMenu[3]) {
                            GameScreen.finished = true;
                        }
                        if (pointer.hasEvent() && pointer.getKind() == 2 && pointer.getX() > 0 && pointer.getX() < 50 && pointer.getY() > 290 && pointer.getY() < 320) {
                            currentScreen.setPaused(false);
                            Midlet.ReplayMusic();
                        }
                    } else {
                        if (menuItems[menuIndex] == Midlet.MenuMain[0]) {
                            showLevelMenu();
                        } else if (menuItems[menuIndex] == Midlet.MenuMain[1]) {
                            openScreen(1, 0);
                        } else if (menuItems[menuIndex] == Midlet.MenuMain[3]) {
                            menuState = 7;
                        } else if (menuItems[menuIndex] == Midlet.MenuMain[4]) {
                            menuState = 9;
                            loadScores();
                        } else if (menuItems[menuIndex] == Midlet.MenuMain[5]) {
                            menuState = 3;
                        } else if (menuItems[menuIndex] == Midlet.MenuMain[6]) {
                            Midlet.StopMusic();
                            Midlet.quitApp();
                        }
                    }
                    // The sound entry is checked by text for both menus, since its label changes.
                    if (menuItems[menuIndex].equals("Sound On")) {
                        disableSound();
                        updateSoundLabels();
                        return;
                    }
                    if (menuItems[menuIndex].equals("Sound Off")) {
                        enableSound();
                        updateSoundLabels();
                        return;
                    }
                } else if (menuState == 2) {
                    if (menuIndex == menuItems.length - 1) {
                        showMainMenu();
                        menuIndex = 0;
                    } else {
                        openScreen(0, menuIndex);
                    }
                }
            } else {
                menuIndex = (y - 114) / 24;
            }
        }
    }

    private static void resetSettings() {
        soundOn = true;
        try {
            saveSettings();
        } catch (Exception ex) {
        }
    }

    private static void resetLevels() {
        altMode = false;
        levelCount = 1;
        try {
            saveLevels();
        } catch (Exception ex) {
        }
    }

    private static void resetScores() {
        scores = new int[] { 0, 0, 0, 0, 0, 0 };
        try {
            saveScores();
        } catch (Exception ex) {
        }
    }

    private static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("NMSETTINGS", false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream stream1;
            soundOn = (stream1 = new DataInputStream(stream)).readBoolean();
            stream1.close();
            stream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            resetSettings();
        }
    }

    private static void loadLevels() {
        try {
            RecordStore store = RecordStore.openRecordStore("NMTYPE1", false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream stream1;
            altMode = (stream1 = new DataInputStream(stream)).readBoolean();
            levelCount = stream1.readInt();
            stream1.close();
            stream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            resetLevels();
        }
    }

    private static void loadScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("NMTYPE2", false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream stream1 = new DataInputStream(stream);
            for (int i = 0; i < scores.length; i++) {
                scores[i] = stream1.readInt();
            }
            stream1.close();
            stream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            resetScores();
        }
    }

    private static void saveSettings() {
        try {
            RecordStore store;
            // A store that already holds a record is deleted and recreated. The new record is then
            // the first in a fresh store, which loadSettings reads as record 1, and run finds
            // exactly one record.
            if ((store = RecordStore.openRecordStore("NMSETTINGS", false)).getNumRecords() > 0) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore("NMSETTINGS");
                store = RecordStore.openRecordStore("NMSETTINGS", true);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1;
            (stream1 = new DataOutputStream(stream)).writeBoolean(soundOn);
            stream1.flush();
            byte[] bs = stream.toByteArray();
            store.addRecord(bs, 0, bs.length);
            stream1.close();
            stream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static void saveLevels() {
        try {
            RecordStore store;
            // Same delete-and-recreate as saveSettings, so loadLevels can read the single record
            // as id 1.
            if ((store = RecordStore.openRecordStore("NMTYPE1", false)).getNumRecords() > 0) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore("NMTYPE1");
                store = RecordStore.openRecordStore("NMTYPE1", true);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1;
            (stream1 = new DataOutputStream(stream)).writeBoolean(altMode);
            stream1.writeInt(levelCount);
            stream1.flush();
            byte[] bs = stream.toByteArray();
            store.addRecord(bs, 0, bs.length);
            stream1.close();
            stream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static void saveScores() {
        try {
            RecordStore store;
            // Same delete-and-recreate as saveSettings, so loadScores can read the single record
            // as id 1.
            if ((store = RecordStore.openRecordStore("NMTYPE2", false)).getNumRecords() > 0) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore("NMTYPE2");
                store = RecordStore.openRecordStore("NMTYPE2", true);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1 = new DataOutputStream(stream);
            for (int i = 0; i < scores.length; i++) {
                stream1.writeInt(scores[i]);
            }
            stream1.flush();
            byte[] bs = stream.toByteArray();
            store.addRecord(bs, 0, bs.length);
            stream1.close();
            stream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
