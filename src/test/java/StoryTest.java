/*
 * Plays the story through in one JVM: the tests run a to f by name, and each starts from the state
 * the previous one left. Story progress is read from storyStep, and tiles from the row-major
 * tileMap. Messages are matched in mode 4 against Renderer.lastText and closed by pressing fire
 * until the mode changes; talkUntil asserts that each NPC talk advances the step by exactly one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One play-through of the shipped story, from a new game to the main menu after the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Runs once for the class, so no test after the first begins from a fresh game.
     */
    @BeforeClass
    public static void toMap() throws Exception {
        Game.start("memory");
        Game.toMenu();
        Game.newGame();
    }

    static int stage() {
        return FantasyWarrior2_Evil.storyStep;
    }

    static int tile(int column, int row) {
        // With a map width of 22, tile (15, 20) is index 20 * 22 + 15 = 455.
        return FantasyWarrior2_Evil.tileMap[row * FantasyWarrior2_Evil.mapWidth + column];
    }

    /** Presses 5 until the message shown closes, and no further: the next may follow at once. */
    static void close() throws Exception {
        Game.pressUntil(Game.FIRE, () -> Game.mode() != 4);
    }

    /** Waits for the message, then closes it. */
    static void expect(String text) throws Exception {
        // Needs both message mode 4 and the exact text, so an earlier message still on screen does
        // not end the wait.
        Game.waitFor(text, () -> Game.mode() == 4 && text.equals(Renderer.lastText));
        close();
    }

    /** Talks to the NPC from pixel (x, y) once a step, from the current step to step last. */
    static void talkUntil(int last, int npc, int x, int y) throws Exception {
        // Does nothing if the step is already at last; a reply that leaves the step unchanged
        // fails the assertion instead of looping forever.
        while (stage() < last) {
            int before = stage();
            Game.talkTo(npc, x, y);
            assertEquals(before + 1, stage());
            close();
        }
    }

    /** The chapter's closing message (the fourth has none), the new map at (x, y), its title. */
    static void chapterEnd(String message, int map, int x, int y, String title) throws Exception {
        if (message != null) {
            expect(message);
        }
        Game.waitFor(title, () -> Game.mode() == 4 && title.equals(Renderer.lastText));
        assertEquals(map, FantasyWarrior2_Evil.mapId);
        assertEquals(x, Game.player().pixelX);
        assertEquals(y, Game.player().pixelY);
        close();
    }

    @Test
    public void a_theElderOpensTheGateAndTheFirstChapterEndsAtTheTower() throws Exception {
        // Tile (15, 20) is 2 before the elder speaks and 12 after the talk that moves the story to
        // step 1.
        assertEquals(2, tile(15, 20));
        Game.talkTo(0, 102, 168);
        assertTrue(Renderer.lastText.startsWith("The elder: an enemy waits"));
        assertEquals(1, stage());
        assertEquals(12, tile(15, 20));
        close();
        Game.talkTo(0, 102, 168);
        assertEquals("The elder: be careful out there.", Renderer.lastText);
        assertEquals(1, stage());
        close();

        // Placing the player on the gloves picks them up and moves the story from step 1 to 2.
        Game.player().placeAtPixel(198, 282);
        expect("You found gloves.");
        assertEquals(2, stage());
        talkUntil(10, 0, 102, 168);
        chapterEnd("A new chapter begins.", 0, 150, 120, "Chapter 2 begins.");
        assertEquals(1, Game.get(Game.game(), "chapter"));
    }

    @Test
    public void b_theSageTrainsTheHeroUntilTheHallStrikesHimDown() throws Exception {
        // Each chapter's talks with the sage stop at the step where that chapter closes: 20, 28
        // and then 36.
        talkUntil(20, 0, 150, 120);
        chapterEnd("A new chapter begins.", 0, 150, 120, "Chapter 3 begins.");
        talkUntil(28, 0, 150, 120);
        chapterEnd("A new chapter begins.", 0, 150, 120, "Chapter 4 begins.");
        talkUntil(36, 0, 150, 120);

        // At step 36 the game moves to map 19 by itself and shows the lord's message at step 38.
        Game.waitFor("the hall", () -> FantasyWarrior2_Evil.mapId == 19);
        Game.waitFor("the lord", () -> Game.mode() == 4 && stage() == 38);
        assertEquals("The dark lord: who dares to enter my hall? Feel my fire!", Renderer.lastText);
        assertEquals(0, FantasyWarrior2_Evil.dungeonMode);
        close();
        assertEquals(0, Game.player().speed);
        Game.waitFor("the fire to strike", () -> !Game.player().isAlive());
        // The fall closes chapter 4 with no message of its own; chapter 5 leaves the player at
        // step 39 with 1 health out of 1.
        chapterEnd(null, 0, 210, 156, "Chapter 5 begins.");
        assertEquals(39, stage());
        assertEquals(1, Game.player().maxHealth);
        assertEquals(1, Game.player().health);
    }

    @Test
    public void c_theSageHealsTheHeroAndSendsHimToTheShore() throws Exception {
        talkUntil(41, 0, 150, 120);
        // The sage's healing sets both values to 5 plus 3 per level, for example 11 at level 2.
        int health = 5 + Game.game().playerLevel * 3;
        assertEquals(health, Game.player().maxHealth);
        assertEquals(health, Game.player().health);
        talkUntil(47, 0, 150, 120);
        chapterEnd("The last chapter draws near.", 9, 102, 108, "The last chapter begins.");
    }

    @Test
    public void d_theBossStageInTheHallLeadsToTheLastFight() throws Exception {
        talkUntil(48, 0, 102, 108);
        Game.waitFor("the hall", () -> FantasyWarrior2_Evil.mapId == 19);
        Game.waitFor("the lord", () -> Game.mode() == 4 && stage() == 50);
        assertEquals("The dark lord: you again? My shield never breaks. Burn!", Renderer.lastText);
        close();
        Game.waitFor("the lord's shot to land", () -> stage() == 51);
        assertTrue(FantasyWarrior2_Evil.inBossStage());
        // With the boss stage on, the lord's health reads 1073741824 and tile (6, 8) is still 2.
        assertEquals(1073741824, FantasyWarrior2_Evil.enemies[0].health);
        assertEquals(2, tile(6, 8));

        // The amulet pickup chains four messages, each expected in turn, ending at step 55 with
        // the boss stage off and tile (6, 8) at 12.
        Game.player().placeAtPixel(186, 222);
        expect("You found an amulet.");
        expect("The amulet glows, and the dark lord's shield cracks.");
        expect("The dark lord: no! Where has my power gone?");
        expect("The gate opens. Strike the dark lord now!");
        assertEquals(55, stage());
        assertFalse(FantasyWarrior2_Evil.inBossStage());
        assertEquals(12, tile(6, 8));
    }

    @Test
    public void e_aFallInTheLastFightLeadsBackIntoTheHall() throws Exception {
        BattleTest.enterBattle();
        Creature lord = FantasyWarrior2_Evil.enemies[0];
        // Up to 40 rounds of 500 ms, each setting health to 1 and moving the player 40 pixels
        // below the lord, until the player dies.
        for (int i = 0; i < 40 && Game.player().isAlive(); i++) {
            Game.player().health = 1;
            Game.player().placeAtPixel(lord.pixelX, lord.pixelY + 40);
            Thread.sleep(500);
        }
        Game.waitFor("the fall", () -> Game.mode() == 5);
        assertEquals("You have fallen. Press 5 to try again.", Renderer.lastText);
        // Pressing 5 on the fall screen leaves the battle; the player comes back on map 14 with
        // the story still at step 55.
        Game.pressUntil(Game.FIRE, () -> FantasyWarrior2_Evil.dungeonMode == 0);
        Game.waitForMap();
        assertEquals(14, FantasyWarrior2_Evil.mapId);
        assertEquals(55, stage());
        Game.hold(Game.UP, 400);
        Game.waitFor("the hall", () -> FantasyWarrior2_Evil.mapId == 19);
        Game.waitForMap();
        assertEquals(78, Game.player().pixelX);
    }

    @Test
    public void f_beatingTheLordEndsTheGameAndDeletesTheSave() throws Exception {
        BattleTest.enterBattle();
        Game.player().health = 50;
        Creature lord = FantasyWarrior2_Evil.enemies[0];
        BattleTest.bump(lord, () -> !lord.isAlive());
        Game.waitFor("the end", () -> Game.mode() == 4 && stage() == 57);
        assertEquals("The dark lord is beaten, and the land is free. The end. Thank you for "
            + "playing.", Renderer.lastText);
        assertEquals(19, FantasyWarrior2_Evil.mapId);
        Game.waitFor("the end music", () -> (Boolean) Game.get(Game.game(), "gameOverShown"));
        // The end deletes the save, so opening record store s without creating it must throw
        // RecordStoreNotFoundException.
        try {
            RecordStore.openRecordStore("s", false);
            fail("the save is still there");
        } catch (RecordStoreNotFoundException expected) {
        }
        // Pressing 5 at the end returns to level 0; setting 9, which the menu data reads as a
        // saved game existing, is then 0.
        Game.pressUntil(Game.FIRE, () -> SettingsStore.getLevel() == 0);
        assertEquals(1, SettingsStore.getAttr(16));
        assertEquals(0, SettingsStore.getSetting(9));
    }
}
