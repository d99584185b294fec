import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files (r, l, m and the numbered resources) in their plainest working
 * form: blank one-colour pictures of the sizes the code slices, silent MIDI files, two languages,
 * the menus and a small world. Run from the project root: java tools/MakeData.java
 */
public class MakeData {
    static File dir = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        dir.mkdirs();
        // Pictures: id, width, height, colour.
        picture(0, 48, 48, 0x3060c0);   // sound dialog picture
        picture(3, 12, 36, 0x202020);   // arrow strip, three 12 px frames stacked
        picture(4, 120, 60, 0x803020);  // splash
        picture(5, 128, 16, 0x2040ff);  // player: 8 frames
        picture(10, 80, 16, 0xf0c000);  // NPCs: 5 frames
        int[] enemyStrips = {13, 14, 15, 16, 17, 18, 19, 20};
        for (int id : enemyStrips) {
            picture(id, 32, 16, 0xe02020); // enemies: 2 frames
        }
        picture(21, 16, 16, 0xe02020);  // enemy with 1 frame
        picture(8, 72, 24, 0x505050);   // tile set 0: walls
        picture(7, 72, 24, 0x806040);   // tile set 1
        picture(9, 72, 12, 0x40a040);   // tile set 2: grass
        picture(6, 72, 12, 0x8a5a2a);   // tile set 3: doors
        picture(11, 80, 16, 0xc040c0);  // item icons, 16 px each
        picture(12, 81, 7, 0xffffff);   // HUD digits 6x7, '+', '-', heart at x 72
        picture(22, 200, 14, 0x00c0c0); // icon sheet
        for (int id = 23; id <= 37; id++) {
            write(id, silentMidi());
        }
        write(38, mapCells());
        write(39, storyCells());
        write(40, enemyStats());
        write(41, encounters());
        write(42, maps());
        write("l", languages());
        write("m", menus());
        write("r", table());
    }

    /** r: 73 ints; a read-once resource has its negated size, every other entry is empty. */
    static byte[] table() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int id = 0; id < 73; id++) {
            File f = new File(dir, "" + id);
            out.writeInt(id < 72 && f.exists() ? -(int) f.length() : 73 * 4);
        }
        return bytes.toByteArray();
    }

    static void picture(int id, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ImageIO.write(image, "png", new File(dir, "" + id));
    }

    static byte[] silentMidi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
    }

    /** 38: the status screen's grid cell (row * 10 + column) of each of the 21 maps. */
    static byte[] mapCells() {
        byte[] cells = new byte[21];
        for (int map = 0; map < 21; map++) {
            cells[map] = (byte) (map / 10 * 10 + map % 10 + 20);
        }
        return cells;
    }

    /** 39: the map highlighted on the status screen at each story step. */
    static byte[] storyCells() {
        byte[] cells = new byte[60];
        for (int step = 0; step < cells.length; step++) {
            cells[step] = 12;
        }
        cells[0] = 11;
        return cells;
    }

    /** 40: 16 bytes an enemy kind, as loadNpcData reads them. */
    static byte[] enemyStats() {
        // speed, power, health, xp, phase, delay/10, behaviour, range, shot speed, wait/1000,
        // reload/10, shots, -, shot type, -, scale
        byte[] striker = {8, 1, 3, 6, 0, 60, 0, 4, 0, 1, 0, 0, 0, 0, 0, 75};
        byte[] shooter = {6, 1, 3, 6, 1, 50, 2, 30, 30, 1, 80, 2, 0, 1, 0, 75};
        byte[] charger = {7, 2, 4, 8, 0, 50, 1, 4, 0, 2, 0, 0, 0, 0, 0, 75};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int kind = 0; kind < 18; kind++) {
            byte[] stats = kind == 2 ? shooter : kind == 3 ? charger : striker;
            out.write(stats, 0, 16);
        }
        return out.toByteArray();
    }

    /** 41: per encounter a skipped block, the gold, then (kind, count) groups. */
    static byte[] encounters() {
        return new byte[] {
            0, 15, 2, 0, 1, 2, 1,   // offset 0: a striker and a shooter
            0, 20, 2, 3, 1, 0, 1    // offset 7: a charger and a striker
        };
    }

    static final int W = 22;
    static final int H = 27;
    static final int WALL = 0;
    static final int GRASS = 12;
    static final int DOOR = 21;

    /** 42: map count, a distance per map, then the maps; unused maps share one closed room. */
    static byte[] maps() throws IOException {
        byte[] room = map(room(), new byte[] {0, 2}, new byte[0][]);
        byte[] village = village();
        byte[] field = field();
        byte[] arena = arena();
        byte[][] blocks = {room, village, field, arena};
        int[] start = new int[4];
        int at = 1 + 21 * 4;
        for (int i = 0; i < 4; i++) {
            start[i] = at;
            at += blocks[i].length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(21);
        for (int map = 0; map < 21; map++) {
            int block = map == 11 ? 1 : map == 12 ? 2 : map == 20 ? 3 : 0;
            out.writeInt(start[block] - (1 + (map + 1) * 4));
        }
        for (byte[] block : blocks) {
            out.write(block);
        }
        return bytes.toByteArray();
    }

    static byte[] room() {
        byte[] tiles = new byte[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean edge = x == 0 || y == 0 || x == W - 1 || y == H - 1;
                tiles[y * W + x] = (byte) (edge ? WALL : GRASS);
            }
        }
        return tiles;
    }

    static void fill(byte[] tiles, int x, int y, int w, int h, int tile) {
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                tiles[row * W + col] = (byte) tile;
            }
        }
    }

    /** Map 11, where a new game starts at pixel (138, 180), tile (11, 15). */
    static byte[] village() throws IOException {
        byte[] tiles = room();
        fill(tiles, W - 1, 10, 1, 5, GRASS);   // way out to map 12
        fill(tiles, 3, 3, 5, 4, WALL);         // a house
        fill(tiles, 5, 6, 1, 1, DOOR);         // its door
        return map(tiles, new byte[] {0, 2, 3}, new byte[][] {
            {1, W - 1, 10, 1, 5, 12},                        // exit right to map 12
            {3, 5, 7, 1, 1, 65, 99, 0},                      // door message at the house
            {7, 8, 12, 0, 0, 0, 2, 0, 62, 1, 1, 63, 0, 0, 100}, // elder: talks, advances the story
            {7, 14, 12, 2, 0, 0, 0, 0, 100},                 // shield shop
            {7, 17, 12, 1, 0, 0, 0, 0, 100},                 // scroll shop
            {6, 9, 17, 0, 0, 0, 0},                          // potion
            {6, 13, 17, 1, 0, 0, 0},                         // sword
            {6, 11, 19, 10, 0, 0, 0},                        // gold
            {5, 11, 22, 0, 0, 0, 0},                         // enemy, encounter at 0
            {8, 15, 20, 2, 2, 0, 0, 0}                       // blocked until story step 1
        });
    }

    /** Map 12, reached through the right edge of map 11. */
    static byte[] field() throws IOException {
        byte[] tiles = room();
        fill(tiles, 0, 10, 1, 5, GRASS);
        fill(tiles, 6, 4, 10, 1, WALL);
        return map(tiles, new byte[] {0, 2}, new byte[][] {
            {1, 0, 10, 1, 5, 11},       // exit left to map 11
            {5, 12, 20, 7, 0, 0, 0}     // enemy, encounter at 7
        });
    }

    /** Map 20, the battle arena; the player stands at pixel (78, 144). */
    static byte[] arena() throws IOException {
        return map(room(), new byte[] {0, 2}, new byte[][] {
            {4, 6, 6}, {4, 15, 6}, {4, 10, 5}, {4, 14, 9}
        });
    }

    /**
     * One map as loadStage reads it: size, tiles, two bytes, the count of type 3 sections, five
     * bytes, then the sections, the header (type 0) first.
     */
    static byte[] map(byte[] tiles, byte[] sets, byte[][] sections) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(W);
        out.writeShort(H);
        out.write(tiles);
        out.write(new byte[2]);
        int messages = 0;
        for (byte[] section : sections) {
            messages += section[0] == 3 ? 1 : 0;
        }
        out.writeByte(messages);
        out.write(new byte[5]);
        out.writeShort(sections.length + 1);
        byte[] header = new byte[8 + sets.length];
        header[3] = (byte) sets.length;
        System.arraycopy(sets, 0, header, 4, sets.length);
        section(out, 0, header);
        for (byte[] section : sections) {
            byte[] body = new byte[section.length - 1];
            System.arraycopy(section, 1, body, 0, body.length);
            section(out, section[0], body);
        }
        return bytes.toByteArray();
    }

    static void section(DataOutputStream out, int type, byte[] body) throws IOException {
        out.writeShort(body.length + 1);
        out.writeByte(type);
        out.write(body);
    }

    static final String[][] TEXT = {
        {
            "English", "Yes", "No", "Enable sound?",
            "Main menu", "New game", "Continue", "Sound", "On", "Off", "Language", "Help",
            "About", "Exit", "Select", "Back",
            "Walk with 2, 4, 6 and 8 or the arrows. Press 5 to talk, to fight with the charged"
                + " special shot and to go on.\\pPress 0 for the status screen and 1 to buy in"
                + " a shop. Bump into an enemy to strike it.\\pThe right soft key goes back to"
                + " the menu; the game is saved whenever you enter a map.",
            "An action adventure for MIDP 2.0 phones.\\pPress 5 to close.",
            "A saved game exists. Start a new game and lose it?",
        },
        {
            "Deutsch", "Ja", "Nein", "Ton einschalten?",
            "Hauptmenue", "Neues Spiel", "Weiter", "Ton", "An", "Aus", "Sprache", "Hilfe",
            "Info", "Ende", "Waehlen", "Zurueck",
            "Gehe mit 2, 4, 6 und 8 oder den Pfeilen. Mit 5 sprichst du, kaempfst mit dem"
                + " geladenen Spezialschuss und machst weiter.\\pMit 0 siehst du deinen Status,"
                + " mit 1 kaufst du im Laden. Laufe gegen einen Feind, um ihn zu treffen.\\p"
                + "Die rechte Taste fuehrt zurueck ins Menue; beim Betreten einer Karte wird"
                + " gespeichert.",
            "Ein Action-Abenteuer fuer MIDP-2.0-Telefone.\\pMit 5 schliessen.",
            "Es gibt ein gespeichertes Spiel. Neues Spiel beginnen und es verlieren?",
        }
    };

    static final String[][] MESSAGES = {
        {
            "You found a potion. With a full charge, press 5 in battle for the special shot.",
            "The scribe: a better scroll costs %U gold. Press 1 to buy, 5 to leave.",
            "The scribe: your scroll cannot get any better.",
            "The smith: a shield costs 10 gold. Press 1 to buy, 5 to leave.",
            "You found gloves.", "You found boots.", "You found a sword.", "You found a bow.",
            "You found an amulet.", "You found a helmet.", "The way is closed now.",
            "You found %U gold.", "You found a shield.", "Chapter %U begins.",
            "Victory! You gain %0U XP and %1U gold.", "You reach level %U!", " Power rises.",
            " Press 5.", " Magic rises.", "You have fallen. Press 5 to try again.",
            "Gold %0U\\nPower %1U/%2U\\nMagic %3U/%4U\\nLife %5U/%6U\\nXP %7U%8U\\nLevel %9U",
            "Status", "You do not have enough gold.", "The end. Thank you for playing.",
            "Thank you!", "The elder: an enemy waits in the south. I have opened the gate.",
            "The elder: be careful out there.", "The door is locked.", "A new chapter begins."
        },
        {
            "Du findest einen Trank. Voll geladen schiesst du im Kampf mit 5 den Spezialschuss.",
            "Der Schreiber: eine bessere Rolle kostet %U Gold. 1 kauft, 5 geht.",
            "Der Schreiber: deine Rolle ist schon die beste.",
            "Der Schmied: ein Schild kostet 10 Gold. 1 kauft, 5 geht.",
            "Du findest Handschuhe.", "Du findest Stiefel.", "Du findest ein Schwert.",
            "Du findest einen Bogen.", "Du findest ein Amulett.", "Du findest einen Helm.",
            "Der Weg ist jetzt versperrt.", "Du findest %U Gold.", "Du findest einen Schild.",
            "Kapitel %U beginnt.", "Sieg! Du erhaeltst %0U EP und %1U Gold.",
            "Du erreichst Stufe %U!", " Die Kraft steigt.", " Weiter mit 5.",
            " Die Magie steigt.", "Du bist gefallen. Mit 5 erneut versuchen.",
            "Gold %0U\\nKraft %1U/%2U\\nMagie %3U/%4U\\nLeben %5U/%6U\\nEP %7U%8U\\nStufe %9U",
            "Status", "Du hast nicht genug Gold.", "Ende. Danke fuers Spielen.", "Danke!",
            "Der Aelteste: im Sueden wartet ein Feind. Ich habe das Tor geoeffnet.",
            "Der Aelteste: sei vorsichtig.", "Die Tuer ist verschlossen.",
            "Ein neues Kapitel beginnt."
        }
    };

    /** The string id of each MESSAGES entry, in order. */
    static final int[] MESSAGE_IDS = {38, 39, 40, 41, 47, 49, 51, 56, 59, 61, 85, 86, 87, 88, 89,
        90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 62, 63, 65, 45};

    static String[] strings(int language) {
        String[] s = new String[123];
        for (int i = 0; i < s.length; i++) {
            s[i] = "";
        }
        s[3] = TEXT[language][0];
        s[6] = TEXT[language][1];
        s[7] = TEXT[language][2];
        s[8] = TEXT[language][3];
        for (int i = 4; i < TEXT[language].length; i++) {
            s[6 + i] = TEXT[language][i];
        }
        for (int i = 0; i < MESSAGE_IDS.length; i++) {
            s[MESSAGE_IDS[i]] = MESSAGES[language][i];
        }
        s[73] = s[45];
        return s;
    }

    /** l: count, 5-byte locales, 123 absolute offsets a language, size, strings, names. */
    static byte[] languages() throws IOException {
        String[] locales = {"en-GB", "de-DE"};
        int count = locales.length;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        DataOutputStream textOut = new DataOutputStream(text);
        int base = 2 + count * 7 + count * 123 * 4 + 4;
        int[][] offsets = new int[count][123];
        for (int language = 0; language < count; language++) {
            String[] s = strings(language);
            for (int i = 0; i < 123; i++) {
                offsets[language][i] = base + text.size();
                textOut.writeUTF(s[i]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(count);
        for (String locale : locales) {
            out.writeUTF(locale);
        }
        for (int[] table : offsets) {
            for (int offset : table) {
                out.writeInt(offset);
            }
        }
        out.writeInt(text.size());
        out.write(text.toByteArray());
        for (int language = 0; language < count; language++) {
            out.writeUTF(TEXT[language][0]);
        }
        return bytes.toByteArray();
    }

    // Command types, as javax.microedition.lcdui.Command has them.
    static final int BACK = 2;
    static final int OK = 4;
    static final int EXIT = 7;

    /**
     * m: screen count, a distance per screen, the colour table, then the screens as
     * ScreenController reads them. Screens: 1 main menu, 2 switch on setting 9 (a saved game
     * exists), 3 overwrite question, 4 the game, 5 help, 6 about, 7 languages.
     */
    static byte[] menus() throws IOException {
        byte[][] screens = {
            bytes(0, 1, 1, 1, s(10), s(-1), 2, s(20), OK, s(19), EXIT, 7, 2, 2,
                0, 0, s(11), s(-1), 2, 0x21, 0, 2, 17, 0,          // New game
                16, 1, s(12), s(-1), 4, 0x21, 0, 2, 17, 1,         // Continue, hidden
                10, 0, s(13), s(-1), 0, 0x04, 2, s(14), s(15), 0,  // Sound On/Off
                13, 1, s(16), s(-1), 7, 0x01, 0, 0,                // Language
                0, 0, s(17), s(-1), 5, 0x01, 0, 0,                 // Help
                0, 0, s(18), s(-1), 6, 0x01, 0, 0,                 // About
                0, 0, s(19), s(-1), 0, 0x02, 0, 0),                // Exit
            bytes(6, 9, 4, 3),
            bytes(1, 4, 1, 1, s(11), s(-1), 2, s(6), OK, s(7), BACK, s(24), 0x01, 0),
            bytes(3, 1, 1),
            bytes(2, 1, 1, 0, s(22)),
            bytes(2, 1, 1, 0, s(23)),
            bytes(0, 1, 1, 1, s(16), s(-1), 2, s(20), OK, s(21), BACK),
        };
        int[] colours = {0x102060, 0, 0, 0x000000, 0, 0xf0ecd8, 0x909090, 0x304080, 0xffffff,
            0x000000};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(screens.length);
        int at = 1 + screens.length * 2 + colours.length * 4;
        for (int i = 0; i < screens.length; i++) {
            out.writeShort(at - (1 + (i + 1) * 2));
            at += screens[i].length;
        }
        for (int colour : colours) {
            out.writeInt(colour);
        }
        for (byte[] screen : screens) {
            out.write(screen);
        }
        return bytes.toByteArray();
    }

    /** A string or picture id as the two bytes of a short. */
    static int[] s(int id) {
        return new int[] {id >> 8 & 0xff, id & 0xff};
    }

    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof int[]) {
                for (int b : (int[]) part) {
                    out.write(b);
                }
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    static void write(int id, byte[] data) throws IOException {
        write("" + id, data);
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}
