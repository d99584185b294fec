import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, one start per test JVM, presses
 * keys on the game's own canvas and reads what the game holds.
 */
public final class Game {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = 50;
    static final int LEFT = 52;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;
    static final int STATUS = 48;
    static final int BUY = 49;

    static GameMIDlet midlet;

    static void start(String rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
            "--appclassloader", "system", "--rms", rms, "FantasyWarrior2_Evil"});
        midlet = GameMIDlet.getInstance();
    }

    /** Takes the first language on a first run, turns sound off and waits for the main menu. */
    static void toMenu() throws Exception {
        waitFor("the start menu", () -> midlet.menuState >= 1);
        if (SettingsStore.firstRun) {
            pressUntil(SOFT_LEFT, () -> midlet.menuState == 2);
        }
        pressUntil(SOFT_RIGHT, () -> midlet.menuState == 3);
        waitFor("the main menu", () -> SettingsStore.getLevel() == 0 && midlet.menuState == -1);
        Thread.sleep(200);
    }

    /** New game from the main menu (row 0), answering yes if it asks; waits for map 11. */
    static void newGame() throws Exception {
        select(0);
        waitFor("new game", () -> SettingsStore.currentScreen == 3 || SettingsStore.getLevel() == 1);
        if (SettingsStore.currentScreen == 3) {
            pressUntil(SOFT_LEFT, () -> SettingsStore.getLevel() == 1);
        }
        waitForMap();
    }

    static void waitForMap() throws Exception {
        waitFor("the map", () -> mode() == 2 && (Boolean) get(midlet, "loaded"));
        Thread.sleep(100);
    }

    /** Moves the main menu selection to the row and presses 5. */
    static void select(int row) throws Exception {
        while (SettingsStore.selectedItem > row) {
            press(UP);
        }
        while (SettingsStore.selectedItem < row) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void press(int key) throws Exception {
        midlet.canvas.keyPressed(key);
        ((SoftKeyCanvas) midlet.canvas).keyReleased(key);
        Thread.sleep(150);
    }

    static void hold(int key, int millis) throws Exception {
        midlet.canvas.keyPressed(key);
        Thread.sleep(millis);
        ((SoftKeyCanvas) midlet.canvas).keyReleased(key);
        Thread.sleep(100);
    }

    static void pressUntil(int key, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            press(key);
        }
        waitFor("key " + key + " to take effect", done);
    }

    static void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The game's screen state: 1 loading, 2 the map, 3 status, 4 message, 5 result, 6/7 shops. */
    static int mode() {
        return (Integer) get(FantasyWarrior2_Evil.class, "mode");
    }

    /** Stands the player at pixel (x, y), in reach of NPC number npc, and presses 5. */
    static void talkTo(int npc, int x, int y) throws Exception {
        player().placeAtPixel(x, y);
        waitFor("the NPC in reach", () -> (Integer) get(game(), "activeNpc") == npc);
        pressUntil(FIRE, () -> mode() != 2);
        waitFor("the NPC's text", () -> mode() >= 4 && mode() != 5);
        Thread.sleep(100);
    }

    /** Presses 5 until the message panel is gone and the map runs again. */
    static void closeMessage() throws Exception {
        waitFor("a message", () -> mode() >= 4);
        pressUntil(FIRE, () -> mode() == 2);
    }

    /** The colour the host's 240x320 screen shows at (x, y). */
    static int pixel(int x, int y) {
        org.microemu.device.j2se.J2SEDeviceDisplay display = (org.microemu.device.j2se.J2SEDeviceDisplay)
            org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        return display.getDisplayImage().getData()[y * 240 + x] & 0xffffff;
    }

    static Creature player() {
        return FantasyWarrior2_Evil.player;
    }

    static FantasyWarrior2_Evil game() {
        return (FantasyWarrior2_Evil) midlet;
    }

    /** A field of the object, or a static field when target is a class. */
    static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field field = null;
            for (Class<?> c = type; field == null; c = c.getSuperclass()) {
                try {
                    field = c.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs a test class's main in a new JVM whose record stores live under home, as a later
     * start of the game on the same phone; returns the lines it printed that start with "STATE".
     */
    static List<String> runAgain(File home, Class<?> main) throws Exception {
        Process process = new ProcessBuilder("java", "-Djava.awt.headless=true",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), main.getName())
            .redirectErrorStream(true).start();
        List<String> states = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.startsWith("STATE")) {
                states.add(line);
            }
        }
        process.waitFor();
        return states;
    }
}
