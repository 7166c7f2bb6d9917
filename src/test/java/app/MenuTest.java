package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private static final String[] MAIN = { "Mishap", "Adventure", "Sound On", "Help", "Scores", "About", "Exit" };

    private Phone phone;

    @After
    public void switchOff() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startShowsSplashThenIntroThenMenuWithGauge() throws Exception {
        phone = new Phone();
        phone.launch();
        Phone.waitFor("the splash", () -> phone.get("MainCanvas", "instance") != null && phone.get("MainCanvas", "splashImage") != null, 5000);
        assertEquals(0, phone.menuState());
        Phone.waitFor("the intro", () -> phone.get("MainCanvas", "splashImage") == null, 3000);
        assertNotNull(phone.get("MainCanvas", "introImage"));
        Phone.waitFor("the main menu", () -> phone.menuState() == 1, 3000);
        assertNull(phone.get("MainCanvas", "introImage"));
        assertArrayEquals(MAIN, phone.menu());
        Object canvas = phone.get("MainCanvas", "instance");
        assertEquals(235, Phone.field(canvas, "gaugeLevel"));
        Phone.waitFor("the gauge to come in", () -> (Integer) Phone.field(canvas, "gaugeLevel") == 185, 15000);
        Phone.waitFor("the gauge to go again", () -> (Integer) Phone.field(canvas, "gaugeLevel") == 235, 15000);
    }

    @Test
    public void keysMoveWrapAndOpenAndTapsSelectThenOpen() throws Exception {
        phone = new Phone().start();
        phone.press(Phone.UP);
        assertEquals(6, phone.menuIndex());
        phone.press(Phone.DOWN);
        assertEquals(0, phone.menuIndex());
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press('5');
        assertEquals("help opens with 5", 7, phone.menuState());
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.menuState());

        phone.tap(70, 114 + 5 * 24 + 8);
        assertEquals("a tap selects the row", 5, phone.menuIndex());
        phone.tap(70, 114 + 7 * 24);
        assertEquals("a tap just below the last row", 5, phone.menuIndex());
        assertEquals(1, phone.menuState());
        phone.tap(70, 114 + 5 * 24 + 8);
        assertEquals("a tap on the selected row opens it", 3, phone.menuState());
    }

    @Test
    public void soundEntryFlipsAndIsKeptAfterRestart() throws Exception {
        phone = new Phone().start();
        phone.open(2);
        assertEquals("Sound Off", phone.menu()[2]);
        assertEquals(false, phone.get("MainCanvas", "soundOn"));
        assertEquals("Sound Off", ((String[]) phone.get("Midlet", "GameMenu"))[1]);
        phone.restart();
        assertEquals("Sound Off", phone.menu()[2]);
        phone.open(2);
        assertEquals("Sound On", phone.menu()[2]);
        assertEquals(true, phone.get("MainCanvas", "soundOn"));
    }

    @Test
    public void helpShowsBothControlsPagesThenMenu() throws Exception {
        phone = new Phone().start();
        phone.open(3);
        assertEquals(7, phone.menuState());
        phone.press(Phone.FIRE);
        assertEquals(8, phone.menuState());
        phone.press(Phone.FIRE);
        assertEquals(1, phone.menuState());
        assertArrayEquals(MAIN, phone.menu());
    }

    @Test
    public void aboutStepsThroughFourPagesThenMenu() throws Exception {
        phone = new Phone().start();
        assertEquals(4, ((String[][]) phone.get("Midlet", "Info")).length);
        phone.open(5);
        for (int page = 3; page <= 6; page++) {
            assertEquals(page, phone.menuState());
            phone.press(Phone.FIRE);
        }
        assertEquals(1, phone.menuState());
    }

    @Test
    public void scoresShowSixZerosOnNewStoreThenMenu() throws Exception {
        phone = new Phone().start();
        phone.open(4);
        assertEquals(9, phone.menuState());
        assertArrayEquals(new int[6], (int[]) phone.get("MainCanvas", "scores"));
        phone.tap(120, 200);
        assertEquals(1, phone.menuState());
    }

    @Test
    public void levelMenuListsUnlockedLevelsAndBack() throws Exception {
        phone = new Phone().start();
        phone.open(0);
        assertEquals(2, phone.menuState());
        assertArrayEquals(new String[] { "Level 1", "Back" }, phone.menu());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.menuState());
        assertArrayEquals(MAIN, phone.menu());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone = new Phone().start();
        assertEquals("app.Midlet", phone.currentMidlet());
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        Phone.waitFor("the launcher", () -> !phone.currentMidlet().equals("app.Midlet"), 3000);
        assertNull(phone.get("Midlet", "music"));
    }
}
