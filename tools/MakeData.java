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

    /** 39: the map highlighted on the status screen at each story step: where it goes on. */
    static byte[] storyCells() {
        byte[] cells = new byte[60];
        for (int step = 0; step < cells.length; step++) {
            cells[step] = (byte) (step < 10 ? 11 : step < 36 || step > 38 && step < 47 ? 0
                : step == 47 ? 9 : 19);
        }
        return cells;
    }

    /** 40: 16 bytes an enemy kind, as loadNpcData reads them. */
    static byte[] enemyStats() {
        // speed, power, health, xp, phase, delay/10, behaviour, range, shot speed, wait/1000,
        // reload/10, shots, -, shot type, -, scale
        byte[] striker = {8, 1, 3, 6, 0, 60, 0, 4, 0, 1, 0, 0, 0, 0, 0, 75};
        byte[] shooter = {6, 1, 3, 6, 1, 50, 2, 30, 30, 1, 80, 2, 0, 1, 0, 75};
        byte[] charger = {7, 2, 4, 8, 0, 50, 1, 4, 0, 2, 0, 0, 0, 0, 0, 75};
        // The dark lord: kind 13 is fought at the end, kind 15's one shot fells the player.
        byte[] lord = {6, 1, 6, 30, 1, 50, 2, 30, 30, 1, 80, 2, 0, 1, 0, 75};
        byte[] lordsFire = {4, 100, 50, 0, 0, 50, 2, 30, 40, 1, 80, 1, 0, 1, 0, 75};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int kind = 0; kind < 18; kind++) {
            byte[] stats = kind == 2 ? shooter : kind == 3 ? charger : kind == 13 ? lord
                : kind == 15 ? lordsFire : striker;
            out.write(stats, 0, 16);
        }
        return out.toByteArray();
    }

    /**
     * 41: per encounter a skipped block, the gold, then (kind, count) groups. The hall (map 19)
     * takes its encounter from LEVEL_LINKS by returnCount: offset 27 at step 37, 7 at step 49.
     */
    static byte[] encounters() {
        return new byte[] {
            0, 15, 2, 0, 1, 2, 1,   // offset 0: a striker and a shooter
            0, 50, 1, 13, 1,        // offset 7: the dark lord
            0, 20, 2, 3, 1, 0, 1,   // offset 12: a charger and a striker
            0, 0, 0, 0, 0, 0, 0, 0, // offsets 19 to 26: unused
            0, 0, 1, 15, 1          // offset 27: the dark lord's fire
        };
    }

    static final int W = 22;
    static final int H = 27;
    static final int WALL = 0;
    static final int GRASS = 12;
    static final int DOOR = 21;

    /**
     * 42: map count, a distance per map, then the maps. The story runs on maps 11 (the village),
     * 0 (the old tower), 9 (the far shore) and 19 (the hall). Unused maps share one room whose
     * door leads into the hall: a fall there sends the player to one of them (LEVEL_LINKS).
     */
    static byte[] maps() throws IOException {
        byte[] tiles = room();
        fill(tiles, 11, 10, 1, 1, DOOR);
        byte[] room = map(tiles, 0, new byte[] {0, 2, 3}, new byte[0], new byte[][] {
            {2, 11, 10, 19, 0, 0, 99}   // the door into the hall, arriving at its way in
        });
        byte[][] blocks = {room, village(), field(), arena(), tower(), shore(), hall()};
        int[] start = new int[blocks.length];
        int at = 1 + 21 * 4;
        for (int i = 0; i < blocks.length; i++) {
            start[i] = at;
            at += blocks[i].length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(21);
        for (int map = 0; map < 21; map++) {
            int block = map == 11 ? 1 : map == 12 ? 2 : map == 20 ? 3 : map == 0 ? 4 : map == 9 ? 5
                : map == 19 ? 6 : 0;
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

    /** An NPC section: tile, kind, the stages it is seen in, its (stage, reply, advances) list. */
    static byte[] npc(int x, int y, int kind, int from, int to, int... triggers) {
        byte[] npc = new byte[7 + triggers.length + 2];
        byte[] head = {7, (byte) x, (byte) y, (byte) kind, 0, 0, (byte) (triggers.length / 3)};
        System.arraycopy(head, 0, npc, 0, 7);
        for (int i = 0; i < triggers.length; i++) {
            npc[7 + i] = (byte) triggers[i];
        }
        npc[npc.length - 2] = (byte) from;
        npc[npc.length - 1] = (byte) to;
        return npc;
    }

    /** Map 11, where a new game starts at pixel (138, 180), tile (11, 15). */
    static byte[] village() throws IOException {
        byte[] tiles = room();
        fill(tiles, W - 1, 10, 1, 5, GRASS);   // way out to map 12
        fill(tiles, 3, 3, 5, 4, WALL);         // a house
        fill(tiles, 5, 6, 1, 1, DOOR);         // its door
        return map(tiles, 0, new byte[] {0, 2, 3}, new byte[0], new byte[][] {
            {1, W - 1, 10, 1, 5, 12},                        // exit right to map 12
            {3, 5, 7, 1, 1, 65, 99, 0},                      // door message at the house
            npc(8, 12, 0, 0, 100, 0, 62, 1, 1, 63, 0,        // elder: steps 0 and 2 to 9
                2, 100, 1, 3, 101, 1, 4, 102, 1, 5, 103, 1, 6, 104, 1, 7, 105, 1, 8, 106, 1,
                9, 107, 1),
            {7, 14, 12, 2, 0, 0, 0, 0, 100},                 // shield shop
            {7, 17, 12, 1, 0, 0, 0, 0, 100},                 // scroll shop
            {6, 9, 17, 0, 0, 0, 0},                          // potion
            {6, 13, 17, 1, 0, 0, 0},                         // sword
            {6, 11, 19, 10, 0, 0, 0},                        // gold
            {5, 11, 22, 0, 0, 0, 0},                         // enemy, encounter at 0
            {8, 15, 20, 2, 2, 0, 0, 0},                      // blocked until story step 1
            {6, 16, 23, 5, 1, 0, 1}                          // gloves from step 1: step 1 to 2
        });
    }

    /** Map 12, between map 11 (left) and map 0 (right). */
    static byte[] field() throws IOException {
        byte[] tiles = room();
        fill(tiles, 0, 10, 1, 5, GRASS);
        fill(tiles, W - 1, 10, 1, 5, GRASS);
        fill(tiles, 6, 4, 10, 1, WALL);
        return map(tiles, 0, new byte[] {0, 2}, new byte[0], new byte[][] {
            {1, 0, 10, 1, 5, 11},       // exit left to map 11
            {1, W - 1, 10, 1, 5, 0},    // exit right to map 0
            {5, 12, 20, 12, 0, 0, 0}    // enemy, encounter at 12
        });
    }

    /** Map 20, the battle arena; the player stands at pixel (78, 144). */
    static byte[] arena() throws IOException {
        return map(room(), 0, new byte[] {0, 2}, new byte[0], new byte[][] {
            {4, 6, 6}, {4, 15, 6}, {4, 10, 5}, {4, 14, 9}
        });
    }

    /** Map 0, the old tower: chapters 2 to 5 begin here, at tile (12, 9) or (17, 12). */
    static byte[] tower() throws IOException {
        byte[] tiles = room();
        fill(tiles, 0, 10, 1, 5, GRASS);
        fill(tiles, W - 1, 10, 1, 5, GRASS);
        fill(tiles, 10, 2, 5, 4, WALL);
        int[] sage = new int[34 * 3];
        int[] said = {10, 108, 19, 110, 20, 111, 27, 112, 28, 113, 35, 114, 39, 115, 40, 116, 46,
            117};
        int at = 0;
        for (int step = 10; step < 47; step++) {
            if (step < 36 || step > 38) {
                int reply = 109;
                for (int i = 0; i < said.length; i += 2) {
                    reply = said[i] == step ? said[i + 1] : reply;
                }
                sage[at++] = step;
                sage[at++] = reply;
                sage[at++] = 1;
            }
        }
        return map(tiles, 0, new byte[] {0, 2}, new byte[0], new byte[][] {
            {1, 0, 10, 1, 5, 12},       // exit left to map 12
            {1, W - 1, 10, 1, 5, 9},    // exit right to map 9
            npc(12, 8, 3, 10, 47, sage) // the sage: steps 10 to 35 and 39 to 46
        });
    }

    /** Map 9, the far shore: the last chapter begins here, at tile (8, 8). */
    static byte[] shore() throws IOException {
        byte[] tiles = room();
        fill(tiles, 0, 10, 1, 5, GRASS);
        return map(tiles, 0, new byte[] {0, 2}, new byte[0], new byte[][] {
            {1, 0, 10, 1, 5, 0},        // exit left to map 0
            npc(8, 7, 5, 47, 100, 47, 42, 1) // the ferryman: step 47 to 48
        });
    }

    /**
     * Map 19, the dark lord's hall, of entry type 2: LEVEL_LINKS names the lord's encounter and
     * where the door leads. The player comes in below the door at tile (6, 13); the lord stands
     * at (6, 3) behind a wall whose gate opens at step 55. Door triggers carry steps 37, 49 and
     * 52 to 54 and 56; the amulet step 51; beating the lord step 55.
     */
    static byte[] hall() throws IOException {
        byte[] tiles = room();
        fill(tiles, 1, 8, W - 2, 1, WALL);
        fill(tiles, 5, 8, 3, 1, GRASS);
        fill(tiles, 6, 13, 1, 1, DOOR);
        byte[] doors = {37, 118, 0, 49, 119, 0, 52, 120, 0, 53, 121, 0, 54, 122, 0, 56, 43, 0};
        return map(tiles, 2, new byte[] {0, 2, 3}, doors, new byte[][] {
            {2, 6, 13, 0, 0, 0, 37},    // the door: the way in, closed from step 37
            {5, 6, 3, 0, 1, 0, 0},      // the dark lord
            {6, 15, 18, 8, 1, 0, 51},   // the amulet, from step 51
            {8, 5, 8, 3, 1, 0, 54, 0}   // the gate, shut until step 55
        });
    }

    /**
     * One map as loadStage reads it: size, tiles, two bytes, the count of type 3 sections, five
     * bytes, then the sections, the header (type 0, with the entry type and the door triggers:
     * stage, message, type) first.
     */
    static byte[] map(byte[] tiles, int entryType, byte[] sets, byte[] doors, byte[][] sections)
            throws IOException {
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
        byte[] header = new byte[8 + sets.length + doors.length];
        header[0] = (byte) entryType;
        header[3] = (byte) sets.length;
        System.arraycopy(sets, 0, header, 4, sets.length);
        header[7 + sets.length] = (byte) (doors.length / 3);
        System.arraycopy(doors, 0, header, 8 + sets.length, doors.length);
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
            "Status", "You do not have enough gold.", "The last chapter begins.",
            "Thank you!", "The elder: an enemy waits in the south. I have opened the gate.",
            "The elder: be careful out there.", "The door is locked.", "A new chapter begins.",
            "The last chapter draws near.",
            "The ferryman: hold on tight. The current takes us to his hall!",
            "The dark lord is beaten, and the land is free. The end. Thank you for playing.",
            "The elder: those gloves were my father's. Wear them well.",
            "The elder: long ago a dark lord was sealed away in the north.",
            "The elder: the seal grows weak, and his servants roam again.",
            "The elder: only the sage in the old tower knows how to stop him.",
            "The elder: buy a shield from the smith before you go.",
            "The elder: the scribe sells scrolls that make your blows stronger.",
            "The elder: rest well tonight. The road is long.",
            "The elder: go now. The way to the old tower lies east.",
            "The sage: so the elder sent you. Your training begins now.",
            "The sage: again! Every lesson makes you stronger.",
            "The sage: enough for today. Sleep, and come back to me.",
            "The sage: the dark lord stirs. We must train harder.",
            "The sage: you are almost ready. One more night.",
            "The sage: today I show you the hall of the dark lord.",
            "The sage: close your eyes... The hall is calling you!",
            "The sage: you live! His fire has drained your strength.",
            "The sage: hold still. I will heal you.",
            "The sage: the ferry on the far shore goes to his hall. Go!",
            "The dark lord: who dares to enter my hall? Feel my fire!",
            "The dark lord: you again? My shield never breaks. Burn!",
            "The amulet glows, and the dark lord's shield cracks.",
            "The dark lord: no! Where has my power gone?",
            "The gate opens. Strike the dark lord now!"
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
            "Status", "Du hast nicht genug Gold.", "Das letzte Kapitel beginnt.", "Danke!",
            "Der Aelteste: im Sueden wartet ein Feind. Ich habe das Tor geoeffnet.",
            "Der Aelteste: sei vorsichtig.", "Die Tuer ist verschlossen.",
            "Ein neues Kapitel beginnt.", "Das letzte Kapitel naht.",
            "Der Faehrmann: halte dich fest. Die Stroemung bringt uns zu seiner Halle!",
            "Der dunkle Fuerst ist besiegt, und das Land ist frei. Ende. Danke fuers Spielen.",
            "Der Aelteste: diese Handschuhe gehoerten meinem Vater. Trage sie gut.",
            "Der Aelteste: vor langer Zeit wurde im Norden ein dunkler Fuerst gebannt.",
            "Der Aelteste: der Bann wird schwach, und seine Diener streifen wieder umher.",
            "Der Aelteste: nur der Weise im alten Turm weiss, wie man ihn aufhaelt.",
            "Der Aelteste: kaufe beim Schmied einen Schild, bevor du gehst.",
            "Der Aelteste: der Schreiber verkauft Rollen, die deine Schlaege staerken.",
            "Der Aelteste: ruhe dich heute Nacht aus. Der Weg ist weit.",
            "Der Aelteste: geh jetzt. Der Weg zum alten Turm fuehrt nach Osten.",
            "Der Weise: der Aelteste hat dich geschickt. Deine Ausbildung beginnt.",
            "Der Weise: noch einmal! Jede Lektion macht dich staerker.",
            "Der Weise: genug fuer heute. Schlafe und komm wieder zu mir.",
            "Der Weise: der dunkle Fuerst regt sich. Wir muessen haerter ueben.",
            "Der Weise: du bist fast bereit. Noch eine Nacht.",
            "Der Weise: heute zeige ich dir die Halle des dunklen Fuersten.",
            "Der Weise: schliesse die Augen... Die Halle ruft dich!",
            "Der Weise: du lebst! Sein Feuer hat dir die Kraft geraubt.",
            "Der Weise: halte still. Ich heile dich.",
            "Der Weise: die Faehre am fernen Ufer faehrt zu seiner Halle. Geh!",
            "Der dunkle Fuerst: wer wagt es, meine Halle zu betreten? Spuere mein Feuer!",
            "Der dunkle Fuerst: du schon wieder? Mein Schild bricht nie. Brenne!",
            "Das Amulett leuchtet, und der Schild des dunklen Fuersten bekommt Risse.",
            "Der dunkle Fuerst: nein! Wohin ist meine Macht?",
            "Das Tor oeffnet sich. Schlage den dunklen Fuersten jetzt!"
        }
    };

    /** The string id of each MESSAGES entry, in order. */
    static final int[] MESSAGE_IDS = {38, 39, 40, 41, 47, 49, 51, 56, 59, 61, 85, 86, 87, 88, 89,
        90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 62, 63, 65, 45, 73, 42, 43, 100, 101, 102, 103, 104,
        105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122};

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
