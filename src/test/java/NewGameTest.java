/*
 * Covers new game and continue. The in-memory tests run in name order. They check that the
 * Continue row stays hidden until a save exists, that a new game starts on map 11 and writes a
 * save, and that a second new game asks before it overwrites. The last test runs main twice in
 * fresh JVMs sharing one home directory: the first start plays into map 12, which saves, and the
 * second continues from that save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Game.start("memory");
        Game.toMenu();
    }

    @Test
    public void a_continueIsHiddenWithoutASave() throws Exception {
        // Attribute 16 reads 1 while there is no save, so row 1 is Sound rather than Continue;
        // selecting it twice leaves sound as it was.
        assertEquals(1, SettingsStore.getAttr(16));
        Game.select(1);
        Game.waitFor("the second row to be Sound", () -> SettingsStore.getSetting(10) == 0);
        assertEquals(0, SettingsStore.getLevel());
        Game.select(1);
        Game.waitFor("sound off again", () -> SettingsStore.getSetting(10) == 1);
    }

    @Test
    public void b_newGameStartsOnMap11AndSaves() throws Exception {
        Game.select(0);
        Game.waitFor("the game screen", () -> SettingsStore.getLevel() == 1);
        Game.waitForMap();
        assertEquals(11, FantasyWarrior2_Evil.mapId);
        assertEquals(138, Game.player().pixelX);
        assertEquals(180, Game.player().pixelY);
        assertEquals(0, FantasyWarrior2_Evil.storyStep);
        assertEquals(0, Game.game().gold);
        assertEquals(0, Game.game().playerLevel);
        // The first byte of record 1 in store s holds the saved map id.
        assertEquals(11, RecordStore.openRecordStore("s", false).getRecord(1)[0]);
    }

    @Test
    public void c_newGameAsksBeforeItOverwritesTheSave() throws Exception {
        // The right soft key leaves the map for the menu; from then on attribute 16 reads 0 and
        // setting 9 reads 1.
        Game.pressUntil(Game.SOFT_RIGHT, () -> SettingsStore.getLevel() == 0);
        Thread.sleep(200);
        assertEquals(1, SettingsStore.getSetting(9));
        assertEquals(0, SettingsStore.getAttr(16));
        Game.select(0);
        Game.waitFor("the question", () -> SettingsStore.currentScreen == 3);
        // Answering with the right soft key keeps the save and stays on the menu; the left soft
        // key starts over.
        Game.pressUntil(Game.SOFT_RIGHT, () -> SettingsStore.currentScreen == 1);
        assertEquals(0, SettingsStore.getLevel());
        assertNotNull(RecordStore.openRecordStore("s", false).getRecord(1));
        Game.select(0);
        Game.waitFor("the question", () -> SettingsStore.currentScreen == 3);
        Game.pressUntil(Game.SOFT_LEFT, () -> SettingsStore.getLevel() == 1);
        Game.waitForMap();
        assertEquals(11, FantasyWarrior2_Evil.mapId);
    }

    @Test
    public void d_continueRestoresTheSavedGameAtTheNextStart() throws Exception {
        File phone = Files.createTempDirectory("phone").toFile();
        // Both runs must print the same state: the first plays to map 12 with 10 gold, and the
        // second gets it back through Continue.
        assertEquals("STATE map=12 gold=10", Game.runAgain(phone, NewGameTest.class).get(0));
        List<String> next = Game.runAgain(phone, NewGameTest.class);
        assertEquals("STATE map=12 gold=10", next.get(0));
    }

    /**
     * One start on a phone whose stores persist. Without a save: a new game, 10 gold, then
     * into map 12, which saves. With one: Continue.
     */
    public static void main(String[] args) throws Exception {
        Game.start("file");
        Game.toMenu();
        // Without a save, the player picks up the 10 gold at (138, 234), then walks right from
        // (250, 150) into map 12, which saves; with a save, row 1 is Continue.
        if (SettingsStore.getAttr(16) == 1) {
            Game.newGame();
            Game.player().placeAtPixel(138, 234);
            Game.closeMessage();
            Game.player().placeAtPixel(250, 150);
            Game.hold(Game.RIGHT, 600);
            Game.waitFor("map 12", () -> FantasyWarrior2_Evil.mapId == 12);
        } else {
            Game.select(1);
        }
        Game.waitForMap();
        // runAgain keeps only lines that start with STATE; System.exit ends this JVM so the
        // parent's read loop reaches the end of the output.
        System.out.println("STATE map=" + FantasyWarrior2_Evil.mapId + " gold=" + Game.game().gold);
        System.exit(0);
    }
}
