// Stand-in for the device's licence service, which cannot be had here. It always answers 1
// ("unlicensed"), so the game's licence check stays in force: the caller ends the MIDlet.
package unnamed;

public final class Device {
    public static int getExitMode() {
        return 1;
    }

    public static int checkLicense() {
        return 1;
    }
}
