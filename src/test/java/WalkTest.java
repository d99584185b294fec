/*
 * Starts a new game and checks walking. Holding left moves the player from the start while y stays
 * 180. Holding up against the top wall stops it between y 12 and 20, and holding longer moves it
 * no further. Walking off the right edge of map 11 enters map 12 at its left edge with y kept, and
 * walking left leads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void keysMoveThePlayerWallsStopItAndExitsLeadToTheNextMapAndBack() throws Exception {
        Game.start("memory");
        Game.toMenu();
        Game.newGame();
        Game.hold(Game.LEFT, 300);
        assertTrue(Game.player().pixelX < 130);
        assertEquals(180, Game.player().pixelY);

        // Below the top wall, so the later hold shows where walking stops.
        Game.player().placeAtPixel(138, 40);
        Game.hold(Game.UP, 800);
        int stopped = Game.player().pixelY;
        assertTrue("stopped at " + stopped, stopped >= 12 && stopped < 20);
        Game.hold(Game.UP, 300);
        assertEquals(stopped, Game.player().pixelY);

        Game.player().placeAtPixel(250, 150);
        Game.hold(Game.RIGHT, 600);
        Game.waitFor("map 12", () -> FantasyWarrior2_Evil.mapId == 12);
        Game.waitForMap();
        assertTrue(Game.player().pixelX < 12);
        assertEquals(150, Game.player().pixelY);

        Game.hold(Game.LEFT, 300);
        Game.waitFor("map 11", () -> FantasyWarrior2_Evil.mapId == 11);
        Game.waitForMap();
        assertTrue(Game.player().pixelX > 250);
        assertEquals(150, Game.player().pixelY);
    }
}
