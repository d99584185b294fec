/*
 * Drives one battle through the running game, in name order. toMap starts a new game, places the
 * player at (114, 210) and closes the message that follows. The tests then go through entering the
 * arena by touching the first map enemy, wearing down the striker and the shooter, and taking the
 * reward on the way back to map 11. Each test relies on the state the previous one left. The last
 * test calls the private findFreeRowY by reflection on a copy of the current tile map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NAME_ASCENDING makes the letter prefixes the run order; the tests share one game and each starts
 * where the last ended, so renaming one can break the chain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void toMap() throws Exception {
        Game.start("memory");
        Game.toMenu();
        Game.newGame();
        Game.player().placeAtPixel(114, 210);
        Game.closeMessage();
    }

    /** Touches the map enemy until the battle in the arena has loaded. */
    static void enterBattle() throws Exception {
        // Up to 40 tries 250 ms apart, about ten seconds; enemies[0] is read again on each pass,
        // and the loop stops as soon as dungeonMode leaves 0.
        for (int i = 0; i < 40 && FantasyWarrior2_Evil.dungeonMode == 0; i++) {
            Creature enemy = FantasyWarrior2_Evil.enemies[0];
            Game.player().placeAtPixel(enemy.pixelX, enemy.pixelY);
            Thread.sleep(250);
        }
        // dungeonMode changes before the arena has finished loading, so this also waits for mode 2
        // with loaded set.
        Game.waitForMap();
    }

    /** Walks into the enemy from its left until done. */
    static void bump(Creature enemy, BooleanSupplier done) throws Exception {
        // At most 60 rounds; each puts the player 14 pixels left of the enemy and holds RIGHT for
        // 150 ms so the walk runs into it, and the assert after the loop fails if done never held.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Game.player().placeAtPixel(enemy.pixelX - 14, enemy.pixelY);
            Game.hold(Game.RIGHT, 150);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void a_touchingAMapEnemyStartsABattleInTheArena() throws Exception {
        enterBattle();
        assertEquals(1, FantasyWarrior2_Evil.dungeonMode);
        // The arena holds two enemies, the striker at index 0 and the shooter at 1, and the player
        // is moved to (78, 144).
        assertEquals(2, FantasyWarrior2_Evil.enemyCount);
        assertEquals(2, FantasyWarrior2_Evil.spawnGate);
        assertEquals(78, Game.player().pixelX);
        assertEquals(144, Game.player().pixelY);
    }

    @Test
    public void b_bumpingAnEnemyHitsItUntilItFalls() throws Exception {
        // Health 50 keeps the player standing while the striker is worn down over many rounds.
        Game.player().health = 50;
        Creature striker = FantasyWarrior2_Evil.enemies[0];
        bump(striker, () -> striker.health < 3);
        assertTrue(striker.popupValue < 0);
        bump(striker, () -> !striker.isAlive());
        // spawnGate drops from 2 to 1 once the striker has gone.
        Game.waitFor("the striker gone", () -> FantasyWarrior2_Evil.spawnGate == 1);
    }

    @Test
    public void c_theShootersShotsHurtThePlayer() throws Exception {
        Creature shooter = FantasyWarrior2_Evil.enemies[1];
        int before = Game.player().health;
        // Standing 40 pixels below the shooter; up to 20 one-second waits give it time to fire
        // until the player's health falls.
        for (int i = 0; i < 20 && Game.player().health == before; i++) {
            Game.player().placeAtPixel(shooter.pixelX, shooter.pixelY + 40);
            Thread.sleep(1000);
        }
        assertTrue(Game.player().health < before);
    }

    @Test
    public void d_theChargedSpecialShotStunsAndHurts() throws Exception {
        // chargeMeter is private, so it is read by reflection; 8000 is the level the test waits
        // for before firing.
        Game.waitFor("a full charge", () -> (Integer) Game.get(Game.game(), "chargeMeter") >= 8000);
        Creature shooter = FantasyWarrior2_Evil.enemies[1];
        int before = shooter.health;
        Game.waitFor("the shooter to cool down", () -> shooter.cooldown < 0);
        Game.player().placeAtPixel(shooter.pixelX, shooter.pixelY);
        Game.press(Game.FIRE);
        // A positive stunTimer shows the special shot landed.
        Game.waitFor("the special shot", () -> shooter.stunTimer > 0);
        assertTrue(shooter.health < before);
    }

    @Test
    public void e_winningGivesXpGoldAndALevel() throws Exception {
        Creature shooter = FantasyWarrior2_Evil.enemies[1];
        bump(shooter, () -> !shooter.isAlive());
        Game.waitFor("the reward", () -> Game.mode() == 5);
        assertEquals("Victory! You gain 12 XP and 15 gold.", Renderer.lastText);
        // Each press of 5 moves on, first to the level-up text and then out of the arena.
        Game.pressUntil(Game.FIRE, () -> Renderer.lastText.startsWith("You reach level 2!"));
        Game.pressUntil(Game.FIRE, () -> FantasyWarrior2_Evil.dungeonMode == 0);
        Game.waitForMap();
        // playerLevel starts at 0 in a new game, so the level 2 named in the text is stored as 1.
        assertEquals(1, Game.game().playerLevel);
        assertEquals(15, Game.game().gold);
        assertEquals(2, Game.player().power);
        assertEquals(11, FantasyWarrior2_Evil.mapId);
        assertEquals(0, FantasyWarrior2_Evil.enemyCount);
    }

    @Test
    public void f_anEnemyStoppedByAWallColumnFromTheTopRowLooksBelowIt() throws Exception {
        int width = FantasyWarrior2_Evil.mapWidth;
        byte[] tiles = FantasyWarrior2_Evil.tileMap.clone();
        // Rows 0 to 6 of column 5 take the tile of cell 0 and row 7 takes the tile of cell
        // width+1, giving the column the test name describes.
        for (int row = 0; row < 7; row++) {
            tiles[row * width + 5] = tiles[0];
        }
        tiles[7 * width + 5] = tiles[width + 1];
        // findFreeRowY is private and static, so it is reached by reflection and invoked with a
        // null target, starting from the cell at row 4, column 5.
        Method find = Creature.class.getDeclaredMethod("findFreeRowY", int.class, int.class,
            byte[].class, int.class);
        find.setAccessible(true);
        // The expected value is built from row 7, the row just under the column.
        assertEquals(7 * 786432 + 393216, find.invoke(null, 4 * width + 5, 4, tiles, width));
    }
}
