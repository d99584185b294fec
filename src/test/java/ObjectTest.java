/*
 * Walks a new game's player onto three pickup spots on map 11 and checks each result and message:
 * a potion in inventory slot 0, a sword equipped as 2, and 10 gold. After the gold is taken, its
 * objectVisible entry reads -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObjectTest {
    @Test
    public void pickingUpPotionSwordAndGoldChangesInventoryEquipmentAndGold() throws Exception {
        Game.start("memory");
        Game.toMenu();
        Game.newGame();
        Game.player().placeAtPixel(114, 210);
        Game.waitFor("the potion", () -> FantasyWarrior2_Evil.inventory[0] == 1);
        Game.closeMessage();
        assertEquals("You found a potion. With a full charge, press 5 in battle for the special shot.",
            Renderer.lastText);

        Game.player().placeAtPixel(162, 210);
        Game.waitFor("the sword", () -> ((int[]) Game.get(Game.game(), "equipped"))[0] == 2);
        Game.closeMessage();
        assertEquals("You found a sword.", Renderer.lastText);

        Game.player().placeAtPixel(138, 234);
        Game.waitFor("the gold", () -> Game.game().gold == 10);
        Game.closeMessage();
        assertEquals("You found 10 gold.", Renderer.lastText);
        assertEquals(-1, FantasyWarrior2_Evil.objectVisible[11 * 10 + 2]);
    }
}
