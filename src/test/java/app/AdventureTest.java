/*
 * Drives the Adventure game through the Phone harness, reading and writing private game fields by
 * name. The tests check paths, pieces, scoring, rounds and the end of a game. openBoard opens main
 * menu choice 1 and waits for state 2, which these tests treat as the board waiting for input.
 * arrange rebuilds the board inside betweenFrames, so the game thread never sees a half-built
 * layout. Each test runs on its own phone, which switchOff stops afterwards.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class AdventureTest {
    private Phone phone;
    private Object scene;
    private Object[][] cells;

    @After
    public void switchOff() {
        if (phone != null) {
            phone.stop();
        }
    }

    private void openBoard() throws Exception {
        phone = new Phone().start();
        phone.open(1);
        Phone.waitFor("the board", () -> (Integer) phone.get("GameScene2", "state") == 2, 10000);
        scene = phone.screen();
        cells = (Object[][]) Phone.field(scene, "cells");
    }

    private int state() {
        return (Integer) phone.get("GameScene2", "state");
    }

    private Object hero() {
        return Phone.field(scene, "hero");
    }

    private int[] heroCell() {
        return (int[]) Phone.field(hero(), "cellPos");
    }

    private Object occupant(int row, int col) {
        return Phone.field(cells[row][col], "occupant");
    }

    private boolean highlighted(int row, int col) {
        return (Boolean) Phone.field(cells[row][col], "highlighted");
    }

    /** Empties the board but for the hero, then puts pieces of the given types at the given cells. */
    private Object[] arrange(int... typeRowCol) throws Exception {
        Object[] pieces = new Object[typeRowCol.length / 3];
        phone.betweenFrames(() -> {
            for (Object[] line : cells) {
                for (Object cell : line) {
                    // The hero's own cell is left alone, so the hero keeps its place.
                    if (Phone.field(cell, "occupant") != hero()) {
                        Phone.setField(cell, "occupant", null);
                    }
                }
            }
            for (int i = 0; i < pieces.length; i++) {
                int row = typeRowCol[3 * i + 1];
                int col = typeRowCol[3 * i + 2];
                // Loading through the scene's class loader makes the piece an instance of the same
                // class the game uses.
                pieces[i] = scene.getClass().getClassLoader().loadClass("app.Enemy2")
                    .getConstructor(int.class, int.class, int.class, boolean.class).newInstance(row, col, typeRowCol[3 * i], true);
                // With counted set, countBlocks never returns -1 for a test piece, so the board
                // added here does not count as newly landed blocks.
                Phone.setField(pieces[i], "counted", true);
                // The arguments come in triples of type, row, column, so arrange(0, 0, 1) puts a
                // type 0 piece at row 0, column 1.
                Phone.call(cells[row][col], "place", pieces[i]);
            }
        });
        return pieces;
    }

    private int pieces() {
        int count = 0;
        for (Object[] line : cells) {
            for (Object cell : line) {
                Object occupant = Phone.field(cell, "occupant");
                if (occupant != null && occupant != hero()) {
                    count++;
                }
            }
        }
        return count;
    }

    private void walkAndWait() throws Exception {
        phone.press('5');
        // Waiting for the state to leave 2 first keeps the next wait from passing at once on the
        // old state.
        Phone.waitFor("the move", () -> state() != 2, 2000);
        Phone.waitFor("the next round", () -> state() == 2 || state() == 6, 10000);
    }

    @Test
    public void boardPlaysPathsPiecesAndRounds() throws Exception {
        openBoard();
        assertEquals(10, pieces());
        assertSame(hero(), occupant(0, 0));
        Object header = Phone.field(scene, "headerSprite");
        int fallX = (Integer) Phone.field(scene, "fallX");
        Object target = Phone.field(scene, "targetSprite");
        // fallX must change and the header must show a frame other than its first, showing that
        // both animations run.
        Phone.waitFor("the animations", () -> (Integer) Phone.field(scene, "fallX") != fallX
            && Phone.call(header, "getCurrentImage") != ((Object[][]) Phone.field(Phone.field(header, "frames"), "images"))[0][0], 8000);
        Phone.waitFor("a piece with the target animation", () -> {
            for (Object[] line : cells) {
                for (Object cell : line) {
                    Object occupant = Phone.field(cell, "occupant");
                    if (occupant != null && Phone.field(occupant, "sprite") == target) {
                        return true;
                    }
                }
            }
            return false;
        }, 3000);

        // Keys: one cell a press, at most 3, the opposite key takes the last one back.
        arrange(0, 0, 1, 2, 0, 2, 0, 1, 1);
        // Without a bonus a path holds at most three cells, so the fourth press adds nothing.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.RIGHT);
        }
        assertTrue(highlighted(0, 1) && highlighted(0, 2) && highlighted(0, 3));
        assertFalse(highlighted(0, 4));
        phone.press(Phone.LEFT);
        assertFalse(highlighted(0, 3));
        walkAndWait();
        assertEquals(0, heroCell()[0]);
        assertEquals(2, heroCell()[1]);
        // Points are 10 * (type + 1): 10 for the type 0 piece at column 1 and 30 for the type 2
        // piece at column 2.
        assertEquals("a type 0 and a type 2 piece", 10 + 30, Phone.field(scene, "score"));
        assertEquals("the range bonus", 2, Phone.field(hero(), "range"));
        assertEquals("the piece left behind and three new ones", 1 + 3, pieces());

        // With the bonus the path reaches 5 cells; a diagonal key goes diagonally.
        arrange();
        // Key 8 steps down a row. From the hero at row 0, column 2, a range of 2 allows 3 + 2 = 5
        // cells, so six presses light rows 1 to 5.
        for (int i = 0; i < 6; i++) {
            phone.press('8');
        }
        for (int row = 1; row <= 5; row++) {
            assertTrue(highlighted(row, 2));
        }
        phone.press('9');
        assertTrue("turning drops the old path", !highlighted(5, 2) && highlighted(1, 3));

        // A tap on a cell in line draws the path to it, a second tap walks it.
        arrange(0, 2, 4);
        // This is the centre of row 2, column 4: 12 + 144 + 18 = 174 and 92 + 72 + 18 = 182. It
        // lies on the diagonal from the hero at row 0, column 2.
        phone.tap(12 + 36 * 4 + 18, 92 + 36 * 2 + 18);
        assertTrue(highlighted(1, 3) && highlighted(2, 4));
        phone.tap(12 + 36 * 4 + 18, 92 + 36 * 2 + 18);
        Phone.waitFor("the tapped move", () -> state() == 2 && heroCell()[0] == 2 && heroCell()[1] == 4, 10000);
        // The 40 from before plus 10 for the type 0 piece at row 2, column 4.
        assertEquals(50, Phone.field(scene, "score"));

        // A type 1 piece blasts the hero's row and column.
        Object[] pieces = arrange(1, 2, 3, 0, 2, 0, 0, 0, 3, 0, 5, 3, 0, 4, 1);
        phone.press(Phone.LEFT);
        walkAndWait();
        for (Object[] line : cells) {
            for (Object cell : line) {
                Object occupant = Phone.field(cell, "occupant");
                for (int i = 0; i < 4; i++) {
                    assertNotEquals("piece " + i + " is blasted", pieces[i], occupant);
                }
            }
        }
        // Piece 4 and the three new arrivals make at least four.
        assertTrue("off the row and column a piece stays", pieces() >= 1 + 3);
    }

    @Test
    public void fullBoardEndsWithSweepPanelAndKeptScore() throws Exception {
        openBoard();
        // 26 pieces: the hero takes one and three arrive, so 29 cells are filled.
        int[] spots = new int[3 * 26];
        for (int i = 0, cell = 1; cell < 36; cell++) {
            // Row 0 gets a piece only at column 1, and each later row at every column but 1. That
            // gives 1 + 5 * 5 = 26 spots, all type 0 because the type slots stay 0.
            if (cell < 6 ? cell == 1 : cell % 6 != 1) {
                spots[3 * i + 1] = cell / 6;
                spots[3 * i + 2] = cell % 6;
                i++;
            }
        }
        arrange(spots);
        phone.press(Phone.RIGHT);
        walkAndWait();
        assertEquals(6, state());
        Phone.waitFor("the sweep", () -> (Integer) Phone.field(scene, "pendingBlocks") == 0, 10000);
        assertEquals("the sweep clears all but the hero", 0, pieces());
        // The score stays at the 10 of the single piece taken, so the sweep adds no points.
        assertEquals(10, Phone.field(scene, "score"));
        // The first entry of MainCanvas.scores already holds this game's 10 before the panel is
        // closed.
        assertEquals(10, ((int[]) phone.get("MainCanvas", "scores"))[0]);
        phone.press('5');
        Phone.waitFor("the main menu", () -> phone.menuState() == 1 && phone.screen() == null, 3000);

        // After a restart, main menu choice 4, Scores, must read the 10 back, so it has to have
        // been stored and loaded again.
        phone.restart();
        phone.open(4);
        assertEquals(9, phone.menuState());
        assertEquals(10, ((int[]) phone.get("MainCanvas", "scores"))[0]);
    }
}
