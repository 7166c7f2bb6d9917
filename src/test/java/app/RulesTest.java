/*
 * Exercises game rules directly on the classes. It covers pointer events tied to the static
 * MainCanvas.frameTime, a hero taking a piece on a Cell and its timed range bonus, the one-time
 * count of a landed piece, rectangle overlap, and frame animation timing. The pointer test moves
 * frameTime between calls, and that static value is shared by every test in the class.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.FrameAnimator;
import unnamed.FrameSet;
import unnamed.Rect;

/** The rules under the jobs, without the emulator. */
public class RulesTest {
    @Test
    public void aTapIsSeenByOneFrameOnly() {
        PointerInput pointer = new PointerInput();
        MainCanvas.frameTime = 1000L;
        assertFalse(pointer.hasEvent());
        pointer.onEvent(10, 20, (byte) 1);
        pointer.onEvent(10, 20, (byte) 2);
        // The two events came in at frame 1000 and are reported once frameTime moves to 1080, with
        // getKind giving the later kind 2.
        MainCanvas.frameTime = 1080L;
        assertTrue(pointer.hasEvent());
        assertTrue("asked again in the same frame", pointer.hasEvent());
        assertEquals(2, pointer.getKind());
        assertFalse(pointer.isDown());
        MainCanvas.frameTime = 1160L;
        assertFalse("the next frame", pointer.hasEvent());
        // Unlike kind 2, kind 3 leaves the pointer down.
        pointer.onEvent(30, 40, (byte) 3);
        assertTrue("a drag holds the touch", pointer.isDown());
    }

    @Test
    public void heroTakesThePieceAndItsRangeBonusLastsFiveRounds() {
        Midlet.Init();
        Cell cell = new Cell(2, 3);
        Enemy2 piece = new Enemy2(2, 3, 2, true);
        cell.place(piece);
        assertEquals(2, cell.getKind(0));
        Hero2 hero = new Hero2(0, 0);
        cell.place(hero);
        assertSame(piece, hero.occupant);
        assertEquals(3, cell.getKind(0));
        assertEquals(2, hero.cellPos[0]);
        assertEquals(3, hero.cellPos[1]);
        assertEquals(30, piece.points());

        hero.range = 2;
        // With bonusTimer at 5, range 2 survives five clear() calls and drops to 0 on the sixth.
        hero.bonusTimer = 5;
        for (int round = 1; round <= 5; round++) {
            cell.clear();
            assertEquals("round " + round, 2, hero.range);
        }
        cell.clear();
        assertEquals(0, hero.range);
    }

    @Test
    public void aNewPieceCountsOnceWhenItHasLanded() {
        Midlet.Init();
        Cell cell = new Cell(1, 1);
        cell.place(new Enemy2(1, 1, 0, false));
        assertEquals("still falling", 0, cell.countBlocks());
        // After six ticks the piece has landed; countBlocks then gives -1 once and 0 on the next
        // call.
        for (int i = 0; i < 6; i++) {
            cell.tick();
        }
        assertEquals(-1, cell.countBlocks());
        assertEquals(0, cell.countBlocks());
        Cell first = new Cell(0, 1);
        first.place(new Enemy2(0, 1, 1, true));
        assertEquals("a piece of the first board is there at once", -1, first.countBlocks());
    }

    @Test
    public void theOverlapWithARectInsideIsThatRect() {
        Rect overlap = new Rect(0, 0, 100, 100).intersection(new Rect(10, 20, 30, 40));
        assertEquals(30, overlap.getWidth());
        assertEquals(40, overlap.getHeight());
    }

    @Test
    public void aNewSequenceHoldsItsFirstFrameForAFrameDurationAndFreezesOnTheGivenFrame() {
        FrameSet frames = new FrameSet(1);
        frames.addSequence(new Image[2], 10);
        long before = System.currentTimeMillis();
        FrameAnimator animator = new FrameAnimator(frames, 0, 0);
        // At 50 ms the animator still shows frame 0, while at 5000 ms it has moved to frame 1 of
        // the two. The private frameIndex is read by name through Phone.field.
        animator.update(before + 50);
        assertEquals(0, Phone.field(animator, "frameIndex"));
        animator.update(before + 5000);
        assertEquals(1, Phone.field(animator, "frameIndex"));
        animator.freezeFrame(0);
        assertEquals(0, Phone.field(animator, "frameIndex"));
    }
}
