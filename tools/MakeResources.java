import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's generated resources into the folder given as the first argument:
 * statics.dat (in the exact order Midtown.loadStatics reads it), the level level_0.dat, the race
 * files race_T_NN.asc, blank placeholder images of the sizes the draw code needs, and minimal
 * MIDI and AMR sounds. Run: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {
    static File dir;

    /** The default device is 176 px wide; the game draws 204 px high. */
    static final int W = 176;
    /** One cell is 208 px (13 tiles); the level is 4 x 4 cells. */
    static final int CELL = 208, CELLS = 4, TILES = 13 * CELLS;
    static final int ROAD = 0, PAVEMENT = 32, BLOCK = 160;

    public static void main(String[] args) throws Exception {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        writeStatics();
        writeLevel();
        writeRaces();
        writeImages();
        writeSounds();
    }

    // ---- statics.dat ----

    static DataOutputStream out;

    static void shorts(int n, int value) throws IOException {
        out.writeShort(n);
        for (int i = 0; i < n; i++) out.writeShort(value);
    }

    static void ints(int... a) throws IOException {
        out.writeShort(a.length);
        for (int v : a) out.writeInt(v);
    }

    static void intss(int[]... a) throws IOException {
        out.writeShort(a.length);
        for (int[] v : a) ints(v);
    }

    static void bytess(int[]... a) throws IOException {
        out.writeShort(a.length);
        for (int[] v : a) {
            out.writeShort(v.length);
            for (int b : v) out.writeByte(b);
        }
    }

    static void strings(String... a) throws IOException {
        out.writeShort(a.length);
        for (String s : a) out.writeUTF(s);
    }

    /** The lines of a hand-written file in the folder, such as strings.txt. */
    static String[] lines(String name) throws IOException {
        return java.nio.file.Files.readAllLines(new File(dir, name).toPath(), java.nio.charset.StandardCharsets.UTF_8).toArray(new String[0]);
    }

    static final String[] IMAGE_NAMES = new String[59];
    static final int[][] IMAGE_SIZES = new int[59][];
    static final int[] IMAGE_COLORS = new int[59];

    static void image(int id, String name, int w, int h, int rgb) {
        IMAGE_NAMES[id] = name;
        IMAGE_SIZES[id] = new int[] {w, h};
        IMAGE_COLORS[id] = rgb;
    }

    static {
        for (int i = 0; i < IMAGE_NAMES.length; i++) IMAGE_NAMES[i] = "";
        image(0, "splash0.png", 120, 60, 0xFF3050A0);
        image(1, "splash1.png", 120, 60, 0xFF50A030);
        image(2, "splash2.png", 120, 60, 0xFFA05030);
        image(3, "title.png", 128, 96, 0xFF304080);
        image(16, "tiles.png", 160 * 16, 16, 0);
        image(17, "tiles_day.png", 96 * 16, 16, 0xFF507850);
        image(18, "tiles_night.png", 96 * 16, 16, 0xFF283848);
        image(19, "tiles_rain.png", 96 * 16, 16, 0xFF405868);
        image(20, "cars.png", 16 * 18, 4 * 18, 0);
        image(21, "overlay.png", 160, 16, 0x00000000);
        image(22, "hud_bar.png", 40, 16, 0);
        image(23, "kmh.png", 24, 8, 0xFFFFFFFF);
        image(24, "hud_clock.png", 48, 14, 0xC0000000);
        image(25, "digits.png", 80, 10, 0);
        image(26, "hud_icons.png", 8, 10, 0xFFFFFFFF);
        image(27, "particles.png", 72, 48, 0xFFC0C0C0);
        image(28, "marker.png", 15, 26, 0xFF20E020);
        image(29, "sign_checkpoint.png", 31, 19, 0xFFE0E020);
        image(30, "sign_taxi.png", 31, 19, 0xFFE0A020);
        image(31, "objects.png", 64, 64, 0xFF8040C0);
        image(32, "people.png", 64, 48, 0xFFE08080);
        image(33, "hud_pos.png", 46, 14, 0xC0000000);
        image(34, "arrow.png", 38, 19, 0xFFFFFF00);
        image(35, "traffic.png", 8 * 18, 3 * 18, 0);
        image(36, "districts.png", 72, 160, 0xFF406080);
        image(37, "panel.png", 16, 16, 0xFF202860);
        image(39, "skid.png", 64, 16, 0x80000000);
        image(40, "smash.png", 64, 16, 0xFFFFA000);
        image(41, "car0.png", 48, 32, 0xFFD02020);
        image(42, "car1.png", 48, 32, 0xFF2040D0);
        image(43, "car2.png", 48, 32, 0xFFD0D020);
        image(44, "car3.png", 48, 32, 0xFF20A040);
        image(45, "briefing0.png", 64, 40, 0xFF806040);
        image(46, "briefing1.png", 64, 40, 0xFF408060);
        image(49, "logo.png", 40, 20, 0xFFF0C020);
        image(50, "slots.png", 36, 12, 0);
        image(51, "status.png", 48, 40, 0xFF60A0E0);
        image(52, "minimap_arrow.png", 5, 5, 0xFF00FF00);
        image(53, "upper.png", 22, 12, 0x00000000);
        image(54, "bar.png", W, 16, 0xFF283070);
        image(55, "hud.png", 40, 108, 0xFF303C80);
        image(56, "header.png", W, 22, 0xFF3848A0);
        image(57, "ui.png", W, 24, 0);
        image(58, "textbox.png", 16, 16, 0xFFE0E0E0);
    }

    static void writeStatics() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // upper-layer frames of the tiles: none
        shorts(160, -1);
        shorts(96, -1);
        shorts(96, -1);
        shorts(96, -1);
        // MainCanvas rectangles {x, y, width, height} in their sheets
        ints(0, 0, W, 16);          // rectTop (bar.png)
        ints(0, 84, 40, 24);        // rectMenu (hud.png)
        ints(0, 60, 40, 24);        // rectStatus
        ints(0, 0, 40, 60);         // rectHud
        ints(0, 0, 4, 16);          // rectTextLeft (textbox.png)
        ints(4, 0, 4, 16);          // rectTextRight
        ints(8, 0, 8, 16);          // rectFill
        ints(0, 0, W, 4);           // rectRow (ui.png)
        ints(0, 4, 6, 20);          // rectCell
        ints(6, 4, 8, 20);          // rectCellEdge
        ints(14, 4, 6, 20);         // rectCellEnd
        ints(20, 4, 6, 20);         // rectCellHighlight
        ints(26, 4, 8, 20);         // rectEdgeHighlight
        ints(34, 4, 6, 20);         // rectArrowHighlight
        ints(0, 0, W, 22);          // rectHeader (header.png)
        intss(new int[] {0, 0, 72, 40}, new int[] {0, 40, 72, 40}, new int[] {0, 80, 72, 40}, new int[] {0, 120, 72, 40}); // rectTable
        ints(40, 4, 8, 16);         // rectLeftArrow
        ints(48, 4, 8, 16);         // rectRightArrow
        ints(56, 4, 4, 16);         // rectDivider
        ints(0, 0, 12, 12);         // rectSlot (slots.png)
        ints(12, 0, 12, 12);        // rectItem
        ints(24, 0, 12, 12);        // rectItemDim
        ints(60, 4, 6, 16);         // rectBar
        ints(66, 4, 8, 16);         // rectBarFill
        ints(84, 4, 10, 10);        // rectSmallAlt
        ints(74, 4, 10, 10);        // rectSmall
        intss(new int[] {0, 0, 48, 10}, new int[] {0, 10, 48, 10}, new int[] {0, 20, 48, 10}, new int[] {0, 30, 48, 10}); // rectRows
        // frontSteps: the tile step in front, per eighth of a turn (0 = +x, against the clock)
        bytess(new int[] {1, 0}, new int[] {1, -1}, new int[] {0, -1}, new int[] {-1, -1},
               new int[] {-1, 0}, new int[] {-1, 1}, new int[] {0, 1}, new int[] {1, 1});
        bytess();   // GameData.levelData
        intss();    // tileGroups
        intss();    // cellIndexLists
        intss();    // cellTypeLists
        strings(lines("strings.txt"));                          // texts, the UI strings
        strings("2/Up: ", "8/Down: ", "4/Left: ", "6/Right: ", "5/Select: ", "*/Back: ", "#: ", "0: "); // keyLabels
        strings(IMAGE_NAMES);
        intss();    // MapData.mapTiles
        intss();    // rowOffsets
        ints();     // columnCount
        ints();     // columnOffsets
        intss();    // tileRows
        intss();    // mapCells
        intss();    // cellLinks
        ints();     // mapHeight
        ints(6000000, 6800000, 7400000, 8000000);   // speedTable: top speed per car, 16.16 px/s
        ints();                                     // Opponent.mapLinks
        ints(1, 2, 3);                              // carIds: the opponents' cars
        ints(50, 55, 60);                           // speedPercents: their speed in percent
        for (int i = 0; i < 12; i++) ints();        // scoreTable .. raceOrder
        // EntityTable's frames per kind: 0 traffic light, 1 bin, 2 sign
        bytess(new int[] {0}, new int[] {0, 0, 1, 2}, new int[] {0, 1, 2, 3});          // offsetX
        bytess(new int[] {0}, new int[] {0, 1, 2, 4}, new int[] {0, 2, 6, 10});         // offsetY
        bytess(new int[] {6}, new int[] {12, 12, 12, 12}, new int[] {10, 10, 10, 10});  // frameWidth
        bytess(new int[] {22}, new int[] {14, 14, 14, 14}, new int[] {18, 18, 18, 18}); // frameHeight
        bytess(new int[] {0}, new int[] {8, 20, 32, 44}, new int[] {0, 10, 20, 30});    // srcX
        bytess(new int[] {0}, new int[] {0, 0, 0, 0}, new int[] {24, 24, 24, 24});      // srcY
        // Pedestrians.frameRects: the eleven fall frames {w, h, dx, dy, srcX, srcY}
        int[][] fall = new int[11][];
        for (int r = 0; r < 11; r++) fall[r] = new int[] {14, 10, 0, 9, (r % 4) * 14, 16 + (r / 4) * 10};
        bytess(fall);
        ints(3000000, 3400000, 3800000, 4200000);   // PlayerCar.accelerations: acceleration
        ints(90, 80, 75, 70);                       // turnTimes: ms a sixteenth of a turn
        ints();                                     // lapCounts
        ints();                                     // trackLengths
        write("statics.dat", bytes.toByteArray());
    }

    // ---- the level ----

    static int centre(int i) {
        return i * CELL + 7 * 16;
    }

    static int tile(int tx, int ty) {
        int lx = tx % 13, ly = ty % 13;
        if (lx == 6 || lx == 7 || ly == 6 || ly == 7) return ROAD;
        if (lx == 5 || lx == 8 || ly == 5 || ly == 8) return PAVEMENT;
        return BLOCK;
    }

    static void writeLevel() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeShort(TILES);
        out.writeShort(TILES);
        for (int ty = 0; ty < TILES; ty++)
            for (int tx = 0; tx < TILES; tx++) out.writeByte(tile(tx, ty));
        // lanes between neighbouring junctions, driven on the right; B is the start, A the stop line
        List<int[]> lanes = new ArrayList<>();
        List<List<Integer>> arriving = new ArrayList<>(), leaving = new ArrayList<>();
        for (int j = 0; j < CELLS * CELLS; j++) {
            arriving.add(new ArrayList<>());
            leaving.add(new ArrayList<>());
        }
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int jy = 0; jy < CELLS; jy++)
            for (int jx = 0; jx < CELLS; jx++)
                for (int[] s : steps) {
                    int nx = jx + s[0], ny = jy + s[1];
                    if (nx < 0 || ny < 0 || nx >= CELLS || ny >= CELLS) continue;
                    // the right-hand side of the direction of travel (screen y grows down)
                    int ox = -s[1] * 8, oy = s[0] * 8;
                    lanes.add(new int[] {centre(nx) - s[0] * 16 + ox, centre(ny) - s[1] * 16 + oy,
                                         centre(jx) + s[0] * 16 + ox, centre(jy) + s[1] * 16 + oy});
                    leaving.get(jy * CELLS + jx).add(lanes.size());
                    arriving.get(ny * CELLS + nx).add(lanes.size());
                }
        // roadside objects stand on the pavement, each on a lane of no length
        List<int[]> objects = new ArrayList<>();
        for (int cy = 0; cy < CELLS; cy++)
            for (int cx = 0; cx < CELLS; cx++) {
                objects.add(new int[] {cx * CELL + 168, cy * CELL + 136, 1});
                objects.add(new int[] {cx * CELL + 40, cy * CELL + 88, 2});
            }
        for (int[] o : objects) lanes.add(new int[] {o[0], o[1], o[0], o[1]});
        out.writeShort(lanes.size());
        for (int[] l : lanes) for (int v : l) out.writeShort(v);
        // entities: the junctions, then the objects
        int junctions = CELLS * CELLS;
        int parts = 0;
        for (int j = 0; j < junctions; j++) parts += Math.max(arriving.get(j).size(), leaving.get(j).size());
        out.writeShort(junctions + objects.size());
        out.writeShort(parts + objects.size());
        for (int j = 0; j < junctions; j++) {
            int n = Math.max(arriving.get(j).size(), leaving.get(j).size());
            out.writeByte(n);
            for (int k = 0; k < n; k++) out.writeShort(k < arriving.get(j).size() ? arriving.get(j).get(k) : 0);
            for (int k = 0; k < n; k++) out.writeShort(k < leaving.get(j).size() ? leaving.get(j).get(k) : 0);
        }
        for (int i = 0; i < objects.size(); i++) {
            out.writeByte(1);
            out.writeShort(0);
            out.writeShort(lanes.size() - objects.size() + i + 1);
        }
        for (int j = 0; j < junctions; j++) out.writeByte(0);
        for (int[] o : objects) out.writeByte(o[2]);
        // pedestrians, cell by cell
        out.writeShort(2 * CELLS * CELLS);
        for (int cy = 0; cy < CELLS; cy++)
            for (int cx = 0; cx < CELLS; cx++) {
                out.writeShort(cx * CELL + 24);
                out.writeShort(cy * CELL + 86);
                out.writeByte((cx + cy) % 4);
                out.writeShort(cx * CELL + 180);
                out.writeShort(cy * CELL + 138);
                out.writeByte((cx + cy + 1) % 4);
            }
        write("level_0.dat", bytes.toByteArray());
    }

    // ---- race files ----

    /**
     * route: junctions {x, y} in order. Each checkpoint is a line across the road through the
     * junction's centre.
     */
    static void race(int table, int number, int type, int seconds, int mode, int[][] route, int opponents) throws IOException {
        StringBuilder s = new StringBuilder();
        s.append("detail ").append((number - 1) % 4 + 1).append('\n');
        s.append("level 0\ntype ").append(type).append('\n');
        s.append("time ").append(seconds).append('\n');
        s.append("route ").append(mode).append('\n');
        s.append("start ").append(centre(0) + 40).append(' ').append(centre(0) + 8).append(" direction 0\n");
        s.append("checkpoints ").append(route.length).append('\n');
        for (int[] j : route) {
            int x = centre(j[0]), y = centre(j[1]);
            s.append(x - 16).append(' ').append(y).append(' ').append(x + 16).append(' ').append(y).append('\n');
        }
        s.append("opponents ").append(opponents).append('\n');
        for (int i = 0; i < opponents; i++) s.append(centre(0) + 20 - 18 * i).append(' ').append(centre(0) - 8).append('\n');
        try (FileWriter w = new FileWriter(new File(dir, String.format("race_%d_%02d.asc", table, number)))) {
            w.write(s.toString());
        }
    }

    static void writeRaces() throws IOException {
        int[][][] routes = {
            {{1, 0}, {2, 0}, {2, 1}, {1, 1}},
            {{1, 0}, {1, 1}, {1, 2}, {2, 2}, {2, 1}},
            {{1, 0}, {2, 0}, {3, 0}, {3, 1}, {3, 2}, {2, 2}},
            {{0, 1}, {0, 2}, {1, 2}, {2, 2}, {3, 2}, {3, 3}, {2, 3}},
        };
        for (int r = 0; r < 4; r++) {
            race(0, r + 1, 0, 150 + 30 * r, 1, routes[r], 2);
            int[][] pairs = routes[r].length % 2 == 0 ? routes[r] : java.util.Arrays.copyOf(routes[r], routes[r].length - 1);
            race(1, r + 1, 1, 120 + 30 * r, 1, pairs, 0);
            race(2, r + 1, 2, 120 + 30 * r, 0, routes[r], 0);
            race(3, r + 1, r % 3, 150 + 30 * r, 1, routes[r], 3);
        }
    }

    // ---- images: flat placeholders ----

    static void writeImages() throws IOException {
        for (int id = 0; id < IMAGE_NAMES.length; id++) {
            if (IMAGE_NAMES[id].isEmpty()) continue;
            BufferedImage img = new BufferedImage(IMAGE_SIZES[id][0], IMAGE_SIZES[id][1], BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, color(id, x, y));
            ImageIO.write(img, "png", new File(dir, IMAGE_NAMES[id]));
        }
    }

    static final int[] CAR_COLORS = {0xFFD02020, 0xFF2040D0, 0xFFD0D020, 0xFF20A040};
    static final int[] TRAFFIC_COLORS = {0xFFF0F0F0, 0xFF40E0E0, 0xFFE040E0};

    static int color(int id, int x, int y) {
        switch (id) {
        case 16: // base tiles: road, pavement, block frames
            return x / 16 < 32 ? 0xFF686868 : (x / 16 < 64 ? 0xFFA8A8A8 : 0xFF406040);
        case 20: // a square car in each 18 px cell, one colour a row
        case 35:
            return x % 18 >= 3 && x % 18 < 15 && y % 18 >= 3 && y % 18 < 15 ? (id == 20 ? CAR_COLORS[y / 18] : TRAFFIC_COLORS[y / 18]) : 0;
        case 22: // lower half the bar's shadow, upper half its fill
            return y < 8 ? 0xFF20C040 : 0x80000000;
        case 25: // each digit a colour of its own
            return 0xFF000000 | ((x / 8) * 0x190000 + 0x40) | ((x / 8) * 0x1500);
        case 50:
            return x < 12 ? 0xFF40C040 : (x < 24 ? 0xFFE0E0E0 : 0xFF606060);
        case 57: // ui sheet: plain cells, highlighted cells, then arrows and bars
            return y < 4 ? 0xFF6070C0 : (x < 20 ? 0xFF404890 : (x < 40 ? 0xFFF69300 : 0xFFE0E0E0));
        default:
            return IMAGE_COLORS[id];
        }
    }

    // ---- sounds ----

    /** A type 0 MIDI file of the given notes, a quarter note each. */
    static byte[] midi(int... notes) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(0); track.write(0xC0); track.write(0);
        for (int n : notes) {
            track.write(0); track.write(0x90); track.write(n); track.write(0x60);
            track.write(0x60); track.write(0x80); track.write(n); track.write(0);
        }
        track.write(0); track.write(0xFF); track.write(0x2F); track.write(0);
        byte[] t = track.toByteArray();
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        midi.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60});
        midi.writeBytes(new byte[] {'M', 'T', 'r', 'k', 0, 0, (byte) (t.length >> 8), (byte) t.length});
        midi.writeBytes(t);
        return midi.toByteArray();
    }

    static void writeSounds() throws IOException {
        write("MidtownMenu.mid", midi(60, 64, 67, 72, 67, 64, 60, 55));
        write("crash.mid", midi(40));
        write("checkpoint.mid", midi(72, 79));
        // AMR: the header and five frames that carry no speech data
        write("skid.amr", new byte[] {'#', '!', 'A', 'M', 'R', '\n', 0x7C, 0x7C, 0x7C, 0x7C, 0x7C});
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }
}
