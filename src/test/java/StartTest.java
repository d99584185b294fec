/*
 * Checks a first start in memory: the language list, the sound question answered No, the splash
 * and then the main menu on screen 1. The second test runs main twice in new JVMs on one home
 * directory. The second start must see firstRun false, read back the sound answer and keep the
 * player off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsSplashAndMenu() throws Exception {
        Game.start("memory");
        Game.waitFor("the language list", () -> Game.midlet.menuState == 1);
        assertTrue(SettingsStore.firstRun);
        // The left soft key takes the first language, so setting 13 is 0; the right soft key
        // answers No, so setting 10 is 1.
        Game.pressUntil(Game.SOFT_LEFT, () -> Game.midlet.menuState == 2);
        assertEquals(0, SettingsStore.getSetting(13));
        Game.pressUntil(Game.SOFT_RIGHT, () -> Game.midlet.menuState == 3);
        assertEquals(1, SettingsStore.getSetting(10));
        assertFalse((Boolean) Game.get(Game.midlet.soundPlayer, "enabled"));
        Game.waitFor("the splash", () -> (Integer) Game.get(Game.midlet, "dialogState") == 0);
        Game.waitFor("the main menu", () -> SettingsStore.getLevel() == 0 && Game.midlet.menuState == -1);
        assertEquals(1, SettingsStore.currentScreen);
    }

    @Test
    public void soundAnswerIsReadAgainAtTheNextStart() throws Exception {
        File phone = Files.createTempDirectory("phone").toFile();
        // On the first start nothing is stored yet, so setting 10 still reads 0 before the
        // question is asked.
        assertEquals("STATE firstRun=true sound=0", Game.runAgain(phone, StartTest.class).get(0));
        List<String> next = Game.runAgain(phone, StartTest.class);
        assertEquals("STATE firstRun=false sound=1", next.get(0));
        assertEquals("STATE player on=false", next.get(1));
    }

    /** One start on a phone whose record stores persist: reports the settings, answers No. */
    public static void main(String[] args) throws Exception {
        Game.start("file");
        // Printed before toMenu, so each run reports what was read at start, before any answer is
        // given.
        System.out.println("STATE firstRun=" + SettingsStore.firstRun + " sound="
            + SettingsStore.getSetting(10));
        Game.toMenu();
        System.out.println("STATE player on=" + Game.get(Game.midlet.soundPlayer, "enabled"));
        System.exit(0);
    }
}
