package app;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: one run of the real app.Midlet under org.microemu.app.Headless (240x320), in a
 * class loader of its own, so that a second run is a restart with fresh classes over the same
 * record stores (kept as files under the phone's home folder).
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

    final File home;
    private URLClassLoader loader;
    private Object canvas;
    private Thread gameLoop;
    private Object dispatcher;
    private Object paintLock;
    /** How often the licence check has ended the MIDlet in this run. */
    volatile int checks;

    Phone() throws Exception {
        home = Files.createTempDirectory("phone").toFile();
    }

    Phone start() throws Exception {
        launch();
        waitFor("the main menu", () -> get("MainCanvas", "instance") != null && menuState() == 1, 10000);
        canvas = get("MainCanvas", "instance");
        dispatcher = field(field(canvas, "currentDisplay"), "eventDispatcher");
        paintLock = field(dispatcher, "serviceRepaintsLock");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != gameLoop && isGameLoop(thread)) {
                gameLoop = thread;
            }
        }
        Thread keeper = new Thread(this::keepDisplayServed, "display keeper");
        keeper.setDaemon(true);
        keeper.start();
        return this;
    }

    /**
     * The licence check ends the MIDlet (Device always answers 1), and the emulator then stops the
     * display's event dispatcher, so the game loop, which goes on, would wait for its next repaint
     * for ever. Tests run behind the check: this restarts the dispatcher whenever it has stopped.
     */
    private void keepDisplayServed() {
        try {
            while (true) {
                if ((Boolean) field(dispatcher, "cancelled")) {
                    checks++;
                    setField(dispatcher, "cancelled", false);
                    new Thread((Runnable) dispatcher, "event dispatcher").start();
                }
                Thread.sleep(20);
            }
        } catch (Exception stopped) {
        }
    }

    /** Starts the MIDlet and returns at once, while it shows its splash. */
    void launch() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home.getPath());
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) new String[] {
            "--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320", "app.Midlet" });
    }

    /** The MIDlet that the emulator runs now: app.Midlet, or its launcher once the game has ended. */
    String currentMidlet() throws Exception {
        return loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null).getClass().getName();
    }

    /** Ends this run's game loop, as switching the phone off would. */
    @SuppressWarnings("deprecation")
    void stop() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && (thread.getContextClassLoader() == loader || isGameLoop(thread))) {
                try {
                    thread.stop();
                } catch (UnsupportedOperationException newerJava) {
                }
            }
        }
    }

    private boolean isGameLoop(Thread thread) {
        for (StackTraceElement element : thread.getStackTrace()) {
            if (element.getClassName().equals("app.MainCanvas") && element.getMethodName().equals("run")) {
                return true;
            }
        }
        return false;
    }

    /** Restarts between two frames, so that no save of the game is cut off halfway. */
    Phone restart() throws Exception {
        atFrameEnd(0, this::stop);
        return start();
    }

    /**
     * Runs the action between two frames: while the game loop waits for the paint that ends a
     * frame later than the given one (0: any frame), and returns that frame's time. The frame has
     * then read and cleared its key (MainCanvas keeps one key a frame, so a press made while a
     * frame runs may be lost), and the next frame sees all of what the action changed. While this
     * holds the display's repaint lock, the loop stops at its next paint; a paint that a frame
     * asks for midway, while it loads, is let through.
     */
    long atFrameEnd(long after, Action action) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            synchronized (paintLock) {
                String waiter;
                while ((waiter = paintWaiter()) == null && System.currentTimeMillis() < end) {
                    Thread.sleep(1);
                }
                long frame = (Long) get("MainCanvas", "frameTime");
                if (frame != after && "run".equals(waiter)) {
                    action.run();
                    return frame;
                }
            }
            Thread.sleep(2);
        }
        throw new AssertionError("timed out waiting for the end of a frame");
    }

    /** The MainCanvas method whose refresh the game loop waits in for a paint ("run" at a frame's end), or null. */
    private String paintWaiter() {
        StackTraceElement[] stack = gameLoop.getStackTrace();
        Thread.State state = gameLoop.getState();
        boolean inServiceRepaints = false;
        for (int i = 0; i + 1 < stack.length; i++) {
            inServiceRepaints |= stack[i].getClassName().endsWith(".EventDispatcher") && stack[i].getMethodName().equals("serviceRepaints");
            if (inServiceRepaints && stack[i].getClassName().equals("app.MainCanvas") && stack[i].getMethodName().equals("refresh")) {
                return state == Thread.State.WAITING || state == Thread.State.BLOCKED ? stack[i + 1].getMethodName() : null;
            }
        }
        return null;
    }

    /** Takes the first action at the end of a frame and the second one as many 80-ms frames later. */
    long hold(Action down, long millis, Action up) throws Exception {
        long frame = atFrameEnd(0, down);
        for (long i = millis / 80; i > 1; i--) {
            frame = atFrameEnd(frame, () -> { });
        }
        return atFrameEnd(frame, up);
    }

    /** Takes the action between two frames and returns once the next frame, which sees it, is over. */
    void betweenFrames(Action action) throws Exception {
        atFrameEnd(atFrameEnd(0, action), () -> { });
    }

    /** A press that one frame sees; it returns once that frame is over. */
    void press(int keyCode) throws Exception {
        hold(keyCode, 80);
    }

    /** Holds a key down for the given time at the game's pace. */
    void hold(int keyCode, long millis) throws Exception {
        hold(() -> call(canvas, "keyPressed", keyCode), millis, () -> call(canvas, "keyReleased", keyCode));
    }

    /** A touch that one frame sees, then its release, which the next frame sees; returns after both. */
    void tap(int x, int y) throws Exception {
        atFrameEnd(hold(() -> call(canvas, "pointerPressed", x, y), 80, () -> call(canvas, "pointerReleased", x, y)), () -> { });
    }

    void touch(String kind, int x, int y) throws Exception {
        call(canvas, "pointer" + kind, x, y);
    }

    int menuState() {
        return (Integer) get("MainCanvas", "menuState");
    }

    String[] menu() {
        return (String[]) get("MainCanvas", "menuItems");
    }

    int menuIndex() {
        return (Integer) get("MainCanvas", "menuIndex");
    }

    Object screen() {
        return get("MainCanvas", "currentScreen");
    }

    /** Selects the main menu entry by moving down from the top, then opens it. */
    void open(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    Object get(String className, String name) {
        try {
            Field field = loader.loadClass("app." + className).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    void set(String className, String name, Object value) throws Exception {
        Field field = loader.loadClass("app." + className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object field(Object target, String name) {
        try {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException next) {
                }
            }
            throw new NoSuchFieldException(name);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static void setField(Object target, String name, Object value) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException next) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    interface Action {
        void run() throws Exception;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
