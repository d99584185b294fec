/*
 * On a first run, picks the second language and checks that the sound dialog, the menu and the
 * message strings come out in German. It then switches back through the language screen on the
 * main menu's row 2, after which setting 13 and the same string ids read in English again.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void firstRunListAndLanguageScreenSwitchEveryString() throws Exception {
        Game.start("memory");
        Game.waitFor("the language list", () -> (Boolean) Game.get(Game.midlet, "itemsLoaded"));
        // DOWN moves off the first language, so setting 13 becomes 1 instead of 0.
        Game.press(Game.DOWN);
        Game.pressUntil(Game.SOFT_LEFT, () -> Game.midlet.menuState == 2);
        assertEquals(1, SettingsStore.getSetting(13));
        Game.waitFor("the sound dialog", () -> Game.get(Game.midlet, "selectCommand") != null);
        assertEquals("Ja", ((Command) Game.get(Game.midlet, "selectCommand")).getLabel());
        Game.toMenu();
        assertEquals("Neues Spiel", ResourceLoader.getString(11));
        assertEquals("Du hast nicht genug Gold.", ResourceLoader.getString(97));

        Game.select(2);
        Game.waitFor("the language screen", () -> SettingsStore.currentScreen == 7);
        Game.pressUntil(Game.SOFT_LEFT, () -> SettingsStore.currentScreen == 1);
        assertEquals(0, SettingsStore.getSetting(13));
        assertEquals("New game", ResourceLoader.getString(11));
        assertEquals("You do not have enough gold.", ResourceLoader.getString(97));
    }
}
