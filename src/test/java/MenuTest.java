/*
 * Walks the main menu of one midlet, in name order: toggling sound and saving it, moving the
 * cursor, then the help, about and language screens. Exit comes last because it ends the midlet.
 * The rows used are 1 sound, 2 language, 3 help, 4 about and 5 exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Game.start("memory");
        Game.toMenu();
    }

    @Test
    public void a_soundItemTogglesSavesAndTakesEffect() throws Exception {
        Game.select(1);
        // toMenu answered No, so setting 10 starts at 1 and selecting row 1 turns it to 0; the
        // player's enabled flag follows.
        Game.waitFor("sound on", () -> SettingsStore.getSetting(10) == 0);
        Game.waitFor("the player on", () -> (Boolean) Game.get(Game.midlet.soundPlayer, "enabled"));
        // The third int of record 1 in the settings store is expected to match the new sound
        // value.
        DataInputStream saved = SettingsStore.openReader("settings", 1);
        saved.readInt();
        saved.readInt();
        assertEquals(0, saved.readInt());
        Game.select(1);
        Game.waitFor("sound off", () -> SettingsStore.getSetting(10) == 1);
        Game.waitFor("the player off", () -> !(Boolean) Game.get(Game.midlet.soundPlayer, "enabled"));
    }

    @Test
    public void b_movesSelectsPagesAndGoesBack() throws Exception {
        // Starts from row 1, where the sound test left the selection.
        Game.press(Game.DOWN);
        assertEquals(2, SettingsStore.selectedItem);
        Game.press(Game.UP);
        assertEquals(1, SettingsStore.selectedItem);

        Game.select(3);
        Game.waitFor("help", () -> SettingsStore.currentScreen == 5);
        Thread.sleep(200);
        // The help text takes three pages: two DOWNs reach the last, and a third leaves help for
        // the menu with row 3 still selected.
        assertFalse(Renderer.isAtEnd());
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertTrue(Renderer.isAtEnd());
        Game.press(Game.DOWN);
        Game.waitFor("the menu after help", () -> SettingsStore.currentScreen == 1);
        Thread.sleep(200);
        assertEquals(3, SettingsStore.selectedItem);

        Game.select(4);
        Game.waitFor("about", () -> SettingsStore.currentScreen == 6);
        Game.press(Game.FIRE);
        Game.waitFor("the menu after about", () -> SettingsStore.currentScreen == 1);

        Game.select(2);
        Game.waitFor("the language screen", () -> SettingsStore.currentScreen == 7);
        Game.pressUntil(Game.SOFT_RIGHT, () -> SettingsStore.currentScreen == 1);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        Thread.sleep(200);
        Game.select(5);
        // Exit stops the game thread, sets level 4 and releases resources, and MicroEmulator no
        // longer reports this midlet as current.
        Game.waitFor("the end", () -> !((Thread) Game.get(Game.midlet, "gameThread")).isAlive());
        assertEquals(4, SettingsStore.getLevel());
        assertTrue((Boolean) Game.get(Game.midlet, "resourcesReleased"));
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Game.midlet);
    }
}
