/*
 * Checks two shops on map 11, in name order, on one new game. The smith, NPC 1, refuses a shield
 * without enough gold and then sells it for 10 of 25 gold. The scribe, NPC 2, sells a scroll for
 * all 150 gold, which raises the scroll slot to 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcTest {
    @BeforeClass
    public static void toMap() throws Exception {
        Game.start("memory");
        Game.toMenu();
        Game.newGame();
    }

    /** Stands below NPC number npc, at tile (column, 12), and presses 5. */
    static void talkTo(int npc, int column) throws Exception {
        // column * 12 + 6 is the middle of a 12-pixel tile column; Game.talkTo waits until this
        // NPC is the active one before pressing 5.
        Game.talkTo(npc, column * 12 + 6, 168);
    }

    @Test
    public void b_theSmithSellsAShieldOnlyForEnoughGold() throws Exception {
        talkTo(1, 14);
        assertEquals(6, Game.mode());
        // Key 1 is BUY; with 0 gold the shop answers with the not-enough-gold text and the shield
        // slot stays 0.
        Game.press(Game.BUY);
        Game.waitFor("the refusal", () -> "You do not have enough gold.".equals(Renderer.lastText));
        assertEquals(0, FantasyWarrior2_Evil.inventory[FantasyWarrior2_Evil.SLOT_SHIELD]);
        Game.closeMessage();

        Game.game().gold = 25;
        talkTo(1, 14);
        Game.press(Game.BUY);
        Game.waitFor("the sale", () -> "Thank you!".equals(Renderer.lastText));
        assertEquals(1, FantasyWarrior2_Evil.inventory[FantasyWarrior2_Evil.SLOT_SHIELD]);
        assertEquals(15, Game.game().gold);
        // After the sale, pressing 5 returns to the shop screen, mode 6, before the panel is
        // closed.
        Game.pressUntil(Game.FIRE, () -> Game.mode() == 6);
        Game.closeMessage();
    }

    @Test
    public void c_theScribeSellsABetterScroll() throws Exception {
        Game.game().gold = 150;
        talkTo(2, 17);
        assertEquals(7, Game.mode());
        assertTrue(Renderer.lastText.contains("costs 150 gold"));
        Game.press(Game.BUY);
        Game.waitFor("the sale", () -> "Thank you!".equals(Renderer.lastText));
        assertEquals(2, FantasyWarrior2_Evil.inventory[FantasyWarrior2_Evil.SLOT_SCROLL]);
        assertEquals(0, Game.game().gold);
    }
}
