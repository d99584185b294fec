/*
 * Starts one midlet at the main menu, then calls SettingsStore, ResourceLoader and Renderer
 * directly. The tests check that the settings record keeps a fixed 16 bytes, that resource sizes
 * and bytes match the file on the classpath, image caching and string formatting. They also check
 * page wrapping, and where a centred list puts its item icon, found by scanning an offscreen image
 * for red.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, in the running host: store, resource table and text paging. */
public class RulesTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Game.start("memory");
        Game.toMenu();
    }

    @Test
    public void settingsStoreKeepsOnlyItsFirstFourSettingsAndRefusesUnknownKeys() throws Exception {
        // Key 11 is written as the second int of record 1.
        SettingsStore.saveSetting(11, 7);
        DataInputStream saved = SettingsStore.openReader("settings", 1);
        saved.readInt();
        assertEquals(7, saved.readInt());
        // Key 17 reads back, but the record stays at 16 bytes, four ints, so it is kept only in
        // memory.
        SettingsStore.saveSetting(17, 3);
        assertEquals(3, SettingsStore.getSetting(17));
        assertEquals(16, RecordStore.openRecordStore("settings", false).getRecordSize(1));
        // Key 99 lies outside the settings array, so the read throws.
        try {
            SettingsStore.getSetting(99);
            fail("an unknown key was accepted");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void resourceLoaderReadsItsTableAndReadOnceFiles() throws Exception {
        // Resource 40 is read straight from the classpath so it can be compared with the loader's
        // copy.
        InputStream in = RulesTest.class.getResourceAsStream("40");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            file.write(b);
        }
        // With the top bit set on id 40, the reported size and the bytes match the raw file.
        assertEquals(file.size(), ResourceLoader.getSize(0x80000000 | 40, "r"));
        assertArrayEquals(file.toByteArray(), ResourceLoader.readBytes(0x80000000 | 40, "r"));
        // A negative id yields null.
        assertNull(ResourceLoader.readBytes(-1, "r"));
        Image arrows = ResourceLoader.loadImage(3, "r");
        assertEquals(12, arrows.getWidth());
        // Loading id 3 again with the top bit set returns the same Image object.
        assertSame(arrows, ResourceLoader.loadImage(0x80000000 | 3, "r"));
        assertEquals("Victory! You gain 3 XP and 4 gold.",
            ResourceLoader.getFormattedString(89, new String[] {"3", "4"}));
        assertEquals("You found 7 gold.", ResourceLoader.getFormattedString(86, new String[] {"7"}));
    }

    @Test
    public void rendererBreaksTextIntoPagesAndStopsAtTheLast() throws Exception {
        Font font = Font.getDefaultFont();
        // In a Java literal, \\p is a backslash and a p, the page break wrapLines splits on, which
        // gives three pages here.
        assertEquals(3, Renderer.wrapLines("one\\ptwo\\pthree", 4, 200, font).length);
        // A width one pixel wider than "aa bb" fits two words on a line, so "cc" wraps to a second
        // line.
        String[] lines = Renderer.wrapText("aa bb cc", font.stringWidth("aa bb") + 1, font);
        assertArrayEquals(new String[] {"aa bb", "cc"}, lines);

        Renderer.showPanel(20, 20, 188, 268, 255, 0, -1);
        Renderer.setText("one\\ptwo\\pthree");
        assertFalse(Renderer.isAtEnd());
        // Scrolling past the last page stays at the end, and scrolling back one page leaves it.
        Renderer.scroll(1);
        Renderer.scroll(1);
        assertTrue(Renderer.isAtEnd());
        Renderer.scroll(1);
        assertTrue(Renderer.isAtEnd());
        Renderer.scroll(-1);
        assertFalse(Renderer.isAtEnd());
        // showPanel starts a new panel, so one page of text is at its end at once.
        Renderer.showPanel(20, 20, 188, 268, 255, 0, -1);
        Renderer.setText("one page");
        assertTrue(Renderer.isAtEnd());
    }

    @Test
    public void centredListSetsTheItemImageOneMarginLeftOfItsText() throws Exception {
        Image icon = Image.createImage(10, 10);
        Graphics paint = icon.getGraphics();
        paint.setColor(0xff0000);
        paint.fillRect(0, 0, 10, 10);
        Image screen = Image.createImage(240, 320);
        Renderer.showList(1, null, -1, 1, 40, 40, 160, 200);
        Renderer.setItem(0, icon, "abc", 0);
        AtomicBoolean drawn = new AtomicBoolean();
        // The list is drawn into the offscreen image on the event thread, and the flag lets the
        // test thread wait until that is done.
        Display.getDisplay(Game.midlet).callSerially(() -> {
            SettingsStore.changed = true;
            Renderer.render(screen.getGraphics());
            drawn.set(true);
        });
        Game.waitFor("the list drawn", drawn::get);
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int left = 240;
        // The leftmost pure-red column is the icon's left edge; left stays 240 if none is found.
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == 0xff0000) {
                left = Math.min(left, i % 240);
            }
        }
        int textWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
            .stringWidth("abc");
        // The list's centre is 40 + 160 / 2 = 120, the text starts half its width left of that,
        // and the icon ends 8 pixels before the text; for a 30-pixel text that is 120 - 15 - 8 -
        // 10 = 87.
        assertEquals(40 + 160 / 2 - (textWidth >> 1) - 8 - 10, left);
    }
}
