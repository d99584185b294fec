/*
 * Starts a new game with 42 gold, opens the status screen (mode 3), checks its first and fourth
 * lines, then presses the key again to return to the map (mode 2).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatusTest {
    @Test
    public void zeroOpensAndClosesTheStatusScreen() throws Exception {
        Game.start("memory");
        Game.toMenu();
        Game.newGame();
        Game.game().gold = 42;
        Game.press(Game.STATUS);
        Game.waitFor("the status screen", () -> Game.mode() == 3);
        assertEquals("Gold 42", ((String[]) Game.get(Game.game(), "lines"))[0]);
        assertEquals("Life 5/5", ((String[]) Game.get(Game.game(), "lines"))[3]);
        Game.press(Game.STATUS);
        Game.waitFor("the map", () -> Game.mode() == 2);
    }
}
