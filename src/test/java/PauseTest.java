/*
 * Checks that leaving the map returns to the main menu and that Continue resumes the same game.
 * The map is left once by the back soft key and once by the platform hiding the canvas. The last
 * test checks that walking into map 12 rewrites the save. The tests share one game and run in name
 * order.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void toMap() throws Exception {
        Game.start("memory");
        Game.toMenu();
        Game.newGame();
    }

    /**
     * Continue sits on row 1 once a save exists; this waits for level 0 on screen 1 before
     * selecting it.
     */
    static void continueGame() throws Exception {
        Game.waitFor("the main menu", () -> SettingsStore.getLevel() == 0 && SettingsStore.currentScreen == 1);
        Thread.sleep(200);
        Game.select(1);
        Game.waitFor("the game screen", () -> SettingsStore.getLevel() == 1);
        Game.waitForMap();
    }

    @Test
    public void a_theBackSoftKeyReturnsToTheMenuAndContinueComesBack() throws Exception {
        // A short walk left gives the player an x position to compare after coming back.
        Game.hold(Game.LEFT, 300);
        int x = Game.player().pixelX;
        Game.pressUntil(Game.SOFT_RIGHT, () -> SettingsStore.getLevel() == 0);
        // Pixel (5, 250) turning white shows that the menu was drawn over a cleared screen.
        Game.waitFor("the menu on a cleared screen", () -> Game.pixel(5, 250) == 0xffffff);
        continueGame();
        assertEquals(x, Game.player().pixelX);
    }

    @Test
    public void b_aPlatformPauseReturnsToTheMenu() throws Exception {
        SoftKeyCanvas canvas = (SoftKeyCanvas) Game.midlet.canvas;
        // A hide and show from the test thread is the plain pause case.
        canvas.hideNotify();
        canvas.showNotify();
        Game.waitFor("the main menu", () -> SettingsStore.getLevel() == 0);
        continueGame();

        // The hide comes on the platform's event thread while the game thread waits there for
        // its frame to be painted.
        AtomicBoolean paused = new AtomicBoolean();
        // The flag lets the test wait until hideNotify has returned, so a hang there ends in
        // waitFor's timeout instead of blocking the run.
        Display.getDisplay(Game.midlet).callSerially(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            canvas.hideNotify();
            paused.set(true);
        });
        Game.waitFor("the pause to finish", paused::get);
        canvas.showNotify();
        Game.waitFor("the main menu", () -> SettingsStore.getLevel() == 0);
        continueGame();
    }

    @Test
    public void c_enteringAMapSavesTheGame() throws Exception {
        // Straight after Continue, the save still names map 11.
        assertEquals(11, RecordStore.openRecordStore("s", false).getRecord(1)[0]);
        Game.player().placeAtPixel(250, 150);
        Game.hold(Game.RIGHT, 600);
        Game.waitFor("map 12", () -> FantasyWarrior2_Evil.mapId == 12);
        Game.waitForMap();
        assertEquals(12, RecordStore.openRecordStore("s", false).getRecord(1)[0]);
    }
}
