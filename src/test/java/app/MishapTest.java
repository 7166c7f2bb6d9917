package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MishapTest {
    private Phone phone;
    private Object scene;

    @After
    public void switchOff() {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Opens the level from the level menu (counting from 1) and waits for its opening dialogs. */
    private void openLevel(int level) throws Exception {
        phone.open(0);
        for (int i = 1; i < level; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        scene = phone.screen();
        waitForLevel(level);
    }

    private void waitForLevel(int level) throws Exception {
        Phone.waitFor("level " + level, () -> phase() == 1 && (Integer) Phone.field(scene, "level") == level - 1, 10000);
        assertEquals(100, Phone.field(scene, "loadProgress"));
        assertTrue(phone.checks > 0);
    }

    private void dismissDialogs() throws Exception {
        Phone.waitFor("the first objective", () -> {
            if ((Boolean) Phone.field(scene, "showingDialog") && Phone.field(scene, "dialogs") != null) {
                phone.press('5');
            }
            return !(Boolean) Phone.field(scene, "showingDialog");
        }, 10000);
    }

    private int phase() {
        return (Integer) Phone.field(scene, "phase");
    }

    private Object hero() {
        return Phone.field(scene, "hero");
    }

    private Object[] enemies() {
        return (Object[]) Phone.field(scene, "enemies");
    }

    private static int x(Object actor) {
        return (Integer) Phone.field(Phone.field(actor, "area"), "x");
    }

    private static int y(Object actor) {
        return (Integer) Phone.field(Phone.field(actor, "area"), "y");
    }

    private void teleport(int x, int y) throws Exception {
        Object hero = hero();
        phone.betweenFrames(() -> Phone.call(hero, "moveBy", x - x(hero), y - y(hero)));
    }

    private void freezeEnemies(long millis) throws Exception {
        phone.betweenFrames(() -> {
            for (Object enemy : enemies()) {
                Phone.setField(enemy, "stunLeft", millis);
            }
        });
    }

    private Object pickup() throws Exception {
        for (Object object : (Object[]) Phone.field(scene, "activeObjects")) {
            if (object != null && (Boolean) Phone.call(object, "countsAsSpawn")) {
                return object;
            }
        }
        return null;
    }

    private int objective() {
        return (Integer) Phone.field(scene, "objectiveIndex");
    }

    @Test
    public void levelPlaysDialogsWalkingCameraCollisionChaseMarkersAndPickups() throws Exception {
        phone = new Phone().start();
        openLevel(1);
        assertTrue((Boolean) Phone.field(scene, "showingDialog"));
        phone.press('5');
        assertEquals(1, Phone.field(scene, "dialogIndex"));
        phone.tap(120, 270);
        Phone.waitFor("the first objective", () -> Phone.field(scene, "targetRect") != null, 2000);
        assertNotEquals("the enemy off the screen has a marker", -1, ((int[]) Phone.field(scene, "indicatorData"))[0]);
        freezeEnemies(60000);
        phone.betweenFrames(() -> Phone.setField(hero(), "inFront", true));
        phone.betweenFrames(() -> {
            int drawn = (Integer) Phone.field(scene, "drawCount");
            assertTrue(drawn > 1);
            assertSame("a front actor is drawn last", hero(), ((Object[]) Phone.field(scene, "drawQueue"))[drawn - 1]);
        });

        int startX = x(hero());
        phone.hold(Phone.RIGHT, 1200);
        assertTrue(x(hero()) > startX + 60);
        Phone.waitFor("the camera to follow", () -> (Integer) Phone.field(Phone.field(scene, "camera"), "x") > 0, 2000);
        phone.hold('4', 2500);
        assertEquals("the play area's edge", 20, x(hero()));

        teleport(80, 152);
        phone.hold(Phone.RIGHT, 500);
        assertEquals("a prop blocks the way", 110 - 7, x(hero()));

        teleport(100, 300);
        int heroScreenX = 100 - (Integer) Phone.field(Phone.field(scene, "camera"), "x");
        phone.hold(() -> phone.touch("Pressed", heroScreenX + 100, 300), 600, () -> phone.touch("Released", heroScreenX + 100, 300));
        assertTrue("the hero walks towards a held touch", x(hero()) > 140);

        Object[] active = (Object[]) Phone.field(scene, "activeObjects");
        Phone.waitFor("a pickup (the walk may have taken the first one)", () -> pickup() != null, 12000);
        Object pickup = pickup();
        freezeEnemies(0);
        teleport(x(pickup) - 12, y(pickup));
        int spawned = (Integer) Phone.field(scene, "activeSpawned");
        phone.hold(Phone.RIGHT, 300);
        assertTrue((Boolean) Phone.call(pickup, "isFinished"));
        for (Object object : active) {
            assertNotEquals("the pickup is collected", pickup, object);
        }
        assertEquals(spawned - 1, Phone.field(scene, "activeSpawned"));

        Object enemy = enemies()[0];
        int distance = Math.abs(x(enemy) - x(hero())) + Math.abs(y(enemy) - y(hero()));
        Thread.sleep(500);
        assertTrue("the enemy chases", Math.abs(x(enemy) - x(hero())) + Math.abs(y(enemy) - y(hero())) < distance);
    }

    @Test
    public void objectivesOfEveryTypeWinLevelsAndUnlockTheNext() throws Exception {
        phone = new Phone().start();
        openLevel(1);
        dismissDialogs();
        freezeEnemies(60000);
        Object target = Phone.field(scene, "targetRect");
        assertEquals("the marker's place", 380, Phone.field(target, "x"));
        teleport(366, 340);
        phone.hold(Phone.RIGHT, 300);
        assertEquals("type 1: the place is reached", 1, objective());
        assertNull(Phone.field(scene, "targetRect"));
        assertNotNull("the next objective's dialog", Phone.field(scene, "dialogs"));

        teleport(330, 355);
        phone.hold(Phone.LEFT, 1800);
        Phone.waitFor("type 2: both items collected, the level won", () -> phase() == 2, 2000);
        assertEquals(2, phone.get("MainCanvas", "levelCount"));

        phone.press('5');
        waitForLevel(2);
        dismissDialogs();
        freezeEnemies(60000);
        assertEquals(0, objective());
        Thread.sleep(5000);
        assertEquals("type 0: not yet", 0, objective());
        Phone.waitFor("type 0: held out for 10 s", () -> objective() == 1, 7000);
        teleport(190, 292);
        Thread.sleep(300);
        assertEquals(1, objective());
        teleport(322, 102);
        Phone.waitFor("type 3: both stones visited, the level won", () -> phase() == 2, 2000);
        assertEquals(3, phone.get("MainCanvas", "levelCount"));

        phone.restart();
        phone.open(0);
        assertArrayEquals(new String[] { "Level 1", "Level 2", "Level 3", "Back" }, phone.menu());
    }

    @Test
    public void caughtHeroLosesAndRestartsWithStunBonus() throws Exception {
        phone = new Phone().start();
        openLevel(1);
        dismissDialogs();
        freezeEnemies(8000);
        phone.hold(Phone.RIGHT, 400);
        Thread.sleep(7500);
        Object enemy = enemies()[0];
        teleport(x(enemy), y(enemy));
        Phone.waitFor("the caught animation", () -> (Boolean) Phone.field(scene, "waitingForEnd"), 2000);
        assertFalse((Boolean) Phone.call(hero(), "isAttacking"));
        Phone.waitFor("Lose!", () -> phase() == 3, 3000);

        phone.press('5');
        Phone.waitFor("the restart", () -> phase() == 1, 2000);
        assertEquals("hard mode's stun bonus", 1, Phone.field(scene, "bonusLevel"));
        assertEquals(40, x(hero()));
        assertEquals(360, y(hero()));
        assertEquals(420, x(enemy));
        assertTrue("the enemy is stunned", (Long) Phone.field(enemy, "stunLeft") > 0);
        assertEquals(0, objective());
        assertNotNull(Phone.field(scene, "targetRect"));
    }

    @Test
    public void lastLevelLeadsToTheChosenEndingAndBackToTheMenu() throws Exception {
        phone = new Phone().start();
        phone.set("MainCanvas", "levelCount", 10);
        phone.open(0);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        scene = phone.screen();
        waitForLevel(10);
        dismissDialogs();
        freezeEnemies(60000);
        Phone.waitFor("the time objective", () -> objective() == 1, 12000);
        teleport(190, 292);
        Thread.sleep(200);
        teleport(322, 102);
        Phone.waitFor("the stones", () -> objective() == 2, 2000);
        teleport(390, 340);
        Phone.waitFor("Win!", () -> phase() == 2, 2000);

        phone.press('5');
        Phone.waitFor("the ending menu", () -> phase() == 4, 2000);
        assertEquals(true, phone.get("MainCanvas", "altMode"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(2, Phone.field(scene, "menuIndex"));
        phone.press(Phone.UP);
        assertEquals(1, Phone.field(scene, "menuIndex"));
        int lineHeight = (Integer) scene.getClass().getClassLoader().loadClass("app.TextRenderer").getMethod("lineHeight", int.class).invoke(null, 101);
        int thirdRow = 237 + 4 * lineHeight + lineHeight / 2;
        phone.tap(60, thirdRow);
        assertEquals(2, Phone.field(scene, "menuIndex"));
        phone.tap(60, thirdRow);
        assertEquals(5, phase());
        assertNotNull(Phone.field(scene, "endingImage"));
        assertTrue("the third ending", ((String[]) Phone.field(scene, "endingLines"))[0].startsWith("Maria, Greg"));
        phone.press('5');
        Phone.waitFor("the main menu", () -> phone.menuState() == 1 && phone.screen() == null, 2000);

        phone.restart();
        assertEquals(true, phone.get("MainCanvas", "altMode"));
    }
}
