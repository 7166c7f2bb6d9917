/*
 * Tracks one Mishap level task against a GameScene. start hands the scene the task's dialog and
 * sets up its marker or objects. check is then called again and again to test for completion, draw
 * shows the progress at the top left, and reset rewinds the timer, dialog and objects for a retry.
 * Each constructor fixes the type. check and draw treat type 2 as collecting and any other type
 * above 1 as visiting.
 */
package app;

import javax.microedition.lcdui.Graphics;

import unnamed.Rect;

/**
 * One task of a Mishap level: 0 hold out for a time, 1 reach a place (the marker), 2 collect the
 * items it puts on the map, 3 visit each of the props it puts on the map.
 */
public final class Objective {
    /**
     * Pixels added on each side of the hero's footprint when testing whether it touches a prop.
     */
    private static final int REACH = 4;

    private int type;
    private int time;
    private Rect target;
    private GameObject[] objects;
    private boolean[] visited;
    private Dialog dialog;
    private long held;

    public Objective(int time, Dialog dialog) {
        this.type = 0;
        this.time = time;
        this.dialog = dialog;
    }

    public Objective(Rect target, Dialog dialog) {
        this.type = 1;
        this.target = target;
        this.dialog = dialog;
    }

    public Objective(int type, GameObject[] objects, Dialog dialog) {
        this.type = type;
        this.objects = objects;
        this.visited = new boolean[objects.length];
        this.dialog = dialog;
    }

    public void start(GameScene scene) {
        // The scene gets a one-element array with just this task's dialog.
        scene.setDialogs(new Dialog[] { dialog });
        switch (type) {
            case 1:
                scene.targetRect = target;
                break;
            case 2:
                for (int i = 0; i < objects.length; i++) {
                    // Items to collect go in through addObject, while the props to visit below use
                    // appendObject.
                    scene.addObject(objects[i]);
                }
                break;
            case 3:
                for (int i = 0; i < objects.length; i++) {
                    scene.appendObject(objects[i]);
                }
                break;
        }
    }

    public void reset() {
        held = 0L;
        // Zeroing the dialog's package field shows it again for its full duration.
        dialog.elapsed = 0L;
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                objects[i].reset();
                visited[i] = false;
            }
        }
    }

    public boolean check(GameScene scene) {
        Rect hero = scene.getHero().getArea();
        switch (type) {
            case 0:
                // Time adds up only across calls to check, taking the scene's elapsed time each
                // call; with a time of 30000 and 50 ms per call, the task ends on the 600th call.
                held += scene.elapsedTime();
                return held >= time;
            case 1:
                if (hero.intersects(target)) {
                    // Clearing targetRect takes the marker off the scene once it is reached.
                    scene.targetRect = null;
                    return true;
                }
                return false;
            default:
                // done starts true and is ANDed with every object, so an empty array counts as
                // done at once.
                boolean done = true;
                for (int i = 0; i < objects.length; i++) {
                    if (type == 2) {
                        done &= objects[i].isFinished();
                    } else {
                        // A prop blocks the way, so standing next to it counts as a visit.
                        visited[i] |= objects[i].getArea().intersects(hero.getX() - REACH, hero.getY() - REACH, hero.getWidth() + 2 * REACH, hero.getHeight() + 2 * REACH);
                        // The OR keeps a visit recorded after the hero walks away.
                        done &= visited[i];
                    }
                }
                return done;
        }
    }

    public void draw(Graphics g) {
        String text;
        switch (type) {
            case 0:
                // Rounds the remaining milliseconds up to whole seconds: 2001 ms shows 3, 1000
                // shows 1, and 0 shows 0.
                text = "Hold on: " + (time - held + 999) / 1000;
                break;
            case 1:
                text = "Reach the marker";
                break;
            default:
                int count = 0;
                for (int i = 0; i < objects.length; i++) {
                    if (type == 2 ? objects[i].isFinished() : visited[i]) {
                        count++;
                    }
                }
                // For example, 2 of 5 items taken reads Collect: 2/5.
                text = (type == 2 ? "Collect: " : "Visit: ") + count + "/" + objects.length;
                break;
        }
        TextRenderer.drawText(g, text, 10, 8, Graphics.TOP | Graphics.LEFT);
    }
}
