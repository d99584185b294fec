/*
 * Checks what happens when the arena's striker brings the player down. With a shield in the
 * inventory the player is revived at full health and the battle goes on. Without one, the death
 * screen appears and 5 returns to the saved map 11. Both tests share one game entered through
 * BattleTest.enterBattle and run in name order, so the first test uses up the shield the second
 * must not have.
 */
import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {
    @BeforeClass
    public static void toBattle() throws Exception {
        Game.start("memory");
        Game.toMenu();
        Game.newGame();
        BattleTest.enterBattle();
    }

    /** Stands beside the striker, with one life left, until done. */
    static void waitForAHit(BooleanSupplier done) throws Exception {
        Creature striker = FantasyWarrior2_Evil.enemies[0];
        // With one health point, any hit is enough to reach the case under test.
        Game.player().health = 1;
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            // Eight pixels left of the striker, placed again every 300 ms for up to 60 rounds, so
            // moves in the battle do not carry the player out of reach.
            Game.player().placeAtPixel(striker.pixelX - 8, striker.pixelY);
            Thread.sleep(300);
        }
        Game.waitFor("the hit", done);
    }

    @Test
    public void a_aShieldRevivesTheFallenPlayer() throws Exception {
        FantasyWarrior2_Evil.inventory[FantasyWarrior2_Evil.SLOT_SHIELD] = 1;
        waitForAHit(() -> FantasyWarrior2_Evil.inventory[FantasyWarrior2_Evil.SLOT_SHIELD] == 0);
        assertEquals(Game.player().maxHealth, Game.player().health);
        assertEquals(1, FantasyWarrior2_Evil.dungeonMode);
    }

    @Test
    public void b_losingShowsTheDeathScreenThenTheSavedMap() throws Exception {
        waitForAHit(() -> !Game.player().isAlive());
        Game.waitFor("the death screen", () -> Game.mode() == 5);
        assertEquals("You have fallen. Press 5 to try again.", Renderer.lastText);
        Game.press(Game.FIRE);
        Game.waitFor("the saved map", () -> FantasyWarrior2_Evil.dungeonMode == 0);
        Game.waitForMap();
        assertEquals(11, FantasyWarrior2_Evil.mapId);
        assertEquals(Game.player().maxHealth, Game.player().health);
    }
}
