package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PauseTest {
    private static final String[] GAME_MENU = { "Continue", "Sound On", "Help", "Quit" };

    private Phone phone;

    @After
    public void switchOff() {
        if (phone != null) {
            phone.stop();
        }
    }

    private boolean paused() {
        return (Boolean) phone.get("GameScreen", "paused");
    }

    private void tapRow(int row) throws Exception {
        phone.tap(70, 114 + row * 24 + 8);
    }

    @Test
    public void adventurePausesContinuesWithSoundHelpAndQuits() throws Exception {
        phone = new Phone().start();
        phone.open(1);
        Phone.waitFor("the board", () -> (Integer) phone.get("GameScene2", "state") == 2, 10000);
        Object scene = phone.screen();
        Phone.setField(scene, "score", 40);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(paused());
        assertEquals(7, phone.get("GameScene2", "state"));
        assertArrayEquals(GAME_MENU, phone.menu());

        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("Sound Off", phone.menu()[1]);
        assertEquals(false, phone.get("MainCanvas", "soundOn"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(7, phone.menuState());
        phone.press(Phone.FIRE);
        assertEquals(8, phone.menuState());
        phone.press(Phone.FIRE);
        assertEquals(1, phone.menuState());
        assertSame(phone.get("Midlet", "GameMenu"), phone.menu());

        phone.press(Phone.FIRE);
        assertTrue(!paused());
        assertEquals(2, phone.get("GameScene2", "state"));
        assertSame(scene, phone.screen());
        assertEquals(40, Phone.field(scene, "score"));

        phone.press('#');
        assertTrue(paused());
        tapRow(3);
        tapRow(3);
        Phone.waitFor("the main menu", () -> phone.screen() == null && phone.menuState() == 1, 2000);
        assertEquals("Mishap", phone.menu()[0]);

        phone.open(1);
        Phone.waitFor("a new board", () -> (Integer) phone.get("GameScene2", "state") == 2, 10000);
        assertNotSame(scene, phone.screen());
        assertEquals(0, Phone.field(phone.screen(), "score"));
        assertTrue(!paused());
    }

    @Test
    public void mishapPausesContinuesWhereItStoodAndQuits() throws Exception {
        phone = new Phone().start();
        phone.open(0);
        phone.press(Phone.FIRE);
        Object scene = phone.screen();
        Phone.waitFor("the level", () -> (Integer) Phone.field(scene, "phase") == 1, 10000);
        phone.press('5');
        phone.press('5');
        phone.hold(Phone.RIGHT, 400);
        phone.press('#');
        assertTrue(paused());
        Object hero = Phone.field(scene, "hero");
        Object enemy = ((Object[]) Phone.field(scene, "enemies"))[0];
        int heroX = (Integer) Phone.field(Phone.field(hero, "area"), "x");
        int enemyX = (Integer) Phone.field(Phone.field(enemy, "area"), "x");
        Thread.sleep(600);
        assertEquals("nothing moves while paused", enemyX, Phone.field(Phone.field(enemy, "area"), "x"));
        tapRow(0);
        assertTrue(!paused());
        assertEquals(heroX, Phone.field(Phone.field(hero, "area"), "x"));
        Thread.sleep(300);
        assertTrue("the game goes on", enemyX != (Integer) Phone.field(Phone.field(enemy, "area"), "x"));

        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> phone.screen() == null && phone.menuState() == 1, 2000);
        phone.open(0);
        phone.press(Phone.FIRE);
        Phone.waitFor("the level from its start", () -> phone.screen() != null && phone.screen() != scene
            && (Integer) Phone.field(phone.screen(), "phase") == 1, 10000);
        assertTrue((Boolean) Phone.field(phone.screen(), "showingDialog"));
        assertTrue(!paused());
    }
}
